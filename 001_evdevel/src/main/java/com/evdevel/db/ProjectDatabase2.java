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

    public RenameProjectStatus renameProject(String oldName, String newName, boolean overwrite);

    /**
     * The only method here that declares SQLite.Exception.
     */
    public int countRows(String statement) throws SQLite.Exception;

    public long getProjectSize(String projectName);

    public void removeProjectFiles(String projectName);

    public void clearProjectLog(String projectName);
}
