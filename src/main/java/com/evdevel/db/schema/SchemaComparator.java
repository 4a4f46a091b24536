package com.evdevel.db.schema;

import com.evdevel.resultset.HashtableResultSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the schema a database holds (its sqlite_master rows: type, name, sql) with a schema
 * definition, by the names of the tables, indexes and triggers.
 */
public class SchemaComparator
{
	private static final Pattern NAME = Pattern.compile(
		"(?is)\\s*CREATE\\s+(?:UNIQUE\\s+|TEMP\\s+|TEMPORARY\\s+)?(TABLE|INDEX|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[\\[\"`']?(\\w+)");

	private SchemaComparator()
	{
	}

	/**
	 * schemaRows holds the database's rows keyed by type, then name. With ignoreCase the names
	 * are compared as SQLite does, without regard to case.
	 */
	public static SchemaDiff compare(HashtableResultSet schemaRows, DbSchema schema, boolean ignoreCase)
	{
		SchemaDiff diff = new SchemaDiff();
		addMissing(diff, schema.getCreateStatements(), names(schemaRows, "table", ignoreCase), ignoreCase);
		addMissing(diff, schema.getIndexStatements(), names(schemaRows, "index", ignoreCase), ignoreCase);
		addMissing(diff, schema.getTriggerStatements(), names(schemaRows, "trigger", ignoreCase), ignoreCase);
		return diff;
	}

	private static Set names(HashtableResultSet schemaRows, String type, boolean ignoreCase)
	{
		Set names = new HashSet();
		Set present = schemaRows.GetSecondaryKeys(type);
		if (present == null)
			return names;
		for (Iterator it = present.iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			names.add(ignoreCase ? name.toLowerCase() : name);
		}
		return names;
	}

	private static void addMissing(SchemaDiff diff, Collection statements, Set present, boolean ignoreCase)
	{
		if (statements == null)
			return;
		for (Iterator it = statements.iterator(); it.hasNext();)
		{
			String sql = (String) it.next();
			Matcher m = NAME.matcher(sql);
			if (!m.lookingAt())
				continue;
			String name = ignoreCase ? m.group(2).toLowerCase() : m.group(2);
			if (!present.contains(name))
				diff.addMissing(sql);
		}
	}
}
