/*
 * Builds Excite query URLs and reads result pages, switching between the default site and an
 * Italian or Japanese site. A query method sets instance fields that later page calls read.
 * GetQueryURL sets mLang and mPrefixForNext, and GetQuery also resets mEncoding. GetURLsFromPage
 * and GetNext then choose their patterns by mLang, GetNext prefixes the next link with
 * mPrefixForNext, and link extraction uses mEncoding. So a query must be built before its pages
 * are read, and one instance follows one query at a time. GetLanguages and GetCountries list the
 * supported codes, while the keyword parameter methods return empty values.
 */
package com.evdevel.linkmanager.searchengine;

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

public class Excite extends SearchEngine implements ISearchEngine, ISearchKeyword, ISearchInLangCountry
{
    /**
     * Group 1 is the text assigned to window.status in the mouseover handler of a results link.
     */
    private static final Pattern kRegExPattern = Pattern.compile("class=\"resultsLink\"\\s+onmouseover='window.status=\"(.*?)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The greedy "<html.*" makes the match take the last link whose id is "nextPagetop".
     */
    private static final Pattern kNextRegExPattern = Pattern.compile("<html.*href=\"(.*?)\"\\s+id=\"nextPagetop\">Next", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Lazy match: group 1 is the text after the first "of" up to "</td><td".
     */
    private static final Pattern mExtractPattern = Pattern.compile("of\\s+(.*?)</td><td", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/excite.gif";
    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    private String mPrefixForNext;
    private ArrayList mLanguages, mCountries;
    private String mEncoding = "UTF-8";
    private String mLang = null;
    private static Pattern mRegExJP;
    private static Pattern mNextRegExJP;
    private static Pattern mRegExIT;
    private static Pattern mNextRegExIT;

    public Excite()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Excite", kImagePath);
    }

    public String GetNext(String html, String prefixForNext) throws Exception
    {
        // The prefixForNext argument is not used; the prefix chosen by the last query is. Whitespace
        // runs become "%20", e.g. "a  b" gives "a%20b".
        String lastPageWithoutSpaces = GetNextWithPrefix(mPrefixForNext, LastPage(html, GetNextRegExPattern()))
            .replaceAll("\\s+", "%20");
        return lastPageWithoutSpaces;
    }

    public void GetURLsFromPage(String pageText, ArrayList resultList, HashSet urlSet, String currentURL) throws Exception
    {
        // Both the pattern and the encoding follow the last query. After a Japanese query, for
        // example, the Japanese pattern and Shift-JIS are used.
        GetURLs(resultList, urlSet, pageText, GetRegExPattern(), GetEncoding());
    }

    public boolean IsLastPage(int index, String pageText, String prefixForNext,boolean pageExists) throws Exception
    {
        // Delegates to the inherited two-argument check. prefixForNext and pageExists are ignored.
        return IsLastPage(index, pageText);
    }

    public URL GetQueryURL(String query, int index, String subSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        String correctUrl = null;
        String urlForNext = null;
        String queryString = URLEncoder.encode(query,"UTF-8");
        String strURL = "http://msxml.excite.com/";
        // A link search always targets the default site, and clearing mLang makes the default
        // patterns apply. mEncoding is not reset here, so it keeps the value set by the last
        // GetQuery call.
        mLang = null;
        mPrefixForNext = "http://msxml.excite.com";
        if (index == 0){
            strURL = strURL +
                "_1_2RH7TMW02G3TS85__info.xcite/" +
                "dog/results?otmpl=dog/webresults.htm&qcat=web&foo=bar" +
                "&&qk=20&fs=infospace_excite_search" + "&stype=web" +
                "&qkw=link:http://"
                + queryString + "&top=1"
                + "&start=";
        }
        return new URL(strURL);
    }

    public String GetName()
    {
        return "Excite";
    }

    public ImageIcon GetImage(String subSearchEngineName)
    {
        // A null name uses the shared static icon. A named icon's path is looked up in
        // mImagePaths, and the loaded icon is cached per name in mImageObjects.
        if (subSearchEngineName == null){
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        String imagePath = (String)mImagePaths.get(subSearchEngineName);
        ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngineName);
        if (image == null){
            image = GetImageIcon(imagePath);
            mImageObjects.put(subSearchEngineName, image);
        }
        return image;
    }

    public String GetEncoding()
    {
        return mEncoding;
    }

    public int ExtractResultsFromPage(String pageText, String prefixForNext)
        throws Exception
    {
        Matcher matcher = mExtractPattern.matcher(pageText);
        String found = new String("");
        boolean isFound = false;
        if (matcher.find()) {
            found = matcher.group(1);
            isFound = true;
        }
        // GetSearchResults runs even with the empty string, but its result is used only when the
        // pattern matched.
        String retValue = GetSearchResults(found);
        int returnNumberDouble = 0;
        if (isFound) {
            String returnNumber = "0";
            try {
                // The parsed count is multiplied by 20, so "12" gives 240. Text that does not
                // parse returns 0, and no match also returns 0.
                returnNumber = Integer.toString(Integer.parseInt(retValue) * 20);
            } catch (Exception e) {
                return returnNumberDouble;
            }
            returnNumberDouble = Integer.parseInt(returnNumber, 10);
        }

        return returnNumberDouble;
    }

    public ArrayList GetSubSearchEngineList()
    {
        if (mSubSearchEngineList == null){
            mSubSearchEngineList = new ArrayList();
            Enumeration enumSearchEngines = mImagePaths.keys();
            while (enumSearchEngines.hasMoreElements())
                mSubSearchEngineList.add(enumSearchEngines.nextElement());
        }
        return mSubSearchEngineList;
    }

    public String GetDisplayName(String subSearchEngineName)
    {
        return "Excite";
    }

    public boolean IsUpdateAvailable(){
        return true;
    }

    public URL GetQueryURL(String query, int index, String subSearchEngineName, Object sEParameters)
    {
        return null;
    }

    public URL GetQuery(String query, String subSearchEngineName, HashMap sEParameters, int index) throws MalformedURLException
    {
        mEncoding = "UTF-8"; // Reset the encoding
        mLang = null;
        // Resetting all three fields first keeps an earlier Japanese or Italian query from
        // carrying over when no language or country option applies.
        mPrefixForNext = "http://msxml.excite.com";
        // The default URL ends with "qkw=", so the encoded query is appended straight after it.
        String strURL = "http://msxml.excite.com//"+
            "_1_2RH7TMW02G3TS85__info.xcite/" +
            "dog/results?otmpl=dog/webresults.htm&qcat=web&foo=bar" +
            "&&qk=20&fs=infospace_excite_search" + "&stype=web" + "&top=1" +
            "&start=" +  "&qkw=";

        // CHECK the GetQuery paramaters for specific language or country
        // to switch to the proper Excite URL
        SELangCountryParam params = (SELangCountryParam)sEParameters.get(LANG_SEARCH);
        // With no LANG_SEARCH entry, or when GetWebSearch is true, the default site is kept. A
        // country search is checked before a language search. Only the country codes "it" and "jp"
        // and the language codes "it" and "ja" switch sites; any other code leaves the default URL
        // in place.
        if(params != null){
            if(params.GetWebSearch() == false){
                if(params.GetSearchInCountry()){ // search in country search
                    String strCountry = params.GetSearchCountry();
                    if(strCountry.equals("it")){
                        mPrefixForNext = "http://www.excite.it";
                        strURL = mPrefixForNext + "/search/web/results?q=";
                        mLang = "it";
                    }else if(strCountry.equals("jp")){
                        mPrefixForNext = "http://www.excite.co.jp";
                        // Setting Shift-JIS here comes before the query is encoded below, so the
                        // query bytes use that charset. GetEncoding then returns it for link
                        // extraction.
                        mEncoding = "Shift-JIS";
                        strURL =  mPrefixForNext + "/search.gw?lk=excite_jp&c=web&target=combined&pref=all&search=";
                        // Both Japanese branches store "jp", which is the value the pattern
                        // selectors test.
                        mLang = "jp";
                    }
                }else if(params.GetSearchInLanguage()){ // search for language
                    String strLang = params.GetSearchLanguage();
                    if(strLang.equals("it")){
                        mPrefixForNext = "http://www.excite.it";
                        strURL  = mPrefixForNext + "/search/web/results?l=it&q=";
                        mLang = "it";
                    }else if(strLang.equals("ja")){
                        mPrefixForNext = "http://www.excite.co.jp";
                        mEncoding = "Shift-JIS";
                        strURL = mPrefixForNext + "/search.gw?&target=combined&look=excite_jp&Language=japanese&search=";
                        mLang = "jp";
                    }
                }
            }
        }

        String allWords = null;
        String qQuery = null;
        try{
            // The query is encoded in the charset chosen above. If that charset is not supported,
            // the raw query is used.
            qQuery = URLEncoder.encode(query, GetEncoding());
        } catch (UnsupportedEncodingException e2) {
            qQuery = query;
        }
        // Only index 0 appends the query. Other indexes return the site prefix without it.
        if (index == 0){
            strURL = strURL + qQuery;
        }
        return new URL(strURL);
    }

    public HashMap GetQueryParameters(String subSearchEngineName)
    {
        // A new empty map is returned each call, because this engine has no keyword parameters.
        return new HashMap();
    }

    public String GetParameterDescription(String subSearchEngineName, int parameterIndex)
    {
        return "";
    }

    public String GetValueDescription(String subSearchEngineName, int parameterIndex, int valueIndex)
    {
        return "";
    }

    public int GetMaxParameterIndex()
    {
        return 0;
    }

    public int[] GetParameterType(int parameterIndex)
    {
        return null;
    }

    public void BuildSEParameters()
    {
    }

    public ArrayList GetLanguages(){
        // Built once per instance. These are the language codes GetQuery checks: "ja" here, while
        // the country list uses "jp".
        if (mLanguages != null)
            return mLanguages;
        mLanguages = new ArrayList();
        mLanguages.add("it");
        mLanguages.add("ja");
        return mLanguages;
    }

    public ArrayList GetCountries()
    {
        if (mCountries != null)
            return mCountries;
        mCountries = new ArrayList();
        mCountries.add("it");
        mCountries.add("jp");

        return mCountries;
    }

    /**
     * A null or unrecognised mLang gives the default pattern. "jp" and "it" give patterns compiled
     * on first use and held in static fields shared by every instance.
     */
    private Pattern GetRegExPattern() {
        if(mLang == null){
            return kRegExPattern;
        }
        if(mLang.equals("jp"))
            return GetRegExJPPattern();
        if(mLang.equals("it"))
            return GetRegExITPattern();
        return kRegExPattern;
    }

    private Pattern GetNextRegExPattern() {
        if(mLang == null){
            return kNextRegExPattern;
        }
        if(mLang.equals("jp"))
            return GetNextRegExJPPattern();
        if(mLang.equals("it"))
            return GetNextRegITPattern();
        return kNextRegExPattern;
    }

    private Pattern GetRegExJPPattern()
    {
        if(mRegExJP == null)
            mRegExJP = Pattern.compile("</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)\\s+class=\"hit\">\\s+<a\\s+href=\"(.*?)\">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); // Excite in Japanese
        return mRegExJP;
    }

    private Pattern GetNextRegExJPPattern(){
        // The greedy prefix makes the match take the last link whose text, with no tag inside,
        // runs up to "&gt;&gt;".
        if(mNextRegExJP == null)
            mNextRegExJP = Pattern.compile("<html.*<a\\s+href=\"([^\"]*?)\">[^<]*?&gt;&gt;", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegExJP;
    }

    private Pattern GetRegExITPattern()
    {
        // The optional prefix skips a redirect address on an excite host up to "&url=", so group 1
        // is the target link. It ends at one of the listed class attributes or at "&u=".
        if(mRegExIT == null)
            mRegExIT = Pattern.compile("<li><a href='(?:http://\\S+[.](?:excite)[.]\\S+?(?:&url=))*(.*?)(?:'\\s+class='c_green'|&u=|'\\s+class='results')",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mRegExIT;
    }

    private Pattern GetNextRegITPattern(){
        if(mNextRegExIT == null)
            mNextRegExIT = Pattern.compile("<html.*<a\\s+href='(.*?)'(?:\\s+class=t)*>successiva</A>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNextRegExIT;
    }

    public String GetDisplayCountryString(String countryString)
    {
        return GetDisplayCountryStringSE(countryString);
    }

    public String GetDisplayLanguageString(String languageString){
        return GetDisplayLanguageStringSE(languageString);
    }

}
