package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.InputData;
import com.evdevel.data.ProjectCategory;
import com.evdevel.event.BackupEventListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.projectmanager.ProjectTableModel.CategoryNode;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.PeriodicTask;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.ExportSelectedItemsToCSVAction;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * This is the UI component which contains the table area of the project
 * manager dialog.
 *
 */
public final class ProjectManagerInputComponent extends AbstractInputPanel implements BackupEventListener {
    /**
     * Flag set to true once the refresh task has been stopped
     */
    boolean tableLoaded = false;
    public static final String EXPANDED_COLLAPSED_KEY = "ProjectManagerInputComponent.kExpandedCollapsedTree";
    public static final boolean DEFAULT_FLAG = false;
    public static final String COLUMN_WIDTH_KEY = "ProjectManagerInputComponent.kColumnWidth";
    public static final String COMPARATOR_CRITERIA_KEY = "ProjectManagerInputComponent.kComparatorCriteria";
    public static final String COMPARATOR_ORDER_KEY = "ProjectManagerInputComponent.kComparatorOrder";
    protected static final ResourceBundle messages = AbstractApplication.getResourceBundle();
    private ProjectManagerController controller;
    private ProjectTableModel tableModel;
    public static final int SPECIAL_CATEGORY_ID = -2;
    private InputComponentTable table;
    private ProjectManagerTotals totals;
    private boolean allExpanded;
    private ProjectManagerUI ui;
    // the currently highlighted project
    protected int selectedProjectId = -1;
    // The popup menu for control on the project
    protected JPopupMenu projectPopupMenu;
    // The actions associated with the project popup menu
    private AbstractAction editDescriptionAction;
    private AbstractAction renameProjectAction;
    private AbstractAction deleteProjectAction;
    private AbstractAction backupAction;
    private AbstractAction exportAction;
    // The move to category menu
    private JMenu categoryMenu;
    // The popup menu for control on the category
    protected JPopupMenu categoryPopupMenu;
    // The actions for category menu
    private AbstractAction renameCategoryAction;
    private AbstractAction deleteCategoryAction;
    private AbstractAction editCategoryAction;
    // sizing label for bold font
    private static final JLabel sizingLabel = new JLabel();
    // bold font
    public static final Font boldFont = new Font("Dialog", Font.BOLD, sizingLabel.getFont().getSize());
    // plain font
    private static final Font plainFont = new Font("Dialog", Font.PLAIN, sizingLabel.getFont().getSize());
    // the state for sorting by selected column and direction
    private ProjectsComparator sortState;
    private boolean loading;
    private RefreshTask refreshTask;
    private int loadedCount;
    /** the id of the project for which project information was last loaded */
    private int lastLoadedId;
    private boolean loadCancelled;
    /** the interval at which the progress info is updated in milliseconds */
    private static final int PROGRESS_UPDATE_MS = 1000;
    /** the delay before the progress dialog is shown in milliseconds */
    private static final int PROGRESS_DELAY_MS = 2000;
    private static final String CATEGORIES_ITEM_KEY = "prj.categories";
    /** Project name column */
    private static final int COLUMN_NAME = 0;
    /** Project category name column */
    private static final int COLUMN_CATEGORY = 1;
    /** Project creation date column */
    private static final int COLUMN_CREATED = 2;
    /** Project project last backup date column */
    private static final int COLUMN_BACKUP = 3;
    /** Project last update date column */
    private static final int COLUMN_UPDATED = 4;
    /** Project size column */
    private static final int COLUMN_SIZE = 5;

    /**
     * Constructs the component used to manage the list of logged in user
     * projects for tracking. It must be paired with a ProjectManagerUI
     * to perform selection, editing, etc.
     *
     * @param tableModel
     *          the model of the projects table
     * @param managerController
     *          the project manager controller
     */
    public ProjectManagerInputComponent(ProjectTableModel tableModel, ProjectManagerController managerController) {
        super(null);
        ui = managerController.getUi();
        this.controller = managerController;
        this.tableModel = tableModel;
        table = new InputComponentTable(this.tableModel, new DefaultInputTreeNodeRenderer());
        table.addMouseListener(new PopupMouseListener());
        totals = new ProjectManagerTotals(this);
        loadCancelled = false;
        refreshTask = new RefreshTask();
        // The periodic refresh starts as soon as the component is built and runs until
        // waitForTableLoad stops it.
        refreshTask.start();
    }

    /**
     * Polls every 200 ms until the periodic task has stopped, and interrupts do not end the wait.
     * Once tableLoaded is set, onTick does nothing and onTreeSelectionChanged ignores all events.
     */
    public void waitForTableLoad() {
        refreshTask.requestStop();
        while (!refreshTask.isStopped()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // ignored
            }
        }
        tableLoaded = true;
    }

    /**
     * Returns the project list component in the UI, the main part of the display.
     */
    public Component getTableComponent() {
        return table;
    }

    /**
     * Returns the small status bar at the at the bottom right corner of the
     * project manager window.
     */
    public Component getTotalsComponent() {
        return totals;
    }

    public void onProjectRemoved(int prefToClose) {
        // Once the project's name can no longer be found, the selection moves to the first
        // remaining project.
        if (ui.getProjectName(prefToClose) == null) {
            selectedProjectId = findFirstProjectId();
        }
    }

    public int getSelectedProjectId() {
        return selectedProjectId;
    }

    /**
     * Sets the selected project from the given input data.
     *
     * @param data
     *          the input data holding the selected project id
     */
    @Override
    public void bindInput(InputData data) {
        selectedProjectId = getProjectIdFromData(data);
    }

    /**
     * Hands the input to the information tabs: the project selected, or the refresh hint -2 of
     * the periodic refresh. The selection itself is bound by bindInput.
     */
    @Override
    public void setInput(InputData data) {
        controller.inputChanged(new InputChangedEvent(this, data));
    }

    /**
     * Restores the view state from a previous dialog session, such as the
     * expanded rows, the column selection for sorting, the sort order and the
     * columns width.
     */
    public void restoreViewState() {
        selectedProjectId = getInitialProjectId();
        allExpanded = AbstractApplication.GetApplicationStorage().getBoolean(EXPANDED_COLLAPSED_KEY, DEFAULT_FLAG);
        initSortState();
        // Take care of the column widths
        TableColumnModel table_column_model = table.getColumnModel();
        table_column_model.getColumn(COLUMN_NAME).setPreferredWidth(
                AbstractApplication.GetApplicationStorage().getInt(COLUMN_WIDTH_KEY + COLUMN_NAME, 300));
        for (int i = 1; i < tableModel.getColumnCount(); i++) {
            table_column_model.getColumn(i).setPreferredWidth(
                    AbstractApplication.GetApplicationStorage().getInt(
                            COLUMN_WIDTH_KEY + i,
                            table_column_model.getColumn(i).getPreferredWidth()));
        }
    }

    /**
     * Save the view state prior to closing the table.
     */
    public void saveViewState() {
        AbstractApplication.GetApplicationStorage().setBoolean(EXPANDED_COLLAPSED_KEY, allExpanded);
        // sortState must exist by now, which restoreViewState or the header renderer ensures.
        boolean order = sortState.isAscending();
        int criteria = sortState.getCriteria();
        AbstractApplication.GetApplicationStorage().setInt(COMPARATOR_CRITERIA_KEY, criteria);
        AbstractApplication.GetApplicationStorage().setBoolean(COMPARATOR_ORDER_KEY, order);
        // Save the column widths
        int column_count = tableModel.getColumnCount();
        TableColumnModel table_column_model = table.getColumnModel();
        for (int i = 0; i < column_count; i++) {
            // Widths are stored under the key plus the column index, for example
            // ProjectManagerInputComponent.kColumnWidth3 for column 3.
            AbstractApplication.GetApplicationStorage().setInt(COLUMN_WIDTH_KEY + i, table_column_model.getColumn(i).getPreferredWidth());
        }
    }

    public void apply() {
        startLoading();
    }

    public void refreshTableAsync() {
        // A cancelled load hides the window before the refresh is queued.
        if (isLoadCancelled()) {
            ui.hideWindow(false);
        }
        // The refresh always runs on the event thread; a caller that is already on it refreshes
        // right away.
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshTable();
                }
            });
        } else {
            refreshTable();
        }
    }

    /**
     * Refreshes the entire table contents, including the projects ordering,
     * selection and totals
     */
    public void refreshTable() {
        updateView(true);
    }

    /**
     * Refreshes the table contents, optionally trying to restore the
     * previously selected project if supported.
     *
     * @param restoreSelection
     *          if true, the previous project selection will be restored
     *          if possible
     */
    public void updateView(boolean restoreSelection) {
        table.updateUI();
        // -1 means nothing is selected, so the UI selection is used, or else the first project.
        if (selectedProjectId == -1) {
            selectedProjectId = getInitialProjectId();
        }
        // Expansion has to be applied before the row is looked up, because the project row index
        // depends on which categories are expanded.
        if (!allExpanded) {
            table.CollapseAllNodes();
        } else {
            table.expandAllNodes();
        }
        selectProjectRow(selectedProjectId);
        // When false, the row is only highlighted, and the window title and bound input are left
        // unchanged.
        if (restoreSelection) {
            selectProject(selectedProjectId);
        }
    }

    /**
     * Scrolls to the currently selected row.
     */
    public void scrollToSelectedRow() {
        int row = table.getSelectedRow();
        Rectangle rect = table.getCellRect(row, 0, true);
        if (rect != null) {
            table.scrollRectToVisible(rect);
            try {
                // With no selection the row is -1, and the exception from setRowSelectionInterval
                // is swallowed.
                table.setRowSelectionInterval(row, row);
            } catch (Exception exc) { /* can get out of bounds */
            }
        }
    }

    public void selectProjectRow(int pId) {
        selectedProjectId = pId;
        try {
            // A project that is not found gives row -1, and the failed selection is swallowed.
            int row = findRowForProject(selectedProjectId);
            Rectangle rect = table.getCellRect(row, 0, true);
            if (rect != null) {
                table.scrollRectToVisible(rect);
                table.setRowSelectionInterval(row, row);
            }
        } catch (Exception exc) { /* can get out of bounds */
        }
    }

    public int getInitialProjectId() {
        int pid = ui.getSelectedProjectId();
        // Falls back to the first project of the first non-empty category when the UI has no
        // selection.
        if (pid == -1) {
            pid = findFirstProjectId();
        }
        return pid;
    }

    public void startLoading() {
        // Set before either thread starts, so the progress thread's early check sees an active
        // load even if it runs before buildTableModel.
        loading = true;
        lastLoadedId = -1;
        (new LoadTableTask()).start();
        // display the progress in a background task so the progress is still
        // displayed while the projects are loaded in the worker thread
        (new BackgroundTask() {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                runProgressLoop();
            }
        }).start();
    }

    private void runProgressLoop() {
        if (!loading) {
            return;
        }
        boolean dialogDisplayed = false;
        ProgressDialog dialog = null;
        try {
            int totalCount = getProjectCount();
            // With no projects there is no dialog, and the loading state is cleared at once.
            if (totalCount <= 0) {
                // nothing to do
                loading = false;
                loadedCount = 0;
                return;
            }
            // create the shared projects loading dialog
            dialog = createProgressDialog();
            long lastTime = System.currentTimeMillis();
            long currentTime;
            while (loading) {
                currentTime = System.currentTimeMillis();
                // The dialog appears only when loading lasts longer than PROGRESS_DELAY_MS (2000
                // ms), so short loads never flash a dialog. lastTime is still the start time, so
                // the first progress update follows right after the dialog is shown.
                if (!dialogDisplayed && (currentTime - lastTime > PROGRESS_DELAY_MS)) {
                    // show the progress after the progress delay since the opening of the dialog
                    dialog.setVisible(true);
                    dialogDisplayed = true;
                }
                Thread.sleep(5);
                if (dialogDisplayed) {
                    // update the progress at most once per second
                    if (currentTime - lastTime > PROGRESS_UPDATE_MS) {
                        lastTime = System.currentTimeMillis();
                        int loaded = loadedCount;
                        // update
                        final int progress = loaded * 100 / totalCount;
                        final String progressText = Integer.toString(progress);
                        String projectName = ui.getProjectName(lastLoadedId);
                        if (projectName == null) {
                            projectName = "";
                        }
                        final String message = Message.Arg(messages, "project.info.loading", projectName, progressText);
                        final ProgressDialog dlg = dialog;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                updateProgress(dlg, progress, message);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            AbstractApplication.logMessage(Level.INFO, "Error while display progress for project information loading ... " + e.getMessage(), e);
        } finally {
            // remove the progress dialog
            if (dialog != null && dialog.isVisible()) {
                dialog.setVisible(false);
            }
            // Always clears the loading state, even after an exception, so later calls to
            // startLoading start from zero.
            loading = false;
            loadedCount = 0;
        }
    }

    /**
     * Updates the progress dialog to display the indicated progress percent
     * and the current loaded project name.
     *
     * @param dialog
     *          the progress dialog
     * @param progress
     *          indicates the progress percent
     * @param message
     *          the progress message text
     */
    private void updateProgress(ProgressDialog dialog, int progress, String message) {
        dialog.setProgress(progress);
        dialog.setMessage(message);
    }

    private ProgressDialog createProgressDialog() {
        String title = Message.Arg(messages, "project.info.loading.title");
        ProgressDialog dlg = null;
        Window parent = ui.getWindow();
        // The parent window must be a Frame or a Dialog; any other type fails the cast.
        if (parent instanceof Frame) {
            dlg = new ProgressDialog((Frame) parent, title, false, messages);
        } else {
            dlg = new ProgressDialog((Dialog) parent, title, false, messages);
        }
        dlg.SetListener(this);
        dlg.setMessage("");
        dlg.setNote("");
        // Clears a cancellation left over from the previous load.
        loadCancelled = false;
        return dlg;
    }

    private void initSortState() {
        sortState = new ProjectsComparator();
        // Init the comparator
        int column_count = tableModel.getColumnCount();
        boolean order = ui.lookupFlag(COMPARATOR_ORDER_KEY, true);
        int criteria = ui.lookupIntValue(COMPARATOR_CRITERIA_KEY, COLUMN_NAME);
        // A stored criterion outside the column range falls back to the name column.
        if (criteria < 0 || criteria >= column_count) {
            criteria = COLUMN_NAME;
        }
        // update the comparator
        sortState.setCriteria(criteria);
        sortState.setAscending(order);
    }

    private void sortRows() {
        if (sortState == null) {
            initSortState();
        }
        ArrayList<CategoryNode> catNodes = tableModel.getCategoryNodes();
        if (catNodes != null && catNodes.size() > 0) {
            for (ProjectTableModel.CategoryNode node : catNodes) {
                ArrayList<ProjectNode> children = node.getChildren();
                if (children != null) {
                    // Only the projects inside each category are reordered. The categories keep
                    // the order set by populateTableModel.
                    Collections.sort(children, sortState);
                }
            }
            // invoke also the setter so that the model will notify of data change
            tableModel.setCategoryNodes(catNodes);
        }
    }

    /**
     * Finds the table row for the specified project, expanding its category.
     *
     * @param projectId
     *          id of the project to look for
     * @return the row index of the project
     */
    private int findRowForProject(int projectId) {
        JTree tree = table.getTree();
        // get row count in tree
        int nRowCount = tree.getRowCount();
        for (int i = 0; i < nRowCount; i++) {
            Object obj = tree.getPathForRow(i).getLastPathComponent();
            if (obj != null && obj instanceof ProjectTableModel.CategoryNode) {
                ProjectTableModel.CategoryNode catNode = (ProjectTableModel.CategoryNode) obj;
                int nRowCount2 = catNode.getChildren().size();
                for (int j = 0; j < nRowCount2; j++) {
                    if (projectId == (catNode.getChildren().get(j)).getProject().GetProjectId()) {
                        tree.expandRow(i);
                        // The project row is the category row plus its child position plus one,
                        // which holds only once the category is expanded, so the row is expanded
                        // before returning. Category at row 3 and project at child index 2 give
                        // row 6. Only categories already in the tree's row list are searched, and
                        // -1 means the project was not found.
                        return i + j + 1;
                    }
                }
            }
        }
        return -1;
    }

    private int findFirstProjectId() {
        // Look for the first project
        ArrayList categories = tableModel.getCategoryNodes();
        if (categories == null || categories.size() == 0) {
            return -1;
        }
        // Iterate through all the categories until a project is found
        int count = categories.size();
        ArrayList projects;
        for (int i = 0; i < count; i++) {
            // Categories are checked in model order, and each category's projects are sorted
            // before the first is taken.
            projects = ProjectCategory.SortProjects(((CategoryNode) categories.get(i)).getCategory(), true);
            if (projects == null || projects.size() == 0) {
                continue;
            }
            return ((ProjectInformation) projects.get(0)).GetProjectId();
        }
        return -1;
    }

    private int getProjectIdFromData(InputData pData) {
        int pid;
        if (pData == null) {
            return -1;
        }
        Set keys = pData.getKeys();
        if (keys == null) {
            return -1;
        }
        Iterator iter = keys.iterator();
        if (iter.hasNext() == false) {
            return -1;
        }
        // Only the first key is read, and it must be a decimal project id; a non-numeric key makes
        // Integer.parseInt throw. An id the UI does not accept becomes -1.
        pid = Integer.parseInt((String) iter.next());
        if (ui.isValidProjectId(pid)) {
            return pid;
        }
        return -1;
    }

    /**
     * Creates and returns the category popup menu.
     */
    protected JPopupMenu createCategoryPopupMenu(ProjectCategory category) {
        boolean isSystem;
        // Built once. Only the enabled state of the actions is recomputed on every call.
        if (categoryPopupMenu == null) {
            categoryPopupMenu = new JPopupMenu();
            AbstractAction action;
            action = new NewCategoryAction();
            categoryPopupMenu.add(action);
            categoryPopupMenu.addSeparator();
            renameCategoryAction = new RenameCategoryAction();
            categoryPopupMenu.add(renameCategoryAction);
            deleteCategoryAction = new DeleteCategoryAction();
            categoryPopupMenu.add(deleteCategoryAction);
            editCategoryAction = new EditCategoryAction();
            categoryPopupMenu.add(editCategoryAction);
            categoryPopupMenu.addSeparator();
            categoryPopupMenu.add(new ExpandAllAction());
            categoryPopupMenu.add(new CollapseAllAction());
        }
        // The special category keeps rename, delete and edit disabled. A null category enables
        // them.
        isSystem = (category != null) ? ((category.GetId() == SPECIAL_CATEGORY_ID) ? true : false) : false;
        renameCategoryAction.setEnabled(!isSystem);
        deleteCategoryAction.setEnabled(!isSystem);
        editCategoryAction.setEnabled(!isSystem);
        return categoryPopupMenu;
    }

    /**
     * Creates and returns the project popup menu.
     * Lazily created the first time, any subsequent calls return the
     * same underlying menu.
     */
    protected JPopupMenu createProjectPopupMenu() {
        boolean etdEnabled = true;
        if (projectPopupMenu == null) {
            projectPopupMenu = new JPopupMenu();
            AbstractAction action = new NewCategoryAction();
            projectPopupMenu.add(action);
            // the move to category menu
            addCategoryMenu(projectPopupMenu);
            // edit project description command
            editDescriptionAction = new EditProjectDescriptionAction();
            projectPopupMenu.add(editDescriptionAction);
            projectPopupMenu.addSeparator();
            action = new NewProjectAction();
            action.putValue(AbstractAction.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj16.png")));
            projectPopupMenu.add(action);
            projectPopupMenu.addSeparator();
            renameProjectAction = new RenameProjectAction();
            ImageIcon rename_icon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png"));
            renameProjectAction.putValue(AbstractAction.SMALL_ICON, rename_icon);
            projectPopupMenu.add(renameProjectAction);
            deleteProjectAction = new DeleteProjectAction();
            ImageIcon delete_icon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete16.png"));
            deleteProjectAction.putValue(AbstractAction.SMALL_ICON, delete_icon);
            projectPopupMenu.add(deleteProjectAction);
            projectPopupMenu.addSeparator();
            backupAction = new BackupProjectAction();
            projectPopupMenu.add(backupAction);
            exportAction = new ExportToCSVAction();
            projectPopupMenu.add(exportAction);
            projectPopupMenu.addSeparator();
            projectPopupMenu.add(new ExpandAllAction());
            projectPopupMenu.add(new CollapseAllAction());
        } else {
            // Later calls rebuild only the move-to-category entries, so the destinations follow
            // the current categories and selection.
            addCategoryMenu(projectPopupMenu);
        }
        ProjectInformation prj_info = null;
        try {
            // The project is loaded fresh each time the menu opens. On failure the error is
            // reported and null is returned, so no popup is shown.
            prj_info = controller.loadProject(selectedProjectId, 0);
        } catch (ConfigurationException except) {
            controller.getUi().reportErrorWithCause(except, "Failed getting project information for project ID: " + selectedProjectId + ": ");
            return null;
        }
        // The project actions are disabled when the database version of the project has changed.
        // When no information is returned, they stay enabled.
        etdEnabled = (prj_info == null) ? true : !prj_info.HasDBVersionChanged();
        setProjectActionsEnabled(etdEnabled);
        return projectPopupMenu;
    }

    /**
     * Creates the move to category submenu items, adding the submenu to the
     * given popup menu the first time.
     *
     * @param pPopupMenu
     *          the popup menu receiving the submenu
     */
    protected void addCategoryMenu(JPopupMenu pPopupMenu) {
        // The submenu is attached only to the menu passed on the first call. Later calls just
        // refill it.
        if (categoryMenu == null) {
            categoryMenu = new JMenu(Message.Arg(messages, "select.project.category"));
            AbstractUserInterface.configureMenuMargin(categoryMenu);
            categoryMenu.setIcon(null);
            pPopupMenu.add(categoryMenu);
        } else { // remove any categories added in the previous categories loading
            categoryMenu.removeAll();
        }
        AbstractAction action;
        // First loop on the root node
        Vector categories = ui.getSortedCategories(false);
        ProjectCategory category = ui.getCategoryById(selectedProjectId);
        for (int i = 0; i < categories.size(); i++) {
            ProjectCategory node = (ProjectCategory) categories.get(i);
            // The current category is left out of the destinations, except when it is the special
            // category.
            if (category != null) {
                if (node.GetId() == category.GetId()) {
                    // we will not list the current project category
                    if (!(category.GetId() == SPECIAL_CATEGORY_ID)) {
                        continue;
                    }
                }
            }
            action = new SelectDestinationCategoryAction(selectedProjectId, node.GetId());
            categoryMenu.add(action);
        }
    }

    /**
     * Enables/disables project related actions.
     *
     * @param pEnable
     *            if true actions are enabled
     */
    private void setProjectActionsEnabled(boolean pEnable) {
        backupAction.setEnabled(pEnable);
        editDescriptionAction.setEnabled(pEnable);
        categoryMenu.setEnabled(pEnable);
    }

    // Check if category is selected
    private boolean isCategorySelected() {
        int row = table.getSelectedRow();
        JTree tree = table.getTree();
        TreePath path = tree.getPathForRow(row);
        // getPathForRow returns null for -1 and for rows past the end, so having no selection
        // reads as no category.
        if (path == null) { // possibly the root node selected
            return false;
        }
        if (path.getLastPathComponent() instanceof ProjectTableModel.CategoryNode) {
            return true;
        }
        return false;
    }

    /**
     * Returns the selected project at the specified row index.
     *
     * @param row
     *          the row position in the current TreeTable model
     * @return the selected row project, as found in the current TreeTable model,
     * null if a project could not be determined at the specified row
     */
    private Integer getProjectIdAtRow(int row) {
        JTree tree = table.getTree();
        TreePath path = tree.getPathForRow(row);
        if (path == null) { // possibly the root node selected
            return null;
        }
        Object curSel = path.getLastPathComponent();
        if (curSel instanceof ProjectTableModel.CategoryNode) {
            // A category row resolves to its first project, and an empty category gives null.
            ArrayList<ProjectNode> children = ((ProjectTableModel.CategoryNode) curSel).getChildren();
            if (children != null && children.size() != 0) {
                return children.get(0).getProject().GetProjectId();
            }
        } else if (curSel instanceof ProjectNode) {
            return ((ProjectNode) curSel).getProject().GetProjectId();
        }
        return null;
    }

    /**
     * Selects the specified project for the table row currently under the cursor.
     *
     * @param selectedProjectId
     *          the project to select
     */
    private void selectProject(Integer selectedProjectId) {
        if (selectedProjectId == null) {
            return;
        }
        String projectName = ui.getProjectName(selectedProjectId);
        // set the title with the selected project name
        Window w = ui.getWindow();
        if (w instanceof JDialog) {
            ((JDialog) w).setTitle(getWindowTitle(projectName));
        } else if (w instanceof JFrame) {
            ((JFrame) w).setTitle(getWindowTitle(projectName));
        }
        // bindInput validates the id again through getProjectIdFromData, so an id the UI rejects
        // leaves selectedProjectId at -1.
        InputData data = new InputData();
        data.add(selectedProjectId.toString(), false);
        bindInput(data);
        setInput(data);
    }

    /**
     * Returns the project manager dialog title for the specified project name.
     *
     * @param projectName
     *          the current selected project name
     */
    protected String getWindowTitle(String projectName) {
        if (projectName == null) {
            return ProjectManagerUI.manageProjectsTitle;
        }
        return ProjectManagerUI.manageProjectsTitle + " - " + projectName;
    }

    /**
     * Selects the project at the specified row index.
     * This method is a wrapper for the selectProject() method
     * in order to provide a method defined at row level.
     *
     * @param row
     *          the row position in the current TreeTable model
     */
    private void selectProjectAtRow(int row) {
        selectProject(getProjectIdAtRow(row));
    }

    /**
     * Handles the user selection changes in the table.
     * Updates the selected project information as well as the selection in
     * UI data.
     *
     * @param event
     *          detail information about the selection
     */
    private void onTreeSelectionChanged(TreeSelectionEvent event) {
        // While tableLoaded is true, selection changes do not update the selected project.
        if (tableLoaded) {
            return;
        }
        int count = 0;
        TreePath[] paths = event.getPaths();
        // Only events that add a path count, so pure deselection is ignored. One added path is
        // enough, which is why the loop stops there.
        for (int i = 0; i < paths.length; i++) {
            if (event.isAddedPath(i)) {
                count++;
                break;
            }
        }
        if (count == 0) { // we do not span to a new path
            return;
        }
        Integer projectId = getProjectIdAtRow(table.getSelectedRow());
        // Check if category is selected
        if (isCategorySelected()) { // A category was selected so do not update the
            return; // selection for projects
        }
        // Reselecting the current project skips the title and input update.
        if (projectId != null && projectId.intValue() != selectedProjectId) {
            selectProject(projectId);
        }
    }

    /**
     * Returns the current numbers of projects
     */
    private int getProjectCount() {
        Collection projectIds = ui.getProjectIds();
        return (projectIds == null ? 0 : projectIds.size());
    }

    /**
     * Performs the default action on the currently selected project
     */
    private void openSelectedProject() {
        Integer projectId = getProjectIdAtRow(table.getSelectedRow());
        if (projectId == null || !ui.isValidProjectId(projectId)) {
            return;
        }
        selectedProjectId = projectId.intValue();
        ui.openProject(selectedProjectId);
    }

    /**
     * Method for build the table model.
     *
     */
    private synchronized void buildTableModel() throws ConfigurationException {
        // init the loading state
        loading = true;
        loadedCount = 0;
        lastLoadedId = -1;
        ArrayList categoryIds = ui.getCategoryIds();
        Iterator iterIds;
        int projectId;
        ProjectCategory category;
        Collection projects;
        ProjectInformation projectInfo;
        ArrayList loadedProjects = new ArrayList();
        boolean rootLoaded = true;
        // keep a track of the not yet loaded projects in order to load them in the default category
        HashSet untracked_projects = new HashSet();
        Collection projectIds = ui.getProjectIds();
        if (projectIds != null) {
            untracked_projects.addAll(projectIds);
        }
        if (categoryIds == null || categoryIds.size() == 0) {
            return;
        }
        // Traverse all categories
        for (int i = 0; i < categoryIds.size(); i++) {
            // Cancellation is checked between categories and between every later step, so a
            // cancelled load never saves categories or replaces the table rows.
            if (isLoadCancelled()) {
                return;
            }
            projectId = ((Integer) categoryIds.get(i)).intValue();
            // true is passed only until the first category is found, and false for every later
            // one.
            category = ui.getCategory(rootLoaded, projectId);
            if (category == null) {
                continue;
            }
            if (rootLoaded == true) {
                rootLoaded = false;
            }
            // Also add the projects from the current category
            projects = category.GetProjects();
            if (projects != null && projects.size() != 0) {
                iterIds = new ArrayList(projects).iterator();
            } else {
                iterIds = null;
            }
            if (iterIds == null) {
                ProjectInformation dummyInfo = new ProjectInformation();
                // A category with no projects is still shown: an empty entry carries only the
                // category, and populateTableModel creates the category without a project node
                // when the id is -1.
                loadedProjects.add(dummyInfo);
                dummyInfo.SetProjectCategory(category); // Add the category to the dummy project
                continue;
            }
            while (iterIds.hasNext()) {
                projectInfo = (ProjectInformation) iterIds.next();
                projectId = projectInfo.GetProjectId();
                // don't list projects of this type
                if (!AbstractApplication.GetApplicationStorage().isProjectAllowed(projectInfo.GetProjectName())) {
                    continue;
                }
                try {
                    // Loading the information from storage is needed since the information for a
                    // project stored in schemas which is invalid cannot be loaded and will block the
                    // opening of the project management dialog.
                    projectInfo = controller.loadProject(projectId, 0);
                } catch (final ConfigurationException exc) {
                    // Status 4 cancels the whole load and hides the window. Any other failure
                    // shows a warning on the event thread and skips only this project.
                    if (exc.GetStatus() == 4) {
                        AbstractApplication.logMessage(Level.INFO, "Project cannot be loaded", exc);
                        loading = false;
                        loadCancelled = true;
                        ui.hide();
                        return;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(
                                    ui.getWindow(),
                                    "Project cannot be loaded. " + exc.getMessage(),
                                    Message.Arg(messages, "warning"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    });
                    AbstractApplication.logMessage(Level.INFO, "Project cannot be loaded", exc);
                    // projectInfo still holds the category's entry here because the load threw
                    // before reassigning it. Removing it from the untracked set keeps the failed
                    // project from being loaded again into the default category.
                    untracked_projects.remove(projectInfo.GetProjectId());
                    continue;
                }
                if (projectInfo == null) {
                    continue;
                }
                loadedCount++;
                lastLoadedId = projectInfo.GetProjectId();
                projectInfo.SetProjectCategory(category);
                loadedProjects.add(projectInfo);
                untracked_projects.remove(projectInfo.GetProjectId());
            }
        }
        // Append the projects from the default category
        iterIds = untracked_projects.iterator();
        while (iterIds.hasNext()) {
            if (isLoadCancelled()) {
                return;
            }
            Integer projectIdObj = (Integer) iterIds.next();
            projectId = projectIdObj.intValue();
            projectInfo = null;
            try {
                // Loading the information from storage is needed since the information for a
                // project stored in schemas which is invalid cannot be loaded and will block the
                // opening of the project management dialog.
                projectInfo = controller.loadProject(projectId, 0);
            } catch (ConfigurationException exc) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(
                                ui.getWindow(),
                                "Project cannot be loaded. " + exc.getMessage(),
                                Message.Arg(messages, "warning"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                });
                AbstractApplication.logMessage(Level.WARNING, "Project " + projectIdObj + " cannot be loaded", exc);
                continue;
            }
            if (projectInfo == null) {
                continue;
            }
            // don't list projects of this type
            if (!AbstractApplication.GetApplicationStorage().isProjectAllowed(projectInfo.GetProjectName())) {
                continue;
            }
            // Add the project to the default category
            loadedCount++;
            lastLoadedId = projectIdObj.intValue();
            // Projects with no category are added to the shared default category object as well as
            // being tagged with it.
            ProjectCategory.kDefaultCategory.AddProject(projectInfo);
            projectInfo.SetProjectCategory(ProjectCategory.kDefaultCategory);
            loadedProjects.add(projectInfo);
        }
        if (isLoadCancelled()) {
            return;
        }
        // collect the loaded projects that have the update flag set
        ArrayList updatedInformation = null;
        for (int i = 0; i < loadedProjects.size(); i++) {
            projectInfo = (ProjectInformation) loadedProjects.get(i);
            if (projectInfo.IsUpdated() == true) {
                if (updatedInformation == null) {
                    updatedInformation = new ArrayList();
                }
                updatedInformation.add(projectInfo);
            }
        }
        if (isLoadCancelled()) {
            return;
        }
        // save the updated categories
        if (updatedInformation != null) {
            ui.saveCategories(updatedInformation);
        }
        if (isLoadCancelled()) {
            return;
        }
        // populate the model
        populateTableModel(loadedProjects);
        if (isLoadCancelled()) {
            return;
        }
        // sort the rows
        sortRows();
        // Reached only when the load was not cancelled. An early return leaves the flag to
        // cancelLoading.
        loading = false;
    }

    /**
     * Populate the table model. The table model will be refresh with updated data.
     *
     * @param projects
     *          a list of loaded projects
     */
    public void populateTableModel(ArrayList projects) {
        if (projects == null) {
            // A null list empties the table.
            tableModel.setRows(null);
            return;
        }
        ArrayList newNodes = new ArrayList();
        ProjectCategory category;
        Object obj;
        ArrayList children;
        HashMap prjCategoryNodes = new HashMap();
        ProjectInformation projectInfo;
        boolean updating;
        ProjectCategory specialCategory = null;
        ArrayList<String> prjNamesToUpdate = ui.getSortedProjects();
        if (prjNamesToUpdate == null) {
            // Without the list of projects being updated, the model is left unchanged rather than
            // cleared.
            return;
        }
        for (int i = 0; i < projects.size(); i++) {
            projectInfo = (ProjectInformation) projects.get(i);
            category = projectInfo.GetProjectCategory();
            // save the special category
            if (category.GetId() == SPECIAL_CATEGORY_ID) {
                specialCategory = category;
            }
            // Add the current project node to the list of Category node
            obj = prjCategoryNodes.get(category);
            if (obj == null) {
                children = new ArrayList();
                if (projectInfo.GetProjectId() != -1) {
                    updating = prjNamesToUpdate.contains(projectInfo.GetProjectName());
                    children.add(new ProjectNode(projectInfo,updating));
                }
                prjCategoryNodes.put(category, children);
            } else {
                children = (ArrayList) obj;
                updating = prjNamesToUpdate.contains(projectInfo.GetProjectName());
                children.add(new ProjectNode(projectInfo,updating));
            }
        }
        // Sort the categories according to their names
        ArrayList<ProjectCategory> cats = new ArrayList<ProjectCategory>(prjCategoryNodes.keySet());
        // Categories are sorted by the category comparator, and then the special category is moved
        // to the end so it is always listed last.
        Collections.sort(cats, ProjectCategory.kProjectCategoryComparator);
        if (specialCategory != null) {
            // save the already existing special category
            cats.remove(specialCategory);
            // append the special category to always be added for the end
            cats.add(specialCategory);
        }
        CategoryNode category_node;
        long prjSize = 0;
        for (int i = 0; i < cats.size(); i++) {
            category = cats.get(i);
            // Update the number of projects for the current category
            category.ComputeProjectsCount();
            category.ComputeProjectsSize();
            category_node = new CategoryNode(category, (ArrayList) prjCategoryNodes.get(category));
            newNodes.add(category_node);
            prjSize += category.GetProjectsSize();
        }
        // create the category information
        Long prjSizeLong = prjSize;
        String catSize = ReportHtmlBuilder.formatSizeMb(prjSizeLong) + " " + DefaultInputTableCellRenderer.kMBSize;
        // The total counts every project id the UI knows of, not only the projects loaded into
        // rows.
        int catPrjNb = getProjectCount();
        // update the projects total panel info
        totals.SetValues(catPrjNb, catSize);
        // set table model's rows
        tableModel.setRows(newNodes);
    }

    /**
     * Returns the information for the currently selected project.
     *
     * @return the selected project information
     */
    protected ProjectInformation getSelectedProjectInfo() {
        ProjectInformation prj_info = null;
        try {
            prj_info = controller.loadProject(selectedProjectId, 0);
        } catch (ConfigurationException except) {
            controller.getUi().reportErrorWithCause(except, "Failed getting project information for project ID: " + selectedProjectId + ": ");
        }
        return prj_info;
    }

    /**
     * Retrieve the value of a specified column name.
     */
    private static String getColumnValue(int pColIndex, ProjectInformation pProjectInfo) {
        if (pProjectInfo == null || pColIndex == -1) {
            return null;
        }
        switch (pColIndex) {
            case COLUMN_NAME:
                return pProjectInfo.GetProjectName();
            case COLUMN_CATEGORY: // Category name column
                // Relies on every project carrying a category, which buildTableModel always sets.
                return pProjectInfo.GetProjectCategory().GetName();
            case COLUMN_CREATED:
                // Creation date
                JulianDay creationDate = pProjectInfo.GetCreationDate();
                // A day value of -2 is treated the same as a missing date.
                if (creationDate == null || creationDate.GetJulianDay() == -2) {
                    return DefaultInputTableCellRenderer.kUnknownValue;
                }
                // get the creation date in the local format
                return formatDate(creationDate);
            case COLUMN_BACKUP:
                // get last backup date
                JulianDay lastBackupDate = pProjectInfo.GetLastBackupDate();
                if (lastBackupDate == null || lastBackupDate.GetJulianDay() == -2) {
                    return DefaultInputTableCellRenderer.kNeverBackuped;
                }
                // get the last backup date in local format
                return formatDate(lastBackupDate);
            case COLUMN_UPDATED: // Last update date
                // get the last update date
                JulianDay lastUpdateDate = pProjectInfo.GetLastUpdateDate();
                if (lastUpdateDate == null || lastUpdateDate.GetJulianDay() == -2) {
                    return DefaultInputTableCellRenderer.kNeverUpdated;
                }
                // get the last update date in local format
                return formatDate(lastUpdateDate);
            // Size column
            case COLUMN_SIZE:
                Long prjSize = pProjectInfo.GetSize();
                // A size of -2 is shown as unknown, the same as a missing size.
                if (prjSize == null || prjSize.intValue() == -2) {
                    return DefaultInputTableCellRenderer.kUnknownValue;
                }
                // MB size column
                return ReportHtmlBuilder.formatSizeMb(prjSize) + " " + DefaultInputTableCellRenderer.kMBSize;
            default:
                return null;
        }
    }

    protected static String formatDate(JulianDay pJulianDay) {
        DateFormatter formatter = AbstractApplication.GetDateFormatter();
        return formatter.formatJulianDay(pJulianDay);
    }

    public int getUiProjectCount() {
        return (ui != null) ? ui.getScrollBarWidth() : 0;
    }

    public boolean isInputValid() {
        return (true);
    }

    @Override
    public AbstractResultSet getResultSet() {
        return (null);
    }

    @Override
    public JulianDay getStartDate() {
        return (null);
    }

    @Override
    public JulianDay getEndDate() {
        return (null);
    }

    @Override
    public int getPeriodType() {
        return (0);
    }

    @Override
    public String getPrimaryLabel() {
        return (null);
    }

    @Override
    public String getSecondaryLabel() {
        return (null);
    }

    @Override
    public int getSelectedOption() {
        return (0);
    }

    @Override
    public void initInput() {
    }

    @Override
    public void resetInput() {
    }

    /**
     * Returns true if the current loading of projects is cancelled.
     *
     * @return true if the loading of projects is cancelled
     */
    public boolean isLoadCancelled() {
        return loadCancelled;
    }

    /**
     * Cancel the current loading of projects.
     */
    public void cancelLoading() {
        // Clearing loading ends the progress loop, and loadCancelled stops buildTableModel at its
        // next check.
        loading = false;
        loadCancelled = true;
    }

    protected class SelectDestinationCategoryAction extends AbstractAction {

        private int mSelectedDestinationCategory;
        private int mSelectedPrjId;

        public SelectDestinationCategoryAction(int pPUid, int pDestinationCategory) {
            mSelectedPrjId = pPUid;
            mSelectedDestinationCategory = pDestinationCategory;
            // The menu item takes its name and tooltip from the destination category.
            ProjectCategory category = ui.getCategory(true, mSelectedDestinationCategory);
            // Name and Description
            putValue(AbstractAction.NAME, category.GetName());
            putValue(AbstractAction.SHORT_DESCRIPTION, category.GetDescription());
        }

        public void actionPerformed(ActionEvent e) {
            ui.moveProjectToCategory(mSelectedPrjId, mSelectedDestinationCategory);
        }
    }

    /**
     * Export to CSV action provider.
     */
    protected class ExportToCSVAction extends ExportSelectedItemsToCSVAction {

        public ExportToCSVAction() {
            super(ui.getWindow());
        }

        @Override
        public void InitInputElems() {
            // The item indices 0 to 5 match the COLUMN_ values used by getColumnValue: name,
            // category, created, backup, updated, size.
            kItemsNames = new String[]{ProjectTableModel.columnKeys[0], CATEGORIES_ITEM_KEY, ProjectTableModel.columnKeys[1],
                        ProjectTableModel.columnKeys[2], ProjectTableModel.columnKeys[3], ProjectTableModel.columnKeys[4]};
            kDefaultItemsOrder = new int[]{0, 1, 2, 3, 4, 5};
            kDefaultItemsSelection = new boolean[]{true, true, true, true, true, true};
            kItems = "ProjectManager.Items";
            kItemsSelected = "ProjectManager.ItemsSelected";
            kLastExportPath = "ProjectManager.ExportCSV.Path";
            // The first item, the project name, always stays selected for export.
            mDefaultItemCannotDeselect = 0;
        }

        /**
         * Builds the information to be written to CSV
         *
         * @param pPrintWriter
         *          the writer to write to
         * @param pItemsOrder
         *          the export items in the sequence order that it has been selected
         * @param pItemsToExport
         *          indicates the export state of the item with the specified index.
         */
        @Override
        public void AddItems(PrintWriter pPrintWriter, int[] pItemsOrder, boolean[] pItemsToExport) {
            if (pPrintWriter == null) {
                return;
            }
            // write one line for each project of each category
            ArrayList<CategoryNode> catNodes = new ArrayList<CategoryNode>(tableModel.getCategoryNodes());
            ArrayList<ProjectNode> children;
            ProjectInformation project;
            Iterator iter = catNodes.iterator();
            int itemIndex;
            while (iter.hasNext()) {
                children = ((CategoryNode) iter.next()).getChildren();
                for (ProjectNode node : children) {
                    project = node.getProject();
                    for (int i = 0; i < pItemsOrder.length; i++) {
                        itemIndex = pItemsOrder[i];
                        if (pItemsToExport[itemIndex] == true) {
                            // Every exported value is followed by a comma, including the last one
                            // on a line. A null value is written as the text "null".
                            pPrintWriter.print(getColumnValue(itemIndex, project) + ",");
                        }
                    }
                    pPrintWriter.println();
                }
            }
        }

        @Override
        public String GetItemName(int pItemIndex) {
            // -1 and any index outside 0 to 5 have no name.
            if (pItemIndex == -1) {
                return null;
            }
            switch (pItemIndex) {
                case 0:
                    return Message.Arg(messages, kItemsNames[0]);
                case 1:
                    return Message.Arg(messages, kItemsNames[1]);
                case 2:
                    return Message.Arg(messages, kItemsNames[2]);
                case 3:
                    return Message.Arg(messages, kItemsNames[3]);
                case 4:
                    return Message.Arg(messages, kItemsNames[4]);
                case 5:
                    return Message.Arg(messages, kItemsNames[5]);
                default:
                    return null;
            }
        }
    }

    /**
     * Backup current selected project.
     */
    protected class BackupProjectAction extends AbstractAction {

        public BackupProjectAction() {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/backup16.png");
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));
            url = ClassLoader.getSystemResource("com/evdevel/ui/images/backup16.png");
            putValue("TINY_ICON", new ImageIcon(url));
            putValue(AbstractAction.NAME, Message.Arg(messages, "backup.title") + "...");
            putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(messages, "backup.tooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            // Backup uses freshly loaded information. Failure is already reported, so nothing more
            // happens here.
            ProjectInformation prj_info = getSelectedProjectInfo();
            if (prj_info != null) {
                ui.backupProject(prj_info);
            }
        }
    }

    /**
     * Delete current selected project.
     */
    protected class DeleteProjectAction extends AbstractAction {

        public DeleteProjectAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "delprj.button"));
            putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(messages, "delprj.tooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.dispatchProjectAction(selectedProjectId);
        }
    }

    /**
     * Edit project information.
     */
    protected class EditProjectDescriptionAction extends AbstractAction {

        public EditProjectDescriptionAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "edit.category.description"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.editProjectDescription(selectedProjectId);
        }
    }

    /**
     * Rename current selected project.
     */
    protected class RenameProjectAction extends AbstractAction {

        public RenameProjectAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "rename.project"));
            putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(messages, "rename.project"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.renameProject(selectedProjectId);
        }
    }

    /**
     * Adds a new project.
     */
    protected class NewProjectAction extends AbstractAction {

        public NewProjectAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "new.project") + "...");
            putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(messages, "newprj.tooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.onNewProject();
        }
    }

    /**
     * Edit category.
     */
    protected class EditCategoryAction extends AbstractAction {

        public EditCategoryAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "edit.category"));
        }

        public void actionPerformed(ActionEvent e) {
            TreePath path = table.getTree().getSelectionPath();
            if (path != null) {
                Object curSel = path.getLastPathComponent();
                if (curSel instanceof ProjectTableModel.CategoryNode) {
                    ProjectCategory category = ((ProjectTableModel.CategoryNode) curSel).getCategory();
                    // The special category is ignored here even if the action is triggered.
                    if (category.GetId() == SPECIAL_CATEGORY_ID) {
                        return;
                    }
                    ui.manageCategoryProjects(category);
                } else { // a project node is selected
                    // With a project row selected, category management is opened without a
                    // category.
                    ui.manageCategoryProjects(null);
                }
            }
        }
    }

    /**
     * Rename current selected category.
     */
    protected class RenameCategoryAction extends AbstractAction {

        public RenameCategoryAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "rename.project.category"));
        }

        public void actionPerformed(ActionEvent e) {
            TreePath path = table.getTree().getSelectionPath();
            if (path != null) {
                Object curSel = path.getLastPathComponent();
                if (curSel instanceof ProjectTableModel.CategoryNode) {
                    ProjectCategory category = ((ProjectTableModel.CategoryNode) curSel).getCategory();
                    if (category.GetId() == SPECIAL_CATEGORY_ID) {
                        return;
                    }
                    ui.renameCategory(category);
                }
            }
        }
    }

    /**
     * Delete current selected category.
     */
    protected class DeleteCategoryAction extends AbstractAction {

        public DeleteCategoryAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "delete.project.category"));
        }

        public void actionPerformed(ActionEvent e) {
            TreePath path = table.getTree().getSelectionPath();
            if (path != null) {
                Object curSel = path.getLastPathComponent();
                if (curSel instanceof ProjectTableModel.CategoryNode) {
                    ProjectCategory category = ((ProjectTableModel.CategoryNode) curSel).getCategory();
                    if (category.GetId() == SPECIAL_CATEGORY_ID) {
                        return;
                    }
                    ui.deleteCategory(category);
                }
            }
        }
    }

    /**
     * Add category action
     */
    protected class NewCategoryAction extends AbstractAction {

        public NewCategoryAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "new.category"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.addCategory();
        }
    }

    /**
     * Popup mouse adapter.
     */
    protected class PopupMouseListener extends PopupMouseAdapter {

        @Override
        public void handlePopup(MouseEvent e) {
            if (!e.isPopupTrigger()) {
                return;
            }
            JPopupMenu popup = null;
            JTree tree = table.getTree();
            // Select node under cursor
            TreePath selectPath = tree.getPathForLocation(e.getPoint().x, e.getPoint().y);
            // Selects the node under the cursor first so that the popup acts on the clicked row
            // rather than the previous selection.
            if (selectPath != null) {
                tree.setSelectionPath(selectPath);
            }
            int prevSelectedRow = findRowForProject(selectedProjectId);
            int tableRowIndex = table.rowAtPoint(e.getPoint());
            table.changeSelection(tableRowIndex, 0, false, false);
            int selectedRowIndex = table.getSelectedRow();
            // The selected project changes only when the click lands on a different, non-category
            // row.
            if (prevSelectedRow != selectedRowIndex) {
                // Check if category is selected
                if (!isCategorySelected()) {
                    // A new row is selected, so update the selection
                    selectProjectAtRow(selectedRowIndex);
                }
            }
            selectPath = tree.getSelectionPath();
            if (selectPath != null) {
                Object curSel = selectPath.getLastPathComponent();
                // Project rows get the project menu and all other rows get the category menu.
                // Nothing is shown when no path is selected or when the project menu returns null.
                if (curSel instanceof ProjectNode) {
                    popup = createProjectPopupMenu();
                } else {
                    ProjectCategory category = ((ProjectTableModel.CategoryNode) curSel).getCategory();
                    popup = createCategoryPopupMenu(category);
                }
            }
            // If no project, the popup is not returned
            if (popup != null) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * The custom cell renderer for the table column set by the table.
     */
    protected static class DefaultInputTreeNodeRenderer extends DefaultTreeCellRenderer {

        private JLabel mLabel;
        private final String kNotMigratedStr = " (" + Message.Arg(messages, "not.migrated") + ")";
        private final String kIsUpdatingStr = "   (" + Message.Arg(messages, "is.updating") + "... " + ")";
        private static final String kProjectsCount = "projects.count";
        private JTable mTable;

        public DefaultInputTreeNodeRenderer() {
            super();
            mLabel = new JLabel();
            mLabel.setIcon(null); // We don't need icon as we draw the whole line in UI
        }

        public void SetTable(JTable pTable) {
            mTable = pTable;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The one label is shared by every row, so the font and text are reset on every call.
            mLabel.setFont(ProjectManagerInputComponent.plainFont);
            mLabel.setText(null);
            // The hidden root is a DefaultMutableTreeNode and is drawn as an empty label.
            if (value instanceof DefaultMutableTreeNode) {
                // The Root node
                return mLabel;
            }
            // Non-leaf nodes are drawn as category rows: bold, with their project count.
            if (!leaf) {
                // the category node
                CategoryNode cat_node = (CategoryNode) value;
                String cat_label;
                ProjectCategory cat = cat_node.getCategory();
                if (cat != null) {
                    // add the count of the projects in this category
                    String counter = Integer.toString(cat.GetProjectsCount());
                    cat_label = " (" + Message.Arg(messages, kProjectsCount, counter) + ")";
                    // set the bold font for category name rows
                    mLabel.setFont(ProjectManagerInputComponent.boldFont);
                    mLabel.setText(cat.GetName() + cat_label);
                }
                if (!sel) {
                    mLabel.setForeground(Color.BLACK);
                    mLabel.setBackground(tree.getBackground());
                } else {
                    // mTable must be set through SetTable before the first paint, which the
                    // InputComponentTable constructor does.
                    mLabel.setForeground(mTable.getSelectionForeground());
                    setBackgroundSelectionColor(mTable.getSelectionBackground());
                }
            } else // A leaf node was selected
            {    // the project node
                ProjectNode node = (ProjectNode) value;
                ProjectInformation pinfo;
                String text;
                pinfo = node.getProject();
                text = pinfo.GetProjectName();
                if (pinfo.HasDBVersionChanged()) {
                    text += kNotMigratedStr;
                }
                if (node.isUpdating()) {
                    text += kIsUpdatingStr;
                }
                mLabel.setText(text);
                if (!sel) {
                    mLabel.setForeground(Color.BLACK);
                    mLabel.setBackground(Color.WHITE); //Always have white background for project nodes
                } else {
                    mLabel.setForeground(mTable.getSelectionForeground());
                    setBackgroundSelectionColor(mTable.getSelectionBackground());
                }
            }
            return mLabel;
        }
    }

    /**
     * The custom cell renderer for the table cells.
     */
    protected static class DefaultInputTableCellRenderer extends DefaultTableCellRenderer {

        private DateFormatter mDateFormatter = AbstractApplication.GetDateFormatter();
        // "Unknown"
        protected static final String kUnknownValue = Message.Arg(messages, "unknown");
        // "Never"
        protected static final String kNeverBackuped = Message.Arg(messages, "never");
        // "Never"
        protected static final String kNeverUpdated = Message.Arg(messages, "never.updated");
        // "MB"
        protected static final String kMBSize = Message.Arg(messages, "mb");

        public DefaultInputTableCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The column index is shifted by one before it is compared with the COLUMN_ constants.
            // Column 1 is matched as COLUMN_CREATED and column 4 as COLUMN_SIZE.
            int curColumn = column + 1;
            // A category row shows only its total size, in bold, in the size column. Rows that are
            // neither categories nor projects get no text.
            if (value instanceof ProjectCategory) {
                if (curColumn == COLUMN_SIZE) {
                    ProjectCategory category = (ProjectCategory) value;
                    long prjSize = category.GetProjectsSize();
                    Long prjSizeLong = prjSize;
                    String catSize = ReportHtmlBuilder.formatSizeMb(prjSizeLong) + " " + DefaultInputTableCellRenderer.kMBSize;
                    setFont(ProjectManagerInputComponent.boldFont);
                    setText(catSize);
                }
            } else {
                setText(null);
                setFont(null);
            }
            setHorizontalAlignment(SwingConstants.RIGHT);
            if (!isSelected) {
                setForeground(Color.BLACK);
                // Unselected rows alternate between the table background and the report alternate
                // colour, based on whether the row number is even.
                setBackground(row % 2 == 0 ? table.getBackground() : ReportHtmlBuilder.getAlternateRowColor());
            } else {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            if (!(value instanceof ProjectNode)) {
                return this;
            }
            ProjectNode node = (ProjectNode) value;
            ProjectInformation pinfo = node.getProject();
            JulianDay date;
            if (curColumn == COLUMN_CREATED) {
                // Each date column reads its own key from the general information map: "0" for
                // created, "2" for backup, "1" for updated.
                date = (JulianDay) pinfo.GetGeneralInformation().get("0");
                if (date == null || date.GetJulianDay() == -2) {
                    setText(kUnknownValue);
                    return this;
                }
                setText(mDateFormatter.format(date.GetGregorianDate()));
            } else if (curColumn == COLUMN_BACKUP) {
                date = (JulianDay) pinfo.GetGeneralInformation().get("2");
                if (date == null || date.GetJulianDay() == -2) {
                    setText(kNeverBackuped);
                    return this;
                }
                setText(mDateFormatter.format(date.GetGregorianDate()));
            } else if (curColumn == COLUMN_UPDATED) {
                date = (JulianDay) pinfo.GetGeneralInformation().get("1");
                if (date == null || date.GetJulianDay() == -2) {
                    setText(kNeverUpdated);
                    return this;
                }
                setText(mDateFormatter.format(date.GetGregorianDate()));
            } else if (curColumn == COLUMN_SIZE) {
                Long prjSize = pinfo.GetSize();
                if (prjSize == null || prjSize.intValue() == -2) {
                    setText(kUnknownValue);
                    return this;
                }
                setText(ReportHtmlBuilder.formatSizeMb(prjSize) + " " + kMBSize);
            }
            return this;
        }
    }

    /**
     * The custom cell renderer for the table header.
     */
    protected class TableHeaderRenderer extends DefaultTableCellRenderer {

        public TableHeaderRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            // The header can be painted before restoreViewState runs, so the sort state is created
            // here if it is still missing.
            if (sortState == null) {
                initSortState();
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            Font font = header.getFont();
            int modelColumn = table.convertColumnIndexToModel(column);
            // Only the column currently sorted on shows an icon, and the icon marks ascending or
            // descending order.
            if (modelColumn != sortState.getCriteria()) {
                setIcon(null);
            } else {
                setIcon(sortState.isAscending() ? AbstractUserInterface.getDeleteIcon() : AbstractUserInterface.getCloseIcon());
            }
            setFont(font);
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * Mouse adapter for table header used to handle the column clicking.
     */
    protected class HeaderClickListener extends MouseAdapter {

        public HeaderClickListener() {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            JTableHeader header = (JTableHeader) e.getSource();
            JTable table = header.getTable();
            TableColumnModel columnModel = table.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = table.convertColumnIndexToModel(viewColumn);
            sortState.setCriteria(column);
            if (column == sortState.getSortColumn()) {
                sortState.setAscending(!sortState.isAscending());
            }
            table.getTableHeader().repaint();
            // The rows are sorted again, and the view is refreshed without rebinding the selected
            // project.
            sortRows();
            updateView(false);
        }
    }

    /**
     * Mouse adapter for table mouse clicking.
     */
    protected class TableClickListener extends MouseAdapter {

        public TableClickListener() {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            handleDoubleClick(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        private void handleDoubleClick(MouseEvent e) {
            // open the selected project on double click
            if (e.getClickCount() <= 1) {
                return;
            }
            if (isCategorySelected()) {
                return;
            }
            openSelectedProject();
        }
    }

    /**
     * This is the custom table that handles the display of all the logged in
     * user projects.
     *
     */
    protected class InputComponentTable extends JTreeTable {

        public InputComponentTable(TreeTableModel treeTableModel, DefaultInputTreeNodeRenderer renderer) {
            super(treeTableModel, renderer);
            // the input tree node renderer needs a reference to the table
            renderer.SetTable(this);
            tree.setRootVisible(false);
            setDefaultRenderer(Integer.class, new DefaultInputTableCellRenderer());
            getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
            getTableHeader().addMouseListener(new HeaderClickListener());
            addMouseListener(new TableClickListener());
            addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    onTreeSelectionChanged(e);
                }
            });
            AbstractUserInterface.configureTable(this);
            addKeyListener(new KeyAdapter() {

                /**
                 * Handles the "Enter" (open) key action on the selected project.
                 */
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                        return;
                    }
                    // On a category row, Enter opens that category's first project, because that
                    // is what getProjectIdAtRow returns.
                    openSelectedProject();
                }
            });
            // register the table with the tooltip manager
            ToolTipManager.sharedInstance().registerComponent(this.getTree());
        }

        @Override
        protected void PaintCell(JTree pTree, JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
            super.PaintCell(pTree, pTable, pValue, pSelected, pHasFocus, pRow, pColumn);
            String toolTip = null;
            // for category and project nodes we will set the description for category/ project
            if (pValue instanceof ProjectCategory) {
                ProjectCategory category = (ProjectCategory) pValue;
                toolTip = category.GetDescription();
            } else if (pValue instanceof ProjectNode) {
                ProjectNode projectNode = (ProjectNode) pValue;
                ProjectInformation projectInfo = projectNode.getProject();
                toolTip = projectInfo.GetProjectDescription();
            }
            if (toolTip != null && toolTip.length() > 0) {
                // Descriptions are HTML-encoded before being used as tooltips. An empty
                // description clears the tooltip.
                toolTip = WebUtils.HtmlEncodeSpecialCharacters(toolTip);
                pTable.setToolTipText(toolTip);
            } else {
                pTable.setToolTipText(null);
            }
        }
    }

    /**
     * Expand all nodes action
     */
    protected class ExpandAllAction extends AbstractAction {

        public ExpandAllAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "expand"));
        }

        public void actionPerformed(ActionEvent e) {
            // The expanded state is remembered for saveViewState even when there is no table.
            allExpanded = true;
            if (table == null) {
                return;
            }
            TreePath oldTreePath = table.getTree().getSelectionPath();
            table.expandAllNodes();
            // The previously selected node keeps the selection at its new row after the expansion.
            int topRow = table.getTree().getRowForPath(oldTreePath);
            table.getSelectionModel().setSelectionInterval(topRow, topRow);
            table.repaint();
        }
    }

    /**
     * Collapse all nodes action
     */
    protected class CollapseAllAction extends AbstractAction {

        public CollapseAllAction() {
            putValue(AbstractAction.NAME, Message.Arg(messages, "collapse"));
        }

        public void actionPerformed(ActionEvent e) {
            if (table == null) {
                return;
            }
            allExpanded = false;
            int topRow;
            TreePath oldTreePath = table.getTree().getSelectionPath();
            table.CollapseAllNodes();
            // The previously selected node keeps the selection at its new row after collapsing.
            topRow = table.getTree().getRowForPath(oldTreePath);
            table.getSelectionModel().setSelectionInterval(topRow, topRow);
            table.repaint();
        }
    }

    /**
     * The projects loading asynchronous task.
     */
    protected class LoadTableTask extends BackgroundTask {

        @Override
        public void run() {
            try {
                buildTableModel();
                // The table is refreshed on the event thread only after the model has been built.
                // Build errors are reported instead.
                refreshTableAsync();
            } catch (ConfigurationException except) {
                ui.reportErrorWithCause(except, "Exception while building the table model: ");
            }
        }
    }

    private class RefreshTask extends PeriodicTask {

        public RefreshTask() {
        }

        @Override
        protected void onTick() {
            // Runs until a stop is requested or waitForTableLoad has marked the table as loaded.
            if (isStopRequested() || tableLoaded) {
                return;
            }
            tableModel.setUi(ui);
            if (!EventQueue.isDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // updateUI runs on the event thread even when the tick comes from another
                        // thread.
                        table.updateUI();
                    }
                });
            } else {
                table.updateUI();
            }
            InputData inputData = new InputData();
            // Binds the special category id as the input on every tick.
            inputData.add(String.valueOf(SPECIAL_CATEGORY_ID), false);
            setInput(inputData);
        }
    }
}
