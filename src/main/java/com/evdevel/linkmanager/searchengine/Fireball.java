/*
 * Adapts one web search service to the shared SearchEngine base. It builds query URLs for a
 * domain, and it pulls result links, the next-page link and the total hit count out of the
 * returned HTML with regular expressions. It also answers fixed metadata such as the name, the
 * icon and the UTF-8 encoding. The patterns, icon, sub-engine list and parameter map are static
 * fields built lazily on first use and then shared by every instance. Page parsing is done by
 * inherited helpers (GetURLs, LastPage, GetNextWithPrefix, GetSearchResults), and this class
 * supplies only the patterns and the host prefix.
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

public class Fireball extends SearchEngine implements ISearchEngine, ISearchKeyword
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/fireball.gif";

	private static Pattern mRegEx = null;
	private static Pattern mNextRegEx = null;
	private static Pattern mExtractNrLinks = null;
	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	private static HashMap mSEParams = null;

	/**
	 * Finds the first text between a closing strong tag and the word deutsch, passes it through
	 * GetSearchResults and parses the result in base 10; for example, "</strong> von 1234 deutsch"
	 * captures "1234". With no match the method returns 0 without parsing, while a captured value
	 * that does not parse throws NumberFormatException to the caller.
	 */
	public int ExtractResultsFromPage( String pageCode, String engineName ) throws Exception
	{
		String searchResults;
		boolean success;
		Matcher theMatcher;
		
		theMatcher = GetExtractLinks().matcher(pageCode);
		searchResults = new String("");
		success = false;
		
		if (theMatcher.find())
		{
			searchResults = theMatcher.group(1);
			success = true;
		}

		// GetSearchResults runs even when nothing matched, but its result is parsed only when
		// success is true.
		searchResults = GetSearchResults(searchResults);

		return (success)? Integer.parseInt(searchResults, 10) : 0;
	}

	public String GetDisplayName( String engineName )
	{
		return "Fireball";
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public ImageIcon GetImage( String engineName )
	{
		if (mImage == null)
			mImage = GetImageIcon(kImagePath);

		return mImage;
	}
	public String GetName()
	{
		return "Fireball";
	}

	/**
	 * LastPage applies the forward-link pattern to the page, and its result is handed to
	 * GetNextWithPrefix together with the host.
	 */
	public String GetNext( String pageCode, String engineName ) throws Exception
	{
		return GetNextWithPrefix("http://suche.fireball.de", LastPage(pageCode, GetNextRegExPattern()));
	}

	/**
	 * The domain is URL-encoded as UTF-8 and placed after a linkdomain: operator in the query
	 * string. Only position 0 appends the search path, so any other position yields the bare host
	 * URL.
	 */
	public URL GetQueryURL( String domain, int position, String engineName ) throws MalformedURLException, UnsupportedEncodingException
	{
		URL queryURL;
		String query = "http://suche.fireball.de";
		String encodedDomain = URLEncoder.encode(domain, "UTF-8");
		
		if (position == 0)
			query += "/cgi-bin/pursuit?query=linkdomain:"+encodedDomain+"&x=0&y=0&cat=fb_loc&enc="+"UTF-8";

		queryURL = new URL(query);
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
			mSubSearchEngineList.add("Fireball");
		}

		return mSubSearchEngineList;
	}

	public void GetURLsFromPage( String pageCode, ArrayList outputList, HashSet outputSet, String engineName ) throws Exception
	{
		GetURLs(outputList, outputSet, pageCode, GetRegExPattern(), "UTF-8");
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

	//#MultiEngine
	public void BuildSEParameters()
	{
		mSEParams = new HashMap();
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
	 * Unlike GetQueryURL, the encoded domain goes into the query without the linkdomain: prefix,
	 * and options is not read. As there, only position 0 appends the search path.
	 */
	public URL GetQuery( String domain, String engineName, HashMap options, int position ) throws MalformedURLException
	{
		String query = "http://suche.fireball.de";
		String encodedDomain = null;
		try
		{
			encodedDomain = URLEncoder.encode(domain, "UTF-8");
		}
		catch (Exception e) {}
		
		//Just in case UTF-8 is not supported
		if (encodedDomain == null)
			encodedDomain = domain;

		if (position == 0)
			query += "/cgi-bin/pursuit?query="+encodedDomain+"&x=0&y=0&cat=fb_loc&enc="+"UTF-8";

		return new URL(query);
	}

	/**
	 * Builds the empty shared map on the first call, and every engineName then receives that same
	 * map.
	 */
	public HashMap GetQueryParameters( String engineName )
	{
		if (mSEParams == null)
			BuildSEParameters();

		return mSEParams;
	}

	public String GetValueDescription( String engineName, int parameterIndex, int valueIndex )
	{
		return null;
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile("<div\\s+class=\"serpgreycont\"(?:[^>]*?)>\\s*<a\\s+class=\"head\"\\s+href=\"(?:http://\\S+[.](?:yahoo|searchtrack|inktomi)[.]\\S+?(?:/[*]-|u=|%26RURL%3D|[?]u=))*(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		// The greedy .* after <html pushes the match toward the end of the page, so the captured
		// href is the one directly before the German forward label.
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile("<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>Vorw&auml;rts</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	/**
	 * Captures the text reached through "von" between a closing strong tag and the word deutsch;
	 * unlike the other pattern getters it is static.
	 */
	private static Pattern GetExtractLinks()
	{
		if (mExtractNrLinks == null)
			mExtractNrLinks = Pattern.compile("</strong>\\s*von\\s*(.*?)\\s*deutsch", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		return mExtractNrLinks;
	}
}
