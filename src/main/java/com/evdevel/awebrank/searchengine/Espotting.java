/*
 * Sends queries to five regional sub engines registered in the constructor and scrapes listed URLs
 * from the returned HTML. GetQueryURL builds either a GET URL with the keyword encoded in it (for
 * "Espotting" and "Espotting.de") or a per-country POST address whose form fields it stores in
 * mParameters. GetPostParameters and GetQueryURLForPageN read those fields afterwards, so
 * GetQueryURL must run for the current sub engine before either. GetURLsFromPage picks one of
 * three lazily compiled patterns by sub engine, and ExtractURLsFromPage combines the parse with
 * IsLastPage to decide when paging stops.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Espotting
        extends SearchEngine
        implements ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEnginePost {
	/**
	 * Page size assumed by GetPageAproximationForPosition; it equals the Hits value posted by
	 * GetQueryURL.
	 */
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = "Espotting Engines";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/espotting.gif";
	/**
	 * Group 1 is the text inside a resultsurl anchor, and a match needs the resultscost span to
	 * follow the closing tag at once.
	 */
	private static final String kRegEx = "<a\\s+class=\"resultsurl\"\\s+href=\".*?\">(.*?)</a><span\\s+class=\""
			+ "resultscost\">";
	private static Pattern mRegEx;
	/**
	 * Group 1 is the href value after an optional redirect prefix ending in url= or u=, cut at the
	 * closing quote, &pr= or &bidid=.
	 */
	private static final String kRegExUs = "align=\"\\S+\">\\s+<a(?:[^<]*?)href=\"(?:\\S*http(?:[:]//|%3a)" +
			"\\S+[.]*(?:espotting|miva)[.]\\S+?(?:url=|u=))*(.*?)(?:\"|&pr=|&bidid=)";
	private static Pattern mRegExUs;
	/**
	 * Like kRegEx, but a resultscost span after the anchor is not required.
	 */
	private static final String kRegExIt = "<a\\s+class=\"resultsurl\".*?>(.*?)</a>";
	private static Pattern mRegExIt;

	// POST parameters for the Miva based engines; null for the GET based ones
	private HashMap mParameters;

	public Espotting () {
                super ();

		AddSubSearchEngine ("Espotting", kImagePath, "en",
				"uk", false, false, kGen);
		AddSubSearchEngine ("Espotting.es", "com/evdevel/awebrank/searchengine/es.gif", "es",
				"es", false, false, kGen);
		AddSubSearchEngine ("Espotting.de", "com/evdevel/awebrank/searchengine/de.gif", "de",
				"de", false, false, kGen);
		AddSubSearchEngine ("Espotting.fr", "com/evdevel/awebrank/searchengine/fr.gif", "fr",
				"fr", false, false, kGen);
		AddSubSearchEngine ("Espotting.it", "com/evdevel/awebrank/searchengine/it.gif", "it",
				"it", false, false, kGen);
	}

	/**
	 * The base name is the text before the first space of kName, since kName has no leading space;
	 * a dotted inner name becomes that base joined with its first country code, while an undotted
	 * one is shown as is.
	 */
	public String GetDisplayName (String innerName) {
		String ret = null;
		String name;

		if (kName.startsWith (" ")) {
			name = kName.substring (1);
		} else {
			name = kName.substring (0, kName.indexOf (" "));
		}

		if (innerName.indexOf (".") != -1) {
			ret = GetDisplayName (name, GetCountry (innerName) [0]);
		} else {
			ret = innerName;
		}

		return (ret);
	}

	/**
	 * Every property getter looks the name up in mProperties, so innerName must be one registered
	 * in the constructor.
	 */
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
	 * Built once from the keys of mImagePaths and cached, so the order is whatever that key
	 * enumeration yields.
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

	public URL GetQueryURLForPageN (Query theQuery, int thePageNo, String innerName)
			throws MalformedURLException, UnsupportedEncodingException {
		URL ret = null;

		// The POST engines carry the page in mParameters, built from the 0-based index, so page 3
		// posts Page=3; the GET URL gets the page number appended, e.g. page 3 adds "&page=3".
		URL retTemp = this.GetQueryURL (theQuery, thePageNo > 1 ? thePageNo - 1 : 0, innerName);

		if (null == retTemp) {
			return (null);
		}

		// GetQueryURL has just set mParameters for this inner name, so a non-null map marks a POST
		// sub engine whose URL needs no page suffix.
		if (null != mParameters) {
			return (retTemp);
		}

		String url = retTemp.toString ();
		url = url + "&page=" + thePageNo;
		ret = new URL (url);
		return (ret);
	}

	public int GetPageAproximationForPosition (int thePosition) {
		return (this.GetPageAproximationForPosition (thePosition, kDefaultResultsPerPage));
	}

	public URL GetQueryURL (Query theQuery, int thePageNo, String innerName)
			throws MalformedURLException, UnsupportedEncodingException {
		URL ret;
		String url = null;
		// Only the GET URLs use this encoded form; the POST map stores the raw keyword.
		String query = URLEncoder.encode (theQuery.GetName (), "ISO-8859-1");

		if (innerName.equals ("Espotting")) {
			url = "http://www.espotting.com/results.php?keyword=" + query;
			// A null map tells GetPostParameters and GetQueryURLForPageN that this sub engine uses
			// GET.
			mParameters = null;
		} else if (innerName.equals ("Espotting.de")) {
			url = "http://www.espotting.de/results.php?keyword=" + query;
			mParameters = null;
		} else {
			url = "http://www.miva.com/" + GetCountry (innerName) [0] +
					"/content/search/results.asp";
			mParameters = new HashMap ();
			mParameters.put ("Keyword", theQuery.GetName ());
			mParameters.put ("Hits", "10");
			mParameters.put ("Page", Integer.toString (thePageNo + 1));
		}

		ret = new URL (url);
		return (ret);
	}

	public boolean ExtractURLsFromPage (String thePageText, ArrayList theURLs, String innerName)
			throws Exception {
		// Comparing sizes before and after parsing tells IsLastPage whether this page added any
		// URL.
		int oldSize = theURLs.size ();
		this.GetURLsFromPage (thePageText, theURLs, innerName);
		// GetNext always returns null here, so no next-page link is kept.
		mNextPageURL = this.GetNext (thePageText, innerName);
		return (this.IsLastPage (theURLs.size (), mNextPageURL, innerName,
				theURLs.size () != oldSize));
	}

	public String GetNext (String thePageText, String innerName) throws Exception {
		return (null);
	}

	public void GetURLsFromPage (String thePageText, ArrayList theURLs, String innerName)
			throws Exception {
		// The two GET sub engines share kRegExUs, "Espotting.it" uses kRegExIt, and "Espotting.es"
		// and "Espotting.fr" fall through to kRegEx.
		if (innerName.equals ("Espotting") || innerName.equals ("Espotting.de")) {
			GetURLs (theURLs, thePageText, this.GetRegExUsPattern (), "ISO-8859-1");
		} else if (innerName.equals ("Espotting.it")) {
			GetURLs (theURLs, thePageText, this.GetRegExItPattern (), "ISO-8859-1");
		} else {
			GetURLs (theURLs, thePageText, this.GetRegExPattern (), "ISO-8859-1");
		}
	}

	public boolean IsLastPage (int theResultsCount, String theNextPageURL, String innerName,
			boolean did_parse_more) throws Exception	{
		// The GET sub engines are treated as a single page; the others keep paging until a page
		// yields no new URL.
		if (innerName.equals ("Espotting") || innerName.equals ("Espotting.de")) {
			return (true);
		} else {
			return (! did_parse_more);
		}
	}

	public String GetName () {
		return (kName);
	}

	public ImageIcon GetImage (String theName) {
		ImageIcon ret;

		// A null name gives the family icon, loaded once into mImage; any other name is loaded
		// once and then cached per name in mImageObjects.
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
		return ("ISO-8859-1");
	}

	public String GetImageName (String theName) {
		return (mImagePaths.get (theName));
	}

	public String GetSubmissionURL (String innerName) {
		return ("http://www.espotting.com/advertisers/listyoursite1.asp");
	}

	public String GetGroupParent (String innerName) {
		String ret = null;

		// Every sub engine except "Espotting" is grouped under it, and "Espotting" itself returns
		// null as the group's root.
		if (! innerName.equals ("Espotting")) {
			ret = "Espotting";
		}

		return (ret);
	}

	public String GetDescriptionURL (String innerName) {
		return ("espotting.html");
	}

	public String GetImageURL (String innerName) {
		return ("espotting.gif");
	}

	/**
	 * Returns whatever the latest GetQueryURL call left, which is null for the GET sub engines.
	 */
	public HashMap GetPostParameters () {
		return (mParameters);
	}

	/**
	 * Compiled on first use into a static field shared by all instances; DOTALL lets .*? span line
	 * breaks in the page.
	 */
	private Pattern GetRegExPattern () {
		if (null == mRegEx) {
			mRegEx = Pattern.compile (kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mRegEx);
	}

	private Pattern GetRegExUsPattern () {
		if (null == mRegExUs) {
			mRegExUs = Pattern.compile (kRegExUs, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mRegExUs);
	}


	private Pattern GetRegExItPattern () {
		if (null == mRegExIt) {
			mRegExIt = Pattern.compile (kRegExIt, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return (mRegExIt);
	}
}
