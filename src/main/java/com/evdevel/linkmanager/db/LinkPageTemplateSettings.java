/*
 * Keeps link-page template options as text values in a HashtableResultSet under fixed keys, and
 * stores nothing in typed form. On write, booleans become "1" or "0" and numbers become decimal
 * text; on read, the generic get methods parse the text back and fall back to the caller's default
 * when a key is missing or does not parse. Each named getter and setter wraps one key with its own
 * default, so a new instance reads as all-in-one, with sections, no index, and a limit of 10 links
 * per page.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.reporttemplate.SettingsStore2;

import java.util.Set;

public class LinkPageTemplateSettings extends SettingsStore2
{
	/**
	 * Every setting lives here as a String, whatever its typed accessor, and getKeys exposes this
	 * table's keys.
	 */
	protected HashtableResultSet values = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true );

	private static final String NAME_KEY = "LinkPageTemplate.Name";
	private static final String ALL_IN_ONE_KEY = "LinkPageTemplate.AllInOne";
	private static final String CREATE_INDEX_KEY = "LinkPageTemplate.DifferentPages.CreateIndex";
	private static final String CREATE_SECTION_KEY = "LinkPageTemplate.DifferentPages.CreateSection";
	private static final String LIMIT_LINKS_KEY = "LinkPageTemplate.LimitTheNumberOfLinksPerPage";
	private static final String LINKS_PER_PAGE_LIMIT_KEY = "LinkPageTemplate.NumberOfLinksPerPageLimit";
	private static final String TEMPLATE_ID_KEY = "LinkPageTemplate.HTMLTemplate.ID";

	public LinkPageTemplateSettings()
	{
		setId(-1);		
	}
	
	@Override
	public Set getKeys()
	{
		return values.GetKeys();
	}
	
	@Override
	public void putBoolean(String key, boolean value)
	{
		// Booleans are written as "1"/"0" so that getBoolean can read them back with
		// Integer.parseInt.
		int v = value ? 1 : 0; 
		
		values.PutKeyValue( key, String.valueOf(v));
	}

	@Override
	public void putInt(String key, int value)
	{
		values.PutKeyValue( key, String.valueOf(value));
	}
	
	@Override
	public void putLong(String key, long value)
	{
		values.PutKeyValue( key, String.valueOf(value));
	}
    
	@Override
	public void putString(String key, String value)
	{
		values.PutKeyValue( key, value);
	}
    
	@Override
	public boolean getBoolean(String key, boolean defaultValue)
	{
		// A missing key comes back as null, which leaves the default in place below.
		String tmp = (String) values.GetValue(key, null);

		int value = defaultValue ? 1 : 0;
		
		try
		{
			if (tmp != null)
				value = Integer.parseInt(tmp);
				
		} catch (NumberFormatException e)
		{ }
	 		
		// Only a parsed 1 counts as true: a stored "2" gives false, while "true" fails to parse
		// and keeps the default.
		return value == 1;
	}

	@Override
	public int getInt(String key, int defaultValue)
	{
		String tmp = (String) values.GetValue(key, null);
		
		int value = defaultValue;
	 		
		try
		{
			// A value that is not a number, or is out of int range such as "3000000000", throws
			// NumberFormatException, so the default is returned.
			if (tmp != null)
				value = Integer.parseInt(tmp);
				
		} catch (NumberFormatException e)
		{ }
	 		
		return value;
	}
	
	@Override
	public String getString(String key, String defaultValue)
	{
		String value = (String) values.GetValue(key, null);
	 		
		// A stored empty string is returned as it is; only a missing key yields the default.
		return value == null ? defaultValue : value;
	}

	@Override
	public long getLong(String key, long defaultValue)
	{
		String tmp = (String) values.GetValue(key, null);
		
		long value = defaultValue;
	 		
		try
		{
			if (tmp != null)
				value = Long.parseLong(tmp);
				
		} catch (NumberFormatException e)
		{ }
	 		
		return value;
	}
	
	
	public String getName()
	{
		return getString(NAME_KEY, "");
	}
	
	public boolean isAllInOne()
	{
		return getBoolean(ALL_IN_ONE_KEY, true);
	}
	
	public boolean isCreateIndex()
	{
		return getBoolean(CREATE_INDEX_KEY, false);
	}
	
	public boolean isCreateSection()
	{
		return getBoolean(CREATE_SECTION_KEY, true);
	}
	
	public boolean isLimitLinksPerPage()
	{
		// Reports a limit only when sections are off, so with CreateSection unset (default true)
		// this is false even if LimitTheNumberOfLinksPerPage is stored as "1".
		return getBoolean(LIMIT_LINKS_KEY, true) && !isCreateSection();
	}
	
	public int getLinksPerPageLimit()
	{
		return getInt(LINKS_PER_PAGE_LIMIT_KEY, 10);
	}
	
	public int getTemplateId()
	{
		return getInt(TEMPLATE_ID_KEY, -1);
	}
	
	public void setName(String name)
	{
		putString(NAME_KEY, name);
	}
	
	public void setAllInOne(boolean allInOne)
	{
		putBoolean(ALL_IN_ONE_KEY, allInOne);
	}
	
	public void setCreateIndex(boolean createIndex)
	{
		putBoolean(CREATE_INDEX_KEY, createIndex);
	}
	
	public void setCreateSection(boolean createSection)
	{
		putBoolean(CREATE_SECTION_KEY, createSection);
	}
	
	public void setLimitLinksPerPage(boolean limit)
	{
		putBoolean(LIMIT_LINKS_KEY, limit);
	}
	
	public void setLinksPerPageLimit(int limit)
	{
		putInt(LINKS_PER_PAGE_LIMIT_KEY, limit);
	}
	
	public void setTemplateId(int templateId)
	{
		putInt(TEMPLATE_ID_KEY, templateId);
	}
	
	@Override
	public String toString()
	{
		// Returns the name, or "" when none has been set.
		return getName();
	}
}
