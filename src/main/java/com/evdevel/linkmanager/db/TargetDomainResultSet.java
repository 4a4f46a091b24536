/*
 * Turns rows of string fields into TargetDomain objects and indexes them twice, by normalized
 * domain name and by ID. Each row arrives through newrow, which marks the set as in sync and hands
 * the fields to AddNewRow; that method parses each column at a fixed position, with -1 meaning a
 * column is skipped, and rejects the row on a missing or unparsable value. Accepted rows go
 * through AddDomain, which also serves callers adding domains directly. CleanupAll and ShallowCopy
 * replace both tables together so they stay in step.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

public class TargetDomainResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;

	private static final int kDefaultNameColumnIndex = 0;
	private static final int kDefaultIDColumnIndex = 1;
	private static final int kDefaultColorColumnIndex = 2;
	private static final int kDefaultAutomaticAdditionColumnIndex = 3;
	private static final int kDefaultIndexColumnIndex = 4;
	private static final int kDefaultUseTargetsFilterIndex = 5;
	private static final int kDefaultTargetsMatchingIndex = 6;
	private static final int kDefaultTargetsFilterIndex = 7;

	/**
	 * Column positions default to the kDefault constants; a value of -1 makes AddNewRow skip that
	 * column and keep its default.
	 */
	private int mNameColumnIndex = kDefaultNameColumnIndex;
	private int mIDColumnIndex = kDefaultIDColumnIndex;
	private int mColorColumnIndex = kDefaultColorColumnIndex;
	private int mAutomaticAdditionColumnIndex = kDefaultAutomaticAdditionColumnIndex;
	private int mIndexColumnIndex = kDefaultIndexColumnIndex;
	private int mUseTargetsFilterIndex = kDefaultUseTargetsFilterIndex;
	private int mTargetsMatchingIndex = kDefaultTargetsMatchingIndex;
	private int mTargetsFilterIndex = kDefaultTargetsFilterIndex;

	/**
	 * Both tables hold the same TargetDomain objects; the name table decides duplicates.
	 */
	private Hashtable mDomainsByName = new Hashtable();
	private Hashtable mDomainsByID = new Hashtable();


	/**
	 * Performs record parsing and adds read TargetDomain object to this ResultSet
	 *
	 * @param fields The string array of column values of the current row
	 */
	protected boolean AddNewRow(String[] fields)
	{
		String domainName = null;
		if (mNameColumnIndex != -1)
		{
			if (fields[mNameColumnIndex] == null)
			{
				return false;
			}
			domainName = fields[mNameColumnIndex];
		}

		//
		//convert color
		//
		int colorValue = 0;

		String colorData = null;
		if (mColorColumnIndex != -1)
		{
			// A missing color rejects the row, but text that is not hex is kept as color 0
			// (black); "FF8000" parses to 16744448.
			if (fields[mColorColumnIndex] == null)
				return false;
			else
				colorData = fields[mColorColumnIndex];
		}

		if (colorData != null)
		{
			try
			{
				colorValue = Integer.parseInt(colorData, 16);
			}

			catch (NumberFormatException nfe) {}
		}

		Integer mID = null;
		if (mIDColumnIndex != -1)
		{
			if (fields[mIDColumnIndex] == null)
				return false;
			else
				try
			{
					mID = Integer.valueOf(fields[mIDColumnIndex]);
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
		}

		Byte mAutomaticAdditionOption = (byte)0;
		if (mAutomaticAdditionColumnIndex != -1)
		{
			if (fields[mAutomaticAdditionColumnIndex] == null)
				return false;
			else
				try
			{
					// Byte.valueOf rejects text outside -128..127, which also rejects the row.
					mAutomaticAdditionOption = Byte.valueOf(
														fields[mAutomaticAdditionColumnIndex]);
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
		}

		// -1 means no index, so GetIndex on the result falls back to the ID.
		Integer index = -1;
		if (mIndexColumnIndex != -1)
		{
			if (fields[mIndexColumnIndex] == null)
				return false;
			else
				try
			{
					index = Integer.valueOf(
														fields[mIndexColumnIndex]);
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
		}

		boolean useTargetsFilter = false;
		if (mUseTargetsFilterIndex != -1)
		{
			if (fields[mUseTargetsFilterIndex] == null)
				return false;
			else
				try
			{
					// Only the value 1 turns the filter on; any other integer turns it off.
					useTargetsFilter = (Integer.valueOf(fields[mUseTargetsFilterIndex]).intValue() == 1);
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
		}

		// With the column skipped the mode stays -1, which PageMatchesTargetsFilter treats as
		// matching nothing once the filter is on.
		Integer targetsFilterMatching = -1;
		if (mTargetsMatchingIndex != -1)
		{
			if (fields[mTargetsMatchingIndex] == null)
				return false;
			else
				try
			{
					targetsFilterMatching = Integer.valueOf(fields[mTargetsMatchingIndex]);
			}
			catch (NumberFormatException nfe)
			{
				return false;
			}
		}

		String targetsFilter = null;
		if (mTargetsFilterIndex != -1)
		{
			// A null filter is kept as null and means no filtering.
			targetsFilter = fields[mTargetsFilterIndex];
		}

		TargetDomain domObj = new TargetDomain(domainName,
												colorValue,
												mID,
												mAutomaticAdditionOption,
												index,
												useTargetsFilter, targetsFilterMatching.intValue(), targetsFilter);

		// A row whose name is already present is dropped by AddDomain with no error.
		AddDomain(domObj, true);

		return false;
	}

	public boolean AddDomain(TargetDomain dom, boolean inSyncState)
	{
		//
		//add in hash tb if not exists
		//
		if (dom == null) return false;

		// The first domain with a given name wins. The name and ID must be non-null, since
		// Hashtable rejects null keys with NullPointerException.
		if (mDomainsByName.containsKey(dom.GetDomain())) return false;

		// Runs after the name check, so a new name with an existing ID replaces the older entry in
		// the ID table only.
		mDomainsByID.put(dom.GetID(), dom);
		mDomainsByName.put(dom.GetDomain(), dom);

		if (mInSync != inSyncState)
			mInSync = inSyncState;

		return true;
	}

	public Set GetDomainNames()
	{
		// Returns the table's live key view, which follows later AddDomain calls but not
		// CleanupAll, since that swaps in new tables.
		return mDomainsByName == null ? null : mDomainsByName.keySet();
	}

	public TargetDomain GetValueByDomainName(String key)
	{
		if (key == null) return null;

		return (TargetDomain)mDomainsByName.get(key);
	}

	public TargetDomain GetValueByDomainID(Integer mID)
	{
		if (mID == null) return null;

		return (TargetDomain)mDomainsByID.get(mID);
	}

	public Collection GetValues()
	{
		return mDomainsByName == null ? null : mDomainsByName.values();
	}

	public void CleanupAll()
	{
		// New tables instead of clear(), so views handed out earlier keep the old contents.
		mDomainsByID = new Hashtable();
		mDomainsByName = new Hashtable();
		mInSync = false;
	}

	/**
	 * Performs column parsing and interprets the column information.
	 *
	 * @param fields The string array of column values.
	 */
	public void columns(String[] fields)
	{
	}

	/**
	 * Performs type parsing of the column data and interprets the type
	 * information.
	 *
	 * @param fields The string array of column types.
	 */
	public void types(String[] fields)
	{
	}

	/**
	 * Indicates of a new tuple/record will follow. Performs record parsing
	 * and adds read record to our Restultset
	 *
	 * @param fields The string array equeal to a record in the Resultset
	 */
	public boolean newrow(String[] fields)
	{
		if (!mInSync)
		{
			mInSync = true;
		}

		return AddNewRow(fields);

	}

	public void ShallowCopy(AbstractResultSet rs)
	{
		if (rs == null || !(rs instanceof TargetDomainResultSet))
			return;

		TargetDomainResultSet aux = (TargetDomainResultSet)rs;

		// Copies the tables but shares the TargetDomain objects, so changing a domain through one
		// set shows in the other.
		mDomainsByID = new Hashtable(aux.mDomainsByID);
		mDomainsByName = new Hashtable(aux.mDomainsByName);

		mInSync = aux.mInSync;
	}

}
