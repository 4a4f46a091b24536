package com.evdevel.db.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A schema that a project database is created with, checked against and upgraded to. Its version
 * stands in the VersionInfo table of the database.
 */
public interface DbSchema extends SchemaInfo
{
	/** Reads the version a database file holds. */
	default String getVersionQuery()
	{
		return "select max(version) from VersionInfo;";
	}

	/**
	 * What brings a database to the given version once its tables stand: on a new database the
	 * seed rows, then the version itself.
	 */
	default String[] getStatementsForVersion(int version)
	{
		ArrayList statements = new ArrayList();
		String[] seeds = getSeedStatements();
		if (seeds != null)
			statements.addAll(Arrays.asList(seeds));
		statements.add("delete from VersionInfo;");
		statements.add("insert into VersionInfo (version) values (" + version + ");");
		return (String[]) statements.toArray(new String[statements.size()]);
	}

	/** Run after everything else when a database is created. */
	default String[] getDropStatements()
	{
		return new String[0];
	}

	/** The schema as a DbSchema. */
	static DbSchema of(final SchemaInfo schema)
	{
		if (schema instanceof DbSchema || schema == null)
			return (DbSchema) schema;
		return new DbSchema()
		{
			public Collection getCreateStatements()
			{
				return schema.getCreateStatements();
			}

			public Collection getTriggerStatements()
			{
				return schema.getTriggerStatements();
			}

			public Collection getIndexStatements()
			{
				return schema.getIndexStatements();
			}

			public int getVersion()
			{
				return schema.getVersion();
			}

			public String[] getSeedStatements()
			{
				return schema.getSeedStatements();
			}
		};
	}
}
