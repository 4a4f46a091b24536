/*
 * Renders every header cell as a centred label that takes the font and colours of the table's own
 * header. The cell whose view column equals the comparator's column also gets an up or down arrow,
 * chosen by isAscending. A single instance paints all the cells, so each call sets the text,
 * border, colours and icon again.
 */
package com.evdevel.ui.treetable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.ui.util.IconSet;

/**
 * The header of a sortable tree table: the column its comparator sorts by shows the ascending
 * or descending arrow.
 */
public class TreeTableHeaderRenderer extends DefaultTableCellRenderer
{
    private final ColumnDescriptor comparator;

    public TreeTableHeaderRenderer(ColumnDescriptor comparator)
    {
        this.comparator = comparator;
        setHorizontalAlignment(SwingConstants.CENTER);
        // Putting the text left of the icon places the sort arrow to the right of the column name.
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    /** The view column that the comparator sorts by. */
    protected int GetComparatorCriteria(ColumnDescriptor comparator)
    {
        return comparator.getColumnIndex();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        setText(value == null ? "" : value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        if (table != null && table.getTableHeader() != null)
        {
            setFont(table.getTableHeader().getFont());
            setBackground(table.getTableHeader().getBackground());
            setForeground(table.getTableHeader().getForeground());
        }
        // The icon is cleared on the other cells because this same component painted the last
        // cell; without the else branch the arrow would show on every column. A null comparator
        // leaves every cell without an arrow.
        if (comparator != null && GetComparatorCriteria(comparator) == column)
            setIcon(comparator.isAscending() ? IconSet.SORT_ASCENDING : IconSet.SORT_DESCENDING);
        else
            setIcon(null);
        return this;
    }
}
