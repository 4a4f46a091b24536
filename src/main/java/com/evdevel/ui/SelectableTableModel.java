package com.evdevel.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over columns the user chooses (TableColumnInfo): only the shown columns appear,
 * in their view order, and a cell is asked of the subclass by row and the column's model index.
 */
public abstract class SelectableTableModel extends AbstractTableModel
{
    private TableColumnInfo[] shown = new TableColumnInfo[0];

    public SelectableTableModel(TableColumnInfo[] columns)
    {
        setColumns(columns);
    }

    /** Takes the columns' shown state and order; the table's structure changes. */
    public void setColumns(TableColumnInfo[] columns)
    {
        List<TableColumnInfo> list = new ArrayList<TableColumnInfo>();
        if (columns != null)
            for (TableColumnInfo c : columns)
                if (c.isVisible())
                    list.add(c);
        TableColumnInfo[] a = list.toArray(new TableColumnInfo[list.size()]);
        Arrays.sort(a, new Comparator<TableColumnInfo>()
        {
            public int compare(TableColumnInfo x, TableColumnInfo y)
            {
                return x.getViewIndex() - y.getViewIndex();
            }
        });
        shown = a;
        fireTableStructureChanged();
    }

    /** The value of a cell, by the model index of its column. */
    public abstract Object GetValueAt(int row, int modelColumn);

    public int getColumnCount()
    {
        return shown.length;
    }

    public String getColumnName(int column)
    {
        return shown[column].getName();
    }

    public Class getColumnClass(int column)
    {
        Class c = shown[column].getType();
        return c == null ? Object.class : c;
    }

    /** The model index of the column shown at the given place. */
    public int getModelIndex(int column)
    {
        return shown[column].getModelIndex();
    }

    public Object getValueAt(int row, int column)
    {
        return GetValueAt(row, shown[column].getModelIndex());
    }
}
