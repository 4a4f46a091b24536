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

/**
 * Static helpers around Commons HttpClient. Each request method builds its own connection manager
 * and client, so no connection is shared between calls.
 */
public class HttpUtils
{
  private static int maxRedirects = 10;
  public static final int DEFAULT_BUFFER_SIZE = 4096;
  private static final int ENCODING_PLAIN = 0;
  private static final int ENCODING_GZIP = 1;
  private static final int ENCODING_DEFLATE = 2;

  public static BufferedReader readPage(URL paramURL, int paramInt1, int paramInt2, String paramString, HttpAuthenticator paramHttpAuthenticator, HashMap paramHashMap, String paramString1)
    throws HttpException, IOException
  {
    return readPageWithMethodAndAgent(paramURL, paramInt1, paramInt2, paramString, paramHttpAuthenticator, paramHashMap, null, paramString1);
  }

  public static BufferedReader readPageWithMethod(URL paramURL, int paramInt1, int paramInt2, String paramString, HttpAuthenticator paramHttpAuthenticator, HashMap paramHashMap, HttpMethod paramHttpMethod)
    throws HttpException, IOException
  {
    return readPageWithMethodAndAgent(paramURL, paramInt1, paramInt2, paramString, paramHttpAuthenticator, paramHashMap, paramHttpMethod, "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
  }

  /**
   * paramInt1 is the timeout in milliseconds, applied to connect, socket read and pool wait.
   * paramInt2 caps connections per host. A non-null paramHashMap turns the request into a form
   * POST. In that case a supplied method must be a PostMethod, or the cast throws
   * ClassCastException. The response is decoded as UTF-8 when paramString1 is non-null, otherwise
   * with the platform default.
   */
  public static BufferedReader readPageWithMethodAndAgent(URL paramURL, int paramInt1, int paramInt2, String paramString1, HttpAuthenticator paramHttpAuthenticator, HashMap paramHashMap, HttpMethod paramHttpMethod, String paramString2)
    throws HttpException, IOException
  {
    HttpMethod localObject1 = paramHttpMethod;
    MultiThreadedHttpConnectionManager localMultiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
    localMultiThreadedHttpConnectionManager.getParams().setStaleCheckingEnabled(true);
    localMultiThreadedHttpConnectionManager.getParams().setDefaultMaxConnectionsPerHost(paramInt2);
    HttpClient localHttpClient = new HttpClient(localMultiThreadedHttpConnectionManager);
    localHttpClient.getParams().setSoTimeout(paramInt1);
    localHttpClient.getParams().setConnectionManagerTimeout(paramInt1);
    localHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(paramInt1);
    if (paramHashMap == null)
    {
      if (localObject1 == null)
        localObject1 = new GetMethod(paramURL.toString());
      localObject1.setFollowRedirects(true);
    }
    else
    {
      PostMethod localPostMethod1 = null;
      if (localObject1 == null)
        localPostMethod1 = new PostMethod(paramURL.toString());
      else
        localPostMethod1 = (PostMethod)localObject1;
      // Sets the charset used to encode the form parameters in the request body.
      localPostMethod1.getParams().setParameter("http.protocol.content-charset", paramString1);
      Iterator localIterator = paramHashMap.entrySet().iterator();
      while (localIterator.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator.next();
        // Keys and values must be Strings, or the cast throws ClassCastException.
        localPostMethod1.addParameter((String)localEntry.getKey(), (String)localEntry.getValue());
      }
      localObject1 = localPostMethod1;
    }
    localObject1.setRequestHeader(new Header("User-Agent", paramString2));
    if (paramHttpAuthenticator != null)
      paramHttpAuthenticator.authenticate(localHttpClient, localObject1);
    localHttpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
    localHttpClient.executeMethod(localObject1);
    return readerFromResponse(localObject1, paramString1);
  }

  public static BufferedReader readPageSimple(URL paramURL, int paramInt1, int paramInt2, String paramString1, HttpAuthenticator paramHttpAuthenticator, String paramString2)
    throws HttpException, IOException
  {
    return readPage(paramURL, paramInt1, paramInt2, paramString1, paramHttpAuthenticator, null, paramString2);
  }

  /** Whether a deflate body starts with a zlib header (else it is raw deflate data); the stream is left where it was. */
  public static boolean hasZlibHeader(BufferedInputStream in)
    throws IOException
  {
    in.mark(2);
    int b0 = in.read();
    int b1 = in.read();
    in.reset();
    return b0 != -1 && b1 != -1 && (b0 & 0x0F) == 8 && ((b0 << 8) | b1) % 31 == 0;
  }

  public static InputStream openStream(URL paramURL, int paramInt, HttpAuthenticator paramHttpAuthenticator)
    throws Exception
  {
    return openStreamWithCredentials(paramURL, paramInt, paramHttpAuthenticator, null, null);
  }

  public static InputStream openStreamWithCredentials(URL paramURL, int paramInt, HttpAuthenticator paramHttpAuthenticator, String paramString1, String paramString2)
    throws Exception
  {
    return openStreamWithTimeout(paramURL, paramInt, paramHttpAuthenticator, paramString1, paramString2, -1);
  }

  public static HttpMethod executeGet(URL paramURL, int paramInt1, HttpAuthenticator paramHttpAuthenticator, String paramString1, String paramString2, int paramInt2)
    throws Exception
  {
    return executeGetWithRetries(paramURL, paramInt1, paramHttpAuthenticator, paramString1, paramString2, paramInt2, 3);
  }

  /**
   * paramInt2 is the port, and -1 selects the URL's port, else 443 for https or 80 otherwise. paramInt3 is the retry
   * count. The returned method still holds its connection and unread body. The caller reads the
   * body and releases the method. Any final status of 400 or above throws instead.
   */
  public static HttpMethod executeGetWithRetries(URL paramURL, int paramInt1, HttpAuthenticator paramHttpAuthenticator, String paramString1, String paramString2, int paramInt2, int paramInt3)
    throws Exception
  {
    GetMethod localGetMethod = null;
    HttpClient localHttpClient = null;
    MultiThreadedHttpConnectionManager localMultiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
    localMultiThreadedHttpConnectionManager.getParams().setStaleCheckingEnabled(true);
    localMultiThreadedHttpConnectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
    localHttpClient = new HttpClient(localMultiThreadedHttpConnectionManager);
    localHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(paramInt1);
    localHttpClient.getParams().setSoTimeout(paramInt1);
    localHttpClient.getParams().setConnectionManagerTimeout(paramInt1);
    localHttpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
    // With false, a request whose body was already sent is not retried.
    localHttpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(paramInt3, false));

    boolean bool = false;
    if (paramURL.getProtocol().equals("https"))
      bool = true;
    if (paramInt2 == -1)
      paramInt2 = paramURL.getPort();
    if (paramInt2 == -1)
      if (bool)
        paramInt2 = 443;
      else
        paramInt2 = 80;
    if (bool)
    {
      // registerProtocol replaces the "https" handler for every HttpClient in the JVM, not just
      // this one.
      Protocol localProtocol = new Protocol("https", new SocketFactoryAdapter(), paramInt2);
      Protocol.registerProtocol("https", localProtocol);
      localHttpClient.getHostConfiguration().setHost(paramURL.getHost(), paramInt2, localProtocol);
      localGetMethod = new GetMethod();
      // The request URI is the path and query. Host, port and protocol come from the host configuration set
      // above.
      localGetMethod.setURI(new URI(paramURL.getPath(), false));
      localGetMethod.setQueryString(paramURL.getQuery());
    }
    else
    {
      localGetMethod = new GetMethod(paramURL.toString());
      localHttpClient.getHostConfiguration().setHost(paramURL.getHost(), paramInt2);
    }
    // Credentials are set only when both user and password are given. They are scoped to this host
    // and port for any realm.
    if ((paramString1 != null) && (paramString2 != null))
    {
      UsernamePasswordCredentials localUsernamePasswordCredentials = new UsernamePasswordCredentials(paramString1, paramString2);
      HttpState localHttpState = new HttpState();
      localHttpState.setCredentials(new AuthScope(paramURL.getHost(), paramInt2, null), localUsernamePasswordCredentials);
      localHttpClient.setState(localHttpState);
    }
    localGetMethod.setFollowRedirects(true);
    Header localHeader = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
    localGetMethod.setRequestHeader(localHeader);
    localGetMethod.setRequestHeader(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
    if (paramHttpAuthenticator != null)
      paramHttpAuthenticator.authenticate(localHttpClient, localGetMethod);
    int i = localHttpClient.executeMethod(localGetMethod);
    int j = 0;
    // Redirects are followed by hand for 301, 302, 303 and 307. The loop stops when the Location
    // header is missing.
    while ((i == 301) || (i == 302) || (i == 303) || (i == 307))
    {
      Header localHeader1 = localGetMethod.getResponseHeader("location");
      if (localHeader1 == null)
        break;
      String str = localHeader1.getValue();
      if (str == null)
        break;
      if (str.startsWith("/"))
        str = paramURL.getProtocol() + "://" + paramURL.getHost() + ":" + paramInt2 + str;
      localGetMethod.releaseConnection();
      localGetMethod = new GetMethod(str);
      // Redirected requests ask for gzip or deflate and omit the Accept header. The body the
      // caller gets may therefore be compressed.
      localGetMethod.setRequestHeader(new Header("accept-encoding", "gzip,deflate"));
      localGetMethod.setRequestHeader(localHeader);
      localGetMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(paramInt3, false));
      if (paramHttpAuthenticator != null)
        paramHttpAuthenticator.authenticate(localHttpClient, localGetMethod);
      localHttpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
      i = localHttpClient.executeMethod(localGetMethod);
      // The check runs after each request, and j starts at 0 against a limit of 10. At most 12
      // redirected requests are sent. When the limit is hit, the last 3xx response is returned as
      // is.
      if (j++ > maxRedirects)
        break;
    }
    // The exception message is the status text followed by the code, for example "Not Found 404".
    if (i >= 400)
    {
      String str1 = HttpStatus.getStatusText(i);
      localGetMethod.releaseConnection();
      throw new Exception(str1 + " " + i);
    }
    return localGetMethod;
  }

  public static InputStream openStreamWithRetries(URL paramURL, int paramInt1, HttpAuthenticator paramHttpAuthenticator, String paramString1, String paramString2, int paramInt2, int paramInt3)
    throws Exception
  {
    return executeGetWithRetries(paramURL, paramInt1, paramHttpAuthenticator, paramString1, paramString2, paramInt2, paramInt3).getResponseBodyAsStream();
  }

  public static InputStream openStreamWithTimeout(URL paramURL, int paramInt1, HttpAuthenticator paramHttpAuthenticator, String paramString1, String paramString2, int paramInt2)
    throws Exception
  {
    return openStreamWithRetries(paramURL, paramInt1, paramHttpAuthenticator, paramString1, paramString2, paramInt2, 3);
  }

  /**
   * paramInt1 bounds the connect and pool wait, and paramInt2 bounds socket reads, both in
   * milliseconds. The body is read only when paramBoolean is true and the status is below 400.
   * Otherwise the result carries a null body.
   */
  public static HttpResult fetchPage(URL paramURL, int paramInt1, int paramInt2, HttpAuthenticator paramHttpAuthenticator, boolean paramBoolean)
    throws Exception
  {
    HttpClient localHttpClient = null;
    MultiThreadedHttpConnectionManager localMultiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
    localMultiThreadedHttpConnectionManager.getParams().setStaleCheckingEnabled(true);
    localMultiThreadedHttpConnectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
    localHttpClient = new HttpClient(localMultiThreadedHttpConnectionManager);
    localHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(paramInt1);
    localHttpClient.getHttpConnectionManager().getParams().setSoTimeout(paramInt2);
    localHttpClient.getParams().setSoTimeout(paramInt2);
    localHttpClient.getParams().setConnectionManagerTimeout(paramInt1);
    // A retry count of 0 means a failed request is never repeated.
    localHttpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
    GetMethod localGetMethod = new GetMethod(paramURL.toString());
    localGetMethod.setFollowRedirects(true);
    Header localHeader1 = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
    localGetMethod.setRequestHeader(localHeader1);
    if (paramHttpAuthenticator != null)
      paramHttpAuthenticator.authenticate(localHttpClient, localGetMethod);
    localHttpClient.executeMethod(localGetMethod);
    int i = localGetMethod.getStatusCode();
    if ((i < 400) && (paramBoolean))
    {
      InputStreamReader localInputStreamReader = null;
      BufferedReader localBufferedReader = null;
      StringBuffer localStringBuffer = new StringBuffer();
      String localObject3;
      try
      {
        Header localHeader2 = localGetMethod.getResponseHeader("Content-Encoding");
        int j = 0;
        // The whole header value is compared without regard to case. A list such as "gzip,
        // deflate" matches neither and is read as plain.
        if ((localHeader2 != null) && (localHeader2.getValue().equalsIgnoreCase("gzip")))
          j = 1;
        if ((localHeader2 != null) && (localHeader2.getValue().equalsIgnoreCase("deflate")))
          j = 2;
        InputStream localInputStream;
        // Cases 0, 1 and 2 correspond to ENCODING_PLAIN, ENCODING_GZIP and ENCODING_DEFLATE.
        switch (j)
        {
        case 1:
          localInputStream = new GZIPInputStream(localGetMethod.getResponseBodyAsStream());
          break;
        case 2:
          // deflate bodies are read as zlib-wrapped or raw deflate data, as their first bytes tell
          BufferedInputStream localBody = new BufferedInputStream(localGetMethod.getResponseBodyAsStream());
          localInputStream = new BufferedInputStream(new InflaterInputStream(localBody, new Inflater(!hasZlibHeader(localBody))));
          break;
        default:
          localInputStream = localGetMethod.getResponseBodyAsStream();
          break;
        }

        // The body is always decoded as UTF-8, whatever charset the response declares. Each line
        // is rejoined with "\n", so "a\r\nb" becomes "a\nb\n".
        localInputStreamReader = new InputStreamReader(localInputStream, "UTF-8");
        localBufferedReader = new BufferedReader(localInputStreamReader);
        String str = null;
        while ((str = localBufferedReader.readLine()) != null)
        {
          localStringBuffer.append(str);
          localStringBuffer.append("\n");
        }
        localObject3 = localStringBuffer.toString();
        // abort drops the connection instead of returning it to the pool. The pool belongs to this
        // call and is not reused.
        localGetMethod.abort();
      }
      finally
      {
        if (localBufferedReader != null)
          localBufferedReader.close();
      }
      return new HttpResult(i, localObject3);
    }
    localGetMethod.abort();
    return new HttpResult(i, null);
  }

  /**
   * Returns null for a null method or a missing body. paramString is only tested for null, and any
   * non-null value means UTF-8.
   */
  public static BufferedReader readerFromResponse(HttpMethod paramHttpMethod, String paramString)
    throws IOException
  {
    if (paramHttpMethod == null)
      return null;
    InputStream localInputStream = paramHttpMethod.getResponseBodyAsStream();
    if (localInputStream == null)
      return null;
    Reader localObject = null;
    if (paramString != null)
      localObject = new InputStreamReader(localInputStream, "UTF-8");
    else
      localObject = new InputStreamReader(localInputStream);
    return new BufferedReader(localObject);
  }

  /**
   * Decodes the backing array of the buffer up to its position. The buffer
   * must be array-backed. paramInt is the reader's buffer size and must be positive. A null buffer
   * or charset returns null.
   */
  public static StringBuffer decodeBuffer(ByteBuffer paramByteBuffer, String paramString, int paramInt)
    throws IOException, UnsupportedEncodingException
  {
    if ((paramByteBuffer == null) || (paramString == null))
      return null;
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramByteBuffer.array(), 0, paramByteBuffer.position());
    Reader localReader = new InputStreamReader(localByteArrayInputStream, paramString);
    BufferedReader localBufferedReader = new BufferedReader(localReader, paramInt);
    StringBuffer localStringBuffer = new StringBuffer();
    char[] arrayOfChar = new char[4096];
    try
    {
      int i = 0;
      while ((i = localBufferedReader.read(arrayOfChar, 0, arrayOfChar.length)) != -1)
        localStringBuffer.append(arrayOfChar, 0, i);
    }
    catch (IOException localIOException)
    {
      throw localIOException;
    }
    finally
    {
      if (localBufferedReader != null)
        try
        {
          // A failure while closing is ignored, so it cannot hide the result or an earlier read
          // error.
          localBufferedReader.close();
        }
        catch (IOException localIOException2)
        {
        }
    }
    return localStringBuffer;
  }

  /**
   * Status code with an optional body. The body is null when it was not requested or the status
   * was 400 or above.
   */
  public static class HttpResult
  {
    private String body;
    private int statusCode;

    public HttpResult(int paramInt, String paramString)
    {
      this.body = paramString;
      this.statusCode = paramInt;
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
