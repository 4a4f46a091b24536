package com.evdevel.linkmanager.searchengine;

/**
 * A search engine that is one of a group; engines of a group share the parent id.
 */
public interface ISearchEngineGroup
{
    public int GetParentId();
}
