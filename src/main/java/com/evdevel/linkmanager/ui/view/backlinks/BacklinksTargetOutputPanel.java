/*
 * Shows backlinks grouped by the target page they point to, as a tree table. The top rows are
 * TargetLinkArray groups and their child rows are the LinkArray referrers linking to that target.
 * loadData fetches backlinks, setData regroups them by target URL id into targetArrays, and
 * selectRow filters that list into filteredTargets, fills the summary, details and chart data, and
 * rebuilds the tree from it. The selected row is kept in the project's referrer URL slot:
 * getThirdTitle writes it and selectReferrerRow reads it back after each rebuild. Column widths,
 * visibility, order and sort settings pass through the project database between updateSort,
 * updateView and storeColumnSettings, and two export methods write filteredTargets to delimited
 * files.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.columns.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetLinkArray;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.sort.TargetLinkArrayComparator;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.ExportColumnNames;
import com.evdevel.linkmanager.ui.GeneralReferrersDetails;
import com.evdevel.linkmanager.ui.LinkTextOption;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.NamedValue;
import com.evdevel.linkmanager.ui.PieChartView;
import com.evdevel.linkmanager.ui.PopupMenuSupport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.BacklinksSelectionListener;
import com.evdevel.linkmanager.ui.treetable.BacklinksTargetTreeModel;
import com.evdevel.linkmanager.ui.treetable.DetailsPanel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableHeaderRenderer;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IdCollector;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Tree-table output panel for the backlinks view. Targets are the parent nodes and referrers the
 * children. All filtering happens in memory in selectRow, over the full grouping kept in
 * targetArrays, so changing a filter never refetches data.
 */
public class BacklinksTargetOutputPanel extends AbstractBacklinksOutputPanel {

    /**
     * Set by CollapseAllAction and ExpandAllAction and read by applyExpansion after every rebuild
     * in selectRow, so the user's last expand or collapse choice survives a change of filter.
     */
    private boolean allExpanded = false;

    /**
     * Unfiltered groups built by setData, one TargetLinkArray per distinct target URL id, in
     * first-seen order. refreshView and refreshData replace it with an empty list. When it is
     * null, selectRow shows the no-data message instead of building a tree.
     */
    private ArrayList targetArrays;

    /**
     * Output of selectRow: copies of the groups that hold only the referrers passing every filter,
     * sorted with sortModel. The tree, both exports and getReferrers all read this list, not
     * targetArrays.
     */
    private ArrayList filteredTargets;

    /**
     * Created in configureColumns; methods that use it directly assume that has already run.
     */
    protected JTreeTable treeTable;

    /**
     * Created in configureColumns with an empty target list. Besides holding the tree, it maps
     * between visible column positions and model column ids through getModelColumn and
     * getViewColumn, which the renderers, width storage and sorting all depend on.
     */
    private BacklinksTargetTreeModel treeModel;

    private static String viewTitle = "Backlinks target view OutputPanel";

    /**
     * Two-decimal format used for every ratio and percentage on screen and in exportRowsToCsv; for
     * example one third of a hundred, 33.333…, is shown as 33.33.
     */
    private final static NumberFormat scoreFormat = new DecimalFormat("0.00");

    /**
     * Message keys for the exportFile header. There are eleven, and exportFile appends exactly
     * eleven fields per link in the same order, so a key added or moved here needs the matching
     * field moved in exportFile.
     */
    private static final String[] exportColumnKeys = {"date.added", "referrer", "pagerank", "alexarank",
            "qualityratio", "kw.tab.title", "kw.tab.link", "link.text", "detailspanel.nofollow", "prj.url",
            "mozRank"};

    /**
     * Starts with empty lists and a target comparator. The general titles are the labels for
     * GeneralReferrersDetails, and their order must match the order in which selectRow adds values
     * to generalValues: domains, IPs, C-blocks, the three ratios, nofollow count, then the
     * homepage/other counts and percentages.
     */
    public BacklinksTargetOutputPanel(ToolPanelBase aToolPanel, BacklinksView view) {
        super(aToolPanel, view);
        targetArrays = new ArrayList();
        filteredTargets = new ArrayList();
        // loadData casts sortModel back to TargetLinkArrayComparator to set grouping by domain, so
        // it must stay this type.
        sortModel = new TargetLinkArrayComparator();
        String[] generalTitles = new String[]{Message.Arg(Application.getMessages(),
                "total.dif.domains"), Message.Arg(Application.getMessages(),
                "total.dif.ips"), Message.Arg(Application.getMessages(),
                "total.dif.cblock"), Message.Arg(Application.getMessages(),
                "total.ratio.refperback"), Message.Arg(Application.getMessages(),
                        "total.ratio.refperuniqueip"), Message.Arg(Application
                                .getMessages(), "total.ratio.uniqueipperdom"),
                Message.Arg(Application.getMessages(), "nofollow.links") + ":",
                Message.Arg(AbstractApplication.getMessages(),
                        "links.to.homepage")
                        + ":",
                Message.Arg(AbstractApplication.getMessages(),
                        "links.to.other")
                        + ":",
                Message.Arg(AbstractApplication.getMessages(),
                        "percent.links.to.homepage")
                        + ":",
                Message.Arg(AbstractApplication.getMessages(),
                        "percent.links.to.other") + ":" };

        referrersDetails = new GeneralReferrersDetails(generalTitles);
    }

    @Override
    protected void buildMainPanel() {
        super.buildMainPanel();
        // One renderer instance serves Integer, String and Double cells. It chooses its behaviour
        // by model column id rather than by value class, so a column keeps its formatting after it
        // is moved.
        MainReportTableRenderer renderer = new MainReportTableRenderer();
        getTreeTable().setDefaultRenderer(Integer.class, renderer);
        getTreeTable().setDefaultRenderer(String.class, renderer);
        getTreeTable().setDefaultRenderer(Double.class, renderer);
        // Double-clicking a referrer row opens its address; see CopyUrlMouseAdapter.
        getTreeTable().addMouseListener(new CopyUrlMouseAdapter());
        // Menu entries appear in the order they are added here, with separators between the
        // contact and category group, the browser and copy entries, the three CSV exports, the
        // statistics menu, and the collapse and expand actions.
        this.createPopupMenu().add(
                view.getContactDetailsNavigator());
        this.createPopupMenu().add(view.getReciprocalRelationCreator());
        this.createPopupMenu().add(createCategoryMenu());
        this.createPopupMenu().addSeparator();
        this.createPopupMenu().add(view.getBrowserOpener());
        this.createPopupMenu().add(view.getCopyLinkAddress());
        this.createPopupMenu().addSeparator();
        this.createPopupMenu().add(view.getExportToCSVAction());
        this.createPopupMenu().add(view.getExportLinksToCSVAction());
        this.createPopupMenu().add(view.getExportSummaryToCSVAction());
        this.createPopupMenu().addSeparator();
        this.createPopupMenu().add(createStatsMenu());
        this.createPopupMenu().addSeparator();
        this.createPopupMenu().add(new CollapseAllAction());
        this.createPopupMenu().add(new ExpandAllAction());
    }

    @Override
    public JTable getTable() {
        // Exposes the tree table as the panel's JTable, so table-based code in the base class and
        // loadData's row count work on it.
        return treeTable;
    }

    @Override
    public void refreshView() {
        // Only the data lists are dropped and firstLoad is raised. The tree keeps showing its old
        // content until the next selectRow or refreshData rebuilds it.
        targetArrays = new ArrayList();
        filteredTargets = new ArrayList();
        firstLoad = true;
    }

    @Override
    public void updateSort() {
        // Restores the column layout from the project database. Widths are stored per model column
        // id, with defaults of 30 for column 0, 400 for column 1, 150 for column 5 and 50 for the
        // rest.
        super.updateSort();

        int[] widths = new int[12];
        widths[0] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth0", 30);
        widths[1] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth1", 400);
        widths[2] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth2", 50);
        widths[3] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth3", 50);
        widths[4] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth4", 50);
        widths[5] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth5", 150);
        widths[6] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth6", 50);
        widths[7] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth7", 50);
        widths[8] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth8", 50);
        widths[9] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth9", 50);
        widths[10] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth10", 50);
        widths[11] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth11", 50);
        // For each column, visibility defaults to true and the display position defaults to the
        // column's own id, so a column with no stored settings appears visible at position equal
        // to its id.
        TableColumnInfo[] columns = treeModel.getColumns();
        for (int i = 0; i < columns.length; i++) {
            boolean selected = mainReport
                    .getProject()
                    .getDatabase()
                    .getBoolean(
                            "Backlinks.ColumnIsSelected"
                                    + columns[i].getColumnId(), true);
            int uiIndex = mainReport
                    .getProject()
                    .getDatabase()
                    .getInt(
                            "Backlinks.ColumnUIIndex"
                                    + columns[i].getColumnId(),
                            columns[i].getColumnId());
            columns[i].setUiIndex(uiIndex);
            columns[i].setSelected(selected);
        }
        // The model is handed to the table only after its columns are updated and ordered. The
        // width loop then reads the table's new column model and looks up each visible column's
        // model id.
        treeModel.setColumns(columns);
        treeModel.sortColumns();
        treeTable.setTreeTableModel(treeModel);
        for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++) {
            // A return of -1 means the view column has no model column; such columns keep their
            // current width.
            int uiColumn = treeModel.getModelColumn(i);
            if (uiColumn != -1) {
                treeTable.getColumnModel().getColumn(i).setPreferredWidth(
                        widths[uiColumn]);
                treeTable.getColumnModel().getColumn(i).setWidth(
                        widths[uiColumn]);
            }
        }
        // Once the column set has changed, the summary table structure is refreshed and the split
        // divider restored.
        view.getSummaryTable().RefreshTableStructure();
        view.restoreDividerLocation();
    }

    @Override
    public void updateView() {
        // Saves the sort column and direction under MainReport keys so they can be read back on a
        // later load.
        view.getMainReport().getProject().getDatabase().setInt(
                "MainReport.ColumnSort",
                sortModel.getSortColumn());
        view.getMainReport().getProject().getDatabase().setBoolean(
                "MainReport.ColumnSortOrder",
                sortModel.isSortAscending());
        // Column widths and order are written only while the view is shown.
        if (view.isShown()) {
            storeColumnSettings();
        }
        view.saveDividerLocation();
        // getThirdTitle is called for its side effect: it records the current selection in the
        // project, which selectReferrerRow uses later to reselect the same node.
        getThirdTitle();
    }

    @Override
    public String getFirstTitle() {
        // The dialog only informs the user; the method still returns getThirdTitle, which is null
        // when no tree path is selected.
        if (treeTable.getSelectedRow() == -1) {
            JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                    Application.getMessages().getString("no.url.selected"));
        }
        return getThirdTitle();
    }

    @Override
    public String getSecondTitle() {
        if (treeTable.getSelectedRow() == -1) {
            JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                    Application.getMessages().getString("no.url.selected"));
        }
        // Domain part of the selected node's address; a null address passes through as null
        // without a dialog beyond the one above.
        String url = getThirdTitle();
        return url != null ? WebUtils.GetDomain(url) : null;
    }

    /**
     * Returns the address of the selected node and records it in the project as the single
     * referrer URL. selectReferrerRow later uses that record to reselect the same row after a rebuild.
     * Returns null when nothing is selected.
     */
    @Override
    public String getThirdTitle() {
        TreePath selectionPath = treeTable.getTree().getSelectionPath();
        if (selectionPath == null)
            return null;
        Object referrer = selectionPath.getLastPathComponent();
        if (referrer == null)
            return null;
        ((Project) view.getMainReport().getProject()).allocateReferrerUrls(1);
        String referrerUrl = null;
        if (referrer instanceof TargetLinkArray) {
            // A target row stores only its domain, with a null URL. selectReferrerRow then matches
            // the target by domain and selects the target row itself.
            referrerUrl = ((TargetLinkArray) referrer).GetDomain();
            ((Project) view.getMainReport().getProject()).setReferrerUrl(null,
                    referrerUrl, 0);
        } else if (referrer instanceof LinkArray) {
            // A referrer's parent in the path is its target. The stored entry pairs the referrer's
            // URL path with the target's domain, which is exactly what selectReferrerRow compares:
            // first the target domain, then the child whose GetURL equals the path.
            TargetLinkArray target = (TargetLinkArray) selectionPath
                    .getParentPath().getLastPathComponent();
            LinkArray link = (LinkArray) referrer;
            String referrerDomain = link.GetDomain();
            if (referrerDomain == null) {
                // The path component at count minus two is the same parent target used above, so a
                // referrer without its own domain is shown under the target's domain.
                referrerDomain = ((TargetLinkArray) selectionPath
                        .getPathComponent(selectionPath.getPathCount() - 2))
                        .GetDomain();
            }
            // For example, domain a.com and path x/y.html give the address a.com/x/y.html, with no
            // scheme prefix.
            referrerUrl = referrerDomain + "/" + link.GetURL();
            ((Project) view.getMainReport().getProject()).setReferrerUrl(
                    link.GetURL(), target.GetDomain(), 0);
        }
        return referrerUrl;
    }

    /**
     * @param index
     *            selection criterion
     */
    @Override
    public synchronized void selectRow(int index) {
        // With no data loaded, the background message and update action are set and the tree is
        // left as it is.
        if (targetArrays == null) {
            scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
            scrollPane.SetUpdateAction(((Project) mainReport.getProject())
                    .getUpdateTask());
            return;
        }
        // Pending view settings are applied first so the filter values read below are current.
        view.applyPendingSettings();
        filteredTargets = new ArrayList();
        int outbound = 0, totalLinks = 0, added = 0, removed = 0, normal = 0;
        int noFollow = 0;
        int singleRefs = 0;
        int rootUrls = 0;
        int referrersWithoutLinks = 0;
        // One counter per page rank from 0 to 10, filled from GetRank of each passing referrer;
        // negative ranks are not counted.
        int[] ranks = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // Maps a referrer category id to the sum of added plus normal links of the passing
        // referrers in that category; it feeds the category pie chart.
        IntHashTable refCounters = new IntHashTable();
        // primaryIds counts target URL ids and secondaryIds target domain ids, over links with
        // status 0 or 2. They feed the top-links and top-domains lists built after the loop.
        IdCollector primaryIds = new IdCollector();
        IdCollector secondaryIds = new IdCollector();
        int referrers = 0;

        // Distinct IPs, their C-blocks and distinct referrer domain ids. Only referrers with at
        // least one normal or added link contribute.
        HashSet uniqueCblocks = new HashSet();
        HashSet uniqueIps = new HashSet();
        HashSet uniqueDomains = new HashSet();
        
        // Targets are walked from the end, but their order here does not matter because
        // filteredTargets is sorted after the loop.
        for (int i = targetArrays.size() - 1; i >= 0; i--) {
            TargetLinkArray tla = (TargetLinkArray) targetArrays.get(i);
            // index values act on the whole target: 1 keeps targets with normal links, 3 with
            // added, 4 with removed, 5 only those with neither normal nor added, 7 with text links
            // and 8 with image links. Any other value keeps every target at this stage.
            switch (index) {
            case 1:
                if (tla.GetNormal() == 0)
                    continue;
                break;
            case 3:
                if (tla.GetAdded() == 0)
                    continue;
                break;
            case 4:
                if (tla.GetRemoved() == 0)
                    continue;
                break;
            case 5:
                if (tla.GetNormal() > 0 || tla.GetAdded() > 0)
                    continue;
                break;
            case 7:
                if (tla.GetTextLinks() == 0)
                    continue;
                break;
            case 8:
                if (tla.GetImageLinks() == 0)
                    continue;
                break;
            }
            // With search criterion 0 the search text must match the target domain. Other criteria
            // let every target through here, because criterion 1 is checked against each referrer
            // URL and criterion 2 against each link text below.
            if (view.getFilterComponent().GetSelectedCriteria() != 0
                    || view.matchesFilterText(tla.GetDomain())) {
                ArrayList linkArrays = tla.GetLinkArrays(getLinkComparator());
                ArrayList filteredLinkArrays = new ArrayList();
                int selectedCriteria = view.getFilterComponent().GetSelectedCriteria();
                int filterIndex = view.getDisplayFilterCombo()
                        .getSelectedIndex();

                // these filters have to be checked link by link
                boolean cbFilter = selectedCriteria == 2
                        || filterIndex == 7
                        || filterIndex == 8
                        || filterIndex == 9
                        || filterIndex == 10
                        || filterIndex == 5
                        || filterIndex == 3
                        || filterIndex == 4
                        || filterIndex == 1
                        || filterIndex == 2
                        || filterIndex == 6
                        || filterIndex == 11;
                for (int j = linkArrays.size() - 1; j >= 0; j--) {
                    LinkArray la = (LinkArray) linkArrays.get(j);
                    // Null referrers are skipped. The category filter applies only when a category
                    // is selected and its id is not -2, and matchesCategory receives both the
                    // URL's and the domain's category ids.
                    if (la == null
                            || (view.getCategoryFilter().GetSelectedCategory() != null 
                                    && view.getCategoryFilter().GetSelectedCategory().GetId() != -2
                                    && !matchesCategory(la.GetReferrerURLInfo()
                                    		.GetCategoryID(), la
										    .GetReferrerDomain().GetCategoryID(),
										    view.getCategoryFilter().GetSelectedCategory(), view.getCategoryFilter()
										    .GetReferrerCategories())
                            ))
                        continue;
                    
                    ArrayList links = null;
                    // Search criterion 1 tests the referrer's own URL, not the target domain.
                    if (selectedCriteria == 1
                            && !view.matchesFilterText(la.GetURL()))
                        continue;
                    if (cbFilter) {
                        // filter the link array contents
                        ArrayList originalLinks = la.GetLinks();
                        if (originalLinks == null)
                            continue;
                        links = new ArrayList();
                        // Iterating backwards means the copied list holds the passing links in
                        // reverse of GetLinks order.
                        for (int k = originalLinks.size() - 1; k >= 0; k--) {
                            Link link = (Link) originalLinks.get(k);
                            // Each clause is inert unless its filter index is chosen. For example,
                            // 9 keeps only nofollow links; 10 keeps followed links whose status is
                            // not 1; 4 and 5 keep status 1; 2 and 3 keep status 0; 1 keeps status
                            // 2; 6 drops status 2; 7 keeps text links and 8 image links; and 11
                            // matches the link text against the keyword categories loaded in
                            // loadData.
                            if (link != null
                                    && (selectedCriteria != 2 || view
                                            .matchesFilterText(link.GetLinkText()))
                                    && (filterIndex != 11 || view
                                            .matchesKeywords(link.GetLinkText(), categories))
                                    && (filterIndex != 7
                                            || !link.IsImageLink())
                                    && (filterIndex != 8
                                            || link.IsImageLink())
                                    && (filterIndex != 9
                                            || link.GetNoFollow())
                                    && (filterIndex != 10
                                            || (!link.GetNoFollow() && link.GetStatus() != 1))
                                    && (filterIndex != 5
                                            || link.GetStatus() == 1)
                                    && (filterIndex != 3
                                            || link.GetStatus() == 0)
                                    && (filterIndex != 4
                                            || link.GetStatus() == 1)
                                    && (filterIndex != 1
                                            || link.GetStatus() == 2)
                                    && (filterIndex != 2
                                            || link.GetStatus() == 0)
                                    && (filterIndex != 6
                                            || link.GetStatus() != 2)
                                    ) {
                                links.add(link);
                                // Only links with status 0 or 2 add to the target URL and domain
                                // counts; other passing links are kept in the copy but not
                                // counted.
                                if (link.GetStatus() == 0 || 
                                		link.GetStatus() == 2)
                                {
                                    primaryIds.add(link.GetTargetURLID());
                                    secondaryIds.add(link.GetTargetDomainID());
                                }
                            }
                        }
                        // A referrer left with no passing links is removed from this target.
                        if (links.size() == 0)
                            continue;
                    } else {
                        // Without link-level filters the whole link list is kept, and its status 0
                        // or 2 links are counted the same way as above.
                        ArrayList la_links = la.GetLinks();
                        if (la_links != null) {
                            for (int k = 0, leng = la_links.size(); k < leng; k++) {
                                Link link = (Link) la_links.get(k);
                                if (link.GetStatus() == 0 || 
                                		link.GetStatus() == 2) {
                                    primaryIds.add(link.GetTargetURLID());
                                    secondaryIds.add(link.GetTargetDomainID());
                                }
                            }
                        }
                    }
                    // if the link array passes the rank change filter add it to the
                    // filtered list
                    if (view.matchesRankChange(la)) {
                        // The copy carries either the filtered links or the original list, and
                        // every count below is read from the copy. The foreground colour is copied
                        // across so the tree draws the copy like the original.
                        LinkArray filteredLinkArray = new LinkArray(la
                                .GetAlexaRank(), la.GetReferrerURLInfo(),
                                cbFilter ? links : la.GetLinks(), la
                                        .GetReferrerDomain());
                        filteredLinkArray.SetForegroundColor(la
                                .GetForegroundColor());
                        noFollow += filteredLinkArray.GetNoFollowLinks();
                        if (filteredLinkArray.GetRank() >= 0)
                            ranks[filteredLinkArray.GetRank()]++;
                        if (filteredLinkArray.GetNormal() > 0
                                || filteredLinkArray.GetAdded() > 0) {
                            // HashSet.add returns false for an IP already seen, so each C-block is
                            // derived once per distinct IP.
                            if (uniqueIps
                                    .add(filteredLinkArray.GetReferrerDomain()
                                            .GetIP())) {
                                uniqueCblocks
                                        .add(WebUtils
                                                .GetCblock(filteredLinkArray
                                                        .GetReferrerDomain()
                                                        .GetIP()));
                            }
                            uniqueDomains.add(filteredLinkArray.GetReferrerDomain().GetID());
                        }
                        // Counts referrers that have no added or normal links left, for example
                        // one whose remaining links are all removed ones; it changes the wording
                        // and ratio of the top summary.
                        if (filteredLinkArray.GetAdded() + filteredLinkArray.GetNormal() == 0) {
                            referrersWithoutLinks++;
                        }
                        referrers++;
                        // The main report counts how many of this referrer's kept links are root
                        // URLs; the total is later split into homepage and other links.
                        rootUrls += ((MainReport)view.getOwner()).countRootUrls(filteredLinkArray.GetLinks());

                        // A URL in the default category falls back to its domain's category, and
                        // an id the view does not know falls back to the default category. For
                        // example, a default-category URL on a domain in category 5 is counted
                        // under 5.
                        int refCategory = la.GetReferrerURLInfo().GetCategoryID();
                        if (refCategory == ReferrerCategory.GetDefaultCategory().GetId()) {
                            refCategory = la.GetReferrerDomain().GetCategoryID();
                        }
                        
                        ReferrerCategory category = view
                                .getReferrerCategory(refCategory);

                        if (category == null) {
                        	category = ReferrerCategory.GetDefaultCategory();
                        }

                        // Counts accumulate per category: two referrers in one category with 3 and
                        // 2 added-plus-normal links leave 5 there.
                        Integer linkCount = (Integer) refCounters.get(category
                                .GetId());
                        if (linkCount == null) {
                            refCounters.put(category.GetId(), Integer.valueOf(
                                    filteredLinkArray.GetAdded()
                                            + filteredLinkArray.GetNormal()));
                        } else {
                            refCounters.put(category.GetId(), Integer.valueOf(
                                    filteredLinkArray.GetAdded()
                                            + filteredLinkArray.GetNormal()
                                            + linkCount.intValue()));
                        }
                    	filteredLinkArrays.add(filteredLinkArray);                    	                    	
                    }
                }
                // if we have at least a link array matching the selected
                // filter,
                // add it to the table
                if (filteredLinkArrays.size() != 0) {
                    TargetLinkArray filteredTla = new TargetLinkArray(tla);
                    filteredTla.SetLinkArray(filteredLinkArrays);
                    filteredTargets.add(filteredTla);
                    outbound += filteredTla.GetTotalOutboundLinksCount();
                    totalLinks += filteredTla.GetTotalLinksCount();
                    added += filteredTla.GetAdded();
                    removed += filteredTla.GetRemoved();
                    normal += filteredTla.GetNormal();
                }
            }
        }

        Collections.sort(filteredTargets, sortModel);
        String topSummary = null;
        if ((filteredTargets != null) && (filteredTargets.size() > 0)) {
            // compute temporary URL ratio
            int hlURLRatio = totalLinks == 0 ? 0 : (((referrersWithoutLinks > 0) ? (referrers - referrersWithoutLinks)
                    : referrers)
                    * 100) / totalLinks;
            // build title text
            if (referrersWithoutLinks > 0) {
                topSummary = Message.Arg(Application.getMessages(),
                        "total.referrers", new Object[] {
                                Integer.valueOf(referrers), Integer.toString(referrersWithoutLinks),
                                Integer.valueOf(hlURLRatio) });
            } else {
                topSummary = Message.Arg(Application.getMessages(),
                        "total.referrers1", new Object[] {
                                Integer.valueOf(referrers), Integer.valueOf(hlURLRatio) });
            }
        }

        // topSummary stays null when no target survived.
        view.getSummaryTable().SetValues(outbound, totalLinks, added,
                removed, normal, noFollow, topSummary);

        Vector generalValues = new Vector();
        generalValues.add(Integer.toString(uniqueDomains.size()));
        generalValues.add(Integer.toString(uniqueIps.size()));
        generalValues.add(Integer.toString(uniqueCblocks.size()));
        // The ratios stay at -1, shown as the not-available text, when no target survived.
        // Otherwise, for example, 10 referrers over 40 links give 25.00%; 6 IPs over 10 referrers
        // give 60.00%; 6 IPs over 4 domains give 150.00%.
        double totalRatio1 = -1, totalRatio2 = -1, totalRatio3 = -1;
        if ((filteredTargets != null) && (filteredTargets.size() > 0)) {
            totalRatio1 = totalLinks == 0 ? 0
                    : (double) (referrers * 100)
                            / totalLinks;
            totalRatio2 = referrers == 0 ? 0
                    : (double) (uniqueIps.size() * 100)
                            / referrers;
            totalRatio3 = uniqueDomains.size() > 0 ? (double) (uniqueIps.size() * 100)
            		/ uniqueDomains.size() : 0;
        }
        if (totalRatio1 == -1) {
            generalValues.add(Message.Arg(Application.getMessages(), "n.a"));
        } else {
            generalValues.add(scoreFormat.format(totalRatio1) + "%");
        }
        if (totalRatio2 == -1) {
            generalValues.add(Message.Arg(Application.getMessages(), "n.a"));
        } else {
            generalValues.add(scoreFormat.format(totalRatio2) + "%");
        }
        if (totalRatio3 == -1) {
            generalValues.add(Message.Arg(Application.getMessages(), "n.a"));
        } else {
            generalValues.add(scoreFormat.format(totalRatio3) + "%");
        }
        generalValues.add("" + noFollow);
        // Links not counted as root URLs are the other links. For example, 40 links with 10 root
        // URLs give 30 others, shown as 25.00% and 75.00%; with no links both percentages are 0.
        int textLinks = totalLinks - rootUrls;
        double rootPercent = totalLinks == 0 ? 0 : (double) (rootUrls * 100) / totalLinks;
        double textPercent = totalLinks == 0 ? 0 : (double) (textLinks * 100) / totalLinks;
        generalValues.add(Integer.toString(rootUrls));
        generalValues.add(Integer.toString(textLinks));
        generalValues.add(scoreFormat.format(rootPercent) + "%");
        generalValues.add(scoreFormat.format(textPercent) + "%");
        Vector prValues = new Vector();
        Vector prGraphValues = new Vector();
        // Ranks are listed from 10 down to 0. prValues always gets eleven entries, N/A where a
        // count is zero, while the pie chart gets slices only for non-zero ranks, labelled like
        // PR-4.
        for (int i = ranks.length - 1; i >= 0; i--) {
            if (ranks[i] > 0) {
                prValues.add(Integer.toString(ranks[i]));
                prGraphValues.add(new PieChartView.SliceEntry("PR" + "-" + i,
                        Integer.valueOf(ranks[i]), null));
            } else {
                prValues.add("N/A");
            }
        }
        referrersDetails.SetValues(generalValues, prValues);
        // One pie slice per category that received counts, with the category's own name and
        // colour.
        int[] catIds = refCounters.keySetInt();
        Vector categoryGraphValues = new Vector();
        for (int i = 0; i < catIds.length; i++) {
            ReferrerCategory category = view.getReferrerCategory(
                    catIds[i]);
            categoryGraphValues
                    .add(new PieChartView.SliceEntry(category.GetName(),
                            (Integer) refCounters.get(catIds[i]), category
                                    .GetColor()));
        }
        
        ArrayList top10Links = new ArrayList();
        ArrayList top10Domains = new ArrayList();
        
        Project project = (Project) view.getMainReport().getProject();
        ArrayList ids = new ArrayList(primaryIds.getIds());
        // The second sort is stable, which keeps this ascending id order among ids with equal
        // counts.
        Collections.sort(ids);
        Collections.sort(ids, new Comparator() {
            public int compare(Object a, Object b) {
                return primaryIds.getCount(((Integer)b).intValue()) - primaryIds.getCount(((Integer)a).intValue());
            }
        });
        // Entries are taken by descending count, ties in ascending target URL id order. k counts
        // only ids whose path and domain both resolve in the target cache, and s sums their link
        // counts for the remainder below.
        for(int i = 0, s = 0, k = 0; i < ids.size(); i++)
        {
        	int id = ((Integer)ids.get(i)).intValue();
        	// Ids whose path or domain cannot be resolved are skipped without moving k or s.
        	final TargetURLPath targetPath = project.getDatabase().getTargetUrlPathForId(id, BacklinksTargetOutputPanel.this);
        	final TargetDomain targetDomain = project.getDatabase().getTargetDomainForUrlId(id, BacklinksTargetOutputPanel.this);
        	if(targetPath == null || targetDomain == null) {
        		continue;
        	}
        	String linkTitle = targetDomain.GetDomain()+"/"+targetPath.GetPath();
        	int count = primaryIds.getCount(id);
        	s+= count;
        	top10Links.add(new NamedValue(linkTitle, Integer.valueOf(count)));
        	// The check fires on the eleventh resolved id after it has been added, so up to eleven
        	// named entries appear before any remainder entry.
        	if(++k > 10)
        	{
        		// k is reused for the remainder: rootUrls plus textLinks equals totalLinks, so,
        		// for example, 100 links with 70 already listed add an others entry of 30. No
        		// entry is added when nothing remains, and none when fewer than eleven ids
        		// resolve.
        		k = rootUrls + textLinks - s;
        		if(k > 0)
        			top10Links.add(new NamedValue(UserInterface.getMessage("linktext.others"), Integer.valueOf(k)));
        		break;
        	}        	
        }

        // Every domain counted in secondaryIds that resolves is listed with its count, in the
        // collector's key order; the list is neither sorted nor capped here.
        int[] domainKeys = secondaryIds.getKeys();
        for(int i = 0; i < domainKeys.length; i++) {
        	int domainKey = domainKeys[i];
        	TargetDomain domain = project.getDatabase().getTargetDomainById(Integer.valueOf(domainKey));
        	if(domain != null)
        	{
            	String linkTitle = domain.GetDomain();
            	top10Domains.add(new NamedValue(linkTitle, Integer.valueOf(secondaryIds.getCount(domainKey))));
        	}
        }
        
        // Hands the category and rank slices and both lists to the summary display.
        setSummaryData(categoryGraphValues, prGraphValues, top10Links, top10Domains);
                
        // The tree is rebuilt and the expand-all state restored. selectReferrerRow then reselects the row
        // remembered in the project's referrer URLs, and the link details are emptied when nothing
        // ends up selected.
        treeModel.setTargets(filteredTargets);
        treeModel.buildTree();
        // the tree takes the new root (and opens it) as the model tells of it
        treeModel.reload();
        // The table is refreshed after the model reload; expansion is then applied to the new rows
        // before selectReferrerRow walks them.
        treeTable.updateUI();
        applyExpansion();
        clearLinks();
        selectReferrerRow();
        if (treeTable.getSelectedRow() == -1) {
            clearLinks();
        }
    }

    @Override
    public void sortByColumn(int index) {
        // The view column is turned into a model column id, so the sort follows the column after
        // it is moved; the rows are not re-sorted here.
        sortModel.setSortColumn(getColumnIdAt(index));
    }

    @Override
    protected void configureColumns() {
        // Creates the model with no targets and the tree table around it. Tree selections go to
        // BacklinksSelectionListener, which fills the details panel. Header clicks go to the
        // view's listener.
        treeModel = new BacklinksTargetTreeModel(
                new ArrayList());
        treeTable = new JTreeTable(treeModel, new CustomTreeCellRenderer());
        treeTable.addMouseListener(new PopupMenuSupport.PopupMouseListener(createPopupMenu()));
        BacklinksSelectionListener selListener = new BacklinksSelectionListener(
                view);
        treeTable.addTreeSelectionListener(selListener);
        selListener.setInfoPanel(detailsPanel);
        treeTable.addHeaderListener(view.getTreeTableListener());
        treeTable
                .setHeaderRenderer(new TreeTableHeaderRenderer(
                        sortModel) {
                    @Override
                    protected int GetComparatorCriteria(
                            com.evdevel.sort.ColumnDescriptor sorted) {
                        return treeModel.getViewColumn(sorted.getIndex());
                    }
                });
    }

    @Override
    protected JComponent createContent() {
        return treeTable;
    }

    @Override
    protected Rectangle getRowRect(int index) {
        return treeTable.getCellRect(index, treeTable.getColumnCount(), true);
    }

    @Override
    protected void updateRows() {
        // Re-setting the model refreshes the table from the current tree. It is skipped until
        // configureColumns has created the model.
        if (treeModel != null) {
            treeTable.setTreeTableModel(treeModel);
        }
    }

    public void refreshData3() {
        // Adds the view model's current condition as an entry and registers this panel with the
        // main report as an action.
        view.addEntry(view.getModel().getCondition());
        view.getMainReport().addAction(this);
    }

    @Override
    public void clearLinks() {
        super.clearLinks();
        // The details panel is emptied only once the model exists, since clearLinks can run before
        // configureColumns.
        if (treeModel != null) {
            updateRows();
            detailsPanel.SetLinks(new ArrayList());
        }
    }

    public JTreeTable getTreeTable() {
        return treeTable;
    }

    /**
     * Writes the displayed referrers as a delimited file after the user picks and renames up to
     * ten columns. It writes one line per referrer of each displayed target, with fields separated
     * by the separator the view asks for.
     */
    @Override
    public void exportRowsToCsv(File report) {
        // Snapshot of the displayed targets taken before the dialogs below, so the rows written
        // are the ones on screen when export began.
        final ArrayList mr = filteredTargets == null ? null : new ArrayList(
                filteredTargets);
        final String separator = view.askCsvSeparator();
        final ProjectSettings2 config = mainReport.getProject().getDatabase();

        // Ten columns taken from BacklinksTableOutputPanel.columnTitles starting at index 1. Their
        // header names and enabled flags come from "LK" and "LKSelected" keys, defaulting to the
        // title itself and true. Column i is written by case i of the switch below.
        final LinkTextOption[] columns = new LinkTextOption[10];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new LinkTextOption(
                    BacklinksTableOutputPanel.columnTitles[i + 1],
                    config.getString("LK"
                            + BacklinksTableOutputPanel.columnTitles[i + 1],
                            BacklinksTableOutputPanel.columnTitles[i + 1]),
                    config.getBoolean("LKSelected"
                            + BacklinksTableOutputPanel.columnTitles[i + 1],
                            true));
        }
        // ask the user for the columns they wish to export
        new ExportColumnNames(columns).ShowDialog();
        // The dialog's choices are saved back before the file is opened, so they persist even if
        // writing fails.
        for (int i = 0; i < columns.length; i++) {
            config.setString("LK"
                    + BacklinksTableOutputPanel.columnTitles[i + 1],
                    columns[i].getUrl());
            config.setBoolean("LKSelected"
                    + BacklinksTableOutputPanel.columnTitles[i + 1],
                    columns[i].isEnabled());
        }
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            fos = new FileOutputStream(report);
            pw = new PrintWriter(fos);
            // print the header
            StringBuffer line = new StringBuffer();
            boolean first = true;
            // The separator goes before every enabled column except the first, so disabled columns
            // leave no empty fields.
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].isEnabled()) {
                    if (first) {
                        first = false;
                    } else {
                        line.append(separator);
                    }
                    line.append(columns[i].getUrl());
                }
            }
            pw.println(line);
            if (mr != null) {
                for (Iterator iterator = mr.iterator(); iterator.hasNext();) {
                    TargetLinkArray tla = (TargetLinkArray) iterator.next();
                    // Referrers are written in the current link sort order. Only referrer lines
                    // are written, so no line carries the target's own address.
                    ArrayList arrays = tla.GetLinkArrays(getLinkComparator());
                    if (arrays == null) {
                        continue;
                    }
                    for (Iterator iterator2 = arrays.iterator(); iterator2
                            .hasNext();) {
                        LinkArray la = (LinkArray) iterator2.next();
                        if (la == null) {
                            continue;
                        }
                        boolean col = true;
                        line = new StringBuffer();
                        for (int i = 0; i < columns.length; i++) {
                            if (columns[i].isEnabled()) {
                                if (col) {
                                    col = false;
                                } else {
                                    line.append(separator);
                                }
                                String strCol = null;
                                
                                // Negative counts and ranks are written as "-", a negative quality
                                // ratio as N/A, the link count as the size of the referrer's kept
                                // link list (0 when null), and nofollow as "-" when zero or below.
                                switch (i) {
                                case 0:
                                    strCol = la.GetReferrerDomain().GetDomain() + "/"
                                            + la.GetURL();
                                    break;
                                case 1:
                                    strCol = la.GetRank() < 0 ? "-" : Integer
                                            .toString(la.GetRank());
                                    break;
                                case 2:
                                    strCol = la.GetAlexaRank() < 0 ? "-"
                                            : Integer.toString(la
                                                    .GetAlexaRank());
                                    break;
                                case 3:
                                    double ratio = la
                                            .GetQualityRatio(Application
                                                    .GetQualityRatio());
                                    strCol = ratio < 0 ? "N/A" : scoreFormat
                                            .format(ratio);
                                    break;
                                case 4:
                                    strCol = la.GetOutboundLinks() < 0 ? "-"
                                            : Integer.toString(la
                                                    .GetOutboundLinks());
                                    break;
                                case 5:
                                    strCol = Integer
                                            .toString(la.GetLinks() == null ? 0
                                                    : la.GetLinks().size());
                                    break;
                                case 6:
                                    strCol = la.GetAdded() < 0 ? "-"
                                            : Integer.toString(la.GetAdded());
                                    break;
                                case 7:
                                    strCol = la.GetRemoved() < 0 ? "-"
                                            : Integer.toString(la.GetRemoved());
                                    break;
                                case 8:
                                    strCol = la.GetNormal() < 0 ? "-"
                                            : Integer.toString(la.GetNormal());
                                    break;
                                case 9:
                                    strCol = la.GetNoFollowLinks() <= 0 ? "-"
                                            : Integer.toString(la
                                                    .GetNoFollowLinks());
                                    break;
                                }
                                line.append(strCol);
                            }
                        }
                        pw.println(line);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a warning with the file path; lines already printed stay in
            // the file.
            Application
                    .logMessage(Level.WARNING, Message.Arg(
                            BacklinksView.resourceBundle,
                            "csv.export.error", report.getPath()), e);
        } finally {
            // Closing the PrintWriter also closes the stream it wraps, so the second close has
            // nothing left to do.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A fresh referrer comparator that uses the same column id and direction as the target sort,
     * so the children under every target are sorted by the column the user chose.
     */
    public Comparator getLinkComparator() {
        LinkArrayComparator cmp = new LinkArrayComparator();
        cmp.setSortColumn(sortModel.getSortColumn());
        cmp.setAscending(sortModel.isSortAscending());
        return cmp;
    }
    
    @Override
    public synchronized void setData(Collection data) {
        Project project = (Project) view.getOwner().getProject();
        targetArrays = new ArrayList();
        // groups the backlinks by target URL id
        IntHashTable tacker = new IntHashTable();
        if (data == null)
            return;
        for (Iterator it = data.iterator(); it.hasNext();) {
            DomainLinkArray dla = (DomainLinkArray) it.next();
            ReferrerDomain refDomain = dla.GetReferrerDomain();
            ArrayList linkArrays = dla.GetLinkArrays();
            for (int i = 0, lenght = linkArrays.size(); i < lenght; i++) {
                LinkArray la = (LinkArray) linkArrays.get(i);
                ArrayList links = la.GetLinks();
                ReferrerURLInfo urlInfo = la.GetReferrerURLInfo();
                for (int j = 0, leng = links.size(); j < leng; j++) {
                    Link link = (Link) links.get(j);
                    int targetID = link.GetTargetURLID();
                    TargetLinkArray tla = (TargetLinkArray) tacker
                            .get(targetID);
                    if (tla == null) {
                        final TargetURLPath path = project.getDatabase().getTargetUrlPathForId(targetID, this);
                        final TargetDomain domain = project.getDatabase().getTargetDomainForUrlId(targetID, this);
                        tla = new TargetLinkArray(domain, path);
                        tacker.put(targetID, tla);
                        targetArrays.add(tla);
                    }
                    tla.AddBacklink(urlInfo, refDomain, link);
                }
            }
        }
    }

    public boolean isAllExpanded() {
        return allExpanded;
    }

    /**
     * Called after every rebuild; a rebuilt tree otherwise takes whatever expansion state the
     * table gives new rows.
     */
    public void applyExpansion() {
        if (allExpanded) {
            treeTable.expandAllNodes();
        } else {
            treeTable.CollapseAllNodes();
        }
    }

    @Override
    public void selectReferrerRow() {
        DomainParser[] referrerUrls = ((Project) mainReport.getProject())
                .getReferrerUrls();
        // Clearing first means that no match leaves nothing selected, which selectRow then treats
        // as a cue to clear the details.
        treeTable.getSelectionModel().clearSelection();
        if (referrerUrls == null || referrerUrls.length < 1) {
            return;
        }
        boolean nosel = false;
        treeTable.getSelectionModel().clearSelection();
        for (int i = 0; i < (treeTable.getRowCount()); i++) {
            TreePath tp = treeTable.getTree().getPathForRow(i);

            if (tp == null) {
                continue;
            }
            Object ob = tp.getLastPathComponent();
            if (ob == null) {
                continue;
            }
            if (ob instanceof TargetLinkArray) {
                TargetLinkArray tla = (TargetLinkArray) ob;
                if (tla.GetDomain().equals(referrerUrls[0].getDomain())) {
                    // The target must be expanded before its children are read, because
                    // getPathForRow only sees rows that are visible.
                    treeTable.getTree().expandRow(i);
                    // get target page
                    int offset = 0;
                    // An empty stored URL keeps offset 0, so the target row itself is selected.
                    String referrerUrl = referrerUrls[0].getUrl().trim();
                    if (referrerUrl.length() > 0) {
                        ArrayList linkArrays = tla
                                .GetLinkArrays(getLinkComparator());
                        if (linkArrays != null) {
                            for (int k = 1; k <= linkArrays.size(); k++) {
                                Object subObj = treeTable.getTree()
                                        .getPathForRow(i + k)
                                        .getLastPathComponent();
                                if (subObj == null) {
                                    continue;
                                }
                                if (subObj instanceof LinkArray
                                        && referrerUrl
                                                .equals(((LinkArray) subObj)
                                                        .GetURL())) {
                                    offset = k;
                                    break;
                                }
                            }
                        }
                    }
                    if (!nosel) {
                        getTreeTable()
                                .getSelectionModel().setSelectionInterval(
                                        i + offset, i + offset);
                        scrollRowToVisible(i + offset);
                        nosel = true;
                    }
                    break;
                }
            }
        }
    }

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getDescription() {
		return viewTitle;
	}

	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}

	@Override
	public void loadData() {

        // Adds the view model's current condition as an entry before loading.
        view.addEntry(view.getModel().getCondition());

		// Keyword categories are loaded here because display filter 11 in selectRow matches link
		// texts against them.
		categories = ((Project) view.getOwner().getProject()).getDatabase().loadKeywords(this);
        ((TargetLinkArrayComparator) sortModel).setGroupByDomain(
            mainReport.getProject().getDatabase().getInt("TargetsSortType", 0));

        // setData runs before firstLoad is set and before the deferred UI work, so the refresh
        // below sees the new targetArrays.
        setData(view.fetchBacklinks(this, false));
        
        firstLoad = true;
        
        // The rest runs later on the event dispatch thread, where Swing components must be
        // changed.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                view.refreshOutputFromFilters();

                if (getTable().getRowCount() == 0)
                {
                    // An empty table means either that every row was filtered out, in which case
                    // no update action is offered, or that there is no data at all, in which case
                    // the project's update task is offered.
                    if (targetArrays != null && targetArrays.size() != 0)
                    {
                        scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
                        scrollPane.SetUpdateAction(null);
                    }
                    else
                    {
                        scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
                        scrollPane.SetUpdateAction(((Project)mainReport.getProject()).getUpdateTask());
                    }
                }
                else
                {
                    scrollPane.SetBackgroundMessage(null);
                }
                getTable().repaint();
                // Reselection comes last, after the refresh from filters has rebuilt the rows.
                selectReferrerRow();
            }
        });
	}

	@Override
	public int getStatus() {
		return -1;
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
		return 0;
	}

	
	@Override
	
	public void reset() {
		try
		{
			mainReport.loadPrimaryResults(this);
		}
		catch (SQLite.Exception e1)
		{
			Application.logMessage(Level.INFO, getDescription() + " failed to retrieve selected primary " + 
					"target IDs for the current date", e1);
		}
		try
		{
			mainReport.loadSecondaryResults(this);
		}
		catch (SQLite.Exception e1)
		{
			Application.logMessage(Level.INFO, getDescription() + " failed to retrieve selected secondary " + 
					"target IDs for the current date", e1);
		}
	}

    @Override
    protected AbstractDetailsPanel createDetailsPanel() {
        return new DetailsPanel(null, mainReport.getProject(), true);
    }

    @Override
    public void refreshData() {
        // Empties both lists and the tree; setting firstLoad is left to refreshView and loadData.
        targetArrays = new ArrayList();
        filteredTargets = new ArrayList();
        treeModel.setTargets(filteredTargets);
        treeModel.buildTree();
        treeTable.updateUI();
        clearLinks();
        clearLinks();
    }

	@Override
	public void showPopup(MouseEvent e) {
		// Only the selection changes here: a popup trigger over a row makes that row the single
		// selection, unless several rows are already selected or the click is not on a row.
		if (treeTable.getSelectedRowCount() > 1) {
			return;
		}
		if(!e.isPopupTrigger()) {
			return;
		}
		Point p = e.getPoint();
		final int row = treeTable.rowAtPoint(p);
		if (row < 0) {
			return;
		}
		treeTable.clearSelection();

		treeTable.getSelectionModel().addSelectionInterval(row, row);
	}
	
    @Override
    public void clearSelection2() {
        int[] widths = new int[12];
        widths[0] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth0", 30);
        widths[1] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth1", 400);
        widths[2] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth2", 50);
        widths[3] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth3", 50);
        widths[4] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth4", 50);
        widths[5] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth5", 150);
        widths[6] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth6", 50);
        widths[7] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth7", 50);
        widths[8] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth8", 50);
        widths[9] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth9", 50);
        widths[10] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth10", 50);
        widths[11] = mainReport.getProject().getDatabase().getInt("MainReport.ColumnWidth11", 50);
        // The stored settings are written and the table rebuilt only when the column selector
        // reports a change.
        if (treeModel.showColumnSelector()) {            
            storeColumnSettings();
            treeTable.setTreeTableModel(treeModel);
            view.getSummaryTable().RefreshTableStructure();
        }
    }
    
    /**
     * Widths are keyed by the model column id of each visible column, the key updateSort reads.
     * Visibility and display position are stored for every column, including hidden ones.
     */
    public void storeColumnSettings() {
        TableColumnInfo[] columns = treeModel.getColumns();
        for (int i = 0; i < treeTable.getColumnModel().getColumnCount(); i++) {
            mainReport
                    .getProject()
                    .getDatabase()
                    .setInt(
                            "MainReport.ColumnWidth"
                                    + treeModel.getModelColumn(i),
                            treeTable.getColumnModel()
                                    .getColumn(i).getWidth());
        }
        for (int i = 0; i < columns.length; i++) {
            mainReport
                    .getProject()
                    .getDatabase()
                    .setBoolean(
                            "Backlinks.ColumnIsSelected"
                                    + columns[i].getColumnId(),
                            columns[i].isSelected());
            mainReport
                    .getProject()
                    .getDatabase()
                    .setInt(
                            "Backlinks.ColumnUIIndex"
                                    + columns[i].getColumnId(),
                            columns[i].getUiIndex());
        }
    }

	@Override
	public int getColumnIdAt(int aColumn) {
		// Turns a view column position into the model column id used by the sort models and
		// settings keys.
		return treeModel.getModelColumn(aColumn);
	}

	@Override
	public int getSelectedCount() {
		// Counts the visible columns of the tree model, or 0 before the model exists.
		return treeModel != null ? treeModel.getVisibleColumnCount() : 0;
	}

	@Override
	public LinkArray getLinkArray() {
        // Only a selected referrer row yields a LinkArray; a target row or no selection gives
        // null.
        TreePath selectionPath = treeTable.getTree().getSelectionPath();
        if (selectionPath == null)
            return null;
        Object obj = selectionPath.getLastPathComponent();
        if (obj == null)
            return null;
        if (obj instanceof LinkArray)
            return (LinkArray) obj;
        return null;
	}

	@Override
	public Object getSelectedObject() {
        TreePath selectionPath = treeTable.getTree().getSelectionPath();
        if (selectionPath == null)
            return null;
        Object obj = selectionPath.getLastPathComponent();
        if (obj == null)
            return null;
        if (obj instanceof LinkArray)
            return (LinkArray) obj;
        if (obj instanceof TargetLinkArray)
            return (TargetLinkArray) obj;
        return null;
	}

	@Override
	protected ArrayList getReferrers() {
        ArrayList _result = new ArrayList();
        for (int i = 0; i < filteredTargets.size(); i++) {
            _result.addAll(((TargetLinkArray) filteredTargets.get(i))
                    .GetLinkArrays());
        }
        return _result;
	}

	@Override
	public void exportFile(File report) {
        final String delimiter = ReportRenderer.csvSeparator();
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            fos = new FileOutputStream(report);
            pw = new PrintWriter(fos);
            // print the header
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < exportColumnKeys.length; i++) {
                if (i != 0) {
                    line.append(delimiter);
                }
                line.append("\""
                        + UserInterface.getMessage(exportColumnKeys[i]) + "\"");
            }
            pw.println(line);
            Project project = (Project)view.getOwner().getProject();
            for (Iterator iter = filteredTargets.iterator(); iter.hasNext();) {
                TargetLinkArray linkArray = (TargetLinkArray) iter.next();
                ArrayList list = linkArray.GetLinkArrays();
                for (int i = 0; i < list.size(); i++) {
                    LinkArray array = (LinkArray) list.get(i);
                    for (Iterator linksIt = array.GetLinks().iterator(); linksIt
                            .hasNext();) {
                        Link link = (Link) linksIt.next();
                        if (link.GetStatus() == 1
                        		|| link.GetStatus() == 3) {
                            continue;
                        }
                        line = new StringBuffer();
                        line
                                .append("\""
                                        + Application // Date added
                                                .GetDateFormatter()
                                                .format(
                                                        new JulianDay(array
                                                                .GetReferrerURLInfo()
                                                                .GetDateAdded())))
                                .append("\"").append(delimiter);

                        line.append( // Referrer URL
                                "\"" + "http://" + array.GetDomain() + "/"
                                        + array.GetURL() + "\"")
                                .append(delimiter);

                        // GetRank returns a byte here; a negative rank is written as "-".
                        line.append(// PageRank
                                array.GetRank() >= 0 ? Byte.toString(array
                                        .GetRank()) : "-").append(delimiter);

                        line.append( // Alexa rank
                                array.GetAlexaRank() >= 0 ? Integer
                                        .toString(array.GetAlexaRank()) : "-")
                                .append(delimiter);

                        double ratio = array.GetQualityRatio(Application
                                .GetQualityRatio());
                        // Unlike exportRowsToCsv, the ratio is written here without formatting.
                        line.append( // Quality ratio
                                ratio < 0 ? "-" : (ratio + ""))
                                .append(delimiter);

                        line.append( // Referrer Title
                                "\"" + String.valueOf(array.GetReferrerURLInfo().GetTitle()).replace("\"", "\"\""))
                                .append("\"").append(delimiter);
                        // The referrer's normal plus added count repeats on every link line of
                        // that referrer.
                        line.append( // Links
                                array.GetNormal() + array.GetAdded()).append(
                                delimiter);

                        line.append( // Link Text
                                "\"" + String.valueOf(link.GetLinkText()).replace("\"", "\"\"")).append("\"").append(
                                delimiter);

                        line.append( // No Follow
                                "\""
                                        + (link.GetNoFollow() ? UserInterface
                                                .getMessage("yes")
                                                : UserInterface
                                                        .getMessage("no")))
                                .append("\"").append(delimiter);

                        TargetDomain domain = project.getDatabase().getTargetDomainById(Integer.valueOf(link.GetTargetDomainID()));
                        TargetURLPath path = project.getDatabase().getTargetUrlPathForId(link.GetTargetURLID(), BacklinksTargetOutputPanel.this); 
                        // A link whose target domain or path cannot be resolved is dropped, and
                        // its partly built line is discarded.
                        if (path == null || domain == null)
                        {
                        	continue;
                        }

                        line.append( // Target URL Address
                                "\"" + "http://" + domain.GetDomain() + "/" + path.GetPath()
                                        + "\"").append(delimiter);
                        // mozRank is the last field, so no delimiter follows it.
                        line.append( // mozRank
                                array.GetReferrerURLInfo().GetMozRank());
                        pw.println(line);
                    }
                }
            }
        } catch (Exception e) {
            Application
                    .logMessage(Level.WARNING, Message.Arg(
                            BacklinksView.resourceBundle,
                            "csv.export.error", report.getPath()), e);
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
	}

    /**
     * Draws the tree column. The label is opaque only when selected, so only selected nodes paint
     * a background. Nodes that implement IRenderTreeNode supply their own text and may supply a
     * colour that replaces the table's foreground when not selected.
     */
    class CustomTreeCellRenderer extends JLabel implements TreeCellRenderer {
        public java.awt.Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean selected, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            if (selected) {
                this.setOpaque(true);
            } else {
                this.setOpaque(false);
            }
            java.awt.Color foreground = treeTable.getForeground();
            if (value instanceof IRenderTreeNode) {
                IRenderTreeNode node = (IRenderTreeNode) value;
                String text = node.GetDisplayString();
                setText(text == null ? "" : text);
                if (node.GetForegroundColor() != null) {
                    foreground = node.GetForegroundColor();
                }
            } else if (value != null && value.toString() != null) {
                setText(value.toString());
            }

            if (selected) {
                setForeground(treeTable.getSelectionForeground());
                setBackground(treeTable.getSelectionBackground());
            } else {
                setForeground(foreground);
                setBackground(treeTable.getBackground());
            }
            return this;
        }
    }
    
    /**
     * Renderer for main report colored by pagerank
     */
    public class MainReportTableRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component renderer = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            Color foreColor = Color.BLACK;
            Color backColor = ReportRenderer.pickRowColor(row, table.getBackground());
            ImageIcon icon = null;
            
            // A null value only gets the row colours, and only when not selected, so the table's
            // selection colours stay.
            if (value == null) {
                if (!isSelected) {
                    setForeground(foreColor);
                    setBackground(backColor);
                }
                return renderer;
            }
            setHorizontalAlignment(SwingConstants.RIGHT);
            int col = treeModel.getModelColumn(column);
            Integer intVal = null;
            // Non-numeric text leaves intVal null. Columns 3 and 7 to 10 read this parsed value.
            try {
                intVal = Integer.valueOf(value.toString());
            } catch (NumberFormatException nfe) {
            }
            if (value instanceof Double) {
                double contentValue = (Double)value;
                setHorizontalAlignment(SwingConstants.CENTER);
                if (contentValue <= 0) {
                    if (contentValue == -2.0) {
                        setText("");
                    } else {
                        setText("N/A");
                    }
                } else {
                    setText(scoreFormat.format(contentValue));
                }                
            }
            switch (col) {
            case 0:
                setText(value.toString());
                break;
            case 2:
                byte rank = -1;
                byte prevRank = -1;
                int date = -1;
                if (value instanceof IRankChange) {
                    rank = ((IRankChange) value).GetRank();
                    prevRank = ((IRankChange) value).GetPreviousRank();
                    date = ((IRankChange) value).GetDateOfPreviousRank();
                }
                String toolTip = null;
                // The tooltip gives the date of the previous rank only when that date is positive.
                if (date > 0) {
                    toolTip = Message.Arg(Application.getMessages(),
                            "last.change.date")
                            + " "
                            + Application.dateFormat.format(new JulianDay(date)
                                    .GetGregorianDate());
                }
                // In rank colour mode with a known rank, an available inverted colour swaps the
                // roles, so the rank colour becomes the background. Otherwise the rank colour is
                // used as text colour.
                if (Application.GetRankColorMode() && rank != -1) {
                    Color forecolor = Application.GetColorForPR(rank);
                    Color backcolor = Application
                            .GetInvertedRankColor(rank);
                    if (backcolor != null) {
                        foreColor = backcolor;
                        backColor = forecolor;
                    }
                } else {
                    foreColor = Application.GetColorForPR(rank);
                }
                RankChangePanel returnPanel = new RankChangePanel();
                returnPanel.SetChange(null, null);
                returnPanel.SetClearFont();
                if (isSelected) {
                    returnPanel.setTextColor(treeTable.getSelectionForeground());
                    returnPanel.SetBackgroundColor(treeTable.getSelectionBackground());
                } else {
                    returnPanel.SetBackgroundColor(backColor);
                    returnPanel.setTextColor(foreColor);
                }
                returnPanel.SetPosition(rank);
                // The change icon comes with the absolute difference, so a move from rank 3 to 5
                // shows 2.
                icon = IconSet.getRankChangeIcon(rank, prevRank);
                if (icon != null) {
                    returnPanel.SetChange(icon, Integer.toString(
                            Math.abs(rank - prevRank)));
                }
                returnPanel.SetToolTip(toolTip);
                setToolTipText(toolTip);
                return returnPanel;
                
            case 3:
                if (intVal != null && intVal.intValue() == -1) {
                    setText(Message.Arg(Application.getMessages(),
                            "n.a"));
                }
                break;
            case 4:
                if (value instanceof Double) {
                    double contentValue = (Double)value;
                    if (contentValue < 0) {
                        setText(Message.Arg(Application.getMessages(),
                                "n.a"));
                    } else {
                        setText(scoreFormat.format(contentValue));
                    }
                } else {
                    setText("");
                }
                break;
            case 7:
                // Columns 7 to 10 colour positive counts blue, red, green and red respectively,
                // and show zero as "-".
                if (intVal.intValue() > 0) {
                    foreColor = Color.BLUE.darker();
                } else if (intVal.intValue() == 0) {
                    setText("-");
                }
                break;
            case 8:
                if (intVal.intValue() > 0) {
                    foreColor = Color.RED.darker();
                } else if (intVal.intValue() == 0) {
                    setText("-");
                }
                break;
            case 9:
                if (intVal.intValue() > 0) {
                    foreColor = Color.GREEN.darker();
                } else if (intVal.intValue() == 0) {
                    setText("-");
                }
                break;
            case 10:
                if (intVal.intValue() > 0) {
                    foreColor = Color.RED.darker();
                } else if (intVal.intValue() == 0) {
                    setText("-");
                }
                break;
            default:
                break;
            }
            // A five-pixel right inset keeps right-aligned numbers off the cell edge.
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            if (!isSelected) {
                setForeground(foreColor);
                setBackground(backColor);
            }
            return renderer;
        }
    }
    
    /**
     * Collapses every node while keeping the previously selected node selected where possible, and
     * records the collapsed state for the next rebuild.
     */
    private class CollapseAllAction extends AbstractAction {
        public CollapseAllAction() {
            super();
            putValue(Action.NAME, Message.Arg(Application.getMessages(),
                    "collapse.all"));
        }

        public void actionPerformed(ActionEvent e) {
            if (treeTable == null) {
                return;
            }
            TreePath selection = treeTable.getTree().getSelectionPath();
            treeTable.CollapseAllNodes();
            // The selected node's row is looked up again after collapsing, since rows shift; JTree
            // gives -1 for a path that is no longer visible.
            int row = treeTable.getTree().getRowForPath(selection);
            treeTable.getSelectionModel()
                    .setSelectionInterval(row, row);
            treeTable
                    .repaint();
            allExpanded = false;
        }
    }

    /**
     * Expands every node, reselects the previously selected node at its new row, and records the
     * expanded state so applyExpansion repeats it after the next rebuild.
     */
    private class ExpandAllAction extends AbstractAction {
        public ExpandAllAction() {
            super();
            putValue(Action.NAME, Message.Arg(Application.getMessages(),
                    "expand.all"));
        }

        public void actionPerformed(ActionEvent e) {
            if (treeTable == null) {
                return;
            }
            TreePath selection = treeTable.getTree().getSelectionPath();
            treeTable.expandAllNodes();
            int row = treeTable.getTree().getRowForPath(selection);
            treeTable.getSelectionModel()
                    .setSelectionInterval(row, row);
            treeTable
                    .repaint();
            allExpanded = true;
        }
    }
    
    /**
     * On a double click on a referrer row, opens the referrer address, domain then path with no
     * scheme prefix, through UrlOpener. Single clicks, target rows and clicks with nothing
     * selected are ignored.
     */
    class CopyUrlMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() < 2) {
                return;
            }
            TreePath selection = treeTable.getTree().getSelectionPath();
            if (selection == null) {
                return;
            }
            Object obj = selection.getLastPathComponent();
            if (obj == null || obj instanceof TargetLinkArray) {
                return;
            }
            LinkArray linkArray = (LinkArray)obj;            
            (new UrlOpener(Application.getMessages())).openUrl(
                    linkArray.GetReferrerDomain().GetDomain() + "/" + linkArray.GetURL());
            return;
        }
    }
}
