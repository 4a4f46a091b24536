/*
 * Builds ExactSeek query URLs and scrapes result links and the total hit count from the returned
 * pages. GetQueryURL or GetQueryURLForPageN builds the URL, ExtractURLsFromPage collects links
 * through GetURLsFromPage, and ExtractResultsFromPage reads the count. Both patterns are static
 * and compiled on first use, so all instances share them. The property getters look up the single
 * name registered in the constructor.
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

/**
 * Single engine with ten results per page and one fixed icon.
 */
public class ExactSeek
        extends SearchEngine
        implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser, ISubmitter {
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetName returns this with its leading space, while GetDisplayName returns the fixed text
	 * "ExactSeek" without it.
	 */
	private static final String kName = " ExactSeek";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/exactseek.gif";
	/**
	 * Group 1 is the href of the link that follows an empty fixed-width cell; the lazy group stops
	 * at the first closing quote.
	 */
	private static final String kRegEx = "<td\\s+width=\"\\d+\"></td>\\s+<td>\\s+<p><a\\s+href"
			+ "=\"(.*?)\">";
	private static Pattern mRegEx;
	/**
	 * DOTALL lets the whitespace and the lazy group span line breaks between "Found" and "for".
	 */
	private static final String kNoResultsRegEx = "class=\"result_header\"><font\\s+color=\"black"
			+ "\">\\s+<b>\\s+Found\\s+(.*?)\\s+for";
	private static Pattern mNoResultsRegEx;

	public ExactSeek () {
                super ();

		// Only "ExactSeek" is registered, so the getters below work for that inner name alone.
		AddSubSearchEngine ("ExactSeek", kImagePath, "en", "us", false, false, kGen);
	}

	public String GetDisplayName (String innerName) {
		return ("ExactSeek");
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

	/**
	 * Built once from the keys of mImagePaths and then cached, so the list holds the single
	 * registered name.
	 */
	public ArrayList GetSubSearchEngineList () {
		if (null == mSubSearchEngineList) {
			mSubSearchEngineList = new ArrayList ();

			for (Enumeration myEnum = mImagePaths.keys () ; myEnum.hasMoreElements () ;) {
				mSubSearchEngineList.add (myEnum.nextElement ());
			}
		}

		return (mSubSearchEngineList);
	}

	/**
	 * Builds the page-0 URL and then appends the page number, at least 1, as another start value.
	 */
	public URL GetQueryURLForPageN (Query theQuery, int thePageNo, String innerName)
			throws MalformedURLException,
			UnsupportedEncodingException {
		URL ret = null;

		URL retTemp = this.GetQueryURL (theQuery, 0, innerName);

		if (null == retTemp) {
			return (null);
		}

		String url = retTemp.toString ();
		// Page 0 or 1 appends "&start=1" and page 3 appends "&start=3", after the "start=1" that
		// GetQueryURL already put into the base URL.
		url = url + "&start=" + Math.max (thePageNo, 1);
		ret = new URL (url);
		return (ret);
	}

	/**
	 * Uses 10 results per page, matching the per-page size the URL builders assume.
	 */
	public int GetPageAproximationForPosition (int thePosition) {
		return (this.GetPageAproximationForPosition (thePosition, kDefaultResultsPerPage));
	}

	public URL GetQueryURL (Query theQuery, int thePageNo, String innerName)
			throws MalformedURLException,
			UnsupportedEncodingException {
		// UTF-8 here matches GetEncoding and the charset used when parsing result links.
		String query = URLEncoder.encode (theQuery.GetName (), "UTF-8");
		// start is 1-based: thePageNo 0 sends "start=1".
		String url = "http://web1.exactseek.com/webclient/?query=" + query +
				"&start=" + (thePageNo + 1) +
				"&offset=&lang=ENG";
		URL ret = new URL (url);
		return (ret);
	}

	public String ExtractResultsFromPage (String thePageText, String innerName) throws Exception {
		// Stays "0" when the count line is absent. Otherwise the text between "Found" and "for" is
		// handed to GetSearchResults.
		String ret = "0";

		Pattern pattern = GetNoResultsRegExPattern ();
		Matcher matcher = pattern.matcher (thePageText);

		String hint = null;

		// find stops at the first match, so only the first count line on the page is read.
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
		// Passing false makes IsLastPage return true, so every query stops after the first page.
		return (this.IsLastPage (theURLs.size (), mNextPageURL, innerName, false));
	}

	public String GetNext (String thePageText, String innerName) throws Exception {
		return (null);
	}

	public void GetURLsFromPage (String thePageText, ArrayList theURLs, String innerName)
			throws Exception {
		// Every match of group 1 is passed to GetURLs with UTF-8 as the charset.
		GetURLs (theURLs, thePageText, this.GetRegExPattern (), "UTF-8");
	}

	public boolean IsLastPage (int theResultsCount, String theNextPageURL, String innerName,
			boolean did_parse_more) throws Exception	{
		// ExtractURLsFromPage always passes false here, so this returns true.
		return (! did_parse_more);
	}

	public String GetName () {
		return (kName);
	}

	public ImageIcon GetImage (String theName) {
		ImageIcon ret;

		if (null == theName) {
			if (null == mImage) {
				mImage = GetImageIcon (kImagePath);
			}

			ret = mImage;
		} else {
			// Every name uses the same kImagePath icon, but each name caches its own ImageIcon
			// instance.
			ret = (ImageIcon)mImageObjects.get (theName);

			if (null == ret) {
				ret = this.GetImageIcon (kImagePath);
				mImageObjects.put (theName, ret);
			}
		}

		return (ret);
	}

	public String GetEncoding () {
		return ("UTF-8");
	}

	/**
	 * For "ExactSeek" this is kImagePath, even though GetImage never reads this map.
	 */
	public String GetImageName (String theName) {
		return (mImagePaths.get (theName));
	}

	public String GetSubmissionURL (String innerName) {
		return ("http://www.exactseek.com/add.html");
	}

	/**
	 * ExactSeek belongs to no group.
	 */
	public String GetGroupParent (String innerName) {
		return (null);
	}

	public String GetDescriptionURL (String innerName) {
		return ("exactseek.html");
	}

	public String GetImageURL (String innerName) {
		return ("exactseek.gif");
	}

	/**
	 * Case-insensitive and DOTALL, so tag case and line breaks inside the markup do not stop a
	 * match.
	 */
	private Pattern GetRegExPattern () {
		if (null == mRegEx) {
			mRegEx = Pattern.compile (kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mRegEx);
	}

	/**
	 * Compiled on first use, like the link pattern, and then shared by all instances through the
	 * static field.
	 */
	private Pattern GetNoResultsRegExPattern () {
		if (null == mNoResultsRegEx) {
			mNoResultsRegEx = Pattern.compile (kNoResultsRegEx,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mNoResultsRegEx);
	}
}
