/*
 * Adds click-to-sort to a projects table. Clicking a header cell sets the model comparator's sort
 * column, re-sorts the model and repaints. The header renderer marks the sorted column with an
 * icon that shows its direction. The header, table and model it uses come from the superclass.
 */
package com.evdevel.ui;

import com.evdevel.sorting.ColumnDescriptor;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class AvailableProjectsTable extends ProjectsTable 
{
	public AvailableProjectsTable(AbstractProjectsTableModel model)
	{
		super(model);
		
		header.setDefaultRenderer(new HeaderRenderer());
		header.addMouseListener(new SortHeaderListener());
	}
	
	class SortHeaderListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent ev)
		{
			int index = table.getColumnModel().getColumnIndexAtX(ev.getX());
			int column = table.convertColumnIndexToModel(index);
				
			if (ev.getClickCount() >= 1 && column != -1)
			{
				if (model == null)
				{
					return;
				}

				((ColumnDescriptor)model.GetComparator()).setSortColumn(column);
				table.getTableHeader().repaint();
				model.Sort((ColumnDescriptor)model.GetComparator());
				model.fireTableDataChanged();
			}
		}
	}
	
	class HeaderRenderer extends DefaultTableCellRenderer 
	{
		public HeaderRenderer()
		{
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}
		
		
		public Component getTableCellRendererComponent(
				JTable table, Object columnid, boolean isSelected, 
				boolean hasFocus, int row, int column)
		{
			if (table != null)
			{
				JTableHeader header = table.getTableHeader();
				
				if (header != null)
				{
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					setFont(header.getFont());
					
					// The sorted column shows the close icon for ascending order and the delete
					// icon for descending; other columns have their icon cleared, since the
					// renderer instance is reused for every header cell.
					if (table.convertColumnIndexToModel(column) != 
							((ColumnDescriptor)model.GetComparator()).getSortColumn())
					{
						setIcon(null);
					}
					else
					{
						setIcon(((ColumnDescriptor)model.GetComparator()).isAscending() 
								? AbstractUserInterface.getCloseIcon() 
								: AbstractUserInterface.getDeleteIcon());
					}
				}
			}
			
			String colText = (columnid == null) ? "" : columnid.toString();
			setText(colText);
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}
}
