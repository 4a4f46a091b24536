package com.evdevel.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A table from int keys to objects.
 */
public class IntHashTable implements java.io.Serializable
{
	private final HashMap map;

	public IntHashTable()
	{
		map = new HashMap();
	}

	/** A copy of the given table (the values themselves are shared). */
	public IntHashTable(IntHashTable table)
	{
		map = new HashMap(table.map);
	}

	public Object put(int key, Object value)
	{
		return map.put(Integer.valueOf(key), value);
	}

	public Object get(int key)
	{
		return map.get(Integer.valueOf(key));
	}

	public Object get(Integer key)
	{
		return map.get(key);
	}

	public boolean containsKey(int key)
	{
		return map.containsKey(Integer.valueOf(key));
	}

	public Object remove(int key)
	{
		return map.remove(Integer.valueOf(key));
	}

	public int size()
	{
		return map.size();
	}

	public void clear()
	{
		map.clear();
	}

	public Collection values()
	{
		return map.values();
	}

	/** The keys as Integers. */
	public Set keySetInteger()
	{
		return map.keySet();
	}

	public int[] keySetInt()
	{
		int[] keys = new int[map.size()];
		int i = 0;
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
			keys[i++] = ((Integer) it.next()).intValue();
		return keys;
	}
}
