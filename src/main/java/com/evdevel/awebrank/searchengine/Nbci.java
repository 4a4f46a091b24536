/*
 * Adapts the Nbci engine, served from the kSEURL host, to the shared SearchEngine base by building
 * UTF-8 encoded query URLs and scraping result pages with lazily compiled regular expressions.
 * Before result links are matched, the page is narrowed to the organic results block when that
 * block can be found. ExtractURLsFromPage stores the next-page link in mNextPageURL, which
 * GetQueryURL returns for any page number other than 0, so pages are fetched strictly in sequence.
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

public class Nbci extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{

	/**
	 * Page size that sets the first offset for page N and the page estimate for a rank position.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Nbci";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/nbci.gif";
	
	/**
	 * A result link is an h3 anchor in a list item that follows either an opening <ul> or the
	 * close of a nested list (</ul></li>); group 1 holds the href up to its closing quote.
	 */
	private static final String kRegEx = "(?:</ul></li>|<ul>)<li[^>]*?><h3><a\\s+href=\"(.*?)\"\\s+";
	private static Pattern mRegEx = null;
	
	/**
	 * Because the <html.* prefix is greedy, the match lands on the last anchor with class "nP" in
	 * the page.
	 */
	private static final String kNextRegEx ="<html.*<a\\s+class=\"nP\"\\s+href=\"(.*?)\">";
	private static Pattern mNextRegEx = null;
	
	/**
	 * Skips the shown range and the word after it, e.g. "<span id="count">1-10 of 1,234</span>"
	 * captures "1,234".
	 */
	private static final String kNoResultsRegEx = "<span\\s+id=\"count\">\\s*\\d+-\\d+\\s+\\S+\\s+(.*?)</span>";
	private static Pattern mNoResultsRegEx = null;
	
	/**
	 * Captures everything between the hidden Results heading and the Related searches heading; the
	 * greedy prefix means that if the results block appears twice, the later one is taken.
	 */
	private static final String kOmitSponsoredRegEx = "<html.*<div\\s+id=\"results\"><h2\\s+class=\"hide\">Results</h2>(.*?)<h2>Related searches:</h2>";
	private static Pattern mOmitSponsoredRegEx = null;

	private static final String kSEName = "Nbci";
	private static final String kSEURL = "http://search.msn.com";

	public Nbci()
	{
		super();

		// Registers one sub-engine under kSEName with language en and country us; the property
		// getters use this name as their lookup key.
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, kGen);
	}
	
	public String GetDisplayName(String SEName)
	{
		return kSEName;
	}
	
	public String GetCategory(String SEName)
	{
		return (mProperties.get(SEName)).getCategory();
	}
	
	public String[] GetLanguage(String SEName)
	{
		return (mProperties.get(SEName)).getLanguage();
	}
	
	public String[] GetCountry(String SEName)
	{
		return (mProperties.get(SEName)).getCountry();
	}
	
	public boolean GetSearchInCountry(String SEName)
	{
		return (mProperties.get(SEName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String SEName)
	{
		return (mProperties.get(SEName)).isSearchInLanguage();
	}

	/**
	 * Filled once from the keys of mImagePaths and then reused unchanged on every later call.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumKeys = mImagePaths.keys();
			while (enumKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(enumKeys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}	

	/**
	 * Built from the page-0 URL, so it ignores mNextPageURL; page 1 or less is returned as is, and
	 * page 3 appends &first=20 from (3 - 1) * 10, leaving the template's own first=1 in place
	 * ahead of it.
	 */
	public URL GetQueryURLForPageN(Query query, int pagenumber, String seName) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = this.GetQueryURL(query, 0, seName);
		if (url == null)
			return null;
		if (pagenumber <= 1)
			return url;
						
		String stringURL = url.toString();
		stringURL += "&first=" + ((pagenumber - 1) * kDefaultResultsPerPage);  
		return new URL(stringURL);
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Page 0 inserts the URL-encoded keywords into the template; any other page number returns
	 * mNextPageURL from the most recent ExtractURLsFromPage call, which must therefore run first.
	 */
	public URL GetQueryURL(Query query, int pageNumber, String seName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String encodedKeywords = URLEncoder.encode(query.GetName(), "UTF-8");
		String uri = kSEURL;
		
		if (pageNumber == 0)
		{
			uri += "/results.asp?q={queryenc}&first=1&FORM=PORE";
			uri = uri.replace("{queryenc}", encodedKeywords);			
		}
		else
		{
			uri = mNextPageURL;
		}		
		
		return new URL(uri);
	}

	/**
	 * Yields "0" when no count span is found; otherwise GetSearchResults receives the captured
	 * total.
	 */
	public String ExtractResultsFromPage(String page, String SEName) throws Exception
	{
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		if (m.find() == true)
		{
			return GetSearchResults(m.group(1));
		}
		return "0";
	}

	/**
	 * The order matters: the links are gathered, the next-page link is stored for GetQueryURL, and
	 * then the link count and that link decide whether paging stops.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList arr_links, String SEName) throws Exception
	{
		GetURLsFromPage(page, arr_links, SEName);
		mNextPageURL = GetNext(page, SEName);
		return IsLastPage(arr_links.size(), mNextPageURL, SEName, true);
	}

	/**
	 * Passes the link that LastPage finds with the next-page pattern to GetNextWithPrefix together
	 * with kSEURL.
	 */
	public String GetNext(String page, String SEName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String page, ArrayList urls, String SEName)	throws Exception
	{
		// parse only the organic results block when it can be found
		Matcher m = this.GetOmitSponsoredRegExPattern().matcher(page);
		// Falls back to the whole page when either heading is missing, so links outside the
		// results block can then be matched as well.
		if (m.find() == true)
		{
			GetURLs(urls, m.group(1), GetRegExPattern(), "UTF-8");
		}
		else
		{
			GetURLs(urls, page, GetRegExPattern(), "UTF-8");
		}
	}

	/**
	 * Forcing advanced to false always ends paging; with true the two-argument IsLastPage gives
	 * the answer.
	 */
	public boolean IsLastPage(int totalNumberOfURLs, String nextURL, String SEName, boolean advanced) throws Exception
	{
		return IsLastPage(totalNumberOfURLs, nextURL) || (advanced == false);
	}
	
	public String GetName()
	{
		return kName;
	}

	/**
	 * A null name shares the one icon in mImage, while each named sub-engine gets its own cached
	 * icon, all loaded from kImagePath.
	 */
	public ImageIcon GetImage(String subSearchEngineName)
	{
		if (subSearchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon anImage = (ImageIcon)mImageObjects.get(subSearchEngineName);
			if (anImage == null)
			{
				anImage = GetImageIcon(kImagePath);
				mImageObjects.put(subSearchEngineName, anImage);
			}
			return anImage;
		}
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String SEName)
	{
		return mImagePaths.get(SEName);
	}

	public String GetSubmissionURL(String SEName)
	{
		String s = "http://www.google.com/addurl/?continue=/addurl";
		return s;
	}
	
	public String GetGroupParent(String group)
	{
		if (group.equals("Google"))
			return null;
		return "";
	}
	
	public String GetDescriptionURL(String SEName)
	{
		return "google.html";
	}
	
	public String GetImageURL(String SEName)
	{
		return "google.gif";
	}
	
	/**
	 * Patterns are compiled on first use into static fields shared by every instance, with DOTALL
	 * so . spans line breaks and CASE_INSENSITIVE so tag case is ignored.
	 */
	private Pattern GetRegExPattern()
	{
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
	
	private Pattern GetOmitSponsoredRegExPattern()
	{
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mOmitSponsoredRegEx;
	}
	
}
