/*
 * Writes the domains report as UTF-8 delimited text to the report's output file. The constructor
 * opens the file and turns the template's packed rank filter index into the filter name, message
 * key and value that AddNoDataMessage later passes to the no-data message.
 * DomainsInfoPrintableSection.finish drives the data part: it calls either AddNoDataMessage, or
 * addTableHeader followed by one addDomainRow per filtered and sorted domain and then addSummary.
 * Output goes through a BufferedWriter, so text may stay in memory until Close flushes and closes
 * the stream.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class DelimitedReportWriter implements DomainsInfoWriter
{
    /** Writer. */
    private PrintWriter writer;
    
    /** Field delimiter. */
    private String separator;
    
    /**
     * Template that every write method reads for column order, column visibility, header/footer
     * choice and filter settings.
     */
    private ReportTemplate reportData;
    
    /** Name of filter (what is filtered). */
    private String filterName;
    
    /** Key to filter value (ABOVE, BEYOND, IS_EQUAL). */
    private String filterKey;
    
    /** Rank filter value (what value we filter). */
    private String filterValue;
    
    /**
     * @param report
     * @param reportTemplate
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public DelimitedReportWriter(PrintableReport report,
                                 ReportTemplate reportTemplate) 
            throws FileNotFoundException, UnsupportedEncodingException
    {
        reportData = reportTemplate;
        // Fetched once and shared by the header and row methods, so both use the same delimiter.
        separator = ReportRenderer.csvSeparator();
        // Constructing the FileOutputStream creates or truncates the output file; if it cannot be
        // opened, FileNotFoundException propagates out of the constructor.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(report.getOutputFile()), "utf-8")));
        
        // Filter slot 2 is the one matchesFilter in DomainsInfoPrintableSection reads as the
        // rank-change filter; its component label becomes the filter name in the no-data message.
        int rankFilterIndex = reportTemplate.getFilter(2);
        filterName = reportTemplate.getComponentLabel(2, rankFilterIndex);

        // One int packs both mode and value: -100 means show all, 100 or more means equal to index
        // minus 100, 0 to 99 means above the index, and other negatives mean below its absolute
        // value. For example, 103 gives value "3" with the exact key, and -5 gives "5" with the
        // beyond key.
        int nMyRankFilterIndex = reportTemplate.getRankFilterIndex();
        
        // show all
        if (nMyRankFilterIndex == -100)
        {
            // Only the value is set in this case, from the all-URLs message; filterKey stays null
            // and is passed that way to the no-data message.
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
     * Adds table header to table who shows all domains data.
     */
    public void addTableHeader()
    {
        // The leading line break separates the column titles from whatever the header section
        // wrote before them.
        writer.print(ReportRenderer.NEW_LINE);
        
        // The template delegate must be a DomainsInfoColumns; any other type raises
        // ClassCastException here.
        DomainsInfoColumns columns = 
            (DomainsInfoColumns)reportData.getTemplateDelegate();

        boolean firstField = true;
        // Each order entry is a column id that also indexes columnsVisible, so hidden columns are
        // skipped without leaving an empty field.
        int[] columnOrder = reportData.getColumnOrder2();
        boolean[] columnsVisible = reportData.getColumnsVisible();
        for (int i = 0; i < columnOrder.length; i++)
        {
            if (columnsVisible[columnOrder[i]] == false)
                continue;
            
            // The separator goes before every field except the first, so two visible columns give
            // title, separator, title, with no trailing separator.
            if (firstField == false)
                writer.print(separator);
            else
                firstField = false;
            
            // Titles are quoted the same way as row values, so a delimiter inside a title does not
            // split the field.
            writer.print(ReportHtmlBuilder.csvQuote(
                    columns.describe(columnOrder[i])));
        }
        writer.print(ReportRenderer.NEW_LINE);
    }

    /**
     * Create top section for csv report.
     */
    public void AddHeader()
    {
        // A header/footer id of -1 means none is selected, and the company block is left out.
        if (reportData.getHeaderFooterId() != -1)
        {
            ReportRenderer.writeCompanyDelimited(writer, reportData, 
                    ReportRenderer.csvSeparator());
        }
    }

    /**
     * This method is called if there are no data in report
     */
    public void AddNoDataMessage()
    {
        // The arguments are passed in the order name, key, value, and that order is the one the
        // message's placeholders receive.
        String commentMasg = ReportRenderer.formatReportMessage(reportData, 
                "report.domains.nodata", new String[]{filterName, filterKey, filterValue});

        writer.print(commentMasg);
        writer.print(ReportRenderer.NEW_LINE);
    }

    public void AddFooter()
    {
        // The footer is written only when a header/footer is selected.
        if (reportData.getHeaderFooterId() != -1)
        {
            ReportRenderer.writeCsvFooter(writer, reportData, 
                    ReportRenderer.csvSeparator());
        }
    }

    public void Close()
    {
        if(writer != null)
            writer.close();
    }

    /**
     * Adds one row to table for one domain.
     * @param domainData - represents data for one domain.
     * @param index - row index.
     */
    public void addDomainRow(DomainData domainData, int index)
    {
        // The row uses the same order and visibility arrays as addTableHeader, so each value lines
        // up under its title.
        boolean[] columnsVisible = reportData.getColumnsVisible();
        int[] order = reportData.getColumnOrder2();
        boolean firstField =  true;
        
        for(int i = 0; i < order.length; i++)
        {
            if (columnsVisible[order[i]] == false)
                continue;
        
            String value = "";
            
            switch(order[i])
            {
                // Column 0 is the row number; finish passes the zero-based position, so the first
                // row shows 0.
                case 0:
                    value = Integer.toString(index);
                    break;
                case 1:
                    value = domainData.GetDomain();
                    break;
                case 2:
                    // -1 is what the parser stores for a missing or unparsable rank, and it is
                    // shown as the localized n.a text.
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
                    // A Java null, the literal text "null" in any case, or "-1" all count as no
                    // address.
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
                    // Only a positive age is formatted; 0 and the -1 set when no registration date
                    // was parsed both show n.a.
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

            // Uses the same first-field rule as the header, so rows and titles have equal field
            // counts.
            if (firstField == false)
                writer.print(separator);
            else
                firstField = false;
    
            writer.print(ReportHtmlBuilder.csvQuote(value));
        }
        
        writer.print(ReportRenderer.NEW_LINE);
    }

    /**
     * Called after all data is added to writer.
     */
    public void addSummary()
    {
    }
}
