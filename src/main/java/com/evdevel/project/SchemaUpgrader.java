package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.util.Message;

import java.util.logging.Level;

/**
 * Upgrades the schema of a project's databases, one project at a time: the project's session and
 * data databases are released, the upgrade tool rewrites the files of the project folder, and the
 * caller opens them again.
 */
public class SchemaUpgrader
{
	private static final Object lock = new Object();

	/**
	 * Runs the upgrade of projectName in dataFolder (tmpFolder holds the copy made meanwhile).
	 * True when the databases were upgraded and must be opened again. A failed upgrade throws a
	 * ConfigurationException with status 3 (as MigrateFileLock does), on which the caller resets
	 * the project whose databases were released.
	 */
	public boolean runUpgradeLocked(DbSchemaUpgradeTool tool, String projectName, String dataFolder,
			String tmpFolder, ProjectSettings2 session, DatabaseConnection databases) throws ConfigurationException
	{
		if (tool == null || !tool.isUpgradeNeeded())
			return false;
		synchronized (lock)
		{
			if (session != null)
				session.release();
			if (databases != null)
				databases.release();
			try
			{
				int version = tool.getVersion();
				boolean upgraded = tool.upgrade(1, dataFolder, tmpFolder);
				AbstractApplication.log(Level.INFO, (upgraded ? "Upgraded the database of project " : "Could not upgrade the database of project ")
						+ projectName + " to version " + version);
				if (!upgraded)
					throw new ConfigurationException(Message.Arg(AbstractApplication.getMessageBundle(), "prj.db.upg.fail"), 3);
				return true;
			}
			finally
			{
				tool.cleanup();
			}
		}
	}
}
