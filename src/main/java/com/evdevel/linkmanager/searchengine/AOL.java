package com.evdevel.linkmanager.searchengine;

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
 * Search Engine : http://search.aol.com
 *
 * The result area of the page is selected with a country dependent pattern
 * (default, DE or UK).
 */
public class AOL extends SearchEngine implements ISearchEngine,ISearchKeyword,
																							ISearchInLangCountry
{

    private final static String kName = "AOL";
    
    private final static String kEncoding = "UTF-8";
    
    /**
     * Path to the image that will be displayed in the Search dialog next to
     * the search engine's name
     */
    private final static String kImagePath =
        "com/evdevel/linkmanager/searchengine/aol.gif";
        
    
    /**Regex for url from search page */
    private static final Pattern kRegExPattern = 
    	Pattern.compile("<a\\s+class=\"find[^<]*?\"\\s+href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    
    /**Regex for generate NEXT button link */
    private static final Pattern kNextRegExPattern = 
    	Pattern.compile("<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
    /**Regex for number of AOL search results */
	private static Pattern mExtractURLsPattern = 
		Pattern.compile("<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    /**
     * The image that is displayed in the advanced search dialog next
     * to the search engine's name
     */
    private static ImageIcon mImage;
    
    
    /**
     * The list of suported search engines
     */
    private static ArrayList mSubSearchEngineList;
    
    
    /**
     * List of supported search engines
     */
    private static Hashtable mImagePaths;

    /**
     * List of already loaded images
     */
    private static Hashtable mImageObjects;

    
    /**
     * List of supported countries
     */
	private ArrayList mCountries;
	
	private String mLang = null;      
    /**
     * AOL constructor
     */
    public AOL()
    {
    	
        // Both tables are static but replaced on every construction, so icons cached by an earlier
        // instance are dropped.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        mImagePaths.put(kName, kImagePath);        
    }
    
    /**
     * This method constructs a new url that directs to the next results page
     * for this search engine. This is done by finding the 'Next'
     * link in the current page html and prefixing it with the AOL search url.
     * 
     * @param urlLinkmanString
     *            Raw html data of current page
     * @param html
     *            Not used
     * @return String representation of the next page url
     */
    public String GetNext(String urlLinkmanString, String html) throws Exception
    {
    	// The first argument holds the raw page html. With the greedy ".*" and DOTALL,
    	// kNextRegExPattern captures the last 'nextRes' link on the page. The relative link is
    	// then joined to the search base address.
    	String offs = LastPage(urlLinkmanString,kNextRegExPattern);
    	String urlS = "http://search.aol.com/aolcom/";
    	return GetNextWithPrefix(urlS,offs);
    }
       
    /**
     * This method extracts the url's from the current search result page.
     * If no url's are found, the calling method will stop searching for
     * more results.
     * 
     * @param urlLinkmanString
     *            Raw html data of current page
     * @param arrayList
     *            Destination for the extracted url's
     * @param hashSet
     *            Used to filter duplicates
     * @param encod
     *            Not used
     */
    public void GetURLsFromPage(String urlLinkmanString,ArrayList arrayList,HashSet hashSet,String encod)
    	throws Exception
    {
    	// The result area pattern depends on mLang, which GetQuery and GetQueryURL set for each search.
    	// An instance uses the pattern of the country chosen in its last query.
    	Matcher matcher = GetURLsFromPagePattern().matcher(urlLinkmanString);
    	
		// Only the first result area is scanned. If no area matches, nothing is added and the list
		// stays empty.
		if(matcher.find())
		{
			// In each href, any text up to the last "URN=" marker is skipped. The capture ends at
			// the closing quote or at "&amp".
			GetURLs(arrayList,hashSet,matcher.group(1),kRegExPattern,kEncoding);
		}
    }
    
    
    /**
     * This method determines if the current search result page is the last page.
     * 
     * @param pageIndex
     *            The index of the current results page
     * @param urlLinkmanString
     *            Raw html data of current page
     * @param needsNextButton
     *            Flag that determines if the Next button was found on the
     *            current page
     * @return Returns true if this is the last page, false if there are more
     *         pages
     */
    public boolean IsLastPage(int pageIndex, String urlLinkmanString,
        String html, boolean needsNextButton) throws Exception
    {
    	// A null or blank page also counts as the last page, even if a Next button was reported.
    	if (!needsNextButton || urlLinkmanString==null || urlLinkmanString.trim().length()==0)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Generate query url.
     *  
     * @param pageIndex zero-based page index; only the first page gets the link query
     * 
     * @return URL the url
     */
    public URL GetQueryURL(String domainName,int pageIndex,String encod)
    	throws MalformedURLException,UnsupportedEncodingException
    {
    	int indx = domainName.indexOf("://");
    	if (indx!=-1)
    	{
    		domainName=domainName.substring(indx+3);
    	}
    	String urlS = "http://search.aol.com/aolcom/";
    	mLang = null;
    	String ParentNode=URLEncoder.encode(domainName,kEncoding);
		// Only page 0 gets the link query. Later pages return the bare base address and are
		// reached through GetNext.
		if (pageIndex==0)
			urlS = urlS + "search?query=link:"+ParentNode;
		
    	return new URL(urlS);
    }
    
    
    /**
     * Retrieve the name of the search engine, as will be displayed in the UI
     * 
     * @return The name of the search engine, as will be displayed in the UI
     */
    public String GetName()
    {
        return kName;
    }
    
    /**
     * Retrieve the icon image corresponding to the name of the
     * search engine.
     * 
     * @param nm The name of the search engine
     * @return The icon image corresponding to the name of the
     * search engine
     */
    public ImageIcon GetImage(String nm)
    {
		if(nm==null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		
		// Only "AOL" has a path entry, so other names look up a null path.
		String str = (String)mImagePaths.get(nm);
		ImageIcon obj = (ImageIcon)mImageObjects.get(nm);
		
		if(obj == null)
		{
			obj = GetImageIcon(str);
			mImageObjects.put(nm,obj);
		}
		
		return obj;

    }
    
    /**
     * Retrieve the encoding used in the search result pages
     * 
     * @return The encoding used in the search result pages
     */
    public String GetEncoding()
    {
    	return kEncoding;
    }
    
    /**
     * Extracts from raw data the number of found results
     * @param data
     *            Raw html data
     * @param inputEncoding
     *            the encoding used on the web page
     * @return Returns the number of found results
     */
    public int ExtractResultsFromPage(String data,String inputEncoding) throws Exception
    {
    	Matcher matcher;
    	String aux = null;
    	String result = new String("");
    	boolean found = false;
    	
    	// The capture is the total after "of about". For example, '<span
    	// id="upperLimit">10</span></b>&nbsp;of&nbsp;about&nbsp;<b>1,230</b>' yields "1,230".
    	matcher = mExtractURLsPattern.matcher(data);
        /**
         * Try to extract the results
         */
         if(matcher.find())
         {
             found = true;
             result = matcher.group(1);
         }
        aux = GetSearchResults(result);
       
        // If no total is found, the result is 0. A found value that GetSearchResults does not turn
        // into plain digits makes parseInt throw.
        if(found)
        	return Integer.parseInt(aux,10);
        else
        	return 0; 
    }
   
   
   /**
    * Retrieve the sub-search engine list for the search engine
    * 
    * @return The sub-search engine list for the search engine
    */
    public ArrayList GetSubSearchEngineList()
    {
    	if(mSubSearchEngineList==null)
    	{
    		mSubSearchEngineList = new ArrayList();
    		
    		Enumeration enu = mImagePaths.keys();
    		
    		while(enu.hasMoreElements())
    		{
    			Object key = enu.nextElement();
    			mSubSearchEngineList.add(key);
    		}
    		
    		
    	}
    	
        return mSubSearchEngineList;  
    }
    
    /**
     * Retrieve the search engine name corresponding to the sub-search
     * engine name, as it will be displayed in the UI
     * 
     * @param nm The name of the sub-search engine
     * @return The search engine name corresponding to the sub-search
     * engine name
     */
    public String GetDisplayName(String nm)
    {
    	return kName;       
    }
    
   /**
    * Returns true if the search engine supports option to search for all link urls in website directory
    * 
    */
   public boolean IsUpdateAvailable()
   {
   	return true;
   }
   
   
   
   /**
    * Not supported by AOL; always returns null.
    */
   public URL GetQueryURL(String domain,int offset,String inputEncoding,Object domainOptions)
   {
   	return null;
   }
   
   /** 
    * Get AOL search URL
    */
   public URL GetQuery(String url_build,String inputEncoding, HashMap seParam,int mode)
     	throws MalformedURLException
   {
   		// With no parameter, or with web search selected, the default address is used and mLang
   		// is cleared.
   		SELangCountryParam p = (SELangCountryParam)seParam.get(LANG_SEARCH);
   		mLang = null;
   		String urlS = "http://search.aol.com/aolcom/search?query=";
   		String in = null;
   		
   		if (p!=null&&!p.GetWebSearch())
   		{
   			String country = p.GetSearchCountry();
   				
	   		// The country must be non-null. Codes other than fr, de and uk fall back to the
	   		// default address.
	   		if (country.equals("fr"))
	   		{
	   			urlS="http://recherche.aol.fr/rech?p=wf&style=0&q=";
	   			mLang = "fr";
	   		}
	   		else if (country.equals("de")) 
	   		{
	   			urlS="http://suche.aol.de/suche/web/search.jsp?x=24&y=6&langRestrict=2&lr=&q=";
	   			mLang = "de";
	   		}
	   		else if (country.equals("uk"))
	   		{
	   			urlS="http://search.aol.co.uk/web?x=0&y=0&isinit=true&restrict=countryUK&query=";
	   			mLang = "uk";
	   		}
   		}
   		
   		try{
   				in=URLEncoder.encode(url_build,"UTF-8");
   			}
   			catch(UnsupportedEncodingException ue){
   				in=url_build;
   			}
   			
   		// Only mode 0 appends the encoded term. Any other mode returns the bare country base
   		// address.
   		if (mode==0)
   		 urlS+=in;
   		  	
   		return new URL(urlS);
   }
   
	/**
  	 * Get AOL parameters
     *
     */
	public HashMap GetQueryParameters(String country)
	{
	    // A new empty map is returned on each call, consistent with GetMaxParameterIndex returning
	    // 0.
		return new HashMap();
	}
	
	/**
 	 * Method for getting the parameter description
     *
     */
	public String GetParameterDescription(String langCountry,int parIndex)
	{
		return "";
	}
	
	
	/**
	  * Method for getting the values description
    */
	public String GetValueDescription(String langCountry,int parIndex,int index)
	{
		return "";
	}
	
	public int GetMaxParameterIndex()
	{
		return 0;	
	}
	
	public int[] GetParameterType(int parIndex)
	{
		return null;
	}						

	public void BuildSEParameters()
	{
	}

	/**
	 * Return a list of countries in which the search engine provides localized services
	 */
	public ArrayList GetCountries()
	{
		if (mCountries!=null)
			return mCountries;
			
		// These codes must match the branches in GetQuery. "fr" has no result pattern of its own
		// and uses the default one.
		mCountries = new ArrayList();
		mCountries.add("fr");
		mCountries.add("de");
		mCountries.add("uk");
		
		return mCountries;
	}

	/**
	 * Return a list of languages in which the search engine provides localized services
	 */
	public ArrayList GetLanguages()
	{
		return null;
	}

	private static Pattern mRegExUKOmitSponsored ;

	private Pattern GetRegExUKOmitSponsored()
	{
		if (mRegExUKOmitSponsored==null)
		{
			// The capture runs from the "Web Results" heading up to "sponsored links", or to the
			// end of input when that text is absent, so the sponsored block is excluded. Pages
			// without the heading yield no URLs.
			mRegExUKOmitSponsored = 
				Pattern.compile("<div\\s+class=\"h1\">Web\\s+Results</div>(.*?)(?:sponsored\\s+links|\\z)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		
		return mRegExUKOmitSponsored;
	}

	private static Pattern mUrlsFromPageAOLDE;

	private Pattern GetUrlsFromPageResultDEPattern()
	{
		if (mUrlsFromPageAOLDE==null)
		{
			// The capture ends at "</html>" or at the Sponsored Links heading, whichever comes
			// first.
			mUrlsFromPageAOLDE = Pattern.compile("Gefundene\\s+Seiten\\s+im\\s+Web(.*?)(</html>|<h2>Sponsored\\s+Links)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mUrlsFromPageAOLDE;
	}
	

	private static Pattern mUrlsFromPageAOL;
	private Pattern GetUrlsFromPageResultPattern()
	{
		if (mUrlsFromPageAOL==null)
		{
			// Only text between the two comment markers is searched for result links.
			mUrlsFromPageAOL = Pattern.compile("<!--sMSL-->(.*?)(?:<!--eMSL-->)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mUrlsFromPageAOL;
	}
	
	/**
	 * Generate a pattern for fished results into a page dependent on country lang
	 */
	private Pattern GetURLsFromPagePattern()
	{
		if (mLang==null)
			return GetUrlsFromPageResultPattern();
					
		if (mLang.equals("uk"))
		{
			return GetRegExUKOmitSponsored();
		}
		else
	    if (mLang.equals("de"))
		{
			return GetUrlsFromPageResultDEPattern();
		}
		else
		{
			return GetUrlsFromPageResultPattern();
		}
	}

	/**
	 *	Return a readable description of the country, in the language used on the 
	 * Linkman user-interface page
	 */
	public String GetDisplayCountryString(String code2)
	{
		return this.GetDisplayCountryStringSE(code2);
	}
	
	/**
	 *	Return a readable description of the language, in the language used on the 
	 * Linkman user-interface page
	 */
	public String GetDisplayLanguageString(String code2)
	{
		return this.GetDisplayLanguageStringSE(code2);
	}
}
