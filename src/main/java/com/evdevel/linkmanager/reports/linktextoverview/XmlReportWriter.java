/*
 * Writes the overview as hand-built XML to the output file in UTF-8. AddHeader opens the report
 * element and writes its header. writeDomainHeaders opens a group and table with column titles,
 * writeLinkRow adds rows, and AddFooter closes any open group and then the report element.
 * groupOpen records whether a group and table are still unclosed, so that each one is closed
 * exactly once.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class XmlReportWriter implements LinkReportWriter
{
    private OverviewReport reportContext;
    private PrintWriter writer;
    private String reportDate;
    private String previousDate;
    private String periodText;
    /**
     * True from a non-empty writeDomainHeaders until the next closeGroup.
     */
    private boolean groupOpen = false;

    public XmlReportWriter(OverviewReport reportContext) throws IOException {
        this.reportContext = reportContext;
        // Output is buffered, so the file is complete only after Close. PrintWriter does not throw
        // IOException on write; it records failures instead.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.reportContext.getOutputFile()), "utf-8")));
        int reportDay = this.reportContext.getSettings().getCurrentDayValue();
        // A day value of -1 means there is no update, so a fixed message replaces the date.
        reportDate = reportDay == -1 ? Message.Arg(Application.ds(), "cr.noupdate")
                : Application.GetDateFormatter().do_(new JulianDay(reportDay).GetGregorianDate());
        int previousDay = this.reportContext.getSettings().getPrevDayValue();
        previousDate = previousDay == -1 ? Message.Arg(Application.ds(), "cr.noupdate")
                : Application.GetDateFormatter().do_(new JulianDay(previousDay).GetGregorianDate());
        int filter = this.reportContext.getSettings().getFilter(9);
        periodText = this.reportContext.getSettings().getComponentLabel(9, filter);
    }

    public void writeBodyEnd() {
    }

    public void AddHeader() {
        writer.println("<report>");
        writer.println("\t<reportheader>");
        if(this.reportContext.getSettings().getHeaderFooterId() != -1 ) {
            ReportRenderer.writeCompanyXml(writer, reportContext.getSettings());
        }
        writer.println("\t\t<title>" + ReportRenderer.escapeXml(reportContext.getSettings().getTitle())
                + "</title>");
        writer.println("\t\t<project>"
                + ReportRenderer.escapeXml(
                reportContext.getProject().getProjectName()) + "</project>");
        writer.println("\t\t<date>" + reportDate + "</date>");
        // When comparison is off, the no-update text is written even if a previous date exists.
        String previousDateText = reportContext.getSettings().isShowComparison() ? previousDate : Message
                .Arg(Application.ds(),
                        "cr.noupdate");
        writer.println("\t\t<previousdate>" + previousDateText + "</previousdate>");
        writer.println("\t</reportheader>");
    }

    public void AddFooter() {
        // The open group is closed first, so that the table and group end before the footer and
        // the closing report tag.
        closeGroup();
        if(this.reportContext.getSettings().getHeaderFooterId() != -1 ) {
            ReportRenderer.writeReportFooter(writer, reportContext.getSettings());
        }
        writer.println("</report>");
    }

    public void Close() {
        writer.close();
    }

    public void writeDomainHeaders(boolean empty, Vector domains) {
        // Closing any earlier group first lets several groups follow one another without nesting.
        closeGroup();
        // An empty call closes the earlier group but opens no new one.
        if (empty)
        {
            return;
        }

        groupOpen = true;

        // DomainHeaders Group
        writer.println("\t<group>");
        writer.println("\t\t<table>");
        writer.println("\t\t\t<tablecolumn>"
                + Message.Arg(Application.ds(), "ltoverview.index")
                + "</tablecolumn>");
        writer.println("\t\t\t<tablecolumn>"
                + Message.Arg(Application.ds(), "ltoverview.text")
                + "</tablecolumn>");
        for (int i = 0; i < domains.size(); i++)
        {
            TargetDomain domain = (TargetDomain) domains.get(i);
            writer.println("\t\t\t<tablecolumn>"
                    + ReportRenderer.escapeXml(domain.GetDomain()) + "</tablecolumn>");
        }
    }

    public void writeLinkRow(int i, String name, Vector rank, Color domainColor) {
        writer.println("\t\t\t<tablerow>");
        // The index is written as given and is 0-based, unlike the 1-based number in the PDF.
        writer.println("\t\t\t\t<tablecolumn>" + i + "</tablecolumn>");
        writer.println("\t\t\t\t<tablecolumn>"
                + ReportRenderer.escapeXml(name) + "</tablecolumn>");

        for (int k = 0; k < rank.size(); k++)
        {
            LinkCell linkCell = (LinkCell) rank.get(k);
            writer.println("\t\t\t\t<tablecolumn>");
            writer.println("\t\t\t\t\t<value>" + linkCell.getHits() + "</value>");
            // The previous total is written only when the comparison flag is set; the current
            // value is always written.
            if (reportContext.getSettings().isShowComparisonFlag())
            {
                writer.println("\t\t\t\t\t<prevvalue>" + linkCell.getTotal() + "</prevvalue>");
            }
            writer.println("\t\t\t\t</tablecolumn>");
        }
        writer.println("\t\t\t</tablerow>");
    }

    public void AddNoDataMessage() {
        writer.println("\t\t<nodata>");
        // The previous date is read here again, whether or not comparison is shown.
        int previousDay = reportContext.getSettings().getPrevDayValue();
        String previousText = previousDay == -1 ? Message.Arg(Application.ds(), "cr.noupdate")
                : Application.GetDateFormatter().do_(new JulianDay(previousDay).GetGregorianDate());
        String messageText = ReportRenderer.wrapMessageParagraph(reportContext.getSettings(), "report.linktextoverview.nodata", new String[]{reportDate,
                previousText, periodText});
        writer.println("\t\t\t" + messageText);
        writer.println("\t\t</nodata>");
    }

    /**
     * Does nothing when no group is open, so calling it twice is harmless.
     */
    private void closeGroup()
    {
        if (groupOpen)
        {
            writer.println("\t\t\t</table>");
            writer.println("\t</group>");
            groupOpen = false;
        }
    }
}
