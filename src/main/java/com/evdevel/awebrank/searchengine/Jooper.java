/*
 * Builds search URLs for one English/US sub-engine and parses each result page for the total hit
 * count, the result links and the next-page link. GetQueryURL with cur 0 builds the first-page URL
 * from the encoded query. ExtractURLsFromPage collects the links and saves the next-page link in
 * mNextPageURL, which GetQueryURL returns for any non-zero cur. Paging by shift instead rebuilds
 * the first-page URL and appends a start offset. The compiled patterns are static, so every
 * instance shares them once the first one compiles them.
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

public class Jooper extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser 
{
    private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Jooper";      
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/jooper.gif";
	/**
	 * Captures the href of each result anchor that sits in a top-aligned table cell and opens with
	 * target "_self".
	 */
	private static final String kRegEx = "<td\\s+valign=\"top\"\\s*>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_self\">";
	private static Pattern mRegEx;
	/**
	 * The greedy ".*" after "<head" reaches the last quoted href that is directly followed by
	 * ">Next".
	 */
	private static final String kNextRegEx = "<head.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx;
	/**
	 * Bold tags around the total are optional. Example: "Results <b>1 - 10</b> of about
	 * <b>2,300</b> for" captures "2,300".
	 */
	private static final String kNoResultsRegEx = "Results\\s+<b>\\d+\\s+\\-\\s+\\d+</b>\\s+of\\s+about\\s+(?:<b>)?(.*?)(?:</b>)?\\s+for";
	private static Pattern mNoResultsRegEx;
	
	private static final String kSEName = "Jooper";
	private static final String kSEURL = "http://jooper.com/";
	
	public Jooper()
	{
	    AddSubSearchEngine("Jooper", kImagePath, "en", "us", false, false, kGen);
	    
	}
	    
	public String GetDisplayName(String homeCountry)
	{
		return "Jooper";
	}
	
	public String GetCategory(String homeCountry)
	{
	    // homeCountry must be a key in mProperties, or the lookup yields null and the call throws
	    // NullPointerException.
	    return (mProperties.get(homeCountry)).getCategory();
	}
	
	public String[] GetLanguage(String homeCountry)
	{
	    return (mProperties.get(homeCountry)).getLanguage();
	}
	
	public String[] GetCountry(String homeCountry)
	{
	    return (mProperties.get(homeCountry)).getCountry();
	}
	
	public boolean GetSearchInCountry(String homeCountry)
	{
	    return (mProperties.get(homeCountry)).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String homeCountry)
	{
	    return (mProperties.get(homeCountry)).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
	    // Filled once from the keys of mImagePaths; later changes to that table are not picked up.
	    if (mSubSearchEngineList == null)
	    {
	        mSubSearchEngineList = new ArrayList();
	        Enumeration e = mImagePaths.keys();
	        while (e.hasMoreElements()) {
	            mSubSearchEngineList.add((String)e.nextElement());
	        }
	    }
	    return mSubSearchEngineList;
	}
	 
	public URL GetQueryURLForPageN(Query query, int pageShift, String homeCountry)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    URL lURL;
	    // Always starts from the first-page URL, so this path never reads mNextPageURL.
	    lURL = GetQueryURL(query,0,homeCountry);
	    if(lURL == null)
	        return null;
	    if(pageShift <= 1)
	        return lURL;
	    String lString = lURL.toString();
	      // Shifts 0 and 1 return the first page; otherwise start is the shift plus one, so shift
	      // 3 appends "&start=4".
	      lString += "&start=" + (pageShift+1);
	    return new URL(lString);
	}
	
	public int GetPageAproximationForPosition(int resultPosition)
	{
	    // Uses 10 results per page for the approximation.
	    return GetPageAproximationForPosition(resultPosition,kDefaultResultsPerPage);
	}
	 
	public URL GetQueryURL(Query query, int cur, String homeCountry)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    // Spaces become "+", so "cheap shoes" is sent as "keywords=cheap+shoes".
	    String queryName = URLEncoder.encode(query.GetName(),"UTF-8");
	    String url = "";
	    if(cur == 0)
	    {
	        url =kSEURL;
	        url += "search.php?keywords="
	            + queryName + "&page=1&username=&alt_search=&adult_filter=2&separeteResult=&action=google_search&is_advanced=&results_number=";
	    }
	    else
	    {
	        // Any non-zero cur returns the link saved by the last ExtractURLsFromPage, so the
	        // previous page must already have been parsed.
	        url = mNextPageURL;
	    }
	    return new URL(url);
	}
	 
	public String ExtractResultsFromPage(String thePage, String homeCountry) throws Exception
	{
	    String result = null;
	    Pattern resultPattern = GetNoResultsRegExPattern();
	    Matcher resultMatcher = resultPattern.matcher(thePage);
	    // Only the first match counts; a page without the phrase yields "0".
	    if(resultMatcher.find())
	    {
	        result = GetSearchResults(resultMatcher.group(1));
	    }
	    else
	    {
	        result = "0";
	    }
	    return result;
	}
	 
	public boolean ExtractURLsFromPage(String thePage, ArrayList urls, String homeCountry) throws Exception
	{
	    // Links are parsed before the next link is stored. Passing true leaves the last-page
	    // decision to the link count and next URL alone.
	    GetURLsFromPage(thePage,urls,homeCountry);
	    mNextPageURL = GetNext(thePage,homeCountry);
	    boolean lastPage = IsLastPage(urls.size(), mNextPageURL, homeCountry, true);
	    return lastPage;
	} 

	/**
	 * Returns engine name    
	 */
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String intCode)
	{
	    // A null code uses the shared mImage; other codes are cached one icon each in
	    // mImageObjects, all loaded from kImagePath.
	    if(intCode == null)
	    {
	        if(mImage == null)
	            mImage = GetImageIcon(kImagePath);
	        return mImage;
	    }
	    ImageIcon image = (ImageIcon)mImageObjects.get(intCode);
	    if(image == null)
	    {
	        image = GetImageIcon(kImagePath);
	        mImageObjects.put(intCode,image);
	    }
	    return image;
	   
	}
	
	/*
	 * Gets encoding of page
	 * @return
	 */
	public String GetEncoding()
	{
		return "UTF-8";
		
	}   
	
	public String GetImageName(String intCode) 
	{
	    return mImagePaths.get(intCode);
	}
	
	public String GetNext(String thePage, String homeCountry) throws Exception
	{
		// The quoted href captured by the next-page pattern is combined with kSEURL by
		// GetNextWithPrefix.
		String link = LastPage(thePage, GetNextRegExPattern());
		link = GetNextWithPrefix(kSEURL, link);
		return link;
	}     
	
	public void GetURLsFromPage(String thePage, ArrayList urls, String homeCountry) throws Exception
	{
	    // Matches are added to the caller's list, decoded as UTF-8.
	    GetURLs(urls, thePage, GetRegExPattern(), "UTF-8");
	}

    public boolean IsLastPage(int count, String nextURL, String homeCountry, boolean desktopMode) throws Exception
    {
        // With desktopMode false every page counts as the last one; with true the base check on
        // count and next URL decides.
        return  (IsLastPage(count, nextURL) || desktopMode == false);
    }
    
	/**
	 * Returns URL for submitting a site
	 * @return
	 */
	public String GetSubmissionURL(String intCode)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Returns parent of se group
	 * @return
	 */
	public String GetGroupParent(String intCode)
	{
	    // One specific code returns null; every other code, including an empty one, returns an
	    // empty string. A null code throws NullPointerException.
	    if(intCode.equals("Google"))
	        return null;
		return "";
	}
	
	/**
	 * Returns URL, which may help getting description some search engine info
	 * @return
	 */
	public String GetDescriptionURL(String intCode)
	{
		return "google.html";
	}
	
	/**
	 * Returns URL, which may help getting URL of image
	 * @return
	 */
	public String GetImageURL(String intCode) 
	{
		return "google.gif";	
	}
	

	/**
	 *  A private routine, which should returns regular expression.
	 *  It offers to define the beginning and the end of the search result area,
	 *  which contain the list of matching URLs.
	 * @return Pattern which contain the regular expression
	 */
	private Pattern GetRegExPattern()
	{
		// The pattern is static, so it is compiled on first use and shared by all instances;
		// DOTALL and CASE_INSENSITIVE let it span lines and ignore tag case.
		if (mRegEx == null)
		    mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	/**
	 *  A private routine, which should returns regular expression.
	 *  It offers to define the beginning and the end of the search result area,
	 *  which contain the "next page" reference.
	 * @return Pattern which contain the regular expression
	 */
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		    mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		    mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
	
}
