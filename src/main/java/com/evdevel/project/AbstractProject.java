/*
 * Base of a loaded project, on which subclasses supply the database, connection, frame and
 * report-template factory. Every read, write and report run goes through the shared
 * ProjectWorkerManager after checkDatabaseAvailable. A configuration or lock failure is recorded
 * in static fields that block later work until the fields are cleared or the user resolves the
 * lock. Static helpers rename, delete and reschedule projects through ApplicationStorage and open
 * a project's databases again after each schema upgrade. Proxy selection, the reports folder and
 * the POP3 account are kept as keys in the project's settings database. The error state,
 * currentProject and the update flags are static, so every project instance shares them.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.charts.ChartSpec;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.ConfigurableDatabase;
import com.evdevel.db.ConnectionManager;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.db.DbObservable;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.db.ProjectDbConnection;
import com.evdevel.db.ProjectDbFile;
import com.evdevel.db.ProjectDbWaiter;
import com.evdevel.db.SqlDbWaiter;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.emailclient.MailFolder;
import com.evdevel.bookmarks.BookmarkStore;
import com.evdevel.event.DataListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.event.ProjectLoadListener;
import com.evdevel.filter.DataFilter;
import com.evdevel.keywordanalyzer.AnalysisDisplayStructure;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.keywordanalyzer.PageDownloader;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.reports.PrintableReport;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.scheduler.ReportSchedulerV1;
import com.evdevel.scheduler.TaskScheduler;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ProjectUiController;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.util.DisplayMessagePanel;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.SettingsProvider;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.TimeConverter;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.AnalysisEntry;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base class of a project: access to the project databases, report templates
 * and schedulers, proxy and e-mail settings.
 */
public abstract class AbstractProject {
	/**
	 * Created on first use by upgradeDatabaseSchema or upgradeSchemaStatic and then shared by both
	 * for every later schema upgrade.
	 */
	public static MigrateFileLock schemaUpgrader;
	/**
	 * Settings key of the reports-folder choice. isUseGlobalReportsFolder reads it with a default
	 * of true, so a project that never stored it uses the global reports path.
	 */
	public static final String useGlobalReportsFolderKey = "kUseGlobalReportsSaveFolder";
	/**
	 * Key of a custom reports folder. resolveReportsFolder consults it only when the global folder
	 * is switched off.
	 */
	public static final String reportsFolderKey = "ReportsSaveFolder";
	protected String projectName;
	/**
	 * Starts as noProjectId (-1) in the constructor. Lookups by id, such as getProjectDescription
	 * or initializeReports, need a real id assigned first.
	 */
	protected int projectId;
	/**
	 * Set and cleared by suspendUpdates and resumeUpdates. On a connection failure,
	 * handleConnectionFailure cancels the keyword analysis when this is set on the current
	 * project.
	 */
	private boolean updatesSuspended = false;
	protected final static ResourceBundle messages = AbstractApplication.GetResourceBundle();
	protected AbstractProjectChooserDialog projectChooser;
	/**
	 * Shared by all instances and read by closeAll, handleConnectionFailure, getCurrentProjectName
	 * and hasChanges. Only clearCurrentProject and closeAll assign it here, setting it to null.
	 */
	protected static AbstractProject currentProject;
	/**
	 * Runs every reader, writer and report task queued by the methods below, and also provides the
	 * work counts.
	 */
	protected final static ProjectWorkerManager projectManager = ProjectWorkerManager.getInstance();
	/**
	 * Static, so each constructor replaces it with the controller singleton, and all projects
	 * share one controller.
	 */
	protected static ProjectUiController uiController;
	/**
	 * Guarded by this object's monitor. Add and remove are synchronized, and
	 * notifyProjectLoadListeners copies the list under the same lock.
	 */
	private Vector listeners = new Vector();
	// first configuration error; later ones are ignored until cleared
	private static ConfigurationException configurationError = null;
	// pending lock errors, resolved by the user
	protected static LockException lockError = null;
	/**
	 * Lock error of the application-settings path. Only updateApplicationSettings and
	 * readApplicationSettings set it, through handleSecondLockError. checkDatabaseAvailable(false)
	 * looks at this field instead of lockError, so a stuck project lock does not block settings
	 * access, and the reverse holds too.
	 */
	protected static LockException secondLockError = null;
	/**
	 * Stays false until resetDatabases sets it. While false, handleConnectionFailure does nothing
	 * and getLockResolution returns NO_OPTION without asking the user.
	 */
	protected static boolean databaseReady = false;
	// connection failures are reported only once
	private static boolean connectionFailureShown = true;
	protected static boolean updateRunning = false; // true while an update is running
	/**
	 * Set by resetDatabases once the connections have been dropped.
	 */
	protected boolean needsReload;
	/**
	 * isProjectInUse consults this list only while updateRunning is true. setRunningProjectNames
	 * stores the caller's list object itself, not a copy.
	 */
	private static ArrayList runningProjectNames;// names of the projects used by the running update

	protected Vector dependentProjects = null;
	public static final String useGlobalProxyKey = "AbstractProject.kUseGlobalProxy";
	public static final boolean enabledByDefault = true;
	public static final String lastSelectedReportKey = "LastSelectedReport";
	public static final int noProjectId = -1;

	/**
	 * Checked first in notifyDatabaseChanged. While false, change events are dropped rather than
	 * queued.
	 */
	private boolean databaseNotificationsEnabled = true;
	/**
	 * Written into the "ProxyServer" setting once the project's own proxy has been moved to the
	 * global list. importProxySettings also uses it as the read default, so a project without that
	 * key counts as already imported.
	 */
	private static final String importedMarker = "[Imported]";
	public static final int scheduleTypeZero = 0;
	public static final int scheduleTypeOne = 1;
	public static final int scheduleTypeTwo = 2;
	public static final int scheduleTypeThree = 3;
	public static final int scheduleTypeFour = 4;
	public static final String analysisDataKey = "AnalysisData";
	/**
	 * Built by loadEmailClient from the project's POP3 settings. resetEmailClient drops it, so the
	 * next getEmailClient reads the settings again.
	 */
	private MailFolder emailClient; // loaded lazily
	/**
	 * Makes the first-error test and the assignment in setConfigurationError one step, so only one
	 * thread can record an error and trigger handleConnectionFailure.
	 */
	private static Object notifyLock = new Object();
	public static boolean caseFlag = false;

	/**
	 * Integer proxy mode of the project. getProxyMode reads it with a default of 0, the global
	 * proxies.
	 */
	private static final String proxyModeKey = "Proxy.Mode";
	/**
	 * Comma-separated proxy ids, written by setSelectedProxyIds or setSelectedProxyIdList and read
	 * back by the matching getters.
	 */
	private static final String proxySelectedKey = "Proxy.Selected";
	/**
	 * Comma-separated proxy category ids, stored in the same way as the proxy ids.
	 */
	private static final String proxyCategorySelectedKey = "Proxy.Category.Selected";
	public static final int scopeZero = 0;
	public static final int scopeOne = 1;
	public static final int scopeTwo = 2;
	protected Vector settingsList;
	/**
	 * Created on the first call to getBookmarks.
	 */
	protected BookmarkStore bookmarks;

	/**
	 * Setting the name also passes it to the shared worker manager. The id stays -1 until a
	 * subclass assigns a real one.
	 */
	public AbstractProject(String projName) {
		setProjectName(projName);
		uiController = ProjectUiController.getInstance();
		projectId = noProjectId;
	}

	public abstract boolean prepareDatabase(boolean _static) throws ConfigurationException;

	/**
	 * @return ArrayList of report settings
	 */
	public abstract ArrayList createReportSettingsList();

	/**
	 * The manager is a singleton, so it keeps the name most recently set by any project instance.
	 */
	protected void setProjectName(String value) {
		projectName = value;
		projectManager.setProjectName(value);
	}

	/**
	 * Set the current project to null.
	 */
	public static void clearCurrentProject() {
		currentProject = null;
	}

	/** Closes the current project and every database connection of the projects. */
	public static void closeAll() {
		// The project closes itself before its reference is dropped. The connections close last,
		// after any work the project did through them in closeProject.
		if (currentProject != null)
			currentProject.closeProject();
		clearCurrentProject();
		com.evdevel.db.ConnectionManager.closeAll();
	}

	public abstract AbstractUserInterface getUserInterface();

	public abstract void closeProject();

	public abstract boolean isLoaded();

	public abstract void releaseResources();

	/**
	 * @param val
	 */
	public void setUseGlobalReportsFolder(boolean val) {
		getDatabase().setBoolean(useGlobalReportsFolderKey, val);
	}

	/**
	 * The trimmed name (only its first 64 characters are checked) must be
	 * ASCII, a valid file name and must not start with a dot.
	 *
	 * @param prjName
	 * @return
	 */
	public static boolean isValidProjectName(String prjName) {
		// Trimming comes first, so surrounding spaces pass. Only the first 64 characters are
		// checked after that, and a null name throws NullPointerException. For example, "  .cfg "
		// trims to ".cfg", which is then refused for its leading dot.
		prjName = prjName.trim();
		if (prjName.length() > 64) {
			prjName = prjName.substring(0, 64);
		}

		for (int i = 0; i < prjName.length(); i++) {
			// Any character above 127 rejects the name, whatever else it contains.
			if (prjName.charAt(i) > 127) {
				return false;
			}
		}

		if (FileUtils.isValidFileName(prjName)
				&& !prjName.startsWith(".")){
			return true;
		}
		else {
		    return false;
		}
	}

	public boolean isBackupOrRestoreRunning() {
		ApplicationStorage applicationStorage = AbstractApplication.GetApplicationStorage();
		return applicationStorage.isBackupOrRestoreRunning(this.projectName);
	}

	/**
	 * Returns true while a backup or restore of this project runs. The warning dialog is skipped
	 * while an update runs, but the true result still tells the caller to stop.
	 */
	public boolean checkBackupRestoreRunning() {
		if (this.isBackupOrRestoreRunning()) {
			if (!this.isUpdateRunning()) {
				JOptionPane.showMessageDialog(this.getFrame(),
						Message.Arg(AbstractApplication.GetResourceBundle(), "backup.restore.is.running"),
						Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
						JOptionPane.WARNING_MESSAGE);
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean isUseGlobalReportsFolder() {
		// Defaults to true when the key was never stored.
		return (getDatabase().getBoolean(useGlobalReportsFolderKey, true));
	}

	/**
	 * Returns the reports folder of the project: the global reports path, or
	 * the project's own folder when the global one is not used.
	 *
	 * @param projName
	 * @param prefs
	 * @return
	 */
	public static String resolveReportsFolder(String projName,
			HashtableResultSet prefs) {
		// Works from a preferences snapshot rather than an open project database, so it can
		// resolve the folder of any project. For example, a snapshot holding "0" under the global
		// key and no ReportsSaveFolder, for project "Shop", gives the application folder plus
		// /reports/Shop. Holding "1", or no value at all, gives GetGlobalReportsPath("Shop"). A
		// value that is not a number throws NumberFormatException.
		if (prefs == null) {
			return null;
		}

		boolean useGlobalFolder = true;
		String val = ProjectSettings2.getValue(
				useGlobalReportsFolderKey, prefs);
		if (val != null) {
			useGlobalFolder = Integer.parseInt(val) == 1 ? true : false;
		}

		String res = null;
		if (!useGlobalFolder) {
			res = AbstractApplication.GetApplicationFolder()
					+ File.separator + "reports" + File.separator + projName;
			// A stored custom folder replaces the default per-project folder built just above it.
			val = ProjectSettings2.getValue(reportsFolderKey,
					prefs);
			if (val != null) {
				res = val;
			}
		} else {
			res = AbstractApplication.GetCurrentInstance()
					.GetGlobalReportsPath(projName);
		}
		return res;
	}

	public static String resolveReportsFolder(ProjectInformation prjInfo) {
		// Delegates with the project's stored preferences. Those may be null, in which case the
		// overload also returns null.
		if (prjInfo == null) {
			return null;
		}
		HashtableResultSet prefs = prjInfo.GetPreferences();
		return resolveReportsFolder(prjInfo.GetProjectName(), prefs);
	}

	public abstract String getProjectPath();

	/** The folder the project's reports are written to (getProjectPath). */
	public String getOutputPath() {
		return getProjectPath();
	}

	/**
	 * @return Returns the projectId.
	 */
	public int getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public int getId() {
		return getProjectId();
	}

	public String getName() {
		return getProjectName();
	}

	/** The project's settings (held in its database). */
	public ProjectSettings2 getSettings() {
		// getSettings, getStorage, getPreferences, getProjectSettings, getClients and
		// getEmailListManager all return the same object from getDatabase(). They differ only in
		// name.
		return getDatabase();
	}

	public ProjectSettings2 getStorage() {
		return getDatabase();
	}

	public ProjectSettings2 getPreferences() {
		return getDatabase();
	}

	public ProjectSettings2 getProjectSettings() {
		return getDatabase();
	}

	/** The project's clients are kept in its database. */
	public ProjectSettings2 getClients() {
		return getDatabase();
	}

	public ProjectSettings2 getEmailListManager() {
		return getDatabase();
	}

	/** A project whose database is open. */
	public boolean isOpen() {
		// A subclass that returns no database counts as not open. So does one whose database
		// reports itself closed.
		return getDatabase() != null && !getDatabase().isClosed();
	}

	/** Deletes the project's files and its row in the application database. */
	public static com.evdevel.awrserver.db.DeleteProjectStatus deleteProjectFiles(String projectName,
			ApplicationStorage applicationStorage) {
		// Deletes without asking and without a message. confirmDeleteProject and deleteProject add
		// the dialogs.
		return applicationStorage.deleteProject(projectName);
	}

	public String getProjectDescription() {
		// Reads the project list from application storage without a cache and looks up this
		// project's id. With the default id of -1, nothing matches.
		ProjectResultSet prs = AbstractApplication.GetApplicationStorage()
				.getProjects((CachedDatabaseBase) null);
		return prs.GetProjectDescription(getProjectId());
	}

	public static void applyProjectSchedulers(int prjId, String prjName, ApplicationStorage applicationStorage) {
		// Passes no old name, so the enabled schedules are applied under the current name alone.
		updateSchedulersForProject(prjId, prjName, (String) null, applicationStorage);
	}

	public static void updateSchedulersForProject(int prjId, String prjName, String prjOldName, ApplicationStorage applicationStorage) {
		// Disabled or null schedules are skipped. With a null prjName, each enabled schedule is
		// reapplied through updateOn. Otherwise, on Windows every enabled schedule is
		// re-registered under the new name with credentials, while elsewhere only templates still
		// flagged as old are. Old templates then lose the flag and are stored again through addTo.
		SchedulerTemplate rs = null;
		ArrayList schedules = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedules, prjId, false, applicationStorage);
		for (Iterator it = schedules.iterator(); it.hasNext();) {
			rs = (SchedulerTemplate) it.next();
			if (rs == null) {
				continue;
			}
			if (!rs.isEnabled()) {
				continue;
			}
			if (prjName == null) {
				rs.updateOn(applicationStorage);
			} else {
				// The condition reduces to "Windows, or an old template".
				if (SystemInfo.isWindows()
						|| (!SystemInfo.isWindows()
						&& rs.isOldTemplate())) {
					rs.updateOnWithCredentials(applicationStorage, prjName, prjOldName);
				}
				if (rs.isOldTemplate()) {
					rs.setOldTemplate(false);
					rs.addTo(applicationStorage);
				}
			}
		}
	}

	/**
	 * Only OK goes on. Cancel or closing the dialog deletes nothing and returns false. After OK,
	 * the schedule rows are removed before the project itself, and success needs both the database
	 * and the directory deleted.
	 */
	private static boolean confirmDeleteProject(String prjName, ApplicationStorage applicationStorage) {
		if (JOptionPane.showConfirmDialog(null,
				Message.Arg(messages, "project.dialog.warning.text", prjName),
				Message.Arg(messages, "warning"),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return false;
		}

		// delete schedule entries
		int prjId = applicationStorage.getProjects((CachedDatabaseBase) null).GetIdForProjectName(prjName);
		// Schedules are removed only for a positive id from the project list.
		if (prjId > 0) {
			applicationStorage.deleteProjectSchedules(prjId);
		}

		DeleteProjectStatus status = applicationStorage.deleteProject(prjName);
		boolean ret = (status != null
				&& status.IsProjectDbDeleted()
				&& status.IsProjectDirDeleted());
		if (!ret) {
			// A null status still shows the message, with no directory named in it.
			JOptionPane.showMessageDialog(null,
					Message.Arg(messages, "project.warning.delete",
					status == null ? null : status.GetProjectDirectory()),
					Message.Arg(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	public static boolean renameProject(int prj_id, String new_prj_name, ProjectResultSet prs, ApplicationStorage applicationStorage) {
		// Checks run in this order: the user's confirmation, file-name validity, whether a running
		// update uses the project, and a collision with an existing name. A name collision is
		// settled only by deleting the other project through confirmDeleteProject. Only after
		// every check passes is anything renamed.
		String old_prj_name = prs.GetProjectName(prj_id);
		String mesage = Message.Arg(messages, "prj.change", old_prj_name, new_prj_name);
		String addMesage = Message.Arg(messages, "prj.schedule.note");

		if (JOptionPane.showConfirmDialog(null,
				new DisplayMessagePanel(mesage, addMesage),
				Message.Arg(messages, "warning"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
			return false;
		}

		// check new name for validity
		if (!FileUtils.isValidFileName(new_prj_name)) {
			JOptionPane.showMessageDialog(null,
					Message.Arg(messages, "pm.failed.to.rename.project.invalid.name"),
					Message.Arg(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// check if it is in use
		if (isProjectInUse(old_prj_name)) {
			JOptionPane.showMessageDialog(null,
					Message.Arg(messages, "pm.failed.to.rename.project.update", old_prj_name),
					Message.Arg(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// check if there is a project with the same name
		if (prs.ContainsProjectName(new_prj_name)) {
			if (!confirmDeleteProject(new_prj_name, applicationStorage)) {
				return false;
			}
		}

		try {
			// rename the project on disk
			if (!applicationStorage.renameProject(old_prj_name, new_prj_name, false).IsSuccess()) {
				return false;
			}
			// update the general info
			ProjectInformation projInfo = prs.GetProjectInfo(prj_id);
			// Copies the old information under the new name. Entry "2" of the general information
			// is then replaced before the copy is saved.
			ProjectInformation toUpdate = new ProjectInformation(new_prj_name, projInfo);
			toUpdate.GetGeneralInformation().put("2", new JulianDay(-1));
			applicationStorage.updateProjectInfo(toUpdate);
			// update the scheduled tasks
			updateSchedulersForProject(prj_id, new_prj_name, old_prj_name, applicationStorage);
			return true;
		} catch (Exception ex) {
			AbstractApplication.Log(java.util.logging.Level.INFO,
					"Failed to rename the project [" + old_prj_name + "] " + ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * True when a report template of the project may not take all (global) inputs: the data
	 * come from a server that keeps its own limits (see ApplicationStorage.isRestricted).
	 */
	public static boolean isGlobalInputRestricted(AbstractProject project, int templateId, String templateName) {
		return ApplicationStorage.isRestricted();
	}

	/**
	 * check if this project is used by an ongoing update, to prevent renaming a
	 * project participating in a currently running update
	 */
	public static boolean isProjectInUse(String prjName) {
		// Returns true only while an update runs and its name list holds the exact name, compared
		// case-sensitively. For example, with "Shop" in the list, "shop" is not in use.
		if (!isUpdateRunning()) {
			return false;
		}

		if (prjName == null || runningProjectNames == null
				|| runningProjectNames.size() == 0) {
			return false;
		}

		for (Iterator it = runningProjectNames.iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (prjName.equals(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return if there is an update running
	 */
	public boolean checkUpdateRunning() {
		// The dialog appears only when a UI is shown, but true is returned either way so the
		// caller can stop.
		if (isUpdateRunning()) {
			if (AbstractApplication.ShowUI()) {
				ResourceBundle messages = AbstractApplication.GetResourceBundle();
				JOptionPane.showMessageDialog(this.getFrame(),
						Message.Arg(messages, "update.is.running.this"),
						Message.Arg(messages, "warning"),
						JOptionPane.WARNING_MESSAGE);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closes the connections of this project, resets the error state and marks
	 * the project for reloading.
	 */
	public void resetDatabases() {
		// Connections for this project's name are dropped first. The error fields are static, so
		// clearing them unblocks every project, and databaseReady being true turns on failure
		// handling and lock prompts. Only lockError is cleared, and secondLockError keeps its
		// value. The connection and settings objects are reset last.
		ConnectionManager.closeConnections(projectName);
		connectionFailureShown = true;
		databaseReady = true;
		configurationError = null;
		lockError = null;
		DatabaseConnection dbc = getDatabaseConnection();
		if (dbc != null) {
			dbc.reset();
		}
		ProjectSettings2 project = getDatabase();
		if (project != null) {
			project.reset();
		}
		needsReload = true;
	}

	public abstract AbstractProjectChooserDialog getProjectChooserDialog();

	/**
	 * Adds the project's report templates and restores the missing
	 * schedulers.
	 */
	public void initializeReports() {

		// Project templates that application storage does not yet hold are installed into it. For
		// scheduler types 0, 1 and 3, a scheduler missing from application storage is rebuilt from
		// the project's stored data. The settings database is saved at the end.
		ArrayList reports = getDatabase().getReportTemplates(getProjectId());
		ArrayList globalReports = AbstractApplication.GetApplicationStorage().getProjectReportTemplates(getProjectId());

		// One template object is reused for every row, so each field it carries is set again
		// before each install.
		AbstractReportTemplate rsbase = newReportSettings();

		for (Iterator iter = reports.iterator(); iter.hasNext();) {

			ReportUITemplate reportUITemplate = (ReportUITemplate) iter.next();

			// skip global templates and those already known
			if (reportUITemplate.IsGlobal()
					|| globalReports.contains(reportUITemplate)) {
				continue;
			}

			rsbase.setId(reportUITemplate.GetId());
			rsbase.setName(reportUITemplate.GetName());
			rsbase.setGlobal(reportUITemplate.IsGlobal());
			rsbase.setDescription(reportUITemplate.GetDescription());
			// Loads the template's stored settings from this project after the id, name, global
			// flag and description have been set.
			rsbase.loadFromProject(this);

			rsbase.setProjectPath(getProjectPath());
			rsbase.setId(-1);

			rsbase.install(this, AbstractApplication.GetApplicationStorage().getDatabase());
		}

		SchedulerTemplate schedule;
		int answer = JOptionPane.NO_OPTION; // user's answer to the restore question
		boolean askUser = true; // the restore question is asked only once
		// -1 from application storage means no scheduler of this type exists there. TaskScheduler
		// is used on Windows and ReportSchedulerV1 elsewhere, each filled from the project with a
		// fresh id.
		if (AbstractApplication.GetApplicationStorage().getSchedulerId(getProjectId(), 0) == -1) {
			int newId = getDatabase().getNewSchedulerId(0);
			if (SystemInfo.isWindows()) {
				schedule = new TaskScheduler(newId, getProjectId(), getProjectName(),
						0, AbstractApplication.GetApplicationStorage());
				schedule.storeInProject(this);
			} else {
				schedule = new ReportSchedulerV1(newId, getProjectId(), getProjectName(),
						0, AbstractApplication.GetApplicationStorage());
				schedule.storeInProject(this);
			}

			// An empty result set means the project held nothing for this scheduler, so there is
			// nothing to restore and no question to ask.
			if (schedule.getResultSet().GetKeys().size() > 0) {
				schedule.setId(-1);
				if (AbstractApplication.ShowUI()) {
					answer = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "restore.scheduler"),
							"Info", JOptionPane.YES_NO_OPTION);
				} else {
					// Without a UI, restoring is the default.
					answer = JOptionPane.YES_OPTION;
				}
				// Yes restores and runs the scheduler. No keeps it, but stores it disabled, so the
				// next initializeReports finds it and does not rebuild it again.
				if (answer != JOptionPane.NO_OPTION) {
					schedule.executeOn(AbstractApplication.GetApplicationStorage());
				} else {
					schedule.setEnabled(false);
					schedule.addTo(AbstractApplication.GetApplicationStorage());
				}

				// askUser is cleared only here. The later blocks reuse this block's answer, but
				// each asks on its own when this block had nothing to restore.
				askUser = false;
			}
		}
		if (AbstractApplication.GetApplicationStorage().getSchedulerId(getProjectId(), 1) == -1) {
			int newId = getDatabase().getNewSchedulerId(1);
			if (SystemInfo.isWindows()) {
				schedule = new TaskScheduler(newId, getProjectId(), getProjectName(),
						1, AbstractApplication.GetApplicationStorage());
				schedule.storeInProject(this);
			} else {
				schedule = new ReportSchedulerV1(newId, getProjectId(), getProjectName(),
						1, AbstractApplication.GetApplicationStorage());
				schedule.storeInProject(this);
			}
			if (schedule.getResultSet().GetKeys().size() > 0) {
				schedule.setId(-1);
				// When the first block asked, its answer in answer is applied here without a new
				// question.
				if (askUser) {
					if (AbstractApplication.ShowUI()) {
						answer = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "restore.scheduler"),
								"Info", JOptionPane.YES_NO_OPTION);
					} else {
						answer = JOptionPane.YES_OPTION;
					}
				}
				if (answer != JOptionPane.NO_OPTION) {
					schedule.executeOn(AbstractApplication.GetApplicationStorage());
				} else {
					schedule.setEnabled(false);
					schedule.addTo(AbstractApplication.GetApplicationStorage());
				}
			}
		}
		if (AbstractApplication.GetApplicationStorage().getSchedulerId(getProjectId(), 3) == -1) {
			int newId = getDatabase().getNewSchedulerId(3);
			if (SystemInfo.isWindows()) {
				schedule = new TaskScheduler(newId, getProjectId(), getProjectName(),
						3, AbstractApplication.GetApplicationStorage());
				schedule.storeInProject(this);
			} else {
				schedule = new ReportSchedulerV1(newId, getProjectId(), getProjectName(),
						3, AbstractApplication.GetApplicationStorage());
				schedule.storeInProject(this);
			}
			if (schedule.getResultSet().GetKeys().size() > 0) {
				schedule.setId(-1);
				// Follows the same rule as the block before: the first block's answer is reused
				// only when that block asked.
				if (askUser) {
					if (AbstractApplication.ShowUI()) {
						answer = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "restore.scheduler"),
								"Info", JOptionPane.YES_NO_OPTION);
					} else {
						answer = JOptionPane.YES_OPTION;
					}
				}
				if (answer != JOptionPane.NO_OPTION) {
					schedule.executeOn(AbstractApplication.GetApplicationStorage());
				} else {
					schedule.setEnabled(false);
					schedule.addTo(AbstractApplication.GetApplicationStorage());
				}
			}
		}

		// A single save covers the scheduler ids taken from the project database by
		// getNewSchedulerId above.
		getDatabase().saveChanges();
	}

	public abstract Object getProjectData();

	protected abstract AbstractReportTemplate newReportSettings();

	public abstract void refreshUI();

	public abstract boolean handleChart(ChartSpec chartSpec);

	/**
	 * Enable or disable database notification events
	 *
	 * @param notificationsEnabled
	 */
	public void setDatabaseNotificationsEnabled(boolean notificationsEnabled) {
		databaseNotificationsEnabled = notificationsEnabled;
	}

	/**
	 * Return true if database change notifications are enabled
	 *
	 * @return
	 */
	public boolean isDatabaseNotificationsEnabled() {
		return databaseNotificationsEnabled;
	}

	/**
	 * Notify the UI of a database change event
	 *
	 * @param evt
	 */
	public void notifyDatabaseChanged(DatabaseChangedEvent evt) {
		// Nothing is delivered with notifications off, without a UI, or for a null event. The
		// selected panel is told before the controller, on the event thread: a change made off it
		// (an update's, the new-project wizard's) is handed to it.
		if (!databaseNotificationsEnabled || !AbstractApplication.ShowUI() || evt == null) {
			return;
		}
		// A caller off the event thread returns at once, and delivery happens later on the event
		// thread with the same event.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					notifyDatabaseChanged(evt);
				}
			});
			return;
		}
		// The controller is told even when no panel is selected.
		ToolPanelBase tp = uiController.getSelectedPanel();
		if (tp != null) {
			AbstractApplication.Log(java.util.logging.Level.FINEST, "NotifyDatabaseChanged ChangeInfo: "+evt.getDatabaseChangeInfo());
			tp.onDatabaseChanged(evt.getDatabaseChangeInfo());
		}
		uiController.onDatabaseChanged(evt.getDatabaseChangeInfo());
	}

	public void fireDatabaseChangeEvent(DataListener dataListener) {
		// A null listener raises no event. Otherwise the event carries this project's connection
		// observable, so getDatabaseConnection() must not be null.
		if (dataListener == null) {
			return;
		}
		notifyDatabaseChanged(new DatabaseChangedEvent(
				getDatabaseConnection().getObservable(), dataListener));
	}

	public String getProjectFilePath() {
		// The path is built from names alone. Nothing here checks that the folder exists.
		String defaultDir = AbstractApplication.GetApplicationFolder()
				+ AbstractApplication.defaultDataFolder;
		String path = defaultDir + File.separator + this.projectName;
		return path;
	}

	public abstract void setProjectField(String projectNameField);

	public abstract void updateScheduleStatus(int schedId, int status);

	public abstract void setReportState(int reportId, int state);

	public abstract void setStatus(int objectId, int status);

	public abstract int getDatabaseVersion();

	public abstract int getReportCount();

	public abstract void applyUserSettings(DbObservable dbo, int id, int state);

	public abstract boolean hasUnsavedChanges();

	public int getLastSelectedReport() {
		// Do not try to access the database if the database is not available
		if (getDatabase() == null) {
			return 0;
		}

		return getDatabase().getInt(lastSelectedReportKey, 0);
	}

	public abstract void selectReport(int index);

	public abstract void setAutoSave(boolean b);

	/**
	 * Load details about this project from the database.
	 *
	 * @throws ConfigurationException
	 */
	public abstract void loadDatabase(boolean b, boolean force) throws ConfigurationException;

	/**
	 * Save details about this project.
	 */
	public abstract void saveDatabase();

	/**
	 * Moves a proxy stored in the project's old keys into the global proxy list, once per project,
	 * and maps the old UseProxy and global flags to a proxy mode. When UseProxy was on, the
	 * imported proxy becomes the project's only selected proxy.
	 */
	protected void importProxySettings() {
		// Do not try to access the database if the database is not available
		if (getDatabase() == null) {
			return;
		}

		// Check if the proxy was already imported
		String server = getDatabase().getString(
				"ProxyServer", importedMarker);
		if (server.equals(importedMarker)) {
			return;
		}

		// Check if the entry has any value assigned
		if (server.trim().length() == 0) {
			getDatabase().setString("ProxyServer",
					importedMarker);
			return;
		}

		// Create a Settings object from the current proxy key values
		ProxySettings ps = new ProxySettings();
		// The proxy is read from the project's own old keys before being compared with the global
		// list.
		ps.loadFrom(getDatabase());

		// Check the global settings in case it is the same server already
		// imported
		Vector globalSettings = AbstractApplication.GetApplicationStorage().getProxySettings();
		for (int i = 0; i < globalSettings.size(); i++) {
			// A match means the same server is already global. The project is only marked, and its
			// proxy mode and selection stay as they are.
			if (ps.equals(globalSettings.get(i))) {
				// We have the same values
				getDatabase().setString("ProxyServer",
						importedMarker);
				return;
			}
		}
		// Add the current ProxySettings to the global list
		globalSettings.add(ps);
		// The list is appended and written back whole through setProxySettings.
		AbstractApplication.GetApplicationStorage().setProxySettings(globalSettings);

		// Mark the entry as imported
		getDatabase().setString("ProxyServer",
				importedMarker);

		boolean globalProxy = getDatabase().getBoolean(useGlobalProxyKey,
				false);
		boolean useProxy = getDatabase().getBoolean(
				"UseProxy", false);

		// map the old project flags to a proxy mode
		if (!globalProxy && !useProxy) {
			setProxyMode(1);
		}
		if (!globalProxy && useProxy) {
			setProxyMode(2);
		}
		if (globalProxy) {
			setProxyMode(0);
		}
		if (!useProxy) {
			return;
		}

		// enable the imported proxy only
		Vector availableProxies = AbstractApplication.GetApplicationStorage().getProxySettings();
		for (int i = 0; i < availableProxies.size(); i++) {
			ProxySettings settings = (ProxySettings) availableProxies.get(i);
			if (ps.equals(settings)) {
				HashSet selectedProxySet = new HashSet();
				selectedProxySet.add(Integer.toString(settings.getId()));
				setSelectedProxyIds(selectedProxySet);
				return;
			}
		}
	}

	/**
	 * Runs a database task, retrying after a resolved lock error
	 */
	public final void updateDatabaseRetrying(DatabaseTask task) {
		// true from checkDatabaseAvailable means a recorded configuration or lock error blocks
		// work, so the task is dropped without running. A configuration exception is recorded, and
		// only the first one is kept. After a lock error resolved with YES, the whole call
		// repeats, guard included, and each further lock error asks again.
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			// Runs on this project's observable and operation, without the application database.
			projectManager.runDbWriter(getDatabaseConnection().getObservable(), getDatabase()
					.getDatabaseOperation(), null, task, null);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseRetrying(task);
			}
		}
	}

	/**
	 * Uses the same guard and lock retry as updateDatabaseRetrying, but the writer also gets the
	 * application database, for tasks that touch both databases.
	 */
	public final void fireDatabaseChange(DatabaseTask task) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(getDatabaseConnection().getObservable(), getDatabase()
					.getDatabaseOperation(), AbstractApplication.GetApplicationStorage().getDatabase(), task,
					null);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				fireDatabaseChange(task);
			}
		}
	}

	public boolean isActive() {
		// Always true at this level.
		return true;
	}

	/**
	 * Uses the same guard and retry, but queues a filtered task with its DataFilter on this
	 * project's database.
	 */
	public final void updateDatabaseFiltered(FilteredDatabaseTask downloader,
			DataFilter f) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(getDatabaseConnection().getObservable(), getDatabase()
					.getDatabaseOperation(), null, downloader, f);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseFiltered(downloader, f);
			}
		}
	}

	/**
	 * Set the project date(s) matching the scope level
	 * @param scopeLevel - 0 to 4
	 * @param prjId - project id
	 */
	public static void updateProjectInfo(int scopeLevel, int prjId, ApplicationStorage applicationStorage) {
		// The dates are chosen by scope in buildProjectInformation and then written through
		// application storage.
		ProjectInformation toUpdate = buildProjectInformation(scopeLevel, prjId, applicationStorage);
		applicationStorage.updateProjectInfo(toUpdate);
	}

	public static void updateProjectInfos(int scopeLevel, ArrayList projectsList, ApplicationStorage applicationStorage) {
		// A null list does nothing. The list holds Integer ids, and ids without stored project
		// information are skipped.
		if (projectsList == null) {
			return;
		}

		ArrayList toUpdate = null;
		ProjectInformation projInfo = null;
		for (Iterator prjsIt = projectsList.iterator(); prjsIt.hasNext();) {
			Integer currId = (Integer) prjsIt.next();
			projInfo = buildProjectInformation(scopeLevel, currId.intValue(), applicationStorage);
			if (projInfo == null) {
				continue;
			}

			if (toUpdate == null) {
				toUpdate = new ArrayList();
			}
			toUpdate.add(projInfo);
		}
		applicationStorage.updateProjectInfos(toUpdate);
	}

	protected static ProjectInformation buildProjectInformation(int scopeLevel, int prjId, ApplicationStorage applicationStorage) {
		// Fills the project's general-information map by scope and returns the same
		// ProjectInformation, so the changes are in the returned object. An unknown project id
		// gives null.
		ProjectResultSet trs = applicationStorage.getProjects((CachedDatabaseBase) null);
		// get current vars for the project
		ProjectInformation projInfo = trs.GetProjectInfo(prjId);
		String prjName = trs.GetProjectName(prjId);
		if (projInfo == null) {
			return null;
		}
		HashMap map = projInfo.GetGeneralInformation();
		// 0 sets entry "2" to today and 2 sets entry "0" to today. 1 sets "3" from the project's
		// modified time and "1" to today, while 3 and 4 set only "3". Any other scope returns the
		// information unchanged.
		switch (scopeLevel) {
			case 0:
				map.put("2", new JulianDay());
				break;
			case 1:
				long prjModifiedInfo = applicationStorage.getProjectModifiedTime(prjName);
				// A modified time of -1 from storage is stored as TimeConverter.fromMillis(-2)
				// instead.
				if (prjModifiedInfo != -1) {
					map.put("3",
							TimeConverter.fromMillis(prjModifiedInfo));
				} else {
					map.put("3",
							TimeConverter.fromMillis(-2));
				}
				map.put("1", new JulianDay());
				break;
			case 2:
				map.put("0", new JulianDay());
				break;
			case 3:
			case 4:
				prjModifiedInfo = applicationStorage.getProjectModifiedTime(prjName);
				if (prjModifiedInfo != -1) {
					map.put("3",
							TimeConverter.fromMillis(prjModifiedInfo));
				} else {
					map.put("3",
							TimeConverter.fromMillis(-2));
				}
				break;
		}
		return projInfo;
	}

	public final static void updateDatabaseStatic(DatabaseOperation dbOperation,
			DatabaseTask task) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(null, dbOperation, null,
					task, null);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseStatic(dbOperation, task);
			}
		}
	}

	public final static void updateDatabaseWithSettings(DbObservable observable,
			DatabaseOperation dbOperation, DatabaseTask task) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(observable, dbOperation,
					null, task, null);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseWithSettings(observable, dbOperation, task);
			}
		}
	}

	public final void updateDatabaseWithFilter(DbObservable dbo,
			FilteredDatabaseTask downloader, DataFilter filter) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(dbo, getDatabase()
					.getDatabaseOperation(), null, downloader, filter);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseWithFilter(dbo, downloader, filter);
			}
		}
	}

	public final void updateDatabaseForSettings(DbObservable observable,
			DatabaseTask task) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(observable, getDatabase()
					.getDatabaseOperation(), null, task, null);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseForSettings(observable, task);
			}
		}
	}

	public final void updateDatabaseRetryingForSettings(DbObservable observable,
			DatabaseTask task) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(observable, getDatabase()
					.getDatabaseOperation(), AbstractApplication.GetApplicationStorage().getDatabase(),
					task, null);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				updateDatabaseRetryingForSettings(observable, task);
			}
		}
	}

	public final static void updateApplicationSettings(ConfigurableDatabase cdb,
			DatabaseTask task) {
		SettingsProvider errorHandler = cdb.getErrorHandler();
		try {
			if (errorHandler == null) {
				if (checkDatabaseAvailable(false)) {
					return;
				}
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbWriter(null, null, cdb, task, null);
		} catch (ConfigurationException e) {
			if (errorHandler != null) {
				errorHandler.setError(e);
				errorHandler.reportError("Failed updtating the application settings: ");
			} else {
				setConfigurationError(e);
			}
		} catch (LockException e) {
			if (handleSecondLockError(e) == JOptionPane.YES_OPTION) {
				updateApplicationSettings(cdb, task);
			}
		}
	}

	public final static void readDatabaseWithCallback(DbObservable observable,
			DatabaseOperation dbo, ProjectDbReaderTask r) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			projectManager.runDbReader(observable, dbo, null, r);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				readDatabaseWithCallback(observable, dbo, r);
			}
		}
	}

	protected static void waitForDatabaseIdle(DatabaseOperation dbo) {
		// Polls every 200 ms until the waiter class reports idle, with no time limit, blocking the
		// calling thread. Other operation types do not wait.
		if (dbo instanceof SqlDbWaiter) {
			while (!SqlDbWaiter.isIdle()) {
				try {
					Thread.sleep(200L);
				} catch (Throwable ex) {
				}
			}
		} else if (dbo instanceof ProjectDbWaiter) {
			while (!ProjectDbWaiter.isIdle()) {
				try {
					Thread.sleep(200L);
				} catch (Throwable ex) {
				}
			}
		}
	}

	public final static void readDatabaseWithContext(DbObservable observable,
			DatabaseOperation dbo, ProjectDatabase2 context,
			ProjectDbReaderTask r) {
		waitForDatabaseIdle(dbo);
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST, "UpdateDatabase Current Thread name: "+Thread.currentThread().getName());
			projectManager.runDbReader(observable, dbo, context, r);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				readDatabaseWithContext(observable, dbo, context, r);
			}
		}
	}

	public final static void readProjectData(DatabaseOperation dbOperation,
			ProjectDbReaderTask r) {
		// The two named readers and readers with a null name skip the idle wait. For example, a
		// reader named "ProjectVersionReader" runs at once, while one named "ReportReader" first
		// waits for idle.
		if (r.getReaderName() != null && !r.getReaderName().equals("ProjectVersionReader") && !r.getReaderName().equals("ProjectDbSchemaReader")) {
			waitForDatabaseIdle(dbOperation);
		}
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST,
					"UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			projectManager.runDbReader(null, dbOperation, null, r);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				readProjectData(dbOperation, r);
			}
		}
	}

	/** Runs the task on the application database (as updateApplicationSettings). */
	public static void runTask(ConfigurableDatabase cdb, DatabaseTask task) {
		updateApplicationSettings(cdb, task);
	}

	/** Runs the reader on the project's database with the application database beside it. */
	public static void runTask(DatabaseOperation dbOperation, ProjectDatabase2 context, ProjectDbReaderTask r) {
		readProjectDataWithContext(dbOperation, context, r);
	}

	/** Runs the task on the given database (as updateDatabaseStatic). */
	public static void execute(DatabaseOperation dbOperation, DatabaseTask task) {
		updateDatabaseStatic(dbOperation, task);
	}

	/** Runs the reader on the given database (as readProjectData). */
	public static void execute(DatabaseOperation dbOperation, ProjectDbReaderTask r) {
		readProjectData(dbOperation, r);
	}

	public final static void readProjectDataWithContext(
			DatabaseOperation dbOperation, ProjectDatabase2 pr,
			ProjectDbReaderTask r) {
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST,
					"UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			projectManager.runDbReader(null, dbOperation, pr, r);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				readProjectDataWithContext(dbOperation, pr, r);
			}
		}
	}

	public final static void readApplicationSettings(ConfigurableDatabase cdb,
			ProjectDbReaderTask r) {
		SettingsProvider errorHandler = cdb.getErrorHandler();
		try {
			if (errorHandler == null) {
				if (checkDatabaseAvailable(false)) {
					return;
				}
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST,
					"UpdateDatabase Current Thread name: " + Thread.currentThread().getName());
			projectManager.runDbReader(null, null, cdb, r);
		} catch (ConfigurationException e) {
			if (errorHandler != null) {
				errorHandler.setError(e);
				errorHandler.reportError("Failed reading the application settings: ");
			} else {
				setConfigurationError(e);
			}
		} catch (LockException e) {
			if (handleSecondLockError(e) == JOptionPane.YES_OPTION) {
				readApplicationSettings(cdb, r);
			}
		}
	}

	/**
	 * Refreshes the data of a report.
	 *
	 * @param reportId
	 *            report id
	 * @param databases
	 *            databases that have to be refreshed
	 */
	public final void refreshReport(Integer reportId, DelegatingDatabase[] databases) {
		// Only configuration errors are handled here. A blocked guard or a failed check returns
		// before the report is queued.
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
		} catch (ConfigurationException e) {
			setConfigurationError(e);
			return;
		}
		AbstractApplication.Log(java.util.logging.Level.FINEST,
				"RefreshReport Current Thread name: " + Thread.currentThread().getName());
		projectManager.runReport(getDatabaseConnection().getObservable(), getDatabase()
				.getDatabaseOperation(), AbstractApplication.GetApplicationStorage().getDatabase(), reportId,
				databases);
	}

	/**
	 * Generates a report.
	 *
	 * @param report
	 *            object to be generated
	 */
	public final void generateReport(PrintableReport report) {
		try {
			// Queued like refreshReport. A recorded error only stops the report from being queued.
			if (checkDatabaseAvailable(true)) {
				return;
			}
		} catch (ConfigurationException e) {
			setConfigurationError(e);
			return;
		}
		AbstractApplication.Log(java.util.logging.Level.FINEST,
				"GenerateReport Current Thread name: " + Thread.currentThread().getName());
		projectManager.runPrintableReport(getDatabaseConnection().getObservable(),
				getDatabase().getDatabaseOperation(), AbstractApplication
						.GetApplicationStorage().getDatabase(), report);
	}

	public final void readDatabasesRetry(ProjectDbReaderTask r) {
		// Reads this project's database alone, without the application database.
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST,
					"ReadDatabases Current Thread name: " + Thread.currentThread().getName());
			projectManager.runDbReader(getDatabaseConnection().getObservable(), getDatabase()
					.getDatabaseOperation(), null, r);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				readDatabasesRetry(r);
			}
		}
	}

	public final void readDatabases(ProjectDbReaderTask r) {
		// Same as readDatabasesRetry, but the reader also gets the application database.
		try {
			if (checkDatabaseAvailable(true)) {
				return;
			}
			AbstractApplication.Log(java.util.logging.Level.FINEST,
					"ReadDatabases Current Thread name: " + Thread.currentThread().getName());
			projectManager.runDbReader(getDatabaseConnection().getObservable(), getDatabase()
					.getDatabaseOperation(), AbstractApplication.GetApplicationStorage().getDatabase(), r);
		} catch (ConfigurationException e) {
			setConfigurationError(e);
		} catch (LockException e) {
			if (handleLockError(e) == JOptionPane.YES_OPTION) {
				readDatabases(r);
			}
		}
	}

	public final synchronized void addProjectLoadListener(ProjectLoadListener l) {
		// Duplicates are checked by equals, so adding a registered listener again does nothing.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public final synchronized void removeProjectLoadListener(
			ProjectLoadListener l) {
		listeners.remove(l);
	}

	public void notifyProjectLoadListeners(final ProjectLoadEvent e) {
		// The listeners are the main window's views: a load run off the event thread (the
		// new-project wizard's) tells them on it and goes on once they have taken the event.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				// invokeAndWait throws InterruptedException or InvocationTargetException, which
				// are wrapped here as a RuntimeException.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						notifyProjectLoadListeners(e);
					}
				});
			} catch (Exception ex) {
				// a listener's failure fails the load, as it does on the event thread
				throw new RuntimeException(ex);
			}
			return;
		}
		AbstractApplication.Log(Level.FINE,
				"[Project] NotifyProjectLoadListeners of " + e);
		Object[] listeners2;
		// A copy taken under the lock lets listeners add or remove listeners while the event is
		// delivered.
		synchronized (this) {
			listeners2 = listeners.toArray();
		}
		for (int i = 0; i < listeners2.length; i++) {
			ProjectLoadListener listener = (ProjectLoadListener) listeners2[i];
			listener.projectLoaded(e);
		}
	}

	public boolean hasActiveWork() {
		return projectManager.isBusy();
	}

	public int getUnusedCount() {
		// For example, 8 total workers with 3 active gives 5.
		return projectManager.getTotalCount()
				- projectManager.getActiveCount();
	}

	public int getTotalCount() {
		return projectManager.getTotalCount();
	}

	public int getActiveCount() {
		return projectManager.getActiveCount();
	}

	public int getDeletedCount() {
		return projectManager.getDeletedCount();
	}

	public int getPendingCount() {
		return projectManager.getPendingCount();
	}

	public abstract JFrame getFrame();

	public abstract ProjectSettings2 getDatabase();

	public abstract DatabaseConnection getDatabaseConnection();

	public static void setRunningProjectNames(ArrayList runningProjectNames) {
		// The reference is stored as given, so later changes to the caller's list show in
		// isProjectInUse.
		AbstractProject.runningProjectNames = runningProjectNames;
	}

	public static ArrayList getRunningProjectNames() {
		return runningProjectNames;
	}

	public static boolean isUpdateRunning() {
		return updateRunning;
	}

	public static void setUpdateRunning(boolean b) {
		updateRunning = b;
	}

	public void onDatabaseClose() {
	}

	/**
	 * Opens the project databases, upgrading the schema while needed.
	 *
	 * @param projName
	 * @param prjDir
	 * @throws ConfigurationException
	 */
	public static void openProjectDatabase(String projName, String prjDir) throws ConfigurationException {
		// Opens both databases read-only to check the schema, runs an upgrade when one is needed,
		// and starts over so the next pass sees the upgraded files. The loop stops after a pass
		// that upgraded nothing. The finally block closes both databases, so nothing stays open
		// after return.
		ProjectSettings3 ps = null;
		ProjectDbFile rdb = null;
		boolean schemaUpgraded;
		try {
			do {
				// Each pass first closes what the previous pass opened.
				if (ps != null) {
					ps.close();
					ps = null;
				}
				if (rdb != null) {
					rdb.close();
					rdb = null;
				}
				ps = ProjectSettings3.open(prjDir, false);
				rdb = ProjectDbFile.open(projName, prjDir);
				try {
					ps.setProjectName(projName);
					// The project file gets its version from the settings database, and its
					// upgrade tool too, so both files are upgraded as one schema.
					rdb.setVersion(ps.getVersion());
					DbSchemaUpgradeTool schemaUpgradeTool = ps.getSchema()
							.getUpgradeTool();
					rdb.setUpgradeTool(schemaUpgradeTool);
					rdb.setWritable(false);
					if (schemaUpgradeTool != null
							&& schemaUpgradeTool.isUpgradeNeeded()) {
						// The upgrade runs through the shared file lock with no project database
						// or connection. It works in the application's "tmp" folder.
						schemaUpgraded = upgradeSchemaStatic(
								schemaUpgradeTool,
								projName,
								prjDir,
								AbstractApplication.GetApplicationFolder() + File.separator
								+ "tmp" + File.separator);
					} else {
						schemaUpgraded = false;
					}
				} catch (ConfigurationException e) {
					// An unsupported format of either file is logged and shown under
					// "prj.cannot.convert". Status 2 is shown with the "cannot.load.newer.prj.db"
					// message. In every case the exception goes on to the caller.
					if (ps.isFormatUnsupported() || rdb.isFormatUnsupported()) {
						AbstractApplication.Log(Level.INFO,
								Message.Arg(AbstractApplication.GetResourceBundle(),
										"Unsupported database file format.",
										e.getMessage()));
						if (AbstractApplication.ShowUI()) {
							JOptionPane.showMessageDialog(
									null,
									Message.Arg(AbstractApplication.GetResourceBundle(),
											"prj.cannot.convert",
											e.getMessage()), Message.Arg(
													AbstractApplication.GetResourceBundle(), "error"),
													JOptionPane.ERROR_MESSAGE);
						}

					} else if (e.GetStatus() == 2) {
						AbstractApplication.Log(Level.INFO,
								Message.Arg(AbstractApplication.GetResourceBundle(),
										"Unsupported project preferences database file format.",
										e.getMessage()));
						if (AbstractApplication.ShowUI()) {
							JOptionPane.showMessageDialog(
									null,
									Message.Arg(AbstractApplication.GetResourceBundle(),
											"cannot.load.newer.prj.db",
											projName), Message.Arg(
													AbstractApplication.GetResourceBundle(), "error"),
													JOptionPane.ERROR_MESSAGE);
						}
					}
					throw e;
				}
			} while (schemaUpgraded);
		} catch (ConfigurationException e) {
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (rdb != null) {
				rdb.close();
			}
		}

	}

	public abstract JButton getDefaultButton();

	public abstract Color getColorFor(String key, CachedDatabaseBase dbc);

	public abstract String getWorkspace();

	public abstract Website[] getWebsites(CachedDatabaseBase dbc);

	private String buildUrlHash(Website w, WebsiteURL url)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The key is the website's domain as WebUtils.GetDomain returns it, then '/', then the
		// lower-cased URL. For example, domain d and URL "Page.HTML" hash d + "/page.html".
		String key = WebUtils.GetDomain(w.GetDomain(), true);
		String address = url.GetURL().toLowerCase();
		return WebUtils.GetTrimmedURLHash(key + '/' + address);
	}

	/**
	 * The ids of stored analyses of one URL are the numeric names of the entries in a folder named
	 * after the URL's hash, under the analysis folder. Entries that do not parse as numbers are
	 * skipped. For example, entries "12", "7" and "tmp" give [12, 7], highest first.
	 */
	public ArrayList getUrlAnalysisIds(Website w, WebsiteURL url) {
		ArrayList temp = new ArrayList();
		// compute the hash for this url
		String hash = null;
		try {
			hash = buildUrlHash(w, url);
		} catch (NoSuchAlgorithmException e) {
			AbstractApplication.Log(java.util.logging.Level.SEVERE,
					"NoSuchAlgorithmException", e);
		} catch (UnsupportedEncodingException e) {
			AbstractApplication.Log(java.util.logging.Level.SEVERE,
					"UnsupportedEncodingException", e);
		}
		// look in the folder named after this hash for the analysis ids
		File folder = new File(getProjectsFolder(), hash);
		if (!folder.exists()) {
			// A missing folder gives an empty list, not null.
			return temp;
		} else {
			String[] paths = folder.list();
			for (int i = 0; i < paths.length; i++) {
				try {
					int id = Integer.valueOf(paths[i]).intValue();
					temp.add(new Integer(id));
				} catch (Throwable t) {
					continue;
				}
			}
		}
		// sort the ids in descending order
		Collections.sort(temp, Collections.reverseOrder());
		return temp;
	}

	/**
	 * Reads the stored analysis of one URL from folder <hash of originalURL>/<id>, analyzes it,
	 * and adds the page-rank row stored for that project and id. Any failure is logged and gives
	 * null.
	 */
	public AnalysisDisplayStructure loadUrlAnalysis(int prjId, int id, String originalURL, int patternsType, CachedDatabaseBase dbc) {
		try {
			File prjsFolder = new File(getProjectsFolder(), WebUtils.GetTrimmedURLHash(originalURL));
			if (!prjsFolder.exists()) {
				return null;
			}
			File urlAnalysisFolder = new File(prjsFolder, Integer.toString(id));
			if (!urlAnalysisFolder.exists()) {
				return null;
			}
			KeywordAnalyzerPatterns pa = new KeywordAnalyzerPatterns(
					urlAnalysisFolder, originalURL, prjId, patternsType,
					AbstractApplication.GetAnalyzerSettings(), messages);
			pa.analyze();
			ResultSet pageRank = new ResultSet();
			dbc.executeQuery(DatabaseQueries
					.selectPageRank(prjId, id), pageRank, new JulianDay(id), false);
			// -1, -1 and "N/A" are kept when no row exists. The columns are parsed in order, so a
			// row of "3", "x" and a third value gives prank 3, while drank stays -1 and dlagt
			// stays "N/A", because parsing stops at "x".
			int prank = -1, drank = -1;
			String dlagt = "N/A";
			if (pageRank.GetRows().size() > 0) {
				String[] rank = (String[]) pageRank.GetRows().get(0);
				try {
					prank = Integer.parseInt(rank[0]);
					drank = Integer.parseInt(rank[1]);
					dlagt = rank[2];
				} catch (Throwable t) {
				}
			}
			return new AnalysisDisplayStructure(pa.getSourceName(),
					pa.getTitle(), false, false,
					pa.getMetaKeywords(), pa
					.getMetaDescriptions(), pa.getHeadings(),
					pa.getBoldTexts(), prank, drank, dlagt,
					pa.getLinkTexts(), pa
					.getImageAlts(), pa.getComments(),
					pa.getWords(),
					this.resolveAnalysisEntries(pa.getKeywordEntries(), dbc), pa
					.getPhrases(),
					this.resolveAnalysisEntries(pa.getTitleEntries(), dbc), this.resolveAnalysisEntries(pa.getHeadingEntries(), dbc),
					this.resolveAnalysisEntries(pa.getLinkEntries(), dbc),
					this.resolveAnalysisEntries(pa.getAltEntries(), dbc), this.resolveAnalysisEntries(pa.getMetaEntries(), dbc),
					this.resolveAnalysisEntries(pa.getBodyEntries(), dbc));
		} catch (Throwable t) {
			AbstractApplication.Log(java.util.logging.Level.INFO,
					"Failed to retrieve the AnalysisDisplayStructure for the urlid="
					+ prjId, t);
			return null;
		}
	}

	public AnalysisDisplayStructure loadLocalFileAnalysis(File folder, int patternsType, CachedDatabaseBase dbc) {
		try {
			// A local file has no URL and no project (-1), so the rank values are fixed at -1, -1
			// and "N/A". The source is named by the folder's path.
			KeywordAnalyzerPatterns pa = new KeywordAnalyzerPatterns(folder,
					"", -1, patternsType,
					AbstractApplication.GetAnalyzerSettings(), messages);
			pa.analyze();
			return new AnalysisDisplayStructure(
					Message.Arg(AbstractApplication.GetResourceBundle(), "br.local.file",
							folder.getAbsolutePath()), pa.getTitle(), false,
							false, pa.getMetaKeywords(),
							pa.getMetaDescriptions(), pa.getHeadings(),
							pa.getBoldTexts(), -1, -1, "N/A",
							pa.getLinkTexts(),
							pa.getImageAlts(),
							pa.getComments(),
							pa.getWords(),
							this.resolveAnalysisEntries(pa.getKeywordEntries(), dbc), pa
							.getPhrases(),
							this.resolveAnalysisEntries(pa.getTitleEntries(), dbc), this.resolveAnalysisEntries(pa.getHeadingEntries(), dbc),
							this.resolveAnalysisEntries(pa.getLinkEntries(), dbc),
							this.resolveAnalysisEntries(pa.getAltEntries(), dbc), this.resolveAnalysisEntries(pa.getMetaEntries(), dbc),
							this.resolveAnalysisEntries(pa.getBodyEntries(), dbc));
		} catch (Throwable t) {
			AbstractApplication.Log(java.util.logging.Level.INFO,
					"Failed to retrieve the AnalysisDisplayStructure for local file "
					+ folder.getAbsolutePath(), t);
			return null;
		}
	}

	private ArrayList resolveAnalysisEntries(Collection c, CachedDatabaseBase dbc) {
		// A null collection gives an empty list. The new list holds the same entry objects, so the
		// colours set here also show through the source collection.
		ArrayList res = new ArrayList();
		if (c != null) {
			res.addAll(c);
		}
		Iterator it = res.iterator();
		while (it.hasNext()) {
			AnalysisEntry entry = (AnalysisEntry) it.next();
			entry.setColor(getColorFor(entry.getKeyword(), dbc));
		}
		return res;
	}

	public void saveKeywordReport(PageDownloader data) {
		// The save is queued through updateDatabaseRetrying, so it is dropped while a recorded
		// error blocks the database.
		updateDatabaseRetrying(new KeywordAnalysisSaver(data));
	}

	public abstract JButton getPrimaryButton();

	public static String getProjectsFolder() {
		return AbstractApplication.GetAnalysisFolder();
	}

	public void suspendUpdates() {
		this.updatesSuspended = true;
	}

	public void resumeUpdates() {
		this.updatesSuspended = false;
	}

	public boolean isUpdatesSuspended() {
		return this.updatesSuspended;
	}

	public abstract Action getAction(String id);

	public MailFolder getEmailClient() {
		// When the database is missing, loadEmailClient leaves the client null. This returns null,
		// and the next call tries again.
		if (this.emailClient == null) {
			loadEmailClient();
		}
		return this.emailClient;
	}

	public EmailAccount getEmailAccount() {
		return null;
	}

	public EmailAccount getDefaultEmailAccount() {
		return null;
	}

	public EmailAccount[] getEmailAccounts() {
		return null;
	}

	private void loadEmailClient() {
		// Do not try to access the database if the database is not available
		if (getDatabase() == null) {
			return;
		}

		// The account comes from the project's POP3 keys. The password is decrypted when stored
		// encrypted, and defaults are port 110, protocol 0 and no SSL.
		String hostName = this.getDatabase().getString("Email.POP3ProjectServer", "");
		String username = this.getDatabase().getString("Email.POP3ProjectUserName", "");
		String password = PasswordCipher.decryptOrPlain(this.getDatabase().getString("Email.POP3ProjectUserPass", ""));
		int port = this.getDatabase().getInt("Email.POP3ProjectPort",
				110);
		int protocol = this.getDatabase().getInt("Email.POP3ProjectProtocol", 0);
		boolean useSSL = this.getDatabase().getBoolean("Email.POP3ProjectSecure", false);
		this.emailClient = new MailFolder(hostName, username, password, port, 2, protocol, useSSL);

	}

	/** The mail client's polling follows the e-mail preferences of the program. */
	public boolean isAutoRetrieveEnabled() {
		// Reads the application-wide setting, defaulting to true. No project value is consulted.
		return AbstractApplication.GetApplicationStorage().getBoolean("Email.Check.For.New", true);
	}

	public boolean isRetrieveOnStartup() {
		return AbstractApplication.GetApplicationStorage().getBoolean("Email.check.mail.start", true);
	}

	/** Minutes between two retrievals. */
	public int getRetrieveInterval() {
		// Defaults to 5.
		return AbstractApplication.GetApplicationStorage().getInt("Email.Check.For.New.Minutes", 5);
	}

	public void resetEmailClient() {
		this.emailClient = null;
	}

	public boolean supportsEmail() {
		return false;
	}

	/**
	 * Whether the program runs under a registered licence, as the licence state says; it grants
	 * nothing. When it does not and showMessage is set, the user is told the feature is not
	 * available.
	 */
	public boolean checkRegistered(boolean showMessage) {
		boolean registered = com.evdevel.linkmanager.LicenseManager.isRegistered();
		if (!registered && showMessage)
			new com.evdevel.registration.FeatureNotAvailable(com.evdevel.linkmanager.LicenseManager.isFree()).ShowDialog();
		return registered;
	}

	public boolean isReadOnly() {
		return false;
	}

	public int getDefaultLimit() {
		return 5;
	}

	protected void applyDatabaseOption(boolean useRemote) throws ConfigurationException {
		// The choice follows the application's remote-access mode. useRemote is only passed on to
		// the chosen method.
		if (AbstractApplication.IsRemoteDatabaseAccess()) {
			applyRemoteOption(useRemote);
		} else {
			applyLocalOption(useRemote);
		}
	}

	public boolean upgradeDatabaseSchema(DbSchemaUpgradeTool dbUpgradeTool,
			String projName, String prjDir, String tempFolder) throws ConfigurationException {
		// Same as upgradeSchemaStatic, but passes this project's database and connection to the
		// locked upgrade.
		if (schemaUpgrader == null) {
			schemaUpgrader = new MigrateFileLock();
		}

		return schemaUpgrader.runUpgradeLocked(dbUpgradeTool, projName,
				prjDir, tempFolder, getDatabase(), getDatabaseConnection());
	}

	public static boolean upgradeSchemaStatic(DbSchemaUpgradeTool dbUpgradeTool,
			String projName, String prjDir, String tempFolder) throws ConfigurationException {
		if (schemaUpgrader == null) {
			schemaUpgrader = new MigrateFileLock();
		}

		return schemaUpgrader.runUpgradeLocked(dbUpgradeTool,
				projName, prjDir, tempFolder, null, null);
	}

	protected abstract void applyRemoteOption(boolean useRemote) throws ConfigurationException;

	protected abstract void applyLocalOption(boolean useRemote) throws ConfigurationException;

	public abstract String getProjectDatabaseName();

	public void removeData(String id, int registerCode, int n) {
		// Remote access hands the removal to the connection. A local project opens the database
		// file named by id under the base location, applies applyUserSettings with registerCode
		// and n, and closes the file afterwards, even after an error. Errors are only logged.
		if (AbstractApplication.IsRemoteDatabaseAccess()) {
			getDatabaseConnection().removeData(id, registerCode, n);
			return;
		}
		ProjectDbFile ddb = ProjectDbFile.open(getProjectName(), id,
				AbstractApplication.GetBaseLocation());
		try {
			ddb.connect();
			if (ddb.isOpen()) {
				applyUserSettings(ddb, registerCode, n);
			}
		} catch (Exception e) {
			AbstractApplication.Log(java.util.logging.Level.INFO, "Error removing data", e);

		} finally {
			if (ddb != null) {
				ddb.close();
			}
		}

	}

	public ProjectOperationFailed getProjectError() {
		// Needs a database, because getDatabase() is dereferenced without a check.
		return getDatabase().getDatabaseOperation().getLastError();
	}

	private static synchronized boolean checkDatabaseAvailable(
			boolean popupDialogBox) throws ConfigurationException {
		if (AbstractApplication.IsInServerMode()) {
			return false;
		}
		LockException error = (popupDialogBox ? lockError : secondLockError);
		if (configurationError != null || error != null) {
			return true;
		}
		// a local database must not be kept in the server data folder
		if (!AbstractApplication.IsRemoteDatabaseAccess()) {
			if (AbstractApplication.IsServerDataFolder(AbstractApplication
					.GetApplicationFolder())) {
				throw new ConfigurationException(null,
						6);
			}
		}

		return false;
	}

	/**
	 * Only the first configuration error is kept and handled; later ones are
	 * ignored until the errors are cleared.
	 *
	 * @param throwable
	 */
	public static void setConfigurationError(ConfigurationException throwable) {
		// Server mode and null are ignored. Only the first error is stored and triggers
		// handleConnectionFailure, so later errors are dropped until clearErrors or resetDatabases
		// clears the field.
		if (AbstractApplication.IsInServerMode()) {
			return;
		}
		if (throwable == null) {
			return;
		}
		synchronized (notifyLock) {
			if (configurationError == null) {
				configurationError = throwable;
				handleConnectionFailure();
			}
		}
	}

	static synchronized int handleLockError(LockException exception) {
		// Only the first lock error asks the user. Another lock error while one is pending gets
		// NO_OPTION at once. CANCEL exits the application, and YES clears the error so the
		// caller's retry can pass the guard. NO keeps the error, so every later guarded call with
		// popup set is skipped until the error is cleared.
		if (AbstractApplication.IsInServerMode()) {
			return JOptionPane.NO_OPTION;
		}
		if (exception == null) {
			return JOptionPane.NO_OPTION;
		}
		if (lockError == null) {
			lockError = exception;
		} else {
			return JOptionPane.NO_OPTION;
		}

		int ret = getLockResolution();
		if (ret == JOptionPane.CANCEL_OPTION) {
			AbstractApplication.Exit(0);
		}
		if (ret == JOptionPane.YES_OPTION) {
			lockError = null;
		}
		return ret;
	}

	static synchronized int handleSecondLockError(LockException exception) {
		// Same as handleLockError, but for secondLockError, the lock state of the
		// application-settings path.
		if (AbstractApplication.IsInServerMode()) {
			return JOptionPane.NO_OPTION;
		}
		if (exception == null) {
			return JOptionPane.NO_OPTION;
		}
		if (secondLockError == null) {
			secondLockError = exception;
		} else {
			return JOptionPane.NO_OPTION;
		}

		int ret = getLockResolution();
		if (ret == JOptionPane.CANCEL_OPTION) {
			AbstractApplication.Exit(0);
		}
		if (ret == JOptionPane.YES_OPTION) {
			secondLockError = null;
		}
		return ret;
	}

	/**
	 * On a connection or location error, releases the current project and
	 * reports the failure once.
	 */
	private static boolean handleConnectionFailure() {
		if (configurationError == null) {
			return false;
		}
		// statuses 4 and 5: server connection failures, 6: invalid local location
		if (databaseReady
				&& configurationError != null
				&& (configurationError.GetStatus() == 4
				|| configurationError.GetStatus() == 5 || configurationError
				.GetStatus() == 6)) {
			if (currentProject != null) {
				if (currentProject.isUpdatesSuspended()) {
					KeywordAnalyzerReport.cancelAnalysis();
				}
				if (currentProject.isLoaded()) {
					currentProject.releaseResources();
				}
			}
			// The report shows once, until resetDatabases sets the flag back to true. The resource
			// release above runs on every call.
			if (connectionFailureShown) {
				if (configurationError != null
						&& (configurationError.GetStatus() == 4 || configurationError
						.GetStatus() == 5)) {
					AbstractApplication.HandleServerConnectionFailed(false);
				} else if (configurationError != null
						&& configurationError.GetStatus() == 6) {
					AbstractApplication.HandleLocalConnectionFailed(false);
				}
				connectionFailureShown = false;
			}
			return true;
		}
		return true;
	}

	private static synchronized int getLockResolution() {
		// The application is asked only once databaseReady is true. Before that, NO_OPTION leaves
		// the lock error stored.
		if (lockError == null && secondLockError == null) {
			return JOptionPane.NO_OPTION;
		}
		if (databaseReady) {
			return AbstractApplication.HandleLockException();
		}
		return JOptionPane.NO_OPTION;
	}

	public static ConfigurationException getConfigurationError() {
		return configurationError;
	}

	public static void clearErrors() {
		// secondLockError and connectionFailureShown keep their values.
		configurationError = null;
		lockError = null;
	}

	public abstract AbstractReportTemplate createReportSettings(int rId, String repName, boolean isStandard, String reportDescr);

	/**
	 * read the report templates
	 * initialize and add the templates to project
	 */
	public static ArrayList buildReportTemplates(ApplicationStorage appStorage, AbstractProject prj) {
		// Returns null for a null project or a null template list, and also when the list is
		// empty. Each template is built by the subclass's createReportSettings, bound to the
		// application database and this project's operation, and given its stored settings by
		// project and template id.
		if (prj == null) {
			return null;
		}

		// initialize report templates
		Collection templates = appStorage.getProjectReportTemplates(prj.getProjectId());

		if (templates == null) {
			return null;
		}

		ArrayList res = null;
		for (Iterator it = templates.iterator(); it.hasNext();) {
			ReportUITemplate uiRt = (ReportUITemplate) it.next();

			AbstractReportTemplate rt = prj.createReportSettings(uiRt.GetId(), uiRt.GetName(),
					uiRt.IsGlobal(), uiRt.GetDescription());
			rt.init(appStorage.getDatabase(), prj.getDatabase().getDatabaseOperation(),
					prj.getProjectName(), prj.getProjectId());
			rt.setSettings(ProjectSettings2.getTemplateSettings(prj.getProjectId(), rt.getId()));
			if (res == null) {
				res = new ArrayList();
			}
			res.add(rt);
		}
		return res;
	}

	public String validateProjectName(String newName) {
		// Asks until the name is a valid file name. Cancelling the input dialog returns null, and
		// no ASCII check applies here, unlike validateProjectNameInteractive.
		while (!FileUtils.isValidFileName(newName)) {
			String emsg = Message.Arg(AbstractApplication.GetResourceBundle(), "illegal.project.name");
			JOptionPane.showMessageDialog(this.getFrame(), emsg,
					Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
					JOptionPane.WARNING_MESSAGE);
			newName = JOptionPane.showInputDialog(this.getFrame(),
					Message.Arg(AbstractApplication.GetResourceBundle(), "valid.projectname"));
			if (newName == null) {
				return null;
			}
		}
		return newName;
	}

	public static DeleteProjectStatus deleteProject(String prjName, ApplicationStorage applicationStorage) {

		// No dialog is shown for a null status or a full success. A partial delete shows the
		// connected clients when the status names any, and a plain failure message otherwise. The
		// status is returned in every case.
		DeleteProjectStatus status = applicationStorage.deleteProject(prjName);
		if (status == null || (status.IsProjectDbDeleted() && status.IsProjectDirDeleted())) {
			return status;
		}

		String s = status.GetConnectedClientsInfo();
		if (s != null) {
			JOptionPane.showMessageDialog(
					AbstractUserInterface.GetFrame(),
					Message.Arg(AbstractApplication.GetResourceBundle(), "delete.failed.prj.in.use",
							status.GetProjectDirectory(), s),
							Message.Arg(AbstractApplication.GetResourceBundle(), "error"),
							JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(
					AbstractUserInterface.GetFrame(),
					Message.Arg(AbstractApplication.GetResourceBundle(), "delete.failed",
							status.GetProjectDirectory()),
							Message.Arg(AbstractApplication.GetResourceBundle(), "error"),
							JOptionPane.ERROR_MESSAGE);
		}
		return status;
	}

	public abstract void reload();

	/** Exports the chart's data as CSV through the main window. */
	public boolean exportChart(com.evdevel.charts.ChartSpec spec) {
		return getUserInterface().exportCsv(getDatabase(), spec);
	}

	/** The project's report templates (AbstractReportTemplate). */
	public abstract ArrayList getReportTemplates();

	/** Opens the project of that name in place of the current one. */
	public abstract void openProject(String name, boolean stayOffline, boolean useCache);

	public void openProject(String name) {
		// Opens online and without the cache.
		openProject(name, false, false);
	}

	public abstract boolean isProxyEnabled(boolean doForce);

	/**
	 * Get the list of global proxy items.
	 */
	public Vector getProxyList() {
		// The list comes from the UI controller, not from application storage.
		return uiController.getProxyItems();
	}

	/**
	 * Get the global proxy with the provided index
	 *
	 * @param index
	 *            Index of the global proxy item to get
	 */
	public ToolPanelBase getProxyItem(int index) {
		return uiController.getProxyItem(index);
	}

	/** The view of that page index (a bookmark's report), or null. */
	/** The separator of exported CSV values, as CsvSeparatorDialog sets it: a tab, or the custom one. */
	public String getCsvDelimiter() {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		// A missing storage, or the tab flag (default on), gives a tab. Otherwise the stored
		// custom separator is used, defaulting to ",". For example, with the tab flag off and
		// nothing stored, the result is ",".
		if (storage == null || storage.getBoolean("MainReport.CSVSeparatorIsTab", true)) {
			return "\t";
		}
		return storage.getString("MainReport.CSVCustomSeparator", ",");
	}

	/** Registers a view of the project (in tab order; a view already known is not added again). */
	public void addToolPanel(ToolPanelBase panel) {
		uiController.addView(panel);
	}

	/**
	 * addListener, addReport, addChangeListener and registerChart all register the panel through
	 * addToolPanel.
	 */
	public void addListener(ToolPanelBase panel) {
		addToolPanel(panel);
	}

	public void addReport(ToolPanelBase panel) {
		addToolPanel(panel);
	}

	public void addChangeListener(ToolPanelBase panel) {
		addToolPanel(panel);
	}

	public void registerChart(ToolPanelBase panel) {
		addToolPanel(panel);
	}

	/** The button a report puts beside its view selector: the project's default (context help) button. */
	public JButton getOutputPanel() {
		return getDefaultButton();
	}

	/** The project holds no section view of its own, so a report gets no extra view. */
	public com.evdevel.ui.AbstractSectionPanel getCommonView() {
		return null;
	}

	/** The project holds no section views of its own: none to add to a report's views. */
	public Vector getOutputViews() {
		return new Vector();
	}

	/** The project holds no tool bar for a report's views; the view manager builds its own. */
	public javax.swing.JToolBar getToolBar() {
		return null;
	}

	public ToolPanelBase findToolPanel(int pageIndex) {
		// Returns the first registered view with that page index, in the controller's order, or
		// null.
		for (Iterator it = uiController.getViews().iterator(); it.hasNext();) {
			ToolPanelBase panel = (ToolPanelBase) it.next();
			if (panel.getPageIndex() == pageIndex)
				return panel;
		}
		return null;
	}

	public abstract void save();

	/**
	 * Get the list of proxy settings that are currently active for the
	 * current project
	 */
	public Vector getActiveProxySettings() {
		// When the proxy is disabled, the list holds only the application's default proxy
		// settings.
		if (!isProxyEnabled(false)) {
			Vector allProxies = new Vector();
			allProxies.add(AbstractApplication.GetDefaultProxySettings());
			return allProxies;
		}
		Vector ret = null;
		// proxy modes: 0 = global proxies, 1 = none, 2 = selected proxies and categories
		switch (this.getProxyMode()) {
			case 0:
				// Mode 0 gives the whole global list only when the application's UseProxy flag is
				// on, and null otherwise. Mode 1, or any other mode, also gives null.
				boolean useProxy = AbstractApplication.GetApplicationStorage().getBoolean(
						"UseProxy",
						false);
				if (useProxy) {
					ret = AbstractApplication.GetApplicationStorage().getProxySettings();
				} else {
					ret = null;
				}
				break;
			case 2: {
				ret = new Vector();
				Vector proxies = AbstractApplication.GetApplicationStorage().getProxySettings();
				Vector categories = AbstractApplication.GetApplicationStorage().getProxyCategories();
				// Get just the selected matching proxies
				HashSet selectedProxyIds = this.getSelectedProxyIds();
				HashSet selectedCategories = getSelectedCategoryIds();
				// Selected proxies come first, in storage order, followed by every proxy of each
				// selected category. No duplicates are removed, so ids "3,5" plus a category
				// holding 5 and 8 give 3, 5, 5, 8.
				for (int i = 0; i < proxies.size(); i++) {
					ProxySettings set = (ProxySettings) proxies.get(i);
					if (selectedProxyIds.contains(Integer.toString(set.getId()))) {
						ret.add(set);
					}
				}
				for (int i = 0; i < categories.size(); i++) {
					ProxiesCategory cat = (ProxiesCategory) categories.get(i);
					if (selectedCategories.contains(Integer.toString(cat.getId()))) {
						ArrayList list = cat.getProxies();
						for (int k = 0; k < list.size(); k++) {
							ProxySettings set = (ProxySettings) list.get(k);
							ret.add(set);
						}
					}
				}
			}
			break;
		}
		return ret;
	}

	/**
	 * Get the set of selected proxy IDs
	 */
	public HashSet getSelectedProxyIds() {
		HashSet ret = new HashSet();
		// Empty pieces are dropped, so "" gives an empty set and "3,,5" gives {"3","5"}.
		String[] ids = this.getDatabase().getString(
				AbstractProject.proxySelectedKey, "").split(",");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].length() > 0) {
					ret.add(ids[i]);
				}
			}
		}
		return ret;
	}

	/**
	 * Get the list of selected proxy IDs as integers
	 */
	public ArrayList getSelectedProxyIdList() {
		ArrayList ret = new ArrayList();
		// Same parse as getSelectedProxyIds, but each id becomes an Integer. A piece that is not a
		// number, " 3" for example, throws NumberFormatException.
		String[] ids = this.getDatabase().getString(
				AbstractProject.proxySelectedKey, "").split(",");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].length() > 0) {
					ret.add(Integer.valueOf(ids[i]));
				}
			}
		}
		return ret;
	}

	/** Set the selected proxy IDs */
	public void setSelectedProxyIds(HashSet hashSet) {
		// The ids are joined with commas in HashSet order, so the stored order is not fixed. An
		// empty set stores "", which reads back as no selection.
		StringBuffer ret = new StringBuffer();
		for (Iterator it = hashSet.iterator(); it.hasNext();) {
			ret.append((String) it.next());
			if (it.hasNext()) {
				ret.append(",");
			}
		}
		this.getDatabase().setString(
				AbstractProject.proxySelectedKey, ret.toString());
	}

	/**
	 * Set the selected proxy IDs from a list
	 */
	public void setSelectedProxyIdList(ArrayList ids) {
		// Keeps the list's order, and each element is written through its toString.
		StringBuffer ret = new StringBuffer();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			ret.append(it.next());
			if (it.hasNext()) {
				ret.append(",");
			}
		}
		this.getDatabase().setString(
				AbstractProject.proxySelectedKey, ret.toString());
	}

	/**
	 * Get the set of selected proxy category IDs
	 */

	public HashSet getSelectedCategoryIds() {
		HashSet ret = new HashSet();
		// Parsed the same way as getSelectedProxyIds, from the category key.
		String[] ids = this.getDatabase().getString(
				AbstractProject.proxyCategorySelectedKey, "").split(",");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].length() > 0) {
					ret.add(ids[i]);
				}
			}
		}
		return ret;
	}

	/**
	 * Get the list of selected proxy category IDs as integers
	 */
	public ArrayList getSelectedCategoryIdList() {
		ArrayList ret = new ArrayList();
		// Same as getSelectedProxyIdList, for category ids.
		String[] ids = this.getDatabase().getString(
				AbstractProject.proxyCategorySelectedKey, "").split(",");
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].length() > 0) {
					ret.add(Integer.valueOf(ids[i]));
				}
			}
		}
		return ret;
	}

	/** Set the selected proxy category IDs */
	public void setSelectedCategoryIds(HashSet hashSet) {
		// Joined like setSelectedProxyIds, with the same unfixed HashSet order.
		StringBuffer ret = new StringBuffer();
		for (Iterator it = hashSet.iterator(); it.hasNext();) {
			ret.append((String) it.next());
			if (it.hasNext()) {
				ret.append(",");
			}
		}
		this.getDatabase().setString(
				AbstractProject.proxyCategorySelectedKey, ret.toString());
	}

	/**
	 * Set the selected proxy category IDs from a list
	 */
	public void setSelectedCategoryIdList(ArrayList ids) {
		// Joined in list order, like setSelectedProxyIdList.
		StringBuffer ret = new StringBuffer();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			ret.append(it.next());
			if (it.hasNext()) {
				ret.append(",");
			}
		}
		this.getDatabase().setString(
				AbstractProject.proxyCategorySelectedKey, ret.toString());
	}

	/** Set the proxy use mode */
	public void setProxyMode(int type) {
		this.getDatabase().setInt(
				AbstractProject.proxyModeKey, type);
	}

	/** Get the proxy use mode */
	public int getProxyMode() {
		// Defaults to 0, the global proxies.
		return this.getDatabase().getInt(
				AbstractProject.proxyModeKey, 0);
	}

	public Vector getProxyCategories() {
		return uiController.getProxyCategories();
	}

	public abstract boolean isDirty();

	protected boolean hasProxyConfigured() {
		// Mode 1 means none. Mode 2 needs at least one selected proxy or category. Any other mode
		// uses the global set, which needs the application's UseProxy flag and a non-empty global
		// list.
		if (getProxyMode() == 1) {
			return false;
		}
		if (getProxyMode() == 2) {
			if ((getSelectedProxyIds() != null && getSelectedProxyIds().size() != 0)
					|| (getSelectedCategoryIds() != null && getSelectedCategoryIds().size() != 0)) {
				return true;
			} else {
				return false;
			}
		} else {// use global set
			boolean isDefaultProxyBeingUsed = AbstractApplication
					.GetApplicationStorage().getBoolean(
							"UseProxy",
							false);
			Vector userProxies = AbstractApplication.GetApplicationStorage()
					.getProxySettings();
			if (isDefaultProxyBeingUsed && userProxies != null
					&& userProxies.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static String getCurrentProjectName() {
		if (AbstractProject.currentProject != null) {
			return AbstractProject.currentProject.projectName;
		} else {
			return null;
		}
	}

	public static boolean hasChanges() {
		// Needs a current project, because a null currentProject throws NullPointerException here.
		return AbstractProject.currentProject.hasUnsavedChanges();
	}

	/**
	 * Called when a setting changes; does nothing by default.
	 */
	public void onSettingChanged(String key, boolean isOn) {

	}

	public static boolean checkTemplateNameConflict(ProjectResultSet prs,
			int id, String repTitle) {

		// The keys of the template set are group ids. A group with project information is named
		// after that project, and any other group counts as global. The template with the given id
		// is skipped, so it does not clash with itself. Names are compared ignoring case: renaming
		// template 4 to "weekly" while template 9 of project "Shop" is called "Weekly" shows the
		// message and returns true.
		ReportTemplatesResultSet available = AbstractApplication.GetApplicationStorage().getAllReportTemplates();
		if (available == null) {
			return false;
		}

		Set groupKeySet = available.GetKeys();

		for (Iterator grpIt = groupKeySet.iterator(); grpIt.hasNext();) {
			Integer grpKey = (Integer) grpIt.next();
			ProjectInformation grInfo = null;
			String grpName = null;
			grInfo = (ProjectInformation) prs.GetValue(grpKey);
			if (grInfo != null) {
				grpName = grInfo.GetProjectName();
			} else {
				grpName = Message.Arg(messages, "global.template");
			}
			Collection ungroupKeys = available.GetSecondaryKeys(grpKey);
			if (ungroupKeys == null) {
				continue;
			}

			for (Iterator prIt = ungroupKeys.iterator(); prIt.hasNext();) {
				Integer prId = (Integer) prIt.next();

				ReportUITemplate uiRt = (ReportUITemplate) available.GetValue(grpKey, prId);
				if (uiRt.GetId() == id) {
					continue;
				}
				if (uiRt.GetName().equalsIgnoreCase(repTitle)) {
					JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(messages, "global.name.exists", uiRt.GetName(), grpName));
					return true;
				}
			}
		}
		return false;
	}

	public abstract int[] getTemplateIds();

	public abstract Collection getReportsByProject(int projectId);

	public abstract boolean saveProjectData(String projName, Collection reports, Collection blackboardEntries,
			Collection serviceEntries, Hashtable websites, Collection emailSettings, boolean isImport);

	public abstract Hashtable getWebsiteMap();

	public abstract Collection getProjects();

	public static String validateProjectNameInteractive(String name) {
		// Combines the file-name check with an ASCII check. The user is asked again until both
		// pass, and cancelling returns null. The ASCII flag is recomputed for each new name.
		boolean notASCII = false;
		if (name != null) {
			for (int i = 0; i < name.length(); i++) {
				if (name.charAt(i) > 127) {
					notASCII = true;
					break;
				}
			}
		}
		while (!FileUtils.isValidFileName(name) || notASCII) {
			String emsg = Message.Arg(AbstractApplication.GetResourceBundle(),
					"illegal.project.name");
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
					emsg, Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
					JOptionPane.WARNING_MESSAGE);
			name = JOptionPane.showInputDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "valid.projectname"));
			if (name == null) {
				return null;
			}
			notASCII = false;
			for (int i = 0; i < name.length(); i++) {
				if (name.charAt(i) > 127) {
					notASCII = true;
					break;
				}
			}
		}
		return name;
	}

	public BookmarkStore getBookmarks() {
		if (this.bookmarks == null) {
			// Built once, with this project, and reused afterwards.
			this.bookmarks = new BookmarkStore(this);
		}
		return this.bookmarks;
	}

	public int getSelectionIndex() {
		// The index and panel come from the shared controller, so they reflect whichever project's
		// views it holds.
		return uiController.getSelectedIndex();
	}

	public ToolPanelBase getSelectedSettings() {
		return uiController.getSelectedPanel();
	}

	/**
	 * @param ids
	 */
	public void deleteByIds(final IntHashSet ids) {
		// Runs through updateDatabaseRetrying, so the delete is skipped while an error blocks the
		// database.
		this.updateDatabaseRetrying(new DatabaseTask() {
			@Override
			public void run() throws SQLite.Exception,
					ConfigurationException {
				executeUpdate(DatabaseQueries.deleteByIds(ids));
			}
		});
	}

	/**
	 * @param selected
	 */
	public void deleteRecords(final IntHashSet selected) {
		// Like deleteByIds, but with the query from DatabaseQueries.deleteRecords.
		this.updateDatabaseRetrying(new DatabaseTask() {
			@Override
			public void run() throws SQLite.Exception,
					ConfigurationException {
				executeUpdate(DatabaseQueries.deleteRecords(selected));
			}
		});
	}

	/**
	 * Saves the websites and URLs that have no id yet.
	 *
	 * @param websites
	 */
	public void saveWebsites(final Hashtable websites) {
		this.updateDatabaseRetrying(new DatabaseTask() {
			@Override
			public void run() throws SQLite.Exception,
					ConfigurationException {
				// Integer.MIN_VALUE marks a website or URL not saved yet. A new website gets the
				// last insert id before its URLs are inserted, so insertWebsiteURL receives the
				// website with its new id.
				for (Iterator it = websites.values().iterator(); it.hasNext();) {
					Website website = (Website) it.next();
					if (website.GetId() == Integer.MIN_VALUE) { // save new website
						executeUpdate(DatabaseQueries.insertWebsite(website));
						website.SetID(getLastInsertId());
					}
					ArrayList urls = website.GetURLs();
					for (int i = 0; i < urls.size(); i++) {
						WebsiteURL link = (WebsiteURL) urls.get(i);
						if (link.GetId() == Integer.MIN_VALUE) { // save new website url
							executeUpdate(DatabaseQueries.insertWebsiteURL(website, link));
						}
					}
				}
			}
		});
	}

	/**
	 * The reset and the insert run between "begin" and "commit", so the analysis for the
	 * downloader's mode and day is replaced in one transaction.
	 */
	static class KeywordAnalysisSaver extends DatabaseTask {

		private PageDownloader downloader;

		public KeywordAnalysisSaver(PageDownloader data) {
			this.downloader = data;
		}

		@Override
		public void run() throws SQLite.Exception {
			executeStatement("begin; ");
			executeStatement(DatabaseQueries.resetAnalysis(
					this.downloader.getMode(), this.downloader
					.getJulianDay()));
			executeStatement(DatabaseQueries.insertAnalysis(this.downloader));
			executeStatement("commit; ");
		}
	}
	public static class ProjectNameComparator implements Comparator {

		/**
		 * Set by the constructors and setAscending, and returned by getAscending.
		 */
		private boolean ascending;

		public ProjectNameComparator() {
			this(true);
		}

		public ProjectNameComparator(boolean asc) {
			ascending = asc;
		}

		public void setAscending(boolean asc) {
			ascending = asc;
		}

		public boolean getAscending() {
			return ascending;
		}

		/**
		 * Orders by project name, ignoring case, so "alpha" comes before "Beta".
		 */
		public int compare(Object o1, Object o2) {
			ProjectInformation pi1 = (ProjectInformation) o1;
			ProjectInformation pi2 = (ProjectInformation) o2;
			return pi1.GetProjectName().compareToIgnoreCase(pi2.GetProjectName());
		}
	}

}
