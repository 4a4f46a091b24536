package com.evdevel;

import com.evdevel.db.ProjectDatabase2;
import com.evdevel.db.RemoteDatabaseClient;
import com.evdevel.db.schema.DbSchema;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.prefs.PreferenceStore;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The program's own data in its data folder: the application database (local file, or the
 * server's when the data are remote) and the settings of the current user, kept in memory and
 * written back by saveGlobalPrefs. Each program supplies its subclass.
 */
public abstract class ApplicationStorage implements Storage, PreferenceStore {
	public static final String DEFAULT_PASSWORD = "";
	protected static final String defaultPasswordHash = AbstractApplication.getStringMD5(DEFAULT_PASSWORD);
	public static final String dataDirName = "data";
	public static final String tmpDirName = "tmp";
	public static final String oldVersionDirName = "oldversion";
	public static final String versionFileName = "version.txt";

	/** The data folder the storage is open on. */
	protected static String dataFolder = "";
	private static boolean remote = false;
	private static boolean pendingUpdates = false;
	private static DbSchema schema;
	/** The last opening upgraded the database's schema. */
	protected static boolean schemaUpgraded = false;

	protected ProjectDatabase2 appDatabase;
	/** The current user's settings: key to value (a String). */
	protected final HashtableResultSet globalPrefs = new HashtableResultSet();
	protected boolean templatesLoaded = false;
	private boolean autoSave = true;

	protected ApplicationStorage(String dataFolder) throws ConfigurationException {
		ApplicationStorage.dataFolder = dataFolder;
	}

	// ///////////////////////// mode

	public static boolean isRemote() {
		return remote;
	}

	protected static void setRemote(boolean value) {
		remote = value;
	}

	/** The data come from a server that keeps its own project limits. */
	public static boolean isRestricted() {
		return remote;
	}

	/** Updates were left unfinished the last time the data were used. */
	public static boolean hasPendingUpdates() {
		return pendingUpdates;
	}

	public static void setPendingUpdates(boolean value) {
		pendingUpdates = value;
	}

	public static void setSchema(com.evdevel.db.schema.SchemaInfo dbSchema) {
		schema = DbSchema.of(dbSchema);
	}

	public static DbSchema getSchema() {
		return schema;
	}

	// ///////////////////////// life cycle

	/** Logs the user in and loads the settings. */
	protected abstract void initialize() throws ConfigurationException;

	/**
	 * Opens the application database of the data folder (the server's when the data are remote)
	 * and initialises the storage on it.
	 */
	protected void openDatabase(String path, boolean reopenIfAlreadyOpen) throws ConfigurationException {
		if (appDatabase != null && appDatabase.isOpen() && !reopenIfAlreadyOpen && path.equals(dataFolder))
			return;
		dataFolder = path;
		new File(path, dataDirName).mkdirs();
		new File(path, tmpDirName).mkdirs();
		appDatabase = remote ? RemoteDatabaseClient.getInstance() : openLocalDatabase(path);
		initialize();
	}

	/** The application database file of the data folder. */
	protected ProjectDatabase2 openLocalDatabase(String path) throws ConfigurationException {
		return com.evdevel.db.ApplicationDatabase.open(path + File.separator + dataDirName, schema);
	}

	public ProjectDatabase2 getDatabase() {
		return appDatabase;
	}

	public ProjectDatabase2 getProjectDatabase() {
		return appDatabase;
	}

	/** The folder backups are written to: the setting "backupfolder", else backup in the data folder. */
	public String getBackupLocation() {
		return getString(AbstractApplication.backupFolderKey, AbstractApplication.GetDefaultBackupFolder());
	}

	public String getBackupFolder() {
		return getBackupLocation();
	}

	public String getBackupDirectory() {
		return getBackupLocation();
	}

	/** The folder reports are written to: the setting "GlobalReportsPath", else Reports in the data folder. */
	public String getReportsFolder() {
		return getString("GlobalReportsPath", dataFolder + File.separator + "Reports");
	}

	/** Upgrades the application database's schema; true when it was upgraded. */
	protected boolean upgradeSchema(DbSchemaUpgradeTool tool, String dataPath, String tmpPath)
			throws ConfigurationException {
		return AbstractProject.upgradeSchemaStatic(tool, "", dataPath, tmpPath);
	}

	/**
	 * Keeps a copy of the database file and its schema version in backup/oldversion, so the data
	 * can go back to this version.
	 */
	protected static void backupBeforeMigration(String dbFilePath, int oldVersion) {
		File source = new File(dbFilePath);
		File folder = new File(new File(dataFolder, AbstractApplication.backupDirName), oldVersionDirName);
		folder.mkdirs();
		try {
			FileUtils.copyFile(source, new File(folder, source.getName()));
			FileWriter w = new FileWriter(new File(folder, versionFileName));
			try {
				w.write(Integer.toString(oldVersion));
			} finally {
				w.close();
			}
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot back up " + dbFilePath + " before the migration", e);
		}
	}

	/** Puts the files kept by backupBeforeMigration back into the data folder. */
	protected static void restoreOldVersion(String path) {
		File folder = new File(new File(path, AbstractApplication.backupDirName), oldVersionDirName);
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().equals(versionFileName))
				continue;
			try {
				FileUtils.copyFile(files[i], new File(new File(path, dataDirName), files[i].getName()));
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Cannot restore " + files[i].getPath(), e);
			}
		}
	}

	/** Saves the settings and closes the database. */
	public boolean close() {
		saveSettings();
		dispose();
		return appDatabase == null || appDatabase.close();
	}

	public abstract void dispose();

	// ///////////////////////// users

	/** A login is asked for when the data are shared through a server. */
	protected boolean isLoginRequired() {
		return remote;
	}

	public abstract void loginWithSavedCredentials();

	/** Forgets the settings read for the user who leaves. */
	public void clearUserState() {
		globalPrefs.CleanupAll();
		proxySettings = null;
	}

	/** The data the server cached for the user who leaves are dropped. */
	public void releaseUser() {
		if (remote && appDatabase != null)
			appDatabase.refreshCache();
	}

	public abstract boolean changeDefaultUser(UserProfile profile);

	public abstract ServerAccessData getServerAccessData(String serverName, String serverPort)
			throws ConfigurationException;

	protected abstract boolean applyServerLicense();

	/** Called after the settings were read; the user's look and language apply from now on. */
	protected void loadSettings() {
		AbstractApplication.ResetGetMailSettings();
		AbstractApplication.ResetContactGetMailSettings();
	}

	// ///////////////////////// settings

	public abstract boolean saveGlobalPrefs();

	/** The settings were written: they are in sync with the database again. */
	protected void onPrefsSaved() {
		globalPrefs.SetInSync(true);
	}

	public void saveSettings() {
		saveGlobalPrefs();
	}

	public void save() {
		saveGlobalPrefs();
	}

	public void flush() {
		saveGlobalPrefs();
	}

	public void commit() {
		saveGlobalPrefs();
	}

	/** With auto save, each change is written at once. */
	public void setAutoSave(boolean value) {
		autoSave = value;
	}

	public String getString(String key, String def) {
		Object value = globalPrefs.GetValue(key);
		return value == null ? def : value.toString();
	}

	public void putString(String key, String value) {
		if (value == null)
			globalPrefs.RemoveKey(key);
		else
			globalPrefs.PutKeyValue(key, value);
		globalPrefs.SetInSync(false);
		if (autoSave)
			saveGlobalPrefs();
	}

	public void removeSetting(String key) {
		if (globalPrefs.RemoveKey(key) != null) {
			globalPrefs.SetInSync(false);
			if (autoSave)
				saveGlobalPrefs();
		}
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key, Integer.toString(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void putInt(String key, int value) {
		putString(key, Integer.toString(value));
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getString(key, null);
		return value == null ? def : Boolean.valueOf(value.trim()).booleanValue();
	}

	public void putBoolean(String key, boolean value) {
		putString(key, Boolean.toString(value));
	}

	public double getDouble(String key, double def) {
		try {
			return Double.parseDouble(getString(key, Double.toString(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Writes the value; true when it changed. */
	public boolean updateBoolean(String key, boolean value) {
		String old = getString(key, null);
		putBoolean(key, value);
		return old == null || Boolean.valueOf(old).booleanValue() != value;
	}

	public boolean updateInt(String key, int value) {
		String old = getString(key, null);
		putInt(key, value);
		return old == null || !old.equals(Integer.toString(value));
	}

	public void setString(String key, String value) { putString(key, value); }
	public void setInt(String key, int value) { putInt(key, value); }
	public void setBoolean(String key, boolean value) { putBoolean(key, value); }
	public void SetString(String key, String value) { putString(key, value); }
	public void SetInt(String key, int value) { putInt(key, value); }
	public void SetBoolean(String key, boolean value) { putBoolean(key, value); }
	public String GetString(String key, String def) { return getString(key, def); }
	public int GetInt(String key, int def) { return getInt(key, def); }
	public boolean GetBoolean(String key, boolean def) { return getBoolean(key, def); }
	public boolean readBoolean(String key, boolean def) { return getBoolean(key, def); }
	public int readInt(String key, int def) { return getInt(key, def); }
	public void writeString(String key, String value) { putString(key, value); }
	public String get(String key, String def) { return getString(key, def); }
	public void put(String key, String value) { putString(key, value); }
	public String getValue(String key, String def) { return getString(key, def); }
	public void setValue(String key, String value) { putString(key, value); }
	public boolean getFlag(String key, boolean def) { return getBoolean(key, def); }
	public int getIntPreference(String key, int def) { return getInt(key, def); }
	public boolean getBooleanPreference(String key, boolean def) { return getBoolean(key, def); }
	public boolean getBooleanPref(String key, boolean def) { return getBoolean(key, def); }
	public void setBooleanPref(String key, boolean value) { putBoolean(key, value); }
	public void setPreference(String key, String value) { putString(key, value); }
	public void setIntPreference(String key, int value) { putInt(key, value); }
	public String readString(String key, String def) { return getString(key, def); }
	public double readDouble(String key, double def) { return getDouble(key, def); }
	public void setDouble(String key, double value) { putString(key, Double.toString(value)); }
	public float getFloat(String key, float def) { return (float) getDouble(key, def); }

	public boolean isNotifyOnFtpSuccess() { return getBoolean("NotifyOnFTPSuccess", false); }
	public boolean isShowFtpSuccess() { return isNotifyOnFtpSuccess(); }
	public boolean isShowFtpSuccessMessage() { return isNotifyOnFtpSuccess(); }

	public void refresh() { reload(); }

	/** Reads the settings from the application database again. */
	public void reload() {
		try {
			initialize();
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Cannot reload the application settings", e);
		}
	}

	/** The server holding the data cannot be reached: the program goes on without its imports. */
	public void handleServerDisconnected() {
		AbstractApplication.HandleServerConnectionFailed(true);
	}

	/** The server is back: what was not read from it yet is read now. */
	public void handleServerConnected() {
		if (!templatesLoaded)
			loadTemplates();
	}

	// ///////////////////////// proxy

	private ProxySettings proxySettings;

	/** The proxy the program connects through, from the settings. */
	public ProxySettings getProxySettings() {
		if (proxySettings == null) {
			ProxySettings p = new ProxySettings();
			p.setEnabled(getBoolean("UseProxy", false));
			p.setHost(getString("ProxyServer", ""));
			try {
				p.setPort(Integer.parseInt(getString("ProxyPort", "8080").trim()));
			} catch (NumberFormatException e) {
				p.setPort(8080);
			}
			p.setUseAuth(getBoolean("UseProxyAuth", false));
			p.setUser(getString("ProxyUser", ""));
			String pass = getString("ProxyPass", "");
			try {
				pass = pass.length() == 0 ? pass : PasswordCipher.decrypt(pass);
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot decrypt the proxy password", e);
			}
			p.setPassword(pass);
			p.setNtlm(getBoolean("ProxyNtlm", false));
			proxySettings = p;
		}
		return proxySettings;
	}

	/** The proxy settings changed: they are read again on next use. */
	public void resetProxy() {
		proxySettings = null;
	}

	// ///////////////////////// licence settings of a server's storage

	private final LicenseSettings licenseSettings = new LicenseSettings();

	public LicenseSettings getLicenseSettings() {
		return licenseSettings;
	}

	public LicenseSettings getConfiguration() {
		return licenseSettings;
	}

	/** The licence ID and key the server's data are registered with. */
	public class LicenseSettings {
		public void setLicenseId(String id) {
			putString("Server.LicenseID", id);
		}

		public void setLicenseKey(String key) {
			putString("Server.LicenseKey", key);
		}
	}

	// ///////////////////////// projects

	private static final String lastProjectKey = "LastProject";

	public String getLastProjectName() {
		return getString(lastProjectKey, null);
	}

	public void saveLastProject(String name) {
		putString(lastProjectKey, name);
	}

	/** The projects of the data folder (names), from the application database. */
	public ArrayList listProjects(boolean useCache) {
		if (appDatabase == null)
			return new ArrayList();
		if (!useCache)
			appDatabase.refreshCache();
		ArrayList projects = appDatabase.listProjects();
		return projects == null ? new ArrayList() : projects;
	}

	public ArrayList getProjectList() {
		return listProjects(true);
	}

	public ArrayList getProjectNames() {
		return listProjects(true);
	}

	public ArrayList getProjectNames(boolean refresh) {
		return listProjects(!refresh);
	}

	// ///////////////////////// templates

	public abstract Vector getEmailTemplates();

	/** Reads the templates kept in the application database. */
	protected void loadTemplates() {
		getEmailTemplates();
		templatesLoaded = true;
	}

	// ///////////////////////// reports and views kept per version

	public abstract ArrayList getReportsToUpgrade(int dbVersion);
	public abstract ArrayList getDefaultReports();
	public abstract ArrayList getDefaultViews();
	public abstract void saveReports(ArrayList reports);
	public abstract void saveViews(ArrayList views);
	public abstract void resetViews();
	public abstract void upgradeReports(ArrayList reportData, int oldVersion);

	/** Keeps the reports brought in for the project. */
	protected void importReports(int projectId, ArrayList reports) {
		if (reports != null && reports.size() > 0)
			saveReports(reports);
	}

	// ///////////////////////// passwords kept by older versions

	public abstract void encryptStoredPasswords(SQLite.Database db) throws Throwable;

	public abstract void encryptProjectPasswords(File projFile);

	// ///////////////////////// update and backup/restore lock files of the server's projects

	private final java.util.Hashtable projectFileLocks = new java.util.Hashtable();

	private File projectLockFile(String projectName, String name) {
		return new File(AbstractApplication.GetApplicationFolder() + File.separator + "data" + File.separator
				+ projectName, name);
	}

	private synchronized void lockProjectFile(String projectName, String name) throws java.io.FileNotFoundException,
			IOException {
		File file = projectLockFile(projectName, name);
		if (projectFileLocks.containsKey(file.getPath()))
			return;
		file.getParentFile().mkdirs();
		java.io.RandomAccessFile stream = new java.io.RandomAccessFile(file, "rw");
		java.nio.channels.FileLock lock;
		try {
			lock = stream.getChannel().tryLock();
		} catch (java.nio.channels.OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			stream.close();
			throw new IOException("The lock file is held: " + file.getPath());
		}
		projectFileLocks.put(file.getPath(), lock);
	}

	private synchronized void unlockProjectFile(String projectName, String name) throws java.io.FileNotFoundException,
			IOException {
		File file = projectLockFile(projectName, name);
		java.nio.channels.FileLock lock = (java.nio.channels.FileLock) projectFileLocks.remove(file.getPath());
		if (lock == null)
			return;
		lock.release();
		lock.channel().close();
		file.delete();
	}

	/** True when this or another process holds the lock file. */
	private synchronized boolean isProjectFileLocked(String projectName, String name) {
		File file = projectLockFile(projectName, name);
		if (projectFileLocks.containsKey(file.getPath()))
			return true;
		if (!file.exists())
			return false;
		try {
			java.io.RandomAccessFile stream = new java.io.RandomAccessFile(file, "rw");
			try {
				java.nio.channels.FileLock lock = stream.getChannel().tryLock();
				if (lock == null)
					return true;
				lock.release();
				return false;
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return true;
		}
	}

	public void lockUpdateFile(String projectName) throws java.io.FileNotFoundException, IOException {
		lockProjectFile(projectName, "update.lock");
	}

	public void unlockUpdateFile(String projectName) throws java.io.FileNotFoundException, IOException {
		unlockProjectFile(projectName, "update.lock");
	}

	public boolean isUpdateFileLocked(String projectName) {
		return isProjectFileLocked(projectName, "update.lock");
	}

	public void lockBackupFile(String projectName) throws java.io.FileNotFoundException, IOException {
		lockProjectFile(projectName, "backup.lock");
	}

	public void unlockBackupFile(String projectName) throws java.io.FileNotFoundException, IOException {
		unlockProjectFile(projectName, "backup.lock");
	}

	public boolean isBackupFileLocked(String projectName) {
		return isProjectFileLocked(projectName, "backup.lock");
	}
}
