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
 * The MySpace search engine implementation
 */

public class MySpace extends SearchEngine implements ISearchEngine, ISearchKeyword {

	private static final String kName = "MySpace";
	
	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/myspace.gif";
	
	/**
	 * Prepended unencoded, so the ':' goes into the query as is, before the encoded link.
	 */
	public static final String kRelated = "related:";

	/** First link pattern */
	private static Pattern mRegEx = null;
	
	/** Used to make exclude search results containing sponsored links */
	private static Pattern mExcludeSponsoredRegEx = null;
	
	/** Next link pattern */
	private static Pattern mNextRegEx = null;
	
	/** No of results extract pattern */
	private static Pattern mExtractPattern = null;
	
	private static ImageIcon mImage = null;
	
	private static ArrayList mSubSearchEngineList = null;
	
	/** Store search engine specific parameters */
	private static HashMap mSeParams = null;

	

	public int ExtractResultsFromPage(String inPageSource, String inEncoding) throws Exception {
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
			// Integer.parseInt throws NumberFormatException unless the value is a plain int; a
			// page without the count pattern yields 0.
			return Integer.parseInt( results );
		}
		else
			return 0;

	}

	public String GetDisplayName(String inKey) {
		return kName;
	}

	public String GetEncoding() {
		return "UTF-8";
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
	 * A decoded link has its whitespace runs turned back into '+'. For example, "q=a+b%3Ac"
	 * decodes to "q=a b:c" and ends as "q=a+b:c".
	 */
	public String GetNext(String inPageSource, String inEncoding) throws Exception {
		String siteUrl = "http://sads.myspace.com";
		String postTarget = LastPage( inPageSource, GetNextRegExPattern() );
		postTarget = GetNextWithPrefix( siteUrl, postTarget );
		
		if( postTarget != null )
		{
			//if postTarget is encoded, decode it first
			if( postTarget.indexOf("%3a") != -1 || postTarget.indexOf("%3A") != -1 )
				postTarget = URLDecoder.decode( postTarget, "UTF-8" );
				
			postTarget = postTarget.replaceAll("\\s+", "+" );
		}
		return postTarget;
		
	}

	
	/**
	 * Only page 0 gets a search path; other indexes give the bare host, which differs from the
	 * host used in GetNext and GetQuery.
	 */
	public URL GetQueryURL(String inLink, int inPageIndex, String inParam)throws MalformedURLException , UnsupportedEncodingException{
		String linkStringToSearchFor = kRelated + URLEncoder.encode( inLink, "UTF-8" );
		
		String queryLink = "http://myspace.com";

		
		if( inPageIndex == 0 )
			queryLink = new StringBuffer( queryLink ).append( "/Modules/Search/Pages/Search.aspx?q=" ).append( linkStringToSearchFor ).append("&t=208" ).toString();
		
		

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
		
		// skip the sponsored results when the results header is found
		Matcher matcher = GetExcludeSponsoredRegExPattern().matcher( inPageSource );
		// Group 1 runs from just after the results header to the end of the page, so the results
		// before the header are not scanned. Without the header, the whole page is scanned.
		if( matcher.find() )
			GetURLs( outResults, outAlreadyPresent, matcher.group(1), GetRegExPattern(), "UTF-8" );
		else
			GetURLs( outResults, outAlreadyPresent, inPageSource, GetRegExPattern(), "UTF-8" );
	}

	/**
	 * A missing next page ends paging before the page content is checked.
	 */
	public boolean IsLastPage(int inPageNr, String inPageSource, String inURLParam, boolean inHasNextPage) throws Exception {
		if(!inHasNextPage)
			return true;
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
	 * A failed encoding leaves the raw link. The link fills both searchString and q. inParamValues
	 * and inURLParam are ignored.
	 */
	public URL GetQuery(String inLink, String inURLParam, HashMap inParamValues, int inPageIndex) throws MalformedURLException {

		String encodedLink = null;
		
		try
		{
			encodedLink = URLEncoder.encode( inLink, "UTF-8" );
		}
		catch( Exception e ) {}
		
		if( encodedLink == null )
			encodedLink = inLink;

		
		String query = "http://sads.myspace.com";

		// the post params are added only when the page index is 0
		if( inPageIndex == 0 ) {
			query = new StringBuffer( query ).append(
				"//Modules/Search/Pages/Search.aspx?fuseaction=advancedFind.results&searchtype=web&searchtarget=tweb&t=tweb&searchBoxID=HeaderWebResults&searchString=" )
				.append( encodedLink )
				.append( "&q=" )
				.append( encodedLink ).toString();
		}
		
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
			mRegEx = Pattern.compile("<div\\s+class='title'><a\\s+class='titlelink'\\s+href='(.*?)'>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		return mRegEx;
	}
	
	
	/**
	 * Retrieves the regular expression used to exclude the sponsored results in the result page
	 * @return the regular expression used to exclude the sponsored results in the result page
	 */
	private Pattern GetExcludeSponsoredRegExPattern()
	{
		if( mExcludeSponsoredRegEx == null )
			mExcludeSponsoredRegEx = Pattern.compile(">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		
		return mExcludeSponsoredRegEx;
	}
	
	
	/**
	 * Retrieves the regular expression used to get the link to the next result page
	 * @return the regular expression used to get the link to the next result page
	 */
	private Pattern GetNextRegExPattern()
	{
		if( mNextRegEx == null )
		{
			// The greedy ".*" selects the last href ending in '>Next on the page.
			String s = "html.*href='(.*?)'>Next";
			mNextRegEx = Pattern.compile( s, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

		}
		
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
			// Group 1 is the text between the span tags after "of about".
			String s = "Results\\s+<span>\\d+\\s+\\-\\s+\\d+</span>\\s+of\\s+about\\s+<span>(.*?)</span>\\s+for";
			mExtractPattern = Pattern.compile( s, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		}
		
		return mExtractPattern;
		
	}
	
	

}
