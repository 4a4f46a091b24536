/*
 * Referrer variant that records the date it was last referred.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.util.IntegerBoxer;

import java.net.MalformedURLException;

public class ReferrerBySE extends AbstractReferrer {
	
	private Integer mLastReferredDate = null;
	
	public ReferrerBySE(ReferrerDomain domain, ReferrerURLInfo urlInfo) throws MalformedURLException {
		super(domain, urlInfo);
	}
	
	public void SetLastReferredDate(int lastReferredDate) {
		mLastReferredDate = IntegerBoxer.box(lastReferredDate);
	}
	
	/**
	 * SetLastReferredDate must be called first, because the field starts null.
	 */
	public int GetLastReferredDate() {
		return mLastReferredDate.intValue();
	}
	
}
