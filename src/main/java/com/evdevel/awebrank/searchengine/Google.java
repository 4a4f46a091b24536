/*
 * Builds search URLs for a family of Google-based engines and parses the pages they return. Each
 * engine is named by a string such as "Google.co.uk", "Google.AdWords.de" or a bare data-center
 * address. The constructor fills per-name tables of image path, default interface language,
 * SearchEngineProperties and host prefix, plus a country-code table of result-count patterns.
 * GetQueryURL builds the first page from these tables but reuses mNextPageURL, stored by the last
 * ExtractURLsFromPage call, for any later page, so fetching and extracting must alternate. Parsing
 * picks a regular expression by engine name for links, the next link and the total count, and each
 * pattern is compiled lazily into a static field shared by all instances.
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
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * One instance serves every engine name and implements all the listed interfaces. Each public
 * method takes the engine name and branches on it with equals or startsWith, so the exact spelling
 * of a name decides both its URL format and the patterns used to parse its pages.
 */
public class Google extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEngine3, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan 
{
    /**
     * Results per page assumed by GetPageAproximationForPosition. GetQueryURLForPageN uses its own
     * literal 10 for the start offset, so a change to one does not reach the other.
     */
    private static final int									kDefaultResultsPerPage = 10;
	/**
	 * Returned by GetName. GetDisplayName1 also takes the text before its first space as the
	 * generic display label, so "Google Engines" yields "Google".
	 */
	private static final String									kName = "Google Engines";
	/**
	 * The engine names below are keys of mImagePaths, mDefaultLanguages, mProperties and
	 * mPrefixHash and are compared with equals or startsWith throughout, so case and spelling
	 * matter. Note that "Google.Mobile.Uk" is also a prefix of "Google.Mobile.Uk.Web".
	 */
	private static final String									kGoogleAccessible = "Google.Accessible";
	private static final String									kGoogleScholar = "Google.Scholar";
	private static final String									kGoogleMobile = "Google.Mobile";
	private static final String									kGoogleMobileWeb = "Google.Mobile.Web";
	private static final String									kGoogleMobileFR = "Google.Mobile.Fr";
	private static final String									kGoogleMobileFRWeb = "Google.Mobile.Fr.Web";
	private static final String									kGoogleMobileUK = "Google.Mobile.Uk";
	private static final String									kGoogleMobileUKWeb = "Google.Mobile.Uk.Web";
	private static final String									kGoogleMobileES = "Google.Mobile.Es";
	private static final String									kGoogleMobileESWeb = "Google.Mobile.Es.Web";
	private static final String									kGoogleMobileDE = "Google.Mobile.De";
	private static final String									kGoogleMobileDEWeb = "Google.Mobile.De.Web";
	private static final String									kGoogleMobileIT = "Google.Mobile.It";
	private static final String									kGoogleMobileITWeb = "Google.Mobile.It.Web";
	private static final String									kGoogleMobileJP = "Google.Mobile.Jp";
	private static final String									kGoogleMobileJPWeb = "Google.Mobile.Jp.Web";
	/**
	 * Several of these names get a branch of their own in GetQueryURL, GetURLsFromPage or
	 * GetHashRegExResults instead of the country-based defaults.
	 */
	private static final String									kGoogleIran = "Google.iran";
	private static final String									kGoogleVideo = "Google.video";
	private static final String									kGoogleDirectory = "Google.Directory";
	private static final String									kGoogleIsrael = "Google.co.il";
	private static final String									kGoogleArabic = "Google.Arabic";
	private static final String									kGoogleKoreea = "Google.co.kr";
	private static final String									kGoogleOman = "Google.com.om";
	private static final String									kGoogleSA = "Google.com.sa";
	private static final String									kGoogleRussia = "Google.ru";
	private static final String									kGoogleChina = "Google.cn";
	/**
	 * Cache for the general organic-results pattern, which GetRegExPattern compiles from an inline
	 * string. Every engine without a special case in GetURLsFromPage uses it.
	 */
	private static Pattern										mRegEx;
	/**
	 * The greedy "<html.*" makes the match take the last "Next" link on the page rather than the
	 * first, and DOTALL lets it run across line breaks.
	 */
	private static final String									kGoogleMobileNextRegEx =
															"<html.*<a\\s+href=\"(.*?)\"\\s+>Next";
	/**
	 * Like every Pattern field here, this stays null until its getter first compiles it, and is
	 * then reused by all instances.
	 */
	private static Pattern										mGoogleMobileNextRegEx;
	/**
	 * Skips any redirect prefix through "q=" on a google host. The capture ends at the closing
	 * quote or at the first "&amp;".
	 */
	private static final String									kGoogleMobileRegEx =
															"\"\\d+\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:google)[.]\\S+?(?:q=))*(.*?)(?:\"|&amp;)";
	/**
	 * Cache for kGoogleMobileRegEx, used only by the "Google.Mobile" engine.
	 */
	private static Pattern										mGoogleMobileRegEx;
	/**
	 * Any run of non-space text ending in "u=" is skipped, so a wrapped link yields the text after
	 * it. The capture then runs to the next quote, so query parameters of the target are kept.
	 */
	private static final String									kGoogleMobileWebRegEx =
															"<a\\s+accesskey=\"\\d+\"\\s+href=\"(?:\\S+?(?:u=))*(.*?)\"";
	private static Pattern										mGoogleMobileWebRegEx;
	/**
	 * Captures the total after "of about" up to the period that comes before whitespace and
	 * "<br/>". For example, "Results 1 - 10 of about 2,300. <br/>" yields "2,300".
	 */
	private static final String									kGoogleMobileNoResult = "Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\.\\s+<br/>";
	private static Pattern										mGoogleMobileNoResult;
	/**
	 * French counterpart of the mobile next-link pattern, keyed on the "Suivant" link text. It
	 * also takes the last match, and "\\s*" lets ">" follow the quote directly.
	 */
	private static final String									kGoogleMobileFRNextRegEx =
															"<html.*<a\\s+href=\"(.*?)\"\\s*>Suivant";
	private static Pattern										mGoogleMobileFRNextRegEx;
	/**
	 * Same text as kGoogleMobileRegEx, compiled into its own Pattern for the French mobile engine
	 * only.
	 */
	private static final String									kGoogleMobileFRRegEx =
															"\"\\d+\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:google)[.]\\S+?(?:q=))*(.*?)(?:\"|&amp;)";
	private static Pattern										mGoogleMobileFRRegEx;
	/**
	 * Each lone "." matches any single character, so the accented letter and the apostrophe match
	 * whatever the page uses there. The capture ends at the next period; for example, "...
	 * d'environ 4 500." yields "4 500".
	 */
	private static final String									kGoogleMobileFRNoResult =
															"R.sultats\\s+\\d+\\s+-\\s+\\d+\\s+sur\\s+un\\s+total\\s+d.environ\\s+(.*?)\\.";
	private static Pattern										mGoogleMobileFRNoResult;
	/**
	 * The target follows "&amp;u=" or "&amp;q=". The capture stops at a quote, at "&amp;" or at a
	 * ";wap" suffix with digits. The FR Web, ES and DE engines, with their Web variants, also use
	 * this pattern.
	 */
	private static final String									kGoogleMobileUKRegEx =
															"<a\\s+accesskey=\"\\d+\"\\s+href=\"(?:\\S+&amp;u=|\\S+&amp;q=)*(.*?)(?:\"|&amp;|;wap\\d+)";
	private static Pattern										mGoogleMobileUKRegEx;
	/**
	 * Same text as kGoogleMobileNoResult. GetHashRegExResults returns it for both UK mobile
	 * engines.
	 */
	private static final String									kGoogleMobileUKNoResult =
															"Results\\s+\\d+\\s+-\\s+\\d+\\s+of\\s+about\\s+(.*?)\\.\\s+<br/>";
	private static Pattern										mGoogleMobileUKNoResult;
	/**
	 * Spanish next-link pattern keyed on "Siguiente". The "\\s*" before ">" accepts link text that
	 * follows the quote directly, which the English pattern's "\\s+" does not.
	 */
	private static final String									kGoogleMobileESNextRegEx =
															"<html.*<a\\s+href=\"(.*?)\"\\s*>Siguiente";
	private static Pattern										mGoogleMobileESNextRegEx;
	/**
	 * Captures the Spanish total up to the first period that follows it.
	 */
	private static final String									kGoogleMobileESNoResult =
															"Resultados\\s+\\d+\\s+-\\s+\\d+\\s+de\\s+aproximadamente\\s+(.*?)[.]";
	private static Pattern										mGoogleMobileESNoResult;
	/**
	 * The non-capturing group skips one word after "von" and the capture takes the next one. The
	 * total is therefore the second token after "von", ending at a period followed by whitespace
	 * and "<br/>".
	 */
	private static final String									kGoogleMobileDENoResult =
															"<br/>Ergebnisse\\s+\\d+\\s+-\\s+\\d+\\s+von\\s+(?:.*?)\\s+(.*?)[.]\\s+<br/>";
	private static Pattern										mGoogleMobileDENoResult;
	/**
	 * The "." in "Vorw.rts" matches the umlaut as any one character, and the greedy prefix picks
	 * the last such link.
	 */
	private static final String									kGoogleMobileDENextRegEx =
															"<html.*<a\\s+href=\"(.*?)\"\\s*>Vorw.rts";
	private static Pattern										mGoogleMobileDENextRegEx;
	/**
	 * Unlike the UK pattern, the capture does not stop at "&amp;". It ends at a quote, or at
	 * ";wap" plus digits and the rest of the attribute, so query parameters of the target stay in
	 * the result.
	 */
	private static final String									kGoogleMobileITRegEx =
															"<a\\s+accesskey=\"\\d+\"\\s+href=\"(?:\\S+&amp;u=|\\S+&amp;q=)*(.*?)(?:\"|;wap\\d+\\S*\")";
	private static Pattern										mGoogleMobileITRegEx;
	/**
	 * Captures the Italian total; "\\.*" accepts zero or more periods before the whitespace and
	 * "<br/>". GetHashRegExResults also returns this pattern for both Japanese mobile engines.
	 */
	private static final String									kGoogleMobileITNoResult =
															"Risultati\\s+\\d+\\s+-\\s+\\d+\\s+di\\s+circa\\s+(.*?)\\.*\\s+<br/>";
	private static Pattern										mGoogleMobileITNoResult;
	/**
	 * Italian next link, keyed on the "Successive" link text and taking the last match.
	 */
	private static final String									kGoogleMobileITNextRegEx =
															"<html.*<a\\s+href=\"(.*?)\"\\s*>Successive";
	private static Pattern										mGoogleMobileITNextRegEx;
	/**
	 * A result is recognised by either of two anchors: a "padbottom" div link, or a bold number
	 * followed by an accesskey link. Prefixes ending in "&amp;u=" or "&amp;q=" are skipped, and
	 * the capture ends at a quote or "&amp;".
	 */
	private static final String									kGoogleMobileJPRegEx =
															"(?:<div\\s+class=\"padbottom\">\\s*<a\\s+href=\"|<b>\\d+\\s+</b><a\\s+accesskey=\"\\d+\"\\s+href=\")(?:\\S+&amp;(?:u=|q=))*(.*?)(?:\"|&amp;)";
	private static Pattern										mGoogleMobileJPRegEx;
	/**
	 * Takes the last link followed by the "&#187;" entity. The greedy ".*" after "<html" makes it
	 * the last one.
	 */
	private static final String									kGoogleMobileJPNextRegEx =
															"<html.*href=\"([^>]*?)\">(?:[^<]*?)</a>\\s*&#187;";
	private static Pattern										mGoogleMobileJPNextRegEx;
	//	cuts the page before the "PC" marker so only the mobile results are scanned
	private static final String									kGoogleMobileJPOmitRegEx =
															"<html(.*?)<!-- -->PC";
	private static Pattern										mGoogleMobileJPOmitRegEx;
	/**
	 * German blog results start after an empty "<p class=g>" or a closing div. The capture is the
	 * href of the following link that carries an id.
	 */
	private static final String 								kBlogRegExDE = "(?:<p\\s+class=\"*g\"*></p>|</div>)<a\\s+href=\"(.*?)\"\\s+id=\"[^>]*?\">";
	private static Pattern										mBlogRegExDE;
	/**
	 * Blog results are links whose id is "p-" plus digits. The capture excludes "<", so it cannot
	 * run past the tag.
	 */
	private static final String 								kBlogRegEx = "<a\\s+href=\"([^<]*?)\"\\s+id=\"p-\\d+\"";
	private static Pattern										mBlogRegEx;
	/**
	 * News result links sit in a "class=j" cell, inside a "class=lh" div, and have an id starting
	 * with "r-".
	 */
	private static final String 								kNewsRegEx = "<td\\s+valign=top\\s+class=j><div\\s+class=lh><a\\s+href=\"(.*?)\"\\s+id=r[-]";
	private static Pattern										mNewsRegEx;
	
	
	/**
	 * Captures the text inside a "class=a" font or span that follows a size -1 font break. This
	 * text may contain bold tags, which RemoveDuplicateResults strips before comparing.
	 */
	private static final String									kRegExAdWords1 = "<br><font\\s+size\\s*=\\s*-1><(?:font|span)\\s+class=a[^>]*?>(.*?)</(?:font|span)>";
	/**
	 * Second AdWords layout: an anchor whose id is "an" plus digits, later followed by the same
	 * kind of "class=a" element. Both AdWords patterns run on every AdWords page.
	 */
	private static final String									kRegExAdWords2 = "<a\\s+id=an\\d+.*?<br><(?:font|span)\\s+class=a[^>]*?>(.*?)</(?:font|span)>";
	private static Pattern										mRegExAdWords;
	private static Pattern										mRegExAdWords2;
	/**
	 * Base results are links in a "class=j" cell, with an optional padding style. Everything
	 * through "q=" in the link is skipped before the capture.
	 */
	private static final String									kRegExGoogleBase = "<tr><td(?:\\s+style=\"padding-bottom[:]\\d+px\")*\\s+class=j>\\s+<a\\s+href=(?:\\S*?q=)*(.*?)\">";
	private static Pattern										mRegExGoogleBase;
	
	
	/**
	 * Next-link caches whose pattern text is written inline in their getters rather than kept in a
	 * constant.
	 */
	private static Pattern										mNextRegEx;
	private static Pattern										mNextRegExAccessible;
	private static Pattern										mGoogleBaseNextRegExPattern;
    
    /**
     * Default result-count pattern. It is stored in mRegExResults under most country codes and is
     * also the fallback for codes without an entry.
     */
    private static Pattern										mNoResultsRegEx;
    
	/**
	 * Takes the bold text that follows a bold range such as "<b>1</b> - <b>10</b>", without the
	 * "align=right" anchor. Both the il and lt codes use it.
	 */
	private static final String									kNoResultsRegExIL = "<font\\s+size=[-]1>[^<]*?<b>\\d+</b>\\s+[-]\\s+<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExIL;
	/**
	 * Same structure as the default count pattern, but it allows any text between the two range
	 * numbers instead of a dash.
	 */
	private static final String									kNoResultsRegExUA = "align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>(?:.*?)<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExUA;
	/**
	 * Here the total comes before the range, and the capture accepts only digits, commas and
	 * periods. The jp, kr, np and tr codes share this pattern.
	 */
	private static final String									kNoResultsRegExKR = "nowrap><font\\s+size=-1>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>(?:.*?)<b>\\d+</b>\\s+-\\s+<b>\\d+</b>";
	private static Pattern										mNoResultsRegExKR;
	
	/**
	 * Skips two bold openings and captures the digits, commas and periods inside the third.
	 */
	private static final String									kNoResultsRegExHK = "nowrap><font\\s+size=-1>(?:.*?)<b>(?:.*?)<b>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>";
	private static Pattern										mNoResultsRegExHK;
    /**
     * Captures the first bold run of digits, commas and periods after the anchor.
     */
    private static final String									kNoResultsRegExTW = "nowrap><font\\s+size=-1>(?:.*?)<b>((?:\\d|[,]|[.])*?)</b>";
    private static Pattern										mNoResultsRegExTW;

    /**
     * Takes the text after "of about" up to the next whitespace, with no anchor on the surrounding
     * tags.
     */
    private static final String									kNoResultsRegExBlog = "of\\s+about\\s+(.*?)\\s+"; 
	private static Pattern										mNoResultsRegExBlog;
	
	/**
	 * German blog count: after the bold range and "von", it skips text without quotes and captures
	 * the next bold element.
	 */
	private static final String									kNoResultsRegExBlogDE = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^\"]*?\\s+<b>(.*?)</b>"; 
	private static Pattern										mNoResultsRegExBlogDE;
    
    /**
     * English news count. GetHashRegExResults also returns it for "Google.base".
     */
    private static final String									kNoResultsRegExNews = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>"; 
	private static Pattern										mNoResultsRegExNews;
	
	/**
	 * German news count. It is checked before the generic news pattern because "Google.News.De"
	 * also starts with "Google.News".
	 */
	private static final String									kNoResultsRegExNewsDe = "<font\\s+size=[-]1>Ergebnisse\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+von\\s+[^<]*?<b>(.*?)</b>"; 
	private static Pattern										mNoResultsRegExNewsDe;
    
	/**
	 * Captures the contents of the sixth bold element after the anchor. The hu and lv codes use
	 * it.
	 */
	private static final String									kNoResultsRegExHU = "nowrap><font\\s+size=-1>(?:.*?)<b>(?:.*?)<b>(?:.*?)<b>(?:.*?)<b>(?:.*?)<b>(?:.*?)<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExHU;
	/**
	 * Captures the second bold element after a size -1 font, then requires a bold number later on.
	 * The "[^\"]" runs keep each skip inside text that has no quote.
	 */
	private static final String									kNoResultsRegExBD = "<font\\s+size=-1><b>[^\"]*?</b>[^\"]*?<b>(.*?)</b>.*?<b>\\d+</b>";
	private static Pattern										mNoResultsRegExBD;
	
	/**
	 * Count for the local engines, taken between "of about" and "for".
	 */
	private static final String									kNoResultsRegExLocal = "Results\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>\\s+for";
	private static Pattern										mNoResultsRegExLocal;
	/**
	 * The dot runs match words by their length rather than their letters, ahead of the bold range.
	 * GetHashRegExResults uses this pattern for "Google.ma.ma".
	 */
	private static final String									kNoResultsRegExMA = "<font\\s+size=-1>.......\\s+(?:..\\s+)*<b>\\d+</b>\\s+...\\s+<b>\\d+</b>\\s+..\\s+.....\\s+<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExMA;
	/**
	 * French count for "Google.ma.fr". Unlike the mobile French pattern, it needs the literal
	 * apostrophe and the bold tags.
	 */
	private static final String									kNoResultsRegExMAFR = "R.sultats\\s+<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+sur\\s+un\\s+total\\s+d'environ\\s+<b>(.*?)</b>\\s+pour";
	private static Pattern										mNoResultsRegExMAFR;
	/**
	 * After the bold range, two short dot runs stand for words of two and four characters before
	 * the bold total.
	 */
	private static final String									kNoResultsRegExIR = "<b>\\d+</b>\\s+-\\s+<b>\\d+</b>\\s+..\\s+....\\s+<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExIR;
	/**
	 * Same shape as the default count pattern but anchored on "align=left". GetHashRegExResults
	 * returns it for names starting with kGoogleArabic, kGoogleSA, kGoogleIran, "Google.jo" or
	 * kGoogleQA.
	 */
	private static final String									kNoResultsRegExAR = "align=left\\s+nowrap><font\\s+size=[-]1>(?:.*?)<b>\\d+</b>.*?<b>\\d+</b>(?:.*?)<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExAR;
	/**
	 * Only listings that have a "Website" link are collected. The capture is the q= value up to
	 * the first "&amp;".
	 */
	private static final String									kRegExGoogleLocal = "<a\\s+class=a\\s+href=\"/local_url\\?q=(.*?)&amp;\\S+\">Website";
	private static Pattern										mRegExGoogleLocal;
		
	/**
	 * Skips any prefix through "srcurl=" and captures up to the "&amp;" that comes before onclick.
	 */
	private static final String									kRegExGoogleVideo = "<td\\s+class=\"MetaData\">\\s+<div\\s+class=\"Title\"><a\\s+href=\"(?:\\S*&amp;srcurl=)*(.*?)(?:&amp;\\S+\\s+onclick=)";
	private static Pattern										mRegExGoogleVideo;
	
	/**
	 * The video next link is the href inside the "class=next" cell.
	 */
	private static final String									kNextRegExGoogleVideo = "<td\\s+class=\"next\"><div><a\\s+href=\"(.*?)\">";
	private static Pattern										mNextRegExGoogleVideo;
	
	/**
	 * Video count: the range sits inside one bold element and the total in the next.
	 */
	private static final String									kNoResultsRegExVideo = "&nbsp;\\s+<b>\\d+\\s+-\\s+\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExVideo;
	
	/**
	 * The image count is read from the span with id "maxLimit".
	 */
	private static final String									kNoResultsRegExImage = "of\\s+about\\s+<b><span\\s+id=maxLimit>(.*?)</span>";
	private static Pattern										mNoResultsRegExImage;
	/**
	 * Scholar count, taken after the bold range and anchored on a size -1 font with an empty color
	 * attribute.
	 */
	private static final String									kNoResultsRegExScholar = "<font\\s+size=-1\\s+color=>(?:.*?)<b>\\d+</b>\\s*\\-\\s*<b>\\d+</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
	private static Pattern										mNoResultsRegExScholar;
	
	
	/**
	 * Used for both the Accessible and the Directory engines. A result needs one or more "class=g"
	 * divs, then a "w" or "r" class, then the link. A "/url...q=" or "...url=" wrapper is skipped,
	 * and the capture ends at "&sa=", ">", whitespace, "&e=" or a quote.
	 */
	private static final String									kRegExGoogleAccessible = "(?:(?:<div class=g(?:>|\\s+))+.*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>\\s*)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern										mRegExGoogleAccessible;
	
	/**
	 * Scholar variant of the Accessible pattern. A result may also start at a bare "<p>" or
	 * "<div>" just before the link.
	 */
	private static final String									kRegExGoogleScholar = "(?:<p class=g(?:>|\\s+).*?class\\s*=\\s*(?:\"w\"|r)\\s*[^>]*?>[^\"]*?\\s*|<p>|<div>)<a\\s+(?:class=l\\s+)*href\\s*=\\s*\"*(?:/url\\S+(?:q=)|\\S+?url=)*(.*?)(?:[&]sa=|>|\\s|([&]e=)|\")";
	private static Pattern										mRegExGoogleScholar;

	/**
	 * Captures the href of each "h2 class=r" link. It is used for "Google.com.tw", its
	 * simplified-Chinese twin and "Google.cn".
	 */
	private static final String									kRegExGoogleTW = "<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";
	private static Pattern										mRegExGoogleTW;
	/**
	 * Israel results require the link's onmousedown to call clk with "res" and a number, so only
	 * links carrying that handler match.
	 */
	private static final String									kRegExGoogleIsrael = "(?:<div class=g(?:>||[^>]*?>)(?:<!--m-->)*.*?<h2\\s+class=r>|<td\\s+valign=top\\s+style=\"[^>]*?\"><font\\s+size=[-]\\d+>)<a\\s+href=\"(.*?)\"(?:\\s+dir=ltr)*\\s+class=l\\s+onmousedown=\"return\\s+clk\\((?:this\\.href|'[^>]*?'),'','','res','\\d+',''\\)\">";
	private static Pattern										mRegExGoogleIsrael;
	
	/**
	 * Image results are read from the first quoted argument of each dyn.Img call in the page
	 * script.
	 */
	private static final String									kRegExGoogleImage = "dyn\\.Img\\(\"(.*?)\",";
	private static Pattern										mRegExGoogleImage;
	
	/**
	 * Same as the general pattern in GetRegExPattern, except that the link must carry
	 * "target=_blank" before its class. Only "Google.ru" uses it.
	 */
	private static final String									kRegExGoogleRU = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+target=_blank\\s+class=([^>]*?)>";
	private static Pattern										mRegExGoogleRU;
	
	/**
	 * IsBanned(String) treats a page whose title is "403 Forbidden" as a ban.
	 */
	private static final String									kRegExGoogleBan = "(<title>\\s*403 Forbidden\\s*</title>)";
	private static Pattern										mRegExGoogleBan;
	
	//	data center addresses, each usable as a search engine of its own
	final static String[]										kGoogleDataCenters = {
																								"64.233.161.18",
																								"64.233.161.99",
																								"64.233.161.104",
																								"64.233.161.107",
																								"64.233.161.147",
																								"64.233.167.99",
																								"64.233.167.104",
																								"64.233.167.147",
																								"64.233.169.104",
																								"64.233.171.99",
																								"64.233.171.104",
																								"64.233.171.107",
																								"64.233.171.147",
																								"64.233.179.99",
																								"64.233.179.104",
																								"64.233.179.107",
																								"64.233.183.99",
																								"64.233.183.103",
																								"64.233.183.104",
																								"64.233.183.107",
																								"64.233.183.147",
																								"64.233.185.99",
																								"64.233.185.104",
																								"64.233.187.99",
																								"64.233.187.104",
																								"64.233.187.107",
																								"64.233.189.104",
																								"66.102.1.99",
																								"66.102.1.104",
																								"66.102.1.107",
																								"66.102.1.147",
																								"66.102.9.18",
																								"66.102.9.99",
																								"66.102.9.104",
																								"66.102.9.107",
																								"66.102.9.147",
																								"66.102.11.19",
																								"66.102.11.44",
																								"66.102.11.99",
																								"66.102.11.104",
																								"66.102.11.107",
																								"66.249.81.99",
																								"66.249.81.104",
																								"66.249.81.107",
																								"66.249.81.147",
																								"66.249.83.99",
																								"66.249.83.104",
																								"66.249.83.107",
																								"66.249.89.99",
																								"66.249.89.104",
																								"66.249.89.107",
																								"66.249.91.99",
																								"66.249.91.104",
																								"66.249.91.107",
																								"66.249.91.147",
																								"66.249.91.184",
																								"66.249.93.99",
																								"66.249.93.104",
																								"66.249.93.107",
																								"72.14.205.99",
																								"72.14.205.104",
																								"72.14.205.107",
																								"72.14.205.147",
																								"72.14.207.99",
																								"72.14.207.104",
																								"72.14.207.107",
																								"72.14.209.99",
																								"72.14.209.104",
																								"72.14.209.107",
																								"72.14.211.99",
																								"72.14.211.104",
																								"72.14.211.107",
																								"72.14.215.99",
																								"72.14.215.104",
																								"72.14.215.107",
																								"72.14.217.99",
																								"72.14.217.104",
																								"72.14.217.107",
																								"72.14.217.147",
																								"72.14.219.99",
																								"72.14.219.104",
																								"72.14.219.107",
																								"72.14.219.147",
																								"72.14.221.99",
																								"72.14.221.104",
																								"72.14.221.107",
																								"72.14.221.147",
																								"72.14.235.99",
																								"72.14.235.104",
																								"72.14.235.107",
																								"72.14.235.147",
																								"72.14.253.99",
																								"209.85.135.104",
																								"209.85.165.99",
																								"209.85.165.104",
																								"209.85.165.107",
																								"209.85.165.147",
																								"216.239.51.99",
																								"216.239.51.104",
																								"216.239.51.107",
																								"216.239.59.99",
																								"216.239.59.103",
																								"216.239.59.104",
																								"216.239.59.107",
																								"216.239.59.147"
																						};
	private static final String									kGoogleAdwordsAustriaSEName = "Google.AdWords.at";
	private static final String									kBulgariaSEName = "Google.bg";
	private static final String									kCroatiaSEName = "Google.hr";
	private static final String									kAdwordsNorwaySEName = "Google.AdWords.no";
	//	the trailing space tells the simplified Chinese engine apart from "Google.com.tw"
	private static final String									kTWSimpleChineseSEName = "Google.com.tw ";
	/**
	 * The name without the trailing space. GetURLsFromPage gives both Taiwan names the TW pattern,
	 * while GetQueryURL builds their URLs differently.
	 */
	private static final String									kTWSEName = "Google.com.tw";
	private static final String									kGoogleCat = "Google.cat";
	private static final String									kGoogleImage = "Google.image";

	/**
	 * Package-private, unlike the names above, so code elsewhere in this package can refer to
	 * them.
	 */
	static final String											kGoogleNewsDE = "Google.News.De";
	static final String											kGoogleQA = "Google.qa";
	static final String											kGoogleQAAdwords = "Google.AdWords.qa";
	static final String											kGoogleRussiaAdwords = "Google.AdWords.ru";
	static final String											kGoogleElSalvador = "Google.com.sv";
	static final String											kGoogleNewsAU = "Google.News.au";
	static final String											kGoogleCLAdwords = "Google.AdWords.cl";
	
	/**
	 * Maps an engine name to the "hl" interface-language value that GetQueryURL appends. The field
	 * is static but recreated by each constructor, so building another Google replaces the table
	 * for all instances, including the local entries that GetSubSearchEngineList adds.
	 */
	private static Hashtable									mDefaultLanguages;
	/**
	 * Maps a country code to its result-count pattern. InitHashRegEx builds it and
	 * GetHashRegExResults reads it.
	 */
	private static Hashtable									mRegExResults;
	private static Hashtable									mPrefixHash;
	
	/**
	 * Page sizes offered for every engine except the local ones, which are offered only 10.
	 */
	private static int[]										mPageOptions =  {
																								10,
																								20,
																								30,
																								50,
																								100
																						};
	
	/**
	 * Short codes passed to AddSubSearchEngine, in the language-then-country order that call uses.
	 */
	private static final String kEN = "en";
	private static final String kFR = "fr";
	private static final String kES = "es";
	private static final String kUS = "us";
	private static final String kDE = "de";
	private static final String kIT = "it";	
	protected static final String 								kImagePathGoogle = "com/evdevel/awebrank/searchengine/google.gif";
	/**
	 * Prefix of every local engine name. AddSearchEngineLocale appends "." and the locale name, so
	 * local engines are recognised with startsWith.
	 */
	public static final String									kGoogleLocal    = "Google.local";
	/**
	 * Maps a local engine name to its LocalObject. It is per instance and stays null until
	 * AddSearchEngineLocale first runs; GetSubSearchEngineList, GetDisplayName1 and GetQueryURL
	 * read it.
	 */
	private Hashtable 											mLocales;

	
	/**
	 * Fills every lookup table for the built-in engines. Local engines are added later, on the
	 * first GetSubSearchEngineList call after AddSearchEngineLocale.
	 */
	public Google()
	{
		// Builds the count-pattern table first. It reads only pattern getters, so it does not
		// depend on the tables filled below.
		InitHashRegEx();
	
		// The keys of mImagePaths also form the engine list that GetSubSearchEngineList returns. A
		// name missing here is never offered, even if it has properties.
		mImagePaths.put(kGoogleAccessible, kImagePathGoogle);
		mImagePaths.put(kGoogleScholar, kImagePathGoogle);
		mImagePaths.put(kGoogleMobile, kImagePathGoogle);
		mImagePaths.put(kGoogleMobileWeb, kImagePathGoogle);
		mImagePaths.put(kGoogleMobileFR, "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put(kGoogleMobileFRWeb, "com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put(kGoogleMobileUK, "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put(kGoogleMobileUKWeb, "com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put(kGoogleMobileES, "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put(kGoogleMobileESWeb, "com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put(kGoogleMobileDE, "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put(kGoogleMobileDEWeb, "com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put(kGoogleMobileIT, "com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put(kGoogleMobileITWeb, "com/evdevel/awebrank/searchengine/it.gif");
		
		// Names such as "Google.spanish" select a language rather than a country host. Their hosts
		// are set in mPrefixHash at the end of the constructor.
		mImagePaths.put("Google.spanish",				"com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("Google.cz",					"com/evdevel/awebrank/searchengine/cz.gif");
		mImagePaths.put("Google.sk",					"com/evdevel/awebrank/searchengine/sk.gif");
		mImagePaths.put("Google.si",					"com/evdevel/awebrank/searchengine/sk.gif");		
		mImagePaths.put("Google.blog",					"com/evdevel/awebrank/searchengine/google.gif");
		
		mImagePaths.put("Google.News.uk",				"com/evdevel/awebrank/searchengine/uk.gif");			
		mImagePaths.put("Google.News",					"com/evdevel/awebrank/searchengine/google.gif");
		mImagePaths.put("Google",						"com/evdevel/awebrank/searchengine/google.gif");
		mImagePaths.put(kGoogleDirectory ,				"com/evdevel/awebrank/searchengine/google.gif");
		
		mImagePaths.put(kGoogleArabic,					"com/evdevel/awebrank/searchengine/google.gif");			
		
		// An AdWords name uses the flag image of the country it targets. GetPrefixForCountry drops
		// ".AdWords", so it queries the same host as the plain country engine.
		mImagePaths.put("Google.AdWords",				"com/evdevel/awebrank/searchengine/google.gif");
		mImagePaths.put("Google.AdWords.co.uk",			"com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("Google.AdWords.ie",			"com/evdevel/awebrank/searchengine/ie.gif");				
		
		mImagePaths.put("Google.AdWords.de",			"com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("Google.AdWords.co.il",			"com/evdevel/awebrank/searchengine/il.gif");
		mImagePaths.put("Google.AdWords.dk",			"com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("Google.AdWords.fr",			"com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("Google.AdWords.it",			"com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("Google.AdWords.es",			"com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("Google.AdWords.com.au",		"com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("Google.AdWords.co.jp",			"com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put("Google.AdWords.ch",			"com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("Google.AdWords.ch.fr",			"com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("Google.AdWords.ch.it",			"com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("Google.AdWords.nl",			"com/evdevel/awebrank/searchengine/nl.gif");
		mImagePaths.put("Google.AdWords.be.fr", 		"com/evdevel/awebrank/searchengine/be.gif");
		mImagePaths.put("Google.AdWords.be", 	    	"com/evdevel/awebrank/searchengine/be.gif");
		mImagePaths.put("Google.AdWords.pt", 	 	    "com/evdevel/awebrank/searchengine/pt.gif");
		mImagePaths.put("Google.AdWords.se", 			"com/evdevel/awebrank/searchengine/se.gif");
		mImagePaths.put("Google.AdWords.ae", 			"com/evdevel/awebrank/searchengine/ae.gif");
		mImagePaths.put("Google.AdWords.jo", 	 		"com/evdevel/awebrank/searchengine/ae.gif");
		mImagePaths.put("Google.AdWords.co.in",			"com/evdevel/awebrank/searchengine/in.gif");
		mImagePaths.put("Google.AdWords.co.za",			"com/evdevel/awebrank/searchengine/za.gif");
		mImagePaths.put("Google.AdWords.pl",			"com/evdevel/awebrank/searchengine/pl.gif");
		mImagePaths.put("Google.AdWords.ca",			"com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("Google.com.my",				"com/evdevel/awebrank/searchengine/my.gif");
		mImagePaths.put("Google.com.ec",				"com/evdevel/awebrank/searchengine/ec.gif");
		
		mImagePaths.put(kGoogleChina,					"com/evdevel/awebrank/searchengine/cn.gif");				
		mImagePaths.put("Google.ae",					"com/evdevel/awebrank/searchengine/ae.gif");//United Arab Emirates
		mImagePaths.put("Google.jo",					"com/evdevel/awebrank/searchengine/ae.gif");
		mImagePaths.put(kGoogleSA,						"com/evdevel/awebrank/searchengine/sa.gif");		
		mImagePaths.put(kGoogleOman,					"com/evdevel/awebrank/searchengine/sa.gif");
		mImagePaths.put("Google.AdWords.com.sa",		"com/evdevel/awebrank/searchengine/sa.gif");
		mImagePaths.put("Google.AdWords.com.om",		"com/evdevel/awebrank/searchengine/sa.gif");
		mImagePaths.put("Google.AdWords.ca.fr", 		"com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("Google.at", 					"com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put("Google.be", 					"com/evdevel/awebrank/searchengine/be.gif");
		mImagePaths.put("Google.be.fr", 				"com/evdevel/awebrank/searchengine/be.gif");
		mImagePaths.put("Google.ca", 					"com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("Google.ca.fr", 				"com/evdevel/awebrank/searchengine/ca.gif");
		mImagePaths.put("Google.ch", 					"com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("Google.ch.fr", 				"com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("Google.ch.it", 				"com/evdevel/awebrank/searchengine/ch.gif");
		mImagePaths.put("Google.cl", 					"com/evdevel/awebrank/searchengine/cl.gif");
		mImagePaths.put("Google.es", 					"com/evdevel/awebrank/searchengine/es.gif");
		mImagePaths.put("Google.co.cr", 				"com/evdevel/awebrank/searchengine/cr.gif");
		mImagePaths.put("Google.co.hu", 				"com/evdevel/awebrank/searchengine/hu.gif");
		mImagePaths.put("Google.co.il", 				"com/evdevel/awebrank/searchengine/il.gif");
		mImagePaths.put("Google.co.in", 				"com/evdevel/awebrank/searchengine/in.gif");
		mImagePaths.put("Google.co.je", 				"com/evdevel/awebrank/searchengine/je.gif");
		mImagePaths.put("Google.co.jp", 				"com/evdevel/awebrank/searchengine/jp.gif");
		mImagePaths.put(kGoogleKoreea, 					"com/evdevel/awebrank/searchengine/kr.gif");
		mImagePaths.put("Google.co.ls", 				"com/evdevel/awebrank/searchengine/ls.gif");
		mImagePaths.put("Google.co.nz", 				"com/evdevel/awebrank/searchengine/nz.gif");
		mImagePaths.put("Google.co.uk", 				"com/evdevel/awebrank/searchengine/uk.gif");
		mImagePaths.put("Google.co.th", 				"com/evdevel/awebrank/searchengine/th.gif");
		mImagePaths.put("Google.com.ar", 				"com/evdevel/awebrank/searchengine/ar.gif");
		mImagePaths.put("Google.com.au", 				"com/evdevel/awebrank/searchengine/au.gif");
		mImagePaths.put("Google.AdWords.com.br", 		"com/evdevel/awebrank/searchengine/br.gif");
		mImagePaths.put("Google.com.br", 				"com/evdevel/awebrank/searchengine/br.gif");
		mImagePaths.put("Google.com.co", 				"com/evdevel/awebrank/searchengine/co.gif");
		mImagePaths.put("Google.com.do", 				"com/evdevel/awebrank/searchengine/do.gif");
		mImagePaths.put("Google.com.fj", 				"com/evdevel/awebrank/searchengine/fj.gif");
		mImagePaths.put("Google.com.gr", 				"com/evdevel/awebrank/searchengine/gr.gif");
		mImagePaths.put("Google.com.hk", 				"com/evdevel/awebrank/searchengine/hk.gif");
		mImagePaths.put("Google.com.mx", 				"com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("Google.AdWords.com.mx", 		"com/evdevel/awebrank/searchengine/mx.gif");
		mImagePaths.put("Google.com.mt", 				"com/evdevel/awebrank/searchengine/mt.gif");
		mImagePaths.put("Google.com.nf", 				"com/evdevel/awebrank/searchengine/nf.gif");
		mImagePaths.put("Google.com.ni", 				"com/evdevel/awebrank/searchengine/ni.gif");
		mImagePaths.put("Google.com.np", 				"com/evdevel/awebrank/searchengine/np.gif");
		mImagePaths.put("Google.com.pa", 				"com/evdevel/awebrank/searchengine/pa.gif");
		mImagePaths.put("Google.com.pe", 				"com/evdevel/awebrank/searchengine/pe.gif");
		mImagePaths.put("Google.com.pk", 				"com/evdevel/awebrank/searchengine/pk.gif");
		mImagePaths.put("Google.com.pr", 				"com/evdevel/awebrank/searchengine/pr.gif");
		mImagePaths.put("Google.com.py", 				"com/evdevel/awebrank/searchengine/py.gif");
		mImagePaths.put("Google.com.sg", 				"com/evdevel/awebrank/searchengine/sg.gif");
		mImagePaths.put("Google.com.ua", 				"com/evdevel/awebrank/searchengine/ua.gif");
		mImagePaths.put("Google.com.uy", 				"com/evdevel/awebrank/searchengine/uy.gif");
		mImagePaths.put("Google.com.tr", 				"com/evdevel/awebrank/searchengine/tr.gif");		
		mImagePaths.put("Google.com.tw", 				"com/evdevel/awebrank/searchengine/tw.gif");
		mImagePaths.put("Google.co.ve", 				"com/evdevel/awebrank/searchengine/ve.gif");
		mImagePaths.put("Google.com.vn", 				"com/evdevel/awebrank/searchengine/vn.gif");
		mImagePaths.put("Google.as", 					"com/evdevel/awebrank/searchengine/as.gif");
		mImagePaths.put("Google.bi", 					"com/evdevel/awebrank/searchengine/bi.gif");
		mImagePaths.put("Google.cd", 					"com/evdevel/awebrank/searchengine/cd.gif");
		mImagePaths.put("Google.de", 					"com/evdevel/awebrank/searchengine/de.gif");
		mImagePaths.put("Google.dj", 					"com/evdevel/awebrank/searchengine/dj.gif");
		mImagePaths.put("Google.dk", 					"com/evdevel/awebrank/searchengine/dk.gif");
		mImagePaths.put("Google.fi", 					"com/evdevel/awebrank/searchengine/fi.gif");
		mImagePaths.put("Google.fm", 					"com/evdevel/awebrank/searchengine/fm.gif");
		mImagePaths.put("Google.fr", 					"com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("Google.gg", 					"com/evdevel/awebrank/searchengine/gg.gif");
		mImagePaths.put("Google.gl", 					"com/evdevel/awebrank/searchengine/gl.gif");
		mImagePaths.put("Google.gm", 					"com/evdevel/awebrank/searchengine/gm.gif");
		mImagePaths.put("Google.hn", 					"com/evdevel/awebrank/searchengine/hn.gif");
		mImagePaths.put("Google.ie", 					"com/evdevel/awebrank/searchengine/ie.gif");
		mImagePaths.put("Google.it", 					"com/evdevel/awebrank/searchengine/it.gif");
		mImagePaths.put("Google.kz", 					"com/evdevel/awebrank/searchengine/kz.gif");
		mImagePaths.put("Google.li", 					"com/evdevel/awebrank/searchengine/li.gif");
		mImagePaths.put("Google.lu", 					"com/evdevel/awebrank/searchengine/lu.gif");
		mImagePaths.put("Google.ee", 					"com/evdevel/awebrank/searchengine/ee.gif");
		mImagePaths.put("Google.lt", 					"com/evdevel/awebrank/searchengine/lt.gif");
		mImagePaths.put("Google.lv", 					"com/evdevel/awebrank/searchengine/lv.gif");
		mImagePaths.put("Google.ms", 					"com/evdevel/awebrank/searchengine/ms.gif");
		mImagePaths.put("Google.mu", 					"com/evdevel/awebrank/searchengine/mu.gif");
		mImagePaths.put("Google.mw", 					"com/evdevel/awebrank/searchengine/mw.gif");
		mImagePaths.put("Google.nl", 					"com/evdevel/awebrank/searchengine/nl.gif");
		mImagePaths.put("Google.pl", 					"com/evdevel/awebrank/searchengine/pl.gif");
		mImagePaths.put("Google.pn", 					"com/evdevel/awebrank/searchengine/pn.gif");
		mImagePaths.put("Google.pt", 					"com/evdevel/awebrank/searchengine/pt.gif");
		mImagePaths.put("Google.ro", 					"com/evdevel/awebrank/searchengine/ro.gif");
		mImagePaths.put(kGoogleRussia, 					"com/evdevel/awebrank/searchengine/ru.gif");
		mImagePaths.put("Google.by", 					"com/evdevel/awebrank/searchengine/by.gif");
		mImagePaths.put("Google.co.uz", 				"com/evdevel/awebrank/searchengine/uz.gif");
		mImagePaths.put("Google.rw", 					"com/evdevel/awebrank/searchengine/rw.gif");
		mImagePaths.put("Google.se", 					"com/evdevel/awebrank/searchengine/se.gif");
		mImagePaths.put("Google.sh", 					"com/evdevel/awebrank/searchengine/sh.gif");
		mImagePaths.put("Google.sm", 					"com/evdevel/awebrank/searchengine/sm.gif");
		mImagePaths.put("Google.vg", 					"com/evdevel/awebrank/searchengine/vg.gif");
		mImagePaths.put("Google.com.ph", 				"com/evdevel/awebrank/searchengine/ph.gif");	
		mImagePaths.put("Google.no", 					"com/evdevel/awebrank/searchengine/no.gif");
		
		mImagePaths.put("Google.co.za",					"com/evdevel/awebrank/searchengine/za.gif");
		mImagePaths.put("Google.com.bo",				"com/evdevel/awebrank/searchengine/bo.gif");
		
		mImagePaths.put("Google.french",				"com/evdevel/awebrank/searchengine/fr.gif");
		mImagePaths.put("Google.swedish",				"com/evdevel/awebrank/searchengine/se.gif");
		mImagePaths.put("Google.portuguese",			"com/evdevel/awebrank/searchengine/pt.gif");
		mImagePaths.put(kGoogleAdwordsAustriaSEName,	"com/evdevel/awebrank/searchengine/at.gif");
		mImagePaths.put(kBulgariaSEName,				"com/evdevel/awebrank/searchengine/bg.gif");
		mImagePaths.put(kCroatiaSEName,					"com/evdevel/awebrank/searchengine/hr.gif");
		mImagePaths.put(kAdwordsNorwaySEName,			"com/evdevel/awebrank/searchengine/no.gif");
		mImagePaths.put(kTWSimpleChineseSEName,			"com/evdevel/awebrank/searchengine/tw.gif");
		
		// GetQueryURL sends these values as "hl", except for the engines it excludes from that
		// step and for "Google.cn", which it handles in a branch of its own.
		mDefaultLanguages = new Hashtable();
		mDefaultLanguages.put("Google.sk", "sk");				
		mDefaultLanguages.put("Google.cz", "cs");
		mDefaultLanguages.put("Google.si", "sl");
		mDefaultLanguages.put(kGoogleAccessible, 		"en");
		mDefaultLanguages.put(kGoogleScholar, 			"en");
		mDefaultLanguages.put(kGoogleMobile, 			"en");
		mDefaultLanguages.put(kGoogleMobileWeb, 		"en");
		mDefaultLanguages.put(kGoogleMobileFR, 			"fr");
		mDefaultLanguages.put(kGoogleMobileFRWeb, 		"fr");
		mDefaultLanguages.put(kGoogleMobileUK, 			"uk");
		mDefaultLanguages.put(kGoogleMobileUKWeb, 		"uk");
		mDefaultLanguages.put(kGoogleMobileES, 			"uk");
		mDefaultLanguages.put(kGoogleMobileESWeb, 		"uk");
		mDefaultLanguages.put(kGoogleMobileDE, 			"de");
		mDefaultLanguages.put(kGoogleMobileDEWeb, 		"de");
		mDefaultLanguages.put(kGoogleMobileIT, 			"it");
		mDefaultLanguages.put(kGoogleMobileITWeb, 		"it");
		mDefaultLanguages.put(kGoogleDirectory,			"en");		
		mDefaultLanguages.put("Google.News",			"en");		
		mDefaultLanguages.put("Google.blog",			"en");	
		mDefaultLanguages.put("Google.News.uk",			"en");
		mDefaultLanguages.put(kGoogleArabic,			"ar");		
		mDefaultLanguages.put(kGoogleChina,				"zh-CN");		
		mDefaultLanguages.put("Google.com.my",			"en");
		mDefaultLanguages.put("Google.co.za",			"en");		
		mDefaultLanguages.put("Google.ae",				"en");
		mDefaultLanguages.put("Google.jo",				"ar");
		mDefaultLanguages.put(kGoogleSA,				"ar");
		mDefaultLanguages.put("Google.AdWords.com.sa",	"ar");
		mDefaultLanguages.put("Google.AdWords.com.om",	"ar");
		mDefaultLanguages.put("Google.AdWords.ae",		"en");
		mDefaultLanguages.put("Google.AdWords.jo",		"jo");
		mDefaultLanguages.put("Google.co.hu",			"hu");
		mDefaultLanguages.put("Google.co.il",			"iw");
		mDefaultLanguages.put("Google.AdWords.co.il",	"iw");
		mDefaultLanguages.put("Google.co.jp",			"ja");		
		mDefaultLanguages.put("Google.AdWords.co.jp",	"ja");		
		mDefaultLanguages.put(kGoogleKoreea,			"ko");	
		mDefaultLanguages.put("Google.co.th",			"th");
		mDefaultLanguages.put("Google.com.br",			"pt-BR");
		mDefaultLanguages.put("Google.AdWords.com.br",	"pt-BR");
		mDefaultLanguages.put("Google.com.gr",			"el");
		mDefaultLanguages.put("Google.com.hk",			"en");
		mDefaultLanguages.put("Google.com.mt",			"mt");
		mDefaultLanguages.put("Google.com.ua",			"uk");
		mDefaultLanguages.put("Google.com.tr",			"tr");
		mDefaultLanguages.put("Google.com.tw",			"zh-TW");
		mDefaultLanguages.put("Google.com.vn",			"vi");
		mDefaultLanguages.put("Google.dk",				"da");
		mDefaultLanguages.put("Google.gl",				"da");
		mDefaultLanguages.put("Google.ie",				"en");
		mDefaultLanguages.put("Google.lt",				"lt");
		mDefaultLanguages.put("Google.ee",				"et");
		mDefaultLanguages.put("Google.lv",				"lv");		
		mDefaultLanguages.put("Google.pl",				"pl");
		mDefaultLanguages.put("Google.pt",				"pt-PT");		
		mDefaultLanguages.put("Google.se",				"sv");
		mDefaultLanguages.put("Google.AdWords.se",		"sv");
		mDefaultLanguages.put("Google.com.np",			"ne");		
		mDefaultLanguages.put("Google.fi",				"fi");
		mDefaultLanguages.put("Google.ro",				"ro");		
		mDefaultLanguages.put(kBulgariaSEName,			"bg");
		mDefaultLanguages.put(kCroatiaSEName,			"hr");
		mDefaultLanguages.put("Google.com.ph",			"en");
		mDefaultLanguages.put("Google.no",				"no");
		mDefaultLanguages.put(kAdwordsNorwaySEName,		"no");
		mDefaultLanguages.put("Google.AdWords.pt",		"pt-PT");
		mDefaultLanguages.put("Google.AdWords.co.za",	"en");
		mDefaultLanguages.put("Google.AdWords.pl",		"pl");
		mDefaultLanguages.put("Google.AdWords.ca",		"en");
		mDefaultLanguages.put("Google.AdWords.dk",		"da");
		mDefaultLanguages.put("Google.nl",				"nl") ;
		mDefaultLanguages.put("Google.be",				"nl");
		mDefaultLanguages.put("Google.AdWords.nl",		"nl");
		mDefaultLanguages.put("Google.AdWords.be",		"nl");		
		mDefaultLanguages.put(kGoogleRussia,			"ru");
		mDefaultLanguages.put("Google.by",				"ru");
		mDefaultLanguages.put("Google.kz",				"ru");
		mDefaultLanguages.put("Google.co.uz",			"ru");
		mDefaultLanguages.put("Google.sm",				"it");
		mDefaultLanguages.put("Google.it",				"it");	
		mDefaultLanguages.put("Google.AdWords.it",		"it");
		mDefaultLanguages.put("Google.ch.it",			"it");
		mDefaultLanguages.put("Google.AdWords.ch.it",	"it");
		mDefaultLanguages.put("Google.de",				"de");	
		mDefaultLanguages.put("Google.AdWords.de", 		"de");
		mDefaultLanguages.put("Google.at",				"de");	
		mDefaultLanguages.put("Google.AdWords.at",		"de");
		mDefaultLanguages.put("Google.ch",				"de");
		mDefaultLanguages.put("Google.AdWords.ch",		"de");
		mDefaultLanguages.put("Google.li",				"de");
		mDefaultLanguages.put("Google.lu",				"de");
		mDefaultLanguages.put("Google.bi",				"fr");
		mDefaultLanguages.put("Google.cd",				"fr");
		mDefaultLanguages.put("Google.fr",				"fr");
		mDefaultLanguages.put("Google.ch.fr",			"fr");
		mDefaultLanguages.put("Google.ca.fr",			"fr");
		mDefaultLanguages.put("Google.AdWords.ca.fr",	"fr");
		mDefaultLanguages.put("Google.french",			"fr");
		mDefaultLanguages.put("Google.swedish",			"sv");
		mDefaultLanguages.put("Google.portuguese",		"pt-PT");
		mDefaultLanguages.put("Google.be.fr",			"fr");
		mDefaultLanguages.put("Google.AdWords.be.fr",	"fr");
		mDefaultLanguages.put("Google.AdWords.fr",		"fr");
		mDefaultLanguages.put("Google.AdWords.ch.fr",	"fr");
		mDefaultLanguages.put("Google.dj",				"fr");
		

		mDefaultLanguages.put("Google.spanish",			"es");
		mDefaultLanguages.put("Google.com.bo",			"es");
		mDefaultLanguages.put("Google.com.ec",			"es");
		mDefaultLanguages.put("Google.com.ar",			"es");
		mDefaultLanguages.put("Google.cl",				"es");
		mDefaultLanguages.put("Google.es",				"es");
		mDefaultLanguages.put("Google.AdWords.es",		"es");
		mDefaultLanguages.put("Google.co.cr",			"es");
		mDefaultLanguages.put("Google.hn",				"es");
		mDefaultLanguages.put("Google.com.uy",			"es");
		mDefaultLanguages.put("Google.com.co",			"es");
		mDefaultLanguages.put("Google.com.do",			"es");
		mDefaultLanguages.put("Google.com.mx",			"es");
		mDefaultLanguages.put("Google.AdWords.com.mx",	"es");
		mDefaultLanguages.put("Google.com.ni",			"es");
		mDefaultLanguages.put("Google.com.pa",			"es");
		mDefaultLanguages.put("Google.com.pe",			"es");
		mDefaultLanguages.put("Google.com.pr",			"es");		
		mDefaultLanguages.put("Google.com.py",			"es");
		mDefaultLanguages.put("Google.com.nf",			"en");
		mDefaultLanguages.put("Google.co.ve",			"en");
		mDefaultLanguages.put("Google.as",				"en");		
		mDefaultLanguages.put("Google.fm",				"en");
		mDefaultLanguages.put("Google.fj",				"en");
		mDefaultLanguages.put("Google.gm",				"en");
		mDefaultLanguages.put("Google.ms",				"en");	
		mDefaultLanguages.put("Google.mw",				"en");
		mDefaultLanguages.put("Google.vg",				"en");
		mDefaultLanguages.put("Google.sh",				"en");
		mDefaultLanguages.put("Google.mw",				"en");	
		mDefaultLanguages.put("Google.ca",				"en");
		mDefaultLanguages.put("Google.com.sg",			"en");
		mDefaultLanguages.put("Google.co.nz",			"en");
		mDefaultLanguages.put("Google.co.uk",			"en");
		mDefaultLanguages.put("Google.AdWords.co.uk",	"en");
		mDefaultLanguages.put("Google.AdWords.ie",		"en");
		mDefaultLanguages.put("Google.com.au",			"en");
		mDefaultLanguages.put("Google.AdWords.com.au",	"en");
		mDefaultLanguages.put("Google.com.pk",			"en");		
		mDefaultLanguages.put("Google.co.in",			"en");
		mDefaultLanguages.put("Google.AdWords.co.in",	"en");
		mDefaultLanguages.put("Google.co.je",			"en");
		mDefaultLanguages.put("Google.co.ls",			"en");
		mDefaultLanguages.put("Google.gg",				"en");		
		mDefaultLanguages.put("Google.rw",				"en");
		mDefaultLanguages.put("Google.mu",				"en");			
		// Single-element arrays used as the country and language lists of SearchEngineProperties.
		// GetQueryURL and GetDisplayName read only element 0.
		String[] enLanguage =  {
									"en"
								};
		String[] usCountry =  {
									"us"
								};
		String[] frLanguage =  {
									"fr"
								};
		String[] frCountry =  {
									"fr"
								};

		String[] ukCountry =  {
									"uk"
								};
		String[] esCountry =  {
									"es"
								};

		String[] esLanguage =  {
									"es"
								};
		String[] deLanguage =  {
									"de"
		                       };
		String[] deCountry =  {
									"de"
		                       };
		String[] itLanguage =  {
									"it"
		                       };
		String[] itCountry =  {
									"it"
		                       };
		// Each entry is built from a country array, a language array, a category string ("gen",
		// "ppp" or "blog", which GetCategory returns) and two boolean flags, which
		// GetSearchInCountry and GetSearchInLanguage return.
		mProperties.put("Google",			new SearchEngineProperties(
						usCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleDirectory,			new SearchEngineProperties(
						usCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleAccessible,			new SearchEngineProperties(
						usCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleScholar,			new SearchEngineProperties(
						usCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleMobile,			new SearchEngineProperties(
						usCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileWeb,			new SearchEngineProperties(
						usCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileFR,			new SearchEngineProperties(
						frCountry, frLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileFRWeb,			new SearchEngineProperties(
						frCountry, frLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileUK,          	new SearchEngineProperties(
						ukCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileUKWeb,			new SearchEngineProperties(
						ukCountry, enLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileES,          	new SearchEngineProperties(
						esCountry, esLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileESWeb,			new SearchEngineProperties(
						esCountry, esLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileDE,          	new SearchEngineProperties(
						deCountry, deLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileDEWeb,			new SearchEngineProperties(
						deCountry, deLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileIT,          	new SearchEngineProperties(
						itCountry, itLanguage, "gen", false, false));
		mProperties.put(kGoogleMobileITWeb,			new SearchEngineProperties(
						itCountry, itLanguage, "gen", false, false));
		
		// Category "ppp" marks the AdWords entries. Plain "Google.AdWords" has its URL returned as
		// soon as it is built, without hl or meta parameters.
		mProperties.put("Google.AdWords",	new SearchEngineProperties(
						usCountry, 	enLanguage, "ppp", false, false));

		String[] aeCountry = {
							"ae"
						};
		mProperties.put("Google.ae",	new SearchEngineProperties(
						aeCountry, enLanguage, "gen", true, false));
		
		String[] atCountry = {
							"at"
						};
		mProperties.put("Google.at",	new SearchEngineProperties(
						atCountry, deLanguage, "gen", true, true));

		String[] nlLanguage = {
				"nl"
			};
		String[] beCountry = {
				"be"
		};
		mProperties.put("Google.be",	new SearchEngineProperties(
						beCountry, nlLanguage, "gen", true, true));
		
		String[] caCountry = {
				"ca"
			};
		mProperties.put("Google.ca",	new SearchEngineProperties(
						caCountry, enLanguage, "gen", true, false));
		
		String[] chCountry = {
				"ch"
			};
		mProperties.put("Google.ch",	new SearchEngineProperties(
						chCountry, deLanguage, "gen", true, true));
		
		String[] clCountry = {
				"cl"
		};
		mProperties.put("Google.cl",	new SearchEngineProperties(
						clCountry, esLanguage, "gen", true, true));
		
		mProperties.put("Google.es",	new SearchEngineProperties(
						esCountry, esLanguage, "gen", true, true));
		
		String[] crCountry = {
				"cr"
			}; 
		mProperties.put("Google.co.cr",	new SearchEngineProperties(
						crCountry, esLanguage, "gen", true, true));

		String[] huLanguage = {
				"hu"
		};
		String[] huCountry =  {
				"hu"
		};
		mProperties.put("Google.co.hu",	new SearchEngineProperties(
						huCountry, huLanguage, "gen", true, true));
		
		String[] iwLanguage = {
				"iw"
		};
		String[] ilCountry = {
				"il"
			};
		mProperties.put("Google.co.il",	new SearchEngineProperties(
						ilCountry, iwLanguage, "gen", true, true));
		mProperties.put("Google.AdWords.co.il",	new SearchEngineProperties(
				ilCountry, iwLanguage, "ppp", false, false));

		String[] inCountry = {
							"in"
						};
		mProperties.put("Google.co.in",	new SearchEngineProperties(
						inCountry, enLanguage, "gen", true, false));
		
		String[] jeCountry = {
				"je"
			};
		mProperties.put("Google.co.je",	new SearchEngineProperties(
				jeCountry, enLanguage, "gen", false, false));

		String[] jaLanguage = {
				"ja"
			};
		String[] jpCountry = {
				"jp"
			};
		mProperties.put("Google.co.jp",	new SearchEngineProperties(
						jpCountry, jaLanguage, "gen", false, true));

		String[] koLanguage = {
				"ko"
			};
			String[] krCountry = {
					"kr"
				};
		mProperties.put("Google.co.kr",	new SearchEngineProperties(
						krCountry, koLanguage, "gen", false, true));
		
		
		String[] lsCountry = {
				"ls"
			};
		mProperties.put("Google.co.ls",	new SearchEngineProperties(
						lsCountry, enLanguage, "gen", false, false));
		
		String[] nzCountry = {
				"nz"
			};
		mProperties.put("Google.co.nz",	new SearchEngineProperties(
						nzCountry, enLanguage, "gen", true, false));
		
		mProperties.put("Google.co.uk",	new SearchEngineProperties(
						ukCountry, enLanguage, "gen", true, false));

		String[] thCountry = {
				"th"
			};
		mProperties.put("Google.co.th",	new SearchEngineProperties(
						thCountry, enLanguage, "gen", true, false));

		String[] arCountry = {
				"ar"
			};
		mProperties.put("Google.com.ar",	new SearchEngineProperties(
						arCountry, esLanguage, "gen", true, true));

		String[] auCountry = {
							"au"
						};
		mProperties.put("Google.com.au",	new SearchEngineProperties(
						auCountry, enLanguage, "gen", true, false));

		String[] ptLanguage = {
				"pt"
			};
		String[] brCountry = {
							"br"
						};
		mProperties.put("Google.com.br",	new SearchEngineProperties(
						brCountry, ptLanguage, "gen", true, true));
		
		mProperties.put("Google.AdWords.com.br",	new SearchEngineProperties(
								brCountry, ptLanguage, "ppp", false, false));
		
		
		String[] coCountry = {
							"co"
						};
		mProperties.put("Google.com.co",	new SearchEngineProperties(
						coCountry, esLanguage, "gen", true, true));

		String[] doCountry = {
				"do"
			};
		mProperties.put("Google.com.do",	new SearchEngineProperties(
						doCountry, esLanguage, "gen", false, true));
		
		String[] fjCountry = {
				"fj"
		};
		mProperties.put("Google.com.fj",	new SearchEngineProperties(
						fjCountry, enLanguage, "gen", false, false));
		
		String[] elLanguage =  {
				"el"
			};
		String[] grCountry = {
				"gr"
			};
		mProperties.put("Google.com.gr",	new SearchEngineProperties(
						grCountry, elLanguage, "gen", true, true));

		String[] hkCountry =  {
				"hk"
		};
		mProperties.put("Google.com.hk",	new SearchEngineProperties(
						hkCountry, enLanguage, "gen", true, false));
		
		String[] mxCountry = {
							"mx"
						};
		mProperties.put("Google.com.mx",	new SearchEngineProperties(
						mxCountry, esLanguage, "gen", true, true));

		String[] mtCountry = {
				"mt"
			};
		mProperties.put("Google.com.mt",	new SearchEngineProperties(
						mtCountry, enLanguage, "gen", true, false));
		
		String[] nfCountry = {
				"nf"
			};
		mProperties.put("Google.com.nf",	new SearchEngineProperties(
						nfCountry, enLanguage, "gen", false, false));
		
		String[] niCountry = {
				"ni"
			};
		mProperties.put("Google.com.ni",	new SearchEngineProperties(
						niCountry, esLanguage, "gen", false, true));
		
		String[] npCountry = {
				"np"
			};
		mProperties.put("Google.com.np",	new SearchEngineProperties(
						npCountry, enLanguage, "gen", false, false));

		String[] paCountry = {
				"pa"
			};
		mProperties.put("Google.com.pa",	new SearchEngineProperties(
						paCountry, esLanguage, "gen", true, true));
		
		String[] peCountry = {
				"pe"
			};
		mProperties.put("Google.com.pe",	new SearchEngineProperties(
						peCountry, esLanguage, "gen", true, true));
		
		String[] pkCountry = {
				"pk"
			};
		mProperties.put("Google.com.pk",	new SearchEngineProperties(
						pkCountry, enLanguage, "gen", true, false));
		
		String[] prCountry = {
				"pr"
			};
		mProperties.put("Google.com.pr",	new SearchEngineProperties(
						prCountry, esLanguage, "gen", false, true));
		
		String[] pyCountry = {
				"py"
			};
		mProperties.put("Google.com.py",	new SearchEngineProperties(
						pyCountry, esLanguage, "gen", false, true));
		
		// ruCountry doubles as the language list for Russian-language engines. Its single "ru"
		// element becomes "lang_ru" when GetQueryURL restricts by language.
		String[] ruCountry = {
				"ru"
		};
		mProperties.put("Google.ru",	new SearchEngineProperties(
						ruCountry, ruCountry, "gen", false, true));
		
		String[] byCountry = {
				"by"
			};
		// "Google.by", "Google.co.uz", "Google.com.ua" and "Google.kz" also use ruCountry as their
		// language list.
		mProperties.put("Google.by",	new SearchEngineProperties(
						byCountry, ruCountry, "gen", true, true));
		
		String[] uzCountry = {
				"uz"
			};
		mProperties.put("Google.co.uz",	new SearchEngineProperties(
						uzCountry, ruCountry, "gen", false, true));
		
		
		String[] sgCountry = {
							"sg"
						};
		mProperties.put("Google.com.sg",	new SearchEngineProperties(
						sgCountry, enLanguage, "gen", true, false));

		String[] uaCountry = {
				"ua"
			};
		mProperties.put("Google.com.ua",	new SearchEngineProperties(
						uaCountry, ruCountry, "gen", true, true));
		
		String[] uyCountry = {
				"uy"
			};
		mProperties.put("Google.com.uy",	new SearchEngineProperties(
						uyCountry, esLanguage, "gen", true, true));
		

        String[] trLanguage = {
            "tr"
        };

        String[] trCountry = {
                "tr"
            };

		mProperties.put("Google.com.tr", new SearchEngineProperties(
                        trCountry, trLanguage, "gen", true, true));

        String[] zhTwLanguage = {
                "zh-TW"
            };

		String[] twCountry = {
				"tw"
			};
		// With option 1 this engine restricts to "lang_zh-TW"; with option 2 it gets "countryTW".
		mProperties.put("Google.com.tw",	new SearchEngineProperties(
						twCountry, zhTwLanguage, "gen", true, true));
		
		String[] veCountry = {
				"ve"
			};
		mProperties.put("Google.co.ve",	new SearchEngineProperties(
						veCountry, esLanguage, "gen", false, false));
		
		String[] vnLanguage = {
				"vi"
		};
		String[] vnCountry = {
				"vn"
			};
		mProperties.put("Google.com.vn", new SearchEngineProperties(
						vnCountry, vnLanguage, "gen", true, false));
		String[] asCountry = {
				"as"
			};
		mProperties.put("Google.as",	new SearchEngineProperties(
						asCountry, enLanguage, "gen", false, false));

		String[] biCountry = {
				"bi"
		};
		mProperties.put("Google.bi",	new SearchEngineProperties(
						biCountry, frLanguage, "gen", false, true));
        
		String[] cdCountry = {
                "cd"
               };
		mProperties.put("Google.cd",	new SearchEngineProperties(
						cdCountry, frLanguage, "gen", false, true));
        
        // "Google.de" reuses the deCountry and deLanguage arrays built for the German mobile
        // engines.
        mProperties.put("Google.de",	new SearchEngineProperties(
                    		   deCountry, deLanguage, "gen", true, true));
        
		String[] djCountry = {
                "dj"
               };
		mProperties.put("Google.dj",	new SearchEngineProperties(
						djCountry, frLanguage, "gen", false, true));
        
        String[] daLanguage = {
                "da"
               };
        String[] dkCountry = {
                "dk"
              };
		mProperties.put("Google.dk",	new SearchEngineProperties(
						dkCountry, daLanguage, "gen", true, true));
        
        String[] fiLanguage = {
                "fi"
               };
        String[] fiCountry = {
              "fi"
             };
		mProperties.put("Google.fi",	new SearchEngineProperties(
						fiCountry, fiLanguage, "gen", true, true));
        
        String[] fmCountry = {
              "fm"
             };
		mProperties.put("Google.fm",	new SearchEngineProperties(
						fmCountry, enLanguage, "gen", false, false));
		
		mProperties.put("Google.fr",	new SearchEngineProperties(
                		   		frCountry, frLanguage, "gen", true, true));
        
        String[] ggCountry = {
                "gg"
               };
		mProperties.put("Google.gg",	new SearchEngineProperties(
						ggCountry, frLanguage, "gen", false, false));
                
        // A separate array with the same content as daLanguage.
        String[] daLanguageGl = {
              "da"
             };
        String[] glCountry = {
              "gl"
             };
		mProperties.put("Google.gl",	new SearchEngineProperties(
						glCountry, daLanguageGl, "gen", false, true));
        
        String[] gmCountry = {
              "gm"
             };
		mProperties.put("Google.gm",	new SearchEngineProperties(
						gmCountry, enLanguage, "gen", false, false));
        
        String[] hnCountry = {
              "hn"
             };
		mProperties.put("Google.hn",	new SearchEngineProperties(
						hnCountry, esLanguage, "gen", false, true));
        
		String[] ieCountry = {
              "ie"
             };
		mProperties.put("Google.ie",	new SearchEngineProperties(
						ieCountry, enLanguage, "gen", true, false));
		
		mProperties.put("Google.it",	new SearchEngineProperties(
                      		   itCountry, itLanguage, "gen", true, true));
        
        String[] kzCountry = {
                "kz"
               };
		mProperties.put("Google.kz",	new SearchEngineProperties(
						kzCountry, ruCountry, "gen", false, true));
        
        String[] liCountry = {
                "li"
             };
		mProperties.put("Google.li",	new SearchEngineProperties(
						liCountry, deLanguage, "gen", false, true));
         
        String[] luCountry = {
              "lu"
             };
		mProperties.put("Google.lu",	new SearchEngineProperties(
						luCountry, deLanguage, "gen", true, true));
        
        String[] ltLanguage = {
            "lt"
           };
        String[] ltCountry = {
              "lt"
             };
		mProperties.put("Google.lt",	new SearchEngineProperties(
						ltCountry, ltLanguage, "gen", true, true));
        
        String[] lvLanguage = {
            "lv"
           };
        String[] lvCountry = {
              "lv"
             };
		mProperties.put("Google.lv",	new SearchEngineProperties(
						lvCountry, lvLanguage, "gen", true, true));
        
        String[] msCountry = {
              "ms"
             };
		mProperties.put("Google.ms",	new SearchEngineProperties(
						msCountry, enLanguage, "gen", false, false));
		
		String[] muCountry = {
                "mu"
               };
		mProperties.put("Google.mu",	new SearchEngineProperties(
						muCountry, enLanguage, "gen", false, false));
        
        String[] mwCountry = {
                "mw"
               };
		mProperties.put("Google.mw",	new SearchEngineProperties(
						mwCountry, enLanguage, "gen", false, false));
		
		String[] nlLanguage2 = {
    			"nl"
    	};
		String[] nlCountry =  {
				"nl"
		};
		mProperties.put("Google.nl",	new SearchEngineProperties(
		                        nlCountry, nlLanguage2, "gen", true, true)
		                );
        
        String[] plLanguage = {
              "pl"
             };
        String[] plCountry = {
	            "pl"
	           };
		mProperties.put("Google.pl",	new SearchEngineProperties(
						plCountry, plLanguage, "gen", false, true));
        
        String[] pnCountry = {
              "pn"
             };
		mProperties.put("Google.pn",	new SearchEngineProperties(
						pnCountry, enLanguage, "gen", false, false));
		
		String[] ptLanguage2 = {
	            "pt"
	    	};
		String[] ptCountry =  {
				"pt"
		};
		mProperties.put("Google.pt",	new SearchEngineProperties(
				ptCountry, ptLanguage2, "gen", true, true)
		);
        
        String[] rwCountry = {
              "rw"
             };
		mProperties.put("Google.rw",	new SearchEngineProperties(
						rwCountry, enLanguage, "gen", false, false));
        
        String[] svLanguage =  {
                "sv"
              };
        String[] seCountry = {
              "se"
             };
		mProperties.put("Google.se",	new SearchEngineProperties(
						seCountry, svLanguage, "gen", true, true));
        
        String[] shCountry = {
                "sh"
               };
		mProperties.put("Google.sh",	new SearchEngineProperties(
						shCountry, enLanguage, "gen", false, false));
        
        String[] smCountry = {
                "sm"
             };
		mProperties.put("Google.sm",	new SearchEngineProperties(
						smCountry, itLanguage, "gen", false, true));
        
        String[] vgCountry = {
                "vg"
               };
		mProperties.put("Google.vg",	new SearchEngineProperties(
						vgCountry, enLanguage, "gen", false, false));
        
        String[] roLanguage = {
                      "ro"
                     };
      String[] roCountry = {
              "ro"
           };
		  mProperties.put("Google.ro",	new SearchEngineProperties(
						roCountry, roLanguage, "gen", true, true));
		  String[] phCountry = {
				  "ph"
		          };
		  mProperties.put("Google.com.ph",	new SearchEngineProperties(
							 phCountry, enLanguage, "gen", true, false));		
		  // A separate array with the same content as ukCountry.
		  String[] ukCountry2 =  {
                  "uk"
                };
		  mProperties.put("Google.AdWords.co.uk",	new SearchEngineProperties(
							  ukCountry2, enLanguage, "ppp", true, false));
      mProperties.put("Google.AdWords.ie",	new SearchEngineProperties(
    		  			ieCountry, enLanguage, "ppp", false, false));
      mProperties.put("Google.AdWords.de",	new SearchEngineProperties(
		                deCountry, deLanguage, "ppp", true, true));
      mProperties.put("Google.AdWords.fr",	new SearchEngineProperties(
    		  frCountry, frLanguage, "ppp", true, true));
      mProperties.put("Google.AdWords.it",	new SearchEngineProperties(
    		  itCountry, itLanguage, "ppp", false, true));
      mProperties.put("Google.AdWords.es",	new SearchEngineProperties(
    		  esCountry, esLanguage, "ppp", true, true));
      
      String[] auCountry2 = {
    		   	"au"
           	};
      mProperties.put("Google.AdWords.com.au",	new SearchEngineProperties(
	          		  auCountry2, enLanguage, "ppp", true, false));
      
      String[] jaLanguage2 = {
    		  	"ja"
          	};
      String[] jpCountry2 = {
    		  	"jp"
          };
      mProperties.put("Google.AdWords.co.jp",	new SearchEngineProperties(
	  						jpCountry2, jaLanguage2, "ppp", false, true));
	  
      String[] myCountry = {
    		  "my"
		};
      mProperties.put("Google.com.my",	new SearchEngineProperties(
	  					myCountry, enLanguage, "gen", true, false));
      
      String[] ecCountry = {
    	      "ec"
    	};
      mProperties.put("Google.com.ec",	new SearchEngineProperties(
	  			ecCountry, esLanguage, "gen", true, true));
      
      // Two language codes are stored, but GetQueryURL reads only element 0, so "Google.cn"
      // restricts to "lang_zh-CN".
      String[] zhLanguages = {
        	  "zh-CN",
        	  "zh-TW"
        };
      String[] cnCountry = {
      			"cn"
          };
      mProperties.put(kGoogleChina, new SearchEngineProperties(
                        cnCountry, zhLanguages, "gen", false, true));
      
      String[] chCountry2 = {
				"ch"
          };
      mProperties.put("Google.ch.fr", new SearchEngineProperties(
    		  			chCountry2, frLanguage, "gen", true, true));
      String[] chCountry3 = {
				"ch"
          };

      mProperties.put("Google.ch.it", new SearchEngineProperties(
    		  			chCountry3, itLanguage, "gen", true, true));
      
      String[] noLanguage = {
				"no"
        };
      
      String[] noCountry = {
				"no"
        };

     mProperties.put("Google.no", new SearchEngineProperties(
    		  			noCountry, noLanguage, "gen", true, true));
     
     String[] daLanguage2 = {
		  		"da"
     };
      
     String[] dkCountry2 = {
		 	  	"dk"
 	        };


     mProperties.put("Google.AdWords.dk", new SearchEngineProperties(
 						dkCountry2, daLanguage2, "ppp", true, true));
    
     String[] chCountry4 = {
				"ch"
	  		};
	 mProperties.put("Google.AdWords.ch", new SearchEngineProperties(
	                         chCountry4, deLanguage, "ppp", true, true));
	 
	 String[] chCountry5 = {
             "ch"
         };

    mProperties.put("Google.AdWords.ch.it", new SearchEngineProperties(
                        chCountry5, itLanguage, "ppp", true, true));

    String[] chCountry6 = {
            "ch"
        };

   mProperties.put("Google.AdWords.ch.fr", new SearchEngineProperties(
                       chCountry6, frLanguage, "ppp", true, true));
   
   String[] zaCountry = {                         
		   	  	"za"
   	};
   mProperties.put("Google.co.za", new SearchEngineProperties(
   						zaCountry, enLanguage, "gen", true, false));
		
	String[] boCountry = {
			"bo"
		};
	mProperties.put("Google.com.bo", new SearchEngineProperties(
			boCountry, esLanguage, "gen", true, true));
	
	String[] caCountry2 = {
			"ca"
  		};
	mProperties.put("Google.ca.fr",	new SearchEngineProperties(
			caCountry2, frLanguage, "gen", true, true));
	
	// The language-only engines pair their language with that language's home country code.
	mProperties.put("Google.french", new SearchEngineProperties(
			frCountry, frLanguage, "gen", false, true));
	mProperties.put("Google.spanish", new SearchEngineProperties(
			esCountry, esLanguage, "gen", false, true));
	
	String[] beCountry2 = {
			"be"
  	};
	mProperties.put("Google.be.fr",	new SearchEngineProperties(
			beCountry2, frLanguage, "gen", true, true));
	
	String[] nlLanguage3 = {
			"nl"
		};
	String[] nlCountry2 =  {
			"nl"
	};
	mProperties.put("Google.AdWords.nl",	new SearchEngineProperties(
			nlCountry2, nlLanguage3, "ppp", true, true)
	);
	
	String[] nlLanguage4 = {
			"nl"
		};
	String[] beCountry3 =  {
			"be"
	};
	mProperties.put("Google.AdWords.be",	new SearchEngineProperties(
			beCountry3, nlLanguage4, "ppp", true, true)
	);
	
	String[] beCountry4 =  {
			"be"
	};
	mProperties.put("Google.AdWords.be.fr",	new SearchEngineProperties(
			beCountry4, frLanguage, "ppp", true, true)
	);
	
	String[] ptLanguage3 = {
			"pt"
		};
	String[] ptCountry2 =  {
			"pt"
	};
	mProperties.put("Google.AdWords.pt",	new SearchEngineProperties(
			ptCountry2, ptLanguage3, "ppp", true, true));
	// "Google.portuguese" shares its arrays with "Google.AdWords.pt".
	mProperties.put("Google.portuguese", new SearchEngineProperties(
			ptCountry2, ptLanguage3, "gen", false, true));
	
	String[] svLanguage2 =  {
			"sv"
	};
	String[] seCountry2 =  {
			"se"
	};
	mProperties.put("Google.AdWords.se",	new SearchEngineProperties(
			seCountry2, svLanguage2, "ppp", true, true)
	);
	
	mProperties.put("Google.swedish", new SearchEngineProperties(
			seCountry2, svLanguage2, "gen", false, true));
	
	String[] arLanguage = {
			"ar"
   		};
	mProperties.put(kGoogleArabic, new SearchEngineProperties(
			usCountry, arLanguage, "gen", false, true));
    
	String[] mxCountry2 = {
			"mx"
		};
	mProperties.put("Google.AdWords.com.mx", new SearchEngineProperties(
			mxCountry2, esLanguage, "ppp", true, true));
	
	String[] aeCountry2 = {
			"ae"
		};
	mProperties.put("Google.AdWords.ae", new SearchEngineProperties(
			aeCountry2, enLanguage, "ppp", false, false));
	
	String[] inCountry2 = {
			"in"
		};
	mProperties.put("Google.AdWords.co.in", new SearchEngineProperties(
			inCountry2, enLanguage, "ppp", false, false));
	
	String[] arLanguage2 = {
			"ar"
		};
	String[] saCountry =  {
			"sa"
	};
	mProperties.put(kGoogleSA, new SearchEngineProperties(
			saCountry, arLanguage2, "gen", true, true));
	
	String[] arLanguage3 = {
			"ar"
		};
	String[] saCountry2 =  {
			"sa"
	};
	mProperties.put("Google.AdWords.com.sa", new SearchEngineProperties(
			saCountry2, arLanguage3, "ppp", false, false));
	
	String[] arLanguage4 = {
			"ar"
		};
	String[] joCountry =  {
			"jo"
	};
	mProperties.put("Google.jo", new SearchEngineProperties(
			joCountry, arLanguage4, "gen", true, true));
	
	String[] arLanguage5 = {
			"ar"
		};
	String[] joCountry2 =  {
			"jo"
	};
	mProperties.put("Google.AdWords.jo", new SearchEngineProperties(
			joCountry2, arLanguage5, "ppp", false, false));
	
	String[] arLanguage6 = {
			"ar"
		};
	String[] omCountry =  {
			"om"
	};
	mProperties.put(kGoogleOman, new SearchEngineProperties(
			omCountry, arLanguage6, "gen", true, true));
	
	String[] arLanguage7 = {
			"ar"
		};
	String[] omCountry2 =  {
			"om"
	};
	mProperties.put("Google.AdWords.com.om", new SearchEngineProperties(
			omCountry2, arLanguage7, "ppp", false, false));

	String[] atCountry2 = {
			"at"
	};
	mProperties.put(kGoogleAdwordsAustriaSEName, new SearchEngineProperties(
			atCountry2, deLanguage, "ppp", false, false)); 
	String[] bgLanguage =  {
		"bg"
	};
	String[] bgCountry =  {
			"bg"
	};
	mProperties.put(kBulgariaSEName, new SearchEngineProperties(
			bgCountry, bgLanguage, "gen", true, true));
	
	String[] hrLanguage =  {
			"hr"
	};
	String[] hrCountry =  {
			"hr"
	};
	mProperties.put(kCroatiaSEName, new SearchEngineProperties(
			hrCountry, hrLanguage, "gen", true, true));
	
	String[] noLanguage2 =  {
			"no"
	};
	String[] noCountry2 =  {
			"no"
	};
	mProperties.put(kAdwordsNorwaySEName, new SearchEngineProperties(
			noCountry2, noLanguage2, "ppp", false, false));
	
	// Language and country arrays for kTWSimpleChineseSEName, which is registered further down.
	String[] zhCnLanguage =  {
	          	  "zh-CN"
			        };

		
	String[] twCountry2 =  {
				"tw"
	};
	 
	// Reuses the arrays already built for "Google.co.za" and "Google.pl".
	mProperties.put("Google.AdWords.co.za", new SearchEngineProperties(
					    zaCountry, enLanguage, "ppp", false, false));
	
	mProperties.put("Google.AdWords.pl", new SearchEngineProperties(
						plCountry, plLanguage, "ppp", false, false));
	
	// Both Canadian AdWords names reuse caCountry2 and differ only in language.
	mProperties.put("Google.AdWords.ca", new SearchEngineProperties(
			caCountry2, enLanguage, "ppp", false, false));
	
	mProperties.put("Google.AdWords.ca.fr", new SearchEngineProperties(
			caCountry2, frLanguage, "ppp", false, false));
	 
	mProperties.put("Google.News", new SearchEngineProperties(
					    usCountry, enLanguage, "gen", false, false));
	// The only entry here with category "blog" rather than "gen".
	mProperties.put("Google.blog", new SearchEngineProperties(
		 			   usCountry, enLanguage, "blog", false, false));

		mProperties.put("Google.News.uk", new SearchEngineProperties(
					    ukCountry, enLanguage, "gen", false, false));
		        		
		mProperties.put(kTWSimpleChineseSEName, new SearchEngineProperties(
										twCountry2, zhCnLanguage, "gen", false, false));
		 
		 
		// Registers the data-center addresses. It comes after mDefaultLanguages is created because
		// it writes into that table.
		InitializeGoogleDataCenters();	
		 
		String[] skLanguage =  {
				"sk"
		};
		String[] skCountry =  {
				"sk"
		};
		mProperties.put("Google.sk", new SearchEngineProperties(
				skCountry, skLanguage, "gen", true, true));
		
		String[] csLanguage =  {
				"cs"
		};
		String[] czCountry = {
				"cz"
		};
		mProperties.put("Google.cz", new SearchEngineProperties(
				czCountry, csLanguage, "gen", false, true));
		
		String[] slLanguage =  {
				"sl"
		};
		String[] siCountry = {
				"si"
		};
		mProperties.put("Google.si", new SearchEngineProperties(
				siCountry, slLanguage, "gen", true, false));
		
		String[] etLanguage = {
				"et"
		};
		String[] eeCountry = {
				"ee"
		};
		mProperties.put("Google.ee", new SearchEngineProperties(
						eeCountry, etLanguage, "gen", false, true));
		
		// From here engines are registered through AddSubSearchEngine. Its language code comes
		// before the country code (kEN, kUS), the reverse of the SearchEngineProperties calls
		// above.
		AddSubSearchEngine("Google.bd", "com/evdevel/awebrank/searchengine/bd.gif", "ben", "bd", true, false, kGen);		
		AddSubSearchEngine("Google.base", kImagePathGoogle, kEN, kUS, false, false, kGen);
		AddSubSearchEngine("Google.AdWords.co.nz", "com/evdevel/awebrank/searchengine/nz.gif", kEN, "nz", true, false, kPpp);
		AddSubSearchEngine("Google.ma.fr", "com/evdevel/awebrank/searchengine/ma.gif", kFR, "ma", true, true, kGen);
		AddSubSearchEngine("Google.ma.ma", "com/evdevel/awebrank/searchengine/ma.gif", "ar", "ma", true, true, kGen);
		AddSubSearchEngine("Google.ch.en", "com/evdevel/awebrank/searchengine/ch.gif", "en", "ch", true, false, kGen);
		AddSubSearchEngine("Google.co.id", "com/evdevel/awebrank/searchengine/id.gif", "id", "id", true, false, kGen);
		AddSubSearchEngine("Google.blog.de", "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, true, kGen);
		AddSubSearchEngine("Google.unfiltered", kImagePathGoogle, kEN, kUS, false, false, kGen);
		AddSubSearchEngine(kGoogleMobileJP, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kGen);		
		AddSubSearchEngine(kGoogleMobileJPWeb, "com/evdevel/awebrank/searchengine/jp.gif", "ja", "jp", false, false, kGen);
		AddSubSearchEngine(kGoogleIran, "com/evdevel/awebrank/searchengine/ir.gif", "fa", "ir", false, true, kGen);		
		AddSubSearchEngine(kGoogleVideo, kImagePathGoogle, kEN, kUS, false, false, kGen);
		AddSubSearchEngine(kGoogleCat, kImagePathGoogle, kEN, "ct", false, false, kGen);
		AddSubSearchEngine(kGoogleImage, kImagePathGoogle, kEN, kUS, false, false, kGen);
		AddSubSearchEngine(kGoogleNewsDE, "com/evdevel/awebrank/searchengine/de.gif", "de", "de", false, false, kGen);
		AddSubSearchEngine(kGoogleQA, "com/evdevel/awebrank/searchengine/qatar.gif", "ar", "qa", true, true, kGen);
		AddSubSearchEngine(kGoogleQAAdwords, "com/evdevel/awebrank/searchengine/qatar.gif", "ar", "qa", true, true, kPpp);
		AddSubSearchEngine(kGoogleRussiaAdwords, "com/evdevel/awebrank/searchengine/ru.gif", "ru", "ru", false, true, kPpp);
		AddSubSearchEngine("Google.com.sv", "com/evdevel/awebrank/searchengine/sv.gif", "es", "sv", false, true, kGen);		
		AddSubSearchEngine(kGoogleNewsAU, "com/evdevel/awebrank/searchengine/au.gif", kEN, "au", false, false, kGen);
		AddSubSearchEngine(kGoogleCLAdwords, "com/evdevel/awebrank/searchengine/cl.gif", kES, "cl", true, true, kPpp);
		mPrefixHash = new Hashtable();
		mPrefixHash.put("Google",					"www.google.com");
		mPrefixHash.put("Google.unfiltered",		"www.google.com");
		mPrefixHash.put("Google.by",				"www.google.com");
		mPrefixHash.put(kGoogleDirectory ,			"www.google.com");	
		mPrefixHash.put("Google.News",				"news.google.com");	
		mPrefixHash.put("Google.blog",				"blogsearch.google.com");	
		mPrefixHash.put("Google.blog.de",			"blogsearch.google.de");
		mPrefixHash.put("Google.News.uk",			"news.google.co.uk");
		mPrefixHash.put("Google.ch.fr",				"www.google.ch");
		mPrefixHash.put("Google.ch.it",				"www.google.ch");
		mPrefixHash.put("Google.ch.en",				"www.google.ch");
		mPrefixHash.put("Google.co.id",				"www.google.co.id");
		mPrefixHash.put("Google.ca.fr",				"www.google.ca");
		mPrefixHash.put("Google.french",			"www.google.com");
		mPrefixHash.put("Google.swedish",			"www.google.com");
		mPrefixHash.put("Google.spanish",			"www.google.com");
		mPrefixHash.put("Google.portuguese",		"www.google.com");
		mPrefixHash.put("Google.be.fr",				"www.google.be");
		mPrefixHash.put(kGoogleChina,				"www.google.cn");		
		mPrefixHash.put(kGoogleArabic,				"www.google.com");			
		mPrefixHash.put(kGoogleAccessible,			"www.google.com");
		mPrefixHash.put(kGoogleScholar,				"scholar.google.com");
		mPrefixHash.put(kGoogleMobile,				"www.google.com");
		mPrefixHash.put(kGoogleMobileWeb,			"www.google.com");
		mPrefixHash.put(kGoogleMobileFR,			"www.google.fr");
		mPrefixHash.put(kGoogleMobileFRWeb,			"www.google.fr");
		mPrefixHash.put(kGoogleMobileUK,			"www.google.co.uk");
		mPrefixHash.put(kGoogleMobileUKWeb,			"www.google.co.uk");
		mPrefixHash.put(kGoogleMobileES,			"www.google.es");
		mPrefixHash.put(kGoogleMobileESWeb,			"www.google.es");
		mPrefixHash.put(kGoogleMobileDE,			"www.google.de");
		mPrefixHash.put(kGoogleMobileDEWeb,			"www.google.de");		
		mPrefixHash.put(kGoogleMobileIT,			"www.google.it");
		mPrefixHash.put(kGoogleMobileITWeb,			"www.google.it");
		mPrefixHash.put(kGoogleMobileJP,			"www.google.co.jp");
		mPrefixHash.put(kGoogleMobileJPWeb,			"www.google.co.jp");
		mPrefixHash.put(kTWSimpleChineseSEName,		"www.google.com.tw");
		mPrefixHash.put("Google.bd",				"www.google.com.bd");
		// The value carries a path, so Base queries go to "/base/search" on that host.
		mPrefixHash.put("Google.base",				"base.google.com/base");
		mPrefixHash.put("Google.ma.fr",				"www.google.co.ma");
		mPrefixHash.put("Google.ma.ma",				"www.google.co.ma");
		mPrefixHash.put(kGoogleIran,				"www.google.com");
        mPrefixHash.put(kGoogleVideo,				"video.google.com");
        mPrefixHash.put(kGoogleCat,				"www.google.cat");
        mPrefixHash.put(kGoogleImage,				"images.google.com");
        mPrefixHash.put(kGoogleNewsDE,				"news.google.de");
        mPrefixHash.put(kGoogleQA,					"www.google.com.qa");
        mPrefixHash.put(kGoogleElSalvador,			"www.google.com.sv");
        mPrefixHash.put(kGoogleNewsAU,				"news.google.com.au");		
	}
	
    /**
     * Registers each data-center address as an engine with the default image, "en" as default
     * language, and properties us, en and gen. Fresh arrays are created for every address.
     */
    private void InitializeGoogleDataCenters() 
    {
    	for (int index = 0; index < kGoogleDataCenters.length; index++) 
    	{
    		mImagePaths.put(kGoogleDataCenters[index], kImagePathGoogle);				
    		mDefaultLanguages.put(kGoogleDataCenters[index], "en");	
    		String[] languages =  {
    				"en"
    		};
    		String[] countries =  {
					"us"
			};
    		mProperties.put(kGoogleDataCenters[index], new SearchEngineProperties(
					countries, languages, "gen", false, false));
    		
		}
    }
    
    /**
     * Builds the visible name from GetDisplayName1 and the first language and country codes. The
     * name must have properties, since GetLanguage dereferences them without a check.
     */
    public String GetDisplayName(String searchEngineName)
    {
		return AddLanguageCountryToDisplayName(GetDisplayName1(searchEngineName),
												searchEngineName,
												GetLanguage(searchEngineName)[0],
												GetCountry(searchEngineName)[0]);    	
    }

	/**
	 * Returns the base display text by testing special cases in order, so a more specific name
	 * must be tested before any prefix that also matches it, such as "Google.AdWords.ch" before
	 * "Google.AdWords". Names that reach the end get the generic "Google" label for their country,
	 * plus the language for multilingual countries.
	 */
	public String GetDisplayName1(String searchEngineName)
	{
		ResourceBundle rb = null;
		

	       // Tested by exact match first, since "Google.blog.de" also starts with "Google.blog".
	       if(searchEngineName.equals("Google.blog"))
	    	   return "Google Blog";
        if(searchEngineName.startsWith("Google.blog.de"))
		   return GetDisplayName("Google Blog", GetCountry(searchEngineName)[0]); 
	    	
		if(searchEngineName.equals(kGoogleAccessible))
			return "Google Accessible";
		if(searchEngineName.equals(kGoogleScholar))
			return "Google Scholar";
		if(searchEngineName.equals(kGoogleMobile))
			return "Google Mobile";
		if(searchEngineName.equals(kGoogleMobileWeb))
			return "Google Mobile (Web)";
		if(searchEngineName.equals(kGoogleMobileFR))
			return "Google Mobile France";
		if(searchEngineName.equals(kGoogleMobileFRWeb))
			return "Google Mobile France (Web)";
		if(searchEngineName.equals(kGoogleMobileUK))
			return "Google Mobile UK";
		if(searchEngineName.equals(kGoogleMobileUKWeb))
			return "Google Mobile UK (Web)";
		if(searchEngineName.equals(kGoogleMobileES))
			return "Google Mobile Spain";
		if(searchEngineName.equals(kGoogleMobileESWeb))
			return "Google Mobile Spain (Web)";
		if(searchEngineName.equals(kGoogleMobileDE))
			return "Google Mobile Germany";
		if(searchEngineName.equals(kGoogleMobileDEWeb))
			return "Google Mobile Germany (Web)";
		if(searchEngineName.equals(kGoogleMobileIT))
			return "Google Mobile Italy";
		if(searchEngineName.equals(kGoogleMobileITWeb))
			return "Google Mobile Italy (Web)";
		if(searchEngineName.equals(kGoogleMobileJP))
			return "Google Mobile Japan";
		if(searchEngineName.equals(kGoogleMobileJPWeb))
			return "Google Mobile Japan (Web)";
		if(searchEngineName.equals("Google.base"))
			return "Google Base";
		if(searchEngineName.equals("Google.unfiltered"))
			return "Google Unfiltered";
        if(searchEngineName.equals(kGoogleVideo))
        	return "Google Video";
        if(searchEngineName.equals(kGoogleCat))
	    	return "Google Catalunia";
        if(searchEngineName.equals(kGoogleImage))
	    	return "Google Images";	    
		// Local names are looked up in mLocales by their full "Google.local.<name>" key and shown
		// with the locale's own name.
		if(searchEngineName.startsWith(kGoogleLocal)) 
		{
			LocalObject l = (LocalObject)mLocales.get(searchEngineName);
			return "Google Local " + l.GetName();
		}		
		// "Google.News" is shown as is. Any other News name gets the resource-bundle text for
		// "country." plus its first country code; for example, "Google.News.uk" reads
		// "country.uk".
		if(searchEngineName.startsWith("Google.News"))
		{
			if(searchEngineName.equals("Google.News"))
				return "Google News";
			else
			{
				rb = SearchEngine.GetResourceBundle();
	            return "Google News " + rb.getString("country." + GetCountry(searchEngineName)[0]);			
			}			
		}
		
		if(searchEngineName.startsWith("Google.bd"))
		{
			rb = SearchEngine.GetResourceBundle();
            return "Google " + rb.getString("country." + GetCountry(searchEngineName)[0]);
		}
		// Uses the Arabic language label from the bundle ("language.ar") rather than a country
		// label.
		if(searchEngineName.startsWith(kGoogleArabic))
		{
			rb = SearchEngine.GetResourceBundle();
            return "Google " + rb.getString("language.ar");			
		}				
		// Language-only engines are labelled by language; for example, "Google.french" reads
		// "language.fr".
		if(searchEngineName.startsWith("Google.french") || searchEngineName.startsWith("Google.swedish") ||
		   searchEngineName.startsWith("Google.spanish") || searchEngineName.startsWith("Google.portuguese"))
		{
			rb = SearchEngine.GetResourceBundle();
            return "Google " + rb.getString("language." + GetLanguage(searchEngineName)[0]);			
		}		
		if(searchEngineName.equals(kGoogleDirectory))
			return "Google Directory";		
		// Data-center engines are the only names without "Google", so they are labelled with their
		// address.
		if(searchEngineName.indexOf("Google") == -1)
			return "Google Data Center (" + searchEngineName +")";
		        
		// Swiss AdWords names are labelled by country plus language. For example,
		// "Google.AdWords.ch.fr" gives the AdWords name for "ch" followed by the "language.fr"
		// text.
		if(searchEngineName.startsWith("Google.AdWords.ch"))
		{
			rb = SearchEngine.GetResourceBundle();
			String AdWordsCh = GetDisplayName("Google AdWords", GetCountry(searchEngineName)[0]);			
            return AdWordsCh + " " + rb.getString("language." + GetLanguage(searchEngineName)[0]);			
		}
		if(searchEngineName.startsWith("Google.AdWords.ca"))
		{
			rb = SearchEngine.GetResourceBundle();
			String AdWordsCan = GetDisplayName("Google AdWords", GetCountry(searchEngineName)[0]);			
            return AdWordsCan + " " + rb.getString("language." + GetLanguage(searchEngineName)[0]);			
		}		
		// Matches the simplified-Chinese name, including its trailing space, and appends the
		// "zh-CN" language label to the Taiwan name.
		if(searchEngineName.equals("Google.com.tw "))
		{
			rb = SearchEngine.GetResourceBundle();
			String chinesa = GetDisplayName("Google", GetCountry(searchEngineName)[0]);			
            return chinesa + " " + rb.getString("language." + GetLanguage(searchEngineName)[0]);			
		}
		
		if(searchEngineName.startsWith("Google.AdWords.be"))
		{
			rb = SearchEngine.GetResourceBundle();
			String AdWordsBe = GetDisplayName("Google AdWords", GetCountry(searchEngineName)[0]);			
            return AdWordsBe + " " + rb.getString("language." + GetLanguage(searchEngineName)[0]);			
		}
		// All remaining AdWords names are labelled by country only.
		if(searchEngineName.startsWith("Google.AdWords"))
			return GetDisplayName("Google AdWords", GetCountry(searchEngineName)[0]);
		
		// kName "Google Engines" does not start with a space, so the text before its first space,
		// "Google", becomes the generic label.
		String gen = null;
		if(kName.startsWith(" "))
			gen = kName.substring(1);
	    else
	    	gen = kName.substring(0, kName.indexOf(" "));
		String displayName = searchEngineName;
		// A name without a dot, such as "Google", is shown unchanged.
		if(searchEngineName.indexOf(".") != -1)
		{
			displayName = GetDisplayName(gen, GetCountry(searchEngineName)[0]);
		}
		
		// For ch, ca, be and ma the country alone is ambiguous, so the language label is appended.
		// For example, "Google.ma.fr" is country "ma" plus the "language.fr" text.
		String country = GetCountry(searchEngineName)[0];
		if(country.compareTo("ch") == 0 || country.compareTo("ca") == 0 || country.compareTo("be") == 0 || country.compareTo("ma") == 0)
		{
			rb = SearchEngine.GetResourceBundle();
			displayName += " " + rb.getString("language." + GetLanguage(searchEngineName)[0]);
		}		
		return displayName;
	}

	/**
	 * GetCategory, GetLanguage and the two flag getters below read the properties entry without a
	 * null check, so they need a registered name. Only GetCountry returns null for an unknown one.
	 */
	public String GetCategory(String searchEngineName)
	{
		return (mProperties.get(searchEngineName)).getCategory();
	}		
	
	public String[] GetLanguage(String searchEngineName)
	{
		return (mProperties.get(searchEngineName)).getLanguage();
	}
	
	public String[] GetCountry(String searchEngineName)
	{
		SearchEngineProperties properties = mProperties.get(searchEngineName);
		if(properties == null)
			return null;
		return properties.getCountry();
	}
	
	public boolean GetSearchInCountry(String searchEngineName)
	{
		return (mProperties.get(searchEngineName)).isSearchInCountry();
	}

	public boolean GetSearchInLanguage(String searchEngineName)
	{
		return (mProperties.get(searchEngineName)).isSearchInLanguage();
	}
	
	/**
	 * Returns a cached list of all engine names. The first call also registers every locale
	 * already in mLocales as a local engine, so locales added afterwards never appear. The list
	 * comes from the mImagePaths keys in Hashtable enumeration order, which is unspecified.
	 */
	public ArrayList GetSubSearchEngineList() 
	{
		
		if(mSubSearchEngineList == null){
			//	the local engines are registered lazily, once the locales are known
			if(mLocales != null) {
				Set imagePathsKeySet = mLocales.keySet();
				Iterator imagePathsIterator = imagePathsKeySet.iterator();
				while (imagePathsIterator.hasNext()) {
					String localName = (String) imagePathsIterator.next();
					mImagePaths.put(localName, kImagePathGoogle);
					mDefaultLanguages.put(localName, "en");		
					// Each local engine gets English, country us, category gen and the local maps
					// host.
					AddSubSearchEngine(localName, kImagePathGoogle, "en", "us", false, false, kGen);
	        		mPrefixHash.put(localName,	"local.google.com");
	    		}
			}
		
		// Built only once; later changes to mImagePaths do not reach the cached list.
		mSubSearchEngineList = new ArrayList();
			Enumeration enumeration = mImagePaths.keys();
			while (enumeration.hasMoreElements()) {
				mSubSearchEngineList.add(enumeration.nextElement());
		}
	 }
	 return mSubSearchEngineList;
  } 

	/**
	 * Local engines offer only a page size of 10, and all others share mPageOptions.
	 */
	public int[] GetPageOptions(String searchEngineName)
	{
		if(searchEngineName.startsWith(kGoogleLocal))
			return new int[]{10};
		return mPageOptions;
	}
	
	public URL GetQueryURLForPageN(Query query, int page, String searchEngineName)  throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURLForPageN(query, page, searchEngineName, SearchEngine.GetSECountryLanguageOption(this, searchEngineName));
	}
	
	/**
	 * Builds the first-page URL with forPageN set, then appends a start offset of ten results per
	 * page; page 3 gives "&start=20". Page 1 or less returns the first-page URL unchanged.
	 */
	public URL GetQueryURLForPageN(Query query, int page, String searchEngineName, int countryLanguageOption)  throws MalformedURLException, UnsupportedEncodingException
	{
		URL url = GetQueryURL(query, 0, searchEngineName, countryLanguageOption, true);
		if(url == null)
			return null;
		if(page <= 1)
			return url;
		String newUrlString = url.toString() + "&start=" + (page - 1) * 10; 
		return new URL(newUrlString);
	}	
	
	/**
	 * Estimates with the default of 10 results per page.
	 */
	public int GetPageAproximationForPosition(int position)
	{
		return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
	}

    /**
     * Resolves the country/language option for this name through SearchEngine before building the
     * URL.
     */
    public URL GetQueryURL(Query query, int page, String searchEngineName)  throws MalformedURLException, UnsupportedEncodingException
	{
		return GetQueryURL(query, page, searchEngineName, SearchEngine.GetSECountryLanguageOption(this, searchEngineName), false);
	}

	/**
	 * Page 0 is built per engine from the host prefix and the encoded query, and any other page
	 * starts from mNextPageURL. "Google.AdWords" and "Google.cn" then return early, followed by
	 * "Google", most mobile names and later pages. All other engines get "hl" from
	 * mDefaultLanguages unless excluded, a "meta" restriction for option 1 (language) or 2
	 * (country), and a few engine-specific suffixes.
	 */
	public URL GetQueryURL(Query query, int page, String searchEngineName, int countryLanguageOption, boolean forPageN)  throws MalformedURLException, UnsupportedEncodingException
	{		
		// Encoded as UTF-8 form data, so a space becomes "+" and non-ASCII text becomes percent
		// escapes.
		String queryParameter =  URLEncoder.encode(query.GetName(),"UTF-8");
        
     	String queryURL = null;
		
		String prefixForCountry = GetPrefixForCountry(searchEngineName);
		
		// Only page 0 is built from scratch. Any other page reuses the next link stored by the
		// last ExtractURLsFromPage call, so pages must be requested in order, each after the
		// previous one was extracted.
		if(page == 0)
		{
			// Directory searches use a fixed English interface and the directory category
			// parameter.
			if(searchEngineName.equals(kGoogleDirectory))
			{
	    		queryURL = prefixForCountry + "/search?hl=en&lr=&cat=gwd%2FTop&q=" + queryParameter;
	    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);	    		
	    		queryURL += "&num=" + resultsPerPage;	    		
			}
			else if(searchEngineName.startsWith("Google.blog"))
			{
		    		queryURL = prefixForCountry + "/blogsearch?q=" + queryParameter;   	
		    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);
					// German blog search: option 0 leaves the language filter empty and option 1
					// restricts to "lang_de". Option 2 adds neither.
					if(searchEngineName.compareTo("Google.blog.de") == 0)
					{
						switch (countryLanguageOption) 
				    	{				    	
					    	case 0:
					    		queryURL += "&btnG=Blogs+durchsuchen&lr=&num=" + resultsPerPage;
					    		break;
					    	case 1:
					    		if(searchEngineName.equals("Google.blog.de"))
					    		{
 				                   queryURL += "&btnG=Blogs+durchsuchen&lr=lang_de&ie=UTF-8";
					    		}
					    		break;
				    	}
		    	
					}
			    	queryURL += "&num=" + resultsPerPage;
			}
	    	else if (searchEngineName.equals(kGoogleAccessible))
	    	{
	    		// Accessible search uses its own "/u/accessible" path with a custom-search
	    		// parameter.
	    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);
	    		queryURL = prefixForCountry +
	    				  "/u/accessible?cx=accessible%21&q=" + queryParameter + "&num=" + resultsPerPage;    				  
	    	}
	    	else if (searchEngineName.equals(kGoogleScholar))
	    	{
	    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);
	    		queryURL = prefixForCountry +
	    				  "/scholar?q=" + queryParameter + "&num=" + resultsPerPage;
	    	}
	    	else if (searchEngineName.equals(kGoogleMobile))
	    	{
	    		// Mobile URLs carry no "num". The only difference from each Web variant is
	    		// "site=mobile" instead of "site=search", plus the button label.
	    		queryURL = prefixForCountry + "/xhtml/search?hl=en&mrestrict=xhtml&q=" + queryParameter + "&btnG=Search&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?hl=en&mrestrict=xhtml&q=" + queryParameter + "&btnG=Search&site=search"; 	    	
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileFR))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Rechercher&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileFRWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Rechercher&site=search"; 	    	
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileUK))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Search&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileUKWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Search&site=search"; 	    	
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileES))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Search&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileESWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Buscar&site=search"; 	    	
	    	}    	
	    	else if (searchEngineName.equals(kGoogleMobileDE))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Google-Suche&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileDEWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Google-Suche&site=search"; 	    	
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileIT))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Ricerca&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileITWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=xhtml&q=" + queryParameter + "&btnG=Ricerca&site=search"; 	    	
	    	}    	
	    	else if (searchEngineName.equals(kGoogleMobileJP))
	    	{
	    		// The Japanese mobile engines request the "chtml" format rather than "xhtml". The
	    		// button label is passed already percent-encoded.
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=chtml&q=" + queryParameter + "&btnG=%E6%A4%9C%E7%B4%A2&site=mobile"; 
	    	}
	    	else if (searchEngineName.equals(kGoogleMobileJPWeb))
	    	{
	    		queryURL = prefixForCountry + "/xhtml/search?mrestrict=chtml&q=" + queryParameter + "&btnG=%E6%A4%9C%E7%B4%A2&site=search"; 	    	
	    	}
	    	else if (searchEngineName.startsWith("Google.News"))
	    	{					
	    		// News search. "Google.News.au" adds its edition and button parameters after
	    		// "num".
	    		queryURL = prefixForCountry + "/news?q=" + queryParameter;
	    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);	    		
	    		queryURL += "&num=" + resultsPerPage;
	    		if(searchEngineName.equals("Google.News.au"))
	    			queryURL += "&hl=en&ned=au&btnG=Search+News";
	    	}
	    	else if (searchEngineName.equals("Google.co.id")) 
	    	{
	    		// Sets hl=id and start=0 itself; this name is on the list that skips the later
	    		// "hl" step.
	    		queryURL = prefixForCountry + "/search?q=" + queryParameter + "&hl=id&start=0&sa=N";
	    	}
	    	else if (searchEngineName.equals(kGoogleVideo)) 
	    	{
	    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);
	    		queryURL = prefixForCountry + "/videosearch?q=" + queryParameter + "&sitesearch=";
	    		queryURL += "&num=" + resultsPerPage;
	    	}
	    	else if (searchEngineName.startsWith(kGoogleLocal))
	    	{
	    		// Local searches use the maps text view. When the locale is known, its name,
	    		// centre coordinates and span are appended; an unknown local name keeps the plain
	    		// query.
	    		queryURL = prefixForCountry + "/maps?f=q&hl=en&geocode=&q=" + queryParameter + "&ie=UTF8&view=text"; 
	    		if(mLocales != null)
	    		{
	    			LocalObject aLocal = (LocalObject)mLocales.get(searchEngineName);
	    			if(aLocal != null)
	    				queryURL = queryURL + "&near=" + URLEncoder.encode(aLocal.GetName(), "UTF-8") + "&sll=" + aLocal.GetLatitude() + "," +   
			        								  aLocal.GetLongitude() + "&sspn=" + aLocal.GetLatitudeSpan() +
			        								  "," + aLocal.GetLongitudeSpan(); 
	    		}    			    		
	    	}		
			else if (!searchEngineName.equals("Google.com.tw ") && !searchEngineName.equals("Google.co.id") 
				&& !searchEngineName.equals(kGoogleIran) && !searchEngineName.equals(kGoogleVideo) && !searchEngineName.equals(kGoogleImage)
				&& !searchEngineName.equals(kGoogleQA) && !searchEngineName.equals(kGoogleQAAdwords) && !searchEngineName.equals(kGoogleElSalvador))
	    	{
	    		// Generic web search for every name not handled above. For example, "Google.de"
	    		// becomes its host plus "/search?q=...&ie=UTF-8&oe=UTF-8&num=N", and later gains
	    		// "hl=de" and the German button.
	    		queryURL = prefixForCountry + "/search?q=" + queryParameter + "&ie=UTF-8&oe=UTF-8";
	    		int resultsPerPage = GetSEResultsPerPage(this, searchEngineName, countryLanguageOption, forPageN);
	    		// These extras are added before "num". Each of these names is also on the list
	    		// that skips the later "hl" step.
	    		if(searchEngineName.equals("Google.bd"))
	    			queryURL += "&hl=bn&btnG=Google+%E0%A6%85%E0%A6%A8%E0%A7%81%E0%A6%B8%E0%A6%A8%E0%A7%8D%E0%A6%A7%E0%A6%BE%E0%A6%A8&meta=";
	    		if(searchEngineName.equals("Google.base"))
	    			queryURL += "&btnG=Search+Base";
	    		if(searchEngineName.equals("Google.ma.ma"))
	    			queryURL += "&hl=ar&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
	    		if(searchEngineName.equals("Google.ma.fr"))
	    			queryURL += "&hl=fr&btnG=Recherche+Google&meta=";
	    		queryURL += "&num=" + resultsPerPage;
	    		// "Google.unfiltered" adds "filter=0" and sets its own "hl=en".
	    		if(searchEngineName.equals("Google.unfiltered"))
	    			queryURL += "&filter=0&hl=en";
	    	}
			else if (searchEngineName.equals(kGoogleIran))
			{
				// Iran always sends hl=fa. Option 0 clears "lr" and option 1 restricts to
				// "lang_fa", each with its own pre-encoded button label; other options add
				// neither.
				queryURL = prefixForCountry + "/search?hl=fa&q=" + queryParameter;
				switch (countryLanguageOption) 
				{				    	
					case 0:
						queryURL += "&btnG=%D8%AC%D8%B3%D8%AA%D8%AC%D9%88%D9%8A+Google&lr=";
						break;
					case 1:
						queryURL += "&btnG=%D8%A8%D9%8A%D8%A7%D8%A8&lr=lang_fa";
						break;
				}
			}
			else if (searchEngineName.equals(kGoogleImage))
			{
				// Image search uses its own path and a fixed English interface.
				queryURL = prefixForCountry + "/images?hl=en&q=" + queryParameter + "&btnG=Search+Images&gbv=2";
			}
			else if (searchEngineName.startsWith(kGoogleQA) || searchEngineName.startsWith(kGoogleQAAdwords))
		    {
	    		// The Qatar names map option 0 to no restriction, 1 to an Arabic-language meta and
	    		// 2 to a Qatar-country meta. The button labels are passed pre-encoded.
	    		queryURL = prefixForCountry + "/search?hl=ar&q=" + queryParameter; 	    		
	    		switch (countryLanguageOption) 
		    	{				    	
		    	    	case 0:
		    	    		queryURL += "&btnG=%D8%A8%D8%AD%D8%AB+Google%E2%80%8F&meta=";
		    	    		break;
		    	    	case 1:
		    	    		queryURL += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=lr%3Dlang_ar";
		    	    		break;
		    	    	case 2:
		    	    		queryURL += "&btnG=%D8%A8%D8%AD%D8%AB%21&meta=cr%3DcountryQA";
		    	    		break;	    	    	
		    	}
		    }	
			else if (searchEngineName.startsWith(kGoogleElSalvador))
		    {
	    		// El Salvador: option 0 sends an empty "lr" and option 1 "lang_es"; other options
	    		// add nothing.
	    		queryURL = prefixForCountry + "/search?hl=es&q=" + queryParameter + "&btnG=Buscar+con+Google"; 	    		
	    		switch (countryLanguageOption) 
		    	{				    	
	    			case 0:
	    				queryURL += "&lr=";
	    				break;
	    			case 1:
	    				queryURL += "&lr=lang_es";		    	    		
	    				break;
		    	}
		    }
	    	else
	    	{
	    		//	the simplified Chinese Taiwan engine takes its URL as built, with no further options
		    	return new URL(prefixForCountry + "/search?hl=zh-CN&q=" + queryParameter + "&btnG=%E6%90%9C%E5%B0%8B&meta=");
	    	}
		}
		else
			queryURL = mNextPageURL;
		// Plain "Google.AdWords" is returned as built, with neither hl nor meta. Other AdWords
		// names continue below.
		if(searchEngineName.compareTo("Google.AdWords") ==0 )
			return new URL(queryURL);
		
		// This branch runs before the later-page return, so "Google.cn" gets hl and lr on every
		// page, next-page links included. Option 0 sends an empty "lr" and option 1 "lang_" plus
		// the first language ("zh-CN"); option 2 adds nothing.
		if(searchEngineName.compareTo(kGoogleChina) ==0 )
		{
			queryURL += "&hl=" + (String)mDefaultLanguages.get(searchEngineName);			
			SearchEngineProperties seProperties = mProperties.get(searchEngineName);
    		switch (countryLanguageOption) 
	    	{		
                case 0:
                	queryURL += "&lr=";
                	break;
	    	    case 1:
	    	    	String language = seProperties.getLanguage()[0];
	    	    	if(language == null)
	    	    		break;
	    	    	queryURL += "&lr=lang_" +  language;	    	    	
	    	    	break;
	    	}
			return new URL(queryURL);
		}
		
    	// Every mobile name except "Google.Mobile" contains ".Mobile." and returns here as built.
    	// "Google.Mobile" has no trailing dot, so it goes on to get "hl" and any "meta". Pages
    	// after the first also return here, so next-page links are used without additions.
    	if(searchEngineName.compareToIgnoreCase("google") == 0 || searchEngineName.indexOf(".Mobile.") > -1 ||
			page != 0)
		    return new URL(queryURL);
    	//	these engines already carry their interface language in the URL
    	if(!(searchEngineName.equals("Google.bd") || searchEngineName.equals("Google.base") || searchEngineName.equals("Google.ma.fr") || searchEngineName.equals("Google.ma.ma") ||
			searchEngineName.equals("Google.blog.de") || searchEngineName.startsWith(kGoogleLocal) || searchEngineName.equals("Google.co.id")  || 
			searchEngineName.equals("Google.unfiltered") || searchEngineName.equals(kGoogleIran) || searchEngineName.equals(kGoogleVideo) ||
			searchEngineName.equals(kGoogleImage) || searchEngineName.equals(kGoogleNewsDE) || searchEngineName.equals(kGoogleQA) ||
			searchEngineName.equals(kGoogleQAAdwords) || searchEngineName.equals(kGoogleRussiaAdwords) || searchEngineName.equals(kGoogleElSalvador) ||
			searchEngineName.equals(kGoogleNewsAU) || searchEngineName.equals(kGoogleCLAdwords) || searchEngineName.equals("Google.cl")))	    		    	
			queryURL += "&hl=" + (String)mDefaultLanguages.get(searchEngineName);			
		// Option 1 appends "meta=lr%3Dlang_" plus the first language, and option 2
		// "meta=cr%3Dcountry" plus the upper-cased first country ("%3D" is an encoded "="). Option
		// 0 adds nothing. For example, "Google.fr" with option 2 gives "&meta=cr%3DcountryFR".
		SearchEngineProperties seProperties = mProperties.get(searchEngineName);
		switch (countryLanguageOption) 
    	{			    	
    	    case 1:
    	    	String language = seProperties.getLanguage()[0];
    	    	if(language == null)
    	    		break;
    	    	// The German blog URL already set its language filter in its own branch.
    	    	if(searchEngineName.equals("Google.blog.de"))
    	    		break;
    	    	queryURL += "&meta=lr%3Dlang_" +  language;    	    		    	    	
    	    	break;
    	    case 2:
    	    	String country = seProperties.getCountry()[0];
    	    	if(country == null)
    	    		break;
    	    	queryURL += "&meta=cr%3Dcountry" + country.toUpperCase();		    	    	
    	    	break;    	    	
    	}
		// The UK engines' country code is "uk", so "%7CcountryGB" (an encoded "|" before the GB
		// code) extends the meta to "cr=countryUK|countryGB".
		if(countryLanguageOption == 2 && (searchEngineName.compareToIgnoreCase("Google.co.uk") == 0  ||
       	   searchEngineName.compareToIgnoreCase("Google.AdWords.co.uk") == 0))
       		queryURL += "%7CcountryGB";		    	    	
       	// Engine-specific fixed parameters are appended last, after hl and meta. The button labels
       	// are pre-encoded.
       	if(searchEngineName.compareToIgnoreCase("Google.co.jp") == 0)
       		queryURL += "&btnG=Google+%E6%A4%9C%E7%B4%A2&lr=";		    	    	
       	if (searchEngineName.equals("Google.com.tw")) 
       		queryURL += "&btnG=%E6%90%9C%E5%B0%8B";
       	if (searchEngineName.equals("Google.de"))
       		queryURL += "&btnG=Google-Suche&meta=";
       	// These two names skipped the "hl" step above, so they get a fixed hl here instead.
       	if (searchEngineName.equals(kGoogleNewsDE))
       		queryURL += "&hl=de"; 
       	if (searchEngineName.equals(kGoogleRussiaAdwords))
       		queryURL += "&hl=ru"; 
		return new URL(queryURL);
	}
	
	/**
	 * Hands the image-path and properties tables to InitCountryLanguage.
	 */
	public void Init() 
	{		
		InitCountryLanguage(mImagePaths, mProperties);
	}
	
	/**
	 * The engine string may carry a search option. GetSearchEngineNameAndSearchOption splits it;
	 * when that returns null, the string is used as the name with option 0.
	 */
	public URL GetQueryURL1(Query query, int page,  String s)  throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption option = GetSearchEngineNameAndSearchOption(s);
		return GetQueryURL(query, page, option == null ? s : option.mSEName, option == null ? 0 : option.mOption, false);
	}
	
	/**
	 * Same splitting as GetQueryURL1, then delegates to the page-N builder.
	 */
	public URL GetQueryURLForPageN1(Query query, int page, String s)  throws MalformedURLException, UnsupportedEncodingException
	{
		SENameOption option = GetSearchEngineNameAndSearchOption(s);
		return GetQueryURLForPageN(query, page, option == null ? s : option.mSEName, option == null ? 0 : option.mOption);
	}

	/**
	 * Each of these variants normalises the engine string with GetSearchEngineName before
	 * delegating.
	 */
	public String GetNext1(String s, String s1)
			throws Exception
	{
		return GetNext(s, GetSearchEngineName(s1));
	}

	public String ExtractResultsFromPage1(String s, String s1)
			throws Exception
	{
		return ExtractResultsFromPage(s, GetSearchEngineName(s1));
	}


	public void GetURLsFromPage1(String s, ArrayList alist, String s1)
			throws Exception
	{
		GetURLsFromPage(s, alist, GetSearchEngineName(s1));
	}
	
	/**
	 * Picks the count pattern for the engine and passes group 1 of the first match to
	 * GetSearchResults. A page with no match yields "0".
	 */
	public String ExtractResultsFromPage(String s, String searchEngineName)
			throws Exception
	{
		// The name is normalised again here, so both this method and ExtractResultsFromPage1
		// accept the decorated form.
		searchEngineName = GetSearchEngineName(searchEngineName);

		Pattern pattern = GetHashRegExResults(searchEngineName);
		Matcher matcher = pattern.matcher(s);
		String result = null;
		if (matcher.find()) {
			result = GetSearchResults(matcher.group(1));
			// For these two names, "&nbsp;" entities in the count are removed.
			if(searchEngineName.equals("Google.co.hu") || searchEngineName.startsWith("Google.com.ua"))
				result = result.replaceAll("&nbsp;", "");
		} else {
			result = "0";
		}

		return result;
	}

	/**
	 * Order matters. Links are collected first, then the next link is stored in mNextPageURL for
	 * the next GetQueryURL call. The list size before and after tells IsLastPage whether this page
	 * added anything; for example, 10 before and 20 after means new results.
	 */
	public boolean ExtractURLsFromPage(String s, ArrayList urls, String searchEngineName)
			throws Exception
	{
		int size = urls.size();
		GetURLsFromPage(s, urls, searchEngineName);
		// mNextPageURL holds one link per instance, whichever engine it came from.
		mNextPageURL = GetNext(s, searchEngineName);
		int newSize = urls.size();
		boolean isLastPage = IsLastPage(newSize, mNextPageURL, searchEngineName, size != newSize);
		return isLastPage;
	}

	/**
	 * Chooses the next-link pattern by engine. News, blog and Base links are returned as matched;
	 * all others go through GetNextWithPrefix with the engine's host prefix. The UK mobile engines
	 * share the English "Next" pattern, and their startsWith test covers the Web variant too.
	 */
	public String GetNext(String sourceCode, String searchEngineName)
			throws Exception
	{
			if(searchEngineName.startsWith("Google.News") || searchEngineName.equals("Google.blog") || searchEngineName.equals("Google.blog.de"))
				return LastPage(sourceCode, GetNextRegExPattern());
			else if(searchEngineName.equals(kGoogleAccessible))
				return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetNextRegExAccessiblePattern()));
    		else if(searchEngineName.equals(kGoogleMobile) || searchEngineName.equals(kGoogleMobileWeb)) 
    			return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileNextRegExPattern()));
			else if(searchEngineName.startsWith(kGoogleMobileUK) || searchEngineName.startsWith(kGoogleMobileUKWeb)) 
			    	return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileNextRegExPattern()));
			else if(searchEngineName.equals(kGoogleMobileFR) || searchEngineName.equals(kGoogleMobileFRWeb)) 
	    		return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileFRNextRegExPattern()));							
			else if(searchEngineName.equals(kGoogleMobileES) || searchEngineName.equals(kGoogleMobileESWeb)) 
		    	return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileESNextRegExPattern()));							
			else if(searchEngineName.equals(kGoogleMobileDE) || searchEngineName.equals(kGoogleMobileDEWeb)) 
		    	return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileDENextRegExPattern()));							
			else if(searchEngineName.equals(kGoogleMobileIT) || searchEngineName.equals(kGoogleMobileITWeb)) 
		    	return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileITNextRegExPattern()));							
			else if(searchEngineName.equals(kGoogleMobileJP) || searchEngineName.equals(kGoogleMobileJPWeb)) 
		    	return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetGoogleMobileJPNextRegExPattern()));							
			else if (searchEngineName.equals(kGoogleVideo))
				return (GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetNextRegExGoogleVideoPattern())));
			else if (searchEngineName.equals("Google.base")) 
				return LastPage(sourceCode, GetGoogleBaseNextRegExPattern());
			else			
				return GetNextWithPrefix(GetPrefixForCountry(searchEngineName), LastPage(sourceCode, GetNextRegExPattern()));
	}

		/**
		 * Collects result links into searchResults with the pattern for the engine. The tests run
		 * in order, so AdWords, News, blog and mobile names are caught before the default general
		 * pattern.
		 */
		public void GetURLsFromPage(String s, ArrayList searchResults, String searchEngineName)
				throws Exception
		{
			// Any name starting with "Google.AdWords" takes the ad branch, so the AdWords country
			// variants never reach the country patterns below.
			boolean adWords = false;
			if (searchEngineName.startsWith("Google.AdWords"))
				adWords = true;
			if (adWords) {
				GetURLs(searchResults, s, GetRegExAdWordsPattern1(), "UTF-8");
				GetURLs(searchResults, s, GetRegExAdWordsPattern2(), "UTF-8");
				// Deduplication covers the whole list, entries from earlier pages included. A page
				// whose ads were all seen before therefore leaves the size unchanged, and
				// IsLastPage sees no new results.
				RemoveDuplicateResults(searchResults);
			}  
			else if (searchEngineName.startsWith("Google.News"))
				GetURLs(searchResults, s, GetRegNewsExPattern(), "UTF-8");
			else if (searchEngineName.equals("Google.blog"))
				GetURLs(searchResults, s, GetRegBlogExPattern(), "UTF-8");  
			else if (searchEngineName.equals("Google.blog.de"))
				GetURLs(searchResults, s, GetRegBlogExPatternDE(), "UTF-8");  
			else if (searchEngineName.equals(kGoogleMobile))
			{
				GetURLs(searchResults, s, GetGoogleMobileRegExPattern(), "UTF-8"); 
			}
			else if (searchEngineName.equals(kGoogleMobileWeb))
			{
				GetURLs(searchResults, s, GetGoogleMobileWebRegExPattern(), "UTF-8");
			}
			else if (searchEngineName.equals(kGoogleMobileFR))
			{
				GetURLs(searchResults, s, GetGoogleMobileFRRegExPattern(), "UTF-8");
			}
			else if (searchEngineName.equals(kGoogleMobileUK) || searchEngineName.equals(kGoogleMobileUKWeb) 
					|| searchEngineName.equals(kGoogleMobileES) || searchEngineName.equals(kGoogleMobileESWeb) 
					|| searchEngineName.equals(kGoogleMobileDE) || searchEngineName.equals(kGoogleMobileDEWeb) 
					|| searchEngineName.equals(kGoogleMobileFRWeb))
			{
				GetURLs(searchResults, s, GetGoogleMobileUKRegExPattern(), "UTF-8");
			}
			else if (searchEngineName.equals(kGoogleMobileIT) || searchEngineName.equals(kGoogleMobileITWeb))
			{
				GetURLs(searchResults, s, GetGoogleMobileITRegExPattern(), "UTF-8");
			}
			else if (searchEngineName.equals(kGoogleMobileJP) || searchEngineName.equals(kGoogleMobileJPWeb))
			{			
				// When the "PC" marker is present, only the text before it is searched; otherwise
				// the whole page is.
				Matcher matcher = GetGoogleMobileJPOmitRegExPattern().matcher(s);
			    if(matcher.find())
			    	GetURLs(searchResults, matcher.group(1), GetGoogleMobileJPRegExPattern(), "UTF-8");
			    else
					GetURLs(searchResults, s, GetGoogleMobileJPRegExPattern(), "UTF-8");
			}
			else if(searchEngineName.equals("Google.base"))
				GetURLs(searchResults, s, GetRegExGoogleBasePattern(), "UTF-8");			
			else if(searchEngineName.startsWith(kGoogleLocal))
				GetURLs(searchResults, s, GetRegExGoogleLocalPattern(), "UTF-8");
			else if (searchEngineName.equals(kGoogleVideo)) 
				GetURLs(searchResults, s, GetRegExGoogleVideoPattern(), "UTF-8");
			else if (searchEngineName.equals(kGoogleAccessible) || searchEngineName.equals(kGoogleDirectory)) 
				GetURLs(searchResults, s, GetRegExGoogleAccessiblePattern(), "UTF-8");
			else if (searchEngineName.equals(kGoogleScholar)) 
				GetURLs(searchResults, s, GetRegExGoogleScholarPattern(), "UTF-8"); 
			else if (searchEngineName.equals(kGoogleIsrael) ) 
				GetURLs(searchResults, s, GetRegExGoogleIsraelPattern(), "UTF-8");
			else if (searchEngineName.equals(kTWSEName) || searchEngineName.equals(kTWSimpleChineseSEName) || searchEngineName.equals(kGoogleChina)) 
				GetURLs(searchResults, s, GetRegExGoogleTWPattern(), "UTF-8");			
			else if (searchEngineName.equals(kGoogleImage)) 
				GetURLs(searchResults, s, GetRegExGoogleImagePattern(), "UTF-8");			
			else if (searchEngineName.equals(kGoogleRussia))
				GetURLs(searchResults, s, GetRegExGoogleRUPattern(), "UTF-8");
			else
				GetURLs(searchResults, s, GetRegExPattern(), "UTF-8");			
	}

	/**
	 * s is the next link from GetNext, and size is the size of the whole accumulated list. It
	 * throws when a next link exists but that list is still empty, except for AdWords and local
	 * engines. AdWords paging also stops once a page adds nothing new.
	 */
	public boolean IsLastPage(int size, String s, String searchEngineName, boolean foundNewResults)
			throws Exception
	{
		boolean adWords = false;
		if(searchEngineName.startsWith("Google.AdWords"))
			adWords = true;

		//	no next page link means the last page was reached
		boolean isLastPage = s.length() == 0;
		
		if (!isLastPage && size == 0 && !adWords && !searchEngineName.startsWith(kGoogleLocal))
			throw new Exception("Empty result array.");
		//	AdWords pages stop as soon as a page brings no new results
		if (adWords && !foundNewResults)
			isLastPage = true;

		return isLastPage;
	}

	/**
	 * Strips bold tags from each entry and keeps the first copy of each, preserving order; the
	 * list is refilled with the stripped strings. For example, ["<b>ab</b>c", "abc", "xyz"]
	 * becomes ["abc", "xyz"].
	 */
	private void RemoveDuplicateResults(ArrayList searchResults) {
		if (searchResults == null) {
			return;
		}
		HashSet s = new HashSet();
		ArrayList aux = new ArrayList();
		for (Iterator iterator = searchResults.iterator(); iterator.hasNext();) {
			String result = (String) iterator.next();
			result = result.replaceAll("<b>", "").replaceAll("</b>", "");
			// The membership test comes before the add, so only the first occurrence is kept.
			if (!s.contains(result))
				aux.add(result);
			s.add(result);
		}
		searchResults.clear();
		searchResults.addAll(aux);
	}

	public String GetName() 
	{
		return kName;
	}
	
	/**
	 * A null name returns the shared default icon, which is loaded once into mImage. Otherwise the
	 * icon is loaded from the name's mImagePaths entry and cached per name in mImageObjects.
	 */
	public ImageIcon GetImage(String searchEngineName) 
	{
	    if(searchEngineName == null)
	    {
	    	if(mImage == null)
	    	{
	    		mImage = GetImageIcon(kImagePathGoogle);
	    	}
	    	return mImage;
	    }
	    	
        String imagePath = mImagePaths.get(searchEngineName);
        ImageIcon image = (ImageIcon)mImageObjects.get(searchEngineName);
        if (image == null)
        {
            image = GetImageIcon(imagePath);
            mImageObjects.put(searchEngineName, image);
        }
        return image;
	}	
		
	public String GetEncoding() 
	{
		return "UTF-8";
	}

	private String GetPrefixForCountry(String searchEngineName) 
	{
		String prefix = null;
		//	data center engines are named by their address
		if (searchEngineName.indexOf("Google") == -1) 
		{
			prefix = "http://" + searchEngineName;
		} 
		else 
		{
			if (searchEngineName.indexOf("AdWords") != -1)
				searchEngineName = searchEngineName.replaceAll("[.]AdWords", "");
			// The lookup uses the name after ".AdWords" has been removed.
			String value = (String) mPrefixHash.get(searchEngineName);
			if (value != null)
				prefix = "http://" + value;
			else
				prefix = "http://www." + searchEngineName;
		}
		// Lowercasing turns the capitalised engine names into host names, and also applies to any
		// path in the mapped value.
		return prefix.toLowerCase();
	}

	/**
	 * Maps each country code to its count pattern, and GetHashRegExResults looks up the engine's
	 * first country code here. Many codes share one Pattern object, since each getter returns its
	 * cached instance.
	 */
	private void InitHashRegEx()
	{
		mRegExResults = new Hashtable();

		mRegExResults.put(kUS, GetNoResultsRegExPattern());
		mRegExResults.put("as", GetNoResultsRegExPattern());//Samoa
		mRegExResults.put("au", GetNoResultsRegExPattern());//Australia
		mRegExResults.put("be", GetNoResultsRegExPattern());//Belgia
		mRegExResults.put("br", GetNoResultsRegExPattern());//Brazilia
		mRegExResults.put("dk", GetNoResultsRegExPattern());//Danemark
		mRegExResults.put("ie", GetNoResultsRegExPattern());//Irland
		mRegExResults.put("vg", GetNoResultsRegExPattern());//Virgin Islands
		mRegExResults.put("bi", GetNoResultsRegExPattern());
		mRegExResults.put("ca", GetNoResultsRegExPattern());
		mRegExResults.put("cl", GetNoResultsRegExPattern());//Chile
		mRegExResults.put("td", GetNoResultsRegExPattern());//Chad
		mRegExResults.put("co", GetNoResultsRegExPattern());//Columbia
		mRegExResults.put("cr", GetNoResultsRegExPattern());//Costa Rica
		mRegExResults.put("dj", GetNoResultsRegExPattern());//Djibouti Republic
		mRegExResults.put("do", GetNoResultsRegExPattern());
		mRegExResults.put("fj", GetNoResultsRegExPattern());//Fiji
		mRegExResults.put("fi", GetNoResultsRegExPattern());//Finland
		mRegExResults.put("fr", GetNoResultsRegExPattern());//Franta
		mRegExResults.put("gm", GetNoResultsRegExPattern());//Gambia The
		mRegExResults.put("de", GetNoResultsRegExPattern());//Germania
		mRegExResults.put("gr", GetNoResultsRegExPattern());//Grecia
		mRegExResults.put("gl", GetNoResultsRegExPattern());//Greenland
		mRegExResults.put("gg", GetNoResultsRegExPattern());//Guernsey
		mRegExResults.put("hn", GetNoResultsRegExPattern());//Honduras
		mRegExResults.put("in", GetNoResultsRegExPattern());//India
		// The il and lt codes use the pattern without the "align=right" anchor.
		mRegExResults.put("il", GetNoResultsRegExPatternIL());//Israel
		mRegExResults.put("it", GetNoResultsRegExPattern());//Italy
		mRegExResults.put("je", GetNoResultsRegExPattern());//Jersey
		mRegExResults.put("kz", GetNoResultsRegExPattern());//Kazakhstan
		mRegExResults.put("ls", GetNoResultsRegExPattern());//Lesotho
		mRegExResults.put("li", GetNoResultsRegExPattern());//Liechtenstein
		mRegExResults.put("lt", GetNoResultsRegExPatternIL());//Lietuva
		mRegExResults.put("lu", GetNoResultsRegExPattern());//Luxemburg
		mRegExResults.put("mw", GetNoResultsRegExPattern());//Malawi
		mRegExResults.put("mt", GetNoResultsRegExPattern());//Malta
		mRegExResults.put("mu", GetNoResultsRegExPattern());//Mauritius Island
		mRegExResults.put("mx", GetNoResultsRegExPattern());//Mexico
		mRegExResults.put("fm", GetNoResultsRegExPattern());//Micronesia
		mRegExResults.put("ms", GetNoResultsRegExPattern());//Montserrat
		mRegExResults.put("nl", GetNoResultsRegExPattern());//Netherlands
		mRegExResults.put("nz", GetNoResultsRegExPattern());//New Zeeland
		mRegExResults.put("ni", GetNoResultsRegExPattern());//Nicaragua
		mRegExResults.put("nf", GetNoResultsRegExPattern());//Norfolk Island
		mRegExResults.put("at", GetNoResultsRegExPattern());//Osterreich
		mRegExResults.put("pk", GetNoResultsRegExPattern());//Pakistan
		mRegExResults.put("pa", GetNoResultsRegExPattern());//Panama Republic
		mRegExResults.put("py", GetNoResultsRegExPattern());//Paraguay
		mRegExResults.put("pe", GetNoResultsRegExPattern());//Peru
		mRegExResults.put("ph", GetNoResultsRegExPattern());//Philippines
		mRegExResults.put("pn", GetNoResultsRegExPattern());//Pitcairn Island
		mRegExResults.put("pl", GetNoResultsRegExPattern());//Polska
		mRegExResults.put("pt", GetNoResultsRegExPattern());//Portugal
		mRegExResults.put("pr", GetNoResultsRegExPattern());//Puerto Rico
		mRegExResults.put("cg", GetNoResultsRegExPattern());//Republica Congo
		mRegExResults.put("ro", GetNoResultsRegExPattern());//Romania
		mRegExResults.put("rw", GetNoResultsRegExPattern());//Rwanda
		mRegExResults.put("sh", GetNoResultsRegExPattern());//Saint Helena
		mRegExResults.put("sm", GetNoResultsRegExPattern());//San Marino
		mRegExResults.put("sg", GetNoResultsRegExPattern());//Singapore
		mRegExResults.put("es", GetNoResultsRegExPattern());//Spain
		mRegExResults.put("se", GetNoResultsRegExPattern());//Sweden
		mRegExResults.put("ch", GetNoResultsRegExPattern());//Switzerland
		mRegExResults.put("th", GetNoResultsRegExPattern());//Thailand
		mRegExResults.put("uk", GetNoResultsRegExPattern());
		// The ua code allows any text between the range numbers.
		mRegExResults.put("ua", GetNoResultsRegExPatternUA());
		mRegExResults.put("ae", GetNoResultsRegExPattern());
		mRegExResults.put("uy", GetNoResultsRegExPattern());//Uruguay
		mRegExResults.put("uz", GetNoResultsRegExPattern());//Uzbekistan
		mRegExResults.put("ve", GetNoResultsRegExPattern());//Venezuela
		// The hu and lv codes take the sixth bold element. The jp, kr, np and tr codes use the KR
		// pattern, where the total comes before the range.
		mRegExResults.put("hu", GetNoResultsRegExHUPattern());
		mRegExResults.put("lv", GetNoResultsRegExHUPattern());
		mRegExResults.put("jp", GetNoResultsRegExKRPattern());
		mRegExResults.put("hk", GetNoResultsRegExHKPattern());
		mRegExResults.put("kr", GetNoResultsRegExKRPattern()); //  www.google.co.kr
		mRegExResults.put("np", GetNoResultsRegExKRPattern());
		mRegExResults.put("tw", GetNoResultsRegExTWPattern());
		mRegExResults.put("tr", GetNoResultsRegExKRPattern());
		mRegExResults.put("bd", GetNoResultsRegExBDPattern()); //  www.google.com.bd 
		mRegExResults.put("ir", GetNoResultsRegExPatternIR());
		
		
	}

	/**
	 * Checks run in order: "Google.News.De" before the other News names, then blog, mobile, the
	 * "Google.ma" names, Base, local, Arabic-language names, video, image and Scholar. Everything
	 * else goes to mRegExResults by first country code; for example, "Google.co.kr" gives "kr" and
	 * the KR pattern.
	 */
	public Pattern GetHashRegExResults(String se) 
	{
		if(se.startsWith("Google.News.De"))
			return GetNoResultsRegExNewsDePattern();
		if(se.startsWith("Google.News"))
			return GetNoResultsRegExNewsPattern();
	    if(se.equals("Google.blog"))
	    	 return GetNoResultsRegExBlogPattern();
	    if(se.equals("Google.blog.de"))
	    	return GetNoResultsRegExBlogPatternDE();
		if(se.equals(kGoogleMobile) || se.equals(kGoogleMobileWeb))
			return GetGoogleMobileNoResult();
		if(se.equals(kGoogleMobileFR) || se.equals(kGoogleMobileFRWeb))
			return GetGoogleMobileFRNoResult();
		if(se.equals(kGoogleMobileUK) || se.equals(kGoogleMobileUKWeb)) 
			return GetGoogleMobileUKNoResult();
		if(se.equals(kGoogleMobileES) || se.equals(kGoogleMobileESWeb)) 
			return GetGoogleMobileESNoResult();
		if(se.equals(kGoogleMobileDE) || se.equals(kGoogleMobileDEWeb)) 
			return GetGoogleMobileDENoResult();
		if(se.equals(kGoogleMobileIT) || se.equals(kGoogleMobileITWeb)) 
			return GetGoogleMobileITNoResult();
		if(se.equals(kGoogleMobileJP) || se.equals(kGoogleMobileJPWeb)) 
			return GetGoogleMobileITNoResult();
    	if (se.equals("Google.ma.ma"))
    		return GetGoogleMANoResult();
    	if (se.equals("Google.ma.fr"))
    		return GetGoogleMAFRNoResult();
		if(se.equals("Google.base"))
    		return GetNoResultsRegExNewsPattern();
		if(se.startsWith(kGoogleLocal))
    		return GetNoResultsRegExLocalPattern();

		// AdWords variants such as "Google.AdWords.jo" do not start with these prefixes, so they
		// fall through to the country table. "jo" has no entry there, so they end up with the "us"
		// pattern.
		if( se.startsWith(kGoogleArabic) || se.startsWith(kGoogleSA) || se.startsWith(kGoogleIran) 
			|| se.startsWith("Google.jo") || se.startsWith(kGoogleQA))
			return GetNoResultsRegExPatternAR();
		
		Pattern value = null;
		// A name with no dot, such as "Google", keeps this empty extension. Having no entry, it
		// gets the "us" pattern.
		String extension = "";
		if(se.indexOf(".") != -1)
		{			
			// Data-center addresses contain dots, so they too take their first country, "us".
			extension = GetCountry(se)[0];
		}
		if (se.equals(kGoogleVideo))
    		return GetNoResultsRegExVideoPattern();
		else if (se.equals(kGoogleImage))
    		return GetNoResultsRegExImagePattern();
	    else if(se.equals(kGoogleScholar))
	    	return GetNoResultsRegExScholarPattern();
	   	// Every engine not matched above, including data centers and most country engines, gets
	   	// the pattern stored under its first country code, or the one under "us" if none is stored.
	   	value = (Pattern)mRegExResults.get(extension);
		if (value == null)
			value = (Pattern)mRegExResults.get(kUS);
		return value;
	}	
		
	public String GetImageName(String searchEngineName)
	{
	    return mImagePaths.get(searchEngineName);
	}
	
	/**
	 * A result starts at a top-aligned cell or at a "class=g" div (optionally followed by a
	 * comment, a span or a link tag), then an "h2 class=r" link; group 1 is the href.
	 */
	private Pattern GetRegExPattern() 
	{		
		if ( mRegEx == null )
			mRegEx = Pattern.compile("(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegEx;
	}
	
	/**
	 * GetNext uses this pattern for "Google.Mobile", its Web variant and both UK mobile engines.
	 */
	private Pattern GetGoogleMobileNextRegExPattern() 
	{		
		if ( mGoogleMobileNextRegEx == null )
			mGoogleMobileNextRegEx = Pattern.compile(kGoogleMobileNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileNextRegEx;
	}

	private Pattern GetGoogleMobileRegExPattern() 
	{		
		if ( mGoogleMobileRegEx == null )
			mGoogleMobileRegEx = Pattern.compile(kGoogleMobileRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileRegEx;
	}
	
	private Pattern GetGoogleMobileWebRegExPattern() 
	{		
		if ( mGoogleMobileWebRegEx == null )
			mGoogleMobileWebRegEx = Pattern.compile(kGoogleMobileWebRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileWebRegEx;
	}

	private Pattern GetGoogleMobileNoResult() 
	{		
		if ( mGoogleMobileNoResult == null )
			mGoogleMobileNoResult = Pattern.compile(kGoogleMobileNoResult, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileNoResult;
	}

	private Pattern GetGoogleMobileFRNextRegExPattern() 
	{		
		if ( mGoogleMobileFRNextRegEx == null )
			mGoogleMobileFRNextRegEx = Pattern.compile(kGoogleMobileFRNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileFRNextRegEx;
	}
	
	private Pattern GetGoogleMobileFRRegExPattern() 
	{		
		if ( mGoogleMobileFRRegEx == null ) 
			mGoogleMobileFRRegEx = Pattern.compile(kGoogleMobileFRRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileFRRegEx;
	}

	private Pattern GetGoogleMobileFRNoResult() 
	{		
		if ( mGoogleMobileFRNoResult == null )
			mGoogleMobileFRNoResult = Pattern.compile(kGoogleMobileFRNoResult, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileFRNoResult;
	}

	private Pattern GetGoogleMobileUKRegExPattern() 
	{		
		if ( mGoogleMobileUKRegEx == null )
			mGoogleMobileUKRegEx = Pattern.compile(kGoogleMobileUKRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileUKRegEx;
	}
	
	private Pattern GetGoogleMobileUKNoResult() 
	{		
		if ( mGoogleMobileUKNoResult == null )
			mGoogleMobileUKNoResult = Pattern.compile(kGoogleMobileUKNoResult, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileUKNoResult;
	}
	
	private Pattern GetGoogleMobileESNextRegExPattern() 
	{		
		if ( mGoogleMobileESNextRegEx == null )
			mGoogleMobileESNextRegEx = Pattern.compile(kGoogleMobileESNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileESNextRegEx;
	}	

	private Pattern GetGoogleMobileESNoResult() 
	{		
		if ( mGoogleMobileESNoResult == null )
			mGoogleMobileESNoResult = Pattern.compile(kGoogleMobileESNoResult, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileESNoResult;
	}
	
	private Pattern GetGoogleMobileDENoResult() 
	{		
		if ( mGoogleMobileDENoResult == null )
			mGoogleMobileDENoResult = Pattern.compile(kGoogleMobileDENoResult, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileDENoResult;
	}
	
	private Pattern GetGoogleMobileDENextRegExPattern() 
	{		
		if ( mGoogleMobileDENextRegEx == null )
			mGoogleMobileDENextRegEx = Pattern.compile(kGoogleMobileDENextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileDENextRegEx;
	}
	
	private Pattern GetGoogleMobileITRegExPattern() 
	{		
		if ( mGoogleMobileITRegEx == null )
			mGoogleMobileITRegEx = Pattern.compile(kGoogleMobileITRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileITRegEx;
	}	

	/**
	 * GetHashRegExResults also returns this pattern for the Japanese mobile engines.
	 */
	private Pattern GetGoogleMobileITNoResult() 
	{		
		if ( mGoogleMobileITNoResult == null )
			mGoogleMobileITNoResult = Pattern.compile(kGoogleMobileITNoResult, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileITNoResult;
	} 
	
	private Pattern GetGoogleMobileITNextRegExPattern() 
	{		
		if ( mGoogleMobileITNextRegEx == null )
			mGoogleMobileITNextRegEx = Pattern.compile(kGoogleMobileITNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileITNextRegEx;
	}	
	
	private Pattern GetGoogleMobileJPRegExPattern() 
	{		
		if ( mGoogleMobileJPRegEx == null )
			mGoogleMobileJPRegEx = Pattern.compile(kGoogleMobileJPRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileJPRegEx;
	}	
	
	private Pattern GetGoogleMobileJPNextRegExPattern() 
	{		
		if ( mGoogleMobileJPNextRegEx == null )
			mGoogleMobileJPNextRegEx = Pattern.compile(kGoogleMobileJPNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileJPNextRegEx;
	}	
	
	private Pattern GetGoogleMobileJPOmitRegExPattern() 
	{		
		if ( mGoogleMobileJPOmitRegEx == null )
			mGoogleMobileJPOmitRegEx = Pattern.compile(kGoogleMobileJPOmitRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mGoogleMobileJPOmitRegEx;
	}	
	
	private Pattern GetRegBlogExPatternDE() 
	{		
		if ( mBlogRegExDE == null )
			mBlogRegExDE = Pattern.compile(kBlogRegExDE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mBlogRegExDE;
	}

	private Pattern GetRegBlogExPattern() 
	{		
		if ( mBlogRegEx == null )
			mBlogRegEx = Pattern.compile(kBlogRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mBlogRegEx;
	}	
	
	private Pattern GetRegNewsExPattern() 
	{		
		if ( mNewsRegEx == null )
			mNewsRegEx = Pattern.compile(kNewsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNewsRegEx;
	}	
	
	private Pattern GetRegExAdWordsPattern1() 
	{
		if ( mRegExAdWords == null )
			mRegExAdWords = Pattern.compile(kRegExAdWords1, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExAdWords;
	}

	private Pattern GetRegExAdWordsPattern2() 
	{
		if ( mRegExAdWords2 == null )
			mRegExAdWords2 = Pattern.compile(kRegExAdWords2, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExAdWords2;
	}	

	private Pattern GetRegExGoogleBasePattern() 
	{
		if ( mRegExGoogleBase == null )
			mRegExGoogleBase = Pattern.compile(kRegExGoogleBase, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleBase;
	}

	/**
	 * The greedy "class=n.*" lets the match reach the last link followed by the next-page image or
	 * the "nn" div. The quotes around the href are optional.
	 */
	private Pattern GetNextRegExPattern() {		
		if (mNextRegEx == null)
			mNextRegEx = Pattern.compile("class=n.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<div\\s+id=nn>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegEx;
	}
	
	/**
	 * Takes the last "Next" link after "<html"; the quotes around the href are optional.
	 */
	private Pattern GetNextRegExAccessiblePattern() {		
		if (mNextRegExAccessible  == null)
			mNextRegExAccessible = Pattern.compile("<html.*<a\\s+href=\"*(.*?)\"*>Next</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mNextRegExAccessible;
	}	

	/**
	 * Same as the generic next pattern, but the href must be quoted and come first in the tag.
	 * GetNext returns its match without a host prefix.
	 */
	private Pattern GetGoogleBaseNextRegExPattern() 
	{
		if ( mGoogleBaseNextRegExPattern == null )
			mGoogleBaseNextRegExPattern = Pattern.compile("class=n.*<a\\s+href=\"([^>]*?)\"(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<div\\s+id=nn>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		return mGoogleBaseNextRegExPattern;
	}
	
	/**
	 * Worked case: "align=right nowrap><font size=-1>Results <b>1</b> - <b>10</b> of about
	 * <b>1,230</b>" yields "1,230", the bold element after the bold range.
	 */
	private Pattern GetNoResultsRegExPattern() 
	{		
		if ( mNoResultsRegEx == null )
			mNoResultsRegEx = Pattern.compile("align=right\\s+nowrap><font\\s+size=-1>(?:.*?)<b>\\d+</b>\\s*-\\s*<b>\\d+</b>(?:.*?)<b>(.*?)</b>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegEx;
	}
	
	private Pattern GetNoResultsRegExPatternIL() 
	{			
		if ( mNoResultsRegExIL == null )
			mNoResultsRegExIL = Pattern.compile(kNoResultsRegExIL, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExIL;
	}	


	private Pattern GetNoResultsRegExPatternUA() 
	{			
		if ( mNoResultsRegExUA == null )
			mNoResultsRegExUA = Pattern.compile(kNoResultsRegExUA, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExUA;
	}	

	private Pattern GetNoResultsRegExKRPattern() 
	{			
		if ( mNoResultsRegExKR == null )
			mNoResultsRegExKR = Pattern.compile(kNoResultsRegExKR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExKR;
	}

	private Pattern GetNoResultsRegExHKPattern() 
	{			
		if ( mNoResultsRegExHK == null )
			mNoResultsRegExHK = Pattern.compile(kNoResultsRegExHK, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExHK;
	}
    private Pattern GetNoResultsRegExTWPattern()
    {		
		if ( mNoResultsRegExTW == null )
			mNoResultsRegExTW = Pattern.compile(kNoResultsRegExTW, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExTW;
	}
	
    private Pattern GetNoResultsRegExBlogPattern()
    {		
		if ( mNoResultsRegExBlog  == null )
			mNoResultsRegExBlog  = Pattern.compile(kNoResultsRegExBlog, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExBlog;
	}
    
    private Pattern GetNoResultsRegExBlogPatternDE()
    {		
		if ( mNoResultsRegExBlogDE  == null )
			mNoResultsRegExBlogDE  = Pattern.compile(kNoResultsRegExBlogDE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExBlogDE;
	}
    
    private Pattern GetNoResultsRegExNewsPattern() 
    {		
		if ( mNoResultsRegExNews == null )
			mNoResultsRegExNews = Pattern.compile(kNoResultsRegExNews, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExNews;
	}
    
    private Pattern GetNoResultsRegExNewsDePattern() 
    {		
		if ( mNoResultsRegExNewsDe == null )
			mNoResultsRegExNewsDe = Pattern.compile(kNoResultsRegExNewsDe, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExNewsDe;
	}

    private Pattern GetNoResultsRegExHUPattern() 
    {		
		if ( mNoResultsRegExHU == null )
			mNoResultsRegExHU = Pattern.compile(kNoResultsRegExHU, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExHU;
	}

    private Pattern GetNoResultsRegExBDPattern() 
    {		
		if ( mNoResultsRegExBD == null )
			mNoResultsRegExBD = Pattern.compile(kNoResultsRegExBD, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExBD;
	}
    
    private Pattern GetNoResultsRegExLocalPattern() 
    {		
		if ( mNoResultsRegExLocal == null )
			mNoResultsRegExLocal = Pattern.compile(kNoResultsRegExLocal, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExLocal;
	}
    
   	private Pattern GetGoogleMANoResult() 
	{		
		if ( mNoResultsRegExMA == null )
			mNoResultsRegExMA = Pattern.compile(kNoResultsRegExMA, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExMA;
	}
   	
   	private Pattern GetGoogleMAFRNoResult() 
	{		
		if ( mNoResultsRegExMAFR == null )
			mNoResultsRegExMAFR = Pattern.compile(kNoResultsRegExMAFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExMAFR;
	}
   	

   	private Pattern GetNoResultsRegExPatternIR() 
   	{			
   			if ( mNoResultsRegExIR == null )
   				mNoResultsRegExIR = Pattern.compile(kNoResultsRegExIR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
   			return mNoResultsRegExIR;
   	}   	
   	
   	/**
   	 * Returned for the Arabic-language, Iran and Qatar names before the country table is
   	 * consulted.
   	 */
   	private Pattern GetNoResultsRegExPatternAR() 
   	{			
   			if ( mNoResultsRegExAR == null )
   				mNoResultsRegExAR= Pattern.compile(kNoResultsRegExAR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
   			return mNoResultsRegExAR;
   	}
   	
   	private Pattern GetRegExGoogleLocalPattern() 
	{
		if ( mRegExGoogleLocal == null )
			mRegExGoogleLocal = Pattern.compile(kRegExGoogleLocal, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleLocal;
	}
    
       	
   	private Pattern GetRegExGoogleVideoPattern() 
	{
		if ( mRegExGoogleVideo == null )
			mRegExGoogleVideo = Pattern.compile(kRegExGoogleVideo, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleVideo;
	}
   	
   	private Pattern GetNextRegExGoogleVideoPattern() 
	{
		if ( mNextRegExGoogleVideo == null )
			mNextRegExGoogleVideo = Pattern.compile(kNextRegExGoogleVideo, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNextRegExGoogleVideo;
	}
   	
   	private Pattern GetNoResultsRegExVideoPattern() 
	{		
		if ( mNoResultsRegExVideo == null )
			mNoResultsRegExVideo = Pattern.compile(kNoResultsRegExVideo, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExVideo;
	}
   	
   	private Pattern GetNoResultsRegExImagePattern() 
	{		
		if ( mNoResultsRegExImage == null )
			mNoResultsRegExImage = Pattern.compile(kNoResultsRegExImage, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExImage;
	}

   	
   	private Pattern GetNoResultsRegExScholarPattern() 
	{		
		if ( mNoResultsRegExScholar == null )
			mNoResultsRegExScholar = Pattern.compile(kNoResultsRegExScholar, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mNoResultsRegExScholar;
	} 
   	
   	private Pattern GetRegExGoogleAccessiblePattern() 
	{
		if ( mRegExGoogleAccessible == null )
			mRegExGoogleAccessible = Pattern.compile(kRegExGoogleAccessible, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleAccessible;
	}
   	
   	private Pattern GetRegExGoogleScholarPattern() 
	{
		if ( mRegExGoogleScholar == null )
			mRegExGoogleScholar = Pattern.compile(kRegExGoogleScholar, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleScholar;
	}   	

   	private Pattern GetRegExGoogleTWPattern() 
	{
		if ( mRegExGoogleTW == null )
			mRegExGoogleTW = Pattern.compile(kRegExGoogleTW, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleTW;
	}

   	private Pattern GetRegExGoogleIsraelPattern() 
	{
		if ( mRegExGoogleIsrael == null )
			mRegExGoogleIsrael = Pattern.compile(kRegExGoogleIsrael, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleIsrael;
	}

   	private Pattern GetRegExGoogleImagePattern() 
	{
		if ( mRegExGoogleImage == null )
			mRegExGoogleImage = Pattern.compile(kRegExGoogleImage, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleImage;
	}
    
   	private Pattern GetRegExGoogleRUPattern() 
	{
		if ( mRegExGoogleRU == null )
			mRegExGoogleRU = Pattern.compile(kRegExGoogleRU, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleRU;
	}   	

   	/**
   	 * IsBanned(String) uses this pattern; it matches anywhere in the page.
   	 */
   	private Pattern GetRegExGoogleBanPattern() 
	{
		if ( mRegExGoogleBan == null )
			mRegExGoogleBan = Pattern.compile(kRegExGoogleBan, Pattern.DOTALL | Pattern.CASE_INSENSITIVE); 
		return mRegExGoogleBan;
	} 
   	
    /**
     * AdWords names get the AdWords sign-up page, and every other name the URL-submission page.
     */
    public String GetSubmissionURL(String searchEngineName)
    {
    	if(searchEngineName.indexOf("AdWords") >= 0)
    		return "https://adwords.google.com/select";
    	return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    /**
     * The three top-level names have no parent. Other AdWords names are grouped under
     * "Google.AdWords", and all remaining names, data centers included, under "Google".
     */
    public String GetGroupParent(String searchEngineName)
    {
    	if(searchEngineName.equals("Google") || searchEngineName.equals("Google.AdWords") ||
    	   searchEngineName.equals("Google.unfiltered"))    		
    		return null;
    	if(searchEngineName.indexOf("AdWords") >= 0)
    		return "Google.AdWords";    	
    	return "Google";
    }
    
    /**
     * AdWords names get their own description page.
     */
    public String GetDescriptionURL(String searchEngineName)
    {
    	if(searchEngineName.indexOf("AdWords") >= 0)
    		return "googleadwords.html";
    	return "google.html";
    }
    
    /**
     * AdWords names get their own image file.
     */
    public String GetImageURL(String searchEngineName)
    {
    	if(searchEngineName.indexOf("AdWords") >= 0)
    		return "googlead.gif";
    	return "google.gif";
    }

	/**
	 * Stores a locale under "Google.local." plus its name. It must run before the first
	 * GetSubSearchEngineList call for the locale to become an engine, and a second call with the
	 * same name replaces the earlier locale.
	 */
	public void AddSearchEngineLocale(String name, String preLat, String preLong, String startLat, String startLong) 
	{
		if(mLocales == null)
			mLocales = new Hashtable();
		mLocales.put(kGoogleLocal + "." + name, new LocalObject(name, preLat, preLong, startLat, startLong));		
	}
	
	/**
	 * Error codes never count as a ban; only page content is checked.
	 */
	public boolean IsBanned(int errorCode)
	{return false;}
	
	/**
	 * A null page is not a ban. Otherwise, a "403 Forbidden" title anywhere in the page is.
	 */
	public boolean IsBanned(String sourceCode)
   	{
   		if (sourceCode == null)
			return false;
		Pattern regexp = GetRegExGoogleBanPattern();
		Matcher matcher = regexp.matcher(sourceCode);
		if (matcher.find())			
			return true;		
		return false;
    }
	
}
