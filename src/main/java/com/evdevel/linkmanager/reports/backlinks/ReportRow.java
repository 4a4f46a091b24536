/*
 * Holds one summary row of backlink figures: a total count, the added, removed and normal link
 * counts, a rank and a label. The constructor sets them all and nothing changes them afterwards.
 * The protected getters limit reading to this package, where TextReportWriter.writeSummaryRow maps
 * each visible column id to one of these values.
 */
package com.evdevel.linkmanager.reports.backlinks;

public class ReportRow {
    
    private int key = 0;
    private int count;

    /** nunar de linkuri adaugate */
    private int added;    

    /** numar de linkuri dispărute */
    private int removed;    
    
    /** numar de linkuri normale */
    private int normal;
    
    /** rank */
    private int rank;

    /** etichetare */
    private String label;

    public ReportRow(int key, int count, int added, int removed, int normal, int rank, String label) {
        this.key = key;
        this.count = count;
        this.added = added;
        this.removed = removed;
        this.normal = normal;
        this.rank = rank;
        this.label = label;
    }


    protected int getRemoved() {
        return removed;
    }

    protected int getAdded() {
        return added;
    }

    protected int getRank() {
        return rank;
    }

    protected int getCount() {
        return this.count;
    }

    protected int getNormal() {
        return this.normal;
    }

    protected String getLabel() {
        return this.label;
    }

    protected int getKey() {
        return key;
    }


}
