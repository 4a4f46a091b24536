/*
 * Builds query URLs for the Clix search site and pulls result links and a next-page link out of
 * its HTML with static patterns compiled on first use. ExtractURLsFromPage collects links,
 * preferring the national results section, and stores the next link in mNextPageURL. GetQueryURL
 * returns that stored link for any nonzero page, so the extract call for one page must precede the
 * URL request for the next. GetQueryURLForPageN instead derives page URLs directly from the
 * first-page URL.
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

public class Clix extends SearchEngine 
	implements ISearchEngine, 
	ISearchEngine2,
	ISearchEnginePageN,
	ISearchEngineParser {
	
	private static final String kName = " Clix";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/clix.gif";
	// url
	private static final String kRegEx =
		"<tr><td\\s+class=\"verdana11cinza\"><a\\s+href=\"(.*?)\"\\s+class="; //$NON-NLS-1$
	/**
	 * Group 1 of kRegEx is the href of each link in a table cell of class "verdana11cinza" whose
	 * td opens right after its tr.
	 */
	private static Pattern mRegEx = null;
	// next
	private static final String kNextRegEx =
		"<html.*<a\\s+href=\"(.*?)\"\\s+class=\"\\S+\"><u>Seguinte"; //$NON-NLS-1$
	/**
	 * The greedy ".*" after "<html", with DOTALL, makes group 1 the href of the last link whose
	 * class attribute is followed by underlined text starting with "Seguinte".
	 */
	private static Pattern mNextRegEx = null;
	/**
	 * Compiled by GetUrlFromPageResultPattern. It matches from the first "Pesquisa Nacional", with
	 * any whitespace between the words, to the first "</html>" after it.
	 */
	private static Pattern mUrlsResult = null;
	private static final String kSEURL = "http://pesquisa.clix.pt"; //$NON-NLS-1$
	/**
	 * Used only by GetPageAproximationForPosition. The page URLs separately request ten results
	 * through nnacional=10.
	 */
	private static final int kDefaultResultsPerPage = 10;
	
	public Clix() {
		AddSubSearchEngine("Clix", kImagePath, "pt", "pt", false, false, kGen); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public String GetDisplayName(String subEngineName) {
		return "Clix"; //$NON-NLS-1$
	}

	public String GetCategory(String subEngineName) {
		return (mProperties.get(subEngineName)).getCategory();
	}	

	public String[] GetLanguage(String subEngineName) {
		return (mProperties.get(subEngineName)).getLanguage();  	
	}

	public String[] GetCountry(String subEngineName) {
		return (mProperties.get(subEngineName)).getCountry();  	
	}

	public boolean GetSearchInCountry(String subEngineName) {
		return (mProperties.get(subEngineName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subEngineName) {
		return (mProperties.get(subEngineName)).isSearchInLanguage();
	}

	public ArrayList GetSubSearchEngineList() {
		
		if(mSubSearchEngineList == null) {
			mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while( enumeration.hasMoreElements() ) {
				Object searchEngine = enumeration.nextElement();
				mSubSearchEngineList.add(searchEngine);
			}
		}
		
		return mSubSearchEngineList;
	}

	/**
	 * The page number is appended as is to pnacional on every call, page 1 included, with
	 * nnacional=10 fixed. Page 2 yields a URL ending "&pnacional=2".
	 */
	public URL GetQueryURLForPageN(Query query,	int page, String searchEngine) 	throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(query, 0, searchEngine);

		if (url == null) {
			return null;
		}

		String sURL = url.toString();

		// Construct the new url
		String newUrl = sURL + "&nnacional=10&pdirectorio=1&pnacional=" + page; //$NON-NLS-1$

		return (new URL(newUrl));
	}

	public int GetPageAproximationForPosition(int position) {
		return GetPageAproximationForPosition(position,kDefaultResultsPerPage);
  	}

	/**
	 * Page 0 builds the search URL from the UTF-8 encoded query name. Any other page returns
	 * mNextPageURL as set by the last ExtractURLsFromPage call.
	 */
	public URL GetQueryURL(Query query, int page, String searchEngine) throws MalformedURLException, UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query.GetName(),"UTF-8"); //$NON-NLS-1$
		String url = kSEURL;
		
		if(page == 0) { 
			
			url += "/resultado.html?t=Homepage&c=pesquisa&in=Nacional&question="; //$NON-NLS-1$
			url += encodedQuery;
			url += "&ok.x=21&ok.y=14&ckWhere=Portugues"; //$NON-NLS-1$
			
		} else { 
			
			url = mNextPageURL;

		}
		
		return new URL(url);
	}

	/**
	 * Passing more=false makes the four-argument IsLastPage return true for every page, whatever
	 * the link count or next link. mNextPageURL is still updated from the page.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList urls, String searchEngine) throws Exception {
		
		GetURLsFromPage(page, urls,searchEngine);
		mNextPageURL = GetNext(page, searchEngine);
		return IsLastPage(urls.size(), mNextPageURL, searchEngine,false);
	}

	/**
	 * replaceAll turns each run of whitespace into a single %20, so "a  b" becomes "a%20b", before
	 * GetNextWithPrefix joins the link to kSEURL.
	 */
	public String GetNext(String originalTXT, String searchEngine) throws Exception {
		// whitespace in the next link is encoded as %20
		return GetNextWithPrefix(kSEURL,LastPage(originalTXT,GetNextRegExPattern()).replaceAll("\\s+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Group 0 keeps the "Pesquisa Nacional" heading and everything up to the first closing html
	 * tag after it, so links before that heading are never parsed. Without the heading, the whole
	 * page is searched.
	 */
	public void GetURLsFromPage(String page, ArrayList urls, String searchEngine) throws Exception {
		// parse only the national results section when it is present
		Matcher theMatches = GetUrlFromPageResultPattern().matcher(page);
		if (theMatches.find())
		{
			GetURLs(urls, theMatches.group(0), GetRegExPattern(),GetEncoding());
		}
		else
			GetURLs(urls, page, GetRegExPattern(),GetEncoding());
			
		
	}

	/**
	 * Returns true at once when more is false, before the inherited two-argument check runs.
	 */
	public boolean IsLastPage(int resultsNum, String nextPage, String searchEngine, boolean more) 	throws Exception {
		if (more == false)
			return true;
		return IsLastPage(resultsNum, nextPage);
	}


	public String GetName() {
		return kName;
	}

	/**
	 * A null name returns one icon cached in mImage. Other names each get an icon cached in
	 * mImageObjects, all loaded from kImagePath.
	 */
	public ImageIcon GetImage(String subEngineName) {
		if(subEngineName == null) {
			if (mImage == null)
				mImage = GetImageIcon(kImagePath);
			return mImage;
		}
		// for subsearch engines
		ImageIcon image = (ImageIcon)mImageObjects.get(subEngineName);
		if(image == null) {
			image = GetImageIcon(kImagePath);
			mImageObjects.put(subEngineName, image);
		}
		return image;
	}

	public String GetEncoding() {
		return "UTF-8";
	}

	public String GetImageName(String subEngineName) {
		return mImagePaths.get(subEngineName);
	}

			
	// get the pattern with which we find the entries
	private Pattern GetRegExPattern() {
		
		// Compiled once, case-insensitive with DOTALL, then shared by every Clix instance through
		// the static field.
		if (mRegEx == null) {
		mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mRegEx;
	}
	
	private Pattern GetNextRegExPattern() {
		if (mNextRegEx == null) {
		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mNextRegEx;
	}

	private Pattern GetUrlFromPageResultPattern() {
		if (mUrlsResult == null) {
		mUrlsResult = Pattern.compile("Pesquisa\\s+Nacional(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$
		}
		
		return mUrlsResult;
	}

	
}
