/*
 * An abstract Swing panel that shows backlink results and keeps a sort model and two flags that
 * subclasses check before they reload their data. Its tabbed details area holds the inherited
 * details panel, a referrer summary, a pair of category and rank pie charts, and URL and domain
 * summary panels, each shown as a table beside a pie chart. It also builds a category menu whose
 * entries act on the selected row on a background task. Subclasses supply the table, the data and
 * the selection, and must set the sort model before any sort method runs.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.table.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.RefreshListener;
import com.evdevel.linkmanager.ui.SimpleSummaryTable;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.AbstractDetailsView;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.util.Message;
import com.evdevel.util.ConnectionState;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * This abstract class brings together the basic detailed panels. Extending
 * from AbstractDetailsView brings in the details view.
 */

public abstract class AbstractBacklinksOutputPanel extends AbstractDetailsView
        implements RefreshListener {
    protected BacklinksView view;

    /**
     * Starts true so that the first consumeDirty call reports a reload; updateSort and setDirty
     * overwrite it.
     */
    protected boolean dirty = true;
    /**
     * Set only by subclasses; updateSort and getSortColumn dereference it without a null check.
     */
    protected ColumnDescriptor sortModel;

    protected MainReport mainReport;

    protected boolean withSummary;

    protected GeneralReferrersDetails referrersDetails;


    protected SummaryCharts summaryCharts;
    protected ProjectSummaryInfo urlSummary;
    protected ProjectSummaryInfo domainSummary;


    protected Vector categories;

    /**
     * Makes consumeDirty report true once, on its first call, even when dirty is false.
     */
    protected boolean firstLoad = true;

    /**
     * Creates the panel with the summary enabled.
     *
     * @param parent the parent of AbstractBacklinksOutputPanel
     * @param view   the backlinks view
     */
    public AbstractBacklinksOutputPanel(ToolPanelBase parent, BacklinksView view) {
        // Delegates with the summary enabled.
        this(parent, view, true);
    }

    public AbstractBacklinksOutputPanel(ToolPanelBase parent, BacklinksView view, boolean withSummary) {
        super(parent);

        // The parent must be a MainReport, or this cast throws ClassCastException during
        // construction.
        this.mainReport = (MainReport) parent;
        this.view = view;

        this.withSummary = withSummary;

        // Both summary panels are built here, before any call to getDetailsPanel, so that
        // getDetailsPanel and setSummaryData always find them.
        summaryCharts = new SummaryCharts();

        urlSummary = new ProjectSummaryInfo(UserInterface.getMessage("prj.urls.summary"));
        domainSummary = new ProjectSummaryInfo(UserInterface.getMessage("prj.domains.summary"));


    }

    private GeneralReferrersDetails getReferrersDetails() {
        return referrersDetails;
    }


    /**
     * Method that returns the JTable objects that corresponds to the panel
     *
     */
    public abstract JTable getTable();

    /**
     * method that is refresh the current view.
     *
     */
    public abstract void refreshView();

    /**
     * Selects the row of the project's selected referrer, if it is displayed.
     *
     */
    public abstract void selectReferrerRow();

    public abstract void updateView();

    /**
     * Compares the sort model with the column and order stored in the project settings and, if
     * either differs, moves the model to the stored values. For example, if the model sorts column
     * 1 ascending while connected and no column is stored, the stored default is 2, so dirty
     * becomes true and the model switches to column 2.
     */
    public void updateSort() {
        // see if the sort is different from the stored criteria
        int col = sortModel.getColumn();
        int s_col;

        // The default column depends on the connection state: 2 when connected and 1 otherwise.
        if (ConnectionState.isConnected())
            s_col = view.getMainReport().getProject().getSettings().getInt("MainReport.ColumnSort", 2);
        else
            s_col = view.getMainReport().getProject().getSettings().getInt("MainReport.ColumnSort", 1);
        boolean order = sortModel.isAscending();
        boolean s_order = view.getMainReport().getProject().getSettings().getBoolean("MainReport.ColumnSortOrder", true);

        view.getFilterComponent().GetSelectedCriteria();
        // Replaces the flag rather than combining it with its old value, so afterwards dirty
        // reflects only this sort comparison.
        dirty = col != s_col || order != s_order;


        if (dirty) {
            sortModel.setColumn(s_col);
            sortModel.setAscending(s_order);
        }
    }

    public abstract String getFirstTitle();

    public abstract String getSecondTitle();

    public abstract String getThirdTitle();

    public abstract void selectRow(int index);

    public abstract void sortByColumn(int index);

    public abstract void exportRowsToCsv(File f);

    public abstract void exportFile(File f);

    public void saveToCsv(File f) {
        // Does nothing while no referrer details panel has been set.
        if (referrersDetails != null)
            referrersDetails.SaveToCSV(f);
    }

    public abstract void setData(Collection data);

    /**
     * Reports whether the data needs refreshing and clears the first-load
     * flag. When a local change is made to the data set that needs to be
     * refreshed, this change must be noted.
     *
     * @return boolean indicating whether or not an object needs refreshing
     */
    protected boolean consumeDirty() {
        // Only firstLoad is cleared here and dirty is left unchanged. With dirty false, the first
        // call returns true and later calls return false.
        boolean _dirty = dirty || firstLoad;

        if (firstLoad) {
            firstLoad = false;
        }
        return _dirty;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * This method retrieves the sort column of the sort model
     *
     * @return the current sort column
     */
    protected int getSortColumn() {
        return sortModel.getColumn();
    }

    public abstract void refreshData();

    public void reapplyFilters() {

        // The flag is set before the view refreshes, so a consumeDirty check made during that
        // refresh reports that a reload is needed.
        setDirty(true);
        view.refreshOutputFromFilters();
    }

    public abstract void clearSelection2();

    public abstract int getColumnIdAt(int uiIndex);

    public abstract int getSelectedCount();

    @Override
    public JPopupMenu createPopupMenu() {
        // Built once and then reused, so later calls return the same menu.
        if (popupMenu != null) return popupMenu;
        popupMenu = new JPopupMenu();
        return popupMenu;
    }

    public abstract LinkArray getLinkArray();

    public abstract Object getSelectedObject();

    public JMenu createCategoryMenu() {
        final JMenu categoryMenu =
                new JMenu(Message.Arg(Application.getResourceBundle(), "assign.to.cat"));
        UserInterface.configureMenuMargin(categoryMenu);
        // The items are rebuilt every time the menu opens, so they follow the view's current
        // category list.
        categoryMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent menuEvent) {
            }

            public void menuDeselected(MenuEvent menuEvent) {
            }

            public void menuSelected(MenuEvent menuEvent) {
                categoryMenu.removeAll();
                Vector cats = view.getCategoryValues();
                // With no category list the menu stays empty.
                if (cats == null)
                    return;
                for (int i = 0; i < cats.size(); i++) {
                    ReferrerCategory category = (ReferrerCategory) cats.get(i);

                    JMenuItem item = new JMenuItem(new UpdateSelectedReferrersCategory(category));

                    // Each item takes its category's colour as its text colour.
                    item.setForeground(category.GetColor());
                    categoryMenu.add(item);
                }
            }
        });

        return categoryMenu;
    }
    private JPanel tabPanel;

    @Override
    public JPanel getDetailsPanel() {
        // Built once and cached, so the tabs and their components are created a single time.
        if (tabPanel != null)
            return tabPanel;

        // The inherited details panel becomes the first tab. It is followed by the summary, the
        // chart, and the URL and domain summary tabs, in that order.
        JPanel ret = super.getDetailsPanel();
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(), "detailed.info"), ret);
        tabbedPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(), "summary"), getReferrersDetails());

        tabbedPane.addTab(Message.Arg(AbstractApplication.getResourceBundle(), "cr.chart"), summaryCharts);

        tabbedPane.addTab(urlSummary.GetTitle(), urlSummary);
        tabbedPane.addTab(domainSummary.GetTitle(), domainSummary);

        tabPanel = new JPanel(new BorderLayout());
        tabPanel.add(tabbedPane, BorderLayout.CENTER);
        return tabPanel;
    }

    /**
     * Sends the category and rank data to the chart tab and the two lists to the URL and domain
     * summary tabs.
     */
    public void setSummaryData(List chartData, List rankData, ArrayList urlSummary, ArrayList domainSummary) {
        summaryCharts.SetCategoriesData(chartData);
        summaryCharts.SetRankData(rankData);

        this.urlSummary.SetValues(urlSummary);
        this.domainSummary.SetValues(domainSummary);
    }

    /**
     * Delegates the category test to ReferrerCategory.Matches.
     */
    public boolean matchesCategory(int cat_id, int referrer_id, ReferrerCategory cat, Vector allCategories) {
        return ReferrerCategory.Matches(cat_id, referrer_id, cat, allCategories);
    }

    protected abstract ArrayList getReferrers();

    /**
     * Builds a menu with two items whose labels come from the message bundle.
     */
    protected JMenu createStatsMenu() {
        JMenu menu = new JMenu(UserInterface.getMessage("ip.stats"));

        JMenuItem item = new JMenuItem(UserInterface.getMessage("ip.unique"));

        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        menu.add(item);

        item = new JMenuItem(UserInterface.getMessage("ip.c.unique"));

        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        menu.add(item);

        return menu;
    }

    /**
     * Lays out two pie charts side by side in one row with 5-pixel gaps, categories on the left
     * and ranks on the right.
     */
    class SummaryCharts extends JPanel {
        private PieChartView mCategories;
        private PieChartView mRanks;

        public SummaryCharts() {
            super(new GridLayout(1, 2, 5, 5));
            mCategories = new PieChartView
                    (UserInterface.getMessage("ref.cat.chart") + " - " + UserInterface.getMessage("backlinks"));
            mRanks = new PieChartView
                    (UserInterface.getMessage("pagerank") + " - " + UserInterface.getMessage("backlinks.title"));
            add(mCategories.getPanel());
            add(mRanks.getPanel());

        }

        public void SetCategoriesData(List data) {
            // The categories chart is populated with the flag true and the rank chart with false.
            mCategories.populate(data, true);
        }

        public void SetRankData(List data) {
            mRanks.populate(data, false);
        }


    }

    /**
     * Shows one summary as a table and a pie chart side by side. The label it is given serves as
     * the first table heading, the chart caption prefix and the tab title.
     */
    class ProjectSummaryInfo extends JPanel {
        private SimpleSummaryTable mTable;
        private PieChartView mPieChart;
        private String mTitle;

        public ProjectSummaryInfo(String label) {
            super(new GridLayout(1, 2, 5, 5));
            mTable = new SimpleSummaryTable(new String[]{label, UserInterface.getMessage("backlinks")});
            mTitle = label;
            mPieChart = new PieChartView(label + " - " + UserInterface.getMessage("backlinks"));
            add(new CustomScrollPane(mTable));
            add(mPieChart.getPanel());
        }

        public String GetTitle() {
            return mTitle;
        }

        /**
         * The table receives the list unchanged, while the chart is rebuilt from it.
         */
        public void SetValues(ArrayList data) {
            mTable.SetValues(data);

            List chartData = new ArrayList();
            // A null list leaves the chart with no slices, but it is still repopulated, so any
            // earlier slices are replaced.
            if (data != null)
                for (NamedValue namedValue : (ArrayList<NamedValue>) data) {
                    // The entry keyed by the localized "others" label appears in the table but not
                    // in the pie. Every other value must be an Integer, or the cast throws.
                    if (!namedValue.getKey().equals(UserInterface.getMessage("linktext.others")))
                        chartData.add(new PieChartView.SliceEntry(namedValue.getKey(), (Integer) namedValue.getValue(), null));
                }
            mPieChart.populate(chartData, true);
        }
    }

    /**
     * A menu action that carries one category and applies it to the selected row. Its name is the
     * category's name.
     */
    class UpdateSelectedReferrersCategory extends AbstractAction {
        private ReferrerCategory mCategory;

        public UpdateSelectedReferrersCategory(ReferrerCategory cat) {
            mCategory = cat;
            putValue(javax.swing.Action.NAME, mCategory.GetName());
        }

        public void actionPerformed(ActionEvent e) {
            Object obj = getSelectedObject();
            // Nothing happens when no row is selected.
            if (obj == null)
                return;

            final Vector ids = new Vector();

            // For a link row the gathered referrer ID of that row is assigned to the category. The
            // project call runs on a BackgroundTask, so the work stays off the event thread.
            if (obj instanceof LinkArray) {
                LinkArray link = (LinkArray) obj;
                ids.add(link.GetReferrerURLInfo().GetGatheredReferrerID());

                new BackgroundTask() {
                    @Override
                    public void run() {
                        ((Project) view.getOwner().getProject()).assignToCategory(ids, mCategory);
                    }
                }.start();
            } else if (obj instanceof DomainLinkArray) {
                // For a domain row the domain's ID is collected instead and handed to the project
                // on a background task. Rows of any other type are ignored.
                DomainLinkArray link = (DomainLinkArray) obj;
                ids.add(link.GetReferrerDomain().GetID());

                new BackgroundTask() {
                    @Override
                    public void run() {
                        ((Project) view.getOwner().getProject()).removeFromCategory(ids, mCategory);
                    }
                }.start();
            }
        }
    }
}
