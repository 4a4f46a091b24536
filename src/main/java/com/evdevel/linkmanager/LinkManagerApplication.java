/*
 * Holds one process-wide application storage per data folder. It opens the database, upgrades the
 * schema of local data with an optional backup, and on some failures offers to restore an older
 * data folder and retry. After opening, initialize logs a user in through a dialog, stored
 * credentials or the default account, then loads settings, the user's global preferences and
 * notes. Reads run as ProjectDbReaderTask objects handed to readProjectData, and writes as
 * DatabaseTask objects handed to updateDatabaseStatic. Templates are cached in fields and reread
 * when empty or out of sync, while search engine data is reread and replaced as a whole.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.db.GlobalPrefsSql;
import com.evdevel.db.RemoteDatabaseClient;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.LinkPageTemplate;
import com.evdevel.linkmanager.db.LinkPageTemplateSettings;
import com.evdevel.linkmanager.db.LinkPageTemplatesResultset;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.profiles.UserLogin;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.StringComparator;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Keeps one shared instance in a static field, so every static entry point works on that same
 * object and its database.
 */
public class LinkManagerApplication extends ApplicationStorage implements LinkManagerStorage
{
	/**
	 * The storage that getInstance and open return; dispose sets it to null, so the next open
	 * builds a new object.
	 */
	private static LinkManagerApplication instance;
	/**
	 * Set when open reopens an existing instance; getServerAccessData then resets the database
	 * connection before each lookup.
	 */
	private boolean userSwitched;
	private EmailTemplatesReader emailTemplatesReader;
	/**
	 * Null until getEmailTemplates first runs; each EmailTemplatesReader run replaces it with a
	 * new sorted Vector.
	 */
	private Vector emailTemplates;
	/**
	 * This cache and htmlPageTemplates differ only by the constructor flag; each reader fills its
	 * cache in place, and the in-sync state decides whether a get call rereads the database.
	 */
	private LinkPageTemplatesResultset linkPageTemplates = 
		new LinkPageTemplatesResultset(false);
	private LinkPageTemplatesResultset htmlPageTemplates = 
		new LinkPageTemplatesResultset(true);
	/**
	 * Created on first use and reused for later refreshes.
	 */
	LinkPageTemplateReader linkPageTemplateReader;
	private static final String notifyOnFtpSuccessKey = "NotifyOnFTPSuccess";
	/**
	 * Cleared and refilled in place by loadUserNotes; getUserNotes returns this same list, so
	 * holders of it see later reloads.
	 */
	private ArrayList userNotes = new ArrayList();
	
	/**
	 * Returns the application storage for the given data folder.
	 */
	public static synchronized LinkManagerApplication getInstance(String dbPath)  
	throws ConfigurationException
	{
		// Opens without asking the database layer to reopen an open database.
		return LinkManagerApplication.open(dbPath, false);
	}
	
	/**
	 * @param reopenIfAlreadyOpen passed on when opening the database.
	 */
	public static synchronized LinkManagerApplication open(String dbPath, boolean reopenIfAlreadyOpen)  
	throws ConfigurationException
	{
		// True when the remote flag stored here no longer matches the process-wide setting in
		// AbstractApplication.
		boolean changedAccessMode = isRemote() != AbstractApplication.IsRemoteDatabaseAccess();
		if (instance == null)
		{
			// set the access mode first
			if (changedAccessMode)
				setRemote(AbstractApplication.IsRemoteDatabaseAccess());
			prepareDatabase(dbPath, reopenIfAlreadyOpen);
		}
		else
		{
			// An existing instance is rebuilt when the access mode changed, when it is remote, or
			// when the folder string differs; a second local open of the same folder returns the
			// instance without touching the database.
			if (changedAccessMode || isRemote() || dataFolder.compareTo(dbPath) != 0)
			{
				// Preferences are saved before the current user is reset, because saveGlobalPrefs
				// stores rows under the current user's id.
				instance.saveGlobalPrefs();
				AbstractProject.closeAll();
				if (changedAccessMode)
					setRemote(AbstractApplication.IsRemoteDatabaseAccess());
				AbstractApplication.ResetCurrentUser();
				instance.userSwitched = true;
				prepareDatabase(dbPath, reopenIfAlreadyOpen);
			}
		}
		return instance;
	}


	/**
	 * The loop repeats only while restoreFromBackupFolder is true: after upgradeSchema returns
	 * true, and after the old-version folder was restored. Each pass reopens the database.
	 */
	private static void prepareDatabase(String dbPath,
			boolean reopenIfAlreadyOpen) throws ConfigurationException
	{
		boolean restoreFromBackupFolder = false;
		do 
		{
			try
			{
				// The constructor runs only on the first pass; retries reuse the same object.
				if (instance == null)
					instance = new LinkManagerApplication(dbPath);
				// For a remote database the break leaves the loop at once, so no schema upgrade
				// runs there.
				instance.openDatabase(dbPath, reopenIfAlreadyOpen);
				// skip project upgrade if running on a remote database
				if (isRemote())
					break;

				DbSchemaUpgradeTool upgradeTool = 
					instance.appDatabase.getUpgradeTool();
				if (upgradeTool != null && upgradeTool.isUpgradeNeeded())
				{
					// do upgrade
					String backupPath = instance.appDatabase.getFilePath();
					instance.appDatabase.close();
					if (AbstractApplication.GetMigrateBackup(true))
						backupBeforeMigration(backupPath, 
								upgradeTool.getOldVersion());
					// Upgrades into the data and tmp subfolders of dbPath, each ending in a
					// separator; a dbPath of "links" on Windows gives "links\data\" and
					// "links\tmp\".
					restoreFromBackupFolder = instance.upgradeSchema(upgradeTool, 
							dbPath + File.separator + "data" + File.separator,
							dbPath + File.separator + "tmp" + File.separator);
					// A true result makes the loop open the database again.
					schemaUpgraded = restoreFromBackupFolder;
				}
				else
					restoreFromBackupFolder = false;
			}
			catch (ConfigurationException e)
			{
				// Status 3 is rethrown at once, with no log entry and no dialog.
				if (e.GetStatus() == 3)
					throw e;
				
				// The checks run in order: conversion needed, then status 2, then status 4; any
				// other status falls straight through to the rethrow.
				if (instance != null && instance.appDatabase != null && instance.appDatabase.needsConversion())
				{
					AbstractApplication.log(Level.INFO, Message.Arg(
							Application.getResourceBundle(),
							"Unsupported database file format.",
							e.getMessage()));
					if (Application.ShowUI())
						JOptionPane.showMessageDialog(null, Message.Arg(Application.getResourceBundle(),
								"app.cannot.convert", e.getMessage()),
								Message.Arg(Application.getResourceBundle(), "error"),
								JOptionPane.ERROR_MESSAGE);
				}
				else if (e.GetStatus() == 2)
				{
					if (Application.ShowUI())
					{
						File backupFolder = new File(dbPath, "backup");
						File oldVersionFolder = new File(backupFolder, "oldversion");
						File versionFile = new File(oldVersionFolder, "version.txt");
						// The restore is offered only if the trimmed text of version.txt is a
						// positive number no larger than the client database version. With "5" and
						// client version 6 it is offered; a missing or unreadable file gives -1
						// and skips it. Text that is not a number makes parseInt throw out of this
						// method.
						if (versionFile.exists())
						{
							String versionStr = null;
							try
							{
								versionStr = FileUtils.readFile(versionFile);
							}
							catch (IOException stored)
							{
								AbstractApplication.logException(Level.INFO, "Cannot read version file "+ versionFile.getAbsolutePath(), stored);
							}
							int versionNumber = versionStr == null ? -1 : Integer.parseInt(versionStr.trim());
							if (versionNumber > 0 && versionNumber <= AbstractApplication.GetClientDbVersion())
							{
								// Only an explicit No exits the process with status 0; Yes, or
								// closing the dialog, which returns CLOSED_OPTION, goes on to the
								// revert.
								if (JOptionPane.showConfirmDialog(null,
										"This data folder has been migrated by a newer ALM version.\nHowever, you can revert to your old data from before the migration.\nDo you want to revert to the old data folder?",
										"Warning",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
								{
									// the user chose not to switch the data folder, so we end the application
									AbstractApplication.Exit(0);
								}
								// close the newer app file db
								try
								{
									// Close errors are ignored because the folder is replaced
									// next.
									instance.appDatabase.close();
								}
								catch (Throwable ignore)
								{
								}
								// revert old db folder
								restoreOldVersion(dbPath);
								// retry opening the project
								restoreFromBackupFolder = true;
								// In a do-while, continue jumps to the loop condition, which is
								// now true, so opening is retried on the restored folder.
								continue;
							}
						}
					}
					AbstractApplication.log(Level.INFO, Message.Arg(
							Application.getResourceBundle(),
							"Unsupported application preferences database file format.",
							e.getMessage()));
					if (Application.ShowUI())
						JOptionPane.showMessageDialog(null, Message.Arg(Application.getResourceBundle(),
								"cannot.load.newer.app.db"),
								Message.Arg(Application.getResourceBundle(), "error"),
								JOptionPane.ERROR_MESSAGE);
				}
				else if (e.GetStatus() == 4)
				{
					AbstractApplication.log(Level.INFO, Message.Arg(
							Application.getResourceBundle(),
							"Failed to connect to the ALM server ",
							e.getMessage()));
					if (Application.ShowUI())
						JOptionPane.showMessageDialog(null, Message.Arg(Application.getResourceBundle(),
								"cannot.connect.to.awrserver"),
								Message.Arg(Application.getResourceBundle(), "error"),
								JOptionPane.ERROR_MESSAGE);
				}
				// Every path through this handler ends here, except the revert that continues the
				// loop.
				throw e;

			}
		}
		while (restoreFromBackupFolder);
	}
	
	/**
	 * The one and only constructor
	 *
	 */
	public LinkManagerApplication(String dbPath) throws ConfigurationException
	{
		// All opening work is done by the caller; construction only passes the folder to the
		// superclass.
		super(dbPath);
	}

	/**
	 * Logs the user in and loads the global preferences.
	 */
	@Override
	protected void initialize() throws ConfigurationException
	{
		// make sure any changes to the global prefs are cleared
		globalPrefs.CleanupAll();
		// if GUI is activated, let the user log in
		if (AbstractApplication.ShowUI())
		{
			// A login is attempted only when no profile is set yet, so a user logged in earlier is
			// kept.
			if (AbstractApplication.GetUserProfile() == null)
			{
				// When a login is required, stored encrypted credentials are tried first and the
				// dialog is shown only if they fail. Otherwise the saved hash is used, with the
				// dialog as fallback.
				if (isLoginRequired())
				{
					Splash.HideSplash();
					if (!loginFromPreferences())
					{
						// Cancelling the dialog reports a failed server connection and throws
						// status 7, so the rest of initialize does not run.
						if (new UserLogin(LinkManager.class, this, appDatabase instanceof RemoteDatabaseClient).GetCancelPressed())
						{
							AbstractApplication.HandleServerConnectionFailed(true, false, false, false);
							throw new ConfigurationException("Settings have changed. Switching to local.", 
									7);
						}
					}
				}
				else
				{
					loginWithSavedCredentials();
					if (AbstractApplication.GetUserProfile() == null)
					{
						if (new UserLogin(LinkManager.class, this, appDatabase instanceof RemoteDatabaseClient).GetCancelPressed())
						{
							AbstractApplication.HandleServerConnectionFailed(true, false, false, false);
							throw new ConfigurationException("Settings have changed. Switching to local.", 
									7);
						}
					}
				}
			}
		}
		else
		{
			// Without a UI only the saved credentials, or the Administrator default, are used.
			loginWithSavedCredentials();
		}
		// if profile still null, we can't continue
		if (AbstractApplication.GetUserProfile() == null)
		{
			// Exits with status -13 if no login succeeded.
			AbstractApplication.Exit(-13);
		}
		// Settings and preferences are loaded only after login, because the preference query
		// filters by the current user's id.
		loadSettings();
		// load the global prefs
		ProjectDbReaderTask task = new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				// Fills globalPrefs with the rows stored under the current profile's id.
				query(GlobalPrefsSql.selectGlobalPrefs(), globalPrefs, new String[] { str(AbstractApplication.GetUserProfile().GetId()) });
				
			}
			@Override
			public String getReaderName()
			{
				return "GlobalPrefsReader";
			}
		};
		AbstractProject.readProjectData(appDatabase, task);
		loadUserNotes();
		// load templates if needed and if the GUI is started
		if (isRemote() && !templatesLoaded && AbstractUserInterface.GetFrame() != null)
		{
			// Templates are loaded here only for a remote database, only once, and only when a
			// frame exists.
			loadTemplates();
		}
		// Shows or hides the output views from a preference that defaults to true.
		UIOutputViewManager.setViewsVisible(getBooleanPref("Views.DisplayText", true));
	}
	
	/**
	 * Tries to log in automatically with the credentials saved in the preferences.
	 * 
	 * @return True if login succeeded.
	 */
	private boolean loginFromPreferences()
	{
		// Reads the same package node as loginWithSavedCredentials, but the encrypted
		// LastUserPassword1 key, not the hash stored under LastUserPassword.
		Preferences prefs = Preferences.userNodeForPackage(LinkManager.class);
		String username = prefs.get("LastUserName", null);
		String password = prefs.get("LastUserPassword1", null);
		String passwordMD5 = null;
		if (password != null)
		{
			try
			{
				// A failed decrypt leaves passwordMD5 null, which is handled below like a missing
				// password.
				passwordMD5 = PasswordCipher.decrypt(password);
			}
			catch (Throwable ignore)
			{
			}
		}
		
		// A stored name without a usable password returns false without trying a login.
		if (username != null && passwordMD5 == null)
			return false;
		if (username != null && passwordMD5 != null)
		{
			// set the current user to the last one, for login
			appDatabase.login(username, AbstractApplication.getStringMD5(passwordMD5));
		}
		// without UI and no current user, we use Administrator
		if (!AbstractApplication.ShowUI() && AbstractApplication.GetUserProfile() == null)
		{
			appDatabase.login("Administrator", defaultPasswordHash);
		}
		// Success is judged only by whether a profile is now set, not by a result from login.
		if (AbstractApplication.GetUserProfile() == null)
			return false;
		return true;
	}

	@Override
	public boolean changeDefaultUser(UserProfile profile)
	{
		// Switching is refused without a UI or while nobody is logged in.
		if (!AbstractApplication.ShowUI())
			return false;
		if (AbstractApplication.GetUserProfile() == null)
			return false;
		try
		{
			// If the switch fails or throws, false is returned before any profile, preference or
			// setting changes.
			if (!appDatabase.switchUser(profile.GetUserName()))
				return false;
		}
		catch (ConfigurationException e)
		{
			AbstractApplication.log(Level.SEVERE, "Failed to change user : " + e.getMessage());
			return false;
		}
		// make sure any changes to the global prefs are cleared
		globalPrefs.CleanupAll();
		
		// set the current profile to the last one, for login
		AbstractApplication.SetUser(profile);
		// The access group is looked up from the new profile's level id.
		Application.SetUserAccessGroup(AbstractApplication.GetAccessGroup(profile.GetAccessGroupLevelId()));
		// Repeats the settings and preference load from initialize for the new profile.
		loadSettings();
		// reload the global prefs
		ProjectDbReaderTask task = new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				query(GlobalPrefsSql.selectGlobalPrefs(), globalPrefs, new String[] { str(AbstractApplication.GetUserProfile().GetId()) });
				
			}
			@Override
			public String getReaderName()
			{
				return "GlobalPrefsReader";
			}
		};
		AbstractProject.readProjectData(appDatabase, task);
		return true;
	}

	/**
	 * Applies an array of reports to a database.
	 * Translates keys to the local database.
	 * 
	 * @param prj
	 * @param reports
	 */
	public void applyReports(AbstractProject prj, ArrayList reports)
	{
		// The superclass import always runs first, even for a null or empty list; only the key
		// translation below is skipped then.
		super.importReports(prj.getProjectId(), reports);
		if (reports == null || reports.size() == 0)
			return;
		// prj must be a Project, or this cast throws ClassCastException.
		Project project = (Project)prj;
		for(Iterator it = reports.iterator(); it.hasNext();)
		{
			ReportTemplate template = (ReportTemplate)it.next();
			// Each report's keys are mapped with the project's key map against this application
			// database.
			template.translateKeys(project.getDatabaseHelper().getKeyMap(), 
				getDatabase());
		}
	}
	
    @Override
    public boolean saveGlobalPrefs()
    {
    	// Returns false without touching the database when nothing changed; false is also returned
    	// after a failed save, so only true means rows were written.
    	if (globalPrefs.IsInSync())
    		return false;
        DatabaseTask task = new DatabaseTask()
        {
        	// Starts true and is cleared only in the catch below, so isSuccessful reports whether
        	// commit was reached.
        	private boolean succeeded = true;
        	@Override
        	public boolean isSuccessful()
        	{
        		return succeeded;
        	}
            @Override
            public void execute()
            {
                try
                {
                    exec("begin transaction;");
                    // delete global prefs for the current user
                    exec(GlobalPrefsSql.deleteGlobalPrefs(Application.GetUserProfile().GetId()));
                    // The current user's rows were deleted above, and every key is re-inserted
                    // inside the same transaction, so the stored prefs are replaced as a whole.
                    // The keys are copied first: another thread may add a setting meanwhile.
                    for (String key : new ArrayList<String>(globalPrefs.GetKeys()))
                    {
                        String value = (String)globalPrefs.GetValue(key, null);
                        exec(GlobalPrefsSql.insertGlobalPref(key, 
	                            value, Application.GetUserProfile().GetId()));
                    }
                    exec("commit; ");
                    // Runs only after a successful commit, so a failed save leaves the preferences
                    // marked as unsaved.
                    LinkManagerApplication.this.onPrefsSaved();
                } catch (SQLite.Exception e)
                {
                	succeeded = false;
                	try
                	{
                		// Rollback errors are swallowed so the original failure is the one logged.
                		exec("rollback;");
                	}
                	catch (SQLite.Exception ignore)
                	{
                	}
                    Application.log(Level.SEVERE,
                            "Failed to save application preferences: " + e.getMessage());
                }
                
            }
           
        };
        // isSuccessful is read right after this call, when the task has finished.
        Project.updateDatabaseStatic(appDatabase, task);
        return task.isSuccessful();
    }

	@Override
	public void dispose()
	{
		// Only clears the shared field; the object's database is not closed here.
		instance = null;
	}

	/**
	 * @return the email templates, read from the database on first use
	 */
	public Vector getEmailTemplates()
	{
		// Read lazily on first access; after setEmailTemplates(null) the next call reads again.
		if (emailTemplates == null)
			loadEmailTemplates();
		return emailTemplates;
	}

	/**
	 * @param templates
	 * @param prj
	 */
	public void setEmailTemplates(Vector templates, Project prj)
	{
		// A null list only clears the cache; a non-null list is also written to the database.
		emailTemplates = templates;
		if (emailTemplates == null)
			return;
		saveEmailTemplates(emailTemplates, prj);
	}
	
	private void loadEmailTemplates()
	{
		if (emailTemplatesReader == null)
			emailTemplatesReader = new EmailTemplatesReader();
		// Fills emailTemplates through the reader's runQuery.
		com.evdevel.project.AbstractProject.readProjectData(appDatabase, emailTemplatesReader);
	}

	@Override
	public void encryptStoredPasswords(SQLite.Database db) throws Throwable
	{
		// Encrypt passwords when migrating
		db.exec(GlobalPrefsSql.encryptGlobalPref("Email.POP3ContactUserPass"), null);
		db.exec(GlobalPrefsSql.encryptGlobalPref("ContactEmail.EmailPassword"), null);
	}

	@Override
	public void encryptProjectPasswords(File projFile)
	{
		SQLite.Database db = null;
		try
		{
            db = new SQLite.Database();
            // Opens the project file by canonical path with the mode flag 438, which the open call
            // receives as given.
            db.open(projFile.getCanonicalPath(),
                    438);
            db.exec(GlobalPrefsSql.encryptProjectPref("projectEmail.EmailPassword"), null);
            db.close();
		}
		catch(Throwable ignore)
		{
			// Any failure is swallowed; the database is closed if it was created, ignoring close
			// errors.
			if (db != null)
			{
				try
				{
					db.close();
				}
				catch (Throwable ignored) {}
			}
		}
		
	}

	private void saveEmailTemplates(Vector emailTemplates,  final Project project)
	{
		final Vector templates = emailTemplates;
		DatabaseTask task = new DatabaseTask()
		{
			@Override
			public String getTaskName()
			{
				return "EmailTemplatesUpdater";
			}
			
            @Override
            public void execute() throws SQLite.Exception
            {
            	// The whole update is one exec string: begin, delete all, one insert per template,
            	// commit. Three templates give five statements in one call.
            	StringBuffer buff = new StringBuffer();
            	buff.append("begin; ");
            	buff.append(SqlStatements.deleteEmailTemplates());
            	for (int i = 0; i < templates.size(); i++)
            	{
            		// Every element must be a ContactPlaceholders, or this cast throws
            		// ClassCastException.
            		buff.append(SqlStatements.insertEmailTemplate((ContactPlaceholders)templates.get(i)));
            	}
            	buff.append("commit; ");
            	exec(buff.toString());
            }
		};
		com.evdevel.project.AbstractProject.updateDatabaseStatic(appDatabase, task);
	}

	/**
	 * Class for reading email templates from global settings.
	 * 
	 *
	 */
	class EmailTemplatesReader extends ProjectDbReaderTask
	{
        @Override
        public void runQuery() throws SQLite.Exception
        {
			// A new Vector replaces the cache on each run instead of adding to the old one.
			emailTemplates = new Vector();
            ResultSet rs = new ResultSet();
            query(SqlStatements.selectEmailTemplates(), rs);
            Vector rows = rs.GetRows();
			for(int i=0; i<rows.size(); i++)
			{
			    String[] row = (String[])rows.get(i);
				ContactPlaceholders template = 
                    new ContactPlaceholders(row[0], row[1], row[2]);
				emailTemplates.add(template);
			}
			// Sorted with StringComparator, so the stored row order does not matter.
			Collections.sort(emailTemplates, new StringComparator());
        }

		@Override
		public String getReaderName()
		{
			return "EmailTemplatesReader";
		}
	}

	@Override
	public boolean isNotifyOnFtpSuccess()
	{
		// Defaults to false when the preference was never set.
		return getBooleanPref(notifyOnFtpSuccessKey, false);
	}

	/**
	 * @param value
	 */
	public void setNotifyOnFtpSuccess(boolean value)
	{
		setBooleanPref(notifyOnFtpSuccessKey, value);
	}
	
	public LinkPageTemplatesResultset getLinkPageTemplates(boolean forceRefresh)
	{
		// Forcing marks the cache out of sync, so the check below falls through to a reread.
		if (forceRefresh)
			linkPageTemplates.SetInSync(false);
		if (linkPageTemplates.IsInSync())
			return linkPageTemplates;
		if (linkPageTemplateReader == null)
			linkPageTemplateReader = new LinkPageTemplateReader();
		// The reader fills linkPageTemplates in place, so the returned object is the same one on
		// every call.
		com.evdevel.project.AbstractProject.readProjectData(appDatabase, linkPageTemplateReader);
		return linkPageTemplates;
	}
	
	/**
	 * Class for reading link page templates.
	 * 
	 *
	 */
	class LinkPageTemplateReader extends ProjectDbReaderTask
    {
        @Override
        public void runQuery() throws SQLite.Exception
        {
	        // The options are keyed by columns 0, 1 and 2 and given to the cache before the
	        // templates are filled.
	        HashtableResultSet rs = fillResultSet(new HashtableResultSet(new int[] {0,1,2}),
	                SqlStatements.selectLinkPageTemplateOptions(), false);
            linkPageTemplates.SetLinkPageTemplateOptions(rs);
            fillResultSet(linkPageTemplates,
	                SqlStatements.selectLinkPageTemplates(), false);
        }
        @Override
        public String getReaderName()
		{
			return "LinkPageTemplateReader";
		}
    }
	
	/**
	 * @param template
	 * @param project 
	 */
	public void saveLinkPageTemplate(LinkPageTemplateSettings template, 
			final Project project)
	{
		final LinkPageTemplateSettings t = template;
		DatabaseTask task = new DatabaseTask()
		{
            @Override
            public void execute() throws SQLite.Exception
            {
            	exec("begin; ");

            	// An id of -1 marks a template not yet stored.
            	if (t.getId() == -1)
            	{
            		// this is a new item, insert
                	exec(SqlStatements.insertLinkPageTemplate());
                	// The id is read right after the insert, before any other statement runs on
                	// the connection.
                	int id = newId();
                	t.setId(id);
                	// Options with no value are stored as an empty string.
                	for (String key: (Set<String>) t.getKeys())
                	{
                    	exec(SqlStatements.insertLinkPageTemplateOption(t.getId(), key, 
                    			t.getValue(key, "")));
                	}
                	// Only new templates are added to the cache; stored ones are not put again.
                	linkPageTemplates.PutKeyValue(id, t);
            	}
            	else
            	{
            		// this is an item that needs to be updated
                	exec(SqlStatements.deleteLinkPageTemplateOptions(t.getId()));
                	// now insert the options
                	for (String key: (Set<String>) t.getKeys())
                	{
                    	exec(SqlStatements.insertLinkPageTemplateOption(t.getId(), key, 
                    			t.getValue(key, "")));
                	}
            	}
            	
            	exec("commit; ");
            }
		};
		com.evdevel.project.AbstractProject.updateDatabaseStatic(appDatabase, task);
	}
	
	/**
	 * @param template
	 * @param project
	 */
	public void deleteLinkPageTemplate(LinkPageTemplateSettings template, 
			final Project project)
	{
		final LinkPageTemplateSettings t = template;
		DatabaseTask task = new DatabaseTask()
		{
            @Override
            public void execute() throws SQLite.Exception
            {
            	// A single delete by id, outside any transaction; the linkPageTemplates cache is
            	// not changed here.
            	exec(SqlStatements.deleteLinkPageTemplate(t.getId()));
            }
		};
		com.evdevel.project.AbstractProject.updateDatabaseStatic(appDatabase, task);
	}
	
	/**
	 * @param forceRefresh 
	 * @return HTML Page templates
	 */
	public LinkPageTemplatesResultset getHtmlPageTemplates(boolean forceRefresh)
	{
		// Rereads unless the cache is in sync and no refresh was asked for.
		if (!forceRefresh && htmlPageTemplates.IsInSync())
			return htmlPageTemplates;
		// Copied into a final local so the anonymous reader can use it.
		final boolean refresh = forceRefresh;
		ProjectDbReaderTask reader = new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
		        // read the html template options
				HashtableResultSet rs = new HashtableResultSet(new int[] {0,1,2});
				query(SqlStatements.selectHtmlTemplateOptions(), rs);
		        htmlPageTemplates.SetLinkPageTemplateOptions(rs);
		        // now read the templates themselves
		        fillResultSet(htmlPageTemplates, 
		                SqlStatements.selectHtmlTemplates(), refresh);
			}
			@Override
			public String getReaderName()
			{
				return "HTMLTemplateReader";
			}
		};
		com.evdevel.project.AbstractProject.readProjectData(appDatabase, reader);
        return htmlPageTemplates;
	}
	
	public void saveHtmlPageTemplates(Vector templates)
	{
		final Vector t = templates;
		DatabaseTask task = new DatabaseTask()
		{
            @Override
            public void execute() throws SQLite.Exception
            {
            	exec("begin; ");
            	// Four cases per template: new and user-defined is inserted with options and
            	// cached; new and default is skipped; stored and default has its row deleted;
            	// stored and user-defined has its options replaced.
            	for (int i = 0; i < t.size(); i++)
            	{
            		LinkPageTemplate template = (LinkPageTemplate)t.get(i);
            		if (template.getId() == -1)
            		{
            			// this is a new item, insert
            			if (! template.isDefault())
            			{
            				// this is a user-defined HTML template, insert it
	                    	exec(SqlStatements.insertHtmlTemplate());
	                    	// The id is read right after the insert and stored on the template
	                    	// before its options are written.
	                    	int id = newId();
	                    	template.setId(id);
	                    	for (String key: (Set<String>) template.getKeys())
	                    	{
	                        	exec(SqlStatements.insertHtmlTemplateOption(template.getId(), key, 
	                        			template.getValue(key, "")));
	                    	}
	                    	// Only newly inserted templates are added to the cache.
	                    	htmlPageTemplates.PutKeyValue(id, template);
            			}
                	}
                	else
                	{
                		if (template.isDefault())
                		{
		                	// this is a default HTML template
		                	exec(SqlStatements.deleteHtmlTemplate(template.getId()));
                		}
                		else
                		{
		                	// this is an user HTML, update it
		                	exec(SqlStatements.deleteHtmlTemplateOptions(template.getId()));	
		                	// insert the options
		                	for (String key: (Set<String>) template.getKeys())
		                	{
		                    	exec(SqlStatements.insertHtmlTemplateOption(template.getId(), key, 
		                    			template.getValue(key, "")));
		                	}
                		}
                	}
            	}
            	// All templates share one transaction, committed after the last one.
            	exec("commit; ");        	
            }
		};
		com.evdevel.project.AbstractProject.updateDatabaseStatic(appDatabase, task);
	}
	
	@Override
	public void loginWithSavedCredentials()
	{
		Preferences prefs = Preferences.userNodeForPackage(LinkManager.class);
		// Falls back to Administrator and defaultPasswordHash when nothing was saved; the stored
		// value is already a hash and is passed as it is.
		String usr = prefs.get("LastUserName", "Administrator");
		String md5p = prefs.get("LastUserPassword", defaultPasswordHash);
		appDatabase.login(usr, md5p);
	}
	
    /**
     * Get the server data from the server name and port
     */
    @Override
    public ServerAccessData getServerAccessData(String serverName, 
            String serverPort)  throws ConfigurationException
    {
    	// After a reopen in open, each lookup resets the database connection first.
    	if (userSwitched)
    		appDatabase.resetConnection();
    	return appDatabase.getServerAccessData(serverName, serverPort);
    }

	@Override
	protected boolean applyServerLicense()
	{
		// on a server edition, apply the server license
		if (LicenseManager.isServerEdition())
		{
			// Applies the server license to the application database only on a server edition and
			// records it as applied.
			Application.GetStorage().getDatabase().applyLicense(
					LicenseManager.getServerLicense());
			LicenseManager.setServerLicenseApplied(true);
			return true;
		}
		else
			return false;
	}

	/**
	 * @return an int hashset to store the ids of the favorite search engines
	 */
	public IntHashSet getFavoriteSearchEngines()
	{
		// Final so the anonymous reader can fill it; the method returns it after the read.
		final IntHashSet ids = new IntHashSet();
		ProjectDbReaderTask task = new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception, ConfigurationException
			{
				ResultSet rs = new ResultSet();
				query(SqlStatements.selectFavoriteSearchEngines(),
						rs);
	            Vector rows = rs.GetRows();
                for (int i = 0; i < rows.size(); i++)
                {
                	String[] row = (String[])rows.get(i);
                    // The first column is parsed as an int; text that is not a number makes
                    // parseInt throw NumberFormatException.
                    int id = Integer.parseInt(row[0]);
                    // Adding to the set merges duplicate ids into one.
                    ids.add(id);
                }
			}
            @Override
            public String getReaderName()
            {
            	return "FavoriteSearchEnginesReader";
            }
		};
		com.evdevel.project.AbstractProject.readProjectData(appDatabase, task);
		return ids;
	}
	
	public void saveFavoriteSearchEngines(final IntHashSet searchEngineIds)
	{
		DatabaseTask task = new DatabaseTask()
		{
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException
			{
				// Deletes every favorite, then inserts one row per id in the set; no begin or
				// commit is issued here.
				exec(SqlStatements.deleteFavoriteSearchEngines());
				int[] ids = searchEngineIds.getKeys();
				for (int id : ids)
				{
					exec(SqlStatements.insertFavoriteSearchEngine(id));
				}
			}
		};
		com.evdevel.project.AbstractProject.updateDatabaseStatic(appDatabase, task);
	}

	/**
	 * The report and view overrides from here to upgradeReports return null or do nothing in this
	 * class.
	 */
	@Override
	public ArrayList getReportsToUpgrade(int dbVersion)
	{
		return null;
	}

	@Override
	public ArrayList getDefaultReports()
	{
		return null;
	}

	@Override
	public ArrayList getDefaultViews()
	{
		return null;
	}

	@Override
	public void saveReports(ArrayList reports)
	{
	}

	@Override
	public void saveViews(ArrayList views)
	{
	}

	@Override
	public void resetViews()
	{
	}

	@Override
	public void upgradeReports(ArrayList reportData,
			int oldVersion)
	{
	}
	
	public IntHashTable getSearchEngineExtraParameters()
	{
		// The reader fills rows; conversion to a table happens after readProjectData returns.
		final ResultSet rows = new ResultSet();
		ProjectDbReaderTask task = new ProjectDbReaderTask()
		{
			@Override
			public String getReaderName()
			{
				return "SEExtraParametersReader";
			}

			@Override
			public void runQuery() throws SQLite.Exception, ConfigurationException
			{
				query(SqlStatements.selectSearchEngineExtraParameters(), rows);
			}
		};
		Project.readProjectData(getDatabase(), task);
		IntHashTable table = new IntHashTable();
		for (int i = 0; i < rows.GetRowCount(); i++)
		{
			String[] row = (String[])rows.GetRows().get(i);
			// Column 0 is the search engine id and column 1 is stored as the value text.
			table.put(Integer.parseInt(row[0]), row[1]);
		}
		return table;
	}

	public void saveSearchEngineExtraParameters(final IntHashTable extraParameters)
	{
		DatabaseTask task = new DatabaseTask()
		{
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException
			{
				// Replaces every stored parameter with the entries of the given table.
				exec(SqlStatements.deleteSearchEngineExtraParameters());
				for (int cpid : extraParameters.keySetInt())
					exec(SqlStatements.insertSearchEngineExtraParameter(cpid, (String)extraParameters.get(cpid)));
			}
		};
		Project.updateDatabaseStatic(getDatabase(), task);
		// Reloads the search engine manager after the save, so it reads the new values.
		Application.GetSearchEngineManager().reload();
	}

	public ArrayList getUserNotes() {
		return userNotes;
	}

	public void loadUserNotes() {
		// Cleared before the read, so a failed read leaves the list empty.
		userNotes.clear();
		ProjectDbReaderTask task = new ProjectDbReaderTask() {
			@Override
			public String getReaderName() {
				return "ReadGlobalUserNotes";
			}

			@Override
			public void runQuery() throws SQLite.Exception,
					ConfigurationException {
				ResultSet rs = new ResultSet();
				query(SqlStatements.selectGlobalUserNotes(), rs);

				for (int i = 0; i < rs.GetRowCount(); ++i) {
					String[] row = (String[]) rs.GetRows().get(i);
					// Columns are id, chapter id, text and update time, the numbers parsed in base
					// 10.
					int id = Integer.parseInt(row[0], 10);
					int chapterId = Integer.parseInt(row[1], 10);
					String text = row[2];
					int updatedAt = Integer.parseInt(row[3], 10);

					userNotes.add(new DateNote(id, chapterId, text, updatedAt, 2, true));
				}
			}
		};

        AbstractProject.readProjectData(appDatabase, task);
	}

	/**
	 * The methods from here down delegate to the methods above under other names.
	 */
	public IntHashSet getFavoriteEngines() {
		return getFavoriteSearchEngines();
	}

	public void setFavoriteEngines(IntHashSet searchEngineIds) {
		saveFavoriteSearchEngines(searchEngineIds);
	}

	public void saveSearchEngineParameters(IntHashTable extraParameters) {
		saveSearchEngineExtraParameters(extraParameters);
	}

	public ArrayList getNotes() {
		return getUserNotes();
	}

	public LinkPageTemplatesResultset getLinkPageSettings(boolean forceRefresh) {
		return getLinkPageTemplates(forceRefresh);
	}

	/** The HTML templates that link page settings name by their template id. */
	public LinkPageTemplatesResultset getTemplateCache(boolean forceRefresh) {
		// Same cache and refresh rules as getHtmlPageTemplates.
		return getHtmlPageTemplates(forceRefresh);
	}

	public void saveLinkPageSettings(LinkPageTemplateSettings template, Project project) {
		saveLinkPageTemplate(template, project);
	}

	public void deleteLinkPageSettings(LinkPageTemplateSettings template, Project project) {
		deleteLinkPageTemplate(template, project);
	}

	public void flushChanges() {
		// The result is discarded, so a caller cannot tell a skipped save from a failed one.
		saveGlobalPrefs();
	}
}
