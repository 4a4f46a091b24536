package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.project.ProjectActions;
import com.evdevel.util.ProxySettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * This class implements default functionality that is used in most of the
 * cases when the Gatherer interface is used.
 *
 */
public abstract class AbstractGatherer implements Gatherer, Runnable {

	/**
	 * Proxy settings that will be used.
	 */
	protected ProxySettings proxySettings;
	
	
	/**
	 * The scheduler of the worker.
	 */
	protected final GatherController scheduler;
	
	/**
	 * DataRecord that stores info about referrer.
	 */
	protected final DataGatherer2 referrer;
	
	/**
	 * Maximum delay between pages (for links on same referrer) in seconds.
	 */
	protected final int maxDelay;
	
	/**
	 * Minimum delay between pages (for links on same referrer) in seconds.
	 */
	protected final int minDelay;
	
	/**
	 * ArrayList to hold all the links for this worker.
	 */
	protected ArrayList links;
	
	/**
	 * Shows if the worker was cancelled.
	 */
	protected volatile boolean cancelled;
	
	/**
	 * Used to generate random delays between pages.
	 */
	protected Random random;
	
	/**
	 * If the worker (or his scheduler) is suspended the value here is true.
	 */
	protected volatile boolean paused;
	
	/**
	 * Maximum number of pages scanned for each worker.
	 */
	protected int maxPages;
	protected int pageCount;
	
	/**
	 * The application resource bundle.
	 */
	protected final ResourceBundle bundle = Application.getResourceBundle();
	

	
	/**
	 * Depth at which the links will be scanned starting from entry page.
	 */
	protected int depth;
	
	protected int nestingLevel = 0;
	
	/**
	 * Counter for the number of fetched pages.
	 */
	protected int pagesFetched;

	
	protected boolean recursive;
	
	/**
	 * Current state of the gatherer.
	 */
	protected int state;
	
	/**
	 * HashSet that stores the already seen URLs. It is needed because some 
	 * links may be reached by different paths.
	 */
	protected HashSet seenUrls;

	/**
	 * AbstractGatherer constructor.
	 * 
	 * @param scheduler GatherController scheduler
	 * @param maxPages max number of pages
	 * @param minDelay a minimum timeout
	 * @param maxDelay a maximum timeout
	 * @param nestingLevel the deepness of the scan tree
	 * @param recursive the recursive parameter
	 * @param referrer the DataGatherer2 object
	 * @param proxySettings the proxy settings that will be used
	 */
	AbstractGatherer(GatherController scheduler, int maxPages, int minDelay, int maxDelay,
			int nestingLevel,  boolean recursive, DataGatherer2 referrer, ProxySettings proxySettings) {
		this.scheduler = scheduler;
		this.maxPages = maxPages;
		this.maxDelay = maxDelay;
		this.minDelay = minDelay;
		this.referrer = referrer;
		seenUrls = new HashSet();
		random = new Random(System.currentTimeMillis());
		// Stored one deeper than the value passed, so each worker sits one level below its
		// creator.
		this.nestingLevel = nestingLevel + 1;
		links = new ArrayList();	
		this.recursive = recursive;
		this.proxySettings = proxySettings;
	}
	
	public int getDepth() {
		return depth;
	}

	public int getLinkCount() {
		return links.size();
	}

	public ISearchEngine getSearchEngine() {
		return referrer.getSearchEngine();
	}

	public String getDomain() {
		return referrer.getLabel();
	}

	public Integer getWorkerId() {
		return referrer.getLimit();
	}

	public void resumeWork() {
		paused = false;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Used to wait a given number of seconds between queries to one search
	 * engine with one keyword.
	 */
	protected void waitForSchedule() {
		scheduler.setKeyword(referrer.getLabel());
		long startTime = System.currentTimeMillis();
		int delay = 0;
		if (maxDelay != 0 || minDelay != 0) {
			delay = randomInRange(minDelay, maxDelay);
		}
		
		int index = scheduler.findKeywordIndex(referrer.getLabel());

		// No wait happens when there is neither a random delay nor a keyword index.
		if (delay == 0 && index == 0) {
			return;
		}
		long schedule = 0;
		// A nonzero keyword index is added to the start time as milliseconds and replaces the
		// random delay.
		if (index != 0) {
			schedule = startTime + index;
		} else {
			schedule = startTime + delay * 1000;
		}
		scheduler.addWorker(this);
		int counter = 0;
		while(System.currentTimeMillis() < schedule && !cancelled) {
			try {
				Thread.sleep(200);
				
				// 50 sleeps of 200 ms refresh the project view about every 10 seconds while
				// waiting.
				if (++counter == 50) {
					ProjectActions.refresh(null);
					counter = 0;
				}
			} catch (InterruptedException e) {}
		}
		// The search term is set only after an index-based wait.
		if (index != 0) {
			scheduler.setSearchTerm(referrer.getLabel());
		}
		scheduler.removeWorker(this);
	}
	
	public int getWorkerState() {
		return state;
	}
	
	public DataGatherer2 getReferrer() {
		return referrer;
	}

	/**
	 * Result lies in [bottomRange, upperRange]. Equal bounds always return bottomRange.
	 */
	private int randomInRange(int bottomRange, int upperRange) {
		int rand = random.nextInt() % (upperRange - bottomRange + 1);
		if (rand < 0) rand = -rand;
		return rand + bottomRange;
	}
	
	public ProxySettings getProxySettings() {
		return proxySettings;
	}
}
