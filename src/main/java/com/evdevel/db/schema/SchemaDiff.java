package com.evdevel.db.schema;

import java.util.ArrayList;

/**
 * What a database lacks of its schema: the statements that create its missing tables, indexes
 * and triggers, in that order.
 */
public class SchemaDiff
{
	private final ArrayList missing = new ArrayList();

	void addMissing(String createStatement)
	{
		missing.add(createStatement);
	}

	public ArrayList getMissingStatements()
	{
		return missing;
	}

	public boolean isEmpty()
	{
		return missing.isEmpty();
	}
}
