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
 * Provids methods for getting Rediff search engine.
 */
public class Rediff extends SearchEngine implements ISearchEngine,

	ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,

	ISearchEngineParser
{
	// number of resutls per page
	private static final int kDefaultResultsPerPage = 10;
	
	// name to be shown to the user
	private static final String kName = " Rediff";
	
	// image path 
	private static final String kImagePath =
		"com/evdevel/awebrank/searchengine/rediff.gif";
	
	//	 variables and constants used for extracting the links for the results
	/**
	 * Regular expression for getting all the links from the page.
	 */
	private static final String kRegEx = "style=\""
		+ "[^\"]*?\">"
		+ "<a\\s+"
		+ "href=\"(.*?)\"\\s+"
		+ "onmousedown=\"return\\s+enc\\(this,\\s+";

	/**
	 * Compiled regular expression for getting all the links from the page.
	 */
	private static Pattern mRegEx;

	//	 variables and constants used for extracting the next page
	/**
	 * Regular expression for getting the url of the next page.
	 */
	private static final String kNextRegEx = "<html.*"
		+ "href=\"(.*?)\"><b>Next ";
	
	/**
	 * Compiled regular expression for getting the url of the next page.
	 */
	private static Pattern mNextRegEx;
	
	//	 variables and constants used for extracting the number of results
	/**
	 * Regular expression for getting the number of results from the page.
	 */
	private static final String kNoResultsRegEx = "Results\\s+\\d+\\s+"
		+ "-\\s+\\d+\\s+of\\s+about\\s+"
		+ "(.*?)\\s+for";
	
	/**
	 * Compiled regular expression for getting the number of results from 
	 * the page.
	 */
	private static Pattern mNoResultsRegEx;
	
	/**
	 * Constant for the name of the search engine
	 */
	private static final String kSEName = "Rediff";
	
	/**
	 * Constant for the url of the search engine
	 */
	private static final String kSEURL = "http://www.rediff.com";

	/**
	 * Builds a new Rediff search engine and registers it as its own
	 * sub search engine.
	 */
	public Rediff()
	{
		// This registers the engine under kSEName, and the property getters below look it up by
		// that name.
		AddSubSearchEngine(kSEName, kImagePath, "en", "in", false, false, kGen);
	}
	
	public String GetDisplayName(String se)
	{
		return kSEName;
	}
	
	public String GetCategory(String se)
	{
		// The cast and call assume se has an entry in mProperties.
		return (mProperties.get(se)).getCategory();
	}
	
	public String[] GetLanguage(String se)
	{
		return (mProperties.get(se)).getLanguage();
	}
	
	public String[] GetCountry(String se)
	{
		return (mProperties.get(se)).getCountry();
	}
	
	public boolean GetSearchInCountry(String se)
	{
		return (mProperties.get(se)).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String se)
	{
		return (mProperties.get(se)).isSearchInLanguage();
	}
	
	public ArrayList GetSubSearchEngineList()
	{
		// The list is built once from the keys of mImagePaths and then cached. Engines added after
		// the first call are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements())
			{
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}
	
	public URL GetQueryURLForPageN(Query query, int urlPageNo, String se) 
		throws MalformedURLException, UnsupportedEncodingException
	{
		URL u = GetQueryURL(query, 0, se);
		
		if (u == null) return null;
		
		if (urlPageNo <= 1) return u;
		
		String url = u.toString();
		// Pages above 1 add ten times the previous page number, so page 3 gives "&firstres=20".
		// Page 1 or lower returns the plain first-page URL.
		url += "&firstres=" + (urlPageNo - 1) * 10;
		
		return new URL(url);
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Any nonzero firstURL reuses mNextPageURL. That value only points at a later page once
	 * ExtractURLsFromPage has parsed a page.
	 */
	public URL GetQueryURL(Query query, int firstURL, String se)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// URLEncoder turns spaces into "+" and other characters into UTF-8 percent escapes.
		String searchPhrase = URLEncoder.encode(query.GetName(), "UTF-8");

		String url;

		if (firstURL == 0)
			url = kSEURL + "/dirsrch/default.asp?MT=" + searchPhrase;
		else
			url = mNextPageURL;

		return new URL(url);
	}
	
	public String ExtractResultsFromPage(String page, String se) throws Exception
	{
		String searchResults = null;
		
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		
		// When the count text is absent, the result is "0". Otherwise the text after "of about"
		// goes to GetSearchResults, for example "1,234" from "Results 1 - 10 of about 1,234 for".
		if (m.find()) 
			searchResults = GetSearchResults(m.group(1));
		else
			return "0";
		
		return searchResults;
	}

	/**
	 * URLs are gathered before the next link is stored. Because got is always true here, only the
	 * URL count and the next link decide the outcome.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList list, String se) 
		throws Exception
	{
		// try to extract some urls from the page
		GetURLsFromPage(page, list, se);

		// try to extract the next page of results
		mNextPageURL = GetNext (page, se);
		
		// check whether we can make another request to get some more results
		return IsLastPage(list.size(), mNextPageURL, se, true);
	}

	/**
	 * The next-link pattern needs an "<html" tag in the page. Its leading ".*" is greedy over the
	 * whole page, so it captures the last href followed by "><b>Next".
	 */
	public String GetNext(String page, String se) throws Exception
	{
		String nextPageURL = LastPage(page, GetNextRegExPattern());
		String prefix = kSEURL;
		
		// Each run of whitespace in the captured href becomes a single "%20" before it is joined
		// to kSEURL, so "a  b" turns into "a%20b".
		nextPageURL = nextPageURL.replaceAll("\\s+", "%20");
		
		return GetNextWithPrefix(prefix, nextPageURL);
	}

	public void GetURLsFromPage(String page, ArrayList list, String se) 
		throws Exception
	{
		GetURLs(list, page, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int urlNo, String nextPageURL, String se,
			boolean got)
		throws Exception
	{
		return IsLastPage(urlNo, nextPageURL) || !got;
	}

	public String GetName()
	{
		// kName keeps its leading space, unlike the name returned by GetDisplayName.
		return kName;
	}

	public ImageIcon GetImage(String se)
	{
		ImageIcon icon;
		
		// A null se uses the shared mImage. Any other name gets its own icon, cached in
		// mImageObjects and loaded from the same image path.
		if (se == null)
		{
			if (mImage == null) mImage = GetImageIcon(kImagePath);
			
			icon = mImage;
		}
		else
		{
			icon = (ImageIcon)(mImageObjects.get(se));
			
			if (icon == null)
			{
				icon = GetImageIcon(kImagePath);
				
				mImageObjects.put(se, icon);
			}
		}
		
		return icon;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String searchEngine)
	{
		return mImagePaths.get(searchEngine);
	}
	
	public String GetGroupParent(String se)
	{
		// se must not be null. Only "Google" yields null, and every other name yields an empty
		// string.
		if (se.equals("Google")) return null;  
		else return "";
	}
	
	public String GetDescriptionURL(String se)
	{
		return "google.html";
	}
	
	public String GetImageURL(String se)
	{
		return "google.gif";
	}
	
	private Pattern GetRegExPattern()
	{
		// The pattern is static, shared by every instance and compiled on first use.
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = 
				Pattern.compile(kNextRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{
			mNoResultsRegEx = 
				Pattern.compile(kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNoResultsRegEx;
	}
}
