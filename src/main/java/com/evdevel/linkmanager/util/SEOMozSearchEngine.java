/*
 * Adapts the SEOMoz links API to the search-engine interface, and all requests go through one
 * shared API client. GetQueryURL and GetSearchTargetQuery build request URLs.
 * ExtractResultsFromPage counts the entries in a response, and GetURLsFromPage turns parsed links
 * into http URLs. Paging is not supported: GetNext returns null and IsLastPage returns false.
 * Cookies are refused.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.searchengine.ICookieProvider;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.UserInterface;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import javax.swing.ImageIcon;

/**
 * Search engine backed by the SEOMoz links API.
 */
public class SEOMozSearchEngine implements ISearchEngine, ICookieProvider
{
   private com.evdevel.util.moz.MozApiClient apiClient;

   /**
    * Builds the client from the application-wide access ID, secret key and options. Every query
    * made by this instance reuses it.
    */
   public SEOMozSearchEngine()
   {
      apiClient = new com.evdevel.util.moz.MozApiClient(
         Application.GetMozRankAccessID(),
         Application.GetMozRankSecretKey(),
         Application.GetMozRankOptions());
   }

   //----------------------------------
   // SE Methods implementation
   //----------------------------------

   public int ExtractResultsFromPage(String pagehtml, String keywords) throws Exception
   {
      // SEOMoz search engine is made up so that each
      // entry is starting with '{'
      int count = 0;
      // Every '{' is counted, including nested ones or those inside string values: "[{},{}]" gives
      // 2. The keywords argument is ignored.
      for (int i = 0; i < pagehtml.length(); i++)
      {
         if (pagehtml.charAt(i) == '{')
         {
            count += 1;
         }
      }

      return count;
   }


   public String GetDisplayName(String sub_se_name)
   {
      return "SEOMoz";
   }

   public String GetEncoding()
   {
      return "UTF-8";
   }

   public ImageIcon GetImage(String subse)
   {
      return UserInterface.loadIcon("com/evdevel/ui/images/seomoz.gif");
   }

   public String GetName()
   {
      return "SEOMoz";
   }

   public String GetNext(String pagehtml, String keywords) throws Exception
   {
      return null;
   }

   /**
    * Only host and numberOfLinks are passed on, and subse is ignored. Any failure is logged at
    * INFO and null is returned, so callers must handle null.
    */
   public URL GetQueryURL(String host, int numberOfLinks, String subse)
      throws MalformedURLException, UnsupportedEncodingException
   {
      URL res = null;

      try
      {
         String httpUrl = apiClient.buildLinksQuery(host, numberOfLinks);
         res = new URL(httpUrl);

      }
      catch (Exception ex)
      {
         Application.log(Level.INFO, "Failed to form links query for SeoMoz. " + host, ex);
      }

      return res;
   }

   /**
    * Always returns null, whatever the arguments.
    */
   public URL GetQueryURL(String host, int startLinks, String subse, Object optional) throws MalformedURLException, UnsupportedEncodingException
   {
      return null;
   }

   /**
    * Builds a new one-entry list on each call.
    */
   public ArrayList GetSubSearchEngineList()
   {
      ArrayList subsearchenginelist = new ArrayList();

      subsearchenginelist.add("SEOMoz");

      return subsearchenginelist;
   }

   public void GetURLsFromPage(String response, ArrayList results, HashSet links, String keywords) throws Exception
   {
      try
      {
         ArrayList urls = apiClient.parseLinks(response);

         for (int i=0;i<urls.size();i++)
         {
            results.add("http://" + ((com.evdevel.util.moz.MozLink)urls.get(i)).getUrl());
         }

      }
      catch (Exception ex)
      {
         Application.log(Level.INFO, "Could not extract links from SeoMoz search engine. API Response: " + response, ex);
      }

   }

   public boolean IsLastPage(int numberOfLinks, String str_html, String keywords, boolean bfirstpass) throws Exception
   {
      return false;
   }

   public boolean IsUpdateAvailable()
   {
      return false;
   }

   /**
    * Same pattern as GetQueryURL: returns null and logs at INFO if the query cannot be built.
    */
   public URL GetSearchTargetQuery(String searchTargetUrl) throws MalformedURLException
   {
      URL response = null;
      try
      {
         String httpUrl = apiClient.buildTargetQuery(searchTargetUrl);
         response = new URL(httpUrl);

      }
      catch (Exception ex)
      {
         Application.log(Level.INFO, "Failed to form links query for SeoMoz. " + searchTargetUrl, ex);
      }
      return response;
   }

   public boolean AllowCookies(String encoding)
   {
      return false;
   }
   
}
