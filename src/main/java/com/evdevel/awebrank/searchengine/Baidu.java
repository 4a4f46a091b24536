/*
 * Builds Baidu search URLs for two sub-engines, "Baidu" and "Baidu.jp", and scrapes their result
 * pages with regular expressions. The first page's URL is built from the query, and each later
 * page reuses the next-page link that ExtractURLsFromPage saved in mNextPageURL. So a page must be
 * parsed before GetQueryURL is called for the following page. "Baidu" queries are encoded in
 * gb2312 and "Baidu.jp" queries in UTF-8. Patterns are compiled lazily into static fields that all
 * instances share.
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
 * Baidu search engine
 *
 */
public class Baidu extends SearchEngine implements ISearchEngine, ISearchEngine3, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISearchEngineResults, ISearchEngineEncoding 
{

	private static final int kDefaultResultsPerPage = 10; 

	private static final String kName = "Baidu Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/baidu.gif";
	public static final String kSEURLJP = "http://www.baidu.jp/";

	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	
	private static Pattern mExtractNrResults;
	private static Pattern mGetUrlFromPageResult;
	
	private static final String kNrResultsRegExJP = "<h1><span>(.*?)</span>";
	private static final String kRegExJP = "\\d+[.]</th>.*?href=\"(.*?)\"\\s+";
	private static final String kNextRegExJP = "<html.*<a\\s+href=(.*?)\\s*class=\"nx\"";

	private static Pattern mRegExJP;
	private static Pattern mNextRegExJP;

	private static Pattern mExtractNrResultsJP;

	private static int kPageOptions[] = { 10, 20, 50, 100 };

	public Baidu() {
		AddSubSearchEngine("Baidu", kImagePath, "zh-CN", "cn", false, false, kGen);
		AddSubSearchEngine("Baidu.jp", "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kGen);
	}
	
	
	
	/**
	 * kName has no leading space, so kGroupSE becomes the text before the first space, "Baidu". An
	 * id containing a dot, such as "Baidu.jp", is shown through the group name and the first entry
	 * of its country list. Any other id, such as "Baidu", is returned unchanged.
	 */
	public String GetDisplayName(String pId) {

		String seName = null;
		String kGroupSE;
		if (kName.startsWith(" "))
			kGroupSE = kName.substring(1);
		else
			kGroupSE = kName.substring(0, kName.indexOf(" "));

		if (pId.indexOf(".") != -1)
			seName = GetDisplayName(kGroupSE, GetCountry(pId)[0]);
		else
			seName = pId;
		return seName;
	}

	public String GetCategory(String pName)
	{
		return (mProperties.get(pName)).getCategory();
	}

	public String[] GetLanguage(String pName)
	{
		return (mProperties.get(pName)).getLanguage();
	}

	public String[] GetCountry(String pName)
	{
		return (mProperties.get(pName)).getCountry();
	}

	public boolean GetSearchInCountry(String pName)
	{
		return (mProperties.get(pName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String pName)
	{
		return (mProperties.get(pName)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() 
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration enum0 = mImagePaths.keys();

			while (enum0.hasMoreElements())
				mSubSearchEngineList.add(enum0.nextElement());
		}

		return mSubSearchEngineList;
	}
	
	/**
	 * Always rebuilds the first-page URL (page 0, country omitted) and appends a result offset.
	 * For example, page 3 gets "&pn=20", which is (3 - 1) * 10.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPage, String pName) throws MalformedURLException, UnsupportedEncodingException 
	{
		URL origURL = GetQueryURL(aQuery, 0, pName, true);
		
		if(origURL == null)
			return null;

		if (aPage <= 1)
		{
			return origURL;
		}

		String sOrigURL = origURL.toString();
		
		
		sOrigURL = new StringBuffer().append(sOrigURL).append("&pn=").append((aPage - 1) * kDefaultResultsPerPage).toString();

		URL returnURL = new URL(sOrigURL);
		
		return returnURL;
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query aQuery, int aPage, String pName) throws MalformedURLException, UnsupportedEncodingException 
	{
		return GetQueryURL(aQuery, aPage, pName, false);
	}
	
	/**
	 * Page 0 yields "<base>s?wd=<query>&cl=3", with "&tn=baidujp&ie=utf-8" added for "Baidu.jp",
	 * then "&rn=<results per page>". Any other page number ignores the query and returns the
	 * next-page URL saved by the last ExtractURLsFromPage call.
	 */
	public URL GetQueryURL(Query aQuery, int aPage, String pName, boolean pOmitCountry) throws MalformedURLException, UnsupportedEncodingException 
	{
		String query;
		if (pName.equals("Baidu"))
			query = URLEncoder.encode(aQuery.GetName(), "gb2312");
		else
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		
		String kGoogleURL;
		if (pName.equals("Baidu.jp"))
			kGoogleURL = kSEURLJP;
		else
			kGoogleURL = "http://www.baidu.com/";

		String sURL;
		if (aPage == 0)
		{		
			sURL = new StringBuffer().append(kGoogleURL)
								.append("s?wd=").append(query)
								.append("&cl=3").toString();
			
			if (pName.equals("Baidu.jp"))
				sURL = new StringBuffer().append(sURL).append("&tn=baidujp&ie=utf-8").toString();

			int results = GetSEResultsPerPage(this,pName,aPage,pOmitCountry);
			sURL = new StringBuffer().append(sURL).append("&rn=").append(results).toString();

		}
		else
		{
			sURL = mNextPageURL;
		}
		return new URL(sURL);
	}
	
	/**
	 * Order matters here: links are collected first, then the next-page link is stored for the
	 * next GetQueryURL call. The last-page check uses the collector's total size, which includes
	 * anything already in it.
	 */
	public boolean ExtractURLsFromPage(String pCurrentPage, ArrayList pURLsCollector,String pName) throws Exception
	{
		GetURLsFromPage(pCurrentPage, pURLsCollector, pName);
		mNextPageURL = GetNext(pCurrentPage, pName);
		
		return IsLastPage(pURLsCollector.size(), mNextPageURL, pName, false);
	}
	
	/**
	 * The next link is taken with the site-specific pattern, then passed to GetNextWithPrefix
	 * along with that site's base URL.
	 */
	public String GetNext(String pCurrentPage, String pName) throws Exception 
	{
		if (pName.equals("Baidu.jp"))
			return GetNextWithPrefix(kSEURLJP, LastPage(pCurrentPage, GetNextRegExJPPattern()));
		else
			return GetNextWithPrefix("http://www.baidu.com/", LastPage(pCurrentPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String pCurrentPage, ArrayList pURLsCollector,String pName) throws Exception 
	{
		// For "Baidu", the search is first narrowed to the text after the last green small-font
		// tag, up to the next </html>. If that tag is absent, the whole page is scanned.
		if (pName.equals("Baidu"))
		{
			Matcher matcher = GetUrlFromPageResultPattern().matcher(pCurrentPage);
			if (matcher.find()) 
			{
				GetURLs(pURLsCollector, matcher.group(1), GetRegExPattern(), "gb2312");
			}
			else
				GetURLs(pURLsCollector, pCurrentPage, GetRegExPattern(), "gb2312");
		}
		else
			GetURLs(pURLsCollector, pCurrentPage, GetRegExJPPattern(), "UTF-8");
	}
	
	/**
	 * pName and pOmitCountry are ignored; the decision is left to the base class.
	 */
	public boolean IsLastPage(int pResultsCount, String pNextPage, String pName,boolean pOmitCountry) throws Exception 
	{
		return super.IsLastPage(pResultsCount, pNextPage);
	}

	public String GetName() 
	{
		return kName;
	}
	
	/**
	 * A null name returns the group icon, cached in mImage. Otherwise each sub-engine's icon is
	 * loaded from its registered path once and then cached by name.
	 */
	public ImageIcon GetImage(String pName)
	{
		if (pName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		String imagePath = mImagePaths.get(pName);
		ImageIcon image = (ImageIcon) mImageObjects.get(pName);
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(pName, image);
		}
		return image;

	}

	public String GetEncoding() 
	{
		return "UTF-8";
	}

	public String GetImageName(String pName) 
	{
		return mImagePaths.get(pName);
	}

	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			// Captures the href of the anchor inside a td of class f. The anchor may be preceded
			// by bold font labels and may carry onclick attributes.
			mRegEx = Pattern.compile("<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onclick=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			// Because "<html.*" is greedy, this matches the last anchor whose text is a size-3
			// font ending in "</div><br>".
			mNextRegEx = Pattern.compile("<html.*<a\\s+href=(.*?)><font\\s+size=3>.*?</font></a></div><br>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}
	
	private static Pattern GetExtractNrResults()
	{
		if (mExtractNrResults == null)
		{
			// Captures the text between a right-aligned nowrap cell and the first number followed
			// by a period.
			mExtractNrResults = Pattern.compile("</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mExtractNrResults;
	}

	private Pattern GetUrlFromPageResultPattern()
	{
		if (mGetUrlFromPageResult == null)
		{
			mGetUrlFromPageResult = Pattern.compile("<html.*<font\\s+color=#008000\\s+size=[-]1>(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mGetUrlFromPageResult;
	}

	private Pattern GetRegExJPPattern()
	{
		if (mRegExJP == null)
		{
			mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegExJP;
	}

	private Pattern GetNextRegExJPPattern()
	{
		if (mNextRegExJP == null)
		{
			mNextRegExJP = Pattern.compile(kNextRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegExJP;
	}
	private static Pattern GetExtractNrResultsJP()
	{
		if (mExtractNrResultsJP == null)
		{
			mExtractNrResultsJP = Pattern.compile(kNrResultsRegExJP, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return mExtractNrResultsJP;
	}
	
	/**
	 * Uses the count pattern for the chosen site and formats the first capture through
	 * GetSearchResults. If nothing matches, returns "0".
	 */
	public String ExtractResultsFromPage(String pCurrentPage,String pName) throws Exception
	{
		Pattern p;
		if (pName.equals("Baidu"))
			p = GetExtractNrResults();
		else
			p = GetExtractNrResultsJP();
		Matcher matcher = p.matcher(pCurrentPage);
		String out = null;

		boolean resultsFound = false;

		if (matcher.find()) 
		{
			String nrResults = matcher.group(1);
			resultsFound = true;
			out = GetSearchResults(nrResults);
		}
		if (resultsFound)
			return out;
		else
			return "0";
	}

	
	public int[] GetPageOptions(String pName) 
	{
		return kPageOptions;
	}
	
	/**
	 * Only the exact name "Baidu" gets gb2312. Every other name, including null-free unknown
	 * names, gets UTF-8.
	 */
	public String GetEncoding(String pName) 
	{
		if (pName.equals("Baidu"))
			return "gb2312";
		else
			return "UTF-8";
	}
}
