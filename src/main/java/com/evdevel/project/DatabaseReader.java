package com.evdevel.project;

import com.evdevel.ConfigurationException;

/**
 * A reader under the name the project storage uses: its query is read().
 */
public abstract class DatabaseReader extends ProjectDbReaderTask
{
	@Override
	public void runQuery() throws SQLite.Exception, ConfigurationException
	{
		read();
	}

	/** Reads the data; a reader used only for its other methods leaves it empty. */
	public void read() throws SQLite.Exception, ConfigurationException
	{
	}

	@Override
	public String getReaderName()
	{
		return getClass().getSimpleName();
	}
}
