/*
 * Connects the Stopdog web search to the shared SearchEngine framework for one registered
 * sub-engine. It builds the first query URL from the encoded search word. It then pulls result
 * links, the next-page link and the total hit count out of returned HTML with three regular
 * expressions. The field mNextPageURL ties the calls together: ExtractURLsFromPage stores the next
 * link found on a page, and a later GetQueryURL with a non-zero page returns it, so each page must
 * be parsed before the following one is requested.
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

public class Stopdog extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults {

	private static final int kDefaultResultsPerPage = 20;
	private static final String kName = " Stopdog";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/stopdog.gif";
	/**
	 * Captures the href of each result anchor that follows an opening li tag and carries
	 * target="_blank" and then a style attribute; the lazy group stops at the first closing quote.
	 */
	private static final String kRegEx = "<li>\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style";
	private static Pattern mRegEx;
	/**
	 * Captures the single-quoted href after the element of class "next" whose anchor text begins
	 * with Next; with DOTALL the gap between them may cross line breaks.
	 */
	private static final String kNextRegEx = "class=\"next\">.*?<a\\s+href='(.*?)'>Next";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the total between "of" and "found", so "Showing web results 1 - 20 of 1,234
	 * found" hands "1,234" to GetSearchResults.
	 */
	private static final String kNoResultsRegEx = "Showing\\s+web\\s+results\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+found";
	private static Pattern mNoResultsRegEx;
	private static final String kSEName = "Stopdog";
	private static final String kSEURL = "http://www.stopdog.com";
//	This search engine does not support searches in the language or country
	public Stopdog() {
		super();
		AddSubSearchEngine(kSEName, kImagePath, "en", "us", false, false, kGen);
	}

	public String GetDisplayName(String seName) {
		return kSEName;
	}
	public String GetCategory(String se) {
		return (mProperties.get(se)).getCategory();
	}
	public String[] GetLanguage(String se) {
		return (mProperties.get(se)).getLanguage();
	}
	public String[] GetCountry(String se) {
		return (mProperties.get(se)).getCountry();
	}
	public boolean GetSearchInCountry(String se) {
		return (mProperties.get(se)).isSearchInCountry();
	}
	public boolean GetSearchInLanguage(String se) {
		return (mProperties.get(se)).isSearchInLanguage();
	}
	/**
	 * Built once from the keys of mImagePaths and then cached, so sub-engines registered after the
	 * first call do not appear in the list.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration names = mImagePaths.keys();
			while (names.hasMoreElements()) {
				mSubSearchEngineList.add(names.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	@Override
	public URL GetQueryURLForPageN(Query word, int nPage, String seName)
			throws MalformedURLException, UnsupportedEncodingException {
		URL queryURL = GetQueryURL(word, 0, seName);

		if (queryURL == null) {
			return null;
		}

		if (nPage <= 1){
			return queryURL;
		}

		String  queryString = queryURL.toString();

		// The offset is (nPage - 1) × 20, so nPage 3 appends "&limit=40" to the first-page URL,
		// which already carries a query string.
		queryString += "&limit=" + ((nPage - 1) * kDefaultResultsPerPage);

		return new URL(queryString);
	}

	@Override
	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query word, int nPage, String seName)
			throws MalformedURLException, UnsupportedEncodingException {
		String  url, queryString;
				
		queryString = URLEncoder.encode(word.GetName(), "UTF-8");

		queryString = queryString.replaceAll(" ", "%20");
		url = kSEURL;

		//if we need the first page of the search
		if (nPage == 0) {
			url += "/search?s=w&q=" + queryString;
		}else {
			url = mNextPageURL;
		}
		return new URL(url);
	}

	public String ExtractResultsFromPage(String nextPage, String seName)
	throws Exception {
		Pattern  p = GetNoResultsRegExPattern();
		Matcher m = p.matcher(nextPage);
		String num = null;

		if (m.find()) {
			num = m.group(1);

			return GetSearchResults(num);
		}
		return "0";
	}

	@Override
	public boolean ExtractURLsFromPage(String nextPage, ArrayList links,
			String seName) throws Exception {
		// Links are gathered first, then the next link is stored for the following GetQueryURL
		// call; passing true for hasNext leaves the last-page decision to the link count and next
		// URL.
		GetURLsFromPage(nextPage, links, seName);
		mNextPageURL = GetNext(nextPage, seName);
		return IsLastPage(links.size(), mNextPageURL, seName, true);
	}

	@Override
	public String GetNext(String strPage, String seName) throws Exception {
		// Takes what LastPage returns for the Next pattern, turns spaces into %20 and joins it to
		// the site root through GetNextWithPrefix.
		return GetNextWithPrefix(kSEURL, LastPage(strPage,
				GetNextRegExPattern()).replaceAll(" ", "%20"));
	}

	@Override
	public void GetURLsFromPage(String page, ArrayList links, String seName)
	throws Exception {
		GetURLs(links, page, GetRegExPattern(), "UTF-8");
	}

	@Override
	public boolean IsLastPage(int numberOfLinks, String nextPage, String seName,
			boolean hasNext) throws Exception {
	return IsLastPage(numberOfLinks, nextPage) || !hasNext;
	}

	public String GetName() {
		return kName;
	}
	/**
	 * A null name shares one lazily loaded icon in mImage, while each named request gets its own
	 * icon cached in mImageObjects, all loaded from the same image path.
	 */
	public ImageIcon GetImage(String engineName) {
		if (engineName == null){
			if (mImage == null){
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}else{
			ImageIcon image;
			image = (ImageIcon) mImageObjects.get(engineName);
			if (image == null){
				image = GetImageIcon(kImagePath);
				mImageObjects.put(engineName, image);
			}
			return image;
		}
	}
	public String GetEncoding() {
		return "UTF-8";
	}
	public String GetImageName(String engineName) {
		return mImagePaths.get(engineName);
	}
	public String GetSubmissionURL(String engineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	public String GetGroupParent(String engineName) {
		if (engineName.equals("Google")) {
			return null;
		}
		return "";
	}
	public String GetDescriptionURL(String engineName) {
		return "google.html";
	}
	public String GetImageURL(String engineName) {
		return "google.gif";
	}


	/**
	 * Compiled on first use with case-insensitive and DOTALL flags and kept in a static field, so
	 * later calls and other instances reuse it; the two getters below follow the same scheme.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx != null) {
			return mRegEx;
		}

		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx != null) {
			return mNextRegEx;
		}

		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx != null) {
			return mNoResultsRegEx;
		}

		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}

}
