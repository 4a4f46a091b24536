package com.evdevel.linkmanager.ui;

import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.sitecrawler.SiteCrawler;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.ui.wizard.gmapimporter.GoogleMapsWebpagesImportWizard;
import com.evdevel.linkmanager.ui.wizard.webpageanalyzer.WebpageAnalyzer;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.QuickLaunchDialog;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.PreferencesDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Main window controller for the application. It builds the shared ProgressTracker entries used by
 * the quick launch assistant and exposes them through getters, and it holds the inner actions that
 * open report, notes, link page and import dialogs.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
    /**
     * This is filled once when the class is loaded, so Application must be able to supply its
     * bundle by then.
     */
    public static final ResourceBundle resourceBundle = Application.getResourceBundle();
    private static ApplicationOption applicationOption;

    public static String featuresPath = "com/evdevel/linkmanager/features/features.xml"; //$NON-NLS-1$

    private PreferencesDialog preferencesDialog;

    private Action startUpdateAction;

    ContactUpdater contactUpdater;

    public static final String ContextHelpKey = "ShowContextHelp"; //$NON-NLS_1$

    /**
     * Opens the Google Maps webpage import wizard for the current project. It requires an
     * Enterprise or higher license, and refuses if a wizard is already open.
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

            // Only one Google Maps import wizard may be open at a time. A second request shows a
            // warning and creates nothing.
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

    // global user actions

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
    private ProgressTracker newSchedulerAction;
    private ProgressTracker newReportAction;
    private ProgressTracker reportPanelR;
    private ProgressTracker ftpDialog;
    private ProgressTracker backupAction;
    private ProgressTracker reportPanelU;
    private ProgressTracker googleMapsImporterAction;
    private ProgressTracker pageAnalyzerAction;
    private ProgressTracker domainQualityAnalyzerAction;
    private ProgressTracker reportPanelY;

    /**
     * Opens the report template manager for the current project. It requires a Professional or
     * higher license.
     */
    class ShowReportManager extends AbstractAction
    {
        public ShowReportManager()
        {
            // The icon is looked up through the system class loader, so the image must be
            // reachable on the application class path.
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/report-manager.png");
            // "TINY_ICON" is a plain string key, not a Swing Action constant. Code that reads the
            // icon back must use exactly the same string.
            putValue("TINY_ICON", new ImageIcon(url));

            putValue(NAME, Message.Arg(Application.getResourceBundle(), "manager.reports"));
        }

        /**
         * The license check comes before the update check, so an unlicensed user always sees the
         * feature message.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (!LicenseManager.isProfessionalOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // If an update is in progress, the action returns without opening the report manager.
            if (getProject().checkUpdateRunning())
            {
                return;
            }

            new ReportTemplateUIManager(getProject()).ShowDialog();
        }
    }

    /**
     * Generates reports from multiple templates
     */
    class GenerateMultipleReports extends AbstractAction
    {
        private AbstractMultipleReportTemplatesDialog mDialog;

        public GenerateMultipleReports()
        {
            // The same text, with "..." appended, serves as both the menu name and the tooltip.
            String tooltip = Message.Arg(resourceBundle, "generate.multiple.templates") + "..."; //$NON-NLS-1$ //$NON-NLS-2$

            putValue(NAME, tooltip);
            putValue(SHORT_DESCRIPTION, tooltip);
        }

        public void actionPerformed(ActionEvent e)
        {
            // don't do anything if this feature is not enabled
            if (!LicenseManager.isProfessionalOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            // The license is checked before the update state, so an unlicensed user sees the
            // feature message even while an update runs.
            if (getProject().checkUpdateRunning())
            {
                return;
            }

            // report templates of the current project
            ArrayList arch = Application.GetApplicationStorage().getReportTemplates(currentProject.getProjectId());
            // The dialog is built once per GenerateMultipleReports instance. Later calls on the
            // same instance only swap in the current template list. The tracker at 566 creates a
            // new instance on each run, so on that path a new dialog is built every time.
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

    /**
     * Opens the link page wizard by delegating to ShowLinkPage. This action adds no license or
     * update checks of its own.
     */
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
     * Opens the notes dialog for the current project. The action carries two icons: the 24x24
     * image under SMALL_ICON and the 16x16 image under the custom "TINY_ICON" key.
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
            // currentProject is cast to Project. The action relies on the current project always
            // being that type.
            Project project = (Project) currentProject;

            // Notes are blocked while either an update or a backup/restore is running. This is
            // stricter than the report actions, which check only for an update.
            if (project.checkUpdateRunning() || project.checkBackupRestoreRunning())
            {
                return;
            }

            NotesDialog nd = new NotesDialog(getProject());
            nd.ShowDialog();
        }
    }

    /**
     * Closing the main window goes through QuitApplication, so a window close follows the same
     * shutdown path as an explicit quit.
     */
    class WindowCloseListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            QuitApplication();
        }
    }

    /**
     * Builds every quick launch tracker. Each tracker's display text comes from the resource
     * bundle, and its icon from the class path.
     */
    private void initActions()
    {
        // contactsDialog is the first tracker assigned, so once it is non-null every tracker below
        // has already been built. This lets each getter call initActions on every access without
        // building the trackers again.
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
                // The trackers follow one convention. execute returns true when the work has been
                // handed to a BackgroundTask and false when it ran on the calling thread or was
                // refused by a license check. Keep that split when adding a tracker.
                BackgroundTask backgroundTask = new BackgroundTask() {
                    @Override
                    public void run()
                    {
                        // Only the first MainReport in the proxy list is selected, because of the
                        // break. If the list holds none, the task ends without any visible effect.
                        Vector vector = currentProject.getProxyList();

                        for (int i = 0; i < vector.size(); i++)
                        {
                            ToolPanelBase panel = (ToolPanelBase) vector.get(i);
                            if (panel instanceof MainReport)
                            {
                                MainReport rp = (MainReport) panel;
                                // The report is added to the UI first and its selection is cleared
                                // afterwards. The popularity comparator at 352 sets its operation
                                // before adding the report, so the two orders differ on purpose or
                                // by accident; check both before unifying them.
                                SelectReport(rp);
                                rp.selectNoneOperation();
                                // The search stops at the first match. The same rule holds in
                                // every proxy-list search in this method.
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
                        // The event argument is null here. This works only for handlers that never
                        // read their ActionEvent. The shown handlers ignore it, but any handler
                        // reached this way must keep doing so.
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
                        // A new wizard action is created on every run. No state is carried between
                        // runs.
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
                // This tracker checks the license on the calling thread and opens the template
                // manager directly. It never starts a background task, so it always returns false.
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
                        // The update action is created lazily on the first run and then reused for
                        // later runs. Its creation happens on the background thread, not on the
                        // thread that called execute.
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
                // The category manager opens on the calling thread, so this tracker returns false.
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
                // The report manager action applies its own license and update checks even when
                // reached from this tracker.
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
                        // The argument is passed through unchanged to DisplayNewPreferences.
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
                        // The crawler is constructed on the background thread, and no reference to
                        // it is kept here.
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
                // The notes action keeps its own update and backup/restore checks, and it runs on
                // the calling thread.
                new ShowUserNotesDialogAction().actionPerformed(null);
                return false;
            }
        };
    }

    /**
     * Adding the panel to the UI is all that selecting a report does here.
     */
    public void SelectReport(ToolPanelBase rp)
    {
        AddReportToUI(rp);
    }

    /**
     * Every getter calls initActions first, so any tracker can be requested before the assistant
     * has ever been shown.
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

    public void ShowAssistant()
    {
        // When navigation is disabled the assistant is neither built nor shown.
        if (!isNavigationEnabled())
        {
            return;
        }

        // The assistant dialog and its categories are built only once, on the first call. Later
        // calls reuse the same dialog and the same tracker instances.
        if (quickLaunchDialog == null)
        {
            // create actions if not already created
            initActions();

            // Link Popularity category
            com.evdevel.ui.QuickLaunchCategory lppb = new com.evdevel.ui.QuickLaunchCategory(getMessage("link.popularity")); //$NON-NLS-1$

            // Trackers are added to each category in this order, and the categories are added to
            // the dialog in the order at 979 to 982.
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

            // These four trackers are added as top actions and are not placed in any category.
            quickLaunchDialog.AddTopAction(projectSettingsAction);

            quickLaunchDialog.AddTopAction(ftpDialog);

            quickLaunchDialog.AddTopAction(backupAction);

            quickLaunchDialog.AddTopAction(reportPanelR);
        }

        // If the dialog is already on screen, ShowDialog is not called again.
        if (quickLaunchDialog.isVisible())
        {
            return;
        }

        // show the dialog
        quickLaunchDialog.ShowDialog();
    }
}
