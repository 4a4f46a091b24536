package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/** Provides the GetURLList functionalities for the Altavista search engine. */
public class Altavista extends SearchEngine implements ISearchEngine
{
  private static final String kImagePath = "com/evdevel/linkmanager/searchengine/altavista.gif";
  
	/** Regex used to retrieve the link for the next page */
	private static final  String kNextRegEx = "<a\\s+class='res'.*<a\\s+href\\s*=\\s*\".*[*][*](.*?)\".*&gt;&gt;</a></b>";
	private static final  Pattern kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  private final static String kEncoding = "UTF-8";

	/** Regex used to retrieve results from Altavista */
	private static final  String kRegEx = "<a\\s+class='res'\\s+href='(?:http://\\S+[.](?:rds[.]yahoo)[.]\\S+?(?:/[*][*]))*(.*?)'>";
	private static final  Pattern kRegExPattern = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
	/**
	 * The capture is the text after "AltaVista" and one word, ending at the first whitespace that
	 * precedes a non-digit.
	 */
	private static final  String kNoResultsRegEx = "#999999'\">AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+";

  /** Pattern object for retrieving the ResultEnd */
	private static final  Pattern mNoResultsPattern = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  
  /** The search engine name */
  private final static String kName = "Altavista";
  /** Image associated with the search engine */
  private static ImageIcon mImage;
  /** Sub-search-engine list (A list containing the sub-search-engine names) */
  private static ArrayList mSubSearchEngineList;
  /** Holds all the displayed-names-image-path pairs for all sub-search-engines*/
  private static Hashtable mImagePaths;
  /** Holds all the image objects for all sub-search-engines*/
  private static Hashtable mImageObjects;
//constructor
  public Altavista()
  {
    // Static tables are recreated per instance, discarding icons cached in mImageObjects by
    // earlier instances.
    mImagePaths = new Hashtable();
    mImageObjects = new Hashtable();
    mImagePaths.put(kName,kImagePath);
  }
  /** Provided a source page, this method will return the decoded "Next" URL, or an empty string if there is none. */
	public String GetNext(
		String inUrl,
    String inStartSearchPattern) throws Exception {
		String res =  LastPage(inUrl, kNextRegExPattern);
    if ( res == null || res.length() == 0)
      res = "";
    else
      res = java.net.URLDecoder.decode(res, kEncoding); 
    return res;
	}
/**
 * @param inUrl URL address
 * @param inUrlList   URL list
 * @param inUniqueUrlList unique URL list  
 * @param inStartSearchPattern starting Pattern
 */
	public void GetURLsFromPage(
		String inUrl,
    ArrayList inUrlList,
    HashSet inUniqueUrlList,
    String inStartSearchPattern) throws Exception {
		GetURLs(inUrlList,inUniqueUrlList,inUrl, kRegExPattern, kEncoding);
	}
	public boolean IsLastPage(
		int inUrlListSize,
		String inSourcePage,
    String inStartSearchPattern, boolean addlCredDetected) throws Exception {
		return IsLastPage(inUrlListSize, inSourcePage);
	}

  public URL GetQueryURL(
    String inQuery,
    int inMode,
    String site_language) throws MalformedURLException, UnsupportedEncodingException {

    String resQueryEncoded = URLEncoder.encode (inQuery, kEncoding);
    String urlStr = "http://www.altavista.com";
    // mode 0 is the link search
    if (inMode == 0) {
        // The fixed parameters are appended after the encoded query. Any other mode yields the
        // bare host URL.
        String urlstr = "http://www.altavista.com" + "/web/results?q=link:" + resQueryEncoded;
        String urlstr_part = "&itag=wrx&kgs=0&kls=1&avkw=aapt";
        urlStr = urlstr + urlstr_part;
       } 
    URL url = new URL(urlStr);
    return url;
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
    // Names other than "Altavista" have no registered path and pass null to GetImageIcon.
    String path = (String)mImagePaths.get(name);
		ImageIcon img = (ImageIcon)mImageObjects.get(name);
		if(img == null)
		{
			img = GetImageIcon(path);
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
    Matcher matchEndResults = mNoResultsPattern.matcher(inUrl);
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
  
  public  URL GetQueryURL(String query,int mode,String portal_language,Object new_parameters){
    // Always null; only the three-argument overload builds a URL.
    return null;
  }
}
