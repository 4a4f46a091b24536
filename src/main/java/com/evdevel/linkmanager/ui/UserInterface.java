/*
 * Builds and drives the main window of a link-management desktop application: project selection,
 * report tabs, menus, toolbars, status bar and the many dialogs and wizards reached from them. The
 * class is a singleton: getInstance creates it, CreateUserInterface assembles the frame, and
 * ShowMainFrame sizes, titles and shows it. Report panels live twice, as tabs in reportTabs and as
 * entries in reportList, and several methods use a tab index directly as a reportList index, so
 * both must stay in the same order. Most actions first check the license edition, the user's
 * rights and whether an update is running before opening anything. Window geometry, dividers,
 * layout and options are written back to application storage by saveSettingsOnClose when
 * QuitApplication exits. Multi-project updates are run by MultipleUpdateRunner, which moves to the
 * next project only after both update steps have reported back.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.ProjectList;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.MultiProjectUpdate;
import com.evdevel.db.ProjectUpdate;
import com.evdevel.db.UpdateStatus;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteAnalysisWindow;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.TriggerTemplateResultSet;
import com.evdevel.linkmanager.emailtemplates.EditContactDetails;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.prefs.EmailPreferences;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.prefs.ReportPrefsPanel;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.actions.TriggerActionManager;
import com.evdevel.linkmanager.ui.category.CategoryManager;
import com.evdevel.linkmanager.ui.features.FeaturesModel;
import com.evdevel.linkmanager.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.linkmanager.ui.sitecrawler.SiteCrawler;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.ui.wizard.gmapimporter.GoogleMapsWebpagesImportWizard;
import com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageWizard;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.linkmanager.ui.wizard.report.ReportTemplateStartWizard;
import com.evdevel.linkmanager.ui.wizard.update.UpdateWizard;
import com.evdevel.linkmanager.ui.wizard.webpageanalyzer.WebpageAnalyzer;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.projectimportexport.XMLImport;
import com.evdevel.projectimportexport.XmlProjectExporter;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.registration.RegisterFreeLicense;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.FtpSettingsPanel;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.MultipleProjectUpdateDialog;
import com.evdevel.ui.ParentWindow;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.QuickLaunchDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.SystemPreferencesDialog;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.Layout;
import com.evdevel.ui.layout.LayoutManager;
import com.evdevel.ui.profiles.AccessGroupManager;
import com.evdevel.ui.proxies.ProxyManager;
import com.evdevel.ui.proxies.ProxyPreferences;
import com.evdevel.ui.proxies.ProxySettings;
import com.evdevel.ui.simplereportwizard.ReportChoice;
import com.evdevel.ui.simplereportwizard.SelectNewReportWizardType;
import com.evdevel.ui.simplereportwizard.SimpleReportDialog;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.DomainParser;
import com.evdevel.util.ErrorDialogHandler;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.PatchInstaller;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.StringComparator2;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UserProfile;
import com.evdevel.util.prefs.PreferencesDialog;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import javax.help.BadIDException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Fields such as mainFrame, instance, settings, appIcon, currentProject, updateButton,
 * updateStatus, helpDialog and quickLaunchDialog are used here without being declared, so they
 * come from AbstractUserInterface or its supertypes. Being the IMacOSXHandlersImpl lets
 * installMacOSHandlers pass this object to the macOS handler class. Being the IContextHelpListener
 * lets the ContextHelpPanel built in initTabPane call back into this window.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

    public static final String supportUrl = "http://www.vendor.example/support.html";

    //indexes
    private static final int INDEX_ZERO = 0;
    private static final int TAB_PROJECTS = 1;
    /**
     * Set once in the static block from the application's bundle. Nearly every label, title and
     * warning in this class is looked up through it with Message.Arg.
     */
    public final static ResourceBundle resourceBundle;
    private static final String WEBSITE_URL = "http://www.ranking.example";
    /**
     * One label instance with two jobs: SetLogHandler hands it to the ErrorDialogHandler, and
     * createStatusBar places the same object in the centre of the status bar.
     */
    private static final JLabel placeholderLabel;

    /**
     * Fallback for the main split divider when storage has no saved value. applyContextHelpLayout
     * also subtracts it when it estimates the context help divider before the window has a width.
     */
    public static int defaultDividerLocation = 250;
    /**
     * Built together with the preferences dialog on its first opening and kept afterwards. After
     * the dialog closes, DisplayPreferences asks it whether OK was pressed and whether the project
     * location or engine options changed.
     */
    private static ApplicationOption applicationOption;
    /**
     * The performance page of the preferences dialog. Later openings reuse it and only switch it
     * to the requested tab.
     */
    private PerformancePrefs preferences;
    /**
     * Proxy page of the preferences dialog. Later openings reload its settings so the page shows
     * the stored values.
     */
    private ProxySettings proxySettings;
    /**
     * Keyword analysis page of the preferences dialog. Its getters feed the fireDatabaseChanged
     * call once the dialog has been closed with OK.
     */
    private static KeywordAnalysisOption keywordAnalysisOption;

    public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

    /**
     * Cache for the panel built by getProjectSelectionPanel. Once it is set, later calls return
     * the same panel and build no second project combo.
     */
    private JPanel contentPanel;

    /**
     * Invariant: entry i belongs to tab i of reportTabs. The tab change listener,
     * SetSelectedIndex, SetReportOutputView and applyLayout all turn a tab index into a reportList
     * index.
     */
    private Vector reportList;      //List with current reports (tabs)
    private JTabbedPane reportTabs;
    private ContextHelpPanel contextHelpPanel;
    private JSplitPane contextHelpSplit;
    private int selectedTabIndex = -1;
    private JMenu helpMenu;
    /**
     * Created lazily by ShowHelpTab. Tab clicks, addReportTab and applyLayout compare panels with
     * it to give the help tab its own icon, tooltip and removal rules.
     */
    HelpReport helpReport;

    public static final int ONE_DAY_PROTECTION_INDEX = 0;
    public static final int ONE_MONTH_PROTECTION_INDEX = 1;
    public static final String ONE_DAY_PROTECTION_KEY = "OneDayProtection";
    public static final String ONE_MONTH_PROTECTION_KEY = "OneMonthProtection";

    /**
     * saveSettingsOnClose, restoreWindowBounds and applyContextHelpLayout write and read these
     * keys as literal strings, so renaming one of these constants alone changes nothing stored.
     */
    private static final String xKey = "X";
    private static final String yKey = "Y";
    private static final String widthKey = "Width";
    private static final String heightKey = "Height";
    private static final String ContextHelpDivider = "ContextHelpDivider";
    private static final String dividerHorizontalKey = "UserInterface.DividerHorizontal";

    /**
     * Key for a Julian day number before which new-version notices are not shown.
     * ShowNewVersionDialog reads and writes the same key as a literal string.
     */
    private final static String NewVersionDateKey = "UserInterface.ShowNewVersionDate";
    private final static String DownloadUrl = "http://www.vendor.example/download.html";
    /**
     * Set in getProjectSelectionPanel. ChangeProjectSelection pauses it while it refills the
     * combo, so the rebuild does not look like a user choosing another project.
     */
    private ItemChangeGuard itemGuard;

    /**
     * Item listener whose events can be suppressed, so that only the events
     * that arrive while it is not suppressed reach onItemChanged.
     */
    abstract class ItemChangeGuard implements ItemListener {

        /**
         * While true, itemStateChanged drops the event. The flag is a plain boolean, not a
         * counter, so one resumeEvents undoes any number of earlier suspendEvents calls.
         */
        private boolean suppressed = false;

        public abstract void onItemChanged(ItemEvent e);

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (suppressed) {
                return;
            }
            onItemChanged(e);
        }

        private void suspendEvents() {
            suppressed = true;
        }

        private void resumeEvents() {
            suppressed = false;
        }
    }

    // Changes the look of a toolbar button while the mouse is over it
    class ButtonHoverListener extends MouseAdapter {

        /**
         * Raises the border only on enabled buttons; the cast expects the listener to be attached
         * to JButtons only.
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            if (button.isEnabled()) {
                setButtonBorder(button, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // The flat border is restored on exit whether or not the button is enabled, so a
            // button disabled while hovered does not stay raised.
            JButton button = (JButton) e.getComponent();
            setButtonBorder(button, true);
        }
    }

    /**
     * Keeps windowBounds equal to the frame's last bounds in the normal state. Resizes and moves
     * while maximized or iconified are ignored, so the remembered size is the restorable one.
     */
    class WindowBoundsTracker extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent e)
        {
            if (mainFrame.getExtendedState() == Frame.NORMAL)
            {
                 // Copies into the existing Rectangle rather than replacing it, unlike
                 // componentMoved which swaps in a new object.
                 e.getComponent().getBounds(windowBounds);
            }
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
            if (mainFrame.getExtendedState() == Frame.NORMAL)
            {
                Rectangle mainWindowBounds = new Rectangle();
                e.getComponent().getBounds(mainWindowBounds);
                // positions at -4 are not remembered
                if (mainWindowBounds.x == -4 || mainWindowBounds.y == -4)
                    return;
                windowBounds = mainWindowBounds;
            }
        }

    }
    
    /**
     * Registered by createContentPane together with DO_NOTHING_ON_CLOSE, so closing the window
     * runs QuitApplication, which may ask the user and decide not to exit.
     */
    class WindowCloseListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent enot)
        {
            QuitApplication();
        }
    }

    /**
     * Package-visible because ProjectListDialog reads its items and selects a project through it;
     * selecting an item fires itemGuard, which switches the project.
     */
    JComboBox projectCombo;
    private JButton helpToggleButton;
    private PreferencesDialog preferencesDialog;
    private WindowCloseListener windowListener;
    /**
     * Field names do not match the actions stored in them: populateToolBar puts a
     * SecondUpdateAction into closeProjectAction and a PauseAction into checkUpdateAction. Enable
     * turns all of these on and off together, except stopAction and checkUpdateAction, which
     * follow the enableStop flag.
     */
    private Action firstUpdateAction, firstUpdateForcedAction, closeProjectAction, firstUpdateCountAction, secondUpdateForcedAction,
            startUpdateAction, stopAction, checkUpdateAction;
    private JButton pauseButton;
    private JMenuItem toolsMenuItem;
    /**
     * Again the names differ from the contents: importAction holds RenameProjectAction, copyAction
     * ResetProjectAction, pasteAction BackupAction, deleteAction RestoreAction,
     * reportManagerAction RemoveDataAction, aboutAction ManuallyAddAction, filterAction
     * GenerateMultipleReports and registerAction the import action made in createUpdateMenu.
     */
    private Action newProjectAction, importAction,
            deleteProjectAction, duplicateProjectAction,
            copyAction, pasteAction, deleteAction,
            reportManagerAction, projectSettingsAction2, filterAction,
            findLinkPartnersAction, crawlerAction, contactAction,
            feedbackAction, domainQualityAction, aboutAction, registerAction;
    /**
     * Created once by setChangeListener. applyLayout calls it directly when no tab matching the
     * old selection exists after a layout change.
     */
    private ChangeListener tabChangeListener;
    private JMenuBar menuBar;
    private JSplitPane mainSplit;
    /**
     * Shared between SetLeftComponent and the runnable it posts, so the divider position read
     * before the left panel is swapped can be applied again afterwards.
     */
    private int dividerLocation;
    private JProgressBar progressBar;
    private JPanel statusBar;
    private Rectangle windowBounds;

    /**
     * The WrapLayout panel that holds all the toolbars. ShowMainFrame lays it out again once the
     * frame is visible and has its real width.
     */
    private JPanel bottomPanel;
    
    ContactUpdater contactUpdater;

    /**
     * Set by UpdateContactInfo and SetContactStatus, cleared by SetContactInfoUpdateRunning(false)
     * or by hiding the contact progress panel. While it is set a second contact update is refused.
     */
    private boolean contactInfoUpdateRunning = false;

    public static final String upgradeUrl = "http://www.vendor.example/upgrade.html";

    /**
     * The multi-project runner now in progress, or null. The Finished callbacks do nothing while
     * it is null, and StopMultipleUpdate clears it.
     */
    private MultipleUpdateRunner reportHandler;

    /**
     * UpdateOptionsAction reads and writes the same keys as literal strings, in this order, as the
     * six ViewFlags flags.
     */
    public final static String updateStep1Key = "MultipleUpdateDialog.UpdateStep1";
    public final static String updateStep2Key = "MultipleUpdateDialog.UpdateStep2";
    public final static String updateStep1CountKey = "MultipleUpdateDialog.UpdateStep1.OnlyCount";
    public final static String updateStep1RankKey = "MultipleUpdateDialog.UpdateStep1.GetRank";
    public final static String updateStep3Key = "MultipleUpdateDialog.UpdateStep3";
    public final static String indexedPagesKey = "MultipleUpdateDialog.IndexedPages";
    /**
     * Preference that says whether the context help pane is shown; initTabPane reads it with true
     * as default, and the show and hide methods store it.
     */
    public final static String ContextHelpKey = "ShowContextHelp";

    /**
     * These quick-launch entries are all created together by initActions, which uses
     * contactsDialog being non-null as its "already built" test. Several names do not describe the
     * entry they hold, so the comment in front of each constructor in initActions is the reliable
     * label.
     */
    private ProgressTracker contactsDialog;
    private ProgressTracker analyzeLinksEvolutionAction;
    private ProgressTracker analyzeLinkTextsAction;
    private ProgressTracker compareLinkPopularityAction;
    private ProgressTracker reportPanelE;
    private ProgressTracker findLinkPartnersAction2;
    private ProgressTracker reportPanelG;
    private ProgressTracker generateLinkPagesAction;
    private ProgressTracker linkPageLayoutAction;
    private ProgressTracker addReferrersAction;
    private ProgressTracker reportPanelK;
    private ProgressTracker reportPanelL;
    private ProgressTracker generateMultipleReportsAction;
    private ProgressTracker linkCategoriesAction;
    private ProgressTracker projectSettingsAction;
    private ProgressTracker newReportAction;
    private ProgressTracker newSchedulerAction;
    private ProgressTracker reportPanelR;
    private ProgressTracker ftpDialog;
    private ProgressTracker backupAction;
    private ProgressTracker reportPanelU;
    private ProgressTracker googleMapsImporterAction;
    private ProgressTracker pageAnalyzerAction;
    private ProgressTracker domainQualityAnalyzerAction;
    private ProgressTracker reportPanelY;

    public static final String noDataMessage;
    public static final String noDataFilterMessage;

    private JMenu layoutMenu;
    private Layout currentLayout;    //Layout for output windows
    /**
     * True only while applyLayout removes and re-adds tabs. The tab change listener returns early
     * while it is set, so the many intermediate selections do not reach the project.
     */
    private boolean layoutChanged = false;

    private static final String lastSelectedLayoutKey = "LastSelectedLayout";
    private static final String projectSearchTypeKey = "UI.ProjectSearchType";
    private static final String projectViewTypeKey = "UI.ProjectViewType";

    private JProgressBar contactInfoProgressBar;
    private JLabel statusLabel;
    private JPanel contactInfoPanel;

    static {
        resourceBundle = Application.getResourceBundle();
        placeholderLabel = new JLabel();
        // The frame icon; SetLogHandler applies it to the main frame it creates.
        appIcon = Toolkit.getDefaultToolkit().createImage(
                ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));

        // These inherited static fields are filled from the constants and message keys here;
        // editionName becomes the Help menu's title in createHelpMenu and is recomputed by
        // SetFeatureNotAvailable.
        projectTitle = upgradeUrl;
        productName = RegistrationDialog.kPurchaseURL;
        buildNumber = "http://www.vendor.example/feats-list.html";
        versionInfo = "http://www.vendor.example/faqs.html";
        editionName = Message.Arg(AbstractApplication.getResourceBundle(), "feature.notavail.text1", LicenseManager.getEdition());
        companyName = getMessage("feature.notavail.title");
        productEdition = "http://www.vendor.example/licenses.html";

        // Shared texts for empty report views, looked up once at class load, so a later change of
        // bundle does not affect them.
        noDataMessage = getMessage("no.data.message");
        noDataFilterMessage = getMessage("no.data.filter");
    }

    /** The text of the given key in the user interface messages. */
    public static String getString(String key) {
        return getMessage(key);
    }

    /**
     * Recomputes the edition text after the license edition changes. The Help menu title only
     * shows the new text after UpdateHelpMenu rebuilds that menu.
     */
    public static void SetFeatureNotAvailable() {
        editionName = Message.Arg(resourceBundle, "feature.notavail.text1", LicenseManager.getEdition());
    }

    /**
     * Lazy singleton: the project argument is used only when the instance is first created; later
     * calls return the same window and ignore the argument.
     */
    public static UserInterface getInstance(Project project) {
        if (instance == null) {
            instance = new UserInterface(project);
        }
        return (UserInterface) instance;
    }

    /**
     * Shows the new-version notice unless the stored day is today or later. Example: the box is
     * ticked on Julian day 2460000, so 2460030 is stored; the notice stays hidden through day
     * 2460030 and returns on 2460031, since only a stored value below today shows it.
     */
    public static void ShowNewAppVersionMessageBox() {
        JulianDay julianDay = new JulianDay();
        int todayjd = julianDay.GetJulianDay();//juliand day number for today
        int showMessageDate;//the date from which to show the new version message 
        String message;//The message that will be shown
        int newsMsgType = JOptionPane.INFORMATION_MESSAGE;
        String title;//the dialog title

        // A stored value of 0 means the box was never ticked, so the notice is shown.
        ApplicationStorage props = Application.GetApplicationStorage();
        //read julian day number from preferences
        showMessageDate = props.getIntPreference(NewVersionDateKey, 0);

        //if the number was not found or is lower then the expiration date of the new version message show it
        if (showMessageDate == 0 || showMessageDate < todayjd) {
            //get messages from resource bundles
            message = Message.Arg(resourceBundle, "newapp.msg");
            title = Message.Arg(resourceBundle, "newapp.title");
        } else {
            return;
        }

        //lets make up the url to open the browser
        JLabel url = new JLabel(DownloadUrl);
        url.setForeground(Color.blue.darker());
        url.addMouseListener(new LinkLabelListener(url, Application.GetBrowserOpener()));//get the default browser opener

        //Add a "Do not show message again" checkbox
        JCheckBox chkbox = new JCheckBox(Message.Arg(resourceBundle, "do.not.show.again"));

        //Add the dialog components
        Object[] obj = new Object[]{message, url, chkbox};

        //show the dialog
        JOptionPane.showMessageDialog(GetFrame(), obj, title, newsMsgType);

        //if user checked the "Do not show message again" checkbox, write the date for the next cycle
        if (chkbox.isSelected()) {
            props.setIntPreference(NewVersionDateKey, todayjd + 30);
        }
    }

    /**
     * Unlicensed copies go to the purchase page; licensed ones go to the maintenance page that
     * RegistrationDialog supplies.
     */
    public static void OpenPurchaseURL() {
        String url = null;

        //if this is an evaluation version
        if (LicenseManager.isUnlicensed()) {
            url = RegistrationDialog.kPurchaseURL;
        } else {
            url = RegistrationDialog.GetMantenanceURL();
        }

        Application.GetBrowserOpener().openUrl(url);
    }

    /**
     * Same choice as OpenPurchaseURL, except that unlicensed copies get the upgrade page instead
     * of the purchase page.
     */
    public static void OpenUpgradeURL() {
        String url = null;

        if (LicenseManager.isUnlicensed()) {
            url = upgradeUrl;
        } else {
            //if this is a valid licensed version
            url = RegistrationDialog.GetMantenanceURL();
        }

        Application.GetBrowserOpener().openUrl(url);
    }

    /**
     * Loads the macOS handler class by name, so the class is only resolved on a Mac. Its
     * constructor receives this window as the IMacOSXHandlersImpl. Any failure, including the
     * class not loading, is logged as a warning and the application carries on without the
     * handlers.
     */
    private void installMacOSHandlers() {
        try {
            Class clazz = Class.forName("com.evdevel.util.MacOSXHandlersImpl");
            Constructor c = clazz.getConstructor(new Class[]{IMacOSXHandlersImpl.class});
            c.newInstance(new Object[]{this});
        } catch (Throwable thr) {
            AbstractApplication.log(Level.WARNING, "macosx.handlers", thr);
        }
    }

    /**
     * The search starts at the first tab and updates only the first tab whose title begins with the error
     * title. startsWith is needed because the title itself gets a suffix. Example: 42 gives
     * "<title> - 42%", while 100 or any negative value restores the bare title. SetTitle runs only
     * when such a tab is found.
     */
    public void SetUpdatePercent(int percent) {
        //Find error tab
        for (int tabIndex = INDEX_ZERO; tabIndex < reportTabs.getTabCount(); tabIndex++) {
            if (reportTabs.getTitleAt(tabIndex).startsWith(ProgressPanel.errorReportTitle)) {
                // Example: 42 gives the tab the suffix " - 42%", while 100 or -1 give back the
                // bare title.
                if (percent != 100 && percent >= 0) {
                    reportTabs.setTitleAt(tabIndex, ProgressPanel.errorReportTitle + " - " + percent + "%");
                } else {
                    reportTabs.setTitleAt(tabIndex, ProgressPanel.errorReportTitle);
                }
                // The window title gets the same percentage, as "(updated N%)", from SetTitle.
                SetTitle(getProject(), percent);
                break;
            }
        }
    }

    //Used to setup the error log and error dialog
    public static void SetLogHandler() {
        // Creates the main frame itself, which is why CreateUserInterface calls this only while
        // mainFrame is null. Warnings and worse logged by the application then reach the
        // ErrorDialogHandler, which is built on this frame and the shared status label.
        mainFrame = new javax.swing.JFrame();
        mainFrame.setIconImage(appIcon);
        settings = new ErrorDialogHandler(mainFrame, placeholderLabel, Message.Arg(Application.getResourceBundle(), "ds"),
                Application.getResourceBundle());
        settings.setLevel(Level.WARNING);
        Application.addLogHandler(settings);
    }

    //Private constructor, use getInstance
    private UserInterface(Project project) {
        // Only stores the project and makes the helpers. No Swing components exist until
        // CreateUserInterface runs.
        currentProject = project;

        reportList = new Vector(); //Report list
        contactUpdater = new ContactUpdater(project);
        featuresModel = new FeaturesModel(project);
    }

    //Build components for user interface
    public void CreateUserInterface() {
        // Order matters. populateToolBar, called from createToolBarPanel, creates the update
        // actions that createUpdateMenu reads through getValue, so the toolbar must be built
        // before createMenuBar. Enable needs the menu item created by createUpdateMenu.
        windowBounds = new Rectangle();

        // mainFrame and the error dialog come from SetLogHandler; nothing at the start made them yet.
        if (mainFrame == null) {
            SetLogHandler();
        }

        // Content pane layout
        Container contentPane = createContentPane();

        //add toolbar seem as Panel in order to keep the toolbar rigidity
        JPanel toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new BorderLayout());
        toolBarPanel.add(createToolBarPanel(), BorderLayout.CENTER);

        // Creates projectCombo and itemGuard, which ChangeProjectSelection and ProjectListDialog
        // use later.
        JPanel p2 = getProjectSelectionPanel();

        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        eastPanel.add(p2, BorderLayout.NORTH);

        toolBarPanel.add(eastPanel, BorderLayout.EAST);
        contentPane.add(toolBarPanel, BorderLayout.NORTH);

        createMenuBar();

        // Content panel
        initTabPane();
        createStatusBar();

        if (SystemInfo.isMac()) {
            installMacOSHandlers();
        }
    }

    @Override
    public void ShowProjectEmailSettings() {
        ProjectSettings settings = new ProjectSettings(getProject());
        settings.SetSelectedTab(5);
        settings.actionPerformed(null);
    }

    @Override
    public void ShowProjectSettings(int iTab) {
        // wizard settings should not shown if an update is running
        if (getProject().checkUpdateRunning()) {
            return;
        }

        ProjectSettings settings = new ProjectSettings(getProject());
        settings.SetSelectedTab(iTab);
        settings.actionPerformed(null);
    }

    /**
     * @param enable set on true when is not running any update, otherwise set
     * on false
     * @param enableStop set on true when any update is running, otherwise set
     * on false
     */
    public void Enable(boolean enable, boolean enableStop) {
        // Only stopAction and checkUpdateAction take enableStop; every other action listed here
        // takes enable.
        startUpdateAction.setEnabled(enable);
        firstUpdateAction.setEnabled(enable);
        firstUpdateForcedAction.setEnabled(enable);
        closeProjectAction.setEnabled(enable);
        firstUpdateCountAction.setEnabled(enable);
        secondUpdateForcedAction.setEnabled(enable);
        newProjectAction.setEnabled(enable);
        importAction.setEnabled(enable);
        deleteProjectAction.setEnabled(enable);
        duplicateProjectAction.setEnabled(enable);
        copyAction.setEnabled(enable);
        pasteAction.setEnabled(enable);
        deleteAction.setEnabled(enable);
        reportManagerAction.setEnabled(enable);
        stopAction.setEnabled(enableStop);
        checkUpdateAction.setEnabled(enableStop);
        findLinkPartnersAction.setEnabled(enable);
        crawlerAction.setEnabled(enable);
        feedbackAction.setEnabled(enable);
        contactAction.setEnabled(enable);
        domainQualityAction.setEnabled(enable);
        aboutAction.setEnabled(enable);
        registerAction.setEnabled(enable);
        // Every call shows the pause button in its not-paused form, even when an update is paused.
        updateUpdateButtons(false);

        // Automatic saving of the project follows the same flag as the actions.
        getProject().setAutoSave(enable);
    }

    // Enable project change list if no update
    public void EnableProjectChange(boolean enable) {

        // if an update is in progress don't enable

        if (getProject().isLoaded() && !projectCombo.isEnabled()) // already disabled
        {
            return;
        }

        // The combo is enabled only when enable is true and the project is not loaded, so a load
        // in progress always keeps it off.
        projectCombo.setEnabled(enable && !getProject().isLoaded());

    }

    //Return true if any update is running, else return false
    public boolean IsUpdateRunning() {
        // "Running" here means the project reports isLoaded; QuitApplication and the combo guard
        // use the same test.
        return getProject().isLoaded();
    }

    //Return content pane
    private Container createContentPane() {
        // With DO_NOTHING_ON_CLOSE the window stays open unless QuitApplication decides to exit.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        windowListener = new WindowCloseListener();
        mainFrame.addWindowListener(windowListener);
        // The same WindowAdapter is also registered as a state listener; it only overrides
        // windowClosing.
        mainFrame.addWindowStateListener(windowListener);
        mainFrame.addComponentListener(new WindowBoundsTracker());

        Container container = mainFrame.getContentPane();
        container.setLayout(new BorderLayout());
        return container;
    }

    public static void CreateStatusHandler() {
    }

    /**
     * Builds the status bar: the shared label in the centre, the main progress bar and the patch
     * button on the east, and the hidden contact-update panel on the west. Both progress bars
     * start hidden.
     */
    private void createStatusBar() {
        progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());//remove ugly border
        // The fixed width is 197 pixels; the height is read from the bar's current size when this
        // runs.
        Dimension dim = new Dimension(197, (int) progressBar.getSize().getHeight());//set the size for the progress bar
        progressBar.setPreferredSize(dim);

        statusBar = new JPanel();
        statusBar.setLayout(new BorderLayout());
        statusBar.add(placeholderLabel, BorderLayout.CENTER);

        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(progressBar, BorderLayout.WEST);

        //add the panel containing the update project button
        this.refreshPatchState();//get update button
        p1.add(updateButton, BorderLayout.EAST);//add the new patch button

        statusBar.add(p1, BorderLayout.EAST);
        progressBar.setVisible(false);

        //set some padding between the right hand side edge of the window and the status bar
        Insets padding = GetDialogPadding();
        // On a Mac the right padding grows by the 15 pixels GetDialogPadding returns.
        statusBar.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4 + padding.right));


        contactInfoProgressBar = new JProgressBar();
        contactInfoProgressBar.setBorder(BorderFactory.createEmptyBorder());//remove ugly border
        contactInfoProgressBar.setPreferredSize(dim);

        statusLabel = new JLabel(loadIconFromImages("Stop16"));
        statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        statusLabel.setBorder(null);
        // Clicking the stop icon asks ContactUpdater to stop and hides the panel; hiding it also
        // clears the running flag and notifies the project.
        statusLabel.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                ContactUpdater.requestStop();
                //try to hide progressbar 
                UserInterface.this.ShowContactInfoProgress(false);
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });

        contactInfoPanel = new JPanel(new BorderLayout(5, 0));
        contactInfoPanel.add(contactInfoProgressBar, BorderLayout.CENTER);
        contactInfoPanel.add(statusLabel, BorderLayout.EAST);
        contactInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

        statusBar.add(contactInfoPanel, BorderLayout.WEST);
        // Shown by ShowContactInfoProgress(true) once a contact update starts.
        contactInfoPanel.setVisible(false);

        Container container = mainFrame.getContentPane();
        container.add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Get insets for dialogs This is used because the OK button and the
     * progress bar on Mac are a bit to be moved to the right
     *
     * @return insets for dialogs
     */
    public static Insets GetDialogPadding() {
        // Mac dialogs get 15 pixels on the left and right; other systems get no padding.
        if (SystemInfo.isMac()) {
            return new Insets(0, 15, 0, 15);
        }
        return new Insets(0, 0, 0, 0);
    }

    /**
     * Return the path of the features.xml file
     *
     * @return a String containing the path of this file
     */
    @Override
    public String GetFeaturesXmlPath() {
        return featuresPath;
    }

    final Project getProject() {
        return (Project) super.currentProject;
    }

    public String GetCurrentProjectName() {
        return getProject().getProjectName();
    }

    //Sets the output view of the given report as the component of its tab
    public void SetReportOutputView(ToolPanelBase tpb, UIOutputViewManager layoutManager) {
        if (tpb == null) {
            return;
        }

        final int tabIndex = this.reportList.indexOf(tpb);
        if (tabIndex == -1) {
            return;
        }

        // Rebuilt even when setting the tab component then fails.
        JPanel panel = layoutManager.rebuildLayout();

        // Any error from setComponentAt is swallowed; the panel is still refreshed and given
        // focus.
        try {
            reportTabs.setComponentAt(tabIndex, panel);
        } catch (Throwable ex) {
        }
        panel.updateUI();
        panel.requestFocus();
    }

    /**
     * Returns true when the panel was new and its tab is being added, false for null or for a
     * panel already present. For an existing panel its tab, found by title prefix, is selected
     * instead.
     */
    public boolean AddReportToUI(final ToolPanelBase tpb) {
        if (tpb == null) {
            return false;
        }

        getProject().isSelectedItem(tpb);

        if (reportList.contains(tpb)) {
            this.reportTabs.setSelectedIndex(GetIndexForTitle(tpb.getTabTitle(), true));
            return false;
        }

        // The panel joins reportList at once while its tab may be added later on the event thread,
        // so for a moment reportList can be longer than the tab list; SetSelectedIndex allows for
        // that.
        reportList.add(tpb);

        // Swing components must be changed on the event thread, so calls from update threads are
        // posted there.
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    addReportTab(tpb);
                }
            });
        } else {
            addReportTab(tpb);
        }

        return true;
    }

    /**
     * Adds the tab at the end, finds it again by exact title and selects it. For the help report
     * it also shows the help panel on the left, tells the project to select that report, and swaps
     * in the help icon and closing tooltip.
     */
    private void addReportTab(ToolPanelBase tpb) {
        reportTabs.addTab(tpb.getTabTitle(), tpb.getIcon(), tpb.getBottomPanel(), buildTooltipHtml((ParentWindow) tpb));

        int tabIndex = findTabIndex(tpb.getTabTitle());

        reportTabs.setSelectedIndex(tabIndex);
        if (tpb.equals(helpReport)) {
            SetLeftComponent(helpReport.getHelpPanel());
            getProject().selectReport(tpb.getReportIndex());
            reportTabs.setIconAt(tabIndex, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
            reportTabs.setToolTipTextAt(tabIndex, Message.Arg(resourceBundle, "help.closetip"));
        }
    }

    /**
     * True when a tab matches; with isReport set the title is only compared as a prefix.
     */
    public boolean IsReportAddedToUI(String title, boolean isReport) {
        return this.GetIndexForTitle(title, isReport) > -1;
    }

    /**
     * Finds the tab by exact title. When no tab matches, reportList is left unchanged as well, so
     * a panel whose title has changed cannot be removed this way.
     */
    public void RemoveReportFromUI(ToolPanelBase tpb) {
        if (tpb == null) {
            return;
        }

        // Get the index of the report
        int tabIndex = this.findTabIndex(tpb.getTabTitle());

        if (tabIndex >= INDEX_ZERO) {
            // The first tab is selected before the removal, so the tab change listener sees a
            // valid selection while the tab list shrinks.
            if (reportTabs.getTabCount() > INDEX_ZERO) {
                // Select the first tab
                int selectIndex = INDEX_ZERO;
                if (selectIndex >= INDEX_ZERO && selectIndex < reportTabs.getTabCount()) {
                    reportTabs.setSelectedIndex(selectIndex);
                } else {
                    reportTabs.setSelectedIndex(INDEX_ZERO);
                }
            }

            // Remove the report
            reportList.remove(tpb);
            reportTabs.removeTabAt(tabIndex);
        }
    }

    /**
     * createMainSplit runs first because the main split must exist before tabs or the context help
     * split are placed in it. Each proxy category is added to reportList and to the tabs in the
     * same pass, which sets up the shared order.
     */
    private void initTabPane() {
        createMainSplit();
        reportTabs = new MyJTabbedPane();
        contextHelpPanel = new ContextHelpPanel(this);
        reportTabs.setRequestFocusEnabled(false);
        reportTabs.setFocusable(false);

        Vector proxyCategories = getProject().getProxyCategories();
        for (int i = 0; i < proxyCategories.size(); i++) {
            final ToolPanelBase tpb = (ToolPanelBase) proxyCategories.get(i);
            reportList.add(tpb);
            reportTabs.addTab(tpb.getTabTitle(), tpb.getIcon(),
                    tpb.getBottomPanel(), AbstractUserInterface.buildTooltipHtml(tpb));
        }

        // Select the last selected report
        SetSelectedReportIndex(currentProject.getLastSelectedReport());

        // Set initial place holder for left side
        SetLeftComponent(new JPanel());

        contextHelpSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 1 gives all extra width to the report tabs and none to the help pane.
        contextHelpSplit.setResizeWeight(1);
        toggleContextHelpLayout(AbstractApplication.GetApplicationStorage().getBooleanPreference(ContextHelpKey, true));

        // Add listener to tabs
        reportTabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    int tabIndex = reportTabs.getSelectedIndex();
                    if (tabIndex == -1) {
                        return;
                    }
                    String tabTitle = reportTabs.getTitleAt(tabIndex);
                    if (tabTitle.equals(HELP_TEXT)) {
                        RemoveReportFromUI(helpReport);
                    } else if (tabTitle.equals(ProgressPanel.errorReportTitle)) {
                        ProgressPanel progressPanel = ProgressPanel.forProject(getProject());
                        RemoveReportFromUI(progressPanel);
                    }
                }
            }
        });
    }

    /**
     * Restores the divider position stored by saveSettingsOnClose, or defaultDividerLocation when
     * none is stored.
     */
    private void createMainSplit() {
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainSplit.setResizeWeight(0);
        enableOneTouchExpand(mainSplit);

        Container container = mainFrame.getContentPane();
        container.add(mainSplit, BorderLayout.CENTER);
        dividerLocation = Application.GetApplicationStorage().getIntPreference(dividerHorizontalKey, defaultDividerLocation);
        mainSplit.setDividerLocation(dividerLocation);
        mainSplit.updateUI();
    }

    public JTabbedPane GetReportTabPane() {
        return reportTabs;
    }

    /**
     * Saves the divider position first because replacing the left component can move it; the
     * posted runnable puts it back after the swap. A null panel only restores the divider.
     */
    public void SetLeftComponent(final JPanel panel) {
        // This functionality must be inside a SwingUtilities.invokeLater,
        // in order to avoid deadlocks between workers threads and the
        // GUI thread

        dividerLocation = mainSplit.getDividerLocation();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (panel != null) {
                    mainSplit.setLeftComponent(panel);
                }

                mainSplit.setDividerLocation(dividerLocation);
                mainSplit.repaint();
            }
        });
    }

  private Vector openReports;

  /**
   * Opens the report template manager when the license is Professional or higher and no update is
   * running.
   */
  class ShowReportManager extends AbstractAction {

		public ShowReportManager() {
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/report-manager.png")));
      putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "manager.reports"));
    }

		public void actionPerformed(ActionEvent e) {

      if (!LicenseManager.isProfessionalOrHigher()) {
        DisplayFeatureNotAvailableMessage();
        return;
      }

      Project project = getProject();
			if (project.checkUpdateRunning())
        return;

      ReportTemplateUIManager reportsManager = new ReportTemplateUIManager(getProject());
      reportsManager.ShowDialog();
    }

  }

  /**
   * Shows the dialog that chooses between the simple and the advanced new-report wizard, through
   * CreateReportTemplate.
   */
  class ShowChooseTemplateWizard extends AbstractAction {

    public ShowChooseTemplateWizard() {
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newreport.png")));
    }

    public void actionPerformed(ActionEvent e) {
      CreateReportTemplate();
    }
  }

    /**
     * With a null template the wizard creates a new one and the action carries the new-report
     * icon; with a template it edits that template.
     */
    class ShowNewTemplateWizard extends AbstractAction {
        private ReportTemplate mReportTemplate;

        public ShowNewTemplateWizard(ReportTemplate mReportTemplate) {
            putValue(NAME, "Show wizard");
            if (mReportTemplate == null)
                putValue("TINY_ICON", new ImageIcon(ClassLoader
                        .getSystemResource("com/evdevel/ui/images/newreport.png")));

            this.mReportTemplate = mReportTemplate;
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isProfessionalOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            if (currentProject.checkUpdateRunning())
                return;
            ShowReportTemplateDialog(mReportTemplate);
        }
    }

  /**
   * Adds the listener only once; later calls do nothing.
   */
  public void setChangeListener() {
    // Select the matching report in the project when the selected tab changes
    if (tabChangeListener == null) {
      tabChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
	        if (layoutChanged)
		        return;

          // Locks on the window object, so other code synchronized on this window cannot run
          // alongside the selection update.
          synchronized (UserInterface.this) {
            JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
            int selectedIndex = tabbedPane.getSelectedIndex();
            if (selectedIndex < 0) return;
            // Relies on reportList holding exactly one panel per tab, in tab order.
            ToolPanelBase toolPanel = (ToolPanelBase) reportList.get(selectedIndex);
            // The project's current report is identified by the panel's mode, not by the tab
            // index.
            getProject().selectReport(toolPanel.getMode());
            // Each tab change also replaces the text in the context help pane.
            contextHelpPanel.SetReportContextHelp(toolPanel.createContextHelp());
          }
        }
      };
      reportTabs.addChangeListener(tabChangeListener);
    }
  }

  public void SetSelectedIndex(final int index) {
    // The tabs are changed on the event thread only: an update's background call is handed on to it,
    // after the tabs it has just asked for (AddReportToUI)
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          SetSelectedIndex(index);
        }
      });
      return;
    }
    // -1 means "no selection" and changes nothing.
    if (index == -1) return;

	  // An index beyond the tab count is ignored rather than raising an exception, which covers
	  // tabs whose creation is still queued.
	  if (index >= reportTabs.getTabCount())
		  return;

    reportTabs.setSelectedIndex(index);

    // reportList may be shorter than the tab list; the help panel is then left as it was.
    if (reportList.size() > index) {
      ToolPanelBase toolPanel = (ToolPanelBase) reportList.get(index);
      contextHelpPanel.SetReportContextHelp(toolPanel.createContextHelp());
    }

	  reportTabs.invalidate();
  }

  /**
   * Looks for the first panel in reportList whose mode equals fromReport and selects the tab at
   * that same position. When no panel has that mode, the selection and the help text stay as they
   * are.
   */
  public void SetSelectedReportIndex(int fromReport) {

    int fromIndex = -1;
    boolean fromFound = false;
    for (int i = 0; i < reportList.size(); i++){
      if (((ToolPanelBase)reportList.get(i)).getMode() == fromReport){
        fromIndex = i;
        fromFound = true;
        break;
      }
    }

    if (!fromFound)
      return;

    reportTabs.setSelectedIndex(fromIndex);
    ToolPanelBase toolPanel = (ToolPanelBase) reportList.get(fromIndex);
    contextHelpPanel.SetReportContextHelp(toolPanel.createContextHelp());

	  reportTabs.invalidate();
  }

	/**
	 * When the project is loaded or its updates are suspended, asks the user first. Option 2
	 * cancels. Option 1 only marks a reload as requested. Option 0 with a loaded project requests
	 * a reload, turns on auto-proceed, cancels any keyword analysis and releases resources, then
	 * returns without exiting. Option 0 without a loaded project cancels the analysis and goes on
	 * to exit, and so do any other returned values.
	 */
	@Override
	public void QuitApplication() {
    Project project = getProject();

		if (project.isLoaded() || project.isUpdatesSuspended()) {
      // The option the dialog preselects is 2 while a project is loaded and 3 when updates are
      // only suspended.
      int defaultOption = 2;
       if (!project.isLoaded()){
        defaultOption = 3;
       }

      int selection = UpdateRunningDialog.Show(GetFrame(), resourceBundle.getString("warning"), defaultOption, true);

      if (selection == 2) return;

			if (selection == 1) {
				project.markReloadRequested();
				return;
			}
			if (selection == 0) {
				if (project.isLoaded()) {
					project.markReloadRequested();
					project.setAutoProceed(true);
					if (project.isUpdatesSuspended()) {
						//if there is analysis running then stop it
						KeywordAnalyzerReport.cancelAnalysis();
					}

					project.releaseResources();
					return;
				} 
				else {
					//if there is analysis running then stop it 
					KeywordAnalyzerReport.cancelAnalysis();
				}
			}
    }

		// Settings are saved before the frame is hidden, while the frame still reports its real
		// size and location.
		saveSettingsOnClose();
		mainFrame.setVisible(false);

    // Application.Quit runs before the process exits with status 0.
    Application.Quit();
    AbstractApplication.Exit(0);
	}

  public static JFrame GetFrame() {
    return mainFrame;
  }

  /**
   * Status text may come from any thread; it reaches the error dialog handler on the event thread.
   */
  public void UpdateStatusHandler(final String message) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        settings.onStatusMessage(message);
      }
    });
  }

  public void ShowNewprojectWizard() {
    // Expects newProjectAction to exist already; createToolBarPanel or createProjectMenu creates
    // it.
    newProjectAction.actionPerformed(null);
  }

  /**
   * Makes the bar visible on the first value it receives.
   */
  public void UpdateProgressBar(final int value) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
		    if (!progressBar.isVisible())
          progressBar.setVisible(true);
        progressBar.setValue(value);
      }
    });
  }

  /**
   * Runs on a background thread so that a hide can be delayed 500 milliseconds without blocking
   * the caller. A show is posted at once and also resets the value to 0. A hide issued just before
   * a show therefore lands after it, and the bar ends up hidden.
   */
  public void ShowProgressBar(final boolean visible) {
	  new BackgroundTask() {

  		@Override
  		public void run() {

  			// Keep the progress bar visible a little before hiding it, so that a fast task
				// does not make it flicker.
				if (!visible) {
					try {
						sleep(500);
					}
					catch (InterruptedException e) {
						// ignore
					}
				}

  			SwingUtilities.invokeLater(new Runnable() {
  				public void run() {
  					progressBar.setVisible(visible);

  	        if (visible)
  	          progressBar.setValue(0);
  	      }
  			});

    }
	  }.start();
  }

  /**
   * pack is followed by restoreWindowBounds, which replaces the packed size with the stored one.
   * The saved layout is applied before the frame becomes visible. The toolbar panel is laid out
   * again at the end because its WrapLayout only knows its real width then.
   */
  public void ShowMainFrame() {
		mainFrame.pack();
		setInitialTitle();
		restoreWindowBounds();

		// set the layout saved in preferences
		LoadLastLayout();

  	mainFrame.setVisible(true);
		bottomPanel.doLayout();
  }

	private void setInitialTitle() {
		// A null project and 100 percent give the title with no project name and no progress
		// suffix.
		SetTitle(null, 100);
	}

  public void SetTitle(Project aProject, int updateCompletedPercent) {
		String title = Message.Arg(resourceBundle, "mf.title");

		title += " " + Application.GetVersionWithPatch();

    title += " - " + AbstractApplication.GetUserProfile().GetUserName();
		if (AbstractApplication.IsRemoteDatabaseAccess())
			title += "@" + AbstractApplication.GetApplicationServer();

    if (LicenseManager.isEvaluation()) {
      int daysLeft = LicenseManager.getDaysLeft();

      String still = Message.Arg(resourceBundle, "trial.title");
      String thetitle = null;
      if (LicenseManager.isEnterpriseOrHigher())
        thetitle = Message.Arg(resourceBundle, "enterprise");
      else if (LicenseManager.isProfessionalOrHigher())
        thetitle = Message.Arg(resourceBundle, "professional");
      else
        thetitle = Message.Arg(resourceBundle, "pref.pagesetup.standard");
      String days = null;
      if (daysLeft == 1)
        days = Message.Arg(resourceBundle, "trial.dayleft", Integer.toString(daysLeft));
      else
        days = Message.Arg(resourceBundle, "trial.daysleft", Integer.toString(daysLeft));
      String daysstr = "(" + days + ")";

      title += " - " + thetitle + " " + still;
      title += " " + daysstr;
    }
    else {
      String userTitle = Message.Arg(resourceBundle, "mf.license");
      String userName = LicenseManager.getUserName();
      title += " - " + userTitle + " " + userName;
    }

    if (aProject != null) {
      title += (" - " + aProject.getProjectName());
      if ((updateCompletedPercent >= 0) && (updateCompletedPercent != 100))
        title += " (updated " + Integer.toString(updateCompletedPercent) + "%)";
    }
		mainFrame.setTitle(title);
  }

	/**
	 * Menus are added in this fixed order, so Help ends up last; UpdateHelpMenu relies on that
	 * when it appends the rebuilt Help menu at the end.
	 */
	private void createMenuBar() {

		menuBar = new JMenuBar();

    // project menu
    JMenu fileMenu = createProjectMenu();
    menuBar.add(fileMenu);

		// Tools Menu
    JMenu toolsMenu = createToolsMenu();
    menuBar.add(toolsMenu);

		// schedule menu
    JMenu schedulerMenu = createSchedulerMenu();
    menuBar.add(schedulerMenu);

		// reports menu
		JMenu reportsMenu = createReportsMenu();
		menuBar.add(reportsMenu);

    // report templates menu
		JMenu reportTemplatesMenu = createEditReportsMenu();
		menuBar.add(reportTemplatesMenu);

    // bookmarks menu
		JMenu bookmarksMenu = createBookmarksMenu();
		menuBar.add(bookmarksMenu);

    // update menu
    JMenu viewMenu = createUpdateMenu();
    menuBar.add(viewMenu);

    // options menu
    JMenu optionsMenu = createOptionsMenu();
    menuBar.add(optionsMenu);

    // help menu
    JMenu helpMenu = createHelpMenu();
    menuBar.add(helpMenu);

    mainFrame.setJMenuBar(menuBar);
	}
	

	@Override
	public void SelectBookmarkReport(ToolPanelBase component) {
		SelectReport(component); 
	}

  /**
   * Id 12 opens the default help tab and id 13 opens the progress report and applies the
   * bookmark's settings to it; other ids do nothing.
   */
  @Override
  public void SelectBookmarkForHelpSubmitterOrProgress(int id, Hashtable bookmark) {
    if (id == 12) {
      showDefaultHelpTab();
    }
    else if (id == 13) {
      getProject().addProgressReport();
      ProgressPanel.forProject(getProject()).applySettings(bookmark);
    }
  }

  /**
   * Same ids as the method above: 12 and 13 get their own icons, any other id the default one.
   */
  @Override
  public ImageIcon GetIconsForHelpSubmitterOrProgress(int id) {
    return (id == 12)
            ? IconSet.submitterIcon
            : (id == 13 ? IconSet.progressIcon: IconSet.defaultIcon);
  }

	/**
	 * Needs right 8. Below Professional, a null template (a new task) passes, and so does an
	 * existing template of mapped type 0; mapped type 0 with index -1 and any other mapped type
	 * are refused. Example: type 0 at index 4 opens; type 0 at index -1 or type 2 shows the
	 * not-available message.
	 */
	public void ShowSchedulerTemplate(SchedulerTemplate template, SchedulerDialog schedulerDialog) {
		if (!AbstractApplication.HasRight(8)) {
			showNoRightsWarning();
			return;
		}

		if (!LicenseManager.isProfessionalOrHigher() &&
        (template != null) && 
        ((template.getMappedType() != 0) ||
        ((template.getMappedType() == 0) && (template.getIndex() == -1))))
    {
      DisplayFeatureNotAvailableMessage();
      return;
    }

		super.showSchedulerWizard(template, schedulerDialog, new JulianDay());
  }

	private JMenu createSchedulerMenu() {

		JMenu menu = new JMenu(Message.Arg(Application.getResourceBundle(), "scheduler"));
    // new scheduler
    JMenuItem newSchedulerWizard = new JMenuItem(Message.Arg(Application.getResourceBundle(), "new.sch"));
    newSchedulerWizard.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png")));
    newSchedulerWizard.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // The new-scheduler item needs Standard or higher before ShowSchedulerTemplate applies its
        // own checks.
        if (!LicenseManager.isStandardOrHigher()) {
          DisplayFeatureNotAvailableMessage();
          return;
        }

				ShowSchedulerTemplate(null, null);
      }
    });
    menu.add(newSchedulerWizard);

    // manage schedule dialog
    JMenuItem scheduleManagerDialog = new JMenuItem(Message.Arg(Application.getResourceBundle(), "manage.sch"));
    scheduleManagerDialog.setIcon(transparentIcon);
    scheduleManagerDialog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
				DisplayScheduleDialog();
      }
    });
    menu.add(scheduleManagerDialog);

		return menu;
	}

  /**
   * Needs right 5. The manager receives the project results read again from application storage.
   */
  public void DisplayProjectList() {
    if (!AbstractApplication.HasRight(5)) {
      showNoRightsWarning();
      return;
    }

    new ProjectListManager(GetFrame(), AbstractApplication.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null)).Show();
  }

  /**
   * Needs right 6 and refuses while any project update is running. Unsaved changes or a loaded
   * project stop it without a message. The dialog's extra button runs an UpdateOptionsAction, so
   * the options chosen there are the ones passed on to UpdateList. A null project list means the
   * dialog was cancelled.
   */
  public void UpdateMultipleProjects() {
    if (!AbstractApplication.HasRight(6)) {
      showNoRightsWarning();
      return;
    }

    if (AbstractProject.isUpdateRunning()) {
      JOptionPane.showMessageDialog(GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "multiple.update.already.running"),
              Message.Arg(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    Project project = getProject();
    if (project.hasUnsavedChanges() || project.isLoaded())
			return;
		
    UpdateOptionsAction updateObject = new UpdateOptionsAction();
    JButton updateButton = new JButton(updateObject);
    MultipleProjectUpdateDialog multipleProjector = new MultipleProjectUpdateDialog(GetFrame(), getHelpDialog(), updateButton);
    multipleProjector.DisplayDialog();
    ProjectList projectList = multipleProjector.GetMultipleProjectsTemplate();
    if (projectList == null) return;

    int timeGap = multipleProjector.GetTimeGap();
    UpdateList(projectList, updateObject, timeGap);
  }

  /**
   * Opens the update options dialog first. If the user cancels it, GetUpdateObject falls back to
   * the options stored in preferences, so the update still runs.
   */
  public void UpdateList(ProjectList projectList, int aTimeGap) {
    UpdateOptionsAction updateObject = new UpdateOptionsAction();
    updateObject.actionPerformed(null);
    UpdateList(projectList, updateObject, aTimeGap);
  }

  public void UpdateList(ProjectList projectList, UpdateOptionsAction updateObject, int aTimeGap) {
    UpdateList(projectList, updateObject.GetUpdateObject(), aTimeGap);
  }

  /** Updates the list's projects one after the other with the update options (a scheduled list update gives its task's). */
  public void UpdateList(ProjectList projectList, ViewFlags updateOptions, int aTimeGap) {
    // Projects without information are left out of the name list, while GetProjectIDs still
    // supplies the IDs that ProjectActions receives.
    ArrayList projects = projectList.GetProjects();
    ArrayList names = new ArrayList();
    for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
      ProjectListElement element = (ProjectListElement) iterator.next();
      ProjectInformation info = element.GetProjectInformation();
      if (info != null)
        names.add(info.GetProjectName());
    }
    ProjectActions.startProjectUpdate(projectList.GetProjectIDs(), -1, "", MultiProjectUpdate.toUpdateCriteria(names));
    // A new runner replaces any earlier one. Both of its done flags start true, so startWhenReady
    // begins the first project straight away.
    reportHandler = new MultipleUpdateRunner(projectList, updateOptions, aTimeGap);
    reportHandler.startWhenReady();
  }

  /**
   * Needs Standard or higher and right 8; the scheduler dialog gets this window as its interface.
   */
  public void DisplayScheduleDialog() {
    if (!LicenseManager.isStandardOrHigher()) {
      DisplayFeatureNotAvailableMessage();
      return;
    }

    if (!AbstractApplication.HasRight(8)) {
      showNoRightsWarning();
      return;
    }
    
    new SchedulerDialog(getProject(), this);
  }

  /**
   * The menu is emptied and refilled each time it opens, so templates added or removed since the
   * last opening show up.
   */
  private JMenu createReportsMenu() {
    JMenu reportsMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "reports.menu"));

    reportsMenu.addMenuListener(new MenuListener() {

      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
        JMenu src = (JMenu) e.getSource();
		    src.removeAll();
        src.add(getGenerateReportsAction());
        ArrayList templates = getProject().getUITemplates();
		    if ((templates != null) && (templates.size() > 0)) {
          src.addSeparator();

          addReportItems(src, templates, 0);
		    }
      }
    });

    return reportsMenu;
  }

	/**
	 * Adds items until more than getMaxMenuItems are in the current menu, then moves the rest into
	 * a "more" submenu, recursively. Example: with a maximum of 10, items 0 to 10 (eleven items)
	 * stay at the top and the submenu starts at item 11, because the test runs before each add
	 * with j already counting the added items.
	 */
	private void addReportItems(JMenu src, ArrayList templates, int startIndex) {
		int i;
    int j = 0;
    for (i = startIndex; i < templates.size(); ++i) {
      if (j > getMaxMenuItems()) {
        JMenu moreJMenu = new JMenu(getMessage("more"));

        src.addSeparator();
        src.add(moreJMenu);

        addReportItems(moreJMenu, templates, i);
        return;
      }

      final ReportUITemplate template = (ReportUITemplate) (templates.get(i));
      JMenuItem menuItem = new JMenuItem(template.GetName() +
                                         (template.IsGlobal() ? " (" + Message.Arg(AbstractApplication.getResourceBundle(), "global.template") + ")" : ""));
      menuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The license and update checks run when the item is clicked, not when the menu is
          // built.
          if (!LicenseManager.isProfessionalOrHigher()) {
            DisplayFeatureNotAvailableMessage();
            return;
          }
          Project project = getProject();
			    if (project.checkUpdateRunning())
				    return;

      		// true is passed on to createReport together with the template's id.
      		project.createReport(template.GetId(), true);
        }
      });

			src.add(menuItem);
      j++;
    }
	}
  
  /**
   * Same overflow rule as addReportItems for a popup menu; the overflow submenu is filled by
   * addReportItems, since it is a JMenu.
   */
  private void addPopupReportItems(JPopupMenu jPopupMenu, ArrayList templates, int startIndex) {
		int i;
    int j = 0;
    for (i = startIndex; i < templates.size(); ++i) {
      if (j > getMaxMenuItems()) {
        JMenu moreJMenu = new JMenu(getMessage("more"));

        jPopupMenu.addSeparator();
        jPopupMenu.add(moreJMenu);

        addReportItems(moreJMenu, templates, i);
        return;
      }

      final ReportUITemplate template = (ReportUITemplate) (templates.get(i));
      JMenuItem menuItem = new JMenuItem(template.GetName() +
                                         (template.IsGlobal() ? " (" + Message.Arg(AbstractApplication.getResourceBundle(), "global.template") + ")" : ""));
      menuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (!LicenseManager.isProfessionalOrHigher()) {
            DisplayFeatureNotAvailableMessage();
            return;
          }
          Project project = getProject();
			    if (project.checkUpdateRunning())
				    return;

      		project.createReport(template.GetId(), true);
        }
      });

			jPopupMenu.add(menuItem);
      j++;
    }
	}

  /**
   * Rebuilt each time it opens: the new-report item with Ctrl+R, the manager item, then the
   * project's sorted templates, if any.
   */
  private JMenu createEditReportsMenu() {

    JMenu reportsMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "edit.reports.menu"));

    reportsMenu.addMenuListener(new MenuListener() {

      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
        JMenu src = (JMenu) e.getSource();
		    src.removeAll();

	      JMenuItem newReportItem = new JMenuItem(Message.Arg(Application.getResourceBundle(), "new.report") + "...");
	      AbstractAction createActionItem = new ShowChooseTemplateWizard();
	      newReportItem.addActionListener(createActionItem);
	      newReportItem.setIcon((ImageIcon) createActionItem.getValue("TINY_ICON"));
	      newReportItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
	      src.add(newReportItem);

	      AbstractAction reportManagerAction = new ShowReportManager();
	      JMenuItem manageTemplatesJMenu = new JMenuItem(reportManagerAction);
	      // The transparent icon is replaced by the manager's own icon on the next line.
	      manageTemplatesJMenu.setIcon(transparentIcon);
	      manageTemplatesJMenu.setIcon((ImageIcon) reportManagerAction.getValue("TINY_ICON"));
	      src.add(manageTemplatesJMenu);

        ArrayList templates = getProject().getSortedTemplates();

        if ((templates != null) && (templates.size() > 0)) {
          src.addSeparator();

          addTemplateItems(src, templates, 0);
        }

      }
    });

    return reportsMenu;
  }

	/**
	 * Same overflow rule as addReportItems, for report templates; each item opens the template
	 * wizard for that template.
	 */
	private void addTemplateItems(JMenu jMenu, ArrayList templates, int startIndex) {
		int i;
    int j = 0;
    for (i = startIndex; i < templates.size(); ++i) {
      if (j > getMaxMenuItems()) {
        JMenu moreJMenu = new JMenu(getMessage("more"));

        jMenu.addSeparator();
        jMenu.add(moreJMenu);

        addTemplateItems(moreJMenu, templates, i);
        return;
      }

      final ReportTemplate template = (ReportTemplate) (templates.get(i));
      JMenuItem menuItem = new JMenuItem(template.getName() +
                                         (template.isGlobal() ? " (" + Message.Arg(AbstractApplication.getResourceBundle(), "global.template") + ")" : ""));
      menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					// An update in progress blocks the item here; ShowNewTemplateWizard then
					// checks the license and the running update again.
					if (currentProject.checkUpdateRunning())
						return;

          new ShowNewTemplateWizard(template).actionPerformed(null);
				}
      });

			jMenu.add(menuItem);
      j++;
    }
	}

	/**
	 * Needs right 4. Unsaved changes in the project cancel the deletion without a message.
	 */
	class DeleteProjectAction extends AbstractAction {
		public DeleteProjectAction() {
			putValue(Action.NAME, Message.Arg(resourceBundle,"delete.project"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle,"delete.project"));
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete.png")));
		}

		public void actionPerformed(ActionEvent e) {
			if(!AbstractApplication.HasRight(4)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
			}
			if (getProject().hasUnsavedChanges())	return;
			getProject().deleteProject();
		}
	}

	/**
	 * Starts an XML import into the current project.
	 *
	 */
	class ImportProjectFromXMLAction extends AbstractAction {
		public ImportProjectFromXMLAction() {
			putValue(Action.NAME, AbstractUserInterface.getMessage("project.xml.import"));
			putValue(Action.SHORT_DESCRIPTION, AbstractUserInterface.getMessage("project.xml.import"));
		}
		public void actionPerformed(ActionEvent e) {
			// Needs Standard or higher, then all three rights 5, 4 and 3; missing any one shows
			// the no-rights warning.
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if(AbstractApplication.HasRight(5) && AbstractApplication.HasRight(4) && AbstractApplication.HasRight(3)) {
				XMLImport xImport = new XMLImport(getProject(),GetFrame());
				xImport.chooseAndImportFiles();
			} else {
				AbstractUserInterface.showNoRightsWarning();
			}
		}
	}
	
	/**
	 * Exports the current project as XML.
	 *
	 */
	class ExportProjectToXMLAction extends AbstractAction {
		public ExportProjectToXMLAction() {
			putValue(Action.NAME, AbstractUserInterface.getMessage("project.xml.export"));
			putValue(Action.SHORT_DESCRIPTION, AbstractUserInterface.getMessage("project.xml.export"));
		}
		/**
		 * Needs Standard or higher; there is no rights check.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
			} else {
				XmlProjectExporter exporterXML = new XmlProjectExporter(getProject(),GetFrame());
				exporterXML.exportProject();
			}
		}
	}
	
	/**
	 * Ctrl+Q runs it; X is its menu mnemonic. It goes through QuitApplication, so running updates
	 * can still prevent the exit.
	 */
	class QuitAction extends AbstractAction {
		public QuitAction() {
			putValue(Action.NAME, Message.Arg(resourceBundle, "menu.exit"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "menu.exit"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		}

		public void actionPerformed(ActionEvent e) {
			QuitApplication();
		}
	}

	class ShowStatuses extends AbstractAction {
		public ShowStatuses() {
			this.putValue(Action.NAME, Message.Arg(
					Application.getMessageBundle(), "status.manager.menu")
					+ "...");
		}

		/**
		 * Needs right 5; the manager opens for the current project.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!AbstractApplication.HasRight(5)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
			}
			new ContactStatusManager(getProject());
		}
	}

	class ShowCategoriesManager extends AbstractAction {
		public ShowCategoriesManager() {
			this.putValue(Action.NAME, Message.Arg(Application.getMessageBundle(),
					"manage.categories"));
		}

		/**
		 * Needs Standard or higher and right 5. The categories are read from the database on a
		 * background thread, and the dialog opens on the event thread afterwards.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (!AbstractApplication.HasRight(5)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
			}
			BackgroundTask bt = new BackgroundTask() {
				public void run() {
					final Vector categories = (getProject().getDatabase()).getReferrerCategories();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							new CategoryManager(categories, getProject())
									.ShowDialog();
						}
					});

				}
			};
			bt.start();
		}
	}

    class ProjectManagerAction extends AbstractAction
    {

        public ProjectManagerAction()
        {
            super();
            putValue(NAME, Message.Arg(resourceBundle, "project.manager"));
            this.putValue(SMALL_ICON, transparentIcon);
        }

        public void actionPerformed(ActionEvent event)
        {
            // After the Standard check, Enterprise or higher is required as well, so only
            // Enterprise licenses reach the dialog.
            if (!LicenseManager.isStandardOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            if (!LicenseManager.isEnterpriseOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            try
            {
                ProjectManagerDialog pm = new ProjectManagerDialog (GetFrame(),
                        getProject());
                pm.Show();
            }
            catch (ConfigurationException e)
            {
                AbstractApplication.log(Level.INFO, "Could not display the project manager",
                        e);
            }
        }

    }
	
	/**
	 * Writes back everything the next start restores: help dialog bounds, context help divider,
	 * window position and state, last user credentials, size, main divider, layout, and finally
	 * preferences and the project database.
	 */
	private void saveSettingsOnClose() {
		if (null != helpDialog && helpDialog.isOpen()) {
			helpDialog.saveBounds(Application.GetApplicationStorage());
		}
		// The context help divider is only saved while that pane is shown; applyContextHelpLayout
		// saved it already when the pane was hidden.
		if (this.contextHelpSplit.equals(mainSplit.getRightComponent()))	Application.GetApplicationStorage().setInt("ContextHelpDivider", this.contextHelpSplit.getDividerLocation());
		
		Application.GetApplicationStorage().setInt("X", mainFrame.getLocation().x);
		Application.GetApplicationStorage().setInt("Y", mainFrame.getLocation().y);
		
		this.saveWindowState();

		Preferences userPrefs = Preferences.userNodeForPackage(LinkManager.class);
		UserProfile currentUser = AbstractApplication.GetUserProfile();

		if (null != currentUser) {
			// The user name and encoded password are kept when an earlier run already stored them
			// or when the password is not the default one.
			if (userPrefs.getBoolean("LastUserNameExistsInPrefs", false) || !(currentUser.GetEncPassword().equals(ApplicationStorage.DEFAULT_PASSWORD))) {
				userPrefs.put("LastUserName", currentUser.GetUserName());
				userPrefs.put("LastUserPassword", currentUser.GetEncPassword());
			}
		}
		// A zero width or height is replaced by 800 by 600, so the next start never opens a
		// zero-sized window.
		if (mainFrame.getWidth() != 0 && mainFrame.getHeight() != 0) {
			//check for width and height
			Application.GetApplicationStorage().setInt("Width", mainFrame.getWidth());
			Application.GetApplicationStorage().setInt("Height", mainFrame.getHeight());
		} else { //width and/or height is 0, save the defaults
			Application.GetApplicationStorage().setInt("Width", 800);		//setInt to 800 if is 0
			Application.GetApplicationStorage().setInt("Height", 600);		//setInt to 600 if is 0
		}
		
		// save the position of the main divider
		Application.GetApplicationStorage().setInt("UserInterface.DividerHorizontal", mainSplit.getDividerLocation());
		
		// then we remember the last layout
		this.saveLastLayout();
		
		ProgressPanel.stopRefreshTask();
		
		Application.SavePrefs();
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		if (null != helpDialog && helpDialog.isOpen()) {
			helpDialog.saveState(prefs);
		}
		// the tabs store their settings with the project, as when the project is left
		getProject().saveDatabase();
		getProject().refreshUI();
	}
	
	/**
	 * Opens the preferences on the first performance tab.
	 */
	public void DisplayPreferences(int specifiedOption) {DisplayPreferences(specifiedOption,0);}	
	
	/**
	 * On the first call the dialog and its option pages are created and kept. On later calls the
	 * pages are only reset: the location-changed flag is cleared, the performance tab chosen and
	 * the proxy settings reloaded.
	 */
	public void DisplayPreferences(int specifiedOption,int performanceTab) {
		if (preferencesDialog == null) {
			preferencesDialog = new PrefDialog(currentProject, GetFrame(),resourceBundle,getHelpDialog());
			applicationOption = new ApplicationOption(getProject(),this,preferencesDialog);
			preferencesDialog.AddOption(applicationOption);
			preferencesDialog.AddOption(new EmailPreferences(this));
			preferencesDialog.AddOption(new FtpSettingsPanel());
			preferences = new PerformancePrefs(getProject(),performanceTab);
			preferencesDialog.AddOption(preferences);
			proxySettings = new ProxyPreferences((Project)currentProject);
			preferencesDialog.AddOption(proxySettings);
			preferencesDialog.AddOption(new ReportPrefsPanel(getProject()));
			keywordAnalysisOption = new KeywordAnalysisOption(getProject()); 
			preferencesDialog.AddOption(keywordAnalysisOption);
		} else {
			applicationOption.ResetProjectLocationChanged();
			preferences.selectTab(performanceTab);
			proxySettings.reloadSettings();
		}
		preferencesDialog.SetSpecifiedOption(specifiedOption);
		preferencesDialog.ShowDialog();
		
		// Nothing else happens when the dialog was cancelled.
		if (!applicationOption.IsOkPressed()) return;// user did cancel the dialog
	
		// Exactly one of the two branches runs. A changed project location skips
		// fireDatabaseChanged and the layout menu rebuild; with no project open there is no data
		// to tell of the change.
		if (applicationOption.IsProjectLocationChanged()) {
			// Only the application's project location is switched here; the open project is not
			// told about changed options.
			Application.SetNewProjectLocation();
		}

		if (!applicationOption.IsProjectLocationChanged()) {
			if (getProject().isOpen())
				getProject().fireDatabaseChanged(applicationOption.GetSearchEnginesOptionsChanged(), applicationOption.IsQualityRationMethodChanged(),
						keywordAnalysisOption.getUseAnyMetric(), keywordAnalysisOption.getMinimumLettersSet(), 
						keywordAnalysisOption.getDataFolderValid(), keywordAnalysisOption.getDefaultFolderChanged(), keywordAnalysisOption.getShowSuggestions());
			rebuildLayoutMenu();
		}
	}

	
	
	/**
	 * -1 asks the dialog for no particular page.
	 */
	private void showPreferences() {DisplayPreferences(-1);}

	/**
	 * Actions are only created when still null, so the menu and the toolbar share one instance
	 * each and Enable changes both at once. importAction is always replaced here with a new
	 * RenameProjectAction.
	 */
	private JMenu createProjectMenu() {
		JMenu projectMenu = new JMenu(Message.Arg(Application.getMessageBundle(), "prj.menu"));

		if (null == newProjectAction)	newProjectAction = new NewProjectAction();
		JMenuItem menuItem = new JMenuItem(newProjectAction);
		menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj16.png")));
		projectMenu.add(menuItem);	
		
		if (null == projectSettingsAction2)	projectSettingsAction2 = new ProjectSettings(getProject());
		JMenuItem menuItem5 = new JMenuItem(projectSettingsAction2);
		menuItem5.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset16.png")));
 		projectMenu.add(menuItem5);		
		
		JMenuItem menuItemC = new JMenuItem(Message.Arg(Application.getMessageBundle(), "manage.projectlist"));
		menuItemC.setIcon(transparentIcon);
		menuItemC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {DisplayProjectList();}
		});
		projectMenu.add(menuItemC);

		JMenuItem menuItem2 = new JMenuItem(new ShowCategoriesManager());
		menuItem2.setIcon(transparentIcon);
		projectMenu.add(menuItem2);
		
		JMenuItem menuItem4 = new JMenuItem(new ShowStatuses());
		menuItem4.setIcon(transparentIcon);
		projectMenu.add(menuItem4);
		
 		projectMenu.add(new TriggerTemplatesManager());
 		
		projectMenu.addSeparator();
		projectMenu.add(new JMenuItem(new ProjectManagerAction()));
		
		importAction = new RenameProjectAction();
		JMenuItem menuItem14 = new JMenuItem(importAction);
		menuItem14.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png")));
		projectMenu.add(menuItem14);
		
		if (null == deleteProjectAction)	deleteProjectAction = new DeleteProjectAction();
  		JMenuItem menuItem10 = new JMenuItem(deleteProjectAction);
 		menuItem10.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete16.png")));
  		projectMenu.add(menuItem10);		
		
		if (null == duplicateProjectAction)	duplicateProjectAction = new DuplicateProjectAction();
		JMenuItem menuItem4a = new JMenuItem(duplicateProjectAction);
		menuItem4a.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate16.png")));
		projectMenu.add(menuItem4a);
		
		if (null == copyAction)	copyAction = new ResetProjectAction();
		JMenuItem menuItem3 = new JMenuItem(copyAction);
		menuItem3.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png")));
		projectMenu.add(menuItem3);
		
		projectMenu.addSeparator();
		
		projectMenu.add(new ExportProjectToXMLAction());
		projectMenu.add(new ImportProjectFromXMLAction());
		
		projectMenu.addSeparator();

		// Backup, restore and remove-data come from the base class and are kept in the copy, paste
		// and delete action fields.
		this.pasteAction = new AbstractUserInterface.BackupAction();
		JMenuItem menuItem7 = new JMenuItem(this.pasteAction);
		menuItem7.setIcon((ImageIcon)this.pasteAction.getValue("TINY_ICON"));
		projectMenu.add(menuItem7);
		
		this.deleteAction = new AbstractUserInterface.RestoreAction();
		JMenuItem menuItem8 = new JMenuItem(this.deleteAction);
		menuItem8.setIcon((ImageIcon)this.deleteAction.getValue("TINY_ICON"));
		projectMenu.add(menuItem8);
		
		this.reportManagerAction = new AbstractUserInterface.RemoveDataAction();
		JMenuItem menuItem9 = new JMenuItem(this.reportManagerAction);
		menuItem9.setIcon((ImageIcon)this.reportManagerAction.getValue("TINY_ICON"));
		projectMenu.add(menuItem9);
		
		// Only on Windows does the project menu get its own Exit item.
		if (SystemInfo.isWindows()) {
			JMenuItem quitMenuItem = new JMenuItem(new QuitAction());
			projectMenu.addSeparator();
			quitMenuItem.setIcon(transparentIcon);
			projectMenu.add(quitMenuItem);
		}
		return projectMenu;
	}

	/**
	 * Restores the stored position and size. A coordinate below 0 or beyond the screen becomes 0.
	 * Without stored values the window is 100 pixels narrower than the screen and 100 (Mac and
	 * Linux: 130) pixels shorter. Example: on a 1920 by 1080 screen with no stored size, a Windows
	 * frame is 1820 by 980.
	 */
	private void restoreWindowBounds() {
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x=Application.GetApplicationStorage().getInt("X", 50);
		int y=Application.GetApplicationStorage().getInt("Y", 50);
		if ((x<0) || (x>screenSize.width)) x=0;
		if ((y<0) || (y>screenSize.height)) y=0;
		
		int dy=100;
		if (SystemInfo.isMac()||SystemInfo.isLinux())	dy=130;
		
		final int width=Application.GetApplicationStorage().getInt("Width",screenSize.width-100);
		final int height=Application.GetApplicationStorage().getInt("Height",screenSize.height-dy);
		
		mainFrame.setLocation(x, y);
		mainFrame.setSize(width, height);

		mainFrame.validate();
	}
	
	/**
	 * Built after the toolbar, because most actions here (start, pause, stop, manual add, find
	 * link partners and the update variants) are created by populateToolBar; a null one would fail
	 * on getValue.
	 */
	private JMenu createUpdateMenu() {
		final JMenu updateMenu = new JMenu(Message.Arg(Application.getMessageBundle(),
				"update.menu"));

		JMenuItem menuItem0 = new JMenuItem(startUpdateAction);
		menuItem0.setIcon((ImageIcon) startUpdateAction.getValue("TINY_ICON"));
		updateMenu.add(menuItem0);
		
		toolsMenuItem = new JMenuItem(checkUpdateAction);
		toolsMenuItem.setIcon((ImageIcon) checkUpdateAction.getValue("TINY_ICON"));
		updateMenu.add(toolsMenuItem);
		
		JMenuItem menuItem2 = new JMenuItem(stopAction);
		menuItem2.setIcon((ImageIcon) stopAction.getValue("TINY_ICON"));
		updateMenu.add(menuItem2);
		
		updateMenu.addSeparator();

		JMenuItem menuItem1 = new JMenuItem(aboutAction);
		menuItem1.setIcon((ImageIcon) aboutAction.getValue("TINY_ICON"));
		updateMenu.add(menuItem1);
		
		JMenuItem miFindLinkPartners2 = new JMenuItem(findLinkPartnersAction);
		miFindLinkPartners2.setIcon((ImageIcon) findLinkPartnersAction.getValue("TINY_ICON"));
		updateMenu.add(miFindLinkPartners2);
		
		// Kept in registerAction, so Enable switches it with the others.
		registerAction = new ImportFromArelis();		
		updateMenu.add(new JMenuItem(registerAction));

		updateMenu.addSeparator();

		JMenuItem menuItema = new JMenuItem(this.firstUpdateAction);
		menuItema.setIcon(transparentIcon);
		updateMenu.add(menuItema);
		
		JMenuItem menuItemb = new JMenuItem(this.firstUpdateForcedAction);
		menuItemb.setIcon(transparentIcon);
		updateMenu.add(menuItemb);
		
		JMenuItem menuItemc = new JMenuItem(this.firstUpdateCountAction);
		menuItemc.setIcon(transparentIcon);
		updateMenu.add(menuItemc);
		
 		updateMenu.addSeparator();
		
  		JMenuItem menuItemd = new JMenuItem(this.closeProjectAction);
 		menuItemd.setIcon(transparentIcon);
  		updateMenu.add(menuItemd);
  		
  		JMenuItem menuIteme = new JMenuItem(this.secondUpdateForcedAction);
 		menuIteme.setIcon(transparentIcon);
  		updateMenu.add(menuIteme);
  		
  		updateMenu.addSeparator();
  		
  		// The project's popup actions are created again here, so these items are separate
  		// instances from the ones in the toolbar's popup.
  		AbstractAction [] popupActions = getProject().createPopupActions();
		for (int i=0; i<popupActions.length; i++) {
			JMenuItem popupItem = new JMenuItem(popupActions[i]);
			popupItem.setIcon(transparentIcon);
			updateMenu.add(popupItem);
		}
		
  		final JPopupMenu.Separator popupSeparator = new JPopupMenu.Separator();
		updateMenu.add(popupSeparator);
		
		// getProxyItem(1) must be a ReferrersReport and getProxyItem(0) a DomainInfoReport, or these
		// casts throw ClassCastException while the menu is built.
		final AbstractAction [] refAboutActions = ((ReferrersReport)getProject().getProxyItem(1)).getActions();
		final JMenuItem [] refAboutItems = new JMenuItem[refAboutActions.length];
		for (int i=0; i<refAboutActions.length; i++) {
			refAboutItems[i] = new JMenuItem(refAboutActions[i]);
			refAboutItems[i].setIcon(transparentIcon);
			updateMenu.add(refAboutItems[i]);

		}
  		
  		final JPopupMenu.Separator statusbarSep = new JPopupMenu.Separator();
		updateMenu.add(statusbarSep);
  		
  		final AbstractAction [] domainActions = ((DomainInfoReport)getProject().getProxyItem(0)).getDomainActions();
		final JMenuItem [] domainItems = new JMenuItem[domainActions.length];
		for (int i=0; i<domainActions.length; i++) {
			domainItems[i] = new JMenuItem(domainActions[i]);
			domainItems[i].setIcon(transparentIcon);
			updateMenu.add(domainItems[i]);
		}
  		
  		updateMenu.addSeparator();
  		
  		// Each item state change copies the enabled state from the report actions into their menu
  		// items. Except on macOS, the referrer items follow isAlternateViewMode() and the domain items
  		// follow isDefaultViewMode(). On macOS they keep their visibility. Each separator is updated
  		// inside its loop, so with an empty action array it keeps its current visibility.
  		updateMenu.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				for (int i=0; i<refAboutItems.length; i++) {
					if (!SystemInfo.isMac())popupSeparator.setVisible(isAlternateViewMode());
					
					refAboutItems[i].setEnabled(refAboutActions[i].isEnabled());
					if (!SystemInfo.isMac())refAboutItems[i].setVisible(isAlternateViewMode());
				}
				for (int i=0; i<domainItems.length; i++) {
					if (!SystemInfo.isMac())statusbarSep.setVisible(isDefaultViewMode());
					
					domainItems[i].setEnabled(domainActions[i].isEnabled());
					if (!SystemInfo.isMac())domainItems[i].setVisible(isDefaultViewMode());
				}
			}
  		});
  		
		
		final JMenuItem multipleItem = new JMenuItem(Message.Arg(Application.getMessageBundle(), "update.multi")+ "...");
		multipleItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/multiple-updates.png")));
		// Needs Standard or higher; UpdateMultipleProjects then checks rights and running updates.
		multipleItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isStandardOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				UserInterface.this.UpdateMultipleProjects();
			}
		});
		updateMenu.add(multipleItem);
		return updateMenu;
	}

	/**
	 * Crawler, maps import, page analyzer and domain quality items reuse the actions created by
	 * populateToolBar, with small icons.
	 */
	private JMenu createToolsMenu() {
		final JMenu toolsMenu = new JMenu(Message.Arg(Application.getMessageBundle(),
				"menu.tools"));
		toolsMenu.add(new OpenProgressAction());
		
		JMenuItem menuItem0 = new JMenuItem(crawlerAction);
		menuItem0.setIcon(loadIcon("com/evdevel/ui/images/crawler16.png"));
		toolsMenu.add(menuItem0);
		
		JMenuItem menuItem2 = new JMenuItem(contactAction);
		menuItem2.setIcon(loadIcon("com/evdevel/ui/images/google-maps16.png"));
		toolsMenu.add(menuItem2);
		
		JMenuItem menuItem4 = new JMenuItem(feedbackAction);
		menuItem4.setIcon(loadIcon("com/evdevel/ui/images/webpage-analyzer16x16.png"));
		toolsMenu.add(menuItem4);
		
		JMenuItem menuItem6 = new JMenuItem(domainQualityAction);
		menuItem6.setIcon(loadIcon("com/evdevel/ui/images/qa16.png"));
		toolsMenu.add(menuItem6);
		
		
		Action viewLogAction = new ViewLogAction();
		JMenuItem viewLogMenuItem = new JMenuItem(viewLogAction);
		viewLogMenuItem.setIcon((ImageIcon) viewLogAction.getValue("TINY_ICON"));
		toolsMenu.add(viewLogMenuItem);
		
		Action userNotesAction = new ShowUserNotesDialogAction();
		JMenuItem userNotesMenuItem = new JMenuItem(userNotesAction);
		userNotesMenuItem.setIcon((ImageIcon) userNotesAction.getValue("TINY_ICON"));
		toolsMenu.add(userNotesMenuItem);
		
  		toolsMenu.add(new ShowLinkPageWizard());
  		JMenuItem webpageAnalyzerMenuItem = new JMenuItem(Message.Arg(Application.getMessageBundle(), "website.optimisation"));
  		webpageAnalyzerMenuItem.setIcon(loadIconFromImages("wo16"));
  		webpageAnalyzerMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null url and display set to true open the optimisation window without a start
				// page.
				UserInterface.DisplayWebsiteOptimisation(null, true);
			}
  		});
  		toolsMenu.add(webpageAnalyzerMenuItem);
		
		return toolsMenu;
	}
	
	/**
	 * display the keyword optimisation for the project's websites
	 * @return the optimisation window, or null if it was not opened
	 */
	public static ALMKeywordOptimizationUI DisplayWebsiteOptimisation(String url, boolean display) {
		// When the window is already open it is only brought to the front and null is returned.
		// Otherwise the project's keywords become plain strings and every website URL becomes
		// "domain/url". Example: domain d with URL p gives "d/p".
		if (!LicenseManager.isStandardOrHigher()) {
			DisplayFeatureNotAvailableMessage();
			return null;
		}
		if (WebsiteAnalysisWindow.isWindowShowing()) {
			WebsiteAnalysisWindow.focusWindow();
		} else {
			final Vector keywordsObjects = ((UserInterface) instance).getProject().getDatabase().getKeywords();
			final ArrayList keywordsStrings = new ArrayList();
			// A null keyword list simply leaves the list of keyword strings empty.
			if (null != keywordsObjects) {
				Iterator iterator = keywordsObjects.iterator();
				while (iterator.hasNext()) {
					Keyword key = (Keyword) iterator.next();
					keywordsStrings.add(key.GetKeyword());
				}
			}
			final ArrayList urls = new ArrayList();
			// The websites are read through a project reader task, which runQuery fills while
			// readDatabasesRetry runs it.
			ProjectDbReaderTask dbReaderTask = new ProjectDbReaderTask() {
				public String getReaderName() {
					return "Website Optimization Website Reader";
				}
				public void runQuery() throws SQLite.Exception, ConfigurationException {
					Website [] websites = ((UserInterface) instance).getProject().getWebsites(this);
					if (websites != null) {
						for (int i=0; i<websites.length; i++) {
							ArrayList list = websites[i].GetURLs();
							for (int j=0; j<list.size(); j++) {
								WebsiteURL websiteURL = (WebsiteURL) list.get(j);
								urls.add(websites[i].GetDomain() + "/" + websiteURL.GetURL());
							}
						}
					}
				}
			};
			((UserInterface) instance).getProject().readDatabasesRetry(dbReaderTask);
			ALMKeywordOptimizationUI optimisation = new ALMKeywordOptimizationUI(urls, keywordsStrings, ((UserInterface) instance).getProject(), url, display);
			optimisation.show();
			return optimisation;
		}
		return null;
	}

    private static class ShowSEAction extends AbstractAction {
        public ShowSEAction() {
            putValue(Action.NAME, Message.Arg(resourceBundle, "se.update.title") + "...");
        }

        public void actionPerformed(ActionEvent e) {
            SearchEngineUpdates.ShowSearchEngineUpdates();
        }
    }

    /**
     * F1 opens the assistant; the toolbar also gets a button for this action.
     */
    class AssistantAction extends AbstractAction {

        public AssistantAction() {
            putValue(AbstractAction.NAME, AbstractUserInterface.getMessage("assistant")); //$NON-NLS-1$
            putValue(AbstractAction.SHORT_DESCRIPTION, AbstractUserInterface.getMessage("assistant")); //$NON-NLS-1$
            putValue(AbstractAction.SMALL_ICON, AbstractUserInterface.loadIcon("com/evdevel/ui/images/assistant.png")); //$NON-NLS-1$
            putValue("TINY_ICON", AbstractUserInterface.loadIcon("com/evdevel/ui/images/assistant16.png")); //$NON-NLS-1$ //$NON-NLS-2$
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        public void actionPerformed(ActionEvent e) {
            ShowAssistant();
        }
    }

	/**
	 * Ctrl+Shift+F opens the FTP profiles book.
	 */
	private class FTPBookAction extends AbstractAction
	{
		FTPBookAction()
		{
			super();
			putValue(NAME, Message.Arg(resourceBundle, "ftpbook.button"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "ftpbook.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp24x24.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png")));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent ae)
		{
			new FtpProfilesBookDialog(getHelpDialog()).showDialog(GetFrame());
		}
	}

	/**
	 * Ctrl+Shift+A opens the address book.
	 */
	private class AddressBookAction extends AbstractAction
	{
		AddressBookAction()
		{
			super();
			putValue(NAME, Message.Arg(resourceBundle, "addressbook.button"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "addressbook.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.
					getSystemResource("com/evdevel/ui/images/addressbook.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.
					getSystemResource("com/evdevel/ui/images/addressbook16.png")));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent ae)
		{
			new AddressBookDialog(getHelpDialog()).showDialog(GetFrame());
		}
	}

	private JMenu createOptionsMenu()
	{
		JMenu thisMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "options.menu"));

		Action action = new OpenPrefsAction();
		JMenuItem item = new JMenuItem(action);
		item.setIcon((ImageIcon)action.getValue("TINY_ICON"));
		thisMenu.add(item);

		AbstractAction abAction = new AddressBookAction();
		item = new JMenuItem(abAction);
		item.setIcon((ImageIcon)abAction.getValue("TINY_ICON"));
		thisMenu.add(item);

		AbstractAction ftpBookAction = new FTPBookAction();
		item = new JMenuItem(ftpBookAction);
		item.setIcon((ImageIcon)ftpBookAction.getValue("TINY_ICON"));
		thisMenu.add(item);

		final JMenu headersMenu = new JMenu(Message.Arg(resourceBundle, "headers.footers"));
        this.configureMenuMargin(headersMenu);
		URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/headerfooter.png");
		headersMenu.setIcon(new ImageIcon(iconURL));
		thisMenu.add(headersMenu);

		// The headers and footers submenu is filled from the current project each time it opens.
		headersMenu.addMenuListener(new MenuListener()
		{
			public void menuCanceled(MenuEvent event)
			{
			}

			/**
			 * Populates the headers and footers menu.
			 */
			public void menuSelected(MenuEvent event)
			{
				populateHeadersFootersMenu(headersMenu, currentProject);
			}

			public void menuDeselected(MenuEvent event)
			{
			}
		});

		thisMenu.addSeparator();

		JMenuItem linkPageTemplatesItem = new JMenuItem(Message.Arg(Application.getResourceBundle(),
				"manage.linkpage.htm") + "...");
		linkPageTemplatesItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// The link page template manager needs Professional or higher.
				if (!LicenseManager.isProfessionalOrHigher())
				{
					DisplayFeatureNotAvailableMessage();
					return;
				}
				LinkPageHTMLTemplateManager linkPageHtmlTemplates = new LinkPageHTMLTemplateManager();
			}
		});
		linkPageTemplatesItem.setIcon(UserInterface.transparentIcon);
		thisMenu.add(linkPageTemplatesItem);

		JMenuItem categoriesOptions = new JMenuItem(Message.Arg(Application.getResourceBundle(), "manage.linkcat") + "...");
		categoriesOptions.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				new LinkCategoryManager(getProject(), null).Show();
			}
		});
		categoriesOptions.setIcon(UserInterface.transparentIcon);
		thisMenu.add(categoriesOptions);

		JMenuItem agOptions = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "accessgroup.manager") + "...");
		agOptions.setIcon(UserInterface.transparentIcon);
		agOptions.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// isProfileManagerAllowed is true below Enterprise, and then only the no-rights
				// warning appears. Users whose access group id is not 0 get the cannot-edit
				// warning instead; only group 0 reaches the access group manager.
				if (isProfileManagerAllowed())
				{
					showNoRightsWarning();
					return;
				}
				else if (AbstractApplication.GetUserAccessGroup().GetId() != 0)
				{
					JOptionPane.showMessageDialog(GetFrame(),
                            Message.Arg(AbstractApplication.getResourceBundle(), "accessgroup.cannot.edit"),
                            Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
                            JOptionPane.WARNING_MESSAGE);
					return;
				}

				AccessGroupManager agManager = new AccessGroupManager();
			}
		});
		thisMenu.add(agOptions);

		final JMenuItem proxyManagerMenuItem = new JMenuItem(Message.Arg(
				AbstractApplication.getResourceBundle(), "manage.proxies") + "...");
		proxyManagerMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				ShowProxyManager();
			}
		});
		proxyManagerMenuItem.setIcon(UserInterface.transparentIcon);
		thisMenu.add(proxyManagerMenuItem);

		this.addBrowserManagerMenuItem(thisMenu);

        thisMenu.addSeparator();

		// Also resets currentLayout to the default layout and builds the layout menu.
		createLayoutMenu(thisMenu);

		final JMenu userMenu = new JMenu(Message.Arg(resourceBundle, "user.profiles"));
        this.configureMenuMargin(userMenu);
		userMenu.setIcon(UserInterface.transparentIcon);
		thisMenu.add(userMenu);

		// The user profiles submenu is also filled again each time it opens.
		userMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent event)
			{
				populateProfileMenu(userMenu);
			}

			public void menuDeselected(MenuEvent event)
			{
			}

			public void menuCanceled(MenuEvent event)
			{
			}
		});

		thisMenu.addSeparator();

		// User contact details -------------------------------

		final JMenuItem contactDetails = new JMenuItem(Message.Arg(Application.getResourceBundle(),
				"contact.details") + "...");
		contactDetails.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// 0 here and 1 in DisplayContactEmailPrefs select which part of the contact
				// details dialog is shown.
				new EditContactDetails(GetFrame(), 0);
			}
		});
		contactDetails.setIcon(UserInterface.transparentIcon);
		thisMenu.add(contactDetails);

		thisMenu.addSeparator();
		
		final JMenuItem item_SEEP = new JMenuItem(getMessage("se.extra.parameters"));
		item_SEEP.setIcon(UserInterface.transparentIcon);
		item_SEEP.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				new SearchEngineQueryEditor();
			}
		});
		thisMenu.add(item_SEEP);
		
		return thisMenu;
	}

	public void DisplayContactEmailPrefs()
	{
		new EditContactDetails(GetFrame(), 1);
	}

	/**
	 * Builds the help menu.
	 * 
	 * @return the built help menu
	 */
	private JMenu createHelpMenu()
	{
		helpMenu = new JMenu(editionName);

		Action assistantAction = new AssistantAction();
		helpMenu.add(assistantAction).setIcon((Icon)assistantAction.getValue("TINY_ICON"));

		JMenuItem item;
		Action helpAction = new HelpAction();
		item = new JMenuItem(helpAction);
		item.setIcon((ImageIcon)helpAction.getValue("TINY_ICON"));

		helpMenu.add(item);
		
		item = new JMenuItem(Message.Arg(Application.getResourceBundle(), "dynamic.help"));
		item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/info16.png")));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showContextHelp();
			}
		});
		helpMenu.add(item);
		
		item = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "what.is.new") + "...");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				showFeatures();
			}
		});
		item.setIcon(UserInterface.transparentIcon);
		helpMenu.add(item);
		helpMenu.addSeparator();
		
		// A new error reporting dialog is built with each menu; only its action is placed in the
		// menu.
		final ErrorReportingDialog bugreportDialog = new ErrorReportingDialog(getProject(), this);
		item = new JMenuItem(bugreportDialog.getAction());
		item.setIcon(UserInterface.transparentIcon);
		helpMenu.add(item);

		final JMenuItem showSystemProperties = new JMenuItem(getMessage("system.props.title") + "...",
				UserInterface.transparentIcon);
		showSystemProperties.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new SystemPreferencesDialog();
			}
		});
		helpMenu.add(showSystemProperties);

		helpMenu.addSeparator();
		if (LicenseManager.isEvaluation())
		{
			// Purchase menu
			JMenuItem miPurchase = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(),
					"trial.purchase"));
			miPurchase.setIcon(IconSet.purchaseIcon);
			miPurchase.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					UserInterface.OpenPurchaseURL();
				}
			});
			helpMenu.add(miPurchase);
		}
		else if (!LicenseManager.isEnterpriseOrHigher())
		{
			// Upgrade menu
			JMenuItem miUpgrade = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(),
					"upgrade.license"));
			miUpgrade.setIcon(IconSet.purchaseIcon);
			miUpgrade.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					UserInterface.OpenUpgradeURL();
				}
			});
			helpMenu.add(miUpgrade);
		}
		

		RegisterDialog registerDialog = new RegisterDialog(GetFrame());
		JMenuItem registerMenuItem = new JMenuItem(registerDialog.getRegisterAction());
		registerMenuItem.setIcon(IconSet.registerIcon);
		helpMenu.add(registerMenuItem);

		// With remote database access a second register item appears for the server.
		if (AbstractApplication.IsRemoteDatabaseAccess())
		{
			RegisterDialog registerServerDialog = new RegisterDialog(GetFrame(), true);
			JMenuItem rsItem = new JMenuItem(registerServerDialog.getRegisterAction());
			rsItem.setMnemonic(KeyEvent.VK_S);
			rsItem.setIcon(IconSet.registerIcon);
			helpMenu.add(rsItem);
		}

		if (LicenseManager.isEvaluation())
		{
			item = new JMenuItem(new ChangeTrialType(false));
			item.setIcon(transparentIcon);
			helpMenu.add(item);
		}
		else
		{
			if (!LicenseManager.isFree() && (LicenseManager.isEvaluationOffered() ||
					(!LicenseManager.isEnterpriseOrHigher() && !LicenseManager.isNavigationEnabled())))
			{
				item = new JMenuItem(new EvaluateEnterprisePro());
				item.setIcon(transparentIcon);
				helpMenu.add(item);
			}
		}

		helpMenu.addSeparator();
		item = new JMenuItem(new ShowSEAction());
		item.setIcon(transparentIcon);
		helpMenu.add(item);

		final AboutBox aboutBox = new AboutBox(this);
		item = new JMenuItem(aboutBox.getAboutAction());
		item.setIcon(UserInterface.transparentIcon);
		helpMenu.add(item);

		return helpMenu;
	}

	/**
	 * Removes the old Help menu and appends the new one. Help was the last menu, so its position
	 * does not change.
	 */
	public void UpdateHelpMenu()
	{
		menuBar.remove(helpMenu);
		createHelpMenu();
		menuBar.add(helpMenu);
		mainFrame.setJMenuBar(menuBar);
	}

	/**
	 * Builds the panel holding the toolbars
	 */
	private JPanel createToolBarPanel()
	{
		JToolBar assistantToolbar = new JToolBar();
		assistantToolbar.setFloatable(false);
		assistantToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		bottomPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));

		assistantToolbar.add(createToolButton(new AssistantAction()));
		assistantToolbar.addSeparator();
		bottomPanel.add(assistantToolbar);

		JToolBar fileToolbar = new JToolBar();
		fileToolbar.setFloatable(false);
		fileToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		populateToolBar(fileToolbar);
		fileToolbar.addSeparator();

		bottomPanel.add(fileToolbar);

		// Initialize the project toolbar ----------------------
		JToolBar projectToolbar = new JToolBar();
		projectToolbar.setFloatable(false);
		projectToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		if (newProjectAction == null)
			newProjectAction = new NewProjectAction();
		projectToolbar.add(createToolButton(newProjectAction));

		if (deleteProjectAction == null)
			deleteProjectAction = new DeleteProjectAction();
		projectToolbar.add(createToolButton(deleteProjectAction));

		if (duplicateProjectAction == null)
			duplicateProjectAction = new DuplicateProjectAction();
		projectToolbar.add(createToolButton(duplicateProjectAction));

		if (copyAction == null)
			copyAction = new ResetProjectAction();
		JButton projReset = createToolButton(copyAction);
		projReset.setIcon((ImageIcon)copyAction.getValue("TINY_ICON"));
		projectToolbar.add(projReset);
		
		if (projectSettingsAction2 == null)
			projectSettingsAction2 = new ProjectSettings(getProject());
		
		projectToolbar.add(createToolButton(projectSettingsAction2));

		projectToolbar.addSeparator();
		bottomPanel.add(projectToolbar);
		
		// Initialize the report toolbar 
		JToolBar reportToolbar = new JToolBar();
		reportToolbar.setFloatable(false);
		reportToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		populateReportToolBar(reportToolbar);

		bottomPanel.add(reportToolbar);

		// Initialize the options toolbar 
		JToolBar optionsToolbar = new JToolBar();
		optionsToolbar.setFloatable(false);
		optionsToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		optionsToolbar.addSeparator();

		// add task scheduler button
		optionsToolbar.add(createToolButton(new ScheduleDialogAction()));

		// add preferences button
		optionsToolbar.add(createToolButton(new OpenPrefsAction()));

		// add log button
		optionsToolbar.add(createToolButton(new ViewLogAction()));

		// add address book
		optionsToolbar.add(createToolButton(new AddressBookAction()));
		
		// add ftp  book
		optionsToolbar.add(createToolButton(new FTPBookAction()));
		
		// add user notes
		optionsToolbar.add(createToolButton(new ShowUserNotesDialogAction()));
		
		// website optimisations
		optionsToolbar.add(createToolButton(new WebsiteOptimizationAction()));
		
		// add help button
		optionsToolbar.add(createToolButton(new HelpAction()));
		
		bottomPanel.add(optionsToolbar);

		return bottomPanel;
	}

	/**
	 * Flat, icon-only, not focusable; ButtonHoverListener raises the border only while the mouse
	 * is over an enabled button.
	 */
	private JButton createToolButton(Action action)
	{
		JButton button = new JButton(action);
		// Toolbar buttons show only their icon
		button.setText(null);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.addMouseListener(new ButtonHoverListener());
		setButtonBorder(button, true);
		button.setMargin(getDefaultInsets());
		button.revalidate();
		return button;
	}

	/**
	 * Flat means an empty outer border with 5, 4, 3, 4 padding; raised means a single bevel with
	 * padding one pixel smaller on each side.
	 */
	private void setButtonBorder(JButton button, boolean flat)
	{
		if (flat)
			button.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(4, 3, 2, 3)));

		button.setMargin(getDefaultInsets());
	}

	/**
	 * Drops the raised look of both parts of a split button when its popup closes or is cancelled.
	 */
	class PopupButtonsListener implements PopupMenuListener
	{
		JButton firstButton;
		JButton secondButton;

		PopupButtonsListener(JButton firstButton, JButton secondButton)
		{
			this.firstButton = firstButton;
			this.secondButton = secondButton;
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
			setButtonBorder(firstButton, true);
			setButtonBorder(secondButton, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			setButtonBorder(firstButton, true);
			setButtonBorder(secondButton, true);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
	}
	
	
	/**
	 * Shows the general dialog window for preferences
	 */
	class OpenPrefsAction extends AbstractAction
	{
		public OpenPrefsAction()
		{
			final java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

			URL sUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs16.png"); //$NON-NLS-1$
			putValue("TINY_ICON", new ImageIcon(sUrl)); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "prefs.button")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "prefs.tooltip")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent e)
		{
			showPreferences();
		}
	}

	//
	// Tab Reports --------------------------------------------------------------------------------
	//

	/**
	 * Display the "Help" tab and switch to it
	 * <p/>
	 * Show the help tab with the default topic
	 */
	private void showDefaultHelpTab()
	{
		ShowHelpTab(null);
	}

	/**
	 * Display the "Help" tab and switch to it Show the help tab with a specific topic id
	 * 
	 * @param itemId
	 *           the id of the topic where to navigate
	 */
	public void ShowHelpTab(String itemId)
	{
		// Create the help report on first use
		if (helpReport == null)
		{
			helpReport = new HelpReport(getProject());
			getProject().showHelp(helpReport);
		}

		AddReportToUI(helpReport);

		// Navigate to the requested topic
		if (itemId == null || helpReport.getHelpViewer() == null)
			return;

		try
		{
			helpReport.getHelpViewer().setCurrentID(itemId);
		}
		catch (BadIDException e)
		{
			AbstractApplication.logMessage(Level.SEVERE, Message.Arg(resourceBundle,
					"help.itemnotfound"), e);
		}
	}

	/**
	 * Exact title match; GetIndexForTitle with a prefix match is used only where titles carry
	 * suffixes.
	 */
	private int findTabIndex(String tabTitle)
	{
		return GetIndexForTitle(tabTitle, false);
	}

	/**
	 * Returns the index of the tab it finds with the specified title. If the searchFirstLetters
	 * parameter is true, than the comparison is made only with the first letters of the tab's title
	 * and those specified by the searchedTitle parameter
	 * 
	 * @param searchedTitle
	 *           the title to search for
	 * @param searchFirstLetters
	 *           if this parameter is true, then the comparison is made only with the first letters
	 *           of the searched title and the titles of the tabs
	 * @return the index of the searched tab
	 */
	public int GetIndexForTitle(String searchedTitle, boolean searchFirstLetters)
	{
		// Returns the first match in tab order. Example: searching "Reports" as a prefix with tabs
		// "Reports (2)" and "Reports" returns the first, even though the second matches exactly.
		for (int i = 0; i < reportTabs.getTabCount(); i++)
		{
			String tabTitle = reportTabs.getTitleAt(i);

			if (searchFirstLetters)
			{
				if (tabTitle.startsWith(searchedTitle))
					return i;
			}
			else if (tabTitle.equals(searchedTitle))
				return i;
		}

		return -1;
	}
	



	

	/**
	 * Creates the update buttons and the actions shared with the menus. The arrow next to the
	 * start button opens a popup with the update variants, the find-link-partners item, the
	 * project's popup actions and, added by DropdownButtonListener, the referrer and domain
	 * actions.
	 */
	private void populateToolBar(JToolBar toolBar) {
		if (startUpdateAction == null) {
			startUpdateAction = new StartUpdateAction();
		}

		JButton updateButton = createToolButton(startUpdateAction);

		toolBar.add(updateButton);
		URL arrowUrl = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
		JButton arrowButton = new JButton(new ImageIcon(arrowUrl));
		arrowButton.setFocusable(false);
		arrowButton.setContentAreaFilled(false);
		arrowButton.setToolTipText(Message.Arg(resourceBundle, "downstart.tooltip"));
		setButtonBorder(arrowButton, true);
		arrowButton.setMargin(getDefaultInsets());
		arrowButton.revalidate();
		toolBar.add(arrowButton);

		JPopupMenu popupMenu = new JPopupMenu();

		// These variant actions are kept in fields so that Enable and createUpdateMenu use the
		// same instances.
		firstUpdateAction = new FirstUpdateAction();
		firstUpdateForcedAction = new FirstUpdateForcedAction();
		closeProjectAction = new SecondUpdateAction();
		firstUpdateCountAction = new FirstUpdateOnlyCountAction();
		secondUpdateForcedAction = new SecondUpdateForcedAction();

		popupMenu.add(new JMenuItem(firstUpdateAction));
		popupMenu.add(new JMenuItem(firstUpdateForcedAction));
		popupMenu.add(new JMenuItem(firstUpdateCountAction));

		popupMenu.addSeparator();

		findLinkPartnersAction = new FindLinkPartnersSelectionAction(getProject());
		JMenuItem menuItem = new JMenuItem(findLinkPartnersAction);
		menuItem.setIcon((ImageIcon) findLinkPartnersAction.getValue("TINY_ICON"));
		popupMenu.add(menuItem);

		popupMenu.addSeparator();

		popupMenu.add(new JMenuItem(closeProjectAction));

		popupMenu.add(new JMenuItem(secondUpdateForcedAction));

		// The separator is added even when the project returns no popup actions.
		AbstractAction[] array = getProject().createPopupActions();
		popupMenu.addSeparator();
		for (int i = 0; i < array.length; i++) {
			popupMenu.add(array[i]);
		}

		popupMenu.addPopupMenuListener(new PopupButtonsListener(updateButton, arrowButton));

		// Proxy item 1 must be a ReferrersReport and proxy item 0 a DomainInfoReport, otherwise
		// these casts throw while the toolbar is built.
		ReferrersReport referrersReport = (ReferrersReport) currentProject.getProxyItem(1);
		DomainInfoReport domainInfoReport = (DomainInfoReport) currentProject.getProxyItem(0);
		arrowButton.addActionListener(new DropdownButtonListener(updateButton, arrowButton, referrersReport.getActions(),
				domainInfoReport.getDomainActions(), popupMenu));

		// Keeps both halves of the split button raised while its popup is open.
		arrowButton.addMouseListener(new ButtonHoverPopupListener(updateButton, arrowButton, popupMenu));

		// pauseButton is kept because updateUpdateButtons swaps its icon and tooltip between pause
		// and resume.
		checkUpdateAction = new PauseAction();
		pauseButton = createToolButton(checkUpdateAction);
		toolBar.add(pauseButton);

		stopAction = new StopAction();
		JButton stopButton = createToolButton(stopAction);
		toolBar.add(stopButton);

		toolBar.addSeparator();
		ContactDetailsNavigator contactDetailsAction = new ContactDetailsNavigator();
		toolBar.add(createToolButton(contactDetailsAction));

		toolBar.add(createToolButton(new AbstractUserInterface.AddBookmark()));
		toolBar.addSeparator();

		aboutAction = new ManuallyAddAction();
		toolBar.add(createToolButton(aboutAction));
		toolBar.add(createToolButton(findLinkPartnersAction));

		// The crawler, maps importer, page analyzer and domain quality actions each need
		// Enterprise or higher when clicked.
		crawlerAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new SiteCrawler(getProject());

			}
		};
		crawlerAction.putValue(Action.NAME, getMessage("site.crawler"));
		crawlerAction.putValue(Action.SHORT_DESCRIPTION, getMessage("site.crawler"));
		crawlerAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/crawler.png"));
		toolBar.add(createToolButton(crawlerAction));

		contactAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}

				(new GoogleMapsImportListener()).actionPerformed(e);

			}
		};
		contactAction.putValue(Action.NAME, getMessage("google.map.importer"));
		contactAction.putValue(Action.SHORT_DESCRIPTION, getMessage("google.map.importer"));
		contactAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/google-maps.png"));
		toolBar.add(createToolButton(contactAction));

		feedbackAction = new AbstractAction() {

			public void actionPerformed(ActionEvent arg0) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new WebpageAnalyzer(getProject());
			}

		};
		feedbackAction.putValue(Action.NAME, getMessage("page.analyzer"));
		feedbackAction.putValue(Action.SHORT_DESCRIPTION, getMessage("page.analyzer"));
		feedbackAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/webpage-analyzer.png"));
		toolBar.add(createToolButton(feedbackAction));

		domainQualityAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new DomainQualityAnalyzer(getProject(), null);

			}
		};
		domainQualityAction.putValue(Action.NAME, getMessage("analyze.domains"));
		domainQualityAction.putValue(Action.SHORT_DESCRIPTION, getMessage("analyze.domains"));
		domainQualityAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/qa24.png"));
		toolBar.add(createToolButton(domainQualityAction));

		toolBar.revalidate();
	}

	/**
	 * Builds the new-report button and its arrow. The arrow's popup is refilled from the project's
	 * UI templates each time it is about to show. The null action arrays give
	 * DropdownButtonListener nothing extra to add.
	 */
	private void populateReportToolBar(JToolBar toolBar) {
		ShowNewTemplateWizard action = new ShowNewTemplateWizard(null);
		JButton button = new JButton(action);
		button.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reports.png")));
		button.setText(null);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.setToolTipText(Message.Arg(resourceBundle, "new.report"));
		setButtonBorder(button, true);
		button.addMouseListener(new ButtonHoverListener());
		button.setMargin(getDefaultInsets());
		button.revalidate();
		toolBar.add(button);

		URL arrowUrl = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
		final JButton genButton = new JButton(new ImageIcon(arrowUrl));
		genButton.setFocusable(false);
		genButton.setContentAreaFilled(false);
		genButton.setToolTipText(Message.Arg(resourceBundle, "gen.report"));
		setButtonBorder(genButton, true);
		genButton.setContentAreaFilled(false);
		genButton.setMargin(getDefaultInsets());
		genButton.revalidate();
		toolBar.add(genButton);

		final JPopupMenu popupMenu = new JPopupMenu();
		// Both buttons get the hover listener, so the pair lights up together and stays raised
		// while the popup is showing.
		button.addMouseListener(new ButtonHoverPopupListener(button, genButton, popupMenu));
		genButton.addMouseListener(new ButtonHoverPopupListener(button, genButton, popupMenu));

		// / popup menu for the generate reports button
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

				setButtonBorder(genButton, true);
				setButtonBorder(button, true);
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				popupMenu.removeAll();
				ArrayList list = getProject().getUITemplates();
				if (list != null && list.size() > 0) {
					addPopupReportItems(popupMenu, list, INDEX_ZERO);
				}
			}
		});
		genButton.addActionListener(new DropdownButtonListener(button, genButton, null, null, popupMenu));
	}

	public void ChangeProjectSelection(String selection) {

		ChangeProjectSelection(selection, false);
	}

	/**
	 * Refills the combo with the stored project names while the guard is paused, so that no
	 * project switch is triggered. A selection missing from the list is appended at the end.
	 * Example: names [A, B] and selection C give [A, B, C] with C selected; selection B gives [A,
	 * B] with B selected.
	 */
	public void ChangeProjectSelection(String selection, boolean delete) {

		if (projectCombo == null) {
			return;
		}

		itemGuard.suspendEvents();
		projectCombo.removeAllItems();

		// The delete case reads the project results again first, so a removed project drops out of
		// the names read next.
		if (delete) {
			Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null);
		}

		boolean addTmp = true;

		/*recreate list of projects*/
		final ArrayList list = Application.GetApplicationStorage().getProjectNames(true);

		if (list != null && list.contains(selection))
			addTmp = false;

		for (int i = 0; list != null && i < list.size(); i++) {
			String name = (String) list.get(i);

			projectCombo.addItem(name);
		}

		if (addTmp) {
			projectCombo.addItem(selection);
		}

		projectCombo.setSelectedItem(selection);

		// Events flow again only after the selection is set, so the combo's own change events from
		// the rebuild are dropped.
		itemGuard.resumeEvents();

		projectCombo.repaint();
	}

	/**
	 * Case-insensitive, so a name differing only in case counts as taken.
	 */
	private static boolean containsProjectName(String projectName) {
		ArrayList list = Application.GetApplicationStorage().getProjectNameList(true);
		for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
			String prj = iter.next();
			if (prj.equalsIgnoreCase(projectName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks that the given project name is a valid name and is not already
	 * used, asking the user for another name until it is. Returns null if the
	 * user cancels.
	 */
	public static String ValidateProjectName(String newName) {
		// Repeats until the name is a valid file name and not taken. Each failure shows the
		// matching warning and asks again with the last name prefilled; a null reply means the
		// user cancelled. Example: an invalid name shows the illegal-name warning, then a taken
		// name shows the two-line duplicate text.
		while (true) {
			boolean invalid = !FileUtils.isValidFileName(newName);
			boolean duplicate = !invalid && containsProjectName(newName);

			if (!(invalid || duplicate))
				break;

			Object msg = null;

			if (invalid) {
				msg = Message.Arg(Application.getResourceBundle(), "illegal.project.name");
			} else if (duplicate) {
				msg = new Object[]
				{ Message.Arg(Application.getResourceBundle(), "new.prj.name1"),
						Message.Arg(Application.getResourceBundle(), "new.prj.name2") };
			}

			JOptionPane
					.showMessageDialog(GetFrame(), msg, Message.Arg(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);

			newName = JOptionPane.showInputDialog(GetFrame(), Message.Arg(Application.getResourceBundle(), "rename.newname"), newName);

			if (newName == null) {
				return null;
			}
		}

		return newName;
	}

	private JPanel getProjectSelectionPanel() {
		if (contentPanel != null) {
			return contentPanel;
		}
		contentPanel = new JPanel(new GridBagLayout());
		// Creates the data folder under the application folder when it is missing; the result of
		// mkdirs is not checked.
		String dataPath = Application.GetApplicationFolder() + "/data";
		File dataFolder = new File(dataPath);
		if (!dataFolder.exists()) {
			dataFolder.mkdirs();
		}
		projectCombo = new JCombo();
		projectCombo.setFocusable(false);
		ArrayList list = Application.GetApplicationStorage().getProjectNames(true);
		for (int i = 0; i < list.size(); i++) {
			projectCombo.addItem(list.get(i));
		}
		// The current project is selected before the guard listener is attached, so this first
		// selection does not switch the project.
		projectCombo.setSelectedItem(currentProject.getProjectName());
		// Handles a new selection in the project combo; the DESELECTED event for the previous item
		// is ignored, so one user choice switches the project once.
		itemGuard = new ItemChangeGuard() {
		@Override
		public void onItemChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Switching is refused while the project reports unused items; the combo is put
				// back to the current project. The count is shown in the warning.
				int currentStatus = getProject().getUnusedCount();
				if (currentStatus > 0) {
					JOptionPane.showMessageDialog( UserInterface.GetFrame(),
								Message.Arg(Application.ds(), "cannot.change.project",
									getProject().getProjectName(), String.valueOf(currentStatus)),
								Message.Arg(Application.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
					ChangeProjectSelection( getProject().getProjectName());
					return;
				}
				// A running contact update needs the user's consent, and is then stopped before
				// the switch goes on.
				if (IsContactInfoUpdateRunning()) {
					if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(), 
						Message.Arg(Application.ds(), "contact.update.switch.warning"), 
						Message.Arg(Application.ds(), "warning"), JOptionPane.YES_NO_OPTION,	JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
						return;
					}
					ContactUpdater.requestStop();
					SetContactInfoUpdateRunning(false);
				}
				// Busy states bring up the update-running dialog. Cancel puts the combo back.
				// Option 1 while loaded or updating stores the chosen name as a pending selection
				// and releases resources, leaving the switch to the project. Option 1 with only
				// suspended updates cancels keyword analysis and goes on to reload. Option 0 also
				// goes on.
				if (getProject().isLoaded() || Project.isUpdateRunning() || getProject().isUpdatesSuspended()) {
					int updateStatus = UpdateRunningDialog.Show( UserInterface.GetFrame(), 
						UserInterface.resourceBundle.getString( "warning"), 1, true);
					if (updateStatus == JOptionPane.CANCEL_OPTION) {
						ChangeProjectSelection( getProject().getProjectName());
						return;
					} else if (updateStatus == 1) {
						if (getProject().isLoaded() || Project.isUpdateRunning()) {
							getProject().setPendingSelection(((String) projectCombo.getSelectedItem()));
							if(getProject().isUpdatesSuspended()) {
								KeywordAnalyzerReport.cancelAnalysis();
							}						
							getProject().releaseResources();
							return;
						} else {
							KeywordAnalyzerReport.cancelAnalysis();
						} 
					}
				}
			
				String newProject = (String) projectCombo.getSelectedItem();
				getProject().reloadProject( newProject);
			}
		}
		};
		projectCombo.addItemListener(itemGuard);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(2, 2, 2, 2);
		JLabel label = new JLabel(Message.Arg(resourceBundle, "prj.menu") + ":");
		contentPanel.add(label, constraints);
		constraints.gridx = 1;
		contentPanel.add(projectCombo, constraints);
		constraints.gridx = 2;
		createProjectListButton();
		contentPanel.add(helpToggleButton, constraints);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return contentPanel;
	}

	/**
	 * The button selects every row of the given tree panel's tree through SelectAllTargets.
	 */
	public JButton GetSelectAllButton(TreePanel treePanel) {
		JButton button = new JButton(new SelectAllTargets(treePanel));
		button.setMargin(getDefaultInsets());
		button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		button.setFocusable(false);
		return button;
	}

	/**
	 * Header row with the title label in the centre and two or three equal buttons on the right;
	 * settingsFirst swaps settings and select-all, and the extra button always comes last. A null
	 * title falls back to the "domains" text.
	 */
	public JPanel GetTargetDomainsHeaderPanel(TreePanel treePanel, JButton extraButton, String title, boolean settingsFirst) {
		JPanel panel = new JPanel(new BorderLayout());
		AbstractAction settingsAction = new ProjectSettings(getProject());
		JButton settingsButton = new JButton(settingsAction);
		settingsButton.setMargin(getDefaultInsets());
		JButton selectAllButton = GetSelectAllButton(treePanel);
		settingsButton.setText("");
		if (extraButton != null) {
			extraButton.setMargin(getDefaultInsets());
		}
		settingsButton.setIcon((ImageIcon) settingsAction.getValue("TINY_ICON"));
		settingsButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		settingsButton.setFocusable(false);
		String labelText = title == null ? Message.Arg(Application.getResourceBundle(), "domains") : title;
		JLabel label = new JLabel(labelText);
		label.setIcon(DomainIcons.kDomainIcon);
		if (treePanel != null) {
			UiUtils.applyHeaderStyle(label, treePanel.getHeaderStyle());
		}
		label.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		JPanel buttonsPanel = new JPanel(new GridLayout(1, extraButton != null ? 3 : 2));
		if (!settingsFirst) {
			buttonsPanel.add(selectAllButton);
			buttonsPanel.add(settingsButton);
		} else {
			buttonsPanel.add(settingsButton);
			buttonsPanel.add(selectAllButton);
		}
		if (extraButton != null) {
			extraButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			buttonsPanel.add(extraButton);
		}
		panel.add(buttonsPanel, "East");
		panel.add(label, "Center");
		return panel;
	}

	/**
	 * View mode 1 shows the referrer actions in the update menu and dropdown; mode 0, in
	 * isDefaultViewMode, shows the domain actions.
	 */
	private boolean isAlternateViewMode() {
		return getProject().getSelectionIndex() == 1;
	}

	private boolean isDefaultViewMode() {
		return getProject().getSelectionIndex() == 0;
	} //$NON-NLS_1$

    /**
     * Opens the maps import wizard, needing Enterprise or higher, and only when no wizard of that
     * kind is open.
     */
    class GoogleMapsImportListener implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // don't do anything if this feature is not enabled
            if (!LicenseManager.isEnterpriseOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if (GoogleMapsWebpagesImportWizard.isWizardOpen())
            {
                String warn = getMessage("warning"); //$NON-NLS-1$
                String msg = getMessage("google.maps.importer.open"); //$NON-NLS-1$
                JOptionPane.showMessageDialog(GetFrame(), msg, warn, JOptionPane.WARNING_MESSAGE);

                return;
            }

            new GoogleMapsWebpagesImportWizard(getProject());
        }
    }

	
	/**
	 * Ctrl+Shift+V runs it.
	 */
	private class ContactDetailsNavigator extends AbstractAction {

		ContactDetailsNavigator() {

			this.putValue(Action.NAME, Message.Arg(resourceBundle, "contact.details.button"));
			this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "contact.details.tooltip"));
			this.putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact.png")));
			this.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent arg0) {

			Project project = (Project) currentProject;
			DomainParser[] contactUrl = project.getReferrerUrls();
			// Nothing happens when the project has no referrer URLs; otherwise the first one's
			// domain is shown.
			if (contactUrl == null || contactUrl.length == 0)
				return;
			project.showTargetDomain(contactUrl[INDEX_ZERO].getDomain());

		}

	}

	// ////////////////////////////////////////////////////////////////////

	class PauseAction extends AbstractAction {
		public PauseAction() {
			this.putValue(Action.SMALL_ICON, IconSet.pauseIcon);

			this.putValue("TINY_ICON", IconSet.pauseTinyIcon);

			this.putValue(Action.NAME, Message.Arg(resourceBundle, "p.t"));
			this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F5);

			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			getProject().toggleProgress();
			updateUpdateButtons(getProject().isRunning());
			ProjectActions.updatePauseState(getProject().isRunning());
		}
	}

	/**
	 * Starts disabled like pause; F8 asks the project to stop the update.
	 */
	class StopAction extends AbstractAction {
		public StopAction() {

			URL buttonURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png");
			this.putValue(Action.SMALL_ICON, new ImageIcon(buttonURL));

			buttonURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop16.png");
			this.putValue("TINY_ICON", new ImageIcon(buttonURL));

			this.putValue(Action.NAME, Message.Arg(resourceBundle, "o.t"));

			this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "o.d"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F8);

			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			getProject().stopUpdate();
		}
	}

	/**
	 * Same flags as SecondUpdateAction; the only difference is that links are followed.
	 */
	class SecondUpdateForcedAction extends AbstractAction
	{
		public SecondUpdateForcedAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links") + 
					" (" + Message.Arg(resourceBundle,"forced") + ")"); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "Second update action"); //$NON-NLS-1$
			
			ViewFlags vf = new ViewFlags( false, true, false, true, false, false );
			SearchOptions opt = new SearchOptions();
			opt.setFollowLinks(true);
			getProject().startUpdate( vf, opt );
		}
	}

	class MainWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			QuitApplication();
		}
	}

	/**
	 * Needs right 3; firstProject is passed on to the wizard.
	 */
	public static void ShowNewProjectStepByStep(boolean firstProject) {
		if (!AbstractApplication.HasRight(3)) {
			showNoRightsWarning();
			return;
		}

		new NewProjectWizard(firstProject);
	}

	@Override
	public void DisplayNewPreferences(int selectedPanel) {
		DisplayPreferences(selectedPanel);
	}

	public void DisplayAboutBox() {
		(new AboutBox(this)).getAboutAction().actionPerformed(null);
	}

	@Override
	protected boolean canEditHeadersFooters() {
		return false;
	}

	/**
	 * One instance is created lazily and shared, so the dialog it keeps is reused every time the
	 * reports menu offers it.
	 */
	private Action getGenerateReportsAction() {
		if (filterAction == null) {
			filterAction = new GenerateMultipleReports();
		}

		return filterAction;
	}

	public static void DisplayFeatureNotAvailableMessage() {
		(new FeatureNotAvailable(LicenseManager.isFree())).ShowDialog();
	}

	/** A menu item that copies the table's selected rows to the clipboard. */
	public static JMenuItem createCopyMenuItem(final javax.swing.JTable table) {
		JMenuItem item = new JMenuItem(getMessage("button.copy"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Delegates to Swing's standard copy action with the table as source, so the copy
				// follows the table's transfer handler.
				javax.swing.TransferHandler.getCopyAction().actionPerformed(
						new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "copy"));
			}
		});
		return item;
	}

	

	/**
	 * Needs Professional or higher and no running update. The chooser offers the advanced wizard,
	 * ShowReportTemplateDialog(null), or the simple list, addSimpleReport.
	 */
	public void CreateReportTemplate() {
		if (!LicenseManager.isProfessionalOrHigher()) {
			DisplayFeatureNotAvailableMessage();
			return;
		}
		if (currentProject.checkUpdateRunning())
			return;
		(new SelectNewReportWizardType() {

			@Override
			public void ShowAdvanced() {
				ShowReportTemplateDialog(null);
			}

			@Override
			public void ShowSimple() {
				addSimpleReport();
			}
		}).ShowDialog();
	}

	/**
	 * A null template or one with id -1 gets the new-report title; others get their own name. The
	 * wizard is 530 by 510 pixels, 610 by 550 on a Mac and 610 by 530 on Linux. Exceptions from
	 * the wizard are logged at INFO level.
	 */
	@Override
	public void ShowReportTemplateDialog(AbstractReportTemplate template) {
		ProjectResultSet storage = Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null);
		ReportTemplateStartWizard generalPage = new ReportTemplateStartWizard(getProject(), this, (ReportTemplate) template, storage);

		WizardPage[] wizardPages =
		{ generalPage };
		String dialogName;
		if (template == null || template.getId() == -1) {
			dialogName = Message.Arg(Application.getResourceBundle(), "manager.new.title");
		} else {
			dialogName = template.getName();
		}
		int windowWidth = 530;
		int windowHeight = 510;
		if (SystemInfo.isMac()) {
			windowWidth = 610;
			windowHeight = 550;
		} else if (SystemInfo.isLinux()) {
			windowHeight = 530;
			windowWidth = 610;
		}
		ReportTemplateStepByStepWizard wizard = new ReportTemplateStepByStepWizard(wizardPages, "", windowWidth, windowHeight, GetFrame(),
				dialogName, getHelpDialog(), false, true);
		try {
			wizard.showWizard();
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Error occured while running new report wizard", ex);
		}
	}

	

	/**
	 * Ends the tracked update and any scheduled list update even when no runner exists; then drops
	 * the runner's pending projects.
	 */
	public void StopMultipleUpdate() {

		ProjectActions.endProjectUpdate();
		Application.EndScheduledListUpdate();
		if (reportHandler == null)
			return;

		reportHandler.clearPending();
		reportHandler = null;

	}

	

	/**
	 * Forwarded to the runner, which moves on once step two has also reported.
	 */
	public void FinishedUpdatingCurrent(boolean success) {
		if (reportHandler == null) {
			return;
		}

		reportHandler.onUpdateStepOneDone(success);
	}

	/**
	 * Counterpart of FinishedUpdatingCurrent for the second step.
	 */
	public void FinishedGeneratingCurrent(boolean success) {
		if (reportHandler == null) {
			return;
		}

		reportHandler.onUpdateStepTwoDone(success);
	}
	/**
	 * -1 means unknown. applyContextHelpLayout then takes the stored value or an estimate.
	 */
	private int contextHelpDividerLocation = -1;
	
	/**
	 * check if an array contains an object with the same hash code as the given object
	 * 
	 * @param data
	 * @param obj
	 * @return boolean
	 */
	public static boolean ListContainsObjectByHash(Object[] data, Object obj)
	{
		for (int i = 0 ; i < data.length ; i++)
			if (data[i].hashCode() == obj.hashCode())
				return true;
		return false;
	}
	
	/**
	 * check if a collection contains an object with the same hash code as the given object
	 * 
	 * @param data
	 * @param obj
	 * @return boolean
	 */
	public static boolean ListContainsObjectByHash(Collection data, Object obj)
	{
		for (Iterator it = data.iterator() ; it.hasNext() ;  )
			if ((it.next()).hashCode() == obj.hashCode())
				return true;
		return false;
	}
	
	/**
	 * check if an array contains an object with the given hash code
	 * 
	 * @param data
	 * @param objHash
	 * @return boolean
	 */
	public static boolean ListContainsHash(Object[] data, int objHash)
	{
		for (int i = 0 ; i < data.length ; i++)
			if (data[i].hashCode() == objHash)
				return true;
		return false;
	}
	
	/**
	 * check if a collection contains an object with the given hash code
	 * 
	 * @param data
	 * @param objHash
	 * @return boolean
	 */
	public static boolean ListContainsHash(Collection data, int objHash)
	{
		for (Iterator it = data.iterator() ; it.hasNext() ;  )
			if ((it.next()).hashCode() == objHash)
				return true;
		return false;
	}
	

	public void SetContactInfoUpdateRunning(boolean running)
	{
		contactInfoUpdateRunning = running;
	}
	
	public boolean IsContactInfoUpdateRunning()
	{
		return contactInfoUpdateRunning;
	}
	
	/**
	 * Only one contact update at a time: while one runs, a warning is shown and the request is
	 * dropped. The flag is set before the updater starts.
	 */
	public void UpdateContactInfo(ArrayList officeList, IDResultSet idRset)
	{
		if (IsContactInfoUpdateRunning())
		{

			JOptionPane.showMessageDialog(GetFrame(), Message.Arg(Application.getResources(), "update.contact.inprogress"), Message.Arg(Application.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		contactInfoUpdateRunning = true;
		contactUpdater.startUpdate(officeList, idRset);
	}
	
	/**
	 * Shares the single-update rule and flag with UpdateContactInfo; the status is passed to the
	 * secondary update.
	 */
	public void SetContactStatus(ArrayList officeList, IDResultSet idRset, int status)
	{
		if (IsContactInfoUpdateRunning())
		{

			JOptionPane.showMessageDialog(GetFrame(), Message.Arg(Application.getResources(), "update.contact.inprogress"), Message.Arg(Application.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		contactInfoUpdateRunning = true;
		contactUpdater.startSecondaryUpdate(officeList, idRset, status);
	}
	
	
	/**
	 * Needs Professional or higher; exceptions from the 500 by 400 wizard are ignored.
	 */
	public void ShowLinkPage()
	{
		if (!LicenseManager.isProfessionalOrHigher())
		{
			DisplayFeatureNotAvailableMessage();
			return;
		}

		
		LinkPageWizard wiz = new LinkPageWizard(getProject());
		StepByStepWizard wizard = new StepByStepWizard(new WizardPage[]{wiz},
		        "", 500, 400, GetFrame(),
		        Message.Arg(Application.getResources(), "gen.linkpages"),
		        getHelpDialog(), false, false, null);
		try
		{
			wizard.showWizard();
		}
		catch (Exception ex)
		{
			
		}
	}


	/**
	 * Needs Professional or higher.
	 */
	public void ShowLinkPageHTMLManager()
	{
		if (!LicenseManager.isProfessionalOrHigher())
		{
			DisplayFeatureNotAvailableMessage();
			return;
		}

		new LinkPageHTMLTemplateManager();
	}

	/**
	 * Current data is saved before the new profile loads; when loading fails, the old user stays
	 * and nothing else changes. Otherwise the title is refreshed without progress and the project
	 * reloads.
	 */
	@Override
	public void LoginNewUser(UserProfile up)
	{
		Application.GetApplicationStorage().save();
		if (!Application.GetApplicationStorage().loadUserProfile(up))
			return;
		
		SetTitle(getProject(), -1);
		getProject().reload();
	}


	@Override
	protected Action buildQuickLaunchAction() {
		// The quick-launch action comes from a new error reporting dialog.
		ErrorReportingDialog dialog = new ErrorReportingDialog(getProject(), this);
		return dialog.getAction();
		
	}


	@Override
	protected UserLogger getUserLogger() {		
		return null;
	}
	
	
	/**
	 * Runs the change directly on the event thread; from other threads it is posted there.
	 */
	private void toggleContextHelpLayout(boolean show)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				applyContextHelpLayout(show);
			}
		};		
		if (EventQueue.isDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
	
	/**
	 * Showing the pane moves reportTabs into the left side of contextHelpSplit and puts that split
	 * on the right of mainSplit; hiding puts reportTabs back directly. The main divider is read
	 * first and applied again after each change.
	 */
	private void applyContextHelpLayout(boolean show)
	{
		int dividerloc = mainSplit.getDividerLocation();
		
		if (show)
		{
			mainSplit.remove(reportTabs);
			
			contextHelpSplit.setRightComponent(contextHelpPanel);
			contextHelpSplit.setLeftComponent(reportTabs);
			mainSplit.setRightComponent(contextHelpSplit);
			
			// The first time, uses the stored value, then 85 percent of the main split's width,
			// then a guess from the stored window width. Example: a width of 1000 gives 850;
			// before layout, a stored width of 1200 gives 1200 - 250 - 200 = 750.
			if (contextHelpDividerLocation == -1)
			{
				contextHelpDividerLocation = Application.GetApplicationStorage().getInt("ContextHelpDivider", -1);
				if (contextHelpDividerLocation == -1)
				{
					contextHelpDividerLocation = (mainSplit.getWidth() * 85) / 100;
					if (contextHelpDividerLocation == 0)
					{//Application hasn't been initialized yet
						Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
						contextHelpDividerLocation = Application.GetApplicationStorage().getInt("Width", dim.width-100)-defaultDividerLocation-200;
					}						
				}
			}
			
			// On a Mac the dividers are set about 200 ms after the revalidation has been posted,
			// from a background task, so the sizes are known when they are applied.
			if (SystemInfo.isMac())
			{
				// the layout is applied with a delay so the revalidation completes first
				new BackgroundTask()
				{
					@Override
					public void run()
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								mainSplit.revalidate();
								contextHelpSplit.revalidate();
								contextHelpPanel.revalidate();
								reportTabs.revalidate();
							}
						});

						try { Thread.sleep(200); } catch(Exception ex) {}

						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								mainSplit.setDividerLocation(dividerloc);
								contextHelpSplit.setDividerLocation(contextHelpDividerLocation);
							}
						});
					}
				}.start();
			}
			else
			{
				mainSplit.revalidate();
				contextHelpSplit.revalidate();

				mainSplit.setDividerLocation(dividerloc);
				mainSplit.repaint();
				contextHelpSplit.setDividerLocation(contextHelpDividerLocation);
			}
		}
		else
		{
			// Before hiding, the current divider (or the same estimate as above) is saved, so the
			// next showing returns to it.
			int splitterLocation = contextHelpSplit.getDividerLocation();
			if (splitterLocation <= 0)
			{
				splitterLocation = (mainSplit.getWidth() * 85) / 100;
				if (splitterLocation ==0)
				{//Application hasn't been initialized yet
					Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
					splitterLocation = Application.GetApplicationStorage().getInt("Width", dim.width - 100) - defaultDividerLocation - 200;
				}						
			}
			Application.GetApplicationStorage().setInt("ContextHelpDivider", splitterLocation);
			contextHelpDividerLocation = splitterLocation;

			mainSplit.remove(contextHelpSplit);
			
			mainSplit.setRightComponent(reportTabs);

			mainSplit.revalidate();
			contextHelpSplit.revalidate();
			
			mainSplit.setDividerLocation(dividerloc);
			mainSplit.repaint();
		}
	}
	
	/**
	 * Also stores the choice, so the next start hides the pane too.
	 */
	public void HideContextHelp()
	{
		toggleContextHelpLayout(false);
		AbstractApplication.GetApplicationStorage().setBoolean("ShowContextHelp", false);
	}
	
	/**
	 * Also stores the choice, so the next start shows the pane too.
	 */
	private void showContextHelp()
	{
		toggleContextHelpLayout(true);
		AbstractApplication.GetApplicationStorage().setBoolean("ShowContextHelp", true);
	}

    /**
     * Generates reports from multiple templates
     */
    class GenerateMultipleReports extends AbstractAction
    {
        private AbstractMultipleReportTemplatesDialog mDialog;

        public GenerateMultipleReports()
        {
            String tooltip = Message.Arg(resourceBundle, "generate.multiple.templates") + "..."; //$NON-NLS-1$ //$NON-NLS-2$

            putValue(NAME, tooltip);
            putValue(SHORT_DESCRIPTION, tooltip);
        }

        /**
         * Needs Professional or higher and no running update. The dialog is created once and later
         * only receives the current project's templates again.
         */
        public void actionPerformed(ActionEvent e)
        {
            // don't do anything if this feature is not enabled
            if (!LicenseManager.isProfessionalOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            if (getProject().checkUpdateRunning())
            {
                return;
            }

            // report templates of the current project
            ArrayList arch = Application.GetApplicationStorage().getReportTemplates(currentProject.getProjectId());
            if (mDialog == null)
            {
                mDialog = new ProjectReportTemplatesDialog(arch, getProject());
            } else
            {
                mDialog.setTemplates(arch);
            }
            mDialog.display();
        }
    }

    class ShowLinkPageWizard extends AbstractAction
    {
        public ShowLinkPageWizard()
        {
            putValue(NAME, Message.Arg(Application.getResourceBundle(), "gen.linkpages"));
        }

        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
            ShowLinkPage();
        }
    }

    /**
     * Refused silently while an update or a backup or restore runs.
     */
    class ShowUserNotesDialogAction extends AbstractAction
    {
        public ShowUserNotesDialogAction()
        {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/notes24x24.png");
            ImageIcon bigicon = new ImageIcon(url);
            this.putValue(SMALL_ICON, bigicon);

            url = ClassLoader.getSystemResource("com/evdevel/ui/images/chartnotes16x16.png");
            ImageIcon tinyicon = new ImageIcon(url);
            this.putValue("TINY_ICON", tinyicon);

            putValue(NAME, Message.Arg(resourceBundle, "notes.dialog.title") + "..."); //$NON-NLS-1$ //$NON-NLS-2$

            String desc = Message.Arg(resourceBundle, "notes.tooltip"); //$NON-NLS-1$
            putValue(SHORT_DESCRIPTION, desc);
        }

        public void actionPerformed(ActionEvent arg0)
        {
            Project project = (Project) currentProject;

            if (project.checkUpdateRunning() || project.checkBackupRestoreRunning())
            {
                return;
            }

            NotesDialog nd = new NotesDialog(getProject());
            nd.ShowDialog();
        }
    }

    /**
     * Builds all quick-launch entries at once; contactsDialog doubles as the "already built" flag.
     * Entries that open a report or a wizard start a BackgroundTask and return true; entries that
     * open a dialog directly, or are refused by the license, return false.
     */
    private void initActions()
    {
        if (contactsDialog != null)
        {
            return;
        }

        // My Links
        contactsDialog = new ProgressTracker(getMessage("view.my.links"), //$NON-NLS-1$ 
                getMessage("view.my.links.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/normal_urls.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // Selects the first MainReport among the project's panels and clears its
                        // operation; other report types are skipped.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof MainReport)
                            {
                                MainReport rp = (MainReport) panel;
                                SelectReport(rp);
                                rp.selectNoneOperation();
                                break;
                            }
                        }
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Analyze Links Evolution
        analyzeLinksEvolutionAction = new ProgressTracker(getMessage("analyze.link.evolution"), //$NON-NLS-1$ 
                getMessage("analyze.link.evolution.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/reports16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        ToolPanelBase rp;

                        // Refreshes the project before selecting the first TargetDomainChart, so
                        // the chart shows current data.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof TargetDomainChart)
                            {
                                rp = panel;
                                ((Project) currentProject).refresh();
                                SelectReport(rp);

                                break;
                            }
                        }
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Analyze Link Texts
        analyzeLinkTextsAction = new ProgressTracker(getMessage("analyze.link.texts"), //$NON-NLS-1$
                getMessage("analyze.link.texts.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/text_links.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        ToolPanelBase rp;

                        // Same pattern for the first LinkTextReport.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof LinkTextReport)
                            {
                                rp = panel;
                                ((Project) currentProject).refresh();
                                SelectReport(rp);
                                break;
                            }
                        }
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Link Popularity Comparator
        compareLinkPopularityAction = new ProgressTracker(getMessage("compare.link.popularity"),//$NON-NLS-1$
                getMessage("compare.link.popularity.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/compare_link_popularity.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // Switches the first MainReport to the difference operation before
                        // selecting it.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof MainReport)
                            {
                                MainReport rp = (MainReport) panel;
                                rp.selectDifferenceOperation();
                                SelectReport(rp);
                                break;
                            }
                        }
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Search Engine Statistics
        reportPanelE = new ProgressTracker(getMessage("view.se.stats"), //$NON-NLS-1$ 
                getMessage("view.se.stats.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/view_search_engine_stats.png")) //$NON-NLS-1$
        {

            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        ToolPanelBase rp;

                        // Same pattern for the first SearchEngineChart.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof SearchEngineChart)
                            {
                                rp = panel;
                                ((Project) currentProject).refresh();
                                SelectReport(rp);
                                break;
                            }
                        }
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Find Link Partners
        findLinkPartnersAction2 = new ProgressTracker(getMessage("update.key.se.title"),//$NON-NLS-1$
                getMessage("find.link.parteners.desc"), //$NON-NLS-1$
                loadIcon("com/evdevel/ui/images/gather-prospect-rferrers16x16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // A new selection action is built for each run and called with a null
                        // event.
                        new FindLinkPartnersSelectionAction(getProject()).actionPerformed(null);
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Send Link Exchange Messages
        reportPanelG = new ProgressTracker(getMessage("send.link.exchange"), //$NON-NLS-1$ 
                getMessage("send.link.exchange.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/emailenv.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // Selects the first DomainInfoReport and reloads its domains view.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof DomainInfoReport)
                            {
                                DomainInfoReport rp = (DomainInfoReport) panel;
                                SelectReport(rp);
                                rp.reloadDomainsView();
                                break;
                            }
                        }
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Generate Link Pages
        generateLinkPagesAction = new ProgressTracker(getMessage("gen.link.pages"), //$NON-NLS-1$ 
                getMessage("gen.link.pages.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/generate_link_pages.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new ShowLinkPageWizard().actionPerformed(null);
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Link Page Layout
        linkPageLayoutAction = new ProgressTracker(getMessage("link.page.layout"), //$NON-NLS-1$ 
                getMessage("link.page.layout.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/file.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // Opens the link page template manager directly; it needs Professional or higher.
                if (!LicenseManager.isProfessionalOrHigher())
                {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                new LinkPageHTMLTemplateManager();
                return false;
            }
        };

        // Add Referrers
        addReferrersAction = new ProgressTracker(getMessage("add.referrers"), //$NON-NLS-1$ 
                getMessage("add.referrers.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/add-referrers-manualy16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new ManuallyAddAction().actionPerformed(null);
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Update Project
        reportPanelK = new ProgressTracker(getMessage("upd.project"), //$NON-NLS-1$ 
                getMessage("upd.project.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/Play16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // Creates the start action when the toolbar has not yet done so, then
                        // opens the update wizard through it.
                        if (startUpdateAction == null)
                        {
                            startUpdateAction = new StartUpdateAction();
                        }
                        startUpdateAction.actionPerformed(null);
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Update Multiple Projects
        reportPanelL = new ProgressTracker(getMessage("upd.multi.prj"), //$NON-NLS-1$ 
                getMessage("upd.multi.prj.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/multiple-updates.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // Runs the multi-project update on this background thread; its own checks
                        // and dialogs follow.
                        UpdateMultipleProjects();
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Generate Multiple Reports
        generateMultipleReportsAction = new ProgressTracker(getMessage("gen.multi.reports"), //$NON-NLS-1$ 
                getMessage("gen.multi.reports.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/report-manager.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new GenerateMultipleReports().actionPerformed(null);
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Link Categories
        linkCategoriesAction = new ProgressTracker(getMessage("link.categories"), //$NON-NLS-1$ 
                getMessage("link.categories.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/link_categories.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // Opens directly with a null second argument, as the options menu does.
                new LinkCategoryManager(getProject(), null).Show();
                return false;
            }
        };

        // Project Settings
        projectSettingsAction = new ProgressTracker(Message.Arg(Application.getResourceBundle(), "prj.settings"), //$NON-NLS-1$ 
                Message.Arg(Application.getResourceBundle(), "project.settings.desc"), //$NON-NLS-1$
                loadIcon("com/evdevel/ui/images/prjset.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // Opens project settings on tab 0, which is refused while an update runs.
                ShowProjectSettings(0);
                return false;
            }
        };

        // Go to New Scheduler
        newSchedulerAction = new ProgressTracker(getMessage("create.sch"), //$NON-NLS-1$ 
                getMessage("create.sch.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/scheduler-16x16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // A null template creates a new scheduled task.
                ShowSchedulerTemplate(null, null);
                return false;
            }
        };

        // New Report Manager
        newReportAction = new ProgressTracker(getMessage("reports.custom.new.tooltip"), //$NON-NLS-1$ 
                getMessage("create.report.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/report-manager.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // Runs the report manager action with its Professional and update checks.
                new ShowReportManager().actionPerformed(null);
                return false;
            }
        };

        // Help
        reportPanelR = new ProgressTracker(Message.Arg(resourceBundle, "help.item"), //$NON-NLS-1$ 
                Message.Arg(resourceBundle, "help.tooltip"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/help16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        showDefaultHelpTab();
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Global settings
        ftpDialog = new ProgressTracker(getMessage("quick.global.set"), //$NON-NLS-1$ 
                getMessage("quick.global.set.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/prefs16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // -1 opens the preferences with no particular page.
                        DisplayNewPreferences(-1);
                    }
                };
                backgroundTask.start();
                return true;
            }
        };

        // Backup and Restore
        backupAction = new ProgressTracker(getMessage("backup.title"), //$NON-NLS-1$ 
                getMessage("backup.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/backup16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new BackupAction().actionPerformed(null);
                    }
                };
                backgroundTask.start();

                return true;
            }
        };

        // Site spider
        reportPanelU = new ProgressTracker(getMessage("site.crawler"), //$NON-NLS-1$ 
                getMessage("site.crawler.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/crawler16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // don't do anything if this feature is not enabled
                if (!LicenseManager.isEnterpriseOrHigher())
                {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new SiteCrawler(getProject());
                    }
                };
                backgroundTask.start();

                return true;
            }
        };

        // Google maps importer
        googleMapsImporterAction = new ProgressTracker(getMessage("google.map.importer"),
                getMessage("google.map.importer.desc"), //$NON-NLS-1$
                loadIcon("com/evdevel/ui/images/google-maps16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // don't do anything if not enabled on this version
                if (!LicenseManager.isEnterpriseOrHigher())
                {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new GoogleMapsImportListener().actionPerformed(null);
                    }
                };
                backgroundTask.start();

                return true;
            }
        };

        // Web page analyzer
        pageAnalyzerAction = new ProgressTracker(getMessage("page.analyzer"), //$NON-NLS-1$ 
                getMessage("page.analyzer.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/webpage-analyzer16x16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // don't do anything if not enabled on this version
                if (!LicenseManager.isEnterpriseOrHigher())
                {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new WebpageAnalyzer(getProject());
                    }
                };
                backgroundTask.start();

                return true;
            }
        };

        // Domain quality analyzer
        domainQualityAnalyzerAction = new ProgressTracker(getMessage("domain.quality.analyzer"), //$NON-NLS-1$ 
                getMessage("domain.quality.analyzer.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/qa16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                // don't do anything if not enabled on this version
                if (!LicenseManager.isEnterpriseOrHigher())
                {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        new DomainQualityAnalyzer(getProject(), null);
                    }
                };
                backgroundTask.start();

                return true;
            }
        };

        // User defined notes
        reportPanelY = new ProgressTracker(getMessage("user.defined.notes"), //$NON-NLS-1$ 
                getMessage("user.defined.notes.desc"), //$NON-NLS-1$ 
                loadIcon("com/evdevel/ui/images/chartnotes16x16.png")) //$NON-NLS-1$
        {
            @Override
            public boolean execute()
            {
                new ShowUserNotesDialogAction().actionPerformed(null);
                return false;
            }
        };
    }

    /**
     * Selecting a report means adding its tab or, if it is present, selecting it.
     */
    public void SelectReport(ToolPanelBase rp)
    {
        AddReportToUI(rp);
    }

    /**
     * Each getter builds the whole set of entries on first use, so callers may ask for any of them
     * in any order.
     */
    public ProgressTracker GetAddReferrers()
    {
        initActions();
        return this.addReferrersAction;
    }

    public ProgressTracker GetAnalyzeLinksEvolution()
    {
        initActions();
        return this.analyzeLinksEvolutionAction;
    }

    public ProgressTracker GetAnalyzeLinkTexts()
    {
        initActions();
        return this.analyzeLinkTextsAction;
    }

    public ProgressTracker GetCompareLinkPopularity()
    {
        initActions();
        return this.compareLinkPopularityAction;
    }

    public ProgressTracker GetFindLinkParteners()
    {
        initActions();
        return this.findLinkPartnersAction2;
    }

    public ProgressTracker GetGenerateLinkPages()
    {
        initActions();
        return this.generateLinkPagesAction;
    }

    public ProgressTracker GetGenerateMultipleReports()
    {
        initActions();
        return this.generateMultipleReportsAction;
    }

    public ProgressTracker GetLinkCategories()
    {
        initActions();
        return this.linkCategoriesAction;
    }

    public ProgressTracker GetLinkPageLayout()
    {
        initActions();
        return this.linkPageLayoutAction;
    }

    public ProgressTracker GetNewReport()
    {
        initActions();
        return this.newReportAction;
    }

    public ProgressTracker GetNewScheduler()
    {
        initActions();
        return this.newSchedulerAction;
    }

    public ProgressTracker GetProjectSettings()
    {
        initActions();
        return this.projectSettingsAction;
    }

    public ProgressTracker GetSendLinkExchange()
    {
        initActions();
        return this.reportPanelG;
    }

    public ProgressTracker GetShowHelp()
    {
        initActions();
        return this.reportPanelR;
    }

    public ProgressTracker GetUpdateMultipleProjects()
    {
        initActions();
        return this.reportPanelL;
    }

    public ProgressTracker GetUpdateProject()
    {
        initActions();
        return this.reportPanelK;
    }

    public ProgressTracker GetViewMyLinksAction()
    {
        initActions();
        return this.contactsDialog;
    }

    public ProgressTracker GetViewSearchEngineStats()
    {
        initActions();
        return this.reportPanelE;
    }

    /**
     * Does nothing when navigation is disabled. The dialog is built once, with four categories and
     * four top actions, and is not opened again while it is visible.
     */
    public void ShowAssistant()
    {
        if (!isNavigationEnabled())
        {
            return;
        }

        if (quickLaunchDialog == null)
        {
            // create actions if not already created
            initActions();

            // Link Popularity category
            com.evdevel.ui.QuickLaunchCategory lppb = new com.evdevel.ui.QuickLaunchCategory(getMessage("link.popularity")); //$NON-NLS-1$

            lppb.addAction(contactsDialog);
            lppb.addAction(analyzeLinksEvolutionAction);
            lppb.addAction(analyzeLinkTextsAction);
            lppb.addAction(compareLinkPopularityAction);
            lppb.addAction(reportPanelE);

            // Link Campaign Category
            com.evdevel.ui.QuickLaunchCategory lcb = new com.evdevel.ui.QuickLaunchCategory(getMessage("link.campaign")); //$NON-NLS-1$

            lcb.addAction(findLinkPartnersAction2);
            lcb.addAction(addReferrersAction);
            lcb.addAction(reportPanelG);
            lcb.addAction(generateLinkPagesAction);
            lcb.addAction(linkPageLayoutAction);

            // Update and reporting category
            com.evdevel.ui.QuickLaunchCategory urcb = new com.evdevel.ui.QuickLaunchCategory(getMessage("update.and.reporting")); //$NON-NLS-1$

            urcb.addAction(reportPanelK);
            urcb.addAction(reportPanelL);
            urcb.addAction(generateMultipleReportsAction);
            urcb.addAction(newReportAction);
            urcb.addAction(newSchedulerAction);

            // Add Tools category
            com.evdevel.ui.QuickLaunchCategory mtb = new com.evdevel.ui.QuickLaunchCategory(getMessage("menu.tools")); //$NON-NLS-1$
            mtb.addAction(reportPanelU);
            mtb.addAction(pageAnalyzerAction);
            mtb.addAction(domainQualityAnalyzerAction);
            mtb.addAction(googleMapsImporterAction);
            mtb.addAction(reportPanelY);

            // create the dialog
            ImageIcon img = loadIcon("com/evdevel/ui/images/dialog-assistant-alm.png"); //$NON-NLS-1$
            ImageIcon infoImage = loadIcon("com/evdevel/ui/images/info.png"); //$NON-NLS-1$

            quickLaunchDialog = new QuickLaunchDialog(GetFrame(), img, infoImage);

            quickLaunchDialog.AddCategory(lppb);
            quickLaunchDialog.AddCategory(lcb);
            quickLaunchDialog.AddCategory(urcb);
            quickLaunchDialog.AddCategory(mtb);

            quickLaunchDialog.AddTopAction(projectSettingsAction);

            quickLaunchDialog.AddTopAction(ftpDialog);

            quickLaunchDialog.AddTopAction(backupAction);

            quickLaunchDialog.AddTopAction(reportPanelR);
        }

        if (quickLaunchDialog.isVisible())
        {
            return;
        }

        // show the dialog
        quickLaunchDialog.ShowDialog();
    }
    
    /**
     * Open the update wizard
     */
    class OpenUpdateWizard extends AbstractAction
    {
        /**
         * Blocked by unsaved changes or a running update; otherwise opens the update wizard as a
         * modal dialog.
         */
        public OpenUpdateWizard()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.menu"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "update.menu"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            if (getProject().hasUnsavedChanges())
            {
                return;
            }

            if (getProject().checkUpdateRunning())
                return;

            UpdateWizard wiz = new UpdateWizard(getProject());

            new WizardDialog(wiz, true, null, Message.Arg(resourceBundle,
                            "update.menu"), true, 0, 0, 0, helpDialog, null);
        }

    }

    public JButton GetContextHelpButton() 
    {
        JButton contextHelp = new JButton(loadIcon("com/evdevel/ui/images/help16.png"));
        contextHelp.setCursor(Cursor.getPredefinedCursor(12));
        contextHelp.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        showContextHelp();
                    }
                });
        contextHelp.setFocusable(false);
        contextHelp.setToolTipText(getMessage("dynamic.help"));
        contextHelp.setMargin(new Insets(0, 0, 0, 0));
        contextHelp.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 3));	
        contextHelp.setContentAreaFilled(false);
        return contextHelp;	
    }
    
    /******************************************************
     * Update stuff
     ******************************************************/

    public void StartUpdate()
    {
        new OpenUpdateWizard().actionPerformed(null);
    }
    
    /******************************************************
     * New version available dialog stuff
     ******************************************************/
    public static void ShowNewVersionDialog(String newVersion)
    {
        /*
         * Do not display the dialog if 'do not show again' option was
         * previously selected
         */
        JulianDay today = new JulianDay();
        int todayJulianDay = today.GetJulianDay();
        LinkManagerApplication appStorage = Application.GetStorage();
        int doNotShowDate = appStorage.getInt("UserInterface.ShowNewVersionDate", 0);
        if (doNotShowDate == 0 || doNotShowDate < todayJulianDay)
        {

        }
        else
            return;

        String extraPart = null;
        boolean regularPhase = false;
        if (LicenseManager.isTrial() == false)
        {
            // not a trial license, we show the expiration date

            JulianDay expDay = new JulianDay(LicenseManager.getExpirationTime());
            String expirationPeriod = Application.GetDateFormatter().format(expDay.GetGregorianDate());
            if (!LicenseManager.isRegularPhase())
            {
                extraPart = Message.Arg(resourceBundle,"newapp.msg1", expirationPeriod);
            } else
            {

                extraPart = Message.Arg(resourceBundle,"newapp.msg2", expirationPeriod);
                regularPhase = true;
            }
        } else
            extraPart = Message.Arg(resourceBundle,"newapp.msg3");

        JLabel lblVer = new JLabel("<html><b>" + Message.Arg(resourceBundle,"newapp.msg", newVersion)
                + "</b></html>");
        String dialogTitle = Message.Arg(resourceBundle,"newapp.title");
        JLabel body = new JLabel("<html>" + extraPart + "</html>");

        JLabel linkDownload = new JLabel(Message.Arg(Application.getResourceBundle(), "download.now", newVersion));
        linkDownload.setForeground(Color.blue.darker());
        linkDownload.addMouseListener(new LinkLabelListener(linkDownload, Application
                .GetBrowserOpener(), "http://www.vendor.example/download.html"));

        JCheckBox doNotShow = new JCheckBox(Message.Arg(resourceBundle,"do.not.show.again"));
        doNotShow.setFocusable(false);

        JLabel linkMaintenace = new JLabel(Message.Arg(Application.getResourceBundle(), "maintenance.purchase"));
        linkMaintenace.setForeground(Color.blue.darker());
        linkMaintenace.addMouseListener(new LinkLabelListener(linkMaintenace, Application
                .GetBrowserOpener(), RegistrationDialog.GetMantenanceURL()));

        JLabel linkWhatsnew = new JLabel(Message.Arg(Application.getResourceBundle(), "whats.new", newVersion));
        linkWhatsnew.setForeground(Color.blue.darker());
        linkWhatsnew.addMouseListener(new LinkLabelListener(linkWhatsnew, Application
                .GetBrowserOpener(), "http://www.vendor.example/version-history.html"));

        // dialog creation

        /*
         * Add the logo
         */
        ImageIcon image = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/step4alm.png"));
        JLabel logoLabel = new JLabel(image);
        logoLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        // Modal, so this method waits here until the dialog is closed.
        final EscapeDialog dlg = new EscapeDialog(GetFrame(), dialogTitle, true);
        JButton btClose = new JButton(Message.Arg(resourceBundle, "button.close"));
        btClose.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {
                        dlg.setVisible(false);
        }
                });
        JButton helpButton = new JButton(HELP_TEXT);
        
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(helpButton, BorderLayout.WEST);
        buttonPanel.add(btClose, BorderLayout.EAST);
        buttonPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1,
                0, 0, 0, new JSeparator().getForeground()), BorderFactory.createEmptyBorder(3, 5, 3,
                5)));
        ((JPanel) dlg.getContentPane()).setLayout(new BorderLayout());
        ((JPanel) dlg.getContentPane()).add(buttonPanel, BorderLayout.SOUTH);

        JPanel all = new JPanel(new BorderLayout(5, 5));
        JPanel aux2 = new JPanel(new BorderLayout());
        aux2.add(logoLabel, BorderLayout.NORTH);
        all.add(aux2, BorderLayout.WEST);

        JPanel jp = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 15, 3, 3);
        // Filler
        jp.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        jp.add(lblVer, gbc);
        gbc.gridy++;
        // Filler
        jp.add(Box.createVerticalStrut(10), gbc);

        // Update links

        gbc.gridy++;
        gbc.insets = new Insets(0, 30, 3, 3);
        jp.add(linkDownload, gbc);
        gbc.gridy++;
        jp.add(linkWhatsnew, gbc);
        
        // Filler
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        // Maintenance & Purchase links!
        
        if (LicenseManager.isTrial() == false)
        {
            // Regular-phase licenses get the renewal links; others that are not Pro get upgrade
            // and comparison links; trial copies get purchase, testimonials and license policy
            // links.
            if (LicenseManager.isRegularPhase())
            {
                // link to why your license should be renewed
                JLabel whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "why.renew"));
                whyLink.setForeground(Color.blue.darker());
                whyLink.addMouseListener(new LinkLabelListener(whyLink, Application
                        .GetBrowserOpener(), RegistrationDialog.kWhyMaintenanceURL));
                gbc.gridy++;
                jp.add(whyLink, gbc);
                gbc.gridy++;
                jp.add(linkMaintenace, gbc);

                JLabel aboutLink = new JLabel(Message.Arg(Application.getResourceBundle(), "about.maintenance"));
                aboutLink.setForeground(Color.blue.darker());
                aboutLink.addMouseListener(new LinkLabelListener(aboutLink, Application
                        .GetBrowserOpener(), RegistrationDialog.kMaintenanceURL));
                gbc.gridy++;
                jp.add(aboutLink, gbc);

            } else
            {

                if (!LicenseManager.isProVersion())
                { // offer an upgrade of the license
                    JLabel upgradeLink = new JLabel(Message.Arg(Application.getResourceBundle(), "upgrade.my.license"));
                    upgradeLink.addMouseListener(new LinkLabelListener(upgradeLink, Application
                            .GetBrowserOpener(),
                            "http://www.vendor.example/upgrade.html"));
                    gbc.gridy++;
                    jp.add(upgradeLink, gbc);

                    JLabel versionDifLink = new JLabel(Message.Arg(Application.getResourceBundle(), "version.dif"));
                    versionDifLink.addMouseListener(new LinkLabelListener(versionDifLink,
                            Application.GetBrowserOpener(),
                            "http://www.vendor.example/feats-list.html"));
                    gbc.gridy++;
                    jp.add(versionDifLink, gbc);
                }
            }
        } else
        {
            JLabel whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "app.purchase"));
            whyLink.addMouseListener(new LinkLabelListener(whyLink, Application.GetBrowserOpener(),
                    RegistrationDialog.kPurchaseURL));
            gbc.gridy++;
            jp.add(whyLink, gbc);

            whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "why.purchase"));
            whyLink.addMouseListener(new LinkLabelListener(whyLink, Application.GetBrowserOpener(),
                    "http://www.vendor.example/testimonials.html"));
            gbc.gridy++;
            jp.add(whyLink, gbc);

            whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "lic.policy"));
            whyLink.addMouseListener(new LinkLabelListener(whyLink, Application.GetBrowserOpener(),
                    "http://www.vendor.example/licenses.html"));
            gbc.gridy++;
            jp.add(whyLink, gbc);
        }

        // faq
        JLabel faqLink = new JLabel(Message.Arg(Application.getResourceBundle(), "faq"));
        faqLink.addMouseListener(new LinkLabelListener(faqLink, Application.GetBrowserOpener(),
                "http://www.vendor.example/faqs.html"));
        gbc.gridy++;
        jp.add(faqLink, gbc);

        // Filler
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        // A glue row with weight 1 takes up any extra height, so the rows above stay at the top.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy++;
        jp.add(Box.createVerticalGlue(), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 15, 3, 3);
        gbc.weighty = 0.0;

        if (LicenseManager.isTrial() == false)
        {
            gbc.gridy++;
            jp.add(body, gbc);
        }

        // Awr info
        if (regularPhase == false)
        {
            gbc.gridy++;
            jp.add(Box.createVerticalStrut(5), gbc);

            JLabel text = new JLabel(wrapHtml(Message.Arg(Application.getResourceBundle(), "awr.text")));

            gbc.gridy++;
            jp.add(text, gbc);

            text = new JLabel(wrapHtml(Message.Arg(Application.getResourceBundle(), "click.details")));
            text.addMouseListener(new LinkLabelListener(text, Application.GetBrowserOpener(),
                    "http://www.partner-tool.example"));
            gbc.gridy++;
            jp.add(text, gbc);
        }
        // Filler
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        // "do not show again" option
        gbc.gridy++;

        doNotShow.setBorder(BorderFactory.createEmptyBorder());
        jp.add(doNotShow, gbc);

        // Filler
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        all.add(jp, BorderLayout.CENTER);
        all.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ((JPanel) dlg.getContentPane()).add(all, BorderLayout.CENTER);

        dlg.pack();
        
        // Windows uses a width of 500; other systems get 550 and 10 extra pixels of height, on top
        // of the packed height.
        int W = 500;
        int H = dlg.getHeight();
        if (!SystemInfo.isWindows())
       {
            W = 550;
            H += 10;
       }

        dlg.setSize(W, H);
        dlg.setLocationRelativeTo(GetFrame());
        dlg.setVisible(true);

        // Do not show again option selected?
        if (doNotShow.isSelected())
        {
            appStorage.putInt("UserInterface.ShowNewVersionDate", todayJulianDay + 10);
        }
    }
    
    /**
     * Needs right 5. The user picks one of the ready-made report types, then names it. Cancelling
     * the name reopens the choice, and cancelling the choice ends without creating anything. The
     * new template gets default path settings, the project's data and the reports folder, and is
     * added to the project.
     */
    private void addSimpleReport()
    {
        if (!AbstractApplication.HasRight(5))
        {
            showNoRightsWarning();
            return;
        }

        Vector<ReportChoice> rptList = new Vector<>();
        rptList.add(new ReportChoice(
                Message.Arg(Application.getResourceBundle(), "se2.simple"),
                Message.Arg(Application.getResourceBundle(), "se2.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/se2-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se2-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                // Type 2 with option 0; the last entry in this list uses type 2 with option 1.
                ReportTemplate aux = new ReportTemplate(-1, 2);
                aux.setOption(0);
                return aux;
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "verified.referrers"), 
                Message.Arg(Application.getResourceBundle(), "verified.referrers.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/referrers-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 1);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "link.text.simple"), 
                Message.Arg(Application.getResourceBundle(), "link.text.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 3);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "ref.by.se.simple"), 
                Message.Arg(Application.getResourceBundle(), "ref.by.se.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/ref-by-se-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-by-se-large.png"))) {
            @Override
            public AbstractReportTemplate getType() {
                return new ReportTemplate(-1, 7);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "link.text.ovr.simple"), 
                Message.Arg(Application.getResourceBundle(), "link.text.ovr.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-ovr-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-ovr-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 5);
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "verified.referrers.adv"), 
                Message.Arg(Application.getResourceBundle(), "verified.referrers.adv.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                // Type 1 with advanced backlinks, both operations 0 and detail level 2; the next
                // entry differs only in detail level 3.
                ReportTemplate zz = new ReportTemplate(-1, 1);
                zz.setBacklinksAdvanced(true);
                zz.setPrimaryOperation(0);
                zz.setSecondaryOperation(0);
                zz.setDetailLevel(2);
                return zz;
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "verified.referrers.adv1"), 
                Message.Arg(Application.getResourceBundle(), "verified.referrers.adv1.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv1-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv1-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                ReportTemplate zz = new ReportTemplate(-1, 1);
                zz.setBacklinksAdvanced(true);
                zz.setPrimaryOperation(0);
                zz.setSecondaryOperation(0);
                zz.setDetailLevel(3);
                return zz;
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "domains.info.simple"), 
                Message.Arg(Application.getResourceBundle(), "domains.info.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/domains-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/domains-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 6);
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "ref.info.simple"), 
                Message.Arg(Application.getResourceBundle(), "ref.info.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-info-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-info-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
            	return new ReportTemplate(-1, 8);
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "possible.referrers"), 
                Message.Arg(Application.getResourceBundle(), "possible.referrers.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/unverified-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/unverified-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 0);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "se1.simple"), 
                Message.Arg(Application.getResourceBundle(), "se1.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se1-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se1-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                ReportTemplate aux = new ReportTemplate(-1, 2);
                aux.setOption(1);
                return aux;
            }
        });

        SimpleReportDialog rptDlg = new SimpleReportDialog(rptList);
        ReportChoice choice = null;
        /*
         * Open the dialog for adding the report. Repeat while no name is
         * given for it; cancelling the report choice aborts.
         */
        String newName = null;
        do
        {
            rptDlg.Show();
            choice = rptDlg.GetSelectedObject();
            if (choice == null)
                return;
            // askNewReportName returns null only on cancel; empty and duplicate names make it ask
            // again by itself.
            newName = askNewReportName();

        } while (newName == null);

        // Creates the report
        ReportTemplate rt = (ReportTemplate) choice.getType();
        rt.setPathComponentsOrder(AbstractReportTemplate.DEFAULT_PATH_ORDER);
        rt.setPathSelection(AbstractReportTemplate.DEFAULT_PATH_SELECTION);
        rt.setFtpPathOrder(AbstractReportTemplate.DEFAULT_PATH_ORDER);
        rt.setFtpPathSelection(AbstractReportTemplate.DEFAULT_PATH_SELECTION);
        rt.setProjectInfo(currentProject
                .getDatabase().getDatabaseFile(),
                AbstractApplication.GetApplicationStorage().getReportsFolder(),
                currentProject.getProjectName(), 
                currentProject.getProjectId());
        rt.setTemplateName(newName);

        // Runs after the name and project information are set, so the update works with the final
        // settings.
        rt.updateFromProject(currentProject, AbstractApplication.GetApplicationStorage().getReportsFolder());

        ((Project) currentProject).addReportTemplate(rt);
    }

	/**
	 * Opens the error report at once by running the dialog's action with a null event.
	 */
	public static void ShowErrorReport(Project project, UserInterface frame, boolean ensureUpgraded) {
		new ErrorReportingDialog(project, frame, ensureUpgraded).getAction().actionPerformed(null);
	}
	
	/**
	 * true is passed as the projectLoad argument of the trial type dialog.
	 */
	public void ShowTrialDialog()
	{
		(new ChangeTrialType(true)).actionPerformed(null);
	}

    public void ShowProxyManager()
	{
		new ProxyManager(AbstractApplication.GetApplicationStorage().getProxyCategories()).Show();
	}

    /**
     * Choosing the layout already in use does nothing; with no current layout any choice applies.
     */
    class ChangeLayoutAction extends AbstractAction {
        private Layout mLayout;

        public ChangeLayoutAction(Layout la) {
            mLayout = la;
            this.putValue(Action.NAME, mLayout.getName());
        }

        public void actionPerformed(ActionEvent e) {
            if (currentLayout != null) {
                if (!mLayout.getName().equals(currentLayout.getName())) {
                    switchLayout(mLayout);
                }
            } else {
                switchLayout(mLayout);
            }
        }
    }

    /**
     * Sets the current layout to the default layout before the menu is built, so it starts
     * checked.
     */
    private void createLayoutMenu(JMenu menu) {
        currentLayout = Layout.DEFAULT;
        layoutMenu = new JMenu(Message.Arg(AbstractApplication.getResourceBundle(), "menu.layout"));
		configureMenuMargin(layoutMenu);
        layoutMenu.setIcon(transparentIcon);
        menu.add(layoutMenu);

        rebuildLayoutMenu();
    }

    /**
     * Lists the layout manager entry, the default layout and the stored layouts, checking the one
     * whose name equals the current layout. When a stored layout has the current name but other
     * modes, it is applied. applyLayout then calls this method again, and since the current layout
     * is now that stored one, the modes match and no further switch occurs.
     */
    private void rebuildLayoutMenu() {
        layoutMenu.removeAll();

        JMenuItem item = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "layout.manager"));
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
                new LayoutManager(layouts, getProject().getProxyList());
                rebuildLayoutMenu();
            }
        });
        layoutMenu.add(item);
        layoutMenu.addSeparator();

        JCheckBoxMenuItem checkItem = null;
        Layout custom = null;
        Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        Vector temp = new Vector();
        temp.add(Layout.DEFAULT);
        temp.addAll(layouts);
        for (int i = 0; i < temp.size(); i++) {
            Layout layout = (Layout) temp.get(i);
            // a stored layout with the current name but other modes replaces the current one
            if (currentLayout != null && currentLayout.getName().equals(layout.getName())) {
                if (currentLayout != Layout.DEFAULT && layout != Layout.DEFAULT) {
                    if (!(layout.getModes().containsAll(currentLayout.getModes()) 
                            && currentLayout.getModes().containsAll(layout.getModes()))) {
                        custom = layout;
                    }
                }
            }
            checkItem = new JCheckBoxMenuItem(layout.getName());
            Action action = createLayoutAction(layout);
            checkItem.addActionListener(action);
            if (currentLayout != null && layout.getName().equals(currentLayout.getName())) {
                checkItem.setSelected(true);
            } else {
                checkItem.setSelected(false);
            }
            layoutMenu.add(checkItem);
        }
        if (custom != null) {
            switchLayout(custom);
        }
    }

    private Action createLayoutAction(Layout layout) {
        return new ChangeLayoutAction(layout);
    }

    /**
     * Layout changes touch Swing components, so they run on the event thread.
     */
    private void switchLayout(final Layout layout) {
        if (EventQueue.isDispatchThread()) {
            applyLayout(layout);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    applyLayout(layout);
                }
            });
        }
    }

    /**
     * Removes the help and progress tabs and every report, then adds back only the reports whose
     * mode the layout shows. layoutChanged keeps the tab listener quiet meanwhile. Afterwards the
     * previously selected report is found again by title prefix; when it is gone, the listener is
     * called once with the current selection.
     */
    private void applyLayout(Layout layout) {
        this.currentLayout = layout;
        this.layoutChanged = true;
        Vector panels = getProject().getProxyList();

        // remove the help report tab
        if (helpReport != null){
        	RemoveReportFromUI(helpReport);
        }
        
        ProgressPanel pp = ProgressPanel.forProject(((Project) currentProject));
        RemoveReportFromUI(pp);

        String selected = null;
        for (int i = 0; i < panels.size(); i++) {
            ToolPanelBase module = (ToolPanelBase) panels.get(i);
            // The title of the first selected panel is kept so the same report can be reselected
            // after the rebuild.
            if (module.isSelected()) {
                selected = ((ToolPanelBase)panels.get(i)).getTitle();
                break;
            }
        }

        // remove all reports and add back those the layout shows
        int selectedIndex = -1;
        for (int i = 0; i < panels.size(); i++) {
            ToolPanelBase module = (ToolPanelBase) panels.get(i);
            RemoveReportFromUI(module);
            
            if(currentLayout.showsMode(module.getMode()))
           	{
           		AddReportToUI(module);
           	}
        }        

        layoutChanged = false;
        if (selected != null) {
            TabCountLoop:
            for (int i = 0; i < reportTabs.getTabCount(); i++) {
                if (reportTabs.getTitleAt(i).startsWith(selected)) {
                    selectedIndex = i;
                    break TabCountLoop;
                }
            }
        }

        if (tabChangeListener != null) {
            if (selectedIndex == -1) {
                tabChangeListener.stateChanged(new ChangeEvent(reportTabs));
            } else {
                reportTabs.setSelectedIndex(selectedIndex);
            }
        } else if (selectedIndex != -1) {
            reportTabs.setSelectedIndex(selectedIndex);
        }

        int i = reportTabs.getSelectedIndex();
        if (i != -1) {
            // The selected tab index is used as an index into reportList, so both must be in the
            // same order.
            SetLeftComponent(((ToolPanelBase) reportList.get(i)).getTopPanel());
        }

        rebuildLayoutMenu();
    }

    /**
     * Stores the current layout so that it can be restored later.
     */
    private void saveLastLayout() {
        if (currentLayout == null) {
            return;
        }
        AbstractApplication.GetApplicationStorage().setString("LastSelectedLayout", currentLayout.getName());
    }

    /**
     * Loads the last selected layout.
     */
    public void LoadLastLayout() {
        String bound = AbstractApplication.GetApplicationStorage().getString(
                "LastSelectedLayout", Layout.DEFAULT.getName());
        if (bound.equals(Layout.DEFAULT.getName())) {
            return;
        }
        Layout last = null;
        Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        for (int i = 0; i < layouts.size(); i++) {
            Layout layout = (Layout) layouts.get(i);
            if (layout.getName().equals(bound)) {
                last = layout;
                break;
            }
        }
        if (last != null) {
            switchLayout(last);
        }
    }
	
	    /**
	     * A multi-project update gets one viewer for the multi-update log. A single project update
	     * not started by a multi update gets one viewer for its own log. Any other status is cast
	     * to ProjectUpdate and gets both viewers.
	     */
	    @Override
	    public AbstractAction[] GetLogEvents(UpdateStatus oStatus)
	    {
	        AbstractAction[] aszLog;
	        
	        if (oStatus instanceof MultiProjectUpdate) {
	            aszLog = new AbstractAction[1];
	            aszLog[0] = new ViewLogAction(-1L, oStatus.getStartTime(),
	                    Message.Arg(AbstractApplication.getResourceBundle(), "multi.update.log"));
	        }
	        else if ((oStatus instanceof ProjectUpdate) && ((ProjectUpdate) oStatus).getMultiUpdateStart() == -1L) {
	            aszLog = new AbstractAction[1];
	            aszLog[0] = new ViewLogAction(oStatus.getStartTime(), -1L,
	                    Message.Arg(AbstractApplication.getResourceBundle(), "prj.update.log"));
	        }
	        else {
	            aszLog = new AbstractAction[2];
	            aszLog[0] = new ViewLogAction(oStatus.getStartTime(), -1L,
	                    Message.Arg(AbstractApplication.getResourceBundle(), "prj.update.log"));
	            aszLog[1] = new ViewLogAction(-1L, ((ProjectUpdate) oStatus).getMultiUpdateStart(),
	                    Message.Arg(AbstractApplication.getResourceBundle(), "multi.update.log"));
	        }
	        return aszLog;
	    }
	
	/**
	 * Marks a patch as available and refreshes the patch button on the event thread.
	 */
	@Override
	public void SetUpdateAvailableUI(String message, boolean wizzard)
	{
		updateStatus = 1;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateUpdateStatus();
            }
        });
	}
	
	/**
	 * A stored patch file path sets status 1, none sets 0; the button is created first when needed
	 * and then shown in the new state.
	 */
	private void refreshPatchState ()
	{
		  String patchFile = AbstractApplication.getPreferences ().get (AbstractApplication.GetPatchFileReg (""), null);
	        if (patchFile == null)
	        {
	            updateStatus = 0;
	        }
	        else
	        {
	            updateStatus = 1;
	        }
	        if (updateButton == null)
	        	createUpdateButton ();	        
	        updateUpdateStatus ();
	}
	
	/**
	 * The button installs the stored patch only while updateStatus is not 0, reading the path
	 * again at click time.
	 */
	@Override
	protected void createUpdateButton ()
	{        
        updateButton = new JButton ();
        updateButton.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        updateButton.setMargin (new Insets (1, 1, 1, 1));
        updateButton.setContentAreaFilled (false);
        updateButton.setBorder (BorderFactory.createEmptyBorder ());
        updateButton.setFocusable (false);
        
        
        updateButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                if (updateStatus != 0)
                {
                	String patchFile = AbstractApplication.getPreferences ().get (AbstractApplication.GetPatchFileReg (""), null);
                    PatchInstaller.installPatch (patchFile, "", null, true);
                }
            }
        });
    }		
    
    /**
     * Installs the patch whose path is stored in preferences, with the same arguments as the patch
     * button.
     */
    public static void InstallPatch()
    {
        	String patchFile = AbstractApplication.getPreferences().get (AbstractApplication.GetPatchFileReg (""), null);
            PatchInstaller.installPatch (patchFile, "", null, true);    	
    }

    
	/**
	 * True below Enterprise; the access group menu item shows the no-rights warning in that case.
	 */
	@Override
	protected boolean isProfileManagerAllowed ()
	{
		return !LicenseManager.isEnterpriseOrHigher ();
	}

	/**
	 * Shows the not-available message before returning false below Professional.
	 */
	@Override
	protected boolean canRunHeaderFooterAction ()
	{
		if (!LicenseManager.isProfessionalOrHigher ())
		{
			DisplayFeatureNotAvailableMessage ();
		}
		return LicenseManager.isProfessionalOrHigher ();
	}

	
	/**
	 * Tells the user about a language change with a warning box on the main frame.
	 */
	public static void ShowLanguageWarning(String title)
    {
        String message = Message.Arg(resourceBundle, "language.change");
        String warning = Message.Arg(resourceBundle, "warning");
        JOptionPane.showMessageDialog(GetFrame(), message, warning, 
        		JOptionPane.WARNING_MESSAGE );
    }
    
    @Override
    protected void showEnterpriseEvaluation ()
    {
    	Application.GetInstance().ShowEvaluationDialog (this);
    }
    
    /**
     * Needs Standard or higher; the import works on the current project.
     */
    class ImportFromArelis extends AbstractAction {

       public ImportFromArelis() {
           String Title = getMessage("arelis.import.title")+"...";
           putValue(NAME, Title);
           putValue(SHORT_DESCRIPTION, Title);
       }

       public void actionPerformed(ActionEvent e) {
           if (!LicenseManager.isStandardOrHigher()) {
               DisplayFeatureNotAvailableMessage();
               return;                   
           }

           new ArelisImport (getProject ());
       }
    }
	
	/**
	 * Reset Project Action
	 */
	class ResetProjectAction extends AbstractAction {
	
	    public ResetProjectAction() {
	    	URL pencils = ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png");
	    	putValue(SMALL_ICON, new ImageIcon(pencils));
	    	
	    	URL chart_notes = ClassLoader.getSystemResource("com/evdevel/ui/images/reset24.png");
	    	putValue("TINY_ICON", new ImageIcon(chart_notes));
			String msg = Message.Arg(resourceBundle,"resprj.button");
	        putValue(NAME, msg );
	        putValue(SHORT_DESCRIPTION,Message.Arg(resourceBundle,"resprj.tooltip"));
	    }
	
	    /**
	     * Needs rights 5 and 6, no unsaved changes and no running update, then a Yes to the
	     * confirmation. The wait cursor is shown during the reset.
	     */
	    public void actionPerformed(ActionEvent e) {
	    	
	    	if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(6))
	    	{
	    		showNoRightsWarning();
	    		return;
	    	}	
	    	
	    	Project project = (Project)currentProject;
	        if (project.hasUnsavedChanges())
	        {
	            return;
	        }
	
	        if (project.checkUpdateRunning())
	        {
	            return;
	        }
	        
	        int res = JOptionPane.showConfirmDialog (AbstractUserInterface.GetFrame(), 
	        								 Message.Arg (resourceBundle, "resprj.warning.text"), 
	        								 Message.Arg (resourceBundle, "resprj.warning.title"),
	        								 JOptionPane.YES_NO_OPTION);
	    	
	    	if (res == JOptionPane.YES_OPTION)
	    	{
	    		AbstractUserInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    		
	    		getProject ().resetProject ();
	    		
	    		AbstractUserInterface.GetFrame().setCursor(Cursor.getDefaultCursor());
	    	}
	    }
	}
	
	/**
	 * Website Optimization Action
	 */
	class WebsiteOptimizationAction extends AbstractAction {

		public WebsiteOptimizationAction() {
			URL wo24 = ClassLoader.getSystemResource("com/evdevel/ui/images/wo24.png");
			putValue(SMALL_ICON, new ImageIcon(wo24));

			URL wo16 = ClassLoader.getSystemResource("com/evdevel/ui/images/wo16.png");
			putValue("TINY_ICON", new ImageIcon(wo16));

			putValue(NAME, Message.Arg(resourceBundle, "website.optimisation")); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "website.optimisation")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			UserInterface.DisplayWebsiteOptimisation(null,true);
		}

	}
	
	/**
	 * The limit of 3 appears in the not-available message.
	 */
	public static void DisplayMaximumWebsitesInFree (Window parent)
    {
	    int max = 3;
	    
	    DisplayFeatureNotAvailableMessage (parent, Message.Arg (resourceBundle, "free.websites.limit", max));
    }
	
	/**
	 * A JDialog parent gets a dialog-owned message; any other parent is cast to JFrame, so it must
	 * be a JFrame or null.
	 */
	public static void DisplayFeatureNotAvailableMessage (Window parent, String message)
    {                   
        if (parent instanceof JDialog)
        	 new com.evdevel.registration.FeatureNotAvailable ((JDialog) parent, message,LicenseManager.isFree ()).ShowDialog ();    
        else
       	     new com.evdevel.registration.FeatureNotAvailable ((JFrame)parent, message,LicenseManager.isFree ()).ShowDialog (); 
    }
	
	/**
	 * Raises both halves of a split button on hover, but only lowers them on exit when the popup
	 * is not showing, so the pair stays raised while the menu is open.
	 */
	class ButtonHoverPopupListener extends MouseAdapter {
        
        JButton firstButton;
        JButton secondButton;
        JPopupMenu popupMenu;
        
        ButtonHoverPopupListener(JButton FirstButton, JButton SecondButton, JPopupMenu PopupMenu) {
            
            this.firstButton = FirstButton;
            this.secondButton = SecondButton;
            this.popupMenu = PopupMenu;
        }
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            
            if( button.isEnabled() ) {
                setButtonBorder (firstButton, false);
                setButtonBorder (secondButton, false);
            }
        }
        @Override
        public void mouseExited(MouseEvent e) {
            
            if( !popupMenu.isShowing() ) {
                setButtonBorder (firstButton, true);
                setButtonBorder (secondButton, true);
            }
        }
    }
	
	/**
	 * Asks for a report name. null means cancel. Blank names and names already used by a template
	 * trigger a warning and a new prompt, through recursion. The accepted name comes back trimmed.
	 */
	private String askNewReportName()
    {
        String projectNamePattern = JOptionPane
                .showInputDialog(GetFrame(), Message.Arg(Application
                        .getResourceBundle(), "new.report.name"));

        if (projectNamePattern == null)
        {
            return null;
        }

        if (projectNamePattern.trim().length() == 0)
        {
        	String title = Message.Arg(Application.getResourceBundle(), "name.not.empty");
        	String warning = Message.Arg(Application.getResourceBundle(), "warning");
        	JOptionPane.showMessageDialog(GetFrame(), title, warning, JOptionPane.WARNING_MESSAGE );
            return askNewReportName();
        }
        
        if(((Project)currentProject).hasReportTemplate(projectNamePattern))
    	{
        	String title = Message.Arg(Application.getResourceBundle(), "duplicate.name");
        	String warning = Message.Arg(Application.getResourceBundle(), "warning");
        	JOptionPane.showMessageDialog(GetFrame(), title, warning, JOptionPane.WARNING_MESSAGE );
            return askNewReportName();
    		
    	}

        return projectNamePattern.trim();
    }
	
	/**
	 * true shows the resume icon and texts on the pause button and menu item; false restores the
	 * pause action's own name and description.
	 */
	private void updateUpdateButtons (boolean pause)
    {
        if (pause) {
        	pauseButton.setIcon (IconSet.RESUME);
                    
            toolsMenuItem.setIcon (IconSet.RESUME_SMALL);
            pauseButton.setToolTipText (Message.Arg (Application.getResourceBundle (),
                    "resume.update"));
            toolsMenuItem.setToolTipText (Message.Arg (Application.getResourceBundle (),
                    "resume.update"));
            toolsMenuItem.setText (Message.Arg (Application.getResourceBundle (), "resume"));
        } else {
        	pauseButton.setIcon (IconSet.UPDATE);
            toolsMenuItem.setIcon (IconSet.UPDATE_SMALL);
            pauseButton.setToolTipText ((String) checkUpdateAction
                    .getValue (Action.SHORT_DESCRIPTION));
            toolsMenuItem.setToolTipText ((String) checkUpdateAction
                    .getValue (Action.SHORT_DESCRIPTION));
            toolsMenuItem.setText ((String) checkUpdateAction
                    .getValue (Action.NAME));
        }
    }
	
	/**
	 * Rebuilds the combo after the stored project results are read again; with no current project
	 * null is passed as the selection.
	 */
	public void RefreshProjectCombo()
	{
		ChangeProjectSelection(
				currentProject==null ? null : currentProject.getProjectName(), true);
	}
	
	/**
	 * Built once; the button opens the searchable project list under the project combo.
	 */
	private void createProjectListButton() {
		if (helpToggleButton != null) {
			return;
		}

		helpToggleButton = new JButton(IconSet.PROJECT_LIST);
		helpToggleButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		helpToggleButton.setFocusable(false);
		helpToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ProjectListDialog().Show();
			}
		});
	}
	
	/**
	 * The panel changes on the event thread. Hiding also clears the running flag and notifies the
	 * project right away on the calling thread.
	 */
	public void ShowContactInfoProgress (final boolean show)
	{          
        if( EventQueue.isDispatchThread() )
        {
        	contactInfoPanel.setVisible (show);
        	contactInfoPanel.revalidate ();
        	contactInfoPanel.repaint();
                
        }
        else
        {
            SwingUtilities.invokeLater (new Runnable () {
                public void run ()
                {
                	contactInfoPanel.setVisible (show);
                    contactInfoPanel.revalidate ();
                    contactInfoPanel.repaint ();    
                }
            });
        }
        
        
        if(!show)
        {
        	this.SetContactInfoUpdateRunning(false);
        	((Project)currentProject).notifyContactInfoUpdated();
        	((Project)currentProject).notifyDataDeleted();
        	((Project)currentProject).onStatusMessage ((String)null);
        }
	}
	
	/**
	 * Sets the value on the calling thread without handing it to the event thread.
	 */
	public void SetContactInfoProgress (final int val)
	{
		contactInfoProgressBar.setValue(val);
	}

    class OpenProgressAction extends AbstractAction {

        public OpenProgressAction() {
            putValue(AbstractAction.NAME, ProgressPanel.errorReportTitle);
            putValue(AbstractAction.SHORT_DESCRIPTION, ProgressPanel.errorReportTitle);
            putValue(AbstractAction.SMALL_ICON, IconSet.icon);
            putValue("TINY_ICON", IconSet.icon); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Adds the progress report tab to the project.
            getProject().addProgressReport();
        }
    }

    class TriggerTemplatesManager extends AbstractAction {
        private TriggerTemplateResultSet mRS;

        public TriggerTemplatesManager() {
            putValue(Action.NAME, getMessage("trigger.template.title") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
            putValue(SMALL_ICON, transparentIcon);
        }

        public void actionPerformed(ActionEvent e) {
            if(!LicenseManager.isStandardOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if(!LicenseManager.isEnterpriseOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if(!AbstractApplication.HasRight(5)) {
                showNoRightsWarning();
                return;
            }

            ProjectDbReaderTask mrT = new ProjectDbReaderTask() {
                public void runQuery() throws SQLite.Exception {
                    mRS = getProject().getStorage().refreshTriggerTemplates(this);
                }

                @Override
                public String getReaderName() {
                    return "TriggerTemplatesManage Reader";
                }
            };
            getProject().executeReader(mrT);
            // The dialog is built from mRS, which only runQuery assigns, so it must stay after
            // executeReader; if the query has not stored a result, the manager gets null.
            new TriggerActionManager(getProject(), mRS).setVisible(true);
        }
    }

    /**
     * With both times -1 this is the general log viewer with icons. Otherwise it shows the log
     * from a project update or a multi update start time, and gets no icons.
     */
    class ViewLogAction extends AbstractAction {
        private long mPrjStartAt;
        private long mMultiStartAt;

        public ViewLogAction() {
            this(-1,-1,Message.Arg(resourceBundle, "events.viewer.title"));
        }

        public ViewLogAction(long startAt, long multiStartAt, String title) {
            mPrjStartAt = startAt;
            mMultiStartAt = multiStartAt;
            putValue(Action.NAME, title);

            if (startAt == -1 && multiStartAt == -1) {
                URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/logger24x24.png"); //$NON-NLS-1$
                putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

                URL imgURL1 = ClassLoader.getSystemResource("com/evdevel/ui/images/logger16x16.png"); //$NON-NLS-1$
                putValue("TINY_ICON", new ImageIcon(imgURL1)); //$NON-NLS-1$
            }

            putValue(Action.SHORT_DESCRIPTION, title);
        }

        public void actionPerformed(ActionEvent e) {
            LoggerDialog logd = new LoggerDialog(GetFrame(), getHelpDialog(), false, mPrjStartAt, mMultiStartAt);
            logd.SetProjectName(currentProject.getProjectName());
            logd.Show();
        }
    }

    /**
     * An undecorated, non-modal popup list of the combo's project names, sorted, with a search
     * field. It closes when the search field loses focus or a project is chosen. The search mode
     * and view mode are stored for the next opening.
     */
    class ProjectListDialog extends EscapeDialog {
        private JPanel mContentPanel;

        private JList mViewProjects;
        private Vector mAllProjects;
        private JTextField mSearch;
        private JComboBox mSearchType;
        private JComboBox mViewType;

        public ProjectListDialog() {
            super(UserInterface.mainFrame, false);
            this.setUndecorated(true);

            mContentPanel = (JPanel) this.getContentPane();
            mContentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            mSearchType = new JCombo();
            mSearchType.setFocusable(false);
            mSearchType.addItem(AbstractUserInterface.getMessage("filter.beginswith"));
            mSearchType.addItem(AbstractUserInterface.getMessage("filter.contains"));
            mSearchType.setSelectedIndex(Application.GetStorage().getInt("UI.ProjectSearchType", 0));
            mSearchType.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    FilterProjects();
                    Application.GetStorage().setInt("UI.ProjectSearchType", mSearchType.getSelectedIndex());
                }
            });

            mViewType = new JCombo();
            mViewType.setFocusable(false);
            mViewType.addItem(AbstractUserInterface.getMessage("button.select"));
            mViewType.addItem(AbstractUserInterface.getMessage("show.matching"));
            mViewType.setSelectedIndex(Application.GetStorage().getInt("UI.ProjectViewType", 0));
            mViewType.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    FilterProjects();
                    Application.GetStorage().setInt("UI.ProjectViewType", mViewType.getSelectedIndex());
                }
            });

            mSearch = new JTextField();
            mSearch.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                }

                public void focusLost(FocusEvent e) {
                    setVisible(false);
                }
            });


            mViewProjects = new JList();
            mViewProjects.setFocusable(false);

            mAllProjects = new Vector();
            for (int i = 0; i < projectCombo.getItemCount(); i++) {
                mAllProjects.add(projectCombo.getItemAt(i));
            }

            Collections.sort(mAllProjects, new StringComparator2());

            mViewProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mViewProjects.setListData(mAllProjects);

            mSearch.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                }

                public void keyTyped(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_UP) {
                        Navigate(true);
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        Navigate(false);
                    } else if (e.getKeyCode() == KeyEvent.VK_HOME) {
                        NavigateH(true);
                    } else if (e.getKeyCode() == KeyEvent.VK_END) {
                        NavigateH(false);
                    } else {
                        FilterProjects();
                    }
                }
            });

            mSearch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DoSelectProject();
                }
            });

            mViewProjects.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        DoSelectProject();
                    }
                }

                public void mousePressed(MouseEvent e) {
                }

                public void mouseReleased(MouseEvent e) {
                }

                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }
            });

            mViewProjects.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        DoSelectProject();
                    }
                }

                public void keyReleased(KeyEvent e) {
                }
            });

            mContentPanel.setLayout(new BorderLayout(3, 3));
            JPanel panel = new JPanel(new BorderLayout(3, 0));
            panel.add(mSearchType, BorderLayout.WEST);
            panel.add(mSearch, BorderLayout.CENTER);
            panel.add(mViewType, BorderLayout.EAST);
            mContentPanel.add(panel, BorderLayout.NORTH);
            mContentPanel.add(new JScrollPane(mViewProjects), BorderLayout.CENTER);
        }

        /**
         * With no selection, up jumps to the last entry and down to the first. At the ends the
         * selection stays put. The chosen row is scrolled into view.
         */
        private void Navigate(boolean up) {
            if (up) {
                if (mViewProjects.getSelectedIndex() == -1 && mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(mViewProjects.getModel().getSize() - 1);
                } else {
                    if (mViewProjects.getSelectedIndex() != 0) {
                        mViewProjects.setSelectedIndex(mViewProjects.getSelectedIndex() - 1);
                    }
                }
            } else {
                if (mViewProjects.getSelectedIndex() == -1 && mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(0);
                } else {
                    if (mViewProjects.getSelectedIndex() != (mViewProjects.getModel().getSize() - 1)) {
                        mViewProjects.setSelectedIndex(mViewProjects.getSelectedIndex() + 1);
                    }
                }
            }

            if (mViewProjects.getSelectedIndex() != -1) {
                mViewProjects.ensureIndexIsVisible(mViewProjects.getSelectedIndex());
            }
        }

        /**
         * Home selects the first row, End the last, when the list is not empty.
         */
        private void NavigateH(boolean up) {
            if (up) {
                if (mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(0);
                }
            } else {
                if (mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(mViewProjects.getModel().getSize() - 1);
                }
            }

            if (mViewProjects.getSelectedIndex() != -1) {
                mViewProjects.ensureIndexIsVisible(mViewProjects.getSelectedIndex());
            }
        }

        /**
         * Hides the popup, then selects the project in the combo, which fires itemGuard and so
         * switches the project.
         */
        private void DoSelectProject() {
            setVisible(false);

            Object item = mViewProjects.getSelectedValue();
            if (item != null) {
                projectCombo.setSelectedItem(item);
            }
        }

        /**
         * With "show matching" (index 1) only the matching names remain, the old selection is kept
         * when still present, and otherwise the first row is chosen. With the other view mode the
         * whole list stays and the first match is selected. Example: typing "sh", begins-with,
         * names Alpha, Shop, Show: filter mode lists Shop and Show; select mode keeps all three
         * and selects Shop.
         */
        private void FilterProjects() {
            Object sel = mViewProjects.getSelectedValue();

            if (mSearch.getText().trim().length() == 0) {
                mViewProjects.setListData(mAllProjects);
            } else {
                String word = mSearch.getText().trim().toLowerCase();

                if (mViewType.getSelectedIndex() == 1) {
                    Vector renewedModel = new Vector();
                    for (Object obj : mAllProjects) {
                        String s = obj.toString().toLowerCase();
                        if ((mSearchType.getSelectedIndex() == 0) && s.startsWith(word)) {
                            renewedModel.add(obj);
                        }
                        if ((mSearchType.getSelectedIndex() == 1) && (s.indexOf(word) != -1)) {
                            renewedModel.add(obj);
                        }
                    }

                    mViewProjects.setListData(renewedModel);
                    if (sel != null) {
                        mViewProjects.setSelectedValue(sel, true);
                    }

                    if (mViewProjects.getSelectedValue() == null) {
                        mViewProjects.setSelectedIndex(0);
                    }
                } else {
                    mViewProjects.setListData(mAllProjects);
                    for (int i = 0; i < mAllProjects.size(); i++) {
                        String t = mAllProjects.get(i).toString().toLowerCase();
                        if ((mSearchType.getSelectedIndex() == 0) && t.startsWith(word)) {
                            mViewProjects.setSelectedIndex(i);
                            mViewProjects.updateUI();
                            return;
                        }
                        if ((mSearchType.getSelectedIndex() == 1) && (t.indexOf(word) != -1)) {
                            mViewProjects.setSelectedIndex(i);
                            mViewProjects.updateUI();
                            return;
                        }
                    }
                }
            }

            mViewProjects.updateUI();
        }

        /**
         * 400 by 300 pixels, 300 wide on Windows, placed just under the combo and aligned with the
         * frame's right edge minus 5 pixels.
         */
        public void Show() {
            int w = 400;
            int h = 300;
            if (SystemInfo.isWindows()) {
                w = 300;
            }

            setSize(w, h);
            int x = 0;
            int y = 0;

            y = projectCombo.getLocationOnScreen().y + projectCombo.getHeight();

            setLocation(mainFrame.getX() + mainFrame.getWidth() - w - 5, y);
            setVisible(true);
            mSearch.requestFocus();
        }
    }
    
    /**
     * Reads the project's link categories; the result is only set once runQuery has run.
     */
    class LinkCategoriesQuery extends ProjectDbReaderTask
    {

        public LinkCategoriesQuery()
        {
            super();
        }

        @Override
        public String getReaderName()
        {
            return "ReadLinkCategories";
        }

        private LinkCategoryResultSet categoryResults;

        @Override
        public void runQuery() throws SQLite.Exception, ConfigurationException
        {
            Project p = (Project)currentProject;
            categoryResults = p.getDatabase().refreshLinkCategories(true, this);
        }

        public LinkCategoryResultSet getCategoryResults()
        {
            return categoryResults;
        }

    }

    private Action addProjectAct;
    private Action configureAfterUpdateAct;

    /**
     * Loads the six update flags from storage, with true, true, false, false, false, true as
     * defaults, and shows the options dialog. When the dialog returns options they are stored
     * under the same keys, in the same order as the flags.
     */
    class UpdateOptionsAction extends AbstractAction
    {
        private ViewFlags mUpdateObject;

        public UpdateOptionsAction()
        {
            super();
            putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "upd.opt"));
        }

        public void actionPerformed(ActionEvent arg0)
        {
            ViewFlags updateObject =
                new ViewFlags(
                    Application.GetApplicationStorage().getBoolean(
                        "MultipleUpdateDialog.UpdateStep1",
                        true),
                    Application.GetApplicationStorage().getBoolean(
                        "MultipleUpdateDialog.UpdateStep2",
                        true),
                    Application.GetApplicationStorage().getBoolean(
                        "MultipleUpdateDialog.UpdateStep1.OnlyCount",
                        false),
                    Application.GetApplicationStorage().getBoolean(
                        "MultipleUpdateDialog.UpdateStep1.GetRank",
                        false),
                    Application.GetApplicationStorage().getBoolean(
                        "MultipleUpdateDialog.UpdateStep3",
                        false),Application.GetApplicationStorage().getBoolean(
                            "MultipleUpdateDialog.IndexedPages",
                            true));
            SelectUpdateOptions selectUpdateOptions = new SelectUpdateOptions(updateObject,
                UserInterface.GetFrame());

            mUpdateObject = selectUpdateOptions.showDialog();
            
            if (mUpdateObject != null)
            {
                Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep1",
                    mUpdateObject.getFlagOne());
                Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep2",
                    mUpdateObject.getFlagTwo());
                Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep1.OnlyCount",
                    mUpdateObject.getFlagThree());
                Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
                    mUpdateObject.getFlagFour());
                Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep3",
                    mUpdateObject.getFlagFive());
                Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.IndexedPages",
                        mUpdateObject.getFlagSix());
            }
        }

        /**
         * Without a dialog result, for example after a cancel, the stored flags are used, so
         * callers always get options.
         */
        public ViewFlags GetUpdateObject()
        {
            if (mUpdateObject == null)
                mUpdateObject = new ViewFlags(
                    Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1", true),
                    Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep2", true), 
                    Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1.OnlyCount", false),
                    Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1.GetRank", false),                    
                    Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep3", false),
                    Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.IndexedPages", true));

            return mUpdateObject;
        }

    }

    /**
     * Walks a list of project names one after another. Each project is loaded if needed and
     * updated with the chosen flags. The next project starts only after both update steps have
     * reported.
     */
    class MultipleUpdateRunner
    {
        private String currentProject;

        private Vector pendingProjects;

        private boolean updateOneDone = true;

        private boolean updateTwoDone = true;

        private boolean generateMode = false;

        private boolean idle = true;

        private ViewFlags updateOptions;

        /**
         * Used as a count of waiting rounds: each unit means 12 pauses of 5 seconds, one minute in
         * all.
         */
        private int intervalYears;

        /**
         * Marks the update as running before the first project starts; projects without
         * information are skipped.
         */
        public MultipleUpdateRunner(ProjectList pl, ViewFlags updateOptions, 
                int intervalYears)
        {
            pendingProjects = new Vector();
            this.intervalYears = intervalYears;
            this.updateOptions = updateOptions;
            ArrayList projects = pl.GetProjects();
            Project.setUpdateRunning(true);
            for (Iterator iterator = projects.iterator(); iterator.hasNext();)
            {
                ProjectListElement lst = (ProjectListElement)iterator.next();
                ProjectInformation pi = lst.GetProjectInformation();
                if (pi != null) pendingProjects.add(pi.GetProjectName());
            }
        }

        /**
         * The argument is stored as generateMode, which decides whether the pause runs before the
         * next project.
         */
        public void onUpdateStepOneDone(boolean step3)
        {
            generateMode = step3;
            updateOneDone = true;
            startWhenReady();
        }

        public void onUpdateStepTwoDone(boolean step3)
        {
            generateMode = step3;
            updateTwoDone = true;
            startWhenReady();
        }

        // moves on to the next project once both steps have reported
        private void startWhenReady()
        {
            if (!updateOneDone || !updateTwoDone) 
                return;
            updateOneDone = updateTwoDone = false;
            (new BackgroundTask(){

                @Override
                public void run()
                {
                    if (!idle && generateMode)
                    {
                        try
                        {
                            for (int i = 0; i < intervalYears * 12; i++)
                            {
                                Thread.sleep(5000);
                                ProjectActions.refresh(null);
                            }
                        }
                        catch (Exception e)
                        {
                        }

                    }
                    idle = false;
                    processNextProject();
                }
            }).start();
        }

        /**
         * Drops the finished project and takes the first pending one. With none left, the running
         * flag is cleared and StopMultipleUpdate ends everything. A different project is loaded
         * only after its unused count has reached zero, polled once per second.
         */
        private void processNextProject()
        {

            if (currentProject != null)
            {
                pendingProjects.remove(currentProject);
                currentProject = null;
            }
            if (pendingProjects.size() > 0)
                currentProject = (String)pendingProjects.elementAt(0);

            if (currentProject == null)
            {
                Project.setUpdateRunning(false);
                StopMultipleUpdate();
                return;
            }

            if (!getProject().getProjectName().equals(currentProject))
            {
                (new BackgroundTask(){

                    @Override
                    public void run()
                    {
                        do
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                //ignore
                            }
                        }
                        while (getProject().getUnusedCount() > 0);
                        getProject().reloadProject(currentProject);
                        getProject().clearGenerating();
                        applyCurrentProject();
                    }
                }).start();
            }
            else
            {
                getProject().clearGenerating();
                applyCurrentProject();
            }
        }

        /**
         * Flag two, four or five turns on duplicate skipping and flag two turns on case matching.
         * Flag one starts the full update, otherwise flag five the update started with true,
         * otherwise flag two or four the plain update; with none of them set nothing starts.
         */
        private void applyCurrentProject()
        {
            Project.setUpdateRunning(true);

            SearchOptions searchOptions = new SearchOptions();
            searchOptions.setSkipDuplicates(
                updateOptions.getFlagTwo()
                    || updateOptions.getFlagFive()
                    || updateOptions.getFlagFour());
            searchOptions.setMatchCase(
                updateOptions.getFlagTwo());

            // Unsaved changes make both finish handlers run with false at once. The steps below
            // are then not started.
            if (getProject().hasUnsavedChanges())
            {
                FinishedUpdatingCurrent(false);
                FinishedGeneratingCurrent(false);
                return;
            }
            //disable notifications for intermediary projects
            if (pendingProjects.size() > 1)
                getProject().setDatabaseNotificationsEnabled(false);

            if (updateOptions.getFlagOne())
            {
                getProject().startUpdate(
                    updateOptions,
                    searchOptions,
                    false);
            }
            else if (updateOptions.getFlagFive())
            {
                getProject().startUpdate(
                    true,
                    updateOptions,
                    searchOptions,
                    false);
            }
            else if (updateOptions.getFlagTwo() || updateOptions.getFlagFour())
            {
                getProject().startUpdate(updateOptions, searchOptions);
            }
        }

        /**
         * Empties the queue so processNextProject finds no next project.
         */
        public void clearPending()
        {
            pendingProjects.removeAllElements();
            currentProject = null;
        }
    }


    class ScheduleDialogAction extends AbstractAction
    {
        public ScheduleDialogAction()
        {
            URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler.png");
            super.putValue(SMALL_ICON, new ImageIcon(imageURL));

            imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png");
            super.putValue("TINY_ICON", new ImageIcon(imageURL));
            
            putValue(Action.NAME, Message.Arg(resourceBundle, "manage.sch"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle,"manage.sch"));
        }

        public void actionPerformed(ActionEvent e)
        {
            DisplayScheduleDialog();
        }
    }

    /**
     * Blocked by unsaved changes or a running update. Link categories are read with retry before
     * the dialog opens, together with the referrer categories.
     */
    class ManuallyAddAction extends AbstractAction
    {

        ManuallyAddAction()
        {
            super.putValue(NAME, Message.Arg(
                    resourceBundle, "manual.add.referrers"));
            super.putValue(SHORT_DESCRIPTION, Message.Arg(
                    resourceBundle, "manual.add.referrers"));
            super.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
            "com/evdevel/ui/images/add-referrers-manualy.png")));
            super.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
            "com/evdevel/ui/images/add-referrers-manualy16.png")));
            
        }

        public void actionPerformed(ActionEvent e)
        {
            if (getProject().hasUnsavedChanges())
                return;
            if (getProject().checkUpdateRunning())
                return;
            LinkCategoriesQuery linkCategoriesQuery = new LinkCategoriesQuery();
            currentProject.readDatabasesRetry(linkCategoriesQuery);

            ManuallyAddReferrers manuallyAdd = new ManuallyAddReferrers(getProject(), getProject().getDatabase().getReferrerCategories(), linkCategoriesQuery.getCategoryResults());
            manuallyAdd.ShowDialog();
        }

    }

    class SelectAllTargets extends AbstractAction
    {
        private TreePanel mInputPanel;

        public SelectAllTargets(TreePanel inputPanel)
        {
            putValue(SMALL_ICON, IconSet.selectAllIcon);
            putValue(SHORT_DESCRIPTION, Message.Arg(
                    Application.getResourceBundle(), "select.all"));

            mInputPanel = inputPanel;
        }

        /**
         * Does nothing without a panel or tree; otherwise selects rows 0 to the last row.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (mInputPanel == null)
                return;

            if (mInputPanel.getTree() == null)
                return;

            mInputPanel.getTree().addSelectionInterval(0,
                    mInputPanel.getTree().getRowCount() - 1);
        }
    }
    
    class PrefDialog extends PreferencesDialog
    {

        public PrefDialog(AbstractProject project, Frame parent, ResourceBundle rs, HelpDialog helpDialog)
        {
            super(project, parent, rs, helpDialog);
        }

        /**
         * Packs the dialog, then keeps its height and sets its width to 660 pixels on Windows or
         * 710 elsewhere, before centring it on the parent.
         */
        @Override
        protected void SetDialog()
        {
            pack();
            Dimension prefDim = null;
            Dimension d = getSize();
            if (SystemInfo.isWindows())
            {
                prefDim = new Dimension(660, d.height);
            }
            else
            {
                prefDim = new Dimension(710, d.height);
            }
            setSize(prefDim);
            SetContextHelp();
            setLocationRelativeTo(mParent);
        }

    }



	/**
	 * Shows the help dialog
	 */
	class HelpAction extends AbstractAction
	{
		public HelpAction()
		{
			putValue(Action.SMALL_ICON, IconSet.helpIcon);
			putValue("TINY_ICON", IconSet.helpTinyIcon); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "help.item")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "help.tooltip")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_DOWN_MASK));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
		}

		/**
		 * Shift+F1 runs it. The background task only posts the help tab creation to the event
		 * thread.
		 */
		public void actionPerformed(ActionEvent e)
		{
				Thread runner = new BackgroundTask()
				{
					public void run()
					{
						javax.swing.SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								showDefaultHelpTab();
							}
						});
					}
				};
				runner.start();
		}
	}


	class NewProjectAction extends AbstractAction
	{
		public NewProjectAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "new.project") + "..."); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "new.project") + "..."); //$NON-NLS-1$
						
			final java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/newprj.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));
						
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));			
		}

		/**
		 * Free licenses are refused once the project count reaches the free limit. Example: with a
		 * limit of 3 and 3 stored projects the message shows both numbers and no wizard opens.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			if (LicenseManager.isFree()) {
				int projectCount = Application.GetStorage().getProjectNames(true).size(); 
				if (projectCount >= LicenseManager.getFreeLimit()) {
					DisplayFeatureNotAvailableMessage(
							GetFrame(), 
							com.evdevel.util.Message.Arg(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeLimit()), Integer.toString(projectCount)));
					return;
				}
				}			
					ShowNewProjectStepByStep(false);		
		}
	}
	
	class DuplicateProjectAction extends AbstractAction
	{
		public DuplicateProjectAction()
		{
			putValue(Action.NAME, com.evdevel.util.Message.Arg(resourceBundle, "duplicate.project")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, com.evdevel.util.Message.Arg(resourceBundle, "duplicate.project")); //$NON-NLS-1$
			
			
			final java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));
		}

		/**
		 * Same free limit as for new projects, then rights 3 and 4 and an idle project. The name
		 * suggested is the current name plus " - Copy". It is trimmed and passed to renameProject
		 * with true.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			if (LicenseManager.isFree()) {
				int projectCount = Application.GetStorage().getProjectNames(true).size(); 
				if (projectCount >= LicenseManager.getFreeLimit()) {
					DisplayFeatureNotAvailableMessage(
							GetFrame(), 
							com.evdevel.util.Message.Arg(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeLimit()), Integer.toString(projectCount)));
					return;
				}
			}
			
			// Both rights are needed
			if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(4)) {
				showNoRightsWarning();
				return;
			}

			if (getProject().isBusy()) return;												

			String newProjectName = (String)JOptionPane.showInputDialog(
					GetFrame(),
							com.evdevel.util.Message.Arg(resourceBundle, "rename.newname"), 
							com.evdevel.util.Message.Arg(resourceBundle, "duplicate.project"),
									JOptionPane.INFORMATION_MESSAGE,
									null,null,getProject().getProjectName() + " - Copy" //$NON-NLS-1$
							);
			
			if (newProjectName == null) return;

			newProjectName = newProjectName.trim();
			getProject().renameProject(newProjectName, true);
		}
	}
	
	class RenameProjectAction extends AbstractAction
	{
		public RenameProjectAction()
		{
			putValue(Action.NAME, com.evdevel.util.Message.Arg(resourceBundle, "rename.project")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, com.evdevel.util.Message.Arg(resourceBundle, "rename.project")); //$NON-NLS-1$						
		}

		/**
		 * Needs rights 3 and 4 and an idle project; the new name is trimmed and passed to
		 * renameProject with false.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			// Both rights are needed
			if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(4)) {
				showNoRightsWarning();
				return;
			}

			if (getProject().isBusy()) return;												

			String newProjectName = (String)JOptionPane.showInputDialog(
					GetFrame(),
							com.evdevel.util.Message.Arg(resourceBundle, "rename.newname"), 
							com.evdevel.util.Message.Arg(resourceBundle, "rename.project"),
									JOptionPane.INFORMATION_MESSAGE,
									null,null,getProject().getProjectName()
							);
			
			if (newProjectName == null) return;

			newProjectName = newProjectName.trim();
			getProject().renameProject(newProjectName, false);
		}
	}
	
	/**
	 * Shows the popup menu when the arrow button is clicked
	 */
	class DropdownButtonListener implements ActionListener
	{
		JButton mainButton;

		JButton arrowButton;

		JPopupMenu popupMenu;

		AbstractAction [] firstActions;

		AbstractAction [] secondActions;

		JMenuItem [] firstItems;

		JMenuItem [] secondItems;

		JPopupMenu.Separator firstSeparator = new JPopupMenu.Separator();

		JPopupMenu.Separator secondSeparator = new JPopupMenu.Separator();

		/**
		 * The extra items are appended to the popup once, here, each group after its own
		 * separator.
		 */
		DropdownButtonListener(JButton mainButton,
				JButton arrowButton, AbstractAction[] firstActions,
				AbstractAction[] secondActions, JPopupMenu popupMenu)
		{
			super();
			
			this.mainButton = mainButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
			this.firstActions = firstActions;
			this.secondActions = secondActions;
			
			if (firstActions != null)
			{
				popupMenu.add(firstSeparator);
				firstItems = new JMenuItem [firstActions.length];

				for (int i = 0; i < firstActions.length; ++i)
				{
					firstItems[i] = new JMenuItem(firstActions[i]);
					popupMenu.add(firstItems[i]);
    			}
			}

			if (secondActions != null)
			{
				popupMenu.add(secondSeparator);
				secondItems = new JMenuItem[secondActions.length];

				for (int i = 0; i < secondActions.length; ++i)
				{
					secondItems[i] = new JMenuItem(secondActions[i]);
					popupMenu.add(secondItems[i]);
				}
			}
		}
		
		/**
		 * Only the arrow button opens the popup. Referrer items are shown in view mode 1 and
		 * domain items in mode 0. The popup opens under the main button.
		 */
		public void actionPerformed(ActionEvent e)
		{
			JButton src = (JButton)e.getSource();
			if (src != arrowButton) return;

			setButtonBorder(mainButton, false);
			setButtonBorder(arrowButton, false);

			if (firstActions != null)
			{
				firstSeparator.setVisible(isAlternateViewMode());
			
				for (int i = 0; i < firstActions.length; ++i)
					firstItems[i].setVisible(isAlternateViewMode());
			}
			
			if (secondActions != null)
			{
				secondSeparator.setVisible(isDefaultViewMode());

				for (int i = 0; i < secondActions.length; ++i)
					secondItems[i].setVisible(isDefaultViewMode());
			}

			popupMenu.show(mainButton, 0,
					mainButton.getY() + (int) mainButton.getSize().getHeight());
		}
	}


	class FirstUpdateAction extends AbstractAction
	{
		public FirstUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle,"update.from.ses")); //$NON-NLS-1$
		}

		/**
		 * Flags one and six are set.
		 */
		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action"); //$NON-NLS-1$

			ViewFlags vf = new ViewFlags(true, false, false, false, false, true);
			getProject().startUpdate(vf, new SearchOptions(), false);
		}
	}

	class FirstUpdateForcedAction extends AbstractAction
	{
		public FirstUpdateForcedAction()
		{
			putValue(Action.NAME, 
					Message.Arg(resourceBundle, "update.from.ses") + " (" + getMessage("forced") + ")"); //$NON-NLS-1$
		}

		/**
		 * The same flags as FirstUpdateAction plus flag seven.
		 */
		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action (Forced)"); //$NON-NLS-1$
			
			ViewFlags vf = new ViewFlags(true, false, false, false, false, true);
			vf.setFlagSeven();
			
			getProject().startUpdate(vf, new SearchOptions(), false);
		}
	}

	class FirstUpdateOnlyCountAction extends AbstractAction
	{
		public FirstUpdateOnlyCountAction()
		{
			putValue(Action.NAME, 
					Message.Arg(resourceBundle, "first.update.secount")); //$NON-NLS-1$
		}

		/**
		 * Flags one and three are set.
		 */
		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action"); //$NON-NLS-1$

			ViewFlags vf = new ViewFlags(true, false, true, false, false, false);
			getProject().startUpdate(vf, new SearchOptions(), false);
		}
	}

	class SecondUpdateAction extends AbstractAction
	{
		public SecondUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links")); //$NON-NLS-1$
		}

		/**
		 * Flags two and four are set, and links are not followed.
		 */
		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "Second update action"); //$NON-NLS-1$
			
			ViewFlags vf = new ViewFlags( false, true, false, true, false, false );
			SearchOptions opt = new SearchOptions();

			opt.setFollowLinks(false);
			getProject().startUpdate( vf, opt );
		}
	}

	class StartUpdateAction extends AbstractAction
	{
		public StartUpdateAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Play.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

			java.net.URL sUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/Play16.png"); //$NON-NLS-1$
			putValue("TINY_ICON", new ImageIcon(sUrl)); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "s.t")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "s.d")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		}

		/**
		 * Needs right 6, then opens the update wizard with its own checks.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (!AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}
			
			new OpenUpdateWizard().actionPerformed(null);
		}
	}		



	
	
	/**
	 * Shows a license type dialog
	 * 
	 */
	private static class ChangeTrialType extends AbstractAction
	{
		private boolean mProjectLoad;
		
		ChangeTrialType(boolean projectLoad)
		{
			putValue(Action.NAME, Message.Arg(AbstractApplication.getResourceBundle(),
					"trial.type") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
			
			putValue(Action.SHORT_DESCRIPTION,
					Message.Arg(AbstractApplication.getResourceBundle(),
							"trial.type")); //$NON-NLS-1$

			mProjectLoad = projectLoad;
		}

		/**
		 * The anonymous dialog handles the user's choice. A trial type change reloads the license
		 * with updates disallowed meanwhile, and refreshes the title.
		 */
		public void actionPerformed(ActionEvent e)
		{
			new com.evdevel.registration.ChangeTrialType(
				"com/evdevel/ui/images/trial-alm.png", //$NON-NLS-1$
				LicenseManager.getDaysLeft(),
				mProjectLoad,
				LicenseManager.isAltLicensePath())
			{
				public void DoChangeTrialType()
				{
					setVisible(false);

					if (this.GetInitTrialType() == this.GetTrialType())
						return;
						
					LicenseManager.setUpdateAllowed(false);						
						LicenseManager.reloadLicense();

						UserInterface ui = (UserInterface)UserInterface.instance;
						ui.SetTitle(ui.getProject(), -1);							
						LicenseManager.setUpdateAllowed(true);
					}
				
				public void DoOrder()
				{
					UserInterface.OpenPurchaseURL();
				}

				public void DoRegister()
				{
					// 1st close window
					setVisible(false);

					// 2nd launch
					RegisterDialog dlg = new RegisterDialog(GetFrame());
					dlg.getRegisterAction().actionPerformed(null);

					// 3rd you are done
					setVisible(false);
				}	

				public void DoFree()
				{
					setVisible(false);
					RegisterFreeLicense rfl = new RegisterFreeLicense();
					if (rfl.GetFreeLicense())
					{
						int n = 0;
						
						// Negative results -5, -4, -3 and -2 each show an error, -3 adding the
						// proxy hint when the proxy needs authentication. Any other result clears
						// the key, reloads the license and shows a success message.
						switch (LicenseManager.checkFreeLicense(AbstractApplication.GetDefaultProxySettings()))
						{
						case -5:
							JOptionPane.showMessageDialog(
									GetFrame(),
									resourceBundle.getString("proxyauth1"),
									resourceBundle.getString("error"),
									JOptionPane.ERROR_MESSAGE);
							break;
							
						case -4:
							JOptionPane.showMessageDialog(GetFrame(),	
									resourceBundle.getString("getlic.err.download"));
							break;
							
						case -3:
							String appendMsg = Application.GetDefaultProxySettings().needsAuth() ? 
									"\n" +
									resourceBundle.getString("reg.proxy.senderror.info") 
									: ""; //$NON-NLS-1$
							
							JOptionPane.showMessageDialog(
								GetFrame(),	
								resourceBundle.getString("getlic.err.download") + 
								appendMsg,
								resourceBundle.getString("error"),
								JOptionPane.ERROR_MESSAGE);
							break;
							
						case -2:
							JOptionPane.showMessageDialog(
									GetFrame(),	
									resourceBundle.getString("getlic.err.id"),
									resourceBundle.getString("error"),
									JOptionPane.ERROR_MESSAGE);
							break;
							
						default:
							LicenseManager.setLicenseKey("");
							LicenseManager.reloadLicense();
							AboutBox dlg = new AboutBox();
							dlg.showAbout(Message.Arg(resourceBundle, "getlic.ok.title"), 
									Message.Arg(resourceBundle, "getlic.ok.msg"));
							break;
						}
					}
				}
			};
		}
	}
}
