package com.evdevel.data;

/**
 * The dates a date panel selects, handed to the views: a date with the date it is compared with
 * (type 0), or a span of days from a start to an end day (type 1).
 */
public class DateCondition
{
	public static final int TYPE_DATE = 0;
	public static final int TYPE_RANGE = 1;

	private final int type;
	private DataRangeFilter date;
	private DataRangeFilter compareDate;
	private int startDay = -1;
	private int endDay = -1;

	public DateCondition(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setDate(DataRangeFilter date)
	{
		this.date = date;
	}

	/** The selected date (setDate). */
	public void setFilter(DataRangeFilter date)
	{
		setDate(date);
	}

	public DataRangeFilter getDate()
	{
		return date;
	}

	public void setCompareDate(DataRangeFilter compareDate)
	{
		this.compareDate = compareDate;
	}

	public DataRangeFilter getCompareDate()
	{
		return compareDate;
	}

	public void setStartDay(int startDay)
	{
		this.startDay = startDay;
	}

	public void setEndDay(int endDay)
	{
		this.endDay = endDay;
	}

	public int getStartDay()
	{
		return startDay;
	}

	public int getEndDay()
	{
		return endDay;
	}

	/** The first date: the start day of a span, else the compared date (or the date). */
	public DataRangeFilter getStart()
	{
		if (type == TYPE_RANGE)
			return new DataRangeFilter(startDay, false);
		return compareDate != null ? compareDate : date;
	}

	/** The last date: the end day of a span, else the date. */
	public DataRangeFilter getEnd()
	{
		if (type == TYPE_RANGE)
			return new DataRangeFilter(endDay, false);
		return date;
	}
}
