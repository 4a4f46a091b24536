package com.evdevel.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Every table and report keeps its dates as Julian day numbers (2451545 is 1 January 2000).
 */
public class JulianDayTest
{
	@Test
	public void daysConvertBothWays()
	{
		assertEquals(2451545, new JulianDay(2000, 1, 1).GetJulianDay());
		assertEquals(2460000, new JulianDay(2023, 2, 24).GetJulianDay());
		// leap day and the day after it
		assertEquals(new JulianDay(2024, 2, 29).GetJulianDay() + 1, new JulianDay(2024, 3, 1).GetJulianDay());

		Calendar cal = new GregorianCalendar();
		cal.setTime(new JulianDay(2451604).GetGregorianDate());
		assertEquals(2000, cal.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, cal.get(Calendar.MONTH));
		assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(2451604, new JulianDay(cal.getTime()).GetJulianDay());
	}

	@Test
	public void monthStartsOnItsFirstDay()
	{
		// CalendarView steps a month by adding 32 days to the first day and snapping back
		JulianDay january = new JulianDay(new JulianDay(2023, 1, 17).GetJulianMonth());
		assertEquals(new JulianDay(2023, 1, 1).GetJulianDay(), january.GetJulianDay());
		JulianDay february = new JulianDay(new JulianDay(january.mDay + 32).GetJulianMonth());
		assertEquals(new JulianDay(2023, 2, 1).GetJulianDay(), february.GetJulianDay());
		assertEquals(Calendar.FEBRUARY, february.GetGregorianCalendar().get(Calendar.MONTH));
	}
}
