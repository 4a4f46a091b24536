package com.evdevel.util;

/**
 * Thrown when a project cannot be backed up or restored now: an update or another backup or
 * restore holds it.
 */
public class ProjectBackupRestoreLockException extends Exception
{
	public ProjectBackupRestoreLockException(String message)
	{
		super(message);
	}
}
