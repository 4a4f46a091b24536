/*
 * A two-column Swing table listing NamedValue pairs, with keys in the first column and values in
 * the second, sorted largest value first. SetValues sorts the caller's list, hands that same list
 * to the inner model and fires a data change. The model reads keys and values from that list on
 * demand. Two renderers handle looks: one centers numeric cells and left-aligns the rest, the
 * other copies the header's colors and font onto each header cell.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColorChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Items table. Displays a collection of NamedValue pairs
 */
public class SimpleSummaryTable extends JTable{
	
	/**
	 * Single model instance for the table's lifetime; SetValues swaps the list it holds and never
	 * replaces the model.
	 */
	private SimpleSummaryTableModel mModel = new SimpleSummaryTableModel();
	/**
	 * Header labels indexed by column, so the array needs at least two entries, one per model
	 * column.
	 */
	private String[] mCols;
	
	public SimpleSummaryTable(String[] cols) {
		mCols = cols;
        // Shared table styling is applied before this class's own renderers, so the renderers set
        // later take effect.
        AbstractUserInterface.configureTable(this);
        setIntercellSpacing(new Dimension(0, 1));
        setFocusable(false);
        setShowVerticalLines(false);
        getTableHeader().setDefaultRenderer(new HeaderRenderer());
        ColorChooser.configureTable(this);
        setDefaultRenderer(Object.class, new Renderer());
        setModel(mModel);
	}
	
	/**
	 * Set the items to be displayed in the table.
	 * 
	 * @param values the rows; sorted in place by descending value
	 */
	public void SetValues(ArrayList values) {
		// Sorts the caller's list in place, so the caller sees the new order too. Every element
		// must be a NamedValue holding an Integer, or the comparator's casts fail.
		Collections.sort(values, new SummaryRowComparator());
		mModel.SetValues(values);
		// Fired after the list is swapped so the table re-reads its row count and every cell.
		mModel.fireTableDataChanged();
	}
    
    class SummaryRowComparator implements Comparator{
		/**
		 * Compare two summary rows
		 * @param object1	one summary row
		 * @param object2	another summary row to be compared against object1
		 */
		public int compare(Object object1, Object object2){
			NamedValue nv1 = (NamedValue)object1;
			NamedValue nv2 = (NamedValue)object2;
			
			Integer value1 = (Integer) nv1.getValue();
			Integer value2 = (Integer) nv2.getValue();
			// Argument order is reversed to sort descending: values 3 and 7 give 7.compareTo(3) >
			// 0, so 7 comes first.
			return value2.compareTo(value1);
		}
	}	
	
	/**
	 * Renders the summary table cells.
	 */
	class Renderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object
			value, boolean isSelected, boolean hasFocus, int row, int column)
		{
				// The renderer is reused across cells, so alignment is set on every call;
				// otherwise one cell's alignment would carry over to the next.
				Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (value instanceof Number)
					setHorizontalAlignment(SwingConstants.CENTER);
				else
						setHorizontalAlignment(SwingConstants.LEFT);

			return ret;
		}
	}
	
	/**
	 * Renders the summary table header
	 */
	static class HeaderRenderer extends DefaultTableCellRenderer
	{
		public HeaderRenderer()
		{
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Colors and font are copied from the header on each call, so they follow any change
			// made to the header after construction.
			JTableHeader header = table.getTableHeader();
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());

			// A null header value shows as an empty label.
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));


			return this;
		}
	}
	
	/**
	 * Model for the summary table.
	 */
	private class SimpleSummaryTableModel extends AbstractTableModel{
		
	   private ArrayList mValues;
	    
		@Override
    	public String getColumnName(int col) {
    		// Names come from the array given to the constructor, indexed by column.
    		return mCols[col];
    	}	
		
		private void SetValues(ArrayList values) {
	        mValues = values;
	    }	
		
	    public int getColumnCount() {
	        // Fixed at two: column 0 is the key and column 1 is the value.
	        return 2;
	    }	
		
		public int getRowCount() {
	        // Until SetValues is first called the list is null and the table has no rows.
	        return mValues == null ? 0 : mValues.size();
	    }	
		
	    public Object getValueAt(int row, int column) {
	        if (mValues == null)
	            return null;
			
	        if (column == 0)
	            return ((NamedValue)mValues.get(row)).getKey();
			
	        // Column 1, and any other column index, returns the pair's value.
	        return ((NamedValue)mValues.get(row)).getValue();
	    }
	}
}
