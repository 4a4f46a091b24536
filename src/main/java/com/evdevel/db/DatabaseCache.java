package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

/**
 * The rows the application database keeps read (a server's database caches what it sent):
 * cleared when projects were removed, so that the next reading gets them anew.
 */
public class DatabaseCache
{
	private DatabaseCache()
	{
	}

	public static void clear()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		ProjectDatabase2 database = storage == null ? null : storage.getDatabase();
		if (database != null)
			database.refreshCache();
	}
}
