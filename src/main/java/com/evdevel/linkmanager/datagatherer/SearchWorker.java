/*
 * Runs one search engine query on a background thread, fetching result pages one after another and
 * adding the found URLs to the results list it was given. The run loop is a small state machine.
 * IDLE builds the request from the engine's query or the previous page's next link and sends it,
 * READING pulls the body into one buffer chunk by chunk, and DONE parses the page and decides
 * whether another page follows. Start, progress, failure and finish are reported through the
 * WorkerListener. A compressed response that fails to decode is recorded through
 * DataGatherer2.addVisited, after which requests to that engine no longer ask for compression.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ICookieProvider;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.searchengine.IUserAgent;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppLogger;
import com.evdevel.util.ConnectionState;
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
import org.apache.commons.httpclient.params.HttpMethodParams;

public class SearchWorker extends BackgroundTask implements Gatherer
{
	/**
	 * Starting estimate of a page's length in characters; it is also the initial capacity of the
	 * page buffer and of the reader.
	 */
	private final static int DEFAULT_BUFFER_SIZE = 30720;
	private final static int READ_CHUNK_SIZE = 4140;
	/**
	 * Replaced by the length of each completed nonempty page, so getMaxPages measures the current
	 * page against the previous one.
	 */
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * The same set is handed to the engine for every page, so it carries over between the pages of
	 * this worker.
	 */
	private HashSet seenUrls;
	/**
	 * Characters, not bytes, read so far for the current page; reset to 0 after each parsed page.
	 */
	private int bytesRead;

	private ISearchKeyword keyword;
	private HashMap queryParams;
	private ArrayList results;
	private ISearchEngine engine;
	private String searchTerm;
	private WorkerListener listener;
    private ProxySettings proxySettings = null;
	
	private String nextPageUrl;
	/**
	 * Zero-based page number, advanced only after a page parses without error.
	 */
	private int pageIndex;
	
	private int maxResults;
	private int retryCount;
	private int newResultCount = 0;
	
	private volatile boolean stopped = false;	// used for canceling the task
	private boolean notifiedStart = false;
	private boolean firstRun;
    private boolean useSiteRank;		// site ranks
	private boolean compressionFailed;
    
	private final int STATE_IDLE = 0;
	private final int STATE_READING = 1;
	private final int STATE_DONE = 2;
	
	private static final ResourceBundle messages = Application.getResourceBundle();
	private MultiThreadedHttpConnectionManager connectionManager = null;
	private Cookie cookie;
	private String userAgent;

	public SearchWorker(MultiThreadedHttpConnectionManager connectionManager, int maxResults,
				 int retryCount, ISearchEngine engine, HashMap queryParams, ArrayList results,
	   			 String searchTerm, WorkerListener listener, boolean useSiteRank, boolean firstRun, ProxySettings templateType)
	{
		super();
		this.seenUrls = new HashSet();
		this.firstRun = firstRun;
		// A nonpositive limit becomes 1000, so maxResults is always positive and the run loop ends
		// once that many results are held.
		if(maxResults > 0)
			this.maxResults = maxResults;
		else this.maxResults = 1000;
        this.useSiteRank = useSiteRank;
		this.connectionManager = connectionManager;
		// The limit is set on the manager that was passed in, so every client built on it shares a
		// single connection.
		this.connectionManager.getParams().setMaxTotalConnections(1);
		// The engine must also implement ISearchKeyword, otherwise this cast throws
		// ClassCastException.
		keyword = (ISearchKeyword) engine;
		this.queryParams = queryParams;
		this.engine = engine;
		this.results = results;
		this.retryCount = retryCount;
	    this.searchTerm = searchTerm;
	    this.listener = listener;
	    this.proxySettings = templateType;
		this.setPriority(Thread.MIN_PRIORITY);
	    // The thread starts as the constructor's last step, after every field has been assigned.
	    this.start();
	}

	public int getMaxPages() {
		// Percentage of the current page read so far, capped at 100: with bufferSize 30720 and
		// 15360 characters read it gives 50.
		return (100 * Math.min(bytesRead, bufferSize)) / bufferSize;
	}

	@Override
	public void run()
	{
		URL connectUrl = null;
	    int state = STATE_IDLE;
		HttpClient client; 
		char[] outArray = new char[READ_CHUNK_SIZE];
		int encodingType;
		BufferedReader in = null;
		HttpMethod method = null;
		userAgent = getUserAgent();
		
	    StringBuffer receivedString = new StringBuffer(DEFAULT_BUFFER_SIZE);
		// until enough results were gathered
		gather:
		while( (maxResults < 0) || (results.size() < maxResults)) {
			yield();
			try
			{
				switch(state)
				{
					case STATE_IDLE:
						// A first pass with firstRun false skips the 5 second pause; every later
						// pass sleeps first, and so does the first one when firstRun was true.
						if (!firstRun)
							firstRun = true;
						else
							waitBeforeRetry();
						
						// The buffer is cleared so each parse sees only the page just fetched.
						receivedString.setLength(0);
						if((pageIndex != 0) && (nextPageUrl != null)) {
							// we already have the next page url
							connectUrl = new URL(nextPageUrl);
						}
						else {
							// first page or no next page link: build the query
							if(keyword == null)
								throw new Throwable("SEARCH ENGINE NULL:");
							connectUrl = keyword.GetQuery(searchTerm, engine.GetName(),
									queryParams, pageIndex);
						}
	
						// A fresh HttpClient is built for each page on the worker's connection
						// manager, with timeouts taken from the application settings.
						client = new HttpClient(this.connectionManager);
						client.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
						client.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());
						client.getParams().setSoTimeout(Application.GetReadTimeout());
						client.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());
						method = new GetMethod(connectUrl.toString());
						method.setFollowRedirects(true);
						// do not request a compressed response from engines whose compressed responses failed
						if (!DataGatherer2.isVisited(getSearchEngine().GetName()))
							method.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
						method.setRequestHeader(new Header("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"));
						method.setRequestHeader(new Header("User-Agent", userAgent));
                        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(retryCount, false));
                        AbstractApplication.GetDefaultProxySettings().applyTo(client, method);
						//add cookie information
						if (getSearchEngine() instanceof ICookieProvider) {
							// An engine that implements ICookieProvider gets a cookie only for
							// URLs it allows, while any other engine always gets one; fetchCookie
							// fetches once and reuses that cookie for later pages.
							if (((ICookieProvider) getSearchEngine()).AllowCookies(connectUrl.toString())) {
								Cookie cookie = fetchCookie(connectUrl, userAgent);
								if (cookie != null)
									client.getState().addCookie(cookie);
							}
						}
						else {
							Cookie cookie = fetchCookie(connectUrl, userAgent);
							if (cookie != null)
								client.getState().addCookie(cookie);
						}
						// A result of -1 ends gathering without reading a body.
						if(client.executeMethod(method) == -1)
	                        break gather;
	
						//check if the GZIP relevant headers are set
	    				encodingType = 0; //0-text,1-gzip,2-deflate
				        Header encodingHeader = method.getResponseHeader("Content-Encoding");
	                    if((encodingHeader != null) && (encodingHeader.getValue().equalsIgnoreCase("gzip")))
	                    	encodingType = 1;
	                    if((encodingHeader != null) && (encodingHeader.getValue().equalsIgnoreCase("deflate")))
	                    	encodingType = 2;
	                    in = openReader(in, method, encodingType);
	                    // A reader is opened even when the status is an error; the cleanup after
	                    // the loop closes it.
	                    if(in == null) 
	                    	break gather;
	                    int status = method.getStatusCode();
	                    // Any status of 400 or above ends gathering; 407 is also shown to the
	                    // user, while other codes only go to the log.
	                    if(status >= 400) {
	                        if(method.getStatusCode() == 407) {
	    	                	// proxy authentication failed, ignore the rest of the task 
		                        UserLogger.getInstance().log(2, messages.getString("proxyauth"));
		                        AbstractApplication.log(Level.SEVERE, messages.getString("proxyauth"));
	                        } 
	                        else {
	                            // report the HTTP error
		                        AbstractApplication.log(Level.INFO, Message.Arg(messages,"resp", Integer.valueOf(status), getDomain(), connectUrl.toString()));
	                        }
	                        break gather;
	                    }
						state = STATE_READING;
						break;
					case STATE_READING:
						if(!notifiedStart) {
							listener.NotifyWorkerStarted();
							notifiedStart = true;
						}
						// Result 2 means a chunk was appended, so state stays READING and the loop
						// reads again after yielding; 0 moves on to DONE and 1 stops gathering.
						switch(readChunk(in,outArray,receivedString)) {
							case 0:
								state = STATE_DONE;
								break;
							case 1:
								break gather;
						}
						if (state != STATE_DONE)
							break;
						// the whole page was read: parse it right away
					case STATE_DONE:
						closeReader(in);
	                	// Cancellation is noticed only here, around parsing, so a page already in
	                	// flight is still fetched; returning here bypasses the cleanup after the
	                	// loop, including NotifyWorkerFinished.
	                	if(stopped)
	                		return;
						// True from parsePage means the engine reported the last page or parsing
						// threw.
						if(parsePage(receivedString.toString()))
							break gather;
	                	if(stopped)
	                		return;
	                	// Back to IDLE to request the next page.
	                	state = STATE_IDLE;
						break;
					default:
						break;
				}
			}
			catch (MalformedURLException e) {
				// Each catch breaks out of the gather loop, not just the switch, so any exception
				// ends the worker through the cleanup below.
				AppLogger.logWithParameter(Level.INFO, "malq", getDomain(), e);	
				break;
			}
			catch (UnsupportedEncodingException e) {
				String encoding = getSearchEngine().GetEncoding();
				AppLogger.logWithParameter(Level.INFO, "uenc", encoding, e);
				break;
			}
			catch (IOException e) {
				AppLogger.logWithParameter(Level.INFO, "conex", getDomain(), e);
				break;
			}
			catch (Throwable e) {
				AbstractApplication.log(Level.INFO, "Unknown Exception while gathering data from: " + getDomain(), e);
				break;
			}
		}
		// Cleanup: abort and release the HTTP method, close the reader, tell the listener the
		// worker finished, then log every result at FINEST.
		try {
			if (method != null)
				method.abort();
		}
		catch (Exception e) {
		}
		closeReader(in);
		if (method != null)
			method.releaseConnection();
		listener.NotifyWorkerFinished();
		int index = 0;
		AbstractApplication.log(Level.FINEST, "Results for " + getDomain() + " " + getWorkerId() + ":");
		Iterator it = results.iterator();
		while (it.hasNext()) {
			try {
				AbstractApplication.log(Level.FINEST, index++ + " " + it.next());
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Only a non-null cookie is kept; a null result is fetched again on the next call.
	 */
	private Cookie fetchCookie(URL connectUrl, String userAgent) {
		if (cookie != null)
			return cookie;
		cookie = GatherWorker.fetchCookie(connectionManager, connectUrl, userAgent, retryCount, proxySettings);
		return cookie;
	}

	private void closeReader(BufferedReader in) {
		// close the connection
		try {
			if(in != null) 
				in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Closes any previous reader first, then picks plain, GZIP or deflate decoding from the
	 * encoding code. The text is decoded with the engine's encoding, and an unknown encoding name
	 * throws UnsupportedEncodingException.
	 */
	private BufferedReader openReader(BufferedReader in, HttpMethod method, int encoding) throws IOException {
		closeReader(in);
		if (method == null)
			return null;
	    InputStreamReader reader;
	    BufferedReader bufferedRed = null;
	    InputStream inputStream = null;
		switch(encoding) {
			case 1: {
				inputStream = new GZIPInputStream(method.getResponseBodyAsStream());
				break;
			}
			case 2: {
				// A body that starts with a zlib header is read with a wrapping Inflater.
				BufferedInputStream body = new BufferedInputStream(method.getResponseBodyAsStream());
				inputStream = new BufferedInputStream(
		                new InflaterInputStream(body, new Inflater(!HttpUtils.hasZlibHeader(body))));				
				break;
			}
			default: {
				inputStream = method.getResponseBodyAsStream();	
				break;
			}
		}
		if (inputStream == null)
			return null;
	    reader = new InputStreamReader(inputStream, getSearchEngine().GetEncoding());
        bufferedRed = new BufferedReader(reader,DEFAULT_BUFFER_SIZE);
		return bufferedRed;
	}

	private void removeEmptyResults(ArrayList results) {
		if (results.size() == 0)
			return;

		// Walks backwards so that removing an entry does not shift the entries still to be
		// checked.
		for (int i = results.size() - 1; i >= 0; i--) {
			GatheredProspectURL gpu = (GatheredProspectURL) results.get(i);
			// Null entries and entries with an empty URL are logged and dropped.
			if ((gpu == null) || (gpu.GetURLInfo().getUrl().length() == 0)) {
				AbstractApplication.log(Level.INFO, "Empty result found for:" + engine.GetName() + "," + searchTerm);
				results.remove(i);
			}
		}
	}

	/**
	 * Parses one page into results and returns true when gathering should stop, that is when the
	 * engine reports the last page or parsing threw.
	 */
	private boolean parsePage(final String pageContent)
	{
		boolean finished = false;
		double progress;
		int oldResultsSize = 0, newResultsSize = 0;
		try {
			oldResultsSize = results.size();
			ArrayList newResults = new ArrayList();
			getSearchEngine().GetURLsFromPage(pageContent, newResults, seenUrls, getDomain());
			// Empty entries are cleaned from the list only when this page yielded URLs, and the
			// old size is taken again afterwards so removed entries are not counted as new.
			if (newResults.size() > 0)
				removeEmptyResults(results);
			oldResultsSize = results.size();
			for (int i = 0; i < newResults.size(); i++) {
				String url = (String)newResults.get(i);
                // -1 means no site rank; it stays so unless ranking is enabled and a connection is
                // up.
                byte siteRank = -1;
				//apply site rank factor
				//first test Internet connection state
				if(useSiteRank && ConnectionState.isConnected())
				{
                	ProxySettings proxyConf = AbstractApplication.GetDefaultProxySettings();
                	if(proxyConf.isEnabled())
                	{                    
                		// The provider's rank is narrowed to a byte; with a proxy enabled, its
                		// host, port and credentials are passed along.
                		siteRank = (byte)ConnectionState.getSiteRankProvider().getSiteRank(WebUtils.GetConnectURL(url), true, proxyConf.getHost(), 
                										proxyConf.getPort(), proxyConf.getUser(), proxyConf.getPassword(), proxyConf.getAuthDomain(), 
                										proxyConf.isEnabled());
                	}
                	else
                	{
                		siteRank = (byte)ConnectionState.getSiteRankProvider().getSiteRank(WebUtils.GetConnectURL(url));
                	} 
                	//a rank of -2 means an error: use no site rank factor
            		if (siteRank == -2)
            			siteRank = -1;
                }
                GatheredProspectURL u = new GatheredProspectURL(url, siteRank);
                results.add(u);
			}
			newResultsSize = results.size();
			// The next link is stored for the next IDLE pass, and IsLastPage then gets the total,
			// that link and whether this page added anything.
			nextPageUrl = getSearchEngine().GetNext(pageContent, getDomain());
			//notify the engine that was processed a single page of search results, and see if whether it's the last page of results
			finished = getSearchEngine().IsLastPage(results.size(), nextPageUrl, getDomain(), newResultsSize - oldResultsSize != 0); 

			//update the newResultsCount number
			newResultCount = results.size() - oldResultsSize;
			//verify if maximum number of results is achieved
			if( maxResults > 0) {
				// Overflow is trimmed from the end: with maxResults 100 and 108 results, the last
				// 8 are removed and newResultCount drops by 8.
				int diff = results.size() - maxResults;
				if (diff > 0) {
					for (int i = 0; i < diff; i++) 
						results.remove(results.size() - 1);
					newResultCount-= diff;//correct the newResultCount number
				}
			}
			// Progress is the share of the limit filled; for example, 50 results of 200 gives 25.
			progress = (double)results.size()/maxResults;
			progress = progress * 100.0;
			listener.NotifyWorkerProgress((int)progress, results.size());
		}
		catch (Exception e) {
			// On failure the page is saved to a file, the listener is told, and true stops the
			// worker; pageIndex stays unchanged.
			AppLogger.logWithParameter(Level.INFO, "parsex", getDomain(), e);
			saveParseFailure(pageContent);
			listener.NotifyWorkerFailed();
			return true;
		}
		// The page number advances and the character count resets only after a successful parse.
		pageIndex++;
		bytesRead = 0;
		return finished;
	}

	/**
	 * Saves the page which was not parsed properly 
	 * @param pageContent - the content of the page as String
	 */
	private void saveParseFailure(String pageContent) {
		// One file per engine name in the application folder, overwritten by each later failure
		// for that engine and written with the platform default charset.
		File parseFailureFile = new File(Application.GetApplicationFolder(), "ParseExceptionPage-" + getDomain() +".html");
		BufferedWriter fileWriter = null;
		try {
			fileWriter = new BufferedWriter(new FileWriter(parseFailureFile)); 
			fileWriter.write(pageContent);
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot save ParseException file !", e);
		}
		finally {
			try {
				if (fileWriter != null)
					fileWriter.close();
			}
			catch (IOException e) {}
		}
	}

	// returns 0 at the end of the page, 1 on failure, 2 when data was appended
	private int readChunk(BufferedReader in, char[] outArray, StringBuffer receivedString)
	{
		// A read that returns 0 or throws SocketTimeoutException counts as a timeout, and
		// retryCount of them in a row return 1. With retryCount 0 or less the loop never runs, so
		// 1 comes back at once.
		int bytesReadNow = 0;
        int timeouts = 0;

		while (bytesReadNow == 0 && timeouts < retryCount) {
        	try {
                bytesReadNow = in.read(outArray, 0, outArray.length);
                AbstractApplication.log(Level.FINER, "Worker read: " + bytesReadNow + " bytes. " + getDomain() + " " + getWorkerId());
        		if (bytesReadNow == 0) {
					++timeouts;
           			AbstractApplication.log(Level.FINE, "socket read() returned 0");
        		}
			} catch (SocketTimeoutException e) {
            	++timeouts;
            	AbstractApplication.log(Level.FINE, "socket read timeout (" + timeouts +
            		") for " + getDomain());
			} catch (IOException e) {
          		// Any other IOException returns 1; if its message mentions gzip or zlib, the
          		// engine name goes to DataGatherer2.addVisited so later requests omit
          		// Accept-Encoding.
          		if (e.getMessage().toLowerCase().indexOf("gzip") != -1 || e.getMessage().toLowerCase().indexOf("zlib") != -1) {
   	                // remember that compressed responses from this engine fail
					DataGatherer2.addVisited(getSearchEngine().GetName());
					compressionFailed = true;
   	    		}
   	    		AbstractApplication.log(Level.FINE, "IOException: " + getDomain(),e);
				return 1;
			}
		}
        if (timeouts >= retryCount) {
			AbstractApplication.log(Level.FINE, "Timeout/IOException: " + getDomain());
            return 1;			
        }

		// End of stream: a nonempty page stores its length in bufferSize for getMaxPages, while an
		// empty one leaves bufferSize unchanged; both return 0.
		if(bytesReadNow < 0) {
            if(this.bytesRead == 0)
            	return 0;
            if (this.bytesRead != bufferSize)
            	bufferSize = this.bytesRead;
            return 0;
		}
		receivedString.append(outArray, 0, bytesReadNow);
		this.bytesRead += bytesReadNow;
		return 2;
	}

	private String getUserAgent() {
		ISearchEngine engine = getSearchEngine();
		// Chosen once per worker, the engine's own agent when it implements IUserAgent and a
		// random one otherwise, then reused for every request.
		if (userAgent == null) {
			if (engine instanceof IUserAgent) 
				userAgent = ((IUserAgent) engine).GetUserAgent();
			else 
				userAgent = WebUtils.GetRandomUserAgent();
		}
		return userAgent;
	}

	public void cancel() {
		// Only checked in the DONE state, so cancelling takes effect once the current page has
		// been read.
		stopped = true;
	}

	/**
	 * This worker keeps no link count, worker id, depth, state or referrer, so these return fixed
	 * values, and pausing or resuming does nothing.
	 */
	public int getLinkCount() {
		return 0;
	}

	public String getDomain() {
		return engine.GetName();
	}

	public Integer getWorkerId() {
		return null;
	}

	public int getDepth() {
		return 0;
	}

	public void resumeWork() {
	}

	public void setPaused(boolean paused) {
	}

	public ISearchEngine getSearchEngine() {
		return engine;
	}

	public int getWorkerState() {
		return 0;
	}

	public DataGatherer2 getReferrer() {
		return null;
	}

	public boolean isRunning() {
		// True until cancel is called, including after run has ended on its own.
		return !stopped;
	}

	protected void waitBeforeRetry() {
		try {
			// Waits 5 seconds between requests; an interrupt ends the wait early and is otherwise
			// ignored.
			Thread.sleep(5000);
		}
		catch (InterruptedException e) {}
	}

	public boolean isCompressionFailed() {
		return compressionFailed;
	}
	
	public String getSearchTerm() {
		return searchTerm;
	}

	public ProxySettings getProxySettings() {
		return proxySettings;
	}
}
