package com.evdevel.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

/**
 * The projects of a projects table: one ProjectsTable.ProjectRow a row, shown in the name and
 * last update columns (each cell is the row, which the table's renderer draws), sorted by the
 * comparator the subclass gives.
 */
public abstract class AbstractProjectsTableModel extends AbstractTableModel
{
    private final List rows = new ArrayList();

    /** The comparator the rows are sorted by, or null for none. */
    public abstract Comparator GetComparator();

    /** Replaces the rows, sorted by GetComparator. */
    public void SetData(Collection data)
    {
        rows.clear();
        if (data != null)
            rows.addAll(data);
        if (GetComparator() != null)
            Sort(GetComparator());
        fireTableDataChanged();
    }

    public void Sort(Comparator comparator)
    {
        if (comparator != null)
            Collections.sort(rows, comparator);
    }

    public Object getRow(int row)
    {
        return rows.get(row);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return 2;
    }

    public String getColumnName(int column)
    {
        return Message.Arg(AbstractApplication.GetResourceBundle(),
                column == ProjectsTable.COLUMN_NAME ? "project" : "lastupdate");
    }

    public Class getColumnClass(int column)
    {
        return ProjectsTable.ProjectRow.class;
    }

    public Object getValueAt(int row, int column)
    {
        return rows.get(row);
    }
}
