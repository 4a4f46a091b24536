/*
 * Adapts the Netfinder search to the shared SearchEngine base by building UTF-8 encoded query URLs
 * that carry a PageNo parameter and scraping result pages with lazily compiled regular
 * expressions. Result links are read from the url parameter of redirect links, and the next-page
 * link is stored in mNextPageURL by ExtractURLsFromPage. GetQueryURL uses that stored link for any
 * page number other than 0, so each page must be parsed before the next one is requested.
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

public class Netfinder extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{

	/**
	 * Page size used to estimate which page holds a given rank position.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Netfinder";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/netfinder.gif";
	
	/**
	 * Captures the url parameter of result links that pass through transfer.asp with a numeric id;
	 * the unescaped . before id matches any one character, such as ?, and spaces before
	 * &redirector are left out of the group.
	 */
	private static final String kRegEx = "<a\\s+class=linkthumb\\s+title=[^>]*?href=transfer\\.asp.id=\\d+&url=(.*?)\\s*&redirector";
	private static Pattern mRegEx = null;
	
	/**
	 * The greedy <html.* prefix selects the last href whose link text starts with NEXT, in any
	 * letter case.
	 */
	private static final String kNextRegEx ="<html.*href=\"(.*?)\">NEXT";
	private static Pattern mNextRegEx = null;
	
	/**
	 * Relies on case-insensitivity to match <B> with </b>. Example: ">>&nbsp;<B>57</b>&nbsp;Search
	 * results" captures "57".
	 */
	private static final String kNoResultsRegEx = ">>&nbsp;<B>(.*?)</b>&nbsp;Search results";
	private static Pattern mNoResultsRegEx = null;
	

	private static final String kSEURL = "http://www.netfinder.co.nz";

	public Netfinder()
	{
		super();

		// Registers the single sub-engine under the literal name Netfinder with language en and
		// country nz; GetDisplayName and the property lookups rely on that same name.
		AddSubSearchEngine("Netfinder", kImagePath, "en", "nz", false, false, kGen);
	}
	
	public String GetDisplayName(String SEName)
	{
		return "Netfinder";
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
	 * Created once from the keys of mImagePaths and then handed back unchanged on later calls.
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
	 * Relies on the literal ?PageNo=1& in the page-0 template: page 3 rewrites it to ?PageNo=3&,
	 * and if the template stops containing that text, replace leaves the URL unchanged.
	 */
	public URL GetQueryURLForPageN(Query query, int pagenumber, String seName) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = this.GetQueryURL(query, 0, seName);
		if (url == null)
			return null;
		if (pagenumber <= 1)
			return url;
						
		String stringURL = url.toString();
		stringURL = stringURL.replace("?PageNo=1&", "?PageNo=" + pagenumber + "&");  
		return new URL(stringURL);
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Page 0 puts the URL-encoded keywords into the template; any other page number returns
	 * mNextPageURL as set by the last ExtractURLsFromPage call.
	 */
	public URL GetQueryURL(Query query, int pageNumber, String seName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String encodedKeywords = URLEncoder.encode(query.GetName(), "UTF-8");
		String uri = kSEURL;
		
		if (pageNumber == 0)
		{
			uri += "/index.asp?PageNo=1&keywords={queryenc}";
			uri = uri.replace("{queryenc}", encodedKeywords);			
		}
		else
		{
			uri = mNextPageURL;
		}		
		
		return new URL(uri);
	}

	/**
	 * Gives "0" when the count text is missing; otherwise the captured number goes to
	 * GetSearchResults.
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
	 * Links are collected first, then the next-page link is saved for GetQueryURL, and the number
	 * of links plus that link decide whether this was the final page.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList arr_links, String SEName) throws Exception
	{
		GetURLsFromPage(page, arr_links, SEName);
		mNextPageURL = GetNext(page, SEName);
		return IsLastPage(arr_links.size(), mNextPageURL, SEName, true);
	}

	/**
	 * Unlike the sibling engines, the link LastPage returns is used as it stands, with no kSEURL
	 * prefix added.
	 */
	public String GetNext(String page, String SEName) throws Exception
	{
		return LastPage(page, GetNextRegExPattern());
	}

	public void GetURLsFromPage(String page, ArrayList urls, String SEName)	throws Exception
	{
		GetURLs(urls, page, GetRegExPattern(), "UTF-8");
	}

	/**
	 * A false advanced flag always reports the last page; ExtractURLsFromPage passes true, so
	 * there the two-argument IsLastPage rules.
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
	 * A null name shares the single icon in mImage, and each named sub-engine gets its own cached
	 * copy, all from kImagePath.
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
		return "netfinder.html";
	}
	
	public String GetImageURL(String SEName)
	{
		return "netfinder.gif";
	}
	
	/**
	 * Compiled on first use into static fields shared by all instances; DOTALL lets . cross line
	 * breaks, and CASE_INSENSITIVE lets tags match in any case.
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
	
}
