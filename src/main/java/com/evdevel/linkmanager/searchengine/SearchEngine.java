package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Base class for a search engine.
 * Contains util methods and common constants used by all search engines.
 */
public class SearchEngine {
	/**
	 * The link search prefix
	 */
	public static final String kLink = "link:";

	/**
	 * The <Domain Only> search prefix
	 */
	public static final String kLinkDomain = "linkdomain:";

	/**
	 * Keys of the search parameters and of their values in the maps of GetQueryParameters.
	 */
	protected static final Integer ZERO = new Integer(0);
	protected static final Integer ONE = new Integer(1);
	protected static final Integer TWO = new Integer(2);
	protected static final Integer THREE = new Integer(3);
	protected static final Integer FOUR = new Integer(4);

	/**
	 * Returns the search engine resources (parameter and value descriptions), read through the
	 * class loader of the engine so that they are found in the plug-in jar.
	 */
	public ResourceBundle GetResourceBundle() {
		return ResourceBundle.getBundle("com.evdevel.linkmanager.searchengine.SearchEngine", Locale.getDefault(),
				getClass().getClassLoader());
	}

	/**
	 * Returns the name of the country of the iso code, in the language of the user interface.
	 */
	public String GetDisplayCountryStringSE(String code2) {
		return new Locale("", code2).getDisplayCountry();
	}

	/**
	 * Returns the name of the language of the iso code, in the language of the user interface.
	 */
	public String GetDisplayLanguageStringSE(String code2) {
		return new Locale(code2).getDisplayLanguage();
	}

	/**
	 * Returns the next page
	 * 
	 * @param pageContent -
	 *            the page to be searched
	 * @return String - next page
	 */
	public String LastPage(String pageContent, Pattern pattern) throws Exception {
		// Only the first match is used. With no match the result is "", which IsLastPage treats as
		// the last page.
		String next = new String();
		Matcher find = pattern.matcher(pageContent);
		if (find.find()) {
			next = find.group(1);
			// unescape "&amp;" to "&" in the url
			next = next.replaceAll("&amp;", "&");
			// unescape "&#38;" to "&" in the url
			next = next.replaceAll("&#38;", "&");
		}
		return next;
	}

	/**
	 * Parses a page for important regular expressions then return a list of URL
	 * to invoke.
	 * 
	 * @param urls -
	 *            all URLs generated will be stored in this list
	 * @param uniqueURLs -
	 *            temporary table that holds all unique URLs. It is used to
	 *            quickly check for duplicates.
	 * @param pageContent -
	 *            the page to be parsed
	 * @param pattern -
	 *            the search pattern
	 * @param encoding -
	 *            the encoding expected (usually the one of the page returned by
	 *            query)
	 */
	public ArrayList GetURLs(ArrayList urls, HashSet uniqueURLs, String pageContent, Pattern pattern, String encoding) throws Exception {
		String url;
		// Any Throwable, including runtime errors, is rethrown as a checked Exception that keeps
		// the cause.
		try {
			Matcher find = pattern.matcher(pageContent);
			while (find.find()) {
				url = find.group(1);
				if (url == null) {
					throw new Exception("Null pattern returned!");
				}

				// unescape URL
				try {
					// repeatedly decode, since some search engines return
					// urls including URL-encoded values
					while (url.indexOf("%") != -1)
						url = URLDecoder.decode(url, encoding);
				} catch (Exception e) {
				}

				// The decode loop above stops when no '%' is left, so "%252F" becomes "%2F" and
				// then "/". It also stops when URLDecoder throws on a '%' without two hex digits,
				// and the catch keeps the last decoded value. After trimming, spaces beside
				// slashes and newlines are removed, and remaining whitespace runs become '+', so
				// "a b" becomes "a+b".
				url = url.trim().replaceAll("&amp;", "&").replaceAll(" /", "/").replaceAll("/ ", "/").replaceAll("\n",
						"").replaceAll("\\s+", "+");
				if (url.toLowerCase().matches("\\w+://.*") == false) {
					url = new StringBuffer().append("http://").append(url).toString();
				}

				// add only unique urls
				if (uniqueURLs.add(url))
					urls.add(url);
			}
		} catch (Throwable t) {
			throw new Exception("Error parsing page.", t);
		}
		// uniqueURLs.add returns false for a URL already seen, so urls keeps first occurrences in
		// page order. The list passed in is the one returned.
		return urls;
	}

	/**
	 * Returns true if the provided next page is empty
	 * 
	 * @param arrayLength -
	 *            the number of URLs found
	 * @param nextPage -
	 *            the next page link
	 * @throws Exception
	 *             if no URLs were found but there is a next page
	 */
	public boolean IsLastPage(int arrayLength, String nextPage) throws Exception {
		// A whitespace-only next link counts as empty, and a null one throws NullPointerException.
		// A next page with no URLs collected is treated as an error.
		boolean isEmpty = (nextPage.trim().length() == 0);
		if ((isEmpty == false) && (arrayLength == 0)) {
			throw new Exception("Empty result array.");
		}

		return isEmpty;
	}

	/**
	 * Returns the link for the next page
	 * 
	 * @param prefix -
	 * @param suffix -
	 * @return String - prefix followed by suffix, or "" if either is missing
	 */
	protected String GetNextWithPrefix(String prefix, String suffix) {
		// An empty prefix is allowed. Only a null prefix, or a null or empty suffix, yields "".
		if (suffix == null || prefix == null || suffix.length() == 0) {
			return "";
		} else return new StringBuffer().append(prefix).append(suffix).toString();
	}

	/**
	 * Returns an ImageIcon given an image path. Care to give the right path!
	 * 
	 * @param path -
	 *            image path
	 * @return ImageIcon - image read from given path
	 */
	public ImageIcon GetImageIcon(String path) {
		// The path is resolved by the class loader from the class-path root. For an unknown path
		// getResource returns null, and url.toString() throws NullPointerException.
		URL url = this.getClass().getClassLoader().getResource(path);

		// if loading from jar, replace "file://" with "file:/"
		String urlStr = url.toString();
		int fileIdx = urlStr.indexOf("jar:file://");
		if (fileIdx != -1) {
			String jarFileUrl = urlStr.substring(fileIdx + "jar:file://".length());
			try {
				url = new URL("jar:file:/" + jarFileUrl);
			} catch (MalformedURLException e) {
				// shouldn't happen but if it does use the prior url value
			}
		}
		return new ImageIcon(url);
	}	

	/**
	 * This function parses a string holding a number and
	 * returns a new string that holds only the digits in the original string.
	 * For example the string:	"13,980"
	 * returns: "13980" 
	 */
	protected String GetSearchResults(String text)
	{
	    // Only '0'-'9' are kept, and all digit runs are joined, so "1 - 10" gives "110" and ""
	    // gives "".
	    StringBuffer res = new StringBuffer(text.length());
	    
	    for(int i = 0; i < text.length(); i++)
	    {
	    	if(text.charAt(i) >= '0' && text.charAt(i) <= '9')
	    	{
	    		res.append(text.charAt(i));
	    	}
	    }
	    
	    return res.toString();
	}
}
