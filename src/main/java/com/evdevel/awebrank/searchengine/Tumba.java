/*
 * Builds search URLs for the Tumba site at kSEURL and scrapes its Portuguese result pages with
 * regular expressions. Page 0 is built from the query. ExtractURLsFromPage gathers the result
 * links and saves the link of the next-page anchor in mNextPageURL, which GetQueryURL resolves for
 * any later page, so pages must be parsed in order. GetQueryURLForPageN rebuilds page 0 with a
 * start offset instead. The patterns are compiled on first use into static fields shared by all
 * instances.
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

/****
 * http://www.tumba.pt/?lang=pt&flavor=pt&collection=PT9&sessionID=1201274294658&search=true&advanced=false&terms=*&tumba.x=31&tumba.y=9&tumba=tumba
 * 
 */

public class  Tumba extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
    /**
     * Results per page, used for the start offset and for position-to-page approximation.
     */
    private static final int kDefaultResultsPerPage = 10;                        
    /**
     * GetName returns this value as written, leading space included.
     */
    private static final String kName = " Tumba";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/pt.gif";
    
    /**
     * The repeated non-capturing group skips any tumba link prefix up to &amp;page=, so group 1
     * holds only what follows it. With no such prefix, group 1 is the whole href.
     */
    private static final String kRegEx = 
    "<span\\s+class=\"results\\-snippet\\-url\">\\s+</span>\\s+</span>\\s+<a\\s+href=\""+
    "(?:\\S*http(?:[:]//|%3a)\\S+[.](?:tumba)[.]\\S+?(?:&amp;page=))*(.*?)\">";
    
    /**
     * Compiled from kRegEx on first use by GetRegExPattern and shared by all instances.
     */
    private static Pattern mRegEx = null;
    
    /**
     * The . in Pr.xima matches any single character in place of the accented letter, and the
     * greedy .* makes the match start at the last qualifying href before that anchor text.
     */
    private static final String kNextRegEx=
        "<html.*href=\"(.*?)\">Pr.xima";
    
    private static Pattern mNextRegEx = null; // pattern used for finding the next page link
    /**
     * Group 1 is the total, so "Documentos <b>1</b> a <b>10</b> de <b>523</b>" yields "523".
     */
    private static final String kNoResultsRegEx = "Documentos\\s+<b>\\d+</b>"+
    	"\\s+a\\s+<b>\\d+</b>\\s+de\\s+<b>(.*?)</b>";

    private static Pattern mNoResultsRegEx;
    private static final String kSEName = "Tumba";
    private static final String kSEURL = "http://www.tumba.pt";
    
    public Tumba() {
        super();
        // Registers the single sub-engine kSEName with the pt flag image, language pt and country
        // pt.
        super.AddSubSearchEngine(kSEName, kImagePath, "pt", "pt", false, false, kGen);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see searchengine.ISearchEngine#GetDisplayName()
     */
    public String GetDisplayName(String seName) {
        // The display name is fixed and does not depend on seName.
        return kSEName;
    }
    
 	public String GetCategory(String SearchEngine) {
		return mProperties.get(SearchEngine).getCategory();
	}

	public String[] GetLanguage(String SearchEngine) {
		return mProperties.get(SearchEngine).getLanguage();
	}

	public String[] GetCountry(String SearchEngine) {
		return mProperties.get(SearchEngine).getCountry();
	}

	public boolean GetSearchInCountry(String SearchEngine) {
		return mProperties.get(SearchEngine).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String SearchEngine) {
		return mProperties.get(SearchEngine).isSearchInLanguage();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSubSearchEngineList()
	 */
	@SuppressWarnings("unchecked")
	public ArrayList GetSubSearchEngineList() {
		// Built once from the keys of mImagePaths and then cached, so later registrations are not
		// listed.
		if( mSubSearchEngineList == null ) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while( enumeration.hasMoreElements() ) 
				mSubSearchEngineList.add(enumeration.nextElement());
		}
		return mSubSearchEngineList;
	}
	
    /**
     * retrieves the search engine URL for searching query on page N. Returns
     * null if there is no such URL.
     */
	public URL GetQueryURLForPageN(Query query, int pageNumber, String SearchEngine) throws MalformedURLException,
			UnsupportedEncodingException {
		// Always starts from page 0, which GetQueryURL builds from the query; pageNumber 2 adds
		// &start=10.
		URL url = GetQueryURL(query, 0, SearchEngine);
		if( url == null )
			return null;
		if (pageNumber <= 1)
			return url;
        
        String surl = url.toString();
        surl = surl + "&start="+((pageNumber-1)*kDefaultResultsPerPage);
        url = new URL(surl);
        
        return url;
    }
    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetPageAproximationForPosition(int)
     */
    public int GetPageAproximationForPosition(int pos) {
        return GetPageAproximationForPosition(pos, kDefaultResultsPerPage);
    }

    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetQueryURL(searchengine.Query, int)
     */
    public URL GetQueryURL(Query q, int pageNumber, String SearchEngine) throws MalformedURLException,
			UnsupportedEncodingException {
    	// UTF-8 here agrees with GetEncoding.
    	String str = URLEncoder.encode(q.GetName(), "UTF-8");
        StringBuffer surl = new StringBuffer();
	        
        // Only page 0 is built from the query. Later pages resolve the saved next link against
        // kSEURL, and give null when there is no saved link.
        if( pageNumber == 0 ) {
        	// Every parameter other than terms is a fixed value sent with each query.
        	surl.append(kSEURL);
        	surl.append("/?lang=pt&flavor=pt&collection=PT9&sessionID=1201274294658&"+
        			"search=true&advanced=false&terms="+ str +"&tumba.x=0&tumba.y=0&tumba=tumba");
        }
        else {
        	if( mNextPageURL == null || mNextPageURL.length() == 0 )
        		return null;
        	// The URL(URL, String) constructor keeps an absolute next link as it is and resolves a
        	// relative one against the site root.
        	return new URL(new URL(kSEURL + "/"), mNextPageURL);
        }
        
        return new URL(surl.toString());
    }

    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine extractResultsFromPage
     */
    public String ExtractResultsFromPage(String v, String SearchEngine) throws Exception {
        String strReturn = null;
        Pattern pattern = GetNoResultsRegExPattern();
        Matcher matcher = pattern.matcher(v);
        boolean found = false;
        // Group 1 goes to GetSearchResults; without a match the count is "0".
        if (matcher.find()) {
            String sResultCount = matcher.group(1);
            found = true;
            strReturn = GetSearchResults(sResultCount);
        }
        if(!found)
            strReturn = "0";
        return strReturn;
    }
    

    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#ExtractURLsFromPage()
     */
    public boolean ExtractURLsFromPage(String v, ArrayList urls, String SearchEngine) throws Exception {
    	// The result links are collected first; IsLastPage then receives the saved next link
    	// rather than the page HTML, with passed set to true.
    	GetURLsFromPage(v, urls, SearchEngine);    	
        mNextPageURL = GetNext(v, SearchEngine); // we're done if there's no next page
        return IsLastPage( urls.size(), mNextPageURL, SearchEngine, true);
    }
    
    public String GetNext(String v, String seName) throws Exception {
    	// Returns the link without a host prefix; GetQueryURL resolves it later.
    	return LastPage(v, GetNextRegExPattern());
    }
    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetURLsFromPage()
     */
    public void GetURLsFromPage(String v, ArrayList urls, String SearchEngine) throws Exception {
        GetURLs(urls, v, GetRegExPattern(), GetEncoding());
    }
    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#IsLastPage()
     */
    public boolean IsLastPage(int urlsSize, String v, String SearchEngine, boolean passed) throws Exception {
    	// Reports more pages only when the base check says so and passed is true; passed false
    	// always ends the paging.
    	if(!IsLastPage(urlsSize,v) && passed)
    		return false;
    	return true;    	
    }
    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetName()
     */
    public String GetName() {
        return kName;
    }

    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetEncoding()
     */
    public String GetEncoding() {
        // Both the query encoding and the URL decoding in GetURLs use this charset.
        return "UTF-8";
    }

    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetImage()
     */
    public ImageIcon GetImage(String SearchEngine) {
    	// A null name shares mImage; other names get a per-name icon cached in mImageObjects, all
    	// from kImagePath.
    	if( SearchEngine==null ) {
	        if (mImage == null) {
	            mImage = GetImageIcon(kImagePath);	            
	        }
	        return mImage;
    	} else {
    		ImageIcon image = (ImageIcon)mImageObjects.get( SearchEngine );
    		if( image==null ) {
    			image = GetImageIcon(kImagePath);
    			mImageObjects.put( SearchEngine, image );
    		}
    		return image;
    	}
    }
    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetImageName()
     */
    public String GetImageName( String SearchEngine) {
        return mImagePaths.get( SearchEngine );     
    }
    
    /**
     * The submission, description and image URLs are fixed strings, whatever the name.
     */
    public String GetSubmissionURL(String SearchEngine) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    public String GetGroupParent(String SearchEngine)
    {
        // Only the exact name "Google" gets null; every other name gets an empty string.
        if( SearchEngine.equals("Google"))
            return null;            

        return "";
    }
    
    public String GetDescriptionURL(String SearchEngine) {
        return "google.html";
    }
    
    public String GetImageURL(String SearchEngine) {    
        return "google.gif";
    }

    /**
     * Each pattern getter compiles on first use with CASE_INSENSITIVE and DOTALL and caches the
     * result in its static field.
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx,
            		Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx =
                Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if(mNoResultsRegEx==null)
            mNoResultsRegEx=
                Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return mNoResultsRegEx;
    }
}
