package com.evdevel.awrserver.project;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.DatabaseClient;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.ThreadLock;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.db.DatabaseRegistry;
import com.evdevel.db.MonthDatabase;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.project.SchemaUpgrader;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The ProjectBase class represents a class with the project components
 *  
 */
public abstract class ProjectBase extends DatabaseClient
{
	private String projectName;
    private Vector threadIds;
  
    private ThreadLock updateLock;
    private ThreadLock backupLock;
    
    private ProjectDatabaseHandle monthDatabases;
    private ProjectSession session;
    
    private boolean initialized;
	protected boolean active;
	
    
    private SchemaUpgrader upgrader;
    

	protected ProjectBase(String name)
    {
    	projectName = name;
        threadIds = new Vector();
        
        updateLock = new ThreadLock(this);
        backupLock = new ThreadLock(this);
        active = false;
        // A new project counts as initialized; setInitialized(false) is how a failure is recorded.
        initialized = true;
    }
    
    //---------------------
    //configuration
	/**
     * Method that rereads the configuration. 
     */
	public abstract void configure(boolean reread) throws ConfigurationException;

	//---------------------------------------------------
	protected final ProjectDatabaseHandle getMonthDatabases()
	{
		return monthDatabases;
	}
	
	protected final ProjectSession getSession()
	{
		return session;
	}
    /**
     * This method is used to mark the status of the project as initialized, failed to initialize or not initialized
     */
	protected final void setInitialized(boolean init)
    {
		initialized = init;
    }
    
	/**
	 * Method that tells the current status of the project
	 */
    protected final boolean getInitialized()
    {
    	return initialized;
    }

	//---------------------------------------------------
	protected final void ensureComponents()
	{
		// Each component is created only when missing, so repeated calls keep the existing session
		// and database handle.
		if(session == null) {
			session = new ProjectSession();
		}
		if(monthDatabases == null) {
			monthDatabases = new ProjectDatabaseHandle(getProjectName());
		}
	}
	
	final boolean getActive()
	{
		return active;
	}
    
    /**
     * This method is used to reset the project data
     */
    protected final void resetProject()
    {
    	// The project is unregistered first, then its components are released. The fields are not
    	// cleared, so ensureComponents will not recreate them.
    	DatabaseRegistry.unregister(projectName);
    	
    	if(session != null) {
    		session.release();
    	}
    	if(monthDatabases != null) {
    		monthDatabases.release();
    	}
    	closeDatabases();
    	
    	active = false;
        // After a reset the project is inactive but counts as initialized again, the same state
        // the constructor sets.
        initialized = true;
    }
    

	/**
	 * Method that returns the name of the project.
	 */
	protected String getProjectName()
	{
        return projectName;
	}




	/**
	 * Method that associates a server thread index with this particular project.
	 * @param id
	 */
	@Override
	protected void addThread(Integer id)
	{
		synchronized (threadIds) 
		{
			threadIds.add(id);
		}
	}

	/**
	 * Method that removes the association between a server thread index and this particular project.
	 * @param id
	 */
	@Override
	protected void removeThread(Integer id)
	{
		synchronized (threadIds) 
		{
        	threadIds.remove(id);
        }
	}

	final boolean hasThreads()
	{
		synchronized (threadIds) 
		{
			return ((threadIds != null) && (threadIds.size() > 0));
		}
	}

	final Vector getThreads()
	{
		synchronized (threadIds) 
		{
			// Returns a copy, so callers can iterate it without holding the threadIds monitor.
			return threadIds == null? null : new Vector(threadIds);
		}
	}
	
	/**
	 * Method that rereads the project configuration 
	 * - if it is the case, it reconnects to the database.
	 */
	final void reloadConfig() throws ConfigurationException
	{
		// Reconnects only when a connection is already open; an unconnected project stays
		// unconnected.
		if ( getMonthDatabases().isConnected() )
		{
			getMonthDatabases().reconnect(projectName);
		}
	}
	
	//---------------------------------------------------
	/**
     * Locks the project for the given thread ID.
     * 
     * @param interactive
     */
    final boolean acquireLock(Integer id, boolean interactive)
    {
        // Takes the project lock over both the session database and the month database together.
        return acquireLock(id, null, getSession().getDatabase(), getMonthDatabases().getDatabase(), interactive);
    }
    
    /**
     * Unlocks the project if it is owned by the given thread.
     * 
     * @param id
     */
    final boolean releaseLock(Integer id)
    {
        return releaseLock(id, null, getSession().getDatabase(), getMonthDatabases().getDatabase());
    }
    
    /**
     * Called when a server thread has ended.
     * 
     * @param id
     */
    final void endThread(Integer id)
    {    	
    	// The project databases are released only when this thread holds the project lock.
    	if(hasLock(id))
    	{ 		
    		monthDatabases.getDatabase().release();
    		session.getDatabase().release();    	
    	}
    	// Update and backup locks are released by owner, so these calls do nothing for a thread
    	// that never held them.
    	releaseUpdateLock(id);
    	releaseBackupLock(id);
    	
    	// The null checks let this run even if ensureComponents was never called.
    	releaseAllLocks(id, null, 
            	session == null? null: session.getDatabase(), 
                monthDatabases == null?null:monthDatabases.getDatabase());
    }
	

	//-----------------------------------------------------------
	//database utilities
	
	/**
	 * Methods that work synchronously on the connection database (session database).
	 */
	
	final void executeLocked(String query) throws SQLite.Exception
	{
		lockDatabases(this, null, getSession().getDatabase(), null);
		try {
			executeSessionStatement(query);
		} finally {
			unlockDatabases(this);
		}
	}
	
	final void executeLockedQuery(String query, AbstractResultSet results) throws SQLite.Exception
	{
		lockDatabases(this, null, getSession().getDatabase(), null);
		try {
			executeSessionQuery(query, results);
		} finally {
			unlockDatabases(this);
		}
	}
	
	final int countRecords() throws SQLite.Exception
	{
		int count = 0;

		lockDatabases(this, null, getSession().getDatabase(), null);
		try {
			count = countSessionRecords();
		} finally {
			unlockDatabases(this);
		}

		return count;
	}
	
	
	//-----------------------------------------------------------
	//methods that work synchronously on the warehouse database
	
	/**
	 * Methods that work synchronously on the warehouse database.
	 */
	
	final void queryInterval(String query, AbstractResultSet results, JulianDay startTime, JulianDay endTime) throws SQLite.Exception, ConfigurationException
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			runIntervalQuery(query, results, startTime, endTime, false);
		} finally {
			unlockDatabases(this);
		}
	}
	
	final void queryDay(String query, AbstractResultSet results, JulianDay time) throws SQLite.Exception, ConfigurationException
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			runDayQuery(query, results, time, false);
		} finally {
			unlockDatabases(this);
		}
	}
	
	final void queryDatabase(String query, AbstractResultSet results, JulianDay time) throws SQLite.Exception, ConfigurationException
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			runDatabaseQuery(query, results, time, false);
		} finally {
			unlockDatabases(this);
		}
	}
	
	final void queryDatabaseInterval(String query, AbstractResultSet results, JulianDay startTime, JulianDay endTime) throws SQLite.Exception, ConfigurationException
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			runDatabaseIntervalQuery(query, results, startTime, endTime, false);
		} finally {
			unlockDatabases(this);
		}
	}
	
	/**
	 * executeStatement - method that executes statements on the month database.
	 * @param query
	 * @throws SQLite.Exception
	 */
	final void executeStatement(String query) throws SQLite.Exception
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			executeDatabaseStatement(query);
		} finally {
			unlockDatabases(this);
		}
	}

	final void executeQuery(String query, AbstractResultSet results) throws SQLite.Exception
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			executeDatabaseQuery(query, results);
		} finally {
			unlockDatabases(this);
		}
	}
	
	/**
	 * Runs a statement or query on the month database with its values bound to its parameters.
	 */
	final void executeBound(String query, AbstractResultSet results, String[] args) throws SQLite.Exception
	{
		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			executeDatabaseQuery(query, results, args);
		} finally {
			unlockDatabases(this);
		}
	}

	final void executeUpdate(String query) throws SQLite.Exception
	{
		// Runs against the backup database, not the current month database used by
		// executeStatement.
		lockDatabases(this, monthDatabases.getBackupDatabase(), null, null);
		try {
			executeDatabaseStatement(query);
		} finally {
			unlockDatabases(this);
		}
	}
	
	final void executeBackupQuery(String query, AbstractResultSet results) throws SQLite.Exception
	{
		// Reads from the backup database, not the current month database.
		lockDatabases(this, monthDatabases.getBackupDatabase(), null, null);
		try {
			executeDatabaseQuery(query, results);
		} finally {
			unlockDatabases(this);
		}
	}

	final int getDatabaseCount() throws SQLite.Exception
	{
		int count = 0;

		lockDatabases(this, getMonthDatabases().getDatabase(), null, null);
		try {
			count = countDatabaseRecords();
		} finally {
			unlockDatabases(this);
		}

		return count;
	}
	
	
	//-----------------------------------------------------------
	//database schema upgrade
	
	/**
     * Method that upgrades the schema , if needed, of the installed databases. 
     * @throws ConfigurationException 	
     */
	public boolean upgradeSchema(final DbSchemaUpgradeTool aTool, final String lcPath, final String schemaID, final String srvPath) throws ConfigurationException
	{
		// The upgrader is created on first use and reused on later upgrades.
		if(upgrader == null)
			upgrader = new SchemaUpgrader();

		return upgrader.runUpgradeLocked(aTool, lcPath, schemaID, srvPath, 
				getSession(), getMonthDatabases());
	}
	
//---------------------------------------------------------------------------
// Locking and releasing update or backup/restore files 
//---------------------------------------------------------------------------
	
	final boolean acquireUpdateLock(Integer id)
	{
		synchronized(updateLock)
		{
			// Reentrant: a thread that already owns the lock gets true without touching the update
			// file again.
			if (updateLock.isOwner(id)) 
				return true;
			
			// Another thread owns the lock, so this one is refused at once instead of waiting.
			if(updateLock.isLocked())
			{
				return false;
			}
			
			// The file is locked before the owner is recorded, so if lockUpdateFile throws, no
			// owner is set and a later call can try again.
			try
			{
				ServerApplication.GetApplicationStorage().lockUpdateFile(projectName);
				updateLock.setOwner(id, true);
					
				return true;
			}
			catch(FileNotFoundException e)
			{
				ServerApplication.log(Level.INFO, ("Failed to acquire the update file lock for the server thread ID : " + id), e);				
				return false;
			}
			catch (IOException e) 
			{
				ServerApplication.log(Level.INFO, ("Failed to acquire the update file lock for the server thread ID : " + id), e);
				return false;
			}
		}
	}

	final boolean acquireBackupLock(Integer id)
	{
		// Same steps as acquireUpdateLock, using the backup lock and the backup/restore file.
		synchronized (backupLock) 
		{
			if (backupLock.isOwner(id))
				return true;
			
			if(backupLock.isLocked())
			{
				return false;
			}
			
			try 
			{
				ServerApplication.GetApplicationStorage().lockBackupFile(projectName);
				backupLock.setOwner(id, true);
			
				return true;
			}
			catch(FileNotFoundException e)
			{
				ServerApplication.log(Level.INFO, ("Failed to acquire the backup/restore file lock for the server thread ID : " + id), e);
				return false;
			}
			catch (IOException e) 
			{
				ServerApplication.log(Level.INFO, ("Failed to acquire the backup/restore file lock for the server thread ID : " + id), e);
				return false;
			}
		}
	}
	
	final boolean isUpdateLockFree(Integer id)
	{
		synchronized (updateLock)
		{
			// Returns false when the caller owns the lock. Otherwise returns true when another
			// thread owns it or the update file is locked, and false when neither holds.
			if ( updateLock.isOwner(id) )
				return false;
			
			return (updateLock.isLocked() || 
					ServerApplication.GetApplicationStorage().isUpdateFileLocked(projectName));
		}
	}
	
	final boolean isBackupLockFree(final Integer id)
	{
		synchronized (backupLock)
		{
			// Same results as isUpdateLockFree, checked against the backup lock and the backup
			// file.
			if(backupLock.isOwner(id)) 
				return false;
			
			return (backupLock.isLocked() || 
					ServerApplication.GetApplicationStorage().isBackupFileLocked(projectName));
		}
	}

	final boolean releaseUpdateLock(Integer id)
	{
		synchronized (updateLock)
		{
			// Only the owning thread gets past this check. It returns true once ownership is
			// dropped, even if unlocking the file fails; that failure is only logged.
			if(updateLock.releaseOwner(id))
			{
				try 
				{
					ServerApplication.GetApplicationStorage().unlockUpdateFile(projectName);
				}
				catch (FileNotFoundException e)
				{
					ServerApplication.log(Level.INFO, ("Failed to release the update file lock for the server thread ID : " + 
							id + " when trying to release the lock : "), e);
				} catch (IOException e)
				{
					ServerApplication.log(Level.INFO, ("Failed to release the update file lock for the server thread ID : " + 
							id + " when trying to release the lock : "), e);
				}
				return true;
			}
			
			return false;
		}
	}
	
	final boolean releaseBackupLock(Integer id)
	{
		synchronized (backupLock)
		{
			// Same rule as releaseUpdateLock: only the owner releases, and a failed file unlock is
			// only logged.
			if (backupLock.releaseOwner(id))
			{
				try 
				{
					ServerApplication.GetApplicationStorage().unlockBackupFile(projectName);
				}
				catch (FileNotFoundException e)
				{
					ServerApplication.log(Level.INFO, ("Failed to release the backup/retore file lock for the server thread ID : " + 
							id + " when trying to release the lock : "), e);
				}
				catch (IOException e)
				{
					ServerApplication.log(Level.INFO, ("Failed to release the bacup/restore file lock for the server thread ID : " +
							id + " when trying to release the lock : "), e);
				}
				return true;
			}
			
			return false;
		}
	}
	
	
	/**
     * Retrieves the names of the monthly database files that contain data that may be in the given interval.
     * 
     * Locks and unlocks the project dir for reading.
     * 
     * @param id - the server thread ID
     * @param startTime - the start time
     * @param endTime - the end time
     * @return the monthly database file names
     * @throws LockException if the project directory cannot be locked
     */
    public ArrayList getDatabaseNamesInInterval(Integer id, int startTime, int endTime) throws LockException
    {
        // A non-interactive lock is enough here because the file names are only read.
        if(acquireLock(id, false) == false)
        {
        	ServerApplication.log(Level.INFO, ("Failed retrieving the database names in interval for  project '" + getProjectName() +
        			"' for server thread ID : " + id + " : cannot acquire the project lock"));
            throw new LockException("Failed retrieving the database names : cannot acquire the project lock");
        }
        try
        {
            return getMonthDatabases().getDatabaseNames(new JulianDay(startTime), new JulianDay(endTime));
        }
        finally
        {
        	// A failed release is only logged; the names are still returned.
        	if(releaseLock(id) == false)
        	{
        		ServerApplication.log(Level.INFO, ("Failed retrieving the database names in interval for  project '" + getProjectName() +
        				"' for server thread ID : " + id + " : cannot release the project lock"));   
        	}
        }
    }
    
    /**
     * Checks if a monthly database file exists
     * @param filename the file name
     * @return true if it exists
     */
    public BooleanResult databaseExists(String filename)
    {
        return new BooleanResult(getMonthDatabases().exists(filename));
    }
    
    /**
     * Deletes a monthly database file.
     * 
     * Locks and unlocks the project directory.
     * 
     * @param id - the server thread ID
     * @param filename - the file name
     * @throws LockException if the project directory cannot be locked
     */
    public void deleteMonthDatabase(Integer id, String filename) throws LockException
    {
        // Deleting a file uses an interactive lock, unlike the read-only lookup of names.
        if(acquireLock(id, true) == false)
        {
        	ServerApplication.log(Level.INFO, ("Failed deleting project '" + getProjectName() + "' month database file '" +
        			filename + "' for server thread ID : " + id + " : cannot acquire the project lock"));
            throw new LockException("Failed deleting project month database file : cannot acquire the project lock");
        }
        try 
        {
        	getMonthDatabases().deleteDatabase(filename);
        }
        finally
        {
        	// A failed release is only logged and does not replace an exception thrown by the
        	// delete.
        	if(releaseLock(id) == false)
        	{
        		ServerApplication.log(Level.INFO, ("Failed deleting project '" + getProjectName() + "' month database file '" +
        				filename + "' for server thread ID : " + id + " : cannot release the project lock"));
        	}
        }
    }
	
    public static String getDataFolder() throws ConfigurationException
	{
		String dir = ServerApplication.GetApplicationFolder() + File.separator + 
						"data" + File.separator;
		
		File f = new File(dir);
		if (!f.exists())
		{
			// mkdir creates only the last folder, and its result is ignored; the path is returned
			// either way. It always ends with a separator, so callers can append a file name.
			f.mkdir();
		}
		
		return dir;
    }
    
    /**
     * Removes data from a monthly database.
     * 
     * Locks and unlocks the project directory.
     * 
     * @param id - the server thread ID
     * @param filename - the file name
     * @param startTime - start time
     * @param endTime - end time
     * @throws ConfigurationException if the monthly database file cannot be opened
     * @throws SQLite.Exception if the data cannot be removed
     * @throws LockException if the project directory cannot be locked
     */
    public void deleteMonthlyData(Integer id, String filename, int startTime, int endTime) throws ConfigurationException, SQLite.Exception, LockException
    {
        // open the monthly database's session
        MonthDatabase session;
    	// The month database is opened before the project lock is taken, so a failure to open it
    	// throws without leaving the lock held.
    	try {
    		
            session = new MonthDatabase(getProjectName(), filename, getDataFolder());

        } catch(ConfigurationException ce) {
    		ServerApplication.log(Level.INFO, "Error opening month database " + filename + " ", ce);
        	throw ce;
        }
        
    	// lock the project
        if(acquireLock(id, true) == false)
        {
        	ServerApplication.log(Level.INFO, ("Failed deleting project '" + getProjectName() +
        			"' monthly data for server thread ID : " + id + " : cannot acquire the project lock"));
        	session.close();
            throw new LockException("Failed deleting project monthly data : cannot acquire the project lock");
        }
        try
        {
        	// lock the session
            lockDatabases(this, session, null, null);
            
            try 
            {
            	// get the table names in the monthly database
                session.loadTableNames();
                if ( !session.hasTables() )
                {
                	// Returning early still runs both finally blocks, so an empty file is closed
                	// and the project lock is released.
                	return;
                }
                
                // remove the records in the monthly database tables
    			deleteDataInRange(startTime, endTime);
            }
            catch(SQLite.Exception e)
            {
            	ServerApplication.log(Level.INFO, "Error removing data", e);
            	throw e;
            }
            finally 
            {
                // unlock the session
            	unlockDatabases(this);
                // close the monthly database's session
                session.close();
            }    
        }
        finally
        {
        	// unlock the project
        	if(releaseLock(id) == false)
        	{
        		ServerApplication.log(Level.INFO, ("Failed deleting project '" + getProjectName() + 
        				"' monthly data for server thread ID : " + id + " : cannot release the project lock"));   
        	}
        }
    }   
    

    /**
     * Deletes the previous monthly databases. Locks and unlocks the project.
     * 
     * @param id - the server thread ID
     * @throws LockException if the project directory cannot be locked
     */
    public void deletePreviousMonths(Integer id)
        throws ConfigurationException, LockException
    {
    	// lock the project
        if(acquireLock(id, true) == false)
        {
        	ServerApplication.log(Level.INFO, ("Failed deleting project '" + getProjectName() + "' previous month databases for server thread ID : " + 
        			id + " : cannot acquire the project lock"));
            throw new LockException("Failed deleting project '" + getProjectName() + "' previous month databases : cannot acquire the project lock");
        }
        try 
        {
            
            // Old month databases are deleted while the project lock is held.
            getMonthDatabases().getDatabase().deletePreviousDatabases();
        } 
        finally 
        {
            // unlock the project
        	if(releaseLock(id) == false)
        	{
        		ServerApplication.log(Level.INFO, ("Failed deleting project '" + getProjectName() + "' previous month databases for server thread ID : " + 
        				id + " : cannot release the project lock"));   
        	}
        }
    }
    
    //---------------------------------------------------
	public abstract void deleteDataInRange(int startTime, int endTime) throws SQLite.Exception;

}
