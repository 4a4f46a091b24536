package com.evdevel.util;

/**
 * The file name checks of FileUtils under the name the report preferences use.
 */
public class FileNameUtil extends FileUtils
{
}
