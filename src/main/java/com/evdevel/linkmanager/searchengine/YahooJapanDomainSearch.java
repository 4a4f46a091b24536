/*
 * Builds Yahoo Japan search URLs for link-domain queries and scrapes the returned pages for result
 * links, the next-page link and the result count. The query methods (GetQueryURL, GetQuery,
 * GetSearchTargetQuery) and InitPatterns compile regexes into static fields, and GetURLsFromPage
 * and GetNext then read whichever patterns were set last. mRegExPattern starts null, so one of
 * these must run before URLs are extracted. GetQuery turns indexed SEParameter values into URL
 * arguments, and the parameter description methods describe those same indices. Icons, country and
 * language lists are built lazily and cached.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Represent Yahoo.co.jp Domain Search engine
 */
public class YahooJapanDomainSearch extends SearchEngine implements
        ISearchEngine, ISearchKeyword, ISearchInLangCountry, ISearchTargets,
        ISearchEngineGroup {
    /**
     * Starting next-page pattern, whose group 1 captures the href. InitPatterns, GetQueryURL and
     * GetQuery each replace it, so the value in use depends on which of them ran last.
     */
    private static Pattern mNextRegExPattern = Pattern
            .compile(
                    "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Result-link pattern, with the target URL in group 1. It is null until a query method or
     * InitPatterns assigns it, and because it is static every instance sees the last one assigned.
     */
    private static Pattern mRegExPattern;
    /**
     * Matches two bold numbers followed by a third bold element; ExtractResultsFromPage reads that
     * third element's text (group 1) as the total hit count.
     */
    private static Pattern mNoResultsPattern = Pattern
            .compile(
                    "<strong>\\d+.*?\\d+</strong>[^<]*?<strong>(.*?)</strong>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final String kEncoding = "UTF-8";
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/jp.gif";
    /**
     * mImage caches the default icon, mImagePaths maps an engine name to a resource path, and
     * mImageObjects caches icons already loaded by name.
     */
    private static ImageIcon mImage;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    /**
     * Filled once, on the first GetSubSearchEngineList call, from the keys of mImagePaths, and
     * then shared by all instances.
     */
    private static ArrayList mSubSearchEngineList;
    private HashMap mSEParameters;
    private ArrayList mCountries;
    private ArrayList mLanguages;
    private static final String kJapanDomainSearch = "Yahoo Japan Domain Search";

    /**
     * Every construction replaces the static image tables with new ones holding a single entry,
     * which drops icons cached through earlier instances.
     */
    public YahooJapanDomainSearch() {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();
        mImagePaths.put(kJapanDomainSearch, kImagePath);
    }

    public String GetNext(String aPageContent, String anUrl) throws Exception {
        String nextResult = LastPage(aPageContent, mNextRegExPattern);

        if (nextResult.startsWith("http%3A") || nextResult.startsWith("http%3a")) {
            if (nextResult.indexOf("%3f") == -1
                    && nextResult.indexOf("%3F") == -1) {
                nextResult = nextResult.replaceFirst("%3A", ":");
                nextResult = nextResult.replaceFirst("%3a", ":");
            } else {
                nextResult = URLDecoder.decode(nextResult, kEncoding);
            }
            // URLDecoder turns "+" into a space, so whitespace runs are turned back into "+"; for
            // example "p=a b" becomes "p=a+b".
            nextResult = nextResult.replaceAll("\\s+", "\\+");
        }

        return nextResult;
    }

    public void GetURLsFromPage(String aPageContent, ArrayList araURLs,
            HashSet aURLSet, String anUrl) throws Exception {
        // GetURLs fills araURLs and aURLSet using the current mRegExPattern. Only araURLs is
        // rewritten by the cleanup that follows.
        GetURLs(araURLs, aURLSet, aPageContent, mRegExPattern, kEncoding);

        // 'b' and 'wbr' tags should not be in result url's
        ReplaceBInUrls(araURLs);
    }

    public boolean IsLastPage(int aResultsLength, String aPageContent,
            String anUrl, boolean aNext) throws Exception {
        // Only an empty page counts as the last page. A non-empty page that yielded no results
        // throws instead, so a page the pattern cannot parse does not end paging quietly.
        boolean last = aPageContent.length() == 0;

        if (!last && aResultsLength == 0) {
            throw new Exception("Empty result array.");
        }

        return last;
    }

    public void InitPatterns() {
        // This variant skips an optional prefix ending in "**" before capturing the target URL.
        mRegExPattern = Pattern
                .compile(
                        "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        mNextRegExPattern = Pattern
                .compile(
                        "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }

    public URL GetQueryURL(String aKeyWord, int anIndex, String anUrl)
            throws MalformedURLException, UnsupportedEncodingException {
        mRegExPattern = Pattern
                .compile(
                        "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        mNextRegExPattern = Pattern
                .compile(
                        "<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        aKeyWord = URLEncoder.encode(aKeyWord, kEncoding);
        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append("http://search.yahoo.co.jp/search?&ei=UTF-8&x=wrt&p=linkdomain%3A");

        if (anIndex == 0) {
            stringBuffer.append(aKeyWord);
        }

        // The incoming anUrl value is ignored and overwritten by the built string.
        anUrl = stringBuffer.toString();
        anUrl = anUrl.replaceFirst("%3A//", "://");

        return new URL(anUrl);
    }

    public String GetName() {
        return kJapanDomainSearch;
    }

    /**
     * A null name returns the default icon, loaded from kImagePath only once. Any other name looks
     * up its path in mImagePaths and caches the loaded icon in mImageObjects, so each name is
     * loaded once per table.
     */
    public ImageIcon GetImage(String name) {
        if (name == null) {
            if (mImage == null) {
                mImage = GetImageIcon(kImagePath);
            }

            return mImage;
        }

        String path = (String) mImagePaths.get(name);
        ImageIcon image = (ImageIcon) mImageObjects.get(name);

        if (image == null) {
            image = GetImageIcon(path);
            mImageObjects.put(name, image);
        }

        return image;
    }

    public String GetEncoding() {
        return kEncoding;
    }

    /**
     * The captured text always passes through GetSearchResults, even when it is the empty string
     * because nothing matched. It is parsed as a base-10 int only when the pattern matched;
     * otherwise the method returns 0.
     */
    public int ExtractResultsFromPage(String aPageContent, String anUrl)
            throws Exception {
        Matcher matcher = mNoResultsPattern.matcher(aPageContent);
        String res = new String("");
        boolean found = false;
        if (matcher.find()) {
            res = matcher.group(1);
            found = true;
        }
        String result = GetSearchResults(res);

        if (found) {
            return Integer.parseInt(result, 10);
        }

        return 0;
    }

    /**
     * Built from the keys of mImagePaths. With the table the constructor sets up, that is the
     * single name kJapanDomainSearch.
     */
    public ArrayList GetSubSearchEngineList() {
        if (mSubSearchEngineList == null) {
            mSubSearchEngineList = new ArrayList();

            for (Enumeration e = mImagePaths.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                mSubSearchEngineList.add(name);
            }
        }

        return mSubSearchEngineList;
    }

	public String GetDisplayName(String anEngineName) {
		return anEngineName ;
	}    
    
    /**
     * Removes "<b>", "</b>" and "<wbr>" from each URL, then empties and refills the same list, so
     * the caller's reference ends up holding the cleaned strings in their original order.
     */
    private void ReplaceBInUrls(ArrayList araURLs) {
        ArrayList newURLs = new ArrayList();
        Iterator iterator = araURLs.iterator();

        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            String newURL = url.replaceAll("<b>", "");
            newURL = newURL.replaceAll("</b>", "");
            newURL = newURL.replaceAll("<wbr>", "");
            newURLs.add(newURL);
        }

        // Replace the old elements with the cleaned ones
        while (araURLs.size() > 0) {
            araURLs.remove(0);
        }

        araURLs.addAll(newURLs);
    }

    public boolean IsUpdateAvailable() {
        return true;
    }

    public URL GetQueryURL(String aKeyWord, int anIndex, String anUrl,
            Object objectInst) {
        return null;
    }

    public URL GetQuery(String aKeyWord, String anUrl, HashMap anSEParams,
            int anIndex) throws MalformedURLException {
        mRegExPattern = Pattern
                .compile(
                        "<li><div(?:\\s+class=\"\\S+\")*><a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)\"",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        mNextRegExPattern = Pattern
                .compile(
                        "<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        String rezEncode = null;

        try {
            rezEncode = URLEncoder.encode(aKeyWord, kEncoding);
        } catch (UnsupportedEncodingException ex) {
        }

        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append("http://search.yahoo.co.jp/search?ei=UTF-8&x=wrt");//normal search

        if (anIndex == 0) {
            SEParameter valueVa = (SEParameter) anSEParams.get(ZERO);
            SEParameter valueVo = (SEParameter) anSEParams.get(ONE);
            SEParameter valueVp = (SEParameter) anSEParams.get(TWO);
            SEParameter valueVe1 = (SEParameter) anSEParams.get(THREE);
            SEParameter valueVe2 = (SEParameter) anSEParams.get(FOUR);

            // linkdomain filters
            if (valueVe1 != null && valueVe1.GetParamText().trim().length() > 0) {
                StringBuffer ve1buffer = new StringBuffer();
                // Each space-separated domain is encoded separately and appended to the encoded
                // keyword. For keyword "cat" and "a.jp b.jp", the result is
                // "cat+-linkdomain%3Aa.jp+-linkdomain%3Ab.jp".
                ArrayList domainList = GetDomains(valueVe1.GetParamText().trim());

                for (int i = 0; i < domainList.size(); i++) {
                    String domain = (String) domainList.get(i);
                    domain = " -linkdomain:" + domain;

                    try {
                        ve1buffer.append(URLEncoder.encode(domain, kEncoding));
                    } catch (UnsupportedEncodingException ex1) {
                    }
                }

                rezEncode = rezEncode + ve1buffer.toString();
            }

            if (valueVe2 != null && valueVe2.GetParamText().trim().length() > 0) {
                StringBuffer vp1buffer = new StringBuffer();
                ArrayList domainList = GetDomains(valueVe2.GetParamText().trim());

                for (int i = 0; i < domainList.size(); i++) {
                    String domain = (String) domainList.get(i);
                    domain = " linkdomain:" + domain;

                    try {
                        vp1buffer.append(URLEncoder.encode(domain, kEncoding));
                    } catch (UnsupportedEncodingException ex1) {
                    }
                }

                rezEncode = rezEncode + vp1buffer.toString();
            }

            // For example, mode index 0 and text-location index 1 add "&va=<terms>&va_vt=title".
            stringBuffer.append(GetSearchInKeyText(valueVa.GetSelectedIndex(),
                    valueVo.GetSelectedIndex(), rezEncode));

            if (valueVp != null && valueVp.GetParamText().trim().length() > 0) {
                // The domain text is appended as typed, without URL encoding.
                stringBuffer.append("&vs=" + valueVp.GetParamText().trim());
            }

            //search in country or language
             SELangCountryParam seParam = (SELangCountryParam) anSEParams.get(LANG_SEARCH);

            // A country or language filter is added only when web search is off. The country code
            // is uppercased ("jp" gives "&vc=countryJP"); a language code is used as given ("ja"
            // gives "&vl=lang_ja").
            if (seParam != null) {

                if (!seParam.GetWebSearch()) {

                    if (seParam.GetSearchInCountry()) {
                        stringBuffer.append("&vc=country" +
                                seParam.GetSearchCountry().toUpperCase());
                    } else {
                        stringBuffer.append("&vl=lang_" +
                                seParam.GetSearchLanguage());
                    }

                }
            }

        }

        anUrl = stringBuffer.toString();
        anUrl = anUrl.replaceFirst("%3A//", "://");

        return new URL(anUrl);
    }

    /**
     * rezVa 0 to 3 picks the argument name va, vo, vp or ve, and rezVo 0 to 2 picks the "_vt"
     * value any, title or url. The same name is used for both the terms and their "_vt" companion.
     */
    private String GetSearchInKeyText(int rezVa, int rezVo, String rezEncode) {
        String vtParam = null;
        switch (rezVo) {
        case 0:
            vtParam = "any";
            break;
        case 1:
            vtParam = "title";
            break;
        case 2:
            vtParam = "url";
            break;
        }
        String vpParam = null;
        switch (rezVa) {
        case 0:
            vpParam = "va";
            break;
        case 1:
            vpParam = "vo";
            break;
        case 2:
            vpParam = "vp";
            break;
        case 3:
            vpParam = "ve";
            break;
        }
        return "&" + vpParam + "=" + rezEncode + "&" + vpParam + "_vt=" + vtParam;
    }

    /**
     * Built on first request and kept per instance, since mSEParameters is not static.
     */
    public HashMap GetQueryParameters(String anUrl) {
        // Build parameters
        if (mSEParameters == null) {
            BuildSEParameters();
        }

        return mSEParameters;
    }

    /**
     * The indices match the SEParameter keys that GetQuery reads: 0 search mode, 1 text location,
     * 2 source domain, 3 excluded linking domains, 4 linked domains. Any other index returns null.
     */
    public String GetParameterDescription(String anUrl, int anIndex) {
        String result = null;

        switch (anIndex) {
        case 0:
            result = Message.Arg(GetResourceBundle(), "search.using");

            break;

        case 1:
            result = Message.Arg(GetResourceBundle(), "search.text.in");
            break;

        case 2:
            result = Message.Arg(GetResourceBundle(), "from.domain");
            break;

        case 3:
            result = Message.Arg(GetResourceBundle(),
                    "not.linking.to");
            break;
        case 4:
            result = Message.Arg(GetResourceBundle(), "to.domain");
            break;

        }

        return result;
    }

    /**
     * Only indices 0 and 1 have fixed choices. Their order matches GetSearchInKeyText: all, any,
     * exact phrase, none map to va, vo, vp, ve; anywhere, title, url map to any, title, url. Other
     * combinations return null.
     */
    public String GetValueDescription(String anUrl, int anIndex, int aValue) {
        String result = null;

        switch (anIndex) {
        case 0:
            switch (aValue) {
            case 0:
                result = Message.Arg(GetResourceBundle(), "all.words");

                break;

            case 1:
                result = Message.Arg(GetResourceBundle(), "any.word");
                break;

            case 2:
                result = Message.Arg(GetResourceBundle(), "exact.phrase");
                break;

            case 3:
                result = Message.Arg(GetResourceBundle(), "none.of.words");
                break;
            }

            break;

        case 1:
            switch (aValue) {
            case 0:
                result = Message.Arg(GetResourceBundle(), "text.anywhere");

                break;

            case 1:
                result = Message.Arg(GetResourceBundle(), "text.in.title");
                break;

            case 2:
                result = Message.Arg(GetResourceBundle(), "text.in.url");
                break;
            }

            break;
        }

        return result;
    }

    /**
     * Five parameters, indices 0 to 4, as described by GetParameterDescription.
     */
    public int GetMaxParameterIndex() {
        return 5;
    }

    /**
     * The two choice parameters (0 and 1) share one type pair, and the three domain text fields (2
     * to 4) share another. Any other index returns null.
     */
    public int[] GetParameterType(int anIndex) {
        int[] result = null;

        switch (anIndex) {
        case 0:
            result = new int[] { 0, 1, };

            break;

        case 1:
            result = new int[] { 0, 1, };

            break;

        case 2:
            result = new int[] { 0, 2, };

            break;

        case 3:
            result = new int[] { 0, 2, };

            break;

        case 4:
            result = new int[] { 0, 2, };
        }

        return result;
    }

    /**
     * Maps each choice parameter key to the list of its value keys. TWO gets an empty list, and
     * THREE and FOUR get no entry.
     */
    public void BuildSEParameters() {
        mSEParameters = new HashMap();

        // Create parameter va
        ArrayList arrayList = new ArrayList();
        arrayList.add(ZERO);
        arrayList.add(ONE);
        arrayList.add(TWO);
        arrayList.add(THREE);
        arrayList.add(FOUR);
        mSEParameters.put(ZERO, arrayList);

        // Create parameter vo
        arrayList = new ArrayList();
        arrayList.add(ZERO);
        arrayList.add(ONE);
        arrayList.add(TWO);
        mSEParameters.put(ONE, arrayList);

        // Create parameter vp
        arrayList = new ArrayList();
        mSEParameters.put(TWO, arrayList);

    }

    /**
     * Built lazily per instance. GetQuery sends a chosen code uppercased after "country".
     */
    public ArrayList GetCountries() {
        if (mCountries == null) {
            mCountries = new ArrayList();

            mCountries.add("ar");
            mCountries.add("au");
            mCountries.add("at");
            mCountries.add("be");
            mCountries.add("br");
            mCountries.add("ca");
            mCountries.add("dk");
            mCountries.add("cn");
            mCountries.add("fi");
            mCountries.add("fr");
            mCountries.add("de");
            mCountries.add("in");
            mCountries.add("it");
            mCountries.add("jp");
            mCountries.add("kr");
            mCountries.add("mx");
            mCountries.add("nl");
            mCountries.add("no");
            mCountries.add("pl");
            mCountries.add("ru");
            mCountries.add("es");
            mCountries.add("se");
            mCountries.add("ch");
            mCountries.add("tw");
            mCountries.add("uk");
            mCountries.add("us");

        }

        return mCountries;
    }

    /**
     * Built lazily per instance. GetQuery sends a chosen code after "lang_".
     */
    public ArrayList GetLanguages() {
        if (mLanguages == null) {
            mLanguages = new ArrayList();

            mLanguages.add("zh-CN");
            mLanguages.add("zh-TW");
            mLanguages.add("da");
            mLanguages.add("nl");
            mLanguages.add("en");
            mLanguages.add("fi");
            mLanguages.add("fr");
            mLanguages.add("de");
            mLanguages.add("el");
            mLanguages.add("iw");
            mLanguages.add("hu");
            mLanguages.add("it");
            mLanguages.add("ja");
            mLanguages.add("ko");
            mLanguages.add("lv");
            mLanguages.add("lt");
            mLanguages.add("no");
            mLanguages.add("pl");
            mLanguages.add("pt");
            mLanguages.add("ro");
            mLanguages.add("ru");
            mLanguages.add("es");
            mLanguages.add("sv");
            mLanguages.add("tr");
            mLanguages.add("sl");
        }
        return mLanguages;
    }

    public String GetDisplayCountryString(String anIdentifier) {
        return GetDisplayCountryStringSE(anIdentifier);
    }

    public String GetDisplayLanguageString(String anIdentifier) {
        return GetDisplayLanguageStringSE(anIdentifier);
    }

    /**
     * Replaces only the link pattern; the next-page pattern stays as it was last set. aTarget is
     * appended to the "site:" query without encoding.
     */
    public URL GetSearchTargetQuery(String aTarget)
            throws MalformedURLException {
        mRegExPattern = Pattern
                .compile(
                        "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>",
                        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        StringBuffer sbUrl = new StringBuffer(
                "http://search.yahoo.co.jp/search?p=site%3A");

        sbUrl.append(aTarget);
        sbUrl.append("&ei=UTF-8&x=wrt");

        return new URL(sbUrl.toString());
    }

    /**
     * Splits on spaces and drops empty tokens, so "a.jp  b.jp" gives [a.jp, b.jp]; an all-space
     * string gives an empty list.
     */
    private ArrayList GetDomains(String domains) {
        ArrayList al = new ArrayList();
        StringTokenizer tkn = new StringTokenizer(domains, " ");

        while (tkn.hasMoreTokens()) {
            String s = tkn.nextToken().trim();

            if (s.length() > 0) {
                al.add(s);
            }
        }

        return al;
    }    
    
	/**
	 * Derived from the fixed string "Yahoo", so the value is the same on every call and for every
	 * instance.
	 */
	public int GetParentId() {
		return "Yahoo".hashCode();
	}    
}
