/*
 * Runs as a low-priority thread that queries one search engine page by page, adds the result links
 * it finds to a caller-supplied list, and follows next-page URLs until the list reaches the cap or
 * the engine reports the last page. In run(), whenever no page is open, the loop builds a GET
 * request (query URL or stored next-page URL) on the shared connection manager, with timeouts, a
 * retry handler, a proxy and a cached cookie, and opens a reader on the body. The following
 * iterations pull chunks through readChunk into a page buffer. When a page is complete, parsePage
 * extracts and filters links, trims to the cap, stores the next URL and decides whether to stop.
 * The listener hears of start, progress, parse failure and finish, and cancel() sets a flag that
 * is checked after each finished page.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ICookieProvider;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchTargets;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class SearchWorker2 extends BaseGatherWorker {
    /**
     * Fetched once by fetchCookie and then reused for every later request of this worker.
     */
    private Cookie cookie;


    /**
     * Initial capacity of the page buffer and initial guess of a page's length for progress
     * reporting.
     */
    private static final int DEFAULT_BUFFER_SIZE = 30 * 1024;
    private static final int CHAR_BUFFER_SIZE = 4140;
    /**
     * After each completed non-empty page this becomes that page's length, so progress on the next
     * page is measured against the previous page's size.
     */
    private int expectedLength = DEFAULT_BUFFER_SIZE;
    /**
     * Counts chars, not bytes, since it sums reader.read results; parsePage resets it after each
     * page.
     */
    private int bytesReceived; //data received for current page
    private boolean startNotified = false;
    /**
     * Stays zero until a page parses successfully; while zero the request is built from the query.
     */
    private int pageIndex;
    /**
     * Handed to the engine's GetURLsFromPage on every page, so it persists across all pages of
     * this worker.
     */
    private HashSet visitedUrls = new HashSet();
    private boolean started = false;
    private int maxResults;
    /**
     * Owned by the caller; this worker appends to it and removes from its end when trimming to the
     * cap.
     */
    private ArrayList results;
    private int newResultCount = 0;
    private MultiThreadedHttpConnectionManager connectionManager = null;

    /**
     * Set from the engine's GetNext after each page; null makes the next request fall back to the
     * query URL.
     */
    private String nextPageUrl;
    private ISearchTargets searchTargets;
    private ISearchEngine searchEngine;
    private String query;
    private int retryCount;
    /**
     * Volatile so a cancel() call from another thread is seen by the run loop.
     */
    private volatile boolean stopped = false;
    private WorkerListener listener;
    private ProxySettings proxySettings;
    private boolean removeDuplicates;
    private static final ResourceBundle messages = Application.getResourceBundle();
    private final int STATE_IDLE = 0;
    private final int STATE_RUNNING = 1;
    private final int STATE_DONE = 2;

    public SearchWorker2(MultiThreadedHttpConnectionManager conn, int maxResults, int retryCount, ISearchEngine se, ArrayList results, String query, WorkerListener listener, ProxySettings proxySettings, boolean removeDuplicate) {
        // Zero or negative caps become 1000, so maxResults is always positive after construction.
        if (maxResults > 0)
            this.maxResults = maxResults;
        else
            this.maxResults = 1000; //default cap

        connectionManager = conn;
        // This changes the limit on the manager object passed in, so it holds for every client
        // built on it.
        connectionManager.getParams().setMaxTotalConnections(1);
        // The engine must also implement ISearchTargets, otherwise the constructor throws
        // ClassCastException.
        searchTargets = (ISearchTargets) se;
        searchEngine = se;
        this.results = results;
        this.retryCount = retryCount;
        this.query = query;
        this.listener = listener;
        this.proxySettings = proxySettings;
        this.removeDuplicates = removeDuplicate;
        setPriority(MIN_PRIORITY);
    }

    public int getMaxPages(){
         // Percentage of the current page received, clamped at 100: with expectedLength 30720 and
         // 15360 chars read it gives 50. expectedLength is only ever replaced by a non-zero count,
         // so the division cannot be by zero.
         return Math.min(bytesReceived, expectedLength) * 100 / expectedLength;
    }

    @Override
    public void run() {
        URL url = null;
        BufferedReader reader = null;
        Object contentLengthHeader = null;
        HttpMethod req = null;

        // One user agent per run, shared by the cookie fetch and every page request.
        String strUserAgent = WebUtils.GetRandomUserAgent();
        StringBuffer page = new StringBuffer(DEFAULT_BUFFER_SIZE);

        char[] charBuf = new char[CHAR_BUFFER_SIZE];
        //loop until enough results are gathered or the worker stops
        while ((maxResults < 0) || (results.size() < maxResults)) {
            yield();
            try {
                // A null url means no response is open, so this branch issues a request; otherwise
                // the iteration reads from the open reader.
                if (url == null) {
                    if (!started) {
                        // Only the first request goes out at once; every later one, including
                        // next-page fetches, first waits five seconds.
                        this.started = true;
                    } else {
                        waitBeforeRetry();//and retry after time
                    }

                    page.setLength(0); //clear until new content is read
                    if (pageIndex == 0 || nextPageUrl == null) {
                        if(searchTargets == null){                          
                            // Caught by the final catch below, which logs it and ends the worker.
                            throw new Throwable("SEARCH ENGINE NULL:");
                        }
                        url = searchTargets.GetSearchTargetQuery(query);
                    } else
                        url = new URL(nextPageUrl);

                    // A fresh client per request, but all of them share connectionManager and its
                    // single-connection limit.
                    HttpClient client = new HttpClient(connectionManager);
                    client.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
                    client.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());
                    client.getParams().setSoTimeout(Application.GetReadTimeout());
                    client.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());
                    req = new org.apache.commons.httpclient.methods.GetMethod(url.toString());
                    req.setFollowRedirects(true);
                    req.setRequestHeader(new org.apache.commons.httpclient.Header("User-Agent", strUserAgent));

                    // Retries a failed request up to retryCount times; false means a request that
                    // was already fully sent is not retried.
                    req.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(retryCount, false));

                    (proxySettings != null ? proxySettings : AbstractApplication.GetDefaultProxySettings()).applyTo(client, req);

                    // Cookie-provider engines decide per URL through AllowCookies; other engines
                    // always get the cached cookie.
                    if(getSearchEngine() instanceof ICookieProvider){
                        ICookieProvider cookieProvider = (ICookieProvider)getSearchEngine();
                        if(cookieProvider.AllowCookies(url.toString())){
                            Cookie cookie = fetchCookie(url, strUserAgent);
                            if (cookie != null) {
                                client.getState().addCookie(cookie);
                            }
                        }
                    }else{ //engines that are not cookie providers always get a cookie
                        Cookie cookie = fetchCookie(url, strUserAgent);
                        if (cookie != null) {
                            client.getState().addCookie(cookie);
                        }
                    }

                    // executeMethod returns the status code; -1 ends the worker.
                    if (client.executeMethod(req) == -1) {
                        break;
                    }

                    // Type 0 reads the body without decompression, decoded with the engine's
                    // encoding.
                    reader = openReader(reader, req, 0);
                    if (reader == null)
                        break;

                    // Any status of 400 or more ends the worker; 407 is reported to the user log
                    // as well as the application log.
                    if (req.getStatusCode() >= 400) {
                        if (req.getStatusCode() == 407) {
                            UserLogger.getInstance().log(2, messages.getString("proxyauth"));
                            AbstractApplication.log(Level.SEVERE, messages.getString("proxyauth"));
                            break;
                        } else {
                            AbstractApplication.log(Level.INFO, Message.Arg(messages, "resp", req.getStatusCode(), getDomain(), url.toString()));
                            break;
                        }
                    }
                    continue; //try to read content
                }

                // Fires once per run, on the first read after a request succeeded.
                if (!startNotified) {
                    listener.NotifyWorkerStarted();
                    startNotified = true;
                }

                //reads a chunk of data from page
                int res = readChunk(reader, charBuf, page);
                // readChunk returns 0 when the page is complete, 1 on failure, and 2 when more
                // data may follow.
                if (res == 0) { //all content read
                    closeReader(reader);
                    if(stopped){
                        return;
                    }
                    
                    // True means the last page was reached or parsing failed; either ends the
                    // loop.
                    if( parsePage(page.toString()) )
                        break;

                    if (!stopped)
                        url = null; //it will begin a new url so it can continue
                    else
                        return;
                } else if (res == 1) {//too many retries or read error
                    break;
                }
                //otherwise keep reading this page
            } catch (MalformedURLException mlf) {
                // Each exception type is logged under its own message key and ends the loop, after
                // which the cleanup below still runs.
                AppLogger.logWithParameter(Level.INFO, "malq", getDomain(), mlf);
                break;
            } catch (UnsupportedEncodingException ue) {
                String enc = getSearchEngine().GetEncoding();
                AppLogger.logWithParameter(Level.INFO, "uenc", enc, ue);
                break;
            } catch (IOException ce) {
                AppLogger.logWithParameter(Level.INFO, "conex", getDomain(), ce);
                break;
            } catch (Throwable ts) {
                AbstractApplication.log(Level.INFO, "Unknown Exception while gathering data from: " + getDomain(), ts);
                break;
            }
        } //while results.size

        // The reader and the request's connection are released once, after the loop, before the
        // listener is told the worker finished.
        closeReader(reader);

        if (req != null) {
            req.releaseConnection();
        }

        listener.NotifyWorkerFinished();
        int idx = 0;
        AbstractApplication.log(Level.FINEST, "Results for "+this.getDomain()+ " "+this.getWorkerId()+":");
        // Logs every gathered result with a running index at FINEST level.
        Iterator it = results.iterator();
        while(it.hasNext()){
            try{
                AbstractApplication.log(Level.FINEST,  idx++ +" "+it.next());
            }catch(Exception e){

            }
        }
    }

    /**
     * Returns the cached cookie if there is one; a null result from GatherWorker.fetchCookie is
     * not cached, so the next call tries again.
     */
    private Cookie fetchCookie(URL oUrl, String strUserAgent) {
        if (cookie != null)
            return cookie;

        cookie = GatherWorker.fetchCookie(connectionManager, oUrl, strUserAgent, retryCount, proxySettings);
        return cookie;
    }

    private void closeReader(BufferedReader reader) {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Closes any previous reader first. Type 1 unwraps gzip, type 2 inflates deflate data,
     * building the Inflater in raw mode when HttpUtils.hasZlibHeader reports no zlib header, and
     * any other type uses the body as is.
     */
    private BufferedReader openReader(BufferedReader reader, HttpMethod req, int type) throws IOException {
        closeReader(reader);
        reader = null;

        if (req == null)
            return null;

        InputStream stream = null;
        switch(type){
            case 1:
                stream = new GZIPInputStream(req.getResponseBodyAsStream());
                break;
            case 2:
                BufferedInputStream body = new BufferedInputStream(req.getResponseBodyAsStream());
                stream =  new BufferedInputStream(new InflaterInputStream(body, new Inflater(!HttpUtils.hasZlibHeader(body))));
                break;
            default: //no decoding
                stream = req.getResponseBodyAsStream();
        }

        if(stream == null)
            return null;

        // An encoding name the JVM does not support throws UnsupportedEncodingException, which run
        // catches.
        InputStreamReader inReader = new InputStreamReader(stream, getSearchEngine().GetEncoding());
        reader = new BufferedReader(inReader, DEFAULT_BUFFER_SIZE);


        return reader;
    }
    /**
     * Removes null or empty urls from the list.
     * @param results
     */
    private void removeEmptyUrls(ArrayList results) {
        if (results.size() == 0) //no need to remove or check
            return;
        // Walking backwards keeps the indices of elements not yet visited stable while removing.
        for (int i = results.size() - 1; i >= 0; i--) {
            String url = (String) results.get(i);
            if (url == null || url.length() == 0 ) {
                results.remove(i);
            }
        }
    }

    /**
     * Replaces the urls with their parameterless form, keeping only the first
     * occurrence of each. Does nothing unless duplicate removal is enabled.
     * @param results
     */
    private void removeDuplicateUrls(ArrayList results) {
        if (results.size() == 0 || !removeDuplicates)
            return;

        HashSet seen = new HashSet();
        ArrayList validResults = new ArrayList();

        //keep first occurrence, in original order
        for (int j = 0; j < results.size(); j++) {
            // Stored links become the parameterless form, and two links that reduce to the same
            // string keep only the first, in page order.
            String strCleanUrl = WebUtils.GetURLWithoutParams((String) results.get(j));
            if (seen.add(strCleanUrl))
                validResults.add(strCleanUrl);
        }
        results.clear();
        results.addAll(validResults);
    }

    /**
     * Collects the result links of a page and finds the next page url.
     * @param htmlPage
     * @return true when gathering should stop
     */
    private boolean parsePage(String htmlPage) {
        int linkCount = 0;
        boolean isLast = false;
        try {

            int oldCount = results.size();
            ArrayList pageLinks = new ArrayList();
            // collect result links from the page
            getSearchEngine().GetURLsFromPage(htmlPage, pageLinks, visitedUrls, getDomain());
            // Both filters act only on this page's links, before they join the earlier results.
            if(pageLinks.size()>0)
                removeEmptyUrls(pageLinks);
            if (pageLinks.size() > 0)
                removeDuplicateUrls(pageLinks);

            for(int i = 0; i< pageLinks.size(); i++){
                String link = (String)pageLinks.get(i);
                results.add(link);
            }

            int newCount = results.size();

            //retrieve next page, if any
            nextPageUrl = getSearchEngine().GetNext(htmlPage, getDomain());

            // The engine decides from the running total, the next URL and whether this page added
            // any links.
            boolean lastPage = getSearchEngine().IsLastPage(results.size(), nextPageUrl, getDomain(), (newCount-oldCount != 0));

            // Trims overflow from the end: with cap 100, 95 existing results and 10 new links, the
            // list reaches 105, diff is 5, five links are removed and newResultCount becomes 5.
            newResultCount = results.size() - oldCount;
            if(maxResults > 0){
                int diff = results.size()-maxResults;
                if(diff >0){
                    for(int i=0;i<diff;i++){
                        results.remove(results.size()-1);
                    }
                    newResultCount-=diff;
                }
            }

            // Double arithmetic avoids integer division: 50 results against a cap of 200 gives 25.
            int maxPages = (int)(((double)results.size()/(double)maxResults) *100);
            listener.NotifyWorkerProgress( maxPages, results.size());
            if(lastPage){
                isLast = true;
            }


        } catch (Exception ex) {
            // Any exception while parsing saves the page for inspection, reports failure and
            // returns true, so run stops.
            AppLogger.logWithParameter(Level.INFO, "parsex", getDomain(), ex);
            saveParseExceptionPage(htmlPage);
            listener.NotifyWorkerFailed();
            //error! signal failure
            return true;
        }

        // Reached only after a successful parse; resetting bytesReceived restarts progress for the
        // next page.
        pageIndex++;
        bytesReceived = 0;

        return isLast;
    }

    private void saveParseExceptionPage(String htmlPage) {
        Writer bw = null;
        // One file per engine name in the application folder, overwritten by each later failure.
        File f = new File(Application.GetApplicationFolder(), "ParseExceptionPage-" + getDomain() + ".html");
        try {
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(htmlPage);
        } catch (IOException iob) {
            AbstractApplication.log(Level.INFO, "Cannot save ParseException file !", iob);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Retries reads that return 0 chars or time out, up to retryCount attempts, and returns 1 once
     * they are used up; with a retryCount of zero the loop is skipped and 1 is returned at once.
     * Any other IOException also returns 1.
     */
    private int readChunk(BufferedReader reader, char[] charBuf, StringBuffer page) {
        int charsRead = 0, retries = 0;
        while (charsRead == 0 && retries < retryCount) {
            try {
                charsRead = reader.read(charBuf, 0, charBuf.length);
                AbstractApplication.log(Level.FINER, "Worker read: "+charsRead +" bytes. "+getDomain()+" " + getWorkerId());
                if (charsRead == 0) {
                    retries++;
                    AbstractApplication.log(Level.FINE, "socket read() returned 0");
                }
            } catch (SocketTimeoutException ste) {
                retries++;
                AbstractApplication.log(Level.FINE, "socket read timeout (" + retries + ") for " + getDomain());
            } catch (IOException sio) {
                AbstractApplication.log(Level.FINE, "IOException: " + getDomain(), sio);
                return 1; //stop site
            }
        }

        if (retries >= retryCount) {
            AbstractApplication.log(Level.FINE, "Timeout/IOException: " + getDomain());
            return 1;
        }

        // End of stream. A non-empty page becomes the new expectedLength: after a 12000-char page,
        // the next page's progress is measured against 12000.
        if (charsRead < 0) {//no bytes read. end of data
            if (bytesReceived == 0) //empty page
                return 0;

            if (bytesReceived != expectedLength)
                expectedLength = bytesReceived;

            return 0;
        }

        //append string buffer
        page.append(charBuf, 0, charsRead);
        bytesReceived += charsRead;

        return 2; //more stuff to do
    }

    /**
     * Only sets the flag; run checks it after a page has been fully read, so a page in progress is
     * still read first.
     */
    public void cancel() {
        stopped = true;
    }

    /**
     * This worker reports zero links, no id, depth zero and state zero; pause and resume calls do
     * nothing.
     */
    @Override
    public int getLinkCount() {
        return 0;
    }

    @Override
    public String getDomain() {
        return searchEngine.GetName();
    }

    @Override
    public Integer getWorkerId() {
        return null;
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public void resumeWork() {
    }

    @Override
    public void setPaused(boolean bln) {
    }

    public ISearchEngine getSearchEngine(){
        return searchEngine;
    }

    @Override
    public int getWorkerState() {
        return 0;
    }

    @Override
    public DataGatherer2 getReferrer() {
        return null;
    }

    /**
     * Reflects only whether cancel() was called, not whether run has returned.
     */
    public boolean isRunning() {
        return !stopped;
    }

    /**
     * Fixed five-second pause; an interrupt just ends the wait early.
     */
    protected void waitBeforeRetry() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException it) {
        }
    }

    @Override
    public ProxySettings getProxySettings() {
      return proxySettings;
    }
}
