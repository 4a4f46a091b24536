package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.util.ByteHashTable;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.IntegerBoxer;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Holds one referring URL with its protocol, current and previous rank, dates and page metadata.
 * The URL path, meta description, meta keywords and title are shared through a static
 * reference-counted string cache.
 */
public class ReferrerURLInfo implements IRankChange
{
	public static final String	kDefaultProtocol = "http";
	public static final byte	kDefaultProtocolCode = 1;

    /**
     * Holds for each protocol name its correspondent unique identifier
    */
    private static final Hashtable kProtocolsNameToCode  = new Hashtable();

    /**
     * Holds for each protocol's unique identifier its correspondent name
    */
	private static final ByteHashTable kProtocolsCodeToName = new ByteHashTable();

	private final String	mURLPath;
	private String			mProtocol;
	private byte			mProtocolCode;
	/**
	 * Rank and previous rank start at -1, the same value the shorter constructors pass in.
	 */
	private Byte			mRank					= (byte)-1;
	private Byte			mPrevRank				= (byte)-1;
	private double     		mMozRank 				= -1;

	private Integer			mGatheredReferrerID		= null;
	private Integer			mReferrerID				= null;
	private Integer			mDomainID				= null;
	private Color			mRankColor;
	private Color			mForeColor				= Color.BLACK;
	private Integer			mLastRankChangeDate		= null;
	private Integer			mLastUpdateDate			= null;
	private Integer			mCategoryID				= null;

	private int 			mDateAdded				= -1;
	private int 			mStatus					= -1;

	private String 			mMetaDescr;
	private String 			mMetaKwds;
	private String 			mTitle;

	private int				mOutboundLinks;

	/**
	 * true, if the url is with / at the end;
	 */
	private boolean			mHashSlash;

    static
    {
        kProtocolsNameToCode.put("http", (byte)1);
        kProtocolsNameToCode.put("https", (byte)2);

        kProtocolsCodeToName.put((byte)1, "http");
        kProtocolsCodeToName.put((byte)2, "https");
    }

	/**
	 * One cache entry: the shared text and the count of holders. The count starts at 1 because
	 * whoever creates the entry is its first holder, and the entry counts as unreferenced once the
	 * count reaches 0 or less.
	 */
	private static class CachedString
	{
		private String text;
		private int refCount;


		public CachedString(String s)
		{
			text = s;
			refCount = 1;
		}

		public void retain()
		{
			refCount++;
		}

		public void release()
		{
			refCount--;
		}

		public boolean isReferenced()
		{
			return refCount > 0;
		}

		public String getText()
		{
			return text;
		}
	}

    // keep one string instance for each string
    private static final IntHashTable mStringCache = new IntHashTable();

    /**
     * Uses the "http" protocol and -1 for ranks, dates, status and MozRank, with no metadata.
     */
    public ReferrerURLInfo(String URL)
    {
		this(URL, kDefaultProtocol, (byte)-1, (byte)-1, -1, -1, -1, null, null, false,
			-1);
    }

    public ReferrerURLInfo(String URL, String protocolCode)
    {
        this(URL, protocolCode, (byte)-1,(byte)-1, -1, -1, -1, null, null, false,
			-1);
    }
    /**
     * The URL is normalized by WebUtils.GetConnectURL before it is cached, so the stored path and
     * the cache entry both hold the normalized text. datePrevRank is boxed as given: -1 is kept as
     * a boxed -1, and GetLastRankChangeDate returns -1 either way.
     */
    public ReferrerURLInfo(String URL, String protocolCode, byte rank, byte prevRank,
					int datePrevRank, int dateAdded, int status, String metaDescr,
					String metaKwds, boolean hashSlash, double mozRank)
    {
		URL = WebUtils.GetConnectURL(URL);

		mURLPath = GetCachedString(URL);
		mRank = rank;
		mPrevRank = prevRank;

		mLastRankChangeDate = IntegerBoxer.box(datePrevRank);
		mDateAdded = dateAdded;
		mStatus = status;
		mMetaDescr = GetCachedString(metaDescr);
		mMetaKwds = GetCachedString(metaKwds);

		mMozRank = mozRank;

		// Runs last and sets both mProtocol and mProtocolCode; a null or unknown name falls back
		// to "http" with code 1.
		SetProtocolName(protocolCode);
    }

    /**
     * An unknown protocol code falls back to "http" with code 1. All fields other than the path,
     * protocol and rank keep their declared defaults.
     */
    public ReferrerURLInfo(String URL, byte protocolCode, byte rank)
    {
		URL = WebUtils.GetConnectURL(URL);

		mURLPath = GetCachedString(URL);

        Integer objProtocolCode = Integer.valueOf(protocolCode);

        if(kProtocolsCodeToName.containsKey(objProtocolCode))
        {
            mProtocol = (String)kProtocolsCodeToName.get(
														objProtocolCode);
            mProtocolCode = protocolCode;
        }
        else
        {
            mProtocol = kDefaultProtocol;
            mProtocolCode = kDefaultProtocolCode;
        }

		mRank = rank;
    }

    public String GetProtocol()
    {
        return mProtocol;
    }

    public byte GetProtocolCode()
    {
        return mProtocolCode;
    }

    public byte GetRank()
    {
        return mRank;
    }

    /**
     * The name must match a key exactly, so the comparison is case-sensitive: "HTTPS" falls back
     * to "http".
     */
    protected void SetProtocolName(String protocolCode)
    {
        if(protocolCode == null || !kProtocolsNameToCode.containsKey(
														protocolCode))
        {
            mProtocol = kDefaultProtocol;
            mProtocolCode = ((Byte)kProtocolsNameToCode.get(
														kDefaultProtocol)).byteValue();
        }
        else
        {
            mProtocol = protocolCode;
            mProtocolCode = ((Byte)kProtocolsNameToCode.get(
														protocolCode)).byteValue();
        }
    }

    /**
     * Assigns the ID of the gathered referrer that matched with this MatchedReferrer
     * */
    public void SetGatheredReferrerID(Integer gatheredReferrerID)
    {
        mGatheredReferrerID = gatheredReferrerID;
    }

    /**
     * Retrieves the ID of the gathered referrer that matched with this MatchedReferrer
     * */
    public Integer GetGatheredReferrerID()
    {
        return mGatheredReferrerID;
    }

    /**
     * Assigns the ID of the referrer that matched with this MatchedReferrer
     * */
    public void SetReferrerID(Integer referrerID)
    {
        mReferrerID = referrerID;
    }

    /**
     * Retrieves the ID of the referrer that matched with this MatchedReferrer
     * */
    public Integer GetReferrerID()
    {
        return mReferrerID;
    }

    /**
     * Assigns the ID of the domain that the referring url belongs to
     */
    public void SetDomainID(Integer domainID)
    {
        mDomainID = domainID;
    }

    /**
     * Retrieves the ID of the domain that the referring url belongs to
     *
     * @return mDomainID The domainID from this object
     */
    public Integer GetDomainID()
    {
        return mDomainID;
    }

    /**
     * Assigns the ID of the Category that the referring url belongs to
     */
    public void SetCategoryID(Integer catID)
    {
        mCategoryID = catID;
    }

    /**
     * Retrieves the ID of the Category that the referring url belongs to
     *
     * @return mCategoryID
     */
    public Integer GetCategoryID()
    {
        return mCategoryID;
    }

    public String GetURLPath()
    {
        return mURLPath;
    }

    /**
     *  Determines if the two objects have the same referrer ID or, lacking one, the same URL path
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        ReferrerURLInfo urlInfo = (ReferrerURLInfo) obj;

		// IDs are compared only when both objects have one. Otherwise the URL path alone decides,
		// and the protocol is not compared.
		if(mReferrerID != null && urlInfo.mReferrerID != null)
			return mReferrerID.intValue() == urlInfo.mReferrerID.intValue();
		else
		{
			return GetURLPath().equals(urlInfo.GetURLPath());
		}
    }

    public int hashCode()
    {
        int hash = 7;
        // Equality may rest on the referrer ID or on the URL path alone, so neither field can
        // take part in the hash without splitting objects that compare equal.
        return hash;
    }

    public String toString()
    {
        return mURLPath;
    }

    public void SetForegroundColor(Color color)
    {
		mForeColor = color;
    }

    public void SetRankColor(Color color)
    {
		mRankColor = color;
    }

    public Color GetForegroundColor()
    {
		return mForeColor;
    }

    public Color GetRankColor()
    {
		return mRankColor;
    }

    public byte GetPreviousRank()
    {
		return mPrevRank;
    }

    public int GetLastRankChangeDate()
    {
		return (mLastRankChangeDate != null)
				? mLastRankChangeDate.intValue()
				: -1;
    }

    /**
     * Current rank minus previous rank, wrapped to a byte. For example, rank 5 with previous rank
     * 3 gives 2. With both at the default -1 the result is 0, and 100 - (-100) = 200 wraps to -56.
     */
    public byte GetRankChange()
    {
		return (byte)(mRank.byteValue() - mPrevRank.byteValue());
    }

	public void SetPrevRank(byte prevRank)
	{
		mPrevRank = prevRank;
	}

	public void SetRank(byte rank)
	{
		mRank = rank;
	}

    /**
     * -1 means "no date" and is stored as null. GetLastRankChangeDate maps null back to -1.
     */
    public void SetDatePrevRank(int prevRankDate)
    {
		if (prevRankDate == -1) {
			mLastRankChangeDate = null;
		} else {
			mLastRankChangeDate = IntegerBoxer.box(prevRankDate);
		}
    }

	/**
	 * As with the rank change date, -1 is stored as null and read back as -1.
	 */
	public void SetLastUpdateDate(int date)
	{
		if(date == -1)
			mLastUpdateDate = null;
		else
			mLastUpdateDate = IntegerBoxer.box(date);
	}

	public int GetLastUpdateDate()
	{
		return (mLastUpdateDate != null)
					? mLastUpdateDate.intValue()
					: -1;
	}

    public int GetDateOfPreviousRank()
    {
		return GetLastRankChangeDate();
    }

	public int GetOutboundLinks()
	{
		return mOutboundLinks;
	}

	public void SetOutboundLinks(int outboundLinks)
	{
		mOutboundLinks = outboundLinks;
	}

	public String GetTitle()
	{
		return mTitle;
	}

	/**
	 * The old title's cache reference is released before the new one is taken, so each object
	 * holds at most one reference per field.
	 */
	public void SetTitle(String title)
	{
		RemoveReference(mTitle);
		mTitle = GetCachedString(title);
	}

	/**
	 * getter for mDateAdded
	 *
	 * @return mDateAdded
	 */
	public int GetDateAdded()
	{
		return mDateAdded;
	}

	public void SetDateAdded(int dateAdded)
	{
		mDateAdded = dateAdded;
	}

	/**
	 * getter for mStatus
	 *
	 * @return mStatus
	 */
	public int GetStatus()
	{
		return mStatus;
	}

	public void SetStatus(int status)
	{
		mStatus = status;
	}

	/**
	 * getter for mMetaDescr
	 *
	 * @return mMetaDescr
	 */
	public String GetMetaDescr()
	{
		return mMetaDescr;
	}

	public void SetMetaDescr(String metaDescr)
	{
		RemoveReference(mMetaDescr);
		mMetaDescr = GetCachedString(metaDescr);
	}

	/**
	 * getter for mMetaKwds
	 *
	 * @return mMetaKwds
	 */
	public String GetMetaKwds()
	{
		return mMetaKwds;
	}

	public void SetMetaKwds(String metaKwds)
	{
		RemoveReference(mMetaKwds);
		mMetaKwds = GetCachedString(metaKwds);
	}

	public void SetHashSlash(boolean hasSlash)
	{
		mHashSlash = hasSlash;
	}

	public boolean GetHashSlash()
	{
		return mHashSlash;
	}

	/**
	 * setter for mMozRank
	 *
	 * @param rank
	 */
	public void SetMozRank(double rank)
	{
		mMozRank = rank;
	}

	/**
	 * getter for mMozRank
	 *
	 * @return mMozRank
	 */
	public double GetMozRank()
	{
		return mMozRank;
	}

    /**
     * Returns the shared instance for s and counts one more reference to it. The first caller's
     * instance becomes the shared one. Entries are keyed by s.hashCode(). null is returned as null
     * and is not counted.
     */
    public static String GetCachedString(String s)
    {
        if (s == null)
            return null;

        // The cache is static and used by every instance, so each lookup and update happens under
        // its lock.
        synchronized(mStringCache)
        {
            CachedString element = (CachedString)mStringCache.get(s.hashCode());

            if(element == null)
            {
                element = new CachedString(s);
                mStringCache.put(s.hashCode(), element);

                return s;
            }

            if(!element.getText().equals(s))
                return s;

            element.retain();
            return element.getText();
        }
    }

    /**
     * Gives back this object's four cache references when it is collected, so entries whose count
     * drops to zero leave the cache.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();

        synchronized(mStringCache)
        {
            RemoveReference(mURLPath);
            RemoveReference(mMetaDescr);
            RemoveReference(mMetaKwds);
            RemoveReference(mTitle);
        }
    }

    /**
     * Drops one reference and removes the entry once its count reaches zero. null, or a string
     * with no entry, is ignored.
     */
    private static final void RemoveReference(String s)
    {
        if (s == null)
            return;

        synchronized(mStringCache)
        {
            CachedString element = (CachedString)mStringCache.get(s.hashCode());

            if(element != null && element.getText() == s)
            {
                element.release();

                if (!element.isReferenced())
                {
                    mStringCache.remove(s.hashCode());
                }
            }
        }
    }
}
