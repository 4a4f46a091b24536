/*
 * Builds search URLs for one English/US sub-engine, reads the total result count and collects
 * result links and the next-page link from each fetched page. The caller builds the first-page URL
 * with GetQueryURL (cur 0), then passes each fetched page to ExtractURLsFromPage. That call stores
 * the next-page link in mNextPageURL, which any later GetQueryURL with a non-zero cur returns as
 * is. So pages must be parsed in order before later ones are requested. The methods ending in "1"
 * first turn homeCountry into a sub-engine name and search option, then call the plain versions.
 * The three regex patterns are compiled on first use and kept per instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Izito extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{ 	 
	 
	 /**
	  * Results per page assumed when turning a result position into an approximate page number.
	  */
	 private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Izito Engines";      
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/us.gif";
	/**
	 * Captures the href of each result anchor inside a "rs" div; the lazy group stops at the first
	 * closing quote.
	 */
	private static final String kRegEx = "<div\\s+class=rs><font\\s+size=\\-1><a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"l\">";
	private Pattern mRegEx;
	/**
	 * With DOTALL the greedy ".*" runs on to the last "href=" that is followed by ">Next", and the
	 * capture keeps whatever sits between them, including quotes if the page has any.
	 */
	private static final String kNextRegEx = "<html.*href=(.*?)>Next";
	private Pattern mNextRegEx;
	/**
	 * Captures the text inside the first <b> after "best search results of about", which is the
	 * total hit count.
	 */
	private static final String kNoResultsRegEx = "best\\s+search\\s+results\\s+of\\s+about\\s+<b>(.*?)</b>";
	private Pattern mNoResultsRegEx;
	private static final String kSEURL = "http://www.izito.com";
	
	public Izito()
	{
	    AddSubSearchEngine("Izito", kImagePath, "en", "us", true, false, kGen);
	}
	     
	public void Init()
	{
	    InitCountryLanguage(mImagePaths,mProperties);
	}
	 
	public URL GetQueryURL1(Query query, int page, String homeCountry)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    // If no sub-engine matches homeCountry, homeCountry itself is passed as the name with
	    // option 0, and option 0 takes the "where=web_izito" branch of GetQueryURL.
	    SENameOption seNameOption = GetSearchEngineNameAndSearchOption(homeCountry);
	    return GetQueryURL(query,page,seNameOption == null ? homeCountry:  seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
	}
	 
	public URL GetQueryURLForPageN1(Query query, int pageShift, String homeCountry)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    SENameOption seNameOption = GetSearchEngineNameAndSearchOption(homeCountry);
	    return GetQueryURLForPageN(query,pageShift,seNameOption == null ? homeCountry:  seNameOption.mSEName, seNameOption == null ? 0 : seNameOption.mOption);
	}
	 
	public String GetNext1(String thePage, String homeCountry) throws Exception
	{
	    return GetNext(thePage, GetSearchEngineName(homeCountry));
	}
	 
	public String ExtractResultsFromPage1(String thePage, String homeCountry) throws Exception
	{
	    return ExtractResultsFromPage(thePage, GetSearchEngineName(homeCountry));
	}
	 
	public void GetURLsFromPage1(String thePage, ArrayList urls, String homeCountry)throws Exception
	{
	    GetURLsFromPage(thePage,urls, GetSearchEngineName(homeCountry));
	}
	 
	public String GetDisplayName(String homeCountry)
	{
	    // Uses only the first language and first country from the properties stored for
	    // homeCountry.
	    return AddLanguageCountryToDisplayName(GetDisplayName1(homeCountry),
	            homeCountry, GetLanguage(homeCountry)[0], GetCountry(homeCountry)[0]);
	}
	
	public String GetDisplayName1(String homeCountry)
	{
	    return "Izito";
	}
	
	public String GetCategory(String homeCountry)
	{
	    // homeCountry must be a key in mProperties; otherwise get returns null and the call throws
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
	    // Built once from the keys of mImagePaths, in the table's enumeration order; entries added
	    // to mImagePaths later do not show up in the list.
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
	    return GetQueryURLForPageN(query, pageShift, homeCountry, GetSECountryLanguageOption(this, homeCountry)); 
	}
	 
	public URL GetQueryURLForPageN(Query query, int pageShift, String homeCountry, int option)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    URL lURL;
	    // Always starts from the first-page URL (cur 0), so paging by shift never depends on
	    // mNextPageURL.
	    lURL = GetQueryURL(query,0,homeCountry,option);
	    if(lURL == null)
	        return null;
	    // Shifts 0 and 1 both return the first page. Otherwise pg is the shift itself, e.g.
	    // shift 3 appends "&pg=3".
	    if(pageShift <= 1)
	        return lURL;
	    String lString = lURL.toString();
	    lString += "&pg=" + pageShift;
	    return new URL(lString);
	}
	
	public int GetPageAproximationForPosition(int resultPosition)
	{
	    return GetPageAproximationForPosition(resultPosition,kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query query, int cur, String homeCountry)
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    return GetQueryURL(query, cur, homeCountry, GetSECountryLanguageOption(this, homeCountry));
	}
	
	/**
	 * Builds the search URL for the first page; later pages use the
	 * next page URL found on the previous result page.
	 *       
	 * @param query
	 * @param cur
	 * @param homeCountry
	 * @param option
	 * @return
	 */
	public URL GetQueryURL(Query query, int cur, String homeCountry, int option) 
	        throws MalformedURLException, UnsupportedEncodingException
	{
	    // URLEncoder turns spaces into "+", so "cheap shoes" becomes "cheap+shoes".
	    String queryName = URLEncoder.encode(query.GetName(),"UTF-8");
	    queryName = queryName.replaceAll ("\\s+", "%20");
	    String url = "";
	    if(cur == 0)
	    {
	        url =kSEURL + "/?q=" + queryName + "&s=all&a=all";
	        // Only option 2 selects "where=us"; every other value falls through to the web_izito
	        // scope.
	        if(option == 2)
	        {
	           url += "&where=us";
	        }
	        else
	        {
	            url += "&where=web_izito";
	        }
	    }
	    else
	    {
	        // Later pages reuse the link saved by the last ExtractURLsFromPage call, so that call
	        // must have run on the previous page first.
	        url = mNextPageURL;
	    }

	    return new URL(url);
	}
	 
	public String ExtractResultsFromPage(String thePage, String homeCountry) throws Exception
	{
	    String result = "";
	    Pattern resultPattern = GetNoResultsRegExPattern();
	    Matcher resultMatcher = resultPattern.matcher(thePage);
	    // The count is taken from the first match only; a page without the phrase reports "0"
	    // instead of failing.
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
	    // Links are collected first, then the next link is saved for GetQueryURL, and the
	    // last-page test uses both the link count and that saved link.
	    GetURLsFromPage(thePage,urls,homeCountry);
	    mNextPageURL = GetNext(thePage,homeCountry);
	    boolean lastPage = IsLastPage(urls.size(), mNextPageURL, homeCountry, false);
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
	    // A null code shares the single mImage; any other code gets its own cached icon in
	    // mImageObjects, but every code loads the same kImagePath.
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
	
	public String GetNext(String thePage, String homeCountry) throws Exception {
		// The link found by the next-page pattern is combined with kSEURL by GetNextWithPrefix,
		// then any whitespace run becomes %20, so "a b" gives "a%20b".
		String link = LastPage(thePage, GetNextRegExPattern());
		link = GetNextWithPrefix(kSEURL, link);
		link = link.replaceAll ("\\s+", "%20");
		return link;
	}     
	
	public void GetURLsFromPage(String thePage, ArrayList urls, String homeCountry) throws Exception
	{
	    GetURLs(urls, thePage, GetRegExPattern(), "UTF-8");
	    // Result links can carry highlight markup, so it is stripped before the caller sees them.
	    ReplaceBInUrls(urls);
	}
	 
	private void ReplaceBInUrls(ArrayList urls)
	{
	    ArrayList result = new ArrayList();
	    Iterator it = urls.iterator();
	    while(it.hasNext())
	    {
	        String url = (String)it.next();
	        url = url.replaceAll("<b>","");
	        url = url.replaceAll("</b>", "");
	        url = url.replaceAll("<wbr>", "");
	        result.add(url);
	    }
	    while(urls.size() > 0)
	        urls.remove(0);
	    urls.addAll(result);
	}
	
	public boolean IsLastPage(int count, String nextURL, String homeCountry, boolean desktopMode) throws Exception
	{
	    // The decision depends only on the link count and the next URL; homeCountry and
	    // desktopMode do not change it.
	    return IsLastPage(count, nextURL);
	}
	 
	
	/**
	 * Returns parent of se group
	 * @return
	 */
	public String GetGroupParent(String intCode)
	{
		// Returns null for every code.
		return null;
	}
	
	
	/**
	 * Returns URL, which may help getting description some search engine info
	 * @return
	 */
	public String GetDescriptionURL(String intCode)
	{
		// Returns the same file name for every code.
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
		// DOTALL lets "." span line breaks in the HTML and CASE_INSENSITIVE ignores tag case; the
		// compiled pattern is cached in the instance field.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	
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
