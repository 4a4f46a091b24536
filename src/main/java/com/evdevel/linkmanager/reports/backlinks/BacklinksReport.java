/*
 * Builds the backlinks report for one project and template. loadSettings picks the section writer
 * from the template's extension code, and initData takes the template's delegate as the data
 * source. Each open* method stores the domain, path or domain lists the next section works on in
 * shared fields, reuses one of two cached section objects and wraps it in a new ChartSectionTask.
 * The sections then call the package-private write and add methods, which forward to the writer,
 * so loadSettings must have set a writer before any section writes.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.BacklinksReportModel;
import com.evdevel.linkmanager.reports.ReportBase;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
 * Backlinks report. Picks an output writer from the template extension. Each open* call returns
 * one of two reused sections and increments mode.
 */
public class BacklinksReport extends DomainReport {

    /**
     * Shared by openDomainReport, openDomainRoot and openAllDomains; each sets both view flags
     * before handing it out.
     */
    private BacklinksSection domainView;
    /**
     * Shared by the four link-list openers, which all set both view flags to false.
     */
    private AdvancedBacklinksSection linkListView;
    /**
     * Set by initData and returned by getDataSource, so it is null until initData has run.
     */
    private BacklinksReportModel settings;
    /**
     * Stays null when the extension code matches none of the four cases in loadSettings.
     */
    protected BacklinksSectionWriter writer;

    public BacklinksReport(AbstractProject project,
                           AbstractReportTemplate template,
                           boolean fullReport) throws IOException,
            DocumentException {
        
super(project, template, fullReport);
    }

    @Override
    protected void loadSettings(AbstractReportTemplate template) throws
            IOException, DocumentException {
        // Each if tests a different value, so at most one writer is created.
        int type = template.getExtension();

        // Extension codes: 2 HTML, 0 PDF, 3 text, 5 XML. Any other code leaves writer unset, so
        // every later write call would fail.
        if (type == 2) {
            writer = new HtmlReportWriter(this);
        }

        if (type == 0) {
            writer = new PdfReportWriter(this);
        }

        if (type == 3) {
            writer = new TextReportWriter(this);
        }

        if (type == 5) {
            writer = new XmlReportWriter(this);
         }
    }

    @Override
    public String getTitle() {
        // The title is the localized text of the backlinks message key.
        return Message.Arg(AbstractApplication.getMessageBundle(), "backlinks");
    }

    public void reset() {

    }

    public Collection loadLinks(CachedDatabaseBase db, ArrayList domains,
                                DataRangeFilter firstLevel,
                                DataRangeFilter secondLevel) {

        // The project must be the link manager's Project, or the cast throws.
        Project project = (Project)getProject();
        // No selections are passed, and the operation argument is always 3, unlike loadLinksByOps.
        return project.fetchBacklinks(db, domains, null, firstLevel, secondLevel,
                                      3,
                                      false);
    }

    /**
     * Differs from loadLinks by passing the caller's selections and taking the operation from the
     * template, which must be a ReportTemplate.
     */
    public Collection loadLinksByOps(CachedDatabaseBase db,
                                     ArrayList filters,
                                     ArrayList selections,
                                     DataRangeFilter firstLevel,
                                     DataRangeFilter secondLevel) {
        
// The operation comes from the template's combined operation.
return ( (Project) getProject()).fetchBacklinks(db, filters, selections,
                firstLevel, secondLevel,
                ( (ReportTemplate) getTemplate()).getCombinedOperation(),
                false);
    }

    @Override
    public ReportSection openDomainReport(Object domain, Object path) {
        // These fields are read later by writeDomainHeader when the section writes its heading.
        this.domain = (TargetDomain)domain;
        this.path = (TargetURLPath)path;

        // Created once and reused by every domain-level open* call until clearViews() drops it.
        if (domainView == null) {
            domainView = new BacklinksSection(this);
        }
        // The flags must be reset on every call, because the shared section keeps whatever the
        // previous call set.
        domainView.setPathView(false);
        domainView.setAllDomainsView(false);
        mode += 1;
        // A new task wraps the shared section each time, so a task opened earlier sees the flags
        // set by any later open call.
        return new ChartSectionTask(this, domainView);
    }

    @Override
    public ReportSection openEmpty(Object sourceOfInterest,
                                             Object targetOfInterest,
                                             Object domain, Object path) {
        // No section is opened for this view, so callers get null.
        return null;
    }


    @Override
    public void clearViews() {
        // The next open call builds fresh section objects.
        domainView = null;
        linkListView = null;
    }


    @Override
    public boolean isRankHidden() {
        // Rank is shown only when the template enables advanced backlinks; isRankHiddenForLinks
        // applies the same test.
        return !((ReportTemplate)getTemplate()).isBacklinksAdvanced();
    }

    @Override
    public ReportSection openDomainRoot(Object domain, Object par2) {
        // The path is cleared, so this root view must not reach writeDomainHeader, which
        // dereferences path.
        this.domain = (TargetDomain)domain;
        path = null;
        if (domainView == null) {
            domainView = new BacklinksSection(this);
        }
        domainView.setPathView(true);
        domainView.setAllDomainsView(false);
        mode += 1;
        return new ChartSectionTask(this, domainView);
    }

    @Override
    public ReportSection openLinkLists(Collection dFilters,
                                       Collection dSelection) {

        // The collections are copied, so later changes by the caller do not affect the report. A
        // null argument throws.
        domains = new ArrayList(dFilters);
        selectedDomains = new ArrayList(dSelection);

        if (linkListView == null) {
            linkListView = new AdvancedBacklinksSection(this);
        }
        linkListView.setPathView(false);
        linkListView.setAllDomainsView(false);
        mode += 1;
        return new ChartSectionTask(this, linkListView);
    }

    @Override
    public ReportSection openLinkListWithOne(Collection dFilters,
                                             Object dSelection) {

        // A single selected domain is put in a one-element list, so writeDomainFilters gets the
        // same shape as from openLinkLists. For example, filters [a, b] and selection c give
        // domains [a, b] and selectedDomains [c], which the HTML writer lays out as two rows.
        domains = new ArrayList(dFilters);
        selectedDomains = new ArrayList();
        selectedDomains.add(dSelection);

        if (linkListView == null) {
            linkListView = new AdvancedBacklinksSection(this);
        }
        linkListView.setPathView(false);
        linkListView.setAllDomainsView(false);

        mode += 1;
        return new ChartSectionTask(this, linkListView);
    }

    @Override
    public ReportSection openLinkSelection(Object dFilter,
                                           Collection dSelection) {

        // A selection made up only of the filter itself has nothing to combine, so no section is
        // opened. mode is still incremented.
        boolean oneToOneMapping = dSelection != null && dSelection.size() == 1 &&
                            dSelection.contains(dFilter);
        if (oneToOneMapping) {
            mode += 1;
            return null;
        } else {
            domains = new ArrayList();
            domains.add(dFilter);
            selectedDomains = new ArrayList(dSelection);

            if (linkListView == null) {
                linkListView = new AdvancedBacklinksSection(this);
            }
            linkListView.setPathView(false);
            linkListView.setAllDomainsView(false);

            mode += 1;
            return new ChartSectionTask(this, linkListView);
        }
    }

    @Override
    public ReportSection openSelectionWith(Object dFilter, Object dExcld,
                                           Collection dSelection) {

        // The single filter becomes a one-element list, paired with a copy of the selection.
        domains = new ArrayList();
        domains.add(dFilter);
        selectedDomains = new ArrayList(dSelection);

        if (linkListView == null) {
            linkListView = new AdvancedBacklinksSection(this);
        }
        linkListView.setPathView(false);
        linkListView.setAllDomainsView(false);

        mode += 1;
        return new ChartSectionTask(this, linkListView);
    }

    void writeColumnHeadersOf(boolean simpleView) throws Exception {
        // simpleView is passed as the writer's overview argument; the HTML writer then writes the
        // header row without column labels.
        writer.writeOverview(simpleView);
    }

    void writeDomainHeader(boolean simpleView) throws Exception {
        // Colour is used only when the template is in colour mode; otherwise the header is black.
        writer.writeHeading(
                WebUtils.CombineURLandDomain(
                        this.path.GetPath(), this.domain.GetDomain()),
                (this.getTemplate().isColor()) ? this.domain.GetColor() :
                                                 java.awt.Color.BLACK, simpleView);
    }

    void writeDomainFilters(boolean simpleView) throws Exception {
        // Writes the lists stored by the most recent link-list open call.
        writer.writeTable(this.domains, this.selectedDomains, simpleView);
    }

    void writeLinksOf(Vector linkArray) throws Exception {
        // The HTML writer writes one row per entry and then a totals row.
        writer.writeRows(linkArray);
    }

    void writeChartOf(com.evdevel.charts.Chart chart, String description) throws Exception {
        this.writer.writeSection(chart, description);
    }

    /** Ends the table written so far, before the next table or chart of the section. */
    void addSeparator() {
        // Calls the same writer.finish as finishReport; the HTML writer then appends a go-to-top
        // link and a spacer row.
        writer.finish();
    }

    void addChart(com.evdevel.charts.Chart chart, String label) throws Exception {
        // The label becomes the chart image's attachment name; the HTML writer substitutes "ALL"
        // for a null label.
        writeChartOf(chart, label);
    }

    void writeDomainRowOf(int domainIndex, TargetDomain domain,
                                  ReportRow catRow) throws Exception {

        // As in the domain header, the domain's colour is used only in colour mode and black
        // otherwise.
        this.writer.writeSummaryRow(domainIndex, domain.GetDomain(),
                                       (this.getTemplate().isColor()) ?
                                       domain.GetColor() : java.awt.Color.BLACK,
                                       catRow);
    }

    public void finishReport() {
        // In the HTML writer this does not close the outputs; AddFooter and Close still have to
        // follow.
        this.writer.finish();
    }

    @Override
    public boolean isRankHiddenForLinks() {
        return !((ReportTemplate)this.getTemplate()).isBacklinksAdvanced();
    }

    @Override
    public ReportSection openAllDomains() {
        // Both are cleared, so the all-domains view must not reach writeDomainHeader.
        this.domain = null;
        this.path = null;
        if (domainView == null) {
            domainView = new BacklinksSection(this);
        }
        domainView.setPathView(false);
        domainView.setAllDomainsView(true);
        mode += 1;
        return new ChartSectionTask(this, domainView);
    }

    @Override
    protected void initData() {
        // The template's delegate must be a BacklinksReportModel, or the cast throws.
        settings = (BacklinksReportModel) getTemplate().
                   getTemplateDelegate();
    }

    @Override
    protected ReportBase getDataSource() {
        // Returns null if initData has not yet run.
        return settings;
    }

    @Override
    public IReportWriter getWriter() {
        // This cast requires every writer chosen in loadSettings to also implement IReportWriter.
        return (IReportWriter)writer;
    }

    /**
     * Relies on the same IReportWriter cast as getWriter.
     */
    protected void writeNoDataMessage() {
        ((IReportWriter)writer).AddNoDataMessage();
    }

 
}
