/*
 * Keeps one shared ProjectDatabase and switches its database field between a DateAwareDatabase and
 * a RemoteMonthDatabase, following isRemote(), each time getInstance, open or openForWrite picks
 * one for a path. getTestInstance always uses the local kind, opens it for writing and binds it to
 * the project.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DateAwareDatabase;
import com.evdevel.db.ProjectDbConnection;
import com.evdevel.db.RemoteMonthDatabase;

/**
 * A project's database interface, shared as a single instance.
 */
public class ProjectDatabase extends ProjectDbConnection
{
    private static ProjectDatabase instance = null;

    /**
     * Every call replaces the wrapped database, even when the instance already exists, so all
     * holders of the shared object see the newest choice. Nothing is opened here.
     */
    static ProjectDatabase getInstance(String path) {
        if (instance == null)
            instance = new ProjectDatabase();
        instance.database =
            !isRemote() ? DateAwareDatabase.getInstance(path)
            : RemoteMonthDatabase.getInstance(path);
        return instance;
    }

    /**
     * Gets a TEST instance; the caller must be a junit test class.
     */
    static ProjectDatabase getTestInstance(Project proj, Object caller) throws ConfigurationException {

        // The check passes only when the lowercased class description, which includes the package
        // name, contains "test".
        if (caller.getClass().toString().toLowerCase().indexOf("test") == -1)
        {
            throw new RuntimeException("Caller must be a junit test class");
        }

        if (instance == null)
            instance = new ProjectDatabase();

        instance.database = 
            DateAwareDatabase.getInstance(
                                proj.getProjectName());
        instance.database.open(true);
        instance.database.setProject(proj);
        return instance;
    }


    /**
     * Opens the database.
     * @param path the name of the project
     */
    void open(String path) throws ConfigurationException
    {
        if (isRemote()) {
            database = RemoteMonthDatabase.getInstance(path);
        }
        else {
            database = DateAwareDatabase.getInstance(path);
        }
        // An already open database is reused as it is. Otherwise it is opened with false, where
        // openForWrite passes true.
        if (!database.isOpen())
            database.open(false);
    }
    
    boolean isConnected() {
        return database.isConnected();
    }

    void openForWrite(String path) throws ConfigurationException
    {
        // In remote mode the current database is left unchanged and nothing is opened for writing.
        if (isRemote()){
            return;
        }
            

        database = DateAwareDatabase.getInstance(path);
        if (!database.isOpen())
            database.open(true);
    }


	/**
	 * Precondition: database must hold a RemoteMonthDatabase, as chosen when isRemote() is true;
	 * otherwise the cast throws ClassCastException.
	 */
	@Override
	public void removeDbData(String frMonth, int cutoffLinks, int cutoffSummary) {
		((RemoteMonthDatabase)database).removeDbData(frMonth, cutoffLinks, cutoffSummary);
	}


}
