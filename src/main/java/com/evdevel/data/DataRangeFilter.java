package com.evdevel.data;

import com.evdevel.util.JulianDay;

import java.text.DateFormat;

/**
 * One date of a project's data (a Julian day, -1 for none) as the date lists, combos and
 * date-based queries hold it, with its flag (the row's flag column is 1): the date aggregates
 * an incremental update. Two filters are equal when their days are. The callers read the day
 * and the flag under several names; each name gives the same value.
 */
public class DataRangeFilter extends DayEntry implements Comparable
{
	public final JulianDay startDay;
	public final JulianDay dayInfo;
	public final boolean aggregate;
	public final boolean incremental;
	public final boolean startsNewSeries;

	public DataRangeFilter(int julianDay, boolean aggregate)
	{
		this(new JulianDay(julianDay), aggregate);
	}

	public DataRangeFilter(JulianDay day, boolean aggregate)
	{
		super(day);
		this.startDay = this.day;
		this.dayInfo = this.day;
		this.aggregate = aggregate;
		this.incremental = aggregate;
		this.startsNewSeries = aggregate;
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

	public JulianDay getRange()
	{
		return day;
	}

	public JulianDay getPeriodDay()
	{
		return day;
	}

	public JulianDay getStart()
	{
		return day;
	}

	public int getJulianDay()
	{
		return day.mDay;
	}

	public boolean isIncremental()
	{
		return aggregate;
	}

	public boolean isPartial()
	{
		return aggregate;
	}

	public boolean isMarked()
	{
		return aggregate;
	}

	public boolean isDisabled()
	{
		return aggregate;
	}

	/** The filter's day. */
	public JulianDay getDate()
	{
		return day;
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
