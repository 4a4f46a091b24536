package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectPreferences;

import java.io.File;

/**
 * Where the projects' databases stand and the names of their files: the current one, and the one
 * a schema version is kept under.
 */
public final class DatabaseUtil
{
	private DatabaseUtil()
	{
	}

	/** The file of a project's current database. */
	public static String getCurrentPageName()
	{
		return ProjectPreferences.FILE_NAME;
	}

	/** The file of a project's database of the given schema version. */
	public static String getVersionPageName(int version)
	{
		String name = ProjectPreferences.FILE_NAME;
		int dot = name.lastIndexOf('.');
		return name.substring(0, dot) + ".v" + version + name.substring(dot);
	}

	/** The folder the projects' databases are kept in: data, in the application's folder. */
	public static String getDefaultLocation()
	{
		return AbstractApplication.GetApplicationFolder() + File.separator + "data";
	}
}
