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
 * Hotbot search engine implementation class
 *
 */
public class Hotbot extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets {
	
	// name of the search engine.
	private static final String kName      = "Hotbot";

	// encoding of the results page
	private static final String kEncoding  = "UTF-8";

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/hotbot.gif";
	/**
	 * Group 1 is the result link's target. Redirect prefixes from the listed tracking hosts are
	 * skipped first, and the match stops at "&amp;", the closing quote or "%253f", so any query
	 * string after those is cut off.
	 */
	private static final Pattern kRegExPattern =
	Pattern.compile("\\d+(?:[.]|\\s*)(?:&nbsp;\\s*|&#\\d+;</span>)*\\s*" +
	"<a\\s+href\\s*=\\s*\"(?:" +
	"http://\\S+[.](?:wc[.]ask|msn|looksmart|inktomi|yahoo|netbooster)[.]\\S+(?:[|]|=[|]|g[?]|url=|u=|u[%]3d|/[*]|%26RURL%3D)" +
	")*(?:http://\\S+[.](?:decideinteractive)[.]\\S+(?:e[%]25253F))*(.*?)(?:[&]amp;|\"|[%]253f)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * With DOTALL, the greedy "<html.*" runs as far as it can, so group 1 is the href of the last
	 * "Next" link on the page.
	 */
	private static final Pattern kNextRegExPattern =
	Pattern.compile("<html.*<a\\s+href\\s*=\\s*\"(.*?)\">(?:\\s+|<strong>)Next(?:\\s+|</strong>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The two \S+ tokens skip the page-size number and the word after it. "(Showing Results 1 - 10
	 * of 1,234)" gives group 1 = "1,234".
	 */
	private static final Pattern mExtractPattern =
	Pattern.compile("[(]Showing\\s+Results\\s+1\\s+-\\s+\\S+\\s+\\S+\\s+(.*?)[)]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * These are static, so they are shared by every Hotbot instance.
	 */
	private static ImageIcon   mImage                = null;
	private static ArrayList   mSubSearchEngineList  = null;
	private static Hashtable   mImagePaths           = null;
	private static Hashtable   mImageObjects         = null;

	private HashMap mSEParameters = null;
	private ArrayList mCountries  = null;
	private ArrayList mLanguages  = null;
	private String    mLang       = null;

	/**
	 * Initialize image path for sub search engine.
	 */
	public Hotbot() {
		// The tables are static, so each new instance replaces them for all instances and drops
		// icons already cached in mImageObjects.
		mImagePaths    = new Hashtable();
		mImageObjects  = new Hashtable();

		// initialize the image path for individual sub search engine.
		mImagePaths.put(Hotbot.kName, kImagePath);
	}

	/**
	 * Get the URL for the last page which contains "Next" link
	 */
	public String GetNext(String page, String url) throws Exception{
		// The captured href is passed with the site root as its prefix. Localized pages are
		// matched with the pattern chosen by GetNextRegExPattern.
		return GetNextWithPrefix("http://www.hotbot.com/", LastPage(page, GetNextRegExPattern()));
	}

	/**
	 * Get the inbound links from the given result page.
	 */
	public void GetURLsFromPage(String page, ArrayList urls, HashSet domains, String query) throws Exception {
		Pattern aRegexPattern = GetRexExPattern();

		GetURLs(urls, domains, page, aRegexPattern, kEncoding);
	}

	/**
	 * The url and localURLs arguments are ignored.
	 */
	public boolean IsLastPage(int totalUrls, String page, String url, boolean localURLs) throws Exception{
		return IsLastPage(totalUrls, page);
	}

	/**
	 * Form the single query URL for the first search page
	 */
	public URL GetQueryURL(String query, int type, String subengine) throws MalformedURLException, UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query, kEncoding);

		String url = "http://www.hotbot.com/";
		mLang = null;

		// Only type 0 adds a query. Any other type returns the bare site root.
		if (type==0) {
			url += "default.asp?prov=Google&query=linkdomain:"+encodedQuery+"&ps=&loc=searchbox&tab=web";
		}
		return new URL(url);

	}

	public String GetName() {
		return kName;
	}

	/**
	 * A null name returns the engine icon, loaded once. Any other name is looked up in mImagePaths
	 * and cached per name. Only kName is registered there.
	 */
	public ImageIcon GetImage(String seName) {
		if (seName == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			String path = (String)mImagePaths.get(seName);
			ImageIcon img = (ImageIcon)mImageObjects.get(seName);
			if (img == null) {
				img = GetImageIcon(path);
				mImageObjects.put(seName, img);
			}
			return img;
		}
	}

	public String GetEncoding() {
		return kEncoding;
	}

	/**
	 * Extract the # of links from the page
	 */
	public int ExtractResultsFromPage(String page, String query ) throws Exception {
		Matcher extractMatcher = mExtractPattern.matcher(page);
		String results = new String("");
		boolean parsed = false;

		// With no match, parsed stays false and 0 is returned, so Integer.parseInt only runs on
		// matched text. It throws NumberFormatException if GetSearchResults leaves non-digits.
		if (extractMatcher.find()) {
			results = extractMatcher.group(1);
			parsed = true;
		}

		results = GetSearchResults(results);
		return (parsed) ? Integer.parseInt(results, 10) : 0;
	}

	/**
	 * Get the sub search engines of the search engine
	 */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the keys registered in the constructor, which is just kName,
		// and is then shared.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();

			while (e.hasMoreElements()) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	/**
	 * Get the display name of the sub search engine
	 */
	public String GetDisplayName(String name) {
		return kName;
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public URL GetQueryURL(String query, int type, String subengine, Object subsubengine) {
		return null;
	}

	/**
	 * Form the consolidated query URL for the first search page
	 */
	public URL GetQuery(String query, String sevendor, HashMap params, int type) throws MalformedURLException{
		String encodedQuery;
		// URLEncoder turns spaces into "+". The raw-query fallback only runs if the JVM rejects
		// UTF-8.
		try {
			encodedQuery = URLEncoder.encode(query, kEncoding);
		}
		catch (UnsupportedEncodingException errUsed) {
			encodedQuery = query;
		}
		SEParameter searchUsing = null;
		SEParameter textIn = null;
		String url = "http://www.hotbot.com/adv.asp?";
		SELangCountryParam langParam = null;
		mLang = null;

		searchUsing = (SEParameter)params.get(ZERO);
		textIn      = (SEParameter)params.get(ONE);
		langParam   = (SELangCountryParam)params.get(LANG_SEARCH);

		if (langParam != null && !langParam.GetWebSearch()) {
			if (langParam.GetSearchInLanguage()) {
				url += "lang="+langParam.GetSearchLanguage()+"&";
			}
			else {
				String country = langParam.GetSearchCountry();
				if (country.equals("uk")) {
					url = "http://search.hotbot.co.uk/cgi-bin/pursuit?site=UK&region%5B0%5D=UK&";
					// mLang is cleared at the start of each query, so only GetNext calls for
					// this search use the localized Next pattern.
					mLang = "uk";
				}
				else {
					url = "http://search.hotbot."+country+"/cgi-bin/pursuit?SITE="+country+"&region%5B0%5D="+country+"&";
					mLang = country;
				}
			}
		}
		// For type 0, params must hold SEParameter values under ZERO and ONE. Their selected
		// indices pick the wfr and wfw suffixes.
		if (type==0) {
			url += "query="+encodedQuery+"&loc=searchbox&tab=web&provKey=Google&prov=Google&lang=&dfi=&dfe=&wfc=1&date=0&past=&dateop=after&month=1&day=&year=&adf=";
			url += GetSearchUsing(searchUsing.GetSelectedIndex());
			url += GetSearchTextIn(textIn.GetSelectedIndex());
		}
		return new URL(url);
	}

	/**
	 * Indices 0-4 must stay in the same order as GetValueDescription for parameter 0.
	 */
	private String GetSearchUsing(int idx) {
		switch (idx) {
		case 0: return "&wfr=%2B";      // all the words
		case 1: return "&wfr=";      // any word
		case 2: return "&wfr=-";      // none of the words
		case 3: return "&wfr=%22";   // exact phrase
		case 4: return "&wfr=-%22";  // not this exact phrase
		}
		return null;
	}

	/**
	 * Indices 0-4 must stay in the same order as GetValueDescription for parameter 1.
	 */
	private String GetSearchTextIn(int idx) {
		switch (idx) {
		case 0: return "&wfw=";                 // any where in the text
		case 1: return "&wfw=text%3A";          // in the body of the HTML page
		case 2: return "&wfw=title%3A";         // in the title of the page
		case 3: return "&wfw=link.all%3A";      // in a link
		case 4: return "&wfw=url.all%3A";       // in a URL
		}
		return null;
	}

	/**
	 * Get all the parameter of the value pair in the query URL.
	 * Key: String representation of integer starting from 0
	 * Value: ArrayList of the parameter value
	 */
	public HashMap GetQueryParameters(String seEngine) {
		if (mSEParameters == null) {
			BuildSEParameters();
		}
		return mSEParameters;
	}

	/**
	 * Get short description of each parameter.
	 */
	public String GetParameterDescription(String elngine, int id) {
		switch (id) {
		case 0:
			return Message.Arg(GetResourceBundle(), "search.using");
		case 1:
			return Message.Arg(GetResourceBundle(), "search.text.in");
		default:
			return null;
		}

	}
	/**
	 * Get the description of each value of parameter.
	 */
	public String GetValueDescription(String elngine, int paramId, int valueId) {
		switch (paramId) {
		case 0:
			switch (valueId) {
			case 0:
				return Message.Arg(GetResourceBundle(), "all.words");
			case 1:
				return Message.Arg(GetResourceBundle(), "any.word");
			case 2:
				return Message.Arg(GetResourceBundle(), "none.of.words");
			case 3:
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 4:
				return Message.Arg(GetResourceBundle(), "not.exact.phrase");
			}
		case 1:
			switch (valueId) {
			case 0:
				return Message.Arg(GetResourceBundle(), "text.anywhere");
			case 1:
				return Message.Arg(GetResourceBundle(), "text.in.body");
			case 2:
				return Message.Arg(GetResourceBundle(), "text.in.title");
			case 3:
				return Message.Arg(GetResourceBundle(), "text.in.link");
			case 4:
				return Message.Arg(GetResourceBundle(), "text.in.url");
			}
		}
		return null;
	}

	/**
	 * Get the maximum index of the query parameter
	 */
	public int GetMaxParameterIndex(){
		return 2;
	}

	/**
	 * Return the type of the specified parameter.
	 */
	public int[] GetParameterType(int parameter) {
		// Every parameter gets the same {0, 1} type array, whatever the argument.
		int[] paramtype = new int[2];
		paramtype[0] = 0;
		paramtype[1] = 1;
		return paramtype;
	}

	/**
	 * Build the advanced search parameters
	 */
	public void BuildSEParameters() {
		// Keys are parameter ids. Values list the selectable value indices: five each for 0 and 1,
		// and two for 2.
		mSEParameters = new HashMap();
		ArrayList params = null;

		params = new ArrayList();
		params.add(ZERO);
		params.add(ONE);
		params.add(TWO);
		params.add(THREE);
		params.add(FOUR);
		mSEParameters.put(ZERO, params);

		params = new ArrayList();
		params.add(ZERO);
		params.add(ONE);
		params.add(TWO);
		params.add(THREE);
		params.add(FOUR);
		mSEParameters.put(ONE, params);

		params = new ArrayList();
		params.add(ZERO);
		params.add(ONE);
		mSEParameters.put(TWO, params);
	}

	/**
	 * Get the list of the country codes supported by the search engine
	 */
	public ArrayList GetCountries() {
		// The same list instance is returned on every call.
		if (mCountries != null) {
			return mCountries;
		}

		mCountries = new ArrayList();
		mCountries.add("uk");
		mCountries.add("de");
		mCountries.add("fr");
		mCountries.add("nl");

		return mCountries;
	}

	/**
	 * Get the language list supported by the search engine
	 */
	public ArrayList GetLanguages() {
		if (mLanguages != null) {
			return mLanguages;
		}

		mLanguages = new ArrayList();
		mLanguages.add("de");
		mLanguages.add("fr");
		mLanguages.add("nl");
		return mLanguages;
	}

	private static Pattern mNextRegExUK = null;

	/**
	 * The pattern is compiled on first use and shared through a static field. It accepts the Next
	 * label in English, French, Dutch or German.
	 */
	private Pattern GetNextRegExUKPattern() {
		if (mNextRegExUK == null) {
			mNextRegExUK =
			Pattern.compile("<html.*href=\"(.*?)\"(?:\\s+class=\"nav\")*>(?:Forward|Suivant|Verder|Vorw&auml;rts)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExUK;
	}

	/**
	 * Build/return the appropriate pattern depending on the language/country of the search
	 */
	private Pattern GetNextRegExPattern() {
		// Any search that set a country, not only "uk", uses the localized pattern.
		if (mLang == null) {
			return kNextRegExPattern;
		}
		else {
			return GetNextRegExUKPattern();
		}
	}

	/**
	 * Build/return the appropriate pattern for the searched country/language
	 */
	private Pattern GetRexExPattern() {
		return kRegExPattern;
	}

	/**
	 * Return a localized string describing the country name
	 */
	public  String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}
	/**
	 * Return a localized string describing the language name
	 */
	public  String GetDisplayLanguageString(String lang) {
		return GetDisplayLanguageStringSE(lang);
	}

	/**
	 * Returns the URL for querying target
	 */
	public URL GetSearchTargetQuery(String target) throws MalformedURLException {
		// The target is appended after "site%3A" without URL encoding.
		return new URL("http://www.hotbot.com/default.asp?prov=Google&query=site%3A"+
		               target);
	}
}
