/*
 * Adapts the Wisenut search engine to the shared SearchEngine framework. It builds query URLs for
 * link: backlink searches and for keyword searches, then scrapes result URLs, the next-page link
 * and the total result count from the returned HTML. Both query builders add a search path only
 * when the page counter is zero and otherwise return the bare site root, so later pages come from
 * GetNext. Keyword searches use one parameter, at key ZERO, whose selected index picks all words,
 * exact phrase or none of the words. The image tables and sub-engine list are static, so every
 * instance shares them.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Wisenut extends SearchEngine implements ISearchEngine, ISearchKeyword{

	private static final String kName = " Wisenut";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/wisenut.gif";
	/**
	 * Captures the href of the anchor that follows a closing bold tag, a period and whitespace,
	 * which is where each result link sits.
	 */
	private static final String kRegEx = "</b>[.]\\s+<A\\s+href=\"(.*?)\">";
	private static final Pattern kRegExPattern =  Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Captures the href of the link whose text begins with "[Next" inside a results row with class
	 * m1.
	 */
	private static final String kResultsLineRegEx = "<tr><td\\s+class=m1\\s+align=center>.*[<A.*/A>&nbsp;&nbsp;]+<A\\s+href=\"(.*?)\">\\[Next";
	private static final Pattern kNextRegExPattern =  Pattern.compile(kResultsLineRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Lazily captures everything between "Results:</b>" and the first following "document", which
	 * holds the result count.
	 */
	private static final String kExtractPattern = "Results:</b>(.*?)document";
	private static final Pattern mExtractPattern = Pattern.compile(kExtractPattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static ImageIcon mImage;
	
	/**
	 * Built once from the keys of mImagePaths and then cached, so later changes to mImagePaths do
	 * not show up in it.
	 */
	private static ArrayList mSubSearchEngineList;
	
	private static Hashtable mImagePaths;
	
	private static Hashtable mImageObjects;
	
	private HashMap mSEParameters;
	
	/**
	 * Each construction replaces the shared static tables, so icons cached by earlier instances
	 * are dropped.
	 */
	public Wisenut()
	{
		mImagePaths = new Hashtable ();
		mImageObjects = new Hashtable ();
		mImagePaths.put(GetName(), kImagePath);
	}

	public String GetNext(String page, String url) throws Exception {
		// The next-page href is relative and needs the site root prefixed to it.
		return GetNextWithPrefix("http://www.wisenut.com",LastPage(page,kNextRegExPattern));
	}

	public void GetURLsFromPage(String page, ArrayList urls, HashSet duplicates, String url) throws Exception {
		GetURLs(urls, duplicates, page, kRegExPattern, "UTF-8");
	}

	public boolean IsLastPage(int pageSize, String page,String url, boolean hasNext) throws Exception {
		return IsLastPage(pageSize,page);
	}

	public URL GetQueryURL(String url, int pageSize, String pageURL)  throws MalformedURLException, UnsupportedEncodingException{
		url = URLEncoder.encode(url, "UTF-8");
		String result = "http://www.wisenut.com";
		if (pageSize == 0)
		{
		    result = result + "/search/query.dll?q=link:http://" + url;
		}
		return new URL(result);
	}

	public String GetName() {
		return kName.trim();
	}

	public ImageIcon GetImage(String seName) {
		
		// With a null name, one static icon is shared; any other name gets its own cached icon,
		// though every icon loads from the same image path.
		if (seName == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		
		ImageIcon image = (ImageIcon) mImageObjects.get(seName);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
			mImageObjects.put(seName, image);
		}
		return image;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public int ExtractResultsFromPage(String page, String seName) throws Exception 
	{
		int nr = 0;
		Matcher matcher = mExtractPattern.matcher(page);
		boolean matchFound = false;
	    String res = new String("");
		
		if (matcher.find())
		{
		    res = matcher.group(1);
		    matchFound = true;
		}
		
		String value = GetSearchResults(res);
		// GetSearchResults runs even on an empty string, but its value is parsed only on a match,
		// so a page without the marker gives 0. A non-numeric value makes parseInt throw
		// NumberFormatException.
		if (matchFound)
			nr = Integer.parseInt(value,10);
		
		return nr;
	}
	
	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
		    mSubSearchEngineList = new ArrayList();
		    for (Enumeration e = mImagePaths.keys() ; e.hasMoreElements() ;)
		    {
		        mSubSearchEngineList.add(e.nextElement());
		    }
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String seName) {
		return " Wisenut";
	}

    public boolean IsUpdateAvailable()
    {
	    return true;
    }

	public URL GetQueryURL(String url, int pageSize, String pageURL, Object pageValue)
	{
		return null;
	}
	
	public URL GetQuery(String keywords, String pageURL, HashMap query, int currentPage) throws MalformedURLException 
	{
		String key = null;
		try {
			key = URLEncoder.encode(keywords, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			key = keywords;
		}

		String result = "http://www.wisenut.com";
		// The map must hold an SEParameter under ZERO; a missing entry fails at GetSelectedIndex.
		// For index 1 and "red car", key becomes "phrasek=red+car".
		SEParameter param = (SEParameter) query.get(ZERO);
		int idx = param.GetSelectedIndex();
		switch (idx) {
		case 0: // Keywords "All"
			key = "allk=" + key;
			break;
		case 1: // Keywords "Exactly"
			key = "phrasek=" + key;
			break;
		case 2: // Keywords "None"
			key = "notk=" + key;
			break;
		// Any other index leaves the encoded keywords with no field prefix.
		default:
			break;
		}
		if (currentPage == 0)
		{
		    result = result + "/search/query.dll?" + key;
		}
		return new URL(result);
	}

	public HashMap GetQueryParameters(String url) 
	{
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}

	public String GetParameterDescription(String url, int index) 
	{
		String result = null;
		switch(index)
		{
			case 0:
				result = Message.Arg(GetResourceBundle(), "search.using");
				break;
		}
		return result;
	}

	public String GetValueDescription(String url, int parameter, int value) 
	{
		String result = null;
		switch (parameter)
		{
			case 0:
				switch (value)
				{
					case 0:
						result = Message.Arg(GetResourceBundle(), "all.words");
						break;

					case 1:
						result = Message.Arg(GetResourceBundle(), "exact.phrase");
						break;

					case 2:
						result = Message.Arg(GetResourceBundle(), "none.of.words");
						break;
						
					default:
						break;
				}
				break;
		
			default:
				result = null;
		}
		return result;
	}

	public int[] GetParameterType(int index) 
	{
		int[] type = null;
		switch(index)
		{
			case 0:
				// Only index 0 has a type; index 1 and every other index give null.
				type = new int[]{0, 1};
				break;

			case 1:
				break;

			default:
				return null;

		}
		return type;
	}

	public int GetMaxParameterIndex() 
	{
		return 1;
	}

	public void BuildSEParameters()
	{
	    mSEParameters = new HashMap();
	    // 0: Search for: 0 - All words; 1 - Exact phrase; 2 - None of words
		ArrayList al = new ArrayList();
		al.add(ZERO);	
		al.add(ONE);
		al.add(TWO);

	    mSEParameters.put(ZERO, al);
	}

	public String GetDisplayCountryString(String url) 
	{
		return GetDisplayCountryStringSE(url);
	}

	public String GetDisplayLanguageString(String url) 
	{
		return GetDisplayLanguageStringSE(url);
	}
}
