package com.evdevel.project;

import com.evdevel.filter.DataFilter;

/**
 * A database task that writes only the data its filter lets through. The updaters take the
 * filter under the names setData or setGatherer; setFilter hands it on to them.
 */
public abstract class FilteredDatabaseTask extends DatabaseTask
{
	private DataFilter filter;

	public void setFilter(DataFilter filter)
	{
		this.filter = filter;
		setData(filter);
	}

	public void setData(DataFilter filter)
	{
		setGatherer(filter);
	}

	public void setGatherer(DataFilter filter)
	{
	}

	public DataFilter getFilter()
	{
		return filter;
	}
}
