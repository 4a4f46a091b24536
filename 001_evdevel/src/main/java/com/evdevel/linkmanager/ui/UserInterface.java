package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.ui.features.FeaturesModel;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ParentWindow;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.Layout;
import com.evdevel.ui.proxies.ProxySettings;
import com.evdevel.util.ErrorDialogHandler;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

/**
 * Main application window, built around a split pane with report tabs on the right. Get it through
 * getInstance, then call CreateUserInterface after SetLogHandler has created mainFrame.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

    public static final String supportUrl = "http://www.vendor.example/support.html";

    //indexes
    private static final int INDEX_ZERO = 0;
    private static final int TAB_PROJECTS = 1;
    public final static ResourceBundle resourceBundle;
    private static final String WEBSITE_URL = "http://www.ranking.example";
    private static final JLabel placeholderLabel;

    public static int defaultDividerLocation = 250;
    private static ApplicationOption applicationOption;
    private PerformancePrefs preferences;
    private ProxySettings proxySettings;
    private static KeywordAnalysisOption keywordAnalysisOption;

    public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

    private JPanel contentPanel;

    private Vector reportList;      //List with current reports (tabs)
    private JTabbedPane reportTabs;
    private ContextHelpPanel contextHelpPanel;
    private JSplitPane contextHelpSplit;
    private int selectedTabIndex = -1;
    private JMenu helpMenu;
    HelpReport helpReport;

    public static final int ONE_DAY_PROTECTION_INDEX = 0;
    public static final int ONE_MONTH_PROTECTION_INDEX = 1;
    public static final String ONE_DAY_PROTECTION_KEY = "OneDayProtection";
    public static final String ONE_MONTH_PROTECTION_KEY = "OneMonthProtection";

    private static final String xKey = "X";
    private static final String yKey = "Y";
    private static final String widthKey = "Width";
    private static final String heightKey = "Height";
    private static final String ContextHelpDivider = "ContextHelpDivider";
    private static final String dividerHorizontalKey = "UserInterface.DividerHorizontal";

    private final static String NewVersionDateKey = "UserInterface.ShowNewVersionDate";
    private final static String DownloadUrl = "http://www.vendor.example/download.html";
    private ItemChangeGuard itemGuard;

    /**
     * Item listener whose events can be suppressed, so that only the events
     * that arrive while it is not suppressed reach onItemChanged.
     */
    abstract class ItemChangeGuard implements ItemListener {

        /**
         * While true, events are dropped, not queued, so any item change fired between
         * suspendEvents and resumeEvents never reaches onItemChanged.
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

        @Override
        public void mouseEntered(MouseEvent e) {
            // The cast assumes this listener is only added to JButtons; on any other component it
            // throws ClassCastException.
            JButton button = (JButton) e.getComponent();
            // A disabled button stays flat on enter, while exit always flattens, so a button
            // disabled while hovered still goes back to flat.
            if (button.isEnabled()) {
                UserInterface.this.setButtonFlat(button, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            UserInterface.this.setButtonFlat(button, true);
        }
    }

    // Inner class used for dynamic refreshing of windows bounds
    class WindowBoundsTracker extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent ce) {
            // Bounds are recorded only in the normal state, so a maximized or iconified frame
            // never overwrites windowBounds with its enlarged or minimized size.
            if (mainFrame.getExtendedState() == JFrame.NORMAL) // mainFrame extendedState is NORMAL
            // when is not maximized
            {
                // This fills the existing windowBounds rectangle in place, while componentMoved
                // replaces the reference with a new Rectangle.
                ce.getComponent().getBounds(windowBounds);
            }
        }

        @Override
        public void componentMoved(ComponentEvent ce) {
            if (mainFrame.getExtendedState() == JFrame.NORMAL) // mainFrame extendedState is NORMAL
            // when is not maximized
            {
                Rectangle bounds = new Rectangle();
                ce.getComponent().getBounds(bounds);
                // A position with x or y equal to -4 is dropped whole; neither coordinate of
                // windowBounds is updated from it.
                if (bounds.x != -4 && bounds.y != -4) {
                    windowBounds = bounds;
                }
            }
        }
    }

    /**
     * Listener for window events
     */
    class WindowCloseListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // Closing always goes through QuitApplication; with DO_NOTHING_ON_CLOSE set in
            // createContentPane, the frame closes only if QuitApplication disposes of it.
            QuitApplication();
        }
    }

    JComboBox projectCombo;
    private JButton helpToggleButton;
    private PreferencesDialog preferencesDialog;
    private WindowCloseListener windowListener;
    private Action firstUpdateAction, firstUpdateForcedAction, closeProjectAction, firstUpdateCountAction, secondUpdateForcedAction,
            startUpdateAction, stopAction, checkUpdateAction;
    private JButton pauseButton;
    private JMenuItem toolsMenuItem;
    private Action newProjectAction, importAction,
            deleteProjectAction, duplicateProjectAction,
            copyAction, pasteAction, deleteAction,
            reportManagerAction, projectSettingsAction2, filterAction,
            findLinkPartnersAction, crawlerAction, contactAction,
            feedbackAction, domainQualityAction, aboutAction, registerAction;
    private ChangeListener tabChangeListener;
    private JMenuBar menuBar;
    private JSplitPane mainSplit;
    private int dividerLocation;
    private JProgressBar progressBar;
    private JPanel statusBar;
    private Rectangle windowBounds;

    private JPanel bottomPanel;
    
    ContactUpdater contactUpdater;

    private boolean contactInfoUpdateRunning = false;

    public static final String upgradeUrl = "http://www.vendor.example/upgrade.html";

    private MultipleUpdateRunner reportHandler;

    public final static String updateStep1Key = "MultipleUpdateDialog.UpdateStep1";
    public final static String updateStep2Key = "MultipleUpdateDialog.UpdateStep2";
    public final static String updateStep1CountKey = "MultipleUpdateDialog.UpdateStep1.OnlyCount";
    public final static String updateStep1RankKey = "MultipleUpdateDialog.UpdateStep1.GetRank";
    public final static String updateStep3Key = "MultipleUpdateDialog.UpdateStep3";
    public final static String indexedPagesKey = "MultipleUpdateDialog.IndexedPages";
    public final static String ContextHelpKey = "ShowContextHelp";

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
        appIcon = Toolkit.getDefaultToolkit().createImage(
                ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));

        projectTitle = upgradeUrl;
        productName = RegistrationDialog.kPurchaseURL;
        buildNumber = "http://www.vendor.example/feats-list.html";
        versionInfo = "http://www.vendor.example/faqs.html";
        editionName = Message.Arg(AbstractApplication.getResourceBundle(), "feature.notavail.text1", LicenseManager.getEdition());
        companyName = getMessage("feature.notavail.title");
        productEdition = "http://www.vendor.example/licenses.html";

        noDataMessage = getMessage("no.data.message");
        noDataFilterMessage = getMessage("no.data.filter");
    }

    public static void SetFeatureNotAvailable() {
        editionName = Message.Arg(resourceBundle, "feature.notavail.text1", LicenseManager.getEdition());
    }

    /**
     * The project is used only on the first call; later calls return the existing instance
     * whatever project is passed.
     */
    public static UserInterface getInstance(Project project) {
        if (instance == null) {
            instance = new UserInterface(project);
        }
        return (UserInterface) instance;
    }

    /**
     * Shows the message when no day is stored (0) or the stored Julian day is earlier than today.
     * Example: ticking the checkbox on day 2460000 stores 2460030, which hides the message through
     * day 2460030 and shows it again from 2460031.
     */
    public static void ShowNewAppVersionMessageBox() {
        JulianDay julianDay = new JulianDay();
        int todayjd = julianDay.GetJulianDay();//juliand day number for today
        int showMessageDate;//the date from which to show the new version message 
        String message;//The message that will be shown
        int newsMsgType = JOptionPane.INFORMATION_MESSAGE;
        String title;//the dialog title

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
            // Without the checkbox ticked nothing is written, so the message appears on every
            // call.
            props.setIntPreference(NewVersionDateKey, todayjd + 30);
        }
    }

    public static void OpenPurchaseURL() {
        String url = null;

        //if this is an evaluation version
        if (LicenseManager.isUnlicensed()) {
            url = RegistrationDialog.kPurchaseURL;
        } else {
            url = RegistrationDialog.GetMantenanceURL();
        }

        Application.GetBrowserOpener().open(url);
    }

    public static void OpenUpgradeURL() {
        String url = null;

        if (LicenseManager.isUnlicensed()) {
            url = upgradeUrl;
        } else {
            //if this is a valid licensed version
            url = RegistrationDialog.GetMantenanceURL();
        }

        Application.GetBrowserOpener().open(url);
    }

    /**
     * Loaded by reflection, so the class is needed only at run time. Any failure, including errors
     * such as a missing class, is logged as a warning and ignored. The created instance is not
     * kept, so its constructor has to do the registration.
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
     * The search starts at tab 5 and updates only the first tab whose title begins with the error
     * title. startsWith is needed because the title itself gets a suffix. Example: 42 gives
     * "<title> - 42%", while 100 or any negative value restores the bare title. SetTitle runs only
     * when such a tab is found.
     */
    public void SetUpdatePercent(int percent) {
        //Find error tab
        for (int tabIndex = 5; tabIndex < reportTabs.getTabCount(); tabIndex++) {
            if (reportTabs.getTitleAt(tabIndex).startsWith(ProgressPanel.errorReportTitle)) {
                if (percent != 100 && percent >= 0) {
                    reportTabs.setTitleAt(tabIndex, ProgressPanel.errorReportTitle + " - " + percent + "%");
                } else {
                    reportTabs.setTitleAt(tabIndex, ProgressPanel.errorReportTitle);
                }
                SetTitle(getProject(), percent);
                break;
            }
        }
    }

    //Used to setup the error log and error dialog
    public static void SetLogHandler() {
        // Creates mainFrame. This has to run before CreateUserInterface, because
        // createContentPane, createMainSplit and createStatusBar all use mainFrame. Each call
        // replaces the frame.
        mainFrame = new javax.swing.JFrame();
        mainFrame.setIconImage(appIcon);
        settings = new ErrorDialogHandler(mainFrame, placeholderLabel, Message.Arg(Application.getResourceBundle(), "ds"),
                Application.getResourceBundle());
        // Only WARNING and more severe records reach the error dialog handler.
        settings.setLevel(Level.WARNING);
        Application.addLogHandler(settings);
    }

    //Private constructor, use getInstance
    private UserInterface(Project project) {
        // Only state is set here; no Swing components exist until CreateUserInterface.
        currentProject = project;

        reportList = new Vector(); //Report list
        contactUpdater = new ContactUpdater(project);
        featuresModel = new FeaturesModel(project);
    }

    //Build components for user interface
    public void CreateUserInterface() {
        // windowBounds has to exist before createContentPane registers WindowBoundsTracker, since
        // componentResized fills this rectangle in place.
        windowBounds = new Rectangle();

        // Content pane layout
        Container contentPane = createContentPane();

        //add toolbar seem as Panel in order to keep the toolbar rigidity
        JPanel toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new BorderLayout());
        toolBarPanel.add(createToolBarPanel(), BorderLayout.CENTER);

        JPanel p2 = createProjectPanel();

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
        // Unlike ShowProjectSettings, this opens even while an update is running.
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
        updateUpdateButtons(false);

        getProject().setAutoSave(enable);
    }

    // Enable project change list if no update
    public void EnableProjectChange(boolean enable) {

        // if an update is in progress don't enable

        if (getProject().isLoaded() && !projectCombo.isEnabled()) // already disabled
        {
            return;
        }

        projectCombo.setEnabled(enable && !getProject().isLoaded());

    }

    //Return true if any update is running, else return false
    public boolean IsUpdateRunning() {
        // A running update is taken to be the same as getProject().isLoaded().
        return getProject().isLoaded();
    }

    //Return content pane
    private Container createContentPane() {
        // The frame must not close by itself; WindowCloseListener decides through QuitApplication.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        windowListener = new WindowCloseListener();
        mainFrame.addWindowListener(windowListener);
        // The same adapter receives state events, but only windowClosing is overridden, so they
        // have no effect.
        mainFrame.addWindowStateListener(windowListener);
        mainFrame.addComponentListener(new WindowBoundsTracker());

        Container container = mainFrame.getContentPane();
        container.setLayout(new BorderLayout());
        return container;
    }

    public static void CreateStatusHandler() {
    }

    private void createStatusBar() {
        progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());//remove ugly border
        // The width is fixed at 197. The height comes from the current size, which is 0 for a bar
        // not yet laid out. The WEST slot of BorderLayout stretches it to the row height. The same
        // Dimension object is reused for contactInfoProgressBar.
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
        // The right padding adds the dialog inset: 4 + 15 = 19 on Mac, 4 elsewhere.
        statusBar.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4 + padding.right));


        contactInfoProgressBar = new JProgressBar();
        contactInfoProgressBar.setBorder(BorderFactory.createEmptyBorder());//remove ugly border
        contactInfoProgressBar.setPreferredSize(dim);

        statusLabel = new JLabel(loadIconFromImages("Stop16"));
        statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        statusLabel.setBorder(null);
        statusLabel.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // The panel is hidden at once after requesting the stop, without waiting for the
                // updater to finish.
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
        // Stays hidden until ShowContactInfoProgress shows it.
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
        // On Mac, 15 pixels of padding on the left and right; elsewhere none.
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

        // The tab index is taken from the position in reportList, so reportList order must match
        // tab order. AddReportToUI appends to the list before the tab may exist, so the index can
        // briefly point past the last tab.
        final int tabIndex = this.reportList.indexOf(tpb);
        if (tabIndex == -1) {
            return;
        }

        JPanel panel = layoutManager.rebuildLayout();

        // Any failure from setComponentAt is ignored; the panel is still refreshed and given
        // focus.
        try {
            reportTabs.setComponentAt(tabIndex, panel);
        } catch (Throwable ex) {
        }
        panel.updateUI();
        panel.requestFocus();
    }

    /**
     * Returns false for null, and for a report already shown, whose tab is then selected. The
     * report joins reportList at once, but its tab may be added later on the event thread.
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

        reportList.add(tpb);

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

    private void addReportTab(ToolPanelBase tpb) {
        // The new tab is found again by title, so titles are relied on to identify tabs.
        reportTabs.addTab(tpb.getTabTitle(), tpb.getIcon(), tpb.getBottomPanel(), buildTooltipHtml((ParentWindow) tpb));

        int tabIndex = findTabIndex(tpb.getTabTitle());

        reportTabs.setSelectedIndex(tabIndex);
        // Only the help report gets its panel on the left side, plus its own icon and a tooltip
        // explaining how to close it.
        if (tpb.equals(helpReport)) {
            SetLeftComponent(helpReport.getHelpPanel());
            getProject().selectReport(tpb.getReportIndex());
            reportTabs.setIconAt(tabIndex, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
            reportTabs.setToolTipTextAt(tabIndex, Message.Arg(resourceBundle, "help.closetip"));
        }
    }

    public boolean IsReportAddedToUI(String title, boolean isReport) {
        return this.GetIndexForTitle(title, isReport) > -1;
    }

    public void RemoveReportFromUI(ToolPanelBase tpb) {
        if (tpb == null) {
            return;
        }

        // Get the index of the report
        int tabIndex = this.findTabIndex(tpb.getTabTitle());

        // When the title is not found, reportList is left unchanged too.
        if (tabIndex >= INDEX_ZERO) {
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

    private void initTabPane() {
        createMainSplit();
        reportTabs = new MyJTabbedPane();
        contextHelpPanel = new ContextHelpPanel(this);
        reportTabs.setRequestFocusEnabled(false);
        reportTabs.setFocusable(false);

        // Initial tabs are added to reportList in the same order as to reportTabs, which keeps
        // list positions equal to tab indexes.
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
        contextHelpSplit.setResizeWeight(1);
        // Context help is shown when no preference is stored.
        toggleContextHelpLayout(AbstractApplication.GetApplicationStorage().getBooleanPreference(ContextHelpKey, true));

        // Add listener to tabs
        reportTabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts on the selected tab, which the first click of the double-click has already
                // selected. Only the help and error tabs close this way. Titles must match
                // exactly, so an error tab showing a percentage suffix from SetUpdatePercent does
                // not match.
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

    private void createMainSplit() {
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainSplit.setResizeWeight(0);
        enableOneTouchExpand(mainSplit);

        Container container = mainFrame.getContentPane();
        container.add(mainSplit, BorderLayout.CENTER);
        // The stored divider position is restored, or 250 when none is stored.
        dividerLocation = Application.GetApplicationStorage().getIntPreference(dividerHorizontalKey, defaultDividerLocation);
        mainSplit.setDividerLocation(dividerLocation);
        mainSplit.updateUI();
    }

    public JTabbedPane GetReportTabPane() {
        return reportTabs;
    }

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

}
