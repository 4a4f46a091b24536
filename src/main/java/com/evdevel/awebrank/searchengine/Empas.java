/*
 * Builds query URLs for one Korean-language search engine and parses its result pages for the hit
 * count, the result links and the next-page link. The first page is a fixed query string under
 * kSEURL. Later pages either add a start position or reuse the next link that ExtractURLsFromPage
 * stores in the inherited mNextPageURL after prefixing it with kSEURL. The last-page test consults
 * the base check only when checkAll is true, and ExtractURLsFromPage passes true.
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

public class Empas 
		extends 	SearchEngine
		implements 	ISearchEngine, 
					ISearchEngine2,
					ISearchEngineResults, 
					ISearchEnginePageN, 
					ISearchEngineParser
		
{


	public Empas()
	{
		AddSubSearchEngine("Empas",	kImagePath, 	"ko", "kr", false, false, kGen);
	}
	

	public 		String			GetDisplayName(String ss) {
		// Returns kSEName, without the leading space that the kName from GetName carries.
		return kSEName;
	}
	
	public 		String			GetCategory(String ss) {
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
		URL queryUrl = GetQueryURL(query, 0, s);
		if(queryUrl == null)
			return null;
		
		// Pages up to 1 return the first-page URL unchanged.
		if (n <= 1)
			return queryUrl;
		
		String sUrl = queryUrl.toString();
		// start is the 1-based first position, so n=3 gives (3-1)*10+1 = 21.
		sUrl += "&start=" + ((n-1)*kDefaultResultsPerPage + 1);
		return new URL(sUrl);
	}
	
	public 		int				GetPageAproximationForPosition(int n) {
		return GetPageAproximationForPosition(n, kDefaultResultsPerPage);
	}
	
	
	
	public 		URL 			GetQueryURL(Query query, int n, String s) throws MalformedURLException, UnsupportedEncodingException {
		String queryName = URLEncoder.encode(query.GetName(), GetEncoding());
		String googleStr = kSEURL;
		// A nonzero n returns the stored next link as it is, so a page must have been parsed
		// first.
		if(n==0)
			googleStr += "site.html?z=D&q=" + queryName + "&a=w&s=s&f=&x=0&y=0";
		else
			googleStr = mNextPageURL;
		return new URL(googleStr);
	}
	
	public 		String			ExtractResultsFromPage(String content, String engine) throws Exception {
		Matcher m = GetNoResultsRegExPattern().matcher(content);
		if(m.find())
		{
			return GetSearchResults(m.group(1));			
		}
		return "0";
	}

	public 		boolean			ExtractURLsFromPage(String content, ArrayList urls, String engine) throws Exception {
		GetURLsFromPage(content, urls, engine);
		mNextPageURL = GetNext(content, engine);
		// Passing true makes IsLastPage defer to the base check.
		return IsLastPage(urls.size(), mNextPageURL, engine, true);
	}

	public 		String 			GetNext(String content, String engine) throws Exception {
		// The matched link is handed to GetNextWithPrefix together with kSEURL.
		return GetNextWithPrefix(kSEURL, LastPage(content, GetNextRegExPattern()));
	}

	public 		void 			GetURLsFromPage(String content, ArrayList urls, String engine) throws Exception {
		GetURLs(urls,content, GetRegExPattern(), GetEncoding());		
	}

	public 		boolean			IsLastPage(int s, String url, String engine, boolean checkAll) throws Exception {
		// With checkAll false the page is always reported as the last one; with true the result
		// comes from the count and the next link.
		return IsLastPage(s, url) || (!checkAll);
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
			ImageIcon img = (ImageIcon)mImageObjects.get(subSE);
			if(img == null)
			{
				// All sub-engines share the one icon, cached under each name.
				img = GetImageIcon(kImagePath);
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
		return "http://www.google.com/addurl/?continue=/addurl";
	}
	
	public 		String 			GetGroupParent(String s) {
		if (s.equals("Google")) return null;
		return "";
	}
	
	public 		String 			GetDescriptionURL(String s) {
		return "google.html";
	}
	
	public 		String			GetImageURL(String s) {
		return "google.gif"; 
	}
	
	
	private static final int  	kDefaultResultsPerPage = 10;
	private static final String kName = " Empas";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/kr.gif";
	
	private static final String kRegEx = "<li(?:\\s+class='tit')*>\\s*<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:empas)[.]\\S+?(?:\\:s\\/\\*))*(.*?)\"(?:\\s+class='link\\d+')*\\s+target='*_blank'*";
	private static Pattern mRegEx = null;
	private 		Pattern GetRegExPattern() {
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	
	/**
	 * Group 1 is the href of a link with class linkN that is followed by a next.gif image; the
	 * greedy prefix picks the last one.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+class=link\\d+>[^<]*?</a>\\s+<img\\s+src=[^>]*?next\\.gif";
	private static Pattern mNextRegEx = null;
	private 		Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	
	/**
	 * With no page-wide prefix, this matches the first "of about&nbsp;<b>N</b>", and group 1 is N.
	 */
	private static final String kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx = null;
	private 		Pattern	GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	
	
	private static final String kSEURL = "http://search.empas.com/search/";
	
	
	
	private static final String kSEName = "Empas";
	
	
	
	
	
	
}
