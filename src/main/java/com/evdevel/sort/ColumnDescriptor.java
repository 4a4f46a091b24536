package com.evdevel.sort;

import java.util.Comparator;

/**
 * A comparator for table rows that sorts by one column, ascending or descending. Subclasses
 * compare two rows for a given column and direction; the views name that hook in several ways
 * (compareColumn, compareByColumn, compareValues, compareRows, compareItems or compare with the
 * column and direction), so each name hands on to the next and a subclass overrides the one it
 * uses. A column of -1 in secondarySortColumn lets subclasses break ties on their own key.
 */
public abstract class ColumnDescriptor implements Comparator
{
	protected int sortColumn;
	protected boolean ascending = true;
	protected int secondarySortColumn = -1;
	protected boolean ignoreCase;
	protected boolean sortEnabled = true;

	public ColumnDescriptor()
	{
	}

	/** Compares by the sort column in the sort direction; 0 while sorting is off. */
	public int compare(Object o1, Object o2)
	{
		if (!sortEnabled)
			return 0;
		return compareColumn(o1, o2, sortColumn, ascending);
	}

	protected int compareColumn(Object o1, Object o2, int column, boolean ascending)
	{
		return compareByColumn(o1, o2, column, ascending);
	}

	protected int compareByColumn(Object o1, Object o2, int column, boolean ascending)
	{
		return compareValues(o1, o2, column, ascending);
	}

	protected int compareValues(Object o1, Object o2, int column, boolean ascending)
	{
		return compareRows(o1, o2, column, ascending);
	}

	protected int compareRows(Object o1, Object o2, int column, boolean ascending)
	{
		return compareItems(o1, o2, column, ascending);
	}

	protected int compareItems(Object o1, Object o2, int column, boolean ascending)
	{
		return compare(o1, o2, column, ascending);
	}

	/** The last hook: rows no subclass compares are equal. */
	protected int compare(Object o1, Object o2, int column, boolean ascending)
	{
		return 0;
	}

	public int getSortColumn()
	{
		return sortColumn;
	}

	public void setSortColumn(int column)
	{
		sortColumn = column;
	}

	public int getColumn()
	{
		return getSortColumn();
	}

	public void setColumn(int column)
	{
		setSortColumn(column);
	}

	public int getColumnIndex()
	{
		return getSortColumn();
	}

	public void setColumnIndex(int column)
	{
		setSortColumn(column);
	}

	public int getIndex()
	{
		return getSortColumn();
	}

	public int getCriteria()
	{
		return getSortColumn();
	}

	public void setCriteria(int column)
	{
		setSortColumn(column);
	}

	public int GetSortMode()
	{
		return getSortColumn();
	}

	public void setSortMode(int column)
	{
		setSortColumn(column);
	}

	public void setSortField(int column)
	{
		setSortColumn(column);
	}

	public void setOrderBy(int column)
	{
		setSortColumn(column);
	}

	public void setKeyColumn(int column)
	{
		setSortColumn(column);
	}

	public void sortBy(int column)
	{
		setSortColumn(column);
	}

	public void SortBy(int column)
	{
		setSortColumn(column);
	}

	/** Sorts by the column; the same column again turns the direction round. */
	public void toggleSort(int column)
	{
		if (column == getSortColumn())
			ascending = !ascending;
		else
		{
			setSortColumn(column);
			ascending = true;
		}
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public boolean IsAscending()
	{
		return ascending;
	}

	public boolean isSortAscending()
	{
		return ascending;
	}

	public boolean getSortOrder()
	{
		return ascending;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	public void SetAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	public void setSortOrder(boolean ascending)
	{
		this.ascending = ascending;
	}

	public void setDescending(boolean descending)
	{
		this.ascending = !descending;
	}

	public void setSortDescending(boolean descending)
	{
		this.ascending = !descending;
	}

	public void reverse()
	{
		ascending = !ascending;
	}

	public void setIgnoreCase(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	public void setSortEnabled(boolean enabled)
	{
		sortEnabled = enabled;
	}
}
