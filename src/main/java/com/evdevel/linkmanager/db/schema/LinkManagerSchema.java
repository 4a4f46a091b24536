/*
 * Describes the application's database schema as SQL text held in memory: CREATE TABLE statements,
 * triggers, one index and the seed INSERT rows, all built once when the single instance is
 * constructed. Construction runs in a fixed order: the link-page seed rows first, then the table
 * map that embeds them, then the trigger and index maps. Tables are SchemaEntry objects keyed by
 * name, while triggers and indexes are plain SQL strings keyed by their own names, and table
 * entries refer to those names. The public getters only read these maps, and connection details
 * come from DatabaseQueries.
 */
package com.evdevel.linkmanager.db.schema;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.db.schema.SchemaEntry;
import com.evdevel.db.schema.SchemaInfo;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.Message;
import com.evdevel.util.SqlEscaper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Schema description handed out through SchemaInfo; all SQL uses SQLite-style syntax such as
 * AUTOINCREMENT and "insert or rollback".
 */
public class LinkManagerSchema implements SchemaInfo {
	/**
	 * The one shared instance; it is set on the first getInstance call and never replaced.
	 */
	private static LinkManagerSchema only_instance;
	/**
	 * Lazily creates the instance on the first call only, so mode and messages take effect just
	 * then; any later call returns that first instance and ignores its own arguments, even a
	 * different mode.
	 */
	public static LinkManagerSchema getInstance(int mode, ResourceBundle messages) {
		if (only_instance == null) {
			only_instance = new LinkManagerSchema(mode, messages);
		}
		
		return only_instance;
	}
	
	/**
	 * Stays -1 until the constructor stores the caller's mode; getSchemaVersion and getMode both
	 * return it.
	 */
	private int mode = -1;
	/**
	 * The order matters: messages must be stored before initLinkPageInserts reads it, and
	 * linkPageInserts must exist before initTables passes it into the LinkPagesHTMLTemplateOptions
	 * entry, otherwise that table would get null as its inserts.
	 */
	private LinkManagerSchema(int mode, ResourceBundle messages) {
		this.mode = mode;
		this.messages = messages;
		linkPageInserts = initLinkPageInserts();
		
		initTables();
		initTriggers();
		initIndexes();
	}
	
	/**
	 * Bundle the localized template names and the default contact e-mail texts are read from while
	 * the maps are built.
	 */
	private ResourceBundle messages;
	/**
	 * Seed rows for LinkPagesHTMLTemplateOptions, built once in the constructor.
	 */
	private String[] linkPageInserts; 
	/**
	 * Name-keyed maps: tables holds SchemaEntry values, triggers and indexes hold SQL strings.
	 * Being Hashtables, they reject null keys, which is why the lookup methods check for null
	 * names first.
	 */
	private Hashtable tables, triggers, indexes;
	
	/**
	 * Builds the 18 seed rows for LinkPagesHTMLTemplateOptions, nine for template 1 and nine for
	 * template 2, each row storing one option name and its HTML text. Every value is passed
	 * through SqlEscaper.escape before being put between single quotes, and the ${...}
	 * placeholders are kept as literal text inside the stored values.
	 */
	private String[] initLinkPageInserts() {
		// The shared page head is escaped once here and reused as-is by both templates, so it must
		// not be escaped again where it is placed into the inserts.
		String header = SqlEscaper.escape("" +
			"<html>" + "\n" +
			"<head>" + "\n" +
			"<style  TYPE=\"text/css\">" + "\n" +
			"<!--" + "\n" + 
			"  .category {" + "\n" + 
			"    font-weight:bold;" + "\n" +   
			"  }" + "\n" + 
			"  .categoryheader {" + "\n" + 
			"    font-weight:bold;" + "\n" +   
			"    color:black;" + "\n" + 
			"  }" + "\n" + 
			"  .categorydescription {" + "\n" + 
			"    font-size: 90%;" + "\n" +
			"  }" + "\n" + 
			"  .linktitle {" + "\n" +   
			"    font-weight:bold;" + "\n" +
			"  }" + "\n" + 
			"  .linkdescr {" + "\n" +  
			"    font-size: 95%;" + "\n" +
			"  }" + "\n" +
			"  .linkurl {" + "\n" +  
			"    font-size: 75%;" + "\n" +
			"  }" + "\n" + 
			"-->" + "\n" + 
			"</style>" + "\n" + 
			"</head>" + "\n" + 	
			"<title>${project_name} link page</title>" + "\n" +
			"<body>" + "\n");
			
		// left unescaped; escaped where it is used
		String footerTemplate = "" +
			"</body>" + "\n" +
			"</html>" + "\n";
			
		/**************************************** 
		 * LINK PAGES 																
		 ***************************************/
		String inserts[] = new String[] {
			// *****************************************
			// Each link in a page
			// *****************************************
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.Name', '" + SqlEscaper.escape(Message.Arg(messages, "default.eachinapage")) + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.HeadTemplate', '" +	header + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.CategoryHeadTemplate', '" +
				SqlEscaper.escape(
					"<p class=\"category\">${link_category_index}. <a href=\"${link_category_anchor}\">${link_category_name} " +
						"(${link_category_number_of_links})</a></p>" + "\n") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.LinkTemplate', '" +
				SqlEscaper.escape(
					"<p><div class=\"linktitle\">" + 
					"${link_index}. " +
					"<a href=\"${link_anchor}\"> ${link_text}</a></div>" + "\n" +
					"<div class =\"linkdescr\">" +
					"${link_description}</div>" + "\n" +
					"<div class=\"linkurl\">" +
					"${link_anchor}" + "</div></p>" + "\n") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.FooterTemplate', '" + SqlEscaper.escape(footerTemplate) + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.IndexPageFooterTemplate', '" + SqlEscaper.escape("<p>${number_of_categories} categories</p>" + "\n") + "');",			
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.CategPageFooterTemplate', '" + 
				SqlEscaper.escape(
					"<p>Page:&nbsp;${navigation} </p>" + "\n" + 					
					"<p><a href=\"${index_page}\">Back to the link directory home page</a></p>" + "\n")  + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.IndexPageHeaderTemplate', '" + SqlEscaper.escape("") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(1, 'LinkPageHTMLTemplate.CategPageHeaderTemplate', '" +
				SqlEscaper.escape(
					"<p class=\"categoryheader\">${link_category_name} (${link_category_number_of_links})</p>" + "\n" +
					"<p class=\"categorydescription\">${link_category_description}</p>" + "\n") + "');",				


			// *****************************************
			// All links in a page
			// *****************************************
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.Name', '" + SqlEscaper.escape(Message.Arg(messages, "default.allinonepage")) + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.HeadTemplate', '" +	header + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.CategoryHeadTemplate', '" +
				SqlEscaper.escape(
					"<p class=\"category\"><a href=\"${link_to_category}\">" +
						"${link_category_name} (${link_category_number_of_links})</a></p>" + "\n") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.LinkTemplate', '" +
				SqlEscaper.escape(
					"<p><div class=\"linktitle\">" + 
					"${link_index}. " +
					"<a href=\"${link_anchor}\"> ${link_text}</a></div>" + "\n" +
					"<div class =\"linkdescr\">" +
					"${link_description}</div>" + "\n" +
					"<div class=\"linkurl\">" +
					"${link_anchor}" + "</div></p>" + "\n") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.FooterTemplate', '" + SqlEscaper.escape("<p>Page:&nbsp;${navigation} </p>" + "\n" + footerTemplate) + "');", // add navigation here
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.IndexPageFooterTemplate', '" + SqlEscaper.escape("<br>" + "\n") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.CategPageFooterTemplate', '" +
			 	SqlEscaper.escape("<p><a href=\"${index_page}#index\">Back to the link category index</a></p> ") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.IndexPageHeaderTemplate', '" + SqlEscaper.escape("<a name=\"index\"></a>") + "');",
			"insert into LinkPagesHTMLTemplateOptions values(2, 'LinkPageHTMLTemplate.CategPageHeaderTemplate', '" +
				SqlEscaper.escape("<p class=\"category\"><a name=\"${link_category_anchor}\">${link_category_name} (${link_category_number_of_links})</a></p>" + "\n") + "');",				
		};
			
		// Template IDs 1 and 2 in these rows match the two rows seeded into LinkPagesHTMLTemplate,
		// so fkdelete_LinkPagesHTMLTemplate_id removes the matching options when either template
		// row is deleted.
		return inserts;
	}
	
	/**
	 * construct the tables in the database
	 */
	private void initTables() {
		// Each entry pairs a CREATE TABLE statement with the names of its indexes, the names of
		// its triggers and, optionally, its seed inserts. Judging by the UserLogger and Project
		// entries, the second argument names keys of the index map and the third names keys of the
		// trigger map.
		tables = new Hashtable();
		
		// The userId column defaults to -1, which is also the ID given to the seeded Administrator
		// row in UserProfiles, so fkdelete_User_id on that profile matches rows left at the
		// default.
		tables.put("GlobalPreferences",
				   new SchemaEntry("CREATE TABLE GlobalPreferences ( \n" +
									"     key varchar(256) NOT NULL, \n" +
									"     value varchar(256), \n" +
									"     userId INTEGER NOT NULL DEFAULT -1 \n" +
									");\n",
									null, null)); 		

		// The third argument names fkdelete_Project_id, which deletes the project's rows from
		// eight dependent tables before the project row itself goes.
		tables.put("Project",
					new SchemaEntry("CREATE TABLE Project ( \n"
								+ "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
								+ "     Name varchar(100), \n"
								+ "     Description TEXT DEFAULT \"\", \n"
								+ "     CreationDate INTEGER DEFAULT -1, \n"
								+ "     LastBackupDate INTEGER DEFAULT -1, \n"
								+ "     LastUpdateDate INTEGER DEFAULT -1, \n"
								+ "     Size INTEGER DEFAULT -1 \n"
								+ "); \n",
								null, new String[]{"fkdelete_Project_id"}));
			
		// One row per scheduler run status of a project; the ON DELETE CASCADE reference and the
		// Project trigger both point at removing these rows with their project.
		tables.put("SchedulerInfo",
			new SchemaEntry("CREATE TABLE SchedulerInfo ( \n"
								+ "     ProjectID INTEGER NOT NULL \n"
								+ "         CONSTRAINT fk_project_id REFERENCES Project(id) ON DELETE CASCADE, \n"
								+ "     Date integer, \n"
								+ "     StatusCode integer, \n"
								+ "     StatusMessage varchar(255) \n"
								+ "); \n",
								null, null));
			
		tables.put("EmailSentInfo",
			new SchemaEntry( 	"CREATE TABLE EmailSentInfo ( \n"
									+ "     ProjectID INTEGER NOT NULL \n"
									+ "         CONSTRAINT fk_project_id REFERENCES Project(id) ON DELETE CASCADE, \n"
									+ "     Date integer, \n"
									+ "     StatusCode integer, \n"
									+ "     StatusMessage varchar(255), \n"
									+ "     Recipient varchar(100), \n"
									+ "     Content varchar(255) \n"
									+ "); \n",
								null, null));

		// Holds a single integer column and no seed rows.
		tables.put("VersionInfo",
			new SchemaEntry( 	"CREATE TABLE VersionInfo ( \n"
									+ "     version integer \n"
									+ ");\n",
								null, null));
			
		// Deleting a header/footer fires fkdelete_HeaderFooter_id, which clears its options and
		// its links to report templates.
		tables.put("HeaderFooter",
			new SchemaEntry( 	 "CREATE TABLE HeaderFooter ( \n"
									+ "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
									+ "   Name TEXT NOT NULL); \n",
								null, new String[]{"fkdelete_HeaderFooter_id"} ));
								

		tables.put("HeaderFooterOptions",
			new SchemaEntry(	"CREATE TABLE HeaderFooterOptions ( \n"
								+ "   HeaderFooterID INTEGER REFERENCES HeaderFooter(ID) ON DELETE CASCADE, \n"
								+ "   Key TEXT NOT NULL, \n"
								+ "   Value TEXT NOT NULL); \n",
							null, null));

		tables.put("ReportTemplates",
			new SchemaEntry(	 "CREATE TABLE ReportTemplates ( \n"
									+ "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
									+ "   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE, \n"
									+ "   Name TEXT NOT NULL, \n"
									+ "   Description TEXT NOT NULL, \n"
									+ "   IsTrigger INTEGER DEFAULT 0 \n"
									+ "); \n",
								null, new String[]{"fkdelete_ReportTemplates_id"} ));


		// EmailAddress is UNIQUE, so inserting the same address twice fails; deleting an address
		// fires fkdelete_Emails_id.
		tables.put("Emails",
			new SchemaEntry(	 "CREATE TABLE Emails ( \n"
									+ "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
									+ "   EmailAddress TEXT UNIQUE NOT NULL, \n"
									+ "   FirstName TEXT, \n"
									+ "   LastName TEXT, \n"
									+ "   Company TEXT); \n",
								null, new String[]{"fkdelete_Emails_id"} ));

		// ProxyServer, ProxyPort, ProxyMethod and ProxyUser are NOT NULL without defaults, so
		// every insert must supply them even when UseProxy stays 0.
		tables.put("FTPProfiles",
			new SchemaEntry(	 "CREATE TABLE FTPProfiles ( \n"
									+ "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
									+ "   Name TEXT UNIQUE NOT NULL, \n"
									+ "   Server TEXT NOT NULL, \n"
									+ "   Port INTEGER DEFAULT 21, \n"
									+ "   User TEXT DEFAULT \"anonymous\", \n"
									+ "   Password TEXT, \n"
									+ "   RemoteFolder TEXT DEFAULT \"/\", \n"
									+ "   ConnectionMode TEXT DEFAULT \"active\", \n"
									+ "   UseProxy INTEGER DEFAULT 0, \n"
									+ "   ProxyServer TEXT NOT NULL, \n"
									+ "   ProxyPort INTEGER NOT NULL, \n"
									+ "   ProxyMethod TEXT NOT NULL, \n"
									+ "   ProxyUser TEXT NOT NULL, \n"
									+ "   ProxyPassword TEXT, \n"
									+ "   useDefaultTimeOut INTEGER DEFAULT 1, \n"
									+ "   ConnectionTimeOut INTEGER DEFAULT -1, \n"
									+ "   ReadTimeOut INTEGER DEFAULT -1, \n"
									+ "   FTPServerType INTEGER DEFAULT 0 \n"
									+ "); \n",
									null, new String[]{"fkdelete_FTPProfiles_id"} ));

		// Links report templates to e-mail recipients; EmailParameter defaults to the literal
		// "TO:".
		tables.put("ReportTemplateEmails",
			new SchemaEntry(	"CREATE TABLE ReportTemplateEmails ( \n"
								+ "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n"
								+ "   EmailID INTEGER REFERENCES EMAILS(ID) ON DELETE CASCADE, \n"
								+ "   EmailParameter VARCHAR(30) DEFAULT \"TO:\" \n"
								+ "); \n",
								null, null));


		tables.put("ReportTemplateFTPProfiles",
			new SchemaEntry(		"CREATE TABLE ReportTemplateFTPProfiles ( \n"
									+ "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,"
									+ "\n"
									+ "   FTPProfileID INTEGER REFERENCES FTPProfiles(ID) ON DELETE CASCADE \n"
									+ "); \n",
								null, null));

		tables.put("ReportTemplateOptions",
			new SchemaEntry(							"CREATE TABLE ReportTemplateOptions ( \n"
								+ "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n"
								+ "   Key INTEGER NOT NULL, \n"
								+ "   Value TEXT NOT NULL); \n",
								null, null));

		tables.put("ReportTemplateProjects",
			new SchemaEntry(							"CREATE TABLE ReportTemplateProjects ( \n"
								+ "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n"
								+ "   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE); \n",
								null, null));

		tables.put("ProjectLists",
			new SchemaEntry(		"CREATE TABLE ProjectLists ( \n"
								+ "   ID INTEGER PRIMARY KEY AUTOINCREMENT,\n"
								+ "   Name TEXT\n"
								+ "); \n",
								null, null));

		tables.put("ProjectListProjects",
			new SchemaEntry(		 "CREATE TABLE ProjectListProjects ( \n"
								+ "   ProjectListID INTEGER REFERENCES ProjectLists(ID) ON DELETE CASCADE,"
								+ "\n"
								+ "   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE, \n"
								+ "   IndexOrder INTEGER DEFAULT -1 \n" 
								+ "); \n",
								null, null));

		tables.put("ReportTemplateHeaderFooter",
			new SchemaEntry(		 "CREATE TABLE ReportTemplateHeaderFooter ( \n"
								+ "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,"
								+ "\n"
								+ "   HeaderFooterID INTEGER REFERENCES HeaderFooter(ID) ON DELETE CASCADE \n"
								+ "); \n",
								null, null));

		tables.put("GenerateAfterUpdate",
			new SchemaEntry(	"CREATE TABLE GenerateAfterUpdate ( \n"
								+ "   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE,"
								+ "\n"
								+ "   TemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE \n"
								+ "); \n",
								null, null));

		// ProjectID here carries no REFERENCES clause, so deleting a project does not remove
		// scheduler templates; their trigger only clears options and scheduled reports.
		tables.put("SchedulerTemplates",
			new SchemaEntry(		 "CREATE TABLE SchedulerTemplates ( \n"
								+ "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
								+ "   Name TEXT, \n"
								+ "   ProjectID INTEGER NOT NULL, \n"
								+ "   Type INTEGER NOT NULL); \n", 								
								null, new String[]{"delete_SchedulerTemplates_ID"}));

		tables.put("SchedulerReports",
			new SchemaEntry(		 "CREATE TABLE SchedulerReports ( \n"
								+ "   SchedulerID INTEGER REFERENCES SchedulerTemplates(ID) ON DELETE CASCADE,"
								+ "\n"
								+ "   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE,"
								+ "\n"
								+ "   ReportID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE \n"
								+ "); \n",
								null, null));

		tables.put("SchedulerTemplateOptions",
			new SchemaEntry(	"CREATE TABLE SchedulerTemplateOptions ( \n"
								+ "   TemplateID INTEGER REFERENCES SchedulerTemplates(ID) ON DELETE CASCADE, \n"
								+ "   Key INTEGER NOT NULL, \n"
								+ "   Value TEXT NOT NULL); \n",
								null, null));

		//Link pages
		tables.put("LinkPagesTemplate",
			new SchemaEntry(		 "CREATE TABLE LinkPagesTemplate ( \n"
								+ " ID INTEGER PRIMARY KEY AUTOINCREMENT \n"
								+ "); \n",
								null, new String[]{"fkdelete_LinkPagesTemplate_id"}));

		tables.put("LinkPagesTemplateOptions",
			new SchemaEntry(		 "CREATE TABLE LinkPagesTemplateOptions ( \n"
								+ " TemplateID INTEGER NOT NULL, \n"
								+ " Option TEXT, \n"
								+ " Value TEXT \n"
								+ "); \n",
								null, null));

		// Seeds the two template IDs, 1 and 2, that the LinkPagesHTMLTemplateOptions rows refer
		// to.
		tables.put("LinkPagesHTMLTemplate",
			new SchemaEntry(		 "CREATE TABLE LinkPagesHTMLTemplate ( \n"
								+ " ID INTEGER PRIMARY KEY AUTOINCREMENT \n"
								+ "); \n",
								null, new String[]{"fkdelete_LinkPagesHTMLTemplate_id"}, new String[]{
									"insert into LinkPagesHTMLTemplate values(1);", 
									"insert into LinkPagesHTMLTemplate values(2);"}));

		// Gets the 18 rows built by initLinkPageInserts; TemplateID has no REFERENCES clause, so
		// inserting these rows does not depend on the two template rows being present first.
		tables.put("LinkPagesHTMLTemplateOptions",
			new SchemaEntry(		 "CREATE TABLE LinkPagesHTMLTemplateOptions ( \n"
								+ " TemplateID INTEGER NOT NULL, \n"
								+ " Option TEXT, \n"
								+ " Value TEXT \n"
								+ "); \n",
								null, null, linkPageInserts));
		// Deleting a category fires fkdelete_Category_id, which drops its project assignments.
		tables.put("Category",
			new SchemaEntry(
				"CREATE TABLE Category (\n" +
				" ID INTEGER PRIMARY KEY AUTOINCREMENT," + "\n" +
				" Name TEXT," + "\n" +
				" Description TEXT" + "\n" +
				"); \n",
				null, new String[]{"fkdelete_Category_id"}));

		tables.put("ProjectCategories",
			new SchemaEntry(
				"CREATE TABLE ProjectCategories (" + "\n" +
				" CategoryId INTEGER REFERENCES Category(ID) ON DELETE CASCADE," + "\n" +
				" ProjectId INTEGER REFERENCES Project(ID) ON DELETE CASCADE" + "\n" +
				");" + "\n", null, null));

		tables.put("FavoriteSearchEngines",
			new SchemaEntry(		"CREATE TABLE FavoriteSearchEngines ( \n"
								+ "   SearchEngineID INTEGER NOT NULL\n"
								+ "); \n",
								null, null));
		       
		tables.put("Notes",
			new SchemaEntry(		 "CREATE TABLE Notes ( \n"
								+ " ID INTEGER PRIMARY KEY AUTOINCREMENT,\n"
								+ " Date INTEGER NOT NULL, \n"
								+ " Message TEXT, \n"
								+ " Priority INTEGER NOT NULL \n"
								+ "); \n",
								null, null));

		// getString throws MissingResourceException if a key is absent, which would abort
		// construction of the whole schema.
		String defaultTemplateName = SqlEscaper.escape(messages.getString("contact.email.default.template.name"));
		String defaultTemplateSubject = SqlEscaper.escape(messages.getString("contact.email.default.template.subject"));
		String defaultTemplate = SqlEscaper.escape(messages.getString("contact.email.default.template"));
		// With "or rollback", a Name that already exists in this primary-key column makes SQLite
		// roll back the running transaction instead of just skipping the row.
		String[] insertForContactTemplate= {
				"insert or rollback into ContactEmailTemplates (Name, Subject, Message) values ('" 
						+ defaultTemplateName + "', '" + defaultTemplateSubject +  "', '" + defaultTemplate + "');",  
				};
		// Name is the primary key, so the single seeded default template must not already be
		// present when the seed runs.
		tables.put("ContactEmailTemplates",
				new SchemaEntry("CREATE TABLE ContactEmailTemplates ( \n"
								+ "   Name VARCHAR(255) PRIMARY KEY, \n"
								+ "   Subject TEXT NOT NULL, \n"
								+ "   Message TEXT NOT NULL); \n",
								null, null, insertForContactTemplate));

		
		tables.put("QuickText",
			new SchemaEntry(		"CREATE TABLE QuickText ( \n"
								+ "   QuickText TEXT NOT NULL \n"
								+ "); \n",
								null, null));

		// The seed row forces ID -1 for the Administrator profile with access level 0; the
		// password column stores a digest computed by AbstractApplication.getStringMD5 and then
		// escaped.
		tables.put("UserProfiles",
					new SchemaEntry("CREATE TABLE UserProfiles ( \n"
								+ "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
								+ "     username varchar(256) NOT NULL, \n"
								+ "     password varchar(256), \n"
								+ "     accessLevel INTEGER NOT NULL DEFAULT 0 \n"
								+ ");\n",
								null, new String[]{"fkdelete_User_id"}, new String[]{
									"insert into UserProfiles (ID, username, password, accessLevel) values (-1, 'Administrator', '"
									+ SqlEscaper.escape(AbstractApplication.getStringMD5("")) + "', 0);"}));

		/******************************************
		 * User access rights setup
		 *****************************************/
		 
		// first is the Groups allowed to a certain action
		tables.put("AccessGroup",
					new SchemaEntry("CREATE TABLE AccessGroup ( \n"
								+ "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n"
								+ "     name varchar(256) unique NOT NULL \n"
								+ ");\n",
					null, null, new String[] { 
								"insert into AccessGroup (ID, name) values " +
								 "(0, '" + AccessGroup.GetAdminDefault().GetName() + "');",
								"insert into AccessGroup (ID, name) values "  +
								 "(1, '" + AccessGroup.GetUserDefault().GetName() + "');"}));

		// Builds one AccessGroupRights row per right of each default group: group 0 gets the admin
		// rights and group 1 the user rights, matching the IDs seeded into AccessGroup.
		AccessGroup adminGroup = AccessGroup.GetAdminDefault();
		AccessGroup userGroup = AccessGroup.GetUserDefault();
		int [] adminRights = adminGroup.GetRights();
		int [] userRights = userGroup.GetRights();
		// Sized to hold exactly both lists; for example, admin rights {1, 2} and user rights {2}
		// give 3 slots.
		String rightsInserts[] = new String [adminRights.length + userRights.length];
		int index = 0;
		// Continuing that example, slots 0 and 1 become "insert into AccessGroupRights values(0,
		// 1);" and "(0, 2)".
		for (int i = 0; i < adminRights.length; i++) {
			int currentRight = adminRights[i];
			rightsInserts[index] = "insert into AccessGroupRights values(0, " + currentRight + ");";
			index++;
		}
		
		// index carries on from where the admin loop stopped, so slot 2 becomes "insert into
		// AccessGroupRights values(1, 2);" and the array ends up full with no null slots.
		for (int i = 0; i < userRights.length; i++) {
			int currentRight = userRights[i];
			rightsInserts[index] = "insert into AccessGroupRights values(1, " + currentRight + ");";
			index++;
		}
		
		// this is an N-N table that matches the groups created for accessing user interfaces
		// with the access actions that they can perform.
		tables.put("AccessGroupRights",
					new SchemaEntry("CREATE TABLE AccessGroupRights ( \n"
								+ "     GID INTEGER NOT NULL, \n"
								+ "     RID INTEGER NOT NULL \n"
								+ ");\n",
					null, null, rightsInserts));

					
		tables.put("Proxies",
					new SchemaEntry("CREATE TABLE Proxies ( \n"
								+ "     ID Integer Primary Key AUTOINCREMENT, \n"
								+ "     Server varchar(256), \n"
								+ "     User varchar(256), \n"
								+ "     Password varchar(256), \n"
								+ "     UseAuthentication Integer default 0, \n"
								+ "     Port Integer default 8080, \n"
								+ "     UseNTLM Integer default 0, \n"
								+ "     IsDefault Integfer default 0);\n",
								null, null));						

		tables.put("ProxiesCategories",
					new SchemaEntry("CREATE TABLE ProxiesCategories ( \n"
								+ "     ID Integer Primary Key AUTOINCREMENT, \n"
								+ "     Name varchar(256) \n"
								+ ");\n",
								null, null));

		tables.put("ProxiesCategoriesProxies",
					new SchemaEntry("CREATE TABLE ProxiesCategoriesProxies ( \n"
								+ "     CategoryID Integer, \n"
								+ "     ProxyID Integer \n"
								+ ");\n",
								null, null));															
								
		tables.put("Layouts",
					new SchemaEntry( "CREATE TABLE Layouts ( \n"
								+ "     Name varchar(256) unique NOT NULL, \n"
								+ "     Reports varchar(256));\n",
								null, null));

		tables.put("PrjUpdate",
					new SchemaEntry( "CREATE TABLE PrjUpdate ( \n"
								+ "  PrjID integer, \n"
								+ "  Percent integer, \n"
								+ "  StartAt integer, \n"
								+ "  WorkerLeftStep1 integer, \n"
								+ "  WorkerLeftStep2 integer, \n"
								+ "  EstimatePerWorker integer, \n"
								+ "  IP varchar(256), \n"
								+ "  User varchar(256), \n"
								+ "  LaunchSource integer, \n"
								+ "  LastRecordTime integer, \n"
								+ "  Status integer, \n"
								+ "  ParentID integer ,\n"
								+ "  ID integer primary key, \n"
								+ "  RunStatus integer default 1 \n"
								+ ");\n",
								null, null));

		tables.put("MultipleUpdate",
					new SchemaEntry("CREATE TABLE MultipleUpdate ( \n"
								+ "  CurrentPrj integer, \n"
								+ "  Percent integer, \n"
								+ "  StartAt integer, \n"
								+ "  IP varchar(256), \n"
								+ "  User varchar(256), \n"
								+ "  LaunchSource integer, \n"
								+ "  LastRecordTime integer, \n"
								+ "  Status integer, \n"
								+ "  Estimate integer not null default 0, \n"
								+ "  List TEXT, \n"
								+ "  Projects TEXT, \n"
								+ "  SchedulerID integer not null default -1 ,\n"
								+ "  ID integer primary key\n"
								+ ");\n",
								null, null));


		// The second argument names idx_date, the only index defined in initIndexes, which covers
		// the Date column.
		tables.put("UserLogger",
					new SchemaEntry("CREATE TABLE UserLogger ( \n"
						   		+ "   Type INTEGER NOT NULL, \n"
						   		+ "   Source INTEGER NOT NULL, \n"
						   		+ "   ProjectName TEXT NOT NULL, \n"
						   		+ "   Date INTEGER NOT NULL, \n"
						   		+ "   Time INTEGER NOT NULL, \n"
						   		+ "   Message TEXT NOT NULL, \n"
						   		+ "   PrjParentID INTEGER NOT NULL DEFAULT -1, \n"
						   		+ "   MultiParentID INTEGER NOT NULL DEFAULT -1 \n"
								+ "); \n",
								new String[]{"idx_date"}, null));


		/********************************************
		* User project status
		********************************************/
		tables.put("UserProjects",
				  new SchemaEntry("CREATE TABLE UserProjects ( \n" +
								  "  UserID integer, \n" +
								  "  Project varchar(256) \n" +
								  ");\n",
								  null, null));


		tables.put("SearchEngineParameters",
				   new SchemaEntry("CREATE TABLE SearchEngineParameter ( \n" +
								   "  SEID integer, \n" +
								   "  Parameter varchar(256) \n" +
								   ");\n",
								   null, null));

		tables.put("ProjectFTPs",
					new SchemaEntry("CREATE TABLE ProjectFTPs ( \n"
								+ "     ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE, \n"
								+ "     FTPID INTEGER  REFERENCES FTPProfiles(ID) ON DELETE CASCADE\n"
								+ ");\n",
								null, null));

	}
	
	/**
	 * construct the triggers
	 */
	private void initTriggers() {
		// Each value is a complete CREATE TRIGGER statement stored under its trigger name. The
		// BEFORE DELETE, FOR EACH ROW triggers remove dependent rows themselves, one parent row at
		// a time, before that parent row is deleted.
		triggers = new Hashtable();
		
		// Listed by the SchedulerTemplates entry; clears the template's options and its scheduled
		// reports.
		triggers.put("delete_SchedulerTemplates_ID", "CREATE TRIGGER delete_SchedulerTemplates_ID \n"
		+ "BEFORE DELETE ON SchedulerTemplates \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from SchedulerTemplateOptions WHERE TemplateID = OLD.ID; \n"
		+ "   DELETE from SchedulerReports WHERE SchedulerID = OLD.ID; \n"
		+ "END; \n");


		// Removes the deleted profile's preferences by matching the GlobalPreferences.userId
		// column to the profile ID.
		triggers.put("fkdelete_User_id", "CREATE TRIGGER fkdelete_User_id \n"
		+ "BEFORE DELETE ON UserProfiles \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from GlobalPreferences WHERE UserID = OLD.ID; \n"		
		+ "END; \n");


		// Deleting the project's ReportTemplates rows inside this trigger can in turn fire
		// fkdelete_ReportTemplates_id for each of them, so the templates' own dependents go too.
		triggers.put("fkdelete_Project_id", "CREATE TRIGGER fkdelete_Project_id \n"
		+ "BEFORE DELETE ON Project \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from SchedulerInfo WHERE ProjectID = OLD.ID; \n"
		+ "   DELETE from EmailSentInfo WHERE ProjectID = OLD.ID; \n"
		+ "   DELETE from GenerateAfterUpdate WHERE ProjectID = OLD.ID; \n"
		+ "   DELETE from ReportTemplates WHERE ProjectID = OLD.ID; \n"
		+ "   DELETE from ReportTemplateProjects WHERE ProjectID = OLD.ID; \n"
		+ "   DELETE from ProjectCategories WHERE ProjectId = OLD.ID; \n"
		+ "   DELETE from PrjUpdate WHERE PrjID = OLD.ID; \n"
		+ "   DELETE from ProjectFTPs WHERE ProjectID = OLD.Id; \n"
		+ "END; \n");

		triggers.put("fkdelete_Category_id", "CREATE TRIGGER fkdelete_Category_id \n"
		+ "BEFORE DELETE ON Category \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from ProjectCategories WHERE CategoryId = OLD.ID; \n"
		+ "END; \n");
		
		// Covers every table that keeps a report template ID, including SchedulerReports, where
		// the column is named ReportID.
		triggers.put("fkdelete_ReportTemplates_id", "CREATE TRIGGER fkdelete_ReportTemplates_id \n"
		+ "BEFORE DELETE ON ReportTemplates \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from ReportTemplateProjects WHERE ReportTemplateID = OLD.ID; \n"
		+ "   DELETE from ReportTemplateOptions WHERE ReportTemplateID = OLD.ID; \n"
		+ "   DELETE from ReportTemplateHeaderFooter WHERE ReportTemplateID = OLD.ID; \n"
		+ "   DELETE from ReportTemplateEmails WHERE ReportTemplateID = OLD.ID; \n"
		+ "   DELETE from ReportTemplateFTPProfiles WHERE ReportTemplateID = OLD.ID; \n"
		+ "   DELETE from GenerateAfterUpdate WHERE TemplateID = OLD.ID; \n"
		+ "   DELETE from SchedulerReports WHERE ReportID = OLD.ID; \n"		
		+ "END; \n");


		// Clears both link tables that refer to an FTP profile: the report-template links and the
		// project links.
		triggers.put("fkdelete_FTPProfiles_id", "CREATE TRIGGER fkdelete_FTPProfiles_id \n"
		+ "BEFORE DELETE ON FTPProfiles \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from ReportTemplateFTPProfiles WHERE FTPProfileID = OLD.ID; \n"		
		+ "   DELETE from ProjectFTPs WHERE FTPID = OLD.ID; \n"
		+ "END; \n");

		triggers.put("fkdelete_Emails_id", "CREATE TRIGGER fkdelete_Emails_id \n"
		+ "BEFORE DELETE ON Emails \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from ReportTemplateEmails WHERE EmailID = OLD.ID; \n"		
		+ "END; \n");
		

		triggers.put("fkdelete_HeaderFooter_id", "CREATE TRIGGER fkdelete_HeaderFooter_id \n"
		+ "BEFORE DELETE ON HeaderFooter \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from HeaderFooterOptions WHERE HeaderFooterID = OLD.ID; \n"		
		+ "   DELETE from ReportTemplateHeaderFooter WHERE HeaderFooterID = OLD.ID; \n"
		+ "END; \n");

		triggers.put("fkdelete_LinkPagesTemplate_id", "CREATE TRIGGER fkdelete_LinkPagesTemplate_id \n"
		+ "BEFORE DELETE ON LinkPagesTemplate \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from LinkPagesTemplateOptions WHERE TemplateID = OLD.ID; \n"
		+ "END; \n");

		triggers.put("fkdelete_LinkPagesHTMLTemplate_id", "CREATE TRIGGER fkdelete_LinkPagesHTMLTemplate_id \n"
		+ "BEFORE DELETE ON LinkPagesHTMLTemplate \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from LinkPagesHTMLTemplateOptions WHERE TemplateID = OLD.ID; \n"
		+ "END; \n");
		
		// Stored in the trigger map, so it is returned by getTriggerStatements and
		// getTriggerNames.
		triggers.put("fkdelete_ProxiesCategories_id", "CREATE TRIGGER fkdelete_ProxiesCategories_id \n"
		+ "BEFORE DELETE ON ProxiesCategories \n"
		+ "FOR EACH ROW BEGIN \n"
		+ "   DELETE from ProxiesCategoriesProxies WHERE CategoryID = OLD.ID; \n"
		+ "END; \n");
		
		
	}
	
	/**
	 * construct the indexes
	 */
	private void initIndexes() {
		// Holds one entry, idx_date, which is listed by the UserLogger table entry.
		indexes = new Hashtable();
		
		indexes.put("idx_date", "CREATE INDEX idx_date ON UserLogger ( Date ); \n"); 
	}
	
	/**
	 * Returns one CREATE TABLE statement per map entry; the order follows Hashtable iteration, not
	 * the order of the put calls, so callers must not expect any particular table order.
	 */
	public ArrayList getCreateStatements() {
		// tables is set in the constructor, so the null branch only returns null if that never
		// happened.
		Collection c = tables == null ? null : tables.values();
		if (c == null) {
			return null;
		}
		ArrayList statementList = new ArrayList();
		
		Iterator it = c.iterator();
		while (it.hasNext()) {
			SchemaEntry e = (SchemaEntry) it.next();
			
			statementList.add(e.getCreateStatement());
		}
		return statementList;
	}
	
	/**
	 * Returns the live values view of the map rather than a copy, so removing from it removes
	 * triggers from the schema itself.
	 */
	public Collection getTriggerStatements() {
		return triggers.values();
	}
	
	/**
	 * Same as for triggers: a live view of the index map, not a copy.
	 */
	public Collection getIndexStatements() {
		return indexes.values();
	}
	
	/**
	 * Flattens the seed inserts of every table into one array. Within a table, rows keep their
	 * array order, but tables come in Hashtable iteration order. With the given entries, this
	 * yields 24 rows plus one per default group right.
	 */
	public String[] getAllInsertStatements() {
		Collection c = tables == null ? null : tables.values();
		if (c == null) {
			return null;
		}
		ArrayList insertList = new ArrayList();
		
		Iterator it = c.iterator();
		while (it.hasNext()) {
			SchemaEntry e = (SchemaEntry) it.next();
			// Hashtable never holds null values, so this skip never actually triggers for entries
			// put in here.
			if (e == null) {
				continue;
			}
			// Entries built with the three-argument constructor may return null here; they add
			// nothing.
			String[] inserts = e.getInserts();
			if (inserts != null) {
				for (int j = 0; j < inserts.length; j++) {
					insertList.add(inserts[j]);
				}
			}
		}
						
		// Returns an empty array, not null, when no table has inserts.
		String[] inserts = (String[]) insertList.toArray(new String[insertList.size()]);
		return inserts;
	}
	
	/**
	 * Uses the mode argument, not the stored field, so the URL can differ from the mode the
	 * instance was built with. Element 0 is the driver name and element 1 is the connection URL.
	 */
	public String[] getConnectionParams(int mode) {
		return new String[] {
			DatabaseQueries.getDriverName(),
			DatabaseQueries.getConnectionUrl(mode)
		};
	}
	public String getDatabaseName() {
		return DatabaseQueries.getDatabaseName();
	}
	/**
	 * Looks up by the key given to tables.put, which is not always the same as the name inside the
	 * CREATE statement; an unknown key gives null.
	 */
	public String getCreateTableSql(String tableName) {
		if (tableName == null) {
			return null; 
		}
		// The earlier null check is required because Hashtable.get throws NullPointerException for
		// a null key.
		SchemaEntry entry = (SchemaEntry) tables.get(tableName);
		return entry == null ? null : entry.getCreateStatement();
	}
	/**
	 * Returns the full CREATE INDEX text, or null if there is no such index.
	 */
	public String getIndexSql(String indexName) {
		if (indexName == null) {
			return null;
		}
		return (String) indexes.get(indexName);
	}
	public String getTriggerSql(String triggerName) {
		if (triggerName == null) {
			return null;
		}
		return (String) triggers.get(triggerName);
	}
	/**
	 * These are live key views of the maps, in Hashtable order.
	 */
	public Set getTableNames() {
		return tables.keySet();
	}
	public Set getTriggerNames() {
		return triggers.keySet();
	}
	public Set getIndexNames() {
		return indexes.keySet();
	}
	
	/**
	 * Returns whatever index names the entry was built with, which is null for most tables here.
	 */
	public String[] getTableIndexNames(String tableName) {
		if (tableName == null) {
			return null;
		}
		SchemaEntry entry = (SchemaEntry) tables.get(tableName);
		return entry == null ? null : entry.getIndexNames();
	}
	
	public String[] getTableTriggerNames(String tableName) {
		if (tableName == null) {
			return null;
		}
		SchemaEntry entry = (SchemaEntry) tables.get(tableName);
		return entry == null ? null : entry.getTriggerNames();
	}
	
	/**
	 * Returns the table's own seed inserts, the same arrays that getAllInsertStatements flattens.
	 */
	public String[] getTableInserts(String tableName) {
		if (tableName == null) {
			return null;
		}
		SchemaEntry entry = (SchemaEntry) tables.get(tableName);
		return entry == null ? null : entry.getInserts();		
	}
	
	public String[] getTableSeedRows(String tableName) {
		if (tableName == null) {
			return null;
		}
		SchemaEntry e = (SchemaEntry) tables.get(tableName);
		return e == null ? null : e.getSeedRows();
	}
	/** The rows a new application database starts with: the inserts of its tables. */
	public String[] getSeedStatements() {
		// Delegates entirely, so it has the same cross-table ordering as getAllInsertStatements.
		return getAllInsertStatements();
	}

	/** The schema's version: the callers pass the database version as the mode (see Server). */
	public int getSchemaVersion() {
		// Returns the same field as getMode; nothing else sets it after construction.
		return mode;
	}

	public int getMode() {
		return mode;
	}

}
