/*
 * Groups the links that share one anchor text, holding one LinkTextURL entry per referrer with
 * that entry's links. AddLinkTextURL and UpdateLinkTextURL keep a running link total as entries
 * and links arrive. GetLinkingDomains counts distinct referrer domains once and caches the result.
 * Equality and hashing depend on the text alone, so the object can serve as a key or tree node for
 * its anchor text.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.util.IntHashSet;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * LinkTextArray is a wrapper class for anchor text information
 * 
 *
 */
public class LinkTextArray implements Serializable, IRenderTreeNode
{
	public static final long serialVersionUID = 1111111;
	
	private String mText;
	/**
	 * Holds LinkTextURL entries; UpdateLinkTextURL keeps at most one per referrer ID, because
	 * LinkTextURL equality compares referrer IDs only.
	 */
	private ArrayList mLinks;
	/**
	 * A running count that is updated as entries and links are added, not recomputed;
	 * SetTotalLinksCount can overwrite it at any time.
	 */
	private int mTotal;	
	private Color mColor;
	/**
	 * -1 means not yet computed; GetLinkingDomains fills it in on first use and returns that value
	 * from then on.
	 */
	private int mLinkingDomains;
	private boolean mAlwaysShow;
		
	public LinkTextArray(
			String text)
	{
		mTotal = 0;
			
		mLinkingDomains = -1;
		mAlwaysShow = false;
				
		mText = text;
		mLinks = new ArrayList();
	}
	
	/**
	 * add a LinkTextURL
	 *  
	 */
	public void AddLinkTextURL(LinkTextURL ltu)
	{
		mLinks.add(ltu);
		// Counts the links the entry already holds when it is added; links later put into that
		// entry directly through its own AddLink are not counted here.
		mTotal += ltu.GetLinks().size();
	}
	
	/**
	 * add a link to the arraylist
	 * time complexity: O(n)
	 */
	public void UpdateLinkTextURL(LinkTextURL linkTextURL, Link link)
	{
		LinkTextURL linkTextURL2;
		
		// indexOf matches by referrer ID, so a fresh LinkTextURL for a known referrer finds the
		// stored entry, and the fresh object is dropped.
		int pos = mLinks.indexOf(linkTextURL);
		if (pos == -1)
		{
			// A fresh entry normally has no links, so this adds 0 to mTotal and the AddLink step
			// below counts the first link: 0 + 1 = 1.
			AddLinkTextURL(linkTextURL);
			linkTextURL2 = linkTextURL;
		}
		else
		{
			linkTextURL2 = (LinkTextURL)mLinks.get(pos);
		}
		
		// AddLink returns false when an equal Link is already present, so mTotal grows only for
		// distinct links.
		if (linkTextURL2.AddLink(link))
		{
			mTotal++;
		}
	}
	
	public String GetText()
	{
		return mText;
	}
	
	public ArrayList GetLinkTextURLs()
	{
		return mLinks;
	}
	
	public LinkTextURL GetLinkTextURLAt(int i)
	{
		return (LinkTextURL)mLinks.get(i);
	}

	/**
	 * get the total links with the specific anchor text
	 */
	public int GetTotalLinks()
	{
		return mTotal;
	}
	
	/**
	 * Set the total number of links for this anchor text
	 * 
	 * @param total
	 */
	public void SetTotalLinksCount(int total)
	{
		mTotal = total;
	}

	public void SetLinkingDomains(int linkingDomains)
	{
		mLinkingDomains = linkingDomains;
	}
	
	public String toString()
	{
		return mText;
	}

	/**
	 * Uses only mText, matching equals, so two arrays with the same text are equal whatever links
	 * they hold.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mText == null) ? 0 : mText.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		LinkTextArray other = (LinkTextArray)obj;
		if(mText == null)
		{
			if(other.mText != null)
				return false;
		}
		else if(!mText.equals(other.mText))
			return false;
		return true;
	}
	
	/**
	 * return the Display String
	 */
	public String GetDisplayString()
	{
		return GetText();
	}

	/**
	 * return the foreground color
	 */
	public Color GetForegroundColor()
	{
		return mColor;
	}
	
	public void SetColor(Color color)
	{
		mColor = color;
	}

	public int GetLinkingDomains()
	{
		// Once set, the cached count is not reset when more entries are added later; only
		// SetLinkingDomains replaces it.
		if (mLinkingDomains != -1)
		{
			return mLinkingDomains;
		}
		
		if (mLinks == null)
		{
			mLinkingDomains = 0;
			return mLinkingDomains;
		}
		
		// Example: three entries whose referrer domains have IDs 7, 7 and 9 give a set of size 2.
		IntHashSet domains = new IntHashSet();

		for (int i = 0; i < mLinks.size(); i++)
		{
			LinkTextURL linkTextURL = (LinkTextURL) mLinks.get(i);
			domains.add(linkTextURL.GetReferrerDomain().GetID());
		}		

		mLinkingDomains = domains.size();
		
		return mLinkingDomains;
	}
	
	public void SetAlwaysShow(boolean ashow)
	{
		mAlwaysShow = ashow;
	}
	
	public boolean AlwaysShow()
	{
		return mAlwaysShow;
	}
}
