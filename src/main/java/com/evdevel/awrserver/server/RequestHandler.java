/*
 * Turns the requests of one client connection into calls on the shared ProjectManager and
 * ApplicationSettings, and into file work under the server's application folder. handleRequest
 * splits a text request into a command and its arguments, folding a second word into the command
 * for "begin", "end", "sql" and "open new", then hands them to dispatch. It also turns the
 * exceptions thrown below into error text. dispatch answers the commands that need no login,
 * rejects everything else until login has set userName, and then routes by command name. The
 * per-connection state (userName, projectName, readOnly) is set by login and open, read by later
 * commands and by runQuery, and dropped by close. File commands pass client-given names through
 * within, so the path has to resolve inside the backup, styles or restore folder.
 */
package com.evdevel.awrserver.server;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.DatabaseClient;
import com.evdevel.awrserver.ErrorMessages;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.application.ApplicationSettings;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.SQLCrossMonthQuery;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.awrserver.project.ProjectManager;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Answers the requests of one client connection. A request is a text command, "name arguments"
 * with the arguments separated by tabs, or a query object whose result set the answer carries.
 * Success is answered "OK" or with the asked object, failure with the text that
 * ErrorMessages.format builds ("Error &lt;code&gt;: ...").
 * The databases: "sql 1" runs on the application database, "sql 2" on the open project's
 * database, "sql 3" and "sql 4" on its month database.
 */
class RequestHandler
{
	/**
	 * The success answer; backupProject also sends it with the archive name appended.
	 */
	private static final String OK = "OK";

	/**
	 * Keys this connection in the client lists and locks that applicationSettings and dataManager
	 * keep, so every register, lock and release call passes it.
	 */
	private Integer threadId;
	private String welcomeMessage;
	private ProjectManager dataManager;
	private ApplicationSettings applicationSettings;
	private String hostAddress;

	/**
	 * Null until a successful login, and set back to null by logout; dispatch and runQuery refuse
	 * most work while it is null.
	 */
	private String userName;
	/**
	 * The project opened by "open" or "open new", or null; the project commands and the sql/query
	 * paths for databases other than 1 need it.
	 */
	private String projectName;
	/**
	 * Set from the "ro" flag of the last open; runSql then refuses writes to databases 2, 3 and 4,
	 * but not reads of the last inserted id.
	 */
	private boolean readOnly;

	RequestHandler(Integer threadId, String welcomeMessage, ProjectManager dataManager,
			ApplicationSettings applicationSettings, String hostAddress)
	{
		this.threadId = threadId;
		this.welcomeMessage = welcomeMessage;
		this.dataManager = dataManager;
		this.applicationSettings = applicationSettings;
		this.hostAddress = hostAddress;
	}

	/**
	 * A null request is the connection's start and is answered with the welcome message.
	 */
	Object handleRequest(String request)
	{
		if (request == null)
			return welcomeMessage;

		String command = request;
		String arguments = "";
		// Splits at the first space or tab, so "close" with no separator keeps empty arguments.
		int sep = indexOfSeparator(request);
		if (sep >= 0)
		{
			command = request.substring(0, sep);
			arguments = request.substring(sep + 1);
		}
		// two-word commands
		if (command.equals("begin") || command.equals("end") || command.equals("open") && arguments.startsWith("new ")
			|| command.equals("sql"))
		{
			// Worked example: "sql 2\tUPDATE t SET x=1" first gives command "sql" and arguments
			// "2\tUPDATE t SET x=1", then this step gives command "sql 2" and arguments "UPDATE t
			// SET x=1"; "open new P" becomes command "open new" with arguments "P", while "open P"
			// keeps command "open".
			int next = indexOfSeparator(arguments);
			command = command + ' ' + (next >= 0 ? arguments.substring(0, next) : arguments);
			arguments = next >= 0 ? arguments.substring(next + 1) : "";
		}

		// A lock failure is answered without logging; configuration, SQL and file failures are
		// logged at INFO with the folded command name and then answered with their error codes.
		try
		{
			return dispatch(command, arguments);
		}
		catch (LockException e)
		{
			return ErrorMessages.format(ErrorMessages.LOCK_FAILED, e.getMessage());
		}
		catch (ConfigurationException e)
		{
			ServerApplication.log(Level.INFO, "Request '" + command + "' failed: ", e);
			return ErrorMessages.format(ErrorMessages.OPEN_FAILED, e.getMessage());
		}
		catch (SQLite.Exception e)
		{
			ServerApplication.log(Level.INFO, "Request '" + command + "' failed: ", e);
			return ErrorMessages.format(ErrorMessages.SQL_FAILED, e.getMessage());
		}
		catch (IOException e)
		{
			ServerApplication.log(Level.INFO, "Request '" + command + "' failed: ", e);
			return ErrorMessages.format(ErrorMessages.FILE_FAILED, e.getMessage());
		}
	}

	/**
	 * Returns the earlier of the first space and the first tab, or -1 when there is neither; for
	 * "a\tb c" that is 1.
	 */
	private static int indexOfSeparator(String s)
	{
		int space = s.indexOf(' ');
		int tab = s.indexOf('\t');
		if (space < 0)
			return tab;
		if (tab < 0)
			return space;
		return Math.min(space, tab);
	}

	private Object dispatch(String command, String args)
		throws LockException, ConfigurationException, SQLite.Exception, IOException
	{
		// The -1 limit keeps trailing empty fields, so "x\t" gives ["x", ""]; an empty argument
		// string still gives one element, so a[0] always exists, while a[1] and a[2] exist only if
		// the client sent the tabs.
		String[] a = args.split("\t", -1);

		// Answered before the login check, so a client can end the session without logging in.
		if (command.equals("bye") || command.equals("Bye"))
			return "Bye";
		if (command.equals("login"))
			return login(a);
		// Only the login is dropped here: projectName and any locks stay as they are until close
		// or the matching end command.
		if (command.equals("logout"))
		{
			userName = null;
			applicationSettings.removeClient(threadId);
			return OK;
		}
		if (command.equals("changeUser"))
		{
			if (userName == null)
				return ErrorMessages.format(ErrorMessages.NOT_LOGGED_IN, null);
			// The whole argument text, tabs included, becomes the new user name, and the client is
			// registered again under the same thread id.
			userName = args;
			applicationSettings.addClient(threadId, userName);
			return OK;
		}

		// the application lock
		if (command.equals("begin app"))
			return lockAnswer(applicationSettings.acquireAppLock(threadId, args.equals("exclusive")));
		if (command.equals("end app"))
		{
			applicationSettings.releaseAppLock(threadId);
			return OK;
		}

		// Every command below this point requires a login; bye, login, logout, changeUser and the
		// application lock commands above do not.
		if (userName == null)
			return ErrorMessages.format(ErrorMessages.NOT_LOGGED_IN, null);

		// SQL sent as text
		if (command.startsWith("sql "))
			return runSql(command.substring(4), args);

		// the project
		if (command.equals("open") || command.equals("open new"))
			return openProject(a[0], command.equals("open new"), a.length > 1 && a[1].equals("ro"));
		// Answered the same for every project and client.
		if (command.equals("needsMigrate"))
			return "No";
		if (command.equals("close"))
		{
			if (projectName != null)
				dataManager.releaseClient(projectName, threadId);
			projectName = null;
			return OK;
		}
		// The lock is exclusive only when the argument is exactly "exclusive"; any other text asks
		// dataManager for a non-exclusive lock.
		if (command.equals("begin prj"))
		{
			if (projectName == null)
				return ErrorMessages.format(ErrorMessages.NO_PROJECT, null);
			return lockAnswer(dataManager.requestLock(threadId, projectName, args.equals("exclusive")));
		}
		if (command.equals("end prj"))
		{
			if (projectName != null)
				dataManager.releaseLock(threadId, projectName);
			return OK;
		}
		if (command.equals("getConnectedClients"))
		{
			ProjectOperationFailed clients = projectName == null ? null
				: dataManager.getOperationFailure(threadId, projectName);
			// When no project is open, or the manager has nothing to report, the answer is a
			// ProjectOperationFailed over an empty Vector rather than null.
			return clients != null ? clients : new ProjectOperationFailed(new Vector());
		}

		// the month databases
		if (command.equals("tryChangeMonth") || command.equals("openPreviousDatabase")
			|| command.equals("closePreviousDatabase"))
			return OK;
		// Both tab-separated arguments are parsed as integers and passed on with the open
		// project's name.
		if (command.equals("getDbNamesInInterval"))
			return dataManager.fetchRows(threadId, projectName, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
		if (command.equals("isCurrentDbName"))
			return dataManager.checkCondition(projectName, args);
		if (command.equals("removeDbData"))
		{
			// Takes three fields: a name in a[0] and two integers in a[1] and a[2].
			dataManager.setRangeValue(threadId, projectName, a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			return OK;
		}
		if (command.equals("removeDbFile"))
		{
			dataManager.setValue(threadId, projectName, args);
			return OK;
		}
		if (command.equals("deletePreviousDatabases"))
		{
			dataManager.resetProject(threadId, projectName);
			return OK;
		}

		// update and backup/restore locks
		if (command.equals("begin update"))
			return lockAnswer(projectName != null && dataManager.acquireUpdateLock(threadId, projectName));
		if (command.equals("end update"))
		{
			if (projectName != null)
				dataManager.releaseUpdateLock(threadId, projectName);
			return OK;
		}
		if (command.equals("isUpdating"))
		{
			// With no argument this lists the updating projects among the folders
			// listProjectFolders finds; with a project name it answers OK or NOT_UPDATING.
			if (args.length() == 0)
				return dataManager.listUpdatingProjects(threadId, listProjectFolders());
			return dataManager.isUpdating(threadId, args) ? OK : ErrorMessages.format(ErrorMessages.NOT_UPDATING, null);
		}
		if (command.equals("begin backuprestore"))
			return lockAnswer(dataManager.acquireBackupLock(threadId, args));
		if (command.equals("end backuprestore"))
		{
			dataManager.releaseBackupLock(threadId, args);
			return OK;
		}
		if (command.equals("isBackupRestoring"))
			return dataManager.isBackupRestoring(threadId, args) ? OK
				: ErrorMessages.format(ErrorMessages.NOT_BACKUP_RESTORING, null);

		// projects
		if (command.equals("listProjects") || command.equals("listAllProjects"))
			return listProjectFolders();
		if (command.equals("deleteProject"))
			return dataManager.deleteProject(threadId, args);
		// Both commands take the old name in a[0] and the new name in a[1]; the last argument is
		// true only for "duplicate".
		if (command.equals("rename") || command.equals("duplicate"))
			return dataManager.renameProject(threadId, a[0], a[1], command.equals("duplicate"));
		// The size is the byte total of every file below the folder; a folder that does not exist
		// gives 0.
		if (command.equals("getProjectSize"))
			return Long.valueOf(folderSize(projectFolder(args)));
		if (command.equals("isProjectInUse"))
		{
			Vector clients = dataManager.listOtherClients(threadId, args);
			// A null answer from the manager becomes an empty list.
			return clients == null ? new ArrayList() : new ArrayList(clients);
		}

		// backups
		if (command.equals("backupProject"))
			return backupProject(args);
		if (command.equals("listBackups"))
			return listFiles(backupFolder());
		// within resolves the path, so a name such as "../x" that leaves the backup folder throws
		// IOException, which handleRequest answers as FILE_FAILED.
		if (command.equals("getBackupFile"))
			return readFile(within(backupFolder(), new File(backupFolder(), args)));
		if (command.equals("restoreBackupToTemp"))
		{
			// Unpacks backup a[0] into tmp/restore/a[0]; restoreFolder("") is tmp/restore itself
			// and bounds the target.
			unzip(within(backupFolder(), new File(backupFolder(), a[0])), within(restoreFolder(""), restoreFolder(a[0])));
			return OK;
		}
		if (command.equals("tempProjectCanBeRestored"))
			return restoreFolder(args).isDirectory() ? OK : ErrorMessages.format(ErrorMessages.FILE_FAILED, args);
		// a[0] names the temp folder the backup was unpacked into, and a[1] names the project to
		// replace.
		if (command.equals("restoreProjectFromTemp"))
			return restoreProject(a[0], a[1]);
		if (command.equals("deleteTempRestoreFolder"))
		{
			deleteFolder(within(restoreFolder(""), restoreFolder(args)));
			return OK;
		}

		// styles and error reports
		if (command.equals("listStyles"))
			return listFiles(stylesFolder());
		if (command.equals("listStyleContent"))
			return listFiles(within(stylesFolder(), new File(stylesFolder(), args)));
		// a[0] is the file name and a[1] the style folder, giving styles/a[1]/a[0].
		if (command.equals("getFileContent"))
			return readFile(within(stylesFolder(), new File(new File(stylesFolder(), a[1]), a[0])));
		if (command.equals("updatestyles"))
			return OK;
		if (command.equals("createErrorReportZipFile"))
			return errorReport(args);

		// the server's licence is not set by clients
		if (command.equals("saveServerLicenseID") || command.equals("saveServerTrialLicense"))
			return ErrorMessages.format(ErrorMessages.REFUSED, null);

		ServerApplication.log(Level.INFO, "Unknown request from " + hostAddress + ": " + command);
		return ErrorMessages.format(ErrorMessages.UNKNOWN_COMMAND, command);
	}

	private static Object lockAnswer(boolean granted)
	{
		return granted ? OK : ErrorMessages.format(ErrorMessages.LOCK_FAILED, null);
	}

	/**
	 * "login &lt;dbVersion&gt;|&lt;appVersion&gt;\t&lt;user&gt;\t&lt;password&gt;\t&lt;clientId&gt;"; the
	 * password is the encoded one the user profiles keep.
	 */
	private Object login(String[] a)
	{
		// A login needs at least three fields; a fourth (the client id) may be present but is not
		// read here.
		if (a.length < 3)
			return ErrorMessages.format(ErrorMessages.INVALID_LOGIN, null);
		if (!ServerApplication.matchesVersion(a[0]))
			return ErrorMessages.format(ErrorMessages.INVALID_VERSION, null);
		UserProfile[] profiles = AbstractApplication.GetApplicationStorage().getUserProfiles();
		// The profiles are scanned in order and the first profile whose user name and encoded
		// password both match wins; a null profile array goes straight to the failed-login answer.
		for (int i = 0; profiles != null && i < profiles.length; i++)
		{
			if (profiles[i].GetUserName().equals(a[1]) && profiles[i].GetEncPassword().equals(a[2]))
			{
				AccessGroup group = AbstractApplication.GetAccessGroup(profiles[i].GetAccessGroupLevelId());
				userName = a[1];
				applicationSettings.addClient(threadId, userName);
				ServerApplication.log(Level.FINE, "User '" + userName + "' logged in from " + hostAddress);
				return new ServerAccessData(profiles[i], group, null);
			}
		}
		ServerApplication.log(Level.INFO, "Failed login of user '" + a[1] + "' from " + hostAddress);
		return ErrorMessages.format(ErrorMessages.INVALID_LOGIN, null);
	}

	/**
	 * Unless creating, the project folder must already hold the project database file. A different
	 * project that is already open is released before the new one is attached; reopening the same
	 * name skips the release. attachClient gets true only for writable opens.
	 */
	private Object openProject(String name, boolean create, boolean ro) throws ConfigurationException
	{
		if (!create && !new File(projectFolder(name), DatabaseClient.PROJECT_DB_FILE).exists())
			return ErrorMessages.format(ErrorMessages.OPEN_FAILED, name);
		if (projectName != null && !projectName.equals(name))
			dataManager.releaseClient(projectName, threadId);
		dataManager.attachClient(threadId, new ClientInfo(userName, hostAddress, name, ro), !ro);
		dataManager.addClientToProject(threadId, name);
		projectName = name;
		readOnly = ro;
		return OK;
	}

	/**
	 * database is the word folded into the command ("1", "2", ...). The SQL text "lastInsertedID"
	 * is a request for an id, not a statement; for example "sql 3\tlastInsertedID" answers with
	 * dataManager.getCount.
	 */
	private Object runSql(String database, String sql) throws SQLite.Exception, ConfigurationException
	{
		boolean lastId = sql.equals("lastInsertedID");
		if (database.equals("1"))
		{
			if (lastId)
				return new LastInsertedRowID(applicationSettings.getLastInsertedId());
			applicationSettings.execute(sql, null, null);
			return OK;
		}
		// Database 1 needs no open project; every other database number needs one.
		if (projectName == null)
			return ErrorMessages.format(ErrorMessages.NO_PROJECT, null);
		if (database.equals("2"))
		{
			if (lastId)
				return new LastInsertedRowID(dataManager.getRevision(projectName));
			if (readOnly)
				return ErrorMessages.format(ErrorMessages.REFUSED, null);
			dataManager.setProjectOption(projectName, sql);
			return OK;
		}
		// Reached for any database other than "1" and "2", which includes "3" and "4".
		if (lastId)
			return new LastInsertedRowID(dataManager.getCount(projectName));
		if (readOnly)
			return ErrorMessages.format(ErrorMessages.REFUSED, null);
		dataManager.setHidden(projectName, sql, false);
		return OK;
	}

	/**
	 * Runs a query object: "sql" a query on one database, "dateSql" a query over the month
	 * databases of a date range. The answer is the filled result set. A query's values
	 * (GetArgs) are bound to its parameters.
	 */
	Object runQuery(String kind, SQLQuery query)
	{
		// Checks the login before anything else. The result set carried by the query is the object
		// the calls below fill and that is returned as the answer.
		if (userName == null)
			return ErrorMessages.format(ErrorMessages.NOT_LOGGED_IN, null);
		AbstractResultSet results = query.GetResultSet();
		String sql = query.GetSqlSelect();
		try
		{
			if (kind.equals("dateSql"))
			{
				if (projectName == null)
					return ErrorMessages.format(ErrorMessages.NO_PROJECT, null);
				// The cast relies on the client sending only SQLCrossMonthQuery objects as
				// "dateSql". An end date of -1 becomes a null end day.
				SQLCrossMonthQuery q = (SQLCrossMonthQuery) query;
				JulianDay start = new JulianDay(q.GetStartDate());
				JulianDay end = q.GetEndDate() == -1 ? null : new JulianDay(q.GetEndDate());
				// RANGE goes to loadRange, FROM to loadDay and SINCE to storeDay. SPAN and any
				// other range type fall to storeRange with both days.
				switch (q.GetRangeType())
				{
					case SQLCrossMonthQuery.RANGE:
						dataManager.loadRange(projectName, sql, results, start, end);
						break;
					case SQLCrossMonthQuery.FROM:
						dataManager.loadDay(projectName, sql, results, start);
						break;
					case SQLCrossMonthQuery.SINCE:
						dataManager.storeDay(projectName, sql, results, start);
						break;
					default:
						dataManager.storeRange(projectName, sql, results, start, end);
				}
				return results;
			}
			// Database type 1 binds the query's values on the application database, whether or not
			// a project is open.
			if (query.GetDatabaseType() == 1)
			{
				applicationSettings.execute(sql, results, query.GetArgs());
				return results;
			}
			if (projectName == null)
				return ErrorMessages.format(ErrorMessages.NO_PROJECT, null);
			// With bound values, every project database goes through runBound, with the flag true
			// for every type except 2. Without values, type 2 is loaded through loadResultSet and
			// any other type through storeResultSet.
			if (query.GetArgs() != null)
				dataManager.runBound(projectName, query.GetDatabaseType() != 2, sql, results, query.GetArgs());
			else if (query.GetDatabaseType() == 2)
				dataManager.loadResultSet(projectName, sql, results);
			else
				dataManager.storeResultSet(projectName, sql, results, false);
			return results;
		}
		catch (SQLite.Exception e)
		{
			// Only SQL and configuration failures are caught here; they are logged with the SQL
			// text and answered as error text rather than a result set.
			ServerApplication.log(Level.INFO, "Query failed: " + sql + " : ", e);
			return ErrorMessages.format(ErrorMessages.SQL_FAILED, e.getMessage());
		}
		catch (ConfigurationException e)
		{
			ServerApplication.log(Level.INFO, "Query failed: " + sql + " : ", e);
			return ErrorMessages.format(ErrorMessages.OPEN_FAILED, e.getMessage());
		}
	}

	/**
	 * Leaves the open project when the connection ends.
	 */
	void close() throws ConfigurationException
	{
		// Releases the project under this connection's thread id, like the "close" command.
		if (projectName != null)
			dataManager.releaseClient(projectName, threadId);
		projectName = null;
	}

	// ---------------------------------------------------------------------------------------
	// files

	private static File dataFolder()
	{
		// Server folders under the application folder: data/<project>, backup, styles and
		// tmp/restore/<backup>.
		return new File(ServerApplication.GetApplicationFolder(), "data");
	}

	private static File projectFolder(String name)
	{
		return new File(dataFolder(), name);
	}

	private static File backupFolder()
	{
		return new File(ServerApplication.GetApplicationFolder(), "backup");
	}

	private static File stylesFolder()
	{
		return new File(ServerApplication.GetApplicationFolder(), "styles");
	}

	private static File restoreFolder(String backupName)
	{
		return new File(new File(new File(ServerApplication.GetApplicationFolder(), "tmp"), "restore"), backupName);
	}

	/** The file, if it is the folder or lies in it. */
	private static File within(File folder, File file) throws IOException
	{
		// Canonical paths resolve ".." and links before the test. Comparing against base plus the
		// separator keeps a sibling such as ".../backup2" from passing for ".../backup".
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(base + File.separator))
			throw new IOException(file.getName());
		return file;
	}

	/** The projects: the folders of the data folder that hold a project database. */
	private static ArrayList listProjectFolders()
	{
		// Only subfolders that hold the project database file count; a missing data folder gives
		// an empty list. The names are sorted.
		ArrayList names = new ArrayList();
		File[] files = dataFolder().listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (new File(files[i], DatabaseClient.PROJECT_DB_FILE).exists())
				names.add(files[i].getName());
		}
		java.util.Collections.sort(names);
		return names;
	}

	private static ArrayList listFiles(File folder)
	{
		// Names both files and subfolders, sorted; a folder that does not exist or cannot be
		// listed gives an empty list.
		String[] names = folder.list();
		if (names == null)
			return new ArrayList();
		Arrays.sort(names);
		return new ArrayList(Arrays.asList(names));
	}

	private static long folderSize(File folder)
	{
		long size = 0;
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			size += files[i].isDirectory() ? folderSize(files[i]) : files[i].length();
		return size;
	}

	private static Object readFile(File file) throws IOException
	{
		// A missing path or a folder is answered with error text, not an exception; the whole file
		// is held in memory.
		if (!file.isFile())
			return ErrorMessages.format(ErrorMessages.FILE_FAILED, file.getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try
		{
			copy(in, out);
		}
		finally
		{
			in.close();
		}
		return new FileContentResult(out.toByteArray());
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Copies until read returns -1 at end of stream. It closes neither stream, so callers
		// close them in their finally blocks.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}

	/** Zips the project folder into the backup folder as &lt;project&gt;_&lt;time&gt;.zip. */
	private Object backupProject(String name) throws IOException
	{
		// The archive is named from the project and the current time to the second, in the pattern
		// yyyyMMddHHmmss. Its entries all start with "<project>/", so it unpacks to a single top
		// folder, which restoreProject requires.
		File folder = projectFolder(name);
		if (!folder.isDirectory())
			return ErrorMessages.format(ErrorMessages.FILE_FAILED, name);
		backupFolder().mkdirs();
		File zip = new File(backupFolder(), name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try
		{
			zipFolder(folder, name + "/", out);
		}
		finally
		{
			out.close();
		}
		return OK + " " + zip.getName();
	}

	/**
	 * Recurses with the prefix extended by each folder name; an empty folder adds no entry.
	 */
	private static void zipFolder(File folder, String prefix, ZipOutputStream out) throws IOException
	{
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				zipFolder(files[i], prefix + files[i].getName() + "/", out);
				continue;
			}
			out.putNextEntry(new ZipEntry(prefix + files[i].getName()));
			InputStream in = new FileInputStream(files[i]);
			try
			{
				copy(in, out);
			}
			finally
			{
				in.close();
			}
			out.closeEntry();
		}
	}

	private static void unzip(File zip, File target) throws IOException
	{
		// The target is deleted and recreated first, so files from an earlier unpack into the same
		// folder do not remain.
		deleteFolder(target);
		target.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File file = new File(target, entry.getName());
				// Entries whose resolved path does not start with the target's path are skipped
				// rather than written.
				if (!file.getCanonicalPath().startsWith(target.getCanonicalPath()))
					continue;
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Creates the parent folders, because an archive may list a file without a
				// directory entry before it.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try
				{
					copy(in, out);
				}
				finally
				{
					out.close();
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Replaces the project's folder with the one project a restored backup holds. Refused while
	 * other clients work on the project.
	 */
	private Object restoreProject(String tempName, String openedName) throws IOException, ConfigurationException
	{
		// If other clients have the project, the answer is the text of their list, not an error
		// code. The unpacked folder must contain exactly one subfolder, the one a backup archive
		// holds.
		Vector clients = dataManager.listOtherClients(threadId, openedName);
		if (clients != null && clients.size() > 0)
			return clients.toString();
		File[] restored = restoreFolder(tempName).listFiles();
		if (restored == null || restored.length != 1 || !restored[0].isDirectory())
			return "Failed " + ErrorMessages.format(ErrorMessages.FILE_FAILED, tempName);
		File target = projectFolder(openedName);
		// The old project folder is deleted before the rename; if the rename fails, the answer
		// starts with "Failed".
		deleteFolder(target);
		if (!restored[0].renameTo(target))
			return "Failed " + ErrorMessages.format(ErrorMessages.FILE_FAILED, openedName);
		dataManager.closeProject(openedName);
		return OK;
	}

	/**
	 * Deletes depth first, because File.delete does not remove a folder that still has content;
	 * failed deletions are ignored.
	 */
	private static void deleteFolder(File folder)
	{
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
				deleteFolder(files[i]);
			else
				files[i].delete();
		}
		folder.delete();
	}

	/** Zips the server's log files into the tmp folder and answers with the archive. */
	private Object errorReport(String fileName) throws IOException
	{
		File tmp = new File(ServerApplication.GetApplicationFolder(), "tmp");
		tmp.mkdirs();
		// Only the last name part of the client's file name is used, so the archive always lands
		// in tmp.
		File zip = new File(tmp, new File(fileName).getName());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try
		{
			// Only ".log" files lying directly in the application folder are zipped, not those in
			// subfolders.
			File[] files = new File(ServerApplication.GetApplicationFolder()).listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (!files[i].isFile() || !files[i].getName().endsWith(".log"))
					continue;
				out.putNextEntry(new ZipEntry(files[i].getName()));
				InputStream in = new FileInputStream(files[i]);
				try
				{
					copy(in, out);
				}
				finally
				{
					in.close();
				}
				out.closeEntry();
			}
		}
		finally
		{
			out.close();
		}
		// The archive is read back into the answer and then deleted.
		Object content = readFile(zip);
		zip.delete();
		return content;
	}
}
