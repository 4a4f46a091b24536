/*
 * A modal Swing dialog for browsing projects and their categories, which subclasses complete
 * through the abstract hooks. The constructor picks an owner window, lets the subclass
 * initialize() set up projectRepository, loads the project and category result sets, and only then
 * builds the split pane: a project table with totals on top, information tabs below, and a button
 * panel beneath. Each editing action (rename, describe, move, delete, categories, backup) writes
 * through projectRepository, re-reads the cached result set it touched, and ends in
 * refreshProjectList. Show starts a background task that waits until the dialog is visible and
 * painted before the input component applies its data. Every close path funnels through
 * closeWithError, which runs once and hides the windows on the event thread.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseCache;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ExternalStorage;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.BackupCallback;
import com.evdevel.ui.BackupDialog;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressEventListener;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.ProjectLock;
import com.evdevel.util.SettingsProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for Project Manager's UI classes that exposes helper methods for subclasses
 */
public abstract class ProjectManagerUI implements SettingsProvider, ProjectManagerActions,
        BackupCallback, ProgressEventListener {

    /**
     * Assigned by the subclass in initialize(); the constructor dereferences it right after that
     * call, so it must be set by then.
     */
    protected ExternalStorage projectRepository;

    /**
     * Window bounds persisted in application storage; a stored X or Y of -1 makes
     * restoreWindowBounds centre the window.
     */
    public final static int frameWidthDefault = 700;
    public final static int frameHeightDefault = 750;
    public final static String frameWidthKey = "ProjectManagerUI.kFrameWidth";
    public final static String frameHeightKey = "ProjectManagerUI.kFrameHeight";
    public final static String frameXKey = "ProjectManagerUI.kFrameX";
    public final static String frameYKey = "ProjectManagerUI.kFrameY";

    /**
     * Created in createBottomPanel; saveSettings and restoreState skip it when it is null, so
     * subclasses that build another bottom panel stay safe.
     */
    protected JCheckBox loadLastProjectCheckBox;
    public final static String showProjectManagerKey = "ProjectManagerUI.kShowProjectManager";

    /**
     * Holds one of the STATE_* values; it starts at 0 (STATE_DEFAULT) and is written by close,
     * hide and cancel. Show reads it to suppress display, and WasClosed and WasCanceled report it
     * to the caller.
     */
    protected int dialogState;
    /**
     * Labels are resolved once, when the class loads, from the application's resource bundle.
     */
    protected static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    protected static final String helpButtonLabel = Message.Arg(resourceBundle, "button.help");
    protected static final String closeButtonLabel = Message.Arg(resourceBundle, "button.close");
    protected static final String loadProjectButtonLabel = Message.Arg(resourceBundle, "load.project.button");
    protected static final String newProjectButtonLabel = Message.Arg(resourceBundle, "new.project");

    protected JButton helpButton;
    protected JButton closeButton;
    protected JButton loadProjectButton;
    protected JButton createNewProjectButton;

    protected JDialog dialog;
    protected JPanel contentPane;
    protected ProjectResultSet projectResultSet;
    protected ProjectCategoriesResultSet categoriesResultSet;
    protected BackupDialog backupDialog;
    protected boolean standalone;

    protected JSplitPane splitPane;
    protected CustomScrollPane projectListScrollPane;
    protected JTabbedPane tabbedPane;
    protected ProjectManagerController tabsManager;
    protected ProjectManagerInputComponent inputComponent;

    /**
     * Storage keys for the selected information tab and the split divider position; the divider
     * defaults to 420 pixels.
     */
    public final static String lastTabSelectedKey = "ProjectManagerUI.kLastInformationTabSelected";
    public final static String splitterLocationKey = "ProjectManagerUI.kSplitterLocation";
    public final static int splitterLocationDefault = 420;

    public final static String manageProjectsTitle = Message.Arg
            (resourceBundle, "manage.projects");

    /**
     * Set only through setCreateNewProjectRequested and read by CreateNewProject, which lets the
     * caller learn after the dialog closes that a new project was asked for.
     */
    private boolean createNewProjectRequested;
    protected final static int STATE_DEFAULT = 0;
    protected final static int STATE_CANCELED = 1;
    protected final static int STATE_CLOSED = -1;
    protected final static int STATE_SUPPRESSED = 2;

    /**
     * Set by the first closeWithError and never cleared, so later close, hide, cancel or Show
     * calls do nothing.
     */
    private boolean closing = false;
    /**
     * Stays null when the application frame is the owner; otherwise it is hidden together with the
     * dialog.
     */
    private JFrame falseFrame = null;
    /**
     * Written on the event thread by ProjectManagerDialog.paint and polled by the background
     * thread in waitUntilPainted; volatile makes the write visible to the polling loop.
     */
    private volatile boolean painted = false;
    /**
     * Recorded through setConfigurationError, including during initialize() or the loads; the
     * constructor throws it, loadProjectInformation refuses to work while it is set, and close
     * hands it to the repository.
     */
    private ConfigurationException configurationError;

    public ProjectManagerUI(Frame frame, boolean standalone)
            throws ConfigurationException {

        this.standalone = standalone;
        JFrame owner;

        // Standalone use, or a frame passed in, gets its own zero-sized undecorated frame as
        // owner, made visible before the dialog is created; otherwise the dialog hangs off the
        // application's main frame.
        if (standalone || frame != null) {
            falseFrame = new FalseFrame(manageProjectsTitle);
            falseFrame.setVisible(true);
            owner = falseFrame;
        } else
            owner = AbstractUserInterface.GetFrame();

        // Modal dialog whose Escape key calls cancel(), which closes without saving settings.
        dialog = new ProjectManagerDialog(owner, manageProjectsTitle);
        contentPane = (JPanel) dialog.getContentPane();
        // initialize() must assign projectRepository, because the next statements call it
        // directly.
        initialize();

        // Whether the repository reloads projects and categories from scratch, or may reuse
        // earlier data, follows ExternalStorage.isReloadRequired().
        projectResultSet =
                projectRepository.loadProjects(null, ExternalStorage.isReloadRequired());
        categoriesResultSet =
                projectRepository.loadCategories(ExternalStorage.isReloadRequired());

        // An error recorded during initialization or loading aborts construction: both windows are
        // disposed and the exception reaches the caller, who gets no instance.
        if (configurationError != null) {
            dialog.dispose();
            if (falseFrame != null)
                falseFrame.dispose();
            throw configurationError;
        }

        // The components are built before packing, and the stored bounds are applied after pack so
        // the saved size wins over the packed size.
        initUI();
        packAndPlace();

    }

    /**
     * Does nothing once closing has begun. The view state is restored before the dialog is shown,
     * its projects are loaded once it is painted, and a dialog suppressed by hide() is not shown.
     * Off the event thread the call waits for setVisible.
     */
    public void Show() {

        if (closing)
            return;

        // Passing true also refreshes the project table, after the saved tab, view state and
        // splitter position are applied.
        restoreState(true);
        inputComponent.updateView(true);
        // Started before setVisible because setVisible on a modal dialog blocks until it is
        // hidden; the task itself waits for visibility and painting before applying data.
        initAfterShow();

        // On the event thread, setVisible(true) returns only after the modal dialog is hidden. Off
        // it, invokeAndWait makes the calling thread wait just as long.
        if (SwingUtilities.isEventDispatchThread()) {
            if (dialogState != STATE_SUPPRESSED) {
                dialog.setVisible(true);
            }

        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (dialogState != STATE_SUPPRESSED) {
                            dialog.setVisible(true);
                        }
                    }
                });
            } catch (InterruptedException e) {
                // Failures to display are only logged; the caller continues as if the dialog had
                // closed.
                AbstractApplication.Log(Level.INFO, "Failed displaying the project manager", e);
            } catch (InvocationTargetException e) {
                AbstractApplication.Log(Level.INFO, "Failed displaying the project manager", e);
            }
        }
    }

    public Window getWindow() {
        return dialog;
    }

    /**
     * Marks the dialog as closed by the user and saves the view settings while hiding.
     */
    public void close() {
        dialogState = STATE_CLOSED;
        hideWindow(true);
    }

    /**
     * STATE_SUPPRESSED keeps Show from making the dialog visible, although Show still restores
     * state and starts its loader task.
     */
    public void hide() {
        dialogState = STATE_SUPPRESSED;
        hideWindow(true);
    }

    /**
     * Same path as an error close, with no message, so no error dialog is shown.
     */
    public void hideWindow(boolean saveSettings) {
        closeWithError(saveSettings, null);
    }

    public void closeWithError(boolean saveSettings, final String error) {

        // Re-entry guard: only the first call saves settings, closes the repository and hides the
        // windows.
        if (closing)
            return;
        closing = true;

        // Lets any pending table load finish before the view state is saved and the repository is
        // closed under it.
        if (inputComponent != null)
            inputComponent.waitForTableLoad();

        if (saveSettings)
            saveSettings();

        // The repository receives any recorded configuration error before it is closed.
        if (projectRepository != null) {
            projectRepository.setConfigurationError(configurationError);
            projectRepository.close();
        }


        // The error box and the hiding of the windows must happen on the event thread, so other
        // threads hand the work over with invokeAndWait and wait for it to finish.
        if (SwingUtilities.isEventDispatchThread()) {
            showError(error);
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        showError(error);
                    }
                });
            } catch (InterruptedException e) {
                AbstractApplication.Log(Level.INFO, "Failed to display the project manager error message: ", e);
            } catch (InvocationTargetException e) {
                AbstractApplication.Log(Level.INFO, "Failed to display the project manager error message: ", e);
            }
        }
    }

    /**
     * The error box is modal and appears before the dialog is hidden, so it is parented to a
     * still-visible window.
     */
    private void showError(final String error) {

        if (error != null) {
            JOptionPane.showMessageDialog(dialog,
                    Message.Arg(resourceBundle, "prj.man.dlg.err", error),
                    resourceBundle.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        if (EventQueue.isDispatchThread()) {
            if (error != null) {
                // A non-null error is also reported as a failed server connection before the
                // windows disappear.
                AbstractApplication.HandleServerConnectionFailed(true);
            }
            dialog.setVisible(false);
            if (falseFrame != null) {
                falseFrame.setVisible(false);
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (error != null) {
                        AbstractApplication.HandleServerConnectionFailed(true);
                    }
                    dialog.setVisible(false);
                        if (falseFrame != null) {
                            falseFrame.setVisible(false);
                    }
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////
    // Implementation details
    /////////////////////

    public int getSelectedProjectIndex() {
        // Returns the input component's selected project ID.
        return inputComponent.getSelectedProjectId();
    }

    public String GetSelectedProjectName() {
        return projectResultSet.GetProjectName(
                inputComponent.getSelectedProjectId());
    }

    /**
     * With reload set, the cached project result set is replaced first; the index is then looked
     * up as a project ID in that set.
     */
    ProjectInformation getProjectInformation(boolean reload, int index) {
        if (reload)
            projectResultSet = projectRepository.reloadProjects(null);
        return projectResultSet.GetProjectInfo(index);
    }

    public void setTabComponent(int index, Component component) {
        tabbedPane.setComponentAt(index, component);
    }

    /**
     * Every editing action ends here: the input component drops stale rows and selects the given
     * ID (-1 after a category deletion), then apply() refreshes the view.
     */
    protected void refreshProjectList(int projectIdToSelect) {
        inputComponent.onProjectRemoved(projectIdToSelect);
        inputComponent.apply();
    }

    public void deleteCategory(ProjectCategory category) {

        // Rejected in order: a null category, a category with any project under backup or restore
        // (canEditCategory warns), and a declined confirmation.
        if (category == null)
            return;

        if (!canEditCategory(category))
            return;

        if (JOptionPane.showConfirmDialog(getWindow(),
                Message.Arg(resourceBundle, "prj.categories.del.conf",
                        category.GetName()),
                Message.Arg(resourceBundle, "warning"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;

        // After the deletion, the cached categories are re-read so the list no longer shows the
        // removed category.
        projectRepository.deleteCategory(category.GetId());
        categoriesResultSet = projectRepository.getCategories();
        refreshProjectList(-1);
    }

    public void editProjectDescription(int projectId) {

        ProjectInformation info = projectResultSet.GetProjectInfo(projectId);

        if (info == null)
            return;

        // Editing is refused while a backup or restore of this project runs, with a warning
        // instead of the dialog.
        if (isBackupRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(),
                    Message.Arg(resourceBundle, "backup.restore.is.running"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        EscapeDialog dlg = null;
        String oldDescription = info.GetProjectDescription();

        // The editor's owner type follows the manager's window, matching the EscapeDialog
        // constructor that takes a Dialog or a Frame.
        if (getWindow() instanceof Dialog)
            dlg = new EscapeDialog((Dialog) getWindow(),
                    Message.Arg(resourceBundle, "edit.category.description"),
                    true);
        else
            dlg = new EscapeDialog((Frame) getWindow(),
                    Message.Arg(resourceBundle, "edit.category.description"),
                    true);

        JPanel contentPane = (JPanel) dlg.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createDescriptionPanel(dlg, info), BorderLayout.CENTER);
        dlg.pack();
        dlg.setSize(new Dimension(300, 150));
        dlg.setLocationRelativeTo(getWindow());
        // The editor is modal, so this blocks until OK or Cancel; OK writes the text straight into
        // info, Cancel leaves it untouched.
        dlg.setVisible(true);

        // Equal strings mean Cancel or no edit, so nothing is stored. Otherwise the project is
        // saved, re-read, and the tabs and list are refreshed around the current selection.
        if (!oldDescription.equals(info.GetProjectDescription())) {
            saveProjectInformation(info);
            projectResultSet = projectRepository.reloadProjects(null);
            int selectedProjectId = inputComponent.getSelectedProjectId();
            tabsManager.updateProject(selectedProjectId);
            refreshProjectList(selectedProjectId);
        }
    }

    /**
     * Asks for the new name; the checks and the renaming itself are AbstractProject.renameProject's.
     */
    public void renameProject(int projectId) {

        String oldName = projectResultSet.GetProjectName(projectId);
        if (oldName == null)
            return;

        String newName = (String) JOptionPane.showInputDialog(getWindow(),
                Message.Arg(resourceBundle, "rename.project"),
                Message.Arg(resourceBundle, "rename.project"),
                JOptionPane.QUESTION_MESSAGE, null, null, oldName);

        // Cancel, a blank entry or the same name after trimming does nothing; for example, "
        // Alpha " typed over "Alpha" trims to "Alpha" and returns here.
        if (newName == null || newName.trim().length() == 0 || newName.trim().equals(oldName))
            return;

        // The cached projects, the tabs and the list are refreshed only when the rename reports
        // success.
        if (AbstractProject.renameProject(projectId, newName.trim(), projectResultSet,
                AbstractApplication.GetApplicationStorage())) {
            projectResultSet = projectRepository.reloadProjects(null);
            tabsManager.updateProject(projectId);
            refreshProjectList(projectId);
        }
    }

    public void renameCategory(ProjectCategory category) {

        if (category == null)
            return;

        if (!canEditCategory(category))
            return;

        String newName = null;

        String res = (String) JOptionPane.showInputDialog(getWindow(),
                Message.Arg(resourceBundle, "rename.project.category"),
                Message.Arg(resourceBundle, "newname.project.category"),
                JOptionPane.INFORMATION_MESSAGE, null, null, category.GetName());

        if (res != null)
            newName = res.trim();

        // newName stays null on Cancel; an empty or unchanged name also returns without saving.
        if (newName == null || newName.length() <= 0 ||
                newName.equals(category.GetName()))
            return;

        // A name already in use shows a warning and re-prompts recursively from the category's
        // current name, until the user cancels, keeps the name or enters a free one.
        if (projectRepository.categoryExists(newName)) {
            JOptionPane.showMessageDialog(getWindow(),
                    Message.Arg(resourceBundle, "prj.categories.name.duplicate"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            renameCategory(category);
            return;
        }

        // The in-memory category is renamed before it is saved, and the category set is re-read
        // afterwards.
        category.SetName(newName);
        projectRepository.saveCategory(category);
        categoriesResultSet = projectRepository.getCategories();
        refreshProjectList(inputComponent.getSelectedProjectId());
    }

    public abstract void openProject(int projectId);
    public abstract void onNewProject();

    public void deleteProject(int index) {
        // The subclass removal step runs first; only then are the tabs refreshed, the database
        // cache cleared and the projects reloaded with a forced reload, so the removed project
        // drops out.
        prepareProjectRemoval(index);
        int currentSelectedId = inputComponent.getSelectedProjectId();
        tabsManager.updateProject(currentSelectedId);
        DatabaseCache.clear();
        projectResultSet = projectRepository.loadProjects(null, true);
        // The old category set is marked out of sync before getCategories replaces it.
        categoriesResultSet.SetInSync(false);
        categoriesResultSet = projectRepository.getCategories();
        refreshProjectList(currentSelectedId);
    }

    public abstract void prepareProjectRemoval(int index);

    public abstract void dispatchProjectAction(int projectId);

    /**
     * Returns a trimmed name that is neither empty nor already in use, or null when the user
     * cancels. Each rejected entry shows a warning and prompts again recursively with the same
     * default; for example, "  Tools " is rejected when "Tools" exists.
     */
    String promptCategoryName(Window frame, String oldCategoryName) {

        String res = JOptionPane.showInputDialog(frame,
                Message.Arg(resourceBundle, "prj.categories.name"),
                oldCategoryName);

        if (res == null)
            return null;

        if (res.trim().length() == 0) {
            JOptionPane.showMessageDialog(frame,
                    Message.Arg(resourceBundle, "prj.categories.name.empty"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return promptCategoryName(frame, oldCategoryName);
        }

        if (projectRepository.categoryExists(res.trim())) {
            JOptionPane.showMessageDialog(frame,
                    Message.Arg(resourceBundle, "prj.categories.name.duplicate"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return promptCategoryName(frame, oldCategoryName);
        }

        return res.trim();
    }

    public void addCategory() {
        Window frame = (Window) dialog;
        String name = promptCategoryName(frame, (String) null);

        if (name == null)
            return; // cancelled

        // The new category starts with ID -1, an empty description and no projects.
        ProjectCategory category =
                new ProjectCategory(-1, name, "",
                new ArrayList());

        // The categories are re-read once the editing dialog's constructor returns, so anything
        // saved by then appears in the refreshed list.
        new EditProjectCategoriesDialog(this, null, dialog, category);
        categoriesResultSet = projectRepository.getCategories();
        refreshProjectList(inputComponent.getSelectedProjectId());
    }

    public void saveProjectInformation(ProjectInformation info) {
        // The project set is reloaded right after saving, so later lookups in the cache see the
        // new information.
        projectRepository.saveProjectInformation(info);
        projectResultSet = projectRepository.reloadProjects(null);
    }

    public void manageCategoryProjects(ProjectCategory category) {

        // Also covers a null category, and refuses while any member project is under backup or
        // restore.
        if (!canEditCategory(category))
            return;

        ProjectCategoriesManager projectsMgr = null;

        // The owner cast follows the actual window type, because ProjectCategoriesManager takes
        // either a JFrame or a JDialog.
        if (getWindow() instanceof JFrame)
            projectsMgr = new ProjectCategoriesManager((JFrame) getWindow(), this);
        else
            projectsMgr = new ProjectCategoriesManager((JDialog) getWindow(), this);

        projectsMgr.setSelectedCategory(category);
        projectsMgr.show();

        // Categories are re-read after the manager's show() returns, so its changes reach the
        // list.
        categoriesResultSet = projectRepository.getCategories();
        refreshProjectList(inputComponent.getSelectedProjectId());
    }

    /**
     * The new category must exist, or nothing changes. The project is removed from its old
     * category, if it had one, and added to the new one, and both are sent in a single
     * updateCategories call; the special category (-2) of the projects in no category is not
     * stored, so leaving the old one is the move there.
     */
    public void moveProjectToCategory(int projectId, int newCategoryId) {

        ProjectCategory category = projectRepository.loadCategory(newCategoryId);
        // The project's current category is fetched before the target is checked; it is null when
        // the project has no category.
        ProjectCategory oldCategory = projectRepository.getProjectCategory(projectId);

        if (category == null)
            return;

        ProjectInformation info = null;
        try {
            // Mode 0 is passed through to the tabs manager's information lookup.
            info = tabsManager.getProjectInformation(projectId, 0);
        }
        catch (ConfigurationException c) {
            // A failed lookup is fatal to the manager: reportErrorWithCause records the cause and
            // closes the dialog with this message.
            reportErrorWithCause(c, "Failed getting project information for ID : " + projectId + " when moving project: ");
            return;
        }

        if (isBackupRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(),
                    Message.Arg(resourceBundle, "backup.restore.is.running"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        ArrayList changes = new ArrayList();

        if (oldCategory != null) {
            oldCategory.GetProjects().remove(info);
            changes.add(oldCategory);
        }

        category.AddProject(info);
        if (newCategoryId != -2)
            changes.add(category);
        projectRepository.updateCategories(changes);
        categoriesResultSet = projectRepository.getCategories();
        refreshProjectList(inputComponent.getSelectedProjectId());
    }

    public void backupProject(final ProjectInformation info) {

        // The right check comes before the null check, so a user without application right 7 sees
        // the no-rights message even for a null project.
        if (!AbstractApplication.HasRight(7)) {
            AbstractUserInterface.ShowNoRightsMessage();
            return;
        }

        if (info == null)
            return;

        // Refused while an update of the same project runs, and likewise while a backup or restore
        // of it runs.
        if (isUpdateRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(),
                    Message.Arg(resourceBundle, "update.is.running.this"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (isBackupRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(),
                    Message.Arg(resourceBundle, "backup.restore.is.running"),
                    Message.Arg(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // show a progress dialog while the backup runs
        final PleaseWait w = new PleaseWait(dialog, null, "Please wait", false);
        w.setCancelable(false);

        (new BackgroundTask() {
            public void run() {

                // The backup runs on a separate thread under a per-project lock; the finally block
                // releases the lock and closes the wait dialog, also when the lock could not be
                // acquired.
                ProjectLock lock = new ProjectLock(info.GetProjectName());
                try {
                    lock.acquire();
                    // This manager is passed to the backup call as its callback.
                    projectRepository.backupProject(info.GetProjectName(),
                            projectRepository.getBackupDestination(), ProjectManagerUI.this, null);
                    // After the backup, the stored project information is updated and the tabs and
                    // list are refreshed for the current selection.
                    AbstractProject.updateProjectInfo(0, info.GetProjectId(), projectRepository);
                    int currentSelectedId = inputComponent.getSelectedProjectId();
                    tabsManager.updateProject(currentSelectedId);
                    refreshProjectList(currentSelectedId);
                } catch (ProjectBackupRestoreLockException e) {
                    AbstractApplication.Log(Level.INFO, "Cannot backup: ", e);
                    AbstractApplication.Log(Level.SEVERE, Message.Arg(resourceBundle, "backup.restore.is.running", e));
                } finally {
                    lock.release();
                    w.close();
                }

            }
        }).start();

        w.display();
    }

    /**
     * True only after close(); cancel and hide set different states.
     */
    public boolean WasClosed() {
        return (dialogState == STATE_CLOSED);
    }

    public boolean WasCanceled() {
        return (dialogState == STATE_CANCELED);
    }

    public boolean CreateNewProject() {
        return createNewProjectRequested;
    }

    ///////////////////////////////////////////////////
    // Implementation methods and utilities

    protected abstract Class getManagerClass();

    /**
     * LoadProjectAction hides the manager when this returns true, and otherwise calls openProject
     * with the same selected ID.
     */
    protected abstract boolean canLoadProject(int projectRow);

    /**
     * Runs inside the constructor before any loading; it must assign projectRepository and may
     * record a configuration error that aborts construction.
     */
    protected abstract void initialize() throws ConfigurationException;

    /**
     * Must create inputComponent and tabsManager, because buildContent and createTabs use both
     * right afterwards.
     */
    protected abstract void initComponents();

    protected void initUI() {
        initComponents();
        buildContent();
    }

    /**
     * Saves the table view, the selected tab (skipped when it is -1), the divider position, the
     * load-last-project option if its box exists, and finally the window bounds.
     */
    protected void saveSettings() {
        inputComponent.saveViewState();
        int selectedTab = tabsManager.getSelectedTabIndex();
        if (selectedTab != -1)
            AbstractApplication.GetApplicationStorage().putInt(lastTabSelectedKey, selectedTab);
        AbstractApplication.GetApplicationStorage().putInt(
                splitterLocationKey, splitPane.getDividerLocation());
        if (loadLastProjectCheckBox != null)
            applyOption(AbstractApplication.GetApplicationStorage());
        saveWindowBounds();
    }

    /**
     * Unlike close(), cancel hides the window without saving settings.
     */
    protected void cancel() {
        dialogState = STATE_CANCELED;
        hideWindow(false);
    }

    protected JPanel createDescriptionPanel(final JDialog dialog,
            final ProjectInformation info) {

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // description panel
        final JTextPane area = new JTextPane();
        // The panel edits the given info object in place: OK copies the text into it, and the
        // caller detects a change by comparing descriptions.
        area.setText(info.GetProjectDescription());
        JScrollPane pane = new CustomScrollPane(area);
        pane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        pnl.add(pane, BorderLayout.CENTER);

        // buttons panel
        JPanel pnlBtns = new JPanel();
        pnlBtns.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnl.add(pnlBtns, BorderLayout.SOUTH);

        JButton btnOK = new JButton(Message.Arg(resourceBundle, "button.ok"));
        JButton btnCancel = new JButton(Message.Arg(resourceBundle, "button.cancel"));
        pnlBtns.add(btnOK);
        pnlBtns.add(btnCancel);

        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                info.SetProjectDescription(area.getText());
                dialog.setVisible(false);
            }
        });

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });

        pnl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        return pnl;
    }

    /**
     * Polls every 10 ms, first until the window is visible and then until it has been painted,
     * before the input component applies its data off the event thread; interrupts are ignored and
     * the polling continues.
     */
    protected void initAfterShow() {
        (new BackgroundTask() {
            public void run() {

                while (!getWindow().isVisible())
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                // wait until the dialog has been painted before applying
                waitUntilPainted();
                inputComponent.apply();
            }
        }).start();
    }

    protected void restoreWindowBounds() {
        Window window = getWindow();
        // Width and height fall back to 700 by 750 when nothing is stored.
        int w = AbstractApplication.GetApplicationStorage().getInt(
                frameWidthKey, frameWidthDefault);
        int h = AbstractApplication.GetApplicationStorage().getInt(
                frameHeightKey, frameHeightDefault);
        int x = AbstractApplication.GetApplicationStorage().getInt(
                frameXKey, -1);
        int y = AbstractApplication.GetApplicationStorage().getInt(
                frameYKey, -1);
        window.setSize(w, h);

        // A missing X or Y centres the window: a 700 by 750 window on a 1920 by 1080 screen gets x
        // = (1920 - 700) / 2 = 610 and y = (1080 - 750) / 2 = 165.
        if (x == -1 || y == -1) { // no key found, center
            int fw = window.getWidth();
            int fh = window.getHeight();
            java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            java.awt.Dimension screenSize = tk.getScreenSize();
            x = ((screenSize.width - fw) / 2);
            y = ((screenSize.height - fh) / 2);
        }

        java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = tk.getScreenSize();
        // Only the top-left corner is checked. A coordinate that is negative or beyond the screen
        // resets to 0, so x = 2500 on a 1920-wide screen becomes 0.
        if (x < 0 || x > screenSize.width)
            x = 0;

        if (y < 0 || y > screenSize.height)
            y = 0;

        window.setLocation(x, y);
    }

    protected void saveWindowBounds() {
        Window window = getWindow();
        // A window that was never laid out (zero width or height) stores the defaults and -1
        // positions, so the next restore centres it again.
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            AbstractApplication.GetApplicationStorage().putInt(frameWidthKey, frameWidthDefault);
            AbstractApplication.GetApplicationStorage().putInt(frameHeightKey, frameHeightDefault);
            AbstractApplication.GetApplicationStorage().putInt(frameXKey, -1);
            AbstractApplication.GetApplicationStorage().putInt(frameYKey, -1);
            return;
        }
        AbstractApplication.GetApplicationStorage().putInt(frameWidthKey, window.getWidth());
        AbstractApplication.GetApplicationStorage().putInt(frameHeightKey, window.getHeight());
        AbstractApplication.GetApplicationStorage().putInt(frameXKey, window.getX());
        AbstractApplication.GetApplicationStorage().putInt(frameYKey, window.getY());
    }

    protected abstract boolean isOptionEnabled(
            ApplicationStorage appStorage);

    protected abstract void applyOption(ApplicationStorage appStorage);

    protected void showAndRestore() {
        restoreState(true);
    }

    protected void restoreState(boolean refresh) {

        // The stored tab index, 0 by default, goes to both the tabs manager and the tabbed pane,
        // and must be below the tab count.
        int i = AbstractApplication.GetApplicationStorage().getInt(
                lastTabSelectedKey, 0);
        tabsManager.setSelectedTab(i);
        tabbedPane.setSelectedIndex(i);

        inputComponent.restoreViewState();

        int loc = AbstractApplication.GetApplicationStorage().getInt(
                splitterLocationKey, splitterLocationDefault);
        splitPane.setDividerLocation(loc);
        if (loadLastProjectCheckBox != null) {
            boolean optionValue =
                    isOptionEnabled(AbstractApplication.GetApplicationStorage());
            loadLastProjectCheckBox.setSelected(optionValue);
        }

        // Only with refresh set is the table refreshed; Show and showAndRestore both pass true.
        if (refresh)
            inputComponent.refreshTable();
    }

    /**
     * Busy-waits in 10 ms steps on the volatile flag, ignoring interrupts. It must not run on the
     * event thread, because the flag is set by paint there and would never change.
     */
    protected void waitUntilPainted() {
        while (!painted)
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
    }


    protected void packAndPlace() {
        // Packs first, then applies the stored or default bounds over the packed size.
        dialog.pack();
        restoreWindowBounds();
    }

    protected void buildContent() {

        // Vertical split: the project table in a scroll pane with the totals component below it on
        // top, the information tabs underneath, and the button panel along the bottom edge.
        contentPane.setLayout(new BorderLayout());
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(8);
        JPanel contentP = new JPanel(new BorderLayout());
        projectListScrollPane = new CustomScrollPane(createProjectList());
        contentP.add(projectListScrollPane, BorderLayout.CENTER);
        contentP.add(inputComponent.getTotalsComponent(), BorderLayout.SOUTH);
        splitPane.setTopComponent(contentP);
        splitPane.setBottomComponent(createTabs());
        contentPane.add(splitPane, BorderLayout.CENTER);
        contentPane.add(createBottomPanel(), BorderLayout.SOUTH);
    }

    /**
     * Returns 0 before the list is built or when its vertical scroll bar is hidden, otherwise the
     * bar's current width.
     */
    public int getScrollBarWidth() {
        if (projectListScrollPane == null)
            return 0;
        if (projectListScrollPane.getVerticalScrollBar().isVisible())
            return projectListScrollPane.getVerticalScrollBar().getWidth();
        return 0;
    }

    //////////////////////////////////////////////////
    // Actions and creation of components
    /////////////////////

    protected Component createBottomPanel() {

        JPanel mainPnl = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 7, 0, 4);
        gbc.gridx = 0;
        // gridy starts at -1 so the first increment places the checkbox in row 0; the buttons go
        // in row 1.
        gbc.gridy = -1;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        ++gbc.gridy;
        gbc.anchor = GridBagConstraints.WEST;
        loadLastProjectCheckBox = new JCheckBox(Message.Arg(resourceBundle, "load.last.project"));

        mainPnl.add(loadLastProjectCheckBox, gbc);

        gbc.insets = new Insets(4, 4, 4, 4);
        ++gbc.gridy;
        gbc.weightx = 2;

        JPanel buttonPane = new JPanel(new BorderLayout());
        JPanel buttonPaneLeft = new JPanel();
        helpButton = new JButton(new HelpAction());

        buttonPaneLeft.add(helpButton);
        buttonPane.add(buttonPaneLeft, BorderLayout.WEST);

        // Attaches context help to helpButton, so it has to come after the button is created.
        showHelp();

        JPanel buttonPaneRight = new JPanel();
        createNewProjectButton = new JButton(new CreateNewProjectAction());
        buttonPaneRight.add(createNewProjectButton);
        loadProjectButton = new JButton(new LoadProjectAction());
        buttonPaneRight.add(loadProjectButton);
        // The Close button is added only when a dialog exists.
        if (dialog != null) {
            closeButton = new JButton(new CloseAction());
            buttonPaneRight.add(closeButton);
        }
        buttonPane.add(buttonPaneRight, BorderLayout.EAST);

        mainPnl.add(buttonPane, gbc);

        return mainPnl;
    }

    protected Component createTabs() {

        tabbedPane = new JTabbedPane();

        // Each tab from the tabs manager is added in order, and its title is set at the same
        // index.
        int count = tabsManager.getTabCount();

        for (int i = 0; i < count; ++i) {
            ProjectInformationTab tabComponent = tabsManager.getTab(i);
            tabbedPane.add(tabComponent.getComponent());
            tabbedPane.setTitleAt(i, tabComponent.getTitle());
        }

        // Keeps the tabs manager's selection in step with the tabbed pane and refreshes the tab
        // that became selected.
        tabbedPane.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                int i = tabbedPane.getSelectedIndex();
                tabsManager.setSelectedTab(i);
                tabsManager.getSelectedTab().refresh();
            }
        });

        return tabbedPane;
    }

    protected Component createProjectList() {
        return inputComponent.getTableComponent();
    }

    /**
     * An invisible owner window: undecorated, 0 by 0 pixels and not resizable, carrying an icon
     * chosen by the application type (0 picks one logo, any other value the other).
     */
    private static class FalseFrame extends JFrame {

        public FalseFrame(String title) {
            super(title);
            Image i;

            if (AbstractApplication.GetApplicationType() == 0)
                i = Toolkit.getDefaultToolkit().
                        createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
            else
                i = Toolkit.getDefaultToolkit().
                        createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));

            setIconImage(i);

            setUndecorated(true);
            setSize(0, 0);
            setResizable(false);
        }
    }

    class HelpAction extends AbstractAction {

        HelpAction() {
            putValue(Action.NAME, helpButtonLabel);
        }

        public void actionPerformed(ActionEvent e) {
            showHelp();
        }
    }

    class CloseAction extends AbstractAction {

        CloseAction() {
            putValue(Action.NAME, closeButtonLabel);
        }

        public void actionPerformed(ActionEvent e) {
            close();
        }
    }

    class LoadProjectAction extends AbstractAction {

        LoadProjectAction() {
            putValue(Action.NAME, loadProjectButtonLabel);
        }

        /**
         * The selected ID decides: when canLoadProject accepts it the manager just hides and saves
         * settings, otherwise the subclass opens the project itself.
         */
        public void actionPerformed(ActionEvent e) {
            int projectId = inputComponent.getSelectedProjectId();
            if (canLoadProject(projectId))
                hideWindow(true);
            else
                openProject(projectId);
        }
    }

    class CreateNewProjectAction extends AbstractAction {

        CreateNewProjectAction() {
            putValue(Action.NAME, newProjectButtonLabel);
        }

        public void actionPerformed(ActionEvent e) {
            onNewProject();
        }
    }

    /**
     * Escape maps to cancel(), and every paint sets the painted flag that the loader task waits
     * for.
     */
    private class ProjectManagerDialog extends EscapeDialog {

        public ProjectManagerDialog(Frame frame, String title) {
            super(frame, title, true);
        }

        protected void DoEscape() {
            cancel();
        }

        public void paint(Graphics g) {
            // The flag is set only after the superclass has painted the dialog.
            super.paint(g);
            painted = true;
        }
    }

    /**
     * False for a null category, or as soon as any of its projects is under backup or restore; the
     * warning is shown once, for the first such project.
     */
    private boolean canEditCategory(ProjectCategory category) {

        if (category == null)
            return false;

        Iterator it = category.GetProjects().iterator();
        while (it.hasNext()) {
            ProjectInformation info = (ProjectInformation) it.next();
            if (isBackupRunning(info.GetProjectName())) {
                JOptionPane.showMessageDialog(getWindow(),
                        Message.Arg(resourceBundle, "backup.restore.is.running"),
                        Message.Arg(resourceBundle, "warning"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    protected void setCreateNewProjectRequested(boolean val) {
        createNewProjectRequested = val;
    }

    public void removeProject(ProjectInformation info) {
        projectRepository.removeProject(info);
    }

    Collection getProjectIds() {
        return projectResultSet.GetProjectsIds();
    }

    ArrayList getSortedProjects() {
        ArrayList ret = projectRepository.getProjectNames();
        // The repository supplies the names and also sorts them.
        return projectRepository.sortProjects(ret);
    }

    protected abstract AbstractProject getProjectOperations();

    ProjectResultSet getProjectResultSet() {
        return projectResultSet;
    }

    String getProjectName(int id) {
        return projectResultSet.GetProjectName(id);
    }

    int getProjectId(String name) {
        return projectResultSet.GetProjectId(name);
    }

    /**
     * Unlike getSelectedProjectIndex, this maps the repository's last project name to an ID
     * instead of reading the table selection.
     */
    int getSelectedProjectId() {
        return projectResultSet.GetProjectId(projectRepository.getLastProjectName());
    }

    /**
     * These lookups read settings through the repository, with the caller's default when a key is
     * absent.
     */
    String lookupValue(String key, String defaultValue) {
        return projectRepository.getString(key, defaultValue);
    }

    boolean lookupFlag(String key, boolean defaultValue) {
        return projectRepository.getBoolean(key, defaultValue);
    }

    int lookupIntValue(String key, int defaultValue) {
        return projectRepository.getInt(key, defaultValue);
    }

    boolean isValidProjectId(int projectId) {
        return projectResultSet.IsValidProjectId(projectId);
    }

    Vector getSortedCategories(boolean excludeShared) {


        // Each call re-reads the categories and replaces the cached set, so callers always see
        // current data.
        categoriesResultSet = projectRepository.getCategories();


        Vector categories = new Vector();

        for (Object id : categoriesResultSet.GetKeys()) {
            ProjectCategory category = (ProjectCategory) categoriesResultSet
                    .GetValue(id);

            // With excludeShared, the special category with ID -2 is left out; the rest are sorted
            // with the category comparator.
            if (excludeShared && category.GetId() == -2)
                continue;

            categories.add(category);
        }

        Collections.sort(categories, ProjectCategory.kProjectCategoryComparator);

        return categories;
    }

    ProjectCategory getCategoryById(int id) {
        return projectRepository.getProjectCategory(id);
    }

    void saveCategory(ProjectCategory cat) {
        projectRepository.saveCategory(cat);
    }

    void deleteCategoryById(int id) {
        projectRepository.deleteCategory(id);
    }

    /**
     *
     * @param categoryName name of the category
     * @return true if the category name already exists in the repository
     */
    boolean categoryNameExists(String categoryName) {
        return projectRepository.categoryExists(categoryName);
    }

    Vector buildCategoryChoices(ProjectList projList, ProjectCategory cat) {

        Vector ret = new Vector();

        ArrayList projects = projList.GetProjects();

        // The projects are reloaded first, so the names below come from current data.
        projectResultSet = projectRepository.reloadProjects(null);

        for (ProjectListElement elem : (ArrayList<ProjectListElement>)projects) {

            ProjectInformation info = elem.GetProjectInformation();

            int id = info.GetProjectId();

            // Entries whose project ID is -1 are skipped.
            if (id == -1)
                continue;

            boolean enabled = true;

            ProjectCategory foundCat = getCategoryById(id);

            // A project is disabled when the repository places it in some other real category,
            // that is not -2 and not the one being edited; for example, project 12 in category 3
            // is disabled while editing category 5 but enabled while editing 3.
            if (foundCat != null &&
                    foundCat.GetId() != -2 &&
                    foundCat.GetId() != cat.GetId())
                enabled = false;

            // A project that is still enabled is disabled while its backup or restore runs.
            if (enabled)
                enabled = !isBackupRunning(info.GetProjectName());

            boolean included = cat.GetProjects().contains(info);
            String projectName = projectResultSet.GetProjectName(id);

            // Projects missing from the reloaded set are left out, even when the list still holds
            // them.
            if (projectName == null){
                continue;
            }

            EditProjectCategoriesDialog.ProjectItem data =
                    new EditProjectCategoriesDialog.ProjectItem(
                    projectName,
                    id, included, enabled);

            ret.add(data);
        }

        return ret;
    }


    public boolean isUpdateRunning(String projectName) {
        return projectRepository.isUpdateRunning(projectName);
    }

    public boolean isBackupRunning(String projectName) {
        return projectRepository.isBackupRunning(projectName);
    }

    ProjectCategory getCategory(boolean refresh, int id) {

        // With refresh the category comes fresh from the repository; otherwise it comes from the
        // cached set, keyed by Integer.
        if (refresh)
            return projectRepository.loadCategory(id);

        return (ProjectCategory) categoriesResultSet.GetValue(Integer.valueOf(id));

    }

    ArrayList getCategoryIds() {

        Set set = categoriesResultSet.GetKeys();

        // Returns a new list copied from the keys, or null when the cached set has no keys.
        return (set != null ? new ArrayList(set) : null);
    }

    void saveCategories(ArrayList categories) {

        // Without write permission the call does nothing and reports nothing.
        if (projectRepository.getPermissions().canWrite())
            projectRepository.saveCategories(categories);
    }

    ArrayList getSortedProjectLists(ProjectListManager.ProjectNameComparator comp) {

        ProjectListResultSet set = projectRepository.getProjectLists();
        Set keys = set.GetKeys();

        ArrayList lists = new ArrayList();

        // Collects the stored project lists and sorts them with the given comparator.
        for (Object key : keys)
            lists.add(set.GetValue(key));

        Collections.sort(lists, comp);

        return lists;
    }

    /**
     * Synchronized, so only one thread reads project information at a time.
     */
    public synchronized ProjectInformation loadProjectInformation(
            int projectId, int mode, ProjectInformation info)
            throws ConfigurationException {

        // Returns null when a configuration error is recorded, when the ID is not in the cached
        // set, or when reading fails with an IOException, which is logged; a
        // ConfigurationException from the subclass propagates.
        if (configurationError != null)
            return null;

        if (!projectResultSet.IsValidProjectId(projectId))
            return null;

        String projectName = projectResultSet.GetProjectName(projectId);

        try {
            return readProjectInformation(projectName, mode, info);
        } catch (IOException e) {
            AbstractApplication.Log(Level.INFO, "Failed to get information for project " + projectName + " : " + e.getMessage(), e);
        }
        return null;
    }


    protected abstract ProjectInformation
            readProjectInformation(String projectName, int mode, ProjectInformation info)
            throws ConfigurationException, IOException;

    public void closeBackupDialog() {
        BackupDialog.resetProjectSource();
    }

    public void onBackupFinished(boolean proceedToOpenWnd) {
        // With proceedToOpenWnd set, backupDialog must already exist: all rows selected refreshes
        // every tab, otherwise only the selected project's; the project source is reset either
        // way.
        if (proceedToOpenWnd) {
            int currentSelectedId = inputComponent.getSelectedProjectId();
            if (!backupDialog.isAllRowsSelected()) {
                tabsManager.updateProject(currentSelectedId);
            } else {
                tabsManager.updateAll();
            }
            refreshProjectList(currentSelectedId);
        }
        BackupDialog.resetProjectSource();
    }

    /**
     * This hook and the next two have empty bodies here.
     */
    public void onSelectionChanged(int projectId) {
    }

    public void onClosed() {
    }

    public void onOpened() {
    }

    /**
     * The recorded error makes loadProjectInformation return null and is handed to the repository
     * when the manager closes.
     */
    public void setConfigurationError(ConfigurationException ex) {
        configurationError = ex;
    }

    public void reportError(String msg) {
        // The log line appends the recorded error's message, or nothing when none is set. The
        // dialog then closes without saving settings and shows msg, which also reports a failed
        // server connection.
        AbstractApplication.Log(Level.INFO, msg + " : " + (configurationError == null ? "" : configurationError.getMessage()));
        closeWithError(false, msg);
    }

    /**
     * Records the cause first, so reportError can log its message.
     */
    public void reportErrorWithCause(ConfigurationException cause, String msg) {
        setConfigurationError(cause);
        reportError(msg);
    }

    protected void showHelp() {
        // Any exception from the help manager is logged and the panel still works.
        try {
            AbstractUserInterface.GetHelpManager().attachHelp("prjman", helpButton);
        } catch (Exception e) {
            AbstractApplication.Log(Level.INFO, "Help problem in Project manager: " + e.getMessage(), e);
        }
    }

}
