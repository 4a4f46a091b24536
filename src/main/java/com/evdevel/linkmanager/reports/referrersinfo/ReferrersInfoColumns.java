package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.reporttemplate.SettingsStore;

import java.util.Collection;
import java.util.Vector;

/**
 * This class provides the column names used by the report
 */
public class ReferrersInfoColumns implements SettingsStore
{
	// constant representing the column number for the referrers's name column
	private static final int REFERRER_COLUMN = 0;
	
	// constant representing the column number for the referrers's page rank column
	private static final int PAGERANK_COLUMN = 1;
	
	/**
	 * Constructs the column information for the report. 
	 */
	public ReferrersInfoColumns()
	{ }
	
	/**
	 * @return Always null.
	 */
	public Collection listEntries(int column, int filterType)
	{
		// This store never holds entries: lookup and edit methods return fixed values and change
		// nothing.
		return null;
	}
	
	/**
	 * @return Always null.
	 */
	public String getTitle(int column)
	{
		return null;
	}
	
	/**
	 * Gets the column description in the current language.
	 * @return A localized description of the column.
	 */
	public String describe(int column)
	{
		// column must be 0 or 1, matching the order of cgColumnKeys. Other values throw
		// ArrayIndexOutOfBoundsException.
		return UserInterface.getString(cgColumnKeys[column]);
	}
	
	/** 
	 * @return Always false.
	 */
	public boolean isDirty()
	{
		return false;
	}
	
	/** 
	 * @return Always 0.
	 */
	public int valueType(int column)
	{
		return 0;
	}
	
	/**
	 * @return Always 0.
	 */
	public int addEntry(int column, Object entry, int pos)
	{
		return 0;
	}
	
	/**
	 * @return An array of 0, 1 - the REFERRER_COLUMN, PAGERANK_COLUMN constants 
	 */
	public int[] getOrderCodes()
	{
		// A new array is built on each call, so callers may change it without affecting later
		// calls.
		return new int[] {REFERRER_COLUMN, PAGERANK_COLUMN};
	}
	
	/**
	 * @return An array of 0, 1 - the REFERRER_COLUMN, PAGERANK_COLUMN constants
	 */
	public int[] getTypeCodes()
	{
		return new int[] {REFERRER_COLUMN, PAGERANK_COLUMN};
	}
	
	/**
	 * @return Always -1.
	 */
	public int capacity()
	{
		return -1;
	}
	
	public void reset()
	{
		// does nothing; this object is always empty
	}
	
	/**
	 * @return Always null.
	 */
	public Vector getAllEntries()
	{
		return null;
	}
	
	/**
	 * @return Always null.
	 */
	public Collection findAll(int column, Object criteria, int ignoreCase)
	{
		return null;
	}
	
	/**
	 * @return Always null.
	 */
	public DataRangeFilter createRangeFilter(int column)
	{
		return null;
	}

	/**
	 * @return Always null.
	 */
	public String getShortLabel(int column)
	{
		return null;
	}

	/**
	 * @return Always null.
	 */
	public String getLabel(int column)
	{
		return null;
	}
	
	/**
	 * @return Always null.
	 */
	public int[] getStateCodes()
	{
		return null;
	}
	
	/**
	 * @return Always 0.
	 */
	public int size3()
	{
		return 0;
	}

	/**
	 * @return Always 0.
	 */
	public int indexOf(int column)
	{
		return 0;
	}

	public void replaceEntries(int column, int index, Collection entries)
	{
		// does nothing
	}

	/**
	 * @return Always -1.
	 */
	public int count()
	{
		return -1;
	}
	
	public void commit()
	{}
	
	/**
	 * @return Always false.
	 */
	public boolean isReady()
	{
		return false;
	}
	
	/**
	 * @return Always true.
	 */
	public boolean isEnabled()
	{
		return true;
	}
		
	// Associate a column number with a resource key
	private static final String[] cgColumnKeys = 
	{
		"referrer", // column 0
		"pagerank"  // column 1
	};
}
