/*
 * Pulls search results for one referrer task through a Google API client and hands them to the
 * scheduler. The constructor submits the worker to the scheduler itself, and run then pages
 * through the API, starting with a "site:" query for a complete referrer and a "link:" query
 * otherwise. Each page is deduplicated against seenUrls, filtered and trimmed by filterResults,
 * and added to links. The loop stops on cancellation, the page or link limit, an empty or
 * all-duplicate page, or a failing status. sizeBefore and noNewResults carry per-page state from
 * run into filterResults, and resultsAdded lets run and cancel deliver links to the scheduler
 * once.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.project.ProjectActions;
import com.evdevel.ui.APIPanel;
import com.evdevel.util.AppLogger;
import com.evdevel.util.DomainParser;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.gapi.GoogleApiClient;
import com.evdevel.util.gapi.GoogleApiRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class GoogleApiWorker extends AbstractGatherer {

	private static final String linkPrefix = "link:";
	private static final String sitePrefix = "site:";
	private URLAliasManager project;
	private boolean noNewResults;
	private int sizeBefore;
	private MultiThreadedHttpConnectionManager connectionManager;
	private boolean resultsAdded;


	GoogleApiWorker(DataGatherer scheduler, MultiThreadedHttpConnectionManager connectionManager, int maxPages, int retryCount, int nestingLevel,
			int resultCount, boolean firstRun, DataGatherer2 task, URLAliasManager project, ProxySettings proxySettings) {
		super(scheduler, maxPages, retryCount, nestingLevel, resultCount, firstRun, task, proxySettings);
		this.project = project;
		depth = -1;
		this.connectionManager = connectionManager;
		AbstractApplication.log(Level.FINE, "New Google API worker: " + task.getLabel());
		// Every field run reads must be assigned before this call, because the worker is handed to
		// the scheduler before the constructor returns.
		scheduler.submitTask((Runnable) this);
	}

	/**
	 * Returns a fixed 100 whatever maxPages holds.
	 */
	public int getMaxPages() {
		return 100;
	}


	@Override
	public void run() {

		String target = null;
		String query = null;
		if (referrer.isComplete()) {
			target = referrer.getParser().getHost();
			query = sitePrefix + referrer.getParser().getHost();
		} else {
			target = referrer.getParser().getDomain();
			query = linkPrefix + target;
		}

		APIPanel.GoogleAjaxKey key = DataGatherer.nextGoogleKey(null);
		GoogleApiClient client = new GoogleApiClient(key, query, proxySettings, connectionManager, Application.GetReadTimeout(), Application.GetConnectionTimeout(), nestingLevel, false);
      client.setApiKey(key);
		
		int missedCallbackCount = 0;
		// With a negative maxPages, links.size() < maxPages is never true, so only the 100-page
		// cap applies. Otherwise only the link count limits the loop, so maxPages 20 stops once 20
		// links are held.
		for (; !cancelled && ((maxPages < 0 && pagesFetched < 100) || links.size() < maxPages);) {
			Thread.yield();

			// While paused, the worker sleeps 500 ms per pass and skips fetching. Every tenth
			// pass, about 5 s, it saves the project.
			if (paused) {
				try {
					Thread.sleep(500);
					
					// periodically save the project while paused
					missedCallbackCount++;
					if(missedCallbackCount == 10) {
						ProjectActions.save(null);
						missedCallbackCount = 0;
					}
				}
				catch (InterruptedException e) {
					// safe to ignore
				}
				continue;
			}

			if (!recursive) {
				// no wait before the first page
				recursive = true;
			} else {
				// wait only if more than one page is needed
				waitForSchedule();
			}

			// The result offset is the page index times 8, so the third page (pagesFetched 2)
			// starts at 16.
			client.setStart(pagesFetched * 8);
			int retryCount = 0;
			
			// At most nestingLevel status checks run; with nestingLevel 0 none run and results are
			// read directly.
			while (retryCount++ < this.nestingLevel) {
				
				int callbackResult = client.getStatus();
				if (callbackResult == 0 || callbackResult == 1) {
					break;
				}
				else if(callbackResult == 2) {
					// Returning here also skips the delivery of links at the end of run.
					scheduler.clearResults();
					return;
				}
				else if (callbackResult == 4) {
					// the key was rejected, try the next one
					key = DataGatherer.nextGoogleKey(key);
					if (key != null) {				
						client.setApiKey(key);
					} else {
						Level level = null;
						if (((DataGatherer) scheduler).isGoogleEnabled())
							level = Level.SEVERE;
						else
							level = Level.INFO;
						((DataGatherer) scheduler).setGoogleEnabled(false);

						AbstractApplication.log(level, Message.Arg(bundle, "google.ajax.api.key.fail", target));
						break;
					}
				}
				else if(callbackResult == 3 || callbackResult == -1) {
					break;
				}

			}
			// process results
			ArrayList results = client.getResults();					

			// A null result list ends paging but still reaches the final-state and delivery
			// blocks.
			if (results == null) {
				break;
			}

			// depth is -1 only until the first page, which stores the API's total result count.
			if (depth == -1)
				depth = (int) client.getTotalResults();

			// A referrer already finished is paused. It stays running only while depth is
			// negative, and depth is then clamped to 0.
			if (referrer.isFinished()) {
				referrer.markPaused();
				referrer.setRunning(depth < 0);
				if (depth < 0) {
					depth = 0;
				}
				referrer.setFinished(true);
				break;
			}

			sizeBefore = links.size();
			int execIndex = 0;
			if (null != results) {
				for (; execIndex < results.size(); execIndex++) {
					// With maxPages set, only the first maxPages items of a page are examined.
					// execIndex ends as the number examined and becomes the progress count.
					if (execIndex >= maxPages && maxPages >= 0) {
						break;
					}
					// skip duplicates
					if (seenUrls.add(results.get(execIndex))) 
						links.add(results.get(execIndex));
				}
			}
			// True when every item on the page was already in seenUrls, or the page was empty.
			noNewResults = links.size() == sizeBefore;
			referrer.setProgressCount(execIndex);
			synchronized (scheduler) {
				scheduler.setThreadCount(client.getResultCount() + scheduler.getThreadCount());
			}

			if (noNewResults) {
				referrer.setFinished(true);
				break;
			}

			// filterResults returns true after a failure or when noNewResults is set. The referrer
			// is marked finished only if the link limit is also met.
			if (filterResults()) {
				if (links.size() >= maxPages
						&& (maxPages >= 0 || pagesFetched >= 100)) {
					referrer.setFinished(true);
					break;
				}
				referrer.setFinished(false);
				break;
			}

		}
		
		
		// Reaching the hundred-page limit marks the task done, stopped and finished.
		if (pagesFetched == 100) {
			referrer.setRunning(false);
			referrer.markPaused();
			referrer.setFinished(true);
		}

		// run and cancel both check resultsAdded under the scheduler lock, so links reach
		// addResults only once. A cancelled run leaves delivery to cancel.
		synchronized (scheduler) {
			if (!cancelled && !resultsAdded) {
				resultsAdded = true;
				scheduler.addResults(this, links);
			}
		}
	}

	/**
	 * The request's proxy host and port are set only when the proxy is enabled and the host is
	 * non-empty. Credentials are added only when authentication is on and the user is non-empty;
	 * otherwise the request is left untouched.
	 */
	public static void applyProxySettings(GoogleApiRequest request,
			ProxySettings proxySettings) {
		boolean enableProxy = proxySettings.isProxyEnabled();
		String host = proxySettings.getProxyHost();
		int port = proxySettings.getProxyPort();
		boolean authentication = proxySettings.isAuthenticationEnabled();
		String user = proxySettings.getProxyUser();
		String pass = proxySettings.getProxyPassword();
		if (enableProxy && host.length() != 0) {
			request.setProxyHost(host);
			request.setProxyPort(port);
			if (authentication && user.length() != 0) {
				request.setProxyUser(user);
				request.setProxyPassword(pass);
			}
		}
	}


	/**
	 * For a deep crawl of an incomplete referrer, links whose host matches the referrer's host
	 * (case-insensitive) or one of its aliases are removed. The list is walked backwards so
	 * removals do not shift unvisited indices.
	 */
	private boolean filterResults() {

		boolean ret = false;
		try {
			int resultCount = links.size();

			if (DataGatherer.isDeepCrawl()) {
				if (!referrer.isComplete()) {
					for (int execIndex = resultCount - 1; execIndex >= 0; execIndex--) {
						String url = (String) links.get(execIndex);
						String prefix = referrer.getParser().getHost();
						String postfix = (new DomainParser(url)).getHost();
						HashSet domainAliases = project.getAliasesFor(prefix);
						if (prefix.equalsIgnoreCase(postfix)
								|| domainAliases.contains(postfix)) {
							links.remove(execIndex);
						}
					}

				}
			}

			// state is the net number of links this page added after filtering.
			state = links.size() - sizeBefore;
			
			if(maxPages > 0) {
				// The excess is dropped from the end. For example, maxPages 20 with 23 links
				// removes 3 and lowers state by 3.
				int diff2 = links.size() - maxPages;
				if(diff2 > 0) {
					for (int k = 0; k < diff2; k++) {
						links.remove(links.size()-1);
					}
					state = state - diff2;
				}
			}
			
			// resultCount is the total before filtering, so a count report is sent only while at
			// most 8 links are held, the size of one page.
			if (resultCount <= 8) {
				scheduler.reportCount(this, links.size());
			} else {
				scheduler.reportProgress(this, links.size());
			}

			if (noNewResults)
				ret = true;

		}
		catch (Exception pe) {
			// On failure, the failure is reported and true is returned without counting the page.
			AppLogger.logWithParameter(Level.INFO, "parsex", getDomain(), pe);
			scheduler.reportFailure(this, links.size(), referrer.getParser().getDomain());
			return true;
		}

		// pagesFetched grows only here, so the offset and the 100-page cap advance only on pages
		// that filter without error.
		pagesFetched++;

		return ret;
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
