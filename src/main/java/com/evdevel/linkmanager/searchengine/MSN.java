package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class MSN extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchInLangCountry,ISearchTargets
{
	private static final String kMsnBeta = "http://search.msn.com";
	// The patterns used for results parsing
	private static Pattern mNoResultsPattern = Pattern.compile("<span\\s+id=\"count\">\\s*\\d+-\\d+\\s+\\S+\\s+(.*?)</span>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The lazy ".*?" takes the first anchor with class "nP".
	 */
	private static Pattern kNextRegExPattern = Pattern.compile("<html.*?<a\\s+class=\"nP\"\\s+href=\"(.*?)\">",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the body of the results list. The h2 may carry class="hide" or no class.
	 */
	private static Pattern mGetUrlPattern = Pattern.compile("<div\\s+id=\"results\".*?><h2(?:\\s+class=\"hide\")*>Results</h2><ul>(.*?)</ul></div>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static Pattern kRegExPattern = Pattern.compile("<li[^<]*?<h3><a\\s+href=\"(?:\\S*" + "http://\\S+[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"|&amp;&amp;)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static Hashtable mImagePaths, mImageObjects;
	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/msn.gif";

	private static ArrayList mSubSearchEngineList = null;
	private static ImageIcon mImage = null;
	private ArrayList mLanguages = null, mCountries = null;
	private HashMap mSEParameters = null;
	/**
	 * Constructor
	 *
	 */
	public MSN()
	{
		// Build the list with the subsearch engine images and used by GetImage()
		mImagePaths = new Hashtable();
		// These tables are static, so each construction replaces them and empties the shared icon
		// cache.
		mImageObjects = new Hashtable();
		mImagePaths.put("MSN", kImagePath);
	}

	/**
	 * Returns the name of the search engine
	 *
	 * @return The search engine name
	 */
	public String GetName()
	{
		return "MSN";
	}

	/**
	 * Returns the icon for the search engine
	 *
	 * @param sName The subsearch engine name
	 * @return ImageIcon object for the search engine
	 */
	public ImageIcon GetImage(String sName)
	{
		if (sName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}

			return mImage;
		}
		else
		{
			// The path is looked up by name and the icon is cached per name. A null name uses the
			// separate mImage field.
			String imagePath = (String)mImagePaths.get(sName);
			ImageIcon theIcon = (ImageIcon)mImageObjects.get(sName);
			if (theIcon == null)
			{
				theIcon = GetImageIcon(imagePath);
				mImageObjects.put(sName, theIcon);
			}

			return theIcon;
		}
	}

	/**
	 * Returns the name of the sub search engine
	 * The name will be displayed into the combo box for the sub search engine selection
	 *
	 * @param sValue The sub search engine
	 * @return The sub search engine name
	 */
	public String GetDisplayName(String sValue)
	{
		// There is only one sub search engine
		return"MSN";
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
		// There is an update for this search engine.
		return true;
	}

	public String GetNext(String sInitialHTML, String sCachedURLPrefix) throws Exception
	{
		return GetNextWithPrefix(kMsnBeta,LastPage(sInitialHTML,kNextRegExPattern));
	}

	public void GetURLsFromPage(String sInitialHTML,ArrayList urlList, HashSet urlSet, String sCachedURLPrefix) throws Exception
	{
		Matcher theMatcher = mGetUrlPattern.matcher(sInitialHTML);
		// Only the results list is scanned when the block is found, so links outside it stay out
		// of urlList. Otherwise the whole page is scanned.
		if (theMatcher.find())
		{
			String updatedHTML = theMatcher.group(1);
			GetURLs(urlList,urlSet,updatedHTML,kRegExPattern,"UTF-8");
		}
		else
			GetURLs(urlList,urlSet,sInitialHTML,kRegExPattern,"UTF-8");
	}

	public boolean IsLastPage(int thePageNumber, String sNextURL,String sCachedURLPrefix,boolean useNewAlgorithm) throws Exception
	{
		// A page is last when the new algorithm is off or there is no non-blank next URL.
		return !useNewAlgorithm || sNextURL==null || sNextURL.trim().length()==0;
	}

	public URL GetQueryURL(String aSearchString,int searchType,String cachedURLPrefix) throws MalformedURLException,UnsupportedEncodingException
	{
		StringBuffer searchUrl = null;
		String searchKeyword = GetDomain(aSearchString,true);
		searchKeyword = URLEncoder.encode(searchKeyword, "UTF-8");
		aSearchString = URLEncoder.encode(aSearchString,"UTF-8");
		searchUrl = new StringBuffer("");

		// Only searchType 0 fills the buffer. Any other value leaves it empty, and new URL("")
		// throws MalformedURLException.
		if (searchType == 0)
		{
			searchUrl.append(kMsnBeta);
			searchUrl.append("/results.aspx?q=%22" + aSearchString + "%22-site%3A" + searchKeyword);
		}

		return new URL(searchUrl.toString());
	}

	public int ExtractResultsFromPage(String sResultPage, String cachedURLPrefix)  throws Exception
	{
		// Group 1 is the text after the range and one word, e.g. "2,345" from <span
		// id="count">1-10 of 2,345</span>. No match returns 0. Text that cleans to nothing or
		// exceeds int range makes parseInt throw.
		Matcher theMatcher = mNoResultsPattern.matcher(sResultPage);

		String sResultsString = new String("");
		int theResults = 0;

		// find the pattern
		if (theMatcher.find())
		{
			sResultsString = theMatcher.group(1);
			theResults = 1;
		}

		// remove all non-numeric characters
		sResultsString = GetSearchResults(sResultsString);

		if (theResults != 0)
			return Integer.parseInt(sResultsString, 10);
		else
			return 0;
	}

	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}

		return mSubSearchEngineList;
	}
//================================= ISearchKeyword ====================================
	public URL GetQueryURL(String searchString,int searchType,String cachedURLPrefix,Object param)  { return null; }
	/**
	 * Return the URL to be queried using the advanced search parameters
	 *
	 * @param strSearchKeyword The search keyword to be added to the query URL
	 * @param sSearchEngine The search engine that will performe the search
	 * @param hmParameters The hash map of keywords and their parameters
	 * @param searchType The type of search
	 *
	 * @return The URL to be queried with the particular search engine
	 */
	public URL GetQuery(String strSearchKeyword, String sSearchEngine, HashMap hmParameters, int searchType) throws MalformedURLException
	{
		StringBuffer query = new StringBuffer();
		// hmParameters must hold an SEParameter under ZERO. Without it GetSelectedIndex throws
		// NullPointerException.
		SEParameter theParam = (SEParameter)hmParameters.get(ZERO);
		int theIndex = theParam.GetSelectedIndex();

		// Indexes 0 to 3 match the labels in GetValueDescription. Any other index adds no keyword
		// text, leaving only the operators.
		switch (theIndex)
		{
			case 0:
			{
				query.append(strSearchKeyword);
				break;
			}
			case 1:
			{
				query.append("(" + strSearchKeyword + ")");
				break;
			}
			case 2:
			{
				query.append("\"" + strSearchKeyword + "\"");
				break;
			}
			case 3:
			{
				query.append("-(" + strSearchKeyword + ")");
				break;
			}
		}

		// Each operator below starts with its own space, so words are separated by two spaces. For
		// example, "red shoes" as an exact phrase with intitle "sale" encodes to
		// %22red+shoes%22++%28intitle%3Asale%29.
		query.append(" ");
		theParam = (SEParameter)hmParameters.get(ONE);
		if (theParam != null && theParam.GetParamText().trim().length() > 0)
			query.append(" (inanchor:" + theParam.GetParamText().trim() + ")");
		theParam = (SEParameter)hmParameters.get(TWO);
		if (theParam != null && theParam.GetParamText().trim().length() > 0)
		query.append(" (intitle:" + theParam.GetParamText().trim() + ")");
		theParam = (SEParameter)hmParameters.get(THREE);
		if (theParam != null && theParam.GetParamText().trim().length() > 0)
			query.append(" site:" + theParam.GetParamText().trim());
		theParam = (SEParameter)hmParameters.get(FOUR);
		if (theParam != null && theParam.GetParamText().trim().length() > 0)
		{
			query.append(" (");
			ArrayList domains = GetDomains(theParam.GetParamText().trim());
			for (int i=0;i<domains.size(); i++)
			{
				String theDomain = (String)domains.get(i);
				query.append(" linkdomain:" + theDomain);
			}

			query.append(")");
		}

		// A fresh Integer finds the entry stored in BuildSEParameters because Integer keys compare
		// by value.
		theParam = (SEParameter)hmParameters.get(new Integer(5));
		if (theParam != null && theParam.GetParamText().trim().length() > 0)
		{
			query.append(" (");
			ArrayList domains = GetDomains(theParam.GetParamText().trim());
			for (int i=0;i<domains.size(); i++)
			{
				String theDomain = (String)domains.get(i);
				query.append(" -linkdomain:" + theDomain);
			}

			query.append(")");
		}

		// Language or country is added only when GetWebSearch is false. The country is
		// upper-cased, e.g. "de" becomes "loc:DE".
		SELangCountryParam theLangCountryParam = (SELangCountryParam)hmParameters.get(LANG_SEARCH);
		if (theLangCountryParam != null && !theLangCountryParam.GetWebSearch())
		{
			if (theLangCountryParam.GetSearchInCountry())
				query.append(" loc:" + theLangCountryParam.GetSearchCountry().toUpperCase());
			else
				query.append(" language:" + theLangCountryParam.GetSearchLanguage());
		}

		String strEncodedSearchKeyword = null;
		try
		{
			// The whole query is encoded once, so quotes, parentheses and colons are escaped
			// together. UTF-8 is always supported, so the fallback is not reached.
			strEncodedSearchKeyword = URLEncoder.encode(query.toString(), "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			strEncodedSearchKeyword = query.toString();
		}

		query = new StringBuffer("");
		if (searchType == 0)
		{
			query.append(kMsnBeta);
			query.append("/results.aspx?q=" + strEncodedSearchKeyword);
		}

		return new URL(query.toString());
	}

	/**
	 * Creates and array list of domains by spliting the URLs available in the domain list field.
	 *
	 * @param strURL is the domain list
	 *
	 * @return an array list with all the domains without any spaces
	 */
	private ArrayList GetDomains(String strURL)
	{
		ArrayList domains = new ArrayList();
		// Splits on spaces only, so commas or tabs inside a token stay part of it. Blank text
		// gives an empty list.
		StringTokenizer theParser = new StringTokenizer(strURL," ");
		while (theParser.hasMoreTokens())
		{
			String theDomain = theParser.nextToken().trim();
			if (theDomain.length() > 0)
				domains.add(theDomain);
		}

		return domains;
	}
	/**
	 * Returns the hashmap containing for each lookat criteria the parameter object that
	 * has to be populated by the user
	 *
	 * @return hashmap keeping track of the parameters
	 */
	public HashMap GetQueryParameters(String theSearchEngine)
	{
		// Built once per instance and then returned as the same map, so caller changes persist.
		// theSearchEngine is ignored.
		if (mSEParameters == null)
			BuildSEParameters();

		return mSEParameters;
	}

	/**
	 * Builds the search parameters objects for the MSN search engine
	 *
	 */
	public void BuildSEParameters()
	{
		mSEParameters = new HashMap();
		ArrayList usingParamsList = new ArrayList();
		// Four choices, matching the cases in GetQuery and GetValueDescription.
		usingParamsList.add(ZERO);
		usingParamsList.add(ONE);
		usingParamsList.add(TWO);
		usingParamsList.add(THREE);
		mSEParameters.put(ZERO,usingParamsList); // using
		mSEParameters.put(ONE, new ArrayList()); // inanchor
		mSEParameters.put(TWO, new ArrayList()); // intitle
		mSEParameters.put(THREE,new ArrayList()); // siteurl
		mSEParameters.put(FOUR, new ArrayList()); // from this domain
		mSEParameters.put(new Integer(5), new ArrayList()); // not going to this domain
	}


	/**
	 * Returns the label to be displayed for the criteria
	 *
	 * @param paramNumber the criteria index from the advanced search panels
	 * @return The label to be displayed for the criteria
	 */
	public String GetParameterDescription(String theSearchEngine, int paramNumber)
	{
		switch(paramNumber)
		{
			case 0: return Message.Arg(GetResourceBundle(),"search.using");
			case 1: return Message.Arg(GetResourceBundle(),"with.inanchor");
			case 2: return Message.Arg(GetResourceBundle(),"with.intitle");
			case 3: return Message.Arg(GetResourceBundle(),"from.domain");
			case 4: return Message.Arg(GetResourceBundle(),"to.domain");
			case 5: return Message.Arg(GetResourceBundle(),"not.linking.to");
		}

		return null;
	}

	/**
	 * Returns the label for the criteria values
	 *
	 * @param itemNumber the criteria index from the advanced search panels
	 * @param valueNumber the criteria value from the advanced search panels
	 * @return The label to be displayed for the criteria
	 */
	public String GetValueDescription(String theSearchEngine, int itemNumber, int valueNumber)
	{
		switch (itemNumber)
		{
			case 0:
				switch(valueNumber)
				{
					case 0: return Message.Arg(GetResourceBundle(),"all.words");
					case 1: return Message.Arg(GetResourceBundle(),"any.word");
					case 2: return Message.Arg(GetResourceBundle(),"exact.phrase");
					case 3: return Message.Arg(GetResourceBundle(),"none.of.words");
				}
				break;
		}

		return null;
	}

	public int GetMaxParameterIndex()
	{
		// One past the highest criterion index, 5, handled by GetParameterDescription and
		// GetParameterType.
		return 6;
	}

	/**
	 * Returns the form field types in a 2 value integer array
	 *
	 * @param paramNumber the criteria index from the advanced search panels
	 * @return The 2 value integer array with the form field types
	 */
	public int[] GetParameterType(int paramNumber)
	{
		// Returns the type of the search criteria
		switch (paramNumber)
		{
			case 0: return new int[] {0,1};
			case 1: return new int[] {0,2};
			case 2: return new int[] {0,2};
			case 3: return new int[] {0,2};
			case 4: return new int[] {0,2};
			case 5: return new int[] {0,2};
		}

		return null;
	}

	public ArrayList GetCountries()
	{
		// The same list instance is returned on every call.
		if (mCountries != null)
			return mCountries;

		mCountries = new ArrayList();

		mCountries.add("au");
		mCountries.add("be");
		mCountries.add("it");
		mCountries.add("uk");
		mCountries.add("br");
		mCountries.add("ca");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fr");
		mCountries.add("de");
		mCountries.add("hk");
		mCountries.add("in");
		mCountries.add("ie");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("my");
		mCountries.add("mx");
		mCountries.add("nl");
		mCountries.add("nz");
		mCountries.add("no");
		mCountries.add("at");
		mCountries.add("sg");
		mCountries.add("za");
		mCountries.add("es");
		mCountries.add("se");
		mCountries.add("ch");
		mCountries.add("tw");

		return mCountries;
	}

	public ArrayList GetLanguages()
	{
		if (mLanguages != null)
			return mLanguages;

		mLanguages = new ArrayList();

		mLanguages.add("it");
		mLanguages.add("en");
		mLanguages.add("da");
		mLanguages.add("fi");
		mLanguages.add("fr");
		mLanguages.add("de");
		mLanguages.add("ja");
		mLanguages.add("ko");
		mLanguages.add("nl");
		mLanguages.add("no");
		mLanguages.add("es");
		mLanguages.add("sv");
		mLanguages.add("zh-CN");
		mLanguages.add("zh-TW");

		return mLanguages;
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
		return new URL(kMsnBeta + "/results.aspx?q=site%3A" + sDomain);
	}

	/**
	 * Get the domain of the specified URL
	 *
	 * @param theURL The URL
	 * @param doCaseConversion If true the resulted domain will be transformed to its lower case
	 *
	 * @return The domain of the specified URL
	 */
	public static String GetDomain(String theURL, boolean doCaseConversion)
	{
		if (theURL == null)
			return null;

		int theIndex = theURL.indexOf("://");
		if (theIndex != -1)
			theURL = theURL.substring(theIndex + 3);
		int theIndex1 = theURL.indexOf("/");
		if (theIndex1 != -1)
			theURL = theURL.substring(0,theIndex1);

		if (doCaseConversion)
			return theURL.toLowerCase();
		else
			return theURL;
	}
}
