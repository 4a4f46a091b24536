package com.evdevel.linkmanager.searchengine;

/**
 * A search engine used for prospect searches; it searches either keywords or domains.
 */
public interface IExportProvider
{
    /**
     * @return true if the engine searches domains, false if it searches keywords
     */
    public boolean WorksWithDomains();
}
