package com.evdevel.db.schema;

/**
 * One table of a schema: its CREATE statement, the names of its indexes and triggers, the
 * statements that fill it when the database is created and its seed rows. The schema classes
 * read the parts under several names.
 */
public class SchemaEntry
{
	private final String sql;
	private final String[] indexNames;
	private final String[] triggerNames;
	private final String[] inserts;
	private final String[] seeds;

	public SchemaEntry(String sql, String[] indexNames, String[] triggerNames)
	{
		this(sql, indexNames, triggerNames, null, null);
	}

	public SchemaEntry(String sql, String[] indexNames, String[] triggerNames, String[] inserts)
	{
		this(sql, indexNames, triggerNames, inserts, null);
	}

	public SchemaEntry(String sql, String[] indexNames, String[] triggerNames, String[] inserts, String[] seeds)
	{
		this.sql = sql;
		this.indexNames = indexNames;
		this.triggerNames = triggerNames;
		this.inserts = inserts;
		this.seeds = seeds;
	}

	public String getCreateStatement()
	{
		return sql;
	}

	public String getSql()
	{
		return sql;
	}

	public String getValue()
	{
		return sql;
	}

	public String[] getIndexNames()
	{
		return indexNames;
	}

	public String[] getAliases()
	{
		return indexNames;
	}

	public String[] getFiles()
	{
		return indexNames;
	}

	public String[] getTriggerNames()
	{
		return triggerNames;
	}

	public String[] getDependencies()
	{
		return triggerNames;
	}

	public String[] getArgs()
	{
		return triggerNames;
	}

	public String[] getInserts()
	{
		return inserts;
	}

	public String[] getInitialStatements()
	{
		return inserts;
	}

	public String[] getTypes()
	{
		return inserts;
	}

	public String[] getSeeds()
	{
		return seeds;
	}

	public String[] getSeedRows()
	{
		return seeds;
	}
}
