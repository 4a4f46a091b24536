/*
 * Draws a table header cell with the default cell renderer, then centres the text with any icon to
 * its right, copies the header's colors and applies the look-and-feel header cell border.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

class TableHeaderRenderer extends DefaultTableCellRenderer
{
    public Component getTableCellRendererComponent( JTable table, Object value, 
            boolean isSelected, boolean hasFocus, int row, int column )
    {

        // The superclass returns this renderer itself, so the setters below change the component
        // that is returned.
        Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        JTableHeader theHeader = table.getTableHeader( );
        setHorizontalAlignment( CENTER ); 
        setHorizontalTextPosition( LEFT );
        setForeground( theHeader.getForeground( ) );
        setBackground( theHeader.getBackground( ) ); 
        setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
        return c;
    }
}
