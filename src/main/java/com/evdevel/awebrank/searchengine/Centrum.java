/*
 * Builds query URLs for the Centrum search site and scrapes its result pages with three regular
 * expressions that are compiled on first use. A caller gets a URL from GetQueryURL or
 * GetQueryURLForPageN, fetches the page, then hands the HTML to ExtractURLsFromPage. That method
 * collects result links, stores the next-page link in mNextPageURL and reports whether paging
 * should stop. ExtractResultsFromPage reads the total hit count from the same HTML. Because
 * GetQueryURL returns mNextPageURL for any nonzero page, these calls must run in order on one
 * instance. The compiled patterns are static and shared by all instances.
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

public class Centrum extends SearchEngine 
	implements ISearchEngine, 
	ISearchEngine2, 
	ISearchEngineResults, 
	ISearchEnginePageN,
	ISearchEngineParser{
	
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Centrum";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/centrum.gif";
	// url
	private static final String kRegEx =
		"<li\\s+class=\"\"\\s+id=\"p\\d+\">\\s+<h2>\\s+<a[^>]*?\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:centrum)[.]\\S+?(?:url=))*(.*?)\"\\s+>"; //$NON-NLS-1$
	/**
	 * Compiled from kRegEx by GetRegExPattern. When the href is a link through a host containing
	 * ".centrum.", the optional repeated group consumes everything up to and including "url=", so
	 * group 1 holds the target address rather than the whole link. Without such a prefix, group 1
	 * is the full href value.
	 */
	private static Pattern mRegEx = null;
	// next
	private static final String kNextRegEx =
		"<html.*href=\"(.*?)\"\\s+class=\"velky\">"; //$NON-NLS-1$
	/**
	 * With DOTALL, the greedy ".*" after "<html" runs to the end of the page and backtracks, so
	 * group 1 is the href of the last link on the page with class="velky".
	 */
	private static Pattern mNextRegEx = null;
	// no results
	private static final String kNoResultsRegEx =
		"<b>\\d+&ndash;\\d+</b>\\s+z&nbsp;<b>(.*?)</b>\\s+nalezen.ch"; //$NON-NLS-1$
	/**
	 * Group 1 is the total in bold after "z&nbsp;"; the "." in "nalezen.ch" accepts any single
	 * character there.
	 */
	private static Pattern mNoResultsRegEx = null;
	private static final String kSEName = "Centrum"; //$NON-NLS-1$
	private static final String kSEURL = "http://search.centrum.cz"; //$NON-NLS-1$
	
	/**
	 * Registers one sub-engine under kSEName with the shared image, language "cs" and country
	 * "cz".
	 */
	public Centrum() {
		AddSubSearchEngine(kSEName, kImagePath, "cs", "cz", false, false, kGen); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public String GetDisplayName(String subEngineName) {
		return kSEName;
	}

	public String GetCategory(String subEngineName) {
		// Each property getter looks up mProperties by sub-engine name, so it expects a name that
		// the constructor registered.
		return (mProperties.get(subEngineName)).getCategory();
	}	

	public String[] GetLanguage(String subEngineName) {
		return (mProperties.get(subEngineName)).getLanguage();  	
	}

	public String[] GetCountry(String subEngineName) {
		return (mProperties.get(subEngineName)).getCountry();  	
	}

	public boolean GetSearchInCountry(String subEngineName) {
		return (mProperties.get(subEngineName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subEngineName) {
		return (mProperties.get(subEngineName)).isSearchInLanguage();
	}	

	/**
	 * The list is built once from the keys of mImagePaths and the same list is returned
	 * afterwards, so image paths added after the first call do not appear. Its order follows the
	 * key enumeration.
	 */
	public ArrayList GetSubSearchEngineList() {
		
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while( enumeration.hasMoreElements() ) {
				Object searchEngine = enumeration.nextElement();
				mSubSearchEngineList.add(searchEngine);
			}
		}
		
		return mSubSearchEngineList;
	}

	/**
	 * Always starts from the page-0 URL rather than mNextPageURL, so any page can be requested
	 * directly without first fetching the ones before it.
	 */
	public URL GetQueryURLForPageN(Query query,	int page, String searchEngine) 	throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(query, 0, searchEngine);

		if (url == null) {
			return null;
		}

		// Pages 1 and below reuse the first-page URL unchanged. Otherwise its "from=1" becomes the
		// page's first result, so page 3 gives "from=21".
		if (page <= 1) {
			return url;
		}

		// The rewrite depends on the literal "?from=1&" that GetQueryURL writes into its page-0
		// URL. If that text changes, replace finds nothing and every page returns the first page's
		// URL.
		String sURL = url.toString();

		// Construct the new url
		String newUrl = sURL.replace("?from=1&", "?from=" + ((page-1) * kDefaultResultsPerPage + 1) + "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return (new URL(newUrl));
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position,kDefaultResultsPerPage);
  	}

	/**
	 * Page 0 builds a fresh URL from the UTF-8 encoded query name. Any other value ignores the
	 * query and returns mNextPageURL, which only ExtractURLsFromPage sets, so that method must
	 * already have run on the previous page.
	 */
	public URL GetQueryURL(Query query, int page, String searchEngine) throws MalformedURLException,UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query.GetName(),"UTF-8"); //$NON-NLS-1$
		String url = kSEURL;
		 
		if(page == 0) { 
			
			url += "/index.php?from=1&q="; //$NON-NLS-1$
			url += encodedQuery;
			url += "&sec=mix&mt=2&offset=3"; //$NON-NLS-1$
			
		} else { 
			
			url = mNextPageURL;

		}
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String originalTXT, String searchEngine)  throws Exception {
		String txt = originalTXT;

		Matcher theMatches = null;
		String searchResults = null;

		// Only the first match counts. Group 1 is handed to GetSearchResults, and a page without
		// the phrase reports the string "0" rather than null.
		theMatches = GetNoResultsRegExPattern().matcher(txt);

		// get the total number of results
		if (theMatches.find()) {
			searchResults = theMatches.group(1);
			searchResults = GetSearchResults(searchResults);
		} else {
			searchResults = "0"; //$NON-NLS-1$
		}

		return searchResults;
	}

	/**
	 * Links are appended first, then mNextPageURL is overwritten from the same page for the next
	 * nonzero-page GetQueryURL call. Passing more=true leaves the stop decision to the inherited
	 * two-argument IsLastPage. urls.size() counts every entry in the list, including any the
	 * caller added earlier.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList urls, String searchEngine) throws Exception {
		GetURLsFromPage(page, urls,searchEngine);
		mNextPageURL = GetNext(page, searchEngine);
		return IsLastPage(urls.size(), mNextPageURL, searchEngine,true);
	}

	public String GetNext(String originalTXT, String searchEngine) throws Exception {
		return GetNextWithPrefix(kSEURL,LastPage(originalTXT,GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String page, ArrayList urls, String searchEngine) throws Exception {
		GetURLs(urls, page, GetRegExPattern(),GetEncoding());
	}

	/**
	 * True when the inherited check is true or when more is false.
	 */
	public boolean IsLastPage(int resultsNum, String nextPage, String searchEngine, boolean more) 	throws Exception {
		return (IsLastPage(resultsNum, nextPage) || !(more));
	}

	public String GetName() {
		return kName;
	}

	/**
	 * A null name returns one icon cached in mImage. Any other name gets its own icon cached in
	 * mImageObjects. Every icon is loaded from the same kImagePath, and repeated calls for a name
	 * reuse the first load.
	 */
	public ImageIcon GetImage(String subEngineName) {
		if(subEngineName == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		// for subsearch engines
		ImageIcon image = (ImageIcon)mImageObjects.get(subEngineName);
		if(image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(subEngineName, image);
		}
		return image;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String subEngineName) {
		return mImagePaths.get(subEngineName);
	}

	public String GetSubmissionURL(String subEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String subEngineName) {
		return subEngineName.equals("Google") ? null: "";
	}

	public String GetDescriptionURL(String subEngineName) {
		return "google.html";
	}

	public String GetImageURL(String subEngineName) {
		return "google.gif";
	}
			
	// get the pattern with which we find the entries
	private Pattern GetRegExPattern() {

	// Compiled case-insensitive with DOTALL so that ".", ".*?" and "\s+" can cross line breaks.
	// The static field means the first call from any instance compiles it for all.
	if (mRegEx == null) {
		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {

	if (mNextRegEx == null) {
		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {

	if (mNoResultsRegEx == null) {
		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
