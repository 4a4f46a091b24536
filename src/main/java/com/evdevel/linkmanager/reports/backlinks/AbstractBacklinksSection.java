/*
 * Filters a referrer's link arrays for a backlinks report section and keeps the ones that pass in
 * `links`. Each array must pass the template's change filter (filter 3), its rank-change filter
 * (filter 2), its rank filter and, when active, its referrer category (filter 5). In summary mode,
 * collectLinks also totals the kept arrays and hands the totals to the subclass through
 * addSummaryRow. Keyword filtering reads the `keywords` field, which a subclass fills. The period
 * lookups read `periods`, so loadPeriods must run first. Chart series are colored from a palette
 * in visiting order.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.charts.ChartReportSection;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.ui.TargetDomainChart;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.PrintableReport;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.data.time.TimeSeries;

abstract class AbstractBacklinksSection extends ChartReportSection {
    /**
     * The same object as parentReport, cast once in the constructor, so the section only works
     * inside a BacklinksReport.
     */
    protected BacklinksReport report;
    /**
     * Built to sort LinkArray rows; subclasses set its column and direction before sorting
     * `links`.
     */
    protected ColumnDescriptor linkComparator;
    /**
     * Holds only the LinkArray objects that passed every filter; collectLinks replaces it with a
     * new Vector on each call.
     */
    protected Vector links;
    /**
     * Update periods, left null until loadPeriods fills them; getStartPeriod and getEndPeriod need
     * them non-null.
     */
    protected Vector periods;
    /**
     * The value -2 turns off category filtering in collectLinks; the constructor replaces the
     * default with template filter 5.
     */
    protected int categoryId = -2;
    /**
     * Recomputed by each collectLinks call as whether the category result set knows categoryId.
     */
    protected boolean filterByCategory = true;

    /**
     * When null or empty, matchesKeywords accepts every anchor text, so the keyword filter keeps
     * every link.
     */
    protected Vector keywords;

    /** True for the section of a domain's root, which shows its summary only. */
    private boolean pathView;
    /** True for the section over all the domains. */
    private boolean allDomainsView;

    /**
     * A printableReport that is not a BacklinksReport fails the cast with ClassCastException.
     */
    public AbstractBacklinksSection(PrintableReport printableReport) {
        super(printableReport, "backlinks");
        report = (BacklinksReport) printableReport;
        categoryId = report.getTemplate().getFilter(5);
        links = new Vector();
        linkComparator = new LinkArrayComparator(true, true);
    }
    
    public void setPathView(boolean pathView) {
        this.pathView = pathView;
    }

    public void setAllDomainsView(boolean allDomainsView) {
        this.allDomainsView = allDomainsView;
    }

    public boolean isSummary() {
        return pathView;
    }

    public boolean isDomainOverview() {
        return allDomainsView;
    }

    /**
     * Checks to see whether or not the specified Rank Change is included by the current Section
     * @param rankChange the Rank Change
     * @return <code>true</code> if the specified Rank Change is included by the current Section, <code>false</code> otherwise.
     */
    public boolean matchesRankChange(IRankChange rankChange) {

        // Filter 2 picks the kind of change: 0 accepts all, 1 a rank above the previous one, 2 a
        // rank below it, 3 any difference. Cases 1 to 3 also need a previous-rank date and a
        // current rank other than -1. Any other value leaves includeRankChange false, so nothing
        // matches.
        int rankChangeIndex = parentReport.getTemplate().getFilter(2);
        boolean includeRankChange = false;

        if(rankChangeIndex == 0) {
            includeRankChange = true;
         }

         switch(rankChangeIndex) {
             case 1:
                 if (rankChange.GetDateOfPreviousRank() != -1  && rankChange.GetRank() > rankChange.GetPreviousRank() && rankChange.GetRank() != -1)
                     includeRankChange = true;
                 break;
             case 2:
                 if ((rankChange.GetDateOfPreviousRank() != -1) && (rankChange.GetRank() < rankChange.GetPreviousRank()) && (rankChange.GetRank() != -1))
                     includeRankChange = true;
                 break;
             case 3:
                 if (rankChange.GetDateOfPreviousRank() != -1 && (rankChange.GetRank() != rankChange.GetPreviousRank()) && rankChange.GetRank() != -1)
                     includeRankChange = true;
                 break;
              default:
         }
        
        // rank filter: -100 accepts any rank, values from 100 up select an exact rank,
        // other non-negative values a minimum rank and negative values a maximum rank
        boolean includeReferrerRank = false;
        // Worked values: 105 accepts rank 5 only, 10 accepts ranks 11 and up, and -10 accepts
        // ranks up to 9. A rank of -1 passes every negative bound.
        int rankFilterIndex = ((ReportTemplate) parentReport.getTemplate()).getRankFilterIndex();
         if(rankFilterIndex == -100) {
            includeReferrerRank = true;

         } else if (rankFilterIndex >= 100) {
            includeReferrerRank = (rankChange.GetRank() == (rankFilterIndex - 100));
         } else if (rankFilterIndex >= 0) {
            includeReferrerRank = rankChange.GetRank() > (rankFilterIndex);
         } else if (rankFilterIndex < 0) {
            includeReferrerRank = rankChange.GetRank() < -(rankFilterIndex);
         }
        // The change test and the rank test must both hold.
        return (includeRankChange && includeReferrerRank);
    }

    public boolean isLinkArrayIncluded(LinkArray linkArray) {
        // Each listed value of filter 3 rejects arrays lacking one kind of link; unlisted values
        // keep every array. For example, 19 keeps only arrays with neither normal nor added links,
        // and 24 keeps only arrays with added links and no normal or removed ones.
        int changesFilter = parentReport.getTemplate().getFilter(3);
        switch (changesFilter) {
        case 3:
            if (linkArray.GetRemoved() <= 0 && linkArray.GetAdded() <= 0)
                return false;
            break;
        case 13:
            if (linkArray.GetNormal() == 0)
                return false;
            break;
        case 14:
            if (linkArray.GetAdded() == 0)
                return false;
            break;
        case 15:
            if (linkArray.GetRemoved() == 0)
                return false;
            break;
        case 16:
            if (linkArray.GetTextLinks() == 0)
                return false;
            break;
        case 17:
            if (linkArray.GetImageLinks() == 0)
                return false;
            break;
        case 18:
            if (linkArray.GetNoFollowLinks() == 0)
                return false;
            break;
        case 19:
            if (linkArray.GetNormal() > 0 || linkArray.GetAdded() > 0)
                return false;
            break;
        case 24:
            if (linkArray.GetNormal() > 0 || linkArray.GetRemoved() > 0
                    || !(linkArray.GetAdded() > 0))
                return false;
            break;
        case 28:
            if (linkArray.GetFollowLinksForPrintable() == 0) {
                return false;
            }
            break;
        case 29:
            // keyword filter: keep only the links whose anchor text matches
            ArrayList allLinks = linkArray.GetLinks();
            // Walks backwards so that removing index i does not shift the elements still to be
            // checked.
            for(int i = allLinks.size() - 1 ; i >= 0 ; --i) {
                Link currentLink = (Link) allLinks.get(i);
                String anchorText = currentLink.GetLinkText();
                if(!matchesKeywords(anchorText, keywords)) {
                    allLinks.remove(i);
                }
            }
            if(allLinks.size() == 0) {
                return false;
            }
            // Called after pruning so the array's link counts are reset once the link list has
            // changed.
            linkArray.ResetLinksCount();
        // Case 29 falls through into this empty default, so a pruned array that still has links is
        // kept.
        default:
        }
        return true;
    }

    /**
     * Numbers each visited array, keeps those that pass the change, rank and category filters, and
     * tints each kept array with its category color. Synchronized, so concurrent calls cannot
     * interleave their rebuilding of `links`.
     */
    public synchronized void collectLinks(Collection domainLinkArrays) {
        links = new Vector();
        // the project gives no collection when no target has links (Project.fetchBacklinks)
        Iterator it = domainLinkArrays == null ? Collections.emptyIterator() : domainLinkArrays.iterator();

        // Counts every array visited, not only kept ones. If the second of three arrays is
        // rejected, the kept arrays get UI indexes 1 and 3.
        int index = 0;

        int totalOutboundLinks = 0;
        int totalOfLinks = 0;
        int totalOfAddedRemoved = 0;
        int totalOfRemoved = 0;
        int totalOfStable = 0;
        int totalNoPivot = 0;
        
        ReferrerCategoryResultset rcset =
            ((Project) report.getProject()).getDatabase().refreshReferrerCategories(false,
                this);
        // Category filtering only applies when the result set holds a value for categoryId.
        filterByCategory = rcset.GetValue(categoryId) != null;
        ReferrerCategory refCat = rcset.GetReferrerCategory(categoryId);
        Vector categories = rcset.GetValuesAsVector();
        while (it.hasNext()) {
            DomainLinkArray domainLinkArray = (DomainLinkArray) it.next();
            ArrayList linkArrays = domainLinkArray.GetLinkArrays();

            boolean directionFound = false;
            for (int i = 0; i < linkArrays.size(); i++) {
                index++;

                LinkArray linkArray = (LinkArray) linkArrays.get(i);
                if (isLinkArrayIncluded(linkArray)
                        && matchesRankChange(linkArray.GetReferrerURLInfo())) {
                    // The category test is skipped when filtering is off or categoryId is -2.
                    // Otherwise ReferrerCategory.Matches decides from both the referrer URL's
                    // category and the referrer domain's category.
                    if ((!filterByCategory || categoryId == -2)
                            || ReferrerCategory.Matches(
                                    linkArray.GetReferrerURLInfo()
                                            .GetCategoryID(),
                                    linkArray.GetReferrerDomain()
                                            .GetCategoryID(), refCat, categories)) {
                        if (!directionFound) {
                            directionFound = true;
                        }

                        linkArray.SetUIIndex(index);

                        LinkMerger.applyCategoryColor(
                                rcset, linkArray);

                        links.add(linkArray);
                        // Totals are gathered only in summary mode. totalOfLinks adds added and
                        // normal links. totalNoPivot counts arrays with neither, such as an array
                        // holding only removed links.
                        if (isSummary() && directionFound) {
                            totalOutboundLinks += linkArray
                                    .GetOutboundLinks();
                            totalOfLinks += linkArray.GetAdded()
                                    + linkArray.GetNormal();
                            totalOfAddedRemoved += linkArray.GetAdded();
                            totalOfRemoved += linkArray.GetRemoved();
                            totalOfStable += linkArray.GetNormal();
                            if (linkArray.GetAdded() + linkArray.GetNormal() == 0)
                                totalNoPivot++;
                        }
                    }
                }
            }
        }
        // In summary mode a row is added even when nothing passed; every total is then zero.
        if (isSummary()) {
            addSummaryRow(totalNoPivot, totalOutboundLinks,
                    totalOfLinks, totalOfAddedRemoved, totalOfRemoved,
                    totalOfStable);
        }
    }

    /**
     * Called at most once per collectLinks call, only in summary mode, with the totals of the kept
     * arrays.
     */
    protected abstract void addSummaryRow(int totalNoPivot, int totalOutboundLinks, int totalOfLinks, int totalOfAddedRemoved, int totalOfRemoved, int totalOfStable);

    @Override
    public String getSectionTitleKey() {
        return "gen.report.section.aggregate";
    }

    @Override
    public String getSectionSubtitle() {
        return null;
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    @Override
    public int getSectionSortOrder() {
        return -1;
    }

    @Override
    public JulianDay getStartDay() {
        return null;
    }

    @Override
    public JulianDay getEndDay() {
        return null;
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    /**
     * Does nothing while there is no series map. The alpha value comes from project storage, with
     * the dialog's default when unset.
     */
    public void applySeriesColors(boolean resetMode) {

        if (getSeriesMap() == null)
            return;
        int alphaChannel = parentReport.getProject().getStorage().getIntSetting(
                TimeRangeDialog.kAlphaChannel,
                TimeRangeDialog.kDefaultAlphaChannel);


        // Advances only for visible series, so a hidden series does not use up a palette slot.
        int colorIndex = 0;
        try {
            for (Iterator it = getSeriesMap().values().iterator(); it
                    .hasNext();) {
                TimeSeries timeSeries = (TimeSeries) it.next();
                String name = timeSeries.getKey().toString();
                if (!isSeriesVisible(name)) {
                    continue;
                }
                applySeriesColor(timeSeries, colorIndex++, alphaChannel);
            }
        } catch (ConcurrentModificationException cme) {
            Application
                    .log(
                            Level.INFO,
                            Message
                                    .Arg(
                                            resources,
                                            "unknown.exception")
                                    + cme);
        }
    }

    public SeriesStyle getSeriesStyle(TimeSeries timedseries1) {
        return null;
    }

    /**
     * The index wraps around the palette. With an 8-color palette, index 10 gets entry 2.
     */
    public Color getSeriesColor(int index) {
        return (TargetDomainChart.PALETTE[index % TargetDomainChart.PALETTE.length]);
    }

    public boolean isSeriesVisible(String seriesName) {
        return true;
    }

    public boolean isSeriesMatching(TimeSeries timedseries1,
            String displayedText) {
        return true;
    }
    
    /**
     * Looks up the template's previous day in `periods` by DataRangeFilter equality. When that day
     * is absent, a filter for day -1 is returned instead.
     */
    protected DataRangeFilter getStartPeriod() {

        DataRangeFilter startPeriod = null;
        DataRangeFilter startPeriodFilter = new DataRangeFilter(report.getTemplate()
                .getPrevDayValue(), false);
        int startPeriodFilterIndex = periods.indexOf(startPeriodFilter);
        if (startPeriodFilterIndex == -1) {
            startPeriod = new DataRangeFilter(-1, false);
        } else {
            startPeriod = (DataRangeFilter) periods
                    .get(startPeriodFilterIndex);
        }
        return startPeriod;
    }
    
    /**
     * Same lookup for the template's current day, falling back to a filter for day -1.
     */
    protected DataRangeFilter getEndPeriod() {
        DataRangeFilter endPeriod = null;
        DataRangeFilter endPeriodFilter = new DataRangeFilter(report.getTemplate()
                .getCurrentDayValue(), false);
        int endPeriodFilterIndex = periods.indexOf(endPeriodFilter);
        if (endPeriodFilterIndex == -1)
            endPeriod = new DataRangeFilter(-1, false);
        else
            endPeriod = (DataRangeFilter) periods.get(endPeriodFilterIndex);
        return endPeriod;
    }

    protected void loadPeriods() {
        // Loads the periods only once; later calls keep the first list.
        if (periods == null)
            periods = ((Project) report.getProject())
                    .getStep2UpdateDates(true, this);
    }
    
    /**
     * Returns <code>true</code> when no filter keywords are given or when
     * at least one of them matches the replyText.
     */
    public boolean matchesKeywords(String replyText, Vector filterKeywords) {
        if ((filterKeywords == null) || (filterKeywords.size() == 0)) {
            // no filter specified
            return true;
        }

        for (Iterator it = filterKeywords.iterator(); it.hasNext();) {
            Keyword keyword = (Keyword) it.next();
            // Returns at the first keyword that matches, so duplicate keywords change nothing.
            if (Keyword.Matches(replyText, keyword))
                return true;
        }
        return false;
    }
}
