package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Www extends SearchEngine implements ISearchEngine, ISearchKeyword{
	private static final String kName = "WWW.ee";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/www.gif";
	/**
	 * Captures the target URL. A url.php redirect prefix up to "url=" is skipped, and the capture
	 * stops at the first "&amp;" or closing quote.
	 */
	private static final String kRegEx = "<p>\\s+&nbsp;\\s+<a\\s+href=\"(?:url.php.*?url=)*(.*?)(?:&amp;|\")";
	private static Pattern mRegEx;
	/**
	 * Captures the href just before the next-page anchor text; the "." in that text matches any
	 * single character.
	 */
	private static final String kNextRegEx ="html.*href=\"(.*?)\">J.rgmine";
	private static Pattern mNextRegEx;
	private static final String kEncoding = "utf-8";
	private static final String kSEURL = "http://www.ee/";
	private static ImageIcon mImage;
	private static ArrayList mSubSearchEngineList;
	private static HashMap mSeParams;


	public int ExtractResultsFromPage(String page, String url) throws Exception {
		return 0;
	}

	public String GetDisplayName(String url) {
		return "WWW.ee";
	}

	public String GetEncoding() {
		return kEncoding;
	}

	public ImageIcon GetImage(String seName) {
		if (mImage == null)
			mImage = GetImageIcon(kImagePath);
		return mImage;
	}

	public String GetName() {
		return kName;
	}

	public String GetNext(String page, String pageURL) throws Exception {
		String nextPage=GetNextWithPrefix(kSEURL,LastPage(page,GetNextRegExPattern()));
		if (nextPage!=null) {
			// An encoded colon marks an escaped href, so it is decoded; for example
			// "query=link%3Ax" becomes "query=link:x".
			if( nextPage.indexOf("%3a")!=-1 ||
				nextPage.indexOf("%3A")!=-1)
				nextPage=URLDecoder.decode(nextPage, kEncoding);
			// Whitespace runs, including those produced by decoding, collapse to "+", so "a  b"
			// becomes "a+b".
			nextPage=nextPage.replaceAll("\\s+","+");
		}
		return nextPage;
	}

	public URL GetQueryURL(String url, int pageSize, String pageURL) throws MalformedURLException, UnsupportedEncodingException{
		// "link:" stays literal while the target is encoded, so "a/b" gives "link:a%2Fb".
		String qry="link:"+URLEncoder.encode(url,kEncoding);
		String result = kSEURL;
		// kSEURL already ends in "/", so "index.php" joins directly; a nonzero pageSize yields
		// just the site root.
		if (pageSize == 0) {
			result +="index.php?query="+qry+"&lang=EST&Type=1&PageNum=1";		
		}
		return new URL(result);
	}

	public URL GetQueryURL(String url, int pageSize, String pageURL,Object pageValue) throws MalformedURLException, UnsupportedEncodingException {
		return null;
	}
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList==null){
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add(kName);
		}
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String page, ArrayList urls, HashSet duplicates, String seName) throws Exception {
		GetURLs(urls, duplicates, page, GetRegExPattern(),kEncoding);
	}

	public boolean IsLastPage(int pageSize, String page, String pageURL, boolean hasNext) throws Exception {
		return IsLastPage(pageSize,page);
	}

    public boolean IsUpdateAvailable()
    {
	    return true;
    }

	public void BuildSEParameters() {
		// Left empty, which is consistent with GetMaxParameterIndex returning 0 and the
		// description methods returning null.
		mSeParams=new HashMap();

	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public String GetParameterDescription(String url, int index) {
		return null;
	}

	public int[] GetParameterType(int index) {
		return null;
	}

	public URL GetQuery(String keywords, String pageURL, HashMap query, int currentPage) throws MalformedURLException {
		String key=null;
		try {
			key = URLEncoder.encode(keywords,kEncoding);
		} catch (Exception e) {
			key = null;
		}
		// If encoding fails, the raw keywords are used unchanged.
		if (key == null)
			key = keywords;

		String result = kSEURL;
		if (currentPage == 0)
		{
			// The query map is not read; the keywords alone form the search.
			result+="index.php?query="+key+"&lang=EST&Type=1&PageNum=1";
        }
		return new URL(result);
	}

	public HashMap GetQueryParameters(String url) {
		// Created lazily so callers always receive a map, never null.
		if (mSeParams == null) {
			mSeParams = new HashMap();
		}
		return mSeParams;
	}

	public String GetValueDescription(String url, int parameter, int value) {
		return null;
	}
// ====================== HELPING FUNCS ===========================

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);			
		return mRegEx;
	}
	private Pattern GetNextRegExPattern()
	{
		if ( mNextRegEx == null)
			mNextRegEx =  Pattern.compile(kNextRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);		
		return mNextRegEx;
	}

}
