package com.evdevel.keywordanalyzer.overview;

import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;

import java.util.ArrayList;

/**
 * The tree table model of the keyword optimization overview. Column 0 is the tree of the rows
 * (its header is the first column head), column k is the k-th compared page, whose address is
 * the column's head. In score mode the cells show the scores, else the checked values.
 */
public class OverviewTableModel extends AbstractTreeTableModel
{
	private ArrayList columnHeads = new ArrayList();
	private boolean scoreMode = true;
	private int highlightedRow = -1;

	public OverviewTableModel()
	{
		super(new OverviewNode());
	}

	public static OverviewTableModel createEmptyModel()
	{
		return new OverviewTableModel();
	}

	public void setColumnHeaders(ArrayList heads)
	{
		columnHeads = heads == null ? new ArrayList() : heads;
	}

	/** The category rows, under the totals row. */
	public void setRows(ArrayList rows)
	{
		OverviewNode root = new OverviewNode();
		for (int i = 0; rows != null && i < rows.size(); i++)
			root.addChild((OverviewNode) rows.get(i));
		setRoot(root);
	}

	/** The address of the i-th compared page, that is the head of column i + 1. */
	public String getColumnUrl(int i)
	{
		return i + 1 < columnHeads.size() ? (String) columnHeads.get(i + 1) : "";
	}

	public void setScoreMode(boolean scoreMode)
	{
		this.scoreMode = scoreMode;
		reload();
	}

	public boolean isScoreMode()
	{
		return scoreMode;
	}

	/** The column of the analysed page among the compared ones (its rank), -1 for none. */
	public void setHighlightedRow(int row)
	{
		highlightedRow = row;
	}

	public int getSelectedRow()
	{
		return highlightedRow;
	}

	public int getColumnCount()
	{
		return Math.max(1, columnHeads.size());
	}

	public String getColumnName(int column)
	{
		return column < columnHeads.size() ? String.valueOf(columnHeads.get(column)) : "";
	}

	public Class getColumnClass(int column)
	{
		return column == 0 ? TreeTableModel.class : String.class;
	}

	public Object getValueAt(Object node, int column)
	{
		OverviewCell cell = ((OverviewNode) node).getCell(column);
		return cell == null ? "" : String.valueOf(cell.get(scoreMode));
	}

	public Object getChild(Object parent, int index)
	{
		return ((OverviewNode) parent).getChildren().get(index);
	}

	public int getChildCount(Object parent)
	{
		return ((OverviewNode) parent).getChildren().size();
	}
}
