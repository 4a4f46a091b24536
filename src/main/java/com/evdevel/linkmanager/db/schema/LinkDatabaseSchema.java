/*
 * Keeps the SQL that creates a link database's tables, triggers and indexes in three name-keyed
 * Hashtables, and answers SchemaInfo queries by looking names up in them. One shared instance is
 * built lazily by getInstance, and its private constructor fills all three maps before any getter
 * can run. Each table's SchemaEntry carries its CREATE TABLE text plus name lists that match keys
 * of the index and trigger maps, which is how a caller can go from a table to its related
 * statements. The schema version is a static field written by that single constructor call.
 */
package com.evdevel.linkmanager.db.schema;

import com.evdevel.db.schema.SchemaEntry;
import com.evdevel.db.schema.SchemaInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class LinkDatabaseSchema implements SchemaInfo
{

    /**
     * The single shared schema, created by the first getInstance call and returned by every later
     * call.
     */
    private static LinkDatabaseSchema instance;

    /**
     * Stays -1 until the constructor runs, then holds the version given to the first getInstance
     * call; getVersion reads it.
     */
    private static int version = -1;

    /**
     * Table name to SchemaEntry; each entry holds the CREATE TABLE SQL and the names of indexes
     * and triggers kept in the other two maps.
     */
    private Hashtable tables;

    /**
     * Trigger name to the full CREATE TRIGGER statement as a String.
     */
    private Hashtable triggers;

    /**
     * Index name to the full CREATE INDEX statement as a String.
     */
    private Hashtable indexes;

    /**
     * The version argument only matters on the first call: getInstance(3) followed by
     * getInstance(5) returns the same object, and getVersion() still gives 3.
     */
    public static LinkDatabaseSchema getInstance( int version )
    {
        if ( instance == null )
        {
            instance = new LinkDatabaseSchema( version );
        }
        return instance;
    }

    /**
     * All three maps must be filled here, because getters such as getTriggerStatements and
     * getIndexNames dereference them with no null check.
     */
    private LinkDatabaseSchema( int version )
    {
        LinkDatabaseSchema.version = version;

        initTables();
        initTriggers();
        initIndexes();
    }

    private void initTables()
    {
        tables = new Hashtable();

        // ID autoincrements and is the row BackLink.LinkTextID points to.
        tables.put( "LinkText", new SchemaEntry(
                "CREATE TABLE LinkText ( \n" +
                        "        ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" + "        Text varchar(255) \n" + "); \n",
                null, null ) );

        // Time series of link counts per target and search engine, with Date stored as an integer;
        // its three listed index names are defined in initIndexes on Date, SearchEngineID and
        // TargetID.
        tables.put(
                "SearchEngineLinksInTime",
                new SchemaEntry( "CREATE TABLE SearchEngineLinksInTime( \n" +
                        "        TargetID INTEGER NOT NULL \n" + "         CONSTRAINT fk_se_target_id REFERENCES TargetURL(id) ON DELETE CASCADE, \n" +
                        "        SearchEngineID INTEGER NOT NULL \n" + "         CONSTRAINT fk_se_searchengine_id REFERENCES SearchEngine(id) ON DELETE CASCADE, \n" +
                        "        LinksCount integer, \n" + "        Date integer \n" + "); \n",
                        new String[] { "idx_se_time_date", "idx_se_time_searchengine", "idx_se_time_target" }, null ) );

        // Same layout as SearchEngineLinksInTime but counting indexed pages, with its own three
        // indexes under the idx_se_pages_ prefix.
        tables.put(
                "SearchEngineIndexedPagesInTime",
                new SchemaEntry( "CREATE TABLE SearchEngineIndexedPagesInTime( \n" +
                        "        TargetID INTEGER NOT NULL \n" + "         CONSTRAINT fk_se_target_id REFERENCES TargetURL(id) ON DELETE CASCADE, \n" +
                        "        SearchEngineID INTEGER NOT NULL \n" + "         CONSTRAINT fk_se_searchengine_id REFERENCES SearchEngine(id) ON DELETE CASCADE, \n" +
                        "        PagesCount integer, \n" + "        Date integer \n" + "); \n", new String[] { "idx_se_pages_time_date",
                                "idx_se_pages_time_searchengine", "idx_se_pages_time_target" }, null ) );

        // The only table given a trigger name; that trigger removes dependent BackLink rows before
        // a TargetToReferrer row is deleted.
        tables.put( "TargetToReferrer", new SchemaEntry(
                "CREATE TABLE TargetToReferrer ( \n" + "        ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                        "        TargetID INTEGER NOT NULL \n" + "         CONSTRAINT fk_target_id REFERENCES TargetURL(id) ON DELETE CASCADE, \n" +
                        "        ReferrerID INTEGER NOT NULL \n" + "         CONSTRAINT fk_referrer_id REFERENCES ReferrerURL(id) ON DELETE CASCADE, \n" + "        LinksCount integer, \n" +
                        "        Date integer \n" + "); \n", new String[] { "idx_referrer", "idx_date", "idx_target" },
                new String[] { "fkdelete_BackLink_TargetToReferrer_id" } ) );

        // Has no primary key of its own; rows are reached through TargetReferrerID, which
        // idx_targetreferrer indexes.
        tables.put( "BackLink", new SchemaEntry( "CREATE TABLE BackLink ( \n" +
                "     TargetReferrerID INTEGER NOT NULL  \n" + "     CONSTRAINT fk_target_referrer_id REFERENCES TargetToReferrer (id) ON DELETE CASCADE,  \n" +
                "     LinkTextID INTEGER NOT NULL \n" + "     CONSTRAINT fk_link_text_id REFERENCES LinkText (id) ON DELETE CASCADE, \n" +
                "     NoFollow boolean, \n" + "     Image boolean, \n" +
                "     PositionInPage integer \n" + "); \n", new String[] { "idx_targetreferrer" }, null ) );

        // No foreign key; the only index is on Date.
        tables.put( "UpdatedTargetsZeroLinks", new SchemaEntry( "CREATE TABLE UpdatedTargetsZeroLinks ( \n" +
                "     TargetID INTEGER NOT NULL,  \n" + "     Date INTEGER NOT NULL \n" + "); \n", new String[] {
                "idx_updatedtargets" }, null ) );

        tables.put( "UpdatedReferrersZeroLinks", new SchemaEntry( "CREATE TABLE UpdatedReferrersZeroLinks ( \n" +
                "     ReferrerID INTEGER NOT NULL,  \n" + "     Date INTEGER NOT NULL \n" + "); \n", new String[] {
                "idx_updatedreferrers" }, null ) );

        // Both name lists are null, so it has no indexes or triggers here.
        tables.put( "AnalysisData", new SchemaEntry( "CREATE TABLE AnalysisData ( \n" +
                "   WebsiteURLId INTEGER NOT NULL, \n" +
                "   PageRank INTEGER, \n" +
                "   AlexaRank INTEGER, \n" +
                "   DomainIp TEXT, \n" +
                "   Date INTEGER NOT NULL \n" +
                "); \n", null, null ) );
    }

    private void initTriggers()
    {
        triggers = new Hashtable();

        // BEFORE DELETE, FOR EACH ROW: deleting TargetToReferrer row 7 first runs DELETE FROM
        // BackLink WHERE TargetReferrerID = 7.
        triggers.put( "fkdelete_BackLink_TargetToReferrer_id", "CREATE TRIGGER fkdelete_BackLink_TargetToReferrer_id \n" + "BEFORE DELETE ON TargetToReferrer \n" + "FOR EACH ROW BEGIN \n"
                + "   DELETE from BackLink WHERE TargetReferrerID = OLD.ID; \n" + "END; \n" );
    }

    private void initIndexes()
    {
        indexes = new Hashtable();

        // Each key must equal the name inside its CREATE INDEX text and the name listed in the
        // owning table's SchemaEntry, or lookups by name will miss.
        indexes.put( "idx_referrer", "CREATE INDEX idx_referrer ON TargetToReferrer  ( ReferrerID ); \n" );
        indexes.put( "idx_target", "CREATE INDEX idx_target ON TargetToReferrer  ( TargetID ); \n" );
        indexes.put( "idx_date", "CREATE INDEX idx_date ON TargetToReferrer  ( Date ); \n" );
        indexes.put( "idx_targetreferrer", "CREATE INDEX idx_targetreferrer ON BackLink ( TargetReferrerID ); \n" );

        indexes.put( "idx_se_time_searchengine", "CREATE INDEX idx_se_time_searchengine ON SearchEngineLinksInTime ( SearchEngineID ); \n" );
        indexes.put( "idx_se_time_target", "CREATE INDEX idx_se_time_target ON SearchEngineLinksInTime ( TargetID ); \n" );
        indexes.put( "idx_se_time_date", "CREATE INDEX idx_se_time_date ON SearchEngineLinksInTime ( Date ); \n" );

        indexes.put( "idx_se_pages_time_searchengine", "CREATE INDEX idx_se_pages_time_searchengine ON SearchEngineIndexedPagesInTime ( SearchEngineID ); \n" );
        indexes.put( "idx_se_pages_time_target", "CREATE INDEX idx_se_pages_time_target ON SearchEngineIndexedPagesInTime ( TargetID ); \n" );
        indexes.put( "idx_se_pages_time_date", "CREATE INDEX idx_se_pages_time_date ON SearchEngineIndexedPagesInTime ( Date ); \n" );

        indexes.put( "idx_updatedtargets", "CREATE INDEX idx_updatedtargets ON UpdatedTargetsZeroLinks ( Date ); \n" );
        indexes.put( "idx_updatedreferrers", "CREATE INDEX idx_updatedreferrers ON UpdatedReferrersZeroLinks ( Date ); \n" );
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableStatements()
     */
    public ArrayList getTableStatements()
    {
        // Gives null when the map is null, otherwise one CREATE statement per table; the order
        // follows Hashtable iteration, not the order of the put calls.
        Collection entries = tables == null ? null : tables.values();
        if ( entries == null )
            return null;

        ArrayList list = new ArrayList();
        for ( Iterator i = entries.iterator(); i.hasNext(); )
            list.add( ( ( SchemaEntry ) i.next() ).getSql() );

        return list;
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTriggerStatements()
     */
    public Collection getTriggerStatements()
    {
        // Returns the Hashtable's live values view, so removing from it removes triggers from this
        // schema.
        return triggers.values();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getIndexStatements()
     */
    public Collection getIndexStatements()
    {
        return indexes.values();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getSpareNames()
     */
    public String[] getSpareNames()
    {
        // No spare names are defined; always null.
        return null;
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getSpareName(int)
     */
    public String[] getSpareName( int version )
    {
        // Ignores the version argument and always returns null.
        return null;
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getSpareSql()
     */
    public String getSpareSql()
    {
        // No spare SQL is defined; always null.
        return null;
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableSql(java.lang.String)
     */
    public String getTableSql( String name )
    {
        // Hashtable.get throws NullPointerException on a null key, so a null name returns null
        // before the lookup.
        if ( name == null )
            return null;
        SchemaEntry entry = ( SchemaEntry ) tables.get( name );
        return entry == null ? null : entry.getSql();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getIndexSql(java.lang.String)
     */
    public String getIndexSql( String name )
    {
        // Null-guarded for the same reason as getTableSql; an unknown name also yields null.
        return name == null ? null : ( String ) indexes.get( name );
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTriggerSql(java.lang.String)
     */
    public String getTriggerSql( String name )
    {
        return name == null ? null : ( String ) triggers.get( name );
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableNames()
     */
    public Set getTableNames()
    {
        // A live key view backed by the map, not a copy.
        return tables.keySet();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTriggerNames()
     */
    public Set getTriggerNames()
    {
        return triggers.keySet();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getIndexNames()
     */
    public Set getIndexNames()
    {
        return indexes.keySet();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableIndexNames(java.lang.String)
     */
    public String[] getTableIndexNames( String tableName )
    {
        // A null or unknown table name gives null; otherwise whatever index-name list the entry
        // holds.
        if ( tableName == null )
            return null;
        SchemaEntry entry = ( SchemaEntry ) tables.get( tableName );
        return entry == null ? null : entry.getIndexNames();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableTriggerNames(java.lang.String)
     */
    public String[] getTableTriggerNames( String tableName )
    {
        // A null or unknown table name gives null; otherwise the entry's trigger-name list.
        if ( tableName == null )
            return null;
        SchemaEntry entry = ( SchemaEntry ) tables.get( tableName );
        return entry == null ? null : entry.getTriggerNames();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableDependencies(java.lang.String)
     */
    public String[] getTableDependencies( String tableName )
    {
        // A null or unknown table name gives null; otherwise the entry's dependency list.
        if ( tableName == null )
            return null;
        SchemaEntry entry = ( SchemaEntry ) tables.get( tableName );
        return entry == null ? null : entry.getDependencies();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getTableAliases(java.lang.String)
     */
    public String[] getTableAliases( String tableName )
    {
        // A null or unknown table name gives null; otherwise the entry's alias list.
        if ( tableName == null )
            return null;
        SchemaEntry entry = ( SchemaEntry ) tables.get( tableName );
        return entry == null ? null : entry.getAliases();
    }

    /**
     * @see com.evdevel.db.schema.SchemaInfo#getVersion()
     */
    public int getVersion()
    {
        // Static, so it reflects whatever the single constructor call stored, or -1 before any
        // instance exists.
        return version;
    }
}
