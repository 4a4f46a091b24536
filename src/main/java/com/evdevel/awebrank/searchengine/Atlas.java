/*
 * Adapts one search site to the shared SearchEngine framework, registered with language code cs
 * and country code cz. It builds query URLs, uses three regular expressions to pull result links,
 * the next-page link and the total hit count out of returned HTML, and reports per-engine
 * metadata. A first page comes from GetQueryURL with start 0. ExtractURLsFromPage then fills the
 * caller's list and stores the next-page address in mNextPageURL, which GetQueryURL returns for
 * any nonzero start, so pages must be parsed in order. The compiled patterns are static and shared
 * by every instance.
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

public class Atlas extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {
	/**
	 * Group 1 is the result link, with any leading redirect part up to "&amp;url=" skipped, so the
	 * target address is what gets collected.
	 */
	private static final String kRegEx = "<div\\s+class=\"head\">\\s*<h3><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:atlas)[.]\\S+?(?:&amp;url=))*(.*?)\"(?:\\s+target=\"_top\")*>";
    /**
     * GetRegExPattern compiles this once from kRegEx and every instance then reuses it, because
     * the field is static; the other two pattern fields follow the same scheme.
     */
    private static Pattern mRegEx = null;

	/**
	 * Under DOTALL the greedy .* after <html spans the whole page and then backtracks, so group 1
	 * is the href of the last matching link in the document, not the first.
	 */
	private static final String kNextRegEx = "<html.*next\"><a\\s+href=\"(.*?)\">dal..</a>";
    private static Pattern mNextRegEx = null;

    /**
     * Group 1 is the text inside the second pair of strong tags, and it is taken only when
     * whitespace and nalezen follow it; that text is passed to GetSearchResults.
     */
    private static final String kNoResultsRegEx = "</strong>\\s+z\\s+<strong>(.*?)</strong>\\s+nalezen";
    private static Pattern mNoResultsRegEx = null;

    private static final String kImagePath = "com/evdevel/awebrank/searchengine/atlas.gif";

    private static final String kName = " Atlas";
    private static final String kSEURL = "http://search.atlas.cz";

    /**
     * Step used both for paging offsets and for position-to-page estimates: page n starts at
     * offset 20 × (n − 1).
     */
    private static final int kDefaultResultsPerPage = 20;

    /**
     * Registers a single sub-engine named Atlas, so the per-subSE getters below only find entries
     * under that key.
     */
    public Atlas() {
    	
        AddSubSearchEngine("Atlas", kImagePath, "cs", "cz", false, false, kGen);
	}

    public String GetDisplayName(String subSE) {
    	
    	return "Atlas";
    }

	/**
	 * Looks the sub-engine up in mProperties; a name with no entry yields null, and the chained
	 * call then throws NullPointerException. The four getters after this one behave the same way.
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
	 * Built once from the keys of mImagePaths and then cached; sub-engines registered after the
	 * first call never appear in the returned list.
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
     * Always starts from the first-page URL (start 0), not from mNextPageURL, so any page can be
     * requested without parsing the earlier ones. n of 1 or less returns that URL unchanged; for n
     * = 3 the offset is 20 × 2, which appends &f=40.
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
        sURL += "&f=" + (kDefaultResultsPerPage * (n - 1));
        return new URL(sURL);
	}

    public int GetPageAproximationForPosition(int position) {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }

    /**
     * start only chooses the source: 0 builds a fresh URL from the encoded query, and any other
     * value returns mNextPageURL as the last ExtractURLsFromPage left it, ignoring q.
     */
    public URL GetQueryURL(Query q, int start, String subSE) throws MalformedURLException, UnsupportedEncodingException {
		// Form-encodes the query as UTF-8, so spaces become + and non-ASCII letters become percent
		// escapes.
		String qName = URLEncoder.encode(q.GetName(), "UTF-8");
		String newURL = kSEURL;

        if (start == 0) {
		    newURL += "/?q=" + qName + "&lang=0";
		}
		else {
		  	newURL = mNextPageURL;
		}
		return new URL(newURL);
	}

    public String ExtractResultsFromPage(String lastHTMLPage, String subSE) throws Exception {
        // Remains "0" when the count pattern finds no match, for example on a page with no hits.
        String res = "0";

        //<strong>0</strong> z <strong>10</strong>
        Matcher matcher = GetNoResultsRegExPattern().matcher(lastHTMLPage);
        Matcher secondMatcher = null;
        if (matcher.find()) {
            res = GetSearchResults(matcher.group(1));
        }
        return res;
    }

    /**
     * Order matters: links are appended to results first, then mNextPageURL is overwritten with
     * this page's next link for the following nonzero-start GetQueryURL call. The returned flag
     * tells the caller whether this page was the last.
     */
    public boolean ExtractURLsFromPage(String htmlPage, ArrayList results, String subSE) throws Exception {
        GetURLsFromPage(htmlPage, results, subSE);
        mNextPageURL = GetNext(htmlPage, subSE);
        return IsLastPage(results.size(), mNextPageURL, subSE, true);
    }

    public String GetNext(String htmlPage, String subSE) throws Exception {
        return GetNextWithPrefix(kSEURL, LastPage(htmlPage, GetNextRegExPattern()));
	}

    public void GetURLsFromPage(String htmlPage, ArrayList results, String subSE) throws Exception {
        GetURLs(results, htmlPage, GetRegExPattern(), "UTF-8");
    }

    /**
     * With newQuery false this always reports the last page; otherwise the two-argument check
     * decides. ExtractURLsFromPage always passes true.
     */
    public boolean IsLastPage(int resultsNo, String nextPage, String subSE, boolean newQuery) throws Exception {
        return IsLastPage(resultsNo, nextPage) || !newQuery;
    }

    public String GetName() {
	    return kName;
	}

	/**
	 * A null subSE returns one icon cached in mImage; any other name gets its own entry in
	 * mImageObjects, though every icon is loaded from the same kImagePath.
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
     * Calls equals on groupName, so a null argument throws NullPointerException; the one listed
     * name returns null and every other name returns an empty string.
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
     * Both flags apply: letter case is ignored and . also matches line breaks, so a match can span
     * several lines of HTML.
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
