package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * The Netscape search engine implementation
 */

public class Netscape extends SearchEngine implements ISearchEngine, ISearchKeyword
{	
	private static final String kName = "Netscape";
	
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/netscape.gif";
	
	/** First link pattern */
	private static final String kRegEx = 
		"<a\\s+class=\"find\"\\s+href=\"\\S*(?:&amp;clickedItemURN=)(.*?)(?:&amp;title=)" + 
		"[^\"]*?\"[^>]*?onClick=\"return\\s+track\\(this,'r\\d+'\\)";
	private static Pattern mRegEx = null;
	
	/** Used to make exclude search results containing sponsored links */
	private static Pattern mExcludeSponsoredRegEx = null;
	
	/** Next link pattern */
	private static final String kNextRegEx = "html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">";
	private static Pattern mNextRegEx = null;
	
	
	/**
	 * This matches only a page whose first result is 1, so ExtractResultsFromPage returns 0 on
	 * later pages.
	 */
	private static final String kNoResultsRegEx = "Results&nbsp;<b>1</b>\\s+-\\s+<b>\\d+</b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";

	/** No of results extract pattern */
	private static Pattern mExtractPattern = null;
	
	private static ImageIcon mImage = null;
	
	private static ArrayList mSubSearchEngineList = null;
	
	/** Store search engine specific parameters */
	private static HashMap mSeParams = null;

	

	public int ExtractResultsFromPage(String inPageSource, String inEncoding)throws Exception {
		Matcher matcher = GetExtractPattern().matcher( inPageSource );
		boolean found = false;
		String keyword = new String("");
		if(matcher.find()){
			keyword = matcher.group(1);
			found = true;
		}
		String results = GetSearchResults( keyword );

		if(found)
		{
			// Integer.parseInt throws NumberFormatException unless the value is a plain int.
			return Integer.parseInt( results );
		}
		else
			return 0;

	}

	public String GetDisplayName(String inKey) {
		return kName;
	}

	public String GetEncoding() {
		// EUC-JP is used throughout: to encode queries, decode the next link and read result
		// pages.
		return "EUC-JP";
	}

	public ImageIcon GetImage(String inEngineDisplayName) {
		if( mImage == null )
			mImage = GetImageIcon( kImagePath );
		
		return mImage;
	}

	public String GetName() {
		return kName;
	}
	
	/**
	 * A link containing "%3a" is decoded as EUC-JP, and its whitespace runs are then restored to
	 * '+'.
	 */
	public String GetNext(String inPageSource, String inEncoding) throws Exception {
		String siteUrl = "http://search.netscape.com/search/";
		String postTarget = LastPage( inPageSource, GetNextRegExPattern() );
		postTarget = GetNextWithPrefix( siteUrl, postTarget );
		
		if( postTarget != null )
		{
			//if postTarget is encoded, decode it first
			if( postTarget.indexOf("%3a") != -1 || postTarget.indexOf("%3A") != -1 )
				postTarget = URLDecoder.decode( postTarget, "EUC-JP" );
				
			postTarget = postTarget.replaceAll("\\s+", "+" );
		}
		return postTarget;
		
	}

	
	public URL GetQueryURL(String inLink, int inPageIndex, String inParam)throws MalformedURLException , UnsupportedEncodingException{
		String linkStringToSearchFor = "link%3A" + URLEncoder.encode( inLink, "EUC-JP" );
		
		String queryLink = "http://search.netscape.com/";

		
		if( inPageIndex == 0 )
			queryLink = new StringBuffer( queryLink ).append( "search/search?invocationType=topsearchbox.webhome&query=" ).append( linkStringToSearchFor ).toString();
		
		

		return new URL( queryLink );
		

	}

	public URL GetQueryURL(String inLink, int inPageIndex, String inParam, Object inSearchParameters) throws MalformedURLException, UnsupportedEncodingException {

		return null;
	}
	
	
	public ArrayList GetSubSearchEngineList() {
		if( mSubSearchEngineList == null )
		{
			mSubSearchEngineList = new ArrayList();
			mSubSearchEngineList.add( kName );
		}
		
		return mSubSearchEngineList;
	}

	public void GetURLsFromPage(String inPageSource, ArrayList outResults, HashSet outAlreadyPresent, String inEncoding) throws Exception {
		
		// skip the sponsored results when the results marker is found
		Matcher matcher = GetExcludeSponsoredRegExPattern().matcher( inPageSource );
		// Group 1 is everything after the results marker; without the marker, the whole page is
		// scanned.
		if( matcher.find() )
			GetURLs( outResults, outAlreadyPresent, matcher.group(1), GetRegExPattern(), "EUC-JP" );
		else
			GetURLs( outResults, outAlreadyPresent, inPageSource, GetRegExPattern(), "EUC-JP" );
	}

	/**
	 * inHasNextPage is ignored here; only the page index and the source decide.
	 */
	public boolean IsLastPage(int inPageNr, String inPageSource, String inURLParam, boolean inHasNextPage) throws Exception {
		return IsLastPage(inPageNr,inPageSource);
	}

	public boolean IsUpdateAvailable() {
		return true;
	}

	public void BuildSEParameters() {
		mSeParams = new HashMap();
		
		
	}

	public int GetMaxParameterIndex() {
		return 0;
	}

	public String GetParameterDescription(String inSubSearchEngine, int inParameterIndex) {
		return null;
	}

	public int[] GetParameterType(int inParameterIndex) {
		return null;
	}

	/**
	 * Unlike GetQueryURL, no "link%3A" prefix is added. A failed encoding leaves the raw link, and
	 * indexes other than 0 give the bare host.
	 */
	public URL GetQuery(String inLink, String inURLParam, HashMap inParamValues, int inPageIndex) throws MalformedURLException {

		String encodedLink = null;
		
		try
		{
			encodedLink = URLEncoder.encode( inLink, "EUC-JP" );
		}
		catch( Exception e ) {}
		
		if( encodedLink == null )
			encodedLink = inLink;
		
		String query = "http://search.netscape.com/";

		// the post params are added only when the page index is 0
		if( inPageIndex == 0 )
			query = new StringBuffer( query ).append( "search/search?invocationType=topsearchbox.webhome&query=" ).append( encodedLink ).toString();
		
		return new URL( query );
	}

	/**
	 * The map is static, shared by all instances, and stays empty.
	 */
	public HashMap GetQueryParameters(String inSubSearchEngine) {
		if( mSeParams == null )
			mSeParams = new HashMap();
		
		return mSeParams;
	}

	public String GetValueDescription(String inSubSearchEngine, int inParameter, int inValueIndex) {
		return null;
	}
	
	
	/**
	 * Retrieves the regular expression used to get the URLs
	 * @return the regular expression used to get the URLs
	 */
	private Pattern GetRegExPattern()
	{
		if( mRegEx  == null )
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		return mRegEx;
	}
	
	
	/**
	 * Retrieves the regular expression used to exclude the sponsored results in the result page
	 * @return the regular expression used to exclude the sponsored results in the result page
	 */
	private Pattern GetExcludeSponsoredRegExPattern()
	{
		if( mExcludeSponsoredRegEx == null )
			mExcludeSponsoredRegEx = Pattern.compile("<!--SEARCH-RESULTS-->(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		return mExcludeSponsoredRegEx;
	}
	
	
	/**
	 * Retrieves the regular expression used to get the link to the next result page
	 * @return the regular expression used to get the link to the next result page
	 */
	private Pattern GetNextRegExPattern()
	{
		if( mNextRegEx == null )
			mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		return mNextRegEx;
	}
	
	
	/**
	 * Retrieves the regular expression used to get the total number of results for the queried keyword 
	 * 
	 * @return the regular expression used to get the total number of results for the queried keyword
	 */
	private Pattern GetExtractPattern()
	{
		if( mExtractPattern == null )
		{
			mExtractPattern = Pattern.compile( kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		
		return mExtractPattern;
		
	}
	
	

	

}
