/*
 * Builds Yandex query URLs with keywords encoded in Windows-1251 and scrapes result pages. Three
 * regexes, for result links, the next-page link and the hit count, are compiled lazily into static
 * fields on first use and shared by all instances. The engine exposes no query parameters: the
 * parameter methods return null or zero, and the parameter map is empty. Its sub-engine list holds
 * only its own name.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Yandex
   extends SearchEngine
   implements ISearchEngine, ISearchKeyword {
      
    private static HashMap mSEParams;  
    
    private static final String kImagePath = 
          "com/evdevel/linkmanager/searchengine/yandex.gif";  
          
      private static Pattern mRegEx;
      private static Pattern mNextRegEx;
      private static Pattern mNoResultsRegEx;
      private static ImageIcon mImage;
      private static ArrayList mSubSearchEngineList;
	
    public String GetDisplayName(String aName) {
        return "Yandex";
    }	
	
	/**
	 * Takes the first bold element after the "refblock" div and passes it through
	 * GetSearchResults. It parses the result as a base-10 int only when the pattern matched, and
	 * returns 0 otherwise.
	 */
	public int ExtractResultsFromPage(String aPageContent, String anUrl) 
	        throws Exception {
		
		Matcher matcher = GetNoResultsRegExPattern().matcher(aPageContent);		
        String res = new String("");
        boolean found = false;
		if (matcher.find()) {
			res = matcher.group(1);
		    found = true; 
	    }
		String result = GetSearchResults(res);
        if (found) {
		    return Integer.parseInt(result,10);
        } else {
        	return 0;
        }
	}

	public String GetEncoding() {
		return "Windows-1251";
	}

	public ImageIcon GetImage(String name) {
		if (mImage == null) {
			mImage = GetImageIcon(kImagePath);
		}
		return mImage;
	}

	public String GetName() {
		return "Yandex";
	}

	/**
	 * The extracted href is handed to GetNextWithPrefix along with the site root.
	 */
	public String GetNext(String aPageContent, String anUrl) throws Exception {
	    String next = LastPage(aPageContent, GetNextRegExPattern());
		return GetNextWithPrefix("http://www.yandex.ru" ,next);
	}

	/**
	 * If encoding throws, the raw keyword is used. Only index 0 adds the search path; other
	 * indices return the bare site root. Unlike GetQueryURL, no "link:" operator is added.
	 */
	public URL GetQuery(String aKeyWord, String aNext, HashMap anSEParams, int anIndex) throws MalformedURLException {
		String rezEncode = null;
		try {
			rezEncode = URLEncoder.encode(aKeyWord, "Windows-1251");
		} catch (Exception e) {
		}
		String keyWord = rezEncode != null ? rezEncode : aKeyWord;
		String url = "http://www.yandex.ru";
		if (anIndex == 0) {
			url = url + "/yandsearch?stype=www&nl=0&text=" + keyWord;
		}
		return new URL(url);
	}
    
	/**
	 * Here an encoding failure propagates to the caller. Keyword "a.ru" gives
	 * ".../yandsearch?stype=www&nl=0&text=link:a.ru".
	 */
	public URL GetQueryURL(String aKeyWord, int anIndex, String anUrl) 
	   throws MalformedURLException, UnsupportedEncodingException {
		String rezEncode = URLEncoder.encode(aKeyWord, GetEncoding()); 
		StringBuffer sb = new StringBuffer("http://www.yandex.ru");
		
		if (anIndex == 0) {
			sb.append("/yandsearch?stype=www&nl=0&text=");
			sb.append("link:" + rezEncode);
		}
		anUrl = sb.toString();

		return new URL(anUrl);
	}
	
	public URL GetQueryURL(String aKeyWord, int anIndex, String anUrl, Object anObject)
	          throws MalformedURLException, UnsupportedEncodingException {
		return null;
	}
    

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add(this.GetName());
		}
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String aPageContent, ArrayList araURLs, 
			                    HashSet aURLSet, String anUrl) throws Exception {
		 GetURLs(araURLs, aURLSet, aPageContent,
	                 GetRegExPattern(), GetEncoding());
	}

	public boolean IsLastPage(
	    int aResultsLength, String aPageContent,
		String anUrl, boolean aNext) throws Exception {
		// Delegates to the inherited two-argument check and ignores the URL and the next flag.
		return IsLastPage(aResultsLength, aPageContent);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}
    
    public HashMap GetQueryParameters(String anUrl) {   
    	
    	if (mSEParams == null) {
    		BuildSEParameters();
    	}
    	return mSEParams;
    }
       
    public String GetParameterDescription(String anUrl, int anIndex) {
	return null;
    }
    
    
    public int GetMaxParameterIndex() {
    	return 0;
    }

    
    public String GetValueDescription(String anUrl, int anIndex, int aValue) {
	return null;
    }
    
	
	public int[] GetParameterType(int anIndex) {
		return null;
	}


    public void BuildSEParameters () {
        // mSEParams is static, so each call replaces the shared map with a new empty one.
        mSEParams = new HashMap();
         
    }    

    private Pattern GetRegExPattern() {
    	if (mRegEx == null) {
    	    // Captures the href after a "title" div; only links carrying target="_blank" match.
    	    mRegEx = Pattern.compile("<div\\s+class=\"title\">.*?href=\"(.*?)\"\\s+target=\"_blank\"", 
		             Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mRegEx;
    }
    
    private Pattern GetNextRegExPattern() {
      	if (mNextRegEx == null) {
      		mNextRegEx = Pattern.compile("<a\\s+id=\"next_page\"\\s+href=\"(.*?)\"", 
			    	              Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      	}
      	return mNextRegEx;    	
    }
    
    private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile("<div\\s+class=\"refblock\">.*?<b>(.*?)</b>", 
				    	                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}
	return mNoResultsRegEx;	
    }

}
