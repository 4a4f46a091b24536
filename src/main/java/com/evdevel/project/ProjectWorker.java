package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;

import java.util.logging.Level;

/**
 * Runs report tasks one after another, either on a pool thread or, without a UI, on the thread
 * that calls run(). Once its loop ends, the worker is not reused.
 */
class ProjectWorker implements Runnable {
	private ProjectWorkerManager manager;	
	private ProjectTask currentTask;
	
	private boolean dying;	
	private ProjectTask pendingTask;
	
	private int workerId;	
	private static int instCounter = 0;
	
	ProjectWorker(ProjectWorkerManager prjManager, boolean runParallel)
	{
		dying = false;		
		// Ids start at 1 and appear in getName(), e.g. "ProjectWorker#1".
		workerId = ++instCounter;
		
		AbstractApplication.log(Level.FINEST, "*********** Created ProjectWorker instance # "+ workerId);				
		this.manager = prjManager;
		
		// Submitted from the constructor, so run() may start before a task is assigned; it then
		// waits in the polling loop.
		if(runParallel)
			manager.execute(this);
	}

	int getWorkerId()
	{
		return workerId;
	}
	
	synchronized void die()
	{
		AbstractApplication.log( Level.FINEST, "*********** ProjectWorker instance # " + workerId + " Die()" );
		this.dying = true;		
	}
	
	synchronized void setPendingTask(ProjectTask task) {
		
		AbstractApplication.log( Level.FINEST, "*********** ProjectWorker instance # " + workerId + " SetPendingTask()" );
		
		// A running task is asked to stop and the new one waits as pending. A refresh is joined to
		// an earlier pending refresh, whose sources are refreshed first; any other task takes the
		// place of the earlier pending task.
		if( this.currentTask != null ) {
			this.pendingTask = this.pendingTask instanceof ReportTask && task instanceof ReportTask ? ((ReportTask)this.pendingTask).followedBy((ReportTask)task) : task;
			this.currentTask.stop();
		}
		else {
			assignTask(task);
		}
	}
	
	void assignTask(ProjectTask task) {
		
		AbstractApplication.log( Level.FINEST, "*********** ProjectWorker instance # " + workerId + " run()" );
		
		synchronized(this) {
			this.currentTask = task;
			notifyAll();
		}
	}
	
	public void run() {
		
		while( !this.dying ) {
			
			/* *  Parallel mode 
			*	Forces the working thread to wait
			*	until the next runnable is assigned	*/
			while( this.currentTask == null ) {
			
				synchronized(this) {
					try 
					{
						wait(100);
					}
					catch(InterruptedException ex) 
					{						
					}
				}
			}						
			
			/* * Execute the current assigned task
			*	The task's execution can be stopped by another process found
			*	in the ProjectWorkerManager that has as effect the forced completion
			*	of the current task
			*/
			while( this.currentTask != null ) {
				try {
					// acquire the database lock - and block if necessary					
					// If the required lock cannot be granted, an exception is thrown
					this.manager.acquireLock(this.currentTask);
					
					// run the task
					try {
						this.currentTask.runTask();
					} catch ( Throwable th ) {
						// ConfigurationException leaves through the outer catch after the finally
						// block has released the lock. Any other failure is logged and the worker
						// moves on to the pending task.
						if( th instanceof ConfigurationException ) {
							throw (ConfigurationException)th;
						} else {
							String description = this.currentTask.getSubject() != null ? 
									this.currentTask.getSubject().getTitle() : null;
							AbstractApplication.log(Level.INFO, "Exception ocurred while running ProjectWorker for project '" + 
								this.currentTask.getProjectName() + "': " + this.currentTask.getTaskDescription() +
								" failed for '" + description + "'", th);
						}
					}
					finally {
						// Release the lock
						this.manager.releaseLock(this.currentTask);
					}
					
				} catch ( OverlappingProjectWorkerLockException e ) {
					// a deadlock attempt was detected => stop running
					AbstractApplication.log(Level.SEVERE, "Exception ocurred while requesting ProjectWorker lock for project '" + 
							this.currentTask.getProjectName() + "': " + this.currentTask.getTaskName(), e );
					this.manager.removeWorker(this.currentTask.getReportId());
				} catch (ConfigurationException e) {
					AbstractApplication.log(Level.INFO, "Exception ocurred while running : " + this.currentTask.getTaskName() + " for project '" + 
						this.currentTask.getProjectName() + "': " + e.getMessage());
					this.manager.removeWorker(this.currentTask.getReportId());
					this.manager.handleConfigurationFailure(e);
					// After a configuration failure the pending task is dropped, so the worker
					// finishes and dies.
					this.pendingTask = null;
				}
				
				// The check for a pending task and finish(), which removes this worker from the
				// manager, hold the manager's worker table, as runReport does while it finds this
				// worker and hands it a task: such a task is found pending here, and none comes
				// later.
				synchronized(this.manager.reportWorkers) {
				synchronized(this) {
				if( this.pendingTask != null ) {
					AbstractApplication.log( Level.FINEST, "*********** ProjectWorker instance # run() pending task found." );
					
					this.currentTask = this.pendingTask;
					this.pendingTask = null;
					
				} else {
						// With no pending task the worker finishes the task and marks itself
						// dying, which ends both loops.
						this.currentTask.finish();
						this.currentTask = null;
						this.die();
						break;
				}
				}
				}
				
			} // inner while( this.currentTask != null )			
			
			AbstractApplication.log( Level.FINEST, "*********** ProjectWorker instance # " + workerId + " finishing running task" );
			
		} // outer while( !this.dying )
		
		AbstractApplication.log( Level.FINEST, "*********** ProjectWorker instance # " + workerId + " exiting run()" );
	}
	
	@Override
	protected void finalize() {
		AbstractApplication.log( Level.FINEST, "*********** Finalized ProjectWorker instance # " + workerId );
	}
	
	public String getName() {
		return "ProjectWorker#" + workerId;
	}
}
