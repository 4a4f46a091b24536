/*
 * Builds search URLs for six regional sub engines and scrapes result links, the next-page link and
 * the total hit count from the returned HTML. Each sub engine maps to a base URL in the static
 * mCountryURLs table, which every constructor call refills. Paging works two ways:
 * GetQueryURLForPageN appends a result offset to a fresh query, while GetQueryURL for any page
 * other than 0 reuses mNextPageURL. ExtractURLsFromPage stores mNextPageURL from the previous page
 * via GetNext, so that call must come first.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Exalead
        extends SearchEngine
        implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser {
	/**
	 * Page size for GetPageAproximationForPosition; GetQueryURLForPageN hard-codes the same 10
	 * when computing its offset.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Exalead Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/exalead.gif";
	/**
	 * Group 1 is the href of an anchor whose class is c followed by digits, which follows a
	 * closing span and anchor and carries an xt_med onclick handler.
	 */
	private static final String kRegEx = "</span>\\s+</a>\\s+<a\\s+class=\"c\\d+\"\\s+href=\"(.*?)\"\\s+"
			+ "onclick=\"xt_med";
	private static Pattern mRegEx;
	/**
	 * The greedy <html.* under DOTALL backtracks from the end of the page, so the captured href
	 * belongs to the last link whose text starts with Next.
	 */
	private static final String kNextRegEx = "<html.*href=\"(.*?)\"[^>]*?>Next";
	private static Pattern mNextRegEx;
	/**
	 * Group 1 is the bold text after "of about", e.g. "1,230" in "of about <b>1,230</b>".
	 */
	private static final String kNoResultsRegEx = "of about <b>(.*?)</b>";
	private static Pattern mNoResultsRegEx;
	private static Hashtable mCountryURLs;
	private static final String kURL = "http://www.exalead.com/search/";

	public Exalead () {
		super ();

		AddSubSearchEngine ("Exalead", kImagePath, "en", "us", false, false, kGen);
		AddSubSearchEngine ("Exalead.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en",
				"uk", false, false, kGen);
		AddSubSearchEngine ("Exalead.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr",
				"fr", false, false, kGen);
		AddSubSearchEngine ("Exalead.es", "com/evdevel/awebrank/searchengine/es.gif", "es",
				"es", false, false, kGen);
		AddSubSearchEngine ("Exalead.de", "com/evdevel/awebrank/searchengine/de.gif", "de",
				"de", false, false, kGen);
		AddSubSearchEngine ("Exalead.it", "com/evdevel/awebrank/searchengine/it.gif", "it",
				"it", false, false, kGen);
		// This static table is rebuilt by each constructor call with the same entries, keyed by
		// inner name.
		mCountryURLs = new Hashtable ();
		mCountryURLs.put ("Exalead", kURL);
		mCountryURLs.put ("Exalead.fr", "http://www.exalead.fr/search/");
		mCountryURLs.put ("Exalead.co.uk", "http://www.exalead.co.uk/search/");
		mCountryURLs.put ("Exalead.it", "http://www.exalead.it/search/");
		mCountryURLs.put ("Exalead.es", "http://www.exalead.es/search/");
		mCountryURLs.put ("Exalead.de", "http://www.exalead.de/search/");
	}

	// Base search URL for the sub engine, falling back to the international one
	private static String GetCountryURL (String theName) {
		String ret = (String)mCountryURLs.get (theName);

		if (null != ret) {
			return (ret);
		}

		ret = kURL;
		return (ret);
	}

	public String GetDisplayName (String innerName) {
		String ret = null;
		String name = "Exalead";

		// A dotted name such as "Exalead.co.uk" is built from the base name and its first country
		// code "uk"; the plain "Exalead" is shown unchanged.
		if (innerName.indexOf (".") != -1) {
			ret = GetDisplayName (name, GetCountry (innerName) [0]);
		} else {
			ret = innerName;
		}

		return (ret);
	}

	public String GetCategory (String innerName) {
		return ((mProperties.get (innerName)).getCategory ());
	}

	public String[] GetLanguage (String innerName) {
		return ((mProperties.get (innerName)).getLanguage ());
	}

	public String[] GetCountry (String innerName) {
		return ((mProperties.get (innerName)).getCountry ());
	}

	public boolean GetSearchInCountry (String innerName) {
		return ((mProperties.get (innerName)).isSearchInCountry ());
	}

	public boolean GetSearchInLanguage (String innerName) {
		return ((mProperties.get (innerName)).isSearchInLanguage ());
	}

	public ArrayList GetSubSearchEngineList () {
		if (null == mSubSearchEngineList) {
			mSubSearchEngineList = new ArrayList ();

			for (Enumeration myEnum = mImagePaths.keys () ; myEnum.hasMoreElements () ;) {
				mSubSearchEngineList.add (myEnum.nextElement ());
			}
		}

		return (mSubSearchEngineList);
	}

	public URL GetQueryURLForPageN (Query theQuery, int thePageNo, String innerName)
			throws MalformedURLException,
			UnsupportedEncodingException {
		URL ret = null;

		// Always starts from the page 0 query URL, so the result does not depend on mNextPageURL;
		// page 3 appends &b=20, and pages 1 and below add nothing.
		URL retTemp = this.GetQueryURL (theQuery, 0, innerName);

		if (null == retTemp) {
			return (null);
		}

		String url = retTemp.toString ();

		if (thePageNo > 1) {
			url = url + "&b=" + ((thePageNo - 1) * 10);
		}

		ret = new URL (url);
		return (ret);
	}

	public int GetPageAproximationForPosition (int thePosition) {
		return (this.GetPageAproximationForPosition (thePosition, kDefaultResultsPerPage));
	}

	public URL GetQueryURL (Query theQuery, int thePageNo, String innerName)
			throws MalformedURLException,
			UnsupportedEncodingException {
		URL ret;
		String url = null;
		// Encoded as UTF-8 to match GetEncoding.
		String query = URLEncoder.encode (theQuery.GetName (), "UTF-8");
		String baseURL = GetCountryURL (innerName);

		// Page 0 starts a fresh results query. Any other page uses mNextPageURL, so it depends
		// on ExtractURLsFromPage having run on the previous page of this query.
		if (0 == thePageNo) {
			url = baseURL + "results?q=" + query;
		} else {
			url = mNextPageURL;
		}

		ret = new URL (url);
		return (ret);
	}

	public String ExtractResultsFromPage (String thePageText, String innerName) throws Exception {
		// Stays "0" when the page has no "of about" count; otherwise the captured text goes to
		// GetSearchResults.
		String ret = "0";

		Pattern pattern = GetNoResultsRegExPattern ();
		Matcher matcher = pattern.matcher (thePageText);

		String hint = null;

		if (matcher.find ()) {
			hint = matcher.group (1);
			ret = GetSearchResults (hint);
		}

		return (ret);
	}

	public boolean ExtractURLsFromPage (String thePageText, ArrayList theURLs, String innerName)
			throws Exception {
		this.GetURLsFromPage (thePageText, theURLs, innerName);
		mNextPageURL = this.GetNext (thePageText, innerName);
		// The last argument is ignored, because the four-argument IsLastPage passes only the URL
		// count and next-page URL to the two-argument version.
		return (this.IsLastPage (theURLs.size (), mNextPageURL, innerName, false));
	}

	public String GetNext (String thePageText, String innerName) throws Exception {
		// The next-page href is resolved against this sub engine's own base URL.
		String pageURL = LastPage (thePageText, this.GetNextRegExPattern ());
		return (GetNextWithPrefix (GetCountryURL (innerName), pageURL));
	}

	public String GetNextForQuery (String thePageText, String theQuery, String innerName)
			throws Exception {
		// Unlike GetNext, this resolves the href against the international base URL, whatever
		// innerName is.
		String pageURL = LastPage (thePageText, this.GetNextRegExPattern ());
		return (GetNextWithPrefix (kURL, pageURL));
	}

	public void GetURLsFromPage (String thePageText, ArrayList theURLs, String innerName)
			throws Exception {
		GetURLs (theURLs, thePageText, this.GetRegExPattern (), "UTF-8");
	}

	public boolean IsLastPage (int theResultsCount, String theNextPageURL, String innerName,
			boolean did_parse_more) throws Exception	{
		return (this.IsLastPage (theResultsCount, theNextPageURL));
	}

	public String GetName () {
		return (kName);
	}

	public ImageIcon GetImage (String theName) {
		ImageIcon ret;

		// A null name gives the family icon, loaded once into mImage; other names are loaded once
		// each and kept in mImageObjects.
		if (null == theName) {
			if (null == mImage) {
				mImage = GetImageIcon (kImagePath);
			}

			ret = mImage;
		} else {
			String imagePathStr = mImagePaths.get (theName);
			ret = (ImageIcon)mImageObjects.get (theName);

			if (null == ret) {
				ret = this.GetImageIcon (imagePathStr);
				mImageObjects.put (theName, ret);
			}
		}

		return (ret);
	}

	public String GetEncoding () {
		return ("UTF-8");
	}

	public String GetImageName (String theName) {
		return (mImagePaths.get (theName));
	}

	/**
	 * Each pattern is compiled on first use into a static field shared by all instances,
	 * case-insensitive and with DOTALL so matches can span lines.
	 */
	private Pattern GetRegExPattern () {
		if (null == mRegEx) {
			mRegEx = Pattern.compile (kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mRegEx);
	}

	private Pattern GetNextRegExPattern () {
		if (null == mNextRegEx) {
			mNextRegEx = Pattern.compile (kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mNextRegEx);
	}

	private Pattern GetNoResultsRegExPattern () {
		if (null == mNoResultsRegEx) {
			mNoResultsRegEx = Pattern.compile (kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mNoResultsRegEx);
	}
}
