/*
 * Builds one section of a search engine report: table rows of link counts per target path, domain
 * and search engine, and for paginated output a time chart of the same data. buildData loads the
 * report's results and then runs one of two row builders, chosen by whether the report groups by
 * search engine. Both builders read values through createEntry, which drops entries that the
 * template filter rejects, and both write rows and headers through the owning SearchEngineReport.
 * When rows were written and the format is paginated, fillResultSet turns the date-keyed result
 * set into time series, and createSeriesStyle and colorAt give each series a shape and a color.
 * The summaryMode flag and the report's grouping together decide the section level, the header
 * kind, the query's second column and how the series are named.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.ChartSection;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.AbstractTargetReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.PrintableReport;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;

/**
 * One instance serves one section. Target paths and engine ids must be set before buildData or
 * getQuery runs, since both read them.
 */
public class SearchEngineChart2 extends ChartSection {
    /**
     * Fallback colors for series whose domain has no color of its own; colorAt wraps any index
     * over this array, so any number of series gets a color.
     */
    public static Color[] palette = new Color[]{new Color(51, 102, 0), new Color(153, 153, 0), new Color(153, 51, 0), new Color(153, 0, 51), new Color(153, 0, 153), new Color(0, 0, 153), new Color(0, 153, 153), new Color(0, 204, 153), new Color(51, 204, 0), new Color(204, 204, 0), new Color(204, 153, 0), new Color(204, 102, 0), new Color(204, 0, 102), new Color(204, 0, 204), new Color(153, 0, 204), new Color(0, 0, 204), new Color(0, 102, 204), new Color(0, 153, 204), new Color(0, 204, 204), new Color(0, 255, 51), new Color(204, 255, 0), new Color(255, 204, 0), new Color(255, 153, 0), new Color(255, 102, 0), new Color(255, 0, 102), new Color(204, 0, 255), new Color(153, 0, 255), new Color(0, 51, 255), new Color(0, 153, 255), new Color(0, 204, 255), new Color(51, 255, 204), new Color(51, 255, 51), new Color(204, 255, 51), new Color(204, 255, 51), new Color(255, 204, 51), new Color(255, 153, 51), new Color(255, 153, 51), new Color(255, 51, 153), new Color(255, 51, 255), new Color(153, 51, 255), new Color(102, 0, 255), new Color(51, 51, 255), new Color(51, 153, 255), new Color(51, 204, 255), new Color(102, 255, 204), new Color(102, 255, 153), new Color(204, 255, 102), new Color(255, 204, 102), new Color(255, 153, 102), new Color(255, 102, 153), new Color(255, 102, 255), new Color(153, 102, 255), new Color(102, 102, 255), new Color(102, 153, 255), new Color(153, 255, 204), new Color(204, 255, 153), new Color(255, 255, 153), new Color(255, 153, 153), new Color(255, 153, 255), new Color(204, 153, 255), new Color(153, 153, 255), new Color(153, 204, 255), new Color(153, 255, 255), new Color(204, 255, 204), new Color(255, 255, 204), new Color(255, 204, 204), new Color(255, 204, 255), new Color(204, 204, 255), new Color(204, 255, 255)};
    /**
     * Maps a path id (Integer) to its TargetURLPath. The row builders iterate its keys,
     * fillResultSet and addDomainDailyTotal look paths up by id, and getQuery lists the keys in
     * its TargetID filter.
     */
    private Hashtable targetPaths = new Hashtable();
    /**
     * Engine ids for the query's SearchEngineID filter; an empty list leaves that filter out.
     */
    private ArrayList searchEngineIds = new ArrayList();
    /**
     * Created on the first getResultSet call and reused after that; fillResultSet reads it as
     * date, then secondary id, then value.
     */
    private HashtableResultSet resultSet;
    /**
     * Next palette slot handed out by createSeriesStyle; assignSeriesColors resets it to 0.
     */
    private int colorIndex;
    private boolean summaryMode;

    public SearchEngineChart2(PrintableReport report) {
        super(report, "chart.search.engine");
    }

    /** True for the summary section of a group, false for the section of one domain and engine. */
    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    public boolean isGroupedByDomain() {
        return summaryMode;
    }

    @Override
    public String getSectionLevelKey() {
        // Summary sections sit one level above the per-item sections they head.
        return this.isGroupedByDomain() ? "gen.report.section.level1" : "gen.report.section.level2";
    }

    @Override
    public String[] getSectionArgs() {
        // The args are the section index, the report id and the group's own name. That name is the
        // engine id when the report groups by search engine and the domain otherwise. Per-item
        // sections add the other name as a fourth arg, so an engine group with domain example.org
        // gives [index, id, engine, example.org].
        return this.isGroupedByDomain() ? new String[]{String.valueOf(((SearchEngineReport) this.report).getSectionIndex()), String.valueOf(this.report.getReportId()), ((SearchEngineReport) this.report).isGroupBySearchEngine() ? ((SearchEngineReport) this.report).getSearchEngineId() : ((SearchEngineReport) this.report).getTargetDomain().GetDomain()} : new String[]{String.valueOf(((SearchEngineReport) this.report).getSectionIndex()), String.valueOf(this.report.getReportId()), ((SearchEngineReport) this.report).isGroupBySearchEngine() ? ((SearchEngineReport) this.report).getSearchEngineId() : ((SearchEngineReport) this.report).getTargetDomain().GetDomain(), ((SearchEngineReport) this.report).isGroupBySearchEngine() ? ((SearchEngineReport) this.report).getTargetDomain().GetDomain() : ((SearchEngineReport) this.report).getSearchEngineId()};
    }

    public void setTargetPaths(Hashtable targetPaths) {
        // Stores the caller's table itself, so later changes to it show through here.
        this.targetPaths = targetPaths;
    }

    public void setSearchEngineIds(Collection searchEngineIds) {
        // Copies into a fresh list so the caller's collection is not held; setSearchEngineId below
        // replaces it with a one-element list.
        this.searchEngineIds = new ArrayList();
        this.searchEngineIds.addAll(searchEngineIds);
    }

    public void setSearchEngineId(String id) {
        this.searchEngineIds = new ArrayList();
        this.searchEngineIds.add(id);
    }

    @Override
    public void buildData() {
        ((SearchEngineReport) this.report).loadResults();
        // Results are loaded first because createEntry reads them through containsKey and
        // getIntValue.
        if (!((SearchEngineReport) this.report).isGroupBySearchEngine()) {
            this.buildTotalChartRows();
        } else {
            this.buildChartData();
        }
    }

    /**
     * Writes the rows for a report grouped by search engine. In summary mode each visible domain
     * gets a total row, followed by a row for each of its paths when the domain has more than one
     * path. Otherwise the report's one domain gets a row per path and, when there is more than one
     * target path, a total row.
     */
    public void buildChartData() {
        SearchEngineReport report = (SearchEngineReport) this.report;
        AbstractTargetReport delegate = (AbstractTargetReport) this.report.getTemplate().getTemplateDelegate();
        String searchEngine = ((SearchEngineReport) this.report).getSearchEngineId();
        // ctr numbers the rows in summary mode; searchEngineId numbers them in the per-domain
        // branch.
        int ctr = 0;
        int searchEngineId = 0;
        // Stays true until createEntry yields any entry; at the end it chooses between the no-data
        // block and the chart.
        boolean emptySection = true;
        boolean somethingFound;

        if(isGroupedByDomain()) {
            // A summary section whose summary is excluded writes nothing, not even a no-data
            // message.
            if(((ReportTemplate)report.getTemplate()).isExcludeSummary()) {
                return;
            }

            TargetDomain visibleTarget;
            Hashtable describe;
            somethingFound = false;
            Vector visibleKeys = delegate.getVisibleKeys();

            for(int i = 0; i < visibleKeys.size(); ++i) {
                // Sums this domain's path entries for its total row.
                DomainStats domainStats = new DomainStats(searchEngine);
                visibleTarget = (TargetDomain)visibleKeys.get(i);
                describe = delegate.getPathsByKey(visibleTarget.GetID());
                // The domain row takes the index before its path rows: with two paths the domain
                // row is n and its paths are n+1 and n+2.
                int domainCounter = ctr;
                boolean domainFound = false;
                ++ctr;
                TargetURLPath path = null;
                ArrayList linkStats = new ArrayList();

                // Only paths that belong to this domain and are also in targetPaths count. The
                // order follows the Hashtable's key order.
                for(Integer pathKey : (Set<Integer>) this.targetPaths.keySet()) {
                    if(describe.containsKey(pathKey)) {
                        path = (TargetURLPath) this.targetPaths.get(pathKey);
                        DomainStats stats = createEntry(pathKey, searchEngine, delegate);
                        if(stats == null)
                            continue;

                        if(emptySection) {
                            emptySection = false;
                        }
                        domainFound = true;

                        domainStats.accumulate(stats);
                        ArrayList domainStatsList = new ArrayList<DomainStats>();
                        domainStatsList.add(stats);
                        // Path rows are written only for domains with more than one path; this
                        // checks all of the domain's paths, not only those found here.
                        if(describe.size() > 1) {
                            ReportRow linkRow = new ReportRow(ctr, visibleTarget.GetDomain(), path == null ? "" : path.GetPath(), visibleTarget.GetColor(), this.report.getTemplate().isColor(), domainStatsList, true);
                            linkStats.add(linkRow);
                            ++ctr;
                        }
                    }
                }
                ArrayList statsList = new ArrayList<DomainStats>();
                statsList.add(domainStats);
                if(domainFound) {
                    // The header is written once, before the first domain that has data;
                    // emptySection is already false at this point.
                    if(!somethingFound) {
                        somethingFound = true;
                        ((SearchEngineReport) this.report).writeSearchEngineGroupHeader(emptySection);
                    }

                    ReportRow domainRow = new ReportRow(domainCounter, visibleTarget.GetDomain(), null, visibleTarget.GetColor(), this.report.getTemplate().isColor(), statsList, false);
                    // Put at the front so that, in the single writeRows call, the domain total
                    // comes before its path rows.
                    linkStats.add(0, domainRow);
                    report.writeRows(linkStats);
                }
                else {
                    // A domain without data writes no row, so it gives its index back.
                    ctr = domainCounter;
                }
            }
        }
        else {
            // A per-item section is skipped entirely when the template shows only summaries.
            if(((ReportTemplate)report.getTemplate()).isShowOnlySummary()) {
                return;
            }

            // Sums the domain's path entries for the total row written after the loop.
            DomainStats engineStats = new DomainStats(searchEngine);
            TargetDomain target = report.getTargetDomain();
            Hashtable domainPaths = delegate.getPathsByKey(target.GetID());
            TargetURLPath path = null;

            for (Integer integer : (Set<Integer>) this.targetPaths.keySet()) {
                if (!domainPaths.containsKey(integer)) {
                    continue;
                }

                path = (TargetURLPath) this.targetPaths.get(integer);
                DomainStats stats = this.createEntry(integer, searchEngine, delegate);
                if (stats == null) {
                    continue;
                }

                // The header is written once, right before the first path row, and always with
                // false because data was just found.
                if (emptySection) {
                    emptySection = false;
                    ((SearchEngineReport) this.report).writeGroupHeader(emptySection);
                }

                engineStats.accumulate(stats);
                ArrayList<DomainStats> statsList = new ArrayList<DomainStats>();
                statsList.add(stats);
                // Each written path row takes the next index; a path id with no TargetURLPath is
                // written with a null path.
                report.writeRow(searchEngineId, target.GetDomain(), path == null ? null : path.GetPath(), target.GetColor(), statsList);
                searchEngineId++;
            }

            // The total row, labelled with the domain.page message, follows only when data was
            // found and targetPaths holds more than one path. It takes the index after the last
            // path row.
            if(!emptySection && this.targetPaths.size() > 1) {
                ArrayList statsList = new ArrayList<DomainStats>();
                statsList.add(engineStats);
                report.writeRow(searchEngineId, target.GetDomain(), Message.Arg(Application.ds(), "domain.page"), target.GetColor(), statsList);
            }

            searchEngineId++;
        }

        ReportTemplate template = (ReportTemplate) this.report.getTemplate();
        // With no entry at all, the section still gets its header and a no-data message unless the
        // template excludes empty sections. No chart is drawn in either case.
        if(emptySection) {
            if(!template.isExcludeEmptySections()) {
                if(this.isGroupedByDomain()) {
                    ((SearchEngineReport) this.report).writeSearchEngineGroupHeader(emptySection);
                }
                else {
                    ((SearchEngineReport) this.report).writeGroupHeader(emptySection);
                }

                report.addNoDataMessage();
                report.flush();
            }
            return;
        }

        report.flush();
        // The chart is built only for paginated output, after the table rows are flushed.
        if(((ReportTemplate)this.report.getTemplate()).isPaginatedFormat()) {
            this.fillResultSet();
            report.writeChart(this);
            report.flush();
        }
    }

    /**
     * Writes the rows for a report not grouped by search engine, one row per target path of the
     * report's domain. In summary mode each row holds a total entry first and then one entry per
     * engine with data. Otherwise each row holds the entry of the single engine. A total row over
     * all paths follows when there is more than one path.
     */
    public void buildTotalChartRows() {
        String domain = ((SearchEngineReport) this.report).getTargetDomain().GetDomain();
        AbstractTargetReport delegate = (AbstractTargetReport) ((SearchEngineReport) this.report).getTemplate().getTemplateDelegate();
        SearchEngineReport report = (SearchEngineReport) this.report;
        // Running sums keyed by engine key, plus "total" in summary mode; the first entry stored
        // for a key becomes its accumulator.
        Hashtable domains = new Hashtable();
        int section = 0;
        boolean emptySection = true;
        // Engine keys that had data for any path so far; handed to writeSummaryGroup along with
        // the first row.
        Vector<String> removedDomains = new Vector<String>();
        // Makes sure the summary group header is written only once, before the first row.
        boolean chartAttached = false;

        for(Integer pathKey : (Set<Integer>) this.targetPaths.keySet()) {
            TargetURLPath path = (TargetURLPath) this.targetPaths.get(pathKey);
            ArrayList sectionRow = new ArrayList();
            DomainStats entryStats = null;
            // When summary mode is on but the summary is excluded, the single-engine branch below
            // runs instead.
            if(this.isGroupedByDomain() && !((ReportTemplate)report.getTemplate()).isExcludeSummary()) {
                // The total entry leads the row, ahead of the per-engine entries.
                entryStats = new DomainStats(Message.Arg(AbstractApplication.ds(), "total"));
                sectionRow.add(entryStats);

                for(String se_id : (Vector<String>) delegate.getSelectedOrAllKeys()) {
                    DomainStats domainStats = this.createEntry(pathKey, se_id, delegate);
                    if(domainStats == null) {
                        continue;
                    }

                    if(!removedDomains.contains(se_id)) {
                        removedDomains.add(se_id);
                    }

                    if(emptySection) {
                        emptySection = false;
                    }

                    sectionRow.add(domainStats);
                    entryStats.accumulate(domainStats);
                    this.accumulateEntry(domains, se_id, domainStats);
                }

                // Added to the running total even when no engine had data for this path.
                this.accumulateEntry(domains, "total", entryStats);
            }
            else if(!((ReportTemplate)report.getTemplate()).isShowOnlySummary()) {
                String se_id = ((SearchEngineReport) this.report).getSearchEngineId();
                entryStats = this.createEntry(pathKey, se_id, delegate);
                // A path without a passing entry is skipped before ++section, so in this branch
                // the row indexes count only written rows.
                if(entryStats == null) {
                    continue;
                }

                if(emptySection) {
                    emptySection = false;
                    ((SearchEngineReport) this.report).writeGroupHeader(false);
                }

                sectionRow.add(entryStats);
                this.accumulateEntry(domains, se_id, entryStats);
            }

            // Once any data has been found, every later path writes a row, so in summary mode a
            // path with no engine data still gets a row holding only its total entry.
            if(!emptySection) {
                if(!chartAttached) {
                    chartAttached = true;
                    if(this.isGroupedByDomain() && !((ReportTemplate)report.getTemplate()).isExcludeSummary()) {
                        report.writeSummaryGroup(removedDomains, true, emptySection);
                    }
                }

                report.writeRow(
                        section,
                        domain,
                        path == null ? null : path.GetPath(),
                        sectionRow
                );
            }

            // In summary mode, section counts every path, whether it was written or not.
            ++section;
        }

        if(emptySection) {
            if(!((ReportTemplate)this.report.getTemplate()).isExcludeEmptySections()) {
                if(this.isGroupedByDomain() && !((ReportTemplate)report.getTemplate()).isExcludeSummary()) {
                    ((SearchEngineReport) this.report).writeSummaryGroup(delegate.getSelectedOrAllKeys(), true, emptySection);
                    report.addNoDataMessage();
                    report.flush();
                }
                else if(!((ReportTemplate)report.getTemplate()).isShowOnlySummary()) {
                    ((SearchEngineReport) this.report).writeGroupHeader(emptySection);
                    report.addNoDataMessage();
                    report.flush();
                }
            }
        }
        else {
            ArrayList total = new ArrayList();
            // Summary totals are the running total first, then each selected input's sum in the
            // delegate's input order; an input that had no data adds null.
            if(this.isGroupedByDomain() && !((ReportTemplate)this.report.getTemplate()).isExcludeSummary()) {
                total.add(domains.get("total"));
                Vector inputs = delegate.getSelectedInputs();

                for(int i = 0; i < inputs.size(); ++i) {
                    total.add(domains.get((String) inputs.elementAt(i)));
                }
            }
            else {
                // Otherwise the total is the running sum of this section's one engine.
                total.add(domains.get(((SearchEngineReport) this.report).getSearchEngineId()));
            }

            // The all-paths row is written only when there is more than one target path, at the
            // index after the last path row.
            if(this.targetPaths.size() > 1) {
                report.writeRow(section, domain, Message.Arg(Application.ds(), "domain.page"), total);
            }

            report.flush();
            if(((ReportTemplate)this.report.getTemplate()).isPaginatedFormat()) {
                this.fillResultSet();
                report.writeChart(this);
                report.flush();
            }
        }
    }

    /**
     * Reads one engine's start value and current value for one path. se_key is mapped through the
     * delegate to the id the loaded results use, but the entry keeps se_key as its label. Returns
     * null when the results hold nothing for that pair or when passesFilter rejects the entry, and
     * callers skip null.
     */
    private DomainStats createEntry(Integer path_id, String se_key, AbstractTargetReport delegate) {
        String se_id = delegate.getSearchEngineId(se_key);
        if(!((SearchEngineReport) this.report).containsKey(se_id, path_id)) {
            return null;
        }
        else {
            DomainStats entry = new DomainStats(se_key);
            entry.setRank(((SearchEngineReport) this.report).getIntValueForStart(se_id, path_id));
            entry.setCount(((SearchEngineReport) this.report).getIntValue(se_id, path_id));
            return this.passesFilter(entry) ? entry : null;
        }
    }

    /**
     * The first entry for a key is stored as it is, and later entries are accumulated into it, so
     * that same object changes with each call.
     */
    private void accumulateEntry(Hashtable domains, String se_id, DomainStats domainStats) {
        if(domains.get(se_id) == null) {
            domains.put(se_id, domainStats);
        }
        else {
            DomainStats acu = (DomainStats)domains.get(se_id);
            acu.accumulate(domainStats);
        }

    }

    /**
     * Rebuilds the chart's series from the result set. The four combinations of report grouping
     * and summary mode each pick which secondary key is read per date and how the series is named:
     * by domain with its paths summed, by the report's engine key, by each selected engine key, or
     * by the path joined to the domain. These match the column that getQuery picks through
     * isSearchEngineMode.
     */
    private void fillResultSet() {
        this.clearData();
        this.setHeaderTitle(Application.ds(), ((SearchEngineReport) this.report).getReportTitle());
        // Dates are the result set's primary keys, strings that hold a Julian day number.
        Vector dates = new Vector(this.resultSet.GetKeys());
        HashMap chartSeries = new HashMap();
        AbstractTargetReport delegate = (AbstractTargetReport) this.report.getTemplate().getTemplateDelegate();
        SearchEngineReport report = (SearchEngineReport) this.report;

        for(int i = 0; i < dates.size(); ++i) {
            String date = (String)dates.get(i);
            if(((SearchEngineReport) this.report).isGroupBySearchEngine()) {
                String se_id = report.getSearchEngineId();
                String se_engine = delegate.getSearchEngineId(se_id);
                if(this.isGroupedByDomain()) {
                    Vector key = delegate.getVisibleKeys();

                    for(int j = 0; j < key.size(); ++j) {
                        TargetDomain target = (TargetDomain)key.elementAt(j);
                        this.addDomainDailyTotal(chartSeries, target, date, delegate);
                    }
                }
                else if(this.resultSet.GetSecondaryKeys(date).contains(se_engine)) {
                    this.addDailyValue(chartSeries, se_id, date, se_engine);
                }
            }
            else {
                TargetDomain target = report.getTargetDomain();
                if(this.isGroupedByDomain()) {
                    Collection searchEngIds = this.resultSet.GetSecondaryKeys(date);
                    Vector key = delegate.getSelectedOrAllKeys();

                    for(int j = 0; j < key.size(); ++j) {
                        String se_id = (String)key.elementAt(j);
                        String se_key = delegate.getSearchEngineId(se_id);
                        // The result set holds mapped ids, so each selected key is mapped before
                        // the lookup, while the series keeps the unmapped key as its name.
                        if(searchEngIds.contains(se_key)) {
                            this.addDailyValue(chartSeries, se_id, date, se_key);
                        }
                    }
                }
                else {
                    for (String pathIdStr : (Collection<String>) this.resultSet.GetSecondaryKeys(date)) {
                        Integer pathId = Integer.valueOf(pathIdStr);
                        TargetURLPath path = (TargetURLPath) this.targetPaths.get(pathId);
                        // Result rows for paths outside targetPaths are ignored.
                        if (path == null) {
                            continue;
                        }

                        this.addDailyValue(chartSeries, WebUtils.CombineURLandDomain(path.GetPath(), target.GetDomain()), date, pathIdStr);
                    }
                }
            }
        }

        this.setSeriesMap(chartSeries);
        ReportTemplate template = (ReportTemplate) this.report.getTemplate();
        this.applyLimit(template.getLimitFlag(), template.getLimitValue());
    }

    /**
     * Returns the series for a name, creating an empty series of Day periods when the name is
     * absent or maps to null.
     */
    private TimeSeries getOrCreateSeries(HashMap serieMap, String k) {
        TimeSeries serie;
        if(!serieMap.containsKey(k)) {
            serie = new TimeSeries(k, Day.class);
            serieMap.put(k, serie);
        }
        else {
            serie = (TimeSeries)serieMap.get(k);
            if(serie == null) {
                serie = new TimeSeries(k, Day.class);
                serieMap.put(k, serie);
            }
        }

        return serie;
    }

    /**
     * Adds one point from result set cell (date, key) to the named series. The series is created
     * even when the cell is missing, so an empty series can remain, and createSeriesStyle gives
     * such a series no style. A value of -1 is never plotted, and 0 is plotted only while the
     * stored ExcludeZero setting is false.
     */
    private void addDailyValue(HashMap chartSeries, String series, String date, String key) {
        JulianDay day = new JulianDay(Integer.parseInt(date));
        TimeSeries serie = this.getOrCreateSeries(chartSeries, series);
        boolean exclude = Application.GetApplicationStorage().getBoolean("ExcludeZero", false);
        String string_value = (String)this.resultSet.GetValue(date, key);
        if(string_value == null) {
            ;
        }
        else {
            int value = Integer.parseInt(string_value);
            if(value > -1 && (!exclude || value != 0)) {
                serie.add(new Day(day.GetGregorianDate()), value);
            }
        }
    }

    /**
     * Plots one point per day holding the sum of a domain's path values. total starts at -1,
     * meaning no value yet; the first real value replaces it and later values add to it. So values
     * 3, -1 and 5 give 8, while a day where every path is missing or -1 adds no point. Only paths
     * present that day and found in targetPaths count, and ExcludeZero is not consulted here.
     */
    private void addDomainDailyTotal(HashMap chartSeries, TargetDomain t, String day, AbstractTargetReport delegate) {
        JulianDay date = new JulianDay(Integer.parseInt(day));
        TimeSeries serie = this.getOrCreateSeries(chartSeries, t.GetDomain());
        Hashtable paths = delegate.getPathsByKey(t.GetID());
        Collection idsForDay = this.resultSet.GetSecondaryKeys(day);
        int total = -1;

        for (Integer pathId : (Set<Integer>) paths.keySet()) {
            if (idsForDay.contains(pathId.toString())) {
                TargetURLPath path = (TargetURLPath) this.targetPaths.get(pathId);
                if (path == null) {
                    continue;
                }

                String string_value = (String) this.resultSet.GetValue(day, pathId.toString());
                if (string_value == null) {
                    continue;
                }

                int value = Integer.parseInt(string_value);
                if (value == -1) {
                    continue;
                }

                if (total <= -1) {
                    total = value;
                }
                else {
                    total += value;
                }
            }
        }

        if(total > -1) {
            serie.add(new Day(date.GetGregorianDate()), total);
        }

    }

    /**
     * True when the chart's secondary key is the search engine: in summary sections of a
     * domain-grouped report and in per-item sections of an engine-grouped report. The other two
     * combinations key by TargetID.
     */
    private boolean isSearchEngineMode() {
        return (this.isGroupedByDomain() ^ ((SearchEngineReport) this.report).isGroupBySearchEngine());
    }

    /**
     * Builds the chart's SQL only for paginated output; other formats get null.
     */
    @Override
    public String getQuery() {
        ReportTemplate template = (ReportTemplate) this.report.getTemplate();
        if(!template.isPaginatedFormat()) {
            return null;
        }

        StringBuffer query = new StringBuffer();
        String param = this.isSearchEngineMode() ? "SearchEngineID" : "TargetID";
        query.append("select Date, ").append(param).append(", sum(LinksCount) from SearchEngineLinksInTime where ");
        if(this.targetPaths != null && this.targetPaths.size() > 0) {
            query.append("TargetID in ( ");
            Iterator subQueryIterator = this.targetPaths.keySet().iterator();

            while(subQueryIterator.hasNext()) {
                query.append((subQueryIterator.next()) + (subQueryIterator.hasNext() ? ", " : ""));
            }
            query.append(") and ");
        }

        if(this.searchEngineIds != null && this.searchEngineIds.size() > 0) {
            query.append("SearchEngineID in ( ");

            for(int i = 0; i < this.searchEngineIds.size(); ++i) {
                query.append(this.searchEngineIds.get(i) + (i < this.searchEngineIds.size() - 1 ? ", " : ""));
            }
            query.append(") and ");
        }

        // Each earlier clause ends in "and ", so this step always appends a condition: the update
        // dates as Julian day numbers, or 1=1 when the project returns no list.
        Vector dates = ((Project) this.report.getProject()).getStep1UpdateDates(false, this);
        if(dates != null) {
            query.append("Date in (");

            for(int i = 0; i < dates.size(); ++i) {
                query.append(((DataRangeFilter)dates.get(i)).getDay().GetJulianDay() + (i < dates.size() - 1 ? ", " : ""));
            }
            query.append(") ");
        }
        else {
            query.append("1=1 ");
        }

        // Both bounds are added as soon as either one is positive.
        if(template.getChartStartDateFromRange() > 0 || template.getChartStopDateValue() > 0) {
            query.append(" and Date>=" + template.getChartStartDateFromRange() + " and Date<=" + template.getChartStopDateValue());
        }

        // For example, a summary section of a domain-grouped report, with path keys iterated as 4
        // then 7, no engine ids, no date list and no range, gives "select Date, SearchEngineID,
        // sum(LinksCount) from SearchEngineLinksInTime where TargetID in ( 4, 7) and 1=1  group by
        // SearchEngineID, date order by Date asc;".
        query.append(" group by ").append(param).append(", date order by Date asc;");
        return query.toString();
    }

    @Override
    public String getDescription() {
        return "Search Engine Report section # " + ((SearchEngineReport) this.report).getSectionIndex();
    }

    /**
     * Non-paginated output has no result set. The set is created once over columns 0, 1 and 2,
     * which fillResultSet reads as date, secondary id and value, and is emptied on each later
     * call.
     */
    @Override
    public AbstractResultSet getResultSet() {
        if(!((ReportTemplate)this.report.getTemplate()).isPaginatedFormat()) {
            return null;
        }
        else if(this.resultSet == null) {
            this.resultSet = new HashtableResultSet(new int[]{0, 1, 2});
            return this.resultSet;
        }
        else {
            this.resultSet.CleanupAll();
            return this.resultSet;
        }
    }

    /**
     * 1 for paginated output, in line with the query's ascending date order; -1 otherwise.
     */
    @Override
    public int getSortDirection() {
        return ((ReportTemplate)this.report.getTemplate()).isPaginatedFormat() ? 1 : -1;
    }

    @Override
    public JulianDay getStartDate() {
        return ((ReportTemplate)this.report.getTemplate()).isPaginatedFormat() ? new JulianDay(((ReportTemplate)this.report.getTemplate()).getChartStartDateFromRange()) : null;
    }

    @Override
    public JulianDay getStopDate() {
        return ((ReportTemplate)this.report.getTemplate()).isPaginatedFormat() ? new JulianDay(((ReportTemplate)this.report.getTemplate()).getChartStopDateValue()) : null;
    }

    @Override
    public int getRowLimit() {
        return 0;
    }

    /**
     * Non-paginated sections always count as empty. Paginated ones are empty when the result set
     * has no dates, which needs getResultSet to have run first.
     */
    @Override
    public boolean isEmpty() {
        return ((ReportTemplate)this.report.getTemplate()).isPaginatedFormat() ? this.resultSet.GetKeys().size() == 0 : true;
    }

    /**
     * Resets colorIndex so that palette picks start over, then hands each series, in map order, to
     * applySeriesColor with its position and the project's stored alpha.
     */
    public void assignSeriesColors(boolean forImagingOnly) {
        if (this.getSeriesMap() == null) {
            return;
        }

        int alpha = this.report.getProject().getDatabase().getInt(TimeRangeDialog.kAlphaChannel, TimeRangeDialog.kDefaultAlphaChannel);
        int ctr = 0;
        this.colorIndex = 0;

        for (TimeSeries serie : (Collection<TimeSeries>) this.getSeriesMap().values()) {
            this.applySeriesColor(serie, ctr++, alpha);
        }

    }

    public boolean isKeyVisible(String key) {
        return true;
    }

    public boolean isSeriesVisible(TimeSeries serie, String key) {
        return true;
    }

    @Override
    public void finishReport() {
    }

    /**
     * Returns no style for a series without points. Styles are cached by series name, so a series
     * keeps its first style. A new style takes the domain's color when a domain is found and the
     * next palette color otherwise, and its shape index comes from the series' position.
     */
    public SeriesStyle createSeriesStyle(TimeSeries serie) {
        if(serie.getItemCount() == 0) {
            return null;
        }
        else {
            String key = serie.getKey().toString();
            SeriesStyle style = this.getCachedStyle(key);
            if(style != null) {
                return style;
            }
            else {
                SearchEngineReport report = (SearchEngineReport) this.report;
                AbstractTargetReport delegate = (AbstractTargetReport) report.getTemplate().getTemplateDelegate();
                TargetDomain domain = null;
                // Domains are looked up only when template component 0 is enabled. A lone series
                // in a per-item section uses the report's own domain; other series are looked up
                // by name.
                if(report.getTemplate().isComponentEnabled(0)) {
                    if(this.isGroupedByDomain()) {
                        domain = delegate.getTargetByDomainName(key);
                    }
                    else if(this.getSeriesNames().size() == 1) {
                        domain = report.getTargetDomain();
                    }
                    else {
                        domain = delegate.getTargetByDomainName(key);
                    }
                }

                // Domains without an own color fall back to the palette
                Color color;
                if(domain == null) {
                    color = this.colorAt(this.colorIndex);
                }
                else {
                    color = domain.GetColor();
                    // new Color(0, false) is opaque black, which counts here as no color.
                    if(color.equals(new Color(0, false))) {
                        color = this.colorAt(this.colorIndex);
                    }
                }

                // The palette slot advances for every new style, even when the domain's own color
                // was used.
                ++this.colorIndex;
                int searchEngIds = 0;

                // Counts the names before the key, so the third name gives 2, and the thirteenth
                // gives 12 % 10 = 2 as its shape. A key that is not found gives the number of
                // names.
                for(Iterator line = this.getSeriesNames().iterator(); line.hasNext(); ++searchEngIds) {
                    String n = (String)line.next();
                    if(n.equals(key)) {
                        break;
                    }
                }

                SeriesStyle newStyle = new SeriesStyle(searchEngIds % 10, color, null);
                this.cacheStyle(key, newStyle);
                return newStyle;
            }
        }
    }

    public Color colorAt(int colorIndex) {
        // Wraps around, so index palette.length maps back to the first color.
        return palette[colorIndex % palette.length];
    }

    // Filter 1 keeps values above the threshold, 2 below it, 3 any value different from it
    public boolean passesFilter(DomainStats entry) {
        // Filter 0 keeps every entry, even one holding -1. The other codes compare getRank, the
        // start value, with getCount, the current value, and drop entries where either is -1. Rank
        // 12 with count 8 passes codes 1 and 3 but not 2. Unknown codes drop every entry.
        int filterFlag = this.report.getTemplate().getFilter(0);
        if(filterFlag == 0) {
            return true;
        }
        else {
            switch(filterFlag) {
                case 1:
                    if(entry.getCount() != -1 && entry.getRank() > entry.getCount() && entry.getRank() != -1) {
                        return true;
                    }

                    return false;
                case 2:
                    if(entry.getCount() != -1 && entry.getRank() < entry.getCount() && entry.getRank() != -1) {
                        return true;
                    }

                    return false;
                case 3:
                    if(entry.getCount() != -1 && entry.getRank() != entry.getCount() && entry.getRank() != -1) {
                        return true;
                    }

                    return false;
                default:
                    return false;
            }
        }
    }
}
