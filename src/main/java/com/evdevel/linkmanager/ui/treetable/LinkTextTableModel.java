/*
 * Supplies a two-level tree table: a root whose children are the link-text entries from the item
 * list, each with the referrer URLs that use it as leaves. Each cell request turns the display
 * column into a fixed data column through the column descriptors, then hands off to a switch for
 * that node kind. The descriptors are cloned on every read and write, and a visible subset sets
 * the column count; a selection dialog and display-order renumbering adjust them. Most numeric
 * cells are returned as strings.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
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

/**
 * Tree table model listing link texts and the referrer URLs using them.
 */
public class LinkTextTableModel extends BaseTreeTableModel {

    public static final Integer DEFAULT_INDEX = 0;
    /**
     * Top-level link-text entries; the index column is worked out from each entry's position in
     * this list.
     */
    private ArrayList textArrays;

    // Index of each column in data
    private static final int indexColumn = 0;
    private static final int textColumn = 1;
    private static final int pageRankColumn = 2;
    private static final int totalLinksColumn = 3;
    private static final int linkingDomainsColumn = 4;

    public static final String columnSelectedKey = "LinkText.ColumnIsSelected";
    public static final String columnUiIndexKey = "LinkText.ColumnUIIndex";

    /**
     * Initialized before the constructor body, which passes these defaults to setColumns.
     */
    private TableColumnInfo[] columns = createColumns();

    private TableColumnInfo[] visibleColumns;

    /**
     * setColumns fills visibleColumns, which getColumnCount needs, and resetRoot creates the root
     * node.
     */
    public LinkTextTableModel(ArrayList items) {
        super(null);
        setColumns(columns);
        this.textArrays = items;
        resetRoot();
    }

    /**
     * Clones the given array so caller edits don't leak in, then sizes and fills visibleColumns
     * with the visible descriptors in array order.
     */
    public void setColumns(TableColumnInfo[] columns) {
        this.columns = cloneColumns(columns);

        int columnCount = 0;
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].isVisible()) {
                columnCount++;
            }
        }

        int index = 0;
        visibleColumns = new TableColumnInfo[columnCount];
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].isVisible()) {
                visibleColumns[index++] = this.columns[i];
            }
        }
    }

    /**
     * Swaps the list without recreating the root; the index column follows the new list at once
     * because it is computed on each request.
     */
    public void setItems(ArrayList items) {
        this.textArrays = items;
    }

    /**
     * Any DefaultMutableTreeNode counts as the root; URL leaves and unknown objects have no
     * children.
     */
    public int getChildCount(Object node) {
        if (node instanceof LinkTextArray)
            return ((LinkTextArray) node).GetLinkTextURLs().size();

        if (node instanceof DefaultMutableTreeNode)
            return textArrays.size();

        return 0;
    }

    public Object getChild(Object node, int i) {
        if (node instanceof LinkTextArray)
            return ((LinkTextArray) node).GetLinkTextURLs().get(i);

        if (node instanceof DefaultMutableTreeNode)
            return textArrays.get(i);

        return null;
    }

    /**
     * Only URL entries are leaves, so a text entry with no URLs still appears expandable.
     */
    @Override
    public boolean isLeaf(Object node) {
        if (node instanceof LinkTextURL)
            return true;

        return false;
    }

    public int getColumnCount() {
        return visibleColumns.length;
    }

    public void resetRoot() {
        root = new DefaultMutableTreeNode();
    }

    /**
     * The index comes from indexOf on every request, a linear search that reports the first match,
     * so the third entry shows "3". There is no page rank case, so text rows return null there.
     */
    private Object textValueAt(LinkTextArray linkTextArray, int columnIndex) {
        switch (columnIndex) {
        case indexColumn:
            return Integer.toString(textArrays.indexOf(linkTextArray) + 1);
        case textColumn:
            return linkTextArray.GetText();
        case totalLinksColumn:
            return Integer.toString(linkTextArray.GetTotalLinks());
        case linkingDomainsColumn:
            return Integer.toString(linkTextArray.GetLinkingDomains());
        }

        return null;
    }

    /**
     * The text cell joins the referrer domain and URL path with a slash, so domain D and path P
     * give D/P. The page rank cell gets the URL info object itself, and total links is the size of
     * the URL's link list, as a string.
     */
    private Object urlValueAt(LinkTextURL linkTextURL, int columnIndex) {
        switch (columnIndex) {
        case indexColumn:
            return "";
        case textColumn:
            return linkTextURL.GetReferrerDomain() + "/"
                    + linkTextURL.GetReferrerURLInfo().GetURLPath();
        case pageRankColumn:
            return linkTextURL.GetReferrerURLInfo();
        case totalLinksColumn:
            return Integer.toString(linkTextURL.GetLinks().size());
        case linkingDomainsColumn:
            return -1;
        }

        return null;
    }

    private Object valueAt(Object node, int columnIndex) {
        if (node instanceof LinkTextArray)
            return textValueAt((LinkTextArray) node, columnIndex);
        if (node instanceof LinkTextURL)
            return urlValueAt((LinkTextURL) node, columnIndex);

        return null;
    }

    /**
     * Converts the display position to a data index first; an unmatched position gives -1, which
     * falls through every case to null.
     */
    public Object getValueAt(Object node, int displayColumnIndex) {
        int columnIndex = toDataIndex(displayColumnIndex);
        return valueAt(node, columnIndex);
    }

    /**
     * Returns -1 when no visible column occupies that display position.
     */
    public int toDataIndex(int displayColumnIndex) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isVisible() && columns[i].getDisplayIndex() == displayColumnIndex)
                return columns[i].getDataIndex();
        }

        return -1;
    }

    public int toDisplayIndex(int dataIndex) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isVisible() && columns[i].getDataIndex() == dataIndex)
                return columns[i].getDisplayIndex();
        }

        return -1;
    }

    /**
     * Gives the visible columns consecutive display positions in their current order, so 0, 2 and
     * 4 become 0, 1 and 2; hidden columns keep their numbers.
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

    class ColumnComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            TableColumnInfo column1 = (TableColumnInfo) o1;
            TableColumnInfo column2 = (TableColumnInfo) o2;

            return column1.getDisplayIndex() - column2.getDisplayIndex();
        }
    }

    /**
     * Builds one descriptor per name, so the length of names sets the count; data and display
     * index equal the position and all start visible, and only the text column, which holds the
     * tree, is not enabled.
     */
    private TableColumnInfo[] createColumns() {
        Class[] types = { String.class, TreeTableModel.class, String.class, Integer.class, Integer.class,
                Integer.class };

        String[] names = { Message.Arg(Application.getMessages(), "index"),
                Message.Arg(Application.getMessages(), "link.text.url"), Message.Arg(Application.getMessages(), "pagerank"),
                Message.Arg(Application.getMessages(), "total.links"), Message.Arg(Application.getMessages(), "linking.domains") };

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
     * Returns the first visible column at that display position; on a miss it prints every
     * descriptor to standard output and returns null.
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
     * A null result from the dialog returns false and changes nothing; otherwise the returned
     * items replace the descriptors position by position, and setColumns clones them again and
     * rebuilds the visible list.
     */
    public boolean showColumnSelector() {
        SelectColumns sc = new SelectColumns(AbstractUserInterface.GetFrame(), Message.Arg(Application.getMessages(),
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
     * Returns copies; changes reach the model only through setColumns.
     */
    public TableColumnInfo[] getColumns() {
        return cloneColumns(columns);
    }

}
