package com.evdevel.data;

import com.evdevel.util.JulianDay;

/**
 * A day of a project's data, as the month databases are picked by (see DataRangeFilter).
 */
public class DayEntry
{
	public final JulianDay day;

	public DayEntry(JulianDay day)
	{
		this.day = day != null ? day : new JulianDay(-1);
	}
}
