package com.evdevel.linkmanager.db.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A new project's link database is built from LinkDatabaseSchema through the SQLite layer and read
 * back; deleting a target-referrer row removes its backlinks through the schema's trigger.
 */
public class LinkDatabaseSchemaTest {
    private File file;
    private SQLite.Database db;

    @Before
    public void createDatabase() throws Exception {
        file = File.createTempFile("links", ".db");
        file.delete();
        db = new SQLite.Database();
        db.open(file.getPath(), 0644);
        LinkDatabaseSchema schema = LinkDatabaseSchema.getInstance(1);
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
        List names = query("select name from sqlite_master");
        assertTrue(names.containsAll(schema.getTableNames()));
        assertTrue(names.containsAll(schema.getIndexNames()));
        assertTrue(names.containsAll(schema.getTriggerNames()));
    }

    @Test
    public void deletingATargetReferrerDeletesItsBacklinks() throws Exception {
        db.exec("insert into LinkText (Text) values ('anchor');", null);
        db.exec("insert into TargetToReferrer (TargetID, ReferrerID, LinksCount, Date) values (1, 2, 1, 2455000);", null);
        db.exec("insert into BackLink (TargetReferrerID, LinkTextID, NoFollow, Image, PositionInPage) values (1, 1, 0, 0, 3);", null);
        assertEquals("1", query("select count(*) from BackLink").get(0));
        db.exec("delete from TargetToReferrer where ID = 1;", null);
        assertEquals("0", query("select count(*) from BackLink").get(0));
        assertEquals("1", query("select count(*) from LinkText").get(0));
    }

    private void run(Collection statements) throws Exception {
        for (Iterator i = statements.iterator(); i.hasNext();)
            db.exec((String) i.next(), null);
    }

    private List query(String sql) throws Exception {
        final List values = new ArrayList();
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
