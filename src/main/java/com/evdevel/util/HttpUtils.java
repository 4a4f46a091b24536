/*
 * Static helpers that send HTTP requests through Commons HttpClient and turn the responses into
 * readers, streams, strings or status-and-body results. Each request method builds its own
 * MultiThreadedHttpConnectionManager and HttpClient, sets timeouts and a User-Agent, lets an
 * optional HttpAuthenticator act on the client and request, and then executes. The readPage and
 * openStream overloads fill in defaults and end in readPageWithMethodAndAgent or
 * executeGetWithRetries. fetchPage reads and decompresses the whole body itself, using
 * hasZlibHeader for deflate responses. decodeBuffer turns bytes already held in a ByteBuffer into
 * text.
 */
package com.evdevel.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

public class HttpUtils
{
  /**
   * Redirect limit for executeGetWithRetries, compared after each followed redirect.
   */
  private static int maxRedirects = 10;
  public static final int DEFAULT_BUFFER_SIZE = 4096;
  /**
   * Content-Encoding kinds chosen in fetchPage. ENCODING_PLAIN also covers a missing or
   * unrecognised encoding.
   */
  private static final int ENCODING_PLAIN = 0;
  private static final int ENCODING_GZIP = 1;
  private static final int ENCODING_DEFLATE = 2;

  /**
   * Passes a null method, so readPageWithMethodAndAgent builds a fresh GET, or a POST when
   * formParameters is non-null.
   */
  public static BufferedReader readPage(URL url, int timeout, int maxConnectionsPerHost, String charset, HttpAuthenticator authenticator, HashMap formParameters, String userAgent)
    throws HttpException, IOException
  {
    return readPageWithMethodAndAgent(url, timeout, maxConnectionsPerHost, charset, authenticator, formParameters, null, userAgent);
  }

  /**
   * Like readPage, but with a method supplied by the caller and a fixed browser User-Agent string.
   */
  public static BufferedReader readPageWithMethod(URL url, int timeout, int maxConnectionsPerHost, String charset, HttpAuthenticator authenticator, HashMap formParameters, HttpMethod method)
    throws HttpException, IOException
  {
    return readPageWithMethodAndAgent(url, timeout, maxConnectionsPerHost, charset, authenticator, formParameters, method, "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
  }

  /**
   * timeout is in milliseconds, applied to connect, socket read and pool wait.
   * maxConnectionsPerHost caps connections per host. A non-null formParameters turns the request
   * into a form POST. In that case a supplied method must be a PostMethod, or the cast throws
   * ClassCastException. The response is decoded as UTF-8 when charset is non-null, otherwise
   * with the platform default.
   */
  public static BufferedReader readPageWithMethodAndAgent(URL url, int timeout, int maxConnectionsPerHost, String charset, HttpAuthenticator authenticator, HashMap formParameters, HttpMethod method, String userAgent)
    throws HttpException, IOException
  {
    HttpMethod request = method;
    // A new manager on every call, so no connection is shared between calls. Stale checking tests
    // a pooled connection before it is reused.
    MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    connectionManager.getParams().setStaleCheckingEnabled(true);
    connectionManager.getParams().setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
    HttpClient client = new HttpClient(connectionManager);
    client.getParams().setSoTimeout(timeout);
    client.getParams().setConnectionManagerTimeout(timeout);
    client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
    // Only this branch turns redirect following on. The POST branch leaves the method's own
    // setting as it is.
    if (formParameters == null)
    {
      if (request == null)
        request = new GetMethod(url.toString());
      request.setFollowRedirects(true);
    }
    else
    {
      PostMethod post = null;
      if (request == null)
        post = new PostMethod(url.toString());
      else
        post = (PostMethod)request;
      // The form is encoded using charset by name, unlike response decoding, which only tests
      // charset for null.
      post.getParams().setParameter("http.protocol.content-charset", charset);
      Iterator iterator = formParameters.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        // Keys and values must be Strings, or the casts throw ClassCastException. Parameters are
        // added to any already present on a supplied PostMethod.
        post.addParameter((String)entry.getKey(), (String)entry.getValue());
      }
      request = post;
    }
    request.setRequestHeader(new Header("User-Agent", userAgent));
    if (authenticator != null)
      authenticator.authenticate(client, request);
    client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
    // The status is not checked, so an error page's body is returned like any other.
    client.executeMethod(request);
    return readerFromResponse(request, charset);
  }

  public static BufferedReader readPageSimple(URL url, int timeout, int maxConnectionsPerHost, String charset, HttpAuthenticator authenticator, String userAgent)
    throws HttpException, IOException
  {
    // A plain GET with no form parameters.
    return readPage(url, timeout, maxConnectionsPerHost, charset, authenticator, null, userAgent);
  }

  /** Whether a deflate body starts with a zlib header (else it is raw deflate data); the stream is left where it was. */
  public static boolean hasZlibHeader(BufferedInputStream in)
    throws IOException
  {
    // mark(2) lets the two peeked bytes be pushed back by reset, so the inflater later reads the
    // stream from its first byte.
    in.mark(2);
    int b0 = in.read();
    int b1 = in.read();
    in.reset();
    // The low four bits of the first byte must be 8 (deflate), and the two bytes read as a
    // big-endian number must be a multiple of 31. Example: 0x78 0x9C gives 30876 = 31 × 996, so
    // true. A stream shorter than two bytes gives false.
    return b0 != -1 && b1 != -1 && (b0 & 0x0F) == 8 && ((b0 << 8) | b1) % 31 == 0;
  }

  public static InputStream openStream(URL url, int timeout, HttpAuthenticator authenticator)
    throws Exception
  {
    // Default chain: no credentials, then port -1 (resolved from the URL) and 3 retries through
    // openStreamWithTimeout and openStreamWithRetries.
    return openStreamWithCredentials(url, timeout, authenticator, null, null);
  }

  public static InputStream openStreamWithCredentials(URL url, int timeout, HttpAuthenticator authenticator, String user, String password)
    throws Exception
  {
    return openStreamWithTimeout(url, timeout, authenticator, user, password, -1);
  }

  public static HttpMethod executeGet(URL url, int timeout, HttpAuthenticator authenticator, String user, String password, int port)
    throws Exception
  {
    // Defaults to 3 retries.
    return executeGetWithRetries(url, timeout, authenticator, user, password, port, 3);
  }

  /**
   * A port of -1 selects the URL's port, else 443 for https or 80 otherwise. retryCount is how
   * often a failed request is retried. The returned method still holds its connection and unread
   * body. The caller reads the body and releases the method. Any final status of 400 or above
   * throws instead.
   */
  public static HttpMethod executeGetWithRetries(URL url, int timeout, HttpAuthenticator authenticator, String user, String password, int port, int retryCount)
    throws Exception
  {
    GetMethod method = null;
    HttpClient client = null;
    MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    connectionManager.getParams().setStaleCheckingEnabled(true);
    // One connection per host. The redirect loop frees it before each new request.
    connectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
    client = new HttpClient(connectionManager);
    client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
    client.getParams().setSoTimeout(timeout);
    client.getParams().setConnectionManagerTimeout(timeout);
    client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
    // Retries a failed request up to retryCount times. false means a request that was already sent
    // in full is not retried.
    client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(retryCount, false));

    boolean https = false;
    if (url.getProtocol().equals("https"))
      https = true;
    if (port == -1)
      port = url.getPort();
    if (port == -1)
      if (https)
        port = 443;
      else
        port = 80;
    if (https)
    {
      // Registering replaces the JVM-wide https protocol that every HttpClient in the process
      // looks up, not just this client, and makes the adapter its socket factory.
      Protocol protocol = new Protocol("https", new SocketFactoryAdapter(), port);
      Protocol.registerProtocol("https", protocol);
      client.getHostConfiguration().setHost(url.getHost(), port, protocol);
      method = new GetMethod();
      // The request URI is the path and query. Host, port and protocol come from the host configuration set
      // above.
      method.setURI(new URI(url.getPath(), false));
      method.setQueryString(url.getQuery());
    }
    else
    {
      method = new GetMethod(url.toString());
      // Plain http keeps the full URL on the method and also pins the host configuration to the
      // resolved port.
      client.getHostConfiguration().setHost(url.getHost(), port);
    }
    // Credentials are installed only when both user and password are given. Their scope is this
    // host and port, in any realm.
    if ((user != null) && (password != null))
    {
      UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
      HttpState state = new HttpState();
      state.setCredentials(new AuthScope(url.getHost(), port, null), credentials);
      client.setState(state);
    }
    method.setFollowRedirects(true);
    Header userAgentHeader = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
    method.setRequestHeader(userAgentHeader);
    // Accept is sent only on this first request. Redirected requests below carry the User-Agent
    // but not Accept.
    method.setRequestHeader(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
    if (authenticator != null)
      authenticator.authenticate(client, method);
    int status = client.executeMethod(method);
    int redirects = 0;
    // Redirects are followed by hand for 301, 302, 303 and 307. A missing Location header, or one
    // with a null value, ends the loop, and that 3xx response is returned.
    while ((status == 301) || (status == 302) || (status == 303) || (status == 307))
    {
      Header locationHeader = method.getResponseHeader("location");
      if (locationHeader == null)
        break;
      String location = locationHeader.getValue();
      if (location == null)
        break;
      if (location.startsWith("/"))
        location = url.getProtocol() + "://" + url.getHost() + ":" + port + location;
      // Without this release, a same-host redirect would wait for the single pooled connection,
      // bounded by the connection manager timeout.
      method.releaseConnection();
      method = new GetMethod(location);
      // Redirected requests advertise gzip and deflate. The body handed back to the caller is not
      // decompressed here.
      method.setRequestHeader(new Header("accept-encoding", "gzip,deflate"));
      method.setRequestHeader(userAgentHeader);
      // The retry handler is set on each redirected method. The first request took it from the
      // client parameters.
      method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(retryCount, false));
      if (authenticator != null)
        authenticator.authenticate(client, method);
      client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
      status = client.executeMethod(method);
      // The check runs after each request, and the redirect count starts at 0 against a limit of
      // 10. At most 12 redirected requests are sent. When the limit is hit, the last 3xx response
      // is returned as is.
      if (redirects++ > maxRedirects)
        break;
    }
    // Any final status of 400 or above frees the connection and throws with the status text and
    // code, for example "Not Found 404". A 2xx, or a 3xx left when the loop ends, is returned.
    if (status >= 400)
    {
      String statusText = HttpStatus.getStatusText(status);
      method.releaseConnection();
      throw new Exception(statusText + " " + status);
    }
    return method;
  }

  public static InputStream openStreamWithRetries(URL url, int timeout, HttpAuthenticator authenticator, String user, String password, int port, int retryCount)
    throws Exception
  {
    // The caller owns the stream. The method behind it is not released here.
    return executeGetWithRetries(url, timeout, authenticator, user, password, port, retryCount).getResponseBodyAsStream();
  }

  public static InputStream openStreamWithTimeout(URL url, int timeout, HttpAuthenticator authenticator, String user, String password, int port)
    throws Exception
  {
    return openStreamWithRetries(url, timeout, authenticator, user, password, port, 3);
  }

  /**
   * connectTimeout bounds the connect and pool wait, and readTimeout bounds socket reads, both in
   * milliseconds. The body is read only when readBody is true and the status is below 400.
   * Otherwise the result carries a null body.
   */
  public static HttpResult fetchPage(URL url, int connectTimeout, int readTimeout, HttpAuthenticator authenticator, boolean readBody)
    throws Exception
  {
    HttpClient client = null;
    MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    connectionManager.getParams().setStaleCheckingEnabled(true);
    connectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
    client = new HttpClient(connectionManager);
    // The connect timeout covers connecting and waiting for a pooled connection. The read timeout
    // is set on both the manager and the client.
    client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeout);
    client.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
    client.getParams().setSoTimeout(readTimeout);
    client.getParams().setConnectionManagerTimeout(connectTimeout);
    // Zero retries, so a failed request is not repeated.
    client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
    GetMethod method = new GetMethod(url.toString());
    method.setFollowRedirects(true);
    Header userAgentHeader = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
    method.setRequestHeader(userAgentHeader);
    if (authenticator != null)
      authenticator.authenticate(client, method);
    client.executeMethod(method);
    int status = method.getStatusCode();
    if ((status < 400) && (readBody))
    {
      InputStreamReader streamReader = null;
      BufferedReader reader = null;
      StringBuffer text = new StringBuffer();
      String body;
      try
      {
        Header encodingHeader = method.getResponseHeader("Content-Encoding");
        int encoding = ENCODING_PLAIN;
        // Header values are matched as a whole, ignoring case. Any other value, such as "x-gzip",
        // is read as plain.
        if ((encodingHeader != null) && (encodingHeader.getValue().equalsIgnoreCase("gzip")))
          encoding = ENCODING_GZIP;
        if ((encodingHeader != null) && (encodingHeader.getValue().equalsIgnoreCase("deflate")))
          encoding = ENCODING_DEFLATE;
        InputStream bodyStream;
        switch (encoding)
        {
        case ENCODING_GZIP:
          bodyStream = new GZIPInputStream(method.getResponseBodyAsStream());
          break;
        case ENCODING_DEFLATE:
          // deflate bodies are read as zlib-wrapped or raw deflate data, as their first bytes tell
          BufferedInputStream rawBody = new BufferedInputStream(method.getResponseBodyAsStream());
          // Passing true when no zlib header is found makes the Inflater accept raw deflate data.
          bodyStream = new BufferedInputStream(new InflaterInputStream(rawBody, new Inflater(!hasZlibHeader(rawBody))));
          break;
        default:
          bodyStream = method.getResponseBodyAsStream();
          break;
        }

        // The body is always decoded as UTF-8, whatever charset the response declares.
        streamReader = new InputStreamReader(bodyStream, "UTF-8");
        reader = new BufferedReader(streamReader);
        String line = null;
        // readLine drops each line end and a \n is appended, so \r\n and \r become \n. A non-empty
        // body always ends in \n, and an empty body gives "".
        while ((line = reader.readLine()) != null)
        {
          text.append(line);
          text.append("\n");
        }
        body = text.toString();
        // abort drops the connection rather than returning it to the pool.
        method.abort();
      }
      finally
      {
        // Closing the reader also closes the decoding streams and the response body beneath them.
        if (reader != null)
          reader.close();
      }
      return new HttpResult(status, body);
    }
    // A status of 400 or above, or readBody false, skips the body entirely.
    method.abort();
    return new HttpResult(status, null);
  }

  /**
   * Returns null for a null method or a missing body. charset is only tested for null, and any
   * non-null value means UTF-8.
   */
  public static BufferedReader readerFromResponse(HttpMethod method, String charset)
    throws IOException
  {
    if (method == null)
      return null;
    InputStream body = method.getResponseBodyAsStream();
    if (body == null)
      return null;
    Reader reader = null;
    if (charset != null)
      reader = new InputStreamReader(body, "UTF-8");
    else
      reader = new InputStreamReader(body);
    return new BufferedReader(reader);
  }

  /**
   * Decodes the backing array of the buffer up to its position. The buffer
   * must be array-backed. bufferSize is the reader's buffer size and must be positive. A null buffer
   * or charset returns null.
   */
  public static StringBuffer decodeBuffer(ByteBuffer buffer, String charset, int bufferSize)
    throws IOException, UnsupportedEncodingException
  {
    if ((buffer == null) || (charset == null))
      return null;
    // Decodes bytes 0 to position-1 of the whole backing array, ignoring arrayOffset and limit.
    // Example: after 5 bytes are put, position is 5 and those 5 bytes are decoded. A flipped
    // buffer has position 0 and yields empty text.
    ByteArrayInputStream in = new ByteArrayInputStream(buffer.array(), 0, buffer.position());
    Reader reader = new InputStreamReader(in, charset);
    // bufferSize sizes only the BufferedReader's internal buffer. The 4096-char read chunk below
    // is independent of it.
    BufferedReader bufferedReader = new BufferedReader(reader, bufferSize);
    StringBuffer text = new StringBuffer();
    char[] chunk = new char[4096];
    try
    {
      int count = 0;
      while ((count = bufferedReader.read(chunk, 0, chunk.length)) != -1)
        text.append(chunk, 0, count);
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      // Errors from close are swallowed, so the caller sees the decoded text or the read error.
      if (bufferedReader != null)
        try
        {
          bufferedReader.close();
        }
        catch (IOException ignored)
        {
        }
    }
    return text;
  }

  /**
   * Holds the final status code and the body text. The body is null when fetchPage did not read
   * it.
   */
  public static class HttpResult
  {
    private String body;
    private int statusCode;

    public HttpResult(int statusCode, String body)
    {
      this.body = body;
      this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
      return this.statusCode;
    }

    public String getBody()
    {
      return this.body;
    }
  }
}
