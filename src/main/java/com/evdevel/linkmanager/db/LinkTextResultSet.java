/*
 * Reads rows of anchor text, a "targetID;referrerID" string, nofollow and image flags, and a page
 * position. From each row it builds a Link and files it under its lowercased anchor text. newrow
 * passes each row to AddNewRow. AddNewRow builds the Link, and AddLink resolves the referrer URL
 * and domain through the two referrer result sets, then places the link in a LinkTextArray with
 * one LinkTextURL per referrer. Keys of processed rows and of rows that are not links are
 * recorded, so after SetAppendMode(true), rows already handled before the switch are skipped.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.IntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

public class LinkTextResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111;

	private static final int kLinkTextColumnPosition = 0;
	public static final int kTargetReferrerIDsPrimaryKey = 1;
	private static final int kNoFollowColumnPosition = 2;
	private static final int kImageColumnPosition = 3;
	private static final int kPositionInPageColumnPosition = 4;
	
	private int mLinkTextColumnIndex = kLinkTextColumnPosition;
	private int mTargetReferrerIDsColumnIndex = kTargetReferrerIDsPrimaryKey;
	private int mNoFollowColumnIndex = kNoFollowColumnPosition;
	private int mImageColumnIndex = kImageColumnPosition;
	private int mPositionInPageColumnIndex = kPositionInPageColumnPosition;
	
	private ReferrerResultSet mReferrerURLs;
	private ReferrerDomainsResultSet mReferrerDomains;
	/**
	 * Lowercased anchor text to its LinkTextArray.
	 */
	private Hashtable mLinkTextArrays;
	private boolean mAppendMode = false;	
	private IntHashSet mKeys;
	private IntHashSet mReadOnlyKeys = null;
	/**
	 * Hashed "target;referrer" keys of rows for which BuildLink returned null.
	 */
	private IntHashSet mNoBacklinksKeys = null;

	// Need to know the domains for each Link Text URL key
	private Hashtable mTargetDomainIDsByURLID = null;

	public LinkTextResultSet(ReferrerResultSet referrerURLs,
			ReferrerDomainsResultSet referrerDomains,
			Hashtable targetDomainIDsByURLID)
	{
		this.mReferrerURLs = referrerURLs;
		this.mReferrerDomains = referrerDomains;
		this.mTargetDomainIDsByURLID = targetDomainIDsByURLID;
		mLinkTextArrays = new Hashtable();
		mKeys = new IntHashSet();
		mNoBacklinksKeys = new IntHashSet();
	}
	
	public void Reset()
	{
		// Only the map is replaced; the key sets stay, so in append mode rows recorded earlier are
		// still skipped.
		mLinkTextArrays = new Hashtable();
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
		// Example: target 12 and referrer 34 hash the string "12;34".
		return (targetURLID + ";" + referrerID).hashCode();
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

		int sepPos = targetReferrerIDs.indexOf(';');
		Integer targetURLID = Integer.valueOf(targetReferrerIDs.substring(0,sepPos));
		Integer referrerURLID = Integer.valueOf(targetReferrerIDs.substring(sepPos + 1));
		
		// Lowercasing here makes rows that differ only in letter case share one key.
		int keyHash = ComputeKey(linkText.toLowerCase(), targetURLID, referrerURLID);
		int keyBacklinks = ComputeKey(targetURLID, referrerURLID);
		
		// In append mode a row is skipped when its key is in the snapshot or its pair was recorded
		// as not a link.
		if(!mAppendMode || ((mReadOnlyKeys == null || !mReadOnlyKeys.contains(keyHash)) && (mNoBacklinksKeys == null || !mNoBacklinksKeys.contains(keyBacklinks))))
		{			
			boolean nofollow = false;

			if (mNoFollowColumnIndex != -1)
			{
				if (row[mNoFollowColumnIndex] == null)
				{
					return false;
				}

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
					position = Integer.parseInt(pos);
				}
				catch (NumberFormatException nfe)
				{
				}
			}

			// An unknown target drops the row without recording any key.
			Integer targetDomainID = (Integer)mTargetDomainIDsByURLID.get(targetURLID);
			if(targetDomainID == null)
			{
				return false;
			}
			
			// The Link keeps the label in its original case, while grouping below uses the
			// lowercased text.
			Link link = BuildLink(linkText, nofollow, (byte) 3, image,
					position, targetURLID.intValue(), targetDomainID.intValue());
			
			if (link != null)
			{
				// Recorded even when AddLink later drops the link for an unknown referrer or
				// domain.
				mKeys.add(keyHash);
				
				AddLink(linkText.toLowerCase(), referrerURLID, link);
			}
			else
			{
				mNoBacklinksKeys.add(keyBacklinks);
			}
		}

		return false;
	}

	/**
	 * check if is a link or not 
	 * link label can't be empty while position in page is -1
	 *
	 */
	private Link BuildLink(String label, boolean nofollow, byte linkType,
			boolean image, int position, int urlID, int domainID)
	{
		// Unparseable positions were left at 0 above, so an empty label then still yields a Link.
		if (label.equals("") && position == -1)
		{
			return null;
		}
		else
		{
			return new Link(label, nofollow, linkType, image, position, urlID,
					domainID);
		}
	}

	public void AddLink(String anchorText, Integer referrerID, Link link)
	{
		// A referrer missing from the URL set, or whose domain is missing, drops the link with no
		// trace.
		ReferrerURLInfo referrerURL = mReferrerURLs.GetValueByReferrerID(referrerID);

		if (referrerURL == null)
		{
			return;
		}

		ReferrerDomain referrerDomain = mReferrerDomains.GetValueByDomainID(
				referrerURL.GetDomainID()
				);

		if(referrerDomain == null)
		{
			return;
		}
		
		LinkTextArray lta = (LinkTextArray) mLinkTextArrays.get(anchorText);
		if (lta == null)
		{
			lta = new LinkTextArray(anchorText);
			mLinkTextArrays.put(anchorText, lta);
		}

		// A new LinkTextURL is built on every call, but for a known referrer ID the stored entry
		// is kept. Title and outbound count therefore come from the first row for that referrer.
		lta.UpdateLinkTextURL(new LinkTextURL(referrerID, referrerURL,
				referrerDomain, referrerURL.GetTitle(), referrerURL.GetOutboundLinks()), link);
	}
	
	public Collection GetLinkTextArrays()
	{
		// Returns a live view of the map's values, not a copy.
		return mLinkTextArrays.values();
	}

	public Set GetLinkTexts()
	{
		return mLinkTextArrays.keySet();
	}

	public ArrayList GetLinks(String linkText)
	{
		LinkTextArray lta = (LinkTextArray)mLinkTextArrays.get(linkText);
		// An unknown text gives null for lta, and this call then throws NullPointerException; keys
		// are lowercased.
		ArrayList linkTextArray = lta.GetLinkTextURLs();
		ArrayList linksArray = new ArrayList();
		
		for (int i=0; linkTextArray != null && i<linkTextArray.size(); i++)
		{
			LinkTextURL linkTextUrl = (LinkTextURL)linkTextArray.get(i);
			
			if(linkTextUrl.GetLinks() != null)
			{
				// Flattens every referrer's links; the same link under two referrers appears
				// twice.
				linksArray.addAll(linkTextUrl.GetLinks());
			}
		}
		
		return linksArray;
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
			// A copy, so keys added during append mode are not skipped on a later pass unless
			// append mode is switched off and on again.
			mReadOnlyKeys = new IntHashSet(mKeys);
		}
		else if(mAppendMode && !appendMode)
		{
			mReadOnlyKeys = null;
		}

		mAppendMode = appendMode;
	}

	public void CleanupAll()
	{
		// Replaces every structure with a new empty one, so objects handed out earlier keep their
		// contents.
		mLinkTextArrays = new Hashtable();
		mKeys = new IntHashSet();
		mReadOnlyKeys = null;
		mNoBacklinksKeys = new IntHashSet();
		mInSync = false;
	}
	
	public void ShallowCopy(AbstractResultSet other)
	{
		// Nothing from the superclass is copied here; a null or other type leaves this object
		// unchanged.
		if (other == null || !(other instanceof LinkTextResultSet))
		{
			return;
		}
		
		LinkTextResultSet lrs = (LinkTextResultSet) other;
		// The map is copied, but its LinkTextArray values are the same objects in both result
		// sets.
		mLinkTextArrays = new Hashtable(lrs.mLinkTextArrays);
		mKeys = new IntHashSet(lrs.mKeys);
		mReadOnlyKeys = lrs.mReadOnlyKeys == null ? null : new IntHashSet(lrs.mReadOnlyKeys);
		mNoBacklinksKeys = new IntHashSet(lrs.mNoBacklinksKeys);
		mInSync = lrs.mInSync;		
	}
}
