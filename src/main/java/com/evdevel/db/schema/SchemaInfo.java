package com.evdevel.db.schema;

import java.util.Collection;

/**
 * A database schema: the statements that create its tables, triggers and indexes, its version
 * and seed rows. The table statements stand under two names (getCreateStatements,
 * getTableStatements); each hands on to the other, so a schema implements one.
 */
public interface SchemaInfo
{
	default Collection getCreateStatements()
	{
		return getTableStatements();
	}

	default Collection getTableStatements()
	{
		return getCreateStatements();
	}

	Collection getTriggerStatements();

	Collection getIndexStatements();

	/** The schema's version; some schemas name it getSchemaVersion. -1 when it has none. */
	default int getVersion()
	{
		return getSchemaVersion();
	}

	default int getSchemaVersion()
	{
		return -1;
	}

	/** The rows a new database starts with. */
	default String[] getSeedStatements()
	{
		return new String[0];
	}
}
