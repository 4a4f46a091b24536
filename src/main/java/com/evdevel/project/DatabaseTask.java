/*
 * Wraps a CachedDatabaseBase delegate, chosen through the SQLite mode flag from
 * DbMigrationListener, and forwards its SQL, query, count and result methods to it. The delegate
 * is built in the constructor and rebuilt in attach when the flag has changed since, so a task
 * object reused across a mode switch talks to a delegate that matches the current mode. An error
 * passed to setPendingException is kept both here and on the delegate. attach clears the local
 * copy, so isSuccessful and getPendingException describe the current run together with the
 * delegate's configuration error.
 */
package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.DbMigrationListener;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.Database2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * A change written to a project's databases. The worker that runs it attaches the databases,
 * calls its body and detaches them; the body's SQL goes through the connection set built for
 * the access mode in force (see ProjectDbReaderTask). The body stands under one of the names
 * execute, run, perform, doTask, update, runUpdate or write; each hands on to the next, so a
 * task implements one.
 */
public abstract class DatabaseTask extends CachedDatabaseBase
{
	/**
	 * Mode the current delegate was built for; attach compares it with the live flag to decide
	 * whether to build a new delegate.
	 */
	private boolean sqliteMode;
	/**
	 * Target of every forwarded call; it is replaced only in the constructor and in attach.
	 */
	private CachedDatabaseBase delegate;
	/**
	 * This task's own copy of the last error given to setPendingException; it is null after attach
	 * until a new error is reported.
	 */
	private SQLite.Exception exception;

	public DatabaseTask()
	{
		this.sqliteMode = DbMigrationListener.isSqliteMode();
		this.delegate = createDelegate();
	}

	public void execute() throws SQLite.Exception, ConfigurationException
	{
		run();
	}

	public void run() throws SQLite.Exception, ConfigurationException
	{
		perform();
	}

	public void perform() throws SQLite.Exception, ConfigurationException
	{
		doTask();
	}

	public void doTask() throws SQLite.Exception, ConfigurationException
	{
		update();
	}

	/**
	 * Calling update on a task that overrides write runs update, then runUpdate, then the task's
	 * write.
	 */
	public void update() throws SQLite.Exception, ConfigurationException
	{
		runUpdate();
	}

	public void runUpdate() throws SQLite.Exception, ConfigurationException
	{
		write();
	}

	public void write() throws SQLite.Exception, ConfigurationException
	{
		execute();
	}

	/** The task's name in logs; it may be given under any of the names below. */
	public String getTaskName()
	{
		// The chain runs getTaskName, getWriterName, getUpdaterName, getName, so overriding one of
		// them also changes every name earlier in the chain.
		return getWriterName();
	}

	public String getWriterName()
	{
		return getUpdaterName();
	}

	public String getUpdaterName()
	{
		return getName();
	}

	public String getName()
	{
		String name = getClass().getSimpleName();
		// getSimpleName is empty for an anonymous class, so an anonymous task declared in class
		// Foo is named by its binary name, such as Foo$1.
		return name.length() > 0 ? name : getClass().getName();
	}

	/** True when the body ran to its end without a database error. */
	public boolean isSuccessful()
	{
		// Both must be null, so a configuration error held by the delegate counts as a failure
		// even when no SQL error was recorded.
		return exception == null && getConfigurationError() == null;
	}

	/** Runs statements on the main connection (same as exec). */
	public void executeUpdate(String sql) throws SQLite.Exception
	{
		// Resolves to the one-argument execute(String), not the no-argument body method.
		execute(sql);
	}

	@Override
	public void attach(Object invoker, Database2 mainDB, Database2 localCache, Database2 partialDB)
	{
		// The flag may differ from the one read at construction; the new delegate replaces the old
		// one and everything it held.
		if (this.sqliteMode != DbMigrationListener.isSqliteMode())
		{
			this.sqliteMode = DbMigrationListener.isSqliteMode();
			this.delegate = createDelegate();
		}
		// Clears the previous run's error before the delegate attaches, so a reused task starts
		// out successful.
		exception = null;
		// detach goes to whichever delegate is current, and only attach or the constructor replace
		// it, so detach reaches the delegate attached here.
		this.delegate.attach(invoker, mainDB, localCache, partialDB);
	}

	@Override
	public void detach(Object invoker)
	{
		this.delegate.detach(invoker);
	}

	@Override
	public void setPendingException(Object invoker, SQLite.Exception e)
	{
		// Keeping a local copy lets getPendingException return this error first, even if the
		// delegate later reports another.
		exception = e;
		this.delegate.setPendingException(invoker, e);
	}

	@Override
	public SQLite.Exception getPendingException()
	{
		// The delegate's error is consulted only when none has been set on this task since the
		// last attach.
		return exception != null ? exception : this.delegate.getPendingException();
	}

	@Override
	public ConfigurationException getConfigurationError()
	{
		// Taken only from the delegate; this class keeps no configuration error of its own.
		return this.delegate.getConfigurationError();
	}

	@Override
	public void execute(String sql) throws SQLite.Exception
	{
		// From here on each method passes its arguments to the delegate unchanged and returns its
		// result, so the behaviour depends on which delegate the current mode produced.
		delegate.execute(sql);
	}

	@Override
	public void executePrimary(String sql, String[] args) throws SQLite.Exception
	{
		delegate.executePrimary(sql, args);
	}

	@Override
	public void executeSecondary(String sql, String[] args) throws SQLite.Exception
	{
		delegate.executeSecondary(sql, args);
	}

	@Override
	public void queryPrimary(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		delegate.queryPrimary(sql, rs, args);
	}

	@Override
	public void querySecondary(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		delegate.querySecondary(sql, rs, args);
	}

	@Override
	public void executeQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		delegate.executeQuery(sql, rs);
	}

	@Override
	public void executeCached(String sql) throws SQLite.Exception
	{
		delegate.executeCached(sql);
	}

	@Override
	public void executeCachedQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		delegate.executeCachedQuery(sql, rs);
	}

	@Override
	public void executeScript(String sql) throws SQLite.Exception
	{
		delegate.executeScript(sql);
	}

	@Override
	public void executeScriptQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		delegate.executeScriptQuery(sql, rs);
	}

	@Override
	public void executeStatement(String sql) throws SQLite.Exception
	{
		delegate.executeStatement(sql);
	}

	@Override
	public void executeStatementQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		delegate.executeStatementQuery(sql, rs);
	}

	@Override
	public int getUpdateCount() throws SQLite.Exception
	{
		return delegate.getUpdateCount();
	}

	@Override
	public int getScriptCount() throws SQLite.Exception
	{
		return delegate.getScriptCount();
	}

	@Override
	public int getStatementCount() throws SQLite.Exception
	{
		return delegate.getStatementCount();
	}

	@Override
	public void executeDateRange(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		delegate.executeDateRange(sql, rs, from, to, flag);
	}

	@Override
	public void executeDate(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		delegate.executeDate(sql, rs, day, flag);
	}

	@Override
	public void executeDateQuery(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		delegate.executeDateQuery(sql, rs, day, flag);
	}

	@Override
	public void executeDateRangeQuery(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		delegate.executeDateRangeQuery(sql, rs, from, to, flag);
	}

	@Override
	public void executeList(String sql, AbstractResultSet rs, ArrayList days, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		delegate.executeList(sql, rs, days, flag);
	}

	@Override
	public AbstractResultSet getDatabaseResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return delegate.getDatabaseResult(rs, sql, flag);
	}

	@Override
	public AbstractResultSet getDatabaseCachedResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return delegate.getDatabaseCachedResult(rs, sql, flag);
	}

	@Override
	public AbstractResultSet getScriptResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return delegate.getScriptResult(rs, sql, flag);
	}

	@Override
	public AbstractResultSet getStatementResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return delegate.getStatementResult(rs, sql, flag);
	}

	@Override
	public DoubleHashtableResultSet getScriptHashResult(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return delegate.getScriptHashResult(rs, sql);
	}

	@Override
	public DoubleHashtableResultSet getStatementHashResult(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return delegate.getStatementHashResult(rs, sql);
	}


	/** The ID the last insert gave its row. */
	protected int newId() throws SQLite.Exception
	{
		// Returns the delegate's latest insert ID, so call it right after the insert whose row ID
		// is wanted, before any other insert through this task.
		return delegate.getLastInsertId();
	}
}
