/*
 * Callbacks through which a worker reports its start, its progress with a link count, failure and
 * finish.
 */
package com.evdevel.linkmanager.datagatherer;

public interface WorkerListener {

	public void NotifyWorkerProgress(int workerProgress, int linkCount);

	public void NotifyWorkerFinished();

	public void NotifyWorkerStarted();

	public void NotifyWorkerFailed();

}
