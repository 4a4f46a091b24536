/*
 * Adapts a Japanese web search service to the shared SearchEngine base. Domains are EUC-JP-encoded
 * into query URLs, and the result pages are parsed with regular expressions for result links, the
 * forward link and a hit count stored in an HTML comment. Before links are extracted, the page is
 * cut at a results marker when one is present. Compiled patterns, the icon, the sub-engine list
 * and the parameter map are static and lazily built, so all instances share them.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Goo extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String kName = "Goo";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/goo.gif";

	private static Pattern mRegEx = null;
	private static Pattern mExcludeSponsoredRegEx = null;
	private static Pattern mNextRegEx = null;
	private static Pattern mExtractPattern = null;
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static HashMap mSeParams = null;

	/**
	 * Reads the count from a comment of the form <!--RN=...-->; for example, <!--RN=250-->
	 * captures "250", which then goes through GetSearchResults and a base-10 parse. A page with no
	 * such comment yields 0, and a value that does not parse throws NumberFormatException.
	 */
	public int ExtractResultsFromPage( String pageCode, String engineName ) throws Exception
	{
		String searchResults;
		boolean success;
		Matcher theMatcher;
		
		theMatcher = GetExtractPattern().matcher(pageCode);
		searchResults = new String("");
		success = false;
		
		if (theMatcher.find())
		{
			searchResults = theMatcher.group(1);
			success = true;
		}

		searchResults = GetSearchResults(searchResults);

		return (success)? Integer.parseInt(searchResults, 10) : 0;
	}

	public String GetDisplayName( String engineName )
	{
		return "Goo";
	}

	/**
	 * The same charset encodes the query term and is passed to GetURLs when result links are read.
	 */
	public String GetEncoding()
	{
		return "EUC-JP";
	}

	public ImageIcon GetImage( String engineName )
	{
		if (mImage == null)
			mImage = GetImageIcon(kImagePath);
		return mImage;
	}

	public String GetName()
	{
		return "Goo";
	}

	public String GetNext( String pageCode, String engineName ) throws Exception
	{
		return GetNextWithPrefix("http://search.goo.ne.jp/", LastPage(pageCode, GetNextRegExPattern()));
	}

	/**
	 * Builds the term as link: followed by the EUC-JP-encoded domain and appends the fixed
	 * parameters, including an already percent-encoded web value, unchanged. Only position 0
	 * appends the search path, so other positions give the bare host URL.
	 */
	public URL GetQueryURL( String domain, int position, String engineName ) throws MalformedURLException, UnsupportedEncodingException
	{
		URL queryURL;
		StringBuffer query;
		
		// The link: prefix stays outside URLEncoder.encode, so its colon reaches the URL
		// unescaped.
		String encodedDomain = new String("link:");
		encodedDomain += URLEncoder.encode(domain, "EUC-JP");
		
		query = new StringBuffer("http://search.goo.ne.jp/");
		
		if (position == 0)
		{
			query.append("web.jsp?UI=web&TAB=web&CK=0&QGR=1&UI=web&QGA=1&DE=2&OCR=0&MT=").append(encodedDomain);
			query.append("&web.x=0&web.y=0&web=%A5%A6%A5%A7%A5%D6&JP=1&DC=10");
		}
		queryURL = new URL(query.toString());

		return queryURL;
	}

	public URL GetQueryURL( String domain, int position, String engineName, Object options ) throws MalformedURLException, UnsupportedEncodingException
	{
		return null;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add("Goo");
		}

		return mSubSearchEngineList;
	}

	/**
	 * When the page holds the <!--SEARCH-RESULTS--> marker, only the text after it is scanned, so
	 * links earlier in the page are not collected. Without the marker the whole page is scanned.
	 */
	public void GetURLsFromPage( String pageCode, ArrayList outputList, HashSet outputSet, String engineName ) throws Exception
	{
		Matcher matcher = GetExcludeSponsoredRegExPattern().matcher(pageCode);

		if (matcher.find())
			GetURLs(outputList, outputSet, matcher.group(1), GetRegExPattern(), "EUC-JP");
		else
			GetURLs(outputList, outputSet, pageCode, GetRegExPattern(), "EUC-JP");
	}

	/**
	 * Ignores engineName and forceReset and defers to the inherited two-argument IsLastPage.
	 */
	public boolean IsLastPage( int position, String pageCode, String engineName, boolean forceReset ) throws Exception
	{
		return IsLastPage(position, pageCode);
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	//#MultiEngine start
	public void BuildSEParameters()
	{
		mSeParams = new HashMap();
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public String GetParameterDescription( String engineName, int parameterIndex )
	{
		return null;
	}
	
	public int[] GetParameterType( int parameterIndex )
	{
		return null;
	}

	/**
	 * Produces the same URL as GetQueryURL, except that the term is the encoded domain alone,
	 * without link:, and options is not read. If encoding throws, the empty catch leaves
	 * encodedDomain null and the fallback below uses the raw domain.
	 */
	public URL GetQuery( String domain, String engineName, HashMap options, int position ) throws MalformedURLException
	{
		String query = "http://search.goo.ne.jp/";
		String encodedDomain = null;
		try
		{
			encodedDomain = URLEncoder.encode(domain, "EUC-JP");
		}
		catch (Exception e) {}
		
		//Just in case EUC-JP is not supported
		if (encodedDomain == null)
			encodedDomain = domain;

		if (position == 0)
			query += "web.jsp?UI=web&TAB=web&CK=0&QGR=1&UI=web&QGA=1&DE=2&OCR=0&MT="+encodedDomain+"&web.x=0&web.y=0&web=%A5%A6%A5%A7%A5%D6&JP=1&DC=10";

		return new URL(query);
	}

	/**
	 * Creates the map directly instead of calling BuildSEParameters; both leave the same empty
	 * shared map.
	 */
	public HashMap GetQueryParameters( String engineName )
	{
		if (mSeParams == null)
			mSeParams = new HashMap();

		return mSeParams;
	}
	
	public String GetValueDescription( String engineName, int parameterIndex, int valueIndex )
	{
		return null;
	}

	/**
	 * Matches a list item holding a div with class title and takes the anchor href. The optional
	 * \S+DEST= part skips a redirect prefix, and the lazy group stops at the closing quote or at
	 * &no=, so a trailing &no= parameter is dropped.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile("<li(?:\\s+style=\"[^\"]*?\")*>\\s*<div\\s+class=\"title\">\\s*<a\\s+(?:id=\"a\\d+\"\\s+)*href=\"(?:\\S+DEST=)*(.*?)(?:\"|&no=)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetExcludeSponsoredRegExPattern()
	{
		// The greedy (.*) with DOTALL captures everything from the marker to the end of the page.
		if (mExcludeSponsoredRegEx == null)
			mExcludeSponsoredRegEx = Pattern.compile("<!--SEARCH-RESULTS-->(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mExcludeSponsoredRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		// The greedy .* lets the last href followed by &from=next win, and the captured link stops
		// just before &from=next, so that parameter is not returned.
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile("<html.*href=\"(.*?)&from=next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetExtractPattern()
	{
		// Matches the first RN comment; the lazy group ends at the first --> after it.
		if (mExtractPattern == null)
			mExtractPattern = Pattern.compile("<[!]--RN=(.*?)-->", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mExtractPattern;
	}
	//#MultiEngine end
}
