/*
 * Adapts the Naver web search to the shared SearchEngine base by building UTF-8 encoded query URLs
 * and scraping result pages with three regular expressions: one for result links, one for the
 * next-page link and one for the total hit count. Each pattern is compiled lazily.
 * ExtractURLsFromPage stores the next-page link in mNextPageURL, and GetQueryURL returns that link
 * for any page number other than 0, so pages must be parsed in order.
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

public class Naver extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{

	/**
	 * Page size, used both to turn a page number into a start offset and to estimate which page
	 * holds a given rank position.
	 */
	private static final int kDefaultResultsPerPage = 10;

	private static final String kName = " Naver";
	private final static String kImagePath = "com/evdevel/awebrank/searchengine/kr.gif";
	
	/**
	 * Captures the href of the first link in each result list item whose id ends in a number; the
	 * lazy group stops at the first closing quote, so one match never spans two results.
	 */
	private static final String kRegEx = "<li\\s+id=\"site\\_preview\\_layerlist\\_\\d+\">\\s+<dl>\\s+<dt><a\\s+href=\"(.*?)\"\\s+target=_blank\\s+onClick=";
	private static Pattern mRegEx = null;
	
	/**
	 * The greedy <html.* prefix, under DOTALL, pushes the match to the last link on the page that
	 * carries class="next", so any earlier link of that kind is passed over.
	 */
	private static final String kNextRegEx ="<html.*<a\\s+href=\"(.*?)\"\\s+onClick=[^>]*?class=\"next\">";
	private static Pattern mNextRegEx = null;
	
	/**
	 * Example: "of about&nbsp;<b>1,234</b>" captures "1,234".
	 */
	private static final String kNoResultsRegEx = "of\\s+about&nbsp;<b>(.*?)</b>";
	private static Pattern mNoResultsRegEx = null;

	private static final String kSEName = "Naver";
	private static final String kSEURL = "http://web.search.naver.com";

	public Naver()
	{
		super();

		// Registers the single sub-engine under kSEName with language ko and country kr; the
		// property getters below look entries up by this same name.
		AddSubSearchEngine(kSEName, kImagePath, "ko", "kr", false, false, kGen);
	}
	
	public String GetDisplayName(String SEName)
	{
		return kSEName;
	}
	
	public String GetCategory(String SEName)
	{
		return (mProperties.get(SEName)).getCategory();
	}
	
	public String[] GetLanguage(String SEName)
	{
		return (mProperties.get(SEName)).getLanguage();
	}
	
	public String[] GetCountry(String SEName)
	{
		return (mProperties.get(SEName)).getCountry();
	}
	
	public boolean GetSearchInCountry(String SEName)
	{
		return (mProperties.get(SEName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String SEName)
	{
		return (mProperties.get(SEName)).isSearchInLanguage();
	}

	/**
	 * Builds the list once from the keys of mImagePaths and then returns the same cached list, so
	 * sub-engines added after the first call do not appear in it.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration enumKeys = mImagePaths.keys();
			while (enumKeys.hasMoreElements())
			{
				mSubSearchEngineList.add(enumKeys.nextElement());
			}
		}
		return mSubSearchEngineList;
	}	

	/**
	 * Starts from the page-0 URL, so it never depends on mNextPageURL; page 1 or less returns that
	 * URL unchanged, and later pages append a 1-based start index, e.g. page 3 gives &start=21
	 * from (3 - 1) * 10 + 1.
	 */
	public URL GetQueryURLForPageN(Query query, int pagenumber, String seName) throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = this.GetQueryURL(query, 0, seName);
		if (url == null)
			return null;
		if (pagenumber <= 1)
			return url;
						
		String stringURL = url.toString();
		stringURL += "&start=" + ((pagenumber - 1) * kDefaultResultsPerPage +1);  
		return new URL(stringURL);
	}
	
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	/**
	 * Page 0 fills the template with the URL-encoded keywords; any other page number reuses
	 * mNextPageURL as stored by the last ExtractURLsFromPage call, so that call must come first.
	 */
	public URL GetQueryURL(Query query, int pageNumber, String seName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String encodedKeywords = URLEncoder.encode(query.GetName(), "UTF-8");
		String uri = kSEURL;
		
		if (pageNumber == 0)
		{
			uri += "/search.naver?sm=tab_hty&where=site&query={queryenc}&x=0&y=0";
			uri = uri.replace("{queryenc}", encodedKeywords);			
		}
		else
		{
			uri = mNextPageURL;
		}		
		
		return new URL(uri);
	}

	/**
	 * Returns "0" when the hit-count text is absent; otherwise the captured text, such as "1,234",
	 * is handed to GetSearchResults.
	 */
	public String ExtractResultsFromPage(String page, String SEName) throws Exception
	{
		Matcher m = GetNoResultsRegExPattern().matcher(page);
		if (m.find() == true)
		{
			return GetSearchResults(m.group(1));
		}
		return "0";
	}

	/**
	 * Links are collected first, then the next-page link is saved for GetQueryURL, and the number
	 * of collected links together with that link decides whether this was the last page.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList arr_links, String SEName) throws Exception
	{
		GetURLsFromPage(page, arr_links, SEName);
		mNextPageURL = GetNext(page, SEName);
		return IsLastPage(arr_links.size(), mNextPageURL, SEName, true);
	}

	/**
	 * Joins the link that LastPage picks with the next-page pattern onto kSEURL through
	 * GetNextWithPrefix.
	 */
	public String GetNext(String page, String SEName) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String page, ArrayList urls, String SEName)	throws Exception
	{
		GetURLs(urls, page, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int totalNumberOfURLs, String nextURL, String SEName, boolean advanced) throws Exception
	{
		// With advanced false the page always counts as the last one; ExtractURLsFromPage passes
		// true, so there the two-argument IsLastPage decides.
		return IsLastPage(totalNumberOfURLs, nextURL) || (advanced == false);
	}
	
	public String GetName()
	{
		return kName;
	}

	/**
	 * A null name uses one shared icon held in mImage; any other name gets its own cached icon in
	 * mImageObjects, though every entry loads the same kImagePath.
	 */
	public ImageIcon GetImage(String subSearchEngineName)
	{
		if (subSearchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			ImageIcon anImage = (ImageIcon)mImageObjects.get(subSearchEngineName);
			if (anImage == null)
			{
				anImage = GetImageIcon(kImagePath);
				mImageObjects.put(subSearchEngineName, anImage);
			}
			return anImage;
		}
	}
	
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	public String GetImageName(String SEName)
	{
		return mImagePaths.get(SEName);
	}

	public String GetSubmissionURL(String SEName)
	{
		String s = "http://www.google.com/addurl/?continue=/addurl";
		return s;
	}
	
	public String GetGroupParent(String group)
	{
		if (group.equals("Google"))
			return null;
		return "";
	}
	
	public String GetDescriptionURL(String SEName)
	{
		return "google.html";
	}
	
	public String GetImageURL(String SEName)
	{
		return "google.gif";
	}
	
	/**
	 * Each pattern is compiled on first use and kept in a static field shared by all instances;
	 * DOTALL lets . cross line breaks in the HTML, and CASE_INSENSITIVE ignores tag case.
	 */
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNoResultsRegEx;
	}
	
}
