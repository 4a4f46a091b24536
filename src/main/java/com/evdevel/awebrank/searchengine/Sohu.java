/*
 * Builds search URLs for one Chinese-language sub-engine and parses its HTML result pages with
 * four shared, lazily compiled regular expressions. The query name is GBK-encoded, and GetEncoding
 * also reports "gbk" to the link extractor. ExtractURLsFromPage collects result links, preferring
 * the page text after a marker script test. It then stores the next-page link in mNextPageURL for
 * GetQueryURL to reuse on nonzero pages. ExtractResultsFromPage pulls the hit count from the
 * result bar, giving "0" when the bar is not found.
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
 *         Sohu search engine.<br>The search engine generates a search URL and
 *         can be queried for all parts that compose a result page: number of
 *         urls obtained, next page address, urls, etc.
 */

public class Sohu extends SearchEngine implements ISearchEngine, ISearchEngine2,
	ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	// search engine specific parameters
	private static final int	kDefaultResultsPerPage					= 10;
	/**
	 * The leading space is part of what GetName returns.
	 */
	private static final String	kName									= " Sohu";
	private static final String	kImagePath								= "com/evdevel/awebrank/searchengine/sohu.gif";

	// link of a result, with the sogou redirect prefix skipped
	private static final String kRegEx = "<h\\d+>[^\"]*?<a\\s+(?:class=\"\\S+\"\\s+)*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:sogou)[.]\\S+?(?:&url=))*(.*?)\"";
	/**
	 * The optional repeated group eats a redirect prefix on the search host that ends in "&url=",
	 * so group 1 is the target. An optional class attribute before href is allowed.
	 */
	private static Pattern		mRegEx;
	
	// link to the next result page
	private static final String		kNextRegEx = "<a\\s+id=\"*sogou_next\"*\\s+href=\"(.*?)\"";
	/**
	 * The quotes around the id are optional; group 1 is the href of that link.
	 */
	private static Pattern		mNextRegEx;

	// total number of results
	private static final String 			kNoResultsRegEx 		= "<div\\s+id=\"result-bar\">\\s+<span>.*?\\s+(.*?)\\s+.*?[(](?:[^\"]*?)[)]";
	/**
	 * Group 1 is the lazy, whitespace-bounded token after the first word in the result bar's span,
	 * and parenthesised text must follow it.
	 */
	private static Pattern mNoResultsRegEx;
	/**
	 * Holds the pattern built inline in GetUrlFromPageResultPattern; unlike the others, it has no
	 * string constant.
	 */
	private static Pattern	mUrlsResult;													
	
	/**
	 * Has no trailing slash, so GetQueryURL appends "?query=" directly.
	 */
	private static final String			kSEURL									= "http://www.sogou.com/sohu";

	// Constructor of this search engine
	public Sohu() {
		super();

		// adds the sub-search engines (name, image, language, country)
		AddSubSearchEngine("Sohu", "com/evdevel/awebrank/searchengine/sohu.gif", "zh-CN", "cn", false, false, SearchEngine.kGen);
	}

	public String GetDisplayName(String subEngine) {
		return "Sohu";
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
		
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int pageNo, String subEngine) throws MalformedURLException, UnsupportedEncodingException {
		
		// Always starts from the page-0 URL, so mNextPageURL plays no part here.
		URL urlSQ = GetQueryURL(query, 0, subEngine);
		if (urlSQ == null) return null;
		String qs = urlSQ.toString();
		// The offset is (pageNo-1)*10, with no page-1 shortcut: pageNo 1 gives pn=0, and pageNo 3
		// gives pn=20.
		qs += "&pn=" + ((pageNo - 1) * kDefaultResultsPerPage);
		URL urlSQN = new URL(qs);
		return urlSQN;
	}

	public int GetPageAproximationForPosition(int position) {

		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);

	}

	public URL GetQueryURL(Query query, int pageNo, String subEngine) throws MalformedURLException, UnsupportedEncodingException {
		// object representation for the search query
		String queryURL;
		// The name is encoded in GBK, to match GetEncoding.
		String name = URLEncoder.encode(query.GetName(), "gbk");
		// Page 0 builds a fresh URL; other pages reuse the link stored by the last
		// ExtractURLsFromPage call.
		if (pageNo == 0) {
			queryURL = kSEURL + "?query=" + name;
		} else {
			queryURL = mNextPageURL;
		}
		URL url = new URL(queryURL);
		return url;
		
	}

	public String ExtractResultsFromPage(String pageContent, String subEngine) throws Exception {

		String searchResults = null;
		// Only the first match is used; group 1 goes to GetSearchResults.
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
	 * The next link is stored before the last-page check, so that check and the next GetQueryURL
	 * call use this page's link.
	 */
	public boolean ExtractURLsFromPage(String pageContent, ArrayList list, String subEngine) throws Exception {

		// extract all the URLs found in the page
		GetURLsFromPage(pageContent, list, subEngine);
		// extract the URL for next page
		mNextPageURL = GetNext(pageContent, subEngine);
		// check if is the last page
		return IsLastPage(list.size(), mNextPageURL, subEngine, false);
	}

	public String GetNext(String pageContent, String subEngine) throws Exception {

		// LastPage applies the next-page pattern, and GetNextWithPrefix combines the result with
		// kSEURL.
		return GetNextWithPrefix(kSEURL, LastPage(pageContent, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String pageContent, ArrayList urls, String subEngine) throws Exception {
		// Matching is restricted to the text between the "if(excl_Agnt == false)" test and </html>
		// when it is present; otherwise the whole page is scanned.
		Matcher m = GetUrlFromPageResultPattern().matcher(pageContent);
		if(m.find() == true) {
			GetURLs(urls, m.group(1), GetRegExPattern(), GetEncoding());	
		} else {
			GetURLs(urls, pageContent, GetRegExPattern(), GetEncoding());	
		}
	}

	public boolean IsLastPage(int numberOfURLsFound, String nextPageURL, String subEngine, boolean test) throws Exception {
		// The test flag is ignored, so the result is always the two-argument check.
		return IsLastPage(numberOfURLsFound, nextPageURL);
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String subEngine) {
		// Null uses the shared mImage; other names get a cached icon in mImageObjects, all from
		// kImagePath.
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

	public String GetEncoding() {
		return "gbk";
	}

	public String GetImageName(String subEngine) {
		return mImagePaths.get(subEngine);
	}

	/*
	 * Patterns compilation.
	 */
	private Pattern GetRegExPattern() {
		// Compiled once into the static field and shared by all instances; CASE_INSENSITIVE also
		// covers upper-case tags.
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

	private Pattern GetUrlFromPageResultPattern() {
		if ( mUrlsResult == null) 
		{
			// DOTALL lets group 1 span every line up to the first </html> after the marker.
			mUrlsResult = Pattern.compile( "if[(]excl_Agnt\\s+==\\s+false[)](.*?)</html>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		}
    	return mUrlsResult;
	}

}
