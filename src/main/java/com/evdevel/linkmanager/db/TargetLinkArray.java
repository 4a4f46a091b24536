/*
 * Groups the link arrays that point at one target domain and URL path, and exposes summed link
 * counts for them as a render tree node. Backlinks come in through AddBacklink or TryAddLinkArray,
 * which build or pass a LinkArray to LinkArray.TryAddLinkArray, and that call decides what goes
 * into the shared list. Each total (added, removed, normal, no-follow, text, image, total,
 * outbound, quality) is computed on first request by walking that list. The result is cached in a
 * field where -1 means not yet computed. Only SetLinkArray resets these caches, so replacing the
 * contents through it is what makes the totals recompute.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.ui.IRenderTreeNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TargetLinkArray implements IRenderTreeNode {

    private TargetDomain mDomain;
    private TargetURLPath mTargetURLPath;
    private int mUIIndex;
    /**
     * Holds LinkArray objects; both constructors create it, so it is not null in normal use.
     */
    private ArrayList mLinkArrays;
    /**
     * The cached totals below use -1 to mean not computed; a getter that finds -1 recomputes from
     * mLinkArrays and stores the result.
     */
    private int mTotalOutboundLinkCount = -1;
    private int mTotalLinkCount = -1;
    private int mAdded = -1;
    private int mRemoved = -1;
    private int mNormal = -1;
    /**
     * Cached average for the method held in mQualityMethod; a request with another method
     * recomputes it.
     */
    private double mQualityRatio = -1;
    private int mQualityMethod = -1;
    private int mNoFollow = -1;
    private int mTextLinks = -1;
    private int mImageLinks = -1;
    
    public TargetLinkArray(TargetDomain domain, TargetURLPath urlPath) {
        mDomain = domain;
        mTargetURLPath = urlPath;
        mLinkArrays = new ArrayList();
    }

    /**
     * The copy takes the domain, path and UI index only. It starts with an empty link list, so
     * GetLinkArrays returns an empty list for it until arrays are added or SetLinkArray is called.
     */
    public TargetLinkArray(TargetLinkArray targetLinkArray) {
        mDomain = targetLinkArray.mDomain;
        mLinkArrays = new ArrayList();
        mUIIndex = targetLinkArray.mUIIndex;
        mTargetURLPath = targetLinkArray.mTargetURLPath;
    }

    /**
     * Wraps the single link in a one-element list and adds it with exactMatch true, so it takes
     * the same path as any other link array.
     */
    public void AddBacklink(ReferrerURLInfo referrerURLInfo, ReferrerDomain referrerDomain, Link link) {
        ArrayList linkList = new ArrayList();
        linkList.add(link);
        TryAddLinkArray(referrerURLInfo, linkList, referrerDomain, true);

    }

    public String GetDomain() {
        return mDomain.GetDomain();
    }

    public TargetDomain GetTargetDomain() {
        return mDomain;
    }

    /**
     * Returns a new list holding the same LinkArray objects, so callers may sort or change it
     * without changing the order kept in this object.
     */
    public ArrayList GetLinkArrays() {
        return GetLinkArrays(null);
    }

	public ArrayList GetLinkArrays(Comparator comparator) {
        ArrayList aLinkArrays = new ArrayList();

		if(mLinkArrays != null)
        	aLinkArrays.addAll(mLinkArrays);

    	// A null comparator keeps insertion order.
    	if(comparator != null) {
        	Collections.sort(aLinkArrays, comparator);
    	}

        return aLinkArrays;
	}
    
    public void SetDomain(TargetDomain newTarget) {
        mDomain = newTarget;
    }

    public boolean ContainsLinkArray(LinkArray newLinkArray) {
        // Null is rejected before the lookup, and the lookup relies on LinkArray.equals.
        return newLinkArray != null && mLinkArrays.contains(newLinkArray);
    }

    public void TryAddLinkArray(LinkArray newLinkArray, boolean exactMatch) {
        // The two-argument form passes strictMatch as false; whether the array is added is decided
        // by LinkArray.TryAddLinkArray, and the cached totals are not reset here.
        LinkArray.TryAddLinkArray(mLinkArrays, newLinkArray, exactMatch, false);
    }

    public void TryAddLinkArray(LinkArray newLinkArray, boolean exactMatch, boolean strictMatch) {
        LinkArray.TryAddLinkArray(mLinkArrays, newLinkArray, exactMatch, strictMatch);
    }


    public void TryAddLinkArray(ReferrerURLInfo referrerURLInfo,
                             ArrayList linkList, ReferrerDomain referrerDomain, boolean exactMatch) {
        // The new array takes its rank from the referrer domain's rank info, so referrerDomain
        // must not be null.
        LinkArray newLinkArray = new LinkArray(
            referrerDomain.GetRankInfo().GetAlexaRank(),
            referrerURLInfo,
            linkList,
            referrerDomain);
        TryAddLinkArray(newLinkArray, exactMatch);
    }

    /**
     * Both totals come from one pass in ComputeTotalLinks, so requesting either one fills the
     * other cache too.
     */
    public int GetTotalLinksCount() {
        if (mTotalLinkCount == -1) {
            ComputeTotalLinks();
        }
        return mTotalLinkCount;
    }
    
    public int GetTotalOutboundLinksCount() {
        if (mTotalOutboundLinkCount == -1) {
            ComputeTotalLinks();
        }
        return mTotalOutboundLinkCount;
    }

    public int GetAdded() {
        if(mAdded == -1) {
            mAdded = ComputeAdded();
        }
        return mAdded;
    }

    public int GetRemoved() {
        if(mRemoved == -1) {
            mRemoved = ComputeRemoved();
        }
        return mRemoved;
    }

    public int GetNormal() {
        if(mNormal == -1) {
            mNormal = ComputeNormal();
        }
        return mNormal;
    }

    public int GetNoFollow() {
        if(mNoFollow == -1) {
            mNoFollow = ComputeNoFollow();
        }
        return mNoFollow;
    }

    public String toString() {
        return mDomain.GetDomain();
    }

    /**
     * The UI index is only stored and returned here; the copy constructor carries it over.
     */
    public void SetUIIndex(int uiIndex) {
        mUIIndex = uiIndex;
    }

    public int GetUIIndex() {
        return mUIIndex;
    }

    public int GetTextLinks() {
        if(mTextLinks == -1) {
           mTextLinks = ComputeTextLinks();
        }
        return mTextLinks;
    }

    public int GetImageLinks() {
        if(mImageLinks == -1) {
           mImageLinks = ComputeImageLinks();
        }
        return mImageLinks;
    }

    /**
     * The total counts the added plus normal links of arrays whose link list is present, while
     * outbound links are summed from every array; for example, arrays with added 2, normal 3 and
     * added 1, normal 0 give a total of 6.
     */
    private void ComputeTotalLinks() {
        LinkArray currentLinkArray;
        Iterator linksIter;

        // Both counters start at zero before the pass, so an empty list yields 0 rather than
        // staying at -1.
        mTotalLinkCount = 0;
        mTotalOutboundLinkCount = 0;

        if(mLinkArrays == null)
            return;

        for(linksIter = mLinkArrays.iterator(); linksIter.hasNext();) {
            currentLinkArray = (LinkArray)linksIter.next();
            if (currentLinkArray.GetLinks() != null) {
                mTotalLinkCount += currentLinkArray.GetAdded() + currentLinkArray.GetNormal();
            }
            mTotalOutboundLinkCount += currentLinkArray.GetOutboundLinks();
        }
    }

    private int ComputeAdded() {
        LinkArray linkArray;
        Iterator linkIter;
        int addedLinksCount = 0;

        // An empty list gives 0, the same result the loop would give.
        if (mLinkArrays == null || mLinkArrays.size() <= 0) {
            return 0;
        }

        for(linkIter = mLinkArrays.iterator(); linkIter.hasNext();) {
            linkArray = (LinkArray)linkIter.next();
            addedLinksCount += linkArray.GetAdded();
        }
        return addedLinksCount;
    }

    private int ComputeRemoved() {
        LinkArray linkArray;
        Iterator linkIter;
        int removedLinksCount = 0;
        for(linkIter = mLinkArrays.iterator(); linkIter.hasNext();) {
            linkArray = (LinkArray)linkIter.next();
            removedLinksCount += linkArray.GetRemoved();
        }
        return removedLinksCount;
    }

    private int ComputeNormal() {
        LinkArray linkArray;
        Iterator linkIter;
        int normalLinksCount = 0;
        for(linkIter = mLinkArrays.iterator(); linkIter.hasNext();) {
            linkArray = (LinkArray)linkIter.next();
            normalLinksCount += linkArray.GetNormal();
        }
        return normalLinksCount;
    }

    private int ComputeNoFollow() {
        LinkArray linkArray;
        Iterator linkIter;
        int NoFollowsCount = 0;
        for(linkIter = mLinkArrays.iterator(); linkIter.hasNext();) {
            linkArray = (LinkArray)linkIter.next();
            NoFollowsCount += linkArray.GetNoFollowLinks();
        }
        return NoFollowsCount;
    }
    private int ComputeTextLinks() {
        LinkArray linkArray;
        Iterator linkIter;
        int textLinksCount = 0;
        for(linkIter = mLinkArrays.iterator(); linkIter.hasNext();) {
            linkArray = (LinkArray)linkIter.next();
            textLinksCount += linkArray.GetTextLinks();
        }
        return textLinksCount;
    }
    private int ComputeImageLinks() {
        LinkArray linkArray;
        Iterator linkIter;
        int imageLinksCount = 0;
        for(linkIter = mLinkArrays.iterator(); linkIter.hasNext();) {
            linkArray = (LinkArray)linkIter.next();
            imageLinksCount += linkArray.GetImageLinks();
        }
        return imageLinksCount;
    }
    /**
     * Implementation of the method declared in IRenderTreeNode interface.
     * It provides a foreground color for using it in rendering process.
     */
    public Color GetForegroundColor() {
        return mDomain.GetColor();
    }

    /**
     * Implementation of the method declared in IRenderTreeNode interface.
     * It provides a string representation for using it in rendering process:
     * the target domain followed by the target path.
     */
    public String GetDisplayString() {
        // For domain example.com and path blog this gives example.com/blog.
        return mDomain.GetDomain() + "/" + mTargetURLPath.GetPath();
    }

    /**
     * Return the IP of the hosting server; always empty here.
     */
    public String GetIP() {
        return "";
    }

    public TargetURLPath GetPath() {
        return mTargetURLPath;
    }

    public void SetLinkArray(ArrayList newList) {
        LinkArray currentLA;
        Iterator linksIter;
        
        // Every cache is reset to -1 so the next getter recomputes from the new list;
        // mQualityMethod can stay, because a ratio of -1 already forces recomputation.
        mNormal = -1;
        mRemoved = -1;
        mAdded = -1;
        mTotalLinkCount = -1;
        mTotalOutboundLinkCount = -1;
        mNoFollow = -1;
        mTextLinks = -1;
        mImageLinks = -1;
        mQualityRatio = -1;
        
        // An existing list is cleared in place; a new one is created only when none exists.
        if(mLinkArrays == null)
            mLinkArrays = new ArrayList();
        else 
            mLinkArrays.clear();
        
        // Each entry goes through TryAddLinkArray with exactMatch true instead of being copied
        // directly, so the match rules decide what ends up in the list; newList must not be null.
        for(linksIter = newList.iterator(); linksIter.hasNext();)
        {
            currentLA = (LinkArray)linksIter.next();
            TryAddLinkArray(currentLA, true);
        }
    }
    
    public double GetQualityRatio(int qualityMethod) {
        // Recomputes when nothing is cached or when the requested method differs from the one the
        // cached value was made with.
        if(mQualityRatio == -1 || mQualityMethod != qualityMethod) {
            mQualityRatio = ComputeQualityRatio(qualityMethod);
        }
        return mQualityRatio;
    }
    
    /**
     * computes average link quality ration (avg(ratios)) - the sum of linkarrays'ratios
     * divided by the number of linkArrays
     */
    private double ComputeQualityRatio(int qualityMethod) {
        LinkArray currentLA;
        Iterator linksIter;
        double qualitySum = 0.0;
        
        // Example: two arrays with ratios 0.5 and 1.0 give a sum of 1.5 and an average of 0.75.
        for(linksIter = mLinkArrays.iterator(); linksIter.hasNext();) {
            currentLA = (LinkArray)linksIter.next();
            qualitySum += currentLA.GetQualityRatio(qualityMethod);
        }
        // Recording the method lets GetQualityRatio reuse the result for later calls with the same
        // method.
        mQualityMethod = qualityMethod;
        
        return qualitySum / mLinkArrays.size();
    }
}
