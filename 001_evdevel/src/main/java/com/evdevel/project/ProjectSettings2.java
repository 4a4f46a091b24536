package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.DbMigrationListener;
import com.evdevel.db.AbstractDatabase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DbObservable;
import com.evdevel.resultset.HashtableResultSet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A project's settings: the key/value rows of its ProjectPreferences table, read once into
 * memory, changed there and written back by save (or flush).
 */
public abstract class ProjectSettings2 implements DbMigrationListener
{
	private static final String SELECT_PREFERENCES = "select key, value from ProjectPreferences;";
	private static final String STORE_PREFERENCE = "insert or replace into ProjectPreferences (key, value) values (%Q, %Q);";

	protected String projectName;

	private HashtableResultSet values = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
	private Hashtable changed = new Hashtable();
	private boolean loaded = false;

	/** The database holding the ProjectPreferences table. */
	public abstract DatabaseOperation getDatabase();

	public void initialize() throws ConfigurationException
	{
	}

	public boolean isClosed()
	{
		return getDatabase() == null;
	}

	public void release()
	{
	}

	/** Told of every changed setting. */
	public void onPropertyChanged(String key, String value)
	{
	}

	/** The project's database, as the report templates name it. */
	public DatabaseOperation getDataSource()
	{
		return getDatabaseOperation();
	}

	public DatabaseOperation getDatabaseOperation()
	{
		return getDatabase();
	}

	/** The project database as the observable that readers and writers run on. */
	public DbObservable getConnection()
	{
		DatabaseOperation db = getDatabase();
		return db instanceof DbObservable ? (DbObservable) db : null;
	}

	public ProjectSettings2 getProjectSettings()
	{
		return this;
	}

	/** The schema the projects' settings databases are created with and upgraded to. */
	public static void setSchema(com.evdevel.db.schema.SchemaInfo schema)
	{
		com.evdevel.db.LocalDatabase.setSchema(com.evdevel.db.schema.DbSchema.of(schema));
	}

	/** The value of key in prefs (rows of key and value), or null. */
	public static String getValue(String key, HashtableResultSet prefs)
	{
		return prefs == null || key == null ? null : (String) prefs.GetValue(key);
	}

	private synchronized void load()
	{
		if (loaded)
			return;
		final DatabaseOperation db = getDatabase();
		if (db == null)
			return;
		loaded = true;
		AbstractProject.readProjectData(db, new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				query(SELECT_PREFERENCES, values);
			}

			@Override
			public String getReaderName()
			{
				return "ProjectPreferencesReader";
			}
		});
	}

	public synchronized String getPreference(String key)
	{
		load();
		return (String) values.GetValue(key);
	}

	public synchronized void setPreference(String key, String value)
	{
		if (key == null || value == null || value.equals(getPreference(key)))
			return;
		storePreference(key, value);
	}

	protected synchronized void storePreference(String key, String value)
	{
		values.PutKeyValue(key, value);
		changed.put(key, value);
		onPropertyChanged(key, value);
	}

	public String getString(String key, String defaultValue)
	{
		String value = getPreference(key);
		return value != null ? value : defaultValue;
	}

	public void setString(String key, String value)
	{
		setPreference(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getPreference(key);
		if (value == null)
			return defaultValue;
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public void setBoolean(String key, boolean value)
	{
		setPreference(key, value ? "1" : "0");
	}

	public int getInt(String key, int defaultValue)
	{
		String value = getPreference(key);
		try
		{
			return value != null ? Integer.parseInt(value.trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public void setInt(String key, int value)
	{
		setPreference(key, String.valueOf(value));
	}

	public double getDouble(String key, double defaultValue)
	{
		String value = getPreference(key);
		try
		{
			return value != null ? Double.parseDouble(value.trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public void putDouble(String key, double value)
	{
		setPreference(key, String.valueOf(value));
	}

	public String getProperty(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void setProperty(String key, String value)
	{
		setString(key, value);
	}

	public String getValue(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void setValue(String key, String value)
	{
		setString(key, value);
	}

	public String getStringSetting(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void setStringSetting(String key, String value)
	{
		setString(key, value);
	}

	public boolean getBooleanSetting(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public void setBooleanSetting(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public int getIntSetting(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public int getIntPref(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public int getIntPreference(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public void putInt(String key, int value)
	{
		setInt(key, value);
	}

	public void setIntPref(String key, int value)
	{
		setInt(key, value);
	}

	public void setIntSetting(String key, int value)
	{
		setInt(key, value);
	}

	public void setIntPreference(String key, int value)
	{
		setInt(key, value);
	}

	public boolean getBoolPref(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public boolean getBooleanPreference(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public void setBoolPref(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public void putBoolean(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public void commit()
	{
		save();
	}

	public void flushPreferences()
	{
		save();
	}

	/** Writes the changed settings to the project database. */
	public void save()
	{
		final Hashtable toWrite;
		synchronized (this)
		{
			if (changed.isEmpty())
				return;
			toWrite = changed;
			changed = new Hashtable();
		}
		final DatabaseOperation db = getDatabase();
		if (!(db instanceof AbstractDatabase))
			return;
		AbstractProject.updateDatabaseStatic(db, new DatabaseTask()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				AbstractDatabase target = (AbstractDatabase) db;
				target.executeUpdate("begin;");
				for (Enumeration keys = toWrite.keys(); keys.hasMoreElements();)
				{
					String key = (String) keys.nextElement();
					target.executeUpdate(STORE_PREFERENCE, new String[] { key, (String) toWrite.get(key) });
				}
				target.executeUpdate("commit;");
			}

			@Override
			public String getTaskName()
			{
				return "ProjectPreferencesWriter";
			}
		});
	}

	public void flush()
	{
		save();
	}

	public void saveChanges()
	{
		save();
	}

	/** A migration changes the database under the settings: they are read again after it. */
	public void onMigrationStart()
	{
		reset();
	}

	/** Forgets the settings read, so the next read goes to the database again. */
	public synchronized void reset()
	{
		values.CleanupAll();
		loaded = false;
	}
}
