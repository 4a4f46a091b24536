package com.evdevel.awebrank.searchengine;

/**
 * An engine with local sub engines, one a place, added by name.
 */
public interface ISearchEngineWithLocalSettings {

	public void AddSearchEngineLocale(String aName, String a1, String a2, String a3, String a4);
}
