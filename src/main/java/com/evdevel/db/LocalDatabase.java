package com.evdevel.db;

import com.evdevel.ConfigurationException;

import java.io.File;

/**
 * A project's settings database on this machine: the file fileName in the project's folder of
 * the data folder basePath, created with the schema set by setSchema.
 */
public class LocalDatabase extends ProjectDbWaiter
{
	protected LocalDatabase(String projectName, String fileName, String basePath)
	{
		super(projectName, fileName);
		this.basePath = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	}

	/** The settings database of a project; initialize opens it. */
	public static LocalDatabase open(String projectName, String fileName, String basePath)
	{
		LocalDatabase database = new LocalDatabase(projectName, fileName, basePath);
		DatabaseRegistry.register(projectName, database);
		return database;
	}

	/** Opens it, making it when create is set. */
	public void open(boolean create) throws ConfigurationException
	{
		initialize(create);
	}

	public boolean isInvalid()
	{
		return invalidDbFile;
	}
}
