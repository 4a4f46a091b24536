/*
 * Opens a per-project SQLite database folder under a base path, building the schema when the
 * database file is absent and checking, and if needed upgrading, it when present. open chooses
 * between createSchema and validateSchema, both of which depend on the static DbSchema installed
 * through setSchema. validateSchema reads the stored version through readVersion, lists the live
 * schema from sqlite_master, and passes the difference to the upgrade tool when the stored version
 * is older. close resets the open, invalid-file and old-schema flags. acquireLock and releaseLock
 * guard a lock file inside the database folder, and static counters are logged whenever a lock
 * step fails.
 */
package com.evdevel.db;

import SQLite.Database;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.schema.DbSchema;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaComparator;
import com.evdevel.db.schema.SchemaDiff;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

abstract class AbstractProjectDb extends DateAwareDatabase implements DatabaseOperation
{
	/**
	 * Shared by every instance and set once through setSchema; while it is null, validateSchema
	 * fails before reading anything.
	 */
	private static DbSchema schemaDefinition;
	
	/**
	 * Process-wide counts of successful lock acquisitions and releases, reported only by
	 * logLockStats when a lock operation fails.
	 */
	private static int lockAcquireCount = 0;
	private static int lockReleaseCount = 0;
	
	/**
	 * The stream has to stay open while the lock is held, because closing its channel also
	 * releases the lock.
	 */
	private FileLock fileLock = null;
	private FileOutputStream lockStream = null;
	
	protected AbstractProjectDb(String tableNamePrefix, String dbSuffix)
	{
		super(tableNamePrefix, dbSuffix);
	}
	
	protected AbstractProjectDb(
	        String tableNamePrefix, String internalSuffix, String backupSuffix)
	{
		super(tableNamePrefix, internalSuffix, backupSuffix);
	}
	
	public void open(boolean constructDb, String basePath) 
	throws ConfigurationException
	{
		// Opens with schema validation enabled.
		open(constructDb, basePath, false);
	}
	
	/** Opens the database in its base folder (see open). */
	public void initialize(boolean create) throws ConfigurationException
	{
		open(create, getBasePath());
	}

	// Allows opening a db while skipping schema validation.
	public synchronized void open(boolean constructDb, String basePath,
			boolean skipValidation) 
	throws ConfigurationException
	{
		// An already open instance is refused rather than having its live connection replaced.
		if (dbOpen)//db already open
			throw new ConfigurationException(Message.Arg(AbstractApplication.getResourceBundle(),
				"error.proj.db.in.use"));
		
		AbstractApplication.log(
				Level.FINEST, "LIB version: " + Database.version());
		
		boolean construct = false;
		// basePath and dbName are joined with no separator added, so basePath must already end
		// with one.
		String path = basePath + dbName;
		
		File dbBasePath = new File(path);
		// A missing folder is created and the schema is built even when constructDb is false; the
		// constructDb check applies only when the folder exists but the database file inside it
		// does not.
		if (!dbBasePath.exists())// if the db folder does not exist, create it anyway
		{
			dbBasePath.mkdirs();
			construct = true;
		}
		else
		{
			construct = !new File(path + "/" + dbFileName).exists();
			
			if (!constructDb && construct)//overwrite is disabled
			{
				close();
				throw new ConfigurationException(Message.Arg(AbstractApplication.getResourceBundle(),
					"error.proj.db.file.missing")); 
			}
		}
		
		database = new Database();
		try 
		{
			connect(path);
			AbstractApplication.log(
					Level.FINEST, "Connected to project preferences DB");
			AbstractApplication.log(
					Level.FINEST, "DB version: " + database.dbversion());

			// A new file receives the full schema, while an existing one is version-checked and
			// possibly upgraded.
			if (construct)
				createSchema();
			else
				validateSchema(skipValidation);
			
			// The open flag is set only after the schema work succeeds, so any failure leaves the
			// instance closed.
			dbOpen = true;
		}
		catch (ConfigurationException exception)
		{
			close();
			throw exception;
		}
		catch (SQLite.Exception exception)
		{
			close();
			// The flag is set only when SQLite's message matches this exact text, and it selects
			// the error code thrown below: 0 for a file that is not a database, 8 for any other
			// SQLite failure.
			invalidDbFile = exception.getMessage().
			compareTo("file is encrypted or is not a database") == 0;

			AbstractApplication.logException(
					Level.INFO, Message.Arg(
							AbstractApplication.getResourceBundle(),
			                "error.proj.db.cannot.init",
			                dbName), exception);

			throw new ConfigurationException(Message.Arg(
					AbstractApplication.getResourceBundle(),
	                 "error.proj.db.cannot.init",
	                 dbName), invalidDbFile ? 0 : 8);
		}
	}
	
	/**
	 * Creates tables, indexes, triggers and the remaining schema statements
	 * in a single transaction.
	 */
	@Override
	protected void createSchema() throws SQLite.Exception
	{
		// Statements run in this order: tables, then indexes, then triggers, then those listed for
		// the current schema version, then drops, all between begin and commit. A null collection
		// or array is skipped, and a statement that throws stops the task before commit is
		// reached.
		AbstractProject.updateDatabaseStatic(this, 
				new DatabaseTask()
				{
					@Override
					public void execute() throws SQLite.Exception
					{
						executeStatement("begin; " );
						
						Collection tableCreateQueries = schemaDefinition.getCreateStatements();
						
						if (tableCreateQueries != null)
						{
							Iterator i = tableCreateQueries.iterator();
							while (i.hasNext())
								executeStatement((String) i.next());
						}
						
						Collection indexCreateQueries = schemaDefinition.getIndexStatements();
						if (indexCreateQueries != null)
						{
							Iterator i = indexCreateQueries.iterator();
							while (i.hasNext())
								executeStatement((String) i.next());
						}
						
						Collection triggerCreateQueries = schemaDefinition.getTriggerStatements();
						if (triggerCreateQueries != null)
						{
							Iterator i = triggerCreateQueries.iterator();
							while (i.hasNext())
								executeStatement((String) i.next());
						}
						
						String[] upgradeQueries = schemaDefinition.getStatementsForVersion(schemaDefinition.getVersion());
						if (upgradeQueries != null)
						{
							for (int i = 0; i < upgradeQueries.length; i++)
								executeStatement(upgradeQueries[i]);
						}
						
						String[] dropQueries = schemaDefinition.getDropStatements();
						if (dropQueries != null)
						{
							for (int i = 0; i < dropQueries.length; i++)
								executeStatement(dropQueries[i]);
						}
						
						executeStatement("commit; " );
					}
					
					@Override
					public String getTaskName()
					{
						return "CreatePrjDbSchemaUpdater";
					}
				});
	}
	
	/**
	 * The schema must be set even when validation is skipped. If the stored version is equal to
	 * the definition's version, nothing happens beyond reading the version and the live schema.
	 */
	protected void validateSchema(boolean skipValidation) 
	throws SQLite.Exception, ConfigurationException
	{
		if (schemaDefinition == null)
		{
			throw new SQLite.Exception(Message.Arg(AbstractApplication.getResourceBundle(),
			"error.db.schema.not.specified"));
		}
		
		if (skipValidation)
			return;
		
		int version = readVersion();
			
		// load the schema from the existing database
		final HashtableResultSet schemaRows = new HashtableResultSet(new int[] {0,1,2});
		ProjectDbReaderTask versionChecker =
			new ProjectDbReaderTask()
			{
				@Override
				public void runQuery() throws SQLite.Exception
				{
					// The sqlite_sequence table and the automatic indexes are created by SQLite
					// itself rather than by schema statements, so they are excluded from the
					// comparison.
					String query = "select type,name,sql from sqlite_master" +
						" where tbl_name!='sqlite_sequence' and" +
						" not (name like 'sqlite_autoindex_%');";
					query(query, schemaRows);
				}
				@Override
				public String getReaderName()
				{
					return "ProjectDbSchemaReader";
				}
			};
		
		AbstractProject.readProjectData(this, versionChecker);
		// Reader tasks report failure through getException instead of throwing, so the result must
		// be checked and rethrown here before the rows are used.
		SQLite.Exception exception = versionChecker.getException();
		if (exception != null)
			throw exception;

		// For example, a stored version of 5 against a definition version of 4 fails with code 2,
		// while a stored version of 3 against 4 leads to the upgrade below.
		if (version > schemaDefinition.getVersion())
			throw new ConfigurationException(
					"Unexpected project storage database version: " +
						version +
						". (A version <=" + 
						schemaDefinition.getVersion() +
						" is required)",
					2);
		
		if (version < schemaDefinition.getVersion())
		{
			// mark old schema detected
			oldSchemaDetected = true;
			
			// compare the two schemas
			SchemaDiff diff = 
				SchemaComparator.compare(
						schemaRows, schemaDefinition, true);
			
			// and attempt to upgrade
			upgradeTool = DbSchemaUpgradeTool.getInstance();
			// The upgrade receives the diff, the database name and the stored version, so it can
			// tell which version-specific statements are still outstanding.
			upgradeTool.upgrade(
					schemaDefinition, diff, this.dbName, version);
		}
	}
	
	/**
	 * Runs the schema's version query through a reader task and converts the first result with
	 * getIntResult; a query failure is rethrown.
	 */
	private int readVersion() throws SQLite.Exception
	{
		final ResultSet versionResult = new ResultSet();
		ProjectDbReaderTask versionChecker =
			new ProjectDbReaderTask()
			{
				@Override
				public void runQuery() throws SQLite.Exception
				{
					query(schemaDefinition.getVersionQuery ( ), versionResult);
				}
				@Override
				public String getReaderName()
				{
					return "ProjectVersionReader";
				}
			};
			
		AbstractProject.readProjectData(this, versionChecker);
		SQLite.Exception exception = versionChecker.getException();
		if (exception != null)
			throw exception;

		return getIntResult(versionResult);
	}
	
	@Override
	public synchronized boolean close()
	{
		// The flags are cleared before anything can fail, so even a failed close leaves the
		// instance marked as not open and not needing an upgrade.
		dbOpen = false;
		invalidDbFile = false;
		oldSchemaDetected = false;
		// The result is true only when this call actually closed the connection; the reference to
		// the database is dropped in every case.
		boolean result = false;
		if (database != null)
		{
			try
			{
				if (!closed)
				{
					database.close();				
					result = true;
				}		
			}
			catch (SQLite.Exception exception)
			{
				AbstractApplication.logException(
						Level.SEVERE, Message.Arg(
								AbstractApplication.getResourceBundle(),
				                "error.proj.db.cannot.close",
				                dbName), exception);
			}
			finally
			{
				database = null;
				closed = result;
			}
		}
		else
			closed = true;

		return result;
	}
	
	public boolean getCaseFlag()
	{
		// Returns the closed flag as last set by close.
		return closed;
	}
	@Override
	protected String getLockFilePath()
	{
		// The lock file sits inside the database folder, so it follows the same path-joining rule
		// as open.
		return getBasePath() + dbName + "/prj.lock";
	}

	@Override
	public void acquireLock(boolean wait) throws FileNotFoundException, IOException
	{
		File lockFile = new File(getLockFilePath());
		
		// The stream is reset first, so a failure while opening the stream leaves closeLockStream
		// with nothing to close.
		lockStream = null;
		
		try
		{
			lockStream = new FileOutputStream(lockFile); 
			// lock() blocks until the file lock is granted.
			fileLock = lockStream.getChannel().lock();
		}
		catch (OverlappingFileLockException exception)
		{
			// this process already holds the lock (as in AbstractDatabase.acquireLock)
			closeLockStream();
			return;
		}
		catch (ClosedChannelException exception)
		{
			closeLockStream();
			logLockStats();
			throw exception;
		}
		catch (IOException exception)
		{
			closeLockStream();
			logLockStats();
			throw exception;
		}
		
		// The counter is incremented only when a new lock is actually obtained.
		++lockAcquireCount;
	}
	
	@Override
	public void releaseLock() throws IOException
	{
		try
		{
			// The lock is released before the stream is closed; the counter is incremented only if
			// both steps succeed.
			if (fileLock != null)
				fileLock.release();
			
			if (lockStream != null)
				lockStream.close();			
		} 
		catch (IOException exception)
		{
			logLockStats();
			
			throw exception;
		}
		
		++lockReleaseCount;
	}
	
	/**
	 * Errors from close are ignored so that the original lock exception is the one that
	 * propagates.
	 */
	private void closeLockStream()
	{
		if (lockStream != null)
		{
			try
			{
				lockStream.close();
			}
			catch (IOException ignored)
			{
			}
			lockStream = null;
		}
	}
	
	private void logLockStats()
	{
		AbstractApplication.log(
				Level.FINE, 
				"Project preferences database file lock statistics:" +
				" acquired = " + lockAcquireCount +
				" released = " + lockReleaseCount);
	}

	// only the first schema set is kept
	public static void setSchema(DbSchema schema)
	{
		// The first non-null schema wins, and later calls are ignored.
		if (schemaDefinition == null)
			schemaDefinition = schema;
	}
	

	public static DbSchema getSchema()
	{
		return schemaDefinition;
	}

	@Override
	public boolean needsUpgrade()
	{
		// True after open found an older stored version; close resets it to false.
		return oldSchemaDetected;
	}

	@Override
	public boolean isTemporary() { return false; }
}
