/*
 * Builds query URLs for the Voila French search service and pulls result links out of its HTML
 * pages with one case-insensitive regular expression. Every URL method ends in the four-argument
 * GetQueryURL. There, option 0 selects worldwide search and any other option selects the French
 * web. ExtractURLsFromPage runs GetURLsFromPage, stores GetNext's value in mNextPageURL and then
 * asks IsLastPage; with the arguments used there, each parsed page is reported as the last one.
 * The compiled pattern sits in a static field shared by all instances.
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

public class Voila extends SearchEngine implements ISearchEngine,
ISearchEngine2, ISearchEnginePageN, ISearchEngineParser,
ISubmitter, ISearchEngine4{

	private final static int kDefaultResultsPerPage = 10;


	private static final String kName = "Voila Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/voila.gif";

	/**
	 * Group 1 is the result URL. Zero or more redirect prefixes on voila, overture or
	 * search.ke.voila hosts are skipped up to their url marker, and capture stops at the closing
	 * quote or at a plain or encoded rurl or part parameter, which group 2 holds.
	 */
	static final String kRegEx = "<div(?:\\s+lang=\"\\S*\")?><a\\s+class=\"lr_title\"\\s+(?:title=\".*?\"\\s+)*" + //$NON-NLS-1$
	    "href=\"(?:http://\\S+[.](?:voila|overture|search.ke.voila)[.]\\S+?" + //$NON-NLS-1$
	    "(?:%3Furl%3D|&red=|&url=|&yargs=|r\\?url=))*(.*?)(\"|&rurl=|" + //$NON-NLS-1$
	    "%26part%3D|%26rurl%3D)"; //$NON-NLS-1$

	private static Pattern mRegEx;

	public Voila(){
		// Registers a single sub-engine named Voila with language fr and country fr.
		AddSubSearchEngine("Voila", kImagePath, "fr", "fr", false, true, kGen); //$NON-NLS-1$
	}

	public URL GetQueryURL(Query query, int page, String country)
			throws MalformedURLException,UnsupportedEncodingException{
		int flag = GetSECountryLanguageOption(this, country);
		return GetQueryURL(query, page, country, flag);
	}

	public URL GetQueryURL1(Query query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		// When the name has no SENameOption, the name is used unchanged with option 0, the
		// worldwide search.
		SENameOption o = GetSearchEngineNameAndSearchOption(country);
		return GetQueryURL(query, page, o == null ? country : o.mSEName,
				o == null ? 0 : o.mOption);
	}

	public String GetNext1(String currentPageUrl, String engineName)
			throws Exception {
		return GetNext(currentPageUrl, GetSearchEngineName(engineName));
	}

	public URL GetQueryURLForPageN1(Query Query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		SENameOption o = GetSearchEngineNameAndSearchOption(country);
		return GetQueryURLForPageN(Query, page, o == null ? country : o.mSEName,
				o == null ? 0 : o.mOption);
	}

	public URL GetQueryURLForPageN(Query Query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURLForPageN(Query, page, country,
				GetSECountryLanguageOption(this, country));
	}

	public String ExtractResultsFromPage1(String html, String engineName)
			throws Exception {
		// The result count is always "0"; the HTML is not inspected.
		return "0"; //$NON-NLS-1$
	}

	public void GetURLsFromPage1(String html, ArrayList results,
			String engineName) throws Exception {
		GetURLsFromPage(html, results, GetSearchEngineName(engineName));
	}

	public void Init(){
		InitCountryLanguage(mImagePaths, mProperties);
	}

	public String GetDisplayName(String country){
		String language = GetLanguage(country)[0];
		String country1 = GetCountry(country)[0];
		return AddLanguageCountryToDisplayName("Voila", country, language, country1); //$NON-NLS-1$
	}

	public String GetCategory(String country){
		return (mProperties.get(country)).getCategory();
	}

	public String[] GetLanguage(String country){
		return (mProperties.get(country)).getLanguage();
	}

	public String[] GetCountry(String country){
		return (mProperties.get(country)).getCountry();
	}

	public boolean GetSearchInCountry(String country){
		return (mProperties.get(country)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String country){
		return (mProperties.get(country)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList(){
		// Filled once from the keys of mImagePaths and then cached, so sub-engines added after the
		// first call are not listed.
		if (mSubSearchEngineList == null){
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements()){
				mSubSearchEngineList.add(en.nextElement());
			}
		}
		return mSubSearchEngineList;

	}

	public URL GetQueryURLForPageN(Query Query, int page, String country, int Option)
			throws MalformedURLException, UnsupportedEncodingException{
		// The base is built for page 0 (ap=1, keap=0), with the given option,
		// and paging is appended to it.
		URL normalQueryURL = GetQueryURL(Query,0,country,Option);
		if(normalQueryURL==null)
			return null;
		String normalQueryStr = normalQueryURL.toString();
		// Pages 0 and 1 keep the base URL. From page 2 a second keap parameter follows the keap=0
		// already in the base: page 2 gives keap=8, page 3 gives 8+10=18.
		if(page>1)normalQueryStr += "&keap=" + (8+((page-2)*kDefaultResultsPerPage)); //$NON-NLS-1$
		return new URL(normalQueryStr);
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String country, int option)
			throws MalformedURLException, UnsupportedEncodingException {
		// Encoded as ISO-8859-1, the same charset GetEncoding reports.
		String encodedQuery = URLEncoder.encode(query.GetName(), "ISO-8859-1"); //$NON-NLS-1$
		String qUrl = "http://search.ke.voila.fr"; //$NON-NLS-1$
		// page is 0-based here: ap is the 1-based page and keap the offset of its first result, so
		// page 2 gives ap=3 and keap=20.
		String queryStr = qUrl + "/S/voila?rtype=kw&rdata=" //$NON-NLS-1$
				+ encodedQuery + "&profil=voila&ap="+ (page + 1) + "&keap=" //$NON-NLS-1$ //$NON-NLS-2$
				+ (page * kDefaultResultsPerPage);
		// Option 0 also repeats the 1-based page as a page parameter; any non-zero option
		// restricts the search to the French web and sends no page parameter.
		if (option == 0) {// search on the entire web.
			queryStr += "&bhv=web_mondial&page=" + (page + 1); //$NON-NLS-1$
		} else {// search in country web(for option = 1)
			queryStr += "&bhv=web_fr"; //$NON-NLS-1$
		}

		return new URL(queryStr);
	}

	public boolean ExtractURLsFromPage(String HtmlCode, ArrayList result,
			String engineName) throws Exception {
		GetURLsFromPage(HtmlCode, result, engineName);
		// GetNext returns null, so mNextPageURL is set to null after every parse.
		mNextPageURL = GetNext(HtmlCode, engineName);
		boolean lastPage = IsLastPage(result.size(), mNextPageURL, engineName, false);
		return lastPage;
	}

	public String GetNext(String HtmlCode, String engineName) throws Exception{
		return null;
	}

	public void GetURLsFromPage(String HtmlCode, ArrayList result,
			String engineName) throws Exception{
		// Every match of the shared pattern is handed to GetURLs together with ISO-8859-1.
		GetURLs(result, HtmlCode, GetRegExPattern(), "ISO-8859-1"); //$NON-NLS-1$
	}

	/**
	 * Result count, next URL and engine name are ignored; ExtractURLsFromPage passes false, so it
	 * gets true.
	 */
	public boolean IsLastPage(int iResultCount, String nexturl, String engineName, boolean exception) throws Exception {
		return !exception;
	}

	public String GetName() {
		return kName;
	}

	/**
	 * A null country shares the single icon in mImage; each other name gets its own cached entry
	 * in mImageObjects, though all load the same image path.
	 */
	public ImageIcon GetImage(String country) {
		if(country == null){
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}else{
			ImageIcon result = (ImageIcon)mImageObjects.get(country);
			if(result == null){
				result = GetImageIcon(kImagePath);
				mImageObjects.put(country, result);
			}

			return result;
		}
	}

	public String GetEncoding() {
		return "ISO-8859-1"; //$NON-NLS-1$
	}

	public String GetImageName(String country) {
		return mImagePaths.get(country);
	}

	public String GetSubmissionURL(String country) {
		return ("http://guide-voila.search.ke.voila.fr/Soumission/"); //$NON-NLS-1$
	}

	public String GetGroupParent(String engineName) {
		return null;
	}

	public String GetDescriptionURL(String country) {
		return "voila.html"; //$NON-NLS-1$
	}

	public String GetImageURL(String country) {
		return "voila.gif"; //$NON-NLS-1$
	}

	private Pattern GetRegExPattern(){
		// Compiled on first use; DOTALL lets the lazy parts span line breaks and CASE_INSENSITIVE
		// accepts upper-case markup.
		if(mRegEx == null)
			mRegEx =  Pattern.compile(kRegEx
					, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
}
