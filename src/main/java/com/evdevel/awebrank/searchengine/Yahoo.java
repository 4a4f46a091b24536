/*
 * Builds search URLs for the Yahoo sub-engines and parses their result pages for result URLs, the
 * total result count and the next-page link. The constructor registers each sub-engine name in the
 * icon and property maps and fills the per-instance base-URL map. Each later step picks its
 * encoding, path, parameters or regular expression by name through long if-else chains. Paging is
 * a loop of GetQueryURL and ExtractURLsFromPage: index 0 is built from scratch, the parsed page's
 * next link is stored in mNextPageURL, and later indices fetch that link until IsLastPage reports
 * the end.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Provides all Yahoo-based engines: Yahoo web, Directory, Video, Sponsored, Mobile, Local and the
 * country sites. Each sub-engine is identified by a name string that keys mImagePaths, mProperties
 * and mCountryURLHash. The regex patterns are static and shared by all instances. The next-page
 * URL is per-instance state, so paging through one query must stay sequential on one instance.
 */
public class Yahoo extends SearchEngine implements ISearchEngine,ISearchEngineResults,ISearchEngine2,ISearchEngineParser,ISearchEngine3,ISubmitter, ISearchEnginePageN,ISearchEngineWithLocalSettings
                                                   ,ISearchEngine4, IUserAgent, ISearchEngineBan
{	private static final int kDefaultResultsPerPage = 10;
    /**
     * Cached block patterns that cut a page down to its web-results section before URL extraction.
     * Each one is compiled by its own getter further down.
     */
    private static Pattern mRegExOmitSharedResults; 
    private static Pattern mRegExOmitSharedResultsHK; 
    private static Pattern mRegExOmitSharedResultsPL;
	/**
	 * Returned by GetName. GetDisplayName1 also cuts the generic display prefix for country
	 * engines out of this text.
	 */
	private static final String kName = "Yahoo Engines";
	/**
	 * Used to encode the query for the tw and hk engines and to decode the Taiwan result URLs in
	 * GetURLsFromPage.
	 */
	private static final String kEncodingZHTW = "Big5";
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/yahoo.gif";
    
    /**
     * The leading "<html.*" is greedy, so the capture is the last matching link before the
     * next-button image.
     */
    private static final String kRegExYahooVideoNext =
        "<html.*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)(?:\"\\s+class=\"nbg\")*><img\\s+src=\"\\S+btn_next.gif";
    private static Pattern mRegExYahooVideoNext;
    private static final String kRegExYahooVideo =
        "<cite\\s+class=url><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|google)[.]\\S+?(?:/[*][*])|%26vidurl=)*(.*?)\"";
    private static Pattern mRegExYahooVideo;
  
    /**
     * The count is the token after "of" and needs trailing whitespace. For example "1 - 20 of
     * 5,000 results" gives "5,000".
     */
    private static final String kRegExNoResultsYahooVideo =
        "\\d+\\s+-\\s+\\d+\\s+of\\s+(.*?)\\s+";
    private static Pattern mRegExNoResultsYahooVideo;

    private static final String kRegExYahooDir =
        "<li>(?:<div>)*<a\\s+class=yschttl\\s+href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"";
    
    private static Pattern mRegExYahooDir;

    /**
     * Filled by GetRegExCountriesPattern. It is the default result-URL pattern for any country
     * engine without its own pattern.
     */
    private static Pattern mRegExCountries;

    /**
     * Unlike the plain "us" count pattern, "about" is required here. For example '<span
     * id="infotext"><p>1 - 10 of about 12,300 for' gives "12,300".
     */
    private static final String kRegExNoResultsYahooUnfiltered =
        "<span\\s+id=\"infotext\"><p>\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
    private static Pattern mRegExNoResultsYahooUnfiltered;

    /**
     * Accepts two link forms: a yschttl link with an id, or any link with a class and an href.
     * Redirect prefixes on the listed hosts are dropped. The capture stops at the first quote, '&'
     * or "%26".
     */
    private static final String kRegExCaFrDir =
        "(?:<li><a\\s+class=yschttl\\s+id=\"|<li><a\\s+class=\\S+\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|inktomi|imageinclude)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)";
    private static Pattern mRegExCaFrDir;
    
    private static final String kRegExJP =
    	"<li><div(?:\\s+class=\"\\S+\")*><a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)\"";
    private static Pattern mRegExJP;

    /**
     * Captures the raw href of a link that opens in a new window inside li and h3. No redirect
     * prefix is removed. The lazy "[^>]*?" keeps the target test inside the same tag.
     */
    private static final String kRegExCN = 
		"<li>\\s+<h3><a\\s+href=\"(.*?)\"[^>]*?target=\"_blank\">";
    private static Pattern mRegExCN;
    
    /**
     * The greedy "<html.*" makes group 1 the href of the last link with class "nxt" on the page.
     */
    private static final String kNextRegExCN =
		"<html.*href=\"(.*?)\"\\s+class=\"nxt\">";
    private static Pattern mNextRegExCN;
   
	private static Pattern mNextRegExCountries;
	private static Pattern mNextRegExCom;

	/**
	 * Has no greedy "<html.*" lead-in, so nothing in the pattern itself steers it to the last such
	 * link on the page. The quotes around the div id are optional.
	 */
	private static final String kNextRegExTW =
		"<div\\s+id=\"*yschnxtb\"*><big><a\\s+href=\"(.*?)\"><span>";
	private static Pattern mNextRegExTW;
    
	private static final String kNextRegExJP =
		"<html.*<big\\s+id=\"yschnxtb\"><a href=\"(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)\"><b>";
	private static Pattern mNextRegExJP;
	
	private static final String kNextRegExHK =
		"<div\\s+id=yschnxtb><big><a\\s+href=\"(?:\\S*http://\\S+[.](?:yahoo)[.]\\S+?(?:/[*][*]))*(.*?)\"";
	private static Pattern mNextRegExHK;
	
	/**
	 * Both fields are filled by getters that hold their pattern text inline rather than in a
	 * constant.
	 */
	private static Pattern mNoResultsRegEx;  
    private static Pattern mNoResultsRegExCountries;
    

    
    /**
     * The h1 inside yschinfo must be empty. The capture is all text between the result range and
     * the whitespace before "<strong>".
     */
    private static final String kNoResultsRegExTH =
        "<div\\s+id=yschinfo><h1></h1><p>\\d+\\s+-\\s+\\d+\\s+(.*?)\\s+<strong>";
    private static Pattern mNoResultsRegExTH;
    
    /**
     * The first strong element holds the shown range and the second holds the total. For example
     * "<strong>1-10</strong> of <strong>5,000</strong>" gives "5,000".
     */
    private static final String kNoResultsRegExJP =
        "<strong>\\d+\\S+1\\d+</strong>.*?<strong>(.*?)</strong>";
    private static Pattern mNoResultsRegExJP;
    
    /**
     * "\D+" skips the non-digit text after the class attribute, and the four dots drop the last
     * four characters before the closing tag. For example 'class="rn">abc1,234wxyz</span>' gives
     * "1,234".
     */
    private static final String kNoResultsRegExCN =
        "class=\"(?:rn|num)\">\\D+(.*?)....(?:</div>|</span>)";
    private static Pattern mNoResultsRegExCN;
    
    private static final String kNoResultsRegExTW =
        "</strong>.j.M...G..(.*?)..A.H.U..";
    private static Pattern mNoResultsRegExTW;
    
    
    /**
     * After the first "</strong>" the pattern skips a non-blank run, then a run of non-digits, and
     * captures up to the next whitespace. For example '<div id=yschinfo>x</strong>a b 500 ' gives
     * "500".
     */
    private static final String kNoResultsRegExHK =
        "<div\\s+id=yschinfo>.*?</strong>\\S+\\s+\\D+\\s+(.*?)\\s+";
    private static Pattern mNoResultsRegExHK;
            
    /**
     * "aproximadamente" is optional, and the count must be followed by para, de or sobre. For
     * example "<p>1 - 10 de aproximadamente 2.000 para" gives "2.000".
     */
    private static final String kNoResultsRegExBr =
        "<p>\\d+\\s+.*\\s+\\d+\\s+de\\s+(?:aproximadamente\\s+)*(.*?)\\s+(?:para|de|sobre)"; 
    private static Pattern mNoResultsRegExBr;

    /**
     * One lazy word slot sits between the range and the count. For example "<p>1 - 10 de 300 de"
     * gives "300".
     */
    private static final String kNoResultsRegExCt =
        "<p>\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+(.*?)\\s+de"; 
    private static Pattern mNoResultsRegExCt;

    /**
     * For example '<span id="infotext"><p>1 - 10 de aproximadamente 5.000 de <strong>' gives
     * "5.000".
     */
    private static final String kNoResultsRegExEs =
        "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)\\s+de\\s+<strong>"; 
    private static Pattern mNoResultsRegExEs;

    /**
     * For example '<span id="infotext"><p>1 - 10 von etwa 3.000 Treffer' gives "3.000", because
     * the capture ends at the first whitespace after the count.
     */
    private static final String kNoResultsRegExDe =
        "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+von\\s+etwa\\s+(.*?)\\s+"; 
    private static Pattern mNoResultsRegExDe;
    
    /**
     * For example '<span id="infotext"><p>1 - 10 sur environ 4,000 pour' gives "4,000".
     */
    private static final String kNoResultsRegExFr =
        "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+sur\\s+environ\\s+(.*?)\\s+pour"; 
    private static Pattern mNoResultsRegExFr;

    /**
     * For example '<span id="infotext"><p>1 - 10 di circa 1.200 per <strong>' gives "1.200".
     */
    private static final String kNoResultsRegExIt =
        "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+di\\s+circa\\s+(.*?)\\s+per\\s+<strong>"; 
    private static Pattern mNoResultsRegExIt;
    
    /**
     * For example '<p>1-10 de <span id="infototal">500</span>' gives "500".
     */
    private static final String kNoResultsRegExMx =
        "<p>\\d+\\-\\d+\\s+de\\s+<span\\s+id=\"infototal\">(.*?)</span>"; 
    private static Pattern mNoResultsRegExMx;

    /**
     * Group 1 is the text of an em element right after a closing a or div, or after "<br/>" and
     * whitespace. Highlight tags left inside it are removed later by ReplaceBInUrls.
     */
    private static final String kSponsored =
    	"(?:</a>|</div>|<br/>\\s+)<em>(.*?)</em>";
    private static Pattern mSponsored;

    /**
     * The leading tag group is optional here, so every em element on the page is captured.
     */
    private static final String kSponsoredJP =
    	"(?:</a>|</div>|<br/>\\s+)*<em>(.*?)</em>";
    private static Pattern mSponsoredJP;
    

    /**
     * Accepts only em elements that directly follow "</a>" or "</div>". The br form of the shared
     * pattern is left out.
     */
    private static final String kSponsoredMX =
    	"(?:</a>|</div>)<em>(.*?)</em>";
    private static Pattern mSponsoredMX;

	/**
	 * The capture is greedy and DOTALL, so group 1 runs from the heading to the end of the page.
	 */
	private static final String kExcludeMobileWebResultsRegEx =
		"<h2>Mobile\\s+Web\\s+Results(.*)";
	private static Pattern mExcludeMobileWebResultsRegEx;
	/**
	 * The greedy lead-in picks the last link whose label starts with "More", with " Mobile Web"
	 * optionally following it.
	 */
	private static final String kMobileNextRegEx =
		"<html.*<a\\s+href=\\s*\"(.*?)\">More(?:\\s+Mobile\\s+Web)*";
	private static Pattern mMobileNextRegEx;
    /**
     * A redirect prefix on the listed hosts is dropped from the front of the href. The capture
     * ends at a plain quote, at ";wap" plus text and a quote, or at "?tc-img=n" and a quote.
     */
    private static final String kMobileRegExUK = 
		"<div\\s+class=\"g\"><a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:ejoint|yahoo)[.]\\S+?(?:\\?url=|;url=|\\d+_[^\"]*?/|__/\\d+/))*(.*?)(?:\"|;wap\\S*\"|\\?tc-img=n\")>";
    private static Pattern mMobileRegExUK;
    /**
     * For example "(1 to 10 of 1234 )" gives "1234". The space before ")" is required.
     */
    private static final String kNoResultsRegExMobileUK =
		"\\(\\d+\\s+to\\s+\\d+\\s+of\\s+(.*?)\\s+\\)";
    private static Pattern mNoResultsRegExMobileUK;

	/**
	 * The mobile DE, IT, FR and ES next-link patterns differ only in the label word at the link's
	 * start. Each takes the last such link because of the greedy lead-in.
	 */
	private static final String kMobileDENextRegEx =
		"<html.*<a\\s+href=\\s*\"(.*?)\">Vor";
	private static Pattern mMobileDENextRegEx;
	/**
	 * For example "(1 bis 10 von 500 )" gives "500". The space before ")" is required.
	 */
	private static final String kNoResultsRegExMobileDE =
		"\\(\\d+\\s+bis\\s+\\d+\\s+von\\s+(.*?)\\s+\\)";
	private static Pattern mNoResultsRegExMobileDE;

	private static final String kMobileITNextRegEx =
		"<html.*<a\\s+href=\\s*\"(.*?)\">Altro";
	private static Pattern mMobileITNextRegEx;
	/**
	 * For example "(1 a 10 di 500 )" gives "500".
	 */
	private static final String kNoResultsRegExMobileIT =
		"\\(\\d+\\s+a\\s+\\d+\\s+di\\s+(.*?)\\s+\\)";
	private static Pattern mNoResultsRegExMobileIT;

	private static final String kMobileFRNextRegEx =
		"<html.*<a\\s+href=\\s*\"(.*?)\">Suiv";
	private static Pattern mMobileFRNextRegEx;
	/**
	 * The range separator is any single character. For example "(1 - 10 de 500 )" gives "500".
	 */
	private static final String kNoResultsRegExMobileFR =
		"\\(\\d+\\s+.\\s+\\d+\\s+de\\s+(.*?)\\s+\\)";
	private static Pattern mNoResultsRegExMobileFR;

	private static final String kMobileESNextRegEx =
		"<html.*<a\\s+href=\\s*\"(.*?)\">M.s";
	private static Pattern mMobileESNextRegEx;
	
    /**
     * Same host and redirect list as the CaFrDir pattern, but the link must follow "<li>" and a
     * div, and the capture ends at a quote followed by optional whitespace and ">".
     */
    private static final String kRegExRU =
    	"<li>\\s*<div><a\\s+class=yschttl\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|inktomi|imageinclude)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d))*(?:\\S+/[*])*(.*?)\"\\s*>";
    private static Pattern mRegExRU;
    
    /**
     * The h1 may hold any text. The capture runs from after the range to the whitespace before
     * "<strong>".
     */
    private static final String kNoResultsRegExRU =
    	"<div\\s+id=yschinfo><h1>.*?</h1><p>\\d+\\s+-\\s+\\d+\\s+(.*?)\\s+<strong>";
    private static Pattern mNoResultsRegExRU;
    
    
	/**
	 * Compiled by GetNextRegExRUPattern from inline text that is the same as the countries
	 * next-link pattern.
	 */
	private static Pattern mNextRegExRU;
	
	/**
	 * The yschnxtb wrapper is optional. The href may use single, double or no quotes, and the
	 * link's label must start with "Next".
	 */
	private static final String kNextRegExYahooIndia =
		"<html.*(?:<div id=yschnxtb><big>)*<a\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>Next";
	private static Pattern mNextRegExYahooIndia;
    
    /**
     * After the count come whitespace, one character and any text up to "</span>". For example
     * '<div id="info"><span>1 - 10 of about 7,000 | x</span>' gives "7,000".
     */
    private static final String kNoResultsRegExIN =
    	"<div\\s+id=\"info\"><span>\\d+\\s+.\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+.[^\"]*?</span>";
    private static Pattern mNoResultsRegExIN;
    
    /**
     * For example '<div id="info"><span>1 - 10 trong khong 900 -' gives "900".
     */
    private static final String kNoResultsRegExVN =
    	"<div\\s+id=\"info\"><span>\\d+\\s+-\\s+\\d+\\s+trong\\s+khong\\s+(.*?)\\s+\\-";
    private static Pattern mNoResultsRegExVN;
    
    /**
     * Whitespace is required right after "<p>". For example "<p> 1 - 10 of about 900 for" gives
     * "900".
     */
    private static final String kNoResultsRegExPL =
    	"<p>\\s+\\d+\\s+\\-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\s+for";
    private static Pattern mNoResultsRegExPL;
    
    /**
     * No spaces are allowed around the dash. For example '<span id="infotext">1-10 of <span
     * id="infototal">800</span>' gives "800".
     */
    private static final String kNoResultsRegExIE =
    	"<span\\s+id=\"infotext\">\\d+\\-\\d+\\s+of\\s+<span\\s+id=\"infototal\">(.*?)</span>";
    private static Pattern mNoResultsRegExIE;
    
    /**
     * For example '<div id="info"><span>1 - 10 dari sekitar 600 -' gives "600".
     */
    private static final String kNoResultsRegExID =
    	"<div\\s+id=\"info\"><span>\\d+\\s+-\\s+\\d+\\s+dari\\s+sekitar\\s+(.*?)\\s+\\-";
    private static Pattern mNoResultsRegExID;
    
    /**
     * Whitespace around the dash is optional. For example '<span id="infotext"><p>1-10 of about
     * 2,000 for <strong>' gives "2,000".
     */
    private static final String kNoResultsRegExUK =
    	"<span\\s+id=\"infotext\"><p>\\d+\\s*\\-\\s*\\d+\\s+of\\s+about\\s+(.*?)\\s+for\\s+<strong>";
    private static Pattern mNoResultsRegExUK;
    
	private static final String kRegExLocal = 
		"<span\\s+class=\"other_urls\">\\s+<a\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo|anrdoezrs)[.]\\S+?(?:/\\*\\*|%3Furl=))*(.*?)\"\\s+class=\"url\"\\s+rel=";
    private static Pattern mRegExLocal;
    
    
	/**
	 * The greedy lead-in picks the last link with class "yls-gl-pagarrow" whose label starts with
	 * "Next".
	 */
	private static final String kNextRegExYahooLocal =
		"<html.*href=\"(.*?)\"\\s+class=\"yls[-]gl[-]pagarrow\">Next";
	private static Pattern mNextRegExYahooLocal;

	/**
	 * Taiwan result pattern and the three mobile JP patterns. Each is filled by its getter further
	 * down.
	 */
	private static Pattern mRegExTaiwan;
    
	private static Pattern mOmitRegJPMobile;
	private static Pattern mRegJPMobile;
	
	private static Pattern mNextRegJPMobile;

	private static final String kNextRegExVietnam =
		"<html.*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/\\*\\*))*(.*?)\">Tip\\s+theo";
	private static Pattern mNextRegVietnam;
		
	/**
	 * Same form as the Vietnam pattern, but the label must be "Berikutnya".
	 */
	private static final String kNextRegExIndonesia =
		"<html.*href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:yahoo)[.]\\S+?(?:\\d+/\\*\\*))*(.*?)\">Berikutnya";
	private static Pattern mNextRegIndonesia;

    
    /**
     * These names are the keys into the icon, property and base-URL maps. Several of them, such as
     * the mobile and malaysia names, are not host names and get their base URL from elsewhere.
     */
    private static final String kYahooNorgeSEName = "no.search.yahoo.com";
    private static final String kIndiaSEName = "in.search.yahoo.com";
    private static final String kYahooMobile = "Yahoo.Mobile";
    private static final String kYahooMobileUK = "Yahoo.Mobile.UK";
    private static final String kYahooMobileDE = "Yahoo.Mobile.DE";
    private static final String kYahooMobileIT = "Yahoo.Mobile.IT";
    private static final String kYahooMobileFR = "Yahoo.Mobile.FR";
    private static final String kYahooMobileES = "Yahoo.Mobile.ES";
    private static final String kYahooMobileJP = "Yahoo.Mobile.JP";
    private static final String kYahooMobileJPAU = "Yahoo.Mobile.JP.au";
    private static final String kRusiaSEName = "ru.search.yahoo.com";
    private static final String kFinlandSEName = "fi.search.yahoo.com";
    private static final String kYahooUnfiltered = "yahoo.unfiltered";
    private static final String kMalaysiaSEName = "yahoo.malaysia";
    private static final String kSwitzerlandItaly = "chit.search.yahoo.com";
    private static final String kPhilipineSEName = "ph.search.yahoo.com";
 
 

    /**
     * Country code to result-count pattern. Static, but replaced by each constructor.
     */
    private static Hashtable mRegExResults; 
	
    /**
     * Results-per-page choices offered for every Yahoo engine.
     */
    private static int[] mPageOptions = new int[]{10, 15, 20, 30, 40, 100};

    /**
     * Engines missing here get "<country>.search.yahoo.com/search" as their base URL.
     */
    private HashMap mCountryURLHash = new HashMap();
    /**
     * Shared by au and nz in InitYahooHash. For those two engines GetQueryURLForPageN steps the
     * offset by 20 per page.
     */
    private static String kAU = "http://au.search.yahoo.com/search";
    /**
     * Used for both uk and ie in InitYahooHash.
     */
    private static String kUK = "http://uk.search.yahoo.com/search/ukie";
    /**
     * Used by both the Directory and pl.
     */
    private static String kYahooDir = "http://search.yahoo.com/search/dir";
    private static String kYahooUrl = "http://search.yahoo.com/search";
    /**
     * Mobile base URLs are hosts only. GetQueryURL adds the "/p/search" path, and GetNext puts the
     * host in front of the relative next links.
     */
    private static String kYahooMobileUrl = "http://us.m.yahoo.com";
    private static String kYahooMobileUKUrl = "http://uk.wap.yahoo.com";
    private static String kYahooMobileDEUrl = "http://de.wap.yahoo.com";
    private static String kYahooMobileITUrl = "http://it.wap.yahoo.com";
    private static String kYahooMobileFRUrl = "http://fr.wap.yahoo.com";
    private static String kYahooMobileESUrl = "http://es.wap.yahoo.com";
    private static String kYahooMobileJPUrl = "http://ws.mobile.yahoo.co.jp";
    private static String kYahooVideoUrl = "http://video.yahoo.com/video/search";
    private static String kRU = "http://ru.search.yahoo.com/";
    private static String kFI = "http://fi.search.yahoo.com/";
    
    /**
     * Icon for engines without their own flag. It is also used for a null name in GetImage and for
     * every locale in GetSubSearchEngineList.
     */
    private static final String kImagePathYahoo = "com/evdevel/awebrank/searchengine/yahoo.gif"; 
    
    
    /**
     * Prefix of every locale key. The chains use startsWith on it, so every "yahoo.local.<name>"
     * key takes the local branches.
     */
    private static final String kYahooLocal = "yahoo.local";
    /**
     * Null until the first AddSearchEngineLocale call.
     */
    private Hashtable mLocales;
	
	/**
	 * InitHashRegEx runs first and InitYahooHash last. Every name that should be listed needs an
	 * mImagePaths entry, and every name that is queried needs an mProperties entry. The property
	 * getters do not check for null.
	 */
	public Yahoo()
	{	InitHashRegEx(); 
		
		// Names put straight into mImagePaths need a matching mProperties entry further down. The
		// AddSubSearchEngine calls below carry icon, language, country, two flags and category in
		// one call.
		mImagePaths.put("Yahoo.Video", kImagePathYahoo);
		mImagePaths.put("Yahoo", kImagePathYahoo);  
		mImagePaths.put("Yahoo.Directory", kImagePathYahoo); 
		// pl uses its own flag icon. Its property entry further down gives it the "dir" category.
		mImagePaths.put("pl.search.yahoo.com", "com/evdevel/awebrank/searchengine/pl.gif");
		mImagePaths.put("nl.search.yahoo.com", "com/evdevel/awebrank/searchengine/nl.gif"); 
		mImagePaths.put("ch.search.yahoo.com", "com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("chfr.search.yahoo.com", "com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("ct.search.yahoo.com", kImagePathYahoo);
		mImagePaths.put("tw.search.yahoo.com", "com/evdevel/awebrank/searchengine/tw.gif");
		mImagePaths.put("fr.search.yahoo.com", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("de.search.yahoo.com", "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("it.search.yahoo.com", "com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("es.search.yahoo.com", "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("uk.search.yahoo.com", "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("ie.search.yahoo.com", "com/evdevel/awebrank/searchengine/ie.gif");
		mImagePaths.put("sg.search.yahoo.com", "com/evdevel/awebrank/searchengine/sg.gif");
		mImagePaths.put("ar.search.yahoo.com", "com/evdevel/awebrank/searchengine/ar.gif");
		mImagePaths.put("br.busca.yahoo.com", "com/evdevel/awebrank/searchengine/br.gif");
		mImagePaths.put("ca.search.yahoo.com", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("cf.search.yahoo.com", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("cf.search.yahoo.com.dir", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("mx.search.yahoo.com", "com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("Yahoo.sponsored.mx", "com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("au.search.yahoo.com", "com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("nz.search.yahoo.com", "com/evdevel/awebrank/searchengine/nz.gif");
		mImagePaths.put("hk.search.yahoo.com", "com/evdevel/awebrank/searchengine/hk.gif");
		mImagePaths.put("search.yahoo.co.jp", "com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put("cn.websearch.yahoo.com", "com/evdevel/awebrank/searchengine/cn.gif");
		mImagePaths.put("at.search.yahoo.com", "com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("dk.search.yahoo.com", "com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("Yahoo.sponsored.de", "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("Yahoo.sponsored.fr", "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("Yahoo.sponsored.es", "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("Yahoo.sponsored.it", "com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("Yahoo.sponsored.uk", "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("Yahoo.sponsored.ca", "com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("Yahoo.sponsored.at", "com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("Yahoo.sponsored.dk", "com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("Yahoo.sponsored.au", "com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("Yahoo.sponsored", "com/evdevel/awebrank/searchengine/us.gif");
		mImagePaths.put("se.yahoo.com", "com/evdevel/awebrank/searchengine/se.gif");
		mImagePaths.put("Yahoo.sponsored.jp", "com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put(kYahooNorgeSEName, "com/evdevel/awebrank/searchengine/no.gif");
		mImagePaths.put(kIndiaSEName, "com/evdevel/awebrank/searchengine/in.gif");
		mImagePaths.put("vn.search.yahoo.com", "com/evdevel/awebrank/searchengine/vn.gif");
		mImagePaths.put("th.search.yahoo.com", "com/evdevel/awebrank/searchengine/th.gif");
		mImagePaths.put(kRusiaSEName, "com/evdevel/awebrank/searchengine/ru.gif");
		mImagePaths.put(kYahooMobile, kImagePathYahoo);
		
		           
		// SearchEngineProperties keeps these arrays by reference and its getters return them as
		// they are. Arrays such as ctUS, lnEng, ctMx, lnGer and lnFr are shared by several
		// engines, so writing into a returned array changes all of them.
		String[] lnEng = {"en"};  
		String[] ctUS = {"us"};
		// The two booleans are, in order, search-in-country and search-in-language. "Yahoo" allows
		// neither.
		mProperties.put("Yahoo", new SearchEngineProperties(ctUS, lnEng, "gen", false, false));  
		mProperties.put("Yahoo.Directory", new SearchEngineProperties(ctUS, lnEng, "gen", false, false));  
		
		String[] lnEs= {"es"};
		String[] ctCt = {"ct"};
		
		mProperties.put("ct.search.yahoo.com", new SearchEngineProperties(ctCt, lnEs, "gen", false, false));
		
		String[] lnFr = {"fr"};
		String[] ctFr = {"fr"};
		mProperties.put("fr.search.yahoo.com",new SearchEngineProperties(ctFr, lnFr, "gen", true, true));

		String[] lnGer = {"de"};
		String[] ctGer = {"de"};
		mProperties.put("de.search.yahoo.com", new SearchEngineProperties(ctGer, lnGer, "gen", true, true));
	
		String[] lnIt = {"it"};
		String[] ctIt = {"it"};
		// it allows a language restriction but not a country one.
		mProperties.put("it.search.yahoo.com", new SearchEngineProperties(ctIt, lnIt, "gen", false, true));
	
		String[] lnEs2 = {"es"};
		String[] ctEs2 = {"es"};
		mProperties.put("es.search.yahoo.com", new SearchEngineProperties(ctEs2, lnEs2, "gen", true, true));
 
		String[] lnUK = {"en"};
		String[] ctUK = {"uk"};
		mProperties.put("uk.search.yahoo.com", new SearchEngineProperties(ctUK, lnUK, "gen", true, false));
		
		String[] lnSG = {"en"};
		String[] ctSG = {"sg"};
		mProperties.put("sg.search.yahoo.com", new SearchEngineProperties(ctSG, lnSG, "gen", false, false));  
		
		String[] lnAR = {"es"};
		String[] ctAR = {"ar"};
		mProperties.put("ar.search.yahoo.com", new SearchEngineProperties(ctAR, lnAR, "gen", true, true));   
		
		String[] lnBR = {"pt"};
		String[] ctBR = {"br"};
		// br allows only a language restriction. GetQueryURL adds no parameter for br under option
		// 0.
		mProperties.put("br.busca.yahoo.com", new SearchEngineProperties(ctBR, lnBR, "gen", false, true));  
		  
		String[] lnCa = {"en"};
		String[] ctCa = {"ca"};
		mProperties.put("ca.search.yahoo.com", new SearchEngineProperties(ctCa, lnCa, "gen", true, false));   
		
		String[] lnMx = {"es"};
		String[] ctMx = {"mx"};
		mProperties.put("mx.search.yahoo.com", new SearchEngineProperties(ctMx, lnMx, "gen", true, true));
		// The sponsored mx engine shares the mx arrays but has the "ppp" category and neither
		// restriction flag.
		mProperties.put("Yahoo.sponsored.mx", new SearchEngineProperties(ctMx, lnMx, "ppp", false, false));
		
		String[] lnAu = {"en"};
		String[] ctAu = {"au"};
		mProperties.put("au.search.yahoo.com", new SearchEngineProperties(ctAu, lnAu, "gen", true, false));    
		
		// hk is marked zh-TW, but GetQueryURL's option 1 branch for hk asks for both Chinese
		// variants anyway.
		String[] lnHkChi = {"zh-TW"};
		String[] ctHk = {"hk"};
		mProperties.put("hk.search.yahoo.com", new SearchEngineProperties(ctHk, lnHkChi, "gen", true, true));	 
		
		String[] lnJp = {"ja"};
		String[] ctJp = {"jp"};
		mProperties.put("search.yahoo.co.jp", new SearchEngineProperties(ctJp, lnJp, "gen", false, true));  
		
		String[] lnCnChi = {"zh-CN"};
		String[] ctCn = {"cn"};
		mProperties.put("cn.websearch.yahoo.com", new SearchEngineProperties(ctCn, lnCnChi, "gen", false, true));    
		
		String[] lnTwChi = {"zh-TW"};
		String[] ctTw = {"tw"};
		mProperties.put("tw.search.yahoo.com", new SearchEngineProperties(ctTw, lnTwChi, "gen", true, false));   

		String[] lnPl = {"en"};
		String[] ctPl = {"pl"};
		// pl has category "dir" and language "en" with country "pl".
		mProperties.put("pl.search.yahoo.com", new SearchEngineProperties(ctPl, lnPl, "dir", false, false));    

		String[] lnNl = {"nl"};
		String[] ctNl = {"nl"};
		mProperties.put("nl.search.yahoo.com", new SearchEngineProperties(ctNl, lnNl, "gen", false, true));     
		
		String[] lnIe = {"en"};
		String[] ctIe = {"ie"};
		mProperties.put("ie.search.yahoo.com", new SearchEngineProperties(ctIe, lnIe, "gen", true, false));	    
		
		String[] lnNz = {"en"};
		String[] ctNz = {"nz"};
		mProperties.put("nz.search.yahoo.com", new SearchEngineProperties(ctNz, lnNz, "gen", true, false));	     
		
		String[] lnAt = {"de"};
		String[] ctAt = {"at"};
		mProperties.put("at.search.yahoo.com", new SearchEngineProperties(ctAt, lnAt, "gen", true, true));   
		
		String[] lnDk = {"da"};
		String[] ctDk = {"dk"};
		mProperties.put("dk.search.yahoo.com", new SearchEngineProperties(ctDk, lnDk, "gen", false, true));	    
		
		String[] ln_Au_Ger = {"de"};
		String[] ct_Au_Ger = {"de"};
		mProperties.put("Yahoo.sponsored.de", new SearchEngineProperties(ct_Au_Ger, ln_Au_Ger, "ppp", false, true));  

		String[] ln_Au_Fr = {"fr"};
		String[] ct_Au_Fr = {"fr"};
		mProperties.put("Yahoo.sponsored.fr", new SearchEngineProperties(ct_Au_Fr, ln_Au_Fr, "ppp", true, true));  
		
		String[] ln_Au_Es = {"es"};
		String[] ct_Au_Es = {"es"};
		mProperties.put("Yahoo.sponsored.es", new SearchEngineProperties(ct_Au_Es, ln_Au_Es, "ppp", true, true));  

		String[] ln_Au_It = {"it"};
		String[] ct_Au_It = {"it"};
		mProperties.put("Yahoo.sponsored.it", new SearchEngineProperties(ct_Au_It, ln_Au_It, "ppp", false, true));  
		
		String[] ln_Au_UK = {"en"};
		String[] ct_Au_UK = {"uk"};
		mProperties.put("Yahoo.sponsored.uk", new SearchEngineProperties(ct_Au_UK, ln_Au_UK, "ppp", true, false));  
		
		String[] ln_Au_Ca = {"en"};
		String[] ct_Au_Ca = {"ca"};
		mProperties.put("Yahoo.sponsored.ca", new SearchEngineProperties(ct_Au_Ca, ln_Au_Ca, "ppp", true, false));  

		String[] ln_Au_At = {"de"};
		String[] ct_Au_At = {"at"};
		mProperties.put("Yahoo.sponsored.at", new SearchEngineProperties(ct_Au_At, ln_Au_At, "ppp", true, true));  
		
		String[] ln_Au_Dk = {"da"};
		String[] ct_Au_Dk = {"dk"};
		mProperties.put("Yahoo.sponsored.dk", new SearchEngineProperties(ct_Au_Dk, ln_Au_Dk, "ppp", false, true));  
		
		String[] ln_Au_Au = {"en"};
		String[] ct_Au_Au = {"au"};
		mProperties.put("Yahoo.sponsored.au", new SearchEngineProperties(ct_Au_Au, ln_Au_Au, "ppp", true, false));  
		
		
		String[] ln_Fr_Ca = {"fr"};
		String[] ct_Fr_Ca = {"ca"};
		// The web and directory engines for French Canada share one pair of arrays.
		// GetDisplayName1 tells them apart by appending " Directory" to the .dir name.
		mProperties.put("cf.search.yahoo.com", new SearchEngineProperties(ct_Fr_Ca, ln_Fr_Ca, "gen", true, false));
		mProperties.put("cf.search.yahoo.com.dir", new SearchEngineProperties(ct_Fr_Ca, ln_Fr_Ca, "dir", false, false));
		mProperties.put("Yahoo.sponsored", new SearchEngineProperties(ctUS, lnEng, "ppp", false, false));
		
		String[] lnSv= {"sv"};
		String[] ctSe = {"se"};
		mProperties.put("se.yahoo.com", new SearchEngineProperties(ctSe, lnSv, "gen", false, true));	 
		
		String[] ln_Au_JP = {"ja"};
		String[] ct_Au_JP = {"jp"};
		mProperties.put("Yahoo.sponsored.jp", new SearchEngineProperties(ct_Au_JP, ln_Au_JP, "ppp", false, false));
		
		String[] lnNorg = {"no"};
		String[] ctNorge = {"no"};
		mProperties.put(kYahooNorgeSEName, new SearchEngineProperties(ctNorge, lnNorg, "gen", false, true));      
	
		// India uses "in" as both its language and its country code.
		String[] lnIndia = {"in"};
		String[] ctIndia = {"in"};
		mProperties.put(kIndiaSEName, new SearchEngineProperties(ctIndia, lnIndia, "gen", true, false));      
		
			
		String[] lnVnd = {"vi"};
		String[] ctVnd = {"vn"};
		mProperties.put("vn.search.yahoo.com", new SearchEngineProperties(ctVnd, lnVnd, "gen", true, false));  

		mProperties.put("Yahoo.Video", new SearchEngineProperties(ctUS, lnEng, "gen", false, false));

		 
		String[] ctSw = {"ch"};
		// The two Swiss engines share ctSw and reuse the German and French language arrays.
		// GetDisplayName1 appends the language name to tell them apart.
		mProperties.put("ch.search.yahoo.com", new SearchEngineProperties(ctSw, lnGer, "gen", true, true));	
		mProperties.put("chfr.search.yahoo.com", new SearchEngineProperties(ctSw, lnFr, "gen", true, true));

		
		String[] lnThai = {"th"};
		String[] ctThai = {"th"};
		mProperties.put("th.search.yahoo.com", new SearchEngineProperties(ctThai, lnThai, "gen", true, false));  
		
		String[] lnRusian = {"ru"};
		String[] ctRu = {"ru"};
		mProperties.put("ru.search.yahoo.com", new SearchEngineProperties(ctRu, lnRusian, "gen", true, false));	 

		mProperties.put(kYahooMobile, new SearchEngineProperties(ctUS, lnEng, "gen", false, false));
		
		// The argument order is name, icon, language, country, two boolean flags, category. Every
		// call here passes kGen as the category.
		AddSubSearchEngine(kFinlandSEName, "com/evdevel/awebrank/searchengine/fi.gif", "fi", "fi", false, true, kGen);

		// mobile
		AddSubSearchEngine(kYahooMobileUK, "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", false, false, kGen);	
		AddSubSearchEngine(kYahooMobileDE, "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, kGen);	
		AddSubSearchEngine(kYahooMobileIT, "com/evdevel/awebrank/searchengine/it.gif", "it", "it", false, false, kGen);	
		AddSubSearchEngine(kYahooMobileFR, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, kGen);	
		AddSubSearchEngine(kYahooMobileES, "com/evdevel/awebrank/searchengine/es.gif", "es", "es", false, false, kGen);	
		// Both mobile JP variants share the jp icon and settings. They differ only in display name
		// and user agent.
		AddSubSearchEngine(kYahooMobileJP, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kGen);	
		AddSubSearchEngine(kYahooMobileJPAU, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kGen);	
		
		
		// id allows the first boolean flag only.
		AddSubSearchEngine("id.search.yahoo.com", "com/evdevel/awebrank/searchengine/id.gif", "id", "id", true, false, kGen);	

		// Unfiltered is registered under country "us". ExtractResultsFromPage gives it its own
		// count pattern before any country lookup.
		AddSubSearchEngine(kYahooUnfiltered, "com/evdevel/awebrank/searchengine/yahoo.gif", "en", "us", false, false, kGen);
		AddSubSearchEngine(kMalaysiaSEName, "com/evdevel/awebrank/searchengine/my.gif", "ms", "my", true, false, kGen);
		// chit has country "ch", so GetDisplayName1 appends the Italian language name the same way
		// it does for ch and chfr.
		AddSubSearchEngine(kSwitzerlandItaly, "com/evdevel/awebrank/searchengine/it.gif", "it", "ch", true, true, kGen);
		AddSubSearchEngine(kPhilipineSEName, "com/evdevel/awebrank/searchengine/ph.gif", "es", "ph", true, false, kGen);

		// Fills the name-to-base-URL map used by GetQueryURL and GetNext.
		InitYahooHash();  
	}
	
	/**
	 * Run after construction, once the constructor has filled mImagePaths and mProperties. Both
	 * maps are handed over as they are.
	 */
	public void Init()
	{
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	/**
	 * Takes the first language and country of the engine. A name with no mProperties entry throws
	 * inside GetLanguage before the display name is built.
	 */
	public String GetDisplayName(String aSearchEngineName)
	{	return AddLanguageCountryToDisplayName(GetDisplayName1(aSearchEngineName), aSearchEngineName,
							GetLanguage(aSearchEngineName)[0], GetCountry(aSearchEngineName)[0]);
	}
	
	/**
	 * Checks the fixed names first. The final fallback derives the name from kName plus the
	 * country, and adds the language for ca and ch.
	 */
	public String GetDisplayName1(String aSearchEngineName){
		
		// Fixed names are compared with equals. They must be checked before the generic
		// dotted-name branch at the end, which would otherwise derive a country-based name for
		// them.
		if(aSearchEngineName.equals(kYahooMobile))
			return "Yahoo Mobile";
		
		if(aSearchEngineName.equals(kYahooMobileUK))
			return "Yahoo Mobile UK";
		if(aSearchEngineName.equals(kYahooMobileDE))
			return "Yahoo Mobile Germany";
		if(aSearchEngineName.equals(kYahooMobileIT))
			return "Yahoo Mobile Italy";
		if(aSearchEngineName.equals(kYahooMobileFR))
			return "Yahoo Mobile France";
		if(aSearchEngineName.equals(kYahooMobileES))
			return "Yahoo Mobile Spain";
		if(aSearchEngineName.equals(kYahooMobileJP))
			return "Yahoo Mobile Japan |DoCoMo|";
		if(aSearchEngineName.equals(kYahooMobileJPAU))
			return "Yahoo Mobile Japan |au|";
		
		
		// Every sponsored engine, including plain "Yahoo.sponsored", goes through the two-argument
		// GetDisplayName with its first country code.
		if(aSearchEngineName.startsWith("Yahoo.sponsored")){
			return GetDisplayName("Yahoo Sponsored Results", GetCountry(aSearchEngineName)[0]);
			 
		}
	 
		if(aSearchEngineName.equals("Yahoo.Video"))
			return "Yahoo Video";
		
		if(aSearchEngineName.equals(kYahooUnfiltered))
			return "Yahoo Unfiltered";
		
		// The name must be registered through AddSearchEngineLocale. Otherwise mLocales or its
		// entry is null and this throws.
		if(aSearchEngineName.startsWith(kYahooLocal)){
			
			LocalObject localObject = (LocalObject)mLocales.get(aSearchEngineName);
			
			return "Yahoo Local " + localObject.GetName() ;
		}
		
		if(aSearchEngineName.equals("Yahoo.Directory") ) 
			return "Yahoo Directory";
		
		String seName = null;
		
		// kName does not start with a space, so seName is the text before the first space:
		// "Yahoo".
		if(kName.startsWith(" ") == true)
		   seName = kName.substring(1);
		else
		   seName = kName.substring(0,kName.indexOf(" ") );
		
		String engine = null;
		
		// Dotted names get the generic name with the country. A name without a dot is shown as it
		// is.
		if(aSearchEngineName.indexOf(".") != -1)
		   engine = GetDisplayName(seName, GetCountry(aSearchEngineName)[0]);
		else
		   engine = aSearchEngineName; 
		 
		// This runs for every name that reaches it, dotted or not. Each such name therefore needs
		// an mProperties entry, or GetCountry's null makes the [0] throw.
		String countryCode = GetCountry(aSearchEngineName)[0];
		
		// ca and ch have one engine per language, so the language name from the resource bundle is
		// appended. For example the "language.fr" key is used for cf.search.yahoo.com.
		if(countryCode.compareTo("ca") == 0){
			
			ResourceBundle resourceBundle = SearchEngine.GetResourceBundle();
			
			// For cf.search.yahoo.com this is the generic "Yahoo" name for ca, a space, and the
			// bundle text under "language.fr". The .dir variant then gets " Directory" after that.
			String DN_ca_fr = engine + " "+ resourceBundle.getString("language." + GetLanguage(aSearchEngineName)[0]);
			
		if(aSearchEngineName.equals("cf.search.yahoo.com.dir") == true )
			
			 DN_ca_fr += " Directory";
		
			 engine = DN_ca_fr;
			
		}
		else if(countryCode.compareTo("ch") == 0){
			
			ResourceBundle resourceBundle = SearchEngine.GetResourceBundle();
			
			// chfr gets the "language.fr" text and chit the "language.it" text appended.
			engine = engine + " "+ resourceBundle.getString("language." + GetLanguage(aSearchEngineName)[0]);
		}
		
		
		return engine;
	  
	}
	
	/**
	 * The name must be in mProperties. The value is the category given there, such as "gen", "dir"
	 * or "ppp".
	 */
	public String GetCategory(String aSearchEngineName)
	{	SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getCategory();
	}
	
	/**
	 * Like GetCategory, this throws for a name without an mProperties entry.
	 */
	public String[] GetLanguage(String aSearchEngineName)
	{	SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.getLanguage();
	}
	
	/**
	 * The only property getter that tolerates an unknown name, and it returns null for one.
	 */
	public String[] GetCountry(String aSearchEngineName)
	{	SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		if(prop == null)
			return null;
		return prop.getCountry();
	}
	
	/**
	 * Throws for an unknown name, as GetLanguage does.
	 */
	public boolean GetSearchInCountry(String aSearchEngineName)
	{	SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInCountry();
	}
	
	/**
	 * Throws for an unknown name, as GetLanguage does.
	 */
	public boolean GetSearchInLanguage(String aSearchEngineName)
	{	SearchEngineProperties prop = mProperties.get(aSearchEngineName);
		return prop.isSearchInLanguage();
	}
	
	/**
	 * The list is built once and cached. Locales added after the first call never appear in it.
	 * Each locale is registered with the default image and en/us settings. The order is the image
	 * map's enumeration order.
	 */
	public ArrayList GetSubSearchEngineList()
	{	
		if(mSubSearchEngineList == null){
			
			if(mLocales != null){
				
				Iterator localKeys = mLocales.keySet().iterator();
				
				while(localKeys.hasNext()){
					
					String key = (String)localKeys.next();
					
					// The icon entry is what puts the locale into the enumeration below, since the
					// list is built from the mImagePaths keys only.
					mImagePaths.put(key, kImagePathYahoo);
					
					AddSubSearchEngine(key, kImagePathYahoo, "en", "us", false, false, kGen);
					
				}
			}
			
			mSubSearchEngineList = new ArrayList();
			// A name that is only in mProperties, with no icon entry, never appears in the list.
			Enumeration keys = mImagePaths.keys();
			while(keys.hasMoreElements())
				mSubSearchEngineList.add(keys.nextElement());
		}
		
		return mSubSearchEngineList;
	}
	
	/**
	 * The name may carry an encoded option. When it does not decode, the name is used as it is
	 * with option 0.
	 */
	public java.net.URL GetQueryURLForPageN1(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException,UnsupportedEncodingException
	{
    	final SENameOption senameOption = GetSearchEngineNameAndSearchOption(aSearchEngineName);
    	// With no option encoded in the name, option 0 is used, which means the whole web where
    	// the engine honours options.
    	return GetQueryURLForPageN(aQuery, aPageNumber,
    			senameOption == null ? aSearchEngineName : senameOption.mSEName, senameOption == null ? 0 : senameOption.mOption);
	}

	/**
	 * Takes the option stored for this engine from SearchEngine.
	 */
	public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName) throws MalformedURLException,UnsupportedEncodingException
	{
		// The option is the country/language choice stored for this engine. It is passed on to the
		// four-argument overload.
		final int langCtryOption = SearchEngine.GetSECountryLanguageOption(this, aSearchEngineName);
		return GetQueryURLForPageN(aQuery, aPageNumber, aSearchEngineName, langCtryOption);
	}

	public java.net.URL GetQueryURLForPageN(Query aQuery, int aPageNumber, String aSearchEngineName, int aCountryLanguageOption) throws MalformedURLException,UnsupportedEncodingException
	{
		// Builds the first-page URL with aForPageN set, then only appends the offset. This works
		// because page index 0 never touches mNextPageURL.
		URL startUrl = GetQueryURL(aQuery, 0, aSearchEngineName, aCountryLanguageOption, true);
		// Passes a null URL straight on, without adding the offset.
		if (startUrl == null) return null;
		String strURL = startUrl.toString();
		// The offset "b" is 1-based. au, nz and hk step by 20 per page, so page 3 gives b=41. All
		// others step by 10, so page 3 gives b=21. aPageNumber must be at least 1; page 1 always
		// gives b=1.
		if(aSearchEngineName.compareTo("au.search.yahoo.com") == 0 || aSearchEngineName.compareTo("nz.search.yahoo.com") == 0)
			strURL += "&b=" + ((aPageNumber - 1) * 20 + 1);
		else if(aSearchEngineName.compareTo("hk.search.yahoo.com") == 0)
			strURL += "&b=" + ((aPageNumber - 1) * 20 + 1) + "&pnum=" + aPageNumber;
		else strURL += "&b=" + ((aPageNumber - 1) * 10 + 1);
		return new URL(strURL);
	}

	/**
	 * Uses 10 results per page for every engine.
	 */
	public int GetPageAproximationForPosition(int aPosition)
	{
		// For example position 25 is looked up with 10 per page, even for au, nz and hk, which
		// GetQueryURLForPageN steps by 20.
		return GetPageAproximationForPosition(aPosition, kDefaultResultsPerPage);
	}
	
	/**
	 * Same decoding as GetQueryURLForPageN1, but it builds a plain query URL rather than a page-N
	 * URL.
	 */
	public java.net.URL GetQueryURL1(Query aQuery, int aPageIdx, String aSearchEngineName) throws MalformedURLException,UnsupportedEncodingException		       
	{
    	final SENameOption senameOption = GetSearchEngineNameAndSearchOption(aSearchEngineName);
    	// Passes false for aForPageN, unlike GetQueryURLForPageN1.
    	return GetQueryURL(aQuery, aPageIdx, senameOption == null ? aSearchEngineName : senameOption.mSEName,
    			senameOption == null ? 0 : senameOption.mOption, false);
	}

	public java.net.URL GetQueryURL(Query aQuery, int aPageIdx, String aSearchEngineName) throws MalformedURLException,UnsupportedEncodingException		       
	{
    	final int langCtryOption = SearchEngine.GetSECountryLanguageOption(this, aSearchEngineName);
    	// Passes false for aForPageN, unlike GetQueryURLForPageN.
    	return GetQueryURL(aQuery, aPageIdx, aSearchEngineName, langCtryOption, false);
	}
	
	
	/**
	 * Builds the query URL for one sub-engine. Only page index 0 is built from scratch. Any other
	 * index reuses mNextPageURL, which is only set by ExtractURLsFromPage or GetNext. A page must
	 * therefore be parsed before the following one is requested, or the previous link is fetched
	 * again.
	 */
	public URL GetQueryURL(Query aQuery, int aPageIdx, String aSearchEngineName,
	    	final int aCountryLanguageOption, final boolean aForPageN) throws MalformedURLException,UnsupportedEncodingException
	{
		// Holds the encoded query. Some branches splice it a second time further down, after their
		// own path.
		String query = null;
		
		// tw and hk send the query in Big5 and say so with ei=Big5. ru adds an explicit ei=UTF-8.
		// Mobile JP uses Shift_JIS and adds no ei. If the JVM lacks the charset, URLEncoder throws
		// UnsupportedEncodingException.
		if(aSearchEngineName.compareTo("tw.search.yahoo.com") == 0 || aSearchEngineName.compareTo("hk.search.yahoo.com") == 0)
			query = URLEncoder.encode(aQuery.GetName(), kEncodingZHTW) + "&ei=" + kEncodingZHTW;
		else
		if(aSearchEngineName.compareTo("ru.search.yahoo.com") == 0)
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8") + "&ei=" + "UTF-8";
		else
		if(aSearchEngineName.equals(kYahooMobileJP) || aSearchEngineName.equals(kYahooMobileJPAU))
			query = URLEncoder.encode(aQuery.GetName(), "SHIFT_JIS");		
		else
			query = URLEncoder.encode(aQuery.GetName(), "UTF-8");
		
		StringBuffer url = new StringBuffer("");
		
		String domain = null;
		
		// These fixed choices come before the map lookup. uk and ie share one host, fr builds its
		// host from its country "fr", and malaysia uses a host that its name does not spell out.
		if(aSearchEngineName.equals("Yahoo.Video"))
			domain = kYahooVideoUrl;
		else
		if(aSearchEngineName.startsWith(kYahooLocal))
			domain = "http://local.yahoo.com/results";
		else
		if (aSearchEngineName.equals("uk.search.yahoo.com")
                || aSearchEngineName.equals("ie.search.yahoo.com"))
		    domain = "http://uk.search.yahoo.com/search";
		else
		if(aSearchEngineName.equals("fr.search.yahoo.com"))
			domain = "http://" + GetCountry(aSearchEngineName)[0] + ".search.yahoo.com/search";
		else		
		if(aSearchEngineName.equals(kMalaysiaSEName))
			domain = "http://malaysia.search.yahoo.com/search";
		else
			domain = (String) mCountryURLHash.get(aSearchEngineName);
		
		// Names without a fixed base URL fall back to "<country>.search.yahoo.com". The name must
		// have an mProperties entry, because GetCountry returns null otherwise and the [0] throws.
		if (domain == null)
			domain = "http://" + GetCountry(aSearchEngineName)[0] + ".search.yahoo.com/search";
		
		url.append(domain); 
		
		// Only index 0 is built here. Every other index copies mNextPageURL in the else branch at
		// the end.
		if(aPageIdx == 0)
		{
			// aForPageN is passed through, so page-N URLs may get a different per-page count. num
			// is only appended near the end of this block, after all engine parameters.
			int resultsPerPage = SearchEngine.GetSEResultsPerPage(this, aSearchEngineName, aCountryLanguageOption, aForPageN);
			String num = "&n=" + resultsPerPage;

			if(aSearchEngineName.equals(kYahooMobile))
				url.append("/p/search?b=1&n=5&mss=1&p="+query+"&stype=web");
			else if(aSearchEngineName.equals(kYahooMobileUK))
				url.append("/p/search?p="+query+"&stype=wap&l=London&submit=oneSearch");
			else if(aSearchEngineName.equals(kYahooMobileDE) || aSearchEngineName.equals(kYahooMobileIT)
					|| aSearchEngineName.equals(kYahooMobileFR) || aSearchEngineName.equals(kYahooMobileES))
				url.append("/p/search?p="+query+"&stype=wap");
			else if(aSearchEngineName.equals(kRusiaSEName) || aSearchEngineName.equals(kFinlandSEName))
				url.append("search?p="+query);
			else if(aSearchEngineName.equals("uk.search.yahoo.com") ||
					aSearchEngineName.equals("ie.search.yahoo.com") || aSearchEngineName.equals("fr.search.yahoo.com")
					|| aSearchEngineName.equals(kYahooMobileJP) ||
					 aSearchEngineName.equals(kYahooMobileJPAU) || aSearchEngineName.equals("es.search.yahoo.com") ||
					 aSearchEngineName.equals("vn.search.yahoo.com")){
				
			}
			else
				url.append("?p="+query);
			 
			// Adds ei=UTF-8 for every engine except those listed. tw and hk are excluded because
			// their query already carries ei=Big5. The others set ei in their own branches or send
			// none.
			if(aSearchEngineName.compareTo("tw.search.yahoo.com") != 0 && aSearchEngineName.compareTo("hk.search.yahoo.com") != 0 && 
					 !aSearchEngineName.equals(kYahooNorgeSEName) && !aSearchEngineName.equals(kIndiaSEName) && 
					 !aSearchEngineName.equals("au.search.yahoo.com") && !aSearchEngineName.equals("uk.search.yahoo.com") &&  
							!aSearchEngineName.equals("ie.search.yahoo.com") &&  !aSearchEngineName.equals("fr.search.yahoo.com") && !aSearchEngineName.equals("id.search.yahoo.com") &&
						 !aSearchEngineName.equals(kYahooUnfiltered) && !aSearchEngineName.equals(kYahooMobileJP) && !aSearchEngineName.equals(kYahooMobileJPAU) &&
				     !aSearchEngineName.equals("es.search.yahoo.com") &&   !aSearchEngineName.equals("vn.search.yahoo.com")
					)
				url.append("&ei="+"UTF-8"); 
			
			// vn got no "?p=" above, so this "?" starts its query string.
			if(aSearchEngineName.compareTo("vn.search.yahoo.com") == 0)
				url.append("?ei="+"UTF-8"); 
			
			// Unfiltered gets its fixed flags and a second ei after the query. It was left out of
			// the ei list above, so ei appears only once.
			if(aSearchEngineName.compareTo(kYahooUnfiltered) == 0)
				url.append("&fr=yfp-t-501&toggle=1&cop=mss&ei=UTF-8&dups=1");
			 
			// The csz parameter is the locale name, URL-encoded. If no locale is registered under
			// this name, it is left out.
			if(aSearchEngineName.startsWith(kYahooLocal) && mLocales != null){
				   
				LocalObject local = (LocalObject)mLocales.get(aSearchEngineName);
				
				if(local != null){
					String locale = URLEncoder.encode(local.GetName(), "UTF-8");
					url.append("&csz=" + locale);
		
				}
			}
			
			// Desktop JP and sponsored JP share these parameters.
			if(aSearchEngineName.compareTo("search.yahoo.co.jp") == 0 || aSearchEngineName.compareTo("Yahoo.sponsored.jp") == 0)
				url.append("&fr=sfp&x=wrt");
			
			// Option 0 and every other option append different pre-encoded y values. Both variants
			// end with the same ei, fr and x parameters.
			if(aSearchEngineName.equals("th.search.yahoo.com")){
				
				if(aCountryLanguageOption == 0)
				url.append("&y=%E0%B9%80%E0%B8%A7%E0%B9%87%E0%B8%9A%E0%B8%97%E0%B8%B1%E0%B9%88%E0%B8%A7%E0%B9%82%E0%B8%A5%E0%B8%81&ei=UTF-8&fr=FP-tab-web-t&x=wrt");
			     else
				url.append("&y=%E0%B9%80%E0%B8%A7%E0%B9%87%E0%B8%9A%E0%B9%84%E0%B8%97%E0%B8%A2&ei=UTF-8&fr=FP-tab-web-t&x=wrt");	
			}
			// Option 0 asks for all the web and any other value asks for Malaysia.
			if(aSearchEngineName.equals(kMalaysiaSEName)){
				
				if(aCountryLanguageOption == 0)
					url.append("&fr=sfp&iscqry=&y=All+the+Web");
				
				else
					url.append("&fr=sfp&iscqry=&y=Malaysia");
			}
			
			// Only engines outside this list honour the country/language option. Option 0 searches
			// the whole web, option 1 restricts by language (vl=lang_xx), and option 2 restricts
			// by country (vc=countryXX). Values outside 0-2 add nothing.
			if (aSearchEngineName.compareTo("Yahoo")!=0 && aSearchEngineName.compareTo("sg.search.yahoo.com")!=0 && aSearchEngineName.compareTo("ct.search.yahoo.com")!=0 && aSearchEngineName.compareTo("pl.search.yahoo.com")!=0 && aSearchEngineName.compareTo(kYahooUnfiltered)!=0 && !aSearchEngineName.startsWith(kYahooLocal))
				switch(aCountryLanguageOption)
				{
					// Option 0 means no restriction. Each named engine appends its own fixed
					// parameters, br appends nothing, and any engine not named falls through to
					// "&y=i".
					case 0: {
							   // The empty statement keeps br out of the chain below, so br gets
							   // no parameter at all for option 0.
							   if(aSearchEngineName.compareTo("br.busca.yahoo.com") == 0)
							       ;
							   else
				               if(aSearchEngineName.compareTo("ar.search.yahoo.com") == 0 || aSearchEngineName.compareTo("mx.search.yahoo.com") == 0 || aSearchEngineName.compareTo("Yahoo.sponsored.mx") == 0)
				                   url.append("&meta=all%3D1");
				    	       else
				               if(aSearchEngineName.compareTo("ca.search.yahoo.com") == 0 || aSearchEngineName.compareTo("Yahoo.sponsored.ca") == 0)
				                   url.append("&vc=countryCA&meta=vc%3D");
				               else
				               if(aSearchEngineName.compareTo("cf.search.yahoo.com") == 0)               	
				            	   url.append("&meta=vc%3D");
				               else
				                   if(aSearchEngineName.compareTo("au.search.yahoo.com") == 0)
					            	   url.append("&y=Search&fr=&rd=r1");
				                   else
				                   if(aSearchEngineName.compareTo("nz.search.yahoo.com") == 0)
					            	   url.append("&fr=sfp&rd=r1");
				                   else
				                   if(aSearchEngineName.compareTo("fr.search.yahoo.com") == 0)               	
						             	url.append(";_ylt=A0geupEdpN9GSiYAbL9jAQx.?p=" + query+"&y=Rechercher&fr=&rd=r1");
								   else
					               if(aSearchEngineName.compareTo("dk.search.yahoo.com") == 0)
						            	   url.append("&meta=vc%3D");
					               else
					               if(aSearchEngineName.compareTo("tw.search.yahoo.com") == 0)               	
					            	   url.append("&fl=0&x=wrt&meta=0");
					               else
					            	   if(aSearchEngineName.compareTo("cn.websearch.yahoo.com") == 0)
					                       url.append("&meta=0");
						           else
					               if(aSearchEngineName.compareTo("hk.search.yahoo.com") == 0)
					            	   url.append("&meta=rst=");
					               else
					               if(aSearchEngineName.compareTo("nl.search.yahoo.com") == 0)
					            	   url.append("&meta=vc%3D");
					               else
					               if(aSearchEngineName.compareTo("search.yahoo.co.jp")==0 || aSearchEngineName.compareTo("Yahoo.sponsored.jp")==0)
					      		        	url.append("&meta=vc%3D");
					               else
					                   if(aSearchEngineName.compareTo("uk.search.yahoo.com") == 0 || aSearchEngineName.compareTo("ie.search.yahoo.com") == 0)
					                       url.append("?p=" + query + "&ei="+"UTF-8"+"&y=i&n=10");
					               else
					            	   if(aSearchEngineName.compareTo("id.search.yahoo.com") == 0)
				    	               	url.append("&y=Semua+Web&fr=yfp-t-web");
								   else
							           if(aSearchEngineName.equals(kYahooMobileJP) || aSearchEngineName.equals(kYahooMobileJPAU))
								        url.append("/bin/search?p="+query);
							           else
					                   if(aSearchEngineName.compareTo("es.search.yahoo.com") == 0)
						                	url.append(";_ylt=A0geuo7DpQBHdxIAkYSS.Qt.?ei=utf-8&fr=sfp&p=" + query + "&rd=r1");	
							           else
					            	   if(aSearchEngineName.compareTo("vn.search.yahoo.com") == 0)
				    	               	url.append("&fr=sfp&p="+query+"&iscqry=&y=M%E1%BB%8Di+trang+Web");
							           else
							           if(aSearchEngineName.compareTo("ph.search.yahoo.com") == 0){   
				    	               // ph gets its "p" parameter here, after the "?p=" and ei
				    	               // added earlier.
				    	               url.append("&p="+query+"&sm=All+the+Web&fr=yfp-t-web&toggle=1&cop=");
				    	               
							           }
							           else
				                   	url.append("&y=i");
								      
						break;
					  }
					// Option 1 restricts by language. The named engines get fixed texts, and all
					// others get the default built from their first language.
					case 1: {
						       // hk asks for both zh-CN and zh-TW results rather than its own
						       // zh-TW language only.
						       if(aSearchEngineName.compareTo("hk.search.yahoo.com") == 0)
						            url.append("&meta=vl=lang_zh-CN%26vl=lang_zh-TW");
					           else
					           if(aSearchEngineName.compareTo("nl.search.yahoo.com") == 0)
						            url.append("&fr=fp-tab-web-t-&fl=0&vc=&x=wrt&meta=vl%3Dlang_nl");
					           else
		   	                   if(aSearchEngineName.compareTo("search.yahoo.co.jp")==0)
					      		        url.append("&meta=vl%3Dlang_ja");
  							   else
							   if(aSearchEngineName.compareTo("fr.search.yahoo.com") == 0)
				                   url.append(";_ylt=A0geumUHpN9GLx4B5JtjAQx.?p=" + query+"&y=Rechercher&fr=&rd=r2");
  							   else
  							   if(aSearchEngineName.equals(kYahooMobileJP) || aSearchEngineName.equals(kYahooMobileJPAU)){  
  							     // Mobile JP gets its path and query here, because the path branch
  							     // at the top left it out.
  							     url.append("/search?p="+query+"&ei=UTF-8&fr=ush-jp_mobile&x=wrt&meta=vl%3Dlang_ja");
  							   }
  							   else
					           if(aSearchEngineName.compareTo("es.search.yahoo.com") == 0)
		                         	url.append(";_ylt=A0geumOLpgBHTkEBO8mS.Qt.?ei=utf-8&fr=sfp&p=" + query+"&rd=r2");  
	
							   else
							   if(aSearchEngineName.compareTo("chit.search.yahoo.com") == 0)
				                   url.append("&y=Cerca&fr=sfp&ei=UTF-8&rd=r2");
							   else{
				            	   // The default language filter takes the first language of the
				            	   // engine, so de.search.yahoo.com gets "&meta=vl%3Dlang_de".
				            	   url.append("&meta=vl%3Dlang_" + GetLanguage(aSearchEngineName)[0]);
				               }
						break;
					  }
					// Engines not named in this chain get no country restriction at all for option
					// 2.
					case 2: {
							  // Option 2 restricts by country. Each engine named here appends its
							  // own country parameter or fixed path.
							  if(aSearchEngineName.compareTo("ar.search.yahoo.com") == 0)
								   url.append("&n=10&x=wrt&meta=vc%3DcountryAR&_adv_prop=web");
							  else
							  if(aSearchEngineName.compareTo("mx.search.yahoo.com") == 0 || aSearchEngineName.compareTo("Yahoo.sponsored.mx") == 0)
				            	   url.append("&meta=vc%3DcountryMX");
				              else
				              if(aSearchEngineName.compareTo("au.search.yahoo.com") == 0)
				            	   url.append("&y=Search&fr=&rd=r2");
			                  else
			                  if(aSearchEngineName.compareTo("nz.search.yahoo.com") == 0)
			                   url.append("&y=Search&fr=sfp&rd=r3");
			                  else
					          if(aSearchEngineName.compareTo("es.search.yahoo.com") == 0)
				                	url.append(";_ylt=A0geuo2RogBHSYcA_SuS.Qt.?ei=utf-8&fr=sfp&p=" + query + "&rd=r3"); 
  							  else
							  if(aSearchEngineName.compareTo("ch.search.yahoo.com") == 0 || aSearchEngineName.compareTo("chfr.search.yahoo.com") == 0)
				               	 url.append("&meta=vc%3DcountryCH");
  			                  else
 							  if(aSearchEngineName.compareTo("chit.search.yahoo.com") == 0)
								   url.append("&y=Cerca&fr=sfp&ei=UTF-8&rd=r3");
 							  else
							  if(aSearchEngineName.compareTo("uk.search.yahoo.com") == 0)
							   url.append(";_ylt=A0geummkjt5GsqQAMBdLBQx.?p="+query+"&y=Search&fr=&rd=r2");
							  else
							  if(aSearchEngineName.compareTo("ie.search.yahoo.com") == 0)
								   url.append(";_ylt=A0geumtItN5GOKoArxtLBQx.?p="+query+"&y=Search&fr=&rd=r3"); 
					          else
			                  if(aSearchEngineName.compareTo("ca.search.yahoo.com") == 0 || aSearchEngineName.compareTo("Yahoo.sponsored.ca") == 0)
				                   url.append("&vc=countryCA");
                              else
				              if(aSearchEngineName.compareTo("cf.search.yahoo.com") == 0)
							       url.append("&meta=vc%3DcountryCA");
                              else
  							  if(aSearchEngineName.compareTo("fr.search.yahoo.com") == 0)
                                   url.append(";_ylt=A0geumOLud5GeNAAeZtjAQx.?p=" + query+"&y=Rechercher&fr=&rd=r3");
 			                  else
							  if(aSearchEngineName.compareTo("at.search.yahoo.com") == 0)
								   url.append("&meta=vc%3DcountryAT");
					          else
		   	                  if(aSearchEngineName.compareTo("tw.search.yahoo.com") == 0)
				            	   url.append("&meta=vc%3D");
 			                  else
							  if(aSearchEngineName.compareTo("hk.search.yahoo.com") == 0)
								   url.append("&meta=rst=hk");
					          else	 	
			                  if(aSearchEngineName.compareTo("de.search.yahoo.com") == 0)
				               	 url.append("&meta=vc%3DcountryDE");
  			                  else	 
						      if(aSearchEngineName.compareTo("id.search.yahoo.com") == 0)
            	                	url.append("&y=Indonesia&fr=yfp-t-web");   
				              else	
							  if(aSearchEngineName.compareTo("vn.search.yahoo.com") == 0)
							   url.append("&p="+query+"&y=Vi%E1%BB%87t+Nam&fr=sfp");
				               else	
	    				       if(aSearchEngineName.compareTo("ph.search.yahoo.com") == 0)
		    		               url.append("&p="+query+"&y=Philippines&fr=yfp-t-web&toggle=1&cop=");
						      break;
					     }
				}

		 // pl's parameters are added for every option, since this sits outside the switch but
		 // still inside the page-0 block.
		 if(aSearchEngineName.compareTo("pl.search.yahoo.com") == 0)
			url.append("&fl=0&x=drt&r=Regional%02Countries%02Poland");
	
		 // Added after the switch for every option. The directory engine is not named in the
		 // switch, so it gets no option parameter there.
		 if(aSearchEngineName.compareTo("cf.search.yahoo.com.dir") == 0)
			url.append("&sm=Recherche&fr=FP-tab-dir-t&tab=&ei=UTF-8");
		 
		 // Norway gets these parameters for every option, after the switch.
		 if(aSearchEngineName.equals(kYahooNorgeSEName))
			 url.append("&ei=UTF-8&fr=sfp&x=wrt&");
		 
		 // India picks its y value from the option: 0 gives "All the Web", anything else gives
		 // "India".
		 if(aSearchEngineName.equals(kIndiaSEName)){
			 
			 url.append("&y=");
			  
			 if(aCountryLanguageOption == 0)
				url.append("All+the+Web");
		     else
			    url.append("India");
			 
			 url.append("&ei=UTF-8&fr=FP-tab-web-t&x=wrt"); 
		 }
		 
		 if(aSearchEngineName.equals(kRusiaSEName))
		 {
			 // Option 0 means all the web. Any other value restricts the search to the countries
			 // named by the meta parameter.
			 if(aCountryLanguageOption == 0) // all the web
			  url.append("&y=i&n=10&sm=%D0%9D%D0%B0%D0%B9%D1%82%D0%B8&fr=FP-tab-web-t&vc=&n=10");
			 else
			  url.append("&fr=FP-tab-web-t&n=10&x=wrt&meta=vc%3Dcountryformersovietunion");  
		 }
		 
		 // Local, mobile JP, tw, es, chit, cn and ph are left out of this append.
		 if(!aSearchEngineName.startsWith(kYahooLocal) &&
				!aSearchEngineName.equals(kYahooMobileJP) && !aSearchEngineName.equals(kYahooMobileJPAU)
				 && !aSearchEngineName.equals("tw.search.yahoo.com") && !aSearchEngineName.equals("es.search.yahoo.com")
				 && !aSearchEngineName.equals("chit.search.yahoo.com") && !aSearchEngineName.startsWith("cn.websearch.yahoo.com")
				 && !aSearchEngineName.startsWith(kPhilipineSEName)
		        )
		 url.append(num); 
		 
		 // Finland's parameters go after num. Option 0 asks for all the web and any other value
		 // for Finnish pages.
		 if(aSearchEngineName.equals(kFinlandSEName))
		 {
			 if(aCountryLanguageOption == 0) // all the web
			   url.append("&ei=UTF-8&fr=sfp&fl=0&x=wrt&meta=vc%3D");
			 else
			   url.append("&ei=UTF-8&fr=sfp&fl=0&x=wrt&meta=vl%3Dlang_fi");
		 }
		}
		else
			url = new StringBuffer(mNextPageURL); 
		
 
		String urls = url.toString().replaceFirst("%3A//", "://");
		 
		// An empty or relative mNextPageURL makes this throw MalformedURLException, because such a
		// string has no protocol.
		return new URL(urls);
	}
 	
	/**
	 * Maps the displayed name to the internal engine name before parsing.
	 */
	public String ExtractResultsFromPage1(String aPage, String aSearchEngineName) throws Exception
	{
		return ExtractResultsFromPage(aPage, GetSearchEngineName(aSearchEngineName));
	}
	
	
	/**
	 * Same name mapping as ExtractResultsFromPage1, before URL extraction.
	 */
	public void GetURLsFromPage1(String aPage, ArrayList aURLs, String aSearchEngineName) throws Exception {
		GetURLsFromPage(aPage,aURLs,GetSearchEngineName(aSearchEngineName));
	}
	
	 
	/**
	 * Chooses the result-count pattern for the engine. Mobile ES shares the FR pattern and mobile
	 * JP the desktop JP pattern. ch, chfr, chit and the Directory use the generic countries
	 * pattern. Everything else is looked up by country code.
	 */
	public String ExtractResultsFromPage(String aPage, String aSearchEngineName) throws Exception
	{
		// The name is mapped again here, so a caller may pass either the displayed name or the
		// internal one.
		String sename = GetSearchEngineName(aSearchEngineName);
		Pattern pattern = null;
		
		// The US mobile engine shares the UK mobile count pattern.
		if(sename.equals(kYahooMobileUK) || sename.equals(kYahooMobile))
			pattern = GetNoResultsRegExMobileUKPattern();
		else if(sename.equals(kYahooMobileDE))
			pattern = GetNoResultsRegExMobileDEPattern();
		else if(sename.equals(kYahooMobileIT))
			pattern = GetNoResultsRegExMobileITPattern();
		else if(sename.equals(kYahooMobileFR) || sename.equals(kYahooMobileES))
			pattern = GetNoResultsRegExMobileFRPattern();
		else if(sename.equals(kYahooMobileJP) || sename.equals(kYahooMobileJPAU))
			pattern = GetNoResultsRegExJPPattern();
		else if(sename.equals("Yahoo.Video"))
			pattern = GetRegExNoResultYahooVideoPattern();
		else
	     if(sename.equals(kYahooUnfiltered))
			pattern = GetNoResultsRegExUnfilteredPattern();
	     else
	     if(sename.equals("ch.search.yahoo.com") || sename.equals("chfr.search.yahoo.com") || sename.equals("Yahoo.Directory") || sename.equals("chit.search.yahoo.com"))	          		     	 
	    	pattern = GetNoResultsRegExCountriesPattern();
		  else	 
	    	pattern = GetHashRegExResults(sename);    

		// pattern is never null here. GetHashRegExResults falls back to the "us" entry, which
		// InitHashRegEx always adds.
		Matcher matcher = pattern.matcher(aPage);
		
		// group(1) is the raw count text, for example "1,234". GetSearchResults turns it into the
		// returned string. A page without the count text gives "0".
		if (matcher.find()){
		    String strNumAll = null;
		    strNumAll = matcher.group(1);
			return GetSearchResults(strNumAll) ;
		} 
		 
		return "0";
	}

    /**
     * Removes later repeats in place while keeping the first occurrence and the order. For example
     * [a, b, a, c] becomes [a, b, c]. A null list is left alone. The caller's own list object is
     * changed rather than replaced.
     */
    private void RemoveDuplicateResults(final ArrayList aResults) {
        if (aResults == null) {
            return;
        }
        // The set records every string seen so far. Only the first occurrence of each string is
        // copied to newResults.
        final HashSet uniqueawebssSet = new HashSet();
        final ArrayList newResults = new ArrayList();
        // The unchecked cast assumes every element is a String. Any other element type throws
        // ClassCastException here.
        for (String res : (ArrayList<String>) aResults) {
            if (!uniqueawebssSet.contains(res)) {
                newResults.add(res);
            }
            uniqueawebssSet.add(res);
        }
        aResults.clear();
        aResults.addAll(newResults);
    }

	/**
	 * Records the URL count before parsing, so IsLastPage can tell whether this page added
	 * anything. The next link is stored in mNextPageURL, which the next GetQueryURL call with a
	 * non-zero page index consumes.
	 */
	public boolean ExtractURLsFromPage(String aPage, ArrayList aURLs, String aSearchEngineName) throws Exception
	{
	    // aURLs may already hold results from earlier pages. Only the growth during this call
	    // counts as this page's results.
	    final int startCount = aURLs.size();
	    GetURLsFromPage(aPage, aURLs, aSearchEngineName);
	    // The stored link is replaced even when the new page has none. IsLastPage then sees the
	    // empty string as the last page.
	    mNextPageURL = GetNext(aPage, aSearchEngineName);

	    final int resCount = aURLs.size();
	    // Passes the total list size, as IsLastPage expects, and whether this page added any URL.
	    return IsLastPage(resCount, mNextPageURL, aSearchEngineName, startCount != resCount);
	}
	
	public String GetNext1(String aPage, String aSearchEngineName) throws Exception 
	{
		// The name is mapped first, so GetNext always receives the internal name.
		String sename = GetSearchEngineName(aSearchEngineName);
		return GetNext(aPage,sename);
	}
	
	/**
	 * Picks the next-link pattern for the engine. The order of the tests matters:
	 * es.search.yahoo.com matches the first Yahoo.com group and never reaches the uk/fr/it group
	 * further down. Mobile and cn results are relative, so they are prefixed with the engine's
	 * base URL. The code after the chain requires next to be non-null.
	 */
	public String GetNext(String aPage, String aSearchEngineName) throws Exception 
	{
		String next = null;
		
		// hk and tw use their own patterns. The cn link is relative and gets the cn search base in
		// front of it.
		if (aSearchEngineName.compareToIgnoreCase("hk.search.yahoo.com")==0)
			next = LastPage(aPage, GetNextRegExHKPattern());
		else
	    if (aSearchEngineName.compareToIgnoreCase("cn.websearch.yahoo.com")==0)
		    next = GetNextWithPrefix("http://cn.websearch.yahoo.com/search", LastPage(aPage, GetNextRegExCNPattern()));
	    else
	     if (aSearchEngineName.compareToIgnoreCase("tw.search.yahoo.com")==0)
		    next = LastPage(aPage, GetNextRegExTWPattern());
	     else
	      if (aSearchEngineName.compareToIgnoreCase("search.yahoo.co.jp")==0 || aSearchEngineName.equals("Yahoo.sponsored.jp"))
	    	  next = LastPage(aPage, GetNextRegExJPPattern());  
	      else
	    	  if (aSearchEngineName.equals(kRusiaSEName))
		    		next = LastPage(aPage, GetNextRegExRUPattern());
	    	  else
	           if (aSearchEngineName.equals("Yahoo") || aSearchEngineName.equals("es.search.yahoo.com")
	        		   || aSearchEngineName.equals("de.search.yahoo.com") || aSearchEngineName.equals(kYahooUnfiltered) ||
	            		aSearchEngineName.equals("mx.search.yahoo.com") || aSearchEngineName.equals("ca.search.yahoo.com"))
		         next = LastPage(aPage, GetNextRegExYahooComPattern()); 
	           else
	        	   if (aSearchEngineName.equals("cf.search.yahoo.com"))       	   
	                    next = LastPage(aPage, GetNextRegExYahooComPattern());
	        	   else 
	        	   if (aSearchEngineName.equals("Yahoo.sponsored"))  
		               next = LastPage(aPage, GetNextRegExCountriesPattern());
	                else
	                  if(aSearchEngineName.equals("Yahoo.Video"))
	                	next = LastPage(aPage, GetRegExYahooVideoNextPattern());
	                else
	               if(aSearchEngineName.equals(kYahooMobileJP) || aSearchEngineName.equals(kYahooMobileJPAU))
	            	   next = LastPage(aPage, GetNextRegExJPMobile());
	               else
	               if(aSearchEngineName.equals(kYahooMobile) || aSearchEngineName.equals(kYahooMobileUK))
	            	    next = GetNextWithPrefix((String)mCountryURLHash.get(aSearchEngineName), LastPage(aPage, GetMobileNextRegExPattern()));
	               else
	               if(aSearchEngineName.equals(kYahooMobileDE))
	            	   next = GetNextWithPrefix((String)mCountryURLHash.get(aSearchEngineName), LastPage(aPage, GetMobileDENextRegExPattern()));
	               else
		               if(aSearchEngineName.equals(kYahooMobileIT))
		            	   next = GetNextWithPrefix((String)mCountryURLHash.get(aSearchEngineName), LastPage(aPage, GetMobileITNextRegExPattern()));
		              else
		               if(aSearchEngineName.equals(kYahooMobileFR))
		            	    next = GetNextWithPrefix((String)mCountryURLHash.get(aSearchEngineName), LastPage(aPage, GetMobileFRNextRegExPattern()));
		              else
		               if(aSearchEngineName.equals(kYahooMobileES))
		            	    next = GetNextWithPrefix((String)mCountryURLHash.get(aSearchEngineName), LastPage(aPage, GetMobileESNextRegExPattern()));
		              else
		               if(aSearchEngineName.equals(kIndiaSEName))
		            	    next = LastPage(aPage, GetYahooIndiaNextRegExPattern());
		              else
		               if(aSearchEngineName.startsWith(kYahooLocal))
				            	next = LastPage(aPage, GetNextRegExLocalPattern());
		              else
			               if(aSearchEngineName.equals("uk.search.yahoo.com") || aSearchEngineName.equals("es.search.yahoo.com") || 
			            		   aSearchEngineName.equals("fr.search.yahoo.com") || aSearchEngineName.equals("it.search.yahoo.com") || 
			            		   aSearchEngineName.equals("ie.search.yahoo.com")
			            		   )
			            	    next = LastPage(aPage, GetNextRegExYahooComPattern());  
			              else 
			               if(aSearchEngineName.equals("id.search.yahoo.com"))
			            	    next = LastPage(aPage, GetNextRegExIndonesia());   
			              else 
			               if(aSearchEngineName.equals("vn.search.yahoo.com"))
			            	    next = LastPage(aPage, GetNextRegExVietnam());         	   
			              else
			            	if (aSearchEngineName.equals("au.search.yahoo.com") || aSearchEngineName.equals("nz.search.yahoo.com"))
 	                            next = LastPage(aPage, GetNextRegExYahooComPattern());   
			            	else
			                   next = LastPage(aPage, GetNextRegExCountriesPattern());
		
		// the next link may come URL-encoded
		if(next.startsWith("http%3A") || next.startsWith("http%3a"))
			{
			if(next.indexOf("%3f") != -1 || next.indexOf("%3F") != -1){
				next = URLDecoder.decode(next, "UTF-8");
			}
			else
			    next = next.replaceFirst("%3A", ":").replaceFirst("%3a", ":");
			
			// URLDecoder turns '+' into a space, and new URL would keep the spaces. Runs of
			// whitespace are turned back into a single '+'.
			next = next.replaceAll("\\s+", "+");
 			}
		
		// An empty string means no next link was found. IsLastPage treats it as the last page.
		return next;
	}
	 
	/**
	 * aResultCount is the total size of the URL list, not the count from this page. A page that
	 * has a next link while the list is still empty throws, except for sponsored engines. aNextURL
	 * must be non-null. An empty string means there is no next page.
	 */
	public boolean IsLastPage(int aResultCount, String aNextURL, String aSearchEngineName, final boolean aHadResults) throws Exception 
	{
	    // Every sponsored engine, including the country ones, matches this prefix.
	    boolean sponsored = aSearchEngineName.startsWith("Yahoo.sponsored");
	    // Only an empty string marks the end. A null here throws NullPointerException.
	    boolean last = aNextURL.length() == 0;
	    if (!last && aResultCount == 0 && !sponsored)
	    {
	        throw new Exception("Empty result array.");
	    }
		// for sponsored results the last page is also reached when no new results were found
		if (sponsored && !aHadResults) {
			// The sponsored duplicate removal spans every page gathered so far. A page that only
			// repeats earlier ads therefore adds nothing, and paging stops here.
			last = true;
	        }
		return last;
	}
	 
	public void GetURLsFromPage(String aPage, ArrayList aURLs, String aSearchEngineName) throws Exception 
	{
		 Pattern pattern = null;
		 Matcher matcher = null;
		
	    // Sponsored results go through tag stripping and then duplicate removal over the whole
	    // list. The mx branch strips before the shared call as well. jp passes EUC-JP as the
	    // encoding, the others UTF-8.
	    if (aSearchEngineName.startsWith("Yahoo.sponsored"))
		{	
	    	 // The mx branch strips tags here and again in the shared call below. Stripping twice
	    	 // leaves the same result.
	    	 if(aSearchEngineName.equals("Yahoo.sponsored.mx")) {
	    		 GetURLs(aURLs,aPage,GetSponsoredMXPattern(), "UTF-8");
	    		 ReplaceBInUrls(aURLs);
	    	 }
		     else
			 	if(aSearchEngineName.equals("Yahoo.sponsored.jp"))
			 		GetURLs(aURLs, aPage, GetSponsoredPatternJP(), "EUC-JP");
			     else
			 GetURLs(aURLs, aPage, GetSponsoredPattern(), "UTF-8");
			
	    	ReplaceBInUrls(aURLs);
	    	// Runs after tag stripping, so the same link highlighted differently counts as one
	    	// entry.
	    	RemoveDuplicateResults(aURLs); 
		}
		else    
			if (aSearchEngineName.compareToIgnoreCase("Yahoo.Video")==0)
				 GetURLs(aURLs, aPage, GetRegExYahooVideoPattern(), "UTF-8");
				else
	    		if (aSearchEngineName.compareToIgnoreCase("search.yahoo.co.jp")==0)
	    			 GetURLs(aURLs, aPage, GetRegExJPPattern(), "UTF-8");
	    		else
	    		 if (aSearchEngineName.equals(kYahooMobileJP) || aSearchEngineName.equals(kYahooMobileJPAU))
	    		 {
	    			
	    			 // Mobile JP results are searched only inside the block between the guide link
	    			 // and "<hr> PC" when it exists, otherwise in the whole page.
	    			 pattern = GetOmitRegExJPMobile(); 
	    			 // group(1) is the text between the guide link and "<hr>" followed by optional
	    			 // whitespace and "PC".
	    			 matcher = pattern.matcher(aPage);
	    			 
	    			 if (matcher.find()){
	    				
	    				    String content = matcher.group(1);
	    					 
	    					GetURLs(aURLs, content, GetRegExJPMobile(), "UTF-8");
	    			 } 
	    			 else
	    			   GetURLs(aURLs, aPage, GetRegExJPMobile(), "UTF-8");  
	    				
	    		 }
	    		 else if (aSearchEngineName.startsWith("Yahoo.Mobile"))
	    		 {	
	    			 // When the "Mobile Web Results" heading exists, only the text after it is
	    			 // searched. The heading's capture runs to the end of the page.
	    			 pattern = GetExcludeMobileWebResultsPattern(); 
	    			 matcher = pattern.matcher(aPage);
	    			 // Reassigning pattern does not affect the matcher, which keeps the heading
	    			 // pattern it was created with.
	    			 pattern = GetMobileRegExUKPattern();
	    			 
	    			 if (matcher.find())
	    				 GetURLs(aURLs,matcher.group(1),pattern, "UTF-8");
	    			 else
	    				 GetURLs(aURLs,aPage,pattern, "UTF-8");
	    		 
	    		 }
	    		 else
	    	      if (aSearchEngineName.compareToIgnoreCase("Yahoo.Directory")==0)
	    	      {
	    	    	  // Directory results may contain highlight tags, so they are stripped after
	    	    	  // extraction.
	    	    	  GetURLs(aURLs, aPage, GetRegExYahooDirPattern(), "UTF-8");
	    	    	  ReplaceBInUrls(aURLs);
	    	      }
	    	  else
	    		  if (aSearchEngineName.compareToIgnoreCase("cn.websearch.yahoo.com")==0)
	    		   GetURLs(aURLs, aPage, GetRegExCNPattern(), "UTF-8");
	    	      else
	    	       if (aSearchEngineName.equals("cf.search.yahoo.com.dir"))
			        GetURLs(aURLs, aPage, GetRegExCaFrDirPattern(), "UTF-8");  
	    	      else
	    	    	  if(aSearchEngineName.equals(kRusiaSEName))
			          	GetURLs(aURLs, aPage, GetRegExRUPattern(), "KOI8-R");	
	    	    	  else
		    	       if(aSearchEngineName.startsWith(kYahooLocal))
						GetURLs(aURLs, aPage, GetRegExLocalPattern(), "UTF-8");
	    	    	   else
	    	          if (aSearchEngineName.equals("tw.search.yahoo.com"))
	    	          {
	    	        	  Pattern taiwanPattern = null;
	    	        	  
	    	        	  taiwanPattern = GetRegExTaiwan(); 
	    	        	  
	                      // Taiwan reuses the HK block pattern to narrow to the web results, and
	                      // scans the whole page when that block is absent.
	                      matcher = GetRegExOmitSharedResultsHongKong().matcher(aPage);
	                      if (matcher.find())
			               GetURLs(aURLs, matcher.group(1), taiwanPattern, kEncodingZHTW);
		                 else
			               GetURLs(aURLs, aPage, taiwanPattern, kEncodingZHTW);  
	    	          }
	    	          else {
	    	        	  
	    	        	  Matcher omitResultsMatcher = null;
	    	        	  
	    	        	  // Narrows the page to the web-results block before extracting, so
	    	        	  // sidebar links are not counted. hk and pl use their own end markers.
	    	        	  // Without a match the whole page is scanned.
	    	        	  if(aSearchEngineName.equals("hk.search.yahoo.com"))
	    	        		  omitResultsMatcher = GetRegExOmitSharedResultsHongKong().matcher(aPage);           
	    	        	  else
	    	        		  if(aSearchEngineName.equals("pl.search.yahoo.com"))
	                             omitResultsMatcher = GetRegExOmitSharedPL().matcher(aPage);   		  
	                          else
	                        	 omitResultsMatcher = GetRegExOmitSharedResults().matcher(aPage);         
	    	        	  // The countries pattern is used for every engine that reaches here,
	    	        	  // whichever block pattern was chosen.
	    	        	  if (omitResultsMatcher.find())
	    	        		  GetURLs(aURLs, omitResultsMatcher.group(1), GetRegExCountriesPattern(), "UTF-8");
			              else
			        	  GetURLs(aURLs, aPage, GetRegExCountriesPattern(), "UTF-8");
					}  
				   
	}

	 /**
	  * Compiled on first use and cached in a static field. Two threads calling at the same time
	  * may each compile a pattern, and the last assignment is kept. The other getters below follow
	  * the same scheme.
	  */
	 private static Pattern GetRegExOmitSharedResults() {
		 // The capture is lazy, so the block ends at the earliest of the listed closing divs or
		 // 'class="pg"'. Sidebar links after that point are not searched.
		 if (mRegExOmitSharedResults == null)
	            mRegExOmitSharedResults = Pattern.compile(
                "<div\\s+id=\"*yschweb\"*>(.*?)((<div\\s+(?:id|class)=\"*(?:alsotry\\s+bot|yschasouth|yschbbox)\"*>)|(class=\"pg\"))",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	        return mRegExOmitSharedResults;
	    }

	private static Pattern GetRegExOmitSharedResultsHongKong() {
        // The hk block ends at the mdle_kp div followed by its hd div. tw uses the same block
        // pattern.
        if (mRegExOmitSharedResultsHK == null)
            mRegExOmitSharedResultsHK = Pattern.compile(
                            "<div\\s+id=\"*yschweb\"*>(.*?)<div\\s+id=\"mdle_kp\">\\s+<div\\s+class=\"hd\">",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExOmitSharedResultsHK;
    }

	/**
	 * The block ends at the first "</ol>", so only the first ordered list is searched.
	 */
	private static Pattern GetRegExOmitSharedPL() {
        if (mRegExOmitSharedResultsPL == null)
            mRegExOmitSharedResultsPL = Pattern.compile(
                            "<div\\s+id=\"*yschweb\"*>(.*?)</ol>",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return mRegExOmitSharedResultsPL;
    }
	
	/**
	 * Per-instance base URLs. GetQueryURL consults this map after its fixed cases, and GetNext
	 * reads the mobile hosts from it.
	 */
	private void InitYahooHash()
	{
	 	// "Yahoo" and "Yahoo.sponsored" share the US search base.
	 	mCountryURLHash.put("Yahoo", kYahooUrl);
	 	mCountryURLHash.put(kYahooMobile, kYahooMobileUrl);
	 	mCountryURLHash.put(kYahooMobileUK, kYahooMobileUKUrl);
	 	mCountryURLHash.put(kYahooMobileDE, kYahooMobileDEUrl);
	 	mCountryURLHash.put(kYahooMobileIT, kYahooMobileITUrl);
	 	mCountryURLHash.put(kYahooMobileFR, kYahooMobileFRUrl);
	 	mCountryURLHash.put(kYahooMobileES, kYahooMobileESUrl);
	 	// Both mobile JP variants query the same host.
	 	mCountryURLHash.put(kYahooMobileJP, kYahooMobileJPUrl);
        mCountryURLHash.put(kYahooMobileJPAU, kYahooMobileJPUrl);
	 	mCountryURLHash.put("Yahoo.Video", kYahooVideoUrl);
	 	mCountryURLHash.put("Yahoo.sponsored", kYahooUrl);
	 	// Sponsored JP queries the JP search host rather than the US one.
	 	mCountryURLHash.put("Yahoo.sponsored.jp", "http://search.yahoo.co.jp/search");
	 	mCountryURLHash.put("Yahoo.Directory", kYahooDir);
	 	mCountryURLHash.put("au.search.yahoo.com", kAU);
	 	// nz queries through the au base URL.
	 	mCountryURLHash.put("nz.search.yahoo.com", kAU);
		mCountryURLHash.put("chfr.search.yahoo.com", "http://chfr.search.yahoo.com/search");	
		mCountryURLHash.put("ch.search.yahoo.com", "http://ch.search.yahoo.com/search");	
		mCountryURLHash.put("search.yahoo.co.jp", "http://search.yahoo.co.jp/search");	
		mCountryURLHash.put(kSwitzerlandItaly, "http://chit.search.yahoo.com/search");
		mCountryURLHash.put("ie.search.yahoo.com", kUK);
		mCountryURLHash.put("uk.search.yahoo.com", kUK);
		mCountryURLHash.put("cn.websearch.yahoo.com", "http://cn.websearch.yahoo.com/search");
		// pl shares the US directory base URL.
		mCountryURLHash.put("pl.search.yahoo.com", kYahooDir);
		mCountryURLHash.put("nl.search.yahoo.com", "http://nl.search.yahoo.com/search");	  
	 	// The French-Canadian web and directory engines query hosts other than the cf host their
	 	// names suggest.
	 	mCountryURLHash.put("cf.search.yahoo.com", "http://qc.search.yahoo.com/search");
	 	mCountryURLHash.put("cf.search.yahoo.com.dir", "http://qc.dir.search.yahoo.com/search/dir");
	 	mCountryURLHash.put(kYahooNorgeSEName, "http://no.search.yahoo.com/search");
	 	mCountryURLHash.put(kIndiaSEName, "http://in.search.yahoo.com/search"); 
	 	// The ru and fi bases end in '/', which GetQueryURL relies on when it appends "search?p=".
	 	mCountryURLHash.put(kRusiaSEName, kRU); 
	 	mCountryURLHash.put(kFinlandSEName, kFI);
	}
	
	/**
	 * Removes b, wbr and strong tags from each entry. For example "<b>example</b>.com" becomes
	 * "example.com". The list is refilled in place, so callers keep the same list object.
	 */
	private void ReplaceBInUrls(ArrayList aURLs)
	{
		ArrayList newURLs = new ArrayList();
		
		// The unchecked cast expects every element to be a String, as in RemoveDuplicateResults.
		for(String url : (ArrayList<String>)aURLs)
			newURLs.add(url.replaceAll("<b>","").replaceAll("</b>","").replaceAll("<wbr>","").replaceAll("<wbr/>","").replaceAll("<strong>","")
					.replaceAll("<strong/>","").replaceAll("</strong>",""));   
		
		// Removing index 0 size times empties the list before the cleaned copies are added back.
		for(int i = aURLs.size(); i > 0; i--) aURLs.remove(0);
		// Appended in the original order, so positions are kept.
		aURLs.addAll(newURLs);
	}
	
	public String GetName()
	{	return kName;
	}
	 
	/**
	 * A null name gives the default icon, cached in mImage. Other icons are cached per name. An
	 * unregistered name passes a null path to GetImageIcon.
	 */
	public ImageIcon GetImage(String aSearchEngineName)
	{	if(aSearchEngineName == null)
		 {    if(mImage == null)
				   mImage = GetImageIcon(kImagePathYahoo);
				 return mImage;
		 }
		// An unregistered name gives a null path here. The icon built from it is still cached
		// under that name.
		String imagePath = mImagePaths.get(aSearchEngineName);
		 ImageIcon ret = (ImageIcon)mImageObjects.get(aSearchEngineName);
		 if(ret == null)
		 {	ret = GetImageIcon(imagePath);
			// A later call with the same name returns the cached icon and never reads mImagePaths
			// again.
			mImageObjects.put(aSearchEngineName, ret);
		 }
		 return ret;
	}
	
	/**
	 * The same value is returned for every engine. tw and hk queries are still built with Big5 in
	 * GetQueryURL.
	 */
	public String GetEncoding()
	{	return "UTF-8";
	}
	
	/**
	 * Maps a country code to its result-count pattern. Several countries share the generic
	 * countries pattern, and ar shares the mx pattern. The table is static but is rebuilt by every
	 * constructor call.
	 */
	private void InitHashRegEx() {
		 
         // A fresh table is built on each construction. The patterns themselves are cached
         // statically, so only the table is new.
         mRegExResults = new Hashtable();  
         
         mRegExResults.put("ar", GetNoResultsRegExMxPattern());
         mRegExResults.put("br", GetNoResultsRegExBrPattern());
         // ca, au, nz, sg, at, se, fi, dk, nl, no, my and ph all share the generic countries
         // pattern.
         mRegExResults.put("ca", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("mx", GetNoResultsRegExMxPattern());
         mRegExResults.put("es", GetNoResultsRegExEsPattern());
         mRegExResults.put("ct", GetNoResultsRegExCtPattern());
         mRegExResults.put("fr", GetNoResultsRegExFrPattern());
         mRegExResults.put("hk", GetNoResultsRegExHKPattern());
         mRegExResults.put("it", GetNoResultsRegExItPattern());
         mRegExResults.put("de", GetNoResultsRegExDePattern());
         mRegExResults.put("au", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("nz", GetNoResultsRegExCountriesPattern());
         // "us" is the fallback target of GetHashRegExResults, so this entry must stay.
         mRegExResults.put("us", GetNoResultsRegExPattern());
         mRegExResults.put("sg", GetNoResultsRegExCountriesPattern()); 
         mRegExResults.put("jp", GetNoResultsRegExJPPattern());
         mRegExResults.put("cn", GetNoResultsRegExCNPattern());
         mRegExResults.put("tw", GetNoResultsRegExTWPattern());
         mRegExResults.put("at", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("se", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("th", GetNoResultsRegExTHPattern());
         mRegExResults.put("ru", GetNoResultsRegExRUPattern());
         mRegExResults.put("uk", GetNoResultsRegExUKPattern());
         mRegExResults.put("vn", GetNoResultsRegExVNPattern());
         mRegExResults.put("pl", GetNoResultsRegExPLPattern());
         mRegExResults.put("fi", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("dk", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("id", GetNoResultsRegExIDPattern());
         mRegExResults.put("ie", GetNoResultsRegExIEPattern());
         mRegExResults.put("nl", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("no", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("in", GetNoResultsRegExINPattern());
         mRegExResults.put("my", GetNoResultsRegExCountriesPattern());
         mRegExResults.put("ph", GetNoResultsRegExCountriesPattern());
	
	}

    /**
     * Names without a dot, such as "Yahoo", count as "us". A country code with no entry also falls
     * back to "us". A dotted name must be in mProperties, or GetCountry returns null and [0]
     * throws.
     */
    public Pattern GetHashRegExResults(String aSearchEngineName) {
		
		String countryCode = null;
		
		// For example "de.search.yahoo.com" gives "de" and the De pattern, "Yahoo.sponsored.uk"
		// gives "uk", and "Yahoo" gives "us". "Yahoo.sponsored" also gives "us", through its
		// property entry.
		if(aSearchEngineName.indexOf(".") != -1)
		    countryCode = GetCountry(aSearchEngineName)[0];
		else
			countryCode = "us";
		
		Pattern pattern =
			(Pattern) mRegExResults.get(countryCode);
		
		// A country code without its own entry falls back to the plain us pattern, which needs
		// "of" and "for" around the count.
		if(pattern == null)
			pattern =  (Pattern) mRegExResults.get("us");

		return pattern;
        
	}

	public String GetImageName(String aSearchEngineName) 
	{
		return mImagePaths.get(aSearchEngineName);
	}

	/**
	 * Returns the shared static array, so callers must not modify it.
	 */
	public int[] GetPageOptions(String aSearchEngineName) {
		return mPageOptions;
	}

	/**
	 * Video next-link pattern. It takes the last match because of its greedy lead-in.
	 */
	private static Pattern GetRegExYahooVideoNextPattern(){
		 if(mRegExYahooVideoNext == null){
			 mRegExYahooVideoNext = Pattern.compile(kRegExYahooVideoNext, Pattern.CASE_INSENSITIVE | 
                                                       Pattern.DOTALL);
		 }
		 return mRegExYahooVideoNext;
	 }

	private static Pattern GetRegExYahooVideoPattern(){
		 if(mRegExYahooVideo == null){
			 mRegExYahooVideo = Pattern.compile(kRegExYahooVideo, Pattern.CASE_INSENSITIVE | 
                                                  Pattern.DOTALL);
		 }
		 return mRegExYahooVideo;
	}

	private static Pattern GetRegExNoResultYahooVideoPattern(){
		 if(mRegExNoResultsYahooVideo == null){
			 mRegExNoResultsYahooVideo = Pattern.compile(kRegExNoResultsYahooVideo, Pattern.CASE_INSENSITIVE | 
						                                  Pattern.DOTALL); 
		 }
		 return mRegExNoResultsYahooVideo;
	 }

	private static Pattern GetRegExYahooDirPattern(){
		 if(mRegExYahooDir == null){
			mRegExYahooDir = Pattern.compile(kRegExYahooDir, Pattern.CASE_INSENSITIVE | 
                                   Pattern.DOTALL); 
                                                 
		 }
		 
		 return mRegExYahooDir;
		 
	 }

	private static Pattern GetRegExCountriesPattern(){ 
	
		 if(mRegExCountries == null){
			 
			 // Group 1 is the result URL after any redirect prefix on the listed hosts. It ends at
			 // the first quote, '&' or "%26", so any query string of the target after '&' is cut
			 // off.
			 mRegExCountries = Pattern.compile(
					 
       "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs|decdna)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|\\d+[/]\\d+[/]))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)", 
     Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		                                   
		 }
		 
		 return mRegExCountries;
	 }

	private static Pattern GetNoResultsRegExUnfilteredPattern(){
		 if(mRegExNoResultsYahooUnfiltered == null){
			 mRegExNoResultsYahooUnfiltered = Pattern.compile(kRegExNoResultsYahooUnfiltered, Pattern.CASE_INSENSITIVE | 
						                                  Pattern.DOTALL); 
		 }
		 return mRegExNoResultsYahooUnfiltered;
	 }

	private static Pattern GetRegExCaFrDirPattern(){
	 if(mRegExCaFrDir == null){
		 mRegExCaFrDir = Pattern.compile(kRegExCaFrDir, Pattern.CASE_INSENSITIVE | 
                                           Pattern.DOTALL); 
	 }
	 return mRegExCaFrDir;
}
	
	private static Pattern GetRegExJPPattern(){
		 
		 if(mRegExJP == null){
			 mRegExJP = Pattern.compile(kRegExJP, Pattern.CASE_INSENSITIVE | 
                                          Pattern.DOTALL);      
		 }
		 
		 return mRegExJP;
	}

	private static Pattern GetRegExCNPattern(){
		 
		 if(mRegExCN == null){
			 
			mRegExCN = Pattern.compile(kRegExCN, Pattern.CASE_INSENSITIVE | 
                                         Pattern.DOTALL);
				
		 }
		 
		 return mRegExCN;
	}

	private static Pattern GetNextRegExCNPattern(){
	 
	 if(mNextRegExCN == null){
		 mNextRegExCN = Pattern.compile(kNextRegExCN, Pattern.CASE_INSENSITIVE | 
                                          Pattern.DOTALL); 
	 }
	 
	 return mNextRegExCN;
	}

	private static Pattern GetNextRegExCountriesPattern(){
		 if(mNextRegExCountries == null){
			 // The leading "<html.*" is greedy and DOTALL, so the capture is the last matching
			 // next-page link on the page, not the first.
			 mNextRegExCountries = Pattern.compile(
					 
  "<html.*<div id=yschnxtb><big><a\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>", 
                                                                  
                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		 }
		 
		 return mNextRegExCountries;
	}
	
	private static Pattern GetNextRegExYahooComPattern(){
		 if(mNextRegExCom == null){
			 // The link must be followed by its label and an encoded '>' ("&gt;"). The optional
			 // redirect prefix is skipped, so group 1 starts at the target.
			 mNextRegExCom = Pattern.compile(
					 
  "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;", 
                                                                  
                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		 }
		 
		 return mNextRegExCom;
	}

	private static Pattern GetNextRegExTWPattern(){
	 
	 if(mNextRegExTW == null){
		 mNextRegExTW = Pattern.compile(kNextRegExTW, Pattern.CASE_INSENSITIVE | 
                                           Pattern.DOTALL); 
	 }
	 
	 return mNextRegExTW;
	}

	private static Pattern GetNextRegExJPPattern(){
	 
	 if(mNextRegExJP == null){
		 mNextRegExJP = Pattern.compile(kNextRegExJP, Pattern.CASE_INSENSITIVE | 
                                          Pattern.DOTALL); 
	 }
	 
	 return mNextRegExJP;
	}

	private static Pattern GetNextRegExHKPattern(){
	 
	 if(mNextRegExHK == null){
		 mNextRegExHK = Pattern.compile(kNextRegExHK, Pattern.CASE_INSENSITIVE | 
                                          Pattern.DOTALL);
	 }
	 
	 return mNextRegExHK;
	}

	private static Pattern GetNoResultsRegExPattern(){
		 if(mNoResultsRegEx == null){
			 // "about" is optional. For example '<span id="infotext"><p>1 - 10 of about 2,300 for'
			 // gives "2,300".
			 mNoResultsRegEx = Pattern.compile("<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+of\\s+(?:about\\s+)*(.*?)\\s+for",
					  								Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		 }
		 
		 return mNoResultsRegEx;
	 }

	private static Pattern GetNoResultsRegExCountriesPattern(){
		 if(mNoResultsRegExCountries == null){
			 // Captures the token after "X - Y word word". For example "<p>1 - 10 of about 1,234
			 // for" gives "1,234". The two lazy word slots must cover the words before the count.
			 mNoResultsRegExCountries = Pattern.compile("<p>\\s*\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+[^\"]*?\\s+(.*?)\\s+",
						  								Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		 }
		 
		 return mNoResultsRegExCountries;
	 }	
	
	private static Pattern GetNoResultsRegExTHPattern(){
		 if(mNoResultsRegExTH == null){
			 mNoResultsRegExTH = Pattern.compile(kNoResultsRegExTH, Pattern.CASE_INSENSITIVE | 
						          Pattern.DOTALL); 
		 }
		 return mNoResultsRegExTH;
	 }
	
	private static Pattern GetNoResultsRegExJPPattern(){
		 if(mNoResultsRegExJP == null){
			 mNoResultsRegExJP = Pattern.compile(kNoResultsRegExJP, Pattern.CASE_INSENSITIVE | 
                                                   Pattern.DOTALL); 
		 }
		 return mNoResultsRegExJP;
	 }
	
	private static Pattern GetNoResultsRegExCNPattern(){
		 if(mNoResultsRegExCN == null){
			 mNoResultsRegExCN = Pattern.compile(kNoResultsRegExCN, Pattern.CASE_INSENSITIVE | 
					    Pattern.DOTALL); 
			 
		 }
		 return mNoResultsRegExCN;
	 }
	
	private static Pattern GetNoResultsRegExTWPattern(){
		 if(mNoResultsRegExTW == null){
			 mNoResultsRegExTW = Pattern.compile(kNoResultsRegExTW, Pattern.CASE_INSENSITIVE | 
					    Pattern.DOTALL); 
		 }
		 return mNoResultsRegExTW;
	 }

	private static Pattern GetNoResultsRegExHKPattern(){
		 if(mNoResultsRegExHK == null){
			 mNoResultsRegExHK = Pattern.compile(kNoResultsRegExHK, Pattern.CASE_INSENSITIVE | 
					    Pattern.DOTALL); 					    
				 		
		 }
		 return mNoResultsRegExHK;
	 }

	private static Pattern GetNoResultsRegExBrPattern(){
		 if(mNoResultsRegExBr == null){
			 mNoResultsRegExBr = Pattern.compile(kNoResultsRegExBr, Pattern.CASE_INSENSITIVE | 
					     Pattern.DOTALL);
		 }
		 return mNoResultsRegExBr;
	 }
	
	private static Pattern GetNoResultsRegExCtPattern(){
		 if(mNoResultsRegExCt == null){
			 mNoResultsRegExCt = Pattern.compile(kNoResultsRegExCt, Pattern.CASE_INSENSITIVE | 
					      Pattern.DOTALL);
		 }
		 return mNoResultsRegExCt;
	 }

	private static Pattern GetNoResultsRegExEsPattern(){
		 if(mNoResultsRegExEs == null){
			 mNoResultsRegExEs = Pattern.compile(kNoResultsRegExEs, Pattern.CASE_INSENSITIVE | 
				       Pattern.DOTALL);
		 }
		 return mNoResultsRegExEs;
	 }

	private static Pattern GetNoResultsRegExDePattern(){
		 if(mNoResultsRegExDe == null){
			 mNoResultsRegExDe = Pattern.compile(kNoResultsRegExDe, Pattern.CASE_INSENSITIVE | 
				     Pattern.DOTALL);
		 }
		 return mNoResultsRegExDe;
	 }
	
	private static Pattern GetNoResultsRegExFrPattern(){
		 if(mNoResultsRegExFr == null){
			 mNoResultsRegExFr = Pattern.compile(kNoResultsRegExFr, Pattern.CASE_INSENSITIVE | 
				    Pattern.DOTALL);
		 }
		 return mNoResultsRegExFr;
	 }

	private static Pattern GetNoResultsRegExItPattern(){
		 if(mNoResultsRegExIt == null){
			 mNoResultsRegExIt = Pattern.compile(kNoResultsRegExIt, Pattern.CASE_INSENSITIVE | 
					     Pattern.DOTALL);
		 }
		 return mNoResultsRegExIt;
	 }
	
	private static Pattern GetNoResultsRegExMxPattern(){
		 if(mNoResultsRegExMx == null){
			 mNoResultsRegExMx = Pattern.compile(kNoResultsRegExMx, Pattern.CASE_INSENSITIVE | 
				 Pattern.DOTALL);
		 }
		 return mNoResultsRegExMx;
	 }

	private static Pattern GetSponsoredPattern() {
		if (mSponsored == null) {
			mSponsored = Pattern.compile(kSponsored,
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mSponsored;
	}
	
	private static Pattern GetSponsoredPatternJP() {
		if (mSponsoredJP == null) {
			mSponsoredJP = Pattern.compile(kSponsoredJP,
					   Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mSponsoredJP;
	}

	private static Pattern GetSponsoredMXPattern() {
		if (mSponsoredMX == null) {
			mSponsoredMX = Pattern.compile(kSponsoredMX,
			     		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
		return mSponsoredMX;
	}

	private static Pattern GetExcludeMobileWebResultsPattern(){
		 if(mExcludeMobileWebResultsRegEx == null){
			 mExcludeMobileWebResultsRegEx = Pattern.compile(kExcludeMobileWebResultsRegEx, Pattern.CASE_INSENSITIVE | 
				       Pattern.DOTALL);
		 }
		 return mExcludeMobileWebResultsRegEx;
	 }

	private static Pattern GetMobileNextRegExPattern(){
		 if(mMobileNextRegEx == null){
			 mMobileNextRegEx = Pattern.compile(kMobileNextRegEx, Pattern.CASE_INSENSITIVE | 
						       Pattern.DOTALL);
		 }
		 return mMobileNextRegEx;
	 }

	private static Pattern GetMobileRegExUKPattern(){
		 if(mMobileRegExUK == null){
			 mMobileRegExUK = Pattern.compile(kMobileRegExUK, Pattern.CASE_INSENSITIVE | 
									       Pattern.DOTALL);
		 }
		 return mMobileRegExUK;
	 }

	private static Pattern GetNoResultsRegExMobileUKPattern(){
		 if(mNoResultsRegExMobileUK == null){
			 mNoResultsRegExMobileUK = Pattern.compile(kNoResultsRegExMobileUK, Pattern.CASE_INSENSITIVE | 
									       Pattern.DOTALL);
		 }
		 return mNoResultsRegExMobileUK;
	 }
	 
	private static Pattern GetMobileDENextRegExPattern(){
		 if(mMobileDENextRegEx == null){
			 mMobileDENextRegEx = Pattern.compile(kMobileDENextRegEx, Pattern.CASE_INSENSITIVE | 
						       Pattern.DOTALL);
		 }
		 return mMobileDENextRegEx;
	 }

	private static Pattern GetNoResultsRegExMobileDEPattern(){
		 if(mNoResultsRegExMobileDE == null){
			 mNoResultsRegExMobileDE = Pattern.compile(kNoResultsRegExMobileDE, Pattern.CASE_INSENSITIVE | 
									       Pattern.DOTALL);
		 }
		 return mNoResultsRegExMobileDE;
	 }

	private static Pattern GetMobileITNextRegExPattern(){
		 if(mMobileITNextRegEx == null){
			 mMobileITNextRegEx = Pattern.compile(kMobileITNextRegEx, Pattern.CASE_INSENSITIVE | 
						       Pattern.DOTALL);
		 }
		 return mMobileITNextRegEx;
	 }

	private static Pattern GetNoResultsRegExMobileITPattern(){
		 if(mNoResultsRegExMobileIT == null){
			 mNoResultsRegExMobileIT = Pattern.compile(kNoResultsRegExMobileIT, Pattern.CASE_INSENSITIVE | 
									       Pattern.DOTALL);
		 }
		 return mNoResultsRegExMobileIT;
	 }

	private static Pattern GetMobileFRNextRegExPattern(){
		 if(mMobileFRNextRegEx == null){
			 mMobileFRNextRegEx = Pattern.compile(kMobileFRNextRegEx, Pattern.CASE_INSENSITIVE | 
						       Pattern.DOTALL);
		 }
		 return mMobileFRNextRegEx;
	 }

	private static Pattern GetNoResultsRegExMobileFRPattern(){
		 if(mNoResultsRegExMobileFR == null){
			 mNoResultsRegExMobileFR = Pattern.compile(kNoResultsRegExMobileFR, Pattern.CASE_INSENSITIVE | 
									       Pattern.DOTALL);
		 }
		 return mNoResultsRegExMobileFR;
	 }

	private static Pattern GetMobileESNextRegExPattern(){
		 if(mMobileESNextRegEx == null){
			 mMobileESNextRegEx = Pattern.compile(kMobileESNextRegEx, Pattern.CASE_INSENSITIVE | 
						       Pattern.DOTALL);
		 }
		 return mMobileESNextRegEx;
	 }
	
	private static Pattern GetRegExRUPattern()
	{
		if(mRegExRU == null)
			mRegExRU = Pattern.compile(kRegExRU, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mRegExRU;
	}
	
	private static Pattern GetNoResultsRegExRUPattern()
	{
		if(mNoResultsRegExRU == null)
			mNoResultsRegExRU = Pattern.compile(kNoResultsRegExRU, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExRU;
	}

	private static Pattern GetNextRegExRUPattern()
	{
		// Same text as the countries next-link pattern, but compiled into its own field.
		if(mNextRegExRU == null)
			mNextRegExRU = Pattern.compile(
  "<html.*<div id=yschnxtb><big><a\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')\\s*>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return mNextRegExRU;
	}

	private static Pattern GetYahooIndiaNextRegExPattern()
	{
		if(mNextRegExYahooIndia == null)
			mNextRegExYahooIndia = Pattern.compile(kNextRegExYahooIndia, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNextRegExYahooIndia;
	}
	
	private static Pattern GetNoResultsRegExINPattern()
	{
		if(mNoResultsRegExIN == null)
			mNoResultsRegExIN = Pattern.compile(kNoResultsRegExIN, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExIN;
	}
	
	private static Pattern GetNoResultsRegExVNPattern()
	{
		if(mNoResultsRegExVN == null)
			mNoResultsRegExVN = Pattern.compile(kNoResultsRegExVN, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExVN;
	}
	
	private static Pattern GetNoResultsRegExPLPattern()
	{
		if(mNoResultsRegExPL == null)
			mNoResultsRegExPL = Pattern.compile(kNoResultsRegExPL, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExPL;
	}
	
	private static Pattern GetNoResultsRegExIEPattern()
	{
		if(mNoResultsRegExIE == null)
			mNoResultsRegExIE = Pattern.compile(kNoResultsRegExIE, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExIE;
	}
	
	private static Pattern GetNoResultsRegExIDPattern()
	{
		if(mNoResultsRegExID == null)
			mNoResultsRegExID = Pattern.compile(kNoResultsRegExID, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExID;
	}
	
	private static Pattern GetNoResultsRegExUKPattern()
	{
		if(mNoResultsRegExUK == null)
			mNoResultsRegExUK = Pattern.compile(kNoResultsRegExUK, Pattern.CASE_INSENSITIVE | 
					Pattern.DOTALL);
		return mNoResultsRegExUK;
	}

	private static Pattern GetRegExLocalPattern(){
		 if(mRegExLocal == null){
			 mRegExLocal = Pattern.compile(kRegExLocal, Pattern.CASE_INSENSITIVE | 
                                            Pattern.DOTALL); 
		 }
		 return mRegExLocal;
	 }

	private static Pattern GetNextRegExLocalPattern(){
		 if(mNextRegExYahooLocal == null){
			 mNextRegExYahooLocal = Pattern.compile(kNextRegExYahooLocal, Pattern.CASE_INSENSITIVE | 
                                           Pattern.DOTALL); 
		 }
		 
		 return mNextRegExYahooLocal;
	}

	private static Pattern GetRegExTaiwan(){
		 
		 if(mRegExTaiwan == null){
			 mRegExTaiwan = Pattern.compile(
	    		"(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|&|%26)"
	        	, Pattern.CASE_INSENSITIVE | Pattern.DOTALL); 
		
		 }
		 
		 return mRegExTaiwan;
	 }
	
	private static Pattern GetOmitRegExJPMobile(){
		 if(mOmitRegJPMobile == null){
			 mOmitRegJPMobile = Pattern.compile("<a\\s+href=\"/ss_guide\">(.*?)<hr>\\s*PC", Pattern.CASE_INSENSITIVE | 
                      Pattern.DOTALL); 
		 }
		 
		 return mOmitRegJPMobile;
	 }
	 
	private static Pattern GetRegExJPMobile(){
		 if(mRegJPMobile == null){
			 mRegJPMobile = Pattern.compile("\\d+[.]<a href=\"\\S+/[*]-(.*?)\"", Pattern.CASE_INSENSITIVE | 
                      Pattern.DOTALL); 
		 }
		 
		 return mRegJPMobile;
	 }
	
	private static Pattern GetNextRegExJPMobile(){
		 if(mNextRegJPMobile == null){
			 // The greedy lead-in picks the last link that has accesskey 6.
			 mNextRegJPMobile = Pattern.compile("<html.*href=\"(.*?)\"\\s+accesskey=\"6\"", Pattern.CASE_INSENSITIVE | 
                      Pattern.DOTALL); 
		 }
		 
		 return mNextRegJPMobile;
	 }

	private static Pattern GetNextRegExVietnam(){
		 if(mNextRegVietnam == null){
			 mNextRegVietnam = Pattern.compile(kNextRegExVietnam, Pattern.CASE_INSENSITIVE | 
                      Pattern.DOTALL); 
		 }
		 
		 return mNextRegVietnam;
	}

	private static Pattern GetNextRegExIndonesia(){
		 if(mNextRegIndonesia == null){
			 mNextRegIndonesia = Pattern.compile(kNextRegExIndonesia, Pattern.CASE_INSENSITIVE | 
                      Pattern.DOTALL); 
		 }
		 
		 return mNextRegIndonesia;
	}

	public String GetSubmissionURL(String aSearchEngineName)
	{    
		
		// The Directory and every sponsored engine get their own fixed pages. Every other name,
		// including unknown ones, gets the general submission page.
		if (aSearchEngineName.equals("Yahoo.Directory")){
			return "https://ecom.yahoo.com/dir/express/intro/";
		} 
		
		if(aSearchEngineName.startsWith("Yahoo.sponsored")) 
			return "http://www.overture.com/d/advertisers/p/mbr/";
		
		return "http://submit.search.yahoo.com/free/request";
	}
	
	/**
	 * Yahoo, Yahoo.Directory and Yahoo.sponsored.uk are group roots. Other sponsored engines group
	 * under Yahoo.sponsored.uk, and everything else under Yahoo.
	 */
	public String GetGroupParent(String aSearchEngineName)
	{
		if (aSearchEngineName.equals("Yahoo") || aSearchEngineName.equals("Yahoo.Directory") || aSearchEngineName.equals("Yahoo.sponsored.uk"))
			return null;	

		if(aSearchEngineName.startsWith("Yahoo.sponsored"))
			return "Yahoo.sponsored.uk";
		
		return "Yahoo";
		
	}
	
	public String GetDescriptionURL(String aSearchEngineName)
	{
		// Same three-way split as GetImageURL: Directory, sponsored, and everything else.
		if (aSearchEngineName.equals("Yahoo.Directory"))
			return "yahoodir.html";	
		
		if(aSearchEngineName.startsWith("Yahoo.sponsored"))
			return "yahoosponsor.html";
		
		 return "yahoo.html";
		
	}
	
	public String GetImageURL(String aSearchEngineName)
	{
		// Same three-way split as GetDescriptionURL.
		if (aSearchEngineName.equals("Yahoo.Directory"))
			return "yahoodir.gif";	
		
		if(aSearchEngineName.startsWith("Yahoo.sponsored"))
			return "yahoosponsor.gif";
		
		 return "yahoo.gif";
		
	}
	
	/**
	 * The key is "yahoo.local." plus the name, so reusing a name replaces the earlier locale.
	 * Locales must be added before the first GetSubSearchEngineList call to be listed.
	 */
	public void AddSearchEngineLocale(String name, String num, String street, String state, String country) {
		// The table is created on first use, so mLocales stays null until a locale is added.
		if(mLocales == null)
			mLocales = new Hashtable();
		mLocales.put(kYahooLocal + "." + name , new LocalObject(name, num, street, state, country));
		
	}
	
	/**
	 * Only the two mobile JP engines get a fixed user agent string. All others get null.
	 */
	public String GetUserAgent(String aSearchEngineName)
	{
		// Each mobile JP variant gets its own fixed user-agent string, sent as it stands.
		if(aSearchEngineName.equals(kYahooMobileJP))
			return "DoCoMo/2.0 F904i(c100;TB;W24H17)";
		else
			if(aSearchEngineName.equals(kYahooMobileJPAU))
				return "KDDI-SA31 UP.Browser/6.2.0.7.3.129 (GUI) MMP/2.0";
		
		return null;
	}

    /**
     * Only the ping result 999 counts as banned.
     */
    public boolean IsBanned(int aPingResult) {
        if (aPingResult == 999) {
            return true;
        }
        return false;
    }

	public boolean IsBanned(String aSearchEngineName) { 
		// No engine name is ever reported as banned. Only the ping-result overload can return
		// true.
		return false;
	}

}
