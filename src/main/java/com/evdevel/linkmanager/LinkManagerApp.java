/*
 * Keeps one shared LinkManagerApp per application directory and opens its storage there, upgrading
 * the database schema before returning it. getInstance and openInstance both go through the static
 * instance field. When that field is null, or the object was opened on another path, openDatabase
 * builds or reuses the object and calls open. It repeats while an upgrade is reported as needed,
 * closing and backing up the database before each upgrade. Most ApplicationStorage overrides here
 * do nothing or return null or false.
 */
package com.evdevel.linkmanager;

import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.util.Message;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

public class LinkManagerApp extends ApplicationStorage {

	private static LinkManagerApp instance;

    /**
     * Access to SearchManager database
     * @param parentDirectory
     * @throws ConfigurationException
     */
    public static synchronized LinkManagerApp getInstance(String parentDirectory) throws ConfigurationException {
    	return openInstance(parentDirectory, false);
    }
	
    public static synchronized LinkManagerApp openInstance(String parentDirectory, boolean snapshot) throws ConfigurationException {
    	// Both entry points synchronize on the class, so only one thread opens or switches the
    	// database at a time. A repeat call with the same path returns the cached instance
    	// untouched, whatever snapshot flag it passes.
    	if (instance == null) {
    		openDatabase(parentDirectory, snapshot);
    	} else if (currentPath.compareTo(parentDirectory) != 0) {
    		// closeStorage in this class does nothing and returns false; openDatabase then reuses
    		// the same non-null instance and calls open on the new path.
    		instance.closeStorage();
    		openDatabase(parentDirectory, snapshot);
    	}
    	return instance;
    }

	private static void openDatabase(String parentDirectory, boolean snapshot)
			throws ConfigurationException {
		// process a list of ordered database schema upgrades
        boolean loop = true;
		// Each pass reopens the storage and checks the schema again, repeating only while
		// upgradeSchema returns true. An upgrade that leaves more to do is therefore followed by
		// another open and check.
		do {
    		try {
				if (instance == null) {
					instance = new LinkManagerApp(parentDirectory);
				}
	    		instance.open(parentDirectory, snapshot);
	    		
	    		DbSchemaUpgradeTool schemeChange = instance.projectDatabase.getSchemaUpgradeTool();
	            if (schemeChange != null && schemeChange.isUpgradeNeeded()) {
	            	// The path is read before the database is closed, and backupDatabase gets it
	            	// only after the close, together with the upgrade tool's version.
	            	String backupDatabase = instance.projectDatabase.getDatabasePath();
	            	instance.projectDatabase.close();
	            	backupDatabase(backupDatabase, schemeChange.getVersion());
	
	            	// For a directory such as /app these become /app/data/ and /app/tmp/, each
	            	// ending in the separator.
	            	String dbFilePath = parentDirectory +
	        			File.separator + "data" + File.separator;
	            	String backupDirPath = parentDirectory +
	        			File.separator + "tmp" + File.separator;
	            	loop = instance.upgradeSchema(
	            			schemeChange, dbFilePath, backupDirPath);
	    		} else {
	    			loop = false;
	    		}
			} catch (ConfigurationException e) {
				// Every ConfigurationException is rethrown; these branches only decide what is
				// logged first. Status 3 leaves without logging. Otherwise a loaded project
				// database logs the database format message, else status 2 logs the preferences
				// format message, and any other status is rethrown silently.
				if (e.GetStatus() == 3) {
					throw e;
				} else if (instance != null && instance.projectDatabase.isProjectDatabaseLoaded()) {
					Server.log(Level.INFO,
							Message.Arg(Server.getMessages(),
							"Unsupported database file format.", e.getMessage()));
				} else if (e.GetStatus() == 2) {
					Server.log(Level.INFO,
							Message.Arg(Server.getMessages(),
							"Unsupported application preferences database file format.", e.getMessage()));
				}
				throw e;
			}
		} while (loop);
	}

    /**
	 * Create a LinkManagerApp instance.
	 * @param applicationPath
	 * @throws ConfigurationException
	 */
	public LinkManagerApp(String applicationPath) throws ConfigurationException {
		super(applicationPath);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#getProjectDatabase()
	 */
	@Override
	public ProjectDatabase2 getProjectDatabase() {
		// Reads the static singleton, so this returns the shared instance's database whichever
		// LinkManagerApp it is called on, or null after resetInstance.
		return instance == null ? null : instance.projectDatabase;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#resetInstance()
	 */
	@Override
	public void resetInstance() {
		// Clearing the static field makes the next getInstance or openInstance construct a new
		// object.
		instance = null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#getServerAccessData(java.lang.String, java.lang.String)
	 */
	@Override
	public ServerAccessData getServerAccessData(String dataServer, String user) {
		// Delegates to createServerAccessData, which returns null here; a subclass overriding that
		// protected method supplies real data.
		return createServerAccessData(dataServer, user);
	}

	protected ServerAccessData createServerAccessData(String dataServer, String user) {
		return null;
	}

	@Override
	protected void initialize() {
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#updateUserProfile(com.evdevel.util.UserProfile)
	 */
	@Override
	public boolean updateUserProfile(UserProfile userProfile) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#closeStorage()
	 */
	@Override
	public boolean closeStorage() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#saveSettings()
	 */
	@Override
	public void saveSettings() {
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#isModified()
	 */
	@Override
	public boolean isModified() {
		return false;
	}

	public ProjectInformation openProject(int arg0, DatabaseOperation arg1,
			AbstractProject arg2, boolean arg3) throws ConfigurationException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#isShared()
	 */
	@Override
	public boolean isShared() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#isLocked()
	 */
	@Override
	protected boolean isLocked() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#getProjects(int)
	 */
	@Override
	public ArrayList getProjects(int arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#getAllProjects()
	 */
	@Override
	public ArrayList getAllProjects() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#getOpenProjects()
	 */
	@Override
	public ArrayList getOpenProjects() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#setOpenProjects(java.util.ArrayList)
	 */
	@Override
	public void setOpenProjects(ArrayList arg0) {
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#setPersistentProjects(java.util.ArrayList)
	 */
	@Override
	public void setPersistentProjects(ArrayList persistent) {
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#saveProjects()
	 */
	@Override
	public void saveProjects() {
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#setProjectsDirectory(java.io.File)
	 */
	@Override
	public void setProjectsDirectory(File dir) {
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ApplicationStorage#moveProjects(java.util.ArrayList, int)
	 */
	@Override
	public void moveProjects(ArrayList projectId, int ofs) {
	}

}
