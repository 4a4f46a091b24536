package com.evdevel.util;

/**
 * Marks the objects that start long work shown in a ProgressDialog (backup, restore, data
 * removal) and hand themselves to it as its listener.
 */
public interface ProgressEventListener
{
}
