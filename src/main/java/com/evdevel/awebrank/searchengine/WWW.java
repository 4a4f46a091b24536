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

public class WWW extends SearchEngine implements ISearchEngine, ISearchEngine2,
		ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " WWW";
	private static final String kWWWFI = "WWW.fi"; //$NON-NLS-1$
	private static final String kWWW = "WWW"; //$NON-NLS-1$
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/www.gif"; //$NON-NLS-1$
	/**
	 * Group 1 is the result URL. A url.php redirect is skipped up to url=, and capture stops at
	 * the first &amp; or closing quote.
	 */
	private static final String kRegEx = "<p>\\s+&nbsp;\\s+<a\\s+href=\"(?:url.php.*?url=)*(.*?)(?:&amp;|\")"; //$NON-NLS-1$
	private static Pattern mRegEx;

	/**
	 * Group 1 is everything after the first closing dl tag followed by an hr and two br tags; for
	 * the WWW engine only this tail is scanned for links.
	 */
	private static final String kNoSponsoredResultsRegEx = "</dl>\\s*<hr>\\s*<br>\\s*<br>(.*)"; //$NON-NLS-1$
	private static Pattern mNoSponsoredResultsRegEx;
	/**
	 * Group 1 is the link inside the h3 heading of a div with class entry.
	 */
	private static final String kRegExFI = "<div\\s+class=\"entry\">\\s+<h3><a\\s+href=\"(.*?)\">"; //$NON-NLS-1$
	private static Pattern mRegExFI;
	/**
	 * Because the leading part is greedy, group 1 comes from the last href on the page that is
	 * followed by a Seuraava link text.
	 */
	private static final String kNextRegExFI = "<html.*href=\"(.*?)\">Seuraava"; //$NON-NLS-1$
	/**
	 * Unlike the static patterns, this one and mNoResultsRegExFI are compiled once per instance.
	 */
	private Pattern mNextRegExFI;
	/**
	 * Group 1 is the hit-count text inside the hitCount div, ending before the word osumaa.
	 */
	private static final String kNoResultsRegExFI = "<div\\s+id=\"hitCount\">\\s+(.*?)\\s+osumaa"; //$NON-NLS-1$
	private Pattern mNoResultsRegExFI;
	private static final String kSEURL = "http://www.ee"; //$NON-NLS-1$
	private static final String kSEURLFI = "http://www.fi/WebSearch"; //$NON-NLS-1$
	/**
	 * Both sub-engines share one image path; the Estonian one uses language et and country ee, the
	 * Finnish one fi and fi.
	 */
	public WWW() {
		 AddSubSearchEngine(kWWW, kImagePath, "et", "ee", false, false, kGen); //$NON-NLS-1$ //$NON-NLS-2$
		 AddSubSearchEngine(kWWWFI, kImagePath, "fi", "fi", false, false, kGen); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String GetDisplayName(String country) {
		return (country.equals(kWWWFI)) ? "WWW Finland" : kWWW; //$NON-NLS-1$
	}

	public String GetCategory(String country) {
		return (mProperties.get(country)).getCategory();
	}

	public String[] GetLanguage(String country) {
		return (mProperties.get(country)).getLanguage();
	}

	public String[] GetCountry(String country) {
		return (mProperties.get(country)).getCountry();
	}

	public boolean GetSearchInCountry(String country) {
		return (mProperties.get(country)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String country) {
		return (mProperties.get(country)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration en = mImagePaths.keys();
			while (en.hasMoreElements())
				mSubSearchEngineList.add(en.nextElement());
		}
		return mSubSearchEngineList;

	}

	public URL GetQueryURLForPageN(Query Query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		// Page 0 is treated as page 1. The base is built for page 0, so the Estonian URL already
		// carries PageNum=1 before p is added: page 3 ends in PageNum=1&p=3. The Finnish base has
		// no paging parameter.
		if ( page ==0) page = 1;
		URL normalQueryURL = GetQueryURL(Query, 0, country);
		if (normalQueryURL == null)
			return null;
		String normalQueryStr = normalQueryURL.toString();
		normalQueryStr += "&p=" + page; //$NON-NLS-1$
		return new URL(normalQueryStr);

	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query query, int page, String country)
			throws MalformedURLException, UnsupportedEncodingException {
		// Encoded as UTF-8, the charset GetEncoding reports.
		String encodedQuery = URLEncoder.encode(query.GetName(), "UTF-8"); //$NON-NLS-1$
		
		String initialQueryURLStr = null;
		if(country.equals(kWWWFI))
			initialQueryURLStr = kSEURLFI;
		else
			initialQueryURLStr = kSEURL;
		
		String queryStr = "";
		// The Finnish URL ignores page; the Estonian one sends page+1, so page 0 gives PageNum=1.
		if(country.equals(kWWWFI))
			// Finland server
			queryStr = initialQueryURLStr + "?doQuery=true&query=" + encodedQuery; //$NON-NLS-1$
		else
			// Estonia server
			queryStr = initialQueryURLStr + "/?query=" + encodedQuery + "&Submit=Otsi&Type=1&lang=EST&PageNum=" + (page + 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new URL(queryStr);
	}

	public String ExtractResultsFromPage1(String HtmlCode, String engineName)
			throws Exception {
		return ExtractResultsFromPage(HtmlCode, GetSearchEngineName(engineName));
	}

	public String ExtractResultsFromPage(String HtmlCode, String engineName)
			throws Exception {
			// The Finnish hit-count pattern is applied whatever the engine name; with no match the
			// count is "0".
			Matcher matchNoResults = GetNoResultsRegExFIPattern().matcher(
					HtmlCode);
			if (matchNoResults.find()) {
				String strResults = matchNoResults.group(1);
				return GetSearchResults(strResults);
			}

		return "0"; //$NON-NLS-1$
	}

	public boolean ExtractURLsFromPage(String HtmlCode, ArrayList result,
			String engineName) throws Exception {
		GetURLsFromPage(HtmlCode, result, engineName);
		mNextPageURL = GetNext(HtmlCode, engineName);
		boolean lastPage = IsLastPage(result.size(), mNextPageURL, engineName, false);
		return lastPage;
	}

	public String GetNext(String HtmlCode, String engineName) throws Exception {
		// The next href is found by LastPage and prefixed with the Finnish base URL; every other
		// name gets null.
		if (engineName.equals(kWWWFI))
			return GetNextWithPrefix(kSEURLFI, LastPage(HtmlCode,
					GetNextRegExFIPattern()));

		return null;
	}

	public void GetURLsFromPage(String HtmlCode, ArrayList result,
			String engineName) throws Exception {
		// Only the exact name WWW first cuts the page to the tail after the dl, hr and br marker;
		// without that marker the whole page is scanned with the same pattern. Any other name uses
		// the Finnish entry pattern.
		if (engineName.equals(kWWW)) {
			Matcher m1 = GetNoSponsoredResultsRegExPattern().matcher(HtmlCode);
			if (m1.find()) {
				HtmlCode = m1.group(1);
				GetURLs(result, HtmlCode, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
			} else
				GetURLs(result, HtmlCode, GetRegExPattern(), "UTF-8"); //$NON-NLS-1$
		} else {
			GetURLs(result, HtmlCode, GetRegExFIPattern(), "UTF-8"); //$NON-NLS-1$
		}
	}

	public boolean IsLastPage(int iResultCount, String nexturl, String engineName, boolean exception) throws Exception {
		if(engineName.equals(kWWWFI))
			return IsLastPage(iResultCount, nexturl);
		else
			return !exception;
	}

	public String GetName() {
		return kName;
	}

	public ImageIcon GetImage(String country) {
		if (country == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		} else {
			ImageIcon result = (ImageIcon) mImageObjects.get(country);
			if (result == null) {
				result = GetImageIcon(kImagePath);
				mImageObjects.put(country, result);
			}

			return result;
		}
	}

	public String GetEncoding() {
		return "UTF-8"; //$NON-NLS-1$
	}

	public String GetImageName(String country) {
		return mImagePaths.get(country);
	}

	private Pattern GetRegExPattern() {
		if (mRegEx == null) {
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegEx;
	}

	private Pattern GetNoSponsoredResultsRegExPattern() {
		if (mNoSponsoredResultsRegEx == null) {
			mNoSponsoredResultsRegEx = Pattern.compile(kNoSponsoredResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoSponsoredResultsRegEx;
	}

	private Pattern GetRegExFIPattern() {
		if (mRegExFI == null) {
			mRegExFI = Pattern.compile(kRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mRegExFI;
	}

	private Pattern GetNextRegExFIPattern() {
		if (mNextRegExFI == null) {
			mNextRegExFI = Pattern.compile(kNextRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNextRegExFI;
	}

	private Pattern GetNoResultsRegExFIPattern() {
		if (mNoResultsRegExFI == null) {
			mNoResultsRegExFI = Pattern.compile(kNoResultsRegExFI, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegExFI;
	}
}
