/*
 * Reads URLs, one per line, from text files and returns them as a set of DomainParser objects.
 * loadUrlsFromFiles merges the results of loadUrlsFromFile, which calls parseUrlFile with errors
 * suppressed. parseUrlFile opens the file through openReader, normalizes each line, parses it and
 * always closes the reader. Unreadable files and bad lines are logged and skipped unless the
 * caller asks for exceptions.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.WebUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

public final class UrlFileImporter
{
   /**
    * Imports a set of URLs from a list of files
    *
    * @param files Files to import from
    */
   public static HashSet loadUrlsFromFiles(Vector files)
   {
      HashSet result = new HashSet();
      if (files == null)
      {
         Application.log(Level.INFO, "Import file list is null");
         return result;
      }

      // Each element must be a String file name. A file whose import failed yields null and is
      // skipped, and addAll drops entries already in the set.
      for (int i = 0; i < files.size(); i++)
      {
         String fileName = (String)files.elementAt(i);
         HashSet fileUrls = loadUrlsFromFile(fileName);
         if (fileUrls != null)
         {
            result.addAll(fileUrls);
         }
      }
      return result;
   }
   
   /**
    * Parses a single file importing all URLs from there
    * @param fileName the file to read
    * @return the imported URLs, or null when the import fails
    */
   public static HashSet loadUrlsFromFile(String fileName)
   {
      // Besides parse errors, this also catches runtime failures from DomainParser and returns
      // null instead.
      try
      {
         return parseUrlFile(fileName, false);
      }
      catch (Exception ex)
      {
         return null;
      }
   }

   /**
    * A missing or unopenable file returns an empty set even when throwExceptions is true, because
    * openReader only logs and returns null.
    */
   public static HashSet parseUrlFile(String fileName, boolean throwExceptions)
      throws Exception
   {
      HashSet result = new HashSet();
      IntHashSet crcUrls = new IntHashSet();
      
      BufferedReader reader = openReader(new File(fileName));
      if (reader == null)
      {
         //appropriate message is logged
         return result; 
      }

      String line = null;
      try
      {
         while ((line = reader.readLine()) != null)
         {
            if (line.trim().length() == 0)
            {
                continue; //skip blank line
            }

            //add the http prefix if missing
            if (line.indexOf("://") == -1)
            {
               // url adresses should have the http:// prefix
               // if the string doesn't have the prefix, add it
               line = "http://" + line.trim();
            }
            else
            {
                line = line.trim();
            }

            if (line == null)
            {
               continue;
            }

            try //make a url
            {
               DomainParser newDomain = new DomainParser(
                    com.evdevel.util.WebUtils.StripLastSlashes(line));

               if (!crcUrls.contains(newDomain.hashCode()))
               {
                  result.add(newDomain);
               }
            }
            catch (MalformedURLException ex)
            {
               // A malformed line is logged and skipped, so reading goes on with the next line
               // unless throwExceptions is set.
               Application.log(Level.INFO,
                  "Failed to parse url " + line + " while importing from file " + fileName, ex);
               if (throwExceptions)
               {
                   throw ex;
               }
            }
         }
      }
      catch (IOException ex)
      {
         // A read error stops the loop. The URLs gathered so far are returned unless
         // throwExceptions is set.
         Application.log(Level.INFO, "Error while reading from file " + fileName, ex);
         if (throwExceptions)
         {
            throw ex;
         }
      }
      finally
      {
         // Runs on every path, including the rethrow cases.
         closeReader(reader);
      }
      return result;
   }

   /**
    * A null path, a missing file or an open failure is logged at INFO, and null is returned
    * instead of throwing.
    */
   private static BufferedReader openReader(File file)
   {
      try
      {
         if (file == null)
         {
            throw new NullPointerException("Import file cannot be null");
         }

         if (!file.exists())
         {
            throw new FileNotFoundException(file.getPath());
         }

         return new BufferedReader(new FileReader(file));
      }
      catch (Exception ex)
      {
         Application.log(Level.INFO, "cannot open file " + file, ex);
         return null;
      }
   }

   /**
    * Errors while closing are ignored so they cannot hide the import result.
    */
   private static void closeReader(BufferedReader reader)
   {
      try
      {
         reader.close();
      }
      catch (Exception e)
      {
      }
   }
}
