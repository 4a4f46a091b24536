/*
 * Supplies a tree table with three levels: a root whose children are the category summaries in the
 * item list, each summary's page entries below it, and each page's link arrays as leaves. Every
 * cell request first turns the table's display column into a fixed data column through the column
 * descriptors, then picks one switch per node kind. The descriptors are cloned on every read and
 * write, and a derived array of the visible ones sets the column count; a column dialog and
 * display-order renumbering both work on them. The constructor numbers the summaries from 1
 * through reindex.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.CategoryLinkSummary;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.PageRank;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.treetable.BaseTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.ColumnItem;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class BacklinksTableModel extends BaseTreeTableModel {

    public static final Integer DEFAULT_INDEX = 0;
    /**
     * Top-level category summaries; reindex locks on this list while numbering them.
     */
    private ArrayList rootItems;

    // Index of each column in data
    private static final int indexColumn = 0;
    private static final int referrerColumn = 1;
    private static final int pageRankColumn = 2;
    private static final int alexaRankColumn = 3;
    private static final int qualityRatioColumn = 4;
    private static final int outboundLinksColumn = 5;
    private static final int backlinksColumn = 6;
    private static final int addedColumn = 7;
    private static final int removedColumn = 8;
    private static final int normalColumn = 9;
    private static final int nofollowColumn = 10;
    private static final int mozRankColumn = 11;

    public static final String columnSelectedKey = "Backlinks.ColumnIsSelected";
    public static final String columnUiIndexKey = "Backlinks.ColumnUIIndex";

    /**
     * The field initializer runs before the constructor body, so these defaults already exist when
     * the constructor passes them to setColumns.
     */
    private TableColumnInfo[] columns = createColumns();

    /**
     * Visible subset of columns, kept in the same order as columns; only setColumns rebuilds it,
     * and its length is the table's column count.
     */
    private TableColumnInfo[] visibleColumns;

    /**
     * setColumns must run here because getColumnCount reads visibleColumns, which stays null until
     * then; reindex then creates the root and numbers the items.
     */
    public BacklinksTableModel(ArrayList items) {
        super(null);
        setColumns(columns);
        this.rootItems = items;
        reindex();
    }

    /**
     * Swaps the list without renumbering or replacing the root; call reindex afterwards if the
     * index column should match the new list.
     */
    public void setItems(ArrayList items) {
        this.rootItems = items;
    }

    /**
     * Any DefaultMutableTreeNode is treated as the root, so its child count is the number of
     * top-level summaries; link arrays and unknown objects report zero.
     */
    public int getChildCount(Object node) {
        if (node instanceof CategoryLinkSummary)
            return ((CategoryLinkSummary) node).getEntries().size();

        if (node instanceof PageRank)
            return ((PageRank) node).getLinkArrays().size();

        if (node instanceof DefaultMutableTreeNode)
            return rootItems.size();

        return 0;
    }

    /**
     * Mirrors getChildCount: i must be below the count returned there for the same node, or the
     * list lookup throws.
     */
    public Object getChild(Object node, int i) {
        if (node instanceof CategoryLinkSummary)
            return ((CategoryLinkSummary) node).getEntries().get(i);

        if (node instanceof PageRank)
            return ((PageRank) node).getLinkArrays().get(i);

        if (node instanceof DefaultMutableTreeNode)
            return rootItems.get(i);

        return null;
    }

    /**
     * Only link arrays are leaves, so a summary or page with no children still appears expandable.
     */
    @Override
    public boolean isLeaf(Object node) {
        if (node instanceof LinkArray)
            return true;

        return false;
    }

    /**
     * Replaces the root with a fresh node and stores each summary's 1-based position as its
     * status, which the index column shows; three summaries get statuses 1, 2 and 3. Every element
     * must be a CategoryLinkSummary or the cast throws.
     */
    public void reindex() {
        root = new DefaultMutableTreeNode();

        synchronized (rootItems) {
            for (int i = 0; i < rootItems.size(); i++)
                ((CategoryLinkSummary) rootItems.get(i)).setStatus(i + 1);
        }
    }

    /**
     * Values for a category summary row: the two rank columns are blank strings, and the numeric
     * columns come from the summary's aggregate getters.
     */
    private Object domainValueAt(CategoryLinkSummary domain, int column) {
        switch (column) {
        case indexColumn:
            return domain.getStatus();
        case referrerColumn:
            return domain.getCategory().GetName();
        case pageRankColumn:
            return "";
        case alexaRankColumn:
            return "";
        case qualityRatioColumn:
            return new Double(domain.getAverageRank(Application.GetQualityRatio()));
        case outboundLinksColumn:
            return domain.getTotalLinkCount();
        case backlinksColumn:
            return domain.getTotalFollowed();
        case addedColumn:
            return domain.getTotalLinks();
        case removedColumn:
            return domain.getTotalImages();
        case normalColumn:
            return domain.getTotalNoFollow();
        case nofollowColumn:
            return domain.getTotalLinkIndex();
        case mozRankColumn:
            return -2.0;
        }

        return null;
    }

    /**
     * Page rows have no index, and the referrer cell shows the page id with a PR- prefix, so id 4
     * appears as PR-4.
     */
    private Object pageValueAt(PageRank page, int column) {
        switch (column) {
        case indexColumn:
            return "";
        case referrerColumn:
            return "PR-" + page.getId();
        case pageRankColumn:
            return "";
        case alexaRankColumn:
            return "";
        case qualityRatioColumn:
            return new Double(page.getQuality(Application.GetQualityRatio()));
        case outboundLinksColumn:
            return page.getOutboundLinks();
        case backlinksColumn:
            return page.getTotalLinks();
        case addedColumn:
            return page.getAddedLinks();
        case removedColumn:
            return page.getRemovedLinks();
        case normalColumn:
            return page.getNormalLinks();
        case nofollowColumn:
            return page.getNoFollowLinks();
        case mozRankColumn:
            return -2.0;
        }

        return null;
    }

    private Object linkValueAt(LinkArray link, int columnIndex) {
        switch (columnIndex) {
        case indexColumn:
            // A UI index of -1 gives null, which leaves the cell empty; any other value is shown
            // as text.
            return link.GetUIIndex() == -1 ? null : link.GetUIIndex() + "";
        case referrerColumn:
            return link.GetURL();
        case pageRankColumn:
            // The link object itself is returned for the page rank cell, so whatever renders that
            // column receives the whole link rather than a number.
            return link;
        case alexaRankColumn:
            return link.GetAlexaRank();
        case qualityRatioColumn:
            return new Double(link.GetQualityRatio(Application.GetQualityRatio()));
        case outboundLinksColumn:
            return link.GetOutboundLinks();
        case backlinksColumn:
            // Backlinks is the sum of added and normal links: 2 added and 5 normal give 7.
            return link.GetAdded() + link.GetNormal();
        case addedColumn:
            return link.GetAdded();
        case removedColumn:
            return link.GetRemoved();
        case normalColumn:
            return link.GetNormal();
        case nofollowColumn:
            return link.GetNoFollowLinks();
        case mozRankColumn:
            return link.GetReferrerURLInfo().GetMozRank();
        }

        return null;
    }

    /**
     * The table asks by display position; converting to the data index first keeps each switch
     * keyed to fixed data columns whatever order or visibility the user chose. A display index
     * with no visible column maps to -1, which matches no case, so the cell is null.
     */
    public Object getValueAt(Object node, int displayColumnIndex) {
        int columnIndex = toDataIndex(displayColumnIndex);

        if (node instanceof CategoryLinkSummary)
            return domainValueAt((CategoryLinkSummary) node, columnIndex);
        if (node instanceof PageRank)
            return pageValueAt((PageRank) node, columnIndex);
        if (node instanceof LinkArray)
            return linkValueAt((LinkArray) node, columnIndex);

        return null;
    }

    /**
     * Linear search over the visible columns; returns -1 when no visible column sits at that
     * display position, for example after that column was hidden.
     */
    public int toDataIndex(int displayColumnIndex) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isVisible() && columns[i].getDisplayIndex() == displayColumnIndex)
                return columns[i].getDataIndex();
        }

        return -1;
    }

    /**
     * Inverse of toDataIndex; a hidden column has no display position and yields -1.
     */
    public int toDisplayIndex(int dataIndex) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isVisible() && columns[i].getDataIndex() == dataIndex)
                return columns[i].getDisplayIndex();
        }

        return -1;
    }

    public int getColumnCount() {
        return visibleColumns.length;
    }

    public int countVisibleColumns() {
        int count = 0;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isVisible()) {
                count++;
            }

        }

        return count;
    }

    /**
     * Renumbers visible columns to consecutive display positions and keeps their relative order:
     * display indexes 0, 3 and 5 become 0, 1 and 2. Hidden columns keep their old indexes, and
     * because the descriptors are shared with visibleColumns, both arrays see the new numbers.
     */
    public void sortColumns() {
        // copy visible columns
        Vector copyVisibleColumns = new Vector();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isVisible()) {
                copyVisibleColumns.add(columns[i]);
            }
        }

        Collections.sort(copyVisibleColumns, new ColumnComparator());

        int columnIndex = 0;

        for (int i = 0; i < copyVisibleColumns.size(); i++) {
            ((TableColumnInfo) copyVisibleColumns.get(i)).setDisplayIndex(columnIndex++);
        }
    }

    /**
     * Orders columns by ascending display index through subtraction, which stays in range for
     * small column counts.
     */
    class ColumnComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            TableColumnInfo column1 = (TableColumnInfo) o1;
            TableColumnInfo column2 = (TableColumnInfo) o2;

            return column1.getDisplayIndex() - column2.getDisplayIndex();
        }
    }

    /**
     * Builds one descriptor per name, with data and display index both equal to its position and
     * all visible; only the referrer column, which holds the tree, is created not enabled. The
     * types and names arrays must stay parallel to the column constants.
     */
    private TableColumnInfo[] createColumns() {
        Class[] types = { String.class, TreeTableModel.class, Integer.class, Integer.class, Double.class, Integer.class,
                Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Double.class };

        String[] names = { Message.Arg(Application.getMessages(), "index"),
                Message.Arg(Application.getMessages(), "referrer"), Message.Arg(Application.getMessages(), "pagerank"),
                Message.Arg(Application.getMessages(), "alexarank"), Message.Arg(Application.getMessages(), "qualityratio"),
                Message.Arg(Application.getMessages(), "link.outbound"), Message.Arg(Application.getMessages(), "backlinks"),
                Message.Arg(Application.getMessages(), "added"), Message.Arg(Application.getMessages(), "removed"),
                Message.Arg(Application.getMessages(), "normal"), Message.Arg(Application.getMessages(), "url.nofollow"),
                "mozRank" };

        TableColumnInfo[] result = new TableColumnInfo[names.length];
        for (int i = 0; i < result.length; i++) {
            int dataIndex = i;
            int displayIndex = i;
            boolean visible = true;
            boolean enabled = true;

            if (i == 1) {
                enabled = false;
            }

            result[i] = new TableColumnInfo(names[i], types[i], dataIndex, displayIndex, visible, enabled);
        }

        return result;
    }

    public final String getColumnName(int column) {
        TableColumnInfo columnInfo = findVisibleColumn(column);
        if (columnInfo != null)
            return columnInfo.getName();
        return null;
    }

    @Override
    public final Class getColumnClass(int column) {
        TableColumnInfo columnInfo = findVisibleColumn(column);
        if (columnInfo != null)
            return columnInfo.getType();

        return null;

    }

    /**
     * Returns the first visible column at that display position; when none matches, it prints
     * every descriptor to standard output and returns null.
     */
    private TableColumnInfo findVisibleColumn(int column) {
        for (int i = 0; i < columns.length; i++) {
            if ((columns[i].getDisplayIndex() == column) && columns[i].isVisible()) {
                return columns[i];
            }
        }

        for (int i = 0; i < columns.length; i++) {
            System.out.println("Sel " + i + "=" + columns[i]);
        }

        return null;
    }

    /**
     * Clone list of columns configuration
     */
    private TableColumnInfo[] cloneColumns(TableColumnInfo[] origin) {
        TableColumnInfo[] clone = new TableColumnInfo[origin.length];
        for (int i = 0; i < clone.length; i++) {
            TableColumnInfo column = origin[i];
            clone[i] = new TableColumnInfo(column.getName(), column.getType(), column.getDataIndex(), column
                    .getDisplayIndex(), column.isVisible(), column.isEnabled());
        }

        return clone;
    }

    /**
     * Opens the column dialog on the live descriptors; a null result from Show leaves the
     * configuration unchanged and returns false. Otherwise each returned item replaces the
     * descriptor at the same position, so the result needs at least as many entries as columns,
     * and setColumns then clones them again and rebuilds the visible list.
     */
    public boolean showColumnSelector() {
        SelectColumns sc = new SelectColumns(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getMessages(),
                "selectcolumns.title"), columns);

        ColumnItem[] selectedColumns = sc.Show();
        if (selectedColumns == null)
            return false;

        for (int i = 0; i < columns.length; i++) {
            columns[i] = (TableColumnInfo) selectedColumns[i];
        }

        setColumns(columns);

        return true;

    }

    /**
     * Returns copies, so callers can change the model's columns only through setColumns.
     */
    public TableColumnInfo[] getColumns() {
        return cloneColumns(columns);
    }

    /**
     * Stores a clone, so later edits to the caller's array don't reach the model, then counts the
     * visible columns to size visibleColumns and fills it in array order, not display order.
     */
    public void setColumns(TableColumnInfo[] columns) {
        this.columns = cloneColumns(columns);

        int columnCount = 0;
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].isVisible())
                columnCount++;
        }

        int index = 0;
        visibleColumns = new TableColumnInfo[columnCount];
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].isVisible()) {
                visibleColumns[index++] = this.columns[i];
            }
        }
    }
}
