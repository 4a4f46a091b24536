/*
 * Copies a named resource to a file path. It looks the resource up first through the application's
 * jar lookup and then through the system class loader.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;

public class ResourceCopier
{
  public static void copyResourceToFile(String resourceName, String targetPath, boolean updatable, String jarName, String jarDirName, String defaultJarDirName)
  {
    // Null arguments, or a resource that neither lookup finds, return without creating anything.
    if ((resourceName == null) || (targetPath == null))
      return;
    URL resource = AbstractApplication.GetURLOfImageFromJar(resourceName, updatable, jarName, jarDirName, defaultJarDirName);
    if (resource == null)
      resource = ClassLoader.getSystemResource(resourceName);
    if (resource == null)
      return;
    File target = new File(targetPath);
    // Parent directories are created first. A bare file name has no parent and is written relative
    // to the working directory.
    if (target.getParentFile() != null)
      target.getParentFile().mkdirs();
    InputStream in = null;
    FileOutputStream out = null;
    byte[] buffer = new byte[512];
    try
    {
      in = resource.openStream();
      out = new FileOutputStream(targetPath);
      int count = 0;
      while ((count = in.read(buffer)) > 0)
        out.write(buffer, 0, count);
    }
    catch (IOException e)
    {
      // Read and write errors are logged at INFO and not rethrown, so a partly written file may
      // remain.
      AbstractApplication.log(Level.INFO, "Error while copying from jar file: " + resourceName, e);
    }
    finally
    {
      // Each stream is closed in its own try, so a failing close of one still lets the other
      // close.
      try
      {
        if (out != null)
          out.close();
      }
      catch (IOException ignored)
      {
      }
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }
}
