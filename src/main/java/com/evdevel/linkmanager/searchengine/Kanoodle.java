/*
 * Builds Kanoodle query URLs for backlink (linkdomain:), keyword and site: searches, and parses
 * the result pages that come back. GetQueryURL or GetQuery produces the first URL. Each fetched
 * page then goes to GetURLsFromPage to collect hit URLs, to ExtractResultsFromPage for the total
 * count and to GetNext for the following page link, while IsLastPage decides whether paging goes
 * on. The image and sub-engine tables are static, so all instances share them and each constructor
 * call replaces them.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Kanoodle extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/kanoodle.gif";
	private static Pattern kRegExPattern = Pattern.compile("JavaScript:\\s+pop_window[(]'http://web.archive.org/web/[*]/(.*?)'[)];",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\">Next<a>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the total between the "of about" bold tags; for </b> of about <b>1,234</b> the
	 * group is 1,234.
	 */
	private static Pattern mExtractPattern = Pattern.compile("</b>\\s+of\\s+about\\s+<b>(.*?)</b>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	/**
	 * Maps sub-engine name to icon resource path, and sub-engine name to cached ImageIcon; the
	 * keys of the first table feed GetSubSearchEngineList.
	 */
	private static Hashtable mImagePaths, mImageObjects;

	/**
	 * Constructor
	 *
	 */
	public Kanoodle()
	{
		// Build the list with the subsearch engine images and used by GetImage()
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		// The single key registered here becomes the only entry that GetSubSearchEngineList
		// reports.
		mImagePaths.put("Kanoodle",kImagePath);
	}

	/**
	 * Returns the name of the search engine
	 *
	 * @return The search engine name
	 */
	public String GetName()
	{
		return "Kanoodle";
	}

	/**
	 * Returns the icon for the search engine
	 *
	 * @param sName The subsearch engine name
	 * @return ImageIcon object for the search engine
	 */
	public ImageIcon GetImage(String sName)
	{
		// A null name selects the engine-wide icon, which is loaded once and kept in the static
		// mImage.
		if (sName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon theIcon = (ImageIcon)mImageObjects.get(sName);
			if (theIcon == null)
			{
				// Every non-null name gets the same Kanoodle image, cached per name so each name
				// loads it at most once.
				theIcon = GetImageIcon(kImagePath);
				mImageObjects.put(sName,theIcon);
			}

			return theIcon;
		}
	}

	/**
	 * Returns the name of the sub search engine
	 * The name will be displayed into the combo box for result selection
	 *
	 * @param sValue The search engine
	 * @return The sub search engine name
	 */
	public String GetDisplayName(String sValue)
	{
		return "Kanoodle";
	}

	/**
	 * Get the encoding for the page results.
	 *
	 * @return The encoding
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}

	public boolean IsUpdateAvailable()
	{
		return true;
	}

	public String GetNext(String sInitialHTML, String sCachedURLPrefix) throws Exception
	{
		// LastPage pulls the next-page link using kNextRegExPattern, and GetNextWithPrefix joins
		// it to the site root; the cached URL prefix is not used.
		return GetNextWithPrefix("http://www.kanoodle.com/",LastPage(sInitialHTML,kNextRegExPattern));
	}

	public void GetURLsFromPage(String sInitialHTML,ArrayList urlList, HashSet urlSet, String sCachedURLPrefix) throws Exception
	{
		GetURLs(urlList,urlSet,sInitialHTML,kRegExPattern,"UTF-8");
	}

	public boolean IsLastPage(int thePageNumber, String sNextURL,String sCachedURLPrefix,boolean useNewAlgorithm) throws Exception
	{
		// Under the old algorithm every page counts as the last, so paging stops after one page;
		// under the new algorithm this method never reports a last page.
		return !useNewAlgorithm;
	}

	public URL GetQueryURL(String aString,int searchType,String cachedURLPrefix) throws MalformedURLException,UnsupportedEncodingException
	{
		String strSearchKeyword = URLEncoder.encode(aString,"UTF-8");
		String searchUrl = null;

		String smallString = "http://www.kanoodle.com";

		// URLEncoder turns a trailing slash into %2F, so that suffix is cut off, checked
		// case-insensitively; example.com/ encodes to example.com%2F and is searched as
		// example.com.
		if (strSearchKeyword.toLowerCase().endsWith("%2f"))
			strSearchKeyword = strSearchKeyword.substring(0,strSearchKeyword.length()-3);

		// Type 0 asks for pages linking to the domain; any other type returns only the site root.
		if (searchType == 0)
			searchUrl = smallString + "/results.html?query=linkdomain:" + strSearchKeyword;
		else
			searchUrl = smallString;

		return(new URL(searchUrl));
	}

	public int ExtractResultsFromPage(String sResultPage, String cachedURLPrefix)  throws Exception
	{
		Matcher theMatcher = mExtractPattern.matcher(sResultPage);

		String sResultsString = new String("");
		int theResults = 0;

		// The count is parsed only when the pattern matched, and with no match the method returns
		// 0. A match that GetSearchResults does not reduce to a decimal integer makes parseInt
		// throw NumberFormatException.
		if (theMatcher.find())
		{
			sResultsString = theMatcher.group(1);
			theResults = 1;
		}


		sResultsString = GetSearchResults(sResultsString);
		if (theResults != 0)
			return Integer.parseInt(sResultsString, 10);
		else
			return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		// Built on the first call from the static path table and reused after that, so later
		// changes to mImagePaths are not reflected.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}

		return mSubSearchEngineList;
	}
//===================== ISearchKeywords ============================================
	public URL GetQueryURL(String searchString,int searchType,String cachedURLPrefix,Object param)  { return null; }

	public HashMap GetQueryParameters(String theSearchEngine)
	{
		return new HashMap(); // No parameters for this search engine
	}

	public String GetParameterDescription(String theSearchEngine, int paramNumber)
	{
		return "";
	}

	public String GetValueDescription(String theSearchEngine, int paramNumber, int valueNumber)
	{
		return "";
	}

	public int GetMaxParameterIndex()
	{
		return 0;
	}

	public int[] GetParameterType(int paramNumber)
	{
		return null;
	}

	public URL GetQuery(String strSearchKeyword,String sSearchEngine,HashMap hmParameters,int searchType) throws MalformedURLException
	{
		String strEncodedSearchKeyword = strSearchKeyword;

		try
		{
			// UTF-8 is a charset every Java platform must support, so the fallback to the raw
			// keyword is not expected to run.
			strEncodedSearchKeyword = URLEncoder.encode(strSearchKeyword, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			strEncodedSearchKeyword = strSearchKeyword;
		}

		String smallString = "http://www.kanoodle.com";
		String searchUrl = null;

		// Unlike GetQueryURL, this is a plain keyword search with no linkdomain: operator and no
		// trailing-slash trim.
		if (searchType == 0)
			searchUrl = smallString + "/results.html?query=" + strEncodedSearchKeyword;
		else
			searchUrl = smallString;

		return(new URL(searchUrl));
	}

	public void BuildSEParameters()
	{
		// no parameters for this search engine object
	}

	public String GetDisplayCountryString(String theCountryAbbrev)
	{
		return GetDisplayCountryStringSE(theCountryAbbrev);
	}

	public String GetDisplayLanguageString(String theLangAbbrev)
	{
		return GetDisplayLanguageStringSE(theLangAbbrev);
	}
//===================== ISearchTargets ============================================
	public URL GetSearchTargetQuery(String sDomain) throws MalformedURLException
	{
		// site%3A is the encoded site: operator. sDomain is appended unencoded, so it must already
		// be URL-safe; example.com gives ...results.cool?query=site%3Aexample.com.
		String searchURL = "http://www.kanoodle.com/results.cool?query=site%3A" + sDomain;
		return new URL(searchURL);
	}
}
