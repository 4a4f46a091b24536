/*
 * Renders table header cells in the header's colors and font, with centered text placed left of an
 * icon. With no CyclicComparator it shows only the text. With one, the column whose model index
 * equals normalizedDigit(getOffset()) gets one of two icons, picked by comparing
 * lowDigit(getOffset()) with the criteria count. The changes column is skipped when it maps to
 * that same model index, and all other columns have their icon cleared.
 */
package com.evdevel.linkmanager.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import com.evdevel.util.CyclicComparator;

/**
 *  Iconic table header renderer
 */
public class HeaderRenderer extends DefaultTableCellRenderer
{
    /**
     * View column index, converted to a model index before comparison; -1 means there is none.
     */
    private int mChangesColumnNumber;
    /**
     * Threshold compared with lowDigit to choose between the two icons.
     */
    private int mSortCriteriaCount;
    private CyclicComparator mComparator;
    
    /**
     * Read from the look and feel once, when the class loads, and shared by all instances.
     */
    private static final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder"); //$NON-NLS-1$
    
    public HeaderRenderer()
    {
        // With no comparator, only the text is rendered.
        this( null, -1, -1 );
    }

    public HeaderRenderer(CyclicComparator comparator, int column, int sls)
    {
        super();
        setHorizontalAlignment(CENTER);
        setHorizontalTextPosition(LEFT);
        mComparator = comparator;
        mChangesColumnNumber = column;
        mSortCriteriaCount = sls;
        setBorder( kHeaderBorder );
    }

    public CyclicComparator GetComparator()
    {
        return mComparator;
    }
    
    public void SetComparator( CyclicComparator comparator )
    {
        mComparator = comparator;       
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Without a table or header there are no colors to copy, so the component is returned as
        // it is.
        if( table == null || table.getTableHeader() == null )
            return this;
        
        JTableHeader header = table.getTableHeader();
        setForeground(header.getForeground());
        setBackground(header.getBackground());
        Font font = header.getFont();
        
        if( mComparator == null )
        {     
            setFont(font);
            setText(value == null ? "" : value.toString());
            return this;
        }
        
        int modelColumnIndex = ConvertColumnIndexToModel( table, column );
        if( modelColumnIndex == -1 )
            return this;

        int sorterArrowColumn = mChangesColumnNumber; 

        // If the offset normalizes to model column 3 and the changes column is -1, column 3 gets
        // an icon; if the changes column maps to model 3, it gets none.
        if (modelColumnIndex == mComparator.normalizedDigit(mComparator.getOffset()) && 
                (sorterArrowColumn == -1 || modelColumnIndex != ConvertColumnIndexToModel(table, sorterArrowColumn)))
        {
            if ( mComparator.lowDigit(mComparator.getOffset()) < mSortCriteriaCount )
            {
                setIcon(UserInterface.getCloseIcon());
            }
            else
            {
                setIcon(UserInterface.getDeleteIcon());
            }
        }
        else
        {
            // One renderer serves every column, so the icon is cleared for each column that is not
            // marked.
            setIcon(null);
        }
        
        setFont(font);
        setText(value == null ? "" : value.toString());
        return this;
    }


    /**
     * Returns the column index in model coordinates of the specified view
     * column index or -1 if the specified column is not found. Convenience
     * method to work from view coordinates.
     * @see JTable#convertColumnIndexToModel
     */
    public static int ConvertColumnIndexToModel( JTable table, int column )
    {
        if( table == null || column < 0 )
            return -1;
        try
        {
            // An index past the column count makes the column model throw
            // ArrayIndexOutOfBoundsException, which becomes -1 here.
            return table.convertColumnIndexToModel(column);
        } catch (ArrayIndexOutOfBoundsException e)
        {
            return -1;
		}
	}
}
