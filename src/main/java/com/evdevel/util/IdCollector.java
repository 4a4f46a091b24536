package com.evdevel.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Counts how often each id is added. Ids are listed in the order they were first added.
 */
public class IdCollector
{
	private final LinkedHashMap counts = new LinkedHashMap();

	public void add(int id)
	{
		Integer key = Integer.valueOf(id);
		Integer count = (Integer) counts.get(key);
		counts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
	}

	/** How often the id was added, 0 for one never added. */
	public int getCount(int id)
	{
		Integer count = (Integer) counts.get(Integer.valueOf(id));
		return count == null ? 0 : count.intValue();
	}

	/** The ids as Integers. */
	public Set getIds()
	{
		return counts.keySet();
	}

	public int[] getKeys()
	{
		int[] ids = new int[counts.size()];
		int i = 0;
		for (Iterator it = counts.keySet().iterator(); it.hasNext();)
			ids[i++] = ((Integer) it.next()).intValue();
		return ids;
	}

	public int[] getIdArray()
	{
		return getKeys();
	}
}
