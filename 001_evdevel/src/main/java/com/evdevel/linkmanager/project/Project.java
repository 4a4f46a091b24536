package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.data.DateRange;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.event.ContactInfoChangedNotifier;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.ui.DomainInfoReport;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.ProjectChooser;
import com.evdevel.linkmanager.ui.ReciprocalLinkManagerReport;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataStore;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.TemplateRegistry;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.StatusListener;
import com.evdevel.util.DomainParser;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Class containing project logic.
 */
public class Project extends AbstractProject implements ProjectEventListener, GatherListener {
    // Listens to the progress of the keyword wizard
    class KeywordWizardListener implements GatherProgressListener {
        /**
         * Set only by FinishAdditional. Progress and table refresh callbacks are ignored, and
         * callers poll isFinished.
         */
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

    
    class WebsitesReader extends ProjectDbReaderTask {
        Website[] websites;
        
        public Website[] getWebsites() {
            return websites;
        }
        
        @Override
        public void runQuery() throws SQLite.Exception, ConfigurationException {
            // The result stays null until runQuery has run.
            websites = Project.this.getWebsites((CachedDatabaseBase) this);
        }

        @Override
        public String getReaderName() {
            return "Websites Reader";
        }
    }    

    // keys of the stored project settings
    private static final String lastSelectedTargetUrlKey = "LastSelectedTargetURL";
    private static final String lastSelectedSecondaryTargetUrlKey = "LastSelectedSecondaryTargetURL";
    private static final String LAST_SELECTED_REFERRER_URL_KEY = "LastSelectedReferrerURL";
    private static final String LAST_SEARCH_ENGINE_KEY = "LastSelectedSearchEngine";  

    private static final String SEPARATOR = ";";
    private final static String reportTemplatesCreatedKey = "ReportTemplatesCreated";
    private final static int INITIAL_VIEW = 1;
    
    private DomainParser[] filters;
    private DomainParser[] filterColumns;
    private DomainParser[] groupColumns;
    private java.lang.String[] reportNames;

	private DateRange primaryFilter = new DateRange(-1, false);
	private DateRange allTime = new DateRange(-1, false);
	private DateRange secondaryFilter = new DateRange(-1, false);
	private DateRange compareDate = new DateRange(-1, false);
    
    private StatusListener statusListener;

    private DataGatherer dataGatherer;

    private UserInterface userInterface;
    
    public static boolean autoLoadAssistant = false;    
    
    private boolean assistantShown = false;    
    
    private boolean getProjectSettingsAction = false;

    private boolean busy = false;

    private String pendingSelection = null; 

    private int searchDepth;

    private int indexedSearchDepth;
    
    private Step1Updater activeTask;

    private Step2Updater currentJob;

    private Step3OutboundLinksUpdater dataSource;
    
    private Step3Updater helper;

    private boolean updateRunning2 = false;    

    private boolean loadComplete = false;
        
    private com.evdevel.resultset.HashtableResultSet resultSet = 
        new com.evdevel.resultset.HashtableResultSet(new int[] {1, -1, 0});

    private LinkResultSet linkResults = new LinkResultSet( new int[] {0, -1, 1, 2, 3, 4} );    
    
    private LinkResultSet backlinksResults = new LinkResultSet(new int[] {0, -1, 1, 2, 3, 4});

    private LinkResultSet firstPeriodExtras = new LinkResultSet(new int[] {0, -1, 1, 2, 3, 4});

    private LinkResultSet linkResultsCopy = new LinkResultSet( new int[] {0, -1, 1, 2, 3, 4} );

    private LinkMerger backlinkCollector;   

    private Vector savedFilters;    

    private Vector cachedBacklinks;    
    
    private Vector availableDates;    

    private TemplateRegistry templateRegistry;
    
    private URLAliasManager filterTask;    

    private ReferrersReport reportPanel;

    private DomainInfoReport reportView;

    private ReciprocalLinkManagerReport reciprocalReport;

    private ViewFlags updateOptions = new ViewFlags();

    private SearchOptions updateSettings = new SearchOptions();
    
    private static ContactInfoChangedNotifier eventDispatcher;
    
    private ProjectDatabase databaseInfo; 
    
    private ProjectStorage storage;
    
    private boolean enabled = true;

    private ProjectLoadReader loadReader;
    
    private static final String LAST_DATE_STARTED_KEY = "Last.Date.Started";
    
    private int lastSelectedIndex = -1;
    
    private boolean featuresShown = false;   
        
    boolean pendingRefresh = false;     

    Project.Step1DatesReader step1Reader;

    private Project.Step2DatesReader step2Reader;
    
    private static String featuresVersionKey = "FeaturesShowedOnVersion";
    
    public static final String showAssistantOnUpdateEndKey = "ShowAssistantOnUpdateEnd";
    
    public final static String SHOW_ASSISTANT_ON_LOAD = "ShowAssistantOnProjectLoad";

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
    
    public final static int REPORT_RECIPROCAL = 10; 

    public final static int REFERRER_CATEGORIES_TYPE = 11;

    public final static int ACTION_REFERRER_DOMAIN = 12;
    
    public final static int ACTION_ADD_KEYWORD = 13;

    private ProjectNotesReader dataTask;   

    private GlobalNotesReader reader;       

    private NoteRecordReader noteReader;    

    private ByteComparator byteComparator;
    
    public final static int DEFAULT_STEP = 3;  
    
    public final static int maxReportCount = 50;
    
    public final static int DEFAULT_COUNT = 30;
    
    public void clearProgressOnStart(){
        // Without a UI there is no progress panel, so this does nothing.
        if (!Application.ShowUI()){
            return;
        }
        ProgressPanel current = ProgressPanel.forProject(this);
        current.clearFailedEntries();
    }
    
    public static Project getOrCreate(String project) {              
        return createProject(project, AbstractApplication.ShowUI());
    }
    
    /**
     * The project is a single shared instance. Only the first call creates it, and later calls
     * ignore projectName. Reports are built only on creation and only with a UI.
     */
    static Project createProject(String projectName, boolean ui) {      
        // create the object if not created
        if (instance == null) {                    
            instance = new Project(projectName);   
            if(ui) {
                ((Project)instance).createReports(); 
            }            
        }
        return (Project)instance;
    }

    public static Project getCurrent() {     
        return (Project)instance;
    }    

    @Override
    public AbstractProjectChooserDialog getProjectChooserDialog() {
    	if (projectChooser == null) {
    		this.projectChooser = new ProjectChooser(UserInterface.mainFrame);
    	}
        return projectChooser;
    }
    
    public ProjectStorage getProjectStorage() {
        // The storage state is refreshed on every access. Null is returned while no storage is
        // open.
        if (storage != null) {
            updateStorageState(this.storage.getStorageState());
        }
        return storage;
    }

    @Override
    public DatabaseConnection getDatabaseConnection() {
        return this.databaseInfo;
    }

    @Override
    public ProjectDataStore getDatabase() { 
        // Same refresh as getProjectStorage, exposed through the data store type.
        if (storage != null) {
            updateStorageState(this.storage.getStorageState());
        }
        return storage;
    }

    public URLAliasManager getFilterTask() {
        return this.filterTask;
    }
    
    /**
     * Sets the selected search engines
     * 
     * @param filters a Vector with selected search engines
     */
    public void setSavedFilters(Vector filters) {
        // This always notifies listeners of the change.
        saveFilters(filters, true);
    }    

    /**
     * Replaces the in-memory filter list and persists the search engine ids. The change event
     * fires only when notify is true.
     */
    public void saveFilters(Vector filters, boolean notify) {
        this.savedFilters.clear();       
        this.savedFilters.addAll(filters);

        getProjectStorage().setSearchEngineIds(filters);

        if (notify) {        
            fireEvent(new DatabaseChangedEvent(databaseInfo.getName(), new DatabaseChangeInfo(DatabaseChangeInfo.kSearchEnginesChanged)));        
        }
    }    
    
    /** Sets the new name for current project
     *  @param projectName New name
     *  @param copyRelatedProjects - flag to indicate the renamed related projects
     *  @return true if project is renamed
    */       
    public boolean renameProject(String projectName, boolean copyRelatedProjects) {
        // A case-insensitive match with the current name is refused with a warning, so renaming
        // only to a different capitalisation is not possible here.
        if (this.projectName.equalsIgnoreCase(projectName)) {
            JOptionPane.showMessageDialog(getFrame(),
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "identical.names"), 
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "warning"), 
                    JOptionPane.WARNING_MESSAGE);
            return false; 
        }
        
        @SuppressWarnings("unchecked")
        ArrayList<String> projects = (ArrayList<String>) Application.GetApplicationStorage().getProjectNames(true);        
        // An existing project with the same name, ignoring case, needs explicit confirmation.
        // Cancelling aborts the rename; OK continues with that name.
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

        
        String newName = validateProjectName(projectName);
        if (projectName == null || newName == null) {
            return false;
        }

        // When validation adjusted the name, the whole rename is restarted with the adjusted name,
        // so the identical-name and existing-name checks run again for it.
        if (!newName.equalsIgnoreCase(projectName)) {
            return renameProject(newName, copyRelatedProjects);
        }
        
        // With related projects copied, dependentProjects holds the sorted report templates.
        // Otherwise it is cleared and the project entry is updated to the new name before the
        // rename.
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
        refreshUI();
               
        // Both the connection and the storage are closed before the rename is requested. Every
        // failure path below reopens them under the old name.
        databaseInfo.close();
        storage.close();
        
        RenameProjectStatus status =  
            Application.GetApplicationStorage().renameProject(getProjectName2(), newName,
                    copyRelatedProjects);
        if (status != null && status.IsSuccess()) {
            // store the project info under the new name
            if (!copyRelatedProjects) {
               // Only when related projects are not copied is the project info re-saved under the
               // new name. The existing project id is kept either way, so entries keyed by id stay
               // attached.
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
            // Storage is reloaded before reopening, so the project opens under the new name.
            Application.GetStorage().reload(null, true);
            // reopen project
            openProject(projectName, true, copyRelatedProjects);
        }
        else if (status != null) {
            String t = status.GetConnectedClientsInfo();
            if (t != null) {
                JOptionPane.showMessageDialog(getFrame(),
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(),
                           "rename.failed.prj.in.use", getProjectName2(), t),
                        com.evdevel.util.Message.Arg(Application.getResourceBundle(), "error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            else {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), 
                       status.GetErrorMessage(),
                       com.evdevel.util.Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
                       JOptionPane.WARNING_MESSAGE);
            }
            // reopen old project
            try {
                // A reopen failure is only logged. The method still returns false, and the project
                // may be left without an open connection.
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
        // Update dates kept under the old name are reassigned to the new one, passing whether the
        // source was deleted.
        Application.ReassignMaxUpdateDates(this.projectName, newName, status.IsSrcDeleted());     
       
        return true;
    }      
    
    /** Get the report templates that are shown in the ui
     * 
     * @return ArrayList with report templates
     */            
    public ArrayList getUITemplates() {
        return templateRegistry.getVisibleTemplates();
    }
    
    /** Get all the report templates sorted in the order as they should be 
     * displayed in the ui
     * 
     * @return ArrayList with all report templates, visible and hidden
     */
    @Override
    public ArrayList getSortedTemplates() {
        return templateRegistry.getSortedTemplates();
    }
    
    public void updateProgressPercent(int percent) {
         userInterface.SetUpdatePercent(percent);
    }
    /**
     * Delete the project including the project database and folder containing the project structure
     */
    public boolean deleteProject() {
        int selectedOption = 
            JOptionPane.showConfirmDialog(getFrame(), 
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "delete.confirm", 
                            getProjectName2()), 
                    com.evdevel.util.Message.Arg(Application.getResourceBundle(), "warning"),
                    JOptionPane.OK_CANCEL_OPTION);
        
        // Anything but OK leaves the project untouched and open.
        if (selectedOption != JOptionPane.OK_OPTION) return false;
        
        // The connection and the storage are released before the files are deleted. If deletion
        // fails, both are reopened below.
        databaseInfo.close();
        storage.close();
        
        DeleteProjectStatus delStatus = AbstractProject.deleteProjectFiles(getProjectName2(), Application.GetApplicationStorage());
        // Deletion counts as done when either the database or the project directory was removed.
        boolean deleted = delStatus != null && 
           (delStatus.IsProjectDbDeleted() || delStatus.IsProjectDirDeleted());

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
            return true;
        }
              
        // step: delete the information about the project from user settings database
        updateProjectEntry(getProjectId(), null, Application.GetApplicationStorage());
        
        // delete project info
        Application.GetApplicationStorage().deleteProjectInfo(projectId);

        Application.DeleteMaxUpdateDates(projectName);
        
        ArrayList projects = Application.GetApplicationStorage().getProjectList();

        // With no project left, the new project wizard is offered. If the list is still empty
        // afterwards, an error is shown and the application quits.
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
        // firstStart is passed to the load and then cleared, so only the first website added after
        // start gets that treatment.
        loadProject(name, ApplicationOption.firstStart, false, false, calculateSearchEngines, true, false);
        if (ApplicationOption.firstStart) {
            ApplicationOption.firstStart = false;
        }
        
        String url = targetUrl;
        
        if(url.indexOf("://") == -1)
            url = "http://" + url;
        
        
        String domain = WebUtils.GetDomain(url);
        TargetDomain temp = new TargetDomain(domain,Color.BLACK,Integer.valueOf(-1),
        								 Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor(domain)), Integer.valueOf(0), false,0,null);
        TargetURLPath tp = new TargetURLPath(WebUtils.GetLinkWithoutDomain(url, temp.GetDomain()));
        
        // The domain root (empty path) is added before the alias is saved. The specific path is
        // added after.
        addTargetUrl(temp, new TargetURLPath(""));
        
        // add alias to project storage
        String alias = WebUtils.GetDomainAlias(temp.GetDomain());                      
        HashMap map = new HashMap();
        Vector v = new Vector();
        v.add(alias);
        map.put(temp.GetDomain(), v);
        getProjectStorage().saveDomainAliases(map);
            
        addTargetUrl(temp, tp);
        
        allocateTargetUrls(1);
            
        selectTargetUrl(tp.GetPath(), temp.GetDomain(), 0);
                    
        setSavedFilters(searchEngines);

        if (useGlobalSettings) {                
            getProjectStorage().setPreference("ProjectPreferences.UseGlobal", false);
            getProjectStorage().setPreference("ProjectPreferences.GoAllTheWay", true);
        }
         
        // get the keywords from site meta
        try {
            // The page is read with a fixed browser user agent. Any failure from here to the end
            // of the try block is caught below and only logged.
            BufferedReader reader = HttpUtils.openReader(new URL(WebUtils.GetConnectURL(url)), 30000, 1,
                    "UTF-8", Application.GetDefaultProxySettings(), "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
            
            StringBuffer contentBuff = new StringBuffer();                
            String line = null;
            // The whole page is buffered, one newline per line read, so the title pattern can
            // match across lines.
            while ((line = reader.readLine()) != null) {
                contentBuff.append(line).append("\n");                     
            }
            reader.close();           

            Vector<Keyword> keywords = new Vector<Keyword>();
            String k = WebUtils.GetMeta("keywords", contentBuff.toString());
                    
            // Meta keywords are split on commas and trimmed. Duplicates are skipped using Keyword
            // equality.
            if (k != null && k.trim().length() > 0) {                        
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
                  StringTokenizer st = new StringTokenizer(t, ",-");
                  while (st.hasMoreTokens()) {
                     Keyword keyword = new Keyword(st.nextToken().trim(), Color.BLACK, (byte)0);
                     if (!keywords.contains(keyword)) {
                        keywords.add(keyword);
                     }                                         
                  }
               }
            }                  

            // Storage is only touched when at least one keyword was found.
            if (keywords.size() > 0) {                
                getProjectStorage().addKeywords(keywords);                           
            }
                    
       }
       catch(Throwable throwable)
       {
          Application.log(Level.INFO, "Unable to retrieve keywords from URL " + url);
       }                                                                                                                                     
            
       if (confirmUpdate()) {
           startUpdate(new ViewFlags(true, true, false, false, true, true), 
                   new SearchOptions(true, false, true), false);
       }
        
       // The project is reloaded whether or not the update was started.
       reloadProject();       
    }

    private boolean confirmUpdate() {
        // YES_OPTION and OK_OPTION share the value 0, so answering Yes counts as confirmation.
        return JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), AbstractUserInterface.getString("prj.confirm.update"),
                AbstractUserInterface.getString("information"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION;
    }
    
    public void importProjectInBackground(final String pName, final Hashtable targetDomains, final Hashtable targetUrls, final Vector trackedEngines,
                                 final Vector filters, final Hashtable displayColumns, final ArrayList templates) {
        
        // Import runs on a background task, and this method returns immediately. The parameters
        // are final so the anonymous task can capture them.
        BackgroundTask task = new BackgroundTask() {            
            @Override
            public void run() {
                Project.this.importProjectData(pName, targetDomains, targetUrls, trackedEngines, filters, displayColumns, templates);                               
            }            
        };

        task.start();
    }    
    
    /**
     * Orders DateNote objects by level, ascending. Equal levels compare as 0, so a stable sort
     * keeps their existing order.
     */
    public class ByteComparator implements Comparator {

        public int compare(Object o1, Object o2) {      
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
    
    private class NoteRecordReader extends ProjectDbReaderTask {
        private int noteId;
        private DateNote note;
        
        NoteRecordReader() {                                    
        }
        
        /**
         * Resetting the note keeps a result from an earlier id from being returned if the next
         * query finds nothing.
         */
        void setNoteId(int noteId) {
            this.noteId = noteId;
            this.note = null;
        }
        
        @Override
        public void runQuery() throws SQLite.Exception {                    
            ResultSet rs = new ResultSet();
            executeQuery(SqlStatements.selectNoteById(noteId), rs);                    
            // When no row matches, note stays null.
            if (rs.GetRows().size() <= 0) {
            return;
            }
            String[] rec = (String[])rs.GetRows().get(0);
            // Columns are usage mode, text and importance. Both numbers are parsed in base 10, and
            // a non-numeric value throws NumberFormatException.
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
        private Vector dates;
        
        public Vector getStep2Dates() {
            return this.dates;
        }
                
        @Override
        public void runQuery() throws SQLite.Exception {
            // Reset first so a query that throws leaves null rather than the previous result.
            dates = null;
            
            dates = getStep2UpdateDates(false, this);
            
            // An empty or null result triggers a second read with the flag set.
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
		private Vector step1Dates;

		public Vector getStep1Dates() {
			return step1Dates;
		}

		@Override
		public void runQuery() throws SQLite.Exception {
			// Reset first so a query that throws leaves null rather than the previous result.
			step1Dates = null;

			step1Dates = getStep1UpdateDates(false, this);

			// An empty or null result triggers a second read with the flag set.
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
        ConfigurationException loadError;
       
        @Override
        public void runQuery() throws SQLite.Exception {
            // runQuery can only throw SQLite.Exception, so a ConfigurationException is kept here
            // for the caller to read through getLoadError. It is cleared at the start of each run.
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
        private JPopupMenu popupMenu;
        private boolean popupTriggerOnly;
        
        
        /**
         * The menu is built once from createPopupActions. Later changes to those actions do not
         * rebuild it.
         */
        public PopupMouseListener(boolean popupTriggerOnly) {
            super();
            this.popupMenu = new JPopupMenu();
            this.popupTriggerOnly = popupTriggerOnly;
            
            AbstractAction[] actions = Project.this.createPopupActions();
            for (int i = 0; i < actions.length; ++i) {
                this.popupMenu.add(actions[i]);
            }
        }
                
        /**
         * Both press and release are handled because the Swing popup trigger fires on press on
         * some platforms and on release on others.
         */
        @Override
        public void mousePressed(MouseEvent e) { 
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            // With popupTriggerOnly false, the menu opens on every press and release, at the mouse
            // position on the clicked component.
            if (this.popupTriggerOnly && !e.isPopupTrigger()) return;
            
            popupMenu.show((Component)e.getSource(), e.getPoint().x, e.getPoint().y); 
        }
    }   
    
}
