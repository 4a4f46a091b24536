package com.evdevel.awrserver.db;

/**
 * A query over the month databases of a date range. The range type says how the Julian days
 * bound it: 1 a range of whole days (start to end), 2 from the start day on, 3 since the day in
 * the start date, 4 the span of time between the two days. An end date of -1 means no end.
 */
public class SQLCrossMonthQuery extends SQLQuery
{
	private static final long serialVersionUID = 1L;

	public static final int RANGE = 1;
	public static final int FROM = 2;
	public static final int SINCE = 3;
	public static final int SPAN = 4;

	private int rangeType;
	private int startDate;
	private int endDate = -1;

	public SQLCrossMonthQuery(int databaseType, int rangeType)
	{
		super(databaseType);
		this.rangeType = rangeType;
	}

	public int GetRangeType()
	{
		return rangeType;
	}

	public void SetStartDate(int startDate)
	{
		this.startDate = startDate;
	}

	public int GetStartDate()
	{
		return startDate;
	}

	public void SetEndDate(int endDate)
	{
		this.endDate = endDate;
	}

	public int GetEndDate()
	{
		return endDate;
	}
}
