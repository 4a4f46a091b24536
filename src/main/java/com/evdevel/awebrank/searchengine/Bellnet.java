/*
 * Queries the single German sub-engine "Bellnet" and scrapes its result pages with regular
 * expressions. The first page's URL is built from the query, and later pages reuse the next-page
 * link that ExtractURLsFromPage stored in mNextPageURL, so a page must be parsed before the
 * following one is requested. Result links are read from the organic section when it can be found,
 * and from the whole page otherwise. Patterns are compiled lazily into static fields that all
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

public class Bellnet extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser 
{
	private static final int kDefaultResultsPerPage = 10; 

	/**
	 * The leading space is part of the name that GetName returns.
	 */
	private static final String kName = " Bellnet";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/bellnet.gif";
	private static final String kSEURL = "http://www.suchmaschine.com";

	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	
	private static final String kRegEx = "<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:overture)[.]\\S+?(?:yargs=))*(.*?)\">(?:.*?)<em>"; 
	/**
	 * The greedy "<html.*" selects the last link whose text starts with "Weiter&gt;&gt;".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Weiter&gt;&gt;"; 
	
	/**
	 * The greedy prefix starts the capture after the last "Spidersuchergebnisse" and ends it at
	 * the following </html>.
	 */
	private static final String kOmitSponsoredRegEx	= "<html.*Spidersuchergebnisse(.*?)</html>";
	private static Pattern mOmitSponsoredRegEx;
	
	public Bellnet() {
		AddSubSearchEngine("Bellnet", kImagePath, "de", "de", false, false, kGen);
	}

	public String GetDisplayName(String pId) {
		return "Bellnet";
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
	 * Always rebuilds the page-0 URL and appends a 1-based start index. For example, page 3 gets
	 * "&el=21", which is (3 - 1) * 10 + 1.
	 */
	public URL GetQueryURLForPageN(Query aQuery, int aPage, String pName) throws MalformedURLException, UnsupportedEncodingException 
	{
		URL origURL = GetQueryURL(aQuery, 0, pName);
		
		if(origURL == null)
			return null;

		if (aPage <= 1)
		{
			return origURL;
		}

		String sOrigURL = origURL.toString();
		
		
		sOrigURL = new StringBuffer().append(sOrigURL)
				.append("&el=").append((aPage - 1) * kDefaultResultsPerPage + 1).toString();

		URL returnURL = new URL(sOrigURL);
		
		return returnURL;
	}
	
	public int GetPageAproximationForPosition(int aPosition)
	{
		return super.GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/**
	 * Page 0 yields "<kSEURL>/cgi-bin/bellnet.cgi?suchstr=<query>&suchen=suchen%21" with the query
	 * encoded in UTF-8. Any other page returns the next-page URL saved by the last
	 * ExtractURLsFromPage call.
	 */
	public URL GetQueryURL(Query aQuery, int aPage, String pName) throws MalformedURLException, UnsupportedEncodingException 
	{
		String query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		

		String sURL;
		
		if (aPage == 0)
		{
		sURL = new StringBuffer().append(kSEURL)
								.append("/cgi-bin/bellnet.cgi?suchstr=").append(query)
								.append("&suchen=suchen%21").toString();
		}
		else
		{
			sURL = mNextPageURL;
		}
		return new URL(sURL);
	}
	
	/**
	 * Links are collected before the next link is stored. Passing true keeps IsLastPage from
	 * forcing a last-page result, so the base-class check decides.
	 */
	public boolean ExtractURLsFromPage(String pCurrentPage, ArrayList pURLsCollector,String pName) throws Exception
	{
		GetURLsFromPage(pCurrentPage, pURLsCollector, pName);
		mNextPageURL = GetNext(pCurrentPage, pName);
		
		return IsLastPage(pURLsCollector.size(), mNextPageURL, pName, true);
	}

	
	public String GetNext(String pCurrentPage, String pName) throws Exception 
	{
		return GetNextWithPrefix(kSEURL, LastPage(pCurrentPage, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String pCurrentPage, ArrayList pURLsCollector,String pName) throws Exception 
	{
		// skip the sponsored results when the organic results section is found
		Matcher matcher = GetOmitSponsoredRegExPattern().matcher(pCurrentPage);

		if (matcher.find()) 
		{
			GetURLs(pURLsCollector, matcher.group(1), GetRegExPattern(), "UTF-8");
		}
		else
			GetURLs(pURLsCollector, pCurrentPage, GetRegExPattern(), "UTF-8");
	}
	
	/**
	 * When pOmitCountry is false, this always reports the last page, whatever the base check says.
	 */
	public boolean IsLastPage(int pResultsCount, String pNextPage, String pName, boolean pOmitCountry) throws Exception 
	{
		return super.IsLastPage(pResultsCount, pNextPage)
		|| (!pOmitCountry);
	}	

	public String GetName() 
	{
		return kName;
	}
	
	/**
	 * Every sub-engine name gets the same bellnet.gif icon, cached under that name after its first
	 * load. A null name uses the separate mImage cache instead.
	 */
	public ImageIcon GetImage(String pName)
	{
		if (pName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		
		ImageIcon image = (ImageIcon) mImageObjects.get(pName);
		if (image == null)
		{
			image = GetImageIcon(kImagePath);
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

	////////////////////////////////////////////////
	//  ISearchEngine2 implementation 

	/**
	 * @param pName name of the search engine or null
	 * @return URL to the page for adding a site to be indexed by the search engine
	 */
	public String GetSubmissionURL(String pName)
	{
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * GetGroupParent returns the parent of this search engine
	 * in the search engines hierarchy.
	 *
	 * @param pName search engine name
	 * @return null for "Google", otherwise an empty string
	 */
	public String GetGroupParent(String pName)
	{
		if (pName.equals("Google"))
			return null;
		return "";
	}

	/**
	 * @param pName name of the search engine
	 * @return the url of the description for this search engine
	 */
	public String GetDescriptionURL(String pName)
	{
		return "bellnet.html";
	}

	/**
	 * @param pName name of the search engine
	 * @return the url of the icon for this search engine
	 */
	public String GetImageURL(String pName)
	{
		return "bellnet.gif";
	}

	///////////////////////////////////////////////
	private Pattern GetRegExPattern()
	{
		if (mRegEx == null)
		{
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}

	private Pattern GetOmitSponsoredRegExPattern()
	{
		if (mOmitSponsoredRegEx == null)
		{
			mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mOmitSponsoredRegEx;
	}

}
