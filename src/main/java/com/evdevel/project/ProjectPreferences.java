package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.AbstractDatabase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.LocalDatabase;
import com.evdevel.db.ProjectDatabase;

import java.io.File;

/**
 * The settings database of the open project (its project.db, in the project's folder of the
 * data folder), kept as a single instance by the project storage built on it.
 */
public abstract class ProjectPreferences extends ProjectDataStore
{
	/** The file of a project's settings database in its folder. */
	public static final String FILE_NAME = "project.db";

	public static final int STATE_CLOSED = 0;
	public static final int STATE_OPEN = 1;
	public static final int STATE_UPGRADE_NEEDED = 2;
	public static final int STATE_INVALID = 3;

	/** The storage of the open project, and its name (or folder). */
	protected static ProjectPreferences instance;
	protected static String projectPath = "";

	private AbstractDatabase database;
	protected AbstractProject project;

	/** True when the server runs the program: the projects' databases are the server's. */
	protected static boolean isServerMode()
	{
		return AbstractApplication.IsInServerMode();
	}

	/** A storage with no project open. */
	protected ProjectPreferences()
	{
	}

	protected ProjectPreferences(String projectFolder, boolean create, AbstractProject project) throws ConfigurationException
	{
		open(projectFolder, create, project);
	}

	/**
	 * Opens the settings database of the project (a name in the data folder, or a folder; on a
	 * server, the server's project of that name); create makes a missing one.
	 */
	public synchronized void open(String projectFolder, boolean create, AbstractProject project) throws ConfigurationException
	{
		File folder = new File(projectFolder);
		String base = folder.isAbsolute() ? folder.getParent()
			: AbstractApplication.GetApplicationFolder() + File.separator + "data";
		AbstractDatabase db = AbstractApplication.IsRemoteDatabaseAccess() ? ProjectDatabase.forProject(folder.getName())
			: LocalDatabase.open(folder.getName(), FILE_NAME, base);
		boolean initialized = false;
		try
		{
			db.initialize(create);
			initialized = true;
		}
		finally
		{
			if (!initialized)
				db.close();
		}
		if (database != null)
			database.close();
		database = db;
		projectName = folder.getName();
		projectPath = projectFolder;
		this.project = project;
		reset();
	}

	/** Closes the open project's database and opens the one of projectFolder. */
	public void reopen(String projectFolder, boolean create, AbstractProject project) throws ConfigurationException
	{
		close();
		open(projectFolder, create, project);
	}

	@Override
	public DatabaseOperation getDatabase()
	{
		return (DatabaseOperation) database;
	}

	/** Forgets what was read of the project, so it is read again. */
	public void resetState() throws ConfigurationException
	{
		reset();
	}

	public String getPreference(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	/** One of the STATE_ values. */
	public int getStorageState()
	{
		if (database == null || database.isClosed() || !database.isOpen())
			return database != null && database.isInvalidDbFile() ? STATE_INVALID : STATE_CLOSED;
		return database.needsUpgrade() ? STATE_UPGRADE_NEEDED : STATE_OPEN;
	}

	/** Writes the changed settings and closes the database. */
	public synchronized void close()
	{
		save();
		if (database != null)
			database.close();
	}

	/** The project that opened this storage, or null. */
	public AbstractProject getProject()
	{
		return project;
	}

	/** Runs a writer on this storage's database. */
	public void executeWriter(DatabaseWriter writer)
	{
		AbstractProject.updateDatabaseStatic(getDatabase(), writer);
	}

	@Override
	public boolean isClosed()
	{
		return database == null || database.isClosed();
	}

	@Override
	public void release()
	{
		close();
	}
}
