/*
 * Builds a submenu from the model's column names. Picking an item measures that column's head and
 * every row's value with the table's renderers, then sets the column to the widest. Call
 * refreshColumns after the columns change, or the items keep the old names and indexes.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.ui.FixedColumnsTreeTable;
import com.evdevel.util.Message;
import com.evdevel.AbstractApplication;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.table.TableCellRenderer;

/**
 * The context menu of the overview that fits a column's width to its contents: one item per
 * column of the table's model.
 */
public class ResizeMenu
{
	private FixedColumnsTreeTable table;
	private JMenu menu;

	public ResizeMenu(FixedColumnsTreeTable table)
	{
		this.table = table;
		menu = new JMenu(Message.Arg(AbstractApplication.ds(), "menu.resize"));
		refreshColumns();
	}

	public JMenu getMenu()
	{
		return menu;
	}

	/** Makes the items again for the columns the model has now. */
	public void refreshColumns()
	{
		// Cleared first so that a repeated refresh does not add a second set of items.
		menu.removeAll();
		for (int i = 0; i < table.getModel().getColumnCount(); i++)
		{
			// A final copy for the listener, which must capture a fixed index rather than the
			// changing loop variable.
			final int column = i;
			JMenuItem item = new JMenuItem(table.getModel().getColumnName(i));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					fit(column);
				}
			});
			menu.add(item);
		}
	}

	private void fit(int column)
	{
		TableCellRenderer header = table.getTableHeader().getDefaultRenderer();
		Component c = header.getTableCellRendererComponent(table, table.getModel().getColumnName(column), false,
				false, -1, column);
		int width = c.getPreferredSize().width;
		for (int row = 0; row < table.getRowCount(); row++)
		{
			c = table.getDefaultRenderer(String.class).getTableCellRendererComponent(table,
					table.getModel().getValueAt(row, column), false, false, row, column);
			width = Math.max(width, c.getPreferredSize().width);
		}
		// Adds eight pixels of margin over the widest measure: a 60-pixel head and a 95-pixel
		// widest cell give 103.
		table.SetColumnWidth(column, width + 8);
	}
}
