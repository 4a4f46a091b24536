package com.evdevel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.evdevel.ApplicationStorage;

/**
 * Formats dates the way the user chose: the date pattern is the "DateFormat" setting of the
 * application storage (MM/dd/yyyy when unset).
 */
public class DateFormatter
{
	public static final String kDateFormatKey = "DateFormat";
	public static final String kDefaultPattern = "MM/dd/yyyy";

	private final String pattern;

	public DateFormatter(ApplicationStorage storage)
	{
		String p = storage == null ? null : storage.getString(kDateFormatKey, kDefaultPattern);
		pattern = p == null || p.trim().length() == 0 ? kDefaultPattern : p;
	}

	/** The date pattern in use. */
	public String getValue()
	{
		return pattern;
	}

	public DateFormat getDateFormat()
	{
		return new SimpleDateFormat(pattern);
	}

	public DateFormat GetDateFormat()
	{
		return getDateFormat();
	}

	public String format(Date date)
	{
		return getDateFormat().format(date);
	}

	public String do_(Date date)
	{
		return format(date);
	}

	public String format(JulianDay day)
	{
		return format(day.GetGregorianDate());
	}

	public String formatDate(Date date)
	{
		return format(date);
	}

	public String formatJulianDay(JulianDay day)
	{
		return format(day.GetGregorianDate());
	}

	/** The month and year, such as "March 2024". */
	public String formatYearMonth(Date date)
	{
		return new SimpleDateFormat("MMMM yyyy").format(date);
	}

	/** The time of day of a moment. */
	public String formatTime(long millis)
	{
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(millis));
	}
}
