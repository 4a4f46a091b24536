/*
 * Builds Eniro web-search URLs and parses Eniro result pages for three sub-engines, "Eniro",
 * "Eniro.fi" and "Eniro.dk", which differ in host, URL layout and the pattern for reading the hit
 * count. A caller gets the first page with GetQueryURL and results-per-page 0, then hands each
 * fetched page to ExtractURLsFromPage. That method collects result links and stores the page's
 * "next" link in mNextPageURL. A later GetQueryURL call with a nonzero value returns that stored
 * link, so page fetches must follow parse calls in order. All regexes are compiled lazily into
 * static fields shared by every instance.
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

/**
 * Super class for all Eniro search engines
 */
public class Eniro extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4 {

	/**
	 * Page size used both for the "stq" start offset and for turning a rank position into a page
	 * estimate.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Eniro Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/eniro.gif";
	/**
	 * Captures the href of the h4 link in a list item that directly follows "<ul>" or a closing
	 * "</li>", that is, each organic result entry.
	 */
	private static final String kRegEx = "(?:<ul>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"";
	private static Pattern mRegEx = null;
	private static final String kNextRegEx = "<a\\s+href=\"([^\"]*?)\"><span\\s+class=\"next\">";
	private static Pattern mNextRegEx = null;
	/**
	 * Swedish hit count: captures the text between a closing span or h2 and the word
	 * "tr&auml;ffar", with the page required to start at an "<html" tag.
	 */
	private static final String kNoResultsRegEx = "<html.*\\s+(?:</span>|<h2>)\\s+(.*?)\\s+tr&auml;ffar";
	private static Pattern mNoResultsRegEx = null;
	private static final String kNoResultsRegExFi = "class=\"result\\s+clearfix\">\\s+<h2>\\s+(.*?)\\s+osumaa";
	private static Pattern mNoResultsRegExFi = null;
	private static final String kNoResultsRegExDk = "class=\"result\\s+clearfix\">\\s+<h2>\\s+(.*?)\\s+resultater";
	private static Pattern mNoResultsRegExDk = null;
	/**
	 * Captures the web-hits block up to the paging div or the bottom sponsored-links div, so links
	 * after that point are not collected.
	 */
	private static final String kOmitSponsoredRegEx = "<div\\s+id=\"web[-]hits\">(.*?)(?:<div\\s+class=\"paging\">|<div\\s+class=\"sponsored[-]links\\s+sponsored[-]links[-]bottom\">)";
	private static Pattern mOmitSponsoredRegEx = null;

	private static final String kSEURL = "http://www.eniro.se";
	private static final String kSEURLFi = "http://www.eniro.fi";
	private static final String kSEURLDk = "http://www.eniro.dk";

	private static final String kEniro = "Eniro";
	private static final String kEniroFinland = "Eniro.fi";
	private static final String kEniroDenmark = "Eniro.dk";

	public Eniro() {
		// These three names are the keys the URL and parsing methods compare against with equals,
		// so renaming one here changes which host and pattern it gets.
		AddSubSearchEngine(kEniro, kImagePath, "sv", "se", false, false, kGen);
		AddSubSearchEngine(kEniroFinland, "com/evdevel/awebrank/searchengine/fi.gif", "fi", "fi", false, true, kGen);
		AddSubSearchEngine(kEniroDenmark, "com/evdevel/awebrank/searchengine/dk.gif", "da", "dk", false, true, kGen);
	}

	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}

	//overridden from ISearchEngine2

	public URL GetQueryURL1(Query inQuery, int inResultsPerPage, String inSubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {

		// If the lookup returns null, the raw name is used with option 0, which selects the world
		// search branch of GetQueryURL.
		SENameOption seno = GetSearchEngineNameAndSearchOption(inSubSearchEngine);
		return GetQueryURL(inQuery, inResultsPerPage, seno == null ? inSubSearchEngine : seno.mSEName, seno == null ? 0 : seno.mOption);
	}

	//overridden from ISearchEnginePageN

	public URL GetQueryURLForPageN1(Query inQuery, int inResultsPerPage, String inSubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {

		SENameOption seno = GetSearchEngineNameAndSearchOption(inSubSearchEngine);
		return GetQueryURLForPageN(inQuery, inResultsPerPage, seno == null ? inSubSearchEngine : seno.mSEName, seno == null ? 0 : seno.mOption);
	}

	//overridden from ISearchEngineParser 

	public String GetNext1(String inPageText, String inSubSearchEngine) throws Exception {

		// Resolves the sub-engine identifier to a plain engine name before delegating, so the host
		// and pattern choice in GetNext sees "Eniro", "Eniro.fi" or "Eniro.dk".
		String se = GetSearchEngineName(inSubSearchEngine);
		return GetNext(inPageText, se);
	}

	public String ExtractResultsFromPage1(String inPageText, String inSubSearchEngine) throws Exception {

		String se = GetSearchEngineName(inSubSearchEngine);
		return ExtractResultsFromPage(inPageText, se);
	}

	public void GetURLsFromPage1(String inPageText, ArrayList ioURLs, String inSubSearchEngine) throws Exception {

		String se = GetSearchEngineName(inSubSearchEngine);
		GetURLsFromPage(inPageText, ioURLs, se);
	}

	//my methods

	public String GetDisplayName(String inAppName) {

		String o = GetDisplayName1(inAppName);
		// Only the first language and country entries are appended to the name.
		return AddLanguageCountryToDisplayName(o, inAppName, GetLanguage(inAppName)[0], GetCountry(inAppName)[0]);
	}

	public String GetDisplayName1(String inAppName) {

		String o = null;

		// kName has no leading space, so this takes the text before the first space, "Eniro".
		String s = kName.startsWith(" ") ? kName.substring(1) : kName.substring(0, kName.indexOf(" "));
		// A dotted name such as "Eniro.fi" is rebuilt from "Eniro" and its first country. A plain
		// name such as "Eniro" is returned unchanged.
		if (inAppName.indexOf(".") != -1)
			o = GetDisplayName(s, GetCountry(inAppName)[0]);
		else
			o = inAppName;
		return o;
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

		// Built once from the keys of mImagePaths and cached, so sub-engines added afterwards do
		// not appear. The order is that of the enumeration.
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

	//overridden from ISearchEnginePageN

	public URL GetQueryURLForPageN(Query inQuery, int inResultsPerPage, String inSubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {

		return GetQueryURLForPageN(inQuery, inResultsPerPage, inSubSearchEngine, GetSECountryLanguageOption(this, inSubSearchEngine));
	}

	/**
	 * The page number arrives in inResultsPerPage. Passing 0 to GetQueryURL forces a freshly built
	 * first-page URL instead of the stored next-page link.
	 */
	public URL GetQueryURLForPageN(Query inQuery, int inResultsPerPage, String inSubSearchEngine, int inOption) throws MalformedURLException, UnsupportedEncodingException {

		URL uBase = GetQueryURL(inQuery, 0, inSubSearchEngine, inOption);
		if (uBase == null)
			return null;

		// Page 1 (or less) needs no offset and gets the plain first-page URL.
		if (inResultsPerPage <= 1)
			return uBase;

		String sBase = uBase.toString();
		// The offset counts skipped results: page 3 gives (3 - 1) * 10 = "&stq=20".
		sBase += "&stq=" + (inResultsPerPage - 1) * kDefaultResultsPerPage;
		URL queryURL = new URL(sBase);
		return queryURL;
	}

	public int GetPageAproximationForPosition(int inPosition) {

		return GetPageAproximationForPosition(inPosition, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query inQuery, int inResultsPerPage, String inSubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {

		return GetQueryURL(inQuery, inResultsPerPage, inSubSearchEngine, GetSECountryLanguageOption(this, inSubSearchEngine));
	}

	public URL GetQueryURL(Query inQuery, int inResultsPerPage, String inSubSearchEngine, int inOption) throws MalformedURLException, UnsupportedEncodingException {

		// The query is percent-encoded as ISO-8859-1 to match the site encoding, so "ö" becomes
		// %F6 rather than a two-byte UTF-8 sequence.
		String query = URLEncoder.encode(inQuery.GetName(), "ISO-8859-1");
		String searchURL = null;
		String searchEngineHost = kSEURL;
		// Any name other than the Finnish or Danish one falls back to the Swedish host.
		if (inSubSearchEngine.equals(kEniroFinland)) 
			searchEngineHost = kSEURLFi;
		else if (inSubSearchEngine.equals(kEniroDenmark)) 
			searchEngineHost = kSEURLDk;

		// Zero means "build the first page". Any other value returns the next-page link saved by
		// the last ExtractURLsFromPage call.
		if (inResultsPerPage == 0) {
			// Option 1 asks for local results ("what=web_local"); any other option searches the
			// whole web. The Danish site gets a different parameter order with an extra "adpage"
			// field.
			if (inOption == 1) {
				// the country search
				if (inSubSearchEngine.equals(kEniroDenmark)) 
					searchURL = searchEngineHost + "/query?hpp=&ax=&lang=&adpage=&search_word=" + query + "&what=web_local";
				else
					searchURL = searchEngineHost + "/query?hpp=&ax=&search_word=" + query + "&lang=&what=web_local";
			} else { 
				// the world search
				if (inSubSearchEngine.equals(kEniroDenmark)) 
					searchURL = searchEngineHost + "/query?hpp=&ax=&lang=&adpage=&search_word=" + query + "&what=web";
				else
					searchURL = searchEngineHost + "/query?hpp=&ax=&search_word=" + query + "&what=web";
			}
		} else
			searchURL = mNextPageURL;
		URL queryURL = new URL(searchURL);
		return queryURL;
	}

	//overridden from ISearchEngineResults

	public String ExtractResultsFromPage(String inPageText, String inSubSearchEngine) throws Exception {
		Pattern noResultsRegExPattern = null;
		// Each sub-engine words its hit count in its own language. Any name that is neither
		// "Eniro" nor "Eniro.fi" gets the Danish pattern.
		if (inSubSearchEngine.equals(kEniro))
			noResultsRegExPattern = GetNoResultsRegExPattern();
		else if (inSubSearchEngine.equals(kEniroFinland))
			noResultsRegExPattern = GetNoResultsRegExFiPattern();
		else 
			noResultsRegExPattern = GetNoResultsRegExDkPattern();

		Matcher m = noResultsRegExPattern.matcher(inPageText);

		// The captured text before the count word is handed to GetSearchResults. A page without a
		// match reports "0".
		if (m.find()) {
			String nres = m.group(1);
			return GetSearchResults(nres);
		}
		return "0";
	}

	//overridden from ISearchEngineParser

	public boolean ExtractURLsFromPage(String inPageText, ArrayList ioURLs, String inSubSearchEngine) throws Exception {

		GetURLsFromPage(inPageText, ioURLs, inSubSearchEngine);
		// Overwrites the stored link on every page, so the next nonzero GetQueryURL call follows
		// exactly this page.
		mNextPageURL = GetNext(inPageText, inSubSearchEngine);
		// The four-argument overload below ignores its last two arguments, so only the link count
		// and the next link decide.
		return IsLastPage(ioURLs.size(), mNextPageURL, inSubSearchEngine, false);
	}

	public String GetNext(String inPageText, String inSubSearchEngine) throws Exception {
		// The next href is prefixed with the host of the same sub-engine, so paging stays on the
		// right national domain.
		if (inSubSearchEngine.equals(kEniroFinland))
			return GetNextWithPrefix(kSEURLFi, LastPage(inPageText, GetNextRegExPattern()));
		else if (inSubSearchEngine.equals(kEniroDenmark))
			return GetNextWithPrefix(kSEURLDk, LastPage(inPageText, GetNextRegExPattern()));
		else
			return GetNextWithPrefix(kSEURL, LastPage(inPageText, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String inPageText, ArrayList ioURLs, String inSubSearchEngine) throws Exception {

		// When the web-hits block is found, links are collected only from it; otherwise the whole
		// page is scanned.
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(inPageText);
		if (matcher.find()) {
			inPageText = matcher.group(1);
			GetURLs(ioURLs, inPageText, GetRegExPattern(), "ISO-8859-1");
		} else {
			GetURLs(ioURLs, inPageText, GetRegExPattern(), "ISO-8859-1");
		}
	}

	public boolean IsLastPage(int urlCount, String inNextPageURL, String inPageText, boolean inIsLazyScan) throws Exception {

		return IsLastPage(urlCount, inNextPageURL);
	}

	//overridden from ISearchEngine 

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String inAppName) {

		// A null name means the engine group. Its icon is cached in mImage, while named
		// sub-engines each get their own cache entry in mImageObjects, all loaded from kImagePath.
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
		return "ISO-8859-1";
	}

	public String GetImageName(String inAppName) {

		return mImagePaths.get(inAppName);
	}

	//overridden from ISubmitter 

	public String GetSubmissionURL(String inAppName) {

		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String inAppName) {

		// Any name other than "Google" reports "Google" as its group parent.
		return inAppName.equals("Google") ? null : "Google";
	}

	public String GetDescriptionURL(String inAppName) {

		return "eniro.html";
	}

	public String GetImageURL(String inAppName) {

		return "eniro.gif";
	}

	//my methods

	private Pattern GetRegExPattern() {
		// Compiled on first use. DOTALL lets ".*?" cross line breaks in the HTML, and
		// CASE_INSENSITIVE tolerates tag case changes.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}

	private Pattern GetNoResultsRegExFiPattern() {
		if (mNoResultsRegExFi == null)
			mNoResultsRegExFi = Pattern.compile(kNoResultsRegExFi, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegExFi;
	}

	private Pattern GetNoResultsRegExDkPattern() {
		if (mNoResultsRegExDk == null)
			mNoResultsRegExDk = Pattern.compile(kNoResultsRegExDk, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegExDk;
	}

	private Pattern GetOmitSponsoredRegExPattern() {

		if (mOmitSponsoredRegEx == null)
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mOmitSponsoredRegEx;
	}
}
