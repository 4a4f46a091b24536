package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ExternalStorage;
import com.evdevel.project.ProjectSettings3;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.linkmanager.searchengine.IWhois;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.EvaluateEnterpriseProDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SettingsProvider;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The desktop program: one instance, made by GetInstance. LinkManager.main sets the language,
 * calls Init with the arguments and, behind the licence check, start(), which opens the main
 * window. The static members are the program-wide settings the windows read and write.
 */
public class Application extends AbstractApplication {
	static {
		applicationType = TYPE_ALM;
		setApplicationClass(Application.class);
	}

	public static final String VERSION = "7.5";
	public static final String PATCH_VERSION = "";
	public static final int DATABASE_VERSION = 95;
	public static final String APPLICATION_JAR = "linkmanager.jar";

	/** Preference (user node of this package) holding the data folder. */
	public static final String dataFolderKey = "DataFolder7.5";
	public static final String defaultDataFolderName = "Link Manager Data";
	public static final String noUIArg = "-noui";

	public static final DateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final DateFormat DATE_FORMAT = dateFormat;

	private static final String readTimeoutKey = "ReadTimeout";
	private static final String connectionTimeoutKey = "ConnectionTimeout";
	private static final String rankColorModeKey = "RankColorBackground";
	private static final String[] rankColorKeys = { "RankColor10", "RankColor8", "RankColor6", "RankColor4" };
	private static final int[] rankColorDefaults = { 0x008000, 0x80C000, 0xFFC000, 0xFF6060 };
	private static final String qualityRatioKey = "ReferrerQualityRationMethod";
	private static final String chartNotesKey = "DisplayChartNotes";
	private static final String maxWorkersKey = "MaxWorkersPerDomain";
	private static final String maxPagesKey = "MaxPagesAllowedFromDomain";
	private static final String ignoreNonWebKey = "IgnoreNonWebExtension";
	private static final String assumeNonWebKey = "AssumeNonWebLink";
	private static final String autoAddLinksKey = "AutomaticallyAddNewLinks";
	private static final String contactKeywordsKey = "ContactKeywords";
	private static final String globalReportsKey = "GlobalReportsPath";
	private static final String newProjectLocationKey = "NewProjectLocation";
	private static final String maxStep1Prefix = "MaxStep1UpdateDate.";
	private static final String maxStep2Prefix = "MaxStep2UpdateDate.";
	private static final String evaluationTypeKey = "EvaluationLicenseType";
	private static final String defaultContactKeywords = "contact\nabout\nimpressum\nsupport";
	public static final String kPurchaseURL = "http://www.vendor.example/purchase.html";

	private static SearchEngineRegistry2 searchEngineManager;
	private static SearchEngineRegistry whoisManager;
	private static String newProjectLocation;
	/** Writes the log to global.log in the data folder (global.log.0, global.log.1, ... and its lock file). */
	private static FileHandler logFileHandler;

	public static synchronized Application GetInstance() {
		if (instance == null)
			instance = new Application();
		return (Application) instance;
	}

	private Application() {
		super();
	}

	// ///////////////////////// language

	public static void setDefaultLocale(Locale l) {
		Locale.setDefault(l);
		locale = l;
	}

	/** Loads the message bundle for the current language. */
	public static void InitLanguage() {
		messageBundle = ResourceBundle.getBundle(bundleName, locale);
	}

	public static ResourceBundle getMessageSource() {
		return getResourceBundle();
	}

	public static ResourceBundle getStringResources() {
		return getResourceBundle();
	}

	// ///////////////////////// start

	/**
	 * Handles the arguments, finds the data folder and sets up the look and feel and the
	 * licence. False stops the start.
	 */
	public boolean Init(String[] args) {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (defaultLafArg.equalsIgnoreCase(args[i]))
					useDefaultLaf = true;
				else if (noUIArg.equalsIgnoreCase(args[i]))
					showUI = false;
				else if (SchedulerTemplate.executeAction.equals(args[i]) && i + 1 < args.length)
					scheduledTaskName = decodeTaskName(args[++i]);
			}
		}
		// New databases get their tables from these schemas (as the server sets them).
		com.evdevel.db.DatabaseConfig.setSchema(com.evdevel.linkmanager.db.schema.LinkDatabaseSchema.getInstance(DATABASE_VERSION));
		com.evdevel.project.ProjectSettings2.setSchema(com.evdevel.linkmanager.db.schema.DatabaseSchema.getInstance(DATABASE_VERSION, getResourceBundle()));
		ApplicationStorage.setSchema(com.evdevel.linkmanager.db.schema.LinkManagerSchema.getInstance(DATABASE_VERSION, getResourceBundle()));
		ensureFolderPreference(dataFolderKey, defaultDataFolderName);
		if (logFileHandler != null) {
			getLogger().removeHandler(logFileHandler);
			logFileHandler.close();
		}
		try {
			// append = true, as the server's log, so that the old file is not overwritten
			logFileHandler = new FileHandler(applicationFolder + File.separator + "global.log", 10 * 1024 * 1024, 10, true);
			logFileHandler.setFormatter(new SimpleFormatter());
			addLogHandler(logFileHandler);
		} catch (IOException e) {
			log(Level.INFO, "Cannot write the log file in " + applicationFolder, e);
		}
		newProjectLocation = getDataPrefs().get(newProjectLocationKey, applicationFolder);
		if (ShowUI())
			SetUIDefaults();
		connectToDataFolder(dataFolderKey);
		LicenseManager.initLicense();
		return true;
	}

	/** Opens the application storage afresh (the old one was closed). */
	public void InitApplicationStorage() {
		applicationStorage = null;
		ensureStorageOpen(true);
	}

	/** Opens the storage, the last project and the main window. */
	public void start() {
		ApplicationStorage storage = GetApplicationStorage(true);
		if (storage == null) {
			Exit(-3);
			return;
		}
		loadSettings(false, false);
		String lastProject = storage.getLastProjectName();
		// unnamed until openProject opens the last project (a project of that name counts as open)
		Project project = Project.getOrCreate(null);
		if (ShowUI())
			project.initUserInterface();
		else
			Splash.HideSplash();
		if (lastProject != null && lastProject.length() > 0)
			OpenOnEventThread(project, lastProject);
		new HourlyTimer().start();
		if (scheduledTaskName != null)
			RunScheduledTask(storage, scheduledTaskName);
		else if (!com.evdevel.util.SystemInfo.isWindows())
			ScheduleStoredTasks(storage);
	}

	/**
	 * Opens the project as a choice in the main window does: on the event thread, since the views
	 * change their tables as it opens while the shown window paints them. The caller waits.
	 */
	private static void OpenOnEventThread(final Project project, final String name) {
		Runnable open = new Runnable() {
			public void run() {
				project.openProject(name, false, true);
			}
		};
		if (!ShowUI() || SwingUtilities.isEventDispatchThread()) {
			open.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(open);
		} catch (Exception e) {
			log(Level.SEVERE, "Cannot open the project " + name, e);
		}
	}

	/**
	 * Without the Windows task scheduler, this program starts the stored scheduled tasks at their
	 * time (ReportSchedulerV1) while it runs.
	 */
	static void ScheduleStoredTasks(ApplicationStorage storage) {
		com.evdevel.resultset.HashtableResultSet tasks = storage.getHashtableResultSet();
		for (Iterator projects = new ArrayList(tasks.GetKeys()).iterator(); projects.hasNext();) {
			String projectId = (String) projects.next();
			for (Iterator types = new ArrayList(tasks.GetSecondaryKeys(projectId)).iterator(); types.hasNext();) {
				String type = (String) types.next();
				for (Iterator ids = tasks.GetValues(projectId, type).iterator(); ids.hasNext();) {
					int id = Integer.parseInt((String) ids.next());
					SchedulerTemplate task = LoadSchedulerTemplate(id, Integer.parseInt(projectId), storage.getProjectNameById(id),
							Integer.parseInt(type), true, storage);
					if (task instanceof com.evdevel.scheduler.ReportSchedulerV1)
						((com.evdevel.scheduler.ReportSchedulerV1) task).runScheduler();
				}
			}
		}
	}

	/** The scheduled task the arguments "execute name" ask to run, else null. */
	private static String scheduledTaskName;

	/** The update task whose update runs (RunScheduledTask): its reports follow that update (each of its list's). */
	private static SchedulerTemplate scheduledUpdate;

	/** The task name as the scheduler encoded it (SchedulerTemplate.getEncodedName). */
	static String decodeTaskName(String encoded) {
		try {
			return java.net.URLDecoder.decode(encoded.replace("\\%", "%"), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return encoded;
		}
	}

	/**
	 * Runs the scheduled task of that name: its project is opened and, for an update, updated
	 * with the steps stored in the task, as the update wizard starts them (its reports follow the
	 * update); the update of a project list updates its projects with those steps one after the
	 * other, as the update of multiple projects does; otherwise its reports are made.
	 */
	public static boolean RunScheduledTask(ApplicationStorage storage, String name) {
		int id = storage.getSchedulerId(name);
		int projectId = storage.getProjectId(name);
		updateSchedulerTemplate = LoadSchedulerTemplate(id, projectId, name, storage.getSchedulerGroup(name), true, storage);
		SchedulerTemplate task = updateSchedulerTemplate;
		if (task != null && SchedulerTemplate.updateListAction.equals(task.getActionName()) && storage.getProjectList(task.getProjectListId()) != null) {
			scheduledUpdate = task;
			((UserInterface) AbstractUserInterface.getInstance()).UpdateList(storage.getProjectList(task.getProjectListId()),
					new com.evdevel.linkmanager.ui.ViewFlags(task.isUpdateStep1(), task.isUpdateStep2(), task.isUpdateStep1OnlyLinksCount(),
							task.isUpdateStep2GetPR(), task.isUpdateStep3(), task.isIndexedPages()), task.getEffectiveMultiTimeGap());
			return true;
		}
		String projectName = storage.getProjects((com.evdevel.db.CachedDatabaseBase) null).GetProjectName(projectId);
		if (updateSchedulerTemplate == null || projectName == null) {
			log(Level.INFO, "Scheduled task " + name + " not found");
			return false;
		}
		Project project = Project.getOrCreate(projectName);
		OpenOnEventThread(project, projectName);
		if (SchedulerTemplate.updateAction.equals(task.getActionName())) {
			scheduledUpdate = task;
			Project.applyUpdateSettings(project, task.isUpdateStep1(), task.isUpdateStep2(), task.isUpdateStep2GetPR(),
					task.isUpdateStep3(), task.isUpdateStep1OnlyLinksCount(), task.isIndexedPages(), null);
			return true;
		}
		Collection reports = (Collection) storage.getProperties(id).get(Integer.valueOf(projectId));
		for (Iterator it = reports == null ? new ArrayList().iterator() : reports.iterator(); it.hasNext();) {
			AbstractReportTemplate template = project.getReport(((Integer) it.next()).intValue());
			if (template != null)
				project.runReport(template, false);
		}
		return true;
	}

	/** Reads the settings the program keeps in the application storage. */
	public static void loadSettings(boolean reloadStorage, boolean notify) {
		if (reloadStorage && applicationStorage != null) {
			applicationStorage.close();
			applicationStorage = null;
		}
		ApplicationStorage storage = GetApplicationStorage(true);
		if (storage == null)
			return;
		String value = storage.getString(globalReportsKey, null);
		if (value == null)
			storage.putString(globalReportsKey, GetApplicationFolder() + File.separator + "Reports");
		if (notify)
			log(Level.INFO, "Settings loaded from " + GetApplicationFolder());
	}

	/**
	 * Makes folder the data folder; with save it is kept in the preferences. False when the
	 * folder cannot be made.
	 */
	public static boolean SetApplicationFolder(String folder, boolean save) {
		if (!setDataFolder(folder))
			return false;
		if (save)
			getDataPrefs().put(dataFolderKey, applicationFolder);
		return true;
	}

	/** New projects go into the data folder. */
	public static void SetNewProjectLocation() {
		newProjectLocation = applicationFolder;
		getDataPrefs().put(newProjectLocationKey, newProjectLocation);
	}

	public static void SavePrefs() {
		if (applicationStorage != null)
			applicationStorage.saveSettings();
		try {
			getDataPrefs().flush();
		} catch (Exception e) {
			log(Level.INFO, "Cannot save the preferences", e);
		}
	}

	/** The licence is valid but its maintenance ended: tell the user once a day. */
	public static void ShowMaintanaceExpired(Application application) {
		if (!LicenseManager.isLicenseBeforeRelease())
			return;
		Preferences prefs = getDataPrefs();
		int today = new JulianDay().GetJulianDay();
		if (prefs.getInt("MaintenanceExpiredShown", 0) == today)
			return;
		prefs.putInt("MaintenanceExpiredShown", today);
		JOptionPane.showMessageDialog(null,
				Message.Arg(getResourceBundle(), "maintenance.expired", RegistrationDialog.GetMantenanceURL()),
				Message.Arg(getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
	}

	public static LinkManagerApplication GetStorage() {
		return (LinkManagerApplication) GetApplicationStorage();
	}

	// ///////////////////////// search engines and whois

	public static synchronized SearchEngineRegistry2 GetSearchEngineManager() {
		if (searchEngineManager == null)
			searchEngineManager = new SearchEngineRegistry2();
		return searchEngineManager;
	}

	public static synchronized SearchEngineRegistry GetWhoisManager() {
		if (whoisManager == null)
			whoisManager = new SearchEngineRegistry();
		return whoisManager;
	}

	/** Whois engines log through the application's log. */
	public static void SetWhoisLogger(IWhois whois) {
		whois.SetLogger(getLogger());
	}

	// ///////////////////////// settings

	private static int getInt(String key, int def) {
		ApplicationStorage s = GetApplicationStorage();
		return s == null ? getDataPrefs().getInt(key, def) : s.getInt(key, def);
	}

	private static void putInt(String key, int value) {
		ApplicationStorage s = GetApplicationStorage();
		if (s == null)
			getDataPrefs().putInt(key, value);
		else
			s.putInt(key, value);
	}

	private static boolean getBool(String key, boolean def) {
		ApplicationStorage s = GetApplicationStorage();
		return s == null ? getDataPrefs().getBoolean(key, def) : s.getBoolean(key, def);
	}

	private static void putBool(String key, boolean value) {
		ApplicationStorage s = GetApplicationStorage();
		if (s == null)
			getDataPrefs().putBoolean(key, value);
		else
			s.putBoolean(key, value);
	}

	private static String getStr(String key, String def) {
		ApplicationStorage s = GetApplicationStorage();
		return s == null ? getDataPrefs().get(key, def) : s.getString(key, def);
	}

	private static void putStr(String key, String value) {
		ApplicationStorage s = GetApplicationStorage();
		if (s == null)
			getDataPrefs().put(key, value);
		else
			s.putString(key, value);
	}

	public static int GetReadTimeout() {
		return getInt(readTimeoutKey, readTimeoutMs);
	}

	public static void SetReadTimeout(int ms) {
		putInt(readTimeoutKey, ms);
	}

	public static int GetConnectionTimeout() {
		return getInt(connectionTimeoutKey, connectTimeoutMs);
	}

	public static void SetConnectionTimeout(int ms) {
		putInt(connectionTimeoutKey, ms);
	}

	/** True: rank colours are cell backgrounds; false: they colour the text. */
	public static boolean GetRankColorMode() {
		return getBool(rankColorModeKey, false);
	}

	public static void SetRankColorMode(boolean background) {
		putBool(rankColorModeKey, background);
	}

	public static void SetPRColors(int rank10, int rank8, int rank6, int rank4) {
		int[] colors = { rank10, rank8, rank6, rank4 };
		for (int i = 0; i < colors.length; i++)
			putInt(rankColorKeys[i], colors[i] & 0xFFFFFF);
	}

	/** The colour of a rank: 9-10, 7-8, 5-6, and below 5. */
	public static Color GetColorForPR(int rank) {
		int index = rank >= 9 ? 0 : rank >= 7 ? 1 : rank >= 5 ? 2 : 3;
		return new Color(getInt(rankColorKeys[index], rankColorDefaults[index]));
	}

	/** Text colour readable on the rank colour: black on light colours, white on dark ones. */
	public static Color GetInvertedRankColor(int rank) {
		Color c = GetColorForPR(rank);
		int brightness = (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
		return brightness >= 128 ? Color.black : Color.white;
	}

	/** How referrer quality is computed: 1 from the page rank, 2 from the traffic rank. */
	public static int GetQualityRatio() {
		return getInt(qualityRatioKey, 1);
	}

	public static boolean DisplayChartNotes() {
		return getBool(chartNotesKey, true);
	}

	public static int GetMaxWorkersPerDomain() {
		return getInt(maxWorkersKey, 2);
	}

	public static void SetMaxWorkersPerDomain(int workers) {
		putInt(maxWorkersKey, workers);
	}

	public static int GetMaxPagesAllowedFromDomain() {
		return getInt(maxPagesKey, 10);
	}

	public static boolean GetIgnoreNonWebExtensions() {
		return getBool(ignoreNonWebKey, false);
	}

	public static void SetIgnoreNonWebExtensions(boolean set) {
		putBool(ignoreNonWebKey, set);
	}

	public static boolean GetAssumeNonWebLink() {
		return getBool(assumeNonWebKey, false);
	}

	public static void SetAssumeNonWebLink(boolean set) {
		putBool(assumeNonWebKey, set);
	}

	public static boolean GetAutomaticallyAddNewLinks() {
		return getBool(autoAddLinksKey, true);
	}

	public static void SetAutomaticallyAddNewLinks(boolean set) {
		putBool(autoAddLinksKey, set);
	}

	/** Words that mark a contact page link, one a line. */
	public static String[] GetContactKeywords() {
		String text = getStr(contactKeywordsKey, defaultContactKeywords);
		ArrayList words = new ArrayList();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].trim().length() > 0)
				words.add(lines[i].trim());
		return (String[]) words.toArray(new String[words.size()]);
	}

	public static void SetContactKeywords(String[] keywords) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keywords.length; i++) {
			if (keywords[i].trim().length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(keywords[i].trim());
		}
		putStr(contactKeywordsKey, sb.toString());
	}

	public static String GetGlobalReportsPath() {
		return getStr(globalReportsKey, GetApplicationFolder() + File.separator + "Reports");
	}

	public static void SetGlobalReportsPath(String path) {
		putStr(globalReportsKey, path);
	}

	public static String GetApplicationJarName() {
		return IsInIDEMode() ? null : APPLICATION_JAR;
	}

	public static String GetVersionWithPatch() {
		String patch = GetInstance().GetPatchVersion();
		return VERSION + (patch.length() > 0 ? " " + patch : "");
	}

	// ///////////////////////// last update dates per project

	public static int GetMaxStep1UpdateDate(String projectName) {
		return getInt(maxStep1Prefix + projectName, 0);
	}

	public static void SetMaxStep1UpdateDate(String projectName, int julianDay) {
		putInt(maxStep1Prefix + projectName, julianDay);
	}

	public static int GetMaxStep2UpdateDate(String projectName) {
		return getInt(maxStep2Prefix + projectName, 0);
	}

	public static void SetMaxStep2UpdateDate(String projectName, int julianDay) {
		putInt(maxStep2Prefix + projectName, julianDay);
	}

	public static void DeleteMaxUpdateDates(String projectName) {
		ApplicationStorage s = GetApplicationStorage();
		if (s != null) {
			s.removeSetting(maxStep1Prefix + projectName);
			s.removeSetting(maxStep2Prefix + projectName);
		} else {
			getDataPrefs().remove(maxStep1Prefix + projectName);
			getDataPrefs().remove(maxStep2Prefix + projectName);
		}
	}

	/** A renamed (or copied, when the source stays) project takes its update dates along. */
	public static void ReassignMaxUpdateDates(String oldName, String newName, boolean sourceDeleted) {
		SetMaxStep1UpdateDate(newName, GetMaxStep1UpdateDate(oldName));
		SetMaxStep2UpdateDate(newName, GetMaxStep2UpdateDate(oldName));
		if (sourceDeleted)
			DeleteMaxUpdateDates(oldName);
	}

	// ///////////////////////// projects

	/** Makes the project the wizard described and opens it. */
	public static void SetNewProject(String projectName, String website, Vector searchEngineIds, int updateMode,
			boolean firstProject, boolean cancellable) {
		Project project = Project.getOrCreate(projectName);
		project.addWebsite(projectName, website, searchEngineIds, updateMode, firstProject, true);
	}

	/**
	 * After an update, the project's trigger actions marked "run before" are applied, then the reports
	 * chosen for the project (GenerateAfterUpdate) are made; after a scheduled update, those its task
	 * chose (SelectReports: none, the selected ones, the project's). Each template reads the project
	 * again (runReport with visible), as the menu's reports do: its dates and targets were read when
	 * the project was opened, before the update.
	 */
	public static void GenerateAfterUpdate(Project project) {
		ApplicationStorage s = GetApplicationStorage();
		if (project == null || s == null)
			return;
		project.refreshLinks();
		Collection ids = s.getProjectReportIds(project.getProjectId());
		SchedulerTemplate task = scheduledUpdate;
		// the task of a project list holds for each project of the list, up to the list's end (EndScheduledListUpdate)
		if (task == null || !SchedulerTemplate.updateListAction.equals(task.getActionName()))
			scheduledUpdate = null;
		if (task != null && task.getReportGenerationType() != 2)
			ids = task.getReportGenerationType() == 0 ? null : (Collection) s.getProperties(task.getId()).get(Integer.valueOf(project.getProjectId()));
		if (ids == null)
			return;
		for (Iterator it = ids.iterator(); it.hasNext();) {
			AbstractReportTemplate template = project.getReport(Integer.parseInt(it.next().toString()));
			if (template != null)
				project.runReport(template, true);
		}
	}

	/** The update of a project list has ended (UserInterface.StopMultipleUpdate): its task chooses no later update's reports. */
	public static void EndScheduledListUpdate() {
		if (scheduledUpdate != null && SchedulerTemplate.updateListAction.equals(scheduledUpdate.getActionName()))
			scheduledUpdate = null;
	}

	/**
	 * A note dated after today is a reminder: the user is told it will show on its day. True when
	 * that was shown.
	 */
	public static boolean CheckNoteRemainderStatus(Project project, DateNote note) {
		if (note == null || !ShowUI())
			return false;
		if (note.getJulianDay() <= new JulianDay().GetJulianDay())
			return false;
		JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
				Message.Arg(getResourceBundle(), "note.reminder.set",
						GetDateFormatter().formatDate(note.getDate())),
				Message.Arg(getResourceBundle(), "notes.title"), JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	/** Shows the user's notes dated today as reminders. */
	public static void TryStartReminders(Project project) {
		if (!ShowUI() || project == null || GetStorage() == null)
			return;
		int today = new JulianDay().GetJulianDay();
		StringBuffer text = new StringBuffer();
		ArrayList notes = GetStorage().getUserNotes();
		for (int i = 0; i < notes.size(); i++) {
			DateNote note = (DateNote) notes.get(i);
			if (note.getJulianDay() == today)
				text.append(note.getMessage()).append('\n');
		}
		if (text.length() > 0)
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), text.toString(),
					Message.Arg(getResourceBundle(), "notes.title"), JOptionPane.INFORMATION_MESSAGE);
	}

	// ///////////////////////// licence and evaluation

	public void ShowEvaluationDialog(AbstractUserInterface ui) {
		new EvaluateEnterpriseProDialog("com/evdevel/ui/images/evaluation.png", this, ui).setVisible(true);
	}

	public int GetEvaluationLicenseType() {
		return getDataPrefs().getInt(evaluationTypeKey, EvaluateEnterpriseProDialog.kReset);
	}

	/** An evaluation of a higher edition is asked for at the licence server. */
	public void UpgradeLicense(int type, AbstractUserInterface ui) {
		getDataPrefs().putInt(evaluationTypeKey, type);
		int result = LicenseManager.requestLicense(LicenseManager.getUserName(), LicenseManager.getEmail(), type,
				GetDefaultProxySettings());
		if (result != LicenseManager.RESULT_OK) {
			getDataPrefs().putInt(evaluationTypeKey, EvaluateEnterpriseProDialog.kReset);
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
					Message.Arg(getResourceBundle(), "license.evaluation.failed", com.evdevel.BrowserHelper.getProductName()),
					Message.Arg(getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public void OpenPurchaseUrl() {
		GetBrowserOpener().openUrl(kPurchaseURL);
	}

	public boolean HasTrialLicense() {
		return LicenseManager.isTrial();
	}

	public boolean HasProfessionalLicense() {
		return LicenseManager.isProfessionalOrHigher();
	}

	public void StartServerRegistrationWizard() {
	}

	/** The server edition's licence is asked for at the licence server. */
	public int GetServerLicenseFromWebServer(String email) {
		return LicenseManager.requestLicense(LicenseManager.getUserName(), email, 1, GetDefaultProxySettings());
	}

	protected void checkProjectLimitImpl(boolean quitIfExceeded) {
		if (!LicenseManager.isFree())
			return;
		ApplicationStorage s = GetApplicationStorage();
		if (s == null)
			return;
		ArrayList projects = s.getProjectList();
		if (projects != null && projects.size() > getProjectsLimitImpl()) {
			if (ShowUI())
				JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
						Message.Arg(getResourceBundle(), "project.limit",
								Integer.toString(getProjectsLimitImpl()), Integer.toString(projects.size())),
						Message.Arg(getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
			if (quitIfExceeded)
				Exit(-8);
		}
	}

	protected int getProjectsLimitImpl() {
		return LicenseManager.isFree() ? LicenseManager.getFreeLimit() : -1;
	}

	// ///////////////////////// AppLog and AbstractApplication

	public String GetVersion() {
		return VERSION;
	}

	public String GetPatchVersion() {
		return PATCH_VERSION;
	}

	public String GetApplicationVersion() {
		return VERSION;
	}

	public int GetDatabaseVersion() {
		return DATABASE_VERSION;
	}

	public String GetGlobalReportsPath(String targetFolder) {
		return GetGlobalReportsPath() + File.separator + targetFolder;
	}

	protected AbstractReportTemplate createReportTemplateImpl(int licenseExchange) {
		return new ReportTemplate();
	}

	protected void runPeriodicChecks() {
		CheckNumberOfProjects(false);
	}

	protected Vector computeProjectDays(String form, ProjectSettings3 prjSettings) {
		return Project.readBackupDates(form, prjSettings);
	}

	protected ExternalStorage createExternalStorage(String resourceName) throws ConfigurationException {
		return ProjectInformationManager.getInstance(resourceName, (SettingsProvider) null);
	}

	protected boolean isServerInstance() {
		return false;
	}

	/** Opens the application storage in the data folder. */
	protected boolean ensureStorageOpen(boolean business) {
		try {
			applicationStorage = LinkManagerApplication.open(GetApplicationFolder(), false);
			return applicationStorage != null;
		} catch (ConfigurationException e) {
			log(Level.INFO, "Cannot open the application storage in " + GetApplicationFolder(), e);
			if (ShowUI())
				JOptionPane.showMessageDialog(null, e.getMessage(), Message.Arg(getResourceBundle(), "error"),
						JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	protected String getLockFileName() {
		return "linkmanager.lock";
	}

	protected void showTooManyUsersImpl(int users, boolean verify) {
		if (ShowUI())
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
					Message.Arg(getResourceBundle(), "too.many.users", Integer.toString(users)),
					Message.Arg(getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
	}

	protected void openUpdatePage(String url) {
		GetBrowserOpener().openUrl(url);
	}

	public void HideSplashScreen() {
		Splash.HideSplash();
	}

	/** The data folder changed: the storage is opened again there. */
	public void reloadDataSource(boolean check, boolean force) {
		if (!force && applicationStorage != null && !check)
			applicationStorage.saveSettings();
		CloseApplicationStorage();
		GetApplicationStorage(true);
		loadSettings(false, false);
	}

	public void ShowErrorReport(String errorReport) {
		log(Level.WARNING, errorReport);
		if (ShowUI())
			UserInterface.ShowErrorReport(Project.getCurrent(), (UserInterface) AbstractUserInterface.getInstance(), false);
	}

	public int GetInstanceProjectEstimatedWorkersStep1(int projectId) {
		return GetMaxWorkersPerDomain();
	}

	public int GetInstanceProjectEstimatedWorkersStep2(int projectId) {
		return GetMaxWorkersPerDomain();
	}

	protected String[] getEmailAndServerImpl() {
		// the user logger's mail: the SMTP server and the sender of the program's e-mail settings
		ApplicationStorage s = GetApplicationStorage();
		return new String[] { s.getString("Email.SMTPServer", ""), s.getString("Email.SMTPSender", "") };
	}

	public void StopProgress() {
		if (AbstractUserInterface.getInstance() != null)
			AbstractUserInterface.getInstance().StopProgress();
	}

	protected void notifyUpdateAvailable(String patchPath, boolean force) {
		if (ShowUI())
			UserInterface.ShowNewAppVersionMessageBox();
	}

	protected boolean isHistoryShown() {
		return true;
	}

	protected void updateRemainingImpl(ArrayList taskIds, String action) {
		log(Level.INFO, "Remaining updates " + action + ": " + taskIds);
	}
}
