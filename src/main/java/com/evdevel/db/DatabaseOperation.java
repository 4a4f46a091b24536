package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.db.schema.DbSchemaUpgradeTool;

/**
 * A project database that database tasks and readers run on: opened by initialize, told to
 * upgrade when its schema version changed, closed by close.
 */
public interface DatabaseOperation extends StateLock
{
	boolean isInitialized();

	/** Opens the database; create makes a missing one. */
	void initialize(boolean create) throws ConfigurationException;

	boolean isClosed();

	boolean close();

	/** Gives back the lock taken by acquire. */
	void release();

	/** True when the database holds an older schema version than the program's. */
	boolean hasVersionChanged();

	DbSchemaUpgradeTool getUpgradeTool();

	DbSchemaUpgradeTool createUpgradeTool();

	/** The failure the server reported for the last operation, or null. */
	ProjectOperationFailed getLastError();
}
