/*
 * Builds query URLs for the 163.com search service and parses its result links, result count and
 * next-page link with regular expressions. Pages after the first rely on shared state:
 * ExtractURLsFromPage stores the raw next-page href in mNextPageURL, and GetQueryURL with a
 * non-zero page appends that href to the base URL. A page must therefore be parsed on the same
 * instance before the next one is requested. The compiled patterns are kept in static fields
 * shared by all instances.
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

public class WWW163com extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " www163com"; //$NON-NLS-1$
	private static final String kSEURL = "http://so.163.com/"; //$NON-NLS-1$
	/**
	 * Group 1 is the href of an anchor in a table cell whose id is hitURL plus digits and which
	 * carries an onclick attribute.
	 */
	private static final String kRegEx = "<tr>\\s+<td\\s+class=\"[^\"]*?\">[^\"]*?<a\\s+href=\"(.*?)\"\\s+id=\"hitURL\\d+\"\\s+onclick="; //$NON-NLS-1$
	private static Pattern mRegExPattern;
	/**
	 * The greedy leading part picks the last matching link; group 1 is the single-quoted href
	 * inside a nobr element of a borderless div sized in em, without the whitespace that must
	 * precede the closing quote.
	 */
	private static final String kNextRegEx = "<html.*<div\\s+style=\"width\\:\\d+em;\\s+border\\:none\">\\s+<nobr><a\\s+href='(.*?)\\s+'>"; //$NON-NLS-1$
	private static Pattern mNextRegExPattern;
	/**
	 * Group 1 is the bold text ending just before a question mark in the second bold element after
	 * the font tag; each dot matches one arbitrary character.
	 */
	private static final String kNoResultsRegEx = "class=bart><font\\s+size=-*\\d+>.....\\s+<b>[^\"]*?</b>\\s+....\\s+<b>(.*?)\\?</b>"; //$NON-NLS-1$
	private static Pattern mNoResultsRegEx;
	
	public WWW163com() {
		AddSubSearchEngine("163.com", "com/evdevel/awebrank/searchengine/cn.gif", "zh", "cn", false, false, kGen); //$NON-NLS-1$
	}

	public String GetDisplayName(String country) {
		return "163.com"; //$NON-NLS-1$
	}

	public String GetCategory(String country) {
		return (mProperties.get(country)).getCategory();
	}

	public String[] GetLanguage(String country) {
		return (mProperties.get(country)).getLanguage();
	}

	public String[] GetCountry(String country) {
		return (mProperties.get(country)).getCountry();
	}

	public boolean GetSearchInCountry(String country) {
		return (mProperties.get(country)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String country) {
		return (mProperties.get(country)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;

	}

	public URL GetQueryURLForPageN(Query query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		// The first-page URL is the base: pages 0 and 1 return it unchanged, and page 3 appends
		// pg=2.
		URL normalQueryURL = GetQueryURL(query, 0, country);
		if (normalQueryURL == null)
			return null;
		if (page <=1 )
			return normalQueryURL;
		String normalQueryStr = normalQueryURL.toString();
		normalQueryStr += "&pg=" + (page - 1); //$NON-NLS-1$
		return new URL(normalQueryStr);

	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8"); //$NON-NLS-1$
		
		String initialQueryURLStr = kSEURL;
		String queryStr = "";
		// Any non-zero page ignores the query and appends the href last stored in mNextPageURL to
		// the base URL.
		if(page==0)
			// First page
			queryStr = initialQueryURLStr + "search.php?q=" + encodedQuery;  //$NON-NLS-1$
		else
			queryStr = initialQueryURLStr + mNextPageURL;
		return new URL(queryStr);
	}

	public String ExtractResultsFromPage(String HtmlCode, String engineName)
			throws Exception {
			Matcher matchNoResults = GetNoResultsRegExPattern().matcher(
					HtmlCode);
			String strResults = "0"; //$NON-NLS-1$
			Matcher m1 = null;
			if (matchNoResults.find()) {
				strResults = matchNoResults.group(1);
				// The matched count text goes through GetSearchResults; with no match the count
				// stays "0".
				return GetSearchResults(strResults);
			}
		return strResults;
	}

	public boolean ExtractURLsFromPage(String HtmlCode, ArrayList result,
			String engineName) throws Exception {
		GetURLs(result, HtmlCode, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
		// The stored href is not prefixed here; GetQueryURL adds the base URL when a later page is
		// requested.
		mNextPageURL = LastPage(HtmlCode,
				GetNextRegExPattern());
		// An empty next href marks the last page. A page that has a next link but yields no URLs
		// raises an exception instead of returning.
		boolean lastPage = (mNextPageURL.length() == 0);
		if ( !lastPage && result.size() == 0 ) throw new Exception("Empty result array."); //$NON-NLS-1$
		return lastPage;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String country) {
		if (country == null) {
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/cn.gif"); //$NON-NLS-1$
			return mImage;
		} else {
			ImageIcon result = (ImageIcon) mImageObjects.get(country);
			if (result == null) {
				result = GetImageIcon("com/evdevel/awebrank/searchengine/cn.gif"); //$NON-NLS-1$
				mImageObjects.put(country, result);
			}

			return result;
		}
	}

	public String GetEncoding() {
		return "UTF-8"; //$NON-NLS-1$
	}

	public String GetImageName(String country) {
		return mImagePaths.get(country);
	}

	public String GetNext(String HtmlCode, String engineName) throws Exception {
		// Unlike ExtractURLsFromPage, this prefixes the href with the base URL and turns a null or
		// empty result into an empty string.
		String nextUrl = GetNextWithPrefix(kSEURL, LastPage(HtmlCode,GetNextRegExPattern()));
		if(nextUrl == null || nextUrl.length() == 0)// reach last page
			nextUrl = ""; //$NON-NLS-1$
		return nextUrl;
	}

	public void GetURLsFromPage(String html, ArrayList result,
			String engineName) throws Exception {
		GetURLs(result, html, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
	}

	public boolean IsLastPage(int iResultCount, String nexturl, String engineName, boolean exception) throws Exception {
		// engineName and exception are ignored; only result count and next URL reach the base
		// test.
		return IsLastPage(iResultCount , nexturl);
	}

	private Pattern GetRegExPattern() {
		if (mRegExPattern == null) {
			mRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExPattern;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegExPattern == null) {
			mNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExPattern;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}
}
