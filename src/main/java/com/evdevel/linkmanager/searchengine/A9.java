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
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Search Engine :http://www.a9.com
 * 
 * 
 */
public class A9 extends SearchEngine implements ISearchEngine,ISearchKeyword,ISearchTargets
{
	  /**
     * Path to the image that will be displayed in the Search dialog next to
     * the search engine's name
     */
    private final static String kImagePath =
        "com/evdevel/linkmanager/searchengine/a9.gif";

	/**
	 * Regular expression used to extract the urls from the result data
	 */
    private static final String kRegEx = "\\d+\\s+<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"\\s+href=\"(.*?)\"\\s+target=\"_top\">";
	
	/**
	 * Compiled pattern for the above regex. 
	 */
    private static final Pattern kRegExPattern = Pattern.compile(kRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    /**
	 * Regular expression used to extract the number of search results
	 */
    private static final String kNoResultsRegEx = "<div\\s+class=\"resResultCount\">(.*?)\\s+";
	
	/**
	 * Compiled pattern for the above regex. 
	 */
    private static final Pattern mExtractPattern = Pattern.compile(kNoResultsRegEx,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                
    /**
     * The image that is displayed in the advanced search dialog next
     * to the search engine's name
     */
    private static ImageIcon mImage;

    /**
     * The list of suported A9
     */
    private static ArrayList mSubSearchEngineList;
    
    
    /**
     * List of supported A9
     */
    private static Hashtable mImagePaths;

    /**
     * List of already loaded images
     */
    private static Hashtable mImageObjects;
    
    /**
     * Used to hold the search engine parameter instances for targets search
     */
    private HashMap mSeParameters;
                      
    /**
     * A9 constructor
     */
    public A9()
    {
        // Both tables are static but replaced on every construction, so icons cached by an earlier
        // instance are dropped whenever another A9 is created.
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        
        // This is the only key, so the sub-search engine list built from these keys always holds
        // the single entry "A9".
        mImagePaths.put("A9", kImagePath);
    }
    
    /**
     * A9 does not build a next page url; always returns null.
     * 
     * @param url The url of the current search result page 
     * @param html Raw html data of the current search result page
     * @return null
     */
    public String GetNext(String url, String html) throws Exception
    {
    	// Returning null means no next page address is derived; paging relies on GetQueryURL with
    	// the page index instead.
    	return null;
    }
    
    /**
     * This method extracts the url's from the current search result page.
     * If no url's are found, the calling method will stop searching for
     * more results.
     * 
     * @param data Raw html data
     * @param list Array list to hold extracted url's
     * @param set Hashset to hold url's. Used to filter duplicates
     * @param inputEncoding the encoding used on the web page 
     */
    public void GetURLsFromPage(String data, ArrayList list, HashSet set, String inputEncoding) throws Exception
    {
        // The passed page encoding is ignored; result links are always decoded as UTF-8.
        GetURLs(list,set,data,kRegExPattern,"UTF-8");
    }
    
    /**
     * This method determines if the current search result page is the last page.
     * 
     * @param page The zero-based index of the current page
     * @param data Raw html data of the current search result page
     * @param urlString URL to the current result page
     * @param needsNextButton True if the 'Next' button was found on the current page.
     * @return True if the current search result page is the last page
     */
    public boolean IsLastPage(int page, String data, String urlString,
        boolean needsNextButton) throws Exception
    {
        /**
         * The last page is the one without a NEXT button
         */
        return !needsNextButton;
    }
    
    /**
     * Generate query url.
     * 
     * @param pageIndex zero-based page index, added to the query as page number
     * 
     * @return URL 
     */
    public URL GetQueryURL(String domainName, int pageIndex,String encod) throws MalformedURLException,UnsupportedEncodingException
    {
        String urlString;
        URL url;
        
        /**
        * Replace any space with %20 and
        * any unsafe character have been marked with an % and two hex digits.
        */        
        urlString = URLEncoder.encode(domainName,"UTF-8").replaceAll("[+]","%20");
        // URLEncoder writes spaces as '+', and the replace turns them into %20. A literal '+' in
        // the input is already %2B, so it is not touched. For example, "my site.com" becomes
        // "my%20site.com".
        urlString = "http://www.a9.com/-/layout/snippet.jsp?q=link:%20" + urlString;

        /**
        * The rest of the string
        */
        urlString = urlString + "&dtile=web&dptp=xmlhttp&pageUrl=http%3A%2F%2Fa9.com%2Fwindows&searchUrl=http%3A%2F%2Fa9.com%2F&p="+(pageIndex+1);

        // The p value is one-based: page index 0 requests p=1, and index 2 requests p=3.
        url = new URL(urlString);
        
        return url;
    }
    
    
    /**
     * Retrieve the name of the search engine, as will be displayed in the UI
     * 
     * @return The name of the search engine, as will be displayed in the UI
     */
    public String GetName()
    {
        return "A9";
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
		// A null name uses the shared mImage, which is kept apart from the per-name cache and
		// survives construction of new instances.
		if(nm==null)
		{
			if(mImage == null)
				mImage = GetImageIcon(kImagePath);
			
			return mImage;
		}
		
		ImageIcon obj = (ImageIcon)mImageObjects.get(nm);
		
		if(obj == null)
		{
			// Every name maps to the same A9 image. The name only decides the cache slot, not
			// which file is loaded.
			obj = GetImageIcon(kImagePath);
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
        return "UTF-8";
    }
    
    /**
     * Extracts from raw data the number of found results
     * @param data
     *            Raw html data
     * @param inputEncoding
     *            the encoding used on the web page
     * @return Returns the number of found results
     */
    public int ExtractResultsFromPage(String data, String inputEncoding ) throws Exception
    {
    	Matcher matcher;
    	String result = new String("");
    	String aux = null;
    	boolean found = false;
    	
    	// The capture stops at the first whitespace after the count div. For example, '<div
    	// class="resResultCount">1,234 results' captures "1,234", which GetSearchResults then
    	// receives.
    	matcher = mExtractPattern.matcher(data);
        /**
         * Try to extract the results
         */
         if(matcher.find())
         {
         	found = true;
         	result = matcher.group(1);
         }
         // GetSearchResults also runs when nothing matched, on the empty string, but its result is
         // used only when found is true.
         aux = GetSearchResults(result);
       
        // Integer.parseInt throws NumberFormatException for anything that is not a plain decimal
        // int, and the exception propagates to the caller. A page without the count div yields 0.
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
        // Built once from the keys present at the first call and kept for all instances
        // afterwards, even though the constructor later replaces mImagePaths.
        if (mSubSearchEngineList == null)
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
        return "A9";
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
    * Not supported by A9; always returns null.
    */
   public URL GetQueryURL(String domain,int param,String encoding,Object PrivateArg)
   {
   	return null;
   }
   
   /**
    * Get the URL for the search targets query
    */
    public URL GetQuery(String query, String inputEncoding, HashMap seParam, int param)
    	throws MalformedURLException {
    	
    	StringBuffer buffer = new StringBuffer("http://a9.com");
    	// seParam must hold SEParameter objects under ZERO (method) and ONE (text location),
    	// otherwise this throws NullPointerException. Their selected indexes map to 0..3 and 0..4
    	// as in BuildSEParameters.
    	SEParameter seMethod = (SEParameter)seParam.get(ZERO);
    	SEParameter seText = (SEParameter)seParam.get(ONE);
    	
    	// Only the first request carries the query. For any other param, the bare host address is
    	// returned.
    	if(param == 0)
    	{
    		buffer.append("/?");
    		buffer.append(GetQuerySearch(seMethod.GetSelectedIndex(), query));
    		buffer.append("&");
    		buffer.append(GetQueryText(seText.GetSelectedIndex()));
    		buffer.append("&qfile=i&qdate=all&qdom=i&quse=advanced&a=oweb");
    	}
    	
		return new URL(buffer.toString());
	}

    /**
     * Get a set of parameters needed for the search target functionality,
     * for the search engine
     * @param country_code2 2-letter ISO Language Code
     */
	public HashMap GetQueryParameters(String country_code2)
	{
	    // Built lazily once per instance, and the country code has no effect on the result.
	    if (mSeParameters == null)
	        BuildSEParameters();
	    
		return mSeParameters;		
	}
	
	/**
	 * Get the name of a parameter for the search engine
	 * @param country_code2
	 * @param param_index
	 */
	public String GetParameterDescription(String country_code2, int param_index)
	{
		ResourceBundle rb = null;
		
		String text = null;
		rb = GetResourceBundle();
		// Any index other than 0 or 1 returns null.
		switch(param_index)
		{
		case 0:
			text = Message.Arg(rb,"search.using");
			break;
		case 1:
			text = Message.Arg(rb,"search.text.in");
			break;
		}
		
		return text;
	}
	
	/**
	 * Get a description text for a parameter value 
	 * @param country_code2
	 * @param param_index
	 * @param value_index
	 */
	public String GetValueDescription(String country_code2, int param_index, int value_index)
	{
		ResourceBundle rb = null;
		
		String text = null;
		rb = GetResourceBundle();
		// Value indexes follow the lists from BuildSEParameters: 0..3 for the search method and
		// 0..4 for the text location. Anything outside those ranges returns null.
		switch(param_index)
		{
		case 0:
			switch(value_index)
			{
			case 0:
				text = Message.Arg(rb,"all.words");
				break;
			case 1:
				text = Message.Arg(rb,"exact.phrase");
				break;
			case 2:
				text = Message.Arg(rb,"any.word");
				break;
			case 3:
				text = Message.Arg(rb,"none.of.words");
				break;
			}
			break;
		case 1:
			switch(value_index)
			{
			case 0:
				text = Message.Arg(rb,"text.anywhere");
				break;
			case 1:
				text = Message.Arg(rb,"text.in.title");
				break;
			case 2:
				text = Message.Arg(rb,"text.in.body");
				break;
			case 3:
				text = Message.Arg(rb,"text.in.url");
				break;
			case 4:
				text = Message.Arg(rb,"text.in.link");
				break;
			}
			break;
		}
		
		return text;
	}
	
	public int GetMaxParameterIndex()
	{
		// Two parameters exist, with indexes 0 and 1, keyed ZERO and ONE in mSeParameters.
		return 2;	
	}

	public int[] GetParameterType(int param_index)
	{
		switch(param_index)
		{
			case 0:
				int[] val1 = new int[2];
				val1[0] = 0;
				val1[1] = 1;
				return val1;
			case 1:
				int[] val2 = new int[2];
				val2[0] = 0;
				val2[1] = 1;
				return val2;
			default:	
				return null;
		}
	}			

	/**
	 * The list sizes (4 methods, 5 targets) must stay in step with the cases in
	 * GetValueDescription, GetQuerySearch and GetQueryText.
	 */
	public void BuildSEParameters()		
	{
		ArrayList methods = null;
		ArrayList others = null;
		
		mSeParameters = new HashMap();
		
		/**
		 * Method list
		 */
        methods = new ArrayList();
		methods.add(ZERO);
		methods.add(ONE);
		methods.add(TWO);
		methods.add(THREE);
		mSeParameters.put(ZERO,methods);
		            
		/**
		 * Targets list
		 */
        others = new ArrayList();
		others.add(ZERO);
		others.add(ONE);
		others.add(TWO);
		others.add(THREE);
		others.add(FOUR);
		mSeParameters.put(ONE,others);		
	}
	
 	/**
	 * 
	 * @param select The parameter given by the query made
	 * @return the search query
	 */
	private String GetQuerySearch(int select,String term)
	{ 
		String extra = null;
		String data = term;
		try{
			// If UTF-8 encoding fails, the unencoded term is used.
			data=URLEncoder.encode(term,"UTF-8");
		}catch(UnsupportedEncodingException ue){}
		// The prefix names the A9 matching mode: 0 all words, 1 exact phrase, 2 any word, 3 none
		// of the words, as in GetValueDescription.
		switch (select)
		{
			case 0: extra="qall="+data;
					break;
			case 1: extra="qphrase="+data;
					break;
			case 2: extra="qone="+data;
					break;
			case 3:	extra="qnone="+data;
					break;
			default: extra=null;
					
		}
		return extra;
	}
	
	/**
	 * 
	 * @param select The parameter given by query made
	 * @return the text query
	 */
	private String GetQueryText(int select)
	{
		String fin = null;
		switch (select)
		{
			case 0: fin="qloc=any";
					break;
			case 1: fin="qloc=title";
					break;
			case 2: fin="qloc=body";
					break;
			case 3: fin="qloc=url";
					break;
			case 4:	fin="qloc=links";
					break;
	    }
	 return fin;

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

	/**
	 * Returns an A9's search query  
	 */
	public URL GetSearchTargetQuery(String domain) throws MalformedURLException 
    {
		// "%3A" is the percent-encoded ':' of "site:". The domain is appended as given, without
		// encoding.
		return new URL("http://a9.com/site%3A"+domain); 
	}
}
