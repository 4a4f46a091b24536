package com.evdevel.db;

import java.util.Hashtable;

/**
 * The prepared statements of the databases, by code, and the name of the schema they run in
 * (SQLite's "main" for the database a connection opened).
 */
public class DbStatements
{
	private static final String DEFAULT_SCHEMA = "main";
	private static final Hashtable statements = new Hashtable();
	private static String schemaName = DEFAULT_SCHEMA;

	private DbStatements()
	{
	}

	public static String getSchemaName()
	{
		return schemaName;
	}

	public static void setSchemaName(String name)
	{
		schemaName = name == null ? DEFAULT_SCHEMA : name;
	}

	public static String getDefaultSchemaName()
	{
		return DEFAULT_SCHEMA;
	}

	/** The SQL of the statement of that code; null when none is defined. */
	public static String getStatementSql(int code)
	{
		return (String) statements.get(Integer.valueOf(code));
	}

	public static void defineStatement(int code, String sql)
	{
		statements.put(Integer.valueOf(code), sql);
	}
}
