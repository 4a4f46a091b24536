package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.SchemaInfo;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A project's data database on this machine: the SQLite file of one month (named by the Julian
 * day the month starts on) in the project's folder, created with the schema of DatabaseConfig.
 */
public class MonthDatabase extends DateAwareDatabase implements DbObservable
{
	/** The file is not a database this version can read. */
	public boolean needsConversion()
	{
		return invalidDbFile;
	}

	private Vector tableNames = new Vector();

	/** The current month's database of the project, in the data folder basePath. */
	public MonthDatabase(String projectName, String basePath)
	{
		super(projectName, currentMonthFileName());
		this.basePath = basePath;
	}

	/** Opens the month database fileName of the project, in the data folder basePath. */
	public MonthDatabase(String projectName, String fileName, String basePath) throws ConfigurationException
	{
		this(projectName, fileName, new File(basePath));
		open(false);
	}

	/** The month database fileName of the project, in the data folder; not opened. */
	protected MonthDatabase(String projectName, String fileName, File dataFolder)
	{
		super(projectName, fileName);
		this.basePath = dataFolder.getPath() + File.separator;
	}

	/** The file name of the month that today falls in. */
	public static String currentMonthFileName()
	{
		Calendar calendar = new GregorianCalendar();
		return new JulianDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 1).GetJulianDay() + ".db";
	}

	public synchronized void open(boolean create) throws ConfigurationException
	{
		if (dbOpen)
			return;
		String folder = basePath + dbName;
		File file = new File(folder, dbFileName);
		boolean construct = !file.exists();
		if (construct && !create)
			throw new ConfigurationException(Message.Arg(AbstractApplication.getResourceBundle(),
				"error.proj.db.file.missing"));
		new File(folder).mkdirs();
		try
		{
			connect(folder);
			if (construct)
				createSchema();
			// the project's settings tables are read and joined through this connection too
			if (settingsConnection instanceof AbstractDatabase && settingsConnection != this)
			{
				AbstractDatabase settings = (AbstractDatabase) settingsConnection;
				executeUpdate("attach database %Q as settings;", new String[] { new File(settings.basePath + settings.dbName, settings.dbFileName).getPath() });
			}
			dbOpen = true;
		}
		catch (SQLite.Exception e)
		{
			invalidDbFile = "file is encrypted or is not a database".equals(e.getMessage());
			close();
			AbstractApplication.log(Level.INFO, "Cannot open database " + file + ": " + e.getMessage());
			throw new ConfigurationException(Message.Arg(AbstractApplication.getResourceBundle(),
				"error.proj.db.cannot.init", dbName), invalidDbFile ? 0 : 8);
		}
	}

	@Override
	protected void createSchema() throws SQLite.Exception
	{
		SchemaInfo schema = DatabaseConfig.getSchema();
		if (schema == null)
			throw new SQLite.Exception("no schema for the project's month databases");
		executeUpdate("begin;");
		run(schema.getCreateStatements());
		run(schema.getIndexStatements());
		run(schema.getTriggerStatements());
		executeUpdate("commit;");
	}

	private void run(Collection statements) throws SQLite.Exception
	{
		if (statements == null)
			return;
		for (Iterator it = statements.iterator(); it.hasNext();)
			executeUpdate((String) it.next());
	}

	@Override
	public synchronized boolean close()
	{
		dbOpen = false;
		if (database == null)
		{
			closed = true;
			return false;
		}
		try
		{
			database.close();
			closed = true;
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot close database " + dbName + ": " + e.getMessage());
		}
		finally
		{
			database = null;
		}
		return closed;
	}

	/** Reads the names of the tables the file holds. */
	public void loadTableNames() throws SQLite.Exception
	{
		ResultSet rs = new ResultSet();
		query("select name from sqlite_master where type='table' and name!='sqlite_sequence';", rs);
		tableNames = new Vector();
		for (int i = 0; i < rs.GetRowCount(); i++)
			tableNames.add(((String[]) rs.GetRows().get(i))[0]);
	}

	public boolean hasTables()
	{
		return !tableNames.isEmpty();
	}

	public Vector getTableNames()
	{
		return tableNames;
	}

	/** Deletes the month databases older than the current one. */
	public void deletePreviousDatabases()
	{
		java.util.ArrayList names = listDatabaseNames();
		for (int i = 0; i < names.size(); i++)
			new File(getConnectionKey(), (String) names.get(i)).delete();
	}
}
