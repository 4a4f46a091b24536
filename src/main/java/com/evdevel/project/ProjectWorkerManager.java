package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.AccessKey;
import com.evdevel.RequestsHandler;
import com.evdevel.ConfigurationException;
import com.evdevel.LockManager;
import com.evdevel.NamedThreadFactory;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.Database2;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DbObservable;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.filter.DataFilter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.ui.DelegatingDatabase;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

/*
 * Lock types used by the lock manager:
 *   0 - database writer
 *   1 - report refresh
 *   2 - database reader
 */
public class ProjectWorkerManager implements LockManager, AccessKey, RequestsHandler {

	/**
	 * Created on the first call to getInstance and reused afterwards.
	 */
	private static ProjectWorkerManager instance;
	
	private ThreadPoolExecutor workerPool;
	private String projectName;
	
	Hashtable reportWorkers;	
	private Vector readerTasks;
	private Vector writerTasks;
	private HashSet activeLocks;
	private Hashtable lockOwners;
	
	private int refreshLocksAcquired = 0;
	private int writeLocksAcquired = 0;
	private int refreshLocksReleased = 0;
	private int writeLocksReleased = 0;
	private int activeLockCount = 0;
		
	public void execute(Runnable task) {
		// Not the manager's lock: runReport creates workers while holding reportWorkers, and
		// removeWorker takes the manager's lock and then reportWorkers.
		synchronized(ProjectWorkerManager.class) {
		if( this.workerPool == null) {
			// Worker pool size is configured to 20 threads
			this.workerPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(
					20, new NamedThreadFactory("prjmanager.poolthread", 5));
		}
		}
		
		// newFixedThreadPool queues submissions without bound, so with 20 workers busy, further
		// tasks wait in the queue instead of being rejected.
		this.workerPool.submit(task);
	}
	
	public static synchronized ProjectWorkerManager getInstance() {
		if( instance == null) {
			instance = new ProjectWorkerManager();
		}
		
		return instance;
	}
	
	private ProjectWorkerManager() {
		reportWorkers = new Hashtable();
		readerTasks = new Vector();
		writerTasks = new Vector();
		activeLocks = new HashSet();
		lockOwners = new Hashtable();
	}
	
	void setProjectName(String pName) {
		this.projectName = pName;
	}
	
	String getProjectName() {
		return this.projectName;
	}

	String getTitle() {
		return getProjectName();
	}
	
	void removeWorker(Integer reportId) {
		reportWorkers.remove(reportId);
	}
	
	synchronized void removeReaderTask(ProjectDbReaderTask aReaderTask) {
		readerTasks.remove(aReaderTask);
	}
	
	synchronized void removeWriterTask(DatabaseTask aWriterTask) {
		writerTasks.remove(aWriterTask);
	}	
	
	/**
	 * Only statuses 5 and 4 report a lost server connection; a null exception or any other status
	 * is ignored.
	 */
	synchronized void handleConfigurationFailure(ConfigurationException ex) {
		if( ex != null &&
		   (	ex.GetStatus() == 5 ||
				ex.GetStatus() == 4) ) {
			AbstractApplication.HandleServerConnectionFailed(false);
		}
	}
	
	/*
	 *  Runs the report generation as a WorkerTask.
	 *  If a report is already being generated for the same report id, hands the new task
	 *  to the running worker as its pending task and asks it to stop the current one.
	 */
	void runReport(
			DbObservable dbObservable, 
			DatabaseOperation dbOperation,
			ProjectDatabase2 theDB, 
			Integer forReportId, 
			DelegatingDatabase[] observers) {
		
		ProjectWorker  worker = null;
		ReportTask reportTask = new ReportTask(dbObservable, dbOperation, theDB, forReportId, observers, this);
		
		// The lookup and the put share one monitor, so at most one ProjectWorker is registered per
		// report id.
		synchronized( reportWorkers) {
			worker = (ProjectWorker)reportWorkers.get(forReportId);
			if( worker != null) {				
				reportTask.setName(worker.getName());
				AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Existing running ProjectWorker #" + worker.getWorkerId() + 
						" for report id [" + forReportId + "]. Stopping running task...");				
				// The task waits as pending while the worker stops its current one. A later call
				// for the same id joins a pending task that has not started yet.
				worker.setPendingTask(reportTask);
				return;
			} else {
				AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new ProjectWorker for report id [" + forReportId + "]");
				worker = new ProjectWorker(this, AbstractApplication.ShowUI());
				reportTask.setName(worker.getName());
				reportWorkers.put(forReportId, worker);
			}
		}		
		
		// A new worker has no current task, so setPendingTask assigns this one directly.
		worker.setPendingTask(reportTask);
	}
	
	/**
	 * True while any report worker is registered or any reader or writer task is listed.
	 */
	boolean hasActiveWork() {
		return reportWorkers.size() > 0 || readerTasks.size() > 0 || writerTasks.size() > 0;
	}
	
	void runPrintableReport(
			DbObservable dbObservable, 
			DatabaseOperation dbOperation,
			ProjectDatabase2 theDB,
			PrintableReport report) {		
		
		ReportGenerateTask reportTask = new ReportGenerateTask(dbObservable, dbOperation, theDB, report, this);

		synchronized(reportWorkers) {
			ProjectWorker worker = (ProjectWorker)reportWorkers.get(report.getReportId());		
			
			if (worker != null) {					
				reportTask.setName(worker.getName());
				AbstractApplication.log( Level.FINEST, "[ProjectWorkerManager] Existing running ProjectWorker #" + worker.getWorkerId() + 
								" for printable report id [" + report.getReportId() + "]. Stopping running task..." );
				worker.setPendingTask(reportTask);
			} else {
				AbstractApplication.log( Level.FINEST, "[ProjectWorkerManager] Creating new ProjectWorker for printable report id [" + report.getReportId() + "]" );
				
				boolean showUI = AbstractApplication.ShowUI();
				worker = new ProjectWorker(this, showUI);
				
				// FOR SERVER SIDE
				if( showUI == true )
					reportTask.setName(worker.getName());
				else
					reportTask.setName(Thread.currentThread().getName());

				reportWorkers.put(report.getReportId(), worker);				
				report.beginGeneration();
				
				worker.assignTask(reportTask);

				// FOR SERVER SIDE - run in serial mode
				if( showUI == false )
					worker.run();				
			}
		}		
	}
	
	public void runDbWriter(
			Database2 theDB,
			Database2 mirrorDB,
			Database2 ssDB,
			DatabaseTask runnable,
			DataFilter filter) throws ConfigurationException, LockException {
		
		// The update runs on the calling thread, which blocks in acquireLock until no other lock
		// is held.
		DbUpdaterWorker updater = new DbUpdaterWorker(theDB, mirrorDB, ssDB, runnable, this);
		updater.setName(Thread.currentThread().getName());
		
		AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new worker for DB updater " + runnable.getWriterName());
		
		synchronized(writerTasks) {
			writerTasks.add(runnable);
		}		
		
		// acquireLock declares only OverlappingProjectWorkerLockException, so the
		// ConfigurationException, LockException and runtime failures caught below arise after the
		// lock was granted, and it is released before rethrowing. An overlapping request skips the update and
		// returns normally.
		try {
			acquireLock(updater);			
			// run the database update operation
			updater.runUpdate(filter);
			releaseLock(updater);
		} catch ( OverlappingProjectWorkerLockException e ) {
			// a deadlock attempt was detected => unset as a waiting process
			AbstractApplication.log(Level.SEVERE, "Exception ocurred while requesting ProjectWorker lock for project '" + 
					this.projectName + "': " + runnable.getWriterName(), e );
			removeWriterTask(runnable);
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Exception ocurred while running : " + runnable.getWriterName() + 
					" for project '" + this.projectName + "' : " + e.getMessage());
			releaseLock(updater);
			
			removeWriterTask(runnable);
			throw e;
		} catch (LockException le) {
			AbstractApplication.log(Level.INFO, "Exception ocurred while running : " + runnable.getWriterName() +
					" for project '" + this.projectName + "' : " + le.getMessage());
			releaseLock(updater);
			
			removeWriterTask(runnable);
			throw le;
		} catch (RuntimeException re) {
			// a task that fails unexpectedly gives the lock back like the checked failures above
			releaseLock(updater);
			removeWriterTask(runnable);
			throw re;
		}
	}
	
	public void runDbReader(
			Database2 theDB,
			Database2 mirrorDB,
			Database2 ssDB,
			ProjectDbReaderTask runnable) throws ConfigurationException, LockException {
	
		DbReaderWorker dbReader = new DbReaderWorker(theDB, mirrorDB, ssDB, runnable, this);		
		dbReader.setName(Thread.currentThread().getName());
		
		AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new worker for DB reader " + runnable.getReaderName());
		
		synchronized(readerTasks) {
			readerTasks.add(runnable);
		}		
		
		try {
			// preload runs only when needsPreload is true; otherwise the lock is taken and
			// released with nothing done in between.
			acquireLock(dbReader);			
			
			if( runnable.needsPreload() ) {			
				dbReader.preload();
			}
			
			releaseLock(dbReader);
		} catch ( OverlappingProjectWorkerLockException e ) {
			// a deadlock attempt was detected => unset as a waiting process
			AbstractApplication.log(Level.SEVERE, "Exception ocurred while requesting ProjectWorker lock for project '" + 
					this.projectName + "': " + runnable.getReaderName(), e );
			removeReaderTask(runnable);
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Exception ocurred while running : " + runnable.getReaderName() + 
					" for project '" + this.projectName + "' : " + e.getMessage());
			releaseLock(dbReader);
			
			removeReaderTask(runnable);
			throw e;			
		} catch (LockException le) {
			AbstractApplication.log(Level.INFO, "Exception ocurred while running : " + runnable.getReaderName() +
					" for project '" + this.projectName + "' : " + le.getMessage());
			releaseLock(dbReader);
			
			removeReaderTask(runnable);
			throw le;
		} catch (RuntimeException re) {
			releaseLock(dbReader);
			removeReaderTask(runnable);
			throw re;
		}
	}
	
	// The lock statistics under the names the project reads them by.
	boolean isBusy() {
		return hasActiveWork();
	}

	// the tasks not yet done (waiting or running) and the locks held: AbstractProject.getUnusedCount
	// is the tasks still to be done, which a project switch waits for
	int getTotalCount() {
		return getPendingCount() + activeLockCount;
	}

	int getActiveCount() {
		return activeLockCount;
	}

	int getDeletedCount() {
		return refreshLocksReleased + writeLocksReleased;
	}

	int getPendingCount() {
		return readerTasks.size() + writerTasks.size();
	}

	public int getReaderCount() {
		return readerTasks.size();
	}
	
	public int getRefreshLocksAcquired() {
		return refreshLocksAcquired;
	}
	
	public int getWriteLocksAcquired() {
		return writeLocksAcquired;
	}	
	
	public int getRefreshLocksReleased() {
		return refreshLocksReleased;
	}
	
	public int getWriteLocksReleased() {
		return writeLocksReleased;
	}	
	
	int getActiveLockCount() {
		return activeLockCount;
	}
	
	private void wakeAllRefreshWorkers() {
		AbstractApplication.log(Level.FINEST, "**Lock manager** Waking all Report Refresh Workers.");
		
		synchronized(reportWorkers) {
			reportWorkers.notifyAll();
		}
	}
	
	private void wakeDbWriter() {
		AbstractApplication.log(Level.FINEST, "**Lock manager** Waking a Database Writer.");
		
		synchronized(writerTasks) {
			writerTasks.notify();
		}
	}
	
	private void wakeDbReader() {
		AbstractApplication.log(Level.FINEST, "**Lock manager** Waking a Database Reader.");
		
		synchronized(readerTasks) {
			readerTasks.notify();
		}
	}
	
	void releaseLock(LockRequest refreshRequest) {
		AbstractApplication.log(Level.FINEST, "**Lock manager** Release lock requested by : " + refreshRequest.getTaskName());
		
		/* *	Release the lock and wake the workers that are waiting
		*	(according to the lock type that has been released)		
		*/
		
		synchronized(activeLocks) {
			activeLocks.remove(refreshRequest);
			
			synchronized(lockOwners) {
				lockOwners.remove(refreshRequest.getName());
			}
			
			// check if any other process is running
			if( activeLocks.size() == 0 ) {
				wakeDbReader();
				wakeAllRefreshWorkers();
				wakeDbWriter();
			} else {
				// if there are processes running => check the
				// release lock type to determine the lock strategy				
				switch( refreshRequest.getLockType() ) {					
					case 2:					
					case 1:
						wakeDbReader();
						wakeAllRefreshWorkers();
				}
			}
			
			// Types 1 and 2 count as refresh locks and any other type as a write lock. Acquiring
			// uses the same split, so the acquired and released counters stay comparable.
			if( refreshRequest.getLockType() == 2 ||
				refreshRequest.getLockType() == 1) {
				refreshLocksReleased++;
			} else {
				writeLocksReleased++;
			}
			
			activeLockCount--;
			
			AbstractApplication.log(Level.FINEST, "**Lock manager** Released lock by : " + refreshRequest.getTaskName());
		}
	}
	
	/**
	 * Locks are exclusive whatever their type: a request is granted only when activeLocks is
	 * empty, so at most one request holds a lock at a time. Waiters retry every 100 ms on the
	 * monitor of their type, so a missed notify delays them by at most that long.
	 */
	void acquireLock(LockRequest request) throws OverlappingProjectWorkerLockException {
		AbstractApplication.log(Level.FINEST, "**Lock manager** Lock requested by : " + request.getTaskName() +
									" invoker " + request.getName());
		
		/*
		*	Validate the minimum required lock and then
		*	do the necessary wait operations
		*/
		while(true) {
			
			synchronized(lockOwners) {
				// The owner table is keyed by the request's name, which callers set through
				// setName. A second request under a name that already holds a lock is rejected
				// instead of waiting on itself forever. The check is repeated on every pass of the
				// loop.
				LockRequest existing = (LockRequest)lockOwners.get(request.getName());			
				
				if( existing != null) {
				
					// a deadlock attempt was detected
					StringBuffer sb = new StringBuffer();
					sb.append("**Lock manager** Deadlock attempt detected when requesting lock for: ");
					sb.append("ProjectTask [").append(request.getTaskName()).append("]. ");
					sb.append("Lock is already owned by it's invoker thread [").append(request.getName()).append("] ");
					sb.append("currently ");
					sb.append("running ProjectTask [" + existing.getTaskName() + "].");
					
					throw new OverlappingProjectWorkerLockException(sb.toString());
				}
			}	
			
			synchronized(activeLocks) {			
				if( activeLocks.size() == 0 ) {		
					/* If the lock requesting process is the only process running => acquire it 	*
					*	Do not forget to signal to other wait locks that have been made			*/
					this.activeLocks.add(request);				
					
					synchronized (lockOwners) {
						lockOwners.put(request.getName(), request);
					}
					
					AbstractApplication.log(Level.FINEST, "**Lock manager** Lock acquired by : " + request.getTaskName());
					
					// a report refresh lock wakes the other report refresh workers
					if( request.getLockType() == 1) {
						this.wakeAllRefreshWorkers();
					}
					
					// increment the corresponding counter
					if( request.getLockType() == 2 ||
						request.getLockType() == 1) {
						refreshLocksAcquired++;
					} else {
						writeLocksAcquired++;
					}

					activeLockCount++;
					
					return;
				}
			}
			
			/*
			 * Another process holds the lock => wait on the monitor
			 * that matches the requested lock type
			*/
			
			switch( request.getLockType() ) {
			case 0:
				synchronized(writerTasks) {
					try {
						// An interrupt is swallowed and the loop goes on, so an interrupted
						// requester keeps waiting for the lock.
						writerTasks.wait(100);
					} catch (InterruptedException e) {
					}
				}
				break;
			case 1:
				synchronized(reportWorkers) {
					try {
						reportWorkers.wait(100);
					} catch (InterruptedException e) {
					}
				}
				break;
			case 2:
				synchronized(readerTasks) {
					try {
						readerTasks.wait(100);
					} catch (InterruptedException e) {
					}
				}
				break;
			}
		}
	}
	
	public boolean isIdle() {
		// Idle means every write lock acquired has been released and no writer task is registered.
		// For example, 3 acquired, 3 released and an empty writerTasks gives true.
		return this.writeLocksAcquired - this.writeLocksReleased == 0 && writerTasks.size() == 0;
		
	}
}
