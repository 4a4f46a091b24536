package com.evdevel.db;

import com.evdevel.db.schema.SchemaInfo;

/**
 * The schema the projects' month databases are created with; the program sets it at its start.
 */
public class DatabaseConfig
{
	private static SchemaInfo schema;

	private DatabaseConfig()
	{
	}

	public static void setSchema(SchemaInfo newSchema)
	{
		schema = newSchema;
	}

	public static SchemaInfo getSchema()
	{
		return schema;
	}
}
