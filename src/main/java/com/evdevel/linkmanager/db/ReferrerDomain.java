/*
 * Holds one referring domain's id, name, IP, status, category and rank data. Google and Alexa
 * ranks live in a RankInfo. The previous Google rank and its date are kept beside them so rank
 * changes can be reported. Compete figures stay at -1 until set.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.util.IRankChange;

import java.awt.Color;

public class ReferrerDomain implements IRankChange {
	
	private String mDomain;
	private Integer mID;
	private Byte mPrevRank;
	private int mDatePrevRank;
	private RankInfo mRankInfo;
	private Integer mStatus;
	private String mIP;
	private Integer mCategoryID;
	private long mCompeteRank = -1;
	private long mCompeteVisits = -1;
	private long mCompeteUniqueVisitors = -1;

	/**
	 * Status codes: 0 is active and 1 is ignored. GetStatus returns them as plain ints.
	 */
	public static Integer kActiveStatus = Integer.valueOf(0);
	public static Integer kIgnoredStatus = Integer.valueOf(1);
		
	private Color mForeColor;
	
	/**
	 * This shorter constructor sets the category id to -1, the same value as
	 * ReferrerCategory.kDefaultCategoryID.
	 */
	public ReferrerDomain(double ranking, String domain, Integer id, byte googleRank, byte prevRank, 
			int datePrevRank, int alexaRank, int status, String IP){
		this(domain, id, googleRank, prevRank, datePrevRank, alexaRank, status, IP, -1, ranking);
	}
	
	public ReferrerDomain(String domain, Integer id, byte googleRank, byte prevRank, 
			int datePrevRank, int alexaRank, int status, String IP, int categoryID, double ranking){
		// Domain and id are required because hashCode and equals dereference them.
		if(domain == null || id == null)
			throw new IllegalArgumentException("Null parameters not allowed");
		mForeColor = Color.BLACK;
		mDomain = domain;
		mID = id;
		mPrevRank = Byte.valueOf(prevRank);
		mDatePrevRank = datePrevRank;
		mStatus = Integer.valueOf(status);
		mIP = IP;
		// The int is autoboxed here, so GetCategoryID never returns null unless SetCategoryID is
		// later given null.
		mCategoryID = categoryID;
		mRankInfo = new RankInfo(googleRank, alexaRank, ranking);
	}
		
	public String GetDomain(){
		return mDomain;
	}
	
	public Integer GetID(){
		return mID;
	}
	
	public byte GetRank(){
		return mRankInfo.GetGooglePageRank();
	}
	
	public byte GetPreviousRank(){
		return mPrevRank.byteValue();
	}
	
	public int GetDateOfPreviousRank(){
		return mDatePrevRank;
	}
	
	public int GetStatus(){
		return mStatus.intValue();
	}
	
	public String GetIP(){
		return mIP;
	}
	
	/**
	 * Hashes by domain name.
	 */
	public int hashCode(){
		return mDomain.hashCode();
	}
	
	/**
	 * Equality compares only numeric ids, not domain names.
	 */
	public boolean equals(Object obj){
		if(obj == null || !(obj instanceof ReferrerDomain))
			return false;
		return ((ReferrerDomain)obj).mID.intValue() == mID.intValue();
	}

	public void SetRank(byte rank) {
		mRankInfo.SetGooglePageRank(rank);
		
	}
	
	public RankInfo GetRankInfo() {
		return mRankInfo;
	}

	public void SetStatus(int status) {
		mStatus = Integer.valueOf(status);
		
	}
	
	public String toString()
	{
		return mDomain;
	}

	public void SetCategoryID(Integer categID) {
		mCategoryID = categID;
		
	}
	
	public Integer GetCategoryID() {
		return mCategoryID;
	}
	
	public Color GetForegroundColor(){
		return mForeColor;
	}
	
	public void SetForegroundColor(Color color){
		mForeColor = color;
	}

	public long GetCompeteRank() {
		return mCompeteRank;
	}

	public void SetCompeteRank(long competeRank) {
		mCompeteRank = competeRank;
	}

	public long GetCompeteVisits() {
		return mCompeteVisits;
	}

	public void SetCompeteVisits(long competeVisits) {
		mCompeteVisits = competeVisits;
	}

	public long GetCompeteUniqueVisitors() {
		return mCompeteUniqueVisitors;
	}
	
	public void SetCompeteUniqueVisitors(long competeUniqueVisitors) {
		mCompeteUniqueVisitors = competeUniqueVisitors;
	}
}
