/*
 * Turns string rows from a database result into ReferrerURLInfo objects and indexes them three
 * ways: by gathered referrer ID, by referrer ID, and as a list of gathered referrer IDs for each
 * gathered domain ID. newrow marks the set in sync and passes each row to AddNewRow, which parses
 * the fixed columns, builds the info and updates all three tables. PutValueByGatheredReferrerID
 * adds entries from code rather than from rows and touches only the gathered-ID table and the
 * domain lists. Domain lookups read the domain's list first and then resolve each ID in the
 * gathered-ID table, skipping IDs with no stored info.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.IntHashTable;

import java.util.ArrayList;
import java.util.Set;

/**
 * 
 * Holds the referrer rows read from the DB, indexed by gathered referrer ID and by referrer ID,
 * together with the gathered referrer IDs of each domain.
 * The getters return the stored objects themselves, not copies.
 * 
 */
public class ReferrerResultSet extends AbstractResultSet {

	public static final long serialVersionUID = 1111111L;

	/**
	 * Fixed column positions 0 to 17, copied into the index fields by the constructor. AddNewRow
	 * skips a column whose index is -1, except the rank, previous-rank and two date columns, which
	 * it reads only when the index is below the row length.
	 */
	private static final int kDefaultGatheredReferrerIDColumnIndex = 0;
	private static final int kDefaultReferrerIDColumnIndex = 1;
	private static final int kDefaultGatheredDomainIDColumnIndex = 2;
	private static final int kDefaultURLColumnIndex = 3;
	private static final int kDefaultProtocolColumnIndex = 4;
	private static final int kDefaultRankColumnIndex = 5;
	private static final int kDefaultPrevRankColumnIndex = 6;
	private static final int kDefaultDatePrevRankColumnIndex = 7;
	private static final int kDefaultLastUpdateDateColumnIndex = 8;
	private static final int kDefaultTotalLinkCountColumnIndex = 9;
	private static final int kDefaultTitleColumnIndex = 10;
	private static final int kDefaultCategoryIDColumnIndex = 11;
	private static final int kDefaultDateAddedColumnIndex = 12;
	private static final int kDefaultStatusColumnIndex = 13; 
	private static final int kDefaultMetaDescrColumnIndex = 14; 
	private static final int kDefaultMetaKwdsColumnIndex = 15; 
	private static final int kDefaultOpenWithSlashColumnIndex = 16;
	private static final int kDefaultMozRankColumnIndex = 17; 
		
	private int		mGatheredDomainIDColumnIndex;
	private int 	mGatheredReferrerIDColumnIndex;
	private int 	mReferrerIDColumnIndex;
	private int 	mCategoryIDColumnIndex;
	private int		mURLColumnIndex;
	private int 	mProtocolColumnIndex;
	private int		mRankColumnIndex;
	private int		mPrevRankColumnIndex;
	private int		mDatePrevRankColumnIndex;
	private int		mLastUpdateDateColumnIndex;
	private int		mTotalLinkCountColumnIndex;
	private int		mTitleColumnIndex;
	private int		mDateAddedColumnIndex;
	private int		mStatusColumnIndex;
	private int		mMetaDescrColumnIndex;
	private int		mMetaKwdsColumnIndex;
	private int 	mOpenWithSlashIndex;
	private int 	mMozRankIndex;

	/**
	 * These two tables are keyed by gathered referrer ID and by referrer ID, and both point at the
	 * same ReferrerURLInfo object.
	 */
	private IntHashTable mReferrersByGRUID;
	private IntHashTable mReferrersByRUID;
	/**
	 * Maps a gathered domain ID to an ArrayList of gathered referrer IDs, each listed once, in the
	 * order first added.
	 */
	private IntHashTable mGRUIDsByDomainID;

	private boolean mIncludeDeleted = true;
	private boolean mIncludeIllegalExtension = true;

	public ReferrerResultSet() {
		mGatheredReferrerIDColumnIndex = kDefaultGatheredReferrerIDColumnIndex;
		mReferrerIDColumnIndex = kDefaultReferrerIDColumnIndex;
		mGatheredDomainIDColumnIndex = kDefaultGatheredDomainIDColumnIndex;
		mURLColumnIndex = kDefaultURLColumnIndex;
		mProtocolColumnIndex = kDefaultProtocolColumnIndex;
		mRankColumnIndex = kDefaultRankColumnIndex;
		mPrevRankColumnIndex = kDefaultPrevRankColumnIndex;
		mDatePrevRankColumnIndex = kDefaultDatePrevRankColumnIndex;
		mLastUpdateDateColumnIndex = kDefaultLastUpdateDateColumnIndex;
		mTotalLinkCountColumnIndex = kDefaultTotalLinkCountColumnIndex;
		mTitleColumnIndex = kDefaultTitleColumnIndex;
		mCategoryIDColumnIndex = kDefaultCategoryIDColumnIndex;
		mDateAddedColumnIndex = kDefaultDateAddedColumnIndex;
		mStatusColumnIndex = kDefaultStatusColumnIndex;
		mMetaDescrColumnIndex = kDefaultMetaDescrColumnIndex;
		mMetaKwdsColumnIndex = kDefaultMetaKwdsColumnIndex;
		mOpenWithSlashIndex = kDefaultOpenWithSlashColumnIndex;
		mMozRankIndex = kDefaultMozRankColumnIndex;

		mReferrersByGRUID = new IntHashTable();
		mReferrersByRUID = new IntHashTable();
		mGRUIDsByDomainID = new IntHashTable();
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
	 * Parses one row in column order. A null in a checked ID, URL, protocol, link-count,
	 * date-added or status column returns false before anything is stored. The IDs, link count,
	 * date added, status and MozRank have no catch, so non-numeric text there throws
	 * NumberFormatException out of the method. Title and both meta columns may be null and are
	 * passed on as they are. Returns false in every path.
	 */
	protected boolean AddNewRow(String[] aRow) { 
		
		Integer lGatheredReferrerIDVal = null;
		String lGatheredReferrerID = null;
		if (mGatheredReferrerIDColumnIndex != -1) {
			if (aRow[mGatheredReferrerIDColumnIndex] == null)
				return false;
			lGatheredReferrerID = aRow[mGatheredReferrerIDColumnIndex];
			lGatheredReferrerIDVal = Integer.valueOf(lGatheredReferrerID);
		}

		Integer lReferrerIDVal = null;
		String lReferrerID = null;
		if (mReferrerIDColumnIndex != -1) {
			if (aRow[mReferrerIDColumnIndex] == null)
				return false;
			lReferrerID = aRow[mReferrerIDColumnIndex];
			lReferrerIDVal = Integer.valueOf(lReferrerID);
		}

		Integer lGatheredDomainIDVal = null;
		String  lGatheredDomainIDName = null;
		if (mGatheredDomainIDColumnIndex != -1) {
			if (aRow[mGatheredDomainIDColumnIndex] == null)
				return false;
			lGatheredDomainIDName = aRow[mGatheredDomainIDColumnIndex];
			lGatheredDomainIDVal = Integer.valueOf(lGatheredDomainIDName);
		}

		Integer lCategoryIDVal = null;
		String  lCategoryIDName = null;
		if (mCategoryIDColumnIndex != -1) {
			if (aRow[mCategoryIDColumnIndex] == null)
				return false;
			lCategoryIDName = aRow[mCategoryIDColumnIndex];
			lCategoryIDVal = Integer.valueOf(lCategoryIDName);
		}

		String  lProtocolName = null;
		byte    lProtocolVal = 0;
		if (mProtocolColumnIndex != -1) {
			if (aRow[mProtocolColumnIndex] == null)
				return false;
			lProtocolName = aRow[mProtocolColumnIndex];
			// An unparsable protocol keeps the starting value 0, whereas unparsable ranks below
			// fall back to -1.
			try {
				lProtocolVal = Byte.parseByte(lProtocolName);
			}
			catch (NumberFormatException e) { 
			}
		}

		String  lURL = null;
		if (mURLColumnIndex != -1) {
			if (aRow[mURLColumnIndex] == null)
				return false;
			lURL = aRow[mURLColumnIndex];
		}
	
		String  lRankVal = null;
		byte    lRank = -1;
		// A row too short to reach this column leaves the rank at -1 instead of throwing. A null
		// cell also ends as -1, because Byte.parseByte(null) throws NumberFormatException. For
		// example, "7" gives 7, and "200" is outside the byte range and gives -1.
		if (mRankColumnIndex < aRow.length) {
			lRankVal = aRow[mRankColumnIndex];
			try {
				lRank = Byte.parseByte(lRankVal);
			}
			catch (NumberFormatException e) { 
				lRank = -1;
			}
		}

		String  lPrevRankVal = null;
		byte    lPrevRank = -1;
		if (mPrevRankColumnIndex < aRow.length) {
			lPrevRankVal = aRow[mPrevRankColumnIndex];
			try {
				lPrevRank = Byte.parseByte(lPrevRankVal);
			}
			catch (NumberFormatException e) { 
				lPrevRank = -1;
			}
		}

		String  lDatePrevRankVal = null;
		int     lDatePrevRank = -1;
		// Uses the same length guard; Integer.parseInt(null) throws NumberFormatException, so a
		// null or unparsable date stays -1.
		if (mDatePrevRankColumnIndex < aRow.length) {
			lDatePrevRankVal = aRow[mDatePrevRankColumnIndex];
			try {
				lDatePrevRank = Integer.parseInt(lDatePrevRankVal);
			}
			catch (Exception e) { 
				lDatePrevRank = -1;
			}
		}

		String  lLastUpdateDateVal = null;
		int     lLastUpdateDate = -1;
		if (mLastUpdateDateColumnIndex < aRow.length) {
			lLastUpdateDateVal = aRow[mLastUpdateDateColumnIndex];
			try {
				lLastUpdateDate = Integer.parseInt(lLastUpdateDateVal);
			}
			catch (Exception e) { 
				lLastUpdateDate = -1;
			}
		}

		String  lTotalLinkCountVal = null;
		int     lTotalLinkCount = -1;
		if (mTotalLinkCountColumnIndex != -1) {
			if (aRow[mTotalLinkCountColumnIndex] == null)
				return false;
			lTotalLinkCountVal = aRow[mTotalLinkCountColumnIndex];
			// There is no catch here: "12" gives 12, while "" throws NumberFormatException out of
			// AddNewRow.
			lTotalLinkCount = Integer.parseInt(lTotalLinkCountVal);;
		}

		String lTitle = null;
		if (mTitleColumnIndex != -1) {
			// Title is read without a null check, so a null title is stored as null.
			lTitle = aRow[mTitleColumnIndex];
		}

		String  lDateAddedActual = null;
		int     lDateAdded = -1;
		if (mDateAddedColumnIndex != -1) {
			if (aRow[mDateAddedColumnIndex] == null)
				return false;
			lDateAddedActual = aRow[mDateAddedColumnIndex];
			lDateAdded = Integer.parseInt(lDateAddedActual);
		}

		String  lStatusValue = null;
		Integer lStatusInt = null;
		if (mStatusColumnIndex != -1) {
			if (aRow[mStatusColumnIndex] == null)
				return false;
			lStatusValue = aRow[mStatusColumnIndex];
			lStatusInt = Integer.valueOf(lStatusValue);
		}

		String lMetaDescr = null;
		if (mMetaDescrColumnIndex != -1) {
			lMetaDescr = aRow[mMetaDescrColumnIndex];
		}

		String lMetaKwds = null;
		if (mMetaKwdsColumnIndex != -1) {
			lMetaKwds = aRow[mMetaKwdsColumnIndex];
		}

		boolean lOpenWithSlash = false;
		if (mOpenWithSlashIndex != -1) {
			// Only the exact string "1" gives true; "0", "true" or " 1" give false, and a null
			// cell throws NullPointerException.
			lOpenWithSlash = aRow[mOpenWithSlashIndex].equals("1");
		}

		double lMozRank = -1;
		if (mMozRankIndex != -1) {
			// A null cell throws NullPointerException and an empty one throws
			// NumberFormatException, since nothing catches either.
			lMozRank = Double.parseDouble(aRow[mMozRankIndex]);
		}

		// Rank goes to the constructor with the URL and protocol; every other parsed value is
		// applied through a setter.
		ReferrerURLInfo lReferrer = new ReferrerURLInfo(lURL, lProtocolVal, lRank);
		lReferrer.SetPrevRank(lPrevRank);
		lReferrer.SetDatePrevRank(lDatePrevRank);
		lReferrer.SetGatheredReferrerID(lGatheredReferrerIDVal);
		lReferrer.SetReferrerID(lReferrerIDVal);
		lReferrer.SetDomainID(lGatheredDomainIDVal);
		lReferrer.SetCategoryID(lCategoryIDVal);
		lReferrer.SetLastUpdateDate(lLastUpdateDate);
		lReferrer.SetOutboundLinks(lTotalLinkCount);
		lReferrer.SetTitle(lTitle);
		lReferrer.SetDateAdded(lDateAdded);
		lReferrer.SetStatus(lStatusInt);
		lReferrer.SetMetaDescr(lMetaDescr);
		lReferrer.SetMetaKwds(lMetaKwds);
		lReferrer.SetHashSlash(lOpenWithSlash);
		lReferrer.SetMozRank(lMozRank);

		// A repeated gathered ID replaces the stored info and is kept only once in the domain list.
		mReferrersByGRUID.put(lGatheredReferrerIDVal, lReferrer);
		// A repeated referrer ID replaces the entry here; the earlier object stays reachable
		// through its own gathered ID if that differs.
		mReferrersByRUID.put(lReferrerIDVal, lReferrer);

		// The first row of a domain creates its list, and the contains check keeps IDs unique. For
		// example, rows with gathered IDs 5, 9, 5 in domain 3 leave the list [5, 9].
		ArrayList gruid = (ArrayList) mGRUIDsByDomainID.get(lGatheredDomainIDVal);
		if ( gruid == null ) {
			gruid = new ArrayList();
			mGRUIDsByDomainID.put(lGatheredDomainIDVal, gruid);
		}
		if (!gruid.contains(lGatheredReferrerIDVal))
			gruid.add(lGatheredReferrerIDVal);

		return false;
	}

	/**
	 * Marks the set out of sync by passing false.
	 */
	public void PutValueByGatheredReferrerID(Integer aDomainID, Integer aKey, ReferrerURLInfo aValue) {
		PutValueByGatheredReferrerID(aDomainID, aKey, aValue, false);
	}
	
	/**
	 * Stores aValue under aKey, lists aKey under aDomainID, then sets the in-sync flag to aInSync.
	 * The referrer-ID table is left alone, so GetValueByReferrerID and ContainsReferrer do not see
	 * this value. A null key skips the table put, but the list step still runs.
	 */
	public void PutValueByGatheredReferrerID(Integer aDomainID, Integer aKey, ReferrerURLInfo aValue, boolean aInSync) {
		if (aKey != null)
			mReferrersByGRUID.put(aKey, aValue);

		ArrayList gruid = (ArrayList) mGRUIDsByDomainID.get(aDomainID);
		if ( gruid == null ) {
			gruid = new ArrayList();
			mGRUIDsByDomainID.put(aDomainID, gruid);
		}
		if (!gruid.contains(aKey))
			gruid.add(aKey);

		mInSync = aInSync;
	}

	public ReferrerURLInfo GetValueByGatheredReferrerID(Integer aKey) {
		if (aKey == null)
			return null;
		return (ReferrerURLInfo) mReferrersByGRUID.get(aKey);
	}

	public ReferrerURLInfo GetValueByReferrerID(Integer aKey) {
		if (aKey == null)
			return null;
		return (ReferrerURLInfo) mReferrersByRUID.get(aKey);
	}

	/**
	 * Takes a primitive int, so callers cannot pass null here, unlike the Integer getters.
	 */
	public boolean ContainsReferrer(int aKey) {
		return mReferrersByRUID.containsKey(aKey);
	}
	
	public boolean ContainsGatheredReferrer(int aKey) {
		return mReferrersByGRUID.containsKey(aKey);
	}

	/**
	 * Scans the domain's IDs in list order and returns the first stored info whose GetURLPath()
	 * compares equal to aPath. Returns null for a null or unknown domain, an empty list, or no
	 * match. For example, list [5, 9] with paths "/a" and "/b" and aPath "/b" checks 5 and then
	 * returns the info for 9.
	 */
	public ReferrerURLInfo GetValueByDomainID(Integer aKey, String aPath) {
		ArrayList gruid = null;
		
		if (aKey == null)
			return null;

		gruid = (ArrayList) mGRUIDsByDomainID.get(aKey);
		
		if ( gruid == null || gruid.size() == 0 )
			return null;

		for (int i = 0; i < gruid.size(); i++) {
			Integer GRUID = (Integer) gruid.get(i);

			ReferrerURLInfo ref = (ReferrerURLInfo) mReferrersByGRUID.get(GRUID);
			
			if (ref != null && ref.GetURLPath().compareTo(aPath) == 0)
				return ref;
		}

		return null;
	}

	/**
	 * Returns a new list of the infos in list order, skipping IDs with no stored info. An unknown
	 * domain or an empty list gives null, but a domain whose IDs all miss gives an empty list.
	 */
	public ArrayList GetValuesByDomainID(Integer aKey) {

		ArrayList gruid = null;
		ArrayList refs = null;
		
		if (aKey == null)
			return null;

		gruid = (ArrayList) mGRUIDsByDomainID.get(aKey);
		
		if ( gruid == null || gruid.size() == 0)
			return null;

		refs = new ArrayList();
		
		for (int i = 0; i < gruid.size(); i++) {
			Integer GRUID = (Integer) gruid.get(i);

			ReferrerURLInfo ref = (ReferrerURLInfo) mReferrersByGRUID.get(GRUID);
			
			if (ref != null)
				refs.add(ref);
		}

		return refs;
	}

	/**
	 * Returns the stored list itself, so adding to or removing from it changes the index used by
	 * AddNewRow, PutValueByGatheredReferrerID and the domain lookups.
	 */
	public ArrayList GetGatheredReferrerIDsByDomainID(Integer aKey) {
		if (aKey == null)
			return null;
		return (ArrayList) mGRUIDsByDomainID.get(aKey);
	}
	
	public Set GetDomainIDs() {
		return mGRUIDsByDomainID.keySetInteger();
	}
	
	public Set GetGatheredReferrerIDs() {
		return mReferrersByGRUID.keySetInteger();
	}

	/**
	 * Returns null when no info is stored under aKey; otherwise returns that info's referrer ID.
	 */
	public Integer GetReferrerIDByGatheredID(Integer aKey) {
		ReferrerURLInfo ref = (ReferrerURLInfo) mReferrersByGRUID.get(aKey);
		return ref == null ? null : ref.GetReferrerID();
	}

	/**
	 * Both flags start true and are only stored and returned by their getters and setters in this
	 * class.
	 */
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

	@Override
	public void CleanupAll() {
		// New tables are created instead of clearing the old ones, so lists handed out earlier by
		// GetGatheredReferrerIDsByDomainID keep their old contents.
		mReferrersByGRUID = new IntHashTable();
		mReferrersByRUID = new IntHashTable();
		mGRUIDsByDomainID = new IntHashTable();
		mInSync = false;
	}

	/**
	 * A null source, or one of another class, leaves this set unchanged. Otherwise all three
	 * tables are rebuilt from the source's through the IntHashTable copy constructor, and the sync
	 * flag is copied.
	 */
	@Override
	public void ShallowCopy(AbstractResultSet aResultSet) {
		if (aResultSet == null)
			return;
		if ( !(aResultSet instanceof ReferrerResultSet) )
			return;
		
		ReferrerResultSet lResultSet = (ReferrerResultSet) aResultSet;
		
		mReferrersByGRUID = new IntHashTable(lResultSet.mReferrersByGRUID);
		mReferrersByRUID = new IntHashTable(lResultSet.mReferrersByRUID);
		mGRUIDsByDomainID = new IntHashTable(lResultSet.mGRUIDsByDomainID);

		mInSync = lResultSet.mInSync;
	}

}
