/*
 * Models one target domain: its normalized name, display color, database ID, automatic-addition
 * option, list index and an optional filter that decides which page URLs of the domain count. Both
 * constructors pass the name through DomainFormatter.normalize, and so does SetDomain, so equals
 * and hashCode compare only that stored form. PageMatchesTargetsFilter applies the filter text
 * with the matching mode chosen by the kTarget constants, and the static helpers pick a default
 * automatic-addition option from the domain text.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.ui.util.DomainFormatter;

import java.awt.Color;
import java.io.Serializable;

public class TargetDomain implements Serializable
{
	public static final long serialVersionUID = 1111111L;

	private String 	mDomain;
	private Color 	mColor;
	private Integer 	mID;
	private byte 	mAutomaticAdditionOption = (byte)0;
	private Integer 	mIndex;
	private boolean mUseTargetsFilter = false;
	private int mTargetsFilterMatching = (byte)0;
	private String mTargetsFilter = null;

	public static final byte kAutomaticAddition_Global = 0;
	public static final byte kAutomaticAddition_DoNotUse = 1;
	public static final byte kAutomaticAddition_Use = 2;

	public static final int kTargetContains = 0;
	public static final int kTargetStartsWith = 1;
	public static final int kTargetEndsWith = 2;

	public TargetDomain(TargetDomain domain)
	{
		// Copies by passing each getter's value back through the main constructor, so the name is
		// normalized again and the same Color object is shared.
		this(domain.GetDomain(), domain.GetColor(), domain.GetID(), Byte.valueOf(domain.GetAutomaticAddition()), domain.GetIndex(),
				domain.GetUseTargetsFilter(), domain.GetTargetsFilterMatching(), domain.GetTargetsFilter());
	}

	/**
	 * Builds a Domain from the given field values
	 */
	public TargetDomain(String domain, Color color, Integer id, Byte includeInReports, Integer index,
			 			boolean useTargetsFilter, int targetsFilterType, String targetsFilter)
	{
		mDomain = DomainFormatter.normalize(domain);
		mColor = color;
		mID = id;
		// Unboxes the Byte, so includeInReports must not be null or this throws
		// NullPointerException.
		mAutomaticAdditionOption = includeInReports;
		mIndex = index;
		mUseTargetsFilter = useTargetsFilter;
		mTargetsFilterMatching = targetsFilterType;
		mTargetsFilter = targetsFilter;
	}

	public TargetDomain(String domain, int color, Integer id, Byte includeInReports, Integer index,
			boolean useTargetsFilter, int targetsFilterType, String targetsFilter)
	{
		mDomain = DomainFormatter.normalize(domain);
		// Reads the int as 0xRRGGBB with full opacity, ignoring any alpha bits; for example
		// 0xFF8000 gives orange.
		mColor = new Color(color, false);
		mID = id;
		mAutomaticAdditionOption = includeInReports;
		mIndex = index;
		mUseTargetsFilter = useTargetsFilter;
		mTargetsFilterMatching = targetsFilterType;
		mTargetsFilter = targetsFilter;
	}

	public Integer GetIndex()
	{
		// Falls back to the ID when no index is stored or it is -1; with index -1 and ID 12 this
		// returns 12.
		return ((mIndex == null || mIndex.intValue() == -1) ? mID : mIndex);
	}

	public void SetIndex(Integer index)
	{
		mIndex = index;
	}

	public Color GetColor()
	{
		return mColor;
	}

	public void SetColor(Color color)
	{
		// A null color is ignored and the previous color stays.
		if(color != null)
		{
			mColor = color;
		}
	}

	public String GetDomain()
	{
		return mDomain;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		return true;
		if ((obj == null) || (obj.getClass() != this.getClass()))
		return false;

		TargetDomain dom = (TargetDomain) obj;
		// Two domains with null names count as equal.
		return (mDomain == dom.mDomain ||
		(mDomain != null
		&& mDomain.equals(dom.mDomain)));
	}

	public int hashCode()
	{
		int hash = 7;
		// Only the name feeds the hash, matching equals.
		hash = 31 * hash + (null == mDomain ? 0 : mDomain.hashCode());
		return hash;
	}

	public String toString()
	{
		return DomainFormatter.format(mDomain);
	}

	public Integer GetID()
	{
		return mID;
	}

	public void SetID(Integer id)
	{
		mID = id;
	}

	public void SetDomain(String domain)
	{
		mDomain = DomainFormatter.normalize(domain);
	}

	public void SetAutomaticAddition(byte includeInReports)
	{
		mAutomaticAdditionOption = includeInReports;
	}

	public byte GetAutomaticAddition()
	{
		return mAutomaticAdditionOption;
	}

	public void SetUseTargetsFilter(boolean useTargetsFilter)
	{
		mUseTargetsFilter = useTargetsFilter;
	}

	public boolean GetUseTargetsFilter()
	{
		return mUseTargetsFilter;
	}

	public void SetTargetsFilterMatching(int targetsFilterType)
	{
		mTargetsFilterMatching = targetsFilterType;
	}

	public int GetTargetsFilterMatching()
	{
		return mTargetsFilterMatching;
	}

	public void SetTargetsFilter(String targetsFilter)
	{
		// The slash is added only if the mode is already starts-with when this runs, so set the
		// mode first; for example "blog" becomes "/blog". The constructors store the filter
		// unchanged.
		if(targetsFilter != null && mTargetsFilterMatching == kTargetStartsWith && !targetsFilter.startsWith("/"))
		{
			targetsFilter = "/" + targetsFilter;
		}
		mTargetsFilter = targetsFilter;
	}

	public String GetTargetsFilter()
	{
		return mTargetsFilter;
	}

	public static final boolean IsSocialNetwork(String mDomain)
	{
		// Lower-cases before the substring checks, so case does not matter; a null argument throws
		// NullPointerException.
		mDomain = mDomain.toLowerCase();

		return (mDomain.indexOf("youtube.") != -1 ||
				mDomain.indexOf("twitter.") != -1 ||
				mDomain.indexOf("facebook.") != -1 ||
				mDomain.indexOf("myspace.") != -1 ||
				mDomain.indexOf("digg.com") != -1 ||
				mDomain.indexOf("reddit.com") != -1 ||
				mDomain.indexOf("bebo.com") != -1 ||
				mDomain.indexOf("bebo.com") != -1 ||
				mDomain.indexOf("delicious.com") != -1 ||
				mDomain.indexOf("stumbleupon.com") != -1 ||
				mDomain.indexOf("stumbleupon.com") != -1||
				mDomain.indexOf("linkedin.com") != -1 ||
				mDomain.indexOf("twine.com") != -1 ||
				mDomain.indexOf("friendfeed.com") != -1 ||
				mDomain.indexOf("newsvine.com") != -1 ||
				mDomain.indexOf("mixx.com") != -1 ||
				mDomain.indexOf("propeller.com") != -1 ||
				mDomain.indexOf("xanga.com") != -1 ||
				mDomain.indexOf("twackle.com") != -1 ||
				mDomain.indexOf("technorati.com") != -1 ||
				mDomain.indexOf("blinklist.com") != -1 ||
				mDomain.indexOf("diigo.com") != -1 ||
				mDomain.indexOf("sphinn.com") != -1 ||
				mDomain.indexOf("yigg.") != -1);
	}

	public static final byte GetDefaultAutomaticAdditionFor(String domain)
	{
		// Social networks default to not being used; every other domain follows the global
		// setting.
		if(IsSocialNetwork(domain))
			return kAutomaticAddition_DoNotUse;
		else
			return kAutomaticAddition_Global;

	}

	public boolean PageMatchesTargetsFilter(String pageURL)
	{
		// An off, empty or null filter, or a null page URL, accepts every page.
		if(!mUseTargetsFilter || pageURL == null || mTargetsFilter == null || mTargetsFilter.length() == 0)
		{
			return true;
		}

		if(mTargetsFilterMatching == kTargetContains)
		{
			// Plain substring test, so filter "/blog" matches both "/blog/a" and "/x/blog".
			return (pageURL.indexOf(mTargetsFilter) != - 1);
		}
		else if(mTargetsFilterMatching == kTargetStartsWith)
		{
			return pageURL.startsWith(mTargetsFilter);
		}
		else if(mTargetsFilterMatching == kTargetEndsWith)
		{
			return pageURL.endsWith(mTargetsFilter);
		}

		// A mode other than the three constants matches nothing.
		return false;
	}
}
