package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.event.DataListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.EventSource;
import com.evdevel.filter.DataFilter;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.datagatherer.IndexedSetView;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseUpdateTask;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.UpdateState;
import com.evdevel.ui.AbstractUserInterface;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

//---------------------------------------------------------------------------

@SuppressWarnings("serial")
public class Project extends AbstractProject implements EventSource, GatherListener {

	//---------------------------------------------------------------------------

	public static final String SHOW_ASSISTANT_ON_LOAD = "ShowAssistantOnProjectLoad";

	//---------------------------------------------------------------------------
	private UserInterface userInterface;

	//---------------------------------------------------------------------------
	private DataGatherer dataGatherer;

	//---------------------------------------------------------------------------
	private boolean updateRunninbg2 = false;

	//---------------------------------------------------------------------------
	private Step1Updater activeTask;

	//---------------------------------------------------------------------------
	private LinkResultSet firstPeriodExtras = new LinkResultSet(new int[] {0, -1, 1, 2, 3, 4});

	//---------------------------------------------------------------------------
	private Vector cachedBacklinks;

	//---------------------------------------------------------------------------
	private com.evdevel.linkmanager.project.Step2Updater currentJob;

	//---------------------------------------------------------------------------
	private Step3OutboundLinksUpdater dataSource;

	//---------------------------------------------------------------------------
	private Step3Updater helper;

	//---------------------------------------------------------------------------
	private URLAliasManager filterTask;

	//---------------------------------------------------------------------------
	private ViewFlags updateOptions = new ViewFlags();

	//---------------------------------------------------------------------------
	private SearchOptions updateSettings = new SearchOptions();

	//---------------------------------------------------------------------------
	private ProjectDatabase databaseInfo;

	//---------------------------------------------------------------------------
	private boolean enabled = true;

	//---------------------------------------------------------------------------
	private boolean featuresShown = false;

	//---------------------------------------------------------------------------
	private boolean assistantShown = false;

	//---------------------------------------------------------------------------
	private int searchDepth;

    //---------------------------------------------------------------------------
    private boolean getProjectSettingsAction = false;

    //---------------------------------------------------------------------------
    private String pendingSelection = null;

	//---------------------------------------------------------------------------
	Step1DatesReader step1DatesReader;

	//---------------------------------------------------------------------------

	class KeywordGatherListener implements GatherProgressListener {

		private boolean finished = false;

		public void FinishAdditional() {
			finished = true;
		}

		public void IncrementProgress(GatherItem item) {}

		public void RefreshTable() {}

		public boolean isFinished() {
			return finished;
		}
	}

	//---------------------------------------------------------------------------

	public class DateNoteComparator implements Comparator {

		/**
		 * Compares explicitly instead of subtracting, so large date values cannot overflow. The
		 * order is ascending and equal values give 0.
		 */
		public int compareNotes(DateNote first, DateNote second) {
			int firstValue = first.getDateValue();
			int secondValue = second.getDateValue();
			if (firstValue < secondValue) {
				return -1;
			}
			if (firstValue == secondValue) {
				return 0;
			}
			return 1;
		}

		public int compare(Object o1, Object o2) {
			// Anything other than a DateNote throws ClassCastException.
			return compareNotes((DateNote) o1, (DateNote) o2);
		}
	}

	//---------------------------------------------------------------------------
	private class PopupMouseListener extends MouseAdapter {

		//---------------------------------------------------------------------------
		private JPopupMenu popupMenu = new JPopupMenu();

		//---------------------------------------------------------------------------
		private boolean popupTriggerOnly;

		//---------------------------------------------------------------------------

		public PopupMouseListener(boolean popupTriggerOnly) {
			this.popupTriggerOnly = popupTriggerOnly;
			// Actions are built once per listener, so the menu keeps the actions that existed at
			// construction.
			AbstractAction actions[] = createPopupActions();
			for (int i = 0; i < actions.length; i++) {
				popupMenu.add(actions[i]);
			}
		};

		//---------------------------------------------------------------------------

		@Override
		public void mousePressed(MouseEvent me) {
			showPopup(me);
		}

		//---------------------------------------------------------------------------

		@Override
		public void mouseReleased(MouseEvent me) {
			showPopup(me);
		}

		//---------------------------------------------------------------------------

		private void showPopup(MouseEvent me) {
                        if (popupTriggerOnly && !me.isPopupTrigger()) {
                               return;
                       }
                       popupMenu.show((Component)me.getSource(), me.getPoint().x, me.getPoint().y
                       );
		}
	}

	//---------------------------------------------------------------------------
	private class Step1DatesReader extends ProjectDbReaderTask {

		private Vector step1Dates;

		public Vector getStep1Dates() { return step1Dates; }

		@Override
		public void runQuery() throws SQLite.Exception {
			// Cleared first, so a query that throws leaves null behind instead of an earlier
			// result.
			step1Dates = null;
			step1Dates = Project.this.getStep1UpdateDates(false, this);
			// When the first query returns nothing, it is retried with the flag set to true. The
			// second result is kept even if it is empty.
			if (step1Dates == null || step1Dates.size() == 0) {
				step1Dates = Project.this.getStep1UpdateDates(true, this);
			}
		}

		@Override
		public String getReaderName() {
			return "Step1DatesReader";
		}

	}

	//---------------------------------------------------------------------------

	class Step2DatesReader extends ProjectDbReaderTask {

		private Vector dates;

		public Vector getStep2Dates() { return dates; }

		@Override
		public void runQuery() throws SQLite.Exception {
			dates = null;
			dates = Project.this.getStep2UpdateDates(false, this);
			// Same fallback as the step 1 reader: retried with the flag set to true when null or
			// empty.
			if (dates == null || dates.size() == 0) {
				dates = Project.this.getStep2UpdateDates(true, this);
			}
		}

		@Override
		public String getReaderName() {
			return "Step2DatesReader";
		}

	}

	//---------------------------------------------------------------------------

	private class ProjectLoadReader extends ProjectDbReaderTask {

		ConfigurationException loadError;

		@Override
		public void runQuery() throws SQLite.Exception {
			// Null after a run means the load succeeded. The error is reset each run so an old
			// failure does not persist.
			loadError = null;
			try {
				Project.this.storage.loadProject(this);
			} catch (ConfigurationException e) {
				// A configuration error is kept for the caller to read through getLoadError
				// instead of ending the reader.
				loadError = e;
			}
		}

		@Override
		public String getReaderName() {
			return "ProjectLoadReader";
		}

		public ConfigurationException getLoadError() {
			return loadError;
		}
	}

	//---------------------------------------------------------------------------

	private void startStep3Update(boolean releaseLockOnEmpty) {
		if (!AbstractApplication.HasRight(6)) {
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
		HashSet urlsList;
		boolean directIDs = false;
                HashSet excludeURLs = null;

		// The start confirmation is asked only when flagOne is off and releaseLockOnEmpty is true.
		// Internal callers pass false to start without asking.
		if (updateOptions.getFlagOne() || !releaseLockOnEmpty || confirmStart(updateOptions)) {
			// Detect target domains/urls
			urlsList = getStorage().getTargetUrlIds(updateSettings.getKeywords());
                        // An explicit exclusion set takes priority. URL IDs are derived from the
                        // selected results only when no exclusion set was given.
                        if ((updateSettings.getExcludedUrls() == null) && (updateSettings.getResults() != null)) {
                              excludeURLs = getStorage().getUrlIds(updateSettings.getResults());
                        } else {
                              excludeURLs = updateSettings.getExcludedUrls();
                        }
			// No target URLs from the keywords. The update then goes on only if some link page
			// outside the excluded URLs exists, and it switches to the direct-ID path.
			if (urlsList == null || urlsList.size() == 0) {
                                int numberOfURLs = Integer.valueOf(getStorage().countLinkPages(null, excludeURLs)).intValue();
                                if (numberOfURLs <= 0) {
                                        boolean skipReleaseLock = (updateOptions.getFlagOne() || updateOptions.getFlagTwo());
					// The warning appears only with a UI, when nothing is running or busy, no flag
					// forbids it, and the project has no domains at all.
					if (userInterface != null && !updateRunning && !isBusy() && !skipReleaseLock
							&& getStorage().getDomainIds(null).size() == 0) {
						showWarningDialog("update.step3.nourls", true);
						AbstractApplication.log(Level.INFO, "Cannot start Step3 Update: no target link pages found.");
					}
					if (updateOptions.getFlagTwo()) {
                                                startUpdate(excludeURLs, updateOptions, updateSettings, false, false);
					} else if (updateOptions.getFlagFive() && getStorage().getDomainIds(null).size() > 0) {
                                                startUpdate(excludeURLs, updateOptions, updateSettings, false, false);
					} else {
						releaseUpdate(false, skipReleaseLock, false);
						if (updateRunning && Application.ShowUI()) {
							if (!userInterface.IsReportAddedToUI(ProgressPanel.errorReportTitle, true)) {
								userInterface.AddReportToUI(ProgressPanel.forProject(this));
							}
							userInterface.SetSelectedIndex(userInterface.GetIndexForTitle(ProgressPanel.errorReportTitle, true));
						}
					}
					// Every branch of the no-link-pages case ends here. The gathering code below
					// is never reached for it.
					return;
				}
				directIDs = true;
			}
			// Get/initialize the link finder
			if (directIDs) {
                                // && binds tighter than ||, so this reads (flagFive && at least
                                // one domain) || flagTwo. flagTwo alone is enough to start the
                                // worker update, with no domain check.
                                if (updateOptions.getFlagFive() && getStorage().getDomainIds(null).size() > 0 || updateOptions.getFlagTwo()) {
                                        startUpdate(excludeURLs, updateOptions, updateSettings, false, false);
                                } else { // no work for any workers so report this
					releaseUpdate(false, true, false);
					if (updateRunning && Application.ShowUI()) {
						if (!userInterface.IsReportAddedToUI(ProgressPanel.errorReportTitle, true)) {
							userInterface.AddReportToUI(ProgressPanel.forProject(this));
						}
						selectReport(13);
					}
				}
				return;
			} else { // a step 3 update is starting the process
			    if (dataSource == null) {
			      dataSource = new Step3OutboundLinksUpdater(this);
			    }
				try {
					// A failed initialization aborts before any UI change, lock or gathering, so
					// no state needs undoing.
					dataSource.initialize();
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "Cannot start Step3 Update: ", e);
					return;
				}
			}
			// Final check for available workers
			IndexedSetView finderSet = new IndexedSetView(urlsList);
			if (finderSet.size2() == 0) {
				AbstractApplication.log(Level.INFO, "Cannot start Step3 Update: no workers to start for parsing link pages.");
				return;
			}
			// Setup UI
			if (Application.ShowUI()) {
				userInterface.AddReportToUI(ProgressPanel.forProject(this));
				selectReport(13);
			}

                        // The project is locked before gathering starts, so gathering never runs
                        // without the lock. If locking fails, the error is logged and gathering is
                        // not started.
                        beginUpdate(false, false, updateOptions.getFlagOne());
                        try {
                                AbstractApplication.GetApplicationStorage().lockProject(getProjectName());
                                dataGatherer.startLinkGathering(finderSet, filterTask);
			} catch (FileNotFoundException e) {
				AbstractApplication.log(Level.INFO, "Failed to acquire update lock for Step3 start ", e);
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Failed to acquire update lock for Step3 start ", e);
			}
		}
	}

	//---------------------------------------------------------------------------

	ArrayList getSelectedLinks() {
		if (updateSettings == null) {
			return null;
		}
		return updateSettings.getResults();
	}

	//---------------------------------------------------------------------------

	boolean isForAll() {
		return updateSettings.isFollowLinks();
	}

	//---------------------------------------------------------------------------

	String hashKey(String url) {
		// Uses String.hashCode, so different URLs can share a key.
		return Integer.toString(url.hashCode());
	}

	//---------------------------------------------------------------------------

	class WebsitesReader extends com.evdevel.project.ProjectDbReaderTask {

		Website[] websites;

		public Website[] getWebsites() {
			return websites;
		}

		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException {
			websites = Project.this.loadWebsites((CachedDatabaseBase) this);
		}

		@Override
		public String getReaderName() {
			return "Websites Reader";
		}
	}

	//---------------------------------------------------------------------------

	public void onStatusMessage(String message) {
		if (Application.ShowUI()) {
			userInterface.UpdateStatusHandler(message);
		}
	}

	//---------------------------------------------------------------------------

	public void onProgressChanged(double progress, int total) {
		if (Application.ShowUI()) {
			userInterface.UpdateProgressBar((int) progress);
			ProgressPanel.forProject(this).updateProgress(progress, total);
		}
	}

	//---------------------------------------------------------------------------

	public void onResultsAdded(int addedCount) {
	settingsList = null;
		if (Application.ShowUI()) {
			userInterface.ShowProgressBar(false);
			userInterface.Enable(true, false);
			// The percent is set later on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					userInterface.SetUpdatePercent(100);
				}
			});
			ProgressPanel.forProject(this).showCompletion(addedCount);
		}
	}

	//---------------------------------------------------------------------------

	private void beginUpdate(boolean stepOne, boolean stepTwo, boolean flagOne) {
		UpdateState.setUpdating(getProjectPath(), getProjectName(), false, this);
		if (AbstractApplication.ShowUI()) {
			userInterface.ShowProgressBar(true);
		}
		updateRunninbg2 = true;
		if (AbstractApplication.ShowUI()) {
			userInterface.Enable(false, true);
			ProgressPanel.forProject(this).start(dataGatherer, searchDepth, stepOne, stepTwo, flagOne);
		}
	}

	//---------------------------------------------------------------------------

	public void onCookieUpdated(DataGatherer2 worker, double progress, int total) {
		if (Application.ShowUI()) {
			ProgressPanel.forProject(this).updateWorker(worker);
			ProgressPanel.forProject(this).updateProgress(progress, total);
		}
	}

	//---------------------------------------------------------------------------

	public void onWorkerRemoved(DataGatherer2 worker) {

		if (Application.ShowUI()) {
			// Ignored during step 1. During step 3 it is routed to the error handler, otherwise to
			// the started handler, and each processes the worker with a different updater.
			if (!dataGatherer.isGatheringStep1()) {
				if (dataGatherer.isGatheringStep3()) {
					onWorkerError(worker);
                                } else {
					onWorkerStarted(worker);
                                }
			}
		}
	}

	//---------------------------------------------------------------------------

	public void onWorkerAdded(DataGatherer2 worker) {
		if (Application.ShowUI()) {
			ProgressPanel.forProject(this).updateWorker(worker);
		}
	}

	//---------------------------------------------------------------------------

	public void onWorkerStarted(DataGatherer2 worker) {
		if (Application.ShowUI()) {
			ProgressPanel.forProject(this).updateWorker(worker);
		}
		processWorker(currentJob, worker);
	}

	//---------------------------------------------------------------------------

	public void onPausedChanged(boolean paused) {
                // A pause forces both follow-on steps off, so a paused update always takes the
                // release path in the finally block.
                boolean stepOne = (updateOptions.getFlagTwo() || updateOptions.getFlagFour()) && !paused;
                boolean stepTwo = updateOptions.getFlagFive() && !paused;
		try {
	            //Perform actual database update
			updateDatabaseFiltered((DatabaseUpdateTask) activeTask, (DataFilter) null);
			try {
				activeTask.stop();
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot finish Step1 Update", e);
			}

			AbstractApplication.log(Level.FINEST, "[DatabaseUpdateTask] notifying listeners of database changes");
	            // release the lock on the database
			try {
				AbstractApplication.GetApplicationStorage().unlockProject(getProjectName());
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Failed to release update lock on Step1 finish", e);
			}
                if (AbstractApplication.ShowUI() && !updateRunning) {
                  if (updateOptions.getFlagTwo() && (getProjectSettingsAction || paused || !confirmForceUpdate())) {
                    stepOne = false;
                  }
                  if (updateOptions.getFlagFive() && getProjectSettingsAction) {
                    stepTwo = false;
                  }
                }
		        if (!stepOne && !stepTwo) { // no options selected
		          updateRunninbg2 = false;
		          setLoaded(true);
		          if (getProjectSettingsAction) {
		              // the project is already loaded only want to make changes
		              reloadProject(pendingSelection);
                      pendingSelection = null;
                      getProjectSettingsAction = false;
                      // Returning inside the try still runs the finally block. That block releases
                      // the gatherer and calls onUpdateDone, because both steps are false on this
                      // path.
                      return;
                    }
                }

                cachedBacklinks = null;
                fireEvent(new DatabaseChangedEvent(databaseInfo.instance(), activeTask.getEvent()));

		    // Reads as (assistant shown and no follow-on step) or cancelled. A cancelled update
		    // quits the application even when a follow-on step was selected.
		    if (assistantShown && !stepOne && !stepTwo || updateSettings.isCancelled()) {
                        if (userInterface != null) {
                           userInterface.QuitApplication();
                        } else {
                           AbstractApplication.Exit(0);
                        }
                    }
                if (userInterface != null) {
                   ProgressPanel.forProject(this).refreshFailedView();
                }

			// The step 2 flag leads into startStep3Update with false, which skips the start
			// confirmation.
			if (stepTwo) {
				startStep3Update(false);
			} else if (stepOne) {
				startUpdate(null, updateOptions, updateSettings, false, false);
			}
		} catch (Throwable e) {
			AbstractApplication.log(Level.INFO, "Unexpected exception when notifying STEP1 stop ", e);
		} finally {
			// if we have a pause and the next step is running then finish this step
			if (stepOne || stepTwo) {
				if (paused) { onUpdateDone(); }
			} else {
				if (updateRunninbg2) {					updateRunninbg2 = false;				}
				dataGatherer.release();
				if (AbstractApplication.ShowUI() && !paused) {	Application.GenerateAfterUpdate(this);	}
				if (isBusy()) {	clearBusy();    }
				if (!paused && userInterface != null) { userInterface.FinishedUpdatingCurrent(featuresShown); }
				onUpdateDone();
			}
		}
	}

	//---------------------------------------------------------------------------

	public void setAutoProceed(boolean autoProceed) {
		updateSettings.setCancelled(autoProceed);
	}

	//---------------------------------------------------------------------------

	public void onStep2Finished(boolean stopped) {
		if (activeTask != null) {
			// The step 1 task is closed before step 2 results are stored.
			activeTask.close();
		}
		try {
			HashMap resultMap = dataGatherer.getResultMap();
			// Results are stored before the database update so the update sees them.
			getStorage().storeResults(dataGatherer.getResults(), resultMap);
			updateDatabaseFiltered((DatabaseUpdateTask) currentJob, (DataFilter) null);
			if (currentJob.isActive()) {
				try {
					if (stopped) {
						// A stopped update marks period -1 before its status is saved.
						getStorage().markPeriod(-1);
					}
					// The job counts as completed when it was stopped, when the assistant is
					// shown, or when the update was cancelled.
					if (stopped || assistantShown || updateSettings.isCancelled()) {
						currentJob.setCompleted(true);
					}
					currentJob.saveStatus();
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "Failed setting completed status for Step 2: ", e);
				}
			}
			AbstractApplication.log(Level.FINEST, "[DatabaseUpdateTask] notifying listeners of database changes");
			// release the lock on the database
			try {
				AbstractApplication.GetApplicationStorage().unlockProject(getProjectName());
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Failed to release update lock on Step2 finish", e);
			}
			refreshViews();
			setModified(true);
			updateRunninbg2 = false;
			if (Application.ShowUI()) {
				setLoaded(true);
			}
			if (getProjectSettingsAction) {
				// the project is already loaded only want to make changes
				reloadProject(pendingSelection);
				pendingSelection = null;
				getProjectSettingsAction = false;
				finishUpdate();
				// This return also runs the finally block. It skips the background period task and
				// the finishUpdate call at the end, so finishUpdate is called just above to make
				// up for that.
				return;
			}
			DataListener pageEvents = null;
			if (!stopped) {
				// Link-page events are collected only for an update that ran to the end, and they
				// are merged into the job's change set.
				pageEvents = collectLinkPageEvents(true);
			}
			DataListener changes = currentJob.getEvent();
			if (pageEvents != null) {
				changes.addChange(pageEvents.getChanges());
			}
			if (DataGatherer.hasPendingChanges()) {
				changes.addChange(DatabaseChangeInfo.PENDING_CHANGES);
			}
			fireEvent(new DatabaseChangedEvent(databaseInfo.instance(), changes));
			if (userInterface != null) {
				ProgressPanel.forProject(this).refreshResultsView();
			}
			if (Application.ShowUI() && (assistantShown || updateSettings.isCancelled())) {
				if (userInterface != null) {
					userInterface.QuitApplication();
				} else {
					AbstractApplication.Exit(0);
				}
			}
		} catch (Throwable e) {
			AbstractApplication.log(Level.INFO, "Unexpected exception when notifying STEP2 stop ", e);
		} finally {
			if (updateRunninbg2) {
				updateRunninbg2 = false;
			}
			if (!stopped) {
				dataGatherer.release();
				// Reads as (no report and not running) or no UI. Without a UI the updating state
				// is always cleared and a report is never generated here.
				if (!updateSettings.isGenerateReport() && !updateRunning || !AbstractApplication.ShowUI()) {
					UpdateState.setUpdating(false);
				} else {
					Application.GenerateAfterUpdate(this);
				}
				if (userInterface != null) {
					userInterface.FinishedUpdatingCurrent(featuresShown);
				}
			}
			onUpdateDone();
		}
		// Update the storage periods in the background
		new BackgroundTask() {
			@Override
			public void run() {
				if (stopped) {
					if (!Project.this.isUpdateDue()) {
						Project.this.getStorage().openPeriod(Project.this.getCurrentPeriod());
					} else {
						Project.this.getStorage().closePeriod();
					}
				} else {
					Project.this.getStorage().closePeriod();
					if (Project.this.updateSettings.isGenerateReport() && Project.this.updateSettings.isSavePeriod()) {
						Project.this.getStorage().markPeriod(Project.this.getCurrentPeriod());
					}
				}
				Project.this.updateSettings.setSkipDuplicates(false);
				Project.this.updateSettings.setUpdatePending(false);
				if (!stopped && Project.this.userInterface != null) {
					Project.this.userInterface.FinishedUpdatingCurrent(Project.this.featuresShown);
				}
				if (Project.this.isBusy()) {
					Project.this.clearBusy();
				}
			}
		}.start();
		finishUpdate();
	}

	//---------------------------------------------------------------------------

	private DataListener collectLinkPageEvents(boolean proceed) {
		// Runs when flagFive is set or when the caller asks for it. Otherwise it returns null, and
		// callers check for that.
		if (updateOptions.getFlagFive() || proceed) {
			if (helper == null) {
				// The updater is created once and reused. Its domain filter and target domain are
				// reset on every call.
				helper = new Step3Updater(this);
			}
			helper.setDomainFilter(updateSettings.getResults());
			HashSet urls = getStorage().getTargetDomainIds(updateSettings.getKeywords());
			int urlCount = urls.size();
			if (userInterface != null) {
				userInterface.ShowProgressBar(true);
			}
			int idx = 0;
			for (Iterator it = urls.iterator(); it.hasNext(); idx++) {
				helper.setTargetDomainID((Integer)it.next());
				updateDatabaseRetrying(helper);
				// Each completed domain advances the bar by an equal share. With 4 domains the bar
				// shows 25, 50, 75 and 100. An empty set never enters the loop, so the division by
				// zero cannot happen.
				double p = ((idx+1) * (100.0 / urlCount));
				if (userInterface != null) {
					userInterface.UpdateProgressBar((int)p);
				}
			}
			if (userInterface != null) {
				userInterface.ShowProgressBar(false);
			}
			return helper.getEvent();
		}
		return null;
	}

	//---------------------------------------------------------------------------

	public void onWorkerError(DataGatherer2 worker) {
		if (Application.ShowUI()) {
			ProgressPanel.forProject(this).updateWorker(worker);
		}
		processWorker(dataSource, worker);
	}

	//---------------------------------------------------------------------------

	public void onStoppedChanged(boolean isstopped) {
		try {
			updateDatabaseFiltered((DatabaseUpdateTask) dataSource, (DataFilter) null);
			dataSource.notifyChanges();
			// release the lock on the database
			try {
				AbstractApplication.GetApplicationStorage().unlockProject(getProjectName());
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Failed to release update lock on Step3 finish", e);
			}
			fireChanges(dataSource.getEventSource());
			ArrayList domainIDs = updateSettings.getResults();
			HashSet targetIDs;
                                // Detect target domains/urls
                                if ((updateSettings.getExcludedUrls() == null) && (domainIDs != null)) {
                                     targetIDs = getStorage().getUrlIds(domainIDs);
                                } else {
                                     targetIDs = updateSettings.getExcludedUrls();
                                }

			// Either an explicit domain list or a target URL set counts as a reason to continue
			// into the next update.
			boolean opt2Flag = (domainIDs != null || targetIDs != null);
                                boolean continueSelected = (updateOptions.getFlagTwo() || dataSource.hasNewReferrers() || opt2Flag);
			if (assistantShown && !continueSelected || updateSettings.isCancelled()) {
			     if (userInterface != null) {
		                   userInterface.QuitApplication();
                                     } else {
                                          AbstractApplication.Exit(0);
			     }
			}
			if (!continueSelected) {
				updateRunninbg2 = false;
				if (Application.ShowUI()) {
					setLoaded(true);
				}
			}
			if (getProjectSettingsAction && !continueSelected) {
			      // the project is already loaded only want to make changes
				reloadProject(pendingSelection);
                                        pendingSelection = null;
                                        getProjectSettingsAction = false;
                                        return;
			}
			if (assistantShown && !continueSelected || updateSettings.isCancelled()) {
                                     if (userInterface != null) {
                                                   userInterface.QuitApplication();
                                        } else {
                                                  AbstractApplication.Exit(0);
                                     }
                                }
                if (userInterface != null) {
                  ProgressPanel.forProject(this).showFailedView();
                }
			// When an update is due, the new referrer and domain IDs replace null sets or are
			// added to existing ones. Otherwise they are merged only into sets that already exist,
			// so a null set stays null and is passed on as null.
			if (continueSelected && !isstopped) {
				if (dataSource.hasNewReferrers() || opt2Flag) {
					updateSettings.setResults(domainIDs);
					boolean updateIsDue = isUpdateDue();
					HashSet urlsIDs = dataSource.getNewReferrerIds();
					ArrayList newDomainIDs = dataSource.getNewDomainIds();
					if (updateIsDue) {
						updateSettings.setFollowLinks(true);
						updateSettings.setSkipDuplicates(false);
						if (dataSource.hasNewReferrers()) {
							if (targetIDs == null) {
								targetIDs = urlsIDs;
							} else {
								targetIDs.addAll(urlsIDs);
							}
							if (domainIDs == null) {
								domainIDs = newDomainIDs;
							} else {
								domainIDs.addAll(newDomainIDs);
							}
						}
					} else {
						if (dataSource.hasNewReferrers()) {
							if (targetIDs != null) {
								targetIDs.addAll(urlsIDs);
							}
							if (domainIDs != null) {
								domainIDs.addAll(newDomainIDs);
							}
						}
					}
				}
				updateSettings.setExcludedUrls(targetIDs);
				updateSettings.setResults(domainIDs);
				startUpdate(targetIDs, updateOptions, updateSettings, false, false);
			}
		} catch (Throwable e) {
			AbstractApplication.log(Level.INFO, "Unexpected exception when notifying STEP3 stop ", e);
			return;
		} finally {
			// Always runs, including after the early return and after a caught Throwable. It
			// releases the gatherer only when flagTwo is off and no new referrers were found.
			releaseUpdate(isstopped, true, dataSource.hasNewReferrers());
		}
	}

	//---------------------------------------------------------------------------

	private void releaseUpdate(boolean isStop, boolean proceed, boolean hasNew) {
		// The release only happens when flagTwo is off and no new referrers were found. Otherwise
		// the next update keeps the gatherer.
		if (!updateOptions.getFlagTwo() && !hasNew) {
			if (updateRunninbg2) {  updateRunninbg2 = false; }
			dataGatherer.release();
			if (hasNew && dataSource != null) {
				dataSource.reset();
			}
			if (isBusy()) {
				clearBusy();
			}
			if (proceed) {
				DataListener pe = collectLinkPageEvents(false);
				if (pe != null) {
					fireChanges(pe);
				}
			}
			if (AbstractApplication.ShowUI() && userInterface != null) { Application.GenerateAfterUpdate((Project) currentProject); }
			if (!isStop && userInterface != null) { userInterface.FinishedUpdatingCurrent(featuresShown); }
		}
	}

    //---------------------------------------------------------------------------

}
