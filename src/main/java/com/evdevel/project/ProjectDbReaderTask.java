/*
 * Routes every database operation of a project reader through one replaceable delegate, chosen by
 * the SQLite mode flag. The constructor records the flag and builds the first delegate. attach is
 * the only method that compares the recorded flag with the current one and rebuilds on a mismatch;
 * every other override forwards straight to the current delegate without checking. A mode change
 * therefore takes effect only at the next attach, and calls made before any attach go to the
 * delegate built in the constructor.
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
 * Forwards every database call to a delegate built by createDelegate for the database mode in
 * force. Subclasses supply the query and the reader name.
 */
public abstract class ProjectDbReaderTask extends CachedDatabaseBase {
	
	/**
	 * The mode the current delegate was built for; attach compares it with the current mode to
	 * decide whether to rebuild.
	 */
	private boolean sqliteMode;
	/**
	 * Replaced only by the constructor and by attach; every other method forwards to whatever it
	 * holds at that moment.
	 */
	private CachedDatabaseBase delegate;
	
	public ProjectDbReaderTask() {
		// The mode is recorded before building the delegate so attach can tell when it has
		// changed.
		this.sqliteMode = DbMigrationListener.isSqliteMode();
		this.delegate = createDelegate();
	}
	
	/**
	 * runDbReader calls preload under the lock only when this returns true. Overriding it to false
	 * makes the reader take and release the lock without loading.
	 */
	public boolean needsPreload() {
		return true;
	}
	
	public abstract void runQuery() throws SQLite.Exception, ConfigurationException;
	/**
	 * runDbReader puts this name into its log messages.
	 */
	public abstract String getReaderName();
	
	@Override
	public void attach(Object invoker, Database2 mainDB,
			Database2 localCache, Database2 partialDB) {
		
		// recreate the delegate when the database mode has changed
		if(this.sqliteMode != DbMigrationListener.isSqliteMode()) {
			// The new mode is stored before the rebuild so the next attach compares against the
			// mode the new delegate was built for.
			this.sqliteMode = DbMigrationListener.isSqliteMode();
			this.delegate = createDelegate();
		}
		
		// The databases are passed to whichever delegate is current after the check, so a freshly
		// built delegate receives them.
		this.delegate.attach(invoker, mainDB, localCache, partialDB);
	}

	@Override
	public void detach(Object invoker) {
		// detach never rebuilds, so it reaches the same delegate that the last attach used.
		this.delegate.detach(invoker);
	}

	/**
	 * Execute and query calls do not check the mode, so between a mode change and the next attach
	 * they still reach the earlier delegate.
	 */
	@Override
	public void executePrimary(String sql, String[] args) throws SQLite.Exception {
		this.delegate.executePrimary(sql, args);
	}

	@Override
	public void executeSecondary(String sql, String[] args) throws SQLite.Exception {
		this.delegate.executeSecondary(sql, args);
	}

	@Override
	public void queryPrimary(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception {
		this.delegate.queryPrimary(sql, rs, args);
	}

	@Override
	public void querySecondary(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception {
		this.delegate.querySecondary(sql, rs, args);
	}

	/**
	 * Each load call and its Into variant go to the same delegate, so the two behave the same way
	 * for a given mode.
	 */
	@Override
	public void loadTasks(String taskName) throws SQLite.Exception {
		this.delegate.loadTasks(taskName);
	}

	@Override
	public void loadTasksInto(String taskName, AbstractResultSet table) throws SQLite.Exception {
		this.delegate.loadTasksInto(taskName, table);
	}

	@Override
	public void loadSeries(String taskName) throws SQLite.Exception {
		this.delegate.loadSeries(taskName);
	}

	@Override
	public void loadSeriesInto(String taskName, AbstractResultSet table) throws SQLite.Exception {
		this.delegate.loadSeriesInto(taskName, table);
	}

	@Override
	public void loadValues(String taskName) throws SQLite.Exception {
		this.delegate.loadValues(taskName);
	}

	@Override
	public void loadValuesInto(String taskName, AbstractResultSet table) throws SQLite.Exception {
		this.delegate.loadValuesInto(taskName, table);
	}
	
	@Override
	public void loadItems(String taskName) throws SQLite.Exception {
		this.delegate.loadItems(taskName);
	}

	@Override
	public void loadItemsInto(String taskName, AbstractResultSet table) throws SQLite.Exception {
		this.delegate.loadItemsInto(taskName, table);
	}

	/**
	 * The counts come from the current delegate unchanged and are not kept here.
	 */
	@Override
	public int countTasks() throws SQLite.Exception {
		return this.delegate.countTasks();
	}

	@Override
	public int countSeries() throws SQLite.Exception {
		return this.delegate.countSeries();
	}

	@Override
	public int countValues() throws SQLite.Exception {
		return this.delegate.countValues();
	}
	
	/**
	 * The read methods pass SQLite.Exception and ConfigurationException from the delegate through
	 * unchanged.
	 */
	@Override
	public void readRange(String dwgid, AbstractResultSet rs, JulianDay fromDate, JulianDay toDate,
			boolean needPacking) throws SQLite.Exception, ConfigurationException {
		this.delegate.readRange(dwgid, rs, fromDate, toDate, needPacking);
	}

	@Override
	public void readFrom(String dwgid, AbstractResultSet rs, JulianDay fromDate,
			boolean getAllTillToday) throws SQLite.Exception, ConfigurationException {
		this.delegate.readFrom(dwgid, rs, fromDate, getAllTillToday);		
	}

	@Override
	public void readSeriesFrom(String dwgid, AbstractResultSet rs, JulianDay fromDate,
			boolean getAllTillToday) throws SQLite.Exception, ConfigurationException {
		this.delegate.readSeriesFrom(dwgid, rs, fromDate, getAllTillToday);
	}

	@Override
	public void readSeriesRange(String seriesName, AbstractResultSet rs,
			JulianDay fromDate, JulianDay toDate, boolean needPacking)
			throws SQLite.Exception, ConfigurationException {
		this.delegate.readSeriesRange(seriesName, rs, fromDate, toDate, needPacking);		
	}

	@Override
	public void readSeriesNumbers(String dwgid, AbstractResultSet rs,
			ArrayList seriesNumbers, boolean getAll)
			throws SQLite.Exception, ConfigurationException {
		this.delegate.readSeriesNumbers(dwgid, rs, seriesNumbers, getAll);
	}
	
	/**
	 * Each fetch returns the delegate's result object as it is.
	 */
	@Override
	public AbstractResultSet fetchTasks(AbstractResultSet rs, String dwgId,
			boolean getAll) throws SQLite.Exception {
		return this.delegate.fetchTasks(rs, dwgId, getAll);
	}

	@Override
	public AbstractResultSet fetchSeries(AbstractResultSet rs, String dwgId,
			boolean getAll) throws SQLite.Exception {
		return this.delegate.fetchSeries(rs, dwgId, getAll);
	}

	@Override
	public AbstractResultSet fetchValues(AbstractResultSet rs, String dwgId,
			boolean getAll) throws SQLite.Exception {
		return this.delegate.fetchValues(rs, dwgId, getAll);
	}
			
	@Override
	public AbstractResultSet fetchItems(AbstractResultSet rs, String dwgId,
			boolean getAll) throws SQLite.Exception {
		return this.delegate.fetchItems(rs, dwgId, getAll);
	}

	/**
	 * Both table fetches forward the same result set and drawing id to the delegate.
	 */
	@Override
	public DoubleHashtableResultSet fetchTable(DoubleHashtableResultSet rs, String dwgId)
			throws SQLite.Exception {
		return this.delegate.fetchTable(rs, dwgId);
	}

	@Override
	public DoubleHashtableResultSet fetchIndexedTable(DoubleHashtableResultSet rs, String dwgId)
			throws SQLite.Exception {
		return this.delegate.fetchIndexedTable(rs, dwgId);
	}

	@Override
	public void setSavedException(Object invoker, SQLite.Exception savedException) {
		// Saved exceptions belong to the delegate. After a mode change rebuilds it, exceptions
		// saved on the old delegate are no longer returned.
		this.delegate.setSavedException(invoker, savedException);
	}

	/**
	 * Reads the exception saved on the current delegate, so it shows only what was saved since
	 * that delegate was built.
	 */
	@Override
	public SQLite.Exception getSavedException() {
		return this.delegate.getSavedException();
	}

	/**
	 * Like getSavedException, this reads the current delegate, so a rebuild in attach starts with
	 * whatever the new delegate holds.
	 */
	@Override
	public ConfigurationException getSavedConfigurationException() {
		return this.delegate.getSavedConfigurationException();
	}
}
