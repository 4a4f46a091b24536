/*
 * Rebuilds a project's SQLite databases and the application's preferences database by dumping
 * their rows as INSERT statements and replaying them into freshly created files.
 * writeSelectCommandsWithExtras writes sqlite shell command files (".mode insert" plus a select
 * per table). The inherited execSqliteScript runs these against the old database, and
 * executeSqlFile creates a new database from a SchemaInfo and executes the resulting statement
 * file line by line. splitEncodedStatement URL-decodes one column of certain INSERTs and binds it
 * through a %q placeholder. Progress goes to the inherited progressDialog through reportProgress,
 * and convertWithProgress runs convertProject on a background task behind a modal dialog.
 */
package com.evdevel.linkmanager.db;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.DbMigration;
import com.evdevel.db.schema.SchemaInfo;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.schema.DatabaseSchema;
import com.evdevel.linkmanager.db.schema.LinkDatabaseSchema;
import com.evdevel.linkmanager.db.schema.LinkManagerSchema;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class SqliteMigrator extends DbMigration
{
	/**
	 * Lazily created by getInstance and shared by every caller afterwards.
	 */
	private static SqliteMigrator instance;
	
	private static final String SQLITE_TYPE = "sqlite";
	/**
	 * INSERT statements that start with one of these prefixes carry a URL-encoded column, which
	 * splitEncodedStatement decodes before execution.
	 */
	private static final String[] INSERT_PREFIXES;
	/**
	 * Marks the first quoted value that follows a comma, which is taken to be the encoded column.
	 */
	private static final String ENCODED_COLUMN_START = ",'";
	private static final String QUOTE = "'";
	
	static 
	{
		INSERT_PREFIXES = new String[5];
		INSERT_PREFIXES[0] = "INSERT INTO LinkText ";
		INSERT_PREFIXES[1] = "INSERT INTO GatheredReferrerURL ";
		INSERT_PREFIXES[2] = "INSERT INTO ReferrerURL ";
		INSERT_PREFIXES[3] = "INSERT INTO TargetURL ";
		INSERT_PREFIXES[4] = "INSERT INTO GlobalPreferences ";
	}

	public static SqliteMigrator getInstance()
	{
		// Lazy creation without synchronization; the first call builds the instance, and later
		// calls return that same object.
		if ( instance == null )
			instance = new SqliteMigrator();
		
		return instance;
	}

	SqliteMigrator()
	{
		super(AbstractApplication.getInstance().getBaseBundleName());
	}

	/**
	 * Runs the whole project conversion in a fixed order: it writes three command files, runs them
	 * against the old databases, builds the new databases in the temp folder, and then copies them
	 * into the project folder. On any failure it shows a message, logs, and returns false at once,
	 * which leaves the temp files in place.
	 */
	private boolean convertProject(final String projectName, final String currentDbName, ArrayList previousDbs)
	{
		AbstractApplication.log(Level.INFO, "Start converting project '" + projectName + "' to SQLIte v3.");
		
		// Work happens under tmp/<project>, while the source databases are read from
		// data/<project>.
		final String prjTmpFolder = Application.GetApplicationFolder() + File.separator + "tmp" + File.separator +
			projectName;
		final String prjFolder = Application.GetApplicationFolder() + File.separator + "data" + File.separator +
			projectName;

		// delete project temp folder
		File prjTmpFolderFile = new File(prjTmpFolder);
		// File.delete removes a directory only when it is empty; mkdirs below then makes sure the
		// folder exists.
		if (prjTmpFolderFile.exists())
			prjTmpFolderFile.delete();

		// create project temp folder
		new File(prjTmpFolder).mkdirs();

		// Command files: db.in holds the per-month tables, dbmove.in the tables moved into the
		// preferences database, and prj.in the preferences tables.
		final String Dbin = prjTmpFolder + File.separator + "db.in";
		final String DBMOVEin = prjTmpFolder + File.separator + "dbmove.in";
		final String PRJin = prjTmpFolder + File.separator + "prj.in";
		final String PRJsql = prjTmpFolder + File.separator + "prj.sql";
		
		// tables to insert from current month Db
		final String[] projectTables = new String[]{"LinkText", "TargetToReferrer", "BackLink", "SearchEngineLinksInTime"};
		
		// write sqlite commands file for current month db
		try
		{
			writeSelectCommands(projectTables, Dbin, Message.Arg(Application.getResources(), "project.db"));
			AbstractApplication.log(Level.INFO, "Generated database SQLite commands for project '" + projectName + 
				"' current month database");
		} catch (IOException e1)
		{
			showError("failed.gen.sqlite.commands", "project.db");
			AbstractApplication.log(Level.INFO, "Failed to generate database SQLite commands when converting project '" +
                          projectName + "' current month database: ", e1);
			return false;
		}

		// tables to move to prj.prefs
		final String[] dbMoveTables = new String[]{	"GatheredReferrerDomain","GatheredReferrerURL", "ReferrerURL", 
					"TargetDomain","GatheredReferrerToTarget", "TargetURL","DomainAlias",
					"ProspectReferrerURL","ReciprocalLink"};
		// Extra expressions are appended to the select list so the generated INSERTs carry
		// trailing constant values; for example, GatheredReferrerURL rows gain ", -1, -1" and
		// TargetURL rows gain ", 0".
		Hashtable customCommands = new Hashtable();
		customCommands.put("GatheredReferrerDomain", "-1, -1");
		customCommands.put("GatheredReferrerURL", "-1, -1");
		customCommands.put("TargetURL", "0");
		
		// write sqlite commands file for current month db moved tables
		try
		{
			writeSelectCommandsWithExtras(dbMoveTables, DBMOVEin, customCommands, "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Generated database SQLite commands (for tables to move) for project '" + projectName + 
				"' current month database");
		} catch (IOException e1)
		{
			showError("failed.gen.sqlite.commands", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to generate database SQLite commands (for tables to move) when converting project '" +
                          projectName + "' current month database: ", e1);
			
			return false;
		}

		// preferences database tables
		final String[] prjTables = new String[] {"ProjectPreferences", "Template",	"TemplateSearchEngines",
			"TemplateSearchEnginesOptions",	"TemplateKeywords", "ImportFiles", "SearchEngine",	"Scheduler",
			"SchedulerOptions", "IndexAliases","UpdateHistory","VersionInfo","Filter", "TemplateOptions", 
			"UpdatedURLs", "OutBoundLinkPages"}; 
		
		// write sqlite commands file for preferences database
		try
		{
			writeSelectCommands(prjTables, PRJin, "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Generated database SQLite commands when converting project '" + projectName + 
				"' preferences database");
		} catch (IOException e1)
		{
			showError("failed.gen.sqlite.commands", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to generate database SQLite commands when converting project '" +
                          projectName + "' preferences database: ", e1);
			
			return false;
		}

		// execute commands file for current month db
		try
		{
			// The current month database is scripted twice, first with db.in and then with
			// dbmove.in, so its moved tables are dumped as well.
			execSqliteScript(prjFolder + File.separator + currentDbName, Dbin, "project.db");
			AbstractApplication.log(Level.INFO, "Generated SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' ");
		} catch (IOException e2)
		{
			showError("failed.gen.sqlite.statements", "project.db");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName +
                          "' current month database '" + currentDbName + "': ", e2);
			
			return false;
		} catch (ConfigurationException e2)
		{
			showMessage("failed.locate.sqlite.module");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName +
                          "' current month database '" + currentDbName + "': ", e2);
			
			return false;
		}
		
		int prevDbNo = 0;

		// execute commands file for the tables to move from current month db
		try
		{
			execSqliteScript(prjFolder + File.separator + currentDbName, DBMOVEin, "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Generated SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' ");
		} catch (IOException e2)
		{
			showError("failed.gen.sqlite.statements", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' " , e2);

			return false;
		} catch (ConfigurationException e2)
		{
			showMessage("failed.locate.sqlite.module");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' " , e2);
			
			return false;
		}

		// execute commands file for previous months db's and generate sql file
		while ((previousDbs != null) && (prevDbNo < previousDbs.size()))
		{
			final String previousMonthDbName = (String) previousDbs.get(prevDbNo);

			try
			{
				execSqliteScript(prjFolder + File.separator + previousMonthDbName, Dbin, "project.db");
				AbstractApplication.log(Level.INFO, "Generated SQL statements when converting project '" + projectName + 
					"' previous month database '" + previousMonthDbName + "' ");
			} catch (IOException e2)
			{
				showError("failed.gen.sqlite.statements", "project.db");
				AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName +
	                        "' previous month database '" + previousMonthDbName + "': ", e2);
				
				return false;
			} catch (ConfigurationException e2)
			{
				showMessage("failed.locate.sqlite.module");
				AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName +
        	                "' previous month database '" + previousMonthDbName + "': ", e2);
				
				return false;
			}
			
			prevDbNo++;
		}

		// execute commands file for preferences db
		try
		{
			// The preferences script runs against data/<project>/project.db, not against a month
			// database.
			execSqliteScript(prjFolder + File.separator + "project.db", PRJin, "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Generated SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' ");
		} catch (IOException e2)
		{
			showError("failed.gen.sqlite.statements", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' " , e2);
			
			return false;
		} catch (ConfigurationException e2)
		{
			showMessage("failed.locate.sqlite.module");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' " , e2);

			return false;
		}

		// One LinkDatabaseSchema serves the current month and every previous month, so they all
		// get the same tables, triggers and indexes.
		LinkDatabaseSchema schemaInfoLinkDb = LinkDatabaseSchema.getInstance(-1);
		int prevMonthsDb = 0;

		try
		{
			// execute sql statements for current month db
			String dbName = prjTmpFolder + File.separator + currentDbName;
			String sqlFile = prjTmpFolder + File.separator + currentDbName + ".sql";

			// The new database is created in the temp folder under the source database's name and
			// is filled from "<name>.sql".
			executeSqlFile(dbName, schemaInfoLinkDb, sqlFile, "project.db");

			AbstractApplication.log(Level.INFO, "Executed SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "' "); 
		} catch (FileNotFoundException e3)
		{
			showError("failed.exec.sqlite.statements", "project.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "': ", e3);

			return false;
		} catch (IOException e3)
		{
			showError("failed.exec.sqlite.statements", "project.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "': ", e3);
			
			return false;
		} catch (SQLite.Exception e3)
		{
			showError("failed.exec.sqlite.statements", "project.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting project '" + projectName + 
				"' current month database '" + currentDbName + "': ", e3);

			return false;
		}
		
		while ((previousDbs != null) && (prevMonthsDb < previousDbs.size()))
		{
			String prevDbName = (String) previousDbs.get(prevMonthsDb);

			try
			{
				// execute sql statements for previous months db
				String dbName = prjTmpFolder + File.separator + prevDbName;
				String sqlFile = prjTmpFolder + File.separator + prevDbName + ".sql";
				executeSqlFile(dbName, schemaInfoLinkDb, sqlFile, "project.db");
				AbstractApplication.log(Level.INFO, "Executed SQL statements when converting '" + projectName + "' previous month database '"
						+ prevDbName + "' ");
			} catch (FileNotFoundException e3)
			{
				showError("failed.exec.sqlite.statements", "project.db");
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting '" + projectName + 
					"' previous month database '" + prevDbName + "': ", e3);

				return false;
			} catch (IOException e3)
			{
				showError("failed.exec.sqlite.statements", "project.db");
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting '" + projectName + 
					"' previous month database '" + prevDbName + "': ", e3);
				
				return false;
			} catch (SQLite.Exception e3)
			{
				showError("failed.exec.sqlite.statements", "project.db");
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting '" + projectName + 
					"' previous month database '" + prevDbName + "': ", e3);

				return false;
			}
			
			prevMonthsDb++;
		}
		
		// The preferences database gets a different schema and is rebuilt as
		// tmp/<project>/project.db from prj.sql.
		DatabaseSchema schemaInfo = DatabaseSchema.getInstance(-1, Application.getResources());

		try
		{
			// execute sql statements for preferences database
			executeSqlFile(prjTmpFolder + File.separator + "project.db", schemaInfo, 
				PRJsql, "prj.prefs.db");
	
			AbstractApplication.log(Level.INFO, "Executed SQL statements when converting '" + projectName + 
				"' current month database '" + currentDbName + "' ");
		} catch (FileNotFoundException e3)
		{
			showError("failed.exec.sqlite.statements", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting '" + projectName + 
				"' current month database '" + currentDbName + "': ", e3);
			
			return false;
		} catch (IOException e3)
		{
			showError("failed.exec.sqlite.statements", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting '" + projectName + 
				"' current month database '" + currentDbName + "': ", e3);

			return false;
		} catch (SQLite.Exception e3)
		{
			showError("failed.exec.sqlite.statements", "prj.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting '" + projectName + 
				"' current month database '" + currentDbName + "': ", e3);

			return false;
		}
		
		// move databases to project's folder
		copyProjectFiles(prjFolder, prjTmpFolder, currentDbName, previousDbs);

		// True only after every dump and rebuild has succeeded and copyProjectFiles has run.
		return true;
	}
	
	public boolean convertWithProgress(final String projectName, final String currentDbName, final ArrayList previousDbs)
		throws ConfigurationException
	{
		// Sets the dialog's maximum to three steps per database; for example, two previous
		// databases give 3 * (2 + 2) = 12.
		stepCount = 3 * (2 + ((previousDbs == null) ? 0 : previousDbs.size()));
		progressCount = 0;
		progressDialog.setProgress(0);
		progressDialog.SetMaxProgress(stepCount);
		progressDialog.setModal(true);
		
		// Runs convertProject off the calling thread and keeps its result for the caller.
		class ConversionRunner extends BackgroundTask
		{
			boolean succeeded;
			
			boolean isSucceeded()
			{
				return succeeded;
			}
			
			@Override
			public void run()
			{
				// The outcome is stored before the dialog is closed, so it is set by the time
				// setVisible(true) returns.
				succeeded = convertProject(projectName, currentDbName, previousDbs);
				{
					// Dialog changes are posted to the Swing event thread, which is where the
					// dialog's updates are made.
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run()
						{
							// Fills the bar to its maximum even if the conversion stopped early,
							// so a failure also ends on a full bar.
							progressDialog.setProgress(stepCount);
			   				try 
							{
								// This half-second pause runs on the event thread and keeps the
								// full bar on screen before the dialog hides.
								Thread.sleep(500);
							} catch (InterruptedException e) {}
			   				progressDialog.setVisible(false);
						}
			   		});
				}
			}
		};
		
		ConversionRunner runner = new ConversionRunner();
		runner.start();
		// The dialog is modal, so this call blocks until the posted Runnable hides it.
		progressDialog.setVisible(true);
		
		// Read only after the modal dialog has closed, which happens after convertProject has
		// returned.
		return runner.isSucceeded();
	}
	
	public boolean convertApplication()
	{
		// The old file is data/application.db; the new one is built as tmp/application.db and then
		// copied over it.
		final String appFolder = Application.GetApplicationFolder() + File.separator + "data";
		final String appFile = appFolder + File.separator + "application.db";
		final String tempFolder = Application.GetApplicationFolder() + File.separator + "tmp";

		final String appIn = tempFolder + File.separator + "app.in";
		final String appSql = tempFolder + File.separator + "app.sql";
		
		final String newAppFile =  tempFolder + File.separator + "application.db";
		
		LinkManagerSchema schemaInfo = LinkManagerSchema.getInstance(-1, Application.getResources());
		String tables[] = {"GlobalPreferences","Project","SchedulerInfo", "EmailSentInfo","VersionInfo"};
		
		// Uses the tmp folder itself, not a per-project subfolder, and creates it only if missing.
		if (!(new File(tempFolder).exists()))
		{
			new File(tempFolder).mkdir();
		}
			
		// sqlite commands generation
		try 
		{
			writeSelectCommands(tables, appIn, "app.prefs.db");
		} catch (IOException e1) 
		{
			showError("failed.gen.sqlite.commands", "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to generate SQLite commands when converting application's preferences database: ", e1);

			return false;
		}
		
		// sqlite statements generation
		try 
		{
			// The application.db file in the data folder is the source of the dump.
			execSqliteScript(appFile, appIn, "app.prefs.db");
		} catch (IOException e1) 
		{
			showError("failed.gen.sqlite.statements", "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting application's preferences database: ", e1);
			
			return false;
		} catch (ConfigurationException e1) 
		{
			showMessage("failed.locate.sqlite.module");
			AbstractApplication.log(Level.INFO, "Failed to generate SQL statements when converting application's preferences database: ", e1);
				
			return false;
		} 

		// sql statements execution
		try 
		{
			// Builds the new database in tmp from app.sql, using LinkManagerSchema for the tables,
			// triggers and indexes.
			executeSqlFile(newAppFile, schemaInfo, appSql, "app.prefs.db");
		} catch (FileNotFoundException e) 
		{
			showError("failed.exec.sqlite.statements", "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting application's preferences database: ", e);

			return false;
		} catch (IOException e) 
		{
			showError("failed.exec.sqlite.statements", "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting application's preferences database: ", e);

			return false;
		} catch (SQLite.Exception e) 
		{
			showError("failed.exec.sqlite.statements", "app.prefs.db");
			AbstractApplication.log(Level.INFO, "Failed to execute SQL statements when converting application's preferences database: ", e);

			return false;
		}
		
		// Failing to remove the command or statement file is only logged and does not stop the
		// conversion.
		if (!new File(appIn).delete())
		{
			AbstractApplication.log(Level.INFO, "Failed to delete SQLite batch command file '" + appIn + "' when converting application's preferences database.");
		}
			
		if (!new File(appSql).delete())
		{
			AbstractApplication.log(Level.INFO, "Failed to delete SQL statements file '" + appSql + "' when converting application's preferences database.");
		}
			
		// The old database is deleted before the copy, so a failed copy leaves the only new
		// database in tmp, which is kept because deleteDirectory runs only on success.
		if (!new File(appFile).delete())
		{
			showMessage("failed.delete.old.app.db");
			AbstractApplication.log(Level.INFO, "Failed to delete old '" + appFile + "' file when converting application's preferences database");
			
			return false;
		}
		
		try
		{
			File copied = new File(appFolder + File.separator + "application.db");
			FileUtils.copyFile(new File(tempFolder + File.separator + "application.db"), copied);
			// Checks that the target file exists after copying, in addition to catching
			// IOException.
			if (!copied.exists())
			{
				AbstractApplication.log(Level.INFO, "Failed to copy 'application.db' to project folder '" + appFolder + "' ");
			
				return false;
			}
			else
			{
				AbstractApplication.log(Level.INFO, "Copied 'application.db' to project folder '" + appFolder + "' ");
			}
		} catch (IOException e)
		{
			showErrorArgs("failed.copy.new.app.db", new String[]{"application.db", appFolder});
			AbstractApplication.log(Level.INFO, "Failed to copy 'application.db' to project folder '" + appFolder + "': ", e);

			return false;
		}
		
		// Removes the whole tmp folder, which also holds the tmp/<project> folders used by
		// convertProject.
		FileUtils.deleteDirectory(new File(tempFolder));
		
		return true;
	}

	private void writeSelectCommands(String[] tables, String fileName, String label)
    	throws IOException
	{
		// Same command file, with no extra select columns.
		writeSelectCommandsWithExtras(tables, fileName, null, label);
	}

    private void writeSelectCommandsWithExtras(String[] tables, String fileName, Hashtable extras, String label)
    	throws IOException
    {
        // Opens the file with append off, so any earlier command file of the same name is
        // overwritten.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, false)));
        
        for (int i = 0; i < tables.length; i++)
        {
        	// The sqlite shell directive ".mode insert <table>" makes the following select print
        	// each row as an "INSERT INTO <table> ..." statement; those are the statements later
        	// replayed and matched against INSERT_PREFIXES.
        	writer.write(".mode insert " + tables[i] + "\r\n");
        	String extraColumn = extras != null ? (String) extras.get(tables[i]) : null;
    		// For a table with an extra, for example TargetURL, this writes "select *, 0 from
    		// TargetURL;".
    		writer.write("select *" + (extraColumn != null ? (", " + extraColumn) : "") + " from " + tables[i] + ";" + "\r\n");
        }
        
        writer.close();
        
        // Counts as one progress step per command file, once it is written and closed.
        reportProgress("gen.sqlite.commands", label);
    }
    
    private String executeSqlFile(String dbFileName, SchemaInfo schemaInfo, String sqlFileName, String label) 
		throws IOException, SQLite.Exception, FileNotFoundException, IOException
	{
		// Creates a new database from the schema and then replays the statement file into it in
		// batches of up to 1000 statements per transaction; a failing statement is logged and its
		// exception rethrown. Returns the database path.
		Database sqlite = new Database();
		
		String dbName = dbFileName;
		// Any existing file at this path is deleted first, so the schema statements always run
		// against an empty database.
		File f = new File(dbName);
		
		// delete if exists
		f.delete();
		
		// create new database file
		sqlite.open(dbName, 0666);
		try
		{
		
		// Create, trigger and index statements run in a single transaction, in that order, and a
		// null collection is skipped.
		sqlite.exec("begin; ", null);
		
		Collection statements = schemaInfo.getCreateStatements();
		
		if (statements != null)
		{
			for ( Iterator it = statements.iterator(); it.hasNext();)
			{
				String sql = (String) it.next();
				sqlite.exec(sql, null);
			}
		}

		statements = schemaInfo.getTriggerStatements();
		
		if (statements != null)
		{
			for ( Iterator it = statements.iterator(); it.hasNext();)
			{
				String sql = (String) it.next();
				sqlite.exec(sql, null);
			}
		}

		statements = schemaInfo.getIndexStatements();
		
		if (statements != null)
		{
			for ( Iterator it = statements.iterator(); it.hasNext();)
			{
				String sql = (String) it.next();
				sqlite.exec(sql, null);
			}
		}
		
		sqlite.exec("commit; ", null);
		
		// execute sql commands
		String line = null;
	    File sql = new File(sqlFileName);
		FileReader fr = new FileReader(sql);
		LineNumberReader lr = new LineNumberReader(fr);
		
		// Counts every statement that executes, so the batch commits below are spaced by count.
		int statementCount = 0;
		
		sqlite.exec("begin; ", null);

		while( (line = lr.readLine()) != null)
	   	{
			try
			{
				// Lines that need no decoding come back unchanged in element 0, which the
				// comparison below detects so the line runs as is.
				String[] stmtSplit = splitEncodedStatement(line);
				if (stmtSplit[0].compareToIgnoreCase(line) == 0)
					sqlite.exec(line, null);
				else
					sqlite.exec(stmtSplit[0], null, 
						new String[]{stmtSplit[1]});
				
				statementCount++;
				
				// Commits and reopens the transaction every 1000 statements; for example, 2500
				// lines commit after statements 1000 and 2000, and the last 500 are committed
				// after the loop.
				if (statementCount % 1000 == 0)
				{
					sqlite.exec("commit; ", null);
					sqlite.exec("begin; ", null);
				}
			}
			catch (SQLite.Exception se) 
			{
				// log the failing statement, release resources and rethrow
				AbstractApplication.log(Level.INFO, "Failed to execute SQL statement '" + line + "' when converting database.");
				
				// Closes the database and the reader before rethrowing, so the failing statement
				// is logged and the file handles are released.
				sqlite.close();
				lr.close();
				
				throw se;
			}
	   	}

		sqlite.exec("commit; ", null);
		lr.close();
		}
		finally
		{
		sqlite.close();
		}
		
		// Counts as one progress step only when the whole file has been replayed.
		reportProgress("exec.sqlite.statements", label);
		
		return dbName;
	}
    
    /**
     * Splits an INSERT for one of the prefixed tables into a statement with %q in place of its
     * first quoted value after a comma, plus that value URL-decoded. For example, "INSERT INTO
     * LinkText VALUES(3,'a%20b',1);" becomes "INSERT INTO LinkText VALUES(3,'%q',1);" and "a b".
     * When no prefix matches, or either quote is missing, it returns {stmt, null}.
     */
    private String[] splitEncodedStatement(String stmt)
    {
    	int match = -1;
    	for (int i = 0; i < INSERT_PREFIXES.length; i++)
    	{
    		// Matching is case-sensitive and includes the trailing space of each prefix.
    		if (stmt.startsWith(INSERT_PREFIXES[i]))
    		{
    			match = i;
    			break;
    		}
    	}
    	if (match == -1)
    		return new String[]{stmt, null};
    	
    	int encodedStart = stmt.indexOf(ENCODED_COLUMN_START);
    	if (encodedStart == -1)
    	{
    		AbstractApplication.log(Level.INFO, "Failed to detect encoded column start sequence for statement : \"" + stmt + "\".");
        	return new String[]{stmt, null};
    	}
    	encodedStart += ENCODED_COLUMN_START.length();
    	// The encoded value ends at the next single quote after its start.
    	int encodedEnd = stmt.indexOf(QUOTE, encodedStart);
    	if (encodedEnd == -1)
    	{
    		AbstractApplication.log(Level.INFO, "Failed to detect encoded column end sequence for statement : \"" + stmt + "\".");
        	return new String[]{stmt, null};
    	}
    	
    	// The surrounding quotes stay in the statement, so only the value between them is
    	// replaced.
    	String formattedStmt = stmt.substring(0, encodedStart) + "%q" + stmt.substring(encodedEnd);
    	String encodedColumn = stmt.substring(encodedStart, encodedEnd);
    	String decodedColumn = null;
    	try
    	{
    		// URLDecoder turns "+" into a space and "%xx" sequences into bytes read as UTF-8.
    		decodedColumn = URLDecoder.decode(encodedColumn, "UTF8");
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		AbstractApplication.log(Level.INFO, "Failed to decode \"UTF8\" encoded column in statement: \"" + stmt +"\".", e);
    	}
    	return new String[]{formattedStmt, decodedColumn};
    }
    
	@Override
	protected String getExecutable()
	{
		// Names the executable kind for DbMigration; this class returns the constant "sqlite".
		return SQLITE_TYPE;
	}
	
	@Override
	protected ClassLoader getClassLoader()
	{
		// Gives DbMigration the class loader that loaded Application.
		return Application.class.getClassLoader();
	}
}
