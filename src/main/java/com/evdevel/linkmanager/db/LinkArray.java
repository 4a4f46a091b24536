package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.ui.IRenderTreeNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Represents an array of links -- a destination page and its associated links in the source page; usually an object of this
 * class is part of bigger tree structure and it have children
 * 
 *  
 */

public class LinkArray implements IRenderTreeNode, IRankChange
{
	/**
	 * -1 means not yet computed. A real hash equal to -1 is simply recomputed on every call.
	 */
	private int mFullURLHash = -1; // Only computed when needed
	private final static String kSlash = "/";
    private ArrayList mLinks;                 // list of Link objects
    /**
     * Mirrors mLinks so that duplicates, by Link.equals, are skipped without scanning the list.
     */
    private HashSet mLinksHash;
    private ReferrerURLInfo mReferrerURLInfo; // destination page info
    /**
     * The counters use -1 for "not computed". Getters fill them lazily, and ResetLinksCount puts
     * them back to -1.
     */
    private int mAddedLinkCount = -1;         // number of added links in mLinks
    private int mRemovedLinkCount = -1;       // number of removed links in mLinks
    private int mNormalLinkCount = -1;        // number of normal links in mLinks
    private int mNoFollowLinksCount = -1;     // number of noFollow links in mLinks
    private int mFollowLinksCount = -1; // number of follow links for printable
    private int mUIIndex = -1;                // userData used for UI indexing
    private int mDetailsUIIndex = -1;         // index used by the details UI to locate this link array
    private int mAlexaRank = -1;              // Current alexa rank of destination page
    private int mImageLinks = -1;             // Provides the number of image links within this linkarray
    private int mTextLinks = -1;              // Provides the number of text links within this linkarray
    private ReferrerDomain mReferrerDomain;
    private boolean mShowDomain = true;
  	/**
  	 * Constructor for LinkArray
  	 * 
  	 * @param alexaRank
  	 *            alexa ranking info
  	 * @param rui
  	 *            a ReferrerURLInfo which contains current link info
  	 * @param links
  	 *            array of links that are present in this array of links (users of this link)
  	 * @param refDomain
  	 *            the referrer domain
  	 */
  	public LinkArray(int alexaRank, ReferrerURLInfo rui, ArrayList links, ReferrerDomain refDomain)
    {
  				mReferrerDomain = refDomain;
    			mAlexaRank = alexaRank;
    			mReferrerURLInfo = rui;

    			mLinks = new ArrayList();
  		    	mLinksHash = new HashSet();
          
  		    	if (links != null) {
          for (int i = 0; i < links.size(); i++)
          {
              // add the given links
              Link newlink = (Link) links.get(i);
              // Duplicate links in the given list are kept once, in first-seen order.
              if (mLinksHash.contains(newlink)) continue;
              AddLink(newlink);
          }
  		    	}
  		    	
          // Counts are filled in here, so the status getters start from valid numbers.
          RefreshLinkCounts();
    }

    /**
     * Copies only the list and the set. Link objects, referrer info and referrer domain are shared
     * with the other array.
     */
    public LinkArray(LinkArray otherLinksArray) {
  	
      mReferrerDomain = otherLinksArray.mReferrerDomain;
      mAlexaRank = otherLinksArray.mAlexaRank;
      mReferrerURLInfo = otherLinksArray.mReferrerURLInfo;

  	mLinks = new ArrayList();
  	mLinksHash = new HashSet();
  	
  	if (otherLinksArray.mLinks != null) {
  		for (int i = 0; i < otherLinksArray.mLinks.size(); i++)
  		{
  			// add the given links
  			Link newlink = (Link) otherLinksArray.mLinks.get(i);
  			if (mLinksHash.contains(newlink)) 
  				continue;
  			AddLink(newlink);
  		}
  	}
  	RefreshLinkCounts();
    }

    public ReferrerDomain GetReferrerDomain() {
      return mReferrerDomain;
    }

  	/**
  	 * Does not check for duplicates or touch the counters. Callers test mLinksHash first, and
  	 * counts are refreshed or reset afterwards.
  	 */
  	protected void AddLink(Link link)
        {
  	    if (link == null)
  	        return;
  	        mLinksHash.add(link);
  	        mLinks.add(link);
    }

    /**
     * Gets the URL of the current link array (the URL of the destination page)
     * 
     * @return the URL of the current page being reffered by all links in this array of links, String
     */
  	public String GetURL() {
      return mReferrerURLInfo.GetURLPath();
    }

    /**
     * Gets the page title of this link array (the title of the destination web page)
     * 
     * @return page title, String
     */
  	public String GetURLTitle() {
      return mReferrerURLInfo.GetTitle();
    }

    /**
     * Gets the no. of outbound links that this link array has
     * 
     * @return link array's associated outbound links, int
     */
    public int GetOutboundLinks()
    {
       return mReferrerURLInfo.GetOutboundLinks();
    }

    /**
     * Gets the links for the current array of links
     * 
     * @return array of links, ArrayList
     */
    public ArrayList GetLinks()
    {
        // Returns the live list. Adding through it bypasses mLinksHash and leaves the cached
        // counts stale.
        return mLinks;
    }

    /**
     * Checks if all links in the current link array have the removed status.
     * 
     * @return 'true' if there are links and all of them are removed, otherwise 'false'
     */
    public boolean HasAllLinksRemoved()
    {
        // Testing the normal counter is enough, because RefreshLinkCounts sets all three status
        // counters together.
        if (mNormalLinkCount == -1) //the link counts are not yet computed
        {   //check the links and assign the appropriate values to mAdded... variables
            RefreshLinkCounts();
        }

        // An empty array gives false, as at least one removed link is required.
        return ((mRemovedLinkCount > 0) && (mRemovedLinkCount == (mLinks.size())));
    }

    /**
     * Gets the count of added links in the current link array
     * 
     * @return no. of links with added status, int
     */
    public int GetAdded()
    {
        if (mAddedLinkCount == -1) //the link counts are not yet computed
        {   //check the links and assign the appropriate values to mAdded... variables
            RefreshLinkCounts();
        }
        return mAddedLinkCount;
    }

    /**
     * Gets the count of removed links in the current link array
     * 
     * @return no. of links with removed status, int
     */
    public int GetRemoved()
    {
        if (mRemovedLinkCount == -1) //the link counts are not yet computed
        {   //check the links and assign the appropriate values to mAdded... variables
            RefreshLinkCounts();
        }
        return mRemovedLinkCount;
    }

    /**
     * Gets the count of normal links in the current link array
     * 
     * @return no. of links with normal status, int
     */
    public int GetNormal()
    {
        if (mNormalLinkCount == -1) //the link counts are not yet computed
        {   //check the links and assign the appropriate values to mAdded... variables
            RefreshLinkCounts();
        }
        return mNormalLinkCount;
    }

    public byte GetRank()
    {
        return mReferrerURLInfo.GetRank();
    }

    /**
     * Computes the quality ratio of the current link array, based on the argument passed to method.
     * 
     * @param ratioType
     *            1 : Uses only Page Rank information for computing quality ratio <br>
     *            2 : Uses only Alexa Rank information for computing quality ratio <br>
     *            any other value gives -1 <br>
     * @return the quality ratio of current link array, double
     */
    public double GetQualityRatio(int ratioType)
    {
        double qualityRatio = -1.0;

        // A negative outbound count means unknown and yields -1.
        if (GetOutboundLinks() < 0)
        {
            return qualityRatio;
        }
        else
        {
            double pageRank = GetRank();
            double outBoundLinks = GetOutboundLinks();
            // Zero outbound links count as one, so no division by zero occurs. Example: rank 4
            // with 8 outbound gives 0.5, and with 0 outbound gives 4.0.
            if (outBoundLinks == 0)
            {
                outBoundLinks = 1;
            }
            double alexaRank = GetAlexaRank();

            switch (ratioType) {

            case 1:
                if (pageRank < 0)
                {
                    return qualityRatio;
                }
                qualityRatio = (pageRank / outBoundLinks);

                break;

            case 2:
                if (alexaRank < 0)
                {
                    return qualityRatio;
                }
                qualityRatio = (alexaRank / outBoundLinks);
                break;

            default:
            }
        }
        // Any other ratioType leaves -1, and a NaN result is also reported as -1.
        return (Double.isNaN(qualityRatio)) ? -1.0 : qualityRatio;
    }

    /**
     * Adds the links of the given array of links that are not yet present, if both refer the same URL path
     * 
     * @param nla
     *            :array of links that will be appended to current array of links
     * @param append
     *            not used
     * @return true if any link was added
     */
    public boolean Append(LinkArray nla, boolean append)
    {
        boolean res = false;
        // Only arrays with the same URL path are merged. The append flag has no effect.
        if (mReferrerURLInfo.GetURLPath().compareTo(nla.GetURL()) == 0)
        {
            ArrayList newlinks = nla.GetLinks();
            int i;
           
            for (i = 0; i < newlinks.size(); i++)
            {
                Link al = (Link) newlinks.get(i);
                if(mLinksHash.contains(al)) continue;
                AddLink(al);
                res = true;
            }
        }
        return res;
    }

    public void SetUIIndex(int index)
    {
        mUIIndex = index;
    }

    public int GetUIIndex()
    {
        return mUIIndex;
    }

    public void SetDetailsUIIndex(int index)
    {
        mDetailsUIIndex = index;
    }

    public int GetDetailsUIIndex()
    {
        return mDetailsUIIndex;
    }

    public String toString()
    {
        return mReferrerURLInfo.GetTitle();
    }

    private void ComputeImageLinks()
    {
        mImageLinks = 0;
        mTextLinks = 0;
        for (int i = 0; i < mLinks.size(); i++)
        {
            Link temp = (Link) (mLinks.get(i));
            if (temp.IsImageLink())
                mImageLinks++;
            else
                mTextLinks++;
        }
    }

    public int GetImageLinks()
    {
        if (mImageLinks == -1)
            ComputeImageLinks();
        return mImageLinks;
    }

    public int GetTextLinks()
    {
        if (mTextLinks == -1)
            ComputeImageLinks();
        return mTextLinks;
    }

    public int GetNoFollowLinks()
    {
        if (mNoFollowLinksCount == -1)
        {
            ComputeNoFollowLinks();
        }
        return mNoFollowLinksCount;
    }

    /**
     * Resets the links count fields in the current link array: added, removed, normal, No-follow, text and image. <br>
     */
    public void ResetLinksCount()
    {
        // Each counter is recomputed by its getter on the next read.
        mAddedLinkCount = -1;
        mRemovedLinkCount = -1;
        mNormalLinkCount = -1;
        mNoFollowLinksCount = -1;
        mTextLinks = -1;
        mImageLinks = -1;
        mFollowLinksCount = -1;
    }

    /**
     * Makes the check in links tree provided and assignes the appropriate values for link count fields.<br>
     */
    private void RefreshLinkCounts()
    {
        mAddedLinkCount = 0;
        mRemovedLinkCount = 0;
        mNormalLinkCount = 0;
        if (mLinks == null)
        {
            return;
        }

        for (int i = 0; i < mLinks.size(); i++)
        {
            Link al = (Link) mLinks.get(i);
            // Links with kUnassignedStatus, or any other value, are counted in none of the three
            // totals.
            switch (al.GetStatus())
            {
            case Link.kAddedStatus:
                ++mAddedLinkCount;
                break;
            case Link.kRemovedStatus:
                ++mRemovedLinkCount;
                break;
            case Link.kNormalStatus:
                ++mNormalLinkCount;
                break;
		    default:
		        break;
            }
        }
    }

    /**
     * Makes the verification in links tree provided and assignes the appropriate values for link count fields.<br>
     */

    private void ComputeNoFollowLinks()
    {
        mNoFollowLinksCount = 0;
        if (mLinks == null)
        {
            return;
        }

        for (int i = 0; i < mLinks.size(); i++)
        {
            Link l = (Link) mLinks.get(i);
            if (l.GetNoFollow())
            {
                ++mNoFollowLinksCount;
            }
        }
    }

    public int GetFollowLinksForPrintable()
    {
        if (mFollowLinksCount == -1)
        { //links for printable were not computed
            ComputeFollowLinksForPrintable();
        }
        return mFollowLinksCount;
    }

    private void ComputeFollowLinksForPrintable()
    {
        mFollowLinksCount = 0;
        if (mLinks == null)
        {
            return;
        }

        for (int i = 0; i < mLinks.size(); i++)
        {
            Link l = (Link) mLinks.get(i);
            // Counts added or normal links without noFollow. Removed and unassigned links are left
            // out.
            if ((    (l.GetStatus() == Link.kAddedStatus)
                  || (l.GetStatus() == Link.kNormalStatus)
                )
                 && (!l.GetNoFollow())
               )
            {
                ++mFollowLinksCount;
            }
        }
    }

    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      if ((obj == null) || (obj.getClass() != this.getClass())) {
        return false;
      }

      if (!(obj instanceof LinkArray)) {
        return false;
      }

      LinkArray otherLinksArray = (LinkArray) obj;

      // Both sides need a referrer domain and a referrer URL info with matching IDs. A null on
      // either side makes them unequal, even when both are null.
      if (mReferrerDomain != null && otherLinksArray.mReferrerDomain != null) {
        if (mReferrerDomain.GetID().intValue() != otherLinksArray.mReferrerDomain.GetID().intValue()) {
          return false;
        }
      } else if (mReferrerDomain == null || otherLinksArray.mReferrerDomain == null) {
        return false;
      }

      if (mReferrerURLInfo != null && otherLinksArray.mReferrerURLInfo != null) {
        if (mReferrerURLInfo.GetReferrerID().intValue() != otherLinksArray.mReferrerURLInfo.GetReferrerID().intValue())
        {
          return false;
        }
      } else if (mReferrerURLInfo == null || otherLinksArray.mReferrerURLInfo == null) {
        return false;
      }

      return true;
    }
    public int hashCode() {
      // Built from the domain text and the referrer info's own hash, not from the IDs that equals
      // compares.
      return  (mReferrerDomain == null ? 0 : mReferrerDomain.GetDomain().hashCode())
              + 31 * (mReferrerURLInfo == null ? 0 : mReferrerURLInfo.hashCode());
    }

    public int FullURLHashCode()
    {
	// With the domain hidden, every array hashes to 0, and the cache is neither read nor filled.
	if(!mShowDomain)
		return 0;
	if(mFullURLHash != -1) return mFullURLHash;
		mFullURLHash = (mReferrerDomain.GetDomain() + kSlash + mReferrerURLInfo.GetURLPath()).hashCode();
    	return mFullURLHash; 
    }

    public int GetAlexaRank() {
      return mAlexaRank;
    }
    
    public String GetDomain()
    {
        return mReferrerDomain.GetDomain();
    }

	public void SetDomain(boolean domain) {
		mShowDomain = domain;
	}
	
	public String GetDisplayString() {
		StringBuffer ret = new StringBuffer();
		if(!mShowDomain) {
			ret.append(mReferrerURLInfo.GetURLPath());
		} else {
			String path = mReferrerURLInfo.GetURLPath();
			// A leading slash is added so that domain and path are joined by exactly one slash.
			if(!path.startsWith(kSlash))
				path = kSlash + path;
			
			ret.append("http://" + mReferrerDomain.GetDomain() + path);
		}
		
		// remove slash from end of URL
		if(ret.length() > 0 && ret.charAt(ret.length() - 1) == '/' && mReferrerURLInfo.GetHashSlash() == false)
			return ret.substring(0, ret.length() - 1);
		else
			return ret.toString();
	}


    /**
     * @return Returns the mReferrerURLInfo.
     */
    public ReferrerURLInfo GetReferrerURLInfo()
    {
        return mReferrerURLInfo;
    }

    public void SetForegroundColor(Color inColor)
    {
        mReferrerURLInfo.SetForegroundColor(inColor);        
    }
    
    public Color GetForegroundColor()
    {
       return mReferrerURLInfo.GetForegroundColor();
    }
    
    public byte GetPreviousRank()
    {
    	return mReferrerURLInfo.GetPreviousRank();
    }
    
    public int GetDateOfPreviousRank()
    {
    	return mReferrerURLInfo.GetLastRankChangeDate();
    }
    
    static public void TryAddLinkArray(ArrayList arrayOfLinks, LinkArray newArray, boolean append, boolean resetLinksCount)
    {
      // Matches through equals, so by domain ID and referrer ID. The old array absorbs the new
      // links, and newArray itself is not stored.
      if (arrayOfLinks.contains(newArray)) {
        LinkArray oldlink = (LinkArray) arrayOfLinks.get(arrayOfLinks.indexOf(newArray));
        // Counts are reset when links were added, or whenever the caller asks for it.
        if (oldlink.Append(newArray, append) || resetLinksCount) {
          oldlink.ResetLinksCount();
        }
      } else {
        arrayOfLinks.add(newArray);
      }
    }

    static public void TryAddLinkArray(Hashtable arrayOfLinks, LinkArray newArray, boolean append, boolean resetLinksCount)
    {
      // Keyed by hashCode alone. Two arrays with the same hash share one entry, and the later one
      // is merged through Append.
      Integer newArrayHashCode = new Integer(newArray.hashCode());
      LinkArray oldArray = (LinkArray) arrayOfLinks.get(newArrayHashCode);
      if (oldArray != null) {
        if (oldArray.Append(newArray, append) || resetLinksCount) {
          oldArray.ResetLinksCount();
        }
      } else {
        arrayOfLinks.put(newArrayHashCode, newArray);
      }
    }
}
