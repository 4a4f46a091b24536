package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.event.ProjectCallbacks;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.IDPkSkObjectResultSet;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.emailtemplates.EditContactDetails;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.SuppressibleConfirmation;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UpdateTask;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.util.EntityFilter;
import com.evdevel.util.Message;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.StringComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class Project extends AbstractProject implements ProjectCallbacks, GatherListener  {
    private static final String lastSelectedTargetUrlKey = "LastSelectedTargetURL";
    private static final String reportTemplatesCreatedKey = "ReportTemplatesCreated";

    private EntityFilter[] filters;
    private com.evdevel.data.DataRangeFilter dateRangeFilter = new com.evdevel.data.DataRangeFilter(-1, false);
    private UpdateTask statusListener;
    private UserInterface userInterface;

    public static boolean autoLoadAssistant = false;
    private boolean assistantShown = false;
    private boolean settingsActionShown = false;
    private boolean busy = false;

    private boolean updateRunning2 = false;
    private Vector availableDates;
    private boolean enabled = true;
    private static final String lastDateStartedKey = "Last.Date.Started";
    private boolean featuresShown = false;
    private static String featuresVersionKey = "FeaturesShowedOnVersion";
    public static final String showAssistantOnUpdateEndKey = "ShowAssistantOnUpdateEnd";
    public static final int ACTION_REFERRER_CATEGORY = 2;
    public static final int ACTION_REFERRER_CATEGORY_ITEM = 3;
    public static final int ACTION_LINK_CATEGORY = 6;
    public static final int ACTION_DOMAIN = 9;
    public static final int ACTION_REFERRER_DOMAIN = 12;
    public static final int ACTION_ADD_KEYWORD = 13;
    private ProjectNotesReader dataTask;
    public static final int BATCH_SIZE = 30;

    /**
     * Orders DateNote objects by ascending level. Equal levels compare as 0, so a stable sort
     * keeps their earlier order. Any other element type fails the cast in compare.
     */
    public class ByteComparator implements Comparator {

        public int compareBytes(com.evdevel.linkmanager.db.DateNote note1, com.evdevel.linkmanager.db.DateNote note2) {
            int level1 = note1.getLevel();
            int level2 = note2.getLevel();

            // Compares levels rather than subtracting them, so extreme int levels cannot overflow
            // into the wrong sign.
            if (level1 < level2)
                return -1;
            else if (level1 == level2)
                return 0;
            else
                return 1;
        }

        public int compare(Object o1, Object o2) {
            return compareBytes((com.evdevel.linkmanager.db.DateNote) o1, (com.evdevel.linkmanager.db.DateNote) o2);
        }

    } // End class ByteComparator

    class WebsitesReader extends com.evdevel.project.ProjectDbReaderTask {
        Website[] websites;

        public Website[] getWebsites() {
            return websites;
        }

        @Override
        public void read() throws SQLite.Exception, ConfigurationException {
            websites = Project.this.getWebsites(this);
        }

        @Override
        public String getReaderName() {
            return "Websites Reader";
        }

    } // End class WebsitesReader

    class Step2DatesReader extends com.evdevel.project.ProjectDbReaderTask {

        private Vector dates;

        public Vector getStep2Dates() {
            return dates;
        }

        @Override
        public void read() throws SQLite.Exception {

            // Reset first so that if the call below throws, no earlier result is left behind. When
            // the first query returns null or empty, a second query with the flag set to true is
            // tried.
            dates = null;
            dates = getStep2UpdateDates(false, this);
            if ((dates == null || dates.size() == 0)) {
                dates = getStep2UpdateDates(true, this);
            }
        }

        @Override
        public String getReaderName() {
            return "Step2DatesReader";
        }

    } // End class Step2DatesReader

    private class Step1DatesReader extends com.evdevel.project.ProjectDbReaderTask {

        private Vector step1Dates;

        public Vector getStep1Dates() {
            return step1Dates;
        }

        @Override
        public void read() throws SQLite.Exception {

            // Reset first so that if the call below throws, no earlier result is left behind. When
            // the first query returns null or empty, the query is repeated with the flag set to
            // true.
            step1Dates = null;
            step1Dates = getStep1UpdateDates(false, this);
            if ((step1Dates == null || step1Dates.size() == 0)) {
                step1Dates = getStep1UpdateDates(true, this);
            }
        }

        @Override
        public String getReaderName() {
            return "Step1DatesReader";
        }

    } // End class Step1DatesReader

    private class PopupMouseListener extends MouseAdapter
    {
        private JPopupMenu popupMenu;
        private boolean popupTriggerOnly;

        public PopupMouseListener(boolean popupTriggerOnly) {
            this.popupMenu = new JPopupMenu();
            this.popupTriggerOnly = popupTriggerOnly;
            // The actions are created once per listener, so every popup from this listener shares
            // the same action objects.
            AbstractAction[] actions = createPopupActions();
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
         * The menu is shown from both press and release because platforms differ on which one is
         * the popup trigger. Without popupTriggerOnly, both events show it.
         */
        private void showPopup(MouseEvent event) {
            if (popupTriggerOnly && !event.isPopupTrigger()) {
                return;
            }
            popupMenu.show((Component) event.getSource(), event.getPoint().x, event.getPoint().y);
        }

    }

    class Step3Check extends SuppressibleConfirmation {
        /**
         * Set only by onConfirm and never reset, so after one confirmation this instance keeps
         * refusing.
         */
        public boolean blocked = false;

        public Step3Check() {
            super(true, "CanStartStep3Message", getProjectName(),
                new String[] {
                    Message.Arg(Application.getMessages(), "step3.nolinkpage"),
                    Message.Arg(Application.getMessages(), "step3.nolinkpage1"),
                    Message.Arg(Application.getMessages(), "step3.nolinkpage2")
                }
            );
        }

        public void onCancel() {
        }

        @Override
        protected void onConfirm() {
            blocked = true;
        }

        /**
         * Suppression is read before show(), so the answer depends on the state before this
         * prompt. When suppressed the result is always true. Otherwise it is false once the user
         * has confirmed, which sets blocked.
         */
        public boolean canStartStep3() {
            boolean suppressed = isSuppressed();
            show();
            if (!suppressed) {
                return !this.blocked;
            }
            return true;
        }
    }

    /**
     * Holds a ConfigurationException instead of throwing it, because read() declares only
     * SQLite.Exception. The caller checks getLoadError() after the task has run.
     */
    private class ProjectLoadReader extends com.evdevel.project.ProjectDbReaderTask {
        ConfigurationException loadError;


        @Override
        public void read() throws SQLite.Exception {
            // Cleared on each read so an earlier failure does not outlive a later successful read.
            loadError = null;
            try {
                storage.refreshDomainAliases(this);
            } catch (ConfigurationException ce) {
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

    } // End class ProjectLoadReader

    /**
     * Reads the current project through a cast to Project, so it only works while that project is
     * a Project. When the template is not saved templetized, the project path is returned
     * unchanged.
     */
    public static String buildOutputPath(com.evdevel.report.ReportSettings template) {
        String processedOutputPath = ((Project)currentProject).getProjectPath();
        StringBuffer filePath = new StringBuffer();
        if ( template.isSaveTempletized() ) {
            final int indexOf = processedOutputPath.lastIndexOf( File.separator );
            final String filename = com.evdevel.report.ReportSettings.getFileName( template );
            // A separator is added only when the path does not already end in one. "/data/proj"
            // with "r.html" gives "/data/proj/r.html", and "/data/proj/" gives the same. For an
            // empty path, indexOf is -1 and so is length() - 1, which makes the result the bare
            // file name.
            if ( !processedOutputPath.endsWith( filename ) ) {
                if( indexOf == processedOutputPath.length() -1 ) {
                    filePath.append( processedOutputPath );
                    filePath.append( filename );
                } else {
                    filePath.append( processedOutputPath );
                    filePath.append( File.separator );
                    filePath.append( filename );
                }
            }
        } else {
            filePath.append( processedOutputPath );
        }
        return filePath.toString();
    }

    public void refresh() {
        clearTargetUrls();
    }

    /**
     * The assistant is not shown without a UI, while an update runs, once assistantShown is set,
     * or when the preference is off. The preference defaults to on.
     */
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

    /**
     * Unlike the post-update check, this one also waits for updateRunning2 and ignores
     * assistantShown. It uses its own preference, which defaults to on.
     */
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

    /**
     * The current version is stored before the dialog is shown, so the features dialog appears
     * once per version. That happens when no version is stored or the stored one differs from the
     * running one.
     */
    private void checkFeaturesVersion() {
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        String version = prefs.get(featuresVersionKey, "");

        if (!version.equals(Application.GetInstance().GetVersion())) {
            prefs.put(featuresVersionKey, Application.GetInstance().GetVersion());
            userInterface.showFeatures();
        }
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

    @Override
    public JButton getContextHelpButton() {
        return userInterface.GetContextHelpButton();
    }

    /**
     * Created lazily and cached, so every caller gets the same task instance.
     */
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

    /**
     * Any exception from the wizard is caught here, so callers never see a failure from it.
     */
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

    /**
     * Null or empty referrers, -1 and any unknown code do nothing. 0 and 1 start an update of the
     * selected referrers, with 1 also following links and ignoring case. 2 filters by domain, 3
     * assigns to a referrer category and 4 to a link category. For 3 and 4 a null category does
     * nothing. Every element must be a Referrer.
     */
    public void applyReferrerAction(Vector referrers, int linkAction, ReferrerCategory category, LinkCategory linkCategory) {
        if (referrers == null ||
                referrers.size() == 0) {
            return;
        }
        switch (linkAction) {
            case -1:
                return;
            case 0: {
                // A set, so duplicate referrer IDs are updated once.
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
                getStorage().assignReferrersToCategory(list, linkCategory.GetID());
                break;
            }
            case 5: {
                // each referrer domain is ignored only once
                HashSet processedDomains = new HashSet();
                for (int i = 0; i < referrers.size(); i++) {
                    Referrer referrer = (Referrer)referrers.get(i);
                    Integer domainID = referrer.GetReferrerURLInfo().GetDomainID();
                    // add() returns false for a domain already handled, so each domain is written
                    // once.
                    if (processedDomains.add(domainID)) {
                        getStorage().ignoreLinksFromDomain(referrer.GetReferrerURLInfo().GetDomainID(), true);
                    }
                }
                // Fired once after the loop rather than once per domain.
                getStorage().fireReferrerChanged();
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

    /**
     * Never returns null: a null collection gives an empty list. Null elements are dropped and the
     * order of the rest is kept.
     */
    public ArrayList nonNullList(Collection collection) {
        ArrayList list = new ArrayList();
        if (collection == null) {
            return list;
        }

        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            Object currentlyIterated = (Object) iterator.next();
            if (currentlyIterated != null) {
                list.add(currentlyIterated);
            }
        }

        return list;
    }

    /**
     * Builds one array: the sorted target domains first, then the skipped websites from
     * loadWebsites appended after them. With 3 domains and 2 skipped websites the length is 5, and
     * the skipped ones sit at 3 and 4. A domain with no URL ids leaves a null slot at its index.
     */
    @Override
    public Website[] getWebsites(CachedDatabaseBase reader) {
        TargetDomainResultSet domains = getStorage().refreshTargetDomains(reader);
        TargetURLResultSet urls = getStorage().refreshTargetUrls(reader);
        Website[] skipped = getStorage().loadWebsites(reader);

        ArrayList list = nonNullList(domains.GetValues());
        // The sort type comes from the "TargetsSortType" project setting, with 0 when it is unset.
        // Sorting happens before indexing, so slot i follows this order.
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
                    // A missing path is logged and left out, so one bad id does not drop the whole
                    // domain.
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

        // Skipped websites start at list.size(), right after the last domain slot, whether or not
        // every domain slot was filled.
        if (skipped != null) {
            for (int i = 0; i < skipped.length; i++) {
                array[list.size() + i] = skipped[i];
            }
        }

        return array;
    }

    /**
     * The keyword is trimmed and lower-cased before matching, and the first matching stored
     * keyword wins. Returns null when nothing matches, and a null keyword fails on trim().
     */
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



    @Override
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

    /**
     * The action checks for duplicates with Vector.contains, which uses Keyword.equals. It sorts
     * the list before saving, and fires the change event only after the save.
     */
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
                fireEvent(new com.evdevel.linkmanager.event.DatabaseChangeInfo(com.evdevel.linkmanager.event.DatabaseChangeInfo.kKeywordsChanged));
            }
        };
        retval.putValue(Action.NAME, UserInterface.getMessage("add.keyword.prj"));
        retval.putValue(Action.SHORT_DESCRIPTION, UserInterface.getMessage("add.keyword.prj"));
        return retval;
    }

    @Override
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
    public boolean supportsEmail() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.isCheckForNewEnabled();
    }

    @Override
    public int getDefaultLimit() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.getCheckMinutes();
    }

    @Override
    public boolean isReadOnly() {
        return com.evdevel.linkmanager.prefs.EmailPreferences.isCheckMailAtStartEnabled();
    }

    /**
     * Every MainReport panel shows the report and is selected in turn, so with several panels the
     * last one ends up selected.
     */
    public void setReportOption(String reportName, int option) {
        Vector panels = getPanels();
        for (int i = 0; i < panels.size(); i++) {
            com.evdevel.ui.ToolPanelBase panel = (com.evdevel.ui.ToolPanelBase) panels.get(i);
            if (panel instanceof MainReport) {
                MainReport report = (MainReport) panel;
                report.showReport(reportName, option);
                userInterface.SetSelectedIndex(userInterface.GetIndexForTitle(report.getReportTitle(), true));
            }
        }
    }

    /**
     * One keyword per line, each followed by a newline including the last.
     */
    @Override
    public String getKeywordsText() {
        Vector keywords = getStorage().getKeywords();
        StringBuffer buff = new StringBuffer();
        for (Iterator i = keywords.iterator(); i.hasNext(); ) {
            Keyword currentlyIterated = (Keyword) i.next();
            buff.append(currentlyIterated.GetKeyword() + "\n");
        }

        return buff.toString();
    }

    @Override
    public String getReportDefaultName() {
        return com.evdevel.linkmanager.reports.ReportRenderer.csvSeparator();
    }

    @Override
    public com.evdevel.report.ReportSettings createReportSettings(int format, String rawTemplate, boolean isSaveTemplatized, String outputFilePath) {
        return new  com.evdevel.linkmanager.reports.ReportTemplate(format, rawTemplate, isSaveTemplatized, outputFilePath);
    }

    @Override
    public void onUpdateDone() {
    }

    @Override
    public void showNewPreferences() {
        userInterface.DisplayNewPreferences(6);
    }

    public void createReportTemplate() {
        userInterface.CreateReportTemplate();
    }

    public HashtableResultSet loadHashResults(CachedDatabaseBase reader) {
        return getStorage().refreshTargetDomainsHash(reader);
    }

    public IDPkSkObjectResultSet queryIdResults(CachedDatabaseBase reader, ArrayList ids, ArrayList domainIds) {
        return getStorage().loadIndexedPages(reader, ids, domainIds);


    }

    public void setRankedReferrers(HashSet referrersIds) {
        getStorage().saveIndexedPagesUpdates(referrersIds);
    }



    /**
     * The message appears only with a UI and when displayUI is set, but the license check decides
     * the result either way.
     */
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

    /**
     * The project value is used only when its flag is set, and falls back to 1 when the value is
     * unset. Otherwise the application-wide limit applies.
     */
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
        // Settings can change before the user interface is assigned, so a null interface is
        // skipped.
        if (userInterface != null) {
            userInterface.SetUpdateAvailableUI(key, value);
        }
    }

    /**
     * Collects the first column of each row as an Integer, and a non-numeric value makes valueOf
     * throw. A set keeps an id read twice only once.
     */
    public HashSet loadNoRankReferrers() {
        final HashSet ids = new HashSet();
        readDatabasesRetry(new com.evdevel.project.ProjectDbReaderTask() {
            @Override
            public void read() throws SQLite.Exception, ConfigurationException {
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

    /**
     * One reader task is reused across calls. Each call sets its query before reading and returns
     * the notes of that read.
     */
    public ArrayList loadLinkRankings(int order) {
        if (dataTask == null) {
            dataTask = new ProjectNotesReader();
        }
        dataTask.setQuery(SqlStatements.selectNotesByDate(order));
        readDatabasesRetry(dataTask);
        return dataTask.getNotes();
    }

}
