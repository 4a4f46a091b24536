package com.evdevel.linkmanager.db;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * this is a wrapper class encapsulating Link Text information
 *  
 *
 */
public class LinkTextURL implements Serializable
{
	public static final long serialVersionUID = 1111111;
	
	private ArrayList mLinks;
	private ReferrerURLInfo mReferrerURLInfo;
	private String mUIIndex;
	private ReferrerDomain mReferrerDomain;
	private String mReferrerTitle;
	private int mOutboundLinks;
	private Integer mReferrerID;	
	private Color mColor;
	private String mToString;
	
	public LinkTextURL(
			Integer referrerID,
			ReferrerURLInfo referrerURLInfo, 
			ReferrerDomain referrerDomainInfo,
			String title, int outboundLinks)
	{
		// The referrer ID alone decides equality and the hash code.
		mReferrerID = referrerID;
		mReferrerURLInfo = referrerURLInfo;
		mReferrerDomain = referrerDomainInfo;
		mReferrerTitle = title;
		mLinks = new ArrayList();
		mOutboundLinks = outboundLinks;
	}
	
	public Integer GetReferrerID()
	{
		return mReferrerID;
	}
	
	public ReferrerURLInfo GetReferrerURLInfo()
	{
		return mReferrerURLInfo;
	}

	/**
	 * add a link to the LinkTextURL object, only if it's already not present
	 * 
	 * time complexity: O(k)
	 * k is the number of links with the same anchorText.
	 * 
	 */
	public boolean AddLink(Link link)
	{
		// Duplicates are judged by Link.equals, using a linear scan.
		if (mLinks.contains(link))
		{
			return false;
		}
		
		mLinks.add(link);
		return true;
	}
	
	public ArrayList GetLinks()
	{
		return mLinks;
	}
	
	public Link GetLinkAt(int index)
	{
		return (Link)mLinks.get(index);
	}
	
	public void SetDetailsUIIndex(String str)
	{
		mUIIndex = str;
	}
	
	public String GetUIIndex()
	{
		return mUIIndex;
	}

	public ReferrerDomain GetReferrerDomain()
	{
		return mReferrerDomain;
	}

	/**
	 * equals method based solely on Referrer ID
	 * 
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
	
		LinkTextURL linkTextURL = (LinkTextURL) obj;
		// Both IDs are unboxed, so a null referrer ID fails here.
		return (int) mReferrerID == (int) linkTextURL.mReferrerID;
	}

	public int hashCode()
	{
		return mReferrerID.hashCode();
	}
	
	/**
	 * Cache the string on the first request
	 */
	public String toString()
	{
		// Built once and then cached, so later changes to the URL info or domain are not
		// reflected. With domain D and path "a/", the result is "D/a/", which becomes "D/a" unless
		// GetHashSlash is true.
		if (mToString == null)
		{
			/*
			 * first time calling the function to get the string
			 */
			String urlPath = mReferrerURLInfo.GetURLPath();

			// An empty path becomes "/", which leaves just D once the trailing slash is trimmed.
			if (!urlPath.startsWith("/"))
			{
				urlPath = '/' + urlPath;
			}

			mToString = mReferrerDomain.GetDomain() + urlPath;

			// remove slash from the end (if needed)
			if (mToString.endsWith("/") && !mReferrerURLInfo.GetHashSlash())
			{
				mToString = mToString.substring(0, mToString.length() - 1);
			}
		}
		
		return mToString;
	}
	
	/**
	 * return the title of the Referrer URL
	 * 
	 * @return
	 */
	public String GetTitle()
	{
		return mReferrerTitle;
	}

	/**
	 * return the total number of outbounds Links from the page
	 * 
	 * @return
	 */
	public int GetOutboundLinks()
	{
		return mOutboundLinks;
	}
	
	/**
	 * set the color of this URL
	 * 
	 * @param color
	 */
	public void SetForeColor(Color color)
	{
		mColor = color;
	}

	/**
	 * return the color of URL
	 */
	public Color GetColor()
	{
		return mColor;
	}
}
