package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;

/**
 * A maps search whose local results lead to the web pages of the businesses found: the query
 * page lists the results, each result has a page of web sites, and those pages are followed
 * while they have a next page.
 */
public interface IGoogleMapsWebImporter
{
    /**
     * @return the address of the maps query
     */
    public String GetQueryURL(String query);

    /**
     * @return the results of the query page, each an Object[] of the result id, the title and
     * the web site
     */
    public ArrayList GetMapQueryElements(String page);

    /**
     * @return the address of the web sites page of a result id
     */
    public String GetWebSitesURL(String id);

    /**
     * @return the web site URLs listed on a web sites page
     */
    public ArrayList GetDetailWebsites(String page);

    /**
     * @return the address of the next web sites page, or null
     */
    public String GetWebPagesQueryURLNext(String page);

    /**
     * @return the time in milliseconds to wait between two page requests
     */
    public long GetSleepTime();
}
