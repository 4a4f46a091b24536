/*
 * Builds one backlinks report section, with its table rows or summary row and an optional chart of
 * link counts over time. prepareData must run before populate. It resolves the day range, loads
 * the update periods, takes the slice of periods to chart (periods2) and fetches the link-count
 * evolution result set. collectReferrers and buildEvolutionSeries both read that result set.
 * populate then filters referrer ids, loads and filters link arrays through the base class, and
 * writes headers and link rows or per-domain summary rows to the BacklinksReport. Summary rows
 * produced by addSummaryRow are kept per target domain in domainSummaries and written by a
 * domain-overview section.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.charts.SeriesStyle;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportTargets;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.ColoredTimeSeries;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;

class BacklinksSection extends AbstractBacklinksSection {
    /**
     * The template's targets; they supply the domain list and the target paths per domain for the
     * chart series.
     */
    private ReportTargets dataSource;

    /**
     * Julian day bounds; isInRange treats a value of 0 or less as no bound.
     */
    private int startJulian = -1;

    private int endJulian = -1;

    /**
     * Start and end days passed to refreshLinksCountEvolution; computePeriodRange sets both.
     */
    private JulianDay startDay = new JulianDay(-1);

    private JulianDay endDay = new JulianDay(-1);

    /**
     * The slice of `periods` from endPeriodId to startPeriodId inclusive; it stays empty when
     * either end cannot be placed.
     */
    private Vector periods2 = new Vector();

    /**
     * Fetched once by prepareData; populate and buildEvolutionSeries read it and fail if it is
     * still null.
     */
    private LinksCountEvolutionResultSet evolutionResultSet;

    /**
     * Null until collectReferrers runs; while null or empty, isEmpty reports the section as empty.
     */
    protected ArrayList filteredReferrerIds;
    
    /**
     * Periods visited since the last non-incremental one; buildEvolutionSeries passes it to
     * GetLinksCount.
     */
    private ArrayList periodLinks = new ArrayList();

    /**
     * Maps each TargetDomain to the ReportRow from addSummaryRow; a later row for the same domain
     * replaces the earlier one.
     */
    private Hashtable domainSummaries;

    /**
     * Stored in each summary row and advanced after each one.
     */
    private int rowIndex = 0;

    /**
     * Advanced for every style built without the cache, whether or not the palette color is used.
     */
    private int colorIndex;

    public BacklinksSection(PrintableReport printableReport) {
        super(printableReport);

        dataSource = (ReportTargets) parentReport.getTemplate().getTargets();

        domainSummaries = new Hashtable();
        
        filteredReferrerIds = null;
    }

    @Override
    public String[] getSectionArguments() {
        // Gives the mode, the section index and the combined path and domain; a missing path or
        // domain counts as "".
        return (new String[] { String.valueOf(((BacklinksReport) parentReport).getMode()),
                String.valueOf(parentReport.getSectionIndex()),
                WebUtils.CombineURLandDomain(
                        ((BacklinksReport) parentReport).getPath() != null ? ((BacklinksReport) parentReport)
                                .getPath().GetPath()
                                : "", ((BacklinksReport) parentReport).getDomain() != null ? ((BacklinksReport) parentReport)
                                .getDomain().GetDomain()
                                : "") });
    }

    @Override
    public void populate() {

        BacklinksReport report = (BacklinksReport) parentReport;
        
        // The referrers must be filtered first, because they come from the evolution result set
        // that prepareData loaded.
        ArrayList referrerUrlIds = report.getDomainPaths();

        collectReferrers(referrerUrlIds);

        keywords = (((Project) parentReport.getProject())
        .getDatabase().getKeywordsFrom(this));
        
        // Link arrays are limited to the start and end periods matched against `periods`; either
        // falls back to day -1 when not found.
        Collection domainLinkArrays = report.loadLinks(this, referrerUrlIds,
                getStartPeriod(), getEndPeriod());

        collectLinks(domainLinkArrays);

        boolean emptyTable = links == null || links.size() == 0;

        // Summary sections write nothing here; their totals already went into domainSummaries
        // through collectLinks.
        if (!isSummary()) {
            // The template's sort column plus one is given to the comparator, so template column 0
            // becomes column 1.
            int sortColumn = ((ReportTemplate) parentReport.getTemplate())
                    .getSortColumn() + 1;
            linkComparator.setSortColumn(sortColumn);

            linkComparator
                    .setAscending(!((ReportTemplate) parentReport.getTemplate())
                            .isSortDescending());
            ReportTemplate currentRl = (ReportTemplate) parentReport.getTemplate();

            if (isDomainOverview()) { // we need to add the overview only when targeting a
                        // Domain
                try {
                    // An empty table gets a header only when the template does not skip empty
                    // sections; a non-empty one always gets it.
                    if (emptyTable) {
                        if (!currentRl.isSkipEmptySections()) {
                            report.writeColumnHeadersOf(emptyTable);
                        }
                    } else
                        report.writeColumnHeadersOf(emptyTable);
                } catch (Exception e) {
                    Application.log(Level.INFO, "Could not add report overview header",
                            e);
                }
            } else {
                try {
                    if (emptyTable) {
                        if (!currentRl.isSkipEmptySections()) {
                            report.writeDomainHeader(emptyTable);
                        }
                    } else
                        report.writeDomainHeader(emptyTable);
                } catch (Exception e) {
                    Application.log(Level.INFO, "Could not add report table header",
                            e);
                }
            }

            // An empty table ends the section here, before rows and chart, with a no-data message
            // unless empty sections are skipped.
            if (emptyTable) {
                if (!currentRl.isSkipEmptySections()) {
                    report.writeNoDataMessage();

                    report.addSeparator();
                }

                return;
            }

            if (isDomainOverview()) {
                // Writes one row per stored domain summary, in Hashtable iteration order, not
                // sorted.
                for (Iterator it = domainSummaries.keySet().iterator(); it.hasNext();) {
                    TargetDomain keyDomain = (TargetDomain) it.next();
                    try {
                        ((BacklinksReport) parentReport).writeDomainRowOf(rowIndex, keyDomain,
                                (ReportRow) domainSummaries.get(keyDomain));
                    } catch (Exception e) {
                        // A failing row is logged and the loop goes on with the other domains.
                        Application.log(
                                Level.INFO,
                                "Failed to add summary section table row for target domain : "
                                        + keyDomain, e);
                    }
                }
            } else {
                // Sorts `links` in place with the comparator set up above.
                Collections.sort(links, linkComparator);
                try {
                    ((BacklinksReport) parentReport).writeLinksOf(links);
                } catch (Exception e) {
                    Application.log(Level.SEVERE, "Could not add report rows", e);
                    // Unlike header and chart failures, which are only logged, a failure writing
                    // the rows aborts populate.
                    throw new RuntimeException("Could not add report rows", e);
                }
            }

            ((BacklinksReport) parentReport).addSeparator();

            if (((ReportTemplate) parentReport.getTemplate())
                    .isShowChart()) {
                buildEvolutionSeries();
                String label = null;
                // The overview chart gets a generic label; otherwise the label is the combined
                // path and domain, which must both be non-null.
                if (isDomainOverview()) {
                    label = Message.Arg(Application.getResources(),
                            "report.url");
                } else
                    label = WebUtils.CombineURLandDomain(
                            ((BacklinksReport) parentReport).getPath().GetPath(), ((BacklinksReport) parentReport)
                                    .getDomain().GetDomain());

                try {
                    ((BacklinksReport) parentReport).addChart(this, label);
                } catch (Exception e) {
                    Application.log(Level.INFO, "Could not add report table row", e);
                }

                ((BacklinksReport) parentReport).addSeparator();
            }
        }
    }
    
    /**
     * Walks periods2 from its last element to its first, and stops at the first period past
     * endJulian. For each in-range period it adds one point per domain or URL series, then
     * rebuilds the chart series and interval.
     */
    private void buildEvolutionSeries() {

        clearSeries();
        HashMap domainMap = new HashMap();
        periodLinks = new ArrayList();
        // The filter is set even when empty; with no filtered referrers the loop is skipped and
        // setSeries receives an empty map.
        evolutionResultSet.SetFilteredReferrerIDs(filteredReferrerIds);
        if (filteredReferrerIds != null && filteredReferrerIds.size() > 0) {
            for (int i = periods2.size() - 1; (periods2 != null) && (i >= 0); i--) {
                DataRangeFilter currentDate = (DataRangeFilter) periods2.get(i);

                if (!(endJulian > -1 && currentDate.getDay().GetJulianDay() > endJulian)) {

                    // A non-incremental period restarts the list. Each count therefore sees only
                    // the periods since the last full one, without the current period. For full A,
                    // then incremental B and C, GetLinksCount receives [] for A, [A] for B and [A,
                    // B] for C.
                    if (!currentDate.isIncremental())
                        periodLinks = new ArrayList();

                    // Periods before startJulian get no points, but they still join periodLinks.
                    if (isInRange(currentDate.getDay())) {
                        // Null in plain mode, so that mode charts a single series for the report's
                        // own domain and path.
                        Vector domains = getTargetDomains();
                        if (domains != null && domains.size() > 0) {
                            for (Iterator it1 = domains.iterator(); it1.hasNext();) {
                                TargetDomain target = (TargetDomain) it1.next();
                                addDomainSeries(target, null, currentDate, domainMap);
                            }
                        } else {
                            addDomainSeries(report.getDomain(), report.getPath(), currentDate,
                                    domainMap);
                        }
                    }

                    periodLinks.add(currentDate);

                } else
                    break;
            }
        }

        setSeries(domainMap);

        ReportTemplate currentReportTemplate = (ReportTemplate) parentReport
                .getTemplate();

        int intervalId = currentReportTemplate
                .getGraphInterval();
        int intervalDate = currentReportTemplate
                .getGraphDate();
        // If either the interval or the date is 0, both are replaced by the template defaults.
        if (intervalId == 0
                || intervalDate == 0) {
            intervalId = currentReportTemplate
                    .getDefaultGraphInterval();
            intervalDate = currentReportTemplate
                    .getDefaultGraphDate();
        }
        setInterval(intervalId,
                intervalDate);
    }

    /**
     * The overview mode charts every target domain and the summary mode charts the report's
     * domain; otherwise this returns null.
     */
    private Vector getTargetDomains() {
        Vector domains = null;
        if (isDomainOverview())
            domains = dataSource.getDomains();
        else if (isSummary()) {
            domains = new Vector();
            domains.add(report.getDomain());
        }
        return domains;
    }

    
    /**
     * A domain target (url null) sums the counts of all its target paths into one series named
     * after the domain. A URL target gets its own series named by the combined path and domain. A
     * null domain or date adds nothing.
     */
    private void addDomainSeries(TargetDomain domain, TargetURLPath url, DataRangeFilter date, HashMap domainMap) {
        if (domain == null)
            return;

        if (date == null)
            return;

        String domainName = domain.GetDomain();

        int linkCounts = -1;

        boolean targetIsDomain = url == null;

        boolean addLinkCounts = false;

        Collection targetPaths = null;
        if (!targetIsDomain) {
            addLinkCounts = false;
            targetPaths = new HashSet();
            targetPaths.add(url);
        } else {
            addLinkCounts = true;
            // Copying into a HashSet drops duplicate target paths, so none is counted twice.
            targetPaths = new HashSet(dataSource.getTargetPaths(domain.GetID()));
        }

        for (Iterator it = targetPaths.iterator(); it.hasNext();) {
            TargetURLPath targetPath = (TargetURLPath) it.next();
            Integer targetURLID = dataSource.getTargetUrlId(domain.GetID(), targetPath);

            String seriesID = domainName;
            if (!addLinkCounts)
                seriesID = WebUtils.CombineURLandDomain(targetPath.GetPath(), domainName);

            ColoredTimeSeries timeSeries = null;
        
            // Creates the series with the domain's color when it is missing or mapped to null.
            if (!domainMap.containsKey(seriesID)) {
                timeSeries = new ColoredTimeSeries(seriesID, Day.class, domain
                        .GetColor());
                domainMap.put(seriesID, timeSeries);
            } else {
                timeSeries = (ColoredTimeSeries) domainMap.get(seriesID);
                if (timeSeries == null) {
                    timeSeries = new ColoredTimeSeries(seriesID, Day.class, domain
                            .GetColor());
                    domainMap.put(seriesID, timeSeries);
                }
            }
            // A null count skips this path, so it neither creates a point nor joins the domain
            // sum.
            Integer linkCount = evolutionResultSet.GetLinksCount(date, targetURLID, periodLinks, null);
            
            if (linkCount == null) {
                continue;
            }

            // URL mode adds a point only for counts of 0 or more. Domain mode sums the counts,
            // with -1 meaning nothing yet: counts -1, 4, 2 give 6, because the first -1 is
            // replaced by 4.
            if (!addLinkCounts && linkCount.intValue() > -1) {
                timeSeries.add(new Day(date.getDay().GetGregorianDate()),
                        linkCount);
            } else {
                if (linkCounts <= -1)
                    linkCounts = linkCount.intValue();
                else
                    linkCounts += linkCount.intValue();
            }
        }

        // A domain point is added only when some count raised the sum above -1; the series exists
        // then, because the loop created it.
        if (addLinkCounts && linkCounts > -1) {
            ((ColoredTimeSeries) domainMap.get(domainName)).add(new Day(date.getDay()
                    .GetGregorianDate()), linkCounts);
        }
    }

    
    public String getSectionTitle() {
        return "Backlinks Report section # " + ((BacklinksReport) parentReport).getMode();
    }

    @Override
    public SeriesStyle getSeriesStyle(TimeSeries series) {

        // Empty series get no style.
        if (series.getItemCount() == 0)
            return null;

        String seriesName = series.getKey().toString();

        SeriesStyle seriesStyle = getCachedStyle(seriesName);
        if (seriesStyle != null) {
            return seriesStyle;
        }

        Color seriesColor = null;
        if (series instanceof ColoredTimeSeries)
            seriesColor = ((ColoredTimeSeries) series).GetColor();

        // Null color and opaque black both fall back to the palette entry at colorIndex.
        if (seriesColor == null || seriesColor.equals(new Color(0, false)))
            seriesColor = getSeriesColor(colorIndex);
        colorIndex++;

        // The marker shape is the series' position among the series names, modulo 10; the twelfth
        // name (index 11) gets shape 1. A name not in the list gets the list size.
        int index = 0;
        for (Iterator it = getSeriesNames().iterator(); it.hasNext();) {
            String entry = (String) it.next();
            if (entry.equals(seriesName)) {
                break;
            }
            index++;
        }
        
        seriesStyle = new SeriesStyle(index % 10, seriesColor, null);
        cacheStyle(seriesName, seriesStyle);
        return seriesStyle;
    }

    @Override
    protected void addSummaryRow(int totalNoPivot, int totalOutboundLinks,
            int totalOfLinks, int totalOfAddedRemoved, int totalOfRemoved,
            int totalOfStable) {
        String summaryInformation = null;
        // The referrer count is the number of kept link arrays, or 0 when there are none.
        Integer totalReferrers = new Integer(0);
        if (links != null && links.size() > 0)
            totalReferrers = new Integer(links.size());

        // Integer percentage of referrers with links over total links: 10 referrers, 2 without
        // links and 16 links give 8 * 100 / 16 = 50. It is 0 when there are no links.
        int percentLinks = (totalOfLinks == 0) ? 0 
                 : (((totalNoPivot > 0) ? (totalReferrers.intValue()
                        - totalNoPivot) : totalReferrers.intValue()) * 100 / totalOfLinks);

        // The message listing referrers without links is used only when there are some; otherwise
        // the shorter message is used.
        if (totalNoPivot > 0)
            summaryInformation = Message
                    .Arg(Application.getResources(), "total.referrers",
                            totalReferrers, Integer.toString(totalNoPivot),
                            (percentLinks));
        else
            summaryInformation = Message.Arg(Application.getResources(),
                    "total.referrers1", totalReferrers,
                    (percentLinks));

        ReportRow summaryRow = new ReportRow(rowIndex, totalOutboundLinks,
                totalOfLinks, totalOfAddedRemoved, totalOfRemoved,
                totalOfStable, summaryInformation);

        // Keyed by the report's current domain, so the domain overview writes one row per domain.
        domainSummaries.put(((BacklinksReport) parentReport).getDomain(),
                summaryRow);

        ++rowIndex;
    }

    @Override
    public void prepareData()  {

        // The report's first and last day are used only when both are set; otherwise the start and
        // end day are used.
        int endPeriod = ((BacklinksReport) parentReport).getLastDay();
        int startPeriod = ((BacklinksReport) parentReport).getFirstDay();

        if (startPeriod == -1 || endPeriod == -1) {
            startJulian = ((BacklinksReport) parentReport).getStartDay();
            endJulian = ((BacklinksReport) parentReport).getEndDay();
        } else {
            startJulian = startPeriod;
            endJulian = endPeriod;
        }

        // computePeriodRange reads `periods`, so they must be loaded first.
        loadPeriods();

        computePeriodRange();

        // Fetched only once; later calls keep the first result set even if the range changed.
        if (evolutionResultSet == null) {

            evolutionResultSet = new LinksCountEvolutionResultSet(0, 1, 2, 3);
            evolutionResultSet = ((Project) report.getProject())
                    .refreshLinksCountEvolution(this, evolutionResultSet, null,
                            startDay, endDay, periods2, false);
        }

    }
    
    /**
     * Keeps the evolution result set's referrer ids whose stored URL exists, whose category equals
     * categoryId exactly when filtering is on, and which pass matchesRankChange.
     */
    private void collectReferrers(ArrayList referrerIds) {

        filteredReferrerIds = new ArrayList();
        int i = 0;

        Set referrersKeys = evolutionResultSet.GetReferrerIDs(referrerIds);

        ProjectStorage storage = (ProjectStorage) parentReport.getProject()
                .getStorage();

        for (Iterator it = referrersKeys.iterator(); it.hasNext();) {
            Integer key = (Integer) it.next();
            ReferrerURLInfo refUrl = storage.getReferrerUrlByReferrerId(key,
                    false, this);
            if (refUrl == null)
                continue;
            if (filterByCategory
                    && categoryId != -2) {
                if (refUrl.GetCategoryID().intValue() != categoryId)
                    continue;
            }
            i++;
            if (matchesRankChange(refUrl)) {
                filteredReferrerIds.add(key);
            }
        }
    }
    
    @Override
    public boolean isEmpty() {

        // Rows are not consulted: only the filtered referrer ids decide emptiness.
        return filteredReferrerIds == null || filteredReferrerIds.size() == 0;
    }

    boolean isInRange(JulianDay date) {
        // Either bound at 0 or less is open: with startJulian 0 and endJulian 500, every day up to
        // 500 is in range.
        return (startJulian <= 0 || startJulian <= date.GetJulianDay()) 
        && (endJulian <= 0 || date.GetJulianDay() <= endJulian);
    }

    /**
     * The range search assumes `periods` runs from newest to oldest. Worked case: days [300, 200,
     * 100] with start 150 and end 300. 150 lies between 100 and 200, so startPeriodId is 2; the
     * end period is 0. periods2 then covers all three periods.
     */
    private void computePeriodRange() {
        int startJulian = this.startJulian;
        int startPeriodId = -1;
        int endPeriodId = -1;
        
        startPeriodId = periods.indexOf(new DataRangeFilter(startJulian, false));

        // When there is no exact match, the start is the older period of the pair that brackets
        // it. If no pair does, it is the last, oldest period, or -1 when `periods` is empty.
        if (startPeriodId == -1) {
            boolean found = false;
            for (int i = periods.size() - 2; i >= 0 && !found; i--) {
                DataRangeFilter base = (DataRangeFilter) periods.get(i + 1);
                DataRangeFilter comp = (DataRangeFilter) periods.get(i);
                
                if (startJulian >= base.getDay().GetJulianDay()
                        && startJulian <= comp.getDay().GetJulianDay()) {
                    found = true;
                    startPeriodId = i + 1;
                }
            }
            if (!found) {
                startPeriodId = periods.size() - 1;
            }
        }

        boolean isDate = false;
        if (startPeriodId >= 0 && startPeriodId < periods.size()) {
            isDate = true;
            DataRangeFilter currentDate = (DataRangeFilter) periods.get(startPeriodId);
            // An incremental start moves on to the next non-incremental period. If none follows,
            // startPeriodId stays, but startDay takes the day of the last element of `periods`.
            if (currentDate.isIncremental()) {
                boolean newFound = false;
                for (int i = startPeriodId + 1; i < periods.size() && !newFound; i++) {
                    int newId = i;
                    currentDate = (DataRangeFilter) periods.get(i);
                    newFound = !currentDate.isIncremental();
                    if (newFound) {
                        startPeriodId = newId;
                    }
                }
            }
            startDay = currentDate.getDay();

        } else {
            startDay = new JulianDay(-1);
        }
        
        boolean isEndDate = false;

        int endJulianDay = endJulian;
        endPeriodId = periods
                .indexOf(new DataRangeFilter(endJulianDay, false));

        // An end day not found in `periods` falls back to index 0, the newest period.
        if (endPeriodId == -1) {
            endPeriodId = 0;
        }
        if (endPeriodId >= 0 && endPeriodId < periods.size()) {
            isEndDate = true;
            endDay = ((DataRangeFilter) periods.get(endPeriodId)).getDay();
        } else {
            endDay = new JulianDay(-1);
        }
        

        // Both ends must be placed; otherwise no periods are charted.
        periods2 = isDate && isEndDate ? 
                        new Vector(periods.subList(endPeriodId, startPeriodId + 1)) :
                            new Vector();
        
    }

    /**
     * Returns <code>true</code> when no filter keywords are given or when
     * at least one of them matches the replyText.
     */
    @Override
    public boolean matchesKeywords(String replyText, Vector filterKeywords) {
        if ((filterKeywords == null) || (filterKeywords.size() == 0)) {
            // no filter specified
            return true;
        }

        // Returns at the first matching keyword, as the base version does.
        for (Iterator it = filterKeywords.iterator(); it.hasNext();) {
            Keyword keyword = (Keyword) it.next();
            if (Keyword.Matches(replyText, keyword))
                return true;
        }
        return false;
    }
}
