package com.evdevel.db;

import com.evdevel.resultset.AbstractResultSet;

import java.io.File;

/**
 * A query on one month database through the ConnectionManager: applyTo sets the SQL and the
 * result set, run executes it there.
 */
public class PendingQuery
{
	private final ConnectionManager manager;
	private final String path;
	private String sql;
	private AbstractResultSet result;

	PendingQuery(ConnectionManager manager, String path)
	{
		this.manager = manager;
		this.path = path;
	}

	/** True when the month database exists. */
	public boolean isReady()
	{
		return new File(path).isFile();
	}

	public void applyTo(String sql, AbstractResultSet result)
	{
		this.sql = sql;
		this.result = result;
	}

	public void run() throws SQLite.Exception
	{
		SQLite.Database db = manager.connect(path);
		if (db == null)
			throw new SQLite.Exception("database missing: " + path);
		synchronized (db)
		{
			db.exec(sql, result);
		}
	}
}
