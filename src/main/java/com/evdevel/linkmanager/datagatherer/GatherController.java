/*
 * Declares what a gathering controller offers its workers: accepting tasks, choosing keyword and
 * search term, registering workers, collecting results, receiving progress, count, failure and
 * error reports, and querying thread count and pause.
 */
package com.evdevel.linkmanager.datagatherer;

import java.util.ArrayList;

public interface GatherController {
	
	public void submitTask(Runnable r);

	public void setKeyword(String keywordName);

	public void addWorker(Gatherer worker);

	public void removeWorker(Gatherer worker);

	public void setSearchTerm(String searchTerm);

	public int findKeywordIndex(String keywordName);

	public void addResults(Gatherer worker, ArrayList results);

	public void clearResults();

	public void reportProgress(Gatherer worker, int depth);

	public void reportCount(Gatherer worker, int count);

	public void reportFailure(Gatherer worker, int code, String url);

	public void recordError(String label, String message);

	public void setThreadCount(int num);

	public int getThreadCount();

	public boolean isPaused();

}
