/*
 * Fetches one referrer's page over HTTP on its own thread and collects the offsite links found in
 * it. The constructor starts the thread when a controller is given, and run() waits out any
 * controller pause before calling onLinkWorkerStarted. run() then opens the response with
 * openPageStream, appends chunks from readChunk into a growing byte buffer until the stream ends,
 * and decodes it with decodeBuffer, using the header charset or one read from the page. parseLinks
 * and addLink then build a de-duplicated list and a count of offsite links before the result goes
 * back through onLinkWorkerFinished. Outcomes are recorded on the referrer through setStatus and
 * setRunning, and the cancelled flag is checked between the steps.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.URLAliasManager;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppLogger;
import com.evdevel.util.DomainParser;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.SocketFactoryAdapter;
import com.evdevel.util.WebUtils;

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
import java.util.Random;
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

/**
 * Fetches the page of the referrer specified at construction and collects
 * its offsite links. Constructing a PageFetcher starts a new thread
 * immediately, which waits while the DataGatherer controller is paused and
 * then calls its onLinkWorkerStarted() method. After fetching and parsing,
 * onLinkWorkerFinished() is called on the DataGatherer.
 *
 */
public class PageFetcher extends BackgroundTask implements Gatherer {



	//keep track of how many bytes this PageFetcher has received
	private int bytesReceived = 0;

	/**
	 * Opened once in run(), reopened with decompression turned off after a gzip read error, and
	 * closed by closeConnection.
	 */
	private InputStream pageStream = null;

	private MultiThreadedHttpConnectionManager	connectionManager;

	private final DataGatherer2 referrer;

	/**
	 * When null, the constructor returns before start(), so run() never executes.
	 */
	private DataGatherer controller;

	protected volatile boolean cancelled;

	/**
	 * Holds the raw page bytes; its position is the number of bytes stored, which decodeBuffer
	 * reads up to.
	 */
	private ByteBuffer pageBuffer;

	protected volatile boolean paused;

	/**
	 * Initial capacity of pageBuffer, the step by which readChunk grows it, and the reader buffer
	 * size in decodeBuffer.
	 */
	private static final int PAGE_BUFFER_SIZE = 30 * 1024;

	private static final int READ_CHUNK_SIZE = 10 * 414;

	private ArrayList links;

	//default to calling connection.read() up to this many times
	private int maxRetries;
	private ResourceBundle bundle = Application.getResourceBundle();
	/**
	 * Reset to the actual byte count at end of stream when the two differ.
	 */
	private int expectedLength = PAGE_BUFFER_SIZE;
	private int pageBytes;
	/**
	 * Counts every link addLink does not skip, including duplicates and links that fail to parse,
	 * so it can exceed the size of links.
	 */
	private int offsiteLinkCount;
	private URLAliasManager project;
	private HttpMethod httpMethod;
	private int totalBytes;
	private String charset;

	/**
	 * Results of readChunk: NONE means end of stream, PENDING means it gave up after timeouts or
	 * an IOException, and DONE means a chunk was appended.
	 */
	private final int STATUS_NONE = 0;

	private final int STATUS_PENDING = 1;
    
	private final int STATUS_DONE = 2;



	protected Random random;

	/**
	 * Set after a gzip-related IOException so that the reopened stream is read without
	 * decompression.
	 */
	private boolean ignoreEncoding = false;

	/**
	 * Creaate a new PageFetcher object and begin fetching the page immediately
	 *
	 * following are the parameters:
	 *
	 * @param controller            - DataGatherer object
	 * @param manager               - HttpClient's MultiThreadedHttpConnectionManager
	 * @param maxRetries        	- Maximum number of read() call to perform, on the HTTP connection, before giving up
	 */
	public PageFetcher(DataGatherer controller,
			MultiThreadedHttpConnectionManager manager, int maxRetries, DataGatherer2 referrer, URLAliasManager project)
	{
		super();
		this.controller     = controller;
		this.connectionManager	    = manager;
		this.links          = new ArrayList();
		this.maxRetries     = maxRetries;
		this.referrer		= referrer;
		this.project = project;
		this.random	= new Random(System.currentTimeMillis());
		
		// Fetcher threads run at the lowest priority.
		setPriority(Thread.MIN_PRIORITY);
		
		ignoreEncoding = false;

		if (this.controller == null){
			return;
		}

		//start this thread
		start();
	}

	//opens an InputStream to the source URL.
	private InputStream openPageStream(String url) throws MalformedURLException, Exception {
		// A null result means failure to every caller; run() then leaves its fetch block.
		if (url == null) {
			return  null;
		}
		// The URL is encoded and rebuilt through java.net.URL, so a bad URL throws
		// MalformedURLException, which run() handles.
		String encodedUrl = new URL(WebUtils.EncodeURL(url)).toString();

		boolean ssl = false;
		if (encodedUrl.startsWith("https://")) {
			ssl = true;
		}
		HttpClient client = new HttpClient(connectionManager);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(
				Application.GetConnectionTimeout());
		client.getHttpConnectionManager().getParams().setSoTimeout(
				Application.GetReadTimeout());
		client.getParams().setSoTimeout(Application.GetReadTimeout());
		client.getParams().setConnectionManagerTimeout(
				Application.GetConnectionTimeout());

		// The host comes from the referrer's parser, not from url; without a host no request is
		// made.
		DomainParser parser = referrer.getParser();
		String host = parser.getHost();
		if (host == null) {
			AbstractApplication.log(Level.INFO, "Get URL InputStream failed to " +
			"get referrer domain for referrer URL: " + url);
			return null;
		}
		httpMethod = new GetMethod();
		// For https a protocol with a custom socket factory is registered process-wide on port
		// 443, and the request URI is the parser's host URL rather than the full encoded URL.
		if (ssl) {
			Protocol protocol = new Protocol("https",
					new SocketFactoryAdapter(), 443);
			Protocol.registerProtocol("https", protocol);
			client.getHostConfiguration().setHost(host, 443, protocol);
			httpMethod.setURI(new URI(parser.getHostUrl(), false));
		} else {
			httpMethod.setURI(new URI(encodedUrl, false));
		}

		httpMethod.setFollowRedirects(true);
		// The advertised encodings match the two decompression types that getResponseStream
		// handles.
		httpMethod.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
		Header userAgent = new Header("User-Agent",
		"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");

		httpMethod.setRequestHeader(userAgent);

		// The false flag tells HttpClient not to retry a request that was already sent.
		httpMethod.getParams().setParameter(
				HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(maxRetries, false));
		
		AbstractApplication.GetDefaultProxySettings().apply(client, httpMethod);

		int statusCode = -1;
		if (cancelled) {
			return null;
		}
		// Polls every 500 ms so that a paused controller holds back the request, while
		// cancellation still ends the wait.
		while (controller.isPaused2() && !cancelled) {
			try {
				sleep(500);
			} catch (InterruptedException e) {}
		}

		statusCode = client.executeMethod(httpMethod);
		if ( statusCode == -1) {
			referrer.setStatus(-1);
			return null;
		}
		if (cancelled) {
			return null;
		}
		Header contentEnc = httpMethod.getResponseHeader("Content-Encoding");
		Header contentType = httpMethod.getResponseHeader("Content-Type");
		if (contentType != null) {
			charset = extractCharset(contentType.getValue());

		}
		// 0 means plain, 1 means gzip and 2 means deflate; once ignoreEncoding is set, it always
		// stays 0.
		int decompressType = 0;
		if (!ignoreEncoding) {
			if (contentEnc != null && contentEnc.getValue().equalsIgnoreCase("gzip")) {
				decompressType = 1;
			}
			if (contentEnc != null && contentEnc.getValue().equalsIgnoreCase("deflate")) {
				decompressType = 2;
			}
		}
		InputStream responseStream = getResponseStream(httpMethod, decompressType);
		if (responseStream == null) {
			referrer.setStatus(-1);
			return null;
		}
		// Redirect statuses are only recorded and the stream is still returned: 301 becomes 5, 302
		// becomes 6, and 303 to 305 become 2.
		int status = httpMethod.getStatusCode();
		if ( status >= 300 && status <= 305) {
			if (status == 301) {
				referrer.setStatus(5);
			} else if (status == 302) {
				referrer.setStatus(6);
			} else {
				referrer.setStatus(2);
			}
		}
		// Any status of 400 or above returns null; 404 and 410 map to 0, 401 and 403 map to 1, and
		// 407 is reported to the user and clears the controller's results.
		if (status >= 400) {
			if (status == 404 || status == 410) {
				referrer.setStatus(0);
			}
			if (status == 403 || status == 401) {
				referrer.setStatus(1);
			}
			if (httpMethod.getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				UserLogger.getInstance().log(2, bundle.getString("proxyauth"));
				AbstractApplication.log(Level.SEVERE, bundle.getString("proxyauth"));
				controller.clearResults();
			}
			return null;
		}
		return responseStream;
	}

	/**
	 * Matches "charset" case-insensitively but keeps the original case: "text/html;
	 * Charset=ISO-8859-1" finds it at 11 and yields "ISO-8859-1". Anything after the value, such
	 * as further parameters, is kept as well.
	 */
	private static String extractCharset(String contentTypeHeader) {
		if (contentTypeHeader == null)
			return null;

		String lowerHeader = contentTypeHeader.toLowerCase();
		int charsetPos = lowerHeader.indexOf("charset");
		if (charsetPos == -1)
			return null;
		String afterCharset = contentTypeHeader.substring(charsetPos + "charset".length());
		int eqPos = afterCharset.indexOf('=');
		if (eqPos == -1)
			return null;
		afterCharset = afterCharset.substring(eqPos + 1).trim();
		return afterCharset;
	}

	@Override
	public void run() {
		// Left true only when the page could not be fetched and parsed; the cases that clear it
		// are set below.
		boolean needsSpidering = true;
		// A fresh buffer is used for each run; pageBytes, however, is a field that is not reset
		// here.
		pageBuffer = ByteBuffer.allocate(PAGE_BUFFER_SIZE);
		byte [] chunk = new byte[READ_CHUNK_SIZE]; //hold chunks as we read them into this array
		while (controller.isPaused2() && !cancelled) {
			try {
				sleep(500);
			} catch (InterruptedException e) {}
		}


		// Called only after the controller's pause ends, even if the fetcher was cancelled
		// meanwhile.
		controller.onLinkWorkerStarted(this);

		if (!cancelled){

			String file = referrer.getParser().getFullUrl();
			boolean fileExtension = WebUtils.HasIllegalExtension(file);
			DomainParser domain = referrer.getParser();
			// A missing host is only logged here; openPageStream returns null for it, which ends
			// the fetch.
			if (domain.getHost() == null) {
				AbstractApplication.log(Level.INFO, "Run failed to retrieve referrer domain for " +
				"gathered referrer URL: " + file);
			}

			// Every break fetch jumps past the reading code to the shared cleanup at
			// closeConnection below.
			fetch: {
				// URLs with an extension rejected by WebUtils are not downloaded; they report
				// progress of 1 and need no spidering.
				if (fileExtension) {
					controller.reportProgress(this, 1);
					needsSpidering = false;
				} else {
					try {
						if (pageStream == null) {
							pageStream = openPageStream(file);
						}
						int status = STATUS_NONE;
						// Loops while readChunk returns DONE, handles NONE inside, and falls out
						// on PENDING to the status -1 below.
						do {
							if (cancelled || pageStream == null) {
								break fetch;
							}
							try{
								status = readChunk(pageStream, chunk );
							} catch (Exception e) {
								//A gzip exception occur sometimes
								if (e instanceof IOException && e.getMessage().toLowerCase().indexOf("gzip") != -1) {
									// The stream is reopened without decompression and read again;
									// bytes already appended stay in pageBuffer.
									ignoreEncoding = true;
									pageStream = openPageStream(file);
									if (pageStream != null) {
										status = readChunk(pageStream, chunk );
									} else {
										break fetch;
									}
								} else {
									throw e;
								}
							}
							// At end of stream the connection is closed before the slower decoding
							// and parsing work.
							if (status == STATUS_NONE){	//end of input stream reached
								closeConnection(pageStream);
								StringBuffer in = null;
								if (cancelled) {
									break fetch;
								}
								// With no header charset, the page is decoded as UTF-8 to find a
								// declared charset and then decoded again with it.
								if (charset == null) {
									try {
										in = decodeBuffer(pageBuffer, "UTF-8");
										charset = WebUtils.GetCharsetFromPage(in);
										in = decodeBuffer(pageBuffer, charset);
									} catch (UnsupportedEncodingException e) {
										//Take the last results in this case.
										AbstractApplication.log(Level.FINE, Message.Arg(bundle, "unenc", 
												charset, file), e);
									}
								} else {
									// When the header charset is unsupported, the page is decoded
									// as UTF-8 instead.
									try {
										in = decodeBuffer(pageBuffer, charset);
									} catch (UnsupportedEncodingException e) {
										AbstractApplication.log(Level.FINE, Message.Arg(bundle, "unenc", 
												charset, file), e);
										in = decodeBuffer(pageBuffer, "UTF-8");
									}
								}
								//Here we have in an already decoded html page
								if (cancelled) {
									break fetch;
								}
								try {

									// needsSpidering is cleared only when parsing succeeds; a
									// parse failure is logged and the page text is saved to a
									// file.
									links = parseLinks( in );
									needsSpidering = false;
								} catch (Throwable e) {
									AbstractApplication.log(Level.INFO, Message.Arg
											(bundle, "step3.parse.fail", file), e);
									saveParseException(in.toString());
								}
								// Progress is reported with the offsite count even after a parse
								// failure, in which case the count covers only the links added
								// before the error.
								controller.reportProgress(this, offsiteLinkCount);
								break fetch;
							}
						} while (status != STATUS_PENDING);
						// Reached only when readChunk returned PENDING, meaning it timed out or
						// hit an IOException.
						referrer.setStatus(-1);
					}
					//URL to spider is malformed
					catch (java.net.MalformedURLException e){
						// Every exception path marks the referrer as running, which keeps
						// needsSpidering true in the check below.
						referrer.setRunning(true);
						AppLogger.logWithParameter(Level.INFO, "malq", file, e);
					}
					catch (CircularRedirectException e) {
						AppLogger.logWithParameter(Level.FINE, "conex", file, e);
						referrer.setRunning(true);
						referrer.setStatus(2);
					}
					catch (java.io.IOException e) {
						AppLogger.logWithParameter(Level.FINE, "conex", file, e);
						referrer.setRunning(true);
						referrer.setStatus(-1);
					}	
					catch  (Throwable e){

						// Unreachable or unknown hosts are logged at the lower FINE level.
						Level logLevel = Level.INFO;
						if (e instanceof UnknownHostException 
								|| e instanceof NoRouteToHostException) {
							logLevel = Level.FINE;
						} 
						referrer.setRunning(true);

						AppLogger.logWithParameter(logLevel, "unknown.spider", file, e );

					}
				}
			}

			// Called again to cover paths that left through break or an exception; closeConnection
			// ignores errors from abort and close.
			closeConnection(pageStream);

			// Spidering is skipped for case-sensitive referrers, or when no stream was opened, no
			// exception marked the referrer running, and the URL had no rejected extension.
			if (referrer.isCaseSensitive()
					|| (pageStream == null && !referrer.isRunning() && !fileExtension))

			{
				needsSpidering = false;
			}
		}
		// A cancelled fetcher never calls onLinkWorkerFinished; otherwise it waits out the
		// controller's pause first.
		if (!cancelled) {
			while (controller.isPaused2() && !cancelled) {
				try {
					sleep(500);
				} catch (InterruptedException e) {}
			}
			controller.onLinkWorkerFinished(this, links, needsSpidering, offsiteLinkCount );
		}

	}

	/**
	 * Overwrites one fixed file in the application folder on each parse failure.
	 */
	private void saveParseException(String input) {
		File path = new File(Application.GetApplicationFolder(),
				"SpiderParseExceptionPage.html");

		Writer w = null;
		try {
			w = new BufferedWriter(new FileWriter(path));
			w.write(input);
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Unable to save " +
					"ParseException file", e);
		} finally {
			try {
				if (w != null) {
					w.close();
				}
			} catch (IOException e1) {}
		}
	}

	/**
	 * paused is read only by waitWhilePaused, so it takes effect only between reads in readChunk.
	 */
	public void resumeWork(){
		paused = false;
	}

	public void setPaused(boolean paused){
		this.paused = paused;
	}

	/**
	 * Sleeps are not interrupted; the polling loops notice the flag within about 500 ms.
	 */
	public void cancel(){
		cancelled = true;
	}

	public Integer getWorkerId(){
		return referrer.getLimit();
	}

	//tries to abort the HTTP connection and closes the page input stream
	private void closeConnection(InputStream pageStream){
		try {
			if (httpMethod != null) {
				httpMethod.abort();
			}
		} catch (Exception e) {
		}
		try {
			if (pageStream != null) {
				pageStream.close();
			}
		} catch (java.io.IOException e) {}
		if (httpMethod != null) {
			httpMethod.releaseConnection();
		}
	}

	private void waitWhilePaused(){

		while (paused){
			try{
				sleep(500);
			}
			catch (InterruptedException e){}
		}
	}

	/**
	 * Wraps the response body according to decompressType; the returned stream is what readChunk
	 * reads.
	 */
	private InputStream getResponseStream(HttpMethod httpMethod, int decompressType) throws IOException {
		if (httpMethod == null) {
			return null;
		}
		InputStream returnStream = null;
		switch (decompressType) {
		case 1:
			returnStream = new GZIPInputStream(httpMethod.getResponseBodyAsStream());
			break;
		case 2:
			// Inflater(true) expects raw deflate data with no zlib header or checksum. A body
			// that starts with a zlib header is read with a wrapping Inflater.
			BufferedInputStream body = new BufferedInputStream(httpMethod.getResponseBodyAsStream());
			returnStream = new BufferedInputStream(new InflaterInputStream(
					body, new Inflater(!HttpUtils.hasZlibHeader(body))));
			break;

		default:
			returnStream = httpMethod.getResponseBodyAsStream();
			break;
		}
		return returnStream;
	}

	public DataGatherer2 getReferrer(){
		return referrer;
	}

	/**
	 * Reads until one read returns a non-zero count, timeouts reach maxRetries, or the fetcher is
	 * cancelled. With maxRetries of 3, three socket timeouts in a row give PENDING, and with
	 * maxRetries of 0 it returns PENDING without reading.
	 */
	private int readChunk(InputStream source, byte[] chunk) {
		int bytesRead = 0;
		int timeouts = 0;
		do {
			if (cancelled ||
					(bytesRead != 0 || timeouts >= maxRetries)) {
				break;
			}
			
			try {
				bytesRead = source.read(chunk, 0, chunk.length);
				if (bytesRead > 0) {
					bytesReceived += bytesRead;
				}

				if (bytesRead == 0){
					timeouts++;
					waitWhilePaused();
				}

			} catch (SocketTimeoutException e){
				timeouts++;
				waitWhilePaused();
				AbstractApplication.log(Level.FINE, "socket read timeout (" + timeouts + ") for " + getWorkerId());
			}
			catch (java.io.IOException e){
				AbstractApplication.log(Level.FINE, "IOException: " + getWorkerId(), e);
				return STATUS_PENDING;
			}
		}
		while  (true);
		if (timeouts >= maxRetries) {
			AbstractApplication.log(Level.FINE, "Timeout/IOException: ");
			return STATUS_PENDING;
		}

		// A read of -1 is end of stream, and the result is NONE whether or not any bytes were
		// read.
		if (bytesRead < 0 ) {
			if (pageBytes == 0) {
				return STATUS_NONE;
			}
			if (pageBytes != expectedLength) {
				
				expectedLength = pageBytes;
			}
			return STATUS_NONE;
		}

		//append this chunk to the end of all previuosly read bytes-----
		try {
			// Grows by one step, which is enough because a chunk is smaller than PAGE_BUFFER_SIZE.
			// For example, with capacity 30720, 28000 bytes stored and 4140 read, the buffer
			// becomes 61440 and the 28000 bytes are copied over.
			if (pageBuffer.array().length < (pageBytes + bytesRead)) {
				ByteBuffer newBuffer = ByteBuffer.allocate(pageBuffer.array().length + PAGE_BUFFER_SIZE);
				newBuffer.put(pageBuffer.array(), 0, pageBytes);
				pageBuffer = newBuffer;
			}
			pageBuffer.put(chunk, 0, bytesRead);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Exception while reading page byte buffer for gathered"
					+ " referrer ID:" + getWorkerId(), e);
		}

		totalBytes += bytesRead;
		pageBytes += bytesRead;
		// The read-modify-write is done under the controller's lock so that fetchers sharing the
		// controller do not lose each other's updates.
		synchronized (controller) {
			controller.setThreadCount(bytesRead + controller.getThreadCount());
		}
		return STATUS_DONE;
	}

	/**
	 * Each search restarts three characters before the end of the previous match, so matches can
	 * overlap by up to three characters.
	 */
	protected ArrayList parseLinks(StringBuffer page) throws Throwable {
		offsiteLinkCount = 0;
		String s = page.toString();
		Matcher m = null;
		
		//Here I made use of the linkPattern from SpiderWorker
		m = SpiderWorker.linkPattern.matcher( s );

		// We now have a Matcher to operate on the webpage browsed to earlier.
		ArrayList tempLinks = new ArrayList();

		int startPos = 0;
		while (m.find(startPos)) {
			String link = m.group(2);
			startPos = m.end() - 3;
			if (link != null && link.length() != 0) {
				addLink(link, tempLinks);
			}
		}
		return tempLinks;
	} 

	private void addLink(String link, ArrayList tempLinks) {
		//group 1 holds the url, group 2 is used when group 1 is empty
		Matcher m = WebUtils.LINK_URL_PATTERN.matcher(link);
		
		String url = null;
		if (m.find()) {
			url = m.group(1);
			if (url == null || url.length() == 0) {
				url = m.group(2);
			}
		}
		//check for proper url
		if (url == null || url.length() == 0)
			return;

		// Surrounding whitespace is trimmed and embedded newlines are removed before the URL is
		// checked.
		url = url.trim().replaceAll("\n+", "");
		if (isSkippableLink(url))
			return;
		offsiteLinkCount++;

		// making sure url is absolute and not relative or simple "ftp:" or "javascript:"
		if (!url.matches("\\w+://.*")) {
			return;
		}
		//converting the found link to pageurl
		DomainParser tempUrl = toPageUrl(url);
		if (tempUrl == null)
			return;

		// De-duplication relies on DomainParser's equals.
		if (!tempLinks.contains(tempUrl)){
			tempLinks.add(tempUrl);
		}

	}

	public int getLinkCount() {
		return offsiteLinkCount;
	}

	/**
	 * Returns true if url doesn't start with "\\w+://" or it contains the
	 * host of the gathered referrer URL or its domain is an alias of that
	 * host.
	 * 
	 * @param url url to check
	 * @return true if url doesn't start with "\\w+://" or it contains the
	 * host of the gathered referrer URL or its domain is an alias of that
	 * host.
	 */
	private boolean isSkippableLink(String url) {
		// A null URL, or a referrer without a host, counts as not skippable.
		if (url == null)
			return false;

		if (!url.matches("\\w+://.*")) {
			return true;
		}
		String mainHost = referrer.getParser().getHost();
		if (mainHost == null) {
			AbstractApplication.log(Level.INFO, "Check onsite link failed to " +
			"retrieve referrer domain for gathered referrer URL ID: " + getWorkerId());
			return false;
		}
		if (url.toLowerCase().indexOf(mainHost.toLowerCase()) != -1) {
			return true;
		}
		if (project.getAliasesFor(mainHost).contains(WebUtils.GetDomain(url).toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes only the bytes up to the buffer's position and returns null if the buffer or charset
	 * is null. An unknown charset throws from the InputStreamReader constructor, and a read error
	 * returns the text decoded so far.
	 */
	private StringBuffer decodeBuffer(ByteBuffer pageBuffer, String charset) throws UnsupportedEncodingException {
		if (pageBuffer == null || charset == null) {
			return null;
		}

		ByteArrayInputStream stream = new ByteArrayInputStream(pageBuffer.array(), 0, pageBuffer.position());
		InputStreamReader reader = null;
		reader = new InputStreamReader(stream, charset);
		BufferedReader bReader = new BufferedReader (reader, PAGE_BUFFER_SIZE);
		StringBuffer decodedBuffer = new StringBuffer();
		char [] bytesArray = new char[4096];
		try {
			int charsRead = -1;
			while ((charsRead = bReader.read(bytesArray, 0, bytesArray.length)) != -1) {
				decodedBuffer.append(bytesArray, 0, charsRead);
			}
		} catch (java.io.IOException e) {
			AbstractApplication.log(Level.FINE, "Error reading byte array.", e);	
			return decodedBuffer;
		} finally {
			try {
				bReader.close();
			} catch (IOException e) {
				//Should not reach here.
			}
		}

		return decodedBuffer;

	}

	/**
	 * Trailing slashes are stripped before parsing, and a URL that DomainParser rejects yields
	 * null.
	 */
	private DomainParser toPageUrl(String url) {
		if (url == null){
			return null;
		}
		DomainParser pUrl = null;
		url = WebUtils.StripLastSlashes(url);
		if (url == null)
		{
			AbstractApplication.log(Level.FINE, "Spider worker started for " + getWorkerId()
					+ " encountered a null URL after stripping the last slashes");
			return null;
		}
		try {
			pUrl = new DomainParser(url);
		} 
		catch (MalformedURLException e) {
			AbstractApplication.log(Level.FINE, "Spider worker started for " + getWorkerId()
					+ " encountered a malformed URL during match :" + url);
		}

		return pUrl;
	}

	/**
	 * These fixed answers satisfy Gatherer for a single-page fetch.
	 */
	public int getMaxPages() {
		return 100;
	}

	public String getDomain() {

		return "";
	}

	public int getDepth() {
		return 1;
	}

	public ISearchEngine getSearchEngine() {
		return null;
	}

	public int getWorkerState() {
		return 1;
	}

	/**
	 * Used to wait a random delay between pages.
	 *
	 */
	protected void waitRandomDelay() {
		long milis = System.currentTimeMillis();
		int delay = 0;
		if (controller.getPauseBetweenPages() != 0 || controller.getPauseBetweenPagesStart() != 0) {
			delay = randomInRange(controller.getPauseBetweenPagesStart(), controller.getPauseBetweenPages());
		}
		if (delay == 0 ) {
			return;
		}
		long startTime = milis + delay * 1000;
		controller.addWorker(this);
		while(System.currentTimeMillis() < startTime && !cancelled) {
			try {
				sleep(200);
			} catch (InterruptedException e) {}
		}
		controller.removeWorker(this);
	}



	/**
	 * The remainder is made non-negative and then shifted: for 2 to 5, nextInt() % 4 gives -3 to
	 * 3, its absolute value 0 to 3, and the result 2 to 5.
	 */
	private int randomInRange(int bottomRange, int upperRange) {
		int rand = random.nextInt() % (upperRange - bottomRange + 1);
		if (rand < 0) rand = -rand;
		return rand + bottomRange;
	}

	public ProxySettings getProxySettings() {
		return null;
	}
}
