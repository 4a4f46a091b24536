package com.evdevel.awebrank.searchengine;

/**
 * An engine whose result page tells the number of results.
 */
public interface ISearchEngineResults {

	public String ExtractResultsFromPage(String aSrc, String aSE) throws Exception;
}
