/*
 * Produces a per-domain indexed-pages report by pairing one reusable IndexedPagesSection with an
 * output writer picked in the constructor. buildSectionFor hands back that same section for each
 * domain, so state cached inside it carries over between domains. The section does the data work
 * and then calls back writeSection, writeRows or addNoDataMessage, and endSection, which this
 * class forwards to the writer. The other section builders return null, and summary and history
 * are reported as unsupported.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

public class IndexedPagesReport2 extends EmailNotifyingReport {
    private IndexedPagesWriter sectionWriter;
    private IndexedPagesSection section;

    public IndexedPagesReport2(AbstractProject project, AbstractReportTemplate template, boolean enabled)
            throws IOException, DocumentException {
        // Format values other than 0, 2, 3 and 5 match no branch, so sectionWriter stays null and
        // getReportWriter returns null.
        super(project, template, enabled);
        // the writer is chosen by the template's output format
        if (template.getOutputFormat() == 2) {
            sectionWriter = new HtmlReport(this);
        }
        if (template.getOutputFormat() == 0) {
            sectionWriter = new ReportWriterMode0(this);
        }

        if (template.getOutputFormat() == 3) {
            sectionWriter = new TextReportWriter(this);
        }

        if (template.getOutputFormat() == 5) {
            sectionWriter = new XmlReportWriter(this);
        }
    }

    @Override
    public ReportSection buildSectionForObjectAndList(Object item, Collection items) {
        return null;
    }

    @Override
    public ReportSection buildSectionForPairAndList(Object first, Object second, Collection items) {
        return null;
    }

    @Override
    public ReportSection buildSectionForLists(Collection firstItems, Collection secondItems) {
        return null;
    }

    @Override
    public ReportSection buildSectionForListAndObject(Collection items, Object item) {
        return null;
    }

    @Override
    public ReportSection buildSummarySection() {
        return null;
    }

    @Override
    public ReportSection buildSectionFor(Object domain, Object group) {
        // Only the first call creates a section; later calls just re-point it, so the URL table
        // and comparator it caches after its first generate are kept for every later domain.
        if (section == null) {
            section = new IndexedPagesSection(this, (TargetDomain) domain);
        } else {
            section.setDomain((TargetDomain) domain);
        }
        return section;
    }

    @Override
    public ReportSection buildSectionFor2(Object first, Object second, Object third, Object fourth) {
        // Only prints its four arguments to standard output; no section is built.
        System.out.println("BuildSectionFor2 " + first + " " + second + " " + third + " " + fourth);
        return null;
    }

    @Override
    public ReportSection buildSummarySectionFor(Object first, Object second) {
        // Only prints both arguments; no summary section is built, consistent with supportsSummary
        // returning false.
        System.out.println("BuildSummarySectionFor " + first + " " + second);
        return null;
    }

    @Override
    public void prepareReport() {

    }

    @Override
    public String getReportTitle() {
        return Message.Arg(AbstractApplication.getResources(), "indexed.pages");
    }

    @Override
    public IReportWriter getReportWriter() {
        return sectionWriter;
    }

    @Override
    public boolean supportsSummary() {
        return false;
    }

    public boolean supportsHistory() {
        return false;
    }

    @Override
    public boolean isPerDomain() {
        // Matches buildSectionFor, which treats its first argument as a TargetDomain.
        return true;
    }

    /**
     * The four forwarding methods are called by IndexedPagesSection.generate: writeSection first,
     * then writeRows or addNoDataMessage, and endSection last.
     */
    public void writeSection(TargetDomain domain, boolean noData) {
        sectionWriter.writeSection(domain, noData);
    }

    public void writeRows(Vector rows) {
        sectionWriter.writeRows(rows);
    }

    public void endSection() {
        sectionWriter.endSection();
    }

    public void addNoDataMessage() {
        // AddNoDataMessage is not declared in IndexedPagesWriter itself, so it comes from
        // IReportWriter.
        sectionWriter.AddNoDataMessage();
    }
}
