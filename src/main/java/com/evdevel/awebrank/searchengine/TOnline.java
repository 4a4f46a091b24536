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
 * TOnline Search Engine support. 
 */
public class TOnline extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4
{
	/** Constant defining default results per page for this search engine */
	private static final int kDefaultResultsPerPage		= 10;

	/** Constant defining the name of this search engine */
	private static final String kName					= "T-Online Engines";
	
	/** Default image path for small image for this search engine */
	private static final String kImagePath				= "com/evdevel/awebrank/searchengine/tonline.gif";
	
	/** Regular expression used for extracting URLs from page */
	private static final String kRegEx					= "<li\\s+class=\"tsc_Content\"><a\\s+target=\"_blank\"\\s+href=\"(.*?)\"\\s+id=\"tscc.www.\\d+.title\"";
	private static Pattern mRegEx;

	/** Regular expression used for extracting next page URL from page */
	private static final String kNextRegEx				= "<html.*href=\"(.*?)\">\\s+<img\\s+alt=\"weiter\"";
	/**
	 * The leading "<html.*" is greedy under DOTALL, so group 1 is the href of the last link that
	 * precedes a "weiter" image on the page.
	 */
	private static Pattern mNextRegEx;
	
	/** Regular expression used for determining number of results */
	private static final String kNoResultsRegEx			= "von\\s+ca.\\s+(.*?)\\s+Ergebnissen";
	/**
	 * Group 1 is the text between "von ca." and "Ergebnissen". The unescaped "." after "ca"
	 * matches any single character.
	 */
	private static Pattern mNoResultsRegEx;

	/** Base URL for this search engine */
	private static final String kSEURL					= "http://brisbane.t-online.de";

	
	public TOnline()
	{
		// add sub search engines

		AddSubSearchEngine("T-Online.de", kImagePath, "de", "de", false, true, kGen);
	}
	
	@Override
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}

	/* (non-Javadoc) Defined in ISearchEngine2; calls version defined in ISearchEngine2. */
	public URL GetQueryURL1(Query query, int query_type, String engine_name) throws MalformedURLException, UnsupportedEncodingException 
	{
		// When the name cannot be split, it is passed on unchanged with option 0, which adds
		// "&lang=any" to the first-page URL.
		SENameOption tmp = GetSearchEngineNameAndSearchOption(engine_name);
		return GetQueryURL(query, query_type, tmp==null?engine_name:tmp.mSEName, tmp==null?0:tmp.mOption);
	}

	/* (non-Javadoc) Defined in ISearchEnginePageN; calls version defined in ISearchEngine2. */
	public URL GetQueryURLForPageN1(Query query, int page, String engine_name) throws MalformedURLException, UnsupportedEncodingException 
	{
		SENameOption tmp = GetSearchEngineNameAndSearchOption(engine_name);
		return GetQueryURLForPageN(query, page, tmp==null?engine_name:tmp.mSEName, tmp==null?0:tmp.mOption);
	}

	/* (non-Javadoc)  Defined in ISearchEngineResults; calls version defined in ISearchEngine2. */
	public String GetNext1(String page, String sub_search_engine) throws Exception 
	{
		return GetNext(page, GetSearchEngineName(sub_search_engine));
	}

	/* (non-Javadoc)  Defined in ISearchEngineResults; calls version defined in ISearchEngine2. */
	public String ExtractResultsFromPage1(String page, String sub_search_engine) throws Exception 
	{
		return ExtractResultsFromPage(page, GetSearchEngineName(sub_search_engine));
	}

	/*  (non-Javadoc)  Defined in ISearchEngineResults; calls version defined in ISearchEngine2. */
	public void GetURLsFromPage1(String page, ArrayList pageURLs, String sub_search_engine) throws Exception 
	{
		GetURLsFromPage(page, pageURLs, GetSearchEngineName(sub_search_engine));
	}

	public String GetDisplayName(String searchEngineName)
	{
		// Only the first language entry and the first country entry are used, so both arrays must
		// be non-empty.
		return AddLanguageCountryToDisplayName(GetDisplayName1(searchEngineName), searchEngineName, GetLanguage(searchEngineName)[0], GetCountry(searchEngineName)[0]);	
	}
	
	public String GetDisplayName1(String searchEngineName)
	{
		return "T-Online";
	}

	public String GetCategory(String sub_se)
	{
		// An unknown sub_se makes get return null, so the cast value is null and the call throws
		// NullPointerException. The same holds for the four getters below.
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
		// The list is built once from the keys of mImagePaths. Sub-search engines added later are
		// not listed, and the order follows that enumeration.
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
	
	/**
	 * Return the query URL for page number page for this search engine name
	 * using the country-language search option used by the sub-search engine sub_search_engine
	 * @param query
	 * @param page
	 * @param sub_search_engine
	 * @return
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURLForPageN(Query query, int page, String sub_search_engine) throws MalformedURLException, UnsupportedEncodingException 
	{
		return GetQueryURLForPageN(query, page, sub_search_engine, GetSECountryLanguageOption(this, sub_search_engine));
	}

	/**
	 * Return the query URL for page number page for this search engine name
	 * using the same country-language search option used by the sub-search engine sub_search_engine
	 * @param query
	 * @param page
	 * @param sub_search_engine
	 * @param sub_search_engine_lang_country_option
	 * @return
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public URL GetQueryURLForPageN(Query query, int page, String sub_search_engine, int sub_search_engine_lang_country_option ) throws MalformedURLException, UnsupportedEncodingException 
	{
		// get query url for the first page
		
		URL u = GetQueryURL(query, 0, sub_search_engine, sub_search_engine_lang_country_option);
		if (u == null) return null;
		// Pages 0 and 1 both map to the first-page URL.
		if (page <= 1) return u;
		
		// add the nex page option to it
		
		int start = kDefaultResultsPerPage * (page-1);
		String url_str = u.toString();
		url_str = url_str + "&adpage=" + page + "&www_start=" + start + "&www_num=" + kDefaultResultsPerPage + "&num=" + kDefaultResultsPerPage;
		return new URL(url_str);
	}
		
	
	/**
	 * Please see ISearchEngine.GetPageAproximationForPosition()
	 */
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}
	
	/* (non-Javadoc)
	 * Return the query URL for page number page for this search engine name
	 */
	public URL GetQueryURL(Query query, int query_type, String sub_search_engine) throws MalformedURLException, UnsupportedEncodingException 
	{
		return GetQueryURL(query, query_type, sub_search_engine, GetSECountryLanguageOption(this, sub_search_engine));
	}

	/**
	 * Return the query URL for page number page for this search engine name
	 * using the country-language search option sub_search_engine_lang_country_option
	 */
	public URL GetQueryURL(Query query, int query_type, String sub_search_engine, int sub_search_engine_lang_country_option) throws MalformedURLException, UnsupportedEncodingException 
	{
		// The query is encoded as ISO-8859-1 to match GetEncoding and the decoding used in
		// GetURLsFromPage.
		String query_esc = URLEncoder.encode(query.GetName(),"ISO-8859-1");
		String base_url = null;			
		String url_str = null;			
		base_url = kSEURL;
		// Only type 0 builds a URL from the query. Any other type reuses mNextPageURL, so
		// ExtractURLsFromPage must have parsed the previous page first.
		if (query_type == 0)
		{
			url_str = base_url + "/fast-cgi/tsc?q=" + query_esc + "&mandant=toi&device=html&portallanguage=de&userlanguage=de&dia=hdr&" +
							"context=internet-tab&ptl=std&classification=internet-tab_internet_std&" +
							"start=0&num=10&ocr=yes&tpc=internet";
			switch (sub_search_engine_lang_country_option)
			{
				// Option 0 searches all languages and 1 only the primary one. Any other value adds
				// no lang parameter.
				case 0:	url_str += "&lang=any"; break;
				case 1:	url_str += "&lang=primary"; break;
			}
		} 
		else
		{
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
		if (m.find())
		{
			return GetSearchResults(m.group(1));
		}					
		// Returned whenever the count phrase is absent, including on pages with no results.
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
		String next_url = LastPage(page, GetNextRegExPattern());
		// Runs of whitespace in the extracted link become a single "+", e.g. "q=foo bar" becomes
		// "q=foo+bar". A missing link stays null.
		next_url = ( next_url == null ? null : next_url.replaceAll("\\s+", "+"));
		return GetNextWithPrefix(kSEURL, next_url);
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
		GetURLs(pageURLs, page, GetRegExPattern(), "ISO-8859-1");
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
		// Neither the sub-search engine nor the all-invalid flag affects the result here.
		return IsLastPage(no_urls, next_page);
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
			// The default image is loaded once and kept in mImage.
			if (mImage == null)	mImage = GetImageIcon(kImagePath);
			return mImage;
		} else
		{
			String path = mImagePaths.get(sub_search_engine);
			// Each sub-search engine's icon is loaded from its own registered path on first
			// request and then cached in mImageObjects.
			ImageIcon img = (ImageIcon)mImageObjects.get(sub_search_engine);
			if (img == null)
			{
				img = GetImageIcon(path);
				mImageObjects.put(sub_search_engine, img);
			}					
			return img;
		}
	}

	/** return the encoding used by this search engine */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	} 

	public String GetImageName(String sub_search_engine)
	{
		return mImagePaths.get(sub_search_engine);
	}
	
	
	/** Returns the compiled REGEX that is used for extracting the URLs from the results page */
	private Pattern GetRegExPattern()
	{
		// Concurrent first calls may each compile the pattern. Every result is equivalent, and the
		// last assignment wins.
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

}
