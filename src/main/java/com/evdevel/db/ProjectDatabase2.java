package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.util.ProgressEventListener;
import com.evdevel.util.ServerAccessData;

import java.util.ArrayList;

/**
 * Project storage and access operations on top of the configurable database.
 */
public interface ProjectDatabase2 extends ConfigurableDatabase, DatabaseAccess, FileLock, DatabaseOperation
{
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * file name.
     */
    public static final String DB_FILE_NAME = "application.db";
    
    
    public boolean isOpen();
    
    /**
     * In this group, only getServerAccess and isProjectLocked declare ConfigurationException. The
     * rest report through their return values.
     */
    public ServerAccessData getServerAccess(String username, String password) 
        throws ConfigurationException;
    
    public boolean isProjectLocked(String projectName) 
        throws ConfigurationException;
    
    public void refreshCache();
    
    public void updateOwner(String projectName, String userName);

    public boolean isReadOnly();

    default boolean isWritable()
    {
        return !isReadOnly();
    }

    public boolean hasChanges();

    public ArrayList listProjects();

    public ArrayList listFiles(String path);

    public FileContentResult readFileContent(String path, String fileName);

    public ArrayList listVersions(String path);

    public ArrayList listUsers(String projectName);

    public FileContentResult readProjectContent(String path);

    public boolean saveProjectEntry(String path, String flashName, ProgressEventListener
                        progressListener, String logDetails);

    public boolean updateProjectEntry(String path, String comment,
                                      String logDetails, int accessLevel);

    public boolean checkProjectAccess(String projectName, int accessLevel);

    public boolean grantProjectAccess(String projectName, String commentTag,
                                      int accessLevel);

    public void setProjectLevel(String projectName, int accessLevel);
    
    public FileContentResult readReportContent(String projectName);
    
    /**
     * Deletes a project.
     * 
     * @param projectName
     */
    public DeleteProjectStatus deleteProject(String projectName);
    
    
    public ArrayList listAllProjects(boolean readOnlyDal);

    public RenameProjectStatus renameProject(String oldName, String newName, boolean duplicate);

    /**
     * The only method here that declares SQLite.Exception.
     */
    public int countRows(String statement) throws SQLite.Exception;

    public long getProjectSize(String projectName);

    public void removeProjectFiles(String projectName);

    public void clearProjectLog(String projectName);

    /** The database file; null when the database is not a local file. */
    default String getFilePath()
    {
        return null;
    }

    /** The file is in a format this version cannot read. */
    default boolean needsConversion()
    {
        return false;
    }

    /** Makes the user of that name and password (MD5) the current user, when they match. */
    default void login(String userName, String passwordMD5)
    {
    }

    /** Switches the connection to the user of that name; false when there is no such user. */
    default boolean switchUser(String userName) throws ConfigurationException
    {
        return true;
    }

    /** Drops the connection of the user who left; a local file has none. */
    default void resetConnection()
    {
    }

    /** The access data the server gives for this machine; a local database has none. */
    default ServerAccessData getServerAccessData(String serverName, String serverPort) throws ConfigurationException
    {
        return null;
    }

    /** Hands the server's licence to the database; only a server's database keeps one. */
    default void applyLicense(String license)
    {
    }
}
