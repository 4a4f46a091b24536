package com.evdevel.db;

import com.evdevel.util.JulianDay;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A database whose older data stands in month databases beside the current one, in the same
 * folder. A month database is named by the Julian day of the month's first day plus ".db".
 */
public abstract class DateAwareDatabase extends AbstractDatabase
{
	protected String tableNamePrefix;
	protected String backupSuffix;

	protected DateAwareDatabase(String tableNamePrefix, String dbSuffix)
	{
		this(tableNamePrefix, dbSuffix, null);
	}

	protected DateAwareDatabase(String tableNamePrefix, String internalSuffix, String backupSuffix)
	{
		this.tableNamePrefix = tableNamePrefix;
		this.dbName = tableNamePrefix;
		this.dbFileName = internalSuffix;
		this.backupSuffix = backupSuffix;
	}

	/** Opens the database in the folder basePath + dbName. */
	@Override
	protected void connect(String path) throws SQLite.Exception
	{
		File folder = new File(path);
		String parent = folder.getParent();
		basePath = parent == null ? "" : parent + File.separator;
		super.connect(path);
	}

	private static final java.util.HashMap openInstances = new java.util.HashMap();
	private static final java.util.HashMap openMonths = new java.util.HashMap();

	/**
	 * The current month's data database of a project of this machine's data folder: the one
	 * already open (with its settings database attached), else a new one.
	 */
	public static synchronized MonthDatabase getInstance(String projectName)
	{
		String key = dataFolder() + projectName;
		MonthDatabase db = (MonthDatabase) openInstances.get(key);
		java.util.Calendar now = java.util.Calendar.getInstance();
		Integer month = Integer.valueOf(now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH));
		if (db == null || !db.isOpen() || !month.equals(openMonths.get(key)))
		{
			MonthDatabase previous = db;
			db = new MonthDatabase(projectName, dataFolder());
			// a new month: the open month's settings database, project and listeners go on
			if (previous != null && previous.isOpen())
			{
				db.setConnection(previous.settingsConnection);
				db.setProject(previous.project);
				db.dbListeners = previous.dbListeners;
			}
			openInstances.put(key, db);
			openMonths.put(key, month);
		}
		return db;
	}

	/** Makes the data folder (dataDir, under the program's folder) when it is missing. */
	public static void ensureDatabase(String dataDir)
	{
		new File(com.evdevel.AbstractApplication.GetApplicationFolder(), dataDir).mkdirs();
	}

	private static String dataFolder()
	{
		return com.evdevel.AbstractApplication.GetApplicationFolder() + File.separator + "data" + File.separator;
	}

	/** Creates the tables, indexes and triggers of a new database file. */
	protected abstract void createSchema() throws SQLite.Exception;

	public String getCurrentDatabaseName()
	{
		return dbFileName;
	}

	/** Identifies this database's folder to the connection manager. */
	public String getConnectionKey()
	{
		return getBasePath() + dbName;
	}

	/** The Julian day a database starts on, from its name; 0 when the name holds none. */
	public static int getDatabaseStartDay(String databaseName)
	{
		if (databaseName == null)
			return 0;
		int end = 0;
		while (end < databaseName.length() && Character.isDigit(databaseName.charAt(end)))
			end++;
		return end == 0 ? 0 : Integer.parseInt(databaseName.substring(0, end));
	}

	@Override
	public ArrayList listDatabaseNames()
	{
		ArrayList names = new ArrayList();
		String[] files = new File(getConnectionKey()).list();
		if (files == null)
			return names;
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].matches("\\d+\\.db") && !files[i].equals(getCurrentDatabaseName()))
				names.add(files[i]);
		}
		Collections.sort(names, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				return getDatabaseStartDay((String) a) - getDatabaseStartDay((String) b);
			}
		});
		return names;
	}

	@Override
	public ArrayList getDatabaseNamesUntil(JulianDay end)
	{
		ArrayList names = listDatabaseNames();
		ArrayList result = new ArrayList();
		for (int i = 0; i < names.size(); i++)
		{
			if (end == null || getDatabaseStartDay((String) names.get(i)) < end.GetJulianDay())
				result.add(names.get(i));
		}
		return result;
	}
}
