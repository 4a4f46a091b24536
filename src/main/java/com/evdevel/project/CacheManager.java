package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

/**
 * The settings the program keeps read: refreshCache drops the proxy settings it holds, so that
 * they are read again from the application database when next needed.
 */
public class CacheManager
{
	private CacheManager()
	{
	}

	public static void refreshCache()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		if (storage != null)
			storage.resetProxy();
	}
}
