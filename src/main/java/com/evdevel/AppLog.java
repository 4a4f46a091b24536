/*
 * Holds the process-wide static state the applications share: the class whose user preferences
 * node stores the settings, the locale and a message bundle loaded on first use, the install and
 * data folders, one shared logger, and the start times of timed steps. Folder getters fall back in
 * order: the root path is the jar's folder, else the working directory; data paths use the folder
 * accepted by setDataFolder, else the user's home folder. The many one-line aliases all delegate
 * to getResourceBundle or log. try_ and byte_ are called in pairs with the same class name and
 * label, and byte_ turns each pair into a sample in AbstractApplication.timingSamples.
 */
package com.evdevel;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Base of the applications: the running instance, the class whose preferences node holds the
 * settings, the message bundle, the folders and the log.
 */
public abstract class AppLog {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String DATE_CLAUSE_SEPARATOR = ";;";
	public static final String bundleName = "com.evdevel.linkmanager.Application";

	protected static AppLog instance;
	/**
	 * Defaults to AppLog.class so the preferences work before setApplicationClass; since the node
	 * follows the class's package, setting a class of another package moves every setting to
	 * another node.
	 */
	protected static Class appClass = AppLog.class;
	protected static ResourceBundle messageBundle;
	protected static String applicationFolder;
	protected static Locale locale = Locale.getDefault();

	protected static Logger logger;
	/**
	 * Raw map from "className.label" to the start time (Long); every access synchronizes on the
	 * map itself.
	 */
	private static final Map timingStarts = new HashMap();

	public abstract String GetVersion();
	public abstract String GetPatchVersion();
	public abstract String GetApplicationVersion();
	public abstract int GetDatabaseVersion();

	// ///////////////////////// application class and preferences

	public static Class getAppClass() {
		return appClass;
	}

	public static Class getApplicationClass() {
		return appClass;
	}

	public static Class getPreferencesClass() {
		return appClass;
	}

	public static void setApplicationClass(Class cls) {
		appClass = cls;
	}

	public static Preferences getPreferences() {
		// The node is keyed by the package alone, so a class com.evdevel.linkmanager.X and any
		// other class of that package share the node /com/evdevel/linkmanager.
		return Preferences.userNodeForPackage(appClass);
	}

	public static Preferences GetPreferences() {
		return getPreferences();
	}

	/** Preferences of the data folder: the node of the application class. */
	public static Preferences getDataPrefs() {
		return getPreferences();
	}

	// ///////////////////////// messages

	public static Locale GetLocale() {
		return locale;
	}

	/** The application's message bundle, loaded once for the current locale. */
	public static ResourceBundle getResourceBundle() {
		// The locale is read only on the first call, so a later change of locale has no effect
		// until setResourceBundle replaces the cached bundle; the check is not synchronized.
		if (messageBundle == null)
			messageBundle = ResourceBundle.getBundle(bundleName, locale);
		return messageBundle;
	}

	public static void setResourceBundle(ResourceBundle bundle) {
		messageBundle = bundle;
	}

	public static ResourceBundle getResources() { return getResourceBundle(); }
	public static ResourceBundle GetResourceBundle() { return getResourceBundle(); }
	public static ResourceBundle GetResources() { return getResourceBundle(); }
	public static ResourceBundle ds() { return getResourceBundle(); }
	public static ResourceBundle getMessages() { return getResourceBundle(); }
	public static ResourceBundle GetLanguage() { return getResourceBundle(); }
	public static ResourceBundle getBundle() { return getResourceBundle(); }
	public static ResourceBundle GetStringBundle() { return getResourceBundle(); }
	public static ResourceBundle getStringBundle() { return getResourceBundle(); }
	public static ResourceBundle GetStringsBundle() { return getResourceBundle(); }
	public static ResourceBundle getDictionary() { return getResourceBundle(); }
	public static ResourceBundle GetMessageBundle() { return getResourceBundle(); }
	public static ResourceBundle getMessageBundle() { return getResourceBundle(); }
	public static ResourceBundle getInstance() { return getResourceBundle(); }
	public static ResourceBundle getDataSource() { return getResourceBundle(); }
	public static ResourceBundle getBaseResourceBundle() { return getResourceBundle(); }

	// ///////////////////////// folders

	/**
	 * The folder the program was installed in: the one holding the jar this class was loaded
	 * from. Null when the classes are loaded from a folder (run from an IDE or a build).
	 */
	public static String getInstallFolder() {
		try {
			// For classes loaded from a jar the location is the jar file itself, so
			// /opt/app/app.jar gives the install folder /opt/app.
			java.security.CodeSource cs = AppLog.class.getProtectionDomain().getCodeSource();
			if (cs == null || cs.getLocation() == null)
				return null;
			File f = new File(cs.getLocation().toURI());
			if (f.isDirectory())
				return null;
			return f.getParentFile().getPath();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getRootPath() {
		String folder = getInstallFolder();
		// new File("") resolves to the process's working directory.
		return folder == null ? new File("").getAbsolutePath() : folder;
	}

	public static String getApplicationPath() {
		return getRootPath();
	}

	public static String getUpdateFolder() {
		return getRootPath();
	}

	public static String getLibraryDirectory() {
		return getRootPath() + File.separator + "lib";
	}

	/** A relative folder name is taken under the user's home folder. */
	public static String resolveFolder(String folder) {
		File f = new File(folder);
		// A relative name such as "data" becomes <user.home>/data; an absolute one is kept as it
		// is.
		if (!f.isAbsolute())
			f = new File(System.getProperty("user.home"), folder);
		return f.getPath();
	}

	public static String getAppFolder() {
		return applicationFolder;
	}

	public static String getDataFolder() {
		return applicationFolder;
	}

	/** Sets the data folder, creating it; false when it cannot be made. */
	public static boolean setDataFolder(String folder) {
		// Null or blank input is rejected before applicationFolder is touched, so the previous
		// data folder stays in force.
		if (folder == null || folder.trim().length() == 0)
			return false;
		File f = new File(resolveFolder(folder.trim()));
		// A folder that cannot be created, or a path naming an existing plain file (checked next),
		// returns false and leaves the field unchanged.
		if (!f.exists() && !f.mkdirs())
			return false;
		if (!f.isDirectory())
			return false;
		applicationFolder = f.getPath();
		return true;
	}

	public static String getDataPath(String name) {
		// Before any data folder is set, resolveFolder(".") gives the home folder, so "x" maps to
		// <user.home>/./x.
		return (applicationFolder == null ? resolveFolder(".") : applicationFolder) + File.separator + name;
	}

	public static String GetAnalysisFolder() {
		return getDataPath("analysis");
	}

	public static File getTempDirectory() {
		// The folder is tmp under the data folder, else under the system temp folder; the result
		// of mkdirs is ignored, so the folder returned may not exist.
		File dir = new File(applicationFolder == null ? System.getProperty("java.io.tmpdir") : applicationFolder, "tmp");
		dir.mkdirs();
		return dir;
	}

	// ///////////////////////// log

	public static synchronized Logger getLogger() {
		// Synchronized so the field is assigned once across threads.
		if (logger == null)
			logger = Logger.getLogger("com.evdevel");
		return logger;
	}

	public static void addLogHandler(Handler handler) {
		getLogger().addHandler(handler);
	}

	public static void log(Level level, String message) {
		getLogger().log(level, message);
	}

	public static void log(Level level, String message, Throwable t) {
		getLogger().log(level, message, t);
	}

	public static void Log(Level level, String message) { log(level, message); }
	public static void Log(Level level, String message, Throwable t) { log(level, message, t); }
	public static void a(Level level, String message) { log(level, message); }
	public static void a(Level level, String message, Throwable t) { log(level, message, t); }
	public static void logMessage(Level level, String message) { log(level, message); }
	public static void logMessage(Level level, String message, Throwable t) { log(level, message, t); }
	public static void logException(Level level, String message, Throwable t) { log(level, message, t); }
	public static void logError(Level level, String message) { log(level, message); }
	public static void logError(Level level, String message, Throwable t) { log(level, message, t); }
	public static void logWithCause(Level level, String message, Throwable t) { log(level, message, t); }
	public static void logThrowable(Level level, String message, Throwable t) { log(level, message, t); }
	public static void logWarning(String message, Throwable t) { log(Level.WARNING, message, t); }

	/** Logs an error reported by a component, named by its source. */
	public static void reportError(String source, String message) {
		log(Level.WARNING, source + ": " + message);
	}

	/** Starts timing the step label of the named class (kept only while timing is enabled). */
	public static void try_(String className, String label) {
		// Each of try_ and byte_ checks the flag on its own, so turning timing on between the two
		// calls records a zero-length sample, and turning it off leaves the start entry behind.
		if (!AbstractApplication.timingEnabled)
			return;
		synchronized (timingStarts) {
			// Starting the same class and label again overwrites the earlier start time.
			timingStarts.put(className + "." + label, new Long(System.currentTimeMillis()));
		}
	}

	/** Ends timing the step label of the named class and records the sample. */
	public static void byte_(String className, String label) {
		if (!AbstractApplication.timingEnabled)
			return;
		Long start;
		synchronized (timingStarts) {
			// Removing the entry means each start is consumed by exactly one end.
			start = (Long) timingStarts.remove(className + "." + label);
		}
		long now = System.currentTimeMillis();
		// The samples list is guarded by its own lock, separate from timingStarts.
		synchronized (AbstractApplication.timingSamples) {
			// An end without a matching start uses now as its start, so the sample lasts 0 ms.
			AbstractApplication.timingSamples.add(new AbstractApplication.TimingEntry(className + "." + label,
					start == null ? now : start.longValue(), now));
		}
	}
}
