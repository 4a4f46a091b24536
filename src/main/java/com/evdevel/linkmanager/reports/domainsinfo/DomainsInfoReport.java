/*
 * Builds the domains information report: the constructor picks an output writer from the
 * template's extension code, and one lazily created printable section does all data collection and
 * writing. Every item, group, detail, composite and summary section factory returns null, and
 * hasSubSections is false. As a result, the printable section's finish is what fills the chosen
 * writer.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Collection;

public class DomainsInfoReport extends EmailNotifyingReport
{
    /**
     * Domain info reports writer.
     */
    private DomainsInfoWriter reportWriter;
    
    private ReportTemplate reportData;
    
    private DomainsInfoPrintableSection printableSection;
    
    public DomainsInfoReport(AbstractProject project,
                               AbstractReportTemplate template, boolean printDatePeriod)
            throws IOException, DocumentException
    {
        super(project, template, printDatePeriod);
        // The same template is kept cast to ReportTemplate so it can be handed to
        // DelimitedReportWriter.
        reportData = (ReportTemplate)template;
        
        // HTML report
        if (template.getExtension() == 2)
            reportWriter = new DomainsHtmlReport(this);
        // PDF Report
        if (template.getExtension() == 0)
            reportWriter = new DomainsInfoPdfWriter(this);
        // Delimited text report
        if (template.getExtension() == 3)
            reportWriter = new DelimitedReportWriter(this, reportData);
        // XML Report
        if (template.getExtension() == 5)
            reportWriter = new XmlReportWriter(this);
    }

    @Override
    public ReportSection createItemSection(Object obj, Collection coll)
    {
        return null;
    }

    @Override
    public ReportSection createItemPairSection(Object obj, Object obj1, Collection coll)
    {
        return null;
    }

    @Override
    public ReportSection createGroupSection(Collection coll, Collection coll1)
    {
        return null;
    }

    @Override
    public ReportSection createGroupItemSection(Collection coll, Object obj)
    {
        return null;
    }

    @Override
    public boolean hasSubSections()
    {
        return false;
    }
    
    @Override
    public ReportSection getPrintableSection()
    {
        // Created on first request and reused afterwards; the title and table flags are set again
        // on every call.
        if (printableSection == null)
        {
            printableSection = new DomainsInfoPrintableSection(this);
        }
        printableSection.setShowTitle(false);
        printableSection.setShowTable(true);
        return printableSection;
    }

    @Override
    public ReportSection createDetailSection(Object obj, Object obj1)
    {
        return null;
    }

    @Override
    public ReportSection createCompositeSection(Object obj, Object obj1, Object obj2, Object obj3)
    {
        return null;
    }

    @Override
    public ReportSection createSummarySection(Object obj, Object obj1)
    {
        return null;
    }

    @Override
    public void prepareSections()
    {
    }

    /** The template the report is made from. */
    public ReportTemplate getReport()
    {
        // The cast requires the template to be a ReportTemplate.
        return (ReportTemplate) getTemplate();
    }

    @Override
    public String getReportName()
    {
        return Message.Arg(Application.getMessages(), "report.domains");
    }

    @Override
    public IReportWriter getReportWriter()
    {
        // Returns null when the extension code matched none of the writers.
        return reportWriter;
    }

    @Override
    public boolean usesPrintableSection()
    {
        return true;
    }
    
    public boolean isGrouped()
    {
        return false;
    }
}
