/*
 * Orders objects by their toString text. By default the order is ascending and case-insensitive,
 * and either option can be switched by constructor or setter.
 */
package com.evdevel.util;

import java.util.Comparator;

public class StringComparator implements Comparator
{
	boolean ascending = true;
	boolean caseSensitive = false;
	
	/**
	 * This instance is shared, so calling its setters changes the ordering for every caller of
	 * getInstance.
	 */
	private static final StringComparator INSTANCE = new StringComparator( );
	
	public StringComparator() {}
	
	public StringComparator(boolean ascending, boolean caseSensitive) 
	{
		this.ascending = ascending;
		this.caseSensitive = caseSensitive;
	}
	
	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}
	
	public boolean getAscending()
	{
		return ascending;
	}
	
	public void setCaseSensitive(boolean caseSensitive) 
	{
		this.caseSensitive = caseSensitive;
	}

	public int compare(Object o1, Object o2)
	{
		int value = 0;
		
		// If either argument is null, the pair compares as equal.
		if (o1 == null || o2 == null)
			return value;
		
		if (caseSensitive)
			value = o1.toString().compareTo(o2.toString());
		else
			value = o1.toString().compareToIgnoreCase(o2.toString());
		
		// Descending order is produced by negating the ascending result.
		return (ascending ? value : -value);
	}
	
	public static StringComparator getInstance( )
	{
		return INSTANCE;
	}
}
