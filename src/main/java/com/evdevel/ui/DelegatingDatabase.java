/*
 * Routes every database operation shown here to one delegate, obtained from createDelegate. Those
 * operations are record, tick and stat saves, deletes and counts, range and day loads, queries,
 * error reporting, and category and result-set copying. The delegate is built in the constructor
 * and rebuilt only in attach, when DbMigrationListener reports a read-only mode different from the
 * one last recorded. So a mode switch takes effect only at the next attach, and every call before
 * that, detach included, still reaches the previous delegate. Subclasses supply the task's name,
 * description, result set, dates, count, status and reset.
 */
package com.evdevel.ui;

import com.evdevel.ConfigurationException;
import com.evdevel.DbMigrationListener;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.Database2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * Forwards all database requests to a delegate created for the current mode.
 */
public abstract class DelegatingDatabase extends CachedDatabaseBase implements UITask
{
	public static final int STATUS_NONE = -1;
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_FAILED = 3;
	public static final int MODE_READ_WRITE = 0;
	public static final int MODE_READ_ONLY = 1;

	/**
	 * Target of every forwarded call; assigned in the constructor and reassigned only in attach
	 * after a mode change.
	 */
	private CachedDatabaseBase delegate;

	/**
	 * Read-only mode as last read from DbMigrationListener; attach compares it with the current
	 * mode to tell whether the delegate was built for a different mode.
	 */
	private boolean lastFlag;

	/**
	 * Create new instance and set up the delegate for the current mode.
	 */
	public DelegatingDatabase()
	{
		super();

        // The mode is recorded before the delegate is created, so lastFlag describes the mode the
        // first delegate was built under and the first attach rebuilds nothing unless the mode
        // moved in between.
        this.lastFlag = DbMigrationListener.isReadOnlyMode();
		this.delegate = this.createDelegate();
	}

	public abstract String getName();
	public abstract String getDescription();
	public abstract AbstractResultSet getResultSet();
	public abstract void refresh();

	/** Loads the action's data; the project's report task runs it. By default its refresh. */
	public void load()
	{
		refresh();
	}
	public abstract int getCount();
	public abstract JulianDay getStartDay();
	public abstract JulianDay getEndDay();
	public abstract int getStatus();
	public abstract void reset();

	@Override
	public void attach(Object s, Database2 rset, Database2 tickrs, Database2 rsstat)
	{
		// the delegate is recreated when the mode has changed
		if (this.lastFlag != DbMigrationListener.isReadOnlyMode())
		{
            // Recording the new mode before rebuilding means a switch from false to true rebuilds
            // once; later attaches under the same true mode find lastFlag equal and keep this
            // delegate.
            this.lastFlag = DbMigrationListener.isReadOnlyMode();
			this.delegate = this.createDelegate();
		}

		// Attach runs after any swap, so the listener and its three databases register with the
		// delegate that matches the current mode.
		this.delegate.attach(s, rset, tickrs, rsstat);
	}

	@Override
	public void detach(Object s)
	{
		// No mode check here, so detach goes to whichever delegate is current, which only attach
		// can replace.
		this.delegate.detach(s);
	}

	/**
	 * The delete, save and count methods below pass their arguments, results and SQLite.Exception
	 * through unchanged and never check the mode.
	 */
	@Override
	public void deleteRecords(String ix) throws SQLite.Exception
	{ this.delegate.deleteRecords(ix); }

	@Override
	public void saveRecords(String ix, AbstractResultSet rs) throws SQLite.Exception
	{ this.delegate.saveRecords(ix, rs); }

	@Override
	public void deleteTicks(String ix) throws SQLite.Exception
	{ this.delegate.deleteTicks(ix); }

	@Override
	public void saveTicks(String ix, AbstractResultSet rs) throws SQLite.Exception
	{ this.delegate.saveTicks(ix, rs); }

	@Override
	public void deleteStats(String ix) throws SQLite.Exception
	{ this.delegate.deleteStats(ix); }

	@Override
	public void saveStats(String ix, AbstractResultSet rs) throws SQLite.Exception
	{ this.delegate.saveStats(ix, rs); }

	@Override
	public int getRecordCount() throws SQLite.Exception
	{ return this.delegate.getRecordCount(); }

	@Override
	public int getTickCount() throws SQLite.Exception
	{ return this.delegate.getTickCount(); }

	@Override
	public int getStatCount() throws SQLite.Exception
	{ return this.delegate.getStatCount(); }

	/**
	 * The load methods fill the caller's result set through the delegate; SQLite.Exception and
	 * ConfigurationException propagate unchanged.
	 */
	@Override
	public void loadRange(String cid, AbstractResultSet newrs, JulianDay day1, JulianDay day2, boolean cancelable) throws SQLite.Exception, ConfigurationException
	{	this.delegate.loadRange(cid, newrs, day1, day2, cancelable); }

	@Override
	public void loadFrom(String cid, AbstractResultSet newrs, JulianDay day1, boolean cancelable) throws SQLite.Exception, ConfigurationException
	{	this.delegate.loadFrom(cid, newrs, day1, cancelable); }

	@Override
	public void loadNewest(String cid, AbstractResultSet rs, JulianDay fy, boolean ultraNew) throws SQLite.Exception, ConfigurationException
	{	this.delegate.loadNewest(cid, rs, fy, ultraNew); }

	@Override
	public void loadOverlapping(String cid, AbstractResultSet rs, JulianDay day1, JulianDay day2, boolean overlap) throws SQLite.Exception, ConfigurationException
	{	this.delegate.loadOverlapping(cid, rs, day1, day2, overlap);	}

	@Override
	public void loadDays(String cid, AbstractResultSet rs, ArrayList days, boolean removePreviousData) throws SQLite.Exception, ConfigurationException
	{	this.delegate.loadDays(cid, rs, days, removePreviousData); }

	@Override
	public AbstractResultSet queryRecords(AbstractResultSet ds, String vector, boolean filtered) throws SQLite.Exception
	{ return this.delegate.queryRecords(ds, vector, filtered); }

	@Override
	public AbstractResultSet queryTicks(AbstractResultSet ds, String vector, boolean filtered) throws SQLite.Exception
	{ return this.delegate.queryTicks(ds, vector, filtered); }

	@Override
	public AbstractResultSet queryStats(AbstractResultSet ds, String vector, boolean filtered) throws SQLite.Exception
	{ return this.delegate.queryStats(ds, vector, filtered); }

	@Override
	public DoubleHashtableResultSet queryTable(DoubleHashtableResultSet ds, String vector) throws SQLite.Exception
	{ return this.delegate.queryTable(ds, vector); }

	@Override
	public DoubleHashtableResultSet queryHashtable(DoubleHashtableResultSet ds, String vector) throws SQLite.Exception
	{ return this.delegate.queryHashtable(ds, vector); }

	/**
	 * Error state is kept by the delegate, not by this object, so after attach swaps delegates
	 * getLastError and getConfigurationError report the new delegate's state.
	 */
	@Override
	public void setLastError(Object source, SQLite.Exception exception)
	{
		this.delegate.setLastError(source, exception);
	}

	@Override
	public SQLite.Exception getLastError()
	{
		return this.delegate.getLastError();
	}

	@Override
	public ConfigurationException getConfigurationError()
	{
		return this.delegate.getConfigurationError();
	}

	@Override
	public void deleteCategory(String cid) throws SQLite.Exception
	{ this.delegate.deleteCategory(cid); }

	@Override
	public void saveCategory(String category, AbstractResultSet discountsRS) throws SQLite.Exception
	{	this.delegate.saveCategory(category, discountsRS); }

	@Override
	public AbstractResultSet copyResultSet(AbstractResultSet rset, String cid, boolean cloneData) throws SQLite.Exception
	{	return this.delegate.copyResultSet(rset, cid, cloneData); }

	/**
	 * Returns a fixed false, and isEditable a fixed true, whatever mode DbMigrationListener
	 * reports or delegate is in use.
	 */
	public boolean isReadOnly()
	{
		return false;
	}

	public boolean isEditable()
	{
		return true;
	}

}
