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
import java.util.Collection;
import java.util.Set;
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
		if (appDatabase != null && appDatabase.isOpen() && !(appDatabase instanceof RemoteDatabaseClient))
			appDatabase.close();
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

	/** Writes the setting; true when its value changed. */
	public boolean putString(String key, String value) {
		Object old = globalPrefs.GetValue(key);
		if (value == null)
			globalPrefs.RemoveKey(key);
		else
			globalPrefs.PutKeyValue(key, value);
		globalPrefs.SetInSync(false);
		if (autoSave)
			saveGlobalPrefs();
		return old == null ? value != null : !old.equals(value);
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

	public boolean setString(String key, String value) { return putString(key, value); }
	public boolean setInt(String key, int value) { return putString(key, Integer.toString(value)); }
	public boolean setBoolean(String key, boolean value) { return putString(key, Boolean.toString(value)); }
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

	/** Opens the application database of the folder (the current one when null) again and reads the settings. */
	public void reload(String path, boolean reopenIfAlreadyOpen) {
		String folder = path == null ? dataFolder : path;
		try {
			// the server's database is not closed: that would log the user out and drop the
			// connection, and initialize logs in again only when no user is known
			if (reopenIfAlreadyOpen && appDatabase != null && !remote)
				appDatabase.close();
			openDatabase(folder, reopenIfAlreadyOpen);
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Cannot reopen the application database of " + folder, e);
		}
	}

	/** The projects by ID and name (the Project table). */
	public com.evdevel.resultset.ProjectResultSet getDatabase(com.evdevel.db.CachedDatabaseBase repository) {
		return getProjects(repository);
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

	/** The proxy the program connects through: the default one of the proxies, else the one of the settings. */
	public ProxySettings getDefaultProxySettings() {
		Vector proxies = getProxySettings();
		for (int i = 0; i < proxies.size(); i++)
			if (((ProxySettings) proxies.get(i)).isDefault())
				return (ProxySettings) proxies.get(i);
		return getSettingsProxy();
	}

	/** The proxy of the settings UseProxy, ProxyServer, ProxyPort, ... */
	private ProxySettings getSettingsProxy() {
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

	// ///////////////////////// backup and restore of a project (BackupDialog, RestoreDialog)

	/** The project's folder: data/&lt;project&gt; in the data folder. */
	protected File projectFolder(String projectName) {
		return new File(new File(dataFolder, dataDirName), projectName);
	}

	/** Where an archive is unzipped before it replaces a project: tmp/restore/&lt;project&gt;. */
	protected File restoreFolder(String projectName) {
		return new File(new File(new File(dataFolder, tmpDirName), "restore"), projectName);
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		file.delete();
	}

	private static void collectFiles(File folder, ArrayList files) {
		File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			if (children[i].isDirectory())
				collectFiles(children[i], files);
			else if (!children[i].getName().endsWith(".lock"))
				files.add(children[i]);
	}

	/**
	 * Zips the project's folder into the backup folder, as the file
	 * BackupDialog.buildBackupFileName names, its entries under &lt;project&gt;/. The listener follows
	 * the files and may cancel. The server backs up its own projects.
	 */
	public boolean backupProject(String projectName, String backupFolder, com.evdevel.util.ProgressEventListener listener,
			String logDetails) {
		if (remote)
			return appDatabase.saveProjectEntry(projectName, backupFolder, listener, logDetails);
		File folder = projectFolder(projectName);
		if (!folder.isDirectory())
			return false;
		File target = new File(backupFolder == null ? getBackupLocation() : backupFolder);
		target.mkdirs();
		File zip = new File(target, com.evdevel.ui.BackupDialog.buildBackupFileName(projectName));
		ArrayList files = new ArrayList();
		collectFiles(folder, files);
		com.evdevel.ui.BackupCallback callback = listener instanceof com.evdevel.ui.BackupCallback
				? (com.evdevel.ui.BackupCallback) listener : null;
		com.evdevel.event.BackupEventListener events = listener instanceof com.evdevel.event.BackupEventListener
				? (com.evdevel.event.BackupEventListener) listener : null;
		if (callback != null)
			callback.startBackupProgress(files.size());
		if (events != null)
			events.setTotalCount(Math.max(files.size(), 1));
		boolean done = false;
		try {
			java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
			try {
				int prefix = folder.getPath().length() + 1;
				for (int i = 0; i < files.size(); i++) {
					if (events != null && events.isBackupCanceled())
						return false;
					File file = (File) files.get(i);
					out.putNextEntry(new java.util.zip.ZipEntry(projectName + "/" + file.getPath().substring(prefix).replace(File.separatorChar, '/')));
					java.nio.file.Files.copy(file.toPath(), out);
					out.closeEntry();
					if (callback != null)
						callback.advanceBackupProgress();
					if (events != null)
						events.progressStep();
				}
			} finally {
				out.close();
			}
			done = true;
			return true;
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot back up " + projectName + " to " + zip, e);
			return false;
		} finally {
			if (!done)
				zip.delete();
			if (callback != null)
				callback.closeBackupProgress();
		}
	}

	/** The names of the archives (.zip) in the folder: the backup folder when it is null or empty. */
	public ArrayList listBackupFiles(String folder) {
		if (remote)
			return appDatabase.listVersions(folder);
		ArrayList names = new ArrayList();
		File[] files = new File(folder == null || folder.length() == 0 ? getBackupLocation() : folder).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".zip"))
				names.add(files[i].getName());
		return names;
	}

	/** The content of the backup file (remote data: copied from the server). */
	public com.evdevel.awrserver.db.FileContentResult getFileContent(String fileName) {
		return appDatabase.readProjectContent(fileName);
	}

	/** Unzips the archive of the folder (the backup folder when null) to the restore folder of the project. */
	public boolean unzipArchive(String archiveName, String folder, String projectName, int accessLevel) {
		if (remote)
			return appDatabase.updateProjectEntry(archiveName, folder, projectName, accessLevel);
		File zip = new File(folder == null || folder.length() == 0 ? getBackupLocation() : folder, archiveName);
		File target = restoreFolder(projectName);
		deleteTree(target);
		target.mkdirs();
		try {
			String root = target.getCanonicalPath() + File.separator;
			java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip));
			try {
				java.util.zip.ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File file = new File(target, entry.getName());
					if (!file.getCanonicalPath().startsWith(root))
						continue;
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot unzip " + zip, e);
			return false;
		}
		File[] restored = target.listFiles();
		return restored != null && restored.length == 1 && restored[0].isDirectory();
	}

	/**
	 * A trial licence restores only a project whose updates span no more days than the trial
	 * allows (Edition.TRIAL_DAYS).
	 */
	public boolean canRestoreWithTrial(String projectName, int accessLevel) {
		if (remote)
			return appDatabase.checkProjectAccess(projectName, accessLevel);
		File[] restored = restoreFolder(projectName).listFiles();
		if (restored == null || restored.length != 1)
			return false;
		File db = new File(restored[0], com.evdevel.project.ProjectPreferences.FILE_NAME);
		if (!db.isFile())
			return false;
		SQLite.Database database = new SQLite.Database();
		try {
			database.open(db.getPath(), 0);
			com.evdevel.resultset.ResultSet rs = new com.evdevel.resultset.ResultSet();
			database.exec(com.evdevel.linkmanager.db.SqlStatements.selectUpdateDates(), rs);
			java.util.HashSet days = new java.util.HashSet();
			for (int i = 0; i < rs.GetRowCount(); i++)
				days.add(((String[]) rs.GetRows().get(i))[0]);
			return days.size() <= com.evdevel.linkmanager.Edition.TRIAL_DAYS;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the update days of " + db, e);
			return false;
		} finally {
			try {
				database.close();
			} catch (SQLite.Exception e) {
			}
		}
	}

	/**
	 * Replaces the project's folder with the one the restore folder of the archive holds, and lists
	 * the project in the Project table when it is new.
	 */
	public boolean restoreProject(String tempName, String projectName, int accessLevel) {
		if (remote)
			return appDatabase.grantProjectAccess(tempName, projectName, accessLevel);
		File[] restored = restoreFolder(tempName).listFiles();
		if (restored == null || restored.length != 1 || !restored[0].isDirectory())
			return false;
		File target = projectFolder(projectName);
		com.evdevel.db.ConnectionManager.closeConnections(projectName);
		deleteTree(target);
		target.getParentFile().mkdirs();
		if (!restored[0].renameTo(target))
			return false;
		if (getProjects((com.evdevel.db.CachedDatabaseBase) null).GetProjectId(projectName) < 0)
			return addProjectInfo(new com.evdevel.project.ProjectInformation(projectName,
					new com.evdevel.util.JulianDay().GetJulianDay(), appDatabase.getProjectSize(projectName))) != -1;
		return true;
	}

	/** Deletes the restore folder of the archive's project. */
	public void removeTempProject(String projectName, int accessLevel) {
		if (remote)
			appDatabase.setProjectLevel(projectName, accessLevel);
		else
			deleteTree(restoreFolder(projectName));
	}

	/** An update of the project runs (here or in another instance). */
	public boolean isUpdateRunning(String projectName) {
		return isUpdateFileLocked(projectName);
	}

	/** The projects assigned to each user (UserProjects): user ID (Integer) to the set of project names. */
	public java.util.Hashtable getProjectAssignments() {
		java.util.Hashtable assignments = new java.util.Hashtable();
		Vector r = rows("select UserID, Project from UserProjects;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			Integer user = Integer.valueOf(toInt(row[0], -1));
			java.util.HashSet names = (java.util.HashSet) assignments.get(user);
			if (names == null)
				assignments.put(user, names = new java.util.HashSet());
			names.add(row[1]);
		}
		return assignments;
	}

	public synchronized boolean saveProjectAssignments(java.util.Hashtable assignments) {
		boolean ok = update("delete from UserProjects;", null);
		for (java.util.Iterator users = assignments.keySet().iterator(); users.hasNext();) {
			Object user = users.next();
			for (java.util.Iterator it = ((Collection) assignments.get(user)).iterator(); it.hasNext();)
				ok &= update("insert into UserProjects (UserID, Project) values (%Q, %Q);", new String[] { user.toString(), it.next().toString() });
		}
		return ok;
	}

	/** The others (users) that have the project open; null or empty when none. */
	public ArrayList getProjectsUsing(String projectName) {
		return appDatabase == null ? null : appDatabase.listUsers(projectName);
	}

	// ///////////////////////// the tables of the application database (LinkManagerSchema)

	/** The local application database, or null while none is open. */
	protected com.evdevel.db.AbstractDatabase sqlDatabase() {
		return appDatabase instanceof com.evdevel.db.AbstractDatabase ? (com.evdevel.db.AbstractDatabase) appDatabase : null;
	}

	/** Reads the rows of the query (values as %Q parameters) into rs; false on an error. */
	protected boolean read(String sql, com.evdevel.resultset.AbstractResultSet rs, String[] args) {
		com.evdevel.db.AbstractDatabase db = sqlDatabase();
		if (db == null)
			return false;
		try {
			db.query(sql, rs, args == null ? new String[0] : args);
			return true;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the application database: " + sql, e);
			return false;
		}
	}

	/** The rows (String[]) of the query. */
	protected Vector rows(String sql, String[] args) {
		return rowsOf(appDatabase, sql, args);
	}

	/** The rows (String[]) of the query on the database (a local one). */
	protected static Vector rowsOf(com.evdevel.db.ProjectDatabase2 database, String sql, String[] args) {
		com.evdevel.resultset.ResultSet rs = new com.evdevel.resultset.ResultSet();
		if (database instanceof com.evdevel.db.AbstractDatabase)
			try {
				((com.evdevel.db.AbstractDatabase) database).query(sql, rs, args == null ? new String[0] : args);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot read the application database: " + sql, e);
			}
		return rs.GetRows();
	}

	/** The first column of the first row, or null. */
	protected String value(String sql, String[] args) {
		Vector r = rows(sql, args);
		return r.size() == 0 ? null : ((String[]) r.get(0))[0];
	}

	/** The first column of the first row as int, or -1. */
	protected int intValue(String sql, String[] args) {
		return toInt(value(sql, args), -1);
	}

	protected static int toInt(String text, int def) {
		try {
			return text == null ? def : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	protected static long toLong(String text, long def) {
		try {
			return text == null ? def : Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Runs the statement (values as %Q parameters); false on an error. */
	protected boolean update(String sql, String[] args) {
		com.evdevel.db.AbstractDatabase db = sqlDatabase();
		if (db == null)
			return false;
		try {
			db.executeUpdate(sql, args == null ? new String[0] : args);
			return true;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot write the application database: " + sql, e);
			return false;
		}
	}

	/** Runs the insert and gives the row's ID, or -1 on an error. */
	protected int insert(String sql, String[] args) {
		com.evdevel.db.AbstractDatabase db = sqlDatabase();
		if (db == null)
			return -1;
		synchronized (db) {
			return update(sql, args) ? intValue("select last_insert_rowid();", null) : -1;
		}
	}

	protected static String str(int value) {
		return Integer.toString(value);
	}

	protected static String str(long value) {
		return Long.toString(value);
	}

	// ///////////////////////// schedulers (SchedulerTemplates, SchedulerTemplateOptions, SchedulerReports)

	/** The project (or project list, when negative) of the scheduled task of that name; -1 when none. */
	public int getProjectId(String schedulerName) {
		String id = value("select ProjectID from SchedulerTemplates where Name = %Q;", new String[] { schedulerName });
		return toInt(id, -1);
	}

	/** The ID of the scheduled task of that name; -1 when none. */
	public int getSchedulerId(String schedulerName) {
		return intValue("select ID from SchedulerTemplates where Name = %Q;", new String[] { schedulerName });
	}

	/** The type (update, backup, ...) of the scheduled task of that name; -1 when none. */
	public int getSchedulerGroup(String schedulerName) {
		return intValue("select Type from SchedulerTemplates where Name = %Q;", new String[] { schedulerName });
	}

	/** The ID of the project's scheduled task of the type; -1 when none. */
	public int getSchedulerId(int projectId, int type) {
		return intValue("select ID from SchedulerTemplates where ProjectID = %Q and Type = %Q;",
				new String[] { str(projectId), str(type) });
	}

	/** The name of the scheduled task of that ID (the task's name on the system's scheduler). */
	public String getProjectNameById(int schedulerId) {
		return value("select Name from SchedulerTemplates where ID = %Q;", new String[] { str(schedulerId) });
	}

	/**
	 * The IDs (String) of the project's scheduled tasks: project ID, type (String) to the Vector of
	 * the IDs.
	 */
	public HashtableResultSet getSchedulerSet(int projectId) {
		return schedulerSet(" where ProjectID = %Q", new String[] { str(projectId) });
	}

	/** The IDs of every scheduled task, as getSchedulerSet gives those of a project. */
	public HashtableResultSet getHashtableResultSet() {
		return schedulerSet("", null);
	}

	private HashtableResultSet schedulerSet(String where, String[] args) {
		HashtableResultSet set = new HashtableResultSet();
		Vector r = rows("select ProjectID, Type, ID from SchedulerTemplates" + where + " order by ID;", args);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			Vector ids = (Vector) set.GetValue(row[0], row[1]);
			if (ids == null) {
				ids = new Vector();
				set.PutKeyValue(row[0], row[1], ids);
			}
			ids.add(row[2]);
		}
		return set;
	}

	/** The settings of the scheduled task (SchedulerTemplateOptions) into values. */
	public void loadSettings(int schedulerId, HashtableResultSet values) {
		if (values == null)
			return;
		values.CleanupAll();
		read("select Key, Value from SchedulerTemplateOptions where TemplateID = %Q;", values,
				new String[] { str(schedulerId) });
	}

	/** The reports the scheduled task makes: project ID (Integer) to the Vector of the report templates' IDs (Integer). */
	public java.util.Hashtable getProperties(int schedulerId) {
		java.util.Hashtable reports = new java.util.Hashtable();
		Vector r = rows("select ProjectID, ReportID from SchedulerReports where SchedulerID = %Q;", new String[] { str(schedulerId) });
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			Integer project = Integer.valueOf(toInt(row[0], -1));
			Vector ids = (Vector) reports.get(project);
			if (ids == null)
				reports.put(project, ids = new Vector());
			ids.add(Integer.valueOf(toInt(row[1], -1)));
		}
		return reports;
	}

	/** Writes the scheduled task: its row (a new one gets its ID) and its settings. */
	public synchronized void addSchedulerTemplate(com.evdevel.reporttemplate.SchedulerTemplate template) {
		int id = template.getId();
		String[] row = new String[] { template.getName(), str(template.getIndex()), str(template.getMappedType()) };
		if (id == -1 || intValue("select count(*) from SchedulerTemplates where ID = %Q;", new String[] { str(id) }) <= 0) {
			id = insert("insert into SchedulerTemplates (Name, ProjectID, Type) values (%Q, %Q, %Q);", row);
			if (id == -1)
				return;
			template.setId(id);
		} else
			update("update SchedulerTemplates set Name = %Q, ProjectID = %Q, Type = %Q where ID = %Q;",
					new String[] { row[0], row[1], row[2], str(id) });
		update("delete from SchedulerReports where SchedulerID = %Q;", new String[] { str(id) });
		java.util.Hashtable reports = template.getProperties();
		for (java.util.Iterator it = reports == null ? java.util.Collections.EMPTY_SET.iterator() : reports.keySet().iterator(); it.hasNext();) {
			Object project = it.next();
			for (java.util.Iterator ids = ((Collection) reports.get(project)).iterator(); ids.hasNext();)
				update("insert into SchedulerReports (SchedulerID, ProjectID, ReportID) values (%Q, %Q, %Q);",
						new String[] { str(id), project.toString(), ids.next().toString() });
		}
		update("delete from SchedulerTemplateOptions where TemplateID = %Q;", new String[] { str(id) });
		HashtableResultSet values = template.getResultSet();
		if (values == null)
			return;
		for (java.util.Iterator it = new ArrayList(values.GetKeys()).iterator(); it.hasNext();) {
			Object key = it.next();
			Object value = values.GetValue(key);
			if (value != null)
				update("insert into SchedulerTemplateOptions (TemplateID, Key, Value) values (%Q, %Q, %Q);",
						new String[] { str(id), key.toString(), value.toString() });
		}
	}

	public boolean removeScheduler(com.evdevel.reporttemplate.SchedulerTemplate template) {
		return template != null && update("delete from SchedulerTemplates where ID = %Q;", new String[] { str(template.getId()) });
	}

	public boolean RemoveScheduler(com.evdevel.reporttemplate.SchedulerTemplate template) {
		return removeScheduler(template);
	}

	/** Deletes the project's scheduled tasks. */
	public boolean removeSchedulers(int projectId) {
		return update("delete from SchedulerTemplates where ProjectID = %Q;", new String[] { str(projectId) });
	}

	public boolean deleteProjectSchedules(int projectId) {
		return removeSchedulers(projectId);
	}

	/** The index of the scheduled task of that name in the list of the tasks; -1 when none. */
	public int getTemplateIndex(String schedulerName) {
		Vector r = rows("select Name from SchedulerTemplates order by ID;", null);
		for (int i = 0; i < r.size(); i++)
			if (((String[]) r.get(i))[0] != null && ((String[]) r.get(i))[0].equals(schedulerName))
				return i;
		return -1;
	}

	// ///////////////////////// projects (Project)

	/** The projects of the application database, by ID and name. */
	public com.evdevel.resultset.ProjectResultSet getProjects(com.evdevel.db.CachedDatabaseBase repository) {
		com.evdevel.resultset.ProjectResultSet projects = new com.evdevel.resultset.ProjectResultSet();
		read("select ID, Name, Description, CreationDate, LastBackupDate, LastUpdateDate, Size from Project;", projects, null);
		return projects;
	}

	public com.evdevel.resultset.ProjectResultSet getProjects() {
		return getProjects((com.evdevel.db.CachedDatabaseBase) null);
	}

	public com.evdevel.resultset.ProjectResultSet getProjects(com.evdevel.db.DbTask task) {
		return getProjects((com.evdevel.db.CachedDatabaseBase) null);
	}

	public com.evdevel.resultset.ProjectResultSet loadProjectsInfo(com.evdevel.db.CachedDatabaseBase repository, boolean reload) {
		return getProjects(repository);
	}

	public com.evdevel.resultset.ProjectResultSet loadProjectResults(com.evdevel.db.CachedDatabaseBase repository) {
		return getProjects(repository);
	}

	public com.evdevel.resultset.ProjectResultSet getProjectResultSet(com.evdevel.db.CachedDatabaseBase repository) {
		return getProjects(repository);
	}

	public com.evdevel.resultset.ProjectResultSet getProjectTable(com.evdevel.db.CachedDatabaseBase repository) {
		return getProjects(repository);
	}

	public com.evdevel.resultset.ProjectResultSet getProjectsResultSet(com.evdevel.db.CachedDatabaseBase repository) {
		return getProjects(repository);
	}

	public com.evdevel.resultset.ProjectResultSet getProjectsResultSet() {
		return getProjects((com.evdevel.db.CachedDatabaseBase) null);
	}

	/** The names of the projects (in the Project table). */
	public ArrayList getProjectNameList(boolean refresh) {
		return listProjects(!refresh);
	}

	public ArrayList getAllProjects() {
		return listProjects(true);
	}

	/** The project of that ID, or null. */
	public com.evdevel.project.ProjectInformation getProjectInformation(int projectId) {
		return getProjects((com.evdevel.db.CachedDatabaseBase) null).GetProjectInfo(projectId);
	}

	/** The project folders of the data folder that hold a project database. */
	public ArrayList getNewProjects() {
		ArrayList names = new ArrayList();
		File[] folders = new File(dataFolder, dataDirName).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++)
			if (folders[i].isDirectory() && !folders[i].getName().equals(tmpDirName)
					&& new File(folders[i], com.evdevel.project.ProjectPreferences.FILE_NAME).exists())
				names.add(folders[i].getName());
		return names;
	}

	/** The size of the project's files, in bytes. */
	public long getProjectFileSize(String projectName) {
		return appDatabase == null ? -1 : appDatabase.getProjectSize(projectName);
	}

	/** Adds the projects (ProjectInformation) to the Project table. */
	public void saveNewProjects(ArrayList projects) {
		for (int i = 0; projects != null && i < projects.size(); i++)
			addProjectInfo((com.evdevel.project.ProjectInformation) projects.get(i));
	}

	private static String day(com.evdevel.util.JulianDay day) {
		return str(day == null ? -1 : day.GetJulianDay());
	}

	/** Adds the project to the Project table; its ID is set. */
	public int addProjectInfo(com.evdevel.project.ProjectInformation info) {
		Long size = info.GetSize();
		int id = insert("insert into Project (Name, Description, CreationDate, LastBackupDate, LastUpdateDate, Size) "
				+ "values (%Q, %Q, %Q, %Q, %Q, %Q);", new String[] { info.GetProjectName(),
				info.GetProjectDescription() == null ? "" : info.GetProjectDescription(), day(info.GetCreationDate()),
				day(info.GetLastBackupDate()), day(info.GetLastUpdateDate()), str(size == null ? -1 : size.longValue()) });
		if (id != -1)
			info.SetProjectId(id);
		return id;
	}

	/** Writes the project's row (by its ID). */
	public boolean updateProjectInfo(com.evdevel.project.ProjectInformation info) {
		Long size = info.GetSize();
		return update("update Project set Name = %Q, Description = %Q, CreationDate = %Q, LastBackupDate = %Q, "
				+ "LastUpdateDate = %Q, Size = %Q where ID = %Q;", new String[] { info.GetProjectName(),
				info.GetProjectDescription() == null ? "" : info.GetProjectDescription(), day(info.GetCreationDate()),
				day(info.GetLastBackupDate()), day(info.GetLastUpdateDate()), str(size == null ? -1 : size.longValue()),
				str(info.GetProjectId()) });
	}

	public boolean saveProjectInfo(com.evdevel.project.ProjectInformation info) {
		return info.GetProjectId() < 0 ? addProjectInfo(info) != -1 : updateProjectInfo(info);
	}

	public void updateProjectInfos(ArrayList infos) {
		for (int i = 0; infos != null && i < infos.size(); i++)
			updateProjectInfo((com.evdevel.project.ProjectInformation) infos.get(i));
	}

	public boolean deleteProjectInfo(int projectId) {
		return update("delete from Project where ID = %Q;", new String[] { str(projectId) });
	}

	public boolean removeProjectInfo(int projectId) {
		return deleteProjectInfo(projectId);
	}

	/** Deletes the project's row and its files. */
	public com.evdevel.awrserver.db.DeleteProjectStatus deleteProject(String projectName) {
		return appDatabase.deleteProject(projectName);
	}

	/** Renames the project, or with duplicate makes a copy of it under the new name. */
	public com.evdevel.awrserver.db.RenameProjectStatus renameProject(String oldName, String newName, boolean duplicate) {
		return appDatabase.renameProject(oldName, newName, duplicate);
	}

	/** The time the project database was last written, in milliseconds; -1 when it is missing. */
	public long getProjectModifiedTime(String projectName) {
		File file = new File(new File(new File(dataFolder, dataDirName), projectName), com.evdevel.project.ProjectPreferences.FILE_NAME);
		return file.exists() ? file.lastModified() : -1;
	}

	public long getProjectTimestamp(String projectName) {
		return getProjectModifiedTime(projectName);
	}

	// ///////////////////////// reports made after an update (GenerateAfterUpdate)

	/** The report templates (IDs, as String) made after the project is updated. */
	public Collection getProjectReportIds(int projectId) {
		return getUpdatedTemplateIds(projectId);
	}

	/** Writes the report templates (IDs) made after the project is updated. */
	public synchronized boolean saveProjectReportIds(int projectId, Collection templateIds) {
		boolean ok = update("delete from GenerateAfterUpdate where ProjectID = %Q;", new String[] { str(projectId) });
		for (java.util.Iterator it = templateIds.iterator(); it.hasNext();)
			ok &= update("insert into GenerateAfterUpdate (ProjectID, TemplateID) values (%Q, %Q);",
					new String[] { str(projectId), it.next().toString() });
		return ok;
	}

	/** The report templates (IDs, as String) made after the project is updated; -1: after every update. */
	public ArrayList getUpdatedTemplateIds(int projectId) {
		ArrayList ids = new ArrayList();
		Vector r = rows("select TemplateID from GenerateAfterUpdate where ProjectID = %Q;", new String[] { str(projectId) });
		for (int i = 0; i < r.size(); i++)
			ids.add(((String[]) r.get(i))[0]);
		return ids;
	}

	// ///////////////////////// update log (PrjUpdate, MultipleUpdate)

	/** A finished update: ended, or in a final state. */
	private static boolean isFinished(com.evdevel.db.UpdateStatus update) {
		byte mode = update.getMode();
		return update.getEndTime() > 0 || mode == com.evdevel.db.UpdateStatus.STATUS_COMPLETE
				|| mode == com.evdevel.db.UpdateStatus.STATUS_MANUALLY_STOPPED
				|| mode == com.evdevel.db.UpdateStatus.STATUS_ALREADY_UPDATED
				|| mode == com.evdevel.db.UpdateStatus.STATUS_SKIPPED
				|| mode == com.evdevel.db.UpdateStatus.STATUS_CANNOT_LOAD
				|| mode == com.evdevel.db.UpdateStatus.STATUS_ACCESS_DENIED;
	}

	/** Records the state of a multi-project update (one row per start time; Percent is 100 once it finished). */
	public synchronized void logMultipleUpdate(boolean uiThread, com.evdevel.db.MultiProjectUpdate update,
			com.evdevel.db.CachedDatabaseBase repository) {
		StringBuffer ids = new StringBuffer();
		for (java.util.Iterator it = update.getProjectIds().iterator(); it.hasNext();)
			ids.append(ids.length() > 0 ? "," : "").append(it.next());
		String[] values = new String[] { str(update.getMode()), str(System.currentTimeMillis()), str(isFinished(update) ? 100 : 0),
				update.getTitle(), ids.toString(), str(update.getScheduleId()), str(update.getStartTime()) };
		if (intValue("select count(*) from MultipleUpdate where StartAt = %Q;", new String[] { str(update.getStartTime()) }) > 0)
			update("update MultipleUpdate set Status = %Q, LastRecordTime = %Q, Percent = %Q, List = %Q, Projects = %Q, "
					+ "SchedulerID = %Q where StartAt = %Q;", values);
		else
			update("insert into MultipleUpdate (Status, LastRecordTime, Percent, List, Projects, SchedulerID, StartAt, IP, User) "
					+ "values (%Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q);", new String[] { values[0], values[1], values[2], values[3],
					values[4], values[5], values[6], localHost(), System.getProperty("user.name") });
	}

	private static String localHost() {
		try {
			return java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			return "127.0.0.1";
		}
	}

	/** Records the state of a project's update; gives its row's ID. */
	public synchronized int logProjectUpdate(boolean uiThread, com.evdevel.db.ProjectUpdate update, boolean synchUpdate,
			com.evdevel.db.MultiProjectUpdate parentUpdate, com.evdevel.db.CachedDatabaseBase repository) {
		String projectId = value("select ID from Project where Name = %Q;", new String[] { update.getProjectName() });
		if (projectId == null)
			return -1;
		String start = str(update.getStartTime());
		int id = intValue("select ID from PrjUpdate where PrjID = %Q and StartAt = %Q;", new String[] { projectId, start });
		String status = str(update.getMode());
		String running = str(isFinished(update) ? 0 : 1);
		String now = str(System.currentTimeMillis());
		if (id != -1) {
			update("update PrjUpdate set Status = %Q, RunStatus = %Q, LastRecordTime = %Q where ID = %Q;",
					new String[] { status, running, now, str(id) });
			return id;
		}
		String parent = parentUpdate == null ? "-1"
				: str(intValue("select ID from MultipleUpdate where StartAt = %Q;", new String[] { str(parentUpdate.getStartTime()) }));
		return insert("insert into PrjUpdate (PrjID, Percent, StartAt, IP, User, LaunchSource, LastRecordTime, Status, ParentID, RunStatus) "
				+ "values (%Q, 0, %Q, %Q, %Q, 0, %Q, %Q, %Q, %Q);", new String[] { projectId, start,
				update.getHostName() == null ? localHost() : update.getHostName(), System.getProperty("user.name"), now, status,
				parent, running });
	}

	/** The updates of projects (ProjectUpdate): the running ones only, or all. */
	public ArrayList getProjectUpdates(boolean activeUpdates) {
		ArrayList result = new ArrayList();
		Vector r = rows("select Project.Name, PrjUpdate.IP, PrjUpdate.StartAt, PrjUpdate.Status, "
				+ "(select StartAt from MultipleUpdate where MultipleUpdate.ID = PrjUpdate.ParentID) "
				+ "from PrjUpdate join Project on Project.ID = PrjUpdate.PrjID"
				+ (activeUpdates ? " where PrjUpdate.RunStatus = 1" : "") + " order by PrjUpdate.StartAt;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			com.evdevel.db.ProjectUpdate u = new com.evdevel.db.ProjectUpdate(row[0], row[1], toLong(row[2], -1), toLong(row[4], -1));
			u.setMode((byte) toInt(row[3], 0));
			result.add(u);
		}
		return result;
	}

	public ArrayList listProjectUpdates(boolean activeUpdates, com.evdevel.db.CachedDatabaseBase repository) {
		return getProjectUpdates(activeUpdates);
	}

	/** The multi-project updates (MultiProjectUpdate): the running ones only, or all. */
	public ArrayList getMultipleUpdates(boolean activeUpdates) {
		ArrayList result = new ArrayList();
		com.evdevel.resultset.ProjectResultSet projects = getProjects((com.evdevel.db.CachedDatabaseBase) null);
		Vector r = rows("select StartAt, Projects, SchedulerID, List, Status from MultipleUpdate"
				+ (activeUpdates ? " where Percent < 100" : "") + " order by StartAt;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			ArrayList ids = new ArrayList();
			ArrayList names = new ArrayList();
			String[] parts = row[1] == null ? new String[0] : row[1].split(",");
			for (int j = 0; j < parts.length; j++) {
				int id = toInt(parts[j], -1);
				if (id == -1)
					continue;
				ids.add(Integer.valueOf(id));
				if (projects.GetProjectName(id) != null)
					names.add(projects.GetProjectName(id));
			}
			com.evdevel.db.MultiProjectUpdate u = new com.evdevel.db.MultiProjectUpdate(toLong(row[0], -1), ids, toInt(row[2], -1),
					row[3], com.evdevel.db.MultiProjectUpdate.toUpdateCriteria(names));
			u.setMode((byte) toInt(row[4], 0));
			result.add(u);
		}
		return result;
	}

	// ///////////////////////// access groups (AccessGroup, AccessGroupRights) and users (UserProfiles)

	/** The access groups with their rights. */
	public com.evdevel.util.AccessGroup[] getAccessGroups() {
		Vector r = rows("select ID, name from AccessGroup order by ID;", null);
		com.evdevel.util.AccessGroup[] groups = new com.evdevel.util.AccessGroup[r.size()];
		for (int i = 0; i < groups.length; i++) {
			String[] row = (String[]) r.get(i);
			java.util.HashSet rights = new java.util.HashSet();
			Vector rr = rows("select RID from AccessGroupRights where GID = %Q;", new String[] { row[0] });
			for (int j = 0; j < rr.size(); j++)
				rights.add(Integer.valueOf(toInt(((String[]) rr.get(j))[0], -1)));
			groups[i] = new com.evdevel.util.AccessGroup(row[1], rights, toInt(row[0], -1));
		}
		return groups;
	}

	public com.evdevel.util.AccessGroup[] fetchAllAccessGroups() {
		return getAccessGroups();
	}

	public com.evdevel.util.AccessGroup[] fetchAccessGroups(boolean reload) {
		return getAccessGroups();
	}

	/**
	 * Writes the access groups: a deleted one is removed and its users move to the group it was
	 * deleted to; a new one (ID -1) is added.
	 */
	public synchronized boolean saveAccessGroups(Vector groups) {
		boolean ok = true;
		for (int i = 0; groups != null && i < groups.size(); i++) {
			com.evdevel.util.AccessGroup g = (com.evdevel.util.AccessGroup) groups.get(i);
			String id = str(g.GetId());
			if (g.IsDeleted()) {
				ok &= update("update UserProfiles set accessLevel = %Q where accessLevel = %Q;", new String[] { str(g.GetDeletedTo()), id });
				ok &= update("delete from AccessGroupRights where GID = %Q;", new String[] { id });
				ok &= update("delete from AccessGroup where ID = %Q;", new String[] { id });
				continue;
			}
			if (g.GetId() < 0) {
				int newId = insert("insert into AccessGroup (name) values (%Q);", new String[] { g.GetName() });
				if (newId == -1) {
					ok = false;
					continue;
				}
				id = str(newId);
			} else
				ok &= update("update AccessGroup set name = %Q where ID = %Q;", new String[] { g.GetName(), id });
			ok &= update("delete from AccessGroupRights where GID = %Q;", new String[] { id });
			int[] rights = g.GetRights();
			for (int j = 0; rights != null && j < rights.length; j++)
				ok &= update("insert into AccessGroupRights (GID, RID) values (%Q, %Q);", new String[] { id, str(rights[j]) });
		}
		return ok;
	}

	/** The users. */
	public UserProfile[] getUserProfiles() {
		Vector r = rows("select ID, username, password, accessLevel from UserProfiles order by ID;", null);
		UserProfile[] users = new UserProfile[r.size()];
		for (int i = 0; i < users.length; i++) {
			String[] row = (String[]) r.get(i);
			users[i] = new UserProfile(toInt(row[0], -1), row[1], row[2], toInt(row[3], 0));
		}
		return users;
	}

	public UserProfile[] GetUserProfiles() {
		return getUserProfiles();
	}

	/** Writes the users: deleted ones are removed, new ones (ID -1) added, the others updated. */
	public synchronized boolean SaveUserProfiles(Vector profiles) {
		boolean ok = true;
		for (int i = 0; profiles != null && i < profiles.size(); i++) {
			UserProfile p = (UserProfile) profiles.get(i);
			if (p.IsDeleted())
				ok &= update("delete from UserProfiles where ID = %Q;", new String[] { str(p.GetId()) });
			else if (p.GetId() == -1 && !"Administrator".equals(p.GetUserName())
					|| intValue("select count(*) from UserProfiles where ID = %Q;", new String[] { str(p.GetId()) }) <= 0)
				ok &= insert("insert into UserProfiles (username, password, accessLevel) values (%Q, %Q, %Q);",
						new String[] { p.GetUserName(), p.GetEncPassword(), str(p.GetAccessGroupLevelId()) }) != -1;
			else
				ok &= update("update UserProfiles set username = %Q, password = %Q, accessLevel = %Q where ID = %Q;",
						new String[] { p.GetUserName(), p.GetEncPassword(), str(p.GetAccessGroupLevelId()), str(p.GetId()) });
		}
		return ok;
	}

	/**
	 * The user of that name and password (MD5) with the rights of its group, or null when they
	 * do not match; the server answers for the data it holds.
	 */
	public ServerAccessData Login(String userName, String passwordMD5) throws ConfigurationException {
		if (remote)
			return appDatabase.getServerAccess(userName, passwordMD5);
		Vector r = rows("select ID, username, password, accessLevel from UserProfiles where username = %Q and password = %Q;",
				new String[] { userName, passwordMD5 });
		if (r.size() == 0)
			return null;
		String[] row = (String[]) r.get(0);
		UserProfile user = new UserProfile(toInt(row[0], -1), row[1], row[2], toInt(row[3], 0));
		com.evdevel.util.AccessGroup[] groups = getAccessGroups();
		for (int i = 0; i < groups.length; i++)
			if (groups[i].GetId() == user.GetAccessGroupLevelId())
				return new ServerAccessData(user, groups[i], null);
		return new ServerAccessData(user, null, null);
	}

	/** The user, when still in the database, becomes the current one with its group's rights and its settings. */
	public boolean loadUserProfile(UserProfile profile) {
		return profile != null && changeDefaultUser(profile);
	}

	// ///////////////////////// layouts (Layouts)

	/** The layouts: name and the reports (modes) shown. */
	public Vector getLayouts() {
		Vector layouts = new Vector();
		Vector r = rows("select Name, Reports from Layouts;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			java.util.HashSet reports = new java.util.HashSet();
			String[] modes = row[1] == null ? new String[0] : row[1].split(",");
			for (int j = 0; j < modes.length; j++)
				if (toInt(modes[j], -1) != -1)
					reports.add(Integer.valueOf(toInt(modes[j], -1)));
			layouts.add(new com.evdevel.ui.layout.Layout(row[0], reports));
		}
		return layouts;
	}

	public synchronized boolean saveLayouts(Vector layouts) {
		boolean ok = update("delete from Layouts;", null);
		for (int i = 0; layouts != null && i < layouts.size(); i++) {
			com.evdevel.ui.layout.Layout l = (com.evdevel.ui.layout.Layout) layouts.get(i);
			if (com.evdevel.ui.layout.Layout.isBuiltIn(l))
				continue;
			StringBuffer modes = new StringBuffer();
			for (java.util.Iterator it = l.getReports().iterator(); it.hasNext();)
				modes.append(modes.length() > 0 ? "," : "").append(it.next());
			ok &= update("insert into Layouts (Name, Reports) values (%Q, %Q);", new String[] { l.getName(), modes.toString() });
		}
		return ok;
	}

	// ///////////////////////// locks of the projects (lock files of the update and of backup/restore)

	public void acquireUpdateLock(String projectName) throws java.io.FileNotFoundException, IOException {
		lockUpdateFile(projectName);
	}

	public void releaseUpdateLock(String projectName) throws java.io.FileNotFoundException, IOException {
		unlockUpdateFile(projectName);
	}

	/** The project is locked for an update (step 2 and 3 of the update). */
	public void lockProject(String projectName) throws java.io.FileNotFoundException, IOException {
		lockUpdateFile(projectName);
	}

	public void unlockProject(String projectName) throws java.io.FileNotFoundException, IOException {
		unlockUpdateFile(projectName);
	}

	/** The project is opened for a search-engine update (the update lock is taken). */
	public void markOpened(String projectName) throws java.io.FileNotFoundException, IOException {
		lockUpdateFile(projectName);
	}

	public boolean isProjectLocked(String projectName) {
		return isUpdateFileLocked(projectName);
	}

	public boolean isBackupOrRestoreRunning(String projectName) {
		return isBackupFileLocked(projectName);
	}

	/** The project is held by an update or a backup/restore. */
	public boolean isStored(String projectName) {
		return isUpdateFileLocked(projectName) || isBackupFileLocked(projectName);
	}

	public boolean isProjectEditable(String projectName) {
		return !isStored(projectName);
	}

	/** The project is in the Project table and its folder is there. */
	public boolean isProjectAvailable(String projectName) {
		return ProjectDatabaseExists(projectName)
				&& intValue("select count(*) from Project where Name = %Q;", new String[] { projectName }) > 0;
	}

	public boolean ProjectDatabaseExists(String projectName) {
		return new File(new File(new File(dataFolder, dataDirName), projectName), com.evdevel.project.ProjectPreferences.FILE_NAME).exists();
	}

	/**
	 * The current user may work on the project: a user with projects assigned (UserProjects)
	 * works on those only.
	 */
	public boolean isProjectAllowed(String projectName) {
		UserProfile user = AbstractApplication.GetUserProfile();
		if (user == null)
			return true;
		String id = str(user.GetId());
		return intValue("select count(*) from UserProjects where UserID = %Q;", new String[] { id }) <= 0
				|| intValue("select count(*) from UserProjects where UserID = %Q and Project = %Q;", new String[] { id, projectName }) > 0;
	}

	/** The project whose report templates are read next. */
	protected int selectedProjectId = -1;

	public void selectProject(int projectId) {
		selectedProjectId = projectId;
	}

	// ///////////////////////// project lists (ProjectLists, ProjectListProjects)

	/** The project lists by ID (Integer), each with its projects in their order. */
	public com.evdevel.resultset.ProjectListResultSet GetProjectLists(boolean reload) {
		com.evdevel.resultset.ProjectListResultSet lists = new com.evdevel.resultset.ProjectListResultSet();
		com.evdevel.resultset.ProjectResultSet projects = getProjects((com.evdevel.db.CachedDatabaseBase) null);
		Vector r = rows("select ID, Name from ProjectLists order by ID;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			ArrayList elements = new ArrayList();
			Vector pr = rows("select ProjectID from ProjectListProjects where ProjectListID = %Q order by IndexOrder;",
					new String[] { row[0] });
			for (int j = 0; j < pr.size(); j++) {
				com.evdevel.project.ProjectInformation info = projects.GetProjectInfo(toInt(((String[]) pr.get(j))[0], -1));
				if (info != null)
					elements.add(new com.evdevel.resultset.ProjectListElement(info));
			}
			int id = toInt(row[0], -1);
			lists.PutKeyValue(Integer.valueOf(id), new com.evdevel.data.ProjectList(row[1], id, elements));
		}
		return lists;
	}

	public com.evdevel.resultset.ProjectListResultSet getProjectLists() {
		return GetProjectLists(true);
	}

	/** The project list of that ID, or null. */
	public com.evdevel.data.ProjectList getProjectList(int id) {
		return (com.evdevel.data.ProjectList) GetProjectLists(true).GetValue(Integer.valueOf(id));
	}

	public boolean ProjectListExists(String name) {
		return intValue("select count(*) from ProjectLists where Name = %Q;", new String[] { name }) > 0;
	}

	/** Writes the list and its projects; a new list (ID -1) gets its ID. */
	public synchronized boolean SaveProjectList(com.evdevel.data.ProjectList list) {
		if (list.GetId() < 0) {
			int id = insert("insert into ProjectLists (Name) values (%Q);", new String[] { list.GetName() });
			if (id == -1)
				return false;
			list.SetId(id);
		} else
			update("update ProjectLists set Name = %Q where ID = %Q;", new String[] { list.GetName(), str(list.GetId()) });
		String id = str(list.GetId());
		boolean ok = update("delete from ProjectListProjects where ProjectListID = %Q;", new String[] { id });
		ArrayList ids = list.GetProjectIDs();
		for (int i = 0; i < ids.size(); i++)
			ok &= update("insert into ProjectListProjects (ProjectListID, ProjectID, IndexOrder) values (%Q, %Q, %Q);",
					new String[] { id, ids.get(i).toString(), str(i) });
		return ok;
	}

	public boolean DeleteProjectList(int id) {
		update("delete from ProjectListProjects where ProjectListID = %Q;", new String[] { str(id) });
		return update("delete from ProjectLists where ID = %Q;", new String[] { str(id) });
	}

	// ///////////////////////// FTP profiles (FTPProfiles) and the projects' client FTPs (ProjectFTPs)

	private static String encrypted(String password) {
		try {
			return password == null || password.length() == 0 ? "" : PasswordCipher.encrypt(password);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot encrypt a password", e);
			return "";
		}
	}

	private static String decrypted(String password) {
		try {
			return password == null || password.length() == 0 ? "" : PasswordCipher.decrypt(password);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot decrypt a password", e);
			return "";
		}
	}

	/** The FTP profiles of the address book. */
	public com.evdevel.util.ftp.FtpProfileStore getFtpProfileStore() {
		return loadFtpBook(appDatabase, null);
	}

	/** The FTP profiles of the database's FTP book, added to store (a new one when null). */
	public static com.evdevel.util.ftp.FtpProfileStore loadFtpBook(com.evdevel.db.ProjectDatabase2 database,
			com.evdevel.util.ftp.FtpProfileStore store) {
		if (store == null)
			store = new com.evdevel.util.ftp.FtpProfileStore();
		Vector r = rowsOf(database, "select ID, Name, Server, Port, User, Password, RemoteFolder, ConnectionMode, UseProxy, ProxyServer, "
				+ "ProxyPort, ProxyMethod, ProxyUser, ProxyPassword, useDefaultTimeOut, ConnectionTimeOut, ReadTimeOut, "
				+ "FTPServerType from FTPProfiles order by Name;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			com.evdevel.util.FtpProfile p = new com.evdevel.util.FtpProfile(AbstractApplication.GetResourceBundle());
			p.setId(toInt(row[0], -1));
			p.setName(row[1]);
			p.setServer(row[2]);
			p.setPort(toInt(row[3], 21));
			p.setUserName(row[4]);
			p.setPassword(decrypted(row[5]));
			p.setFolder(row[6]);
			p.setMode("passive".equalsIgnoreCase(row[7]) ? com.evdevel.util.FtpProfile.kPassiveMode
					: com.evdevel.util.FtpProfile.kActiveMode);
			p.setUseProxy(toInt(row[8], 0) != 0);
			p.setProxyHost(row[9]);
			p.setProxyPort(toInt(row[10], 0));
			p.setProxyMethod(toInt(row[11], com.evdevel.util.FtpProfile.kProxyUserAtHost));
			p.setProxyUserName(row[12]);
			p.setProxyPassword(decrypted(row[13]));
			p.setUseGlobalTimeout(toInt(row[14], 1) != 0);
			p.setConnectionTimeout(toInt(row[15], -1));
			p.setReadTimeout(toInt(row[16], -1));
			p.setServerType(toInt(row[17], com.evdevel.util.FtpProfile.kFtp));
			store.add(p);
		}
		return store;
	}

	public com.evdevel.util.ftp.FtpProfileStore getFtpProfileManager() {
		return getFtpProfileStore();
	}

	/** The FTP profile of that ID, or null. */
	public com.evdevel.util.FtpProfile getFtpProfile(int id) {
		return getFtpProfileStore().getProfile(id);
	}

	public com.evdevel.util.FtpProfile getFtpProfile(Integer id) {
		return id == null ? null : getFtpProfile(id.intValue());
	}

	/**
	 * Writes the address book's FTP profiles: those of initial that are no longer in profiles
	 * are deleted, new ones (ID -1) added, the others updated.
	 */
	public synchronized boolean saveFtpProfiles(java.util.HashSet initial, Vector profiles) {
		boolean ok = true;
		java.util.HashSet kept = new java.util.HashSet();
		for (int i = 0; profiles != null && i < profiles.size(); i++) {
			com.evdevel.util.FtpProfile p = (com.evdevel.util.FtpProfile) profiles.get(i);
			kept.add(Integer.valueOf(p.getId()));
			String[] values = new String[] { p.getName(), p.getServer(), str(p.getPort()), p.getUserName(),
					encrypted(p.getPassword()), p.getFolder(), p.isPassiveMode() ? "passive" : "active", p.isUseProxy() ? "1" : "0",
					p.getProxyHost() == null ? "" : p.getProxyHost(), str(p.getProxyPort()), str(p.getProxyMethod()),
					p.getProxyUserName() == null ? "" : p.getProxyUserName(), encrypted(p.getProxyPassword()),
					p.isUseGlobalTimeout() ? "1" : "0", str(p.getConnectionTimeout()), str(p.getReadTimeout()),
					str(p.getServerType()), str(p.getId()) };
			if (p.getId() < 0) {
				String[] insertValues = new String[values.length - 1];
				System.arraycopy(values, 0, insertValues, 0, insertValues.length);
				int id = insert("insert into FTPProfiles (Name, Server, Port, User, Password, RemoteFolder, ConnectionMode, "
						+ "UseProxy, ProxyServer, ProxyPort, ProxyMethod, ProxyUser, ProxyPassword, useDefaultTimeOut, "
						+ "ConnectionTimeOut, ReadTimeOut, FTPServerType) values (%Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q, %Q, "
						+ "%Q, %Q, %Q, %Q, %Q);", insertValues);
				ok &= id != -1;
				if (id != -1)
					p.setId(id);
			} else
				ok &= update("update FTPProfiles set Name = %Q, Server = %Q, Port = %Q, User = %Q, Password = %Q, "
						+ "RemoteFolder = %Q, ConnectionMode = %Q, UseProxy = %Q, ProxyServer = %Q, ProxyPort = %Q, "
						+ "ProxyMethod = %Q, ProxyUser = %Q, ProxyPassword = %Q, useDefaultTimeOut = %Q, ConnectionTimeOut = %Q, "
						+ "ReadTimeOut = %Q, FTPServerType = %Q where ID = %Q;", values);
		}
		for (java.util.Iterator it = initial == null ? java.util.Collections.EMPTY_SET.iterator() : initial.iterator(); it.hasNext();) {
			com.evdevel.util.FtpProfile p = (com.evdevel.util.FtpProfile) it.next();
			if (!kept.contains(Integer.valueOf(p.getId()))) {
				ok &= update("delete from ProjectFTPs where FTPID = %Q;", new String[] { str(p.getId()) });
				ok &= update("delete from ReportTemplateFTPProfiles where FTPProfileID = %Q;", new String[] { str(p.getId()) });
				ok &= update("delete from FTPProfiles where ID = %Q;", new String[] { str(p.getId()) });
			}
		}
		return ok;
	}

	/** The IDs (Integer) of the project's client FTP profiles. */
	public ArrayList getClientFtpIds(int projectId) {
		ArrayList ids = new ArrayList();
		Vector r = rows("select FTPID from ProjectFTPs where ProjectID = %Q;", new String[] { str(projectId) });
		for (int i = 0; i < r.size(); i++)
			ids.add(Integer.valueOf(toInt(((String[]) r.get(i))[0], -1)));
		return ids;
	}

	public ArrayList getStoredList(int projectId) {
		return getClientFtpIds(projectId);
	}

	/** Links the FTP profiles (FtpProfile) to the project. */
	public synchronized boolean saveClientFtps(ArrayList profiles, int projectId) {
		boolean ok = true;
		for (int i = 0; profiles != null && i < profiles.size(); i++) {
			String ftp = str(((com.evdevel.util.FtpProfile) profiles.get(i)).getId());
			if (intValue("select count(*) from ProjectFTPs where ProjectID = %Q and FTPID = %Q;", new String[] { str(projectId), ftp }) <= 0)
				ok &= update("insert into ProjectFTPs (ProjectID, FTPID) values (%Q, %Q);", new String[] { str(projectId), ftp });
		}
		return ok;
	}

	public synchronized boolean deleteClientFtps(ArrayList profiles, int projectId) {
		boolean ok = true;
		for (int i = 0; profiles != null && i < profiles.size(); i++)
			ok &= update("delete from ProjectFTPs where ProjectID = %Q and FTPID = %Q;", new String[] { str(projectId),
					str(((com.evdevel.util.FtpProfile) profiles.get(i)).getId()) });
		return ok;
	}

	// ///////////////////////// proxies (Proxies, ProxiesCategories, ProxiesCategoriesProxies)

	/** The proxies (ProxySettings), each with its ID. */
	public Vector getProxySettings() {
		Vector proxies = new Vector();
		Vector r = rows("select ID, Server, Port, User, Password, UseAuthentication, UseNTLM, IsDefault from Proxies order by ID;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			ProxySettings p = new ProxySettings();
			p.setId(toInt(row[0], -1));
			p.setHost(row[1] == null ? "" : row[1]);
			p.setPort(toInt(row[2], 8080));
			p.setUser(row[3] == null ? "" : row[3]);
			p.setPassword(decrypted(row[4]));
			p.setUseAuth(toInt(row[5], 0) != 0);
			p.setNtlm(toInt(row[6], 0) != 0);
			p.setDefault(toInt(row[7], 0) != 0);
			p.setEnabled(true);
			proxies.add(p);
		}
		return proxies;
	}

	/** Writes the proxies: a new one (ID -1) is added and gets its ID, the others are updated. */
	public synchronized boolean setProxySettings(Vector proxies) {
		boolean ok = true;
		for (int i = 0; proxies != null && i < proxies.size(); i++)
			ok &= saveProxy((ProxySettings) proxies.get(i));
		return ok;
	}

	private boolean saveProxy(ProxySettings p) {
		String[] values = new String[] { p.getHost(), str(p.getPort()), p.getUser(), encrypted(p.getPassword()),
				p.isUseAuth() ? "1" : "0", p.usesNtlm() ? "1" : "0", p.isDefault() ? "1" : "0", str(p.getId()) };
		if (p.getId() >= 0 && intValue("select count(*) from Proxies where ID = %Q;", new String[] { str(p.getId()) }) > 0)
			return update("update Proxies set Server = %Q, Port = %Q, User = %Q, Password = %Q, UseAuthentication = %Q, "
					+ "UseNTLM = %Q, IsDefault = %Q where ID = %Q;", values);
		String[] insertValues = new String[values.length - 1];
		System.arraycopy(values, 0, insertValues, 0, insertValues.length);
		int id = insert("insert into Proxies (Server, Port, User, Password, UseAuthentication, UseNTLM, IsDefault) "
				+ "values (%Q, %Q, %Q, %Q, %Q, %Q, %Q);", insertValues);
		if (id != -1)
			p.setId(id);
		return id != -1;
	}

	/** The proxy categories (ProxiesCategory), each with its proxies. */
	public Vector getProxyCategories() {
		java.util.Hashtable byId = new java.util.Hashtable();
		Vector proxies = getProxySettings();
		for (int i = 0; i < proxies.size(); i++)
			byId.put(Integer.valueOf(((ProxySettings) proxies.get(i)).getId()), proxies.get(i));
		Vector categories = new Vector();
		java.util.Set placed = new java.util.HashSet();
		Vector r = rows("select ID, Name from ProxiesCategories order by ID;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			com.evdevel.util.ProxiesCategory category = new com.evdevel.util.ProxiesCategory(toInt(row[0], -1), row[1]);
			Vector links = rows("select ProxyID from ProxiesCategoriesProxies where CategoryID = %Q;", new String[] { row[0] });
			for (int j = 0; j < links.size(); j++) {
				Object proxy = byId.get(Integer.valueOf(toInt(((String[]) links.get(j))[0], -1)));
				if (proxy != null)
					category.addProxy((ProxySettings) proxy);
				placed.add(proxy);
			}
			categories.add(category);
		}
		// last, the default category (ProxyManager's id -1) with the proxies of no category
		com.evdevel.util.ProxiesCategory rest = new com.evdevel.util.ProxiesCategory(-1, "Default");
		for (int i = 0; i < proxies.size(); i++)
			if (!placed.contains(proxies.get(i)))
				rest.addProxy((ProxySettings) proxies.get(i));
		categories.add(rest);
		return categories;
	}

	public Vector getProxies() {
		return getProxyCategories();
	}

	/** Writes the categories with their proxies; new ones get their IDs. */
	public synchronized boolean saveProxiesCategories(Vector categories) {
		boolean ok = true;
		for (int i = 0; categories != null && i < categories.size(); i++) {
			com.evdevel.util.ProxiesCategory c = (com.evdevel.util.ProxiesCategory) categories.get(i);
			if (c.getId() == -1) {
				// the default category has no row: only its proxies are stored
				for (java.util.Iterator it = c.getProxies().iterator(); it.hasNext();)
					ok &= saveProxy((ProxySettings) it.next());
				continue;
			}
			if (c.getId() >= 0 && intValue("select count(*) from ProxiesCategories where ID = %Q;", new String[] { str(c.getId()) }) > 0)
				ok &= update("update ProxiesCategories set Name = %Q where ID = %Q;", new String[] { c.getName(), str(c.getId()) });
			else {
				int id = insert("insert into ProxiesCategories (Name) values (%Q);", new String[] { c.getName() });
				if (id == -1) {
					ok = false;
					continue;
				}
				c.setId(id);
			}
			ok &= update("delete from ProxiesCategoriesProxies where CategoryID = %Q;", new String[] { str(c.getId()) });
			for (java.util.Iterator it = c.getProxies().iterator(); it.hasNext();) {
				ProxySettings p = (ProxySettings) it.next();
				ok &= saveProxy(p);
				ok &= update("insert into ProxiesCategoriesProxies (CategoryID, ProxyID) values (%Q, %Q);",
						new String[] { str(c.getId()), str(p.getId()) });
			}
		}
		resetProxy();
		return ok;
	}

	public synchronized boolean saveDeletedProxies(Vector proxies) {
		boolean ok = true;
		for (int i = 0; proxies != null && i < proxies.size(); i++) {
			String id = str(((ProxySettings) proxies.get(i)).getId());
			ok &= update("delete from ProxiesCategoriesProxies where ProxyID = %Q;", new String[] { id });
			ok &= update("delete from Proxies where ID = %Q;", new String[] { id });
		}
		resetProxy();
		return ok;
	}

	public synchronized boolean saveDeletedProxiesCategories(Vector categories) {
		boolean ok = true;
		for (int i = 0; categories != null && i < categories.size(); i++) {
			String id = str(((com.evdevel.util.ProxiesCategory) categories.get(i)).getId());
			ok &= update("delete from ProxiesCategoriesProxies where CategoryID = %Q;", new String[] { id });
			ok &= update("delete from ProxiesCategories where ID = %Q;", new String[] { id });
		}
		return ok;
	}

	// ///////////////////////// the user log (UserLogger)

	/** Adds the event to the log. */
	public boolean addLoggerEvent(com.evdevel.userlogger.LogEvent event) {
		return update("insert into UserLogger (Type, Source, ProjectName, Date, Time, Message) values (%Q, %Q, %Q, %Q, %Q, %Q);",
				new String[] { str(event.typeIndex), str(event.sourceIndex), event.projectName == null ? "" : event.projectName,
				str(event.julianDay), str(event.timestamp), event.description == null ? "" : event.description });
	}

	/** The last count events of the log (all with a negative count), newest first. */
	public ArrayList getLoggerEvents(int count) {
		ArrayList events = new ArrayList();
		Vector r = rows("select Type, Source, ProjectName, Date, Time, Message from UserLogger order by Time desc limit %Q;",
				new String[] { str(count < 0 ? -1 : count) });
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			com.evdevel.userlogger.LogEvent e = new com.evdevel.userlogger.LogEvent();
			e.typeIndex = toInt(row[0], 0);
			e.sourceIndex = toInt(row[1], 0);
			e.projectName = row[2];
			e.julianDay = toInt(row[3], -1);
			e.timestamp = toLong(row[4], 0);
			e.description = row[5];
			events.add(e);
		}
		return events;
	}

	public ArrayList getAllLoggerEvents() {
		return getLoggerEvents(-1);
	}

	// ///////////////////////// headers and footers (HeaderFooter, HeaderFooterOptions, ReportTemplateHeaderFooter)

	/** The headers/footers of the database: ID (String) to name, and name to ID. */
	public static com.evdevel.resultset.DoubleHashtableResultSet loadHeaderFooters(com.evdevel.db.ProjectDatabase2 database,
			com.evdevel.resultset.DoubleHashtableResultSet headerFooters) {
		com.evdevel.resultset.DoubleHashtableResultSet set = headerFooters != null ? headerFooters
				: new com.evdevel.resultset.DoubleHashtableResultSet(new int[] { 0, -1, 1, 1, 0 });
		if (database instanceof com.evdevel.db.AbstractDatabase)
			try {
				((com.evdevel.db.AbstractDatabase) database).query("select ID, Name from HeaderFooter order by ID;", set);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot read the headers and footers", e);
			}
		return set;
	}

	public com.evdevel.resultset.DoubleHashtableResultSet getHeaderFooters() {
		return loadHeaderFooters(appDatabase, null);
	}

	public com.evdevel.resultset.DoubleHashtableResultSet getHeaderFooterNames() {
		return getHeaderFooters();
	}

	/** The header/footer (ID, as String) of each report template (ID, as String). */
	public static void loadReportsHeaderFooterIds(com.evdevel.project.ProjectDbReaderTask reader, HashtableResultSet ids)
			throws SQLite.Exception {
		reader.query("select ReportTemplateID, HeaderFooterID from ReportTemplateHeaderFooter;", ids);
	}

	/** The headers/footers as templates of the header/footer manager. */
	public ArrayList getHeaderFooterTemplates() {
		ArrayList templates = new ArrayList();
		Vector r = rows("select ID, Name from HeaderFooter order by Name;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			templates.add(new com.evdevel.ui.UITemplate(toInt(row[0], -1), row[1], true));
		}
		return templates;
	}

	/** Deletes the header/footer; the reports that used it have none any more. */
	public synchronized boolean deleteHeaderFooterTemplate(int id) {
		String[] arg = new String[] { str(id) };
		return update("delete from ReportTemplateHeaderFooter where HeaderFooterID = %Q;", arg)
				& update("delete from HeaderFooterOptions where HeaderFooterID = %Q;", arg)
				& update("delete from HeaderFooter where ID = %Q;", arg);
	}

	/** Writes the header/footer each of the report templates now uses. */
	public synchronized boolean saveTemplateAssignments(int projectId, ArrayList templates) {
		boolean ok = true;
		for (int i = 0; templates != null && i < templates.size(); i++) {
			com.evdevel.reporttemplate.AbstractReportTemplate t = (com.evdevel.reporttemplate.AbstractReportTemplate) templates.get(i);
			ok &= update("delete from ReportTemplateHeaderFooter where ReportTemplateID = %Q;", new String[] { str(t.getId()) });
			if (t.getHeaderFooterId() != -1)
				ok &= update("insert into ReportTemplateHeaderFooter (ReportTemplateID, HeaderFooterID) values (%Q, %Q);",
						new String[] { str(t.getId()), str(t.getHeaderFooterId()) });
		}
		return ok;
	}

	// ///////////////////////// the address book (Emails) and the report templates' recipients (ReportTemplateEmails)

	/** The contacts of the address book. */
	public com.evdevel.util.addressbook.AddressBookStore getAddressBookStore() {
		com.evdevel.util.addressbook.AddressBookStore store = new com.evdevel.util.addressbook.AddressBookStore();
		Vector r = rows("select ID, EmailAddress, FirstName, LastName, Company from Emails order by EmailAddress;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			com.evdevel.util.addressbook.AddressBookEntry e = new com.evdevel.util.addressbook.AddressBookEntry();
			e.setId(toInt(row[0], -1));
			e.setEmail(row[1]);
			e.setFirstName(row[2] == null ? "" : row[2]);
			e.setLastName(row[3] == null ? "" : row[3]);
			store.add(e);
		}
		return store;
	}

	public com.evdevel.util.addressbook.AddressBookStore GetAddressBookStore() {
		return getAddressBookStore();
	}

	public com.evdevel.util.addressbook.AddressBookStore getAddressBook() {
		return getAddressBookStore();
	}

	/**
	 * Writes the address book's contacts: those of initial that are no longer in entries are
	 * deleted (the Emails trigger drops them from the reports' recipients), new ones (ID -1)
	 * added, the others updated.
	 */
	public synchronized boolean saveAddressBook(ArrayList initial, ArrayList entries) {
		boolean ok = true;
		java.util.HashSet kept = new java.util.HashSet();
		for (int i = 0; entries != null && i < entries.size(); i++) {
			com.evdevel.util.contacts.AddressBookEntry e = (com.evdevel.util.contacts.AddressBookEntry) entries.get(i);
			kept.add(Integer.valueOf(e.getId()));
			if (e.getId() < 0) {
				int id = insert("insert into Emails (EmailAddress, FirstName, LastName) values (%Q, %Q, %Q);",
						new String[] { e.getEmail(), e.getFirstName(), e.getLastName() });
				ok &= id != -1;
				if (id != -1)
					e.setId(id);
			} else
				ok &= update("update Emails set EmailAddress = %Q, FirstName = %Q, LastName = %Q where ID = %Q;",
						new String[] { e.getEmail(), e.getFirstName(), e.getLastName(), str(e.getId()) });
		}
		for (int i = 0; initial != null && i < initial.size(); i++) {
			int id = ((com.evdevel.util.contacts.AddressBookEntry) initial.get(i)).getId();
			if (!kept.contains(Integer.valueOf(id)))
				ok &= update("delete from Emails where ID = %Q;", new String[] { str(id) });
		}
		return ok;
	}

	/** "TO:", "CC:", "BCC:" as stored, to the recipient kinds "To", "Cc", "Bcc". */
	private static String recipientType(String parameter) {
		String p = parameter == null ? "TO" : parameter.replace(":", "").trim().toLowerCase();
		return p.length() == 0 ? "To" : Character.toUpperCase(p.charAt(0)) + p.substring(1);
	}

	/**
	 * The recipients (EmailRecipient) of the report template: the rows of ReportTemplateEmails,
	 * read into clientEmails (template, e-mail ID to the kind) unless it holds them already, with
	 * the contacts of the address book (the application database's when addressBook is null).
	 */
	public static ArrayList loadClientAddresses(int templateId, com.evdevel.db.ProjectDatabase2 database,
			com.evdevel.util.mail.AddressBookStore addressBook, HashtableResultSet clientEmails) {
		ArrayList recipients = new ArrayList();
		if (clientEmails == null)
			clientEmails = new HashtableResultSet(new int[] { 0, 1, 2 });
		if (!clientEmails.IsInSync() && database instanceof com.evdevel.db.AbstractDatabase)
			try {
				((com.evdevel.db.AbstractDatabase) database).query(
						"select ReportTemplateID, EmailID, EmailParameter from ReportTemplateEmails;", clientEmails);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot read the recipients of the reports", e);
			}
		java.util.Set ids = clientEmails.GetSecondaryKeys(Integer.toString(templateId));
		if (ids == null)
			return recipients;
		if (addressBook == null && AbstractApplication.GetApplicationStorage() != null)
			addressBook = AbstractApplication.GetApplicationStorage().getAddressBookStore();
		ArrayList entries = addressBook == null ? new ArrayList() : addressBook.getEntries();
		for (java.util.Iterator it = ids.iterator(); it.hasNext();) {
			Object id = it.next();
			for (int i = 0; i < entries.size(); i++) {
				com.evdevel.util.contacts.AddressBookEntry entry = (com.evdevel.util.contacts.AddressBookEntry) entries.get(i);
				if (Integer.toString(entry.getId()).equals(id.toString())) {
					com.evdevel.util.addressbook.AddressBookEntry contact = new com.evdevel.util.addressbook.AddressBookEntry();
					contact.setId(entry.getId());
					contact.setEmail(entry.getEmail());
					contact.setFirstName(entry.getFirstName());
					contact.setLastName(entry.getLastName());
					recipients.add(new com.evdevel.util.email.EmailRecipient(contact,
							recipientType((String) clientEmails.GetValue(Integer.toString(templateId), id))));
				}
			}
		}
		return recipients;
	}

	/** The FTP profiles (IDs) of each report template (ReportTemplateFTPProfiles), read into results (a new set when null). */
	public static com.evdevel.resultset.ReportFTPResultSet loadReportFtps(com.evdevel.db.CachedDatabaseBase reader,
			com.evdevel.resultset.ReportFTPResultSet results) throws SQLite.Exception {
		if (results == null)
			results = new com.evdevel.resultset.ReportFTPResultSet();
		reader.query("select ReportTemplateID, FTPProfileID from ReportTemplateFTPProfiles;", results);
		return results;
	}

	// ///////////////////////// report templates (ReportTemplates, ReportTemplateOptions, ReportTemplateProjects)

	/**
	 * The report templates of the database: project ID (Integer, -1 for the global ones) and
	 * template ID (Integer) to the template (ReportUITemplate), added to templates (a new set when null).
	 */
	public static com.evdevel.resultset.ReportTemplatesResultSet loadReportTemplates(com.evdevel.db.ProjectDatabase2 database,
			com.evdevel.resultset.ReportTemplatesResultSet templates) {
		if (templates == null)
			templates = new com.evdevel.resultset.ReportTemplatesResultSet();
		Vector r = rowsOf(database, "select ID, ProjectID, Name, Description, IsTrigger from ReportTemplates order by Name;", null);
		for (int i = 0; i < r.size(); i++) {
			String[] row = (String[]) r.get(i);
			int id = toInt(row[0], -1);
			int project = toInt(row[1], -1);
			templates.PutKeyValue(Integer.valueOf(project), Integer.valueOf(id), new com.evdevel.ui.ReportUITemplate(id, row[2],
					project < 0, row[3] == null ? "" : row[3], toInt(row[4], 0)));
		}
		return templates;
	}

	public com.evdevel.resultset.ReportTemplatesResultSet getAllReportTemplates() {
		return loadReportTemplates(appDatabase, null);
	}

	/** Every report template (ReportUITemplate). */
	public ArrayList getReportTemplates() {
		ArrayList result = new ArrayList();
		com.evdevel.resultset.ReportTemplatesResultSet all = getAllReportTemplates();
		for (java.util.Iterator it = all.GetKeys().iterator(); it.hasNext();) {
			Object project = it.next();
			for (java.util.Iterator ids = all.GetSecondaryKeys(project).iterator(); ids.hasNext();)
				result.add(all.GetValue(project, ids.next()));
		}
		return result;
	}

	/**
	 * The report templates (ReportUITemplate) of the project in templates: its own and the global
	 * ones assigned to it (ReportTemplateProjects).
	 */
	public ArrayList loadProjectTemplates(int projectId, com.evdevel.resultset.ReportTemplatesResultSet templates) {
		ArrayList result = new ArrayList();
		Set own = templates.GetSecondaryKeys(Integer.valueOf(projectId));
		for (java.util.Iterator it = own == null ? java.util.Collections.EMPTY_SET.iterator() : own.iterator(); it.hasNext();)
			result.add(templates.GetValue(Integer.valueOf(projectId), it.next()));
		Vector r = rows("select ReportTemplateID from ReportTemplateProjects where ProjectID = %Q;", new String[] { str(projectId) });
		for (int i = 0; i < r.size(); i++) {
			Object global = templates.GetValue(Integer.valueOf(-1), Integer.valueOf(toInt(((String[]) r.get(i))[0], -1)));
			if (global != null)
				result.add(global);
		}
		return result;
	}

	public ArrayList getProjectReportTemplates(int projectId) {
		return loadProjectTemplates(projectId, getAllReportTemplates());
	}

	public ArrayList getProjectTemplates(int projectId) {
		return getProjectReportTemplates(projectId);
	}

	public ArrayList getReportTemplates(int projectId) {
		return getProjectReportTemplates(projectId);
	}

	/** The settings of the report template (ReportTemplateOptions), into settings (a new set when null). */
	public static HashtableResultSet loadTemplateSettings(HashtableResultSet settings, int templateId,
			com.evdevel.db.ProjectDatabase2 database) {
		if (settings == null)
			settings = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
		Vector r = rowsOf(database, "select Key, Value from ReportTemplateOptions where ReportTemplateID = %Q;",
				new String[] { str(templateId) });
		for (int i = 0; i < r.size(); i++)
			settings.PutKeyValue(((String[]) r.get(i))[0], ((String[]) r.get(i))[1]);
		return settings;
	}

	/** The database the report templates are kept in. */
	public com.evdevel.db.ProjectDatabase2 getSettings() {
		return appDatabase;
	}

	/**
	 * Writes the report template: its row (a new one gets its ID; a local one belongs to the
	 * project, another is assigned to it), its settings, header/footer and FTP profiles.
	 */
	public synchronized boolean saveTemplate(com.evdevel.project.AbstractProject project,
			com.evdevel.reporttemplate.AbstractReportTemplate template) {
		String projectId = str(template.isLocalOnly() && project != null ? project.getProjectId() : -1);
		String name = template.getName() == null ? "" : template.getName();
		int id = template.getId();
		if (id < 0 || intValue("select count(*) from ReportTemplates where ID = %Q;", new String[] { str(id) }) <= 0) {
			id = insert("insert into ReportTemplates (ProjectID, Name, Description) values (%Q, %Q, '');",
					new String[] { projectId, name });
			if (id == -1)
				return false;
			template.setId(id);
		} else
			update("update ReportTemplates set ProjectID = %Q, Name = %Q where ID = %Q;", new String[] { projectId, name, str(id) });
		String[] arg = new String[] { str(id) };
		boolean ok = update("delete from ReportTemplateOptions where ReportTemplateID = %Q;", arg);
		HashtableResultSet settings = template.getSettings();
		for (java.util.Iterator it = settings == null ? java.util.Collections.EMPTY_SET.iterator()
				: new ArrayList(settings.GetKeys()).iterator(); it.hasNext();) {
			Object key = it.next();
			Object value = settings.GetValue(key);
			if (value != null)
				ok &= update("insert into ReportTemplateOptions (ReportTemplateID, Key, Value) values (%Q, %Q, %Q);",
						new String[] { str(id), key.toString(), value.toString() });
		}
		ok &= saveTemplateAssignments(-1, new ArrayList(java.util.Collections.singletonList(template)));
		if (!template.isLocalOnly() && project != null) {
			String[] assigned = new String[] { str(id), str(project.getProjectId()) };
			ok &= update("delete from ReportTemplateProjects where ReportTemplateID = %Q and ProjectID = %Q;", assigned);
			ok &= update("insert into ReportTemplateProjects (ReportTemplateID, ProjectID) values (%Q, %Q);", assigned);
		}
		ok &= update("delete from ReportTemplateFTPProfiles where ReportTemplateID = %Q;", arg);
		int[] ftps = template.getFtpIds();
		for (int i = 0; ftps != null && i < ftps.length; i++)
			if (ftps[i] != -1)
				ok &= update("insert into ReportTemplateFTPProfiles (ReportTemplateID, FTPProfileID) values (%Q, %Q);",
						new String[] { str(id), str(ftps[i]) });
		return ok;
	}

	/** Deletes the report template with its settings and links. */
	public synchronized boolean deleteReportTemplate(com.evdevel.reporttemplate.AbstractReportTemplate template) {
		String[] arg = new String[] { str(template.getId()) };
		boolean ok = true;
		String[] tables = { "ReportTemplateOptions", "ReportTemplateEmails", "ReportTemplateFTPProfiles", "ReportTemplateProjects",
				"ReportTemplateHeaderFooter" };
		for (int i = 0; i < tables.length; i++)
			ok &= update("delete from " + tables[i] + " where ReportTemplateID = %Q;", arg);
		ok &= update("delete from GenerateAfterUpdate where TemplateID = %Q;", arg);
		ok &= update("delete from SchedulerReports where ReportID = %Q;", arg);
		return ok & update("delete from ReportTemplates where ID = %Q;", arg);
	}

	// ///////////////////////// the settings of the headers/footers (HeaderFooterOptions)

	/** The settings of the header/footer (key to value). */
	public HashtableResultSet loadSettings(int headerFooterId) {
		return loadProjectSettings(headerFooterId, appDatabase, null);
	}

	public static HashtableResultSet loadProjectSettings(int headerFooterId, com.evdevel.db.ProjectDatabase2 database,
			HashtableResultSet values) {
		if (values == null)
			values = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
		Vector r = rowsOf(database, "select Key, Value from HeaderFooterOptions where HeaderFooterID = %Q;",
				new String[] { str(headerFooterId) });
		for (int i = 0; i < r.size(); i++)
			values.PutKeyValue(((String[]) r.get(i))[0], ((String[]) r.get(i))[1]);
		return values;
	}

	/** Writes the header/footer's name and settings; gives its ID (a new one for ID -1). */
	public synchronized int saveSettings(int headerFooterId, String name, HashtableResultSet values) {
		int id = headerFooterId;
		if (id < 0 || intValue("select count(*) from HeaderFooter where ID = %Q;", new String[] { str(id) }) <= 0)
			id = insert("insert into HeaderFooter (Name) values (%Q);", new String[] { name == null ? "" : name });
		else if (name != null)
			update("update HeaderFooter set Name = %Q where ID = %Q;", new String[] { name, str(id) });
		if (id == -1)
			return -1;
		update("delete from HeaderFooterOptions where HeaderFooterID = %Q;", new String[] { str(id) });
		for (java.util.Iterator it = values == null ? java.util.Collections.EMPTY_SET.iterator()
				: new ArrayList(values.GetKeys()).iterator(); it.hasNext();) {
			Object key = it.next();
			Object value = values.GetValue(key);
			if (value != null)
				update("insert into HeaderFooterOptions (HeaderFooterID, Key, Value) values (%Q, %Q, %Q);",
						new String[] { str(id), key.toString(), value.toString() });
		}
		return id;
	}

	/** The projects by ID, with their information. */
	public com.evdevel.resultset.ProjectResultSet getProjectInfoTable(com.evdevel.db.CachedDatabaseBase repository) {
		return getProjects(repository);
	}

	/** The project zipped into the tmp folder (for an error report); null when it cannot be. */
	public File exportProject(String projectName) {
		File folder = new File(dataFolder, tmpDirName);
		String name = com.evdevel.ui.BackupDialog.buildBackupFileName(projectName);
		if (!backupProject(projectName, folder.getPath(), null, null))
			return null;
		File zip = new File(folder, name);
		return zip.exists() ? zip : null;
	}

	/** The names of the style sheets in the styles folder of the installation. */
	public ArrayList getStyleNames() {
		ArrayList names = new ArrayList();
		String[] files = AbstractApplication.GetDefaultCSSStylesFileNames();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].toLowerCase().endsWith(".css"))
				names.add(files[i]);
		java.util.Collections.sort(names);
		return names;
	}

	/** The report templates (IDs, as String) made after the project is updated (GenerateAfterUpdate). */
	public ArrayList getSelectedReportIds(int projectId) {
		return getUpdatedTemplateIds(projectId);
	}

	/** The report template is made after the project's updates, or no longer. */
	public synchronized boolean setSelectedReportId(int projectId, int templateId, boolean selected) {
		String[] args = new String[] { str(projectId), str(templateId) };
		boolean ok = update("delete from GenerateAfterUpdate where ProjectID = %Q and TemplateID = %Q;", args);
		return selected ? ok & update("insert into GenerateAfterUpdate (ProjectID, TemplateID) values (%Q, %Q);", args) : ok;
	}

	/** The report templates of the application database into templates (those of the listed projects and the global ones). */
	public static com.evdevel.resultset.ReportTemplatesResultSet loadTemplates(com.evdevel.resultset.ProjectResultSet projects,
			com.evdevel.resultset.ReportTemplatesResultSet templates) {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		templates = loadReportTemplates(storage == null ? null : storage.getDatabase(), templates);
		if (projects != null)
			for (java.util.Iterator it = new ArrayList(templates.GetKeys()).iterator(); it.hasNext();) {
				Integer project = (Integer) it.next();
				if (project.intValue() >= 0 && !projects.IsValidProjectId(project.intValue()))
					templates.RemoveKey(project);
			}
		return templates;
	}

	/** The data gatherers working for this storage, registered as they open their connections. */
	private final Vector storageListeners = new Vector();

	/** Registers a data gatherer that stores what it finds in this storage. */
	public void a(com.evdevel.event.StorageListener listener) {
		if (!storageListeners.contains(listener))
			storageListeners.add(listener);
	}
}
