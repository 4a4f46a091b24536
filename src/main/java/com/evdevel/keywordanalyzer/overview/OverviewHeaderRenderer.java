/*
 * A header renderer for the overview that puts the look-and-feel's header style onto a plain cell
 * renderer.
 */
package com.evdevel.keywordanalyzer.overview;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/** Draws the overview's column heads (the compared pages' addresses), with the address as tooltip. */
public class OverviewHeaderRenderer extends DefaultTableCellRenderer
{
	public OverviewHeaderRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		// Selection and focus are forced off so that a head never takes the table's selection
		// colours.
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TableHeader.cellBorder"),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		setBackground(UIManager.getColor("TableHeader.background"));
		// A null head clears the tooltip instead of showing the text null.
		setToolTipText(value == null ? null : value.toString());
		return this;
	}
}
