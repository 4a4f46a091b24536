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
 * Gigablast search engine.
 *
 */
public class Gigablast extends SearchEngine 
			implements 	ISearchEngine, ISearchEngine2, ISearchEngineResults, 
						ISearchEnginePageN, ISearchEngineParser,ISubmitter
{
	private static final int kDefaultResultsPerPage = 10; 					

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/gigablast.gif";

	/**
	 * Group 1 is the href of each result-title link. A whitespace run is required after the
	 * opening td tag.
	 */
	private static final String kRegEx =  "class=\"result\"><tr><td>\\s+" +
												"<a\\s+class=\"result\\-title\"\\s+" +
												"href=\"(.*?)\">" ;
				
	private static Pattern mRegEx;
	
	/**
	 * Group 1 is the href inside the navigation-next cell, followed by whitespace and "Next". With
	 * DOTALL the greedy ".*" takes the last such link, and the page must contain "<html".
	 */
	private static final String kNextRegEx = "<html.*class=\"navigation\\-next\"><a\\s+" +
												"class=\"navigation\"\\s+href=\"(.*?)\">\\s+Next";
								
	
	private static Pattern mNextRegEx;
	
	/**
	 * Group 1 is the total in "Results a to b of about N for". When there is no match,
	 * ExtractResultsFromPage reports "0".
	 */
	private static final String kNoResultsRegEx = "Results\\s+<b>\\d+</b>\\s+to\\s+<b>\\d+</b>" +
													"\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	
	private static Pattern mNoResultsRegEx;
	
	public Gigablast()
	{
		AddSubSearchEngine("Gigablast", kImagePath, "en", "us", false, false, kGen);
	}
	

	/**
	 * Returns search engine's description
	 * 
	 * @return String - Search engine's description
	 * 
	 */
	public String GetDisplayName(String name)
	{
		return "Gigablast";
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
		
		String aURLString = aURL.toString();
		// There is no early return for page 1, and offsets step by 10. Page 1 appends "&s=0" and
		// page 3 appends "&s=20".
		aURLString += "&s=" + ( (inPageNo - 1) * 10 );
		  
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
		// Assumes 10 results per page, the same step used for the s offset.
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
		// The query text is percent-encoded as UTF-8 before it goes into the q parameter.
		String aSEQuery = URLEncoder.encode(inQuery.GetName(), "UTF-8");
		
		String aURLString = "http://www.gigablast.com";

		if (inPageNo == 0) 
		{
			aURLString += "/search?k4g=418112&q=" + aSEQuery + "&c=main";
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
		boolean aLastPage = IsLastPage(outList.size(), mNextPageURL, inSE, false);
		return aLastPage;
	}


	public String GetNext(String result, String inSE) throws Exception
	{
		return GetNextWithPrefix("http://www.gigablast.com", LastPage(result, GetNextRegExPattern()));
	}
	
	public void GetURLsFromPage(String inPage, ArrayList outList, String inSE) throws Exception 
	{
		GetURLs(outList, inPage, GetRegExPattern(), "UTF-8");
	}

	
	public  boolean IsLastPage(int count, String nextUrl, String inEngine, boolean isFirst)  
																				throws Exception
	{
		// isFirst is ignored here; only the count and the next link decide, so passing false above
		// changes nothing.
		return IsLastPage(count, nextUrl);
	}
	
	/**
	 * Returns 'name' (icon file name) of this search engine.
	 * It is used to get the search engine icon image
	 */
	public String GetName()
	{
		return "Gigablast";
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
		return 	"http://www.gigablast.com/addurl";	
	}

	
	public String GetGroupParent(String inSE)
	{
		// No name has a group parent here, unlike the engines that return "" for names other than
		// "Google".
		return null;
	}
	
	
	public String GetDescriptionURL(String inEngine)
	{
		return 	"gigablast.html";
	}
	

	public String GetImageURL(String inEngine)
	{
		return 	"gigablast.gif";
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
