/*
 * Holds the name, URL, domain and description of one link request, fixed at construction.
 * Constructor arguments replace the empty-string defaults, even when they are null.
 */
package com.evdevel.linkmanager.util;

public class LinkRequestInfo
{
   private String name = "";
   private String domain = "";
   private String url = "";
   private String description = "";
   
   public LinkRequestInfo(String aName, String aUrl, String aDomain, String aDescription)
   {
      name = aName;
      url = aUrl;
      domain = aDomain;
      description = aDescription;
   }
   
   public String getDescription()
   {
      return description;
   }

   public String getName()
   {
      return name;
   }

   public String getUrl()
   {
      return url;
   }

   public String getDomain()
   {
      return domain;
   }

}
