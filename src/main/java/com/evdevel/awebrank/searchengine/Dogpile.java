/*
 * Builds query URLs for one search site and parses its result pages for the hit count, the listed
 * target URLs and the next-page link. A first page is a path built from the URL-encoded query. A
 * numbered page adds fixed path segments that carry a start position. A following page can also
 * come from the next link that ExtractURLsFromPage stores in the inherited mNextPageURL, which
 * GetQueryURL resolves against the site's base path. The regular expressions are compiled lazily
 * into static fields.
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

public class Dogpile 
		extends 	SearchEngine
		implements 	ISearchEngine, 
					ISearchEngine2,
					ISearchEngineResults, 
					ISearchEnginePageN, 
					ISearchEngineParser,
					ISubmitter 
{

	public Dogpile()
	{
		AddSubSearchEngine("Dogpile", 		kImagePath, 		"en", "us", false, false, kGen);
	}
	
	
	
		
	public 		String			GetCategory(String ss) {
		return	(mProperties.get(ss)).getCategory();
	}
	
	public 		String			GetDisplayName(String ss) {
		// This is always the engine name, whatever sub-engine is asked for.
		String tmpsEngine = kName;
		return tmpsEngine;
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
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while(e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}			
		return mSubSearchEngineList;
	}
	
	/**
	 * The first result position is (n-1)*20+1, so n=1 gives 1 and n=3 gives 41. The fixed path
	 * segments after it are appended verbatim, and the query name is appended URL-encoded.
	 */
	public 		URL				GetQueryURLForPageN(Query query, int n, String s) throws MalformedURLException, UnsupportedEncodingException {
		// Every page, n=1 included, gets the position segments added to the first-page path, and
		// the query name appears a second time near the end.
		URL queryUrl = GetQueryURL(query, 0, s);
		if(queryUrl == null)
			return null;
		
		String sUrl = queryUrl.toString();
		sUrl += "/" + ((n-1)*kDefaultResultsPerPage + 1) + "/20/2/-/0/0/1/1/1/1/-/-/-/";
		sUrl += "on5%253A1110793675580%253A0%253A/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/-/";
		sUrl += URLEncoder.encode(query.GetName(), GetEncoding()) + "/-/1/-/-/-/-/-/-/-/-/-/-/0";
		return new URL(sUrl);
	}
	
	public 		int				GetPageAproximationForPosition(int n) {
		return GetPageAproximationForPosition(n, kDefaultResultsPerPage);
	}
	
	
	
	public 		URL 			GetQueryURL(Query query, int n, String s) throws MalformedURLException, UnsupportedEncodingException {
		String queryName = URLEncoder.encode(query.GetName(), GetEncoding());
		String googleStr = "http://www.dogpile.com/info.dogpl/";
		if(n==0)
		{
			googleStr += "search/web/" + queryName;
		}
		else
		{
			if(mNextPageURL == null || mNextPageURL.length() == 0)
				return null;
			// The stored link is resolved against the base path: a relative link is completed and
			// an absolute one replaces it. A null or empty link means there is no next page and
			// yields null.
			return new URL(new URL(googleStr), mNextPageURL);
		}
		return new URL(googleStr);
	}
	
	public 		String			ExtractResultsFromPage(String content, String engine) throws Exception {
		Matcher m = GetNoResultsRegExPattern().matcher(content);
		if(m.find())
		{
			String noRes = GetSearchResults(m.group(1));
			try{
				// Text that does not parse as an int yields "0" instead of an exception.
				int intRes = Integer.parseInt(noRes);
				// Passing the text through int normalises it, so "0042" comes back as "42".
				return Integer.toString(intRes);
			}catch(Exception e) {
				return "0";
			}
		}
		return "0";
	}

	public 		boolean			ExtractURLsFromPage(String content, ArrayList urls, String engine) throws Exception {
		GetURLsFromPage(content, urls, engine);
		// The next link is stored before the last-page test so that GetQueryURL with a nonzero n
		// can follow it.
		mNextPageURL = GetNext(content, engine);
		return IsLastPage(urls.size(), mNextPageURL, engine,false);
	}

	public 		String 			GetNext(String content, String engine) throws Exception {
		// The link is returned as matched, without a host prefix, and GetQueryURL resolves it
		// later.
		return LastPage(content, GetNextRegExPattern());
	}

	public 		void 			GetURLsFromPage(String content, ArrayList urls, String engine) throws Exception {
		GetURLs(urls,content, GetRegExPattern(), GetEncoding());
	}

	public 		boolean			IsLastPage(int s, String url, String engine, boolean checkAll) throws Exception {
		// engine and checkAll are ignored here.
		return IsLastPage(s, url);
	}

	public 		String 			GetName() {
		return kName;
	}
	public 		ImageIcon 		GetImage(String subSE){
		if(subSE == null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			// Every sub-engine gets the same icon, cached under its name.
			ImageIcon img = (ImageIcon)mImageObjects.get(subSE);
			if(img == null)
			{
				img = GetImageIcon(kImagePath);
				mImageObjects.put(subSE, img);
			}
			return img;
		}
	}
	
	public String	GetEncoding() {
		return "UTF-8";
	}

	public		String 			GetImageName(String engine) {
		return mImagePaths.get(engine);	
	}
	
	public		String 			GetSubmissionURL(String engine) {
		return "https://secure.ah-ha.com/guaranteed_inclusion/teaser.aspx?network=dogpile";
	}
	
	public 		String 			GetGroupParent(String s) {
		return null;
	}
	
	public 		String 			GetDescriptionURL(String s) {
		return "dogpile.html";
	}
	
	public 		String			GetImageURL(String s) {
		return "dogpile.gif"; 
	}
	
	
	/**
	 * This is also the step of the start position in GetQueryURLForPageN and the page size used to
	 * approximate a page from a position.
	 */
	private static final int  	kDefaultResultsPerPage = 20;
	private static final String kName = "Dogpile";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/dogpile.gif";
	
	/**
	 * The repeated optional group skips a redirect prefix from the listed hosts, so group 1 holds
	 * the target URL. The target ends at "&amp;" or at the closing quote.
	 */
	private static final String kRegEx = "<div\\s+class=\"listingMain\"(?:\\s+style=\"\\s*padding-left:0px;\\s*\")*>\\s*<a\\s+[^>]*?href=\"(?:http://\\S+[.](?:dogpile|google|overture|looksmart|business|wc.ask|yahoo|about|doubleclick)[.]\\S+?(?:rawto=|[?]rawURL=|&q=|&yargs=|ts=[|]|bdcu=|%26adurl%3D|&adurl=|&u=|[?]u=|&zu=|%3Bi%3F|%26yargs%3D|%26u%3D|%26q%3D))*(.*?)(?:&amp;|\")";
	private static Pattern mRegEx = null;
	private 		Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	/**
	 * The greedy prefix picks the last link of class wsPagerNext whose text starts with "Next".
	 */
	private static final String kNextRegEx = "<html.*class=\"wsPagerNext\"\\s+href=\"(.*?)\">Next";
	private static Pattern mNextRegEx = null;
	private 		Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	/**
	 * Group 1 is the shortest text between "of" and "from All Search Engines" after a bold range
	 * such as "<B> 1 - 20 </B>".
	 */
	private static final String kNoResultsRegEx = "<B>\\s+\\d+\\s+[-]\\s+\\d+\\s+<[/]B>\\s+of\\s+(.*?)\\s+from\\s+All\\s+Search\\s+Engines"; 
	private static Pattern mNoResultsRegEx = null;
	private 		Pattern	GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
}
