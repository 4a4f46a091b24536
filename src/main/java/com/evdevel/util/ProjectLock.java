/*
 * Guards a project by name with the application storage's backup lock: acquire refuses while an
 * update or backup/restore lock exists and otherwise takes the backup lock, and release drops it.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Make sure only one process (update, backup or restore) is performed on a project.
 */
public class ProjectLock {

    private String projectName;

    public ProjectLock(String projectName) {
        this.projectName = projectName;
    }

    public void acquire() throws ProjectBackupRestoreLockException {

        // The update lock is checked first, so when both locks exist the update message is the one
        // reported.
        if (AbstractApplication.GetApplicationStorage().isUpdateFileLocked(projectName)) {
            throw new ProjectBackupRestoreLockException(Message.Arg(AbstractApplication.getResourceBundle(), "update.is.running.this"));
        } else if (AbstractApplication.GetApplicationStorage().isBackupFileLocked(projectName)) {
            throw new ProjectBackupRestoreLockException(Message.Arg(AbstractApplication.getResourceBundle(), "backup.restore.is.running"));
        } else {
            try {
                AbstractApplication.GetApplicationStorage().lockBackupFile(projectName);
            } catch (IOException e) {
                // IO failures are rethrown as the lock exception with the project name, so callers
                // handle one exception type.
                throw new ProjectBackupRestoreLockException("Failed to acquire backup/restore lock for project " + projectName + ": " + e.getMessage());
            }
        }
    }

    public boolean isLocked() {
        return AbstractApplication.GetApplicationStorage().isBackupFileLocked(projectName);
    }

    public void release() {
        try {
            AbstractApplication.GetApplicationStorage().unlockBackupFile(projectName);
        } catch (IOException e) {
            // A failed release is only logged at INFO; the caller is not told.
            AbstractApplication.log(Level.INFO, "Could not release backup/restore lock for project " + projectName, e);
        }
    }
}
