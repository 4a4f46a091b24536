package com.evdevel.resultset;

import java.util.Vector;

/**
 * The plain result set: keeps every row of a query, in order, as String[].
 */
public class ResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;

	private String[] mColumnNames;
	private Vector mRows = new Vector();

	public ResultSet()
	{
	}

	@Override
	public void columns(String[] colnames)
	{
		mColumnNames = colnames;
	}

	@Override
	protected boolean AddNewRow(String[] rowData)
	{
		mRows.add(rowData);
		return false;
	}

	/** The rows read so far, each a String[]. */
	public Vector GetRows()
	{
		return mRows;
	}

	public int GetRowCount()
	{
		return mRows.size();
	}

	public String[] GetColumnNames()
	{
		return mColumnNames;
	}

	@Override
	public void CleanupAll()
	{
		mRows = new Vector();
		mColumnNames = null;
		super.CleanupAll();
	}

	@Override
	public void ShallowCopy(AbstractResultSet source)
	{
		super.ShallowCopy(source);
		if (source instanceof ResultSet)
		{
			mRows = new Vector(((ResultSet) source).mRows);
			mColumnNames = ((ResultSet) source).mColumnNames;
		}
	}
}
