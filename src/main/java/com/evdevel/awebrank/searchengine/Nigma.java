/*
 * Adapts the nigma.ru web search to the program's search engine interfaces: it builds query URLs,
 * pulls result links and the total hit count out of fetched result pages with regular expressions,
 * and answers engine metadata. The constructor registers one sub-engine, "Nigma", with Russian
 * language and country, and the metadata getters read that registration back from the inherited
 * property and image tables by name. Pages are addressed by a startpos offset that steps by 20,
 * and both regex patterns are compiled on first use into static fields shared by every instance.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * This class is used to search Nigma
 */
public class Nigma  extends SearchEngine implements ISearchEngine, ISearchEngine2, ISearchEngineResults, ISearchEnginePageN, ISearchEngineParser
{
    /**
     * Passed to the inherited page approximation; the startpos step of 20 in GetQueryURL and
     * GetQueryURLForPageN is written as a literal, so changing this value alone does not change
     * the offsets.
     */
    private static final int kDefaultResultsPerPage = 20;
    
    /**
     * Keeps its leading space; GetName returns it unchanged, while GetDisplayName returns kSEName,
     * which has none.
     */
    private static final String kName =" Nigma";  // the default display name of the first page of search engines
    private static final String kImagePath = "com/evdevel/awebrank/searchengine/ru.gif";
            
    /**
     * Group 1 is the href of a numbered result, i.e. a paragraph of the form "N.&nbsp;&nbsp;"
     * followed by a target="_blank" link.
     */
    private static final String kRegEx = "<p>\\s+\\d+\\.&nbsp;&nbsp;\\s+<a\\s+target=\"_blank\"\\s+href=\"(.*?)\"\\s+onMouseDown=";
    private static Pattern    mRegEx = null;
    
    /**
     * Group 1 is the text after a colon and whitespace inside a span of class mwh_small, up to the
     * closing tag; [^>]*? keeps the text before the colon from crossing a tag end.
     * ExtractResultsFromPage reads the hit count from it.
     */
    private static final String kNoResultsRegEx = "<span\\s+class=\"mwh_small\">[^>]*?\\:\\s+(.*?)</span>";
    private static Pattern    mNoResultsRegEx = null;
    
    private static final String kSEName = "Nigma";
    private static final String kSEURL = "http://nigma.ru";
    
    /**
     * Constructor
     */
    public Nigma()
    {
       // The name registered here is the key the getters below look up, so callers pass "Nigma";
       // both search-in flags are false.
       AddSubSearchEngine(kSEName, kImagePath, "ru", "ru", false, false, kGen); 
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String searchEngine)
    {       
        // Ignores the argument and returns the fixed name.
        return kSEName;
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCategory(java.lang.String)
     */
    public String GetCategory(String searchEngine)
    {
        return (mProperties.get(searchEngine)).getCategory();
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetLanguage(java.lang.String)
     */
    public String[] GetLanguage(String searchEngine)
    {
        return (mProperties.get(searchEngine)).getLanguage();
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetCountry(java.lang.String)
     */
    public String[] GetCountry(String searchEngine)
    {
        return (mProperties.get(searchEngine)).getCountry();
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInCountry(java.lang.String)
     */
    public boolean GetSearchInCountry(String searchEngine)
    {
        return (mProperties.get(searchEngine)).isSearchInCountry();
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSearchInLanguage(java.lang.String)
     */
    public boolean GetSearchInLanguage(String searchEngine)
    {
        return (mProperties.get(searchEngine)).isSearchInLanguage();
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetSubSearchEngineList()
     */
    public ArrayList GetSubSearchEngineList()
    {
        // Built once from the registered image keys and then reused, so a sub-engine registered
        // after the first call would not be listed.
        if (mSubSearchEngineList == null)
        {
            mSubSearchEngineList = new ArrayList();
            Enumeration keys = mImagePaths.keys();
            while(keys.hasMoreElements())
            {
                mSubSearchEngineList.add(keys.nextElement());
            }
        }
        return mSubSearchEngineList;
    }
    
    public URL GetQueryURLForPageN(Query query, int position, String searchEngine) throws MalformedURLException, UnsupportedEncodingException
    {
        URL url = GetQueryURL(query, 0, searchEngine);
        if (url == null)
            return null;
        // Positions 0 and 1 map to the first page, whose URL already carries startpos=0, so
        // nothing is appended.
        if (position <= 1)
            return url;

        String sURL = url.toString();
        // Position 3 gives "&startpos=40". The base URL already ends with "&startpos=0", so the
        // result carries the parameter twice.
        sURL = sURL+"&startpos="+(position-1)*20;
        return new URL(sURL);
        
    }
    
    public int GetPageAproximationForPosition(int position)
    {
        return GetPageAproximationForPosition(position, kDefaultResultsPerPage);
    }
        
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetQueryURL(com.evdevel.awebrank.searchengine.Query, int, java.lang.String)
     */
    public URL GetQueryURL(Query query, int doccount, String selectedEngine) throws MalformedURLException, UnsupportedEncodingException
    {		
        // URLEncoder with UTF-8 turns spaces into "+" and non-ASCII characters into
        // percent-encoded UTF-8 bytes, e.g. "red car" becomes "red+car".
        String theKey = URLEncoder.encode(query.GetName(), GetEncoding());
        // doccount counts pages from zero, so the offset is doccount*20: page 0 gives startpos=0
        // and page 2 gives startpos=40.
        String url = kSEURL + "/index.php?s="+theKey+"&t=web&gl=1"+
                            "&yh=1&ms=1&yn=1&rm=1&av=1&ap=1&nm=1&lang=&startpos="+doccount*20;
        return new URL(url);
    }
    
    /**
     * Retrieves the competition hits from the web page
     *
     * @param tempFileName - The content of the web page
     *
     * @return - The competition hits
     */
    public String ExtractResultsFromPage(String tempFileName, String searchEngine) throws Exception
    {
        Pattern p = GetNoResultsRegExPattern();
        // Stays "0" when the pattern finds nothing, so a page without the count reports zero hits.
        String result = "0";
        Matcher m = p.matcher(tempFileName);
        if (m.find())
            result = GetSearchResults(m.group(1)).replaceAll("&nbsp;","");
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#ExtractURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
    public boolean ExtractURLsFromPage(String tempFileName, ArrayList destFile, String selectedEngine) throws Exception 
    {
        // URLs are appended before the last-page check because IsLastPage receives
        // destFile.size(), which counts every entry in the list, including any the caller put
        // there earlier.
        GetURLsFromPage(tempFileName, destFile, selectedEngine);
        
        // Read the next page URL
        mNextPageURL = GetNext(tempFileName, selectedEngine);

        // Find if this is the last page
        return IsLastPage(destFile.size(), mNextPageURL, selectedEngine, true);
    }	
    	
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String, java.lang.String)
     */
    public String GetNext(String tempFileName, String selectedEngine) throws Exception
    {
        // Always null: pages are reached through computed startpos offsets rather than a link read
        // from the page, so mNextPageURL is set to null after each extraction.
        return null;
    }
	
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
    public void GetURLsFromPage(String tempFileName, ArrayList destFile, String selectedEngine) throws Exception 
    {
        // Hands the result-link pattern and the UTF-8 encoding, together with destFile, to the
        // inherited GetURLs.
        GetURLs(destFile, tempFileName, GetRegExPattern(), GetEncoding());
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#IsLastPage(int, java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int result_count, String next, String selectedEngine, boolean bCheckAOL) throws Exception
    {
        // Ignores the count and the next link; ExtractURLsFromPage passes true, so from there the
        // answer is false and no page is reported as the last one.
        return !bCheckAOL;
    }		
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetName()
     */
    public String GetName()
    {
        return kName;
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImage(java.lang.String)
     */
    public ImageIcon GetImage(String searchEngine)
    {
        // A null name asks for the engine's own icon, cached in the inherited mImage; any other
        // name gets an icon cached per name in mImageObjects, both loaded from the same
        // kImagePath.
        if (searchEngine == null)
        {
            if(mImage == null)
            {
                mImage = GetImageIcon(kImagePath);
            }
            return mImage;
        }
        else
        {
            ImageIcon image = (ImageIcon) mImageObjects.get(searchEngine);
            if (image == null)
            {
                image = GetImageIcon(kImagePath);
                mImageObjects.put(searchEngine, image);
            }
            return image;
        }
    }		
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetEncoding()
     */
    public String GetEncoding()
    {
        // Used both to encode the query in GetQueryURL and as the page encoding handed to GetURLs.
        return "UTF-8"; 		
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetImageName(java.lang.String)
     */
    public String GetImageName(String searchEngine)
    {
        return mImagePaths.get(searchEngine);
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISubmitter#GetSubmissionURL(java.lang.String)
     */
    public String GetSubmissionURL(String searchEngine)
    {
        return "http://www.google.com/addurl/?continue=/addurl";
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISubmitter#GetGroupParent(java.lang.String)
     */
    public String GetGroupParent(String searchEngine)
    {
        // Returns null for "Google" and an empty string for every other name.
        if (searchEngine.equals("Google"))
            return null;
        
        return "";
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISubmitter#GetDescriptionURL(java.lang.String)
     */
    public String GetDescriptionURL(String searchEngine)
    {
        return "google.html";
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISubmitter#GetImageURL(java.lang.String)
     */
    public String GetImageURL(String searchEngine)
    {
        return "google.gif";	
    }
    
    // Method that allocates the regex used and takes care of the compilation
    private Pattern GetRegExPattern()
    {
        // Compiled on first call and kept in a static field, so every instance reuses one Pattern;
        // DOTALL lets .*? cross line breaks in the page text.
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegEx;
    }
    
    
    private Pattern GetNoResultsRegExPattern()
    {
        if (mNoResultsRegEx == null)
            mNoResultsRegEx = Pattern.compile(kNoResultsRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        return mNoResultsRegEx;
    }
}
