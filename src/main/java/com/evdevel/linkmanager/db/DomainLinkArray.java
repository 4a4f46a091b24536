/*
 * Groups the LinkArray objects of one referrer domain and adds up their counts for tree rendering:
 * added, removed, normal, nofollow, text, image, total and outbound, plus an averaged quality
 * ratio. Each sum is cached in a field where -1 means "not yet computed", and the matching getter
 * fills it on first use. Only SetLinkArray resets these caches. Arrays added later through
 * TryAddLinkArray show up only in sums that have not been computed yet. Domain name, rank, IP and
 * colour queries are passed on to the ReferrerDomain.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.ui.IRenderTreeNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class DomainLinkArray implements IRenderTreeNode, IRankChange
{
	public DomainLinkArray(ReferrerDomain referrerDomain, ArrayList links)
	{
		mDomain = referrerDomain;
		SetLinkArray(links);
	}
	
	/**
	 * Copies only the domain, Alexa rank and UI index, so mLinkArrays stays null. Call
	 * SetLinkArray before ContainsLinkArray, TryAddLinkArray or the count getters.
	 * ComputeTotalLinks and ComputeAdded check for null, but the others iterate mLinkArrays
	 * directly.
	 */
	public DomainLinkArray(DomainLinkArray previousLinkArray)
	{	
		mDomain = previousLinkArray.mDomain;
		mAlexaRank = previousLinkArray.mAlexaRank;
		mUIIndex = previousLinkArray.mUIIndex;
	}

	/**
	 * Every cache goes back to -1 so each getter recomputes against the new contents. The existing
	 * list object is cleared and reused rather than replaced.
	 */
	public void SetLinkArray(ArrayList linkArray)
	{
		mNormal = -1;
		mRemoved = -1;
		mAdded = -1;
		mTotalLinkCount = -1;
		mTotalOutboundLinkCount = -1;
		mNoFollow = -1;
		mQualityRatio = -1;
		mTextLinks = -1;
		mImageLinks = -1;
		
		if (mLinkArrays == null)
			mLinkArrays = new ArrayList();
		else
			mLinkArrays.clear();
		
		// Every element must be a LinkArray, or the cast throws ClassCastException. Each one goes
		// through LinkArray.TryAddLinkArray with isTopInArray set to true.
		Iterator it = linkArray.iterator();
		while (it.hasNext())
			TryAddLinkArray((LinkArray)it.next(), true);
	}

	public String GetDomain()
	{
		return mDomain.GetDomain();
	}
	
	public ReferrerDomain GetReferrerDomain()
	{
		return mDomain;
	}

	public ArrayList GetLinkArrays()
	{
		return GetLinkArrays(null);
	}
	
	/**
	 * Works on a fresh copy, so sorting never reorders the internal list. A null comparator keeps
	 * insertion order, and a null internal list gives an empty result.
	 */
	public ArrayList GetLinkArrays(Comparator linkArraySorter)
	{
		ArrayList linkArrays = new ArrayList();
		
		if (mLinkArrays != null)
			linkArrays.addAll(mLinkArrays);

		if (linkArraySorter != null)
			Collections.sort(linkArrays, linkArraySorter);
		
		return linkArrays;
	}

		
	public void SetDomain(ReferrerDomain domain)
	{
		mDomain = domain;
	}
	
	public void SetAlexaRank(int alexaRank)
	{
		mAlexaRank = alexaRank;
	}
		
	public int GetAlexaRank()
	{
		return mAlexaRank;
	}

	public int GetPrevRank()
	{
		return mDomain.GetPreviousRank();
	}
	
	public int GetDatePrevRank()
	{
		return mDomain.GetDateOfPreviousRank();
	}

	public boolean ContainsLinkArray(LinkArray testLinkArray)
	{
		if (testLinkArray == null)
			return false;
		return mLinkArrays.contains(testLinkArray);
	}
	
	public void TryAddLinkArray(LinkArray newLinkArray, boolean isTopInArray)
	{
		LinkArray.TryAddLinkArray(
				mLinkArrays, newLinkArray, isTopInArray, false);
	}
	
	public void TryAddLinkArray(LinkArray newLinkArray, 
					boolean isTopInArray, boolean isLastInTree)
	{
		LinkArray.TryAddLinkArray(
				mLinkArrays, newLinkArray, isTopInArray, isLastInTree);
	}
	
	/**
	 * The new LinkArray takes mAlexaRank as it is now, so SetAlexaRank has to come before this
	 * call for the rank to carry over.
	 */
	public void TryAddLinkArray(ReferrerURLInfo referrerURL, 
			ArrayList links, boolean isTopInTree)
	{
		TryAddLinkArray(
				new LinkArray(mAlexaRank, referrerURL, 
						      links, mDomain), isTopInTree);
	}
	
	/**
	 * @return the mTotalLinkCount
	 */
	public int GetTotalLinksCount()
	{
		// ComputeTotalLinks fills both total fields in one pass, so whichever total getter runs
		// first also caches the other.
		if (mTotalLinkCount == -1)
			ComputeTotalLinks();
		return mTotalLinkCount;
	}
	
	
	public int GetTotalOutboundLinksCount()
	{
		if (mTotalOutboundLinkCount == -1)
			ComputeTotalLinks();
		return mTotalOutboundLinkCount;
	}

	/**
	 * @return the mAdded
	 */
	public int GetAdded()
	{
		if (mAdded == -1)
			mAdded = ComputeAdded();
		return mAdded;
	}

	/**
	 * @return the mRemoved
	 */
	public int GetRemoved()
	{
		if (mRemoved == -1)
			mRemoved = ComputeRemoved();

		return mRemoved;
	}

	/**
	 * @return the mNormal
	 */
	public int GetNormal() 
	{
		if (mNormal == -1)
			mNormal = ComputeNormal();
		return mNormal;
	}
	
	public int GetNoFollow() 
	{
		if (mNoFollow == -1)
			mNoFollow = ComputeNoFollow();
		return mNoFollow;
	}
	
	public String toString()
	{
		return mDomain.GetDomain();
	}

	/**
	 * @param index the mUIIndex to set
	 */
	public void SetUIIndex(int index) 
	{
		this.mUIIndex = index;
	}

	/**
	 * @return the mUIIndex
	 */
	public int GetUIIndex() 
	{
		return mUIIndex;
	}
	
	public int GetTextLinks()
	{
		if (mTextLinks == -1)
			mTextLinks = ComputeTextLinks();
		return mTextLinks;
	}

	public int GetImageLinks()
	{
		if (mImageLinks == -1)
			mImageLinks = ComputeImageLinks();		
		return mImageLinks;
	}
	
	/**
	 * The total adds added plus normal only for arrays whose GetLinks is not null, while the
	 * outbound total counts every array. For example, arrays with added 2 and normal 3 and with
	 * added 1 and normal 0 give a total of 6.
	 */
	private void ComputeTotalLinks()
	{
		mTotalLinkCount = 0;
		mTotalOutboundLinkCount = 0;
		
		if (mLinkArrays == null)
			return;
		
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			if (linkArray.GetLinks() != null)
				mTotalLinkCount += linkArray.GetAdded() + linkArray.GetNormal();
			mTotalOutboundLinkCount += linkArray.GetOutboundLinks(); 
		}
	}

	private int ComputeAdded()
	{
		int value = 0;
		
		if ( mLinkArrays != null && mLinkArrays.size() > 0 )
		{
			Iterator it = mLinkArrays.iterator();
			while (it.hasNext())
			{
				LinkArray linkArray = (LinkArray)it.next();
				value += linkArray.GetAdded();
			}
		}
		
		return value;
	}
	
	private int ComputeRemoved()
	{
		int value = 0;
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			value += linkArray.GetRemoved();
		}
		return value;
	}
	
	private int ComputeNormal()
	{
		int value = 0;
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			value += linkArray.GetNormal();
		}
		return value;
	}

	private int ComputeNoFollow()
	{
		int value = 0;
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			value += linkArray.GetNoFollowLinks();
		}
		return value;
	}
	
	private int ComputeTextLinks()
	{
		int value = 0;
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			value += linkArray.GetTextLinks();
		}
		return value;		
	}
	
	private int ComputeImageLinks()
	{
		int value = 0;
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			value += linkArray.GetImageLinks();
		}
		return value;
	}
	
	public byte GetRank()
	{
		return mDomain.GetRank();
	}
	
	public byte GetPreviousRank()
	{
		return mDomain.GetPreviousRank();
	}
	
	public int GetDateOfPreviousRank()
	{
		return mDomain.GetDateOfPreviousRank();
	}
	/**
	 * Sets the foreground color.
	 * 
	 * @param c -	the color
	 */
	public void SetForegroundColor(Color c)
	{
		mDomain.SetForegroundColor(c);
	}
	
	/**
	 * Gets the current foreground color.
	 * 
	 * @return the color
	 */
	public Color GetForegroundColor()
	{
		return mDomain.GetForegroundColor();
	}

	/**
	 * Gets the display string
	 * @return the display string
	 */
	public String GetDisplayString()
	{
		return mDomain.GetDomain();
	}
	
	public String GetIP()
	{
		return mDomain.GetIP();
	}
	
	public double GetQualityRatio(int qualityMethod)
	{
		// The cache is tied to the method. Asking with method 1 and then method 2 recomputes, and
		// asking with 2 again reuses the cached value.
		if (mQualityRatio == -1 || mQualityMethod != qualityMethod)
			mQualityRatio = ComputeQualityRatio(qualityMethod);
		return mQualityRatio;
	}

	/**
	 * Returns the plain average of the per-array ratios: arrays scoring 0.5 and 1.0 give 0.75. An
	 * empty list gives 0.0 divided by 0 in double arithmetic, which is NaN, and NaN is not -1, so
	 * that result stays cached.
	 */
	private double ComputeQualityRatio(int qualityMethod)
	{
		double qualityRatio = 0;
		Iterator it = mLinkArrays.iterator();
		while (it.hasNext())
		{
			LinkArray linkArray = (LinkArray)it.next();
			qualityRatio += linkArray.GetQualityRatio(qualityMethod);
		}
		mQualityMethod = qualityMethod;
		return qualityRatio / mLinkArrays.size();
	}
	
	private ReferrerDomain mDomain;
	private ArrayList mLinkArrays;
	// total link count = added + normal
	private int mTotalLinkCount = -1; 
	private int mTotalOutboundLinkCount = -1;
	private int mAdded = -1;
	private int mRemoved = -1;
	private int mNormal = -1;
	private int mNoFollow = -1;
	private int mTextLinks = -1;
	private int mImageLinks = -1;
	/**
	 * Uses the same -1 "not computed" sentinel as the int counts, stored as a double.
	 */
	private double mQualityRatio = -1; // the quality ratio
	private int mQualityMethod = -1; // the quality method used to compute Quality ratio
	/**
	 * Defaults to 0 until SetAlexaRank is called. The copy constructor carries it over.
	 */
	private int mAlexaRank;
	private int mUIIndex;
}
