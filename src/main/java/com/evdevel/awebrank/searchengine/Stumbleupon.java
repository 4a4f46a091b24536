/*
 * Fetches the Stumbleupon tag page for a search word and pulls result links from it with one
 * regular expression, for one sub-engine registered in the constructor. Methods ending in 1 accept
 * a combined name, split it with GetSearchEngineNameAndSearchOption or GetSearchEngineName, and
 * forward to the plain methods. The plain URL builders without an option look it up with
 * GetSECountryLanguageOption instead. GetNext returns null and IsLastPage always answers true, so
 * ExtractURLsFromPage ends each search after the first page it parses.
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

public class Stumbleupon extends SearchEngine implements ISearchEngine, ISearchEngine2, 
									ISearchEnginePageN, ISearchEngineParser,
									ISubmitter, ISearchEngine4{
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Stumbleupon Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/uk.gif";
	/**
	 * A non-capturing group skips the thumbnail dd block, so group 1 is the href of the following
	 * dt anchor marked rel="nofollow" and target="_blank".
	 */
	private static final String kRegEx = "<dd\\s+class=\"thumbnail\\s+textCenter\"><a\\s+href=(?:.*?)</a></dd>\\s+<dt><a\\s+href=\"(.*?)\"\\srel=\"nofollow\"\\s+target=\"_blank\">";

	private static Pattern mRegEx;
	
	private static final String kSEURL = "http://www.stumbleupon.com"; 
	
	public Stumbleupon() {
		super();
		AddSubSearchEngine("Stumbleupon", kImagePath, "en", "uk", false, false, kGen);
	}
	public void Init(){
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	public URL GetQueryURL1(Query query, int nPage, String seName) throws MalformedURLException,
			UnsupportedEncodingException {
		SearchEngine.SENameOption seco = GetSearchEngineNameAndSearchOption(seName);
		// When the name cannot be split, the whole name is passed on with option 0.
		return GetQueryURL(query, nPage, seco == null ? seName : seco.mSEName, seco == null ? 0 : seco.mOption);
	}
	
	public URL GetQueryURLForPageN1(Query word, int nPage, String seName)
			throws MalformedURLException, UnsupportedEncodingException {
		SearchEngine.SENameOption seco = GetSearchEngineNameAndSearchOption(seName);
		return GetQueryURLForPageN(word, nPage, seco == null ? seName : seco.mSEName, seco == null ? 0 : seco.mOption);
	}
	
	public String GetNext1(String strPage, String seName) throws Exception {
		return GetNext(strPage, GetSearchEngineName(seName));
	}
	
	/**
	 * Always null, so no hit count is read from Stumbleupon pages.
	 */
	public String ExtractResultsFromPage1(String nextPage, String seName) throws Exception {
		return null;
	}
	
	public void GetURLsFromPage1(String page, ArrayList links, String seName)
			throws Exception {
		GetURLsFromPage(page, links, GetSearchEngineName(seName));
	}
	
	/**
	 * Uses only the first language and country from the engine's properties, so both arrays must
	 * hold at least one entry.
	 */
	public String GetDisplayName(String engineName){
		return AddLanguageCountryToDisplayName(GetDisplayName1(engineName), 
				engineName, GetLanguage(engineName)[0], GetCountry(engineName)[0]);
	}
	
	public String GetDisplayName1(String seName) {
		return "Stumbleupon";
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
	 * Built once from the mImagePaths keys and cached, so later registrations are not listed.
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

	public URL GetQueryURLForPageN(Query word, int nPage, String seName)
			throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURLForPageN(word, nPage, seName, GetSECountryLanguageOption(this, seName));
	}
	@Override
	public URL GetQueryURLForPageN(Query word, int nPage, String seName,
			int option) throws MalformedURLException, UnsupportedEncodingException {
		URL queryURL = GetQueryURL(word, 0, seName, option);

		if (queryURL == null) {
			return null;
		}

		if (nPage <= 1){
			return queryURL;
		}

		// The tag URL normally has no query part, so the offset begins with "?"; a URL that
		// already has one gets "&" instead.
		String  queryString = queryURL.toString();

		// Example: nPage 3 gives "stq=20" ((3 - 1) × 10).
		queryString += (queryURL.getQuery() == null ? "?" : "&") + "stq=" + ((nPage - 1) * kDefaultResultsPerPage);

		return new URL(queryString);
	}

	@Override
	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query word, int nPage, String seName)
			throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(word, nPage, seName, GetSECountryLanguageOption(this, seName));
	}
	public URL GetQueryURL(Query word, int nPage, String seName,
			int option) throws MalformedURLException, UnsupportedEncodingException {
		String  url, queryString;
		// Encoded as ISO-8859-1, the same charset GetEncoding reports and GetURLsFromPage passes
		// to GetURLs.
		queryString = URLEncoder.encode(word.GetName(), "ISO-8859-1");
		url = kSEURL;

		//if we need the first page, search by tag
		if (nPage == 0) {
			url +="/tag/"+queryString;
			
		}else {
			url = mNextPageURL;
		}
		return new URL(url);
	}
	
	public boolean ExtractURLsFromPage(String nextPage, ArrayList links,
			String seName) throws Exception {
		
		GetURLsFromPage(nextPage, links, seName);
		// GetNext yields null here, so mNextPageURL is cleared after every parsed page, and
		// IsLastPage reports true whatever the link count.
		mNextPageURL = GetNext(nextPage, seName);
		return IsLastPage(links.size(), mNextPageURL, seName, false);
	}

	public String GetNext(String strPage, String seName) throws Exception {
		return null;
	}

	public void GetURLsFromPage(String page, ArrayList links, String seName)
	throws Exception {
		GetURLs(links, page, GetRegExPattern(), "ISO-8859-1");
	}

	@Override
	public boolean IsLastPage(int numberOfLinks, String nextPage, String seName,
			boolean hasNext) throws Exception {
		return true;
	}
	
	public String GetName() {
		return kName;
	}

	/**
	 * A null name shares one lazily loaded icon in mImage, while each named request gets its own
	 * icon cached in mImageObjects, all from the same image path.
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
		return "ISO-8859-1";
	}
	public String GetImageName(String engineName) {
		return mImagePaths.get(engineName);
	}
	public String GetSubmissionURL(String engineName) {
		return null;
	}
	public String GetGroupParent(String engineName) {
		return "Google";
	}
	public String GetDescriptionURL(String engineName) {
		return "Stumbleupon.html";
	}
	public String GetImageURL(String engineName) {
		return "Stumbleupon.gif";
	}

	/**
	 * Compiled once, case-insensitive and DOTALL, into the static field shared by all instances.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx != null) {
			return mRegEx;
		}

		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

}
