/*
 * Builds Dogpile query URLs and reads fetched result pages. GetQueryURL builds a link search, and
 * GetQuery builds a keyword search shaped by two chosen options. The page methods pull result
 * links, a result count, the next-page link and an end-of-results test out of page text. The
 * keyword options are described by the map from GetQueryParameters and by the description methods,
 * all keyed by the same parameter and value indexes. Icons and the sub-engine list are cached in
 * static fields shared by every instance.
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

public class Dogpile extends SearchEngine implements ISearchEngine, ISearchKeyword
{
    private static final String kImagePath = "com/evdevel/linkmanager/searchengine/dogpile.gif";

    // web search engine
    private static final Pattern kRegExPattern = Pattern.compile("<div\\s+class=\"listingMain\"(?:\\s+style=\"\\s*padding-left:0px;\\s*\")*>\\s*<a\\s+[^>]*?href=\"(?:http://\\S+[.](?:dogpile|google|overture|looksmart|business|wc.ask|yahoo|about|doubleclick)[.]\\S+?(?:rawto=|[?]rawURL=|&q=|&yargs=|ts=[|]|bdcu=|%26adurl%3D|&adurl=|&u=|[?]u=|&zu=|%3Bi%3F|%26yargs%3D|%26u%3D|%26q%3D))*(.*?)(?:&amp;|\")", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The greedy "<html.*" with DOTALL makes the match take the last Next link on the page.
     */
    private static final Pattern kNextRegExPattern = Pattern.compile("<html.*class=\"wsPagerNext\"\\s+href=\"(.*?)\">Next", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the text between "of" and "from All Search Engines", after a bold range of two
     * numbers.
     */
    private static final Pattern mExtractPattern = Pattern.compile("<B>\\s+\\d+\\s+[-]\\s+\\d+\\s+<[/]B>\\s+of\\s+(.*?)\\s+from\\s+All\\s+Search\\s+Engines", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static ImageIcon mImage;
    private static ArrayList mSubSearchEngineList;
    private static Hashtable mImagePaths;
    private static Hashtable mImageObjects;

    private HashMap mSEParameters;


    /**
     * "Dogpile" is the only key put in mImagePaths, so the sub-engine list built from it holds
     * that one name.
     */
    public Dogpile()
    {
        mImagePaths = new Hashtable();
        mImageObjects = new Hashtable();

        mImagePaths.put("Dogpile", kImagePath);    
    }

    public String GetNext(String html, String prefixForNext) throws Exception
    {
        // prefixForNext is ignored. The link comes from LastPage applied with the next-page
        // pattern.
        return LastPage(html, kNextRegExPattern);
    }

    public void GetURLsFromPage(String pageText, ArrayList resultList, HashSet urlSet, String currentURL) throws Exception
    {
        GetURLs(resultList, urlSet, pageText, kRegExPattern, "UTF-8");
    }

    public boolean IsLastPage(int index, String pageText, String prefixForNext, boolean pageExists) throws Exception
    {
        // Paging ends only when the page is missing or blank. The index and any next link play no
        // part.
        if (!pageExists || pageText == null || pageText.trim().length() == 0)
            return true;
        return false;
    }

    public URL GetQueryURL(String query, int index, String subSearchEngineName) throws MalformedURLException, UnsupportedEncodingException
    {
        // Both the query and the "link:" text are encoded as UTF-8 before they are joined into the
        // path.
        String qQuery = URLEncoder.encode(query, "UTF-8");
        String qLink = URLEncoder.encode("link:", "UTF-8");
        String strURL = "http://www.dogpile.com/info.dogpl/";
        // Only index 0 appends the search path. Any other index returns the bare base address.
        if (index == 0)
            strURL = strURL + "search/web/" + qLink + "http%25253A%25252F%25252F" + qQuery;
        if ((subSearchEngineName != null) && (subSearchEngineName.compareToIgnoreCase("dogpile") != 0))
            strURL = strURL.replaceFirst("dogpile.com", subSearchEngineName);
        return new URL(strURL);
    }

    public String GetName()
    {
        return "Dogpile";
    }

    public ImageIcon GetImage(String subSearchEngineName)
    {
        // A null name uses the one static icon. Named icons are cached per name in mImageObjects,
        // and each is loaded from the same image path.
        if (subSearchEngineName == null){
            if (mImage == null)
                mImage = GetImageIcon(kImagePath);
            return mImage;
        }
        ImageIcon image = (ImageIcon)mImageObjects.get(subSearchEngineName);
        if (image == null){
            image = GetImageIcon(kImagePath);
            mImageObjects.put(subSearchEngineName, image);
        }
        return image;
    }

    public String GetEncoding()
    {
        return "UTF-8";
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
        // GetSearchResults runs even when nothing matched, with the empty string, but its result
        // is used only when isFound is true.
        String retValue = GetSearchResults(found);
        int returnNumberDouble = 0;
        if (isFound) {
            String returnNumber = "0";
            try {
                // The parsed count is multiplied by 20, so "7" gives 140. Text that does not parse
                // returns 0, and no match at all also returns 0.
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
        // Built on the first call from the mImagePaths keys, then returned unchanged on later
        // calls.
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
        return "Dogpile";
    }

    public boolean IsUpdateAvailable(){
        return true;
    }

    public URL GetQueryURL(String query, int index, String subSearchEngineName, Object sEParameters)
    {
        // This overload always returns null. Keyword queries go through GetQuery.
        return null;
    }

    /**
     * When index is 0, sEParameters must map ZERO and ONE to SEParameters. Otherwise the cast or the
     * call throws.
     */
    public URL GetQuery(String query, String subSearchEngineName, HashMap sEParameters, int index) throws MalformedURLException
    {
        // If UTF-8 is not supported, the raw query is used unencoded.
        String qQuery = null;
        try {
            qQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            qQuery = query;
        }
        String strURL = "http://www.dogpile.com/info.dogpl/";
        if (index == 0) {
            strURL = strURL + "search/web/" + qQuery;
            String allWords = null;
            // The selected index of parameter ZERO picks the search mode: 0 all words, 1 any word,
            // 2 exact phrase, 3 none of the words. For example, index 2 with "red car" appends
            // "&q_phrase=red+car".
            int selectedIndex = ((SEParameter)sEParameters.get(ZERO)).GetSelectedIndex();
            switch (selectedIndex) {
            case 0:
                allWords = "&q_all=" + qQuery;
                break;
            case 1:
                allWords = "&q_any=" + qQuery;
                break;
            case 2:
                allWords = "&q_phrase=" + qQuery;
                break;
            case 3:
                allWords = "&q_not=" + qQuery;
                break;
            }
            strURL = strURL + allWords;

            // Parameter ONE picks the adult filter: 0 heavy, 1 moderate, 2 none. The allWords
            // variable is reused to hold that piece.
            selectedIndex = ((SEParameter)sEParameters.get(ONE)).GetSelectedIndex();
            switch (selectedIndex) {
            case 0:
                allWords = "&adultfilter=heavy";
                break;
            case 1:
                allWords = "&adultfilter=moderate";
                break;
            case 2:
                allWords = "&adultfilter=none";
                break;
            }
            strURL = strURL + allWords;
        }

        if ((subSearchEngineName != null) && (subSearchEngineName.compareToIgnoreCase("dogpile") != 0))
            strURL = strURL.replaceFirst("dogpile.com", subSearchEngineName);

        return new URL(strURL);
    }

    public HashMap GetQueryParameters(String subSearchEngineName)
    {
        // The map is built once per instance and then returned each time.
        if (mSEParameters == null)
            BuildSEParameters();
        return mSEParameters;
    }

    public String GetParameterDescription(String subSearchEngineName, int parameterIndex)
    {
        // The indexes match the keys built in BuildSEParameters and read in GetQuery: 0 is the
        // search mode and 1 is the adult filter. Any other index gives null.
        switch (parameterIndex) {
        case 0:
            return Message.Arg(GetResourceBundle(), "search.using");
        case 1:
            return Message.Arg(GetResourceBundle(), "adult.filter");
        }
        return null;
    }

    public String GetValueDescription(String subSearchEngineName, int parameterIndex, int valueIndex)
    {
        // The value indexes follow the same order as the switch cases in GetQuery, so each label
        // names the URL piece that its index produces.
        switch (parameterIndex) {
        case 0:
            switch (valueIndex) {
            case 0:
                return Message.Arg(GetResourceBundle(), "all.words");
            case 1:
                return Message.Arg(GetResourceBundle(), "any.word");
            case 2:
                return Message.Arg(GetResourceBundle(), "exact.phrase");
            case 3:
                return Message.Arg(GetResourceBundle(), "none.of.words");
            }
        case 1:
            switch (valueIndex) {
            case 0:
                return Message.Arg(GetResourceBundle(), "filter.heavy");
            case 1:
                return Message.Arg(GetResourceBundle(), "filter.moderate");
            case 2:
                return Message.Arg(GetResourceBundle(), "filter.none");
            }
        }
        return null;
    }

    public int GetMaxParameterIndex()
    {
        return 2;
    }

    public int[] GetParameterType(int parameterIndex)
    {
        switch (parameterIndex) {
        case 0:
        case 1:
            // Both parameters report the same type array. A new array is made on each call.
            return new int[] {0, 1};
        }
        return null;
    }

    public void BuildSEParameters()
    {
        // Each parameter key maps to its list of value indexes: ZERO to four values (ZERO to
        // THREE) for the search modes, and ONE to three values (ZERO to TWO) for the filter
        // levels.
        mSEParameters = new HashMap();

        // zero parameter
        Integer key = ZERO;
        ArrayList zeroValues = new ArrayList();
        zeroValues.add(ZERO);
        zeroValues.add(ONE);
        zeroValues.add(TWO);
        zeroValues.add(THREE);
        mSEParameters.put(key, zeroValues);

        // first parameter
        Integer key2 = ONE;
        zeroValues = new ArrayList();
        zeroValues.add(ZERO);
        zeroValues.add(ONE);
        zeroValues.add(TWO);
        mSEParameters.put(key2, zeroValues);
    }

    public String GetDisplayCountryString(String countryString)
    {
        return GetDisplayCountryStringSE(countryString);
    }

    public String GetDisplayLanguageString(String languageString){
        return GetDisplayLanguageStringSE(languageString);
    }
}
