/*
 * Builds search-request URLs for one site and scrapes its result pages with regular expressions.
 * It serves two sub-engines, web and images, and every method tells them apart by comparing the
 * group name with kMailImages. A caller gets a first-page URL from GetQueryURL with offset 0 or
 * from GetQueryURLForPageN, then passes each fetched page to ExtractURLsFromPage. That call
 * appends the matched links to the caller's list and stores the next-page link in the inherited
 * mNextPageURL. GetQueryURL with any non-zero offset returns that stored link, so a page must be
 * parsed first.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class MailRu extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser {

	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Mail";
	private static final String kMailImages = kName + ".images";
	private static final String kMail = kName;
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/" + "mail.gif";
	/**
	 * Group 1 is the href of the anchor inside each list item with class "num". The anchor must
	 * carry an onclick call y('...'), then target="_blank", in that order.
	 */
	private static final String kRegEx = "<li\\s+class=\"num\">\\s+<a\\s+onclick=\"y\\('[^\\']*?'\\)\"\\s+target=\"_blank\"\\s+href=\"(.*?)\">";

	private static Pattern mRegEx = null;
	/**
	 * With DOTALL, the greedy ".*" after "<html" runs on to the last href whose link text is
	 * followed by "&nbsp;" and a <font size="+N"><b> tag, so group 1 is the last such link on the
	 * page.
	 */
	private static final String kNextRegEx = "<html.*href=\"([^\"]*?)\">[^<]*?&nbsp;<font\\s+size=\"\\+\\d+\"><b>";
	private static Pattern mNextRegEx = null;
	/**
	 * Group 1 is the second bold text in the paragraph with class gr_1, where the first bold holds
	 * only digits and commas. For "<b>1,234</b> of <b>abc</b><br>", group 1 is "abc".
	 */
	private static final String kNoResultsRegEx = "<div>\\s+<p\\s+class=gr_1>[^<]*?<b>(?:\\d+|,)*</b>[^<]*?<b>(.*?)</b><br>";
	private static Pattern mNoResultsRegEx = null;

	/**
	 * Group 1 is only the text between "&pageurl=" and "&id=" in each image box link, not the
	 * whole href.
	 */
	private static final String kRegExImages = "<div\\s+class=\"imgbox\">\\s+<div\\s+class=\"imgpos\"><a\\s+target=\"_blank\"\\s+href=\"\\S+&pageurl=(.*?)&id=\\S+\">";
	private static Pattern mRegExImages = null;

	/**
	 * Uses the same greedy last-match approach as kNextRegEx, but exactly five characters must sit
	 * between the link and "&nbsp;".
	 */
	private static final String kNextRegExImages = "<html.*href=\"(.*?)\">.....&nbsp;<font\\s+size=\"\\+1\">";
	private static Pattern mNextRegExImages = null;

	private static final String kNoResultsRegExImage = "<p\\s+class=gr_1>[^<]*?<b>(?:\\d+|,)*</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExImage = null;

	private static final String kSEURl = "http://go.mail.ru";

	public MailRu() {
		AddSubSearchEngine(kMail, kImagePath, "ru", "ru", false, false, kGen);
		AddSubSearchEngine(kMailImages, kImagePath, "ru", "ru", false, false, kGen);
	}

	/**
	 * Any name other than kMailImages, including an unknown one, gets the plain web display name.
	 */
	public String GetDisplayName(String name) {

		if (name.equals(kMailImages))
			return kMail + " Images";
		else
			return kMail;
	}

	public String GetCategory(String name) {
		return (mProperties.get(name)).getCategory();
	}

	public String[] GetLanguage(String name) {
		return (mProperties.get(name)).getLanguage();
	}

	public String[] GetCountry(String name) {
		return (mProperties.get(name)).getCountry();
	}
	
	public boolean GetSearchInCountry(String name) {
		return (mProperties.get(name)).isSearchInCountry();
	}
	
	public boolean GetSearchInLanguage(String name) {
		return (mProperties.get(name)).isSearchInLanguage();
	}

	/* begin ISearchEngine */
	public ArrayList GetSubSearchEngineList() {
		// The list is built once from the keys of mImagePaths, and later calls return that same
		// list.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration e = mImagePaths.keys();
			while (e.hasMoreElements())
				mSubSearchEngineList.add(e.nextElement());
		}
		return mSubSearchEngineList;
	}

	/* begin ISearchEngine2 */
	public URL GetQueryURLForPageN(final Query query, final int pageNumber, final String gsName) throws MalformedURLException, UnsupportedEncodingException {

		final URL url = GetQueryURL(query, 0, gsName);

		if (url == null) return null;
		if (pageNumber <= 1) return url;
		String urlAsString = url.toString();
		String queryStart = null;

		// The offset counts 20 results per page for images and 10 for web. So page 3 appends
		// "&sf=40" for images and "&sf=20" for web, and pages of 1 or less return earlier with no
		// offset.
		if (gsName.equals(kMailImages))
			queryStart = "&sf=" + ((pageNumber - 1) * 20);
		else
			queryStart = "&sf=" + ((pageNumber - 1) * 10);
		urlAsString += queryStart;

		return new URL(urlAsString);
	}

	public int GetPageAproximationForPosition(final int position) {
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query query, int offset, String subSearchEngineGroup) throws MalformedURLException, UnsupportedEncodingException {
		String strQuery = java.net.URLEncoder.encode(query.GetName(), GetEncoding());
		String searchURL = kSEURl;

		// Only offset 0 builds a URL from the query. Any other offset ignores the query and the
		// group and uses mNextPageURL from the last ExtractURLsFromPage call.
		if (offset == 0)
			if (subSearchEngineGroup.equals(kMailImages))
				searchURL += "/search_images?q=" + strQuery;
			else
				searchURL += "/search?lfilter=yes&use_morph=yes&q=" +strQuery ;
		else // IF THIS IS NOT FIRST PAGE
			searchURL = mNextPageURL;

		return new URL(searchURL);
	}

	// return TotalResultsCount as String
	public String ExtractResultsFromPage(String page, String subSearchEngineGroup) throws Exception {
		
		String totalFound = null;
		Pattern toExecute;
		// The image count pattern differs from the web one by lacking the leading <div> and the
		// trailing <br>.
		if (subSearchEngineGroup.equals(kMailImages)) toExecute = GetNoResultsRegExImagePattern();
		else toExecute = GetNoResultsRegExPattern();
		Matcher matcher = toExecute.matcher(page);
		// When no match is found, the string "0" is returned. Otherwise the captured group 1 text
		// is handed to GetSearchResults.
		if (matcher.find()) {
			totalFound = null;
			return GetSearchResults(matcher.group(1));
		}

		return "0";
	}

	public boolean ExtractURLsFromPage(final String page, ArrayList urls, final String subSearchEngineGroup) throws Exception {

		// The order matters, because IsLastPage needs both the list size after appending and the
		// next-page link just stored. urls.size() also counts anything already in the list before
		// this call.
		GetURLsFromPage(page, urls, subSearchEngineGroup);

		mNextPageURL = GetNext(page, subSearchEngineGroup);

		return IsLastPage(urls.size(), mNextPageURL, subSearchEngineGroup, false);
	}

	public String GetNext(final String page, final String subSearchEngineGroup) throws Exception {

		// The link captured by LastPage is joined with the site root through GetNextWithPrefix,
		// using the image pattern for the image group.
		if (subSearchEngineGroup.equals(kMailImages)) return GetNextWithPrefix(kSEURl, LastPage(page, GetNextRegExImagesPattern()));
		return GetNextWithPrefix(kSEURl, LastPage(page, GetNextRegExPattern()));
	}

	public void GetURLsFromPage(final String page, ArrayList urls, final String subSearchEngineGroup) throws Exception {
		if (subSearchEngineGroup.equals(kMailImages))
			GetURLs(urls
				, page
				, GetRegExImagesPattern()
				, GetEncoding());
		else
			GetURLs(urls
				, page
				, GetRegExPattern()
				, GetEncoding());
	}

	/**
	 * The group and the sponsored flag are ignored, so the decision rests only on the inherited
	 * two-argument IsLastPage.
	 */
	public boolean IsLastPage(int total, String nextPageURL, final String subSearchEngineGroup, boolean includeSponsored) throws Exception {
		return IsLastPage(total, nextPageURL);
	}
	/* end ISearchEngine2 */

	/* begin ISearchEngine */
	public String GetName() {
		return kName;
	}
	public ImageIcon GetImage(String name) {
		// A null name returns one shared icon kept in mImage. Any other name gets its own icon,
		// cached in mImageObjects but loaded from the same kImagePath.
		if (name == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}
		ImageIcon gsImage = (ImageIcon) mImageObjects.get(name);
		if (gsImage == null) {
			gsImage = GetImageIcon(kImagePath);
			mImageObjects.put(name, gsImage);
		}
		return gsImage;
	}
	public String GetEncoding() {
		return "windows-1251";
	}
	public String GetImageName(String name) {
		return mImagePaths.get(name);
	}
	/* end ISearchEngine */

	private Pattern GetRegExPattern() {
		// Each pattern is compiled on first use and kept in a static field shared by every
		// instance. DOTALL lets "." span line breaks in the HTML, and CASE_INSENSITIVE matches
		// tags in any case.
		if (mRegEx == null)
			mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegEx;
	}
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegEx;
	}
	private Pattern GetNoResultsRegExPattern() {
		if (mNoResultsRegEx == null)
			mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegEx;
	}
	private Pattern GetRegExImagesPattern() {
		if (mRegExImages == null)
			mRegExImages = Pattern.compile(kRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mRegExImages;
	}
	private Pattern GetNextRegExImagesPattern() {
		if (mNextRegExImages == null)
			mNextRegExImages = Pattern.compile(kNextRegExImages, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExImages;
	}
	private Pattern GetNoResultsRegExImagePattern() {
		if (mNoResultsRegExImage == null)
			mNoResultsRegExImage = Pattern.compile(kNoResultsRegExImage, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNoResultsRegExImage;
	}
}
