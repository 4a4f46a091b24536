/*
 * Builds search URLs for two regional sub-engines of one directory search host and parses its
 * result pages for the hit count, the result links and the next-page link. A caller passes a
 * sub-engine name, optionally with a search option, and gets a query URL back. After a fetched
 * page goes through ExtractURLsFromPage, the next link sits in the inherited mNextPageURL, which
 * GetQueryURL returns for any nonzero section. Per-sub-engine data lives in the inherited
 * mProperties and mImagePaths tables that the constructor fills, and the three regular expressions
 * are compiled lazily into static fields.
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

public class Directories 
		extends 	SearchEngine
		implements 	ISearchEngine, 
					ISearchEngine2,
					ISearchEngineResults, 
					ISearchEnginePageN, 
					ISearchEngineParser,
					ISearchEngine4
		
{

	public Directories()
	{
		// The name equals kSEName, so GetQueryURL takes the first branch for it; its icon is the
		// shared kImagePath.
		AddSubSearchEngine("Directories",				kImagePath, 	"en", "ch", true, false, kGen);
		
		// The name must match the literal tested in GetQueryURL, and GetDisplayName1 handles it
		// through its dot; its own flag icon is found through GetImageName.
		AddSubSearchEngine("Directories.de",			"com/evdevel/awebrank/searchengine/de.gif", 	"en", "de", false, false, kGen);
		
	}
	

	public		void			Init()
	{
		// Works on the tables the constructor has already filled.
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	
	
	public		URL				GetQueryURL1(Query query, int n, String ss) throws MalformedURLException, UnsupportedEncodingException{
		// When the string cannot be split, it is used whole as the engine name and option 0 is
		// passed, which GetQueryURL treats as the worldwide region.
		SearchEngine.SENameOption seno = GetSearchEngineNameAndSearchOption(ss);
		return	GetQueryURL(query, n, seno==null?ss:seno.mSEName, seno==null?0:seno.mOption);
	}
	public		URL				GetQueryURLForPageN1(Query query, int n, String ss) throws MalformedURLException, UnsupportedEncodingException{
		SearchEngine.SENameOption seno = GetSearchEngineNameAndSearchOption(ss);
		return	GetQueryURLForPageN(query, n, seno==null?ss:seno.mSEName, seno==null?0:seno.mOption);
	}
	public		String			GetNext1(String content, String ss) throws Exception{
		return	GetNext(content, GetSearchEngineName(ss));
	}
	public		String			ExtractResultsFromPage1(String content, String ss) throws Exception{ 
		return	ExtractResultsFromPage(content, GetSearchEngineName(ss));
	}
	public		void			GetURLsFromPage1(String content, ArrayList urls, String ss) throws Exception{
		GetURLsFromPage(content, urls, GetSearchEngineName(ss));
	}
	public 		String			GetDisplayName(String ss) {
		// Adds the first registered language and the first registered country of the sub-engine to
		// the plain name from GetDisplayName1.
		return	AddLanguageCountryToDisplayName(GetDisplayName1(ss), ss, GetLanguage(ss)[0], GetCountry(ss)[0]);
	}
	
	public 		String			GetDisplayName1(String ss) {
		String tmpsEngine = null;
		String sDirectories = null;
		// kName has no leading space, so the text before its first space is taken, giving
		// "Directories".
		if (kName.startsWith(" "))
			sDirectories = kName.substring(1);
		else
			sDirectories = kName.substring(0, kName.indexOf(" "));
		// "Directories.de" takes the dotted branch with country "de"; "Directories.cntr" gives
		// just "Directories"; a name without a dot is returned unchanged.
		if (ss.indexOf(".") != -1 && (! ss.equals("Directories.cntr")))
			tmpsEngine = GetDisplayName(sDirectories, GetCountry(ss)[0]); 
		else if (ss.equals("Directories.cntr"))
			tmpsEngine = sDirectories;
		else
			tmpsEngine = ss;
		return tmpsEngine;		
	}
	
	public		String			GetCategory(String ss) {
		return	(mProperties.get(ss)).getCategory();
	}
	
	public 		String[]		GetLanguage(String ss) {
		return	(mProperties.get(ss)).getLanguage();
	}
	
	public 		String[]		GetCountry(String ss){
		return	(mProperties.get(ss)).getCountry();
	}
	
	public 		boolean			GetSearchInCountry(String ss){
		return 	(mProperties.get(ss)).isSearchInCountry();
	}
	
	public 		boolean			GetSearchInLanguage(String ss){
		return 	(mProperties.get(ss)).isSearchInLanguage();
	}
	
	public 		ArrayList		GetSubSearchEngineList() {		
		// Built once from the keys of mImagePaths and cached, so sub-engines registered after the
		// first call are not listed.
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while(e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}			
		return mSubSearchEngineList;
	}
	
	public 		URL				GetQueryURLForPageN(Query query, int n, String s) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURLForPageN(query, n, s, GetSECountryLanguageOption(this, s));
	}
	
	public 		URL				GetQueryURLForPageN(Query query, int n, String s, int option) throws MalformedURLException, UnsupportedEncodingException{
		URL queryUrl = GetQueryURL(query, 0, s, option);
		if(queryUrl == null)
			return null;
		
		// Page 1 and any lower value reuse the first-page URL unchanged.
		if (n <= 1)
			return queryUrl;
		
		String sUrl = queryUrl.toString();
		// The offset counts skipped results, so n=3 gives (3-1)*10 = 20.
		sUrl = sUrl + "&pager.offset=" + (n-1)*kDefaultResultsPerPage;
		return new URL(sUrl);		
	}
	
	public 		int				GetPageAproximationForPosition(int n) {
		return GetPageAproximationForPosition(n, kDefaultResultsPerPage);
	}
	
	
	
	public 		URL 			GetQueryURL(Query query, int n, String s) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(query, n, s, GetSECountryLanguageOption(this, s));
	}
											
	public 		URL 			GetQueryURL(Query query, int section, String engine, int option) throws MalformedURLException, UnsupportedEncodingException{
		String queryName = URLEncoder.encode(query.GetName(), GetEncoding());
		String googleStr = kSEURL;
		String sEngine = kSEName;
		
		// Names compare without regard to case; a name that matches neither branch yields the bare
		// host URL.
		if(engine.compareToIgnoreCase(sEngine) == 0){
			if(section == 0)
			{
				// Option 2 limits the base sub-engine to region ch, and every other option
				// searches region world.
				if(option == 2){
					googleStr += "/bw/search/web/de/result.jsp?query="+queryName+"&region=ch"+"&service=search&mode=simple";
				}else{
					googleStr += "/bw/search/web/de/result.jsp?query="+queryName+"&region=world"+"&service=search&mode=simple";
				}
			}
			else {
				// A nonzero section reuses the link stored by the last ExtractURLsFromPage call,
				// so a page must have been parsed first.
				googleStr = mNextPageURL;
			}
		}
		else if(engine.compareToIgnoreCase("Directories.de") == 0){
			
			googleStr = kSEURL;
			
			
			if(section == 0)
			{
				// This sub-engine always uses region de and ignores option.
				googleStr += "/bw/search/web/de/result.jsp?query=" + queryName + "&region=de&service=search&mode=simple";
				

			}
			else 
			{
					googleStr = mNextPageURL;
			}
		}
		return new URL(googleStr);
	}
	
	public 		String			ExtractResultsFromPage(String content, String engine) throws Exception {
		Matcher m = GetNoResultsRegExPattern().matcher(content);
		String retval = null;
		
		// Group 1 is the total after "von"; when the phrase is absent the count is "0".
		if(m.find())
		{
			retval =  GetSearchResults(m.group(1));
		}
		else
			retval =  "0";
		
		return retval;
	}
	
	public 		boolean			ExtractURLsFromPage(String content, ArrayList urls, String engine) throws Exception {
		GetURLsFromPage(content, urls, engine);
		// The next link is stored before the last-page test so that a later GetQueryURL with a
		// nonzero section continues from this page.
		mNextPageURL = GetNext(content, engine);
		return IsLastPage(urls.size(), mNextPageURL, engine, false);
	}
	
	public 		String 			GetNext(String content, String engine) throws Exception {
		// LastPage pulls the link matched by the next-page pattern, and GetNextWithPrefix receives
		// it along with the host constant.
		return GetNextWithPrefix(kSEURL, LastPage(content, GetNextRegExPattern()));
	}
	
	public 		void 			GetURLsFromPage(String content, ArrayList urls, String engine) throws Exception {
		GetURLs(urls, content, GetRegExPattern(), GetEncoding());
	}

	public 		boolean			IsLastPage(int s, String url, String engine, boolean checkAll) throws Exception {
		// engine and checkAll are ignored, so the decision rests on the result count and the next
		// link alone.
		return IsLastPage(s, url);
	}

	public 		String 			GetName() {
		return kName;
	}
	
	public 		ImageIcon 		GetImage(String subSE){
		// A null sub-engine asks for the main icon, loaded once into mImage. Named sub-engines are
		// cached per name in mImageObjects and fall back to kImagePath when no path is registered.
		if(subSE == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon img = (ImageIcon)mImageObjects.get(subSE);
			if(img == null)
			{
				img = GetImageIcon(GetImageName(subSE) != null ? GetImageName(subSE) : kImagePath);
				mImageObjects.put(subSE, img);
			}
			return img;
		}
	}
	
	public		String 			GetEncoding() {
		return "UTF-8";
	}

	public		String 			GetImageName(String engine) {
		return mImagePaths.get(engine);	
	}
	
	public		String 			GetSubmissionURL(String engine) {
		return "http://insite.lycos.com/";
	}
	
	public 		String 			GetGroupParent(String s) {
		return "Lycos";
	}
	
	public 		String 			GetDescriptionURL(String s) {
		return "directories.html";
	}
	
	public 		String			GetImageURL(String s) {
		return "uk.gif"; 
	}

	private static final int  	kDefaultResultsPerPage = 10;
	private static final String kName = "Directories Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/directories.gif";
	
	/**
	 * Group 1 is the href that follows a numbered result marker such as "3.&nbsp;".
	 */
	private static final String kRegEx = "<span\\s+class=\"text8\">\\d+\\.&nbsp;</span><span\\s+class=\"text8\"><a\\s+href=\"(.*?)\">"; 
	/**
	 * Compiled on first use and shared by all instances; both flags make matching case-insensitive
	 * and let "." cross line breaks.
	 */
	private static Pattern mRegEx = null;
	private 		Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	/**
	 * The greedy "<html.*" prefix under DOTALL makes the match end at the last link whose text
	 * starts with "weiter", so group 1 is the final such href.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">weiter";
	private static Pattern mNextRegEx = null;
	private 		Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	/**
	 * Group 1 is N in a "Suchresultate A bis B von <b>N</b>" line, with optional bold tags around
	 * the label; the greedy prefix picks the last such line.
	 */
	private static final String kNoResultsRegEx = "<html.*(?:<b>)*Suchresultate(?:</b>)*\\s+\\d+\\s+bis\\s+\\d+\\s+von\\s+<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx = null;
	private 		Pattern	GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
	
	/**
	 * Base for every first-page query, and also the prefix handed to GetNextWithPrefix.
	 */
	private static final String kSEURL = "http://search.bluewin.ch";
	
	
	
	private static final String kSEName = "Directories";
	
	
	
	
}
