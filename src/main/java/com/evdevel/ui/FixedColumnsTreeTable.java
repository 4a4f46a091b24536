package com.evdevel.ui;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.treetable.TreeTableModelAdapter;

/**
 * A tree table whose first columns (the tree among them) stay in place while the others scroll
 * sideways: the given JTreeTable shows the fixed columns as the row header of a scroll pane, and
 * this table, over the same rows and row selection, the other ones. Column indexes of
 * GetColumnWidth and SetColumnWidth count over all the model's columns.
 */
public class FixedColumnsTreeTable extends JTable
{
    private final JTreeTable treeTable;
    private final int fixedCount;
    private final CustomScrollPane scroll;

    public FixedColumnsTreeTable(JTreeTable treeTable, TreeTableModel model, TreeTableModelAdapter adapter, int fixedCount)
    {
        super(adapter);
        this.treeTable = treeTable;
        this.fixedCount = fixedCount;
        setAutoCreateColumnsFromModel(false);
        treeTable.setAutoCreateColumnsFromModel(false);
        setSelectionModel(treeTable.getSelectionModel());
        buildColumns();
        scroll = new CustomScrollPane(this);
        JViewport rowHeader = new JViewport();
        rowHeader.setView(treeTable);
        scroll.setRowHeader(rowHeader);
        scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, treeTable.getTableHeader());
    }

    /** The fixed columns go to the tree table, the others to this table. */
    private void buildColumns()
    {
        if (treeTable == null)
            return;
        TableColumnModel fixed = new DefaultTableColumnModel();
        TableColumnModel rest = new DefaultTableColumnModel();
        for (int i = 0; i < getModel().getColumnCount(); i++)
        {
            TableColumn c = new TableColumn(i);
            c.setHeaderValue(getModel().getColumnName(i));
            (i < fixedCount ? fixed : rest).addColumn(c);
        }
        treeTable.setColumnModel(fixed);
        setColumnModel(rest);
        treeTable.setPreferredScrollableViewportSize(treeTable.getPreferredSize());
    }

    /** Shows another model (for example an empty one) in both parts. */
    public void SetModel(TreeTableModel model, TreeTableModelAdapter adapter)
    {
        treeTable.getTree().setModel(model);
        treeTable.setModel(adapter);
        setModel(adapter);
        buildColumns();
    }

    public void tableChanged(TableModelEvent e)
    {
        super.tableChanged(e);
        if (treeTable != null && (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW))
            buildColumns();
    }

    public JScrollPane GetDisplayComponent()
    {
        return scroll;
    }

    private TableColumn column(int modelIndex)
    {
        TableColumnModel cm = modelIndex < fixedCount ? treeTable.getColumnModel() : getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++)
            if (cm.getColumn(i).getModelIndex() == modelIndex)
                return cm.getColumn(i);
        return null;
    }

    public int GetColumnWidth(int modelIndex)
    {
        TableColumn c = column(modelIndex);
        return c == null ? 0 : c.getWidth();
    }

    public void SetColumnWidth(int modelIndex, int width)
    {
        TableColumn c = column(modelIndex);
        if (c == null)
            return;
        c.setPreferredWidth(width);
        c.setWidth(width);
        if (modelIndex < fixedCount)
            treeTable.setPreferredScrollableViewportSize(treeTable.getPreferredSize());
    }

    public void SetHeaderRenderer(TableCellRenderer renderer)
    {
        getTableHeader().setDefaultRenderer(renderer);
        treeTable.getTableHeader().setDefaultRenderer(renderer);
    }
}
