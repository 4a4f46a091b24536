/*
 * Writes the link text overview as separated text in UTF-8 to the report's output file, one line
 * per row. A header line holds the index, the text and the domain names, and each link adds a line
 * with one change-count value per domain. Fields are quoted with csvQuote and joined with the
 * renderer's CSV separator. Header and footer lines come from the renderer only when the
 * template's header/footer id is not -1, and the body-end step writes nothing.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public class TextReportWriter implements LinkReportWriter
{
    private OverviewReport report;
    private PrintWriter out;
    private String updateDate;
    private String periodText; 

    public TextReportWriter(OverviewReport rep) throws IOException
    {
        report = rep;
        // Only one output stream is used; there is no separate e-mail copy as in the HTML writer.
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(report.getOutputFile()), "utf-8") ));
        
        // The template value is treated as a Julian day number; -1 gives the localized
        // "cr.noupdate" text instead of a formatted date.
        int stamp = report.getTemplate().getChartType();
        updateDate = stamp == -1 ? Message.Arg(Application.getResourceBundle(),
		"cr.noupdate") : Application.GetDateFormatter().formatDate(
		new JulianDay(stamp).GetGregorianDate());
        int periodIndex = report.getTemplate().getFilter(9) ;
        periodText = report.getTemplate().getComponentLabel(9, periodIndex);
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#writeBodyEnd()
     */
    public void writeBodyEnd()
    {
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#AddHeader()
     */
    public void AddHeader()
    {
        if (report.getTemplate().getHeaderFooterId() != -1)
        {
            ReportRenderer.writeTextHeader(out,
				report.getTemplate(), ReportRenderer.csvSeparator());
        }
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#AddFooter()
     */
    public void AddFooter()
    {
        if (report.getTemplate().getHeaderFooterId() != -1)
        {
            ReportRenderer.writeTextFooter(out,report.getTemplate(), ReportRenderer.csvSeparator());
        }
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#Close()
     */
    public void Close()
    {
        // Closing flushes the buffered output to the file.
        out.close();
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#writeDomainHeaders(boolean, java.util.Vector)
     */
    public void writeDomainHeaders(boolean drawForSend, Vector domainRows)
    {
        // With drawForSend set, no header line is written.
        if(drawForSend)
            return;
        
        out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResourceBundle(), "ltoverview.index")));
        out.print(ReportRenderer.csvSeparator());
        out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResourceBundle(), "ltoverview.text")));
        // Each domain adds a separator followed by its quoted name, so a line with n domains has
        // n+2 fields.
        for(int i=0; i< domainRows.size();++i)
        {
        		TargetDomain dm = (TargetDomain) domainRows.get(i);
        		out.print(ReportRenderer.csvSeparator());
            out.print(ReportHtmlBuilder.csvQuote(dm.GetDomain()));
        }
        out.print(ReportRenderer.LINE_SEPARATOR);
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#writeLinkRow(int, java.lang.String, java.util.Vector, java.awt.Color)
     */
    public void writeLinkRow(int index, String linkText, Vector row, Color linkColor)
    {
        // The index is written unchanged, while the HTML writer prints the index plus one.
        out.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(index)));
        out.print(ReportRenderer.csvSeparator());
        out.print(ReportHtmlBuilder.csvQuote(linkText));
        // linkColor is ignored here. Each cell becomes the text that changeCountText returns for
        // its hits and total, so a hit count of -1 is not filtered out as it is in the HTML
        // writer.
        for(int i=0; i < row.size(); ++i)
        {
        		LinkCell cell = (LinkCell) row.get(i);
        		out.print(ReportRenderer.csvSeparator());
            out.print(ReportHtmlBuilder.csvQuote(ReportRenderer.changeCountText(cell.getHits(), cell.getTotal(), (ReportTemplate) report.getTemplate())));
        }
        out.print(ReportRenderer.LINE_SEPARATOR);
    }

    /* (non-Javadoc)
     * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#AddNoDataMessage()
     */
    public void AddNoDataMessage()
    {
        // Builds the same no-data message as the HTML writer from the update date, previous date
        // and period, and writes it followed by a line break.
        int date = report.getTemplate().getPrevDayValue();
        String prevDate = date == -1 ? Message.Arg(Application.getResourceBundle(),"cr.noupdate") : Application.GetDateFormatter().formatDate(new JulianDay(date).GetGregorianDate());
        String message = ReportRenderer.wrapMessageParagraph(
				report.getTemplate(),
				"report.linktextoverview.nodata",
				new String[] { updateDate, prevDate, periodText });
        out.print(message);
        out.print(ReportRenderer.LINE_SEPARATOR);
    }
}
