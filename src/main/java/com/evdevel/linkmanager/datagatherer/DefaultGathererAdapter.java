/*
 * Gives every GatherTask accessor a neutral result: false for flags, 0 for counts and timeouts,
 * and null for strings, collections, the limit and the parser. A subclass overrides only the
 * values it needs, so any getter it leaves alone still returns null or 0.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.util.DomainParser;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class DefaultGathererAdapter implements GatherTask
{
    /** Creates a new instance of DefaultGathererAdapter */
    public DefaultGathererAdapter()
    {
    }

    public boolean isCanceled()
    {
        return false;
    }

    public int getLinkCount()
    {
        return 0;
    }

    public String getQueryPrefix()
    {
        return null;
    }

    public int getWorkerCount()
    {
        return 0;
    }

    public int getTimeout()
    {
        return 0;
    }

    public boolean isFinished()
    {
        return false;
    }

    public boolean isCaseSensitive()
    {
        return false;
    }

    public int getDepth()
    {
        return 0;
    }

    /**
     * Returns null rather than an empty list, so code that reads links from an adapter that does
     * not override this must check for null first.
     */
    public ArrayList getLinks()
    {
        return null;
    }

    public String getHost()
    {
        return null;
    }

    public HashMap getHeaders()
    {
        return null;
    }

    public String getLabel()
    {
        return null;
    }

    public Integer getLimit()
    {
        return null;
    }

    public DomainParser getParser()
    {
        return null;
    }

    public String getKeyword()
    {
        return null;
    }

    public String getSiteFilter()
    {
        return null;
    }
}
