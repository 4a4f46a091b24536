/*
 * Queries Yahoo web search for pages that link to a referrer's domain, or for pages on its host
 * once the referrer is complete, and collects the decoded result URLs as links for the gathering
 * scheduler. The constructor queues the worker with the scheduler. Each pass of run() requests one
 * page of results, retrying and rotating through the configured API keys on failure, and adds
 * unseen URLs. It then lets processBatch filter, trim and report them and advance pagesFetched.
 * Links reach the scheduler through addResults when run ends uncancelled, or through cancel().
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
import com.evdevel.util.search.SearchExecutor;
import com.evdevel.util.search.SearchQuery;
import com.yahoo.rest.RestException;
import com.yahoo.search.SearchException;
import com.yahoo.search.WebSearchResult;
import com.yahoo.search.WebSearchResults;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.logging.Level;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

class YahooSearchWorker extends AbstractGatherer {

	/**
	 * Starts at -1 so the first nextApiKey() call yields the key at index 0.
	 */
	private int apiKeyIndex = -1;
	private static final String LINK_DOMAIN_PREFIX = "linkdomain:";
	private static final String SITE_PREFIX = "site:";
	private URLAliasManager project;
	/**
	 * Size of links before the current page was added; processBatch uses it to count this page's
	 * net additions.
	 */
	private int resultsBeforeBatch;
	/**
	 * True when the last page added no unseen URL; run() sets it before processBatch reads it.
	 */
	private boolean noNewResults;

	public YahooSearchWorker(DataGatherer g, MultiThreadedHttpConnectionManager connectionManager, int id, int maxLinks, int retries, int timeout, boolean waitBetweenPages, DataGatherer2 referrer, URLAliasManager project, ProxySettings ps) throws Exception {
		super(g, id, maxLinks, retries, timeout, waitBetweenPages, referrer, ps);
		// A negative limit becomes 1000.
		if (this.maxPages < 0) maxPages = 1000;
		this.project = project;
		AbstractApplication.log(Level.FINE, "New Yahoo API worker: " + this.referrer.getLabel());
		// -1 marks the total result count as unknown until run() reads it from the first
		// successful response.
		this.depth = -1;
		scheduler.submitTask(this);
	}

	@Override
	public int getMaxPages() {
		// Fixed at 100 regardless of the maxPages field, which run() uses as its own limit.
		return 100;
	}

	public void run() {
		String currentApiKey = nextApiKey();
		SearchExecutor se = new SearchExecutor(currentApiKey, proxySettings);
		SearchQuery sq = null;

		// A complete referrer is searched for pages on its own host; otherwise the search is for
		// pages linking to its domain.
		if (referrer.isComplete()) {
			sq = new SearchQuery(SITE_PREFIX + getReferrer().getParser().getHost());
		} else {
			sq = new SearchQuery(LINK_DOMAIN_PREFIX + getReferrer().getParser().getDomain());
		}

		// Each run builds its own connection manager instead of using the one passed to the
		// constructor, and shuts it down after the loop.
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpClient client = new HttpClient(connectionManager);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
		client.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());
		client.getParams().setSoTimeout(Application.GetReadTimeout());
		client.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());

		int idleCount = 0;
		while (!cancelled && links.size() < this.maxPages) {
			Thread.yield();
			// While paused, it sleeps 500 ms per pass and calls ProjectActions.update every fourth
			// pass, about every two seconds.
			if (paused) {
				try {
					Thread.sleep(500);
					idleCount++;
					if (idleCount == 4) {
						ProjectActions.update(null);
						idleCount = 0;
					}
					continue;
				} catch (InterruptedException ie) {
					continue;
				}
			}
			// The first page is fetched at once; later pages wait for the scheduler.
			if (recursive == false) {
				recursive = true;
			} else {
				waitForSchedule();
			}
			// results are requested in pages of 10, starting at 1
			long startNumber = 10 * pagesFetched + 1;
			// For example, after two processed pages pagesFetched is 2 and the request starts at
			// result 21.
			sq.setStart(new BigInteger(Long.toString(startNumber)));

			WebSearchResults sr = null;
			int attempt = 0;
			// Up to nestingLevel attempts; sr stays null if every attempt fails or the keys run
			// out.
			while (sr == null && attempt++ < nestingLevel) {
				try {
					sr = se.search(client, sq, nestingLevel);
				} catch (SearchException e) {
					String sm = e.getMessage();
					// An error naming the current key switches to the next key and retries; other
					// search, REST and I/O errors are logged and retried with the same key.
					if (currentApiKey == null || sm.indexOf(currentApiKey) > -1) {
						currentApiKey = nextApiKey();
						if (currentApiKey != null) {
							se.setApiKey(currentApiKey);
						} else {
							Level level = Level.INFO;
							// Running out of keys is logged as SEVERE only when Yahoo search is
							// enabled, and it ends the retries.
							if (((DataGatherer) scheduler).isYahooEnabled()) {
								level = Level.SEVERE;
							}
							AbstractApplication.log(level, Message.Arg(bundle, "yahoo.api.key.fail", getWorkerId()), e);
							break;
						}
					} else {
						AbstractApplication.log(Level.INFO, Message.Arg(bundle, "yahoo.api.fail", getWorkerId()), e);
					}
				} catch (RestException ree) {
					AbstractApplication.log(Level.INFO, ree.getMessage(), ree);
				} catch (IOException ioe) {
					AbstractApplication.log(Level.INFO, ioe.getMessage(), ioe);
				}
			}

			if (sr == null) {
				break;
			}
			if (depth == -1) {
				depth = sr.getTotalResultsAvailable().intValue();
			}
			if (referrer.isFinished()) {
				referrer.markPaused();
				referrer.setFinished(true);
				break;
			}
			resultsBeforeBatch = links.size();
			WebSearchResult[] results = sr.listResults();
			int newUrlsSum = 0;
			// newUrlsSum ends as the number of results examined, including null URLs and
			// duplicates, and is reported as progress.
			for (newUrlsSum = 0; newUrlsSum < results.length; newUrlsSum++) {
				if ((newUrlsSum >= maxPages && maxPages >= 0)) {
					break;
				}
				if (results[newUrlsSum].getUrl() != null) {
					String newUrl = null;
					try {
						newUrl = URLDecoder.decode(results[newUrlsSum].getUrl(), "UTF-8");
					} catch (Exception e) {
						newUrl = results[newUrlsSum].getUrl();
					}
					// seenUrls keeps a URL returned on several pages from being added twice.
					if (seenUrls.add(newUrl)) {
						links.add(newUrl);
					}
				}
			}
			noNewResults = links.size() == resultsBeforeBatch;
			referrer.setProgressCount(newUrlsSum);
			scheduler.setThreadCount(sumCacheSizes(results) + scheduler.getThreadCount());
			if (noNewResults) {
				referrer.setFinished(true);
				break;
			} else {
				// Since noNewResults is false here, processBatch returns true only when it caught
				// an exception; the referrer then counts as finished only if the link limit was
				// reached.
				if (processBatch()) {
					if (links.size() >= this.maxPages && (maxPages >= 0 || pagesFetched >= 100)) {
						referrer.setFinished(true);
						break;
					} else {
						referrer.setFinished(false);
						break;
					}
				}
			}
		}
		// Exactly 100 processed pages stops, pauses and finishes the referrer.
		if (pagesFetched == 100) {
			referrer.setRunning(false);
			referrer.markPaused();
			referrer.setFinished(true);
		}
		connectionManager.shutdown();
		// cancel() hands the links to the scheduler itself.
		if (!cancelled) {
			scheduler.addResults(this, links);
		}
	}

	/**
	 * Each call advances the index. Once the configured keys run out, it returns null.
	 */
	private String nextApiKey() {
		apiKeyIndex++;
		if (apiKeyIndex >= Application.GetYahooApiKeys().size()) {
			return null;
		} else {
			return (String) Application.GetYahooApiKeys().get(apiKeyIndex);
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		referrer.setRunning(false);
		referrer.setFinished(true);
		scheduler.addResults(this, links);
	}

	/**
	 * An exception at any result, such as a missing cache or a non-numeric size, ends the loop and
	 * returns the sum so far; sizes 5, 7 and "x" give 12.
	 */
	private int sumCacheSizes(WebSearchResult[] results) {
		int size = 0;
		try {
			for (int i = 0; i < results.length; i++) {
				size += Integer.parseInt(results[i].getCache().getSize());
			}
		} catch (Exception cnfe) {
		}
		return size;
	}

	/**
	 * Returns true only when noNewResults is set or an exception was caught; a caught exception
	 * reports failure and skips the pagesFetched increment.
	 */
	private boolean processBatch() {
		boolean done = false;
		try {
			int listSize = links.size();
			if (DataGatherer.isDeepCrawl() && !referrer.isComplete()) {
				// drop links that point back to the referrer's own host or its aliases
				for (int i = listSize - 1; i >= 0; i--) {
					// Walking backwards lets remove(i) run without skipping entries; the filter
					// covers the whole list, not only this page.
					String dr = (String) links.get(i);
					String referrerDomain = referrer.getParser().getHost();
					String domain = new DomainParser(dr).getHost();
					HashSet siteAliases = project.getAliasesFor(referrerDomain);
					if (referrerDomain.equalsIgnoreCase(domain) || siteAliases.contains(domain)) {
						links.remove(i);
					}
				}
			}
			// state holds the net links this page added after filtering, e.g. 40 before and 47
			// after gives 7.
			state = links.size() - resultsBeforeBatch;
			if (this.maxPages > 0) {
				// Surplus links are removed from the end; with a limit of 100 and 104 links, the
				// last 4 go and state drops by 4.
				int extraLinks = links.size() - this.maxPages;
				if (extraLinks > 0) {
					for (int i = 0; i < extraLinks; i++) {
						links.remove(links.size() - 1);
					}
					state -= extraLinks;
				}
			}
			// listSize is the size before filtering; ten or fewer reports a count, more reports
			// progress.
			if (listSize <= 10) {
				scheduler.reportCount(this, links.size());
			} else {
				scheduler.reportProgress(this, links.size());
			}
			if (noNewResults) {
				done = true;
			}
		} catch (Exception e) {
			AppLogger.logWithParameter(Level.INFO, "parsex", getDomain(), e);
			scheduler.reportFailure(this, links.size(), referrer.getParser().getUrl());
			return true;
		}
		// Moves the next request ten results further on.
		pagesFetched++;
		return done;
	}
}
