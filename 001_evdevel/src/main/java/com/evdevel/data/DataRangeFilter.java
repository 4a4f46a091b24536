package com.evdevel.data;

import com.evdevel.util.JulianDay;

import java.text.DateFormat;

/**
 * One date of a project's data (a Julian day, -1 for none) as the date lists, combos and
 * date-based queries hold it. Two filters are equal when their days are.
 */
public class DataRangeFilter implements Comparable
{
	public JulianDay day;
	/** Set for a date whose data is only partly there (the row's flag column is 1). */
	private boolean partial;

	public DataRangeFilter(int julianDay, boolean partial)
	{
		this(new JulianDay(julianDay), partial);
	}

	public DataRangeFilter(JulianDay day, boolean partial)
	{
		this.day = day != null ? day : new JulianDay(-1);
		this.partial = partial;
	}

	/** From a database row: the Julian day and its flag column. */
	public DataRangeFilter(String julianDay, String flag)
	{
		this(parse(julianDay), parse(flag) == 1);
	}

	private static int parse(String value)
	{
		try
		{
			return value == null ? -1 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public JulianDay getDay()
	{
		return day;
	}

	public int GetJulianDay()
	{
		return day.mDay;
	}

	public boolean isPartial()
	{
		return partial;
	}

	/** The day as text in the given format; empty for no day. */
	public String getDate(DateFormat format)
	{
		if (day.mDay < 0)
			return "";
		return format.format(day.GetGregorianDate());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof DataRangeFilter && ((DataRangeFilter) o).day.mDay == day.mDay;
	}

	@Override
	public int hashCode()
	{
		return day.mDay;
	}

	public int compareTo(Object o)
	{
		return day.mDay - ((DataRangeFilter) o).day.mDay;
	}

	@Override
	public String toString()
	{
		return getDate(DateFormat.getDateInstance(DateFormat.MEDIUM));
	}
}
