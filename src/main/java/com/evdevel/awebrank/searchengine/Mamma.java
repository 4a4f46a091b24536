/*
 * Builds search-request URLs for a single sub-engine, scrapes its result pages with regular
 * expressions, and answers submitter queries with fixed values. ExtractURLsFromPage appends result
 * links to the caller's list and stores the next-page link in the inherited mNextPageURL.
 * GetQueryURL returns that link for any non-zero offset, so a page must be parsed before such a
 * call. Pages are counted at 15 results each.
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

public class Mamma extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter {

	private static final int kDefaultResultsPerPage = 15;
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/" + "mamma.gif";
	/**
	 * Group 1 is the destination in the dest= value of each anchor whose id starts with MR, up to
	 * the next "&". The repeated non-capturing group first skips any leading redirect URLs on the
	 * listed hosts that end in one of the encoded parameter markers.
	 */
	private static final String kRegEx =
		"<a\\s+id=MR.*?dest=(?:\\S*http\\S+[.](?:mamma|wc[.]ask|business|looksmart|infospace|inktomi)[.]\\S+?(?:%26u%3D|%26bdcu%3D|%3Bts%3D%7C|%26rawto%3D))*(.*?)&";

	private static Pattern mRegEx = null;
	/**
	 * Group 1 is the href of a link that directly follows a closing </a>, optional whitespace and
	 * "[".
	 */
	private static final String kNextRegEx = "</a>\\s*\\[<a\\s+href=\"(.*?)\"";
	private static Pattern mNextRegEx = null;
	/**
	 * For "</b> 1-15 of 2,340 for <b>", group 1 is "2,340". The shown range must start at 1.
	 */
	private static final String kNoResultsRegEx = "</b>\\s*1-\\d+\\s+of\\s+(.*?)\\s+for\\s+<b>";
	private static Pattern mNoResultsRegEx = null;

	public Mamma() {
		AddSubSearchEngine("Mamma", kImagePath, "en", "us", false, false, kGen);
	}

	public String GetDisplayName(String name) {
		return "Mamma";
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
		String urlAsString = url.toString();
		// There is no special case for page 1, so every page gets an index. Page 1 gives
		// "&index=1", and page 3 gives (3-1)*15+1, which is "&index=31".
		String queryStart = "&index=" + ((pageNumber - 1) * kDefaultResultsPerPage + 1);
		urlAsString += queryStart;

		return new URL(urlAsString);
	}

	public int GetPageAproximationForPosition(final int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int offset, String subSearchEngineGroup) throws MalformedURLException, UnsupportedEncodingException {
		String strQuery = java.net.URLEncoder.encode(query.GetName(), GetEncoding());
		String searchURL = "http://www.mamma.com";

		// Offset 0 builds a URL from the query. Any other offset ignores the query and returns
		// mNextPageURL, set by the last ExtractURLsFromPage call.
		if (offset == 0) searchURL += "/Mamma?qtype=0&query=" + strQuery;
		else // IF THIS IS NOT FIRST PAGE
			searchURL = mNextPageURL;

		return new URL(searchURL);
	}

	public String ExtractResultsFromPage(String page, String subSearchEngineGroup) throws Exception {
		String totalFound = null;
		Pattern toExecute;
		toExecute = GetNoResultsRegExPattern();
		Matcher matcher = toExecute.matcher(page);
		// No match yields the string "0". A match passes the captured count text to
		// GetSearchResults.
		if (matcher.find()) {
			totalFound = null;
			return GetSearchResults(matcher.group(1));
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(final String page, ArrayList urls, final String subSearchEngineGroup) throws Exception {
		GetURLsFromPage(page, urls, subSearchEngineGroup);
		mNextPageURL = GetNext(page, subSearchEngineGroup);
		// The list size counts everything in urls, including entries present before this call.
		return IsLastPage(urls.size(), mNextPageURL, subSearchEngineGroup, false);
	}

	public String GetNext(final String page, final String subSearchEngineGroup) throws Exception {
		// The captured link is returned as it stands, with no host prefix added.
		return LastPage(page, GetNextRegExPattern());
	}

	public void GetURLsFromPage(final String page, ArrayList urls, final String subSearchEngineGroup) throws Exception {
		GetURLs(urls, page, GetRegExPattern(), GetEncoding());
	}

	/**
	 * The group and the sponsored flag are ignored, so only the inherited two-argument check
	 * decides.
	 */
	public boolean IsLastPage(int total, String nextPageURL, final String subSearchEngineGroup, boolean includeSponsored) throws Exception {
		return IsLastPage(total, nextPageURL);
	}
	/* end ISearchEngine2 */

	/* begin ISearchEngine */
	public String GetName() {
		return "Mamma";
	}

	public ImageIcon GetImage(String name) {
		// A null name returns one shared icon in mImage. Other names each get an icon cached in
		// mImageObjects, all loaded from kImagePath.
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
		// These submitter answers are constants that ignore the name passed in. GetGroupParent
		// always returns null.
		return "http://www.mammamediasolutions.com/advertisers/ppc/index.html";
	}

	public String GetGroupParent(String name) {
		return null;
	}

	public String GetDescriptionURL(String name) {
		return "mamma.html";
	}

	public String GetImageURL(String name) {
		return "mamma.gif";
	}

	private Pattern GetRegExPattern() {
		// Compiled on first use into a static field shared by all instances. DOTALL lets "." span
		// line breaks.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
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
