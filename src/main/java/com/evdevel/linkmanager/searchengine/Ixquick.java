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
 * All the Ixquick search engine implementation classes
 *
 */
public class Ixquick extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchTargets {
	private static final String kImagePath         = "com/evdevel/linkmanager/searchengine/ixquick.gif";
	/**
	 * Group 1 is the URL placed in window.status by the onMouseOver handler of a result link
	 * opened in a new window. Single and double quotes are both accepted around _blank.
	 */
	private static final Pattern kRegExPattern =
	Pattern.compile("<td>\\s+<div>.*?(?:target='_blank'|target=\"_blank\").*?onMouseOver=\"window.status='(.+?)';\\s+return true;\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the href of the "Next >>" link that follows the &nbsp; run after the previous
	 * anchor.
	 */
	private static final Pattern kNextRegExPattern =
	Pattern.compile("</a>&nbsp;\\s*&nbsp;&nbsp;<a href=\"(.*?)\"\\s*class=\"numbers\">Next\\s*&gt;&gt;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * "from at least 1,000 matching" gives group 1 = "1,000".
	 */
	private static Pattern mExtractPattern =
	Pattern.compile("from\\s+at\\s+least\\s+(.*?)\\s+matching", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The greedy "<HTML.*" selects the last matching td cell, and group 1 is everything after it.
	 */
	private static final Pattern mGetUrlsPattern =
	Pattern.compile("<HTML.*<td\\s+width=72\\s+BGCOLOR='#F7F9FF'>(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static ImageIcon   mImage                = null;
	private static ArrayList   mSubSearchEngineList  = null;
	private static Hashtable   mImagePaths           = null;
	private static Hashtable   mImageObjects         = null;
	private HashMap mSEParameters = null;

	/**
	 * The tables are static, so constructing an instance resets them for all instances.
	 */
	public Ixquick() {
		// initialize the image path for individual sub search engine.
		mImagePaths    = new Hashtable();
		mImageObjects  = new Hashtable();

		mImagePaths.put("Ixquick", kImagePath);
	}

	/**
	 * Get the URL for the last page which contains "Next" link
	 */
	public String GetNext(String page, String url) throws Exception{
		// A missing or empty next link becomes "", so callers never get null.
		String next = LastPage(page, kNextRegExPattern);
		if (next == null || next.length() == 0) {
			next = "";
		}
		return next;
	}

	/**
	 * Get the inbound links from the given result page.
	 */
	public void GetURLsFromPage(String page, ArrayList urls, HashSet domains, String query) throws Exception {
		String resultBody = null;
		Matcher m = mGetUrlsPattern.matcher(page);
		// When the marker cell is absent, the whole page is scanned instead.
		if (m.find()) {
			resultBody = m.group(1);
			GetURLs(urls, domains, resultBody, kRegExPattern, "UTF-8");
		}
		else {
			GetURLs(urls, domains, page, kRegExPattern, "UTF-8");
		}
	}

	public boolean IsLastPage(int totalUrls, String page, String url, boolean localURLs) throws Exception{
		return IsLastPage(totalUrls, page);
	}

	/**
	 * Form the single query URL for the first search page
	 */
	public URL GetQueryURL(String query, int type, String subengine) throws MalformedURLException, UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query, "UTF-8");

		String baseURL = "Ixquick.com";
		String url = "http://ixquick.com/";

		if (type==0) {
			url += "/do/metasearch.pl?cat=web&cat=web&cmd=process_search&language=english&query=link:http://" +
			encodedQuery;
		}

		if (subengine != null) {
			if (subengine.compareToIgnoreCase("ixquick")!=0) {
				url = url.replaceFirst(baseURL, subengine);
			}
		}

		return new URL(url);
	}

	public String GetName() {
		return "Ixquick";
	}

	/**
	 * Every name shares kImagePath, but a separate icon is cached per name.
	 */
	public ImageIcon GetImage(String seName) {
		if (seName == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			String path = kImagePath;
			ImageIcon img = (ImageIcon)mImageObjects.get(seName);
			if (img == null) {
				img = GetImageIcon(path);
				mImageObjects.put(seName, img);
			}
			return img;
		}
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	/**
	 * Extract the no. of links from the page
	 */
	public int ExtractResultsFromPage(String page, String query ) throws Exception {
		Matcher extractMatcher = mExtractPattern.matcher(page);
		String results = new String("");
		boolean parsed = false;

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
		return "Ixquick";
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
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		}
		catch (UnsupportedEncodingException errUsed) {
			encodedQuery = query;
		}
		SEParameter searchUsing = null;
		SEParameter textIn = null;
		SEParameter fromDomain = null;
		SEParameter toDomain = null;

		StringBuffer url = new StringBuffer();
		url.append("http://eu.ixquick.com/do/metasearch.pl?language=english&cat=web&query=");

		// The query value is built in this order: url:/title: text, host:, link:, then the query
		// with its operator. For example, title "news", from "a.com", exact phrase and "x y" give
		// title:%22news%22+host:a.com+%22x+y%22.
		if (type==0) {
			// For type 0, ZERO and ONE must be present. TWO and THREE may be absent.
			searchUsing = (SEParameter)params.get(ZERO);
			textIn      = (SEParameter)params.get(ONE);
			fromDomain  = (SEParameter)params.get(TWO);
			toDomain    = (SEParameter)params.get(THREE);

			// Index 2 and any other index add nothing. Text that is only whitespace adds nothing,
			// but non-blank text is appended untrimmed and URL encoded.
			switch (textIn.GetSelectedIndex()) {
			case 0: // text in URL
				if (textIn.GetParamText().trim().length() != 0) {
					// use url:"..." param
					url.append("url:%22");
					url.append(encodeText(textIn.GetParamText()));
					url.append("%22");
					url.append("+");
				}
				break;
			case 1: // text in title
				if (textIn.GetParamText().trim().length() != 0) {
					// use title:"..." param
					url.append("title:%22");
					url.append(encodeText(textIn.GetParamText()));
					url.append("%22");
					url.append("+");
				}
				break;
			case 2:
			default:
				break;
			}
			// now we should specify 'host' param
			if (fromDomain != null && fromDomain.GetParamText().length() > 0) {
				url.append("host:" + fromDomain.GetParamText()+ "+");
			}
			if (toDomain != null && toDomain.GetParamText().length() > 0) {
				url.append("link:" + toDomain.GetParamText()+ "+");
			}

			// Indices follow GetValueDescription for parameter 0. Any other index leaves the query
			// without an operator.
			switch (searchUsing.GetSelectedIndex()) {
			case 0: // all the words
				encodedQuery = "%2B" + encodedQuery;
				break;
			case 1: // any word
				break;
			case 2: // exact phrase
				encodedQuery = "%22" + encodedQuery + "%22";
				break;
			case 3: // none of the words
				encodedQuery = "-" + encodeText(query.trim()).replaceAll("\\++", "+-");
				break;
			}
			url.append(encodedQuery);

		}

		return new URL(url.toString());
	}

	private static String encodeText(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException errUsed) {
			return text;
		}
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
			return Message.Arg(GetResourceBundle(), "text.in.the");
		case 2:
			return Message.Arg(GetResourceBundle(), "from.domain") + ":";
		case 3:
			return Message.Arg(GetResourceBundle(), "to.domain")+":";
		default:
			return "";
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
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 3:
				return Message.Arg(GetResourceBundle(), "none.of.words");
			}
		case 1:
			switch (valueId) {
			case 0:
				return Message.Arg(GetResourceBundle(), "url");
			case 1:
				return Message.Arg(GetResourceBundle(), "title");
			}
		}
		return null;
	}

	/**
	 * Get the max index of the query parameter
	 */
	public int GetMaxParameterIndex(){
		// This is the count of parameter ids used here, 0 to 3.
		return 4;
	}

	/**
	 * Return the type of the specified parameter.
	 */
	public int[] GetParameterType(int parameter) {
		switch (parameter) {
		case 0:
			// Using!
			return new int[]{0, 1};
		case 1:
			// Search text in_
			return new int[]{0, 1,2};
		case 2:
			// from Domain
			return new int[]{0,2};
		case 3:
			// to Domain
			return new int[] {0,2};
		}
		// An unknown parameter id returns null.
		return null;
	}

	/**
	 * Build the advanced search parameters
	 */
	public void BuildSEParameters() {
		mSEParameters = new HashMap();
		ArrayList params = null;

		params = new ArrayList();
		params.add(ZERO);
		params.add(ONE);
		params.add(TWO);
		params.add(THREE);
		mSEParameters.put(ZERO, params);

		params = new ArrayList();
		params.add(ZERO);
		params.add(ONE);
		mSEParameters.put(ONE, params);

		// domains
		mSEParameters.put(TWO, new ArrayList());
		mSEParameters.put(THREE, new ArrayList());
	}

	/**
	 * Return a localized string describing the country
	 * name
	 */
	public  String GetDisplayCountryString(String country) {
		return GetDisplayCountryStringSE(country);
	}
	/**
	 * Return a localized string describing the language
	 * name
	 */
	public  String GetDisplayLanguageString(String lang) {
		return GetDisplayLanguageStringSE(lang);
	}

	/**
	 * Returns the URL for querying target
	 */
	public URL GetSearchTargetQuery(String target) throws MalformedURLException {
		// The target is appended after "host:" without URL encoding.
		return new URL("http://eu.ixquick.com/do/metasearch.pl?language=english&cat=web&query=host:" +
		               target);
	}
}
