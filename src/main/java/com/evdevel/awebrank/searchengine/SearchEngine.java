package com.evdevel.awebrank.searchengine;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Base class of the search engines: the tables of their sub engines and the helpers they share
 * to build query URLs and to read result pages.
 */
public class SearchEngine {

	/**
	 * Categories of a sub engine: general web search, pay-per-placement (sponsored) results and
	 * blog search.
	 */
	public static final String kGen = "gen";
	public static final String kPpp = "ppp";
	public static final String kBlog = "blog";

	/**
	 * Search options: worldwide, restricted to the sub engine's language, restricted to its
	 * country.
	 */
	public static final int kOptionWorldwide = 0;
	public static final int kOptionLanguage = 1;
	public static final int kOptionCountry = 2;

	/**
	 * Marks a sub engine name that carries a search option: "Lycos.fr#1" is Lycos.fr searching in
	 * its language.
	 */
	private static final String kOptionSeparator = "#";

	/**
	 * Sub engine name to the path of its image.
	 */
	protected Hashtable<String, String> mImagePaths = new Hashtable<String, String>();

	/**
	 * Sub engine name to its SearchEngineProperties.
	 */
	protected Hashtable<String, SearchEngineProperties> mProperties = new Hashtable<String, SearchEngineProperties>();

	/**
	 * Sub engine name to its loaded ImageIcon.
	 */
	protected Hashtable mImageObjects = new Hashtable();

	/**
	 * The sub engine names, built by GetSubSearchEngineList on its first call.
	 */
	protected ArrayList mSubSearchEngineList;

	/**
	 * The image of the engine group.
	 */
	protected ImageIcon mImage;

	/**
	 * The link to the next result page, read from the last parsed page.
	 */
	protected String mNextPageURL;

	/**
	 * A sub engine name split into the plain name and its search option.
	 */
	public static class SENameOption {
		public String mSEName;
		public int mOption;

		public SENameOption(String aSEName, int aOption) {
			mSEName = aSEName;
			mOption = aOption;
		}
	}

	/**
	 * Registers a sub engine: its image, and its properties with one language and one country.
	 */
	protected void AddSubSearchEngine(String aSE, String aImagePath, String aLanguage, String aCountry,
			boolean aSearchInCountry, boolean aSearchInLanguage, String aCategory) {
		mImagePaths.put(aSE, aImagePath);
		mProperties.put(aSE, new SearchEngineProperties(new String[] { aCountry }, new String[] { aLanguage },
				aCategory, aSearchInCountry, aSearchInLanguage));
	}

	/**
	 * Registers, for each sub engine that can search in its language or in its country, the
	 * names with that option, sharing the image and properties of the plain name.
	 */
	protected void InitCountryLanguage(Hashtable aImagePaths, Hashtable aProperties) {
		ArrayList aNames = new ArrayList(aProperties.keySet());
		for (Iterator aIt = aNames.iterator(); aIt.hasNext();) {
			String aSE = (String) aIt.next();
			if (GetSearchEngineNameAndSearchOption(aSE) != null)
				continue;
			SearchEngineProperties aProps = (SearchEngineProperties) aProperties.get(aSE);
			Object aImagePath = aImagePaths.get(aSE);
			if (aProps.isSearchInLanguage()) {
				String aName = aSE + kOptionSeparator + kOptionLanguage;
				aProperties.put(aName, aProps);
				if (aImagePath != null)
					aImagePaths.put(aName, aImagePath);
			}
			if (aProps.isSearchInCountry()) {
				String aName = aSE + kOptionSeparator + kOptionCountry;
				aProperties.put(aName, aProps);
				if (aImagePath != null)
					aImagePaths.put(aName, aImagePath);
			}
		}
	}

	/**
	 * Splits a name registered by InitCountryLanguage into the plain name and its option; null
	 * for a name without an option.
	 */
	public static SENameOption GetSearchEngineNameAndSearchOption(String aSE) {
		if (aSE == null)
			return null;
		int aIdx = aSE.lastIndexOf(kOptionSeparator);
		if (aIdx == -1)
			return null;
		try {
			return new SENameOption(aSE.substring(0, aIdx), Integer.parseInt(aSE.substring(aIdx + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The plain sub engine name of a name that may carry an option.
	 */
	public static String GetSearchEngineName(String aSE) {
		SENameOption aOption = GetSearchEngineNameAndSearchOption(aSE);
		return aOption == null ? aSE : aOption.mSEName;
	}

	/**
	 * The search option of a sub engine name: the option it carries when the engine offers it
	 * for that sub engine, else worldwide.
	 */
	public static int GetSECountryLanguageOption(ISearchEngine2 aEngine, String aSE) {
		SENameOption aOption = GetSearchEngineNameAndSearchOption(aSE);
		if (aOption == null)
			return kOptionWorldwide;
		if (aOption.mOption == kOptionCountry && aEngine.GetSearchInCountry(aOption.mSEName))
			return kOptionCountry;
		if (aOption.mOption == kOptionLanguage && aEngine.GetSearchInLanguage(aOption.mSEName))
			return kOptionLanguage;
		return kOptionWorldwide;
	}

	/**
	 * The number of results asked per page: for a query of page n, the smallest of the engine's
	 * page options (the page offsets count in those steps), else the largest.
	 */
	public static int GetSEResultsPerPage(ISearchEngine3 aEngine, String aSE, int aCountryLanguageOption,
			boolean aForPageN) {
		int[] aOptions = aEngine.GetPageOptions(GetSearchEngineName(aSE));
		if (aOptions == null || aOptions.length == 0)
			return 10;
		return aForPageN ? aOptions[0] : aOptions[aOptions.length - 1];
	}

	/**
	 * The texts of the engines: "country.xx" and "language.xx" give the names of a country and a
	 * language.
	 */
	public static ResourceBundle GetResourceBundle() {
		return ResourceBundle.getBundle("com.evdevel.awebrank.searchengine.SearchEngine", java.util.Locale.getDefault(),
				SearchEngine.class.getClassLoader());
	}

	/**
	 * The display name of a country sub engine: "Lycos" and "fr" give "Lycos France".
	 */
	public String GetDisplayName(String aName, String aCountry) {
		return aName + " " + GetResourceBundle().getString("country." + aCountry);
	}

	/**
	 * Adds the search option of a sub engine name to its display name: "(in French)" or
	 * "(in France)"; a name without an option keeps its display name.
	 */
	public String AddLanguageCountryToDisplayName(String aDisplayName, String aSE, String aLanguage, String aCountry) {
		SENameOption aOption = GetSearchEngineNameAndSearchOption(aSE);
		if (aOption == null)
			return aDisplayName;
		String aSuffix = kOptionSeparator + aOption.mOption;
		if (aDisplayName.endsWith(aSuffix))
			aDisplayName = aDisplayName.substring(0, aDisplayName.length() - aSuffix.length());
		ResourceBundle aBundle = GetResourceBundle();
		if (aOption.mOption == kOptionLanguage)
			return aDisplayName + " (" + aBundle.getString("language." + aLanguage) + ")";
		if (aOption.mOption == kOptionCountry)
			return aDisplayName + " (" + aBundle.getString("country." + aCountry) + ")";
		return aDisplayName;
	}

	/**
	 * The page that holds a result position (both counted from 1).
	 */
	public int GetPageAproximationForPosition(int aPosition, int aResultsPerPage) {
		if (aPosition <= 0)
			return 1;
		return (aPosition - 1) / aResultsPerPage + 1;
	}

	/**
	 * Group 1 of the first match of the next-page pattern, with "&amp;" unescaped; "" when there
	 * is none.
	 */
	public String LastPage(String aSrc, Pattern aPattern) throws Exception {
		String aNext = "";
		Matcher aMatch = aPattern.matcher(aSrc);
		if (aMatch.find() && aMatch.group(1) != null) {
			aNext = aMatch.group(1);
			aNext = aNext.replaceAll("&amp;", "&");
			aNext = aNext.replaceAll("&#38;", "&");
		}
		return aNext;
	}

	/**
	 * Adds group 1 of each match of the pattern to the list, URL-decoded in the given encoding,
	 * given "http://" when it has no scheme, and only once.
	 */
	public ArrayList GetURLs(ArrayList aURLList, String aSrc, Pattern aPattern, String aEncoding) throws Exception {
		try {
			Matcher aMatch = aPattern.matcher(aSrc);
			while (aMatch.find()) {
				String aURL = aMatch.group(1);
				if (aURL == null)
					throw new Exception("Null pattern returned!");
				try {
					// some engines return URLs encoded more than once
					while (aURL.indexOf("%") != -1)
						aURL = URLDecoder.decode(aURL, aEncoding);
				} catch (Exception e) {
				}
				aURL = aURL.trim().replaceAll("&amp;", "&").replaceAll(" /", "/").replaceAll("/ ", "/")
						.replaceAll("\n", "").replaceAll("\\s+", "+");
				if (!aURL.toLowerCase().matches("\\w+://.*"))
					aURL = "http://" + aURL;
				if (!aURLList.contains(aURL))
					aURLList.add(aURL);
			}
		} catch (Throwable t) {
			throw new Exception("Error parsing page.", t);
		}
		return aURLList;
	}

	/**
	 * True when there is no next page; a next page after a page with no results is an error.
	 */
	public boolean IsLastPage(int aURLSize, String aNextPage) throws Exception {
		boolean aEmpty = aNextPage == null || aNextPage.trim().length() == 0;
		if (!aEmpty && aURLSize == 0)
			throw new Exception("Empty result array.");
		return aEmpty;
	}

	/**
	 * The prefix followed by the suffix, or "" when there is no suffix.
	 */
	protected String GetNextWithPrefix(String aPrefix, String aSuffix) {
		if (aSuffix == null || aPrefix == null || aSuffix.length() == 0)
			return "";
		return aPrefix + aSuffix;
	}

	/**
	 * The image at a class path.
	 */
	public ImageIcon GetImageIcon(String aPath) {
		URL aURL = getClass().getClassLoader().getResource(aPath);
		if (aURL == null)
			return null;
		String aURLStr = aURL.toString();
		int aIdx = aURLStr.indexOf("jar:file://");
		if (aIdx != -1) {
			try {
				aURL = new URL("jar:file:/" + aURLStr.substring(aIdx + "jar:file://".length()));
			} catch (MalformedURLException e) {
				// keep the URL found
			}
		}
		return new ImageIcon(aURL);
	}

	/**
	 * Only the digits of a result count: "13,980" gives "13980".
	 */
	protected String GetSearchResults(String aText) {
		StringBuffer aRes = new StringBuffer(aText.length());
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			if (c >= '0' && c <= '9')
				aRes.append(c);
		}
		return aRes.toString();
	}
}
