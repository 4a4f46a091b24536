package com.evdevel.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The selection of an input panel: the selected items (domains, targets, projects, search
 * engines...) in the order they were selected, each with the list of its selected URLs or paths.
 * An item is selected wholly (its list then holds all its children) or partly (only the URLs in
 * its list: a URL filter). The views read the items and lists under several names.
 */
public class InputData
{
	private static class Entry
	{
		final ArrayList urls = new ArrayList();
		boolean partial;

		Entry(boolean partial)
		{
			this.partial = partial;
		}
	}

	private final Map entries = new LinkedHashMap();

	/**
	 * The URL list of key, added to the selection when missing. partial tells that only the URLs
	 * put in the list are selected; a key selected wholly once stays wholly selected.
	 */
	public synchronized ArrayList getUrlList(String key, boolean partial)
	{
		Entry entry = (Entry) entries.get(key);
		if (entry == null)
		{
			entry = new Entry(partial);
			entries.put(key, entry);
		}
		else if (!partial)
			entry.partial = false;
		return entry.urls;
	}

	public void add(String key, boolean partial)
	{
		getUrlList(key, partial);
	}

	public synchronized Set getKeys()
	{
		return new LinkedHashSet(entries.keySet());
	}

	public Set getDomains()
	{
		return getKeys();
	}

	public Set getDomainNames()
	{
		return getKeys();
	}

	public Set getTargets()
	{
		return getKeys();
	}

	public Set getValues()
	{
		return getKeys();
	}

	public Set getSelection()
	{
		return getKeys();
	}

	public Set getCheckedItems()
	{
		return getKeys();
	}

	/** The URLs selected under key, or null when key is not selected. */
	public synchronized ArrayList getPaths(String key)
	{
		Entry entry = (Entry) entries.get(key);
		return entry == null ? null : entry.urls;
	}

	public ArrayList getURLs(String key)
	{
		return getPaths(key);
	}

	public ArrayList getUrlFilter(String key)
	{
		return getPaths(key);
	}

	/** Every URL selected under any key. */
	public synchronized Set getUrls()
	{
		Set all = new LinkedHashSet();
		for (Iterator it = entries.values().iterator(); it.hasNext();)
			all.addAll(((Entry) it.next()).urls);
		return all;
	}

	public Collection getSelectedTargets()
	{
		return getUrls();
	}

	public synchronized boolean containsDomain(String key)
	{
		return entries.containsKey(key);
	}

	/** True when key is selected wholly. */
	public synchronized boolean isDomainWide(String key)
	{
		Entry entry = (Entry) entries.get(key);
		return entry != null && !entry.partial;
	}

	public boolean isDomainSelected(String key)
	{
		return isDomainWide(key);
	}

	/** True when only some URLs of key are selected. */
	public synchronized boolean hasUrlFilter(String key)
	{
		Entry entry = (Entry) entries.get(key);
		return entry != null && entry.partial;
	}

	public boolean hasPathSelection(String key)
	{
		return hasUrlFilter(key);
	}
}
