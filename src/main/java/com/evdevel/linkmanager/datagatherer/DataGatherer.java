/*
 * Runs three gathering passes over a project: search engine queries, spidering of the pages those
 * queries found, and link checking of target URLs. Each start method calls reset and then starts
 * workers. Each start turns pending source ids into pooled DataGatherer2 records, up to
 * maxConnections at a time, and runs one Gatherer per record. Workers report back through
 * synchronized callbacks (addResults, onSpiderFinished, onLinkWorkerFinished), which pass results
 * to the GatherListener and start the next pending record; once nothing is left running, these
 * callbacks either requeue the failed records for another round or finish. In nice mode,
 * per-engine counters, per-engine proxy locks and a background monitor space out search engine
 * requests, while static fields hold the API key rotation and the page limits that all workers
 * read.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.NamedThreadFactory;
import com.evdevel.event.StorageListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.CategoryInfo;
import com.evdevel.linkmanager.db.RankInfo;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ReferrerURLReader;
import com.evdevel.linkmanager.project.TargetReader2;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchEngineGroup;
import com.evdevel.project.TaskProgress;
import com.evdevel.ui.APIPanel;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.archive.crawler.datamodel.Robotstxt;

/**
 * Coordinates the gathering workers of the three gathering steps (search
 * engines, spidering and link checking).
 */
public class DataGatherer implements StorageListener, GatherController {
	/**
	 * Proxy from the application settings, read again by every reset; used when no proxy is taken
	 * from the proxy list, and returned by nextProxy when that list is empty.
	 */
	private ProxySettings defaultProxy;

	// -------------------
	// Application Keys
	// -------------------
	public static final String MAX_CONNEX_KEY = "MaxConnex";
	public static final String RETRY_KEY = "Retry";
	public static final String NICE_TO_SES_KEY = "NiceToSEs";
	public static final String PAUSE_BETWEEN_PAGES_START_KEY = "PauseBetweenPagesStart";
	public static final String PAUSE_BETWEEN_PAGES_KEY = "PauseBetweenPages";
	public static final String KEYWORDS_SLEEP_CHECK_KEY = "KeywordsSleepCheck";
	public static final String KEYWORDS_NUMBER_KEY = "KeywordsNumber";
	public static final String SLEEP_MIN_KEY = "SleepMin";
	/**
	 * The three API switches are read as booleans defaulting to false, both in the constructor and
	 * in reloadSettings; startSearchGathering turns them into the googleEnabled, yahooEnabled and
	 * msnEnabled flags that choose the worker type.
	 */
	public static final String GOOGLE_AJAX_API_KEY = "Datagatherer.UseGoogleAjaxApi";
	public static final String YAHOO_API_KEY = "Datagatherer.UseYahooApi";
	public static final String BING_API_KEY = "Datagatherer.UseBingApi";
	// -------------------
	// Application Values
	// -------------------
	public static final int DEFAULT_MAX_CONNEX = 20;
	public static final int DEFAULT_MAX_CONNEX_ALT = 20;
	public static final int DEFAULT_RETRY = 3;
	public static final boolean DEFAULT_NICE_TO_SES = true;
	public static final int DEFAULT_PAUSE_BETWEEN_PAGES_START = 15;
	public static final int DEFAULT_PAUSE_BETWEEN_PAGES = 25;
	public static final String SEARCH_DEPTH_KEY = "SearchDepth";
	public static final String INDEXED_PAGES_SEARCH_DEPTH_KEY = "IndexedPagesSearchDepth";
	public static final int DEFAULT_SEARCH_DEPTH = 100;
	public static final int DEFAULT_SLEEP_MIN = 5;

	private final int DEFAULT_WORKERS = 20;

	public static boolean debugLogging = false;

	/**
	 * Cached pool built lazily by submitTask; finishGathering shuts it down and nulls it, so a
	 * submitTask after a finished run builds a fresh pool.
	 */
	private ThreadPoolExecutor t;

	/**
	 * Singleton instance
	 */
	private static DataGatherer instance;

	private static Runtime runtime = Runtime.getRuntime();
	private final ResourceBundle bundle = Application.ds();
	/**
	 * Records of the current step keyed by getThreshold. A record is added by a load method and
	 * removed only by completeWorker, discardWorker or reportFailure, so the size counts loaded
	 * and running records together and caps them at maxConnections.
	 */
	private Hashtable workers = new Hashtable();
	/**
	 * Input of the current step; its type (EngineTargetPairs, MergedResultList or IndexedSetView)
	 * decides which load method produces records, since each load method returns false for the
	 * other types.
	 */
	private IndexedSet source;
	/**
	 * Source indices not yet loaded as records: copied from source.getIndices in reset, shrunk by
	 * the load methods, refilled with thresholds of failed records before a retry round, and
	 * nulled by clearResults.
	 */
	private ArrayList pendingIds;
	private HashMap targetsMap;
	/**
	 * Records whose worker ended incomplete in the current round, keyed by threshold so one record
	 * is queued at most once per round.
	 */
	private final Hashtable failedWorkers = new Hashtable();
	/**
	 * Retry rounds started so far. While it is 0 the load methods apply the per-domain worker
	 * limit; once it exceeds retryLimit the next round ending with failures finishes gathering
	 * instead.
	 */
	private int retryCount;
	/**
	 * One HTTP connection pool shared by every worker; in nice mode each host gets a single
	 * connection, otherwise up to maxConnections, with maxConnections as the total in both cases.
	 */
	private MultiThreadedHttpConnectionManager connectionManager = null;
	private int maxConnections;
	private int retryLimit;
	private boolean niceToSearchEngines;
	private int pauseBetweenPages;
	private int pauseBetweenPagesStart;
	private boolean indexedOnly = false;
	/**
	 * Static flag set by addTargetUrl when a spidered link is added to the targets, and cleared by
	 * startSpiderGathering.
	 */
	private static boolean targetsChanged = false;
	private GatherListener listener;
	private boolean stopped = false;
	/**
	 * Volatile because togglePause and isPaused are not synchronized, so worker threads polling
	 * isPaused see the change.
	 */
	private volatile boolean paused = false;
	private Project project;
	private ReferrerURLReader referrerReader;
	private TargetReader2 targetReader;
	public static final int MAX_PERCENT = 100;
	public static final int ERROR_CODE_FAILED = -2;
	public static final int ERROR_CODE_SKIPPED = -3;
	public static final int ERROR_CODE_STOPPED = -4;
	public static final int ERROR_CODE_ABORTED = -5;

	/**
	 * Gatherer objects that are running; created lazily by the start methods and emptied by the
	 * callbacks, requestStopAll and finish. An empty set is one of the conditions for ending a
	 * round.
	 */
	private HashSet activeWorkers;
	private int gatheringMode;

	// -------------------
	// Limits/Timeouts related to NiceToSearchEngines/Keywords
	// -------------------
	private WorkerMonitor monitor;
	/**
	 * Per engine name counters for throttling; null whenever throttling is off, which every method
	 * using it checks first.
	 */
	private HashMap engineCounters;
	private int maxNewFailures;
	/**
	 * Block time for an engine after maxNewFailures failures: the search engine wait time
	 * preference in minutes times 60000.
	 */
	private int blockWaitMillis;
	private boolean googleApiEnabled;

	private boolean rankInSequence;

	private URLAliasManager targetFilter;
	private boolean googleEnabled;
	private boolean yahooEnabled;
	private boolean msnEnabled;
	private int retryWaitMinutes;
	private int blockMinutes;
	/**
	 * Holds whatever setThreadCount stored, returned by getThreadCount; nothing else in this class
	 * reads it.
	 */
	private int progressStep;

	// Step 2 state variables (crawling specific)
	// ------------------------------------------
	private HashSet visitedUrls;
	/**
	 * Robots rules per domain, kept only during step 2. Step 1 nulls it, and step 3 leaves it as
	 * the previous step had it.
	 */
	private Hashtable robotsMap;
	/**
	 * Key lists loaded from the application by each startSearchGathering; the static next*Key
	 * methods walk them.
	 */
	private static ArrayList googleKeys;
	private static ArrayList yahooKeys;
	private static ArrayList bingKeys;

	private HashMap/* Integer, RankInfo */rankInfos;

	/**
	 * -1 means no key has been taken yet in this run; nextGoogleKey increments before reading, so
	 * its first call reads index 0.
	 */
	private static int googleKeyIndex = -1;
	private static APIPanel.GoogleAjaxKey currentGoogleKey;
	private static int yahooKeyIndex = -1;
	private static String currentYahooKey;
	private static int bingKeyIndex = -1;
	private static String currentBingKey;

	/**
	 * Static cache created on first getSharedCache call and emptied by every reset, so one map
	 * serves all workers of a run.
	 */
	private static HashMap sharedCache;

	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;
	public static final int STEP_3 = 3;
	/**
	 * Maps an engine name to the set of proxies a worker holds for that engine, and doubles as the
	 * lock for acquireProxy and releaseProxy.
	 */
	private Hashtable proxyLock = new Hashtable();
	private Vector proxyList;
	/**
	 * Next proxy index for round-robin use outside nice mode; acquireProxy wraps it to 0 once it
	 * reaches the list size.
	 */
	private int roundRobinIndex = 0;
	private ArrayList logEntries = new ArrayList();
	private static boolean rankingEnabled = false;
	/**
	 * Starts at 0 and is incremented before use, so with three proxies nextProxy returns index 1,
	 * then 2, then 0.
	 */
	private int proxyIndex;
	/**
	 * A negative value means no page cap: addResults then treats any unfinished record as
	 * incomplete, and updateProgress divides by the record's timeout instead.
	 */
	private static int maxPagesPerSearch;
	private static int maxIndexedPagesPerSearch;
	private int searchDepth;
	private int indexedPagesSearchDepth;
	private boolean bingEnabled;
	private static boolean deepCrawl;
	private boolean yahooApiEnabled;
	/**
	 * False while startWorkersStep1 launches its batch and true afterwards; each search worker
	 * receives the current value in its constructor.
	 */
	private boolean startingWorkers;

	/**
	 * Runs the task in the gatherer's thread pool
	 * 
	 * @param r
	 */
	public void submitTask(Runnable r) {
		// Lazy creation keeps a thread pool from existing until some task needs one.
		if (t == null)
			t = (ThreadPoolExecutor) Executors
					.newCachedThreadPool(new NamedThreadFactory(
							"dg.poolthread"));
		t.submit(r);
	}

	/**
	 * Returns the singleton instance of DataGatherer
	 * 
	 * @param project
	 * 
	 * @return DataGatherer
	 */
	public static DataGatherer getInstance(Project project) {
		// Not synchronized; later calls return the first instance and ignore their project
		// argument.
		if (instance == null)
			instance = new DataGatherer(project);
		return instance;
	}

	/**
	 * Starts step 1: gathering from search engines
	 * 
	 * @param searchInfoList
	 * @param deepCrawl
	 * @param targetFilter
	 * @param proxyList
	 */
	public void startSearchGathering(EngineTargetPairs searchInfoList,
			boolean deepCrawl, URLAliasManager targetFilter, Vector proxyList) {
		// The status text is set before reset so the listener shows the step while workers are
		// loaded.
		setStatus(Message.Arg(bundle, "gathering1"));
		this.proxyList = proxyList;
		googleKeys = Application.GetGoogleAjaxApiKeys();
		yahooKeys = Application.GetYahooApiKeys();
		bingKeys = Application.GetBingApiKeys();
		this.targetFilter = targetFilter;
		DataGatherer.deepCrawl = deepCrawl;
		// These three values reach EngineCounter.reset: retryWaitMinutes becomes maxRetries,
		// blockMinutes times 60000 becomes waitMillis, and rankInSequence is copied as is.
		this.retryWaitMinutes = PerformancePrefs.getKeywordsNumber();
		this.blockMinutes = PerformancePrefs.getSleepMin();
		this.rankInSequence = PerformancePrefs.isKeywordsSleepCheck();
		// reset must come before the key and throttling setup, since it replaces source and
		// pendingIds, which startWorkersStep1 then reads.
		reset(STEP_1, searchInfoList);
		// Each API is enabled only when its preference is on, and its key index goes back to -1 so
		// rotation restarts from the first key of the freshly loaded list.
		if (googleApiEnabled) {
			setGoogleEnabled(true);
			googleKeyIndex = -1;
			currentGoogleKey = null;
		} else
			setGoogleEnabled(false);
		if (yahooApiEnabled) {
			setYahooEnabled(true);
			yahooKeyIndex = -1;
			currentYahooKey = null;
		} else
			setYahooEnabled(false);
		if (this.bingEnabled) {
			setMsnEnabled(true);
			bingKeyIndex = -1;
			currentBingKey = null;
		} else
			setMsnEnabled(false);
		// Because && binds tighter than ||, this reads (!waiting && !sleepCheck) || !nice; for
		// example with nice on, waiting off and sleep check on, counters are created with the wait
		// time and failure limit.
		if (!PerformancePrefs.isUseSearchEnginesWaiting()
				&& !PerformancePrefs.isKeywordsSleepCheck()
				|| !this.niceToSearchEngines) {
			this.blockWaitMillis = 0;
			this.maxNewFailures = 0;
			this.engineCounters = null;
		} else {
			this.engineCounters = new HashMap();
			this.blockWaitMillis = 60000 * PerformancePrefs
					.getSearchEngineWaitTime();
			this.maxNewFailures = PerformancePrefs
					.getSearchEngineFailedNumber();
		}
		// Launches up to maxConnections search workers; the rest start one by one as addResults
		// handles each finished worker.
		startWorkersStep1();
	}

	/**
	 * Starts step 3: checking the links of the given target URLs
	 * 
	 * @param targetUrls
	 *            IDs of target_urls to check
	 * @param targetFilter
	 */
	public void startLinkGathering(IndexedSetView targetUrls,
			URLAliasManager targetFilter) {
		setStatus(Message.Arg(bundle, "gathering3"));
		this.targetFilter = targetFilter;
		reset(STEP_3, targetUrls);
		// Same throttling setup as step 1, so link checking shares the nice mode counters and
		// limits.
		if (!PerformancePrefs.isUseSearchEnginesWaiting()
				&& !PerformancePrefs.isKeywordsSleepCheck()
				|| !this.niceToSearchEngines) {
			this.blockWaitMillis = 0;
			this.maxNewFailures = 0;
			this.engineCounters = null;
		} else {
			this.engineCounters = new HashMap();
			this.blockWaitMillis = 60000 * PerformancePrefs
					.getSearchEngineWaitTime();
			this.maxNewFailures = PerformancePrefs
					.getSearchEngineFailedNumber();
		}
		// Starts a single worker; each onLinkWorkerFinished starts the next one, and the batch
		// start startWorkersStep3 is used only when a retry round begins.
		startNextStep3Worker();
	}

	/**
	 * Starts step 2: spidering the results of step 1
	 * 
	 * @param results
	 * @param targetMap
	 * @param rankInfos
	 * @param indexedOnly
	 * @param deepCrawl
	 * @param targetFilter
	 * @param proxyList
	 */
	public void startSpiderGathering(MergedResultList results,
			HashMap targetMap, HashMap rankInfos, boolean indexedOnly,
			boolean deepCrawl, URLAliasManager targetFilter, Vector proxyList) {
		setStatus(Message.Arg(bundle, "gathering2"));
		this.proxyList = proxyList;
		this.targetFilter = targetFilter;
		DataGatherer.deepCrawl = deepCrawl;
		// reset runs first, and the step 2 fields are set after it, as reset does not touch
		// targetsMap, rankInfos or indexedOnly.
		reset(STEP_2, results);
		this.targetsMap = targetMap;
		this.rankInfos = rankInfos;
		this.indexedOnly = indexedOnly;
		// Cleared so hasTargetsChanged reports only links added during this spidering run.
		DataGatherer.targetsChanged = false;
		startWorkersStep2();
	}

	/**
	 * Prepares a step: takes the new source, fetches the worker pool and default proxy, and clears
	 * the maps, progress counters, flags and retry count, so nothing carries over from the
	 * previous run.
	 */
	private void reset(int gatheringMode, IndexedSet source) {
		this.source = source;
		// A copy, so the load methods can shrink it without touching the source's own index list.
		pendingIds = new ArrayList(this.source.getIndices());
		this.workerFactory = GathererPool.getInstance();
		defaultProxy = AbstractApplication.GetDefaultProxySettings();
		this.workers = new Hashtable();
		if (DataGatherer.sharedCache != null)
			DataGatherer.sharedCache.clear();
		if (activeWorkers != null)
			activeWorkers.clear();
		// totalSteps is the denominator of every progress percentage; for example 8 source items
		// make each finished item worth 12.5 percent.
		this.totalSteps = source.size();
		this.gatheringMode = gatheringMode;
		stopped = false;
		paused = false;
		progressTotal = 0;
		retryCount = 0;
		currentStep = 0;// target_url iterator
		// Only step 2 crawls pages, so only it gets a visited set and robots map; step 1 drops
		// them and step 3 leaves them as they were.
		if (this.gatheringMode == STEP_1) {
			visitedUrls = null;
			robotsMap = null;
			TaskProgress.beginSearch(this.totalSteps);
		} else if (this.gatheringMode == STEP_2) {
			this.visitedUrls = new HashSet();
			this.robotsMap = new Hashtable();
			TaskProgress.beginCrawl(this.totalSteps);
		}
		this.failedWorkers.clear();
	}

	// ------------------------
	// VisitedURLs methods
	// ------------------------
	/**
	 * @param url
	 * @return true if the URL was not visited before (only while crawling)
	 */
	public boolean addVisitedUrl(String url) {
		// Outside crawling this returns false, the same answer as for an already visited URL.
		if (this.visitedUrls != null )
			return visitedUrls.add(url);
		return false;
	}

	/**
	 * @param domain
	 *            'www.domain.com'
	 */
	public boolean hasRobotsEntry(String domain) {
		// Without a robots map every domain counts as already having an entry.
		if(robotsMap == null) return true;
		return robotsMap.keySet().contains(domain);
	}

	/**
	 * @param domain
	 * @param t
	 */
	public void putRobotsEntry(String domain, Robotstxt t) {
		if (robotsMap == null)
			return;
		robotsMap.put(domain, t);
	}

	/**
	 * @param domain
	 * @param localPath
	 */
	public boolean isDisallowedByRobots(String domain, String localPath) {
		// Outside step 2 no path is disallowed; inside it the stored Robotstxt for the domain,
		// possibly null, goes to WebUtils.
		if (robotsMap != null)
			return WebUtils.DoNotAllowSpiderPath(
					(Robotstxt) robotsMap.get(domain), localPath);
		return false;
	}

	/**
	 * @param urlKey
	 * @return rank info for an URL
	 */
	public RankInfo getRankInfo(Integer urlKey) {
		// rankInfos is the map handed in by startSpiderGathering, so these accessors read and
		// write the caller's own map.
		return (RankInfo) rankInfos.get(urlKey);
	}

	/**
	 * @param urlKey
	 * @param ranks
	 */
	public void putRankInfo(Integer urlKey, RankInfo ranks) {
		rankInfos.put(urlKey, ranks);
	}

	public HashMap getRankInfos() {
		return rankInfos;
	}

	/**
	 * @return the ranks read while spidering, by URL id (the rank infos)
	 */
	public HashMap getResults() {
		// Returns the same map object as getRankInfos.
		return getRankInfos();
	}

	/**
	 * @return the target links found while spidering, by host
	 */
	public HashMap getResultMap() {
		return targetsMap;
	}

	/**
	 * Ends the update: the pending ids and the pooled workers are let go.
	 */
	public void release() {
		// Resets the worker pool and drops pendingIds; running workers are not cancelled here.
		clearResults();
	}

	/**
	 * @return the search depth preference
	 */
	public int getSearchDepth() {
		return this.searchDepth;
	}

	public static void setMaxPagesPerSearch(int j) {
		DataGatherer.maxPagesPerSearch = j;
	}

	public static int getMaxPagesPerSearch() {
		return DataGatherer.maxPagesPerSearch;
	}

	/**
	 * @return the indexed pages search depth preference
	 */
	public int getIndexedPagesSearchDepth() {
		return this.indexedPagesSearchDepth;
	}

	public static void setMaxIndexedPagesPerSearch(int j) {
		DataGatherer.maxIndexedPagesPerSearch = j;
	}

	public static int getMaxIndexedPagesPerSearch() {
		return DataGatherer.maxIndexedPagesPerSearch;
	}

	/**
	 * Called by multiple worker threads (synced)
	 * 
	 * @param worker
	 * @param urls
	 */
	synchronized public void addResults(Gatherer worker, ArrayList urls) {
		// Step 1 completion callback. It stores the worker's URLs in its record, decides whether
		// the query finished, reports progress, and then either starts the next worker, finishes,
		// or begins a retry round. It is synchronized with the other callbacks, so only one runs
		// at a time.
		StringBuffer sb = new StringBuffer("Worker finished: ");
		sb.append(worker.getDomain());
		sb.append(" and target ID ");
		sb.append(worker.getWorkerId());
		AbstractApplication.a(Level.FINE, sb.toString());
		// The record gets the URLs and the worker's depth before the completeness check reads
		// hasFinished.
		DataGatherer2 current = worker.getReferrer();
		current.markPaused();
		current.setResult(urls);
		current.setCount(worker.getDepth());
		current.getProgressCount();
		int threadCount = 0;
		// The proxy is freed first so that the next search worker for this engine can acquire it.
		releaseProxy(worker.getDomain(), worker.getProxySettings());
		boolean isIncompleteSERequest = false;
		// A record already finished is never incomplete. Otherwise, with a cap of 100, 40 URLs on
		// an unfinished record is incomplete and 100 URLs is complete; with a negative cap only
		// hasFinished decides.
		if (!worker.getReferrer().isFinished()) {
			if (maxPagesPerSearch < 0) {
				isIncompleteSERequest = !current.hasFinished();
			} else {
				isIncompleteSERequest = (maxPagesPerSearch > urls.size() && !current
						.hasFinished());
			}
		}
		// Incomplete records are marked running with progress 0 and discarded through
		// onWorkerError; complete ones go through completeWorker and are stored by the listener.
		if (isIncompleteSERequest) {
			current.setRunning(true);
			current.setProgress(0);
			discardWorker(current);
		} else {
			completeWorker(current);
		}
		// Runs after the running flag is set, so updateProgress subtracts for incomplete records
		// and adds for complete ones.
		updateProgress(current, urls.size());
		if (isIncompleteSERequest) {
			String msg = new MessageFormat(
					"Worker failed for search engine {0} and query {1}")
					.format(new Object[] { current.getLabel(),
							current.getLimit() });
			AbstractApplication.a(Level.FINE, msg);
			// Records whose getLinkCount returns 4 are neither queued for retry nor counted
			// against their engine.
			if (current.getLinkCount() != 4)
			{
				failedWorkers.put(current.getThreshold(), current);
				// Failures count only while the engine is not blocked. For example, with
				// maxNewFailures 3 and a 5 minute wait, the third failure blocks the engine for
				// 300000 ms; the counter exists because loadSearchEngineWorkers adds one per
				// engine while counters are on.
				if (this.engineCounters != null) {
					String seName = current.getLabel();
					DataGatherer.EngineCounter ec = (EngineCounter) this.engineCounters
							.get(seName);
					if (ec.blockedUntil == 0)
						ec.newFailures++;
					if (ec.newFailures == maxNewFailures)
						ec.blockedUntil = new Date().getTime()
								+ blockWaitMillis;
				}
			}
		}
		// An item counts as done unless it will be retried; after the retry limit is passed, even
		// failed items count as done.
		if (!isIncompleteSERequest || retryCount > retryLimit) {
			TaskProgress.searchItemDone();
		} else {
			TaskProgress.refresh(null);
		}
		// After requestStopAll the active set is already cleared and finishGathering has run, so
		// nothing more is done.
		if (stopped)
			return;
		this.activeWorkers.remove(worker);
		// A round ends only when no worker could be started, none is running and no record is
		// still waiting to start.
		boolean pushWorker = this.startNextSearchWorker();
		if (stopped || pushWorker || this.activeWorkers.size() != 0
				|| hasActiveWorker())
			return;
		if (failedWorkers.size() == 0) {
			finishGathering();
			return;
		}
		workers.clear();
		// The failed records are copied and the map cleared so the next round collects its own
		// failures.
		ArrayList workersToRetry = new ArrayList(failedWorkers.values());
		failedWorkers.clear();
		// Check retry count
		if (retryCount++ > retryLimit || stopped) {
			finishGathering();
			return;
		}
		Iterator itr = workersToRetry.iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			// Each record is reset and its threshold requeued as a pending id, which the next load
			// reads as a source index.
			wr.reset();
			this.pendingIds.add(wr.getThreshold());
		}
		if (this.activeWorkers != null)
			this.activeWorkers.clear();
		if (stopped) {
			finishGathering();
		} else {
			AbstractApplication.a(Level.FINE,
					"Restarting workers because some updates failed!");
			// The batch start refills up to maxConnections workers for the retry round.
			startWorkersStep1();
		}
	}

	/** Whether links to a target on the referrer's own domain are left out (the open project's preference). */
	public static boolean isSkipSelfLinks() {
		// Without an open project or storage, self links are skipped; the stored setting also
		// defaults to true.
		com.evdevel.linkmanager.project.Project project = com.evdevel.linkmanager.project.Project.getCurrent();
		return project == null || project.getStorage() == null
				|| project.getStorage().getBooleanSetting("ProjectPreferences.ExcludeOnsiteLinks", true);
	}

	public static boolean isDeepCrawl() {
		return deepCrawl;
	}

	/**
	 * Called by multiple worker threads (synchronized)
	 * 
	 * @param worker
	 * @param links
	 * @param isIncompleteCrawl
	 * @param localCount
	 * @param pageTitle
	 */
	synchronized public void onSpiderFinished(SpiderWorker worker,
			java.util.HashMap links, boolean isIncompleteCrawl, int localCount,
			String pageTitle) {
		// Checked before the record is touched, so nothing from a stopped run reaches the
		// listener.
		if (stopped)
			return;
		AbstractApplication.a(Level.CONFIG, Message.Arg(bundle, "got1", Integer
				.valueOf(links.size()), worker.getWorkerId()));
		DataGatherer2 current = worker.getReferrer();
		current.markPaused();
		current.setCounter(localCount);
		current.setResult(links);
		// A missing page title is stored as an empty string, never null.
		if (pageTitle != null) {
			current.setTitle(pageTitle);
		} else
			current.setTitle("");
		// An incomplete crawl is discarded as running; a complete one is stored through the
		// listener and also advances the step counter.
		if (isIncompleteCrawl) {
			current.setRunning(true);
			discardWorker(current);
		} else {
			completeWorker(current);
			reportWorkerProgress(current);
		}
		if (isIncompleteCrawl) {
			String msg = new MessageFormat(
					"Worker failed for URL {0}")
					.format(new Object[] { current.getLimit() });
			AbstractApplication.a(Level.FINE, msg);
			failedWorkers.put(current.getThreshold(), current);
		}
		activeWorkers.remove(worker);
		// As in step 1, a failed page is counted as done only once retries are exhausted.
		if (!isIncompleteCrawl || retryCount > retryLimit) {
			TaskProgress.crawlItemDone();
		} else {
			TaskProgress.refresh(null);
		}
		// Follow-up workers are created with recursive true, while the batch start of a round uses
		// false.
		boolean pushWorker = this.startNextSpiderWorker();
		// Unlike step 1, the round ends here without checking for records that are loaded but not
		// yet started.
		if (stopped || pushWorker || this.activeWorkers.size() != 0)
			return;
		if (failedWorkers.size() == 0) {
			finishGathering();
			return;
		}
		workers.clear();
		ArrayList retryList = new ArrayList(failedWorkers.values());
		failedWorkers.clear();
		/**
		 * Check retry count
		 */
		if (retryCount++ > retryLimit || stopped) {
			finishGathering();
			return;
		}
		Iterator itr = retryList.iterator();
		while (itr.hasNext()) {
			DataGatherer2 dw = (DataGatherer2) itr.next();
			dw.reset();
			this.pendingIds.add(dw.getThreshold());
		}
		if (this.activeWorkers != null)
			this.activeWorkers.clear();
		if (stopped) {
			finishGathering();
		} else {
			AbstractApplication.a(Level.FINE,
					"Restarting workers because some updates failed!");
			// A retry round starts its batch through startWorkersStep2, so retried pages again get
			// non-recursive workers.
			startWorkersStep2();
		}
	}

	/**
	 * Called by multiple worker threads (synchronized)
	 * 
	 * @param worker
	 * @param results
	 * @param failed
	 *            true if page needs to be retried
	 * @param localCount
	 */
	synchronized public void onLinkWorkerFinished(PageFetcher worker,
			ArrayList results, boolean failed, int localCount) {
		// Step 3 completion callback. It mirrors onSpiderFinished but does not update
		// TaskProgress, and it starts follow-up workers through startNextStep3Worker.
		if (stopped)
			return;
		DataGatherer2 current = worker.getReferrer();
		current.markPaused();
		current.setCounter(localCount);
		current.setResult(results);
		if (failed) {
			current.setRunning(true);
			discardWorker(current);
		} else {
			completeWorker(current);
			reportWorkerProgress(current);
		}
		if (failed) {
			String msg = new MessageFormat(
					"Worker failed for URL {0}")
					.format(new Object[] { current.getLimit() });
			AbstractApplication.a(Level.FINE, msg);
			// failed means the page needs another try, so the record joins the next retry round.
			failedWorkers.put(current.getThreshold(), current);
		}
		activeWorkers.remove(worker);
		boolean pushWorker = this.startNextStep3Worker();
		if (stopped || pushWorker || this.activeWorkers.size() != 0)
			return;
		if (failedWorkers.size() == 0) {
			finishGathering();
			return;
		}
		workers.clear();
		ArrayList workersToRetry = new ArrayList(failedWorkers.values());
		failedWorkers.clear();
		/**
		 * Check retry count
		 */
		if (retryCount++ > retryLimit || stopped) {
			finishGathering();
			return;
		}
		Iterator itr = workersToRetry.iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			wr.reset();
			this.pendingIds.add(wr.getThreshold());
		}
		if (this.activeWorkers != null)
			this.activeWorkers.clear();
		if (stopped) {
			finishGathering();
		} else {
			AbstractApplication.a(Level.FINE,
					"Restarting workers because some updates failed!");
			startWorkersStep3();
		}
	}

	/**
	 * Intentionally empty; starting a link worker needs no bookkeeping here.
	 */
	public void onLinkWorkerStarted(PageFetcher worker) {
		return;
	}

	/**
	 * All worker threads should stop on notification
	 */
	synchronized public void requestStopAll() {
		// stopped is set before cancelling so that callbacks arriving from cancelled workers
		// return early.
		this.stopped = true;
		setStatus(Message.Arg(bundle, "stopping"));
		if (activeWorkers != null) {
			Iterator i = activeWorkers.iterator();
			while (i.hasNext()) {
				Gatherer gatherer = (Gatherer) i.next();
				gatherer.cancel();
			}
			activeWorkers.clear();
		}
		// finish runs even when no worker was active, so the listener always receives its end
		// callback.
		finishGathering();
	}

	public boolean isStopped() {
		return stopped;
	}

	synchronized public void addWorker(Gatherer worker) {
		// Marks the worker's record running and pushes its state to the listener; removeWorker
		// below does the same with running false.
		DataGatherer2 d = worker.getReferrer();
		if (d != null) {
			d.setRunning(true);
			reportWorkerResult(d);
		}
	}

	/**
	 * @param worker
	 */
	synchronized public void removeWorker(Gatherer worker) {
		DataGatherer2 d = worker.getReferrer();
		if (d != null) {
			d.setRunning(false);
			reportWorkerResult(d);
		}
	}

	/**
	 * Rotates through the Google keys for all workers. A caller passes the key that failed; if
	 * another worker already moved on (previous differs from current), the current key is returned
	 * without advancing. With keys A and B: null gives A, A gives B, A again gives B, and B gives
	 * null. After the list is used up, currentGoogleKey stays B, so a later null call still
	 * returns B. It locks on the class, not on the instance.
	 */
	synchronized public static APIPanel.GoogleAjaxKey nextGoogleKey(
			APIPanel.GoogleAjaxKey previous) {
		APIPanel.GoogleAjaxKey key = null;
		if (previous != null && currentGoogleKey != null
				&& !previous.equals(currentGoogleKey))
			return currentGoogleKey;
		if (previous == null && currentGoogleKey != null)
			return currentGoogleKey;
		googleKeyIndex++;
		if (googleKeyIndex >= googleKeys.size())
			return null;
		key = (APIPanel.GoogleAjaxKey) googleKeys.get(googleKeyIndex);
		currentGoogleKey = key;
		return key;
	}

	/**
	 * Same rotation as nextGoogleKey, but an exhausted list returns the string API_KEY_NOT_FOUND
	 * instead of null.
	 */
	synchronized public static String nextYahooKey(String previous) {
		String key = null;
		if (previous != null && currentYahooKey != null
				&& !previous.equals(currentYahooKey))
			return currentYahooKey;
		if (previous == null && currentYahooKey != null)
			return currentYahooKey;
		yahooKeyIndex++;
		if (yahooKeyIndex >= yahooKeys.size())
			return "API_KEY_NOT_FOUND";
		key = (String) yahooKeys.get(yahooKeyIndex);
		currentYahooKey = key;
		return key;
	}

	/**
	 * Same rotation as nextGoogleKey; an exhausted list returns null.
	 */
	synchronized public static String nextBingKey(String previous) {
		String key = null;
		if (previous != null && currentBingKey != null
				&& !previous.equals(currentBingKey))
			return currentBingKey;
		if (previous == null && currentBingKey != null)
			return currentBingKey;
		bingKeyIndex++;
		if (bingKeyIndex >= bingKeys.size())
			return null;
		key = (String) bingKeys.get(bingKeyIndex);
		currentBingKey = key;
		return key;
	}

	public HashMap getCounters() {
		return this.engineCounters;
	}

	/**
	 * The status text follows the paused field, while the workers receive the argument;
	 * togglePause passes that same field.
	 */
	synchronized public void applyPauseState(boolean isPaused) {
		String statusText = null;
		if (this.paused) {
			statusText = Message.Arg(this.bundle, "pause");
		} else if (this.gatheringMode == STEP_1)
			statusText = Message.Arg(bundle, "gathering1");
		else if (this.gatheringMode == STEP_2)
			statusText = Message.Arg(bundle, "gathering2");
		else if (this.gatheringMode == STEP_3)
			statusText = Message.Arg(bundle, "gathering3");
		this.setStatus(statusText);
		if (activeWorkers == null)
			return;
		Iterator i = this.activeWorkers.iterator();
		while (i.hasNext()) {
			Gatherer w = (Gatherer) i.next();
			if (w != null)
				w.setPaused(isPaused);
		}
	}

	public void setStatus(String text) {
		if (listener == null)
			return;
		listener.onStatusMessage(text);
	}

	/**
	 * Calls the private overload that removes the record from workers, then reports it through
	 * onWorkerError and returns it to the pool, in that order.
	 */
	public void discardWorker(DataGatherer2 worker) {
		removeWorker(worker);
		if (listener != null)
			listener.onWorkerError(worker);
		releaseWorker(worker);
	}

	/**
	 * reportWorkerProgress: advances the step counter for a finished worker
	 * 
	 * @param worker
	 */
	public void reportWorkerProgress(DataGatherer2 worker) {
		// Progress is (currentStep + 1) times 100 / totalSteps; for example step 3 of 8 reports
		// 50.0 and step number 4. The counter never goes past totalSteps.
		if (listener == null)
			return;
		if (worker == null)
			return;
		double progress = (currentStep + 1) * (100.0 / totalSteps);
		listener.onProgressChanged(progress, currentStep + 1);
		if (currentStep < totalSteps) {
			currentStep++;
		}
	}

	/**
	 * progressReportSkip:
	 * 
	 * @param worker
	 */
	public void reportWorkerSkip(DataGatherer2 worker) {
		// Same arithmetic as reportWorkerProgress, for a skipped item.
		if (listener == null)
			return;
		if (worker == null)
			return;
		double progress = (currentStep + 1) * (100.0 / totalSteps);
		listener.onProgressChanged(progress, currentStep + 1);
		if (currentStep < totalSteps) {
			currentStep++;
		}
	}

	synchronized public void completeWorker(DataGatherer2 worker) {
		removeWorker(worker);
		// the project stores a worker's results with the updater of the step: step 1 in
		// onWorkerFinished, step 2 in onWorkerStarted, step 3 in onWorkerError
		if (this.listener != null && worker != null)
			if (this.gatheringMode == STEP_1) {
				listener.onWorkerFinished(worker);
			} else if (this.gatheringMode == STEP_2) {
				listener.onWorkerStarted(worker);
			} else
				listener.onWorkerError(worker);
		// The record is cleared and pooled only after the listener has taken its results.
		releaseWorker(worker);
	}

	/**
	 * All gathering modes
	 */
	private double progressTotal;
	/**
	 * Items already finished; advanced by the progress methods and capped at totalSteps.
	 */
	private int currentStep;
	private int totalSteps;
	/**
	 * Pool that supplies records through obtain and takes them back through release.
	 */
	private GathererPool workerFactory;

	/**
	 * Adds one item's share to progressTotal. With a cap of 50 and 20 results, inc is 0.6: a
	 * finished record adds 0.6, and a running (incomplete) one adds -0.4. Without a cap, timeout 0
	 * or -1 gives inc 1, and a timeout of 2000 is cut to 1000, so 250 results give inc 0.75.
	 */
	synchronized public void updateProgress(DataGatherer2 worker, int resultCount) {
		if (listener == null)
			return;
		if (worker == null)
			return;
		double inc = 0;
		if(DataGatherer.maxPagesPerSearch < 0) {
			int timeout = worker.getTimeout();
			if(timeout == 0 || timeout == -1) {
				inc = 1;
			} else { // enforce 1000 page limit
				if(timeout > 1000) {
					timeout = 1000;
				}
				inc = 1 - ((double) resultCount / timeout);
			}
		} else
			inc = 1 - ((double) resultCount / DataGatherer.maxPagesPerSearch);
		if (!worker.isRunning())
			progressTotal += inc;
		else {
			progressTotal += -(1 - inc);
		}
		double progress = progressTotal * MAX_PERCENT / totalSteps;
		int stepNumber = 0;
		// Only a finished record counts as a completed step; an incomplete one keeps the current
		// step number.
		if (!worker.isRunning()) {
			stepNumber = currentStep + 1;
		} else {
			stepNumber = currentStep;
		}
		listener.onProgressChanged(progress, stepNumber);
		if (currentStep < totalSteps && !worker.isRunning()) {
			currentStep++;
		}
	}

	/**
	 * Adds the worker's state divided by its cap after each partial report. For example state 10
	 * with a cap of 50 adds 0.2. Here a cap of 0 also takes the depth branch, and a depth of 0 or
	 * -1 adds nothing.
	 */
	synchronized public void updateProgressFromWorker(Gatherer worker) {
		if (listener == null)
			return;
		if (maxPagesPerSearch <= 0) {
			int timeout = worker.getDepth();
			if (timeout == 0 || timeout == -1) {
				return;
			}
			if (timeout > 1000) {
				timeout = 1000;
			}
			progressTotal += (double) worker.getWorkerState() / timeout;
		} else
			progressTotal += (double) worker.getWorkerState() / maxPagesPerSearch;
		double progress = progressTotal * MAX_PERCENT / totalSteps;
		listener.onProgressChanged(progress, currentStep);
	}

	/**
	 * Spider records, which have no search engine, report progress from the step counter. Search
	 * records report progressTotal and also push it to TaskProgress as a byte percent.
	 */
	synchronized public void reportWorkerResult(DataGatherer2 worker) {
		if (listener == null)
			return;
		double progress = 0;
		if (worker.getSearchEngine() == null) {// spider
			progress = ((double) currentStep * (double) MAX_PERCENT / (double) totalSteps);
		} else {
			progress = progressTotal * MAX_PERCENT / totalSteps;
			TaskProgress.setPercent((byte) progress);
			TaskProgress.setFinished(null, false);
		}
		listener.onCookieUpdated(worker, progress, currentStep);
	}

	/**
	 * In step 1 the task is forced to 100 percent and finished before the listener is checked, so
	 * TaskProgress completes even without a listener.
	 */
	synchronized public void finish() {
		if (gatheringMode == STEP_1) {
			TaskProgress.setPercent((byte) MAX_PERCENT);
			TaskProgress.setFinished(null, true);
		}
		if (listener == null)
			return;
		listener.onResultsAdded(currentStep);
		// Each step ends through its own listener callback, passing whether the run was stopped.
		if (gatheringMode == STEP_1) {
			listener.onPausedChanged(stopped);
		} else if (gatheringMode == STEP_2) {
			listener.onCompleted(stopped);
			TaskProgress.setFinished(null, true);
		} else
			listener.onStoppedChanged(stopped);
		activeWorkers.clear();
	}

	/**
	 * @param threadCount
	 */
	public void setThreadCount(int threadCount) {
		// Stored in progressStep and read back by getThreadCount; nothing else in this class reads
		// it.
		this.progressStep = threadCount;
	}

	public void togglePause() {
		this.paused = !this.paused;
		applyPauseState(this.paused);
	}

	public boolean isPaused2() {
		return this.paused;
	}

	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * @return int
	 */
	public int getThreadCount() {
		return this.progressStep;
	}

	// -----------------
	// Worker callbacks
	// -----------------
	/**
	 * Called by workers to update their counts
	 * 
	 * @param worker
	 * @param currentCount
	 */
	synchronized public void reportCount(Gatherer worker, int currentCount) {
		// Like reportProgress, but it marks the record aborted true and does not refresh
		// TaskProgress.
		if (stopped)
			return;
		DataGatherer2 current = worker.getReferrer();
		if (current == null)
			return;
		current.setAborted(true);
		current.setProgress(currentCount);
		reportWorkerResult(current);
		updateProgressFromWorker(worker);
	}

	/**
	 * 
	 * @param worker
	 * @param retriesRemaining
	 * @param message
	 */
	synchronized public void reportFailure(Gatherer worker,
			int retriesRemaining, String message) {
		// The record leaves workers before the stop check, so it is removed even in a stopped run;
		// the error mark is applied only while running.
		removeWorker(worker.getReferrer());
		if (stopped)
			return;
		DataGatherer2 current = worker.getReferrer();
		if (current == null)
			return;
		current.setAborted(false);
		current.markError();
	}

	/**
	 * @param worker
	 * @param currentCount
	 */
	synchronized public void reportProgress(Gatherer worker, int currentCount) {
		if (stopped)
			return;
		DataGatherer2 current = worker.getReferrer();
		if (current == null)
			return;
		current.setAborted(false);
		current.setProgress(currentCount);
		reportWorkerResult(current);
		updateProgressFromWorker(worker);
		TaskProgress.refresh(null);
	}

	/**
	 * @param worker
	 * @param currentCount
	 */
	synchronized public void onSpiderRetry(SpiderWorker worker, int currentCount) {
		// Records the page count of a spider retry on the record and reports it, without touching
		// progressTotal.
		if (stopped)
			return;
		Object args[] = new Object[2];
		args[0] = Integer.valueOf(currentCount);
		args[1] = worker.getWorkerId();
		AbstractApplication.a(Level.CONFIG, Message.Arg(bundle, "got1", args));
		DataGatherer2 current = worker.getReferrer();
		if (current == null)
			return;
		current.setAborted(false);
		current.setCounter(currentCount);
		reportWorkerResult(current);
	}

	synchronized public void onSpiderStarted(SpiderWorker worker) {
		if (stopped)
			return;
		// A started spider resets its record's progress to 0 before reporting.
		DataGatherer2 current = worker.getReferrer();
		if (current == null)
			return;
		current.setProgress(0);
		reportWorkerResult(current);
	}

	public void setGoogleEnabled(boolean googleEnabled) {
		this.googleEnabled = googleEnabled;
	}

	public boolean isGoogleEnabled() {
		return googleEnabled;
	}

	/**
	 * Counts the list loaded by the last startSearchGathering.
	 */
	public static int getGoogleKeyCount() {
		return googleKeys.size();
	}

	public void setYahooEnabled(boolean yahooEnabled) {
		this.yahooEnabled = yahooEnabled;
	}

	public boolean isYahooEnabled() {
		return yahooEnabled;
	}

	public static int getYahooKeyCount() {
		return yahooKeys.size();
	}

	public void setMsnEnabled(boolean msnEnabled) {
		this.msnEnabled = msnEnabled;
	}

	public boolean isMsnEnabled() {
		return msnEnabled;
	}

	public static int getBingKeyCount() {
		return bingKeys.size();
	}

	// Accessor methods
	public void setListener(GatherListener l) {
		this.listener = l;
	}

	// Constructor
	private DataGatherer(Project project) {
		// Reads the limits and API switches from application storage and the depths from
		// PerformancePrefs, then builds the shared connection pool with stale checking. Nice mode
		// limits each host to one connection, while maxConnections always caps the total.
		// reloadSettings later reads the two depths from storage keys instead.
		this.project = project;
		this.referrerReader = new ReferrerURLReader(project, "Datagatherer");
		this.targetReader = new TargetReader2(project, "Datagatherer");
		this.maxConnections = Application.GetApplicationStorage().getInt(
				MAX_CONNEX_KEY, DEFAULT_MAX_CONNEX);
		this.niceToSearchEngines = Application.GetApplicationStorage().getBoolean(
				NICE_TO_SES_KEY, DEFAULT_NICE_TO_SES);
		this.pauseBetweenPagesStart = Application.GetApplicationStorage().getInt(
				PAUSE_BETWEEN_PAGES_START_KEY, DEFAULT_PAUSE_BETWEEN_PAGES_START);
		this.pauseBetweenPages = Application.GetApplicationStorage().getInt(
				PAUSE_BETWEEN_PAGES_KEY, DEFAULT_PAUSE_BETWEEN_PAGES);
		this.retryLimit = Application.GetApplicationStorage().getInt(RETRY_KEY,
				DEFAULT_RETRY);
		this.searchDepth = PerformancePrefs.getSearchDepth();
		this.indexedPagesSearchDepth= PerformancePrefs.getIndexedPagesSearchDepth();
		this.googleApiEnabled = Application.GetApplicationStorage().getBoolean(GOOGLE_AJAX_API_KEY, false);
		this.yahooApiEnabled = Application.GetApplicationStorage().getBoolean(YAHOO_API_KEY, false);
		this.bingEnabled = Application.GetApplicationStorage().getBoolean(BING_API_KEY, false);
		this.connectionManager = new MultiThreadedHttpConnectionManager();
		this.connectionManager.getParams().setStaleCheckingEnabled(true);
		if (this.niceToSearchEngines) {
			this.connectionManager.getParams()
					.setDefaultMaxConnectionsPerHost(1);
		} else {
			this.connectionManager.getParams().setDefaultMaxConnectionsPerHost(
					this.maxConnections);
		}
		this.connectionManager.getParams().setMaxTotalConnections(
				this.maxConnections);
		Application.GetApplicationStorage().a(this);
	}

	/**
	 * Ends a run: stops the monitor, sends collected engine errors to the user log, clears the
	 * status, notifies through finish, and shuts down the task pool.
	 */
	private void finishGathering() {
		AbstractApplication.a(Level.CONFIG, Message.Arg(bundle, "ds"));
		if(this.monitor != null) {
			monitor.requestStop();
		}
		String text = drainLogEntries();
		if (text != null)
			UserLogger.getInstance().log(2, text);
		setStatus(null);
		finish();
		if (this.t != null) {
			t.shutdown();
			t = null;
		}
	}

	/**
	 * Looks for a record of the same engine by label, or of the same engine group by a GetParentId
	 * compared with ==. The walk ends with false at the first record without an engine, or when se
	 * is null.
	 */
	private boolean hasWorkerForEngine(ISearchEngine se) {
		if (workers == null)
			return false;
		Iterator i = workers.values().iterator();
		while (i.hasNext()) {
			DataGatherer2 d = (DataGatherer2) i.next();
			if (d.getSearchEngine() == null || se == null)
				return false;
			if (d.getLabel().equals(se.GetName())) {
				return true;
			} else if ((se instanceof ISearchEngineGroup)
					&& (d.getSearchEngine() instanceof ISearchEngineGroup)) {
				ISearchEngineGroup sg = (ISearchEngineGroup) se;
				ISearchEngineGroup sg2 = (ISearchEngineGroup) d
						.getSearchEngine();
				if (sg.GetParentId() == sg2.GetParentId())
					return true;
			}
		}
		return false;
	}

	/**
	 * Runs gc when less than 20 percent of the current heap is free; for example 80 MB free of 512
	 * MB gives 15, which is below 20.
	 */
	private synchronized void collectGarbageIfLow() {
		// collect garbage when less than 20% of the memory pool is free
		if (runtime.freeMemory() * 100L / runtime.totalMemory() < 20L) {
			System.gc();
		}
	}

	/**
	 * Starts the next pending search engine worker
	 * 
	 * @return true if a worker was started
	 */
	private synchronized boolean startNextSearchWorker() {
		// Loads pending ids into records, then starts a worker for the first record still waiting
		// (dirty) and returns true. Records of blocked engines are skipped but remembered, so a
		// monitor can retry them later.
		collectGarbageIfLow();
		boolean hasPendingWorkers = false;
		loadSearchEngineWorkers();
		Iterator itr = workers.values().iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			if (!wr.isDirty())
				continue;
			if (niceToSearchEngines && getCounters() != null) {
				String seName = wr.getLabel();
				DataGatherer.EngineCounter ec = (EngineCounter) this
						.getCounters().get(seName);
				if (ec == null) {
					ec = new EngineCounter();
					this.getCounters().put(seName, ec);
				}
				// An engine still inside its block time is skipped; once the time has passed, a
				// counter that reached maxNewFailures is reset so the engine runs again.
				if (new Date().getTime() < ec.blockedUntil) {
					hasPendingWorkers = true;
					continue;
				} else if (ec.newFailures == maxNewFailures)
					ec.reset();// put it back to life
			}
			// Now we have a worker to push
			if (activeWorkers == null)
				activeWorkers = new HashSet();
			int startAfterSeconds = 1;
			// Page pauses stay 0 outside nice mode, so workers do not wait between pages.
			int pagePauseSecs = 0;
			int pageWaitMillis = 0;
			// wait only if niceToSes is set
			if (niceToSearchEngines) {
				pagePauseSecs = this.pauseBetweenPagesStart;
				pageWaitMillis = this.pauseBetweenPages;
			}
			Gatherer gatherer = null;
			// An API worker is used only when its API is enabled, the engine name matches exactly
			// and at least one key is loaded; if the API worker cannot be built, a GatherWorker is
			// used instead.
			if (googleEnabled && wr.getSearchEngine() != null
					&& wr.getSearchEngine().GetName() != null
					&& wr.getSearchEngine().GetName().equals("Google")
					&& getGoogleKeyCount() > 0) {
				try {
					gatherer = new GoogleApiWorker(this, connectionManager,
							searchDepthFor(wr.isComplete()),
							pagePauseSecs, pageWaitMillis, this.retryLimit,
							startingWorkers, wr, targetFilter, wr.getProxy());
				} catch (Exception e) {
					gatherer = new GatherWorker(this, connectionManager,
							searchDepthFor(wr.isComplete()),
							pagePauseSecs, pageWaitMillis, this.retryLimit,
							startingWorkers, wr, targetFilter, wr.getProxy());
				}
			} else if (yahooEnabled && wr.getSearchEngine() != null
					&& wr.getSearchEngine().GetName() != null
					&& wr.getSearchEngine().GetName().equals("Yahoo")
					&& getYahooKeyCount() > 0) {
				try {
					gatherer = new YahooSearchWorker(this, connectionManager,
							searchDepthFor(wr.isComplete()),
							pagePauseSecs, pageWaitMillis, this.retryLimit,
							startingWorkers, wr, targetFilter, wr.getProxy());
				} catch (Exception e) {
					gatherer = new GatherWorker(this, connectionManager,
							searchDepthFor(wr.isComplete()),
							pagePauseSecs, pageWaitMillis, this.retryLimit,
							startingWorkers, wr, targetFilter, wr.getProxy());
				}
			} else if (msnEnabled && wr.getSearchEngine() != null 
					&& wr.getSearchEngine().GetName() != null && wr.getSearchEngine().GetName().equals("MSN")
					&& getBingKeyCount() > 0) {
				try {
					gatherer = new BingApiWorker(this, connectionManager,
							searchDepthFor(wr.isComplete()),
							pagePauseSecs, pageWaitMillis, this.retryLimit,
							startingWorkers, wr, targetFilter, wr.getProxy());
				} catch (Exception e) {
					gatherer = new GatherWorker(this, connectionManager,
							searchDepthFor(wr.isComplete()),
							pagePauseSecs, pageWaitMillis, this.retryLimit,
							startingWorkers, wr, targetFilter, wr.getProxy());
				}
			} else { // fallback to regular search type
				gatherer = new GatherWorker(this, connectionManager,
						searchDepthFor(wr.isComplete()),
						pagePauseSecs, pageWaitMillis, this.retryLimit,
						startingWorkers, wr, targetFilter, wr.getProxy());
			}
			// Clearing dirty keeps this record from being picked again by later calls while its
			// worker runs.
			activeWorkers.add(gatherer);
			wr.setDirty(false);
			notifyWorkerAdded(wr);
			StringBuffer sb = new StringBuffer("Active workers: ");
			sb.append(activeWorkers.size());
			AbstractApplication.a(Level.FINE, sb.toString());
			return true;
		}
		/**
		 * if we're using counters, nothing has been pushed and some engines
		 * are blocked: start a monitor that keeps pushing workers
		 */
		if (engineCounters != null && !(isWorkerMonitorRunning())
				&& hasPendingWorkers) {
			// When throttling left pending records blocked and nothing started, a monitor thread
			// keeps trying; at most one monitor is alive at a time.
			monitor = new WorkerMonitor();
			monitor.start();
		}
		return false;
	}

	private boolean isWorkerMonitorRunning() {
		return (this.monitor != null && this.monitor.isAlive());
	}

	/**
	 * Background thread that calls startNextSearchWorker every 500 ms until the gatherer stops or
	 * requestStop is called. After a successful start it also stops once active workers reach the
	 * smaller of maxConnections and the number of engines; for example with 20 connections and 3
	 * engines, it stops at 3.
	 */
	class WorkerMonitor extends BackgroundTask {
		private boolean stopRequested;

		public WorkerMonitor() {
			setPriority(Thread.MIN_PRIORITY);
			stopRequested = false;
		}

		@Override
		public void run() {
			while (!DataGatherer.this.stopped && !stopRequested) {
				boolean push = DataGatherer.this.startNextSearchWorker();
				if (push) {
					if (DataGatherer.this.activeWorkers.size() >= Math.min(
							DataGatherer.this.maxConnections,
							DataGatherer.this.engineCounters.keySet().size()))
						break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}

		public void requestStop() {
			stopRequested = true;
		}
	};

	/**
	 * true selects the indexed pages cap, false the general page cap.
	 */
	private int searchDepthFor(boolean indexedPagesOnly) {
		if (!indexedPagesOnly)
			return DataGatherer.maxPagesPerSearch;
		return DataGatherer.maxIndexedPagesPerSearch;
	}

	/**
	 * Marks the project as generating before telling the listener about the new worker.
	 */
	private void notifyWorkerAdded(DataGatherer2 wr) {
		project.markGenerating();
		if (listener != null)
			listener.onWorkerAdded(wr);
	}

	/**
	 * Turns pending step 1 ids into records while workers has fewer than maxConnections entries.
	 * In nice mode a second record for an engine needs a proxy not yet held for that engine;
	 * otherwise the id stays pending for a later call. Outside nice mode proxies are handed out
	 * round-robin, and the default proxy is used when none is taken.
	 */
	private boolean loadSearchEngineWorkers() {
		if (!(this.source instanceof EngineTargetPairs)) {
			return false;
		}
		EngineTargetPairs searchInfoList = (EngineTargetPairs) source;
		if (pendingIds == null || pendingIds.size() == 0) {
			return false;
		}
		final ArrayList pushedWorkers = new ArrayList();
		int id;
		Iterator itr = pendingIds.iterator();
		while (itr.hasNext()) {
			// Because workers also holds running records, this bounds loaded and running records
			// together.
			if (workers.size() >= maxConnections) {
				break;
			}
			id = ((Integer) itr.next()).intValue();
			int searchEngineIndex = searchInfoList.getEngineIndex(id);
			ISearchEngine engine = searchInfoList.getEngine(searchEngineIndex);
			if (engine == null)
				continue;
			// Verify that this worker can run
			ProxySettings proxy = null;
			if (niceToSearchEngines) {
				if (hasWorkerForEngine(engine)) {
					if (proxyList == null || proxyList.size() == 0) {
						// postpone this worker for later execution
						continue;
					}
					proxy = acquireProxy(engine.GetName());
					if (proxy == null) {
						// all proxies already have a worker for this engine
						continue;
					}
				} else if (proxyList != null && proxyList.size() != 0) {
					proxy = acquireProxy(engine.GetName());
				}
			} else {
				// Outside nice mode a proxy is taken round-robin.
				proxy = acquireProxy(engine.GetName());
			}
			// without a proxy list, the proxy of the settings (as nextProxy gives)
			if (proxy == null)
				proxy = defaultProxy;
			int targetId = searchInfoList.getTargetIndex(id);
			Integer targetUrlId = null;
			boolean external = false;
			// A negative id marks an external query, whose target comes from getScope rather than
			// getItem.
			if (id < 0) {
				external = true;
				targetUrlId = searchInfoList.getScope(targetId);
			} else {
				targetUrlId = searchInfoList.getItem(targetId);
			}
			// The target reader is loaded from the database before obtain reads its domain, path
			// and id.
			targetReader.setTargetUrlId(targetUrlId);
			project.readDatabasesRetry(targetReader);
			DataGatherer2 wr = null;
			try {
				wr = workerFactory.obtain(searchInfoList, targetReader
						.getDomainName(), targetReader.getPath(), targetReader
						.getDomainId(), searchEngineIndex, targetId, id,
						searchInfoList.isTargetsOnly(),
						external, proxy, false);
			} catch (MalformedURLException ex) {
				AbstractApplication.a(Level.INFO,
						"Failed to create worker for STEP1 ", ex);
				continue;
			}
			// Each loaded engine gets a counter here, which is why addResults can read it without
			// a null check.
			if (this.engineCounters != null) {
				String engineName = engine.GetName();
				// Initialize the entry for this search engine counter
				if (!this.engineCounters.containsKey(engineName)) {
					EngineCounter ec = new EngineCounter();
					this.engineCounters.put(engineName, ec);
				}
			}
			workers.put(wr.getThreshold(), wr);
			pushedWorkers.add(Integer.valueOf(id));
		}
		// Ids are collected and removed after the loop, so the iterator over pendingIds is never
		// invalidated.
		if (pushedWorkers.size() > 0) {
			pendingIds.removeAll(pushedWorkers);
			return true;
		}
		return false;
	}

	/**
	 * Starts the next pending spider worker
	 * 
	 * @return true if a worker was started
	 */
	private boolean startNextSpiderWorker() {
		return startSpiderWorker(true);
	}

	/**
	 * Same as startNextSearchWorker, for spider workers, with no throttling; recursive is passed
	 * on to the SpiderWorker.
	 */
	private boolean startSpiderWorker(boolean recursive) {
		collectGarbageIfLow();
		loadStep2Workers();
		Iterator itr = workers.values().iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			if (!wr.isDirty()) {
				continue;
			}
			if (activeWorkers == null) {
				activeWorkers = new HashSet();
			}
			wr.setDirty(false);
			SpiderWorker sw = new SpiderWorker(this, connectionManager,
					targetsMap, this.retryLimit, wr, targetFilter,
					recursive, wr.getProxy());
			activeWorkers.add(sw);
			notifyWorkerAdded(wr);
			StringBuffer sb = new StringBuffer("Active workers: ");
			sb.append(activeWorkers.size());
			AbstractApplication.a(Level.FINE, sb.toString());
			return true;
		}
		return false;
	}

	/**
	 * Turns pending step 2 ids into records. An item id of -1 marks a queue entry built from its
	 * CategoryInfo with the default proxy; any other id is read as a referrer URL. Sentinel
	 * indices mark records that take the next proxy, are disabled, and are exempt from the
	 * per-domain limit.
	 */
	private boolean loadStep2Workers() {
		if (!(this.source instanceof MergedResultList)) {
			return false;
		}
		MergedResultList results = (MergedResultList) source;
		if (pendingIds == null || pendingIds.size() == 0) {
			return false;
		}
		final ArrayList pushedWorkers = new ArrayList();
		int id;
		Iterator itr = pendingIds.iterator();
		while (itr.hasNext()) {
			if (workers.size() >= maxConnections) {
				break;
			}
			id = ((Integer) itr.next()).intValue();
			Integer urlId = results.getItem(id);
			boolean isUrlQueueEntry = (urlId.intValue() == -1);
			DataGatherer2 wr = null;
			if (isUrlQueueEntry) {
				CategoryInfo p = results.getCategoryInfo(id);
				try {
					wr = new DataGatherer2(results, p.getTitle(),
							p.getPath(), id, p.getCount(),
							p.getTotal(), defaultProxy, false);
				} catch (MalformedURLException ex) {
					AbstractApplication.a(Level.INFO,
							"Failed to create worker for STEP3 for link "
									+ p.getTitle(), ex);
					continue;
				}
			} else { // by URL
				referrerReader.setUrlId(urlId);
				project.readDatabasesRetry(referrerReader);
				boolean updateDb = results.isSentinelIndex(id);
				// The per-domain limit applies only in the first round, so retried pages are never
				// held back by it.
				if (retryCount == 0 && hasTooManyWorkersFor(referrerReader.getDomainName())
						&& !updateDb) {
					continue;
				}
				try {
					ProxySettings proxySettings = defaultProxy;
					if (updateDb)
						proxySettings = nextProxy();
					StatusFlags statusFlags = new StatusFlags(referrerReader
							.getUrlInfo().GetStatus());
					wr = workerFactory
							.obtain(results, referrerReader.getDomainName(),
									referrerReader.getUrlInfo().GetURLPath(),
									referrerReader.getUrlInfo().GetProtocol(),
									referrerReader.getDomainId(), -1, id, id,
									updateDb, false, proxySettings,
									!statusFlags
											.hasFlag(1));
					// The record's retry count is taken from the URL info's GetRank value.
					wr.setRetryCount(referrerReader.getUrlInfo().GetRank());
					wr.setEnabled(!updateDb);
				} catch (MalformedURLException ex) {
					AbstractApplication.a(Level.INFO,
							"Failed to create worker for STEP2 ", ex);
					continue;
				} catch (Throwable t) {
					AbstractApplication.a(Level.INFO,
							"Failed to create worker for STEP2: Unknown reason: ",
							t);
					continue;
				}
			}
			workers.put(wr.getThreshold(), wr);
			pushedWorkers.add(Integer.valueOf(id));
		}
		if (pushedWorkers.size() > 0) {
			pendingIds.removeAll(pushedWorkers);
			return true;
		}
		return false;
	}

	public boolean isIndexedOnly() {
		return this.indexedOnly;
	}

	// true if the domain already has as many workers as the project allows
	private boolean hasTooManyWorkersFor(String domainName) {
		if (this.source instanceof MergedResultList
				&& !((MergedResultList) source).isOrdered()) {
			return false;
		}
		if (workers == null || domainName == null) {
			return false;
		}
		int counter = 0;
		Iterator itr = workers.values().iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			if (domainName.equals(wr.getParser().getHost())) {
				counter++;
			}
			if (counter >= getProjectLimit()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if some record has been loaded but has no worker yet.
	 */
	private boolean hasActiveWorker() {
		Iterator itr = workers.values().iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			if (!wr.isDirty()) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Launches up to maxConnections workers and stops at the first call that starts none;
	 * startingWorkers is false only during this batch.
	 */
	private synchronized void startWorkersStep1() {
		AbstractApplication.try_(this.getClass().getName(),
				"StartWorkersStep1");
		startingWorkers = false;
		for (int i = 0; i < maxConnections; i++) {
			if (!startNextSearchWorker()) {
				break;
			}
		}
		startingWorkers = true;
		AbstractApplication.byte_(this.getClass().getName(),
				"StartWorkersStep1");
	}

	private synchronized void startWorkersStep2() {
		AbstractApplication.try_(this.getClass().getName(), "StartWorkersStep2");
		for (int i = 0; i < maxConnections; i++) {
			if (!startSpiderWorker(false)) {
				break;
			}
		}
		AbstractApplication.byte_(this.getClass().getName(),
				"StartWorkersStep2");
	}

	private synchronized void startWorkersStep3() {
		AbstractApplication.try_(this.getClass().getName(),
				"StartWorkersStep3");
		for (int i = 0; i < maxConnections; i++) {
			if (!startNextStep3Worker())
				break;
		}
		AbstractApplication.byte_(this.getClass().getName(),
				"StartWorkersStep3");
	}

	/**
	 * Same as startSpiderWorker, for link check workers built as PageFetcher.
	 */
	private boolean startNextStep3Worker() {
		collectGarbageIfLow();
		loadStep3Workers();
		Iterator itr = workers.values().iterator();
		while (itr.hasNext()) {
			DataGatherer2 wr = (DataGatherer2) itr.next();
			if (!wr.isDirty()) {
				continue;
			}
			if (activeWorkers == null) {
				activeWorkers = new HashSet();
			}
			wr.setDirty(false);
			PageFetcher sw = new PageFetcher(this, connectionManager,
					this.retryLimit, wr, targetFilter);
			activeWorkers.add(sw);
			notifyWorkerAdded(wr);
			StringBuffer sb = new StringBuffer("Active workers: ");
			sb.append(activeWorkers.size());
			AbstractApplication.a(Level.FINE, sb.toString());
			return true;
		}
		return false;
	}

	/**
	 * Turns pending step 3 ids into records for target URLs, always with protocol http and the
	 * default proxy; the per-domain limit applies only in the first round.
	 */
	private boolean loadStep3Workers() {
		if (!(this.source instanceof IndexedSetView)) {
			return false;
		}
		IndexedSetView results = (IndexedSetView) this.source;
		if (pendingIds == null || pendingIds.size() == 0) {
			return false;
		}
		final ArrayList pushedWorkers = new ArrayList();
		int id;
		Iterator itr = pendingIds.iterator();
		while (itr.hasNext()) {
			if (workers.size() >= maxConnections) {
				break;
			}
			id = ((Integer) itr.next()).intValue();
			Integer urlId = results.getItem(id);
			targetReader.setTargetUrlId(urlId);
			project.readDatabasesRetry(targetReader);
			if (retryCount == 0
					&& hasTooManyWorkersFor(targetReader.getDomainName())) {
				continue;
			}
			DataGatherer2 wr = null;
			try {
				wr = workerFactory.obtain(results, targetReader
						.getDomainName(), targetReader.getPath(), "http",
						targetReader.getDomainId(), -1, id, id, false, false,
						defaultProxy, true);
			} catch (MalformedURLException ex) {
				AbstractApplication.a(Level.INFO,
						"Failed to create worker for STEP3 ", ex);
				continue;
			}
			workers.put(wr.getThreshold(), wr);
			pushedWorkers.add(Integer.valueOf(id));
		}
		if (pushedWorkers.size() > 0) {
			pendingIds.removeAll(pushedWorkers);
			return true;
		}
		return false;
	}

	/**
	 * Reads the storage preferences again and applies the connection limits to the existing pool.
	 * The depths here come from storage keys with a default of 20.
	 */
	public void reloadSettings() {
		this.retryLimit = Application.GetApplicationStorage().getInt(RETRY_KEY,
				DEFAULT_RETRY);
		this.maxConnections = Application.GetApplicationStorage().getInt(
				MAX_CONNEX_KEY, DEFAULT_MAX_CONNEX);
		this.niceToSearchEngines = Application.GetApplicationStorage().getBoolean(
				NICE_TO_SES_KEY, DEFAULT_NICE_TO_SES);
		this.pauseBetweenPages = Application.GetApplicationStorage().getInt(
				PAUSE_BETWEEN_PAGES_KEY, DEFAULT_PAUSE_BETWEEN_PAGES);
		this.pauseBetweenPagesStart = Application.GetApplicationStorage()
				.getInt(PAUSE_BETWEEN_PAGES_START_KEY,
						DEFAULT_PAUSE_BETWEEN_PAGES_START);
		this.searchDepth = Application.GetApplicationStorage().getInt(SEARCH_DEPTH_KEY, 20);
		this.indexedPagesSearchDepth = Application.GetApplicationStorage().getInt(INDEXED_PAGES_SEARCH_DEPTH_KEY, 20);
		this.googleApiEnabled = Application.GetApplicationStorage().getBoolean(GOOGLE_AJAX_API_KEY, false);
		this.yahooApiEnabled = Application.GetApplicationStorage().getBoolean(YAHOO_API_KEY, false);
		this.bingEnabled = Application.GetApplicationStorage().getBoolean(BING_API_KEY, false);
		if (this.niceToSearchEngines) {
			this.connectionManager.getParams()
					.setDefaultMaxConnectionsPerHost(1);
		} else {
			this.connectionManager.getParams().setDefaultMaxConnectionsPerHost(
					this.maxConnections);
		}
		this.connectionManager.getParams().setMaxTotalConnections(
				this.maxConnections);
	}

	/**
	 * Retrieves a certain worker store by its Id
	 * 
	 * @param workerId
	 * @return the worker or null
	 */
	public DataGatherer2 getWorker(int workerId) {
		// The int is boxed to an Integer key, matching the threshold keys used by put.
		return (DataGatherer2) workers.get(workerId);
	}

	// Removes a certain worker from workers container
	private void removeWorker(DataGatherer2 worker) {
		workers.remove(worker.getThreshold());
	}

	// Clears a worker and hands it back to the GathererPool
	private void releaseWorker(DataGatherer2 worker) {
		// The record's results are cleared before it goes back to the pool.
		if (worker != null) {
			worker.clearResult();
		}
		workerFactory.release(worker);
	}

	public int getTotalSteps() {
		return this.totalSteps;
	}

	/**
	 * @return
	 */
	public int getWorkerCount() {
		return this.workers.size();
	}

	public int getMaxConnections() {
		return this.maxConnections;
	}

	/**
	 * Helper method
	 */
	public void clearResults() {
		// With pendingIds null, the load methods find nothing to load until the next reset.
		if (workerFactory != null)
			workerFactory.reset();
		this.pendingIds = null;// clear any remaining ids
	}

	/**
	 * @return true if this worker is registered
	 */
	public boolean containsWorker(DataGatherer2 d) {
		// Hashtable.contains checks the values, so this asks whether the record itself is
		// registered, not its key.
		return workers.contains(d);
	}

	public boolean isNiceToSearchEngines() {
		return this.niceToSearchEngines;
	}

	public int getPauseBetweenPagesStart() {
		return this.pauseBetweenPagesStart;
	}

	public int getPauseBetweenPages() {
		return this.pauseBetweenPages;
	}

	/**
	 * @return
	 */
	public static HashMap getSharedCache() {
		if (sharedCache == null)
			sharedCache = new HashMap();
		return sharedCache;
	}

	public boolean isGatheringStep1() {
		return this.gatheringMode == STEP_1;
	}

	public boolean isGatheringStep3() {
		return this.gatheringMode == STEP_3;
	}

	/**
	 * @return
	 */
	public Project getProject() {
		return this.project;
	}

	/**
	 * Throttling state of one engine name: failures since the last reset, the time until which the
	 * engine is blocked (0 when not blocked), and a query count with the limits that
	 * findKeywordIndex compares it to.
	 */
	class EngineCounter {
		public int newFailures;
		public int count;
		public long blockedUntil;
		public int waitMillis;
		public boolean rankInSequence;
		public boolean useCache;
		public int maxRetries;
		public int maxNewFailures;
		public static final int NOT_BLOCKED = 0;

		public EngineCounter() {
			reset();
		}

		/**
		 * Resets the counters and reloads the limits
		 */
		public void reset() {
			this.newFailures = 0;
			this.blockedUntil = NOT_BLOCKED;
			this.count = 0;
			this.waitMillis = blockMinutes * 60000;
			this.maxRetries = retryWaitMinutes;
			this.rankInSequence = DataGatherer.this.rankInSequence;
			this.maxNewFailures = DataGatherer.this.maxNewFailures;
			this.useCache = PerformancePrefs.isUseSearchEnginesWaiting();
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("Counter ");
			sb.append(newFailures);
			sb.append(" Time ");
			sb.append(blockedUntil);
			return sb.toString();
		}
	};

	/**
	 * @param keyword
	 */
	public void setKeyword(String keyword) {
		// Counts one more query for the engine name, creating its counter if needed.
		if (this.engineCounters == null)
			return;
		EngineCounter ec = (DataGatherer.EngineCounter) this.engineCounters
				.get(keyword);
		if (ec == null) {
			ec = new DataGatherer.EngineCounter();
			this.engineCounters.put(keyword, ec);
		}
		ec.count++;
	}

	/**
	 * @param keyword
	 * @return the wait time in milliseconds, or 0
	 */
	public int findKeywordIndex(String keyword) {
		// Returns the engine's wait once, in nice mode with rankInSequence on, the count has
		// reached maxRetries; for example maxRetries 10 and count 10 returns waitMillis, and count
		// 9 returns 0.
		if (this.engineCounters == null)
			return 0;
		EngineCounter ec = (DataGatherer.EngineCounter) this.engineCounters
				.get(keyword);
		if (this.niceToSearchEngines) {
			if (ec.rankInSequence && ec.count >= ec.maxRetries)
				return ec.waitMillis;
		}
		return 0;
	}

	/**
	 * @param keyword
	 */
	public void setSearchTerm(String keyword) {
		if (this.engineCounters == null)
			return;
		EngineCounter ec = (DataGatherer.EngineCounter) this.engineCounters
				.get(keyword);
		if (ec == null)
			return;
		// A new search term restarts the engine's count, so the wait in findKeywordIndex applies per
		// term.
		ec.count = 0;
	}

	/**
	 * @return the project's limit of workers per domain
	 */
	public int getProjectLimit() {
		return project.getWorkersPerDomain();
	}

	/**
	 * Outside nice mode, proxies go round-robin, with the index wrapped before use; with two
	 * proxies this gives 0, 1, 0. In nice mode it returns the first proxy not yet held for the
	 * engine and marks it held, or null when all are held, until releaseProxy frees one.
	 */
	private ProxySettings acquireProxy(String engine) {
		synchronized (proxyLock) {
			if (proxyList == null || proxyList.size() == 0)
				return null;
			if (!niceToSearchEngines) {// fallback to round-robin behavior
				if (roundRobinIndex >= proxyList.size()) {
					roundRobinIndex = 0;
				}
				return ((ProxySettings) proxyList.get(roundRobinIndex++));
			}
			HashSet set = (HashSet) proxyLock.get(engine);
			if (set == null) {
				set = new HashSet();
				proxyLock.put(engine, set);
			}
			for (int i = 0; i < proxyList.size(); i++) {
				ProxySettings proxy = (ProxySettings) proxyList.get(i);
				if (set.contains(proxy))
					continue;
				set.add(proxy);
				return proxy;
			}
			return null;
		}
	}

	/**
	 * Equality goes through the hash of the engine name alone, so two entries for one engine match
	 * whatever their messages.
	 */
	class LogEntry {
		private String message;
		private String engineName;

		public LogEntry(String name, String msg) {
			this.engineName = name;
			this.message = msg;
		}

		public String getEngineName() {
			return engineName;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public int hashCode() {
			return engineName.hashCode();
		}

		@Override
		public boolean equals(Object x) {
			if (x == null)
				return false;
			return (this.hashCode() == x.hashCode());
		}
	}

	/**
	 * Keeps only the first message per engine name until the next drain.
	 */
	public void recordError(String engineName, String message) {
		if (logEntries.contains(new LogEntry(engineName, message)))
			return;
		logEntries.add(new LogEntry(engineName, message));
	}

	/**
	 * Joins the entries into one text, one line per engine, and empties the list; returns null
	 * when there is nothing to report.
	 */
	private String drainLogEntries() {
		if (logEntries.size() == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		Iterator itr = logEntries.iterator();
		while (itr.hasNext()) {
			LogEntry le = (LogEntry) itr.next();
			sb.append(Message.Arg(AbstractApplication.ds(), "parsex1", le
					.getEngineName())
					+ ": " + le.getMessage() + "\n");
		}
		logEntries.clear();
		return sb.toString();
	}

	public static boolean isRankForNewUrls() {
		return AbstractApplication.GetApplicationStorage().getBoolean(
				"RankForNewURLs", false);
	}

	public static boolean isRankInSequence() {
		return AbstractApplication.GetApplicationStorage().getBoolean(
				"RankInSequence", false);
	}

	/**
	 * @return
	 */
	public static boolean isRanking() {
		return DataGatherer.rankingEnabled;
	}

	/**
	 * @param b
	 */
	public static void setRanking(boolean b) {
		DataGatherer.rankingEnabled = b;
	}

	/**
	 * Adds a link found on a host to the project's targets
	 * 
	 * @param host
	 * @param link
	 */
	public void addTargetUrl(String host, String link) {
		// With IgnoreURLParameters on (the default), the query string is cut off before storing;
		// for example page.html?x=1 becomes page.html.
		if (project.getStorage().getBoolean("IgnoreURLParameters", true)) {
			int index = link.indexOf("?");
			if (index != -1)
				link = link.substring(0, index);
		}
		// The extension check always looks at the link without its query, even when the query is
		// kept for storage.
		if (project.getStorage().getBoolean("IgnoreNonWeb", true)) {
			String hypertext = link;
			int index = hypertext.indexOf("?");
			if (index != -1)
				hypertext = hypertext.substring(0, index);
			if (WebUtils.HasIllegalExtension(hypertext))
				return;
		}
		Set targets = (Set) targetsMap.get(host);
		TargetURLPath tuf = new TargetURLPath(link, false, false);
		// return if URL is excluded by targets
		TargetDomain td = project.getStorage().getTargetDomainByName(host);
		// Paths outside the target domain's filter are dropped before anything is stored.
		if (!td.PageMatchesTargetsFilter("/" + tuf.GetPath())) {
			return;
		}
		project.getStorage().addTargetUrlChecked(td, tuf, false);
		// The host's set is replaced by a copy that also holds the new path, not changed in place.
		HashSet newset = new HashSet();
		newset.addAll(targets);
		newset.add(tuf);
		targetsMap.put(host, newset);
		DataGatherer.targetsChanged = true;
	}

	public static boolean hasTargetsChanged() {
		return DataGatherer.targetsChanged;
	}

	/**
	 * Does nothing without a proxy list, matching acquireProxy, which hands out no proxies then.
	 */
	private void releaseProxy(String engine, ProxySettings proxy) {
		if (proxyList == null || proxyList.size() == 0)
			return;
		synchronized (proxyLock) {
			HashSet set = (HashSet) proxyLock.get(engine);
			if (set == null)
				return;
			if (proxy != null) {
				set.remove(proxy);
			}
		}
	}

	/**
	 * Removes the failed proxy and reports it to the user log. If no proxy is left and the
	 * ProxyDirectMode setting is 0, all workers are stopped and the message is raised to SEVERE.
	 */
	public synchronized void onProxyFailed(ProxySettings proxy) {
		proxyList.remove(proxy);
		String msg = bundle.getString("proxyauth")
				+ " "
				+ (proxy != null ? proxy.toString() : "");
		UserLogger.getInstance().log(2, msg);
		Level level = Level.INFO;
		if (proxyList.size() == 0
				&& AbstractApplication.GetApplicationStorage().getInt(
						"ProxyDirectMode", 0) == 0) {
			requestStopAll();
			level = Level.SEVERE;
		}
		AbstractApplication.a(level, msg);
	}

	/**
	 * Returns the next proxy in turn, or the default proxy if there is none
	 * 
	 * @return
	 */
	private synchronized ProxySettings nextProxy() {
		// Rotates through the proxy list independently of acquireProxy's round-robin index.
		if (proxyList == null || proxyList.size() == 0)
			return defaultProxy;
		proxyIndex++;
		if (proxyIndex >= proxyList.size())
			proxyIndex = 0;
		return (ProxySettings) proxyList.get(proxyIndex);
	}
}
