package com.evdevel.linkmanager.db;

import com.evdevel.util.IntHashTable;

import java.io.Serializable;

/**
 *
 * <p>
 * Title: Link
 * </p>
 * <p>
 * Description: Describes a Link entity for a page. It keeps trace of the link title, noFollow option, the status of the
 * link (if it had been added, normal, removed) and the position (index) of the link in the referrer page link tree
 * </p>
 *
 */
public class Link implements Serializable
{

    public static final long serialVersionUID = 1111111;

    /**
     * Holds text, noFollow and image. Instances are shared through the static pool, so links with
     * identical values hold one object.
     */
    static class LinkValues implements Serializable {

        private String text;
        private boolean noFollow;
        private boolean image;

        public LinkValues(String text, boolean noFollow, boolean image) {
            this.text = text;
            this.noFollow = noFollow;
            this.image = image;
        }

        public String getText() {
            return text;
        }

        public boolean getNoFollow() {
            return noFollow;
        }

        public boolean getImage() {
            return image;
        }
    }

    private LinkValues mValues;

    private byte mStatus;
    private int mLinkIndex;

    private int mTargetURLID;
    private int mTargetDomainID;
    private int mOutBound;

    public static final byte kAddedStatus = 0;
    public static final byte kRemovedStatus = 1;
    public static final byte kNormalStatus = 2;
    public static final byte kUnassignedStatus = 3;

    /**
     * Keyed by ComputeLinkValueHashCode rather than by the values themselves. It is static, shared
     * by all links, and grows until ResetPool is called.
     */
    private static IntHashTable mLinkValuesPool = new IntHashTable();

    /**
     * Constructor for Link
     *
     * @param linkText
     *            String
     * @param noFollow
     *            boolean
     * @param linkStatus
     *            byte
     * @param linkIndex
     *            int The index if this link
     */
    public Link(String linkText, boolean noFollow, byte linkStatus, boolean image, int linkIndex)
    {
    	this(linkText, noFollow, linkStatus, image, linkIndex, 0, 0);
    }
    
    public Link(String linkText, boolean noFollow, byte linkStatus, boolean image, int linkIndex, int TargetURLID, int TargetDomainID)
    {
        
    	// Takes an existing pooled instance when one with the same values is stored under the same
    	// hash, instead of allocating a new one.
    	mValues = GetLinkValues(linkText, noFollow, image);
        mStatus = linkStatus;
        mLinkIndex = linkIndex;
        mTargetURLID = TargetURLID;
        mTargetDomainID = TargetDomainID;
    }

    /**
     * Constructor for a Link having the link type as unassigned and target IDs -1
     *
     * @param linkTitle
     *            String
     */
    public Link(String linkTitle, int linkIndex)
    {
        this(linkTitle, false, kUnassignedStatus, false, linkIndex, -1, -1);
    }

    /**
     * Constructor for default Link object, with the added status
     *
     */
    public Link()
    {
        // mValues stays null here. The text, noFollow and image getters need a link built by
        // another constructor.
        mStatus = kAddedStatus;
    }

    public int GetTargetURLID()
    {
    	return mTargetURLID;
    }

    public int GetTargetDomainID() {
    	return mTargetDomainID;
    }
    
    /**
     * Gets the link title (text)
     *
     * @return The link title assigned for current link object, String
     */
    public String GetLinkText()
    {
        return mValues.getText();
    }

    /**
     * Returns the noFollow option for current Link object
     *
     * @return a boolean value representing the noFollow option for the current Link object
     */
    public boolean GetNoFollow()
    {
        return mValues.getNoFollow();
    }

    /**
     * Returns the link status assigned for current Link object. It can be added, removed or normal
     *
     * @return the link status assigned for current Link object
     */
    public int GetStatus()
    {
        return mStatus;
    }

    public boolean IsImageLink()
    {
        return mValues.getImage();
    }
        
    int GetLinkTextHashCode()
    {
        return GetLinkTextHashCode(mValues.getText());
    }
    
    /**
     * Hashes the lower-cased text, so texts that differ only in case hash alike. Null text hashes
     * to 0.
     */
    private static int GetLinkTextHashCode(String text)
    {
        return text == null ? 0 : text.toLowerCase().hashCode();
    }

    /**
     * Sets the link status
     *
     * @param linkStatus
     *            int
     */
    public void SetStatus(byte linkStatus)
    {
        mStatus = linkStatus;
    }

    /**
     * Returns the index on the position of the link in the page in which it is placed
     *
     * @return The link position, int
     */

    public int GetLinkIndexInPage()
    {
        return mLinkIndex;
    }

    /**
     *
     * @see java.lang.Object#equals(java.lang.Object)
     *
     *      Two links are the same if some of their attributes are equal. This is used when for example this link is searched in an
     *      array and this method reports if this primitive exactly matches a link or not (probably different object).
     *
     * @param obj
     *            an object to compare to
     * @return true if both objects store the same values for the above attributes, false if they are not, or the obj parameter is
     *         null
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if ((obj == null) || (obj.getClass() != this.getClass()))
        {
            return false;
        }

        Link anotherLink = (Link) obj;

        // Text is compared through its lower-cased hash, so link texts differing only in case
        // count as equal.
        return ((mLinkIndex == anotherLink.mLinkIndex)
                && (mValues.getImage() == anotherLink.mValues.getImage())
                && (mValues.getNoFollow() == anotherLink.mValues.getNoFollow())
                && (mStatus == anotherLink.mStatus) 
                && (GetLinkTextHashCode() == anotherLink.GetLinkTextHashCode()) 
                && (mTargetDomainID == anotherLink.mTargetDomainID) 
                && (mTargetURLID == anotherLink.mTargetURLID));
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        int result = 7;
        // Booleans map to 1 or 2. The fields are the same ones equals compares, so equal links
        // hash alike.
        result = 31 * result + (mValues.getImage() ? 1 : 2);
        result = 31 * result + (mValues.getNoFollow() ? 1 : 2);
        result = 31 * result + mLinkIndex;
        result = 31 * result + mStatus;
        result = 31 * result + GetLinkTextHashCode();
        result = 31 * result + mTargetURLID;
        result = 31 * result + mTargetDomainID;
        
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(mValues.getText()).append(";");
        sb.append(mValues.getNoFollow()).append(";");
        sb.append(mStatus).append(";");
        sb.append(mValues.getImage()).append(";");
        sb.append(mLinkIndex).append(";");
        sb.append(mTargetURLID).append(";");
        sb.append(mTargetDomainID).append(";");
        return sb.toString();
    }
    
    public int GetOutbound()
    {
    	return mOutBound;
    }
    
    
    /**
     * A new instance is created and stored only on the first request for a given hash. Later
     * requests with the same values return the stored one.
     */
    static private LinkValues GetLinkValues(String text, boolean noFollow, boolean image)
    {
        LinkValues linkValues = null;
        int htHash = ComputeLinkValueHashCode(text, noFollow, image);
        Object element = mLinkValuesPool.get(htHash);
        if (element == null) { // if an element is not been found with that hash
        	linkValues = new LinkValues(text, noFollow, image);
            mLinkValuesPool.put(htHash, linkValues); // add it to the hashtable
        } else {
        	linkValues = (LinkValues) element;
        	if (linkValues.getNoFollow() != noFollow || linkValues.getImage() != image
        	        || (text == null ? linkValues.getText() != null : !text.equals(linkValues.getText()))) {
        	    linkValues = new LinkValues(text, noFollow, image); // values differ, not pooled
        	}
        }
        return linkValues;
    }

    /**
     * Links already built keep their LinkValues. Only later constructions start from an empty
     * pool.
     */
    public static void ResetPool()
    {
        mLinkValuesPool.clear();
    }
    
    /**
     * Example: image true, noFollow false, null text gives 31*7+1 = 218, then 31*218+2 = 6760,
     * then 31*6760+0 = 209560.
     */
    private static int ComputeLinkValueHashCode(String text, boolean noFollow, boolean image)
    {
        int result = 7;
        result = 31 * result + (image ? 1 : 2);
        result = 31 * result + (noFollow ? 1 : 2);
        result = 31 * result + GetLinkTextHashCode(text);
        return result;
    }


}
