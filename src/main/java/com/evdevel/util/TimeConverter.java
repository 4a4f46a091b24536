package com.evdevel.util;

/**
 * Boxes the times and sizes the project lists keep as Long values.
 */
public class TimeConverter
{
	public static Long fromMillis(long millis)
	{
		return Long.valueOf(millis);
	}

	public static Long convert(long value)
	{
		return Long.valueOf(value);
	}

	public static Long toLong(long value)
	{
		return Long.valueOf(value);
	}

	public static Long toSize(long size)
	{
		return Long.valueOf(size);
	}
}
