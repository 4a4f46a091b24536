package com.evdevel.db.schema;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Upgrades a project database to the schema version of the program. Opening a database of an
 * older version records what it lacks (upgrade(schema, diff, dbName, version)); the upgrade
 * itself runs later under the project's migrate lock (upgrade(mode, projectDir, tmpDir)): the
 * file is copied to the tmp folder, the missing tables, indexes and triggers are created and the
 * new version is written, all in one transaction. A failed upgrade puts the copy back.
 */
public class DbSchemaUpgradeTool
{
	/** The project settings database file in a project's folder (see LocalDatabase). */
	private static final String PROJECT_DB_FILE = "project.db";

	private static DbSchemaUpgradeTool instance;

	private DbSchema schema;
	private SchemaDiff diff;
	private String dbName;
	private int oldVersion = -1;
	private File backup;

	public static synchronized DbSchemaUpgradeTool getInstance()
	{
		if (instance == null)
			instance = new DbSchemaUpgradeTool();
		return instance;
	}

	/** Records that the database dbName, of version oldVersion, lacks diff to be schema. */
	public synchronized void upgrade(DbSchema schema, SchemaDiff diff, String dbName, int oldVersion)
	{
		this.schema = schema;
		this.diff = diff;
		this.dbName = dbName;
		this.oldVersion = oldVersion;
	}

	public synchronized boolean isUpgradeNeeded()
	{
		return schema != null && oldVersion < schema.getVersion();
	}

	public int getOldVersion()
	{
		return oldVersion;
	}

	/** The version the database is upgraded to. */
	public int getVersion()
	{
		return schema == null ? -1 : schema.getVersion();
	}

	/**
	 * Runs the recorded upgrade on the database in projectDir (the file dbName, or the project
	 * settings database of the folder dbName); mode 1 is a project database. True when upgraded.
	 */
	public synchronized boolean upgrade(int mode, String projectDir, String tmpDir)
	{
		if (!isUpgradeNeeded())
			return false;
		File file = new File(projectDir, dbName);
		if (file.isDirectory())
			file = new File(file, PROJECT_DB_FILE);
		if (!file.isFile())
			return false;
		new File(tmpDir).mkdirs();
		backup = new File(tmpDir, file.getName() + ".upgrade");
		SQLite.Database db = new SQLite.Database();
		boolean backedUp = false;
		try
		{
			copy(file, backup);
			backedUp = true;
			db.open(file.getPath(), 0666);
			db.exec("begin;", null);
			ArrayList missing = diff == null ? new ArrayList() : diff.getMissingStatements();
			for (int i = 0; i < missing.size(); i++)
				db.exec((String) missing.get(i), null);
			db.exec("delete from VersionInfo;", null);
			db.exec("insert into VersionInfo (version) values (" + schema.getVersion() + ");", null);
			db.exec("commit;", null);
			db.close();
			finish();
			return true;
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Failed to upgrade database " + file + ": ", e);
			try
			{
				db.close();
				if (backedUp && backup.isFile())
					copy(backup, file);
			}
			catch (Exception restoreFailure)
			{
				AbstractApplication.log(Level.SEVERE, "Failed to restore database " + file + ": ", restoreFailure);
			}
			return false;
		}
	}

	private static void copy(File from, File to) throws IOException
	{
		InputStream in = new FileInputStream(from);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/** Forgets the recorded upgrade. */
	public synchronized void finish()
	{
		schema = null;
		diff = null;
		dbName = null;
		oldVersion = -1;
	}

	/** Removes the copy made for the upgrade. */
	public synchronized void cleanup()
	{
		if (backup != null)
			backup.delete();
		backup = null;
	}

	public void close()
	{
		cleanup();
		finish();
	}
}
