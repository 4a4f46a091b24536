package com.evdevel.util;

/**
 * Whether the backlink tables show the site rank columns (page rank and backlinks), which they
 * do while the site rank services are reached; the summary columns after them move by two.
 */
public class AppMode
{
	public static boolean isBacklinksMode()
	{
		return ConnectionState.isConnected();
	}
}
