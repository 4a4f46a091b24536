/*
 * Holds one static project preferences instance. getInstance closes any existing instance and
 * creates a new one, and clearInstance empties the static slot. The settings, file-content and
 * entry methods return null or do nothing.
 */
package com.evdevel.db;

import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.util.SettingsProvider;

import java.util.ArrayList;

public class ProjectPreferencesDb extends AbstractPreferencesDb
{
	private static ProjectPreferencesDb instance;
	
	// Always hands out a fresh instance; a previous one is closed first.
	public static ProjectPreferencesDb getInstance()
	{
		// A caller still holding an earlier instance will find it closed after any later call to
		// getInstance.
		if (instance == null)
			instance = new ProjectPreferencesDb(defaultDbName);
		else
		{
			instance.close();
			instance = new ProjectPreferencesDb(defaultDbName);
		}
		return instance;
	}
	private ProjectPreferencesDb(String backupSuffix)
	{
		super(backupSuffix);
	}
	
	@Override
	public SettingsProvider getSettings()
	{
		return null;
	}
	@Override
	protected void clearInstance()
	{
		instance = null;
	}
	@Override
	public void setSettings(SettingsProvider entity)
	{
		
	}
	public FileContentResult fetchResult(String fileName)
	{
		return null;
	}
	public ArrayList listEntries(String string)
	{
		return null;
	}
	public void invalidate(String string)
	{
		
	}
	public void removeEntry(String string)
	{
		
	}
	
	
}
