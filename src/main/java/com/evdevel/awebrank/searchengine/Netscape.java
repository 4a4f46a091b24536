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
 This class is used to search Netscape
 */
public class Netscape extends SearchEngine implements
		ISearchEngine, ISearchEngine2, ISearchEnginePageN, ISearchEngineParser, ISubmitter, ISearchEngineResults
{
    /**
     * GetDisplayName takes the text before the first space ("Netscape") as the base engine name,
     * so this value must contain a space unless it starts with one; otherwise substring(0, -1)
     * throws.
     */
    private static final String kName = "Netscape Engines";  // the default display name of the first page of search engines
    
    private static final int kDefaultResultsPerPage = 10;
    
    /**
     * Group 1 is the result link with any "...clickedItemURN=" prefix skipped, ending at the first
     * "&amp;" or the closing quote. The pattern is compiled with DOTALL and CASE_INSENSITIVE.
     */
    private static final String kRegEx =	"<li\\s+about=\"r\\d+\">\\s*(?:<div\\s+class=\"indent\">|<span class=\"mimetype\">[^\"]*?</span>)*<a\\s+class=\"find\"\\s+href=\"(?:\\S*clickedItemURN=)*(.*?)(?:&amp;\\S*|\")\\s+" +
                                         "property=\"f\\:title\"";
    
    private static Pattern    mRegEx = null;
    
    /**
     * Group 1 is the text after "URN=" up to the first "&amp;", so a link without "&amp;" after
     * "URN=" is not matched at all.
     */
    private static final String kRegExFR =	"<a\\s+class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:.*?)URN=(.*?)&amp;[^>]*?\"\\s+property=\"f[:]title\"\\s+>";
    
    
    private static Pattern    mRegExFR = null;
    
    /**
     * The greedy "<html.*" under DOTALL backtracks to the last href that is directly followed by
     * the "nextRes" Next span. Group 1 is the link as written in the page; GetNext prefixes it
     * with kSEURL.
     */
    private static final String   kNextRegEx     = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Next";	
    private static Pattern        mNextRegEx     = null;
    
    private static final String   kNextRegExFR     = "<html.*href=\"(.*?)\">Suivant";
    private static Pattern        mNextRegExFR     = null;
    
    /**
     * This cache is shared by all instances, but every constructor call replaces it with an empty
     * table.
     */
    private static Hashtable      mCompetitionRegEx        = null;	
    
    public static final String kNetscape = "Netscape";
    public static final String kNetscapeFr = "Netscape.fr";    
    private static final String kImagePathNetscape =	"com/evdevel/awebrank/searchengine/netscape.gif";
    
    private static final String kSEURL = "http://search.netscape.com/search/";
    private static final String kSEURLFR = "http://www.netscape.fr/";
    
    /**
     * Constructor
     */
    public Netscape()
    {
        // These names are the keys for the per-engine properties and images. A name containing "."
        // is treated as a country variant by GetDisplayName.
        AddSubSearchEngine(kNetscape, kImagePathNetscape, "en", "us", false, false, kGen);	
        AddSubSearchEngine(kNetscapeFr, "com/evdevel/awebrank/searchengine/fr.gif", "fr", "fr", false, false, kGen);		
        
        mCompetitionRegEx = new Hashtable();
    }
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#GetDisplayName(java.lang.String)
     */
    public String GetDisplayName(String searchEngine)
    {
        String strEngine = null;
        if (kName.startsWith(" "))
            strEngine = kName.substring(1);
        else 
            strEngine = kName.substring(0, kName.indexOf(" "));
        
        String name = searchEngine;
        // Only dotted names are rewritten, e.g. "Netscape.fr" becomes GetDisplayName("Netscape",
        // "fr") with the country registered in the constructor.
        if (name.indexOf(".") != -1)
        {
            name = GetDisplayName(strEngine, GetCountry(name)[0]);
        }
        return name;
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
        // The list is built once, from the image-path keys, so its order is the table's key order,
        // not registration order.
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
        // The first-page URL is built with doccount 0, so this path never depends on mNextPageURL.
        URL url = GetQueryURL(query, 0, searchEngine);
        if (url == null)
            return null;
        
        String sURL = url.toString();
        // Position is used directly as the page number, e.g. position 3 gives
        // "...&query=foo&page=3".
        sURL = sURL+"&page="+position;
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
        // The query is encoded as UTF-8 (ISO-8859-1 for the French engine), so spaces become "+".
        String theKey = URLEncoder.encode(query.GetName(), GetEncoding());
        String url = null;
        
        // For the following pages we use the next page URL read from the
        // previous page
        if (selectedEngine.equals(kNetscape))
        {
            // Later pages reuse the link read by the previous ExtractURLsFromPage call. Pages must
            // therefore be fetched in order, and a null link makes this method fail.
            if (doccount == 0)
                url = kSEURL+"search?invocationType=topsearchbox.webhome&query="+theKey;
            else
                url = mNextPageURL;
        }
        else
        {
            if (doccount == 0)
                url = kSEURLFR+"aol/search?enc=iso&service=WebMondial&query="+URLEncoder.encode(query.GetName(), "ISO-8859-1")+"&p=wf";
            else
                url = mNextPageURL;
        }
        
        // Only "Netscape", in any case, skips this. replaceFirst takes a regular expression, so
        // the dot matches any character.
        if (selectedEngine.compareToIgnoreCase("netscape")!=0) // if we aren't using the default engine name we replace "netscape.com" in the url with the actual engine name
            url = url.replaceFirst("netscape.com", selectedEngine); 
        
        return new URL(url);
    }	
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEngine#ExtractURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
    public boolean ExtractURLsFromPage(String tempFileName, ArrayList destFile, String selectedEngine) throws Exception 
    {
        // The order matters. URLs are collected first, then the next link is stored for
        // GetQueryURL, and only then is the last page decided.
        GetURLsFromPage(tempFileName, destFile, selectedEngine);
        
        // Read the next page URL
        mNextPageURL = GetNext(tempFileName, selectedEngine);

        // Find if this is the last page
        return IsLastPage(destFile.size(), mNextPageURL, selectedEngine, false);
    }
    
       	
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetNext(java.lang.String, java.lang.String)
     */
    public String GetNext(String tempFileName, String selectedEngine) throws Exception
    {		
        // Any name other than "Netscape" is handled as the French engine.
        if (selectedEngine.equals(kNetscape))
            return GetNextWithPrefix(kSEURL, LastPage(tempFileName, GetNextRegExPattern()));
        else
            return GetNextWithPrefix(kSEURLFR, LastPage(tempFileName, GetNextRegExFRPattern()));
    }		
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#GetURLsFromPage(java.lang.String, java.util.ArrayList, java.lang.String)
     */
    public void GetURLsFromPage(String tempFileName, ArrayList destFile, String selectedEngine) throws Exception 
    {
        if (selectedEngine.equals(kNetscape))
            GetURLs(destFile, tempFileName, GetRegExPattern(), GetEncoding());
        else
            GetURLs(destFile, tempFileName, GetRegExFRPattern(), GetEncoding());
    }		
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISearchEnginePageN#IsLastPage(int, java.lang.String, java.lang.String, boolean)
     */
    public boolean IsLastPage(int result_count, String next, String selectedEngine, boolean bCheckAOL) throws Exception
    {
        // bCheckAOL is ignored; only the result count and the next link decide.
        return IsLastPage(result_count, next);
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
        // A null name returns the default Netscape icon. Other names are cached per name, using
        // the path registered for that name.
        if (searchEngine == null)
        {
            if(mImage == null)
            {
                mImage = GetImageIcon(kImagePathNetscape);
            }
            return mImage;
        }
        else
        {
            String imagePath = mImagePaths.get(searchEngine);
            ImageIcon image = (ImageIcon) mImageObjects.get(searchEngine);
            if (image == null)
            {
                image = GetImageIcon(imagePath);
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
        // Every engine except "Google" is grouped under "Google" for submission.
        if (searchEngine.equals("Google"))
            return null;
        
        return "Google";
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISubmitter#GetDescriptionURL(java.lang.String)
     */
    public String GetDescriptionURL(String searchEngine)
    {
        return "netscape.html";
    }
    
    /* (non-Javadoc)
     * @see com.evdevel.awebrank.searchengine.ISubmitter#GetImageURL(java.lang.String)
     */
    public String GetImageURL(String searchEngine) 
    {
        // Any name other than "Netscape" gets the French flag.
        if (searchEngine.equals(kNetscape))
            return "netscape.gif";	
        else
            return "fr.gif";	
    }
    
    // Method that allocates the regex used and takes care of the compilation
    private Pattern GetRegExPattern()
    {
        if (mRegEx == null)
            mRegEx = Pattern.compile(kRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegEx;
    }
    
    // Method that allocates the regex used and takes care of the compilation
    private Pattern GetRegExFRPattern()
    {
        if (mRegExFR == null)
            mRegExFR = Pattern.compile(kRegExFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mRegExFR;
    }
    
    // Method that allocates the regex used to catch the "Next x" hyperlink
    // and takes care of the compilation for it
    private Pattern GetNextRegExPattern()
    {
        if (mNextRegEx == null)
            mNextRegEx = Pattern.compile(kNextRegEx, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNextRegEx;
    }
    
    // Method that allocates the regex used to catch the "Next x" hyperlink
    // and takes care of the compilation for it
    private Pattern GetNextRegExFRPattern()
    {
        if (mNextRegExFR == null)
            mNextRegExFR = Pattern.compile(kNextRegExFR, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return mNextRegExFR;
    }
    
    /**
     * Patterns are compiled once per engine name. Unknown names get null and nothing is cached, so
     * ExtractResultsFromPage answers "0".
     */
    private Pattern GetCompetitionPattern(String searchEngine)
    {
        Pattern pattern = (Pattern) mCompetitionRegEx.get(searchEngine);

        if (pattern == null)
        {
            if (searchEngine.equals(kNetscape))
            {
                // Group 1 is the total shown after "of about", e.g. "1,230" in "Results 1 - 10 of
                // about 1,230".
                pattern = Pattern.compile("Results&nbsp;<b>\\d+</b>\\s+-\\s+<b>\\d+</b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>");
                mCompetitionRegEx.put(kNetscape, pattern);
            }
            else if (searchEngine.equals(kNetscapeFr))
            {
                // The dot in "R.sultats" matches the accented letter in any page encoding. This
                // pattern has no flags, so case must match exactly.
                pattern = Pattern.compile("<div\\s+class=\"webInfo\">R.sultats\\s+&nbsp;\\d+&nbsp;-&nbsp;\\d+&nbsp;sur\\s+un\\s+total\\s+de\\s+&nbsp;(.*?)&nbsp;pour");
                mCompetitionRegEx.put(kNetscapeFr, pattern);
            }						
        }

        return pattern;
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
        // Every miss returns "0": an unknown engine, no match, or an empty number after
        // GetSearchResults.
        Pattern p = GetCompetitionPattern(searchEngine);
        if (p == null)
            return "0";

        Matcher m = p.matcher(tempFileName);
                    
        if (m.find())
        {
            String temp = GetSearchResults(m.group(1));
    
            if ( temp.length() == 0 )
                return "0";
            else
                return temp;
        }
        else
        {		
            return "0";
        }
    }
}
