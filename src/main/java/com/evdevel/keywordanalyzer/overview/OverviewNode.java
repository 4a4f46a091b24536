package com.evdevel.keywordanalyzer.overview;

import java.util.ArrayList;

/**
 * A row of the keyword optimization overview: the totals, a category or one of its checks. Cell 0
 * is the row's title, cell k + 1 belongs to the k-th compared page.
 */
public class OverviewNode
{
	private ArrayList cells = new ArrayList();
	private ArrayList children = new ArrayList();
	private int type = -1;

	public void addCell(OverviewCell cell)
	{
		cells.add(cell);
	}

	public void setCells(ArrayList cells)
	{
		this.cells = cells;
	}

	public OverviewCell getCell(int index)
	{
		return index < cells.size() ? (OverviewCell) cells.get(index) : null;
	}

	public void addChild(OverviewNode child)
	{
		children.add(child);
	}

	public ArrayList getChildren()
	{
		return children;
	}

	/** The category index of a check's row, -1 for other rows. */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/** The title of the row, shown as the tree cell's tooltip. */
	public String getTooltip()
	{
		return toString();
	}

	public String toString()
	{
		OverviewCell title = getCell(0);
		return title == null ? "" : String.valueOf(title.getScore());
	}
}
