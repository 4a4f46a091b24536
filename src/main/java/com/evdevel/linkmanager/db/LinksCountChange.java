package com.evdevel.linkmanager.db;

/**
 * The number of links on a date and on the date it is compared with. -1 means that side has no
 * count.
 */
public class LinksCountChange {

    private int linksCount;
    private int previousLinksCount;

    public LinksCountChange(int linksCount, int previousLinksCount) {
        this.linksCount = linksCount;
        this.previousLinksCount = previousLinksCount;
    }

    public int GetLinksCount() {
        return linksCount;
    }

    public void SetLinksCount(int linksCount) {
        this.linksCount = linksCount;
    }

    public int GetPreviousLinksCount() {
        return previousLinksCount;
    }

    public void SetPreviousLinksCount(int previousLinksCount) {
        this.previousLinksCount = previousLinksCount;
    }
}
