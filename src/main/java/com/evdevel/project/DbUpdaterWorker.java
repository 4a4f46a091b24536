/*
 * Hands the filter to a filtered task, opens the task on the three databases with this worker as
 * its access key, runs it, then closes it and drops it from the manager. The name stays null until
 * setName is called.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.AccessKey;
import com.evdevel.ConfigurationException;
import com.evdevel.RequestsHandler;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.Database2;
import com.evdevel.filter.DataFilter;

import java.util.logging.Level;

/**
 * Runs a database task under the project lock: opens the databases for it (see
 * CachedDatabaseBase.open), runs its body and detaches them. A database error is kept on the task.
 */
class DbUpdaterWorker implements LockRequest, AccessKey, RequestsHandler
{
	private final Database2 theDB;
	private final Database2 mirrorDB;
	private final Database2 ssDB;
	private final DatabaseTask task;
	private final ProjectWorkerManager manager;
	private String name;

	DbUpdaterWorker(Database2 theDB, Database2 mirrorDB, Database2 ssDB, DatabaseTask task,
		ProjectWorkerManager manager)
	{
		this.theDB = theDB;
		this.mirrorDB = mirrorDB;
		this.ssDB = ssDB;
		this.task = task;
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
		// Type 0 marks a writer; readers ask for type 2.
		return 0;
	}

	public String getTaskName()
	{
		return task.getWriterName();
	}

	void runUpdate(DataFilter filter) throws ConfigurationException, LockException
	{
		// Only filtered tasks take the filter: setFilter stores it and passes it through setData
		// to setGatherer. Other tasks ignore it.
		if (task instanceof FilteredDatabaseTask)
			((FilteredDatabaseTask) task).setFilter(filter);
		// If open throws, the finally block below never runs.
		task.open(this, theDB, mirrorDB, ssDB);
		try
		{
			task.execute();
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Database error in task " + getTaskName() + ": " + e.getMessage());
			task.setPendingException(this, e);
		}
		finally
		{
			task.close(this);
			manager.removeWriterTask(task);
		}
	}
}
