/*
 * Turns string rows from a database result into ReferrerDomain objects and keeps each one in two
 * Hashtables, one keyed by domain ID and one keyed by domain name. newrow marks the set in sync
 * and hands each row to AddNewRow, which parses the fixed columns and stores the domain through
 * AddDomain. Callers can also add domains directly, which by default marks the set out of sync.
 * Lookups, key sets and the value view all read those two tables, and CleanupAll and ShallowCopy
 * replace the tables as a whole.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

/**
 * 
 * Holds the referrer domains read from the DB, indexed both by domain ID and by domain name.
 * The getters return the stored objects themselves, not copies.
 * 
 */
public class ReferrerDomainsResultSet extends AbstractResultSet {

	public static final long serialVersionUID = 1111111L;

	/**
	 * Fixed column positions 0 to 12; the constructor copies them into the index fields below, and
	 * AddNewRow skips any column whose index is -1.
	 */
	private static final int kDefaultDomainColumnIndex = 0;
	private static final int kDefaultDomainIDColumnIndex = 1;
	private static final int kDefaultPRColumnIndex = 2;
	private static final int kDefaultPrevPRColumnIndex = 3;
	private static final int kDefaultDatePrevPRColumnIndex = 4;
	private static final int kDefaultAlexaRColumnIndex = 5;
	private static final int kDefaultStatusColumnIndex = 6;
	private static final int kDefaultCategoryColumnIndex = 7;
	private static final int kDefaultIPColumnIndex = 8;
	private static final int kDefaultCompeteRankColumnIndex = 9;
	private static final int kDefaultCompeteVisitsColumnIndex = 10;
	private static final int kDefaultCompeteUniqueVisitorsColumnIndex = 11;
	private static final int kDefaultMozRankColumnIndex = 12;

	private int		mDomainColumnIndex;
	private int		mDomainIDColumnIndex;
	private int		mPRColumnIndex;
	private int		mPrevPRColumnIndex;
	private int		mDatePrevPRColumnIndex;
	private int		mAlexaRColumnIndex;
	private int		mStatusColumnIndex;
	private int		mCategoryColumnIndex;
	private int		mIPColumnIndex;
	private int		mCompeteRankColumnIndex;
	private int		mCompeteVisitsColumnIndex;
	private int		mCompeteUniqueVisitorsColumnIndex;
	private int		mMozRankColumnIndex;

	/**
	 * Both flags start true and are only stored and returned by their getters and setters in this
	 * class.
	 */
	private boolean mIncludeDeleted = true;
	private boolean mIncludeIllegalExtension = true;

	/**
	 * Both tables hold the same ReferrerDomain objects, because AddDomain writes each domain to
	 * both.
	 */
	private Hashtable mDomainsByName;
	private Hashtable mDomainsByID;

	public ReferrerDomainsResultSet() {
		mDomainColumnIndex = kDefaultDomainColumnIndex;
		mDomainIDColumnIndex = kDefaultDomainIDColumnIndex;
		mPRColumnIndex = kDefaultPRColumnIndex;
		mPrevPRColumnIndex = kDefaultPrevPRColumnIndex;
		mDatePrevPRColumnIndex = kDefaultDatePrevPRColumnIndex;
		mAlexaRColumnIndex = kDefaultAlexaRColumnIndex;
		mStatusColumnIndex = kDefaultStatusColumnIndex;
		mCategoryColumnIndex = kDefaultCategoryColumnIndex;
		mIPColumnIndex = kDefaultIPColumnIndex;
		mCompeteRankColumnIndex = kDefaultCompeteRankColumnIndex;
		mCompeteVisitsColumnIndex = kDefaultCompeteVisitsColumnIndex;
		mCompeteUniqueVisitorsColumnIndex = kDefaultCompeteUniqueVisitorsColumnIndex;
		mMozRankColumnIndex = kDefaultMozRankColumnIndex;

		mDomainsByName = new Hashtable();
		mDomainsByID = new Hashtable();
	}
	
	/**
	 * A null in any checked column returns false before anything is stored. Unparsable PR,
	 * previous PR, previous-PR date, Alexa rank and category become -1, and an unparsable status
	 * becomes 0. The domain ID, MozRank and Compete values have no catch, so bad text there throws
	 * NumberFormatException out of this method. Returns false in every path, including after a
	 * successful add.
	 */
	protected boolean AddNewRow(String[] aRow) {

		String lDomainName = null;
		if (mDomainColumnIndex != -1) {
			if (aRow[mDomainColumnIndex] == null)
				return false;
			lDomainName = aRow[mDomainColumnIndex];
		}

		String lPR = null;
		byte   lPRVal = -1;
		if (mPRColumnIndex != -1) {
			if (aRow[mPRColumnIndex] == null)
				return false;
			lPR = aRow[mPRColumnIndex];
			try {
				// A byte holds -128 to 127, so "128" fails to parse and is stored as -1, the same
				// as non-numeric text.
				lPRVal = Byte.parseByte(lPR);
			}
			catch (NumberFormatException e) { 
				lPRVal = -1;
			}
		}

		String lPrevPR = null;
		byte   lPrevPRVal = -1;
		if (mPrevPRColumnIndex != -1) {
			if (aRow[mPrevPRColumnIndex] == null)
				return false;
			lPrevPR = aRow[mPrevPRColumnIndex];
			try {
				lPrevPRVal = Byte.parseByte(lPrevPR);
			}
			catch (Exception e) { 
				lPrevPRVal = -1;
			}
		}

		String lDatePrevPR = null;
		int    lDatePrevPRVal = -1;
		if (mDatePrevPRColumnIndex != -1) {
			if (aRow[mDatePrevPRColumnIndex] == null)
				return false;
			lDatePrevPR = aRow[mDatePrevPRColumnIndex];
			try {
				lDatePrevPRVal = Integer.parseInt(lDatePrevPR);
			}
			catch (Exception e) { 
				lDatePrevPRVal = -1;
			}
		}

		Integer lDomainIDVal = null;
		if (mDomainIDColumnIndex != -1) {
			if (aRow[mDomainIDColumnIndex] == null)
				return false;
			// Integer.valueOf("42") gives 42, while "" or "abc" throws, since nothing here catches
			// it.
			lDomainIDVal = Integer.valueOf(aRow[mDomainIDColumnIndex]);
		}
		
		String lAlexaR = null;
		int    lAlexaRVal = -1;
		if (mAlexaRColumnIndex != -1) {
			if (aRow[mAlexaRColumnIndex] == null)
				return false;
			lAlexaR = aRow[mAlexaRColumnIndex];
			try {
				lAlexaRVal = Integer.parseInt(lAlexaR);
			}
			catch (NumberFormatException e) { 
				lAlexaRVal = -1;
			}
		}

		String lStatus = null;
		int    lStatusVal = 0;
		if (mStatusColumnIndex != -1) {
			if (aRow[mStatusColumnIndex] == null)
				return false;
			lStatus = aRow[mStatusColumnIndex];
			try {
				lStatusVal = Integer.parseInt(lStatus);
			}
			catch (Exception e) { 
				lStatusVal = 0;
			}
		}

		String lCategory = null;
		int    lCategoryVal = -1;
		if (mCategoryColumnIndex != -1) {
			if (aRow[mCategoryColumnIndex] == null)
				return false;
			lCategory = aRow[mCategoryColumnIndex];
			try {
				lCategoryVal = Integer.parseInt(lCategory);
			}
			catch (Exception e) { 
				lCategoryVal = -1;
			}
		}

		String lIP = null;
		if (mIPColumnIndex != -1) {
			if (aRow[mIPColumnIndex] == null)
				return false;
			lIP = aRow[mIPColumnIndex];
		}

		// There is no null check here, so a null MozRank cell makes Double.parseDouble throw
		// NullPointerException.
		double lMozRankVal = -1;
		if (mMozRankColumnIndex != -1) {
			lMozRankVal = Double.parseDouble(aRow[mMozRankColumnIndex]);
		}

		ReferrerDomain lReferrerDomain = new ReferrerDomain(
			lDomainName, lDomainIDVal, lPRVal, lPrevPRVal, lDatePrevPRVal,
			lAlexaRVal, lStatusVal, lIP, lCategoryVal, lMozRankVal);

		// The Compete values are set after construction; a null cell here returns false before
		// AddDomain, so the domain built above is dropped.
		if (mCompeteRankColumnIndex != -1) {
			if (aRow[mCompeteRankColumnIndex] == null)
				return false;
			lReferrerDomain.SetCompeteRank(Long.parseLong(aRow[mCompeteRankColumnIndex]));
		}
		
		if (mCompeteVisitsColumnIndex != -1) {
			if (aRow[mCompeteVisitsColumnIndex] == null)
				return false;
			lReferrerDomain.SetCompeteVisits(Long.parseLong(aRow[mCompeteVisitsColumnIndex]));
		}

		if (mCompeteUniqueVisitorsColumnIndex != -1) {
			if (aRow[mCompeteUniqueVisitorsColumnIndex] == null)
				return false;
			lReferrerDomain.SetCompeteUniqueVisitors(Long.parseLong(aRow[mCompeteUniqueVisitorsColumnIndex]));
		}
		
		// Passing true marks the set in sync, matching what newrow sets.
		AddDomain(lReferrerDomain, true);

		return false;
	}
	
	/**
	 * Returns the stored object, or null for a null or unknown ID.
	 */
	public ReferrerDomain GetValueByDomainID(Integer aKey) {
		if (aKey == null)
			return null;
		return (ReferrerDomain) mDomainsByID.get(aKey);
	}
	
	public ReferrerDomain GetValueByDomainName(String aKey) {
		if (aKey == null)
			return null;
		return (ReferrerDomain) mDomainsByName.get(aKey);
	}

	/**
	 * Read-only views over the live key sets, so they show later additions; after CleanupAll or
	 * ShallowCopy they still reflect the replaced tables.
	 */
	public Set GetDomainNames() {
		return Collections.unmodifiableSet(mDomainsByName.keySet());
	}

	public Set GetDomainIDs() {
		return Collections.unmodifiableSet(mDomainsByID.keySet());
	}

	public void AddDomain(ReferrerDomain aDomain) {
		AddDomain(aDomain, false);
	}
	
	/**
	 * Hashtable rejects null keys, so a domain whose ID or name is null makes put throw
	 * NullPointerException. A domain with a repeated ID but a new name replaces the ID entry,
	 * while the old name still maps to the earlier object. Afterwards the in-sync flag equals
	 * aInSync.
	 */
	public void AddDomain(ReferrerDomain aDomain, boolean aInSync) {
		if (aDomain == null) {
			return;
		}
		
		mDomainsByID.put(aDomain.GetID(), aDomain);
		mDomainsByName.put(aDomain.GetDomain(), aDomain);
		
		if (mInSync != aInSync)
			mInSync = aInSync;
	}
	
	/**
	 * Values come from the ID table, so a domain displaced by a later one with the same ID is
	 * missing here even if its name still maps to it.
	 */
	public Collection GetValues() {
		return Collections.unmodifiableCollection(mDomainsByID.values());
	}

	@Override
	public void CleanupAll() {
		// New tables are created instead of clearing the old ones, so views handed out earlier
		// keep the old contents.
		mDomainsByID = new Hashtable();
		mDomainsByName = new Hashtable();
		mInSync = false;
	}

	public boolean IsIncludeDeleted() {
		return mIncludeDeleted;
	}

	public void SetIncludeDeleted(boolean mIncludeDeleted) {
		this.mIncludeDeleted = mIncludeDeleted;
	}

	public boolean IsIncludeIllegalExtension() {
		return mIncludeIllegalExtension;
	}

	public void SetIncludeIllegalExtension(boolean mIncludeIllegalExtension) {
		this.mIncludeIllegalExtension = mIncludeIllegalExtension;
	}

	/**
	 * Column-name and type callbacks are ignored because column positions are fixed by the
	 * constants above.
	 */
	@SuppressWarnings("unused")
	public void columns(String[] aRow) {
		// don't need to keep the columns because they are fixed
	}

	@SuppressWarnings("unused")
	public void types(String[] aRow) {
		// don't need to keep the type info with rows
	}

	/**
	 * Sets the in-sync flag before each row, then returns AddNewRow's result, which is always
	 * false.
	 */
	public boolean newrow(String[] aRow) {
		if (mInSync != true)
			mInSync = true;
		return AddNewRow(aRow);
	}


	/**
	 * A null source, or one of another class, leaves this set unchanged. new Hashtable(map) copies
	 * the mappings into fresh tables, so later adds to either set do not show in the other. Both
	 * sets still share the same ReferrerDomain objects. The sync flag is copied as well.
	 */
	@Override
	public void ShallowCopy(AbstractResultSet aResultSet) {
		if (aResultSet == null)
			return;
		if ( !(aResultSet instanceof ReferrerDomainsResultSet) )
			return;
		
		ReferrerDomainsResultSet lResultSet = (ReferrerDomainsResultSet) aResultSet;
		
		mDomainsByID = new Hashtable(lResultSet.mDomainsByID);
		mDomainsByName = new Hashtable(lResultSet.mDomainsByName);

		mInSync = lResultSet.mInSync;
	}

}
