package com.evdevel.db;

import com.evdevel.util.SettingsProvider;

/**
 * A preferences database of the program (one file, kept as a single instance by its class),
 * whose settings come from a SettingsProvider.
 */
public abstract class AbstractPreferencesDb extends SqlDbWaiter
{
	/** The file name of the preferences database. */
	protected static final String defaultDbName = "project.db";

	protected AbstractPreferencesDb(String dbFileName)
	{
		super("", dbFileName);
	}

	public abstract SettingsProvider getSettings();

	public abstract void setSettings(SettingsProvider settings);

	/** Forgets the class's single instance. */
	protected abstract void clearInstance();

	@Override
	public synchronized boolean close()
	{
		boolean closed = super.close();
		clearInstance();
		return closed;
	}
}
