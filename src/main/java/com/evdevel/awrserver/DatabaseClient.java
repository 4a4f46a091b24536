package com.evdevel.awrserver;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.AbstractDatabase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server side of one project: the clients that work on it, the project lock they share or
 * hold alone, and the SQL they run on its databases. The project database is
 * data/&lt;project&gt;/project.db; its data is kept in one database a month, named by the Julian
 * day of the month's first day (data/&lt;project&gt;/&lt;day&gt;.db), and a backup database,
 * backup.db, beside them.
 * A statement on "the database" runs on the month database that lockDatabases was given when it
 * is open, else on the database file it names (the month database of today by default).
 */
public abstract class DatabaseClient
{
	public static final String PROJECT_DB_FILE = "project.db";
	public static final String BACKUP_DB_FILE = "backup.db";

	private Vector clients = new Vector();
	private Vector idleClients = new Vector();
	/** The lock holders: per client the times it took the lock and 1 when it holds it alone. */
	private Hashtable lockHolders = new Hashtable();
	private boolean busy;
	private boolean modified;

	private Object lockedDatabase;
	private Hashtable connections = new Hashtable();

	protected abstract void addThread(Integer id);

	protected abstract void removeThread(Integer id);

	protected abstract String getProjectName();

	// ---------------------------------------------------------------------------------------
	// clients

	public synchronized void addClient(Integer id)
	{
		if (!clients.contains(id))
			clients.add(id);
		idleClients.remove(id);
	}

	public synchronized void removeClient(Integer id)
	{
		clients.remove(id);
		idleClients.remove(id);
	}

	public synchronized boolean containsClient(Integer id)
	{
		return clients.contains(id);
	}

	/**
	 * The client stays a member of the project but no longer works on it.
	 */
	public synchronized void markIdle(Integer id)
	{
		if (clients.contains(id) && !idleClients.contains(id))
			idleClients.add(id);
	}

	public synchronized boolean hasAccess(Integer id)
	{
		return clients.contains(id) && !idleClients.contains(id);
	}

	public synchronized void revokeAccess(Integer id)
	{
		removeClient(id);
	}

	public synchronized boolean isModified()
	{
		return modified;
	}

	protected synchronized void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public synchronized boolean isBusy()
	{
		return busy;
	}

	// ---------------------------------------------------------------------------------------
	// the project lock

	/**
	 * An exclusive lock is granted when no other client holds the lock, a shared one when no other
	 * client holds it exclusively. A client may take the lock again; it keeps it until it released
	 * it as often as it took it. The databases are those the lock covers.
	 */
	protected synchronized boolean acquireLock(Integer id, Object owner, Object session, Object database,
			boolean exclusive)
	{
		for (java.util.Enumeration e = lockHolders.keys(); e.hasMoreElements();)
		{
			Integer holder = (Integer) e.nextElement();
			if (holder.equals(id))
				continue;
			if (exclusive || ((int[]) lockHolders.get(holder))[1] == 1)
				return false;
		}
		int[] hold = (int[]) lockHolders.get(id);
		if (hold == null)
			lockHolders.put(id, new int[] { 1, exclusive ? 1 : 0 });
		else
		{
			hold[0]++;
			if (exclusive)
				hold[1] = 1;
		}
		return true;
	}

	protected synchronized boolean releaseLock(Integer id, Object owner, Object session, Object database)
	{
		int[] hold = (int[]) lockHolders.get(id);
		if (hold == null)
			return false;
		if (--hold[0] == 0)
			lockHolders.remove(id);
		return true;
	}

	protected synchronized void releaseAllLocks(Integer id, Object owner, Object session, Object database)
	{
		lockHolders.remove(id);
		removeThread(id);
	}

	protected synchronized boolean hasLock(Integer id)
	{
		return lockHolders.containsKey(id);
	}

	/**
	 * The client holds the project lock alone.
	 */
	public synchronized boolean isLockOwner(Integer id)
	{
		int[] hold = (int[]) lockHolders.get(id);
		return hold != null && hold[1] == 1;
	}

	/**
	 * The client holds the project lock, alone or shared.
	 */
	public synchronized boolean isPrivileged(Integer id)
	{
		return lockHolders.containsKey(id);
	}

	// ---------------------------------------------------------------------------------------
	// database access

	protected File getProjectFolder()
	{
		return new File(new File(ServerApplication.GetApplicationFolder(), "data"), getProjectName());
	}

	/**
	 * The month database file that holds the given day.
	 */
	protected File getMonthDatabaseFile(JulianDay day)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(day == null ? new Date() : day.GetGregorianDate());
		return new File(getProjectFolder(), monthDatabaseName(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1));
	}

	/**
	 * A month database is named by the Julian day of the month's first day.
	 */
	public static String monthDatabaseName(int year, int month)
	{
		return JulianDay.GetJulianDay(year, month, 1) + ".db";
	}

	/**
	 * The names of the month databases of the project between the two days, oldest first.
	 */
	protected ArrayList getMonthDatabaseNames(JulianDay start, JulianDay end)
	{
		ArrayList names = new ArrayList();
		Calendar c = Calendar.getInstance();
		c.setTime(start.GetGregorianDate());
		c.set(Calendar.DAY_OF_MONTH, 1);
		Calendar last = Calendar.getInstance();
		last.setTime(end.GetGregorianDate());
		while (!c.after(last))
		{
			String name = monthDatabaseName(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
			if (new File(getProjectFolder(), name).exists())
				names.add(name);
			c.add(Calendar.MONTH, 1);
		}
		return names;
	}

	private SQLite.Database connect(File file) throws SQLite.Exception
	{
		String key = file.getAbsolutePath();
		SQLite.Database db = (SQLite.Database) connections.get(key);
		if (db == null)
		{
			file.getParentFile().mkdirs();
			db = new SQLite.Database();
			db.open(key, 0666);
			connections.put(key, db);
		}
		return db;
	}

	/**
	 * Closes every database file the project opened.
	 */
	public synchronized void closeDatabases()
	{
		for (java.util.Enumeration e = connections.elements(); e.hasMoreElements();)
		{
			try
			{
				((SQLite.Database) e.nextElement()).close();
			}
			catch (SQLite.Exception ex)
			{
				ServerApplication.log(java.util.logging.Level.INFO, "Cannot close a database of project " + getProjectName(), ex);
			}
		}
		connections.clear();
	}

	private SQLite.Database sessionDatabase() throws SQLite.Exception
	{
		return connect(new File(getProjectFolder(), PROJECT_DB_FILE));
	}

	private SQLite.Database lockedMonthDatabase() throws SQLite.Exception
	{
		if (lockedDatabase instanceof File)
			return connect((File) lockedDatabase);
		if (lockedDatabase instanceof String)
			return connect(new File(getProjectFolder(), (String) lockedDatabase));
		return connect(getMonthDatabaseFile(null));
	}

	protected File getBackupDatabaseFile()
	{
		return new File(getProjectFolder(), BACKUP_DB_FILE);
	}

	/**
	 * Holds the project's databases for the owner until unlockDatabases: the month database (or a
	 * database file) and the project database the following statements run on.
	 */
	protected synchronized void lockDatabases(DatabaseClient owner, Object database, Object session, Object other)
	{
		lockedDatabase = database;
	}

	protected synchronized void unlockDatabases(DatabaseClient owner)
	{
		lockedDatabase = null;
	}

	/** Runs a statement on the project database. */
	public synchronized void runStatement(String sql) throws SQLite.Exception
	{
		sessionDatabase().exec(sql, null);
		modified = true;
	}

	/** Runs a query on the project database; its rows go to the result set. */
	public synchronized void runQuery(String sql, AbstractResultSet results) throws SQLite.Exception
	{
		sessionDatabase().exec(sql, results);
	}

	/**
	 * Runs one statement or query on the project database with its values bound to its parameters
	 * (%q and %Q); the rows of a query go to the result set.
	 */
	public synchronized void runBound(String sql, AbstractResultSet results, String[] args) throws SQLite.Exception
	{
		sessionDatabase().exec(sql, results, args);
		modified = true;
	}

	protected void executeSessionStatement(String sql) throws SQLite.Exception
	{
		runStatement(sql);
	}

	protected void executeSessionQuery(String sql, AbstractResultSet results) throws SQLite.Exception
	{
		runQuery(sql, results);
	}

	protected synchronized int countSessionRecords() throws SQLite.Exception
	{
		return lastInsertRowId(sessionDatabase());
	}

	/**
	 * The locked month database when it is an open database of the project (a MonthDatabase),
	 * else null: the statement then runs on the database file.
	 */
	private AbstractDatabase openLockedDatabase()
	{
		if (lockedDatabase instanceof AbstractDatabase && ((AbstractDatabase) lockedDatabase).isOpen())
			return (AbstractDatabase) lockedDatabase;
		return null;
	}

	protected synchronized void executeDatabaseStatement(String sql) throws SQLite.Exception
	{
		AbstractDatabase db = openLockedDatabase();
		if (db != null)
			db.executeUpdate(sql);
		else
			lockedMonthDatabase().exec(sql, null);
		modified = true;
	}

	/** As executeDatabaseQuery, with the values bound to the SQL's parameters (%q and %Q). */
	protected synchronized void executeDatabaseQuery(String sql, AbstractResultSet results, String[] args)
		throws SQLite.Exception
	{
		AbstractDatabase db = openLockedDatabase();
		if (db != null)
			db.query(sql, results, args);
		else
			lockedMonthDatabase().exec(sql, results, args);
		modified = true;
	}

	protected synchronized void executeDatabaseQuery(String sql, AbstractResultSet results) throws SQLite.Exception
	{
		AbstractDatabase db = openLockedDatabase();
		if (db != null)
			db.query(sql, results);
		else
			lockedMonthDatabase().exec(sql, results);
	}

	protected synchronized int countDatabaseRecords() throws SQLite.Exception
	{
		AbstractDatabase db = openLockedDatabase();
		if (db == null)
			return lastInsertRowId(lockedMonthDatabase());
		com.evdevel.resultset.ResultSet rows = new com.evdevel.resultset.ResultSet();
		db.query("select last_insert_rowid()", rows);
		return rows.GetRowCount() == 0 ? -1 : Integer.parseInt(((String[]) rows.GetRows().get(0))[0]);
	}

	/** Runs a statement on the locked month database. */
	protected void executeSql(String sql) throws SQLite.Exception
	{
		executeDatabaseStatement(sql);
	}

	/**
	 * Runs the query on each month database from start to end (a null end: up to today).
	 */
	private void runOnMonths(String sql, AbstractResultSet results, JulianDay start, JulianDay end, boolean update)
		throws SQLite.Exception
	{
		JulianDay last = end != null ? end : new JulianDay(new Date());
		JulianDay first = start != null ? start : last;
		ArrayList names = getMonthDatabaseNames(first, last);
		for (int i = 0; i < names.size(); i++)
		{
			connect(new File(getProjectFolder(), (String) names.get(i))).exec(sql, update ? null : results);
		}
		if (update)
			modified = true;
	}

	/** A query over the month databases of a range of days. */
	protected synchronized void runIntervalQuery(String sql, AbstractResultSet results, JulianDay start, JulianDay end,
			boolean update) throws SQLite.Exception, ConfigurationException
	{
		runOnMonths(sql, results, start, end, update);
	}

	/** A query over the month databases from the day on. */
	protected synchronized void runDayQuery(String sql, AbstractResultSet results, JulianDay day, boolean update)
		throws SQLite.Exception, ConfigurationException
	{
		runOnMonths(sql, results, day, null, update);
	}

	/** A query over the month databases up to the day. */
	protected synchronized void runDatabaseQuery(String sql, AbstractResultSet results, JulianDay day, boolean update)
		throws SQLite.Exception, ConfigurationException
	{
		File folder = getProjectFolder();
		String[] files = folder.list();
		String lastName = getMonthDatabaseFile(day).getName();
		int last = Integer.parseInt(lastName.substring(0, lastName.length() - 3));
		java.util.Arrays.sort(files == null ? new String[0] : files);
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].matches("\\d+\\.db") && Integer.parseInt(files[i].substring(0, files[i].length() - 3)) <= last)
				connect(new File(folder, files[i])).exec(sql, update ? null : results);
		}
		if (update)
			modified = true;
	}

	/** A query over the month databases of the span between two days. */
	protected synchronized void runDatabaseIntervalQuery(String sql, AbstractResultSet results, JulianDay start,
			JulianDay end, boolean update) throws SQLite.Exception, ConfigurationException
	{
		runOnMonths(sql, results, start, end, update);
	}

	/**
	 * The row id of the last insert on the database.
	 */
	public static int lastInsertRowId(SQLite.Database database) throws SQLite.Exception
	{
		final int[] id = new int[] { -1 };
		database.exec("select last_insert_rowid()", new SQLite.Callback()
		{
			public void columns(String[] names)
			{
			}

			public void types(String[] types)
			{
			}

			public boolean newrow(String[] row)
			{
				id[0] = Integer.parseInt(row[0]);
				return true;
			}
		});
		return id[0];
	}
}
