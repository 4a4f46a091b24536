/*
 * Serves as the process-wide base of the application. Static fields hold the shared
 * ApplicationStorage, the current project, the user and the connection mode. Static entry points
 * either read and write settings in that storage or in the Preferences node of appClass, or
 * forward through getRunningInstance to the abstract hooks each subclass implements. The
 * constructor installs an uncaught-exception thread group, a replacement AWT event queue and a
 * buffered System.err, so errors are logged and may be shown in DisplayErrorDialog. Updates flow
 * from checkForUpdates through UpdateTask, which fills updateInfo, to DownloadTask, which
 * downloads and installs jars under a file lock while modal dialogs track progress.
 */
package com.evdevel;

import com.evdevel.db.ConnectionManager;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.db.MultiProjectUpdate;
import com.evdevel.db.ProjectUpdate;
import com.evdevel.db.RemoteDatabaseClient;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.emailclient.MailFolder;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectSettings3;
import com.evdevel.project.ExternalStorage;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.ReportType;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.APIPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DisplayErrorDialog;
import com.evdevel.ui.FtpSettingsPanel;
import com.evdevel.ui.LoginDialog;
import com.evdevel.ui.MessageDialog;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.ApplicationCallbacks;
import com.evdevel.ui.profiles.UserLogin;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FtpUploader;
import com.evdevel.util.HashUtil;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.UserProfile;
import com.evdevel.util.FileUtils;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.PatchInstaller;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.HttpUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public abstract class AbstractApplication extends AppLog implements ApplicationCallbacks {
	public static final String UTF8_ENCODING = "UTF-8";
	
	public static String defaultDataFolder = "/data";

	/**
	 * Keys in the data preferences (getDataPrefs) that record whether the data folder is local
	 * and, when it is not, the server host and port. The presence of server.xml in a folder marks
	 * it as a server data folder, as IsServerDataFolder tests.
	 */
	public static final String dataFolderIsLocalKey = "DataFolder.IsLocal";
	public static final String dataFolderServerKey = "DataFolder.Server";
	public static final String dataFolderPortKey = "DataFolder.Port";
	public static final String serverXmlName = "server.xml"; 

	public static final String parseExceptionPage = "ParseExceptionPage.html";
	
	/**
	 * Cleared by Exit and by the connection-failure handlers before they end the process.
	 */
	protected static boolean running = true;

	/**
	 * Holds TimingEntry objects. writeTimingLog treats the first entry's endTime as time zero and
	 * prints only the entries from index 1 on.
	 */
	public static ArrayList timingSamples = new ArrayList();
	public static boolean timingEnabled = false;

	public static final int defaultTimeoutMs = 10 * 1000;
	public static final int retryIntervalMs = 500;
	/**
	 * Non-null once installErrorHandlers has run, which makes later calls to that method return at
	 * once.
	 */
	public static ThreadGroup appThreadGroup; // keep a reference to the thread group

	/**
	 * Set by SetUIDefaults on Windows other than Vista to the MenuItem margin with its left inset
	 * forced to -8; on other platforms it stays null.
	 */
	public static Insets menuItemMargin;

	public static final String dataDirName = "data";
	public static final String backupDirName = "backup";

	/**
	 * Compared against 0 throughout, matching TYPE_AWR. It picks the default server port (7777 or
	 * 7778), the dialog images and whether popups are forced heavyweight.
	 */
	protected static int applicationType;
	
	public static int GetApplicationType() {
		return applicationType;
	}

	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Per-edition hooks. The static wrappers below reach them through getRunningInstance, which
	 * casts the shared instance, so each wrapper needs a running subclass instance before it is
	 * called.
	 */
	public abstract String GetGlobalReportsPath(String targetFolder);
	public abstract void StartServerRegistrationWizard();
	public abstract int GetServerLicenseFromWebServer(String email);
	protected abstract AbstractReportTemplate createReportTemplateImpl(int licenseExchange);
	protected abstract void runPeriodicChecks();
	protected abstract Vector computeProjectDays(String form, ProjectSettings3 prjSettings);
	protected abstract ExternalStorage createExternalStorage(String resourceName) throws ConfigurationException;
	protected abstract boolean isServerInstance();
	public abstract boolean HasTrialLicense();
	public abstract boolean HasProfessionalLicense();
	protected abstract boolean ensureStorageOpen(boolean business);
	
	protected abstract String getLockFileName();
	
	protected abstract void showTooManyUsersImpl(int users, boolean verify);
	protected abstract void openUpdatePage(String url);
	public abstract void HideSplashScreen();
	protected abstract void reloadDataSource(boolean check, boolean force);
	public abstract void ShowErrorReport(String errorReport);
	public abstract int GetInstanceProjectEstimatedWorkersStep1(int projectId);
	public abstract int GetInstanceProjectEstimatedWorkersStep2(int projectId);
	protected abstract String[] getEmailAndServerImpl();
	public abstract void StopProgress();
	protected abstract void notifyUpdateAvailable(String patchPath, boolean force);
	protected abstract boolean isHistoryShown();
	protected abstract void updateRemainingImpl(ArrayList taskIds, String action);
	
	protected abstract void checkProjectLimitImpl(boolean quitIfExceeded);
	protected abstract int getProjectsLimitImpl();

	// these methods has a different implementation in each application version

	public static void StartServerRegistration() {
		getRunningInstance().StartServerRegistrationWizard();
	}

	public static int GetServerLicenseFromWeb(String email) {
		return getRunningInstance().GetServerLicenseFromWebServer(email);
	}

	public static final AbstractReportTemplate CreateReportTemplateInstance(int licenseExchange) {
		return getRunningInstance().createReportTemplateImpl(licenseExchange);
	}

	public static final Vector GetProjectDays(String form, ProjectSettings3 prjSettings) {
		return (getRunningInstance()).computeProjectDays(form, prjSettings);
	}

	public static final ExternalStorage GetExternalApplicationStorageInstance(String resourceName) throws ConfigurationException {
		return getRunningInstance().createExternalStorage(resourceName);
	}

	private static String useCrossPlatformLFKey = "AbstractApplication.kUseCrossPlatformLF";

	private static boolean useCrossPlatformLFDefault = false;

	private static DateFormatter dateFormatter;

	/**
	 * Stored in the user Preferences node of appClass rather than in the ApplicationStorage, so it
	 * can be read before any storage is open, as SetUIDefaults does.
	 */
	public static boolean UseCrossPlatformLF() {
		return Preferences.userNodeForPackage(appClass).getBoolean(useCrossPlatformLFKey, useCrossPlatformLFDefault);
	}

	public static void SetUseCrossPlatformLF(boolean set) {
		Preferences.userNodeForPackage(appClass).putBoolean(useCrossPlatformLFKey, set);
	}

	/**
	 * Reloads and re-saves every scheduled report task. It does nothing in IDE mode (no install
	 * folder) or when no tasks exist. On Windows the task names come from the OS task scheduler,
	 * elsewhere from ReportSchedulerV1.
	 */
	public void UpdateSchedulerTasksPaths() {
		if (IsInIDEMode())
			return;

		Collection schedulers = null;
		
		if (SystemInfo.isWindows()) {
			schedulers = com.evdevel.scheduler.TaskScheduler.getScheduledTaskNames();
		} else {
			schedulers = com.evdevel.scheduler.ReportSchedulerV1.getScheduledNames();
		}
        
		if (schedulers == null || schedulers.size() == 0)
            return;
		
		// For local database access with pending updates, run schedulers without asking.
		if (!IsRemoteDatabaseAccess() && ApplicationStorage.hasPendingUpdates())
			runSchedulerTasks(schedulers);
		else {
			ReplacePathChoice choice = new ReplacePathChoice();
			// showDialog returns 0 for the Yes button and 1 for No.
			if (choice.showDialog() == 0)
				runSchedulerTasks(schedulers);
		}
    }
	
	// Loads and re-saves the scheduler tasks.
	private void runSchedulerTasks(Collection tasksNames) {
		if (tasksNames == null)
			return;
		
		String username = null;
		String password = null;
		
		// Only the Windows task scheduler needs account credentials. Other platforms go straight
		// to the loop with a null user name and password.
		if (SystemInfo.isWindows()) {
			Preferences prefs = Preferences.userNodeForPackage(getAppClass());
			boolean savePassword = prefs.getBoolean("SchedulerSave", false);
			username = prefs.get("SchedulerUser", System.getProperty("user.name"));
	
			// use the stored password if there is one, else ask the user
			if (savePassword) {
				// SchedulerP holds the password encrypted by PasswordCipher. A decryption failure
				// is logged, and because password stays null the login prompt below is shown
				// instead.
				String sPass = prefs.get("SchedulerP", "");
				if (sPass.length() > 0) {
					try {
						password = PasswordCipher.decrypt(sPass);
					} catch (Exception e) {
						AppLog.log(Level.INFO, Message.Arg(messageBundle, "decryption.error"), e);
					}
				}
			}
			
			if (password == null) {
				LoginDialog ld = new LoginDialog();
				ld.initialize(null);
				// Cancelling the login dialog here aborts the whole rescheduling before any task
				// is touched.
				if (ld.isConfirmed() == false)
					return;
				
				username = ld.getUserName();
				password = ld.getPassword();
			}
		}
		
		// For each task name, the project id, scheduler id and group are looked up in the
		// application storage. The template is then rebuilt and added back to the storage before
		// it is scheduled again.
		for (String st : (Collection<String>)tasksNames) {
			int projectId = GetApplicationStorage().getProjectId(st);
			
			SchedulerTemplate ts = LoadSchedulerTemplate(
					GetApplicationStorage().getSchedulerId(st), projectId, 
					st, GetApplicationStorage().getSchedulerGroup(st), true, GetApplicationStorage());
			if (ts == null)
				continue;
			
			ts.addTo(GetApplicationStorage());
			
			if (SystemInfo.isWindows()) {
				// A false result is treated as rejected credentials. The user is asked again until
				// scheduling succeeds or the dialog is cancelled, and cancelling also skips every
				// remaining task.
				while (((com.evdevel.scheduler.TaskScheduler)ts).scheduleTaskForUser(GetApplicationStorage(), username, password) == false) {
					LoginDialog ld = new LoginDialog();
					ld.initialize(null);
					if (ld.isConfirmed() == false)
						return;
					
					username = ld.getUserName();
					password = ld.getPassword();
				}
			} else
				((com.evdevel.scheduler.ReportSchedulerV1)ts).runScheduler();
		}
	}
	
	/**
	 * Records the current version plus patch version under lastCssUpdateKey. For version 5.1 patch
	 * 12 the string is "5.1 12"; if that string is already stored the method returns at once. The
	 * value is written only when the database is writable.
	 */
	public static final void TryUpdateCSSStyles(ApplicationStorage storage) {
		if (storage == null)
			return;
		
		String lastUpdateVersioinInfo = storage.getString(lastCssUpdateKey, null);
		String appVersion = AbstractApplication.GetCurrentInstance().GetVersion() + " " + AbstractApplication.GetCurrentInstance().GetPatchVersion();

		if (lastUpdateVersioinInfo != null && lastUpdateVersioinInfo.equals(appVersion))
			return;
		
		if (storage.getDatabase().isWritable()) {
			storage.putString(lastCssUpdateKey, appVersion);
		}
	}
	
	/**
	 * Lists the file names inside <install folder>/styles, using the working directory when there
	 * is no install folder. Returns null when the styles folder is missing; File.list itself can
	 * also return null on an I/O error.
	 */
	public static String[] GetDefaultCSSStylesFileNames() {
		String installFolder = getInstallFolder();
		if (installFolder == null) {
			installFolder = new File("").getAbsolutePath();
		}
		
		StringBuffer sbStyles = new StringBuffer(installFolder);
		// A separator is appended only when missing, so "C:\app\" and "C:\app" both lead to
		// "C:\app\styles".
		if (sbStyles.toString().endsWith(File.separator) == false)
			sbStyles.append(File.separator);
		
		sbStyles.append(stylesDirName);
		
		File f = new File(sbStyles.toString());
		if (f.exists() == false)
			return null;
		
		return f.list();
	}
	
	public static final String stylesDirName = "styles";
	private static final String lastCssUpdateKey = "AbstractApplication.kLastUpdateCSSStyles";

	/** In console mode the log is written to the console as well as to its files. */
	protected static void setConsoleMode(boolean consoleMode) {
		getLogger().setUseParentHandlers(consoleMode);
	}

	/**
	 * A null install folder means the code runs outside an installed layout. Updates, the
	 * scheduler refresh and jar image URLs all branch on this test.
	 */
	public static boolean IsInIDEMode() {
		return getInstallFolder() == null;
	}

	/**
	 * Checks the instance type before calling getRunningInstance. Loggers and error handlers can
	 * ask before any AbstractApplication exists without risking a ClassCastException.
	 */
	public static boolean IsInServerMode() {
		if (instance == null)
			return false;
		
		if (instance instanceof AbstractApplication == false)
			return false;
		
		return getRunningInstance().isServerInstance();
	}

	/**
	 * Set true by UpdateTask once update info is fetched and by the Cancel button of the
	 * update-server WaitDialog. checkForUpdates and the connection dialog timer poll it.
	 */
	private boolean serverConnectionDone;

	public void SetServerConnectionDone(boolean value) {
		serverConnectionDone = value;
	}

	public boolean GetServerConnectionDone() {
		return serverConnectionDone;
	}

	/**
	 * Error handlers are installed first, so failures during the rest of construction already
	 * reach the thread group's logging. On Windows non-server instances it loads the native
	 * scheduler library behind the native task methods, and exits with code -19 if that fails.
	 */
	public AbstractApplication() {
		installErrorHandlers();
		SetTransformer();
		
		DisableCertification();
		
		try {
			if (SystemInfo.isWindows() && isServerInstance() == false) {
				System.loadLibrary("scheduler");
			}
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(null, "Could not load scheduler library.", 
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-19);
		}
	}
	
	
	private static boolean transformerSet = false;
	public static String transformerClassName;
	public static final String xalanTransformerClass = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
	public static final String transformerFactoryProperty = "javax.xml.transform.TransformerFactory";
	   
    /**
     * Runs once per process. It remembers the factory class found by the default lookup in
     * transformerClassName, then sets the system property so later TransformerFactory.newInstance
     * calls return the JDK-internal XSLTC factory.
     */
    public static void SetTransformer() {
    	if (transformerSet) return;
    
    	// newInstance runs before the property is set, so transformerClassName reflects what the
    	// default lookup found.
    	TransformerFactory factory = TransformerFactory.newInstance();
    	if (factory == null) {
    		transformerClassName = xalanTransformerClass;
    	} else {
    		transformerClassName = factory.getClass().getName();
    	}
    	
    	System.setProperty (transformerFactoryProperty, xalanTransformerClass);
    	transformerSet = true;
    }

	// //////////////////////////////////////////////
	// UI methods ////////////////////////////////////
	// //////////////////////////////////////////////

	public static AbstractApplication GetCurrentInstance() {
		return getRunningInstance();
	}

	/**
	 * Besides its getter, showProjectLockDialog formats this project into the lock warning
	 * message.
	 */
	protected static AbstractProject currentProject;
	
	public static void SetCurrentProject(AbstractProject project) {
		currentProject = project;
	}

	public static AbstractProject GetCurrentProject() {
		return currentProject;
	}

	/**
	 * Set by ensureFolderPreference whenever it has to create the application folder.
	 */
	protected static boolean firstTime = false;

	public static boolean GetFirstTime() {
		return firstTime;
	}

	/**
	 * Reads legendPercentKey, defaulting to 25 when nothing is stored.
	 */
	public static int GetChartLegendPercent() {
		return GetApplicationStorage().getInt(legendPercentKey, AbstractApplication.defaultLegendPercent);
	}

	/**
	 * Each provider's keys are stored as a count plus numbered entries; see storeApiKeys for the
	 * layout.
	 */
	public static void SetGoogleAjaxApiKeys(ArrayList apikeys) {
		storeApiKeys(googleKeyCountKey, googleApiKeyPrefix, apikeys);
	}
	
	public static void SetYahooApiKeys(ArrayList apikeys) {
		storeApiKeys(yahooKeyCountKey, yahooApiKeyPrefix, apikeys);
	}

	public static void SetBingApiKeys(ArrayList apikeys) {
		storeApiKeys(bingKeyCountKey, bingApiKeyPrefix, apikeys);
	}

	public static String GetDefaultBackupFolder() {
		return GetApplicationFolder() + File.separator + backupDirName;
	}

	/**
	 * Scans the backup folder (the stored backupfolder value, or <app folder>/backup) for archives
	 * whose parsed project name matches. Returns the largest backup date, or -1 when the name is
	 * null, the folder is missing or nothing matches. File names RestoreDialog cannot parse are
	 * skipped, because their project name stays null.
	 */
	public static int GetLastBackupDate(String projectName, ApplicationStorage appStorage) {
		if (projectName == null)
			return -1;
		
		String backupPath = appStorage.getString(backupFolderKey, GetDefaultBackupFolder());
		File backupFolder = new File(backupPath);
		if (!backupFolder.exists())
			return -1;
		
		File[] backups = backupFolder.listFiles();
		int lastDate = -1;
		for (int i = 0; i < backups.length; i++) {
			RestoreDialog.ArchiveEntry entry = RestoreDialog.parseArchive(backups[i].getName());
			String prjNameFromBackup = null;
			if (entry != null)
				prjNameFromBackup = entry.getProjectName();
			
			if (projectName.equals(prjNameFromBackup)) {
				int currentDate = -1;
				if (entry != null)
					currentDate = entry.getBackupDate();
				
				// Keeps the maximum, so backups dated 20, 35 and 28 give 35.
				if (currentDate > lastDate)
					lastDate = currentDate;
			}	
		}
		
		return lastDate;
	}

	/**
	 * Writes the count first, then each key under prefix+index: three keys become count 3 and
	 * entries prefix0 to prefix2. Null entries are skipped but still counted, leaving a gap that
	 * loadApiKeys tolerates. Entries left from an earlier, longer list stay stored but fall
	 * outside the new count.
	 */
	protected static void storeApiKeys(String countKey, String prefix, ArrayList keys) {
		if (keys == null)
			return;
		
		int count = keys.size();
		GetApplicationStorage().putInt(countKey, count);
		for (int i = 0; i < count; i++) {
			Object o = keys.get(i);
			if (o != null)
				GetApplicationStorage().putString(prefix + i, o.toString());
		}
		GetApplicationStorage().commit();
	}

	public static ArrayList GetYahooApiKeys() {
		return loadApiKeys(yahooKeyCountKey, yahooApiKeyPrefix);
	}

	public static ArrayList GetBingApiKeys() {
		return loadApiKeys(bingKeyCountKey, bingApiKeyPrefix);
	}

	/**
	 * Each stored string is parsed into a GoogleAjaxKey. A key its constructor rejects is logged
	 * and dropped rather than failing the whole list.
	 */
	public static ArrayList GetGoogleAjaxApiKeys() {
		ArrayList keys = loadApiKeys(googleKeyCountKey, googleApiKeyPrefix);
		ArrayList result = new ArrayList();

		for (Iterator it = keys.iterator(); it.hasNext();) {
			String item = (String) it.next();
			try {
				result.add(new APIPanel.GoogleAjaxKey(item));
			}
			catch (Exception ex) {
				AppLog.log(Level.INFO, "Invalid Google AJAX API key", ex);
			}
		}
		
		return result;
	}

	public static void ResetFirstTime() {
		firstTime = false;
	}
	
	/**
	 * Returns null until the storage is open. openDownloadStream calls applyTo on the result
	 * directly, so downloads need the storage opened first.
	 */
	public static ProxySettings GetDefaultProxySettings() {
		if (applicationStorage == null)
			return null;
		
		return applicationStorage.getDefaultProxySettings();
	}
	
	public static void ResetProxySettings() {
		if (applicationStorage == null)
			return;
		
		applicationStorage.resetProxy();
	}
	
	/**
	 * Reads entries 0 to count-1 and skips missing ones, so the result can be shorter than the
	 * stored count.
	 */
	protected static ArrayList loadApiKeys(String countKey, String prefix) {
		ArrayList result = new ArrayList();
		int count = GetApplicationStorage().getInt(countKey, 0);
		
		for (int i = 0; i < count; i++) {
			String item = GetApplicationStorage().getString(prefix + i, null);
			if (item != null)
				result.add(item);
		}
		
		return result;
	}

	/**
	 * Sets the static applicationFolder from the preference key. On first use it resolves the
	 * given default through AppLog.resolveFolder and stores that path. Either way, a missing
	 * folder is created and firstTime is set; both paths return false.
	 */
	protected static boolean ensureFolderPreference(String key, String folder) {
		applicationFolder = Preferences.userNodeForPackage(appClass).get(key, "");
		if (applicationFolder.length() != 0) {
			File f = new File(applicationFolder);
			applicationFolder = f.getPath();
			if (!f.exists() || !f.isDirectory()) {
				f.mkdirs();
				firstTime = true;
			}

			return false;
		}
		
		Preferences prefs = Preferences.userNodeForPackage(appClass);
		applicationFolder = AppLog.resolveFolder(folder);
		File f = new File(applicationFolder);
		prefs.put(key, f.getPath());
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
			firstTime = true;
		}
		return false;
	}

	private static boolean certificationDisabled = false;
	
	/**
	 * Runs once per process. It sets the JavaMail system properties that make SMTP and SMTPS
	 * connections over SSL check the server's identity.
	 */
	public static void DisableCertification() {
		if (certificationDisabled)
			return;
		
		certificationDisabled = true;
		
		try {
			Properties prop = System.getProperties();
			prop.put("mail.smtp.ssl.checkserveridentity", "true");
			prop.put("mail.smtps.ssl.checkserveridentity", "true");
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Modal yes/no prompt shown when the stored application directory is unusable. Yes saves the
	 * folder in the text field under the preference key after a write check; No exits the process.
	 * buildFolderPanel, reached through buildInvalidPanel, creates folderField, so it must run
	 * before getSelectedFolder or saveFolder.
	 */
	public static class ApplicationDirectoryChooser {
		private String preferenceKey;
		private Preferences preferences;
		private String defaultFolder;
		private File folderFile;

		private JTextField folderField;
		private JButton browseButton;

		public ApplicationDirectoryChooser(Preferences preferences, String preferenceKey, String defaultFolder) {
			this.preferences = preferences;
			this.preferenceKey = preferenceKey;
			this.defaultFolder = defaultFolder;
		}

		public void showInvalidFolderDialog() {
			int option = JOptionPane.showConfirmDialog(null, buildInvalidPanel(), "Choose application directory",
					JOptionPane.YES_NO_OPTION);

			if (option == JOptionPane.YES_OPTION) {
				saveFolder();
			} else {
				AbstractApplication.Exit(0);
			}
		}

		public File getSelectedFolder() {
			folderFile = new File(folderField.getText().trim());
			return folderFile;
		}

		private JPanel buildInvalidPanel() {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			String currentFolder = preferences.get(preferenceKey, "");
			panel.add(new JLabel("Invalid application directory \"" + currentFolder + "\""), "North");
			panel.add(buildFolderPanel(), "Center");

			return panel;
		}

		private JPanel buildFolderPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(4, 4, 4, 4);

			JLabel label = new JLabel(Message.Arg(messageBundle, "Data Folder:"));
			c.gridx++;
			panel.add(label, c);

			folderField = new JTextField(20);
			// The field starts at the resolved default folder and is read-only, so only the Browse
			// button can change it.
			folderField.setText(resolveFolder(defaultFolder));
			folderField.setEditable(false);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridx++;
			panel.add(folderField, c);

			browseButton = new JButton(Message.Arg(messageBundle, "Browse..."));
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browseFolder();
				}
			});
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.gridx++;
			panel.add(browseButton, c);

			return panel;
		}

		private void browseFolder() {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			int result = fileChooser.showOpenDialog(null);
			File dummyf = fileChooser.getSelectedFile();
			if (result == JFileChooser.APPROVE_OPTION && dummyf != null) {
				folderField.setText(dummyf.getPath());
			}
		}

		/**
		 * A folder without write access reopens the same prompt recursively; only a writable
		 * folder or choosing No ends the loop. The flush pushes the choice to the backing store,
		 * and a failure there is shown but does not stop the method.
		 */
		private void saveFolder() {
			String currentFolder = folderField.getText().trim();
			if (!FileUtils.canWriteTo(new File(currentFolder))) {
				JOptionPane.showMessageDialog(null, "You don't have write access in the selected folder.", "Error",
						JOptionPane.ERROR_MESSAGE);
				showInvalidFolderDialog();
				return;
			}

			preferences.put(preferenceKey, currentFolder);
			try {
				preferences.flush();
			} catch (BackingStoreException be) {
				JOptionPane.showMessageDialog(null, be.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public static String GetApplicationFolder() {
		return applicationFolder;
	}
	
	/**
	 * Builds <app folder>/styles/<name>/<name>.css, so the name "blue" gives
	 * .../styles/blue/blue.css.
	 */
	public static String GetStylesFolderPath(String fileNameNoExt) {
		String stylesFolder = GetStylesFolder();
		return stylesFolder + File.separator + fileNameNoExt + File.separator + fileNameNoExt + ".css";
	}
	
	public static String GetStylesFolder() {
		return applicationFolder + File.separator + stylesDirName;
	}

	public static String GetOldApplicationFolder() {
		return null;
	}

	public static void LoadProjectSchedulers(ArrayList target, int projectId, boolean standalone, ApplicationStorage db) {
		LoadProjectSchedulers(target, projectId, standalone, db, null);
	}

	/**
	 * Collects scheduler templates for a project from the scheduler result set, keyed by project
	 * id and kind, in the fixed kind order 0, 2, 1, 3. The storage is queried only when no
	 * preloaded set is passed. Ids are parsed with Integer.parseInt, so a non-numeric id throws
	 * NumberFormatException.
	 */
	public static void LoadProjectSchedulers(ArrayList target, int projectId, boolean standalone, 
			ApplicationStorage storage, HashtableResultSet schedulerSet) {
		
		if (target == null)
			return;
		
		if (schedulerSet == null)
			schedulerSet = storage.getSchedulerSet(projectId);
		
		Collection schedulerCol = schedulerSet.GetValues(Integer.toString(projectId), Integer.toString(0));
		if (schedulerCol != null) {
			Iterator it = schedulerCol.iterator();
			while(it.hasNext()) {
				String idStr = (String)it.next();
				int id = Integer.parseInt(idStr);
				
				SchedulerTemplate ts = LoadSchedulerTemplate(id, projectId, storage.getProjectNameById(id), 0, standalone, storage);
				if (ts != null)
					target.add(ts);
			}
		}
		
		schedulerCol = schedulerSet.GetValues(Integer.toString(projectId), Integer.toString(2));
		if (schedulerCol != null) {
			Iterator it = schedulerCol.iterator();
			while(it.hasNext()) {
				String idStr = (String)it.next();
				int id = Integer.parseInt(idStr);
				
				SchedulerTemplate ts = LoadSchedulerTemplate(id, projectId, storage.getProjectNameById(id), 2, standalone, storage);
				if (ts != null)
					target.add(ts);
			}
		}
		
		schedulerCol = schedulerSet.GetValues(Integer.toString(projectId), Integer.toString(1));
		if (schedulerCol != null) {
			Iterator it = schedulerCol.iterator();
			while(it.hasNext()) {
				String idStr = (String)it.next();
				int id = Integer.parseInt(idStr);
				
				SchedulerTemplate ts = LoadSchedulerTemplate(id, projectId, storage.getProjectNameById(id), 1, standalone, storage);
				if (ts != null) 
					target.add(ts);
			}
		}
		
		schedulerCol = schedulerSet.GetValues(Integer.toString(projectId), Integer.toString(3));
		if (schedulerCol != null) {
			Iterator it = schedulerCol.iterator();
			while(it.hasNext()) {
				String idStr = (String)it.next();
				int id = Integer.parseInt(idStr);
				
				SchedulerTemplate ts = LoadSchedulerTemplate(id, projectId, storage.getProjectNameById(id), 3, standalone, storage);
				if (ts != null) 
					target.add(ts);
			}
		}
	}

	/**
	 * Returns null only for a non-standalone call with a negative project id. Otherwise it builds
	 * the platform implementation, the Windows task scheduler or ReportSchedulerV1, so callers'
	 * null checks cover just that case.
	 */
	public static SchedulerTemplate LoadSchedulerTemplate(int xid, int projectId, 
			String projectName, int kind, boolean standalone, 
			ApplicationStorage storage) {
		
		if (standalone == false && projectId < 0)
			return null;
		
		ReportType ts = null;
		if (SystemInfo.isWindows())
			ts = new com.evdevel.scheduler.TaskScheduler(xid, projectId, projectName, kind, storage);
		else
			ts = new com.evdevel.scheduler.ReportSchedulerV1(xid, projectId, projectName, kind, storage);
		
		return ts;
	}

	/**
	 * Decides whether the configured remote server is this machine. It tries the local interface
	 * addresses, then the name "localhost", then the local host name, the last two
	 * case-insensitively. Returns false in local-folder mode. A failed host-name lookup is logged
	 * and counts as not local.
	 */
	public static boolean ConnectedToLocalServer() {
		if (!IsRemoteDatabaseAccess())
			return false;
		
		String server = AbstractApplication.GetApplicationServer();
		
		if (getLocalIpAddresses().contains(server))
			return true;

		if (server.toLowerCase().equals("localhost"))
			return true;
		
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			if (server.toLowerCase().equals(localhost.getHostName().toLowerCase()))
				return true;
			
		} catch (Exception e) {
			log(Level.INFO, "error getting host name");
		}
		
		return false;
	}
	
	
	/**
	 * Returns the names of projects whose updates are listed as active. The Vector is created
	 * lazily, so an empty update list yields null, the same as a null list.
	 */
	public static Vector GetUpdatingProjects() {
		ArrayList prjUpdates = GetApplicationStorage().listProjectUpdates(true, null);
		if (prjUpdates == null)
			return null;
		
		Vector upd = null;
        
        for (int i=0; i<prjUpdates.size(); i++) {
        	ProjectUpdate pu = (ProjectUpdate)prjUpdates.get(i);
        	if (upd == null)
        		upd = new Vector();
        	
        	upd.add(pu.getProjectName());
        }
        
		return upd;
	}
	
	private static Set getLocalIpAddresses() {
		Set result = new HashSet();
		Enumeration interfaces = null;
		
        try { 
			interfaces = NetworkInterface.getNetworkInterfaces(); 
			
			while (interfaces.hasMoreElements()) {
	            NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
	            Enumeration ipaddresses = null;
	            try {
		            ipaddresses = ni.getInetAddresses();
		            while (ipaddresses.hasMoreElements()) {
		                String displayAddress = ipaddresses.nextElement().toString();
		                if (displayAddress.startsWith("/"))
		                    displayAddress = displayAddress.substring(1);
		                
		                result.add(displayAddress);
		            }
	            } catch (Exception e) {
	            	log(Level.INFO, "Error getting system interface");
	            }
				
			}
		} catch (Exception e) {
			log(Level.INFO, "Error getting system interfaces");
			
		}
		
		return result;
	}
	
	/**
	 * Like GetUpdatingProjects, but keeps only updates whose recorded host name is one of this
	 * machine's addresses; null when none match.
	 */
	public static Vector GetProjectUpdatingFromLocal() {
		ArrayList prjUpdates = GetApplicationStorage().listProjectUpdates(true, null);
		if (prjUpdates == null)
			return null;
		
		Vector upd = null;
		
		Set addresses = getLocalIpAddresses();
        for (int i=0; i<prjUpdates.size(); i++) {
        	ProjectUpdate pu = (ProjectUpdate)prjUpdates.get(i);
        	if (addresses.contains(pu.getHostName())){
            	if (upd == null)
            		upd = new Vector();
            	
            	upd.add(pu.getProjectName());
        	}
        }
		return upd;
	}
	
	/**
	 * Returns an ApplicationStorage instance.
	 * Will not open it if needed
	 * 
	 * @return the ApplicationStorage object that holds metadata
	 */
	public static ApplicationStorage GetApplicationStorage() {
		return applicationStorage;
	}
	
	/**
	 * The settings of the keyword analyzer (density range and the like): the application storage.
	 */
	public static ApplicationStorage getAnalyzerSettings() {
		return GetApplicationStorage();
	}

	public static ApplicationStorage GetAnalyzerSettings() {
		return getAnalyzerSettings();
	}

	/** The keyword analyzer settings, as the keyword optimization overview asks for them. */
	public static ApplicationStorage du() {
		return getAnalyzerSettings();
	}

	/** The messages, as the keyword optimization overview asks for them. */
	public static ResourceBundle ds() {
		return getMessages();
	}

	/**
	 * Returns and optionally open the ApplicationStorage object
	 * 
	 * @param open if the storage should be open
	 * @return the ApplicationStorage object that holds metadata
	 */
	public static ApplicationStorage GetApplicationStorage(boolean open) {
		if (open == false)
			return applicationStorage;
		
		if (applicationStorage == null)
			getRunningInstance().ensureStorageOpen(true);
		
		return applicationStorage;
	}
	
	/**
	 * Clears the static reference, so GetApplicationStorage() returns null until a subclass opens
	 * storage again.
	 */
	public static void CloseApplicationStorage() {
		if (applicationStorage == null)
			return;

		applicationStorage.close();
		applicationStorage = null;
	}
	
	protected static ApplicationStorage applicationStorage;
	public static final String backupFolderKey = "backupfolder";

	public static final String ftpOptionKey = "ftpOption";
	public static final String ftpProfileIdKey = "ftpProfileId";

	/**
	 * Created from the storage present at the first call and kept for the rest of the process.
	 */
	public static DateFormatter GetDateFormatter() {
		if (dateFormatter == null)
			dateFormatter = new DateFormatter(GetApplicationStorage());
		
		return dateFormatter;
	}
	
	protected static final String defaultLafArg = "-defaultjavalookandfeel";
	protected static boolean useDefaultLaf = false;
	public static final String legendPercentKey = "ReportLegendPercent";
	public static final int defaultLegendPercent = 25;
	protected static final String yahooKeyCountKey = "Application.YahooAPIKeyNumber";
	protected static final String yahooApiKeyPrefix = "Application.YahooApi";
	protected static final String bingKeyCountKey = "Application.BingAPIKeyNumber";
	protected static final String bingApiKeyPrefix = "Application.BingApi";
	protected static final String googleKeyCountKey = "Application.GoogleAjaxAPIKeyNumber";
	protected static final String googleApiKeyPrefix = "Application.GoogleAjaxApi";

	public static final String eventLogInfoKey = "event.log.type.Info";

	public static boolean ShowUI() {
		return showUI;
	}

	private static UrlOpener browserOpener;

	/**
	 * Created once with the message bundle and reused afterwards.
	 */
	public static UrlOpener GetBrowserOpener() {
		if (browserOpener == null)
			browserOpener = new UrlOpener(getMessages());
		
		return browserOpener;
	}

	/**
	 * In IDE mode the image URL comes from the class path. Otherwise a jar: URL points into the
	 * install folder, or the update folder when updatable, naming jarName or, for updatable
	 * images, jarDirName with defaultJarDirName as fallback. On Windows a UNC folder such as
	 * \\srv\app becomes jar:file:/\\\\srv\app/<jar>!/<image>.
	 */
	public static URL GetURLOfImageFromJar(String imageName, boolean updatable, String jarName, String jarDirName,
			String defaultJarDirName) {

		if (imageName == null)
			return null;

		String folder = null;
		String urlString = null;
		if (IsInIDEMode())
			urlString = ClassLoader.getSystemResource(imageName).toString();
		else {
			if (updatable)
				folder = AbstractApplication.getUpdateFolder();
			else
				folder = AbstractApplication.getInstallFolder();

			if (SystemInfo.isWindows()) {
				if (!folder.startsWith("\\\\"))
					urlString = "jar:file:/" + folder;
				else
					urlString = "jar:file:/\\\\" + folder;
			} else
				urlString = "jar:file://" + folder;
		}

		URL url = null;

		try {
			// folder stays null in IDE mode, so the class-path URL is used unchanged.
			if (folder != null) {
				if (!updatable)
					urlString += "/" + jarName + "!/" + imageName;
				else {
					String jarFolderName = jarDirName;
					if (jarFolderName == null)
						jarFolderName = defaultJarDirName;

					urlString += "/" + jarFolderName + "!/" + imageName;
				}
			}

			url = new URL(urlString);
		} catch (MalformedURLException e) {
			AppLog.log(Level.INFO, "cannot find jar files", e);
		}

		return url;
	}

	protected static SchedulerTemplate updateSchedulerTemplate;
	protected static String updateList;

	public static final String closeUpdateDialogKey = "CloseUpdateDialog";
	public static final boolean closeUpdateDialogDefault = true;

	protected static boolean showUI = true;

	public static final int connectTimeoutMs = 60 * 1000; // connect for a
															// maximum of 60
															// seconds
	public static final int readTimeoutMs = 30 * 1000; // read for a maximum of
														// 30 seconds

	private boolean downloadCancelled;
	/**
	 * Filled by loadUpdateInfo. Entries 0 and 1 feed the download message and must both be set for
	 * an update to count; entry 3 goes to PatchInstaller.isUpdateRequired; entry 2, when set, is a
	 * page opened after downloading.
	 */
	protected String[] updateInfo;
	private DownloadDialog downloadDialog;
	private WaitDialog connectionDialog;
	private WaitDialog siteRankWaitDialog;
	/**
	 * Taken from the Content-Length header of the last successful download response and used to
	 * turn bytes read into a percentage. It keeps its previous value when the header is missing or
	 * unparsable.
	 */
	private int contentLength = -1;

	/**
	 * Runs the whole update check. It can first wait for the site-rank connection check, then
	 * fetches update info on a background task (polling every 100 ms with a UI) or inline (without
	 * one), and downloads once update info has arrived. A ConnectionState.status of 1 afterwards
	 * marks a site-rank update as due.
	 */
	protected void checkForUpdates(String signUrl, String jarName, String downloadUrl, String tempName,
			String updateUrl, String textUrl, String productId, boolean checkSiteRank, boolean forceUpdate) {
		if (IsInIDEMode())
			return;
		
		if (checkSiteRank) {
			if (showUI)
				showSiteRankWaitDialog();
			
			ConnectionState.startCheck(GetDefaultProxySettings());
			// Polls every 100 ms until the check leaves status 0 or the wait dialog's Cancel sets
			// downloadCancelled.
			while (ConnectionState.status == 0 && !downloadCancelled) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		}
		
		if (showUI && checkSiteRank)
			siteRankWaitDialog.setVisible(false);
		
		if (showUI)
			DisplayConnectionDialog(null);
		
		UpdateTask task = new UpdateTask(updateUrl, productId, forceUpdate);
		if (showUI) {
			task.start();
			// UpdateTask sets the flag when the fetch ends, and the connection dialog's Cancel
			// sets it too. Cancelling therefore ends this wait while the fetch can still finish
			// later and write updateInfo.
			while (!serverConnectionDone) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		} else
			task.run();
		
		if (showUI)
			connectionDialog.setVisible(false);
		
		if (updateInfo != null) {
			// The product id becomes the id query parameter, so downloadUrl .../get with product 7
			// gives .../get?id=7.
			downloadUpdates(downloadUrl + "?id=" + productId, tempName, jarName, signUrl, textUrl,
					ConnectionState.status == 1);
			
			if (updateInfo[2] != null)
				openUpdatePage(updateInfo[2]);
		}
	}

	/**
	 * Synchronous variant. It resets serverConnectionDone, fetches update info on the calling
	 * thread, and reports whether both version fields are present and PatchInstaller says the
	 * installed jar needs replacing.
	 */
	protected boolean isUpdateAvailable(String updateUrl, String productId, String jarName, String signUrl,
			boolean forceUpdate) {
		serverConnectionDone = false;
		new UpdateTask(updateUrl, productId, forceUpdate).run();
		
		boolean valid = true;
		if (updateInfo == null)
			valid = false;
		
		if (valid && (updateInfo[0] == null || updateInfo[1] == null))
			valid = false;
		
		return valid && PatchInstaller.isUpdateRequired(getClass().getClassLoader(), updateInfo[0], updateInfo[3],
				jarName, signUrl);
	}

	/**
	 * Chooses the downloads: the main jar when update info is complete and PatchInstaller requires
	 * it, and the site-rank jar when siteRankUpdate is set. With neither, it only hides an open
	 * download dialog. Otherwise DownloadTask runs on its own thread behind the modal
	 * DownloadDialog, or inline without a UI. A reused dialog has its progress and warning reset.
	 */
	private void downloadUpdates(String url, String tempName, String jarName, String signUrl, String textUrl,
			boolean siteRankUpdate) {
		boolean valid = true;
		if (updateInfo == null)
			valid = false;
		
		if (valid && (updateInfo[0] == null || updateInfo[1] == null))
			valid = false;
		
		boolean seUpdate = valid && PatchInstaller.isUpdateRequired(getClass().getClassLoader(), updateInfo[0],
				updateInfo[3], jarName, signUrl);
		
		if (!seUpdate && !siteRankUpdate) {
			if (downloadDialog != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						downloadDialog.setVisible(false);
					}
				});
			}
			return;
		}
		
		DownloadTask task = new DownloadTask(url, tempName, jarName, signUrl, textUrl, seUpdate, siteRankUpdate);
		if (showUI) {
			if (downloadDialog == null)
				downloadDialog = new DownloadDialog(textUrl);
			else {
				downloadDialog.SetProgress(0);
				downloadDialog.SetWarning(false);
			}
			
			task.start();
			HideSplashScreen();
			// setVisible on this modal dialog blocks until the task or the user hides it, so with
			// a UI the method returns only after the download ends.
			downloadDialog.setVisible(true);
		} else
			task.run();
	}

	/**
	 * The dialog appears only if the check is still running after 3 s, so quick checks never show
	 * it. It is shown on the event thread.
	 */
	private void showSiteRankWaitDialog() {
		siteRankWaitDialog = new WaitDialog(false, null);
		final long start = System.currentTimeMillis();
		
		new BackgroundTask() {
			@Override
			public void run() {
				while (System.currentTimeMillis() - start < 3000) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
				
				if (!downloadCancelled && ConnectionState.status == 0) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							HideSplashScreen();
							siteRankWaitDialog.setVisible(true);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Same 3 s delay as the site-rank dialog. Here the test is serverConnectionDone, so a fast
	 * update fetch shows nothing.
	 */
	public void DisplayConnectionDialog(JFrame parent) {
		connectionDialog = new WaitDialog(true, parent);
		final long start = System.currentTimeMillis();
		
		new BackgroundTask() {
			@Override
			public void run() {
				while (System.currentTimeMillis() - start < 3000) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
				
				if (!serverConnectionDone) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							HideSplashScreen();
							connectionDialog.setVisible(true);
						}
					});
				}
			}
		}.start();
	}

	public void HideConnectionDialog() {
		if (connectionDialog != null)
			connectionDialog.setVisible(false);
	}

	/**
	 * Downloads url into <update folder>/tempName and installs it as jarName, holding an exclusive
	 * lock on the lock file so only one process downloads at a time. Returns 0 on success or in
	 * IDE mode, -1 on any download or install error (logged, and shown when both flags allow), -2
	 * when the lock was busy, and -3 when the user cancelled.
	 */
	private int downloadJarFile(String url, String tempName, String jarName, String errorKey, boolean showErrors,
			boolean uiEnabled) {
		if (IsInIDEMode())
			return 0;
		
		byte[] buffer = new byte[1024];
		InputStream in = null;
		FileOutputStream out = null;
		FileLock lock = null;
		FileChannel channel = null;
		String updateFolder = getUpdateFolder();
		
		try {
			File lockFile = new File(getUpdateFolder() + File.separator + getLockFileName());
			channel = new RandomAccessFile(lockFile, "rw").getChannel();
			lock = channel.tryLock();
			// When the lock is busy, the dialog shows a warning and the method waits up to 30 s,
			// polling every 500 ms, then returns -2 even if the lock was obtained meanwhile.
			// DownloadTask answers -2 by starting downloadUpdates over, and the finally block
			// releases any lock won here.
			if (lock == null) {
				// another download holds the lock
				if (showUI) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							downloadDialog.SetWarning(true);
						}
					});
				}
				
				long waitStart = System.currentTimeMillis();
				while ((lock = channel.tryLock()) == null && System.currentTimeMillis() - waitStart < 30000) {
					Thread.sleep(500);
				}
				return -2;
			}
			
			in = openDownloadStream(url);
			if (in == null) {
				reportDownloadError(showErrors, "Error downloading: " + url, null, uiEnabled);
				return -1;
			}
			
			File tempFile = new File(updateFolder, tempName);
			out = new FileOutputStream(tempFile, false);
			
			int downloaded = 0;
			int chunks = 0;
			int read;
			while ((read = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
				if (showUI) {
					downloaded += read;
					// Progress is pushed on every tenth 1024-byte chunk, starting with the first.
					// For example 51200 of 204800 bytes gives 51200*100/204800 = 25.
					if (chunks++ % 10 == 0) {
						final int percent = downloaded * 100 / contentLength;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								downloadDialog.SetProgress(percent);
							}
						});
					}
					
					// Cancel is checked after each chunk. Returning -3 leaves the partial temp
					// file in place and skips installation.
					if (downloadDialog.IsClosed())
						return -3;
				}
			}
			
			if (showUI) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// 99 is the progress bar maximum (range 0..99), shown just before
						// installation.
						downloadDialog.SetProgress(99);
					}
				});
			}
			
			// Closed before installJar so the temp file is complete on disk; the close in the
			// finally block then has no further effect.
			out.close();
			PatchInstaller.installJar(getClass().getClassLoader(), tempName, jarName, downloadDialog, errorKey);
			return 0;
		} catch (MalformedURLException e) {
			reportDownloadError(showErrors, "Invalid jar URL: " + url, e, uiEnabled);
			return -1;
		} catch (SocketTimeoutException e) {
			reportDownloadError(showErrors, "Timeout while downloading: " + url, e, uiEnabled);
			return -1;
		} catch (IOException e) {
			reportDownloadError(showErrors, "Error downloading: " + url, e, uiEnabled);
			return -1;
		} catch (Exception e) {
			reportDownloadError(showErrors, "Error downloading: " + url, e, uiEnabled);
			return -1;
		} finally {
			// Release order is output file, lock, input stream, then channel; the lock is released
			// while its channel is still open.
			try {
				if (out != null)
					out.close();
				if (lock != null)
					lock.release();
				if (in != null)
					in.close();
				if (channel != null)
					channel.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Logs every error, with the exception when there is one. The dialog appears only when
	 * uiEnabled and showErrors are both set, parented to the download dialog.
	 */
	private void reportDownloadError(boolean showErrors, String message, Exception e, boolean uiEnabled) {
		if (e != null)
			getLogger().log(Level.INFO, message, e);
		else
			getLogger().log(Level.INFO, message);
		
		if (uiEnabled && showErrors) {
			JOptionPane.showMessageDialog(downloadDialog,
					Message.Arg(getMessages(), "se.update.error", e == null ? "" : e.getMessage()),
					Message.Arg(getMessages(), "error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Installs the error handlers on demand, so the returned group is non-null.
	 */
	public static ThreadGroup GetApplicationThreadGroup() {
		if (appThreadGroup == null)
			installErrorHandlers();
		
		return appThreadGroup;
	}

	/**
	 * Issues a GET using the read timeout, with the connection-manager timeout set to
	 * connectTimeoutMs, up to 3 retries that do not resend a request already sent, and the default
	 * proxy applied. Any status other than 200 returns null. The caller owns the returned body
	 * stream and closes it.
	 */
	private InputStream openDownloadStream(String url) throws IOException {
		HttpClient client = new HttpClient();
		client.getParams().setSoTimeout(readTimeoutMs);
		client.getParams().setConnectionManagerTimeout(connectTimeoutMs);
		
		HttpMethod method = new GetMethod(url);
		method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(3, false));
		GetDefaultProxySettings().applyTo(client, method);
		
		if (client.executeMethod(method) != HttpStatus.SC_OK)
			return null;
		
		Header lengthHeader = method.getResponseHeader("Content-Length");
		if (lengthHeader != null) {
			try {
				contentLength = Integer.parseInt(lengthHeader.getValue());
			} catch (NumberFormatException e) {}
		}
		
		return method.getResponseBodyAsStream();
	}

	/**
	 * Stores whatever PatchInstaller.fetchUpdateInfo returns, including null, so a failed fetch
	 * leaves no update info.
	 */
	protected void loadUpdateInfo(String productId, String updateUrl, boolean forceUpdate) {
		updateInfo = PatchInstaller.fetchUpdateInfo(productId, GetVersion(), GetDefaultProxySettings(), readTimeoutMs,
				connectTimeoutMs, updateUrl, forceUpdate);
	}

	public static void LogMultipleUpdateInfo(MultiProjectUpdate update, CachedDatabaseBase repository) {
		LogMultipleUpdateInfo(update, false, repository);
	}
	
	public static void LogMultipleUpdateInfo(MultiProjectUpdate update, boolean uiThread, CachedDatabaseBase repository) {
		GetApplicationStorage().logMultipleUpdate(uiThread, update, repository);
	}

	public static int LogProjectUpdateInfo(ProjectUpdate update, 
			MultiProjectUpdate parentUpdate, CachedDatabaseBase repository) {
		
		return LogProjectUpdateInfo(update, false, parentUpdate, false, repository);
	}

	/**
	 * All update logging goes through the application storage. The shorter overloads pass false
	 * for uiThread and synchUpdate.
	 */
	public static int LogProjectUpdateInfo(ProjectUpdate update, boolean uiThread, 
			MultiProjectUpdate parentUpdate, boolean synchUpdate, CachedDatabaseBase repository) {
		
		return GetApplicationStorage().logProjectUpdate(uiThread, update, synchUpdate, parentUpdate, repository);
	}

	
	public static int GetProjectEstimatedWorkersStep1(int projectId) {
		return getRunningInstance().GetInstanceProjectEstimatedWorkersStep1(projectId);
	}

	public static int GetProjectEstimatedWorkersStep2(int projectId) {
		return getRunningInstance().GetInstanceProjectEstimatedWorkersStep2(projectId);
	}
	
	public static ArrayList GetPrjUpdates(boolean activeUpdates) {
		ArrayList prjUpdates = GetApplicationStorage().getProjectUpdates(activeUpdates);
		
		return prjUpdates;
	}
	
	public static ArrayList GetMultipleUpdates(boolean activeUpdates) {
		ArrayList multipleUpdates = GetApplicationStorage().getMultipleUpdates(activeUpdates);
		
		return multipleUpdates;
	}

	public static SchedulerTemplate GetUpdateSchedulerTemplate() {
		return AbstractApplication.updateSchedulerTemplate;
	}

	public static String GetUpdateList() {
		return AbstractApplication.updateList;
	}

	/**
	 * Set by SetInstallPatch. Exit then launches or unpacks the file at patchFilePath before the
	 * process ends.
	 */
	private static boolean installPatchPending = false;
	private static String patchFilePath = null;

	public static void SetInstallPatch(String path) {
		installPatchPending = true;
		patchFilePath = path;
	}

	public static String[] GetEmailAndServer() {
		return getRunningInstance().getEmailAndServerImpl();
	}
	
	public static void StopReadingProgress() {
		getRunningInstance().StopProgress();
	}
	
	private static final String mondayFirstDayKey = "MondayFirstDayOfMonth";
	public static final String patchFilePathKey = "PatchFilePath";
	private static final String showYearMonthKey = "ShowOnlyYearMonthPrintable";
	private static final boolean showYearMonthDefault = false;
	private static final String useDtdKey = "UseDTDInXML";
	private static final boolean useDtdDefault = false;

	public static boolean IsMondayFirstDay() {
		return GetApplicationStorage().getBoolean(mondayFirstDayKey, true);
	}
	
	public static void SetModayFirstDay(boolean val) {
		GetApplicationStorage().putBoolean(mondayFirstDayKey, val);
	}
	
	/**
	 * True when no patch path is recorded for this application type, version and appType, when
	 * that file is gone, or when patchVersion parses to a larger number than the stored latest
	 * version (default -1). A parse failure is logged; "12" against a stored "x" still compares 12
	 * > -1 and gives true.
	 */
	public static boolean NeedToCheckPatch(String appType, String patchVersion) {
		String patchFileReg = GetPatchFileReg(appType);
		
		String latestPatchVersion = getDataPrefs().get(patchFileReg + ".LatestVersion", "-1");
		boolean needToCheck = false;
		String patchPath = getDataPrefs().get(patchFileReg, null);
		if (patchPath == null || !new File(patchPath).exists()) {
			needToCheck = true;				
		}
		
		int revision = -1;
		int latestRevision = -1;
		
		try {
			revision = Integer.parseInt(patchVersion);
			latestRevision = Integer.parseInt(latestPatchVersion);
		}
		catch(Exception e) {
			AppLog.log(Level.INFO, "Could not parse patch version", e);
		}
		
		return needToCheck || revision > latestRevision; 
	}
	
	/**
	 * Stores the patch path and, when given, its version under the same key. It then tells the
	 * running instance; with no instance only the preferences change.
	 */
	public static void SetUpdateAvailable(String patchPath, String appType, String latestPatchVersion, boolean forceDownload) {
		getDataPrefs().put(GetPatchFileReg(appType), patchPath);
		if (latestPatchVersion != null)
			getDataPrefs().put(GetPatchFileReg(appType) + ".LatestVersion", latestPatchVersion);
			
		if (instance == null)
			return;
		
		getRunningInstance().notifyUpdateAvailable(patchPath, forceDownload);
	}
	
	/**
	 * Builds PatchFilePath<type>,<version>,<appType>, so type 0, version 5.1 and appType x give
	 * PatchFilePath0,5.1,x.
	 */
	public static final String GetPatchFileReg(String appType) {
		return patchFilePathKey + GetApplicationType() + "," + GetAppVersion() + "," + appType;
	}
	
	public static boolean ShowOnlyYearMonthPrintable() {
		return GetApplicationStorage().getBoolean(showYearMonthKey, showYearMonthDefault);
	}
	
	public static void SetShowOnlyYearMonthPrintable(boolean showYearMonth) {
		GetApplicationStorage().putBoolean(showYearMonthKey, showYearMonth);
	}
	
	public static boolean UseDTDInXML() {
		return GetApplicationStorage().getBoolean(useDtdKey, useDtdDefault);
	}
	
	public static void SetUseDTDInXML(boolean useDtd) {
		GetApplicationStorage().putBoolean(useDtdKey, useDtd);
	}
	
	public static boolean ShowHistoryInSent() {
		if (instance != null)
			return getRunningInstance().isHistoryShown();
		
		return false;
	}

	
	// MD5 hash of a string
	public static String getStringMD5(String key) {
		
		// A hashing failure returns an empty string, so callers such as UploadErrorReport still
		// get a usable value.
		try {
			return HashUtil.md5(key);
		} catch (NoSuchAlgorithmException e) {
			AppLog.log(Level.SEVERE, "NoSuchAlgorithmException", e);
		} catch (UnsupportedEncodingException e) {
			AppLog.log(Level.SEVERE, "UnsupportedEncodingException", e);
		}
		
		return "";
	}
	
	/**
	 * Copies the files into a fresh temporary folder and uploads it over FTP as /alm- (product
	 * type 1) or /awr-, followed by trial-<millis> or md5(licenseId)-<millis>. It then calls the
	 * report web page with that id and the user's details. The returned id keeps its leading
	 * slash, while the page receives it without. Upload errors propagate, page errors are ignored,
	 * and the wait panel always closes.
	 */
	public static String UploadErrorReport(File[] files, int productType, 
			String licenseId, String commentText, String email, 
			String appVersion, String serverVersion, String appName, String userName) throws Exception {
		
		String reportId;
		PleaseWait pleaseWaitPannel = new PleaseWait(null, AbstractUserInterface.GetFrame(), PleaseWait.buttonText, 
				false, false, Message.Arg(getMessages(), "error.report.upload.wait"), 350, 200);
		
		pleaseWaitPannel.open();
		try {
			StringBuffer reportFolderNameBuffer = new StringBuffer();
			
			if (productType == 1)
				reportFolderNameBuffer.append("/alm-");
			else
				reportFolderNameBuffer.append("/awr-");
		
			if (licenseId == null) {
				reportFolderNameBuffer.append("trial-");
				reportFolderNameBuffer.append(System.currentTimeMillis());
			} else {
				reportFolderNameBuffer.append(getStringMD5(licenseId));
				reportFolderNameBuffer.append("-");
				reportFolderNameBuffer.append(System.currentTimeMillis());
			}
					
			// createTempFile reserves a unique name. Deleting that file and creating a folder with
			// the same name gives a unique empty folder.
			File tempFolder = File.createTempFile("err", "dir");
			FileUtils.delete(tempFolder);
			tempFolder.mkdirs();
			
			for (int i = 0; i < files.length; i++) {
				FileUtils.copyFile(files[i], new File(tempFolder, files[i].getName()));
			}
						
			String local = tempFolder.getAbsolutePath();
			reportId = reportFolderNameBuffer.toString();
			
			FtpUploader uploader = new FtpUploader(local, "reports-host.example", 21, reportId,
					"FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER", 1, getMessages(), 
					FtpSettingsPanel.getRetryCount(), FtpSettingsPanel.getRetryDelay(), 
					FtpSettingsPanel.getReadTimeout(), FtpSettingsPanel.getConnectTimeout());
			
			uploader.connect();
			// disconnect runs even when upload throws, and the exception then leaves the method
			// before the report page is contacted.
			try {
				uploader.upload();
			} finally {
				uploader.disconnect();
			}
			
			// notify the report server
			InputStream ins = null;
			try {
				// Every value is URL-encoded as UTF-8, and licid is sent empty for trial users. A
				// null email, comment or other value makes URLEncoder throw, which the catch below
				// swallows, so the page is simply not called.
				String url = "http://www.reports-host.example/errors/report.php?" +
				"&id=" + URLEncoder.encode(reportId.substring(1), "UTF-8") +
				"&email=" + URLEncoder.encode(email, "UTF-8") + 
				"&comments=" + URLEncoder.encode(commentText, "UTF-8") +
				"&app=" + URLEncoder.encode(appName, "UTF-8") + 
				"&appver=" + URLEncoder.encode(appVersion, "UTF-8") + 
				"&sever=" + URLEncoder.encode(serverVersion, "UTF-8") + 
				"&licid=" + (licenseId == null? "" : URLEncoder.encode(licenseId, "UTF-8")) + 
				"&name=" + URLEncoder.encode(userName, "UTF-8");
				
			    URL _url = new URL(url);
		
				ins = HttpUtils.openStream(_url, 30 * 1000, GetDefaultProxySettings());
			} catch (Throwable t) {
					// don't do anything
			} finally {
				if (ins != null) {
					try {
						ins.close();
					} catch (Throwable t) {
						// don't do anything
					}
				}
			}
		} finally {
			pleaseWaitPannel.close();
		}
		
		return reportId;
	}
		
	public static void QuitWithSave() {
		AbstractUserInterface.quit();
	}
	
	public String GetCSVSeparator() {
		return ",";
	}
	
	public static String GetInstanceCSVSeparator() {
		return getRunningInstance().GetCSVSeparator();
	}
	
	public static void UpdateRemainingProjects(ArrayList postponedProjectUpdates, String action) {
		getRunningInstance().updateRemainingImpl(postponedProjectUpdates, action);
	}
	
	public static String GetPatchVersionStr() {
		return instance.GetPatchVersion();
	}
	
	public static void ValidateProjects() {
		CheckForNewProjects(applicationStorage.getNewProjects());
	}
	
	/**
	 * For each name not already among the known projects, builds a ProjectInformation with id -1,
	 * its file size and latest backup date. The list goes to saveNewProjects, and it is saved even
	 * when every name was already known and the list is empty.
	 */
	public static void CheckForNewProjects(ArrayList projectsNames) {
		if (projectsNames == null || projectsNames.size() == 0)
			return;
		
		Collection existingProjectsNames = GetApplicationStorage().loadProjectsInfo(null, true).GetProjectsNames();
		
		// iterate prjNames and add the new items to the database
		ArrayList resultList = new ArrayList();
		
		for (String pname : (ArrayList<String>)projectsNames) {
			if (existingProjectsNames.contains(pname) == false) {
				long pDbSize = GetApplicationStorage().getProjectFileSize(pname);
				
				int lastBackupDate = GetLastBackupDate(pname, GetApplicationStorage());
				
				resultList.add(new ProjectInformation(-1, pname, "", -1, lastBackupDate, -1, pDbSize));
			}
		} // iterate projectsNames

		GetApplicationStorage().saveNewProjects(resultList);
	}

	/**
	 * Runs the log-event query through a reader task against the application database. It returns
	 * the first column of the first row, so it expects the event to exist.
	 */
	public static String GetLogEventDescription(final long eventId) {
		final ResultSet resultSet = new ResultSet();
		ProjectDbReaderTask r = new ProjectDbReaderTask() {
			@Override
			public String getReaderName() {
				return "ReadLogEventDescription";
			}

			@Override
			public void runQuery() throws SQLite.Exception, ConfigurationException {
				queryInto(DatabaseQueries.logEventQuery(eventId), resultSet);
			}
		};

		AbstractProject.readProjectData(GetApplicationStorage().getDatabase(), r);

		return ((String[]) resultSet.GetRows().get(0))[0];
	}
	
	protected static boolean quitting = false;
	
	/**
	 * Closes every pooled connection and marks the application as quitting, but does not end the
	 * process; Exit does that. With timingEnabled the timing log is written to a fixed file path.
	 */
	public static void Quit() {
		ConnectionManager.closeAll();
		quitting = true;
		if (timingEnabled)
			writeTimingLog("c:/timing.txt");
		
		log(Level.INFO, "Application exited");
		
	}
	
	/**
	 * Calls runPeriodicChecks once an hour for as long as the thread lives. An interrupt only cuts
	 * the sleep short and triggers the next check early.
	 */
	public class HourlyTimer extends BackgroundTask {
		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(60 * 60 * 1000L);
				} catch (InterruptedException e) {
					// ignore this!
				}
				runPeriodicChecks();	
			}
		}
	}
	
	public static class TimingEntry {
		String label;
		long startTime, endTime;

		public TimingEntry(String label, long start, long end) {
			this.label = label;
			startTime = start;
			endTime = end;
		}
	}

	/**
	 * Uses the first sample's end time as time zero and writes one line per later sample: offset,
	 * duration in parentheses, then the label. With origin 1000, start 1500 and end 1740 it prints
	 * "500 (240) label". Each call overwrites the file.
	 */
	protected static void writeTimingLog(String path) {
		if (timingSamples.size() == 0)
			return;
		
		long startTime = ((TimingEntry) timingSamples.get(0)).endTime;

		FileWriter fileWriter;
	
		PrintWriter out = null;
		try {
			fileWriter = new FileWriter(path);
			out = new PrintWriter(new BufferedWriter(fileWriter));
			
			Date now = new GregorianCalendar().getTime();
			DateFormat dateFormater = DateFormat.getTimeInstance();	
			out.println("Begin NEW session: " + dateFormater.format(now));
			out.println("");
			
			for (int i = 1; i < timingSamples.size(); i++) {
				TimingEntry te = (TimingEntry) timingSamples.get(i);
				long delta = te.endTime - te.startTime;
	
				out.println((te.startTime - startTime) + " (" + delta + ") " + te.label);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		finally {
			if (out != null)
				out.close();
		}
	}

	/**
	 * Implemented by the scheduler native library the constructor loads on Windows. Without that
	 * library, calls fail with UnsatisfiedLinkError.
	 */
	public static native int SetOldTaskParams(String path, String params, String location, String taskName,
			int type, int daysOfWeek, int daysOfMonth, int months, int hour, int min);
	
	public static native int SetTaskParams(String path, String params, String location, String taskName,
			int type, int daysOfWeek, int daysOfMonth, int months, int hour, int min, String userName);

	public static native int AddOneTimeTask();

	public static native int AddDailyTask(int method);

	public static native int AddWeeklyTask(int method);

	public static native int AddMonthlyTask(int months, int daysOfWeek);

	public static native int DeleteTask();

	public static native Object[] EnumerateTasks(int method);

	public static native String GetErrorMessage();

	public static native int IsWindowsNT();
	
	/**
	 * Matches the stack-trace text against known Swing, AWT, JFreeChart printing and Mac
	 * look-and-feel failures; a match suppresses the error dialog in the handlers below. The chart
	 * printing case still shows a print error message to the user before it counts as ignored.
	 */
	protected static boolean isIgnoredError(String stackTraceString) {
		if (stackTraceString.indexOf("org.jfree.chart.ChartPanel.createChartPrintJob") != -1) {
			if (ShowUI()) {
				JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
						Message.Arg(getMessages(), "print.error"), 
						Message.Arg(getMessages(), "error"), 
						JOptionPane.ERROR_MESSAGE);
			}
			
			return true;
		}
		
		// Each test is a substring search over the full text, so a class name anywhere in the
		// trace counts, not just in the top frame.
		if (stackTraceString.indexOf("javax.swing.JComponent.paintImmediately") != -1 ||
			(stackTraceString.indexOf("java.lang.ArrayIndexOutOfBoundsException:") != -1 &&
			stackTraceString.indexOf("javax.swing.table.DefaultTableColumnModel") != -1) ||
			stackTraceString.indexOf("java.awt.image.PackedColorModel.createBitsArray") != -1 ||
			stackTraceString.indexOf("javax.swing.JComponent.repaint") != -1 ||
			stackTraceString.indexOf("javax.swing.plaf.basic.BasicTreeUI") != -1 ||
			stackTraceString.indexOf("javax.swing.plaf.basic.BasicTableHeaderUI.getPreferredSize") != -1 ||
			stackTraceString.indexOf("apple.awt.CWindow.displayChanged") != -1 ||
			stackTraceString.indexOf("javax.swing.LayoutComparator.compare") != -1 ||
			stackTraceString.indexOf("javax.help.plaf.basic.BasicTOCNavigatorUI.presentData") != -1 ||
			stackTraceString.indexOf("BasicIndexNavigatorUI") != -1 ||
			stackTraceString.indexOf("apple.laf.AquaTableHeaderUI.getPreferredSize") != -1 ||
			stackTraceString.indexOf("javax.swing.JViewport.getView") != -1 ||
			stackTraceString.indexOf("javax.swing.plaf.basic.BasicProgressBarUI.paint") != -1 ||
			(stackTraceString.indexOf("java.util.NoSuchElementException: Vector Enumeration") != -1 &&
			stackTraceString.indexOf("at java.util.Vector$1.nextElement(") != -1 &&
			stackTraceString.indexOf("at javax.swing.plaf.basic.BasicTableHeaderUI.getPreferredSize(BasicTableHeaderUI.java") != -1 &&
			stackTraceString.indexOf("at javax.swing.JComponent.getPreferredSize(JComponent.java") != -1) ||
			stackTraceString.indexOf("javax.swing.plaf.basic.BasicTreeUI.installUI") != -1 ||
			stackTraceString.indexOf("CUIAquaTableHeader") != -1 ||
			stackTraceString.indexOf("javax.swing.plaf.basic.BasicTableUI.getAdjustedLead") != -1 ||
			stackTraceString.indexOf("apple.laf.CUIAquaTabbedPaneTabState.getIndex") != -1 ||
			stackTraceString.indexOf("javax.swing.plaf.basic.BasicTableUI.getPreferredSize") != -1 ||
			stackTraceString.indexOf("apple.laf.CUIAquaComboBoxPopup.show") != -1 ||
			stackTraceString.indexOf("javax.swing.RepaintManager.paintDirtyRegions") != -1 ||
			stackTraceString.indexOf("java.awt.Component.getLocationOnScreen") != -1 ||
			stackTraceString.indexOf("javax.swing.table.DefaultTableColumnModel.getColumn") != -1 ||
			(stackTraceString.indexOf("apple.laf.CUIAquaTree$TreeArrowMouseInputHandler.paintOneControl") != -1 &&
					stackTraceString.indexOf("com.evdevel.treetable") != -1) ||
			stackTraceString.indexOf("sun.font.FontDesignMetrics.charsWidth") != -1 ||
			stackTraceString.indexOf("sun.awt.Win32GraphicsConfig cannot be cast to sun.java2d.d3d.D3DGraphicsConfig") != -1 ||
			stackTraceString.indexOf("java.lang.IllegalStateException: Buffers have not been created") != -1 ||
			(stackTraceString.indexOf("javax.swing.plaf.basic.BasicTableHeaderUI") != -1 &&
					stackTraceString.indexOf("javax.swing.JComponent.getPreferredSize") != -1) ||
			stackTraceString.indexOf("javax.swing.ToolTipManager.initiateToolTip") != -1 ||
			stackTraceString.indexOf("java.lang.IllegalArgumentException: The value of opacity should be in the range [0.0f .. 1.0f]") != -1)
			return true;

		return false;
	}
	
	/**
	 * Thread group whose uncaughtException logs failures from threads created in it. In server
	 * mode it only logs and, for an OutOfMemoryError, closes the failing client thread. In the
	 * desktop application it may also open DisplayErrorDialog.
	 */
	static class ExceptionThreadGroup extends ThreadGroup {
		public ExceptionThreadGroup() {
			super("ExceptionHandlerThreadGroup");
		}

		
		/** Called when an uncaught Exception occurs in some thread */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			String stackTraceString = AbstractApplication.stackTraceText(e);
			
			if (IsInServerMode()) {
				if (getLogger() != null) {
					getLogger().log(Level.INFO, "Uncaught Exception on thread : " + t.getName(), e);
				} else {
					System.err.println("Logger null");
					e.printStackTrace(System.err);
				}
				
				// stackTraceText starts with Throwable.toString, so startsWith detects an
				// OutOfMemoryError thrown directly but not one wrapped in another exception.
				if (stackTraceString.startsWith("java.lang.OutOfMemoryError"))
					com.evdevel.awrserver.server.ServerApplication.closeClientThread(t);
				
				return;
			}

			boolean ignoreError = false;
			if (IsInIDEMode()) {
				// In IDE mode the default ThreadGroup handling prints the trace, and nothing is
				// logged or filtered.
				super.uncaughtException(t, e);	// this has the usual exception from IDE
			} else {
				ignoreError = AbstractApplication.isIgnoredError(stackTraceString);
				
				if (getLogger() != null) {
					getLogger().log(Level.INFO, "Uncaught Exception on thread : " + t.getName(), e);
				} else {
					System.err.println("Logger null");
					e.printStackTrace(System.err);
				}
			}
			
			// No dialog without a UI, for ignored errors, or while a project update runs.
			if (AbstractApplication.showUI && ignoreError == false && AbstractProject.isUpdateRunning() == false)
				new DisplayErrorDialog(stackTraceString, Message.Arg(getMessages(), "error.on.thread", t.getName()));
		}
	}

	/*
	 * catch errors and display them
	 */
	static class EventDispatchQueue extends EventQueue {

		/**
		 * Wraps every AWT event dispatch. In server mode events are printed and dropped instead of
		 * dispatched. Any Throwable from a listener is logged and filtered as in
		 * ExceptionThreadGroup, so it never leaves this method.
		 */
		@Override
		public void dispatchEvent(AWTEvent event) {
			try {
				if (IsInServerMode()) {
					System.out.println("Event arrived on EventQueue in server mode !!! :" + event + " Source:" + event.getSource());
				} else {
					super.dispatchEvent(event);
				}
				
			} catch (Throwable t) {
				boolean ignoreError = false;
				
				String stackTraceString = stackTraceText(t);
					
				if (IsInIDEMode() == false) {
					if (getLogger() != null) {
						getLogger().log(Level.INFO, "Uncaught Exception on thread UI: ", t);
					} else {
						System.err.println("Logger null");
						t.printStackTrace(System.err);
					}
					
					ignoreError = AbstractApplication.isIgnoredError(stackTraceString);
				} else {
					t.printStackTrace(System.out);
				}
				
				if (AbstractApplication.showUI && ignoreError == false && AbstractProject.isUpdateRunning() == false)
					new DisplayErrorDialog(stackTraceString, Message.Arg(getMessages(), "error.on.thread"));
			}
		}
	}

	/**
	 * Pushing the queue sends every later AWT event through EventDispatchQueue. Replacing
	 * System.err sends all error output into errorConsoleBuffer outside IDE mode, and to
	 * System.out in IDE mode.
	 */
	protected static void installErrorHandlers() {
		if (appThreadGroup != null) {
			// if we've already done the work, return ...
			return;
		}

		appThreadGroup = new ExceptionThreadGroup();
		// install EventQueue handler
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventDispatchQueue());

		// collect the error console output
		System.setErr(new ErrorPrintStream());
	}

	/**
	 * Same layout as printStackTrace but without causes: the toString line, then one tab-indented
	 * "at" line per frame.
	 */
	protected static String stackTraceText(Throwable t) {
		StringBuffer sb = new StringBuffer();
		sb.append(t + "\n");
		StackTraceElement[] ste = t.getStackTrace();
		for (int i = 0; i < ste.length; i++)
			sb.append("\tat " + ste[i] + "\n");

		return sb.toString();
	}
	
	/**
	 * Grows for the whole process; finalize logs its content when it is not empty.
	 */
	public static final StringBuffer errorConsoleBuffer = new StringBuffer();

	/**
	 * Receives System.err one byte at a time. In IDE mode each byte is echoed to System.out,
	 * otherwise it is appended to errorConsoleBuffer as one char per byte.
	 */
	static class ErrorBufferStream extends OutputStream {
		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int c) throws IOException {
			if (AbstractApplication.IsInIDEMode())
				System.out.print((char) c);
			else
				errorConsoleBuffer.append((char) c);
		}
	}

	static class ErrorPrintStream extends PrintStream {
		public ErrorPrintStream() {
			super(new ErrorBufferStream());
		}
	}

	public static final int OPTION_ZERO = 0;
	public static final int OPTION_ONE = 1;

	private static UserProfile currentUserProfile;
	private static AccessGroup currentAccessGroup;

	public static void SetUser(UserProfile up) {
		currentUserProfile = up;
	}
	
	public static void SetUserAccessGroup(AccessGroup accessGroup) {
		currentAccessGroup = accessGroup;
	}

	public static AccessGroup GetUserAccessGroup() {
		return currentAccessGroup;
	}

	public static UserProfile GetUserProfile() {
		return currentUserProfile;
	}
	
	/**
	 * Closes and drops the storage before clearing instance. Static wrappers then need a new
	 * subclass instance.
	 */
	public static void ResetInstance() {
		CloseApplicationStorage();
		instance = null;
	}

	/**
	 * Clears the user state in the storage and releases the user before forgetting the profile;
	 * the access group is left as it is.
	 */
	public static void ResetCurrentUser() {

		if (applicationStorage != null) {
			applicationStorage.clearUserState();
			applicationStorage.releaseUser();
		}
		
		currentUserProfile = null;
	}
	
	
	/**
	 * Logs any captured error output when the instance is finalized; when that happens is up to
	 * the JVM.
	 */
	@Override
	protected void finalize() {
		if (errorConsoleBuffer.length() != 0)
			getLogger().log(Level.INFO, "Error console uncaught messages:\n" + errorConsoleBuffer.toString() + 
					"\n");
	}
	
	public static final String quickActionsMaximizedKey = "QuickActionsMaximized";
	public static final String quickActionsExpandedKey = "QuickActionsExpanded";
	public static void SetQuickActionsMaximized(boolean set) {
		GetApplicationStorage().putBoolean(quickActionsMaximizedKey, set);
	}

	public static boolean GetQuickActionsMaximized() {
		return GetApplicationStorage().getBoolean(quickActionsMaximizedKey, true);
	}
	
	public static boolean GetQuickActionsExpanded() {
		return GetApplicationStorage().getBoolean(quickActionsExpandedKey, true);
	}
	
	/**
	 * Keeps name and size but drops bold or italic.
	 */
	protected static void resetFontStyle(String key) {
		Font f = UIManager.getFont(key);
		UIManager.put(key, new Font(f.getName(), Font.PLAIN, f.getSize()));
	}
	
	/**
	 * Two points smaller with the same name and style, so a 13-point font becomes 11.
	 */
	protected static void shrinkFont(String key) {
		Font f = UIManager.getFont(key);
		UIManager.put(key, new Font(f.getName(), f.getStyle(), f.getSize() - 2));
	}

	/**
	 * Each side shrinks by 3 but not below 0, so insets 2,6,2,6 become 0,3,0,3.
	 */
	protected static void shrinkInsets(String key) {
		Insets i = UIManager.getInsets(key);
		int bottom = Math.max(0, i.bottom - 3);
		int top = Math.max(0, i.top - 3);
		int left = Math.max(0, i.left - 3);
		int right = Math.max(0, i.right - 3);
		UIManager.put(key, new Insets(top, left, bottom, right));
	}
	
	/**
	 * @return true if the Cross Platform look-and-feel is currently being used, else false.
	 */
	public static boolean IsCrossPlatformLFCurrent() {
		return UIManager.getLookAndFeel() instanceof MetalLookAndFeel;
	}
	
	/**
	 * Picks the look-and-feel class: cross-platform when the stored preference or the
	 * -defaultjavalookandfeel flag asks for it, the system one otherwise, and JGoodies Plastic3D
	 * when SystemInfo reports it. It then adjusts UIManager defaults per platform and installs the
	 * look and feel last. An install failure is only logged.
	 */
	public void SetUIDefaults() {
		
		// Specifying that lightweight components are never to be used.
		if (GetApplicationType() == 0) {
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		}
	        
		String laf = null;
		if (UseCrossPlatformLF() || useDefaultLaf) {
			laf = UIManager.getCrossPlatformLookAndFeelClassName();
		} else {
			laf = UIManager.getSystemLookAndFeelClassName();
		}
		
		ToolTipManager.sharedInstance().setDismissDelay(20 * 1000);
		ToolTipManager.sharedInstance().setInitialDelay(500);
		ToolTipManager.sharedInstance().setReshowDelay(500);
		
		if (SystemInfo.isJgoodies() == true)
			laf = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";
		else if (SystemInfo.isWindows()) {
			if (!SystemInfo.isWindowsVista()) {
				// Forces the left menu-item margin to -8 on Windows versions before Vista, keeping
				// the value in the static field as well.
				Insets menuItemMargin = (Insets) UIManager.get("MenuItem.margin");
				menuItemMargin = new Insets(menuItemMargin.top, -8, menuItemMargin.bottom, menuItemMargin.right);
				UIManager.put("MenuItem.margin", AbstractApplication.menuItemMargin = menuItemMargin);
			}
			
			UIManager.put("TextArea.font", new Font("DialogInput", Font.PLAIN, 12));
			UIManager.put("TableHeader.font", new Font("Arial", Font.PLAIN, 11));
		} else {
			// On Mac every default ending in .font shrinks by 2 points, every key ending in insets
			// by 3 per side, and each text-icon gap becomes 2.
			if (SystemInfo.isMac()) {
				UIManager.put("TabbedPane.useSmallLayout", true);
				for(Object key : UIManager.getLookAndFeelDefaults().keySet()){
		            if(key.toString().endsWith(".font")){
		                shrinkFont(key.toString());
		            }
		            if(key.toString().endsWith("insets")){
		                shrinkInsets(key.toString());
		            }
		            if (key.toString().endsWith(".textIconGap")) {
		            	UIManager.put(key, 2);
		            }
		        }
			}
		}
			
		// With the cross-platform look, every .font default is reset to plain style.
		if (laf.equals(UIManager.getCrossPlatformLookAndFeelClassName())) {
			for(Object key : UIManager.getLookAndFeelDefaults().keySet()) {
				if(key.toString().endsWith(".font")){
					resetFontStyle(key.toString());
				}
			}
		} 
		
        UIManager.put("SplitPane.border", BorderFactory.createEmptyBorder());
        UIManager.put("SplitPaneDivider.border", BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        UIManager.put("SplitPaneDivider.draggingColor", Color.LIGHT_GRAY);
        
        if (SystemInfo.isWindows())
        	UIManager.put("Menu.submenuPopupOffsetX", 0);
       
        UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(
        		BorderFactory.createLineBorder(Color.black), 
        		BorderFactory.createEmptyBorder(1, 3, 1, 3)));
		
        try { 
			UIManager.setLookAndFeel(laf);
		} catch (Exception e) { 
			log(Level.WARNING, "lafset.err", e);
		}
	}
	
	private static MailFolder mailSettings;
	
	public static final String pop3ServerKey = "Email.POP3Server";
	public static final String pop3PortKey = "Email.POP3Port";
	public static final String pop3UserNameKey = "Email.POP3UserName";
	public static final String pop3UserPassKey = "Email.POP3UserPass";
	public static final String pop3ProtocolKey = "Email.POP3Protocol";
	public static final String pop3UseSecureKey = "Email.POP3UseSecure";
	
	public static void ResetGetMailSettings() {
		mailSettings = null;
	}
	
	/**
	 * Cached after the first load. Call ResetGetMailSettings after changing the stored values so
	 * the next call reads them again.
	 */
	public static MailFolder GetMailSettings() {
		if (mailSettings == null)
			loadMailSettings();
		
		return mailSettings;
	}
	
	/**
	 * The stored password goes through decryptOrPlain, so both encrypted and plain values load,
	 * and the port defaults to 110. MailFolder receives 0 here where the contact settings pass 1.
	 */
	private static void loadMailSettings() {
		String server = GetApplicationStorage().getString(pop3ServerKey, "");
		String userName = GetApplicationStorage().getString(pop3UserNameKey, "");
		
		String userPass = PasswordCipher.decryptOrPlain(GetApplicationStorage().getString(pop3UserPassKey, ""));
		int port = GetApplicationStorage().getInt(pop3PortKey, 110);
		int type = GetApplicationStorage().getInt(pop3ProtocolKey, 0);
		boolean useSecure = GetApplicationStorage().getBoolean(pop3UseSecureKey, false);
		
		MailFolder mf = new MailFolder(server, userName, userPass, port, 0, 
				type, useSecure);
		
		mailSettings = mf;
	}
	
	private static MailFolder contactMailSettings;
	
	public static final String pop3ContactServerKey = "Email.POP3ContactServer";
	public static final String pop3ContactPortKey = "Email.POP3ContactPort";
	public static final String pop3ContactProtocolKey = "Email.POP3ContactProtocol";
	public static final String pop3ContactUserNameKey = "Email.POP3ContactUserName";
	public static final String pop3ContactUserPassKey = "Email.POP3ContactUserPass";
	public static final String pop3ContactSecureKey = "Email.POP3ContactSecure";
	
	public static final String pop3ProjectServerKey = "Email.POP3ProjectServer";
	public static final String pop3ProjectPortKey = "Email.POP3ProjectPort";
	public static final String pop3ProjectProtocolKey = "Email.POP3ProjectProtocol";
	public static final String pop3ProjectUserNameKey = "Email.POP3ProjectUserName";
	public static final String pop3ProjectUserPassKey = "Email.POP3ProjectUserPass";
	public static final String pop3ProjectSecureKey = "Email.POP3ProjectSecure";
	
	public static void ResetContactGetMailSettings() {
		contactMailSettings = null;
	}
	
	public static MailFolder GetMailContactSettings() {
		if (contactMailSettings == null)
			loadContactMailSettings();
		
		return contactMailSettings;
	}
	
	private static void loadContactMailSettings() {
		String server = GetApplicationStorage().getString(pop3ContactServerKey, "");
		String userName = GetApplicationStorage().getString(pop3ContactUserNameKey, "");
		
		// The contact password is passed to MailFolder as stored, without decryptOrPlain.
		String userPass = GetApplicationStorage().getString(pop3ContactUserPassKey, "");
		int port = GetApplicationStorage().getInt(pop3ContactPortKey, 110);
		int type = GetApplicationStorage().getInt(pop3ContactProtocolKey, 0);
		boolean useSecure = GetApplicationStorage().getBoolean(pop3ContactSecureKey, false);
		
		MailFolder mf = new MailFolder(server, userName, userPass, port, 1, type, useSecure);
		
		contactMailSettings = mf;
	}
	
	private static ArrayList emailsChangedListeners = null;
	
	/**
	 * A listener already registered (by equals) is not added again, so adding it twice still
	 * notifies it once.
	 */
	public static void AddEmailsChangedListener(EmailsChangeListener emlc) {
		if (emailsChangedListeners == null)
			emailsChangedListeners = new ArrayList();
		
		if (emailsChangedListeners.contains(emlc) == false)
			emailsChangedListeners.add(emlc);
	}
	
	/**
	 * Listeners are called in registration order on the calling thread.
	 */
	public static void NotifyEmailsChanged() {
		if (emailsChangedListeners != null) {
			for (int i = 0; i < emailsChangedListeners.size(); i++) {
				EmailsChangeListener emlc = (EmailsChangeListener) emailsChangedListeners.get(i);
			
				emlc.EmailsChanged();
			}
		}	
	}
	
	private static EmailSendListener sendEmailListener;
	
	public static void NotifyEmailSent() {
		if (sendEmailListener != null) {
			sendEmailListener.emailSent();
		}
	}
	
	/**
	 * Only one listener is kept; each call replaces the previous one.
	 */
	public static void SetSendEmailListener(EmailSendListener emls) {
		sendEmailListener = emls;
	}
	
	private static final String expandedMessagePanelKey = "ExpandedMessagePanel";
	
	public static boolean IsExpandedMessagePanel() {
		return GetApplicationStorage().getBoolean(expandedMessagePanelKey, true);
	}
	
	public static void SetExpandedMessagePanel(boolean expanded) {
		GetApplicationStorage().putBoolean(expandedMessagePanelKey, expanded);
	}
	
	public static String GetStoreEmailFolder() {
		return GetApplicationFolder() + "/EmailStorage";
	}

	/**
	 * Changed only through setRemoteAccess, which connectToDataFolder and the connection-failure
	 * handlers call.
	 */
	private static boolean remoteDatabaseAccess = false;

	public static final String remoteConnectionKey = "Remote.Connection";
	public static final boolean remoteConnectionDefault = false;

	public static boolean serverConnectionDialogShown;

	/**
	 * Responses from the server settings dialog: 0 stores the typed server, 1 exits, 2 switches to
	 * the local data folder.
	 */
	public static final int SERVER_OPTION_APPLY = 0;
	public static final int SERVER_OPTION_EXIT = 1;
	public static final int SERVER_OPTION_LOCAL = 2;

	private static final int LOCK_OPTION_RETRY = 0;
	private static final int LOCK_OPTION_IGNORE = 1;
	private static final int LOCK_OPTION_EXIT = 2;

	public static boolean errorDialogShown;

	public static final int TYPE_AWR = 0;
	public static final int TYPE_ALM = 1;

	public static boolean IsRemoteDatabaseAccess() {
		return remoteDatabaseAccess;
	}
	
	protected static void setRemoteAccess(boolean isRemoteAccess) {
		remoteDatabaseAccess = isRemoteAccess;
		if (remoteDatabaseAccess)
			log(Level.INFO, "Connecting to remote server");
	}
	
	/**
	 * Requires SetUserAccessGroup to have run; with no group set this throws NullPointerException.
	 */
	public static boolean HasRight(int right) {
		return currentAccessGroup.HasRight(right);
	}
	
	public static void SwitchUser() {
		new UserLogin(getAppClass(), GetApplicationStorage(), IsRemoteDatabaseAccess());
	}
	
	/**
	 * A result status of 1 means connected; the callers below treat every other status as failure.
	 */
	public static ConnectionResult CanConnectToServer(String serverName, int serverPort) {
		return RemoteDatabaseClient.createConnection(serverName, serverPort);
	}
	
	/**
	 * Switching to a server disables BrowserHelper and switching back resets it, before the flag
	 * is stored.
	 */
	protected static void setLocalDataFolder(boolean local) {
		if (! local)
			BrowserHelper.setEnabled(false);
		else
			BrowserHelper.reset();
		getDataPrefs().putBoolean(dataFolderIsLocalKey, local);
	}
	
	protected static boolean isLocalDataFolder() {
		return getDataPrefs().getBoolean(dataFolderIsLocalKey, true);
	}

	/**
	 * A folder is a server data folder exactly when server.xml exists in it.
	 */
	public static boolean IsServerDataFolder(String folder) {
		File server = new File(folder + File.separator + serverXmlName);
		return server.exists();
	}
	
	/**
	 * Also marks the data folder as not local, so the next connectToDataFolder goes remote.
	 */
	public static void SetApplicationServer(String serverName, int serverPort) {
		setLocalDataFolder(false);
		getDataPrefs().put(dataFolderServerKey, serverName);
		getDataPrefs().putInt(dataFolderPortKey, serverPort);
	}

	/**
	 * Compares against the stored values with defaults "" and 0, so with nothing stored any
	 * non-empty server counts as changed.
	 */
	public static boolean IsServerChanged(String serverName, int serverPort) {
		String curServer = getDataPrefs().get(dataFolderServerKey, "");
		int curPort = getDataPrefs().getInt(dataFolderPortKey, 0);
		
		return !curServer.equals(serverName) || curPort != serverPort;
	}
	
	public static String GetApplicationServer() {
		return getDataPrefs().get(dataFolderServerKey, "localhost");
	}
	
	public static int GetApplicationServerPort() {
		return getDataPrefs().getInt(dataFolderPortKey, GetDefaultApplicationServerPort());
	}
	
	/**
	 * 7777 for application type 0 and 7778 otherwise. NewServerSettings falls back to 7777 when
	 * its port field does not parse.
	 */
	public static int GetDefaultApplicationServerPort() {
		return GetApplicationType() == 0 ? 7777 : 7778;	
	}
	
	public static final int GetClientDbVersion() {
		return instance.GetDatabaseVersion();
	}
	
	public boolean IsServerDatafolder(String localFolder) {
		  com.evdevel.awrserver.server.ServerConfig sc = com.evdevel.awrserver.server.ServerConfig.getInstance(localFolder, AbstractApplication.serverXmlName);
		  return sc.exists();
	}
	
	/**
	 * Settles local versus remote data access at startup. In remote mode it retries the server
	 * until status 1; with a UI each failure shows a warning and the settings dialog, and without
	 * one the process exits with -16. A local folder holding server.xml counts as a server data
	 * folder, whose host and port become the server before the method calls itself in remote mode.
	 * Finally the remote flag follows the data-folder flag and DbMigrationListener is told.
	 */
	protected final void connectToDataFolder(String foldersKey) {
		if (isLocalDataFolder() == false) {
			if (ShowUI()) {
				int option = 0;
				ConnectionResult status = null;
				while(true) {		
					// Choosing Ok (0) in the dialog stores the typed server and port, so the next
					// pass of the loop tries the new address.
					if ((status = CanConnectToServer(GetApplicationServer(), GetApplicationServerPort())).getStatus() == 1)
						break;
					
					JOptionPane.showMessageDialog((JFrame)null, 
							"The connection to the remote server at " + GetApplicationServer() + " on port " + 
							GetApplicationServerPort() + " has failed: " + status.getMessage(), "Warning", 
							JOptionPane.WARNING_MESSAGE);
					option = showServerSettingsDialog();
					if (option == 1)
						AbstractApplication.Exit(0);
					if (option==2) {
						AbstractApplication.setLocalDataFolder(true);
						AbstractApplication.setRemoteAccess(false);
						break;
					}
				}
			} else {
				ConnectionResult status = CanConnectToServer(GetApplicationServer(), GetApplicationServerPort());
				if (status.getStatus() != 1)
					Exit(-16);
			}
		}
        
		if (isLocalDataFolder()) {
			String localFolder = getDataPrefs().get(foldersKey, null);      	
			if (localFolder != null) {
				 com.evdevel.awrserver.server.ServerConfig sc = com.evdevel.awrserver.server.ServerConfig.getInstance(localFolder, AbstractApplication.serverXmlName);
				 if (sc.exists()) {		        	  
					 // Without a UI this exits with -17, so the switch below never runs.
					 if (ShowUI())
						 JOptionPane.showMessageDialog((JFrame)null, 
								Message.Arg(getMessages(), "local.connect.failed", localFolder), 
								Message.Arg(getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
					 else 
						 AbstractApplication.Exit(-17);
		
					 try { 
						 sc.load();
						 AbstractApplication.SetApplicationServer(sc.getHost(), sc.getPort());
						 AbstractApplication.setLocalDataFolder(false);

						 AbstractApplication.setRemoteAccess(true);
						 connectToDataFolder(foldersKey);
						 return;
					 } catch (Exception ex) {
						 // If server.xml cannot be loaded, the previously stored server and port
						 // are tried instead.
						 AbstractApplication.setLocalDataFolder(false);
						 AbstractApplication.setRemoteAccess(true);
						 connectToDataFolder(foldersKey);
						 return;
					 }
				 }
			}
		}
		 
		AbstractApplication.setRemoteAccess(!isLocalDataFolder());
		com.evdevel.DbMigrationListener.onRemoteAccessChanged(IsRemoteDatabaseAccess());
	}

	/**
	 * Returns 0 without a UI. Otherwise it shows the Retry/Ignore/Exit dialog on the event thread,
	 * waiting through invokeAndWait from other threads. The result is YES_OPTION for Retry,
	 * NO_OPTION for Ignore or a closed dialog, and CANCEL_OPTION for Exit. LockOption carries the
	 * choice out of the Runnable; if the wait is interrupted it still holds 0, which equals
	 * YES_OPTION.
	 */
	public static int HandleLockException() {
		if (ShowUI() == false)
			return 0;

		final LockOption lockOption = new LockOption();

		Runnable r = new Runnable() {
			public void run() {
				int option = showProjectLockDialog();
				lockOption.setOption(option);
			}
		};

		if (EventQueue.isDispatchThread())
			r.run();
		else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
		}

		return lockOption.getOption();
	}

	public static void HandleServerConnectionFailed(boolean disableImports) {
		HandleServerConnectionFailed(disableImports, true, true, true);
	}

	/**
	 * Acts only in remote mode; without a UI it exits with -16. With a UI, a dialog loop runs on
	 * the event thread, and serverConnectionDialogShown makes concurrent failures open it once.
	 * Exit quits; Switch to local is accepted only when the application folder has no server.xml;
	 * Ok retries the server and loops back on failure. On success it reloads the data source when
	 * forceReload is set, or else sets remote access from the choice.
	 */
	public static void HandleServerConnectionFailed(final boolean disableImports, final boolean exitApplication,
			final boolean forceReload, final boolean askUser) {
        
		StopReadingProgress();
		
		if (isLocalDataFolder())
			return;
		
		if (ShowUI() == false) {
			running = false;
			Exit(-16);
		}
		
		Runnable r = new Runnable() {
			public void run() {
				if (serverConnectionDialogShown)
					return;
				
				serverConnectionDialogShown = true;
				
				boolean retry = true;
				// When exitApplication is false the first warning is skipped and only later
				// failures show it.
				boolean exitApp = exitApplication;
				while (true) {
					if (exitApp)
						JOptionPane.showMessageDialog((JFrame)null, 
								Message.Arg(getMessages(), "server.connect.failed", 
								GetApplicationServer(), Integer.toString(GetApplicationServerPort())), 
								Message.Arg(getMessages(), "warning"), JOptionPane.WARNING_MESSAGE);
					else
						exitApp = true;
					
					boolean canSwitchToLocal = false;
					while (true) {
						int option = showServerSettingsDialog();
						
						if (option == 1) {
							running = false;
							Exit(0);	
						} else if (option == 2) {
							if (!IsServerDataFolder(GetApplicationFolder())) {
								AbstractApplication.setLocalDataFolder(true);

								canSwitchToLocal = true;
								retry = false;								
							}
						}
						
						if (option == 2 && !canSwitchToLocal) {
							JOptionPane.showMessageDialog((JFrame)null, 
									Message.Arg(getMessages(), "cannot.switch.to.local", GetApplicationFolder()), 
									Message.Arg(getMessages(), "warning"), 
									JOptionPane.WARNING_MESSAGE);
							continue;
						}
				
						// After a local switch retry is false, so no connection test is made, and
						// it stays false for any later pass.
						if (retry && CanConnectToServer(GetApplicationServer(), GetApplicationServerPort()).getStatus() != 1)
							break;
						
						// reloadDataSource receives disableImports as its force argument.
						if (forceReload)
							getRunningInstance().reloadDataSource(true, disableImports);
						else
							AbstractApplication.setRemoteAccess(option == 0);
						
						serverConnectionDialogShown = false;
						return;
					}
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else {
			// From other threads, askUser true queues the dialog and returns at once, while false
			// blocks until the dialog loop finishes.
			if (askUser) {
				SwingUtilities.invokeLater(r);
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				}				
			}
		}
	}
	
	/**
	 * Counterpart for local mode; without a UI it exits with -17. If the application folder holds
	 * server.xml, it warns and switches to remote using that file's host and port, or the stored
	 * ones if the file cannot be loaded. In either case it then reloads the data source on the
	 * event thread.
	 */
	public static void HandleLocalConnectionFailed(final boolean disableImports) {
        
		StopReadingProgress();
		
		if (isLocalDataFolder() == false)
			return;
		
		if (ShowUI() == false)
			AbstractApplication.Exit(-17);
		
		Runnable r = new Runnable() {
			public void run() {
				 String localFolder = AbstractApplication.GetApplicationFolder();
				  
				 com.evdevel.awrserver.server.ServerConfig asc = com.evdevel.awrserver.server.ServerConfig.getInstance(localFolder, AbstractApplication.serverXmlName);
				 if (asc.exists()) {		        	  
					 if (ShowUI())
						 JOptionPane.showMessageDialog((JFrame)null, 
								 "The local connection to data folder '" + localFolder + "'" + " has failed.\n" +
						 		 "Advanced Link Manager will now attempt to start in remote mode.", 
				    		"Warning", JOptionPane.WARNING_MESSAGE);
					 else 
						 AbstractApplication.Exit(-17);
					 
					 
					 try { 
						 asc.load();
						AbstractApplication.SetApplicationServer(asc.getHost(), asc.getPort());
						AbstractApplication.setLocalDataFolder(false);
					 } catch (Exception ex) {
						 AbstractApplication.setLocalDataFolder(false);
					 }
				}
				 
				getRunningInstance().reloadDataSource(true, disableImports);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Blocks on the modal dialog and stores the typed server and port only for response 0. Closing
	 * the window without a button returns the initial response 1, the exit choice.
	 */
	private static int showServerSettingsDialog() {
		JDialog dlg = new JDialog((JFrame) null, "Enter new server settings", true);
		int width = 300;
		dlg.setSize(width, 150);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		// Centres the 300 px width, but uses 200 rather than the 150 px height vertically, which
		// places the dialog 25 px above centre.
		dlg.setLocation((screen.width - width) / 2, (screen.height - 200) / 2);
		NewServerSettings nss = new NewServerSettings(dlg);

		dlg.getContentPane().setLayout(new BorderLayout());
		dlg.getContentPane().add(nss, "Center");

		dlg.toFront();
		dlg.setVisible(true);
		
		int response = nss.GetResponse();
		
		switch (response) {
		case 0:
			SetApplicationServer(nss.GetServer(), nss.GetServerPort());
			break;
		}

		return response;
	}

	/**
	 * Blocks until the modal ProjectLockHandle closes, because its constructor itself calls
	 * setVisible(true).
	 */
	private static int showProjectLockDialog() {
		String message = Message.Arg(messageBundle, "project.lock.error", currentProject);
		String title = Message.Arg(getMessages(), "warning");

		return (new ProjectLockHandle(message, title)).GetOption();
	}

	/**
	 * Pressing Enter in either text field acts like Ok.
	 */
	static class NewServerSettings extends JPanel {
		private int mResponse = 1;
		private JTextField mServer;
		private JTextField mPort;
		private JButton mSwitchToLocal;
		private JButton mOk;
		private JButton mExit;
		private JDialog mContainer;

		public NewServerSettings(JDialog container) {
			super(new BorderLayout());

			mContainer = container;
			mServer = new JTextField();
			ActionListener applyAction = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mResponse = 0;
					mContainer.setVisible(false);
				}
			};
			
			mServer.addActionListener(applyAction);
			mPort = new JTextField();
			mPort.addActionListener(applyAction);
			mOk = new JButton("Ok");
			mExit = new JButton("Exit");
			mSwitchToLocal = new JButton("Switch to local data folder");

			mOk.addActionListener(applyAction);
			mExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mResponse = 1;
					mContainer.setVisible(false);
				}
			});
			mSwitchToLocal.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mResponse = 2;
					mContainer.setVisible(false);
				}
			});

			JPanel buttonPannel = new JPanel(new FlowLayout());
			buttonPannel.add(mOk);
			buttonPannel.add(mSwitchToLocal);
			buttonPannel.add(mExit);
			add(buttonPannel, "South");

			JPanel settingsPannel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 3, 3);

			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			settingsPannel.add(new JLabel("Server:"), gbc);

			gbc.gridx = gbc.gridx + 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0f;
			gbc.anchor = GridBagConstraints.WEST;
			settingsPannel.add(mServer, gbc);

			gbc.gridx = 0;
			gbc.gridy = gbc.gridy + 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			settingsPannel.add(new JLabel("Port:"), gbc);

			gbc.gridx = gbc.gridx + 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0f;
			gbc.anchor = GridBagConstraints.WEST;
			settingsPannel.add(mPort, gbc);		

			mServer.setText(GetApplicationServer());
			mPort.setText(GetApplicationServerPort() + "");

			add(settingsPannel, "Center");
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		public String GetServer() {
			return mServer.getText();
		}

		public int GetServerPort() {
			int port = 7777;
			try {
				port = Integer.parseInt(mPort.getText());
			} catch (Exception e) {
			}
			return port;
		}

		public int GetResponse() {
			return mResponse;
		}
	}

	static class ProjectLockHandle extends JDialog {
		private JButton mRetry;
		private JButton mIgnore;
		private JButton mExit;
		private int mOption = JOptionPane.NO_OPTION;
		private String mMessage;

		public ProjectLockHandle(String message, String title) {
			super(AbstractUserInterface.GetFrame(), title, true);
			mMessage = message;

			mRetry = new JButton("Retry");
			mRetry.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mOption = JOptionPane.YES_OPTION;
					setVisible(false);
				}
			});

			mIgnore = new JButton("Ignore");
			mIgnore.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mOption = JOptionPane.NO_OPTION;
					setVisible(false);
				}
			});

			mExit = new JButton("Exit");
			mExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mOption = JOptionPane.CANCEL_OPTION;
					setVisible(false);
				}
			});

			JPanel contentPannel = (JPanel) getContentPane();
			JPanel messagePannel = new JPanel(new BorderLayout());
			messagePannel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

			JLabel mLabel = new JLabel("<html>" + mMessage + "</html>");
			mLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
			mLabel.setIconTextGap(10);
			messagePannel.add(mLabel, "Center");

			JPanel actionPanel = new JPanel(new FlowLayout());
			actionPanel.add(mRetry);
			actionPanel.add(mIgnore);
			actionPanel.add(mExit);

			contentPannel.setLayout(new BorderLayout());
			contentPannel.add(messagePannel, "Center");
			contentPannel.add(actionPanel, "South");

			setSize(400, 150);
			setLocationRelativeTo(AbstractUserInterface.GetFrame());
			setVisible(true);
		}

		public int GetOption() {
			return mOption;
		}
	}

	static class LockOption {
		private int option;

		public void setOption(int option) {
			this.option = option;
		}

		public int getOption() {
			return option;
		}
	}

	/**
	 * Linear search by id; returns null when the storage has no groups or none matches.
	 */
	public static AccessGroup GetAccessGroup(int id) {
		AccessGroup[] groups = GetApplicationStorage().getAccessGroups();
		
		if (groups == null) return null;

		for (int i = 0; i < groups.length; i++) {
			if (groups[i].GetId() == id)
				return groups[i];
		}
		return null;
	}

	/**
	 * Returns <app folder>/data/ with a trailing separator. A missing folder is created with
	 * mkdir, so only the last level can be created.
	 */
	public static String GetBaseLocation() {
		String base = GetApplicationFolder() + File.separator + dataDirName + File.separator;
	    File f = new File(base);
	    if (f.exists() == false)
	    	f.mkdir();
	    
	    return base;
	}
	
	public static void ShowTooManyUsersRunningDialog(int nrOfClients, boolean closeDialogOnTimeout) {
		getRunningInstance().showTooManyUsersImpl(nrOfClients, closeDialogOnTimeout);
	}
	
	/**
	 * Display toggles that default to true when never stored.
	 */
	public static boolean ShowSquare() {
		return GetApplicationStorage().getBoolean("ColorSquare", true);
	}
	
	public static boolean ShowSquarePrintable() {
		return GetApplicationStorage().getBoolean("ColorSquarePrintable", true);
	}
	
	public static boolean ShowChangeInMultipleDateView() {
		return GetApplicationStorage().getBoolean("ChangeInMultipleDateView", true);
	}

	public static boolean ShowChangeInMultipleDatePrintable() {
		return GetApplicationStorage().getBoolean("ChangeInMultipleDatePrintable", true);
	}
	
	/**
	 * Does nothing without a UI, during user login or during a project update. errorDialogShown
	 * keeps one confirmation on screen: the first caller shows it and clears the flag in finally,
	 * and later callers return silently meanwhile. Off the event thread the same logic is queued
	 * with invokeLater. Answering Yes (0) opens the error report.
	 */
	public final static void DisplayServerErrorMessage(final String errorMessage) {
		if (ShowUI()) {
			if (UserLogin.IsUserLoginInProgress() || AbstractProject.isUpdateRunning())
				return;
	
			if (EventQueue.isDispatchThread()) {
				if (errorDialogShown == false) {
					errorDialogShown = true;
					try {
						if (JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), 
								Message.Arg(getMessages(), "remote.server.error"), 
								Message.Arg(getMessages(), "error"), JOptionPane.YES_NO_OPTION) != 0)
							return;
						
						getRunningInstance().ShowErrorReport(errorMessage);
					} finally {
						errorDialogShown = false;
					}
				}
				
				return;
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (errorDialogShown == false) {
						errorDialogShown = true;
						try {
							if (JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), 
									Message.Arg(getMessages(), "remote.server.error"), 
									Message.Arg(getMessages(), "error"), JOptionPane.YES_NO_OPTION) != 0)
								return;
							
							getRunningInstance().ShowErrorReport(errorMessage);
						} finally {
							errorDialogShown = false;
						}
					}
				}
			});
		}
	}

	/**
	 * Logs and then ends the process with errCode. A pending patch is handled first: type 0 shows
	 * a restart notice, Windows launches the patch file through UrlOpener if it exists, and other
	 * platforms unpack it over its folder with applyPatchFile.
	 */
	public static void Exit(int errCode) {
		 running = false;
		 if (installPatchPending) {
			 if (GetApplicationType() == 0)
				 MessageDialog.show(AbstractUserInterface.GetFrame(), Message.Arg(getMessages(), "server.restart.message"),
					Message.Arg(getMessages(), "warning"), new String[] {Message.Arg(getMessages(), "skip.tutorial")}, JOptionPane.WARNING_MESSAGE);
			 
			 if (SystemInfo.isWindows()) {
				 final File patchFile = new File(patchFilePath);
				 // run() is called directly rather than start(), so the launch completes on this
				 // thread before System.exit.
				 if (patchFile.exists()) {
					 (new BackgroundTask() {
						 @Override
						 public void run() {
							 try {
								 UrlOpener.launchUrlMaybeShortcut(FileUtils.toUri(patchFile).toString(), false);
							 } catch (Exception ignore) {
				                }
				            }
					 }).run();
				 } 
			 } else {
				 applyPatchFile();
			 }
		 }
		 
		 log(Level.INFO, "Application exited " + errCode);
		 System.exit(errCode);
	 }
	
	/**
	 * Unzips the patch into an unzip folder beside it, replaces each same-named file next to the
	 * patch with the unpacked copy, and removes the folder. An error is logged and leaves whatever
	 * was copied so far.
	 */
	private static void applyPatchFile() {
		File parentFile = new File(patchFilePath).getParentFile();
		File folder = new File(parentFile,"unzip");
		if (folder.exists())
			FileUtils.delete(folder);
		folder.mkdir();
		try {
			FileUtils.unzip(patchFilePath, folder.getAbsolutePath());
			for (File f : folder.listFiles()) {
				File dest = new File(parentFile, f.getName());
				dest.delete();
				FileUtils.copyFile(f, dest);
				f.delete();
			}
			FileUtils.delete(folder);
		} catch (Exception ex) {
			AppLog.log(Level.WARNING, "Cannot unpack patch file", ex);
		}
	}
	
	public static String GetAppVersion() {
		return instance.GetApplicationVersion();
	}
	
	/**
	 * True only when version is strictly greater than softwareVersion by major, then minor, then
	 * revision; an unparsable side gives false. 5.2 against 5.1.9 is newer because minor 2 > 1,
	 * while 5.1 against 5.1.0 is not.
	 */
	public static boolean IsNewerVersion(String version, String softwareVersion) {
		int[] current = parseVersionParts(version);
		if (current == null)
			return false;
		
		int[] other = parseVersionParts(softwareVersion);
		if (other == null)
			return false;
		int currentMajor = current[0];
		int currentMinor = current[1];
		int currentRevision = current[2];
		int otherMajor = other[0];
		int otherMinor = other[1];
		int otherRevision = other[2];
		
		if (currentMajor > otherMajor)
			return true;
		else if (otherMajor == currentMajor) {
			if (currentMinor > otherMinor)
				return true;
			else if (currentMinor == otherMinor) {
				if (currentRevision > otherRevision)
					return true;
			}
		}
		
		return false;
	}
	
	private static int[] parseVersionParts(String version) {
		if (version == null)
			return null;
		
		int currentIndex = version.indexOf('.');
		if (-1 == currentIndex)
			return null;
		
		int major, minor, revision;
		
		try {
			major = Integer.parseInt(version.substring(0, currentIndex));
			String remainingVersion = version.substring(currentIndex + 1);
			
			currentIndex = remainingVersion.indexOf('.');
			if (-1 != currentIndex) {
				minor  = Integer.parseInt(remainingVersion.substring(0, currentIndex));
				revision = Integer.parseInt(remainingVersion.substring(currentIndex + 1));
			} else {
				minor  = Integer.parseInt(remainingVersion);
				revision = 0;
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		
		int[] result = new int[3];
		result[0] = major;
		result[1] = minor;
		result[2] = revision;
		
		return result;
	}
	
    /**
     * Casts the shared instance, so callers must know it is an AbstractApplication; IsInServerMode
     * checks this first.
     */
    private static AbstractApplication getRunningInstance() {
    	return (AbstractApplication) instance;
    }

    public Vector GetLayouts() {
		return GetApplicationStorage().getLayouts();
	}

	/**
	 * Applications always migrate backups. Projects use the stored Yes/No-to-all answer,
	 * defaulting to yes.
	 */
	public static boolean GetMigrateBackup(boolean isApplication) {
		if (isApplication)
			return true;
		
		return getDataPrefs().getInt(GetMigrateBackupPref(), JOptionPane.YES_OPTION) == JOptionPane.YES_OPTION;
	}

	public static String GetMigrateBackupPref() {
		return "Migrate.YesAll";
	}

	public static final String displayViewTextKey = "Views.DisplayText";
	public static final boolean viewTextDefault = true;

	public static boolean GetDisplayViewText() {
		return GetApplicationStorage().getBoolean(displayViewTextKey, viewTextDefault);
	}

	/**
	 * Also updates the output view buttons immediately.
	 */
	public static void SetDisplayViewText(boolean value) {
		GetApplicationStorage().putBoolean(displayViewTextKey, value);
		UIOutputViewManager.setButtonTextsVisible(value);
	}

	/**
	 * Skipped when the storage is restricted or no instance exists. Otherwise the subclass checks
	 * its project limit, receiving checkStartup as its quitIfExceeded flag.
	 */
	public static void CheckNumberOfProjects(boolean checkStartup) {
		if (ApplicationStorage.isRestricted())
			return;
		
		if (instance != null)
			getRunningInstance().checkProjectLimitImpl(checkStartup);
	}
	
	/**
	 * -1 when no instance exists.
	 */
	public static int GetProjectsLimit() {
		if (instance != null)
			return getRunningInstance().getProjectsLimitImpl();
		
		return -1;
	}
	
	public static final String mozAccessIdKey = "SEOMozAccessID";
	public static final String mozSecretKeyKey = "SEOMozSecretKey";
	
	
	public static String GetMozRankAccessID() {
		return GetApplicationStorage().getString(mozAccessIdKey, "");
	}
	
	public static String GetMozRankSecretKey() {
		return GetApplicationStorage().getString(mozSecretKeyKey, "");
	}
	
	/** The URL-metrics columns (the API's Cols bit flags) the program reads: mozRank (umrp) and HTTP status (us). */
	public static final long mozRankColumns = 16384L | 536870912L;

	public static long GetMozRankOptions() {
		return mozRankColumns;
	}

	public static long getMozRankOptions() {
		return GetMozRankOptions();
	}

	public static void SetMozRankAccessID(String id) {
		GetApplicationStorage().putString(mozAccessIdKey, id);
	}

	public static void SetMozRankSecretKey(String key) {
		GetApplicationStorage().putString(mozSecretKeyKey, key);
	}
	
	/**
	 * Fetches update info and then sets serverConnectionDone. That releases the polling loop in
	 * checkForUpdates and keeps the connection dialog from appearing.
	 */
	class UpdateTask extends BackgroundTask {
		private String updateUrl;
		private String productId;
		private boolean forceUpdate;
		
		UpdateTask(String updateUrl, String productId, boolean forceUpdate) {
			this.updateUrl = updateUrl;
			this.productId = productId;
			this.forceUpdate = forceUpdate;
		}
		
		@Override
		public void run() {
			
			loadUpdateInfo(productId, updateUrl, forceUpdate);
			serverConnectionDone = true;
		}
		
	}
	
	/**
	 * Downloads the site-rank jar first when a version is available, then the main jar. Status -2
	 * from a busy lock restarts downloadUpdates from this thread, -1 hides the dialog, and 0
	 * either closes it or turns Cancel into OK according to the checkbox. -3 needs nothing here
	 * because Cancel already hid the dialog.
	 */
	class DownloadTask extends BackgroundTask {
		private String downloadUrl;
		private String tempName;
		private String jarName;
		private String signUrl;
		private String textUrl;
		private boolean siteRankUpdate;
		private boolean seUpdate;

		DownloadTask(String url, String tempName, String jarName, String signUrl, String textUrl, boolean seUpdate,
				boolean siteRankUpdate) {
			this.downloadUrl = url;
			this.tempName = tempName;
			this.jarName = jarName;
			this.signUrl = signUrl;
			this.textUrl = textUrl;
			this.seUpdate = seUpdate;
			this.siteRankUpdate = siteRankUpdate;
		}
		
		@Override
		public void run() {
			if (siteRankUpdate) {
				String prVersion = ConnectionState.fetchSiteRankVersion();

				if (prVersion != null) {
					if (showUI)
						downloadDialog.SetSiteRankUpdateStrings(prVersion);

					// Errors are not shown here (showErrors false), the status is not checked, and
					// a 500 ms pause follows before the main download.
					downloadJarFile("http://www.downloads-host.example/download/pr.jar", "pr_jar.temp", "pr.jar",
							"pr.update.error.rename", false, showUI);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}
			}
			
			int status = 0;
			if (seUpdate) {
				if (showUI)
					downloadDialog.SetSEUpdateStrings();

				status = downloadJarFile(downloadUrl, tempName, jarName, "se.update.error.rename", true, showUI);
			}
			
			if (status == -2) { // the lock was held by another download
				// siteRankUpdate is passed again, so the restart also repeats the site-rank step.
				downloadUpdates(downloadUrl, tempName, jarName, signUrl, textUrl, siteRankUpdate);
			} else if (status == -1) {
				if (showUI)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							downloadDialog.setVisible(false);
						}
					});

			} else if (status == 0) {
				if (showUI)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (downloadDialog.CloseOnComplete())
								downloadDialog.setVisible(false);
							else
								downloadDialog.SetOK();
						}
					});
			}
		}
	}

	/**
	 * Modal connection-wait dialog. Cancel sets serverConnectionDone for the update-server wait or
	 * downloadCancelled for the site-rank wait, ending the matching polling loop in
	 * checkForUpdates.
	 */
	class WaitDialog extends JDialog {
		private boolean mSEUpdate;
	
		WaitDialog(boolean seUpdate, JFrame parent) {
			super(parent);
	
			mSEUpdate = seUpdate;
	
			setModal(true);
			setTitle(Message.Arg(getMessages(), seUpdate ? "se.update.title" : "sr.update.title"));
			
			Container c = this.getContentPane();
			
			c.setLayout(new GridBagLayout());
			
			GridBagConstraints gbc = new GridBagConstraints();

			JLabel label = new JLabel(Message.Arg(getMessages(), seUpdate ? "connect.awr.server" : "connect.sr.server"));
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 10, 5, 10);
			c.add(label, gbc);

			JButton cancelButton = new JButton(Message.Arg(getMessages(), "button.cancel"));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (mSEUpdate)
						serverConnectionDone = true;
					else
					    downloadCancelled = true;
					setVisible(false);
				}
			});
			gbc.gridy = 1;
			c.add(cancelButton, gbc);
			this.pack();
			
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screen.width - this.getWidth()) / 2, (screen.height - this.getHeight()) / 2);
		}
	}
	
	/**
	 * Modal download dialog, reused between downloads; downloadUpdates resets its progress and
	 * warning. The progress range is 0..99. Cancel sets the closed flag that downloadJarFile
	 * checks after each chunk.
	 */
	class DownloadDialog extends JDialog {
		private String mTextURL;
		private JButton mCancel;
		private JProgressBar mProgress;
		private boolean mDownloadDialogClosed;
		private JTextArea mText;
		private JCheckBox mCloseOnComplete;
		private JLabel mWarning;
		private JLabel mDownloadMessageLabel;
	
		DownloadDialog( String textURL) {
			super();
			setModal(true);
	
			this.mTextURL = textURL;
	
			Container c = this.getContentPane();
	
			c.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
	
			mDownloadMessageLabel = new JLabel();
	
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 10, 5, 10);
			gbc.anchor = GridBagConstraints.WEST;
			c.add(mDownloadMessageLabel, gbc);
	
			mText = new JTextArea("");
			mText.setEditable(false);
			JScrollPane textScroll = new JScrollPane(mText);
	
			gbc.gridy = 1;
			gbc.weighty = 1.0;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.CENTER;
			c.add(textScroll, gbc);
	
			mProgress = new JProgressBar(0, 99);
			gbc.gridy = 2;
			gbc.weighty = 0.0;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			c.add(mProgress, gbc);
	
			mCloseOnComplete = new JCheckBox(Message.Arg(getMessages(), "close.dialog.on.download.complete"));
			gbc.gridy = 3;
			gbc.weighty = 0;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			
			c.add(mCloseOnComplete, gbc);
			ApplicationStorage ds = AbstractApplication.GetApplicationStorage();
			
			mCloseOnComplete.setSelected(ds.getBoolean(closeUpdateDialogKey, closeUpdateDialogDefault));
			mCloseOnComplete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AbstractApplication.GetApplicationStorage().putBoolean(closeUpdateDialogKey, mCloseOnComplete.isSelected());
				}
			});
			
			mWarning = new JLabel();
			mWarning.setVisible(false);
			
			gbc.gridy = 4;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			
			c.add(mWarning, gbc);
			
			mCancel = new JButton(Message.Arg(getMessages(), "button.cancel"));
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mDownloadDialogClosed = true;
					setVisible(false);
				}
			});
			gbc.gridy = 5;
			gbc.anchor = GridBagConstraints.CENTER;
			c.add(mCancel, gbc);
	
			pack();
	
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(400, 300);
			setLocation((screen.width - this.getWidth()) / 2, (screen.height - this.getHeight()) / 2);
		}
	
		/**
		 * Puts updateInfo entries 0 and 1 into the label and fetches the release text over HTTP;
		 * DownloadTask calls it on its own thread before the download starts.
		 */
		public void SetSEUpdateStrings() {
	
			mDownloadMessageLabel.setText(Message.Arg(getMessages(), "se.update.downloading", updateInfo[0],
									updateInfo[1]));
			setTitle(Message.Arg(getMessages(), "se.update.title"));
			
			String text = PatchInstaller.fetchText(GetDefaultProxySettings(), readTimeoutMs, connectTimeoutMs, mTextURL);
			mText.setText(text);
			mText.setCaretPosition(0);
		}
	
		public void SetSiteRankUpdateStrings(String prVersion) {
			mDownloadMessageLabel.setText(Message.Arg(getMessages(), "sr.update.downloading", prVersion));
			setTitle(Message.Arg(getMessages(), "sr.update.title"));
			
			String text = PatchInstaller.fetchText(GetDefaultProxySettings(), readTimeoutMs, connectTimeoutMs,
					"http://www.updates-host.example/newupdate/pr/new.txt");
			mText.setText(text);
			mText.setCaretPosition(0);
		}
		
		public void SetTextFromURL(String url) {
			String text = PatchInstaller.fetchText(GetDefaultProxySettings(), readTimeoutMs, connectTimeoutMs, url);
			mText.setText(text);
			mText.setCaretPosition(0);
		}
		
		public void SetDownloadMessageLabelText(String text) {
			mDownloadMessageLabel.setText(text);
		}
	
		public void SetOK() {
			mCancel.setText(Message.Arg(getMessages(), "button.ok"));
			mCancel.repaint();
			repaint();
		}
	
		public void SetProgress(int progress) {
			mProgress.setValue(progress);
		}
	
		public boolean IsClosed() {
			return mDownloadDialogClosed;
		}
	
		public boolean CloseOnComplete() {
			return mCloseOnComplete.isSelected();
		}
	
		/**
		 * Shown while another process holds the download lock, and hidden again when
		 * downloadUpdates reuses the dialog.
		 */
		public void SetWarning(boolean set) {
			if (set) {
				mWarning.setText(Message.Arg(getMessages(), "another.se.download"));
				mWarning.setVisible(true);
				mWarning.repaint();
				repaint();
			} else {
				mWarning.setVisible(false);
				mWarning.repaint();
				repaint();
			}
		}
	
	}
    
	/**
	 * Modal yes/no question with an image. showDialog blocks until a button hides the dialog.
	 */
	static class ReplacePathChoice {
		private int choice;

		public int showDialog() {
			JDialog dialog = buildDialog(AbstractUserInterface.GetFrame(), Message.Arg(messageBundle, "warning"),
					Message.Arg(messageBundle, "scheduler.replace.path"));
			dialog.pack();
			dialog.setSize(450, dialog.getHeight());
			dialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());
			dialog.setVisible(true);
			return choice;
		}

		private JDialog buildDialog(JFrame parent, String title, String question) {

			final JDialog dialog = new EscapeDialog(parent, title, true);

			JPanel innerPanel = new JPanel(new GridBagLayout());
			innerPanel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));
			GridBagConstraints gbc = new GridBagConstraints();

			JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
			labelPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

			labelPanel.add(new JLabel(question));

			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;

			innerPanel.add(labelPanel, gbc);

			JButton okButton = new JButton(Message.Arg(messageBundle, "yes"));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice = 0;
					dialog.setVisible(false);
				}
			});

			JButton cancelButton = new JButton(Message.Arg(messageBundle, "no"));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice = 1;
					dialog.setVisible(false);
				}
			});

			JPanel contentPanel = (JPanel) dialog.getContentPane();
			contentPanel.setLayout(new BorderLayout(5, 5));

			// Type 0 uses step4.png and other types step4alm.png, both loaded from the class path.
			URL imageUrl = ClassLoader.getSystemResource(GetApplicationType() == 0 ? 
					"com/evdevel/ui/images/step4.png" : "com/evdevel/ui/images/step4alm.png");
			ImageIcon image = new ImageIcon(imageUrl);

			JLabel mLabel = new JLabel();
			mLabel.setIcon(image);
			mLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			mLabel.setHorizontalAlignment(JLabel.LEFT);
			mLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			mLabel.setVerticalAlignment(SwingConstants.TOP);

			JPanel imagePanel = new JPanel(new BorderLayout());
			imagePanel.add(mLabel, BorderLayout.NORTH);

			JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
			mainPanel.add(innerPanel, BorderLayout.NORTH);

			contentPanel.add(imagePanel, BorderLayout.WEST);
			contentPanel.add(mainPanel, BorderLayout.CENTER);
			JPanel buttonPannel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttonPannel.add(okButton);
			buttonPannel.add(cancelButton);
			JPanel lowerPanel = new JPanel(new BorderLayout(3, 3));

			lowerPanel.add(buttonPannel, BorderLayout.CENTER);
			lowerPanel.add(new SunkenSeparator(), BorderLayout.NORTH);
			contentPanel.add(lowerPanel, BorderLayout.SOUTH);

			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			return dialog;
		}
	}

	/**
	 * Asks whether to migrate a backup. Yes to all and No to all store the answer under
	 * Migrate.YesAll in the data preferences, which GetMigrateBackup returns for later projects;
	 * Yes and No affect only this call. Closing the window returns the initial YES_OPTION.
	 */
	static class MigrateChoice extends JDialog {
		private boolean mApplication;
	    private int mOption = JOptionPane.YES_OPTION;
	    private JButton mYes;
	    private JButton mNo;
	    private JButton mYesAll;
	    private JButton mNoAll;

	    public MigrateChoice(boolean application) {
	        super(AbstractUserInterface.GetFrame(), Message.Arg(getMessages(), "mf.title"), true);

	        mApplication = application;
	    }

	    public int Choose() {
	        BuildPanel();
	        ShowDialog();

	        return mOption;
	    }

	    private void BuildPanel() {
	        mYes = new JButton("Yes");
	        mYes.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                mOption = JOptionPane.YES_OPTION;
	                setVisible(false);
	            }
	        });

	        mYesAll = new JButton("Yes to all");
	        mYesAll.addActionListener(new ActionListener(){
	        	public void actionPerformed(ActionEvent e) {
	        		getDataPrefs().putInt(AbstractApplication.GetMigrateBackupPref(), JOptionPane.YES_OPTION);

	        		mOption = JOptionPane.YES_OPTION;
	        		setVisible(false);
	    		}
	        	
	        });
	        mNo = new JButton("No");
	        mNo.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	mOption = JOptionPane.NO_OPTION;
	                setVisible(false);
	            }
	        });

	        mNoAll = new JButton("No to all");
	        mNoAll.addActionListener(new ActionListener(){
	        	public void actionPerformed(ActionEvent e) {
	        		getDataPrefs().putInt(AbstractApplication.GetMigrateBackupPref(), JOptionPane.NO_OPTION);

	        		mOption = JOptionPane.NO_OPTION;
	        		setVisible(false);
	    		}
	        	
	        });
	        
	        JLabel mLabel = new JLabel(Message.Arg(getMessages(), "migrate.backup.message." + (mApplication ? "app" : "prj"),
	        		Message.Arg(getMessages(), "mf.title")));
	        mLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	        mLabel.setIconTextGap(10);
	        
	        String path = GetApplicationType() == 0 ? "com/evdevel/ui/images/step4.png"
					: "com/evdevel/ui/images/step4alm.png";
	        
	        mLabel.setIcon(new ImageIcon(ClassLoader.getSystemResource(path)));
	        
	        JPanel mMessagePannel = new JPanel(new BorderLayout());
	        mMessagePannel.add(mLabel, "Center");
	        mMessagePannel.add(new SunkenSeparator(), "South");

	        JPanel contentPannel = (JPanel) getContentPane();
	        contentPannel.setLayout(new BorderLayout());

	        JPanel buttonsPannel = new JPanel(new FlowLayout());
	        buttonsPannel.add(mYes);
	        buttonsPannel.add(mNo);
	        buttonsPannel.add(mYesAll);
	        buttonsPannel.add(mNoAll);
	        
	        contentPannel.add(mMessagePannel, "Center");
	        contentPannel.add(buttonsPannel, "South");
	    }

	    private void ShowDialog() {
	        pack();
	        setSize(400, this.getHeight());
	        setLocationRelativeTo(AbstractUserInterface.GetFrame());

	        setVisible(true);
	    }
		
	}

	/**
	 * Formats each record as a header line followed by the level, the message and any stack trace.
	 * The header holds date and time, the current project name, and the project-update and
	 * multi-update ids when they are not -1. Outside server mode it ends with a mode tag: UI or
	 * Sch (no UI), with R appended for remote access, so a remote UI session ends in "UIR".
	 */
	static class LogFormatter extends Formatter {

	    Date date = new Date();
	    private final static String timestampPattern = "{0,date} {0,time}";
	    private MessageFormat timeFormat;
	    private Object[] formatArgs = new Object[1];

	    private String newline = System.getProperty("line.separator");

	    @Override
	    public synchronized String format(LogRecord record) {
	        StringBuffer log = new StringBuffer();

	        date.setTime(record.getMillis());
	        formatArgs[0] = date;

	        StringBuffer text = new StringBuffer();
	        if (timeFormat == null)
	            timeFormat = new MessageFormat(timestampPattern);
	        timeFormat.format(formatArgs, text, null);

	        log.append(text);
	        
	        if (AbstractProject.getCurrentProjectName() != null) {
	        	log.append(" Prj:[");
	        	log.append(AbstractProject.getCurrentProjectName());
	        	log.append("]");
	        }
	        
	        if (com.evdevel.project.ProjectActions.getCurrentProjectUpdateId() != -1) {
	        	log.append(" CPrjUpd:[");
	        	log.append(com.evdevel.project.ProjectActions.getCurrentProjectUpdateId());
	        	log.append("]");
	        }
	        
	        if (com.evdevel.project.ProjectActions.getCurrentMultiUpdateId() != -1) {
	        	log.append(" CMultiUpd:[");
	        	log.append(com.evdevel.project.ProjectActions.getCurrentMultiUpdateId());
	        	log.append("]");
	        }
	        
	        log.append(" ");
	        if (AbstractApplication.IsInServerMode() == false) {
		        if (AbstractApplication.ShowUI())
		        	log.append("UI");
		        else
		        	log.append("Sch");
		        if (AbstractApplication.IsRemoteDatabaseAccess())
		        	log.append("R");
	        }

	        log.append(newline);

	        String message = record.getMessage();

	        // formatMessage applies localisation and parameters; if it throws, the raw message is
	        // kept.
	        try {
	            message = formatMessage(record);
	        } catch (Throwable t) {
	        }
	        log.append(record.getLevel().getLocalizedName());
	        log.append(": ");
	        log.append(message);
	        log.append(newline);

	        if (record.getThrown() != null) {
	            try {
	                StringWriter sw = new StringWriter();
	                PrintWriter pw = new PrintWriter(sw);
	                record.getThrown().printStackTrace(pw);
	                pw.close();
	                log.append(sw.toString());
	            } catch (Exception ex) {
	            }
	        }
	        return log.toString();
	    }
	}
}
