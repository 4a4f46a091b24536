/*
 * Builds site-restricted search URLs on the kSEURL host for the Tradepage.co.za sub-engine and
 * scrapes the result pages with regular expressions. Page 0 is built from the query text.
 * ExtractURLsFromPage collects the result links and stores the next-page link in mNextPageURL, and
 * GetQueryURL appends that link for any later page, so a page must be parsed before the following
 * one is requested. GetQueryURLForPageN instead always rebuilds page 0 and adds a start offset.
 * The three patterns are compiled lazily into static fields shared by every instance, and the
 * methods ending in 1 first resolve a combined name into a sub-engine name and search option.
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
 * http://www.google.co.za/custom?domains=www.tradepage.co.za&q=test&sa=Search&sitesearch=
 * &client=pub-XXXXXXXXXXXXXXXX&forid=1&channel=0127099910&ie=ISO-8859-1&oe=ISO-8859-1&cof=GALT%3A%23008000%3BGL%3A1%3BDIV%3A%23336699%3BVLC%3A663399%3BAH%3Acenter%3BBGC%3AFFFFFF%3BLBGC%3AFFFFFF%3BALC%3A0000FF%3BLC%3A0000FF%3BT%3A000000%3BGFNT%3A0000FF%3BGIMP%3A0000FF%3BLH%3A50%3BLW%3A161%3BL%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2Ftplogo.gif%3BS%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2F%3BFORID%3A1%3B&hl=en
 * 
 */

public class  Tradepage extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISearchEngine4 {
    /**
     * Results per page: it sets the start offset in GetQueryURLForPageN and is passed to the base
     * position-to-page approximation.
     */
    private static final int kDefaultResultsPerPage = 10;                        
    private static final String kName = "Tradepage.co.za Engines";
    private static final String kSEURL = "http://www.google.co.za";
    
    /**
     * Matches each result heading's link, with group 1 as the href; the tracking call must carry a
     * numeric argument for a result to match.
     */
    private static final String kRegEx = 
        "<h2\\s+class=r><a\\s+href=\"(.*?)\"\\s+class=l\\s+onmousedown=\"return\\s+"+
        "clk\\(this.href,'','','cres','\\d+',''\\)\">";
    
    private static final String kTradepage = "Tradepage.co.za";
    /**
     * Compiled from kRegEx on first use by GetRegExPattern and then shared by all instances.
     */
    private static Pattern mRegExPattern = null;
    
    /**
     * With DOTALL the greedy .* runs to the end of the page and backs off, so the match starts at
     * the last href=" that is still followed by ">Next"; group 1 is that link.
     */
    private static final String kNextRegEx=
        "<html.*href=\"(.*?)\">Next";
    
    private static Pattern mNextRegExPattern = null; // pattern used for finding the next page link
    /**
     * Group 1 is the estimated total between the bold tags, so "of about <b>1,230</b> for" yields
     * "1,230".
     */
    private static final String kNoResultsRegEx = "of\\s+about\\s+<b>(.*?)</b>\\s+for";

    private static Pattern kNoResultsRegExPattern;
    
	public Tradepage() {
        super();
        // Registers the single sub-engine under kTradepage with the za flag image, language en and
        // country za; lookups in mProperties and mImagePaths use this name.
        super.AddSubSearchEngine(kTradepage, "com/evdevel/awebrank/searchengine/za.gif", "en", "za", true, false, kGen);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see searchengine.ISearchEngine#GetDisplayName()
     */
    public String GetDisplayName(String seName) {
        // Only the first country and language are used, so the registered name needs at least one
        // of each.
        String result = GetDisplayName("Tradepage", GetCountry(seName)[0]);

        result = AddLanguageCountryToDisplayName(result, seName, GetLanguage(seName )[0], GetCountry(seName )[0]);
        return result;        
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
		// Built once from the keys of mImagePaths and then cached, so sub-engines registered after
		// the first call do not appear.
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
        // The option comes from GetSECountryLanguageOption; 0 selects the plain site search form
        // in GetQueryURL.
        return GetQueryURLForPageN(query, pageNumber, SearchEngine, GetSECountryLanguageOption( this, SearchEngine ));
    }

	public URL GetQueryURLForPageN(Query query, int pageNumber, String SearchEngine, int option) throws MalformedURLException,
			UnsupportedEncodingException {
		// Always starts from the page 0 URL, so mNextPageURL plays no part here; page 1 or lower
		// returns it unchanged.
		URL url = GetQueryURL(query, 0, SearchEngine);
		if( url == null )
			return null;
		if (pageNumber <= 1)
			return url;
        
        String surl = url.toString();
        // The offset skips earlier pages, e.g. pageNumber 3 adds &start=20.
        surl = surl + "&start="+((pageNumber-1)*kDefaultResultsPerPage);
        url = new URL(surl);
        
        return url;
    }
    
    public URL GetQueryURLForPageN1(Query query, int page, String name)
            throws MalformedURLException, UnsupportedEncodingException {
        // A name that does not resolve is used as it stands with option 0.
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(name);
        return GetQueryURLForPageN(query, page,
                seNameOption == null ? name : seNameOption.mSEName,
                seNameOption == null ? 0 : seNameOption.mOption);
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
        return GetQueryURL(q, pageNumber, SearchEngine, GetSECountryLanguageOption( this, SearchEngine ));
    }

    public URL GetQueryURL(Query q, int pageNumber, String SearchEngine, int option) throws MalformedURLException,
			UnsupportedEncodingException {
        // Encoded as ISO-8859-1 to agree with the ie and oe parameters both URL forms send.
        String str = URLEncoder.encode(q.GetName(), "ISO-8859-1");
        StringBuffer surl = new StringBuffer();
        
        surl.append(kSEURL);
	        
        // Any page other than 0 appends the saved next-page link straight after kSEURL, so it
        // depends on ExtractURLsFromPage having stored a host-relative path while parsing the
        // previous page. Option 0 gives the plain site search; any other option uses the second
        // form, which adds a country restriction for ZA.
        if( pageNumber == 0 ) {
            if( option == 0 )
            	surl.append("/custom?domains=www.tradepage.co.za&q=" + str +
                        "&sa=Search&sitesearch=&client=pub-XXXXXXXXXXXXXXXX&forid=1" +
                        "&channel=0127099910&ie=ISO-8859-1&oe=ISO-8859-1&cof=GALT%3" +
                        "A%23008000%3BGL%3A1%3BDIV%3A%23336699%3BVLC%3A663399%3BAH%" +
                        "3Acenter%3BBGC%3AFFFFFF%3BLBGC%3AFFFFFF%3BALC%3A0000FF%3B" +
                        "LC%3A0000FF%3BT%3A000000%3BGFNT%3A0000FF%3BGIMP%3A0000FF%3B" +
                        "LH%3A50%3BLW%3A161%3BL%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2" +
                        "Ftplogo.gif%3BS%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2F" +
                        "%3BFORID%3A1%3B&hl=en");
            else
            	surl.append("/custom?hl=en&ie=ISO-8859-1&oe=ISO-8859-1&client=pub-XXXXXXXXXXXXXXXX&channel=0127099910&cof=FORID%3A1%3BGL%3A1%3BS%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2F%3BL%3Ahttp%3A%2F%2Fwww.tradepage.co.za%2Ftplogo.gif%3BLH%3A50%3BLW%3A161%3BLBGC%3AFFFFFF%3BLC%3A%230000ff%3BVLC%3A%23663399%3BGFNT%3A%230000ff%3BGIMP%3A%230000ff%3BDIV%3A%23336699%3B&domains=www.tradepage.co.za&q=" +
                            str + "&btnG=Search&sitesearch=&meta=cr%3DcountryZA");
        }
        else
        	surl.append(mNextPageURL);
        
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
        // Group 1 is handed to GetSearchResults and its string returned; when the total text is
        // absent the method answers "0".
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
     * @see searchengine.Tradepage#ExtractURLsFromPage()
     */
    public boolean ExtractURLsFromPage(String v, ArrayList urls, String SearchEngine) throws Exception {
    	// Result links go into urls first, then the next link is saved for the following
    	// GetQueryURL call.
    	GetURLs(urls,v,GetRegExPattern(),GetEncoding());
        mNextPageURL = LastPage(v, GetNextRegExPattern());
        // A page with a next link but no matched result links throws instead of returning false.
        boolean status = (mNextPageURL.length() == 0); // we're done if there's no next page 
        if(!status && urls.size()==0)
            throw new Exception("Empty result array.");
        return status;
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
        // Matches the charset used to encode the query in GetQueryURL.
        return "ISO-8859-1";
    }

    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetImage()
     */
    public ImageIcon GetImage(String SearchEngine) {
    	// A null name shares mImage; any other name gets its own icon cached in mImageObjects,
    	// both loaded from the same flag image on first request.
    	if( SearchEngine==null ) {
	        if (mImage == null) {
	            mImage =
	                GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");	            
	        }
	        return mImage;
    	} else {
    		ImageIcon image = (ImageIcon)mImageObjects.get( SearchEngine );
    		if( image==null ) {
    			image = GetImageIcon("com/evdevel/awebrank/searchengine/za.gif");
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
    
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetNext()
     */
    public String GetNext(String v, String seName) throws Exception {
        // The raw link is prefixed with kSEURL and stripped of all whitespace; a null or empty
        // result becomes "".
        String nnext = GetNextWithPrefix(kSEURL, LastPage(v,
                GetNextRegExPattern()));
        return (nnext != null && nnext.length() != 0) ? nnext.replaceAll(
                "\\s+", "") : "";
    }

    /**
     * The methods ending in 1 resolve the combined name with GetSearchEngineName and delegate to
     * the plain versions.
     */
    public String GetNext1(String v, String name) throws Exception {
        return GetNext(v, GetSearchEngineName(name));
    }

    public String ExtractResultsFromPage1(String v, String name) throws Exception {
        return ExtractResultsFromPage(v, GetSearchEngineName(name));
    }

    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#GetURLsFromPage()
     */
    public void GetURLsFromPage(String v, ArrayList urls, String SearchEngine) throws Exception {
        GetURLs(urls, v, GetRegExPattern(), GetEncoding());
    }
    
    public void GetURLsFromPage1(String v, ArrayList urls, String name) throws Exception {
        GetURLsFromPage(v, urls, GetSearchEngineName(name));
    }
    /* (non-Javadoc)
     * @see searchengine.ISearchEngine#IsLastPage()
     */
    public boolean IsLastPage(int urlsSize, String v, String SearchEngine, boolean passed) throws Exception {
    		// SearchEngine and passed are ignored; the answer comes from the base two-argument
    		// check.
    		return IsLastPage(urlsSize, v);    	
    }
    
    /**
     * All three pattern getters compile on first use with CASE_INSENSITIVE and DOTALL, so . also
     * spans line breaks in the page.
     */
    private Pattern GetRegExPattern() {
        if (mRegExPattern == null) {
            mRegExPattern =
                Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        }
        return mRegExPattern;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegExPattern == null) {
            mNextRegExPattern =
                Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            }
        return mNextRegExPattern;
    }

    private Pattern GetNoResultsRegExPattern() {
        if(kNoResultsRegExPattern==null)
            kNoResultsRegExPattern=
                Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return kNoResultsRegExPattern;
    }

    public URL GetQueryURL1(Query query, int pageNumber, String name)
            throws MalformedURLException, UnsupportedEncodingException {
        // Same name resolution and option 0 fallback as GetQueryURLForPageN1.
        SENameOption seNameOption = GetSearchEngineNameAndSearchOption(name);
        return GetQueryURL(query, pageNumber,
                seNameOption == null ? name : seNameOption.mSEName,
                seNameOption == null ? 0 : seNameOption.mOption);
    }

    public void Init() {
        // Fills mImagePaths and mProperties with the registered country and language data that the
        // getters above read.
        InitCountryLanguage(mImagePaths, mProperties);        
    }

    
}
