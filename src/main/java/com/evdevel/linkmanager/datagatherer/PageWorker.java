/*
 * Runs as a low-priority thread that reads one search engine's result pages with commons
 * HttpClient and appends the URLs found to a shared results list. run switches on whether url is
 * null: when it is, the next page is built and requested; otherwise the open response is read into
 * a StringBuffer in chunks until it ends. parsePage then extracts the URLs, trims the list to
 * maxResults, records the next-page URL, and decides whether this was the last page. The listener
 * is told when the first chunk is read, of progress after each page, of a parse failure, and when
 * the loop ends. An error, a status of 400 or more, the last page or the result limit ends the
 * loop.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ICookieProvider;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppLogger;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

// class to retrieve/parse/analyze data from an external search engine
public class PageWorker extends BaseGatherWorker  {
	
	// cookie
	private Cookie cookie;

	/**
	 * bufferSize is also the first guess at page length, which totalLength and bytesRead use for
	 * read progress.
	 */
	private static final int bufferSize = 30720;
	private static final int charBufferSize = 4140;
	private int totalLength = bufferSize;
	private int bytesRead;

	private boolean startNotified = false;

	// pagecount
	private int pageIndex;

	// search related
	private HashSet seenUrls = new HashSet();
	private boolean firstRun = false;
	private int maxResults;

	// search result data
	private ArrayList results;
	private int newCount = 0;

	// search engine related
	private MultiThreadedHttpConnectionManager connectionManager = null;
	private String nextUrl;
	private ISearchKeyword keyword;
	private ISearchEngine searchEngine;
	private String query;
	
	// connection related
	private int retryCount;

	// worker state
	private volatile boolean stopped = false;

	private WorkerListener workerListener;
	private ProxySettings proxySettings;
	private boolean stripParams;

	private static final ResourceBundle messages = Application.getResourceBundle();

	private String referer;

	/**
	 * Return codes of readChunk.
	 */
	private final int resultEnd = 0;
	private final int resultError = 1;
	private final int resultMore = 2;
	
	public PageWorker(MultiThreadedHttpConnectionManager connectionManager, int maxResults, int retry,
			ISearchEngine searchEngine, ArrayList results, String query, 
			WorkerListener workerListener, ProxySettings proxySettings, boolean stripUrlParams) {
		
		// A non-positive limit becomes 1000, so maxResults is always positive afterwards.
		if(maxResults > 0)
			this.maxResults = maxResults;
		else
			this.maxResults = 1000;

		this.connectionManager = connectionManager;
		// This changes the passed connection manager itself, capping it at one connection in
		// total.
		this.connectionManager.getParams().setMaxTotalConnections(1);
		
		// The engine must also implement ISearchKeyword, or this cast throws.
		ISearchKeyword keyword = (ISearchKeyword) searchEngine;
		this.keyword = keyword;
		this.searchEngine = searchEngine;

		this.results = results;
		this.retryCount = retry;
		this.query = query;
		this.workerListener = workerListener;
		this.proxySettings = proxySettings;
		this.stripParams = stripUrlParams;
		
		setPriority(Thread.MIN_PRIORITY);
	}

	public int getMaxPages() {
		// Percent of the current page read, capped at 100. For example, 15360 chars against 30720
		// gives 50.
		return Math.min(bytesRead, totalLength) * 100 / totalLength;
	}

	@Override
	public void run() {
		URL url = null;
		BufferedReader reader = null;
		HttpMethod method = null;
		String userAgent = WebUtils.GetRandomUserAgent();

		// get the html page page and parse it
		StringBuffer sb = new StringBuffer(bufferSize);
		char[] chars = new char[charBufferSize];

		while (maxResults < 0 || results.size() < maxResults) {
			Thread.yield();
			try {

				// no page open yet, build the url of the next page and fetch it
				if (url == null) {					
					// Only the first page is fetched without the 5 s wait.
					if (!firstRun) {
						firstRun = true;	// we do not wait on 1st time
					}
					
					// wait before fetching the next page
					else {
						waitBeforeRetry();
					}

					sb.setLength(0);				
					// After the first page, the engine's next-page URL is followed. Otherwise a
					// query URL is built for pageIndex. The Throwable is caught below, logged, and
					// ends the loop.
					if (pageIndex != 0 && nextUrl != null) {
						// if we know the next url, parse it
						url = new URL(nextUrl);
					} else {
						// we don't know any next url, check if we have a search engine
						if (keyword == null)
							throw new Throwable("SEARCH ENGINE NULL:");

						// we have a search engine, generate first the search url
						url = keyword.GetQuery(query, searchEngine.GetName(), new HashMap(), pageIndex);
					} // end if

					
					// A new client is made per page on the shared manager. The timeouts set on the
					// manager's params apply to every client using it.
					HttpClient client = new HttpClient(connectionManager);
	            client.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
	            client.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());
	            client.getParams().setSoTimeout(Application.GetReadTimeout());
	            client.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());
					
	            
					method = new GetMethod(url.toString());
					method.setFollowRedirects(true);
					method.setRequestHeader(new Header("User-Agent", userAgent));
					// Failed requests are retried up to retryCount times; false means a request
					// already sent is not retried.
					method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(retryCount, false));					
					// The first page sends its own URL as Referer; later pages send the previous
					// page's URL.
					if (referer != null)
						method.setRequestHeader("Referer", referer);
					else
						method.setRequestHeader("Referer", url.toString());

					// The application's default proxy settings configure the request, while the
					// proxySettings field is used only for the cookie fetch.
					AbstractApplication.GetDefaultProxySettings().configure(client, method);

					// cookie management
					int compressionMethod = -1;
					// An ICookieProvider engine can refuse cookies for a URL; any other engine
					// always gets the cookie.
					if (getSearchEngine() instanceof ICookieProvider) {
						ICookieProvider cma = (ICookieProvider) getSearchEngine();
						if (cma.AllowCookies(url.toString())) {
							Cookie cookie = this.loadCookie(url, userAgent);
							if (cookie != null)
								client.getState().addCookie(cookie);
						}						
					}
					else {
						Cookie cookie = this.loadCookie(url, userAgent);
						if (cookie != null)
							client.getState().addCookie(cookie);						
					}

					int ret = client.executeMethod(method);
					
					if (ret == -1) {
						break;
					}

					// openReader closes the previous page's reader before opening a new one.
					reader = openReader(reader, method, compressionMethod);

					if (reader == null)
						break;

					// Check status code.
					int status_code = method.getStatusCode();
					// Any status of 400 or more ends the worker. A 407 is also shown in the user
					// log as a proxy-authentication problem.
					if (status_code >= 400) {
						if (method.getStatusCode() == 407) {
							UserLogger.getInstance().log(2, messages.getString("proxyauth"));
							AbstractApplication.log(Level.SEVERE, messages.getString("proxyauth"));
						} else
							AbstractApplication.log(Level.INFO, Message.Arg(messages, "resp", status_code, getDomain(), url.toString()));
						break;
					}

					referer = url.toExternalForm();
				} else {
					// The started notification fires once, on the first chunk read.
					if (!startNotified) {
						workerListener.NotifyWorkerStarted();
						startNotified = true;
					}
					// resultMore keeps reading; resultEnd falls through to parse the whole page.
					int result = readChunk(reader, chars, sb);
					if (result == resultError)
						break;
					else if (result == resultMore)
						continue;

					closeReader(reader);

					// Returning on stop also skips the connection release and the finished
					// notification below.
					if (stopped)
						return;

					// parsePage returns true for the last page or after a failure.
					if (parsePage(sb.toString()))
						break;
					else if (stopped)
						return;

					// Clearing url makes the next pass fetch the next page.
					url = null;
				} // end if else
			} // end try
			catch (MalformedURLException me) {
				AppLogger.logWithParameter(Level.INFO, "malq", getDomain(), me);
				break;
			}
			catch (UnsupportedEncodingException ee) {
				String encoding = getSearchEngine().GetEncoding();
				AppLogger.logWithParameter(Level.INFO, "uenc", encoding, ee);
				break;
			}
			catch (IOException e) {
				AppLogger.logWithParameter(Level.INFO, "conex", getDomain(), e);
				break;
			}
			catch (Throwable tr) {
				AbstractApplication.logException(Level.INFO, "Unknown Exception while gathering data from: " + getDomain(), tr);
				break;
			} // end try catch
		} // end while

		
		// close the reader and set the flags
    closeReader(reader);
		// Only the last page's method is released here.
		if (method != null)
			method.releaseConnection();
		workerListener.NotifyWorkerFinished();

    int index = 0;
    AbstractApplication.log(Level.FINEST, "Results for " + getDomain() + " " +getWorkerId()+":");
    for (Iterator iterator = results.iterator(); iterator.hasNext();) {
      try {
        AbstractApplication.log(Level.FINEST, index++ + " " + iterator.next());
      }
      catch (Exception e1) {
      }
    }
    
		
	}

	/**
	 * The first non-null cookie is kept for the worker's lifetime; while the fetch yields null, it
	 * is retried on each page.
	 */
	private Cookie loadCookie(URL url, String userAgent) {
		if (cookie != null)
			return cookie;
		cookie = GatherWorker.fetchCookie(connectionManager, url, userAgent, retryCount, proxySettings);
		return cookie;
	}

	private void closeReader(BufferedReader reader) {
		try {
			if(reader != null)
				reader.close();
		}
		catch (IOException ioe) {
			// suppress logging here;
		}
	}

	// open the reader stream based on the input
	private BufferedReader openReader(BufferedReader reader, HttpMethod method, int compressionMethod) throws IOException {

		// Compression code 1 decodes gzip and code 2 decodes deflate; any other value reads the
		// body raw. Characters are decoded with the engine's encoding, and an unknown encoding
		// throws UnsupportedEncodingException, which run logs.
		closeReader(reader);
		
		if(method == null)
			return null;
		
		InputStream inputStream = null;
		InputStreamReader streamReader = null;
		switch (compressionMethod) {
		case 1:
			inputStream = new GZIPInputStream(method.getResponseBodyAsStream());
			break;
		case 2:
			// Inflater(true) expects raw deflate data with no zlib header; a body that starts with one
			// is read with a wrapping Inflater.
			BufferedInputStream body = new BufferedInputStream(method.getResponseBodyAsStream());
			inputStream = new BufferedInputStream(new InflaterInputStream(body, new Inflater(!HttpUtils.hasZlibHeader(body))));
			break;
		default:
			inputStream = method.getResponseBodyAsStream();
			break;
		}

		if (inputStream == null)
			return null;

		streamReader = new InputStreamReader(inputStream, getSearchEngine().GetEncoding());
		return new BufferedReader(streamReader, bufferSize);
	}

	/**
	 * Null and empty strings are removed, walking backwards so removals do not shift unvisited
	 * indices.
	 */
	private void removeEmptyEntries(ArrayList urls) {
		
		if(urls.size() == 0)
			return;
		
		// remove empty entries from result
		for (int i = urls.size() - 1; i >= 0 ; i--) {
			String s = (String) urls.get(i);
			if(s == null || s.length() == 0)
				urls.remove(i);
		}
	}

	/**
	 * Only when stripParams is set, each URL is replaced by its GetURLWithoutParams form, and the
	 * first of any equal results is kept in the original order.
	 */
	private void removeDuplicateUrls(ArrayList urls) {
		
		if(urls.size() == 0 || !stripParams)
			return;
		
		// strip the url parameters and drop the duplicates
		HashSet processedDomains = new HashSet();
		ArrayList strippedOfParams = new ArrayList();
		for (int i = 0; i < urls.size(); i++) {
			String url = WebUtils.GetURLWithoutParams((String) urls.get(i));
			if(processedDomains.add(url)) {
				strippedOfParams.add(url);
			}
		}

		urls.clear();
		urls.addAll(strippedOfParams);
	}

	private boolean parsePage(String content) {
		
		boolean ret = false;
		int diff = 0;
		
		try {
			
			String domain = getDomain();
			int initialResultsSize = results.size();			
			ArrayList strings = new ArrayList();
			
			ISearchEngine se = getSearchEngine();
			// The engine fills strings from the page and is given seenUrls and the domain for its
			// own use.
			se.GetURLsFromPage(content, strings, seenUrls, domain);
			
			if(strings.size() > 0)
				removeEmptyEntries(strings);
					
			if(strings.size() > 0)
				removeDuplicateUrls(strings);
			
			for (int i = 0; i < strings.size(); i++) {
				String link = (String) strings.get(i);
				results.add(link);
			}
			
			int resultsSize = results.size();
			diff = resultsSize - initialResultsSize;
			
			nextUrl = getSearchEngine().GetNext(content, domain);
			// IsLastPage is given the running total, the next URL, and whether this page added
			// anything.
			boolean isLast = getSearchEngine().IsLastPage(results.size(), nextUrl, domain, diff != 0);

			newCount = results.size() - initialResultsSize;
			// Results beyond maxResults are removed from the end, and newCount is lowered by the
			// same amount.
			if(maxResults > 0) {
				int diff2 = results.size() - maxResults;
				if (diff2 > 0) {
					for (int i = 0; i < diff2; i++) {
						results.remove(results.size()-1);
					}
					newCount = newCount - diff2;
				}
			}
			
			// maxResults is always positive, so there is no division by zero. For example, 250 of
			// 1000 gives 25.
			int percent = (int) (((double) results.size() / (double) maxResults) * 100);
			workerListener.NotifyWorkerProgress(percent, results.size());
			
			if (isLast)
				ret = true;		
		}
		catch (Exception pe) {
			AppLogger.logWithParameter(Level.INFO, "parsex", getDomain(), pe);
			saveParseError(content);
			workerListener.NotifyWorkerFailed();
			return true;
		}
		
		pageIndex++;
		// bytesRead is reset so getMaxPages starts again for the next page.
		bytesRead = 0;
		
		return ret;
	}

	private void saveParseError(String content) {
				
		// One file per engine name, overwritten by each later failure.
		File file = new File(Application.GetApplicationFolder(), "ParseExceptionPage-" + getDomain() + ".html");
		Writer writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(content);
		}
		catch (IOException e) {
			AbstractApplication.logException(Level.INFO, "Cannot save ParseException file !", e);
		}
		finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {}
		}
	}

	// read a chunk from the reader into the buffer
	private int readChunk(BufferedReader reader, char[] chars, StringBuffer sb) {
		// Reads up to 4140 chars per call. Reads returning 0 and socket timeouts count toward
		// retryCount, and reaching it gives resultError. With retryCount 0, no read happens and
		// resultError is returned at once.
		int result = 0;
		int continuousRetry = 0;

		while (result == 0 && continuousRetry < retryCount) {
			try {
				result = reader.read(chars, 0, chars.length);

				AbstractApplication.log(Level.FINER, "Worker read: " + result + " bytes. " + getDomain() + " " + getWorkerId());

				if (result == 0) {
					continuousRetry++;
					AbstractApplication.log(Level.FINE, "socket read() returned 0");
				}
			}
			catch (SocketTimeoutException lre1) {
				continuousRetry++;
				AbstractApplication.log(Level.FINE, "socket read timeout (" + continuousRetry + ") for " + getDomain());
			}
			catch (IOException ioe) {
				AbstractApplication.logException(Level.FINE, "IOException: " + getDomain(), ioe);
				return resultError;
			}

		} // end while
		
		if (continuousRetry >= retryCount) {
			AbstractApplication.log(Level.FINE, "Timeout/IOException: " + getDomain());
			return resultError;
		}

		// if we have seen no error and still read less than 0 then we are at
		// the end
		if (result < 0) {
			if (bytesRead == 0)
				return resultEnd;

			// initial amount if more than we have received as real content
			if (bytesRead != totalLength)
				totalLength = bytesRead;
			return resultEnd;
		}

		sb.append(chars, 0, result);
		bytesRead += result;

		return resultMore;
	}

	public void cancel() {
		// stopped is only checked after a whole page has been read, so a fetch in progress still
		// completes.
		stopped = true;
	}

	public int getLinkCount() {
		return 0;
	}

	public String getDomain() {
		return searchEngine.GetName();
	}

	public Integer getWorkerId() {
		return null;
	}

	public int getDepth() {
		return 0;
	}

	public void resumeWork() {		
	}

	public void setPaused(boolean bool) {
	}

	public ISearchEngine getSearchEngine() {
		return searchEngine;
	}

	public int getWorkerState() {
		return 0;
	}

	public DataGatherer2 getReferrer() {
		return null;
	}

	public boolean isRunning() {
		return !stopped;
	}

	/**
	 * Waits 5 s between pages; an interruption only shortens the wait.
	 */
	protected void waitBeforeRetry() {
		try {
			Thread.sleep(5000);
		}
		catch (InterruptedException e) {
		}
	}

	public ProxySettings getProxySettings() {
		return proxySettings;
	}
}
