/*
 * Builds search URLs for a family of country sub-engines of one search site, and parses the HTML
 * pages it returns for result links, a total-hit count and the next-page link. The constructor
 * registers each sub-engine by key, and the "1"-suffixed methods split a combined sub-engine
 * string into a name and an option before delegating to the plain methods. Page 0 URLs are built
 * from the query, the country and the option. For any later page, GetQueryURL returns
 * mNextPageURL, which ExtractURLsFromPage stores from the previous page, so pages must be parsed
 * in order. Regex patterns are compiled lazily into static fields shared by all instances.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Abacho extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4{

	/**
	 * Used both for page approximation and, plus 3, as the StartCounter step in
	 * GetQueryURLForPageN.
	 */
	private static final int kDefaultResultsPerPage = 10;

	/**
	 * Maps a country code to its hit-count pattern and is filled by the constructor; "at" and "ch"
	 * map to the same Pattern object, and a missing key falls back to "de" in GetHashRegExResults.
	 */
	private Hashtable mRegExResults;
	
	/**
	 * GetDisplayName1 uses only the text before the first space of this name.
	 */
	private static final String kName = "Abacho Engines";

	private static final String kImagePath = "com/evdevel/awebrank/searchengine/abacho.gif";

	/**
	 * Group 1 captures everything from the marker comment to the closing html tag, so for de, at
	 * and ch only links after that marker are collected; DOTALL lets it span lines.
	 */
	private static final String kExcludeSponsoredRegEx = "<!\\-\\-\\s+BIldsuchergebnisse\\s+Ende\\s+\\-\\->(.*?)</html>";

	private static Pattern mNextResult;

	/**
	 * Group 1 is the href of a link with class title or headlinelinkblue that opens a top-aligned
	 * cell; used for Abacho.de only.
	 */
	private static final String kRegEx = "</td><td\\s+valign=\"top\">\\s+<a\\s+href=\"(.*?)\"\\s+target=\"_blank\"\\s+class=\"(?:title|headlinelinkblue)\">";

	private static Pattern mRegExPattern;

	//for at and ch
	private static final String kRegExAt = "\\d+\\.</a>\\s+</td><td\\s+valign=\"top\">\\s+<a\\s+href=\"(.*?)\"";

	/**
	 * The at/ch expression requires a numbered anchor such as "3.</a>" before the cell, and group
	 * 1 is the following href.
	 */
	private static Pattern mRegExAtPattern;

	private static final String kRegExFr = "<br\\s+/>\\s+<a href=\"(?:http://\\S+[.](?:FR.espotting|miva|mediaplex)[.]\\S+?(?:[?]url=|[?]u=|%26loc%3d))*([^\"]*?)(?:\"|&pr=\\S+\"|&searchguid=\\S+\")\\s+target=\"_blank\">";

	private static Pattern mRegExFrPattern;

	/**
	 * The greedy "<html.*" with DOTALL makes the match settle on the last link before the
	 * next-arrow image on the page; group 1 is that link's href.
	 */
	private static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"><img\\s+src=\"http://imageserver.abacho.com/relaunch082005/layouts/blaettern_ergebnisseite/b_erg_next";

	private static Pattern mNextRegExPattern;

	/**
	 * Group 1 is the text between "Pages index.es" and "sites", handed to GetSearchResults as the
	 * count.
	 */
	private static final String kNoResultsRegExFR = "Pages\\s+index.es\\s+(.*?)\\s+sites";

	private static Pattern mNoResultsRegExFRPattern;

	/**
	 * Group 1 is the single token after "Es wurden", ending at the next whitespace.
	 */
	private static final String kNoResultsRegEx = "Es\\s+wurden\\s+(.*?)\\s+";

	private static Pattern mNoResultsRegExPattern;

	/**
	 * Group 1 is the text between the results label and "ilgili sayfa"; the dot stands in for any
	 * one character.
	 */
	private static final String kNoResultsRegExTR = "Abacho\\s+arama\\s+sonu.lari[:]</b>\\s+(.*?)\\s+ilgili\\s+sayfa";

	private static Pattern mNoResultsRegExPatternTR;

	/**
	 * Group 1 is the text between the em dash entity and "total found".
	 */
	private static final String kNoResultsRegExUK = "search\\s+results\\s+&mdash;\\s+(.*?)\\s+total\\s+found";

	private static Pattern mNoResultsRegExPatternUK;

	private static final String kNoResultsRegExIT = "Motore\\s+di\\s+ricerca\\s+Abacho\\s+&mdash;\\s+(.*?)\\s+total\\s+found";

	private static Pattern mNoResultsRegExPatternIT;

	private static final String kNoResultsRegExES = "Los\\s+resultados\\s+de\\s+la\\s+b.squeda\\s+de\\s+Abacho\\s+&mdash;\\s+(.*?)\\s+total\\s+found";

	private static Pattern mNoResultsRegExPatternES;

	/**
	 * Group 1 is the text after the bold tag up to "sidor hittades".
	 */
	private static final String kNoResultsRegExSE = "Abacho\\s+s.kresultat:\\s+<b>(.*?)\\s+sidor\\s+hittades";

	private static Pattern mNoResultsRegExPatternSE;

	/**
	 * Same expression as kNoResultsRegEx but compiled into its own field, used for both at and ch.
	 */
	private static final String kNoResultsRegExAT = "Es\\s+wurden\\s+(.*?)\\s+";

	private static Pattern mNoResultsRegExPatternAT;

	/**
	 * Count patterns are set up first, then nine sub-engines are registered; the fourth argument
	 * is the country code that GetHashRegExResults and GetQueryURL read back, so Abacho.uk has
	 * language "en" but country "uk", and at and ch use language "de".
	 */
	public Abacho()
	{
		InitHashRegEx();
		AddSubSearchEngine("Abacho.de",kImagePath,"de","de",true,true,kGen);
		AddSubSearchEngine("Abacho.fr","com/evdevel/awebrank/searchengine/fr.gif","fr","fr", true, true,kGen);
		AddSubSearchEngine("Abacho.tr","com/evdevel/awebrank/searchengine/tr.gif","tr","tr", false, false,kGen);
		AddSubSearchEngine("Abacho.uk","com/evdevel/awebrank/searchengine/uk.gif","en","uk", false, false,kGen);		
		AddSubSearchEngine("Abacho.it","com/evdevel/awebrank/searchengine/it.gif","it","it", false, false,kGen);	
		AddSubSearchEngine("Abacho.es","com/evdevel/awebrank/searchengine/es.gif","es","es", false, false,kGen);
		AddSubSearchEngine("Abacho.se","com/evdevel/awebrank/searchengine/se.gif","se","se", false, false,kGen);
		AddSubSearchEngine("Abacho.at","com/evdevel/awebrank/searchengine/at.gif","de","at", false, true,kGen);	
		AddSubSearchEngine("Abacho.ch","com/evdevel/awebrank/searchengine/ch.gif","de","ch", false, true,kGen);
	}

	/**
	 * Reads mImagePaths and mProperties, which the constructor fills, so it is meant to run after
	 * construction.
	 */
	public void Init() {
		InitCountryLanguage(mImagePaths,mProperties);
	}

	/**
	 * If the string resolves to no name and option, the raw string is used with option 0, which
	 * the switches in GetQueryURL treat as a world search.
	 */
	public URL GetQueryURL1(Query Query,int Page,String SubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption SENO=GetSearchEngineNameAndSearchOption(SubSearchEngine);
		return GetQueryURL(Query,Page,SENO==null?SubSearchEngine:SENO.mSEName,SENO==null?0:SENO.mOption);
	}

	/**
	 * Same fallback as GetQueryURL1: the raw string with option 0 when nothing resolves.
	 */
	public URL GetQueryURLForPageN1(Query Query,int Page,String SubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
		SENameOption SENO=GetSearchEngineNameAndSearchOption(SubSearchEngine);
		return GetQueryURLForPageN(Query,Page,SENO==null?SubSearchEngine:SENO.mSEName,SENO==null?0:SENO.mOption);
	}

	public String GetNext1(String Content,String SubSearchEngine) throws Exception {
		return GetNext(Content,GetSearchEngineName(SubSearchEngine));
	}

	public String ExtractResultsFromPage1(String Content,String SubSearchEngine) throws Exception {
		return ExtractResultsFromPage(Content,GetSearchEngineName(SubSearchEngine));
	}

	public void GetURLsFromPage1(String Content, ArrayList URLs,String SubSearchEngine) throws Exception {
		GetURLsFromPage(Content,URLs,GetSearchEngineName(SubSearchEngine));
	}

	/**
	 * Only the first language and first country of the sub-engine are appended to the base name.
	 */
	public String GetDisplayName(String SubSearchEngine) {
		return AddLanguageCountryToDisplayName(GetDisplayName1(SubSearchEngine),SubSearchEngine,GetLanguage(SubSearchEngine)[0],GetCountry(SubSearchEngine)[0]);
	}

	/**
	 * Keys containing a dot get a name built from the first word of kName and the sub-engine's
	 * first country; any other key is returned unchanged.
	 */
	public String GetDisplayName1(String SubSearchEngine) {
		String Name=null,DisplaySubSearchEngine=kName;

		if(DisplaySubSearchEngine.startsWith(" "))
			DisplaySubSearchEngine=DisplaySubSearchEngine.substring(1);
		else
			DisplaySubSearchEngine=DisplaySubSearchEngine.substring(0,DisplaySubSearchEngine.indexOf(" "));

		if(SubSearchEngine.indexOf(".")!=-1)
			Name=GetDisplayName(DisplaySubSearchEngine,GetCountry(SubSearchEngine)[0]);
		else
			Name=SubSearchEngine;

		return Name;

	}

	/**
	 * Each property getter looks the key up in mProperties, so it expects a key registered by the
	 * constructor.
	 */
	public String GetCategory(String SubSearchEngine) {
		SearchEngineProperties pSEProperties = mProperties.get(SubSearchEngine);
		return pSEProperties.getCategory();
	}

	public String[] GetLanguage(String SubSearchEngine) {
		SearchEngineProperties pSEProperties = mProperties.get(SubSearchEngine);
		return pSEProperties.getLanguage();
	}

	public String[] GetCountry(String SubSearchEngine) {
		SearchEngineProperties pSEProperties = mProperties.get(SubSearchEngine);
		return pSEProperties.getCountry();
	}

	public boolean GetSearchInCountry(String SubSearchEngine) {
		SearchEngineProperties pSEProperties = mProperties.get(SubSearchEngine);
		return pSEProperties.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String SubSearchEngine) {
		SearchEngineProperties pSEProperties = mProperties.get(SubSearchEngine);
		return pSEProperties.isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mImagePaths in whatever order keys() enumerates them; later
	 * registrations are not reflected once the list is cached.
	 */
	public ArrayList GetSubSearchEngineList() 
	{		
		if(mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();
			Enumeration pEnum = mImagePaths.keys();
			while (pEnum.hasMoreElements()) 
				mSubSearchEngineList.add(pEnum.nextElement());	
		}
		return mSubSearchEngineList;
	}	

	public URL GetQueryURLForPageN(Query Query,int Page,String SubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
		// The option comes from GetSECountryLanguageOption rather than from a combined sub-engine
		// string.
		return GetQueryURLForPageN(Query,Page,SubSearchEngine,GetSECountryLanguageOption(this,SubSearchEngine));
	}

	public URL GetQueryURLForPageN(Query Query,int Page,String SubSearchEngine,int Option) throws MalformedURLException, UnsupportedEncodingException {

		// The page 0 URL is rebuilt from the query instead of using mNextPageURL, so this method
		// works for any page without parsing earlier pages first.
		URL QueryURL=GetQueryURL(Query,0,SubSearchEngine,Option);

		if(QueryURL==null)
			return null;

		if(Page<=1)
			return QueryURL;

		String QueryURLString=QueryURL.toString();
		// StartCounter grows by 13 per page, so page 2 gives 13 and page 3 gives 26; pages 0 and 1
		// returned earlier without it.
		String NextURL=QueryURLString+"&StartCounter="+(Page-1)*(kDefaultResultsPerPage+3);

		// Only Abacho.tr takes this branch; it appends a second StartCounter of
		// (Page-1)*10, e.g. 10 for page 2.
		if(SubSearchEngine.equals("Abacho.tr"))
			NextURL=NextURL+"&StartCounter="+(Page-1)*kDefaultResultsPerPage;

		return new URL(NextURL);

	}

	/**
	 * Assumes 10 results per page.
	 */
	public int GetPageAproximationForPosition(int Position) {
		return GetPageAproximationForPosition(Position,kDefaultResultsPerPage);
	}

	public URL GetQueryURL(Query Query,int Page,String SubSearchEngine) throws MalformedURLException, UnsupportedEncodingException {
		return GetQueryURL(Query,Page,SubSearchEngine,GetSECountryLanguageOption(this,SubSearchEngine));
	}

	public URL GetQueryURL(Query Query,int Page,String SubSearchEngine,int Option) throws MalformedURLException, UnsupportedEncodingException {

		URL URLObj=null;
		String URLPrefix="http://search.abacho.com";
		// The query is encoded as ISO-8859-1, matching GetEncoding.
		String QueryEncoded = URLEncoder.encode(Query.GetName(), "ISO-8859-1");
		String SearchEngineStr=null;
		String Country=GetCountry(SubSearchEngine)[0];

		if(Page==0)
		{
			if(SubSearchEngine.equals("Abacho.uk"))
			{
				SearchEngineStr=URLPrefix+"/uk/abacho.co.uk/index.cfm?q="+QueryEncoded+"&country=uk";
			}
			else if(SubSearchEngine.equals("Abacho.it") || SubSearchEngine.equals("Abacho.es") || SubSearchEngine.equals("Abacho.se"))
			{
				// For Abacho.it with country "it" this gives
				// /it/abacho.it/index.cfm?q=...&country=it, with no option suffix.
				SearchEngineStr=URLPrefix+"/"+Country+"/abacho."+Country+"/index.cfm?q="+QueryEncoded+"&country="+Country;
			}
			else if(SubSearchEngine.equals("Abacho.de"))
			{
				SearchEngineStr=URLPrefix+"/de/abacho.com/index.cfm?q="+QueryEncoded+"&country=de";
				// An Option outside 0 to 2 leaves the URL with no mesearchkey.
				switch(Option)
				{				
				case 0:									
					SearchEngineStr=SearchEngineStr+"&com=1&x=0&y=0&mesearchkey=world";
					break;				
				case 1:									
					SearchEngineStr=SearchEngineStr+"&coop=&rp=1&rf=&com=1&x=41&y=15&mesearchkey=lang_de";
					break;				
				case 2:									
					SearchEngineStr=SearchEngineStr+"&coop=&rp=1&rf=&com=1&x=52&y=18&mesearchkey=country_lang_de";
					break;				
				}

			}
			else
			{
				// Abacho.fr, .tr, .at and .ch land here, and the option fills the trailing
				// mesearchkey; for example Abacho.at with option 2 ends in
				// mesearchkey=country_lang_at, and an Option outside 0 to 2 leaves it empty.
				SearchEngineStr=URLPrefix+"/"+Country+"/abacho."+Country+"/index.cfm?cmd=search&q="+QueryEncoded+"&coop=&rp=1&country="+Country+"&rf=com&x=3&y=9&mesearchkey=";
				switch(Option)
				{				
				case 0:									
					SearchEngineStr=SearchEngineStr+"world";
					break;				
				case 1:									
					//at and ch search in German
					if(SubSearchEngine.equals("Abacho.at") || SubSearchEngine.equals("Abacho.ch")){
						SearchEngineStr=SearchEngineStr+"lang_de";
					}
					else {
						SearchEngineStr=SearchEngineStr+"lang_"+Country;
					}
					break;				
				case 2:									
					SearchEngineStr=SearchEngineStr+"country_lang_"+Country;
					break;				
				}
			}								


		}
		else
			SearchEngineStr=mNextPageURL;

		URLObj=new URL(SearchEngineStr);

		return URLObj;
	}

	/**
	 * Returns "0" when the country's count pattern finds nothing; otherwise group 1 is converted
	 * by GetSearchResults.
	 */
	public String ExtractResultsFromPage(String Content,String SubSearchEngine) throws Exception
	{				
		Matcher pMatcherResults = GetHashRegExResults(SubSearchEngine).matcher(Content);
		String NoResultsFound = "0";		
		if(pMatcherResults.find())
		{
			NoResultsFound = GetSearchResults(pMatcherResults.group(1));
		}
		return NoResultsFound;
	}

	/**
	 * Links are appended to URLs first, then mNextPageURL is overwritten; a following GetQueryURL
	 * call for a page above 0 depends on that stored value.
	 */
	public boolean ExtractURLsFromPage(String Content,ArrayList URLs,String SubSearchEngine) throws Exception
	{		 										
		GetURLsFromPage(Content,URLs,SubSearchEngine);		
		mNextPageURL = GetNext(Content,SubSearchEngine);
		// IsLastPage is called with mSearch true, so this returns true only when no next link was
		// found.
		return IsLastPage(URLs.size(),mNextPageURL,SubSearchEngine,true);															
	}

	public String GetName() {
		return kName;
	}

	/**
	 * A null key returns the main icon, loaded once into mImage; any other key loads its icon once
	 * and caches it in mImageObjects.
	 */
	public ImageIcon GetImage(String SubSearchEngine) {
		if(SubSearchEngine==null)
		{
			if(mImage==null)
				mImage=GetImageIcon(kImagePath);
			return mImage;
		}
		else
		{
			String ImagePath =mImagePaths.get(SubSearchEngine);
			ImageIcon Img = (ImageIcon)mImageObjects.get(SubSearchEngine);
			if( Img == null)
			{
				Img = GetImageIcon(ImagePath);
				mImageObjects.put(SubSearchEngine,Img);
			}
			return Img;
		}			
	}

	public String GetEncoding() {
		return "ISO-8859-1";
	}

	/**
	 * All count patterns are compiled here, so GetHashRegExResults never meets an uncompiled
	 * pattern.
	 */
	private void InitHashRegEx() 
	{	 
		mRegExResults = new Hashtable();		 		
		mRegExResults.put("de",GetNoResultsRegExPattern());
		mRegExResults.put("fr",GetNoResultsRegExFRPattern());		
		mRegExResults.put("tr",GetNoResultsRegExPatternTR());	      
		mRegExResults.put("uk",GetNoResultsRegExPatternUK());
		mRegExResults.put("it",GetNoResultsRegExPatternIT());
		mRegExResults.put("es",GetNoResultsRegExPatternES());
		mRegExResults.put("se",GetNoResultsRegExPatternSE());
		mRegExResults.put("at",GetNoResultsRegExPatternAT());
		mRegExResults.put("ch",GetNoResultsRegExPatternAT());			
	}

	/**
	 * A key without a dot is treated as "de", and a country with no entry also falls back to the
	 * "de" pattern; for example "Abacho.uk" has country "uk" and gets the UK pattern.
	 */
	public Pattern GetHashRegExResults(String SubSearchEngine)
	{	 
		String Country = null;
		if(SubSearchEngine.indexOf(".")!=-1)
			Country = GetCountry(SubSearchEngine)[0];
		else 
			Country = "de";
		Pattern pPtrnRegEx =(Pattern) mRegExResults.get(Country);
		if(pPtrnRegEx == null)
			return (Pattern) mRegExResults.get("de");
		else
			return pPtrnRegEx;		 
	}

	public String GetImageName(String SubSearchEngine) {
		return  mImagePaths.get(SubSearchEngine);
	}

	public String GetSubmissionURL(String SubSearchEngine) {
		return "http://funktionen.abacho.de/seite_anmelden/basic_eintrag/";
	}

	/**
	 * Groups fr and tr under Abacho.de; every other key returns null.
	 */
	public String GetGroupParent(String SubSearchEngine) {
		if(SubSearchEngine.equals("Abacho.fr") || SubSearchEngine.equals("Abacho.tr"))
			return "Abacho.de";
		else
			return null;
	}

	public String GetDescriptionURL(String SubSearchEngine) {
		return "abacho.html";
	}

	public String GetImageURL(String SubSearchEngine) {
		return "abacho.gif";
	}

	/**
	 * Chooses the base URL by key, and any key not listed, Abacho.tr included, gets the tr prefix;
	 * the prefix and the href that LastPage extracts with the next-link pattern are passed to
	 * GetNextWithPrefix.
	 */
	public String GetNext(String Content,String SubSearchEngine) throws Exception {		

		String URLPrefix=null;
		Pattern pPtrnNEXT = GetNextRegExPattern();			

		if(SubSearchEngine.equals("Abacho.fr"))
			URLPrefix="http://search.abacho.com/fr/abacho.fr/index.cfm";
		else if (SubSearchEngine.equals("Abacho.de"))
			URLPrefix="http://search.abacho.com/de/abacho.com/index.cfm";
		else if(SubSearchEngine.equals("Abacho.uk"))
			URLPrefix="http://search.abacho.com/uk/abacho.co.uk/index.cfm";
		else if(SubSearchEngine.equals("Abacho.it"))
			URLPrefix="http://search.abacho.com/it/abacho.it/index.cfm";
		else if(SubSearchEngine.equals("Abacho.es"))
			URLPrefix="http://search.abacho.com/es/abacho.es/index.cfm";
		else if(SubSearchEngine.equals("Abacho.se"))
			URLPrefix="http://search.abacho.com/se/abacho.se/index.cfm";
		else if(SubSearchEngine.equals("Abacho.at"))
			URLPrefix="http://search.abacho.com/at/abacho.at/index.cfm";
		else if(SubSearchEngine.equals("Abacho.ch"))
			URLPrefix="http://search.abacho.com/ch/abacho.ch/index.cfm";
		else
			URLPrefix="http://search.abacho.com/tr/abacho.tr/index.cfm";

		return GetNextWithPrefix(URLPrefix,LastPage(Content,pPtrnNEXT));

	}

	/**
	 * For de, at and ch, the search runs only on the section after the marker when it is present,
	 * and on the whole page otherwise; every other sub-engine searches the whole page with the fr
	 * pattern. Each call passes ISO-8859-1, the encoding GetEncoding reports.
	 */
	public void GetURLsFromPage(String Content, ArrayList URLs,String SubSearchEngine) throws Exception {		

		if(SubSearchEngine.equals("Abacho.de") || SubSearchEngine.equals("Abacho.at") || SubSearchEngine.equals("Abacho.ch"))
		{
			Matcher pMatcherNextResults = GetExcludeSponsoredResultPattern().matcher(Content);	
			Pattern pRegEx=null;
			if(SubSearchEngine.equals("Abacho.at") || SubSearchEngine.equals("Abacho.ch")){				
				pRegEx = GetRegExAtPattern();				
			}				
			else {				
				pRegEx = GetRegExPattern();				
			}			
				
			if(pMatcherNextResults.find()){							
				GetURLs(URLs,pMatcherNextResults.group(1),pRegEx,"ISO-8859-1");
			}				
			else 
				GetURLs(URLs,Content,pRegEx,"ISO-8859-1");
		}			
		else
			GetURLs(URLs,Content,GetRegExFrPattern(),"ISO-8859-1");
	}

	/**
	 * Returns false only when mSearch is true and URLNext is non-null and not blank; for example a
	 * URLNext of "  " trims to empty and gives true.
	 */
	public boolean IsLastPage(int mURLsNo,String URLNext,String SubSearchEngine,boolean mSearch) throws Exception 
	{	 	 
		return !(mSearch&&URLNext!=null&&(URLNext.trim().length()!=0));
	}

	/**
	 * Each getter below compiles its expression on first use into a static field shared by all
	 * instances; CASE_INSENSITIVE and DOTALL let matches ignore case and span line breaks.
	 */
	private Pattern GetExcludeSponsoredResultPattern()
	{
		if(mNextResult == null)
			mNextResult=Pattern.compile(kExcludeSponsoredRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNextResult;
	}

	private Pattern GetRegExPattern()
	{
		if(mRegExPattern == null)
			mRegExPattern=Pattern.compile(kRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mRegExPattern;
	}

	private Pattern GetRegExAtPattern()
	{
		if(mRegExAtPattern == null)
			mRegExAtPattern=Pattern.compile(kRegExAt,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mRegExAtPattern;
	}

	private Pattern GetRegExFrPattern()
	{
		if(mRegExFrPattern == null)
			mRegExFrPattern=Pattern.compile(kRegExFr,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mRegExFrPattern;
	}

	private Pattern GetNextRegExPattern()
	{
		if(mNextRegExPattern == null)
			mNextRegExPattern=Pattern.compile(kNextRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNextRegExPattern;
	}

	/**
	 * The count-pattern getters below are all called from InitHashRegEx, so they compile on the
	 * first construction.
	 */
	private Pattern GetNoResultsRegExFRPattern()
	{
		if(mNoResultsRegExFRPattern == null)
			mNoResultsRegExFRPattern=Pattern.compile(kNoResultsRegExFR,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExFRPattern;
	}

	private Pattern GetNoResultsRegExPattern()
	{
		if(mNoResultsRegExPattern == null)
			mNoResultsRegExPattern=Pattern.compile(kNoResultsRegEx,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPattern;
	}

	private Pattern GetNoResultsRegExPatternTR()
	{
		if(mNoResultsRegExPatternTR == null)
			mNoResultsRegExPatternTR=Pattern.compile(kNoResultsRegExTR,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPatternTR;
	}

	private Pattern GetNoResultsRegExPatternUK()
	{
		if(mNoResultsRegExPatternUK == null)
			mNoResultsRegExPatternUK=Pattern.compile(kNoResultsRegExUK,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPatternUK;
	}

	private Pattern GetNoResultsRegExPatternIT()
	{
		if(mNoResultsRegExPatternIT == null)
			mNoResultsRegExPatternIT=Pattern.compile(kNoResultsRegExIT,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPatternIT;
	}

	private Pattern GetNoResultsRegExPatternES()
	{
		if(mNoResultsRegExPatternES == null)
			mNoResultsRegExPatternES=Pattern.compile(kNoResultsRegExES,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPatternES;
	}

	private Pattern GetNoResultsRegExPatternSE()
	{
		if(mNoResultsRegExPatternSE == null)
			mNoResultsRegExPatternSE=Pattern.compile(kNoResultsRegExSE,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPatternSE;
	}

	private Pattern GetNoResultsRegExPatternAT()
	{
		if(mNoResultsRegExPatternAT == null)
			mNoResultsRegExPatternAT=Pattern.compile(kNoResultsRegExAT,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);				
		return mNoResultsRegExPatternAT;
	}
}
