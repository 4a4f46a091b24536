package com.evdevel.util;

/**
 * Boxes ints, sharing the Integer objects of the usual values.
 */
public class IntegerBoxer
{
	public static Integer box(int value)
	{
		return Integer.valueOf(value);
	}
}
