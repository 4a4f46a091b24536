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

public class Mamma extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchTargets
{
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/mamma.gif";

	/**
	 * Reads the dest= value of each anchor whose id starts with MR. It skips any chain of redirect
	 * prefixes on the listed hosts up to their encoded parameter marker, then captures lazily up
	 * to the next &, so the group holds only the final target.
	 */
	private static Pattern kRegExPattern = Pattern.compile("<a\\s+id=MR.*?dest=(?:\\S*" + "http\\S+[.](?:mamma|wc[.]ask|business|looksmart|infospace|inktomi)[.]\\S+?(?:%26u%3D|%26bdcu%3D|%3Bts%3D%7C|%26rawto%3D))*(.*?)&",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Captures the href of the bracketed link that directly follows a closing anchor, which is
	 * taken as the next-page link.
	 */
	private static Pattern kNextRegExPattern = Pattern.compile("</a>\\s*\\[<a\\s+href=\"(.*?)\"",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * For </b> 1-10 of 5,000 for <b> the group is 5,000; the range has to start at 1 for the
	 * pattern to match.
	 */
	private static Pattern mExtractPattern = Pattern.compile("</b>\\s*1-\\d+\\s+of\\s+(.*?)\\s+for\\s+<b>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage = null;
	private static ArrayList mSubSearchEngineList = null;
	/**
	 * Maps name to icon path, and name to cached ImageIcon; the path keys feed
	 * GetSubSearchEngineList.
	 */
	private static Hashtable mImagePaths, mImageObjects;

	/**
	 * Constructor
	 *
	 */
	public Mamma()
	{
		// Build the list with the subsearch engine images and used by GetImage()
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		// This one key is the only sub-engine the list will contain.
		mImagePaths.put("Mamma",kImagePath);
	}

	/**
	 * Returns the name of the search engine
	 *
	 * @return The search engine name
	 */
	public String GetName()
	{
		return "Mamma";
	}

	/**
	 * Returns the icon for the search engine
	 *
	 * @param sName The subsearch engine name
	 * @return ImageIcon object for the search engine
	 */
	public ImageIcon GetImage(String sName)
	{
		// A null name returns the engine-wide icon, loaded on first use into the static mImage.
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
				// Each name is cached separately, but all names load the same Mamma image.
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
		return "Mamma";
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
		// The link is returned exactly as LastPage yields it, with no site prefix added.
		return LastPage(sInitialHTML,kNextRegExPattern);
	}

	public void GetURLsFromPage(String sInitialHTML,ArrayList urlList, HashSet urlSet, String sCachedURLPrefix) throws Exception
	{
		GetURLs(urlList,urlSet, sInitialHTML,kRegExPattern,"UTF-8");
	}

	public boolean IsLastPage(int thePageNumber, String sNextURL,String sCachedURLPrefix,boolean useNewAlgorithm) throws Exception
	{
		// Delegates to the inherited two-argument check; the cached prefix and the algorithm flag
		// play no part here.
		return IsLastPage(thePageNumber, sNextURL);
	}

	public URL GetQueryURL(String aString,int searchType,String cachedURLPrefix) throws MalformedURLException,UnsupportedEncodingException
	{
		String strSearchKeyword = URLEncoder.encode(aString,"UTF-8");
		String searchUrl = null;
		String smallString = "http://www.mamma.com";

		if (searchType == 0)
			searchUrl = smallString + "/Mamma?qtype=0&query=linkdomain:http://" + strSearchKeyword;
		else
			searchUrl = smallString;

		return(new URL(searchUrl));
	}

	public int ExtractResultsFromPage(String sResultPage, String cachedURLPrefix)  throws Exception
	{
		Matcher theMatcher = mExtractPattern.matcher(sResultPage);

		String sResultsString = new String("");
		int theResults = 0;

		// The count is parsed only after a match, and no match returns 0. A captured value that
		// GetSearchResults does not turn into a decimal integer makes parseInt throw.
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
		// Filled once from the static path keys and then returned as the same list on every call.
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
		String searchUrl = null;
		String strEncodedSearchKeyword = strSearchKeyword;

		try
		{
			// UTF-8 must be supported by every Java platform, so the raw-keyword fallback is not
			// expected to run.
			strEncodedSearchKeyword = URLEncoder.encode(strSearchKeyword, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			strEncodedSearchKeyword = strSearchKeyword;
		}

		String smallString = "http://www.mamma.com";

		// A plain keyword query, with no linkdomain: prefix.
		if (searchType == 0)
			searchUrl = smallString + "/Mamma?qtype=0&query=" + strEncodedSearchKeyword;
		else
			searchUrl = smallString;

		return(new URL(searchUrl));
	}

	public void BuildSEParameters()
	{
		//no parameters for this search engine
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
		// site%3A is the encoded site: operator. sDomain is appended without encoding, so it must
		// already be URL-safe.
		return new URL("http://www.mamma.com/Mamma?query=site%3A" + sDomain);
	}
}
