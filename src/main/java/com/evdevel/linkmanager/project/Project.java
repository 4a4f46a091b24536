/*
 * Project ties one open project to the rest of the program: it opens the project's settings
 * storage and data database, loads its state and report templates, builds the report views and
 * answers their queries from cached result sets. Updates run in steps through the shared
 * DataGatherer. A start method checks rights, running work and proxies, and the gatherer's
 * callbacks then store results and start the next step that updateOptions and updateSettings call
 * for: onPausedChanged ends step one, onStoppedChanged ends step three and onCompleted ends step
 * two. These paths share the update flags, the step updaters, updateRunning2, the cached update
 * dates and the link caches, so most methods need a loaded project.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.ServerStatus;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.charts.ChartSpec;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.db.DbObservable;
import com.evdevel.db.DbTask;
import com.evdevel.db.ProjectDbWaiter;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.emailclient.EmailClient;
import com.evdevel.event.DataListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.filter.DataFilter;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.keywordanalyzer.KeywordAnalyzerSupport;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.License;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.Splash;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.datagatherer.EngineTargetPairs;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.datagatherer.IndexedSetView;
import com.evdevel.linkmanager.datagatherer.MergedResultList;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.IDPkSkObjectResultSet;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.LinkTextCountResultSet;
import com.evdevel.linkmanager.db.LinkTextResultSet;
import com.evdevel.linkmanager.db.LinksCountChanges;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.linkmanager.emailtemplates.EditContactDetails;
import com.evdevel.linkmanager.event.ContactInfoChangedEvent;
import com.evdevel.linkmanager.event.ContactInfoChangedListener;
import com.evdevel.linkmanager.event.ContactInfoChangedNotifier;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.registration.DialogFirstTime;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.backlinks.BacklinksReport;
import com.evdevel.linkmanager.reports.backlinks2.BacklinksOverviewReport;
import com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoReport;
import com.evdevel.linkmanager.reports.export.IndexedPagesReport2;
import com.evdevel.linkmanager.reports.export2.LinkTextPieReport;
import com.evdevel.linkmanager.reports.linktextoverview.OverviewReport;
import com.evdevel.linkmanager.reports.output.SearchEngineReport;
import com.evdevel.linkmanager.reports.referrersbyse.ReferrersBySEReport;
import com.evdevel.linkmanager.reports.referrersinfo.ReferrersInfoReport;
import com.evdevel.linkmanager.ui.BrokenLinksReport;
import com.evdevel.linkmanager.ui.DomainInfoReport;
import com.evdevel.linkmanager.ui.HelpReport;
import com.evdevel.linkmanager.ui.IndexedPagesReport;
import com.evdevel.linkmanager.ui.LinkTextReport;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.ManuallyAddReferrers;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.ProjectChooser;
import com.evdevel.linkmanager.ui.ReciprocalLinkManagerReport;
import com.evdevel.linkmanager.ui.ReferrerCategoriesChart;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchEngineChart;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.SelectLinkPagesDialog;
import com.evdevel.linkmanager.ui.TargetDomainChart;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.actions.ActionTemplate;
import com.evdevel.linkmanager.ui.sitecrawler.SiteCrawler;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.ui.wizard.gmapimporter.GoogleMapsWebpagesImportWizard;
import com.evdevel.linkmanager.ui.wizard.sekeyword.AdditionalInfoGatherer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.linkmanager.ui.wizard.webpageanalyzer.WebpageAnalyzer;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.CacheManager;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.DatabaseUpdateTask;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectDataStore;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectPreferences;
import com.evdevel.project.ProjectSettings3;
import com.evdevel.project.UpdateState;
import com.evdevel.projectimportexport.DomainInput;
import com.evdevel.projectimportexport.TextInput;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.TemplateRegistry;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntSetResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.ReportView;
import com.evdevel.ui.StatusListener;
import com.evdevel.ui.SuppressibleConfirmation;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.UpdateTask;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.DomainParser;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxyValidator;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.StringComparator;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Class containing project logic.
 */
public class Project extends AbstractProject implements ProjectEventListener, GatherListener {
    // Listens to the progress of the keyword wizard
    class KeywordWizardListener implements GatherProgressListener {
        /**
         * Set from the gatherer's thread by FinishAdditional and polled by the sleeping loop in
         * updateBrokenLinks. It is volatile so that the polling thread sees the change without any
         * other synchronization.
         */
        private volatile boolean finished = false;

        /**
         * Marks the additional-info gathering as over, which lets the wait loop in
         * updateBrokenLinks return.
         */
        public void FinishAdditional() {
            finished = true;
        }

        /**
         * Per-item progress is not shown here, because updateBrokenLinks only waits for the
         * gathering to complete.
         */
        public void IncrementProgress(GatherItem item) {

        }

        public void RefreshTable() {

        }

        /**
         * Read by the wait loop in updateBrokenLinks every two seconds until it turns true.
         */
        public boolean isFinished() {
            return finished;
        }
    }

    
    /**
     * Reader task for updateBrokenLinks. The websites are built on the reader's own database
     * access inside runQuery and read back with getWebsites after readDatabases returns, so the
     * field stays null before the read and after a failed one.
     */
    class WebsitesReader extends ProjectDbReaderTask {
        Website[] websites;
        
        public Website[] getWebsites() {
            return websites;
        }
        
        @Override
        public void runQuery() throws SQLite.Exception, ConfigurationException {
            // The task itself is handed to getWebsites as the database access that the storage
            // queries go through.
            websites = Project.this.getWebsites((CachedDatabaseBase) this);
        }

        @Override
        public String getReaderName() {
            return "Websites Reader";
        }
    }    

    // keys of the stored project settings
    private static final String lastSelectedTargetUrlKey = "LastSelectedTargetURL";
    /**
     * The same key strings are also written as literals in refreshUI and loadLastSelectedUrls, so
     * renaming a key here means changing those literals as well.
     */
    private static final String lastSelectedSecondaryTargetUrlKey = "LastSelectedSecondaryTargetURL";
    private static final String LAST_SELECTED_REFERRER_URL_KEY = "LastSelectedReferrerURL";
    private static final String LAST_SEARCH_ENGINE_KEY = "LastSelectedSearchEngine";  

    /**
     * Joins each list of last selections into one preference value. refreshUI writes every entry
     * followed by it and loadLastSelectedUrls splits on it; String.split drops the trailing empty
     * piece, so "A;B;" reads back as the two entries A and B.
     */
    private static final String SEPARATOR = ";";
    /**
     * Boolean project setting. loadProject sets it to false for a new project, and
     * initReportTemplates clears the template inputs and creates the default templates only while
     * it is false, then sets it to true so that this happens once per project.
     */
    private final static String reportTemplatesCreatedKey = "ReportTemplatesCreated";
    private final static int INITIAL_VIEW = 1;
    
    /**
     * Selected target URLs. Null means no selection, and getTargetUrls then returns an empty
     * array; an entry is null where a stored URL failed to parse.
     */
    private DomainParser[] filters;
    /**
     * Selected secondary target URLs, handled by the Secondary methods in the same way as the
     * primary ones.
     */
    private DomainParser[] filterColumns;
    /**
     * Selected referrer URLs. loadLastSelectedUrls keeps only those that parse, so right after a
     * load the array holds no null entries.
     */
    private DomainParser[] groupColumns;
    /**
     * Selected search engine names, stored under LAST_SEARCH_ENGINE_KEY and returned by
     * getSearchEngines.
     */
    private java.lang.String[] reportNames;

	/**
	 * Start date of the compared date range (getStartDate). A day of -1 marks it as unset, and
	 * readBacklinkDates then takes the second available update date for it.
	 */
	private DataRangeFilter primaryFilter = new DataRangeFilter(-1, false);
	/**
	 * End date of the compared range (getEndDate), also used as the range of
	 * getLinksCountEvolution. readBacklinkDates sets it to the first available update date.
	 */
	private DataRangeFilter allTime = new DataRangeFilter(-1, false);
	private DataRangeFilter secondaryFilter = new DataRangeFilter(-1, false);
	/**
	 * Comparison date, set and read through setCompareDate and getCompareDate; it is replaced only
	 * when a different object is passed.
	 */
	private DataRangeFilter compareDate = new DataRangeFilter(-1, false);
    
    /**
     * UpdateTask built on the first call of getUpdateTask and reused by later calls.
     */
    private UpdateTask statusListener;

    /**
     * The gatherer bound to this project by the constructor. It runs the search, spider and link
     * gathering and reports back through the GatherListener callbacks of this class.
     */
    private DataGatherer dataGatherer;

    /**
     * Null until createUserInterface runs. A null value means the program runs without the main
     * window, and most methods check it to skip dialogs and view changes.
     */
    private UserInterface userInterface;
    
    public static boolean autoLoadAssistant = false;    
    
    /**
     * Set by markReloadRequested. While it is true, an update step that has no further step to run
     * ends by quitting the program, and onCompleted marks the step two job as completed.
     */
    private boolean assistantShown = false;    
    
    /**
     * When true, the end of an update step reopens the project named by pendingSelection instead
     * of going on, then clears both this flag and pendingSelection.
     */
    private boolean getProjectSettingsAction = false;

    /**
     * Busy flag. loadProject sets it at its start and clears it at its end; update ends and failed
     * update starts clear it as well.
     */
    private boolean busy = false;

    /**
     * Name of the project to reopen when an update step ends while getProjectSettingsAction is
     * set; setPendingSelection fills it.
     */
    private String pendingSelection = null; 

    /**
     * Search depth read at the start of step one and handed both to DataGatherer and to the
     * progress panel; -1 means the search has no page limit.
     */
    private int searchDepth;

    /**
     * Indexed-pages search depth, read and handed on in the same way as searchDepth.
     */
    private int indexedSearchDepth;
    
    /**
     * Step one updater, created on the first step one start and reused by later ones; the step one
     * callbacks write the gathered data through it.
     */
    private Step1Updater activeTask;

    /**
     * Step two updater, created on the first startStep2 and reused; onWorkerStarted and
     * onCompleted write through it.
     */
    private Step2Updater currentJob;

    /**
     * Step three updater for outbound links, created and initialized by startStep3Update;
     * onWorkerError and onStoppedChanged write through it.
     */
    private Step3OutboundLinksUpdater dataSource;
    
    /**
     * Updater that collectLinkPageEvents runs once for each target domain to gather the link page
     * changes.
     */
    private Step3Updater helper;

    /**
     * True while this program instance runs an update of the project. beginUpdate and the step
     * starts set it and each update end clears it; hasUnsavedChanges uses it to tell this
     * instance's update apart from a lock held by another instance.
     */
    private boolean updateRunning2 = false;    

    /**
     * Set true at the end of loadProject and again by the update ends; refreshUI saves no
     * selections while it is false.
     */
    private boolean loadComplete = false;

    /**
     * True from the start of loadProject until its normal end, which is what isOpening reports.
     */
    private boolean loadInProgress = false;

    private boolean loadFinished = false;

    private Object loadState;

    /**
     * Lets the update-end callbacks mark the project as loaded again.
     */
    private void setLoaded(boolean loaded) {
        loadComplete = loaded;
    }
        
    /**
     * Link texts cache. refreshLinkTexts refills it and keeps whatever fillResultSet returns,
     * while resetProjectState and resetDatabase empty it.
     */
    private com.evdevel.resultset.HashtableResultSet resultSet = 
        new com.evdevel.resultset.HashtableResultSet(new int[] {1, -1, 0});

    /**
     * Links of the first date filter for the chosen targets, loaded by refreshCaches and handed to
     * the LinkMerger as its session links.
     */
    private LinkResultSet linkResults = new LinkResultSet( new int[] {0, -1, 1, 2, 3, 4} );    
    
    /**
     * Links of the second date filter for the same targets as linkResults, loaded by
     * refreshCaches.
     */
    private LinkResultSet backlinksResults = new LinkResultSet(new int[] {0, -1, 1, 2, 3, 4});

    /**
     * Links of the comparison targets for the first date filter; refreshCaches loads it only when
     * comparison ids are given.
     */
    private LinkResultSet firstPeriodExtras = new LinkResultSet(new int[] {0, -1, 1, 2, 3, 4});

    /**
     * Links of the comparison targets for the second date filter, loaded together with
     * firstPeriodExtras.
     */
    private LinkResultSet linkResultsCopy = new LinkResultSet( new int[] {0, -1, 1, 2, 3, 4} );

    /**
     * Merger that refreshCaches builds from the four link result sets. A null value makes
     * refreshCaches rebuild every cache, so invalidateCache, resetProjectState and the backlinks
     * report drop it to force that.
     */
    private LinkMerger backlinkCollector;   

    /**
     * Search engine ids of the project, filled from storage by loadProject and initForTest.
     * saveFilters refills this same Vector in place, so anything holding the reference sees the
     * new ids.
     */
    private Vector savedFilters;    

    private Vector cachedBacklinks;    
    
    /**
     * The same list object as directoryUpdateDates once getStep2UpdateDates has run. The date
     * choosing methods read it, and resetDatabase and resetProjectState set it to null until the
     * next read.
     */
    private Vector availableDates;    

    /**
     * Templates of the open project; initReportTemplates creates a new registry on each load.
     */
    private TemplateRegistry templateRegistry;
    
    /**
     * Alias manager built by initHelper after the domain aliases are read; each gathering step is
     * given it.
     */
    private URLAliasManager filterTask;    

    /**
     * Views created by createReports and kept for direct access: showTargetDomain switches to
     * reportView and the reciprocal methods to reciprocalReport.
     */
    private ReferrersReport reportPanel;

    private DomainInfoReport reportView;

    private ReciprocalLinkManagerReport reciprocalReport;

    /**
     * Flags of the update in progress. Each step start replaces them and the end-of-step callbacks
     * read them to choose the next step, so all steps of one update share them.
     */
    private ViewFlags updateOptions = new ViewFlags();

    /**
     * Search options of the update in progress, replaced and read like updateOptions;
     * confirmForceUpdate keeps the user's answer in its match-case flag.
     */
    private SearchOptions updateSettings = new SearchOptions();
    
    /**
     * Shared by every project; whichever of fireEvent, dispatchEvent or dispatchContactInfoChanged
     * runs first creates it.
     */
    private static ContactInfoChangedNotifier eventDispatcher;
    
    /**
     * The project's data database. It is null until openStorage or openStorageUpgrading runs, and
     * it is opened on the settings storage's connection.
     */
    private ProjectDatabase databaseInfo; 
    
    // The one ProjectStorage instance, not open until a project is; the views built with the main
    // window read their settings from it (the defaults) before any project is open.
    private ProjectStorage storage = ProjectStorage.getInstance();
    
    /**
     * Returned by isInitialized; createUserInterface does nothing while it is false and a
     * configuration error is pending.
     */
    private boolean enabled = true;

    /**
     * Created on the first load and reused afterwards; it carries a load error out of the reader
     * task.
     */
    private ProjectLoadReader loadReader;
    
    private static final String LAST_DATE_STARTED_KEY = "Last.Date.Started";
    
    private int lastSelectedIndex = -1;
    
    /**
     * Passed to FinishedUpdatingCurrent at the end of each update.
     */
    private boolean featuresShown = false;   
        
    boolean pendingRefresh = false;     

    /**
     * Readers kept for getMinJulianDay and getMaxJulianDay, so repeated calls reuse the same
     * objects.
     */
    Project.Step1DatesReader step1Reader;

    private Project.Step2DatesReader step2Reader;
    
    /**
     * Key in the Java user preferences holding the program version for which the features screen
     * was last shown (checkFeaturesVersion).
     */
    private static String featuresVersionKey = "FeaturesShowedOnVersion";
    
    /**
     * Application setting read by showAssistantAfterUpdate, default true.
     */
    public static final String showAssistantOnUpdateEndKey = "ShowAssistantOnUpdateEnd";
    
    /**
     * The same string that showAssistantAfterLoad reads as a literal.
     */
    public final static String SHOW_ASSISTANT_ON_LOAD = "ShowAssistantOnProjectLoad";

    /**
     * Codes offered to other classes. REPORT_RECIPROCAL and REFERRER_CATEGORIES_TYPE equal the
     * positions at which createReports adds the reciprocal links view (10) and the referrer
     * categories chart (11).
     */
    public final static int MODE_ZERO = 0;

    public final static int INITIAL_STEP = 1;

    public final static int ACTION_REFERRER_CATEGORY = 0x02;

    public final static int ACTION_REFERRER_CATEGORY_ITEM = 0x03;

    public final static int MODE_FOUR = 4;

    public final static int ACTION_REFERRER_URL = 5;

    public final static int ACTION_LINK_CATEGORY = 6;
    
    public final static int MODE_SEVEN = 7;

    public final static int RIGHT_PROJECT_ACTIONS = 8;

    public final static int ACTION_DOMAIN = 9; 
    
    /**
     * showReciprocalLinksFor passes it to selectReport as a view index, which matches because the
     * reciprocal report is the eleventh view createReports adds, at index 10.
     */
    public final static int REPORT_RECIPROCAL = 10; 

    public final static int REFERRER_CATEGORIES_TYPE = 11;

    public final static int ACTION_REFERRER_DOMAIN = 12;
    
    public final static int ACTION_ADD_KEYWORD = 13;

    /**
     * Notes reader shared by loadLinkRankings and getProjectNotes; each call gives it a new query
     * first.
     */
    private ProjectNotesReader dataTask;

    /**
     * The only Project object: createProject makes it on the first call and returns it afterwards.
     */
    private static Project instance;

    /**
     * Julian day of today cached by getJulianToday; -1 means not computed yet.
     */
    private int julianToday = -1;   

    private GlobalNotesReader reader;       

    private NoteRecordReader noteReader;    

    /**
     * Created by getNoteComparator on first use.
     */
    private ByteComparator byteComparator;
    
    public final static int DEFAULT_STEP = 3;  
    
    public final static int maxReportCount = 50;
    
    public final static int DEFAULT_COUNT = 30;
    
    public void clearProgressOnStart(){
        // Acts only when the UI is shown; it removes the failed entries from this project's
        // progress panel, and loadProject calls it for interactive loads.
        if (!Application.ShowUI()){
            return;
        }
        ProgressPanel current = ProgressPanel.forProject(this);
        current.clearFailedEntries();
    }
    
    public static Project getOrCreate(String project) {              
        // Builds the report views only when the application shows its UI.
        return createProject(project, AbstractApplication.ShowUI());
    }
    
    static Project createProject(String projectName, boolean ui) {      
        // create the object if not created
        if (instance == null) {                    
            instance = new Project(projectName);   
            if(ui) {
                (instance).createReports(); 
            }            
        }
        // the project is the application's current one (AbstractProject and AbstractApplication)
        currentProject = instance;
        // Both the superclass field and the application's current project point at this instance,
        // so code reading either one finds it.
        com.evdevel.AbstractApplication.SetCurrentProject(instance);
        return instance;
    }

    public static Project getCurrent() {     
        return instance;
    }    

    @Override
    public AbstractProjectChooserDialog getProjectChooserDialog() {
    	// The chooser is made once, with the main frame's icon when that frame already exists and
    	// no icon otherwise.
    	if (projectChooser == null) {
    		this.projectChooser = new ProjectChooser(UserInterface.GetFrame() != null ? UserInterface.GetFrame().getIconImage() : null);
    	}
        return projectChooser;
    }
    
    public ProjectStorage getStorage() {
        return getProjectStorage();
    }

    public ProjectStorage getSettingsStorage() { return getStorage(); }

    public ProjectStorage getProjectStorage() {
        // The storage state is refreshed on every access.
        if (storage != null) {
            updateStorageState(this.storage.getStorageState());
        }
        return storage;
    }

    @Override
    public DatabaseConnection getDatabaseConnection() {
        return this.databaseInfo;
    }

    /** The state of the project's storage (ProjectPreferences.STATE_...), as last read. */
    private int storageState = ProjectPreferences.STATE_CLOSED;

    private void updateStorageState(int state) {
        this.storageState = state;
    }

    /**
     * The project's entry among the program's schedules: renamed with the project, or deleted with
     * it (a null name).
     */
    private void updateProjectEntry(int prjId, String newName, com.evdevel.ApplicationStorage appStorage) {
        // A null name deletes the project's schedules. Otherwise the schedules are renamed from
        // getProjectName, which renameProject calls before the rename so it still returns the old
        // name.
        if (newName == null) {
            appStorage.deleteProjectSchedules(prjId);
        } else {
            updateSchedulersForProject(prjId, newName, getProjectName(), appStorage);
        }
    }

    /** The menus follow the project's state (see ProjectActions). */
    private void refreshMenus() {
        ProjectActions.updateActions();
    }

    private void refreshToolbar() {
        ProjectActions.refreshStatus(this);
    }

    /** Opens the project's databases when they are not open yet; true when they are open. */
    @Override
    public boolean prepareDatabase(boolean _static) throws ConfigurationException {
        // Opens without creating, so a project whose databases do not exist is not made here.
        if (storage == null || storage.isClosed()) {
            openStorageUpgrading(false);
        }
        return storage != null && !storage.isClosed();
    }

    @Override
    public ArrayList createReportSettingsList() {
        // Reads the templates stored for this project in the application storage.
        return buildReportTemplates(AbstractApplication.GetApplicationStorage(), this);
    }

    /** Closes the project's data and settings databases. */
    @Override
    public void closeProject() {
        // Either database may still be null before the first load, hence each check.
        if (databaseInfo != null) {
            databaseInfo.close();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /** The project's databases are let go when the program leaves the project. */
    @Override
    public void releaseResources() {
        closeProject();
    }

    /** The date panels read this as the first update day (Julian) of the project. */
    @Override
    public int getDatabaseVersion() {
        return getMinJulianDay();
    }

    /** The date panels read this as the last update day (Julian) of the project. */
    @Override
    public int getReportCount() {
        return getMaxJulianDay();
    }

    /** While auto-save is off, settings stay in memory; turning it on writes them. */
    @Override
    public void setAutoSave(boolean b) {
        this.autoSave = b;
        // Writes only into an open storage. openProjectFull turns auto-save off while it switches
        // projects and on after the load, so the pending settings are written at that point.
        if (b && storage != null && !storage.isClosed()) {
            storage.save();
        }
    }

    private boolean autoSave = true;

    /**
     * Loads the project chosen (setProjectName) from its databases; a project whose settings
     * database is not there yet (a new one) has its databases created.
     */
    @Override
    public void loadDatabase(boolean b, boolean force) throws ConfigurationException {
        // A project counts as new when it is missing from the remote project list, or, with local
        // storage, when its modified time is -1. The load is interactive whenever a UI object
        // exists.
        loadProject(userInterface != null, com.evdevel.ApplicationStorage.isRemote()
            ? !Application.GetApplicationStorage().getProjectNames().contains(projectName)
            : Application.GetApplicationStorage().getProjectModifiedTime(projectName) == -1);
    }

    /** The project's keywords, one a line: the default keyword list of the keyword analyzer. */
    @Override
    public String getWorkspace() {
        StringBuffer text = new StringBuffer();
        Vector keywords = getStorage().getKeywords();
        // A null keyword list gives an empty string; every keyword ends with a newline, so
        // keywords a and b give "a\nb\n".
        for (int i = 0; keywords != null && i < keywords.size(); i++) {
            text.append(((Keyword) keywords.get(i)).GetKeyword()).append("\n");
        }
        return text.toString();
    }

    /** The context help button the report panels put beside their titles. */
    @Override
    public JButton getDefaultButton() {
        return getContextHelpButton();
    }

    @Override
    public JButton getPrimaryButton() {
        return getContextHelpButton();
    }

    /** The project's databases are reopened in the access mode now in force. */
    @Override
    protected void applyRemoteOption(boolean useRemote) throws ConfigurationException {
        // Closing first lets openStorageUpgrading reopen both databases under the access mode now
        // in force.
        closeProject();
        openStorageUpgrading(false);
    }

    @Override
    protected void applyLocalOption(boolean useRemote) throws ConfigurationException {
        closeProject();
        openStorageUpgrading(false);
    }

    /** A component in a panel of its own, for the places that take a panel. */
    private static JPanel wrapInPanel(javax.swing.JComponent component) {
        // BorderLayout.CENTER makes the component fill the whole panel.
        JPanel panel = new JPanel(new java.awt.BorderLayout());
        panel.add(component, java.awt.BorderLayout.CENTER);
        return panel;
    }

    /** An update by keywords: the update settings name some. */
    private boolean isKeywordUpdate() {
        // An update counts as keyword update only when the options carry at least one keyword; a
        // null or empty array counts as none.
        return updateSettings != null && updateSettings.getKeywords() != null
                && updateSettings.getKeywords().length > 0;
    }

    /** The name of the project's database: the project's own name. */
    @Override
    public String getProjectDatabaseName() {
        return getProjectName();
    }

    /** Runs a reader on the project's databases. */
    public void executeReader(ProjectDbReaderTask r) {
        readDatabases(r);
    }

    @Override
    public ProjectStorage getDatabase() { 
        if (storage != null) {
            updateStorageState(this.storage.getStorageState());
        }
        return storage;
    }

    public URLAliasManager getFilterTask() {
        return this.filterTask;
    }

    public URLAliasManager getAliasManager() {
        return this.filterTask;
    }

    /** The project's key-value settings, held in its storage. */
    public ProjectStorage getSettings() {
        return getStorage();
    }

    public ProjectStorage getProjectSettings() {
        return getStorage();
    }
    
    /**
     * Sets the selected search engines
     * 
     * @param filters a Vector with selected search engines
     */
    public void setSavedFilters(Vector filters) {
        // Same as saveFilters with the change event sent.
        saveFilters(filters, true);
    }    

    public void saveFilters(Vector filters, boolean notify) {
        // Needs a loaded project, since savedFilters is null until loadProject or initForTest
        // fills it.
        this.savedFilters.clear();       
        this.savedFilters.addAll(filters);

        // The ids are also written to the project storage, so they come back on the next load.
        getProjectStorage().setSearchEngineIds(filters);

        if (notify) {        
            // Views that show search engine lists reload them on this kSearchEnginesChanged event.
            notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), new DatabaseChangeInfo(DatabaseChangeInfo.kSearchEnginesChanged)));        
        }
    }    
    
    /** Sets the new name for current project
     *  @param projectName New name
     *  @param copyRelatedProjects - flag to indicate the renamed related projects
     *  @return true if project is renamed
    */       
    public boolean renameProject(String projectName, boolean copyRelatedProjects) {
        // Renaming to the current name, ignoring case, is refused with a warning and returns
        // false.
        if (this.projectName.equalsIgnoreCase(projectName)) {
            JOptionPane.showMessageDialog(getFrame(),
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "identical.names"), 
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "warning"), 
                    JOptionPane.WARNING_MESSAGE);
            return false; 
        }
        
        // Each existing project whose name equals the new one ignoring case must be confirmed by
        // the user; any answer other than OK cancels the rename.
        @SuppressWarnings("unchecked")
        ArrayList<String> projects = (ArrayList<String>) Application.GetApplicationStorage().getProjectNames(true);        
        for (String project : projects) {
            if (projectName.equalsIgnoreCase(project)) {
                int selectedOption = JOptionPane.showConfirmDialog(getFrame(), 
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), "project.dialog.warning.text", 
                                projectName), 
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), "warning"), 
                        JOptionPane.OK_CANCEL_OPTION);
                
                if (selectedOption != JOptionPane.OK_OPTION) return false;
            }
        }                

        
        // Validation may change or reject the name; a null result, or a null argument, cancels the
        // rename.
        String newName = validateProjectName(projectName);
        if (projectName == null || newName == null) {
            return false;
        }

        // When validation changed the name, the method starts over with the changed name, so the
        // same-name and duplicate checks run on it too.
        if (!newName.equalsIgnoreCase(projectName)) {
            return renameProject(newName, copyRelatedProjects);
        }
        
        // With related copies, the sorted templates are kept in dependentProjects and
        // initReportTemplates reinstalls them with id -1 when the renamed project loads; without
        // them the schedules are renamed right away.
        if (copyRelatedProjects) {
            ArrayList templates = getSortedTemplates();
            dependentProjects = new Vector();
            if (templates != null) {
                dependentProjects.addAll(templates);
            }
        }
        else {
            dependentProjects = null;
            updateProjectEntry(getProjectId(), projectName, Application.GetApplicationStorage());
        }
        // Writes the current selections into the storage before it is closed.
        refreshUI();
               
        String oldName = getProjectName();
        // Both databases are closed before the application storage renames the project; each
        // outcome below opens them again.
        databaseInfo.close();
        storage.close();
        
        RenameProjectStatus status =  
            Application.GetApplicationStorage().renameProject(getProjectName(), newName,
                    copyRelatedProjects);
        // A null status counts as a failed rename.
        if (status != null && status.IsSuccess()) {
            // store the project info under the new name
            if (!copyRelatedProjects) {
               // The project record is stored again under the new name, keeping the old id and
               // copying the old record when one exists.
               ProjectInformation oldInfo = AbstractApplication.GetApplicationStorage().getProjectInfoTable(
                       (CachedDatabaseBase)null).GetProjectInfo(projectId);
               
               ProjectInformation info = null;                
               if (oldInfo != null) {
                   info = new ProjectInformation(newName, oldInfo);
                   info.SetProjectId(oldInfo.GetProjectId());
               }
               else {
                   info = new ProjectInformation(newName);
                   info.SetProjectId(projectId);
               }
               AbstractApplication.GetApplicationStorage().saveProjectInfo(info);
            }
            // The program's storage is reloaded, then the project is opened under the name just
            // given, which loads it through loadProject.
            Application.GetStorage().reload(null, true);
            // reopen project
            openProject(projectName, true, copyRelatedProjects);
        }
        else {
            // A failure caused by connected clients names them in the message; any other failure
            // shows the status's own error text.
            String t = status != null ? status.GetConnectedClientsInfo() : null;
            if (t != null) {
                JOptionPane.showMessageDialog(getFrame(),
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(),
                           "rename.failed.prj.in.use", getProjectName(), t),
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), "error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            else if (status != null) {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), 
                       status.GetErrorMessage(),
                       com.evdevel.util.Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
                       JOptionPane.WARNING_MESSAGE);
            }
            // reopen old project
            try {
                // The old name is still in this.projectName, so the old project is reopened as it
                // was; errors while reopening are only logged.
                databaseInfo.open(this.projectName);
            }
            catch (ConfigurationException ce) {
                AbstractApplication.logException(Level.SEVERE, 
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), 
                        "error.db.cannot.reload"), ce);
            }
            
            try {
                storage = ProjectStorage.getOrCreate(this.projectName, false, this);
            }
            catch (ConfigurationException ce) {
                AbstractApplication.logException(Level.SEVERE, 
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), 
                        "error.proj.db.cannot.reload"), ce);
            }
                
            return false;
        }
        // Moves the recorded last update dates of the project to its new name.
        Application.ReassignMaxUpdateDates(oldName, newName, status.IsSuccess());     
       
        return true;
    }      
    
    /** Get the report templates that are shown in the ui
     * 
     * @return ArrayList with report templates
     */            
    public ArrayList getUITemplates() {
        return templateRegistry.getUITemplates();
    }
    
    /** Get all the report templates sorted in the order as they should be 
     * displayed in the ui
     * 
     * @return ArrayList with all report templates, visible and hidden
     */
    public ArrayList getSortedTemplates() {
        return templateRegistry.getSortedTemplates();
    }

    /** The project's report templates, visible and hidden, by name. */
    public ArrayList getReportTemplates() {
        return getSortedTemplates();
    }
    
    public void updateProgressPercent(int percent) {
         userInterface.SetUpdatePercent(percent);
    }
    /**
     * Delete the project including the project database and folder containing the project structure
     */
    public boolean deleteProject() {
        // Nothing is deleted unless the user confirms with OK.
        int selectedOption = 
            JOptionPane.showConfirmDialog(getFrame(), 
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "delete.confirm", 
                            getProjectName()), 
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "warning"),
                    JOptionPane.OK_CANCEL_OPTION);
        
        if (selectedOption != JOptionPane.OK_OPTION) return false;
        
        // Both databases are closed so that their files can be removed.
        databaseInfo.close();
        storage.close();
        
        DeleteProjectStatus delStatus = AbstractProject.deleteProjectFiles(getProjectName(), Application.GetApplicationStorage());
        // Removing either the project database or the project folder counts as deleted.
        boolean deleted = delStatus != null && 
           (delStatus.IsProjectDbDeleted() || delStatus.IsProjectDirDeleted());

        // When nothing was removed the databases are reopened and false is returned, leaving every
        // record in place.
        if (!deleted) { // project could not be deleted, reopen it
            try {
                databaseInfo.open(projectName);
            }
            catch (ConfigurationException ce) {
                AbstractApplication.logException(Level.SEVERE, 
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), 
                        "error.db.cannot.reload"), ce);
            }
            
            try {
                storage = ProjectStorage.getOrCreate(projectName, false, this);
            }
            catch (ConfigurationException ce) {
                AbstractApplication.logException(Level.SEVERE, 
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), 
                        "error.proj.db.cannot.reload"), ce);
            }
            return false;
        }
              
        // step: delete the information about the project from user settings database
        updateProjectEntry(getProjectId(), null, Application.GetApplicationStorage());
        
        // delete project info
        Application.GetApplicationStorage().deleteProjectInfo(projectId);

        // By this point the schedules and the project record are gone; the recorded update dates
        // follow.
        Application.DeleteMaxUpdateDates(projectName);
        
        ArrayList projects = Application.GetApplicationStorage().getProjectList();

        // With no project left the new project wizard is offered; if the user still creates none,
        // an error shows and the program quits.
        if (projects.size() == 0) {
            if (userInterface != null) {
                userInterface.ShowNewprojectWizard();
            }
            
            if (Application.GetApplicationStorage().getProjectList().size() == 0) {
                JOptionPane.showMessageDialog(getFrame(), 
                                              com.evdevel.util.Message.Arg(Application.getResourceBundle(), "delete.noproject", (delStatus == null ? "remote " + getProjectName()
                                                      : delStatus.GetProjectDirectory())),
                                              com.evdevel.util.Message.Arg(Application.getResourceBundle(), "error"), 
                                              JOptionPane.ERROR_MESSAGE);
                if (userInterface != null) {
                    userInterface.QuitApplication();
                }
            }
        }
        else {
            // Otherwise the first listed project is opened in place of the deleted one.
            String projectName = (String)projects.get(0);
            openProjectQuietly(projectName, true);
        }
        
        return deleted;
    }
    
    @Override
    public String getProjectName() {
        return projectName;
    }    
    
    public void addWebsite(String name, String targetUrl, Vector searchEngines, int updateMode, boolean calculateSearchEngines, boolean useGlobalSettings) {
        // The new project is opened first so that the storage calls below write into it;
        // forceConfirmation follows the first-start flag, which is cleared after this single use.
        openProjectFull(name, ApplicationOption.firstStart, false, false, calculateSearchEngines, true, false);
        if (ApplicationOption.firstStart) {
            ApplicationOption.firstStart = false;
        }
        
        String url = targetUrl;
        
        if(url.indexOf("://") == -1)
            url = "http://" + url;
        
        
        String domain = WebUtils.GetDomain(url);
        // The domain is created black, with the automatic-addition default that TargetDomain gives
        // for its name.
        TargetDomain targetDomain = new TargetDomain(domain,Color.BLACK,Integer.valueOf(-1),
        								 Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)), Integer.valueOf(0), false,0,null);
        // The page path is the URL with its domain part removed.
        TargetURLPath tp = new TargetURLPath(WebUtils.GetLinkWithoutDomain(url, targetDomain.GetDomain()));
        
        // The root path (empty) is added before the page path, so the domain also has its root URL
        // as a target.
        getProjectStorage().addTargetUrl(targetDomain, new TargetURLPath(""));
        
        // add alias to project storage
        String alias = WebUtils.GetDomainAlias(targetDomain.GetDomain());                      
        // The alias map has a single entry: the domain name mapped to a one-element Vector holding
        // the alias that WebUtils derives from it.
        HashMap map = new HashMap();
        Vector v = new Vector();
        v.add(alias);
        map.put(targetDomain.GetDomain(), v);
        getProjectStorage().saveDomainAliases(map);
            
        getProjectStorage().addTargetUrl(targetDomain, tp);
        
        // The selection becomes this one target URL, at position 0.
        allocateTargetUrls(1);
            
        setTargetUrl(tp.GetPath(), targetDomain.GetDomain(), 0);
        // the project was opened before its targets were written, so the views load them again
        notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), new DatabaseChangeInfo(DatabaseChangeInfo.kTargetsChanged)));
                    
        // Stores the chosen search engines and sends the change event.
        setSavedFilters(searchEngines);

        if (useGlobalSettings) {                
            // With UseGlobal set, getSearchDepth uses the gatherer's own depth; GoAllTheWay takes
            // effect only once the project stops using the global settings.
            getProjectStorage().setBooleanSetting("ProjectPreferences.UseGlobal", true);
            getProjectStorage().setBooleanSetting("ProjectPreferences.GoAllTheWay", true);
        }
         
        // get the keywords from site meta
        try {
            // Reads the page with a 30 000 ms timeout, UTF-8, the default proxy settings and a
            // fixed browser user-agent string.
            BufferedReader reader = HttpUtils.readPageSimple(new URL(WebUtils.GetConnectURL(url)), 30000, 1,
                    "UTF-8", Application.GetDefaultProxySettings(), "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
            
            StringBuffer contentBuff = new StringBuffer();                
            String line = null;
            try {
            // The whole page is kept, line by line with newlines, so the meta and title patterns
            // see all of it.
            while ((line = reader.readLine()) != null) {
                contentBuff.append(line).append("\n");                     
            }
            } finally {
                // The reader is closed even when reading fails.
                reader.close();
            }

            Vector<Keyword> keywords = new Vector<Keyword>();
            String k = WebUtils.GetMeta("keywords", contentBuff.toString());
                    
            if (k != null && k.trim().length() > 0) {                        
                // Meta keywords are comma-separated; each is trimmed and added once, duplicates
                // being found by Keyword equality.
                StringTokenizer st = new StringTokenizer(k, ",");
                while (st.hasMoreTokens()) {
                    Keyword keyword = new Keyword(st.nextToken().trim(), Color.BLACK, (byte)0);
                    if (!keywords.contains(keyword)) {
                       keywords.add(keyword);
                    } 
                }
            }
                    
            // also take keywords from the text matched by the title pattern
            Matcher matcher = KeywordAnalyzerPatterns.TITLE_PATTERN.matcher(contentBuff);
            if (matcher.find()) {
               String t = matcher.group(1);
               if (t != null) {
                  t = WebUtils.ReplaceHTMLSpecialEntities(t);
                  t = t.replaceAll("\\s+", " ");
                  // The title is split on commas and hyphens after entities are replaced and
                  // whitespace runs collapsed, so a title "Shoes, Boots - Store" gives Shoes,
                  // Boots and Store.
                  StringTokenizer st = new StringTokenizer(t, ",-");
                  while (st.hasMoreTokens()) {
                     Keyword keyword = new Keyword(st.nextToken().trim(), Color.BLACK, (byte)0);
                     if (!keywords.contains(keyword)) {
                        keywords.add(keyword);
                     }                                         
                  }
               }
            }                  

            // Keywords are stored only when some were found, so a page without them leaves the
            // project's keywords as they were.
            if (keywords.size() > 0) {                
                getProjectStorage().saveKeywords(keywords);                           
            }
                    
       }
       catch(Throwable throwable)
       {
          // Any failure, such as a network error or a missing page, is only logged; the project
          // stays created, just without keywords.
          Application.log(Level.INFO, "Unable to retrieve keywords from URL " + url);
       }                                                                                                                                     
            
       if (confirmUpdate()) {
           // After confirmation a step one update starts with these flags and options.
           startUpdate(new ViewFlags(true, true, false, false, true, true), 
                   new SearchOptions(true, false, true), false);
       }
        
       reload();
    }

    private boolean confirmUpdate() {
        // JOptionPane.YES_OPTION and OK_OPTION share the value 0, so the Yes button confirms.
        return JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), AbstractUserInterface.getString("prj.confirm.update"),
                AbstractUserInterface.getString("information"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION;
    }
    
    public void importProjectInBackground(final String pName, final Hashtable targetDomains, final Hashtable targetUrls, final Vector trackedEngines,
                                 final Vector filters, final Hashtable displayColumns, final ArrayList templates) {
        
        // The import runs off the calling thread; openProjectFull hands the opening itself back to
        // the event thread when a UI exists.
        BackgroundTask task = new BackgroundTask() {            
            @Override
            public void run() {
                // The arguments pass by position: importProjectData reads the second and third as
                // target and referrer domain aliases, then link URLs, keywords, preferences and
                // client e-mails.
                Project.this.importProjectData(pName, targetDomains, targetUrls, trackedEngines, filters, displayColumns, templates);                               
            }            
        };

        task.start();
    }    
    
    /**
     * Orders DateNote objects by level, lower first; equal levels compare as 0, so levels 1 and 3
     * give -1 and levels 3 and 1 give 1.
     */
    public class ByteComparator implements Comparator {

        public int compare(Object o1, Object o2) {      
            // Both arguments must be DateNote objects, or a ClassCastException is thrown.
            return compareBytes((DateNote) o1, (DateNote) o2);
        }

        public int compareBytes(DateNote w1, DateNote w2) {
            int level1 = w1.getLevel();  
            int level2 = w2.getLevel();                    
            if (level1 < level2) {
                return -1;
            }
            else if (level1 == level2) {
                return 0;
            }
            else {
                return 1;
            }
        }
    }   
    
    /**
     * Reads one note by id; the result is fetched with getNote after the read has run.
     */
    private class NoteRecordReader extends ProjectDbReaderTask {
        private int noteId;
        private DateNote note;
        
        NoteRecordReader() {                                    
        }
        
        void setNoteId(int noteId) {
            this.noteId = noteId;
            // Clearing the note makes a missing row give null instead of the previous note.
            this.note = null;
        }
        
        @Override
        public void runQuery() throws SQLite.Exception {                    
            ResultSet rs = new ResultSet();
            executeQuery(SqlStatements.selectNoteById(noteId), rs);                    
            // No row for the id leaves the note null.
            if (rs.GetRows().size() <= 0) {
            return;
            }
            String[] rec = (String[])rs.GetRows().get(0);
            // Columns are read as usage mode, text and importance; a non-numeric value throws
            // NumberFormatException out of the query.
            int usageMode = Integer.parseInt(rec[0], 10);
            String text = rec[1];
            int importance = Integer.parseInt(rec[2], 10);
           
            this.note = new DateNote(noteId, usageMode, text, importance, 2, false);
        }        

        @Override
        public String getReaderName() {
            return "ProjectNoteRecordReader";
        }
        
        public DateNote getNote() {
            return note;
        }
    }            

    
    // reader task that queries the update dates for step 2 updates    
    class Step2DatesReader extends ProjectDbReaderTask {
        /**
         * Reads the step two update dates for getMinJulianDay and getMaxJulianDay; the cached list
         * is tried first and a forced reread follows only when it is null or empty.
         */
        private Vector dates;
        
        public Vector getStep2Dates() {
            return this.dates;
        }
                
        @Override
        public void runQuery() throws SQLite.Exception {
            dates = null;
            
            dates = getStep2UpdateDates(false, this);
            
            if (dates == null || dates.size() == 0) {
                // nothing found, read again with the flag set
                dates = getStep2UpdateDates(true, this);
            }
        }

        @Override
        public String getReaderName() {
            return "Step2DatesReader";
        }
    }

	// reader task that queries the update dates for step 1 updates
	private class Step1DatesReader extends ProjectDbReaderTask {
		/**
		 * Step one dates, read with the same cached-then-forced pattern as Step2DatesReader.
		 */
		private Vector step1Dates;

		public Vector getStep1Dates() {
			return step1Dates;
		}

		@Override
		public void runQuery() throws SQLite.Exception {
			step1Dates = null;

			step1Dates = getStep1UpdateDates(false, this);

			if (step1Dates == null || step1Dates.size() == 0) {
				// nothing found, read again with the flag set
				step1Dates = getStep1UpdateDates(true, this);
			}
		}

		@Override
		public String getReaderName() {
			return "Step1DatesReader";
		}
	}

    private class ProjectLoadReader extends ProjectDbReaderTask {
        /**
         * runQuery may only throw SQLite.Exception, so a ConfigurationException from the alias
         * read is kept here and rethrown by the caller after readDatabases returns.
         */
        ConfigurationException loadError;
       
        @Override
        public void runQuery() throws SQLite.Exception {
            // Cleared so that a reused reader does not report the previous load's error.
            loadError = null;
            try {
                storage.refreshDomainAliases(this);
            }
            catch (ConfigurationException ce) {
               loadError = ce;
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

    private class PopupMouseListener extends MouseAdapter {
        /**
         * Popup of the two update actions from createPopupActions, built once for this listener.
         */
        private JPopupMenu popupMenu;
        private boolean popupTriggerOnly;
        
        
        public PopupMouseListener(boolean popupTriggerOnly) {
            super();
            this.popupMenu = new JPopupMenu();
            this.popupTriggerOnly = popupTriggerOnly;
            
            AbstractAction[] actions = Project.this.createPopupActions();
            for (int i = 0; i < actions.length; ++i) {
                this.popupMenu.add(actions[i]);
            }
        }
                
        @Override
        public void mousePressed(MouseEvent e) { 
            // Both press and release are checked because platforms differ on which of the two is
            // the popup trigger; without popupTriggerOnly every press and release opens the menu.
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (this.popupTriggerOnly && !e.isPopupTrigger()) return;
            
            // The menu opens at the mouse point on the component that got the event.
            popupMenu.show((Component)e.getSource(), e.getPoint().x, e.getPoint().y); 
        }
    }


	public static final String SHOW_ASSISTANT_ON_PROJECT_LOAD = "ShowAssistantOnProjectLoad";

	// indexes of views in the order they are added by createReports()
	public static final int KEYWORD_ANALYZER_VIEW_INDEX = 6;
	/**
	 * Positions in createReports: the keyword analyzer is the seventh view added and the referrer
	 * categories chart the twelfth.
	 */
	public static final int REFERRER_CATEGORIES_VIEW_INDEX = 11;

	public void initForTest(String projectName, Object caller) throws ConfigurationException
	{
		// Only a caller whose class name contains "test", in any letter case, may use this; any
		// other caller gets a RuntimeException.
		if (caller.getClass().toString().toLowerCase().indexOf("test") == -1)
		{
		    throw new RuntimeException("Caller must be a junit test class");
		}
		
		try
		{
			// Opens the named project on the test database without a UI, with the same alias read
			// and alias manager setup as loadProject.
			resetProjectState();
			setProjectName(projectName);
			// The data database comes from the test instance tied to the caller.
			databaseInfo = ProjectDatabase.getTestInstance(this, caller);
			storage = ProjectStorage.open(this.projectName, this);
			savedFilters = getStorage().getSearchEngineIds();
			if (loadReader == null)
			{
				loadReader = new ProjectLoadReader();
			}
			readDatabasesRetry(loadReader);
			// check whether loading the project failed
			if (loadReader.getLoadError() != null)
			{
				// The error is thrown into the catch below, so initialization failures are logged
				// and do not reach the test.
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
		
		// The views are added once; a second call finds the controller initialized and returns.
		if(uiController.isInitialized())
		{
			return;
		}
		
		for (int i = 0; i < views.length; i++)
		{
			uiController.addView(views[i]);
		}
		
		uiController.markInitialized();
	}

	
	public void importProjectData(String name, Hashtable targetDomainAliases, Hashtable referrerDomainAliases,
								  Vector linkURLs, Vector keywords, Hashtable preferences, ArrayList clientEmails)
	{
		// Saved as last project first, so the imported project is also the one opened next time.
		AbstractApplication.GetApplicationStorage().saveLastProject(name);
		// The project is opened before any write so that the writes below go into it;
		// forceConfirmation follows the data-folder-changing flag, which is cleared after this
		// use.
		openProjectFull(name, ApplicationOption.dataFolderChanging, false, true, false, true, false);

		if (ApplicationOption.dataFolderChanging)
		{
			ApplicationOption.dataFolderChanging = false;
		}

		HashMap map = new HashMap();
		// Keys are TargetDomain objects and values HashSets of TargetURLPath; the root path is
		// added before each domain's pages, as addWebsite does.
		Set keys = targetDomainAliases.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext())
		{
			TargetDomain domain = (TargetDomain) itr.next();
			HashSet subset = (HashSet) targetDomainAliases.get(domain);
			getPathIndex(domain, new TargetURLPath(""));
			Iterator pathItr = subset.iterator();
			while (pathItr.hasNext())
			{
				TargetURLPath path = (TargetURLPath) pathItr.next();
				getPathIndex(domain, path);
			}
		}
		// Keys are TargetDomain objects and values HashSets of alias strings, turned into the
		// domain name to Vector of aliases shape that saveDomainAliases takes.
		Set domains = referrerDomainAliases.keySet();
		Iterator domItr = domains.iterator();
		while (domItr.hasNext())
		{
			TargetDomain domain = (TargetDomain) domItr.next();
			HashSet domainAliases = (HashSet) referrerDomainAliases.get(domain);
			Vector vec = new Vector();
			vec.addAll(domainAliases);
			map.put(domain.GetDomain(), vec);
		}
		// All aliases are saved in one call after the map is complete.
		getStorage().saveDomainAliases(map);

		getStorage().saveKeywords(keywords);
		// Preferences are optional; each name and value pair is stored as a project preference.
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
		// the client e-mails (EmailContact) that the XML export wrote
		getClients().setClientEmails(clientEmails);

		// Links are loaded last and the change event fired after all storage writes; the project
		// was opened before its targets were written, so the event tells the views to load them.
		collectLinks(linkURLs, false);
		// One event with both kDatabaseChanged and kTargetsChanged lets the views reload data and
		// targets together.
		notifyDatabaseChanged(new DatabaseChangedEvent(this.databaseInfo.getDatabase(),
			new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseChanged | DatabaseChangeInfo.kTargetsChanged)));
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
		// Without forceReload, under a UI, asking for the project that is already open returns at
		// once from openProjectFull.
		openProjectFull(name, false, false, false, false, false, false);
	}

	public void reload()
	{
		reloadProject(getProjectName());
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
		// Each view drops its state before another project loads or an update ends.
		Vector views = uiController.getViews();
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
		// The project is opened in the main window on its event thread: one opened off it (the
		// new-project wizard's) is handed to it, and the caller goes on once it is open.
		if (userInterface != null && !SwingUtilities.isEventDispatchThread())
		{
			try
			{
				// invokeAndWait blocks the caller until the open has finished on the event thread;
				// any failure there reaches the caller as a RuntimeException.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						openProjectFull(name, forceConfirmation, showWizard, stayOffline, forceReconnect, useCache, forceReload);
					}
				});
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
			return;
		}
		if (userInterface != null)
		{

			// The project list, possibly from the cache, tells whether any project exists at all.
			ArrayList projects = Application.GetApplicationStorage().listProjects(useCache);

			// nothing to do when the same project is already open and projects exist
			if (projectName != null && name != null && name.compareTo( projectName ) == 0
											&& !forceConfirmation && !showWizard && projects != null && projects.size() > 0
											&& !forceReload)
			{
				return;
			}

			// Auto-save stays off while the old project is left and the new one loads, and is
			// turned back on at the end.
			setAutoSave(false);

			// A normal switch lets the listeners save the old project through saveDatabase; the
			// save is skipped when offline, forced, from the wizard, with needsReload set, or when
			// no project exists.
			if (!needsReload && !stayOffline && !forceConfirmation && !showWizard &&
							projects != null && projects.size() > 0
							&& !forceReload)
			{
				saveDatabase();
			}
			refreshViews();

			// A forced or wizard open closes the old databases itself before the load opens the
			// new ones.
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
			// Views not in use are hidden before the new project shows.
			uiController.hideInactiveViews();
		}
		// The name is set before loadDatabase, which reads it.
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
			// Load errors are only logged; auto-save is turned on again whatever the outcome.
			AbstractApplication.log(Level.INFO, "Failed loading project: ", ex);
		}
		setAutoSave(true);
	}


	public boolean chooseProject(boolean stayOffline) throws ConfigurationException
	{
		ProjectChooser projectChooser = (ProjectChooser) this.getProjectChooserDialog();

		String selProject = null;
		boolean createNew = false;

		// A dialog call that returns false opens the last project; a cancelled dialog returns
		// false.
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

		// Neither a selection nor a new project means nothing to open.
		if (!createNew && selProject == null)
		{
			return false;
		}
		if (selProject == null)
		{
			// A new project is made through the step-by-step wizard instead of being loaded here.
			UserInterface.ShowNewProjectStepByStep(stayOffline);
		}
		else
		{
			setProjectName(selProject);
			if( userInterface != null )
			{
				userInterface.ChangeProjectSelection( projectName );
			}
			loadDatabase(stayOffline, createNew);
		}
		return true;
	}

	public LinkTextResultSet getLinkTextResults(CachedDatabaseBase database,
												int newestDate, ArrayList excludedEngineIds)
	{

		// Makes sure availableDates holds the step two update dates before the lookup.
		getStep2UpdateDates(false, database);

		DataRangeFilter fiveMinutesFilter = new DataRangeFilter(newestDate, false);
		// Looks the date up by equality with a filter built from newestDate, so a day that is not
		// an update date gives null.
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

	public LinkTextResultSet buildLinkTextResults(CachedDatabaseBase database, DataRangeFilter filter, ArrayList engineIdsToExclude)
	{
		// Referrers, referrer domains and the URL-to-domain map come from the storage caches and
		// go into the result set.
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

			// The chosen day is queried first, filling the result from scratch.
			database.queryDay(
				SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude),
				result, filter.getRange(), false);

			// A partial day is followed by the later update days up to the first complete one
			// (getFollowingDays); append mode is on only around each of their queries so their
			// rows add to the result.
			ArrayList availabileDates = getFollowingDays(filter, database);
			for (int i = 0; availabileDates != null && i < availabileDates.size(); i++)
			{
				result.SetAppendMode(true);

				filter = (DataRangeFilter)availabileDates.get(i);
				date = filter.getRange().GetJulianDay();
				database.queryDay(
					SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude),
					result, filter.getRange(), false);

				result.SetAppendMode(false);
			}
		}
		catch (SQLite.Exception e)
		{
			// Database and configuration errors give null, which callers must handle.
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
	public LinkTextCountResultSet buildLinkTextCountResults(CachedDatabaseBase database, DataRangeFilter filter,
		ArrayList engineIdsToExclude)
	{
		// Same reading scheme as buildLinkTextResults, filling link text counts instead of texts
		// with referrer domains.
		ReferrerResultSet refResultSet = getStorage().refreshReferrers(false, false, true,
			database);
		Hashtable urlIDsByDomainIDs = getStorage().refreshTargetUrls(database).GetDomainIDsByURLID();
		LinkTextCountResultSet result = new LinkTextCountResultSet(refResultSet,
			urlIDsByDomainIDs);
		HashtableResultSet textResultSet = null;
		try
		{
			int date = filter.getRange().GetJulianDay();

			database.queryDay(
				SqlStatements.selectBacklinksForTargetReferrers(date, engineIdsToExclude), result,
				filter.getRange(), false);

			ArrayList availabileDates = getFollowingDays(filter, database);
			for (int i = 0; availabileDates != null && i < availabileDates.size(); i++)
			{
				result.SetAppendMode(true);

				filter = (DataRangeFilter) availabileDates.get(i);
				date = filter.getRange().GetJulianDay();
				database.queryDay(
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
		// A new result set is made and filled on each call; a database error gives null.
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
		// Same as refreshSearchEngineLinks, for the indexed pages of one referrer.
		HashtableResultSet results = new HashtableResultSet(new int[]
							{1, -1, 0});

		try
		{
			return database.fillResultSet(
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
		// The next link text refresh then reloads the data.
		resultSet.SetInSync(false);
	}

	/**
	 * Method to load the link texts in the result set
	 */
	HashtableResultSet refreshLinkTexts(boolean interruptable, CachedDatabaseBase database)
	{
		try
		{
			// fillResultSet's return value replaces the field, so later calls keep using the same
			// cache.
			resultSet = database.fillResultSet(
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
	private Project(String projectName)
	{
		// Private: the single instance is made by createProject.
		super(projectName);
		// The gatherer is bound to this project from the start, before any load.
		dataGatherer = DataGatherer.getInstance(this);
	}

	public void createUserInterface()
	{
		// Without a working project no window is built.
		if (!enabled && getConfigurationError() != null)
		{
			return;
		}

		userInterface = UserInterface.getInstance(this);

		// The UI is built first, then its change listener is set.
		userInterface.CreateUserInterface();
		userInterface.setChangeListener();

	}

	public void initUserInterface()
	{
		// When SystemInfo.isJava15() is true the window is built and shown on the calling thread.
		if (SystemInfo.isJava15())
		{
			createUserInterface();
			showMainFrame();
		}
		else
		{
			try
			{
				// Otherwise it is built on the event thread; if that fails it is built on the
				// calling thread instead, and then shown through showMainFrameSafely.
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
			showMainFrameSafely();
		}
	}


	private void showMainFrame()
	{
		// Acts only when isJava15 is true, waiting for the tool bar to be painted before hiding
		// the splash.
		if (SystemInfo.isJava15())
		{
			userInterface.ShowMainFrame();
			userInterface.waitForToolBarPainted();
			Splash.HideSplash();
		}
	}

	private void showMainFrameSafely()
	{
		if (userInterface == null)
		{
			return;
		}

		// The isJava15 case is handled by showMainFrame, so this method does nothing then.
		if (SystemInfo.isJava15())
		{
			return;
		}

		// Shown directly on the event thread, otherwise queued onto it.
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

	/** Whether the project is still being loaded (between the start and the end of loadProject). */
	public boolean isOpening()
	{
		return loadInProgress;
	}

	@Override
	public String getProjectPath()
	{
		String projectPath = null;
		// The per-project folder defaults to Reports/<project name> under the application folder,
		// e.g. project Shop under folder F gives F/Reports/Shop; with the global setting the
		// application's global reports path for the project is used.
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

	private void createReports()
	{
		// Views are built once per program run.
		if(uiController.isInitialized())
		{
			return;
		}
		// The order of the addView calls sets each view's index: domain info 0, referrers 1, main
		// 2, target domains 3, search engines 4, link texts 5, keyword analyzer 6, e-mail 7,
		// broken links 8, indexed pages 9, reciprocal links 10, referrer categories 11. The index
		// constants and selectReport calls rely on it.
		reportView = new DomainInfoReport(this);
		// add report to list of top-level views we have
		uiController.addView(reportView);

		reportPanel = new ReferrersReport(this);
		// add report to list of top-level views we have
		uiController.addView(reportPanel);

		ToolPanelBase mainReport = new MainReport(this);
		uiController.addView(mainReport);

		ToolPanelBase targetDomainReport = new TargetDomainChart(this);
		uiController.addView(targetDomainReport);

		ToolPanelBase searchEngineChart = new SearchEngineChart(this);
		uiController.addView(searchEngineChart);
		
		ToolPanelBase linkTextReport = new LinkTextReport(this);
		uiController.addView(linkTextReport);

		// The index passed to the view is its own position in this list.
		ToolPanelBase keywordReport = new KeywordAnalyzerReport(this, 6);
		uiController.addView(keywordReport);

		ToolPanelBase emailReport = new EmailClient(this, 7);
		uiController.addView(emailReport);

		ToolPanelBase brokenLinksReport = new BrokenLinksReport(this);
		uiController.addView(brokenLinksReport);

		ToolPanelBase indexedPagesReport = new IndexedPagesReport(this);
		uiController.addView(indexedPagesReport);

		reciprocalReport = new ReciprocalLinkManagerReport( this );
		uiController.addView(reciprocalReport);
		
		ToolPanelBase referrerCategoriesReport = new ReferrerCategoriesChart(this);
        uiController.addView(referrerCategoriesReport);
		
		// Marks the views as added so that later calls return at once.
		uiController.markInitialized();
	}

	@Override
	public JFrame getFrame()
	{
		return UserInterface.GetFrame();
	}

	public HelpDialog getHelpDialog()
	{
		return UserInterface.getHelpDialog();
	}

	@Override
	public boolean handleChart(ChartSpec spec)
	{
		// Needs the UI; the chart is exported as CSV through it.
		return userInterface.exportCsv(getDatabase(), spec);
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
		// Saves the links with the flag set to true, where importProjectData passes false.
		collectLinks(linkURLs, true);
	}

	public Vector collectLinks(Vector linkURLs, boolean test)
	{
		// The storage saves the link URLs as referrer URLs, active ones only.
		return filterTargetDomains(linkURLs, true, test, false);
	}

	public void fireDatabaseChanged()
	{
		notifyDatabaseChanged(new DatabaseChangedEvent(this.databaseInfo.getDatabase(),
			new DatabaseChangeInfo(
				DatabaseChangeInfo.kDatabaseChanged)));
	}

	@Override
	public void saveDatabase()
	{
		// Sends load event 0, on which the listeners save what they hold; loadProject sends 1 at
		// the start of a load and 2 at its end.
		notifyProjectLoadListeners(new ProjectLoadEvent(this, 0));
	}

	public Set getSearchEngineNames()
	{
		Set result = new HashSet();
		// Unknown ids are logged and left out, and the set drops duplicate names.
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
		// Maps name to id; an id without a name is logged at FINEST and left out, and when two ids
		// share a name the later one wins.
		Hashtable result = new Hashtable();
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

  private final static String lastDateStartedKey = "Last.Date.Started";
  public final static String showAssistantOnProjectLoadKey = "ShowAssistantOnProjectLoad";

  public final static int wizardStepCount = 6;
  public final static int defaultDayRange = 30;


  public static boolean showFirstTimeDialog = false;

  private boolean pendingSelectionSet = false;
  // true until the first load of this instance has finished
  private boolean firstLoad = true;


  private class PopupListener extends MouseAdapter {
    /**
     * Same popup as PopupMouseListener, built the same way.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    private boolean popupTriggerOnly;

    public PopupListener(boolean popupTriggerOnly) {
      this.popupTriggerOnly = popupTriggerOnly;
      AbstractAction[] actions = Project.this.createPopupActions();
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

    private void showPopup(MouseEvent event) {
      if (popupTriggerOnly && !event.isPopupTrigger()) {
        return;
      }
      popupMenu.show((Component) event.getSource(), event.getPoint().x, event.getPoint().y);
    }
  }

  public void loadProject(boolean interactive, boolean isNewProject) throws ConfigurationException {
    // Resets the load flags so that isOpening reports true for the whole load.
    loadComplete = false;
    loadInProgress = true;
    loadFinished = false;
    loadState = null;
    setBusy();
    // Placeholders of the previous project are dropped before any of this one's are read.
    ContactPlaceholders.clearProjectPlaceholders();
    if (AbstractApplication.ShowUI()) {
      notifyProjectLoadListeners(new ProjectLoadEvent(this, 1));
    }
    try {
      resetProjectState();
      ProjectResultSet projects = Application.GetApplicationStorage().getProjects((DbTask) null);
      if (isNewProject) {
        // A new project's stale record, if any, is removed and a fresh one added with today's
        // Julian day and the project's timestamp.
        long timestamp = Application.GetApplicationStorage().getProjectTimestamp(projectName);
        int today = new JulianDay().GetJulianDay();
        int oldId = projects.GetProjectId(projectName);
        Application.GetApplicationStorage().removeProjectInfo(oldId);
        Application.GetApplicationStorage().addProjectInfo(new ProjectInformation(projectName, today, timestamp));
        // projects was fetched before the record was re-added, so the id is read from a fresh
        // project list; on -1 the project list is queried again.
        projectId = Application.GetApplicationStorage().getProjects((DbTask) null).GetProjectId(projectName);
        if (projectId == -1) {
          projectId = Application.GetApplicationStorage().getProjects((DbTask) null).GetProjectId(projectName);
        }
      } else {
        // An existing project that is missing from the project table gets a record, and its id is
        // then read again.
        projectId = projects.GetIdForProjectName(projectName);
        if (projectId == -1) {
          Application.GetApplicationStorage().addProjectInfo(new ProjectInformation(projectName));
          projectId = Application.GetApplicationStorage().getProjects((DbTask) null).GetIdForProjectName(projectName);
        }
      }
      // A new project gets its databases created here.
      openStorage(isNewProject);
      // Registers this project with the data database so that it hears the database's events.
      databaseInfo.getDatabase().addListener(this);
      savedFilters = getProjectStorage().getSearchEngineIds();
      if (loadReader == null) {
        loadReader = new ProjectLoadReader();
      }
      // Aliases must be read before initHelper builds the alias manager on top of them.
      readDatabases(loadReader);
      if (loadReader.getLoadError() != null) {
        throw loadReader.getLoadError();
      }
      initHelper();
      // A new project gets its default templates on the next step; an existing one restores its
      // last selections.
      if (isNewProject) {
        getProjectStorage().setBoolean(reportTemplatesCreatedKey, false);
      } else {
        loadLastSelectedUrls();
      }
      initReportTemplates();
      // Reads the update dates and resets the date range to the first two of them.
      loadBacklinkDates(true);
      if (interactive) {
        clearProgressOnStart();
      }
      dataGatherer.setListener((GatherListener) this);
      if (AbstractApplication.ShowUI()) {
        uiController.refresh();
      }
      AbstractApplication.CheckNumberOfProjects(true);
      Application.GetApplicationStorage().saveLastProject(projectName);
      Application.SavePrefs();
      Object result = null;
      ConfigurationException pendingError;
      // A configuration error recorded elsewhere during the load fails it here, through the catch
      // below.
      if ((pendingError = AbstractProject.getConfigurationError()) != null) {
        throw pendingError;
      }
    } catch (ConfigurationException e) {
      AbstractApplication.log(Level.INFO, "Cannot load project '" + projectName + "'", e);
      // Statuses 5 and 4 go to the server-connection failure handling and end the load there.
      if (e.GetStatus() == 5 || e.GetStatus() == 4) {
        if (userInterface == null) {
          firstLoad = true;
        }
        AbstractApplication.HandleServerConnectionFailed(firstLoad);
        return;
      }
      // Statuses other than 2 and 8 show the cannot-start message; status 8 asks whether to send
      // an error report. JOptionPane's 0 there is YES_NO_OPTION with ERROR_MESSAGE, and a 0 answer
      // means Yes.
      if (e.GetStatus() != 2 && e.GetStatus() != 8) {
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
      boolean recovered = false;
      // The user may then pick another project; when none is picked the program exits with code 0.
      if (userInterface != null && JOptionPane.showConfirmDialog(null,
          Message.Arg(Application.GetResources(), "error.proj.load", projectName),
          Message.Arg(Application.GetResources(), "warning"), 0, 0) == 0) {
        recovered = chooseProject(interactive);
      }
      if (recovered) {
        return;
      }
      AbstractApplication.Exit(0);
    }
    if (AbstractApplication.ShowUI()) {
      notifyProjectLoadListeners(new ProjectLoadEvent(this, 2));
      // Selects the last selected view, or the progress panel while updateRunning is true.
      int index = !updateRunning ? getSelectedReportIndex()
          : userInterface.GetIndexForTitle(ProgressPanel.errorReportTitle, true);
      // On a reload the views are told that the data changed; on the first load the features
      // screen and the assistant may show instead.
      if (!firstLoad) {
        notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(),
            new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseChanged)));
        userInterface.SetSelectedReportIndex(index);
      }
      selectReport(index);
      userInterface.SetSelectedReportIndex(index);
      if (firstLoad) {
        checkFeaturesVersion();
        showAssistantAfterLoad();
      }
    }
    // The load has ended, so the flags mark the project as open.
    loadComplete = true;
    loadInProgress = false;
    loadFinished = true;
    // the load set the project busy; once loaded it takes rename and duplicate again
    clearBusy();
    if (userInterface != null) {
      userInterface.SetTitle(this, 100);
    }
    // The first-time dialog shows once per run, and only for an interactive load.
    boolean firstTime = Project.showFirstTimeDialog;
    if (Project.showFirstTimeDialog && interactive) {
      new DialogFirstTime(userInterface);
      Project.showFirstTimeDialog = false;
    }
    if (Application.ShowUI()) {
      Application.NotifyEmailsChanged();
      // The progress panel is removed after loading unless updateRunning is true or the project is
      // new.
      if (!updateRunning && userInterface.IsReportAddedToUI(ProgressPanel.errorReportTitle, true) && !isNewProject) {
        userInterface.RemoveReportFromUI(ProgressPanel.forProject(this));
      }
      ProgressPanel.forProject(this).onDataChanged(new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseChanged));
    }
    if (!isNewProject) {
      // With remote access the server's state is applied to the storage; a local project gets the
      // trial or evaluation dialog on the first load, the menu refresh on the event thread and the
      // reminders.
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
      if (License.isTrial()) {
        Vector contacts = ProjectStorage.getContacts(getProjectStorage().getDatabase());
        // A trial project with more than 45 contacts, e.g. 46, shows the registration dialog, or
        // exits with -7 when there is no UI.
        if (contacts != null && contacts.size() > 45) {
          if (userInterface != null) {
            new RegistrationDialog(UserInterface.GetFrame(), true, false, false).ShowDialog();
          } else {
            Application.Exit(-7);
          }
        }
      }
    }
    // Later loads of this instance count as reloads.
    if (firstLoad) {
      firstLoad = false;
    }
  }

  public int getSelectedReportIndex() {
    int retVal = getLastSelectedReport();
    // A stored index outside the views, e.g. 15 with 12 views or -1, gives the first view.
    if (retVal < 0 || retVal >= uiController.getReportList().size()) {
      return 0;
    }
    return retVal;
  }

  protected void openStorage(boolean create) throws ConfigurationException {
    // The settings storage opens first and the data database takes its connection before opening,
    // so this order must be kept.
    storage = ProjectStorage.getInstance();
    databaseInfo = ProjectDatabase.getInstance(projectName);
    storage.open(projectName, create, this);
    databaseInfo.getDatabase().setConnection(storage.getConnection());
    databaseInfo.getDatabase().open(create);
  }

  protected void openStorageUpgrading(boolean create) throws ConfigurationException {
    // Opens both databases and applies a schema upgrade when the tool asks for one; after an
    // upgrade the loop opens everything again so the upgraded files are read.
    int attempt = 0;
    boolean upgraded;
    // reopen the storage as long as a schema upgrade was performed
    do {
      storage = ProjectStorage.getInstance();
      databaseInfo = ProjectDatabase.getInstance(projectName);
      try {
        storage.open(projectName, create, this);
        databaseInfo.getDatabase().setConnection(storage.getConnection());
        DbSchemaUpgradeTool tool = storage.getDatabase().getUpgradeTool();
        databaseInfo.getDatabase().setUpgradeTool(tool);
        databaseInfo.getDatabase().open(create);
        // upgradeDatabaseSchema's result decides whether the loop runs again; no tool, or no
        // upgrade needed, ends it.
        if (tool != null && tool.isUpgradeNeeded()) {
          upgraded = upgradeDatabaseSchema(tool, projectName,
              Application.GetApplicationFolder() + File.separator + "data" + File.separator,
              Application.GetApplicationFolder() + File.separator + "tmp" + File.separator);
        } else {
          upgraded = false;
        }
      } catch (ConfigurationException e) {
        // Status 3 closes both databases. Otherwise, when neither needs conversion, status 2 shows
        // the newer-format message, and when one needs conversion the cannot-convert message
        // shows. The exception is rethrown in every case.
        if (e.GetStatus() == 3) {
          storage.close();
          databaseInfo.close();
        } else if (!storage.needsConversion() && !databaseInfo.getDatabase().needsConversion()) {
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
    // Exact, case-sensitive name match among the templates shown in the UI.
    Iterator i = templateRegistry.getUITemplates().iterator();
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
    // A new registry on each load, so templates of the previous project do not carry over.
    templateRegistry = TemplateRegistry.createInstance(projectName);
    // The application storage is pointed at this project's id before templates are read from it.
    AbstractApplication.GetApplicationStorage().selectProject(projectId);

    // create the empty report templates
    boolean templatesCreated = getProjectStorage().getBoolean(reportTemplatesCreatedKey, false);
    // Only before templates were ever created: the report template inputs are deleted from the
    // project database.
    if (!templatesCreated) {
      updateDatabaseRetrying(new DatabaseTask() {
        @Override
        public void perform() throws SQLite.Exception {
          try {
            executeScript(SqlStatements.deleteAllReportTemplateInputs());
          } catch (SQLite.Exception e) {
            AbstractApplication.log(Level.INFO, "Could not clear the ReportTemplate input table", e);
          }
        }
      });
    }

    if (!templatesCreated) {
      getProjectStorage().setBoolean(reportTemplatesCreatedKey, true);
    }

    // Pending templates are stored again with id -1 and the list is dropped, so they are
    // attached to this project only once.
    if (dependentProjects != null) {
      // Templates carried over from renameProject are installed as new records with id -1, then
      // the list is dropped so it is used only once.
      for (ReportTemplate rt : (Vector<ReportTemplate>) dependentProjects) {
        rt.setId(-1);
        rt.install(this, AbstractApplication.GetApplicationStorage().getDatabase());
      }
      dependentProjects = null;
    }

    // The project's stored templates (its own and the global ones assigned to it).
    ArrayList reports = createReportSettingsList();
    for (int i = 0; reports != null && i < reports.size(); ++i) {
      templateRegistry.addTemplate((AbstractReportTemplate) reports.get(i));
    }
    // For each report type in typeOrder that has no stored template, a default local template is
    // made, but only on the load that first creates templates, since templatesCreated holds the
    // value read before.
    for (int i = 0; i < ReportTemplate.typeOrder.length; ++i) {
      int reportType = ReportTemplate.typeOrder[i];
      boolean stored = false;
      for (int j = 0; reports != null && j < reports.size(); ++j) {
        stored |= ((AbstractReportTemplate) reports.get(j)).getTemplateType() == reportType;
      }
      if (!stored && !templatesCreated) { // create a default template once per project
        getProjectStorage().setBoolean(reportTemplatesCreatedKey, true);
        ReportTemplate rt = new ReportTemplate(-1, reportType);
        rt.setDefaults(this);
        rt.setLocalOnly(true); // the project's own template
        rt.install(this, AbstractApplication.GetApplicationStorage().getDatabase());
        rt.init(AbstractApplication.GetApplicationStorage().getDatabase(), getDatabase().getDatabaseOperation(),
            getProjectName(), getProjectId());
        templateRegistry.addTemplate(rt);
      }
    }
    // Writes the flag changes to the storage.
    getProjectStorage().flush();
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
    // Views are switched on the event thread; from other threads the change is queued.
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
      // A view without a left component keeps whatever left panel is showing.
      if (view.getLeftComponent() == null) {
        return;
      }
      javax.swing.JComponent left = view.getLeftComponent();
      // The UI takes a JPanel, so any other component is wrapped in one first.
      userInterface.SetLeftComponent(left instanceof JPanel || left == null ? (JPanel) left : wrapInPanel(left));
    }
  }

  private void resetProjectState() {
    // Drops the cached data of the previous project: e-mail client, result sets, merger, dates and
    // selections.
    resetEmailClient();
    resultSet.CleanupAll();
    backlinksResults.Cleanup(true);
    linkResults.Cleanup(true);
    linkResultsCopy.Cleanup(true);
    firstPeriodExtras.Cleanup(true);

    backlinkCollector = null;
    // On the first load the storage is not open yet, so its caches are empty.
    if (storage != null) {
      getProjectStorage().clearCaches();
    }
    cachedBacklinks = null;
    availableDates = null;

    filters = null;
    filterColumns = null;
    groupColumns = null;
    reportNames = null;

    // The start of the date range is reset to unset; the end date and the comparison date are
    // kept.
    primaryFilter = new DataRangeFilter(-1, false);
    secondaryFilter = new DataRangeFilter(-1, false);

    updateRunning2 = false;
    // Also turns auto-save back on, which saves an open storage.
    setAutoSave(true);
    // Asks the JVM to collect the dropped caches.
    System.gc();
  }

  public void notifyContactInfoUpdated() {
    notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(),
        new DatabaseChangeInfo(DatabaseChangeInfo.kContactInfoChanged)));
    // The UI's contact-info update state ends together with the event.
    if (userInterface != null) {
      userInterface.SetContactInfoUpdateRunning(false);
    }
  }

  public void fireDatabaseChanged(boolean searchEngines, boolean links, boolean referrers, boolean categories, boolean dates, boolean status, boolean management) {
    // Starts with no flags set; each true argument adds one kind of change, so all false sends an
    // empty change.
    DatabaseChangeInfo ev = new DatabaseChangeInfo(0);
    if (searchEngines) {
      ev.add(DatabaseChangeInfo.kSearchEnginesChanged);
    }
    if (links) {
      ev.add(DatabaseChangeInfo.kLinksChanged);
    }
    if (referrers) {
      ev.add(DatabaseChangeInfo.kReferrersChanged);
    }
    if (categories) {
      ev.add(DatabaseChangeInfo.kCategoriesChanged);
    }
    if (dates) {
      ev.add(DatabaseChangeInfo.kLinkDatesChanged);
    }
    if (status) {
      ev.add(DatabaseChangeInfo.kLinkStatusChanged);
    }
    if (management) {
      ev.add(DatabaseChangeInfo.kStructureChanged);
    }
    notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), ev));
  }

  public void fireEvent(ContactInfoChangedListener evL) {
    if (eventDispatcher == null) {
      eventDispatcher = new ContactInfoChangedNotifier();
    }
    // Adds the listener to the notifier shared by all projects.
    eventDispatcher.addContactInfoChangedListener(evL);
  }

  public void dispatchEvent(ContactInfoChangedListener evL) {
    if (eventDispatcher == null) {
      eventDispatcher = new ContactInfoChangedNotifier();
    }
    // Removes the listener from the shared notifier.
    eventDispatcher.removeContactInfoChangedListener(evL);
  }

  public void dispatchContactInfoChanged(ContactInfoChangedEvent ev) {
    if (eventDispatcher == null) {
      eventDispatcher = new ContactInfoChangedNotifier();
    }
    eventDispatcher.fireContactInfoChanged(ev);
  }

  public boolean isContactInfoUpdateRunning() {
    if (userInterface != null) {
      return userInterface.IsContactInfoUpdateRunning();
    }
    return false;
  }

  public boolean checkContactInfoUpdateAllowed() {
    // A running contact info update blocks another one, with a warning.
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
    DatabaseChangedEvent ev = new DatabaseChangedEvent(databaseInfo.getDatabase(),
        new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseChanged));
    notifyDatabaseChanged(ev);
  }

  public void notifyDataDeleted() {
    DatabaseChangedEvent ev = new DatabaseChangedEvent(databaseInfo.getDatabase(),
        new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseReset));
    notifyDatabaseChanged(ev);
  }

  public void setPendingSelection(String pendingSel) {
    pendingSelectionSet = true;
    pendingSelection = pendingSel;
  }

  public void markReloadRequested() {
    // After this call an update step that ends with nothing to follow quits the program.
    assistantShown = true;
  }

  public void stopUpdate() {
    // a stop ends a multiple update too; an update that ends by itself lets it go on
    userInterface.StopMultipleUpdate();
    // Needs the UI object for StopMultipleUpdate. With the UI shown, finishUpdate runs on a
    // high-priority background thread while a wait dialog shows, and that thread closes the dialog
    // once finishUpdate returns.
    if (Application.ShowUI()) {
      if (AbstractApplication.ShowUI()) {
        final PleaseWait dialog = new PleaseWait(null, UserInterface.GetFrame(),
            Message.Arg(AbstractApplication.GetResources(), "reg.send.wait"), false, true,
            Message.Arg(AbstractApplication.GetResources(), "upd.stoping"), 200, 100);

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

    public void finishUpdate()
    {
        // Clears both running flags, drops the gathered results and shows 100 percent.
        updateRunning = false;

        updateRunning2 = false;

        dataGatherer.clearResults();

        userInterface.SetUpdatePercent(100);

        if (AbstractApplication.ShowUI())
            ProjectActions.setBusy(false);
    }

    public void toggleProgress() {
        // The progress panel is marked from the current state before the gatherer toggles it.
        if(dataGatherer.isPaused2()) {
            ProgressPanel.forProject(this).markResume();

        }else {
            ProgressPanel.forProject(this).markPause();

        }
        dataGatherer.togglePause();
    }


    public boolean isRunning() {

        return dataGatherer.isPaused2();
    }
    
    public void updateSelectedUrls()
    {
        // Right 6 is the update right (UPDATE_RIGHT).
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        // A running update or information tool stops this one; hasUnsavedChanges shows the
        // warning.
        if (hasUnsavedChanges())
        {
            return;
        }
        
        final DomainParser[] targetUrls = getTargetUrls();
        if ( targetUrls == null ||  targetUrls.length == 0)
        {
            showWarning("warn.no.selected.targets");
            return;
        }
        // Proxies are validated again for each start made from here.
        settingsList = null;
        // With proxies configured, a background task waits half a second, validates them and
        // closes the wait dialog; cancelling the dialog cancels the update.
        boolean updateTicked = hasProxyConfigured();
                if( updateTicked){
        if(  AbstractApplication.ShowUI()) {
            final PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                    false, true, Message.Arg(AbstractApplication.getBundle(), "msg.check.proxy"),
                    200, 100, true, true);

            BackgroundTask waiting = new BackgroundTask() {
                @Override
                public void run() {
                    try {
                        this.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                    waitDialog.close();
                }

            };
            waiting.start();
            waitDialog.show();
            if(waitDialog.isCancelled()) return;
        }else {
            settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
        }

                    // The validated list becomes the proxy list; an empty one stops the update
                    // with a logged warning.
                    ProxySettings.setProxyList(settingsList);
                    if(settingsList !=null && settingsList.size()==0) {
                        ProjectActions.hideProgress();
                        AbstractApplication.log(Level.WARNING, Message.Arg(messages, "proxy.error"));
                        return;
                    }
            }
        BackgroundTask selected = new BackgroundTask()
        {
            @Override
            public void run()
            {
                try
                {
                     // Target ids of the selected URLs and of their root URLs; the start itself
                     // runs on a background thread.
                     HashSet targetIds = getStorage().getTargetIds(null, targetUrls);

                    HashSet rootTargetIds = getStorage().getRootTargetIds(null, targetUrls);


                    ViewFlags options = new ViewFlags(true, true, false, false,true,true);
                    SearchOptions searchSettings = new SearchOptions(true, false, true);
                    startStep1Update(getSearchEngineNames(), targetIds, options, searchSettings, rootTargetIds, settingsList, new HashSet());
                }
                catch (SQLite.Exception e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot start Step1 Update - SelectedURLs", e);
                }
            }
        };
        selected.start();
    }
    
    public void updateSelectedDomains()
    {
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        if (hasUnsavedChanges())
        {
            return;
        }
        
        // Same as updateSelectedUrls for the selected domains' addresses; their target ids also
        // serve as the root ids.
        final String[] targetUrls = getTargetUrlStrings();
        if (targetUrls == null || targetUrls.length == 0)
        {
            showWarning("update.step2.nodomains");
            return;
        }
        settingsList = null;
        boolean updateTicked = hasProxyConfigured();
        if( updateTicked){
            if(  AbstractApplication.ShowUI()) {
                final PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),
                        Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                        false, true, Message.Arg(AbstractApplication.getBundle(), "msg.check.proxy"),
                        200, 100, true, true);

                BackgroundTask waiting = new BackgroundTask() {
                    @Override
                    public void run() {
                        try {
                            this.sleep(500);
                        } catch (InterruptedException e) {

                        }
                        settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                        waitDialog.close();
                    }

                };
                waiting.start();
                waitDialog.show();
                if(waitDialog.isCancelled()) return;
            }else {
                settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
            }
            ProxySettings.setProxyList(settingsList);
            if(settingsList !=null && settingsList.size()==0) {
                ProjectActions.hideProgress();
                AbstractApplication.log(Level.WARNING, Message.Arg(messages, "proxy.error"));
                return;
            }
        }
        
        BackgroundTask selected = new BackgroundTask()
        {
            @Override
            public void run()
            {
                try
                {
                     HashSet targetIds = getStorage().getTargetIds(targetUrls, null);
                    ViewFlags options = new ViewFlags(true, true, false, false,true,true);
                    SearchOptions searchSettings = new SearchOptions(true, false, true);
                    startStep1Update(getSearchEngineNames(), targetIds, options, searchSettings, targetIds, settingsList, new HashSet());
                }
                catch (SQLite.Exception e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot start Step1 Update - SelectedDomains", e);
                }
            }
        };
        selected.start();
    }
    
    public void startUpdate(ViewFlags options, SearchOptions searchSettings, boolean oneItemOnly)
    {
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        // Null engine names means the project's saved search engines.
        startUpdateFor(null, options, searchSettings, oneItemOnly);
    }

    public void startUpdateFor(final Vector engineNames, final ViewFlags options,
                               final SearchOptions searchSettings, final boolean oneItemOnly) {

        // Called first, and it has effects: the first call of a day records the day and deletes
        // the record of engine and target pairs already updated.
        final boolean firstStartToday = needsUpdateToday();
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        if (hasUnsavedChanges())
        {
            if (AbstractApplication.ShowUI())
            {
                ProjectActions.setBusy(false);
            }
            return;
        }
        settingsList = null;
        boolean updateTicked = hasProxyConfigured();
        if( updateTicked){
                    if(  AbstractApplication.ShowUI()) {
                        final PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),
                                Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                                false, true, Message.Arg(AbstractApplication.getBundle(), "msg.check.proxy"),
                                200, 100, true, true);

                        BackgroundTask waiting = new BackgroundTask() {
                            @Override
                            public void run() {
                                try {
                                    this.sleep(500);
                                } catch (InterruptedException e) {

                                }
                                settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                                waitDialog.close();
                            }

                        };
                        waiting.start();
                        waitDialog.show();
                        if(waitDialog.isCancelled()) return;
                    }else {
                        settingsList = ProxyValidator.validateSettings(getActiveProxySettings());
                    }
                    ProxySettings.setProxyList(settingsList);
                    if(settingsList !=null && settingsList.size()==0) {
                        ProjectActions.hideProgress();
                        AbstractApplication.log(Level.WARNING, Message.Arg(messages, "proxy.error"));
                        return;
                    }
            }
		// The wait dialog only exists when a UI object does.
		final PleaseWait startDialog = (userInterface == null) ? null :
                new PleaseWait(null, UserInterface.GetFrame(), Message.Arg(AbstractApplication.getBundle(), "reg.send.wait"),
                        false, true,
                        Message.Arg(AbstractApplication.getBundle(), "upd.starting"), 200, 100);


        BackgroundTask waiting = new BackgroundTask()
		{
            @Override
            public void run()
            {
                try
                {
                    Set targetIds = getStorage().getAllTargetIds();
                    HashSet rootTargetIds = getStorage().getAllRootTargetIds();
                    // Pairs updated earlier today are skipped, unless this is the day's first
                    // start or getFlagSeven is set.
                    HashSet excludedPairs = (firstStartToday ||options.getFlagSeven()) ? new HashSet(): getStorage().getUpdatedSearchEnginePairs();
                    // No targets: a warning under the UI (unless updateRunning is true), or the
                    // busy flag cleared without one.
                    if (targetIds.size() == 0)
                    {
                        if (userInterface != null)
                        {
                            if (!Project.updateRunning)
                            {
                                showWarning("update.step2.nodomains");
                            }
                        }
                        else
                        {
                            clearBusy();
                        }
                        if(startDialog !=null) startDialog.close();
                        return;
                    }
                    Set engines = null;
                    if (engineNames != null)
                    {
                        engines = new HashSet(engineNames);
                    }
                    else
                    {
                        engines = getSearchEngineNames();
                    }
                    // No search engines ends the start in the same way.
                    if (engines.size() == 0)
                    {
                        if (userInterface != null)
                        {
                            if (!Project.updateRunning)
                            {
                                showWarning("noupdate.step11");
                            }
                        }
                        else
                        {
                            clearBusy();
                        }
                        if(startDialog !=null) startDialog.close();
                        return;
                    }

                    // A single-item start asks confirmStart and stops on refusal.
                    if (oneItemOnly && !confirmStart(options))
                    {
                        if(startDialog !=null) startDialog.close();
                        return;
                    }
                    if(startDialog !=null) startDialog.close();
                    startStep1Update(engines, targetIds, options, searchSettings, rootTargetIds, settingsList, excludedPairs);
                }
                catch (SQLite.Exception e)
                {
                    AbstractApplication.log(Level.INFO, "Cannot start Step1 Update", e);
                }
            }
        };
        waiting.start();
        if(startDialog !=null)   startDialog.show();

    }

    boolean needsUpdateToday() {
        // A stored day of -1 records today and gives true; the same day gives false; another day
        // deletes the updated engine-target records, stores today and gives true, e.g. stored day
        // N with today N+1 clears them.
        int lastDate = getStorage().getIntPreference("Last.Date.Started",-1);
        int today = new JulianDay().mDay;
        if(lastDate==-1) {
            getStorage().setInt("Last.Date.Started",today);
            return true;
        }
        if(lastDate==today) return false;
        DatabaseTask deleter = new DatabaseTask() {
            @Override
            public void execute() throws SQLite.Exception, ConfigurationException {
                executeStatement(SqlStatements.deleteUpdatedSETargets());
            }
        };
        execute(getStorage().getDatabase(), deleter);
        getStorage().setInt("Last.Date.Started",today);
        return true;
    }

    private boolean confirmStart(ViewFlags options)
    {

        // Without the UI the start goes on unasked.
        if( !Application.ShowUI()) return true;
        // Only when idle and with the fifth flag: link page targets for the keywords, or any
        // referrer categories, let the start go on.
        if ( !updateRunning && !isBusy() && options.getFlagFive())
        {
            HashSet set = getStorage().getLinkPageTargetIds(updateSettings.getKeywords());
            if (set != null && set.size() > 0) return true;

            if (getStorage().getReferrerCategories().size() > 0) {
                return true;
            }

            // Otherwise a suppressible confirmation decides; when it blocks, the link pages dialog
            // opens and false is returned.
            Step3Check firstStep3Check = new Step3Check();
            boolean st = firstStep3Check.canStartStep3();
            if(!st)  {
                new SelectLinkPagesDialog(this).ShowDialog();
            }
            return st;
        }
        return true;
    }

    private boolean isUpdateDue()
    {
        // New referrers from step one reset the last full update date to -1 before the storage is
        // asked about today.
        if(activeTask != null && activeTask.hasNewReferrers()) {
            getStorage().setLastFullUpdateDate(-1);
        }
        return getStorage().isLastFullUpdate(getJulianToday());
    }

    boolean isTodayExcluded(){
        // Reads the step two dates; today counts when it is one of them.
        loadStep2UpdateDates(false);
        if(availableDates == null) return false;
         return availableDates.contains(new DataRangeFilter(getJulianToday(), false));
    }

    private boolean confirmForceUpdate()
    {
        // Asks only with match-case off, updateRunning false and isUpdateDue true, keeping the
        // answer in match-case for later calls. With match-case on or updateRunning true,
        // match-case decides; with no question asked the result is true.
        if ( !updateSettings.isMatchCase() && !updateRunning)
        {
            if (isUpdateDue())
            {
                int index = JOptionPane.showConfirmDialog(getFrame(), Message.Arg(Application.getBundle(), "project.force.update"),
                        Message.Arg(Application.getBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                updateSettings.setMatchCase(index == JOptionPane.YES_OPTION);
                return updateSettings.isMatchCase();
            }
        }
        else
        {
            return updateSettings.isMatchCase();
        }
        return true;
    }

    private void startStep1Update(final Set engineNames, final Set targetIds, final ViewFlags options, final SearchOptions searchSettings, Set  rootTargetIds,
                                           Vector list, HashSet excludedPairs)
            throws SQLite.Exception
    {
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        
        // Opens the data database for writing and drops cached results before the update writes.
        resetDatabase();

        updateOptions = options;
        updateSettings=searchSettings;

        // The updater is started, its new-referrer state cleared and written once before the
        // search begins.
        if (activeTask == null)
        {
            activeTask = new Step1Updater(this);
        }
        activeTask.start();
        activeTask.clearNewReferrers();
        updateDatabaseFiltered(activeTask, (DataFilter) null);

        // Every chosen engine paired with every target, minus excludedPairs; getFlagThree is
        // passed on to the pairing.
        final EngineTargetPairs pairs = new EngineTargetPairs(engineNames, targetIds, updateOptions.getFlagThree(), rootTargetIds, excludedPairs);
        if (pairs.size() > 0)
        {
            if(AbstractApplication.ShowUI())
            {
                // The progress panel is added and selected.
                ProgressPanel panel = ProgressPanel.forProject(this);
                userInterface.AddReportToUI(panel);
                userInterface.SetSelectedIndex(userInterface.GetIndexForTitle(ProgressPanel.errorReportTitle, true));
            }

            searchDepth = getSearchDepth();
            indexedSearchDepth = getIndexedSearchDepth();
            DataGatherer.setMaxPagesPerSearch(searchDepth);
            DataGatherer.setMaxIndexedPagesPerSearch(indexedSearchDepth);

            // Step one begins with the step two flag of beginUpdate from flag two and its third
            // flag from flags two or five.
            beginUpdate(true, updateOptions.getFlagTwo(), updateOptions.getFlagTwo()||updateOptions.getFlagFive());
            boolean excludeOnsiteLinks = getDatabase().getBooleanSetting("ProjectPreferences.ExcludeOnsiteLinks", true);
            try {
                // The project is marked open before gathering; an IO error there is logged and
                // gathering does not start.
                AbstractApplication.GetApplicationStorage().markOpened(getProjectName());
                dataGatherer.startSearchGathering(pairs, excludeOnsiteLinks, filterTask, list);
                updateRunning2 = true;
            }catch(FileNotFoundException ex) {
                AbstractApplication.log(Level.INFO, "Failed to acquire update lock for Step1 start ", ex);
            }catch(IOException ex) {
                AbstractApplication.log(Level.INFO, "Failed to acquire update lock for Step1 start ", ex);
            }
        }
        else if(options.getFlagFive())
        {
            // With no pair to search, flag five goes straight to step three and otherwise flag two
            // to step two.
            startUpdate(true, options, searchSettings, false);
        }
        else if(options.getFlagTwo())
        {
            startUpdate(options, searchSettings);
        }
    }

    public boolean isSelectedItem(ToolPanelBase unit)
	{
         return  uiController.isSelected(unit);
    }

     public boolean isInSelection(ToolPanelBase proxy) {
        return  uiController.isInSelection(proxy);
    }

	 private int getSearchDepth() {
        // Global settings use the gatherer's depth; otherwise "all the way" gives -1, and the
        // project value defaults to 40.
        if(getDatabase().getBooleanSetting("ProjectPreferences.UseGlobal", true)) {
          return dataGatherer.getSearchDepth();
        }
        boolean allTheWay = getDatabase().getBooleanSetting("ProjectPreferences.GoAllTheWay", false);
        if (allTheWay) return -1;
        return getDatabase().getIntSetting("ProjectPreferences.SearchDepth", 40);
    }
    private int getIndexedSearchDepth() {
        if(getDatabase().getBooleanSetting("ProjectPreferences.UseGlobal", true)) {
          return dataGatherer.getIndexedPagesSearchDepth();
        }
        boolean allTheWay = getDatabase().getBooleanSetting("ProjectPreferences.IndexedPagesGoAllTheWay", false);
        if (allTheWay) return -1;
        return getDatabase().getIntSetting("ProjectPreferences.IndexedPagesSearchDepth", 40);
    }

    public void startUpdate(ViewFlags options, SearchOptions searchSettings)
    {
        // The options are enabled before the start.
        searchSettings.setEnabled(true);
        if (!AbstractApplication.HasRight(6))
        {
            AbstractUserInterface.showNoRightsWarning();
            return;
        }
        // Step two over all referrers, with validation of running work; flag four selects local
        // ranking.
        startUpdate(null, options, searchSettings, true, options.getFlagFour());
    }

    public int getJulianToday()
    {
        // computed once and cached until reset
        if (julianToday == -1)
        {
            // Kept until resetJulianToday, so a long run past midnight keeps the day it first
            // read.
            julianToday = new JulianDay(new Date()).GetJulianDay();
        }
        return julianToday;
    }

    void resetJulianToday()
    {
        julianToday = -1;
    }

	 /**
	  * A URL with its keywords; the label is the address followed by the keywords in parentheses,
	  * e.g. address A with items X and Y gives "A - (X, Y)", and no items give "A".
	  */
	 public static class LabeledUrl {
        private String label;
        private DomainParser url;
        private Vector items;

        public LabeledUrl(String theUrl, Vector keywords) throws MalformedURLException
        {
            // An invalid URL throws MalformedURLException from the constructor.
            url = new DomainParser(theUrl);
            items = keywords;
            StringBuffer buf = new StringBuffer(url.getAddress());
            if (items.size() > 0) buf.append(" - (");
            for (int i = 0; i < items.size(); i++)
            {
                // Items must be DomainParser objects; their string form fills the label.
                DomainParser item = (DomainParser)items.get(i);
                if (i == items.size() - 1) buf.append(item + ")");
                else buf.append(item + ", ");
            }
            label = buf.toString();
        }

        public DomainParser getUrl()
        {
            return url;
        }

        public Vector getItems()
        {
            return items;
        }

        @Override
        public String toString()
        {
            return label;
        }
        
    }
	Step1DatesReader step1DatesReader;
	/**
	 * The right every update start checks; this class passes it to HasRight as the literal 6.
	 */
	public static final int UPDATE_RIGHT = 6;

	public void startUpdate( final HashSet selection, final ViewFlags flags, final SearchOptions options, boolean validateUserInput,
			boolean localUpdate )
	{
		// Starts step two for the selection (null means all referrers); the checks and the start
		// run on a background task, with a wait dialog when user input is validated under a UI.
		if ( !AbstractApplication.HasRight( 6 ) )
		{
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
		updateSettings = options;
		updateOptions = flags;
		// Local ranking applies to this step.
		DataGatherer.setRanking( localUpdate );
		if ( validateUserInput && hasUnsavedChanges() )
		{
			return;
		}
		// Proxies are validated only when this update has not done so yet; onResultsAdded resets
		// settingsList afterwards.
		if ( settingsList == null && hasProxyConfigured() )
		{
			if ( AbstractApplication.ShowUI() )
			{
				final PleaseWait proxyWaitDialog = new PleaseWait( null, UserInterface.GetFrame(), Message
						.Arg( AbstractApplication.getBundle(), "reg.send.wait" ), false, true, Message.Arg( AbstractApplication.getBundle(),
						"msg.check.proxy" ), 200, 100, true, true );
				BackgroundTask bgt = new BackgroundTask()
				{
					@Override
					public void run()
					{
						try
						{
							sleep( 500L );
						} catch ( InterruptedException ex )
						{
						}
						settingsList = ProxyValidator.validateSettings( getActiveProxySettings() );
						proxyWaitDialog.close();
					}
				};
				bgt.start();
				proxyWaitDialog.show();
				if ( proxyWaitDialog.isCancelled() )
				{
					return;
				}
			} else
			{
				settingsList = ProxyValidator.validateSettings( getActiveProxySettings() );
			}
			ProxySettings.setSettings( settingsList );
			if ( settingsList != null && settingsList.size() == 0 )
			{
				// An empty proxy list stops the update after the cache refresh.
				CacheManager.refreshCache();
				AbstractApplication.log( Level.WARNING, Message.Arg( messages, "proxy.error" ) );
				return;
			}
		}
		final PleaseWait waitDialog;
		if ( userInterface == null || !validateUserInput )
		{
			waitDialog = null;
		} else
		{
			waitDialog = new PleaseWait( null, UserInterface.GetFrame(), Message.Arg( AbstractApplication.getBundle(),
					"reg.send.wait" ), false, true, Message.Arg( AbstractApplication.getBundle(), "upd.starting" ), 200, 100 );
		}
		BackgroundTask startUpdateJob = new BackgroundTask()
		{
			@Override
			public void run()
			{
				boolean noStart = false;
				boolean startImmediately = false;
				ArrayList referrersWithSourceUrl = null;
				if ( flags.getFlagFive() )
				{
					// With the fifth flag the link groups are loaded, and they count as referrers
					// below.
					referrersWithSourceUrl = getStorage().loadLinkGroups( null );
				}
				try
				{
					HashMap domainMap = getStorage().getTargetUrlsByDomain();
					// No target domains: nothing to check.
					if ( domainMap == null || domainMap.keySet().size() == 0 )
					{
						if ( userInterface != null )
						{
							if ( !updateRunning )
							{
								showWarning( "update.step2.nodomains" );
							}
						}else{
							clearBusy( );
						}
						AbstractApplication.log( Level.INFO, "Cannot start Step2 Update: no target domains found." );
						noStart = true;
						if ( waitDialog != null )
						{
							waitDialog.close();
						}
						return;
					}
					Set existingRefs = getStorage().getReferrerDomainNames();
					// Without referrers, and without link groups under the fifth flag, there is
					// nothing to check either.
					if ( (!updateOptions.getFlagFive() || referrersWithSourceUrl.size() <= 0)
							&& (existingRefs == null || existingRefs.size() == 0) )
					{
						if ( userInterface != null && !updateRunning )
						{
							showWarning( "update.step2.noreferrers" );
						}else{
							clearBusy( );
						}
						AbstractApplication.log( Level.INFO, "Cannot start Step2 Update: no referrers found." );
						noStart = true;
						if ( waitDialog != null )
						{
							waitDialog.close();
						}
						return;
					}
					HashSet refTable;
					// Following links takes the storage's step two referrers for the selection; a
					// keyword update may ask to force and stops when not forced and due; otherwise
					// the selection is used as it is unless duplicates are skipped.
					if ( updateSettings.isFollowLinks() )
					{
						refTable = getStorage().getStep2ReferrerIds( selection, true );
					} else if ( isKeywordUpdate() )
					{
						if ( userInterface != null && !updateOptions.getFlagOne() )
						{
							// Asks only with a UI and flag one off; the answer goes into
							// match-case.
							confirmForceUpdate();
						}
						if ( updateSettings.isMatchCase() || !isUpdateDue() )
						{
							if ( !updateSettings.isSkipDuplicates() && selection != null )
							{
								refTable = new HashSet();
								refTable.addAll( selection );
							} else
							{
								refTable = getStorage().getStep2ReferrerIds( selection, updateSettings.isFollowLinks() );
							}
						} else
						{
							noStart = true;
							clearBusy( );
							AbstractApplication.log( Level.INFO, "Cannot start Step2 Update: already up to date." );
							if ( updateRunning && Application.ShowUI() )
							{
								if ( !userInterface.IsReportAddedToUI( ProgressPanel.errorReportTitle, true ) )
								{
									userInterface.AddReportToUI( ProgressPanel.forProject( Project.this ) );
								}
								userInterface.SetSelectedIndex( userInterface.GetIndexForTitle( ProgressPanel.errorReportTitle, true ) );
							}
							if ( waitDialog != null )
							{
								waitDialog.close();
							}
							return;
						}
					} else if ( !updateSettings.isSkipDuplicates() && selection != null )
					{
						refTable = new HashSet();
						refTable.addAll( selection );
					} else
					{
						refTable = getStorage().getStep2ReferrerIds( selection, updateSettings.isFollowLinks() );
					}
					// startStep2 runs only for a non-empty set; its result says whether the step
					// began.
					startImmediately = !refTable.isEmpty()
							&& startStep2( refTable, domainMap, updateOptions, updateSettings, referrersWithSourceUrl );
					if ( waitDialog != null )
					{
						waitDialog.close();
					}
					// An empty set shows an information message unless updates are suspended.
					if ( refTable.isEmpty() )
					{
						noStart = true;
						if ( Application.ShowUI() )
						{
							if ( !isUpdatesSuspended() )
							{
								if ( waitDialog != null )
								{
									waitDialog.close();
								}
								JOptionPane.showMessageDialog( UserInterface.GetFrame(), UserInterface.getMessage("step2.no.refs.update"),
										UserInterface.getMessage( "event.log.type.Info" ), JOptionPane.INFORMATION_MESSAGE );
							}
						}
					}
				} catch ( SQLite.Exception ex2 )
				{
					AbstractApplication.log( Level.INFO, "Cannot start Step2 Update", ex2 );
					noStart = true;
				} finally
				{
					// Undo the update state when Step2 could not be started
					if ( noStart )
					{
						updateRunning2 = false;
						// The lock is released when flag two is off or step two had already begun.
						if (  !updateOptions.getFlagTwo() || startImmediately  )
						{
							try
							{
								AbstractApplication.GetApplicationStorage().releaseUpdateLock( getProjectName() );
							} catch ( IOException ex )
							{
								AbstractApplication.log( Level.INFO,
										"Failed to release update lock after attempting to start Step2 for project " + getProjectName(),
										ex );
							}
						}
						// Link page changes are collected and announced even though step two did
						// not run.
						DataListener removeAllEvents = collectLinkPageEvents( false );
						if ( removeAllEvents != null )
						{
							fireDatabaseChangeEvent( removeAllEvents );
						}
					
						updateRunning2 = false;
						if ( Application.ShowUI() )
						{
							setAutoSave( true );
						}
						if ( AbstractApplication.ShowUI() && userInterface != null )
						{
							// With a UI the reports are generated as after a finished update.
							Application.GenerateAfterUpdate( (Project)currentProject );
							finishGeneration();
							userInterface.FinishedUpdatingCurrent( featuresShown );
						}
					}
				}
			}
		};
		// Both branches start the job; with a dialog the caller then shows it.
		if ( userInterface != null && waitDialog != null )
		{
			startUpdateJob.start();
			waitDialog.show();
		} else
		{
			startUpdateJob.start();
		}
	}

	private void showWarning( final String textKey )
	{
		// Queued on the event thread without waiting.
		showWarningDialog( textKey, false );
	}

	private void showWarningDialog( final String textKey, boolean wait )
	{
		if ( userInterface != null )
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog( getFrame(), Message.Arg( Application.getBundle(), textKey ), Message.Arg(
							Application.getBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );
				}
			};
			// Waiting uses invokeAndWait, which Swing refuses on the event thread, so only
			// background threads may pass true; interruptions and errors while waiting are
			// ignored.
			if ( wait )
			{
				try
				{
					SwingUtilities.invokeAndWait( runnable );
				} catch ( InterruptedException ex )
				{
					
				} catch ( InvocationTargetException ex )
				{
				}
			} else
			{
				SwingUtilities.invokeLater( runnable );
			}
		}
	}

	private boolean startStep2( HashSet refTable, HashMap domains, ViewFlags flags, SearchOptions criteria,
			ArrayList reciprocalList ) throws SQLite.Exception
	{
		if ( !AbstractApplication.HasRight( 6 ) )
		{
			AbstractUserInterface.showNoRightsWarning();
			return false;
		}
		// Stores the options so the step's callbacks read them.
		this.updateOptions = flags;
		updateSettings = criteria;
		resetDatabase();
		if ( currentJob == null )
		{
			currentJob = new Step2Updater( this );
		}
		// With match-case the job begins a new update, a full reload unless duplicates are
		// skipped, after refreshing the dates when today already is one; without it only the job's
		// report date is reset.
		if ( criteria.isMatchCase() )
		{
			currentJob.setFullReload( !criteria.isSkipDuplicates() );
			refreshIfReady();
			currentJob.beginUpdate();
		} else
		{
			currentJob.resetReportDate();
		}
		// The job's state is written before gathering starts.
		updateDatabaseFiltered( currentJob, (DataFilter)null );
		// Images are gathered with flag one and any of flags two, five or four.
		boolean getImages = updateOptions.getFlagOne() && (updateOptions.getFlagTwo() || updateOptions.getFlagFive() || updateOptions.getFlagFour());
		// Follow-links applies to this start only.
		updateSettings.setFollowLinks( false );
		MergedResultList data = new MergedResultList( refTable, updateOptions.getFlagFour(), criteria.isMatchCase(),
				reciprocalList );
		// No referrer to check: the job ends and false tells the caller nothing started.
		if ( data.size() == 0 )
		{
			if ( currentJob.isUpdating() )
			{
				currentJob.endUpdate();
			}
			return false;
		}
		// Flag four needs the referrer domain ids of the set.
		HashMap domainsMap = updateOptions.getFlagFour() ? getStorage().getReferrerDomainIds( refTable ) : null;
		if ( Application.ShowUI() )
		{
			userInterface.AddReportToUI( ProgressPanel.forProject( this ) );
			userInterface.SetSelectedIndex( userInterface.GetIndexForTitle( ProgressPanel.errorReportTitle, true ) );
		}
		beginUpdate( false, updateOptions.getFlagTwo() || updateOptions.getFlagFour(), getImages );
		try
		{
			// The lock is taken before gathering; a failure is only logged and true is still
			// returned.
			AbstractApplication.GetApplicationStorage().acquireUpdateLock( getProjectName() );
			boolean ignoreOnsiteLinks = this.getDatabase().getBooleanPreference( "ProjectPreferences.ExcludeOnsiteLinks", true );
			dataGatherer.startSpiderGathering( data, domains, domainsMap, updateOptions.getFlagFour(), ignoreOnsiteLinks, filterTask, 
					getActiveProxySettings() );
		} catch ( FileNotFoundException ex )
		{
			AbstractApplication.log( Level.INFO, "Failed to acquire update lock for Step2 start ", ex );
		} catch ( IOException ioe )
		{
			AbstractApplication.log( Level.INFO, "Failed to acquire update lock for Step2 start ", ioe );
		}
		return true;
	}

	//---------------------------------------------------------------------------



	//---------------------------------------------------------------------------

	private void startStep3Update(boolean releaseLockOnEmpty) {
		// With link page targets for the keywords step three gathers outbound links; otherwise it
		// hands over to step two or ends the update.
		if (!AbstractApplication.HasRight(6)) {
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
		HashSet urlsList;
		boolean directIDs = false;
                HashSet excludeURLs = null;

		// The confirmation is skipped with flag one, or when called with false, as the end of step
		// one does.
		if (updateOptions.getFlagOne() || !releaseLockOnEmpty || confirmStart(updateOptions)) {
			// Detect target domains/urls
			urlsList = getStorage().getLinkPageTargetIds(updateSettings.getKeywords());
                        // Excluded URLs come from the options, or from the gathered ids of the
                        // selected domains when only those are set.
                        if ((updateSettings.getExcludedUrls() == null) && (updateSettings.getResults() != null)) {
                              excludeURLs = getStorage().getGatheredIdsForDomains(updateSettings.getResults());
                        } else {
                              excludeURLs = updateSettings.getExcludedUrls();
                        }
			if (urlsList == null || urlsList.size() == 0) {
                                // Without link page targets, whether any link pages exist decides
                                // the path.
                                int numberOfURLs = Integer.valueOf(getStorage().countLinkPages(null, excludeURLs)).intValue();
                                if (numberOfURLs <= 0) {
                                        boolean skipReleaseLock = (updateOptions.getFlagOne() || updateOptions.getFlagTwo());
					// The warning shows only when idle, not chained from flags one or two, and
					// with no target domains; it waits for the user, so this must run off the
					// event thread.
					if (userInterface != null && !updateRunning && !isBusy() && !skipReleaseLock
							&& getStorage().getTargetDomainIds(null).size() == 0) {
						showWarningDialog("update.step3.nourls", true);
						AbstractApplication.log(Level.INFO, "Cannot start Step3 Update: no target link pages found.");
					}
					// Flag two, or flag five with target domains, goes on to step two; otherwise
					// the update ends here.
					if (updateOptions.getFlagTwo()) {
                                                startUpdate(excludeURLs, updateOptions, updateSettings, false, false);
					} else if (updateOptions.getFlagFive() && getStorage().getTargetDomainIds(null).size() > 0) {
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
					return;
				}
				// Link pages exist but none are targets for the keywords.
				directIDs = true;
			}
			// Get/initialize the link finder
			if (directIDs) {
                                if (updateOptions.getFlagFive() && getStorage().getTargetDomainIds(null).size() > 0 || updateOptions.getFlagTwo()) {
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
			    // The outbound links updater is made once and initialized for each step three.
			    if (dataSource == null) {
			      dataSource = new Step3OutboundLinksUpdater(this);
			    }
				try {
					dataSource.init();
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO, "Cannot start Step3 Update: ", e);
					return;
				}
			}
			// Final check for available workers
			IndexedSetView finderSet = new IndexedSetView(urlsList);
			if (finderSet.size() == 0) {
				AbstractApplication.log(Level.INFO, "Cannot start Step3 Update: no workers to start for parsing link pages.");
				return;
			}
			// Setup UI
			if (Application.ShowUI()) {
				userInterface.AddReportToUI(ProgressPanel.forProject(this));
				selectReport(13);
			}

                        // The step's progress starts, then the project is locked and link
                        // gathering begins.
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
		// The follow-links flag of the current options.
		return updateSettings.isFollowLinks();
	}

	//---------------------------------------------------------------------------

	String hashKey(String url) {
		// The decimal hash code of the URL, e.g. "abc" gives "96354".
		return Integer.toString(url.hashCode());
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
			// The bar gets the whole percent, the panel the exact value and total.
			userInterface.UpdateProgressBar((int) progress);
			ProgressPanel.forProject(this).updateProgress(progress, total);
		}
	}

	//---------------------------------------------------------------------------

	public void onResultsAdded(int addedCount) {
	// The next update validates the proxies again.
	settingsList = null;
		if (Application.ShowUI()) {
			userInterface.ShowProgressBar(false);
			userInterface.Enable(true, false);
			// The percent is set on the event thread after this callback.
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
		// the user log gets the start of the update at its first step: a scheduled run, a project of
		// the multiple update or an update from the menus
		if (!updateRunning2)
			UserLogger.getInstance().logUpdateStart(getProjectName(), (byte) (Application.GetUpdateSchedulerTemplate() != null ? 2
					: ProjectActions.getCurrentMultiUpdateId() != -1 ? 1 : 0));
		// Marks the project as updating in the shared update state.
		UpdateState.setUpdating(getProjectPath(), getProjectName(), false, this);
		if (AbstractApplication.ShowUI()) {
			userInterface.ShowProgressBar(true);
		}
		updateRunning2 = true;
		if (AbstractApplication.ShowUI()) {
			userInterface.Enable(false, true);
			// The progress panel gets the gatherer, the depth and the steps to show.
			ProgressPanel.forProject(this).startProgress(dataGatherer, searchDepth, stepOne, stepTwo, flagOne);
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
			// With the UI and outside step one, a removed worker is handled as failed during step
			// three, which stores its links, and as started otherwise, which writes its step two
			// data.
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
		// Writes the worker's data through the step two job.
		updateDatabaseFiltered(currentJob, worker);
	}

	//---------------------------------------------------------------------------

	public void onPausedChanged(boolean paused) {
                // The first flag tells whether step two follows this step, the second whether step
                // three does; a pause cancels both.
                boolean stepOne = (updateOptions.getFlagTwo() || updateOptions.getFlagFour()) && !paused;
                boolean stepTwo = updateOptions.getFlagFive() && !paused;
		try {
	            //Perform actual database update
			updateDatabaseFiltered(activeTask, (DataFilter) null);
			try {
				// The step one updater stops after its last write, then the lock is released.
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
                // With the UI and updateRunning false, step two is dropped for a pending settings
                // action, on pause, or when the user declines to force it, asked only in the last
                // case; step three is dropped for the settings action.
                if (AbstractApplication.ShowUI() && !updateRunning) {
                  if (updateOptions.getFlagTwo() && (getProjectSettingsAction || paused || !confirmForceUpdate())) {
                    stepOne = false;
                  }
                  if (updateOptions.getFlagFive() && getProjectSettingsAction) {
                    stepTwo = false;
                  }
                }
		        // Nothing follows: the project counts as loaded again, and a pending settings
		        // action reopens its project and ends here.
		        if (!stepOne && !stepTwo) { // no options selected
		          updateRunning2 = false;
		          setLoaded(true);
		          if (getProjectSettingsAction) {
		              // the project is already loaded only want to make changes
		              reloadProject(pendingSelection);
                      pendingSelection = null;
                      getProjectSettingsAction = false;
                      return;
                    }
                }

                // Views reload with the changes step one recorded.
                cachedBacklinks = null;
                notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), activeTask.getEvent()));

		    // Quits when markReloadRequested was called and nothing follows, or whenever the
		    // options are cancelled.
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

			// Step three comes before step two when both are chosen.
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
				// With a next step running, a pause ends only this step's handling.
				if (paused) { onUpdateDone(); }
			} else {
				// No next step: the gatherer is released, reports generated unless paused, and the
				// result logged with 5 when paused and 0 otherwise.
				if (updateRunning2) {					updateRunning2 = false;				}
				dataGatherer.release();
				UpdateState.setUpdating(false);
				if (AbstractApplication.ShowUI() && !paused) {	Application.GenerateAfterUpdate(this); finishGeneration();	}
				if (isBusy()) {	clearBusy();    }
				if (!paused && userInterface != null) { userInterface.FinishedUpdatingCurrent(featuresShown); }
				UserLogger.getInstance().logUpdateResult(getProjectName(), null, (byte) 0, (byte) (paused ? 5 : 0));
				onUpdateDone();
			}
		}
	}

	//---------------------------------------------------------------------------

	public void setAutoProceed(boolean autoProceed) {
		// Stores the value as the options' cancelled flag, which makes the update callbacks quit
		// the program when the step ends.
		updateSettings.setCancelled(autoProceed);
	}

	//---------------------------------------------------------------------------

	public void onCompleted(boolean stopped) {
		if (activeTask != null) {
			// Closes the step one updater.
			activeTask.close();
		}
		try {
			HashMap resultMap = dataGatherer.getResultMap();
			// Domain ranks from the gathered results are stored.
			getStorage().updateDomainRanks(true, dataGatherer.getResults());
			updateDatabaseFiltered(currentJob, (DataFilter) null);
			if (currentJob.isUpdating()) {
				try {
					// A stopped run resets the last full update date; a stopped, assisted or
					// cancelled run marks the job completed before it ends.
					if (stopped) {
						getStorage().setLastFullUpdateDate(-1);
					}
					if (stopped || assistantShown || updateSettings.isCancelled()) {
						currentJob.setCompleted(true);
					}
					currentJob.endUpdate();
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
			// Views drop their state and the project record is updated.
			refreshViews();
			updateProjectInfo(1, getProjectId(), AbstractApplication.GetApplicationStorage());
			updateRunning2 = false;
			if (Application.ShowUI()) {
				setLoaded(true);
			}
			if (getProjectSettingsAction) {
				// the project is already loaded only want to make changes
				reloadProject(pendingSelection);
				pendingSelection = null;
				getProjectSettingsAction = false;
				finishUpdate();
				return;
			}
			DataListener pageEvents = null;
			// Link page events are collected only for a run that was not stopped.
			if (!stopped) {
				pageEvents = collectLinkPageEvents(true);
			}
			DataListener changes = currentJob.getChangeEvent();
			if (pageEvents != null) {
				changes.add(pageEvents.getChanges());
			}
			// Changed targets add the pending-changes flag.
			if (DataGatherer.hasTargetsChanged()) {
				changes.add(DatabaseChangeInfo.PENDING_CHANGES);
			}
			notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), changes));
			if (userInterface != null) {
				ProgressPanel.forProject(this).refreshPending();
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
			if (updateRunning2) {
				updateRunning2 = false;
			}
			if (!stopped) {
				dataGatherer.release();
				// Without report generation and with updateRunning false, or without a UI, the
				// update state is cleared; otherwise reports are generated.
				if (!updateSettings.isGenerateReport() && !updateRunning || !AbstractApplication.ShowUI()) {
					UpdateState.setUpdating(false);
				} else {
					Application.GenerateAfterUpdate(this);
					finishGeneration();
				}
				if (userInterface != null) {
					userInterface.FinishedUpdatingCurrent(featuresShown);
				}
			}
			UserLogger.getInstance().logUpdateResult(getProjectName(), null, (byte) 0, (byte) (stopped ? 5 : 0));
			onUpdateDone();
		}
		// Update the storage periods in the background
		new BackgroundTask() {
			@Override
			public void run() {
				// Runs after the callback: a stopped run keeps today's updated URLs when
				// isUpdateDue is false and drops them otherwise; a finished run drops them and
				// records today as full update date when reports and periods are saved.
				if (stopped) {
					if (!Project.this.isUpdateDue()) {
						Project.this.getStorage().flushUpdatedUrls(Project.this.getJulianToday());
					} else {
						Project.this.getStorage().resetUpdatedUrlCache();
					}
				} else {
					Project.this.getStorage().resetUpdatedUrlCache();
					if (Project.this.updateSettings.isGenerateReport() && Project.this.updateSettings.isSavePeriod()) {
						Project.this.getStorage().setLastFullUpdateDate(Project.this.getJulianToday());
					}
				}
				// The skip-duplicates and pending flags are reset for the next update.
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
		// Clears running flags and results on the calling thread without waiting for the
		// background task.
		finishUpdate();
	}

	//---------------------------------------------------------------------------

	private DataListener collectLinkPageEvents(boolean proceed) {
		// Runs with the fifth flag or when asked; each target domain of the keywords is processed
		// once.
		if (updateOptions.getFlagFive() || proceed) {
			if (helper == null) {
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
				// Progress after each domain: with 4 domains the bar shows 25, 50, 75 and 100.
				double p = ((idx+1) * (100.0 / urlCount));
				if (userInterface != null) {
					userInterface.UpdateProgressBar((int)p);
				}
			}
			if (userInterface != null) {
				userInterface.ShowProgressBar(false);
			}
			// The updater's event holds the changes of all domains processed.
			return helper.getEvent();
		}
		return null;
	}

	//---------------------------------------------------------------------------

	public void onWorkerError(DataGatherer2 worker) {
		if (Application.ShowUI()) {
			ProgressPanel.forProject(this).updateWorker(worker);
		}
		// the step 3 updater stores the worker's links; a failed worker of another step has none
		if (dataGatherer.isGatheringStep3())
			updateDatabaseFiltered(dataSource, worker);
	}

	//---------------------------------------------------------------------------

	public void onStoppedChanged(boolean isstopped) {
		try {
			// Final write of step three, then changes marked, lock released and changes announced.
			updateDatabaseFiltered(dataSource, (DataFilter) null);
			dataSource.markChanges();
			// release the lock on the database
			try {
				AbstractApplication.GetApplicationStorage().unlockProject(getProjectName());
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Failed to release update lock on Step3 finish", e);
			}
			fireDatabaseChangeEvent(dataSource.getChangeEvent());
			ArrayList domainIDs = updateSettings.getResults();
			HashSet targetIDs;
                                // Detect target domains/urls
                                if ((updateSettings.getExcludedUrls() == null) && (domainIDs != null)) {
                                     // Excluded URLs come from the options, or from the selected
                                     // domains' gathered ids.
                                     targetIDs = getStorage().getGatheredIdsForDomains(domainIDs);
                                } else {
                                     targetIDs = updateSettings.getExcludedUrls();
                                }

			// A selection of domains or URLs keeps the update going, as flag two or newly found
			// referrers do.
			boolean opt2Flag = (domainIDs != null || targetIDs != null);
                                boolean continueSelected = (updateOptions.getFlagTwo() || dataSource.hasNewReferrers() || opt2Flag);
			if (assistantShown && !continueSelected || updateSettings.isCancelled()) {
			     if (userInterface != null) {
		                   userInterface.QuitApplication();
                                     } else {
                                          AbstractApplication.Exit(0);
			     }
			}
			// Nothing follows: the project counts as loaded.
			if (!continueSelected) {
				updateRunning2 = false;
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
			// A stop ends here; otherwise step two runs next.
			if (continueSelected && !isstopped) {
				if (dataSource.hasNewReferrers() || opt2Flag) {
					updateSettings.setResults(domainIDs);
					boolean updateIsDue = isUpdateDue();
					HashSet urlsIDs = dataSource.getNewReferrerIds();
					ArrayList newDomainIDs = dataSource.getNewDomainIds();
					// When due, step two follows links without skipping duplicates and the new
					// referrers join the sets, which start from them when none were given; when
					// not due they join only sets that exist.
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
				// The sets are kept in the options for step two.
				updateSettings.setExcludedUrls(targetIDs);
				updateSettings.setResults(domainIDs);
				startUpdate(targetIDs, updateOptions, updateSettings, false, false);
			}
		} catch (Throwable e) {
			AbstractApplication.log(Level.INFO, "Unexpected exception when notifying STEP3 stop ", e);
			return;
		} finally {
			// Runs on every path, ending the update when its condition holds.
			releaseUpdate(isstopped, true, dataSource.hasNewReferrers());
		}
	}

	//---------------------------------------------------------------------------

	private void releaseUpdate(boolean isStop, boolean proceed, boolean hasNew) {
		// Acts only when flag two is off and no new referrers were found.
		if (!updateOptions.getFlagTwo() && !hasNew) {
			if (updateRunning2) {  updateRunning2 = false; }
			dataGatherer.release();
			UpdateState.setUpdating(false);
			if (hasNew && dataSource != null) {
				dataSource.reset();
			}
			if (isBusy()) {
				clearBusy();
			}
			if (proceed) {
				DataListener pe = collectLinkPageEvents(false);
				if (pe != null) {
					fireDatabaseChangeEvent(pe);
				}
			}
			if (AbstractApplication.ShowUI() && userInterface != null) { Application.GenerateAfterUpdate((Project) currentProject); finishGeneration(); }
			if (!isStop && userInterface != null) { userInterface.FinishedUpdatingCurrent(featuresShown); }
			UserLogger.getInstance().logUpdateResult(getProjectName(), null, (byte) 0, (byte) (isStop ? 5 : 0));
		}
	}

	private UserInterface ui;
	private Step1Updater updater;
	private Step2Updater directoryUpdater; 

	private Step3Updater worker;
	private HashtableResultSet backlinksResultset = new HashtableResultSet(new int[]{1, -1, 0});

	private Vector completeUpdateHistory; //complete update history

	private Vector directoryUpdateDates; // Step2 update dates

	private ReferrersReport referrersReport;
	private ViewFlags viewFlags = new ViewFlags();
	private SearchOptions searchOptions = new SearchOptions();

	/**
	 * Passed to FinishedGeneratingCurrent; markGenerating sets it and clearGenerating clears it.
	 */
	private boolean generateCreateFeature = false;

	
	public void startUpdate(boolean doCleanup, ViewFlags viewFlags, SearchOptions updateSettings, final boolean runStep3)
	{
		if(!AbstractApplication.HasRight(6))
		{
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
		
		// With cleanup, running work stops the start.
		if (doCleanup && hasUnsavedChanges())
			// do not go on while the project has unsaved changes
			return; 
		
		this.updateOptions = viewFlags;
        this.updateSettings = updateSettings;

        // Step three starts on a background thread; runStep3 becomes startStep3Update's parameter.
        new BackgroundTask()
        {
        	@Override
            public void run()
            {
                Project.this.startStep3Update(runStep3);
            }
        }.start();

	}
	
	public void refreshLinks()
	{
		ProjectActions.updateActions();
		// Applies the active trigger templates.
		applyTemplates(true);		
	}

	public void finishGeneration() 
	{
		// Applies the inactive trigger templates after generation.
		applyTemplates(false);
		
		if(userInterface != null)
			userInterface.FinishedGeneratingCurrent( generateCreateFeature );
		
		updateProjectInfo(1, getProjectId(), AbstractApplication.GetApplicationStorage());
		
		if(AbstractApplication.ShowUI()) 
			ProjectActions.setBusy(false);
	}
	
	public void markGenerating() 
	{
		generateCreateFeature = true;
	}
	
	public void clearGenerating() 
	{
		generateCreateFeature = false;
	}
	
	private void applyTemplates(boolean filterActive)
	{
		// Trigger templates apply only in the enterprise editions and above.
		if(!LicenseManager.isEnterpriseOrHigher() )
			return;
		
		class TriggerTemplatesReader extends ProjectDbReaderTask
		{
			public HashtableResultSet referrers;
			public ResultSet urlIds;
			public ReferrerCategoryResultset categories;
			public LinkCategoryResultSet allCategories;
			public Vector filteredTemplates;
			public LinkCategoryItemResultSet linkCategoryItems2;
			
			@Override
			public void runQuery() throws SQLite.Exception 
			{
				// With no trigger templates the reader ends at once, and applyTemplates stops on
				// the same check.
				if(Project.this.getProjectStorage().refreshTriggerTemplates(this).GetTemplatesAsVector().size() == 0)
				    return;
			
				referrers = new HashtableResultSet(new int[]{0, -1, 1});
				urlIds = new ResultSet();
                String sql = SqlStatements.selectGatheredReferrerURLIdsFiltered(null, false, true);

                executeQuery(sql, urlIds);
	
	            filteredTemplates = new Vector();
	            ProjectStorage storage = Project.this.getDatabase();
	
	            linkCategoryItems2 = storage.refreshLinkCategoryItems(false, this);
	            allCategories = storage.refreshLinkCategories(false, this);
	            categories = storage.refreshReferrerCategories(false, this);
	
	            // Each gathered referrer URL id becomes a Referrer with its domain, coloured by
	            // its category (black without one) and indexed by its position.
	            Vector v = urlIds.GetRows();
	
	            //cache all referrers as Referrers
	            ReferrerResultSet refRS = storage.refreshReferrers(true, false, true, this);
	
	            for (int i=0; i< v.size(); i++)
	            {
	                String []row = (String[]) v.elementAt(i);
	                
	                Integer urlId = Integer.valueOf(row[0]);
	                ReferrerURLInfo ri = refRS.GetValueByGatheredReferrerID(urlId);
	                
	                // Ids without referrer info or without a domain are skipped.
	                if (ri == null)
	                	continue;
	
	                int domainId = ri.GetDomainID();
	                ReferrerDomain rr = storage.getReferrerDomainById(domainId, true, this);
	                if (rr == null)
	                {
	                    AbstractApplication.log(Level.INFO, "No referrer domain found for id " + domainId + "( " + ri + " )");
	                    continue;
	                }
	                
	                try{
	                	Referrer r = new Referrer(rr, ri);
	                	
	                    ReferrerCategory rc = (ReferrerCategory)categories.GetValue(ri.GetCategoryID());
	                    Color color = rc == null ? Color.BLACK : rc.GetColor();
	                    r.SetForeColor(color);

	                	r.SetUIIndex(filteredTemplates.size());
	                	filteredTemplates.add(r);
	                }catch(MalformedURLException e)
	                {
	                	AbstractApplication.log(Level.INFO, "Failed to construct referrer for domain: " + rr.GetDomain() + " and URL path :"+ ri);
	                }
	            }
			}

			@Override
			public String getReaderName() 
			{
				return "TriggerTemplatesReader";
			}
		}
	
		TriggerTemplatesReader reader = new TriggerTemplatesReader();
		
		this.readDatabasesRetry(reader);
		
        Vector v = getProjectStorage().refreshTriggerTemplates(null).GetTemplatesAsVector();   
	    
        if(v.size() == 0)
            return;
       
        for(int i=0; i<v.size(); i++)
        { 
        	ActionTemplate action = (ActionTemplate)v.get(i);        	
        	// Only enabled templates whose active flag matches the call run.
        	if(action.getEnabled() && filterActive == action.getActive()){           
            	ReferrerCategory rc = null;
            	LinkCategory lc = null;
            	// Display filters 3 and 4 carry a referrer or link category, which
            	// applyReferrerAction's cases 3 and 4 need.
            	if(action.getDisplayFilter() == 3)            		
            		rc = reader.categories.GetReferrerCategory(action.getRuleCategoryId());
            	
            	if(action.getDisplayFilter() == 4)
            		lc = reader.allCategories.GetLinkCategoryByID(action.getRuleCategoryId());
            	
	            // The template picks the referrers it acts on from the read data.
	            applyReferrerAction(action.filterReferrers(reader.filteredTemplates, reader.linkCategoryItems2, reader.referrers), action.getDisplayFilter(), rc, lc);
        	}
        }
	}

	public void onWorkerFinished(DataGatherer2 worker) 
	{
		if(Application.ShowUI())
			ProgressPanel.forProject( this ).updateWorker( worker );

		// the step 1 updater started by startStep1Update
		updateDatabaseFiltered( activeTask, worker );
	}

	
	public LinkResultSet loadLinkResults( 
			CachedDatabaseBase ag,
			LinkResultSet backlinksResultset,
			ArrayList urlids, 
			Hashtable targetURLIdsByName, 
			DataRangeFilter range)
	{
		String referrersByPeriodSQL = null;
		try
		{
			// The query for the start day of the range.
			referrersByPeriodSQL = SqlStatements.selectBacklinksByDay(urlids, range.getPeriodDay());

			// Emptied and given the URL-to-domain map and the zero-link state before reading.
			backlinksResultset.Cleanup(true);	        
			backlinksResultset.SetTargetDomainIDsByURLID(targetURLIdsByName);
			backlinksResultset.ResetZeroLinks();
			
			// Referrers with zero links on the start day, read separately.
			IntSetResultSet zeroLinksRefs = new IntSetResultSet(0, 1);
			
			try{
				ag.queryRange( 
						SqlStatements.selectUpdatedReferrersZeroLinksRange(
								range.startDay.mDay, 
								range.startDay.mDay ), 
								zeroLinksRefs, 
								range.startDay, 
								range.startDay, 
								true);
			}catch(Throwable e)
			{ 
				// ignored: reading goes on without the original zero-link referrers
			}
			// The start day is both the original and the current day.
			backlinksResultset.SetOriginalDay( range.startDay.mDay );
			backlinksResultset.SetDay( range.startDay.mDay );
			backlinksResultset.SetOriginalZeroLinksRefs( zeroLinksRefs );
			
			// The start day's links replace the earlier rows.
			backlinksResultset = loadLinkRange( ag, backlinksResultset, referrersByPeriodSQL, range.getPeriodDay(), false);
			backlinksResultset.FinishedReadingCrtMonth();
			
			//load backlinks referrers for the following periods
			ArrayList followingDays = getFollowingDays(range, ag);
			// Each following partial day is appended with its own zero-link referrers.
			for (int i=0; followingDays!=null &&  i<followingDays.size(); i++){
				range = (DataRangeFilter)followingDays.get(i);
				referrersByPeriodSQL = SqlStatements.selectBacklinksByDay(urlids, range.getPeriodDay());
								
				try{			
					zeroLinksRefs = new IntSetResultSet(0, 1);
					ag.queryRange( 
							SqlStatements.selectUpdatedReferrersZeroLinksRange(
									range.startDay.mDay, 
									range.startDay.mDay ), 
									zeroLinksRefs, 
									range.startDay, 
									range.startDay, 
									true);
				}catch(Throwable e)
				{ 
					// ignored: reading goes on without the zero-link referrers
				}	
			
				backlinksResultset.SetDay( range.startDay.mDay );
				backlinksResultset.SetZeroLinksRefs( zeroLinksRefs );
				
				backlinksResultset = loadLinkRange( ag, backlinksResultset, referrersByPeriodSQL, range.getPeriodDay(), true);
				backlinksResultset.FinishedReadingPrevMonth();
			}
			
			backlinksResultset.FinishedReading();

		}catch(SQLite.Exception e){
			// Errors give null.
			AbstractApplication.log(Level.INFO, "Error while getting back links referrers : " + referrersByPeriodSQL, e);
			return null;
		}catch(ConfigurationException e){
			AbstractApplication.log(Level.INFO, "Error while getting back links referrers : " + referrersByPeriodSQL, e);
			return null;
		}
	
		return backlinksResultset;
	}
	
	private LinkResultSet loadLinkRange( 
			CachedDatabaseBase ag,
			LinkResultSet resultset,
			String referrersByPeriodSQL,
			JulianDay targetPeriod,
			boolean append ) throws SQLite.Exception, ConfigurationException
	{		
		AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( resultset == null? "null" : ""+resultset.IsInSync()));
		// Only a non-append read cleans the result first.
		if( !append )		
			resultset.Cleanup(false);
		
		ag.queryDay( referrersByPeriodSQL, resultset, targetPeriod, true );
		
		return resultset;
	}
	
	public LinksCountEvolutionResultSet refreshLinksCountEvolution(
			DelegatingDatabase storage,
			LinksCountEvolutionResultSet bloResultSet, 
			Collection targetIds,
			JulianDay start,
			JulianDay end,
			Collection referrerIds,
			boolean forceUpdate)
	{
		try{
			// Errors are logged and give null.
			bloResultSet = loadSearchEngineEvolution(
					storage, 
					bloResultSet, 
					targetIds, 
					start,
					end,
					referrerIds,
					forceUpdate);
		}catch(SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);	
			return null;
		}catch(ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);			
			return null;
		}
		
		return bloResultSet;
	}
	
	private LinksCountEvolutionResultSet loadLinksCountEvolution(CachedDatabaseBase ag,
			LinksCountEvolutionResultSet backlinksResultset,
			Collection targetIDs,
			Collection referrerIDs,
			Collection periods, 
			boolean forceUpdate) 
	throws SQLite.Exception, ConfigurationException
	{		
		AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( backlinksResultset == null? "null" : ""+backlinksResultset.IsInSync()));
		// A null result set is returned as null.
		if(backlinksResultset == null)
			return null;
		
		// Rebuilt only when forced or out of sync; the first period fills it and later ones
		// append.
		if(forceUpdate || !backlinksResultset.IsInSync())
		{
			backlinksResultset.CleanupAll();
			boolean append = true;
			
			Iterator it = periods.iterator();
			while(it.hasNext())
			{
				DataRangeFilter drf = (DataRangeFilter)it.next();
				String boSQL = SqlStatements.selectTargetToReferrerByDateFiltered(targetIDs, referrerIDs, drf.getPeriodDay().GetJulianDay());
				ag.queryDay( boSQL, backlinksResultset, drf.getPeriodDay(), false);
				// every period after the first one is appended
				if(append)
				{
					append = false;
					backlinksResultset.SetAppendMode(true);
				}
			}
			
			backlinksResultset.SetAppendMode(false);
		}		
		
		return backlinksResultset;
	}
	
	private LinksCountEvolutionResultSet loadSearchEngineEvolution(
			DelegatingDatabase ag, 
			LinksCountEvolutionResultSet backlinksResultset,
			Collection targetIDs,
			JulianDay start,
			JulianDay end,
			Collection referrerIDs, 
			boolean forceUpdate) 
	throws SQLite.Exception, ConfigurationException
	{		
		AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( backlinksResultset == null? "null" : ""+backlinksResultset.IsInSync()));
		if(backlinksResultset == null)
			return null;
		
		if(forceUpdate || !backlinksResultset.IsInSync())
		{
			backlinksResultset.CleanupAll();
			
			// One query over the whole range, then the zero-link targets and referrers of the
			// range.
			String boSQL = SqlStatements.selectTargetToReferrerByDates(targetIDs, referrerIDs);
			ag.readRange( boSQL, backlinksResultset, start, end, true );
			
			IntSetResultSet backlinksZLTargets = new IntSetResultSet(0, 1);				
			IntSetResultSet backlinksZLReferrers = new IntSetResultSet(0, 1);	
			ag.readRange( SqlStatements.selectUpdatedTargetsZeroLinksRange(start.mDay, end.mDay), 
					backlinksZLTargets, 	start, end, true);
			ag.readRange( SqlStatements.selectUpdatedReferrersZeroLinksRange(start.mDay, end.mDay), 
					backlinksZLReferrers, start, end, true);
			backlinksResultset.SetZeroLinksReferrers(backlinksZLReferrers);		
			backlinksResultset.SetZeroLinksTargets(backlinksZLTargets);		
		}		
		
		return backlinksResultset;
	}
	
	public LinksCountEvolutionResultSet getLinksCountEvolution( CachedDatabaseBase ag, LinksCountEvolutionResultSet result) throws SQLite.Exception, ConfigurationException 
	{
		// Whole project, over the current end date.
		return fetchLinksCountEvolution(ag, result, null, null, allTime);
	}
    
	public LinksCountEvolutionResultSet getLinksCountEvolutionFiltered(CachedDatabaseBase ag, LinksCountEvolutionResultSet result, Collection targetIDs, Collection referrerIDs) 
    throws SQLite.Exception, ConfigurationException 
    {
		return fetchLinksCountEvolution(ag, result, targetIDs, referrerIDs, allTime);
    }
    
    public LinksCountEvolutionResultSet getLinksCountEvolutionForDay(CachedDatabaseBase ag, LinksCountEvolutionResultSet result, DataRangeFilter range) 
        throws SQLite.Exception, ConfigurationException 
    {
		return fetchLinksCountEvolution(ag, result, null, null, range);
    }
    public LinksCountEvolutionResultSet fetchLinksCountEvolution(
	    		CachedDatabaseBase ag, 
	    		LinksCountEvolutionResultSet backlinksResultset, 
	    		Collection targetIDs, 
	    		Collection referrerIDs, 
	    		DataRangeFilter range) 
    throws SQLite.Exception, ConfigurationException 
    {
    	
    	// Reads the update dates first, which can move the date range.
    	readBacklinkDates(false, ag);
    	AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( backlinksResultset == null? "null" : ""+backlinksResultset.IsInSync()));
    	   	
    	// Only an out-of-sync result is rebuilt; a null one is returned as it is.
    	if(backlinksResultset != null && !backlinksResultset.IsInSync())
    	{
	    	rebuildLinksCountEvolution(
	    			ag, 
	    			backlinksResultset, 
	    			targetIDs, 
	    			referrerIDs, 
	    			range);
    	}
    	
		return backlinksResultset;
    }	
    
    private LinksCountEvolutionResultSet rebuildLinksCountEvolution(
    		CachedDatabaseBase ag,
			LinksCountEvolutionResultSet bloResultSet, 
			Collection targetIDs, 
			Collection referrerIDs, 
			DataRangeFilter range) 
    throws SQLite.Exception, ConfigurationException  
    {
    	// Cleared, then filled for the range and its following partial days.
    	bloResultSet.CleanupAll();
    	
		getStep2UpdateDates( false, ag );

		ArrayList dates = new ArrayList();
		dates.add(range);		
		ArrayList followingDays = getFollowingDays(range, ag);
		if(followingDays != null)
			dates.addAll(followingDays);
		
		try{
			bloResultSet = loadLinksCountEvolution(
					ag, 
					bloResultSet, 
					targetIDs, 
					referrerIDs,
					dates,
					false);
		}catch(SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);	
			return null;
		}catch(ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);			
			return null;
		}
		
		return bloResultSet;
	}
    
	private ArrayList getFollowingDays(DataRangeFilter range, CachedDatabaseBase ag){
		// Only a partial range has following days; any other gives null.
		if (range == null || !range.isPartial())
			return null;
		
		ArrayList result = new ArrayList();
		
		getStep2UpdateDates( false, ag );
		// Collects later dates up to and including the first complete one; a range not in the list
		// starts at the first date. E.g. A partial, B partial, C complete, D with range A gives B
		// and C.
		int index = directoryUpdateDates.indexOf(range);		
		for (int i=index+1; i<directoryUpdateDates.size(); i++){
			DataRangeFilter item = (DataRangeFilter)directoryUpdateDates.get(i);
			result.add(item);
			if (!item.isPartial())
				break;
		}
		
		return result;
	}
	
	public HashtableResultSet getSearchEngineLinks(DelegatingDatabase ag,
			ArrayList referrerIDs,
			ArrayList targetIDs,
			int backlinksDay,
			int status_code
			)
	{
		String sql = SqlStatements.selectSearchEngineLinksInTime(referrerIDs, targetIDs, backlinksDay, status_code);

		HashtableResultSet result = new HashtableResultSet(new int[]{0, 1, 2});

		try
		{
			// The fourth and fifth arguments become the range's start and end days.
			ag.loadRange(sql, result, new JulianDay(backlinksDay), new JulianDay(status_code), true);
		}catch(SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Error while retrieving search engine links in time : " + sql, e);
			return null;
		}catch(ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Error while retrieving search engine links in time : " + sql, e);
			return null;
		}
						
		return result;
	}
	
	public void clearStep1Cache()
    {
		completeUpdateHistory = null;
    }
	
    public Vector getStep1UpdateDates(boolean refresh, CachedDatabaseBase ag)
    {  	
    	// read only on first use or when a refresh is requested
    	if( completeUpdateHistory == null || refresh )
    	{
    		try
    		{
    			// Reads from the application's latest step one date of the project; an error gives
    			// null and keeps the cache.
    			int max_step1UpdateDate = Application.GetMaxStep1UpdateDate(getProjectName());
    			
    			completeUpdateHistory = ProjectStorage.readStep1DatesFrom(max_step1UpdateDate, ag);
    		}catch(SQLite.Exception e)
    		{
    			AbstractApplication.log(Level.INFO, "Error while getting complete Step1 update dates: ", e);	
    			return null;
    		}
    	}
    	
        return completeUpdateHistory;
    }
    
    public void clearStep2Cache()
    {
    	directoryUpdateDates = null;
    }
    
	private Vector loadStep2UpdateDates(final boolean refresh)
	{		
		// Runs the read inside a reader task and returns the cache it filled.
		readDatabasesRetry(new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception 
			{
				Project.this.getStep2UpdateDates(refresh, this);				
			}
			@Override
			public String getReaderName() 
			{
				return "CompleteStep2UpdateDatesReader";
			}
		});
		
	    return directoryUpdateDates;
	}
	
	    public Vector getStep2UpdateDates(boolean forceRefresh, CachedDatabaseBase ag)
	    {
	    	// read only on first use or when a refresh is forced
			if (directoryUpdateDates == null || forceRefresh){
				try{
					// The read starts from the application's latest step two date of the project.
					int maxstep2movie = Application.GetMaxStep2UpdateDate( getProjectName() );	    			
					directoryUpdateDates = ProjectStorage.readStep2DatesFrom(maxstep2movie, ag );	    			
	    		}catch(SQLite.Exception e)
	    		{
	    			AbstractApplication.log(Level.INFO, "Error while getting complete Step2 update dates: ", e);
	    			return null;
	    		}    		
	    	}
			// the date filters (readBacklinkDates, isTodayExcluded ...) read them as availableDates
			availableDates = directoryUpdateDates;
			return directoryUpdateDates;
	    }
    /**
     * The selected date (setSelectedDate, getSelectedDate); day -1 when unset.
     */
    private DataRangeFilter getNewSchedulerAction = new DataRangeFilter(-1,false);
    /**
     * Whether the data database was connected at the last resetDatabase.
     */
    boolean databaseReady2=false;


    public void loadLastSelectedUrls(){
        // Reads the four stored selection lists.
        String targetURLList=getStorage().getPreference("LastSelectedTargetURL","");
        String targetSecondaryURLList=getStorage().getPreference("LastSelectedSecondaryTargetURL","");

        String[] targetURLs=targetURLList.split(SEPARATOR);
        String[] targetSecondaryURLs=targetSecondaryURLList.split(SEPARATOR);

        // One slot per stored entry; a parse failure is logged and leaves its slot null.
        filters=new DomainParser[targetURLs.length];
        for(int i=0;i<targetURLs.length;i++){
            try{
            filters[i]=new DomainParser(targetURLs[i],true);
            }catch(MalformedURLException ex){
                AbstractApplication.log(Level.INFO,"Failed to parse "+targetURLs[i]+
                " when loading last selected target URLs: ",ex);
            }
        }

        filterColumns=new DomainParser[targetSecondaryURLs.length];
        for(int i=0;i<targetSecondaryURLs.length;i++){
            try{
            filterColumns[i]=new DomainParser(targetSecondaryURLs[i],true);
            }catch(MalformedURLException ex){
                AbstractApplication.log(Level.INFO,"Failed to parse "+targetSecondaryURLs[i]+
                " when loading last selected secondary target URLs: ",ex);
            }
        }

        String referrerUrlList=getStorage().getPreference("LastSelectedReferrerURL","");
        String[] referrerUrls=referrerUrlList.split(SEPARATOR);
        // Referrers that fail to parse are dropped instead of leaving null slots.
        ArrayList parsedReferrers=new ArrayList();
        for(int i=0;i<referrerUrls.length;i++){
            try{
            parsedReferrers.add(new DomainParser(referrerUrls[i],true));
            }catch(MalformedURLException ex){
                AbstractApplication.log(Level.INFO,"Failed to parse "+referrerUrls[i]+
                " when loading last selected referrer URLs: ",ex);
            }
        }
        groupColumns=new DomainParser[parsedReferrers.size()];
        groupColumns=(DomainParser[])parsedReferrers.toArray(groupColumns);
       
        // Search engine names need no parsing.
        reportNames=getStorage().getPreference(LAST_SEARCH_ENGINE_KEY,"").split(SEPARATOR);
    }

    public void clearSecondaryTargetUrls() {
        filterColumns=null;
    }

    public void allocateSecondaryTargetUrls(int length) {
        filterColumns=new DomainParser[length];
    }

    public void setSecondaryTargetUrl(String path, String domain, int pos) {
        // A null path and domain clears the whole selection; pos must be below the allocated
        // length.
        if(path!=null||domain!=null){
            try {
                filterColumns[pos]=new DomainParser(path,domain);
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse URL for domain "+domain+
                " and path "+path+
                " when loading adding to last selected secondary target URLs: ",ex);
            }
        }else {
            filterColumns=null;
        }
    }

    public DomainParser[] getSecondaryTargetUrls() {
        if(filterColumns==null){
            // An empty array when nothing is selected, otherwise the array itself.
            return new DomainParser[0];
        }
        return filterColumns;
    }

    public void clearTargetUrls() {
        filters=null;
    }

    public void allocateTargetUrls(int length) {
        filters=new DomainParser[length];

    }

    public void setTargetUrl(String path, String domain, int pos) {        
        if(path!=null||domain!=null){
            try {
                filters[pos]=new DomainParser(path,domain);
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse URL for domain "+domain+
                " and path "+path+" when loading adding to last selected target URLs: ",ex);
            }

        }else {
            filters=null;
        }
    }

    public DomainParser[] getReferrerUrls() {
        if(groupColumns==null){
            return new DomainParser[0];
        }
        return groupColumns;
    }

    public ArrayList getReferrerUrlsWithProtocol() {
        ArrayList urls=new ArrayList();
        if(groupColumns==null){
            return urls;
        }
        for(int i=0;i<groupColumns.length;i++){
            try {
                // Each referrer is rebuilt as an http URL, with its path when it has one.
                urls.add(new DomainParser(
                        "http",groupColumns[i].hasNoPath()?null:groupColumns[i].getPath(),
                                groupColumns[i].getAddress()));
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse referrer URL "+
                        groupColumns[i]+" when getting the last selected referrers with protocol ",ex);
            }
        }
        return urls;
    }

    public HashSet getReferrerHosts() {
        HashSet hosts=new HashSet();
        if(groupColumns==null){
            return new HashSet();
        }
        String[] dup=new String[groupColumns.length];
        for(int i=0;i<dup.length;i++){
            dup[i]=groupColumns[i].getAddress();
            // Only referrers without a path contribute their host.
            if(groupColumns[i].hasNoPath())hosts.add(groupColumns[i].getAddress());
        }
        return hosts;
    }

    public void clearReferrerUrls() {
        groupColumns=null;
    }

    public void allocateReferrerUrls(int length) {
        groupColumns=new DomainParser[length];
    }

    public void setReferrerUrl(String path, String domain, int pos) {
        if(path!=null||domain!=null){
            try {
                 // Positions beyond the array are ignored.
                 if(pos>=groupColumns.length)return;
                groupColumns[pos]=new DomainParser(path,domain);
            } catch (MalformedURLException ex) {
                AbstractApplication.log(Level.INFO,"Failed to parse URL for domain "+domain+
                " and path "+path+
                " when loading adding to last selected referrer URLs: ",ex);
            }
        }else {
            groupColumns=null;
        }
    }

    public String[] getSearchEngines() {
        if(reportNames==null){
            return new String[0];
        }
        
        return reportNames;
    }

    public void clearSearchEngines() {
        reportNames=null;
    }

    public void allocateSearchEngines(int length) {
        reportNames=new String[length];
    }

    public void setSearchEngine(String engine, int pos) {
        // A null engine clears the selection.
        if(engine==null){
            reportNames=null;
        }else{
            reportNames[pos]=engine;
        }
    }

    public DomainParser[] getTargetUrls(){

        if(filters==null){
            return new DomainParser[0];
        }
        return filters;
    }

    /** The id of the search engine a gatherer is labelled with (Step1Updater stores it). */
    public String getEngineName(String label) {
        // the engine's id (the hash code of its name), as the SearchEngineID columns hold it
        return String.valueOf(label.hashCode());
    }

    /**
     * The ids of the referrer domains the outbound links are counted for, as the project's
     * preferences list them (comma separated); null when none is set, so every domain counts.
     */
    public ArrayList getSelectedDomainIds() {
        String ids = getStorage().getString("ProjectPreferences.OutboundLinksDomains", "");
        // A blank setting gives null; each token must be an integer, e.g. "3, 7" gives 3 and 7,
        // and a non-number throws NumberFormatException.
        if (ids.trim().length() == 0) {
            return null;
        }
        ArrayList list = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(ids, ",");
        while (tokens.hasMoreTokens()) {
            list.add(Integer.valueOf(tokens.nextToken().trim()));
        }
        return list;
    }

    /** The domains of the target URLs, each once, in their order. */
    public String[] getTargetDomainNames() {
        // LinkedHashSet keeps first appearance order and drops repeats.
        java.util.LinkedHashSet names = new java.util.LinkedHashSet();
        DomainParser[] urls = getTargetUrls();
        for (int i = 0; i < urls.length; i++) {
            names.add(urls[i].getDomain());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** While an update runs, the set of URLs it updated is kept, even past midnight. */
    public boolean isUrlSetKept() {
        return updateRunning;
    }

    /** True when no full update was made today, so the update verifies every referrer. */
    public boolean isFullUpdate() {
        return !getStorage().isLastFullUpdate(getJulianToday());
    }

    /* The names the views and reports use for the members above. */
    public DomainParser[] getSelectedTargets() { return getTargetUrls(); }
    public DomainParser[] getSelectedDomains() { return getTargetUrls(); }
    public String[] getSelectedUrls() { return getTargetUrlStrings(); }
    public void clearSelectedTargets() { clearTargetUrls(); }
    public void setSelectedTargetCount(int count) { allocateTargetUrls(count); }
    public void setSelectedTarget(String path, String domain, int pos) { setTargetUrl(path, domain, pos); }
    public String[] getSelectedSeNames() { return getSearchEngines(); }
    public String[] getSelectedSearchEngines() { return getSearchEngines(); }
    public void clearSelectedSes() { clearSearchEngines(); }
    public void setSelectedSeCount(int count) { allocateSearchEngines(count); }
    public void setSelectedSe(String engine, int pos) { setSearchEngine(engine, pos); }
    /** The project's search engines: name to ID. */
    public Hashtable getSearchEngineIds() { return getSearchEngineIdsByName(); }
    /** The project's name: it identifies the project and fills the {0} of the empty views' message. */
    public String getIdentifier() { return getProjectName(); }
    public String getDisplayName() { return getProjectName(); }
    public String getNoDataHint() { return getProjectName(); }
    public String getPreferencesKey() { return getProjectName(); }

    public String[] getTargetUrlStrings(){

        if(filters==null){
            return new String[0];
        }
        String[] targetUrlStrings=new String[filters.length];
        for(int i=0;i < targetUrlStrings.length;i++){
            // Each entry must be non-null; its address is used.
            targetUrlStrings[i]=filters[i].getAddress();
        }
        return targetUrlStrings;
    }


    public void setDateRange(DataRangeFilter startDate, DataRangeFilter endDate, boolean notify) {

        // The same objects, compared by reference, change nothing.
        if(this.primaryFilter==startDate&&this.allTime==endDate) return;
        this.primaryFilter=startDate;
        this.allTime=endDate;

        // Views showing compared dates reload on this event.
        if(notify)
            notifyDatabaseChanged(
                    new DatabaseChangedEvent(databaseInfo.getDatabase(),
                        new DatabaseChangeInfo(
                            DatabaseChangeInfo.kBackLinksComparisonDatesChanged)));
    }

    public void setSelectedDate(DataRangeFilter date){

        // Reference comparison, as in setDateRange.
        if(getNewSchedulerAction==date) return;
        this.getNewSchedulerAction=date;

    }

    public DataRangeFilter getSelectedDate(){
            return this.getNewSchedulerAction;
    }
    public void setCompareDate(DataRangeFilter date){

        if(compareDate==date) return;
        this.compareDate=date;


    }

    public DataRangeFilter getCompareDate(){
            return this.compareDate;
    }

    public DataRangeFilter getStartDate(){
        return this.primaryFilter;
    }

    public DataRangeFilter getEndDate(){
        return this.allTime;
    }

    @Override
    public void refreshUI(){

        // Saves nothing before a load finishes, without storage, or without a UI.
        if (loadComplete==false)return;
        if (storage==null)return;
        if (!AbstractApplication.ShowUI()) return;//no persistence parameters if we are running in console mode

        // Each list is stored as its entries each followed by the separator, e.g. targets A and B
        // give "A;B;".
        StringBuffer targetUrls=new StringBuffer();
        for(int i=0;filters!=null&&i<filters.length;i++){
            if(filters[i]!=null) targetUrls.append(filters[i].getFullUrl()).append(SEPARATOR);
        }

        StringBuffer targetSecondaryUrls=new StringBuffer();
        for(int i=0;filterColumns!=null&&i<filterColumns.length;i++){
            if(filterColumns[i]!=null) targetSecondaryUrls.append(filterColumns[i].getFullUrl())
                .append(SEPARATOR);
        }

        StringBuffer referrerUrls=new StringBuffer();
        for(int i=0;groupColumns!=null&&i<groupColumns.length;i++){
            if(groupColumns[i]!=null) referrerUrls.append(groupColumns[i].getFullUrl()).append(SEPARATOR);
        }
        StringBuffer searchEngineUrls=new StringBuffer();
        for(int i=0;reportNames!=null&&i<reportNames.length;i++){
            if(reportNames[i]!=null) searchEngineUrls.append(reportNames[i]).append(SEPARATOR);
        }
        
      

        storage.setPreference("LastSelectedTargetURL",targetUrls.toString());
        storage.setPreference("LastSelectedSecondaryTargetURL",targetSecondaryUrls.toString());
        storage.setPreference("LastSelectedReferrerURL",referrerUrls.toString());
        storage.setPreference(LAST_SEARCH_ENGINE_KEY,searchEngineUrls.toString());


        // Also the selected view and each panel's layout, then a flush.
        storage.setIntPreference("LastSelectedReport",uiController.getSelectedIndex());
        
        Vector panels = getProxyList();
        for (int i = 0; i < panels.size(); i++)
        {
            ToolPanelBase panel = (ToolPanelBase) panels.get(i);
            panel.saveLayout();
        }
        storage.flush();
    }


    private void resetDatabase(){
        // Only a connected database is reopened for writing and its caches dropped.
        databaseReady2=databaseInfo.isConnected();
        if(databaseReady2){
            try {
                databaseInfo.openForWrite(projectName);
            } catch (ConfigurationException ex) {
                AbstractApplication.log(Level.SEVERE,Application.getResourceBundle().getString("cannot.init.db"),ex);
            }
            resultSet.CleanupAll();
            
            backlinksResults.CleanupAll();
            linkResults.CleanupAll();
            linkResultsCopy.CleanupAll();
            firstPeriodExtras.CleanupAll();
            getStorage().refreshTriggerTemplates(null).CleanupAll();
            cachedBacklinks=null;
            availableDates=null;

            // kDatabaseReset tells the views their data was reset.
            notifyDatabaseChanged(
                    new DatabaseChangedEvent(databaseInfo.getDatabase(),
                        new DatabaseChangeInfo(
                            DatabaseChangeInfo.kDatabaseReset)));
        }
    }

    public JPanel createHeaderPanel(TreePanel tree, String title){
        return createHeaderPanelWithButton(tree, null, title);
    }
    
    /** Get the target domains panel */
    public JPanel createTargetDomainsHeaderPanel(TreePanel tree,JButton button, String title) {
    	return userInterface.GetTargetDomainsHeaderPanel(tree, button, title, true);
    }

    public JPanel createHeaderPanelWithButton(TreePanel tree, JButton button, String title) {
    	return userInterface.GetTargetDomainsHeaderPanel(tree, button, title, false);
    }
    
     @Override
     public boolean isLoaded(){
        // True while this instance runs an update.
        return updateRunning2; 
     }
       

    @Override
    public boolean hasUnsavedChanges() {
        // With no update here and no lock on the project, only a running information tool blocks,
        // with a warning.
        if ((updateRunning2 || AbstractApplication.GetApplicationStorage().isProjectLocked(getProjectName()))== false )
        {
            if(DomainQualityAnalyzer.isRunning() ||
                    SiteCrawler.IsRunning()||
                    GoogleMapsWebpagesImportWizard.isRunning()||
                    WebpageAnalyzer.IsRunning()||
                    ManuallyAddReferrers.IsRunning())
            {
                //Currently, an information tool is running
                JOptionPane.showMessageDialog(getFrame(), UserInterface.getMessage("update.tools.running"),
                UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);

                return true;
            }
            return false;
        }
        // Otherwise the start is refused: a warning under the UI, and a log saying whether this or
        // another instance holds the update.
        if(AbstractApplication.ShowUI()&&!isUpdateRunning()){
            JOptionPane.showMessageDialog(getFrame(),
                                Message.Arg(Application.getResourceBundle(),
                                    updateRunning2?
                                    "update.is.running.this":
                                    "update.is.running"),
                                Message.Arg(Application.getResourceBundle(),
                                    "warning"),
                                JOptionPane.WARNING_MESSAGE);
         AbstractApplication.log(Level.INFO,"Cannot start update because "+
                 (updateRunning2?"the current":"another")+
                     " application instance is currently updated this project ('"+
                     projectName+"').");

        }
        if (updateRunning2 == false)
        // The update is not run by this instance, so the UI is enabled again
            if(userInterface!=null)  userInterface.Enable(true, false);
        // Any running update or lock gives true here.
        return true;
    }


     public MouseListener createPopupListener(boolean triggerOnly){
        return new PopupMouseListener(triggerOnly);
    }



    @Override
    public int getSelectionIndex() {
            return uiController.getSelectedIndex();
    }

    public void showTargetDomain(String domain) {
        // Nothing happens when that view is already selected; otherwise it is selected and
        // filtered to the domain.
        int index=userInterface.GetIndexForTitle(reportView.getTitle(),true);
        if(index==uiController.getSelectedIndex()) return;
        userInterface.SetSelectedIndex(index);
        // Index 0 is the domain info view in createReports.
        selectReport(0);
        reportView.filterDomains(domain);
    }
    
    public void showReciprocalLinks(String domain) {
        int index=userInterface.GetIndexForTitle(reciprocalReport.getTitle(),true);
        if(index==uiController.getSelectedIndex()) return;
        
        DomainParser[] url = getTargetUrls();
        String targetUrl = "";
        // The first selected target URL, or empty without one.
        if (url != null && url.length > 0)
            targetUrl = url[0].getFullUrl();
        showReciprocalLinksFor(domain, targetUrl);
    }
    
    /**
     * Show the Reciprocal links dialog for a webpage
     */
    public void showReciprocalLinksFor(String pageUrl, String targetUrl) {
        int index=userInterface.GetIndexForTitle(reciprocalReport.getTitle(),true);
        if(index==uiController.getSelectedIndex()) return;
        userInterface.SetSelectedIndex(index);
        // REPORT_RECIPROCAL is the reciprocal links view's index.
        selectReport(REPORT_RECIPROCAL);
        reciprocalReport.showAddRelationDialog(pageUrl, targetUrl);
    }


    public AbstractAction[] createPopupActions(){
       // Two actions: update the selected target domains, and update the selected target URLs.
       AbstractAction singleInfo=new AbstractAction(){

            public void actionPerformed(ActionEvent e) {
                updateSelectedDomains();
            }
        };
        singleInfo.putValue(AbstractAction.NAME,
              Message.Arg(Application.getResourceBundle(),"update.selected.target.domains"));

        AbstractAction singleUrlInfo=new AbstractAction(){

            public void actionPerformed(ActionEvent e) { updateSelectedUrls();}
        };

        singleUrlInfo.putValue(AbstractAction.NAME,
                Message.Arg(Application.getResourceBundle(),"update.selected.target.urls"));

        return new AbstractAction[]{  singleInfo, singleUrlInfo};
    }


      public Color getDomainColor(Integer id){
            return getStorage().getTargetColor(id);
      }

    public Vector filterTargetDomains(Vector targetDomainIds, boolean activeOnly, boolean normalizePages, boolean normalizeWith) {
        return getStorage().saveReferrerUrls(targetDomainIds,activeOnly,normalizePages, normalizeWith);
    }
    
    public void applyDomainFilter(Vector urlSet, boolean activeOnly) {
        getStorage().updateReferrerUrlStatus(urlSet, activeOnly);
    }

    public Integer getPathIndex(TargetDomain targetDomain,TargetURLPath targetURLPath){
       return getStorage().addTargetUrl(targetDomain,targetURLPath);
    }
    
    public void applyMappings(Vector referrerIds, HashMap referringPages, HashMap originalPages) {
        getStorage().saveTargets(referrerIds, referringPages, originalPages);
    }

  
    
    Collection queryBacklinks(CachedDatabaseBase db,ArrayList targetDomainPathIds, ArrayList referrerHostIds,  int startDate, int endDate, int mode){
        // Filters made from the days, with activeOnly false.
        return fetchBacklinks(db, targetDomainPathIds,referrerHostIds, new DataRangeFilter(startDate ,false),new DataRangeFilter(endDate,false),mode,false);
    }
    
    Collection queryBacklinksByDate(CachedDatabaseBase db,ArrayList targetDomainPathIds, DataRangeFilter startDate, DataRangeFilter endDate){
        // Mode 3 over all referrer hosts.
        return fetchBacklinks(db, targetDomainPathIds,null, startDate,endDate,3,false);
    }

    /**
     * @return null when no backlinks could be collected
     */
    public Collection fetchBacklinks(CachedDatabaseBase db, ArrayList targetDomainPathIds, ArrayList referrerHostIds,  DataRangeFilter orig_start_date,DataRangeFilter orig_end_date, int mode, boolean activeOnly){
        Collection backlinks;
		try {
			// Empties Link's pool before the caches fill it again.
			Link.ResetPool();            
			refreshCaches(db, targetDomainPathIds, referrerHostIds, orig_start_date,orig_end_date,mode,activeOnly);

	        // No merger after the refresh gives null.
	        backlinks = backlinkCollector==null?null:backlinkCollector.collectDomainArrays(targetDomainPathIds,activeOnly);

	        //if a higher version is activated, then there is no limit on viewed backlinks
	        if(backlinks==null||LicenseManager.isStandardOrHigher()||backlinks.size()<=50){
	        	return backlinks;
	        }
	        //otherwise no more than 50 backlinks are shown
	        int i=0;
	        // Standard licenses and above, or at most 50 backlinks, return all; otherwise the
	        // first 50 in the collection's order, e.g. 120 give 50.
	        Collection temp=new ArrayList();
	        for(Iterator it=backlinks.iterator();it.hasNext();){
	        	temp.add(it.next());
	        	i++;
	        	if(i==50) break;
	        }
	        return temp;
		} catch (SQLite.Exception e) {
        	AbstractApplication.log(Level.INFO, "Unable to refresh backlinks information : "+e.getMessage());
		}   catch (ConfigurationException e) {
        	AbstractApplication.log(Level.INFO, "Unable to refresh backlinks information : "+e.getMessage());
		}
        // Errors give null.
        return null;
    }




    /**
     * Falls back to the first available date when the selected date is unset
     * or no longer among the available dates.
     */
    public void updateSelectedDate(){

        loadStep2UpdateDates(false);

        // An unset date, or one no longer among the update dates, is replaced by the first update
        // date.
        if(getNewSchedulerAction==null || (getNewSchedulerAction.getDay().GetJulianDay()==-1) ||
           (availableDates !=null&& availableDates.contains(getNewSchedulerAction)==false)){
            if(availableDates!=null && availableDates.size()>0){
                try{

                    getNewSchedulerAction=(DataRangeFilter)availableDates.elementAt(0);
                }catch(NumberFormatException nfe){
                    
                }
                }
            }
    }
    
    public void loadBacklinkDates(final boolean initEnabled){

        // Reads the dates in a reader task.
        readDatabases(new ProjectDbReaderTask(){

            @Override
            public void runQuery() throws SQLite.Exception {
                readBacklinkDates(initEnabled,this);    
            }

            @Override
            public String getReaderName(){
                return "BacklinkDatesReader";
            }
            
        });
    }    
        
    public void readBacklinkDates(final boolean initEnabled,CachedDatabaseBase db){
        getStep2UpdateDates(false,db);    

        if (initEnabled ||
                (primaryFilter.getDay().GetJulianDay()==-1 &&
                 allTime.getDay().GetJulianDay()==-1) ||
                 availableDates.contains(allTime)==false
           ){
            if(availableDates.size()>0){
                try{
                 allTime= (DataRangeFilter)availableDates.elementAt(0);
                }catch(NumberFormatException nfe) {
                }
            }
            if(availableDates.size()>1){
                try{
                 primaryFilter= (DataRangeFilter)availableDates.elementAt(1);
                }catch(NumberFormatException nfe) {
                }
            }
        }
    }
    
    
    public DataRangeFilter readDefaultDate(CachedDatabaseBase db){
        getStep2UpdateDates(false,db);    

            if(availableDates.size()>0){
                try{
                 return (DataRangeFilter)availableDates.elementAt(0);
                }catch(NumberFormatException nfe) {
                }
            }
        return new DataRangeFilter(-1,false);
    }

    /** Loader for report templates. */
    public static final int MAX_STEP = 3;
    public static final int DEFAULT_DAY_RANGE = 30;

    /**
     * Makes sure the referrers, referrer domains and links cache is up to
     * date.
     *
     * @throws ConfigurationException :
     *             If there appears to be a configuration problem.
     * @throws SQLite.Exception :
     *             in case of a database error
     */
    private synchronized void refreshCaches(CachedDatabaseBase cachedDatabase,
            ArrayList ids, ArrayList ids2, DataRangeFilter filter1,
            DataRangeFilter filter2, int operation, boolean refreshResults)
                                    throws SQLite.Exception, ConfigurationException
    {
        boolean filterCriteriaChanged, ids1Changed, ids2Changed;
        boolean operationChanged, cacheChanged;

        filterCriteriaChanged = ids1Changed = ids2Changed = operationChanged
                = cacheChanged = true;

        if (backlinkCollector != null)
        {
            filterCriteriaChanged = backlinkCollector.filtersChanged(filter1,
                    filter2);
            ids1Changed = backlinkCollector.referrersListChanged(ids);
            ids2Changed = backlinkCollector.hostReferrersListChanged(ids2);
            operationChanged = backlinkCollector.getOperation() != operation;
            cacheChanged = !backlinkCollector.isChanged()
                    && (backlinkCollector.isChanged() != refreshResults);
        }

        if (!filterCriteriaChanged && !ids1Changed && !ids2Changed
                && !operationChanged)
            if (!cacheChanged)
                return;

        boolean buildAllCaches = backlinkCollector == null;

        ReferrerResultSet referrerResults = getStorage().refreshReferrers(buildAllCaches, false, true, cachedDatabase);

        ReferrerDomainsResultSet domains = getStorage().refreshReferrerDomains(buildAllCaches, false, true, cachedDatabase);

        Hashtable domainidByUrlid = getStorage().refreshTargetUrls(cachedDatabase).GetDomainIDsByURLID();
        boolean refreshAll = refreshResults
                || backlinkCollector != null && backlinkCollector.isChanged();

        // when everything is refreshed the links are not restricted to the ids
        ArrayList listIds1 = refreshAll ? null : ids;

        // session links sync&collection
        if (!linkResults.IsInSync() || cacheChanged || filterCriteriaChanged
                || !refreshAll && ids1Changed)
            loadLinkResults(cachedDatabase, linkResults, listIds1, domainidByUrlid, filter1);

        if (!backlinksResults.IsInSync() || cacheChanged
                || filterCriteriaChanged || !refreshAll && ids1Changed)
            loadLinkResults(cachedDatabase, backlinksResults, listIds1, domainidByUrlid, filter2);

        // comparison part
        if (ids2 != null)
        {
            if (!firstPeriodExtras.IsInSync() || filterCriteriaChanged || ids2Changed)
                loadLinkResults(cachedDatabase, firstPeriodExtras, ids2, domainidByUrlid, filter1);

            if (!linkResultsCopy.IsInSync() || filterCriteriaChanged || ids2Changed)
                loadLinkResults(cachedDatabase, linkResultsCopy, ids2, domainidByUrlid, filter2);
        }

        if (backlinkCollector == null)
            backlinkCollector = new LinkMerger(referrerResults, domains,
                    linkResults, backlinksResults, getStorage().refreshReferrerCategories(true, cachedDatabase));
        else
            backlinkCollector.clearCaches();

        backlinkCollector.initWithFlag(ids, ids2, operation, filter1, filter2,
                refreshResults);

        backlinkCollector.mergeLinks(ids2 == null ? null : linkResultsCopy,
                ids2 == null ? null : firstPeriodExtras);
    }

    /**
     * Returns a LinksCountChanges object built from the link counts of the
     * given targets for the two date filters, and of the comparison targets
     * when these are given.
     *
     * @param cachedDatabase
     * @param targetIdsRaw
     * @param targetIdsComparisonRaw
     * @param dateFilter
     * @param secondDateFilter
     * @param operation
     * @return
     * @throws SQLite.Exception
     * @throws ConfigurationException
     */
    public synchronized LinksCountChanges createResults(CachedDatabaseBase cachedDatabase,
            Hashtable targetIdsRaw, Hashtable targetIdsComparisonRaw,
            DataRangeFilter dateFilter, DataRangeFilter secondDateFilter, int operation)
            throws SQLite.Exception, ConfigurationException
    {

        ReferrerResultSet  referrerResults = getStorage().refreshReferrers(false, false, true, cachedDatabase);
        ReferrerDomainsResultSet domains = getStorage().refreshReferrerDomains(false, false, true, cachedDatabase);

        LinksCountEvolutionResultSet resultSetSecond = new LinksCountEvolutionResultSet(0, 1, 2, 3);

        LinksCountEvolutionResultSet resultSetFirst = new LinksCountEvolutionResultSet(0, 1, 2, 3);

        ArrayList ids = new ArrayList();
        for (Iterator it = targetIdsRaw.values().iterator(); it.hasNext();)
        {
            ArrayList linkIdSet = (ArrayList) it.next();
            ids.addAll(linkIdSet);
        }

        fetchLinksCountEvolution(cachedDatabase, resultSetSecond, ids, null,
                dateFilter);

        fetchLinksCountEvolution(cachedDatabase, resultSetFirst, ids, null,
                secondDateFilter);


        LinksCountChanges linkChanges = new LinksCountChanges(referrerResults, domains,
                resultSetSecond, resultSetFirst, getStorage().refreshReferrerCategories(true, cachedDatabase));


        LinksCountEvolutionResultSet comparisonSecond = null;
        LinksCountEvolutionResultSet comparisonFirst = null;
        ArrayList idsComparison = null;

        if (targetIdsComparisonRaw != null)
        {

            idsComparison = new ArrayList();
            for (Iterator it = targetIdsComparisonRaw.values().iterator(); it.hasNext();)
            {
                ArrayList linkIdSet = (ArrayList) it.next();
                idsComparison.addAll(linkIdSet);
            }

            comparisonFirst = new LinksCountEvolutionResultSet(0, 1, 2, 3);

            comparisonSecond = new LinksCountEvolutionResultSet(0, 1, 2, 3);

            fetchLinksCountEvolution(cachedDatabase, comparisonFirst, idsComparison, null,
                    dateFilter);

            fetchLinksCountEvolution(cachedDatabase, comparisonSecond, idsComparison, null,
                    secondDateFilter);
        }

        linkChanges.configure(ids, idsComparison, operation, dateFilter,
                secondDateFilter);

        linkChanges.updateChanges(comparisonSecond, comparisonFirst, targetIdsRaw,
                targetIdsComparisonRaw);

        return linkChanges;

    }


    public synchronized void invalidateCache(DataListener changes,
            boolean forceRefresh)
    {
        boolean invalidate;

        invalidate = forceRefresh || changes == null
                || changes.matches(DatabaseChangeInfo.kLinkChanged)
                || changes.matches(DatabaseChangeInfo.kLinksChanged)
                || changes.matches(DatabaseChangeInfo.kReferrersChanged);

        if (invalidate)
            backlinkCollector = null;

        // mark the link caches dirty
        if (invalidate || changes.matches(DatabaseChangeInfo.kReferrersChanged))
        {
            linkResults.SetInSync(false);
            backlinksResults.SetInSync(false);
            firstPeriodExtras.SetInSync(false);
            linkResultsCopy.SetInSync(false);
        }
    }



    /**
     * Sets the completed status for the running updaters.
     */
    public void completeUpdaters()
    {
         try
        {
            if(activeTask != null && activeTask.isRunning())
               activeTask.stop();
        }catch(SQLite.Exception e) { AbstractApplication.log(Level.INFO, "Failed to set completed status for STEP1 updater.");};

        try
        {
           if(currentJob != null && currentJob.isUpdating())
               currentJob.endUpdate();
        }catch(SQLite.Exception e) { AbstractApplication.log(Level.INFO, "Failed to set completed status for STEP2 updater.");};
    }

    /**
     * Runs the report of the template with the given code.
     * @param reportCode
     * @param visible
     * @return the template, or null if there is none for the code
     */

    public AbstractReportTemplate createReport(int reportCode, boolean visible)
    {
        AbstractReportTemplate template = templateRegistry.getTemplate(reportCode);
        if (template == null)
            return null;

        if (!AbstractApplication.ShowUI())
            template.setInteractive(false);

        template.setFlagged(false);

        runReport(template, visible);

        return template;
    }

    /**
     * Returns the template with the given code.
     * @param code
     * @return
     *
     */
    public AbstractReportTemplate getReport(int code)
    {
        return templateRegistry.getTemplate(code);
    }

    /**
     * Creates the report for the template and starts it.
     *
     * @param template
     */
    public void runReport(AbstractReportTemplate template, boolean visible)
    {
        EmailNotifyingReport report = null;
        boolean errorOccured = false;

        template.setFlagged(false);

        if (visible)
        {
            template.getTemplateDelegate().reset();
            template.resetHeaderFooter();
        }

        String reportName = template.getName() != null ? "'" + template.getName() + "'" : Message.Arg(Application.ds(),"rep.writer.preview");

        try
        {
            switch (template.getTemplateType())
            {
                case 0:
                    report = new com.evdevel.linkmanager.reports.html.ReferrersReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 1:
                    backlinkCollector = null;
                    report = new BacklinksReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 2:
                    report = new SearchEngineReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 3:
                    report = new LinkTextPieReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 4:
                    report = new BacklinksOverviewReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 5:
                    report = new OverviewReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 6:
                    report = new DomainsInfoReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 7:
                    report = new ReferrersBySEReport(this, (ReportTemplate) template, AbstractApplication.ShowUI());
                    break;

                case 8:
                    report = new ReferrersInfoReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 9:
                    report = new IndexedPagesReport2(this, template, AbstractApplication.ShowUI());
                    break;
            }

        } catch (IOException e)
        {
            errorOccured = true;

            String msg = Message
                    .Arg(
                            Application.ds(),
                            "rep.writer.access.err",
                            template
                                    .getComponentValue(template.getExtension()));

            msg = Message.Arg(Application.ds(), "rep.writer.err", reportName, msg);

            AbstractApplication.log(Level.INFO, msg, e);

            if (userInterface != null)
            {

                JOptionPane.showMessageDialog(getFrame(), msg, Message
                        .Arg(Application.ds(), "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (DocumentException e)
        {
            errorOccured = true;

            String msg = Message
                    .Arg(
                            Application.ds(),
                            "rep.writer.doc.err",
                            template
                                    .getComponentValue(template.getExtension()));

            msg = Message.Arg(Application.ds(), "rep.writer.err", reportName, msg);

            AbstractApplication.log(Level.INFO, msg, e);

            if (userInterface != null)
            {
                JOptionPane.showMessageDialog(getFrame(), msg, Message
                        .Arg(Application.ds(), "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } finally
        {
            if (!errorOccured && report != null)
            {
                generateReport(report);
            }
        }
    }

    public void showReportTemplate(ReportTemplate template)
    {
        userInterface.ShowReportTemplateDialog(template);
    }



    @Override
    public void updateScheduleStatus(final int step1TaskId, final int step2TaskId)
    {
        DatabaseTask task = new DatabaseTask()
        {

            @Override
            public void execute() throws SQLite.Exception
            {
                String sql[] = SqlStatements.deleteTimeRangeRecords(step1TaskId, step2TaskId);

                for(int index = 0; index < sql.length; index++)
                   executeSql(sql[index]);

            }
        };

        updateDatabaseRetrying(task);

    }

    @Override
    public void setProjectField(final String field)
    {
        openProjectFull(field, false, false, false, false, false, true);
    }

    @Override
    public void setReportState(final int step1TaskId, final int step2TaskId)
    {
        final DatabaseTask task = new DatabaseTask(){

            @Override
            public void execute() throws SQLite.Exception
            {
                executeSql(SqlStatements.deleteUpdateHistoryRange(step1TaskId, step2TaskId));
            }

        };

        execute(getStorage().getDatabase(), task);
    }


    @Override
    public void applyUserSettings(DbObservable sourceDb, final int step1TaskId, final int step2TaskId)
    {

        DatabaseTask task = new DatabaseTask(){

            @Override
            public void execute() throws SQLite.Exception
            {
                String sql[];

                executeSql("begin; ");

                sql = SqlStatements.deleteTimeRangeRecords(
                        step1TaskId, step2TaskId);
                for (int index = 0; index < sql.length; index++)
                    executeSql(sql[index]);

                executeSql("commit; ");
            }
        };

        AbstractProject.updateDatabaseWithSettings(sourceDb, null, task);

    }

    /**
     * Creates the filter helper of this project.
     */
    private void initHelper()
    {
        filterTask = new URLAliasManager(this);
    }



    /**
     * Sets the final status for an update process and notifies the
     * listeners that the update dates changed.
     * @param step1TaskId step1
     * @param step2TaskId step2
     */
    @Override
    public void setStatus(final int step1TaskId, final int step2TaskId)
    {
        clearStep1Cache();
        clearStep2Cache();
        loadBacklinkDates(true);

            if (getStorage().isLastFullUpdateInRange(step1TaskId, step2TaskId))
               updateCurrentDate();


        DatabaseChangeInfo info = new DatabaseChangeInfo(
                           DatabaseChangeInfo.kSearchEngineLinksDatesChanged |
                           DatabaseChangeInfo.kLinkDatesChanged|
                           DatabaseChangeInfo.kBackLinksComparisonDatesChanged);
        notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(),
                                                       info));


    }



    /**
     * Sets the last full update date to the first enabled available date,
     * or to -1 if there is none.
     */
    void updateCurrentDate()
    {
        loadStep2UpdateDates(false);

        if (availableDates == null || availableDates.size() == 0)
            getStorage().setLastFullUpdateDate(-1);
        else
        {
            boolean processed = false;
            for (int index = 0; index < availableDates.size(); index++)
            {
                DataRangeFilter filter = (DataRangeFilter)availableDates.get(index);
                if (!filter.isDisabled())
                {
                    getStorage().setLastFullUpdateDate(filter.getDay().GetJulianDay());
                    processed = true;
                    break;
                }
            }
            if (!processed)
                getStorage().setLastFullUpdateDate(-1);
        }
    }

    /**
     * Reloads the dates and notifies the listeners when the step 2 job is present.
     */
    private void refreshIfReady()
    {
        if (currentJob != null && isTodayExcluded())
        {
            clearStep2Cache();
            loadBacklinkDates(true);
            notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), currentJob.getChangeEvent()));
        }
    }


    public void assignToCategory(Vector ids, ReferrerCategory crtCategory)
    {
        getStorage().assignUrlCategories(ids, crtCategory.GetId());
    }

    public void removeFromCategory(Vector ids, ReferrerCategory crtCategory)
    {
        getStorage().assignCategories(ids, crtCategory.GetId());
    }


    @Override
    protected AbstractReportTemplate newReportSettings()
    {
        return new ReportTemplate();
    }

    @Override
    public void onDatabaseClose()
    {
        releaseResources();
    }

    public boolean isBusy()
    {
        return busy;
    }

    public void setBusy()
    {
        busy = true;
    }

    public void clearBusy()
    {
        busy = false;
    }

    public boolean isFeatureAvailable()
    {
        return projectManager.isIdle();
    }

    public static boolean isTrial()
    {
        return updateRunning;
    }

    @Override
    public Object getProjectData()
    {
        Object args[] = new Object[3];

        args[0] = Message.Arg(Application.ds(), "feature.notavail.text1", LicenseManager.getEdition());
        args[1] = Message.Arg(Application.ds(), "feature.notavail.text2");

        JLabel webLink = new JLabel("http://www.vendor.example/upgrade.html");
        webLink.addMouseListener(new LinkLabelListener(webLink, Application.GetBrowserOpener()));
        args[2] = webLink;

        return args;
    }

    public void openReport(AbstractReportTemplate reportTemplate)
    {
        reportTemplate.setInteractive(true);
        reportTemplate = ReportRenderer.previewCopy((ReportTemplate)reportTemplate);
        runReport(reportTemplate, false);
    }



    public boolean canEdit()
    {
        return !updateRunning && !updateRunning2 && (!AbstractApplication.GetApplicationStorage().isStored(getProjectName()));
    }

    public void saveRecords(Vector dataChanges)
    {
        storage.saveReferrerCategories(dataChanges);
    }


    public void updateContactInfo(ArrayList referrers, IDResultSet selectedSet)
    {
        userInterface.UpdateContactInfo(referrers, selectedSet);
    }


    public void setContactStatus(ArrayList referrers, IDResultSet selectedSet, int newContactStatus)
    {
        userInterface.SetContactStatus(referrers, selectedSet, newContactStatus);
    }

    public void showNewPreferences()
    {
        if (userInterface != null)
            userInterface.DisplayNewPreferences(1);
    }

    public void showContactEmailPrefs()
    {
        if (userInterface != null)
            userInterface.DisplayContactEmailPrefs();
    }



    /**
     * Retrieves the update dates recorded before the last step 1 update
     * of the given project.
     *
     * @param projectName the project whose last step 1 date is used
     * @param settings provides the database access
     */
    public static Vector readBackupDates(String projectName, ProjectSettings3 settings)
    {
        int julianDay = Application.GetMaxStep1UpdateDate(projectName);

        ProjectDbWaiter waiter = settings.getDbWaiter();

        final String getBacklinksSql = SqlStatements.selectUpdateHistoryBeforeDate(
                2, julianDay);

        final String getSeLinksSql = SqlStatements.selectUpdateHistoryBeforeDate(
                8, julianDay);

        final ResultSet results = new ResultSet();

        ProjectDbReaderTask dateReader = new ProjectDbReaderTask()
        {
            @Override
            public void runQuery() throws SQLite.Exception
            {
                queryInto(getBacklinksSql, results);
                queryInto(getSeLinksSql, results);
            }

            @Override
            public String getReaderName()
            {
                return "BackupDatesReader.External";
            }

        };

        readProjectData(waiter, dateReader);

        Vector backupDates = new Vector();

        Vector rows = results.GetRows();
        for (int index = 0; index < rows.size(); index++)
        {
            String[] row = (String []) rows.elementAt(index);
            if (row != null && row.length > 0)
                backupDates.add(new DataRangeFilter(row[0], row[1]));
        }

        return backupDates;
    }

	/**
	 * Calculates the earliest available day in the updates
	 * history ( as julian day)
	 * @return Julian day for the first valid analysis
	 */
	public int getMinJulianDay()
	{
        if (step1Reader == null)
            step1Reader = new Step1DatesReader();

        readDatabasesRetry(step1Reader);

        Vector dates = step1Reader.getStep1Dates();

        if (step2Reader == null)
            step2Reader = new Step2DatesReader();

        readDatabasesRetry(step2Reader);

        Vector dates2 = step2Reader.getStep2Dates();

        //minim
        int day1 = 0;
        int day2 = 0;

        day1 = getJulianDay(dates, dates.size() - 1);
        day2 = getJulianDay(dates2, dates2.size() - 1);

        // An empty list contributes 0 and is left out, so the other list's day wins; today is
        // returned only when both lists give 0.
        int minDay = day1 == 0 ? day2 : (day2 == 0 ? day1 : Math.min(day1, day2));

        //do not return 0
        if (minDay == 0)
            return new JulianDay().GetJulianDay();

        return minDay;
	}

	/**
	 * Calculates the maximum of the date ranges for step1 and step2.
	 *
     * @return Julian day of the most recent date available
	 */
    public int getMaxJulianDay()
    {
        if (step1Reader == null)
             step1Reader = new Step1DatesReader();

         readDatabasesRetry(step1Reader);

         Vector dates = step1Reader.getStep1Dates();

         if (step2Reader == null)
             step2Reader = new Step2DatesReader();

         readDatabasesRetry(step2Reader);

         Vector dates2 = step2Reader.getStep2Dates();

         //maxim
         int day1 = 0;
         int day2 = 0;

         day1 = getJulianDay(dates, 0);
         day2 = getJulianDay(dates2, 0);


         int maxDay = Math.max(day1, day2);

         //do not return 0
         if (maxDay == 0)
             return new JulianDay().GetJulianDay();

         return maxDay;
    }

	private int getJulianDay(AbstractList list, int index)
	{
	    if (list != null && index >= 0 && index < list.size())
	        return ((DataRangeFilter)(list.get(index))).getDay().GetJulianDay();
        return 0;
	}
    private com.evdevel.data.DataRangeFilter dateRangeFilter = new com.evdevel.data.DataRangeFilter(-1, false);
    private boolean settingsActionShown = false;
    public static final int BATCH_SIZE = 30; // End class ProjectLoadReader

    /**
     * Reads the current project through a cast to Project, so it only works while that project is
     * a Project. When the template is not saved templetized, or the project path already ends in
     * its file name (an empty name too), the project path is returned unchanged.
     */
    public static String buildOutputPath(AbstractReportTemplate template) {
        String processedOutputPath = ((Project)currentProject).getProjectPath();
        StringBuffer filePath = new StringBuffer();
        if ( template.isSaveTempletized() ) {
            final int indexOf = processedOutputPath.lastIndexOf( File.separator );
            final String filename = template.getCustomFileName();
            if ( !processedOutputPath.endsWith( filename ) ) {
                if( indexOf == processedOutputPath.length() -1 ) {
                    filePath.append( processedOutputPath );
                    filePath.append( filename );
                } else {
                    filePath.append( processedOutputPath );
                    filePath.append( File.separator );
                    filePath.append( filename );
                }
            } else {
                filePath.append( processedOutputPath );
            }
        } else {
            filePath.append( processedOutputPath );
        }
        return filePath.toString();
    }

    public void refresh() {
        clearTargetUrls();
    }

    private void showAssistantAfterUpdate() {
        if (!Application.ShowUI() ||
                updateRunning)
            return;

        if (assistantShown)
            return;


        if (!Application.GetStorage().getBoolean(showAssistantOnUpdateEndKey, true)) {
            return;
        }

        userInterface.ShowAssistant();
    }

    private void showAssistantAfterLoad() {
        if (!Application.ShowUI() ||
                updateRunning ||
                updateRunning2)
            return;

        if (!Application.GetStorage().getBoolean("ShowAssistantOnProjectLoad", true)) {
            return;
        }

        userInterface.ShowAssistant();
    }

    private void checkFeaturesVersion() {
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        String version = prefs.get(featuresVersionKey, "");

        if (!version.equals(Application.GetInstance().GetVersion())) {
            prefs.put(featuresVersionKey, Application.GetInstance().GetVersion());
            userInterface.showFeatures();
        }
    }

    /** The first quick action of the backlinks report's items: adding referrers. */
    public ProgressTracker getQuickAction() {
        return getAddReferrersAction();
    }
    public ProgressTracker getAddReferrersAction() {
        return userInterface.GetAddReferrers();
    }
    public ProgressTracker getAnalyzeLinksEvolutionAction() {
        return userInterface.GetAnalyzeLinksEvolution();
    }
    public ProgressTracker getAnalyzeLinkTextsAction() {
        return userInterface.GetAnalyzeLinkTexts();
    }
    public ProgressTracker getCompareLinkPopularityAction() {
        return userInterface.GetCompareLinkPopularity();
    }
    public ProgressTracker getFindLinkPartnersAction() {
        return userInterface.GetFindLinkParteners();
    }
    public ProgressTracker getGenerateLinkPagesAction() {
        return userInterface.GetGenerateLinkPages();
    }
    public ProgressTracker getGenerateMultipleReportsAction() {
        return userInterface.GetGenerateMultipleReports();
    }
    public ProgressTracker getLinkCategoriesAction() {
        return userInterface.GetLinkCategories();
    }
    public ProgressTracker getLinkPageLayoutAction() {
        return userInterface.GetLinkPageLayout();
    }
    public ProgressTracker getNewReportAction() {
        return userInterface.GetNewReport();
    }
    public ProgressTracker getNewSchedulerAction() {
        return userInterface.GetNewScheduler();
    }
    public ProgressTracker getProjectSettingsAction() {
        return userInterface.GetProjectSettings();
    }
    public ProgressTracker getSendLinkExchangeAction() {
        return userInterface.GetSendLinkExchange();
    }
    public ProgressTracker getShowHelpAction() {
        return userInterface.GetShowHelp();
    }
    public ProgressTracker getUpdateMultipleProjectsAction() {
        return userInterface.GetUpdateMultipleProjects();
    }
    public ProgressTracker getUpdateProjectAction() {
        return userInterface.GetUpdateProject();
    }
    public ProgressTracker getViewMyLinksAction() {
        return userInterface.GetViewMyLinksAction();
    }
    public ProgressTracker getViewSearchEngineStatsAction() {
        return userInterface.GetViewSearchEngineStats();
    }

    public JButton getContextHelpButton() {
        return userInterface.GetContextHelpButton();
    }

    public UpdateTask getUpdateTask() {
        if (statusListener == null) {
            statusListener = new UpdateTask() {
                public void execute() {
                    userInterface.StartUpdate();
                }

                public String getDescription() {
                    return UserInterface.getMessage("upd.project.desc");
                }
            };
        }
        return statusListener;
    }

    public EmailAccount[] getProjectEmails() {
        return com.evdevel.linkmanager.ui.wizard.project.ProjectEmails.getSenders(this);
    }

    public void openActionWizard(Vector selectedReferrers, LinkCategoryItemResultSet allItems,
            Set selectedCategories, HashtableResultSet categoryList) {
        com.evdevel.linkmanager.ui.actions.FilterActionWizard wizard = new com.evdevel.linkmanager.ui.actions.FilterActionWizard(this, selectedReferrers, allItems, selectedCategories, categoryList);
        StepByStepWizard stepper = new StepByStepWizard(new com.evdevel.ui.wizard.WizardPage[] { wizard }, null,
                                                        450, 400, UserInterface.GetFrame(), UserInterface.getMessage("refs.actions"),
                                                        UserInterface.getHelpDialog(), false, true, false, "FilterActionWizard.ShowContextHelp");
        try {
            stepper.showWizard();
        } catch (Exception ignored) {

        }
    }

    public void applyReferrerAction(Vector referrers, int linkAction, ReferrerCategory category, LinkCategory linkCategory) {
        if (referrers == null ||
                referrers.size() == 0) {
            return;
        }
        switch (linkAction) {
            case -1:
                return;
            case 0: {
                HashSet selectedReferrers = new HashSet();

                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    selectedReferrers.add(referrer.GetID());

                }
                startUpdate(selectedReferrers, new ViewFlags(false, true, false, true, false, false),
                        new com.evdevel.linkmanager.ui.SearchOptions(false, true, true), true, false);
                break;
            }
            case 1: {
                HashSet selectedReferrers = new HashSet();

                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    selectedReferrers.add(referrer.GetID());

                }
                ViewFlags viewFlags = new ViewFlags(false, true, false, true, false, false);

                com.evdevel.linkmanager.ui.SearchOptions searchOpts = new com.evdevel.linkmanager.ui.SearchOptions();
                searchOpts.setFollowLinks(true);
                searchOpts.setMatchCase(false);
                startUpdate(selectedReferrers, viewFlags , searchOpts, true, true);
                break;
            }
            case 2: {
                Vector rIds = new Vector();
                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    rIds.add(referrer.GetID());
                }
                applyDomainFilter(rIds, true);
                break;
            }
            case 3: {
                if (category == null)
                    return;
                Vector rIds = new Vector();
                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    rIds.add(referrer.GetID());
                }
                assignToCategory(rIds, category);

                break;
            }
            case 4: {
                if (linkCategory == null) {
                    return;
                }
                ArrayList list = new ArrayList();
                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    list.add(referrer.GetReferrerURLInfo());
                }
                getStorage().addLinkCategoryItems(list, linkCategory.GetID());
                break;
            }
            case 5: {
                // each referrer domain is ignored only once
                HashSet processedDomains = new HashSet();
                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    Integer domainID = referrer.GetReferrerURLInfo().GetDomainID();
                    if (processedDomains.add(domainID)) {
                        getStorage().setDomainIgnored(referrer.GetReferrerURLInfo().GetDomainID(), true);
                    }
                }
                getStorage().fireReferrerStatusChanged();
                break;
            }
            default: {
                return;
            }
        }
    }

    public boolean nameExists(String testName) {
        return getStorage().refreshTriggerTemplates(null).NameExists(testName);
    }

    public ArrayList nonNullList(Collection collection) {
        ArrayList list = new ArrayList();
        if (collection == null) {
            return list;
        }

        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            Object currentlyIterated = iterator.next();
            if (currentlyIterated != null) {
                list.add(currentlyIterated);
            }
        }

        return list;
    }

    @Override
    public Website[] getWebsites(CachedDatabaseBase reader) {
        TargetDomainResultSet domains = getStorage().refreshTargetDomains(reader);
        TargetURLResultSet urls = getStorage().refreshTargetUrls(reader);
        Website[] skipped = getStorage().loadWebsites(reader);

        ArrayList list = nonNullList(domains.GetValues());
        Collections.sort(list, new DomainComparator(getProjectSettings().getInt("TargetsSortType", 0)));

        Website[] array = new Website[list.size() + (skipped != null ? skipped.length : 0)];

        for (int i = 0; i < list.size(); i++) {
            TargetDomain domain = (TargetDomain) list.get(i);
            Collection ids = urls.GetURLIDsByDomainID(domain.GetID());
            if (ids != null) {
                ArrayList pathList = new ArrayList();
                for (Iterator it = ids.iterator(); it.hasNext(); ) {
                    Integer urlID = (Integer) it.next();
                    TargetURLPath urlPath = urls.GetURLByURLID(urlID);
                    if (urlPath != null) {
                        pathList.add(new WebsiteURL(urlPath.GetPath(), urlID.intValue()));
                    } else {
                        AbstractApplication.log(
                            Level.INFO,
                            "Null TargetURLPath found for targetDomain '" + domain.GetDomain() + "' and target url path id=" + urlID
                        );
                    }
                }
                Collections.sort(pathList, new StringComparator());
                Website website = new Website(domain.GetDomain(), domain.GetID(), pathList, domain.GetColor(), domain.GetIndex());
                array[i] = website;
            }
        }

        if (skipped != null) {
            for (int i = 0; i < skipped.length; i++) {
                array[list.size() + i] = skipped[i];
            }
        }

        return array;
    }

    @Override
    public Color getColorFor(String keyword, CachedDatabaseBase reader) {
        Color color = null;
        boolean found = false;
        Vector values = getStorage().loadKeywords(reader);
        final String text = keyword.trim().toLowerCase();
        for (Iterator i = values.iterator(); i.hasNext() && !found;) {
            Keyword key = (Keyword) i.next();
            if (Keyword.Matches(text, key)) {
                color = key.GetColor();
                found = true;
            }
        }

        return color;
    }



    public JButton createPickButton() {
        URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png");
        JButton retval = new JButton(new ImageIcon(imageURL));
        retval.setBorder(
                BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2))
        );
        retval.setMargin(AbstractUserInterface.getDefaultInsets());
        retval.setFocusable(false);
        retval.setToolTipText(Message.Arg(Project.messages, "asd.targets"));
        retval.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent e) {
                 userInterface.ShowProjectSettings(0);
             }
        });
        return retval;
    }

    @Override
    public Action getAction(final String aKeyword) {
        Action retval = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Keyword keyword = new Keyword(aKeyword, Color.black, (byte) 0);
                Vector keywords = getStorage().getKeywords();
                if (keywords.contains(keyword)) {
                    JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Project.messages, "keyword.exists", aKeyword), UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                keywords.add(keyword);
                Collections.sort(keywords, StringComparator.getInstance());
                getStorage().saveKeywords(keywords);
                fireDatabaseChangeEvent(new com.evdevel.linkmanager.event.DatabaseChangeInfo(com.evdevel.linkmanager.event.DatabaseChangeInfo.kKeywordsChanged));
            }
        };
        retval.putValue(Action.NAME, UserInterface.getMessage("add.keyword.prj"));
        retval.putValue(Action.SHORT_DESCRIPTION, UserInterface.getMessage("add.keyword.prj"));
        return retval;
    }

    public EmailAccount getPreferencesEmailSettings() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.getMailSettings();
    }

    @Override
    public EmailAccount getDefaultEmailAccount() {
        return EditContactDetails.GetContactEmailSettings();
    }

    @Override
    public EmailAccount[] getEmailAccounts() {
        return getProjectEmails();
    }

    @Override
    public boolean isAutoRetrieveEnabled() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.isCheckForNewEnabled();
    }

    @Override
    public int getRetrieveInterval() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.getCheckMinutes();
    }

    @Override
    public boolean isRetrieveOnStartup() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.isCheckMailAtStartEnabled();
    }

    public void setReportOption(String reportName, int option) {
        Vector panels = getProxyList();
        for (int i = 0; i < panels.size(); i++) {
            com.evdevel.ui.ToolPanelBase panel = (com.evdevel.ui.ToolPanelBase) panels.get(i);
            if (panel instanceof MainReport) {
                MainReport report = (MainReport) panel;
                report.applySearchFilter(reportName, option);
                userInterface.SetSelectedIndex(userInterface.GetIndexForTitle(report.getTitle(), true));
            }
        }
    }

    public String getKeywordsText() {
        Vector keywords = getStorage().getKeywords();
        StringBuffer buff = new StringBuffer();
        for (Iterator i = keywords.iterator(); i.hasNext(); ) {
            Keyword currentlyIterated = (Keyword) i.next();
            buff.append(currentlyIterated.GetKeyword() + "\n");
        }

        return buff.toString();
    }

    public String getReportDefaultName() {
        return com.evdevel.linkmanager.reports.ReportRenderer.csvSeparator();
    }

    @Override
    public AbstractReportTemplate createReportSettings(int format, String rawTemplate, boolean isSaveTemplatized, String outputFilePath) {
        // a global (standard) template is not local to the project
        return new  com.evdevel.linkmanager.reports.ReportTemplate(format, rawTemplate, !isSaveTemplatized, outputFilePath);
    }

    public void onUpdateDone() {
    }

    public void createReportTemplate() {
        userInterface.CreateReportTemplate();
    }

    public HashtableResultSet loadHashResults(CachedDatabaseBase reader) {
        return getStorage().loadBrokenLinks(reader);
    }

    public IDPkSkObjectResultSet queryIdResults(CachedDatabaseBase reader, ArrayList ids, ArrayList domainIds) {
        return getStorage().loadIndexedPages(reader, ids, domainIds);


    }

    public void setRankedReferrers(HashSet referrersIds) {
        getStorage().saveIndexedPagesUpdates(referrersIds);
    }



    @Override
    public boolean isProxyEnabled(boolean displayUI) {
        if (!com.evdevel.linkmanager.LicenseManager.isEnterpriseOrHigher() &&
                AbstractApplication.ShowUI() && displayUI) {
            UserInterface.DisplayFeatureNotAvailableMessage();
        }

        return com.evdevel.linkmanager.LicenseManager.isEnterpriseOrHigher();
    }

    public JButton getSelectAllButton(TreePanel treePanel) {
        return userInterface.GetSelectAllButton(treePanel);
    }

    public int getWorkersPerDomain() {
        if (getStorage().getBoolean("ProjectPreferences.UseMaxWorkersPerDomain", false)) {
            return getStorage().getInt("ProjectPreferences.MaxWorkersPerDomain", 1);
        } else {
            return Application.GetMaxWorkersPerDomain();
        }
    }

    @Override
    public void save() {
        userInterface.ShowProxyManager();
    }

    @Override
    public boolean isDirty() {
        return com.evdevel.linkmanager.LicenseManager.isEnterpriseOrHigher();
    }

    public void addProgressReport() {
        ProgressPanel panel = ProgressPanel.forProject(this);
        userInterface.AddReportToUI(panel);
        panel.startRefreshTask();
    }

    @Override
    public AbstractUserInterface getUserInterface() {
        return userInterface;
    }

    @Override
    public void onSettingChanged(String key, boolean value) {
        if (userInterface != null) {
            userInterface.SetUpdateAvailableUI(key, value);
        }
    }

    public HashSet loadNoRankReferrers() {
        final HashSet ids = new HashSet();
        readDatabasesRetry(new com.evdevel.project.ProjectDbReaderTask() {
            @Override
            public void runQuery() throws SQLite.Exception, ConfigurationException {
                AbstractResultSet rs = new AbstractResultSet() {

                    @Override
                    public void CleanupAll() {
                    }

                    @Override
                    public void ShallowCopy(AbstractResultSet srcRs) {
                    }

                    public void columns(String[] col_names) {
                    }

                    public boolean newrow(String[] values) {
                        ids.add(Integer.valueOf(values[0]));
                        return false;
                    }

                    public void types(String[] types) {
                    }

                };
                String query = SqlStatements.selectUnprocessedURLsWithoutPageRank();
                this.queryInto(query, rs);
            }

            @Override
            public String getReaderName() {
                return "No rank referrers reader";
            }
        });

        return ids;
    }

    public ArrayList loadLinkRankings(int order) {
        if (dataTask == null) {
            dataTask = new ProjectNotesReader();
        }
        dataTask.setQuery(SqlStatements.selectNotesByDate(order));
        readDatabasesRetry(dataTask);
        return dataTask.getNotes();
    }

	public static final int MODE_FIVE = 5;
	
	/**
	 * Loads a list of global notes from the given date.
	 * Replaces the currently loaded global notes.
	 * @param julianDay the julian day date of the notes
	 * @return ArrayList
	 */
	public ArrayList getGlobalNotes(int julianDay) {
		if (reader == null) {
			reader = new GlobalNotesReader();
		}
		reader.setQuery(SqlStatements.selectNotesOnDate(julianDay));
        //load global notes from the storage DB
        readProjectData(Application.GetStorage().getDatabase(), reader);
		return reader.getNotes();
	}
	
	private static class GlobalNotesReader extends ProjectDbReaderTask {
		private ArrayList notes;
		private String query;
	
		GlobalNotesReader() {}
	
		public void setQuery(String query) {
			this.query = query;
			this.notes = null;
            this.notes = new ArrayList();
		}
	
		@Override
		public void runQuery() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			readInto(query, rs);
			fillNotes(rs);
		}
	
		private void fillNotes(ResultSet rset) {
			if (rset == null) {
				return;
			}
            notes.clear();
			String[] values = null;
			for (int i = 0; i < rset.GetRowCount(); i++ ) {
				values = (String[])rset.GetRows().get(i);
				int id = Integer.parseInt(values[0], 10);
				int date = Integer.parseInt(values[1], 10);
				String text = values[2];
				int type = Integer.parseInt(values[3], 10);
				DateNote note = new DateNote(id, date, text, type, 2, true);
				notes.add(note);
			}
		}

		@Override
		public String getReaderName() {
			return "GlobalNoteRecordsReader";
		}
	
		public ArrayList getNotes() {
			return notes;
		}
	}
	
	public ArrayList getProjectNotes() {
	    if (dataTask == null) {
	        dataTask = new ProjectNotesReader();
	    }
	    dataTask.setQuery(SqlStatements.selectNotes());
	    readDatabasesRetry(dataTask);
	    ArrayList notes = new ArrayList();
	    notes.addAll(dataTask.getNotes());
	    //add the global notes
	    notes.addAll(Application.GetStorage().getNotes());
	    return notes;
	}

	public ArrayList readProjectNotes(CachedDatabaseBase database) {
	    ArrayList result = new ArrayList();
	    try {
	        ResultSet rs = new ResultSet();
	        database.executeQuery(SqlStatements.selectNotes(), rs);
	        String[] values = null;
	        for (int i = 0; i < rs.GetRowCount(); i++) {
	        	values = (String[]) rs.GetRows().get(i);
				int id = Integer.parseInt(values[0], 10);
				int date = Integer.parseInt(values[1], 10);
				String text = values[2];
				int type = Integer.parseInt(values[3], 10);
				result.add(new DateNote(id, date, text, type, 2, true));
	        }
	        //add the global notes
		    result.addAll(Application.GetStorage().getNotes());
	    } catch (SQLite.Exception e1) {
	        Application.log(Level.INFO, "Could not read notes", e1);
	    }
	    return result;
	}
	
	private class ProjectNotesReader extends ProjectDbReaderTask {
		private ArrayList notes;
		private String query;
	
		ProjectNotesReader() {}
	
		public void setQuery(String query) {
			this.query = query;
			this.notes = null;
		}
	
		@Override
		public void runQuery() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			executeQuery(query, rs);
			fillNotes(rs);
		}
	
		private void fillNotes(ResultSet rset) {
			if (rset == null) {
				return;
			}
			if (notes == null) {
				notes = new ArrayList();
			}
			String[] values = null;
			for (int i = 0; i < rset.GetRowCount(); i++ ) {
				values = (String[])rset.GetRows().get(i);
				int id = Integer.parseInt(values[0], 10);
				int date = Integer.parseInt(values[1], 10);
				String text = values[2];
				int type = Integer.parseInt(values[3], 10);
				DateNote note = new DateNote(id, date, text, type, 2, false);
				notes.add(note);
			}
		}

		@Override
		public String getReaderName() {
			return "ProjectNoteRecordsReader";
		}
	
		public ArrayList getNotes() {
			return notes;
		}
	}
	
	public void applyNoteUpdates(AbstractList updates) {
	    //create a project updater task with the notes
		DatabaseTask updateTask = getStorage().createNotesUpdater(updates);
		if (updateTask != null) {
			updateDatabaseRetrying(updateTask);
		}
		//create a global notes updater with the notes
		updateTask = getStorage().createGlobalNotesUpdater(updates);
	    //execute the update task
		if (updateTask != null) {
    		updateDatabaseStatic(Application.GetStorage().getDatabase(), updateTask);
    		Application.GetStorage().flushChanges();
		}
	}
	
	public void notifyChanged() {
		fireDatabaseChangeEvent(new DatabaseChangeInfo(DatabaseChangeInfo.kLinkDatesCleared));
	}
	
	public DateNote loadNote(int noteId) {
		if (noteReader == null) {
			noteReader = new NoteRecordReader();
		}
		noteReader.setNoteId(noteId);
		readDatabasesRetry(noteReader);
		return	noteReader.getNote();
	}
	public ByteComparator getNoteComparator() {
		if (byteComparator == null) {
			byteComparator = new ByteComparator();
		}
		return byteComparator;
	}

	class Step3Check extends SuppressibleConfirmation {
	    public boolean blocked = false;
	    
        public Step3Check() {
            super(true,
            "CanStartStep3Message",
            Project.this.getProjectName(),
            new String[] {
                    Message.Arg(Application.getResources(),
                    "step3.nolinkpage"),
                    Message.Arg(Application.getResources(),
                    "step3.nolinkpage1"),
                    Message.Arg(Application.getResources(),
                    "step3.nolinkpage2")
                    });
        }

        public void onCancel() {
        }

        @Override
        protected void onConfirmed() {
            //set the flag to indicate we cannot start the job
            blocked = true;
        }
        
        public boolean canStartStep3() {
            boolean suppressed = isSuppressed();
            show();
            if (!suppressed) {
                return !blocked;                
            } else {
                return true;
            }
        }
	}

    @Override
    public int[] getTemplateIds() {
        int[] reports = {0, 
                         1, 
                         2,
                         };
        return reports;
    }

    @Override
    public Collection getReportsByProject(int reportId) {
        Collection result = new ArrayList();
        switch (reportId) {
        case 0:
            Hashtable sesIds = getSearchEngineIdsByName();
            Set sesSet = sesIds.keySet();
            Iterator sesIterator = sesSet.iterator();
            while(sesIterator.hasNext()) {
                String sesName = (String)sesIterator.next();
                TextInput ti = new TextInput(0, sesName, Color.BLACK);
                result.add(ti);
            }
            break;
        case 1:
            // the cached targets are read again from the project's database first
            readDatabases(new ProjectDbReaderTask() {
                @Override
                public void runQuery() throws SQLite.Exception {
                    getStorage().refreshTargetDomains(this);
                    getStorage().refreshTargetUrls(this);
                }

                @Override
                public String getReaderName() {
                    return "ExportTargetsReader";
                }
            });
            TargetDomainResultSet domains = getStorage().getTargetDomains();
            TargetURLResultSet targetURLs = getStorage().getTargetUrls();
            Set domainNames = domains.GetDomainNames();
            Iterator domNameIterator = domainNames.iterator();
            while (domNameIterator.hasNext()) {
                String domainName = (String)domNameIterator.next();
                TargetDomain targetDomain = domains.GetValueByDomainName(domainName);
                DomainInput di = new DomainInput(domainName, targetDomain.GetColor());
                URLAliasManager aliasMgr = getAliasManager();
                result.add(di);
                Collection targetPaths = targetURLs.GetSecondaryKeys(targetDomain.GetID());
                Iterator iterator = targetPaths.iterator();
                while (iterator.hasNext()) {
                    TargetURLPath tup = (TargetURLPath)iterator.next();
                    di.addPage("/" + tup.GetPath());
                }
                Set aliases = aliasMgr.getDomainAliases(domainName);
                Iterator aliasIter = aliases.iterator();
                while (aliasIter.hasNext()) {
                	di.addAlias(aliasIter.next().toString());
                }
            }
            break;
        case 2:
            Vector keywords = getStorage().getKeywords();
            Iterator kwIter = keywords.iterator();
            while(kwIter.hasNext()) {
                Keyword kword = (Keyword)kwIter.next();
                TextInput ti = new TextInput(2, kword.GetKeyword(), kword.GetColor());
                result.add(ti);
            }
            break;
        default:
            break;
        }
        return result;
    }
    
    /**
     * Returns a Hashtable with all email report settings
     */
    @Override
    public Hashtable getWebsiteMap() {
        Hashtable result = new Hashtable();
        result.put("ProjectEmail.EmailSMTP", 
                getStorage().getPreference("ProjectEmail.EmailSMTP", ""));
        result.put("ProjectEmail.SMTPPort", 
                getStorage().getPreference("ProjectEmail.SMTPPort", ""));
        result.put("ProjectEmail.SMTPSender", 
                getStorage().getPreference("ProjectEmail.SMTPSender", ""));
        result.put("ProjectEmail.UseEmailAuth", 
                getStorage().getPreference("ProjectEmail.UseEmailAuth", ""));
        result.put("ProjectEmail.EmailUser", 
                getStorage().getPreference("ProjectEmail.EmailUser", ""));
        result.put("projectEmail.EmailPassword", 
                getStorage().getPreference("projectEmail.EmailPassword", ""));
        result.put("ProjectEmail.SecurityType", 
                getStorage().getPreference("ProjectEmail.SecurityType", ""));
        result.put("ProjectEmail.UseGlobalEmailForReports", 
                getStorage().getPreference("ProjectEmail.UseGlobalEmailForReports", ""));
        return result;
    }
    
    /** The project's client e-mails (EmailContact), which the XML export writes. */
    @Override
    public Collection getProjects() {
        return getClients().getClientEmails(null);
    }
    
    public void resetProject() {
        //check to see if we have rights to reset project
        if(!AbstractApplication.HasRight(5) ||
           !AbstractApplication.HasRight(6)) {
            UserInterface.showNoRightsWarning();
            return;
        }
        if(hasUnsavedChanges())
            return;
		ProjectOperationFailed error = getProjectError();
        if(error != null && error.GetConnectedClientCount() > 0){
				if(userInterface != null) {
				    String text = 
				        Message.Arg(AbstractApplication.getResources(),
				                    "reset.failed.prj.in.use", 
				                    error.GetConnectedClientsInfo());
					JOptionPane.showMessageDialog(
							UserInterface.GetFrame(),
							text,
		                    Message.Arg(AbstractApplication.getResources(), "error"),
							JOptionPane.ERROR_MESSAGE);
				}
				return;
        }
        PleaseWait waitDialog = new PleaseWait(null, UserInterface.GetFrame(),Message.Arg(Application.getResources(),"reg.send.wait"), false);
        new BackgroundTask() {
        	@Override
        	public void run() {
        		try {
        			Thread.sleep(500L);
        		} catch (InterruptedException e) {}
                updateCurrentDate();
                clearGenerating();
                refreshUI();
                DatabaseTask updater = new DatabaseTask() {
                    @Override
                    public void update() throws SQLite.Exception, 
														ConfigurationException {
                        execute("begin; ");
                        execute(SqlStatements.deleteGatheredReferrerToTargetAll());
                        execute(SqlStatements.deleteGatheredReferrerDomainAll());
                        execute(SqlStatements.deleteGatheredReferrerURLAll());
                        //delete indexer reports
                        execute(SqlStatements.deleteReferrerURLAll());
						execute(SqlStatements.deleteIndexedPagesAll());
						execute(SqlStatements.deleteIndexedPagesDetailsAll());
                        //delete broken links
                        execute(SqlStatements.deleteBrokenLinksAll());
                        execute("commit; ");
                    }
                };
                updateDatabaseRetrying(updater);
                updateScheduleStatus(1, new JulianDay(new Date()).GetJulianDay());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
                        waitDialog.hideDialog(); 
					} });
				setStatus(1, new JulianDay(new Date()).GetJulianDay());
            }
        }.start();
        waitDialog.showDialog(); 
	}

	public void showHelp(final HelpReport pd) {
        uiController.showHelpReport(pd);
	}
	
	/**
	 * Starts the update that the update wizard chose. The flags follow the update options: one the
	 * search engines, two the link check, three the search engine count only, four the page rank,
	 * five the reciprocal links, six the indexed pages. The first chosen step starts, as in the
	 * multiple project update; step one goes on by itself to the later steps the flags name.
	 *
	 * @param engineNames the search engines of step one; null or empty means all of them
	 */
	public static void applyUpdateSettings(Project project, boolean searchEngines, boolean checkLinks,
			boolean pageRank, boolean reciprocal, boolean countOnly, boolean indexedPages, Vector engineNames)
	{
		ViewFlags flags = new ViewFlags(searchEngines, checkLinks, countOnly, pageRank, reciprocal, indexedPages);
		SearchOptions options = new SearchOptions();
		options.setSkipDuplicates(checkLinks || reciprocal || pageRank);
		options.setMatchCase(checkLinks);
		if (searchEngines) {
			project.startUpdateFor(engineNames == null || engineNames.isEmpty() ? null : engineNames, flags, options, false);
		} else if (reciprocal) {
			project.startUpdate(true, flags, options, false);
		} else if (checkLinks || pageRank) {
			project.startUpdate(flags, options);
		}
	}

	public static void runSearch(Project project, boolean singleDate, boolean followLinks, boolean keywordCount,
            boolean perPage, boolean caseSensitive, boolean countLinksOnce, Vector dates) 
    {
        ViewFlags flags = new ViewFlags(singleDate, followLinks, caseSensitive, 
                keywordCount, perPage, countLinksOnce);
        SearchOptions opts = new SearchOptions(false, false, followLinks);
        opts.setSkipDuplicates(followLinks || perPage || keywordCount);
        if (singleDate) {
            project.startUpdateFor(dates, flags, opts, false);
        }

        else if (perPage) {
            project.startUpdate(true, flags, opts, false);
        }
        
        else if (followLinks || keywordCount) {
            project.startUpdate(flags, opts);
        }
    }
	
	public void updateBrokenLinks()
	{
		WebsitesReader wr = new WebsitesReader();
		readDatabases(wr);
		Website[] websites = wr.getWebsites();
		ArrayList urls = new ArrayList();
		for (int i = 0; i < websites.length; i++) {
			if (websites[i] == null) {
				continue;
			}
			ArrayList wurls = websites[i].GetURLs();
			for (int j = 0; j < wurls.size(); j++) {
				WebsiteURL wurl = (WebsiteURL)wurls.get(j);
				String url = websites[i].GetDomain() + "/" + wurl.GetURL();
				try {
					if (url.indexOf("://") == -1 || url.indexOf("://") > 6) {
						url = "http://" + url;
					}
					GatheredProspectURL prospectURL = new GatheredProspectURL(url);
					prospectURL.SetWorkerData(new GatherItem(url, wurl.GetId()));
					urls.add(prospectURL);
				} catch (Throwable t) {
					Application.log(Level.INFO, "Error occured when updating broken links on scheduler", t);
				}
			}
		}
		KeywordWizardListener kwWizardListener = new KeywordWizardListener();
		new AdditionalInfoGatherer(urls, this, kwWizardListener, true, false);
		while (!kwWizardListener.isFinished()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {}
		}
	}	

	@Override
	public boolean saveProjectData(String projectName, Collection constraints,
			Collection targetDomains, Collection keywords, Hashtable websites, 
			Collection notes, boolean overwrite) {
        //try to validate the name
		projectName = validateName(projectName);
        if (projectName == null) {
		    return false;
		}
        Vector vKwHashes = new Vector();
        Iterator legitIter = constraints.iterator();
        TextInput legit = null;
        while (legitIter.hasNext()) {
            legit = (TextInput)legitIter.next();
            vKwHashes.add(Integer.toString(legit.getText().hashCode()));
        }
        Vector vKws = new Vector();

        Iterator keywordIter = keywords.iterator();
        TextInput keyword = null;
        while (keywordIter.hasNext()) {
            keyword = (TextInput)keywordIter.next();
            Keyword kwObj = new Keyword(keyword.getText(),
                                           keyword.getColor(),
                                           (byte)0);
            vKws.add(kwObj);
        }
        Hashtable targetURLs = new Hashtable();
        Hashtable targetAliases = new Hashtable();
        int id = 0;
        Iterator domainIter = targetDomains.iterator();
        DomainInput domain = null;
        while (domainIter.hasNext()) {
            domain = (DomainInput)domainIter.next();
            TargetDomain td = new TargetDomain(domain.getDomain(), domain.getColor(), Integer.valueOf(-1),
				                            	Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain.getDomain())), 
												Integer.valueOf(id++), false, 0,
												null);
            //paths represent ArrayList of string paths
            //create a list of TargetURLs from the path list
            ArrayList paths = domain.getPages();
            Iterator pathIter = paths.iterator();
            HashSet targetPaths = new HashSet();
            TargetURLPath tup = null;
            String path = null;
            while (pathIter.hasNext()) {
                path = (String)pathIter.next();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                tup = new TargetURLPath(path);
                targetPaths.add(tup);
            }
            HashSet aliases = new HashSet();
            if (domain.getAliases() != null) {
            	aliases.addAll(domain.getAliases());
            }
            targetURLs.put(td, targetPaths);
            //put the aliases
            targetAliases.put(td, aliases);
        }
        // the file holds no links; its search engines are stored as a new project stores them
        importProjectData(projectName, targetURLs, targetAliases, new Vector(), vKws, websites, new ArrayList(notes));
        setSavedFilters(vKwHashes);
        return true;
	}
	
    private String validateName(String name) {
		String validated = validateProjectNameInteractive(name);
		if (validated == null) {
			return null;
		}
        //now check the name against the currently available projects list
		ArrayList projects = Application.GetApplicationStorage().getProjectNames();
		if (projects == null) {
		    return null;
		}
		Iterator projectIter = projects.iterator();
		String tempName = null;
		while (projectIter.hasNext()) {
			tempName = (String)projectIter.next();
			if (validated.compareToIgnoreCase(tempName) == 0) {
				JOptionPane.showMessageDialog(
						UserInterface.GetFrame(),
						UserInterface.getMessage("prj.name.exists.choose"),
	                    UserInterface.getMessage("warning"),
						JOptionPane.WARNING_MESSAGE);
				String newName = JOptionPane.showInputDialog(UserInterface.GetFrame(), 
				        UserInterface.getMessage("project.name"));
				return validateName(newName);
			}
		}
		return validated;
	}

    /** The project's storage, which knows how the project's database names its keys. */
    public ProjectStorage getDatabaseHelper() {
        return getProjectStorage();
    }
}
