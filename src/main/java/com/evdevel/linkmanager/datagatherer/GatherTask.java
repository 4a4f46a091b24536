package com.evdevel.linkmanager.datagatherer;

import com.evdevel.filter.DataFilter;
import com.evdevel.util.DomainParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Exposes the state and the settings of a gathering task.
 */
public interface GatherTask extends DataFilter {

    public ArrayList getLinks();

    public String getLabel();

    /**
     * The return type is Integer, so callers must allow for null.
     */
    Integer getLimit();

    public DomainParser getParser();

    public int getTimeout();

    /**
     * Returns false if the search is running in case-insensitive mode
     */
    public boolean isCaseSensitive();

    public int getDepth();

    public int getWorkerCount();

    public String getHost();

    public HashMap getHeaders();

    /**
     * Returns true if all the links found for the target are
     * fetched and filtered
     */
    public boolean isFinished();

    /**
     * Returns true if the task was canceled
     */
    public boolean isCanceled();

    /**
     * Returns the URL string containing the query (without the actual keyword)
     */
    public String getQueryPrefix();

    /**
     * Returns the number of links found for the current keyword
     * regardless of filtering
     */
    public int getLinkCount();

    /**
     * Returns the site filter of the query
     */
    public String getSiteFilter();

    /**
     * Returns the search keyword or phrase
     */
    public String getKeyword();
}
