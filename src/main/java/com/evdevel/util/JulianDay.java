package com.evdevel.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A calendar day as its Julian day number (2451545 is 1 January 2000), the date type the
 * tables and reports store. Days are local dates; the time of day is dropped.
 */
public class JulianDay implements Comparable, java.io.Serializable
{
	public int mDay;

	/** Today. */
	public JulianDay()
	{
		this(new Date());
	}

	/** The given day number. */
	public JulianDay(int day)
	{
		mDay = day;
	}

	/** The local day of the given date. */
	public JulianDay(Date date)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		mDay = GetJulianDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/** The day of the given year, month (1 to 12) and day of month. */
	public JulianDay(int year, int month, int day)
	{
		mDay = GetJulianDay(year, month, day);
	}

	/** The day number of a Gregorian year, month (1 to 12) and day of month. */
	public static int GetJulianDay(int year, int month, int day)
	{
		int a = (14 - month) / 12;
		int y = year + 4800 - a;
		int m = month + 12 * a - 3;
		return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}

	/** The day number of the local day of a date. */
	public static int GetJulianDay(Date date)
	{
		return new JulianDay(date).mDay;
	}

	/** Year, month (1 to 12) and day of month of a day number. */
	public static int[] GetYearMonthDay(int julianDay)
	{
		int a = julianDay + 32044;
		int b = (4 * a + 3) / 146097;
		int c = a - 146097 * b / 4;
		int d = (4 * c + 3) / 1461;
		int e = c - 1461 * d / 4;
		int m = (5 * e + 2) / 153;
		int day = e - (153 * m + 2) / 5 + 1;
		int month = m + 3 - 12 * (m / 10);
		int year = 100 * b + d - 4800 + m / 10;
		return new int[] { year, month, day };
	}

	/** Local midnight of a day number. */
	public static Date GetGregorianDate(int julianDay)
	{
		int[] ymd = GetYearMonthDay(julianDay);
		return new GregorianCalendar(ymd[0], ymd[1] - 1, ymd[2]).getTime();
	}

	public int GetJulianDay()
	{
		return mDay;
	}

	/** Local midnight of this day. */
	public Date GetGregorianDate()
	{
		return GetGregorianDate(mDay);
	}

	/** This day at local midnight. */
	public GregorianCalendar GetGregorianCalendar()
	{
		return GetGregorianCalendar(true);
	}

	/** This day at local midnight, or at the present time of day. */
	public GregorianCalendar GetGregorianCalendar(boolean atMidnight)
	{
		GregorianCalendar cal = new GregorianCalendar();
		int[] ymd = GetYearMonthDay(mDay);
		if (atMidnight)
			cal.clear();
		cal.set(ymd[0], ymd[1] - 1, ymd[2]);
		return cal;
	}

	/** The day number of the first day of this day's month. */
	public int GetJulianMonth()
	{
		int[] ymd = GetYearMonthDay(mDay);
		return GetJulianDay(ymd[0], ymd[1], 1);
	}

	public int compareTo(Object o)
	{
		int other = ((JulianDay) o).mDay;
		return mDay < other ? -1 : (mDay == other ? 0 : 1);
	}

	public boolean equals(Object o)
	{
		return o instanceof JulianDay && ((JulianDay) o).mDay == mDay;
	}

	public int hashCode()
	{
		return mDay;
	}

	public String toString()
	{
		return Integer.toString(mDay);
	}
}
