/*
 * Holds mail server connection and sender values as a plain data object: host, user, password and
 * sender address are fixed by the constructor and have no setters, while name, port, protocol,
 * body and the enabled flag are filled in afterwards through setters.
 */
package com.evdevel.linkmanager.emailtemplates;

/**
 * Connection and sender settings for sending emails.
 */
public class EmailSettings 
{
   private String from;
   private String body;
   private String host;
   private String user;
   private String password;
   /**
    * Boxed Integer, so it stays null until setPort is called; unboxing it before then throws
    * NullPointerException.
    */
   private Integer port;
   private String protocol;
   /**
    * Stays false until setEnabled(true) is called.
    */
   private boolean enabled;
   private String name;
   
   public EmailSettings(String host, String user, String password, String from)
   {
      this.host = host;
      this.user = user;
      this.password = password;
      this.from = from;
   }

   public String getHost() 
   {
      return host;
   }

   public String getUser() 
   {
      return user;
   }

   public String getPassword() 
   {
      return password;
   }

   public String getFrom() 
   {
      return from;
   }

   public void setName(String name) 
   {
      this.name = name;
   }

   public String getName() 
   {
      return name;
   }

   public void setPort(Integer port)
   {
      this.port = port;
   }

   public Integer getPort()
   {
      return port;
   }

   public void setProtocol(String protocol)
   {
      this.protocol = protocol;
   }

   public String getProtocol() 
   {
      return protocol;
   }

   public void setBody(String body) 
   {
      this.body = body;
   }

   public String getBody()
   {
      return body;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }
}
