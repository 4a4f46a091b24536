/*
 * Groups LinkSite items under a byte id, kept both in insertion order in a Vector and by site code
 * in a ByteHashTable. addItem stamps each site with the category id before storing it. Link totals
 * over the sites are computed lazily and cached, with -1 meaning not yet computed. addItem and
 * removeItem leave the caches as they are, so invalidateCache must be called after changing the
 * items before totals are read again. Several getters are aliases under the names the backlinks
 * tree table reads.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.util.ByteHashTable;
import com.evdevel.util.DomainParser;

import java.util.Iterator;
import java.util.Vector;

public class ReferrerCategory2 {
	
	private int index;
	/**
	 * Replaced by the constructor; the -1 default is only ever seen by the private constructor.
	 */
	private Byte id							= new Byte((byte) -1);
	private Vector items;
	private ByteHashTable itemsById;

	// cache values
	private int cachedSumIndex 				= -1;
	private int cachedSumF 					= -1;
	private int cachedSumB 					= -1;
	private int cachedSumVoid  				= -1;
	private int cachedSumFor   				= -1;
	private int cachedSumC     				= -1;
	private int cachedCount					= -1;
	private int cachedTotal					= -1;
	private int cachedQualityKey			= -1;
	private double cachedQuality			= -1;

	public ReferrerCategory2 (Byte id) {
		this();
		// The argument is unboxed and boxed again, so a null id throws NullPointerException.
		this.id = id.byteValue();
	}
	
	private ReferrerCategory2() {
		this.items					= new Vector();
		this.itemsById 				= new ByteHashTable();
	}	
	
	public void addItem(LinkSite newItem) {
		// The site key is set first, so a site indexed here always carries this category's id.
		newItem.setSiteKey(this.id);
		items.add(newItem);
		itemsById.put(newItem.getSiteCode(), newItem);
	}

	public void removeItem (LinkSite newItem) {
		// Removes the first element equal to the argument from the Vector, and the entry under its
		// site code from the map.
		items.remove(newItem);
		itemsById.remove(newItem.getSiteCode());
	}
	
	public Vector getItems() {
		return items;
	}
	
	public byte getId() {
		return id.byteValue();
	}
	
	public LinkSite getItemById (byte siteCode) {
		return (LinkSite)itemsById.get(siteCode);
	}
	
	public boolean isValid() {
		// Valid only when no site has category links, so an empty category is valid.
		if (items==null) return true;
		for (int i = 0; i < items.size(); i++) {
			LinkSite site = (LinkSite)items.get(i);
			if (!site.hasNoCategoryLinks()) {
				return false;
			}
		}
		return true;
	}
	
	public void setIndex(int index1) {
		this.index = index1;
	}
	
	public int getIndex() {
		return this.index;
	}

	@Override
	public String toString() {
		// The text shows id plus 127. For example, an id of -1 shows "126" and an id of -127 shows
		// "0".
		return (id.byteValue()+127)+"";
	}

	public int getItemCount() {
		if (cachedTotal == -1) recalculateTotals();
		return cachedTotal;
	}
	
    public int getCount() {
		// Shares its cache with getOutboundLinks, the outbound sum filled by recalculateTotals.
		if (cachedCount == -1) recalculateTotals();
    	return cachedCount;
    }
    
	public int getSumIndex() {
		if (cachedSumIndex == -1) cachedSumIndex = computeSumIndex();
		return cachedSumIndex;
	}
	
	public int getSumF() {
		if (cachedSumF == -1) cachedSumF = computeSumF();
		return cachedSumF;
	}
	
	public int getSumB() {
		if (cachedSumB == -1) cachedSumB = computeSumB();
		return cachedSumB;
	}

	public int getSumC() {
		if (cachedSumC == -1) cachedSumC = computeSumC();
		return cachedSumC;
	}
	
	public int getSumVoid() {
		if (cachedSumVoid == -1) cachedSumVoid = computeSumVoid();
		return cachedSumVoid;
	}
	
	public int getSumFor() {
		if (cachedSumFor == -1) cachedSumFor = computeSumFor();
		return (cachedSumFor);
	}

	// The names the backlinks tree table reads the group totals by.
	public int getTotal() {
		return getItemCount();
	}

	public int getSumRemoved() {
		return getSumF();
	}

	public int getSumNormal() {
		return getSumB();
	}

	public int getSumNoFollow() {
		return getSumC();
	}

	private void recalculateTotals() {
		// Both caches are set to 0 first, so a null item list leaves them computed as 0. Total
		// sums added plus normal links per site, and count sums outbound links.
		cachedTotal = 0;
		cachedCount = 0;
		if (items == null) return;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			cachedTotal += (lnkSite.getAddedLinks() + lnkSite.getNormalLinks());
			cachedCount += lnkSite.getOutboundTotal();
		}
	}
	
	private int computeSumIndex(){
		int count =0;
		if ((items!=null) && (items.size()>0)) {
			for (Iterator iter = items.iterator(); iter.hasNext();) {
				LinkSite lnkSite = (LinkSite)iter.next();
				count+= lnkSite.getAddedLinks();
			}
		}
		return count;
    }

	private int computeSumF() {
		int count = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			count += lnkSite.getRemovedLinks();
		}
		return (count);
	}
	
	private int computeSumB() {
		int count = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			count += lnkSite.getNormalLinks();
		}
		return (count);
	}
	
	private int computeSumC() {
		int count = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			count += lnkSite.getNoFollowLinks();
		}
		return (count);
	}

	private int computeSumVoid() {
		int count = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			count += lnkSite.getTextLinks();
		}
		return (count);
	}

	private int computeSumFor() {
		int count = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			count += lnkSite.getImageLinks();
		}
		return (count);
	}

	public int getOutboundLinks() {
		if (cachedCount == -1) recalculateTotals();
		return cachedCount;
	}
	
	public int[] findMatch(DomainParser parser) {
		int linkSiteKey = -1;
		int linkIndex = -1;
		Vector linkSites = this.getItems();
		// The first site that returns a non-null match wins. Its position in items and the link
		// index from the match are returned, for example {2, 5}.
		for (int i = 0 ; i < linkSites.size() ; i++) {
			LinkSite linksite = (LinkSite)linkSites.get(i);
			int linkID[] = linksite.findMatchingLink(parser);
			if (linkID == null) continue;
			linkIndex	= linkID[0];
			linkSiteKey = i;
			break;
		}
		// The method also returns null when the matched link index is -1.
		if (linkSiteKey == -1 || linkIndex == -1) return null;
		return new int[]{linkSiteKey, linkIndex};
	}

	public double getQuality(int rankingType) {
		if (cachedQuality == -1 || cachedQualityKey != rankingType) {
			cachedQuality = computeQuality(rankingType);
		}
		return cachedQuality;
	}

	private double computeQuality(int rankingType) {
		double sum = 0.0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			LinkSite lnkSite = (LinkSite)iter.next();
			sum = sum + lnkSite.getAverageQuality(rankingType);
		}
		cachedQualityKey = rankingType;
		// An empty category returns 0 here rather than NaN. Averages of 0.5 and 0.7 give 0.6.
		if (items.size() == 0)
			return 0;
		return ( sum / items.size() );
	}
	
	/**
	 * Every cached value is reset. The quality key is left as it is, but a quality of -1 alone
	 * forces a recompute.
	 */
	public void invalidateCache() {
		cachedSumIndex = -1;
		cachedSumF = -1;
		cachedSumB = -1;
		cachedSumVoid = -1;
		cachedSumFor = -1;
		cachedCount = -1;
		cachedTotal = -1;
		cachedSumC = -1;
		cachedQuality = -1;
	}

}
