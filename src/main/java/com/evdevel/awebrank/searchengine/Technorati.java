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
 * Technorati Search Engine support. 
 */
public class Technorati extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	/** Constant defining default results per page for this search engine */
	private static final int kDefaultResultsPerPage		= 10;

	/** Constant defining the name of this search engine */
	private static final String kName					= " Technorati";

	/** Constant defining the name of jp suffixed search engine */
	private static final String kSENameJP				= "Technorati.jp";
	
	/** Default image path for small image for this search engine */
	private static final String kImagePath				= "com/evdevel/awebrank/searchengine/technorati.gif";
	
	/** Regular expression used for extracting URLs from page */
	private static final String kRegEx					= "<a\\s+rel=\"bookmark\"\\s+class=\"url\"\\s+href=\"(.*?)\">";
	/**
	 * The Japanese sub-search engine uses the same text through kRegExJP. Group 1 is each bookmark
	 * link's href.
	 */
	private static Pattern mRegEx;

	/** Regular expression used for extracting next page URL from page */
	private static final String kNextRegEx				= "html.*href=\"(.*?)\">next";
	/**
	 * The greedy "html.*" under DOTALL, combined with case-insensitive matching, makes group 1 the
	 * href of the last link whose text starts with "next" or "Next".
	 */
	private static Pattern mNextRegEx;
	
	/** Regular expression used for determining number of results */
	private static final String kNoResultsRegEx			= "<h1>\\s+(.*?)\\s+results\\s+for";
	/**
	 * Captures the text between the opening h1 and "results for". The \s+ on each side keeps
	 * surrounding whitespace out of the group.
	 */
	private static Pattern mNoResultsRegEx;

	/** Regular expression used for extracting URLs from page */
	private static final String kRegExJP				= kRegEx;
	/**
	 * This is the same expression as kRegEx, but it is compiled into its own cached Pattern.
	 */
	private static Pattern mRegExJP;

	/** Regular expression used for extracting next page URL from page */
	private static final String kNextRegExJP			= "<html.*<li\\s+class=\"next\"><a\\s+href=\"(.*?)\">.\\s+&raquo;";
	/**
	 * The single "." before " &raquo;" matches exactly one character of link text. Group 1 is the
	 * last such next-item href on the page.
	 */
	private static Pattern mNextRegExJP;
	
	/** Regular expression used for determining number of results */
	private static final String kNoResultsRegExJP		= "title=\"RSS[^\"]*?\">RSS[^<]*?</a>\\s+</div>\\s+<h2>\\D+(.*?)\\D+</h2>";
	/**
	 * Group 1 spans from the first digit to the last digit inside the h2 that follows the RSS
	 * link, e.g. "1,234" from a heading with text on both sides. At least one non-digit must
	 * precede it and follow it.
	 */
	private static Pattern mNoResultsRegExJP;

	private static final String kURL					= "http://www.technorati.com";

	private static final String kURLJP					= "http://www.technorati.jp";
	

	public Technorati()
	{
		// add sub search engines

		AddSubSearchEngine("Technorati", kImagePath, "en", "us", false, false, kBlog);
		// Below, the Japanese sub-search engine is told apart everywhere by comparing the name
		// with kSENameJP.
		AddSubSearchEngine(kSENameJP, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kBlog);
	}

	public String GetDisplayName(String sub_se)
	{
		// A null sub_se throws NullPointerException here and in every other kSENameJP comparison.
		if (sub_se.equals(kSENameJP))	return "Technorati Japan";
		return "Technorati";
	}
	
	public String GetCategory(String sub_se)
	{
		return (mProperties.get(sub_se)).getCategory();
	}

	public String[] GetLanguage(String sub_se)
	{
		return (mProperties.get(sub_se)).getLanguage();
	}
	
	public String[] GetCountry(String sub_se)
	{
		return (mProperties.get(sub_se)).getCountry();
	}

	public boolean GetSearchInCountry(String sub_se)
	{
		return (mProperties.get(sub_se)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String sub_se)
	{
		return (mProperties.get(sub_se)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements() ;) 
			{
				mSubSearchEngineList.add(e.nextElement());
			}
		}				
		return mSubSearchEngineList;
	}
	
	/* (non-Javadoc) Overriden method. */
	public URL GetQueryURLForPageN(Query query, int page, String sub_search_engine) throws MalformedURLException, UnsupportedEncodingException 
	{
		// get query url for the first page
		
		URL u = GetQueryURL(query, 0, sub_search_engine);
		if (u == null) return null;
		if (page <= 1) return u;
		
		// add the nex page option to it; the first page URL has no query string yet
		
		String url_str = u.toString();
		// Worked number: page 3 appends "?start=20".
		if (page > 1)	url_str = url_str + "?start=" + (kDefaultResultsPerPage * (page-1));
		return new URL(url_str);
	}
		
	
	/**
	 * Please see ISearchEngine.GetPageAproximationForPosition()
	 */
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}
	
	/**
     * Return the query URL for page number page for this search engine name
     */
	public URL GetQueryURL(Query query, int query_type, String sub_search_engine) throws MalformedURLException, UnsupportedEncodingException 
	{
		String query_esc = URLEncoder.encode(query.GetName(),"UTF-8");
		String base_url = null;			
		String url_str = null;			
		// Only the exact name kSENameJP uses the Japanese host; any other name, known or not, uses
		// kURL.
		if (sub_search_engine.equals(kSENameJP))		base_url = kURLJP;
		else 											base_url = kURL;
		// The encoded query is placed in the URL path as a segment, not passed as a parameter.
		url_str = base_url + "/search/" + query_esc;
		// Here query_type is a zero-based page index rather than a first/next switch: 2 gives
		// "?start=20". This method never reads mNextPageURL.
		if (query_type > 0)		url_str += "?start=" + (query_type * kDefaultResultsPerPage);
		return new URL(url_str);
	}

	/**
	 * Using the java regular expressions defined for this search engine it extracts from the page
	 * the number of results. 
	 * @param page - page to extract the number of results from
	 * @sub_search_engine - name of the sub-search engine for which to perform the operation
	 * @return a string containing the number of results; if no results where found the string would be zero 
	 * @throws Exception - thrown when an error occurs
	 */
	public String ExtractResultsFromPage(String page, String sub_search_engine) throws Exception
	{
		Pattern nr_p = null;
		// Japanese pages report the count in an h2 after the RSS link, others in the h1, so each
		// needs its own pattern.
		if (sub_search_engine.equals(kSENameJP)) nr_p = GetNoResultsRegExJPPattern();
		else 									 nr_p = GetNoResultsRegExPattern();
		Matcher m = nr_p.matcher(page);
		if (m.find())	return GetSearchResults(m.group(1));					
		return "0";
	}
	
	/* (non-Javadoc)
	 * Using the java regular expressions defined for this search engine it extracts from the page
	 * the encountered URLs. Once URLs are extracted into pageURLs it also stores the Next page URL. 
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList pageURLs, String sub_search_engine) throws Exception
	{
		// extract the web page URLs from the page
		GetURLsFromPage(page, pageURLs, sub_search_engine);
		
		// find next page URL
		mNextPageURL = GetNext(page, sub_search_engine);
		
		// check to see whether last page was reached
		return IsLastPage(pageURLs.size(), mNextPageURL, sub_search_engine, false);
	}
	
	/**
	 * From a specific page obtained by connecting to this search engine and regular expression used for calling GetNext.
	 * If no corresponding link is found returns null
	 * @param page - page from which the subsequent link is searched for;
	 * @param sub_search_engine - name of the sub-search engine for which to perform the operation
	 * @return - link to next page in search result for this search engine
	 * @throws Exception
	 */
	public String GetNext(String page, String sub_search_engine) throws Exception
	{
		// Relative next links are prefixed with the host of the same sub-search engine.
		if (sub_search_engine.equals(kSENameJP))	return GetNextWithPrefix(kURLJP, LastPage(page, GetNextRegExJPPattern()));
		return GetNextWithPrefix(kURL, LastPage(page, GetNextRegExPattern()));
	}
	
	/**
	 * Extract from page URLs and add them to pageURLs.
	 * @param page - page from which urls should be extracted
	 * @param pageURLs - array in which to place the extracted URLs. 
	 * @param sub_search_engine - name of the sub-search engine for which to perform the operation
	 * @throws Exception - error for regular expression; ...
	 */
	public void GetURLsFromPage(String page, ArrayList pageURLs, String sub_search_engine) throws Exception
	{
		if (sub_search_engine.equals(kSENameJP))	GetURLs(pageURLs, page, GetRegExJPPattern(), "UTF-8");
		else										GetURLs(pageURLs, page, GetRegExPattern(), "UTF-8");
	}
	
	/**
	 * Given the URLs encountered so far check to see whether the last results page was encountered.
	 * @param no_urls - number of URLs encountered so far
	 * @param next_page - string associated to the next page in this search engine (can be null)
	 * @throws Exception - thrown when an error occurs
	 * @return true if the last page for this subsearch engine was encountered; otherwise it returns false
	 * @param sub_search_engine - name of the sub-search engine for which to perform the operation
	 */
	public boolean IsLastPage(int no_urls, String next_page, String sub_search_engine, boolean no_urls_all_invalid) throws Exception
	{
		// The last page is reached when there is no next page link, or when no URLs were found
		// and the flag does not report that they were all invalid.
		if (next_page == null || next_page.length() == 0)	return true;
		if (no_urls == 0 && !no_urls_all_invalid)	return true;
		return false;
	}

	/**
	 * Return the name of this search engine; different from the name of the sub-search engine
	 */
	public String GetName()
	{
		return kName;
	}
	
	public ImageIcon GetImage(String sub_search_engine)
	{
		// return the image for the search engine
		if (sub_search_engine == null)
		{
			if (mImage == null)	mImage = GetImageIcon(kImagePath);
			return mImage;
		} else
		{
			// Both sub-search engines get the kImagePath icon here, while GetImageName reports the
			// path registered for each.
			ImageIcon img = (ImageIcon)mImageObjects.get(sub_search_engine);
			if (img == null)
			{
				img = GetImageIcon(kImagePath);
				mImageObjects.put(sub_search_engine, img);
			}					
			return img;
		}
	}

	/** return the encoding used by this search engine */
	public String GetEncoding()
	{
		return "UTF-8";
	} 

	public String GetImageName(String sub_search_engine)
	{
		return mImagePaths.get(sub_search_engine);
	}
	
	/** Returns the compiled REGEX that is used for extracting the URLs from the results page */
	private Pattern GetRegExPattern()
	{
		// Concurrent first calls may each compile the pattern. Every result is equivalent.
		if (mRegEx == null)
		{	
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	/** Returns the compiled REGEX that is used for extracting the next page link from the results page */
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{	
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegEx;
	}

	/** Returns the compiled REGEX that is used for extracting the number of results from the results page */
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{	
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

	/** Returns the compiled REGEX that is used for extracting the URLs from the results page */
	private Pattern GetRegExJPPattern()
	{
		if (mRegExJP == null)
		{	
			mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExJP;
	}

	/** Returns the compiled REGEX that is used for extracting the next page link from the results page */
	private Pattern GetNextRegExJPPattern()
	{
		if (mNextRegExJP == null)
		{	
			mNextRegExJP = Pattern.compile(kNextRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExJP;
	}

	/** Returns the compiled REGEX that is used for extracting the number of results from the results page */
	private Pattern GetNoResultsRegExJPPattern()
	{
		if (mNoResultsRegExJP == null)
		{	
			mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegExJP;
	}

}
