package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DbListener;

/**
 * A project's data database (its month databases), which readers and writers are run on and
 * which tells its listeners of changes.
 */
public interface DbObservable extends DataLock, DatabaseOperation
{
	/** The file is in a format this version cannot read. */
	default boolean needsConversion()
	{
		return false;
	}

	/** Opens the database; create makes a missing one. */
	void open(boolean create) throws ConfigurationException;

	boolean isOpen();

	boolean isConnected();

	boolean isClosed();

	boolean close();

	/** Gives back the lock taken by acquire. */
	void release();

	/** The project the data belongs to. */
	void setProject(Object project);

	/** The project's settings database, which the data database reads its settings from. */
	void setConnection(Database2 settings);

	void setExclusive(boolean exclusive);

	void setUpgradeTool(DbSchemaUpgradeTool tool);

	DbSchemaUpgradeTool getUpgradeTool();

	void addListener(DbListener listener);

	void deletePreviousDatabases();

	boolean isInvalidDbFile();

	boolean isUnsupportedFormat();
}
