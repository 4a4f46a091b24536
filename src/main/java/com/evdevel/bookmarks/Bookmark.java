package com.evdevel.bookmarks;

import java.util.Hashtable;

/**
 * A saved view of a project: the tool panel (report) it belongs to and the view settings that
 * panel applies when the bookmark is opened. The id is the database autoid, -1 until stored.
 */
public class Bookmark
{
	int id;
	private String name;
	Hashtable settings;
	private int pageIndex;
	private boolean removed = false;

	public Bookmark(String name, Hashtable settings, int pageIndex)
	{
		this(-1, name, settings, pageIndex);
	}

	/**
	 * Null settings start an empty table, filled later by addSetting.
	 */
	public Bookmark(int id, String name, Hashtable settings, int pageIndex)
	{
		this.id = id;
		this.name = name;
		this.settings = settings != null ? settings : new Hashtable();
		this.pageIndex = pageIndex;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public Hashtable getSettings()
	{
		return settings;
	}

	public void addSetting(String key, String value)
	{
		settings.put(key, value);
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	/**
	 * The page index is the id of the report (tool panel) the bookmark opens.
	 */
	public int getReportId()
	{
		return pageIndex;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
}
