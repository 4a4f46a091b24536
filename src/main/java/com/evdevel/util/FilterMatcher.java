package com.evdevel.util;

/**
 * Matches a value against a filter text by criterion: 0 contains, 1 equals, 2 begins with (all
 * ignoring case), 3 regular expression on the whole value. An empty filter matches everything,
 * an invalid expression nothing.
 */
public class FilterMatcher
{
	public static boolean matches(int criterion, String filter, String value)
	{
		if (filter == null || filter.length() == 0)
			return true;
		if (value == null)
			return false;
		switch (criterion)
		{
			case 0:
				return value.toLowerCase().indexOf(filter.toLowerCase()) != -1;
			case 1:
				return value.equalsIgnoreCase(filter);
			case 2:
				return value.toLowerCase().startsWith(filter.toLowerCase());
			case 3:
				try
				{
					return value.matches(filter);
				}
				catch (java.util.regex.PatternSyntaxException e)
				{
					return false;
				}
			default:
				return true;
		}
	}
}
