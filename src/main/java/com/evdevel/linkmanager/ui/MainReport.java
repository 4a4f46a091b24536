/*
 * Builds a two-input backlinks report panel: a primary and a secondary tree of the project's
 * target domains and URLs sit above seven report views held in a combo-box view manager. Tree
 * selections are copied into the project's primary and secondary target lists, and
 * loadPrimaryResults and loadSecondaryResults turn each input's filter into lists of URL IDs
 * through one shared TargetIDReader. Database changes either go straight to onEvent or are merged
 * by queueEvent into pendingEvent, which refreshReport consumes later; both decide which inputs
 * and outputs to queue through addActions. The operation combo sets layoutMode and shows or hides
 * the secondary input. loadSettings and saveSettings keep the operation, dividers, filters and
 * last view in the project database.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.TargetIDReader;
import com.evdevel.linkmanager.ui.view.backlinks.BacklinksView;
import com.evdevel.linkmanager.ui.view.backlinks.ReferrerBacklinksView;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ActionCallback;
import com.evdevel.ui.ComboBoxUIOutputViewManager;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.QuickActionCategory;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.ContextHelpComponent;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * The Backlinks tool panel. Contains the primary and secondary target inputs
 * and the views of the backlinks comparison report.
 */
public class MainReport extends ToolPanelBase {

    /**
     * Project-database key for the index of the view shown last; loadSettings reads it into
     * lastActiveView and saveSettings writes the selected index back.
     */
    public static final String    LAST_ACTIVE_VIEW_KEY = "MainReport.LastActiveView";
    /**
     * Project-database key for the input split pane's divider, stored in pixels; -1 as the read
     * default means no location is kept and gives a half split.
     */
    public static final String    INPUT_DIVIDER_KEY    = "MainReport.InputPanel.DividerLocation";

    /**
     * Fallback view index used by loadSettings when LAST_ACTIVE_VIEW_KEY holds nothing.
     */
    private int                   defaultActiveView    = 0;

    /**
     * Set by createTopPanel; until then saveSettings returns at once, so a panel never built
     * leaves the stored settings as they were.
     */
    private boolean               panelBuilt           = false;

    //primary input view
    private BacklinksInputPanel   primaryInput;

    //secondary input view
    private BacklinksInputPanel   secondaryInput;

    /**
     * Event built up by queueEvent between refreshes; refreshReport reads it and sets it back to
     * null, so its types stay merged only until the next refresh.
     */
    private DataListener         pendingEvent;

    /**
     * Derived from the operation index by applyOperation and by the combo listener: index 0 and 3
     * give 1, index 1 gives 3, index 2 gives 2.
     */
    private int                   layoutMode           = 1;
    /**
     * Operation index read from BACKLINKS_OPERATION_KEY while no combo exists;
     * createOperationCombo starts the new combo on this index.
     */
    private int                   savedOperation       = 0;
    /**
     * Divider location read by loadSettings before the primary input has loaded; createTopPanel
     * applies it, and -1 gives a half split.
     */
    private int                   savedInputDivider    = -1;
    /**
     * Listener created together with the combo; loadSettings deactivates it while it sets the
     * stored index and reactivates it afterwards.
     */
    private ActionCallback        operationListener;

    /**
     * Filled by loadPrimaryResults and loadSecondaryResults and set to null on a project change.
     */
    private ArrayList             primaryLinks;
    private ArrayList             secondaryLinks;
    /**
     * Every target URL ID of the domains seen by the latest loadTargets; loadPrimaryResults uses
     * it when the primary query gives nothing.
     */
    private ArrayList             allTargetUrlIds;

    /**
     * Copy of all target domain values taken in loadTargets; stays empty until a load meets a
     * domain that has an ID.
     */
    private Vector                targetDomains        = new Vector();

    /**
     * Vertical split with the primary input on top and the secondary below; showTargetPanel takes
     * it out of mainPanel to hide the secondary.
     */
    private JSplitPane            inputSplitPane;

    /**
     * Views are added in construction order, so indices 0 to 5 are BacklinksView instances and 6
     * is the ReferrerBacklinksView.
     */
    private UIOutputViewManager viewManager;

    /**
     * Created by the primary input's buildOperationPanel and null until then; selectNoneOperation,
     * selectDifferenceOperation, loadSettings and saveSettings each test for null.
     */
    private JComboBox             operationCombo;

    //view filter settings
    private int                   lastActiveView;
    /**
     * Filter state read back by the views through the getters; loadFilterSettings restores the two
     * indices, the rank filter and the output divider, but sourceType and searchText are never
     * stored.
     */
    private int                   displayFilterIndex;
    private int                   selectedFilterIndex;
    private int                   sourceType;
    private String                searchText;
    /**
     * Starts at -100, the same default loadFilterSettings uses when the database holds no rank
     * filter.
     */
    private int                   referrerRankFilter   = -100;
    private int                   rankThreshold        = 0;
    /**
     * Zero or below means no location is set, and getOutputDividerLocation then computes one from
     * the frame height.
     */
    private int                   outputDividerLocation;

    //backlinks query
    private TargetIDReader       projectQuery;

    /**
     * Set by callers through setReportStage; loadSettings puts it back to 0 on each load.
     */
    private int                   reportStage          = 0;
    /**
     * Built by createTopPanel; bottomInputPanel stays null until then, which makes showTargetPanel
     * do nothing.
     */
    JPanel                        topInputPanel,
            bottomInputPanel,
            mainPanel;
    boolean                       builtFlag            = false;

    /**
     * Database key for the operation combo index, 0 to 3; index 3 is the entry selectNoneOperation
     * picks, and it hides the secondary input.
     */
    private static final String   BACKLINKS_OPERATION_KEY = "BacklinksOperation";

    /*  Context Help def */

    private ContextHelpComponent qualityRatioHelp;

    /**
     * These six report help components are assigned only inside getContextHelp, and
     * attachReportHelp calls attach on each of them, so getContextHelp must have run before
     * attachReportHelp.
     */
    private ContextHelpComponent domainsHelp;

    private ContextHelpComponent referrersHelp;

    private ContextHelpComponent backlinksHelp;

    private ContextHelpComponent ipsPerDomainHelp;

    private ContextHelpComponent ipsPerReferrerHelp;

    /**
     * The four operation help entries are all attached to the operation combo by
     * attachOperationHelp and listed in getContextHelp.
     */
    private ContextHelpComponent unionHelp = ContextHelpFactory.create(
            "operation-combo-union",
            null);

    private ContextHelpComponent differenceHelp = ContextHelpFactory.create(
            "operation-combo-difference",
            null);

    private ContextHelpComponent intersectionHelp = ContextHelpFactory.create(
            "operation-combo-intersection",
            null);

    private ContextHelpComponent noneHelp = ContextHelpFactory.create(
            "operation-combo-none",
            null);

    /**
     * Built on the first getContextHelp call and returned unchanged by later calls.
     */
    private ContextHelpSet contextHelpGroup;

    /**
     * Help for the URL input, the date input and the report; attached by attachUrlInputHelp,
     * attachDateInputHelp and attachReportHelp.
     */
    private ContextHelpComponent urlInputHelp = ContextHelpFactory.create(
            "referrers-urlinput",
            null);

    private ContextHelpComponent dateInputHelp = ContextHelpFactory.create(
            "comparisondateinput",
            null);

    private ContextHelpComponent reportHelp = ContextHelpFactory.create(
            "referrers-report",
            null);

    //when set, the first two target domains are pre-selected on the next targets load
    private boolean                 defaultTargetsPending   = false;

    /**
     * Key under which getPanelState stores the selected view index as a decimal string;
     * restorePanelState parses it back with Integer.parseInt.
     */
    public static final String ACTIVE_VIEW_INDEX_KEY = "active view index";

    /**
     * Instantiate panel's views
     * Add views to Output Panel
     */
    public MainReport(Project project) {

        super(project, 2);

        // The panel registers itself with the project before its inputs and views are created.
        getProject().addToolPanel(this);

        // Input kind 0 is the primary and 1 the secondary; only the primary builds the operation
        // combo, and only the secondary reacts in onInputChanged.
        primaryInput = new BacklinksInputPanel(this, 0);
        secondaryInput = new BacklinksInputPanel(this, 1);
        primaryInput.setLinkedInput(secondaryInput);
                
        // Every view gets this panel, the secondary input and the view manager; the last argument
        // runs from 0 to 6 in the same order the views are added, so it matches each view's index
        // in the manager.
        viewManager = new ComboBoxUIOutputViewManager();
        BacklinksView view;
        
        view = new BacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                0);
        viewManager.addView(view);

        view = new BacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                1);
        viewManager.addView(view);
        
        view = new BacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                2);
        viewManager.addView(view);

        view = new BacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                3);
        viewManager.addView(view);

        view = new BacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                4);
        viewManager.addView(view);

        view = new BacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                5);
        viewManager.addView(view);

        ReferrerBacklinksView referrerView= new ReferrerBacklinksView(
                MainReport.this,
                secondaryInput,
                viewManager,
                6);
        viewManager.addView(referrerView);


        // One reader serves both inputs; each load sets its filter just before querying, so a load
        // reads the filter it set only while loads run one at a time.
        projectQuery = new TargetIDReader(
                project,
                "MainReport [" + getIdentifier() + "]");
    }


    /**
     * Gets the filter index applied to the table view
     */
    public void setDisplayFilterIndex(int index) {
        // Display filter index for the table; applySearchFilter sets it from a filter type and
        // saveFilterSettings stores it.
        displayFilterIndex = index;
    }

    public int getDisplayFilterIndex() {
        return displayFilterIndex;
    }

    /**
     * Gets the filter index applied to the subtable view
     */
    public void setSelectedFilterIndex(int index) {
        // Selected filter index for the subtable; applySearchFilter forces it to 2.
        selectedFilterIndex = index;
    }

    public int getSelectedFilterIndex() {
        return selectedFilterIndex;
    }

    /**
     * Gets the source type that generated this report
     */
    public void setSourceType(int type) {
        // Kept only in memory; applySearchFilter sets it to 1.
        sourceType = type;
    }

    public int getSourceType() {
        return sourceType;
    }

    /**
     * Gets the search specified by the user
     */
    public void setSearchText(String text) {
        // Kept only in memory; loadFilterSettings empties it on every load.
        searchText = text;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Gets the referrer rank filter
     */
    public void setReferrerRankFilter(int filter) {
        // Stored under MainReport.ReferrerRankFilter by saveFilterSettings.
        referrerRankFilter = filter;
    }

    /** The views' date range is announced to the project's other reports while this one is active. */
    public boolean isDateRangePersistent() {
        return isActive();
    }

    /**
     * Kept only in memory; loadFilterSettings does not restore it.
     */
    public void setRankThreshold(int threshold) {
        rankThreshold = threshold;
    }

    public int getReferrerRankFilter() {
        return referrerRankFilter;
    }

    public int getRankThreshold() {
        return rankThreshold;
    }

    /**
     * Gets the value of the divider between the 2 split panes
     */
    public void setOutputDividerLocation(int location) {
        outputDividerLocation = location;
    }

    /**
     * Example: with a 1038-pixel frame and no location set, the result is (1038 - 38) * 7 / 10 =
     * 700.
     */
    public int getOutputDividerLocation() {
        //the default share until a location is kept
        return outputDividerLocation > 0 ? outputDividerLocation : defaultOutputDivider();
    }

    /**
     * Returns the main panel's title
     */
    @Override
    public String getTitle() {
        // Title text looked up from the application's messages under backlinks.title.
        return Message.Arg(Application.getInstance(), "backlinks.title");
    }

    /**
     * Gets the links loaded for the primary input
     */
    public ArrayList getPrimaryLinks() {
        // Returns the field itself, which may be null before the first load or after a project
        // change.
        return primaryLinks;
    }

    /**
     * Gets the links loaded for the secondary input
     */
    public ArrayList getSecondaryLinks() {
        // Unlike the primary list, an empty result is kept as it is, with no fallback to
        // allTargetUrlIds.
        return secondaryLinks;
    }

    /**
     * Returns the target domains loaded in the input panel
     */
    public Vector getTargetDomains() {
        // Returns the vector held in the field; loadTargets replaces it with a new vector rather
        // than changing it in place.
        return targetDomains;
    }

    /**
     * Set the operation combo to NONE mode
     * No Action
     */
    public void selectNoneOperation() {
        // Without a combo the choice is written to the database and read back into savedOperation,
        // so createOperationCombo and loadSettings start on it; with a combo nothing happens when
        // index 3 is already selected.
        if (operationCombo == null) {
            getProject().getDatabase().putInt(
                    BACKLINKS_OPERATION_KEY,
                    3);
            savedOperation = getProject().getDatabase().getInt(
                    BACKLINKS_OPERATION_KEY,
                    3);
            applyOperation(savedOperation);
        } else if (operationCombo.getSelectedIndex() != 3) {
            savedOperation = 3;
            // Sets the combo and the layout mode, then hides the secondary input, leaving only the
            // primary tree in mainPanel.
            operationCombo.setSelectedIndex(savedOperation);
            applyOperation(savedOperation);
            primaryInput.showTargetPanel(false);
        }
    }

    /**
     * Set the operation combo to the difference mode and pre-select the default targets
     */
    public void selectDifferenceOperation() {
        // Either branch marks the default targets as pending, so the next loadTargets selects the
        // first two sorted domains; without a combo the stored index 1 gives layoutMode 3 through
        // applyOperation.
        if (operationCombo == null) {
            getProject().getDatabase().putInt(
                    BACKLINKS_OPERATION_KEY,
                    1);
            savedOperation = getProject().getDatabase().getInt(
                    BACKLINKS_OPERATION_KEY,
                    1);
            defaultTargetsPending = true;
            applyOperation(savedOperation);
        } else {
            defaultTargetsPending = true;
            operationCombo.setSelectedIndex(
                    1);
            // With a combo the secondary input is shown and the primary input is queued as an
            // action.
            primaryInput.showTargetPanel(true);
            addAction(primaryInput);
        }
    }

    /**
     * Loads the list of link IDs from the database for the first comparison
     */
    public void loadPrimaryResults(DelegatingDatabase mStmts) throws SQLite.Exception {

        // When the input reports no change, the previous primaryLinks stay and markResultsLoaded
        // is not called again.
        if (primaryInput.isInputUnchanged()) {
            return;
        }

        InputData filter = primaryInput.getInputData();

        // A null filter means no query is run at all.
        if (filter == null) {
            primaryLinks = null;
        } else {
            projectQuery.setFilter(filter);
            primaryLinks = projectQuery.getUrlIds(mStmts);
        }

        // An empty or null result falls back to allTargetUrlIds, so with nothing selected the
        // primary side covers every target URL of the loaded domains; that list is itself null
        // before any loadTargets has run.
        if (primaryLinks == null || primaryLinks.size() == 0) {
            primaryLinks = allTargetUrlIds;
        }

        // Reached only after a load, never after the early return above.
        primaryInput.markResultsLoaded();

    }

    /**
     * Loads the list of link IDs from the database for the second comparison
     */
    public void loadSecondaryResults(DelegatingDatabase mStmts) throws SQLite.Exception {

        // The secondary side has no fallback: a null filter leaves secondaryLinks null and an
        // empty query result stays empty.
        if (secondaryInput.isInputUnchanged()) {
            return;
        }

        InputData filter = secondaryInput.getInputData();
        if (filter == null) {
            secondaryLinks = null;
        } else {
            projectQuery.setFilter(filter);
            secondaryLinks = projectQuery.getUrlIds(mStmts);
        }

        secondaryInput.markResultsLoaded();

    }

    /**
     * Returns 1, 2 or 3, as set by applyOperation or the combo listener.
     */
    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Clears the current output
     */
    @Override
    public void clearState() {

        // Only views whose isDone reports true are reset; the others keep their output.
        for (int i = 0; i < viewManager.getViewCount(); i++) {
            BacklinksView view = (BacklinksView)viewManager.getView(i);
            if (view.isDone()) {
                view.resetOutput();
            }
        }
    }


    /**
     * Rebuilds the currently selected report
     */
    @Override
    public void refreshReport() {

        // When no view is selected, lastActiveView is shown first, because every later step works
        // on getCurrentView.
        if (viewManager.getSelectedIndex() == -1) {
            viewManager.showView(lastActiveView, false);
        }

        // A pending event whose type is the comparison-dates change is discarded and nothing is
        // refreshed or queued.
        if (pendingEvent != null &&
            pendingEvent.getType() == DatabaseChangeInfo.kBackLinksComparisonDatesChanged) {

            pendingEvent = null;
            return;
        }

        // Actions gathered here are handed to addActions in one batch at the end.
        Vector actions = new RefreshVector();
        boolean projectChanged = false, refreshOutput = false;

        //update all views
        notifyViews(pendingEvent);

        // A project change reloads every view's output, resets both inputs and their link lists
        // and queues only the primary input; the per-input checks below are then skipped.
        if (pendingEvent != null) {
            viewManager.enableAllViews();
            projectChanged = pendingEvent.hasType(DatabaseChangeInfo.PROJECT_CHANGED);

            if (projectChanged) {

                // clearViewSelections calls reloadOutput on every view, not just the current one.
                clearViewSelections();

                primaryInput.resetInputData();
                primaryLinks = null;
                secondaryInput.resetInputData();
                secondaryLinks = null;

                actions.add(primaryInput);
            }
        }

        if (!projectChanged) {

            boolean prefetchInputChanged = false,
                    inputChanged = false;

            // An input that is done is only re-synced with the project's targets unless the event
            // reports changed targets; otherwise the primary is queued for a full load.
            if (primaryInput.isDone() &&
                (pendingEvent == null || !pendingEvent.hasType(
                DatabaseChangeInfo.TARGETS_CHANGED))) {
                prefetchInputChanged = true;
            } else {
                actions.add(primaryInput);
            }
            // Example: with both inputs done and a TARGETS_CHANGED event, both are queued; with
            // neither done, only the primary is queued, since the secondary is queued only once
            // one input is done.
            if (secondaryInput.isDone() &&
                (pendingEvent == null || !pendingEvent.hasType(
                DatabaseChangeInfo.TARGETS_CHANGED))) {
                inputChanged = true;
            } else if (secondaryInput.isDone() || primaryInput.isDone()) {
                //loaded, or its load handed on by the primary's first load is under way
                actions.add(secondaryInput);
            }

            // Notifications are off while the project's targets are selected, so the selection
            // raises no notifications; rebuildInput then runs once for the whole set.
            boolean primaryNeedsRefresh = false;
            if (prefetchInputChanged) {
                DomainParser[] targetUrls = ((Project)getProject()).
                                                 getTargetUrls();
                if (primaryInput.canSelectTargets(targetUrls)) {
                    //select the targets
                    primaryInput.setNotificationsEnabled(false);
                    primaryInput.selectTargets(targetUrls);
                    primaryInput.setNotificationsEnabled(true);
                    //rebuild the input
                    primaryInput.rebuildInput();
                    primaryNeedsRefresh = true;
                }
            }

            boolean secondaryNeedsRefresh = false;
            // The secondary is re-synced only if the primary was not; when both qualify, only the
            // primary is re-selected in this pass.
            if (!primaryNeedsRefresh && inputChanged) {
                DomainParser[] targetUrls = ((Project)getProject()).
                                                 getSecondaryTargetUrls();
                if (secondaryInput.canSelectTargets(targetUrls)) {
                    //select the targets
                    secondaryInput.setNotificationsEnabled(false);
                    secondaryInput.selectTargets(targetUrls);
                    secondaryInput.setNotificationsEnabled(true);
                    //rebuild the input
                    secondaryInput.rebuildInput();
                    secondaryNeedsRefresh = true;
                }
            }

            // After either input is rebuilt, views that are not active are hidden.
            if (primaryNeedsRefresh ||
                secondaryNeedsRefresh) {
                viewManager.hideInactiveViews();
            }

            // The detail output is queued again only when it is already done and the event reports
            // changed details.
            if (viewManager.getCurrentView().getDetailOutput().isDone()) {

                if (pendingEvent != null &&
                    pendingEvent.hasType(
                            DatabaseChangeInfo.DETAILS_CHANGED)) {
                    actions.add(viewManager.getCurrentView().getDetailOutput());
                    viewManager.hideInactiveViews();
                }
            }

            // A done output is queued for a full run on added, modified or removed links; for any
            // other event it is only reloaded, and only if neither input was rebuilt.
            if (viewManager.getCurrentView().getOutput().isDone()) {
                if (pendingEvent != null &&
                    (pendingEvent.hasType(
                            DatabaseChangeInfo.LINKS_ADDED) ||
                     pendingEvent.hasType(
                             DatabaseChangeInfo.LINKS_MODIFIED) ||
                     pendingEvent.hasType(
                             DatabaseChangeInfo.LINKS_REMOVED))) {
                    actions.add(viewManager.getCurrentView().getOutput());
                    viewManager.hideInactiveViews();
                } else {
                    refreshOutput = true;
                }
            }

            if (refreshOutput && !primaryNeedsRefresh &&
                !secondaryNeedsRefresh) {
                ((BacklinksView)viewManager.getCurrentView()).
                         reloadOutput();
            }
        }

        //we want to lazy load the view contents if it's not shown yet
        if (!viewManager.getCurrentView().isInitialized()) {
            viewManager.getCurrentView().setInitialized(true);
        }

        // Clearing the event here means a later refreshReport with no new queueEvent runs with a
        // null event, which treats every done input as having unchanged targets.
        if (pendingEvent != null) {
            pendingEvent = null;
        }

        addActions(actions);

    }

    /**
     * Updates the input panel with project targets and rebuilds the
     * input statements
     */
    @Override
    public void updateContent() {
        // Runs the project-changed path of onEvent at once instead of queuing it for
        // refreshReport.
        onEvent(new DatabaseChangeInfo(DatabaseChangeInfo.
                                              PROJECT_CHANGED));
    }

    /**
     * Updates the current report based on the event received
     */
    @Override
    public void onEvent(DataListener event) {

        // Mirrors refreshReport for an event passed in directly and leaves pendingEvent alone;
        // unlike refreshReport, it queues detail and output without checking isDone, and it also
        // handles relation changes.
        if (viewManager.getSelectedIndex() == -1) {
            viewManager.showView(lastActiveView, false);
        }

        // A comparison-dates event is ignored before any view is notified.
        if (event != null &&
            event.getType() == DatabaseChangeInfo.kBackLinksComparisonDatesChanged) {

            return;
        }

        Vector actions = new RefreshVector();
        boolean projectChanged = false, refreshOutput = false;

        //update all views
        notifyViews(event);

        // A project change resets both inputs and link lists, reloads every view and queues only
        // the primary input.
        if (event != null) {
            viewManager.enableAllViews();
            projectChanged = event.hasType(DatabaseChangeInfo.PROJECT_CHANGED);

            if (projectChanged) {

                clearViewSelections();

                primaryInput.resetInputData();
                primaryLinks = null;
                secondaryInput.resetInputData();
                secondaryLinks = null;

                actions.add(primaryInput);
            }
        }

        if (!projectChanged) {

            boolean prefetchInputChanged = false,
                    inputChanged = false;

            if (primaryInput.isDone() &&
                (event == null || !event.hasType(
                DatabaseChangeInfo.TARGETS_CHANGED))) {
                prefetchInputChanged = true;
            } else {
                actions.add(primaryInput);
            }
            if (secondaryInput.isDone() &&
                (event == null || !event.hasType(
                DatabaseChangeInfo.TARGETS_CHANGED))) {
                inputChanged = true;
            } else if (secondaryInput.isDone() || primaryInput.isDone()) {
                //loaded, or its load handed on by the primary's first load is under way
                actions.add(secondaryInput);
            }

            boolean primaryNeedsRefresh = false;
            if (prefetchInputChanged) {
                DomainParser[] targetUrls = ((Project)getProject()).
                                                 getTargetUrls();
                if (primaryInput.canSelectTargets(targetUrls)) {
                    //select the targets
                    primaryInput.setNotificationsEnabled(false);
                    primaryInput.selectTargets(targetUrls);
                    primaryInput.setNotificationsEnabled(true);
                    //rebuild the input
                    primaryInput.rebuildInput();
                    primaryNeedsRefresh = true;
                }
            }

            boolean secondaryNeedsRefresh = false;
            if (!primaryNeedsRefresh && inputChanged) {
                DomainParser[] targetUrls = ((Project)getProject()).
                                                 getSecondaryTargetUrls();
                if (secondaryInput.canSelectTargets(targetUrls)) {
                    //select the targets
                    secondaryInput.setNotificationsEnabled(false);
                    secondaryInput.selectTargets(targetUrls);
                    secondaryInput.setNotificationsEnabled(true);
                    //rebuild the input
                    secondaryInput.rebuildInput();
                    secondaryNeedsRefresh = true;
                }
            }

            if (primaryNeedsRefresh ||
                secondaryNeedsRefresh) {
                viewManager.hideInactiveViews();
            }

            // Here the detail output is queued on DETAILS_CHANGED whether or not it is done.
            if (event != null &&
                event.hasType(DatabaseChangeInfo.DETAILS_CHANGED)) {
                actions.add(viewManager.getCurrentView().getDetailOutput());
                viewManager.hideInactiveViews();
            }

            // Any event without a link change, null included, asks for a reload, which happens
            // only if neither input was rebuilt.
            if (event != null &&
                (event.hasType(DatabaseChangeInfo.LINKS_ADDED) ||
                 event.hasType(DatabaseChangeInfo.LINKS_MODIFIED) ||
                 event.hasType(DatabaseChangeInfo.LINKS_REMOVED))) {
                actions.add(viewManager.getCurrentView().getOutput());
                viewManager.hideInactiveViews();
            } else {
                refreshOutput = true;
            }

            if (refreshOutput && !primaryNeedsRefresh &&
                !secondaryNeedsRefresh) {
                ((BacklinksView)viewManager.getCurrentView()).
                         reloadOutput();
            }

            // On a relations change both trees are repainted on the Swing event thread and the
            // current output is queued.
            boolean reloadDisplayedView = false;
            if (event != null && event.hasType(DatabaseChangeInfo.RELATIONS_CHANGED)) {
                reloadDisplayedView = true;
            }

            if (reloadDisplayedView) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        primaryInput.getTree().repaint();
                        secondaryInput.getTree().repaint();
                    }
                });
                actions.add(viewManager.getCurrentView().getOutput());
            }
        }

        //we want to lazy load the view contents if it's not shown yet
        if (!viewManager.getCurrentView().isInitialized()) {
            viewManager.getCurrentView().setInitialized(true);
        }

        addActions(actions);

    }

    /**
     * Every view gets the event, null included, before any input is examined.
     */
    private void notifyViews(DataListener event) {
        for (int i = 0; i < viewManager.getViewCount(); i++) {
            BacklinksView view = (BacklinksView)viewManager.
                         getView(i);
            view.onProjectEvent(event);
        }
    }

    /**
     * Reloads the output of every view; used only on a project change.
     */
    private void clearViewSelections() {
        for (int i = 0; i < viewManager.getViewCount(); i++) {
            BacklinksView view = (BacklinksView)viewManager.
                         getView(i);
            view.reloadOutput();
        }
    }

    /**
     * Merges events between refreshes: a new type is added to the pending event unless the
     * incoming event is a project change, which replaces it with a fresh event of its own type.
     * Example: LINKS_ADDED then DETAILS_CHANGED give one pending event with both types; a later
     * PROJECT_CHANGED drops them.
     */
    @Override
    public void queueEvent(DataListener event) {

        if (pendingEvent != null &&
            !event.hasType(DatabaseChangeInfo.PROJECT_CHANGED)) {
            pendingEvent.addType(event.getType());
        } else {
            pendingEvent = new DatabaseChangeInfo(event.getType());
        }

    }

    //top panel
    @Override
    protected JPanel createTopPanel() {

        // Marks the panel built, so saveSettings starts writing from now on.
        panelBuilt = true;

        // Top part: the primary tree in the center, the domains header above it and the operation
        // panel below it.
        topInputPanel = new JPanel(new BorderLayout());

        topInputPanel.add(primaryInput.createTreePanel(IconSet.TARGETS_ICON), "Center");

        Project project = ((Project)getProject());
        primaryInput.getTree().addMouseListener(project.createPopupListener(
                true));
        topInputPanel.add(((Project)getProject()).
                                       createTargetDomainsHeaderPanel(
                primaryInput, null, Message.Arg(Application.getInstance(), "primary.domain")),
                               "North");

        // buildOperationPanel creates operationCombo as a side effect, so it must run before the
        // showTargetPanel call below reads the combo.
        topInputPanel.add(primaryInput.buildOperationPanel(), "South");

        // The secondary input gets the header from createInputHeader with the settings and select
        // buttons.
        bottomInputPanel = new JPanel(new BorderLayout());
        bottomInputPanel.add(secondaryInput.getTreePanel(), "Center");
        bottomInputPanel.add(createInputHeader(secondaryInput,
                Message.Arg(Application.getInstance(), "secondary.domain")),
                      "North");

        inputSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        AbstractUserInterface.enableOneTouchExpand(inputSplitPane);
        inputSplitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        inputSplitPane.setTopComponent(topInputPanel);
        inputSplitPane.setBottomComponent(bottomInputPanel);
        // Applies the divider kept by loadSettings, or a half split when it is -1.
        setInputDivider(savedInputDivider);

        mainPanel = new JPanel(new BorderLayout());

        mainPanel.add(inputSplitPane, "Center");

        // The secondary input is hidden straight away when the combo holds index 3.
        primaryInput.showTargetPanel(
                operationCombo.getSelectedIndex() != 3);

        attachUrlInputHelp(mainPanel);

        quickActionsPanel = new QuickActionsPanel();

        // Each quick action works on whatever view is current when it runs, and each execute
        // returns false.
        QuickActionCategory category =
                new QuickActionCategory(UserInterface.getMessage("items"));

        category.addItem(((Project)getProject()).getQuickAction());

        category.addItem(new ProgressTracker(UserInterface.
                getMessage("view.contact.details"),
                                            UserInterface.getMessage(
                                                    "view.contact.details"),
                                            UserInterface.loadIcon(
                                                    "com/evdevel/ui/images/show-contact16.png")) {
            @Override
            public boolean execute() {
                // Opens the contact details of the current view, if there is one.
                BacklinksView view = (BacklinksView)viewManager.getCurrentView();
                if (view != null) {
                    view.getContactDetailsNavigator().actionPerformed(null);
                }
                return false;
            }
        });

        category.addItem(new ProgressTracker(UserInterface.
                getMessage("create.rel"),
                                            UserInterface.getMessage(
                                                    "create.rel"),
                                            UserInterface.loadIcon(
                                                    "com/evdevel/ui/images/linking.png")) {
            @Override
            public boolean execute() {
                // Runs the current view's reciprocal relation creator, if there is a view.
                BacklinksView view = (BacklinksView)viewManager.getCurrentView();
                if (view != null) {
                    view.getReciprocalRelationCreator().actionPerformed(null);
                }
                return false;
            }
        });

        // Exports the current view through its CSV export action.
        category.addItem(new ProgressTracker(Message.Arg(AbstractApplication.getInstance(), "kw.export"),
                Message.Arg(AbstractApplication.getInstance(), "kw.export"),
                UserInterface.transparentIcon) {

                    @Override
                    public boolean execute() {
                        ((BacklinksView)viewManager.getCurrentView()).
                                getExportToCSVAction().actionPerformed(null);
                        return false;
                    }
                });

        // Copies a link address from the current view.
        category.addItem(new ProgressTracker(Message.Arg(AbstractApplication.getInstance(), "copy.link"),
                Message.Arg(AbstractApplication.getInstance(), "copy.link"),
                UserInterface.transparentIcon) {

                    @Override
                    public boolean execute() {
                        ((BacklinksView)viewManager.getCurrentView()).copyLinkAddress();
                        return false;
                    }
                });

        quickActionsPanel.AddCategory(category);

        mainPanel.add(quickActionsPanel, "South");

        return mainPanel;
    }


    //left panel
    @Override
    protected JPanel createLeftPanel() {

        // The left, right and center regions all come from the view that is current when the panel
        // is built.
        return viewManager.getCurrentView().getLeftPanel();

    }

    //right panel
    @Override
    protected JPanel createRightPanel() {

        return viewManager.getCurrentView().getRightPanel();

    }

    //center panel
    @Override
    protected JComponent createCenterComponent() {

        return viewManager.getCurrentView().getCenterComponent();

    }

    //bottom panel
    @Override
    protected JPanel createBottomPanel() {

        //add the OutputPanel to the bottom panel
        viewManager.setOutputPanel(getProject().getOutputPanel());
        // The view manager gets the project's output panel before it builds its own main panel.
        return viewManager.buildMainPanel();
    }

    /**
     * Scaling has no effect on this panel.
     */
    @Override
    public void setScale(double d) {}


    /**
     * Applies the selected comparison operation to the layout mode
     */
    private void applyOperation(int operation) {

        // Maps a combo index to layoutMode: 0 and 3 give 1, 1 gives 3, 2 gives 2, and any other
        // index keeps 1. Example: index 1 gives layoutMode 3.
        int op = 1;

        switch (operation) {
        case 0:
            op = 1;
            break;
        case 1:
            op = 3;
            break;
        case 2:
            op = 2;
            break;
        case 3:
            op = 1;
            break;
        default:
            break;
        }

        layoutMode = op;

    }

    //split the window between primary and secondary report inputs
    private void setInputDivider(int location) {

        // -1 means no stored location and gives a half split; any other value is taken as pixels
        // from the top.
        if (location == -1) {
            inputSplitPane.setDividerLocation(0.5);
            //a location by proportion needs a size: before it has one, the half is its resize weight
            inputSplitPane.setResizeWeight(0.5);
        } else {
            inputSplitPane.setDividerLocation(location);
        }

    }


    //Loads the settings from disk
    @Override
    public void loadSettings() {

        // The view selection is cleared before lastActiveView is read below; refreshReport and
        // onEvent show that view when none is selected.
        viewManager.clearSelection();

        // The combo listener is deactivated while the stored index is set and reactivated
        // afterwards.
        if (operationListener != null) {
            operationListener.setActive(false);
        }

        //Operation
        if (operationCombo == null) {
            // Before the combo exists only savedOperation and layoutMode are set;
            // createOperationCombo later starts on savedOperation.
            savedOperation = getProject().getDatabase().getInt(
                    BACKLINKS_OPERATION_KEY,
                    3);
            applyOperation(savedOperation);

        } else {

            // Defaults to 3 when nothing is stored; the secondary input is shown for any other
            // index.
            int operation = getProject().getDatabase().getInt(
                    BACKLINKS_OPERATION_KEY,
                    3);
            operationCombo.setSelectedIndex(operation);
            primaryInput.showTargetPanel(
                    operation != 3);

            applyOperation(operation);

            primaryInput.showTargetPanel(
                    operationCombo.getSelectedIndex() != 3);

        }

        if (operationListener != null) {
            operationListener.setActive(true);
        }

        //after the operation, which shows the secondary list at half the height
        if (!primaryInput.isDone()) {
            // Before the primary input has loaded, the divider is only kept for createTopPanel;
            // after that it is applied at once.
            savedInputDivider = getProject().getDatabase().getInt(
                    INPUT_DIVIDER_KEY,
                    -1);
        } else {
            setInputDivider(
                    getProject().getDatabase().getInt(
                    INPUT_DIVIDER_KEY,
                    -1));
        }

        // The report stage starts again at 0 on every load.
        reportStage = 0;

        //Filters
        loadFilterSettings();

        // Views are reset after the filters are loaded, so they start from the restored filter
        // values.
        viewManager.resetAllViews();

        //Panel to be active upon startup
        lastActiveView = getProject().getDatabase().getInt(
                LAST_ACTIVE_VIEW_KEY,
                defaultActiveView);

        // A negative stored index, such as the -1 written when no view was selected, becomes view
        // 0.
        if (lastActiveView < 0) {
            lastActiveView = 0;
        }

        viewManager.markInitialized();
    }

    /**
     * Defaults: display and selected filter 0, rank filter -100, and output divider -1, which
     * becomes the frame-height default.
     */
    private void loadFilterSettings() {
        setDisplayFilterIndex(
                getProject().getDatabase().getInt(
                        "MainReport.DisplayFilterIndex",
                        0));

        setReferrerRankFilter(
                getProject().getDatabase().getInt(
                        "MainReport.ReferrerRankFilter",
                        -100));

        // The search text is never stored, so every load empties it.
        setSearchText("");
        setSelectedFilterIndex(
                getProject().getDatabase().getInt(
                        "MainReport.SelectedFilterIndex",
                        0));

        int outputDivider = getProject().getDatabase().getInt(
                    "MainReport.OutputDividerLocation",
                    -1);

        if (outputDivider != -1) {
            setOutputDividerLocation(outputDivider);
        } else {
            setOutputDividerLocation(defaultOutputDivider());
        }

    }

    private int defaultOutputDivider() {

        // Seventy percent of the frame height less 38 pixels, in integer arithmetic: a 600-pixel
        // frame gives (562 * 7) / 10 = 393.
        int location = ((UserInterface.GetFrame().getHeight() - 38) * 7) / 10;
        return location;

    }

    /**
     * Writes the three filters and the output divider; when no divider was set, the computed
     * default is written, so the next load reads that pixel value back.
     */
    private void saveFilterSettings() {
        getProject().getDatabase().putInt(
                "MainReport.DisplayFilterIndex",
                getDisplayFilterIndex());
        getProject().getDatabase().putInt(
                "MainReport.ReferrerRankFilter",
                getReferrerRankFilter());
        getProject().getDatabase().putInt(
                "MainReport.SelectedFilterIndex",
                getSelectedFilterIndex());
        getProject().getDatabase().putInt(
                "MainReport.OutputDividerLocation",
                getOutputDividerLocation());

    }

    /**
     * Hiding marks only the current view as not shown; showing re-shows the selected view when
     * there is one; in both cases the base class is told afterwards.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            BacklinksView view = (BacklinksView)viewManager.getCurrentView();
            if (view != null) {
                view.setShown(false);
            }
        } else if (viewManager.getSelectedIndex() != -1) {
            //the view hidden with the panel shows again, with what it kept while hidden
            viewManager.showView(viewManager.getSelectedIndex(), false);
        }
        super.onVisibilityChanged(visible);
    }

    //Stores the panel's settings on disk
    @Override
    public void saveSettings() {

        // Nothing is written before createTopPanel has run.
        if (!panelBuilt) {
            return;
        }

        // The divider is stored in pixels, the form setInputDivider takes back.
        if (inputSplitPane != null) {
            getProject().getDatabase().putInt(
                    INPUT_DIVIDER_KEY,
                    inputSplitPane.getDividerLocation());
        }

        if (operationCombo != null) {
            getProject().getDatabase().putInt(
                    BACKLINKS_OPERATION_KEY,
                    operationCombo.getSelectedIndex());
        }

        viewManager.updateAllViews();
        
        saveFilterSettings();

        // Stores the selected index, which is -1 when no view is selected; loadSettings turns any
        // negative value into 0.
        lastActiveView = viewManager.getSelectedIndex();
        if (lastActiveView < -1) {
            lastActiveView = 0;
        }

        //Active View
        getProject().getDatabase().putInt(
                MainReport.
                        LAST_ACTIVE_VIEW_KEY,
                lastActiveView);

        // Flushes every value written above in one go.
        getProject().getDatabase().flush();

    }


    /**
     * Returns the number of links whose target URL path is empty or /
     */
    public int countRootUrls(ArrayList idList) {

        // Counts links, not URLs: each list entry must be a Link, entries that are null or have
        // status 1 are skipped, and a link counts when its target URL path is empty or "/".
        // Example: paths "/", "/about" and "" give 2. Returns 0 when the list, the primary input
        // or its URL results are missing.
        if (idList == null || primaryInput == null ||
            primaryInput.urlResults == null) {
            return 0;
        }

        int total = 0;
        for (int i = 0; i < idList.size(); i++) {
            Link link = (Link)idList.get(i);
            // Paths are looked up in the primary input's URL results even for secondary lists; a
            // link whose URL ID is not found there is not counted.
            if (link == null || link.GetStatus() == 1) {
                continue;
            }
            int id = link.GetTargetURLID();
            TargetURLPath urlPath = primaryInput.urlResults.GetURLByURLID(
                    id);
            if (urlPath != null) {
                if (urlPath.GetPath().length() == 0 ||
                    urlPath.GetPath().equals("/")) {
                    total++;
                }
            }
        }

        return total;

    }

    /**
     * Button action that opens a two-item popup under the button, to select all rows of the given
     * input's tree or none.
     */
    class SelectAction extends AbstractAction {
        private JPopupMenu mPopup;

        SelectAction(BacklinksInputPanel input) {
            putValue("SmallIcon", IconSet.SELECT_ICON);
            putValue("ShortDescription", Message.Arg(Application.getInstance(), "button.select"));
            mPopup = new JPopupMenu();
            JMenuItem smi = new JMenuItem(Message.Arg(Application.getInstance(), "select.all"));
            smi.addActionListener(new SelectAllAction(input));
            mPopup.add(smi);
            smi = new JMenuItem(Message.Arg(Application.getInstance(), "select.none"));
            smi.addActionListener(new SelectNoneAction(input));
            mPopup.add(smi);
        }

        public void actionPerformed(ActionEvent ae) {
            // The event source must be a Component; the popup opens at its lower-left corner.
            Component invoker = (Component)ae.getSource();
            mPopup.show(invoker, 0, invoker.getHeight());
        }
    }

    class SelectAllAction extends AbstractAction {
        private BacklinksInputPanel input;

        public SelectAllAction(BacklinksInputPanel input) {
            this.input = input;
        }

        public void actionPerformed(ActionEvent e) {
            // Only rows the tree can currently show count, so children of collapsed nodes are not
            // selected.
            input.getTree().addSelectionInterval(
                    0,
                    input.getTree().getRowCount() - 1);
        }
    }


    class SelectNoneAction extends AbstractAction {
        private BacklinksInputPanel input;

        public SelectNoneAction(BacklinksInputPanel input) {
            this.input = input;
        }

        public void actionPerformed(ActionEvent e) {
            input.getTree().clearSelection();
        }
    }


    /**
     * Header with the title label in the center and the settings and select buttons to the east; a
     * null title falls back to the domains message.
     */
    public JPanel createInputHeader(BacklinksInputPanel input, String target) {

        JPanel headerPanel = new JPanel(new BorderLayout());

        AbstractAction settings = new ProjectSettings(
                (Project)getProject());
        JButton settingsBtn = new JButton(settings);

        JButton selectBtn = new JButton(new SelectAction(input));
        selectBtn.setBorder(BorderFactory.createCompoundBorder(
                SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        selectBtn.setFocusable(false);

        // The settings button shows only the action's TINY_ICON value, with its text cleared.
        settingsBtn.setText("");
        settingsBtn.setIcon(
                (ImageIcon)settings.getValue("TINY_ICON"));
        settingsBtn.setBorder(BorderFactory.createCompoundBorder(
                SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        settingsBtn.setFocusable(false);

        if (target == null) {
            target = Message.Arg(Application.getInstance(), "domains");
        }

        JLabel domainLabel = new JLabel(target);
        domainLabel.setBorder(BorderFactory.createCompoundBorder(
                SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        //Buttons panel
        JPanel btnsPanel = new JPanel(new GridLayout(1, 3));

        btnsPanel.add(settingsBtn);
        btnsPanel.add(selectBtn);

        headerPanel.add(btnsPanel, BorderLayout.EAST);
        headerPanel.add(domainLabel, BorderLayout.CENTER);

        return headerPanel;

    }

    public void setReportStage(int stage) {
        reportStage = stage;
    }

    public int getReportStage() {
        return reportStage;
    }

    /** The main window asks a report for its context help under this name. */
    @Override
    public ContextHelpSet createContextHelp() {
        return getContextHelp();
    }

    @Override
    public ContextHelpSet getContextHelp() {
        // Built once, in a fixed order of fifteen entries; later calls return the same set.
        if (contextHelpGroup == null) {
            contextHelpGroup = new ContextHelpSet();
            contextHelpGroup.add(reportHelp);
            contextHelpGroup.add(urlInputHelp);
            contextHelpGroup.add(ContextHelpFactory.create("view-my-links", null));
            contextHelpGroup.add(ContextHelpFactory.create("compare-link-popularity", null));
            contextHelpGroup.add(unionHelp);
            contextHelpGroup.add(differenceHelp);
            contextHelpGroup.add(intersectionHelp);
            contextHelpGroup.add(noneHelp);
            contextHelpGroup.add(dateInputHelp);
            contextHelpGroup.add(qualityRatioHelp = ContextHelpFactory.create("quality-ratio", null));
            contextHelpGroup.add(domainsHelp = ContextHelpFactory.create("x-domains", null));
            contextHelpGroup.add(referrersHelp = ContextHelpFactory.create("x-referrers", null));
            contextHelpGroup.add(backlinksHelp = ContextHelpFactory.create("refs-backlinks", null));
            contextHelpGroup.add(ipsPerReferrerHelp = ContextHelpFactory.create("refs-ips-per-ref", null));
            contextHelpGroup.add(ipsPerDomainHelp = ContextHelpFactory.create("refs-ips-per-dom", null));
        }
        return contextHelpGroup;
    }

    /**
     * All four operation help entries are attached to the one component.
     */
    public void attachOperationHelp(JComponent component) {
        differenceHelp.attach(component);
        intersectionHelp.attach(component);
        noneHelp.attach(component);
        unionHelp.attach(component);
    }

    public void attachUrlInputHelp(JComponent component) {
        urlInputHelp.attach(component);
    }

    public void attachDateInputHelp(JComponent component) {
        dateInputHelp.attach(component);
    }

    public void attachInputPanelHelp(JComponent component) {}

    public void attachReportHelp(JComponent component) {
        reportHelp.attach(component);
        qualityRatioHelp.attach(component);
        domainsHelp.attach(component);
        referrersHelp.attach(component);
        backlinksHelp.attach(component);
        ipsPerDomainHelp.attach(component);
        ipsPerReferrerHelp.attach(component);
    }

    @Override
    public Icon getIcon() {
        return IconSet.BACKLINKS_ICON;
    }

    @Override
    public String getDescription() {
        return UserInterface.getMessage("report.desc.re");
    }

    /**
     * Shows the first view filtered by the given text and filter type
     */
    public void applySearchFilter(String text, int filterType) {
        // Filter types map to display filter indices 0 to 0, 1 to 1, 2 to 3 and 3 to 4; any other
        // type keeps the current index. Each call also forces the selected filter to 2 and the
        // source type to 1.
        selectedFilterIndex = 2;
        sourceType = 1;
        searchText = text;
        if (filterType == 0) {
            displayFilterIndex = 0;
        } else if (filterType == 1) {
            displayFilterIndex = 1;
        } else if (filterType == 2) {
            displayFilterIndex = 3;
        } else if (filterType == 3) {
            displayFilterIndex = 4;
        }
        // If the views are not built yet, view 0 is stored as the last active view so that
        // loadSettings opens it; afterwards the operation is set to no action.
        if (viewManager.isBuilt()) {
            viewManager.selectView(0);
        } else {
            getProject().getDatabase().putInt(LAST_ACTIVE_VIEW_KEY, 0);
            lastActiveView = 0;
        }
        selectNoneOperation();
    }

    @Override
    public Hashtable getPanelState() {
        // A view must be selected, since the selected index is passed straight to getView; the
        // index is added to that view's own state as a string.
        int index = viewManager.getSelectedIndex();
        Hashtable state = viewManager.getView(index).getState();
        state.put(ACTIVE_VIEW_INDEX_KEY, Integer.toString(index));
        return state;
    }

    @Override
    public void restorePanelState(Hashtable state) {
        // The state must hold ACTIVE_VIEW_INDEX_KEY as written by getPanelState; the view is
        // switched only when it differs, and then it restores the rest.
        int index = Integer.parseInt((String)state.get(ACTIVE_VIEW_INDEX_KEY));
        if (viewManager.getSelectedIndex() != index) {
            viewManager.selectView(index);
        }
        viewManager.getView(index).restoreState(state);
    }

    /**
     * Input panel created for the Main Report
     */
    public class BacklinksInputPanel extends AbstractUITreeInputPanel implements InputChangeListener {

        /**
         * Both result sets are filled by loadTargets; countRootUrls also reads the primary input's
         * urlResults.
         */
        private TargetDomainResultSet domainResults;
        private TargetURLResultSet urlResults;
        private final static String TITLE_PREFIX = "Backlinks InputPanel";
        private final static int PRIMARY_KIND = 0;
        private final static int SECONDARY_KIND = 1;
        /**
         * Set from the constructor argument: 0 for the primary input, 1 for the secondary.
         */
        private int inputKind;

        /**
         * Create the Input Panel
         */
        public BacklinksInputPanel(ToolPanelBase parent, int inputKind) {

            super(parent);
            this.inputKind = inputKind;

            setTreeIcon(IconSet.TARGETS_ICON);

            setEmptyMessage(Message.Arg(Application.getInstance(), "targets.not.available"));

        }

        public JPanel buildOperationPanel() {

            // Returns null for the secondary input; for the primary, each call creates a new combo
            // and listener and stores them in the outer fields.
            if (inputKind == SECONDARY_KIND) {
                return null; //we don't display the secondary operation combo
            }

            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;

            constraints.gridx = 0;
            constraints.gridy = 0;

            operationCombo = createOperationCombo();
            attachOperationHelp(operationCombo);

            panel.add(new JLabel(Message.Arg(Application.getInstance(), "ops") + ":"),
                      constraints);

            constraints.gridx = 1;
            panel.add(operationCombo, constraints);

            return panel;

        }

        /**
         * Items are indexed 0 to 3 in the order added, and that index is what saveSettings stores
         * under BACKLINKS_OPERATION_KEY.
         */
        private JComboBox createOperationCombo() {

            if (inputKind == SECONDARY_KIND) {
                return null; //we don't display the secondary operation combo
            }

            JCombo combo = new JCombo();
            combo.addItem(Message.Arg(Application.getInstance(), "union"));
            combo.addItem(Message.Arg(Application.getInstance(), "difference"));
            combo.addItem(Message.Arg(Application.getInstance(), "intersection"));
            combo.addItem(Message.Arg(Application.getInstance(), "afterupdate.noaction"));
            combo.setSelectedIndex(savedOperation);

            // On each combo action the listener maps the index to a layout mode the same way
            // applyOperation does and shows or hides the secondary input; only a real change of
            // mode hides inactive views and queues the current output.
            operationListener = new ActionCallback() {
                @Override
                public void onAction() {

                    int op = 1;

                    switch (combo.getSelectedIndex()) {
                    case 0:
                        op = 1;
                        showTargetPanel(true);
                        break;
                    case 1:
                        op = 3;
                        showTargetPanel(true);
                        break;
                    case 2:
                        op = 2;
                        showTargetPanel(true);
                        break;
                    case 3:
                        // For index 3 the secondary tree's selection is cleared before the input
                        // is hidden; the mode is 1 either way.
                        if (secondaryInput != null) {

                            //we must remove all selections
                            if (secondaryInput.getTree() != null) {
                                secondaryInput.getTree().clearSelection();
                            }
                            showTargetPanel(false);

                        }
                        op = 1;
                        break;
                    default:
                        break;
                    }

                    // Example: going from index 0 (mode 1) to index 3 (also mode 1) changes no
                    // mode, so no output is queued.
                    if (layoutMode != op) {

                        layoutMode = op;

                        viewManager.hideInactiveViews();
                        if (viewManager.getCurrentView() != null) {
                            MainReport.this.addAction(viewManager.getCurrentView().getOutput());
                        }

                    }

                }
            };

            combo.addActionListener(operationListener);
            return combo;

        }

        //when operation selector changes the fields will be shown/hidden as per layout mode
        public void showTargetPanel(boolean show) {

            // Does nothing until createTopPanel has built the panels.
            if (bottomInputPanel != null) {

                // Whether the split pane currently has a parent tells whether the secondary input
                // is shown.
                boolean visible = (inputSplitPane.getParent() != null);

                if (show) {
                    //show the secondary panel
                    if (!visible) {
                        mainPanel.removeAll();
                        // Adding topInputPanel straight to mainPanel took it out of the split
                        // pane, since a Swing component has only one parent, so it has to be put
                        // back on top before the split pane is shown again.
                        inputSplitPane.setTopComponent(topInputPanel);
                        mainPanel.add(inputSplitPane, "Center");
                        inputSplitPane.setDividerLocation(.5);

                        if (quickActionsPanel != null) {
                            mainPanel.add(quickActionsPanel, "South");
                        }
                    }

                } else {
                    // Hiding puts the primary panel alone in mainPanel; in both branches the quick
                    // actions panel goes back to the south.
                    if (visible) {
                        //remove the secondary panel
                        mainPanel.removeAll();
                        mainPanel.add(topInputPanel, "Center");
                        if (quickActionsPanel != null) {
                            mainPanel.add(quickActionsPanel, "South");
                        }
                    }
                }

                mainPanel.revalidate();
            }

        }

        /**
         * Copies the tree selection of this input into the project's targets
         */
        @Override
        public void applySelection(InputData filter) {

            // The selection of this input's kind replaces the matching project target list: no
            // selection clears it, otherwise the list is sized to the path count and filled by
            // position. A path of three or more nodes passes the third node's text and the domain
            // node's text; a two-node path passes null and the domain; shorter paths leave their
            // slot unfilled.
            if (inputKind == SECONDARY_KIND) {

                TreePath[] secInputPt = secondaryInput.
                            getTree().
                            getSelectionPaths();

                /**
                 * No Selection Done
                 */
                if (secInputPt == null) {
                    ((Project)MainReport.this.getProject()).clearSecondaryTargetUrls();

                    //If a Selection is Done
                } else {
                    ((Project)MainReport.this.getProject()).
                               allocateSecondaryTargetUrls(
                            secInputPt.length);

                    /**
                     * Loop Through the Selection Paths
                     * Select Each in Sequence
                     */
                    for (int i = 0; i < secInputPt.length; i++) {

                        Object[] last = secInputPt[i].getPath();

                        if (last.length >= 3) {
                            ((Project)MainReport.this.getProject()).
                                                       setSecondaryTargetUrl(
                                    last[2].toString(),
                                    last[1].toString(), i);
                        } else if (last.length == 2) {
                            ((Project)MainReport.this.getProject()).
                                                       setSecondaryTargetUrl(
                                    null, last[1].toString(), i);
                        }

                    }


                }

            } else {

                // Same rules as above, applied to the primary tree and the project's primary
                // target list.
                TreePath[] inputPt = primaryInput.getTree().getSelectionPaths();

                /**
                 * No Selection Done
                 */
                if (inputPt == null) {
                    ((Project)MainReport.this.getProject()).clearTargetUrls();
                } else {

                    ((Project)MainReport.this.getProject()).allocateTargetUrls(
                            inputPt.length);

                    /**
                     * Loop Through the Selection Paths
                     * Select Each in Sequence
                     */
                    for (int i = 0; i < inputPt.length; i++) {

                        Object[] last = inputPt[i].getPath();

                        if (last.length >= 3) {
                            ((Project)MainReport.this.getProject()).
                                                       setTargetUrl(
                                    last[2].toString(),
                                    last[1].toString(), i);
                        } else if (last.length == 2) {
                            ((Project)MainReport.this.getProject()).
                                                       setTargetUrl(null,
                                    last[1].toString(), i);
                        }

                    }

                }
            }

        }


        @Override
        public void onFilterChanged(InputData filter) {
            // Any filter change copies this input's tree selection into the project.
            applySelection(filter);
        }


        public void refreshInputs() {

            // Queues this input alone through the outer panel's addActions.
            Vector actions = new RefreshVector();
            actions.add(this);
            MainReport.this.addActions(actions);

        }

        @Override
        public String getPanelName() {
            // Gives "Primary Backlinks InputPanel" or "Secondary Backlinks InputPanel".
            return ((inputKind == PRIMARY_KIND ? "Primary " :
                     "Secondary ") + TITLE_PREFIX);
        }

        @Override
        public String getHelpKey() {
            // The input has no help key, result set or date range of its own; these overrides
            // return null, -1 and the sort type 1.
            return null;
        }

        @Override
        public AbstractResultSet getResultSet() {
            return null;
        }

        @Override
        public JulianDay getStartDate() {
            return null;
        }

        @Override
        public JulianDay getEndDate() {
            return null;
        }

        @Override
        public int getDefaultIndex() {
            return -1;
        }

        @Override
        public int getSortType() {
            return 1;
        }

        @Override
        public void resetInput() {}


        public void onInputChanged(final InputChangedEvent event) {

            // Only the secondary input reacts: it copies the primary tree's selection into the
            // project's primary targets, then queues itself.
            if (inputKind == PRIMARY_KIND) return;
            primaryInput.applySelection(event.GetInput());
            refreshInputs();

        }


        @Override
        public void loadTargets() {

            // Fetches domain and URL results from storage, sorts the domains, rebuilds
            // allTargetUrlIds and the tree entries on the calling thread, then hands the tree
            // rebuild to the Swing event thread.
            domainResults = ((Project)MainReport.this.getProject()).getStorage().refreshTargetDomains(this);

            urlResults = ((Project)MainReport.this.getProject()).getStorage().refreshTargetUrls(this);

            // Rebuilt from scratch on each load by either input, so it holds only the domains of
            // the latest load.
            allTargetUrlIds = new ArrayList();
            Collection domains = domainResults.GetValues();
            Vector sortedDomains;
            if (domains == null) {
                sortedDomains = new Vector();
            } else {
                sortedDomains = new Vector(domains);
            }


            // The sort order comes from the stored TargetsSortType, default 0.
            DomainComparator comparator = new DomainComparator(
                    MainReport.this.getProject().getDatabase().getInt(
                            "TargetsSortType",
                            0));
            Collections.sort(sortedDomains, comparator);

            // The pending flag is cleared even when there are fewer than two domains; with two or
            // more, the first sorted domain becomes the only primary target and the second the
            // only secondary target, each with an empty first argument.
            if (defaultTargetsPending) {
                defaultTargetsPending = false;
                if (sortedDomains.size() > 1) {
                    TargetDomain first = (TargetDomain)sortedDomains.get(
                            0);
                    TargetDomain second = (TargetDomain)sortedDomains.get(
                            1);
                    Project project = (Project)MainReport.this.getProject();
                    //pre-select a domain
                    project.allocateTargetUrls(1);
                    project.setTargetUrl("", first.GetDomain(), 0);
                    //pre-select a target
                    project.allocateSecondaryTargetUrls(1);
                    project.setSecondaryTargetUrl("", second.GetDomain(), 0);
                }
            }

            Integer domainID;
            final Vector entries = new Vector();

            for (Iterator i = sortedDomains.iterator(); i.hasNext();) {
                TargetDomain targetDomain = (TargetDomain)i.next();
                domainID = targetDomain.GetID();

                // A domain without an ID is logged and skipped, so it adds no URL IDs and no tree
                // entry.
                if (domainID == null) {
                    AbstractApplication.log(Level.
                                          INFO,
                                          "Failed to retrieve target domain ID for doamin '"
                                          + targetDomain + "'");
                    continue;
                }

                // Collect all targets for the domain
                allTargetUrlIds.addAll(urlResults.GetURLIDsByDomainID(
                                    domainID));

                // Set to all domain values, including those without an ID, once for each domain
                // that has one; with no such domain, targetDomains stays as it was.
                targetDomains = new Vector(domainResults.GetValues());

                //get Urls for the domain
                Collection urls = urlResults.
                        GetSecondaryKeys(domainID);
                // A domain with no URL collection gets no tree entry, though its URL IDs were
                // already added above.
                Vector urlsList = null;
                if (urls != null) {
                    urlsList = new Vector(urls);
                }
                if (urlsList == null) {
                    continue;
                }

                // URLs are sorted by their natural order before they go into the entry.
                Collections.sort(urlsList);

                TreeEntry entry = new TreeEntry(
                        targetDomain.GetDomain(),
                        urlsList,
                        targetDomain.GetColor()
                );

                entries.add(entry);

            }

            // entries is fully built before the Runnable is queued, so the event thread reads a
            // finished list.
            SwingUtilities.invokeLater(
                    new Runnable() {
                public void run() {

                    //disable tree notifications
                    BacklinksInputPanel.this.setNotificationsEnabled(false);

                    //create tree from scratch
                    BacklinksInputPanel.this.clearTree();
                    // Notifications stay off while the tree is cleared, refilled and set to the
                    // project's targets, so rebuildInput runs once after they are switched back
                    // on.
                    for (int index = 0; index < entries.size(); index++) {
                        TreeEntry entry = (TreeEntry)
                                          entries.get(index);
                        BacklinksInputPanel.this.addEntry(entry);
                    }

                    BacklinksInputPanel.this.initializeTree();

                    //now select the project targets in the tree
                    DomainParser[] targetUrls = null;
                    // Each input selects from its own project list: primary targets or secondary
                    // targets.
                    if (inputKind == PRIMARY_KIND) {
                        targetUrls = ((Project)MainReport.this.getProject()).getTargetUrls();
                    } else {
                        targetUrls = ((Project)MainReport.this.getProject()).getSecondaryTargetUrls();
                    }
                    if (BacklinksInputPanel.this.canSelectTargets(targetUrls)) {
                        BacklinksInputPanel.this.selectTargets(targetUrls);

                    }

                    //enable the tree notifications
                    BacklinksInputPanel.this.setNotificationsEnabled(true);

                    BacklinksInputPanel.this.rebuildInput();

                    // Only the secondary input's load hides the inactive views.
                    if (inputKind == SECONDARY_KIND) {
                        viewManager.hideInactiveViews();
                    }

                }
            });

        }

    }


}
