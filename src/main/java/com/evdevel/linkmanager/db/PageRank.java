/*
 * Groups LinkArray objects under a byte id and reports link totals summed across them. Each total
 * is computed lazily on first read and then cached, with -1 meaning not yet computed. Once
 * computed, a total is kept for the life of the object; no method here resets it.
 * findLinkArrayIndex finds the array for a parsed domain and URL, and getQuality averages the
 * arrays' quality ratios, cached per ranking type.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.AbstractApplication;
import com.evdevel.util.DomainParser;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.util.Iterator;
import java.util.Vector;

public class PageRank {
	
	/**
	 * A negative id is shown by toString as the localized "n.a" text, for example "PR-3" versus
	 * "PR-" plus that text.
	 */
	private byte id;
	private Vector linkArrays;

	private int cachedQualityKey		= -1;
	private double cachedQuality		= -1.0;
	private int cachedAddedLinks		= -1;
	private int cachedRemovedLinks		= -1;
	private int cachedNormalLinks		= -1;
	private int cachedNoFollowLinks		= -1;
	private int cachedTextLinks			= -1;
	private int cachedImageLinks		= -1;
	private int cachedOutboundLinks		= -1;
	private int cachedTotalLinks		= -1;

	public PageRank (byte id) {
		super();
		this.id = id;
		linkArrays = new Vector();
	}
	
	public byte getId() {
		return id;
	}
	
	public void addLinkArray(LinkArray newItem) {
		linkArrays.add(newItem);
	}
	
	/**
	 * Returns the live vector, so callers can change the contents without going through
	 * addLinkArray.
	 */
	public Vector getLinkArrays() {
		return linkArrays;
	}

	@Override
	public String toString() {
		return "PR-" + (id >= 0 ? (id+"") : Message.Arg(AbstractApplication.ds(), "n.a"));
	}
	
	public int getTotalLinks() {
		// The total and outbound counts are filled together, so reading either one also fills the
		// other.
		if (cachedTotalLinks == -1) computeTotals();
		return cachedTotalLinks;
	}

	public int getOutboundCount() {
		if (cachedOutboundLinks == -1) computeTotals();
		return cachedOutboundLinks;
	}

	public int getAddedLinks() {
		if (cachedAddedLinks == -1) cachedAddedLinks = computeAddedLinks();
		return cachedAddedLinks;
	}
	
	public int getRemovedLinks() {
		if (cachedRemovedLinks == -1) cachedRemovedLinks = computeRemovedLinks();
		return cachedRemovedLinks;
	}

	public int getNormalLinks() {
		if (cachedNormalLinks == -1) cachedNormalLinks = computeNormalLinks();
		return cachedNormalLinks;
	}
	
	public int getNoFollowLinks() {
		if (cachedNoFollowLinks == -1) cachedNoFollowLinks = computeNoFollowLinks();
		return cachedNoFollowLinks;
	}

	public int getTextLinks() {
		if (cachedTextLinks == -1) cachedTextLinks = computeTextLinks();
		return cachedTextLinks;
	}

	public int getImageLinks() {
		if (cachedImageLinks == -1) cachedImageLinks = computeImageLinks();
		return cachedImageLinks;
	}
	
	private void computeTotals() {
		cachedTotalLinks = 0;
		cachedOutboundLinks = 0;
		// The caches are set to 0 first, so a null list still leaves them computed as 0 rather
		// than -1.
		if (linkArrays == null) return;
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			if (lnkArray.GetLinks()!=null) {
				// Only arrays whose link list is non-null add their added and normal counts.
				// Outbound counts below are added for every array.
				cachedTotalLinks += (lnkArray.GetAdded() + lnkArray.GetNormal());
			}
			cachedOutboundLinks += lnkArray.GetOutboundLinks();
		}		
	}
	
	private int computeAddedLinks(){
		int count =0;
		if ((linkArrays!=null) && (linkArrays.size()>0)) {
			for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
				LinkArray lnkArray = (LinkArray)iter.next();
				count+= lnkArray.GetAdded();
			}
		}
		return count;
	}

	private int computeRemovedLinks() {
		int count = 0;
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			count += lnkArray.GetRemoved();
		}
		return (count);
	}
	
	private int computeNormalLinks() {
		int count = 0;
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			count += lnkArray.GetNormal();
		}
		return (count);
	}
	
	private int computeNoFollowLinks() {
		int count = 0;
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			count += lnkArray.GetNoFollowLinks();
		}
		return (count);
	}

	private int computeTextLinks() {
		int count = 0;
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			count += lnkArray.GetTextLinks();
		}
		return (count);
	}

	private int computeImageLinks() {
		int count = 0;
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			count += lnkArray.GetImageLinks();
		}
		return (count);
	}

	/**
	 * Returns the same cached value as getOutboundCount.
	 */
	public int getOutboundLinks() {
		if (cachedOutboundLinks == -1) computeTotals();
		return cachedOutboundLinks;
	}
	
	public int findLinkArrayIndex(DomainParser parser) {
		Vector linkArrays = this.getLinkArrays();
		for (int i = 0 ; i < linkArrays.size() ; i++) {
			LinkArray linkArray = (LinkArray)linkArrays.get(i);
			// The first array whose domain matches and whose URL matches after both URLs pass
			// through WebUtils.TrimStringSlashes wins. The method returns -1 when no array
			// matches.
			if (linkArray.GetDomain().equals(parser.getDomain()) && urlsEqual(linkArray.GetURL(), parser.getUrl())) {
				return i;
			}
		}
		return -1;
	}
	
	private boolean urlsEqual(String url1, String url2) {
		url1 = WebUtils.TrimStringSlashes(url1);
		url2 = WebUtils.TrimStringSlashes(url2);
		return (url1.equals(url2));
	}

	public double getQuality(int rankingType) {
		// The cache holds one ranking type at a time, so switching between two types recomputes on
		// each switch.
		if (cachedQuality == -1.0 || cachedQualityKey != rankingType) {
			cachedQuality = computeQuality(rankingType);
		}
		return cachedQuality;
	}

	private double computeQuality(int rankingType) {
		double sum = 0.0; 
		for (Iterator iter = linkArrays.iterator(); iter.hasNext();) {
			LinkArray lnkArray = (LinkArray)iter.next();
			sum += lnkArray.GetQualityRatio(rankingType);
		}
		cachedQualityKey = rankingType;
		// This is a double division. Ratios of 0.2 and 0.6 give 0.4, and with no arrays 0.0/0
		// gives NaN.
		return ( sum / linkArrays.size() );
	}
	
}
