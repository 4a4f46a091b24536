/*
 * Builds a query URL for a search phrase on one web search site, reads the reported total number
 * of results, and extracts result links and the Next link from returned HTML. GetQueryURL ignores
 * its page argument and always gives the first page. Other pages come from GetQueryURLForPageN,
 * which appends page size and page number. ExtractURLsFromPage first narrows the HTML to the
 * results block when one is found, fills the caller's list, and stores the decoded Next link in
 * the inherited mNextPageURL. Four patterns are kept in static fields, compiled on first use and
 * shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Mweb extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {
  private static final int      kDefaultResultsPerPage = 10;
  private static final String   kName                  = " Mweb";
  private static final String   kImagePath             = "com/evdevel/awebrank/searchengine/mweb.gif";

  /**
   * Group 1 is a result href, matched only when the class, onmousedown, href and target attributes
   * appear in exactly this order with target _self.
   */
  private static final String   kRegEx        = "class=\"titleresult\\-link\"\\s+onmousedown=\"[^\"]*?\"\\s+href=\"(.*?)\"\\s+target=\"_self\">";
  private static Pattern        mRegEx;

  /**
   * The greedy .* makes group 1 the href nearest before the last anchor with id
   * pageNavigator_lnkNext whose text begins with Next.
   */
  private static final String   kNextRegEx    = "<html.*href=\"(.*?)\"\\s+id=\"pageNavigator_lnkNext\">Next";
  private static Pattern        mNextRegEx;

  /**
   * Group 1 runs from the first searchresults DIV to the earliest </table></DIV> after it, because
   * the lazy group stops at the first close it meets.
   */
  private static final String   kOmitSponsoredRegEx = "<DIV\\s+class=\"searchresults\">(.*?)</table></DIV>";
  private static Pattern        mOmitSponsoredRegEx;

  /**
   * Group 1 is the text between the bold tags of a bracketed count, e.g. "[<b>1,234</b> results
   * in" gives "1,234".
   */
  private static final String   kNoResultsRegEx = "\\[<b>(.*?)</b>\\s+results\\s+in";
  private static Pattern        mNoResultsRegEx;

  private static final String   kSEURL         = "http://search.mweb.co.za/search";

  /**
   * Constructs the search engine object.
   */
  public Mweb() {
    // Registers one sub-engine with the image path, "za" as both codes and two false flags.
    AddSubSearchEngine("Mweb", kImagePath, "za", "za", false, false, kGen);
  }

  /**
   * Gets search enginge's name
   * @return  Search engine's name as String
   */
  public String GetDisplayName(String subEngineID) {
    return "Mweb";
  }

  /**
   * Gets search engine's category
   * @return  Search engine's category as string
   */
  public String GetCategory(String subEngineID) {
    return (mProperties.get(subEngineID)).getCategory();
  }

  /**
   * Gets search engine's language
   * @return  Search engine's language as string
   */
  public String[] GetLanguage(String subEngineID) {
    return (mProperties.get(subEngineID)).getLanguage();
  }

  /**
   * Gets countries supported by search engine
   * @return  Search engine's country as string array
   */
  public String[] GetCountry(String subEngineID) {
    return (mProperties.get(subEngineID)).getCountry();
  }

  /**
   * Can the search be restricted to some countries?
   * @return  True if the search can be restricted to some countries!
   */
  public boolean GetSearchInCountry(String subEngineID) {
    return (mProperties.get(subEngineID)).isSearchInCountry();
  }

  /**
   * Can the search be restricted to some languages?
   * @return  True if the search can be restricted to some languages!
   */
  public boolean GetSearchInLanguage(String subEngineID) {
    return (mProperties.get(subEngineID)).isSearchInLanguage();
  }



  public ArrayList GetSubSearchEngineList() {
    Enumeration enumer;

    if (mSubSearchEngineList == null) {
      mSubSearchEngineList = new ArrayList();

      enumer = mImagePaths.keys();
      while (enumer.hasMoreElements()) {
        mSubSearchEngineList.add(enumer.nextElement());
      }
    }
    return mSubSearchEngineList;
  }

  public URL GetQueryURLForPageN(Query query_, int pageIndex, String subEngineID) throws MalformedURLException, UnsupportedEncodingException {
    // GetQueryURL ignores its page argument, so this base is always the first-page URL and
    // mNextPageURL plays no part.
    URL url = GetQueryURL(query_, 0, subEngineID);

    if (url == null) {
      return null;
    }
    String s = url.toString();
    // The page index is sent as is, with no offset and no special case: page 3 appends
    // "&rp=10&p=3" and page 0 appends "&rp=10&p=0".
    s = s + "&rp="+kDefaultResultsPerPage+"&p=" + pageIndex;
    return new URL(s);
  }

  public int GetPageAproximationForPosition(int position) {
    return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query query, int iPage, String subEngineID) throws MalformedURLException, UnsupportedEncodingException {
    String phrase = URLEncoder.encode(query.GetName(), "UTF-8");
    // The phrase "red shoes" is encoded as "red+shoes", so the URL ends "q=red+shoes&s=WORLD".
    String url = kSEURL + "?&ref=MWSA&q=" + phrase + "&s=WORLD";
    return new URL(url);
  }

  public String ExtractResultsFromPage(String sData, String subEngineID) throws Exception {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher patMatch = pattern.matcher(sData);
    String result = null;

    // Only the first match counts, and its raw text goes to the inherited GetSearchResults. A page
    // without the count phrase yields "0", never null.
    if (patMatch.find()) {
      result = patMatch.group(1);
      result = GetSearchResults(result);
    }
    else {
      result = "0";
    }
    return result;
  }

  public boolean ExtractURLsFromPage(String sData, ArrayList urlList, String subEngineID) throws Exception {
    GetURLsFromPage(sData, urlList, subEngineID);
    mNextPageURL = GetNext(sData, subEngineID);

    // checkNextPage is true, so this returns true only when no next link was found.
    return IsLastPage(urlList.size(), mNextPageURL, subEngineID, true);
  }

  public String GetNext(String sData, String subEngineID) throws Exception {
    String sNext = LastPage(sData, GetNextRegExPattern());

    // An empty string, not null, stands for "no next page", and ExtractURLsFromPage stores it as
    // is.
    if ((null == sNext) || (0 == sNext.length())) {
      return "";
    }

    // Decoding turns escapes and plus signs into characters, then spaces go back to plus signs, so
    // "q=a%20b" and "q=a+b" both end as "q=a+b". No site prefix is added, so the link is kept in
    // whatever form the page gave it.
    sNext = URLDecoder.decode(sNext, GetEncoding());
    sNext = sNext.replaceAll(" ", "+");

    return sNext;
  }

  public void GetURLsFromPage(String sData, ArrayList urlList, String subEngineID) throws Exception {
    Pattern pattern = GetOmitSponsoredRegExPattern();
    Matcher patMatch = pattern.matcher(sData);

    // When the results block is found, only its content is scanned and links elsewhere on the page
    // are skipped; otherwise the whole page goes through the same link pattern.
    if (patMatch.find()) {
      sData = patMatch.group(1);
      GetURLs(urlList, sData, GetRegExPattern(), GetEncoding());
    }
    else {
      GetURLs(urlList, sData, GetRegExPattern(), GetEncoding());
    }
  }

  public boolean IsLastPage(int startIndex, String sNextPage, String subEngineID, boolean checkNextPage) throws Exception {
    // True whenever checkNextPage is false; otherwise the inherited check on list size and next
    // link decides.
    return IsLastPage(startIndex, sNextPage) || (checkNextPage == false);
  }



  public String  GetName() {
    return kName;
  }

  public ImageIcon GetImage(String id) {
    ImageIcon icon = null;

    // A null id shares one icon, and each other id gets its own cached icon, all loaded from the
    // same image path.
    if (id == null) {
      if (mImage == null) {
        mImage = GetImageIcon(kImagePath);
      }
      icon = mImage;
    }
    else {
      icon = (ImageIcon) mImageObjects.get(id);

      if (icon == null) {
        icon = GetImageIcon(kImagePath);
        mImageObjects.put(id, icon);
      }
    }
    return icon;
  }


  public String  GetEncoding() {
    return "UTF-8";
  }

  public String GetImageName(String subEngineID) {
    return mImagePaths.get(subEngineID);
  }

  public String GetSubmissionURL(String subEngineID) {
    return "http://www.google.com/addurl/?continue=/addurl";
  }

  public String GetGroupParent(String subEngineID) {
    if (subEngineID.equals("Google")) {
      return null;
    }
    return "Google";
  }

  public String GetDescriptionURL(String subEngineID) {
    return "mweb.html";
  }

  public String GetImageURL(String subEngineID) {
    return "mweb.gif";
  }


  /////////////////////////////////////////////////////////////////////////////
  // Private helper methods
  /////////////////////////////////////////////////////////////////////////////

  private Pattern GetRegExPattern() {
    // Each getter compiles its pattern once into a static field, which every instance then reuses.
    if (null == mRegEx) {
      mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (null == mNextRegEx) {
      mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mNextRegEx;
  }

  private Pattern GetOmitSponsoredRegExPattern() {
    if (null == mOmitSponsoredRegEx) {
      mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mOmitSponsoredRegEx;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (null == mNoResultsRegEx) {
      mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mNoResultsRegEx;
  }
}
