/*
 * Adapts Metacrawler for the link manager. It builds query URLs: a link search in GetQueryURL, an
 * advanced keyword search in GetQuery and a site search in GetSearchTargetQuery. It then parses
 * the returned HTML with regexes to get the result URLs, the next-page link and the total result
 * count. Static tables of image paths and icons are set up by the constructor and read by GetImage
 * and GetSubSearchEngineList. For any page index other than 0, both query builders return only the
 * bare host URL.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Metacrawler extends SearchEngine implements
		ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets
{

	private static final String kImagePath = "com/evdevel/linkmanager/searchengine/metacrawler.gif";
	/**
	 * Matches a numbered result such as ">3." followed by its href. The repeated non-capturing
	 * group strips redirect or tracking prefixes that end in markers like "rawto=" or "&q=", so
	 * group 1 holds the remaining target up to the closing quote.
	 */
	private static final Pattern kRegExPattern =
		Pattern.compile(">\\d+[.].*?href=\"(?:\\S*http(?:[:]//|%3a)\\S+" +
			"[.](?:metacrawler|google|overture|wc.ask|atdmt|doubleclick)[.]\\S+?(?:" +
			"rawto=|&q=|&yargs=|&adurl=|&u=|href%253D|%3Bi%3F))*(.*?)\"",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	
	/**
	 * The greedy ".*" after "<html" makes the match take the last href that is followed by
	 * id="nextPagetop">Next.
	 */
	private static final Pattern kNextRegExPattern = 
		Pattern.compile("<html.*href=\"([^>]*?)\"\\s+id=\"nextPagetop\">Next", 
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	
	/**
	 * Group 1 is the total after "of", ending at the first whitespace or &nbsp;.
	 */
	private static final Pattern mExtractPattern = 
		Pattern.compile("<td\\s+class=\"SearchResultsFor\">All\\s+Search\\s+" +
			"Engines&nbsp;\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+(.*?)(?:\\s+|&nbsp;)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	/**
	 * Static, so the default icon is loaded once and shared by every instance.
	 */
	private static ImageIcon mImage = null;
	
	private static ArrayList mSubSearchEngineList;

	private static Hashtable mImagePaths;
	
	private static Hashtable mImageObjects; 
	
	private HashMap mSEParameters; 
	
	private ArrayList mLanguages;
	
	public Metacrawler()
	{
		// Each new instance replaces these static tables, which empties the icon cache shared by
		// all instances.
		mImagePaths = new Hashtable();
		mImageObjects = new Hashtable();
		
		mImagePaths.put( "Metacrawler", kImagePath );
	}
	
	
	
	public String GetNext( String inPageSource, String inEncoding ) throws Exception {
		return LastPage( inPageSource, kNextRegExPattern );
	}

	
	public void GetURLsFromPage( String inPageSource, ArrayList outURLs, HashSet outAlreadyPresent, String inEncoding ) throws Exception
	{
		// Always parses as UTF-8, whatever inEncoding says.
		GetURLs( outURLs, outAlreadyPresent, inPageSource, kRegExPattern, "UTF-8" );
	}


	
	public boolean IsLastPage( int inPageIndex, String inPageSource, String inURLParam, boolean inHasNextPage ) throws Exception
	{
		// inURLParam and inHasNextPage are ignored, so the decision rests on the base class's
		// two-argument check.
		return IsLastPage( inPageIndex, inPageSource );
	}

	
	public URL GetQueryURL( String inLink, int inPageIndex, String inParam ) throws MalformedURLException, UnsupportedEncodingException
	{	
		// The path prefix below is already percent-encoded in several layers and is appended
		// literally; only the link itself is encoded here.
		String encodedLink = URLEncoder.encode( inLink, "UTF-8" );
		
		String query = "http://www.metacrawler.com";
		
		if( inPageIndex == 0 )
			query = new StringBuffer( query ).append( "/info.metac/search/web/link%25253Ahttp%25253A%25252F%25252F" ).append( encodedLink ).toString();
		
		return new URL( query );
	}

	public String GetName() {
		return "Metacrawler";
	}

	public ImageIcon GetImage( String inSubsengineDisplayName ) {
		
		
		if( inSubsengineDisplayName == null )
		{
			// A null name means the engine's own icon, which is cached separately from the
			// per-sub-engine icons.
			if( mImage == null )
				mImage = GetImageIcon( kImagePath );
			return mImage;
		}
		
		String imagePath = (String)mImagePaths.get( inSubsengineDisplayName );
		
		// Per-name icons are loaded on first request and then kept in mImageObjects under the
		// display name.
		ImageIcon image = (ImageIcon)mImageObjects.get( inSubsengineDisplayName );
		
		if( image == null )
		{
			image = GetImageIcon( imagePath );
			mImageObjects.put( inSubsengineDisplayName, image );
		}
		
		return image;
	}
	
	
	public String GetEncoding()
	{
		return "UTF-8";
	}

	
	
	public int ExtractResultsFromPage( String inPageSource, String inEncoding) throws Exception {
		Matcher matcher = mExtractPattern.matcher( inPageSource );
		boolean found = false;
		String keyword = new String("");
		// Group 1 is the raw total text, for example "1,234". It is turned into a number by
		// GetSearchResults and parsed only when the pattern matched, so a page without the header
		// yields 0.
		if(matcher.find()){
			keyword = matcher.group(1);
			found = true;
		}
		String results = GetSearchResults( keyword );

		if(found)
		{
			return Integer.parseInt( results );
		}
		else
			return 0;

	}



	public ArrayList GetSubSearchEngineList() {
		// Built once from the keys of mImagePaths; only "Metacrawler" is put there, so the list
		// has one entry.
		if( mSubSearchEngineList == null )
		{		
			mSubSearchEngineList = new ArrayList();
			
			Enumeration keys = mImagePaths.keys();
			
			while( keys.hasMoreElements() )
			{
				mSubSearchEngineList.add( keys.nextElement() );
			}
		}
		
		return mSubSearchEngineList;
	}



	public String GetDisplayName( String inKey ) {
		return GetName();
	}



	public boolean IsUpdateAvailable() {
		return true;
	}



	public URL GetQueryURL( String inLink, int inPageIndex, String inParam, Object inSearchParameters ) {

		// This overload always returns null.
		return null;
	}



	public URL GetQuery( String inLink, String inURLParam, HashMap inParamValues, int inPageIndex)
			throws MalformedURLException {

		String encodedLink = null;
		
		try
		{
			encodedLink = URLEncoder.encode( inLink, "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			// If UTF-8 were unsupported, the raw link would be sent unencoded.
			encodedLink = inLink;
		}
		
		String query = "http://www.metacrawler.com";

		// the post params are added only when the page index is 0
		if(inPageIndex == 0)
			query = new StringBuffer( query ).append( 
				"/info.metac/search/web/?advanced=1" ).toString();
		else
			return new URL( query );
			
			
		// Assumes the map holds an SEParameter under ZERO. Its selected index chooses the query
		// field: 0 all words, 1 any word, 2 exact phrase, 3 none of the words. This is the same
		// order as GetValueDescription and the four values in BuildSEParameters; any other index
		// appends no search term.
		int selectedIndex = ( (SEParameter)inParamValues.get( ZERO ) ).GetSelectedIndex();
		switch( selectedIndex )
		{
		case 0 :
			query = new StringBuffer( query ).append( "&q_all=" ).append( encodedLink ).toString();
			break;
			
		case 1 :
			query = new StringBuffer( query ).append( "&q_any=" ).append( encodedLink ).toString();
			break;
			
		case 2 :
			query = new StringBuffer( query ).append( "&q_phrase=" ).append( encodedLink ).toString();
			break;

		case 3 :
			query = new StringBuffer( query ).append( "&q_not=" ).append( encodedLink ).toString();
			break;
		}
		
		SELangCountryParam langCountryParam = (SELangCountryParam)inParamValues.get( ISearchInLangCountry.LANG_SEARCH );

		// The language is added only when the parameter is present and language search is switched
		// on.
		if( langCountryParam != null && langCountryParam.GetSearchInLanguage() )
		{
			query = new StringBuffer( query ).append( "&lang=" ).append( langCountryParam.GetSearchLanguage() ).toString();
		}
		
		return new URL( query );
	}



	public HashMap GetQueryParameters( String inSubEngineKey )
	{	
		if( mSEParameters == null )
			BuildSEParameters();
		
		return mSEParameters;
	}
	
	
	public String GetParameterDescription( String inSubSearchEngine, int inParamIndex ) {
		return Message.Arg( GetResourceBundle(), "search.using");
	}

	
	public String GetValueDescription( String inSubSearchEngine, int inParamIndex, int inValueIndex )
	{
		// Indices 0 to 3 follow the field order used in GetQuery; any other index returns null.
		switch( inValueIndex )
		{
		case 0 :
			return Message.Arg( GetResourceBundle(), "all.words" );
			
		case 1 :
			return Message.Arg( GetResourceBundle(), "any.word" );
			
		case 2 :
			return Message.Arg( GetResourceBundle(), "exact.phrase" );
			
		case 3 :
			return Message.Arg( GetResourceBundle(), "none.of.words" );
		}
		
		// should not get here
		return null;
	}

	
	public int GetMaxParameterIndex() {
		return 1;
	}



	public int[] GetParameterType( int inParamIndex ) {
		return new int[] { 0, 1 };
	}



	public void BuildSEParameters()
	{
		// Each call replaces the map. The only parameter, ZERO, holds the four values ZERO to
		// THREE.
		mSEParameters = new HashMap();
		
		ArrayList list = new ArrayList();
		list.add( ZERO );
		list.add( ONE );
		list.add( TWO );
		list.add( THREE );

		
		mSEParameters.put( ZERO, list );
		
		
	}

	
	public ArrayList GetCountries()
	{	
		return null;
	}
	
	
	public ArrayList GetLanguages()
	{
		// Cached per instance, so the ten codes are built on the first call only.
		if( mLanguages != null )
			return mLanguages;
		
		mLanguages = new ArrayList();
		
		mLanguages.add( "da" );
		mLanguages.add( "nl" );
		mLanguages.add( "en" );
		mLanguages.add( "fr" );
		mLanguages.add( "de" );
		mLanguages.add( "it" );
		mLanguages.add( "no" );
		mLanguages.add( "pt" );
		mLanguages.add( "es" );
		mLanguages.add( "sv" );
		
		return mLanguages;
	}
	
	
	public String GetDisplayCountryString( String inCountryCode ) {
		return GetDisplayCountryStringSE( inCountryCode );
	}

	
	public String GetDisplayLanguageString( String inLanguageCode ) {
		return GetDisplayLanguageStringSE( inLanguageCode );
	}

	

	public URL GetSearchTargetQuery( String inTarget ) throws MalformedURLException {
		// inTarget is appended without URL encoding.
		return new URL( new StringBuffer( "http://www.metacrawler.com/info.metac/search/web/site%253A" ).append( inTarget ).toString() );
	}

}
