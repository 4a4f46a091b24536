package com.evdevel.ui;

/**
 * Told by the BackupDialog how a backup ended. An implementer overrides one of the names of the
 * finish; each hands on to the next. A cancelled backup counts as one that did not succeed.
 */
public interface BackupCallback
{
    default void backupFinished(boolean success)
    {
        onBackupFinished(success);
    }

    default void onBackupFinished(boolean success)
    {
        onBackupComplete(success);
    }

    default void onBackupComplete(boolean success)
    {
    }

    default void backupCanceled()
    {
        backupFinished(false);
    }

    /** The backup of nfiles files starts; each file written advances one step. */
    default void startBackupProgress(int nfiles)
    {
    }

    default void advanceBackupProgress()
    {
    }

    default void closeBackupProgress()
    {
    }
}
