package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.HttpAuthenticator;
import com.evdevel.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Crawls level by level, collecting page titles and meta keywords into one set and problems into
 * an error list. Each fetch stores its decoded text in pageContent, which processPage and
 * collectLinks then read.
 */
public class WebsiteCrawler 
{
  // Page Content retrieval variables.   
  private boolean throttle;
  private int delaySeconds;
  private int pageLimit;
  private HttpAuthenticator settings;
  
  // The monitor is used to abort processing if requested.
  private ImportMonitor monitor;

  // Logging variables.
  private ResourceBundle bundle;
  private Logger logger;

  // Content Parsing variables.
  private HashSet keywords = new HashSet();
  private HashSet nextUrls = new HashSet();
  private Vector errors = new Vector();
  private String pageContent = null;
  /**
   * This counter belongs to this crawler instance.
   */
  private int keywordCount;
  private int maxDepth;
  private int currentDepth;
  private String lastMessage;
  private boolean firstRequest;

  // Import parse modes.
  public static final int SCAN_ALL = 0; // page meta.keywords tag and <title></title> tag content.
  public static final int SCAN_TITLE = 1; // page <title></title> tag content only.
  public static final int SCAN_KEYWORDS = 2; // page meta.keywords tag only.
  
  // Messages.
  private static final String MSG_URL_NOT_FOUND = "urlimport.notfound.specifiedurl";
  private static final String MSG_CURRENT_PAGE = "website.currentpage";
  private static final String MSG_PARSING_INFO = "website.parsing.info";
  private static final String MSG_KEYWORD_NOT_FOUND = "keyimport.notfound.specifiedurl";
  private static final String MSG_CANNOT_CONNECT = "url.cannotconnect";
  private static final String MSG_IMPORT_ERROR = "url.import.error";
 
  // The size for the buffer being used to get the page content.
  private static final int BUFFER_SIZE = 30 * 1024; // 30K

  // The amount of bytes to read from the input stream at a time.
  private static final int READ_CHUNK_SIZE = 4140;
  
  // Number of failed reads of a chunk before giving up.
  public static final int MAX_READ_ATTEMPTS = 3;

  // These values will be returned when reading the page in chunks. 
  public static final int RESULT_COMPLETE = 0;
  public static final int RESULT_LIMIT_EXCEEDED = 1;
  
  // Message logged when reading the page fails.
  private static String ioErrorMessage;

  private static final String KEYWORD_SEPARATOR = ",";
  
  public WebsiteCrawler(ImportMonitor monitor, ResourceBundle bundle, 
      Logger logger, boolean throttle, int delaySeconds, 
      HttpAuthenticator settings, int pageLimit)
  {
    this.monitor = monitor;
    this.bundle = bundle;
    this.logger = logger;
    this.throttle = throttle;
    this.delaySeconds = delaySeconds;
    this.settings = settings;
    this.pageLimit = pageLimit;
    // The message field is static, so the most recently constructed crawler's bundle supplies it
    // for every instance.
    WebsiteCrawler.ioErrorMessage = Message.Arg(this.bundle, "io.exception");
  }
 
  /**
   * Crawls the website starting at the given URL down to the given depth,
   * collecting the keywords of each page visited.
   * @param url
   */
  public void crawl(String url, int url_dept, int parse_mode)
  {
    pageContent = url; 
    maxDepth = url_dept;
    lastMessage = null;
    // The first fetch of each crawl is never throttled.
    firstRequest = true;
            
    // A negative depth means there is nothing to crawl.
    if(maxDepth < 0)
        return;
    
    // With maxDepth 0 only the start URL is fetched and no links are collected. With 1, the links
    // found on the start page form a second level.
    currentDepth = 0;

    // Only errors are reset per crawl. The keywords set keeps growing across crawl calls.
    if (errors.size() > 0)
        errors.clear();        
    
    // Used to monitor the URLs that need to be processed.
    HashSet currentUrls = new HashSet();
    
    // This will be used to keep track of what URLs were
    // processed for the current level. The nextUrls Collection
    // will be used during the next pass to do the same for
    // the links parsed at the current level.
    HashSet currentlyImported = new HashSet();
                        
    String currentUrl = null;
    
    currentUrls.add(url);
            
    // Start at level 0 -- parse the url passed as the parameter
    // and go down all the way to the maxDepth level by picking up URLs 
    // in each level that match the original url's domain.
    while(currentDepth <= maxDepth)
    {
      if(monitor.isAborted())
        break; // The user aborted the import process, just quit.
      
      // Process the links saved from the previous visited URL
      // or the one passed as the first parameter of the method.            
      for(Iterator i = currentUrls.iterator(); i.hasNext() ;)
      {
        currentUrl = (String) i.next();
          
        currentUrl = normalizeUrl(currentUrl);
           
        // If this is the case the url was invalid and its associated
        // error message was already added to the errors Collection.
        // Just process the next URL if there is one.
        if(currentUrl == null)
          continue;
        
        // Abort the import if the user chose so.
        if(monitor.isAborted())
        {
          // Setting currentDepth to maxDepth stops link collection and the copying of nextUrls
          // below. The increment at the end of the pass then pushes it past maxDepth, so the outer
          // loop ends. For example, maxDepth 2 aborted at depth 0 becomes 2, then 3.
          currentDepth = maxDepth;
          break;
        }
        
        //if it has not been imported yet, do so now.            
        if(currentlyImported.contains(currentUrl))
          continue;
        
        pageContent = null;
        fetchPage(currentUrl);
        
        // Abort the import if the user chose so.
        if(monitor.isAborted())
        {
          currentDepth = maxDepth;
          break;
        }
                      
        // Parse the keywords from the page's content.
        processPage(currentUrl, parse_mode);
        
        // currentlyImported is never cleared, so a normalized URL fetched at an earlier level is
        // skipped at every later level.
        currentlyImported.add(currentUrl);

        // Abort the import if the user chose so.
        if(monitor.isAborted())
        {
          currentDepth = maxDepth;
          break;
        }
        
        // Parse the next level of URLs since we
        // are not currently at the maxDepth.
        if(currentDepth < maxDepth)
          collectLinks(currentUrl);
      }// for of the currenUrls
      
      currentUrls.clear();
        
      // nextUrls is copied and then emptied, so the next level collects into an empty set.
      if(currentDepth < maxDepth)
        currentUrls.addAll(nextUrls);
      
      if(nextUrls.size() > 0)
        nextUrls.clear();

      currentDepth++;
    }
  }

  /**
   * This method is responsible for parsing the page title.
   * @param content
   */
  private String extractTitle(String content)
  {
    Matcher matcher;
    Pattern pattern;  
    // Used to extact the page title if this option was chosen.
    String pageTitle = null;
    
    // DOTALL lets the title span lines, and the reluctant group stops at the first closing tag.
    // Only the first title counts. For example, "<TITLE>My\n  Page</TITLE>" yields "My Page". A
    // title tag with attributes does not match.
    pattern = Pattern.compile(
        "<title>(.*?)</title>",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
    
    matcher = pattern.matcher(content);
               
    if(matcher.find())
    {
      String title = matcher.group(1);
      // Replace any instances of multiple whitespace characters occurring
      // consecutively with a single whitespace.
      title = title.replaceAll("\\s+", " ");      
      pageTitle = new String(title);
    }
    
    return pageTitle;
  }

  /**
   * This method is responsible for processing the page Content and looking
   * for potential URL links to continue the scan.
   * @param location - it is to be used when a relative URL link is found.
   */
  private void collectLinks(final String location)
  {
    if(pageContent == null)
      return;

    Matcher matcher;
    Pattern pattern;
    
    // Captures an href value up to the first quote, whitespace or '>', skipping leading quotes.
    // href='page.html' and href=page.html> both give "page.html", while href="a b.html" gives only
    // "a".
    pattern = Pattern.compile(
        "<a[^>]*?href\\s*=\\s*\"*'*(.*?)(?:'|\"|\\s+|>)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    matcher = pattern.matcher(pageContent);
    
    String currentUrl = null;
    HashSet links = new HashSet();
    String link = null;
    boolean at_least_one = false;

    while (matcher.find()) 
    {
      link = matcher.group(1);
      
      if (link != null) 
      {
        // Links that are already URL-encoded (possibly twice) are decoded.
        currentUrl = link;
          
        // Try to detect double enconding.
        if (currentUrl.indexOf("%253a%252f%252") != -1)
          try
          {
          currentUrl = URLDecoder.decode(currentUrl, "UTF-8");
          }
          catch(UnsupportedEncodingException exception)
          {
            // Keep the link undecoded.
          }
          
        if(currentUrl.toLowerCase().indexOf("%3a%2f%2f") != -1)
        {
          try 
          {
            currentUrl = URLDecoder.decode(currentUrl, "UTF-8");
          }
          catch(Exception exception)
          {
            // Not much we can do.
          }
        }
        
        // Absolute links count only on the start URL's domain. Relative links below are always
        // kept and combined with the current page's location.
        if(WebUtils.HaveProtocol(currentUrl))
        {
          // Save the current URL since it matches the original
          // by its domain name.
          if (isSameDomain(currentUrl, location)) 
          {

            at_least_one = true;
              
            //Adds only different URLs.
            if(!links.contains(currentUrl))         
              links.add(currentUrl);

          }

          continue;
        }

        // In this case it isn't a mailto, internal reference, or javascript call.
        if (!currentUrl.startsWith("mailto:") && !currentUrl.startsWith("#") && 
            !currentUrl.startsWith("javascript")) 
        {
          currentUrl = WebUtils.CombineURLandDomain(currentUrl, location);
            
          if(!links.contains(currentUrl))         
            links.add(currentUrl);
          
          at_least_one = true;
        }
      }
    }

    // When no link is kept, nextUrls is left untouched and the page is reported unless the import
    // was aborted.
    if(!at_least_one)
    {
      if(!monitor.isAborted())
      {
        // Add a notification to the log if the current page contains no links that match
        // the parsing URL's domain.
        String message = Message.Arg(bundle, MSG_URL_NOT_FOUND, location);
        logger.log(Level.FINE, message);
      
        addError(message, 0);
      }
    
      return;
    }
    
    // Abort the import if the user chose so.
    if(monitor.isAborted())
      return;
    
    nextUrls.addAll(links);
  }

  /**
   * Extract the keyword-related html content.
   * @param pageUrl The location is used in the error message.
   * @param mode The scan mode (keywords, title, both).
   */
  public void processPage(final String pageUrl, int mode)
  {
    if (pageContent == null)
      return;

    int currentMode = mode;

    String pageTitle = extractTitle(pageContent);
    String keywords = WebUtils.GetMeta("keywords", pageContent);

    // Abort the import if the user chose so.
    if (monitor.isAborted())
      return;

    // Used to count the number of keywords in the page
    //in order to display a related message.
    keywordCount = 0;

    // SCAN_TITLE counts the title only when it is new to the set, while addKeywords counts every
    // token, repeats included. Any other mode adds nothing, so the page is then reported as having
    // no keywords.
    switch (currentMode) {
      case SCAN_TITLE:
        if (pageTitle != null && !this.keywords.contains(pageTitle)) 
        {
          this.keywords.add(pageTitle);
          keywordCount++;
        }
        break;
      case SCAN_KEYWORDS:
        addKeywords(keywords);
        break;
      case SCAN_ALL:
        addKeywords(keywords);

        if (pageTitle != null && !this.keywords.contains(pageTitle)) 
        {
          this.keywords.add(pageTitle);
          keywordCount++;
        }
        break;
      default:
        break;
    }
	  
    final int depthShown = currentDepth;
    final int countShown = keywordCount;
    // Update the UI with the current page on the Swing EDT.
    SwingUtilities.invokeLater( new Runnable() 
    {
      // The runnable uses the depth and keyword count captured when it was queued.
      public void run() 
      {
        if (!monitor.isAborted()) 
        {
          // Show the URL that this message refers to.
          monitor.showCurrentPage(Message.Arg(bundle, MSG_CURRENT_PAGE, pageUrl));
    
          // Show the number of parsed keywords.
          String curInfo = Message.Arg(bundle, MSG_PARSING_INFO, 
          depthShown, countShown);
          
          monitor.showParsingInfo(curInfo);
        }
      }
    });
	
    // Add a notification to the error list if the current page contains no keywords.
    if(keywordCount == 0)
    {
      String message = Message.Arg(bundle, MSG_KEYWORD_NOT_FOUND, pageUrl);      
      addError(message, 0);
    }
  }
  
  /**
   * Convert the URL to to a valid one if necessary.
   * @param url
   */
  private String normalizeUrl(String url)
  {
    String newUrl = null;
        
    // URLs with illegal extensions are skipped.
    if(WebUtils.HasIllegalExtension(url))
    {
      String message = Message.Arg(bundle, MSG_CANNOT_CONNECT, url);
      
      // Such URLs are never fetched. Returning null makes crawl skip them.
      addError(message, 2);
      
      return null;
    }

    if(!WebUtils.HaveProtocol(url))
    {
      url = "http://" + url;    
    }

    newUrl = WebUtils.StripLastSlashes(url);
    
    return newUrl;
  }
  
  /**
   * Establishes a connection with the specified url and saves it in the pageContent global variable. 
   * Assumes it has been preprocessed for forbidden extensions and a protocol is present.
   * @param url - this method assumes it is well formed so the check has been performed earlier.
   */
  private void fetchPage(final String url)
  { 
	  //	throttle the page crawl
    if( this.throttle )
    {
      if( this.firstRequest == true )
      {		
        // First request.  No need to wait.
      
        this.firstRequest = false;
      }
      else
      {
        try {
          // The delay is in milliseconds: delaySeconds 3 waits 3000 ms before every fetch except
          // the first of a crawl. An interrupt ends the wait early and the fetch proceeds.
          Thread.sleep(this.delaySeconds*1000);
        } 
        catch( InterruptedException exception )
        {
          // Ignore.
        }
      }	
    }
    
    InputStream stream = null;    
    HttpMethod method = null;
    
    try
    {
      URL requestURL = new URL(WebUtils.GetConnectURLWithDomain(url));  

      // Abort the import if the user chose so.
      if (monitor.isAborted())
        return;
      
      // Get the requestURL.
      method = HttpUtils.executeGet( requestURL, 10000, settings, null, null, -1 );
      stream = method.getResponseBodyAsStream();      
      
      ByteBuffer buffer = null;
      StringBuffer read_string = null;      
      String enc = null;
      
      // Check if there is a problem.
      if (stream == null) 
      {
        addError(Message.Arg(bundle, MSG_CANNOT_CONNECT, url), 2);
        return;
      }
      
      // Abort the import if the user chose so.
      if (monitor.isAborted())
        return;

      try {
        // Allocate the buffer.
        buffer = ByteBuffer.allocate(WebsiteCrawler.BUFFER_SIZE);
        // readPageBytes puts the buffer it grows in here.
        ByteBuffer[] pageBuffer = { buffer };

        // Try to read the page content.
        try 
        {
          // The limit is in bytes, so pageLimit 100 allows 100000 bytes.
          int result = readPageBytes(stream, 
              pageBuffer, url, monitor, WebsiteCrawler.BUFFER_SIZE, 
              WebsiteCrawler.READ_CHUNK_SIZE, 
              this.pageLimit*1000);
  
            if (result == RESULT_LIMIT_EXCEEDED)
            {
              // The request is aborted, but the bytes read so far are still decoded and parsed.
              method.abort();
              String errorMessage =
                Message.Arg(bundle, "keyimport.page.limit.exceeded", requestURL.toString(), this.pageLimit);
              addError(errorMessage, 1);
            }
          } 
        catch (IOException exception) 
        {
          // A read failure is only logged, and decoding goes on with the bytes already in the
          // buffer.
          logger.log(Level.FINE, WebsiteCrawler.ioErrorMessage);
        }
        buffer = pageBuffer[0];

        // Abort the import if the user chose so.
        if (monitor.isAborted())
          return;

        // Decode the page with the default encoding.
        read_string = HttpUtils.decodeBuffer(buffer, "UTF-8", WebsiteCrawler.BUFFER_SIZE);

        // Try to detect page character set.
        try 
        {
          // The UTF-8 decoding only serves to find a charset declared in the page. The bytes are
          // then decoded again with that charset or with the monitor's default.
          enc = WebUtils.GetCharsetFromPageWithoutDefault(read_string.toString());

          // Abort the import if the user chose so.
          if (monitor.isAborted())
            return;

          // If no page enc was detected, use the encoding chosen by the user.
          if (enc == null) 
            enc = monitor.getDefaultEncoding();

          // Decode the page with the correct encoding.
          read_string = HttpUtils.decodeBuffer(buffer, enc, WebsiteCrawler.BUFFER_SIZE);
        } 
        catch (UnsupportedEncodingException exception) 
        {
          // Here read_string keeps the UTF-8 decoding and enc is non-null, so the page is still
          // used.
          String message = Message.Arg(bundle, "uenc", enc);
          addError(message, 1);
          logger.log(Level.FINE, message, exception);
        }
        catch (IOException exception) 
        {
          logger.log(Level.FINE, "Error reading byte array.", exception);
          // Clearing read_string keeps pageContent from being replaced below.
          read_string = null;
        }

        if (read_string != null && enc != null) 
        {
          pageContent = read_string.toString();
          // Remove comments and scripts from the content.
          pageContent = WebUtils.RemoveCommentsAndScripts(pageContent);
        }
      } 
      catch (Exception exception) 
      {
        // Any other failure while buffering or decoding is reported as a page without keywords.
        String message = Message.Arg(bundle, MSG_KEYWORD_NOT_FOUND, url);
        addError(message, 0);
        logger.log( Level.INFO, message, exception );
        return;
      } 
      finally 
      {
        // This also runs on the abort returns above, so the stream is closed on every path once it
        // was obtained.
        try 
        {
          if (stream != null)
            stream.close();
        } 
        catch (IOException exception) 
        {
          // Ignore..
        }
      }
    } 
    catch (MalformedURLException exception) 
    {
        String message = Message.Arg(bundle, MSG_IMPORT_ERROR, url);
        logger.log(Level.INFO, message, exception);  
        addError(message, 2);
      return;
    }
    catch (Exception exception) 
    {
      // Every failure other than a malformed URL, including connection errors, is reported as
      // unable to connect.
      String message = Message.Arg(bundle, MSG_CANNOT_CONNECT, url);
      addError(message, 2);
      logger.log(Level.INFO, message, exception);
      return;
    }
  }

  private void addKeywords(String keywords)
  {
    // Update the list used to keep track of the number of keywords
    //per page.
    
    if(keywords != null)
    {
      // Splits on commas only and does not trim. For example, "a, b,a" gives tokens "a", " b" and
      // "a": the set gains "a" and " b" while keywordCount rises by 3.
      StringTokenizer tokenizer = new StringTokenizer(keywords, 
      WebsiteCrawler.KEYWORD_SEPARATOR);
          
      while(tokenizer.hasMoreElements())
      {
        String keyword = (String) tokenizer.nextElement();

        if(!this.keywords.contains(keyword))
          this.keywords.add(keyword);

        keywordCount++;
      }    
    }
  }
  
  /**
   * This method verifies whether the href has the same domain as the originally specified URL.
   * @param link The href contents.
   */
  private static boolean isSameDomain(final String link, final String url)
  {
    // A null domain or link gives false. Otherwise the cleaned link must be a non-blank scheme,
    // "://", then the domain text, which is used as part of a regular expression.
    String domain = WebUtils.GetDomain(url);
    
    if(domain != null && link != null)
    {
      String cleanedLink = WebUtils.RemoveParameters(link);
      
      if(cleanedLink.matches("\\S+://" + domain + ".*?"))
        return true;
    }
    else
      return false;
    
    return false;
  }
  
  private void addError(String message, int type)
  {
    ParsingError error = new ParsingError(message, type);
    
    // contains relies on ParsingError.equals, so duplicates are dropped as that method defines
    // them.
    if(!errors.contains(error))
      errors.add(error);
  }
    
  public HashSet getKeywords() {
    // Returns the internal set, not a copy.
    return this.keywords;  
  }

/**
 * @return the errors
 */
public Vector getErrors() {
	// Returns the internal vector, not a copy. clearErrors and the next crawl empty it.
	return errors;
}

public void clearErrors()
  {
    this.errors.clear();
  }
  
  /**
   * This is a helper method that is responsible for safely reading from a byte (input) stream into a
   * buffer.
   * @param stream - the stream to read from
   * @param pageBuffer - holds the target buffer; a grown buffer takes its place there
   * @param location - URL of the page being read
   * @param monitor - used to check if an abort signal has been received. Can have a null value.
   * @param bufferSize - the amount the buffer grows by when it is full.
   * @param chunkSize - the size of the chunks to read from the stream
   * @param limit - the size limit for the page in bytes.
   * @throws Exception - if the actual reading fails.
   * @return RESULT_COMPLETE or RESULT_LIMIT_EXCEEDED.
   */
  public static int readPageBytes(InputStream stream, ByteBuffer[] pageBuffer,
      final String location, ImportMonitor monitor, int bufferSize, int chunkSize, int limit )
  throws IOException, Exception
  {    
    int numRead, totalBytesRead;
    ByteBuffer buffer = pageBuffer[0];
    // Holds each chunk read from the stream.
    byte[] byteArray = new byte[chunkSize];
    // Represents the bytes actually in the byte buffer.
    totalBytesRead = 0;
    
    while (true) 
    {
      // Abort the import if the user chose so.
      if (monitor != null && monitor.isAborted())
      {
        // An abort also returns RESULT_COMPLETE, so callers must check the monitor themselves to
        // tell it apart from a finished read.
        return  RESULT_COMPLETE;
      }
      
      // Returns the number of bytes read. If 0 none were read.
      numRead = 0;
      
      // Give up control for the next waiting thread.
      Thread.yield();
      
      // Retry a limited number of times on timeouts or empty reads.
      int numAttempts = 0;
      // A read of 0 bytes or a socket timeout counts as an attempt, while -1 leaves the loop at
      // once. Three failed attempts throw IOException.
      while( numRead == 0 && numAttempts < MAX_READ_ATTEMPTS )
      {
        try 
        {
          numRead = stream.read( byteArray, 0, byteArray.length );
          if( numRead <= 0 )
            numAttempts++;
        }
        catch(SocketTimeoutException exception )
        {
          numAttempts++;
          continue;
        }
        catch( IOException exception )
        {
          throw exception;
        }
      }
      
      if( numAttempts >= MAX_READ_ATTEMPTS )
        throw new IOException("Timeout/IOException: ");
      
      // Check the number of bytes read.
      
      // -1 means no further data to read.
      if( numRead < 0 )
        return RESULT_COMPLETE; 
       
      // Check if the byte buffer is full.
      try
      {
       // We have content read so put it into the buffer.
       if( buffer.array().length < (totalBytesRead + numRead))
       {
         // Growing by bufferSize is enough only while chunkSize is no larger than bufferSize. For
         // example, a 30720-byte buffer holding 29000 bytes needs 33140 for a 4140-byte chunk, so
         // it grows to 61440.
         ByteBuffer newByteBuffer = ByteBuffer.allocate(buffer.array().length + bufferSize);
         newByteBuffer.put(buffer.array(), 0, totalBytesRead);
         pageBuffer[0] = buffer = newByteBuffer;
       }

       buffer.put(byteArray, 0, numRead);
      }
      catch(Exception exception)
      {
        throw exception;
      }
      
      // The limit is checked after storing, so up to limit plus chunkSize bytes can be read: a
      // limit of 100000 with 4140-byte chunks stops by 104140. A limit of 0 stops after the first
      // non-empty chunk.
      totalBytesRead += numRead;
      
      //check if the limit for reading page content is exceeded.
      if(totalBytesRead > limit)
      {
        return RESULT_LIMIT_EXCEEDED; 
      }  
    }     
  }
  
}
