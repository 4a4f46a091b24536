/*
 * Adapts a French portal search to the SearchEngine framework, including result-count extraction
 * and optional POST parameters. A sub-engine name may carry a search option: the methods ending in
 * 1 split it with GetSearchEngineNameAndSearchOption and forward the base name and option to the
 * matching overload. GetQueryURL turns the option into the type_search form field. After each
 * page, ExtractURLsFromPage stores the next link in mNextPageURL for the following GetQueryURL
 * call. GetNext also clears mParameters, so GetPostParameters returns null once any page has been
 * parsed.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Free extends SearchEngine implements ISearchEngine, ISearchEngine2, 
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, 
		ISearchEngine4, ISearchEnginePost
{
	private static final int       kDefaultResultsPerPage = 10;
	private static final String    kName = "Free Engines";

	private static final String    kImagePath = "com/evdevel/awebrank/searchengine/free.gif";
	private static final String    kRegEx = "<span\\s+class=\"linkgoogle\">http://([^<]*?)</span><span\\s+class=\"linknav2\">";
	private static Pattern         mRegEx;

	/**
	 * Captures the href of the "Suivant" link; the greedy .* under DOTALL pushes the capture to
	 * the latest href that can still precede that link text.
	 */
	private static final String    kNextRegEx = "<html.*href=\"(.*?)\">Suivant</a>";
	private static Pattern         mNextRegEx;

	/**
	 * Captures the text of the red span after the "Nbre de r.sultats:" label; the dot matches the
	 * accented letter in any form.
	 */
	private static final String    kNoResultsRegEx = "Nbre\\s+de\\s+r.sultats[:]\\s+<span\\s+class=\"RED\">(.*?)\\s+</span>";
	private static Pattern         mNoResultsRegEx;

	private static final String    kSEURL = "http://search.free.fr/";
	/**
	 * Starts empty, is set to null by GetNext, and is returned as-is by GetPostParameters.
	 */
	private HashMap mParameters  = new HashMap();

/**
    Free
*/
	public Free() {
		AddSubSearchEngine("Free", kImagePath, "fr", "fr", false, true, kGen);
	}

	public void Init() {
		InitCountryLanguage(mImagePaths, mProperties);
	}


	public URL GetQueryURL1(Query query, int nbPage, String subSE) throws
								   	MalformedURLException, UnsupportedEncodingException
	{
		// When the name cannot be split, the raw name is used with option 0, which GetQueryURL
		// turns into type_search=2.
		SENameOption se = GetSearchEngineNameAndSearchOption(subSE);
		return GetQueryURL(query, nbPage, (se != null) ? se.mSEName : subSE,
									 (se != null) ? se.mOption : 0);
	}

	public URL GetQueryURLForPageN1(Query q, int nbPage, String subSE) throws
									  	MalformedURLException, UnsupportedEncodingException
	{
		SENameOption se = GetSearchEngineNameAndSearchOption(subSE);
		return GetQueryURLForPageN(q, nbPage, (se != null) ? se.mSEName : subSE,
										  (se != null) ? se.mOption : 0);
	}

	public String GetNext1(String page, String subSE) throws Exception
	{
		// Only the base engine name is kept; any search option encoded in the name is dropped.
		subSE = GetSearchEngineName(subSE);
		return GetNext(page, subSE);
	}

	public String ExtractResultsFromPage1(String page, String subSE) throws Exception
	{
		subSE = GetSearchEngineName(subSE);
		return ExtractResultsFromPage(page, subSE);
	}

	public void GetURLsFromPage1(String page, ArrayList urls, String subSE) throws Exception
	{
		subSE = GetSearchEngineName(subSE);
		GetURLsFromPage(page, urls, subSE);
	}

	public String GetDisplayName(String sub) {
		// Requires GetLanguage and GetCountry to return at least one element each, since only
		// index 0 is read.
		String strSE = GetDisplayName1(sub);
		return AddLanguageCountryToDisplayName(strSE, sub, GetLanguage(sub)[0], GetCountry(sub)[0]);
	}

	public String GetDisplayName1(String sub) {
		return "Free";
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
	 * Lazily built once from the keys of mImagePaths; later registrations are not reflected in the
	 * cached list.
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


	public URL GetQueryURLForPageN(Query q, int nbPage, String subSE) throws 
					MalformedURLException, UnsupportedEncodingException 
	{
		// Derives the option from this engine's country and language settings for subSE before
		// delegating.
		return GetQueryURLForPageN(q, nbPage, subSE, GetSECountryLanguageOption(this, subSE));
	}

	/**
	 * Always starts from the page-0 URL and appends ten results per earlier page: page 3 gives
	 * "&start=20". nbPage of 0 or 1 returns the base URL.
	 */
	public URL GetQueryURLForPageN(Query q, int nbPage, String subSE, int searchOption) throws 
					MalformedURLException, UnsupportedEncodingException 
	{
		URL url = GetQueryURL(q, 0, subSE, searchOption);
		if (url == null) {
			return null;
		}
		if (nbPage <= 1) {
			return url;
		}

		String strUrl = url.toString();
		strUrl += "&start="+(nbPage-1)*10;
		return new URL(strUrl);
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int nbPage, String subSE) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(query, nbPage, subSE, GetSECountryLanguageOption(this, subSE));
	}

	public URL GetQueryURL(Query query, int nbPage, String subSE, int searchOption) throws MalformedURLException, UnsupportedEncodingException {
		// Encodes with ISO-8859-1, matching GetEncoding, so a space becomes "+" and accented
		// letters become single percent-escaped bytes.
		String q = URLEncoder.encode(query.GetName(), "ISO-8859-1");

	String strUrl = new StringBuffer()
					.append(kSEURL)
					.append("infospace/infospace.pl")
					.toString();
		String str;
		// Example for page 0, option 1 and query "a b":
		// ".../infospace/infospace.pl?cat=&qs_hidden=&type_search=1&qs=a+b&ok.x=62&ok.y=4&ok=submit".
		// Any option other than 1 gives type_search=2.
		if (nbPage == 0) {
			str = new StringBuffer()
						.append(strUrl)
						.append("?cat=&qs_hidden=")
						.toString();
			if (searchOption == 1) {
				str = new StringBuffer()
							.append(str)
							.append("&type_search=1")
							.toString();
			} else {
				str = new StringBuffer()
							.append(str)
							.append("&type_search=2")
							.toString();
			}
			str = new StringBuffer()
						.append(str)
						.append("&qs=")
						.append(q)
						.append("&ok.x=62&ok.y=4&ok=submit")
						.toString();
			strUrl = str;
		} else {
			// Non-zero pages use the saved next link; when GetNext found none it is null, and new
			// URL then throws MalformedURLException.
			strUrl = mNextPageURL;
		}

	    URL url = new URL(strUrl);
		return url;
	}

	public String ExtractResultsFromPage(String page, String subSE) throws Exception {
		// Returns "0" when the count label is absent; otherwise the captured text goes through
		// GetSearchResults.
		String strResults = "0";

		Matcher m = GetNoResultsRegExPattern().matcher(page);
		if (m.find()) {
			strResults = "0";
			strResults = GetSearchResults(m.group(1));
		}
		return strResults;
	}

	public boolean ExtractURLsFromPage(String page, ArrayList urls, String subSE) throws Exception {
		GetURLsFromPage(page, urls, subSE);
		mNextPageURL = GetNext(page, subSE);
		// The false argument has no effect here, because the four-argument IsLastPage ignores
		// searchMore.
		return IsLastPage(urls.size(), mNextPageURL, subSE, false);
	}

	public String GetName() {
		return kName;
	}

	/**
	 * The null key shares mImage; other keys get their own icon, loaded once and then cached in
	 * mImageObjects.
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
		return "ISO-8859-1";
	}

	public String GetImageName(String subSE) {
		return mImagePaths.get(subSE);
	}

	public String GetNext(String page, String subSE) throws Exception {
		String nextUrl = LastPage(page, GetNextRegExPattern());
		// Each whitespace run becomes one "%20" before the prefix is added, so "a  b" becomes
		// "a%20b". A null capture skips both steps and is returned as null.
		if (nextUrl != null) {
			nextUrl = nextUrl.replaceAll("\\s+", "%20");
			nextUrl = GetNextWithPrefix(kSEURL, nextUrl);
		}
		// Runs on every call, even when no next link was found, so the initial empty parameter map
		// is only visible before the first page is parsed.
		synchronized(this) {
			mParameters = null;
		}
		return nextUrl;
	}

	public void GetURLsFromPage(String page, ArrayList urls, String subSE) throws Exception {
		// Results are decoded with UTF-8, not with the ISO-8859-1 used to build the query.
		GetURLs(urls, page, GetRegExPattern(), "UTF-8");
	}

	public boolean IsLastPage(int nb, String url, String subSE, boolean searchMore) throws Exception {
		return IsLastPage(nb, url);
	}


	public String GetSubmissionURL(String subSE) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	/**
	 * Calls equals on subSE, so it must not be null; the literal itself has no parent, and every
	 * other name is grouped under that literal.
	 */
	public String GetGroupParent(String subSE) {
		if (subSE.equals("Google")) {
			return null;
		} else {
			return "Google";
		}
	}

	public String GetDescriptionURL(String subSE) {
		return "google.html";
	}

	public String GetImageURL(String subSE) {
		return "google.gif";
	}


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

	/**
	 * Compiled on first use into a static field shared by all instances, with the same DOTALL and
	 * CASE_INSENSITIVE flags as the other two patterns.
	 */
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null) {
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		return mNoResultsRegEx;
	}

	public HashMap GetPostParameters() {
		return mParameters;
	}

}
