package com.evdevel.util;

/**
 * The default sorting of the backlink views: by page rank while the site rank services are
 * reached, by referrer otherwise.
 */
public class SortDefaults
{
	public static boolean preferRankColumn()
	{
		return ConnectionState.isConnected();
	}
}
