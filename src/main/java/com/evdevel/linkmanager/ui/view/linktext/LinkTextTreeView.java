/*
 * Shows link texts as a two-level tree table, in which each link text row groups the referrer URLs
 * that carry it. A details panel sits above the tree in a vertical split pane, and a side panel
 * holds filters for link type, category, text, rank and rank change. refreshData loads categories,
 * keywords and link text arrays. rebuildVisibleArrays then builds filtered copies,
 * sortVisibleArrays orders them, and refreshTable installs them on the event thread and restores
 * the earlier selection. Every filter control ends in that same rebuild, sort and refresh
 * sequence. Filter, column, sort and divider settings go to project settings and the report view,
 * and a background task lists search engine references for a selected row.
 */
package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.sort.LinkTextArrayComparator;
import com.evdevel.linkmanager.sort.LinkTextUrlComparator;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.linkmanager.ui.AbstractDetailsView;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.LinkTextDetailsPanel;
import com.evdevel.linkmanager.ui.LinkTextReport;
import com.evdevel.linkmanager.ui.ProjectLinksView;
import com.evdevel.linkmanager.ui.RankChangeFilter;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.RefreshListener;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.LinkTextSelectionListener;
import com.evdevel.linkmanager.ui.treetable.LinkTextTableModel;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;
import com.evdevel.ui.treetable.TreeTableHeaderRenderer;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/*
 * Tree view of the link texts and the referrer URLs using them.
 */
public class LinkTextTreeView extends LinkTextFilterView {
    /**
     * Link type selector whose position 0 to 4 drives matchesLinkType and the keyword-only rule in
     * rebuildVisibleArrays; its index is also saved as the display filter index.
     */
    private FilterCombo filterCombo;
    /**
     * Owns the tree table, the details panel and the loaded and filtered data; every filter
     * callback in this view ends in its rebuild, sort and refresh methods.
     */
    LinkTextOutputPanel outputPanel;
    private JSplitPane splitPane;
    private FilterChangeListener filterListener;
    /**
     * Tree panel passed to the constructor; the content view is registered with it as a panel
     * model.
     */
    private TreePanel treeViewManager;
    private LinkTextReport projectView;
    /**
     * Becomes true only after refreshData has read link texts, and resetState sets it back to
     * false; update() persists nothing while it is false, so settings are not overwritten from a
     * view that never loaded.
     */
    private boolean stateRestorable = false;
    /**
     * Created in configureColumns and shared with the renderers and header listener, which use it
     * to convert between display and data column indices.
     */
    private LinkTextTableModel treeTableModel;
    private JButton selectColumnsButton;
    protected JTreeTable treeTable;
    private AbstractClearFiltersButton clearFiltersButton;

    /**
     * Project settings keys for the divider, column widths and summary sort state; the column keys
     * get the column position appended, so SUMMARY_COLUMN_KEY + 0 names the width of the first
     * summary column.
     */
    public final static String DIVIDER_LOCATION_KEY =
            "LinkTextReport.TreeView.DividerLocation";
    public final static String SUMMARY_COLUMN_KEY =
            "LinkTextReport.TreeView.SummaryTable.Column";
    public final static String DETAILS_COLUMN_KEY =
            "LinkTextReport.TreeView.DetailsTable.Column";
    public final static String SUMMARY_SORT_COLUMN_KEY =
            "LinkTextReport.TreeView.SummaryTable.SortColumn";
    public final static String SUMMARY_SORT_ORDER_KEY =
            "LinkTextReport.TreeView.SummaryTable.SortOrder";
    public final static String RANK_FILTER_KEY =
            "LinkTextReport.TreeView.RankFilter";

    /**
     * Keys of the Hashtable built by getFilterState and read by applyFilterState; the value under
     * each key is a decimal string, except the free filter text.
     */
    public final static String DISPLAY_FILTER_INDEX_KEY = "display filter index";
    public final static String CATEGORY_FILTER_ID_KEY = "category filter id";
    public final static String FILTER_TEXT_KEY = "filter component text";
    public final static String FILTER_CRITERIA_KEY =
            "filter component criteria";
    public final static String FILTER_SUBCRITERIA_KEY =
            "filter component subcriteria";
    public final static String RANK_FILTER_INDEX_KEY = "rank filter index";
    public final static String RANK_CHANGE_FILTER_INDEX_KEY =
            "rank change filter index";

    /**
     * Filter state waiting to be applied: setPendingFilterState stores it when the panel cannot
     * take it yet, refreshData applies it before reading link texts, and applyFilterState resets
     * it to null.
     */
    private Hashtable pendingFilterState = null;

    public LinkTextTreeView(ToolPanelBase panelBase,
            UIOutputViewManager outputViewManager, TreePanel treePanel) {
        super(panelBase, outputViewManager);
        this.projectView = (LinkTextReport) panelBase;
        treeViewManager = treePanel;
        // The output panel must exist before setContent places it inside the content view, which
        // is in turn registered with the tree panel as a panel model.
        outputPanel = new LinkTextOutputPanel(linkView);
        contentView = new ProjectLinksView(linkView, treePanel, this);
        treeViewManager.addPanelModel((PanelModel) contentView);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        AbstractUserInterface.enableOneTouchExpand(splitPane);
        ((PanelModel) contentView).setContent(outputPanel);

        // Serves as the display combo's action listener; callers switch listening off around
        // programmatic setSelectedIndex calls so that restoring a saved index does not rebuild the
        // tree before the other filters are set.
        filterListener = new FilterChangeListener() {
            @Override
            public void onFilterChanged() {
                outputPanel.rebuildVisibleArrays();
                outputPanel.sortVisibleArrays();
                outputPanel.refreshTable();
            }
        };
        // Category selection changes are delivered straight to the output panel, which implements
        // RefreshListener.
        categoryFilter.SetCategoryChangeListener(outputPanel);
    }

    @Override
    public ChartBase getController() {
        return outputPanel;
    }

    @Override
    public JComponent getMainComponent() {
        // Details panel goes in the top half of the split and the tree table panel in the bottom
        // half; the divider position itself is set later by reset().
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(outputPanel.getDetailsPanel(), BorderLayout.CENTER);
        splitPane.setTopComponent(panel);
        splitPane.setBottomComponent(outputPanel.getMainPanel());
        return splitPane;
    }

    @Override
    public JPanel createSidePanel() {
        // Zero vertical gap and left alignment keep the filter controls in a compact row starting
        // at the left edge.
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setVgap(0);
        flowLayout.setAlignment(FlowLayout.LEFT);
        contentPanel = new JPanel(flowLayout);
        referrerRankFilter = new RankFilter();
        filterPane = new FilterComponent();
        // Criterion 0 filters on the link text and criterion 1 on the referrer domain and path;
        // rebuildVisibleArrays and filterArray branch on exactly these two indices.
        filterPane.AddCriteria(Message.Arg(Application.getMessages(),
                "link.text"), null);
        filterPane.AddCriteria(Message.Arg(Application.getMessages(),
                "cr.url"), null);
        filterPane.SetSelectedIndex(0, 0);
        filterPane.SetFilterText("");

        // -100 is the value matchesRankFilter treats as no rank filter, so every referrer passes
        // initially.
        referrerRankFilter.SetSelectedIndex(-100);
        // Order matters because the combo is read by position: 0 all links, 1 non-image links, 2
        // image links, 3 nofollow links, 4 only link texts that match a keyword.
        String[] displayOptions =
        {
            Message.Arg(Application.getMessages(), "filter.allurls"),
            Message.Arg(Application.getMessages(), "text.links"),
            Message.Arg(Application.getMessages(), "image.links"),
            Message.Arg(Application.getMessages(), "nofollow.links"),
            Message.Arg(Application.getMessages(), "query")
        };

        // Icons pair with displayOptions by position, so both arrays must stay the same length and
        // order.
        String[] filterIcons =
        {
            "com/evdevel/ui/images/all_urls.png",
            "com/evdevel/ui/images/text_links.png",
            "com/evdevel/ui/images/image_links.png",
            "com/evdevel/ui/images/nofolow.png",
            "com/evdevel/ui/images/keyword-filter.png"
        };

        // Rank change selections rerun the same rebuild, sort and refresh sequence as every other
        // filter.
        rankChangeFilter = new RankChangeFilter() {
            @Override
            public void FilterData() {
                outputPanel.rebuildVisibleArrays();
                outputPanel.sortVisibleArrays();
                outputPanel.refreshTable();
            }
        };

        filterCombo = new FilterCombo(displayOptions, filterIcons);
        filterCombo.addActionListener(filterListener);
        JLabel label = new JLabel(Message.Arg(Application.getMessages(),
                "display") + ":");
        label.setVerticalAlignment(SwingConstants.CENTER);
        contentPanel.add(filterCombo);

        label = new JLabel(Message.Arg(Application.getMessages(), "categ.filter"));
        label.setToolTipText(Message.Arg(Application.getMessages(), "categ"));
        label.setVerticalAlignment(JLabel.CENTER);
        contentPanel.add(label);
        contentPanel.add(categoryFilter);
        contentPanel.add(filterPane);
        contentPanel.add(referrerRankFilter);
        contentPanel.add(rankChangeFilter);
        selectColumnsButton = new JButton(IconSet.SELECT_COLUMNS_ICON);
        selectColumnsButton.setFocusable(false);
        selectColumnsButton.setToolTipText(Message.Arg(
                AbstractApplication.getMessages(),
                "currentrank.selectcolumns.title"));
        // On Windows the button is fixed at 24 by 22 pixels through every size setter, so the flow
        // layout cannot stretch or shrink it.
        if (SystemInfo.isWindows()) {
            selectColumnsButton.setMinimumSize(new Dimension(24, 22));
            selectColumnsButton.setMaximumSize(new Dimension(24, 22));
            selectColumnsButton.setPreferredSize(new Dimension(24, 22));
            selectColumnsButton.setSize(new Dimension(24, 22));
        }

        if (SystemInfo.isMac()) {
            selectColumnsButton.setMargin(new Insets(3, 4, 3, 4));
        }
        contentPanel.add(selectColumnsButton);

        // ADD CLEAR FILTERS BUTTON
        clearFiltersButton = new AbstractClearFiltersButton(
                AbstractApplication.getMessages()) {
            @Override
            public void ClearFilters() {
                // The display listener is off while the combo returns to index 0, so that change
                // alone triggers no rebuild. The other filters then go back to their defaults:
                // category 0, empty text, rank -100 and rank change 0. saveFilterState finally
                // hands the cleared selections to the report.
                filterListener.setListening(false);
                filterCombo.setSelectedIndex(0);
                filterListener.setListening(true);
                categoryFilter.SelectIndex(0);
                filterPane.SetFilterText("");
                referrerRankFilter.SetSelectedIndex(-100);
                rankChangeFilter.SetSelectedIndex(0);
                outputPanel.saveFilterState();
            }
        };

        contentPanel.add(Box.createHorizontalStrut(1));
        contentPanel.add(clearFiltersButton);

        // Opens the column selector; the model is reinstalled on the table only when
        // showColumnSelector returns true.
        selectColumnsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resetTableModel();
            }
        });

        return contentPanel;
    }

    /*
     * Determines the default divider position based on the height of the frame.
     */
    private int computeDefaultDividerLocation() {
        // Integer arithmetic truncates; for example, a frame 838 pixels high gives ((838 - 38) *
        // 7) / 10 = 560.
        return ((UserInterface.GetFrame().getHeight() - 38) * 7) / 10;
    }

    @Override
    public void reset() {
        // -1 marks a location that was never saved, which falls back to the value computed from
        // the frame height.
        int dividerLocation = getOwner().getProject().getSettings().getInt(
                DIVIDER_LOCATION_KEY, -1);
        if (dividerLocation == -1) {
            dividerLocation = computeDefaultDividerLocation();
        }

        splitPane.setDividerLocation(dividerLocation);
        // Rank filters and the display index come from the report view, which update() fills; the
        // combo is set with its listener off so that no rebuild runs before the column state is
        // restored.
        referrerRankFilter.SetSelectedIndex(projectView.getRankFilterIndex());
        rankChangeFilter.SetSelectedIndex(projectView.getRankChangeFilterIndex());
        filterListener.setListening(false);
        filterCombo.setSelectedIndex(projectView.getDisplayFilterIndex());
        filterListener.setListening(true);
        // The category filter is restored from the report's chart period index, the same value
        // update() writes from categoryFilter.getSelectedIndex().
        categoryFilter.SelectIndex(projectView.getChartPeriodIndex());
        outputPanel.restoreColumnState();
    }

    @Override
    public void update() {
        if (!stateRestorable) {
            return;
        }
        int dividerLocation = splitPane.getDividerLocation();
        // Locations of zero or below are not stored, so an unrealized or fully collapsed split
        // keeps the last saved value.
        if (dividerLocation > 0) {
            getOwner().getProject().getSettings().putInt(DIVIDER_LOCATION_KEY,
                    dividerLocation);
        }

        // Filter indices are copied to the report view only while this view is shown, whereas
        // column widths and sort state are saved on every call.
        if (isShown()) {
            projectView.setRankFilterIndex(referrerRankFilter.GetSelectedIndex());
            projectView.setRankChangeFilterIndex(rankChangeFilter.GetSelectedIndex());
            projectView.setChartPeriodIndex(categoryFilter.getSelectedIndex());
            projectView.setDisplayFilterIndex(filterCombo.getSelectedIndex());
        }
        outputPanel.saveColumnState();
    }

    @Override
    protected void onFilterSelectionsSaved() {
        linkView.setDisplayFilterIndex(filterCombo.getSelectedIndex());
    }

    @Override
    protected void onFilterSelectionsRestored() {
        // The saved display index is reapplied only when filters are active and the combo already
        // has items, with the listener off so that the selection alone cannot rebuild the tree.
        if (hasActiveFilters() && filterCombo.getItemCount() > 0) {
            filterListener.setListening(false);
            filterCombo.setSelectedIndex(linkView.getDisplayFilterIndex());
            filterListener.setListening(true);
        }
    }

    @Override
    protected boolean hasExtraFilters() {
        // The display combo counts as an extra filter whenever its index differs from the one last
        // stored through onFilterSelectionsSaved.
        return filterCombo.getSelectedIndex() != linkView.getDisplayFilterIndex();
    }

    public boolean isDone() {
        // Completion requires both the content view and the output panel to have finished.
        return ((PanelModel) contentView).isDone() && outputPanel.isDone();
    }

    @Override
    public String getTitle() {
        // Returns an icon resource path rather than text; getLabel supplies the visible name.
        return "com/evdevel/ui/images/tree.png";
    }

    @Override
    public String getLabel() {
        return Message.Arg(Application.getMessages(), "linktext.tree");
    }

    public void showSearchEngineReferences() {
        TreePath path = treeTable.getTree().getSelectionPath();
        if (path == null) {
            JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getMessage("no.item.selected"),
                    UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        Object selectedItem = path.getLastPathComponent();
        // A link text row contributes every referrer URL under it, and a URL row contributes only
        // itself. referrerPaths maps each gathered referrer ID to the domain plus "/" plus the URL
        // path, and a path equal to "/" is dropped so that the slash is not doubled.
        ArrayList referrerIds = new ArrayList();
        final Hashtable referrerPaths = new Hashtable();
        if (selectedItem == null || selectedItem instanceof LinkTextArray) {
            ArrayList linktexturls =
                    ((LinkTextArray) selectedItem).GetLinkTextURLs();
            for (int i = 0; i < linktexturls.size(); i++) {
                LinkTextURL url = (LinkTextURL) linktexturls.get(i);
                referrerIds.add(url.GetReferrerURLInfo().GetGatheredReferrerID());
                String referrerPath =
                        url.GetReferrerDomain().GetDomain() + "/";
                if (!url.GetReferrerURLInfo().GetURLPath().equals("/")) {
                    referrerPath += url.GetReferrerURLInfo().GetURLPath();
                }
                referrerPaths.put(url.GetReferrerURLInfo().GetGatheredReferrerID(),
                        referrerPath);
            }
        } else {
            LinkTextURL url = (LinkTextURL) selectedItem;
            referrerIds.add(url.GetReferrerURLInfo().GetGatheredReferrerID());
            String referrerPath = url.GetReferrerDomain().GetDomain() + "/";
            if (!url.GetReferrerURLInfo().GetURLPath().equals("/")) {
                referrerPath += url.GetReferrerURLInfo().GetURLPath();
            }
            referrerPaths.put(url.GetReferrerURLInfo().GetGatheredReferrerID(),
                    referrerPath);
        }

        // Every search engine ID known to the project goes into the query, so references are read
        // for all engines at once.
        Project project_ = (Project) getOwner().getProject();
        Collection collectionIds = project_.getSearchEngineIdsByName().values();
        final ArrayList indexList = new ArrayList(collectionIds);
        // The database read runs in a background task, and only the dialog or warning is posted
        // back to the event thread.
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void run() {
                final Vector result = new Vector();

                ProjectDbReaderTask tas = new ProjectDbReaderTask() {
                    @Override
                    public void runQuery() throws SQLite.Exception {
                        // The result set is read below as a two-level map: referrer IDs, then
                        // engine IDs per referrer, then a value for each pair that is cast to
                        // Integer and used as the last referral Julian day.
                        IDResultSet searchEngineUpdates =
                                new IDResultSet(0, 1, 2);
                        queryInto(SqlStatements.selectReferrerSearchEngineUpdates(referrerIds,
                                indexList), searchEngineUpdates);
                        for (Integer referrerId : (Set<Integer>) searchEngineUpdates.GetKeys()) {
                            for (Integer engineId : (Collection<Integer>) searchEngineUpdates.GetSecondaryKeys(referrerId)) {
                                Integer lastReferrDate =
                                        (Integer) searchEngineUpdates.GetValue(referrerId,
                                        engineId);
                                LinkTextTreeView.SearchEngineReference se =
                                        new LinkTextTreeView.SearchEngineReference(engineId,
                                        lastReferrDate,
                                        (String) referrerPaths.get(referrerId));
                                result.add(se);
                            }
                        }
                        // Rows are ordered by search engine name, ignoring case, so references
                        // from the same engine sit next to each other in the dialog.
                        Collections.sort(result, new Comparator() {
                            @Override
                            public int compare(Object a, Object b) {
                                SearchEngineReference serA =
                                        (SearchEngineReference) a;
                                SearchEngineReference serB =
                                        (SearchEngineReference) b;
                                return Application.GetSearchEngineManager().getSearchEngineName(serA.engineId.intValue()).compareToIgnoreCase(Application.GetSearchEngineManager().getSearchEngineName(serB.engineId.intValue()));
                            }
                        });
                    }

                    @Override
                    public String getReaderName() {
                        return "Search Engine References Reader";
                    }
                };
                // The queued dialog code reads result only after this call returns, and an empty
                // vector leads to the no-references warning instead of the dialog.
                getOwner().getProject().readDatabasesRetry(tas);

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (result.size() > 0) {
                            new ShowSearchEngineReferrencesDialog(result).ShowDialog();
                        } else {
                            JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                                    UserInterface.getMessage("no.se.ref"),
                                    UserInterface.getMessage("warning"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
                });
            }
        };
        task.start();
    }

    @Override
    public DelegatingDatabase getListModel() {
        return outputPanel;
    }

    @Override
    public void refreshFilters() {
        // Filter refreshes are ignored until the output panel has finished loading.
        outputPanel.refreshIfLoaded();
    }

    private void resetTableModel() {
        if (treeTableModel.showColumnSelector() == true) {
            treeTable.setTreeTableModel(treeTableModel);
        }
    }

    /**
     * drillUp is the popup menu choice: 0 for the drill.down.all item, 1 drill.down.normal, 2
     * drill.down.added, 3 drill.down.removed. It is passed with the link text to
     * setTargetSortType.
     */
    private void drillDown(int drillUp) {
        TreePath path = treeTable.getTree().getSelectionPath();
        if (path == null) {
            JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getMessage("no.item.selected"),
                    UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Object selectedItem = path.getLastPathComponent();

        if (selectedItem != null) {
            LinkTextArray array = null;
            if (selectedItem instanceof LinkTextArray) {
                array = (LinkTextArray) selectedItem;
            } else {
                // A URL row's link text is its parent in the tree path, so drilling from a URL
                // uses the text that groups it.
                path = path.getParentPath();
                array = (LinkTextArray) path.getLastPathComponent();
            }
            if (array != null) {
                projectView.setTargetSortType(array.GetText(), drillUp);
            }
        }
    }

    public Hashtable getFilterState() {
        // Every value is stored as a string. The category is stored by its ID rather than its list
        // position, and applyFilterState passes that ID to SelectCategory.
        Hashtable state = new Hashtable();
        state.put(DISPLAY_FILTER_INDEX_KEY, Integer.toString(
                filterCombo.getSelectedIndex()));
        state.put(CATEGORY_FILTER_ID_KEY, Integer.toString(
                categoryFilter.GetSelectedCategory().GetId()));
        state.put(FILTER_TEXT_KEY, filterPane.GetFilterText());
        state.put(FILTER_CRITERIA_KEY, Integer.toString(
                filterPane.GetSelectedCriteria()));
        state.put(FILTER_SUBCRITERIA_KEY, Integer.toString(
                filterPane.GetSelectedSubCriteria()));
        state.put(RANK_FILTER_INDEX_KEY, Integer.toString(
                referrerRankFilter.GetSelectedIndex()));
        state.put(RANK_CHANGE_FILTER_INDEX_KEY, Integer.toString(
                rankChangeFilter.GetSelectedIndex()));

        return state;
    }

    public void applyFilterState(Hashtable state) {
        // Every key must be present with a numeric string, since Integer.parseInt throws
        // NumberFormatException on null or non-numeric text. The display combo is set with its
        // listener off, and the criteria are selected before the text is set.
        filterListener.setListening(false);
        filterCombo.setSelectedIndex(Integer.parseInt(
                (String) state.get(DISPLAY_FILTER_INDEX_KEY)));
        filterListener.setListening(true);
        categoryFilter.SelectCategory(Integer.parseInt(
                (String) state.get(CATEGORY_FILTER_ID_KEY)));
        filterPane.SetSelectedIndex(Integer.parseInt(
                (String) state.get(FILTER_CRITERIA_KEY)),
                Integer.parseInt((String) state.get(FILTER_SUBCRITERIA_KEY)));
        filterPane.SetFilterText((String) state.get(FILTER_TEXT_KEY));
        referrerRankFilter.SetSelectedIndex(Integer.parseInt(
                (String) state.get(RANK_FILTER_INDEX_KEY)));
        rankChangeFilter.SetSelectedIndex(Integer.parseInt(
                (String) state.get(RANK_CHANGE_FILTER_INDEX_KEY)));
        // Resetting the pending state marks it as consumed, so refreshData will not apply the same
        // state again.
        pendingFilterState = null;
    }

    public void setPendingFilterState(Hashtable filterState) {
        // The state is applied at once only when the output panel has finished and the category
        // list needs no refresh; otherwise refreshData applies it after reloading categories,
        // before its next read.
        if (outputPanel.isDone() && !categoryFilter.IsRefreshNeeded()) {
            applyFilterState(filterState);
            // After an immediate apply, the new selections are handed to the report through
            // saveFilterState.
            outputPanel.saveFilterState();
        } else {
            pendingFilterState = filterState;
        }
    }

    /*
     * Output panel holding the link text tree; the previous selection is
     * restored after each refresh.
     */
    class LinkTextOutputPanel extends AbstractDetailsView implements RefreshListener {
        /**
         * Read by consumeFirstRun together with firstRun; setExpandOnLoad changes it.
         */
        protected boolean expandOnLoad = true;
        /**
         * Comparator for link text rows whose column index is a data column rather than a display
         * position; sortVisibleArrays also derives each array's URL sort mode from it.
         */
        protected ColumnDescriptor sortCriteria;
        /**
         * allArrays holds every link text array from the last load. visibleArrays holds the
         * filtered copies built by rebuildVisibleArrays, plus AlwaysShow arrays shared as they
         * are.
         */
        private ArrayList allArrays;
        private ArrayList visibleArrays;
        /**
         * Selection captured by updateSelection before the model changes, and looked up again by
         * reselectArray afterwards.
         */
        private LinkTextArray selectedArray;
        private LinkTextURL selectedUrl;
        protected boolean firstRun = true;
        private PopupMouseListener tableMouseHandler;

        private boolean allExpanded = false;
        private OpenInBrowser openInBrowserAction;
        private ContactDetailsNavigator contactDetailsAction;
        private ReciprocalRelationCreator reciprocalRelationAction;
        /**
         * True from the start of refreshData until its queued refreshTable finishes on the event
         * thread; refreshData calls in that window return at once.
         */
        private boolean loadingInProgress = false;
        /**
         * Volatile because the event thread clears it while the loading thread polls it.
         */
        private volatile boolean waitingForFilterRestore = false;
        /**
         * Keyword list loaded by refreshData; findKeywordColor walks it in order, so the first
         * matching keyword decides a link text's color.
         */
        private Vector keywords;

        /**
         * Returns the domain at index 0 and the URL path at index 1 for a referrer URL row, and
         * null when nothing or a link text row is selected.
         */
        public String[] getSelectedDomainAndPath() {
            TreePath path = treeTable.getTree().getSelectionPath();
            String[] result = null;
            if (path == null) {
                return null;
            }

            Object selectedItem = path.getLastPathComponent();
            if (selectedItem != null &&
                    !(selectedItem instanceof LinkTextArray)) {
                result = new String[2];
                LinkTextURL url = (LinkTextURL) selectedItem;
                result[0] = url.GetReferrerDomain().GetDomain();
                result[1] = url.GetReferrerURLInfo().GetURLPath();
            }
            return result;
        }

        public boolean matchesRankFilter(IRankChange rankChange) {
            int rankFilter = referrerRankFilter.GetSelectedIndex();
            // Each of the three special values requires a previous rank date and a current rank
            // other than -1. Within that, -2000 keeps rows whose rank is numerically below the
            // previous one, -1000 keeps rows above it, and -3000 keeps any difference.
            switch (rankFilter) {
            case -2000:
                if (rankChange.GetDateOfPreviousRank() == -1 ||
                        rankChange.GetRank() >= rankChange.GetPreviousRank() ||
                        rankChange.GetRank() == -1) {
                    return false;
                }
                return true;
            case -1000:
                if (rankChange.GetDateOfPreviousRank() == -1 ||
                        rankChange.GetRank() <= rankChange.GetPreviousRank() ||
                        rankChange.GetRank() == -1) {
                    return false;
                }
                return true;
            case -3000:
                if (rankChange.GetDateOfPreviousRank() == -1 ||
                        rankChange.GetRank() == rankChange.GetPreviousRank() ||
                        rankChange.GetRank() == -1) {
                    return false;
                }
                return true;
            // -100 switches the rank filter off. createSidePanel() and ClearFilters() both
            // select it.
            case -100:
                return true;
            default:
                // Other values encode a threshold. Values of 100 and above match one exact rank,
                // so 105 keeps only rank 5. Values from 0 to 99 keep ranks greater than the value.
                // Other negatives keep ranks below the absolute value, so -4 keeps ranks under 4.
                if (rankFilter >= 100) {
                    return rankChange.GetRank() ==
                            rankFilter - 100;
                } else if (rankFilter >= 0) {
                    return rankChange.GetRank() > rankFilter;
                } else if (rankFilter < 0) {
                    return rankChange.GetRank() < -rankFilter;
                }
            }
            return false;
        }

        public LinkTextOutputPanel(ToolPanelBase panel) {
            super(panel);
            // Default comparator; restoreColumnState later sets its column and direction from
            // project settings.
            sortCriteria = new LinkTextArrayComparator();
        }

        public JTable getTable() {
            return treeTable;
        }

        /**
         * <p> Reset table selection information</p>
         */
        public void resetState() {
            allArrays = new ArrayList();
            visibleArrays = new ArrayList();
            firstRun = true;
            // Resetting stateRestorable also stops update() from persisting anything until the
            // next load completes.
            stateRestorable = false;
            referrerCategoryResultset = null;
        }

        /*
         * This will search for the link text that contains the linked URL
         * from before a refresh occured and will reselect it.
         */
        public void reselectArray() {
            // The selection is cleared first, so nothing stays selected when the previous link
            // text is no longer visible.
            treeTable.getSelectionModel().clearSelection();
            if (selectedArray == null) {
                return;
            }

            // Rows are scanned from the top and the first link text row with equal text wins;
            // equals makes the comparison case-sensitive.
            for (int row = 0; row < treeTable.getRowCount(); row++) {
                TreePath path = treeTable.getTree().getPathForRow(row);
                if (path == null) {
                    continue;
                }

                Object selectedItem = path.getLastPathComponent();
                if (selectedItem == null) {
                    continue;
                }
                if (!(selectedItem instanceof LinkTextArray)) {
                    continue;
                }

                LinkTextArray array = (LinkTextArray) selectedItem;
                if (array.GetText().equals(selectedArray.GetText())) {
                    // Expanding the row puts its URL rows at row + 1 through row + n, where the
                    // previously selected URL is matched by domain ID and gathered referrer ID.
                    treeTable.getTree().expandRow(row);
                    // relativeRow stays 0 when no URL was selected or none matches, which selects
                    // the link text row itself; for example, text at row 4 and a match as its
                    // second child selects row 6.
                    int relativeRow = 0;
                    if (selectedUrl != null) {
                        ArrayList linktexturls = array.GetLinkTextURLs();
                        if (linktexturls != null) {
                            for (int aux = 1;aux <= linktexturls.size();aux++) {
                                TreePath auxPath = treeTable.getTree().getPathForRow(row + aux);
                                selectedItem = auxPath.getLastPathComponent();
                                if (selectedItem == null) {
                                    continue;
                                }
                                if (!(selectedItem instanceof LinkTextURL)) {
                                    continue;
                                }
                                LinkTextURL url = (LinkTextURL) selectedItem;
                                if (selectedUrl.GetReferrerDomain().GetID().equals(
                                        url.GetReferrerDomain().GetID()) &&
                                        selectedUrl.GetReferrerURLInfo().GetGatheredReferrerID().equals(
                                        url.GetReferrerURLInfo().GetGatheredReferrerID())) {
                                    relativeRow = aux;
                                    break;
                                }
                            }
                        }
                    }
                    treeTable.getSelectionModel().setSelectionInterval(row + relativeRow, row + relativeRow);
                    scrollRowToVisible(row + relativeRow);
                    return;
                }
            }
        }

        // Remembers the selected link text array and URL.
        private void updateSelection() {
            // A URL selection records both the URL and its parent link text, while any other node
            // type resets both fields to null.
            TreePath path = treeTable.getTree().getSelectionPath();
            if (path == null) {
                selectedArray = null;
                selectedUrl = null;
                return;
            }

            Object selectedItem = path.getLastPathComponent();
            if (selectedItem == null) {
                selectedArray = null;
                selectedUrl = null;
                return;
            }

            if (selectedItem instanceof LinkTextURL) {
                LinkTextURL url = (LinkTextURL) selectedItem;
                selectedUrl = url;
                path = path.getParentPath();
                selectedArray = (LinkTextArray) path.getLastPathComponent();
            } else if (selectedItem instanceof LinkTextArray) {
                selectedArray = (LinkTextArray) selectedItem;
                selectedUrl = null;
            } else {
                selectedArray = null;
                selectedUrl = null;
            }
        }

        public String getSelectedUrlForRelation() {
            // The warning appears when no row is selected, but the lookup below still runs and
            // returns null in that case.
            if (treeTable.getSelectedRow() == -1) {
                JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                        Application.getMessages().getString("no.url.selected"));
            }
            return getSelectedUrl();
        }

        public String getSelectedUrl() {
            Project project = (Project) linkView.getProject();
            TreePath path = treeTable.getTree().getSelectionPath();
            if (path == null) {
                return null;
            }

            Object selectedItem = path.getLastPathComponent();
            if (selectedItem == null) {
                return null;
            }

            // For a URL row the project is sized for one referrer URL, and slot 0 receives this
            // path and domain before the display string is built. Link text rows leave the project
            // untouched and return null.
            String[] auxString = outputPanel.getSelectedDomainAndPath();
            if (auxString != null) {
                project.allocateReferrerUrls(1);
                project.setReferrerUrl(auxString[1], auxString[0], 0);
            }
            if (auxString != null) {
                // A path equal to "/" is dropped, so the result is the domain followed by a single
                // slash.
                return (auxString[0] + "/" +
                        (auxString[1].equals("/") ? "" : auxString[1]));
            } else {
                return null;
            }
        }

        /*
         * Return true if the tree should be expanded or the report was just
         * loaded the first time.
         */
        protected boolean consumeFirstRun() {
            // With expandOnLoad false, the first call returns true and later calls return false;
            // with it true, every call returns true.
            boolean result = (expandOnLoad || firstRun);
            if (firstRun) {
                firstRun = false;
            }
            return result;
        }

        protected void setExpandOnLoad(boolean flag) {
            expandOnLoad = flag;
        }

        protected int getSortColumn() {
            return sortCriteria.getColumnIndex();
        }

        @Override
        protected void configureColumns() {
            // The model starts empty, and refreshTable fills it later with visibleArrays.
            treeTableModel = new LinkTextTableModel(new ArrayList());
            treeTable = new JTreeTable(treeTableModel, new CustomTreeCellRenderer());
            // Three mouse listeners are attached here and below: referrer clicks record the
            // selected URL on the project, the popup listener shows the context menu, and the
            // double-click listener opens search engine references.
            treeTable.addMouseListener(new ReferrerClickListener());

            tableMouseHandler = new PopupMouseListener(createPopupMenu());
            treeTable.addMouseListener(tableMouseHandler);

            LinkTextSummaryTableRenderer renderer =
                    new LinkTextSummaryTableRenderer();

            // One summary renderer handles both Integer and String cells and chooses its layout by
            // data column.
            treeTable.setDefaultRenderer(Integer.class, renderer);
            treeTable.setDefaultRenderer(String.class, renderer);
            treeTable.addMouseListener(new TableDoubleClickListener());

            // Tree selection changes feed the details panel.
            LinkTextSelectionListener l = new LinkTextSelectionListener();
            treeTable.addTreeSelectionListener(l);
            l.setInfoPanel(detailsPanel);

            treeTable.addHeaderListener(new HeaderClickListener());
            // The header renderer receives the comparator's data column and maps it to a display
            // index, so the sort arrow follows its column after columns are reordered or hidden.
            treeTable.setHeaderRenderer(new TreeTableHeaderRenderer(
                    sortCriteria) {
                @Override
                protected int GetComparatorCriteria(ColumnDescriptor comparator) {
                    return treeTableModel.toDisplayIndex(
                            comparator.getColumnIndex());
                }
            });
        }

        @Override
        protected JComponent createContent() {
            return treeTable;
        }

        @Override
        protected Rectangle getRowRect(int row) {
            // A row's rectangle is taken from its first column cell, including intercell spacing.
            return treeTable.getCellRect(row, 0, true);
        }

        @Override
        protected void updateRows() {
            // Reinstalling the model makes the table pick up its current rows; this is skipped
            // until configureColumns has created the model.
            if (treeTableModel != null) {
                treeTable.setTreeTableModel(treeTableModel);
            }
        }

        @Override
        public JPopupMenu createPopupMenu() {
            // A new menu is built on each call and stored in popupMenu, which showPopup then
            // extends with URL actions.
            popupMenu = new JPopupMenu();
            CollapseAllAction collapseAllAction1 = new CollapseAllAction();
            popupMenu.add(collapseAllAction1);
            ExpandAllAction expandAllAction = new ExpandAllAction();
            popupMenu.add(expandAllAction);
            JMenuItem mi = new JMenuItem(UserInterface.getMessage("show.se.reference"));
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showSearchEngineReferences();
                }
            });
            mi.setIcon(IconSet.SHOW_REFERENCE_ICON);
            popupMenu.add(mi);
            JMenu drillDown = new JMenu(UserInterface.getMessage(
                    "drill.down"));
            UserInterface.configureMenuMargin(drillDown);
            // The four drill-down items differ only in the number passed to drillDown.
            JMenuItem item = new JMenuItem(UserInterface.getMessage(
                    "drill.down.all"));
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LinkTextTreeView.this.drillDown(0);
                }
            });
            drillDown.add(item);
            item = new JMenuItem(UserInterface.getMessage("drill.down.normal"));
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LinkTextTreeView.this.drillDown(1);
                }
            });
            drillDown.add(item);

            item = new JMenuItem(UserInterface.getMessage("drill.down.added"));
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LinkTextTreeView.this.drillDown(2);
                }
            });
            drillDown.add(item);

            item = new JMenuItem(UserInterface.getMessage(
                    "drill.down.removed"));
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LinkTextTreeView.this.drillDown(3);
                }
            });
            drillDown.add(item);

            popupMenu.add(drillDown);
            return popupMenu;
        }

        public void saveFilterState() {
            // Stores the content view's data in the report view and registers this panel through
            // linkView.addAction.
            projectView.setProjectData(contentView.getData());
            linkView.addAction(this);
        }

        @Override
        public void clearLinks() {
            super.clearLinks();
            // Once the model exists, clearing also reinstalls the model and empties the details
            // panel.
            if (treeTableModel != null) {
                updateRows();
                detailsPanel.SetLinks(new ArrayList());
            }
        }

        public boolean isAllExpanded() {
            return allExpanded;
        }

        public void applyExpansion() {
            // Reapplies the last Expand all or Collapse all choice; refreshTable calls this after
            // every reload.
            if (allExpanded) {
                treeTable.expandAllNodes();
            } else {
                treeTable.CollapseAllNodes();
            }
        }

        public void restoreColumnState() {
            // Column visibility and order come from settings keyed by column ID, defaulting to
            // visible and to the ID as UI index. The model is then re-sorted and reinstalled
            // before widths are read, so the widths apply to the new column set.
            TableColumnInfo[] columns = treeTableModel.getColumns();
            for (int i = 0; i < columns.length; i++) {
                boolean columnSelected = projectView.getProject().getSettings().getBoolean("LinkText.ColumnIsSelected" + columns[i].getId(), true);
                int uiIndex = projectView.getProject().getSettings().getInt("LinkText.ColumnUIIndex" + columns[i].getId(), columns[i].getId());
                columns[i].setUIIndex(uiIndex);
                columns[i].setSelected(columnSelected);
            }
            treeTableModel.setColumns(columns);
            treeTableModel.sortColumns();
            treeTable.setTreeTableModel(treeTableModel);

            TableColumnModel columnModel = treeTable.getColumnModel();
            // Summary widths are keyed by position, not column ID; defaults are 20 for position 0,
            // 500 for position 1 and 300 for the rest.
            for (int i = 0;i < columnModel.getColumnCount();i++) {
                TableColumn column = columnModel.getColumn(i);
                int defaultWidth = 300;
                if (i == 0) {
                    defaultWidth = 20;
                }
                if (i == 1) {
                    defaultWidth = 500;
                }
                int width =
                        linkView.getProject().getSettings().getInt(
                        SUMMARY_COLUMN_KEY + i, defaultWidth);
                column.setPreferredWidth(width);
            }

            TableColumnModel detailColumnModel =
                    detailsPanel.GetDetailTable().getColumnModel();
            // Details table defaults are 500 for the first column and 300 for the others.
            for (int i = 0;i < detailColumnModel.getColumnCount();i++) {
                TableColumn column = detailColumnModel.getColumn(i);
                int defaultWidth = 300;
                if (i == 0) {
                    defaultWidth = 500;
                }
                int width = linkView.getProject().getSettings().getInt(
                        DETAILS_COLUMN_KEY + i, defaultWidth);

                column.setPreferredWidth(width);
            }

            // Sorting defaults to data column 3 ascending when nothing is saved, and
            // sortVisibleArrays maps column 3 to URL sort mode 1.
            sortCriteria.setColumnIndex(linkView.getProject().getSettings().getInt(
                    SUMMARY_SORT_COLUMN_KEY, 3));
            sortCriteria.setAscending(linkView.getProject().getSettings().getBoolean(
                    SUMMARY_SORT_ORDER_KEY, true));
        }

        public void saveColumnState() {
            // Writes the keys restoreColumnState reads, using each column's actual width rather
            // than its preferred width.
            TableColumnModel columnModel = treeTable.getColumnModel();
            for (int i = 0;i < columnModel.getColumnCount();i++) {
                TableColumn column = columnModel.getColumn(i);
                int width = column.getWidth();
                linkView.getProject().getSettings().putInt(
                        SUMMARY_COLUMN_KEY + i, width);
            }
            TableColumnModel detailColumnModel =
                    detailsPanel.GetDetailTable().getColumnModel();
            for (int i = 0;i < detailColumnModel.getColumnCount();i++) {
                TableColumn column = detailColumnModel.getColumn(i);
                int width = column.getWidth();
                linkView.getProject().getSettings().putInt(
                        DETAILS_COLUMN_KEY + i, width);
            }

            TableColumnInfo[] columns = treeTableModel.getColumns();
            for (int i = 0; i < columns.length; i++) {
                projectView.getProject().getSettings().putBoolean("LinkText.ColumnIsSelected" + columns[i].getId(), columns[i].isSelected());
                projectView.getProject().getSettings().putInt("LinkText.ColumnUIIndex" + columns[i].getId(), columns[i].getUIIndex());
            }

            linkView.getProject().getSettings().putInt(
                    SUMMARY_SORT_COLUMN_KEY, sortCriteria.getColumnIndex());
            linkView.getProject().getSettings().putBoolean(
                    SUMMARY_SORT_ORDER_KEY, sortCriteria.isAscending());
        }

        OpenInBrowser getOpenInBrowserAction() {
            // The URL actions are created on first use and then reused by every popup menu.
            if (openInBrowserAction == null) {
                openInBrowserAction = new OpenInBrowser();
            }
            return openInBrowserAction;

        }

        ContactDetailsNavigator getContactDetailsAction() {
            if (contactDetailsAction == null) {
                contactDetailsAction = new ContactDetailsNavigator();
            }
            return contactDetailsAction;
        }

        ReciprocalRelationCreator getReciprocalRelationAction() {
            if (reciprocalRelationAction == null) {
                reciprocalRelationAction = new ReciprocalRelationCreator();
            }
            return reciprocalRelationAction;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getDescription() {
            return "LinkTextOutputPanel";
        }

        @Override
        public AbstractResultSet getResultSet() {
            return null;
        }

        /** Run as an action of the report, the panel reads its link texts (refreshData). */
        @Override
        public void loadData() {
            refreshData();
        }

        @Override
        public void refreshData() {
            // Nothing loads while the view is hidden.
            if (!LinkTextTreeView.this.isShown()) {
                return;
            }

            if (loadingInProgress) {
                return;
            }

            loadingInProgress = true;

            // Keywords and referrer categories are reloaded on each refresh; the category list is
            // pushed into the filter when the filter reports a needed refresh or is still empty.
            keywords = ((Project) projectView.getProject()).getDatabase().loadKeywords(this);
            referrerCategoryResultset = ((Project) projectView.getProject()).getDatabase().refreshReferrerCategories(false, this);
            boolean categoriesChanged = categoryFilter.IsRefreshNeeded();
            if (categoriesChanged || categoryFilter.getItemCount() == 0) {
                categoryFilter.SetCategories(referrerCategoryResultset.GetValuesAsVector());
            }
            // A changed category list also resets the saved filter selections of the view.
            if (categoriesChanged) {
                LinkTextTreeView.this.resetFilterSelections();
            }

            // The pending state is applied on the event thread while this thread polls every 100
            // ms until the flag drops. That requires refreshData to run off the event thread,
            // since only the queued task resets the flag. Interruptions are swallowed and the loop
            // continues.
            if (pendingFilterState != null) {
                waitingForFilterRestore = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            applyFilterState(pendingFilterState);
                        } finally {
                            waitingForFilterRestore = false;
                        }
                    }
                });

                while (waitingForFilterRestore) {
                    try {
                        Thread.sleep(100);

                    } catch (InterruptedException iex) {
                    }
                }
            }

            // A null collection becomes an empty list. Filtering and sorting happen here on the
            // calling thread, and only refreshTable is posted to the event thread.
            Collection linkTextArrays = linkView.getLinkTextArrays(this);
            stateRestorable = true;
            allArrays = (linkTextArrays == null ? new ArrayList() :
                    new ArrayList(linkTextArrays));
            rebuildVisibleArrays();
            sortVisibleArrays();
            // Refresh the table
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshTable();
                    // loadingInProgress is reset only after the table has been refreshed, so no
                    // new load can start while the previous table update is still queued.
                    loadingInProgress = false;
                }
            });

        }

        /**
         * Builds a new array of filtered URL copies: each URL must pass the text, rank change,
         * rank and category tests and keeps only links of the selected type.
         */
        private LinkTextArray filterArray(LinkTextArray linkSrc) {
            LinkTextArray result =
                    new LinkTextArray(linkSrc.GetText());
            JulianDay today = new JulianDay();
            // Today's Julian day is read once per array and passed to the rank change filter for
            // every URL.
            int currentDay = today.GetJulianDay();
            for (int i = 0; i < linkSrc.GetLinkTextURLs().size(); i++) {
                LinkTextURL src = linkSrc.GetLinkTextURLAt(i);
                // URL text matching applies only under criterion 1 and uses the domain plus "/"
                // plus the path, with a "/" path dropped as in getSelectedUrl.
                if (filterPane.GetSelectedCriteria() == 1 && !matchesFilterText(
                        src.GetReferrerDomain().GetDomain() + "/" +
                        (src.GetReferrerURLInfo().GetURLPath().equals("/") ? "" :
                        src.GetReferrerURLInfo().GetURLPath()))) {
                    continue;
                }
                if (!RankChangeFilter.Matches(src.GetReferrerURLInfo(),
                        currentDay, rankChangeFilter.GetSelectedIndex()) ||
                        !matchesRankFilter(src.GetReferrerURLInfo())) {
                    continue;
                }
                LinkTextURL url = new LinkTextURL(
                        src.GetReferrerID(), src.GetReferrerURLInfo(),
                        src.GetReferrerDomain(), src.GetTitle(),
                        src.GetOutboundLinks());
                // A URL still in the default category takes its domain's category, both for the
                // color lookup and for the Matches test below.
                int categoryId = src.GetReferrerURLInfo().GetCategoryID();
                if (categoryId == ReferrerCategory.GetDefaultCategory().GetId()) {
                    categoryId = src.GetReferrerDomain().GetCategoryID();
                }
                ReferrerCategory category =
                        (ReferrerCategory) referrerCategoryResultset.GetValue(
                        Integer.valueOf(categoryId));
                if (!ReferrerCategory.Matches(categoryId,
                        src.GetReferrerDomain().GetCategoryID(),
                        categoryFilter.GetSelectedCategory(),
                        categoryFilter.GetReferrerCategories())) {
                    continue;
                }

                // The category color becomes the URL's text color, and black is used when the
                // category is missing from the loaded result set.
                if (category != null) {
                    url.SetForeColor(category.GetColor());
                } else {
                    url.SetForeColor(Color.BLACK);
                }
                url.SetDetailsUIIndex(src.GetUIIndex());
                ArrayList<Link> linkData = (ArrayList<Link>) src.GetLinks();
                for (Link link : linkData) {
                    if (!matchesLinkType(link)) {
                        continue;
                    }
                    url.AddLink(link);
                }
                // A URL left with no links after the type filter is dropped, and
                // rebuildVisibleArrays drops arrays left with no URLs.
                if (url.GetLinks().size() > 0) {
                    result.AddLinkTextURL(url);
                }
            }
            return result;
        }

        // Return true if the link satisfies the selected link type.
        private boolean matchesLinkType(Link link) {
            // Index 0 and the keyword-only index 4 accept every link; 1 accepts non-image links, 2
            // image links and 3 nofollow links, and any other index rejects.
            int selectedIndex = filterCombo.getSelectedIndex();
            if (selectedIndex == 0 || selectedIndex == 4) {
                return true;
            }

            if (selectedIndex == 1 && !link.IsImageLink()) {
                return true;
            }
            if (selectedIndex == 2 && link.IsImageLink()) {
                return true;
            }
            if (selectedIndex == 3 && link.GetNoFollow()) {
                return true;
            }

            return false;
        }

        private Color findKeywordColor(String linkText) {
            // Returns null when no keyword matches, which under display index 4 hides the link
            // text.
            for (Keyword keyword : (Vector<Keyword>) keywords) {
                if (Keyword.Matches(linkText, keyword)) {
                    return keyword.GetColor();
                }
            }

            return null;
        }

        // Filter the link arrays and put the result in visibleArrays.
        public void rebuildVisibleArrays() {
            // The list is replaced before the null check, so with no loaded data the visible list
            // is empty rather than stale.
            visibleArrays = new ArrayList();
            int searchType = filterPane.GetSelectedCriteria();
            if (allArrays == null) {
                return;
            }

            for (Object objectSource : allArrays) {
                LinkTextArray linkSrc = (LinkTextArray) objectSource;
                // AlwaysShow arrays bypass every filter and are added as the original object,
                // without filtering or keyword color.
                if (linkSrc.AlwaysShow()) {
                    visibleArrays.add(linkSrc);
                    continue;
                }

                Color color = findKeywordColor(linkSrc.GetText());

                if (filterCombo.getSelectedIndex() == 4 && color == null) {
                    continue;
                }

                LinkTextArray result = filterArray(linkSrc);
                // Under criterion 0 the filter text is tested against the link text; under other
                // criteria filterArray has already applied it to URLs. Surviving arrays get the
                // keyword color when one was found.
                if (searchType != 0 || matchesFilterText(result.GetText())) { // Filter link texts
                    if (result.GetLinkTextURLs().size() > 0) {
                        if (color != null) {
                            result.SetColor(color);
                        }
                        visibleArrays.add(result);
                    }
                }
            }
        }

        // Sort the visible arrays based on the user preference.
        public void sortVisibleArrays() {
            // Link text rows are sorted by sortCriteria, and then each array's URL list is sorted
            // in place in the same direction. Data column 1 maps to URL sort mode 0, column 2 to
            // mode 2, column 3 to mode 1, and any other column to mode 0.
            Collections.sort(visibleArrays, sortCriteria);
            int sortColumn;
            int sortMode;
            for (Object obj : visibleArrays) {
                sortMode = -1;
                LinkTextArray item = (LinkTextArray) obj;
                LinkTextUrlComparator comp = new LinkTextUrlComparator();
                sortColumn = sortCriteria.getColumnIndex();
                switch (sortColumn) {
                case 1:
                    sortMode = 0;
                    break;
                case 2:
                    sortMode = 2;
                    break;
                case 3:
                    sortMode = 1;
                    break;
                default:
                    break;
                }
                if (sortMode == -1) {
                    comp.setSortMode(0);
                } else {
                    comp.setSortMode(sortMode);
                }
                comp.setAscending(sortCriteria.isAscending());
                if (item.GetLinkTextURLs() != null) {
                    Collections.sort(item.GetLinkTextURLs(), comp);
                }
            }
        }

        // Update the tree
        public void refreshTable() {
            // The current selection must be captured before setItems replaces the rows, because
            // reselectArray looks it up afterwards.
            updateSelection();
            treeTableModel.setItems(visibleArrays);
            treeTableModel.resetRoot();
            // the tree takes the new root (and opens it) as the model tells of it
            treeTableModel.reload();
            treeTable.updateUI();
            // With nothing loaded, the no-data message is shown with the project's update task;
            // when filters hid everything, the filter message is shown without an action;
            // otherwise the message is removed.
            if (allArrays == null || allArrays.size() == 0) {
                scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
                scrollPane.SetUpdateAction(((Project) linkView.getProject()).getUpdateTask());
            } else if (visibleArrays.size() == 0) {
                scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
                scrollPane.SetUpdateAction(null);
            } else {
                scrollPane.SetBackgroundMessage(null);
            }

            // Expansion is applied before reselecting so that reselectArray sees the final row
            // layout. clearLinks empties the details first and runs again when no row could be
            // reselected.
            applyExpansion();
            clearLinks();
            reselectArray(); // Put the selection back.
            if (treeTable.getSelectedRow() == -1) {
                clearLinks();
            }
        }

        public void refreshIfLoaded() {
            if (!isDone()) {
                return;
            }
            rebuildVisibleArrays();
            sortVisibleArrays();
            refreshTable();
        }

        @Override
        public int getCount() {
            // -1 is returned as the count.
            return -1;
        }

        @Override
        public JulianDay getStartDay() {
            return null;
        }

        @Override
        public JulianDay getEndDay() {
            return null;
        }

        @Override
        public int getStatus() {
            return 0;
        }

        @Override
        public void reset() {
            try {
                // Failures to refresh link texts are logged at INFO level and otherwise ignored.
                linkView.refreshLinkTexts(this);
            } catch (SQLite.Exception ex) {
                AbstractApplication.logError(
                        Level.INFO,
                        getDescription() +
                        " failed to retrieve selected target IDs for the current date",
                        ex);
            }
        }

        @Override
        protected AbstractDetailsPanel createDetailsPanel() {
            return new LinkTextDetailsPanel(null, linkView.getProject());
        }

        public void refresh() {
            rebuildVisibleArrays();
            sortVisibleArrays();
            refreshTable();
        }

        @Override
        public void showPopup(MouseEvent e) {
            // No menu is shown while several rows are selected; otherwise the row under the
            // pointer becomes the only selection and a fresh menu is installed.
            if (treeTable.getSelectedRowCount() > 1) {
                return;
            }
            if (e.isPopupTrigger()) {
                Point point = e.getPoint();
                int row = treeTable.rowAtPoint(point);
                if (row < 0) {
                    return;
                }
                treeTable.clearSelection();
                treeTable.getSelectionModel().addSelectionInterval(row, row);
                tableMouseHandler.setPopup(createPopupMenu());

                // URL actions are only offered for referrer URL rows
                TreePath path = treeTable.getTree().getSelectionPath();
                if (path == null) {
                    return;
                }

                Object selectedItem = path.getLastPathComponent();
                if (selectedItem == null || (selectedItem instanceof LinkTextArray)) {
                    return;
                }

                // The URL actions are appended below a separator, after the base menu items.
                popupMenu.addSeparator();
                popupMenu.add(getOpenInBrowserAction());
                popupMenu.add(getContactDetailsAction());
                popupMenu.add(getReciprocalRelationAction());
            }
        }

        /*
         * Handle the sorting by a header when it is clicked.
         */
        class HeaderClickListener implements TreeSortListener {
            @Override
            public void onHeaderClick(SortEvent se) {
                // The clicked display column is converted to a data column before it is stored,
                // because sortCriteria and sortVisibleArrays work with data indices.
                int displayColumnIndex = se.getColumnIndex();
                int dataColumnIndex = treeTableModel.toDataIndex(displayColumnIndex);
                sortCriteria.setColumnIndex(dataColumnIndex);
                sortVisibleArrays();
                refreshTable();

                // re-paint table header to get arrow icons where appropriate
                MouseEvent mouseEvent = se.getMouseEvent();
                if (mouseEvent != null &&
                        mouseEvent.getSource() instanceof JTableHeader) {
                    JTableHeader header =
                            (JTableHeader) mouseEvent.getSource();
                    header.repaint();
                }
            }
        }

        private class ExpandAllAction extends AbstractAction {
            public ExpandAllAction() {
                putValue(Action.NAME, Message.Arg(Application.getMessages(),
                        "expand.all"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (treeTable == null) {
                    return;
                }
                // The selected path is read before expanding and its new row is selected
                // afterwards, because expanding shifts row numbers; allExpanded makes later
                // refreshes repeat the expansion.
                TreePath path = treeTable.getTree().getSelectionPath();
                treeTable.expandAllNodes();
                int row = treeTable.getTree().getRowForPath(path);
                treeTable.getSelectionModel().setSelectionInterval(row, row);
                treeTable.repaint();
                allExpanded = true;
            }
        }

        private class CollapseAllAction extends AbstractAction {

            public CollapseAllAction() {
                putValue(Action.NAME, Message.Arg(Application.getMessages(),
                        "collapse.all"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (treeTable == null) {
                    return;
                }

                // As with expanding, the selection is found again by path after collapsing, and
                // allExpanded false makes applyExpansion collapse on later refreshes.
                TreePath path = treeTable.getTree().getSelectionPath();
                treeTable.CollapseAllNodes();
                int row = treeTable.getTree().getRowForPath(path);
                treeTable.getSelectionModel().setSelectionInterval(row, row);
                treeTable.repaint();
                allExpanded = false;
            }
        }

        /**
         * <p> Handles double click events on the table </p>
         */
        class TableDoubleClickListener extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Single clicks are ignored, and so are double clicks that leave no selection or a
                // link text row selected.
                if (e.getClickCount() < 2) {
                    return;
                }

                TreePath path = treeTable.getTree().getSelectionPath();
                if (path == null) {
                    return;
                }

                Object selectedItem = path.getLastPathComponent();
                if (selectedItem == null ||
                        (selectedItem instanceof LinkTextArray)) {
                    return;
                }

                showSearchEngineReferences();
            }
        }

        /*
         * Navigates to the dialog with advanced contact details for current
         * selected row.
         */
        class ContactDetailsNavigator extends AbstractAction {

            ContactDetailsNavigator() {
                super(Application.getMessages().getString(
                        "view.contact.details"),
                        new ImageIcon(ClassLoader.getSystemResource(
                        "com/evdevel/ui/images/show-contact16.png")));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath path = treeTable.getTree().getSelectionPath();
                if (path == null) {
                    return;
                }

                Object selectedItem = path.getLastPathComponent();
                if (selectedItem == null ||
                        (selectedItem instanceof LinkTextArray)) {
                    return;
                }

                LinkTextURL url = (LinkTextURL) selectedItem;
                Project project_ = (Project) projectView.getProject();
                // Opens the project's target domain view for the referrer domain of the selected
                // URL.
                project_.showTargetDomain(url.GetReferrerDomain().GetDomain());
            }
        }

        class ReciprocalRelationCreator extends AbstractAction {

            ReciprocalRelationCreator() {
                super(Application.getMessages().getString("create.rel"),
                        new ImageIcon(ClassLoader.getSystemResource(
                        "com/evdevel/ui/images/linking.png")));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // A null result from no selection or a link text row stops the action here.
                String url = outputPanel.getSelectedUrlForRelation();
                if (url == null) {
                    return;
                }

                Project project_ = (Project) projectView.getProject();
                project_.showReciprocalLinks(url);
            }
        }

        class OpenInBrowser extends AbstractAction {

            public OpenInBrowser() {
                putValue(Action.NAME, Message.Arg(Application.getMessages(),
                        "open.in.browser"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath path = treeTable.getTree().getSelectionPath();
                if (path == null) {
                    return;
                }

                Object selectedItem = path.getLastPathComponent();
                if (selectedItem == null ||
                        (selectedItem instanceof LinkTextArray)) {
                    return;
                }

                LinkTextURL url = (LinkTextURL) selectedItem;
                UrlOpener opener_ = new UrlOpener(Application.getMessages());
                // The address is always built with the http scheme, and a "/" path is dropped so
                // that only one slash follows the domain.
                opener_.openUrl("http://" +
                        url.GetReferrerDomain().GetDomain() + "/" +
                        (url.GetReferrerURLInfo().GetURLPath().equals("/") ? "" :
                        url.GetReferrerURLInfo().GetURLPath()));
            }
        }

        public class ReferrerClickListener extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The return value is ignored; the call is made for its effect of storing the
                // clicked referrer URL in the project.
                getSelectedUrl();
            }
        }

    } // End LinkTextOutputPanel

    class FilterComponent extends ExtendedFilterPane {
        public FilterComponent() {
            super(Application.getMessages());
        }

        /**
         * Text filter changes rerun the output panel's rebuild, sort and refresh sequence.
         */
        @Override
        public void FilterData() {
            outputPanel.rebuildVisibleArrays();
            outputPanel.sortVisibleArrays();
            outputPanel.refreshTable();
        }
    }

    class RankFilter extends ReferrerRankFilter {
        public RankFilter() {
            super(true);
        }

        @Override
        public void RefreshAfterFilterSelection() {
            outputPanel.rebuildVisibleArrays();
            outputPanel.sortVisibleArrays();
            outputPanel.refreshTable();
        }
    }

    abstract class FilterChangeListener implements ActionListener {
        /**
         * Starts as listening, so user changes to the combo rebuild the tree until a caller
         * switches it off.
         */
        private boolean listening = true;

        public void setListening(boolean flag) {
            listening = flag;
        }

        public abstract void onFilterChanged();

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!listening) {
                return;
            }
            onFilterChanged();
        }
    }

    class ReferenceHeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Draws dialog headers in the table header's colors with its cell border, centered and
            // without an icon.
            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected,
                    hasFocus,
                    row, column);
            JTableHeader th = table.getTableHeader();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(th.getForeground());
            setBackground(th.getBackground());
            setIcon(null);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return comp;
        }
    }

    class ShowSearchEngineReferrencesDialog extends EscapeDialog {
        private JTable mReferencesTable;

        public ShowSearchEngineReferrencesDialog(Vector references) {
            super(UserInterface.GetFrame(), UserInterface.getMessage(
                    "show.se.reference.title"), true);

            // Every cell holds the whole SearchEngineReference, and the renderer registered for
            // that class picks the field to show per column.
            mReferencesTable = new JTable(new ReferencesTableModel(references));
            mReferencesTable.setOpaque(false);
            mReferencesTable.setShowVerticalLines(false);
            mReferencesTable.getTableHeader().setDefaultRenderer(new ReferenceHeaderRenderer());
            mReferencesTable.getTableHeader().setReorderingAllowed(false);
            mReferencesTable.setDefaultRenderer(new SearchEngineReference(-1, -1,
                    null).getClass(), new ReferenceTableRenderer());
            mReferencesTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() < 2) {
                        return;
                    }
                    int row = mReferencesTable.getSelectedRow();
                    if (row < 0) {
                        return;
                    }
                    // The row index is used directly as the index into references, the same vector
                    // the model displays in order.
                    SearchEngineReference ref = (SearchEngineReference) references.get(row);

                    // Opens the http scheme followed by the stored referrer path.
                    Application.GetBrowserOpener().openUrl("http://" +
                            ref.url);

                }
            });

            BuildDialog();
        }

        private void BuildDialog() {
            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new BorderLayout(3, 3));
            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            contentPane.add(new CustomScrollPane(mReferencesTable,
                    IconSet.SCROLL_PANE_STYLE), BorderLayout.CENTER);

            JPanel panel = new JPanel(new FlowLayout());
            JButton btn = new JButton(UserInterface.OK_TEXT);
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ShowSearchEngineReferrencesDialog.this.setVisible(
                            false);
                }
            });
            panel.add(btn);
            // Column 2, the referrer path, is given at least 250 pixels.
            mReferencesTable.getColumnModel().getColumn(2).setMinWidth(250);

            contentPane.add(panel, BorderLayout.SOUTH);
        }

        public void ShowDialog() {
            // Sizing to 500 by 300, centering on the main frame and showing always happen on the
            // event thread, directly or through invokeLater.
            if (EventQueue.isDispatchThread()) {
                this.setSize(500, 300);
                this.setLocationRelativeTo(UserInterface.GetFrame());
                this.setVisible(true);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ShowSearchEngineReferrencesDialog.this.setSize(500, 300);
                        ShowSearchEngineReferrencesDialog.this.setLocationRelativeTo(UserInterface.GetFrame());
                        ShowSearchEngineReferrencesDialog.this.setVisible(true);
                    }
                });
            }
        }

        class ReferencesTableModel extends AbstractTableModel {
            private Vector mReferences;
            /**
             * Class of SearchEngineReference, returned for every column so that the table uses
             * ReferenceTableRenderer throughout.
             */
            private Class refClass = new SearchEngineReference(-1, -1,
                    "").getClass();

            public ReferencesTableModel(Vector references) {
                // A null vector is replaced by an empty one, giving a table with no rows.
                if (references == null) {
                    mReferences = new Vector();
                } else {
                    mReferences = references;
                }
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public int getRowCount() {
                return mReferences.size();
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return mReferences.get(rowIndex);
            }

            @Override
            public String getColumnName(int index) {
                if (index == 0) {
                    return UserInterface.getMessage("cr.se");
                }
                if (index == 1) {
                    return UserInterface.getMessage("last.referred.date");
                } else {
                    return UserInterface.getMessage("referrer");
                }
            }

            @Override
            public Class getColumnClass(int index) {
                return refClass;
            }
        }

        /**
         * <p> TableCellRenderer for the search engine, date and referrer
         * cells of a search engine reference</p>
         */
        class ReferenceTableRenderer extends DefaultTableCellRenderer {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus, row, column);
                // Column 0 shows the engine icon and name, column 1 the Julian day as an
                // ISO-formatted Gregorian date, and column 2 the referrer path with the same text
                // as its tooltip.
                SearchEngineReference item = (SearchEngineReference) value;

                if (column == 0) {
                    ISearchEngine srcEngine = Application.GetSearchEngineManager().getSearchEngine(item.engineId);
                    setIcon(srcEngine.GetImage(srcEngine.GetName()));
                    setText(srcEngine.GetName());
                    setHorizontalAlignment(SwingConstants.LEFT);
                }
                if (column == 1) {
                    setIcon(null);
                    setText(Application.ISODateFormat.format(new JulianDay(item.julianDate).GetGregorianDate()));
                    setHorizontalAlignment(SwingConstants.CENTER);
                }
                if (column == 2) {
                    setIcon(null);
                    setText(item.url);
                    setToolTipText(item.url);
                    setHorizontalAlignment(SwingConstants.LEFT);
                }
                return comp;
            }
        }
    }

    class SearchEngineReference {
        public Integer engineId;
        public int julianDate;
        public String url;

        /**
         * julianDate is unboxed on construction, so a null date throws NullPointerException; the
         * dialog builds instances with -1 values only to obtain this class.
         */
        public SearchEngineReference(Integer engineId, Integer julianDate,
                String url) {
            this.engineId = engineId;
            this.julianDate = julianDate.intValue();
            this.url = url;
        }
    }

    public class LinkTextSummaryTableRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);


            // Defaults are black text on the alternating row color from ReportRenderer, and null
            // values receive only those colors.
            Color foregroundColor = Color.BLACK;
            Color backgroundColor = ReportRenderer.rowColorFor(row, table.getBackground());
            if (value == null) {
                if (!isSelected) {
                    setForeground(foregroundColor);
                    setBackground(backgroundColor);
                }

                return comp;
            }

            setHorizontalAlignment(SwingConstants.RIGHT);
            // intValue stays null for values whose text is not an integer, which leaves columns 3
            // and 4 with the default text.
            Integer intValue = null;
            try {
                intValue = Integer.valueOf(value.toString());
            } catch (NumberFormatException nex) {

            }
            // Columns are chosen by data index, so each column keeps its rendering when it is
            // moved or hidden.
            switch (treeTableModel.toDataIndex(column)) {
            case 0:
                super.setText(value.toString());
                break;
            case 2:
                // Case 2 returns its own RankChangePanel and skips the border and color code
                // below; without an IRankChange value, both ranks and the previous date stay -1.
                byte position = -1;
                byte prevPosition = -1;
                int prevDate = -1;
                if (value instanceof IRankChange) {
                    position = ((IRankChange) value).GetRank();
                    prevPosition = ((IRankChange) value).GetPreviousRank();
                    prevDate = ((IRankChange) value).GetDateOfPreviousRank();
                }
                String toolTip = null;
                // The tooltip with the last change date appears only when a positive previous
                // Julian day exists.
                if (prevDate > 0) {
                    toolTip = Message.Arg(
                        Application.getMessages(), "last.change.date") + " " +
                        Application.ISODateFormat.format(new JulianDay(prevDate).GetGregorianDate());
                }
                // In rank color mode the rank color becomes the background with an inverted text
                // color, when one exists; otherwise the rank color is used as the text color.
                if (Application.GetRankColorMode() && position != -1) {
                    Color color = Application.GetColorForPR(position);
                    Color invertedColor =
                            Application.GetInvertedRankColor(position);
                    if (invertedColor != null) {
                        foregroundColor = invertedColor;
                        backgroundColor = color;
                    }
                } else {
                    Color color = Application.GetColorForPR(position);
                    foregroundColor = color;
                }
                RankChangePanel compPage = new RankChangePanel();
                compPage.SetChange(null, null);

                compPage.SetClearFont();
                if (isSelected) {
                    compPage.setTextColor(treeTable.getSelectionForeground());
                    compPage.SetBackgroundColor(treeTable.getSelectionBackground());
                } else {
                    compPage.SetBackgroundColor(backgroundColor);
                    compPage.setTextColor(foregroundColor);
                }

                compPage.SetPosition(position);
                ImageIcon icon =
                        IconSet.getRankChangeIcon(position, prevPosition);
                // The change text is the absolute rank difference, so rank 3 after rank 5 shows 2;
                // when no icon is returned, no change text is shown.
                if (icon != null) {
                    compPage.SetChange(icon,
                            Integer.toString(Math.abs(position - prevPosition)));
                }
                compPage.SetToolTip(toolTip);
                setToolTipText(toolTip);
                return compPage;

            case 3:
                if (intValue != null) {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    setText(intValue.toString());
                }
                break;
            case 4:
                if (intValue != null) {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    // -1 in column 4 is shown as an empty cell.
                    if (intValue.intValue() == -1) {
                        setText("");
                    } else {
                        setText(intValue.toString());
                    }
                }
            }

            // Five pixels of right padding keep right-aligned numbers off the cell edge.
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            if (!isSelected) {
                setForeground(foregroundColor);
                setBackground(backgroundColor);
            }

            return comp;
        }

    }

    class CustomTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            Component comp = super.getTreeCellRendererComponent(tree, value,
                    sel, expanded, leaf, row, hasFocus);

            // The cell is opaque only while selected, so unselected cells show the row color set
            // below.
            if (sel) {
                setOpaque(true);
            } else {
                setOpaque(false);
            }

            if (value != null) {
                if (!sel && value instanceof IRenderTreeNode) {
                    IRenderTreeNode urlItem = (IRenderTreeNode) value;
                    if (urlItem.GetForegroundColor() != null) {
                        setForeground(urlItem.GetForegroundColor());
                    }
                }

                // Link texts that are blank after trimming are shown with the empty.text message
                // instead.
                super.setText(value.toString());
                String cellText = value.toString();
                if (cellText != null) {
                    if (cellText.trim().length() == 0) {
                        setText(Message.Arg(Application.getMessages(), "empty.text"));
                    } else {
                        setText(cellText);
                    }
                }

                // Referrer URL leaves use the color filterArray set from their category when
                // unselected, and the table's selection color when selected.
                if (leaf && value instanceof LinkTextURL) {
                    LinkTextURL url = (LinkTextURL) value;
                    if (!sel) {
                        setForeground(url.GetColor());
                    } else {
                        setForeground(treeTable.getSelectionForeground());
                    }
                }
            }

            // Unselected rows get the alternating color derived from white, and the node icon is
            // always removed.
            Color backgroundColor = Color.WHITE;

            if (!sel) {
                backgroundColor = ReportRenderer.rowColorFor(row, backgroundColor);
                setBackgroundNonSelectionColor(backgroundColor);
            } else {
                setBackground(treeTable.getSelectionBackground());
            }

            setIcon(null);
            return comp;
        }
    }
}
