package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.db.schema.DbSchema;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.db.schema.SchemaComparator;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressEventListener;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.SettingsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The application database of this machine: the file application.db of the data folder, with
 * the projects (the Project table; each project's files stand in the folder of its name), their
 * lists, categories and the program's settings. It is created with the application schema and,
 * when it holds an older version, the upgrade it needs is recorded (see DbSchemaUpgradeTool). The
 * server's requests (files, versions, users, access levels) have no local counterpart: a local
 * database serves none of them.
 */
public class ApplicationDatabase extends AbstractDatabase implements ProjectDatabase2
{
	private final String dataFolder;
	private final DbSchema schema;
	private SettingsProvider settingsProvider;
	private boolean changed;

	protected ApplicationDatabase(String dataFolder, DbSchema schema)
	{
		this.dataFolder = dataFolder;
		this.schema = schema;
		this.dbName = DB_FILE_NAME;
		this.dbFileName = DB_FILE_NAME;
		this.basePath = dataFolder + File.separator;
	}

	/** Opens (or creates) the application database of the data folder. */
	public static ApplicationDatabase open(String dataFolder, DbSchema schema) throws ConfigurationException
	{
		ApplicationDatabase db = new ApplicationDatabase(dataFolder, schema);
		db.open();
		return db;
	}

	@Override
	public void initialize(boolean create) throws ConfigurationException
	{
		if (!dbOpen)
			open();
	}

	private synchronized void open() throws ConfigurationException
	{
		new File(dataFolder).mkdirs();
		boolean construct = !new File(dataFolder, dbFileName).exists();
		try
		{
			connect(dataFolder);
			if (construct)
				createSchema();
			else
				checkVersion();
			dbOpen = true;
		}
		catch (SQLite.Exception e)
		{
			invalidDbFile = "file is encrypted or is not a database".equals(e.getMessage());
			close();
			AbstractApplication.log(Level.INFO, "Cannot open the application database in " + dataFolder + ": " + e.getMessage());
			throw new ConfigurationException(Message.Arg(AbstractApplication.getResourceBundle(),
				"error.proj.db.cannot.init", dbFileName), invalidDbFile ? 0 : 8);
		}
		catch (ConfigurationException e)
		{
			close();
			throw e;
		}
	}

	private void createSchema() throws SQLite.Exception
	{
		if (schema == null)
			throw new SQLite.Exception("no schema for the application database");
		executeUpdate("begin;");
		run(schema.getCreateStatements());
		run(schema.getIndexStatements());
		run(schema.getTriggerStatements());
		String[] statements = schema.getStatementsForVersion(schema.getVersion());
		for (int i = 0; statements != null && i < statements.length; i++)
			executeUpdate(statements[i]);
		executeUpdate("commit;");
	}

	private void run(Collection statements) throws SQLite.Exception
	{
		if (statements == null)
			return;
		for (Iterator it = statements.iterator(); it.hasNext();)
			executeUpdate((String) it.next());
	}

	/** An older database gets the upgrade it needs recorded; a newer one is refused. */
	private void checkVersion() throws SQLite.Exception, ConfigurationException
	{
		if (schema == null)
			return;
		int version = getVersion();
		if (version > schema.getVersion())
			throw new ConfigurationException("Unexpected application database version: " + version
				+ ". (A version <=" + schema.getVersion() + " is required)", 2);
		if (version < schema.getVersion())
		{
			HashtableResultSet schemaRows = new HashtableResultSet(new int[] { 0, 1, 2 });
			query("select type,name,sql from sqlite_master where tbl_name!='sqlite_sequence';", schemaRows);
			upgradeTool = DbSchemaUpgradeTool.getInstance();
			upgradeTool.upgrade(schema, SchemaComparator.compare(schemaRows, schema, true), dbFileName, version);
			oldSchemaDetected = true;
		}
	}

	@Override
	public void executeUpdate(String sql) throws SQLite.Exception
	{
		super.executeUpdate(sql);
		changed = true;
	}

	@Override
	public synchronized boolean close()
	{
		dbOpen = false;
		if (database == null)
			return closed = true;
		try
		{
			database.close();
			closed = true;
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot close the application database: " + e.getMessage());
		}
		finally
		{
			database = null;
		}
		return closed;
	}

	public boolean isReadOnly()
	{
		return !new File(dataFolder, dbFileName).canWrite();
	}

	public boolean hasChanges()
	{
		return changed;
	}

	/** The projects are read from the file at each call; there is no cache to refresh. */
	public void refreshCache()
	{
	}

	private ArrayList names(String sql, String[] args)
	{
		ResultSet rs = new ResultSet();
		try
		{
			if (args == null)
				query(sql, rs);
			else
				synchronized (this)
				{
					database.exec(sql, rs, args);
				}
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot read the application database: " + e.getMessage());
			return new ArrayList();
		}
		ArrayList result = new ArrayList();
		for (int i = 0; i < rs.GetRowCount(); i++)
			result.add(((String[]) rs.GetRows().get(i))[0]);
		return result;
	}

	/** The names of the projects. */
	public ArrayList listProjects()
	{
		return names("select Name from Project order by Name;", null);
	}

	public ArrayList listAllProjects(boolean readOnlyDal)
	{
		return listProjects();
	}

	/** A project is locked while its folder holds the lock file of an open project. */
	public boolean isProjectLocked(String projectName)
	{
		File lock = new File(new File(dataFolder, projectName), "prj.lock");
		if (!lock.exists())
			return false;
		try
		{
			java.io.RandomAccessFile file = new java.io.RandomAccessFile(lock, "rw");
			try
			{
				java.nio.channels.FileLock held = file.getChannel().tryLock();
				if (held == null)
					return true;
				held.release();
				return false;
			}
			finally
			{
				file.close();
			}
		}
		catch (java.nio.channels.OverlappingFileLockException e)
		{
			return true;
		}
		catch (java.io.IOException e)
		{
			return true;
		}
	}

	/** Deletes the project's row and its folder. */
	public DeleteProjectStatus deleteProject(String projectName)
	{
		boolean dbDeleted = true;
		try
		{
			executeUpdate("delete from Project where Name = %Q;", new String[] { projectName });
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot delete project " + projectName + ": " + e.getMessage());
			dbDeleted = false;
		}
		File folder = new File(dataFolder, projectName);
		ConnectionManager.closeConnections(projectName);
		return new DeleteProjectStatus(dbDeleted, deleteTree(folder), folder.getPath(), new Vector());
	}

	/** Renames the project's folder and row; a duplicate copies them and leaves the project as it was. */
	public RenameProjectStatus renameProject(String oldName, String newName, boolean duplicate)
	{
		File from = new File(dataFolder, oldName);
		File to = new File(dataFolder, newName);
		boolean exists = names("select Name from Project where Name = %Q;", new String[] { newName }).size() > 0;
		if (exists || to.exists())
			return new RenameProjectStatus(false, true, new Vector());
		ConnectionManager.closeConnections(oldName);
		try
		{
			if (duplicate)
				com.evdevel.util.FileUtils.copyDirectory(from, to);
			else if (from.exists() && !from.renameTo(to))
				return new RenameProjectStatus(false, false, new Vector());
		}
		catch (java.io.IOException e)
		{
			AbstractApplication.log(Level.INFO, "Cannot copy project " + oldName + ": " + e.getMessage());
			deleteTree(to);
			return new RenameProjectStatus(false, false, new Vector());
		}
		try
		{
			if (duplicate)
				executeUpdate("insert into Project (Name, Description, CreationDate, LastBackupDate, LastUpdateDate, Size) "
					+ "select %Q, Description, CreationDate, LastBackupDate, LastUpdateDate, Size from Project where Name = %Q;",
					new String[] { newName, oldName });
			else
				executeUpdate("update Project set Name = %Q where Name = %Q;", new String[] { newName, oldName });
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot rename project " + oldName + ": " + e.getMessage());
			if (!duplicate)
				to.renameTo(from);
			return new RenameProjectStatus(false, false, new Vector());
		}
		return new RenameProjectStatus(true, false, new Vector());
	}

	@Override
	public void executeUpdate(String sql, String[] args) throws SQLite.Exception
	{
		super.executeUpdate(sql, args);
		changed = true;
	}

	private static boolean deleteTree(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		return file.delete() || !file.exists();
	}

	/** The number of rows the query (select count(*) ...) gives. */
	public int countRows(String statement) throws SQLite.Exception
	{
		ResultSet rs = new ResultSet();
		query(statement, rs);
		return Math.max(getIntResult(rs), 0);
	}

	/** The size of the project's files, in bytes. */
	public long getProjectSize(String projectName)
	{
		return size(new File(dataFolder, projectName));
	}

	private static long size(File file)
	{
		if (file.isFile())
			return file.length();
		long total = 0;
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			total += size(children[i]);
		return total;
	}

	public void removeProjectFiles(String projectName)
	{
		ConnectionManager.closeConnections(projectName);
		deleteTree(new File(dataFolder, projectName));
	}

	/** Deletes the user log events of the project. */
	public void clearProjectLog(String projectName)
	{
		try
		{
			executeUpdate("delete from UserLogger where ProjectName = %Q;", new String[] { projectName });
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot clear the log of " + projectName + ": " + e.getMessage());
		}
	}

	/** Local projects have no owner. */
	public void updateOwner(String projectName, String userName)
	{
	}

	public SettingsProvider getSettingsProvider()
	{
		return settingsProvider;
	}

	public void setSettingsProvider(SettingsProvider settingsProvider)
	{
		this.settingsProvider = settingsProvider;
	}

	// The server's requests: a local database serves none of them.

	public ServerAccessData getServerAccess(String username, String password)
	{
		return null;
	}

	public ArrayList listFiles(String path)
	{
		return null;
	}

	public FileContentResult readFileContent(String path, String fileName)
	{
		return null;
	}

	public ArrayList listVersions(String path)
	{
		return null;
	}

	public ArrayList listUsers(String projectName)
	{
		return null;
	}

	public FileContentResult readProjectContent(String path)
	{
		return null;
	}

	public boolean saveProjectEntry(String path, String flashName, ProgressEventListener progressListener, String logDetails)
	{
		return false;
	}

	public boolean updateProjectEntry(String path, String comment, String logDetails, int accessLevel)
	{
		return false;
	}

	/** A local user may work on every local project. */
	public boolean checkProjectAccess(String projectName, int accessLevel)
	{
		return true;
	}

	public boolean grantProjectAccess(String projectName, String commentTag, int accessLevel)
	{
		return false;
	}

	public void setProjectLevel(String projectName, int accessLevel)
	{
	}

	public FileContentResult readReportContent(String projectName)
	{
		return null;
	}

	public String getFilePath()
	{
		return new File(dataFolder, dbFileName).getPath();
	}

	/** The file is not a database this version can read (encrypted or of another format). */
	public boolean needsConversion()
	{
		return invalidDbFile;
	}

	/** The user of that name and password (MD5) becomes the current user, with the rights of its group. */
	public void login(String userName, String passwordMD5)
	{
		ResultSet rs = new ResultSet();
		try
		{
			synchronized (this)
			{
				database.exec("select ID, username, password, accessLevel from UserProfiles where username = %Q and password = %Q;",
					rs, new String[] { userName, passwordMD5 });
			}
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot log in " + userName + ": " + e.getMessage());
			return;
		}
		if (rs.GetRowCount() == 0)
			return;
		String[] row = (String[]) rs.GetRows().get(0);
		int group = Integer.parseInt(row[3].trim());
		AbstractApplication.SetUser(new com.evdevel.util.UserProfile(Integer.parseInt(row[0].trim()), row[1], row[2], group));
		AbstractApplication.SetUserAccessGroup(readAccessGroup(group));
	}

	private com.evdevel.util.AccessGroup readAccessGroup(int id)
	{
		ArrayList names = names("select name from AccessGroup where ID = %Q;", new String[] { Integer.toString(id) });
		if (names.size() == 0)
			return null;
		java.util.HashSet rights = new java.util.HashSet();
		ArrayList ids = names("select RID from AccessGroupRights where GID = %Q;", new String[] { Integer.toString(id) });
		for (int i = 0; i < ids.size(); i++)
			rights.add(Integer.valueOf(((String) ids.get(i)).trim()));
		return new com.evdevel.util.AccessGroup((String) names.get(0), rights, id);
	}

	/** A local database serves every user: the switch succeeds when the user exists. */
	public boolean switchUser(String userName)
	{
		return names("select ID from UserProfiles where username = %Q;", new String[] { userName }).size() > 0;
	}
}
