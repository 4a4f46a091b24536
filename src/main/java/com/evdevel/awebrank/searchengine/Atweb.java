/*
 * Adapts a custom-search front end on the kSEURL host to the shared SearchEngine framework,
 * registered with language and country code de. GetQueryURL builds the first request from a fixed
 * parameter string. ExtractURLsFromPage collects result links with one pattern and stores the
 * next-page link in mNextPageURL, and later nonzero-start queries reuse that link.
 * ExtractResultsFromPage reads the total hit count. The three compiled patterns are static, built
 * on first use and shared by all instances.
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

public class Atweb extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	/**
	 * Group 1 is the link target of an anchor that follows a result div with class w or r, a <p>,
	 * or a bare <div>. An optional /url…q= or …url= redirect prefix is skipped. The capture stops
	 * at &sa=, >, whitespace, &e= or a quote, and group 2 only records whether &e= ended it.
	 */
	private static final String kRegEx = "(?:(?:<div class=g(?:>|\\s+))+.*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*|<p>|<div>)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
    private static Pattern mRegEx = null; 

	/**
	 * Because DOTALL lets the greedy .* after <html run to the end of the page and backtrack,
	 * group 1 is the href of the last link whose bold text begins Vorw.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"><b>Vorw";
    private static Pattern mNextRegEx = null; 

    /**
     * For the sample shown in ExtractResultsFromPage, the lazy .*? after von skips the word before
     * the third bold tag, so group 1 is 8.030, and that text goes to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von.*?<b>(.*?)</b>";
    private static Pattern mNoResultsRegEx = null; 

    private static final String kImagePath = "com/evdevel/awebrank/searchengine/at-web.gif";
    
	private static final String kSEName = "Atweb";
    private static final String kName = " Atweb";
    private static final String kSEURL = "http://www.google.de";

    /**
     * Page n begins at offset 10 × (n − 1); GetPageAproximationForPosition also divides positions
     * by this step.
     */
    private static final int kDefaultResultsPerPage = 10;

    /**
     * Registers one sub-engine under kSEName; the per-subSE lookups below only succeed for that
     * key.
     */
    public Atweb() {
    	
        AddSubSearchEngine(kSEName, kImagePath, "de", "de", false, false, kGen);
        
	}

    public String GetDisplayName(String subSE) {
    	
    	return "At-web";
    }
    
	/**
	 * A subSE with no entry in mProperties yields null, and the chained getter then throws
	 * NullPointerException; the next four methods share this behaviour.
	 */
	public String GetCategory(String subSE) {
	    return (mProperties.get(subSE)).getCategory();
	}

	public String[] GetLanguage(String subSE) {
	    return (mProperties.get(subSE)).getLanguage();
	}

	public String[] GetCountry(String subSE) {
	    return (mProperties.get(subSE)).getCountry();
	}

	public boolean GetSearchInCountry(String subSE) {
	    return (mProperties.get(subSE)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subSE) {
	    return (mProperties.get(subSE)).isSearchInLanguage();
	}

	/**
	 * Filled from the mImagePaths keys on the first call and cached, so sub-engines added later
	 * are not listed.
	 */
	public ArrayList GetSubSearchEngineList() {
	    if (mSubSearchEngineList == null) {
	        mSubSearchEngineList = new ArrayList();
	        Enumeration enumType = mImagePaths.keys();
	        while (enumType.hasMoreElements()) {
	            mSubSearchEngineList.add(enumType.nextElement());
	        }
	    }
	    return mSubSearchEngineList;
	}

    /**
     * Builds on the first-page URL, not on mNextPageURL, so a page can be addressed directly; n of
     * 1 or less returns that URL as it is.
     */
    public URL GetQueryURLForPageN(Query q, int n, String subSE) throws MalformedURLException, UnsupportedEncodingException {
        URL queryURL = GetQueryURL(q, 0, subSE);
        if (queryURL == null) {
            return null;
        }
        if (n <= 1) {
            return queryURL;
        }
        String sURL = queryURL.toString();
        // The offset here is (n - 1) times 10. For example, page 3 adds "&start=20".
        sURL += "&start=" + ((n - 1) * kDefaultResultsPerPage);
        return new URL(sURL);
	}

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    /**
     * For start 0 only the q value depends on the query; every other parameter is a constant. Any
     * nonzero start returns mNextPageURL from the last parsed page, and q is then ignored.
     */
    public URL GetQueryURL(Query q, int start, String subSE) throws MalformedURLException, UnsupportedEncodingException {
		String qName = URLEncoder.encode(q.GetName(), "UTF-8");
		String newURL = kSEURL;

        if (start == 0) {
		    newURL += "/custom?q="+qName+"&hl=de&client=pub-0000000000000000&cof=FORID:11%3BGL:" +
		              "1%3BL:http://www.at-web.de/pictures/at-web-logo.gif%3BLH:50%3BLW:75%3BLBGC:" +
                      "99CCCC%3BLC:%23333333%3BVLC:%23009294%3BGALT:%23009999%3BGFNT:%23333333%3BG" +
                      "IMP:%23333333%3BDIV:%23336699%3B&domains=www.at-web.de&ad=w9&oe=ISO-8859-1&s" +
                      "tart=0&sa=N";
		}
		else {
		  	newURL = mNextPageURL;
		}
		return new URL(newURL);
	}

    public String ExtractResultsFromPage(String lastHTMLPage, String subSE) throws Exception {
        // Stays "0" when the count pattern does not match.
        String res = "0";

        //<b>1</b> - <b>10</b> von ungefähr <b>8.030</b> für <b>at-web</b>
        Matcher matcher = GetNoResultsRegExPattern().matcher(lastHTMLPage);
        Matcher secondMatcher = null;
        if (matcher.find()) {
            res = GetSearchResults(matcher.group(1));
        }
        return res;
    }

    /**
     * Results are collected before mNextPageURL is overwritten, and the next nonzero-start
     * GetQueryURL call returns the new value, so pages have to be processed in sequence.
     */
    public boolean ExtractURLsFromPage(String htmlPage, ArrayList results, String subSE) throws Exception {
        GetURLsFromPage(htmlPage, results, subSE);
        mNextPageURL = GetNext(htmlPage, subSE);
        return IsLastPage(results.size(), mNextPageURL, subSE, true);
    }

    /**
     * Combines kSEURL with whatever LastPage extracts using the next-page pattern, so a relative
     * href can be turned into a usable address.
     */
    public String GetNext(String htmlPage, String subSE) throws Exception {
        return GetNextWithPrefix(kSEURL, LastPage(htmlPage, GetNextRegExPattern()));
	}

    public void GetURLsFromPage(String htmlPage, ArrayList results, String subSE) throws Exception {
        GetURLs(results, htmlPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * Returns true whenever newQuery is false; otherwise the result comes from the two-argument
     * IsLastPage on the result count and next link.
     */
    public boolean IsLastPage(int resultsNo, String nextPage, String subSE, boolean newQuery) throws Exception {
        return IsLastPage(resultsNo, nextPage) || !newQuery;
    }

    public String GetName() {
	    return kName;
	}

	/**
	 * A null subSE uses the single cached mImage; named sub-engines each get a cached entry in
	 * mImageObjects, all loaded from kImagePath.
	 */
	public ImageIcon GetImage(String subSE) {
	    if (subSE == null) {
	        if (mImage == null) {
	            mImage = GetImageIcon(kImagePath);
	        }
	        return mImage;
	    }
	    ImageIcon img = (ImageIcon)mImageObjects.get(subSE);
	    if (img == null) {
	        img = GetImageIcon(kImagePath);
	        mImageObjects.put(subSE, img);
	    }
	    return img;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

    public String GetImageName(String subSE) {
        return mImagePaths.get(subSE);
    }

    public String GetSubmissionURL(String subSE) {
        return "http://www.google.com/addurl/?continue=/addurl";
    }

    /**
     * groupName must not be null, because equals is called on it; the listed name maps to null and
     * any other name to an empty string.
     */
    public String GetGroupParent(String groupName) {
        if (groupName.equals("Google"))
            return null;
        return "";
    }

    public String GetDescriptionURL(String subSE) {
        return "google.html";
    }

    public String GetImageURL(String subSE) {
        return "google.gif";
    }

    /**
     * Compiled on first use with case-insensitive and DOTALL matching, so tags may differ in case
     * and matches may cross lines.
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
        	mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExPattern() {
        if (mNoResultsRegEx == null) {
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNoResultsRegEx;
    }
}
