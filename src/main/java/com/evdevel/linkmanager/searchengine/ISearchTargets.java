package com.evdevel.linkmanager.searchengine;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A search engine that can list the pages it has indexed on a target site.
 */
public interface ISearchTargets
{
    /**
     * @return the query URL for the pages indexed on the target
     */
    public URL GetSearchTargetQuery(String target) throws MalformedURLException;
}
