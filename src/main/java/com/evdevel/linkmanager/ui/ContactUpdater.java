/*
 * Gathers contact and site data for a list of referrer domains on a background task and saves it
 * into the project database. startUpdate runs UpdateThread, which for each domain queries whois, a
 * domain-info gatherer, a rank provider, the domain's referrer pages and the contact pages they
 * link to, and two directories named by yahooName and dmozName. It then merges the results into
 * the stored record. startSecondaryUpdate runs SecondaryUpdateThread, which makes no network calls
 * and only adds default contacts and a source kind. Both threads read the domains and idResults
 * fields set just before they start and write the shared progress field, while a static stop flag,
 * set by requestStop or finishUpdate, is polled between steps to end either thread early.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.EmailContact;
import com.evdevel.linkmanager.db.EmailContactResultSet;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerRecord;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.searchengine.ICompeteRank;
import com.evdevel.linkmanager.searchengine.IDomainInfoGatherer;
import com.evdevel.linkmanager.searchengine.ILinkFromDirectory;
import com.evdevel.linkmanager.searchengine.IWhois;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;

import java.io.BufferedReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class ContactUpdater 
{
   /**
    * Set once when the class loads. Used as the contact name when a whois entry has neither a name
    * nor a title.
    */
   private static final String webmasterLabel = Application.getResourceBundle().getString("str.webmaster");
   private ArrayList domains;
   private Project project;
   /**
    * Static, so one stop request ends the running threads of every ContactUpdater instance. Each
    * thread's run resets it to false on start, so a request made before that point is lost.
    */
   private static volatile boolean stopRequested = false;
   /**
    * Maps a referrer domain ID to the key its contact record is stored under, through
    * GetSecondaryKey.
    */
   private IDResultSet idResults = null;
   /**
    * Percentage of domains done, from 0 to 100, shown in status messages and on the progress
    * display.
    */
   private int progress;
   /**
    * Search engine names passed to fetchCategories to pick the directory crawler.
    */
   private static final String dmozName = "DMOZ";
   private static final String yahooName = "Yahoo";
   
   public ContactUpdater(Project project)
   {
      this.project = project;
   }
   
   /**
    * The thread reads domains and idResults from this instance while it runs, so calling this or
    * startSecondaryUpdate again before it finishes swaps the lists under the running thread.
    */
   public void startUpdate(ArrayList domains, IDResultSet idResults)
   {
      this.domains = domains;
      this.idResults = idResults;
      new UpdateThread().start();
   }
   
   /**
    * sourceKind is written to every record this update saves, through setDomainId.
    */
   public void startSecondaryUpdate(ArrayList domains, IDResultSet idResults, int sourceKind)
   {
      this.domains = domains;
      this.idResults = idResults;
      new SecondaryUpdateThread(sourceKind).start();
   }


   
   private Vector toContactEmails(Vector emails)
   {
      Vector contacts = new Vector();
      if (emails == null)
         return contacts;
      
      for (int i = 0; i < emails.size(); i++)
      {
         String[] pair = (String[]) emails.get(i);
         String name = pair[0];
         String title = pair[1];
         
         if ((name == null || name.equals("")) && 
             (title == null || title.equals("")))
            name = webmasterLabel;
         
         String email = pair[2];
         // The contact ID is left null; the update methods set it from the record before saving.
         contacts.add(new EmailContact(null, name, title, email, ""));
      }
      
      return contacts;
   }
   
   /**
    * Sets the stop flag so a running thread quits at its next check, then clears the status line
    * and hides the progress display. notifyContacts decides whether listeners hear about changed
    * contact info.
    */
   public void finishUpdate(boolean notifyContacts)
   {
      stopRequested = true;
      if (notifyContacts)
         project.notifyContactInfoUpdated();
         
      project.onStatusMessage((String)null);
      ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
   }
   
   /**
    * Returns the crawler's list of directory entries for the domain, or null when no crawler is
    * registered under searchEngineName. A read or parse error ends paging and is only logged, so
    * the result may hold entries from pages read before the failure.
    */
   private ArrayList fetchCategories(String linkFromDomain, String searchEngineName)
   {
      ArrayList linkFromObjects = null;
      
      ILinkFromDirectory crawler = Application.GetWhoisManager().getLinkFromDirectory(searchEngineName);
      if(crawler == null)
    	 return linkFromObjects;
      
      BufferedReader input = null;
      try
      {
	      // the first pass reads the domain's page, later passes follow the directory's next pages
	      boolean first = true;
	      // The condition calls GetNext only after the first pass, and the body calls it again to
	      // get the URL.
	      while (first ? true : (crawler.GetNext() != null))
	      {
	         String nextURL = null;
	         if (first)
	         {
	            nextURL = crawler.GetURLForDomain(linkFromDomain);
	            first = false;
	         }
	         else
	            nextURL = crawler.GetNext();
	         
	         // Closes the previous page's reader before opening the next one, so at most one
	         // reader stays open.
	         if (input != null)
	            try
	            {
	               input.close();
	            } catch (Exception e)
	            {
	            }
	         input = HttpUtils.readPageSimple(new URL(nextURL), 60000, 1, "UTF-8", Application.GetDefaultProxySettings(), "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");      
	         
	         String line = null;
	         StringBuffer page = new StringBuffer();
	         while ((line = input.readLine()) != null)
	         {
	            page.append(line);
	            // Line breaks are kept here, unlike the other page reads in this class, which join
	            // lines directly.
	            page.append("\n");
	         }
	         crawler.Parse(page.toString());
	      }
      }
      catch(Exception e)
      {
    	  Application.log(Level.INFO, "Could not retrieve category info from SE="+searchEngineName+" and domain="+linkFromDomain);
      }
      finally
      {
    	  if(input != null)
	    	   try
    			{
    			  input.close();
    			} catch (Exception e)
    			{
    			}
      }
      
      // Runs after both success and failure, so whatever Parse collected is still returned.
      linkFromObjects = (ArrayList) crawler.GetLinkFromObjects();
      return linkFromObjects;
   }
   /**
    * Returns null for a null or empty list. Each item has its HTML entities replaced and is
    * followed by a semicolon, so a non-empty result ends in one: items "a" and "b" give "a;b;".
    */
   private String joinWithSemicolons(ArrayList items)
   {
	   if(items == null || items.size() == 0)
		  return null;
	   StringBuffer joinedCategoriesBuffer = new StringBuffer();
       
       for (int j = 0; j < items.size(); j++)
       {
          // convert html codes -> industry & (Technology&nbsp;&amp;&nbsp;Industry)
          String item = (String) items.get(j);
          String convItem = WebUtils.ReplaceHTMLSpecialEntities(item);
          joinedCategoriesBuffer.append(convItem + ";");
       }
       
       return joinedCategoriesBuffer.toString();
   }
   
  
  
   /**
    * Only raises the flag; threads notice it at their next check, and UpdateThread's pause between
    * domains polls it every half second.
    */
   static public void requestStop()
   {
      stopRequested = true;
   }
   
   /**
    * Database read task that loads one contact record; it runs through project.readDatabasesRetry.
    */
   class ContactInfoReader extends ProjectDbReaderTask
   {
      private Integer domainId;
      private ReferrerRecord contactInfo;
      
      /**
       * Clears the previous result so a null ID yields a null record rather than the last domain's
       * record.
       */
      public void setDomainId(Integer domainId)
      {
         this.domainId = domainId;
         contactInfo = null;
      }
      
      @Override
      public void runQuery()
         throws SQLite.Exception
      {
         // With a null ID nothing is loaded, and the caller builds a new record.
         if (domainId != null)
            contactInfo = project.getDatabase().loadContactInfo(domainId, this);
      }
      
      @Override
      public String getReaderName()
      {
         return "ContactInfoReader";
      }
      
      public ReferrerRecord getContactInfo()
      {
         return contactInfo;
      }
   }
   
   /**
    * Background task that stamps each domain's record with sourceKind and adds default contacts,
    * without any network lookups.
    */
   class SecondaryUpdateThread extends BackgroundTask
   {
	   private int sourceKind;
	   /**
	    * Created once per run and reused for every domain.
	    */
	   ContactInfoReader reader;
	   public SecondaryUpdateThread(int sourceKind)
	   {
	     setName("RunnerThread2");
	     this.sourceKind = sourceKind;
	   }
	   
	   @Override
	   public void run()
	   {
	      // Resets the shared flag so a stop left over from an earlier run doesn't end this one at
	      // once.
	      stopRequested = false;
	      
	      ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(true);
	      
	      progress = 0;
	      project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "contact.info.update.start"));
	      reader = new ContactInfoReader();
	      // The flag is checked before and after each domain, so a stop takes effect between
	      // domains.
	      for (int i = 0; i < domains.size(); i++)
	      {
	         if (stopRequested)
	         { 
	            ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	            return;
	         }

	         // Reuses the message that UpdateThread shows while it waits, though this loop doesn't
	         // pause.
	         project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "contact.info.sleep", Integer.valueOf(progress)));
	         ((UserInterface)project.getUserInterface()).SetContactInfoProgress(progress);
	         
	         
	         // domains must hold only ReferrerDomain objects, because this cast sits outside the
	         // try and a failure here would end the run.
	         ReferrerDomain referrerDomain = (ReferrerDomain) domains.get(i);
	         try
	         {
	        	 updateDomain(referrerDomain, i);
	         }
	         catch(Throwable t)
	         {
	        	 Application.logException(Level.INFO, "Unexpected error occured while retrieving domain information RunnerThread2 Domain="+referrerDomain, t);
	         }
	         if (stopRequested)
	         { 
	            ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	            return;
	         }
	      }
	      
	      // Reached only when no stop was requested, so listeners are not notified after a
	      // cancelled run.
	      project.notifyContactInfoUpdated();
	      project.onStatusMessage((String)null);
	      
	      ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	   }
	   
	   /**
	    * Loads the domain's stored record or builds a new one, adds default contacts and the
	    * source kind, and saves it. The finally block advances progress even when the save fails.
	    */
	   private void updateDomain(ReferrerDomain referrerDomain, int i)
	   {
		   Integer domainReferrerID = referrerDomain.GetID();
	         // Lowercased before the default contacts are built from it.
	         String domainName = referrerDomain.GetDomain().toLowerCase();
	         
	         String domainDescription = null;
		     int activatedDate = -1;
	         int updatedDate = -1;
	         int expiresDate = -1;
	         
	         
	         try
	         {
	        	 String referrerUrl = null;
	        	 Vector emails = null;
	        	 
	        	 if (stopRequested)
	             {
	                ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	                return;
	             }
	        	 
	        	 // emails is always null here, so the domain's default contacts always fill the
	        	 // list.
	        	 if (emails == null)
	             {
	                emails = new Vector();
	               EmailContact[] dummyEmails = EmailContact.createDefaultContacts(domainName);
	               for (int j = 0; j < dummyEmails.length; j++)
	               {
	                  emails.add(dummyEmails[j]);
	               }
	             }
	             ReferrerRecord contact = null;
	             // The record is looked up by the secondary key found through idResults, not by
	             // the referrer ID directly.
	             reader.setDomainId((Integer) idResults.GetSecondaryKey(domainReferrerID));
	             project.readDatabasesRetry(reader);
	             contact = reader.getContactInfo();
	             
	             // Both stay null, so for an existing record the stored keywords and categories
	             // are kept. The dates stay -1 and referrerUrl stays null, so the stored
	             // dates and URL are kept.
	             String newCategories = null;
                 String isCompetitor = null;
	             
	             
	             
	             boolean contactCreated = false;
	             // A new record takes the referrer ID, the current Julian day as its last-updated
	             // day, and the -1 dates and null URL as placeholders.
	             if(contact == null)
	             {
	            	 contactCreated = true;
	            	 contact = new ReferrerRecord(null, 
	                  		domainReferrerID, 
	                  		Integer.valueOf(-1), 
	                  		0, 
	                  		referrerUrl, 
	                  		0, 
	                  		(new JulianDay()).GetJulianDay(), 
	                  		newCategories, 
	                  		isCompetitor, 
	                  		activatedDate,
	                  		updatedDate,
	                  		expiresDate,
	                  		domainDescription,
	                  		false);
	             }
	             else
	             {
	            	if(activatedDate != -1)
	            		contact.setActivatedDate(activatedDate);
	            	
	            	if(updatedDate != -1)
		            	contact.setUpdatedDate(updatedDate);
		            
	            	if(expiresDate != -1)
		            	contact.setExpiresDate(expiresDate);
		            
	            	 // For an existing record, only the last-updated day changes in this block,
	            	 // since the dates, URL, keywords and categories are still at their unset
	            	 // values.
	            	 contact.setLastUpdated((new JulianDay()).GetJulianDay());
	            	 
	            	 if(referrerUrl != null)
	            		 contact.setReferrerUrl(referrerUrl);
	            	 
	                 if(isCompetitor != null)
	                    contact.setKeywords(isCompetitor);
	                 if(newCategories != null)
	                    contact.setCategoriesText(newCategories);
	             }
                // Applies to new and existing records alike.
                contact.setDomainId(sourceKind);
                 
                 // Contacts already in the record are kept. Each gathered contact is added only if
                 // ContainsContactEmail doesn't find it already, and it takes the record's
                 // referrer ID.
                 EmailContactResultSet newContacts = contact.getContactResultSet();
                 if (emails != null)
                 {
                    if (newContacts == null)
                       newContacts = new EmailContactResultSet();
                 
                    for (int j = 0; j < emails.size(); j++)
                    {
                       EmailContact cur = (EmailContact) emails.get(j);
                       if (!newContacts.ContainsContactEmail(cur))
                       {
                          cur.setContactId(contact.getReferrerId());
                          newContacts.AddContactEmail(cur);
                       }
                    }
                 }
                 
                 // For a new record the defaults are offered again, and the ContainsContactEmail
                 // check skips those already added above.
                 if (contactCreated)
                 {
                    if (newContacts == null)
                       newContacts = new EmailContactResultSet();
                 
                    EmailContact[] dummyEmails = EmailContact.createDefaultContacts(domainName);
                    for (int j = 0; j < dummyEmails.length; j++)
                    {
                       if (!newContacts.ContainsContactEmail(dummyEmails[j]))
                       {
                          dummyEmails[j].setContactId(contact.getReferrerId());
                          newContacts.AddContactEmail(dummyEmails[j]);
                       }
                    }
                 }
                 
                 project.getDatabase().saveContactInfo(contact, newContacts, true);
                 
	         }
	         catch (Exception e)
	         {
	            Application.logException(Level.INFO, "Failed to update contact info for domain " + domainName, e);
	         }
	         finally
	         {
	         	// On a stop the method returns before advancing progress.
	         	if (stopRequested)
	            {
	               ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	               return;
	            }

	         	// Integer division rounds down: the 3rd of 8 domains gives 3 * 100 / 8 = 37. It is
	         	// computed from the loop index, so failed domains still count as done.
	         	progress = (i+1) * 100 / domains.size();
	         	project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "updated.contacts", Integer.valueOf(progress), 
	         			Integer.valueOf(i + 1), Integer.valueOf(domains.size())));

	         	((UserInterface) project.getUserInterface()).SetContactInfoProgress(progress);
	         	
	         }
	   }
	   
   }
   
   /**
    * Background task that gathers whois data, site info, rank, page emails and directory
    * categories for each domain in turn.
    */
   class UpdateThread extends BackgroundTask
   {
	   /**
	    * Created once per run and reused; setDomainId resets it for each domain.
	    */
	   DomainContactReader domainReader;
	   public UpdateThread()
	   {
	     setName("RunnerThread");
	   }
	   
	   @Override
	   public void run()
	   {
	      stopRequested = false;
	      
	      ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(true);
	      
	      progress = 0;
	      project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "contact.info.update.start"));
	      
	      // Skips the pause before the first domain.
	      boolean first = true;
	      domainReader = new DomainContactReader();
	      for (int i = 0; i < domains.size(); i++)
	      {
	         if (stopRequested)
	         { 
	            ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	            return;
	         }
	         
	         if (!first)
	         {
	            try
	            {
	               project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "contact.info.sleep", Integer.valueOf(progress)));
	               ((UserInterface)project.getUserInterface()).SetContactInfoProgress(progress);
	               int count=0;
	               // Pauses for up to 40 half-second sleeps, 20 seconds in all, between domains,
	               // checking the flag after each sleep so a stop takes effect within half a
	               // second. An interrupt ends the pause early, and the domain is then processed.
	               while (count < 40 && !stopRequested)
	               {
		               Thread.sleep(500);
	            	   count++;
	               }
	            }
	            catch (InterruptedException e) {}      
	         }
	         else
	            first = false;
            
	         ReferrerDomain referrerDomain = (ReferrerDomain) domains.get(i);
	         try
	         {
	        	 // Errors of any kind are logged, and the loop goes on to the next domain.
	        	 updateDomainDetails(referrerDomain, i, domainReader);
	         }
	         catch(Throwable t)
	         {
	        	 Application.logException(Level.INFO, "Unexpected error occured while retrieving domain information RunnerThread Domain="+referrerDomain, t);
	         }
	         if (stopRequested)
	         { 
	            ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	            return;
	         }
	      }
	      
	      // Only a run that covers every domain notifies listeners and signals deleted data.
	      project.notifyContactInfoUpdated();
	      project.notifyDataDeleted();
	      project.onStatusMessage((String)null);
	      
	      ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	   }
	   
	   /**
	    * Each source is tried in turn, and a failure in one is logged without stopping the rest.
	    * Whatever was gathered is then merged into the stored record and saved. The finally block
	    * advances progress for the domain even on failure, unless a stop was requested.
	    */
	   private void updateDomainDetails(ReferrerDomain referrerDomain, int i, DomainContactReader domainReader)
	   {
	        Integer domainReferrerID = referrerDomain.GetID();
	        // Lowercased for the lookups, while the referrer URLs below are built from GetDomain
	        // as it stands.
	        String domainName = referrerDomain.GetDomain().toLowerCase();
	         
	        String domainDescription = null;
	        // -1 marks a date that whois didn't supply; such a date leaves an existing record's
	        // value unchanged.
	        int activatedDate = -1;
	        int updatedDate = -1;
	        int expiresDate = -1;
	         
	        ProxySettings proxySettings = AbstractApplication.GetDefaultProxySettings();
	        Application.log(Level.FINE, "Started retrieving contact info for "+domainName+". Using proxy: "+proxySettings+" : "+proxySettings.getDetails());
	        try
	        {
	        	String topDomain = null;
	        	
	        	if(domainName.endsWith(".co.uk"))
	        		topDomain = ".co.uk";
	        	else
	        		topDomain = domainName.substring(domainName.lastIndexOf('.')); 
	        	
	        	Vector emails = null;
	        	String referrerUrl = null;
  
	        	//get whois info
	        	IWhois whoisInfo = Application.GetWhoisManager().getWhois(topDomain);
	        	if (whoisInfo != null)
	        	{
		        	if (stopRequested)
		        	{
		        		((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
		        		return;
		        	}
		        	
		        	  Application.log(Level.FINE,"Getting whois info for " + domainName);
		        	  project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "gather.update.info", Integer.valueOf(progress), domainName));
	    	          
	    	          ((UserInterface)project.getUserInterface()).SetContactInfoProgress(progress);
		        	  
	        	  try
	        	  {
	        		 whoisInfo.Parse(domainName);
	        		 // Dates parsed before an exception are kept, since the catch below only logs.
	        		 Date activationDateDate = whoisInfo.GetRegistrationDate();
     	             if (activationDateDate != null)
     	        	   activatedDate = (new JulianDay(activationDateDate)).GetJulianDay();
     	             
     	             Date lastUpdateDate = whoisInfo.GetUpdateDate();
     	             if(lastUpdateDate != null)
     	            	 updatedDate = (new JulianDay(lastUpdateDate)).GetJulianDay();
     	             
     	             Date expirationDate = whoisInfo.GetExpirationDate();
     	             if(expirationDate != null)
     	            	 expiresDate = (new JulianDay(expirationDate)).GetJulianDay();
     	             
     	            
     	            // The whois text is stored as the record's referrer URL.
     	            referrerUrl = whoisInfo.GetWhoisInfo();
	        	  	
		        	Application.log(Level.FINE,"Getting whois contacts for " + domainName);
		        	// Replaces the list outright; whois runs first, so nothing gathered earlier is
		        	// lost.
		        	emails = toContactEmails(whoisInfo.GetContacts());
	        	  }
	        	  catch(Exception ex)
	        	  {
	        		  Application.logException(Level.INFO, "Could not retrieve whois info for "+domainName, ex);
	        	  }
	        	}
	        	 
	             //get Alexa info
	        	if(Application.GetWhoisManager().getDomainInfoGatherer() != null)
	        	{
		             if (stopRequested)
		             {
		               ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
		               return;
		             }
		             Application.log(Level.FINE,"Getting Alexa info for "+domainName);
		             project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "gather.update.alexa", Integer.valueOf(progress), domainName));
		              
		             ((UserInterface) project.getUserInterface()).SetContactInfoProgress(progress);
		              
	                 IDomainInfoGatherer alexa = Application.GetWhoisManager().getDomainInfoGatherer();
	                 BufferedReader input = null;
	                 try
	                 {
		                 input = HttpUtils.readPageSimple(new URL(alexa.GetURLForDomain(domainName)), 
		                         		30000, 1, 
		                         		"UTF-8", 
		                         		proxySettings,
		                         		"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");

			             String line = null;
			             StringBuffer page = new StringBuffer();
			             // Lines are joined without separators before parsing.
			             while ((line = input.readLine()) != null)
			                page.append(line);

			             alexa.Parse(page.toString());
			             domainDescription = (String) alexa.GetDescription();
		             
			             // After a successful parse the description is never null, so an existing
			             // record's description is replaced even by an empty one. When this step
			             // is skipped or fails early, it stays null and the stored description is
			             // kept.
			             if(domainDescription == null)
			            	 domainDescription = "";
			             
			             domainDescription = WebUtils.ReplaceHTMLSpecialEntities(domainDescription);
			             // The array holds name, title and email, in the same order as the whois
			             // contacts.
			             String[] contacts = (String[]) alexa.GetContact();
			             if (contacts != null)
			             {
			                EmailContact newContact = new EmailContact(null, contacts[0], contacts[1], contacts[2], "");
			                if (emails == null)
			                	emails = new Vector();
			                	
			                // Duplicates are judged by EmailContact equality, so a contact equal
			                // to one already found is not added twice.
			                if(!emails.contains(newContact))
			                	emails.add(newContact);
			             }
	                 }
	                 catch(Exception ex)
	                 {
	                	 Application.logException(Level.INFO, "Could not get data from Alexa for domain="+domainName, ex);
	                 }
	                 finally
	                 {
	                	 if(input != null)
	                		 try
	                		 {
	                			 input.close();
	                		 }
	                		 catch(Exception ex)
	                		 {
	                		 }
	                 }
	        	}
	        	 
	        	 if (stopRequested)
	             {
	                ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
	                return;
	             }
	             
	        	 // -1 means not fetched; the ranks are saved only if all three were read.
	        	 long competeRank = -1;
	        	 long uniqueVisitors = -1;
	        	 long visits = -1;
	        	 ICompeteRank competeInfo = Application.GetSearchEngineManager().getCompeteRankProvider();
	        	 if(competeInfo != null)
	        	 {
	        		 Application.log(Level.FINE,"Getting Compete.com info for "+domainName);
	        		 
	        		 BufferedReader input = null;
	        		 try
	        		 {
	        			 // The www prefix is stripped for the URL and for every parse call.
	        			 String URL = competeInfo.GetURL(WebUtils.StripWWW(domainName));
	        			 input = HttpUtils.readPageSimple(new URL(URL), 30000, 1, "UTF-8", proxySettings, "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
	        			 
	        			 String line = null;
		                 StringBuffer page = new StringBuffer();
		                 while ((line = input.readLine()) != null)
		                    page.append(line);
		                 
		                 competeRank = competeInfo.GetCompeteRank(page, WebUtils.StripWWW(domainName));
		                 visits = competeInfo.GetVisits(page, WebUtils.StripWWW(domainName));
		                 uniqueVisitors = competeInfo.GetUniqueVisitors(page, WebUtils.StripWWW(domainName));
	        		 }
	        		 catch (Exception e)
	                 {
	                  Application.logException(Level.INFO, "Could not get data from Alexa for domain=" + domainName, e);
	                 }
	                 finally
	                 {
	                    if (input != null)
	                       try
	                       {
	                          input.close();
	                       }
	                       catch (Exception e) {}
	                 }
	        	 }
	             
	             //get contact info from the referer url
	             ReferrerReader referrerReader = new ReferrerReader(project, referrerDomain.GetID());
		         // Loads the referrer URL paths stored for this domain.
		         project.readDatabasesRetry(referrerReader);

	             ArrayList referrers = referrerReader.getReferrers();
	             // Holds the contact page links found on all referrer pages, in the order found.
	             // Duplicates aren't removed, so a page linked from several referrers is fetched
	             // once per link.
	             ArrayList contactInfoHrefList = new ArrayList();
	             
	             int totalDownloads = 0;
	             Application.log(Level.FINE,"Getting info from referrers for "+domainName+" Referrers:"+(referrers != null));
	             
	             if(referrers != null)
	             {
		             for(Iterator referrerIter = referrers.iterator(); referrerIter.hasNext();)
		             {
		            	// The count grows only after a page is read successfully, so up to max
		            	// referrer pages are downloaded per domain. Pages skipped for their
		            	// extension or failing to load are not counted.
		            	if(totalDownloads >= Application.GetMaxPagesAllowedFromDomain())
		            		break;
		            	
		            	 ReferrerURLInfo referrerInfo = (ReferrerURLInfo) referrerIter.next();
		            	            		 
		            	 // Builds the full URL from the domain and the stored path.
		            	 String path = WebUtils.GetConnectURLFromDomainAndPath(referrerDomain.GetDomain(),referrerInfo.GetURLPath());
		            	 if(WebUtils.HasIllegalExtension(path))
		            		 continue;
		            	 
		            	 Application.log(Level.FINE,"Getting info from referrer "+path+" for "+domainName);
		            	 
		            	 BufferedReader input = null;
		            	 try
		                 {
			            	 input = HttpUtils.readPageSimple(new URL(path), 30000, 1, "UTF-8", proxySettings, "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");

			                 String line = null;
			                 StringBuffer page = new StringBuffer();
			                 while ((line = input.readLine()) != null)
			                    page.append(line);
			                 
			                 totalDownloads++;
			                 
			                 Application.log(Level.FINE,"Extracting emails from "+path);
			                 ArrayList referrerEmails = WebUtils.ExtractEmails(page);
			                 Application.log(Level.FINE,"Finished extracting emails from "+path);
							
							  Application.log(Level.FINE,"Extracting contact pages from "+path);
			                 contactInfoHrefList.addAll(WebUtils.ExtractContactPages(page.toString(), Application.GetContactKeywords(), path));
			                 Application.log(Level.FINE,"Finished extracting contact pages from "+path);
			                 
			                 
			                 if(referrerEmails != null)
			                 {
			                	 for(Iterator emailIter = referrerEmails.iterator(); emailIter.hasNext();)
			                	 {
			                		 String email = (String) emailIter.next();
			                		 
			                		 // Emails taken from pages get an empty name and title.
			                		 EmailContact newContact = new EmailContact(null, "", "", email, "");
					                 if (emails == null)
					                	emails = new Vector();
					                	
					                 if(!emails.contains(newContact))
					                	emails.add(newContact);
			                	 }
			                 }
		                 }
		            	 catch(Exception ex)
		            	 {
		            		 Application.logException(Level.INFO, "Could not get data from Alexa for domain="+domainName, ex);
		            	 }
		            	 finally
		            	 {
		            		 if(input != null)
		            			 try
	                		     {
			                		 input.close();
			                	 }
	                		     catch(Exception ex)
			            		 {
	                  		     }
		            	 }
		             }
	             }
	             //end get contact info from the referer url
	           
	             Application.log(Level.FINE,"Parsing contact pages for domain "+domainName);
	             //get contact info from contact pages
	             if(contactInfoHrefList.size() > 0)
	             {
		             // Every collected link is fetched; unlike referrer pages, no page limit
		             // applies here.
		             for(Iterator hrefIter = contactInfoHrefList.iterator(); hrefIter.hasNext();)
		             {
		            	 String path = (String) hrefIter.next();
		
		            	 BufferedReader input = null;
		            	 try
		            	 {
			                 // Normalised with GetConnectURL first. A failure here, like a failed
			                 // read, is logged, and the next link is tried.
			                 path = WebUtils.GetConnectURL(path);
			                 Application.log(Level.FINE,"Parsing contact page "+path);
			                 
			                 input = HttpUtils.readPageSimple(new URL(path), 30000, 1, "UTF-8", proxySettings, "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
	
			                 String line = null;
			                 StringBuffer page = new StringBuffer();
			                 while ((line = input.readLine()) != null)
			                    page.append(line);
			                 
			                 Application.log(Level.FINE,"Extracting emails from contact page "+path);
			                 ArrayList contactPageEmails = WebUtils.ExtractEmails(page);
			                 Application.log(Level.FINE,"Finished extracting emails from contact page "+path);
			                 
			                 if(contactPageEmails != null)
			                 {
			                	 for(Iterator emailIter = contactPageEmails.iterator(); emailIter.hasNext();)
			                	 {
			                		 String email = (String) emailIter.next();
			                		 
			                		 EmailContact newContact = new EmailContact(null, "", "", email, "");
					                 if (emails == null)
					                	emails = new Vector();
					                	
					                 if(!emails.contains(newContact))
					                	emails.add(newContact);
			                	 }
			                 }
		            	 }
		            	 catch(Exception ex)
		            	 {
		            		 Application.logException(Level.INFO, "Could not parse page for contacts", ex);
		            	 }
		             	finally
		             	{
		             		if(input != null)
		             			try
			            		{
			            			input.close();
			            		}
		             			catch(Exception ex)
		             			{
		             			}
	        		
		             	}
		             }
	             }
	           //end get info from contact pages
	             
	           
	             
	             
	           //update contact info    
	             ReferrerRecord contact = null;
	             // Looked up after all the network steps, so the merge starts from the record as
	             // stored at that point.
	             domainReader.setDomainId((Integer) idResults.GetSecondaryKey(domainReferrerID));
	             project.readDatabasesRetry(domainReader);
	             contact = domainReader.getContactInfo();
	             
	             String yahooCategories = null;
	             String dmozCategories = null;
	             Application.log(Level.FINE,"Getting Yahoo categories for domain "+domainName);
	             ArrayList yahooCatList = new ArrayList();
	             String wwwDomain;
	             if(domainName.startsWith("www."))
	            	 wwwDomain = domainName.substring("www.".length());
	             else
	            	 wwwDomain = "www."+domainName;
             
	             // fetchCategories may return null, so the merged lists are built fresh and only
	             // non-null results are added.
	             ArrayList catList = fetchCategories(domainName, yahooName);
	             ArrayList wwwCatList = fetchCategories(wwwDomain, yahooName);
             
	             if(catList != null)
	            	 yahooCatList.addAll(catList);
	             
	             if(wwwCatList != null)
	             {
	            	 // Adds the entries from the other form of the name that the first list lacks,
	            	 // keeping the order in which they were first seen.
	            	 for(Iterator iter = wwwCatList.iterator(); iter.hasNext();)
	            	 {
	            		 Object nextItem = iter.next();
	            		 if(!yahooCatList.contains(nextItem))
	            			 yahooCatList.add(nextItem);
	            	 }
	             }
	             
	             Application.log(Level.FINE,"Getting Dmoz categories for domain "+domainName);
	             ArrayList dmozCatList = new ArrayList();
	             catList = fetchCategories(domainName, dmozName);
	             wwwCatList = fetchCategories(wwwDomain, dmozName);
             
	             if(catList != null)
	            	 dmozCatList.addAll(catList);
	             
	             if(wwwCatList != null)
	             {
	            	 for(Iterator iter = wwwCatList.iterator(); iter.hasNext();)
	            	 {
	            		 Object nextItem = iter.next();
	            		 if(!dmozCatList.contains(nextItem))
	            			 dmozCatList.add(nextItem);
	            	 }
	             }
	             
	             // Empty lists become null here.
	             yahooCategories = joinWithSemicolons(yahooCatList);
	             dmozCategories = joinWithSemicolons(dmozCatList);
	             

	             boolean contactCreated = false;
	             // A new record takes the yahooName categories and the dmozName categories in the
	             // two text slots that an existing record fills through setCategoriesText and
	             // setKeywords.
	             if(contact == null)
	             {
	            	 contactCreated = true;
	            	 contact = new ReferrerRecord(null, 
	                  		domainReferrerID, 
	                  		Integer.valueOf(-1), 
	                  		0, 
	                  		referrerUrl, 
	                  		0, 
	                  		(new JulianDay()).GetJulianDay(), 
	                  		yahooCategories, 
	                  		dmozCategories, 
	                  		activatedDate,
	                  		updatedDate,
	                  		expiresDate,
	                  		domainDescription,
	                  		false);
	             }
	             else
	             {
	            	if(activatedDate != -1)
	            		contact.setActivatedDate(activatedDate);
	            	
	            	if(updatedDate != -1)
		            	contact.setUpdatedDate(updatedDate);
		            
	            	if(expiresDate != -1)
		            	contact.setExpiresDate(expiresDate);
		            
	            	 contact.setLastUpdated((new JulianDay()).GetJulianDay());
	            	 
	            	 if(referrerUrl != null)
	            		 contact.setReferrerUrl(referrerUrl);
	            	 
	                 // Unlike the dates and URL, these are set unconditionally, so when no
	                 // categories are found the stored ones become null.
	                 contact.setKeywords(dmozCategories);
	                 contact.setCategoriesText(yahooCategories);
	                 
	                 if(domainDescription != null)
	                	 contact.setDescription(domainDescription);
	             }
                 
	             Application.log(Level.FINE,"Retrieving email contact resultset for domain "+domainName);
                 // The merge below works as in SecondaryUpdateThread.updateDomain.
                 EmailContactResultSet newContacts = contact.getContactResultSet();
	                 
	                 if (emails != null)
	                 {
	                    if (newContacts == null)
	                       newContacts = new EmailContactResultSet();
	                 
	                    for (int j = 0; j < emails.size(); j++)
	                    {
	                       EmailContact cur = (EmailContact) emails.get(j);
	                       if (!newContacts.ContainsContactEmail(cur))
	                       {
	                          cur.setContactId(contact.getReferrerId());
	                          newContacts.AddContactEmail(cur);
	                       }
	                    }
	                 }
	                 
	                 // Defaults are added only for a new record; an existing one keeps its stored
	                 // contacts plus those found now.
	                 if (contactCreated)
	                 {
	                    if (newContacts == null)
	                       newContacts = new EmailContactResultSet();
	                 
	                    EmailContact[] dummyEmails = EmailContact.createDefaultContacts(domainName);
	                    for (int j = 0; j < dummyEmails.length; j++)
	                    {
	                       if (!newContacts.ContainsContactEmail(dummyEmails[j]))
	                       {
	                          dummyEmails[j].setContactId(contact.getReferrerId());
	                          newContacts.AddContactEmail(dummyEmails[j]);
	                       }
	                    }
	                 }
             
	                 // Ranks are stored under the referrer domain ID, not the secondary key.
	                 if(competeRank != -1 && uniqueVisitors != -1 && visits != -1)
	                 {
	                	 project.getDatabase().saveCompeteRanks(referrerDomain.GetID().intValue(),competeRank, visits, uniqueVisitors);
	                 }
	                 
	                 Application.log(Level.FINE, "Updating contact information for domain "+domainName);
	                 // Saved even when every source returned nothing, so an existing record's
	                 // last-updated day still advances.
	                 project.getDatabase().saveContactInfo(contact, newContacts, true);
	                 Application.log(Level.FINE, "Finished updating contact information for domain "+domainName);
	        }
	        catch (Exception e)
	        {
	            Application.logException(Level.INFO, "Failed to update contact info for domain " + domainName, e);
	        }
	        finally
	        {
            	if (stopRequested)
                {
                   ((UserInterface)project.getUserInterface()).ShowContactInfoProgress(false);
                   return;
                }
            
            	progress = (i+1) * 100 / domains.size();
            	project.onStatusMessage(Message.Arg(Application.getResourceBundle(), "updated.contacts", Integer.valueOf(progress), 
            			Integer.valueOf(i + 1), Integer.valueOf(domains.size())));
            
            	((UserInterface) project.getUserInterface()).SetContactInfoProgress(progress);
	        }
	   }
	   
	   /**
	    * Runs the same query as ContactInfoReader, nested in UpdateThread, and reports the same
	    * reader name.
	    */
	   class DomainContactReader extends ProjectDbReaderTask
	   {
	      private Integer domainId;
	      private ReferrerRecord contactInfo;
	      
	      public void setDomainId(Integer domainId)
	      {
	         this.domainId = domainId;
	         contactInfo = null;
	      }
	      
	      @Override
	      public void runQuery()
	         throws SQLite.Exception
	      {
	         if (domainId != null)
	            contactInfo = project.getDatabase().loadContactInfo(domainId, this);
	      }
	      
	      @Override
	      public String getReaderName()
	      {
	         return "ContactInfoReader";
	      }
	      
	      public ReferrerRecord getContactInfo()
	      {
	         return contactInfo;
	      }
	   }
   }
   
   /**
    * Database read task that returns the referrer URL records for one domain ID.
    */
   class ReferrerReader extends ProjectDbReaderTask
   {
      private ArrayList referrers;
      private Project project;
      private Integer domainId;
      
      /**
       * Keeps the project it is given rather than using the outer instance's project.
       */
      public ReferrerReader(Project project, Integer domainId)
      {
        this.project = project;
        this.domainId = domainId;
      }
      
      @Override
      public void runQuery()
         throws SQLite.Exception, ConfigurationException
      {
         referrers = project.getDatabase().getReferrerUrlsByDomainId(domainId, this);
      }
      
      /**
       * Null until runQuery has run, which is why updateDomainDetails checks it before iterating.
       */
      public ArrayList getReferrers()
      {
         return referrers;
      }
      @Override
      public String getReaderName()
      {
         return "ContactUpdater.ReadReferrers";
      }
   }
}
