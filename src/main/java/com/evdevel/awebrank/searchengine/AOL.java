/*
 * Adapts several regional AOL search sites, called sub-engines, to the shared search-engine
 * framework. It builds the query URL for each sub-engine, pulls hit URLs, the next-page link and
 * the total result count out of the returned HTML with regular expressions, and tells the caller
 * when paging is over. ExtractURLsFromPage stores the next link in the inherited mNextPageURL, and
 * GetQueryURL returns that stored link whenever its nResult argument is non-zero. So a page must
 * be parsed before a later page is requested. Patterns are static fields that each getter compiles
 * on first use and all instances share; the methods ending in 1 first turn a combined name into an
 * engine name (and for URLs an option) through inherited helpers, then delegate.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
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
 * One class serves every AOL sub-engine; almost every method branches on the sub-engine name
 * passed in, comparing exact strings except where startsWith is used.
 */
public class AOL extends SearchEngine
implements ISearchEngine, ISearchEngine2, ISearchEngineResults,ISearchEnginePageN,ISearchEngineParser,ISubmitter,ISearchEngine4{
	
	/**
	 * Page size used by the UK first/last offsets and by GetPageAproximationForPosition.
	 */
	private static final int kDefaultResultsPerPage = 10;
	/**
	 * GetDisplayName1 uses only the text before the first space, "AOL", as the base display name.
	 */
	private static final String kName = "AOL Engines";
	private static final String kImagePathAol =  "com/evdevel/awebrank/searchengine/aol.gif";

	/**
	 * Static patterns that the private getters below fill lazily and reuse across instances; null
	 * means not yet compiled.
	 */
	private static Pattern mRegEx;
	private static Pattern mNextRegEx;
	private static Pattern mRegExUK;
	private static Pattern mNextRegExUK;
	private static Pattern mRegExUKOmitSponsored;
	private static Pattern mRegExDE;
	private static Pattern mRegExMX;
	private static Pattern mNextRegExDE;
	private static Pattern mRegExFR;
	private static Pattern mNextRegExFR;
	private static Pattern mNextRegExMX;
	private static Pattern mNoResultsRegEx;
	private static Pattern mNoResultsRegExUK;
	private static Pattern mNoResultsRegExFR;
	private static Pattern mNoResultsRegExMX;
	private static Pattern mNoResultsRegExDE;
	private static Pattern mUrlsFromPageAOL;
	private static Pattern mUrlsFromPageAOLDE;
	// australian hits
	private static final String kRegExAU = "<td><a\\s+href=\"(.*?)\"";
	/**
	 * Compiled from kRegExAU; group 1 is the href of each link that directly follows a td start
	 * tag.
	 */
	private static Pattern mRegExAU;
	/**
	 * With DOTALL the greedy ".*" after "<html" backtracks from the end of the page, so group 1 is
	 * the single-quoted href of the last link whose text starts with "Next".
	 */
	private static final String kNextRegExAU = "<html.*href='(.*?)'>Next";
	private static Pattern mNextRegExAU;
	/**
	 * Group 1 is the bold text after "of about", read as the total result count for AOL.com.au.
	 */
	private static final String kNoRegExAU = "of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern mNoRegExAU;
	
	
	
	/**
	 * Group 1 is the value of the urn parameter inside a redirect link, taken between "?urn=" and
	 * "&url=", so the redirect wrapper is stripped from each hit.
	 */
	private static final String kRegExCA = "(?:<div\\s+class=\"results_web\">|<br></div>)"+//outer div
	"<a\\s+href=\"(?:\\S+\\?urn=)(.*?)(?:&url=\\S+\")\\s+"+
	"onmouseover=\"self.status=";
		
	
	private static Pattern mRegExCA;
	
	/**
	 * Group 1 is the total after "of &nbsp;", e.g. the count from "page 1 of &nbsp;…".
	 */
	private static final String kNoRegExCA ="<span\\s+class=\"webInfo\">page&nbsp;\\d+\\s+of\\s+&nbsp;(.*?)</span>";
	private static Pattern mNoRegExCA;
	
	/**
	 * Group 1 is the displayed URL text of each sponsored entry; the optional twoLineSL class lets
	 * both entry layouts match.
	 */
	private static final String kRegExSpons = "<span\\s+class=\"pdurl\\s+(?:twoLineSL)*\"\\s+"+
		"property=\"f\\:durl\">(.*?)</span>";
	
	private static Pattern mRegExSpons;
	
	/**
	 * Maps a country code to the pattern whose group 1 is the total result count; InitHashRegEx
	 * replaces it with a new table each time an instance is built.
	 */
	private static Hashtable mRegExResults;
	/**
	 * These base URLs serve both as the start of first-page queries and as the prefix joined to
	 * captured next links.
	 */
	private static final String kAUURL = "http://search.aol.com.au";
	private static final String kFRURL = "http://www.recherche.aol.fr/";
	private static final String kCAURL = "http://search.aol.ca";  
	
	/**
	 * The count-pattern table is filled first, then eight sub-engines are registered with an image
	 * path and language and country codes; AOL.spons reuses the AOL image and is the only one
	 * passed kPpp instead of kGen.
	 */
	public AOL()
	{
		
		InitHashRegEx();
		
		AddSubSearchEngine("AOL", kImagePathAol, "en","us",false, false, kGen);
		AddSubSearchEngine("AOL.co.uk","com/evdevel/awebrank/searchengine/uk.gif","en","uk",true, false, kGen);
		AddSubSearchEngine("AOL.de","com/evdevel/awebrank/searchengine/de.gif","de","de",true, false, kGen);
		AddSubSearchEngine("AOL.fr","com/evdevel/awebrank/searchengine/fr.gif","fr","fr",false,true, kGen);
		AddSubSearchEngine("AOL.com.mx","com/evdevel/awebrank/searchengine/mx.gif","es","mx",true, false,kGen);
		AddSubSearchEngine("AOL.com.au","com/evdevel/awebrank/searchengine/au.gif","en","au",true,false,kGen);
		AddSubSearchEngine("AOL.ca","com/evdevel/awebrank/searchengine/ca.gif","en","ca",false,false,kGen);
		AddSubSearchEngine("AOL.spons",kImagePathAol,"en","us",false,false,kPpp);
	}
	
	/**
	 * Expects a registered name: the property lookup is dereferenced without a null check, as in
	 * GetLanguage, GetCountry and the two GetSearchIn methods below.
	 */
	public String GetCategory(String subSearchEngineName)
	{
		SearchEngineProperties seProp = mProperties.get(subSearchEngineName);
		return seProp.getCategory();
	}

	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	/**
	 * When the combined name cannot be resolved, the name is used as it stands with option 0,
	 * which selects each site's default query form.
	 */
	public URL GetQueryURL1(Query q, int page ,String subSearchEngineName)throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seName = GetSearchEngineNameAndSearchOption(subSearchEngineName);
		return GetQueryURL(q,page,seName==null?subSearchEngineName:seName.mSEName,seName==null?0:seName.mOption);	
	}
	
	/**
	 * Same resolution as GetQueryURL1, but the result is the URL for page nResult, built by
	 * GetQueryURLForPageN.
	 */
	public URL GetQueryURLForPageN1(Query q, int nResult ,String subSearchEngineName)throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seName = GetSearchEngineNameAndSearchOption(subSearchEngineName);
		return GetQueryURLForPageN(q,nResult,seName==null?subSearchEngineName:seName.mSEName,seName==null?0:seName.mOption);
		
	}
	
	/**
	 * This method and the two after it resolve only the engine name; parsing does not depend on
	 * the option.
	 */
	public String GetNext1(String pageText,String subSearchEngineName)throws Exception
	{
		return GetNext(pageText,GetSearchEngineName(subSearchEngineName));
	}
	
	public String ExtractResultsFromPage1(String pageText, String subSearchEngineName)throws Exception 
	{
		return ExtractResultsFromPage(pageText, GetSearchEngineName(subSearchEngineName));
	}
	
	public void GetURLsFromPage1(String pageText,ArrayList hits,String subSearchEngineName)throws Exception
	{
		GetURLsFromPage(pageText,hits,GetSearchEngineName(subSearchEngineName));
	}

/**
 * The base name is computed first for every name; AOL.spons then gets a fixed label, and the
 * others get their first language and country appended.
 */
public String GetDisplayName(String subSearchEngineName){
		  String result = GetDisplayName1(subSearchEngineName);
		  if(subSearchEngineName.equals("AOL.spons"))
		  {
		  	return "AOL Sponsored Results";
		  }
		  return AddLanguageCountryToDisplayName(result,subSearchEngineName,GetLanguage(subSearchEngineName)[0],GetCountry(subSearchEngineName)[0]);
	}

	/**
	 * With kName "AOL Engines", which has no leading space, searchEngine becomes "AOL". A dotted
	 * name such as "AOL.de" becomes GetDisplayName("AOL", "de"), while "AOL" is returned
	 * unchanged.
	 */
	public String GetDisplayName1(String subSearchEngineName)
	{
		String searchEngine = null;
		
		if(kName.startsWith(" ")){
			searchEngine=kName.substring(1);
		}else{
			searchEngine=kName.substring(0,kName.indexOf(" "));
		}
		
		String city = null;
		if(subSearchEngineName.indexOf(".")!=-1){
			city=(GetDisplayName(searchEngine,GetCountry(subSearchEngineName)[0]));
		}else{
			city=subSearchEngineName;			
		}
		
		
		return city;
	}
	
	public String[] GetLanguage(String subSearchEngineName){
		
		SearchEngineProperties seProp = mProperties.get(subSearchEngineName);
		return seProp.getLanguage();
	}
	
	public String[] GetCountry(String subSearchEngineName){

		SearchEngineProperties seProp = mProperties.get(subSearchEngineName);
		return seProp.getCountry();
	
	}

	public boolean GetSearchInCountry(String subSearchEngineName){
		SearchEngineProperties seProp = mProperties.get(subSearchEngineName);
		return seProp.isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String subSearchEngineName){
		SearchEngineProperties seProp = mProperties.get(subSearchEngineName);
		return seProp.isSearchInLanguage();
	}

	/**
	 * Built once from the keys of mImagePaths and cached, so sub-engines added after the first
	 * call are not listed; order is whatever the key enumeration gives.
	 */
	public ArrayList GetSubSearchEngineList()
	{
		if(mSubSearchEngineList==null){
			mSubSearchEngineList=new ArrayList();
			Enumeration engines=mImagePaths.keys();
			while(engines.hasMoreElements())
			mSubSearchEngineList.add(engines.nextElement());
		}
		return mSubSearchEngineList;
	}
	
	/**
	 * "AOL" has no dot and maps to "us"; dotted names use their first registered country, so
	 * "AOL.spons" also resolves to "us" and "AOL.com.au" to "au".
	 */
	public Pattern GetHashRegExResults(String subSearchEngineName)
	{
		Pattern retVal = null;
		String country = null;
		if (subSearchEngineName.indexOf(".")!= -1)
			country = GetCountry(subSearchEngineName)[0];
		else
			country = "us";
		retVal = (Pattern)mRegExResults.get(country);
		// A country with no entry in the table falls back to the US count pattern.
		if (retVal == null)
			return (Pattern)mRegExResults.get("us");
		return retVal;
	}
	
	/**
	 * Seven country keys are stored; each getter compiles its pattern on the first call and
	 * returns the same static instance later.
	 */
	private void InitHashRegEx()
	
	{
		mRegExResults = new Hashtable();
		mRegExResults.put("us",GetNoResultsRegExPattern());
		mRegExResults.put("uk",GetNoResultsRegExUKPattern());
		mRegExResults.put("fr",GetNoResultsRegExFRPattern());
		mRegExResults.put("de",GetNoResultsRegExDEPattern());
		mRegExResults.put("mx",GetNoResultsRegExMXPattern());
		mRegExResults.put("mx",GetNoResultsRegExMXPattern());
		mRegExResults.put("au",GetNoResultsRegExAUPattern());
		mRegExResults.put("ca",GetNoResultsRegExCAPattern());
	}
	
	/**
	 * The option comes from GetSECountryLanguageOption for this engine and name.
	 */
	public URL GetQueryURLForPageN(Query q, int nResult ,String subSearchEngineName)throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(q,nResult,subSearchEngineName,GetSECountryLanguageOption(this,subSearchEngineName));
	}
	
	/**
	 * Always starts from the first-page URL, built with nResult 0 so the stored next link is not
	 * used, then appends a sub-engine-specific paging parameter.
	 */
	public URL GetQueryURLForPageN(Query q, int nResult ,String subSearchEngineName,int option)throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(q,0,subSearchEngineName,option);	
		
		if (url == null)
			return null;
		
		// Zero or a negative page number means the first page, with no paging parameter added.
		if(nResult <=0 )
		{
			return url;
		}	
		
		String s = url.toString();
		
		
		
		// AOL, AOL.ca and AOL.spons, as well as AOL.com.mx and AOL.com.au in the inner else
		// branch, all add "&page=" plus the page number.
		if((subSearchEngineName.compareTo("AOL") != 0) && (subSearchEngineName.compareTo("AOL.ca") != 0) && (subSearchEngineName.compareTo("AOL.spons")!=0))
		{
			if(subSearchEngineName.compareTo("AOL.co.uk") == 0)
			{	
				// UK pages are given as a result range: page 3 gives first=3*10-9=21 and last=30.
				s += "&first=" + ((nResult * kDefaultResultsPerPage - (kDefaultResultsPerPage - 1 )));
				s += "&last=" + (nResult * kDefaultResultsPerPage);
			}
			else
				if(subSearchEngineName.compareTo("AOL.de") == 0)
					{s+= "&cpi=" + nResult;
					
					}
				else
					if(subSearchEngineName.compareTo("AOL.fr") ==0)
					{
						// AOL.fr uses a zero-based result offset: page 3 gives s=(3-1)*10=20;
						// AOL.de passes the page number itself as cpi.
						s+= "&s="+(nResult - 1) * 10;
					}
					else
						s+= "&page=" + nResult;
		}
		else
			s += "&page=" + nResult;
		
		url = new URL(s);		
		return url;
	}
	
	public int GetPageAproximationForPosition(int result)
	{
		return GetPageAproximationForPosition(result,kDefaultResultsPerPage);
	}
	
	public URL GetQueryURL(Query q, int nResult, String subSearchEngineName)throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(q,nResult,subSearchEngineName,GetSECountryLanguageOption(this,subSearchEngineName));
	}
	
	/**
	 * For nResult 0 the first-page URL is built from the sub-engine name and option; any other
	 * nResult acts only as a flag and returns the next link stored by the last ExtractURLsFromPage
	 * call.
	 */
	public URL GetQueryURL(Query q, int nResult, String subSearchEngineName,int option) throws MalformedURLException, UnsupportedEncodingException 
	{
		URL url = null;
		
		String queryPart = null;
		
		// AOL.de, AOL.com.mx and AOL.com.au (and any other name) get the query encoded as
		// ISO-8859-1. The names listed here get UTF-8, except AOL.fr's enc=iso form below.
		if(subSearchEngineName.compareTo("AOL.fr")!= 0 && subSearchEngineName.compareTo("AOL") != 0 &&
		   subSearchEngineName.compareTo("AOL.co.uk") != 0 && subSearchEngineName.compareTo("AOL.ca")!=0 &&
		   subSearchEngineName.compareTo("AOL.spons")!=0)
		{		
			queryPart = URLEncoder.encode(q.GetName(),"ISO-8859-1"); 
		}
		else
		{
			queryPart = URLEncoder.encode(q.GetName(),"UTF-8");
		}
			
		String sUrl = null;
				
		// The numeric value of nResult is never used to compute an offset here;
		// GetQueryURLForPageN handles explicit page numbers.
		if (nResult == 0)
		{
			if ((subSearchEngineName.compareTo("AOL") == 0) || (subSearchEngineName.compareTo("AOL.spons")==0))
			{
				sUrl = "http://search.aol.com/aolcom/" +
					   "search?query=" + queryPart;
			}
			else
			if (subSearchEngineName.compareTo("AOL.co.uk") == 0)
			{	//?query=property%20management%20Bucharest
				sUrl = "http://search.aol.co.uk/" +
					   "aol/search?query=" + queryPart;
				
				// Option 2 adds the UK country restriction; any other option leaves the plain
				// query.
				if (option==2)
				{
					sUrl+= "&restrict=countryUK";
				}
				
			}
			else
			if (subSearchEngineName.compareTo("AOL.de") == 0)
			{
				//http://suche.aol.de/suche/search.jsp?q=property+management+Bucharest&wo=1
				//http://suche.aol.de/suche/web/search.jsp?sort=&q=property+management+Bucharest&x=408&y=11&langRestrict=2&lr
				String initUrl = "http://suche.aol.de/suche";
				// Option 2 switches AOL.de to the web search form with language restriction; other
				// options use the simple form.
				if (option==2)
				{
					sUrl = initUrl+"/web/search.jsp?sort=&q=" + queryPart +
						   "&x=408&y=11&langRestrict=2&lr=";
				}
				else
				{
					sUrl = initUrl+"/search.jsp?q=" + queryPart +
								   "&wo=1";
				}

			}
			else
			if (subSearchEngineName.compareTo("AOL.fr") == 0)
			{
				
				// Option 0 uses the WebMondial service with the UTF-8 query; any other option uses
				// the enc=iso form.
				if(option==0)
				{
					sUrl = "http://www.recherche.aol.fr" + 
						   "/search?service=WebMondial&query=" +
						    queryPart;
				}
				
				
				else
				{
					// The query is encoded again here as ISO-8859-1 to match enc=iso, so the UTF-8
					// queryPart built above is not used in this form.
					sUrl = "http://www.recherche.aol.fr" + 
						   "/rech?enc=iso&p=wf&q=" +
						    URLEncoder.encode(q.GetName(),"ISO-8859-1");
				}
			}

			else
			if ((subSearchEngineName.compareTo("AOL.com.mx") == 0))
			{
				sUrl = "http://busqueda.aol.com.mx";
				// Option 0 searches the whole web (where=web) and option 2 searches Mexico
				// (where=mx).
				if (option==0)
				{
					sUrl+="/search?where=web&query="+queryPart;
				}
				else
				if (option==2)
				{
					sUrl+="/search?where=mx&query="+queryPart;
				}
				
			}
			else 
			if (subSearchEngineName.equals("AOL.com.au"))
			{
				String initUrl = kAUURL;
				// Option 0 uses the index.php form; option 2 adds lang_en and the country
				// restriction "cr=countryAU", percent-encoded in meta.
				if (option==0)
				{
					sUrl = initUrl+"/index.php?q="+queryPart+"&btnG=search";
				}
				else
				if (option==2)
				{
					sUrl = initUrl+"/search?hl=en&lr=lang_en&newwindow=1&c=aol-au"+
								   "&q="+queryPart+"&btnG=SEARCH"+
								   "&meta=cr%3DcountryAU";
				        
				}
			}
			else
				if (subSearchEngineName.equals("AOL.ca"))
				{
					// AOL.ca has a single form; the option is not consulted.
					String initUrl = kCAURL;
					
					sUrl = initUrl+"/web?query="+queryPart;
				}
				  
		}
		else
		{
			// The name and option are ignored on this path; the stored link came from GetNext
			// through ExtractURLsFromPage on the previous page.
			sUrl =  mNextPageURL;
		}		
		url = new URL(sUrl);
		
		return url;
		
	}
	
	/**
	 * Only the first match of the country's count pattern is used; its group 1 goes to the
	 * inherited GetSearchResults.
	 */
	public String ExtractResultsFromPage(String pageText, String subSearchEngineName) throws Exception
	{
		String tmpResults=null;
		String strResults=null;
		boolean found=false;

		Matcher matcher=GetHashRegExResults(subSearchEngineName).matcher(pageText);
		
		// A page without the count text, such as a page with no hits, yields "0".
		if (matcher.find()) 
		{
			tmpResults=matcher.group(1);
			found=true;
		}
		
		if(found)
			strResults=GetSearchResults(tmpResults);
			
			if(found)
				return strResults; //valid results page
			
		
		return "0";   //no results found for this query    
	}
	
	
	/**
	 * Order matters: hits are collected first, then the next link is stored for the following
	 * GetQueryURL call, and paging ends when no usable next link was found.
	 */
	public boolean ExtractURLsFromPage(String pageText,ArrayList hits,String subSearchEngineName)throws Exception
	{
		GetURLsFromPage(pageText,hits,subSearchEngineName);
		mNextPageURL = GetNext(pageText,subSearchEngineName);			
		return IsLastPage(hits.size(),mNextPageURL,subSearchEngineName,true);		
	}

	public String GetName()	{ 	return AOL.kName;	}
	
	/**
	 * A null name returns the default AOL icon, loaded once; otherwise each sub-engine's icon is
	 * loaded from its registered path on first request and cached in mImageObjects.
	 */
	public ImageIcon GetImage(String subSearchEngineName)
	{
		if (subSearchEngineName == null)
		{
			if (mImage == null)
				mImage = GetImageIcon(kImagePathAol);
			return mImage;
		}
		String imagePath = mImagePaths.get(subSearchEngineName);
		ImageIcon image = (ImageIcon) mImageObjects.get(subSearchEngineName);
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(subSearchEngineName,image);
		}
		return image;
	}
	
	/**
	 * One encoding is reported for every sub-engine, independent of the charsets passed to GetURLs
	 * in GetURLsFromPage.
	 */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}

	public String GetImageName(String subSearchEngineName)
	{
		return mImagePaths.get(subSearchEngineName);
	}
	
	/**
	 * Each branch picks the sub-engine's next-link pattern, lets the inherited LastPage apply it
	 * to the page, and joins the result to a site prefix through GetNextWithPrefix.
	 */
	public String GetNext(final String pageText,String subSearchEngineName) throws Exception
	{
		Pattern nextRegEx = null;
		// AOL.spons shares the US next pattern and prefix; AOL.ca below also reuses the US pattern
		// but with the kCAURL prefix.
		if (subSearchEngineName.compareTo("AOL") == 0 || subSearchEngineName.compareTo("AOL.spons")==0)
		{
			nextRegEx=GetNextRegExPattern();
			return GetNextWithPrefix("http://search.aol.com/aolcom/",LastPage(pageText,nextRegEx));
		}
		else
		if (subSearchEngineName.compareTo("AOL.co.uk") == 0)
		{	
			nextRegEx=GetNextRegExUKPattern();
			return GetNextWithPrefix("http://search.aol.co.uk/aol/",LastPage(pageText,nextRegEx));
		}	
		else
		if (subSearchEngineName.compareTo("AOL.de") == 0)
		{
			nextRegEx=GetNextRegExDEPattern();
			return GetNextWithPrefix("http://suche.aol.de",LastPage(pageText,nextRegEx));
		}
		else
		if (subSearchEngineName.compareTo("AOL.fr") == 0)
		{

			nextRegEx = GetNextRegExFRPattern();			
			return GetNextWithPrefix("http://www.recherche.aol.fr/",LastPage(pageText,nextRegEx));
		}
		else
		if (subSearchEngineName.startsWith("AOL.com.mx"))
		{
			nextRegEx = GetNextRegExMXPattern();
			return GetNextWithPrefix("http://busqueda.aol.com.mx",LastPage(pageText,nextRegEx));
			
		}
		else
		if (subSearchEngineName.startsWith("AOL.com.au"))
		{
			nextRegEx = GetNextRegExAUPattern();
			return GetNextWithPrefix(kAUURL,LastPage(pageText,nextRegEx));
		}
		else
		if (subSearchEngineName.compareTo("AOL.ca") == 0)
		{
			nextRegEx = GetNextRegExPattern();
			
			return GetNextWithPrefix(kCAURL,LastPage(pageText,nextRegEx));
		}

		// An unrecognised name yields null, which IsLastPage treats as the last page.
		return null;
	}

	/**
	 * Hits are appended to urls through the inherited GetURLs with each sub-engine's link pattern
	 * and charset; some sub-engines first cut the page down to the block of main results.
	 */
	public void GetURLsFromPage(String pageText,ArrayList urls,String subSearchEngineName)throws Exception
	{


		if (subSearchEngineName.compareTo("AOL") == 0 )
		{
			//need to extract only the first context with results and ignore the additional results
			Matcher matcher = GetUrlsFromPageResultPattern().matcher(pageText);
			// If the US results block is missing, nothing is added to urls.
			if (matcher.find())
				GetURLs(urls,matcher.group(1), GetRegExPattern(),"ISO-8859-1");
		}
		else
		if (subSearchEngineName.compareTo("AOL.co.uk") == 0)
		{	
			// The UK block runs from the Web Results heading to the first sponsored-links text or
			// the end of the page; without the heading the whole page is scanned as UTF-8 instead
			// of ISO-8859-1.
			Matcher matcher = GetRegExUKOmitSponsored().matcher(pageText);
			if (matcher.find())
				GetURLs(urls,matcher.group(1), GetRegExUKPattern(),"ISO-8859-1");
			else
				GetURLs(urls,pageText, GetRegExUKPattern(),"UTF-8");
		}	
		else
		if (subSearchEngineName.compareTo("AOL.de") == 0)
		{
			// Without the German results heading the whole page is scanned with the same pattern
			// and charset.
			Matcher matcher = GetUrlsFromPageResultDEPattern().matcher(pageText);
			if (matcher.find())
				GetURLs(urls,matcher.group(1), GetRegExDEPattern(),"ISO-8859-1");
			else
				GetURLs(urls,pageText, GetRegExDEPattern(),"ISO-8859-1");
		}
		else
		if (subSearchEngineName.startsWith("AOL.com.mx"))
		{
			GetURLs(urls,pageText, GetRegExMXPattern(),"UTF-8");
		}
		else
		if (subSearchEngineName.compareTo("AOL.fr") == 0)
		{
			
			GetURLs(urls,pageText, GetRegExFRPattern(),"UTF-8");
		}
		else
			
		if (subSearchEngineName.compareTo("AOL.com.au")==0)
		{
			GetURLs(urls,pageText, GetRegExAUPattern(),"UTF-8");
		}
		else	
		if (subSearchEngineName.compareTo("AOL.ca")==0)
		{
			
			GetURLs(urls,pageText,GetRegExCAPattern(),"UTF-8");
		}
		else
		if (subSearchEngineName.startsWith("AOL.spons"))
		{
			// Sponsored pages can repeat a display URL, so repeats are removed after collection;
			// names matching no branch add nothing.
			GetURLs(urls,pageText,GetRegExSponsPattern(),"UTF-8");
			RemoveDuplicateResults(urls);
		}
		

		
	}
	
	/**
	 * Keeps the first copy of each exact string and keeps the list order, for example [a, b, a, c]
	 * becomes [a, b, c]; the list is refilled in place, so the caller's reference sees the result.
	 */
	private void RemoveDuplicateResults(ArrayList results)
	{
		if(results==null)return;
		HashSet hsHost=new HashSet();
                ArrayList tmpResults=new ArrayList();
                Iterator it=results.iterator();
                // Each element is cast to String, so the list must hold only strings.
                while(it.hasNext()){
                    String url=(String)it.next();
                    if(!hsHost.contains(url))
                        tmpResults.add(url);
                    hsHost.add(url);
                }
               results.clear();
               results.addAll(tmpResults);
		
	}

	public boolean IsLastPage(int nCountLinks, String nextPageURL,String subSearchEngineName,boolean ignoreURLRules) throws Exception
	{
		// With ignoreURLRules false this always returns true, whatever the links or next URL.
		// With true, as ExtractURLsFromPage passes it, only a null or blank next URL ends paging;
		// the link count is never consulted.
		return  ignoreURLRules==false?true:(nextPageURL==null||nextPageURL.trim().length()==0)?true:false;
	}

	/**
	 * None of the sub-engines has a submission URL; this and the next three methods return the
	 * same fixed value for any name.
	 */
	public String GetSubmissionURL(String subSearchEngineName){
		return null;
	}

	public String GetGroupParent(String subSearchEngineName){
		return "Google";
	}

	public String GetDescriptionURL(String subSearchEngineName){
		return "aol.html";
	}

	public String GetImageURL(String subSearchEngineName){
		return "aol.gif";
	}
	//US
	private Pattern GetRegExPattern()
	{
		// Matches links whose class starts with "find"; "[^<]*?" keeps the rest of the class value
		// inside the same tag.
		if (mRegEx == null)
		{
			String sLastPage = "<a\\s+class=\"find[^<]*?\"\\s+"+
			"href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";
			// The optional "\S+URN=" prefix skips a redirect wrapper, so the group captures the
			// target itself. It ends at the closing quote or at "&amp". CASE_INSENSITIVE also lets
			// "urn=" match.
			mRegEx = Pattern.compile(sLastPage,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);			    
		}
		return mRegEx;
	}
	
	
	private Pattern GetNextRegExPattern()
	{
		if (mNextRegEx == null)
		{
			// The greedy "<html.*" makes group 1 the href of the last link on the page that wraps
			// a nextRes span.
			String sNextPageRegEx = "<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">";
			mNextRegEx = Pattern.compile(sNextPageRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegEx;
	}
	//UK
	private Pattern GetRegExUKPattern()
	{
		if (mRegExUK == null)
		{
			// Same as the US link pattern, but also allows one or more target='_blank' attributes
			// between class and href.
			String sLastPage = "<a\\s+class=\"find[^<]*?\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";
			mRegExUK = Pattern.compile(sLastPage,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);    
		}
		return mRegExUK;
	}
	
	private Pattern GetNextRegExUKPattern()
	{
		if (mNextRegExUK == null)
		{
			// Group 1 is the href of the last link on the page whose text starts with "Next".
			String sNextPagePattern = "<html.*href=\"(.*?)\">Next";
			mNextRegExUK = Pattern.compile(sNextPagePattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegExUK;
	}
	
	private Pattern GetRegExUKOmitSponsored()
	{
		if (mRegExUKOmitSponsored ==null)
		{
			// The lazy group stops at the first "sponsored links" text, in any case, or at the end
			// of input (\z) when there is none.
			String sRegExUKOmitSponsored = "<div\\s+class=\"h1\">Web\\s+Results</div>(.*?)"+
			"(?:sponsored\\s+links|\\z)";
			mRegExUKOmitSponsored=Pattern.compile(sRegExUKOmitSponsored,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
			
		}
		return mRegExUKOmitSponsored;
	}
	
	//DE
	private Pattern GetRegExDEPattern()
	{
		if (mRegExDE == null)
		{
			// Group 1 is the href of a link opening a hit div, with the fixed result-item HTML
			// comment allowed in between.
			String sLinkPattern = "<div\\s+class=\"hit\">\\s+"+
			"(?:<!--\\s+RESULT\\s+ITEM\\s+START,\\s+Please\\s+do\\s+not\\s+change\\s+-->\\s+)*<a\\s+href=\"(.*?)(?:\")"; 
			mRegExDE = Pattern.compile(sLinkPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);	
		}
		
		return mRegExDE;
	}
	//MX
	private Pattern GetRegExMXPattern()
	{
		if (mRegExMX == null)
		{
			// Group 1 is the urn value of a redir link inside a table cell, ending at the closing
			// quote or at "&rank=" and its digits, whichever comes first.
			String sLinkPattern = "<td>\\s*<a\\s+href=\"redir[?]urn=(.*?)(?:\"|&rank=\\d+)";
			mRegExMX = Pattern.compile(sLinkPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);	
		}
		
		return mRegExMX;
	}
	//DE
	private Pattern GetNextRegExDEPattern()
	{
		if (mNextRegExDE == null)
		{
			// No greedy prefix here, so the first paging link followed by "Weiter &gt;" is taken;
			// the span must be written with exactly one space before "class".
			String sNextPageRegEx = "<span class=\"leftSpace\\s+prevNext\">\\s+<a\\s+"+
			"(?:class=\"paging\"\\s+)*href=\"(.*?)(?:\">Weiter\\s+&gt;)";
			mNextRegExDE = Pattern.compile(sNextPageRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegExDE;
	}
	
	//FR
	private Pattern GetRegExFRPattern()
	{
		if (mRegExFR == null)
		{	String sLinkPattern = "class=\"find\"(?:\\s+target='_blank')*\\s+"+
			"href=\"(?:\\S+URN=)*(.*?)(?:&amp;|\")"; 			
			// Like the US pattern, but the class must be exactly "find" and the capture ends at
			// "&amp;" or the closing quote.
			mRegExFR = Pattern.compile(sLinkPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);	
		}
		
		return mRegExFR;
	}

	private Pattern GetNextRegExFRPattern()
	{
		if (mNextRegExFR == null)
		{	String sNextPageRegEx = "<html.*<a href=\"(.*?)\">Suivant"; 
			
			// The greedy prefix selects the last link whose text starts with "Suivant".
			mNextRegExFR = Pattern.compile(sNextPageRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegExFR;
	}
     //MX
	private Pattern GetNextRegExMXPattern()
	{
		if (mNextRegExMX == null)
		{
			// Group 1 is the href of the last link with class nextpage whose text reads
			// "Siguientes &gt;&gt".
			String sNextPageRegEx = "<html.*href=\"(.*?)\"\\s+class=\"nextpage\">\\s*Siguientes\\s*&gt;&gt";
			mNextRegExMX = Pattern.compile(sNextPageRegEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegExMX;
	}
	
	private Pattern GetNoResultsRegExPattern()
	{
		if (mNoResultsRegEx == null)
		{	String sNoResultsPattern = "<span\\s+id=\"upperLimit\">\\d+</span></b>"+
			"&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";				
			// Group 1 is the bold total that follows the upperLimit span and "of about".
			mNoResultsRegEx = Pattern.compile(sNoResultsPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegEx;
	}
	private Pattern GetNoResultsRegExUKPattern()
	{
		if (mNoResultsRegExUK == null)
		{
			// For "Results&nbsp;1&nbsp;-&nbsp;10&nbsp;of about&nbsp;1,230&nbsp;for", group 1 is
			// "1,230".
			String sNoResultsPattern = "Results&nbsp;\\d+&nbsp;-&nbsp;\\d+&nbsp;"+
			"of\\s+about&nbsp;(.*?)&nbsp;for";
			mNoResultsRegExUK = Pattern.compile(sNoResultsPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegExUK;
	}
	private Pattern GetNoResultsRegExFRPattern()
	{
		if (mNoResultsRegExFR == null)
		{
			// Group 1 is the text between "sur un total de &nbsp;" and the next "&nbsp;".
			String sNoResultsPattern = "sur\\s+un\\s+total\\s+de\\s+&nbsp;(.*?)&nbsp;";
			mNoResultsRegExFR = Pattern.compile(sNoResultsPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegExFR;
		
	}
	
	private Pattern GetNoResultsRegExMXPattern()
	{
		if (mNoResultsRegExMX == null)
		{
			// Group 1 includes any whitespace around the number between "Se encontraron" and
			// "resultados sobre".
			String sNoResultsPattern = "<span\\s+class=\"MatchingResultsLegend\">Se\\s+encontraron"+
			"(.*?)resultados\\s+sobre";
			mNoResultsRegExMX = Pattern.compile(sNoResultsPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegExMX;
	}
	
	private Pattern GetNoResultsRegExDEPattern()
	{
		if (mNoResultsRegExDE == null)
		{
			// Group 1 is the text inside the strong tag after "von ca.".
			String sNoResultsPattern = "von\\s+ca[.]\\s+<strong>(.*?)</strong>";
			mNoResultsRegExDE = Pattern.compile(sNoResultsPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoResultsRegExDE;
	}
	
	private Pattern GetUrlsFromPageResultPattern()
    {
        if (mUrlsFromPageAOL == null)
        {
        	// Group 1 is the text between the first sMSL marker comment and the first eMSL marker
        	// after it.
        	String sHits = "<!--sMSL-->(.*?)"+
        	"(?:<!--eMSL-->)";
            mUrlsFromPageAOL = Pattern.compile(sHits,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        }
        return mUrlsFromPageAOL;
    }
	
	private Pattern GetUrlsFromPageResultDEPattern()
	{
		if (mUrlsFromPageAOLDE == null)
		{
			// Group 1 runs to the first closing html tag or Sponsored Links heading; group 2 holds
			// that end marker and is not read.
			String sHits = "Gefundene\\s+Seiten\\s+im\\s+Web"+
			"(.*?)(</html>|<h2>Sponsored\\s+Links)";
			
			mUrlsFromPageAOLDE = Pattern.compile(sHits,Pattern.DOTALL|Pattern.CASE_INSENSITIVE); 
		}
		return mUrlsFromPageAOLDE;
	}
	
	private Pattern GetRegExAUPattern()
	{
		if (mRegExAU == null)
		{
			// This and the CA and spons getters below compile the matching k constant once and
			// keep it in the static field.
			mRegExAU = Pattern.compile(kRegExAU,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mRegExAU;
	}
	
	private Pattern GetNextRegExAUPattern()
	{
		if (mNextRegExAU == null)
		{
			mNextRegExAU = Pattern.compile(kNextRegExAU,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNextRegExAU;
	}
	
	private Pattern GetNoResultsRegExAUPattern()
	{
		if (mNoRegExAU == null)
			{
			mNoRegExAU = Pattern.compile(kNoRegExAU,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mNoRegExAU;
	}
		
	private Pattern GetRegExCAPattern()
	{
		if (mRegExCA == null)
		{
			mRegExCA = Pattern.compile(kRegExCA,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}

		return mRegExCA;
	}
	
	private Pattern GetNoResultsRegExCAPattern()
	{
		if (mNoRegExCA == null)
		{
			
			mNoRegExCA = Pattern.compile(kNoRegExCA, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		
		return mNoRegExCA; 
	}
	
	private Pattern GetRegExSponsPattern()
	{
		if (mRegExSpons == null)
		{
			mRegExSpons = Pattern.compile(kRegExSpons,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		}
		return mRegExSpons;
	}
	
	
}
