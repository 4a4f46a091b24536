/*
 * Reads rows of anchor text, a "targetID;referrerID" string, nofollow and image flags, and a page
 * position. Each row becomes a count in the inherited hashtable, keyed by lowercased text and
 * target domain. Rows arrive through newrow, which calls AddNewRow. AddNewRow resolves the target
 * domain through the supplied map and AddToLinkCount creates or increments a LinkCountInfo. Every
 * processed row's key is recorded, and rows with empty text at position -1 are recorded as
 * target/referrer pairs with no backlink. After SetAppendMode(true), rows whose keys were recorded
 * before the switch are skipped, so feeding the same data again does not count it twice.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntHashSet;

import java.util.HashSet;
import java.util.Hashtable;

public class LinkTextCountResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111;

	private static final int kDefaultLinkTextColumnPosition = 0;
	public static final int kDefaultTargetReferrerIDsColumnPosition = 1;
	private static final int kDefaultNoFollowColumnPosition = 2;
	private static final int kDefaultImageColumnPosition = 3;
	private static final int kDefaultPositionInPageColumnPosition = 4;
	/**
	 * Each index is checked against -1 before use; -1 skips reading that column and keeps the
	 * field's default value.
	 */
	private int mLinkTextColumnIndex = kDefaultLinkTextColumnPosition;
	private int mTargetReferrerIDsColumnIndex = kDefaultTargetReferrerIDsColumnPosition;
	private int mNoFollowColumnIndex = kDefaultNoFollowColumnPosition;
	private int mImageColumnIndex = kDefaultImageColumnPosition;
	private int mPositionInPageColumnIndex = kDefaultPositionInPageColumnPosition;
	
	private boolean mAppendMode = false;
	/**
	 * Snapshot of mKeys taken when append mode is switched on; null outside append mode.
	 */
	private IntHashSet mReadOnlyKeys = null;
	/**
	 * Keys from the two-argument ComputeKey for target/referrer pairs whose row was not a link.
	 */
	private IntHashSet mNoBacklinksKeys = null;
	/**
	 * Exact "target;referrer" strings for the same pairs, checked alongside the integer keys.
	 */
	private HashSet mNoBacklinksPairs = new HashSet();

	// Need to know the domains for each Link Text URL key
	private Hashtable mTargetDomainIDsByURLID = null;
	private ReferrerResultSet mReferrerURLs;
	private IntHashSet mKeys;

	public LinkTextCountResultSet(ReferrerResultSet referrerURLs,
			Hashtable targetDomainIDsByURLID)
	{
		super(new int[] {
				kDefaultLinkTextColumnPosition,
				kDefaultTargetReferrerIDsColumnPosition,
				kDefaultPositionInPageColumnPosition}
			, false, false);

		mTargetDomainIDsByURLID = targetDomainIDsByURLID;
		mReferrerURLs = referrerURLs;
		mKeys = new IntHashSet();
		mNoBacklinksKeys = new IntHashSet();
	}

	public void columns(String[] cols)
	{
	}

	public void types(String[] types)
	{
	}

	public boolean newrow(String[] row)
	{
		if (!mInSync)
		{
			mInSync = true;
		}

		AddNewRow(row);
		return false;
	}

	/**
	 * computed internal representation key for linkText, targetURLID,
	 * referrerURLID
	 * 
	 * @param linkText
	 * @param targetURLID
	 * @param referrerID
	 * @return
	 */
	private int ComputeKey(String linkText, Integer targetURLID, Integer referrerID)
	{
		// The text is used as given here, while counts are stored under the lowercased text.
		return (linkText + ";" + targetURLID + ";" + referrerID).hashCode();
	}

	/**
	 * computed internal representation key for targetURLID, referrerURLID
	 * 
	 * @param targetURLID
	 * @param referrerID
	 * @return
	 */
	private int ComputeKey(Integer targetURLID, Integer referrerID)
	{
		// Example: target 5 and referrer 2 give 5 + 31*2 = 67, but target 36 and referrer 1 also
		// give 67. That is why the append check also needs the exact pair string.
		return targetURLID.intValue() + 31 * referrerID.intValue();
	}
	
	protected boolean AddNewRow(String[] row)
	{
		String linkText = null;

		if (mLinkTextColumnIndex != -1)
		{
			if (row[mLinkTextColumnIndex] == null)
			{
				return false;
			}

			linkText = row[mLinkTextColumnIndex];
		}

		String targetReferrerIDs = null;

		if (mTargetReferrerIDsColumnIndex != -1)
		{
			targetReferrerIDs = row[mTargetReferrerIDsColumnIndex];
		}

		// The column must hold "target;referrer", for example "12;34" gives target 12 and referrer
		// 34. Without a ';', sepPos is -1 and substring throws; non-numeric IDs throw
		// NumberFormatException to the caller.
		int sepPos = targetReferrerIDs.indexOf(';');
		Integer targetURLID = Integer.valueOf(targetReferrerIDs.substring(0,
				sepPos));
		Integer referrerURLID = Integer.valueOf(targetReferrerIDs
				.substring(sepPos + 1));
		Integer targetDomainID = null;
		
		int keyHash = ComputeKey(linkText, targetURLID, referrerURLID);
		int keyBacklinks = ComputeKey(targetURLID, referrerURLID);
		String pairKey = targetURLID + ";" + referrerURLID;

		// Outside append mode every row goes through. In append mode a row is skipped if its
		// text/target/referrer key is in the snapshot, or if its pair is in both no-backlink sets.
		// Keys recorded after the switch are not in the snapshot.
		if(!mAppendMode || ((mReadOnlyKeys == null || !mReadOnlyKeys.contains(keyHash)) && (mNoBacklinksKeys == null || !mNoBacklinksKeys.contains(keyBacklinks) || !mNoBacklinksPairs.contains(pairKey))))
		{		
			// skip if we cant find the domain
			targetDomainID = (Integer)mTargetDomainIDsByURLID.get(targetURLID);

			// Rows whose target URL has no domain are dropped before any key set is touched.
			if(targetDomainID == null)
			{
				return false;
			}

			boolean nofollow = false;

			if (mNoFollowColumnIndex != -1)
			{
				if (row[mNoFollowColumnIndex] == null)
				{
					return false;
				}

				// Only the exact string "1" sets the flag; any other value means false.
				nofollow = row[mNoFollowColumnIndex].compareTo("1") == 0;
			}

			boolean image = false;

			if (mImageColumnIndex != -1)
			{
				if (row[mImageColumnIndex] == null)
				{
					return false;
				}

				image = row[mImageColumnIndex].compareTo("1") == 0;
			}

			int position = 0;

			if (mPositionInPageColumnIndex != -1)
			{
				if (row[mPositionInPageColumnIndex] == null)
				{
					return false;
				}

				String pos = row[mPositionInPageColumnIndex];

				try
				{
					// An unparseable position leaves 0, so the row counts as a link even with
					// empty text.
					position = Integer.parseInt(pos);
				}
				catch (NumberFormatException nfe)
				{
				}
			}		

			// check if is both link & position == -1
			if(IsLink(linkText, position))
			{
				// Recorded before AddToLinkCount, so the key is kept even if the referrer check
				// there discards the count.
				mKeys.add(keyHash);

				// build and count link
				AddToLinkCount(linkText, targetDomainID, referrerURLID, image, nofollow);
			}
			else
			{
				// Lets later append passes skip every row for this target/referrer pair.
				mNoBacklinksKeys.add(keyBacklinks);
				mNoBacklinksPairs.add(pairKey);
			}			
		}

		return false;
	}
	
	/**
	 * Method to add a link to link count info Data Structure
	 * 
	 * @param linkText
	 * @param targetDomainID
	 * @param referrerID
	 * @param image
	 * @param nofollow
	 */
	private void AddToLinkCount(String linkText, Integer targetDomainID, Integer referrerID, boolean image, boolean nofollow)
	{
		// Referrers missing from mReferrerURLs add nothing to the counts.
		if(!mReferrerURLs.ContainsReferrer(referrerID))
		{
			return;
		}
		
		// Text is lowercased and keyed by domain, not URL, so "Home" and "home" pointing to two
		// URLs in one domain share one LinkCountInfo.
		LinkCountInfo lci = (LinkCountInfo) GetValue(linkText.toLowerCase(),
				targetDomainID);

		if (lci == null)
		{
			PutKeyValue(linkText.toLowerCase(), targetDomainID, new LinkCountInfo(
					image, nofollow));
		}
		else
		{
			lci.Increment(image, nofollow);
		}
	}
	
	/**
	 * check if is a link or not 
	 * link label can't be empty while position in page is -1
	 * 
	 * @param linkText
	 * @param position
	 * @return
	 */
	private boolean IsLink(String linkText, int position)
	{
		// Only empty text together with position -1 fails; empty text at any other position still
		// counts.
		if (linkText.length() == 0 && position == -1)
		{
			return false;
		}
		
		return true;
	}

	public LinkCountInfo GetLinkCountInfo(String anchorText, Integer targetDomainID)
	{
		// The lookup uses the text as given, so callers must pass lowercased text to match what
		// AddToLinkCount stored.
		return ((LinkCountInfo) GetValue(anchorText, targetDomainID));
	}

	/**
	 * set append mode for linkTextResultSet to build 
	 * 
	 * @param appendMode
	 */
	public void SetAppendMode(boolean appendMode)
	{
		if(!mAppendMode && appendMode)
		{
			// A copy, so keys added during append mode do not enter the snapshot; repeated true
			// calls keep the first snapshot.
			mReadOnlyKeys = new IntHashSet(mKeys);
		}
		else if(mAppendMode && !appendMode)
		{
			mReadOnlyKeys = null;
		}
		
		mAppendMode = appendMode;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.resultset.HashtableResultSet#CleanupAll()
	 */
	public void CleanupAll()
	{
		// The superclass clears its data first; then the key sets and sync flag are reset so a
		// later append pass starts empty.
		super.CleanupAll();		
		mKeys = new IntHashSet();
		mReadOnlyKeys = null;
		mNoBacklinksKeys = new IntHashSet();
		mNoBacklinksPairs = new HashSet();
		mInSync = false;
	}
	
	public void ShallowCopy(AbstractResultSet other)
	{
		// The superclass copies its part even when other is not of this type; the sets below are
		// copied, not shared.
		super.ShallowCopy(other);
		
		if (other == null || !(other instanceof LinkTextCountResultSet))
		{
			return;
		}
		
		LinkTextCountResultSet lrs = (LinkTextCountResultSet) other;
		mKeys = new IntHashSet(lrs.mKeys);
		mReadOnlyKeys = lrs.mReadOnlyKeys == null ? null : new IntHashSet(lrs.mReadOnlyKeys);
		mNoBacklinksKeys = new IntHashSet(lrs.mNoBacklinksKeys);
		mNoBacklinksPairs = new HashSet(lrs.mNoBacklinksPairs);
		mInSync = lrs.mInSync;		
	}
}
