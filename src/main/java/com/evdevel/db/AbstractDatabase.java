package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.JulianDay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A database of the program: a SQLite file (through SQLite.Database) for the local ones; the
 * remote ones send their SQL to the server instead.
 */
public abstract class AbstractDatabase implements Database2
{
	protected SQLite.Database database;
	/** The database's folder name, under the base path. */
	protected String dbName;
	/** The file name of the database in its folder. */
	protected String dbFileName;
	protected boolean dbOpen = false;
	protected boolean closed = false;
	protected boolean invalidDbFile = false;
	protected boolean oldSchemaDetected = false;
	protected DbSchemaUpgradeTool upgradeTool;
	/** The folder the database folder stands in; ends with a separator. */
	protected String basePath = "";
	/** True for a database reached through the server. */
	protected boolean remote;

	protected AbstractDatabase()
	{
	}

	protected AbstractDatabase(boolean remote)
	{
		this.remote = remote;
	}

	/** Opens the database file in the folder path. */
	protected void connect(String path) throws SQLite.Exception
	{
		if (database == null)
			database = new SQLite.Database();
		database.open(path + "/" + dbFileName, 0666);
		closed = false;
	}

	/** Runs a query; each row goes to rs. */
	public void query(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		SQLite.Database db = database;
		if (db == null)
			throw new SQLite.Exception("database not open: " + dbName);
		synchronized (this)
		{
			db.exec(sql, rs);
		}
	}

	/** Runs one statement, or several separated by semicolons. */
	public void executeUpdate(String sql) throws SQLite.Exception
	{
		query(sql, null);
	}

	/** Runs one statement with its values as parameters (%q and %Q in sql, as SQLite.Database). */
	public void executeUpdate(String sql, String[] args) throws SQLite.Exception
	{
		SQLite.Database db = database;
		if (db == null)
			throw new SQLite.Exception("database not open: " + dbName);
		synchronized (this)
		{
			db.exec(sql, null, args);
		}
	}

	/** Runs a query with its values as parameters (%q and %Q in sql); each row goes to rs. */
	public void query(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		SQLite.Database db = database;
		if (db == null)
			throw new SQLite.Exception("database not open: " + dbName);
		synchronized (this)
		{
			db.exec(sql, rs, args);
		}
	}

	/** The first column of the first row, as int; -1 when there is none. */
	protected int getIntResult(ResultSet rs)
	{
		Vector rows = rs.GetRows();
		if (rows.size() == 0)
			return -1;
		String[] row = (String[]) rows.get(0);
		try
		{
			return row.length > 0 && row[0] != null ? Integer.parseInt(row[0].trim()) : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** The schema version the database holds (its VersionInfo table); -1 when unknown. */
	public int getVersion()
	{
		ResultSet rs = new ResultSet();
		try
		{
			query("select max(version) from VersionInfo;", rs);
		}
		catch (SQLite.Exception e)
		{
			return -1;
		}
		return getIntResult(rs);
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getDbName()
	{
		return dbName;
	}

	public boolean isOpen()
	{
		return dbOpen;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean isInvalidDbFile()
	{
		return invalidDbFile;
	}

	public DbSchemaUpgradeTool getUpgradeTool()
	{
		return upgradeTool;
	}

	public void setUpgradeTool(DbSchemaUpgradeTool tool)
	{
		upgradeTool = tool;
	}

	/** The project the data belongs to (see DbObservable). */
	protected Object project;
	/** The project's settings database (see DbObservable). */
	protected Database2 settingsConnection;
	protected boolean exclusive;
	protected java.util.Vector dbListeners = new java.util.Vector();

	public void setProject(Object project)
	{
		this.project = project;
	}

	public void setConnection(Database2 settings)
	{
		this.settingsConnection = settings;
	}

	public void setExclusive(boolean exclusive)
	{
		this.exclusive = exclusive;
	}

	public void addListener(com.evdevel.event.DbListener listener)
	{
		if (!dbListeners.contains(listener))
			dbListeners.add(listener);
	}

	public boolean isInitialized()
	{
		return isOpen();
	}

	/** Opens the database: a remote one through the server connection; local ones override it. */
	public void initialize(boolean create) throws ConfigurationException
	{
		if (!getConnection().isConnected())
			getConnection().connect();
	}

	public boolean hasVersionChanged()
	{
		return needsUpgrade();
	}

	/** The upgrade tool holding what an older database lacks (see DbSchemaUpgradeTool). */
	public DbSchemaUpgradeTool createUpgradeTool()
	{
		if (upgradeTool == null)
			upgradeTool = DbSchemaUpgradeTool.getInstance();
		return upgradeTool;
	}

	/** The failure the server reported for the last operation; null for local databases. */
	protected com.evdevel.awrserver.db.ProjectOperationFailed lastFailure;

	public com.evdevel.awrserver.db.ProjectOperationFailed getLastError()
	{
		return lastFailure;
	}

	public boolean isConnected()
	{
		return isOpen();
	}

	public boolean isUnsupportedFormat()
	{
		return invalidDbFile;
	}

	public boolean isFormatUnsupported()
	{
		return isUnsupportedFormat();
	}

	/** The month databases kept beside the current one, oldest first. */
	public ArrayList listDatabaseNames()
	{
		return new ArrayList();
	}

	/** The month databases that start before end. */
	public ArrayList getDatabaseNamesUntil(JulianDay end)
	{
		return new ArrayList();
	}

	/** The connection to the application server that the remote databases share. */
	protected RemoteConnections.Connection getConnection()
	{
		return RemoteConnections.getConnection();
	}

	protected RemoteConnections.Connection getServerClient()
	{
		return RemoteConnections.getConnection();
	}

	protected void initConnection()
	{
	}

	protected boolean isLoggedIn()
	{
		return getConnection().isLoggedIn();
	}

	protected void setLoggedIn(boolean loggedIn)
	{
		getConnection().setLoggedIn(loggedIn);
	}

	/** The level server errors of a remote database are logged at. */
	protected java.util.logging.Level getLogLevel()
	{
		return java.util.logging.Level.SEVERE;
	}

	/** Names the database in the errors it reports. */
	protected String getErrorSource()
	{
		return getClass().getName();
	}

	/** The file whose lock guards this database; null when there is none to lock here. */
	protected String getLockFilePath()
	{
		return null;
	}

	/** Takes the database's lock for this process (see getLockFilePath). */
	public void acquireLock(boolean wait)
		throws FileNotFoundException, IOException, ConfigurationException, LockException
	{
		String path = getLockFilePath();
		if (path == null)
			return;
		java.io.FileOutputStream stream = new java.io.FileOutputStream(path);
		try
		{
			lock = wait ? stream.getChannel().lock() : stream.getChannel().tryLock();
		}
		catch (java.nio.channels.OverlappingFileLockException e)
		{
			stream.close();
			return;
		}
		catch (IOException e)
		{
			stream.close();
			throw e;
		}
		if (lock == null)
		{
			stream.close();
			throw new LockException("database locked: " + path);
		}
		lockStream = stream;
	}

	public void releaseLock() throws IOException, ConfigurationException
	{
		if (lock != null)
			lock.release();
		if (lockStream != null)
			lockStream.close();
		lock = null;
		lockStream = null;
	}

	private transient java.nio.channels.FileLock lock;
	private transient java.io.FileOutputStream lockStream;

	/** The lock of DataLock, StateLock and FileLock: this database's own lock. */
	public void acquire(boolean wait) throws FileNotFoundException, IOException, ConfigurationException, LockException
	{
		acquireLock(wait);
	}

	/** Gives back the lock taken by acquire; a failure is logged. */
	public void release()
	{
		try
		{
			releaseLock();
		}
		catch (IOException e)
		{
			com.evdevel.AbstractApplication.log(java.util.logging.Level.FINE, "Failed to release the lock of " + dbName, e);
		}
		catch (ConfigurationException e)
		{
			com.evdevel.AbstractApplication.log(java.util.logging.Level.FINE, "Failed to release the lock of " + dbName, e);
		}
	}

	public String getDescription()
	{
		return dbName;
	}

	public abstract boolean close();

	public boolean needsUpgrade()
	{
		return oldSchemaDetected;
	}

	public boolean isTemporary()
	{
		return false;
	}
}
