/*
 * Collects search-result URLs for one referrer task through the Bing API, as a background task
 * that the constructor submits to the scheduler. The run loop builds one query: a site: query when
 * the referrer is complete, otherwise the keyword with the referrer's domain excluded. It then
 * pages through the results ten at a time and skips any URL already in seenUrls. Each page goes
 * through filterResults, which drops self-domain links, trims the list to maxPages and reports
 * progress to the scheduler. The links reach the scheduler through addResults at most once, from
 * the end of run or from cancel, guarded by resultsAdded under the scheduler lock.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.project.ProjectActions;
import com.evdevel.util.AppLogger;
import com.evdevel.util.DomainParser;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.bing.BingApiClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class BingApiWorker extends AbstractGatherer {

    private static final String LINK_PREFIX = "link:";
    /**
     * Put before the referrer's domain when the referrer is complete, so the query asks for pages
     * of that domain.
     */
    private static final String SITE_PREFIX = "site:";
    /**
     * Alias table read in filterResults, so links to any alias of the referrer's domain are
     * dropped just like links to the domain itself.
     */
    private URLAliasManager exclusions;
    /**
     * Set after each page when the page added no unseen link; it ends the loop and marks the
     * referrer finished.
     */
    private boolean noNewLinks;
    /**
     * Size of links before the current page was merged, so filterResults can work out how many
     * links the page added.
     */
    private int previousCount;
    private MultiThreadedHttpConnectionManager connectionManager;
    /**
     * Makes sure links are handed to the scheduler only once; shared by run and cancel and changed
     * only under the scheduler lock.
     */
    private boolean resultsAdded;

    BingApiWorker(DataGatherer scheduler, MultiThreadedHttpConnectionManager connectionManager, int nestingLevel, int depth, int maxPages, int maxLinks, boolean recursive, DataGatherer2 referrer, URLAliasManager exclusions, ProxySettings proxySettings) {
        super(scheduler, nestingLevel, depth, maxPages, maxLinks, recursive, referrer, proxySettings);
        this.exclusions = exclusions;
        // -1 means the total hit count is not known yet; run replaces it with the total count from
        // the first page.
        this.depth = -1;
        this.connectionManager = connectionManager;
        AbstractApplication.log(Level.FINE, "New Bing API worker: " + this.referrer.getLabel());
        // Submission comes last, so every field is assigned before the scheduler can start run.
        this.scheduler.submitTask(this);

    }

    @Override
    public int getMaxPages() {
        // Fixed at 100 whatever maxPages was passed in, matching the 100-page bound used in run.
        return 100;
    }

    @Override
    public void run() {
        String url = null;
        String apiKey = null;
        String searchTerm = null;
        // A complete referrer is searched as site:domain; otherwise the keyword is searched with
        // its own domain excluded, e.g. keyword foo and domain example.com give
        // foo+-site%3Aexample.com.
        if (referrer.isComplete()) {
            searchTerm = referrer.getParser().getDomain();
            url = SITE_PREFIX + referrer.getParser().getDomain();
        } else {
            String keyword = referrer.getParser().getUrl();
            String domain = referrer.getParser().getDomain();
            searchTerm = keyword;

            url = keyword + "+-site%3A" + domain;
        }
        // Starts with the key that nextBingKey returns for null; a rejected key is later swapped
        // for the key returned when the current one is passed in.
        apiKey = DataGatherer.nextBingKey(null);
        BingApiClient b = new BingApiClient(apiKey, url, proxySettings, connectionManager, Application.GetReadTimeout(), Application.GetConnectionTimeout(), nestingLevel, false);
        b.setApiKey(apiKey);

        int seconds = 0;
        // With a negative maxPages the second test can never hold, so the loop stops after 100
        // pages; otherwise it runs until links reaches maxPages.
        while (!cancelled && (((maxPages < 0 && pagesFetched < 100) || (links.size() < maxPages)))) {
            Thread.yield();
            // While paused, the worker polls every 500 ms and refreshes the project status on
            // every tenth poll, about every five seconds, without fetching anything.
            if (paused) {
                try {
                    Thread.sleep(500);
                    seconds++;
                    if (seconds == 10) {
                        ProjectActions.refreshStatus(null);
                        seconds = 0;
                    }
                } catch (InterruptedException ex) {
                }
                continue;
            }

            // The first pass fetches at once by flipping recursive to true; each later pass waits
            // for the scheduler before fetching a page.
            if (!recursive) {
                recursive = true;
            } else {
                waitForSchedule();
            }
            // Pages are ten results wide, so the offset follows the pages already fetched, e.g.
            // pagesFetched 3 gives start index 30.
            b.setStartIndex((10 * pagesFetched));
            int innerTriesCount = 0;
            // Checks the client status up to nestingLevel times. 0 goes on, and 2 clears the
            // scheduler's results and leaves without handing links over. 4 rotates to the next API
            // key, 3 and -1 stop the checks, and any other status is checked again.
            while (innerTriesCount++ < nestingLevel) {
                int status = b.getStatus();
                if (status != 0) {
                    if (status == 2) {
                        scheduler.clearResults();
                        return;
                    } else if (status == 4) {
                        // The API key was rejected: try the next one
                        apiKey = DataGatherer.nextBingKey(apiKey);
                        if (apiKey != null) {
                            b.setApiKey(apiKey);
                        } else {
                            // With no keys left, Bing gathering is switched off for the scheduler;
                            // the failure is logged as severe only while it was still enabled and
                            // at info level after that.
                            Level LOGLEVEL = null;
                            if (((DataGatherer) scheduler).isMsnEnabled()) {
                                LOGLEVEL = Level.SEVERE;
                            } else {
                                LOGLEVEL = Level.INFO;
                            }
                            ((DataGatherer) scheduler).setMsnEnabled(false);

                            AbstractApplication.log(LOGLEVEL, Message.Arg(bundle, "bing.api.key.fail", searchTerm));
                            break;
                        }
                    } else if ((status == 3)
                            || (status == -1)) {
                        break;
                    }
                } else {
                    break;
                }
            }
            ArrayList resultsList = b.getResults();

            // A null result list ends the loop; the links gathered so far are still handed over
            // after it.
            if (resultsList == null) {
                break;
            }
            // Set only once, from the first page that returns results.
            if (depth == -1) {
                depth = (int) b.getTotalCount();
            }
            
            // If the referrer was finished elsewhere, it is paused and stays marked running only
            // while the total count is negative; that count is then clamped to zero.
            if (referrer.isFinished()) {
                referrer.markPaused();
                referrer.setRunning(depth < 0);
                if (depth < 0) {
                    depth = 0;
                }

                referrer.setFinished(true);

                break;
            }
            previousCount = links.size();
            int count = 0;
            if (resultsList != null) {
                // count is the number of results scanned on this page, capped by a non-negative
                // maxPages; setProgressCount reports it, not the number of new links.
                for (count = 0; count < resultsList.size() && ((count < this.maxPages) || (this.maxPages < 0)); count++) {
                    if (seenUrls.add(resultsList.get(count))) { 
                        links.add(resultsList.get(count));
                    }
                }
            }
            noNewLinks = links.size() == previousCount;
            referrer.setProgressCount(count);
            // The page's result count is added to the scheduler's thread count under the scheduler
            // lock, so concurrent workers can't overwrite each other's updates.
            synchronized (scheduler) {
                scheduler.setThreadCount(b.getResultCount() + scheduler.getThreadCount());
            }
            if (noNewLinks) {
                referrer.setFinished(true);
                break;
            }

            // A true result ends the loop: the referrer is marked finished when links reached
            // maxPages (or, with a negative maxPages, after 100 pages) and unfinished otherwise.
            if (filterResults()) {
                if ((links.size() >= this.maxPages) && ((this.maxPages >= 0) || (pagesFetched >= 100))) {
                    referrer.setFinished(true);
                    break;
                }
                referrer.setFinished(false);
                break;
            }
        }
        // Only a count of exactly 100 pages marks the referrer stopped and finished here.
        if (pagesFetched == 100) {
            referrer.setRunning(false);
            referrer.markPaused();
            referrer.setFinished(true);
        }
        // Skipped after cancel, because cancel hands the links over itself.
        synchronized (scheduler) {
            if (!cancelled && !resultsAdded) {
                resultsAdded = true;
                scheduler.addResults(this, links);
            }
        }
    }

    /**
     * Post-processes the merged page: it drops self-domain links, trims the list to maxPages,
     * reports to the scheduler and counts the page. It returns true on failure or when the page
     * added nothing.
     */
    private boolean filterResults() {
        boolean fetchingFinished = false;
        try {
            int i = 0;
            int count = links.size();
            // A deep crawl of an incomplete referrer drops links to the referrer's own domain
            // (compared case-insensitively) or to its aliases; walking backwards keeps remove(i)
            // from shifting entries that are not checked yet.
            if (DataGatherer.isDeepCrawl() && !referrer.isComplete()) {
                for (i = count - 1; i >= 0; i--) {
                    String val1 = referrer.getParser().getDomain();
                    String val2 = new DomainParser((String) links.get(i)).getDomain();
                    HashSet aliases = exclusions.getAliasesFor(val1);
                    if (val1.equalsIgnoreCase(val2) || aliases.contains(val2)) {
                        links.remove(i);
                    }
                }
            }
            // state holds the net number of links this page added after filtering.
            state = links.size() - previousCount;
            // Extra links are cut from the end, e.g. maxPages 50 with 57 links removes the last 7
            // and lowers state by 7.
            if (maxPages > 0) {
                int diff = links.size() - maxPages;
                if (diff > 0) {
                    for (i = 0; i < diff; i++) {
                        links.remove(links.size() - 1);
                    }
                    state -= diff;
                }
            }
            // count is the size before filtering: ten or fewer links are reported as a count, more
            // as progress.
            if (count <= 10) {
                scheduler.reportCount(this, links.size());
            } else {
                scheduler.reportProgress(this, links.size());
            }
            if (noNewLinks) {
                fetchingFinished = true;
            }
        } catch (Exception ex) {
            // On any error the failure is reported and true ends the loop; pagesFetched is not
            // advanced for this page.
            AppLogger.logWithParameter(Level.INFO, "parsex", this.getDomain(), ex);
            scheduler.reportFailure(this, links.size(), referrer.getParser().getUrl());
            return true;
        }
        // Advanced only on success; it drives both the start index and the 100-page bound in run.
        pagesFetched++;
        return fetchingFinished;
    }

    @Override
    public void cancel() {
        super.cancel();
        referrer.setRunning(false);
        referrer.setFinished(true);
        synchronized (scheduler) {
            if (!resultsAdded) {
                resultsAdded = true;
                scheduler.addResults(this, links);
            }
        }
    }
}
