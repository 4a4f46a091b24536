package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.RankInfo;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.project.ProjectActions;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppLogger;
import com.evdevel.util.ChunkedByteBuffer;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.DomainParser;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;
import com.evdevel.util.SocketFactoryAdapter;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;
import com.evdevel.util.mozrank.MozRankClient;
import com.evdevel.util.mozrank.MozRankResult;
import com.evdevel.util.url.URLUtils;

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
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.archive.crawler.datamodel.Robotstxt;

/**
 * Downloads the page of a gathered link and collects the links it contains
 * that point to the target domains.
 */
public class SpiderWorker implements Gatherer, Runnable
{
    /**
     * -1 until fetchMozRank stores a result.
     */
    private double mozRank=-1;
    private Hashtable urlCache;
    /**
     * Group 1 holds a double-quoted alt or the content of an object element. Group 2 holds a
     * single-quoted alt.
     */
    private final static String imageAltRegex = "(?:(?:<img.*?alt\\s*=\\s*\"|<object.*?>)\\s*(.*?)\\s*(?:\"|</object>))|(?:(?:<img.*?alt\\s*=\\s*')\\s*(.*?)\\s*')";
    private final static String textContentRegex = ">(.*)";
    /**
     * Group 1 holds the attributes before href, group 2 runs from '=' to the first "</a>", "<a" or
     * "</html>". The lazy match with DOTALL crosses line breaks.
     */
    public static final Pattern linkPattern = Pattern.compile("<a\\s+([^<]*?)href\\s*(=.*?)(?:</a>|<a|</html>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final Pattern imageAltPattern = Pattern.compile(imageAltRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final Pattern textPattern = Pattern.compile(textContentRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private InputStream pageStream = null;
    private MultiThreadedHttpConnectionManager connectionManager;
    private final DataGatherer2 gatheredLink;
    private HashMap targetDomains;
    private ProxySettings proxySettings;
    private DataGatherer taskManager;
    protected boolean stopped;
    private ChunkedByteBuffer pageBuffer;
    protected boolean waiting;
    /**
     * 30 * 1024 = 30720 bytes. It is also the BufferedReader size in decodeBuffer.
     */
    private final static int bufferSize = 30 * 1024; // default page buffer size in bytes
    /**
     * 1380 * 3 = 4140 bytes per read call.
     */
    private final static int readBufferSize = 1380*3;
    private HashMap foundLinks;
    private int maxRetries;
    private ResourceBundle messages = Application.getResourceBundle();
    private int pageBufferLimit = bufferSize;
    private int pageBytesRead;
    private int linkCount;
    private int linkPosition;

    private String title;
    private boolean globalNoFollow;
    private boolean targetMatched;
    private URLAliasManager domainIndex;

    private HttpMethod httpMethod;

    private int totalBytesRead; 
    private String charset;
    
    // worker states
    private final int STATE_IDLE = 0, STATE_RUNNING = 1, STATE_DONE = 2;
    
    protected Random random;
	/**
	 * Once true, openPageStream ignores Content-Encoding and reads the body as sent for the rest
	 * of this worker's life. Only the constructor resets it.
	 */
	private boolean gzipFallback = false;

	/**
	 * Shared by every worker. It is the monitor for rank lookups when the proxy settings have no
	 * lock of their own, so such lookups run one at a time across all workers.
	 */
	private static final Object lock = new Object();
    
    public SpiderWorker(DataGatherer taskManager,
                        MultiThreadedHttpConnectionManager connectionManager,
                        HashMap targetDomains,
                        int retries,
                        DataGatherer2 gatheredLink,
                        URLAliasManager domainIndex,
                        boolean onlyTargetLinks,
                        ProxySettings proxySettings)
    {
        this.targetDomains = targetDomains;
        this.taskManager = taskManager;
        this.connectionManager = connectionManager;
        foundLinks = new HashMap();
        // maxRetries counts attempts, not retries: retries 2 gives 3. The same count drives the
        // HTTP retry handler and the read loop in readPage.
        this.maxRetries = retries + 1;

        this.gatheredLink = gatheredLink;
        this.domainIndex = domainIndex;

        // initialize the random number generator
        random = new Random(System.currentTimeMillis());
        
        this.proxySettings = proxySettings;

        // check whether the referrer domain is a target domain or an alias of one
        if (!this.gatheredLink.isStarted() && this.gatheredLink.isCanceled())
        	checkTargetDomain();
        
        // reset the gzip fallback flag - later in the process it might change
        gzipFallback = false;
        
        if (this.taskManager == null) return;
        
        // Registration must stay last: the task manager may start run as soon as it has the
        // worker. With a null task manager the worker is built but never scheduled.
        this.taskManager.submitTask(this);
    }


    private InputStream openPageStream(String urlStr) throws MalformedURLException, Exception
    {
        boolean isSecure = false;
        if (urlStr == null) return null;

        URL url = null;
        
        url = new URL(WebUtils.EncodeURL(urlStr)); //the double transformation is here to protect the string
        String encodedUrl = url.toString();        //against invalid chars like spaces
        
        if (encodedUrl.startsWith("https://"))
            isSecure = true;
        
        // A new HttpClient per call, but the connection manager is shared. The timeouts set on its
        // params apply to every worker using that manager.
        HttpClient httpClient = new HttpClient(connectionManager);

        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(Application.GetConnectionTimeout());
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(Application.GetReadTimeout());
        httpClient.getParams().setSoTimeout(Application.GetReadTimeout());   // set the read timeout for the http client

        httpClient.getParams().setConnectionManagerTimeout(Application.GetConnectionTimeout());

        // Circular redirects are allowed here. A CircularRedirectException reaching run sets
        // status 2.
        httpClient.getParams().setBooleanParameter(HttpClientParams.ALLOW_CIRCULAR_REDIRECTS, true);
        String referrerDomain = gatheredLink.getParser().getDomainName();
        if (referrerDomain == null)
        {
            AbstractApplication.log(Level.INFO, "Get URL InputStream failed to get referrer domain for referrer URL: " + urlStr);
            return null;
        }
        httpMethod = new GetMethod();

        Protocol protocol = null;
        String requestUrl;
        // register a custom socket factory for https
        if (isSecure)
        {
            protocol = new Protocol("https",
                                    new SocketFactoryAdapter(),
                                    443);
            // Protocol.registerProtocol is a process-wide registration. Every secure request
            // replaces the https entry for all clients.
            Protocol.registerProtocol("https", protocol);
            // The host is set from the referrer domain with port 443 fixed, not from the port in
            // the URL.
            httpClient.getHostConfiguration().setHost(referrerDomain, 443, protocol);
            if (gatheredLink.isStopped())
                requestUrl = WebUtils.StripLastSlashes(encodedUrl);
            else
                requestUrl = encodedUrl;
        }
        else
            if (gatheredLink.isStopped())
                requestUrl = WebUtils.StripLastSlashes(encodedUrl);
            else
                requestUrl = encodedUrl;

        httpMethod.setURI(new URI(requestUrl, true));

        httpMethod.setFollowRedirects(true);

        httpMethod.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
        httpMethod.setRequestHeader(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
        final Header userAgent = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
        httpMethod.setRequestHeader(userAgent);
        // requestSentRetryEnabled false: a request that was fully sent is not retried by the
        // handler.
        httpMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(maxRetries, false));

        proxySettings.applyTo(httpClient, httpMethod);
        int aux = -1;
        if (isStopped()) return null;
        int sleepFor = 10;
        int andAgain = 0;
        int limit = 500;

        // Waits in 500 ms steps while the project is paused and refreshes the view every 10 steps,
        // about every 5 s. Interrupts are swallowed, so only unpausing or stopping ends the wait.
        while (taskManager.isPaused2() && !isStopped())
        {
            try
            {
                Thread.sleep(limit);
                andAgain ++;
                if (andAgain == sleepFor)
                {
                    andAgain = 0;
                    ProjectActions.refresh(null);  // just to update the graphics
                }
            } catch (InterruptedException panta)
            {
            	// nothing to do
            }
        }
        aux = httpClient.executeMethod(httpMethod);
        
        // Recorded before the status checks, so the domain counts as visited even if the page
        // later fails.
        recordDomain(referrerDomain);
        
		// robots.txt is fetched once per domain. A failed fetch stores nothing, so a later worker
		// tries again.
		if (!taskManager.hasRobotsEntry(referrerDomain))
		{
			Robotstxt r = null;
			try
			{
				r = WebUtils.GetRobots(referrerDomain, proxySettings);
			}
			catch (Exception x)
			{
				AbstractApplication.log(
									  Level.FINE,
									  "Could not retrieve robots.txt for domain: "
											  + referrerDomain
											  + ". The domain might not contain such a file",
									  x);
			}
			
			if (referrerDomain != null && r != null)
			{
				taskManager.putRobotsEntry(referrerDomain, r);
			}
		}

        if (aux == -1)
        {
            gatheredLink.setStatus(-1); //socket timed out
            return null;
        }
        
        if (isStopped()) return null;
        
        Header contentEncodingHeader = httpMethod.getResponseHeader("Content-Encoding");
        Header contentTypeHeader = httpMethod.getResponseHeader("Content-Type");
        
        if (contentTypeHeader != null) 
        {
          // The charset stays set on the worker, and run then skips detecting it from the page.
          charset = extractCharset(contentTypeHeader.getValue());
        }
        
        // 0 = plain, 1 = gzip, 2 = deflate
        int contentEncoding = 0;
        
        // In fallback mode contentEncoding stays 0, so a compressed body is read raw.
        if (!gzipFallback)
        {
            if (contentEncodingHeader != null && contentEncodingHeader.getValue().equalsIgnoreCase("gzip"))
            {
            	contentEncoding = 1;
            }
            
            if (contentEncodingHeader != null && contentEncodingHeader.getValue().equalsIgnoreCase("deflate"))
            	contentEncoding = 2;
            
        }
        
        InputStream pageStream = getDecodedStream(httpMethod, contentEncoding);
        if (pageStream == null)
        {
            gatheredLink.setStatus(-1);
            return null;
        }

        // 3xx codes only set a status. The stream is still returned and the redirect page is
        // parsed.
        int code = httpMethod.getStatusCode();
        // 301 sets 5, 302 sets 6, and other codes from 300 to 305 set 2.
        if (code >= 300 && code <= 305)
        {
            if (code == HttpStatus.SC_MOVED_PERMANENTLY)
            {
                gatheredLink.setStatus(5);
            }
            else if (code == HttpStatus.SC_MOVED_TEMPORARILY)
            {
                gatheredLink.setStatus(6);
            }
            else
            {
                gatheredLink.setStatus(2);
            }
        }

        if (code >= 400)
        {
            // some error occurred while getting the page
            // if not already stopped, retry with stop for next try
            if (!gatheredLink.isStopped())
            {
                // Releases the pooled connection of the failed request before the retry opens a
                // new one on the same manager.
                abortAndClose(null);

                gatheredLink.stop();
                // Recurses once in the stopped (slash-stripped) form. The recursion ends only when
                // isStopped() returns true after stop(). The second failing answer falls into the
                // else branch.
                return openPageStream(urlStr);
            }
            else
            {
                // 404 and 410 set 0, 401 and 403 set 1, and 407 also clears the task manager's
                // results. Any other code of 400 or more returns null without setting a status
                // here.
                if (code == 404 || code == HttpStatus.SC_GONE)
                {
                    gatheredLink.setStatus(0);
                }
                // if access denied or not authorized
                if (code == HttpStatus.SC_FORBIDDEN || code == HttpStatus.SC_UNAUTHORIZED)
                {
                    gatheredLink.setStatus(1);
                }
                // if proxy problem
                if (httpMethod.getStatusCode() == 407)
                {
                    UserLogger.getInstance().log(2, Message.Arg(messages, "proxyauth"));
                    AbstractApplication.log(Level.SEVERE, Message.Arg(messages, "proxyauth"));
                    // stop downloading links in case of proxy problems
                    taskManager.clearResults();
                }

                return null;    // link failed, no further processing
            }
        }
        return pageStream;
    }

    /**
     * this method extract the charset from a content type value like : 
     *  text/html; charset=eucjp
     *  application/xhtml+xml;charset=euc-jp
     */
    private static String extractCharset(String contentTypeValue)
    {
      if (contentTypeValue == null)
        return null;
      
      String lowerStr = contentTypeValue.toLowerCase();
      int charsetPos = lowerStr.indexOf("charset");
      
      if (charsetPos == -1)
        return null;
      
      lowerStr = contentTypeValue.substring(charsetPos + "charset".length());
      int eqPos = lowerStr.indexOf('=');
      if (eqPos == -1)
        return null;
      lowerStr = lowerStr.substring(eqPos + 1);
      return lowerStr.trim();
    }
    
    public void run()
    {
    	boolean failed = true;
        pageBuffer = new ChunkedByteBuffer();

        byte[] tmp = new byte[readBufferSize]; //temporary read buffer

        // wait for paused projects
        int sleepFor = 10;
        int andAgain = 0;
        int limit = 500;
        while (taskManager.isPaused2() && !isStopped())
        {
            try
            {
                Thread.sleep(limit);
                andAgain ++;
                if (andAgain == sleepFor)
                {
                    andAgain = 0;
                    ProjectActions.refresh(null);  //just to update the graphics
                }
            } catch (InterruptedException panta)
            {
            	// nothing to do
            }
        }

        taskManager.onSpiderStarted(this);

        if (isStopped()) return;
        // a finished link that was not started only gets its ranks fetched
        if (!gatheredLink.isStarted() && gatheredLink.isFinished())
        {
        	int snoutMozRank = 0;
            // When forceLink is true, no rank lookup happens and snoutMozRank stays 0, which
            // counts as success.
            boolean forceLink = !DataGatherer.isRanking() && DataGatherer.isRankForNewUrls() && gatheredLink.isRecursive();
            if (!forceLink)
            	snoutMozRank = fetchPageRanksLocked();
            
            if (!gatheredLink.isCanceled())
            {
            	boolean bite;
	            // A nonzero code (-1) from the rank lookup marks the link as errored and reports
	            // it as failed, so an import can retry it.
	            if (snoutMozRank != 0)
	            {
	                gatheredLink.markPaused();
	                gatheredLink.markError();
	                bite = true;
	            }
	            else
	            {
	                gatheredLink.markPaused();
	                bite = false;
	            }
	            sleepFor = 10;
	            andAgain = 0;
	            limit = 500;
	            while (taskManager.isPaused2() && !isStopped())
	            {
	                try
	                {
	                    Thread.sleep(limit);
	                    andAgain ++;
	                    if (andAgain == sleepFor)
	                    {
	                        andAgain = 0;
	                        ProjectActions.refresh(null);  //just to update the graphics
	                    }
	                } catch (InterruptedException panta)
	                {
	                	// nothing to do
	                }
	            }

	            taskManager.onSpiderFinished(this, foundLinks, bite, linkCount, title);
	            return;
            }
        }

        // A started link fetches its start URL, any other link its own URL.
        String urlStr = WebUtils.GetConnectURLWithDomain(gatheredLink.isStarted() ? gatheredLink.getStartUrl() : gatheredLink.getParser().getUrl());

        // A URL with an illegal extension is never downloaded. Every target domain counts as
        // found, and it is reported as one link.
        boolean hasIllegalExt = WebUtils.HasIllegalExtension(urlStr);
        
        String referrerDomain = null;
        if (!gatheredLink.isStarted())
        {
          referrerDomain = gatheredLink.getParser().getDomainName();
          if (referrerDomain == null)
          {
            AbstractApplication.log(Level.INFO, "Run failed to retrieve referrer domain for gathered referrer URL: " + urlStr);
          }
        }

        fin://block to let java jump to the end easy
        {
            // The page is fetched only when isCanceled() returns true. Otherwise control goes
            // straight to the finish report with failed still true, unless the check after the
            // block clears it.
            if(!gatheredLink.isCanceled())
            	break fin;
            if (!hasIllegalExt)
            {
                try
                {
                    if (pageStream == null)
                        pageStream = openPageStream(urlStr);

                    while (!isStopped() && pageStream != null)
                    {
                        int ret = 0;
                        try
                        {
                            ret = readPage(pageStream, tmp);
                        } catch (Exception ioe)
                        {
                            if (ioe instanceof IOException)
                            {
                                // try to reopen a different non-gziped page stream.
                                if (ioe.getMessage().toLowerCase().indexOf("gzip") != -1)
                                {
                                    // set a flag that indicates this spider must use non-zipped streams
                                    // until a new operation is started
                                    gzipFallback = true;

                                    pageStream = openPageStream(urlStr);
                                    if (pageStream == null)
                                    {
                                        break fin;
                                    }

                                    ret = readPage(pageStream, tmp);
                                }
                                else
                                {
                                    throw ioe;
                                }
                            }
                            else
                            {
                                throw ioe; // rethrow real execption
                            }

                        }

                        // re open the pageStream using a non-gzipped stream
                        if (ret == 3)
                        {
                            // set a flag that indicates this spider must use non-zipped streams
                            // until a new operation is started
                            gzipFallback = true;

                            abortAndClose(pageStream);
                            pageStream = openPageStream(urlStr);
                            if (pageStream == null)
                            {
                                break fin;
                            }

                            ret = readPage(pageStream, tmp); //retry with the new pageStream                                                                
                        }

                        if (ret == 0) //finished reading page
                        {
                            // Closes the stream before decoding so the connection goes back to the
                            // pool while the page is parsed.
                            abortAndClose(pageStream);

                            if (isStopped()) break fin;
                            String charsetEncoding = null;

                            StringBuffer page = null;
                            // No charset came from the header, so the buffer is decoded twice. The
                            // first pass, as UTF-8, finds the charset declared in the page. The
                            // second pass uses it, and the result is kept in the charset field.
                            if (charset == null)
                            {
                                try
                                {
                                    page = decodeBuffer(pageBuffer, "UTF-8");
                                    charsetEncoding = WebUtils.GetCharsetFromPage(page);
                                    charset = charsetEncoding;
                                    page = decodeBuffer(pageBuffer, charsetEncoding);
                                }
                                catch(UnsupportedEncodingException uee)
                                {
                                    AbstractApplication.log(Level.FINE, Message.Arg(messages, "unenc", charset, urlStr), uee);
                                }

                            }
                            else
                            {
                                try
                                {
                                    page = decodeBuffer(pageBuffer, charset);
                                }
                                catch(UnsupportedEncodingException uee)
                                {
                                    AbstractApplication.log(Level.FINE, Message.Arg(messages, "unenc", charset, urlStr), uee);
                                    // A header charset the JVM does not support falls back to
                                    // UTF-8 instead of leaving page null.
                                    page = decodeBuffer(pageBuffer, "UTF-8");
                                }
                                 
                            }

                            if (isStopped()) break fin;

                            try
                            {
                                if (!gatheredLink.isStarted())
                                {
                                    gatheredLink.setDescription(WebUtils.GetMeta("description", page.toString()));
                                    gatheredLink.setAlias(WebUtils.GetMeta("keywords", page.toString()));
                                }
                                foundLinks = parseLinks(page);
                                // maybe the page has no extension at all, let's check it again without an extension.
                                if ((foundLinks == null || foundLinks.isEmpty()) && !gatheredLink.isStopped() && hasNoExtension(urlStr))
                                {
                                    gatheredLink.stop();

                                    abortAndClose(pageStream);
                                    pageStream = null;

                                    // Restarts the whole worker: pause wait, onSpiderStarted and a
                                    // fresh pageBuffer. The return keeps this call from reporting
                                    // onSpiderFinished a second time. It happens at most once,
                                    // because isStopped() is checked first.
                                    run(); // run again this spider
                                    return;
                                }
                                failed = false;
                            } catch (Throwable cuie)
                            {
                                AbstractApplication.log(Level.INFO, Message.Arg(messages, "step2.parse.fail", urlStr), cuie);
                                saveParseFailurePage(page.toString());
                            }

                            // Called whether parsing succeeded or threw, with the count of
                            // off-site links.
                            taskManager.onSpiderRetry(this, linkCount);
                            break fin;
                        }

                        if (ret == 1)
                        {
                            gatheredLink.setStatus(-1);
                            break fin;
                        }

                    }//stop
                } catch (MalformedURLException mue)
                {
                    gatheredLink.setRunning(false);
                    gatheredLink.setStatus(4);
                    AppLogger.logWithParameter(Level.INFO, "malq", urlStr, mue);
                }
                catch (CircularRedirectException cre)
                {
                    gatheredLink.setRunning(false);
                    gatheredLink.setStatus(2);
                    AppLogger.logWithParameter(Level.FINE, "conex", urlStr, cre);
                }
                catch (IOException ce)
                {
                    // The proxy is tested before the running flag is set from the result, so proxy
                    // failures and site failures end differently.
                    boolean testFail = ProxyValidator.testProxy(proxySettings, false);
                    gatheredLink.setRunning(!testFail);
                    gatheredLink.setStatus(-1);
                    AppLogger.logWithParameter(Level.FINE, "conex", urlStr, ce);
                }
                catch (Throwable cuie) //this throwable will go here only if something is wrong with us
                {
                	Level logLevel = Level.INFO;
                	if (cuie instanceof UnknownHostException || cuie instanceof NoRouteToHostException)
                    {
                    	logLevel = Level.FINE;
                    }
                    boolean testFail = ProxyValidator.testProxy(proxySettings, false);
                    gatheredLink.setRunning(!testFail);
                    gatheredLink.setStatus(4);
                    AppLogger.logWithParameter(logLevel, "unknown.spider", urlStr, cuie);
                }
            }//hasExt
            else
            {
                recordDomain(referrerDomain);
                // Stores the target-domain map itself, domain to set of paths, not a URLInfoHash
                // of links. Whatever consumes foundLinks gets both shapes.
                foundLinks = targetDomains; // all links are considered found since we're not really scanning them
                taskManager.onSpiderRetry(this, 1); /* count as one link */
                failed = false;
            }
        }//fin

        abortAndClose(pageStream);

        // && binds tighter than ||, so this reads isCaseSensitive() || (pageStream == null &&
        // !isRunning() && !hasIllegalExt). Either case clears the failure flag even when nothing
        // was parsed.
        if (gatheredLink.isCaseSensitive() || pageStream == null && !gatheredLink.isRunning() && !hasIllegalExt)
        {
            failed = false;
        }
        
        if (isStopped()) return;
        
        andAgain = 0;
        limit = 500;

        // Last pause wait before reporting. A stopped worker returns above without calling
        // onSpiderFinished.
        while (taskManager.isPaused2() && !isStopped())
        {
            try
            {
                Thread.sleep(limit);
                andAgain ++;
            } catch (InterruptedException panta)
            {
            	// nothing to do
            }
        }

        taskManager.onSpiderFinished(this, foundLinks, failed, //here is what we've got,
                                     linkCount, //how many links we've got
                                     title //and the page's title
                                     );
    }
    private void recordDomain(String referrerDomain)
    {
        if (referrerDomain == null) return;
        
        // addVisitedUrl returns false for a domain already recorded, so the tag lookup runs once
        // per domain.
        if (!taskManager.addVisitedUrl(referrerDomain)) return;
        try
        {
            // "-1" stays as the tag when the lookup returns null or throws.
            gatheredLink.setTag("-1");
            String realTag = null; 

        	realTag = URLUtils.getTagForDomain(referrerDomain);
        	if (realTag != null) gatheredLink.setTag(realTag);
        }
        catch (Exception e)
        {
        	AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns -1 when any lookup failed or the referrer domain is missing, and 0 otherwise. A
     * nice-to-search-engines setting adds a 10 s pause before the queries.
     */
    private int fetchPageRanks()
    {
        int returnCode = 0;
        if (taskManager.isNiceToSearchEngines())
            pauseBeforeRetry();

        byte pageRank = -1;
        int backlinkRank = -1;
        ProxySettings ps = proxySettings;
        String domain = gatheredLink.getParser().getUrl();
        
        // The mozRank result does not affect returnCode. A failure only leaves mozRank at -1,
        // which is stored in RankInfo below.
        fetchMozRank();

        try
        {
            if (ps.isEnabled())
                pageRank = (byte) ConnectionState.getPageRankChecker().getSiteRank(WebUtils.GetConnectURL(domain), true,
                                                           ps.getProxyHost(), ps.getProxyPort(),
                                                           ps.getProxyUser(),
                                                           ps.getProxyPassword(),
                                                           ps.getProxyDomain(), ps.isEnabled());
            else
                pageRank = (byte) ConnectionState.getPageRankChecker().getSiteRank(WebUtils.GetConnectURL(domain));
        }
        catch (AbstractMethodError jarError)
        {
            AbstractApplication.log(Level.SEVERE, Message.Arg(messages, "pr.jar.error"), jarError);
            returnCode = -1; // execute a retry if in an import
        }
        catch (Throwable anything)
        {
            AbstractApplication.log(Level.INFO, "Could not get pageranks", anything);
            returnCode = -1; // execute a retry if in an import            
        }
        
                
        gatheredLink.setRetryCount(pageRank);

        String referrerDomain = gatheredLink.getParser().getDomainName();       

        if (referrerDomain == null)
        {
          AbstractApplication.log(Level.INFO, "Get page ranks failed to get referrer domain for referrer url: " + domain);
          returnCode = -1;
        }

        // Domain ranks are looked up once per rank key. The RankInfo is stored even when the
        // lookups threw, so the -1 values are cached too.
        if (referrerDomain != null && taskManager.getRankInfo(gatheredLink.getLimit()) == null)
        {
            pageRank = -1;
            backlinkRank = -1;

            try
            {
            	if (ps.isEnabled())
                {
                    // The int result is cast to byte, so values outside -128..127 wrap.
                    pageRank = (byte) ConnectionState.getPageRankChecker().getSiteRank(referrerDomain, true,
                                                               ps.getProxyHost(), ps.getProxyPort(),
                                                               ps.getProxyUser(),
                                                               ps.getProxyPassword(),
                                                               ps.getProxyDomain(), ps.isEnabled());
                    backlinkRank = ConnectionState.getBacklinkChecker().getSiteRank(referrerDomain, true,
                                                              ps.getProxyHost(), ps.getProxyPort(),
                                                              ps.getProxyUser(),
                                                              ps.getProxyPassword(),
                                                              ps.getProxyDomain(), ps.isEnabled());
                }
                else
                {
                    pageRank = (byte) ConnectionState.getPageRankChecker().getSiteRank(referrerDomain);
                    backlinkRank = ConnectionState.getBacklinkChecker().getSiteRank(referrerDomain);
                }
            }
            catch (AbstractMethodError jarError)
            {
                AbstractApplication.log(Level.SEVERE, Message.Arg(Application.getResourceBundle(), "pr.jar.error"), jarError);
                returnCode = -1; // execute a retry if in an import
            }
            catch (Throwable anything)
            {
                AbstractApplication.log(Level.INFO, "Could not get pageranks", anything);
                returnCode = -1; // execute a retry if in an import
            }

            taskManager.putRankInfo(gatheredLink.getLimit(), new RankInfo(pageRank, backlinkRank, mozRank));
        }

        return returnCode;
    }

    private int fetchPageRanksLocked()
    {
    	int returnCode = 0;
    	// With ranking unavailable this returns 0, which callers treat as success.
    	if (ConnectionState.isRankingAvailable() == false)
    		return returnCode;
    	// get the proxy setting associated with this spider
    	Object internalLock = ProxySettings.getLock(proxySettings);
    	if (internalLock == null)
    		internalLock = lock;
    	// Holds the lock for the whole fetchPageRanks call, including its 10 s pause. Workers on
    	// the same proxy therefore query the rank services one after another.
    	synchronized (internalLock)
		{
    		returnCode = fetchPageRanks();
		}
    	
    	return returnCode;
    }

    /**
     * Fetch the mozRank of the gathered link
     */
    private int fetchMozRank()
    {
        int returnCode = 0;
        String id = Application.GetMozRankAccessID();
        String key = Application.GetMozRankSecretKey();
        // Blank credentials return -1 without any network call.
        if (id == null || key == null || id.trim().length() == 0 || key.trim().length() == 0)
        {
            Application.log(Level.INFO, "SEOMoz accessID or secretKey are empty");
            return -1;
        }

        ProxySettings ps = proxySettings;
        String domain = gatheredLink.getParser().getUrl();

        MozRankClient client = new MozRankClient(id, key, Application.GetMozRankOptions());
        
        try
		{
            MozRankResult res = client.fetch(domain, ps);
			if (res != null)
    		{
                // Overwrites the link status with the status reported by the rank service.
                gatheredLink.setStatus(res.getStatus());
    			mozRank = res.getMozRank(); 
    		}
		}
        catch (Throwable anything)
        {
            AbstractApplication.log(Level.INFO, "Could not get mozRank", anything);
            returnCode = -1; // execute a retry if in an import            
        }
        
       return returnCode;
    }
    
    private void saveParseFailurePage(String page)
    {
        // The name combines the hash of the parser text with the current time in milliseconds, so
        // repeated failures of one URL do not overwrite each other.
        File f = new File(Application.GetApplicationFolder(), "SpiderParseExceptionPage" + gatheredLink.getParser().toString().hashCode() + "-" + System.currentTimeMillis() + ".html");

        BufferedWriter writer = null;
        try
        {
            // FileWriter writes with the platform default charset.
            writer = new BufferedWriter(new FileWriter(f));
            writer.write(page);
        }
        catch(IOException ie)
        {
            AbstractApplication.log(Level.INFO, "Unable to save ParseException file", ie);
        }
        finally
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (IOException e)
            {
            	// no worries
            }
        }
    }

    public void resumeWork()
    {
        waiting = false;
    }

    public void setPaused(boolean b)
    {
        waiting = b;
    }

    public void cancel()
    {
        stopped = true;
    }

    /**
     * The id is gatheredLink.getLimit(). It appears in the log messages.
     */
    public Integer getWorkerId()
    {
        return gatheredLink.getLimit();
    }

    /**
     * Aborts, closes, then releases the connection, swallowing errors from the first two. run
     * calls it more than once for the same stream, and a null stream is accepted.
     */
    private void abortAndClose(InputStream stream)
    {
        try
        {
            if (httpMethod != null)
                httpMethod.abort();
        } catch (Exception cuie)
        {
        }

        try
        {
            if (stream != null)
                stream.close();
        } catch (IOException ioee)
        {
        }

        if (httpMethod != null)
        {
            httpMethod.releaseConnection();
        }
    }

    /**
     * Blocks while setPaused(true) is in effect. resume clears the flag.
     */
    private void waitWhileWaiting()
    {
        int sleepFor = 10;
        int zzz = 500; //microsleep

        int andAgain = 0;
        while (waiting)
        {
            try
            {
                Thread.sleep(zzz);
                andAgain ++;
                if (andAgain == sleepFor)
                {
                    andAgain = 0;
                    ProjectActions.refresh(null);  //just to update the graphics
                }
            } catch (InterruptedException panta)
            {
            	// nothing to do
            }
        }
    }

    private InputStream getDecodedStream(HttpMethod httpMethod, int mode) throws IOException
    {
        if (httpMethod == null) return null;
        InputStream pageStream = null;

        switch (mode)
        {
            case 1: // gzip
                // GZIPInputStream reads the gzip header in its constructor. A bad header therefore
                // throws here, out of openPageStream, not from readPage.
                pageStream = new GZIPInputStream(httpMethod.getResponseBodyAsStream());
                break;
            case 2: // deflate
                // Inflater(true) expects raw deflate data with no zlib header or checksum. A body
                // that starts with a zlib header is read with a wrapping Inflater.
                BufferedInputStream body = new BufferedInputStream(httpMethod.getResponseBodyAsStream());
                pageStream = new BufferedInputStream(new InflaterInputStream(body, new Inflater(!HttpUtils.hasZlibHeader(body))));
                break;
            default:
                pageStream = httpMethod.getResponseBodyAsStream();
        }

        return pageStream;
    }

    public DataGatherer2 getReferrer()
    {
        return gatheredLink;
    }

    /*
     * returns 0 when the page is read, 1 on error, 2 to continue reading and 3 to retry without compression
     */
    private int readPage(InputStream is, byte[] tmp)
    {
        int retries = 0;
        int read = 0;

        // A read of 0 bytes and a socket timeout both count as one attempt and wait out any pause.
        while (!isStopped() && read == 0 && retries < maxRetries) //not more than maxRetries attempts to read it
        {
            try
            {
                read = is.read(tmp, 0, tmp.length);
                if (read == 0)
                {
                    retries++;
                    waitWhileWaiting();
                }
            } catch (SocketTimeoutException tTmp)
            {
                retries++;
                waitWhileWaiting();
                AbstractApplication.log(Level.FINE, "socket read timeout (" + retries + ") for " + getWorkerId());
            }
            catch (IOException e)
            {
            	AbstractApplication.log(Level.FINE, "IOException: "+getWorkerId(), e);
            	
            	if (e.getMessage() != null && e.getMessage().indexOf("ZLIB") != -1)
                {
                    // 3 asks run to reopen the page with gzipFallback set and read it
                    // uncompressed.
                    return 3; //return with error for retry in case of the "Invalid ZLIB data format" on some pages
                }
            	return 1; //return with error and no retry
            }
        }

        // Reached only if every attempt read 0 bytes or timed out. With maxRetries 3, three such
        // reads give up with 1.
        if (retries >= maxRetries)
        {
            StringBuffer ret = new StringBuffer("Timeout/IOException: ");

            AbstractApplication.log(Level.FINE, ret.toString());
            return 1; //give up after the maximum number of attempts
        }

        // read is -1 at end of stream. An empty page still returns 0 and is parsed as empty.
        if (read < 0) //the end of page
        {
            if (pageBytesRead == 0) //nothing in it, abnormal case
                return 0;
            if (pageBytesRead != pageBufferLimit) //page is smaller than expected
            {
                // pageBufferLimit follows the real page size once the end of stream is reached.
                pageBufferLimit = pageBytesRead;
            }
            return 0;
        }
        try
        {
            pageBuffer.write(tmp, 0, read);
        } catch (Exception cuie)
        {
            AbstractApplication.log(Level.INFO, "Exception while reading page byte buffer for gathered referrer ID:"+getWorkerId(), cuie);
        }

        totalBytesRead += read;

        pageBytesRead += read;
        // Adds the bytes just read to the running total kept in taskManager's getThreadCount
        // value.
        taskManager.setThreadCount(read + taskManager.getThreadCount());

        // totalBytesRead is compared with the limit in bytes. Going past it sets status 3 and
        // returns 0, so the page read so far is still decoded and parsed.
        if(totalBytesRead > PerformancePrefs.getPageMaximumSizeBytes())
        {
        	gatheredLink.setStatus(3);
        	AbstractApplication.log(Level.FINE, "Page size of " + PerformancePrefs.getPageMaximumSizeBytes() + " KB exceeded by gahered url ID ="+getWorkerId());
            return 0;
        }
        else
        {
            return 2; //read and continue
        }
    }
    
    
    /**
     * This method parses all links from a webpage and returns a hash
     * of domains associated with that page and the links that were found on the page for each
     * of the domains.
     * @param page
     * @return hash with domains and corresponding links
     */
    
    protected URLInfoHash parseLinks(StringBuffer page) throws Throwable
    {
    	// Reset on every parse, so a rerun of run does not add to the previous counts.
    	linkCount = 0;
    	linkPosition = 0;
    	// extract the nofollow information for the page	
    	globalNoFollow = WebUtils.GetGlobalNoFollow(page);
    	// if the page is followed then ask the taskManager whether robots.txt disallows it
    	// all links on a nofollow page are marked as nofollow
        if (!globalNoFollow)
        {
        	DomainParser dp = gatheredLink.getParser();
        	String referrerDomain = dp.getDomainName();
        	if (taskManager != null)
        		globalNoFollow = taskManager.isDisallowedByRobots(referrerDomain, dp.getPath());
        }

        // extract the title from the webpage
    	Matcher mr = KeywordAnalyzerPatterns.TITLE_PATTERN.matcher(page);
    	if (mr.find())
    	{
    	    title = mr.group(1);
    	    if (title != null)
    	    {
    	        title = WebUtils.ReplaceHTMLSpecialEntities(title);
    	        title = title.replaceAll("\\s+", " "); //replace all white spaces with one space
    	    }
    	}

    	// Comments and scripts are removed before link matching, so links inside them are not
    	// counted.
    	String _page = WebUtils.RemoveCommentsAndScripts(page.toString());

        Matcher m = null;
        m = linkPattern.matcher(_page);

        URLInfoHash parsedLinks = new URLInfoHash();

        int pos = 0;
        // iterate through the links found
        while(m.find(pos))
        {
            String attributesBeforeHref = m.group(1);
            String hrefPart = m.group(2);
            // corner case links <a href><a href </a>
            pos = m.end() - 3;
            if(hrefPart == null || hrefPart.length() == 0)
                continue;
            // For a started link the page is only searched for its start URL. The first match sets
            // progress 2 and returns at once, and no links are collected.
            if (gatheredLink.isStarted())
            {
                boolean ret = LinkMatcher.isSameLink(hrefPart, gatheredLink.getBaseUrl(), gatheredLink.getStartUrl(), domainIndex);
                if(ret)
                {
                    gatheredLink.setProgress(2);
                    return parsedLinks; // do not parse any more links
                }
                else
                {
                    if (gatheredLink.getProgress() == 0)
                        gatheredLink.setProgress(1);
                }
            }
            else // do recursive checking for new links
            {
                    addLink(hrefPart, attributesBeforeHref, parsedLinks);
            }
        }
    	return parsedLinks;
    }
    
    
    /**
     * check if in the target list there are targets to froward the search to
     */
    private void checkTargetDomain()
    {
    	String referrerDomain = gatheredLink.getParser().getDomainName();
        // store here the domain alias (if it exists)
    	HashSet domAliases = domainIndex.getDomainAliases(referrerDomain);
    	// Matches when the referrer domain or one of its aliases is a key of targetDomains. The
    	// alias set may be null.
    	if(targetDomains.containsKey(referrerDomain))
        {
            targetMatched = true;
        }
        else if (domAliases != null)
        {
        	Iterator aliasIterator = domAliases.iterator();
        	while (aliasIterator.hasNext())
			{
        		String alias = (String) aliasIterator.next();
        		// we have a target domain that can be forwarded too
        		if (targetDomains.containsKey(alias))
                {
                    targetMatched = true;
                    break;
                }
			}
        }

    }
    
    /**
     * This method adds the link found in the page into a hash of url found in the page
     * @param hrefPart the href part of the link
     * @param attributesBeforeHref the attributes before the href of the link
     * @param hash the resulting hash table that groups by urls
     */
    private void addLink(String hrefPart, String attributesBeforeHref, URLInfoHash hash)
    {
    	// extract the Href from the pattern cuvered by the url (hrefPart = <a href="the href is here"> 
    	Matcher hrefMatcher = WebUtils.HREF_PATTERN.matcher(hrefPart);
	    String href = null;
	    if(hrefMatcher.find())
	    {
	        href = hrefMatcher.group(1); //get it from single quotes or...
	        if(href == null || href.length() == 0)
	            href = hrefMatcher.group(2); //...from double quotes
	    }
	    if (href == null || href.length() == 0)
	    	return;
    		
	    // cleanup the link in lowercase
	    String stripped = href.trim().toLowerCase();
	    stripped = stripped.replaceAll("\n+", "");
	    String referrerAnchorText = hrefPart.replaceAll("\\s+", " ");
	    // found a link - useful for statistics
	    if (!isOnsite(stripped))
        {
    		linkCount++;
        }
	    // Counts every link with an href, including relative ones dropped below, so a Link's
	    // position is its order among all hrefs on the page.
	    linkPosition++;
	    // a relative link is only followed when the referrer is a target domain
        if (!stripped.matches("\\w+://.*"))
        {
        	if (targetMatched == false)
        		return;
        	stripped = WebUtils.CombineURLandDomain(stripped, gatheredLink.getParser().getUrl());
        }

	    // match it against the domain evaluating all the targets
        DomainParser matchingURL = matchURL(stripped);
        // Links that match no target domain and path are dropped.
        if (matchingURL == null) return;
        // got it, evaluate the anchor text of the link against the string
        boolean hasImageAlt = false;
        String imageAlt = null;
        
        String l = referrerAnchorText.toLowerCase();
        if (l.indexOf("<img") != -1 || l.indexOf("<object") != -1)
        {
            hasImageAlt = true;
            Matcher a = imageAltPattern.matcher(referrerAnchorText);
            if (a.find())
            {
                imageAlt = a.group(1);
                if (imageAlt == null || imageAlt.length() == 0)
                    imageAlt = a.group(2);
            }
        }

        // now cut the obects
        int start2 = 0;
        int stop2 = 0;
        while ( (start2 = referrerAnchorText.toLowerCase().indexOf("<object")) != -1 && (stop2 = referrerAnchorText.toLowerCase().indexOf("</object>", start2)) != -1)
        {
            // 9 is the length of "</object>".
            referrerAnchorText = referrerAnchorText.substring(0, start2) + referrerAnchorText.substring(stop2 + 9);
        }

        String ss = referrerAnchorText.replaceAll("<.*?>", ""); //ss = text without html tags
                
        //here the anchor text is evaluated. knowing that the textPattern is just after the > of the tag
        //this will return the new string the is just after the > - this should be the anchor-text of the
        //link that had an <a> tag.
        Matcher textMatcher = textPattern.matcher(ss);
        String annt = "";
        if(textMatcher.find())
            annt = textMatcher.group(1).trim();
        // if the text is empty and we have an image
        boolean isImage = false;
        // The image alt text becomes the anchor text, and isImage is set, only when the link has
        // no text of its own.
        if (annt.length() == 0)
        {
            if (imageAlt != null && imageAlt.length() > 0)
                annt = imageAlt;
            isImage = hasImageAlt;
        }
        // the anchor text is unselected double spaces and html replaced
        annt = WebUtils.ReplaceHTMLSpecialEntities(annt);
        annt = annt.replaceAll("\\s+", " ").toLowerCase();

        boolean isNoFollow = false;
        // if the page has no global nofollow then search for links that are nofollowed
        if (globalNoFollow == false)
        	isNoFollow = hasNoFollow(ss, attributesBeforeHref);
        // get the list of links for the domain currently checked
	    ArrayList linksForDomain = (ArrayList)hash.get(matchingURL);
	    if (linksForDomain == null){
	    	linksForDomain = new ArrayList();
	    	hash.put(matchingURL, linksForDomain);
	    }
	    // The rank byte starts at -1, and the link is nofollow if either the page or the link
	    // itself says so.
	    linksForDomain.add(new Link(annt, isNoFollow || globalNoFollow, (byte)-1, isImage, linkPosition));
    }
    
	public String getPageTitle()
	{
		return title;
	}

	/**
	 * Otherwise called cross domain links
	 *  
	 * @return the number of links to external domains
	 */
	public int getLinkCount()
    {
        return linkCount;
    }
	
	private boolean isOnsite(String match)
	{
		if(match == null) return false;
		// Any link without a protocol counts as on-site.
		if(!match.matches("\\w+://.*")) //if it doesn't contain a protocol, it's a link to the same domain
			return true;
			
		String referrerDomain = gatheredLink.getParser().getDomainName();
        if (referrerDomain == null)
        {
          AbstractApplication.log(Level.INFO, "Check onsite link failed to retrieve referrer domain for gathered referrer URL ID: "+
                                getWorkerId() );
          return false;
        }
        
		// Plain substring test: the referrer domain appearing anywhere in the URL, the query
		// included, makes the link on-site.
		if(match.toLowerCase().indexOf(referrerDomain.toLowerCase())!=-1)
		{
			return true;
		}
		else
		{
			//check against aliases
			HashSet aliases = domainIndex.getAliasesFor(referrerDomain);
            if(aliases.contains(WebUtils.GetDomain(match).toLowerCase()))
			{
				return true;
			}
			else
				return false;
		}
	}
	
	
    /**
     * Returns null for a null charset. Every call copies the whole buffer into a new array.
     */
    private StringBuffer decodeBuffer(ChunkedByteBuffer pageBuffer, String charset) throws UnsupportedEncodingException
    {

        if (pageBuffer == null || charset == null)
            return null;

        ByteArrayInputStream input = new ByteArrayInputStream(pageBuffer.toByteArray());
        
        InputStreamReader contentReader = new InputStreamReader(input, charset);
        BufferedReader reader = new BufferedReader(contentReader, bufferSize); //put it on the original buffer size

        StringBuffer returnBuffer = new StringBuffer();
        char[] cb = new char[1024 * 4];

        try
        {
            int len = 0;
            while ((len = reader.read(cb, 0, cb.length)) != -1)
            {
                returnBuffer.append(cb, 0, len);
            }
        } catch (IOException cuie)
        {
        	AbstractApplication.log(Level.FINE, "Error reading byte array.", cuie);
        } finally
        {
            try
            {
                reader.close();
            } catch (IOException e)
            {
            	// nothing to do
            }
        }
        return returnBuffer;
    }

    /**
     * Function to determine if a URL matches the conditions of a target item.
     * @param url
     * @return The URL if the conditions are met, otherwise null.
     */
    private DomainParser matchURL(String url)
    {
    	// on fail it will try to add the target on the fly
    	return findMatchingURL(url, false);
    }
    
    /**
     * Tries the path as parsed, then the raw path with trailing slashes stripped. With no match,
     * the target may be auto-added once and matched again. autoAdded stops further recursion.
     */
    private DomainParser findMatchingURL(String url, boolean autoAdded)
    {
        if (targetDomains == null || url == null)
        	return null;
        DomainParser dp = null;
        // cut last slashes from the url
        String strippedUrl = WebUtils.StripLastSlashes(url);
        if (strippedUrl == null)
        {
            AbstractApplication.log(Level.FINE, "Spider worker started for " + getWorkerId() + " encountered a null URL after stripping the last slashes");
            return null;
        }
    	try
    	{
    		dp = new DomainParser(strippedUrl);
    	}
    	catch (MalformedURLException x)
    	{
            AbstractApplication.log(Level.FINE, "Spider worker started for " + getWorkerId() + " encountered a malformed URL during match :" + strippedUrl);
    	    return null;
    	}
    	
    	String inPath = dp.getPath();
    	
    	String inputDomain = dp.getDomainName();
        // find the alias of the inputDomain in the target domains
        inputDomain = findTargetDomain(inputDomain);
        if (inputDomain == null)
    		return null;

        // get the target paths for this input domain
        Set targetPaths = (Set)targetDomains.get(inputDomain);

        // find the targetPath
        TargetURLPath tup = findTargetPath(inPath, targetPaths);
        if(tup == null)
        {
    		inPath = WebUtils.StripLastSlashes(dp.getRawPath()); // get the path from this domain-parser with the last slashes stripped
    		tup = findTargetPath(inPath, targetPaths);
    	}
            
        if(tup != null)
        {
        	try
			{            	
            	// get it from the hash table or create it
            	return getCachedURL(inputDomain, tup.GetPath());
			}
        	catch (MalformedURLException e)
			{
				AbstractApplication.log(Level.INFO, "Match failed to parse URL for domain: " + inputDomain + " and path " + tup.GetPath()); 
			}
        }
        // it didn't match but see if this target should be added
        TargetDomain td = inputDomain == null ? null : taskManager.getProject().getStorage().getTargetDomainByName(inputDomain);
    	// auto add the links that did not pass until now
    	if (!autoAdded && td != null && shouldAutoAdd(td))
    	{
    	    // attempt to auto add the target URL
    		taskManager.addTargetUrl(inputDomain, inPath);
    		return findMatchingURL(url, true);
    	}
		return null;
    }
    
    /**
     * If the target domain does not say what to do - then rely on the project or global settings
     */
	private boolean shouldAutoAdd(TargetDomain td)
	{
		// 1 means never add and 2 means always. Any other value uses the project setting when
		// UseGlobalReportingSettings is false, else the global one. Both settings default to true.
		if (td.GetAutomaticAddition() == 1)
			return false;
		else if (td.GetAutomaticAddition() == 2)
			return true;
		// it was global setting so get it from the project
		ProjectStorage ss = taskManager.getProject().getStorage();
		if (ss.getBoolean("UseGlobalReportingSettings", true) == false && ss.getBoolean("AutomaticAddNewLinks", true) == true) return true;
		if (ss.getBoolean("UseGlobalReportingSettings", true) == true && Application.GetAutomaticallyAddNewLinks()) return true;
		return false;
	}

    /**
     * a cache for url's that the spider checks
     */
	private DomainParser getCachedURL(String targetDomain, String targetPath) throws MalformedURLException
	{
		DomainParser dp;
		if (urlCache == null)
		{
			urlCache = new Hashtable();
 		}
		// Tab-separated key. Reusing one DomainParser per domain and path gives URLInfoHash a
		// single key instance for it.
		String key = targetDomain + "\t" + targetPath;
		dp = (DomainParser)urlCache.get(key);
		if (dp != null) return dp;
		dp = new DomainParser(targetPath, targetDomain);
		urlCache.put(key, dp);
		return dp;
		
	}
    
    /**
     * Find a target domain that either matches the provided input or the domain alias
     * of the input index
     */
    private String findTargetDomain(String inputDomain)
    {
    	Iterator it = targetDomains.keySet().iterator();
		while (it.hasNext())
        {
			String targetDomain = (String) it.next();
			// check if this domain has an alias that is equal to the input domain
			HashSet aliases = domainIndex.getAliasesFor(targetDomain);
			
			// rule 1: It has aliases and one of them is the inputDomain right now
			if (aliases != null && aliases.contains(inputDomain))
			{
				// return the targetDomain 
				return targetDomain;
			}
			
			// rule 2: input domain equals target domain 
			if (targetDomain.equals(inputDomain))
			{
				return targetDomain;
			}
		}
		return null;
    }
    
    /**
     * Find the target URL path that matches the given path directly or through the aliases
     */
    private TargetURLPath findTargetPath(String effectivePath, Set targetPaths)
    {
    	Iterator rest = targetPaths.iterator();
        while (rest.hasNext())
        {
            TargetURLPath tup = (TargetURLPath)rest.next();
            
            //the target path without the ending slash
            String tp = WebUtils.StripLastSlashes(tup.GetPath()).toLowerCase();
            
            // try to find the targetPath by comparing it to any alias from the
            // added domain list
            HashSet allAliases = domainIndex.getAllAliases();
            // Matches when the path is any known alias and the target path is also any known
            // alias, not necessarily the same one. The first such target wins.
            if(allAliases != null && allAliases.contains(effectivePath.toLowerCase()) && 
            	( allAliases.contains(tup.GetPath().toLowerCase()) ||
            	  allAliases.contains(tp) 
            	) 
            	)
            {
                return tup;
            }
          
            // see if maybe they match right now
            if(tp.toLowerCase().equals(effectivePath.toLowerCase()))
                return tup;
        }
        return null;
    }
    
    
    private static boolean hasNoFollow(String anchorText, String fullLink)
    {
    	try
    	{
    		if (anchorText != null && WebUtils.StringContainsNoFollow(anchorText))
    			return true;
    		if (fullLink != null && WebUtils.StringContainsNoFollow(fullLink))
    			return true;
    	}
    	catch (Throwable e)
    	{
    		AbstractApplication.log(Level.INFO, "Could not extract nofollow", e);
    	}
    	return false;
    }



    /**
     * Lookup and insert scan all keys with equals(), so keys equal under DomainParser.equals
     * collide even when their hash codes differ. Each call is linear in the number of keys.
     */
    private class URLInfoHash extends HashMap
    {

        @Override
        public Object get(Object key){
            if (key == null) return null;
            ArrayList slava = null;
            
            Iterator s = keySet().iterator();
            while(s.hasNext())
            {
                Object o = s.next();
                // Only DomainParser keys are compared, so any other key type returns null.
                if(!(o instanceof DomainParser)) continue;
                DomainParser dp = (DomainParser)o;
                if(key.equals(dp))
                {
                    // found it, get the array
                    slava = (ArrayList)super.get(dp);
                    break;
                }
            }
            return slava;
        }
        
        /**
         * add the key-object value to the hashtable using the 
         * equals() method of the key
         */
        @Override
        public Object put(Object key, Object value)
        {
        	Iterator s = keySet().iterator();
            
            while(s.hasNext())
            {
                Object o = s.next();
                if(key.equals(o))
                {
                	// An equal key already present is kept, and only its value is replaced.
                	return super.put(o, value);
                }
            }
            return super.put(key, value);
        }
    }

    public int getMaxPages()
    {
        return 0;
    }
	public String getDomain()
    {
        return "";
    }
	public int getDepth()
    {
        return 0;
    }
	public ISearchEngine getSearchEngine()
    {
        return null;
    }
	public int getWorkerState()
    {
        return 0;
    }
    /**
     * Pauses the worker for ten seconds before querying the search engines.
     */    
    protected void pauseBeforeRetry()
    {
        // Waits 10 s in 200 ms steps and refreshes the view about every 2 s. The worker is
        // registered with addWorker for the length of the pause.
        long min = System.currentTimeMillis() + 10 * 1000;
	        
	    // notifies the app. manager that this spider is paused
        taskManager.addWorker(this); 
	        
        // now waits until the time is gone
	    int sleepFor = 10;
        int andAgain = 0;
        int limit = 200;
	    while(System.currentTimeMillis() < min && !isStopped())
	    {
	        try
	        {
	            Thread.sleep(limit);
	            andAgain ++;
	            if (andAgain == sleepFor)
            	{
                	ProjectActions.refresh(null);  //just to update the gfx
                	andAgain = 0;
            	}
	        } 
	        catch(InterruptedException ignored){}
	    }
	        
	    // notifies the app. manager that this spider is back in business
	    taskManager.removeWorker(this);
    }

    public ProxySettings getProxySettings()
    {
        return null;
    }

	private boolean isStopped()
	{
		return stopped;
	}
	
	private static boolean hasNoExtension(String urlStr)
	{
		String pt = WebUtils.GetURLWithoutDomain(urlStr);
		// True when the last '.' comes before the last '/': "/docs/page" and "/v1.2/page" give
		// true, "/docs/page.html" gives false. With neither character, both indexes are -1 and the
		// result is false.
		if (pt.lastIndexOf('.') < pt.lastIndexOf('/'))
			return true;
		return false;
	}  

}
