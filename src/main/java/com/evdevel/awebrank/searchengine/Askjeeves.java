/*
 * Builds search-query URLs for a family of sub-engines (a default US engine, seven country
 * editions and a sponsored-results engine) and scrapes their result pages with per-engine regular
 * expressions. A caller first gets a page-one URL from GetQueryURL with steps 0, then passes each
 * fetched page to ExtractURLsFromPage, which collects the result links and stores the next-page
 * link in the shared field mNextPageURL. Later GetQueryURL calls with a non-zero steps return that
 * stored link, so each page must be parsed before the following page is requested. Compiled
 * patterns are cached in static fields on first use, and per-name settings live in the inherited
 * mProperties, mImagePaths and mImageObjects maps.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * One instance serves as the group engine and as every sub-engine; most public methods take seName
 * and pick a branch by comparing it with the display-name constants below.
 */
public class Askjeeves extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults,
		ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4
{
	/**
	 * Results per page assumed by GetPageAproximationForPosition; page-N URLs are built from a
	 * page number, not from this value.
	 */
	final private static int	kDefaultResultsPerPage	= 10 ;
	/**
	 * Returned by GetName as the identifier of the whole group.
	 */
	final private static String	kName					= "Askjeeves Engines";

	/**
	 * Charset used to form-encode the query text and to decode links matched on Ask.jp pages.
	 */
	final private static String	kUTFEncoding			= "UTF-8";

	// image names
	final private static String kImagePathAskjeeves	= "com/evdevel/awebrank/searchengine/askjeeves.gif";

	/**
	 * Result-link pattern: either opening anchor form is accepted, any redirect prefix through a
	 * tracking host is skipped by the repeated non-capturing group, and group 1 is the target URL
	 * up to the first quote or ampersand.
	 */
	final private static String	kRegEx					= "(?:<a\\s+id=\"r\\d+_t\"\\s+(?:class=\"L4\"\\s+)*href=\"|<div\\s+id=\"resultTop\\d+\"\\s+style=\"POSITION:\\s+relative\"><a\\s+href=\")(?:http://\\S+[.](?:looksmart|directhit|ask)[.]\\S+?(?:%7C|url=|u=))*(.*?)(?:\"|&)";
	/**
	 * Lazily compiled cache of kRegEx; each Pattern field below stays null until its getter
	 * compiles it on first use.
	 */
	private static Pattern		mRegEx					= null;
	
	final private static String	kRegExJP					= "<span\\s+class=\"(?:[^\"]*?)\"\\s+id=\"resultTop\\d+\"><a\\s+href=\"(?:http://\\S+[.](?:looksmart|directhit|ask)[.]\\S+?(?:url=|u=))*(.*?)(?:\"|&)";
	private static Pattern		mRegExJP					= null;
	
	/**
	 * Sponsored-ad pattern: skips an ad-server redirect prefix and captures the advertiser URL in
	 * group 1, ending at the quote before the onMouseDown handler.
	 */
	final private static String kRegExSponsored				= "<div\\s+class=\"spl_ad\">\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:google)[.][^<]*?(?:&adurl=|%2526r%253d|&q=))*(.*?)\"\\s+onMouseDown=\"return\\s+pk";
	private static Pattern		mRegExSponsored					= null;

	/**
	 * Separate cache compiled from the same kRegEx text, filled by GetRegExPatternUK.
	 */
	private static Pattern		mRegExUK			= null;

	// next page regular expression follows
	final private static String	kNextRegEx		= "<html.*href=\"([^>]*?)\"(?:[^>]*?)>Next";
	/**
	 * Each next-page pattern begins with "<html.*", which under DOTALL spans the whole page and,
	 * being greedy, backtracks to the last link before the localized next label, so group 1 is
	 * that link's href.
	 */
	private static Pattern		mNextRegEx		= null;

	final private static String	kItNextRegEx	= "<html.*(?:href=\")(.*?)(?:\"(?:\\s+onMouseDown=\"return\\s+\\S+\"\\s+class=\"\\S+\")*>Successiva)";
	private static Pattern		mItNextRegEx	= null;
	
	
	/**
	 * Ask.jp variant: group 1 is only the part after "u=" in the href, ending before the
	 * "&gt;&gt;" arrow label.
	 */
	final private static String	kJANextRegEx	= "<html.*href=\"\\S+u=(.*?)\"(?:\\s+onmouseover=\"return ss[(]'Go\\s+to\\s+.\\s+\\S+\\s+.'[)]\")*>\\S+&gt;&gt;";
	private static Pattern		mJANextRegEx	= null;
	
	final private static String	kFrNextRegEx	= "<html.*href=\"(.*?)\"\\s+class=\"L\\d+\"\\s+style=\"[^\"]*?\"\\s+>Suivante";
	private static Pattern		mFrNextRegEx	= null;
		
	final private static String	kDeNextRegEx	= "<html.*(?:href=\")(.*?)(?:\"(?:\\s+onMouseDown=\"return\\s+\\S+\"\\s+class=\"\\S+\")*>Weiter)";
	private static Pattern		mDeNextRegEx	= null;
		
	final private static String	kEsNextRegEx	= "<html.*href=\"(.*?)\"\\s+onMouseDown=\"return\\s+ct\\(this,\\d+\\)\"\\s+class=\"L\\d+\">Siguiente";
	private static Pattern		mEsNextRegEx	= null;

	final private static String	kNLNextRegEx	= "<html.*href=\"([^\"]*?)\"[^>]*?>Volgende";
	private static Pattern		mNLNextRegEx	= null;

	// no results regular expression follows.
	final private static String	kNoResultsRegEx	= "Showing\\s+<span\\s+id='indexFirst'\\s+class='b'>\\d+</span>\\-<span\\s+id='indexLast'\\s+class='b'>\\d+</span>\\s+of\\s+(.*?)\\s+</span>";
	/**
	 * Result-count patterns, here and in the localized ones below: group 1 captures the
	 * total-count text after the shown range, which ExtractResultsFromPage passes to
	 * GetSearchResults.
	 */
	private static Pattern		mNoResultsRegEx	= null;
	
	final private static String	kNoResultsRegExJP	= "style=\"padding:7px;text-align:right;white-space:nowrap;\">[^<]*?<b>(.*?)</b>";
	private static Pattern		mNoResultsRegExJP	= null;
	
	final private static String	kNoResultsRegExDE	= "style=\"padding-right[:]\\d+px\"\\s+nowrap>.*?\\s+\\d+-\\d+\\s+von\\s+(.*?)\\s+</td>";
	private static Pattern		mNoResultsRegExDE	= null;
	
	final private static String	kNoResultsRegExFR	= "<span\\s+id='indexFirst'>\\d+</span>[-]<span\\s+id='indexLast'>\\d+</span>\\s+sur\\s+(.*?)\\s+</span>";
	private static Pattern		mNoResultsRegExFR	= null;
	
	final private static String	kNoResultsRegExIT	= "style=\"padding-right[:]\\d+px\"\\s+nowrap>.*?\\s+\\d+-\\d+\\s+di\\s+(.*?)\\s+</td>";
	private static Pattern		mNoResultsRegExIT	= null;
	
	final private static String	kNoResultsRegExES	= "Resultados\\s+\\d+-\\d+\\s+de\\s+(.*?)\\s+</td>";
	private static Pattern		mNoResultsRegExES	= null;
	
	final private static String	kNoResultsRegExNL	= "Weergegeven\\s+resultaten\\s+\\d+[-]\\d+\\s+van\\s+(.*?)\\s+";
	private static Pattern		mNoResultsRegExNL	= null;


	/**
	 * Base addresses; the hosts for the other editions are written inline in GetQueryURL.
	 */
	final private static String	kSEURL			= "http://www.ask.com/";
	final private static String	kSEURLNL		= "http://nl.ask.com/";
	final private static String	kSEURLES		= "http://es.ask.com/";

	// display names
	final private static String	kAskUkSEName		= "Ask.co.uk";
	/**
	 * These exact strings are the seName keys compared throughout, so renaming one changes which
	 * branch each method takes.
	 */
	final private static String	kAskItalySEName		= "Ask.co.it";
	final private static String	kAskFranceSEName	= "Ask.co.fr";
	final private static String	kAskGermanySEName	= "Ask.co.de";
	final private static String	kAskJPSEName		= "Ask.jp";
	final private static String	kAskESSEName		= "Ask.es";
	final private static String	kAskNLSEName		= "Ask.nl";
	final private static String	kAskName			= "Ask.com";
	
	/**
	 * Sponsored sub-engine name; it shares the default page-one URL and next-page handling but has
	 * its own link pattern and deduplication.
	 */
	final private static String	kAskSponsored		= "Ask.sponsored";

	/*
	 * Default constructor !INTERNAL!
	 */
	public Askjeeves()
	{
		// search engine
		AddSubSearchEngine ("Askjeeves", kImagePathAskjeeves, "en", "us", false, false, kGen);
		
		// The constructor registers nine sub-engines in all, each with an image path, language and
		// country code and two flags; only the sponsored entry passes kPpp instead of kGen.
		AddSubSearchEngine(kAskUkSEName, "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false, kGen);
		AddSubSearchEngine(kAskItalySEName, "com/evdevel/awebrank/searchengine/it.gif", "it", "it", true, true, kGen);
		AddSubSearchEngine(kAskFranceSEName, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", true, true, kGen);
		AddSubSearchEngine(kAskGermanySEName, "com/evdevel/awebrank/searchengine/de.gif", "de", "de", true, true, kGen);
		AddSubSearchEngine(kAskJPSEName, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kGen);
		AddSubSearchEngine(kAskESSEName, "com/evdevel/awebrank/searchengine/es.gif", "es", "es", true, true, kGen);
		AddSubSearchEngine(kAskNLSEName, "com/evdevel/awebrank/searchengine/nl.gif", "nl", "nl", true, true, kGen);
		
		AddSubSearchEngine(kAskSponsored, kImagePathAskjeeves, "en", "us", false, false, kPpp);
	}

	/*
	 * One-time initialization method !INTERNAL!
	 */
	public void Init()
	{
		// Must run after construction, since it builds country and language settings from the
		// image paths and properties the constructor registered.
		InitCountryLanguage(mImagePaths, mProperties);
	} // Init()

	/**
	 * The URL wrappers accept a name that may carry a search option;
	 * GetSearchEngineNameAndSearchOption splits it, and when that yields null the raw name with
	 * option 0 is used.
	 */
	public URL GetQueryURL1(Query query, int steps, String seName) throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption seo = GetSearchEngineNameAndSearchOption(seName);
		return GetQueryURL(query, steps, seo == null ? seName : seo.mSEName, seo == null ? 0 : seo.mOption);
	}

	public URL GetQueryURLForPageN1(Query query, int pageNo, String seName) throws MalformedURLException,
	UnsupportedEncodingException
	{
    	SENameOption seo = GetSearchEngineNameAndSearchOption(seName);
		return GetQueryURLForPageN(query, pageNo, seo == null ? seName : seo.mSEName, seo == null ? 0 : seo.mOption);
	}

	/**
	 * The parsing wrappers only resolve the plain name through GetSearchEngineName, because
	 * parsing does not depend on the search option.
	 */
	public String GetNext1(String content, String seName) throws Exception
	{
		return GetNext(content, GetSearchEngineName(seName));
	}

	public String ExtractResultsFromPage1(String content, String seName) throws Exception
	{
		return ExtractResultsFromPage(content, GetSearchEngineName(seName));
	}

	public void GetURLsFromPage1(String content, ArrayList urls, String seName) throws Exception
	{
		GetURLsFromPage(content, urls, GetSearchEngineName(seName));		
	}

	public String GetDisplayName(String seName)
	{
		// Combines the base name from GetDisplayName1 with the first language and country codes
		// stored for seName.
		return AddLanguageCountryToDisplayName(GetDisplayName1(seName), seName, GetLanguage(seName)[0], GetCountry(seName)[0]);
	}

	public String GetDisplayName1(String seName)
	{
		// Sponsored gets a fixed label; any other dotted name gets the country-qualified name for
		// its first country code, e.g. "Ask.co.de" uses "de"; the undotted "Askjeeves" gets
		// kAskName.
		if (seName.equals(kAskSponsored))
			return "Ask.com Sponsored Results";
		else
		if (seName.indexOf(".") != -1)
			return GetDisplayName(kAskName, GetCountry(seName)[0]);
		else
			return kAskName;
	}

	public String GetCategory(String seName)
	{
		// These getters require seName to be a registered sub-engine, since they dereference its
		// mProperties entry directly.
		return (mProperties.get(seName)).getCategory();
	}

	public String[] GetLanguage(String seName)
	{
		return (mProperties.get(seName)).getLanguage();	
	}

	public String[] GetCountry(String seName)
	{
		return (mProperties.get(seName)).getCountry();
	}

    public boolean GetSearchInCountry(String seName)
    {
    	return (mProperties.get(seName)).isSearchInCountry();
    }
    
    public boolean GetSearchInLanguage(String seName)
    {
    	return (mProperties.get(seName)).isSearchInLanguage();
    }

	/**
	 * Gets the SubSearchEngine List !INTERNAL!
	 */
	public ArrayList GetSubSearchEngineList()
	{
		// Built once from the keys of mImagePaths and then cached, so names registered after the
		// first call never appear; order is whatever that key enumeration yields.
		if (mSubSearchEngineList == null)
		{
			mSubSearchEngineList = new ArrayList();

			Enumeration seNames = mImagePaths.keys();
			while (seNames.hasMoreElements())
				mSubSearchEngineList.add(seNames.nextElement());
		}

		return mSubSearchEngineList;
	}


	public URL GetQueryURLForPageN(Query query, int pageNo, String seName) throws MalformedURLException, UnsupportedEncodingException
	{
		// Takes the option stored for seName via GetSECountryLanguageOption.
		return GetQueryURLForPageN(query, pageNo, seName, GetSECountryLanguageOption(this, seName));
	} // GetQueryURLForPageN()

	public URL GetQueryURLForPageN(Query query, int pageNo, String seName, int searchOption)
			throws MalformedURLException, UnsupportedEncodingException
	{
		// Page N is always derived from the page-one URL (steps 0), never from mNextPageURL, so it
		// does not depend on earlier parsing.
		URL urlFirst = GetQueryURL(query, 0, seName, searchOption);
		if (urlFirst == null)
			return null;

		// Pages 0 and 1 both return the first-page URL; page 3, for example, appends "&page=3" to
		// it.
		if (pageNo <= 1)
			return urlFirst;

		String urlSecond = urlFirst.toString() + "&page=" + pageNo;
		return new URL(urlSecond);
	}

	/**
	 * Gets the page aproximation for position being passed !INTERNAL!
	 */
	public int GetPageAproximationForPosition(int position)
	{
		// Passes 10 results per page to the inherited helper that maps a position to a page.
		return super.GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	} // GetPageAproximationForPosition()

	/**
	 * Gets the Query URL being passed !INTERNAL!
	 */
	public URL GetQueryURL(Query query, int steps, String seName) throws MalformedURLException, UnsupportedEncodingException
	{
		// Same default-option lookup as GetQueryURLForPageN.
		return  GetQueryURL(query, steps, seName, GetSECountryLanguageOption(this, seName));
	}

	public String ExtractResultsFromPage(String content, String seName) throws Exception
	{
		int found = 0;
		String resultsNo = null;
		Pattern p = null;
	
		// Japanese, German, French and Italian match exact names, Spanish and Dutch use
		// startsWith, and every other name, including Askjeeves, Ask.co.uk and the sponsored
		// entry, falls to the English pattern.
		if ( seName.equals(kAskJPSEName) )
			p = GetNoResultsRegExJPPattern();
		else 
		if (seName.equals(kAskGermanySEName) )
			p = GetNoResultsRegExDEPattern();
		else if ( seName.equals(kAskFranceSEName) )
			p = GetNoResultsRegExFRPattern();
		else if ( seName.equals(kAskItalySEName) )
			p = GetNoResultsRegExITPattern();
		else if ( seName.startsWith(kAskESSEName) )
			p = GetNoResultsRegExESPattern();	   
		else if ( seName.startsWith(kAskNLSEName) )
			p = GetNoResultsRegExNLPattern();	   
		else
			p = GetNoResultsRegExPattern();
		
		// Only the first match counts; when nothing matches the method returns the string "0", not
		// null.
		Matcher m = p.matcher(content);
		if (m.find()) {
			String result = m.group(1);
			found = 1;
		    resultsNo = GetSearchResults(result);
		}
	
	  if (found != 0)
	    return resultsNo;
	  else 
	    return "0";
	}



	/**
	 * Gets the Query URL being passed !INTERNAL!
	 */
	public URL GetQueryURL(Query query, int steps, String seName, int searchOption)
		throws MalformedURLException, UnsupportedEncodingException
	{
		// The query is form-encoded in UTF-8, so "red shoes" becomes "red+shoes" before it is
		// placed after q=.
		String queryName = URLEncoder.encode (query.GetName (), kUTFEncoding);
	
		String queryURL = null;
	
		// Each branch builds the page-one URL when steps is 0; for any later step it returns
		// mNextPageURL as set by ExtractURLsFromPage. The default, sponsored and UK names are
		// matched ignoring case, the other editions case-sensitively.
		if (seName.compareToIgnoreCase("askjeeves") == 0 || seName.compareToIgnoreCase(kAskSponsored) == 0)
		{
			// Default and sponsored share one page-one URL, ignore searchOption and always add
			// jss=0.
			if (steps == 0)
	  		{
	   			// Ask.
		   		queryURL = kSEURL + "web?q=" + queryName + "&jss=0";
	  		}
	  		else
	 			queryURL = mNextPageURL;
		}
	  	else if (seName.compareToIgnoreCase("Ask.co.uk") == 0)
	  	{
			if (steps == 0)
	  		{
		    	queryURL = "http://www.ask.co.uk/web?q=" + queryName;
				// Option 0 adds jss=0, 1 adds nothing and 2 adds dm=ctry; any other value leaves
				// the bare query URL.
				switch (searchOption)
				{
		        	case 0:
		        		queryURL = queryURL + "&jss=0";
		        		break;
		            case 1:
		                break;
		        	case 2:
		        		queryURL = queryURL + "&dm=ctry";
		        		break;
				}
	  		}
	  		else
	 			queryURL = mNextPageURL;
	  	}
	  	else if (seName.compareTo(kAskItalySEName) == 0)
	  	{
	  		if (steps == 0)
	  		{
		    	queryURL = "http://it.ask.com/web?q=" + queryName;
		    	queryURL = queryURL + "&qsrc=0&o=0&dm=";
				// The dm value follows the option: 0 gives "all", 1 "lang", 2 "ctry", so option 2
				// ends the URL with dm=ctry; any other value leaves dm empty. The French, German,
				// Spanish and Dutch branches use the same mapping.
				switch (searchOption)
				{
		        	case 0:
		        		queryURL = queryURL + "all";
		        		break;
		            case 1:
		        		queryURL = queryURL + "lang";
		                break;
		        	case 2:
		        		queryURL = queryURL + "ctry";
		        		break;
				}
	  		}
	  		else
	 			queryURL = mNextPageURL;
	  	}
	  	else if (seName.compareTo(kAskFranceSEName) == 0)
	  	{
	  		if (steps == 0)
	  		{
	            queryURL = "http://fr.ask.com/web?q=" + queryName;
	            queryURL = queryURL + "&qsrc=0&o=0&dm=";
	            switch (searchOption)
	            {
	                case 0:
	                    queryURL = queryURL + "all";
	                    break;
	                case 1:
	                    queryURL = queryURL + "lang";
	                    break;
	                case 2:
	                    queryURL = queryURL + "ctry";
	                    break;
	            }
	  		}
	  		else
	 			queryURL = mNextPageURL;
	  	}	  	
	  	else if (seName.equals(kAskJPSEName))
	  	{
	  		// Ask.jp uses a fixed language parameter and ignores searchOption.
	  		if (steps == 0)
	  			queryURL = "http://ask.jp/web.asp?o=0&qsrc=3&ln=ja&q=" + queryName;
			else
				queryURL = mNextPageURL;
	  	}
	 	else if (seName.compareTo(kAskGermanySEName) == 0)
	  	{
	  		if (steps == 0)
	  		{
	  			// Germany sends qsrc=1 where Italy and France send qsrc=0.
	  			queryURL = "http://de.ask.com/web?q=" + queryName;
	  			queryURL = queryURL + "&qsrc=1&o=0&dm=";
				switch (searchOption)
				{
		        	case 0:
		        		queryURL = queryURL + "all";
		        		break;
		            case 1:
		        		queryURL = queryURL + "lang";
		        		break;
		        	case 2:
		        		queryURL = queryURL + "ctry";
		        		break;
				}
	  		}
	  		else
	 			queryURL = mNextPageURL;
	  	}
		else if (seName.compareTo(kAskESSEName) == 0 || seName.compareTo(kAskNLSEName) == 0)
	  	{
	  		if (steps == 0)
	  		{
	  			String kSEESNL;
	  			// Spain and the Netherlands share this branch and differ only in host; both add
	  			// l=dir before dm.
	  			if (seName.equals(kAskESSEName))
	  				kSEESNL = kSEURLES;
	  			else
	  				kSEESNL = kSEURLNL;
	  			queryURL = kSEESNL + "web?q=" + queryName;
		    	queryURL = queryURL + "&qsrc=1&o=0&l=dir&dm=";
				switch (searchOption)
				{
		        	case 0:
		        		queryURL = queryURL + "all";
		        		break;
		            case 1:
		        		queryURL = queryURL + "lang";
		        		break;
		        	case 2:
		        		queryURL = queryURL + "ctry";
		        		break;
				}
	  		}
	  		else
	 			queryURL = mNextPageURL;
	  	}
	 		
	  	// When steps is non-zero and mNextPageURL is empty or has no protocol, this constructor
	  	// throws MalformedURLException.
	  	return new URL(queryURL);
	}

	/**
	 * Keeps the first occurrence of each URL in order, e.g. [a, b, a, c] becomes [a, b, c]; the
	 * whole list passed in is deduplicated, not only the latest matches.
	 */
	private void RemoveDuplicateResults(ArrayList urls)
	{
		if (urls == null)
			return;
		
		HashSet urlSet = new HashSet();
		ArrayList urlList = new ArrayList();
		for (Iterator urlIter = urls.iterator(); urlIter.hasNext();)
		{
			String url = (String)urlIter.next();
			// The set records everything seen, while the list keeps the order a HashSet alone
			// would lose.
			if (!urlSet.contains(url))
				urlList.add(url);
			urlSet.add(url);
		}
		
		// Cleared and refilled rather than replaced, so the caller's own ArrayList object holds
		// the result.
		urls.clear();
		urls.addAll(urlList);
	}
	
	/**
	 * Extracts URLs from a result page. The URLs are returned in the array
	 * passed as a parameter.
	 * 
	 * Returns true if the last results page has been reached.
	 * 
	 * @param pageContent content of individual result page
	 * @param urls URLs matching criteria
	 *  
	 */	
	public boolean ExtractURLsFromPage(String pageContent, ArrayList urls, String seName) throws Exception
	{
		// Links are added first, then the next-page link is stored in mNextPageURL for the
		// following GetQueryURL call; the return says whether to stop, judged from the total size
		// of urls and that link.
		GetURLsFromPage(pageContent, urls, seName);
		mNextPageURL = GetNext(pageContent, seName);
		
		return IsLastPage(urls.size(), mNextPageURL, seName, false);
	}	
	
	/**
	 * Reads the search engine name. The search engine name is the unique
	 * identifier of the search engine.
	 * 
	 * @return search engine name
	 *  
	 */
	public String GetName()
	{
		// The group identifier, whichever sub-engine is in use.
		return kName;
	}
	
	/**
	 * Reads the search engine associated image.
	 * 
	 * @return associated image. Returns null if no image.
	 *  
	 */
	public ImageIcon GetImage(String seName)
	{
		// A null name means the group as a whole, whose image is loaded once into mImage; named
		// sub-engines are loaded from their registered path on first request and cached in
		// mImageObjects.
		if (seName == null)
		{
			// We probably are a GroupSE
			if (mImage == null)
				mImage = GetImageIcon("com/evdevel/awebrank/searchengine/askjeeves.gif");
			return mImage;	
		}
		
		String imagePath = mImagePaths.get(seName);
		ImageIcon image = (ImageIcon)mImageObjects.get(seName);
		
		if (image == null)
		{
			image = GetImageIcon(imagePath);
			mImageObjects.put(seName, image);
		}
		
		return image;		
	}
	
	/**
	 * Charset reported for pages; only Ask.jp link decoding uses UTF-8 instead.
	 */
	public String GetEncoding()
	{
		return "ISO-8859-1";
	}
	
	public String GetImageName(String seName)
	{
		return mImagePaths.get(seName);
	}
	
	/**
	 * Reads the steps for the next results page or for the alternate results page.
	 * 
	 * @param pageContent content of individual result page
	 * @return steps for the next results page or for the alternate results page.
	 *  
	 */
	public String GetNext(String pageContent, String seName) throws Exception
	{	  
		String next = "";
	
		// Each edition has its own localized next-link pattern; France and the default, UK and
		// sponsored names pass the capture through GetNextWithPrefix with a base address, the
		// others return it unchanged.
		if ( seName.equals(kAskItalySEName) )
			next = LastPage(pageContent, GetItNextRegExPattern());
		else if ( seName.equals(kAskFranceSEName) )
			next = GetNextWithPrefix("http://fr.ask.com/web", LastPage(pageContent, GetFrNextRegExPattern()));
		else if ( seName.equals(kAskGermanySEName) )
			next = LastPage(pageContent, GetDeNextRegExPattern());
		else if ( seName.equals(kAskJPSEName))
			next = LastPage(pageContent, GetJANextRegExPattern());
		else if ( (seName.compareToIgnoreCase("askjeeves") == 0) || 
				  (seName.compareToIgnoreCase("Ask.co.uk") == 0) || 
				  (seName.compareToIgnoreCase(kAskSponsored) == 0))		    
			next = GetNextWithPrefix("http://www.ask.com/web", LastPage(pageContent, GetNextRegExPattern()));
		else if ( seName.startsWith(kAskESSEName) )
			next = LastPage(pageContent, GetEsNextRegExPattern());
 		else if ( seName.startsWith(kAskNLSEName) )
			next = LastPage(pageContent, GetNLNextRegExPattern());
	  	else
	  		next = LastPage(pageContent, GetNextRegExPattern());
		
		// Null and empty both become "", so callers have one value meaning no next page.
		if (next == null || next.length() == 0)
	    	return "";
	  	else
		 	return next;
	}
	
	
	public void GetURLsFromPage(String content, ArrayList urls, String seName) throws Exception
	{
		// Askjeeves (exact case) and Ask.es use mRegEx, Ask.jp decodes its matches as UTF-8,
		// sponsored uses its own pattern, and every other name falls to mRegExUK, compiled from
		// the same kRegEx.
		if ( (seName.compareTo("Askjeeves") == 0) || (seName.equals(kAskESSEName)) )
	    	GetURLs(urls, content, GetRegExPattern(), "ISO-8859-1");
		else if (seName.equals(kAskJPSEName))
			GetURLs(urls, content, GetRegExJPPattern(), kUTFEncoding);
		else if (seName.equals(kAskSponsored))
		{
			GetURLs(urls, content, GetRegExSponsoredPattern(), "ISO-8859-1");
			// Only the sponsored list is deduplicated, and this runs after matching so it sees
			// every link now in urls.
			RemoveDuplicateResults(urls);
		}
		else
			GetURLs(urls, content, GetRegExPatternUK(), "ISO-8859-1");
	}
	
	public boolean IsLastPage(int numLinks, String next, String seName, boolean steppedLimit) throws Exception
	{
		// seName and steppedLimit are ignored; the decision rests only on the link count and the
		// next link.
		return IsLastPage(numLinks,next);
	}
	
	public String GetSubmissionURL(String seName)
	{
		return "http://ask.ineedhits.com/";
	}
	
	public String GetGroupParent(String seName)
	{
		// Every name except the exact "Askjeeves", unknown names included, reports "Askjeeves" as
		// its group parent.
		if (seName.equals("Askjeeves"))
			return null;
			
		return "Askjeeves";
	}
	
	public String GetDescriptionURL(String seName)
	{
		return "askjeeves.html";
	}

	public String GetImageURL(String seName)
	{
		return "askjeeves.gif";
	}
	
	private Pattern GetRegExPattern()
	{
		// Compiled on first call with DOTALL and CASE_INSENSITIVE so matches span line breaks and
		// ignore tag case; later calls get the cached static instance shared by all objects.
		if (mRegEx == null)
    	{
			// Compile regular expression
			mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mRegEx;
	}

	private Pattern GetRegExJPPattern()
	{
		if (mRegExJP == null)
		{
			// Compile regular expression
			mRegExJP = Pattern.compile(kRegExJP, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExJP;
	}
		
	private Pattern GetRegExSponsoredPattern()
	{
		if (mRegExSponsored == null)
		{
			// Compile regular expression
			mRegExSponsored = Pattern.compile(kRegExSponsored, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		return mRegExSponsored;
	}
		
	private Pattern GetRegExPatternUK()
	{
		// Same expression as mRegEx, but held in its own cache.
		if (mRegExUK == null)
    	{
			// Compile regular expression
			mRegExUK = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mRegExUK;
	}

	private Pattern GetNextRegExPattern()
	{
    	// The next-page getters follow the same lazy scheme; DOTALL matters most here, since each
    	// pattern must cross the whole page from its opening html tag.
    	if (mNextRegEx == null)
    	{
    		// Compile regular expression
    		mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNextRegEx;
	}

	private Pattern GetItNextRegExPattern()
	{
    	if (mItNextRegEx == null)
    	{
    		// Compile regular expression
    		mItNextRegEx = Pattern.compile(kItNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mItNextRegEx;
	}

	private Pattern GetJANextRegExPattern()
	{
    	if (mJANextRegEx == null)
    	{
    		// Compile regular expression
    		mJANextRegEx = Pattern.compile(kJANextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mJANextRegEx;
	}

	private Pattern GetFrNextRegExPattern()
	{
    	if (mFrNextRegEx == null)
    	{
    		// Compile regular expression
    		mFrNextRegEx = Pattern.compile(kFrNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mFrNextRegEx;
	}

	private Pattern GetDeNextRegExPattern()
	{
    	if (mDeNextRegEx == null)
    	{
    		// Compile regular expression
    		mDeNextRegEx = Pattern.compile(kDeNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mDeNextRegEx;
	}

	private Pattern GetEsNextRegExPattern()
	{
		if (mEsNextRegEx == null)
    	{
			// Compile regular expression
			mEsNextRegEx = Pattern.compile(kEsNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mEsNextRegEx;
	}

	private Pattern GetNLNextRegExPattern()
	{
		if (mNLNextRegEx == null)
    	{
			// Compile regular expression
			mNLNextRegEx = Pattern.compile(kNLNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNLNextRegEx;
	}

	private Pattern GetNoResultsRegExPattern()
	{
    	// The result-count getters cache one localized expression each, compiled on first use like
    	// the link patterns.
    	if (mNoResultsRegEx == null)
    	{
    		// Compile regular expression
    		mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegEx;
	}
	
	private Pattern GetNoResultsRegExJPPattern()
	{
    	if (mNoResultsRegExJP == null)
    	{
    		// Compile regular expression
    		mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegExJP;
	}
	
	private Pattern GetNoResultsRegExDEPattern()
	{
    	if (mNoResultsRegExDE == null)
    	{
    		// Compile regular expression
    		mNoResultsRegExDE = Pattern.compile(kNoResultsRegExDE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegExDE;
	}
	
	private Pattern GetNoResultsRegExFRPattern()
	{
    	if (mNoResultsRegExFR == null)
    	{
    		// Compile regular expression
    		mNoResultsRegExFR = Pattern.compile(kNoResultsRegExFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegExFR;
	}
	
	private Pattern GetNoResultsRegExITPattern()
	{
    	if (mNoResultsRegExIT == null)
    	{
    		// Compile regular expression
    		mNoResultsRegExIT = Pattern.compile(kNoResultsRegExIT, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegExIT;
	}
	
	private Pattern GetNoResultsRegExESPattern()
	{
    	if (mNoResultsRegExES == null)
    	{
    		// Compile regular expression
    		mNoResultsRegExES = Pattern.compile(kNoResultsRegExES, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegExES;
	}
	
	private Pattern GetNoResultsRegExNLPattern()
	{
    	// Dutch count pattern ends at whitespace rather than a closing tag, so group 1 is the lazy
    	// shortest text before the next space.
    	if (mNoResultsRegExNL == null)
    	{
    		// Compile regular expression
    		mNoResultsRegExNL = Pattern.compile(kNoResultsRegExNL, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    	}
    	return mNoResultsRegExNL;
	}

}
