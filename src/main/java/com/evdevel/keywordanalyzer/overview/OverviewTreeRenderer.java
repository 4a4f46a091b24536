/*
 * A renderer for the tree column that uses the same bold rule as OverviewTableRenderer, so a row's
 * title and its values share one weight.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.ui.treetable.JTreeTable;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/** Draws the row titles of the overview's tree: the totals and the categories in bold. */
public class OverviewTreeRenderer extends DefaultTreeCellRenderer
{
	private JTreeTable treeTable;

	public OverviewTreeRenderer(JTreeTable treeTable)
	{
		this.treeTable = treeTable;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		boolean check = value instanceof OverviewNode && ((OverviewNode) value).getType() >= 0;
		setFont(treeTable.getFont().deriveFont(check ? Font.PLAIN : Font.BOLD));
		// Runs after super, which sets the leaf or folder icon, so the titles draw without icons.
		setIcon(null);
		return this;
	}
}
