/*
 * Adapts a family of regional search sites to the program's search-engine interfaces. It builds
 * query URLs for each sub-engine, and uses regular expressions to pull result URLs, the next-page
 * link and the total result count out of the returned HTML. The constructor registers the
 * sub-engines and fills a country-code table of count patterns. Init hands mImagePaths and
 * mProperties to InitCountryLanguage, and the per-name getters then read settings from
 * mProperties. Paging past the first page depends on state: ExtractURLsFromPage stores the
 * next-page link in mNextPageURL, and a later GetQueryURL with a nonzero page returns that stored
 * link.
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

/**
 * One instance serves every sub-engine, and most methods take the sub-engine name aSE and branch
 * on it. Most comparisons are exact and case-insensitive, but GetURLsFromPage matches the Swedish
 * and UK names by substring.
 */
public class Lycos extends SearchEngine implements ISearchEngine,
        ISearchEngine2, ISearchEngineResults, ISearchEnginePageN,
        ISearchEngineParser, ISubmitter, ISearchEngine4 {

    /**
     * Results per page, used both to turn a page number into an offset and to turn a ranking
     * position into a page.
     */
    private final static int kDefaultResultsPerPage = 10;    // Default settings

    /**
     * Group name. GetDisplayName1 takes the text before its first space as the base name.
     */
    private final static String kName = "Lycos Engines";

    private final static String kImagePath = "com/evdevel/awebrank/searchengine/lycos.gif";   // Store the image path of this search engine

    /**
     * Each result link carries its target in a mouseover status script. Group 1 lazily captures
     * that text up to the quote that precedes "return true".
     */
    private final static String kRegEx = "onmouseover=\"window\\.status='(.*?)';\\s+return\\s+true";
    private static Pattern mRegEx;
    /**
     * Captures the contents of the first numbered ordered list, ending at its first closing tag.
     * This lets the main engine parse only that list and skip sponsored blocks outside it.
     */
    private final static String kRegExOmitSponsored = "<ol\\s+start=\"\\d+\">\\s+<li>(.*?)</ol>";
    private static Pattern mRegExOmitSponsored;

    /**
     * Captures the text between the web-results start and end HTML comments on the Swedish page.
     */
    private final static String kRegExOmitSponsoredSE = "<\\!-- Web results -->(.*?)<!-- End Web results -->";
    private static Pattern mRegExOmitSponsoredSE;

    /**
     * Group 1 is the href of each result anchor. The repeatable non-capturing prefix first
     * consumes tracking redirect wrappers, in plain or percent-encoded form, so the stored URL is
     * the target and not the redirect.
     */
    private final static String kRegExCountry = "<a\\s+id=\"\\d+_Webresults_\\d+\"\\s+class=\"result\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:inktomi|ic-live|searchtrack|netbooster|decdna|clickmanage)[.]\\S+?(?:[?]u=|%26ic_url%3D|%26RURL%3D|%2Fn%2F\\d+%2F\\d+%2F|/n/\\d+/\\d+/|%26u%3D))*(.*?)\"";
    private static Pattern mRegExCountry;

    /**
     * UK variant: it also strips a second wrapper kind ending in url= and stops group 1 at a quote
     * or an ampersand, so the wrapper's trailing parameters are not kept.
     */
    private final static String kRegExUKCountry = "<a\\s+id=\"\\d+_Webresults_\\d+\"\\s+class=\"result\"\\s+href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.](?:inktomi|ic-live|searchtrack|netbooster|decdna|pttf|atdmt)[.]\\S+?(?:[?]u=|%26ic_url%3D|%26RURL%3D|%3Fu%3D|%2Fn%2F\\d+%2F\\d+%2F|%2526t%253D|%2525253fhref%2525253d))*(?:\\S+?(?:[?]url=|%26ic_url%3D|%26RURL%3D))*(.*?)(?:\"|&)";
    private static Pattern mRegExUKCountry;

    /**
     * Swedish results: the link inside an h4 that follows either the list's opening ul or the
     * previous closing li.
     */
    private final static String kRegExSE = "(?:<ul>|</li>)\\s+<li>\\s+<h4><a\\s+href=\"(.*?)\"";
    private static Pattern mRegExSE;

    /**
     * Every next-page pattern starts with a greedy <html.* under DOTALL, which backtracks from the
     * end of the page, so group 1 is the href of the last matching link. The German one accepts
     * either a nav-class link or one titled "next page".
     */
    private final static String kNextRegExDE = "<html.*href=\"(.*?)\"\\s+(?:class=\"nav\"|tabindex=\"\"\\s+title=\"next\\s+page\")>";
    private static Pattern mNextRegExDe;

    private final static String kNextRegExFR = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Suivant";
    private static Pattern mNextRegExFr;

    private final static String kNextRegExUK = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Forward";
    private static Pattern mNextRegExUk;

    private final static String kNextRegExSE = "<html.*href=\"(.*?)\"><span\\s+class=\"next\">";
    private static Pattern mNextRegExSE;

    private final static String kNextRegExIT = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Avanti";
    private static Pattern mNextRegExIT;

    private final static String kNextRegExNL = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Verder";
    private static Pattern mNextRegExNL;

    private final static String kNextRegExAT = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Vorw&auml;rts";
    private static Pattern mNextRegExAT;

    private final static String kNextRegExES = "<html.*href=\"(.*?)\"\\s+class=\"nav\">Adelante";
    private static Pattern mNextRegExES;

    /**
     * Default next-page pattern: an href whose link text starts with Next, allowing spaces around
     * the equals sign.
     */
    private final static String kNextRegEx = "<html.*href\\s*=\\s*\"(.*?)\">\\s*Next";
    private static Pattern mNextRegEx;

    /**
     * The result-count patterns, despite their names, capture the total count text. For a US page
     * reading "1 thru 10 of 1,234 (", group 1 is "1,234".
     */
    private final static String kNoResultsRegExUS = "<img\\s+src=\"http[:]//ly[.]lygo[.]com/ly/srch/ask/askM[.]gif\".*?\\d+\\s+thru\\s+\\d+\\s+of\\s+(.*?)\\s+\\(";
    private static Pattern mNoResultsRegExUS;

    /**
     * UK count: the text after "from" up to the next closing div, with no tag inside it.
     */
    private final static String kNoResultsRegExUK = "from([^<]*?)</div>";
    private static Pattern mNoResultsRegExUK;

    private final static String kNoResultsRegExFR = "<div\\s+class=\"sponsorHeadline\"\\s+style=\"margin-left[:]\\d+px;\">Top.*?sur\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExFR;

    private final static String kNoResultsRegExDE = "Deutsche\\s+Seiten\\s+von\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExDE;

    private final static String kNoResultsRegExES = "<div\\s+class=\"sponsorHeadline\"\\s+style=\"margin-left[:]\\d+px;\">Resultados.*?de\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExES;

    private final static String kNoResultsRegExIT = "<div\\s+class=\"sponsorHeadline\"\\s+style=\"margin-left[:]\\d+px;\">.*?di\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExIT;

    private final static String kNoResultsRegExNL = "<div\\s+class=\"sponsorHeadline\"\\s+style=\"margin-left[:]\\d+px;\">.*?van\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExNL;

    private final static String kNoResultsRegExAT = "<div\\s+class=\"sponsorHeadline\"\\s+style=\"margin-left[:]\\d+px;\">.*?von\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExAT;

    /**
     * Swedish count: the text in an h2 before the entity-encoded word for hits.
     */
    private final static String kNoResultsRegExSE = "<html.*<h2>\\s+(.*?)\\s+tr&auml;ffar\\s+</h2>";
    private static Pattern mNoResultsRegExSE;

    /**
     * Same text as the Austrian pattern, but the table maps "ch" to its own compiled copy.
     */
    private final static String kNoResultsRegExCH = "<div\\s+class=\"sponsorHeadline\"\\s+style=\"margin-left[:]\\d+px;\">.*?von\\s+(.*?)</div>";
    private static Pattern mNoResultsRegExCH;

    /**
     * Default host. GetQueryURLForPageN tests URLs against this prefix to choose offset paging
     * over page-number paging.
     */
    private final static String kLycosURL = "http://search.lycos.com";
    
    /**
     * Maps a country code to its count pattern. Every constructor call rebuilds this static table,
     * and GetHashRegExResults reads it.
     */
    private static Hashtable mRegExResults;

    /**
     * Registers ten sub-engines, each with a name, icon path, language code, country code, two
     * flags and kGen. The names registered here are the values every other method compares aSE
     * against.
     */
    public Lycos() {
        // The count table is filled before anything can ask for a result count.
        InitHashRegEx();
        // Add sub Search engines
        AddSubSearchEngine("Lycos", "com/evdevel/awebrank/searchengine/lycos.gif",  "en", "us", false, false, kGen);
        AddSubSearchEngine("Lycos.co.uk", "com/evdevel/awebrank/searchengine/uk.gif", "en", "uk", true, false, kGen);
        AddSubSearchEngine("Lycos.fr", "com/evdevel/awebrank/searchengine/fr.gif",  "fr", "fr", false, true, kGen);
        AddSubSearchEngine("Lycos.de", "com/evdevel/awebrank/searchengine/de.gif",  "de", "de", false, true, kGen);
        AddSubSearchEngine("Lycos.es", "com/evdevel/awebrank/searchengine/es.gif",  "es", "es", false, true, kGen);
        AddSubSearchEngine("Lycos.it", "com/evdevel/awebrank/searchengine/it.gif",  "it", "it", true, false, kGen);
        AddSubSearchEngine("Lycos.nl", "com/evdevel/awebrank/searchengine/nl.gif",  "nl", "nl", true, false, kGen);
        AddSubSearchEngine("Lycos.at", "com/evdevel/awebrank/searchengine/at.gif", "de", "at", true, false, kGen);
        AddSubSearchEngine("Lycos.se", "com/evdevel/awebrank/searchengine/se.gif",  "sv", "se", false, true, kGen);
        AddSubSearchEngine("Lycos.ch", "com/evdevel/awebrank/searchengine/ch.gif", "de", "ch", true, false, kGen);
    }

    public void Init() {
        InitCountryLanguage(mImagePaths, mProperties);
    }

    /**
     * Resolves a combined name into a sub-engine name and search option. When resolution yields
     * null, the raw name is used with option 0, which GetQueryURL treats as web search.
     */
    public URL GetQueryURL1(Query aQuery, int aRequestPage, String aSE)
            throws MalformedURLException, UnsupportedEncodingException {

        SENameOption aSEName = GetSearchEngineNameAndSearchOption(aSE);
        return GetQueryURL(aQuery, aRequestPage, aSEName == null ? aSE
                : aSEName.mSEName, aSEName == null ? 0 : aSEName.mOption);
    }

    public URL GetQueryURLForPageN1(Query aQuery, int aRequestPage, String aSE)
            throws MalformedURLException, UnsupportedEncodingException {

        SENameOption aSEName = GetSearchEngineNameAndSearchOption(aSE);
        return GetQueryURLForPageN(aQuery, aRequestPage,
                aSEName == null ? aSE : aSEName.mSEName,
                aSEName == null ? 0 : aSEName.mOption);
    }

    /**
     * These 1-suffixed variants reduce aSE to the plain sub-engine name via GetSearchEngineName
     * before delegating.
     */
    public String GetNext1(String aSrc, String aSE) throws Exception {
        return GetNext(aSrc, GetSearchEngineName(aSE));
    }

    public String ExtractResultsFromPage1(String aSource, String aSE)
            throws Exception {
        return ExtractResultsFromPage(aSource, GetSearchEngineName(aSE));
    }

    public void GetURLsFromPage1(String aSrc, ArrayList aURLList, String aSE)
            throws Exception {
        GetURLsFromPage(aSrc, aURLList, GetSearchEngineName(aSE));
    }

    /**
     * Appends language and country to the display name, using only the first entry of each array.
     */
    public String GetDisplayName(String aSE) {
        return AddLanguageCountryToDisplayName(GetDisplayName1(aSE), aSE, GetLanguage(aSE)[0],
                GetCountry(aSE)[0]);
    }

    public String GetDisplayName1(String aSE) {
        String aName = null;
        String aLycos = null;
        // With kName as given, the else branch runs: indexOf(" ") is 5, so aLycos becomes the
        // first five characters.
        if (kName.startsWith(" ")) {
            aLycos = kName.substring(1);
        } else {
            aLycos = kName.substring(0, kName.indexOf(" "));
        }
        // Dotted names become a country-specific display name built from the base name and the
        // first country code. The undotted main engine is shown under its own name.
        if (aSE.indexOf(".") != -1) {
            aName = GetDisplayName(aLycos, GetCountry(aSE)[0]);
        } else {
            aName = aSE;
        }
        return aName;
    }

    public String GetCategory(String aSE) {
        return (mProperties.get(aSE)).getCategory();
    }

    public String[] GetLanguage(String aSE) {
        return (mProperties.get(aSE)).getLanguage();
    }

    public String[] GetCountry(String aSE) {
        return (mProperties.get(aSE)).getCountry();
    }

    public boolean GetSearchInCountry(String aSE) {
        return (mProperties.get(aSE))
                .isSearchInCountry();
    }

    public boolean GetSearchInLanguage(String aSE) {
        return (mProperties.get(aSE))
                .isSearchInLanguage();
    }

    /**
     * Built once from the mImagePaths keys on first call and then cached. Hashtable enumeration
     * has no fixed order, and names added to mImagePaths later will not appear.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();
            Enumeration aIt = mImagePaths.keys();
            while (aIt.hasMoreElements()) {
                mSubSearchEngineList.add(aIt.nextElement());
            }
        }
        return mSubSearchEngineList;
    }

    public URL GetQueryURLForPageN(Query aQuery, int aRequestPage, String aSE)
            throws MalformedURLException, UnsupportedEncodingException {
        return GetQueryURLForPageN(aQuery, aRequestPage, aSE, GetSECountryLanguageOption(this, aSE));
    }

    /**
     * Always builds the first-page URL with page 0, so the stored next-page link is never used
     * here, then appends a paging parameter. For page 3 on the default host this adds
     * "&offset=20"; on any other host it adds "&pag=2". A page of 1 or less returns the first-page
     * URL unchanged.
     */
    public URL GetQueryURLForPageN(Query aQuery, int aRequestPage, String aSE,
                                   int aCountryLanguageOption) throws MalformedURLException,
            UnsupportedEncodingException {
        URL aDummyURL = GetQueryURL(aQuery, 0, aSE, aCountryLanguageOption);
        if (aDummyURL == null)
            return null;
        if (aRequestPage > 1) {
            String aQueryURL = aDummyURL.toString();
            if (aQueryURL.startsWith(kLycosURL)) {
                aQueryURL += "&offset=" + (aRequestPage - 1)
                        * kDefaultResultsPerPage;
            } else {
                aQueryURL += "&pag=" + (aRequestPage - 1);
            }
            return new URL(aQueryURL);
        } else {
            return aDummyURL;
        }
    }


    /**
     * Delegates the base computation with 10 results per page.
     */
    public int GetPageAproximationForPosition(int aPosition) {
        return GetPageAproximationForPosition(aPosition,
                kDefaultResultsPerPage);
    }

    public URL GetQueryURL(Query aQuery, int aRequestPage, String aSE)
            throws MalformedURLException, UnsupportedEncodingException {
        return GetQueryURL(aQuery, aRequestPage, aSE, GetSECountryLanguageOption(this, aSE));
    }

    /**
     * Chooses the host per sub-engine, and any name that matches none falls back to the default
     * host. On page 0 the main engine gets a path query and the other engines except the Swedish
     * one get a cgi query with a UTF-8 flag. The Swedish engine keeps its bare host and gets its
     * query only in the country or language branch.
     */
    public URL GetQueryURL(Query aQuery, int aRequestPage, String aSE,
                           int aCountryLanguageOption) throws MalformedURLException,
            UnsupportedEncodingException {
        // The phrase is URL-encoded as UTF-8 once and reused in every branch.
        String aSPhrase = URLEncoder.encode(aQuery.GetName(), "UTF-8");
        String aLycosURL = null;

        if (aSE.compareToIgnoreCase("Lycos.co.uk") == 0)
            aLycosURL = "http://search.lycos.co.uk/";
        else if (aSE.compareToIgnoreCase("Lycos.fr") == 0)
            aLycosURL = "http://vachercher.lycos.fr/";
        else if (aSE.compareToIgnoreCase("Lycos.de") == 0
                || aSE.compareToIgnoreCase("Lycos.at") == 0) // For Lycos.at and Lycos.de
            aLycosURL = "http://suche." + aSE + "/";
            // Spain
        else if (aSE.compareToIgnoreCase("Lycos.es") == 0)
            aLycosURL = "http://buscador.lycos.es/";
            // Italy
        else if (aSE.compareToIgnoreCase("Lycos.it") == 0)
            aLycosURL = "http://cerca.lycos.it/";
            // Netherlands
        else if (aSE.compareToIgnoreCase("Lycos.nl") == 0)
            aLycosURL = "http://zoek.lycos.nl/";
            // Sweden
        else if (aSE.compareToIgnoreCase("Lycos.se") == 0)
            aLycosURL = "http://www.eniro.se";
            // Switzerland
        else if (aSE.compareToIgnoreCase("Lycos.ch") == 0)
            aLycosURL = " http://search.lycos.ch/";
        else
            aLycosURL = kLycosURL;

        String aResult = aLycosURL;

        // Later pages ignore the query and return mNextPageURL, so ExtractURLsFromPage must have
        // run on the previous page first.
        if (aRequestPage == 0) {
            if (aSE.compareToIgnoreCase("Lycos") == 0)
                aResult = aLycosURL + "/?query=" + aSPhrase;
            else
                // For the others, except Lycos.se
                if (!aSE.equals("Lycos.se"))
                    aResult = aLycosURL + "cgi-bin/pursuit?query=" + aSPhrase
                            + "&" + "enc" + "=" + "UTF-8";
            // Only engines with country or language search enabled get a category. Option 0
            // selects web results and any other value selects local results; the Swedish engine
            // uses its own query path and parameter names for both.
            if (GetSearchInCountry(aSE) || GetSearchInLanguage(aSE)) {
                if (aCountryLanguageOption == 0)
                    // WEB Search
                    if (aSE.equals("Lycos.se"))
                        aResult = aResult + "/query?hpp=&ax=&search_word="
                                + aSPhrase + "&lang=&what=web";
                    else
                        aResult += "&cat=web";
                else
                    // LOCAL Search
                if (aSE.equals("Lycos.se"))
                    aResult = aResult + "/query?hpp=&ax=&search_word="
                            + aSPhrase + "&lang=&what=web_local";
                else
                    aResult += "&cat=loc";
            }
        } else {
            // Following pages use the next page URL found on the previous page
            aResult = mNextPageURL;

        }
        return new URL(aResult);
    }


    /**
     * Picks the count pattern for the sub-engine's country and passes its first capture to
     * GetSearchResults. A page where the pattern does not match yields "0".
     */
    public String ExtractResultsFromPage(String aSrc, String aSE)
            throws Exception {
        Matcher aMatch = GetHashRegExResults(aSE).matcher(aSrc);
        if (aMatch.find()) {
            String aResult = null; // For results
            aResult = aMatch.group(1);
            return GetSearchResults(aResult);
        }
        return "0";
    }

    /**
     * Order matters here. URLs are collected first, then the next-page link is stored for the
     * following GetQueryURL call, and the last-page decision uses the list size together with that
     * link.
     */
    public boolean ExtractURLsFromPage(String aSrc, ArrayList aURLList,
                                       String aSE) throws Exception {
        boolean aLastPage = false;
        GetURLsFromPage(aSrc, aURLList, aSE);
        mNextPageURL = GetNext(aSrc, aSE);
        aLastPage = IsLastPage(aURLList.size(), mNextPageURL, aSE, false);
        return aLastPage;
    }

    /**
     * Picks a host prefix and next-page pattern per sub-engine, and any unlisted name gets the
     * default host and pattern. LastPage applies the pattern to the source, and GetNextWithPrefix
     * joins the prefix with what LastPage returns.
     */
    public String GetNext(String aSrc, String aSE) throws Exception {
        Pattern aRegEx = null;
        String aURLPrefix = null;
        if (aSE.compareToIgnoreCase("Lycos.co.uk") == 0) {
            aURLPrefix = "http://search.lycos.co.uk/";
            aRegEx = GetNextRegExUkPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.fr") == 0) {
            aURLPrefix = "http://vachercher.lycos.fr/";
            aRegEx = GetNextRegExFrPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.de") == 0) {
            aURLPrefix = "http://suche." + aSE + "/";
            aRegEx = GetNextRegExDePattern();
        } else if (aSE.compareToIgnoreCase("Lycos.at") == 0) {
            aURLPrefix = "http://suche." + aSE + "/";
            aRegEx = GetNextRegExATPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.es") == 0) {
            aURLPrefix = "http://buscador.lycos.es/";
            aRegEx = GetNextRegExESPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.it") == 0) {
            aURLPrefix = "http://cerca.lycos.it/";
            aRegEx = GetNextRegExITPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.nl") == 0) {
            aURLPrefix = "http://zoek.lycos.nl/";
            aRegEx = GetNextRegExNLPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.se") == 0) {
            aURLPrefix = "http://www.eniro.se";
            aRegEx = GetNextRegExSEPattern();
        } else if (aSE.compareToIgnoreCase("Lycos.ch") == 0) {
            aURLPrefix = "http://search.lycos.ch";
            // Lycos.ch shares the Lycos.at next-page pattern, so it relies on the same German
            // "Vorw&auml;rts" label.
            aRegEx = GetNextRegExATPattern();
        } else {
            aURLPrefix = kLycosURL;
            aRegEx = GetNextRegExPattern();
        }
        String aNext = null;
        aNext = LastPage(aSrc, aRegEx);
        aNext = GetNextWithPrefix(aURLPrefix, aNext);
        return aNext;
    }

    /**
     * Extracts the result URLs from the page source
     *
     * @param aSrc
     *            Source of the the page
     * @param aURLList
     *            URL List
     * @param aSE
     *            Search engine name
     */
    public void GetURLsFromPage(String aSrc, ArrayList aURLList, String aSE)
            throws Exception {
        Pattern aRegEx = null;
        Matcher aMatch = null;

        // Regular expression pattern
        if (aSE.compareToIgnoreCase("Lycos") == 0) {
            aMatch = GetRegExOmitSponsoredPattern().matcher(aSrc);
            if (aMatch.find()) {
                aRegEx = GetRegExPattern();
                GetURLs(aURLList, aMatch.group(1), aRegEx, "UTF-8");
            } else {
                aRegEx = GetRegExPattern();
                GetURLs(aURLList, aSrc, aRegEx, "UTF-8");
            }
        } else if (aSE.indexOf("Lycos.se") != -1) {
            aMatch = GetRegExOmitSponsoredSEPattern().matcher(aSrc);
            if (aMatch.find()) {
                aRegEx = GetRegExSEPattern();
                GetURLs(aURLList, aMatch.group(1), aRegEx, "UTF-8");
            } else {
                aRegEx = GetRegExSEPattern();
                GetURLs(aURLList, aSrc, aRegEx, "UTF-8");
            }
        } else if (aSE.indexOf("Lycos.co.uk") != -1) {
            aRegEx = GetRegExUKCountryPattern();
            GetURLs(aURLList, aSrc, aRegEx, "UTF-8");
        } else {
            aRegEx = GetRegExCountryPattern();
            GetURLs(aURLList, aSrc, aRegEx, "UTF-8");
        }
    }

    /**
     * The flag is ignored, and the decision rests only on the URL count and the next-page link.
     */
    public boolean IsLastPage(int aURLSize, String aNextPage, String aSE,
                              boolean bSearchingForPositionAfterTop10 /* unused */)
            throws Exception {
        return IsLastPage(aURLSize, aNextPage);
    }

    public String GetName() {
        return kName;
    }

    /**
     * A null name returns the group icon, loaded once into mImage. Named icons are loaded from
     * their mImagePaths entry on first request and cached by name in mImageObjects.
     */
    public ImageIcon GetImage(String aName) {
        if (aName == null) { // No sub engine given: use the group image
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        String aImagePath = mImagePaths.get(aName);
        ImageIcon aImageIcon = (ImageIcon) mImageObjects.get(aName);
        if (aImageIcon == null) {
            aImageIcon = GetImageIcon(aImagePath);
            mImageObjects.put(aName, aImageIcon);
        }
        return aImageIcon;
    }

    public String GetEncoding() {
        return "UTF-8";
    }

    /**
     * Dotted names look up their first country code, while the main engine uses "us". A code with
     * no entry in the table falls back to the US pattern, so such a page is parsed as US markup.
     */
    public Pattern GetHashRegExResults(String aSE) {
        String aCode = null;
        Pattern aPattern;
        if (aSE.indexOf(".") != -1) {

            aCode = GetCountry(aSE)[0];
        } else {
            aCode = "us";
        }
        aPattern = ((Pattern) mRegExResults.get(aCode));
        if (aPattern == null)
            return ((Pattern) mRegExResults.get("us"));
        return aPattern;
    }

    private void InitHashRegEx() {
        mRegExResults = new Hashtable();
        
        mRegExResults.put("us", GetNoResultsRegExUSPattern());
        mRegExResults.put("uk", GetNoResultsRegExUKPattern());
        mRegExResults.put("at", GetNoResultsRegExATPattern());
        mRegExResults.put("fr", GetNoResultsRegExFRPattern());
        mRegExResults.put("de", GetNoResultsRegExDEPattern());
        mRegExResults.put("it", GetNoResultsRegExITPattern());   
        mRegExResults.put("es", GetNoResultsRegExESPattern());
        mRegExResults.put("nl", GetNoResultsRegExNLPattern());
        mRegExResults.put("ch", GetNoResultsRegExCHEPattern());
        mRegExResults.put("se", GetNoResultsRegExSEPattern());
    }

    public String GetImageName(String aSE) {
        return mImagePaths.get(aSE);
    }

    /**
     * The same submission URL is returned for every name.
     */
    public String GetSubmissionURL(String aName) {
        return "http://insite.lycos.com/";
    }

    /**
     * Only the main engine is a root. Every other name, even an unregistered one, reports the main
     * engine as its parent.
     */
    public String GetGroupParent(String aName) {
        if (aName.equals("Lycos")) {
            return null;
        }
        return "Lycos";
    }

    public String GetDescriptionURL(String aName) {
        return "lycos.html";
    }

    public String GetImageURL(String aName) {
        return "lycos.gif";
    }

    /**
     * Pattern used for getting the results
     */
    private Pattern GetRegExPattern() {
        if (mRegEx == null) {
            mRegEx = Pattern.compile(kRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegEx;
    }

    private Pattern GetRegExOmitSponsoredPattern() {
        if (mRegExOmitSponsored == null) {
            mRegExOmitSponsored = Pattern.compile(kRegExOmitSponsored, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegExOmitSponsored;
    }

    private Pattern GetRegExOmitSponsoredSEPattern() {
        if (mRegExOmitSponsoredSE == null) {
            mRegExOmitSponsoredSE = Pattern.compile(kRegExOmitSponsoredSE, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegExOmitSponsoredSE;
    }

    private Pattern GetRegExCountryPattern() {
        if (mRegExCountry == null) {
            mRegExCountry = Pattern.compile(kRegExCountry, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegExCountry;
    }

    private Pattern GetRegExUKCountryPattern() {
        if (mRegExUKCountry == null) {
            mRegExUKCountry = Pattern.compile(kRegExUKCountry, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegExUKCountry;
    }

    private Pattern GetRegExSEPattern() {
        if (mRegExSE == null) {
            mRegExSE = Pattern.compile(kRegExSE, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mRegExSE;
    }

    private Pattern GetNextRegExDePattern() {
        if (mNextRegExDe == null) {
            mNextRegExDe = Pattern.compile(kNextRegExDE,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExDe;
    }

    private Pattern GetNextRegExFrPattern() {
        if (mNextRegExFr == null) {
            mNextRegExFr = Pattern.compile(kNextRegExFR,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExFr;
    }

    private Pattern GetNextRegExUkPattern() {
        if (mNextRegExUk == null) {
            mNextRegExUk = Pattern.compile(kNextRegExUK,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExUk;
    }

    private Pattern GetNextRegExSEPattern() {
        if (mNextRegExSE == null) {
            mNextRegExSE = Pattern.compile(kNextRegExSE,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExSE;
    }

    private Pattern GetNextRegExITPattern() {
        if (mNextRegExIT == null) {
            mNextRegExIT = Pattern.compile(kNextRegExIT,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExIT;
    }

    private Pattern GetNextRegExNLPattern() {
        if (mNextRegExNL == null) {
            mNextRegExNL = Pattern.compile(kNextRegExNL,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExNL;
    }

    private Pattern GetNextRegExATPattern() {
        if (mNextRegExAT == null) {
            mNextRegExAT = Pattern.compile(kNextRegExAT,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExAT;
    }

    private Pattern GetNextRegExESPattern() {
        if (mNextRegExES == null) {
            mNextRegExES = Pattern.compile(kNextRegExES,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        return mNextRegExES;
    }

    private Pattern GetNextRegExPattern() {
        if (mNextRegEx == null) {
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.CASE_INSENSITIVE
                    | Pattern.DOTALL);
        }
        return mNextRegEx;
    }

    private Pattern GetNoResultsRegExUSPattern() {
        if (mNoResultsRegExUS == null) {
            mNoResultsRegExUS = Pattern.compile(
                    kNoResultsRegExUS, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExUS;
    }

    private Pattern GetNoResultsRegExUKPattern() {
        if (mNoResultsRegExUK == null) {
            mNoResultsRegExUK = Pattern.compile(
                    kNoResultsRegExUK, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExUK;
    }

    private Pattern GetNoResultsRegExFRPattern() {
        if (mNoResultsRegExFR == null) {
            mNoResultsRegExFR = Pattern.compile(
                    kNoResultsRegExFR, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExFR;
    }

    private Pattern GetNoResultsRegExDEPattern() {
        if (mNoResultsRegExDE == null) {
            mNoResultsRegExDE = Pattern.compile(
                    kNoResultsRegExDE, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExDE;
    }

    private Pattern GetNoResultsRegExESPattern() {
        if (mNoResultsRegExES == null) {
            mNoResultsRegExES = Pattern.compile(
                    kNoResultsRegExES, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExES;
    }

    private Pattern GetNoResultsRegExITPattern() {
        if (mNoResultsRegExIT == null) {
            mNoResultsRegExIT = Pattern.compile(
                    kNoResultsRegExIT, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExIT;
    }

    private Pattern GetNoResultsRegExNLPattern() {
        if (mNoResultsRegExNL == null) {
            mNoResultsRegExNL = Pattern.compile(
                    kNoResultsRegExNL, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExNL;
    }

    private Pattern GetNoResultsRegExATPattern() {
        if (mNoResultsRegExAT == null) {
            mNoResultsRegExAT = Pattern.compile(
                    kNoResultsRegExAT, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExAT;
    }

    private Pattern GetNoResultsRegExSEPattern() {
        if (mNoResultsRegExSE == null) {
            mNoResultsRegExSE = Pattern.compile(
                    kNoResultsRegExSE, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExSE;
    }

    private Pattern GetNoResultsRegExCHEPattern() {
        if (mNoResultsRegExCH == null) {
            mNoResultsRegExCH = Pattern.compile(
                    kNoResultsRegExCH, Pattern.CASE_INSENSITIVE
                            | Pattern.DOTALL);
        }
        return mNoResultsRegExCH;
    }
}
