package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.util.ProxySettings;

/**
 * Gatherers (pages or referrers, spiders, keywords) should implement this
 * interface to be used in GatherController.
 * 
 *
 */
public interface Gatherer {

	public int getLinkCount();
	public int getMaxPages();
	public String getDomain();
	public Integer getWorkerId();
	public int getDepth();
	public void cancel();
	/**
	 * In PageFetcher and AbstractGatherer, resumeWork() has the same effect as setPaused(false).
	 */
	public void resumeWork();
	public void setPaused(boolean paused);
	public ISearchEngine getSearchEngine();
	public int getWorkerState();
	/**
	 * Gets the referrer data object.
	 * @return the referrer data object.
	 */
	public DataGatherer2 getReferrer();
	public ProxySettings getProxySettings();
	
}
