/*
 * Writes the domains report as UTF-8 XML built from text: a report element containing a header
 * with company details, title and project name, then a table element with one title per visible
 * column and one tablerow per domain of name/value pairs. Opening and closing tags are split
 * across methods: AddHeader opens report, addTableHeader opens table, and AddFooter closes table
 * and then report, so they must be called in that order for the tags to nest. The constructor
 * derives the no-data message arguments from the template's rank filter index in the same way as
 * the delimited writer.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.Message;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writes the report in Domains Info xml format.
 */
public class XmlReportWriter implements DomainsInfoWriter
{
    /** Writer. */
    private PrintWriter writer;
    
    /**
     * Read from the report and cast to ReportTemplate; it supplies columns, filters, title and
     * header/footer choice.
     */
    private ReportTemplate reportTemplate;
    
    /** Name of filter (what is filtered). */
    private String filterName;
    
    /** Key to filter value (ABOVE, BEYOND, IS_EQUAL). */
    private String filterKey;
    
    /** Rank filter value (what value we filter). */
    private String filterValue;
    
    /**
     * Kept so AddHeader can read the project name.
     */
    private DomainsInfoReport report;
    
    /**
     * @param report
     * @throws UnsupportedEncodingException
     * @throws FileNotFoundException
     */
    public XmlReportWriter(DomainsInfoReport report) throws FileNotFoundException, UnsupportedEncodingException
    {
        reportTemplate = (ReportTemplate)report.getReportTemplate();
        this.report = report;
        
        // Opening the FileOutputStream creates or truncates the output file; failures propagate
        // from the constructor.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(report.getOutputFile()), "utf-8")));
        
        // Filter slot 2 is the rank-change filter used by the section; its label becomes the
        // filter name in the no-data message.
        int rankFilterIndex = reportTemplate.getFilter(2);
        filterName = reportTemplate.getComponentLabel(2, rankFilterIndex);

        // -100 means show all, 100 or more means equal to index minus 100, 0 to 99 means above,
        // and other negatives mean below the absolute value; for example, -7 gives "7" with the
        // beyond key.
        int nMyRankFilterIndex = reportTemplate.getRankFilterIndex();
        
        // show all
        if (nMyRankFilterIndex == -100)
        {
            // In this case filterKey stays null.
            filterValue = Message.Arg(Application.getMessages(), "filter.allurls");
        }
        // equal to
        else if (nMyRankFilterIndex >= 100)
        {
            filterValue = String.valueOf(nMyRankFilterIndex - 100);
            filterKey = "filter.rank.exact";
        }
        // above
        else if (nMyRankFilterIndex >= 0)
        {
            filterValue = String.valueOf(nMyRankFilterIndex);
            filterKey = "filter.rank.above";
        }
        // beyond
        else if (nMyRankFilterIndex < 0)
        {
            filterValue = String.valueOf(-nMyRankFilterIndex);
            filterKey = "filter.rank.beyond";
        }
    }

    /**
     * Adds report header with specified options.
     */
    public void AddHeader()
    {
        // The report element opened here is closed only by AddFooter.
        writer.println("<report>");
        
        //REPORT HEADER
        writer.println("\t<reportheader>");
        // A header/footer id of -1 means none is selected, so the company block is skipped.
        if (reportTemplate.getHeaderFooterId() != -1)
        {
            ReportRenderer.writeCompanyXml(writer, reportTemplate);
        }

        String reportTitle = reportTemplate.getTitle();
        String projectName = report.getProject().getProjectName();

        // XML special characters in the title and the project name are escaped.
        writer.println("\t\t<title>" + ReportRenderer.escapeXml(reportTitle) + "</title>");
        writer.println("\t\t<project>" + ReportRenderer.escapeXml(projectName) + "</project>");
        writer.println("\t</reportheader>");
    }

    /**
     * This method is called if there are no data in report
     */
    public void AddNoDataMessage()
    {
        // The arguments are passed in the order name, key, value.
        String commentMasg = ReportRenderer.formatReportMessage(reportTemplate, 
                "report.domains.nodata", new String[]{filterName, filterKey, filterValue});

        writer.print("\t<nodata>" + commentMasg + "</nodata>");
        writer.print(ReportRenderer.NEW_LINE);
    }

    /**
     * Write footer for this xml report writer.
     */
    public void AddFooter()
    {
        // Closes the table element that addTableHeader opened.
        writer.println("\t</table>"); ///TABLE
        //REPORT FOOTER
        if (reportTemplate.getHeaderFooterId() != -1)
        {
            // The footer element is written only when a header/footer is selected.
            writer.println("\t<reportfooter>");
            ReportRenderer.writeReportFooter(writer, reportTemplate);
            writer.println("\t</reportfooter>");
        }
        
        writer.println("</report>");
    }

    /**
     * Closes xml report output stream.
     */
    public void Close()
    {
        // Closing also flushes the buffered writer, so the output file is complete only after this
        // call.
        if(writer != null)
            writer.close();
    }

    /**
     * Adds table header to table who shows all domains data.
     */
    public void addTableHeader()
    {   
        // Left open so the rows that follow nest inside it until AddFooter closes it.
        writer.println("\t<table>");
        DomainsInfoColumns columns = 
                (DomainsInfoColumns)reportTemplate.getTemplateDelegate();

        int[] order = reportTemplate.getColumnOrder2();
        boolean[] columnsVisible = reportTemplate.getColumnsVisible();
        for (int i = 0; i < order.length; i++)
        {
            if (columnsVisible[order[i]] == false)
                continue;
            // One escaped title per visible column, in getColumnOrder2 order, the same order the
            // rows use.
            writer.println("\t\t<tablecolumn>"
                    + ReportRenderer.escapeXml(columns.describe(order[i]))
                    + "</tablecolumn>");
        }
    }

    /**
     * Adds one row to table for one domain.
     * @param domainData - represents data for one domain.
     * @param index - row index.
     */
    public void addDomainRow(DomainData domainData, int index)
    {
        // Looked up again for each row, because every value is written together with its column
        // title.
        DomainsInfoColumns columns = 
                (DomainsInfoColumns)reportTemplate.getTemplateDelegate();
        
        writer.println("\t\t<tablerow>");

        boolean[] columnsVisible = reportTemplate.getColumnsVisible();
        int[] order = reportTemplate.getColumnOrder2();
        for (int i = 0; i < order.length; i++)
        {
            if (columnsVisible[order[i]] == false)
                continue;

            String value = "";
            
            // Same column mapping as the delimited writer: 0 row number, 1 domain, 2 rank, 3
            // second rank, 4 address, 5 age, with -1 or missing values shown as the n.a text.
            switch(order[i])
            {
                case 0:
                    value = Integer.toString(index);
                    break;
                case 1:
                    value = domainData.GetDomain();
                    break;
                case 2:
                    if (domainData.GetRank() == -1)
                    {
                        value = Message.Arg(Application.getMessages(), "n.a");
                    }
                    else
                    {
                        value = Integer.toString(domainData.GetRank());
                    }
                    break;
                case 3:
                    if (domainData.GetAlexaRank() == -1)
                    {
                        value = Message.Arg(Application.getMessages(), "n.a");
                    }
                    else
                    {
                        value = Integer.toString(domainData.GetAlexaRank());
                    }
                    break;
                case 4:
                    if (domainData.GetIPAddress() == null 
                            || domainData.GetIPAddress().equalsIgnoreCase("null")
                            || domainData.GetIPAddress().equals("-1"))
                    {
                        value = Message.Arg(Application.getMessages(), "n.a");
                    }
                    else
                    {
                        value = domainData.GetIPAddress();
                    }
                    break;
                case 5:
                    // Only a positive age is formatted; the -1 set when no registration day exists
                    // shows n.a.
                    if(domainData.GetDomainAge() > 0)
                    {
                        value = ReportRenderer.formatAge(
                                domainData.GetDomainAge());
                    }
                    else
                    {
                        value = Message.Arg(Application.getMessages(), "n.a");
                    }
                    break;
            }

            // Each visible column becomes a tablecolumn with its escaped title as name and the
            // value built above.
            writer.println("\t\t\t<tablecolumn>");
            writer.println("\t\t\t\t<name>"
                    + ReportRenderer.escapeXml(columns.describe(order[i]))
                    + "</name>");
            writer.println("\t\t\t\t<value>"+value+"</value>");
            writer.println("\t\t\t</tablecolumn>");
        }

        writer.println("\t\t</tablerow>");
    }

    /**
     * Called after all data is added to writer.
     */
    public void addSummary()
    {
    }
}
