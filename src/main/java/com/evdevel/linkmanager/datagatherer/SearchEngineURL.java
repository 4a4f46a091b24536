/*
 * A DataGatherer2 tied to one search engine: only the domain, search term, engine name and proxy
 * settings reach the superclass, the other arguments are fixed, and getSearchEngine returns the
 * engine given here.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.util.ProxySettings;

import java.net.MalformedURLException;

public class SearchEngineURL extends DataGatherer2 {

	private ISearchEngine engine;
	
	public SearchEngineURL(String domain, String searchTerm, String engineName, ProxySettings templateType,ISearchEngine aEngine) throws MalformedURLException {
		super(null, domain, searchTerm, engineName, Integer.valueOf(-1), -1, -1, -1, false, false, templateType, false);
		engine = aEngine; 
	}

	@Override
	public ISearchEngine getSearchEngine() {
		return engine;
	}   

}
