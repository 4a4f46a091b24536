package com.evdevel.db;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The local databases opened for each project (LocalDatabase.open registers them); a project
 * that is reset is taken out and its databases are closed.
 */
public class DatabaseRegistry
{
	private static final Hashtable databases = new Hashtable();

	private DatabaseRegistry()
	{
	}

	static synchronized void register(String projectName, AbstractDatabase database)
	{
		if (projectName == null || database == null)
			return;
		ArrayList list = (ArrayList) databases.get(projectName);
		if (list == null)
			databases.put(projectName, list = new ArrayList());
		for (int i = list.size() - 1; i >= 0; i--)
			if (((AbstractDatabase) list.get(i)).isClosed())
				list.remove(i);
		list.add(database);
	}

	public static void unregister(String projectName)
	{
		ArrayList list;
		synchronized (DatabaseRegistry.class)
		{
			list = projectName == null ? null : (ArrayList) databases.remove(projectName);
		}
		for (int i = 0; list != null && i < list.size(); i++)
		{
			AbstractDatabase database = (AbstractDatabase) list.get(i);
			if (database.isOpen())
				database.close();
		}
	}
}
