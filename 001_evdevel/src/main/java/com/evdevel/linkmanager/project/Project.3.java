package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.ServerStatus;
import com.evdevel.data.FilterSettings;
import com.evdevel.db.DbTask;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectEventSource;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.keywordanalyzer.KeywordAnalyzerSupport;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.License;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.linkmanager.event.ContactInfoChangedEvent;
import com.evdevel.linkmanager.event.ContactInfoChangedListener;
import com.evdevel.linkmanager.event.ContactInfoChangedNotifier;
import com.evdevel.linkmanager.event.DatabaseChange;
import com.evdevel.linkmanager.registration.DialogFirstTime;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.project.KeywordWizardListener;
import com.evdevel.project.BaseProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.DbReader;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.TemplateRegistry;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ReportView;
import com.evdevel.ui.UITemplate;
import com.evdevel.util.ColumnDescriptor;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The currently loaded link project. Starts the data gatherer, the reminders
 * etc.
 */
public class Project extends BaseProject implements ProjectEventSource, GatherListener {
  private final static String reportTemplatesCreatedKey = "ReportTemplatesCreated";

  private final static String lastDateStartedKey = "Last.Date.Started";
  public final static String showAssistantOnUpdateEndKey = "ShowAssistantOnUpdateEnd";
  public final static String showAssistantOnProjectLoadKey = "ShowAssistantOnProjectLoad";

  public final static int wizardStepCount = 6;
  public final static int maxReportCount = 50;
  public final static int defaultDayRange = 30;

  private ColumnDescriptor domainParsers[];
  private ColumnDescriptor filterColumns[];
  private ColumnDescriptor groupColumns[];
  private String reportNames[];

  private FilterSettings primaryFilter = new FilterSettings(-1, false);
  private FilterSettings secondaryFilter = new FilterSettings(-1, false);

  private DataGatherer dataGatherer;

  private UserInterface userInterface;

  public static boolean showFirstTimeDialog = false;

  private boolean assistantShown = false;

  private boolean pendingSelectionSet = false;
  private String pendingSelection = null;

  private int indexedSearchDepth;

  private boolean updateRunning2 = false;
  private boolean loadComplete = false; // project db load operation complete

  private HashtableResultSet resultSet = new HashtableResultSet(new int[] { 1, -1, 0 });
  private LinkResultSet linkResults = new LinkResultSet(new int[] { 0, -1, 1, 2, 3, 4 });
  private LinkResultSet backlinksResults = new LinkResultSet(new int[] { 0, -1, 1, 2, 3, 4 });
  private LinkResultSet firstPeriodExtras = new LinkResultSet(new int[] { 0, -1, 1, 2, 3, 4 });
  private LinkResultSet linkResultsCopy = new LinkResultSet(new int[] { 0, -1, 1, 2, 3, 4 });
  private LinkMerger backlinkCollector;
  private Vector savedFilters;
  private Vector cachedBacklinks;
  private Vector availableDates;

  /**
   * Holds information about the report templates linked with this project.
   */
  private TemplateRegistry templateRegistry;

  /**
   * A single static notifier is shared by all Project instances and is created on first use by any
   * of the three methods below.
   */
  private static ContactInfoChangedNotifier eventDispatcher;

  private ProjectDatabase databaseInfo;
  private ProjectStorage storage;
  // true until the first load of this instance has finished
  private boolean firstLoad = true;
  private ProjectLoadReader loadReader;
  private ProjectDataReader dataReader;

  /**
   * Records only that the keyword step finished; progress and table refresh calls are ignored.
   */
  class KeywordProgressTracker implements KeywordWizardListener {
    private boolean finished = false;

    public void FinishAdditional() {
      finished = true;
    }

    public void IncrementProgress(GatherItem item) {
    }

    public void RefreshTable() {
    }

    public boolean isFinished() {
      return finished;
    }
  }

  class WebsitesReader extends DbReader {
    Website[] websites;

    public Website[] getWebsites() {
      return websites;
    }

    @Override
    public void read() throws SQLite.Exception, ConfigurationException {
      websites = Project.this.readWebsites((DbTask) this);
    }

    @Override
    public String getReaderName() {
      return "Websites Reader";
    }
  }

  class Step2DatesReader extends DbReader {
    private Vector dates;

    public Vector getDates() {
      return dates;
    }

    /**
     * The second query form is used only when the first returns null or no dates. getDates can
     * still return null if both do.
     */
    @Override
    public void read() throws SQLite.Exception {
      dates = null;
      dates = Project.this.loadStep2Dates(false, this);
      if (dates == null || dates.size() == 0) {
        dates = Project.this.loadStep2Dates(true, this);
      }
    }

    @Override
    public String getReaderName() {
      return "Step2DatesReader";
    }
  }

  private class Step1DatesReader extends DbReader {
    private Vector dates;

    public Vector getDates() {
      return dates;
    }

    /**
     * The fallback works as in Step2DatesReader: the second form runs only on a null or empty
     * result.
     */
    @Override
    public void read() throws SQLite.Exception {
      dates = null;
      dates = Project.this.loadStep1Dates(false, this);
      if (dates == null || dates.size() == 0) {
        dates = Project.this.loadStep1Dates(true, this);
      }
    }

    @Override
    public String getReaderName() {
      return "Step1DatesReader";
    }
  }

  private class PopupListener extends MouseAdapter {
    private JPopupMenu popupMenu = new JPopupMenu();
    private boolean popupTriggerOnly;

    public PopupListener(boolean popupTriggerOnly) {
      this.popupTriggerOnly = popupTriggerOnly;
      // Actions are read once at construction, so later changes to the popup actions do not reach
      // this menu.
      AbstractAction[] actions = Project.this.getPopupActions();
      for (int i = 0; i < actions.length; i++) {
        popupMenu.add(actions[i]);
      }
    }

    @Override
    public void mousePressed(MouseEvent event) {
      showPopup(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
      showPopup(event);
    }

    /**
     * Both press and release call this because the platforms differ in which event is the popup
     * trigger. When popupTriggerOnly is false, the menu is shown on both events.
     */
    private void showPopup(MouseEvent event) {
      if (popupTriggerOnly && !event.isPopupTrigger()) {
        return;
      }
      popupMenu.show((Component) event.getSource(), event.getPoint().x, event.getPoint().y);
    }
  }

  /**
   * Runs the project data load as a reader. read() may only throw SQLite.Exception, so a
   * ConfigurationException is captured here and rethrown by loadProject after runReader returns.
   */
  private class ProjectLoadReader extends DbReader {
    ConfigurationException error;

    @Override
    public void read() throws SQLite.Exception {
      // The reader instance is kept across loads, so the previous error is cleared before each
      // run; otherwise a stale error would abort a later, successful load.
      error = null;
      try {
        Project.this.storage.loadData(this);
      } catch (ConfigurationException e) {
        error = e;
      }
    }

    @Override
    public String getReaderName() {
      return "ProjectLoadReader";
    }

    public ConfigurationException getError() {
      return error;
    }
  }

  @Override
  public void loadProject(boolean interactive, boolean isNewProject) throws ConfigurationException {
    loadComplete = false;
    loadInProgress = true;
    loadFinished = false;
    loadState = null;
    setBusy(true);
    ContactPlaceholders.clearProjectPlaceholders();
    if (AbstractApplication.ShowUI()) {
      notifyProjectLoad(new ProjectLoadEvent(this, 1));
    }
    try {
      resetProjectState();
      ProjectResultSet projects = Application.GetApplicationStorage().getProjects((DbTask) null);
      if (isNewProject) {
        // The timestamp and the old id are read before the record is removed, so the re-added
        // record keeps the same timestamp with today's day number.
        long timestamp = Application.GetApplicationStorage().getProjectTimestamp(projectName);
        int today = new JulianDay().GetJulianDay();
        int oldId = projects.GetProjectId(projectName);
        Application.GetApplicationStorage().removeProjectInfo(oldId);
        Application.GetApplicationStorage().addProjectInfo(new ProjectInformation(projectName, today, timestamp));
        // projects was fetched before the record was re-added, so it may not know the new id; on
        // -1 the project list is queried again.
        projectId = projects.GetProjectId(projectName);
        if (projectId == -1) {
          projectId = Application.GetApplicationStorage().getProjects((DbTask) null).GetProjectId(projectName);
        }
      } else {
        projectId = projects.GetIdForProjectName(projectName);
        // A project with no registered record is registered on the fly and its id is looked up
        // again from a fresh project list.
        if (projectId == -1) {
          Application.GetApplicationStorage().addProjectInfo(new ProjectInformation(projectName));
          projectId = Application.GetApplicationStorage().getProjects((DbTask) null).GetIdForProjectName(projectName);
        }
      }
      openDatabase(isNewProject);
      databaseInfo.getDataModel().addListener(this);
      savedFilters = getProjectStorage().loadSavedFilters();
      if (loadReader == null) {
        loadReader = new ProjectLoadReader();
      }
      runReader(loadReader);
      if (loadReader.getError() != null) {
        throw loadReader.getError();
      }
      loadProjectSettings();
      // A new project resets the template-created flag so that initReportTemplates builds default
      // templates. An existing project restores its saved settings instead.
      if (isNewProject) {
        getPreferences().setBoolean(reportTemplatesCreatedKey, false);
      } else {
        restoreSettings();
      }
      initReportTemplates();
      refreshData();
      if (interactive) {
        runStartupActions();
      }
      dataGatherer.setListener((GatherListener) this);
      if (AbstractApplication.ShowUI()) {
        uiController.refresh();
      }
      // Remembers this project as the last selected one and saves the preferences immediately.
      AbstractApplication.CheckNumberOfProjects(true);
      Application.GetApplicationStorage().setPreference("LastSelectedProject", projectName);
      Application.SavePrefs();
      Object result = null;
      ConfigurationException pendingError;
      // A load error recorded elsewhere in BaseProject is raised only after every step has run, so
      // it takes the same failure path as errors thrown directly.
      if ((pendingError = BaseProject.getPendingLoadError()) != null) {
        throw pendingError;
      }
    } catch (ConfigurationException e) {
      AbstractApplication.log(Level.INFO, "Cannot load project '" + projectName + "'", e);
      // Statuses 5 and 4 are handed to the server-connection handler and the method returns
      // without exiting. With no user interface yet, the handler is told this is a first load.
      if (e.GetStatus() == 5 || e.GetStatus() == 4) {
        if (userInterface == null) {
          firstLoad = true;
        }
        AbstractApplication.HandleServerConnectionFailed(firstLoad);
        return;
      }
      if (e.GetStatus() != 2) {
        if (Application.ShowUI()) {
          JOptionPane.showMessageDialog(null,
              Message.Arg(Application.GetResources(), "error.db.cannot.start.app", e.getMessage()),
              Message.Arg(Application.GetResources(), "error"), 0);
        }
      } else if (e.GetStatus() == 8 && JOptionPane.showConfirmDialog(null,
          Message.Arg(Application.GetResources(), "cannot.load.corrupt.prj.db", projectName),
          Message.Arg(Application.GetResources(), "error"), 0, 0) == 0) {
        UserInterface.ShowErrorReport(this, null, false);
      }
      // Without a user interface there is no prompt, so the application exits. With one, it exits
      // unless the user agrees and another project loads.
      boolean recovered = false;
      if (userInterface != null && JOptionPane.showConfirmDialog(null,
          Message.Arg(Application.GetResources(), "error.proj.load", projectName),
          Message.Arg(Application.GetResources(), "warning"), 0, 0) == 0) {
        recovered = loadAnotherProject(interactive);
      }
      if (recovered) {
        return;
      }
      AbstractApplication.Exit(0);
    }
    if (AbstractApplication.ShowUI()) {
      notifyProjectLoad(new ProjectLoadEvent(this, 2));
      // While an update runs, the progress panel is selected. Otherwise the stored index is used,
      // clamped to the report list.
      int index = !updateRunning ? getSelectedReportIndex()
          : userInterface.GetIndexForTitle(ProgressPanel.TITLE, true);
      // On reloads, listeners are told about new data before the report is selected again. On the
      // first load, startup hints are shown instead.
      if (!firstLoad) {
        notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDataModel(),
            new DatabaseChange(DatabaseChange.NEW_DATA)));
        userInterface.SetSelectedReportIndex(index);
      }
      selectReport(index);
      userInterface.SetSelectedReportIndex(index);
      if (firstLoad) {
        showStartupHints();
      }
    }
    // Reached only on the success path; every failure either returns early or exits from the catch
    // block.
    loadComplete = true;
    loadInProgress = false;
    loadFinished = true;
    if (userInterface != null) {
      userInterface.SetTitle(this, 100);
    }
    // The static flag is captured before it is cleared, so the trial, evaluation and reminder
    // block below is skipped for the whole load that had the first-time dialog pending. This holds
    // even when the load is not interactive and the dialog is not shown, because the flag is
    // cleared only when interactive is true.
    boolean firstTime = Project.showFirstTimeDialog;
    if (Project.showFirstTimeDialog && interactive) {
      new DialogFirstTime(userInterface);
      Project.showFirstTimeDialog = false;
    }
    if (Application.ShowUI()) {
      Application.NotifyEmailsChanged();
      // The progress panel is removed only when no update is running and the project is not new.
      if (!updateRunning && userInterface.IsReportAddedToUI(ProgressPanel.TITLE, true) && !isNewProject) {
        userInterface.RemoveReportFromUI(ProgressPanel.getPanel(this));
      }
      ProgressPanel.getPanel(this).databaseChanged(new DatabaseChange(DatabaseChange.NEW_DATA));
    }
    if (!isNewProject) {
      if (AbstractApplication.IsRemoteDatabaseAccess()) {
        if (!ServerStatus.isServerConnected()) {
          Application.GetStorage().handleServerDisconnected();
        } else {
          Application.GetStorage().handleServerConnected();
        }
      } else if (!firstTime) {
        if (userInterface != null && firstLoad) {
          if (License.isTrial()) {
            userInterface.ShowTrialDialog();
          } else if (License.isEvaluation()) {
            Application.GetInstance().ShowEvaluationDialog(userInterface);
          }
        }
        if (Application.ShowUI()) {
          // Menus and toolbar are refreshed on the event dispatch thread; off it, the refresh is
          // queued.
          if (EventQueue.isDispatchThread()) {
            refreshMenus();
            refreshToolbar();
            KeywordAnalyzerSupport.initialize();
          } else {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                Project.this.refreshMenus();
                Project.this.refreshToolbar();
                KeywordAnalyzerSupport.initialize();
              }
            });
          }
        }
        Application.TryStartReminders(this);
      }
      // A trial project with more than 45 contacts shows the registration dialog. Without a user
      // interface, the application exits with -7.
      if (License.isTrial()) {
        Vector contacts = ProjectStorage.getContacts(getProjectStorage().getDatabase());
        if (contacts != null && contacts.size() > 45) {
          if (userInterface != null) {
            new RegistrationDialog(UserInterface.GetFrame(), true, false, false).ShowDialog();
          } else {
            Application.Exit(-7);
          }
        }
      }
    }
    // Cleared only after a load completes, so the startup hints and trial dialogs appear once per
    // instance. A connection-failure return leaves it set.
    if (firstLoad) {
      firstLoad = false;
    }
  }

  @Override
  public int getSelectedReportIndex() {
    int retVal = super.getSelectedReportIndex();
    // Out-of-range indexes fall back to 0. For example, a stored index of 5 with 3 reports gives
    // 0, and an empty report list always gives 0.
    if (retVal < 0 || retVal >= uiController.getReportList().size()) {
      return 0;
    }
    return retVal;
  }

  @Override
  protected void openStorage(boolean create) throws ConfigurationException {
    storage = ProjectStorage.create();
    databaseInfo = ProjectDatabase.forProject(projectName);
    // The storage is opened before its connection is handed to the data model, which then opens on
    // that connection.
    storage.open(projectName, create, this);
    databaseInfo.getDataModel().setConnection(storage.getConnection());
    databaseInfo.getDataModel().open(create);
  }

  @Override
  protected void openStorageUpgrading(boolean create) throws ConfigurationException {
    int attempt = 0;
    boolean upgraded;
    // reopen the storage as long as a schema upgrade was performed
    do {
      storage = ProjectStorage.create();
      databaseInfo = ProjectDatabase.forProject(projectName);
      try {
        storage.open(projectName, create, this);
        databaseInfo.getDataModel().setConnection(storage.getConnection());
        DbSchemaUpgradeTool tool = storage.getDatabase().getUpgradeTool();
        databaseInfo.getDataModel().setUpgradeTool(tool);
        databaseInfo.getDataModel().open(create);
        // upgradeDatabase reports whether an upgrade was done. The loop then repeats with new
        // storage and data-model objects, and it ends only when no upgrade is needed or none was
        // performed.
        if (tool != null && tool.isUpgradeNeeded()) {
          upgraded = ((Project) activeProject).upgradeDatabase(tool, projectName,
              Application.GetApplicationFolder() + File.separator + "data" + File.separator,
              Application.GetApplicationFolder() + File.separator + "tmp" + File.separator);
        } else {
          upgraded = false;
        }
      } catch (ConfigurationException e) {
        // Every branch rethrows. Status 3 closes both the storage and the data model, while status
        // 2 without pending conversion closes only the storage.
        if (e.GetStatus() == 3) {
          storage.close();
          databaseInfo.close();
        } else if (!storage.needsConversion() && !databaseInfo.getDataModel().needsConversion()) {
          if (e.GetStatus() == 2) {
            storage.close();
            AbstractApplication.log(Level.INFO,
                Message.Arg(Application.GetResources(), "Unsupported project preferences database file format.",
                    e.getMessage()));
            if (Application.ShowUI()) {
              JOptionPane.showMessageDialog(null,
                  Message.Arg(Application.GetResources(), "cannot.load.newer.prj.db", projectName),
                  Message.Arg(Application.GetResources(), "error"), 0);
            }
          }
        } else {
          AbstractApplication.log(Level.INFO,
              Message.Arg(Application.GetResources(), "Unsupported database file format.", e.getMessage()));
          if (Application.ShowUI()) {
            JOptionPane.showMessageDialog(null,
                Message.Arg(Application.GetResources(), "prj.cannot.convert", e.getMessage()),
                Message.Arg(Application.GetResources(), "error"), 0);
          }
        }
        throw e;
      }
    } while (upgraded);
  }

  public boolean hasReportTemplate(String name) {
    Iterator i = getReportTemplates().iterator();
    while (i.hasNext()) {
      UITemplate tmp = (UITemplate) i.next();
      if (tmp.GetName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Loads or creates the report templates registered with this project.
   */
  public void initReportTemplates() {
    templateRegistry = TemplateRegistry.createInstance(projectName);
    AbstractApplication.GetApplicationStorage().selectProject(projectId);

    // create the empty report templates
    boolean templatesCreated = getPreferences().getBoolean(reportTemplatesCreatedKey, false);
    if (!templatesCreated) {
      updateDatabaseRetrying(new DatabaseTask() {
        @Override
        public void perform() throws SQLite.Exception {
          try {
            execute(SqlStatements.deleteAllReportTemplateInputs());
          } catch (SQLite.Exception e) {
            AbstractApplication.log(Level.INFO, "Could not clear the ReportTemplate input table", e);
          }
        }
      });
    }

    if (!templatesCreated) {
      getPreferences().setBoolean(reportTemplatesCreatedKey, true);
    }

    // Pending templates are attached with project id -1 and the list is dropped, so they are
    // attached only once.
    if (dependentProjects != null) {
      for (ReportTemplate rt : (Vector<ReportTemplate>) dependentProjects) {
        rt.setProjectId(-1);
        rt.attach(this, AbstractApplication.GetApplicationStorage().getTemplateStorage());
      }
      dependentProjects = null;
    }

    for (int i = 0; i < ReportTemplate.typeOrder.length; ++i) {
      int reportType = ReportTemplate.typeOrder[i];
      Collection reports = AbstractApplication.GetApplicationStorage().getTemplateNames(reportType);
      // A default template is created only when the flag was false at entry. The local copy is
      // read before the preference is set, so every report type without templates gets a default
      // during that same call.
      if (reports == null) { // create a default template once per project
        if (!templatesCreated) {
          getPreferences().setBoolean(reportTemplatesCreatedKey, true);
          ReportTemplate rt = new ReportTemplate(-1, reportType);
          rt.setProject(this);
          rt.attach(this, AbstractApplication.GetApplicationStorage().getTemplateStorage());
          rt.load(AbstractApplication.GetApplicationStorage().getTemplateStorage(), getPreferences().getFileName(),
              getProjectKey(), getDatabaseRemote());
          templateRegistry.addTemplate(rt);
        } // end if (!templatesCreated)
      } else {
        for (Iterator iter = reports.iterator(); iter.hasNext();) {
          String name = (String) iter.next();
          String xmlIdString = AbstractApplication.GetApplicationStorage().getTemplateId(reportType, name);
          // Templates without a stored id are left out. A non-numeric id makes parseInt throw
          // NumberFormatException out of this method.
          if (xmlIdString == null) {
            // don't include template
            continue;
          }
          int xmlId = Integer.parseInt(xmlIdString);

          ReportTemplate rt = new ReportTemplate(xmlId, reportType);
          rt.setData(AbstractApplication.GetApplicationStorage().getTemplateData(xmlId));
          rt.setName(name);
          rt.load(AbstractApplication.GetApplicationStorage().getTemplateStorage(), getPreferences().getFileName(),
              getProjectKey(), getDatabaseRemote());
          templateRegistry.addTemplate(rt);
        }
      }
    }
    // Persists the template-created flag, so the defaults are not created again on the next load.
    getPreferences().flush();
  }

  /**
   * Adds a report template to the project.
   */
  public void addReportTemplate(AbstractReportTemplate template) {
    templateRegistry.addTemplate(template);
  }

  /**
   * Removes a report template from the project.
   */
  public void removeReportTemplate(AbstractReportTemplate template) {
    templateRegistry.removeTemplate(template);
  }

  @Override
  public void selectReport(final int index) {
    if (EventQueue.isDispatchThread()) {
      selectReportNow(index);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Project.this.selectReportNow(index);
        }
      });
    }
  }

  private void selectReportNow(int index) {
    uiController.setSelectedIndex(index);
    ReportView view = uiController.getSelectedView();
    if (view != null) {
      // The selected index in the controller has already changed even when the view has no left
      // component to show.
      if (view.getLeftComponent() == null) {
        return;
      }
      userInterface.SetLeftComponent(view.getLeftComponent());
    }
  }

  /**
   * Drops cached results, columns and filters from the previous project before a new load fills
   * them again.
   */
  private void resetProjectState() {
    resetEmailClient();
    resultSet.CleanupAll();
    backlinksResults.Cleanup(true);
    linkResults.Cleanup(true);
    linkResultsCopy.Cleanup(true);
    firstPeriodExtras.Cleanup(true);

    backlinkCollector = null;
    // On the first load no storage exists yet, so there is no cache to clear.
    if (storage != null) {
      getProjectStorage().clearCache();
    }
    cachedBacklinks = null;
    availableDates = null;

    domainParsers = null;
    filterColumns = null;
    groupColumns = null;
    reportNames = null;

    primaryFilter = new FilterSettings(-1, false);
    secondaryFilter = new FilterSettings(-1, false);

    updateRunning2 = false;
    setAutoSave(true);
    System.gc();
  }

  public void notifyContactInfoUpdated() {
    notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDataModel(),
        new DatabaseChange(DatabaseChange.CONTACT_INFO)));
    if (userInterface != null) {
      userInterface.SetContactInfoUpdateRunning(false);
    }
  }

  public void fireDatabaseChanged(boolean searchEngines, boolean links, boolean referrers, boolean categories, boolean dates, boolean status, boolean management) {
    DatabaseChange ev = new DatabaseChange(DatabaseChange.SEARCH_ENGINES);
    if (searchEngines) {
      ev.addFlag(DatabaseChange.SEARCH_ENGINES);
    }
    if (links) {
      ev.addFlag(DatabaseChange.LINKS);
    }
    if (referrers) {
      ev.addFlag(DatabaseChange.REFERRERS);
    }
    if (categories) {
      ev.addFlag(DatabaseChange.CATEGORIES);
    }
    if (dates) {
      ev.addFlag(DatabaseChange.DATES);
    }
    if (status) {
      ev.addFlag(DatabaseChange.STATUS);
    }
    if (management) {
      ev.addFlag(DatabaseChange.MANAGEMENT);
    }
    notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDataModel(), ev));
  }

  /**
   * Registers evL with the shared notifier.
   */
  public void fireEvent(ContactInfoChangedListener evL) {
    if (eventDispatcher == null) {
      eventDispatcher = new ContactInfoChangedNotifier();
    }
    eventDispatcher.addContactInfoChangedListener(evL);
  }

  /**
   * Unregisters evL from the shared notifier.
   */
  public void dispatchEvent(ContactInfoChangedListener evL) {
    if (eventDispatcher == null) {
      eventDispatcher = new ContactInfoChangedNotifier();
    }
    eventDispatcher.removeContactInfoChangedListener(evL);
  }

  public void dispatchContactInfoChanged(ContactInfoChangedEvent ev) {
    if (eventDispatcher == null) {
      eventDispatcher = new ContactInfoChangedNotifier();
    }
    eventDispatcher.fireContactInfoChanged(ev);
  }

  /**
   * Without a user interface, no contact-info update is reported as running.
   */
  public boolean isContactInfoUpdateRunning() {
    if (userInterface != null) {
      return userInterface.IsContactInfoUpdateRunning();
    }
    return false;
  }

  /**
   * Warns the user and refuses while a contact-info update is running.
   */
  public boolean checkContactInfoUpdateAllowed() {
    if (isContactInfoUpdateRunning()) {
      JOptionPane.showMessageDialog(UserInterface.GetFrame(),
        Message.Arg(Application.GetResources(), "update.contact.inprogress"),
        Message.Arg(Application.GetResources(), "warning"),
        JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return true;
  }

  public void notifyNewDataChanged() {
    DatabaseChangedEvent ev = new DatabaseChangedEvent(databaseInfo.getDataModel(),
        new DatabaseChange(DatabaseChange.NEW_DATA));
    notifyDatabaseChanged(ev);
  }

  public void notifyDataDeleted() {
    DatabaseChangedEvent ev = new DatabaseChangedEvent(databaseInfo.getDataModel(),
        new DatabaseChange(DatabaseChange.DELETED));
    notifyDatabaseChanged(ev);
  }

  public void setPendingSelection(String pendingSel) {
    // The flag records that a selection was requested even when the value is null.
    pendingSelectionSet = true;
    pendingSelection = pendingSel;
  }

  public void markReloadRequested() {
    assistantShown = true;
  }

  @Override
  public void stopUpdate() {
    if (Application.ShowUI()) {
      if (AbstractApplication.ShowUI()) {
        final PleaseWait dialog = new PleaseWait(null, UserInterface.GetFrame(),
            Message.Arg(AbstractApplication.GetResources(), "reg.send.wait"), false, true,
            Message.Arg(AbstractApplication.GetResources(), "upd.stoping"), 200, 100);

        // finishUpdate runs on a background task, and the task closes the wait dialog once
        // finishUpdate returns.
        BackgroundTask prepareForThread = new BackgroundTask() {

          @Override
          public void run() {
            Project.this.finishUpdate();
            dialog.close();
          }

        };

        prepareForThread.setPriority(Thread.MAX_PRIORITY);
        prepareForThread.start();
        dialog.display();
      }
    } else {
      finishUpdate();
    }
  }

}
