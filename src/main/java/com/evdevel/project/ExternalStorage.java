package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.ProjectLoadResult;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.GlobalPrefsSql;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.Message;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.SettingsProvider;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * The storage the project manager works on: the application database of the running program
 * (its Project, Category and ProjectCategories tables and the user's settings in
 * GlobalPreferences), opened for one project. It shares the program's open database and leaves it
 * open when it closes. What only the running program's storage knows (templates, reports,
 * views, users) is asked of that storage.
 */
public abstract class ExternalStorage extends ApplicationStorage
{
	/** The project the storage was last opened for. */
	protected static String currentProjectName = "";
	private static boolean remoteAccess = false;

	/** The application database (shared with the program's storage). */
	protected ProjectDatabase2 databaseConnection;
	/** The user's settings (the same table the inherited getString/putString use). */
	protected final HashtableResultSet preferences = globalPrefs;

	private SettingsProvider settings;
	private ConfigurationException configurationError;
	private ProjectResultSet projects;
	private ProjectCategoriesResultSet categories;

	/** What the user may do with the stored project information. */
	public class Permissions
	{
		/** Writing needs an open database and no configuration error. */
		public boolean canWrite()
		{
			return configurationError == null && appDatabase != null && !appDatabase.isReadOnly();
		}
	}

	protected ExternalStorage(String projectName) throws ConfigurationException
	{
		super(dataFolder);
		currentProjectName = projectName;
		remoteAccess = AbstractApplication.IsRemoteDatabaseAccess();
	}

	// ///////////////////////// what each program's storage supplies

	public abstract void reset();

	public abstract ProjectInformation loadProjectInformation(int projectID, DatabaseOperation db,
			AbstractProject project, int loadLevel, ProjectInformation prjInfo) throws ConfigurationException;

	public abstract void onDataFile(File file);

	public abstract boolean savePreferences();

	public abstract boolean isRemoteSupported();

	protected abstract Class getApplicationClass();

	public abstract ArrayList getExtraItems(int projectID);

	public abstract ArrayList getSchedulerList();

	public abstract ArrayList getReportTemplates();

	public abstract void setSchedulers(ArrayList schedulers);

	public abstract void setReportTemplates(ArrayList reports);

	public abstract void clearCache();

	public abstract void setReportItem(ArrayList itemRes, int projectID);

	// ///////////////////////// mode

	/** Data read from a server may change behind the storage: they are read again each time. */
	public static boolean isReloadRequired()
	{
		return isRemote();
	}

	protected static boolean isRemoteAccess()
	{
		return remoteAccess;
	}

	protected static void setRemoteAccess(boolean value)
	{
		remoteAccess = value;
	}

	// ///////////////////////// life cycle

	/**
	 * Opens the storage for the project on the program's application database and reads the
	 * user's settings. With reopen, what was read before is dropped.
	 */
	protected void openProject(String projectName, SettingsProvider settings, boolean reopen)
			throws ConfigurationException
	{
		currentProjectName = projectName;
		this.settings = settings;
		this.configurationError = null;
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		if (storage == null || storage.getDatabase() == null)
			throw new ConfigurationException("The application database is not open");
		appDatabase = storage.getDatabase();
		databaseConnection = appDatabase;
		if (reopen)
			dispose();
		initialize();
	}

	/** Reads the settings as the program's storage reads them (the user's own after the common ones). */
	protected void initialize() throws ConfigurationException
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.saveGlobalPrefs();
		preferences.CleanupAll();
		Vector r = rows(GlobalPrefsSql.selectGlobalPrefs(), new String[] { str(AbstractApplication.GetUserProfile().GetId()) });
		for (int i = 0; i < r.size(); i++)
		{
			String[] row = (String[]) r.get(i);
			if (row[0] != null && row[1] != null)
				preferences.PutKeyValue(row[0], row[1]);
		}
		preferences.SetInSync(true);
	}

	/** Forgets what was read, so that it is read again. */
	public void dispose()
	{
		projects = null;
		categories = null;
		clearCache();
	}

	/** Saves the settings; the program's database stays open. */
	public boolean close()
	{
		if (configurationError == null && !preferences.IsInSync())
			savePreferences();
		dispose();
		return configurationError == null;
	}

	public void setConfigurationError(ConfigurationException error)
	{
		configurationError = error;
	}

	public ConfigurationException getConfigurationError()
	{
		return configurationError;
	}

	protected SettingsProvider getSettingsProvider()
	{
		return settings;
	}

	/**
	 * The settings were written: the program's storage takes the values changed here, so that it
	 * does not write its older ones over them.
	 */
	protected void onPreferencesSaved()
	{
		onPrefsSaved();
		ApplicationStorage storage = programStorage();
		if (storage == null || storage == this)
			return;
		// The values are in the database already: the program's storage only takes them.
		storage.setAutoSave(false);
		try
		{
			for (Iterator it = new ArrayList(preferences.GetKeys()).iterator(); it.hasNext();)
			{
				String key = (String) it.next();
				Object value = preferences.GetValue(key);
				if (value != null && !value.toString().equals(storage.getString(key, null)))
					storage.putString(key, value.toString());
			}
		}
		finally
		{
			storage.setAutoSave(true);
		}
	}

	public boolean saveGlobalPrefs()
	{
		return savePreferences();
	}

	public Permissions getPermissions()
	{
		return new Permissions();
	}

	/** Follows the program's storage to the application database it has open now. */
	private void followProgramDatabase()
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this && storage.getDatabase() != null && storage.getDatabase() != appDatabase)
		{
			appDatabase = storage.getDatabase();
			databaseConnection = appDatabase;
			projects = null;
			categories = null;
		}
	}

	// ///////////////////////// project information

	/** The projects of the application database; read again with reload or when none were read. */
	public ProjectResultSet loadProjects(CachedDatabaseBase repository, boolean reload)
	{
		followProgramDatabase();
		if (projects == null || reload)
			projects = getProjects(repository);
		return projects;
	}

	public ProjectResultSet reloadProjects(CachedDatabaseBase repository)
	{
		return loadProjects(repository, true);
	}

	/** The projects (as read last) with their names and information by ID. */
	public ProjectResultSet getProjectDatabase(CachedDatabaseBase repository)
	{
		return loadProjects(repository, false);
	}

	public void saveProjectInformation(ProjectInformation info)
	{
		followProgramDatabase();
		if (info == null)
			return;
		saveProjectInfo(info);
		projects = null;
		categories = null;
	}

	/** Takes the project out of the lists of the storage (its category included). */
	public void removeProject(ProjectInformation info)
	{
		followProgramDatabase();
		if (info == null)
			return;
		update("delete from ProjectCategories where ProjectId = %Q;", new String[] { str(info.GetProjectId()) });
		projects = null;
		categories = null;
	}

	/** The names sorted, ignoring case. */
	public ArrayList sortProjects(ArrayList names)
	{
		if (names == null)
			return null;
		ArrayList sorted = new ArrayList(names);
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	public long getProjectSize(String projectName)
	{
		return getProjectFileSize(projectName);
	}

	public boolean isBackupRunning(String projectName)
	{
		return isBackupOrRestoreRunning(projectName);
	}

	public String getBackupDestination()
	{
		return getBackupLocation();
	}

	/** The user's settings, handed to the information of a project. */
	protected HashtableResultSet getApplicationSettings()
	{
		return preferences;
	}

	protected void applySettings(HashtableResultSet settings, ProjectInformation info)
	{
		if (info != null)
			info.SetPreferences(settings);
	}

	/** The project's scheduled tasks and report templates, as the program's storage gives them. */
	protected ProjectLoadResult loadProjectData(int projectID, DatabaseOperation db, boolean reload,
			ProjectInformation info, int loadLevel)
	{
		ArrayList schedulers = getSchedulerList();
		if (schedulers == null)
			schedulers = loadSchedulerNames(projectID);
		return new ProjectLoadResult(schedulers, getReportTemplates());
	}

	/** The names of the project's scheduled tasks. */
	protected ArrayList loadSchedulers(AbstractProject project)
	{
		return project == null ? new ArrayList() : loadSchedulerNames(project.getProjectId());
	}

	private ArrayList loadSchedulerNames(int projectID)
	{
		ArrayList names = new ArrayList();
		Vector r = rows("select Name from SchedulerTemplates where ProjectID = %Q order by ID;",
				new String[] { str(projectID) });
		for (int i = 0; i < r.size(); i++)
			names.add(((String[]) r.get(i))[0]);
		return names;
	}

	/** The scheduled tasks given on the command line for the project; null when none. */
	protected ArrayList getCommandSchedulers(int projectID)
	{
		return getExtraItems(projectID);
	}

	// ///////////////////////// categories (Category, ProjectCategories)

	/**
	 * The categories by ID (Integer), each with its projects; read again with reload or when out of
	 * sync. The projects in no category make the special category (-2), which the project manager
	 * lists last and never renames, edits or deletes.
	 */
	public ProjectCategoriesResultSet loadCategories(boolean reload)
	{
		followProgramDatabase();
		if (categories != null && categories.IsInSync() && !reload)
			return categories;
		ProjectResultSet known = loadProjects(null, reload);
		ProjectCategoriesResultSet set = new ProjectCategoriesResultSet();
		ArrayList uncategorized = new ArrayList(known.GetProjectsIds());
		Vector r = rows("select ID, Name, Description from Category order by ID;", null);
		for (int i = 0; i < r.size(); i++)
		{
			String[] row = (String[]) r.get(i);
			int id = toInt(row[0], -1);
			ProjectCategory category = new ProjectCategory(id, row[1], row[2] == null ? "" : row[2], new ArrayList());
			Vector members = rows("select ProjectId from ProjectCategories where CategoryId = %Q;", new String[] { row[0] });
			for (int j = 0; j < members.size(); j++)
			{
				ProjectInformation info = known.GetProjectInfo(toInt(((String[]) members.get(j))[0], -1));
				if (info != null)
				{
					info.SetProjectCategory(category);
					category.AddProject(info);
					uncategorized.remove(Integer.valueOf(info.GetProjectId()));
				}
			}
			set.PutKeyValue(Integer.valueOf(id), category);
		}
		ProjectCategory special = new ProjectCategory(-2, Message.Arg(AbstractApplication.getResourceBundle(), "no.project.category"), "", new ArrayList());
		for (int i = 0; i < uncategorized.size(); i++)
		{
			ProjectInformation info = known.GetProjectInfo((Integer) uncategorized.get(i));
			info.SetProjectCategory(special);
			special.AddProject(info);
		}
		set.PutKeyValue(Integer.valueOf(-2), special);
		set.SetInSync(true);
		categories = set;
		return categories;
	}

	public ProjectCategoriesResultSet getCategories()
	{
		return loadCategories(false);
	}

	/** The category as stored now; null when there is none of that ID. */
	public ProjectCategory loadCategory(int id)
	{
		return (ProjectCategory) loadCategories(true).GetValue(Integer.valueOf(id));
	}

	/** The category the project is in; null when it is in none. */
	public ProjectCategory getProjectCategory(int projectId)
	{
		followProgramDatabase();
		String id = value("select CategoryId from ProjectCategories where ProjectId = %Q;", new String[] { str(projectId) });
		return id == null ? null : (ProjectCategory) getCategories().GetValue(Integer.valueOf(toInt(id, -1)));
	}

	public boolean categoryExists(String name)
	{
		followProgramDatabase();
		return name != null && intValue("select count(*) from Category where Name = %Q;", new String[] { name }) > 0;
	}

	/**
	 * Writes the category and its projects; a new one (ID -1) gets its ID. A project is in one
	 * category at most, so it leaves the one it was in.
	 */
	public synchronized boolean saveCategory(ProjectCategory category)
	{
		followProgramDatabase();
		if (category == null)
			return false;
		boolean ok;
		String description = category.GetDescription() == null ? "" : category.GetDescription();
		if (category.GetId() < 0)
		{
			int id = insert("insert into Category (Name, Description) values (%Q, %Q);",
					new String[] { category.GetName(), description });
			ok = id != -1;
			if (ok)
				category.SetId(id);
		}
		else
			ok = update("update Category set Name = %Q, Description = %Q where ID = %Q;",
					new String[] { category.GetName(), description, str(category.GetId()) });
		if (ok)
		{
			String id = str(category.GetId());
			ok &= update("delete from ProjectCategories where CategoryId = %Q;", new String[] { id });
			for (Iterator it = category.GetProjects().iterator(); it.hasNext();)
			{
				String project = str(((ProjectInformation) it.next()).GetProjectId());
				ok &= update("delete from ProjectCategories where ProjectId = %Q;", new String[] { project });
				ok &= update("insert into ProjectCategories (CategoryId, ProjectId) values (%Q, %Q);",
						new String[] { id, project });
			}
		}
		categories = null;
		return ok;
	}

	/**
	 * Writes the rows of the projects (ProjectInformation) whose stored information the project
	 * manager completed while listing them (creation date, size).
	 */
	public boolean saveCategories(ArrayList list)
	{
		boolean ok = true;
		followProgramDatabase();
		for (int i = 0; list != null && i < list.size(); i++)
			ok &= updateProjectInfo((ProjectInformation) list.get(i));
		return ok;
	}

	/** Writes the changed categories in their order (the one a project leaves first). */
	public boolean updateCategories(ArrayList changes)
	{
		boolean ok = true;
		for (int i = 0; changes != null && i < changes.size(); i++)
			ok &= saveCategory((ProjectCategory) changes.get(i));
		return ok;
	}

	public synchronized boolean deleteCategory(int id)
	{
		followProgramDatabase();
		boolean ok = update("delete from ProjectCategories where CategoryId = %Q;", new String[] { str(id) });
		ok &= update("delete from Category where ID = %Q;", new String[] { str(id) });
		categories = null;
		return ok;
	}

	// ///////////////////////// what the program's storage keeps

	private static ApplicationStorage programStorage()
	{
		return AbstractApplication.GetApplicationStorage();
	}

	public void loginWithSavedCredentials()
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.loginWithSavedCredentials();
	}

	public boolean changeDefaultUser(UserProfile profile)
	{
		ApplicationStorage storage = programStorage();
		return storage != null && storage != this && storage.changeDefaultUser(profile);
	}

	public ServerAccessData getServerAccessData(String serverName, String serverPort) throws ConfigurationException
	{
		ApplicationStorage storage = programStorage();
		if (storage == null || storage == this)
			throw new ConfigurationException("The application storage is not open");
		return storage.getServerAccessData(serverName, serverPort);
	}

	/** The server's licence is applied by the program's own storage only. */
	protected boolean applyServerLicense()
	{
		return false;
	}

	public Vector getEmailTemplates()
	{
		ApplicationStorage storage = programStorage();
		return storage == null || storage == this ? new Vector() : storage.getEmailTemplates();
	}

	public ArrayList getReportsToUpgrade(int dbVersion)
	{
		ApplicationStorage storage = programStorage();
		return storage == null || storage == this ? new ArrayList() : storage.getReportsToUpgrade(dbVersion);
	}

	public ArrayList getDefaultReports()
	{
		ApplicationStorage storage = programStorage();
		return storage == null || storage == this ? new ArrayList() : storage.getDefaultReports();
	}

	public ArrayList getDefaultViews()
	{
		ApplicationStorage storage = programStorage();
		return storage == null || storage == this ? new ArrayList() : storage.getDefaultViews();
	}

	public void saveReports(ArrayList reports)
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.saveReports(reports);
	}

	public void saveViews(ArrayList views)
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.saveViews(views);
	}

	public void resetViews()
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.resetViews();
	}

	public void upgradeReports(ArrayList reportData, int oldVersion)
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.upgradeReports(reportData, oldVersion);
	}

	public void encryptStoredPasswords(SQLite.Database db) throws Throwable
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.encryptStoredPasswords(db);
	}

	public void encryptProjectPasswords(File projFile)
	{
		ApplicationStorage storage = programStorage();
		if (storage != null && storage != this)
			storage.encryptProjectPasswords(projFile);
	}
}
