/*
 * Builds the search engine report section by section: the framework asks for child and grandchild
 * sections, and each call stores the current search engine id, target domain and paths in shared
 * fields, reconfigures one reused chart and wraps it in a ChartSectionTask. Package-private
 * methods expose that current state and look up values in a lazily loaded result set whose row
 * keys join a child key and an interval with ';'. Header, row and chart writes are forwarded to
 * the output writer chosen in the constructor from the template's extension code. With group-by
 * value 1 the search engine is the child and the domain the grandchild; otherwise the order is
 * reversed.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.AbstractTargetReport;
import com.evdevel.linkmanager.reports.backlinks.ChartSectionTask;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * Generates the search engine report through the writer chosen by the
 * template's extension.
 */
public class SearchEngineReport extends EmailNotifyingReport {
    // -------------------------------------------------------------------------
    // FIELDS
    private int groupCount = 0;
    /** The report's chart. */
    private SearchEngineChart2 chart;
    private TargetDomain targetDomain;
    /** Paths on the target. */    
    private Hashtable targetPaths;
    /** Id of the search engine being processed. */
    private String searchEngineId;
    private HashtableResultSet resultSet;
    /** Strategy used to write reports. */
    private ReportOutput writer;
    
    /**
     * Runs right after the superclass constructor returns, so getTemplate() already holds the
     * template passed to super; the cast requires that template's delegate to be an
     * AbstractTargetReport.
     */
    private AbstractTargetReport templateDelegate = (AbstractTargetReport) getTemplate().getTemplateDelegate();

    public SearchEngineReport(AbstractProject p, AbstractReportTemplate template, 
            boolean createIfNotExists) 
    throws IOException, DocumentException
    {
        super(p, template, createIfNotExists);
        
        // Extension codes 2, 0, 3 and 5 select the HTML, PDF table, text and XML writers; any
        // other code leaves writer null.
        if (template.getExtension() == 2) {
            writer = new HtmlReportWriter(this);
        }
        if (template.getExtension() == 0) {
            writer = new SearchEngineTablePdfWriter(this);
        }
        if (template.getExtension() == 3) {
            writer = new TextReportWriter(this);
        }
        if (template.getExtension() == 5) {
            writer = new XmlReportWriter(this);
        }
    }
    
    /**
     * Counts the child and grandchild sections built so far; each section method adds one.
     */
    int getGroupCount() {
        return groupCount;
    }

    /**
     * Check if the result set contains a specific key.
     * 
     * @param key
     *            search engine child key
     * @param intervalValue
     * @return <code>true</code> if the result set has a row for the key and the interval,
     *         <code>false</code> otherwise.
     */
    boolean containsKey(String key, Integer intervalValue) {
        // Row keys join the key and interval with ';', e.g. key "3" and interval 2456000 give
        // "3;2456000".
        StringBuffer sb = new StringBuffer();
        sb.append(key).append(';').append(intervalValue);
        return resultSet.ContainsPrimaryKey(sb.toString());
    }

    /**
     * Gets the value for the key and interval in the template's prev day column.
     * @param key the search engine id
     * @param intervalValue the julian day
     * @return the value or -1 if the data is not available
     */
    int getIntValue(String key, Integer intervalValue) {
        // Passes the template's previous-day value, as a string, to the lookup, which the comment
        // above treats as the column to read.
        return getIntValue(key, intervalValue, String.valueOf(getTemplate().getPrevDayValue()));
    }
    
    private int getIntValue(String key, Integer intervalValue, String defaultValue) {
        StringBuffer sb = new StringBuffer();
        sb.append(key).append(';').append(intervalValue);
        String value = (String) resultSet.GetValue(sb.toString(), defaultValue);
        // Null or empty text yields -1; any other text that is not an integer makes parseInt throw
        // NumberFormatException.
        return value != null && !value.equals("") ? Integer.parseInt(value) : -1;
    }
    
    int getIntValueForStart(String key, Integer intervalValue) {
        StringBuffer sb = new StringBuffer();
        sb.append(key).append(';').append(intervalValue);
        // Same lookup as getIntValue but with the template's chart type value, which the PDF
        // writer also formats as the report's start date.
        String value = (String) resultSet.GetValue(sb.toString(), String.valueOf(getTemplate().getChartType()));
        return value != null && !value.equals("") ? Integer.parseInt(value) : -1;
    }
    
    TargetDomain getTargetDomain() {
        return targetDomain;
    }
    
    /**
     * @return String
     */
    String getSearchEngineId() {
        return searchEngineId;
    }

    /**
     * @return paths of the current domain, or all paths if grouping by
     * search engine.
     */
    Hashtable getTargetPaths() {
        return targetPaths;
    }
    
    boolean isGroupBySearchEngine() {
        return getTemplate().getGroupByValue() == 1;
    }
    
    @Override
    public String getReportName() {
        return Message.Arg(AbstractApplication.getResourceBundle(), "report.ses");
    }

    @Override
    public boolean hasChildSections() {
        return true;
    }

    /**
     * Sets up the summary section for a search engine or a target domain.
     */
    @Override
    public ReportSection getChildSection(Object child, Object key ) {
        // Grouping by search engine, the child is an engine id and the chart gets that one engine,
        // mapped through the delegate, plus every path; otherwise the child is a TargetDomain and
        // the chart gets that domain's paths and all of the template's engine ids. The unused
        // field of the pair is set to null, which writeChart uses to pass a null domain.
        ArrayList templateSearchEngineIds = new ArrayList();
        if (isGroupBySearchEngine()) {
            this.searchEngineId = (String) child;
            templateSearchEngineIds.add(this.templateDelegate.getSearchEngineId(this.searchEngineId));
            this.targetDomain = null;
            this.targetPaths = this.templateDelegate.getAllPathsByKey();
         } else {
            this.targetDomain = (TargetDomain) child;
            this.targetPaths = this.templateDelegate.getPathsByKey(getTargetDomain().GetID());
            this.searchEngineId = null;
            templateSearchEngineIds = this.templateDelegate.getSearchEngineIds();
         }

        // One chart is created on first use and reconfigured in place by every section call, so it
        // reflects only the most recent section's settings.
        if (this.chart == null) {
            this.chart = new SearchEngineChart2(this);
        }
        
        this.chart.setSummaryMode(true);
        this.chart.setTargetPaths(this.targetPaths);
        this.chart.setSearchEngineIds(templateSearchEngineIds);
        this.groupCount++;
        return new ChartSectionTask(this, this.chart);
    }

    void loadResults() {
        // Queries only once; clearResults sets the field back to null so the next call queries
        // again, over all child keys and engine ids of the template between the chart type and
        // previous-day values.
        if (resultSet == null) {
            resultSet = new HashtableResultSet(new int[] { 0, 1, 2 });
            resultSet = ((Project) getProject()).getSearchEngineLinks(
                chart, this.templateDelegate.getAllChildKeys(), templateDelegate.getSearchEngineIds(), 
                getTemplate().getPrevDayValue(), getTemplate().getChartType());
        }
    }

    @Override
    public ReportSection getKeySection(Object dontuse, Object arg) {
        // This report builds only child and grandchild sections; the key, collection and default
        // section hooks all return null.
        return null;
    }

    /**
     * Set up the section for the target path and search engine id.
     */
    @Override
    public ReportSection getGrandChildSection(Object child, /* Integer */
            Object childKey, Object grandChild, Object arg) {
        // Either grouping sets both a domain and an engine here, only their roles swap; the chart
        // is switched out of summary mode and given that domain's paths and the single engine.
        if (isGroupBySearchEngine()) {
            this.searchEngineId = (String) child;
            this.targetDomain = (TargetDomain) grandChild;
            this.targetPaths = this.templateDelegate.getPathsByKey(getTargetDomain().GetID());
        } else {
            this.targetDomain = (TargetDomain) child;
            this.targetPaths = this.templateDelegate.getPathsByKey(getTargetDomain().GetID());
            this.searchEngineId = (String) grandChild;
        }
        
        if (this.chart == null) {
            this.chart = new SearchEngineChart2(this);
        }

        this.chart.setSummaryMode(false);
        this.chart.setTargetPaths(this.templateDelegate.getPathsByKey(getTargetDomain().GetID()));
        this.chart.setSearchEngineId(this.templateDelegate.getSearchEngineId(this.searchEngineId));
        
        this.groupCount++;
        return new ChartSectionTask(this, this.chart);
    }

    @Override
    public ReportSection getCollectionSection(Collection set, Collection set1) {
        return null;
    }

    @Override
    public ReportSection getCollectionChildSection(Collection collection,
            Object arg) {
        return null;
    }

    @Override
    public ReportSection getChildCollectionSection(Object arg0, Collection arg1) {
        return null;
    }

    @Override
    public ReportSection getGrandChildCollectionSection(Object arg0,
            Object arg1, Collection arg2) {
        return null;
    }
    
    void addNoDataMessage() {
        this.writer.AddNoDataMessage();
    }
    
    void writeSummaryGroup(Vector searchEngineIds, boolean showSummary, boolean single) {
        // Reads the current domain, so it needs a section that set one; the colour is the domain's
        // own when the template is in colour, otherwise black.
        this.writer.writeSummaryGroup(searchEngineIds, showSummary, targetDomain.GetDomain(),
                getTemplate().isColor() ? targetDomain.GetColor() : Color.BLACK, single);
    }
    
    void writeSearchEngineGroupHeader(boolean single) {
        writer.beginSearchEngineGroup(single);
    }
    
    void writeGroupHeader(boolean single) {
        writer.beginGroup(searchEngineId, targetDomain.GetDomain(),
                getTemplate().isColor() ? targetDomain.GetColor() : Color.BLACK, single);
    }
    
    
    void writeRow(int pageNumber, String key, 
            String value, ArrayList domains)
    {
        writer.writeRow(pageNumber, key, value,
                getTemplate().isColor() ? targetDomain.GetColor() : Color.BLACK, domains, false);
    }

    /**
     * Even an explicit colour is forced to black when the template is not in colour; rows written
     * through either overload are never highlighted.
     */
    void writeRow(int pageNumber, String key, 
            String value, Color c, ArrayList domains)
    {
        writer.writeRow(pageNumber, key, value,
                getTemplate().isColor() ? c : Color.BLACK, domains, false);
    }
 
    /**
     * Writes the chart to the report
     * @param chart the chart to write   
     * 
     */
    void writeChart(Chart chart) {
        // The domain is null for search engine summary sections, which the PDF writer uses to
        // choose the bookmark parent for the chart.
        String targetDomain = this.targetDomain != null ? this.targetDomain.GetDomain() : null;
        this.writer.writeChart(chart, targetDomain, this.searchEngineId);
    }
    
    /**
     * 
     * @param items the rows to write
     */
    void writeRows(ArrayList items) {
        this.writer.writeRows(items);
    }
    
    void flush() {
        this.writer.flush();
    }

    @Override
    public IReportWriter getReportWriter() {
        // Returns null when no writer was chosen; the cast throws ClassCastException if the chosen
        // writer does not implement IReportWriter.
        return (IReportWriter) writer;
    }

    @Override
    public void clearResults() {
        // Dropping the result set makes the next loadResults call query the project again.
        resultSet = null;
    }

    @Override
    public boolean hasCollectionSections() {
        return false;
    }

    @Override
    public ReportSection getDefaultSection() {
        return null;
    }
    
    public String getChartTitleKey() {
        // The chart title key depends on whether sections are grouped by search engine or by URL.
        return this.isGroupBySearchEngine() ?
            "chart.searchengines.x.se" : "chart.searchengines.x.url";
    }
}
