/*
 * Builds Yahoo back-link queries and parses the result pages they return. GetQueryURL produces the
 * search URL; for each page, GetURLsFromPage collects result URLs into the caller's list and set,
 * GetNext finds the next-page link, and IsLastPage decides when to stop. ExtractResultsFromPage
 * reads the reported hit count. The image caches and sub-engine list are static, so all instances
 * share them.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.WebUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Yahoo search engine implementation.
 */
public class Yahoo extends SearchEngine implements ISearchEngine {
	private static final String kNextRegEx = "(?:(?:ar_next[.]gif|arne[.]gif)|[|][&]nbsp[;]<b>).*?"
			+ "href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|'|>)";

	private static final Pattern kNextRegExPattern = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the value of the u= parameter, stopping at the next "&"; GetURLs then
	 * percent-decodes it until no "%" remains.
	 */
	private static final String kRegEx = "http://myweb.search.yahoo.com/myresults/insertresult(?:.*?)&u=(.*?)&";

	private static final Pattern kRegExPattern = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Group 1 is the total count text in a "0</strong> of about <strong>N</strong> for <strong>"
	 * summary.
	 */
	private static final String kNoResultsRegEx = "0</strong>\\s+of\\s+about\\s+<strong>(.*?)</strong>\\s+for\\s+<strong>";

	private static final Pattern mNoResultsPattern = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final String kEncoding = "UTF-8";
	private static final String kName = "Yahoo Engines";
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/yahoo.gif";

	private static ImageIcon mImage; // When no subSE is specified
	private static Hashtable mImagePaths; // mImagePaths<String>(SEName,
											// ImagePath)
	private static Hashtable mImageObjects; // mImageObjects<String>(SEName,
											// ImageObject)

	private static ArrayList mSubSearchEngineList; // returned by
													// GetSubSearchEngineList()

	public Yahoo() {
		// Each construction replaces the shared maps, discarding images cached by earlier
		// instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();

		mImagePaths.put(GetName(), kImagePath);
	}

	public String GetNext(String page, String url) throws Exception {
		String next = LastPage(page, kNextRegExPattern);
		if (next.startsWith("http%3A%2F%2F") == true) {
			next = URLDecoder.decode(next, "utf-8");
		}
		next = next.replaceFirst("%3A", ":");
		return next;
	}

	public void GetURLsFromPage(String page, ArrayList urls, HashSet uniqueUrls, String searchEngine) throws Exception {
		GetURLs(urls, uniqueUrls, page, kRegExPattern, kEncoding);
		// The tag stripping runs over every entry in urls, including those from earlier pages.
		// uniqueUrls keeps the forms from before stripping, so duplicates are compared before tags
		// are removed.
		ReplaceBInUrls(urls);
	}

	/**
	 * Removes the "<b>", "</b>" and "<wbr>" tags from every URL in the list.
	 *
	 * @param urls -
	 */
	private void ReplaceBInUrls(ArrayList urls) {
		ArrayList encodedList = new ArrayList();

		for (Iterator it = urls.iterator(); it.hasNext();) {
			String idx = (String) it.next();
			idx = idx.replaceAll("<b>", "");
			idx = idx.replaceAll("</b>", "");
			idx = idx.replaceAll("<wbr>", "");
			encodedList.add(idx);
		}

		// Emptying and refilling, rather than assigning a new list, keeps the caller's list
		// object.
		while (urls.size() > 0)
			urls.remove(0);
		urls.addAll(encodedList);
	}

	/**
	 * Throws an exception if the size of the url array is 0 and the next page
	 * exists.
	 * @param pageContents -
	 *            the next page link
	 * @return "true" if the page is empty
	 */

	public boolean IsLastPage(int totalUrls, String pageContents, String subSearchEngine, boolean removeFiltered) throws Exception {
		// Unlike the base IsLastPage, the link is not trimmed, so a whitespace-only link does not
		// end paging.
		boolean lastPage = (pageContents.length() == 0);
		if ((lastPage == false) && (totalUrls == 0)) {
			throw new Exception("Empty result array.");
		}

		return lastPage;
	}

	public URL GetQueryURL(String link, int type, String subSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
		String encoding = GetEncoding();
		String rawLink = link;
		link = URLEncoder.encode(link, encoding);

		StringBuffer query = new StringBuffer("");
		String url = "";

		url = new String("http://search.yahoo.com/search");
		query = query.append(url);
		// type 0 is the "link:" query
		if (type == 0) {
			String urlNoLinkDomain = new String(rawLink);
			urlNoLinkDomain = WebUtils.GetLinkWithoutDomain(urlNoLinkDomain, WebUtils.GetDomain(urlNoLinkDomain));
			if (urlNoLinkDomain.length() == 0) {
				query.append("?p=").append("linkdomain:").append(link).append("&ei=").append(encoding);
			} else {
				query.append("?p=").append("link:").append(rawLink.indexOf("://") >= 0 ? "" : "http://").append(link).append("&ei=").append(encoding);
			}
		}

		// restore the encoded "://" after the scheme
		url = query.toString();
		url = url.replaceFirst("%3A//", "://");
		return new URL(url);
	}

	public String GetName() {
		return "Yahoo";
	}

	public ImageIcon GetImage(String subSearchEngine) {
		if (subSearchEngine == null) {
			if (mImage == null) {
				mImage = GetImageIcon(kImagePath);
			}
			return mImage;
		}

		// Each sub-engine's icon is loaded from its registered path on first request and then
		// served from mImageObjects.
		String imagePath = (String) mImagePaths.get(subSearchEngine);
		ImageIcon image = (ImageIcon) mImageObjects.get(subSearchEngine);
		if (image == null) {
			image = GetImageIcon(imagePath);
			mImageObjects.put(subSearchEngine, image);
		}

		return image;
	}

	public String GetEncoding() {
		return kEncoding;
	}

	/**
	 * Searches a page for the number of SearchEngine results. This is used for
	 * HTML pages returned by the "link:<url>" query.
	 * @param pageContents -
	 *            HTML page to be searched
	 * @return the number of results reported by the page
	 *         0 if no match was found
	 */
	public int ExtractResultsFromPage(String pageContents, String subSearchEngine) throws Exception {
		Matcher find = mNoResultsPattern.matcher(pageContents);
		String match = new String("");
		boolean searchIsEmpty = false;
		if (find.find()) {
			match = find.group(1);
			searchIsEmpty = true;
		}

		// Separators are stripped before parsing, so "1,234" yields 1234. A match containing no
		// digits makes parseInt throw.
		match = GetSearchResults(match);
		if (searchIsEmpty) {
			return Integer.parseInt(match, 10);
		} else return 0;
	}


	public ArrayList GetSubSearchEngineList() {
		// Built once from the keys of mImagePaths, so later constructions do not change it.
		if (mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) {
				mSubSearchEngineList.add(e.nextElement());
			}
		}
		return mSubSearchEngineList;
	}

	public String GetDisplayName(String subSearchEngine) {
		return "Yahoo";
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	/**
	 * This overload always returns null.
	 */
	public URL GetQueryURL(String link, int type, String subSearchEngine, Object option) {
		return null;
	}
}
