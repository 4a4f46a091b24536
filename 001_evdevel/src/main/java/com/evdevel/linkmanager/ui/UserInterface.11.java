package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.ProjectList;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.ToolDialog;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.prefs.PreferencesDialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Main application window.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
    public static final ResourceBundle resourceBundle = Application.getResourceBundle();
    public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

    private Action addProjectAct;
    private Action configureAfterUpdateAct;
    ContactUpdater contactUpdater;
    private ToolDialog contactsDialog;
    private ToolDialog ftpDialog;
    
    private static final String lastSelectedLayoutKey ="LastSelectedLayout";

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
            // The project manager needs an Enterprise or higher licence. A lower licence stops at
            // one of these checks, and both show the same message.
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
                        event);
            }
        }

    }

    /**
     * Wraps item handling so that changes made in code can be muted. While suspendEvents is in
     * effect, every event is dropped until resumeEvents is called.
     */
    abstract class ItemChangeGuard implements ItemListener
    {
        // while set, item events are ignored
        private boolean suppressed = false;

        public abstract void onItemChanged(ItemEvent e);

        public void itemStateChanged(ItemEvent e)
        {
            if (suppressed) return;

            onItemChanged(e);
        }

        private void suspendEvents()
        {
            this.suppressed = true;
        }

        private void resumeEvents()
        {
            this.suppressed = false;
        }

    }

    class UpdateOptionsAction extends AbstractAction
    {
        private ViewFlags mUpdateObject;

        public UpdateOptionsAction()
        {
            super();
            putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "upd.opt"));
        }

        /**
         * Loads the last choices as defaults, shows the dialog and saves the result. On cancel
         * (null) nothing is stored, and GetUpdateObject reads storage again.
         */
        public void actionPerformed(ActionEvent arg0)
        {
            // The keys and defaults here must match those in GetUpdateObject and the saves below,
            // or the dialog and the runner see different options.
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
         * Returns the last dialog result. If there is none, it builds one from storage with the
         * same defaults as actionPerformed.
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

    class MultipleUpdateRunner
    {
        private String currentProject;

        private Vector pendingProjects;

        private boolean updateOneDone = true;

        private boolean updateTwoDone = true;

        private boolean generateMode = false;

        private boolean idle = true;

        private ViewFlags updateOptions;

        private int intervalYears;

        /**
         * Only list entries with project information are queued, by name. The running flag is set
         * even when nothing gets queued.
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
            // Both flags start out true, so the first step report starts the first project. After
            // that, a project is only left once both step one and step two have reported. Clearing
            // both flags before the task starts means a single repeated report cannot start a
            // second task.
            if (!updateOneDone || !updateTwoDone) 
                return;
            updateOneDone = updateTwoDone = false;
            (new BackgroundTask(){

                @Override
                public void run()
                {
                    // The first pass has idle set and never waits. Later passes in generate mode
                    // wait intervalYears * 12 rounds of 5 seconds, refreshing each round. For
                    // example, intervalYears = 2 gives 24 rounds, about 120 seconds.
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
                    // This is cleared only after the first pass, so only the first project skips
                    // the wait.
                    idle = false;
                    processNextProject();
                }
            }).start();
        }

        /**
         * Runs on a background task. It drops the finished project from the queue, takes the head
         * of the queue as the next one, and either switches to it or ends the whole run.
         */
        private void processNextProject()
        {

            if (currentProject != null)
            {
                // Vector.remove(Object) drops only the first equal name. If the list holds the
                // same name twice, that project is processed twice.
                pendingProjects.remove(currentProject);
                currentProject = null;
            }
            if (pendingProjects.size() > 0)
                currentProject = (String)pendingProjects.elementAt(0);

            // With an empty queue (all done, or cleared by clearPending) the global running flag
            // is reset and the multiple update is stopped.
            if (currentProject == null)
            {
                Project.setUpdateRunning(false);
                StopMultipleUpdate();
                return;
            }

            // Another project has to be loaded first. Polling once a second until getUnusedCount()
            // reaches zero keeps the reload from starting while the open project still reports
            // something unused.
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
         * Starts the first enabled update step for the loaded project. When its steps report back
         * through onUpdateStep*Done, the next project is taken.
         */
        private void applyCurrentProject()
        {
            Project.setUpdateRunning(true);

            SearchOptions searchOptions = new SearchOptions();
            // Duplicates are skipped when flag two, five or four is set. Match case follows flag
            // two alone.
            searchOptions.setSkipDuplicates(
                updateOptions.getFlagTwo()
                    || updateOptions.getFlagFive()
                    || updateOptions.getFlagFour());
            searchOptions.setMatchCase(
                updateOptions.getFlagTwo());

            // Unsaved changes make both finish handlers run with false at once. The steps below
            // are still started.
            if (getProject().hasUnsavedChanges())
            {
                FinishedUpdatingCurrent(false);
                FinishedGeneratingCurrent(false);
            }
            //disable notifications for intermediary projects
            if (pendingProjects.size() > 1)
                getProject().setDatabaseNotificationsEnabled(false);

            // The order sets precedence: flag one wins over flag five, which wins over flags two
            // and four. If none of them is set, no step is started and no step report follows.
            if (updateOptions.getFlagOne())
            {
                getProject().updateStepOne(
                    updateOptions,
                    searchOptions,
                    false);
            }
            else if (updateOptions.getFlagFive())
            {
                getProject().updateStepThree(
                    true,
                    updateOptions,
                    searchOptions,
                    false);
            }
            else if (updateOptions.getFlagTwo() || updateOptions.getFlagFour())
            {
                getProject().updateStepTwo(updateOptions, searchOptions);
            }
        }

        /**
         * Empties the queue without stopping a step already under way. The next processNextProject
         * call then ends the run.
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

    class ButtonHoverListener extends MouseAdapter
    {
        public ButtonHoverListener()
        {
        }

        @Override
        public void mouseEntered(MouseEvent me)
        {
            // The cast assumes this listener is only added to JButtons. Any other component throws
            // ClassCastException.
            JButton jb = (JButton)me.getComponent();
            if (jb.isEnabled())
            {
                // Disabled buttons get no hover border, but exit always resets the border.
                setButtonBorder(jb, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent me)
        {
            JButton jb = (JButton)me.getComponent();
            setButtonBorder(jb, true);
        }
    }

    /**
     * Highlights a button pair together. On exit the highlight stays while the popup is showing,
     * and PopupButtonsListener resets it when the popup closes.
     */
    class ButtonHoverPopupListener extends MouseAdapter
    {
        JButton firstButton, secondButton;
        JPopupMenu popupMenu; 
        
        ButtonHoverPopupListener(JButton bt1, JButton bt2, JPopupMenu menu)
        {
            firstButton = bt1;
            secondButton = bt2;
            popupMenu = menu;
        }
        
        @Override
        public void mouseEntered(MouseEvent me)
        {
            JButton jb = (JButton)me.getComponent();
            if (jb.isEnabled())
            {
                setButtonBorder(firstButton, false);
                setButtonBorder(secondButton, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent me)
        {
            if (!popupMenu.isShowing())
            {
                setButtonBorder(firstButton, true);
                setButtonBorder(secondButton, true);
            }
        }
    }

    
    /**
     * Resets both button borders however the popup goes away, cancelled or hidden. This covers the
     * case where the mouse left while the popup was open.
     */
    class PopupButtonsListener implements PopupMenuListener
    {
        JButton firstButton, secondButton;

        PopupButtonsListener(JButton bt1, JButton bt2)
        {
            firstButton = bt1;
            secondButton = bt2;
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
    
    class WindowCloseListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent enot)
        {
            QuitApplication();
        }
    }

    /**
     * Keeps windowBounds as the last normal-state bounds, so a maximised or iconified frame never
     * overwrites them.
     */
    class WindowBoundsTracker extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent e)
        {
            if (mainFrame.getExtendedState() == Frame.NORMAL)
            {
                 // A resize writes into the existing windowBounds rectangle, while a move below
                 // replaces it with a new one.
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
     * Reads the link categories of the current project. The result is null until runQuery has run.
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
            // Assumes the current project is a Project.
            Project p = (Project)currentProject;
            categoryResults = p.getDatabase().readLinkCategories(true, this);
        }

        public LinkCategoryResultSet getCategoryResults()
        {
            return categoryResults;
        }

    }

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

        /**
         * Does nothing while changes are unsaved or an update is running. The categories are read,
         * with retries, before the dialog is built.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (getProject().hasUnsavedChanges())
                return;
            if (getProject().checkUpdateRunning())
                return;
            LinkCategoriesQuery linkCategoriesQuery = new LinkCategoriesQuery();
            currentProject.readDatabasesRetry(linkCategoriesQuery);

            ManuallyAddReferrers manuallyAdd = new ManuallyAddReferrers(getProject(), getProject().getDatabase().getReferrerTable(), linkCategoriesQuery.getCategoryResults());
            manuallyAdd.ShowDialog();
        }

    }

    class GenerateMultipleReports extends AbstractAction
    {
        private AbstractMultipleReportTemplatesDialog mDialog;

        public GenerateMultipleReports()
        {
            String rbt = Message.Arg(resourceBundle, "generate.multiple.templates") + "...";
            putValue(Action.NAME, rbt);
            putValue(Action.SHORT_DESCRIPTION, rbt);
        }

        /**
         * Needs a Professional or higher licence and no running update. The dialog is created once
         * and reused, with the templates for the current project reloaded each time.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (!LicenseManager.isProfessionalOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            if (getProject().checkUpdateRunning())
                return;

            ArrayList lt = Application
                    .GetApplicationStorage().getReportTemplates(
                            currentProject.getProjectId());

            if (mDialog == null)
                mDialog = new ProjectReportTemplatesDialog(lt, getProject());
            else
                mDialog.setTemplates(lt);

            mDialog.showDialog();
        }

    }

    class ShowReportManager extends AbstractAction
    {
        public ShowReportManager()
        {
            super.putValue("TINY_ICON", new ImageIcon(ClassLoader
                    .getSystemResource("com/evdevel/ui/images/report-manager.png")));

            super
                    .putValue(NAME, Message.Arg(Application
                            .getResourceBundle(), "manager.reports"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if (!LicenseManager.isProfessionalOrHigher())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            if (getProject().checkUpdateRunning())
                return;

            new ReportTemplateUIManager(getProject()).ShowDialog();
        }
    }

    class ShowChooseTemplateWizard extends AbstractAction
    {
        public ShowChooseTemplateWizard()
        {
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
            "com/evdevel/ui/images/newreport.png")));
        }

        public void actionPerformed(ActionEvent e)
        {
            CreateReportTemplate();
        }

    }

    class ShowNewTemplateWizard extends AbstractAction {
        private ReportTemplate mReportTemplate;

        /**
         * The new-report icon is set only when no template is passed in.
         */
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
         * Selects every row from 0 to getRowCount() - 1. Without a panel or tree it does nothing.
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


    private class ContactDetailsNavigator extends AbstractAction
    {
        ContactDetailsNavigator()
        {
            putValue(NAME, Message.Arg(resourceBundle, "contact.details.button"));
            putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "contact.details.tooltip"));
            putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact.png")));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }

        /**
         * Only the first referrer domain is shown. A null or empty list does nothing.
         */
        public void actionPerformed(ActionEvent e)
        {
            Project p = (Project)currentProject;
            DomainParser[] domainList = p.getReferrerUrls();
            if (domainList == null || domainList.length == 0)
                return;
            p.showTargetDomain(domainList[0].getDomain());
        }
    }

    private class AddressBookAction extends AbstractAction
    {
        AddressBookAction()
        {
            putValue(NAME, Message.Arg(resourceBundle, "addressbook.button"));
            putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "addressbook.tooltip"));
            putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/addressbook.png")));
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/addressbook16.png")));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e)
        {
            new AddressBookDialog(getHelpDialog()).showDialog(GetFrame());
        }
    }

    private class FTPBookAction extends AbstractAction
    {
        FTPBookAction()
        {
            putValue(NAME, Message.Arg(resourceBundle, "ftpbook.button"));
            putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "ftpbook.tooltip"));
            putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp24x24.png")));
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png")));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e)
        {
            new FtpProfilesBookDialog(getHelpDialog()).showDialog(GetFrame());
        }
    }
    
    class PrefDialog extends PreferencesDialog
    {

        public PrefDialog(AbstractProject project, Frame parent, ResourceBundle rs, HelpDialog helpDialog)
        {
            super(project, parent, rs, helpDialog);
        }

        @Override
        protected void SetDialog()
        {
            // pack() comes first to get the natural height. The width is then fixed: 660 on
            // Windows, 710 elsewhere.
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
    
    class DeleteProjectAction extends AbstractAction
    {
        public DeleteProjectAction()
        {
            super.putValue(Action.NAME, Message.Arg(resourceBundle, "delete.project"));
            super.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "delete.project"));
            super.putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete.png")));
        }

        /**
         * The right check comes before the unsaved-changes check, so a user without the right
         * always gets the warning.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (!AbstractApplication.HasRight(4))
            {
                showNoRightsWarning();
                return;
            }
            if (getProject().hasUnsavedChanges())
                return;
            getProject().deleteProject();
        }
    }
    
}
