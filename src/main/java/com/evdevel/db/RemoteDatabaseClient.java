/*
 * Client for a command protocol with the application server. Each operation sends one command
 * string, or an SQLQuery object for SQL with a result set, through getConnection().send, and
 * judges success by the reply's type or an "OK" reply. Login goes through getServerAccess, which
 * connects, sends the login command and keeps the returned ServerAccessData in a static cache.
 * refreshCache logs out and closes the connection, and close relies on it. When an operation
 * fails, an unexpected reply is logged with a generic server error message; a caught exception is
 * kept in a local and reported in the finally block, in most operations through reportConfigError
 * and reportError so that a SettingsProvider, when set, receives it.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.BrowserHelper;
import com.evdevel.ConfigurationException;
import com.evdevel.ConnectionResult;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressEventListener;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.SettingsProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * A ProjectDatabase2 whose data lives on the server: there is no local file, schema or lock file,
 * so the storage hooks here return null, false or nothing. isReadOnly reports true while
 * isReadOnly2 reports false. Instances come from getInstance, since the constructor is protected.
 */
public class RemoteDatabaseClient extends AbstractDatabase implements
		ProjectDatabase2 {

	// ----------------------------------------------------------------------------------------------------
	// Global variables

	private static String sqlPrefix = "sql 1\t";
	/**
	 * Text SQL is sent as sqlPrefix followed by the statement, so this request goes out as "sql
	 * 1", a tab and lastInsertedID; getLastInsertedId expects a LastInsertedRowID object back
	 * rather than an OK string.
	 */
	private static String lastInsertedIdQuery = sqlPrefix + "lastInsertedID";

	/**
	 * Static, so it is shared by all callers; getInstance replaces it on every call and
	 * resetInstance sets it to null.
	 */
	private static RemoteDatabaseClient instance;
	/**
	 * Error sink for most operations; while it is null, reportError logs the failure and shows the
	 * generic server error message instead. Set through setSettingsProvider.
	 */
	private SettingsProvider listener;

	/**
	 * Both flags are set only when the server answers begin app with a reply starting with OK, and
	 * cleared only on such a reply to end app; a failed request leaves them as they were.
	 */
	private boolean appLocked = false;
	private boolean exclusiveLock = false;

	/**
	 * Last ServerAccessData from a successful login. Static, so every instance made by getInstance
	 * shares it, and refreshCache does not reset it; getServerAccess returns it when the same user
	 * is already logged in.
	 */
	private static ServerAccessData cachedAccessData;

	/**
	 * Forwards only to the listener; without one it does nothing, and the caller's later
	 * reportError call is what logs the failure.
	 */
	private void reportConfigError(ConfigurationException e) {
		if (listener != null) {
			listener.onConfigurationError(e);
		}
	}

	/**
	 * Called from finally blocks with whatever was caught, so a null exception means the operation
	 * succeeded and it returns at once. A listener gets only errorText, without the exception
	 * message.
	 */
	private void reportError(Exception e, String errorText) {
		if (e == null) {
			return;
		}
		if (listener != null) {
			listener.onError(errorText);
		} else {
			// Example: errorText "Backup failed" with exception message "timed out" becomes
			// "Backup failed:timed out"; a null message leaves the text unchanged.
			errorText += e.getMessage() != null ? ":" + e.getMessage() : "";

			AbstractApplication.Log(getLogLevel(), errorText);
			AbstractApplication.DisplayServerErrorMessage("");
		}
	}

	// create connection
	public static ConnectionResult createConnection(String host, int port) {
		// Delegates entirely to RemoteConnections.openConnection with the given host and port and
		// returns its result as is.
		return RemoteConnections.openConnection(host, port);
	}

	/**
	 * @return an instance of remote database
	 */
	public static ProjectDatabase2 getInstance() throws ConfigurationException {
		// Every call builds a fresh client with available set to false and stores it, so two calls
		// return different objects; when one already exists its isAvailable, which returns true
		// here, is called first.
		if (instance == null) {
			instance = new RemoteDatabaseClient(false);
		} else {
			instance.isAvailable();
			instance = new RemoteDatabaseClient(false);
		}

		return instance;
	}

	/**
	 * Opens the inherited connection to the application server's configured host and port, after
	 * initConnection prepares it. getServerAccess and isProjectLocked call this before talking to
	 * the server.
	 */
	private void connect() throws ConfigurationException {
		initConnection();
		Exception ex = null;
		try {
			getConnection().open(
					AbstractApplication.GetApplicationServer(),
					AbstractApplication.GetApplicationServerPort());
		} catch (UnknownHostException e) {
			ex = e;
		} catch (SocketException e) {
			ex = e;
		} catch (IOException e) {
			ex = e;
		} catch (ConfigurationException e2) {
			ex = e2;
		} finally {
			// report a failed connection attempt
			if (ex != null) {
				// Each caught network or configuration failure becomes one ConfigurationException
				// with code 4 naming host and port, e.g. "... host h and port 9000 : refused".
				// Unchecked exceptions leave ex null, so they propagate unchanged.
				throw new ConfigurationException("Failed to connect to the AWR server host "
						+ getConnection().getHost()
						+ " and port "
						+ getConnection().getPort()
						+ " : " + ex.getMessage(),
						4);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Constructors

	protected RemoteDatabaseClient(boolean available)
			throws ConfigurationException {
		// available is passed straight to AbstractDatabase; getInstance always passes false.
		super(available);
	}

	/**
	 * Only clears the static reference; the old object's connection and flags are not touched
	 * here.
	 */
	protected void resetInstance() {
		instance = null;
	}

	/**
	 * Reports false unconditionally; the operations below check getConnection().isReady() instead.
	 */
	public boolean isOpen() {
		return false;
	}

	public boolean isAppLocked() {
		return appLocked;
	}

	public boolean isExclusiveLock() {
		return exclusiveLock;
	}

	/**
	 * Sends "begin app", or "begin app exclusive" when exclusive is set, and records the lock only
	 * on a reply starting with OK. Only ClassNotFoundException and LockException are caught and
	 * reported here; IOException and ConfigurationException from send reach the caller.
	 */
	public void beginAppLock(boolean exclusive)
			throws FileNotFoundException, IOException,
			ConfigurationException {
		// Without a ready connection nothing is sent and nothing is reported, so the lock flags
		// stay as they were.
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			String msg;
			msg = exclusive ? "begin app exclusive" : "begin app";

			Object result = getConnection().send(msg, true, this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				appLocked = true;
				exclusiveLock = exclusive;
			} else {
				result = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.acqlock")
						+ (result != null ? " : " + result : "");

				AbstractApplication.Log(getLogLevel(), result.toString());
				AbstractApplication.DisplayServerErrorMessage("");
			}

		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.acqlock")
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");
				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}
	}

	/**
	 * Mirror of beginAppLock: sends "end app" and clears both flags only on a reply starting with
	 * OK; IOException and ConfigurationException propagate to the caller.
	 */
	public void endAppLock() throws IOException, ConfigurationException {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send("end app", false, this);

			if (result instanceof String && ((String) result).startsWith("OK")) {
				appLocked = false;
				exclusiveLock = false;
			} else {
				result = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.rlslock")
						+ (result != null ? " : " + result : "");

				AbstractApplication.Log(getLogLevel(), result.toString());
				AbstractApplication.DisplayServerErrorMessage("");
			}
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.rlslock")
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");
				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}
	}

	/**
	 * connect runs first and sits outside the try, so a connection failure throws
	 * ConfigurationException before any check. The method returns false when not logged in, when
	 * user is the current profile's user name, or when the connection is not ready.
	 */
	public boolean isProjectLocked(String user) throws ConfigurationException {
		connect();
		if (!isLoggedIn()) {
			return false;
		}

		if (AbstractApplication.GetUserProfile() != null
				&& AbstractApplication.GetUserProfile().GetUserName()
						.equals(user)) {
			return false;
		}

		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			// Sends changeUser with the name and answers true only for an exact OK reply; any
			// other reply or a caught exception is logged, shown as a server error and yields
			// false.
			Object result = getConnection().send("changeUser " + user, false, this);
			if (result instanceof String) {
				if (((String) result).equals("OK")) {
					return true;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.changeuser", user)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(getLogLevel(), result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			ex = e;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.changeuser", user)
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");
				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}

		return false;
	}

	/**
	 * A repeat call with the logged-in user's name and encoded password is answered locally. Other
	 * credentials first log out through refreshCache, which closes the connection, and connect
	 * reopens it. Returns null when the connection is not ready, the reply is unrecognised or an
	 * exception was caught.
	 */
	public ServerAccessData getServerAccess(String user, String password)
			throws ConfigurationException {
		if (isLoggedIn()) {
			if (AbstractApplication.GetUserProfile() != null
					&& AbstractApplication.GetUserProfile().GetUserName()
							.equals(user)
					&& AbstractApplication.GetUserProfile().GetEncPassword()
							.equals(password)) {
				// password is compared with GetEncPassword, so it must be in that encoded form.
				// The cached object is preferred; otherwise one is built from the current profile
				// and access group with no message.
				if (cachedAccessData != null) {
					return cachedAccessData;
				}
				return new ServerAccessData(
						AbstractApplication.GetUserProfile(),
						AbstractApplication.GetUserAccessGroup(), null);
			}
			refreshCache();
		}

		connect();
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// Versions are joined by | and the fields by tabs, e.g. "login 12|3.1", a tab, "user",
			// a tab, "pw", a tab and the client id.
			Object result = getConnection().send(
					"login "
							+ AbstractApplication.GetClientDbVersion() + "|" +
                            AbstractApplication.GetAppVersion()
							+ '\t' + user + '\t' + password + '\t'
							+ BrowserHelper.getClientId(), true, null);
			if (result instanceof ServerAccessData) {
				// Only this branch marks the session logged in and fills the static cache.
				setLoggedIn(true);

				cachedAccessData = (ServerAccessData) result;
				return (ServerAccessData) result;
			}

			int connMsg = -1;

			// A string reply is mapped to a server error code. One without a recognisable code,
			// like a reply of any other type, returns null without logging.
			if (result instanceof String) {
				connMsg = RemoteConnections.getErrorCode(result);
				// no known error code in the response
				if (connMsg == -1) {
					return null;
				}

			} else {
				return null;
			}

			AbstractApplication.Log(getLogLevel(), Message.Arg(
					AbstractApplication.GetResources(),
					"remote.app.db.err.login", user)
					+ " : " + result);
			// Codes 40, 39, 41 and 13 skip the generic error message. 40, 39 and 41 come back as
			// message text below, while 13 is only logged and returns null. Any other code, such
			// as 5, shows the generic message and also returns null.
			if (connMsg != -1 && connMsg != 40
					&& connMsg != 39 && connMsg != 41
					&& connMsg != 13) {
				AbstractApplication.DisplayServerErrorMessage("");
			}

			// connMsg cannot be -1 here because that case returned above, so every failure that
			// reaches this point is logged a second time, this time without the " : " separator.
			if (connMsg != -1) {
				AbstractApplication.Log(getLogLevel(), Message.Arg(
						AbstractApplication.GetResources(),
						"remote.app.db.err.login", user) + result);
			}

			String fullErrorMessage = null;
			// For 40 the server's text is followed by a line from the
			// srv.err.invalidclientdbversion1 resource filled with the app version; 39 and 41 use
			// the server's text alone.
			if (connMsg == 40) {
				fullErrorMessage = com.evdevel.awrserver.ErrorMessages.getMessage(connMsg)
						+ '\n'
						+ Message.Arg(AbstractApplication.GetResources(),
								"srv.err.invalidclientdbversion1",
								AbstractApplication.GetAppVersion());
			} else if (connMsg == 39
					|| connMsg == 41) {
				fullErrorMessage = com.evdevel.awrserver.ErrorMessages.getMessage(connMsg);
			}

			if (fullErrorMessage != null) {
				// Profile and access group are null; updateOwner then sets the application's user
				// and access group to null.
				return new ServerAccessData(null, null, fullErrorMessage);
			}
			return null;
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			ex = e;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.login", user)
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");
				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}

		return null;
	}

	/**
	 * Logs the current user out. When the connection is already closed it only clears the
	 * logged-in flag; otherwise it sends logout and requires an exact OK reply.
	 */
	public void refreshCache() {
		if (!isLoggedIn()) {
			return;
		}

		if (!getConnection().isOpen()) {
			setLoggedIn(false);
			return;
		}

		Exception ex = null;
		try {
			// Because this check is inside the try, its early return still runs the finally block,
			// which closes the connection.
			if (!getConnection().isReady()) {
				return;
			}

			Object result = getConnection().send("logout", false, null);

			if (result instanceof String && ((String) result).equals("OK")) {
				return;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.logout")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(getLogLevel(), result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			ex = e;
		} finally {
			// The connection is closed on every path that passes the open check: the not-ready
			// return, the OK return, an error reply or an exception. A later server call therefore
			// needs connect again.
			getConnection().close();
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.logout")
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");
				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}
	}

	public boolean isAvailable() {
		return true;
	}

	/**
	 * Runs a statement on the text path: no result set and no args, so success is an exact OK
	 * reply.
	 */
	void executeSql(String sql) throws ConfigurationException {
		executeQuery(sql, null);
	}

	/**
	 * Without args the result set alone picks the path: null sends text, non-null sends a query
	 * object.
	 */
	void executeQuery(String sql, AbstractResultSet resultSet)
			throws ConfigurationException {
		executeQuery(sql, resultSet, null);
	}

	/**
	 * With args, the values of the SQL's parameters (%q and %Q) travel in the query object and the
	 * server binds them; a statement then gets an empty result set to send.
	 */
	void executeQuery(String sql, AbstractResultSet resultSet, String[] args)
			throws ConfigurationException {
		// Forcing a result set also changes the success test below, which then expects an
		// AbstractResultSet reply rather than an OK string.
		if (args != null && resultSet == null) {
			resultSet = new com.evdevel.resultset.ResultSet();
		}
		// Null or empty SQL and a connection that is not ready are both silent no-ops; neither is
		// logged nor reported.
		if (sql == null || sql.length() == 0) {
			return;
		}

		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			// With a result set, a query object of its own is sent (another thread may be reading at
			// the same time) and success is getting a result set back. Without one, the SQL goes as
			// a prefixed text command and success is an exact "OK".
			SQLQuery sqlQuery = new SQLQuery(1);
			if (resultSet != null) {
				sqlQuery.SetSqlSelect(sql);
				sqlQuery.SetResultSet(resultSet);
				sqlQuery.SetArgs(args);
			}

			Object result = resultSet != null ? getConnection().send(
					sqlQuery, this)
					: getConnection().send(sqlPrefix
                    + sql, false, this);

			// A result-set request answered with the text OK also counts as success, because the
			// second test does not check which path was taken.
			if (resultSet != null && result instanceof AbstractResultSet) {
				return;
			} else if (result instanceof String && ((String) result).equals("OK")) {
				return;
			}

			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.sql")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(getLogLevel(), result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.sql")
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");

				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}
	}

	/**
	 * The application database's SQL with its values as parameters (%q and %Q), run by the
	 * server; each row goes to rs.
	 */
	public void query(String sql, AbstractResultSet rs, String[] args) throws SQLite.Exception {
		// Only ConfigurationException is translated, keeping its message; the other failures are
		// already logged inside executeQuery and do not throw.
		try {
			executeQuery(sql, rs, args);
		} catch (ConfigurationException e) {
			throw new SQLite.Exception(e.getMessage());
		}
	}

	/**
	 * Passes no result set. With args, executeQuery supplies an empty one and sends a query
	 * object; without args the SQL goes as text and must be answered with OK.
	 */
	public void executeUpdate(String sql, String[] args) throws SQLite.Exception {
		query(sql, null, args);
	}

	/** The application database's SQL without parameters, run by the server. */
	public void query(String sql, AbstractResultSet rs) throws SQLite.Exception {
		query(sql, rs, null);
	}

	/**
	 * Returns the server's last inserted row id, or -1 when the connection is not ready, the reply
	 * is not a LastInsertedRowID or a protocol exception was caught. ConfigurationException from
	 * send propagates. Callers get the same -1 for each of these failures.
	 */
	int getLastInsertedId() throws ConfigurationException {
		if (!getConnection().isReady()) {
			return -1;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					lastInsertedIdQuery, false, this);
			if (result instanceof LastInsertedRowID) {
				return ((LastInsertedRowID) result).GetID();
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.lastinsertid")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(getLogLevel(), result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.lastinsertid")
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");

				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}

		return -1;
	}

	/**
	 * The server provides no change list here; callers always get null.
	 */
	public ArrayList listChanges(JulianDay from, JulianDay to) {
		return null;
	}

	public void setUpdateMode(boolean updateMode)
			throws ConfigurationException {
	}

	/**
	 * Fixed answers: online, not secure, and writable by isReadOnly2, while isReadOnly below
	 * reports true.
	 */
	public boolean isOnline() {
		return true;
	}

	public boolean isReadOnly2() {
		return false;
	}

	public boolean isSecure() {
		return false;
	}

	/**
	 * Logs in with the given credentials and installs the result as the application's user, access
	 * group and browser access data. A null result or an error-only ServerAccessData leaves user
	 * and access group null. A ConfigurationException goes to both listener callbacks, or is only
	 * logged when there is no listener.
	 */
	public void updateOwner(String userName, String userPassword) {
		ServerAccessData userInfo = null;
		try {
			userInfo = getServerAccess(userName, userPassword);
		} catch (ConfigurationException e) {
			reportConfigError(e);
			reportError(e, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.loadlastuser"));
		}

		AbstractApplication
				.SetUser(userInfo == null ? null : userInfo.GetUserProfile());
		AbstractApplication.SetUserAccessGroup(userInfo == null ? null
				: userInfo.GetAccessGroup());
		BrowserHelper.setServerAccessData(userInfo);
	}

	/**
	 * @return true if the database is read only;
	 */
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Asks the server to back up the given project.
	 * 
	 * @return true on successful operations
	 */
	public boolean saveProjectEntry(String baseName, String fullPath,
			ProgressEventListener listener, String password) {
		// As in most operations below, a connection that is not ready gives a neutral result
		// (false, null, -1 or nothing) without any report.
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			// Sends backupProject followed by baseName; success is a reply starting with OK.
			Object result = getConnection().send(
					"backupProject " + baseName, false, this);
			if (result instanceof String) {
				boolean success = ((String) result).startsWith("OK");
				if (success) {
					return true;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.backup", baseName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(getLogLevel(), result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			// A ConfigurationException reaches the listener twice: through onConfigurationError
			// here and through onError from reportError in the finally block. The same pattern
			// repeats in the operations below. On the other paths ex stays null, so reportError
			// returns at once.
			ex = e;
			reportConfigError(e);
		} finally {
			reportError(ex,
					Message.Arg(AbstractApplication.GetResources(),
							"remote.app.db.err.backup", baseName));
		}

		return false;
	}

	/**
	 * Asks the server for the list of backups.
	 * 
	 * @return the list returned by the server, or null on failure
	 */
	public ArrayList listVersions(String fileName) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send("listBackups",
					false, this);
			// The list is returned exactly as the server sent it, without checking its elements.
			if (result instanceof ArrayList) {
				return (ArrayList) result;
			}
			// This message appends the reply after ": " even when it is null, giving text that
			// ends in ": null".
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.listbackups")
					+ ": " + result;

			AbstractApplication.Log(getLogLevel(), result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.listbackups"));
		}

		return null;
	}

	/**
	 * Asks the server to restore a backup of the project into a temporary
	 * location.
	 * 
	 * @return true - operation was successful false - an error has occurred
	 */
	public boolean updateProjectEntry(String projectFile, String newPath,
			String version, int id) {
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			// Project file and version go tab-separated after restoreBackupToTemp; success is a
			// reply starting with OK.
			Object result = getConnection().send(
					"restoreBackupToTemp " + projectFile + '\t'
							+ version, false, this);
			if (result instanceof String) {
				boolean success = ((String) result).startsWith("OK");
				if (success) {
					return true;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.restoretotemp", projectFile)
					+ (result != null ? " : " + result : "");

			// Logged at SEVERE regardless of getLogLevel(), as in the project and style operations
			// that follow.
			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.restoretotemp", projectFile));
		}

		return false;
	}

	/**
	 * OK gives true. A reply starting with TooManyDays gives false with no log or message, while
	 * other replies and exceptions give false after reporting.
	 */
	public boolean checkProjectAccess(String projectName, int type) {
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"tempProjectCanBeRestored " + projectName, false,
					this);
			if (result instanceof String) {
				if (((String) result).startsWith("OK")) {
					return true;
				} else if (((String) result).startsWith("TooManyDays")) {
					return false;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.restoretempprj", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.restoretempprj", projectName));
		}

		return false;
	}

	/**
	 * Sends restoreProjectFromTemp with the temporary and opened project names tab-separated, and
	 * returns true on a reply starting with OK.
	 */
	public boolean grantProjectAccess(String tempProjectName,
			String openedProjectName, int type) {
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"restoreProjectFromTemp " + tempProjectName + '\t'
							+ openedProjectName, false, this);
			if (result instanceof String) {
				if (((String) result).startsWith("OK")) {
					return true;
				} else if (!((String) result).startsWith("Failed")) {
					// Any other text not starting with Failed is shown verbatim in a warning
					// dialog naming the opened project, and false is returned. For example, "in
					// use" produces the dialog, while "Failed: disk" falls through to the SEVERE
					// log and the generic message below.
					JOptionPane.showMessageDialog(AbstractUserInterface
							.GetFrame(), Message.Arg(AbstractApplication.GetResources(),
							"cannot.overwrite.project", openedProjectName,
							result), Message.Arg(AbstractApplication.GetResources(),
							"warning"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
			// Reached for replies starting with Failed and for non-string replies; the reply is
			// appended after ": ", null included.
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.restorefromtemp", openedProjectName,
					tempProjectName)
					+ ": " + result;

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.restorefromtemp", openedProjectName,
					tempProjectName));
		}

		return false;
	}

	/**
	 * Passes null instead of this as the third argument of send, as do listFiles, readFileContent,
	 * readProjectContent and setProjectLevel; failures are handled as in the project operations.
	 */
	public ArrayList listStyles() {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"listStyles", false, null);// send a job to the
												// server to return
			// such a list
			if (result instanceof ArrayList) {
				return (ArrayList) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.liststyles")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.liststyles"));
		}

		return null;
	}

	/**
	 * Sends listStyleContent with the style name; an ArrayList reply is returned as is, and
	 * anything else gives null after reporting.
	 */
	public ArrayList listFiles(String styleName) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// send a job to the server to return such a list
			Object result = getConnection().send(
					"listStyleContent " + styleName, false, null);
			if (result instanceof ArrayList) {
				return (ArrayList) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.getstylecontent", styleName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.getstylecontent", styleName));
		}

		return null;
	}

	/**
	 * File name and path go tab-separated after getFileContent, and the reply must be a
	 * FileContentResult; otherwise null is returned after reporting.
	 */
	public FileContentResult readFileContent(String fileName, String filePath) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// send a job to the server to return saved content of
			// the file
			Object result = getConnection().send(
					"getFileContent " + fileName + "\t" + filePath, false,
					null);
			if (result instanceof FileContentResult) {
				return (FileContentResult) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.getstyle", fileName, filePath)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.getstyle", fileName, filePath));
		}

		return null;
	}

	/**
	 * Fetches a backup file by name with getBackupFile; only a FileContentResult reply is
	 * returned.
	 */
	public FileContentResult readProjectContent(final String fileName) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// send a job to the server to return saved content of the file
			Object result = getConnection().send(
					"getBackupFile " + fileName, false, null);
			if (result instanceof FileContentResult) {
				return (FileContentResult) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.getfile", fileName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.getfile", fileName));
		}

		return null;
	}

	/**
	 * Sends deleteTempRestoreFolder followed by fileName and treats a reply starting with OK as
	 * success. Nothing is returned, so failures show only in the log, the server error message and
	 * the listener.
	 */
	public void setProjectLevel(String fileName, int level) {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			// ask the server to delete the temporary restore folder
			Object result = getConnection().send(
					"deleteTempRestoreFolder " + fileName, false, null);
			if (result instanceof String) {
				boolean success = ((String) result).startsWith("OK");
				if (success) {
					return;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.delrestorefld", fileName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.delrestorefld", fileName));
		}
	}

	/**
	 * Asks the server to build an error report archive for reportFile. An unexpected reply is
	 * logged at WARNING rather than SEVERE and null is returned.
	 */
	public FileContentResult readReportContent(String reportFile) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// ask the server to create an error report archive
			Object result = getConnection().send(
					"createErrorReportZipFile " + reportFile, false, this);
			if (result instanceof FileContentResult) {
				return (FileContentResult) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.errreport", reportFile)
					+ " : " + result;

			AbstractApplication.Log(Level.WARNING, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.errreport", reportFile));
		}

		return null;
	}

	public ArrayList listAllProjects(boolean all) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// all selects listAllProjects over listProjects; listProjects below passes false.
			Object result = getConnection().send(
					all ? "listAllProjects" : "listProjects", false, this);
			if (result instanceof ArrayList) {
				return (ArrayList) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.listprjnames")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.listprjnames"));
		}

		return null;
	}

	public ArrayList listProjects() {
		return listAllProjects(false);
	}

	/** The server deletes the project's files with the project. */
	public void removeProjectFiles(String projectName) {
		// The DeleteProjectStatus is dropped, so a failure here is visible only through
		// deleteProject's own reporting.
		deleteProject(projectName);
	}

	/**
	 * Only a DeleteProjectStatus reply is passed back, for the caller to interpret; null means not
	 * ready, an unexpected reply or a caught exception.
	 */
	public DeleteProjectStatus deleteProject(String fileName) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// send a job to the server to delete the project
			Object result = getConnection().send(
					"deleteProject " + fileName, false, this);
			if (result instanceof DeleteProjectStatus) {
				return (DeleteProjectStatus) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.delprj", fileName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.delprj", fileName));
		}
		return null;
	}

	/**
	 * duplicate selects the duplicate command over rename. Both send the old and new names
	 * tab-separated, e.g. "rename a", a tab, "b", and expect a RenameProjectStatus back.
	 */
	public RenameProjectStatus renameProject(String oldName, String newName,
			boolean duplicate) {
		if (!getConnection().isReady()) {
			return null;
		}
		Exception ex = null;
		try {
			Object result = getConnection().send((duplicate ? "duplicate" : "rename")
							+ ' ' + oldName + '\t' + newName, false, this);
			if (result instanceof RenameProjectStatus) {
				return (RenameProjectStatus) result;
			}

			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.renprj", oldName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.renprj", oldName));
		}
		return null;
	}

	/**
	 * The size must arrive as a Long; -1 stands for not ready, an unexpected reply or a caught
	 * exception.
	 */
	public final long getProjectSize(String projectName) {
		if (!getConnection().isReady()) {
			return -1;
		}

		Exception ex = null;
		try {
			// ask the server for the size of the project
			Object result = getConnection().send(
					"getProjectSize " + projectName, false, this);
			if (result instanceof Long) {
				return ((Long) result).longValue();
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.prjsize", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.prjsize", projectName));
		}

		return -1;
	}

	/**
	 * Requests the server's update lock with "begin update"; projectName appears only in the error
	 * text. IOException is not caught and propagates; every other failure is reported, and the
	 * method then returns normally.
	 */
	public final void beginUpdate(String projectName)
			throws FileNotFoundException, IOException {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send("begin update", true,
					this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				return;
			}

			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.acqupdlock", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.acqupdlock", projectName));
		}

	}

	/**
	 * Releases the update lock with "end update"; success is a reply starting with OK, and
	 * IOException propagates.
	 */
	public final void endUpdate(String projectName) throws IOException {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send("end update", false,
					this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				return;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.rlsupdlock", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.rlsupdlock", projectName));
		}

	}

	/**
	 * OK gives true, and false comes back only for error code 30. An unexpected reply or a caught
	 * exception falls through to true after reporting, while a connection that is not ready gives
	 * false. For example, a reply carrying code 12 is logged and the project is reported as
	 * updating.
	 */
	public final boolean isUpdating(String projectName) {
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"isUpdating " + projectName, false, this);
			if (result instanceof String) {
				if (((String) result).startsWith("OK")) {
					return true;
				} else if (RemoteConnections
						.getErrorCode(result) == 30) {
					return false;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.checkupdlock", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.checkupdlock", projectName));
		}

		return true;
	}

	/**
	 * Unlike "begin update", this lock request carries the project name; IOException propagates as
	 * there.
	 */
	public final void beginBackupRestore(String projectName)
			throws IOException, FileNotFoundException {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"begin backuprestore " + projectName, true, this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				return;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.acqbrlock", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.acqbrlock", projectName));
		}

	}

	/**
	 * Same scheme as isUpdating, with code 61 as the only server answer that gives false. Failures
	 * give true, and a connection that is not ready gives false.
	 */
	public final boolean isBackupRestoring(String projectName) {
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"isBackupRestoring " + projectName, false, this);
			if (result instanceof String) {
				if (((String) result).startsWith("OK")) {
					return true;
				} else if (RemoteConnections
						.getErrorCode(result) == 61) {
					return false;
				}
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.checkbrlock", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.checkbrlock", projectName));
		}

		return true;
	}

	/**
	 * Sends "end backuprestore" with the project name; success is a reply starting with OK, and
	 * IOException propagates.
	 */
	public final void endBackupRestore(String projectName) throws IOException {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"end backuprestore " + projectName, false, this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				return;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.rlsbrlock", projectName)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.rlsbrlock", projectName));
		}
	}

	/**
	 * Row counts are not fetched from the server; every table gives -1.
	 */
	public int countRows(String table) throws SQLite.Exception {
		return -1;
	}

	/**
	 * Sends updatestyles and returns true on a reply starting with OK; any other outcome, a
	 * connection that is not ready included, gives false.
	 */
	public boolean hasChanges() {
		if (!getConnection().isReady()) {
			return false;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send("updatestyles",
					false, this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				return true;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.updstyles")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.updstyles"));
		}

		return false;
	}

	/**
	 * Failures here bypass the SettingsProvider: ConfigurationException is caught with the others
	 * and logged at getLogLevel() with the generic server error message.
	 */
	public void saveServerLicenseId(String serverLicenseId) {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"saveServerLicenseID " + serverLicenseId, false,
					this);
			if (result instanceof String && ((String) result).startsWith("OK")) {
				return;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.setlicense", serverLicenseId)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			ex = e;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.setlicense", serverLicenseId)
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");

				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}
	}

	/**
	 * Sends saveServerTrialLicense followed by the argument. A ServerAccessData reply replaces the
	 * browser's access data and then refreshes the application storage, in that order. As in
	 * saveServerLicenseId, failures do not reach the listener.
	 */
	public void clearProjectLog(String emptyString) {
		if (!getConnection().isReady()) {
			return;
		}

		Exception ex = null;
		try {
			Object result = getConnection().send(
					"saveServerTrialLicense " + emptyString, false,
					this);
			if (result instanceof ServerAccessData) {
				BrowserHelper.setServerAccessData((ServerAccessData) result);
				AbstractApplication.GetApplicationStorage().refresh();
				return;
			}

			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.settriallicense", emptyString)
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			ex = e;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.settriallicense", emptyString)
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");

				AbstractApplication.Log(getLogLevel(), errorText);
				AbstractApplication.DisplayServerErrorMessage("");
			}
		}
	}

	public SettingsProvider getSettingsProvider() {
		return listener;
	}

	/**
	 * reportConfigError and reportError read this field on each call; null turns error reporting
	 * back into logging.
	 */
	public void setSettingsProvider(SettingsProvider listener) {
		this.listener = listener;
	}

	/**
	 * Sends isUpdating with no project name and expects the list of current update locks as an
	 * ArrayList. The failure text does not include the reply.
	 */
	public ArrayList checkUpdateLocks(ArrayList projectNames) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// ask the server for the current update locks
			Object result = getConnection().send("isUpdating", false,
					this);
			if (result instanceof ArrayList) {
				return (ArrayList) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.checkupdlocks");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (IOException ioe) {
			ex = ioe;
		} catch (ClassNotFoundException cnfe) {
			ex = cnfe;
		} catch (LockException sle) {
			ex = sle;
		} catch (ConfigurationException e) {
			reportConfigError(e);
			ex = e;
		} finally {
			reportError(ex, Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.checkupdlocks"));
		}

		return null;
	}

	/**
	 * Asks who is using projectName by sending isProjectInUse, a tab and the name. Every Exception
	 * is caught here, unchecked ones included.
	 */
	public ArrayList listUsers(String projectName) {
		if (!getConnection().isReady()) {
			return null;
		}

		Exception ex = null;
		try {
			// ask the server who is using the project
			Object result = getConnection().send(
					"isProjectInUse" + '\t' + projectName, false, this);
			if (result instanceof ArrayList) {
				return (ArrayList) result;
			}
			result = Message.Arg(AbstractApplication.GetResources(),
					"remote.app.db.err.rlslock")
					+ (result != null ? " : " + result : "");

			AbstractApplication.Log(Level.SEVERE, result.toString());
			AbstractApplication.DisplayServerErrorMessage("");
		} catch (Exception e) {
			ex = e;
		} finally {
			if (ex != null) {
				String errorText = Message.Arg(AbstractApplication.GetResources(),
						"remote.app.db.err.rlslock")
						+ (ex.getMessage() != null ? " : " + ex.getMessage()
								: "");

				AbstractApplication.Log(Level.SEVERE, errorText);
				// After an exception projectName is passed to the server error message; an
				// unexpected reply above passes an empty string.
				AbstractApplication.DisplayServerErrorMessage(projectName);
			}
		}
		return null;
	}

	/**
	 * No separate connection, host or schema tool is kept for this client; these return nothing or
	 * null.
	 */
	public void disconnect() {
	}

	public String getHost() {
		return null;
	}

	public DbSchemaUpgradeTool getSchemaUpgradeTool() {
		return null;
	}

	// The server keeps the application database's file, schema and lock file.
	protected void createSchema() {
	}

	/**
	 * There is no lock file; locking goes through acquireLock and the server's application lock.
	 */
	protected String getLockFilePath() {
		return null;
	}

	/** The application database's lock is the server's application lock. */
	public void acquireLock(boolean exclusive) throws FileNotFoundException,
			IOException, ConfigurationException {
		beginAppLock(exclusive);
	}

	/**
	 * Delegates to endAppLock, which clears the lock flags only on a reply starting with OK.
	 */
	public void releaseLock() throws IOException, ConfigurationException {
		endAppLock();
	}

	/** Logs out, which closes the connection. */
	public boolean close() {
		// Returns true whether or not the logout succeeded; refreshCache reports its own failures.
		refreshCache();
		return true;
	}

	/**
	 * There is no local schema to upgrade, and the database is never temporary.
	 */
	public boolean needsUpgrade() {
		return false;
	}

	public boolean isTemporary() {
		return false;
	}

}
