package com.evdevel.project;

/**
 * A thread asked for the project lock while it already holds it.
 */
public class OverlappingProjectWorkerLockException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OverlappingProjectWorkerLockException(String message)
	{
		super(message);
	}
}
