/*
 * Builds search URLs for one French-language Belgian sub-engine and reads its HTML result pages
 * using three regular expressions that are compiled once and shared. GetQueryURL with page 0
 * builds a fresh URL from the encoded query name. ExtractURLsFromPage appends the page's result
 * links to the caller's list and stores the next-page link in mNextPageURL. Any later GetQueryURL
 * call with a nonzero page reuses that stored link, so a page must be parsed before the next one
 * is requested that way. ExtractResultsFromPage reads the total hit count on its own.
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

/** <dt>Purpose: <dd>
 *         Skynet search engine.<br>The search engine generates a search URL and
 *         can be queried for all parts that compose a result page: number of
 *         urls obtained, next page address, urls, etc.
 */

public class Skynet extends SearchEngine implements ISearchEngine, ISearchEngine2,
	ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	// search engine specific parameters
	private static final int	kDefaultResultsPerPage					= 10;
	/**
	 * The leading space is part of what GetName returns, while GetDisplayName returns the bare
	 * name.
	 */
	private static final String	kName									= " Skynet";
	/**
	 * The one icon path that GetImage loads, whatever sub-engine is asked for.
	 */
	private static final String	kImagePath								= "com/evdevel/awebrank/searchengine/be.gif";

	// link of a result on the result page
	private static final String kRegEx = "<td\\s+colspan=\"\\d+\"\\s+class=\"content_text_title\">\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+style=";
	/**
	 * Static and built on first use by GetRegExPattern, so all instances share it; group 1 is the
	 * href of a result title link.
	 */
	private static Pattern		mRegEx;
	
	// link to the next result page
	private static final String		kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=\"content_text\"><b>Suivant";
	/**
	 * Because "<html.*" is greedy under DOTALL, the match lands on the last "Suivant" link in the
	 * page; group 1 is its href.
	 */
	private static Pattern		mNextRegEx;

	// total number of results
	private static final String kNoResultsRegEx 		= "R.sultats\\s+\\d+\\s+\\-\\s+\\d+\\s+sur\\s+un\\s+total\\s+d.environ\\s+(.*?)</td>";
	/**
	 * Group 1 is everything between "d'environ" and the next </td>. The "." in "R.sultats" and
	 * "d.environ" matches any one character, so the accented letter and the apostrophe need not
	 * match exactly.
	 */
	private static Pattern 	mNoResultsRegEx;

	private static final String	kSEName									= "Skynet";
	/**
	 * Start of the first-page URL, and the prefix that GetNextWithPrefix receives for next-page
	 * links.
	 */
	private static final String	kSEURL									= "http://www.skynet.be";
	
	// Constructor of this search engine
	public Skynet() {
		super();

		// The getters below look up mProperties and mImagePaths by their subEngine argument, so
		// they expect this key, "Skynet".
		AddSubSearchEngine("Skynet", "com/evdevel/awebrank/searchengine/be.gif", "fr", "be", false, false, SearchEngine.kGen);

	}

	public String GetDisplayName(String subEngine) {
		return "Skynet";
	}

	public String GetCategory(String subEngine) {
		return (mProperties.get(subEngine)).getCategory();
	}

	public String[] GetLanguage(String subEngine) {
		return (mProperties.get(subEngine)).getLanguage();
	}

	public String[] GetCountry(String subEngine) {
		return (mProperties.get(subEngine)).getCountry();
	}

	public boolean GetSearchInCountry(String subEngine) {
		return (mProperties.get(subEngine)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subEngine) {
		return (mProperties.get(subEngine)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		
		// Built once from the keys of mImagePaths and then cached, so keys added later do not
		// appear in the list.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int pageno, String subEngine) throws MalformedURLException, UnsupportedEncodingException {

		// Starts from the page-0 URL, so the result does not depend on mNextPageURL.
		URL urlSQ = GetQueryURL(query, 0, subEngine);
		
		if (urlSQ == null) return null;

		// the above URL (on page 0) was returned
		if (pageno <= 1) return urlSQ;

		String qs = urlSQ.toString();
		// Page 2 gives &start=10 and page 3 gives &start=20.
		qs += "&start=" + ((pageno - 1) * kDefaultResultsPerPage);

		// The appended text can make the URL invalid, and the MalformedURLException then goes to
		// the caller.
		URL urlSQN = new URL(qs);

		return urlSQN;
	}

	public int GetPageAproximationForPosition(int position) {

		// Uses 10 results per page for the approximation.
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);

	}

	public URL GetQueryURL(Query query, int pageNo, String subEngine) throws MalformedURLException, UnsupportedEncodingException {

		// object representation for the search query
		String queryURL;
		
		// URLEncoder gives UTF-8 percent escapes and turns spaces into '+'.
		String name = URLEncoder.encode(query.GetName(), "UTF-8");
		// Page 0 builds a new search. Any other page reuses mNextPageURL as set by the last
		// ExtractURLsFromPage, so parsing a page must come first.
		if (pageNo == 0) {
			queryURL =
				kSEURL + 
					"/index.html?l1=search&l2=google&l3=home&l4=fulltext&go_search=ok&portal=residential&partner=skynet&lang=fr&type=keyword&searchtext=&or=tpm_google_home&a=googlebel&keywords=" + 
					name;
		} else {
			queryURL = mNextPageURL;
		}
		
		// Each run of whitespace, as can occur in a stored next-page link, becomes a single %20,
		// e.g. "a \n b" becomes "a%20b".
		String newQueryURL = queryURL.replaceAll("\\s+","%20");

		// create an url with the query's name
		URL url = new URL(newQueryURL);

		return url;

	}

	public String ExtractResultsFromPage(String pageContent, String subEngine) throws Exception {

		String searchResults = null;
		// find() scans the whole page and only the first match is used.
		Matcher m = GetNoResultsRegExPattern().matcher(pageContent);
		// search for the number of results
		if (m.find() == true) {
			searchResults = GetSearchResults(m.group(1));
		} else {
			// no match for results => no result for the search
			searchResults = "0";
		}
		return searchResults;

	}

	/**
	 * The next link is stored before IsLastPage runs, so the check sees this page's link and the
	 * next GetQueryURL call with a nonzero page fetches it.
	 */
	public boolean ExtractURLsFromPage(String pageContent, java.util.ArrayList list, String subEngine) throws Exception {

		// extract all the URLs found in the page
		GetURLsFromPage(pageContent, list, subEngine);
		// extract the URL for next page
		mNextPageURL = GetNext(pageContent, subEngine);
		// check if is the last page
		return IsLastPage(list.size(), mNextPageURL, subEngine, true);
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetNext(String pageContent, String subEngine) throws Exception {

		// LastPage picks the link using the next-page pattern, and GetNextWithPrefix combines it
		// with kSEURL.
		return GetNextWithPrefix(kSEURL, LastPage(pageContent, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String pageContent, java.util.ArrayList urls, String subEngine) throws Exception {
		// The whole page is scanned, and results are appended to the caller's list.
		GetURLs(urls, pageContent, GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(int numberOfURLsFound, String nextPageURL, String subEngine, boolean test) throws Exception {
		// With test true this returns exactly the two-argument IsLastPage result; with test false
		// it is always true, since a false check becomes !false.
		return IsLastPage(numberOfURLsFound, nextPageURL) ? true : !test;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String subEngine) {
		// A null subEngine uses the shared mImage field. Other names get their own cached entry in
		// mImageObjects, though every entry is loaded from the same kImagePath.
		if (subEngine == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon imageIcon = (ImageIcon)mImageObjects.get(subEngine);

			if (imageIcon == null) {
				imageIcon = GetImageIcon(kImagePath);
				mImageObjects.put(subEngine, imageIcon);
			}
			
			return imageIcon;
		}
	}

	public String GetImageName(String subEngine) {
		return mImagePaths.get(subEngine);
	}
	
	public String GetSubmissionURL(String subEngine) {
		
		return "http://www.google.com/addurl/?continue=/addurl";

	}
	
	public String GetGroupParent(String subEngine) {
		// Only the exact name "Google" gets null; every other name, this engine's own included,
		// gets an empty string.
		if (subEngine.equals("Google")) {
			return null;
		} else {
			return "";
		}
	}
	
	public String GetDescriptionURL(String subEngine)
	{
		return "google.html";
	}
	
	public String GetImageURL(String subEngine)
	{
		return "google.gif";
	}

	/*
	 * Patterns compilation.
	 */
	private Pattern GetRegExPattern() {
		// The check-then-compile step runs once per class, not per instance; DOTALL lets ".*"
		// cross line breaks in the HTML.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
    	if ( mNextRegEx == null) {
    		mNextRegEx = Pattern.compile( kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    	}
    	return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if ( mNoResultsRegEx == null) 
		{
			mNoResultsRegEx = Pattern.compile( kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		}
    	return mNoResultsRegEx;
	}

}
