/*
 * Wraps a referrer URL and its domain, adding a status-flags object and a quality ratio that
 * divides a rank by the page's outbound link count. Status flags come from a static pool keyed by
 * status code, so referrers with equal status share one instance.
 */
package com.evdevel.linkmanager.db;

import java.net.MalformedURLException;
import java.util.Hashtable;

public class Referrer extends AbstractReferrer {
	
	private StatusFlags mStatus;
	private static Hashtable mStatusPool = new Hashtable();
	
	public Referrer(ReferrerDomain domain, ReferrerURLInfo urlInfo) throws MalformedURLException {
		super (domain, urlInfo);
		mStatus = GetStatus(urlInfo.GetStatus());
	}
	
	public StatusFlags GetStatus() {
		return mStatus;
	}
		
	/**
	 * Type 1 divides the page rank and type 2 the domain's Alexa rank by outbound links; other
	 * types, negative inputs or NaN give -1. Example: rank 6 with 3 links gives 2.0.
	 */
	public double GetQualityRatio(int type) {
		double qualityRatio = -1;
		if(mReferrerURLInfo.GetOutboundLinks() < 0)
			return qualityRatio;

		double rank = mReferrerURLInfo.GetRank();  
	
		double outboundLinks = mReferrerURLInfo.GetOutboundLinks();
		// Zero links count as 1, so there is no division by zero.
		if(outboundLinks == 0)
			outboundLinks = 1;
		double alexaRank = mDomain.GetRankInfo().GetAlexaRank();
		switch(type) {
			case 1 : {
				if(rank < 0)
					return qualityRatio;
				qualityRatio = rank / outboundLinks ;
				break;
			}
			
			case 2 : {
				if(alexaRank < 0) 
					return qualityRatio;
				qualityRatio =  alexaRank / outboundLinks;
				break;
			}
		}
		if(Double.isNaN(qualityRatio)) {
			qualityRatio = -1;
		}
		return qualityRatio;
	}
	
	// keep a pool of these objects instead of creating
	// one instance for each record
	private static StatusFlags GetStatus(Integer status) {
		StatusFlags retVal = (StatusFlags) mStatusPool.get(status);
		if(retVal == null) {
			retVal = new StatusFlags(status);
			mStatusPool.put(status, retVal);
		}
		return retVal;
	}
}
