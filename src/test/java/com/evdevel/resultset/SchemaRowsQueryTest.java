/*
 * Runs statements against a throwaway SQLite file and checks how HashtableResultSet and ResultSet
 * collect the rows. Schema rows are keyed by type, then name; settings rows are keyed by setting
 * name, with NULL values dropped; a failing statement raises SQLite.Exception. Each test gets a
 * fresh file from open and deletes it in close.
 */
package com.evdevel.resultset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A project database is a real SQLite file: its schema rows and settings come back into the
 * result sets the way AbstractProjectDb.validateSchema and the project settings read them.
 */
public class SchemaRowsQueryTest
{
	private File file;
	private SQLite.Database db;

	@Before
	public void open() throws Exception
	{
		file = File.createTempFile("project", ".db");
		// Only a unique name is needed, so the empty temporary file is deleted and the open below
		// creates the database.
		file.delete();
		db = new SQLite.Database();
		db.open(file.getPath(), 0666);
		db.exec("begin; CREATE TABLE ProjectPreferences ( key varchar(256) unique NOT NULL, value varchar(256) ); "
			+ "CREATE INDEX idx_value ON ProjectPreferences (value); commit; ", null);
	}

	@After
	public void close() throws Exception
	{
		db.close();
		file.delete();
	}

	@Test
	public void schemaRowsAreKeyedByTypeAndName() throws Exception
	{
		// Columns 0 and 1 (type, name) become the two keys and column 2 (sql) the value, so
		// GetValue("table", name) gives the CREATE statement.
		HashtableResultSet schemaRows = new HashtableResultSet(new int[] { 0, 1, 2 });
		db.exec("select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence';", schemaRows);

		assertTrue(schemaRows.IsInSync());
		assertTrue(((String) schemaRows.GetValue("table", "ProjectPreferences")).startsWith("CREATE TABLE ProjectPreferences"));
		assertTrue(schemaRows.GetSecondaryKeys("index").contains("idx_value"));
		assertNull(schemaRows.GetValue("table", "idx_value"));
	}

	@Test
	public void settingsRowsKeepTheirValuesAndQuotes() throws Exception
	{
		db.exec("insert or replace into ProjectPreferences (key, value) values (%Q, %Q);", null,
			new String[] { "ReportsSaveFolder", "C:\\it's here" });
		db.exec("insert or replace into ProjectPreferences (key, value) values (%Q, %Q);", null,
			new String[] { "UseGlobalReportsFolder", null });
		// A -1 second key index leaves column 0 as the only key, so GetValue takes just the
		// setting name.
		HashtableResultSet settings = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
		db.exec("select key, value from ProjectPreferences;", settings);
		assertEquals("C:\\it's here", settings.GetValue("ReportsSaveFolder"));
		// a NULL value is no setting
		assertNull(settings.GetValue("UseGlobalReportsFolder"));

		ResultSet rows = new ResultSet();
		// Both statements of one exec add to the same result set: one count row, then two key
		// rows, make three.
		db.exec("select count(*) from ProjectPreferences; select key from ProjectPreferences order by key;", rows);
		assertEquals(3, rows.GetRowCount());
		assertEquals("2", ((String[]) rows.GetRows().get(0))[0]);
		assertEquals("ReportsSaveFolder", ((String[]) rows.GetRows().get(1))[0]);
	}

	@Test(expected = SQLite.Exception.class)
	public void aFailingStatementThrows() throws Exception
	{
		db.exec("select * from NoSuchTable;", new ResultSet());
	}
}
