/*
 * Adapts the Allesklar web search to the program's search engine interfaces: it builds query URLs,
 * scrapes result links and the next-page link from the returned HTML, and decides when paging
 * stops. The constructor registers one sub search engine, and the per-name getters read properties
 * the base class keeps under that image name. ExtractURLsFromPage stores the scraped next-page
 * link in mNextPageURL, and GetQueryURL returns it for any nonzero page, so each page must be
 * parsed before the following one is requested. Compiled patterns are cached in static fields on
 * first use.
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

public class Allesklar extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser {
	private static final int kDefaultResultsPerPage = 20;

	private static final String kName = " Allesklar";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/allesklar.gif";
	/**
	 * Group 1 captures the result link. Any redirect prefix through meinestadt or overture, up to
	 * "&src=" or "&amp;yargs=", is skipped so only the target URL remains. Each match must follow
	 * a numbered row such as "3.".
	 */
	private static final String kRegEx = "\\d+\\.\\s*</td>.*?(?:\\s+bgcolor=\"[^<]*?\")*\\s+class=\"katalogtitel\"><a\\s+class=\"katalogtitel\"\\s+target=\"_blank\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:meinestadt|overture)[.]\\S+?(?:&src=|&amp;yargs=))*(.*?)\"\\s+";
	/**
	 * Compiled once from kRegEx by GetRegExPattern and shared by every instance.
	 */
	private static Pattern mRegEx = null;

	/**
	 * Group 1 captures the href of the "weiter" link that sits right before the closing noscript
	 * tag and "&gt;". Because the leading "<html.*" is greedy under DOTALL, the match settles on
	 * the last such link in the page.
	 */
	private static final String kNextRegEx = "<html.*class=\"bodytext\"\\s+href=\"(.*?)\">weiter</a>\\s+</noscript>\\s+&gt;";
	private static Pattern mNextRegEx = null;

	private static final String kSEName = "Allesklar";

	private static final String kSEURL = "http://www.allesklar.de";


	public Allesklar()
	{
		this.AddSubSearchEngine(kSEName, kImagePath, "de", "de", false, false, kGen);
	}

	public String GetDisplayName(String imageName)
	{
		return kSEName;
	}

	public String GetCategory(String imageName)
	{
		SearchEngineProperties aProperties = this.mProperties.get(imageName);
		return aProperties.getCategory();
	}

	public String[] GetLanguage(String imageName)
	{
		SearchEngineProperties aProperties = this.mProperties.get(imageName);
		return aProperties.getLanguage();
	}

	public String[] GetCountry(String imageName)
	{
		SearchEngineProperties aProperties = this.mProperties.get(imageName);
		return aProperties.getCountry();
	}

	public boolean GetSearchInCountry(String imageName)
	{
		SearchEngineProperties aProperties = this.mProperties.get(imageName);
		return aProperties.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String imageName)
	{
		SearchEngineProperties aProperties = this.mProperties.get(imageName);
		return aProperties.isSearchInLanguage();
	}

	/**
	 * The list is built once from the keys of mImagePaths and then cached, so sub search engines
	 * added after the first call do not appear in it.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if( this.mSubSearchEngineList == null )
		{
			this.mSubSearchEngineList = new ArrayList();

			Enumeration e = this.mImagePaths.keys();
			while( e.hasMoreElements() )
				this.mSubSearchEngineList.add( e.nextElement() );
		}
		return this.mSubSearchEngineList;
	}

	public URL GetQueryURLForPageN(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// Page 0 is passed on purpose, so the freshly built first-page URL is used rather than the
		// stored next-page link; page numbers of 1 or less return it unchanged.
		URL url = GetQueryURL(query, 0, subSearchEngineName);

		if( url == null ) return null;
		if( page <= 1 ) return url;

		String urlStr = url.toString();

		// Page 2 gives startAt=21 and page 3 gives startAt=41.
		urlStr += "&startAt=" + ((page-1)*20 + 1); 

		return new URL(urlStr);
	}

	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String subSearchEngineName)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// UTF-8 form encoding turns spaces into "+" and escapes umlauts as percent sequences.
		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8");

		String urlStr = null;
		// Only page 0 builds a new search URL; every other value returns whatever link the last
		// parsed page yielded, which is null until ExtractURLsFromPage has run.
		if( page == 0 )
			urlStr = kSEURL + "/s.php?words="+encodedQuery+"&ws_only=true";
		else
			urlStr = this.mNextPageURL;

		return new URL(urlStr);
	}

	public boolean ExtractURLsFromPage(String page, ArrayList urlsList, String response)
			throws Exception
	{
		// Results are collected before the next link is read, so the result count passed to
		// IsLastPage covers this page.
		GetURLsFromPage(page, urlsList, response);

		// get the next page URL
		this.mNextPageURL = GetNext(page, response);

		// Passing true makes the "lastPage == false" clause false, so the answer comes from the
		// two-argument base check alone.
		return IsLastPage(urlsList.size(), this.mNextPageURL, response, true); 
	}

	public String GetNext(String page, String referer)
			throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String page, ArrayList urlsList, String response)
			throws Exception
	{
		Pattern aPattern = GetRegExPattern();

		GetURLs(urlsList, page, aPattern, "UTF-8");
	}

	public boolean IsLastPage(int resultCount, String nextPage, String URL, boolean lastPage)
			throws Exception
	{
		// True when the base check reports the last page or when the caller passes false for
		// lastPage.
		return( IsLastPage(resultCount, nextPage) || (lastPage == false) );
	}

	public String GetName()
	{
		return kName;
	}

	public ImageIcon GetImage(String imageName)
	{
		// A null name shares the single cached mImage; each other name gets its own icon, loaded
		// from the same path and cached in mImageObjects.
		if (imageName == null) {
			if (this.mImage == null)
				this.mImage = GetImageIcon(kImagePath);

			return this.mImage;
		}

		ImageIcon locImage = (ImageIcon) this.mImageObjects.get(imageName);
		if (locImage == null) {
			locImage = GetImageIcon(kImagePath);
			this.mImageObjects.put(imageName, locImage);
		}

		return locImage;
	}

	public String GetEncoding()
	{
		return "UTF-8";
	}

	public String GetImageName(String subSearchEngineName)
	{
		return this.mImagePaths.get(subSearchEngineName);
	}

	public String GetSubmissionURL(String key)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String key)
	{
		if (key.equals("Google")) return null;
		return "";
	}

	public String GetDescriptionURL(String key)
	{
		return "google.html";
	}

	public String GetImageURL(String key)
	{
		return "google.gif";
	}

	private Pattern GetRegExPattern()
	{
		if( mRegEx == null )
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if( mNextRegEx == null )
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
}
