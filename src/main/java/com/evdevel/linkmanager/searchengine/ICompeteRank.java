package com.evdevel.linkmanager.searchengine;

/**
 * A traffic statistics site: its page for a domain gives the rank, the visits and the unique
 * visitors of the domain.
 */
public interface ICompeteRank
{
    /**
     * @return the address of the statistics page for the domain
     */
    public String GetURL(String domain);

    /**
     * @return the rank read from the page, or -1
     */
    public long GetCompeteRank(StringBuffer page, String domain);

    /**
     * @return the visits read from the page, or -1
     */
    public long GetVisits(StringBuffer page, String domain);

    /**
     * @return the unique visitors read from the page, or -1
     */
    public long GetUniqueVisitors(StringBuffer page, String domain);
}
