/*
 * Groups a category's links into PageRank entries and answers sums and averages over all of them.
 * The entries are the twelve made at construction plus any added later. Every total is cached in
 * its own field, with -1 meaning not yet computed. A total is filled on its first read and kept
 * until resetCache runs, so changing entries without calling resetCache leaves the getters
 * returning old values. The average is cached the same way but also keyed by the argument it was
 * computed for.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.util.DomainParser;

import java.util.Vector;

public class CategoryLinkSummary {
        
    /**
     * The constructor fills ranks 0 to 10 at indexes 0 to 10 and rank -1 at index 11. getEntry
     * relies on that layout, and addEntry appends after index 11.
     */
    private Vector entries;
    private ReferrerCategory category;
    private int status;
    
    // cached totals, -1 until computed
    private int totalLinks = -1;
    private int totalImages = -1;
    private int totalNoFollow = -1;
    private int totalTargets = -1;
    private int totalTargetSum = -1; 
    private int totalLinkIndex = -1;
    private int totalLinkCount = -1;
    private int totalFollowed = -1;
    
    /**
     * Argument of the last computeAverageRank call; together with averageRank it forms a one-value
     * cache keyed by that argument. resetCache leaves it alone because clearing averageRank is
     * enough to force a recompute.
     */
    private int lastRank = -1;
    private double averageRank = -1;
    
    
    public CategoryLinkSummary(ReferrerCategory cat) {
        category = cat;
        entries = new Vector();
        populateEntries();
    }
    
    // one entry for each page rank from 0 to 10, then one for -1
    private void populateEntries() {
        for (byte i=0; i<11; i++) 
            entries.add(new PageRank(i));
        
        entries.add(new PageRank((byte)-1));
        
    }
    /**
     * Appended entries start at index 12. Cached totals and the average are not cleared here, so
     * call resetCache afterwards or the getters keep returning the old sums.
     */
    public void addEntry(PageRank pr) {
        entries.add(pr);
    }
    
    
    public Vector getEntries() {
        return entries;
    }
    public ReferrerCategory getCategory() {
        return category;
    }
    
    /**
     * Maps -1 to index 11 and any other value to the same index, so getEntry(3) reads index 3 and
     * getEntry(-1) reads index 11. A value below -1 or past the last index makes Vector.get throw
     * ArrayIndexOutOfBoundsException.
     */
    public PageRank getEntry(int pageRankOrDomain) {
        // the -1 entry is stored last
        int pr = pageRankOrDomain == -1 ? 11 : pageRankOrDomain; 
        return (PageRank)entries.get(pr);
    }
    
    /**
     * True only when every entry's link-array list is empty, appended entries included; the first
     * non-empty list ends the scan.
     */
    public boolean hasNoLinks() {
        for (int i=0; i<entries.size(); i++)
            if (((PageRank)entries.get(i)).getLinkArrays().size() > 0) 
                return false;

        return true;
    }
    
    public void setStatus(int status) {
        this.status=status;
    }
    public int getStatus() {
        return status;
    }
    
    @Override
    public String toString() {
        return category.GetName();
    }
    
    /**
     * This and getTotalLinkCount are both filled by one computeCounts pass, so whichever is read
     * first also computes the other.
     */
    public int getTotalFollowed() {
        if (totalFollowed == -1) 
            computeCounts();
        
        return totalFollowed;
    }
    public int getTotalLinkCount() {
        if (totalLinkCount == -1) 
            computeCounts();
        
        return totalLinkCount;
    }
    
    /**
     * Each getter from here on sums a different PageRank count. TotalLinks sums added links,
     * TotalImages removed links, TotalNoFollow normal links, TotalLinkIndex no-follow links,
     * TotalTargets text links and TotalTargetSum image links.
     */
    public int getTotalLinks() {
        if (totalLinks == -1) 
            totalLinks = computeTotalLinks();
        
        return totalLinks;
    }
    
    public int getTotalImages() {
        if (totalImages == -1) 
            totalImages = computeTotalImages();
        
        return totalImages;
    }
    
    public int getTotalNoFollow() {
        if (totalNoFollow == -1) 
            totalNoFollow = computeTotalNoFollow();
        
        return totalNoFollow;
        
    }
    
    public int getTotalLinkIndex() {
        if (totalLinkIndex == -1) 
            totalLinkIndex= computeTotalLinkIndex();
        
        return totalLinkIndex;
    }
    
    public int getTotalTargets() {
        if (totalTargets == -1) 
            totalTargets = computeTotalTargets();

        return totalTargets;
    }
    
    public int getTotalTargetSum() {
        if (totalTargetSum == -1) 
            totalTargetSum = computeTotalTargetSum();

        return totalTargetSum;
    }
    
    private void computeCounts() {
        // The totals are zeroed before the null check, so a missing vector yields 0 instead of
        // leaving the -1 marker, which would recompute on every read.
        totalFollowed = 0;
        totalLinkCount = 0;

        if (entries == null) return;
        
        for (PageRank pr : (Vector<PageRank>)entries) {
            // An entry with 3 added and 2 normal links adds 5 to the followed total.
            totalFollowed += pr.getAddedLinks() + pr.getNormalLinks(); 
            totalLinkCount += pr.getOutboundLinks();
        }
    }

    private int computeTotalLinks() {
        int tl = 0;
        if (entries != null && entries.size() > 0) 
           for (PageRank pr : (Vector<PageRank>)entries)
               tl += pr.getAddedLinks();
        return tl;
    }
    
    private int computeTotalImages() {
        int ti = 0;
        for (PageRank pr : (Vector<PageRank>)entries)
            ti += pr.getRemovedLinks();
        return ti;
    }
    
    private int computeTotalNoFollow() {
        int tnf = 0;
        for (PageRank pr : (Vector<PageRank>)entries)
            tnf += pr.getNormalLinks();
        
        return tnf;
    }
    
    private int computeTotalLinkIndex() {
        int tli = 0;
        for (PageRank pr : (Vector<PageRank>)entries)
            tli += pr.getNoFollowLinks();
        
        return tli;
    }
    
    private int computeTotalTargets() {
        int t = 0;
        for (PageRank pr : (Vector<PageRank>)entries)
            t += pr.getTextLinks();
        
        return t;
    }
    
    private int computeTotalTargetSum() {
        int t = 0;
        for (PageRank pr : (Vector<PageRank>)entries)
            t += pr.getImageLinks();
        
        return t;
    }


    /**
     * Returns the same cached value as getTotalLinkCount.
     */
    public int getLinkCount() {
        if (totalLinkCount == -1) 
            computeCounts();
        
        return totalLinkCount;
    }
    
    /**
     * Puts every cached total and the average back to -1, so the next read recomputes from the
     * current entries.
     */
    public void resetCache() {
        totalLinks = -1;
        totalImages = -1;
        totalNoFollow = -1;
        totalTargets = -1;
        totalTargetSum = -1; 
        totalLinkIndex = -1;
        totalLinkCount = -1;
        totalFollowed = -1;
        
        averageRank = -1;
    }

    /**
     * Scans entries in index order and returns {entry index, link-array index} for the first entry
     * whose findLinkArrayIndex is not -1, or null when none matches. If entries 0 to 2 report -1
     * and entry 3 reports 5, the result is {3, 5}; an entry index of 11 means the rank -1 entry.
     */
    public int[] findFirstMatch(DomainParser domainPattern) {
        
        int leArrayItem = -1, prItem = -1;
        Vector prItems = getEntries();
        
        for (int j=0; j<prItems.size(); j++) {
            int linkArrayFound = ((PageRank)prItems.get(j)).findLinkArrayIndex(
                            domainPattern);
            
            if (linkArrayFound != -1) {
                leArrayItem = linkArrayFound;
                prItem = j;
                break;
            }
        }
            
        if (prItem == -1 || leArrayItem == -1) return null;            
        return new int[] {prItem, leArrayItem};
    }

    /**
     * Recomputes when nothing is cached or the argument differs from the last one, so alternating
     * arguments recompute on every call.
     */
    public double getAverageRank(int pageRankOrDomDepth) {
        if (averageRank == -1 || lastRank != pageRankOrDomDepth)
            averageRank = computeAverageRank(pageRankOrDomDepth);
        
        return averageRank;
    }
    
    private double computeAverageRank(int pageRankOrDomDepth) {
        double r = 0.0;
        for (PageRank pr : (Vector<PageRank>)entries) {
            r += pr.getQuality(pageRankOrDomDepth);
        }
        
        // Recording the argument here is what lets getAverageRank reuse the result. The divisor is
        // the full entry count, never below 12, so qualities summing to 6.0 over 12 entries give
        // 0.5.
        lastRank = pageRankOrDomDepth;
        return r/(double)entries.size();
    }
   
    
}
