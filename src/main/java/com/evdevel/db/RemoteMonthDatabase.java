/*
 * Acts as a month database whose data lives on a server: each operation becomes a text command or
 * a query object, is sent through the shared server client, and its reply is checked. Plain SQL
 * goes either as prefixed text or, when a result set or arguments are involved, through one of two
 * static SQLQuery objects. Date-bounded selects go through four static SQLCrossMonthQuery objects
 * that differ only in their range kind. Each method that sends something first checks the
 * connection and gives up quietly when it is down, and most failures are reported through the
 * application's error reporting rather than thrown. Lock and pending state are kept locally from
 * the server's answers, while schema, files and upgrade hooks are empty because the server keeps
 * them.
 */
package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.SQLCrossMonthQuery;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.data.DayEntry;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DbListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class RemoteMonthDatabase extends AbstractDatabase
	implements DbObservable
{
	// command prefixes sent to the server for plain SQL text
	private static String sqlSelectPrefix = "sql 3\t";
	private static String sqlExecPrefix = "sql 4\t";
	/**
	 * Asks the server, as a select-style text command, for the row id of the last insert;
	 * getLastInsertedId expects a LastInsertedRowID object back.
	 */
	private static String lastInsertedIdQuery = sqlSelectPrefix + "lastInsertedID";
	
	/**
	 * The 3 and 4 given here match the select and exec text prefixes above, and runSql picks
	 * execQuery when transaction is true. These objects are static, so every instance shares them,
	 * and each call overwrites their SQL, result set and args before sending.
	 */
	private static SQLQuery				selectQuery =
		new SQLQuery(3);
	private static SQLQuery				execQuery =
		new SQLQuery(4);
	/**
	 * The four cross-month queries share query code 3 and differ only in the second argument, one
	 * per range method: queryRange, queryFrom, querySince and queryBounded, which queryDates also
	 * uses.
	 */
	private static SQLCrossMonthQuery	crossMonthRangeQuery =
		new SQLCrossMonthQuery(3, 1);
	private static SQLCrossMonthQuery	crossMonthFromQuery =
		new SQLCrossMonthQuery(3, 2);
	private static SQLCrossMonthQuery	crossMonthSinceQuery =
		new SQLCrossMonthQuery(3, 3);
	private static SQLCrossMonthQuery	crossMonthSpanQuery =
		new SQLCrossMonthQuery(3, 4);
		
	/**
	 * Holds the instance most recently built by getInstance; each call replaces it.
	 */
	private static RemoteMonthDatabase	instance = null;
	
	/**
	 * Set by markPending and cleared by clearPending; nothing is sent to the server for it.
	 */
	private boolean pending = false;
	
	private String baseName;
	
	/**
	 * Filled by addListener, which keeps out duplicates.
	 */
	private Vector listeners = new Vector();
	/**
	 * Both lock flags change only when the server answers a lock or unlock command with a reply
	 * starting with OK.
	 */
	private boolean locked = false;
	private boolean exclusiveLock = false;
	
	/**
	 * Always builds a new instance for baseName, so a caller holding an older one keeps a separate
	 * object. Before the replacement, the old instance's pending flag is cleared. Example:
	 * getInstance("a") followed by getInstance("b") leaves the first object with pending false and
	 * returns a fresh object for "b".
	 */
	public static RemoteMonthDatabase getInstance(
		String baseName)
	{
		if (instance == null)
		{
			instance = new RemoteMonthDatabase(baseName);
		}
		else
		{
			instance.clearPending();
			instance = new RemoteMonthDatabase(baseName);
		}
		return instance;
	}
	
	private RemoteMonthDatabase(
		String baseName)
	{
		super(false);
		this.baseName = baseName;
	}
	
	public void addListener(
		DbListener evt)
	{
		// contains compares with equals, so a listener equal to one already added is ignored.
		if (listeners.contains(evt))
			return;
		listeners.add(evt);
	}
	
	/**
	 * Returns null instead of a list; findDbNames is the method that asks the server for names
	 * within an interval.
	 */
	public ArrayList getDbNames()
	{
		return null;
	}
	
	/**
	 * Returns the name given to getInstance, which also appears in every error message.
	 */
	public String getBasePath()
	{
		return baseName;
	}

	public boolean changeMonth()
	{
		// When disconnected, the month is left unchanged, false is returned and nothing is
		// reported.
		if (! getServerClient().isConnected())
			return false;
		Exception failure = null;
		try
		{
			// Success is any String reply that starts with OK, so "OK" and "OK done" both pass. A
			// null reply or any other object is reported with its text, and the method returns
			// false.
			Object reply = getServerClient().sendCommand("tryChangeMonth", false, this);
			if (! (reply instanceof String) || ! ((String) reply).startsWith("OK"))
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.change",
						baseName)
						+
						(reply != null ? (" : " + reply) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				return false;
			}
		}
		catch (ClassNotFoundException e1)
		{
			// Each catch records the exception and returns false. The finally block still runs
			// before that return completes and reports the failure, so each failure is reported
			// once.
			failure = e1;
			return false;
		}
		catch (LockException e1)
		{
			failure = e1;
			return false;
		}
		catch (IOException e1)
		{
			failure = e1;
			return false;
		}
		catch (ConfigurationException e1)
		{
			failure = e1;
			return false;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.month.db.err.change",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
		return true;
	}
	
	public void setReadOnly(
			boolean readOnly)
		{
		}

	public boolean isLocked()
	{
		return locked;
	}
	
	public boolean isExclusive()
	{
		return exclusiveLock;
	}
	
	public void acquireLock(
		boolean exclusive) 
		throws FileNotFoundException, IOException, ConfigurationException, LockException
	{
		// Only ClassNotFoundException is caught here; IOException, ConfigurationException and
		// LockException from sendCommand reach the caller and leave the lock flags unchanged.
		if (! getServerClient().isConnected())
			return;
		Exception failure = null;
		try
		{
			// The command names the lock kind. On an OK reply the local flags record that a lock
			// is held and whether it is exclusive, so isLocked and isExclusive reflect the last
			// successful request.
			Object o = getServerClient().sendCommand(exclusive ? "begin prj exclusive" : "begin prj", true, this);
			if (! (o instanceof String) || ! ((String) o).startsWith("OK"))
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.acqlock",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				// A refused lock is reported, not thrown, so the caller must check isLocked to
				// learn whether the lock was taken.
				return;
			}
			else
			{
				locked = true;
				exclusiveLock = exclusive;
			}
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.month.db.err.acqlock",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	public void releaseLock() 
		throws IOException, ConfigurationException
	{
		// When disconnected, the method returns with the lock flags unchanged.
		if (! getServerClient().isConnected())
			return;
		Exception failure = null;
		try
		{
			// Both flags are cleared only on an OK reply, so after a refusal locked stays true.
			// ClassNotFoundException and LockException are reported here, while IOException and
			// ConfigurationException propagate to the caller.
			Object o = getServerClient().sendCommand("end prj", false, this);
			if (! (o instanceof String) || ! ((String) o).startsWith("OK"))
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.rlslock",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				return;
			}
			else
			{
				locked = false;
				exclusiveLock = false;
			}
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		catch (LockException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.month.db.err.rlslock",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	/**
	 * Resets only the local flag and always returns true.
	 */
	public boolean clearPending()
	{
		pending = false;
		return true;
	}
	
	public ArrayList findDbNames(
		JulianDay startDate,
		JulianDay endDate)
	{
		// Returns null when disconnected, when the reply is not an ArrayList, or on any exception,
		// so callers must treat null as no answer.
		if (! getServerClient().isConnected())
			return null;
		try
		{
			// Both days go as Julian day numbers separated by a tab. For example, start 2460000
			// and end 2460030 send getDbNamesInInterval, a space, 2460000, a tab and 2460030.
			Object o = getServerClient().sendCommand(
				"getDbNamesInInterval " + startDate.GetJulianDay() 
				+ '\t' + endDate.GetJulianDay(), false, this);
			if (o instanceof ArrayList)
			{
				return (ArrayList) o;
			}
			else
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.getdbnames",
						new Object[] {String.valueOf(startDate.GetJulianDay()),
							String.valueOf(endDate.GetJulianDay()), baseName})
						+ " : " + o
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				return null;
			}
		}
		catch (Exception e1)
		{
			com.evdevel.AbstractApplication.reportError(
				getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), "remote.month.db.err.getdbnames",
					new Object[] {String.valueOf(startDate.GetJulianDay()),
						String.valueOf(endDate.GetJulianDay()), baseName})
					+ " : " + e1.getMessage()
				);
			com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
		}
		return null;
	}
	
	public void markPending(
		boolean saveFileAlso)
		throws ConfigurationException
	{
		// saveFileAlso has no effect: only the local flag is set, and nothing goes to the server.
		pending = true;
	}
	
	public boolean isPending()
	{
		return pending;
	}
	
	public boolean isLocal()
	{
		return false;
	}
	
	public boolean isTemporary()
	{
		return false;
	}
	
	void queryRange(
		String sqlSelect,
		AbstractResultSet results,
		JulianDay startDate,
		JulianDay endDate,
		boolean transaction) 
		throws SQLite.Exception, ConfigurationException
	{
		// Loads the shared range query with the select text, the result set and both days as
		// Julian day numbers, then hands it to runCrossMonth.
		crossMonthRangeQuery.SetSqlSelect(sqlSelect);
		crossMonthRangeQuery.SetResultSet(results);
		crossMonthRangeQuery.SetStartDate(startDate.GetJulianDay());
		crossMonthRangeQuery.SetEndDate(endDate.GetJulianDay());
		runCrossMonth(crossMonthRangeQuery, results, transaction);
	}
	
	void queryFrom(
		String sqlSelect,
		AbstractResultSet results,
		JulianDay startDate,
		boolean transaction) 
		throws SQLite.Exception, ConfigurationException
	{
		crossMonthFromQuery.SetSqlSelect(sqlSelect);
		crossMonthFromQuery.SetResultSet(results);
		crossMonthFromQuery.SetStartDate(startDate.GetJulianDay());
		crossMonthFromQuery.SetEndDate(-1);
		runCrossMonth(crossMonthFromQuery, results, transaction);
	}
	
	void querySince(
		String sqlSelect,
		AbstractResultSet results,
		JulianDay endDate,
		boolean transaction) 
		throws SQLite.Exception, ConfigurationException
	{
		crossMonthSinceQuery.SetSqlSelect(sqlSelect);
		crossMonthSinceQuery.SetResultSet(results);
		// endDate is stored as the query's start day and -1 as its end, the same shape queryFrom
		// uses; the two calls differ only in the range kind of their query objects.
		crossMonthSinceQuery.SetStartDate(endDate.GetJulianDay());
		crossMonthSinceQuery.SetEndDate(-1);
		runCrossMonth(crossMonthSinceQuery, results, transaction);
	}
	
	void queryBounded(
		String sqlSelect,
		AbstractResultSet results,
		JulianDay startDate,
		JulianDay endDate,
		boolean transaction) 
		throws SQLite.Exception, ConfigurationException
	{
		crossMonthSpanQuery.SetSqlSelect(sqlSelect);
		crossMonthSpanQuery.SetResultSet(results);
		crossMonthSpanQuery.SetStartDate(startDate.GetJulianDay());
		crossMonthSpanQuery.SetEndDate(endDate.GetJulianDay());
		runCrossMonth(crossMonthSpanQuery, results, transaction);
	}
	
	void queryDates(
		String sqlSelect,
		AbstractResultSet results,
		ArrayList dates,
		boolean transaction
		) 
		throws SQLite.Exception, ConfigurationException
	{		
		// Reduces the dates to their earliest and latest days and runs one bounded query over that
		// span. Example: entries with mDay 10, 5 and 20 give start 5 and end 20, and queryBounded
		// is called with those two days. The list is expected to hold at least one entry.
		JulianDay startDate = null;
		JulianDay endDate = null;
		JulianDay julianDay;
		
		Iterator it = dates.iterator();
		while (it.hasNext())
		{
			julianDay = null;
			Object o = it.next();
			// Entries may be DayEntry objects, whose day field is used, or JulianDay objects; any
			// other type fails the cast with ClassCastException.
			if (o instanceof DayEntry)
			{
				julianDay = ((DayEntry) o).day;
			}
			else
			{
				julianDay = (JulianDay) o;
			}
			// The first entry sets both ends. Later entries only widen the span by comparing mDay,
			// and an entry whose day equals a current end keeps the earlier entry.
			if (startDate == null )
			{
				startDate = julianDay;
			}
			
			if (endDate == null)
			{
				endDate = julianDay;
			}
			
			if (julianDay.mDay < startDate.mDay)
			{
				startDate = julianDay;
			}
			
			if (julianDay.mDay > endDate.mDay)	
			{
				endDate = julianDay;
			}
		}
		
		this.queryBounded(sqlSelect, results, startDate, endDate, transaction);
	}
	
	private void runCrossMonth(
		SQLCrossMonthQuery query,
		AbstractResultSet results,
		boolean transaction)
		throws ConfigurationException
	{
		// An AbstractResultSet reply counts as success and nothing more is done with it here. Any
		// other reply, null included, is reported with its text. IOException,
		// ClassNotFoundException and LockException are caught and reported in finally, while
		// ConfigurationException propagates.
		if (! getServerClient().isConnected())
			return;
		Exception failure = null;
		try
		{
			Object o = getServerClient().sendQuery(query, this);
			if (o instanceof AbstractResultSet)
			{
			}
			else
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), "remote.month.db.err.crossmonth",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
		catch (IOException e1)
		{
			failure = e1;
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		catch (LockException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), "remote.month.db.err.crossmonth",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	void execute (
		String sql, boolean transaction) 
		throws SQLite.Exception, ConfigurationException
	{
		// With no result set, the SQL is sent as a prefixed text command.
		runSql(sql, null, transaction);
	}
	
	void runSql (
		String sql, AbstractResultSet results, boolean transaction) 
		throws SQLite.Exception, ConfigurationException
	{
		runSql(sql, results, transaction, null);
	}
	
	/**
	 * With args, the values of the SQL's parameters (%q and %Q) travel in the query object and the
	 * server binds them; a statement then gets an empty result set to send.
	 */
	void runSql (
		String sql, AbstractResultSet results, boolean transaction, String[] args) 
		throws SQLite.Exception, ConfigurationException
	{
		// The query-object path is the only one that carries args, so a fresh result set is
		// created when args come without one. Without args and without results, the SQL goes as
		// text.
		if (args != null && results == null)
			results = new com.evdevel.resultset.ResultSet();
		// Null or empty SQL returns silently, before any connection check or send.
		if (sql == null || sql.length() == 0)
			return;
		if (! getServerClient().isConnected())
			return;
		
		Exception failure = null;
		SQLQuery query = null;
		// transaction picks the exec query (4) over the select query (3), matching the text
		// prefixes used when there is no result set.
		if (results != null)
		{
			query = transaction ? execQuery : selectQuery;
		}
		try
		{
			Object o;
			if (results != null)
			{
				query.SetSqlSelect(sql);
				query.SetResultSet(results);
				query.SetArgs(args);
			}
			
			// Example: execute with "DELETE FROM t" and transaction true has no result set, so the
			// server receives "sql 4", a tab, then the SQL. With a result set and transaction
			// false, selectQuery carries the SQL instead.
			if (query != null)
				o = getServerClient().sendQuery(query, this);
			else
				o = getServerClient().sendCommand((transaction ? sqlExecPrefix : sqlSelectPrefix) + sql, false, this);
				
			// Success is either a result-set reply to a query that carried a result set, or a
			// reply exactly equal to OK. Anything else is reported, including a result-set reply
			// to a text command.
			if (results != null && o instanceof AbstractResultSet)
			{
			}
			else
			{
				if (o instanceof String && ((String) o).equals("OK"))
					return;
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), "remote.month.db.err.sql",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				return;
			}
		}
		catch (IOException e1)
		{
			failure = e1;
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		catch (LockException e1)
		{
			failure = e1;
		}
		finally
		{
			// Reset runs whether the send succeeded, failed or returned early, so the shared
			// static query does not carry this call's SQL, result set or args into the next call.
			if (results != null)
				query.Reset();
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), "remote.month.db.err.sql",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	int getLastInsertedId() 
		throws ConfigurationException
	{
		// Returns -1 when disconnected, when the reply is not a LastInsertedRowID, or when sending
		// throws; the finally block reports caught exceptions after the return value has been
		// chosen.
		if (! getServerClient().isConnected())
			return -1;
		Exception failure = null;
		try
		{
			Object o = getServerClient().sendCommand(
				lastInsertedIdQuery, false, this);
			if (o instanceof LastInsertedRowID)
			{
				return ((LastInsertedRowID) o).GetID();
			}
			else
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.lastinsertid",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				return -1;
			}
		}
		catch (IOException e1)
		{
			failure = e1;
			return -1;
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
			return -1;
		}
		catch (LockException e1)
		{
			failure = e1;
			return -1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.month.db.err.lastinsertid",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	public boolean isCurrentDb(
		String dbName)
	{
		// Disconnected gives false instead of an exception.
		if (! getServerClient().isConnected())
			return false;
		try
		{
			// Unlike the other server calls, any failure ends in a RuntimeException. The one
			// thrown for a reply that is not a BooleanResult is caught by the broad catch below,
			// reported again and rethrown wrapped.
			Object o = getServerClient().sendCommand(
				"isCurrentDbName " + dbName, false, this);
			if (o instanceof BooleanResult)
			{
				return ((BooleanResult) o).GetValue();
			}
			else
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.crtmonthchk",
						baseName)
						+ ": " + o
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
				throw new RuntimeException(
					"Unable to test current file name: " + o);
			}
		}
		catch (Exception e1)
		{
			com.evdevel.AbstractApplication.reportError(
				getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
					"remote.month.db.err.crtmonthchk",
					baseName)
					+ ": " + e1.getMessage()
				);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			throw new RuntimeException(e1);
		}
	}
	
	public void removeDbData(
		String dbName,
		int month,
		int day)
	{
		if (! getServerClient().isConnected())
			return;
		Exception failure = null;
		try
		{
			// Sends the name, month and day separated by tabs; for example database m1, month 3
			// and day 14 send removeDbData, a space, m1, a tab, 3, a tab and 14. Only a reply
			// exactly equal to OK passes, unlike the lock commands, which accept any OK prefix.
			Object o = getServerClient().sendCommand("removeDbData " +
				dbName + '\t' + month + '\t' + day, false, this);
			if (! (o instanceof String) || ! ((String) o).equals("OK"))
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.delmonthdata",
						dbName, baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
		catch (IOException e1)
		{
			failure = e1;
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		catch (LockException e1)
		{
			failure = e1;
		}
		catch (ConfigurationException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.month.db.err.delmonthdata",
						dbName, baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	public void removeDbFile(
		String fileName)
	{
		if (! getServerClient().isConnected())
			return;
		Exception failure = null;
		try
		{
			// The file name follows a single space unquoted, and the same exact-OK rule decides
			// success.
			Object o = getServerClient().sendCommand("removeDbFile " +
				fileName, false, this);
			if (! (o instanceof String) || ! ((String) o).equals("OK"))
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.month.db.err.delmonth",
						fileName, baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
		catch (IOException e1)
		{
			failure = e1;
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		catch (LockException e1)
		{
			failure = e1;
		}
		catch (ConfigurationException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.month.db.err.delmonth",
						fileName, baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
		
	public void deletePreviousDatabases()
	{
		if (! getServerClient().isConnected())
			return;
		Exception failure = null;
		try
		{
			// The command carries no arguments; its error text names only baseName.
			Object o = getServerClient().sendCommand(
				"deletePreviousDatabases", false, this);
			if (! (o instanceof String) || ! ((String) o).equals("OK"))
			{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.prev.month.db.err.delete",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
		catch (IOException e1)
		{
			failure = e1;
		}
		catch (ClassNotFoundException e1)
		{
			failure = e1;
		}
		catch (LockException e1)
		{
			failure = e1;
		}
		catch (ConfigurationException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.prev.month.db.err.delete",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	public void openPreviousDatabase(
		int count)
	{
	    if (! getServerClient().isConnected())
	    	return;
	    Exception failure = null;
	    try
	    {
	    	// count is sent as decimal text after a space, and the error message carries it
	    	// together with baseName.
	    	Object o = getServerClient().sendCommand("openPreviousDatabase " +
	    		Integer.toString(count), false, this);
	    	if (! (o instanceof String) || ! ((String) o).equals("OK"))
	    	{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.prev.month.db.err.open",
						new Object[] {String.valueOf(count), baseName})
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
	    	}
	    }
	    catch (IOException e1)
	    {
	    	failure = e1;
	    }
	    catch (ClassNotFoundException e1)
	    {
	    	failure = e1;
	    }
	    catch (LockException e1)
	    {
	    	failure = e1;
	    }
		catch (ConfigurationException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.prev.month.db.err.open",
						new Object[] {String.valueOf(count), baseName})
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	  }
	  
	public void closePreviousDatabase()
	{
	    if (! getServerClient().isConnected())
	    	return;
	    Exception failure = null;
	    try
	    {
	    	// Every failure path reports and returns normally, so the caller gets no sign of
	    	// whether the close worked.
	    	Object o = getServerClient().sendCommand("closePreviousDatabase", false, this);
	    	if (! (o instanceof String) || ! ((String) o).equals("OK"))
	    	{
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(), 
						"remote.prev.month.db.err.close",
						baseName)
						+
						(o != null ? (" : " + o) : (""))
					);
					com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
	    	}
	    }
	    catch (IOException e1)
	    {
	    	failure = e1;
	    }
	    catch (ClassNotFoundException e1)
	    {
	    	failure = e1;
	    }
	    catch (LockException e1)
	    {
	    	failure = e1;
	    }
		catch (ConfigurationException e1)
		{
			failure = e1;
		}
		finally
		{
			if (failure != null)
			{
				String message = failure.getMessage();
				com.evdevel.AbstractApplication.reportError(
					getErrorSource(), Message.Arg(com.evdevel.AbstractApplication.getResources(),
						"remote.prev.month.db.err.close",
						baseName)
						+
						(message != null ? (" : " + message) : (""))
					);
				com.evdevel.AbstractApplication.DisplayServerErrorMessage(baseName);
			}
		}
	}
	
	/** A remote month database is opened by connecting to the server, which keeps it. */
	public void open(boolean create) throws ConfigurationException
	{
		// create has no effect. connect runs only when the client is not connected yet, so
		// repeated calls reuse one connection.
		if (!getServerClient().isConnected())
			getServerClient().connect();
	}

	public boolean isOpen()
	{
		// isOpen, isConnected and isClosed all read the shared client's state and nothing kept by
		// this object.
		return getServerClient().isConnected();
	}

	public boolean isConnected()
	{
		return getServerClient().isConnected();
	}

	public boolean isClosed()
	{
		return ! getServerClient().isConnected();
	}

	/** Gives back the project lock taken by acquire; a failure is reported, not thrown. */
	public void release()
	{
		try
		{
			// releaseLock reports ClassNotFoundException and LockException itself. The two
			// exceptions it lets through are reported here by their message only.
			releaseLock();
		}
		catch (IOException e)
		{
			com.evdevel.AbstractApplication.reportError(getErrorSource(), e.getMessage());
		}
		catch (ConfigurationException e)
		{
			com.evdevel.AbstractApplication.reportError(getErrorSource(), e.getMessage());
		}
	}

	// The server keeps the project, its settings, the lock kind and the file format.
	public void setProject(Object project)
	{
	}

	public void setConnection(Database2 settings)
	{
	}

	public void setExclusive(boolean exclusive)
	{
	}

	public boolean isUnsupportedFormat()
	{
		return false;
	}

	// The server keeps the month databases' files, schema and lock file.
	protected void createSchema()
	{
	}

	/**
	 * There is no local lock file; locking goes through acquireLock and releaseLock commands
	 * instead.
	 */
	protected String getLockFilePath()
	{
		return null;
	}

	/** The shared server connection stays open for the other remote databases. */
	public boolean close()
	{
		return true;
	}

	public boolean needsUpgrade()
	{
		// Always false, so no upgrade is requested. setUpgradeTool discards its argument and
		// getUpgradeTool returns null.
		return false;
	}

	public void flush()
	{}
	
	public void setUpgradeTool(
		DbSchemaUpgradeTool tool)
	{}
	
	public DbSchemaUpgradeTool getUpgradeTool()
	{
		return null;
	}

}
