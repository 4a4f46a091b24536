/*
 * Keeps the server's single registry of open projects by name and connected clients by id. Most
 * public methods resolve the project through lookupProjectWithOptions, which creates it on first
 * use and may configure it, then forward the call while holding that project's monitor.
 * attachClient records a client, and detachClient or removeClient drop it; the last thread to
 * leave resets the project. deleteProject and renameProject refuse while other clients are
 * connected and afterwards forget the old name, so it is rebuilt when opened again. Monitors are
 * taken on projectsByName, clientsById and individual projects; listClientsInProject holds a
 * project and then clientsById.
 */
package com.evdevel.awrserver.project;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.awrserver.server.ClientInfo;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

public class ProjectManager
{
	/**
	 * Created lazily inside the class-synchronized getInstance, so concurrent first calls yield
	 * one manager.
	 */
	private static ProjectManager instance;

	/**
	 * Project name to ProjectBase; compound check-then-put and iteration happen while synchronized
	 * on this table.
	 */
	private Hashtable projectsByName;

	/**
	 * Client id to ClientInfo, filled by attachClient and emptied by removeClient; it is read when
	 * logging and when listing the clients of a project.
	 */
	private Hashtable clientsById;

	private static final String openedPrefix = "Opened project ";

	private static final String closedPrefix = "Closed project ";

	private ProjectManager() {
		projectsByName = new Hashtable();
		clientsById = new Hashtable();
	}

	public static synchronized ProjectManager getInstance(Object owner) {
		// Only the server application may obtain the manager; any other owner is logged as severe
		// and rejected with IllegalArgumentException.
		if (!(owner instanceof ServerApplication)) {
			final IllegalArgumentException ex = new IllegalArgumentException("Invalid argument type :" + owner.getClass() + ".");
			ServerApplication.log(Level.SEVERE, "Failed creating the project manager : " + ex.getMessage());
			throw ex;
		}

		if (instance == null) {
			instance = new ProjectManager();
		}

		return instance;
	}

	public void closeProject(String projectName) throws ConfigurationException {
		// findProject creates and configures an unknown project, so this reloads configuration
		// even for a project no client had opened.
		ProjectBase project = findProject(projectName);

		if (project != null) {
			synchronized (project) {
				project.reloadConfig();
			}
		}
	}

	public void attachClient(Integer clientId, ClientInfo client, boolean verbose) throws ConfigurationException {
		// Looks the project up with creation and the caller's verbosity. The client is recorded
		// only after its thread is added to the project.
		ProjectBase project = lookupProjectWithOptions(client.getProjectName(), true, verbose);

		if (project != null) {
			project.addThread(clientId);

			synchronized (clientsById) {
				clientsById.put(clientId, client);
				ServerApplication.log(Level.FINEST, "Opened project '" + client.getProjectName() + "' as user '" + client.getUserName() + "' from host " + client.getHostName());
			}

			if (verbose) {
				logConnectedClients(openedPrefix + "'" + client.getProjectName() + "'");
			}
		}
	}

	public void detachClient(Integer clientId, String projectName) throws ConfigurationException {
		try {
			// No configuration is forced here because the client is leaving.
			ProjectBase project = lookupProject(projectName, false);

			if (project != null) {
				synchronized (project) {
					project.endThread(clientId);

					// When the last thread leaves, the project is reset under its monitor, so no
					// other thread can add itself between the check and the reset.
					if (!project.hasThreads()) {
						project.resetProject();
					}
				}
			}
		}
		catch (ConfigurationException ex) {
			throw ex;
		}
		finally {
			// Runs in finally, so the client entry is dropped even when the lookup throws.
			removeClient(clientId);
		}
	}

	public void removeClient(Integer clientId) {
		ClientInfo client = null;
		synchronized (clientsById) {
			client = (ClientInfo) clientsById.remove(clientId);

			if (client != null) {
				ServerApplication.log(Level.FINEST, "Removed information on user '" + client.getUserName() + "' from host " + client.getHostName() + " connected to project '" + client.getProjectName() + "'");
			}
		}

		// Logging happens outside the clientsById monitor, and clients marked quiet are not
		// logged.
		if ((client != null) && !client.isQuiet()) {
			logConnectedClients(closedPrefix + "'" + client.getProjectName() + "'");
		}

		client = null;
	}

	private void logConnectedClients(String message) {
		// getting all connected clients
		Vector connectedClients = null;
		synchronized (clientsById) {
			// The values are copied under the monitor so the log text is built without holding it.
			connectedClients = new Vector(clientsById.values());
		}

		// getting the usernames and hostnames for those clients to be logged
		StringBuffer buffer = new StringBuffer();
		ClientInfo currentClient = null;
		for (int i = 0; i < connectedClients.size(); i++) {
			currentClient = (ClientInfo) connectedClients.get(i);
			buffer.append(currentClient.getUserName()).append("@").append(currentClient.getHostName());
			buffer.append(" connected to ");
			buffer.append("'").append(currentClient.getProjectName()).append("'");
			// A separator goes between entries but not after the last; for two clients the text
			// reads "a@h1 connected to 'p'; b@h2 connected to 'q'".
			if (i < (connectedClients.size() - 1)) {
				buffer.append("; ");
			}
		}

		// logging
		ServerApplication.log(Level.INFO, message + ". Connected clients (" + connectedClients.size() + ")" + ((connectedClients.size() > 0) ? (":" + buffer.toString()) : ""));
	}

	public boolean isModified(String projectName) throws ConfigurationException {
		return findProject(projectName).isModified();
	}

	public boolean releaseClient(String projectName, Integer clientId) throws ConfigurationException {
		// The modified state is read before detaching, because detachClient may reset the project
		// when this client is its last thread.
		boolean dirty = lookupProjectWithOptions(projectName, true, false).isModified();
		detachClient(clientId, projectName);
		return dirty;
	}

	public boolean requestLock(Integer clientId, String projectName, boolean exclusive) throws ConfigurationException {
		ProjectBase project = findProject(projectName);
		// A project is null only for a null name, since findProject creates unknown ones; a null
		// name yields false.
		return (project != null) ? project.acquireLock(clientId, exclusive) : false;
	}

	public boolean hasAccess(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = findProject(projectName);
		return (project != null) ? project.hasAccess(clientId) : false;
	}

	public void revokeAccess(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = findProject(projectName);
		if (project != null) {
			project.revokeAccess(clientId);
		}
	}

	public boolean isLockOwner(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = findProject(projectName);
		return (project != null) ? project.isLockOwner(clientId) : false;
	}

	public void addClientToProject(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);

		if (project != null) {
			project.addClient(clientId);
		}
	}

	public void removeClientFromProject(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);

		if (project != null) {
			project.removeClient(clientId);
		}
	}

	public boolean isClientInProject(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);

		if (project != null) {
			return project.containsClient(clientId);
		}

		return false;
	}

	public ArrayList listProjectsOf(Integer clientId) throws ConfigurationException {
		ArrayList projects = new ArrayList();

		Collection names = null;
		synchronized (projectsByName) {
			// Names are copied so the loop's per-project lookups do not run while holding
			// projectsByName throughout.
			names = new ArrayList(projectsByName.keySet());
		}

		// find all projects where the user is a member
		for (String name : (Collection<String>) names)
		{
			if (isClientInProject(clientId, name)) {
				projects.add(name);
			}
		}

		return projects;
	}

	public boolean isPrivileged(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);

		if (project != null) {
			return project.isPrivileged(clientId);
		}

		return false;
	}

	public void markIdle(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = findProject(projectName);
		if (project != null) {
			project.markIdle(clientId);
		}
	}

	public void releaseLock(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);
		if (project != null) {
			project.releaseLock(clientId);
		}
	}

	/**
	 * Cancels all conditions that require the given client, like locks,
	 * when that client disconnects.
	 * 
	 * @param clientId
	 *            the id of the disconnecting client
	 */
	public void handleClientDisconnect(Integer clientId) throws ConfigurationException {
		ProjectBase project = null;
		ClientInfo client = null;

		synchronized (clientsById) {
			// If the client was never attached or was already removed, nothing is cancelled.
			client = (ClientInfo) clientsById.get(clientId);
		}

		if (client == null) {
			return;
		}

		project = findProject(client.getProjectName());

		if (project == null) {
			return;
		}

		// cancel the conditions
		synchronized (project) {
			if (project.containsClient(clientId)) {
				markIdle(clientId, project.getProjectName());
			}

			if (project.isPrivileged(clientId)) {
				releaseLock(clientId, project.getProjectName());
			}

			project.endThread(clientId);
		}
	}

	/**
	 * Method used for logging client timeouts.
	 */
	public void logClientTimeout(Integer clientId) {
		// Reads without an explicit monitor; Hashtable.get is itself synchronized.
		ClientInfo client = (ClientInfo) clientsById.get(clientId);

		if (client == null) {
			return;
		}

		ServerApplication.log(Level.INFO, "The client " + client.getUserName() + " from " + client.getHostName() + " timed out on the project " + client.getProjectName());
	}

	public void setProjectOption(String projectName, String option) throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			project.runStatement(option);
		}
	}

	public void loadResultSet(String projectName, String option, AbstractResultSet resultSet) throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			project.runQuery(option, resultSet);
		}
	}

	public int getRevision(String projectName) throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			// A count of -1 is returned only when there is no project, that is, for a null name.
			return -1;
		}

		synchronized (project) {
			return project.countRecords();
		}
	}

	public void setHidden(String projectName, String option, boolean update) throws ConfigurationException,
			SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			// When update is false the text goes to executeStatement; when it is true it goes to
			// executeUpdate.
			if (update == false) {
				project.executeStatement(option);
			}
			else {
				project.executeUpdate(option);
			}
		}
	}

	public void storeResultSet(String projectName, String option, AbstractResultSet resultSet, boolean backup)
			throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			// When backup is true the query runs through executeBackupQuery instead of
			// executeQuery.
			if (backup == false) {
				project.executeQuery(option, resultSet);
			}
			else {
				project.executeBackupQuery(option, resultSet);
			}
		}
	}

	/**
	 * Runs SQL whose values come as parameters (%q and %Q): on the project database, or with
	 * monthDatabase on its month database.
	 */
	public void runBound(String projectName, boolean monthDatabase, String sql, AbstractResultSet resultSet, String[] args)
			throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			// When monthDatabase is true the call goes to executeBound; otherwise it goes to the
			// project's runBound.
			if (monthDatabase) {
				project.executeBound(sql, resultSet, args);
			}
			else {
				project.runBound(sql, resultSet, args);
			}
		}
	}

	public void setLastAccess(String projectName, Date lastAccess) throws ConfigurationException {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			project.getMonthDatabases().setLastAccess(projectName, lastAccess);
		}
	}

	public void clearHistory(String projectName) throws ConfigurationException {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			project.getMonthDatabases().clearHistory();
		}
	}

	public int getCount(String projectName) throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return -1;
		}

		synchronized (project) {
			return project.getDatabaseCount();
		}
	}

	public void loadRange(String projectName, String option, AbstractResultSet resultSet, JulianDay begin, JulianDay end)
			throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			// loadRange and storeRange forward the same arguments but reach different project
			// methods, queryInterval and queryDatabaseInterval respectively.
			project.queryInterval(option, resultSet, begin, end);
		}
	}

	public void loadDay(String projectName, String option, AbstractResultSet resultSet, JulianDay day)
			throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			// loadDay forwards to queryDay, while storeDay forwards the same arguments to
			// queryDatabase.
			project.queryDay(option, resultSet, day);
		}
	}

	public void storeDay(String projectName, String option, AbstractResultSet resultSet, JulianDay day)
			throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			project.queryDatabase(option, resultSet, day);
		}
	}

	public void storeRange(String projectName, String option, AbstractResultSet resultSet, JulianDay begin, JulianDay end)
			throws ConfigurationException, SQLite.Exception {
		ProjectBase project = findProject(projectName);

		if (project == null) {
			return;
		}

		synchronized (project) {
			project.queryDatabaseInterval(option, resultSet, begin, end);
		}

	}

	private ProjectBase findProject(String projectName) throws ConfigurationException {
		return lookupProject(projectName, true);
	}

	private ProjectBase lookupProject(String projectName, boolean autoCreate) throws ConfigurationException {
		return lookupProjectWithOptions(projectName, autoCreate, true);
	}

	/**
	 * A null name yields null. An unknown name is created and stored even when autoCreate is
	 * false, but it is configured only when autoCreate is true. A known project is configured
	 * again on every autoCreate lookup while getInitialized() is true. For example,
	 * findProject("p") first creates, configures and stores p, and a later lookupProject("p",
	 * false) returns it untouched. Holding projectsByName throughout keeps two threads from
	 * creating the same name twice.
	 */
	private ProjectBase lookupProjectWithOptions(String projectName, boolean autoCreate, boolean verbose)
			throws ConfigurationException {
		if (projectName == null) {
			return null;
		}

		synchronized (projectsByName) {
			ProjectBase project = (ProjectBase) projectsByName.get(projectName);

			if (project == null) {
				project = ServerApplication.createProject(projectName, this);

				if (autoCreate) {
					project.configure(verbose);
				}

				projectsByName.put(projectName, project);
			}
			else if (project.getInitialized() && autoCreate) {
				project.configure(verbose);
			}

			return project;
		}
	}

	public DeleteProjectStatus deleteProject(Integer clientId, String projectName) throws ConfigurationException {
		// Deletion is refused when any client other than the caller is connected, and those
		// clients are reported back in the status.
		Vector connectedClients = listClientsInProject(clientId, projectName);
		if (connectedClients != null && connectedClients.size() > 0)
			return new DeleteProjectStatus(false, false, projectName, connectedClients);

		DeleteProjectStatus status = ServerApplication.GetApplicationStorage().deleteProject(projectName);
		// The name is forgotten after the storage deletion whatever status it returned.
		forgetProject(projectName);
		return status;
	}

	/**
	 * Closes the project's databases and drops it, so that the name starts afresh when it is
	 * opened again after its folder was deleted or renamed.
	 */
	private void forgetProject(String projectName) {
		synchronized (projectsByName) {
			// The project is removed from the table first and then reset under its own monitor,
			// while projectsByName is still held.
			ProjectBase project = (ProjectBase) projectsByName.remove(projectName);
			if (project != null) {
				synchronized (project) {
					project.resetProject();
				}
			}
		}
	}

	public Vector listOtherClients(Integer clientId, String projectName) throws ConfigurationException {
		return listClientsInProject(clientId, projectName);
	}

	public ProjectOperationFailed getOperationFailure(Integer clientId, String projectName) throws ConfigurationException {
		Vector connectedClients = listClientsInProject(clientId, projectName);

		// listClientsInProject returns an empty but non-null Vector when only the caller is
		// connected, so a failure object is then built with an empty list.
		if (connectedClients != null)
			return new ProjectOperationFailed(connectedClients);

		return null;
	}

	public Vector listClientsInProject(Integer clientId, String projectName) throws ConfigurationException {
		final ProjectBase project = lookupProject(projectName, false);

		if (project == null)
			return null;

		synchronized (project) {
			// A result of null means no thread is connected; callers check for null before size.
			if (!project.hasThreads())
				return null;

			final Vector threads = project.getThreads();
			synchronized (clientsById) {
				Vector clients = null;

				for (int i = 0; threads != null && i < threads.size(); i++) {
					if (clients == null)
						clients = new Vector();

					Integer connectedClientId = (Integer) threads.get(i);
					// A null clientId lists every connected client; otherwise the caller is left
					// out. Each entry reads "user @ host", and threads without a ClientInfo entry
					// are skipped.
					if (clientId == null || !connectedClientId.equals(clientId)) {
						final ClientInfo client = (ClientInfo) clientsById.get(connectedClientId);
						if (client != null)
							clients.add(client.getUserName() + " @ " + client.getHostName());
					}

				}

				return clients;
			}
		}
	}

	public RenameProjectStatus renameProject(Integer clientId, String projectName, String newProjectName, boolean duplicate)
			throws ConfigurationException {

		Vector connectedClients = listClientsInProject(clientId, projectName);

		if (connectedClients != null && connectedClients.size() > 0)
			return new RenameProjectStatus(false, false, connectedClients);

		RenameProjectStatus status = ServerApplication.GetApplicationStorage().renameProject(projectName, newProjectName,
				duplicate);
		// The old name is forgotten only on success, so a failed rename keeps the loaded project.
		if (status.IsSuccess()) {
			forgetProject(projectName);
		}
		return status;
	}

	public ArrayList fetchRows(Integer clientId, String projectName, int startIndex, int maxRowCount) throws ConfigurationException, LockException {
		final ProjectBase project = lookupProject(projectName, true);
		if (project != null) {
			synchronized (project) {
				return project.getDatabaseNamesInInterval(clientId, startIndex, maxRowCount);
			}
		}

		return null;

	}

	public BooleanResult checkCondition(String projectName, String optionName) throws ConfigurationException {
		final ProjectBase project = lookupProject(projectName, true);
		if (project != null) {
			synchronized (project) {
				return project.databaseExists(optionName);
			}
		}

		return null;
	}

	public void setValue(Integer clientId, String projectName, String optionName) throws ConfigurationException , LockException{
		final ProjectBase project = lookupProject(projectName, true);
		if (project != null) {
			synchronized (project) {
				project.deleteMonthDatabase(clientId, optionName);	
			}
		}
		
	}
	
	public void setRangeValue(Integer clientId, String projectName, String optionName, int addVal, int removeVal) throws ConfigurationException , SQLite.Exception, LockException{
		final ProjectBase project = lookupProject(projectName, true);
		if (project != null) {
			synchronized (project) {
				project.deleteMonthlyData(clientId, optionName, addVal, removeVal);	
			}
		}
	}	

	public void resetProject(Integer clientId, String projectName) throws ConfigurationException, LockException{
		final ProjectBase project = lookupProject(projectName, true);
		if (project != null) {
			synchronized (project) {
				project.deletePreviousMonths(clientId);
			}
		}			
	}
	
	public boolean acquireUpdateLock(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = findProject(projectName);
		return (project != null) ? project.acquireUpdateLock(clientId) : false;
	}

	public void releaseUpdateLock(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);
		if (project != null) {
			project.releaseUpdateLock(clientId);
		}
	}

	/**
	 * True when another client updates the project.
	 */
	public boolean isUpdating(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);
		return (project != null) ? project.isUpdateLockFree(clientId) : false;
	}

	/**
	 * The projects among the given names that another client updates.
	 */
	public ArrayList listUpdatingProjects(Integer clientId, ArrayList projectNames) throws ConfigurationException {
		ArrayList updating = new ArrayList();
		// The order of the given names is kept. Each lookup creates an unconfigured entry for a
		// name that was not yet known.
		for (int i = 0; i < projectNames.size(); i++) {
			if (isUpdating(clientId, (String) projectNames.get(i))) {
				updating.add(projectNames.get(i));
			}
		}
		return updating;
	}

	public boolean acquireBackupLock(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);
		return (project != null) ? project.acquireBackupLock(clientId) : false;
	}

	public void releaseBackupLock(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);
		if (project != null) {
			project.releaseBackupLock(clientId);
		}
	}

	/**
	 * True when another client backs up or restores the project.
	 */
	public boolean isBackupRestoring(Integer clientId, String projectName) throws ConfigurationException {
		ProjectBase project = lookupProject(projectName, false);
		return (project != null) ? project.isBackupLockFree(clientId) : false;
	}

	public void unloadIdleProjects() {
		synchronized (projectsByName) {
			for (ProjectBase project : (Collection<ProjectBase>) projectsByName
					.values()) {
				// Resets every registered project whose getInitialized() is false but leaves it in
				// the table.
				if (!project.getInitialized()) {
					project.resetProject();
				}
			}
		}
	}

}
