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
 * Furl search engine.
 *
 */
public class Furl extends SearchEngine 
			implements 	ISearchEngine, ISearchEngine2, ISearchEngineResults, 
						ISearchEnginePageN, ISearchEngineParser
{
	/**
	 * Used only by GetPageAproximationForPosition; matches the page offset in GetQueryURLForPageN,
	 * which steps by 25.
	 */
	private static final int kDefaultResultsPerPage = 25; 					

	private static final String kName = "Furl Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/looksmart.gif";

	/**
	 * Group 1 is the href of the link inside each item header. Whitespace is required between the
	 * div, h3 and a tags.
	 */
	private static final String kRegEx =  "<div\\s+class='item\\-header'>\\s+" +
										  "<h3>\\s+" +
										  "<a\\s+href=\"(.*?)\">";
	
	
	private static Pattern mRegEx;
	
	/**
	 * Group 1 is the total after "Showing a - b of", up to the next whitespace. When there is no
	 * match, ExtractResultsFromPage reports "0".
	 */
	private static final String kNoResultsRegEx = "<div\\s+id=\"pagination\">\\s+" +
													"Showing\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)\\s+" ;
	
	private static Pattern mNoResultsRegEx;
	
	/**
	 * With DOTALL the greedy ".*" runs across lines, so the href taken is the last one directly
	 * followed by "Next". The page must contain "<html".
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\">Next";
	/**
	 * Unlike the other two patterns, this one is cached per instance, not shared statically.
	 */
	private Pattern mNextRegEx;
	
	private static final String kFurl 					= "Furl";
	
	private static final String kSEURL					= "http://www.furl.net";
	
	public Furl()
	{
		AddSubSearchEngine(kFurl, kImagePath, "en", "ca", false, false, kGen);
	}
	

	/**
	 * Returns search engine's description
	 * 
	 * @return String - Search engine's description
	 * 
	 */
	public String GetDisplayName(String name)
	{
		return kFurl;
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
		
		// Pages 0 and 1 both get the plain first-page URL with no offset.
		if (inPageNo <= 1)
			return aURL;
			
		String aURLString = aURL.toString();
		
		// Offsets step by 25 per page. Page 2 appends "&pos=26" and page 3 appends "&pos=51".
		aURLString += "&pos=" + (((inPageNo - 1) * 25) + 1); 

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
		// The query text is percent-encoded as UTF-8, matching enc=UTF-8 in the URL.
		String aSEQuery = URLEncoder.encode(inQuery.GetName(), "UTF-8");
		
		String aURLString = kSEURL;

		if (inPageNo == 0) 
		{
			aURLString += "/search?enc=UTF-8&chn=front&keyword=" + aSEQuery + "&x=0&y=0";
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
		
		if (aMatcher.find())
		{
			String aStr = aMatcher.group(1);
			aResults = GetSearchResults(aStr);
		}
		else
		{
			// No match gives the count string "0", never null.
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
		
		// The order matters. Result links are collected first, then the next-page link is stored
		// in mNextPageURL, which GetQueryURL reuses for any page number other than 0.
		GetURLsFromPage(inPage, outList, inSE);
		
		//extract next url 
		mNextPageURL = GetNext(inPage, inSE);
		
		//is last page?
		boolean aLastPage = IsLastPage(outList.size(), mNextPageURL, inSE, true);
		return aLastPage;
	}


	public String GetNext(String result, String inSE) throws Exception
	{
		String aStr = GetNextWithPrefix(kSEURL, LastPage(result, GetNextRegExPattern()));
		if (aStr != null) {
		    // Turns the first ".jhtml&" into ".jhtml?" so the parameters start with '?'. For
		    // example, "/p.jhtml&x=1" becomes "/p.jhtml?x=1". This is skipped when no next link
		    // was found.
		    aStr = aStr.replaceFirst("[.]jhtml&", ".jhtml?");
		}
		
		return aStr;
	}
	
	public void GetURLsFromPage(String inPage, ArrayList outList, String inSE) throws Exception 
	{
		GetURLs(outList, inPage, GetRegExPattern(), "UTF-8");
	}

	
	public  boolean IsLastPage(int count, String nextUrl, String inEngine, boolean isFirst)  
																				throws Exception
	{
		// ExtractURLsFromPage passes isFirst as true, so the next link alone ends paging here.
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
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | 
											 Pattern.DOTALL);
		
		return mRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | 
																					Pattern.DOTALL);
		
		return mNoResultsRegEx;
	}
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | 
											 Pattern.DOTALL);
		
		return mNextRegEx;
	}

}
