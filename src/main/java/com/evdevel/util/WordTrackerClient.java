package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class WordTrackerClient
{
  public static final String GUEST_USER = "guest";
  public static final String CHARSET = "UTF-8";

  /**
   * Returns -1 whenever the call fails or the reply is not a Hashtable. Failures are logged, not
   * thrown. The user name "guest" is sent to the test endpoint.
   */
  public static int getExactPhrasePopularity(ProxySettings paramProxySettings, String paramString1, String paramString2)
  {
    int i = -1;
    try
    {
      XmlRpcClient localXmlRpcClient = null;
      if (paramString2.equals("guest"))
        localXmlRpcClient = new XmlRpcClient("http://test.xmlrpc.wordtracker.com/");
      else
        localXmlRpcClient = new XmlRpcClient("http://xmlrpc.wordtracker.com/");
      Vector localVector1 = new Vector();
      // The phrase is sent URL-encoded as UTF-8, and keys in replies are decoded the same way.
      localVector1.add(URLEncoder.encode(paramString1, "UTF-8"));
      Vector localVector2 = new Vector();
      localVector2.add(paramString2);
      localVector2.add(localVector1);
      // These arguments are positional, so their order must match what the remote method expects.
      localVector2.add("case_sensitive");
      localVector2.add(new Boolean(false));
      localVector2.add(new Boolean(true));
      localVector2.add("exclude_adult");
      localVector2.add(new Integer(100));
      localVector2.add(new Integer(10));
      Object localObject = null;
      try
      {
        localObject = localXmlRpcClient.execute("get_exact_phrase_popularity", localVector2);
      }
      catch (XmlRpcException localXmlRpcException)
      {
        AbstractApplication.log(Level.INFO, localXmlRpcException.getMessage(), localXmlRpcException);
        return -1;
      }
      if (!(localObject instanceof Hashtable))
        return -1;
      Hashtable localHashtable = (Hashtable)localObject;
      Iterator localIterator = localHashtable.keySet().iterator();
      // With several keys, the value of the last one iterated wins, and Hashtable order is
      // unspecified.
      while (localIterator.hasNext())
      {
        String str = (String)localIterator.next();
        // A non-Integer value throws ClassCastException. The outer catch logs it and returns
        // whatever i held at that point.
        Integer localInteger = (Integer)localHashtable.get(str);
        i = localInteger.intValue();
      }
    }
    catch (Exception localException)
    {
      AbstractApplication.log(Level.INFO, localException.getMessage(), localException);
    }
    return i;
  }

  /**
   * Returns an empty vector on failure, and a partly filled one if an entry fails to convert.
   */
  public static Vector getLateralKeyphrases(ProxySettings paramProxySettings, String paramString1, String paramString2)
  {
    Vector localVector1 = new Vector();
    try
    {
      XmlRpcClient localXmlRpcClient = null;
      if (paramString2.equals("guest"))
        localXmlRpcClient = new XmlRpcClient("http://test.xmlrpc.wordtracker.com/");
      else
        localXmlRpcClient = new XmlRpcClient("http://xmlrpc.wordtracker.com/");
      Vector localVector2 = new Vector();
      localVector2.add(URLEncoder.encode(paramString1, "UTF-8"));
      Vector localVector3 = new Vector();
      localVector3.add(paramString2);
      localVector3.add(localVector2);
      localVector3.add(new Boolean(true));
      localVector3.add("exclude_adult");
      localVector3.add(new Integer(100));
      localVector3.add(new Integer(10));
      Object localObject = null;
      try
      {
        localObject = localXmlRpcClient.execute("get_lateral_keyphrases", localVector3);
      }
      catch (XmlRpcException localXmlRpcException)
      {
        AbstractApplication.log(Level.INFO, localXmlRpcException.getMessage(), localXmlRpcException);
        return localVector1;
      }
      if (!(localObject instanceof Hashtable))
        return localVector1;
      Hashtable localHashtable = (Hashtable)localObject;
      Iterator localIterator = localHashtable.keySet().iterator();
      while (localIterator.hasNext())
      {
        String str = (String)localIterator.next();
        Integer localInteger = (Integer)localHashtable.get(str);
        // Each entry reads "count:phrase", for example "42:blue widgets". The order is
        // unspecified.
        localVector1.add(localInteger.intValue() + ":" + URLDecoder.decode(str, "UTF-8"));
      }
    }
    catch (Exception localException)
    {
      AbstractApplication.log(Level.INFO, localException.getMessage(), localException);
    }
    return localVector1;
  }
}
