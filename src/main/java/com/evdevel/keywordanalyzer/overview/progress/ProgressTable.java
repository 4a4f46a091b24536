package com.evdevel.keywordanalyzer.overview.progress;

import javax.swing.JTable;

/**
 * The table of the progress dialog: every column of its model reports ProgressTable.class, so
 * every cell is drawn by the ProgressTableRenderer registered for that class.
 */
public class ProgressTable extends JTable
{
	public ProgressTable(ProgressTableModel model)
	{
		super(model);
		setDefaultRenderer(ProgressTable.class, new ProgressTableRenderer(this));
	}
}
