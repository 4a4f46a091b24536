package com.evdevel.linkmanager.db.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.db.schema.SchemaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A new project's link database is built from LinkDatabaseSchema through the SQLite layer and read
 * back; deleting a target-referrer row removes its backlinks through the schema's trigger; every
 * query of SqlStatements runs on the databases the schemas build.
 */
public class LinkDatabaseSchemaTest {
    private File file;
    private SQLite.Database db;

    @Before
    public void createDatabase() throws Exception {
        file = File.createTempFile("links", ".db");
        // createTempFile leaves an empty file, so it is deleted and only its unique path is kept
        // for db.open to create the database at.
        file.delete();
        db = new SQLite.Database();
        db.open(file.getPath(), 0644);
        LinkDatabaseSchema schema = LinkDatabaseSchema.getInstance(1);
        // Tables are created first, because the indexes and triggers made after them name those
        // tables.
        run(schema.getTableStatements());
        run(schema.getIndexStatements());
        run(schema.getTriggerStatements());
    }

    @After
    public void closeDatabase() throws Exception {
        db.close();
        file.delete();
    }

    @Test
    public void newDatabaseHoldsEveryTableIndexAndTrigger() throws Exception {
        LinkDatabaseSchema schema = LinkDatabaseSchema.getInstance(1);
        // sqlite_master lists tables, indexes and triggers together, so one name list covers all
        // three checks below.
        List names = query("select name from sqlite_master");
        assertTrue(names.containsAll(schema.getTableNames()));
        assertTrue(names.containsAll(schema.getIndexNames()));
        assertTrue(names.containsAll(schema.getTriggerNames()));
    }

    @Test
    public void deletingATargetReferrerDeletesItsBacklinks() throws Exception {
        // The rows go into empty tables, so the test relies on each first row getting ID 1, which
        // the BackLink row and the delete below refer to.
        db.exec("insert into LinkText (Text) values ('anchor');", null);
        db.exec("insert into TargetToReferrer (TargetID, ReferrerID, LinksCount, Date) values (1, 2, 1, 2455000);", null);
        db.exec("insert into BackLink (TargetReferrerID, LinkTextID, NoFollow, Image, PositionInPage) values (1, 1, 0, 0, 3);", null);
        assertEquals("1", query("select count(*) from BackLink").get(0));
        db.exec("delete from TargetToReferrer where ID = 1;", null);
        assertEquals("0", query("select count(*) from BackLink").get(0));
        // The trigger removes only the BackLink rows; the LinkText row they pointed to stays.
        assertEquals("1", query("select count(*) from LinkText").get(0));
    }

    @Test
    public void deletingAnUpdateTemplateDeletesItsKeywords() throws Exception {
        java.sql.Connection c = projectDatabase();
        java.sql.Statement s = c.createStatement();
        s.executeUpdate("insert into Template (ID, Actions, name) values (1, 0, 'Weekly');");
        s.executeUpdate("insert into TemplateKeywords (TemplateID, Keyword) values (1, 'links');");
        s.executeUpdate("delete from Template where ID = 1;");
        java.sql.ResultSet rs = s.executeQuery("select count(*) from TemplateKeywords;");
        rs.next();
        assertEquals(0, rs.getInt(1));
        c.close();
    }

    @Test
    public void neverContactedDomainsAreListedWithADateFilter() throws Exception {
        java.sql.Connection c = projectDatabase();
        java.sql.Statement s = c.createStatement();
        s.executeUpdate("insert into GatheredReferrerDomain (ID, Domain) values (7, 'example.com');");
        String sql = com.evdevel.linkmanager.db.SqlStatements.selectContactInfo(2, 0, 0, null, 2, -30, 0);
        java.sql.ResultSet rs = s.executeQuery(sql);
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        c.close();
    }

    @Test
    public void eachTableNamesTheTriggersTheDatabaseHoldsOnIt() throws Exception {
        // The test walks every table of the project schema, so a trigger created on a table that
        // getTableTriggerNames does not report fails the check, and so does a reported name that
        // was never created.
        DatabaseSchema schema = DatabaseSchema.getInstance(com.evdevel.linkmanager.Application.DATABASE_VERSION,
                com.evdevel.AbstractApplication.getResourceBundle());
        java.sql.Connection c = projectDatabase();
        java.sql.PreparedStatement s = c.prepareStatement("select name from sqlite_master where type = 'trigger' and tbl_name = ?;");
        for (Iterator t = schema.getTableNames().iterator(); t.hasNext();) {
            String table = (String) t.next();
            s.setString(1, table);
            java.sql.ResultSet rs = s.executeQuery();
            java.util.Set held = new java.util.HashSet();
            while (rs.next())
                held.add(rs.getString(1));
            String[] named = schema.getTableTriggerNames(table);
            // A null from getTableTriggerNames counts as no triggers. Both sides are sets, so
            // order does not matter, and the table name is the failure message.
            assertEquals(table, held, new java.util.HashSet(named == null ? new ArrayList() : Arrays.asList(named)));
        }
        c.close();
    }

    /** An in-memory database with the tables and triggers of the project's DatabaseSchema. */
    private static java.sql.Connection projectDatabase() throws Exception {
        SchemaInfo schema = DatabaseSchema.getInstance(com.evdevel.linkmanager.Application.DATABASE_VERSION,
                com.evdevel.AbstractApplication.getResourceBundle());
        // Each ":memory:" connection is its own empty database, so every call starts from a new
        // schema.
        java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite::memory:");
        for (Iterator s = schema.getTableStatements().iterator(); s.hasNext();)
            c.createStatement().executeUpdate((String) s.next());
        // Triggers follow the tables they are defined on; this database gets no indexes.
        for (Iterator s = schema.getTriggerStatements().iterator(); s.hasNext();)
            c.createStatement().executeUpdate((String) s.next());
        return c;
    }

    @Test
    public void everyQueryOfSqlStatementsRunsOnTheSchemasDatabases() throws Exception {
        java.util.ResourceBundle messages = com.evdevel.AbstractApplication.getResourceBundle();
        SchemaInfo[] schemas = { LinkDatabaseSchema.getInstance(1),
                DatabaseSchema.getInstance(com.evdevel.linkmanager.Application.DATABASE_VERSION, messages),
                LinkManagerSchema.getInstance(com.evdevel.linkmanager.Application.DATABASE_VERSION, messages) };
        List connections = new ArrayList();
        for (int i = 0; i < schemas.length; i++) {
            // Each schema gets its own database, because the loop below accepts a query if any one
            // of them can compile it.
            java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite::memory:");
            for (Iterator s = schemas[i].getTableStatements().iterator(); s.hasNext();)
                c.createStatement().executeUpdate((String) s.next());
            connections.add(c);
        }
        List failing = new ArrayList();
        int run = 0;
        for (java.lang.reflect.Method m : com.evdevel.linkmanager.db.SqlStatements.class.getMethods()) {
            // Arguments are built before the filter because a null among them (a parameter type
            // value() does not cover) is one of the reasons to skip the method.
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++)
                args[i] = value(m.getParameterTypes()[i]);
            if (!m.getName().startsWith("select") || m.getReturnType() != String.class || Arrays.asList(args).contains(null))
                continue;
            String sql;
            try {
                // The receiver is null, so only static methods are called.
                sql = (String) m.invoke(null, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // its lists hold other values than ids
                if (e.getCause() instanceof ClassCastException)
                    continue;
                throw e;
            }
            boolean runs = false;
            // The loop stops at the first connection that accepts the query.
            for (Iterator c = connections.iterator(); c.hasNext() && !runs;) {
                try {
                    ((java.sql.Connection) c.next()).prepareStatement(sql.replace("%q", "1").replace("%Q", "'1'")).close();
                    runs = true;
                } catch (java.sql.SQLException e) {
                    // not a query of this database
                }
            }
            // Only methods that produced SQL are counted; skipped ones are not.
            run++;
            if (!runs)
                failing.add(m.getName() + ": " + sql);
        }
        for (Iterator c = connections.iterator(); c.hasNext();)
            ((java.sql.Connection) c.next()).close();
        // More than 100 queries must have been tried, so a filter that skips almost every method
        // fails here instead of passing vacuously.
        assertTrue("queries: " + run, run > 100);
        assertEquals(new ArrayList(), failing);
    }

    /** A value of the type for a query's parameter, or null for types the check leaves out. */
    private static Object value(Class type) {
        // Every number and id becomes 1, which matches the "1" used for the %q placeholders.
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(1);
        if (type == boolean.class)
            return Boolean.FALSE;
        if (type == String.class)
            return "1";
        // The check asks whether the declared type can hold an ArrayList, so List, Collection and
        // Object parameters all receive a one-element list of Integer 1.
        if (type.isAssignableFrom(ArrayList.class))
            return new ArrayList(Arrays.asList(new Integer[] { Integer.valueOf(1) }));
        if (type.isAssignableFrom(java.util.HashSet.class))
            return new java.util.HashSet(Arrays.asList(new Integer[] { Integer.valueOf(1) }));
        if (type == com.evdevel.util.JulianDay.class)
            return new com.evdevel.util.JulianDay(2455000);
        // A null makes the caller skip the method.
        return null;
    }

    private void run(Collection statements) throws Exception {
        for (Iterator i = statements.iterator(); i.hasNext();)
            db.exec((String) i.next(), null);
    }

    private List query(String sql) throws Exception {
        final List values = new ArrayList();
        // newrow keeps only the first column of each row, which is enough for the name and
        // count(*) queries here.
        db.exec(sql, new SQLite.Callback() {
            public void columns(String[] coldata) {
            }

            public void types(String[] types) {
            }

            public boolean newrow(String[] rowdata) {
                values.add(rowdata[0]);
                return false;
            }
        });
        return values;
    }
}
