package com.evdevel.project;

/**
 * A request for the project lock (ProjectWorkerManager.acquireLock): 0 database writer,
 * 1 report refresh, 2 database reader. getName names the invoking thread.
 */
interface LockRequest
{
	int getLockType();

	String getTaskName();

	String getName();
}
