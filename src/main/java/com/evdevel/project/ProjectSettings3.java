package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.LocalDatabase;
import com.evdevel.db.ProjectDbWaiter;

import java.io.File;

/**
 * A project's settings database opened on its own, by the project's folder (to check its
 * version and schema, or to read its update dates).
 */
public class ProjectSettings3
{
	private static final String FILE_NAME = "project.db";

	private final LocalDatabase database;
	private String projectName;

	private ProjectSettings3(LocalDatabase database)
	{
		this.database = database;
	}

	/** Opens the settings database in the project folder prjDir; create makes a missing one. */
	public static ProjectSettings3 open(String prjDir, boolean create) throws ConfigurationException
	{
		File folder = new File(prjDir);
		LocalDatabase db = LocalDatabase.open(folder.getName(), FILE_NAME,
			folder.getParent() == null ? "" : folder.getParent());
		db.initialize(create);
		return new ProjectSettings3(db);
	}

	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	public String getProjectName()
	{
		return projectName;
	}

	/** The schema version the database holds. */
	public int getVersion()
	{
		return database.getVersion();
	}

	/** The database with its schema upgrade state. */
	public DatabaseOperation getSchema()
	{
		return database;
	}

	public ProjectDbWaiter getDbWaiter()
	{
		return database;
	}

	public boolean isFormatUnsupported()
	{
		return database.isFormatUnsupported();
	}

	public void close()
	{
		database.close();
	}
}
