package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.DbMigrationListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

/**
 * The set of database connections a task or reader runs its SQL on. The same operations stand
 * under four sets of names in the classes built on it (DatabaseConnectionSet: primary, secondary,
 * tertiary and default connections; CachingDatabaseProxy: database, cached, script and statement
 * handlers; ProjectDbReaderTask: tasks, items, series and values; DelegatingDatabase: records,
 * category, ticks and stats). Each name here hands on to the next set's name for the same
 * operation, round the ring, so a class that implements one set answers to all of them.
 */
public abstract class CachedDatabaseBase
{
	/** The configuration error of the last call; a new attach clears it. */
	protected ConfigurationException lastError;

	/**
	 * The connection set for the access mode in force: the local SQLite files, or the server.
	 */
	protected CachedDatabaseBase createDelegate()
	{
		if (DbMigrationListener.isSqliteMode())
			return new DatabaseConnectionSet();
		return new CachingDatabaseProxy();
	}

	/**
	 * The connections to attach for a run on the given databases: each one missing falls back to
	 * the database the run is made on (the first one given).
	 */
	public static Database2[] connectionsFor(Database2 primary, Database2 secondary, Database2 tertiary)
	{
		Database2 main = primary != null ? primary : (secondary != null ? secondary : tertiary);
		return new Database2[] { main, secondary != null ? secondary : main, tertiary != null ? tertiary : main };
	}

	/** Attaches the databases, each missing one replaced as connectionsFor says. */
	public void open(Object key, Database2 primary, Database2 secondary, Database2 tertiary)
	{
		Database2[] dbs = connectionsFor(primary, secondary, tertiary);
		attach(key, dbs[0], dbs[1], dbs[2]);
	}

	public void close(Object key)
	{
		detach(key);
	}

	/** Runs a statement (or several) on the main connection. */
	public void exec(String sql) throws SQLite.Exception
	{
		execute(sql);
	}

	/** Runs a query on the project's settings connection (the second one); each row goes to rs. */
	public void query(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		querySecondary(sql, rs);
	}

	/**
	 * Fills rs from sql on the project's settings connection (the second one) when forced or when
	 * it is not in sync yet, and returns it.
	 */
	public <T extends AbstractResultSet> T refresh(T rs, String sql, boolean force) throws SQLite.Exception
	{
		getSecondaryResultSet(rs, sql, force);
		return rs;
	}

	public <T extends AbstractResultSet> T fillResultSet(T rs, String sql, boolean force) throws SQLite.Exception
	{
		getDatabaseResult(rs, sql, force);
		return rs;
	}

	/** Runs a query on the database that holds the given day's data. */
	public void queryDay(String sql, AbstractResultSet rs, JulianDay day, boolean throwExceptionIfError)
		throws SQLite.Exception, ConfigurationException
	{
		executeDate(sql, rs, day, throwExceptionIfError);
	}

	/** Runs a query on the database that holds the given day's data (as queryDay). */
	public void executeQuery(String sql, AbstractResultSet rs, JulianDay day, boolean throwExceptionIfError)
		throws SQLite.Exception, ConfigurationException
	{
		queryDay(sql, rs, day, throwExceptionIfError);
	}

	/** The database error of the last call, or null. */
	public SQLite.Exception getException()
	{
		return getPendingException();
	}

	/** The row id the last insert through execute (the main connection) gave. */
	public int getLastInsertId() throws SQLite.Exception
	{
		com.evdevel.resultset.ResultSet rs = new com.evdevel.resultset.ResultSet();
		queryPrimary("select last_insert_rowid();", rs);
		if (rs.GetRowCount() == 0)
			return -1;
		return Integer.parseInt(((String[]) rs.GetRows().get(0))[0]);
	}

	/** The row id the last insert through executeStatement gave (asked on that same connection). */
	public int getLastInsertedID() throws SQLite.Exception
	{
		com.evdevel.resultset.ResultSet rs = new com.evdevel.resultset.ResultSet();
		executeStatementQuery("select last_insert_rowid();", rs);
		if (rs.GetRowCount() == 0)
			return -1;
		return Integer.parseInt(((String[]) rs.GetRows().get(0))[0]);
	}

	/** exec under the names the tasks use for it. */
	public void executeSql(String sql) throws SQLite.Exception
	{
		exec(sql);
	}

	/** query under the names the readers use for it. */
	public void queryInto(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		query(sql, rs);
	}

	public void readInto(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		query(sql, rs);
	}

	/** Runs statements on the project's settings connection (the second one). */
	public void executeMain(String sql) throws SQLite.Exception
	{
		executeSecondary(sql);
	}

	/** Runs one statement on the project's settings connection with its values as parameters. */
	public void executeMain(String sql, String[] args) throws SQLite.Exception
	{
		executeSecondary(sql, args);
	}

	/** Runs one statement on the project's data connection with its values as parameters. */
	public void executeSummary(String sql, String[] args) throws SQLite.Exception
	{
		executePrimary(sql, args);
	}

	/** The connection sets that bind parameters override this. */
	public void executeSecondary(String sql, String[] args) throws SQLite.Exception
	{
		throw new SQLite.Exception("statement parameters are not supported on this connection");
	}

	/** Runs statements on the project's data connection (the first one). */
	public void executeSummary(String sql) throws SQLite.Exception
	{
		executePrimary(sql);
	}

	/** Runs statements on the application's connection (the third one). */
	public void executeGlobal(String sql) throws SQLite.Exception
	{
		executeStatement(sql);
	}

	public ConfigurationException getConfigurationError()
	{
		return lastError;
	}

	public ConfigurationException getSavedConfigurationException()
	{
		return getConfigurationError();
	}

	public void execute(String sql) throws SQLite.Exception
	{
		executePrimary(sql);
	}

	/**
	 * Runs one statement on the main connection with its values as parameters (%q and %Q in sql,
	 * as SQLite.Database.exec binds them).
	 */
	public void execute(String sql, String[] args) throws SQLite.Exception
	{
		executePrimary(sql, args);
	}

	/** Runs a query on the settings connection with its values as parameters; each row goes to rs. */
	public void query(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		querySecondary(sql, rs, args);
	}

	/** The connection sets that bind parameters override this. */
	public void executePrimary(String sql, String[] args) throws SQLite.Exception
	{
		throw new SQLite.Exception("statement parameters are not supported on this connection");
	}

	public void queryPrimary(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		throw new SQLite.Exception("statement parameters are not supported on this connection");
	}

	public void querySecondary(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		throw new SQLite.Exception("statement parameters are not supported on this connection");
	}

	public void executePrimary(String sql) throws SQLite.Exception
	{
		loadTasks(sql);
	}

	public void loadTasks(String sql) throws SQLite.Exception
	{
		deleteRecords(sql);
	}

	public void deleteRecords(String sql) throws SQLite.Exception
	{
		execute(sql);
	}

	public void executeQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		queryPrimary(sql, rs);
	}

	public void queryPrimary(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		loadTasksInto(sql, rs);
	}

	public void loadTasksInto(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		saveRecords(sql, rs);
	}

	public void saveRecords(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		executeQuery(sql, rs);
	}

	public void executeCached(String sql) throws SQLite.Exception
	{
		executeDefault(sql);
	}

	public void executeDefault(String sql) throws SQLite.Exception
	{
		loadItems(sql);
	}

	public void loadItems(String sql) throws SQLite.Exception
	{
		deleteCategory(sql);
	}

	public void deleteCategory(String sql) throws SQLite.Exception
	{
		executeCached(sql);
	}

	public void executeCachedQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		queryDefault(sql, rs);
	}

	public void queryDefault(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		loadItemsInto(sql, rs);
	}

	public void loadItemsInto(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		saveCategory(sql, rs);
	}

	public void saveCategory(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		executeCachedQuery(sql, rs);
	}

	public void executeScript(String sql) throws SQLite.Exception
	{
		executeSecondary(sql);
	}

	public void executeSecondary(String sql) throws SQLite.Exception
	{
		loadSeries(sql);
	}

	public void loadSeries(String sql) throws SQLite.Exception
	{
		deleteTicks(sql);
	}

	public void deleteTicks(String sql) throws SQLite.Exception
	{
		executeScript(sql);
	}

	public void executeScriptQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		querySecondary(sql, rs);
	}

	public void querySecondary(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		loadSeriesInto(sql, rs);
	}

	public void loadSeriesInto(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		saveTicks(sql, rs);
	}

	public void saveTicks(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		executeScriptQuery(sql, rs);
	}

	public void executeStatement(String sql) throws SQLite.Exception
	{
		executeTertiary(sql);
	}

	public void executeTertiary(String sql) throws SQLite.Exception
	{
		loadValues(sql);
	}

	public void loadValues(String sql) throws SQLite.Exception
	{
		deleteStats(sql);
	}

	public void deleteStats(String sql) throws SQLite.Exception
	{
		executeStatement(sql);
	}

	public void executeStatementQuery(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		queryTertiary(sql, rs);
	}

	public void queryTertiary(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		loadValuesInto(sql, rs);
	}

	public void loadValuesInto(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		saveStats(sql, rs);
	}

	public void saveStats(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		executeStatementQuery(sql, rs);
	}

	public int getUpdateCount() throws SQLite.Exception
	{
		return getPrimaryVersion();
	}

	public int getPrimaryVersion() throws SQLite.Exception
	{
		return countTasks();
	}

	public int countTasks() throws SQLite.Exception
	{
		return getRecordCount();
	}

	public int getRecordCount() throws SQLite.Exception
	{
		return getUpdateCount();
	}

	public int getScriptCount() throws SQLite.Exception
	{
		return getSecondaryVersion();
	}

	public int getSecondaryVersion() throws SQLite.Exception
	{
		return countSeries();
	}

	public int countSeries() throws SQLite.Exception
	{
		return getTickCount();
	}

	public int getTickCount() throws SQLite.Exception
	{
		return getScriptCount();
	}

	public int getStatementCount() throws SQLite.Exception
	{
		return getTertiaryVersion();
	}

	public int getTertiaryVersion() throws SQLite.Exception
	{
		return countValues();
	}

	public int countValues() throws SQLite.Exception
	{
		return getStatCount();
	}

	public int getStatCount() throws SQLite.Exception
	{
		return getStatementCount();
	}

	public void executeDateRange(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		queryBetween(sql, rs, from, to, flag);
	}

	public void queryBetween(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		readRange(sql, rs, from, to, flag);
	}

	public void readRange(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		loadRange(sql, rs, from, to, flag);
	}

	public void loadRange(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		executeDateRange(sql, rs, from, to, flag);
	}

	public void executeDate(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		queryForDay(sql, rs, day, flag);
	}

	public void queryForDay(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		readFrom(sql, rs, day, flag);
	}

	public void readFrom(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		loadFrom(sql, rs, day, flag);
	}

	public void loadFrom(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		executeDate(sql, rs, day, flag);
	}

	public void executeDateQuery(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		queryForDayOrCurrent(sql, rs, day, flag);
	}

	public void queryForDayOrCurrent(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		readSeriesFrom(sql, rs, day, flag);
	}

	public void readSeriesFrom(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		loadNewest(sql, rs, day, flag);
	}

	public void loadNewest(String sql, AbstractResultSet rs, JulianDay day, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		executeDateQuery(sql, rs, day, flag);
	}

	public void executeDateRangeQuery(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		queryRange(sql, rs, from, to, flag);
	}

	public void queryRange(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		readSeriesRange(sql, rs, from, to, flag);
	}

	public void readSeriesRange(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		loadOverlapping(sql, rs, from, to, flag);
	}

	public void loadOverlapping(String sql, AbstractResultSet rs, JulianDay from, JulianDay to, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		executeDateRangeQuery(sql, rs, from, to, flag);
	}

	public void executeList(String sql, AbstractResultSet rs, ArrayList days, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		queryForDays(sql, rs, days, flag);
	}

	public void queryForDays(String sql, AbstractResultSet rs, ArrayList days, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		readSeriesNumbers(sql, rs, days, flag);
	}

	public void readSeriesNumbers(String sql, AbstractResultSet rs, ArrayList days, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		loadDays(sql, rs, days, flag);
	}

	public void loadDays(String sql, AbstractResultSet rs, ArrayList days, boolean flag) throws SQLite.Exception, ConfigurationException
	{
		executeList(sql, rs, days, flag);
	}

	public AbstractResultSet getDatabaseResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getPrimaryResultSet(rs, sql, flag);
	}

	public AbstractResultSet getPrimaryResultSet(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return fetchTasks(rs, sql, flag);
	}

	public AbstractResultSet fetchTasks(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return queryRecords(rs, sql, flag);
	}

	public AbstractResultSet queryRecords(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getDatabaseResult(rs, sql, flag);
	}

	public AbstractResultSet getDatabaseCachedResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getDefaultResultSet(rs, sql, flag);
	}

	public AbstractResultSet getDefaultResultSet(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return fetchItems(rs, sql, flag);
	}

	public AbstractResultSet fetchItems(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return copyResultSet(rs, sql, flag);
	}

	public AbstractResultSet copyResultSet(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getDatabaseCachedResult(rs, sql, flag);
	}

	public AbstractResultSet getScriptResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getSecondaryResultSet(rs, sql, flag);
	}

	public AbstractResultSet getSecondaryResultSet(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return fetchSeries(rs, sql, flag);
	}

	public AbstractResultSet fetchSeries(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return queryTicks(rs, sql, flag);
	}

	public AbstractResultSet queryTicks(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getScriptResult(rs, sql, flag);
	}

	public AbstractResultSet getStatementResult(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getTertiaryResultSet(rs, sql, flag);
	}

	public AbstractResultSet getTertiaryResultSet(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return fetchValues(rs, sql, flag);
	}

	public AbstractResultSet fetchValues(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return queryStats(rs, sql, flag);
	}

	public AbstractResultSet queryStats(AbstractResultSet rs, String sql, boolean flag) throws SQLite.Exception
	{
		return getStatementResult(rs, sql, flag);
	}

	public DoubleHashtableResultSet getScriptHashResult(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return getSecondaryCached(rs, sql);
	}

	public DoubleHashtableResultSet getSecondaryCached(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return fetchTable(rs, sql);
	}

	public DoubleHashtableResultSet fetchTable(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return queryTable(rs, sql);
	}

	public DoubleHashtableResultSet queryTable(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return getScriptHashResult(rs, sql);
	}

	public DoubleHashtableResultSet getStatementHashResult(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return getTertiaryCached(rs, sql);
	}

	public DoubleHashtableResultSet getTertiaryCached(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return fetchIndexedTable(rs, sql);
	}

	public DoubleHashtableResultSet fetchIndexedTable(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return queryHashtable(rs, sql);
	}

	public DoubleHashtableResultSet queryHashtable(DoubleHashtableResultSet rs, String sql) throws SQLite.Exception
	{
		return getStatementHashResult(rs, sql);
	}

	public void setPendingException(Object key, SQLite.Exception exception)
	{
		setLastError(key, exception);
	}

	public void setLastError(Object key, SQLite.Exception exception)
	{
		setSavedException(key, exception);
	}

	public void setSavedException(Object key, SQLite.Exception exception)
	{
		setPendingException(key, exception);
	}

	public SQLite.Exception getPendingException()
	{
		return getLastError();
	}

	public SQLite.Exception getLastError()
	{
		return getSavedException();
	}

	public SQLite.Exception getSavedException()
	{
		return getPendingException();
	}

	public void attach(Object key, Database2 primary, Database2 secondary, Database2 tertiary)
	{
		setConnections(key, primary, secondary, tertiary);
	}

	public void setConnections(Object key, Database2 primary, Database2 secondary, Database2 tertiary)
	{
		attach(key, primary, secondary, tertiary);
	}

	public void detach(Object key)
	{
		resetConnections(key);
	}

	public void resetConnections(Object key)
	{
		detach(key);
	}

}
