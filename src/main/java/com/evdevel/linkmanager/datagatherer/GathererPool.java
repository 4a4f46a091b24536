/*
 * Keeps a process-wide pool of DataGatherer2 workers, so idle ones can be reinitialized instead of
 * built anew. obtain takes the oldest idle worker and reinitializes it with the new settings, or
 * builds a new one when none is idle. release puts a worker back at the end of the idle list, so
 * workers are reused first in, first out. getInstance and reset both empty the pool.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.util.ProxySettings;

import java.net.MalformedURLException;
import java.util.Vector;

public class GathererPool {

    private static GathererPool instance;
    private Vector idleWorkers;
    private int createdCount;

    /**
     * Creates the instance lazily; every call also empties the idle list and zeroes the created
     * count, so workers released before the call are not reused.
     */
    public static GathererPool getInstance() {
        if (instance == null) {
            instance = new GathererPool();
        }
        instance.resetPool();
        return instance;
    }

    public void reset() {
        instance.resetPool();
    }

    private synchronized void resetPool() {
        createdCount = 0;
        idleWorkers = new Vector();
    }

    public synchronized DataGatherer2 obtain(IndexedSet targets, String label, String domain, Integer depth, int workers, int nestingLevel, int maxPages, boolean recursive, boolean resetCounter, ProxySettings proxySettings, boolean deepCrawl) throws MalformedURLException {
        // Shorthand for the full obtain with a null target hash.
        return obtain(targets, label, domain, null, depth, workers, nestingLevel, maxPages, recursive, resetCounter, proxySettings, deepCrawl);
    }

    public synchronized DataGatherer2 obtain(IndexedSet targets, String label, String domain, String targetHash, Integer depth, int workers, int nestingLevel, int maxPages, boolean recursive, boolean resetCounter, ProxySettings proxySettings, boolean deepCrawl) throws MalformedURLException {
        DataGatherer2 currentWorker = null;
        if (idleWorkers.size() > 0) {
            currentWorker = (DataGatherer2) idleWorkers.remove(0);
            currentWorker.reinitialize(targets, label, domain, targetHash, depth, workers,
                    nestingLevel, maxPages, recursive, resetCounter, proxySettings, deepCrawl);
        } else {
            currentWorker = new DataGatherer2(targets, label, domain, targetHash, depth,
                    workers, nestingLevel, maxPages, recursive, resetCounter, proxySettings, deepCrawl);
            createdCount++;
        }
        return currentWorker;
    }

    public synchronized boolean release(DataGatherer2 worker) {
        if (worker != null) {
            // A worker that is still running is refused and stays with the caller; null is refused
            // as well.
            if (worker.isRunning()) {
                return false;
            }
            // Always append to the end of the list
            int index = idleWorkers.size() == 0 ? 0 : idleWorkers.size();
            idleWorkers.add(index, worker);
            return true;
        }
        return false;
    }
}
