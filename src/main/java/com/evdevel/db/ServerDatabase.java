package com.evdevel.db;

import com.evdevel.AbstractApplication;

import java.io.File;

/**
 * A project's settings database as the server keeps it, in the server's data folder.
 */
public class ServerDatabase extends LocalDatabase
{
	public static final String FILE_NAME = "project.db";

	protected ServerDatabase(String projectName)
	{
		super(projectName, FILE_NAME, AbstractApplication.GetApplicationFolder() + File.separator + "data");
	}

	/**
	 * The settings database of the project; initialize opens it (create: making it when
	 * missing, as initialize(true) does).
	 */
	public static ServerDatabase open(String projectName, boolean create)
	{
		return new ServerDatabase(projectName);
	}
}
