/*
 * Builds and writes the rows for one target domain. It loads the domain's URL ids and the search
 * engine ids, queries results for each URL and engine pair, and joins each returned URL to a
 * LinkRecord through a table keyed by the URL's hashCode. The rows are then filtered by the
 * template's rank settings, sorted with a template-configured comparator, and passed to the owning
 * report's write methods. The URL table and the comparator are created on the first generate and
 * kept, so they are reused when the report re-points this instance at another domain.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.IDPkSkObjectResultSet;
import com.evdevel.linkmanager.db.LinkRecord;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

public class IndexedPagesSection
        extends ReportSection {
    private TargetDomain targetDomain;
    private IntHashTable urlsByHash;
    private IndexedPagesReport2 report;
    private PageComparator comparator;

    public IndexedPagesSection(IndexedPagesReport2 p, TargetDomain domain) {
        super(p);
        this.targetDomain = domain;
        this.report = p;
    }

    @Override
    public String getTitleKey() {
        return "gen.report.title";
    }

    @Override
    public String[] getTitleArguments() {
        return new String[]{Message.Arg(Application.getResources(),
                "indexed.pages")};
    }

    @Override
    public void generate() {
        Project prj = (Project) ownerReport.getProject();
        ArrayList listOfDomainURLs =
                prj.getDatabase().refreshTargetUrls(this).GetURLIDsByDomainID(this.targetDomain.
                GetID());
        // Engine ids arrive as strings and are parsed to Integer, so a non-numeric entry throws
        // NumberFormatException.
        Vector dbServers = prj.getDatabase().loadSearchEngineIds(this);
        ArrayList dbServerList = new ArrayList();
        for (int i = 0; i < dbServers.size(); i++) {
            dbServerList.add(Integer.valueOf(
                    (String) dbServers.get(i)));
        }
        IDPkSkObjectResultSet idpksors = prj.queryIdResults(this,
                listOfDomainURLs, dbServerList);

        // Loaded only once per instance; later generate calls for other domains read the same
        // table.
        if (this.urlsByHash == null) {
            this.urlsByHash = prj.getDatabase().loadIndexedPagesDetails(this);
        }
        Vector reportRows = new Vector();
        ReportRow reportRow = null;

        // The id counts across every URL and engine pair before filtering and sorting. Two URLs on
        // two engines with three results each get ids 0 to 11, and after filtering the written ids
        // can have gaps and appear out of order.
        int id = 0;
        for (Integer urlID : (ArrayList<Integer>) listOfDomainURLs) {
            for (int j = 0; j < dbServerList.size(); j++) {
                Collection searchResults = idpksors.GetValues(urlID,
                        (Integer) dbServerList.get(j));
                if (searchResults != null) {
                    for (String url : (Collection<String>) searchResults) {
                        // The lookup uses only the hash, so two URL strings with the same hashCode
                        // resolve to the same record.
                        LinkRecord lr = (LinkRecord) this.urlsByHash.get(
                                url.hashCode());
                        if (lr != null) {
                            reportRow = new ReportRow(id++, url, lr);
                        } else {
                            // A URL with no stored record still becomes a row, carrying a null
                            // record.
                            reportRow = new ReportRow(id++, url, null);
                        }
                        reportRows.add(reportRow);
                    }
                }
            }
        }
        // Sort column and direction are read from the template only when the comparator is first
        // built.
        if (this.comparator == null) {
            this.comparator = new PageComparator();

            ReportTemplate t =
                    (ReportTemplate) this.report.getTemplate();
            this.comparator.setSortColumn(t.
                    getSortColumn());
            this.comparator.setAscending(t.
                    isSortAscending());
        }
        // Filtering runs before sorting, so only the kept rows are sorted.
        reportRows = filterEntries(reportRows);

        Collections.sort(reportRows, this.comparator);
        // An empty list here can mean there were no results or that the filters rejected every
        // row; endSection is called in both branches.
        if (reportRows.size() == 0) {
            this.report.writeSection(targetDomain, true);
            this.report.addNoDataMessage();
        } else {
            this.report.writeSection(targetDomain, false);
            this.report.writeRows(reportRows);
        }
        this.report.endSection();
    }

    private Vector filterEntries(Vector entries) {
        Vector filteredEntries = new Vector();
        for (ReportRow row : (Vector<ReportRow>) entries) {
            if (matchesFilter(row)) {
                filteredEntries.add(row);
            }
        }
        return filteredEntries;
    }

    private boolean matchesFilter(ReportRow row) {
        ReportTemplate t = (ReportTemplate) this.report.getTemplate();

        // setting 14: 0 = all rows, 30 = non-negative rank only, 31 = negative rank only
        boolean matchesRank = false;
        // A row must pass both this rank-sign test and the threshold test. With setting 30, a row
        // of rank -1 is rejected whatever the threshold.
        int filterByRank = t.getIntSetting(14);
        if (filterByRank == 0) {
            matchesRank = true;
        } else if ((filterByRank == 30) && (row.getRank() >= 0)) {
            matchesRank = true;
        } else if ((filterByRank == 31) && (row.getRank() < 0)) {
            matchesRank = true;
        }

        // Worked values: 105 accepts only rank 5; 10 accepts 11 but not 10, since the bound is
        // strict; -10 accepts ranks below 10.
        boolean matchesValue = matchesThreshold(row, t.getRankFilterIndex());

        return (matchesRank) && (matchesValue);
    }

    // -100 accepts all, >= 100 means an exact value (threshold - 100),
    // other non-negative values a lower bound, negative values an upper bound
    private boolean matchesThreshold(ReportRow row, int threshold) {
        if (threshold == -100) {
            return true;
        } else if (threshold >= 100) {
            return row.getRank() == threshold - 100;
        } else if (threshold >= 0) {
            return row.getRank() > threshold;
        } else if (threshold < 0) {
            return row.getRank() < -threshold;
        }
        return false;
    }

    /**
     * Called by IndexedPagesReport2 so that one section instance can be reused for each domain.
     */
    public void setDomain(TargetDomain p) {
        this.targetDomain = p;
    }

    @Override
    public JulianDay getStartDate() {
        return null;
    }

    @Override
    public JulianDay getEndDate() {
        return null;
    }

    @Override
    public int getMaxRows() {
        return -1;
    }

    @Override
    public String getReportName() {
        return "IndexedPagesReport";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    @Override
    public int getSectionCount() {
        // The section always reports a single section.
        return 1;
    }

    @Override
    public void cleanup() {
    }

    /**
     * Orders ReportRows by the column number it is given: 0 is URL text ignoring case, 1 is rank,
     * 3 is onsite links and 4 is outbound links. Any other column leaves the result 0, and because
     * Collections.sort is stable, equal rows keep their query order.
     */
    class PageComparator extends ColumnDescriptor {
        PageComparator() {
        }

        @Override
        protected int compareColumn(Object first, Object second, int column, boolean ascending) {
            ReportRow a = (ReportRow) first;
            ReportRow b = (ReportRow) second;

            int result = 0;

            switch (column) {
                case 0:
                    result = a.getProjectUrl().compareToIgnoreCase(b.getProjectUrl());
                    break;
                case 1:
                    result = a.getRank() - b.getRank();
                    break;
                case 3:
                    result = a.getOnsiteLinks() - b.getOnsiteLinks();
                    break;
                case 4:
                    result = a.getOutboundLinks() - b.getOutboundLinks();
            }
            if (ascending) {
                return result;
            }
            // Negating the result gives descending order, e.g. ranks 2 and 5 compare as 3 instead
            // of -3.
            return -result;
        }
    }
}
