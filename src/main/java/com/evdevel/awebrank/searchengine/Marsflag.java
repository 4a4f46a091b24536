/*
 * Builds search-request URLs for one sub-engine and scrapes its result pages with regular
 * expressions. When kOmitSponsoredRegEx matches, ExtractURLsFromPage first narrows the page to
 * that pattern's group 1 and then collects links from what remains. It stores the next-page link
 * in the inherited mNextPageURL, which GetQueryURL returns for any non-zero offset.
 * ExtractResultsFromPage reads the result count with a separate pattern.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Marsflag extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetName returns this value with its leading space, while the sub-engine is registered under
	 * kSEName without one.
	 */
	private static final String kName = " " + "Marsflag";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/" + "cn.gif";
	/**
	 * Group 1 is the href of the link in each fixed-height, overflow-hidden div inside a table
	 * cell. The optional repeated group skips redirect prefixes on the listed host that end in
	 * "&rawto=".
	 */
	private static final String kRegEx =
		"<td>\\s+<div\\s+style=\"height\\:\\d+px;overflow\\:hidden;font-size\\:\\s+\\d+px;\">\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:go2net)[.]\\S+?(?:&rawto=))*(.*?)\">";

	private static Pattern mRegEx = null;
	/**
	 * Group 1 runs from the first "digits-digits" range after the last "</strong>", five
	 * characters and "&nbsp;" up to </html>. The greedy ".*" picks that last occurrence.
	 */
	private static final String kOmitSponsoredRegEx = "<html.*</strong>.....&nbsp;.*?\\d+-\\d+(.*?)</html>";
	/**
	 * Compiled by GetOmitSponsoredRegExPattern on first use and shared by all instances, like the
	 * other static Pattern fields.
	 */
	private static Pattern mOmitSponsoredRegEx = null;
	/**
	 * Group 1 is the single-quoted href of a link inside a font tag with a percentage size, placed
	 * right after two "&nbsp;".
	 */
	private static final String kNextRegEx = "&nbsp;&nbsp;<font\\s+style='font-size\\:\\d+%;'><a\\s+href='(.*?)'>";
	private static Pattern mNextRegEx = null;
	/**
	 * Group 1 lies between "&nbsp;" plus one character and the two characters before the
	 * "digits-digits" range. Each "." is any single character.
	 */
	private static final String kNoResultsRegEx = "<p\\s+class=\"txtRight\"><strong>.*?</strong>.....&nbsp;.(.*?)..\\d+-\\d+";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEName = "Marsflag";
	private static final String kSEURL = "http://www.marsflag.com/search.x";

	public Marsflag() {
		AddSubSearchEngine(kSEName, kImagePath, "zh-CN", "cn", false, false, kGen);
	}

	public String GetDisplayName(String name) {
		return kSEName;
	}

	public String GetCategory(String name) {
		return (mProperties.get(name)).getCategory();
	}

	public String[] GetLanguage(String name) {
		return (mProperties.get(name)).getLanguage();
	}

	public String[] GetCountry(String name) {
		return (mProperties.get(name)).getCountry();
	}

	public boolean GetSearchInCountry(String name) {
		return (mProperties.get(name)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String name) {
		return (mProperties.get(name)).isSearchInLanguage();
	}

	/* begin ISearchEngine */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}

	/* begin ISearchEngine2 */
	public URL GetQueryURLForPageN(final Query query, final int pageNumber, final String gsName) throws MalformedURLException, UnsupportedEncodingException {
		final URL url = GetQueryURL(query, 0, gsName);
		if (url == null) return null;
		// Pages of 1 or less return the first-page URL. Otherwise the page parameter is
		// zero-based, so page 3 appends "&page=2".
		if (pageNumber <= 1) return url;
		String urlAsString = url.toString();
		String queryStart = "&page=" + (pageNumber - 1);
		urlAsString += queryStart;
		return new URL(urlAsString);
	}

	public int GetPageAproximationForPosition(final int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int offset, String subSearchEngineGroup) throws MalformedURLException, UnsupportedEncodingException {
		String strQuery = java.net.URLEncoder.encode(query.GetName(), GetEncoding());
		String searchURL = kSEURL;
		// The mode parameter is sent empty. Any non-zero offset ignores the query and returns
		// mNextPageURL from the last parsed page.
		if (offset == 0) searchURL += "?phrase=" + strQuery + "&mode=";
		else // IF THIS IS NOT FIRST PAGE
			searchURL = mNextPageURL;
		return new URL(searchURL);
	}

	public String ExtractResultsFromPage(String page, String subSearchEngineGroup) throws Exception {
		String totalFound = null;
		Pattern toExecute;
		toExecute = GetNoResultsRegExPattern();
		Matcher matcher = toExecute.matcher(page);
		// No match yields the string "0". A match passes the captured text to GetSearchResults.
		if (matcher.find()) {
			totalFound = null;
			return GetSearchResults(matcher.group(1));
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(final String page, ArrayList urls, final String subSearchEngineGroup) throws Exception {
		GetURLsFromPage(page, urls, subSearchEngineGroup);
		mNextPageURL = GetNext(page, subSearchEngineGroup);
		// True is passed here, so the result depends only on the inherited two-argument check.
		return IsLastPage(urls.size(), mNextPageURL, subSearchEngineGroup, true);
	}

	public String GetNext(final String page, final String subSearchEngineGroup) throws Exception {
		// The captured link is joined with kSEURL through GetNextWithPrefix.
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(final String page, ArrayList urls, final String subSearchEngineGroup) throws Exception {
		Matcher m = GetOmitSponsoredRegExPattern().matcher(page);
		// Only the matched tail is searched, so links before the last range marker are not
		// collected. Without a match, the whole page is searched.
		if (m.find()) GetURLs(urls, m.group(1), GetRegExPattern(), GetEncoding());
		else GetURLs(urls, page, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int total, String nextPageURL, final String subSearchEngineGroup, boolean includeSponsored) throws Exception {
		// Whenever includeSponsored is false, this reports the last page regardless of the count
		// or the link.
		return IsLastPage(total, nextPageURL) || (!includeSponsored);
	}
	/* end ISearchEngine2 */

	/* begin ISearchEngine */
	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String name) {
		// A null name returns one shared icon in mImage. Other names get icons cached per name in
		// mImageObjects, all from kImagePath.
		if (name == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon gsImage = (ImageIcon) mImageObjects.get(name);
		if (gsImage == null) {
			gsImage = GetImageIcon(kImagePath);
			mImageObjects.put(name, gsImage);
		}
		return gsImage;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String name) {
		return mImagePaths.get(name);
	}
	/* end ISearchEngine */

	public String GetSubmissionURL(String gsName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String name) {
		// Only the exact name "Google" gets null. Every other name, including kSEName, gets an
		// empty string.
		if (name.equals("Google")) return null;
		return "";
	}

	public String GetDescriptionURL(String name) {
		return "google.html";
	}

	public String GetImageURL(String name) {
		return "google.gif";
	}

	private Pattern GetRegExPattern() {
		// DOTALL lets "." and ".*?" span line breaks, and CASE_INSENSITIVE matches tags in any
		// case.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetOmitSponsoredRegExPattern() {
		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsoredRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}

}
