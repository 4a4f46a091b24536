/*
 * Queries the Suomi24 partner search served from eniro.fi and pulls result links, the next-page
 * link and the hit count out of the returned HTML. Link extraction first narrows the page to the
 * web-hits block to leave out other entries, then strips highlight markup from each captured URL.
 * The methods ending in 1 split a combined name into sub-engine name and option, and the option
 * picks between web and web-plus-local results when the first URL is built. ExtractURLsFromPage
 * stores the next link in mNextPageURL, which GetQueryURL returns for any non-zero page, so pages
 * must be parsed in order.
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

public class Suomi24 extends SearchEngine implements ISearchEngine, ISearchEngine2, 
							ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4{
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Suomi24 Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/fi.gif";
	/**
	 * Group 1 is the href of an h4 anchor in a list item that either opens the list or follows a
	 * closed item; whitespace before the closing > is required.
	 */
	private static final String kRegEx = "(?:<ul>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"\\s+>";
	/**
	 * Unlike the sponsored-block pattern, this and the other two cached patterns are instance
	 * fields, so each instance compiles its own copy.
	 */
	private Pattern mRegEx;
	/**
	 * Group 1 is the content of the web-hits div up to the first </ul> followed by </div>; the
	 * lazy group keeps it from running on into a later list.
	 */
	private static final String kOmitSponsoredRegEx = "<div\\s+id=\"web[-]hits\">(.*?)</ul>\\s+</div>";
	private static Pattern mOmitSponsoredRegEx;
	/**
	 * The greedy <html.* makes the match settle on the last href that directly precedes a span of
	 * class next labelled Seuraava.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><span\\s+class=\"next\">Seuraava";
	private Pattern mNextRegEx;
	/**
	 * Group 1 is the text between the heading's leading words and "osumaa </h2>"; the greedy start
	 * picks the last such heading in the page.
	 */
	private static final String kNoResultsRegEx = "<html.*(?:<h2>|</span>)(?:\\s+[^\"]*?)\\s+(.*?)\\s+osumaa\\s+</h2>";
	private Pattern mNoResultsRegEx;
	
	private static final String kSEURL = "http://www.eniro.fi";
	
	public Suomi24() {
		super();
		AddSubSearchEngine("Suomi24", kImagePath, "fi", "fi", true, false, kGen);
	}
	public void Init(){
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	public URL GetQueryURL1(Query query, int nPage, String seName) throws MalformedURLException,
			UnsupportedEncodingException {
		SearchEngine.SENameOption seco = GetSearchEngineNameAndSearchOption(seName);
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
	
	public String ExtractResultsFromPage1(String nextPage, String seName) throws Exception {
		return ExtractResultsFromPage(nextPage, GetSearchEngineName(seName));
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
		return "Suomi24";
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

		// The first-page URL already has a query string, so later pages add their offset with "&".
		if (nPage <= 1){
			return queryURL;
		}

		String  queryString = queryURL.toString();

		// The offset is (nPage - 1) × 10. For example, nPage 3 gives "&stq=20".
		queryString += "&stq=" + Integer.toString((nPage - 1) * kDefaultResultsPerPage );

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

		queryString = URLEncoder.encode(word.GetName(), "UTF-8");
		url = kSEURL;
		//if we need the first page of the search
		if (nPage == 0) {			
			// The word is UTF-8 encoded to match GetEncoding, and the empty hpp, ax and lang
			// parameters are sent with no value.
			url += "/query?partnerid=s24&hpp=&ax=&search_word="+queryString+"&lang=";
			//option 2 selects the web plus local search
			if(option == 2){
				url += "&what=web_local";
			}else
				url += "&what=web";
		}
		else {
			//if we need the next page of the search
			url = mNextPageURL; 
		}
		return new URL(url);
	}

	public String ExtractResultsFromPage(String nextPage, String engineName)
	throws Exception {
		Pattern  p = GetNoResultsRegExPattern();
		Matcher m = p.matcher(nextPage);
		String num = null;

		// A page without the count heading gives "0" rather than an error.
		if (m.find()) {
			num = m.group(1);
			return GetSearchResults(num);
		}
		return "0";
	}

	public boolean ExtractURLsFromPage(String nextPage, ArrayList links,
			String seName) throws Exception {

		GetURLsFromPage(nextPage, links, seName);
		// Links come first, then the next link is stored for the following GetQueryURL call with a
		// non-zero page.
		mNextPageURL = GetNext(nextPage, seName);
		return IsLastPage(links.size(), mNextPageURL, seName, false);
	}

	public String GetName() {
		return kName;
	}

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
	public String GetNext(String strPage, String seName) throws Exception {
		// Joins the href that LastPage finds with the next pattern to the site root through
		// GetNextWithPrefix; no space replacement is applied here.
		return GetNextWithPrefix(kSEURL, LastPage(strPage, 
				GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String page, ArrayList links, String seName)
	throws Exception {
		// When the web-hits block is found, only its content is searched and links outside it are
		// left out; otherwise the whole page is scanned.
		Pattern  p = GetOmitSponsoredRegExPattern();
		Matcher m = p.matcher(page);
		if(m.find())
			GetURLs(links, m.group(1), GetRegExPattern(), "UTF-8");
		else
			GetURLs(links, page, GetRegExPattern(), "UTF-8");
		// strip highlighting markup left in the extracted URLs
		ReplaceBInUrls(links);			
	}
	private void ReplaceBInUrls(ArrayList links){
		ArrayList<String> toAdd=new ArrayList<String>();
		for(String url:(ArrayList<String>)links){
			toAdd.add(url.replaceAll("<b>","").replaceAll("</b>","").replaceAll("<wbr>",""));
		}
		while(links.size()>0) links.remove(0);
		links.addAll(toAdd);
	}
	
	@Override
	public boolean IsLastPage(int numberOfLinks, String nextPage, String seName,
			boolean hasNext) throws Exception {
		// The decision rests on the link count and the next URL alone.
		return IsLastPage(numberOfLinks, nextPage);
	}
	public String GetGroupParent(String engineName) {
		return null;
	}

	public String GetDescriptionURL(String engineName) {
		return "google.html";
	}
	public String GetImageURL(String engineName) {
		return "google.gif";
	}
	
	/**
	 * Compiled on first use with case-insensitive and DOTALL flags and cached per object; the
	 * sponsored-block pattern below is cached once per class.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx != null) {
			return mRegEx;
		}

		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	private Pattern GetOmitSponsoredRegExPattern() {
		if (mOmitSponsoredRegEx != null) {
			return mOmitSponsoredRegEx;
		}

		mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mOmitSponsoredRegEx;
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
