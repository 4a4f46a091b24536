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

/**
 * Gigablast search engine
 *
 */
public class Gigablast
	extends SearchEngine
	implements ISearchEngine, ISearchKeyword
{
	/**
	 * The compile smallImage
	 */
	private final static String kImagePath = 
	"com/evdevel/linkmanager/searchengine/gigablast.gif";


	private final static Pattern kRegExPattern =
		Pattern.compile(
			"\\s+<a\\s+href=http[:]//(.*?)><font\\s+size=[+]0>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
	/**
	 * This skips any run of page-number links before the one whose text is Next. Group 1 is that
	 * link's href.
	 */
	private final static Pattern kNextRegExPattern =
		Pattern.compile(
			"<center>(?:<a\\s*href=\".*\"><b><font\\s+size=[+]0>.*)*\\s*<a\\s+href=\"(.*?)\"><b><font\\s+size=[+]0>Next",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					
	/**
	 * Group 1 is the text between <b> and </b> after "of about". Only the first occurrence counts.
	 */
	private final static Pattern mExtractPattern =
		Pattern.compile(
			"of\\s+about\\s*<b>(.*?)</b>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);							
												
	/**
	 * gigablast image 
	 */
	private static ImageIcon mImage;
	
	/**
	 * subsearch engine list
	 */
	private static ArrayList mSubSearchEngineList;
	
	/**
	 * subsearch engine paths
	 */
	private static Hashtable mImagePaths;
	
	/**
	 * subsearch engine iamge objects
	 */
	private static Hashtable mImageObjects;
	
	/**
	 * parameters of this search engine
	 */	
	private HashMap mSEParameters;
	
	/**
	 * Constructor of Gigablast search engine
	 */
	public Gigablast()
	{
		// Static tables replaced on every construction. Cached images from earlier instances are
		// dropped.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		// add to gigablast se images
		mImagePaths.put("Gigablast", kImagePath);
	}

	/**
	 * Gets the next page url
	 * 
	 * @param pageSource		The page's content
	 * @param engineName 	The engine's name
	 * @return 		The url of the next page
	 * @throws Exception
	 */
	public String GetNext(String pageSource, String engineName) throws Exception
	{
		return 
			GetNextWithPrefix("http://www.gigablast.com", LastPage(pageSource, kNextRegExPattern));
	}
	
	/**
	 * Extracts all urls from a page source if that are found on the web
	 * 
	 * @param pageSource  The page's source
	 * @param resources       The collection to add the page's urls to
	 * @param localRes       The collection of the urls on the web site of this search engine
	 * @param engineName the search engine name
	 * @throws Exception
	 */
	public void GetURLsFromPage(String pageSource, ArrayList resources, HashSet localRes, String engineName)
			throws Exception
	{
		GetURLs(resources, localRes, pageSource, kRegExPattern, "UTF-8"); 
	}
	
	/**
	 * See if is last page
	 * 
	 * @param nrOfItems      
	 * @param pageSource The page's source
	 * @param engineName The engine's name
	 * @param searchOnWeb search on web or on web site of this search engine
	 * @return <b>true</b> if is last page false otherwise
	 * @throws Exception
	 */	
	public boolean IsLastPage(int nrOfItems, String pageSource, String engineName, boolean searchOnWeb) throws Exception 
	{
		return IsLastPage(nrOfItems, pageSource);
	}
	
	/**
	 * Gets the query url
	 * 
	 * @param url                 The url to be queried
	 * @param nrOfItems   The index item
	 * @param encoding        The encoding
	 * @return                          The query url for this engine
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */	
	public URL GetQueryURL(String url, int nrOfItems, String encoding)
	throws MalformedURLException, UnsupportedEncodingException
	{
		URL queryURL = null;
					
		String search = null;
		
		// The encoding argument is ignored and UTF-8 is always used.
		String encodedurl = URLEncoder.encode(url, "UTF-8");
		
		search = "http://www.gigablast.com";
		if (nrOfItems == 0)
		{
			// This sends a link: query, e.g. "a.com" gives
			// "/search?k4g=418112&q=link:a.com&c=main". Any other nrOfItems gives the bare host.
			search += "/search?k4g=418112&q=link:" + encodedurl + "&c=main";	
		}
	
		queryURL = new URL(search);
		 
		return queryURL;
	}


	/**
	 * Returns the search engine engine now is: Gigablast
	 * 
	 * @return the engine name
	 */
	public String GetName()
	{
		return "Gigablast";
	}

	/**
	 * the default gigablast image
	 * 
	 * @return gigablast image
	 */
	public ImageIcon GetImage(String imageKey) 
	{
		if (imageKey == null)
		{
			if (mImage == null)
			{
				mImage = GetImageIcon(kImagePath);
			}
	
			return mImage;
		}
		else
		{
			// Every key loads the same image file. The key only selects the cache slot.
			ImageIcon image = (ImageIcon) mImageObjects.get(imageKey);
			if (image == null)
			{
				image = GetImageIcon(kImagePath);
				mImageObjects.put(imageKey, image);
			}
			return image;
		}
	}

	/**
	 * The encoding UTF-8
	 * 
	 * @return The encoding
	 */
	public String GetEncoding()
	{
		return "UTF-8";
	}
	
	/**
	 * Extracts from the page the results number if this number was found
	 * 
	 * @param pageSource the page content
	 * @param engineName the engine's name
	 * @return the total of results found for this engine
	 * @throws Exception
	 */	
	public int ExtractResultsFromPage(String pageSource, String engineName)
			throws Exception 
	{
		int nrOfResults = 0;

		Matcher matcher = mExtractPattern.matcher(pageSource);
		boolean bFound = false;
		String startPage = new String("");
		if (matcher.find()) {
			startPage = matcher.group(1);
			bFound = true;
		}
		
		// GetSearchResults runs even when nothing matched, but its result is used only when bFound
		// is true.
		String res = GetSearchResults(startPage);
		if (bFound)
		{
			// This is used unscaled, unlike Excite. Text that isn't a decimal int throws
			// NumberFormatException, which the caller receives.
			nrOfResults = Integer.parseInt(res,10);
		}
		
		return nrOfResults;
	}

	/**
	 * adds the sub search engine of an search engine 
	 * if the search engine have sub search engines find from option panel
	 * in order to be used for some operations.
	 * 
	 */		
	public ArrayList GetSubSearchEngineList()
	{
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration keys = mImagePaths.keys();
			while (keys.hasMoreElements())
			{
				mSubSearchEngineList.add(keys.nextElement());
			}
		}
		
		return mSubSearchEngineList;
	}	
	
	/**
	 * gets the display name for search engine if the search engine have more 
	 * representations (images for example).<p>
	 * the engine name can be internal name and the display name it will be
	 * for example represented to the user.
	 * 
	 * @return the display name
	 */		
	public String GetDisplayName(String engineName)
	{
		return "Gigablast";
	}
	
	/**
	 * true if the engine have a file with patterns
	 * 
	 * @return <b>true</b> if have update file and false otherwise
	 */
	public boolean IsUpdateAvailable() 
	{
		return true;
	}
	
	/**
	 * Gets the query url for a search engine that uses a filter (in order to get 
	 * result only for a known type <p>
	 * all the criteria are hold by inFilter object
	 * 
	 * @param url             url to send as a query
	 * @param nrOfItems   The index item
	 * @param encoding        The encoding
	 * @param inFilter        the fiter criteria object
	 * @return  always <code>null</code>
	 */	
	public URL GetQueryURL(String url, int nrOfItems, String encoding, Object inFilter)
	{
		return null;
	}
	
	/**
	 * Gets the query url for all search engines.
	 * 
	 * @param url the url to be queried
	 * @param engineName the engine's name
	 * @param parameters The search parameters
	 * @param nrOfItems The index item
	 * @return  The query url for this engine
	 * @throws  MalformedURLException
	 */	
	public URL GetQuery(String url, String engineName, HashMap parameters, int nrOfItems)
			throws MalformedURLException 
	{
		String search = "http://www.gigablast.com";
		
		// parameters must hold a SEParameter under ZERO. A missing one throws NullPointerException
		// at 945, and only when nrOfItems is 0.
		SEParameter param = (SEParameter) parameters.get(ZERO);
		
		if (nrOfItems == 0)
		{
			// Any other nrOfItems gives the bare host with no query.
			search += "/search?k4g=418112&c=main" + GetQueryUsing(param.GetSelectedIndex(), url);	
		}
		
		URL queryURL = new URL(search);

		return queryURL;		
	}
	
	/**
	 * All four fields are always emitted and only the one selected by type is filled. For example,
	 * type 1 and "a.com" give "&plus=&quote1=a.com&q=&minus=". A type outside 0–3 leaves all four
	 * empty.
	 */
	private String GetQueryUsing(int type, String url)
	{
		String encodedurl = null;
		try
		{
			encodedurl = URLEncoder.encode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			encodedurl = url;
		}
		
		StringBuffer result = new StringBuffer();
		/*
		 * Criteria:
		 * <ul>
		 * <li>ALL_WORDS   	= 0
		 * <li>EXACT_PHRASE 	= 1
		 * <li>ANY_WORD		= 2
		 * <li>NONE_OF_WORDS 	= 3
		 * <ul>
		 */

		result.append("&plus="); //all words
		if (type == 0)
		{
			result.append(encodedurl);	
		}
		result.append("&quote1=");	//exact phrase
		if (type == 1)
		{
			result.append(encodedurl);	

		}		
		result.append("&q="); //any word
		if (type == 2)
		{
			result.append(encodedurl);	

		}
		result.append("&minus="); //none of words
		if (type == 3)
		{
			result.append(encodedurl);	

		}
		
		return result.toString();
	}

	/**
	 * Gets the parameters that are used to modify the search (increase precision) 
	 * or other properties
	 * 
	 * @param engineName The engine's name
	 * @return The a map of parameters that corespond one to one this search engine
	 */
	public HashMap GetQueryParameters(String engineName)
	{
		// Built once per instance. Callers share and receive the same map.
		if (mSEParameters == null)
		{
			BuildSEParameters();
		}
		return mSEParameters;
	}
	
	/**
	 * Gets the description for a parameter, from a parameter's index
	 * 
	 * @param name the engine's name <b>not used</b>
	 * @param index The parameter's index
	 * @return The parameter's description, could be label for the UI
	 */
	public String GetParameterDescription(String name, int index)
	{
		// Only parameter 0 has a label. Any other index returns null.
		switch(index)
		{
		case 0:
			return Message.Arg(GetResourceBundle(), "search.using");
		}
		
		return null;
	}
	
	/**
	 * Gets the description of a parameter value from a parameter's index 
	 * 
	 * @param engineName the engine's name <b>not used</b>
	 * @param paramIndex The parameter's index
	 * @param index The value's index
	 * @return The parameter's value description, could be label for the UI
	 */
	public String GetValueDescription(String engineName, int paramIndex, int index)
	{
		// Value indexes 0–3 are labelled in the same order as the type codes in GetQueryUsing.
		if (paramIndex == 0)
		{
			switch (index)
			{

			case 0:
				return Message.Arg(GetResourceBundle(), "all.words");
			case 1:
				return Message.Arg(GetResourceBundle(), "exact.phrase");
			case 2:
				return Message.Arg(GetResourceBundle(), "any.word");
			case 3:
				return Message.Arg(GetResourceBundle(), "none.of.words");

			}
		}

		return null;
	}
	
	/**
	 * Gets the parameter's max index (starting with 0)
	 * 
	 * @return The parameter's max index
	 */
	public int GetMaxParameterIndex()
	{
		return 1;
	}
	
	/**
	 * Gets the parameter's type for this parameter (radio group, check group, 
	 * drop-list-box, etc)
	 * 
	 * @param paramIndex The parameter's index
	 * @return The parameter's type
	 */
	public int[] GetParameterType(int paramIndex)
	{
		int[] type = null;
		// Only parameter 0 has a type. Any other index returns null.
		switch(paramIndex)
		{
		case 0:
			type = new int[] {
					0,
					1,
					};

			return type;
		
		}
		return type;
	}
	
	/**
	 * Constructs/Initializes the search engine parameters
	 *
	 */
	public void BuildSEParameters()
	{
		// One parameter under ZERO, with four values listed in the same order as the criteria of
		// GetQueryUsing and the labels of GetValueDescription.
		mSEParameters = new HashMap();

		ArrayList values = new ArrayList();
		values.add(ZERO);
		values.add(ONE);
		values.add(TWO);
		values.add(THREE);
		mSEParameters.put(ZERO, values);
	}


	/**
	 * Gets the country's string when rendering to be more accesible to users
	 * 
	 * @param country the country id, like Italy.
	 * @return the display string
	 */	
	public String GetDisplayCountryString(String country)
	{
		return GetDisplayCountryStringSE(country);
	}	
		
	/**
	 * Gets the language's string when rendering to be more accesible to users
	 * 
	 * @param language the language id, like English.
	 * @return the display string
	 */	
	public String GetDisplayLanguageString(String language)
	{
		return GetDisplayLanguageStringSE(language);
	}	
	
}
