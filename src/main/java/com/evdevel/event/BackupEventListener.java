package com.evdevel.event;

/**
 * Marks the objects that start project backups and follow them.
 */
public interface BackupEventListener
{
	/** The backup writes that many files. */
	default void setTotalCount(int totalCount)
	{
	}

	/** One file is written. */
	default void progressStep()
	{
	}

	default boolean isBackupCanceled()
	{
		return false;
	}
}
