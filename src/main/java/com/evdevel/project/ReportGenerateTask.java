package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.DataLock;
import com.evdevel.db.FileLock;
import com.evdevel.db.StateLock;
import com.evdevel.reporttemplate.SettingsStore;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.reports.ReportStateListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Task class that implements the logic necessary to generate a report (single
 * report instance).
 *
 */
class ReportGenerateTask implements ProjectTask, ReportStateListener {
	private PrintableReport report;
	private ProjectWorkerManager listener;
	private volatile boolean running;
	private String name;

	/**
	 * Instance numbers start at 1 and are used only to tell instances apart in log lines and
	 * describe().
	 */
	private static int instanceCount = 0;
	private int instanceNumber;

	/** data lock, acquired while a section query runs */
	private DataLock dataLock = null;
	/** state lock, acquired while a section query runs */
	private StateLock stateLock = null;
	/** file lock, acquired for sections that need it and while logging progress */
	private FileLock fileLock = null;

	/** constructor */
	ReportGenerateTask(DataLock dataLock, StateLock stateLock,
		 FileLock fileLock, PrintableReport report, ProjectWorkerManager listener) {
		this.dataLock = dataLock;
		this.stateLock = stateLock;
		this.fileLock = fileLock;
		this.report = report;
		// The report reports its state changes back to this task from here on.
		this.report.setStateListener(this);
		this.listener = listener;
		instanceCount++;
		instanceNumber = instanceCount;
		AbstractApplication.log(Level.FINEST, "*********** Created ReportGenerateTask instance #" + instanceNumber);
	}

    /**
     * Sets the running field to false in order to stop the current report generation
     */
    public synchronized void stop( ) {
    	AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + instanceNumber + " Stop() called");
		this.running = false;
    }

    synchronized boolean isRunning() {
		return this.running;
	}

    /**
     * Main method that generates a report. It writes the header, iterates the
     * report's rows and levels, processes the summary section if there is one
     * and finally writes the footer and closes the output.
     * @throws ConfigurationException when failed
     */
    public void run2() throws ConfigurationException {
		// Every generation runs inside GENERATE_LOCK. stop() and isRunning() lock on this instance
		// instead, so stop() can change running while a generation holds GENERATE_LOCK.
		synchronized(GENERATE_LOCK) {
			running = true;
			AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + instanceNumber + " run() begin for report ID : " + report.getId() + ".");
			report.beginGeneration();

			//begin actual reporting : add the report's header and then process the report(s)
			IReportWriter destination = report.getWriter();
			// bail-out if the writer could not be created
			if (destination == null) {
				report.setSuccess(false);
				// This return comes before the try, so the finally below does not run for a
				// missing writer: no Close() and no commitOutput(). The generation is ended,
				// running is cleared and the worker is removed here instead.
				report.endGeneration();
				running = false;
				listener.removeWorker(report.getId());
				return;
			}
			destination.AddHeader();

			try {
				AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + instanceNumber + " run() begin for report ID : " + report.getId() + ".");

				/**
				 * Iterate the rows only if there are any levels to be acted upon.
				 */
				if(report.getDefinition().getReportDefinition().size3() > 0) {
					iterateRows( );
				}
				if(report.hasSummarySection()) {
					processReport(report.getSummarySection());
				}

				/* Declare success unless an error was recorded. */
				if(!report.hasError()) {
					report.setSuccess(true);
				}
			} catch (ReportGenerateException e) {
				// Only ReportGenerateException messages become the report's error text. Other
				// exceptions are logged and just mark the report as failed.
				report.setError(e.getMessage());
				report.setSuccess(false);
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Error while generating report \"" + report.getDefinition().getName() + "\" for " + (stateLock != null ? stateLock.getDescription() : "no state lock"), e);
				report.setSuccess(false);
			} finally {
				IReportWriter destination1 = report.getWriter();
				// A stopped task still closes its writer but gets no footer, no commitOutput() and
				// no endGeneration().
				if (running) {
					// the footer is only added when the task was not stopped
					if (report.hasOutput() && (destination1 != null)) {
						destination1.AddFooter();
					}

					// Close output
					if (destination1 != null) {
						destination1.Close();
					}

					report.commitOutput();
					report.endGeneration();
				} else {
					if (destination1 != null) {
						destination1.Close();				
					}
				}
				running = false;
				// Once the try is entered, the worker is removed from the manager on success, on
				// failure and after a stop.
				listener.removeWorker(report.getId());
			}

			// This line is reached only when a writer existed. Errors thrown from inside the try
			// are caught above.
			AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + instanceNumber + " run() end for report ID " + report.getId() + ".");
		}
    }

    /**
     * Processes a ReportSection: runs its query while holding the database
     * locks and afterwards logs the progress.
     * @param rs Section of the report that is to be generated
     * @throws ConfigurationException when failed
     */
    private void processReport(ReportSection rs) throws ConfigurationException, ReportGenerateException, LockException {
 		// Progress is logged after each section even if the lock could not be obtained. An
 		// exception from the section skips the progress log.
 		runWithFileLocks(rs);

 		logProgress();
    }

    /**
     * Runs a query for a report section while acquiring the necessary database locks.
     * @param rs the report section for which a query is to be run
     * @throws ReportGenerateException
     * @throws ConfigurationException 
     */
    private void runWithFileLocks(ReportSection rs) throws ConfigurationException, ReportGenerateException, LockException {
        if(rs == null) {
            return;
        }

        try {
            boolean lockFailSucceeded = true;
        	do {
            	try {
            		// Locks are taken in the order data, state, file. A section that does not need
            		// the file lock runs its query under the data and state locks only.
            		if (dataLock != null) {
            			dataLock.acquire(false);
            		}

            		if (stateLock != null) {
            			stateLock.acquire(false);
            		}

            		if ((fileLock != null) && (rs != null) && rs.needsFileLock()) {
            			fileLock.acquire(false);
            		}

            		// -------------------------------------------------------
            		// The actual query running code
            		// -------------------------------------------------------
	            	runQuery(rs);
            		// -------------------------------------------------------

	        		lockFailSucceeded = true;
            	} catch (LockException e) {
            		// If either handler returns YES (retry), the whole acquire-and-query attempt
            		// repeats. If neither does, the loop ends and this section's query is not
            		// run. Because of the short-circuit, handleSecondLockError is only consulted
            		// when handleLockError did not return YES.
            		lockFailSucceeded = (AbstractProject.handleLockError(e) != JOptionPane.YES_OPTION && AbstractProject.handleSecondLockError(e) != JOptionPane.YES_OPTION);
            	}
            } while(!lockFailSucceeded);
        } catch (FileNotFoundException e) {
            AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
            // could not create lock file or get lock
            // just return
		} catch (IOException e) {
    		AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
    		// could not create lock file or get lock
    		// just return
		} catch (ReportGenerateException re) {
			throw re;
		} catch (ConfigurationException ce) {
			throw ce;
        } finally {
    		try {
        		// Release runs for every non-null lock, and the file lock only when the section
        		// needs it, mirroring the acquire conditions. It runs after the retry loop ends,
        		// whether or not acquire succeeded.
        		if (dataLock != null) {
        			dataLock.release();
        		}

        		if (stateLock != null) {
        			stateLock.release();
        		}

        		if ((fileLock != null) && (rs != null) && rs.needsFileLock()) {
                    fileLock.release();
                }
            } catch (IOException e) {
        		AbstractApplication.log(Level.FINE, "Failed to release database file lock for report refresh task ", e);
        		// could not release lock file or lock
        		// just swallow
        	}
        }
    }

    /**
     * Logs the progress information of a report generation in the database.
     * @throws ConfigurationException if failed
     */
    private void logProgress() throws ConfigurationException, LockException {
    	if(!ProjectActions.isProgressLoggingEnabled()) {
            return;
        }
    	try {
    		boolean lockFailSucceeded = false;
    		do {
				try {
					// Progress is written under the file lock, and the same lock is handed to the
					// database task. It is released once, in the finally below.
					if (fileLock != null) {
						fileLock.acquire(true);
					}
					DatabaseTask dbProcess = new DatabaseTask() {
						@Override
						public void execute() throws SQLite.Exception, ConfigurationException {
							report.writeProgress(this);
						}
					};

					dbProcess.open(listener, null, null, fileLock);
					try {
						dbProcess.execute();
					} finally {
						dbProcess.close(listener);
					}
	
					lockFailSucceeded = true;
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "ReportGenerateTask instance #" + instanceNumber + " Error when logging progress [" + report.getId() + "]", e);
					// the error is only logged and progress logging is given up
					lockFailSucceeded = true;
				} catch (LockException e) {
					// Unlike section queries, only handleSecondLockError decides here. A YES
					// (retry) result repeats the acquire-and-write attempt.
					lockFailSucceeded = AbstractProject.handleSecondLockError(e) != JOptionPane.YES_OPTION;
				}
	    	} while(!lockFailSucceeded);
		} catch (FileNotFoundException e) {
            AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
            // could not create lock file or get lock
            // just return
		} catch (IOException e) {
    		AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
    		// could not create lock file or get lock
    		// just return
		} catch (ConfigurationException ce) {
			throw ce;
        } finally {
    		try {
        		if (fileLock != null) {
                    fileLock.release();
                }
            } catch (IOException e) {
        		AbstractApplication.log(Level.FINE, "Failed to release database file lock for report refresh task ", e);
        		// could not release lock file or lock
        		// just swallow
        	}
        }
    }

    /**
     * Runs the query for the report section.
     * @param rs The report section to generated
     * @throws ReportGenerateException
     * @throws ConfigurationException 
     */
    private void runQuery(ReportSection rs) throws ReportGenerateException, ConfigurationException {
        if(rs == null) {
            return;
        }

        try {
        	AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + instanceNumber + " running query for report section " + rs.getName() + " [" + report.getId() + "]");
        	rs.open(listener, dataLock, stateLock, fileLock);
            rs.runQuery();
            String sQuery = rs.getQuery();
            AbstractResultSet asrsResults = rs.getResults();
            JulianDay jdStartTime = rs.getStartTime();
            JulianDay jdEndTime = rs.getEndTime();

            // Nothing is written when the section produced no query text or no result set.
            if (sQuery != null && asrsResults != null) {
            	// The update mode takes precedence. The row mode is only consulted when the update
            	// mode is neither 1 nor 0, and any other combination writes nothing.
            	if (rs.getUpdateMode() == 1) {            		
					rs.insertResults(sQuery, asrsResults, jdStartTime, jdEndTime, true);
				} else if (rs.getUpdateMode() == 0) {
					rs.updateResults(sQuery, asrsResults, jdStartTime, jdEndTime, true);
				} else if (rs.getRowMode() == 0) {
					rs.writeAllRows(sQuery, asrsResults);
		        } else if (rs.getRowMode() == 1) {
			    	rs.writeSingleRow(sQuery, asrsResults);
		        }
            }
			// A stop during the query skips finish(), but the section is still closed in the
			// finally.
			if (!running) {
				return;
			}
            AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + instanceNumber + " running query for report section " + rs.getName() + " [" + report.getId() + "]");
            rs.finish();
        } catch (SQLite.Exception se) {
            AbstractApplication.log(Level.INFO, "ReportGenerateTask instance #" + instanceNumber + " Error when running query for report section " + rs.getName() + " [" + report.getId() + "]", se);            
            // SQLite and configuration errors both become one localized "gen.report.section.error"
            // message naming the section, which run2 stores as the report error.
            throw new ReportGenerateException(Message.Arg(AbstractApplication.getResources(), "gen.report.section.error", rs.getName()));
        } catch (ConfigurationException ce) {
            AbstractApplication.log(Level.INFO, "ReportGenerateTask instance #" + instanceNumber + " Error when running query for report section " + rs.getName() + " [" + report.getId() + "]", ce);            
            throw new ReportGenerateException(Message.Arg(AbstractApplication.getResources(), "gen.report.section.error", rs.getName()));
        } finally {
        	rs.close(listener);
        	// The close always runs first. An error recorded on the section is thrown from here,
        	// and it takes the place of any exception already leaving this method, including the
        	// ReportGenerateException built above.
        	if (rs.getError() != null) {
        		/*
        		 * Re-throw the exception that was set during processing
        		 */
        		throw rs.getError();
        	}
        }
    }

    /**
     * This method does the job for folding levels into each other on many rows.
     * It creates and processes the sections of the report for each row of the
     * first level, delegating deeper levels to iterateLevel.
     * @throws ConfigurationException when failed
     */
    private void iterateRows( ) throws ReportGenerateException, ConfigurationException, LockException {
        SettingsStore settings = report.getDefinition().getReportDefinition();
        // A context id of -1 means the report has no specific row. Otherwise each level-0 value
        // gets its own group section.
        boolean hasRow = report.getDefinition().getContextId() != -1;
        /**
         *  Gather the primary key rows, for each of them apply the query
         *  to each level of nested details, process the results
         *  and put it into the document.
         */
        if(settings.valueType(0) == 0) {
            Iterator iterKeyRows = settings.findAll(0, null, 0).iterator();
            while(iterKeyRows.hasNext() && running) {
                Object currentKeyRow = iterKeyRows.next();
                // The key section for a key row is processed before any of its level sections.
                if(report.hasKeySections()) {
                    ReportSection sectionSeq = report.createKeySection(currentKeyRow, null);
                    processReport(sectionSeq);
                }
                // The outcome of addEntry for this key row decides between walking level values
                // and treating the key row itself as the level.
                if(settings.addEntry(0, currentKeyRow, 1) > 0) {
                    Collection setLevel0Values = settings.findAll(1, null, 0);
                    if(settings.valueType(1) == 0) {
                        ReportSection sectionLevel0 = null;
                        if(hasRow) {
                            // Level 0 row must be specific
                            Iterator iterLevel0 = setLevel0Values.iterator();
                            while(iterLevel0.hasNext() && running) {
                                List srtLevel0Val = new ArrayList();
                                srtLevel0Val.add(iterLevel0.next());
                                sectionLevel0 = report.createGroupSection(currentKeyRow, srtLevel0Val);
                                processReport(sectionLevel0);
                                if(!running) {
                                    return;
                                }
                            }
                        } else {
                            Collection setLevel1Values = settings.findAll(0, currentKeyRow, 1);
                            Iterator iterLevel1 = setLevel1Values.iterator();
                            while(iterLevel1.hasNext() && running) {
                                Object objLevel1Value = iterLevel1.next();
                                // With a single level, each level-1 value gets its own row
                                // section.
                                if(settings.size3() == 1) {
                                    sectionLevel0 = report.createRowSection(currentKeyRow, objLevel1Value);
                                    processReport(sectionLevel0);
                                } else if(settings.valueType(1) == 0) {
                                    // Create sections for remaining levels
                                    boolean bLevel1 = iterateLevel(currentKeyRow, objLevel1Value, 1);
                                    if(!bLevel1) {
                                        return;
                                    }
                                } else {
                                    sectionLevel0 = report.createDetailSection(currentKeyRow, objLevel1Value, setLevel0Values);
                                    processReport(sectionLevel0);
                                }
                                if(!running) {
                                    return;
                                }
                            }
                        }
                    } else {
                        ReportSection sectionLevel0 = report.createGroupSection(currentKeyRow, setLevel0Values);
                        processReport(sectionLevel0);
                        if(!running) {
                            return;
                        }
                    }
                } else {

                    // do actions for level 0 too.
                    if(settings.size3() == 1) {
                        ReportSection sectionLevel0 = report.createRowSection(currentKeyRow, null);
                        processReport(sectionLevel0);
                        if(!running) {
                            return;
                        }
                    } else {
                        Collection setGordLevel1 = settings.findAll(1, null, 0);
                        if(settings.valueType(1) == 0) {
                            if(hasRow) {
                                // One specific family row must be extracted on level 1
                                Iterator iterGordFamily = setGordLevel1.iterator();
                                while(iterGordFamily.hasNext() && running) {
                                    List srtGordFamilyVal = new ArrayList();
                                    srtGordFamilyVal.add(iterGordFamily.next());
                                    ReportSection sectionGordFamily = report.createGroupSection(currentKeyRow, srtGordFamilyVal);
                                    processReport(sectionGordFamily);
                                    if(!running) {
                                        return;
                                    }
                                }
                            } else {
                                // Passing null as the level-1 value means the level sections are
                                // made directly under the key row.
                                boolean resultLevel = iterateLevel(currentKeyRow, null, 1);
                                if(!resultLevel) {
                                    return;
                                }
                            }
                        } else {
                            ReportSection sectionGordLevel1 = report.createGroupSection(currentKeyRow, setGordLevel1);
                            processReport(sectionGordLevel1);
                            if(!running) {
                                return;
                            }
                        }
                    }
                }
            }
        } else { // This means that first-level is a metric group
            // When the first level is a metric group, no key rows are iterated. All level-0 values
            // go into metric sections together.
            Collection setLevel0Values = settings.findAll(0, null, 0);
            if(settings.size3() == 1) {
                ReportSection sectionLevel0 = report.createMetricSection(setLevel0Values, null);
                processReport(sectionLevel0);
                if(!running) {
                    return;
                }
            } else {
                Collection setLevel1Values = settings.findAll(1, null, 0);
                if(settings.valueType(1) == 0) {
                    Iterator iterLevel1 = setLevel1Values.iterator();
                    while(iterLevel1.hasNext() && running) {
                        Object objLevel1Value = iterLevel1.next();
                        // A section is made per level-1 value only when size3() is exactly 2. For
                        // larger values this loop creates no sections.
                        if(settings.size3() == 2) {
                            ReportSection sectionLevel0 = report.createMetricSection(setLevel0Values, objLevel1Value);
                            processReport(sectionLevel0);
                            if(!running) {
                                return;
                            }
                        }
                    }
                } else {
                    ReportSection sectionLevel0 = report.createMetricSection(setLevel0Values, setLevel1Values);
                    processReport(sectionLevel0);
                    if(!running) {
                        return;
                    }
                }

            }
        }
    }

    /**
     * This method does the job for folding levels into each other on a single
     *  row
     * @param sCurrentKeyRow  The parent-level objects value
     * @param sCurrentLevel1Row  The first-level objects value, or null
     * @param iCurrentLevel The index of the level to process
     * @return True if processing was allowed to completion,
     * False if processing was halted
     * @throws ConfigurationException when failed
     */
    private boolean iterateLevel(Object sCurrentKeyRow, Object sCurrentLevel1Row, int iCurrentLevel) throws ReportGenerateException, ConfigurationException, LockException {
        SettingsStore settings = report.getDefinition().getReportDefinition();
        // A level whose value type is not 0 produces no sections, and the method still returns
        // true.
        if(settings.valueType(iCurrentLevel) == 0) {
            // We have a level key to deal with
            Iterator iterGordFamily = settings.findAll(iCurrentLevel, null, 0).iterator();
            while(iterGordFamily.hasNext() && running) {
                Object objGordFamily = iterGordFamily.next();
                if(settings.addEntry(iCurrentLevel, objGordFamily, 1) > 0) {
                    // Iterate the child values of this level value
                    Iterator iterNext = settings.findAll(iCurrentLevel, objGordFamily, 1).iterator();
                    while(iterNext.hasNext() && running) {
                        Object objChildFamily = iterNext.next();
                        // Only process where the bottom level is reached
                        if(iCurrentLevel == (settings.size3() - 1)) {
                            ReportSection sectionGordLevel = report.createLevelSection(sCurrentKeyRow,
                                    sCurrentLevel1Row,
                                    objGordFamily,
                                    objChildFamily);
                            processReport(sectionGordLevel);
                            if(!running) {
                                return false;
                            }
                        }
                    }
                } else {
                    // Only process where the bottom level is reached
                    if(iCurrentLevel == (settings.size3() - 1)) {
                        ReportSection sectionGordLevel = report.createLevelSection(sCurrentKeyRow,
                                sCurrentLevel1Row,
                                objGordFamily,
                                null);
                        processReport(sectionGordLevel);
                        if(!running) {
                            return false;
                        }
                    }
                }
            }
        }
        // False is returned only after a stop. Callers use it to abandon their own loops.
        return true;
    }

    @Override
    protected void finalize() {
    	// This method only logs, so its instance number can be paired with the creation log line.
    	AbstractApplication.log(Level.FINEST, "*********** Finalized ReportGenerateTask instance #" + instanceNumber);
    }

	public int getTaskType() {
		return 1;
	}

	/**
	 * Returns a concise description of the task
	 * 
	 */
	public String describe( ) {
		return "ReportGenerateTask #" + instanceNumber;
	}

	/**
	 * Cleans up the report after the task
	 * 
	 */
	public void cleanup() {
		report.beginCleanup();
        // Output is closed and released only when the report has output. The definition is marked
        // modified whenever it exists.
        if(report.hasOutput()) {
            report.closeOutput();
            report.releaseOutput();
        }
        if (report.getDefinition() != null) {
        	report.getDefinition().setModified(true);
        }

        report.endCleanup();
	}

	public String getTitle() {
		return listener.getTitle();
	}

	public String getActionName() {
		return "generate";
	}

	public DelegatingDatabase getUiInfo() {
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Integer getReportId() {
		return report.getId();
	}

}
