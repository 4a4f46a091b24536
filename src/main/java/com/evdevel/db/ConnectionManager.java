package com.evdevel.db;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Keeps the connections to a project's older month databases, opened on first use and shared by
 * the queries that span several months, until the project is closed.
 */
public class ConnectionManager
{
	private static ConnectionManager instance;

	/** folder + separator + file name -> SQLite.Database */
	private final Hashtable connections = new Hashtable();

	public static synchronized ConnectionManager getInstance()
	{
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	/**
	 * A query on the month database fileName in the folder connectionKey. It is not ready when
	 * the file is missing. A database with no connection key (folder) is not configured.
	 */
	public PendingQuery getPendingQuery(String connectionKey, String fileName) throws com.evdevel.ConfigurationException
	{
		if (connectionKey == null)
			throw new com.evdevel.ConfigurationException("no database folder for " + fileName);
		return new PendingQuery(this, connectionKey + File.separator + fileName);
	}

	/** The open connection to the database file, opened now when needed; null when missing. */
	synchronized SQLite.Database connect(String path) throws SQLite.Exception
	{
		SQLite.Database db = (SQLite.Database) connections.get(path);
		if (db != null)
			return db;
		if (!new File(path).isFile())
			return null;
		db = new SQLite.Database();
		db.open(path, 0444);
		connections.put(path, db);
		return db;
	}

	/** Closes the connections to the month databases of a project (its folder name). */
	public static void closeConnections(String projectName)
	{
		getInstance().close(projectName);
	}

	/** Closes every connection. */
	public static void closeAll()
	{
		getInstance().close(null);
	}

	private synchronized void close(String projectName)
	{
		ArrayList closed = new ArrayList();
		for (Iterator it = connections.keySet().iterator(); it.hasNext();)
		{
			String path = (String) it.next();
			String folder = new File(path).getParentFile() == null ? "" : new File(path).getParentFile().getName();
			if (projectName == null || folder.equals(projectName))
				closed.add(path);
		}
		for (int i = 0; i < closed.size(); i++)
		{
			SQLite.Database db = (SQLite.Database) connections.remove(closed.get(i));
			try
			{
				db.close();
			}
			catch (SQLite.Exception ignored)
			{
				// the connection is dropped either way
			}
		}
	}
}
