/*
 * Extends ReferrerURLInfo with a set of tag IDs and three Compete figures (rank, visits, unique
 * visitors), held in fields behind getter and setter pairs that do no checks.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.util.IntHashSet;

public class ManuallyAddedReferrerURLInfo extends ReferrerURLInfo
{
    /**
     * Null until SetTagIDs is called. The setter keeps the caller's set object itself, so later
     * changes to that set show through GetTagIDs.
     */
    private IntHashSet mTagIDs;
    /**
     * The three Compete figures read 0 until they are set.
     */
    private long mCompeteRank;
	private long mCompeteVisits;
	private long mCompeteUniqueVisitors;

	/**
	 * This is the base URL.
	 * 
	 * @param URLName
	 */
	public ManuallyAddedReferrerURLInfo(String URLName) {
		super(URLName);
	}


    
	public long GetCompeteRank() {
		return mCompeteRank;
	}

    
    public void SetCompeteRank( long rank ) {
        mCompeteRank = rank;
    }

        
    public long GetCompeteVisits() {
		return mCompeteVisits;
	}

    
    public void SetCompeteVisits( long visits ) {
        mCompeteVisits = visits;
    }

     
    public long GetCompeteUniqueVisitors() {
		return mCompeteUniqueVisitors;
	}
    
    
    public void SetCompeteUniqueVisitors( long uniqueVisitors ) {
        mCompeteUniqueVisitors = uniqueVisitors;
    }

    
    public void SetTagIDs( IntHashSet tagIDs ) {
        mTagIDs = tagIDs;
    }


    public IntHashSet GetTagIDs() {
        return mTagIDs;
    }
    
}
