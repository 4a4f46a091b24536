package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.DbMigrationListener;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.util.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;

/******************************
 * 
 *	Controls the lock file that guards
 *	the upgrade of a project's database schema
 *
 */

public class MigrateFileLock {

	// stream kept open while the lock is held
	private FileOutputStream lockStream = null;
	
	/**
	 * Each instance holds one stream and one lock. tryLock and lock overwrite both, so an
	 * instance tracks a single lock at a time.
	 */
	private FileLock fileLock = null;
	
	// statistics
	private static int acquireCount = 0;
	/**
	 * The counters are static, shared by all instances, and logged only when locking or unlocking
	 * fails.
	 */
	private static int releaseCount = 0;
	
	/**************************************
	 * 
	 * Locks the project and upgrades its database schema
	 * 
	 * @param upgradeTool
	 * @param projectName
	 * @param projectDir
	 * @return
	 * @throws ConfigurationException
	 */
	
	public boolean runUpgradeLocked (
			DbSchemaUpgradeTool upgradeTool,
			String projectName, String projectDir, String projectTmpDir,
			DbMigrationListener dataMigrationListener, DbMigrationListener redMigrationListener)
			throws ConfigurationException {
		
		// the lock is taken in the project's own directory
		String lockDir = projectDir + projectName;		
		FileLock migrateFileLock = null;		
		
		try {
			// lockDir is a plain concatenation: "/prj/" and "alpha" give
			// "/prj/alpha/migrate.lock", while "/prj" and "alpha" would give
			// "/prjalpha/migrate.lock".
			migrateFileLock = tryLock(lockDir, projectName);
			
			// null means the file lock is held elsewhere; the upgrade is refused at once
			// instead of waiting.
			if ( migrateFileLock == null ) {
				throw new ConfigurationException(
						Message.Arg(AbstractApplication.getMessageBundle(), "project.upgrade.running"));
			} else {
				// Both listeners are optional and are told of the start before the schema upgrade
				// runs, the red one first.
				if(redMigrationListener != null)
					redMigrationListener.onMigrationStart();
				
				if(dataMigrationListener != null)
					dataMigrationListener.onMigrationStart();
				
				// DB migration should completed with success
				if ( !upgradeTool.upgrade ( 
						1, projectDir, projectTmpDir) ) {
					// A failed upgrade is reported with status 3.
					throw new ConfigurationException(
							Message.Arg(AbstractApplication.getMessageBundle(), "prj.db.upg.fail"),
							3);
				}
			}			
		} catch (FileNotFoundException e) {
			// some information for the log file
			AbstractApplication.log(Level.INFO, 
					"Failed to acquire migrate lock when loading project '"
					+ projectName + "'", e);
			throw new ConfigurationException(
					Message.Arg(AbstractApplication.getMessageBundle(), "project.convert.cannot.lock", projectName));
		} catch (IOException e) {
			// some information for the log file
			AbstractApplication.log(Level.INFO, 
					"Failed to acquire migrate lock when loading project '"
					+ projectName + "'", e);
			throw new ConfigurationException(
					Message.Arg(AbstractApplication.getMessageBundle(), "project.convert.cannot.lock", projectName));
		} finally {
			// Runs whether or not the lock was obtained; unlock also closes the stream opened by
			// tryLock.
			upgradeTool.cleanup();	
						
			// unlock the project's upgrade process, regardless of the result
			try {	
				// An unlock failure is only logged, so it cannot replace an exception already
				// leaving the try block.
				unlock(lockDir, projectName);
			} catch (IOException ie) {
				// some information for the log file
				AbstractApplication.log(Level.INFO,
						"Failed to release migrate lock when loading project '"
						+ projectName + "'", ie);
			}
		}
		
		// Always true; every failure is reported as a ConfigurationException.
		return true;
	}
	
	
	/**
	 * Tries to lock the migrate lock file of the given project without blocking.
	 *
	 * @param	projectDir the dir. where the lock file will be created
	 * @param	project the project name
	 * @return	the acquired lock, or null if another process or this JVM holds it
	 *
	 * @exception FileNotFoundException
	 * @exception IOException
	 */ 
	private FileLock tryLock( String projectDir, String project )
        throws FileNotFoundException, IOException 
    {    	
        String fileName = getLockFilePath(projectDir, project);
    	
    	File lockFile = new File( fileName );
    	
        this.lockStream = null;
        try 
        {
        	// FileOutputStream creates or truncates the file and throws FileNotFoundException when
        	// it cannot, for example when the directory is missing.
        	this.lockStream = new FileOutputStream(lockFile);            
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it.
            this.fileLock = (lockStream.getChannel()).tryLock();
        } catch (OverlappingFileLockException e) {
        	this.fileLock = null;
        }        
        

        return this.fileLock;
    }

    /**
	 * Locks the migrate lock file of the given project, blocking until the lock is available.
	 *
	 * @param	projectDir the dir. where the lock file will be created
	 * @param	project the project name
	 *
	 * @exception FileNotFoundException
	 * @exception IOException
	 */ 
	public void lock( String projectDir, String project )
        throws FileNotFoundException, IOException 
    {    	
        String fileName = getLockFilePath(projectDir, project);
    	
    	File lockFile = new File( fileName );    	
    	
        this.lockStream = null;
        try 
        {
        	this.lockStream = new FileOutputStream(lockFile);
            
            // Blocks until no other process holds the lock.
            this.fileLock = (lockStream.getChannel()).lock();
        } catch (OverlappingFileLockException e) {
			// the lock is already held within this JVM
			this.fileLock = null;
			logLockStatistics();
			throw new IOException("Migrate file lock already held within this JVM", e);
		} catch (ClosedChannelException cce) {
			logLockStatistics();
			throw cce;
        } catch (IOException ioe) {
			logLockStatistics();
			throw ioe;
		} 
        
        // increment the lock statistics counter
        acquireCount++;
        
        AbstractApplication.log(Level.FINEST, "Migrate file lock acquired on: " + getLockFilePath(projectDir, project));
    }
	
	/**
	 * Unlocks the migrate lock file of the given project.
	 *
	 * @param	projectDir the dir. where the lock file was created
	 * @param	project the project name
	 *
	 * @exception IOException
	 */
	public void unlock(String projectDir, String project) throws IOException {

		// releaseCount rises only when both the release and the close succeed.
		try {
			// The lock is released before the stream is closed; closing the stream also closes its
			// channel.
			if( this.fileLock != null) {
				this.fileLock.release();
				AbstractApplication.log(Level.FINEST, "Migrate file lock released on: " + getLockFilePath(projectDir, project));
			}
			
			if( this.lockStream != null )				
				this.lockStream.close();
			
		} catch (IOException ioe) {
			logLockStatistics();
			throw ioe;
		}
		
		// increase the lock released counter
		releaseCount++;
	}

	/**
	 * Logs the number of migrate locks acquired and released
	 */
	private void logLockStatistics() {
		AbstractApplication.log( Level.INFO, 
				"Project migrate file lock statistics: acquired = " + acquireCount + 
				" released = " + releaseCount);
	}

	/**
	 * Get the full path and filename for the migrate lock file.
	 *
	 * @param	projectDir the dir. where the lock file will be created
	 * @param	prjName - the Project name
	 *
	 * @return	the full path and filename of the migrate lock file
	 */
	private String getLockFilePath(String projectDir, String prjName) 
	{
		/* If an individual location for a project is specified
		 * use it, otherwise the project's directory under the
		 * application's data folder is used
		 */
		
		String dir = (projectDir!=null) ? projectDir :  AbstractApplication.GetApplicationFolder() +
				"/data/" + prjName;
		
        // With a null projectDir the file lands in the application folder under
        // "/data/<prjName>/migrate.lock".
        return (dir + "/migrate.lock");
    }
	
}
