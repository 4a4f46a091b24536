package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.charts.ChartSpec;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.emailclient.EmailClient;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.Splash;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.LinkTextCountResultSet;
import com.evdevel.linkmanager.db.LinkTextResultSet;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.ui.BrokenLinksReport;
import com.evdevel.linkmanager.ui.DomainInfoReport;
import com.evdevel.linkmanager.ui.IndexedPagesReport;
import com.evdevel.linkmanager.ui.LinkTextReport;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.ProjectChooser;
import com.evdevel.linkmanager.ui.ReciprocalLinkManagerReport;
import com.evdevel.linkmanager.ui.ReferrerCategoriesChart;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchEngineChart;
import com.evdevel.linkmanager.ui.TargetDomainChart;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.DomainParser;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.SystemInfo;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This class represents a Link Manager project and is responsible with the creation of
 * the user interface
 */
public class Project extends AbstractProject implements ProjectEventListener,
                                                        GatherListener
{
	private static final String LAST_SELECTED_REFERRER_URL_KEY = "LastSelectedReferrerURL";

	private UserInterface userInterface; // graphic user interface

	private Step1Updater activeTask;
	private HashtableResultSet resultSet = new HashtableResultSet(new int[]
							{1, -1, 0});

	private LinkResultSet backlinksResults = new LinkResultSet(new int[]
						   {0, -1, 1, 2, 3, 4});

	private LinkResultSet linkResultsCopy = new LinkResultSet(new int[]
						   {0, -1, 1, 2, 3, 4});

	private Vector savedFilters;
	private Vector availableDates;

	private URLAliasManager filterTask;

	private DomainParser[] groupColumns;

	private ReferrersReport reportPanel;
	private DomainInfoReport reportView;
	private ReciprocalLinkManagerReport reciprocalReport;

	private ProjectDatabase databaseInfo;
	private ProjectStorage storage;

	private DataGatherer dataGatherer;

	private boolean enabled = true;

	private ProjectLoadReader loadReader;

	private int lastSelectedIndex = -1;

	public static final String SHOW_ASSISTANT_ON_PROJECT_LOAD = "ShowAssistantOnProjectLoad";

	// indexes of views in the order they are added by createReports()
	public static final int KEYWORD_ANALYZER_VIEW_INDEX = 6;
	public static final int REFERRER_CATEGORIES_VIEW_INDEX = 11;

	class KeywordWizardListener implements com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener
	{
		/**
		 * Only completion is recorded. Progress and table refresh callbacks are ignored.
		 */
		private boolean finished = false;

		public void FinishAdditional()
		{
			finished = true;
		}

		public void IncrementProgress(GatherItem item)
		{
		}

		public void RefreshTable()
		{
		}
		public boolean isFinished()
		{
			return finished;
		}
	}

	class Step2DatesReader extends ProjectDbReaderTask
	{
		private Vector dates;

		public Vector getDates()
		{
			return dates;
		}

		@Override
		public void read()
			throws SQLite.Exception
		{
			// Tries getStep2UpdateDates(false, ...) first and falls back to the true variant only
			// when that yields null or no dates. The result can still be null if both are empty.
			dates = null;
			dates = getStep2UpdateDates(false, this);
			if (dates == null || dates.size() == 0)
			{
				dates = getStep2UpdateDates(true, this);
			}
		}
		@Override
		public String getReaderName()
		{
			return "Step2DatesReader"; 
		}
	}

	class WebsitesReader extends ProjectDbReaderTask
	{
		Website[] websites;

		public Website[] getWebsites()
		{
			return websites;
		}

		@Override
		public void read() throws SQLite.Exception, ConfigurationException
		{
			websites = Project.this.getWebsites((CachedDatabaseBase) this);
		}

		@Override
		public String getReaderName()
		{
		    return "Websites Reader";
		}
	}

	private class PopupMouseListener extends MouseAdapter
	{
		private JPopupMenu popupMenu = new JPopupMenu();
		private boolean popupTriggerOnly;

		public PopupMouseListener(boolean popupTriggerOnly)
		{
			this.popupTriggerOnly = popupTriggerOnly;
			// Actions are read once, so the menu does not pick up later changes to
			// getPopupActions().
			AbstractAction[] actions = Project.this.getPopupActions();
			for (int i = 0; i < actions.length; i++)
			{
				popupMenu.add(actions[i]);
			}
		}

		/**
		 * Pressed and released are both handled because platforms differ on which one is the popup
		 * trigger. Without popupTriggerOnly, the menu opens on every press and release.
		 */
		@Override
		public void mousePressed(MouseEvent event)
		{
			showPopup(event);
		}

		@Override
		public void mouseReleased(MouseEvent event)
		{
			showPopup(event);
		}

		private void showPopup(MouseEvent event)
		{
			// when asked to, only react to the platform's popup trigger
			if (popupTriggerOnly && !event.isPopupTrigger())
			{
				return;
			}
			popupMenu.show((Component) event.getSource(), event.getPoint().x, event.getPoint().y);
		}
	}

	private class ProjectLoadReader extends ProjectDbReaderTask
	{
		ConfigurationException loadError;

		@Override
		public void read() throws SQLite.Exception
		{
			// The load error is reset on every read because this reader is reused across loads. A
			// ConfigurationException is stored rather than thrown, since read() can only propagate
			// SQLite.Exception.
			loadError = null;
			try
			{
				Project.this.storage.loadProject(this);
			}
			catch (ConfigurationException e)
			{
				loadError = e;
			}
		}

		@Override
		public String getReaderName()
		{
			return "ProjectLoadReader";
		}

		public ConfigurationException getLoadError()
		{
			return loadError;
		}
	}

	public void initForTest(String projectName, Object caller) throws ConfigurationException
	{
		// The runtime class name, lowercased, must contain "test", for example "class
		// com.x.ProjectTest". Any other caller gets a RuntimeException before any state is
		// touched.
		if (caller.getClass().toString().toLowerCase().indexOf("test") == -1)
		{
		    throw new RuntimeException("Caller must be a junit test class");
		}
		
		try
		{
			resetProjectState();
			setProjectName(projectName);
			databaseInfo = ProjectDatabase.getTestInstance(this, caller);
			storage = ProjectStorage.open(this.projectName, this);
			savedFilters = getStorage().getSearchEngineIds();
			if (loadReader == null)
			{
				loadReader = new ProjectLoadReader();
			}
			// readDatabasesRetry cannot report a ConfigurationException from the reader, so the
			// stored error is checked and rethrown here. The catch below then only logs it, so a
			// failed load does not reach the caller.
			readDatabasesRetry(loadReader);
			// check whether loading the project failed
			if (loadReader.getLoadError() != null)
			{
				throw loadReader.getLoadError();
			}
			filterTask = new URLAliasManager(this);
		}
		catch (ConfigurationException e)
		{
			AbstractApplication.log(Level.SEVERE, Application.getResources().getString("cannot.init.db"), e);
		}
	}

	public void showTestViews(ToolPanelBase[] views, Object caller)
	{
		if (caller.getClass().toString().toLowerCase().indexOf("test") == -1)
		{
		    throw new RuntimeException("Caller must be a junit test class");
		}
		
		// Views are registered only once, sharing the initialized flag with createReports(), so
		// whichever runs first wins.
		if(viewManager.isInitialized())
		{
			return;
		}
		
		for (int i = 0; i < views.length; i++)
		{
			viewManager.addView(views[i]);
		}
		
		viewManager.markInitialized();
	}

	
	public void importProjectData(String name, Hashtable targetDomainAliases, Hashtable referrerDomainAliases,
								  Vector linkURLs, Vector keywords, Hashtable preferences, ArrayList proxyIds)
	{
		AbstractApplication.GetApplicationStorage().saveLastProject(name);
		// The last-project entry is saved before opening, and the open uses the cache.
		// Confirmation is forced only while the data folder is changing, and that flag is cleared
		// right after, so it applies to one import.
		openProjectFull(name, ApplicationOption.dataFolderChanging, false, true, false, true, false);

		if (ApplicationOption.dataFolderChanging)
		{
			ApplicationOption.dataFolderChanging = false;
		}

		HashMap map = new HashMap();
		Set keys = targetDomainAliases.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext())
		{
			TargetDomain domain = (TargetDomain) itr.next();
			HashSet subset = (HashSet) targetDomainAliases.get(domain);
			// The domain's empty path is registered before its aliases, so every imported domain
			// has a root path even with an empty alias set.
			getPathIndex(domain, new TargetURLPath(""));
			Iterator pathItr = subset.iterator();
			while (pathItr.hasNext())
			{
				TargetURLPath path = (TargetURLPath) pathItr.next();
				getPathIndex(domain, path);
			}
		}
		Set domains = referrerDomainAliases.keySet();
		Iterator domItr = domains.iterator();
		while (domItr.hasNext())
		{
			TargetDomain domain = (TargetDomain) domItr.next();
			HashSet domainAliases = (HashSet) referrerDomainAliases.get(domain);
			Vector vec = new Vector();
			vec.addAll(domainAliases);
			// Referrer aliases are keyed by the domain string, not the TargetDomain object, when
			// saved.
			map.put(domain.GetDomain(), vec);
		}
		getStorage().saveDomainAliases(map);

		getStorage().saveKeywords(keywords);
		if (preferences != null)
		{
			Set props = preferences.keySet();
			Iterator itProps = props.iterator();
			while (itProps.hasNext())
			{
				String name_prop = (String) itProps.next();
				String value_prop = (String) preferences.get(name_prop);
				getStorage().setPreference(name_prop, value_prop);
			}
		}
		// import proxies
		getStorage().saveProxyIds(proxyIds);

		// Links are loaded last and the change event fired after all storage writes, so listeners
		// see the complete imported project.
		loadLinks(linkURLs, false);
		fireDatabaseChanged();
	}

	public void showProjectSettings( int tabIndex )
	{
		if( userInterface != null )
		{
			userInterface.ShowProjectSettings( tabIndex );
		}
	}

	public void reloadProject(String name)
	{
		openProjectFull(name, false, false, false, false, false, false);
	}

	public void openProject(String name, boolean stayOffline, boolean useCache)
	{
		openProjectFull(name, false, false, stayOffline, false, useCache, false);
	}

	public void openProjectQuietly(String name, boolean stayOffline)
	{
		openProjectFull(name, false, false, stayOffline, false, false, false);
	}

	private void refreshViews()
	{
		Vector views = viewManager.getViews();
		for (int i = 0; i < views.size(); i++)
		{
			ToolPanelBase view = (ToolPanelBase) views.get(i);
			view.clearState();
		}
	}

	/**
	 * @param name - project name
	 */
	public void openProjectFull(String name, boolean forceConfirmation, boolean showWizard,
		boolean stayOffline, boolean forceReconnect, boolean useCache, boolean forceReload)
	{
		if (userInterface != null)
		{

			ArrayList projects = Application.GetApplicationStorage().listProjects(useCache);

			// nothing to do when the same project is already open and projects exist
			if (projectName != null && name != null && name.compareTo( projectName ) == 0
											&& !forceConfirmation && !showWizard && projects != null && projects.size() > 0
											&& !forceReload)
			{
				return;
			}

			// Auto-save stays off while the project is switched and is turned back on at the end.
			// It is restored even when loadDatabase fails, because that failure is caught and only
			// logged.
			setAutoSave(false);

			if (!needsReload && !stayOffline && !forceConfirmation && !showWizard &&
							projects != null && projects.size() > 0
							&& !forceReload)
			{
				beforeProjectChange();
			}
			refreshViews();

			// The database and storage are closed only when confirmation or the wizard is forced.
			// On other paths they are left open here.
			if (forceConfirmation || showWizard)
			{
				if (databaseInfo != null)
				{
					databaseInfo.close();
				}

				if (storage != null)
				{
					storage.close();
				}
			}
			viewManager.hideInactiveViews();
		}
		// Without a user interface, none of the view or storage steps above run, and only the name
		// is set and the database loaded.
		setProjectName(name);

		if( userInterface != null )
		{
			userInterface.ChangeProjectSelection( name );
		}

		try
		{
			loadDatabase(forceReconnect, useCache);
		}
		catch (ConfigurationException ex)
		{
			AbstractApplication.log(Level.INFO, "Failed loading project: ", ex);
		}
		setAutoSave(true);
	}


	@Override
	public boolean chooseProject(boolean stayOffline) throws ConfigurationException
	{
		ProjectChooser projectChooser = (ProjectChooser) this.getProjectChooserDialog();

		String selProject = null;
		boolean createNew = false;

		// A false result from ShowDialog falls back to the last opened project. Returns false on
		// cancel, or when no project is chosen and none was opened before.
		if( projectChooser.ShowDialog( true, true ) == false )
		{
			selProject =  Application.GetApplicationStorage().getLastProjectName();
		}
		else if (projectChooser.WasCanceled())
		{
			return false;
		}
		else if (projectChooser.CreateNewProject())
		{
			//create the new
			createNew = true;
		}
		else
		{
			selProject = projectChooser.GetSelectedProjectName();
		}

		if (!createNew && selProject == null)
		{
			return false;
		}
		// A null name here means "create new", which starts the step-by-step wizard instead of
		// loading.
		if (selProject == null)
		{
			UserInterface.ShowNewProjectStepByStep(stayOffline);
		}
		else
		{
			setProjectName(selProject);
			if( userInterface != null )
			{
				userInterface.ChangeProjectSelection( projectName );
			}
			// createNew is always false in this branch, because a selected name excludes the
			// new-project path.
			loadDatabase(stayOffline, createNew);
		}
		return true;
	}

	public LinkTextResultSet getLinkTextResults(DelegatingDatabase database,
												int newestDate, ArrayList excludedEngineIds)
	{

		getStep2UpdateDates(false, database);

		DataRangeFilter fiveMinutesFilter = new DataRangeFilter(newestDate, false);
		// Looks the date up through DataRangeFilter equality in availableDates. Returns null when
		// newestDate is not among them.
		int idx = availableDates.indexOf(fiveMinutesFilter);
		if (idx == -1)
		{
			return null;
		}

		DataRangeFilter requestedDate = (DataRangeFilter)availableDates.get(idx);
		if (requestedDate == null)
		{
			return null;
		}

		return buildLinkTextResults(database, requestedDate, excludedEngineIds);
	}

	public LinkTextResultSet buildLinkTextResults(DelegatingDatabase database, DataRangeFilter filter, ArrayList engineIdsToExclude)
	{
		ReferrerResultSet refResultSet = getStorage().refreshReferrers( false, false, true, database);
		ReferrerDomainsResultSet domainsResultSet = getStorage().refreshReferrerDomains(
			false, false, true, database);
		Hashtable urlIDsByDomainIDs = getStorage().refreshTargetUrls(database).GetDomainIDsByURLID();
		
		LinkTextResultSet result = new LinkTextResultSet(refResultSet, domainsResultSet,
			urlIDsByDomainIDs);
		HashtableResultSet textResultSet = null;
		try
		{
			int date = filter.getRange().GetJulianDay();

			// The filter's own day fills the result normally. Each following day is then added
			// with append mode on, so later days add to the first day's rows. Append mode is
			// switched off after every fill.
			database.fillResultSet(
				SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude),
				result, filter.getRange(), false);

			ArrayList availabileDates = getFollowingDays(filter, database);
			for (int i = 0; availabileDates != null && i < availabileDates.size(); i++)
			{
				result.SetAppendMode(true);

				filter = (DataRangeFilter)availabileDates.get(i);
				date = filter.getRange().GetJulianDay();
				database.fillResultSet(
					SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude),
					result, filter.getRange(), false);

				result.SetAppendMode(false);
			}
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Could not refresh the LinkTextResultSet", e);
			return null;
		}
		catch (ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Could not refresh the LinkTextResultSet", e);
			return null;
		}

		return result;
	}
	
	/**
	 * Builds a LinkTextCountResultSet for the date of the given filter and the days following it.
	 * 
	 * @return the resulting result set
	 */
	public LinkTextCountResultSet buildLinkTextCountResults(DelegatingDatabase database, DataRangeFilter filter,
		ArrayList engineIdsToExclude)
	{
		ReferrerResultSet refResultSet = getStorage().refreshReferrers(false, false, true,
			database);
		Hashtable urlIDsByDomainIDs = getStorage().refreshTargetUrls(database).GetDomainIDsByURLID();
		LinkTextCountResultSet result = new LinkTextCountResultSet(refResultSet,
			urlIDsByDomainIDs);
		HashtableResultSet textResultSet = null;
		try
		{
			int date = filter.getRange().GetJulianDay();

			database.fillResultSet(
				SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude), result,
				filter.getRange(), false);

			// Same day-by-day append sequence as buildLinkTextResults. A null list of following
			// days yields only the first day's rows.
			ArrayList availabileDates = getFollowingDays(filter, database);
			for (int i = 0; availabileDates != null && i < availabileDates.size(); i++)
			{
				result.SetAppendMode(true);

				filter = (DataRangeFilter) availabileDates.get(i);
				date = filter.getRange().GetJulianDay();
				database.fillResultSet(
					SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude),
					result, filter.getRange(), false);

				result.SetAppendMode(false);
			}
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Could not refresh the LinkTextCountResultSet", e);
			return null;
		}
		catch (ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Could not refresh the LinkTextCountResultSet", e);
			return null;
		}

		return result;
	}


	HashtableResultSet refreshSearchEngineLinks(int engineID,
												boolean interruptable, CachedDatabaseBase database)
	{
		// A new result set per call, so results for different engines never share state. Returns
		// null on a database error, which is only logged.
		HashtableResultSet results = new HashtableResultSet(new int[]
							{1, -1, 0});
		try
		{
			database.fillResultSet(
				results, SqlStatements.selectSearchEngineLinksByDate(engineID), interruptable);
			return results;
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO,
								  "Unable to refresh searchengine links in time result set: " + e.getMessage());
			return null;
		}
	}

	HashtableResultSet refreshSearchEngineTimeResults(int referrerID, boolean interactive,
			CachedDatabaseBase database)
	{
		HashtableResultSet results = new HashtableResultSet(new int[]
							{1, -1, 0});

		try
		{
			return (HashtableResultSet) database.fillResultSet(
				results, SqlStatements.selectSearchEngineIndexedPagesByDate(referrerID),
				interactive);
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(
				Level.INFO,
				"Unable to refresh searchengine links in time result set: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Marks the result set as not up to date.
	 */
	void markResultsOutOfSync()
	{
		resultSet.SetInSync(false);
	}

	/**
	 * Method to load the link texts in the result set
	 */
	HashtableResultSet refreshLinkTexts(boolean interruptable, CachedDatabaseBase database)
	{
		try
		{
			// The field is replaced by whatever fillResultSet returns. On failure the previous
			// contents stay in the field, but null is returned.
			resultSet = (HashtableResultSet)database.fillResultSet(
				resultSet, SqlStatements.selectLinkTexts(),
				interruptable);
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO,
								  "Unable to refresh link texts result set: " + e.getMessage());
			return null;
		}
		return resultSet;
	}


	private ProjectNotesReader dataTask;
	private Project(String projectName)
	{
		super(projectName);
		dataGatherer = DataGatherer.getInstance(this);
	}

	public void createUserInterface()
	{
		// The UI is skipped only when the project is disabled and a configuration error is
		// recorded. Either one alone does not stop it.
		if (!enabled && getConfigurationError() != null)
		{
			return;
		}

		userInterface = UserInterface.getInstance(this);

		userInterface.CreateUserInterface();
		userInterface.setChangeListener();

	}

	public void initUserInterface()
	{
		if (SystemInfo.isJava15())
		{
			createUserInterface();
			showMainFrame();
		}
		else
		{
			try
			{
				// On this path the UI is built on the event dispatch thread. If invokeAndWait
				// throws, for instance when already called from that thread, it is built on the
				// current thread instead.
				SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					createUserInterface();
				}
			});

			}
			catch (Throwable ex)
			{
				createUserInterface();
			}
		}
	}


	private void showMainFrame()
	{
		// Acts only when SystemInfo.isJava15() is true. showMainFrameSafely covers the opposite
		// case, so exactly one of them shows the frame.
		if (SystemInfo.isJava15())
		{
			userInterface.ShowMainFrame();
			userInterface.waitForReady();
			Splash.HideSplash();
		}
	}

	private void showMainFrameSafely()
	{
		if (userInterface == null)
		{
			return;
		}

		if (SystemInfo.isJava15())
		{
			return;
		}

		// ShowMainFrame must run on the event dispatch thread, so calls from other threads are
		// queued there without waiting.
		if (EventQueue.isDispatchThread())
		{
			userInterface.ShowMainFrame();
			Splash.HideSplash();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					userInterface.ShowMainFrame();
					Splash.HideSplash();
				}
			});
		}
	}


	public boolean isInitialized()
	{
		return this.enabled;
	}

	@Override
	public String getProjectPath()
	{
		String projectPath = null;
		// With per-project folders, "ReportsSaveFolder" defaults to the application folder plus
		// Reports plus the project name, for example <app>/Reports/MyProject. setReportsFolder
		// writes the same key.
		if (!isUseGlobalReportsFolder())
		{
			projectPath = getDatabase().getString("ReportsSaveFolder",
                                                  Application.GetApplicationFolder() + File.separator + "Reports"+File.separator+getProjectName() );
		}
		else
		{
			projectPath = AbstractApplication.GetCurrentInstance().GetGlobalReportsPath(getProjectName());
		}

		return projectPath;
	}

	public void setReportsFolder(String folder)
	{
		getDatabase().setString("ReportsSaveFolder", folder);
	}

	/**
	 * Builds the top-level views once. The initialized flag makes later calls no-ops. The add
	 * order is what the *_VIEW_INDEX constants and the 6 and 7 passed to the keyword and email
	 * reports depend on.
	 */
	private void createReports()
	{
		if(viewManager.isInitialized())
		{
			return;
		}
		reportView = new DomainInfoReport(this);
		// add report to list of top-level views we have
		viewManager.addView(reportView);

		reportPanel = new ReferrersReport(this);
		// add report to list of top-level views we have
		viewManager.addView(reportPanel);

		ToolPanelBase mainReport = new MainReport(this);
		viewManager.addView(mainReport);

		ToolPanelBase targetDomainReport = new TargetDomainChart(this);
		viewManager.addView(targetDomainReport);

		ToolPanelBase searchEngineChart = new SearchEngineChart(this);
		viewManager.addView(searchEngineChart);
		
		ToolPanelBase linkTextReport = new LinkTextReport(this);
		viewManager.addView(linkTextReport);

		ToolPanelBase keywordReport = new KeywordAnalyzerReport(this, 6);
		viewManager.addView(keywordReport);

		ToolPanelBase emailReport = new EmailClient(this, 7);
		viewManager.addView(emailReport);

		ToolPanelBase brokenLinksReport = new BrokenLinksReport(this);
		viewManager.addView(brokenLinksReport);

		ToolPanelBase indexedPagesReport = new IndexedPagesReport(this);
		viewManager.addView(indexedPagesReport);

		reciprocalReport = new ReciprocalLinkManagerReport( this );
		viewManager.addView(reciprocalReport);
		
		ToolPanelBase referrerCategoriesReport = new ReferrerCategoriesChart(this);
        viewManager.addView(referrerCategoriesReport);
		
		viewManager.markInitialized();
	}

	@Override
	public JFrame getFrame()
	{
		return UserInterface.GetFrame();
	}

	public HelpDialog getHelpDialog()
	{
		return UserInterface.GetHelpDialog();
	}

	@Override
	public boolean handleChart(ChartSpec spec)
	{
		return userInterface.showChart(getDatabase(), spec);
	}

	public void setReportOutputView( ToolPanelBase view, UIOutputViewManager mgr )
	{
		if( userInterface != null )
		{
			userInterface.SetReportOutputView( view, mgr );
		}
	}

	public void reloadLinks( Vector linkURLs )
	{
		collectLinks(linkURLs, true);
	}

	public Vector collectLinks(Vector linkURLs, boolean test)
	{
		return filterTargetDomains(linkURLs, true, test, false);
	}

	public void fireDatabaseChanged()
	{
		// Requires databaseInfo to be set, or this throws a NullPointerException.
		fireEvent(new DatabaseChangedEvent(this.databaseInfo.instance(),
			new DatabaseChangeInfo(
				DatabaseChangeInfo.kDatabaseChanged)));
	}

	public String getCurrentProjectName()
	{
		return projectName;
	}

	@Override
	public void saveDatabase()
	{
		fireEvent(new ProjectLoadEvent(this, 0));
	}

	public Set getSearchEngineNames()
	{
		Set result = new HashSet();
		// Requires savedFilters to be loaded. Ids without a known name are logged and skipped, and
		// duplicate names collapse into one entry.
		for (int i = 0; i < savedFilters.size(); i++)
		{
			String seId = (String)savedFilters.elementAt(i);
			String seName = Application.GetSearchEngineManager().getSearchEngineName(seId);
			if (seName == null)
			{
				AbstractApplication.log(Level.INFO, "SEManager returned null name for id:" + seId);
			}
			else
			{
				result.add(seName);
			}
		}
		return result;
	}

	public Hashtable getSearchEngineIdsByName()
	{
		return Project.mapSearchEngineNames(savedFilters);
	}

	public static Hashtable mapSearchEngineNames(Vector seIds)
	{
		Hashtable result = new Hashtable();
		// Ids without a name are left out. If two ids share a name, the later id replaces the
		// earlier one.
		for (int i = 0; i < seIds.size(); i++)
		{
			String seId = (String)seIds.elementAt(i);
			String seName = Application.GetSearchEngineManager().getSearchEngineName(seId);
			if (seName == null)
			{
				AbstractApplication.log(Level.FINEST, "SEManager returned null name for id:" + seId);
			}
			else
			{
				result.put(seName, seId);
			}
		}
		return result;
	}

}
