package com.evdevel.db;

import com.evdevel.util.SettingsProvider;

/**
 * A Database2 whose settings come from a replaceable SettingsProvider.
 */
public interface ConfigurableDatabase extends Database2
{
	public abstract SettingsProvider getSettingsProvider();
	public abstract void setSettingsProvider( SettingsProvider s);

	/** The provider that handles the database's errors: its settings provider. */
	default SettingsProvider getErrorHandler()
	{
		return getSettingsProvider();
	}
}
