/*
 * Fetches one search engine's result pages for a single DataGatherer2 target, collects the link
 * URLs on them and hands them to the GatherController that scheduled it. The constructor submits
 * the worker. run then alternates between sending a request (query or next-page URL, cookies,
 * redirects, compressed bodies) and reading its body in chunks. When a body is complete, parsePage
 * extracts links and decides whether another page is needed. The links list, pagesFetched, nextUrl
 * and the character counters carry over between loop passes, and resultsAdded keeps run's final
 * hand-off and cancel from both delivering the links.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ICookieProvider;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchTargets;
import com.evdevel.linkmanager.searchengine.IUserAgent;
import com.evdevel.linkmanager.util.SEOMozSearchEngine;
import com.evdevel.project.ProjectActions;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppLogger;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;
import com.evdevel.util.DomainParser;
import com.evdevel.linkmanager.project.URLAliasManager;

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
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpecBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class GatherWorker
    extends AbstractGatherer
{
    /**
     * Serves as the initial StringBuffer capacity, the BufferedReader buffer size and the starting
     * value of maxBytes, 30 KiB.
     */
    private static final int DEFAULT_BUFFER_SIZE = 30 * 1024;
    /**
     * Number of chars requested from the reader on each read call in readChunk.
     */
    private static final int CHAR_BUFFER_SIZE = 4140;

    /**
     * Denominator for getMaxPages. Each completed non-empty body sets it to that body's length, so
     * later pages are measured against the previous one.
     */
    private int maxBytes = DEFAULT_BUFFER_SIZE;
    /**
     * Counts chars, not bytes, read for the current page. parsePage resets it to 0 after a
     * successful parse.
     */
    private int bytesRead;
    /**
     * Supplies the alias domains used by the deep-crawl filter in parsePage.
     */
    private URLAliasManager projectUrls;

    private MultiThreadedHttpConnectionManager connectionManager = null;
    /**
     * Set under the scheduler's lock by whichever of run's final hand-off or cancel delivers the
     * links first, so the other does not deliver them again.
     */
    private boolean resultsAdded;
    /**
     * Next result-page URL found by the engine on the last parsed page. It replaces a fresh query
     * once pagesFetched is non-zero.
     */
    private String nextUrl;
    /**
     * Cached by getUserAgent on first use, so the query, its redirects and the cookie fetch of
     * this worker all send the same value.
     */
    private String userAgent;
    /**
     * Caps the manual redirect hops in run. The count is compared before it is incremented, so up
     * to 22 redirected requests are sent before the loop gives up.
     */
    private int maxRedirects = 20;

    /**
     * Body encodings chosen from the Content-Encoding header and passed to openReader.
     */
    private final int ENCODING_NONE = 0;
    private final int ENCODING_GZIP = 1;
    private final int ENCODING_DEFLATE = 2;

    /**
     * Stores the connection manager and projectUrls, marks the referrer with status -2, and calls
     * submitTask only as its last step. The log line names the engine only when the referrer has
     * one.
     */
    public GatherWorker(GatherController scheduler,
                        MultiThreadedHttpConnectionManager connectionManager, int maxNestingLevel,
                        int maxLinksPerWorker, int timeout, int percentage, boolean startedForPages,
                        DataGatherer2 referrer, URLAliasManager projectUrls, ProxySettings proxySettings)
    {
        super(scheduler, maxNestingLevel, maxLinksPerWorker, timeout, percentage, startedForPages,
              referrer,proxySettings);
        this.connectionManager = connectionManager;
        if (referrer.getSearchEngine() != null)
        {
            AbstractApplication.log(Level.FINE, "New " + (referrer.isComplete()?"index":"") + " worker: " +
                                       referrer.getSearchEngine().GetName() + ", " + referrer.getLimit() + ".");
        }

        this.projectUrls = projectUrls;
        referrer.setStatus(-2);
        scheduler.submitTask(this);
    }

    /**
     * Returns read progress of the current page as a percentage of maxBytes, capped at 100 by the
     * min. Example: with maxBytes 12000 from the previous page and 5000 chars read so far,
     * 5000*100/12000 gives 41.
     */
    public int getMaxPages()
    {
        return Math.min(bytesRead, maxBytes) * 100 / maxBytes;
    }

    /**
     * Repeats one loop. When finalUrl is null it builds and sends the next request and opens the
     * body reader. Otherwise it reads one chunk, and at the end of the body it parses the page and
     * clears finalUrl to request the next one. Error paths leave the loop with break, after which
     * the reader and connection are released and the links are handed over unless the worker is
     * stopped or already delivered them.
     */
    public void run()
    {
        URL finalUrl = null;
        BufferedReader reader = null;
        // Holds the whole body of the current page across passes and is cleared before each new
        // request.
        StringBuffer bufferData = new StringBuffer(DEFAULT_BUFFER_SIZE);
        char[] bufferChars = new char[CHAR_BUFFER_SIZE];
        Header defaultHeader = null;
        HttpMethod httpMethod = null;
        // Counts 500 ms sleeps so that keepAlive is called about every five seconds while paused.
        int count = 0;

        while (true)
        {
            // A negative maxPages disables this per-worker limit check.
            if (isStopped() || (maxPages >= 0 && links.size() >= maxPages))
            {
                break;
            }

            Thread.yield();
            // While paused, no request is sent and no chunk is read. The loop keeps cycling until
            // paused clears or isStopped ends it at the top.
            if (paused)
            {
                try
                {
                    Thread.sleep(500);
                    count++;
                    if (count == 10)
                    {
                        ProjectActions.keepAlive(null);
                        count = 0;
                    }
                }
                catch (InterruptedException e)
                {
                    // do nothing;
                }

                continue;
            }

            try
            {
                // A null finalUrl means no request is open, so the next page is started.
                if (finalUrl == null)
                {
                    // While recursive is still false the request starts at once. Every later
                    // request first waits for the scheduler through waitForSchedule.
                    if (!recursive)
                    {
                        recursive = true;
                    }
                    else
                    {
                        waitForSchedule();
                    }

                    bufferData.setLength(0);

                    // After at least one parsed page, the engine's next-page link is followed.
                    // Otherwise the initial query is built.
                    if (pagesFetched != 0 && nextUrl != null)
                    {
                        finalUrl = new URL(nextUrl);
                    }
                    else
                    {
                        // Thrown as a Throwable so that the generic catch below logs it and ends
                        // the loop.
                        if(getSearchEngine() == null){
                            throw new Throwable("SEARCH ENGINE NULL: for target URL id " + referrer.getLimit());
                        }

                        // For a complete referrer, only engines implementing ISearchTargets can
                        // build a query for the target domain. Other engines finish the referrer
                        // at once and return an empty result list.
                        if (referrer.isComplete() && referrer.getSearchEngine() instanceof ISearchTargets)
                        {
                            finalUrl = ((ISearchTargets) referrer.getSearchEngine())
                                .GetSearchTargetQuery(referrer.getParser().getDomain());
                        }
                        else if (referrer.isComplete())
                        {
                            referrer.markPaused();
                            referrer.setFinished(true);
                            scheduler.addResults(this, new ArrayList());
                            return;
                        }
                        else
                        {
                            // The query carries pagesFetched as its page position, and
                            // appendSearchParams then adds any configured extra parameters.
                            finalUrl = getSearchEngine()
                                .GetQueryURL(referrer.getParser().getUrl(), pagesFetched, getDomain());
                            finalUrl = appendSearchParams(finalUrl, getSearchEngine());
                        }
                    }

                    // Each request gets its own HttpClient over the shared connection manager,
                    // with timeouts set on both the manager and the client parameters.
                    HttpClient httpClient = new HttpClient(connectionManager);
                    int connectionTimeout = Application.GetConnectionTimeout();
                    int readTimeout = Application.GetReadTimeout();
                    // SEOMozSearchEngine gets 30 extra seconds on both timeouts. For example, a
                    // 20000 ms read timeout becomes 50000 ms.
                    if(getSearchEngine() instanceof SEOMozSearchEngine)
                    {
                        connectionTimeout += 30 * 1000;
                        readTimeout += 30 * 1000;
                    }
                    httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
                    httpClient.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
                    httpClient.getParams().setSoTimeout(readTimeout);
                    httpClient.getParams().setConnectionManagerTimeout(connectionTimeout);

                    httpMethod = new GetMethod(finalUrl.toString());
                    httpMethod.setFollowRedirects(true);
                    // Compression is requested only for engines that readChunk has not yet
                    // recorded as failing to decode gzip or zlib bodies.
                    if (! DataGatherer2.isVisited(getSearchEngine().GetName()))
                    {
                        httpMethod.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
                        
                    }
                    defaultHeader = new Header("User-Agent", getUserAgent());
                    httpMethod.setRequestHeader(defaultHeader);
                    // The retry handler retries up to nestingLevel times and does not retry
                    // requests that were already sent.
                    httpMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                                        new DefaultHttpMethodRetryHandler(nestingLevel, false));
                    if (proxySettings != null)
                    {
                        proxySettings.apply(httpClient, httpMethod);
                    }

                    int response = -1;

                    Cookie cookie = null;
                    // Engines implementing ICookieProvider decide per URL whether a cookie is
                    // sent. All other engines always get the cached or freshly fetched cookie for
                    // the host.
                    if (getSearchEngine() instanceof ICookieProvider)
                    {
                        if (((ICookieProvider) getSearchEngine()).AllowCookies(finalUrl.toString()))
                        {
                            cookie = getCookie(finalUrl, proxySettings);
                            if (cookie != null)
                            {
                                httpClient.getState().addCookie(cookie);
                            }
                        }
                    }
                    else
                    {
                        cookie = getCookie(finalUrl, proxySettings);
                        if (cookie != null)
                        {
                            httpClient.getState().addCookie(cookie);
                        }
                    }
                    httpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
                    response = httpClient.executeMethod(httpMethod);

                    Header location = null;
                    int rcount=0 ;
                    // Redirect statuses that still come back are followed by hand. Each new
                    // GetMethod gets the same User-Agent, compression and retry settings, and the
                    // client state keeps any added cookie. The loop ends when Location is missing,
                    // the status is no longer a redirect, or the cap is passed.
                    while (response==HttpStatus.SC_MOVED_PERMANENTLY ||
                            response==HttpStatus.SC_MOVED_TEMPORARILY ||
                            response==HttpStatus.SC_SEE_OTHER ||
                            response==HttpStatus.SC_TEMPORARY_REDIRECT) {

                        location = httpMethod.getResponseHeader("location");

                        if (location == null)
                            break;

                        String sURL = location.getValue();
                        // The previous method's connection is released before it is replaced, so
                        // the shared manager gets it back.
                        httpMethod.releaseConnection();
                        httpMethod = new GetMethod(sURL);

                        if (! DataGatherer2.isVisited(getSearchEngine().GetName()))
                        {
                            httpMethod.setRequestHeader(new Header("accept-encoding","gzip,deflate"));
                        }
                        httpMethod.setRequestHeader(defaultHeader);
                        httpMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                new DefaultHttpMethodRetryHandler(nestingLevel, false));

                        if (proxySettings!=null)
                            proxySettings.apply(httpClient, httpMethod);

                        //execute :
                        response=httpClient.executeMethod(httpMethod);

                        if(rcount++ > maxRedirects) {
                            break;
                        }
                    }

                    if (response == -1)
                    {
                        break;
                    }
                    else if (response >= HttpStatus.SC_BAD_REQUEST)
                    {
                        // Status 4 on the referrer records an HTTP error. The statusCode check
                        // below then ends the loop for it.
                        referrer.setStatus(4);
                    }

                    if (isStopped())
                    {
                        break;
                    }

                    // gzip and deflate are matched ignoring case. Any other value means the body
                    // is read as it is.
                    Header header = httpMethod.getResponseHeader("Content-Encoding");
                    int encoding = ENCODING_NONE;
                    if (header != null && (header).getValue().equalsIgnoreCase("gzip"))
                    {
                        encoding = ENCODING_GZIP;
                    }
                    if (header != null && (header).getValue().equalsIgnoreCase("deflate"))
                    {
                        encoding = ENCODING_DEFLATE;
                    }

                    // openReader closes the previous page's reader before opening the new one.
                    reader = openReader(reader, httpMethod, encoding);
                    if (reader == null)
                    {
                        break;
                    }

                    int statusCode = httpMethod.getStatusCode();
                    // Status 407 reports the failed proxy to a DataGatherer scheduler, and other
                    // error statuses are logged for the user and the application. Both cases set
                    // the referrer to running and end the loop.
                    if (statusCode >= 400)
                    {
                        if (httpMethod.getStatusCode() == 407)
                        {
                            referrer.setRunning(true);
                            if (scheduler instanceof DataGatherer)
                            {
                                ((DataGatherer) scheduler).onProxyFailed(proxySettings);
                            }
                            break;
                        }
                        else
                        {
                            UserLogger.getInstance().log(2, Message
                                .Arg(bundle, "resp", Integer.valueOf(statusCode), getDomain(), finalUrl.toString()));
                            AbstractApplication.log(Level.INFO, Message
                                .Arg(bundle, "resp", Integer.valueOf(statusCode), getDomain(), finalUrl.toString()));
                            referrer.setRunning(true);
                            break;
                        }
                    }
                }
                else
                {
                    // In the reading phase only one chunk is read per pass, so the pause and stop
                    // checks run between chunks.
                    if (isStopped())
                    {
                        break;
                    }

                    // readChunk returns 0 at end of body, 1 on a read failure, and 2 when chars
                    // were appended and more may follow.
                    int result = readChunk(reader, bufferChars, bufferData);

                    if (result == 0)
                    {
                        closeReader(reader);
                        if (!isStopped())
                        {
                            // Only the first page is given to ExtractResultsFromPage, whose result
                            // is stored in depth. A failure stores 0 instead.
                            if (pagesFetched == 0)
                            {
                                try
                                {
                                    depth = getSearchEngine()
                                        .ExtractResultsFromPage(bufferData.toString(), getDomain());
                                }
                                catch (Exception ex)
                                {
                                    depth = 0;
                                    // If the referrer was already finished, an extraction failure
                                    // marks it as an error and ends the worker.
                                    if (referrer.isFinished())
                                    {
                                        referrer.markError();
                                        break;
                                    }
                                }

                                // If the referrer is finished after extraction, it is marked
                                // paused and the worker stops before parsing any links.
                                if (referrer.isFinished())
                                {
                                    referrer.markPaused();
                                    referrer.setFinished(true);
                                    break;
                                }
                            }

                            // parsePage returns true when no more pages should be fetched. The
                            // referrer is then marked finished, unless the worker was stopped
                            // meanwhile.
                            if (parsePage(bufferData.toString()))
                            {
                                if (isStopped())
                                {
                                    break;
                                }

                                referrer.setFinished(true);
                                break;
                            }
                            else if ((maxPages >= 0 && links.size() >= maxPages) || (maxPages < 0 && links.size() >= getPageLimit()))
                            {
                                // Here the limit is reached without a stop request, so the
                                // referrer is marked finished. When maxPages >= 0, the top check
                                // on the next pass then ends the loop.
                                if (!isStopped())
                                {
                                    referrer.setFinished(true);
                                }
                            }

                            // Clearing finalUrl makes the next pass request another page through
                            // nextUrl.
                            finalUrl = null;
                        }
                        else
                        {
                            // When stopped while reading, the method returns at once, and the
                            // post-loop steps do not run on this path.
                            return;
                        }
                    }
                    else if (result == 1)
                    {
                        // A read failure ends the worker, and the links gathered so far are still
                        // handed over after the loop.
                        break;
                    }
                }
            }
            catch (MalformedURLException e)
            {
                // Each failure is logged with the domain and URL and ends the loop. The post-loop
                // steps still run.
                AppLogger.logWithParameter(Level.INFO, "malq", getDomain() + " " + finalUrl, e);
                break;
            }
            catch (UnsupportedEncodingException e)
            {
                String encoding = getSearchEngine().GetEncoding();
                AppLogger.logWithParameter(Level.INFO, "uenc", encoding, e);
                break;
            }
            catch (IOException e)
            {
                AppLogger.logWithParameter(Level.INFO, "conex", getDomain() + " " + finalUrl, e);
                break;
            }
            catch (Throwable e)
            {
                AbstractApplication
                    .log(Level.INFO, "Unknown Exception while gathering data from: " + getDomain() + " " + finalUrl, e);
                break;
            }
        }

        // Closes the body reader and gives the connection back to the shared manager.
        closeReader(reader);

        if (httpMethod != null)
        {
            httpMethod.releaseConnection();
        }
        // Locking on the scheduler pairs with cancel, so only one of them delivers the links.
        synchronized (scheduler)
        {
            if (!isStopped() && !resultsAdded)
            {
                resultsAdded = true;
                scheduler.addResults(this, links);
            }
        }

        // Logs each collected link at FINEST with a running index, ignoring a failure on any
        // single entry.
        int lineNo = 0;

        AbstractApplication
            .log(Level.FINEST, "Results for " + getDomain() +
                       " and target ID " + getWorkerId() + ":");
        Iterator it = links.iterator();
        while(it.hasNext())
        {
            try
            {
                Object s = it.next();
                AbstractApplication.log(Level.FINEST, lineNo++ + " " + s);
            }
            catch (Exception e){}
        }
        
    }

    /**
     * Closes a reader that may be null and ignores close errors, so every exit path can call it.
     */
    private void closeReader(BufferedReader reader)
    {
        try
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        catch (IOException e)
            {
                // do nothing
            }
    }

    /**
     * @param reader - previous reader closed (if different from null)
     * @param httpMethod
     * @param encoding
     * @return a new reference of a bufferedReader or null
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    private BufferedReader openReader(BufferedReader reader, HttpMethod httpMethod, int encoding)
        throws IOException
    {
        closeReader(reader);
        if (httpMethod == null)
        {
            return null;
        }

        InputStream is = null;
        switch (encoding)
        {
            // gzip bodies are decompressed as they are read.
            case ENCODING_GZIP:
                is = new GZIPInputStream(httpMethod.getResponseBodyAsStream());
                break;

            // The body is wrapped in a BufferedInputStream before HttpUtils.hasZlibHeader examines
            // it. Without a zlib header, the Inflater gets nowrap true and reads raw deflate data.
            case ENCODING_DEFLATE:
                // A body that starts with a zlib header is read with a wrapping Inflater.
                BufferedInputStream body = new BufferedInputStream(httpMethod.getResponseBodyAsStream());
                is = new BufferedInputStream(new InflaterInputStream(body,
                                                                     new Inflater(!HttpUtils.hasZlibHeader(body))));
                break;
            default:
                is = httpMethod.getResponseBodyAsStream();
        }

        // A null body stream makes run end its loop.
        if (is == null)
        {
            return null;
        }

        // Chars are decoded with the engine's encoding. An unknown encoding name raises
        // UnsupportedEncodingException, which run catches and logs.
        InputStreamReader streamReader = new InputStreamReader(is, getSearchEngine().GetEncoding());
        return new BufferedReader(streamReader, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Removes null or empty entries, walking from the end so each removal leaves the lower, still
     * unvisited indices unchanged. Every removal is logged with the engine name and the referrer's
     * limit.
     */
    private void removeEmptyResults(ArrayList links)
    {
        if(links.size() == 0)
        {
            return;
        }

        for(int i = links.size() - 1; i >= 0; i--)
        {
            String link = (String) links.get(i);
            if(link == null || link.length() == 0)
            {
                AbstractApplication.log(Level.INFO, "Empty result found for:"
                                           + referrer.getSearchEngine().GetName() + ", target URL ID " +
                                           referrer.getLimit());
                links.remove(i);
            }
        }
    }

    /**
     * Extracts links from one complete page, filters them, stores the next-page URL, sets state to
     * the net number of links added, trims to maxPages and reports the count to the scheduler.
     * Returns true when fetching should stop, including after any exception, when the page is
     * saved to a file and the failure reported. Only a successful parse increments pagesFetched
     * and resets bytesRead.
     */
    private boolean parsePage(String data)
    {
        boolean stopRequest = false;
        int i = 0;
        // Decides below between reportCount and reportProgress.
        boolean firstPage = (links.size() == 0);

        try
        {
            int oldLinksCount = links.size();
            // extract links and store them as new links
            getSearchEngine().GetURLsFromPage(data, links, seenUrls, getDomain());

            // remove those links that are empty
            if(oldLinksCount != links.size())
            {
                removeEmptyResults(links);
            }

            // linksCount is taken after empty entries are removed but before the deep-crawl
            // filter, and this is the count IsLastPage receives.
            int linksCount = links.size();

            // In deep-crawl mode, for a referrer that is not complete, new links to the referrer's
            // own domain or one of its aliases are dropped, as are links whose domain cannot be
            // parsed. Walking backwards keeps the earlier indices valid.
            if(DataGatherer.isDeepCrawl() && !referrer.isComplete())
            {
                for(int j = linksCount - 1; j >= oldLinksCount; j--)
                {
                    try
                    {
                        String link = (String) links.get(j);
                        String ref = referrer.getParser().getDomain();
                        String dom = new DomainParser(link).getDomain();
                        HashSet aliases = projectUrls.getAliasesFor(ref);

                        if(ref.equalsIgnoreCase(dom) || aliases.contains(dom))
                        {
                            links.remove(j);
                        }
                    }
                    catch(Exception e)
                    {
                        links.remove(j);
                    }
                }
            }

            // extract the next link (one at a time) at the current page
            nextUrl = getSearchEngine().GetNext(data, getDomain());

            // set the state according to the bucket size that is represented by the number of links added (sometimes zero)
            state = links.size() - oldLinksCount;

            // needs stop? if the last page is achieved, if no more pages or if the total number of links added exceeds the limit
            stopRequest = (getSearchEngine()
                                .IsLastPage(linksCount, nextUrl,
                                            getDomain(), linksCount - oldLinksCount != 0) ||
                     links.size() >= getPageLimit() || state == 0);

            // drop the results beyond the maximum number of pages
            if(maxPages > 0)
            {
                // stopRequest is already fixed at this point, so trimming cannot change it.
                // Example: maxPages 50 with 58 links gives a surplus of 8, so the last 8 links are
                // removed and state falls by 8, for example from 10 to 2.
                int surplus = links.size() - maxPages;
                if(surplus > 0)
                {
                    // delete the surplus from the end of the list
                    for(i = 0; i < surplus; i++)
                    {
                        links.remove(links.size() - 1);
                    }
                    state -= surplus;
                }
            }

            // report the progress unless the worker is stopped
            if(!isStopped())
            {
                int count = links.size();
                // Links were empty on entry, so this page sets the count. Later pages report
                // progress instead.
                if(firstPage)
                {
                    scheduler.reportCount(this, count);
                }
                else
                {
                    scheduler.reportProgress(this, count);
                }
            }

            // i is reused here as the stop flag that the method returns.
            i = (stopRequest) ? 1 : 0;
        }
        catch(Exception e)
        {
            // Any parse failure is logged, recorded for the domain, saved as a page, and reported
            // as a failure. Returning true stops the worker without counting the page.
            AppLogger.logWithParameter(Level.INFO, "parsex", getDomain(), e);
            scheduler.recordError(getDomain(), e.getMessage());
            saveParseErrorPage(data);

            scheduler.reportFailure(this, links.size(), referrer.getParser().getUrl());
            return true;
        }

        // bytesRead restarts for the next page, while maxBytes keeps the last page's size for
        // getMaxPages.
        pagesFetched++;
        bytesRead = 0;

        return i != 0;
    }

    /**
     * Writes the raw page to a file in the application folder, named after the engine and an
     * ISO-format timestamp. A write failure is only logged, and close errors are ignored.
     */
    private void saveParseErrorPage(String data)
    {
        Date timeStamp = new Date();
        String sTimeStamp = Application.ISODateFormat.format(timeStamp);

        File file = new File(Application.GetApplicationFolder(),
                             "ParseExceptionPage-" +
                             getSearchEngine().GetName() +
                             "-" + sTimeStamp + ".html" );
        Writer writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
        }
        catch (IOException ex)
        {
            AbstractApplication.log(Level.INFO, "Cannot save ParseException file !", ex);
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Blocks while paused, sleeping 500 ms at a time and calling keepAlive on every tenth sleep.
     * Interrupts are ignored and cancel does not end the wait, so only clearing paused does.
     */
    private void waitWhilePaused()
    {
        int idx = 0;
        while (paused)
        {
            try
            {
                Thread.sleep(500);
                idx++;
                if (idx == 10)
                {
                    idx = 0;
                    ProjectActions.keepAlive(null);
                }
            }
            catch (InterruptedException e)
            {
                // do nothing;
            }
        }
    }

    /**
     * @param reader
     * @param bufferChars
     * @param bufferData
     * @return 0 = a parse request may be initialized, 1 = an error may occured, 2 = success, request another part
     */
    private int readChunk(BufferedReader reader, char bufferChars[], StringBuffer bufferData)
    {
        // read == 0 keeps the loop going. Each zero-length read or socket timeout counts one
        // attempt, up to nestingLevel attempts.
        int read = 0;
        int count = 0;

        // If the worker is already stopped, the loop is skipped and, when nestingLevel is
        // positive, the method falls through to return 2 with nothing appended. run then sees the
        // stop at the top of its loop.
        while (!isStopped() && read == 0 && count < nestingLevel)
        {
            try
            {
                read = reader.read(bufferChars, 0, bufferChars.length);
                AbstractApplication.log(Level.FINER, "Worker read: " + read + " bytes. " + getDomain() +
                                           " and target ID " + getWorkerId());
                if (read == 0)
                {
                    count++;
                    waitWhilePaused();
                    AbstractApplication.log(Level.FINE, "socket read() returned 0");
                }
            }
            catch (SocketTimeoutException e)
                {
                    count++;
                    waitWhilePaused();
                    AbstractApplication.log(Level.FINE, "socket read timeout (" + count + ") for " + getDomain());
                }
            catch (IOException e)
                {
                    // remember the engines whose compressed content cannot be decoded
                    if(e.getMessage().toLowerCase().indexOf("gzip") != -1 || e.getMessage().toLowerCase().indexOf("zlib") != -1)
                    {
                        DataGatherer2.addVisited(getSearchEngine().GetName());
                    }
                    AbstractApplication.log(Level.FINE, "IOException: " + getDomain(), e);
                    // Both kinds of IOException return 1, which ends run's loop.
                    return 1;
                }
        }

        // Example: with nestingLevel 3, three timeouts in a row give count 3 and return 1. A
        // nestingLevel of 0 returns 1 without any read.
        if (count >= nestingLevel)
        {
            AbstractApplication.log(Level.FINE, "Timeout/IOException: " + getDomain());
            return 1;
        }

        // At end of stream, an empty body returns 0 without touching maxBytes. Otherwise maxBytes
        // becomes this body's length, so getMaxPages reports 100.
        if (read < 0)
        {
            // end reached
            if (bytesRead == 0)
            {
                return 0;
            }
            if (bytesRead != maxBytes)
            {
                maxBytes = bytesRead;
            }
        }
        else
        {
            bufferData.append(bufferChars, 0, read);
            bytesRead += read;

            // The scheduler's thread-count value is raised by the number of chars just read, under
            // the scheduler's lock that other workers also take for this update.
            synchronized (scheduler)
            {
                scheduler.setThreadCount(read + scheduler.getThreadCount());
            }
            return 2;
        }

        return 0;
    }

    /**
     * Cancels the referrer and this worker, and marks the referrer finished and not running. It
     * then delivers the links gathered so far unless run already did, using the same scheduler
     * lock and resultsAdded flag.
     */
    @Override
    public void cancel()
    {
        referrer.cancel();
        super.cancel();
        referrer.setRunning(false);
        referrer.setFinished(true);
        synchronized (scheduler)
        {
            if (!resultsAdded)
            {
                resultsAdded = true;
                scheduler.addResults(this, links);
            }
        }
    }

    /**
     * Looks up the cookie for the URL's host in the shared cache. The key is the host plus the
     * proxy's toString when a proxy is set, so different proxies keep separate cookies. A cached
     * entry is reused unless it is expired. Only non-null fetched cookies are stored, so a failed
     * fetch is tried again on the next request.
     */
    private Cookie getCookie(URL url, ProxySettings proxySettings)
    {
        Cookie cookie = null;

        String key = url.getHost();
        if (proxySettings != null)
        {
            key = key + proxySettings.toString();
        }
        boolean existing = DataGatherer.getSharedCache().containsKey(key);
        if (existing)
        {
            cookie = (Cookie) DataGatherer.getSharedCache().get(key);
            if (cookie == null || !cookie.isExpired())
            {
                return cookie;
            }
        }

        cookie = fetchCookie(connectionManager, url, getUserAgent(), nestingLevel, proxySettings);

        if (cookie != null)
        {
            DataGatherer.getSharedCache().put(key, cookie);
        }
        return cookie;

    }

    /**
     * Requests the root of the URL's host, built from scheme and host only, so path, query and
     * port are dropped. It uses browser-compatible cookie handling and returns one cookie built
     * from whatever the server set. Returns null when none was set or the request failed.
     */
    public static Cookie fetchCookie(HttpConnectionManager connectionManager, URL url, String userAgent,
                                     int nestingLevel, ProxySettings proxySettings)
    {
        Cookie cookie = null;
        GetMethod httpMethod = null;
        try
        {
            HttpClient httpClient = new HttpClient(connectionManager);
            int connectionTimeout = Application.GetConnectionTimeout();
            int readTimeout = Application.GetReadTimeout();
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
            httpClient.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
            httpClient.getParams().setSoTimeout(readTimeout);
            httpClient.getParams().setConnectionManagerTimeout(connectionTimeout);

            String surl = url.getProtocol() + "://" + url.getHost();
            httpMethod = new GetMethod(surl);
            httpMethod.setFollowRedirects(true);
            httpMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            httpMethod.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
            httpMethod.setRequestHeader(new Header("User-Agent", userAgent));
            httpMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                                new DefaultHttpMethodRetryHandler(nestingLevel, false));
            if (proxySettings != null)
            {
                proxySettings.apply(httpClient, httpMethod);
            }
            // Execution continues to read the client state even after a circular redirect.
            try
            {
                httpClient.executeMethod(httpMethod);
            }
            catch (CircularRedirectException e)
            {
                // circular redirects are only logged
                AbstractApplication.log(Level.FINE, "Circular redirect for " + surl, e);
            }
            httpMethod.releaseConnection();

            Cookie[] cookies = httpClient.getState().getCookies();
            if (cookies == null || cookies.length == 0)
            {
                cookie = null;
            }
            else if (cookies.length > 1)
            {
                // merge all cookies into the value of the first one
                Header header = new CookieSpecBase().formatCookieHeader(cookies);
                // Example: cookies a=1 and b=2 format to a=1; b=2, and stripping the a= prefix
                // leaves 1; b=2 as the first cookie's value. Sending that one cookie then
                // reproduces both pairs.
                String merged = header.getValue();
                String prefix = cookies[0].getName() + "=";
                if (merged.startsWith(prefix))
                {
                    merged = merged.substring(prefix.length());
                }
                cookies[0].setValue(merged);
                cookie = cookies[0];
            }
            else
            {
                cookie = cookies[0];
            }
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Error getting cookie for " + url.getHost(), e);
        }
        finally
        {
            if (httpMethod != null)
            {
                httpMethod.releaseConnection();
            }
        }

        return cookie;
    }

    /**
     * A paused scheduler counts as stopped here, unlike the worker's own paused flag, which run
     * only waits out.
     */
    private boolean isStopped()
    {
        return cancelled || scheduler.isPaused();
    }

    private URL appendSearchParams(URL url, ISearchEngine engine)
        throws MalformedURLException
    {
        // NOTE: if some additional search parameters needs to
        // be added to the link search query indepedent to the
        // engine behavior, then you may simply add them here
        String searchParams = null;
        // The extra parameters are looked up by the hash code of the engine name, and a missing
        // leading & is added. For example, hl=en is appended as &hl=en.
        searchParams = Application.GetSearchEngineManager().getSearchParameters(engine.GetName().hashCode());
        if (searchParams != null)
            {
            if (!searchParams.startsWith("&"))
            {
                searchParams = "&" + searchParams;
            }
            url = new URL(url.toString() + searchParams);
        }

        return url;
    }

    /**
     * The value is fixed on the first call: the engine's own when it implements IUserAgent,
     * otherwise a random one from WebUtils.
     */
    private String getUserAgent()
    {
        ISearchEngine engn = getSearchEngine();

        if (userAgent == null)
        {
            if (engn instanceof IUserAgent)
            {
                userAgent = ((IUserAgent) engn).GetUserAgent();
            }
            else
            {
                userAgent = WebUtils.GetRandomUserAgent();
            }
        }

        return userAgent;
    }

    /**
     * Total link limit used for stop decisions: 10000 for SEOMozSearchEngine and 1000 for any
     * other engine.
     */
    private int getPageLimit()
    {
        return (getSearchEngine() instanceof SEOMozSearchEngine) ? 10000 : 1000;
    }

    /**
     * Reports state, the net number of links added by the last page. For SEOMozSearchEngine it is
     * divided by 10 with integer division, so 25 becomes 2.
     */
    @Override
    public int getWorkerState()
    {
        return (getSearchEngine() instanceof SEOMozSearchEngine) ? state/10 : state;
    }
}
