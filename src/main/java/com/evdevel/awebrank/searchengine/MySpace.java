/*
 * Builds query URLs for a search phrase on one web search site, reads the reported total number of
 * results, and pulls result links and the Next link from returned HTML. Page 0 comes from
 * GetQueryURL. Later pages either reuse the Next link that ExtractURLsFromPage stored in the
 * inherited mNextPageURL, or GetQueryURLForPageN builds them directly with a result offset. The
 * three patterns are written inline in their getters, compiled on first use into static fields and
 * shared by all instances; they expect single-quoted attribute values.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class MySpace extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
  /**
   * Page size behind both the offset parameter in GetQueryURLForPageN and the position-to-page
   * estimate.
   */
  private static final int      kDefaultResultsPerPage = 10;
  private static final String   kName                  = " MySpace";
  private static final String   kImagePath             = "com/evdevel/awebrank/searchengine/myspace.gif";

  private static Pattern        mRegEx;
  private static Pattern        mNextRegEx;
  private static Pattern        mNoResultsRegEx;


  private static final String  kSEName   = "MySpace";
  private static final String  kSEURL    = "http://sads.myspace.com";


  public MySpace() {
    // Registers one sub-engine under kSEName with the image path, "en" and "us" codes, and two
    // false flags.
    AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, kGen);
  }

  public String GetDisplayName(String subEngineID) {
    return kSEName;
  }

  public String GetCategory(String subEngineID) {
    return (mProperties.get(subEngineID)).getCategory();
  }

  public String[] GetLanguage(String subEngineID) {
    return (mProperties.get(subEngineID)).getLanguage();
  }

  public String[] GetCountry(String subEngineID) {
    return (mProperties.get(subEngineID)).getCountry();
  }

  public boolean GetSearchInCountry(String subEngineID) {
    return (mProperties.get(subEngineID)).isSearchInCountry();
  }

  public boolean GetSearchInLanguage(String subEngineID) {
    return (mProperties.get(subEngineID)).isSearchInLanguage();
  }

  public ArrayList GetSubSearchEngineList() {
    Enumeration enumer;

    // Built once from the keys of mImagePaths and then cached; IDs added afterwards are not
    // listed.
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
    // Starts from the page-0 URL, so the offset URL never depends on a stored next link.
    URL url = GetQueryURL(query_, 0, subEngineID);

    if (url == null) {
      return null;
    }
    // Pages 0 and 1 give the first-page URL. Later pages append (pageIndex - 1) times 10, so page 2
    // appends "&s=10".
    if (pageIndex <= 1) {
      return url;
    }
    String s = url.toString();
    s = s + "&s=" + ((pageIndex - 1) * kDefaultResultsPerPage);
    return new URL(s);
  }

  public int GetPageAproximationForPosition(int position) {
    return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
  }

  public URL GetQueryURL(Query query, int iPage, String subEngineID) throws MalformedURLException, UnsupportedEncodingException {
    String phrase = URLEncoder.encode(query.GetName(), "UTF-8");
    String start = kSEURL;
    String url;

    // Only page 0 is built from the phrase. Other pages return the link stored by the latest
    // ExtractURLsFromPage call, so that call must run first.
    if (iPage == 0) {
      url = start + "/Modules/Search/Pages/Search.aspx?t=tweb&q=" + phrase;
    }
    else {
      url = mNextPageURL;
    }
    return new URL(url);
  }

  public String ExtractResultsFromPage(String sData, String subEngineID) throws Exception {
    Pattern pattern = GetNoResultsRegExPattern();
    Matcher patMatch = pattern.matcher(sData);
    String result = null;

    // For "Results <span>1 - 10</span> of about <span>5,000</span> for", "5,000" goes to the
    // inherited GetSearchResults; a page with no match yields "0".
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
    // The stored link is replaced on every page, including by whatever GetNext returns for a page
    // without a Next link.
    mNextPageURL = GetNext(sData, subEngineID);

    return IsLastPage(urlList.size(), mNextPageURL, subEngineID, true);
  }

  public String GetNext(String sData, String subEngineID) throws Exception {
    String sNext;

    sNext = LastPage(sData, GetNextRegExPattern());
    // Each run of whitespace becomes a single %20, so "q=a  b" turns into "q=a%20b", before the
    // inherited helper joins the site root on.
    sNext = sNext.replaceAll("\\s+", "%20");
    
    return GetNextWithPrefix(kSEURL, sNext);
  }

  public void GetURLsFromPage(String sData, ArrayList urlList, String subEngineID) throws Exception {
    GetURLs(urlList, sData, GetRegExPattern(), GetEncoding());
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
    return "";
  }

  public String GetDescriptionURL(String subEngineID) {
    return "google.html";
  }

  public String GetImageURL(String subEngineID) {
    return "google.gif";
  }


  /////////////////////////////////////////////////////////////////////////////
  // Private helper methods
  /////////////////////////////////////////////////////////////////////////////

  private Pattern GetRegExPattern() {
    if (null == mRegEx) {
      // Group 1 is the single-quoted href of a titlelink anchor placed directly inside a div with
      // class title.
      mRegEx = Pattern.compile("<div\\s+class='title'><a\\s+class='titlelink'\\s+href='(.*?)'>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mRegEx;
  }

  private Pattern GetNextRegExPattern() {
    if (null == mNextRegEx) {
      // The leading html has no opening bracket, and the greedy .* makes group 1 the href nearest
      // before the last single-quoted link labelled Next.
      mNextRegEx = Pattern.compile("html.*href='(.*?)'>Next", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mNextRegEx;
  }

  private Pattern GetNoResultsRegExPattern() {
    if (null == mNoResultsRegEx) {
      // Matches only when the shown range is two numbers joined by a hyphen, followed by "of
      // about"; a count without "about" fails to match and the result becomes "0".
      mNoResultsRegEx = Pattern.compile("Results\\s+<span>\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+about\\s+<span>(.*?)</span>\\s+for", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
    return mNoResultsRegEx;
  }
}
