/*
 * Draws every header cell of a table through one shared label. Its text, border and icon are all
 * reset on each call, so nothing carries over from the cell drawn before.
 */
package com.evdevel.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.ui.util.IconSet;

/**
 * A table header cell: the column name, and the sort arrow on the column the comparator sorts by
 * (none without a comparator).
 */
public class GenericHeaderRenderer extends DefaultTableCellRenderer
{
    private final ColumnDescriptor comparator;

    public GenericHeaderRenderer(ColumnDescriptor comparator)
    {
        this.comparator = comparator;
        setHorizontalAlignment(SwingConstants.CENTER);
        // The text sits left of the icon, so the arrow follows the column name.
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
    {
        setText(value == null ? "" : value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // Without a table the view column is taken as the model index; comparing model indexes
        // keeps the arrow on the sorted column after columns are reordered.
        int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
        if (comparator != null && comparator.getSortColumn() == modelColumn)
            setIcon(comparator.isAscending() ? IconSet.SORT_ASCENDING : IconSet.SORT_DESCENDING);
        else
            setIcon(null);
        return this;
    }
}
