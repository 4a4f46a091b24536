package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DbObservable;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.util.RefreshVector;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Refreshes the data sources of a report view under the report refresh lock: each source is
 * opened on the project's databases, refreshed and closed again. A stop ends it between two
 * sources.
 */
class ReportTask implements ProjectTask
{
	private final DbObservable dbObservable;
	private final DatabaseOperation dbOperation;
	private final ProjectDatabase2 theDB;
	private final Integer reportId;
	private final DelegatingDatabase[] observers;
	private final ProjectWorkerManager manager;
	private volatile boolean running;
	private String name;

	ReportTask(DbObservable dbObservable, DatabaseOperation dbOperation, ProjectDatabase2 theDB, Integer reportId,
		DelegatingDatabase[] observers, ProjectWorkerManager manager)
	{
		this.dbObservable = dbObservable;
		this.dbOperation = dbOperation;
		this.theDB = theDB;
		this.reportId = reportId;
		this.observers = observers;
		this.manager = manager;
	}

	public void runTask()
	{
		running = true;
		for (int i = 0; observers != null && i < observers.length && running; i++)
		{
			DelegatingDatabase source = observers[i];
			if (source == null)
				continue;
			source.open(manager, dbObservable, dbOperation, theDB);
			try
			{
				// the source loads what its query needs (reset); one that names its query (getName)
				// and hands a result set gets it filled before it refreshes: from the project's
				// settings, or, for a source that names its days, from the month databases that hold
				// them (count 0: its two days; else every month of its range)
				source.reset();
				String query = source.getName();
				com.evdevel.resultset.AbstractResultSet results = query == null ? null : source.getResultSet();
				if (results != null && source.getStartDay() == null)
					source.query(query, results);
				else if (results != null && source.getCount() == 0)
					source.loadRange(query, results, source.getStartDay(), source.getEndDay(), false);
				else if (results != null)
					source.loadOverlapping(query, results, source.getStartDay(), source.getEndDay(), false);
				source.load();
				// an output that has read its data is done (reset clears that again)
				if (source instanceof com.evdevel.ui.ChartBase)
					((com.evdevel.ui.ChartBase) source).setDone(true);
			}
			catch (SQLite.Exception e)
			{
				AbstractApplication.log(Level.INFO, "[ReportTask] the query of " + source.getDescription() + " failed", e);
			}
			catch (com.evdevel.ConfigurationException e)
			{
				AbstractApplication.log(Level.INFO, "[ReportTask] the query of " + source.getDescription() + " failed", e);
			}
			finally
			{
				source.close(manager);
			}
			AbstractApplication.log(Level.FINEST, "[ReportTask] refreshed " + source.getName() + " for report id [" + reportId + "]");
		}
	}

	/** This task's sources, then those of the later task that are not among them, as the later task. */
	ReportTask followedBy(ReportTask later)
	{
		Vector sources = new RefreshVector();
		sources.addAll(Arrays.asList(observers));
		for (int i = 0; i < later.observers.length; i++)
			sources.add(later.observers[i]);
		ReportTask task = new ReportTask(later.dbObservable, later.dbOperation, later.theDB, reportId,
			(DelegatingDatabase[]) sources.toArray(new DelegatingDatabase[sources.size()]), manager);
		task.setName(later.getName());
		return task;
	}

	public synchronized void stop()
	{
		running = false;
	}

	public int getLockType()
	{
		return 1;
	}

	public String getTaskName()
	{
		return "ReportRefresh#" + reportId;
	}

	public String getTaskDescription()
	{
		return "refresh";
	}

	/** The worker is done with this report. */
	public void finish()
	{
		manager.removeWorker(reportId);
	}

	public String getProjectName()
	{
		return manager.getProjectName();
	}

	public Integer getReportId()
	{
		return reportId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
