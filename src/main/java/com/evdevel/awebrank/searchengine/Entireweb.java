/*
 * Builds Entireweb web-search URLs and parses its result pages for a single English/US sub-engine,
 * with queries encoded as UTF-8. GetQueryURL with 0 builds the first page; each call of
 * ExtractURLsFromPage collects result links and stores the page's "Next" link in mNextPageURL. A
 * later GetQueryURL call with a nonzero value returns that stored link. Direct page jumps instead
 * append an "of" offset computed from the page number. Regexes compile lazily into static fields
 * shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Super class for all Entireweb search engines
 */
public class Entireweb extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter {

	private static final int kDefaultResultsPerPage = 10;
	/**
	 * Returned as-is by GetName, leading space included.
	 */
	private static final String kName = " Entireweb";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/entireweb.gif";
	/**
	 * Matches result anchors with valign top and a class attribute, quotes optional on the valign
	 * value, and captures the href.
	 */
	private static final String kRegEx = "<a\\s+valign=\"*top\"*\\s+class=\"[^>]*?\"*\\s+href=\"(.*?)\">";
	private static Pattern mRegEx = null;
	/**
	 * With DOTALL, the greedy ".*" after "<html" makes the capture the href of the last ">Next"
	 * link on the page.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;

	private static final String kSEURL = "http://www.entireweb.com";

	public Entireweb() {
		AddSubSearchEngine("Entireweb", kImagePath, "en", "us", false, false, kGen);
	}

	//overridden from ISearchEngine 

	public String GetDisplayName(String inAppName) {

		// Fixed name whatever the argument.
		return "Entireweb";
	}

	public String GetCategory(String inAppName) {

		return (mProperties.get(inAppName)).getCategory();
	}

	public String[] GetLanguage(String inAppName) {

		return (mProperties.get(inAppName)).getLanguage();
	}

	public String[] GetCountry(String inAppName) {

		return (mProperties.get(inAppName)).getCountry();
	}

	public boolean GetSearchInCountry(String inAppName) {

		return (mProperties.get(inAppName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String inAppName) {

		return (mProperties.get(inAppName)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				mSubSearchEngineList.add(key);
			}
		}
		return mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query inQuery, int inResultsPerPage, String inSubSearchEngine)
		throws MalformedURLException, UnsupportedEncodingException {

		// Passing 0 forces a fresh first-page URL instead of the stored next-page link.
		URL uBase = GetQueryURL(inQuery, 0, inSubSearchEngine);
		if (uBase == null)
			return null;

		String sBase = uBase.toString();
		// There is no page-1 shortcut here: page 1 gives "&n=10&of=0" and page 4 gives
		// "&n=10&of=30".
		sBase += "&n=10&of=" + (inResultsPerPage - 1) * kDefaultResultsPerPage;
		URL queryURL = new URL(sBase);
		return queryURL;
	}

	public int GetPageAproximationForPosition(int inPosition) {

		return GetPageAproximationForPosition(inPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query inQuery, int inResultsPerPage, String inSubSearchEngine)
		throws MalformedURLException, UnsupportedEncodingException {

		// UTF-8 encoding, so "ö" becomes %C3%B6.
		String query = URLEncoder.encode(inQuery.GetName(), "UTF-8");
		String searchURL;

		// Zero builds the world-wide first-page URL; any other value returns the link saved by the
		// last ExtractURLsFromPage call.
		if (inResultsPerPage == 0) {
			searchURL =  kSEURL + "/query?q=" + query + "&lang=world&region=world";
		} else
			searchURL = mNextPageURL;
		URL queryURL = new URL(searchURL);
		return queryURL;
	}

	public boolean ExtractURLsFromPage(String inPageText, ArrayList ioURLs, String inSubSearchEngine)
		throws Exception {

		GetURLsFromPage(inPageText, ioURLs, inSubSearchEngine);
		mNextPageURL = GetNext(inPageText, inSubSearchEngine);
		// Passes true for lazy scan so the overload below defers to the base count-and-link test.
		return IsLastPage(ioURLs.size(), mNextPageURL, inSubSearchEngine, true);
	}

	public String GetNext(String inPageText, String inSubSearchEngine) throws Exception {

		return GetNextWithPrefix(kSEURL, LastPage(inPageText, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String inPageText, ArrayList ioURLs, String inSubSearchEngine) throws Exception {

		GetURLs(ioURLs, inPageText, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int urlCount, String inNextPageURL, String inPageText, boolean inIsLazyScan)
		throws Exception {

		// When inIsLazyScan is false the result is always true, so such a scan stops after one
		// page.
		return IsLastPage(urlCount, inNextPageURL) || inIsLazyScan == false;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String inAppName) {

		// A null name means the engine group, cached in mImage. Named entries are cached per name
		// in mImageObjects, all from kImagePath.
		if (inAppName == null) //it's a search engine group
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}

		ImageIcon ii = (ImageIcon) mImageObjects.get(inAppName);
		if (ii == null) {
			ii = GetImageIcon(kImagePath);
			mImageObjects.put(inAppName, ii);
		}
		return ii;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String inAppName) {

		return mImagePaths.get(inAppName);
	}

	//overridden from ISubmitter 

	public String GetSubmissionURL(String inAppName) {

		return "http://www.entireweb.com/submit_site/";
	}

	public String GetGroupParent(String inAppName) {

		return null;
	}

	public String GetDescriptionURL(String inAppName) {

		return "entireweb.html";
	}

	public String GetImageURL(String inAppName) {

		return "entireweb.gif";
	}

	//my methods

	private Pattern GetRegExPattern() {
		// Compiled on first use with DOTALL and CASE_INSENSITIVE, then kept in the static field
		// for all later calls.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
}
