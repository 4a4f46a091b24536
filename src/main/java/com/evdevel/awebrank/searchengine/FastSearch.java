/*
 * Adapts one UK web search site to the SearchEngine framework. It builds query URLs, pulls result
 * links and the next-page link out of the returned HTML, and answers per-sub-engine metadata. The
 * constructor registers a single sub-engine, and the per-sub getters read the mProperties and
 * mImagePaths entries that registration fills. Paging is stateful: ExtractURLsFromPage stores the
 * parsed next link in mNextPageURL, and GetQueryURL reuses it for any nonzero page, so each page
 * must be parsed before the following one is requested.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class FastSearch extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{
	private static final int       kDefaultResultsPerPage = 10;
	private static final String    kName = " FastSearch";

	private static final String    kImagePath = "com/evdevel/awebrank/searchengine/fastsearch.gif";
	/**
	 * The capture group is the text the result anchor writes into window.status on mouse-over;
	 * GetURLs receives it as each result.
	 */
	private static final String    kRegEx = "<tr><td><A\\s+onMouseOver=\"window\\.status='(.*?)';\\s+return\\s+true;";
	private static Pattern         mRegEx;

	/**
	 * Under DOTALL the greedy .* after <html backtracks from the end of the page, so the capture
	 * begins at the latest href that can still be followed by the "more results" link text.
	 */
	private static final String    kNextRegEx = "<html.*href=\"(.*?)\">more\\s+results";
	private static Pattern         mNextRegEx;

	private static final String    kSEName = "FastSearch";
	private static final String    kSEURL = "http://www.fastsearch.co.uk";


/**
    FastSearch
*/
	public FastSearch() {
		AddSubSearchEngine(kSEName, kImagePath, "en", "uk", false, false, kGen);
	}

	public String GetDisplayName(String sub) {
		return kSEName;
	}

	public String GetCategory(String sub) {
	    return (mProperties.get(sub)).getCategory();
	}

	public String[] GetLanguage(String sub) {
	    return (mProperties.get(sub)).getLanguage();
	}

	public String[] GetCountry(String sub) {
	    return (mProperties.get(sub)).getCountry();
	}

	public boolean GetSearchInCountry(String sub) {
	    return (mProperties.get(sub)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String sub) {
	    return (mProperties.get(sub)).isSearchInLanguage();
	}        

	/**
	 * Built once from the keys of mImagePaths and then cached, so sub-engines registered later do
	 * not appear; the order is whatever the key enumeration yields.
	 */
	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements()) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}


	/**
	 * Always starts from the page-0 URL, then appends ten results per earlier page: page 3 gives
	 * "&offset=20". Pages 0 and 1 return the base URL unchanged.
	 */
	public URL GetQueryURLForPageN(Query q, int nbPage, String subSE) throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(q, 0, subSE);
		if (url == null) {
			return null;
		}
		if (nbPage <= 1) {
			return url;
		}

		String strUrl = url.toString();
		strUrl += "&offset="+(nbPage-1) * 10;
		return new URL(strUrl);
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int nbPage, String subSE) throws MalformedURLException, UnsupportedEncodingException {
		String q = URLEncoder.encode(query.GetName(), "UTF-8");
		//http://www.fastsearch.co.uk/index.php?qry=anyword+allword+allword%22allword%22&offset=0
		//http://www.fastsearch.co.uk/index.php?qry=anyword+allword+allword%22allword%22&offset=10

		String strUrl;
		// Only page 0 builds a fresh URL; any other value reuses the link saved by the last
		// ExtractURLsFromPage, and a null there makes the URL constructor throw
		// MalformedURLException.
		if (nbPage == 0) {
			strUrl = new StringBuffer()
								.append(kSEURL)
								.append("/index.php?qry=")
								.append(q)
								.append("&offset=0")
								.toString();
		} else
			strUrl = mNextPageURL;

	    URL url = new URL(strUrl);


		return url;
	}

	public boolean ExtractURLsFromPage(String page, ArrayList urls, String subSE) throws Exception {
		GetURLsFromPage(page, urls, subSE);
		mNextPageURL = GetNext(page, subSE);
		// Passing true leaves the decision entirely to the two-argument IsLastPage check on the
		// result count and next link.
		return IsLastPage(urls.size(), mNextPageURL, subSE, true);
	}

	public String GetNext(String page, String subSE) throws Exception {
		return GetNextWithPrefix(kSEURL, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(String page, ArrayList urls, String subSE) throws Exception {
		GetURLs(urls, page, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int nb, String url, String subSE, boolean searchMore) throws Exception {
		return IsLastPage(nb, url) || !searchMore;
	}


	/**
	 * Returns the name with its leading space, unlike GetDisplayName, which returns kSEName.
	 */
	public String GetName() {
		return kName;
	}

	/**
	 * A null subSE shares the single cached mImage; any other key gets its icon loaded once and
	 * then reused from mImageObjects.
	 */
	public ImageIcon GetImage(String subSE) {
		if (subSE == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		} else {
			ImageIcon image = (ImageIcon) mImageObjects.get(subSE);
			if (image == null) {
				image = GetImageIcon(kImagePath);
				mImageObjects.put(subSE, image);
			}
			return image;
		}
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
	 * subSE must be non-null because equals is called on it; only the literal name yields null,
	 * and every other name yields the empty string.
	 */
	public String GetGroupParent(String subSE) {
		if (subSE.equals("Google")) {
			return null;
		} else {
			return "";
		}
	}

	public String GetDescriptionURL(String subSE) {
		return "google.html";
	}

	public String GetImageURL(String subSE) {
		return "google.gif";
	}


	/**
	 * Compiled on first use and kept in a static field for all instances; DOTALL lets the match
	 * span lines and CASE_INSENSITIVE ignores tag case.
	 */
	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mRegEx;
	}

	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNextRegEx;
	}

}
