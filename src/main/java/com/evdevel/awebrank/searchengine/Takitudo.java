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
 * Takitudo Search Engine support. 
 */
public class Takitudo extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
	/** Constant defining default results per page for this search engine */
	private static final int kDefaultResultsPerPage		= 10;

	/** Constant defining the name of this search engine */
	private static final String kName					= " Takitudo";

	/** Default image path for small image for this search engine */
	private static final String kImagePath				= "com/evdevel/awebrank/searchengine/pt.gif";
	
	/** Regular expression used for extracting URLs from page */
	private static final String kRegEx					= "color=\"#\\d+\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\">";
	/**
	 * Group 1 is the href of a blank-target link preceded by a color attribute made of decimal
	 * digits.
	 */
	private static Pattern mRegEx;

	/** Regular expression used for extracting next page URL from page */
	private static final String kNextRegEx				= "<html.*href=\"(.*?)\"><font\\s+color=\"[^\"]*?\">Seguinte";
	/**
	 * The greedy "<html.*" under DOTALL makes group 1 the href of the last link whose text starts
	 * with "Seguinte".
	 */
	private static Pattern mNextRegEx;
	
	/** Regular expression used for determining number of results */
	private static final String kNoResultsRegEx			= "Resultados\\:\\s+\\d+\\s+a\\s+\\d+\\s+de\\s+(.*?)\\s+";
	/**
	 * Matches "Resultados: a a b de N" and captures N up to the next whitespace. A total at the
	 * very end of the page with no trailing whitespace is not found.
	 */
	private static Pattern mNoResultsRegEx;

	private static final String kSEName					= "Takitudo";
	private static final String kSEURL					= "http://takitudo.com/";
	

	public Takitudo()
	{
		// add sub search engines

		AddSubSearchEngine(kSEName, kImagePath, "pt", "pt", false, false, kGen);
	}

	public String GetDisplayName(String sub_se)
	{
		// Every sub-search engine name gets the same display name.
		return kSEName;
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
		// Pages 0 and 1 both map to the first-page URL.
		if (page <= 1) return u;
		
		// add the nex page option to it
		
		String url_str = u.toString();
		// Worked number: page 2 uses "npag=3", while the first page itself uses npag=0.
		url_str = url_str.replace("?npag=0&", "?npag=" + (page+1) + "&");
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
		base_url = kSEURL;
		if (query_type == 0)
		{
			// npag=0 selects the first results page. The query is UTF-8 encoded to match
			// GetEncoding.
			url_str = base_url + "indexi.php?npag=0&procura=" + query_esc;
		} 
		else
		{
			// Any nonzero type reuses the link stored by the last ExtractURLsFromPage call.
			url_str = mNextPageURL;
		}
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
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		// "0" is returned when the count phrase is absent.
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
		return IsLastPage(pageURLs.size(), mNextPageURL, sub_search_engine, true);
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
		// Unlike TOnline, whitespace in the extracted link is passed on unchanged.
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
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
		GetURLs(pageURLs, page, GetRegExPattern(), "UTF-8");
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
		// With no_urls_all_invalid false this always returns true. ExtractURLsFromPage passes
		// true, so there the result comes only from the two-argument check.
		return IsLastPage(no_urls, next_page) || !no_urls_all_invalid;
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
			ImageIcon img = (ImageIcon)mImageObjects.get(sub_search_engine);
			if (img == null)
			{
				// Every sub-search engine gets the default image, whatever path mImagePaths holds
				// for it.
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
	
	/**
	 * Return the submission URL for the sub search engine
	 */
	public String GetSubmissionURL(String sub_se)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}		
	
	public String GetGroupParent(String sub_se)
	{
		// Only the name "Google" yields null; every other name yields the empty string.
		if (sub_se.equals("Google"))	return null;
		return "";
	}
	
	public String GetDescriptionURL(String sub_search_engine)
	{
		return "google.html";
	}
	
	public String GetImageURL(String sub_search_engine)
	{
		return "google.gif";
	}
	
	/** Returns the compiled REGEX that is used for extracting the URLs from the results page */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{	
			// Concurrent first calls may each compile the pattern. Every result is equivalent.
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

}
