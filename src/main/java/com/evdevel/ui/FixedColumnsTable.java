/*
 * Splits one table model between two JTables that scroll as one. The first fixedCount model
 * columns go to an inner table set as the scroll pane's row header, and the rest stay in this
 * table. Both tables share the model and one selection model, so a row picked in either is picked
 * in both. Columns are never built from the model automatically: buildColumns makes them, and runs
 * again when the model or its column structure changes, which drops any widths set before.
 */
package com.evdevel.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;

/**
 * A table whose first columns stay in place while the others scroll sideways: this table shows
 * the scrolling columns and a second table, sharing its model and row selection, the fixed ones
 * as the scroll pane's row header. Column indexes of GetColumnWidth and SetColumnWidth and of the
 * sort events count over all the model's columns.
 */
public class FixedColumnsTable extends JTable
{
    /**
     * Number of leading model columns held by fixedTable; for example with 5 model columns and
     * fixedCount 2, model columns 0 and 1 are fixed and 2 to 4 scroll.
     */
    private final int fixedCount;
    private final JTable fixedTable;
    private final CustomScrollPane scroll;
    private final List<TreeSortListener> sortListeners = new ArrayList<TreeSortListener>();
    /**
     * Set by SetColumnWidth and cleared only by Reset, so callers can tell whether stored widths
     * have been applied.
     */
    private boolean prefsLoaded;

    public FixedColumnsTable(TableModel model, int fixedCount)
    {
        // super(model) already calls the overridden setModel and setRowHeight while fixedTable is
        // still null, which is why those overrides check it.
        super(model);
        this.fixedCount = fixedCount;
        // Without this, a structure change would make each table rebuild every model column
        // itself, so both would show all columns; buildColumns does the split instead.
        setAutoCreateColumnsFromModel(false);
        fixedTable = new JTable(model);
        fixedTable.setAutoCreateColumnsFromModel(false);
        fixedTable.setSelectionModel(getSelectionModel());
        // Auto-resize is off in both tables so columns keep their set widths: the fixed table's
        // width then equals its columns' total, and this table grows past the viewport and scrolls
        // sideways.
        fixedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        fixedTable.getTableHeader().setReorderingAllowed(false);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        buildColumns();

        scroll = new CustomScrollPane(this);
        JViewport rowHeader = new JViewport();
        rowHeader.setView(fixedTable);
        scroll.setRowHeader(rowHeader);
        // The fixed table's header goes in the upper-left corner, above the row header, so it
        // lines up with this table's header.
        scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, fixedTable.getTableHeader());

        MouseAdapter headerClicks = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                JTableHeader header = (JTableHeader) e.getSource();
                int viewColumn = header.columnAtPoint(e.getPoint());
                // columnAtPoint gives -1 for a click past the last column.
                if (viewColumn < 0)
                    return;
                // header.getTable() is whichever of the two tables was clicked, so the index
                // counts over all model columns; for example view column 0 of this table is model
                // column fixedCount while no column has been dragged.
                int column = header.getTable().convertColumnIndexToModel(viewColumn);
                SortEvent event = new SortEvent(FixedColumnsTable.this, column, e);
                // Listeners get a copy of the list, so one that adds a listener while handling the
                // event does not break the loop.
                for (TreeSortListener l : new ArrayList<TreeSortListener>(sortListeners))
                    l.sortChanged(event);
            }
        };
        getTableHeader().addMouseListener(headerClicks);
        fixedTable.getTableHeader().addMouseListener(headerClicks);
    }

    /** Splits the model's columns between the fixed table and this one, at default widths. */
    private void buildColumns()
    {
        // Returns when reached from JTable's constructor through setModel or tableChanged, before
        // fixedTable exists; the constructor calls buildColumns itself afterwards.
        if (fixedTable == null)
            return;
        TableModel model = getModel();
        TableColumnModel fixedColumns = new DefaultTableColumnModel();
        TableColumnModel columns = new DefaultTableColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++)
        {
            // Each new column has the default width and model index i, so both tables read the
            // shared model by model index.
            TableColumn c = new TableColumn(i);
            c.setHeaderValue(model.getColumnName(i));
            (i < fixedCount ? fixedColumns : columns).addColumn(c);
        }
        fixedTable.setColumnModel(fixedColumns);
        setColumnModel(columns);
        // The row header's viewport takes the fixed table's preferred width, the total of its
        // column widths, so this must follow any change to those widths.
        fixedTable.setPreferredScrollableViewportSize(fixedTable.getPreferredSize());
    }

    public void setModel(TableModel model)
    {
        super.setModel(model);
        if (fixedTable != null)
        {
            fixedTable.setModel(model);
            buildColumns();
        }
    }

    public void tableChanged(TableModelEvent e)
    {
        super.tableChanged(e);
        // A null event or one starting at HEADER_ROW means the column structure changed, so the
        // columns are split again at default widths; row-only changes keep them.
        if (fixedTable != null && (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW))
            buildColumns();
        // The fixed table is repainted on every change so its rows stay in step with this one's.
        if (fixedTable != null)
            fixedTable.repaint();
    }

    public void setDefaultRenderer(Class columnClass, TableCellRenderer renderer)
    {
        super.setDefaultRenderer(columnClass, renderer);
        if (fixedTable != null)
            fixedTable.setDefaultRenderer(columnClass, renderer);
    }

    public void setRowHeight(int rowHeight)
    {
        // Row heights must match, or the fixed rows would drift out of line with the scrolling
        // rows.
        super.setRowHeight(rowHeight);
        if (fixedTable != null)
            fixedTable.setRowHeight(rowHeight);
    }

    public void setIntercellSpacing(java.awt.Dimension spacing)
    {
        super.setIntercellSpacing(spacing);
        if (fixedTable != null)
            fixedTable.setIntercellSpacing(spacing);
    }

    public void setShowGrid(boolean show)
    {
        super.setShowGrid(show);
        if (fixedTable != null)
            fixedTable.setShowGrid(show);
    }

    /** The scroll pane holding both tables: the component to put on screen. */
    public JScrollPane GetDisplayComponent()
    {
        return scroll;
    }

    /**
     * Returns the same pane as GetDisplayComponent.
     */
    public JScrollPane GetScroll()
    {
        return scroll;
    }

    public JTableHeader GetFixedTableHeader()
    {
        return fixedTable.getTableHeader();
    }

    public JTable GetFixedTable()
    {
        return fixedTable;
    }

    public int GetFixedColumnCount()
    {
        return fixedCount;
    }

    public int GetFixedColumnsWidh()
    {
        // Sum of the fixed columns' current widths, the width the row header needs.
        return fixedTable.getColumnModel().getTotalColumnWidth();
    }

    public TableModel getTableModel()
    {
        return getModel();
    }

    private TableColumn column(int modelIndex)
    {
        // Fixed columns are looked up by position, as they are built in model order and their
        // header does not allow reordering; scrolling columns may have been dragged, so they are
        // searched by model index, giving null when none matches.
        if (modelIndex < fixedCount)
            return modelIndex < fixedTable.getColumnModel().getColumnCount() ? fixedTable.getColumnModel().getColumn(modelIndex) : null;
        TableColumnModel cm = getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++)
            if (cm.getColumn(i).getModelIndex() == modelIndex)
                return cm.getColumn(i);
        return null;
    }

    public int GetColumnWidth(int modelIndex)
    {
        TableColumn c = column(modelIndex);
        // 0 for a model index no column has.
        return c == null ? 0 : c.getWidth();
    }

    /** Sets a column's width, as restored from the stored preferences. */
    public void SetColumnWidth(int modelIndex, int width)
    {
        TableColumn c = column(modelIndex);
        if (c != null)
        {
            // Preferred width and width are both set so the width holds when the table is laid out
            // again.
            c.setPreferredWidth(width);
            c.setWidth(width);
        }
        // Only a fixed column changes the row header's width, so only then is its viewport size
        // taken again.
        if (modelIndex < fixedCount)
            fixedTable.setPreferredScrollableViewportSize(fixedTable.getPreferredSize());
        // Set even when no column matches modelIndex.
        prefsLoaded = true;
    }

    public boolean IsPrefsLoaded()
    {
        return prefsLoaded;
    }

    /** Back to the model's columns at their default widths. */
    public void Reset()
    {
        // Cleared before rebuilding, since buildColumns drops all widths set through
        // SetColumnWidth.
        prefsLoaded = false;
        buildColumns();
        revalidate();
        repaint();
    }

    public void SetBackgroundMessage(String message)
    {
        scroll.SetBackgroundMessage(message);
    }

    /** The message over the empty table, and the update offered under it (null for none). */
    public void SetBackgroundMessage(String message, UpdateAction update)
    {
        scroll.SetBackgroundMessage(message);
        scroll.SetUpdateAction(update);
    }

    public void SetHeaderRenderer(TableCellRenderer renderer)
    {
        getTableHeader().setDefaultRenderer(renderer);
        fixedTable.getTableHeader().setDefaultRenderer(renderer);
    }

    public void AddHeaderListener(TreeSortListener l)
    {
        // Null is ignored; a listener added twice is called twice.
        if (l != null)
            sortListeners.add(l);
    }

    /** Mouse events of the rows of both tables. */
    public void AddMouseListener(MouseListener l)
    {
        // The same listener goes on both tables, so e.getSource() tells which half was clicked and
        // the point is relative to that table.
        addMouseListener(l);
        fixedTable.addMouseListener(l);
    }

    /** Mouse events of both headers, where columns are resized. */
    public void AddHeaderResizeListener(MouseListener l)
    {
        getTableHeader().addMouseListener(l);
        fixedTable.getTableHeader().addMouseListener(l);
    }
}
