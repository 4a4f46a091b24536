/*
 * Fetches one referrer page over HTTP, reads it into a growing byte buffer and decodes it, then
 * either collects its title, meta tags and anchor links or checks whether it links back. It can
 * also look up site and compete rankings and probe each gathered outbound link. run drives the
 * whole sequence on a worker thread: openPageStream issues the GET after storing the domain's
 * robots.txt disallow rules in the gatherer, readChunk fills pageBuffer until the stream ends,
 * decodeBuffer turns the bytes into text, and parseMetaTags or scanLinks write the results onto
 * the referrer. The fields currentMethod, charset, pageBuffer and the byte counters are instance
 * state that these methods write and read in turn. Pausing is cooperative: setPaused and resume
 * flip a volatile flag that the request and read loops poll every half second, and however run
 * ends, the referrer is disabled and reported to the gatherer under the gatherer's lock.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ICompeteRank;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppLogger;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;

import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class PotentialSpiderWorker implements Runnable {
    /**
     * Set from the constructor; when true, run calls fetchPageRank after the referring page is
     * scanned.
     */
    private boolean pageRankEnabled;

    /**
     * Set from the constructor; when true, run calls fetchCompeteRank after the page rank step.
     */
    private boolean competeRankEnabled;

    /**
     * Passed in from the constructor and used by every HttpClient this worker builds; both open
     * methods also set its connection and read timeouts.
     */
    private MultiThreadedHttpConnectionManager connectionManager;

    /**
     * When false, run returns after the rank lookups without probing the referrer's gathered keys.
     */
    private boolean followLinks;

    /**
     * Holds the raw page bytes read so far; readChunk advances its position together with
     * bytesBuffered, and decodeBuffer reads only up to that position.
     */
    private ByteBuffer pageBuffer;

    /**
     * Volatile so that a change made by setPaused or resume on another thread is seen by the
     * polling loops.
     */
    protected volatile boolean paused;

    /**
     * Initial capacity of pageBuffer and the step by which readChunk grows it: 30720 bytes.
     */
    private static final int PAGE_BUFFER_SIZE = 30 * 1024;

    /**
     * Size of the array that each stream read fills; because it is smaller than PAGE_BUFFER_SIZE,
     * a single growth step always makes room for one chunk.
     */
    private static final int READ_CHUNK_SIZE = 4140;

    private GatherItem referrer;

    /**
     * Bounds both the HttpClient retry handler and the number of empty or timed-out reads that
     * readChunk tolerates before it gives up.
     */
    private int maxReadRetries;

    private ResourceBundle messages = Application.getResourceBundle();

    /**
     * Starts at the page buffer size and is set to bytesBuffered when the stream ends with data
     * buffered.
     */
    private int bufferLimit = PotentialSpiderWorker.PAGE_BUFFER_SIZE;

    /**
     * Number of page bytes copied into pageBuffer; it is the copy length when the buffer grows,
     * and a value of zero marks an empty page at end of stream.
     */
    private int bytesBuffered;

    /**
     * The request most recently created by openPageStream or openCompressedStream; closeConnection
     * aborts and releases whichever one this field holds at the time.
     */
    private HttpMethod currentMethod;

    /**
     * Total bytes read from the referring page; parseMetaTags stores this number on the referrer
     * as its position.
     */
    private int totalBytesRead;

    /**
     * Charset from the latest response's Content-Type header, or the one detected inside the page;
     * every response that has a Content-Type header overwrites it, possibly with null.
     */
    private String charset;

    private AdditionalInfoGatherer gatherer;

    /**
     * Matched case-insensitively against link text in handleLink; null turns the check off.
     */
    private HashSet excludedKeywords;

    /**
     * Matched case-insensitively against the page title in parseMetaTags; null turns the check
     * off.
     */
    private HashSet blockedTerms;

    /**
     * The three ENCODING constants select a decoder in getResponseStream and also serve as
     * readChunk's results: 0 means end of stream, 1 means read failure or too many timeouts, 2
     * means data was appended.
     */
    private final int ENCODING_NONE = 0;

    private final int ENCODING_GZIP = 1;

    private final int ENCODING_DEFLATE = 2;

    /**
     * Opened once in run; the null check there keeps a stream that is already set from being
     * replaced.
     */
    private InputStream currentStream = null;

    /** List of protocols (schemes) that we refuse to process. */
    private static final String SKIPPED_SCHEMES[] = { "mms://", "mailto:" };

    /**
     * This constructor constructs a PotentialSpiderWorker for a
     * given referrer.
     *
     * @param gatherer an object implementing the AdditionalInfoGatherer interface
     *
     * @param referrer an object of the GatherItem class representing the
     * information for a referrer from the gathered reports that can
     * possibly be a spider
     *
     * @param connectionManager a HttpConnectionManager object for the HTTP communication
     *
     * @param readRetryLimit the maximum number of attempts to read from a page
     *
     * @param followLinks true if the gatherer should follow links on pages
     */
    public PotentialSpiderWorker(AdditionalInfoGatherer gatherer, GatherItem referrer,
            MultiThreadedHttpConnectionManager connectionManager, int readRetryLimit, boolean followLinks,
            boolean enablePageRank, boolean enableCompeteRank, HashSet excludedKeywords, HashSet blockedTerms)
    {
        this.connectionManager = connectionManager;
        this.followLinks = followLinks;
        this.referrer = referrer;
        this.gatherer = gatherer;
        this.maxReadRetries = readRetryLimit;
        this.pageRankEnabled = enablePageRank;
        this.competeRankEnabled = enableCompeteRank;
        // Both sets are kept by reference, so later changes the caller makes to them are seen by
        // this worker.
        this.excludedKeywords = excludedKeywords;
        this.blockedTerms = blockedTerms;
    }

    /**
     * Retuns an input stream of the page content.
     *
     * @param url the URL for which to obtain the input stream
     *
     * @return for a valid URL, an InputStream object representing the contents
     * of the page, null otherwise
     */
    private InputStream openPageStream(String url) throws MalformedURLException, Exception {
        // Returns null, rather than throwing, for a null url, an unknown domain, a finished
        // gatherer, a -1 result, a missing body or a status of 400 or more; the referrer is marked
        // ready only in the -1 and missing-body cases.
        if (url == null)
            return null;

        // Encoding the url and parsing it through java.net.URL makes a malformed address throw
        // MalformedURLException, which run and fetchCompeteRank catch separately.
        String encodedUrl = new URL(WebUtils.EncodeURL(url)).toString();

        boolean isSecure = false;

        if (encodedUrl.startsWith("https://"))
            isSecure = true;

        InputStream stream = null;

        HttpClient client = new HttpClient(connectionManager);

        // The timeouts are set on the connection manager passed to the constructor as well as on
        // this client, so the manager-level values apply to every client built on that manager.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
        client.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());

        client.getParams().setSoTimeout(Application.GetReadTimeout());
        client.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());

        String domain = WebUtils.GetDomain(url);

        if (domain == null) {
            AbstractApplication.log(Level.INFO, "Get URL InputStream failed "
                    + "to get referrer domain for referrer URL: " + url);
            return null;
        }

        // robots.txt is fetched only for a domain that the gatherer does not yet hold; when
        // robots.txt cannot be read, an empty set is stored for the domain.
        if (!gatherer.hasDomain(domain)) {
            HashSet hashSet = fetchRobotsDisallow(domain);
            gatherer.putDomain(domain, hashSet);
        }

        // The path without the domain is checked by the gatherer against that domain's entry, and
        // the result becomes the referrer's hidden flag before any request is sent.
        boolean hidden = gatherer.matchesUrl(domain, WebUtils.GetURLWithoutDomain(url));

        referrer.setHidden(hidden);

        currentMethod = new GetMethod();

        // For https, the host, port 443 and protocol are fixed on the client's host configuration
        // and the method is given the original url; plain http uses the encoded form.
        if (isSecure) {
            Protocol https = Protocol.getProtocol("https");

            client.getHostConfiguration().setHost(domain, 443, https);

            currentMethod.setURI(new URI(url, false));
        } else {
            currentMethod.setURI(new URI(encodedUrl, false));
        }

        currentMethod.setFollowRedirects(true);

        Header userAgentHeader = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows "
                + "NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
        currentMethod.setRequestHeader(userAgentHeader);

        // DefaultHttpMethodRetryHandler retries a failed request up to maxReadRetries times; the
        // false argument prevents a retry once the request has been fully sent.
        currentMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(this.maxReadRetries, false));

        AbstractApplication.GetDefaultProxySettings().applyTo(client, currentMethod);

        int resultCode = -1;
        // Stays ENCODING_NONE, so getResponseStream hands back the body exactly as received.
        int encodingFlag = ENCODING_NONE;
        // Checked before the pause loop and again after the request, so a gatherer that finishes
        // during a pause or a slow request stops this worker before the body is read.
        if (gatherer.isFinished())
            return null;

        while (paused && !gatherer.isFinished()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        // Blocks until the status line arrives; the status is stored on the referrer even when it
        // is an error code, and fetchCompeteRank restores the earlier value after its own call.
        resultCode = client.executeMethod(currentMethod);
        this.referrer.setIndex(resultCode);

        if (resultCode == -1) {
            this.referrer.setReady(true);
            return null;
        }

        if (gatherer.isFinished())
            return null;

        // The charset is taken from Content-Type before the status is checked, so even an error
        // response replaces the field.
        Header contentTypeHrd = currentMethod.getResponseHeader("Content-Type");

        if (contentTypeHrd != null)
            charset = extractCharset(contentTypeHrd.getValue());

        stream = getResponseStream(currentMethod, encodingFlag);

        if (stream == null) {
            this.referrer.setReady(true);
            return null;
        }

        // Error statuses return null without closing the stream; the caller's closeConnection
        // later releases currentMethod. A 407 also ends the whole gathering run through
        // gatherer.finish().
        if (currentMethod.getStatusCode() >= 400) {

            if (currentMethod.getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                UserLogger.getInstance().log(2, messages.getString("proxyauth"));
                AbstractApplication.log(Level.SEVERE, messages.getString("proxyauth"));
                gatherer.finish();
            }
            return null;
        }

        return stream;
    }

    /**
     * Returns the trimmed text after the first '=' that follows the first "charset". For
     * "text/html; charset=UTF-8", the word is found at index 11, the remainder is "=UTF-8" and the
     * result is "UTF-8". The word is matched in any case, but the value keeps its case, and any
     * quotes or further parameters after it are kept.
     */
    private static String extractCharset(String contentType) {
        if (contentType == null)
            return null;

        // flag will tell me if I have a charset token in the content type value
        int flag = contentType.toLowerCase().indexOf("charset");

        // If there is no charset in the contentType then return null
        if (flag == -1)
            return null;

        // extract everything after "charset"
        contentType = contentType.substring(flag + "charset".length());

        flag = contentType.indexOf('=');

        // there is no "=" character
        if (flag == -1)
            return null;

        // extract the value; return everything after "="
        return contentType.substring(flag + 1).trim();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            // A fresh 30720-byte buffer is allocated for each run; readChunk swaps it for a larger
            // one when a page outgrows it.
            pageBuffer = ByteBuffer.allocate(PAGE_BUFFER_SIZE);

            byte[] bytes = new byte[READ_CHUNK_SIZE];
            int actionTaken;
            // Waits in half-second steps while paused and leaves the wait as soon as the gatherer
            // finishes; interrupts are ignored.
            while (paused && !gatherer.isFinished()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            // The table is refreshed before scanning; after the rank lookups it is refreshed again
            // only when links are not followed.
            gatherer.refreshTable();
            // //////////////////////////////////////////////
            // Scan the referring page
            // //////////////////////////////////////////////
            if (!gatherer.isFinished()) {
                // A missing domain is only logged here; openPageStream makes the same check and
                // returns null, so the read loop below never runs.
                if (WebUtils.GetDomain(referrer.getKey()) == null) {
                    AbstractApplication.log(Level.INFO, "Run failed to retrieve referrer domain " + "for gathered referrer URL: "
                            + referrer.getKey());
                }

                try {
                    if (currentStream == null)
                        currentStream = openPageStream(referrer.getKey());
                    // Reads until readChunk reports end of stream (0) or failure (1); a result of
                    // 2 means more bytes were buffered, so the loop reads again. The loop also
                    // stops when the stream is null or the gatherer finishes.
                    while (!gatherer.isFinished() && currentStream != null) {
                        actionTaken = readChunk(currentStream, bytes);

                        if (actionTaken == ENCODING_NONE) {
                            // The connection is released before decoding, because the whole body
                            // is already in pageBuffer.
                            closeConnection(currentStream);

                            StringBuffer content = null;

                            if (gatherer.isFinished())
                                break;

                            // Get the StringBuffer
                            if (charset == null) {
                                // Without a header charset, the buffer is decoded twice: first as
                                // UTF-8 to find a charset declared inside the page, then again
                                // with that charset. If the second decode throws, content keeps
                                // the UTF-8 text from the first.
                                try {
                                    content = decodeBuffer(pageBuffer, "UTF-8");
                                    charset = WebUtils.GetCharsetFromPage(content);
                                    content = decodeBuffer(pageBuffer, charset);
                                } catch (UnsupportedEncodingException e) {
                                    AbstractApplication.log(Level.FINE, Message.Arg(messages, "unenc", charset, referrer.getKey()), e);
                                }
                            } else
                                try {
                                    // A header charset that the JVM does not support falls back to
                                    // UTF-8.
                                    content = decodeBuffer(pageBuffer, charset);
                                } catch (UnsupportedEncodingException e) {
                                    AbstractApplication.log(Level.FINE, Message.Arg(messages, "unenc", charset, referrer.getKey()), e);
                                    content = decodeBuffer(pageBuffer, "UTF-8");
                                }

                            if (gatherer.isFinished())
                                break;

                            // Set referrer information
                            {
                                try {
                                    // A referrer already marked processed is only checked for a
                                    // link back through scanLinks; otherwise parseMetaTags gathers
                                    // its title, meta tags and links.
                                    if (referrer.isProcessed())
                                        scanLinks(content);
                                    else
                                        parseMetaTags(content);
                                } catch (Throwable e) {
                                    // A parse failure is logged and the decoded page is written to
                                    // disk; the worker then carries on to the rank lookups.
                                    AbstractApplication.log(Level.INFO, Message.Arg(messages, "step2.parse.fail",
                                            referrer.getKey()), e);
                                    saveParseExceptionPage(content.toString());
                                }
                            }

                            // Only one page is processed per run, so the loop ends after the first
                            // end of stream.
                            break;
                        }
                        // A read failure or timeout marks the referrer ready and abandons the page
                        // without parsing it.
                        if (actionTaken == ENCODING_GZIP) {
                            referrer.setReady(true);
                            break;
                        }
                    }
                } catch (MalformedURLException e) {
                    // Every caught failure marks the referrer ready; unknown-host and no-route
                    // errors are logged at FINE instead of INFO.
                    referrer.setReady(true);
                    AppLogger.logWithParameter(Level.INFO, "malq", referrer.getKey(), e);
                } catch (CircularRedirectException e) {
                    referrer.setReady(true);
                    AppLogger.logWithParameter(Level.FINE, "conex", referrer.getKey(), e);
                } catch (IOException e) {
                    referrer.setReady(true);
                    AppLogger.logWithParameter(Level.FINE, "conex", referrer.getKey(), e);
                } catch (Throwable e) {
                    Level logLevel = Level.INFO;
                    if ((e instanceof UnknownHostException) || (e instanceof NoRouteToHostException))
                        logLevel = Level.FINE;
                    referrer.setReady(true);
                    AppLogger.logWithParameter(logLevel, "unknown.spider", referrer.getKey(), e);
                }

                // Runs after every outcome of the scan, including the caught failures; errors from
                // abort and close are swallowed.
                closeConnection(currentStream);

            } // end scan referring page

            // Both lookups run even when the page scan failed; the value returned by fetchPageRank
            // is not used.
            if (pageRankEnabled)
                fetchPageRank();

            if (competeRankEnabled)
                fetchCompeteRank();

            if (!gatherer.isFinished()) {
                // Any pause is waited out once more before the final refresh.
                while (paused && !gatherer.isFinished()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                if (!followLinks) {
                    gatherer.refreshTable();
                }
            }

            // Without link following, the worker stops here; the finally block below still reports
            // it as done.
            if (!followLinks) {
                return;
            }

            // Each gathered key is requested once to see whether it answers; the body is never
            // read, and only a success flag per key is stored.
            ArrayList keys = referrer.getKeys();

            if (keys == null)
                return;

            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);

                if (isSkippedScheme(key)) {
                    continue;
                }

                boolean notError = true;

                InputStream s = null;
                try {
                    // notError becomes false when the request gives no stream (error status,
                    // unknown domain, -1 result, finished gatherer) or when it throws.
                    s = openCompressedStream(key);
                    if (s == null) {
                        notError = false;
                    }
                } catch (Throwable e) {
                    notError = false;
                } finally {
                    // The stream and the method are released in finally, so each probe frees its
                    // connection before the next key is tried.
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Throwable ignore) {
                        }
                    }
                    if (currentMethod != null)
                        currentMethod.releaseConnection();
                }
                referrer.putFlag(key, notError);
            }

        } catch (Throwable t) {
            // Any throwable from the whole run ends up here, so the finally block below always
            // reports the worker.
            AbstractApplication.log(Level.INFO, "Exception occured while running PotentialSpiderWorker for " + referrer.getKey(),
                    t);
        } finally {
            referrer.setEnabled(false);
            // Marked complete under the gatherer's lock, so no other worker's check counts this
            // one done before it has been reported.
            synchronized (gatherer) {
                referrer.markComplete();
                gatherer.onWorkerDone(referrer);
            }
        }
    }

    /**
     * Writes the page to SpiderParseExceptionPage.html in the application folder using the
     * platform default encoding, replacing the file left by any earlier failure; write errors are
     * only logged.
     */
    private void saveParseExceptionPage(String page) {
        File pageCopy = new File(Application.GetApplicationFolder(), "SpiderParseExceptionPage.html");
        Writer out = null;
        try {
            out = new BufferedWriter(new FileWriter(pageCopy));
            out.write(page);
        } catch (IOException e) {
            AbstractApplication.log(Level.INFO, "Unable to save ParseException file", e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Clears the pause flag; each wait loop notices the change within about half a second.
     */
    public void resume() {
        paused = false;
    }

    /**
     * @param paused
     *            The paused to set.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Aborts the current request first, so it stops even when the body was not read to its end,
     * then closes the stream and returns the connection to the manager; a null stream or a null
     * method is accepted.
     */
    private void closeConnection(InputStream stream) {
        try {
            if (currentMethod != null)
                currentMethod.abort();
        } catch (Exception e1) {
            // do nothing
        }
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
        }
        if (currentMethod != null)
            currentMethod.releaseConnection();
    }

    /**
     * Unlike the loops in run and in the open methods, this loop checks only paused, so it keeps
     * waiting after the gatherer finishes until the worker is resumed.
     */
    private void waitWhilePaused() {
        while (paused) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Wraps the response body according to the encoding code: GZIP through GZIPInputStream,
     * DEFLATE through an InflaterInputStream, and any other value as received; a null response
     * yields null.
     */
    private InputStream getResponseStream(HttpMethod resp, int encoding) throws IOException {
        if (resp == null)
            return null;

        InputStream stream = null;

        switch (encoding) {
        case ENCODING_GZIP:
            stream = new GZIPInputStream(resp.getResponseBodyAsStream());
            break;

        case ENCODING_DEFLATE:
            BufferedInputStream body = new BufferedInputStream(resp.getResponseBodyAsStream());
            // HttpUtils.hasZlibHeader inspects the buffered body; when it reports no zlib header,
            // the Inflater is built in nowrap mode, which expects raw deflate data.
            stream = new BufferedInputStream(new InflaterInputStream(body, new Inflater(!HttpUtils.hasZlibHeader(body))));
            break;

        case ENCODING_NONE:
        default:
            stream = resp.getResponseBodyAsStream();
            break;
        }

        return stream;
    }

    /**
     * Reads one chunk into pageBuffer and reports the outcome through the ENCODING codes: 2 after
     * bytes were appended, 0 at end of stream, and 1 after an IOException or after maxReadRetries
     * empty or timed-out reads.
     */
    private int readChunk(InputStream stream, byte[] bytes) {
        int bytesRead = 0;
        int timeouts = 0;

        // Loops only while nothing has been read. A zero-byte read or a socket timeout counts
        // toward maxReadRetries, and any pause is waited out before the next try. With
        // maxReadRetries of 0 the loop never runs, and the check below returns 1.
        while (!gatherer.isFinished() && bytesRead == 0 && timeouts < maxReadRetries) {
            try {
                bytesRead = stream.read(bytes, 0, bytes.length);

                if (bytesRead == 0) {
                    timeouts++;

                    // The stream end might not yet have arrived
                    waitWhilePaused();
                }
            } catch (SocketTimeoutException e) {
                timeouts++;
                // The stream end might not yet have arrived
                waitWhilePaused();
                AbstractApplication.log(Level.FINE, "socket read timeout (" + timeouts + ") for " + referrer.getKey());
            } catch (IOException e) {
                AbstractApplication.log(Level.FINE, "IOException: " + referrer.getKey(), e);
                // Any other IO error ends the page as a failure at once, without a retry.
                return ENCODING_GZIP;
            }
        }

        // Example: with maxReadRetries set to 3, three socket timeouts in a row end the loop and
        // return 1.
        if (timeouts >= maxReadRetries) {
            StringBuffer buf = new StringBuffer("Timeout/IOException: ");
            AbstractApplication.log(Level.FINE, buf.toString());
            return ENCODING_GZIP;
        }

        // A read of -1 means end of stream; an empty page still returns 0, so run decodes and
        // parses an empty buffer.
        if (bytesRead < 0) {
            if (bytesBuffered == 0)
                return ENCODING_NONE;
            else if (bytesBuffered != bufferLimit)
                bufferLimit = bytesBuffered;
            return ENCODING_NONE;
        }

        // This point is also reached with zero bytes when the gatherer finished during the loop;
        // run's loop then stops on its own isFinished check.
        try {
            // Grows the buffer by one PAGE_BUFFER_SIZE step when the chunk does not fit. For
            // example, with 28000 bytes buffered and 4140 read, 32140 exceeds 30720, so a
            // 61440-byte buffer is allocated and the 28000 bytes are copied, which leaves its
            // position at 28000 for the put below.
            if (pageBuffer.array().length < (bytesBuffered + bytesRead)) {
                ByteBuffer aux = ByteBuffer.allocate(pageBuffer.array().length + PAGE_BUFFER_SIZE);
                aux.put(pageBuffer.array(), 0, bytesBuffered);
                pageBuffer = aux;
            }

            pageBuffer.put(bytes, 0, bytesRead);
        } catch (Exception e1) {
            AbstractApplication.log(Level.INFO, "Exception while reading page byte buffer "
                    + "for gathered referrer ID:" + referrer.getKey(), e1);
        }

        // totalBytesRead is what parseMetaTags records, while bytesBuffered drives the buffer copy
        // and the empty-page check.
        totalBytesRead += bytesRead;
        bytesBuffered += bytesRead;
        return ENCODING_DEFLATE;
    }

    /**
     * This method scans the page's content for meta tags and populates
     * the referrer object with values from these tags
     *
     * @param content the string buffer representing the page's content
     */
    private void parseMetaTags(StringBuffer content) throws Throwable {
        Matcher m;

        // Only the first title match is used; its entities are decoded, and runs of whitespace,
        // including line breaks, collapse to a single space.
        m = KeywordAnalyzerPatterns.TITLE_PATTERN.matcher(content);
        if (m.find()) {
            String title = m.group(1);
            if (title != null) {
                title = WebUtils.ReplaceHTMLSpecialEntities(title);
                title = title.replaceAll("\\s+", " ");
                referrer.setLabel(title);
            }
        }

        // The number of bytes read from the page is stored as the referrer's position.
        referrer.setPosition(totalBytesRead);

        // Each meta value goes through the same three steps: lookup, removal of line breaks,
        // removal of quotes.
        String propAuthor = WebUtils.GetMeta("author", content.toString());
        String propDescription = WebUtils.GetMeta("description", content.toString());
        String propKeywords = WebUtils.GetMeta("keywords", content.toString());
        String propRobots = WebUtils.GetMeta("robots", content.toString());

        propAuthor = WebUtils.RemoveBreakLines(propAuthor);
        propDescription = WebUtils.RemoveBreakLines(propDescription);
        propKeywords = WebUtils.RemoveBreakLines(propKeywords);
        propRobots = WebUtils.RemoveBreakLines(propRobots);

        propAuthor = WebUtils.RemoveQuotes(propAuthor);
        propDescription = WebUtils.RemoveQuotes(propDescription);
        propKeywords = WebUtils.RemoveQuotes(propKeywords);
        propRobots = WebUtils.RemoveQuotes(propRobots);

        // The author, description, keywords and robots values go into the referrer's target,
        // message, heading and source fields; scanLinks later reads source back when it checks for
        // a link.
        referrer.setTarget(propAuthor);
        referrer.setMessage(propDescription);
        referrer.setHeading(propKeywords);
        referrer.setSource(propRobots);

        // A title that contains any blocked term, in any case, marks the referrer as checked.
        if ((referrer.getLabel() != null) && containsBlockedTerm(referrer.getLabel())) {
            referrer.setChecked(true);
        }

        // Anchors are searched only after comments and scripts are removed, so links inside those
        // are not gathered.
        String buf = WebUtils.RemoveCommentsAndScripts(content.toString());

        Matcher ma = WebUtils.ANCHOR_PATTERN.matcher(buf);
        int pos = 0;
        boolean found = ma.find(pos);
        String link = null;

        while (found) {
            link = ma.group(2);
            // The next search starts three characters before the end of this match, so the tail of
            // one match may begin the next; mailto links are dropped.
            pos = ma.end() - 3;
            if ((link != null) && (link.length() != 0) && (link.toLowerCase().indexOf("mailto:") == -1))
                handleLink(link);
            found = ma.find(pos);
        }
    }

    /**
     * Takes the anchor text matched by ANCHOR_PATTERN, pulls the href out of it and files it on
     * the referrer; an anchor without an href is ignored.
     */
    private void handleLink(String buf) {
        String domain = WebUtils.GetDomain(referrer.getKey());
        String href = null;
        Matcher ma = WebUtils.HREF_PATTERN.matcher(buf);
        if (ma.find()) {
            // HREF_PATTERN has two alternative groups; the second is used when the first is empty
            // or missing.
            href = ma.group(1);
            if (href == null || href.length() == 0)
                href = ma.group(2);
        }
        if (href == null || href.length() == 0) {
            // do nothing;
        }

        else {
            buf = buf.replaceAll("\\s+", " ");
            String scapedLabel = WebUtils.ReplaceHTMLSpecialEntities(buf);
            // The whole anchor text, with whitespace collapsed and entities decoded, is checked
            // against the excluded keywords; once the referrer is selected, it is not checked
            // again.
            if (!referrer.isSelected() && containsExcludedKeyword(scapedLabel))
                referrer.setSelected(true);
            if (!href.matches("\\w+://.*"))
                referrer.addUnique(href);
            else if (href.matches("\\w+://" + domain + ".*"))
                referrer.addUnique(href);
            else
                referrer.addKey(href);
        }
    }

    /**
     * Case-insensitive substring test against every excluded keyword; a null or empty set never
     * matches.
     */
    private boolean containsExcludedKeyword(String buf) {
        if (excludedKeywords == null)
            return false;
        for (Iterator iterator = excludedKeywords.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            if (buf.toLowerCase().indexOf(name.toLowerCase()) != -1)
                return true;
        }

        return false;
    }

    /**
     * Case-insensitive substring test against every blocked term; a null or empty set never
     * matches.
     */
    private boolean containsBlockedTerm(String term) {
        if (blockedTerms == null)
            return false;
        for (Iterator iterator = blockedTerms.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            if (term.toLowerCase().indexOf(name.toLowerCase()) != -1)
                return true;
        }

        return false;
    }

    /**
     * Decodes the bytes written to source. Returns null when source or charset is null. A
     * read error is logged and the text decoded so far is returned.
     */
    private StringBuffer decodeBuffer(ByteBuffer source, String charset) throws UnsupportedEncodingException {
        if (source == null || charset == null)
            return null;

        // Only the bytes up to the buffer's position are decoded, and the position is left
        // unchanged, so run can decode the same buffer twice with different charsets.
        InputStream input = new ByteArrayInputStream(source.array(), 0, source.position());

        // InputStreamReader throws UnsupportedEncodingException here for a charset the JVM does
        // not know; run catches that exception.
        BufferedReader bin = new BufferedReader(new InputStreamReader(input, charset), PAGE_BUFFER_SIZE);
        StringBuffer contentBuffer = new StringBuffer();
        char[] cbuf = new char[4096];
        try {
            int charactersRead;

            while ((charactersRead = bin.read(cbuf, 0, cbuf.length)) != -1)
                contentBuffer.append(cbuf, 0, charactersRead);
        } catch (IOException e) {
            AbstractApplication.log(Level.FINE, "Error reading byte array.", e);
        } finally {
            try {
                bin.close();
            } catch (IOException e) {
            }
        }
        return contentBuffer;
    }

    /**
     * Issues the same GET as openPageStream and asks for gzip or deflate content, but skips the
     * robots.txt lookup and makes no writes to the referrer; run uses it only to see whether a
     * link answers. It still replaces currentMethod and, when a Content-Type header is present,
     * charset.
     */
    private InputStream openCompressedStream(String url) throws MalformedURLException, Exception {
        if (url == null)
            return null;

        String encodedUrl = new URL(WebUtils.EncodeURL(url)).toString();
        boolean isSecure = false;

        if (encodedUrl.startsWith("https://"))
            isSecure = true;

        InputStream stream = null;

        HttpClient client = new HttpClient(connectionManager);

        client.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
        client.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());

        client.getParams().setSoTimeout(Application.GetReadTimeout());
        client.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());

        String domain = WebUtils.GetDomain(url);

        if (domain == null) {
            AbstractApplication.log(Level.INFO, "Get URL InputStream failed "
                    + "to get referrer domain for referrer URL: " + url);
            return null;
        }

        currentMethod = new GetMethod();

        if (isSecure) {
            Protocol https = Protocol.getProtocol("https");

            client.getHostConfiguration().setHost(domain, 443, https);

            currentMethod.setURI(new URI(url, false));
        } else {
            currentMethod.setURI(new URI(encodedUrl, false));
        }

        currentMethod.setFollowRedirects(true);

        Header gzipHeader = new Header("Accept-Encoding", "gzip,deflate");

        currentMethod.setRequestHeader(gzipHeader);

        Header userAgentHeader = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows "
                + "NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
        currentMethod.setRequestHeader(userAgentHeader);

        currentMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(this.maxReadRetries, false));

        AbstractApplication.GetDefaultProxySettings().applyTo(client, currentMethod);

        int resultCode = -1;
        // Stays ENCODING_NONE, so the stream is the body as sent; run closes it without reading.
        int encodingFlag = ENCODING_NONE;
        if (gatherer.isFinished())
            return null;

        while (paused && !gatherer.isFinished()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        resultCode = client.executeMethod(currentMethod);

        if (resultCode == -1) {
            return null;
        }

        if (gatherer.isFinished())
            return null;

        Header contentTypeHrd = currentMethod.getResponseHeader("Content-Type");

        if (contentTypeHrd != null)
            charset = extractCharset(contentTypeHrd.getValue());

        stream = getResponseStream(currentMethod, encodingFlag);

        if (stream == null) {
            return null;
        }

        // As in openPageStream, a 407 status ends the whole gathering run.
        if (currentMethod.getStatusCode() >= 400) {

            if (currentMethod.getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                UserLogger.getInstance().log(2, messages.getString("proxyauth"));
                AbstractApplication.log(Level.SEVERE, messages.getString("proxyauth"));
                gatherer.finish();
            }
            return null;
        }

        return stream;
    }

    /**
     * @param url
     *            URL to check.
     * @return <code>true</code> if PotentialSpiderWorker can't handle URLs with
     *         <code>url</code> protocol.
     */
    public static boolean isSkippedScheme(String url) {
        // The prefix test is case-sensitive: "mailto:x" is skipped, but "MAILTO:x" is not.
        for (int i = 0; i < SKIPPED_SCHEMES.length; ++i) {
            if (url.startsWith(SKIPPED_SCHEMES[i])) {
                return true;
            }
        }
        return false;
    }

    /** Object for synchronization when fetching page rank. */
    private static final Object RANK_LOCK = new Object();

    /**
     * Runs only when ConnectionState allows it. The static lock makes all workers query one at a
     * time, and because lookupSiteRank sleeps two seconds inside the lock, consecutive queries are
     * at least two seconds apart. Returns lookupSiteRank's result, or 0 when the lookup is
     * disabled.
     */
    private int fetchPageRank() {
        int ret = 0;
        if (ConnectionState.isPageRankEnabled()) {
            synchronized (RANK_LOCK) {
                ret = lookupSiteRank();
            }
        }
        return ret;
    }

    private void fetchCompeteRank() {

        // Uses openPageStream, so the shared charset and currentMethod fields are overwritten for
        // this request. The HTTP status and hidden flag it records are put back on the referrer.
        ICompeteRank crMgrI = Application.GetSearchEngineManager().getCompeteRank();
        BufferedReader reader = null;

        InputStream stream = null;
        // Saved so that the finally block can undo openPageStream's writes to the referrer's
        // status and hidden flag.
        int status = referrer.getIndex();
        boolean hidden = referrer.isHidden();

        if (!gatherer.isFinished()) {
            try {
                // The request goes to the URL that GetURL builds from the referrer's domain, so
                // openPageStream may also fetch and store robots.txt rules for that URL's domain.
                stream = openPageStream(crMgrI.GetURL(WebUtils.GetDomain(referrer.getKey())));

                if (!gatherer.isFinished()) {
                    if (stream != null) {

                        StringBuffer source = new StringBuffer();
                        // readLine strips line endings, so the lines are joined with nothing
                        // between them before parsing.
                        reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            source.append(line);
                        }

                        try {

                            long compRank = crMgrI.GetCompeteRank(source, WebUtils.GetDomain(referrer.getKey()));
                            long competeVisist = crMgrI.GetVisits(source, WebUtils.GetDomain(referrer.getKey()));
                            long compeUniqueVisit = crMgrI.GetUniqueVisitors(source, WebUtils.GetDomain(referrer.getKey()));

                            // The rank, the visits and the unique visitors are stored in the
                            // referrer's start time, end time and timeout fields.
                            referrer.setStartTime(compRank);
                            referrer.setEndTime(competeVisist);
                            referrer.setTimeoutMillis(compeUniqueVisit);

                        } catch (Throwable t) {
                            AbstractApplication.log(Level.INFO, Message.Arg(messages, "step2.parse.fail", referrer.getKey()), t);
                            saveParseExceptionPage(source.toString());
                        }
                    } else {
                        // No stream means the request gave nothing usable; the finally block still
                        // restores the referrer.
                        return;
                    }

                }
            } catch (MalformedURLException e) {
                AppLogger.logWithParameter(Level.INFO, "malq", referrer.getKey(), e);
            } catch (CircularRedirectException e) {
                AppLogger.logWithParameter(Level.FINE, "conex", referrer.getKey(), e);
                return;
            } catch (IOException e) {
                AppLogger.logWithParameter(Level.FINE, "conex", referrer.getKey(), e);
                return;
            }

            catch (Throwable e) {
                Level logLevel = Level.INFO;
                if ((e instanceof UnknownHostException) || (e instanceof NoRouteToHostException))
                    logLevel = Level.FINE;
                AppLogger.logWithParameter(logLevel, "unknown.spider", referrer.getKey(), e);

                return;
            } finally {
                // Runs on every exit, including the early returns above.
                closeConnection(stream);
                referrer.setIndex(status);
                referrer.setHidden(hidden);
            }
        }
    }

    /**
     * Gets the site rank of the referrer and stores it on the referrer.
     *
     * @return 0 on success, -1 if the rank could not be obtained
     */
    private int lookupSiteRank() {

        try {
            // Short pause before querying the rank service
            Thread.sleep(2 * 1000);
        } catch (InterruptedException e1) {
        }
        int ret = 0;
        // Stays -1 when the lookup throws, and that -1 is still stored on the referrer.
        byte siteRank = -1;
        String key = referrer.getKey();
        ProxySettings ps = AbstractApplication.GetDefaultProxySettings();
        try {
            if (ps.isEnabled()) {
                // With a proxy enabled, its host, port, credentials and flags are passed to the
                // rank service; the int result is narrowed to a byte, which keeps only its low
                // eight bits.
                siteRank = (byte) ConnectionState.getRankService().getSiteRank(WebUtils.GetConnectURL(key), true, ps.getHost(),
                        ps.getPort(), ps.getUser(), ps.getPassword(), ps.isAuthenticated(), ps.isEnabled());
            } else {
                siteRank = (byte) ConnectionState.getRankService().getSiteRank(WebUtils.GetConnectURL(key));
            }
        } catch (AbstractMethodError ae) {
            AbstractApplication.log(Level.SEVERE, Application.getResourceBundle().getString("pr.jar.error"), ae);
            ret = -1;
        } catch (Throwable t) {
            AbstractApplication.log(Level.INFO, "Could not get pageranks", t);
            ret = -1;
        }
        referrer.setKind(siteRank);
        return ret;
    }

    /**
     * Compared against lines that are already lowercased, so "Disallow:" in any case matches.
     */
    private String disallowPrefix = "disallow:";

    private HashSet fetchRobotsDisallow(String domain) {
        HashSet domainUrls = new HashSet();

        BufferedReader reader = null;
        try {
            URL url = new URL("http://" + domain + "/robots.txt");
            // readPageSimple is given a 60000 ms timeout and the same browser User-Agent that the
            // page requests send.
            reader = HttpUtils.readPageSimple(url, 60000, 1, "UTF-8", AbstractApplication.GetDefaultProxySettings(),
                    "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
            String text;
            while ((text = reader.readLine()) != null) {
                // Lines from every User-agent group are treated alike, and paths are lowercased.
                // For example, "Disallow: /Private/" becomes "private/" before TrimStringSlashes;
                // only a non-empty result is added.
                text = text.toLowerCase().trim();
                if (text.toLowerCase().startsWith(disallowPrefix)) {
                    text = text.substring(disallowPrefix.length());
                    text = text.trim();

                    if (text.startsWith("/"))
                        text = text.substring(1);

                    String disallowedUrl = WebUtils.TrimStringSlashes(text);

                    if (disallowedUrl.length() > 0)
                        domainUrls.add(disallowedUrl);
                }
            }
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not retrieve robots.txt for domain: " + domain
                    + ". The domain might not contain such a file", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return domainUrls;

    }

    /**
     * Checks a processed referrer's page for a link back. The count becomes 2, and the scan stops,
     * at the first anchor that LinkMatcher.isSameLink accepts against the referrer's source, key
     * and project; otherwise, while the weight is 0, any non-empty link sets the count to 1. A
     * page without anchors leaves the count unchanged.
     */
    private void scanLinks(StringBuffer content) {
        String buf = WebUtils.RemoveCommentsAndScripts(content.toString());

        Matcher ma = WebUtils.ANCHOR_PATTERN.matcher(buf);
        int pos = 0;
        boolean found = ma.find(pos);
        String link = null;

        while (found) {
            link = ma.group(2);
            // Uses the same three-character overlap between searches as parseMetaTags.
            pos = ma.end() - 3;
            if ((link != null) && (link.length() != 0)) {
                if (LinkMatcher.isSameLink(link, referrer.getSource(), referrer.getKey(), referrer.getProject())) {
                    referrer.setCount(2);
                    return;
                } else if (referrer.getWeight() == 0) {
                    referrer.setCount(1);
                }
            }
            found = ma.find(pos);
        }
    }
}
