/*
 * Shows the live status of a data-gathering update run: one table row per active worker, a summary
 * box with start time, estimated finish, time remaining and percent, and a list of target domains
 * above it. One shared panel instance is reused across projects through forProject. A run begins
 * with startProgress, which installs the gatherer, clears the row ids, swaps in a fresh live table
 * model, stamps the start time through refreshProgress and starts the background refresh. Worker
 * threads then call updateWorker to add or drop threshold ids in pendingIds and record failures,
 * and call updateProgress to recompute the time estimate; label and table updates are posted to
 * the Swing event thread. showCompletion reports totals, and the failed-view methods swap the
 * table over to failedEntries.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ProjectUiController;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.progress.ProgressTabPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * 
 * This table displays in real time the status of the update process.
 * It shows what is happening for each worker.
 * Runs a background refresh task that periodically repaints the worker rows.
 * 
 */
public class ProgressPanel extends ToolPanelBase
{
    /**
     * Returned by getTitle; resolved once from the application resource bundle when the class
     * loads.
     */
    public final static String errorReportTitle = Message.Arg(Application.getResourceBundle(),
            "error_report.title");

    /**
     * The single panel shared by every project; forProject creates it on first use and rebinds it
     * on a project switch.
     */
    private static ProgressPanel instance;

    /**
     * Name of the project the shared instance is currently bound to; forProject compares it with
     * the requested project to detect a switch.
     */
    private String projectId;

    /**
     * Holds the start, stop, remaining and percent labels; shown by the first refreshProgress of a
     * run and hidden again by resetProgress.
     */
    private JPanel infoPanel;

    /**
     * Static, so each constructor call replaces it; startRefreshTask and stopRefreshTask both act
     * on whichever task was created last.
     */
    private static UpdateRefreshTask refreshTask;

    // *** Translated texts ***

    private static final String startedText = Message.Arg(Application.getResourceBundle(),
            "progress.report.started")
            + " ";

    /**
     * Live model: each row is one entry of pendingIds, resolved to a worker through the gatherer
     * on every read, so rows appear and vanish as updateWorker edits the vector.
     */
    class ProgressTableModel extends AbstractTableModel
    {
        /**
         * Resource bundle keys, turned into header text by getColumnName; their order matches the
         * cases 0 to 3 in getValueAt.
         */
        private String[] kColumnName =
        { "index", "engine", "cr.url", "status" };

        /**
         * These classes select the shared CellRenderer, which the constructor registers for
         * Integer and String.
         */
        private Class[] kColumnClass =
        { Integer.class, String.class, String.class, String.class };

        @Override
        public int getColumnCount() {
            return kColumnName.length;
        }

        @Override
        public int getRowCount() {
            // pendingIds is created lazily by the first updateWorker call, so the table stays
            // empty until then.
            if (pendingIds == null)
                return 0;

            return pendingIds.size();
        }

        @Override
        public Class getColumnClass(int col) {
            return kColumnClass[col];
        }

        /**
         * Returns null before a gatherer is installed, before pendingIds exists, or when the row
         * lies past the vector's current size, which can shrink between getRowCount and this call
         * when workers report from other threads.
         */
        @Override
        public Object getValueAt(int row, int col) {
            if (gatherer == null)
                return null;
            if (pendingIds == null)
                return null;
            if (row >= pendingIds.size())
                return null;

            Integer lastId = null;
            // The read is wrapped so that an index or cast exception from a concurrent removal
            // just leaves lastId null.
            try
            {
                lastId = (Integer) pendingIds.get(row);
            } catch (Exception e)
            {
                /* do nothing */
            }

            // When the id could not be read the whole model is reported as changed, so the table
            // asks for the row count again.
            if (lastId == null)
            {
                ((AbstractTableModel) table.getModel()).fireTableDataChanged();
                return null;
            }

            // Workers are looked up by their stored threshold value; when the gatherer no longer
            // knows one, its id is dropped from pendingIds and a repaint follows, so the row
            // disappears on the next paint.
            DataGatherer2 w = gatherer.getWorker(lastId);
            if (w == null)
            {
                pendingIds.remove(lastId);
                table.repaint();
                return null;
            }

            switch (col)
            {
            case 0:
                // Row numbers are shown starting at 1.
                return row + 1; // started from 0

            case 1:
                // with a label show the engine name, otherwise what the
                // worker is doing
                if (w.getLabel() == null || w.getLabel().length() == 0)
                {
                    // An unlabelled finished worker shows the rank-gathering text, followed by " -
                    // host:port" when an enabled proxy is set; a proxy on host h and port 8080
                    // gives "<text> - h:8080".
                    if (w.isFinished())
                    {
                        ProxySettings proxy = w.getProxy();
                        String proxyHost = "";
                        if (proxy != null && proxy.isEnabled())
                            proxyHost = " - " + proxy.getHost() + ":"
                                    + proxy.getPort();

                        return Message.Arg(AbstractApplication.getResourceBundle(), "getting.ranks")
                                + proxyHost;
                    }
                    else
                        return Message.Arg(AbstractApplication.getResourceBundle(),
                                "update.check.links");
                }
                else
                {
                    // A labelled worker shows the engine's display name, and the suffix after " -
                    // " is chosen by isComplete.
                    String name = w.getSearchEngine().GetDisplayName(
                            w.getLabel());
                    if (w.isComplete())
                        return name
                                + " - "
                                + Message.Arg(AbstractApplication.getResourceBundle(), "retr.idx");
                    else
                        return name
                                + " - "
                                + Message.Arg(AbstractApplication.getResourceBundle(), "retr.ref");
                }

            case 2:
                // The URL column shows the parser's site filter.
                return w.getParser().getSiteFilter();

            case 3:
                // Status text is rebuilt on every paint, so it always reflects the worker's latest
                // counters.
                return buildReportText(w);
            }
            return null;
        }

        @Override
        public String getColumnName(int column) {
            // Header text is localized through the panel's bundle.
            return Message.Arg(bundle, kColumnName[column]);
        }

    }

    /**
     * Snapshot model over failedEntries: rows do not look up workers, so they stay visible after
     * the gatherer has dropped the worker.
     */
    class FailedWorkersTableModel extends AbstractTableModel
    {
        private String[] kColumnName =
        { "index", "engine", "cr.url", "status" };

        private Class[] kColumnClass =
        { Integer.class, String.class, String.class, String.class };

        @Override
        public int getColumnCount() {
            return kColumnName.length;
        }

        @Override
        public int getRowCount() {
            if (failedEntries == null)
                return 0;

            return failedEntries.size();
        }

        @Override
        public Class getColumnClass(int col) {
            return kColumnClass[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            // No bounds check here; the model relies on the table asking only for rows below
            // getRowCount.
            FailedEntry fEntry = (FailedEntry) failedEntries.get(row);

            switch (col)
            {
            case 0:
                return row + 1; // started from 0

            case 1:

                // Entries recorded outside retry mode carry a null engine from updateWorker, so
                // they show the link-check text.
                if (fEntry.engine == null || fEntry.engine.length() == 0)

                    return Message.Arg(AbstractApplication.getResourceBundle(),
                            "update.check.links");
                else
                {
                    // retry holds the worker's isComplete value, which picks the same suffix as
                    // the live model does.
                    if (fEntry.retry)
                        return fEntry.engine
                                + " - "
                                + Message.Arg(AbstractApplication.getResourceBundle(),
                                        "retr.idx");
                    else
                        return fEntry.engine
                                + " - "
                                + Message.Arg(AbstractApplication.getResourceBundle(),
                                        "retr.ref");
                }
            case 2:
                return fEntry.url;

            case 3:
                return fEntry.status;
            }
            return null;
        }

        @Override
        public String getColumnName(int column) {
            return Message.Arg(bundle, kColumnName[column]);
        }

    }

    /**
     * Draws header cells centered, in the header's own colors, with the look-and-feel header
     * border and no icon.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // The super call runs first so that the label state it sets is then overridden below.
            Component cell = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            // set font and colors based on JTableHeader
            JTableHeader header = table.getTableHeader();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setIcon(null);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return cell;
        }
    }

    /**
     * One instance serves both the Integer and String columns of both table models.
     */
    class CellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component cell = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            // Unselected rows take a background that ReportRenderer chooses from the row index.
            if (!isSelected)
            {
                setBackground(ReportRenderer.getRowBackground(row, table));
            }

            // The index column is centered; every other column is left-aligned.
            if (value instanceof Integer && column == 0)
                super.setHorizontalAlignment(SwingConstants.CENTER);
            else
                super.setHorizontalAlignment(SwingConstants.LEFT);

            // valid for cell not selected

            if (isSelected)
            {
                // Selected cells take the outer table's selection foreground and keep the
                // background set by the super call.
                setForeground(ProgressPanel.this.table.getSelectionForeground());
                return cell;
            }

            // Every row of the failed view is drawn in red.
            if (table.getModel() instanceof FailedWorkersTableModel)
            {
                setForeground(Color.red);
            }
            else
            {
                // Live rows resolve their worker again the same way the model does; when the
                // vector is missing or too short, or the worker is gone, no component is returned.
                if (pendingIds == null)
                {
                    return null;
                }
                if (row >= pendingIds.size())
                {
                    return null;
                }

                DataGatherer2 w = null;
                try
                {
                    Integer lastId = (Integer) pendingIds.get(row);
                    w = gatherer.getWorker(lastId);
                } catch (Exception e)
                {
                    return null;
                }

                if (w == null)
                {
                    return null;
                }

                // Rows whose worker still resolves are drawn in black.
                setForeground(Color.black);
            }

            return cell;
        }
    }

    /**
     * Shows the project's target domains, sorted, in a list above the progress area; as a
     * DelegatingDatabase it can be queued with addActions so that the refresh pipeline calls
     * refresh.
     */
    class InputPanel extends DelegatingDatabase
    {
        private TargetDomainResultSet target;
        private JPanel panel = new JPanel(new BorderLayout());
        /**
         * Replaced by a new vector on every refresh instead of being changed in place, so the list
         * always receives a fully built vector.
         */
        private Vector values = new Vector();
        private JList list;
        /**
         * Set on the event thread once data has been pushed to the list; refreshPending uses it to
         * force the first load.
         */
        private boolean loaded;

        public InputPanel() {
            list = new JList(values);

            panel.add(new CustomScrollPane(list), BorderLayout.CENTER);

            // The header panel comes from the project, called with all three arguments null.
            JPanel subpanel = ((Project) ProgressPanel.this.getProject()).createTargetDomainsHeaderPanel(
                    null, null, null);

            panel.add(subpanel, BorderLayout.NORTH);
        }

        public JPanel getPanel() {
            return panel;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getDescription() {
            return "Progress InputPanel";
        }

        @Override
        public AbstractResultSet getResultSet() {
            return null;
        }

        /**
         * Reads the target domains from storage, copies them into a new vector, sorts them by the
         * TargetsSortType setting (default 0), then pushes them to the list on the event thread.
         * The runnable reads the values field, so if a later refresh replaces it first, the newer
         * vector is shown.
         */
        @Override
        public void refresh() {
            target = ((Project) ProgressPanel.this.getProject()).getStorage().refreshTargetDomains(this);
            values = new Vector();
            values.addAll(target.GetValues());

            Collections.sort(values, new DomainComparator(ProgressPanel.this.getProject().getProjectSettings()
                    .getInt("TargetsSortType", 0)));

            // draw
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() {
                    if (!loaded)
                        loaded = true;

                    list.setListData(values);
                    list.repaint();
                }
            });
        }

        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public JulianDay getEndDay() {
            return null;
        }

        @Override
        public JulianDay getStartDay() {
            return null;
        }

        @Override
        public int getCount() {
            return -1;
        }

        @Override
        public int getStatus() {
            return 1;
        }

        @Override
        public void reset() {
        }

        private static final String panelName = "Progress InputPanel";
    }

    /**
     * Key under which getSettings stores the selected progress tab and applySettings reads it
     * back.
     */
    public static final String tabIndexKey = "progress tab index";

    /**
     * For the same project name the instance is returned untouched; for a different name the
     * instance is kept but resetProgress hides the info box and clears failures before projectId
     * is updated. Objects.equals also copes with null names.
     */
    public static ProgressPanel forProject(Project project)
    {
        if (instance == null)
            instance = new ProgressPanel(project);
        else if (!java.util.Objects.equals(instance.projectId, project.getProjectName()))
        {
            // brand new project
            instance.resetProgress();
            instance.projectId = project.getProjectName();
        }
        return instance;
    }

    /**
     * Field initializers run right after the super constructor call and before the constructor
     * body, so InputPanel can already call getProject() here.
     */
    private InputPanel inputPanel = new InputPanel();

    private JPanel splitPanel;
    private JSplitPane splitPane;
    private JPanel mainPanel;
    private JTable table;
    private JScrollPane scrollPane;
    /**
     * Passed into the report messages; a value above zero selects the "received" and "receiving"
     * keys, otherwise their "1" variants.
     */
    private int workerCount;

    // actual display
    private JLabel startLabel, timeRemainingLabel, stopLabel, percentLabel;

    /**
     * Recreated by startProgress for each run; addFailedEntry keeps it free of entries with the
     * same engine and URL.
     */
    private Vector failedEntries;

    private ResourceBundle bundle = Application.getResourceBundle();
    private Date startTime;
    /**
     * Start of a batch that can span several incremental runs; showCompletion measures the total
     * time from it.
     */
    private Date batchStartTime;
    /**
     * Pause time added up by markResume and subtracted from elapsed time in refreshProgress.
     */
    private long pausedMillis = 0;
    private DataGatherer gatherer;

    private boolean retryMode;

    private boolean completed;
    private DatabaseChangeInfo eventFilter;
    private Date pauseStart;
    /**
     * Threshold values of the workers currently shown; their order is the row order of the live
     * table.
     */
    private Vector pendingIds;
    private ContextHelpSet contextHelp;
    private static ProgressTabPanel progressTab;

    /**
     * In-memory widths for the four columns, filled by loadLayout or saveColumnWidths and applied
     * by restoreColumnWidths.
     */
    private int[] columnWidths = new int[4];
    private final String failMessage = Message.Arg(bundle, "progress.report.fail");
    private final String receivedMessage = Message.Arg(bundle, "progress.report.received2");
    private final String notAvailableMessage = Message.Arg(bundle, "progress.report.notavailable");
    private final String waitingMessage = Message.Arg(bundle, "progress.report.waiting");
    private final String sleepingMessage = Message.Arg(bundle, "progress.report.sleeping");
    private final String parseFailedMessage = Message.Arg(bundle, "progress.report.failedtoparse");
    /**
     * Joined with the layout step and a column index to form a settings key, e.g.
     * "ProgressPanel.ColumnWithStep1" + "0" for the first column.
     */
    private final String columnWidthKeyPrefix = "ProgressPanel.ColumnWith";
    private final String layoutStep = "Step1";

    /**
     * Builds the layout: the progress tabs sit on top and the worker table at the bottom of a
     * vertical split, with the hidden info box in the row below the split.
     */
    private ProgressPanel(Project project)
    {
        super(project, 13);

        projectId = project.getProjectName();

        // main panel
        mainPanel = new JPanel(new GridBagLayout());

        table = new JTable();
        table.setShowGrid(false);
        // No grid lines, but one pixel of vertical spacing between rows.
        table.setIntercellSpacing(new Dimension(0, 1));
        // Renderers are registered by class, matching the classes that both models report.
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        CellRenderer cellRenderer = new CellRenderer();
        table.setDefaultRenderer(Integer.class, cellRenderer);
        table.setDefaultRenderer(String.class, cellRenderer);
        table.setModel(new ProgressTableModel());
        scrollPane = new CustomScrollPane(table);

        // Constraints for the split area: row 0, spanning two columns, filling both directions and
        // taking all extra space.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;

        // create a panel with the table centered both horizontally and
        // vertically

        splitPanel = new JPanel(new BorderLayout());
        // Continuous layout; a resize weight of 0.5 shares extra height evenly between the two
        // halves.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerLocation(.5);
        splitPane.setBottomComponent(scrollPane);

        // Static, so the static helpers below act on the tab panel of the most recently
        // constructed instance.
        progressTab = new ProgressTabPanel(project);

        splitPane.setTopComponent(progressTab.getComponent());
        splitPane.setDividerLocation(.5);

        splitPanel.add(splitPane, BorderLayout.CENTER);

        mainPanel.add(splitPanel, c);

        infoPanel = new JPanel(new GridBagLayout());
        TitledBorder infoPanelBorder = new TitledBorder(Message.Arg(bundle, "progress.info"));
        infoPanel.setBorder(infoPanelBorder);

        // The info box goes in row 1 with no vertical weight, stretched horizontally and anchored
        // east.
        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 0;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.EAST;

        mainPanel.add(infoPanel, c);

        GridBagConstraints subc = new GridBagConstraints();

        // info
        startLabel = new JLabel();
        stopLabel = new JLabel();
        // Placeholder text until the first refreshProgress replaces it.
        timeRemainingLabel = new JLabel(Message.Arg(bundle, "progress.report.timeremaining") + " 0.");
        percentLabel = new JLabel();

        // The labels stack in column 0: the first at row 0, and RELATIVE places each next one
        // below the one before.
        subc.gridx = 0;
        subc.gridy = 0;
        infoPanel.add(startLabel, subc);
        subc.gridy = GridBagConstraints.RELATIVE;
        infoPanel.add(stopLabel, subc);
        infoPanel.add(timeRemainingLabel, subc);
        infoPanel.add(percentLabel, subc);
        // Hidden until a run starts.
        infoPanel.setVisible(false);

        // Works on the tab panel assigned just above.
        initProgressTab();

        // Created here but not started; startProgress starts it through startRefreshTask.
        refreshTask = new UpdateRefreshTask();
        ProjectUiController.getInstance().setProgressView(this);
    }

    /**
     * Clears only what is visible between projects; pendingIds, the gatherer and the timing fields
     * are left as they are.
     */
    private void resetProgress()
    {
        if (infoPanel != null)
            infoPanel.setVisible(false);

        if (failedEntries != null)
            failedEntries.clear();
    }

    /**
     * Steps run in this order: install the gatherer, clear the row ids, save the old column
     * widths, swap in a fresh live model, reset failures, choose the batch start, reapply widths,
     * then refreshProgress with init to stamp startTime, then start the refresh task. Neither
     * updateProgress nor showCompletion should run before this, since both read startTime, and
     * updateProgress also uses the gatherer.
     */
    public void startProgress(DataGatherer gatherer, int workerCount,
            boolean retryMode, boolean completed, boolean incr)
    {
        this.gatherer = gatherer;

        if (pendingIds != null)
            pendingIds.clear();

        // The outgoing model's widths are saved to the project settings before restoreColumnWidths
        // applies the in-memory columnWidths. setModel below recreates the columns, so widths must
        // be applied again after it.
        boolean restoreWidths = table.getColumnCount() > 0;

        if (restoreWidths)
            persistColumnWidths(table, layoutStep);

        table.setModel(new ProgressTableModel());

        // Replaced rather than cleared, so a failed view left open keeps no old rows.
        failedEntries = new Vector(); // create in advance
        // A retry or a non-incremental run starts a new batch (refreshProgress then sets
        // batchStartTime to now); an incremental run keeps the previous run's startTime so the
        // final total covers every run of the batch.
        if (retryMode || !incr)
        {
            batchStartTime = null;
            pausedMillis = 0;
        }
        else
            batchStartTime = startTime;

        this.workerCount = workerCount;

        this.retryMode = retryMode;
        this.completed = completed;

        restoreColumnWidths();

        table.repaint();

        // Stamps startTime and shows the info box; later updateProgress calls measure from this
        // point.
        refreshProgress(0, 0, true);

        // Does nothing if the refresh loop is already running.
        startRefreshTask();
    }

    /**
     * Creates the vector on demand; an entry whose engine and URL match an existing one is dropped
     * through FailedEntry.equals, so the first status recorded is kept.
     */
    private void addFailedEntry(FailedEntry entry)
    {
        if (failedEntries == null)
            failedEntries = new Vector();

        if (!failedEntries.contains(entry))
            failedEntries.add(entry);
    }

    public void clearFailedEntries()
    {
        if (failedEntries != null)
            failedEntries.clear();
    }

    /**
     * Synchronized so reports from several worker threads change pendingIds and failedEntries one
     * at a time. A worker already listed is recorded as failed while isRunning, and is removed
     * from the rows only once the gatherer no longer holds it; a listed paused worker is removed.
     * An unlisted worker is added only when it is neither running nor paused. Example: threshold 7
     * reported idle becomes a new row; reported later as running after the gatherer dropped it,
     * row 7 goes and a failed entry is added.
     */
    public synchronized void updateWorker(DataGatherer2 w)
    {
        if (w == null)
            return;

        boolean noStart = false;
        boolean noFinish = false;

        if (retryMode)
        {
            noStart = w.isRunning();
            noFinish = w.isPaused();
        }
        else
        {
            noStart = w.isRunning();
            noFinish = w.isPaused();
        }

        if (pendingIds == null)
            pendingIds = new Vector();

        if (pendingIds.contains(w.getThreshold()))
        {
            if (noStart)
            {
                // if gatherer no longer has the worker move it to the failed
                // vector
                if (!gatherer.containsWorker(w))
                    pendingIds.remove(w.getThreshold());

                // Retry mode stores the worker's label as the engine and the full report text as
                // the status; the other branch stores a null engine and the shorter status text.
                if (retryMode)
                    addFailedEntry(new FailedEntry(w.getLimit(), w.getLabel(),
                            w.getParser().getSiteFilter(),
                            buildReportText(w).toString(), w.isComplete())); // retry
                                                                             // mode
                else
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append(w.getParser().getSiteFilter());
                    sb.append(" - ");
                    sb.append(buildStatusText(w).toString());
                    addFailedEntry(new FailedEntry(w.getLimit(), null,
                            w.getParser().getSiteFilter(), buildStatusText(w)
                                    .toString(), w.isComplete())); // not
                                                                   // retry
                                                                   // mode
                }
            }
            else if (noFinish)
            {
                pendingIds.remove(w.getThreshold());
            }
        }
        else if (!noFinish && !noStart)
            pendingIds.add(w.getThreshold());

        // Runs directly on the event thread, otherwise posts the revalidate and repaint there.
        if (EventQueue.isDispatchThread())
        {
            table.revalidate();
            table.repaint();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() {
                    table.revalidate();
                    table.repaint();
                }
            });
        }
    }

    /**
     * The first matching state wins, checked in order: dirty, running, paused, then
     * finished-and-not-canceled against everything else.
     */
    private StringBuffer buildStatusText(DataGatherer2 w)
    {
        StringBuffer sbuff = new StringBuffer();

        if (w.isDirty())
        {
            sbuff.append(waitingMessage);
            return sbuff;
        }

        if (w.isRunning())
        {
            sbuff.append(failMessage);
            return sbuff;
        }

        if (w.isPaused())
        {
            sbuff.append(Message.Arg(bundle, "progress.report.received2"));
            return sbuff;
        }

        if (w.isFinished() && !w.isCanceled())
            sbuff.append(Message.Arg(bundle, "update.working"));
        else
            sbuff.append(Message.Arg(bundle, "progress.report.receiving2"));

        return sbuff;
    }

    /**
     * Message arguments are the document count, the worker count and the worker's percent, all as
     * strings; the dirty state wins over every other check.
     */
    private StringBuffer buildReportText(DataGatherer2 w)
    {
        StringBuffer sbReport = new StringBuffer();
        String message = null;

        int percentFromWorker = w.computeProgressPercent();
        int docsCount = w.getProgressCount();

        Object[] MessageArguments =
        { Integer.toString(docsCount), Integer.toString(workerCount),
                Integer.toString(percentFromWorker) };

        if (w.isDirty())
        {
            sbReport.append(waitingMessage);
            return sbReport;
        }

        // An aborted worker that has not finished shows its received count followed by the
        // sleeping text.
        if (w.isAborted() && !w.isFinished())
        {

            if (workerCount > 0)
                message = Message.Arg(bundle, "progress.report.received",
                        MessageArguments);
            else
                message = Message.Arg(bundle, "progress.report.received1",
                        MessageArguments);

            sbReport.append(message);
            sbReport.append(" - ");
            sbReport.append(sleepingMessage);
        }
        else
        {
            // A running worker shows only the fail text.
            if (w.isRunning())
            {
                sbReport.append(failMessage);
                return sbReport;
            }

            appendReport(sbReport, percentFromWorker, MessageArguments);
        }

        return sbReport;
    }

    /**
     * Negative percents are status codes: -3 reports received with the percent argument forced to
     * "100" plus the not-available text, -5 the working text, -4 the parse-failure text, and -2
     * the received text. 100 reports received, and every other value, -1 included, reports
     * receiving. Case -3 writes into the caller's argument array.
     */
    private void appendReport(StringBuffer sbReport, int percent,
            Object[] MessageArguments)
    {
        String message = null;

        switch (percent)
        {
        case -3: // not available, but finished
            MessageArguments[2] = "100";
            if (workerCount > 0)
                message = Message.Arg(bundle, "progress.report.received",
                        MessageArguments);
            else
                message = Message.Arg(bundle, "progress.report.received1",
                        MessageArguments);

            sbReport.append(message);
            sbReport.append(" - ");
            sbReport.append(notAvailableMessage);
            break;

        case 100: // 100%
            if (workerCount > 0)
                message = Message.Arg(bundle, "progress.report.received",
                        MessageArguments);
            else
                message = Message.Arg(bundle, "progress.report.received1",
                        MessageArguments);

            sbReport.append(message);
            break;

        case -5:
            sbReport.append(Message.Arg(bundle, "update.working"));
            break;

        case -4:
            sbReport.append(parseFailedMessage);
            break;

        case -2:
            sbReport.append(receivedMessage);
            break;

        default:

            if (workerCount > 0)
                message = Message.Arg(bundle, "progress.report.receiving",
                        MessageArguments);
            else
                message = Message.Arg(bundle, "progress.report.receiving1",
                        MessageArguments);

            sbReport.append(message);
        }
    }

    /**
     * Used during a run; unlike startProgress it does not restart the clock.
     */
    public void updateProgress(final double actualPercent,
            final int currentStep)
    {
        refreshProgress(actualPercent, currentStep, false);
    }

    /**
     * With initProgress it restarts startTime and the pause total, sets batchStartTime only when
     * it is still null, and shows the start label; it then estimates the finish from the elapsed
     * time and posts all label text to the event thread.
     */
    public void refreshProgress(final double actualPercent,
            final int currentStep, boolean initProgress)
    {

        if (initProgress == true)
        {
            startTime = new Date();
            pausedMillis = 0;

            if (batchStartTime == null)
                batchStartTime = startTime;

            // Formatted here as a final string so the runnable below can use it.
            final String startedTextM = DateFormat.getTimeInstance().format(
                    batchStartTime);

            // initial settings
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() {
                    if (!infoPanel.isVisible())
                        infoPanel.setVisible(true);

                    startLabel.setText(startedText + startedTextM);

                }

            });

        }

        Date now = new Date();
        // Elapsed time is wall time since this run's start minus time spent paused, so pauses do
        // not inflate the estimate. pausedMillis is reset together with startTime.
        long diff = now.getTime() - startTime.getTime() - pausedMillis;
        long remainingMillis = 1000 * gatherer.getTotalSteps(); // estimation if
                                                                // no info yet,
                                                                // one second
                                                                // per
                                                                // iteration

        if (actualPercent != 0)
        {
            // guess
            remainingMillis = (long) ((100 - actualPercent) * (diff / actualPercent));
        }

        // Estimated finish is now plus remainingMillis; e.g. at 25 percent after 60000 ms,
        // remainingMillis = 75 * (60000 / 25) = 180000, three minutes from now. At 0 percent the
        // estimate stays at one second per total step.
        final Date remaining = new Date(now.getTime() + remainingMillis);
        final String stopAt = DateFormat.getTimeInstance().format(remaining);

        // Measured against a second clock reading, so it is remainingMillis less the few
        // milliseconds between the two reads; it is negative when the estimate is, e.g. for a
        // percent above 100.
        final Date timeRemaining = new Date();
        long timeRemainingMillis = remaining.getTime() - timeRemaining.getTime();

        // reinterpret percent
        final String percent = Message.Arg(bundle, "progress.report.percent",
                Integer.toString((int) actualPercent),
                Integer.toString(currentStep),
                Integer.toString(gatherer.getTotalSteps()));

        StringBuffer timeRemainingString;

        // A negative remainder shows the "unknown" text instead of a duration.
        if (timeRemainingMillis < 0)
            timeRemainingString = new StringBuffer(Message.Arg(Application.getResourceBundle(),
                    "rem.ukn"));
        else
            timeRemainingString = formatDuration(timeRemainingMillis);

        // Truncated for the project, e.g. 42.9 becomes 42.
        final int percentInt = (int) actualPercent;

        final StringBuffer finalTime = timeRemainingString;

        // now display results
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run() {
                // update values for display

                // guess when will finish
                StringBuffer sb = new StringBuffer();
                // The stop label reads "<text>: <finish time>".
                sb.append(Message.Arg(bundle, "progress.report.stop") + ":");
                sb.append(" ");
                sb.append(stopAt);
                stopLabel.setText(sb.toString());

                sb = new StringBuffer();
                sb.append(Message.Arg(bundle, "progress.report.timeremaining"));
                sb.append(" ");
                sb.append(finalTime);
                timeRemainingLabel.setText(sb.toString());
                percentLabel.setText(percent);

                // The project's overall percent is updated on the event thread as well.
                table.repaint();

                ((Project) getProject()).updateProgressPercent(percentInt);
            }
        });
    }

    /**
     * @param pagesDownloaded
     *            - the number of pages processed
     */
    public void showCompletion(final int pagesDownloaded)
    {
        // Returns when no run has started; the total is measured from batchStartTime and, unlike
        // the estimate, includes paused time.
        if (startTime == null)
        { return; }

        Date now = new Date();
        final long diff = now.getTime() - batchStartTime.getTime();

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run() {
                startLabel.setText(Message.Arg(bundle,
                        "progress.report.updatecomplete"));

                StringBuffer sb = new StringBuffer(Message.Arg(bundle, "progress.report.totaltime"));
                sb.append(" ");
                sb.append(formatDuration(diff));
                stopLabel.setText(sb.toString());

                sb = new StringBuffer(Message.Arg(bundle,
                        "progress.report.pages"));
                sb.append(" ");
                sb.append(Integer.toString(pagesDownloaded));
                timeRemainingLabel.setText(sb.toString());

                percentLabel.setText("");
                table.repaint();
            }
        });
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and pads each field to two digits; hours
     * have no upper limit. E.g. 3723000 ms gives 1 h, 2 min, 3 s, shown as "01:02:03".
     */
    private StringBuffer formatDuration(long millis)
    {
        long hours = millis / (60 * 60 * 1000);
        millis = millis % (60 * 60 * 1000);

        long minutes = millis / (60 * 1000);
        millis = millis % (60 * 1000);

        long seconds = millis / 1000;

        StringBuffer remainingTime = new StringBuffer();

        if (hours == 0)
            remainingTime.append("00");
        else if (hours < 10)
        {
            remainingTime.append("0");
            remainingTime.append(hours);
        }
        else
            remainingTime.append(hours);

        if (minutes == 0)
            remainingTime.append(":00");
        else if (minutes < 10)
        {
            remainingTime.append(":0");
            remainingTime.append(minutes);
        }
        else
        {
            remainingTime.append(":");
            remainingTime.append(minutes);
        }

        if (seconds == 0)
            remainingTime.append(":00");
        else if (seconds < 10)
        {
            remainingTime.append(":0");
            remainingTime.append(seconds);
        }
        else
        {
            remainingTime.append(":");
            remainingTime.append(seconds);
        }

        return remainingTime;
    }

    /**
     * Pairs with markResume: pause first, then resume, so the span between them is added to
     * pausedMillis.
     */
    public void markPause()
    {
        pauseStart = new Date();
    }

    public void markResume()
    {
        Date now = new Date();
        pausedMillis += now.getTime() - pauseStart.getTime();
    }

    /**
     * When called without a caller it uses the collected eventFilter; the input panel is queued on
     * a full refresh or a target change, and the queue is handed to addActions.
     */
    @Override
    public void onDataChanged(DataListener caller)
    {
        Vector states = new RefreshVector();
        boolean updatedInput = false;

        if (caller == null)
            caller = eventFilter;

        if (caller != null)
        {
            updatedInput = caller
                    .hasFlag(DatabaseChangeInfo.FULL_REFRESH);

            if (updatedInput)
                states.add(inputPanel);
        }

        if (!updatedInput && caller != null)
        {
            if (caller.hasFlag(DatabaseChangeInfo.TARGETS_CHANGED))
                states.add(inputPanel);
        }

        addActions(states);
    }

    /**
     * Adds each change to the pending filter; the first change, or any full refresh, replaces the
     * filter with a new one holding only that change's flags.
     */
    @Override
    public void collectChange(DataListener changeInfoHolder)
    {
        if (eventFilter != null
                && !changeInfoHolder
                        .hasFlag(DatabaseChangeInfo.FULL_REFRESH))
            eventFilter.add(changeInfoHolder.getChanges());
        else
            eventFilter = new DatabaseChangeInfo(changeInfoHolder
                    .getChanges());
    }

    /**
     * Applies and then clears the collected filter; the input panel is also queued on its first
     * run even when nothing has changed, so the domain list gets its initial data.
     */
    @Override
    public void refreshPending()
    {
        Vector states = new RefreshVector();
        boolean updatedInput = false;

        if (eventFilter != null)
        {
            updatedInput = eventFilter
                    .hasFlag(DatabaseChangeInfo.FULL_REFRESH);

            if (updatedInput)
                states.add(inputPanel);
        }

        if (!updatedInput)
        {
            if (!inputPanel.isLoaded())
                states.add(inputPanel);
            else if (eventFilter != null
                    && eventFilter
                            .hasFlag(DatabaseChangeInfo.TARGETS_CHANGED))
                states.add(inputPanel);
        }

        if (eventFilter != null)
        {
            // Cleared so the next collectChange starts a fresh filter.
            eventFilter = null;
        }

        addActions(states);
    }

    @Override
    public String getTitle() {
        return errorReportTitle;
    }

    /**
     * Records preferred widths, and only while the table is visible; columnWidths holds four
     * slots, matching both models.
     */
    public void saveColumnWidths()
    {
        if (table == null)
            return;

        if (table.isVisible())
        {
            for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
            {
                columnWidths[i] = table.getColumnModel().getColumn(i)
                        .getPreferredWidth();
            }
        }
    }

    /**
     * Applies the stored widths as preferred widths; it must follow any setModel, since a new
     * model recreates the columns.
     */
    public void restoreColumnWidths()
    {
        if (table == null)
            return;

        for (int i = 0; i < table.getColumnCount(); i++)
        {
            table.getColumnModel().getColumn(i)
                    .setPreferredWidth(columnWidths[i]);
        }
    }

    /**
     * With restoreOnly set, a missing setting defaults to 20 for the index column and 300 for
     * every other column.
     */
    @Override
    public void loadLayout()
    {
        loadColumnWidths(columnWidths, 4, layoutStep, true);
    }

    /**
     * Reads each width from the project settings under prefix + layout + index; when restoreOnly
     * is false the defaults become 20, 600, 200 and 300 for columns 0 to 3.
     */
    private void loadColumnWidths(int colWidths[], int colCount, String layout,
            boolean restoreOnly)
    {

        String key = columnWidthKeyPrefix + layout;
        for (int i = 0; i < colCount; ++i)
        {
            int width = 300; // default
            if (i == 0)
                width = 20;
            if (!restoreOnly)
            {
                if (i == 1)
                    width = 600;
                if (i == 2)
                    width = 200;
            }
            colWidths[i] = getProject().getProjectSettings()
                    .getInt(key + i, width);

        }
    }

    /**
     * Writes the current widths into the project settings under the same keys loadLayout reads.
     */
    @Override
    public void saveLayout()
    {
        persistColumnWidths(table, layoutStep);
    }

    /**
     * Stores actual widths (getWidth), whereas saveColumnWidths keeps preferred widths in memory;
     * does nothing for a table with no columns.
     */
    private void persistColumnWidths(JTable lTable, String layout)
    {
        if (lTable.getColumnCount() <= 0)
        { return; }

        String key = columnWidthKeyPrefix + layout;

        ProjectSettings2 psn = ((Project) getProject()).getProjectSettings();
        for (int i = 0; i < lTable.getColumnModel().getColumnCount(); i++)
        {
            psn.setInt(key + i, lTable.getColumnModel().getColumn(i)
                    .getWidth());
        }
    }

    @Override
    public void setScale(double scale)
    {
    }

    @Override
    public void updateContent()
    {
        onDataChanged(new DatabaseChangeInfo(DatabaseChangeInfo.FULL_REFRESH));
    }

    @Override
    protected JPanel createLeftPanel()
    {
        return null;
    }

    @Override
    protected JPanel createRightPanel()
    {
        return null;
    }

    /**
     * The top area is the target domain list.
     */
    @Override
    protected JPanel createTopPanel()
    {
        return inputPanel.getPanel();
    }

    @Override
    protected JComponent createCenterComponent()
    {
        return null;
    }

    /**
     * Goes through forProject, which for an unchanged project name returns this shared instance,
     * so its main panel becomes the center of the project panel.
     */
    @Override
    protected JPanel createBottomPanel()
    {
        ProgressPanel progressPanel = ProgressPanel
                .forProject((Project) getProject());
        return progressPanel.mainPanel; // set main panel as central in the
        // ProjectPanel
    }

    /**
     * Compares character by character and returns the first difference, else the length
     * difference; "abc" against "abd" gives 'c' - 'd' = -1, and "ab" against "abc" gives -1.
     */
    public int compareBuffers(StringBuffer current, StringBuffer other)
    {
        int min = Math.min(current.length(), other.length());
        char c1;
        char c2;
        for (int i = 0; i < min; i++)
        {
            c1 = current.charAt(i);
            c2 = other.charAt(i);
            if (c1 != c2)
            {
                return c1 - c2;
            }
        }

        return current.length() - other.length();
    }

    /**
     * Switches to the failed view only while the run is not marked completed; widths are saved
     * first and reapplied after the model swap rebuilds the columns.
     */
    public void refreshFailedView()
    {
        saveColumnWidths();

        if (!completed)
        {
            table.setModel(new FailedWorkersTableModel());
            table.revalidate();
        }

        restoreColumnWidths();
    }

    /**
     * Unlike refreshFailedView it switches regardless of the completed flag.
     */
    public void switchToFailedView()
    {
        saveColumnWidths();

        table.setModel(new FailedWorkersTableModel());
        table.revalidate();

        restoreColumnWidths();
    }

    /**
     * Same as refreshFailedView except that the current widths are not saved first.
     */
    public void showFailedView()
    {
        if (!completed)
        {
            table.setModel(new FailedWorkersTableModel());
            table.revalidate();
        }

        restoreColumnWidths();
    }

    @Override
    public void clearState()
    {
        clearFailedEntries();
    }

    /**
     * Built once and cached: ten entries with ids "updatetab0" to "updatetab9".
     */
    @Override
    public ContextHelpSet createContextHelp()
    {
        if (contextHelp == null)
        {
            contextHelp = new ContextHelpSet();
            for (int i = 0; i < 10; i++)
            {
                contextHelp
                        .add(ContextHelpFactory
                                .create("updatetab" + i, null));
            }
        }

        return contextHelp;
    }

    @Override
    public Icon getIcon()
    {
        return IconSet.PROGRESS;
    }

    /**
     * One row of the failed view; identity comes only from engine and URL joined by a tab, so
     * status and retry play no part in duplicate checks.
     */
    class FailedEntry
    {
        private String engine;

        private String url;

        private String status;

        /**
         * Holds the last constructor argument, which updateWorker fills from the worker's
         * isComplete.
         */
        public boolean retry;

        public FailedEntry(Integer row, String engine, String url,
                String status, boolean incomplete)
        {
            super();
            this.engine = engine;
            this.url = url;
            this.status = status;
            this.retry = incomplete;
        }

        @Override
        public int hashCode()
        {
            return (engine + "\t" + url).hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            return hashCode() == obj.hashCode();
        }
    }

    // opens the value of the second column on double click
    class DoubleClickCopyListener extends MouseAdapter
    {

        /**
         * Ignores single clicks and clicks with no selected row; otherwise it opens the text in
         * column 1 of the selected row through UrlOpener.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() < 2)
            {
                return;
            }

            JTable targetTable = (JTable) e.getSource();
            TableModel tableModel = targetTable.getModel();
            int row = targetTable.getSelectedRow();
            if (row < 0)
                return;

            String url = (String) tableModel.getValueAt(row, 1);

            new UrlOpener(Application.getResourceBundle()).openUrl(url);

        }

    }

    /**
     * Relies on the refresh task the constructor created; the running flag keeps a second loop
     * from starting.
     */
    public void startRefreshTask()
    {
        if (!refreshTask.running)
            refreshTask.startTask();
    }

    /**
     * Does nothing until a panel has been constructed and has assigned progressTab.
     */
    public static void clearProgressTab()
    {
        if (progressTab == null)
            return;
        progressTab.clear();
    }

    /**
     * Like clearProgressTab, a no-op before any panel exists.
     */
    public static void initProgressTab()
    {
        if (progressTab == null)
            return;
        progressTab.init();
    }

    /**
     * Only clears the flag; the background loop exits once its current sleep ends.
     */
    public static void stopRefreshTask()
    {
        if (refreshTask != null)
            refreshTask.stopTask();
    }

    /**
     * Stores the selected progress tab index as a string under tabIndexKey.
     */
    @Override
    public Hashtable getSettings()
    {
        Hashtable hash = new Hashtable();

        hash.put(tabIndexKey, Integer.toString(progressTab.getSelectedTabIndex()));
        return hash;
    }

    /**
     * Expects a string under tabIndexKey, as getSettings writes it, and parses it back to an
     * index.
     */
    @Override
    public void applySettings(Hashtable settings)
    {
        progressTab.setSelectedTabIndex(Integer.parseInt((String) settings.get(tabIndexKey)));
    }

    /**
     * Periodically schedules a refresh of the progress tabs while running.
     */
    class UpdateRefreshTask extends DelegatingDatabase
    {
        /**
         * Volatile so the background thread sees stopTask's write without further locking.
         */
        public volatile boolean running = false;

        /**
         * Each call starts a new BackgroundTask thread that loops until running is cleared;
         * startRefreshTask checks the flag so that only one loop runs.
         */
        public void startTask()
        {
            running = true;

            new BackgroundTask()
            {
                @Override
                public void run()
                {
                    while (running)
                    {
                        // A refresh is scheduled only while the panel is visible; passing this
                        // task makes the refresh pipeline call refresh below.
                        if (ProgressPanel.this.isPanelVisible())
                            ProgressPanel.this.scheduleRefresh(UpdateRefreshTask.this);

                        try
                        {
                            // The interval is read again on every pass; an interrupt only ends the
                            // sleep early, and the loop then checks running again.
                            Thread.sleep(ProjectActions.getRefreshInterval());
                        } catch (InterruptedException e)
                        {
                            ;
                        }
                    }
                }
            }.start();
        }

        @Override
        public boolean isEditable()
        {
            return false;
        }

        @Override
        public boolean isReadOnly()
        {
            return true;
        }

        public void stopTask()
        {
            running = false;
        }

        @Override
        public JulianDay getEndDay()
        {
            return null;
        }

        @Override
        public JulianDay getStartDay()
        {
            return null;
        }

        @Override
        public int getCount()
        {
            return 0;
        }

        @Override
        public String getDescription()
        {
            return "UpdateRefreshTask";
        }

        @Override
        public String getName()
        {
            return null;
        }

        @Override
        public AbstractResultSet getResultSet()
        {
            return null;
        }

        @Override
        public int getStatus()
        {
            return 0;
        }

        @Override
        public void refresh()
        {
            // Hands the refresh to the shared progress tabs, passing this task as the caller.
            progressTab.refresh(this);
        }

        @Override
        public void reset()
        {
        }
    }
}
