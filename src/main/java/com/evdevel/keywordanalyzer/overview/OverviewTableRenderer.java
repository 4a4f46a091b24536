/*
 * A cell renderer for the overview's value columns that picks the font from the row's node type.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.ui.treetable.TreeTableModelAdapter;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the cells of the overview: centred, with the totals and category rows in bold.
 */
public class OverviewTableRenderer extends DefaultTableCellRenderer
{
	private OverviewTableModel model;
	private JTree tree;
	private TreeTableModelAdapter adapter;

	public OverviewTableRenderer(OverviewTableModel model, JTree tree, TreeTableModelAdapter adapter)
	{
		this.model = model;
		this.tree = tree;
		this.adapter = adapter;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Goes through the adapter because a visible row number shifts as tree branches open and
		// close, while the node fixes the row's kind.
		Object node = adapter.nodeForRow(row);
		boolean check = node instanceof OverviewNode && ((OverviewNode) node).getType() >= 0;
		// The font is set on every call because one component draws all cells. A row that isn't an
		// OverviewNode, or has type -1, is bold.
		setFont(table.getFont().deriveFont(check ? Font.PLAIN : Font.BOLD));
		return this;
	}
}
