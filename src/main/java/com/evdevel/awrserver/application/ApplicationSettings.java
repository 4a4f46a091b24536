package com.evdevel.awrserver.application;

import com.evdevel.awrserver.DatabaseClient;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.resultset.AbstractResultSet;

import java.io.File;
import java.util.Hashtable;

/**
 * The server's application-wide state: which clients are logged in, who holds the application
 * lock, and the application database (data/application.db) that the clients' "sql 1" requests
 * run on.
 */
public class ApplicationSettings
{
	private static ApplicationSettings instance;

	private Hashtable usersByClient = new Hashtable();
	private Integer appLockOwner;
	private boolean appLockExclusive;
	private int sharedAppLocks;
	private Hashtable sharedLockOwners = new Hashtable();
	private SQLite.Database database;

	private ApplicationSettings()
	{
	}

	public static synchronized ApplicationSettings forOwner(ServerApplication owner)
	{
		if (owner == null)
			throw new IllegalArgumentException("Invalid argument : null.");
		if (instance == null)
			instance = new ApplicationSettings();
		return instance;
	}

	public synchronized void addClient(Integer clientId, String userName)
	{
		usersByClient.put(clientId, userName);
	}

	public synchronized String getUserName(Integer clientId)
	{
		return (String) usersByClient.get(clientId);
	}

	public synchronized boolean isLoggedIn(Integer clientId)
	{
		return usersByClient.containsKey(clientId);
	}

	/**
	 * Forgets the client: its login and any application lock it holds.
	 */
	public synchronized void removeClient(Integer clientId)
	{
		usersByClient.remove(clientId);
		releaseAppLock(clientId);
	}

	/**
	 * An exclusive lock is granted when no other client holds any application lock; a shared lock
	 * when no other client holds the exclusive one. A client holding the lock gets it again.
	 */
	public synchronized boolean acquireAppLock(Integer clientId, boolean exclusive)
	{
		if (appLockOwner != null && !appLockOwner.equals(clientId))
			return false;
		if (exclusive)
		{
			int others = sharedAppLocks - (sharedLockOwners.containsKey(clientId) ? 1 : 0);
			if (others > 0)
				return false;
			appLockOwner = clientId;
			appLockExclusive = true;
			return true;
		}
		if (!sharedLockOwners.containsKey(clientId))
		{
			sharedLockOwners.put(clientId, Boolean.TRUE);
			sharedAppLocks++;
		}
		return true;
	}

	public synchronized boolean releaseAppLock(Integer clientId)
	{
		boolean held = false;
		if (appLockOwner != null && appLockOwner.equals(clientId))
		{
			appLockOwner = null;
			appLockExclusive = false;
			held = true;
		}
		if (sharedLockOwners.remove(clientId) != null)
		{
			sharedAppLocks--;
			held = true;
		}
		return held;
	}

	public synchronized boolean isAppLockExclusive()
	{
		return appLockExclusive;
	}

	private SQLite.Database getDatabase() throws SQLite.Exception
	{
		if (database == null)
		{
			File folder = new File(ServerApplication.GetApplicationFolder(), "data");
			folder.mkdirs();
			SQLite.Database db = new SQLite.Database();
			db.open(new File(folder, "application.db").getPath(), 0666);
			database = db;
		}
		return database;
	}

	/**
	 * Runs statements on the application database; with a result set, its rows go there. With
	 * args, one statement runs with them bound to its parameters (%q and %Q).
	 */
	public synchronized void execute(String sql, AbstractResultSet resultSet, String[] args) throws SQLite.Exception
	{
		if (args != null)
			getDatabase().exec(sql, resultSet, args);
		else
			getDatabase().exec(sql, resultSet);
	}

	public synchronized int getLastInsertedId() throws SQLite.Exception
	{
		return DatabaseClient.lastInsertRowId(getDatabase());
	}
}
