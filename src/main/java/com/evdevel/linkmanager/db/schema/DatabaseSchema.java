/*
 * Builds, once, an in-memory catalogue of the SQLite schema for the link database and hands its
 * SQL out through the SchemaInfo lookups. The private constructor fills three name-keyed
 * Hashtables in a fixed order. First come the table entries: each is a SchemaEntry holding CREATE
 * TABLE text, the names of its indexes and triggers and, for some tables, seed insert statements.
 * Then come trigger SQL and index SQL. Seed text for link categories, referrer categories and
 * contact statuses is resolved from the ResourceBundle during that first fill, so the bundle must
 * be set before initTables runs. After that the class only reads the maps, and the names listed in
 * a table entry are the keys used to look up triggers and indexes.
 */
package com.evdevel.linkmanager.db.schema;

import com.evdevel.db.DatabaseUtil;
import com.evdevel.db.schema.SchemaEntry;
import com.evdevel.db.schema.SchemaInfo;
import com.evdevel.util.Message;
import com.evdevel.util.SqlEscaper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Instances come only from getInstance. The per-table getters below all look a name up in the same
 * tables map and differ only in which SchemaEntry getter they return.
 */
public class DatabaseSchema implements SchemaInfo
{
    //========================================
    // Static vars
    //========================================
    private static DatabaseSchema instance;

    //========================================
    // Vars
    //========================================
    private int schemaVersion = -1;
    /**
     * Read only while initTables runs, to turn message keys into the names written into seed
     * inserts. The resolved text is fixed into those statements at construction, so the seeds
     * carry the text of the first bundle passed in.
     */
    private ResourceBundle bundle;

    /**
     * Maps a table name to its SchemaEntry. Each key matches the table name in that entry's CREATE
     * TABLE text, and every per-table lookup below indexes by it.
     */
    private Hashtable tables;
    /**
     * Maps a trigger name to its CREATE TRIGGER text. Each key here appears in the trigger-name
     * array of the table the trigger fires on; for example, fkdelete_Scheduler_id is in the
     * Scheduler entry.
     */
    private Hashtable triggers;
    /**
     * Maps an index name to its CREATE INDEX text. The keys match the index-name arrays passed as
     * the second SchemaEntry argument, such as idx_GRTT_URL and idx_GRTT_TARGET for
     * GatheredReferrerToTarget.
     */
    private Hashtable indexes;


    //========================================
    // Methods
    //========================================
    public static DatabaseSchema getInstance(int version, ResourceBundle in_bundle)
    {
        // Only the first call builds the schema; every later call returns that same object, and
        // its arguments have no effect. A call asking for version 5 after a first call with
        // version 3 still gets a schema that reports 3 and holds the first bundle's text.
        if(instance == null)
            instance = new DatabaseSchema(version, in_bundle);

        return instance;
    }

    /**
     * Private, so getInstance is the only way to get a schema object.
     */
    private DatabaseSchema(int schemaVersion, ResourceBundle in_bundle)
    {
        // Overwrites the -1 field initializer, so getSchemaVersion always reports the value given
        // here.
        this.schemaVersion = schemaVersion;
        // Must be assigned before initTables, which looks seed text up in the bundle through
        // Message.Arg.
        bundle = in_bundle;
        // Triggers and indexes are linked to tables only by name and nothing is looked up during
        // construction, so these three fills do not read each other's maps.
        initTables();
        initTriggers();
        initIndexes();
    }

    /**
     * Puts one SchemaEntry per table into the tables map. Most entries get three arguments: the
     * CREATE TABLE text, an array of index names or null, and an array of trigger names or null.
     * LinkCategory, ReferrerCategory and ContactStatus also pass a fourth array of insert
     * statements built from the bundle. LinkCategoryContent passes null as the fourth argument and
     * its inserts as a fifth.
     */
    private void initTables()
    {
        // Hashtable keeps no insertion order, so the order of the puts below does not decide the
        // order in which getCreateStatements or getSeedStatements return them.
        tables = new Hashtable();

        // Holds the CREATE text for ReferrerCategory and later for ContactStatus, whose seed
        // arrays are built before their entries are put.
        String statement = null;
        // The unique constraint allows one row per key; inserting the same key a second time is a
        // conflict.
        tables.put("ProjectPreferences", new SchemaEntry("CREATE TABLE ProjectPreferences ( \n" +
        "     key varchar(256) unique NOT NULL, \n" +
        "     value varchar(256) \n" +
        ");\n", null, null));

        // Names fkdelete_Template_id, which clears the rows in five dependent tables before a
        // Template row is deleted.
        tables.put("Template", new SchemaEntry("CREATE TABLE Template ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Actions integer, \n" +
        "     name varchar(256) \n" +
        ");\n", null, new String[]{"fkdelete_Template_id"}));

        // Its fkdelete_TemplateSearchEngines_id trigger removes the option rows keyed by
        // TemplateSearchEngineID. That trigger also fires when the Template trigger deletes rows
        // here, so deleting a Template reaches TemplateSearchEnginesOptions too.
        tables.put("TemplateSearchEngines", new SchemaEntry("CREATE TABLE TemplateSearchEngines ( \n"	+
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     TemplateID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_Template_id REFERENCES Template(id) ON DELETE CASCADE, \n" +
        "     SearchEngineID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_SearchEngine_id REFERENCES SearchEngine(id) ON DELETE CASCADE \n" +
        "); \n", null, new String[]{"fkdelete_TemplateSearchEngines_id"}));

        // Has no trigger of its own. Its rows are removed when the parent TemplateSearchEngines
        // row is deleted, through that table's trigger.
        tables.put("TemplateSearchEnginesOptions", new SchemaEntry("CREATE TABLE TemplateSearchEnginesOptions ( \n" +
        "     TemplateSearchEngineID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_TemplateSearchEngines_id REFERENCES TemplateSearchEngines(id) ON DELETE CASCADE, \n" +
        "     Name varchar(256) NOT NULL, \n" +
        "     Value varchar(256) \n" +
        "); \n", null, null));

        // Rows here and in ImportFiles are removed by fkdelete_Template_id, matched on TemplateID.
        tables.put("TemplateKeywords", new SchemaEntry("CREATE TABLE TemplateKeywords ( \n" +
        "     TemplateID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_Template_id REFERENCES Template(id) ON DELETE CASCADE, \n" +
        "     Keyword varchar(256) \n" +
        "); \n", null, null));

        tables.put("ImportFiles", new SchemaEntry("CREATE TABLE ImportFiles ( \n" +
        "     TemplateID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_Template_id REFERENCES Template(id) ON DELETE CASCADE, \n" +
        "     path varchar(256) \n" +
        "); \n", null, null));

        // ID is a plain INTEGER PRIMARY KEY without AUTOINCREMENT. TemplateSearchEngines and
        // GatheredReferrerToSE reference it.
        tables.put("SearchEngine", new SchemaEntry("CREATE TABLE SearchEngine ( \n" +
        "     ID integer primary key \n" +
        ");\n", null, null));

        // Deleting a Scheduler row fires fkdelete_Scheduler_id, which removes its SchedulerOptions
        // rows. fkdelete_Template_id deletes from this table, so that trigger chains on from a
        // Template delete.
        tables.put("Scheduler", new SchemaEntry("CREATE TABLE Scheduler ( \n" +
        "     id INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     TemplateID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_Template_id REFERENCES Template(id) ON DELETE CASCADE \n" +
        ");\n", null, new String[]{"fkdelete_Scheduler_id"}));

        // Rows are removed by fkdelete_Scheduler_id, matched on SchedulerID.
        tables.put("SchedulerOptions", new SchemaEntry("CREATE TABLE SchedulerOptions ( \n" +
        "     SchedulerID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_scheduler_id REFERENCES Scheduler(id) ON DELETE CASCADE, \n" +
        "     name varchar(256) NOT NULL, \n" +
        "     value varchar(256) \n" +
        ");\n", null, null));

        // getSeedStatements adds six fixed rows here, one per file name such as index.html.
        tables.put("IndexAliases", new SchemaEntry("CREATE TABLE IndexAliases ( \n" +
        "     alias char(256) \n" +
        ");\n", null, null));

        // Date is the primary key, so only one row can exist per Date value.
        tables.put("UpdateHistory", new SchemaEntry("CREATE TABLE UpdateHistory ( \n" +
        "        Date integer primary key, \n" +
        "        Status INTEGER NOT NULL \n" +
        "); \n", null, null));

        tables.put("VersionInfo", new SchemaEntry("CREATE TABLE VersionInfo ( \n" +
        "     version integer \n" +
        ");\n", null, null));

        tables.put("Filter", new SchemaEntry("CREATE TABLE Filter ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Type integer NOT NULL, \n" +
        "     Value varchar(256) NOT NULL, \n" +
        "     Operation integer, \n" +
        "     Enabled integer NOT NULL default 1 \n" +
        ");\n", null, null));

        tables.put("TemplateOptions", new SchemaEntry("CREATE TABLE TemplateOptions ( \n" +
        "     TemplateID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_Template_id REFERENCES Template(id) ON DELETE CASCADE, \n" +
        "     Name varchar(256) NOT NULL, \n" +
        "     Value varchar(256), \n" +
        "     Operation integer \n" +
        "); \n", null, null));

        tables.put("UpdatedURLs", new SchemaEntry("CREATE TABLE UpdatedURLs ( \n" +
        "ID INTEGER NOT NULL \n" +
        "); \n", null, null));

        tables.put("OutBoundLinkPages", new SchemaEntry("CREATE TABLE OutBoundLinkPages ( \n" +
        "     Domain varchar(256) NOT NULL, \n" +
        "     Files varchar(256) \n" +
        "); \n", null, null));

        // Unlike UpdateHistory, Date here is only unique and not the primary key, so SQLite lets
        // several rows hold NULL in it.
        tables.put("PageRankUpdateHistory", new SchemaEntry("CREATE TABLE PageRankUpdateHistory ( \n" +
        "        Date integer unique \n" +
        "); \n", null, null));

        // CategoryID defaults to -1, the same value fkdelete_ReferrerCategory_id writes back when
        // a category is deleted. The domain's trigger removes its GatheredReferrerURL,
        // ReciprocalLink and ContactInfo rows.
        tables.put("GatheredReferrerDomain", new SchemaEntry("CREATE TABLE GatheredReferrerDomain ( \n"+
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Domain varchar(100) , \n" +
        "     GooglePageRank integer default -1, \n" +
        "     AlexaRank integer default -1, \n" +
        "     OnlineSince integer,\n" +
        "     LastContacted integer,\n" +
        "     IP varchar(15),\n" +
        "     PrevGPR integer default -1,\n" +
        "     DatePrevGPR integer default -1,\n" +
        "     Status integer default 0,\n" +
        "     CategoryID INTEGER NOT NULL default -1 CONSTRAINT fk_category_id REFERENCES ReferrerCategory(id) ON DELETE CASCADE, \n" +
        "     CompeteRank integer default -1,\n" +
        "     CompeteVisits integer default -1,\n" +
        "     CompeteUniqueVisitors integer default -1, \n" +
        "     mozRank double default -1 ); \n", null, new String[]{"fkdelete_GatheredReferrerDomain_id"}));

        // Its trigger, fkdelete_GatheredReferrerURL_id, clears six link tables keyed by this ID.
        // The status column is tested bit by bit in the LinkCategoryContent seed queries further
        // down.
        tables.put("GatheredReferrerURL", new SchemaEntry("CREATE TABLE GatheredReferrerURL ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     DomainID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_refdomain_id REFERENCES GatheredReferrerDomain(id) ON DELETE CASCADE, \n" +
        "     URL varchar(255), \n" +
        "     Protocol integer default 1, \n" +
        "     status integer not null default 0, \n" +
        "     GooglePageRank integer default -1, \n" +
        "     MetaKeywords varchar(255), \n" +
        "     DateAdded integer,\n" +
        "     PrevGPR integer default -1,\n" +
        "     DatePrevGPR integer default -1, \n" +
        "     LastUpdateDate integer default -1,\n" +
        "     CategoryID INTEGER NOT NULL default -1 \n" +
        "         CONSTRAINT fk_category_id REFERENCES ReferrerCategory(id) ON DELETE CASCADE, \n" +
        "      MetaDescription varchar(255) default NULL, \n" +
        "      NotLinkedToTarget integer default 0, \n" +
        "      OpenWithSlash integer default 0, \n" +
        "      mozRank double default -1 ); \n", null, new String[]{"fkdelete_GatheredReferrerURL_id"}));

        // The LinkCategoryContent seed query joins this table to GatheredReferrerURL on URLID and
        // takes Title from here as LinkText.
        tables.put("ReferrerURL", new SchemaEntry("CREATE TABLE ReferrerURL ( \n" +
        "        ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "        URLID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_URL_id REFERENCES GatheredReferrerURL(id) ON DELETE CASCADE, \n" +
        "        TotalLinksCount integer, \n" +
        "        Title varchar(255)); \n", null, null));

        // Carries two triggers: fkupdate_TargetDomain_id runs after an update and
        // fkdelete_TargetDomain_id runs before a delete.
        tables.put("TargetDomain", new SchemaEntry("CREATE TABLE TargetDomain ( \n"+
        "        ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "        Domain varchar(100) , \n" +
        "        Virtual integer default 0, \n" +
        "        Color varchar(5) default '000000', \n" +
        "        AutomaticAddition integer default 0, " +
        "        Idx integer default -1," +
        "        UseTargetsFilter integer default 0, " +
        "        TargetsMatching integer default 0, " +
        "        TargetsFilter TEXT default '' ); \n", null, new String[]{"fkupdate_TargetDomain_id", "fkdelete_TargetDomain_id"}));

        // The second argument lists two indexes, one for each foreign-key column. This table
        // references TargetURL, which is put later. The map order is not creation order, and
        // SQLite accepts a REFERENCES clause that names a table not yet created.
        tables.put("GatheredReferrerToTarget", new SchemaEntry("CREATE TABLE GatheredReferrerToTarget ( \n"+
        "        URLID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_URL_id REFERENCES GatheredReferrerURL(id) ON DELETE CASCADE, \n" +
        "        TargetID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_target_id REFERENCES TargetURL(id) ON DELETE CASCADE \n" +
        "); \n", new String[]{"idx_GRTT_URL", "idx_GRTT_TARGET"}, null));

        // Table for SearchEngine marks
        tables.put("GatheredReferrerToSE", new SchemaEntry("CREATE TABLE GatheredReferrerToSE ( \n"+
        "        URLID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_GRToSE_URL_id REFERENCES GatheredReferrerURL(id) ON DELETE CASCADE, \n" +
        "        SearchEngineID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_GRToSE_SearchEngine_id REFERENCES SearchEngine(id) ON DELETE CASCADE, \n" +
        "        LastUpdateDate INTEGER NOT NULL \n" +
        "); \n", new String[]{"idx_SEID"}, null));

        // Its trigger fires on this table and deletes the GatheredReferrerToTarget and
        // TargetURLOutboundLinks rows whose TargetID matches.
        tables.put("TargetURL", new SchemaEntry("CREATE TABLE TargetURL ( \n" +
        "        ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "        DomainID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_domain_id REFERENCES TargetDomain(id) ON DELETE CASCADE, \n" +
        "        URL varchar(255), \n" +
        "        Virtual integer default 0, \n" +
        "        LinkPage integer default 0, \n" +
        "        Excluded integer default 0 \n" +
        "); \n", null, new String[]{"fkdelete_GatheredReferrerToTarget_TargetURL_id"}));

        // Rows are removed by fkdelete_TargetDomain_id, matched on DomainID.
        tables.put("DomainAlias", new SchemaEntry("CREATE TABLE DomainAlias ( \n" +
        "        DomainID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_domain_id REFERENCES TargetDomain(id) ON DELETE CASCADE, \n" +
        "        ALIAS varchar(255) \n" +
        "); \n", null, null));

        // Deleting a row here fires fkdelete_ProspectReferrerURL_ReferrerURLID, which can in turn
        // delete the GatheredReferrerURL row it points to.
        tables.put("ProspectReferrerURL", new SchemaEntry("CREATE TABLE ProspectReferrerURL ( \n" +
        "        TargetDomainID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_pru_targetdomain_id REFERENCES TargetDomain(id) ON DELETE CASCADE, \n" +
        "        ReferrerURLID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_pru_referrerurl_id REFERENCES GatheredReferrerURL(id) ON DELETE CASCADE \n" +
        "); \n", null, new String[]{"fkdelete_ProspectReferrerURL_ReferrerURLID"}));

        // The table-level UNIQUE allows only one row for each pair of target domain and referrer
        // domain.
        tables.put("ReciprocalLink", new SchemaEntry("CREATE TABLE ReciprocalLink ( \n" +
        "        TargetDomainID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_rl_targetdomain_id REFERENCES TargetDomain(id) ON DELETE CASCADE, \n" +
        "        ReferrerDomainID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_rl_referrerurk_id REFERENCES GatheredReferrerDomain(id) ON DELETE CASCADE, \n" +
        "        ReciprocalStatus INTEGER NOT NULL default 0, \n" +
        "        LastReciprocalDate INTEGER NOT NULL default -1, \n" +
        "        Description varchar(255), \n" +
        "        Unique (TargetDomainID, ReferrerDomainID) \n" +
        "); \n", null, null));

        tables.put("ReportTemplateInput", new SchemaEntry("CREATE TABLE ReportTemplateInput ( \n" +
        "     ReportTemplateID INTEGER , \n" +
        "     InputType INTEGER, \n" +
        "     InputID INTEGER \n" +
        ");\n", null, null));

        tables.put("ReportTemplates", new SchemaEntry("CREATE TABLE ReportTemplates ( \n" +
        "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "   ProjectID INTEGER, \n" +
        "   Name TEXT NOT NULL, \n" +
        "   Description TEXT NOT NULL \n" +
        "); \n", null, null));

        tables.put("ReportTemplateEmails", new SchemaEntry("CREATE TABLE ReportTemplateEmails ( \n" +
        "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
        "   EmailID INTEGER REFERENCES EMAILS(ID) ON DELETE CASCADE, \n" +
        "   EmailParameter VARCHAR(30) DEFAULT \"TO:\" \n" +
        "); \n", null, null));

        tables.put("ReportTemplateFTPProfiles", new SchemaEntry("CREATE TABLE ReportTemplateFTPProfiles ( \n" +
        "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
        "   FTPProfileID INTEGER REFERENCES FTPProfiles(ID) ON DELETE CASCADE \n" +
        "); \n", null, null));

        tables.put("SchedulerTemplates", new SchemaEntry("CREATE TABLE SchedulerTemplates ( \n" +
        "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "   Name TEXT, \n" +
        "   ProjectID INTEGER NOT NULL, \n" +
        "   Type INTEGER NOT NULL); \n", null, null));

        tables.put("SchedulerTemplateOptions", new SchemaEntry("CREATE TABLE SchedulerTemplateOptions ( \n" +
        "   TemplateID INTEGER REFERENCES SchecedulerTemplates(ID) ON DELETE CASCADE, \n" +
        "   Key INTEGER NOT NULL, \n" +
        "   Value TEXT NOT NULL); \n", null, null));

        tables.put("ReportTemplateOptions", new SchemaEntry("CREATE TABLE ReportTemplateOptions ( \n" +
        "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
        "   Key INTEGER NOT NULL, \n" +
        "   Value TEXT NOT NULL); \n", null, null));

        tables.put("ReportTemplateHeaderFooter", new SchemaEntry("CREATE TABLE ReportTemplateHeaderFooter ( \n" +
        "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
        "   HeaderFooterID INTEGER REFERENCES HeaderFooter(ID) ON DELETE CASCADE \n" +
        "); \n", null, null));

        tables.put("ReciprocalRelation", new SchemaEntry("CREATE TABLE ReciprocalRelation ( \n" +
        "   ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "   Name TEXT NOT NULL \n" +
        "); \n", null, null));

        tables.put("ReciprocalRelationElement", new SchemaEntry("CREATE TABLE ReciprocalRelationElement ( \n" +
        "   ReciprocalRelationID INTEGER REFERENCES ReciprocalRelation(ID) ON DELETE CASCADE,\n" +
        "   CrtNumber INTEGER NOT NULL DEFAULT 0, \n" + // Index of this link
        "   LinkFrom TEXT NOT NULL, \n" + // the URL containing LinkTo
        "   LinkTo TEXT NOT NULL, \n" + // the URL linked to FROM
        "   Status INTEGER NOT NULL DEFAULT 0, \n" +
        "   LastChecked INTEGER NOT NULL DEFAULT 0 \n" +
        "); \n", null, null));

        tables.put("Keywords", new SchemaEntry("CREATE TABLE Keywords ( \n" +
        "   ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "   Keyword TEXT NOT NULL, \n" +
        "   Color varchar(5) default '000000', \n" +
        "   Matching INTEGER NOT NULL DEFAULT 0 \n" +
        "); \n", null, null));

        tables.put("Notes", new SchemaEntry("CREATE TABLE Notes ( \n" +
        " ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        " Date INTEGER NOT NULL, \n" + // when the note was made
        " Message TEXT, \n" + // the note
        " Priority INTEGER NOT NULL \n" +
        "); \n", null, null));

        // HashCode is the primary key, so each HashCode value holds at most one row.
        tables.put("IndexedPagesDetails", new SchemaEntry("CREATE TABLE IndexedPagesDetails ( \n" +
        " HashCode INTEGER PRIMARY KEY,\n" +
        " PageRank INTEGER NOT NULL, \n" +
        " LastDate INTEGER NOT NULL, \n" +
        " OnsiteLinks INTEGER NOT NULL, \n" +
        " OutboundLinks INTEGER NOT NULL, \n" +
        " ResponseCode INTEGER NOT NULL, \n" +
        " Title TEXT, \n" +
        " MetaAuthor TEXT, \n" +
        " MetaRobots TEXT, \n" +
        " MetaKeywords TEXT, \n" +
        " MetaDescription TEXT \n" +
        "); \n", null, null));

        tables.put("Bookmarks", new SchemaEntry("CREATE TABLE Bookmarks ( \n" +
        " ID INTEGER PRIMARY KEY,\n" +
        " Name TEXT, \n" +
        " ReportID INTEGER NOT NULL DEFAULT -1 \n" +
        "); \n", null, null));

        tables.put("BookmarksItems", new SchemaEntry("CREATE TABLE BookmarksItems ( \n" +
        " BookmarkID INTEGER,\n" +
        " Key TEXT, \n" +
        " Value TEXT \n" +
        "); \n", null, null));

        tables.put("KeywordAnalysisWebsites", new SchemaEntry("CREATE TABLE KeywordAnalysisWebsites ( \n" +
        " ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        " Website TEXT \n" +
        "); \n", null, null));

        tables.put("KeywordAnalysisWebsitePages", new SchemaEntry("CREATE TABLE KeywordAnalysisWebsitePages ( \n" +
        " ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        " WebsiteID INTEGER NOT NULL, " +
        "Page TEXT \n" +
        "); \n", null, null));

        tables.put("WebsiteOptimization", new SchemaEntry("CREATE TABLE WebsiteOptimization ( \n" +
        " ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        " Website TEXT NOT NULL, \n" +
        " Keyword TEXT NOT NULL, \n" +
        " Date INTEGER NOT NULL \n" +
        "); \n", null, null));

        tables.put("WebsiteOptimizationValues", new SchemaEntry("CREATE TABLE WebsiteOptimizationValues ( \n" +
        " WebsiteOptimizationID INTEGER,\n" +
        " KEY TEXT NOT NULL, \n" +
        " VALUE TEXT NOT NULL \n" +
        "); \n", null, null));

        // The three key arrays are read in step by index, and the loop is sized by linkCategNames.
        // A shorter title or description array would throw ArrayIndexOutOfBoundsException.
        String[] linkCategNames = new String[] {
                "link.categ.name.1",
                "link.categ.name.2"
        };

        String[] linkCategTitles = new String[] {
                "link.categ.title.1",
                "link.categ.title.2"
        };

        String[] linkCategDescs = new String[] {
                "link.categ.descr.1",
                "link.categ.descr.2"
        };

        // One insert per category, in the same order as the key arrays.
        String[] linkCategInserts = new String[linkCategNames.length];
        for (int i=0; i<linkCategNames.length; i++) {

            // Resolved through the bundle, so the stored Name is the bundle's text for the key,
            // not the key itself.
            String name = Message.Arg(bundle, linkCategNames[i]);
            String title = Message.Arg(bundle, linkCategTitles[i]);
            String descr = Message.Arg(bundle, linkCategDescs[i]);

            // Priority 1 and an empty page file are the fallback for any index the switch below
            // does not cover.
            int priority = 1;
            String pageFile = "";

            // i = 0 gives priority 1 with 1.html, and i = 1 gives priority 2 with 2.html.
            switch (i) {
                case 0: priority = 1; pageFile = "1.html"; break;
                case 1: priority = 2; pageFile = "2.html"; break;
            }

            // Each text value goes through SqlEscaper.escape before being wrapped in single
            // quotes; priority is an int and goes in bare. With SQLite's OR ROLLBACK, a constraint
            // failure on this insert rolls back the whole open transaction instead of skipping one
            // row.
            linkCategInserts[i] = "insert or rollback into LinkCategory (Name, Title, Description, PageFile, Priority) values (" +
                    "'" + SqlEscaper.escape(name) + "'," +
                    "'" + SqlEscaper.escape(title) + "'," +
                    "'" + SqlEscaper.escape(descr) + "'," +
                    "'" + SqlEscaper.escape(pageFile) + "'," +
                    priority + ");\n";
        }

        // The fourth argument carries the two category inserts. fkdelete_LinkCategory_id removes a
        // category's LinkCategoryContent rows before the category is deleted.
        tables.put("LinkCategory", new SchemaEntry("CREATE TABLE LinkCategory ( \n" +
        "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "   Name varchar(255), \n" +
        "   Title varchar(255), \n" +
        "   Description varchar(255), \n" +
        "   PageFile varchar(255), \n" +
        "   Priority INTEGER); \n", null, new String[]{"fkdelete_LinkCategory_id"}, linkCategInserts));

        // One select-insert per category, tied to its category through the category's resolved
        // name.
        String[] linkCategContentInserts = new String[linkCategNames.length];
        // Each category gets its own window of ten rows: the first category uses offset 0 (rows 0
        // to 9) and the second uses offset 10 (rows 10 to 19).
        int limit = 10;
        int offset = 0;
        for (int i=0; i<linkCategNames.length; i++) {
            // Must resolve to the same text as in the first loop, because lc.name is compared with
            // the Name written by the LinkCategory insert.
            String name = Message.Arg(bundle, linkCategNames[i]);
        // Joins GatheredReferrerURL to ReferrerURL and keeps only rows whose status has neither
        // the 2 bit nor the 1024 bit set. SQLite applies & before !=, so status 3 gives 3 & 2 = 2
        // and is left out, while status 1 gives 0 and is kept. If either joined table is empty
        // when this runs, nothing is inserted.
        linkCategContentInserts[i] = "insert or rollback into LinkCategoryContent (LinkCategoryID, URLID, Priority, LinkText, Description) " +
                "\nselect lc.ID as LinkCategoryID, gru.ID as URLID, 1 as Priority, ru.Title as LinkText, NULL as Description "+
                "\n   from LinkCategory lc, GatheredReferrerURL gru, ReferrerURL ru "+
                "\n   where lc.name = '" + SqlEscaper.escape(name) + "' and "+
                "\n   gru.ID = ru.URLID and "+
                "\n   gru.status & " + 2 + "!=" + 2 + " and "+
                "\n   gru.status & " + 1024 + "!=" + 1024 + " "+
                "\nlimit " + limit + " offset " + offset + ";\n";
                // Advanced after each category so the windows do not overlap.
                offset += limit;
        }

        // Passes null as the fourth argument and the select-inserts as the fifth, unlike
        // LinkCategory and ReferrerCategory, which pass their inserts as the fourth.
        tables.put("LinkCategoryContent", new SchemaEntry("CREATE TABLE LinkCategoryContent ( \n" +
        "        URLID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_LinkCategoryContent_URL_id REFERENCES GatheredReferrerURL(id) ON DELETE CASCADE, \n" +
        "        LinkCategoryID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_LinkCategoryContent_LinkCategory_id REFERENCES LinkCategory(id) ON DELETE CASCADE, \n" +
        "        Priority integer, "+
        "        LinkText varchar(255), "+
        "        Description varchar(255) ); \n", null, null, null, linkCategContentInserts));

        // Has no trigger or index names.
        tables.put("BrokenLinks", new SchemaEntry("CREATE TABLE BrokenLinks ( \n" +
        "   WebsiteURLId INTEGER NOT NULL, \n" +
        "   OutboundURL TEXT, \n" +
        "   STATUS INTEGER DEFAULT 0 \n"+
        "); \n", null, null));

        tables.put("IndexedPages", new SchemaEntry("CREATE TABLE IndexedPages ( \n" +
        "   URLId INTEGER NOT NULL, \n" +
        "   SEId INTEGER NOT NULL, \n" +
        "   URL TEXT \n" +
        "); \n", null, null));

        // Working on the ReferrerCategory table
        statement = "CREATE TABLE ReferrerCategory ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Name varchar(255), \n" +
        "     Priority integer default 1, \n" +
        "     Color varchar(5) default '000000', \n" +
        "     ParentID Integer default -3 \n" +
        "); \n";

        // Nine keys read in step with priorities and colors by index. All three arrays must stay
        // the same length, or the loop below throws ArrayIndexOutOfBoundsException.
        String[] nameInserts = new String[] {"ref.categ.important",
                "ref.categ.paid", "ref.categ.exchange", "ref.cat.news", "ref.cat.forum", "ref.cat.blog", "ref.cat.directory", "ref.cat.shareware", "ref.cat.freeware"};
        int[] priorities = new int[] {1, 2, 3, 4, 4, 4, 4, 4, 4};
        String[] colors = new String[] {"FF0000", "00FF00", "0000FF", "FFA72D", "19A3FF", "77C600", "A8BCFF", "DAA8FF", "B26C11"};
        // Sized by nameInserts, so there is exactly one insert per category key.
        String[] statements = new String[nameInserts.length];
        for (int i = 0; i< nameInserts.length ; i++) {
            int priority = priorities[i];
            String color = colors[i];
            // For example, i = 3 builds an insert with the escaped text for ref.cat.news, priority
            // 4 and color FFA72D. The color is a constant and is not escaped.
            statements[i] = "insert or rollback into ReferrerCategory (Name, Priority, Color) values ('" + SqlEscaper.escape(Message.Arg(bundle, nameInserts[i])) + "'," + priority + ",'" + color + "');\n";
        }

        // Its trigger sets CategoryID to -1 on the GatheredReferrerURL and GatheredReferrerDomain
        // rows that pointed at the deleted category, instead of deleting them.
        tables.put("ReferrerCategory", new SchemaEntry(statement, null, new String[]{"fkdelete_ReferrerCategory_id"}, statements));


        // Its trigger deletes the contact's ContactHistory and ContactAddressBook rows.
        // idx_ContactID is listed on ContactAddressBook, not here.
        tables.put("ContactInfo", new SchemaEntry("CREATE TABLE ContactInfo ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     DomainID INTEGER NOT NULL " +
        "             CONSTRAINT fk_contact_refdomain_id REFERENCES GatheredReferrerDomain(id) ON DELETE CASCADE, \n" +
        "     StatusID INTEGER NOT NULL default -1, \n" +
        "     LastContactedOn integer, \n" +
        "     WhoisRecord varchar(255),\n" +
        "     LastUpdatedOn integer, \n" +
        "     YahooCategs varchar(255),\n" +
        "     DMOZCategs varchar(255),\n" +
        "     DomainCreatedOn integer, \n" +
        "     DomainUpdatedOn integer, \n" +
        "     DomainExpiresOn integer, \n" +
        "     Description varchar(255), \n" +
        "     WhoisLastUpdatedOn integer default 0, \n" +
        "     HasDraft integer default 0, \n" +
        "     CustomNote varchar(255) default NULL \n" +
        "); \n", null, new String[]{"fkdelete_ContactInfo_id"}, null));

        // Lists idx_ContactID, which indexes the ContactID column that fkdelete_ContactInfo_id
        // filters on.
        tables.put("ContactAddressBook", new SchemaEntry("CREATE TABLE ContactAddressBook ( \n" +
        "     ContactID INTEGER NOT NULL " +
        "             CONSTRAINT fk_addrbook_contact_id REFERENCES ContactInfo(id) ON DELETE CASCADE, \n" +
        "     Email varchar(255), \n" +
        "     FirstName varchar(255), \n" +
        "     LastName varchar(255), \n" +
        "     Phone varchar(255)\n" +
        "); \n", new String[]{"idx_ContactID"}, null, null));

        tables.put("ContactHistory", new SchemaEntry("CREATE TABLE ContactHistory ( \n" +
        "     ContactID INTEGER NOT NULL " +
        "            CONSTRAINT fk_contact_refdomain_id REFERENCES GatheredReferrerDomain(id) ON DELETE CASCADE, \n" +
        "     StatusID INTEGER NOT NULL default -1, \n" +
        "     Date integer not null, \n" +
        "     Sender varchar(255), \n" +
        "     Recipient varchar(255), \n" +
        "     Subject varchar(255), \n" +
        "     Message varchar(255), \n" +
        "     RequestSent integer default 0, \n" +
        "     ErrorMessage varchar(255), \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Time integer default 0, \n" +
        "     CC varchar(255) default NULL, \n" +
        "     BCC varchar(255) default NULL, " +
        "     Read INTEGER DEFAULT 1,\n" +
        "     UID varchar(255) DEFAULT NULL\n" +
        "); \n", null, null, null));

        // Links from the target domain
        tables.put("TargetURLOutboundLinks", new SchemaEntry("CREATE TABLE TargetURLOutboundLinks ( \n" +
        "        TargetID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_TargetURLOutboundLinks_target_id REFERENCES TargetURL(id) ON DELETE CASCADE, \n" +
        "        URLID INTEGER NOT NULL \n" +
        "         CONSTRAINT fk_TargetURLOutboundLinks_URL_id REFERENCES GatheredReferrerURL(id) ON DELETE CASCADE \n" +
        "); \n", null, null));

        // Working on the ContactStatus table
        statement = "CREATE TABLE ContactStatus ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Text varchar(255), \n" +
        "     Deleted integer default 0 \n" +
        "); \n";

        // Both local arrays are replaced with new ones, so the ReferrerCategory entry already put
        // keeps its own nine statements untouched.
        nameInserts = new String[] {"contact.status.1", "contact.status.2", "contact.status.3",
                "contact.status.4", "contact.status.5", "contact.status.6",
                "contact.status.7", "contact.status.8", "contact.status.9",
                "contact.status.10", "contact.status.11", "contact.status.12",
                "contact.status.13"};

        statements = new String[nameInserts.length];

        for (int i = 0; i< nameInserts.length ; i++) {
            // Only Text is given, so Deleted takes its default of 0.
            statements[i] = "insert or rollback into ContactStatus (Text) values ('" + SqlEscaper.escape(Message.Arg(bundle, nameInserts[i])) + "');\n";
        }

        // Its trigger sets StatusID to -1 in ContactHistory and ContactInfo wherever a deleted
        // status was used, which matches those columns' default of -1.
        tables.put("ContactStatus", new SchemaEntry(statement, null, new String[]{"fkdelete_ContactStatus_id"}, statements));

        tables.put("TriggerAction", new SchemaEntry("CREATE TABLE TriggerAction ( \n" +
        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
        "     Name varchar(255) NOT NULL, \n" +
        "     RankEnabled integer default 0, \n" +
        "     RankFilter integer default -100 , \n" +
        "     TextEnabled integer default 0, \n" +
        "     Text varchar(255), \n" +
        "     CategoryEnabled integer default 0, \n" +
        "     Category integer default -1, \n" +
        "     TagEnabled integer default 0, \n" +
        "     Tag integer default -1, \n" +
        "     ActionId integer default 0, \n" +
        "     AdditionalId integer default -1, \n" +
        "     RunBeforeGenerate integer default 0, \n" +
        "     Enabled integer default 1, \n" +
        "     TitleEnabled integer default 0, \n" +
        "     Title varchar(255) default '', \n" +
        "     DomainAgeEnabled integer default 0, \n" +
        "     MinDomainAge integer default 0 \n" +
        "); \n", null, null));

        tables.put("ClientEmails", new SchemaEntry("CREATE TABLE ClientEmails ( \n" +
        "     Name varchar(255), \n" +
        "     Email varchar(255) \n" +
        "); \n", null, null, null));

        tables.put("UpdatedSETargets", new SchemaEntry("CREATE TABLE UpdatedSETargets ( \n" +
        "     SEID Integer NOT NULL, \n" +
        "     TargetID Integer NOT NULL \n" +
        "); \n", null, null, null));

    }

    /**
     * Fills the triggers map with CREATE TRIGGER text keyed by trigger name. Most of these
     * triggers delete or reset dependent rows before a parent row is deleted. Several chain
     * together: a delete inside one trigger fires the trigger on that child table.
     */
    private void initTriggers()
    {
        triggers = new Hashtable();
        // The deletes from Scheduler and TemplateSearchEngines fire those tables' own triggers, so
        // option rows two levels below a Template are removed too.
        triggers.put("fkdelete_Template_id",
                    "CREATE TRIGGER fkdelete_Template_id " +
                    "\nBEFORE DELETE ON Template " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from TemplateOptions WHERE TemplateID = OLD.ID; " +
                    "\n   DELETE from Scheduler WHERE TemplateID = OLD.ID; " +
                    "\n   DELETE from TemplateSearchEngines WHERE TemplateID = OLD.ID; " +
                    "\n   DELETE from ImportFiles WHERE TemplateID = OLD.ID; " +
                    "\n   DELETE from TemplateKeywords WHERE TemplateID = OLD.ID; " +
                    "\nEND; \n");

        triggers.put("fkdelete_Scheduler_id",
                    "CREATE TRIGGER fkdelete_Scheduler_id " +
                    "\nBEFORE DELETE ON Scheduler " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from SchedulerOptions WHERE SchedulerID = OLD.ID; " +
                    "\nEND; \n");

        triggers.put("fkdelete_TemplateSearchEngines_id",
                    "CREATE TRIGGER fkdelete_TemplateSearchEngines_id " +
                    "\nBEFORE DELETE ON TemplateSearchEngines " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from TemplateSearchEnginesOptions WHERE TemplateSearchEngineID = OLD.ID; " +
                    "\nEND; \n");

        // Clears the six tables that hold this URL's ID in a URLID or ReferrerURLID column. The
        // ProspectReferrerURL delete fires that table's trigger in turn.
        triggers.put("fkdelete_GatheredReferrerURL_id",
                    "CREATE TRIGGER fkdelete_GatheredReferrerURL_id " +
                    "\nBEFORE DELETE ON GatheredReferrerURL " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from ReferrerURL WHERE URLID = OLD.ID; " +
                    "\n   DELETE from GatheredReferrerToTarget WHERE URLID = OLD.ID; " +
                    "\n   DELETE from TargetURLOutboundLinks WHERE URLID = OLD.ID; " +
                    "\n   DELETE from ProspectReferrerURL WHERE ReferrerURLID = OLD.ID; " +
                    "\n   DELETE from LinkCategoryContent WHERE URLID = OLD.ID; " +
                    "\n   DELETE from GatheredReferrerToSE WHERE URLID = OLD.ID; " +
                    "\nEND; \n");

        // Deleting from TargetURL fires fkdelete_GatheredReferrerToTarget_TargetURL_id for each
        // URL, and deleting from ProspectReferrerURL fires that table's trigger.
        triggers.put("fkdelete_TargetDomain_id",
                    "CREATE TRIGGER fkdelete_TargetDomain_id " +
                    "\nBEFORE DELETE ON TargetDomain " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from TargetURL WHERE DomainID = OLD.ID; " +
                    "\n   DELETE from DomainAlias WHERE DomainID = OLD.ID; " +
                    "\n   DELETE from ProspectReferrerURL WHERE TargetDomainID = OLD.ID; " +
                    "\n   DELETE from ReciprocalLink WHERE TargetDomainID = OLD.ID; " +
                    "\nEND; \n");
        // Runs after every update of a TargetDomain row, whether or not Virtual changed, and
        // copies the new Virtual value onto all TargetURL rows of that domain.
        triggers.put("fkupdate_TargetDomain_id",
                    "CREATE TRIGGER fkupdate_TargetDomain_id " +
                    "\nAFTER UPDATE ON TargetDomain " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   UPDATE TargetURL set Virtual=NEW.Virtual WHERE DomainID = OLD.ID; " +
                    "\nEND; \n");

        triggers.put("fkdelete_GatheredReferrerToTarget_TargetURL_id",
                    "CREATE TRIGGER fkdelete_GatheredReferrerToTarget_TargetURL_id " +
                    "\nBEFORE DELETE ON TargetURL " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from GatheredReferrerToTarget WHERE TargetID = OLD.ID; " +
                    "\n   DELETE from TargetURLOutboundLinks WHERE TargetID = OLD.ID; " +
                    "\nEND; \n");

        // Deleting the domain's GatheredReferrerURL rows fires fkdelete_GatheredReferrerURL_id for
        // each of them, and deleting ContactInfo fires fkdelete_ContactInfo_id, so one domain
        // delete spreads across many tables.
        triggers.put("fkdelete_GatheredReferrerDomain_id",
                    "CREATE TRIGGER fkdelete_GatheredReferrerDomain_id " +
                    "\nBEFORE DELETE ON GatheredReferrerDomain " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from GatheredReferrerURL WHERE DomainID = OLD.ID; " +
                    "\n   DELETE from ReciprocalLink WHERE ReferrerDomainID = OLD.ID; " +
                    "\n   DELETE from ContactInfo WHERE DomainID = OLD.ID; " +
                    "\nEND; \n");

        // Deletes the GatheredReferrerURL row it points to only if no GatheredReferrerToTarget row
        // uses it. For example, when a prospect row with ReferrerURLID 7 is deleted, URL 7 is
        // deleted too unless GatheredReferrerToTarget holds URLID 7.
        triggers.put("fkdelete_ProspectReferrerURL_ReferrerURLID",
                    "CREATE TRIGGER fkdelete_ProspectReferrerURL_ReferrerURLID " +
                    "\nBEFORE DELETE ON ProspectReferrerURL " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from GatheredReferrerURL WHERE           " +
                    "ID = OLD.ReferrerURLID and ID not in (SELECT URLID FROM GatheredReferrerToTarget); " +
                    "\nEND; \n");

        // Resets instead of deleting, so referrers outlive their category and fall back to
        // CategoryID -1.
        triggers.put("fkdelete_ReferrerCategory_id",
                "CREATE TRIGGER fkdelete_ReferrerCategory_id " +
                    "\nBEFORE DELETE ON ReferrerCategory " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   Update GatheredReferrerURL set CategoryID = -1 WHERE CategoryID = OLD.ID; " +
                    "\n   Update GatheredReferrerDomain set CategoryID = -1 WHERE CategoryID = OLD.ID; " +
                    "\nEND; \n");

        triggers.put("fkdelete_ContactInfo_id",
                    "CREATE TRIGGER fkdelete_ContactInfo_id " +
                    "\nBEFORE DELETE ON ContactInfo " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from ContactHistory WHERE ContactID = OLD.ID; " +
                    "\n   DELETE from ContactAddressBook WHERE ContactID = OLD.ID; " +
                    "\nEND; \n");

        // Resets StatusID instead of deleting, so contact rows and their history survive when a
        // status is removed.
        triggers.put("fkdelete_ContactStatus_id",
                    "CREATE TRIGGER fkdelete_ContactStatus_id " +
                    "\nBEFORE DELETE ON ContactStatus " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   UPDATE ContactHistory SET StatusID=-1 WHERE StatusID = OLD.ID; " +
                    "\n   UPDATE ContactInfo SET StatusID=-1 WHERE StatusID = OLD.ID; " +
                    "\nEND; \n");

        triggers.put("fkdelete_LinkCategory_id",
                    "CREATE TRIGGER fkdelete_LinkCategory_id " +
                    "\nBEFORE DELETE ON LinkCategory " +
                    "\nFOR EACH ROW BEGIN " +
                    "\n   DELETE from LinkCategoryContent WHERE LinkCategoryID = OLD.ID; " +
                    "\nEND; \n");
    }

    /**
     * Fills the indexes map. Each key is listed by exactly one table entry, as that entry's second
     * SchemaEntry argument.
     */
    private void initIndexes()
    {
        indexes = new Hashtable();

        indexes.put("idx_ContactID",
                "CREATE INDEX idx_ContactID ON ContactAddressBook (ContactID ); \n");

        indexes.put("idx_SEID",
                "CREATE INDEX idx_SEID ON GatheredReferrerToSE (SearchEngineID ); \n");

        indexes.put("idx_GRTT_URL",
                "CREATE INDEX idx_GRTT_URL ON GatheredReferrerToTarget (URLID ); \n");

        indexes.put("idx_GRTT_TARGET",
                "CREATE INDEX idx_GRTT_TARGET ON GatheredReferrerToTarget (TargetID ); \n");
    }


    /**
     * Returns only the CREATE TABLE text of each entry, in Hashtable iteration order; trigger and
     * index SQL come from their own getters. A new list is built on each call.
     */
    public ArrayList getCreateStatements()
    {
        // tables is null only before initTables runs. Every instance is fully built in its
        // constructor, so this branch is not taken after that.
        Collection entries = (tables == null ? null : tables.values());

        if (entries == null)
            return null;

        SchemaEntry entry = null;
        ArrayList statements = new ArrayList();

        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            entry = (SchemaEntry)it.next();
            statements.add(entry.getCreateStatement());
        }
        return statements;
    }

    /**
     * Returns the live values view of the trigger map, not a copy, so removing an element through
     * it removes that trigger from the map.
     */
    public Collection getTriggerStatements()
    {
        return triggers.values();
    }

    /**
     * A live view like getTriggerStatements, here over the index map.
     */
    public Collection getIndexStatements()
    {
        return indexes.values();
    }

    /**
     * Collects seed statements: six fixed IndexAliases rows come first, then each entry's
     * getInitialStatements in map order. An entry that returns null or an empty array adds
     * nothing.
     */
    public String[] getSeedStatements()
    {
        // These names contain no quote characters, so they go into the SQL without escaping.
        String[] indexAliases = new String[] {"index.html", "index.htm", "index.php", "index.jsp", "default.asp", "default.aspx"};

        ArrayList statements = new ArrayList();
        for(int i=0; i<indexAliases.length; i++)
            statements.add("insert or rollback into IndexAliases values ('" + indexAliases[i] + "');\n");

        // If tables were null, the method would return null and drop the alias rows already
        // collected; after construction this does not happen.
        Collection entries = (tables == null ? null : tables.values());
        if (entries == null)
            return null;

        SchemaEntry entry = null;
        for (Iterator it = entries.iterator(); it.hasNext();)
        {
            entry = (SchemaEntry)it.next();
            if (entry == null)
                continue;

            String[] otherStatements = entry.getInitialStatements();
            if (otherStatements == null || otherStatements.length == 0)
                continue;

            for(int i=0; i<otherStatements.length; i++)
                statements.add(otherStatements[i]);
        }

        // Copies the list into a new array of exactly its size: the six alias rows plus whatever
        // the entries supply.
        return (String[])statements.toArray(new String[statements.size()]);
    }

    /**
     * Uses the version passed in, not schemaVersion, so asking for another version returns that
     * version's page name.
     */
    public String[] getPageNames(int version)
    {
        return new String[] {DatabaseUtil.getCurrentPageName(), DatabaseUtil.getVersionPageName(version)};
    }

    public String getDefaultLocation()
    {
        return DatabaseUtil.getDefaultLocation();
    }

    /**
     * Returns null for a null name or for a name that has no entry.
     */
    public String getTableSql(String in_tableName)
    {
        // Checked first, because Hashtable.get throws NullPointerException on a null key.
        if (in_tableName == null)
            return null;

        SchemaEntry entry = (SchemaEntry)tables.get(in_tableName);
        return (entry == null ? null : entry.getCreateStatement());
    }

    /**
     * Same null handling as getTableSql; an index name missing from the map gives null.
     */
    public String getIndexSql(String in_indexName)
    {
        return (in_indexName == null ? null : (String)indexes.get(in_indexName));
    }

    /**
     * Same handling for triggers: a null or unknown name gives null.
     */
    public String getTriggerSql(String in_triggerName)
    {
        return (in_triggerName == null ? null : (String)triggers.get(in_triggerName));
    }

    /**
     * keySet is a live view of the map, so this getter and the two below return views, not copies.
     */
    public Set getTableNames()
    {
        return tables.keySet();
    }

    public Set getTriggerNames()
    {
        return triggers.keySet();
    }

    public Set getIndexNames()
    {
        return indexes.keySet();
    }

    /**
     * The names returned are meant for getIndexSql. A null or unknown table name gives null.
     */
    public String[] getTableIndexNames(String in_tableName)
    {
        if (in_tableName == null)
            return null;

        SchemaEntry entry = (SchemaEntry)tables.get(in_tableName);
        return (entry == null ? null : entry.getIndexNames());
    }

    /**
     * Same lookup and null handling as getTableSql; the array comes unchanged from the entry's
     * getInserts.
     */
    public String[] getTableInserts(String in_tableName)
    {
        if (in_tableName == null)
            return null;

        SchemaEntry entry = (SchemaEntry)tables.get(in_tableName);
        return (entry == null ? null : entry.getInserts());
    }

    /**
     * The names returned are meant for getTriggerSql. A null or unknown table name gives null.
     */
    public String[] getTableTriggerNames(String in_tableName)
    {
        if (in_tableName == null)
            return null;

        SchemaEntry entry = (SchemaEntry)tables.get(in_tableName);
        return (entry == null ? null : entry.getTriggerNames());
    }

    /**
     * Same lookup and null handling as getTableSql; the array comes unchanged from the entry's
     * getSeeds.
     */
    public String[] getTableSeeds(String in_tableName)
    {
        if (in_tableName == null)
            return null;

        SchemaEntry entry = (SchemaEntry)tables.get(in_tableName);
        return (entry == null ? null : entry.getSeeds());
    }

    /**
     * The version given to the first getInstance call.
     */
    public int getSchemaVersion()
    {
        return schemaVersion;
    }
}
