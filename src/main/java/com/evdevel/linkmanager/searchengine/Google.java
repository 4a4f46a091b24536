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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Google class implements ISearchEngine interface Class for Google search
 * engine
 */
public class Google extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets 
{

	/** string with name of Google global search engine */
	private final static String kName = "Google Engines";

	/** default encoding for urls */
	private final static String kEncoding = "utf-8";

	/** string to encode urls for japaneze countries */
	private final static String kEncodingJP = "Shift-JIS";

	/** string with link: keyword */
	private final static String kLink = "link:";

	/** string with Google default image name */
	private final static String kImagePath = "com/evdevel/linkmanager/searchengine/google.gif";

	/** string with Google main url */
	private String mSEURL = "http://www.google.com";

	/** compiled regex pattern to extract urls from Google result page */
	private final static Pattern kRegExPattern = Pattern.compile("(?:p\\s+class\\s*=\\s*g\\s*>.*?|<p>)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=))*(.*?)(?:>|\\s|([&]e=)|\")", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * compiled regex pattern to extract next page link from Google result page
	 */
	private final static Pattern kNextRegExPattern = Pattern.compile("class=n.*<a\\s+href=(.*?)>.*?nav_next.gif", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** image for Google global engine */
	private static ImageIcon mImage;

	/** ArrayList with sub-search engines that belongs to Google SearchEngine */
	private static ArrayList mSubSearchEngineList;

	/** keeps the path to the images for all Google search engines */
	private static Hashtable mImagePaths;

	/** keeps the default language for every Google search engine */
	private static Hashtable mDefaultLanguages;

	/** keeps ImageIcon object for every Google search engine */
	private static Hashtable mImageObjects;

	/** keeps Google properties group (keywords) */
	private static Hashtable mProperties;

	/**
	 * keeps regex result for every property key (same key is used in mProperties
	 * hashtable)
	 */
	private static Hashtable mRegExResults;

	/**
	 * HashMap with keys ZERO, ONE, TWO, ... and ArrayList values. Every
	 * ArrayList contains Integers indicating the parameter state for every
	 * VALUE of the corresponding parameter.
	 */
	private HashMap mSEParameters;

	/** Language restricted search language */
	private String mLang;

	/** ArrayLists holding the list of isoCountry and isoLanguage codes */
	private ArrayList mCountries, mLanguages;

	//constructor
	public Google() 
	{
		/* initialize static members */
		mImagePaths = new Hashtable();
		// These tables are static, so every new Google instance replaces them; icons cached
		// through an earlier instance are dropped and all instances share the latest tables.
		mImageObjects = new Hashtable();
		
		/* set image paths for every SearchEngine */
		mImagePaths.put("Google", kImagePath);

	}

	/**
	 * Retrieve display name for a search engine
	 * 
	 * @param id
	 *            string with the sub search engine name
	 */
	public String GetDisplayName(String id) 
	{

		/* return the display name */
		return "Google";

	}

	/**
	 * Retrieve the URL query string to send for the sub-SE id
	 * 
	 * @param criteria
	 *            string with search criteria
	 * @param queryId
	 *            integer -- specify the type of query(see caller constants)
	 * @param seName
	 *            string -- sub SE
	 * 
	 * @return URL query
	 * 
	 * @throws MalformedURLException
	 *             - query formation exception
	 * @throws UnsupportedEncodingException
	 *             - bad encoding exception
	 */
	public URL GetQueryURL(String criteria, int queryId, String seName) throws MalformedURLException, UnsupportedEncodingException 
	{

		// This query always uses utf-8, regardless of any language restriction set by GetQuery.
		criteria = URLEncoder.encode(criteria, kEncoding);
		String query = mSEURL;

		/* build query using the selected property */
		if (queryId == 0) 
		{
			// For example, criteria "example.com" gives
			// "/search?q=link:example.com&ie=utf-8&oe=utf-8"; any other queryId returns the bare
			// base URL.
			query += "/search?q=" + kLink + criteria + "&ie=" + kEncoding + "&oe=" + kEncoding;
		}

		return new URL(query);
	}

	/**
	 * extract value of result array from the searched page and return it as
	 * an integer
	 * 
	 * @param data
	 *            string holding the document extract the result array value
	 *            from
	 * @param seName
	 *            string with - sub SE
	 * 
	 * @return integer -- result array value
	 * 
	 * @throws Exception
	 */
	public int ExtractResultsFromPage(String data, String seName) throws Exception 
	{
		boolean found = false; // true when pattern is matched
		// Group 1 is the bold text that follows the "<b>x</b> - <b>y</b>" range, so for "<b>1</b>
		// - <b>10</b> of about <b>1,230</b>" it captures "1,230".
		Pattern pt = Pattern.compile("align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); // pattern
																																																 // to
																																																 // match
		Matcher mt = pt.matcher(data); // matcher
		String strRes = new String(""); // aux String. It hold the result
		if (mt.find()) 
		{
			strRes = mt.group(1); // get the string result
			found = true; // mark that a mathc was found
		}

		strRes = GetSearchResults(strRes);
		// Without a match the result is 0 whatever GetSearchResults returns; with a match, text
		// that is not a decimal integer makes parseInt throw a NumberFormatException out of this
		// method.
		return found ? Integer.parseInt(strRes, 10) : 0; // convert the string
															// returned by
															// pattern matcher
															// to int

	}

	/**
	 * @return ArrayList containing the sub-search engines ids
	 */
	public ArrayList GetSubSearchEngineList() 
	{

		/* if not null return the list */
		if (mSubSearchEngineList != null)
			return mSubSearchEngineList;

		/* build the list for the first time */
		mSubSearchEngineList = new ArrayList();

		// The list is built once from the keys present at that moment, in Hashtable enumeration
		// order, and is shared by all instances; later additions to mImagePaths do not appear in
		// it.
		for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) 
		{
			Object nextElement = e.nextElement();
			mSubSearchEngineList.add(nextElement);
		}
		return mSubSearchEngineList;
	}

	/**
	 * finds subsequent page link (if any) from current one
	 * 
	 * @param data
	 *            String - data extracted from the url passed
	 * @param subSearchEngine
	 *            String - with sub SE
	 * 
	 * @return a String object with link for the next pate
	 * 
	 * @throws Exception
	 */
	public String GetNext(String data, String subSearchEngine) throws Exception 
	{
		/* return from first next match, as returned by LastPage() function */
		return GetNextWithPrefix(mSEURL, LastPage(data, kNextRegExPattern));
	}

	/**
	 * finds matches of corresponding pattern in the document with pageText and
	 * stores them in the global result array
	 * 
	 * @param pageText
	 *            String - with data extracted from the url passed
	 * @throws Exception
	 */
	public void GetURLsFromPage(String pageText, ArrayList resultArray, HashSet resultSet, String seName) throws Exception 
	{
		/* call base function that does the job properly */
		GetURLs(resultArray, resultSet, pageText,
				kRegExPattern, kEncoding);
	}

	/**
	 * checks if the current page is the last one (i.e. there is no link for
	 * next page
	 * 
	 * @param totalMatches
	 *            number of results found; if it is 0 while the page is not
	 *            empty, an exception is thrown
	 * @param result
	 *            string -- current page
	 * @param seName
	 *            string --with sub SE
	 * @param isNextPageFoundInLastResult
	 *            boolean -- true if next page was found in last result
	 * 
	 * @return TRUE if that is a last page
	 * 
	 * @throws Exception
	 */
	public boolean IsLastPage(int totalMatches, String result, String seName, boolean isNextPageFoundInLastResult) throws Exception 
	{
		/*
		 * It is the last page, if the result is empty
		 */
		boolean empty = (result.length() == 0);

		/* special case if no result was received */
		if (!empty && totalMatches == 0) 
		{
			// A non-empty page from which no links were read is reported as an error instead of
			// being taken as the last page, so the crawl stops rather than ending silently.
			throw new Exception("Empty result array.");
		}
		// Only an empty page counts as the last one; isNextPageFoundInLastResult is not consulted.
		return empty;
	}

	/**
	 * Get the name of this SearchEngine
	 * 
	 * return a string with search engine name
	 */
	public String GetName() 
	{
		return "Google";
	}

	/**
	 * Get image string for this SearchEngine
	 * 
	 * @param seName
	 *            string with name of SE
	 * 
	 * @return ImageIcon object with actual image
	 */
	public ImageIcon GetImage(String seName) 
	{

		/* build image for main image if id is null */
		if (seName == null) 
		{
			// The main image is created lazily and kept in a static field shared by all instances.
			if (mImage == null)
				/* build main google image if it is not build */
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		/*
		 * get the path for image cooresponding to Default search engine id
		 */
		String imagePath = (String) mImagePaths.get(seName);

		/*
		 * check if icon object is already created in hashtable mImageObjects
		 */
		ImageIcon btnImage = (ImageIcon) mImageObjects.get(seName);
		// Icons are cached by sub-engine name, so GetImageIcon runs at most once per name until a
		// new instance resets the cache.
		if (btnImage == null) 
		{ // if object is not created in the hashtable

			/* create the object */
			btnImage = GetImageIcon(imagePath);

			/*
			 * and put it in the hashtable so as not to be created anymore
			 */
			mImageObjects.put(seName, btnImage);
		}

		/* return the icon object */
		return btnImage;
	}

	/**
	 * @return String with document encoding
	 */
	public String GetEncoding() 
	{

		/* if encoding not yet set return default */
		if (mLang == null) 
		{
			// Before any restricted query has run, the default utf-8 encoding is used.
			return kEncoding;
		}

		/* check language restriction parameters */
		if (mLang.equals("jp")) 
		{
			/* if language restriction requires japanese language return the japanese encoding */
			return kEncodingJP;
		} else 
		{
			/* if there is no problem return default */
			return kEncoding;
		}

	}

	/**
	 * @param seName
	 *            sub search engine name string
	 * @return image path for search engine id
	 */
	public String GetImageName(String seName) 
	{
		return (String) mImagePaths.get(seName);
	}

	/**
	 * @return TRUE
	 */
	public boolean IsUpdateAvailable() 
	{
		return true;
	}

	/* ---------------------------------------------------------- */

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQueryURL(java.lang.String, int, java.lang.String, java.lang.Object)
	 */
	public URL GetQueryURL(String criteria, int queryId, String id, Object specializedData) 
	{
		return null;
	}

	/**
	 * @see com.evdevel.linkmanager.searchengine.ISearchEngine#GetQuery(java.lang.String, 
	 * java.lang.String, java.util.HashMap, int)
	 * 
	 */
	public URL GetQuery(String criteria, String id, HashMap querySettings, int queryId) throws MalformedURLException 
	{

		URL qURL = null;

		/* check language restriction parameters */
		SELangCountryParam langParam = (SELangCountryParam) querySettings.get(LANG_SEARCH);
		mLang = null;

		if (langParam != null) 
		{

			// Either a Japan country restriction or a Japanese language restriction switches to
			// Japanese encoding; mLang is cleared above and only assigned "jp" here, so a later
			// query without that restriction uses utf-8 again.
			if ((langParam.GetSearchInCountry() && langParam.GetSearchCountry().equals("jp"))
				|| (langParam.GetSearchInLanguage() && langParam.GetSearchLanguage().equals("ja"))) 
			{
				/* if language restriction requires japanese language */
				mLang = "jp";
			}

		}

		// If the encoding name is rejected, the criteria goes into the URL unencoded rather than
		// failing the query.
		try 
		{
			// GetEncoding is read only after mLang may have been set above, so Japanese
			// restrictions encode the criteria as Shift-JIS and every other query encodes it as
			// utf-8.
			criteria = URLEncoder.encode(criteria, GetEncoding());
		} catch (UnsupportedEncodingException usee) 
		{
			/* keep the criteria unencoded */
		}

		String query = mSEURL;

		/* build query using the selected property */
		if (queryId == 0) 
		{
			// The ie and oe values name the same encoding used for the criteria, so the server
			// decodes the terms with the charset they were encoded in.
			query += "/search?&ie=" + GetEncoding() + "&oe=" + GetEncoding() + "&as_ft=i&as_qdr=all" + GetExtraQuery(criteria, querySettings);

			if (langParam != null) // add the restriction parameters if they
									// exist
			{
				// Language takes precedence over country; at most one restriction is added even
				// when both are enabled.
				if (langParam.GetSearchInLanguage()) {
					query += "&hl=" + langParam.GetSearchLanguage();
				} else if (langParam.GetSearchInCountry()) {
					// The country code is upper-cased after a percent-encoded "cr=country"; for
					// example "de" appends "&meta=cr%3DcountryDE".
					query += "&meta=cr%3Dcountry" + langParam.GetSearchCountry().toUpperCase();
				}
			}
		}
		qURL = new URL(query);

		return qURL;
	}

	/**
	 * Creates the extra part of the QUERY accoring to querySettings
	 * 
	 * @param criteria
	 * @param querySettings
	 * @return
	 */
	private String GetExtraQuery(String criteria, HashMap querySettings) 
	{

		/* for the first parameter */
		SEParameter paramZeroSettings = (SEParameter) querySettings.get(ZERO);
		// querySettings must hold SEParameter entries under ZERO, ONE and TWO; a missing entry
		// makes GetSelectedIndex throw a NullPointerException.
		int paramZeroIndex = paramZeroSettings.GetSelectedIndex();

		/* string buffer to hold the extra query part */
		StringBuffer extraQueryBuff = new StringBuffer();
		switch (paramZeroIndex) 
		{

		// Each case clears the other as_* text fields and puts the criteria only in the chosen
		// one; for index 1 and criteria "a+b" the result is "&as_eq=&as_q=&as_oq=&as_epq=a+b".
		case 0: // all words
		{
			extraQueryBuff.append("&as_eq=&as_oq=&as_epq=&as_q=" + criteria);
			break;
		}
		case 1: // exact phrase
		{
			extraQueryBuff.append("&as_eq=&as_q=&as_oq=&as_epq=" + criteria);
			break;
		}
		case 2: // any word
		{
			extraQueryBuff.append("&as_eq=&as_q=&as_epq=&as_oq=" + criteria);
			break;
		}
		case 3: // none of the words
		{
			extraQueryBuff.append("&as_q=&as_oq=&as_epq=&as_eq=" + criteria);
			break;
		}
		// An unknown index appends nothing, so the query carries no search text.
		default: { // in case of an error
		}

		}

		/* for the second parameter */
		SEParameter paramOneSettings = (SEParameter) querySettings.get(ONE);
		int paramOneIndex = paramOneSettings.GetSelectedIndex();
		switch (paramOneIndex) 
		{
		case 0: // anywhere in the page
		{
			extraQueryBuff.append("&as_occt=any"); // all pages to be searched
													// for restricted words
			break;
		}
		case 1: // in the title of page
		{
			extraQueryBuff.append("&as_occt=title"); // only pages with links in
														// title
			break;
		}
		case 2: // in the body of page
		{
			extraQueryBuff.append("&as_occt=body"); // only pages with links in
													// body
			break;
		}
		case 3: // in url of page
		{
			extraQueryBuff.append("&as_occt=url"); // only pages with links in
													// url
			break;
		}
		case 4: // in the links of page
		{
			extraQueryBuff.append("&as_occt=links"); // only pages with links in
														// extra links in page
			break;
		}
		default: { // in case of an error
		}
		}

		/* for the third parameter - Filtered by domain */
		SEParameter paramTwoSettings = (SEParameter) querySettings.get(TWO);
		int paramTwoIndex = paramTwoSettings.GetSelectedIndex();
		// Indices other than 0 and 1 add no domain filter.
		switch (paramTwoIndex) 
		{

		case 0: { // only from
			// The domain text is trimmed but not URL-encoded, so it is appended exactly as typed.
			extraQueryBuff.append("&as_dt=i&as_sitesearch="
					+ paramTwoSettings.GetParamText().trim());

			break;
		}
		case 1: { // dont list
			extraQueryBuff.append("&as_dt=e&as_sitesearch="
					+ paramTwoSettings.GetParamText().trim());

			break;
		}
		}

		return extraQueryBuff.toString();
	}

	/**
	 * Gets the parameters for this SE.
	 * 
	 * @param seName
	 *            the SE name
	 * 
	 * @return HashMap with parameters
	 */
	public HashMap GetQueryParameters(String seName) 
	{

		/*
		 * if SE parmeters have not yet been built, build them
		 */
		if (mSEParameters == null) {
			BuildSEParameters();
		}

		// Parameters are built on first request and the same map is returned afterwards.
		return mSEParameters;
	}

	/**
	 * Retrieves the parameter description
	 * 
	 * @param seName
	 *            Search Engine name
	 * @param parameterId
	 *            ID of the parameter fro which we want to obtain the
	 *            description
	 * 
	 * @return String containngthe description
	 */
	public String GetParameterDescription(String seName, int parameterId) 
	{

		switch (parameterId) 
		{
		case 0:
			return Message.Arg(GetResourceBundle(), "search.using");
		case 1:
			return Message.Arg(GetResourceBundle(), "search.text.in");
		case 2:
			return Message.Arg(GetResourceBundle(), "google.domain.filter");
		}

		// Parameter ids outside 0 to 2 have no description.
		return null;
	}

	/**
	 * Retrieves the value description
	 * 
	 * @param seName
	 *            Search Engine name
	 * @param parameterId
	 *            ID of the parameter
	 * @param valueId
	 *            ID of the value
	 * 
	 * @return String value desciption
	 */
	public String GetValueDescription(String seName, int parameterId, int valueId) 
	{

		/* unmatched values fall through to the next parameter's descriptions */
		switch (parameterId) 
		{
		case 0: {
			switch (valueId) 
			{
			case 0:
				return Message.Arg(GetResourceBundle(), "all.words");
			case 1:
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 2:
				return Message.Arg(GetResourceBundle(), "any.word");
			case 3:
				return Message.Arg(GetResourceBundle(), "none.of.words");
			}
		}
		case 1: {
			switch (valueId) 
			{
			case 0:
				return Message.Arg(GetResourceBundle(), "text.anywhere");
			case 1:
				return Message.Arg(GetResourceBundle(), "text.in.title");
			case 2:
				return Message.Arg(GetResourceBundle(), "text.in.body");
			case 3:
				return Message.Arg(GetResourceBundle(), "text.in.url");
			case 4:
				return Message.Arg(GetResourceBundle(), "text.in.link");
			}
		}
		case 2: {
			switch (valueId) 
			{
			case 0:
				return Message.Arg(GetResourceBundle(), "only");
			case 1:
				return Message.Arg(GetResourceBundle(), "dont");
			}
		}
		}
		// An unknown parameter id, or a value id not covered by any of the cases, yields null.
		return null;
	}

	/**
	 * @return the maximum parameter ID for a certain search engine
	 */
	public int GetMaxParameterIndex() 
	{

		// This equals the number of parameters built in BuildSEParameters and described in
		// GetParameterDescription, ids 0 through 2.
		return 3;
	}

	/**
	 * Retrieves a parameter type
	 * 
	 * @param paramId
	 *            parameter ID
	 * @return parameter type
	 */
	public int[] GetParameterType(int paramId) 
	{
		switch (paramId) 
		{
		case 0:
			return new int[] { 0, 1 };
		case 1:
			return new int[] { 0, 1 };
		case 2:
			return new int[] { 1, 0, 2 };
		}
		return null;
	}

	/* ---------------------------------------------------------- */

	/**
	 * Helper function that builds and stores the parameters settings for this
	 * SE but does not return their references. They can be retrieved by the
	 * GetQueryParameters() function.
	 */
	public void BuildSEParameters() 
	{

		/* creates a new HashMap */
		mSEParameters = new HashMap();

		/*
		 * for the 0'th parameter - the query restrictions - create array
		 * holding desired restrictions
		 */
		ArrayList paramZero = new ArrayList();
		// The number of values per parameter (4, 5 and 2) must stay in step with the switch cases
		// in GetExtraQuery and GetValueDescription.
		paramZero.add(ZERO);
		paramZero.add(ONE);
		paramZero.add(TWO);
		paramZero.add(THREE);

		/* put data into HashMap */
		mSEParameters.put(ZERO, paramZero);

		/*
		 * for the first parameter - the part of links to be searched -
		 * create array with parameters for Google
		 */
		ArrayList paramOne = new ArrayList();
		paramOne.add(ZERO);
		paramOne.add(ONE);
		paramOne.add(TWO);
		paramOne.add(THREE);
		paramOne.add(FOUR);

		/* put data into HashMap */
		mSEParameters.put(ONE, paramOne);

		/* for the second parameter - Filtered by domain */
		ArrayList paramTwo = new ArrayList();
		paramTwo.add(ZERO);
		paramTwo.add(ONE);

		/* put data into HashMap */
		mSEParameters.put(TWO, paramTwo);

	}

	/* ---------------------------------------------------------- */
	/* Methods needed to implement ISearchInLangCountry.           */
	/* ---------------------------------------------------------- */

	/**
	 * @return ArrayList with the iso country codes supported by Google
	 */
	public ArrayList GetCountries() 
	{
		if (mCountries != null)
			return mCountries;

		// The list is built once per instance and the same object is returned on every call, so
		// changes made by a caller persist.
		mCountries = new ArrayList();
		mCountries.add("ae");
		mCountries.add("at");
		mCountries.add("be");
		mCountries.add("ca");
		mCountries.add("ch");
		mCountries.add("cl");
		mCountries.add("es");
		mCountries.add("hu");
		mCountries.add("il");
		mCountries.add("in");
		mCountries.add("je");
		mCountries.add("jp");
		mCountries.add("kr");
		mCountries.add("ls");
		mCountries.add("nz");
		mCountries.add("uk");
		mCountries.add("th");
		mCountries.add("ar");
		mCountries.add("au");
		mCountries.add("br");
		mCountries.add("co");
		mCountries.add("do");
		mCountries.add("fj");
		mCountries.add("gr");
		mCountries.add("hk");
		mCountries.add("mx");
		mCountries.add("mt");
		mCountries.add("nf");
		mCountries.add("ni");
		mCountries.add("np");
		mCountries.add("pa");
		mCountries.add("pe");
		mCountries.add("pk");
		mCountries.add("pr");
		mCountries.add("py");
		mCountries.add("sg");
		mCountries.add("uy");
		mCountries.add("tr");
		mCountries.add("tw");
		mCountries.add("ve");
		mCountries.add("vn");
		mCountries.add("as");
		mCountries.add("bi");
		mCountries.add("cd");
		mCountries.add("de");
		mCountries.add("dj");
		mCountries.add("dk");
		mCountries.add("fi");
		mCountries.add("fm");
		mCountries.add("fr");
		mCountries.add("gg");
		mCountries.add("gl");
		mCountries.add("gm");
		mCountries.add("hn");
		mCountries.add("ie");
		mCountries.add("it");
		mCountries.add("li");
		mCountries.add("lu");
		mCountries.add("lt");
		mCountries.add("lv");
		mCountries.add("ms");
		mCountries.add("mu");
		mCountries.add("mw");
		mCountries.add("nl");
		mCountries.add("pl");
		mCountries.add("pn");
		mCountries.add("pt");
		mCountries.add("rw");
		mCountries.add("sh");
		mCountries.add("sm");
		mCountries.add("td");
		mCountries.add("vg");
		mCountries.add("ro");
		mCountries.add("ph");
		mCountries.add("ec");
		mCountries.add("cn");
		mCountries.add("no");
		mCountries.add("za");
		mCountries.add("bo");
		return mCountries;
	}

	/**
	 * Retrieves the second level domain prefix used by Google for a country
	 * 
	 * @param country
	 *            iso country code
	 * @return "co." or "com." followed by the country code, or null if the
	 *         country uses neither
	 */
	private String GetCOMSubstForCountry(String country) 
	{
		/* countries using a "co." domain */
		if (country.equals("il") || country.equals("in") || country.equals("cr") || country.equals("hu")
				|| country.equals("je") || country.equals("jp") || country.equals("kr") || country.equals("ls")
				|| country.equals("nz") || country.equals("uk") || country.equals("th") || country.equals("ve")) 
		{
			// For example, "jp" gives "co.jp".
			return "co." + country;
		}

		/* countries using a "com." domain */
		if (country.equals("ar") || country.equals("au") || country.equals("br") || country.equals("co")
				|| country.equals("do") || country.equals("fj") || country.equals("gr") || country.equals("hk")
				|| country.equals("mx") || country.equals("nf") || country.equals("ni") || country.equals("np")
				|| country.equals("pa") || country.equals("pe") || country.equals("pk") || country.equals("pr")
				|| country.equals("py") || country.equals("sg") || country.equals("ua") || country.equals("uy")
				|| country.equals("tr") || country.equals("tw") || country.equals("vn") || country.equals("my")
				|| country.equals("ec") || country.equals("bo") || country.equals("za")) 
		{
			// For example, "au" gives "com.au".
			return "com." + country;
		}

		// Countries in neither list, such as "de", give null, so callers must handle a missing
		// prefix.
		return null;
	}

	/**
	 * @return ArrayList with the iso language codes supported by Google
	 */
	public ArrayList GetLanguages() 
	{
		if (mLanguages != null)
			return mLanguages;

		// Built once per instance; callers receive the cached list itself.
		mLanguages = new ArrayList();
		mLanguages.add("fr");
		mLanguages.add("nl");
		mLanguages.add("es");
		mLanguages.add("de");
		mLanguages.add("hu");
		mLanguages.add("iw");
		mLanguages.add("pt");
		mLanguages.add("el");
		mLanguages.add("ko");
		mLanguages.add("ja");
		mLanguages.add("sv");
		mLanguages.add("it");
		mLanguages.add("ru");
		mLanguages.add("pl");
		mLanguages.add("lv");
		mLanguages.add("lt");
		mLanguages.add("da");
		mLanguages.add("zh-TW");
		mLanguages.add("zh");
		mLanguages.add("tr");
		mLanguages.add("no");
		mLanguages.add("vn");
		mLanguages.add("ro");
		return mLanguages;
	}

	/**
	 * @param country
	 *            iso country code
	 * @return the display string for the country
	 */
	public String GetDisplayCountryString(String country) 
	{
		return GetDisplayCountryStringSE(country);
	}

	/**
	 * @param language
	 *            iso language code
	 * @return the display string for the language
	 */
	public String GetDisplayLanguageString(String language) 
	{
		return GetDisplayLanguageStringSE(language);
	}

	/* ---------------------------------------------------------- */

	/**
	 * Builds the query for pages indexed on a site
	 * 
	 * @param site
	 *            the site to search
	 * @return URL query
	 * @throws MalformedURLException
	 */
	public URL GetSearchTargetQuery(String site) throws MalformedURLException 
	{
		// "site%3A" is the percent-encoded "site:" operator; the site is appended without
		// encoding, so "example.com" gives "...q=site%3Aexample.com".
		return new URL("http://www.google.com/search?&q=site%3A" + site);
	}

}
