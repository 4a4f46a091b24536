/*
 * Creates a SQLite database that holds only a notes table and reads its sqlite_master rows into a
 * result set. It then compares those rows with a schema of two tables, one index and one trigger.
 * The diff must list exactly the three missing statements, in the order tables, indexes, triggers.
 * Running that list in one transaction and reading sqlite_master again must give an empty diff, so
 * the comparison also recognises everything it asked to create.
 */
package com.evdevel.db.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.resultset.HashtableResultSet;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

/**
 * An older project database lacks part of the program's schema: the comparison that opening it
 * runs (AbstractProjectDb.validateSchema) finds exactly the tables, indexes and triggers it lacks,
 * whatever the case of their names.
 */
public class SchemaComparatorTest
{
	private static final String NOTES = "CREATE TABLE Notes ( id INTEGER PRIMARY KEY, text TEXT );";
	private static final String BOOKMARKS = "CREATE TABLE Bookmarks ( ID INTEGER PRIMARY KEY, Name TEXT );";
	private static final String NOTES_INDEX = "CREATE INDEX idx_notes ON Notes (text);";
	private static final String TRIGGER = "CREATE TRIGGER fkdelete_Notes AFTER DELETE ON Notes BEGIN DELETE FROM Bookmarks WHERE ID = OLD.id; END;";

	@Test
	public void findsWhatAnOlderDatabaseLacks() throws Exception
	{
		File file = File.createTempFile("old", ".db");
		// createTempFile gives a unique name; the empty file is removed so the database opens at
		// that path with nothing in it.
		file.delete();
		SQLite.Database db = new SQLite.Database();
		db.open(file.getPath(), 0666);
		try
		{
			// The table is named NOTES while the schema says Notes, so the comparison must match
			// names regardless of case for Notes to count as present.
			db.exec("create table NOTES ( id INTEGER PRIMARY KEY, text TEXT );", null);
			HashtableResultSet rows = new HashtableResultSet(new int[] { 0, 1, 2 });
			// sqlite_sequence is SQLite's own bookkeeping table, so it is kept out of the rows
			// compared with the program's schema.
			db.exec("select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence';", rows);

			DbSchema schema = DbSchema.of(new SchemaInfo()
			{
				public Collection getCreateStatements()
				{
					return Arrays.asList(new String[] { NOTES, BOOKMARKS });
				}

				public Collection getTriggerStatements()
				{
					return Arrays.asList(new String[] { TRIGGER });
				}

				public Collection getIndexStatements()
				{
					return Arrays.asList(new String[] { NOTES_INDEX });
				}
			});
			SchemaDiff diff = SchemaComparator.compare(rows, schema, true);
			// Notes already exists, so only Bookmarks remains of the create statements; the index
			// and the trigger follow in that order.
			assertEquals(Arrays.asList(new String[] { BOOKMARKS, NOTES_INDEX, TRIGGER }), diff.getMissingStatements());

			// what the upgrade then runs makes the database whole
			db.exec("begin;", null);
			for (int i = 0; i < diff.getMissingStatements().size(); i++)
				db.exec((String) diff.getMissingStatements().get(i), null);
			db.exec("commit;", null);
			// The same result set takes the second query, so the rows read before are dropped
			// first.
			rows.CleanupAll();
			db.exec("select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence';", rows);
			assertTrue(SchemaComparator.compare(rows, schema, true).isEmpty());
		}
		finally
		{
			// Runs even when an assertion fails, so the database is closed before its file is
			// deleted.
			db.close();
			file.delete();
		}
	}
}
