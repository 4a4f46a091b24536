/*
 * Holds one domain row as produced from a query result: name, current rank, previous rank and the
 * day number it was recorded, a second rank, an address string and an age in days. It implements
 * IRankChange so the section's filter can compare current and previous rank. In the numeric
 * fields, -1 marks a value that could not be parsed.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.linkmanager.util.IRankChange;

public class DomainData implements IRankChange
{
    private String mDomain;
    
    private byte mRank;
    
    private byte mPrevRank;
    
    private int mPrevRankDate;
    
    private int mAlexaRank;
    
    private String mIPAddress;
    
    private int mDomainAge;

    public DomainData(String domain, byte rank, byte prevRank, int prevRankDate, 
                      int alexaRank, String IPAddress, int domainAge)
    {
        mDomain = domain;
        mRank = rank;
        mPrevRank = prevRank;
        mPrevRankDate = prevRankDate;
        mAlexaRank = alexaRank;
        mIPAddress = IPAddress;
        mDomainAge = domainAge;
    }

    public int GetDateOfPreviousRank()
    {
        return mPrevRankDate;
    }

    public byte GetPreviousRank()
    {
        return mPrevRank;
    }

    public byte GetRank()
    {
        return mRank;
    }

    public String GetDomain()
    {
        return mDomain;
    }

    public int GetAlexaRank()
    {
        return mAlexaRank;
    }

    public String GetIPAddress()
    {
        return mIPAddress;
    }

    public int GetDomainAge()
    {
        return mDomainAge;
    }
}
