/*
 * Carries a rank and a link count for one name, each -1 while unset, and lets several instances be
 * summed into one.
 */
package com.evdevel.linkmanager.reports.output;

/**
 * Holds a rank and a count for a name; -1 means the value is not set.
 *
 */
public class DomainStats {
    private String name;
    private int rank;
    private int count;

    public DomainStats(String name) {
        this.rank = -1;
        this.count = -1;
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
    
    public int getRank() {
        return this.rank;
    }
    
    /**
     * Adds the other instance's non-negative count and rank into this one; an unset field takes
     * the value outright rather than adding it to -1, e.g. count -1 then 4 then 3 gives 4, then 7.
     */
    public void accumulate(DomainStats stats) {
        if (stats.getCount() >= 0) {
            if (this.count == -1) this.count = stats.getCount();
            else this.count += stats.getCount();
        }

        if (stats.getRank() >= 0) {
            if (this.rank == -1) this.rank = stats.getRank();
            else this.rank += stats.getRank();
        }
    }    
}
