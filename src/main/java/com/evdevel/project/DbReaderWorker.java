/*
 * Opens the reader on the three databases with this worker as its access key, runs its query, then
 * closes it and drops it from the manager, in that order. The name stays null until setName is
 * called.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.AccessKey;
import com.evdevel.ConfigurationException;
import com.evdevel.RequestsHandler;
import com.evdevel.db.Database2;

import java.util.logging.Level;

/**
 * Runs a reader under the project lock: opens the databases for it (see CachedDatabaseBase.open),
 * runs its query and closes them. A database error is kept on the reader.
 */
class DbReaderWorker implements LockRequest, AccessKey, RequestsHandler
{
	private final Database2 theDB;
	private final Database2 mirrorDB;
	private final Database2 ssDB;
	private final ProjectDbReaderTask reader;
	private final ProjectWorkerManager manager;
	private String name;

	DbReaderWorker(Database2 theDB, Database2 mirrorDB, Database2 ssDB, ProjectDbReaderTask reader,
		ProjectWorkerManager manager)
	{
		this.theDB = theDB;
		this.mirrorDB = mirrorDB;
		this.ssDB = ssDB;
		this.reader = reader;
		this.manager = manager;
	}

	void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getLockType()
	{
		// Type 2 marks a reader, as against a writer's type 0.
		return 2;
	}

	public String getTaskName()
	{
		return reader.getReaderName();
	}

	void preload() throws ConfigurationException, com.evdevel.awrserver.LockException
	{
		// Open runs before the try, so if it throws, the finally block is skipped and the reader
		// is neither closed nor removed.
		reader.open(this, theDB, mirrorDB, ssDB);
		try
		{
			reader.runQuery();
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Database error in reader " + getTaskName() + ": " + e.getMessage());
			reader.setSavedException(this, e);
		}
		finally
		{
			reader.close(this);
			manager.removeReaderTask(reader);
		}
	}
}
