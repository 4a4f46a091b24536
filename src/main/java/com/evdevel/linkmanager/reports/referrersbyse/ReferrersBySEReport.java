/*
 * Builds the referrers-by-search-engine report. The constructor picks an output writer from the
 * template's extension code. The framework then asks for per-domain comparison sections and
 * per-search-engine iteration sections, both built over this report. Every other section factory
 * returns null, and header, summary and footer text are switched off. getWriter exposes the chosen
 * writer.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReferrersBySEReport extends EmailNotifyingReport {

    private ReferrersBySearchEngineWriter writer;

    public ReferrersBySEReport(Project project, ReportTemplate template, boolean showWaitDialog) throws IOException,
            DocumentException {
        super(project, template, showWaitDialog);

        // Codes 2, 0, 3 and 5 select the default, PDF, text and XML writers; any other code leaves
        // writer null, which getWriter then returns. The text and XML writers open the output file
        // in their constructors, so the report must already know its output file at this point.
        if (template.getExtension() == 2) {
            
            writer = new ReferrersBySeReportWriter(this);

        }

        if (template.getExtension() == 0) {

            writer = new ReferrersBySearchEnginePdfWriter(this);

        }

        if (template.getExtension() == 3) {

            writer = new TextReportWriter(this);

        }

        if (template.getExtension() == 5) {

            writer = new XmlReportWriter(this);

        }

    }

    @Override
    public ReportSection createDomainReport(Object targetDomain, Collection pairs) {
        // Sorts the caller's collection in place by natural order, so it must be a List of
        // mutually comparable elements, or a ClassCastException follows.
        Collections.sort((List) pairs);

        ReportSection domainSection = new ReferrersBySearchEngineComparisonSection(this, (TargetDomain) targetDomain,
                pairs);

        return domainSection;
    }

    @Override
    public ReportSection createEmptyReport(Object reportTemplate, Object filter) {
        ReportSection emptyReport = null;

        return emptyReport;

    }

    @Override
    public ReportSection createFilterReport(Collection urls, Object reportTemplate) {
        ReportSection filterReport = null;

        return filterReport;
    }

    @Override
    public ReportSection createGroupReport(Collection pages, Collection domains) {
        ReportSection groupReport = null;

        return groupReport;
    }

    @Override
    public ReportSection createNullReport(Object reportTemplate, Object filter, Collection urls) {
        ReportSection nullReport = null;

        return nullReport;
    }

    @Override
    public ReportSection createSearchEngineReport(Object domain, Object template, Object searchEngineName, Object filter) {
        // searchEngineName must be a String and domain a TargetDomain; other types fail the casts.
        String searchEngine = (String) searchEngineName;
        ReportSection searchEngineReport = new ReferrersBySearchEngineIterationSection(this, (TargetDomain) domain,
                searchEngine);

        return searchEngineReport;

    }

    @Override
    public ReportSection createTotalsReport(Object reportTemplate, Object filter) {
        ReportSection totalsReport = null;

        return totalsReport;
    }

    @Override
    public String getFooterText() {

        return "";
    }

    @Override
    public boolean hasHeader() {

        return false;
    }

    @Override
    public ReportSection getSummary() {

        return null;
    }

    @Override
    public boolean hasSummary() {

        return false;
    }

    @Override
    public IReportWriter getWriter() {

        return writer;
    }

    @Override
    public void finishReport() {
        // do nothing
    }

}
