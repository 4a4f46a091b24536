/*
 * Builds search URLs for one English-language sub-engine whose host is kSEURL, and parses its HTML
 * result pages with four shared, lazily compiled regular expressions. The first URL comes from the
 * UTF-8-encoded query name. ExtractURLsFromPage gathers result links, preferably from the
 * web-results block that ends before the sponsored section. It then stores a URL-decoded next-page
 * link in mNextPageURL, which GetQueryURL reuses for any nonzero page. ExtractResultsFromPage
 * reads the total hit count, giving "0" when the count text is absent.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/** <dt>Purpose: <dd>
 *         Skyrock search engine.<br>The search engine generates a search URL and
 *         can be queried for all parts that compose a result page: number of
 *         urls obtained, next page address, urls, etc.
 */

public class Skyrock extends SearchEngine implements ISearchEngine, ISearchEngine2,
	ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	// search engine specific parameters
	private static final int	kDefaultResultsPerPage					= 10;
	/**
	 * The leading space is part of what GetName returns; GetDisplayName has none.
	 */
	private static final String	kName									= " Skyrock";
	private static final String	kImagePath								= "com/evdevel/awebrank/searchengine/us.gif";

	// link of a result, with the yahoo redirect prefix skipped
	private static final String kRegEx = "<li>\\s+<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/[*][*]|%3Fu=))*(.*?)\"\\s+target=\"_top\">";
	private static Pattern		mRegEx;

	// web results block, without the sponsored results
	private static final String kOmitSponsoredRegEx = "<html.*<div\\s+id=\"yst\\-web\\-results\">\\s+<h1>Web\\s+Search\\s+Results(.*?)Sponsor\\s+Results";
	/**
	 * Group 1 is the text between the "Web Search Results" heading and "Sponsor Results". Matching
	 * only inside it keeps sponsored links out.
	 */
	private static Pattern 	mOmitSponsoredRegEx;

	// link to the next result page
	private static final String			kNextRegEx = "<html.*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/[*][*]))*(.*?)\">Next";
	private static Pattern		mNextRegEx;

	// total number of results
	private static final String kNoResultsRegEx 		= "<html.*Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+for";
	/**
	 * Group 1 is the text inside the <strong> tag that holds the approximate total.
	 */
	private static Pattern 		mNoResultsRegEx;

	private static final String	kSEName									= "Skyrock";
	/**
	 * Ends in '/', so the path appended in GetQueryURL starts without one.
	 */
	private static final String	kSEURL									= "http://uk.yhs.search.yahoo.com/";

	// Constructor of this search engine
	public Skyrock() {
		super();

		// Registers the only sub-engine; the property and image getters look it up by the key
		// "Skyrock".
		AddSubSearchEngine("Skyrock", "com/evdevel/awebrank/searchengine/us.gif", "en", "us", false, false, SearchEngine.kGen);

	}

	public String GetDisplayName(String subEngine) {
		return "Skyrock";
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
		
		// Built once from the keys of mImagePaths and then cached for later calls.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int pageNo, String subEngine) throws MalformedURLException, UnsupportedEncodingException {

		// Always starts from the page-0 URL, so the stored next-page link plays no part here.
		URL urlSQ = GetQueryURL(query, 0, subEngine);
		
		if (urlSQ == null) return null;

		// the above URL (on page 0) was returned
		if (pageNo <= 1) return urlSQ;

		String qs = urlSQ.toString();
		// Example: pageNo 2 gives start=(2-1)*10=10, and pageNo 4 gives start=30.
		qs += "&start=" + ((pageNo - 1) * kDefaultResultsPerPage);

		URL urlSQN = new URL(qs);

		return urlSQN;
	}

	public int GetPageAproximationForPosition(int position) {

		// Page size 10 is the one used to build start offsets above.
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);

	}

	public URL GetQueryURL(Query query, int pageNo, String subEngine) throws MalformedURLException, UnsupportedEncodingException {

		// object representation for the search query
		String queryURL;
		
		// Spaces in the query become '+', and other reserved characters become UTF-8 percent
		// escapes.
		String name = URLEncoder.encode(query.GetName(), "UTF-8");
		if (pageNo == 0) {
			// Page 0 always gives a fresh search URL with the encoded name at the end.
			queryURL = kSEURL + "iframe/search?fr=yhs-sky&amp;partnerid=yhs-sky&amp;p=" + name;
		} else {
			// Reuses the link GetNext stored during the last parse, which already has spaces
			// turned into '+', so no whitespace replacement follows.
			queryURL = mNextPageURL;
		}

		// create an url with the query's name
		URL url = new URL(queryURL);

		return url;

	}

	public String ExtractResultsFromPage(String pageContent, String subEngine) throws Exception {

		String searchResults = null;
		// Only the first match counts; group 1 goes to GetSearchResults for conversion.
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
	 * The next link is stored before the last-page check, so both that check and the following
	 * GetQueryURL call see this page's link.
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
		
		// LastPage applies the next-page pattern; when nothing usable comes back, the method
		// returns "" rather than null.
		String next = LastPage(pageContent, GetNextRegExPattern());
		
		if ( next == null || next.length() == 0 )
		{
			return "";
		} else {
			// Decoding turns escapes such as "%3a" back into characters and '+' into a space.
			// Spaces are then made '+' again, e.g. "a%20b+c" becomes "a b c" and then "a+b+c".
			next = URLDecoder.decode(next, "UTF-8");
    		next = next.replaceAll(" ", "+");
    		return next;
		}
	}

	public void GetURLsFromPage(String pageContent, java.util.ArrayList urls, String subEngine) throws Exception {
		
		// The web-results block is tried first.
		Matcher m = GetOmitSponsoredRegExPattern().matcher(pageContent);
		// restrict the search to the web results, if found
		if (m.find() == true) {
			// Only group 1 is scanned, so links after "Sponsor Results" are not collected.
			GetURLs(urls, m.group(1), GetRegExPattern(), GetEncoding());	
		} else {
			// Without the block, the whole page is scanned.
			GetURLs(urls, pageContent, GetRegExPattern(), GetEncoding());
		}
	}

	public boolean IsLastPage(int numberOfURLsFound, String nextPageURL, String subEngine, boolean test) throws Exception {
		// Test true returns the two-argument result unchanged; test false always returns true.
		return IsLastPage(numberOfURLsFound, nextPageURL) ? true : !test;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String subEngine) {
		// Null uses the shared mImage; other names cache their own icon in mImageObjects, all
		// loaded from kImagePath.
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
		// Returns null only for "Google", and an empty string for any other name.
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
		// Compiled on first call into the static field and shared by all instances; DOTALL lets
		// ".*" span lines.
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegEx;
	}
	
	private Pattern GetOmitSponsoredRegExPattern() {
    	if ( mOmitSponsoredRegEx == null) {
    		mOmitSponsoredRegEx = Pattern.compile( kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    	}
    	return mOmitSponsoredRegEx;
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
