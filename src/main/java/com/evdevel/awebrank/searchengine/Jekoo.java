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

/**
 * Scrapes Jekoo result pages. The first page URL is built from the query, and later pages follow
 * the stored "Next" link, so pages must be parsed in order.
 */
public class Jekoo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser 
{
    private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Jekoo";      
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/jekoo.gif";
	/**
	 * The optional repeated group skips a redirect prefix on a jekoo host that ends in "yargs=",
	 * with ":" or "." possibly percent-encoded, so the capture is the target link. The capture
	 * ends at the first "&amp;", so hrefs without one are not matched.
	 */
	private static final String kRegEx = "id=\"searchInSiteBox\\d+\"><span\\s+class=\"titolo\"><a\\s+target=\"_blank\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+(?:[.]|%2E)(?:jekoo)(?:[.]|%2E)\\S+?(?:yargs=))*(.*?)&amp;\\S+\">";
	/**
	 * Static, so the compiled patterns are shared by every Jekoo instance.
	 */
	private static Pattern mRegEx;
	/**
	 * A whitespace run is required right after the opening quote and is left out of the capture.
	 */
	private static final String kNextRegEx = "<html.*href=\"\\s+(.*?)\">Next";
	private static Pattern mNextRegEx;
	private static final String kNoResultsRegEx = "Search Results</b></div>\\s+<div\\s+class=\"numberPageTop\">[^\"]*?about.\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;
	private static final String kSEName = "Jekoo";
	private static final String kSEURL = "http://www.jekoo.com/";
	
	public Jekoo()
	{
	    AddSubSearchEngine("Jekoo", kImagePath, "en", "it", false, false, kGen);
	    
	}
	    
	public String GetDisplayName(String homeCountry)
	{
		return "Jekoo";
	}
	
	public String GetCategory(String homeCountry)
	{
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
	    lURL = GetQueryURL(query,0,homeCountry);
	    if(lURL == null)
	        return null;
	    // Shifts 0 and 1 return the first page. Otherwise pageShift times 10 is appended behind
	    // the encoded marker, e.g. shift 3 appends "%25253D30".
	    if(pageShift <= 1)
	        return lURL;
	    String lString = lURL.toString();
	      lString += "%25253D" + (pageShift * kDefaultResultsPerPage);
	    return new URL(lString);
	}
	

	public int GetPageAproximationForPosition(int resultPosition)
	{
	    return GetPageAproximationForPosition(resultPosition,kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int cur, String homeCountry)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    String queryName = URLEncoder.encode(query.GetName(),"UTF-8");
	    String url = "";
	    if(cur == 0)
	    {
	        url =kSEURL;
	        // Only the query goes into ksc; every other parameter, including params, is fixed.
	        url += "search.asp?cln=&mkt=uk&src=1&adv=&key=&ksc=" + queryName + "&params=teoma%253Df%25253D0%252526s%25253D%252526y%25253D%252526ss%25253D%26qid%3D84C4656539FCA0C9DAE1990945EF678F%26page%3D2";
	    }
	    else
	    {
	        // Any nonzero cur reuses the link saved by ExtractURLsFromPage.
	        url = mNextPageURL;
	    }
	    return new URL(url);
	}
	 
	public String ExtractResultsFromPage(String thePage, String homeCountry) throws Exception
	{
	    String result = "";
	    Pattern resultPattern = GetNoResultsRegExPattern();
	    Matcher resultMatcher = resultPattern.matcher(thePage);
	    if(resultMatcher.find())
	    {
	        result = GetSearchResults(resultMatcher.group(1));
	    }
	    else
	    {
	        // A page without the count phrase reports "0".
	        result = "0";
	    }
	    return result;
	}
	 
	public boolean ExtractURLsFromPage(String thePage, ArrayList urls, String homeCountry) throws Exception
	{
	    GetURLsFromPage(thePage,urls,homeCountry);
	    mNextPageURL = GetNext(thePage,homeCountry);
	    // Passes true so that the base IsLastPage test applies.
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
		String link = LastPage(thePage, GetNextRegExPattern());
		link = GetNextWithPrefix(kSEURL, link);
		return link;
	}     
	
	public void GetURLsFromPage(String thePage, ArrayList urls, String homeCountry) throws Exception
	{
	    GetURLs(urls, thePage, GetRegExPattern(), "UTF-8");
	}

    public boolean IsLastPage(int count, String nextURL, String homeCountry, boolean desktopMode) throws Exception
    {
        // A false desktopMode always ends paging after one page, whatever the count or next link.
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
	    // Only the code "Google" yields null. Every other code, including "Jekoo", yields an empty
	    // string, and a null code throws NullPointerException.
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
		// Compiled on first use. DOTALL lets "." cross line breaks, and CASE_INSENSITIVE covers
		// tag case.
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
