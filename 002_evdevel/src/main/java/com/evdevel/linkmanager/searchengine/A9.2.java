package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/** Provides the GetURLList functionalities for the A9 search engine. */
public class A9 extends SearchEngine implements ISearchEngine
{
  /**
   * The name doubles as the only key in mImagePaths, so it is also the only entry
   * GetSubSearchEngineList reports.
   */
  private static final String kName = "A9";
  private static final String kEncoding = "UTF-8";
  private static final String kImagePath = "com/evdevel/linkmanager/searchengine/a9.gif";

	/** Regex used to retrieve results from A9 */
	private static final String kRegEx = "redirect_to_detail[?]url=(.*?)(?:\")";
	/**
	 * Captures everything after "redirect_to_detail?url=" up to the next double quote; with DOTALL
	 * the capture may span line breaks.
	 */
	private static final Pattern kRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/** Regex used to retrieve the link for the next page */
	private static final String kNextRegEx = "class=\"edit\">.*href=\"(.*?)\">Next</a>";
	/**
	 * The greedy ".*" after the marker backtracks, so the last "Next" link on the page is taken,
	 * not the first.
	 */
	private static final Pattern kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	/** Regex used to remove the first nav table from the result page (else the next link might be retrieved from here...) */
	private static final Pattern kNextPattern = Pattern.compile("(.*)Image\\s+Results</span>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
	/** Regex used to retrieve the TotalResults header portion of the result page */
	private static final String kNoResultsRegEx = "of\\s+about(.*?)</div>";
	/** Pattern object for retrieving the results */
	private static final Pattern mExtractPattern = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/** Image associated with the search engine */
	private static ImageIcon mImage;
	/** Sub-search-engine list (A list containing the sub-search-engine names) */
	private static ArrayList mSubSearchEngineList;
	/** Holds all the displayed-names-image-path pairs for all sub-search-engines*/
	private static Hashtable mImagePaths;
	/** Holds all the image objects for all sub-search-engines*/
	private static Hashtable mImageObjects;
	/*constructor*/
  public A9()
  {
    // These tables are static, yet every new instance replaces them, which drops any icons cached
    // in mImageObjects by earlier instances.
    mImagePaths = new Hashtable();
    mImageObjects = new Hashtable();
    mImagePaths.put(kName,kImagePath);
  }
	/**
	 * Provided an URL and a start Pattern, this method will retrieve the "Next" URL.
	 * @param inUrl input URL
	 * @param inStartSearchPattern The regex that preceeds the Query String. Ignored here.
	 * @throws Exception
	 * @return "next" URL string
	 */
	public String GetNext(
		String inUrl,
		String inStartSearchPattern) throws Exception {
    String res;
    String removeNextPage;
		// remove the first table from the page
		Matcher matcher = kNextPattern.matcher(inUrl);
		// group(1) is the text before the last "Image Results</span>", because the leading "(.*)"
		// is greedy; only that part is scanned. Without the marker the whole page is scanned.
		if (matcher.find()) {
      removeNextPage = matcher.group(1);
      res =  LastPage(removeNextPage, kNextRegExPattern);
     } else {
      res =  LastPage(inUrl, kNextRegExPattern);
    }
    return res;
	}
	
	
	/**
	 * Provided a source page, this method will scan the page and extract all the resulted URLs from search, and store them into the list.
	 * Additionally, this method will add all the URLs that already exist in the list.
	 * @param inUrl the source page URL
	 * @param inUrlList the ArrayList object containing the resulted URLs.
	 * @param inUniqueUrlList The HashSet object containing the cached Unique URLS.
	 * @param inStartSearchPattern The regex that preceeds the Query String. Ignored here.
	 * @throws Exception
	 */
		
	public void GetURLsFromPage(
		String inUrl,
		ArrayList inUrlList,
		HashSet inUniqueUrlList,
		String inStartSearchPattern) throws Exception {
		String remainingPage;
		// remove the first table from the page
		Matcher matcher = kNextPattern.matcher(inUrl);
		if (matcher.find()) {
      remainingPage = matcher.group(1);
			GetURLs(inUrlList, inUniqueUrlList, remainingPage, kRegExPattern, kEncoding);
		} else {
			GetURLs(inUrlList, inUniqueUrlList, inUrl, kRegExPattern, kEncoding);
		}
		}

	public boolean IsLastPage(
		int inUrlListSize,
		String inSourcePage,
                String inStartSearchPattern,
                boolean addlCredDetected) throws Exception {		
		// The extra arguments are not used; the decision rests only on list size and page text.
		return IsLastPage(inUrlListSize, inSourcePage);
	}

  public URL GetQueryURL(
    String inQuery,
    int inMode,
    String site_language) throws MalformedURLException, UnsupportedEncodingException{

    // URLEncoder turns a space into "+"; the next line rewrites it as "%20", e.g. "a b" gives
    // "a+b" and then "a%20b". A literal "+" in the query is already "%2B" and is left alone.
    String urlQuery = URLEncoder.encode (inQuery, kEncoding);
		urlQuery = urlQuery.replaceAll("[+]", "%20");
    String urlStr = "http://a9.com";
    // mode 0 is the link search
    if (inMode == 0){
			//this search engine doesn't support the site_language parameter
      //A9 has specific encoding of "space" (in query,...)
      urlStr += "/link:" + urlQuery;
    }
    // For any mode other than 0 the URL is the bare host with no query.
    URL url = new URL(urlStr);
    return url;
  }
  public  URL GetQueryURL(String query,int mode,String portal_language,Object new_parameters){
    // This overload always returns null, so callers must not rely on it.
    return null;
  }
	public String GetName() {
		return kName;
	}
  public ImageIcon GetImage(String name)
	{
		// A null name returns one shared icon, loaded on first use.
		if(name == null)
		{
			if (mImage == null)
      {
        mImage = GetImageIcon(kImagePath);
      }
			return mImage;
		}
		ImageIcon img = (ImageIcon)mImageObjects.get(name);
		if(img == null)
		{
			// Every name gets the same image path; the name only keys the cache.
			img = GetImageIcon(kImagePath);
			mImageObjects.put(name,img);
		}
		return img;
	}
  public boolean IsUpdateAvailable()
  {
    return true;
  }
  public String GetEncoding() {
    return kEncoding;
  }
  public int ExtractResultsFromPage(String inUrl, String query) throws Exception{
    Matcher matchEndResults = mExtractPattern.matcher(inUrl);
    String resString = new String("");
    boolean found = false;
    // With no match the count is 0. GetSearchResults still runs on the empty string, but its
    // result is ignored.
    if (matchEndResults.find() ){
      resString = matchEndResults.group (1);
      found = true;
    }
    resString = GetSearchResults(resString);
    // parseInt throws NumberFormatException if the cleaned text is not a plain decimal integer or
    // exceeds int range.
    if (found)
      return Integer.parseInt(resString, 10);
    return 0;
  }
  public ArrayList GetSubSearchEngineList(){
    
    // Built once and never rebuilt, so later constructor calls do not change it; order follows
    // Hashtable enumeration.
    if(mSubSearchEngineList == null)
    {
      mSubSearchEngineList = new ArrayList();
      Enumeration enumKeys = mImagePaths.keys();
      while(enumKeys.hasMoreElements())
        mSubSearchEngineList.add(enumKeys.nextElement());
    }
    return mSubSearchEngineList;
  }
  public String GetDisplayName(String sub_search_engine){
    // we have only one name for the whole (this) search engine
    return kName;
  }
}
