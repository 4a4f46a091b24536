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
 * Provids methods for getting Sciseek search engine.
 */
public class Sciseek extends SearchEngine implements ISearchEngine,

	ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,

	ISearchEngineParser
{
	// number of resutls per page
	private static final int kDefaultResultsPerPage = 10;
	
	// name to be shown to the user
	private static final String kName = " Sciseek";
	
	// image path 
	private static final String kImagePath =
		"com/evdevel/awebrank/searchengine/sciseek.gif";
	
	//	 variables and constants used for extracting the links for the results
	/**
	 * Regular expression for getting all the links from the page.
	 */
	private static final String kRegEx = "<a\\s+"
		+ "class=\"websnapr\"\\s+"
		+ "id=\"id_\\d+\"\\s+"
		+ "href=\"(.*?)\"\\s+"
		+ "title=\"Preview\\s+Link\"\\s+>";

	/**
	 * Compiled regular expression for getting all the links from the page.
	 */
	private static Pattern mRegEx;

	//	 variables and constants used for extracting the next page
	/**
	 * Regular expression for getting the url of the next page.
	 */
	private static final String kNextRegEx = "<html.*"
		+ "href=\"(.*?)\">"
		+ "NEXT";
	
	/**
	 * Compiled regular expression for getting the url of the next page.
	 */
	private static Pattern mNextRegEx;
	
	//	 variables and constants used for extracting the number of results
	/**
	 * Regular expression for getting the number of results from the page.
	 */
	private static final String kNoResultsRegEx = "<p>Total\\s+"
		+ "records\\:\\s+"
		+ "(.*?)<br\\s+/>";
	
	/**
	 * Compiled regular expression for getting the number of results from 
	 * the page.
	 */
	private static Pattern mNoResultsRegEx;
	
	/**
	 * Constant for the url of the search engine
	 */
	private static final String kSEURL = "http://www.sciseek.com";

	/**
	 * Builds a new Sciseek search engine and registers it as its own
	 * sub search engine.
	 */
	public Sciseek()
	{
		// The literal "Sciseek" is the key for mProperties and mImagePaths, and GetDisplayName
		// returns the same text, so the two must stay equal.
		AddSubSearchEngine("Sciseek", kImagePath, "en", "us", false, false, 
				kPpp);
	}
	
	public String GetDisplayName(String se)
	{
		return "Sciseek";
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
		// Pages above 1 add 15 times the previous page number plus one, so page 2 gives "&p=16" and
		// page 3 gives "&p=31". Page 1 or lower returns the plain first-page URL.
		url += "&p=" + (15 * (urlPageNo - 1) + 1);
		
		return new URL(url);
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int firstURL, String se)
		throws MalformedURLException, UnsupportedEncodingException
	{
		String searchPhrase = URLEncoder.encode(query.GetName(), "UTF-8");

		String url;

		// Any nonzero firstURL reuses mNextPageURL, which is set only by ExtractURLsFromPage after
		// a page has been parsed.
		if (firstURL == 0)
			url = kSEURL + "/index.php?search=" + searchPhrase;
		else
			url = mNextPageURL;

		return new URL(url);
	}
	
	public String ExtractResultsFromPage(String page, String se) throws Exception
	{
		String searchResults = null;
		
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		
		// The count is the text between "Total records:" and the next "<br />". Without it the
		// result is "0".
		if (m.find()) 
		{
			String noresults = m.group(1);
			searchResults = GetSearchResults(noresults);
		}
		else 
		{
			return "0";
		}
		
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

	public String GetNext(String page, String se) throws Exception
	{
		// The next-link pattern needs an "<html" tag in the page. Its greedy leading ".*" makes it
		// capture the last href immediately followed by ">NEXT", matched case-insensitively.
		String nextPageURL = LastPage(page, GetNextRegExPattern());
		String prefix = kSEURL;
		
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
	
	public String GetSubmissionURL(String se)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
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
