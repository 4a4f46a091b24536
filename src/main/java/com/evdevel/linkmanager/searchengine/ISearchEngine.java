package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

/**
 * This interface defines the functions every search engine plug-in must support: it builds the
 * query URL for a page of results, reads the result URLs, the next page and the number of results
 * from a result page, and names itself and its sub search engines.
 */
public interface ISearchEngine
{
    /**
     * Returns the link to the next result page, or "" (or null) when there is none.
     */
    public String GetNext(String page, String param) throws Exception;

    /**
     * Adds the result URLs found in the page to urls; unique holds the URLs already found.
     */
    public void GetURLsFromPage(String page, ArrayList urls, HashSet unique, String param) throws Exception;

    /**
     * Returns true if the page is the last result page.
     */
    public boolean IsLastPage(int count, String page, String param, boolean hasNext) throws Exception;

    /**
     * Builds the query URL for the given search string and result page index.
     */
    public URL GetQueryURL(String query, int index, String subEngine)
        throws MalformedURLException, UnsupportedEncodingException;

    /**
     * Builds the query URL with engine specific options.
     */
    public URL GetQueryURL(String query, int index, String subEngine, Object options)
        throws MalformedURLException, UnsupportedEncodingException;

    /**
     * @return the unique name of the search engine
     */
    public String GetName();

    /**
     * @return the icon of the (sub) search engine
     */
    public ImageIcon GetImage(String subEngine);

    public boolean IsUpdateAvailable();

    /**
     * @return the encoding of the result pages
     */
    public String GetEncoding();

    /**
     * @return the number of results the page reports
     */
    public int ExtractResultsFromPage(String page, String param) throws Exception;

    /**
     * @return the names of the sub search engines
     */
    public ArrayList GetSubSearchEngineList();

    /**
     * @return the name shown in the UI for the sub search engine
     */
    public String GetDisplayName(String subEngine);
}
