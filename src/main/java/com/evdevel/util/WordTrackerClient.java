/*
 * Queries a remote XML-RPC keyword service about one phrase. getExactPhrasePopularity returns a
 * single count, and getLateralKeyphrases returns related phrases with their counts. Both use the
 * test endpoint for the guest user, send the URL-encoded phrase with fixed positional parameters,
 * and read back a Hashtable of phrase to Integer. Any failure is logged at INFO and yields -1, or
 * the phrases gathered so far.
 */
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

  public static int getExactPhrasePopularity(ProxySettings proxySettings, String phrase, String user)
  {
    int popularity = -1;
    try
    {
      XmlRpcClient client = null;
      // A null user throws NullPointerException here, and the outer catch turns it into -1.
      if (user.equals("guest"))
        client = new XmlRpcClient("http://test.xmlrpc.wordtracker.com/");
      else
        client = new XmlRpcClient("http://xmlrpc.wordtracker.com/");
      Vector phrases = new Vector();
      // The phrase is sent URL-encoded as UTF-8, so a space becomes +.
      phrases.add(URLEncoder.encode(phrase, "UTF-8"));
      Vector params = new Vector();
      // Parameters are positional, so their order must match what the remote method expects.
      params.add(user);
      params.add(phrases);
      params.add("case_sensitive");
      params.add(new Boolean(false));
      params.add(new Boolean(true));
      params.add("exclude_adult");
      params.add(new Integer(100));
      params.add(new Integer(10));
      Object reply = null;
      try
      {
        reply = client.execute("get_exact_phrase_popularity", params);
      }
      catch (XmlRpcException e)
      {
        AbstractApplication.log(Level.INFO, e.getMessage(), e);
        return -1;
      }
      if (!(reply instanceof Hashtable))
        return -1;
      Hashtable table = (Hashtable)reply;
      Iterator keys = table.keySet().iterator();
      // Each entry overwrites popularity, so the result is the last value visited, in the table's
      // unspecified iteration order.
      while (keys.hasNext())
      {
        String key = (String)keys.next();
        // A non-Integer value throws ClassCastException. The outer catch logs it and returns
        // whatever popularity held at that point.
        Integer count = (Integer)table.get(key);
        popularity = count.intValue();
      }
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.INFO, e.getMessage(), e);
    }
    return popularity;
  }

  public static Vector getLateralKeyphrases(ProxySettings proxySettings, String phrase, String user)
  {
    Vector keyphrases = new Vector();
    try
    {
      XmlRpcClient client = null;
      if (user.equals("guest"))
        client = new XmlRpcClient("http://test.xmlrpc.wordtracker.com/");
      else
        client = new XmlRpcClient("http://xmlrpc.wordtracker.com/");
      Vector phrases = new Vector();
      phrases.add(URLEncoder.encode(phrase, "UTF-8"));
      Vector params = new Vector();
      params.add(user);
      params.add(phrases);
      params.add(new Boolean(true));
      params.add("exclude_adult");
      params.add(new Integer(100));
      params.add(new Integer(10));
      Object reply = null;
      try
      {
        reply = client.execute("get_lateral_keyphrases", params);
      }
      catch (XmlRpcException e)
      {
        AbstractApplication.log(Level.INFO, e.getMessage(), e);
        // An XML-RPC fault returns the list while it is still empty.
        return keyphrases;
      }
      if (!(reply instanceof Hashtable))
        return keyphrases;
      Hashtable table = (Hashtable)reply;
      Iterator keys = table.keySet().iterator();
      while (keys.hasNext())
      {
        String key = (String)keys.next();
        Integer count = (Integer)table.get(key);
        // Each entry becomes count:phrase with the key URL-decoded. Example: 120 and red+shoes
        // give "120:red shoes".
        keyphrases.add(count.intValue() + ":" + URLDecoder.decode(key, "UTF-8"));
      }
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.INFO, e.getMessage(), e);
    }
    return keyphrases;
  }
}
