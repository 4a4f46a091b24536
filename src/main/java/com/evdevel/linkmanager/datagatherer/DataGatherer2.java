/*
 * Holds the settings and run state of one gathering task, built either as a crawl from a start URL
 * (initialize) or as a search-engine query (reinitialize). Both setups end with reset(), which
 * drops the per-run GatherState. Every state-backed getter and setter goes through state(), which
 * rebuilds that state with defaults on first use. Fixed settings such as engineId, pageIndex and
 * the parser live in plain fields, while progress, result and flags live in GatherState. A static
 * set records visited URLs across all instances, and computeProgressPercent turns the run state
 * into a percentage or a negative code.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.util.DomainParser;
import com.evdevel.util.ProxySettings;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DataGatherer2 implements GatherTask {
    private Integer maxPages;
    private boolean recursive;
    private boolean complete;
    private int pageIndex;
    /**
     * Stays -1 until setRetryCount stores a count; reinitialize puts it back to -1, and getDepth
     * returns it as is.
     */
    private int retryCount = -1;
    private boolean cached = false;
    private boolean enabled = true;
    private String tag = null;
    private IndexedSet source;
    private int engineId;
    /**
     * Static, so one set serves every instance; it stays null until the first addVisited call, and
     * reset() does not clear it.
     */
    private static HashSet visitedUrls;
    private boolean stopped = false;
    private String startUrl;
    private String baseUrl;
    private boolean started = false;
    private Integer threshold;
    private int progress = 0;
    private DomainParser fetcher;
    /**
     * Page range of the crawl form; the search form never sets these, so they stay -1 there.
     */
    private int startPage = -1;
    private int endPage = -1;
    private double rate = -1;
    private ProxySettings proxy;
    /**
     * Null until state() first runs, and set back to null by reset().
     */
    private GatherState state;

    public Integer getThreshold() { return threshold; }

    public void setRate(double rate) { this.rate = rate; }

    public double getRate() { return rate; }

    public ProxySettings getProxy()  {   return proxy; }

    /**
     * Search form: limit is stored as maxPages, limitIndex becomes threshold, scope becomes
     * complete and history becomes cached.
     */
    public DataGatherer2(IndexedSet pairs, String query, String siteAlias, String searchBase, Integer limit, int engineId, int pageIndex,
                         int limitIndex, boolean history, boolean scope, ProxySettings proxy, boolean isRecursive) throws MalformedURLException {
        reinitialize(pairs, query, siteAlias, searchBase, limit, engineId, pageIndex, limitIndex,
                history, scope, proxy, isRecursive);
    }

    /**
     * Crawl form; the only path that sets started, the page range and the two URLs.
     */
    public DataGatherer2(IndexedSet pairs, String keyword, String query, int limit, int startPage, int endPage,
                         ProxySettings proxy, boolean recursive) throws MalformedURLException {
        initialize(pairs, keyword, query, limit, startPage, endPage, proxy, recursive);
    }

    void initialize(IndexedSet pairs, String keyword, String query, int limit, int startPage, int endPage,
                           ProxySettings proxy, boolean recursive) throws MalformedURLException {
        this.started = true;
        this.recursive = recursive;
        this.startPage = startPage;
        this.endPage = endPage;
        if (keyword.indexOf("://") == -1)
            this.startUrl = "http://" + keyword;
        else
            this.startUrl = keyword;
        if (query.indexOf("://") == -1)
            this.baseUrl = "http://" +query;
        else
            this.baseUrl = query;
        this.source = pairs;
        this.complete = false;
        // Built after the prefixing, so the parser always receives a URL with a scheme.
        this.fetcher = new DomainParser(startUrl);
        this.threshold = limit;
        // Status starts at STATUS_ERROR in both setups until a caller calls setStatus.
        this.status = STATUS_ERROR;
        this.proxy = proxy;
        this.enabled = true;
        // Must run last, so no GatherState from an earlier run survives the new settings.
        reset();
    }

    /**
     * Search setup. The DomainParser is built anew for the query. A
     * null searchBase selects the two-argument form. Unlike initialize(), this leaves started
     * untouched. It also clears retryCount to -1 and tag to null, so a reused task keeps nothing
     * from its previous query.
     */
    void reinitialize(IndexedSet pairs, String keyword, String siteAlias, String searchBase, Integer limit, int engineId, int pageIndex, int limitIndex,
                      boolean history, boolean scope, ProxySettings proxy, boolean isRecursive) throws MalformedURLException {
        this.source = pairs;
        this.complete = scope;
        this.recursive = isRecursive;
        if (this.fetcher == null) {
            if (searchBase == null)
                this.fetcher = new DomainParser(siteAlias, keyword);
            else
                this.fetcher = new DomainParser(searchBase, siteAlias, keyword);
        } else {
            if (searchBase == null)
                this.fetcher = new DomainParser(siteAlias, keyword);
            else
                this.fetcher = new DomainParser(searchBase, siteAlias, keyword);
        }
        // May be null, since limit is an Integer; getMaxPages hands it back unchanged.
        this.maxPages = limit;
        this.engineId = engineId;
        this.pageIndex = pageIndex;
        this.threshold = limitIndex;
        this.status = STATUS_ERROR;
        this.cached = history;
        this.proxy = proxy;
        this.retryCount = -1;
        this.enabled = true;
        this.tag = null;
        reset();
    }

    public int getProgress(){
        return this.progress;
    }

    public int getStartPage() {
        return startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setProgress(int progress){
        this.progress = progress;
    }

    public boolean isStarted() {
        return started;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isComplete() { return complete; }

    public boolean isRecursive() { return recursive; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCanceled() {
        return enabled;
    }

    /**
     * Status codes run from -3 to 6; the three negative ones are failed, error and none.
     */
    public static final int STATUS_FAILED = -3;
    public static final int STATUS_ERROR = -2;
    public static final int STATUS_NONE = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_DONE = 3;
    public static final int STATUS_STOPPED = 4;
    public static final int STATUS_CANCELLED = 5;
    public static final int STATUS_COMPLETE = 6;

    private int status;

    public boolean isFinished() { return cached; }

    /**
     * Each state-backed accessor from here on calls state(), so a read right after reset() builds
     * a fresh GatherState and sees its defaults.
     */
    public String getHost() { return state().title; }

    public void setTitle(String title) { state().title = title; }

    /**
     * result holds whatever setResult stored; this returns it only when it is an ArrayList and
     * null otherwise, while getHeaders does the same for a HashMap.
     */
    public ArrayList getLinks() {
        if (state().result instanceof ArrayList)
            return (ArrayList) state().result;
        return null;
    }

    public HashMap getHeaders() {
        if (state().result instanceof HashMap)
            return (HashMap) state().result;
        return null;
    }

    public Object getResultObject() {
        return state().result;
    }

    public void setStatus(int value) { this.status = value; }

    public int getLinkCount() { return  status; }

    public boolean isCaseSensitive() { return status == 0; }

    public int getDepth() { return retryCount; }

    public void setRetryCount(int count) { retryCount = count; }

    public void setCount(int i) {
        state().count = i;
    }

    public int getTimeout() { return state().count; }

    public void setResult(Object pageUrls) { state().result = pageUrls; }

    public boolean isRunning() { return state().running; }

    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setRunning(boolean r) { state().running = r; }

    public void setCached(boolean pending) { state().pending = pending; }

    public boolean isPaused() { return state().paused; }

    /**
     * engineId is resolved through source only when source is an EngineTargetPairs; any other
     * IndexedSet gives null, as it does for getLabel below.
     */
    public ISearchEngine getSearchEngine() {
        if (source instanceof EngineTargetPairs)
            return ((EngineTargetPairs) source).getEngine(engineId);
        return null;
    }

    public boolean isAborted() { return state().aborted; }

    public String getLabel() {
        if (source instanceof EngineTargetPairs)
            return ((EngineTargetPairs) source).getName(engineId);
        return null;
    }

    public int getEngineId() { return engineId; }

    public void setAborted(boolean value) { state().aborted = value; }

    public void markPaused() { state().paused = true; }

    public boolean isDone() { return state().pending; }

    public int getProgressCount() { return state().progressCount; }

    /**
     * setProgressCount, setCounter and updateProgress all write progressCount, which
     * getProgressCount and getWorkerCount both read.
     */
    public void setProgressCount(int i) { state().progressCount = i; }

    public void setCounter(int i) { state().progressCount = i; }

    public int getWorkerCount() { return state().progressCount; }

    /**
     * finished is set to true whatever the argument; the argument only records whether the run
     * succeeded.
     */
    public void setFinished(boolean done) {
        state().finished = true;
        state().success = done;
    }

    public boolean hasFinished() { return state().finished; }

    public void updateProgress(int i) { setProgressCount(i); }

    public void markError() { state().error = true; }

    /**
     * Returns 0 to 100 while a page-based task runs, and otherwise a code: -2 for success, -4 for
     * error, -3 for finished with neither, and -5 for a cached or merged task with neither flag
     * set.
     */
    public int computeProgressPercent() {
        boolean merged = source instanceof MergedResultList;
        GatherState current = state();
        // Page percentages apply only to tasks that are neither cached nor backed by a
        // MergedResultList.
        if (!cached && !merged) {
            if (current.finished) {
                // Reaching exactly the maximum page count returns 100 before success or error is
                // checked.
                if (current.progressCount == DataGatherer.getMaxPagesPerSearch()) return 100;
                if (current.success) return -2;
                if (current.error) return -4;
                return -3;
            }
            // With the maximum unset, count is used instead. For example, count 250 with
            // progressCount 50 gives 50 / 250 * 100 = 20. A count outside 1..1000 becomes 1000.
            int maxPages = DataGatherer.getMaxPagesPerSearch();
            // without a configured maximum, fall back to the page count, capped at 1000
            if (maxPages < 0) {
                maxPages = state().count;
                if (maxPages > 1000 || maxPages <= 0)
                    maxPages = 1000;
            }
            // Dividing as double keeps the fraction; in int arithmetic 50 / 250 would give 0. The
            // cast then truncates, so 1 of 3 pages gives 33, and a progressCount above maxPages
            // gives more than 100.
            return (int) ((double) state().progressCount / maxPages * 100.0);
        }
        if (current.success) return -2;
        if (current.error) return -4;
        return -5;
    }

    /**
     * Creates the state lazily, so no caller ever sees a null GatherState.
     */
    private GatherState state() {
        if (state == null)
            state = new GatherState();
        return state;
    }

    /**
     * Inner class, so each instance belongs to one DataGatherer2 and is replaced whole by reset()
     * rather than cleared field by field.
     */
    class GatherState {
        boolean aborted = false;
        boolean pending;
        int progressCount = 0;
        boolean running = false;
        boolean finished = false;
        boolean success = false;
        boolean error = false;
        boolean paused = false;
        Object result;
        int count = 0;
        String title;
        String description;
        String alias;

        GatherState() {
            // pending starts true, so isDone() reports true for a fresh state until
            // setCached(false) is called.
            pending = true;
            error = false;
            paused = false;
        }
    }

    void clearResult() {
        state().result = null;
    }

    /**
     * Returns -1 without a source. In complete mode source must be an EngineTargetPairs or the
     * cast throws ClassCastException; otherwise the item at pageIndex comes from the IndexedSet.
     */
    public Integer getLimit() {
        if (this.source == null)
            return -1;
        if (this.isComplete())
            return ((EngineTargetPairs) this.source).getScope(this.pageIndex);
        return this.source.getItem(this.pageIndex);
    }

    public Integer getMaxPages() {
        return this.maxPages;
    }

    public DomainParser getParser() {
        return this.fetcher;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Marks the task dirty, drops the state and clears the stop flag; started, cancelled, enabled
     * and the visited set are left as they are.
     */
    public void reset() {
        this.dirty = true;
        this.state = null;
        this.stopped = false;
    }

    public String getQueryPrefix() {
        return tag;
    }

    public void setTag(String ref) {
        this.tag = ref;
    }

    public static void addVisited(String url) {
        if (visitedUrls == null)
            visitedUrls = new HashSet();
        visitedUrls.add(url);
    }

    /**
     * Returns false before any addVisited without creating the set.
     */
    public static boolean isVisited(String url) {
        if (visitedUrls == null)
            return false;
        return visitedUrls.contains(url);
    }

    public String getKeyword() { return state().description; }

    public String getSiteFilter() { return state().alias; }

    public void setDescription(String text) { state().description = text; }

    public void setAlias(String text) { state().alias = text; }

    private boolean cancelled = false;

    public void setComplete(boolean value) { this.complete = value; }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
