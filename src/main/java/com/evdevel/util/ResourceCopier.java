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
  /**
   * Copies a resource to a file path. It returns silently when either name is null or the resource
   * cannot be found. I/O errors are logged, not thrown, and a partly written file may remain.
   */
  public static void copyResourceToFile(String paramString1, String paramString2, boolean paramBoolean, String paramString3, String paramString4, String paramString5)
  {
    if ((paramString1 == null) || (paramString2 == null))
      return;
    URL localURL = AbstractApplication.GetURLOfImageFromJar(paramString1, paramBoolean, paramString3, paramString4, paramString5);
    // Falls back to the system class loader when the application lookup finds nothing.
    if (localURL == null)
      localURL = ClassLoader.getSystemResource(paramString1);
    if (localURL == null)
      return;
    File localFile1 = new File(paramString2);
    // Missing parent directories are created. An existing target file is overwritten.
    if (localFile1.getParentFile() != null)
      localFile1.getParentFile().mkdirs();
    InputStream localInputStream = null;
    FileOutputStream localFileOutputStream = null;
    byte[] arrayOfByte = new byte[512];
    try
    {
      localInputStream = localURL.openStream();
      localFileOutputStream = new FileOutputStream(paramString2);
      int i = 0;
      // read returns 0 only for an empty buffer, so in practice -1 ends the loop.
      while ((i = localInputStream.read(arrayOfByte)) > 0)
        localFileOutputStream.write(arrayOfByte, 0, i);
    }
    catch (IOException localIOException)
    {
      AbstractApplication.log(Level.INFO, "Error while copying from jar file: " + paramString1, localIOException);
    }
    finally
    {
      // Each stream is closed separately, so a failure closing the output still lets the input
      // close.
      try
      {
        if (localFileOutputStream != null)
          localFileOutputStream.close();
      }
      catch (IOException localIOException1)
      {
      }
      try
      {
        if (localInputStream != null)
          localInputStream.close();
      }
      catch (IOException localIOException2)
      {
      }
    }
  }
}
