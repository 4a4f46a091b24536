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
 * Genie knows search engine.
 *
 */
public class Genieknows extends SearchEngine 
			implements 	ISearchEngine, ISearchEngine2, ISearchEngineResults, 
						ISearchEnginePageN, ISearchEngineParser
{
	private static final int kDefaultResultsPerPage = 10; 					

	private static final String kName = " Genieknows";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/genieknows.gif";

	/**
	 * Group 1 is the value of the url= parameter in the result link, up to the first "&amp;". Any
	 * number of img tags may come between the title div and the link, and "onmouseover=" must
	 * follow the link.
	 */
	private static final String kRegEx =  "<div\\s+class=\"title\">(?:\\s+<img\\s+src=.*?)*\\s+" +
												"<a\\s+href=\"\\S+?url=(.*?)&amp;\\S+\"\\s+" +
												"onmouseover=" ;
				
	private static Pattern mRegEx;
	
	/**
	 * With DOTALL the greedy ".*" spans lines, so the href taken is the last one directly followed
	 * by "Next". The page must contain "<html".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	
	private static Pattern mNextRegEx;
	
	/**
	 * Group 1 is the total between the strong tags in "Results a - b of N for". When there is no
	 * match, ExtractResultsFromPage reports "0".
	 */
	private static final String kNoResultsRegEx = "Results\\s+<strong>\\d+</strong>\\s+-" +
													"\\s+<strong>\\d+</strong>\\s+of\\s+<strong>(.*?)" +
													"</strong>\\s+for";
	
	private static Pattern mNoResultsRegEx;
	
	private static final String kSEURL					= "http://games.genieknows.com";
	
	
	public Genieknows()
	{
		AddSubSearchEngine("Genieknows", kImagePath, "en", "us", false, false, kGen);
	}
	

	/**
	 * Returns search engine's description
	 * 
	 * @return String - Search engine's description
	 * 
	 */
	public String GetDisplayName(String name)
	{
		return "Genieknows";
	}

	/**
	 * Returns search engine's category
	 * 
	 * @return String - Search engine's category
	 * 
	 */
	public String GetCategory(String name)
	{
		return (mProperties.get(name)).getCategory();
	}

	/**
	 * Returns search engine's language
	 * 
	 * @return String - Search engine's language
	 * 
	 */
	public String[] GetLanguage(String name)
	{
		return (mProperties.get(name)).getLanguage();
	}

	/**
	 * Returns search engine's country
	 * 
	 * @return String - Search engine's country
	 * 
	 */
	public String[] GetCountry(String name)
	{
		return (mProperties.get(name)).getCountry();
	}

	/**
	 * True if search engine filters results by country
	 */
	public boolean GetSearchInCountry(String name)
	{
		return (mProperties.get(name)).isSearchInCountry();
	}

	/**
	 * True if search engine filters results by language
	 */
	public boolean GetSearchInLanguage(String name)
	{
		return (mProperties.get(name)).isSearchInLanguage();
	}

	/**
	 * Returns a list of subsearch engines names.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once on first call; sub-engines added later are not listed.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			
			Enumeration aEnum = mImagePaths.keys();
			while (aEnum.hasMoreElements())
			{
				mSubSearchEngineList.add(aEnum.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}
		
	/**
	 * Returns query URL for a specific page, based on another, first page 
	 * URL 
	 */
	public URL GetQueryURLForPageN(Query inQuery, int inPageNo, String 
																inEngine) 
			throws 	MalformedURLException, UnsupportedEncodingException
	{
		// Always built from page 0, so this path never reads mNextPageURL.
		URL aURL = GetQueryURL(inQuery, 0, inEngine);

		if (aURL == null)
			return null;
		
		// Pages 0 and 1 both get the plain first-page URL with no pg parameter.
		if (inPageNo <= 1)
			return aURL;
			
		String aURLString = aURL.toString();
		
		// Page numbers are zero-based in this parameter. Page 2 appends "&pg=1" and page 3 appends
		// "&pg=2".
		aURLString += "&pg=" + (inPageNo - 1); 

		return new URL(aURLString);
	}

	/**
	 * Based on the position of the query result in the SE, approximates the page
	 * on which the result is shows. 
	 * The page number is useful to know when to stop parsing results (when page
	 * requested is different than page received if the result was on page 3, we
	 * have 100 results per page and the SE shifts to page 2 because it doesn't
	 * have 3 pages of results)
	 */

	public int GetPageAproximationForPosition(int pos)
	{
		// Assumes 10 results per page.
		return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
	}
	
	/**
	 * Returns query URL for a specific page and search engine.
	 * Only needs to be implemented if different from the format: 
	 * inURL + inName + ".html?q=" + [query] + "&b=" + ([page] -1)*10
	 * @param inQuery Query for which to return the URL
	 * @param inPageNo Page number for which to return the URL
	 * @return Query URL for given page
	 * @throws MalformedURLException
	 */

	public URL GetQueryURL(Query inQuery, int inPageNo, String inEngine)
			throws MalformedURLException, UnsupportedEncodingException
	{
		String aSEQuery = URLEncoder.encode(inQuery.GetName(), "UTF-8");
		
		String aURLString = kSEURL;

		if (inPageNo == 0) 
		{
			aURLString += "/search?corpus=games" + "&query=" + aSEQuery;
		} else 
		{
			// Any page other than 0 reuses the link taken from the last parsed page. That page
			// must have been parsed first, and a null link makes the URL constructor fail.
			aURLString = mNextPageURL;
		}
        
        return new URL(aURLString);    
	}

	/**
	 * Extracts number of results found by the search engine by looking
	 * up the pattern given by 'kNoResultsRegEx' in the page code
	 * @param inPage
	 * @return SE results string
	 * @throws Exception
	 */
	 
	public String ExtractResultsFromPage(String inPage, String inSE)
			throws Exception
	{
		String aResults = null; 

		Pattern aPattern = GetNoResultsRegExPattern();
		
		Matcher aMatcher = aPattern.matcher(inPage);
		String aStr = null;
		
		if (aMatcher.find())
		{
			aStr = aMatcher.group(1);
			aResults = GetSearchResults(aStr);
		}
		else
		{
			aResults = "0"; 
		}
		
		return aResults;
	}

	
	/**
	 * Extracts URL list from HTML page by finding the result
	 * links in the search results.
	 */
	public boolean ExtractURLsFromPage(String inPage, ArrayList outList, String inSE) 
																throws Exception 
	{
		
		// The order matters. Result links are collected before the next-page link is stored in
		// mNextPageURL for GetQueryURL.
		GetURLsFromPage(inPage, outList, inSE);
		
		//extract next url 
		mNextPageURL = GetNext(inPage, inSE);
		
		//is last page?
		boolean aLastPage = IsLastPage(outList.size(), mNextPageURL, inSE, true);
		return aLastPage;
	}


	public String GetNext(String result, String inSE) throws Exception
	{
		return GetNextWithPrefix(kSEURL, LastPage(result, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String inPage, ArrayList outList, String inSE) throws Exception 
	{
		GetURLs(outList, inPage, GetRegExPattern(), "UTF-8");
	}

	
	public  boolean IsLastPage(int count, String nextUrl, String inEngine, boolean isFirst)  
																				throws Exception
	{
		// ExtractURLsFromPage passes isFirst as true, so the result is just the two-argument check
		// on the count and the next link.
		return IsLastPage(count, nextUrl) || !isFirst;
	}
	
	/**
	 * Returns 'name' (icon file name) of this search engine.
	 * It is used to get the search engine icon image
	 */
	public String GetName()
	{
		return kName;
	}

	/**
	 * Returns main icon image. This is used when trying to match
	 * domains.
	 */
	public ImageIcon GetImage(String inSE)
	{
		// A null name gives the shared main icon. Other names get their own cached icon, all
		// loaded from kImagePath.
		if (inSE == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		else
		{
			ImageIcon aImage = (ImageIcon)mImageObjects.get(inSE);

			if (aImage == null)
			{
				aImage = GetImageIcon(kImagePath);
				
				mImageObjects.put(inSE, aImage);
			}
			
			return aImage;
		}
	}
	
	/**
	 * Returns the page encoding for this search engine.
	 * If the encoding is null, the find in page operation uses the default
	 * system charset.
	 * Used for ISO-8859-x, UTF-8 and other international characters.
	 * For example, you can perform a find in google pages in Russian or Japanese
	 * and the search will work.
	 * 
	 * @return Page enconding, null if not needed
	 * 
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}


	/**
	 * Sub-search engine image name
	 *  
	 */
	public String GetImageName(String inSE)
	{
		return mImagePaths.get(inSE);
	}

	
	public String GetSubmissionURL(String inSE)
	{
		return 	"http://www.google.com/addurl/?continue=/addurl";	
	}

	
	public String GetGroupParent(String inSE)
	{
		// Only "Google" has a null group parent; every other name gets the empty string. A null
		// name throws NullPointerException.
		if (inSE.equals("Google"))
			return null;
		else
			return "";
	}
	
	
	public String GetDescriptionURL(String inEngine)
	{
		return 	"google.html";
	}
	

	public String GetImageURL(String inEngine)
	{
		return 	"google.gif";
	}
	

	private Pattern GetRegExPattern()
	{
		// Compiled on first use and shared by all instances through the static field.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | 
											 Pattern.DOTALL);
		
		return mRegEx;
	}

	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | 
											 Pattern.DOTALL);
		
		return mNextRegEx;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | 
																					Pattern.DOTALL);
		
		return mNoResultsRegEx;
	}
}
