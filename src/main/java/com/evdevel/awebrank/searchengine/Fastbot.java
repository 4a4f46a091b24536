/*
 * Adapts one German web search site to the SearchEngine framework. It builds query URLs, extracts
 * result URLs and the next-page link from the HTML, and answers per-sub-engine metadata. The
 * constructor registers a single sub-engine with language and country "de", and the per-sub
 * getters read what that registration stored. ExtractURLsFromPage saves the resolved next link in
 * mNextPageURL, and GetQueryURL uses that saved link for every page other than 0, so each page has
 * to be parsed before the next is fetched.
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

public class Fastbot extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser
{
	private static final int       kDefaultResultsPerPage = 10;
	private static final String    kName = " Fastbot";

	private static final String    kImagePath = "com/evdevel/awebrank/searchengine/fastbot.gif";
	private static final String    kRegEx = "<b><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:fastbot)[.]\\S+?(?:[+]http://))+(.*?)\"\\s+target=\"_blank\">";
	private static Pattern         mRegEx;

	/**
	 * The dot in "Vorw.rts" matches any single character, so the accented letter matches whatever
	 * form it takes in the page. The greedy .* makes the capture start at the latest href that can
	 * still precede that link text.
	 */
	private static final String    kNextRegEx = "<html.*href=\"(.*?)\">Vorw.rts";
	private static Pattern         mNextRegEx;

	private static final String    kSEURL = "http://www.fastbot.de/";

/**
    Fastbot
*/
	public Fastbot() {
		AddSubSearchEngine("Fastbot", kImagePath, "de", "de", false, false, kGen);
	}

	public String GetDisplayName(String sub) {
		return "Fastbot";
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
	 * Filled from the mImagePaths keys on the first call only; afterwards the cached list is
	 * returned even if more sub-engines are added.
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
	 * Takes the page-0 URL and appends "?page=N" directly, so page 3 on query "a b" gives
	 * "index.php?query=a+b?page=3", the same shape as the sample URLs in GetQueryURL. nbPage of 0
	 * or 1 returns the base URL.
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
		strUrl += "?page=" + nbPage;
		return new URL(strUrl);
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int nbPage, String subSE) throws MalformedURLException, UnsupportedEncodingException {
		String q = URLEncoder.encode(query.GetName(), "UTF-8");
		//	 http://www.fastbot.de/index.php?query=lala+lal+a
		//	 http://www.fastbot.de/index.php?query=lala+lal+a?page=2
		//http://www.fastbot.de/index.php?query=anyword+allword+allword%22allword%22?page=1

		String strUrl;
		// Page 0 builds the query from kSEURL; any other page reuses mNextPageURL from the last
		// parse, and a null there makes new URL throw MalformedURLException.
		if (nbPage == 0) {
			strUrl = new StringBuffer()
								.append(kSEURL)
								.append("index.php?query=")
								.append(q)
								.toString();
		} else
			strUrl = mNextPageURL;

	    URL url = new URL(strUrl);


		return url;
	}

	public boolean ExtractURLsFromPage(String page, ArrayList urls, String subSE) throws Exception {
		GetURLsFromPage(page, urls, subSE);
		mNextPageURL = GetNext(page, subSE);
		// Passing true means only the two-argument IsLastPage check, on the URL count and the
		// saved next link, decides whether paging stops.
		return IsLastPage(urls.size(), mNextPageURL, subSE, true);
	}

	public String GetNext(String page, String subSE) throws Exception {
		// The captured link may lack a host prefix, so it is resolved against the site URL.
		String next = LastPage(page, GetNextRegExPattern());
		// A null or empty capture is returned unchanged, so resolving it never turns "no next
		// link" into the bare site URL.
		if (next == null || next.length() == 0) {
			return next;
		}
		return new URL(new URL(kSEURL), next).toString();
	}

	public void GetURLsFromPage(String page, ArrayList urls, String subSE) throws Exception {
		GetURLs(urls, page, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int nb, String url, String subSE, boolean searchMore) throws Exception {
		return IsLastPage(nb, url) || !searchMore;
	}


	public String GetName() {
		return kName;
	}

	/**
	 * The null key uses the shared mImage field; other keys are cached one icon per name in
	 * mImageObjects after the first load.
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
	 * Calls equals on subSE, so a null name throws; only the literal gives null, and all other
	 * names give "".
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
	 * Lazily compiled and stored statically, so all instances reuse one Pattern; DOTALL and
	 * CASE_INSENSITIVE let matches cross line breaks and ignore case.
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
