package com.evdevel.db;

/**
 * The settings database of a project session on the server (see ServerDatabase); open opens it.
 */
public class SettingsDatabase extends ServerDatabase
{
	public SettingsDatabase(String projectName)
	{
		super(projectName);
	}
}
