/*
 * Turns a search phrase into a query URL for one web search site, pulls result links and the Next
 * link out of the returned HTML, and builds URLs for later pages. The caller asks GetQueryURL for
 * page 0 and passes the fetched HTML to ExtractURLsFromPage. That fills the caller's list through
 * the inherited GetURLs and stores the Next link in the inherited mNextPageURL. A later
 * GetQueryURL call with a nonzero page returns that stored link, while GetQueryURLForPageN builds
 * an offset URL on its own. Both patterns sit in static fields, are compiled on first use and are
 * shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Mixcat extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser {
  /**
   * Page size behind both the start offset in GetQueryURLForPageN and the position-to-page
   * estimate, so changing it changes both.
   */
  private static final int      kDefaultResultsPerPage = 10;
  private static final String   kName                  = " Mixcat";
  private static final String   kImagePath             = "com/evdevel/awebrank/searchengine/mixcat.gif";

  /**
   * Group 1 is each result href, read lazily up to its closing quote; whitespace between tag and
   * attribute may be any run of spaces or newlines.
   */
  private static final String   kRegEx                 = "<td><strong><span\\s+class=\"style3\"><a\\s+href=\"(.*?)\">";
  private static Pattern        mRegEx;

  /**
   * The greedy .* makes group 1 the href nearest before the last link whose text begins with Next.
   */
  private static final String   kNextRegEx             = "<html.*href=\"(.*?)\">Next";
  private static Pattern        mNextRegEx;


  private static final String   kSEName                = "Mixcat";
  private static final String   kSEURL                 = "http://www.mixcat.com/";

  public Mixcat() {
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

    // Built once from the keys of mImagePaths and then cached, so IDs added to mImagePaths after
    // the first call never appear.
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
    // Always starts from the page-0 URL, so this method never depends on mNextPageURL.
    URL url = GetQueryURL(query_, 0, subEngineID);

    if (url == null) {
      return null;
    }
    // Pages 0 and 1 both give the first-page URL. From page 2 on, the offset is pageIndex minus
    // one times 10, so page 3 appends "&start=20".
    if (pageIndex <= 1) {
      return url;
    }
    String s = url.toString();
    s = s + "&start=" + (pageIndex - 1) * kDefaultResultsPerPage;
    return new URL(s);
  }

  public int GetPageAproximationForPosition(int position) {
    return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
  }


  // interface implementation

  public URL GetQueryURL(Query query, int iPage, String subEngineID) throws MalformedURLException, UnsupportedEncodingException {
    String phrase = URLEncoder.encode(query.GetName(), "UTF-8");
    String start = kSEURL;
    String url;

    // Only page 0 is built from the phrase. Any other page returns the link stored by the latest
    // ExtractURLsFromPage call, so that call must come first. A null stored link makes the URL
    // constructor throw MalformedURLException.
    if (iPage == 0) {
      url = start + "search.php?q=" + phrase;
    }
    else {
      url = mNextPageURL;
    }
    return new URL(url);
  }

  public boolean ExtractURLsFromPage(String sData, ArrayList urlList, String subEngineID) throws Exception {
    GetURLsFromPage(sData, urlList, subEngineID);
    // The stored link is overwritten on every page, so a page with no Next link replaces the
    // previous value.
    mNextPageURL = GetNext(sData, subEngineID);

    // The size of the URL list is passed as startIndex; with checkNextPage true, the inherited
    // two-argument check alone decides.
    return IsLastPage(urlList.size(), mNextPageURL, subEngineID, true);
  }

  public String GetNext(String sData, String subEngineID) throws Exception {
    String sNext = LastPage(sData, GetNextRegExPattern());
    return GetNextWithPrefix(kSEURL, sNext);
  }

  public void GetURLsFromPage(String sData, ArrayList urlList, String subEngineID) throws Exception {
    GetURLs(urlList, sData, GetRegExPattern(), GetEncoding());
  }

  public boolean IsLastPage(int startIndex, String sNextPage, String subEngineID, boolean checkNextPage) throws Exception {
    return IsLastPage(startIndex, sNextPage) || (checkNextPage == false);
  }



  public String  GetName() {
    return kName;
  }

  public ImageIcon GetImage(String id) {
    ImageIcon icon = null;

    // A null id shares one icon, and each other id gets its own cached icon; all of them load the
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
    // Compiled once into a static field and reused by every instance afterwards.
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

}
