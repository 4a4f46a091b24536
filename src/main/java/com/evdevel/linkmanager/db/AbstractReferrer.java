/*
 * Wraps one referrer's domain record and URL record, and answers rank, date, IP and ID queries by
 * passing them on to those two objects. At construction it builds a DomainParser from the URL's
 * protocol and path plus the domain name, and construction can fail with MalformedURLException. It
 * also holds a UI index and a foreground colour for display; callers set these.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.util.DomainParser;

import java.awt.Color;
import java.net.MalformedURLException;

public class AbstractReferrer implements IRankChange
{
	public AbstractReferrer(ReferrerDomain referrerDomain, ReferrerURLInfo referrerURLInfo) 
										throws MalformedURLException
	{
		mDomain = referrerDomain;
		mReferrerURLInfo = referrerURLInfo;
		// The parser is built once from the values the records hold at this moment. Later changes
		// to the URL record's protocol or path do not reach toString or GetURLInfo.
		mURLInfo = new DomainParser(mReferrerURLInfo.GetProtocol(), 
								mReferrerURLInfo.GetURLPath(), referrerDomain.GetDomain());
	}

	public String toString()
	{
		return mURLInfo.toString();
	}
	
	public byte GetRank()
	{
		return mReferrerURLInfo.GetRank();
	}
	
	public byte GetPreviousRank()
	{
		return mReferrerURLInfo.GetPreviousRank();
	}
	
	public int GetDateOfPreviousRank()
	{
		return mReferrerURLInfo.GetLastRankChangeDate();
	}
	
	public String GetIP()
	{
		return mDomain.GetIP();
	}
	
	public ReferrerURLInfo GetReferrerURLInfo()
	{
		return mReferrerURLInfo;
	}
	
	public ReferrerDomain GetDomain()
	{
		return mDomain;
	}
	
	public int GetLastUpdateDate()
	{
		return mReferrerURLInfo.GetLastUpdateDate();
	}
	
	public int GetAddedDate()
	{
		return mReferrerURLInfo.GetDateAdded();
	}
	
	public DomainParser GetURLInfo()
	{
		return mURLInfo;
	}
	
	/**
	 * Returns the gathered-referrer ID, which is a different ID from the one GetReferrerID
	 * returns.
	 */
	public Integer GetID()
	{
		return mReferrerURLInfo.GetGatheredReferrerID();
	}
	
	public Integer GetReferrerID()
	{
		return mReferrerURLInfo.GetReferrerID();
	}
	
	/**
	 * @return the mUIIndex
	 */
	public int GetUIIndex() 
	{
		return mUIIndex;
	}
	
	/**
	 * @param index the mUIIndex to set
	 */
	public void SetUIIndex(int index) 
	{
		this.mUIIndex = index;
	}
	
	public void SetForeColor(Color foreColor)
	
	{
		mColor = foreColor;
	}
	
	public Color GetForegroundColor()
	{
		return mColor;
	}
	
	
	
	/**
	 * These fields are protected so subclasses can reach the records directly. mColor stays null
	 * until SetForeColor is called.
	 */
	protected ReferrerURLInfo mReferrerURLInfo;
	protected ReferrerDomain mDomain;
	private DomainParser mURLInfo;
	private int mUIIndex;
	private Color mColor;
}
