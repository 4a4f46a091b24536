/*
 * One file-system entry: its name, folder, link and file flags, size and time.
 */
package com.evdevel.util;

public abstract interface FileEntry
{
  public abstract String GetName();

  public abstract boolean IsFolder();

  public abstract boolean IsSymbolicLink();

  public abstract boolean IsFile();

  public abstract long GetSize();

  public abstract long GetTime();
}
