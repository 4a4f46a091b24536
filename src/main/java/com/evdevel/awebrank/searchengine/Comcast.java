/*
 * Builds query URLs for the Comcast search site and extracts result links, a next-page link and
 * the total hit count from its HTML with static patterns compiled on first use. Links are taken
 * from the web results list when it can be found, which keeps sponsored entries out.
 * ExtractURLsFromPage stores the next link in mNextPageURL, and GetQueryURL returns it for any
 * nonzero page, so extraction of one page must precede the request for the next.
 * GetQueryURLForPageN avoids that dependency by adding an offset to the first-page URL.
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

public class Comcast extends SearchEngine 
    implements ISearchEngine, 
				ISearchEngine2, 
				ISearchEngineResults,
				ISearchEnginePageN,
				ISearchEngineParser {
	
	private static final int kDefaultResultsPerPage = 10;
	private static final String kName = " Comcast";
	private static final String kImagePath = "com/evdevel/awebrank/searchengine/comcast.gif";
	// omit sponsored links
	private static final String kOmitSponsoredRegEx =
		"<html.*<dl\\s+class=\"weblist\">(.*?)</html>"; //$NON-NLS-1$
	/**
	 * The greedy ".*" after "<html", with DOTALL, makes group 1 start after the last weblist
	 * definition list opening on the page and end at the first closing html tag after it.
	 */
	private static Pattern mOmitSponsoredRegEx = null;
	// url
	private static final String kRegEx =
		"<dt\\s+class=\"title\"><a\\s+(?:onclick=\"s_objectID='&amp;lid=\\d+L\\d+'\"\\s+)*href=\"(.*?)\">"; //$NON-NLS-1$
	/**
	 * The optional repeated group skips an onclick attribute of the form
	 * s_objectID='&amp;lid=<n>L<n>' before href, so group 1 is the href of each title link with or
	 * without that attribute.
	 */
	private static Pattern mRegEx = null;
	// next
	private static final String kNextRegEx =
		"html.*href=\"(.*?)\">Next"; //$NON-NLS-1$
	/**
	 * The greedy ".*" makes group 1 the href of the last link whose text begins with "Next".
	 */
	private static Pattern mNextRegEx = null;
	// no results
	private static final String kNoResultsRegEx =
		"of\\s+about\\s+<b>(.*?)</b>"; //$NON-NLS-1$
	/**
	 * Group 1 is the bold text after "of about", for example "265,000".
	 */
	private static Pattern mNoResultsRegEx = null;
	private static final String kSEURL = "http://search.comcast.net/"; //$NON-NLS-1$
	
	/**
	 * Registers one sub-engine named "Comcast" with language "en" and country "us".
	 */
	public Comcast() {
		AddSubSearchEngine("Comcast", kImagePath, "en", "us", false, false, kGen); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public String GetDisplayName(String subEngineName) {
		return "Comcast"; //$NON-NLS-1$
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

	/**
	 * Built once from the keys of mImagePaths and then returned unchanged, so paths added after
	 * the first call are not listed.
	 */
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
	 * Pages 1 and below return the first-page URL. Otherwise the number of skipped results is
	 * appended, so page 3 gives offset=(3-1)*10=20.
	 */
	public URL GetQueryURLForPageN(Query query,	int page, String searchEngine) 	throws MalformedURLException, UnsupportedEncodingException {
		URL url = GetQueryURL(query, 0, searchEngine);

		if (url == null) {
			return null;
		}

		if (page <= 1) {
			return url;
		}

		String sURL = url.toString();
		
		String newUrl = sURL;
		newUrl += "&offset=" + ((page - 1) * kDefaultResultsPerPage); //$NON-NLS-1$
		return (new URL(newUrl));
	}

	public int GetPageAproximationForPosition(int position) {		
		return GetPageAproximationForPosition(position,kDefaultResultsPerPage );
  	}

	/**
	 * Page 0 builds the URL from the UTF-8 encoded query name. Any other value returns
	 * mNextPageURL, which ExtractURLsFromPage must already have set from the previous page.
	 */
	public URL GetQueryURL(Query query, int page, String searchEngine) throws MalformedURLException,UnsupportedEncodingException {
		String encodedQuery = URLEncoder.encode(query.GetName(),"UTF-8"); //$NON-NLS-1$
		String url = kSEURL;
		 
		if(page == 0) { 
			
			url += "?q="; //$NON-NLS-1$
			url += encodedQuery;
			url += "&x=20&y=8&cat=Web&con=net"; //$NON-NLS-1$
			
		} else { 
			
			url = mNextPageURL;

		}
		
		return new URL(url);
	}

	public String ExtractResultsFromPage(String originalTXT, String searchEngine)	throws Exception {
		String txt = originalTXT;

		Matcher theMatches = null;
		String searchResults = null;

		// Only the first match is used. Group 1 goes to GetSearchResults, and "0" is returned when
		// the phrase is missing.
		theMatches = GetNoResultsRegExPattern().matcher(txt);

		//Get the result string ("Results 1 - 10 of about 265,000 for moldovan".
		if (theMatches.find()) {
			searchResults = theMatches.group(1);
			searchResults = GetSearchResults(searchResults);
		} else {
			searchResults = "0"; //$NON-NLS-1$
		}

		return searchResults;
	}

	/**
	 * Links are appended before mNextPageURL is replaced. With more=true, the stop decision rests
	 * on the inherited two-argument IsLastPage, given the full list size and the newly stored next
	 * link.
	 */
	public boolean ExtractURLsFromPage(String page, ArrayList urls, String searchEngine) throws Exception {
		GetURLsFromPage(page, urls,searchEngine);
		mNextPageURL = GetNext(page, searchEngine);
		return IsLastPage(urls.size(), mNextPageURL, searchEngine,true);
	}

	public String GetNext(String originalTXT, String searchEngine) throws Exception {
		return GetNextWithPrefix(kSEURL,LastPage(originalTXT,GetNextRegExPattern()));
	}

	/**
	 * When matched, only group 1, the text after the weblist opening tag, is parsed. A page
	 * without that list falls back to the whole HTML.
	 */
	public void GetURLsFromPage(String page, ArrayList urls, String searchEngine) throws Exception {
		Matcher theMatches = GetOmitSponsoredRegExPattern().matcher(page);
		// if the web results list is found, parse only that part to skip sponsored links
		if (theMatches.find())
		{
			GetURLs(urls, theMatches.group(1), GetRegExPattern(),GetEncoding());
		}
		else
			GetURLs(urls, page, GetRegExPattern(),GetEncoding());
	}

	/**
	 * True when the inherited check is true or when more is false.
	 */
	public boolean IsLastPage(int resultsNum, String nextPage, String searchEngine, boolean more) throws Exception {
		return IsLastPage(resultsNum, nextPage) || !(more);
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

	public String GetSubmissionURL(String subEngineName) {
		return "http://www.google.com/addurl/?continue=/addurl";
	}

	public String GetGroupParent(String subEngineName) {
		return subEngineName.equals("Google") ? null: "Google";
	}

	public String GetDescriptionURL(String subEngineName) {
		return "comcast.html";
	}

	public String GetImageURL(String subEngineName) {
		return "comcast.gif";
	}
			
	// get the pattern to omit sponsored links
	private Pattern GetOmitSponsoredRegExPattern() {
		
		// Each pattern getter compiles its expression once, case-insensitive with DOTALL, into a
		// static field shared by all Comcast instances.
		if (mOmitSponsoredRegEx == null) {	
		mOmitSponsoredRegEx = Pattern.compile(kOmitSponsoredRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		
		return mOmitSponsoredRegEx;
	}
	
	// get the pattern with which we find the entries
	private Pattern GetRegExPattern() {
		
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
	
	private Pattern GetNoResultsRegExPattern() {
		
		if (mNoResultsRegEx == null) {
		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mNoResultsRegEx;
	}

}
