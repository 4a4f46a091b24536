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

public class Alexa extends SearchEngine implements ISearchEngine
{
  
  private static final String kName = "Alexa";
  private static final String kEncoding = "UTF-8";
  private static final String kImagePath = "com/evdevel/linkmanager/searchengine/alexa.gif";
  
	/** Regex used to retrieve results from Alexa */
	private static final  String kRegEx = "<td\\s+align=\"left\"\\s+colspan=\"\\d+\">.*?<a href=\"(?:http://\\S+[.](?:alexa)\\S+?http%3A%2F%2F)*(.*?)\"";
	private static final  Pattern kRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
	/** Regex used to retrieve the link for the next page */
	private static final  String kNextRegEx = "</a>&nbsp;\\s*<a\\s+xmlns:atom=\"http://purl.org/atom/ns#\"\\s+href=\"(.*?)\"><img\\s+border=\"0\"\\s+align=\"absmiddle\"";
	private static final  Pattern kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/** Regex used to retrieve the TotalResults header portion of the result page */
	private static final  String kNoResultsRegEx = "0\\s+of\\s+(.*?)\\s+for\\s+</span>";
  /** Pattern object for retrieving the results */
	private static final  Pattern mExtractResPattern = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  /** Image associated with the search engine */
  private static ImageIcon mImage;
  /** Sub-search-engine list (A list containing the sub-search-engine names) */
  private static ArrayList mSubSearchEngineList;
  /** Holds all the displayed-names-image-path pairs for all sub-search-engines*/
  private static Hashtable mImagePaths;
  /** Holds all the image objects for all sub-search-engines*/
  private static Hashtable mImageObjects;
  
  public Alexa()
  {
    // Static tables are recreated per instance, discarding icons cached in mImageObjects by
    // earlier instances.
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
    String res = LastPage(inUrl, kNextRegExPattern);
		// Callers always get a string: no match and an empty match both become "".
		if (res == null || res.length() == 0)
			res = "";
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
    GetURLs(inUrlList, inUniqueUrlList, inUrl, kRegExPattern, kEncoding);
	}
  
	public boolean IsLastPage(
		int inUrlListSize,
		String inSourcePage,
    String inStartSearchPattern,
    boolean addlCredDetected) throws Exception {		
		return IsLastPage(inUrlListSize, inSourcePage);
	}

  public URL GetQueryURL(
    String inQuery,
    int inMode,
    String site_language) throws MalformedURLException, UnsupportedEncodingException {
    String urlQuery = URLEncoder.encode(inQuery, kEncoding);
    String urlStr = "http://www.alexa.com/";
    // mode 0 is the link search
    if (inMode == 0) {
      urlStr +=  "search?q=link:" + urlQuery;
    }
    
    // A value of "alexa" (any case) keeps the default host. Any other value replaces the first
    // "alexa.com" in the URL. replaceFirst reads the pattern as a regex and treats "$" and "\" in
    // the value specially.
    if (site_language != null) {
      if (site_language.toLowerCase().equals("alexa"))
        ;
      else
        urlStr = urlStr.replaceFirst("alexa.com", site_language);
      }
    URL url = new URL(urlStr);
    return url;
  }
  
  public  URL GetQueryURL(String query,int mode,String portal_language,Object new_parameters){
    return null;
  }
  public String GetName() {
		return kName;
	}
  public ImageIcon GetImage(String name)
	{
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
			// All names share the one image path; the name only keys the cache.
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
    Matcher matchEndResults = mExtractResPattern.matcher(inUrl);
    String resString = new String("");
    boolean found = false;
    if (matchEndResults.find() ){
      resString = matchEndResults.group (1);
      found = true;
    }
    resString = GetSearchResults(resString);
    // Throws NumberFormatException unless the cleaned text is a decimal integer within int range;
    // no match returns 0.
    if (found)
      return Integer.parseInt(resString, 10);
    return 0;
  }
  public ArrayList GetSubSearchEngineList(){
    // Filled once from the keys present on first call; later changes to mImagePaths are not
    // reflected.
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
