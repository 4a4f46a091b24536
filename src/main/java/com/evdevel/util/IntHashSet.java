package com.evdevel.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of ints.
 */
public class IntHashSet implements java.io.Serializable
{
	private final HashSet set;

	public IntHashSet()
	{
		set = new HashSet();
	}

	public IntHashSet(IntHashSet other)
	{
		set = new HashSet(other.set);
	}

	/** Adds the value; false when it was there already. */
	public boolean add(int value)
	{
		return set.add(Integer.valueOf(value));
	}

	public boolean add(Integer value)
	{
		return set.add(value);
	}

	public boolean contains(int value)
	{
		return set.contains(Integer.valueOf(value));
	}

	public boolean contains(Integer value)
	{
		return set.contains(value);
	}

	public boolean remove(int value)
	{
		return set.remove(Integer.valueOf(value));
	}

	public boolean remove(Integer value)
	{
		return set.remove(value);
	}

	public int size()
	{
		return set.size();
	}

	public void clear()
	{
		set.clear();
	}

	public int[] getKeys()
	{
		int[] keys = new int[set.size()];
		int i = 0;
		for (Iterator it = set.iterator(); it.hasNext();)
			keys[i++] = ((Integer) it.next()).intValue();
		return keys;
	}

	/** The values as Integers. */
	public Set getKeysInteger()
	{
		return set;
	}
}
