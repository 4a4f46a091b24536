/*
 * Writes a referrer report as HTML to up to two UTF-8 outputs: the report file at the context's
 * output path, and a temporary HTML file used when the template is set to email without zipping.
 * The constructor opens the needed writers and works out the date texts and rank-filter texts from
 * the report template once. Callers then call AddHeader, then the row methods (beginRows,
 * addTableHeader, addReferrer or addReferrers, addChart, AddNoDataMessage), then AddFooter, and
 * finally Close. Each public method writes the same markup to every open writer and passes isTemp
 * so ReportRenderer can vary links for the temporary copy. writeHtmlHeader leaves a table open
 * that writeFooter closes, and the URLs passed to addTableHeader are collected for the footer's
 * navigation list.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.TargetInputReport;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

public class HtmlReportWriter
    implements IReportWriter,
        ReportTableWriter
{
    /**
     * Source of the report template and output path; every rendering step reads its settings from
     * here.
     */
    private PrintableReport reportContext;
    /**
     * Set once in the constructor and never changed, so fileWriter is non-null exactly when this
     * is true.
     */
    private boolean writesFile;
    private PrintWriter fileWriter;
    /**
     * True only when the template emails and does not zip; logWriter then targets the template's
     * temporary HTML path.
     */
    private boolean writesLog;
    private PrintWriter logWriter;
    /**
     * Sum of the counts returned by the template delegate's addEntry for each entry from findAll,
     * computed in the constructor.
     */
    private int rowCount;
    /**
     * Formatted date or the "cr.noupdate" message, fixed at construction and reused by the header
     * and the no-data message.
     */
    private String firstUpdateText;
    private String lastUpdateText;
    private String fromDateText;
    private String toDateText;
    /**
     * The pattern gives four decimals, so a quality of 0.5 prints as 0.5000.
     */
    private static final NumberFormat qualityFormat = new DecimalFormat("0.0000"); //$NON-NLS-1$
    /**
     * Escaped URL texts from addTableHeader in first-seen order without duplicates; writeFooter
     * passes them to the navigation list.
     */
    private ArrayList seenUrls;

    /**
     * Each entry is written on its own line inside the header's STYLE block. Some entries hold
     * several rules; for example, style-8 and style-se sit inside the style-7 entry, so removing
     * an entry can drop more than one class used in the markup.
     */
    private final String cssStyles[] = {
        ".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }", //$NON-NLS-1$
        ".style-1 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:center; }", //$NON-NLS-1$
        ".style-2 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle;} .style-2:visited{}.style-2:active{}.style-2:hover{}", //$NON-NLS-1$
        ".style-3 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}", //$NON-NLS-1$
        ".style-4 { font-family:'Arial'; font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ", //$NON-NLS-1$
        ".style-5 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:right; } ", //$NON-NLS-1$
        ".style-6 { font-style: italic; font-weight: bold;}", //$NON-NLS-1$
        ".style-7 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} .style-8 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right; border-bottom:1px solid #666666;} .style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; font-weight:bold; color:black; line-height=12pt;} ", //$NON-NLS-1$            
        ".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;color:black; line-height=12pt; text-decoration:none;} ", //$NON-NLS-1$   
        ".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ", //$NON-NLS-1$
        ".style-hl { font-family:'Arial'; font-size:10pt;font-style: italic; font-weight: bold;}", //$NON-NLS-1$
        ".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;}",  //$NON-NLS-1$          
        ".style-change { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}", //$NON-NLS-1$
        ".style-black { font-family:'Arial'; font-size:10pt; color:#000000; vertical-align:middle; text-decoration:none; padding-top:2px; padding-bottom:2px} .style-black:visited{}.style-black:active{}.style-black:hover{}", //$NON-NLS-1$
        ".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ", //$NON-NLS-1$
        ".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ", //$NON-NLS-1$
        ".style-bottomborder {border-bottom: 1px solid #666666;} ", //$NON-NLS-1$
        ".style-topborder {border-top: 1px solid #666666;} ", //$NON-NLS-1$
        ".style-headerfooterlink {text-decoration:none;}", //$NON-NLS-1$
        ".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} ", //$NON-NLS-1$
    };
    /**
     * Message key for the rank filter; it stays null when the filter covers all URLs, and
     * AddNoDataMessage then substitutes an empty string.
     */
    private String rankFilterKey;
    private String rankFilterValue;


    public HtmlReportWriter(PrintableReport reportContext)
        throws java.io.IOException
    {
        this.reportContext = reportContext;
        
        // Both flags can be true, in which case every write goes to both outputs.
        writesLog = this.reportContext.getReportTemplate().isEmail() && !this.reportContext.getReportTemplate().isZip();
        writesFile = this.reportContext.getReportTemplate().isSave() ||
            this.reportContext.getReportTemplate().isZip() ||
            this.reportContext.getReportTemplate().isUploadAsZip() ||
            this.reportContext.getReportTemplate().isUseFtp() || this.reportContext.getReportTemplate().isOpen();

        if(writesFile)
        {
            // Opening the stream creates or overwrites the output file; a failure here propagates
            // from the constructor before any other writer is opened.
            fileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.reportContext.getOutputPath()), "utf-8"))); //$NON-NLS-1$
        }
        if(writesLog)
        {
             String tempPath = this.reportContext.getReportTemplate().getTempHtmlPath();
             // The parent directories of the temporary file are created first so the
             // FileOutputStream below can open it.
             File dir = new File(tempPath).getParentFile();
             if(!dir.exists()) {
                 dir.mkdirs();
             }
             try {
                 logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.reportContext.getReportTemplate().getTempHtmlPath()), "utf-8"))); //$NON-NLS-1$
             } catch (IOException e) {
                 // The report file may already be open at this point, so it is closed before
                 // rethrowing to avoid leaving it open when the constructor fails.
                 if (fileWriter != null) fileWriter.close();
                 throw e;
             }
        }
        rowCount = 0;

        // Asks the template delegate for all entries and adds up what addEntry returns for each
        // one.
        for (Object entry : this.reportContext.getReportTemplate().getTemplateDelegate().findAll(0, null, 0))
        {
            rowCount += this.reportContext.getReportTemplate().getTemplateDelegate().addEntry(0, entry, 1);
        }
        int juldate = this.reportContext.getReportTemplate().chartType();

        // A value of -1 means no date and gives the "cr.noupdate" message; any other value is
        // treated as a Julian day number and formatted with the application's date formatter.
        firstUpdateText = (juldate == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(juldate).GetGregorianDate()); //$NON-NLS-1$

        juldate = this.reportContext.getReportTemplate().getPrevDayValue();
        lastUpdateText = (juldate == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(juldate).GetGregorianDate()); //$NON-NLS-1$
        
        //from date
        int from = reportContext.getReportTemplate().getFilter(2);
        // Filter component 2 supplies the "from" label and component 1 the "to" label; both are
        // used only by AddNoDataMessage.
        fromDateText = reportContext.getReportTemplate().getComponentLabel(2, from);
        
        //to date
        int to = reportContext.getReportTemplate().getFilter(1);        
        toDateText = reportContext.getReportTemplate().getComponentLabel(1, to);
        
        //pr filter
        int rankFilter = ((ReportTemplate)reportContext.getReportTemplate()).getRankFilterIndex();
        // The rank filter index packs a mode and a number. -100 means all URLs; 100 or more means
        // an exact rank, for example 105 gives "5"; 0 to 99 means above that rank; any other
        // negative means beyond it, for example -3 gives "3".
        if(rankFilter == -100) {
            rankFilterValue = Message.Arg(Application.getMessages(), "filter.allurls");
        } else if(rankFilter >= 100){
            rankFilterValue = String.valueOf((rankFilter - 100));
            rankFilterKey = "filter.rank.exact";
        } else if(rankFilter >= 0) {
            rankFilterValue = String.valueOf(rankFilter);
            rankFilterKey = "filter.rank.above"; //> n    
        } else if (rankFilter < 0){
            rankFilterValue = String.valueOf(-(rankFilter));
            rankFilterKey = "filter.rank.beyond"; //beyond
        }

        seenUrls = new ArrayList();
    }

    /**
     * Must be called before any row method, because it opens the tables that the rows and
     * writeFooter rely on.
     */
    public void AddHeader()
    {
        if(writesFile)
        {
            writeHtmlHeader(fileWriter, false);
        }
        if(writesLog)
        {
            writeHtmlHeader(logWriter, true);
        }
    }

    /**
     * Writes the page head with the title and styles, a title table with the title, the template
     * name and the first update date, and then opens an outer table. Its row may hold a legend
     * cell before a wide cell that contains an inner table, and that cell is left open for the
     * rows; writeFooter later closes it.
     */
    private void writeHtmlHeader(PrintWriter out, boolean isTemp)
    {
        String goToTopLink = ReportRenderer.gotoTopLink(reportContext.getReportTemplate(), isTemp);

        //start HTML
        out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>" + reportContext.getReportTemplate().getTitle() + "</title>"); //$NON-NLS-1$

        out.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.NEWLINE + "<!--"); //$NON-NLS-1$ //$NON-NLS-2$
        String indivReportName = reportContext.getReportTemplate().getName();
        // A template with no name shows the "new.template" message instead.
        if (indivReportName == null) indivReportName = Message.Arg(AbstractApplication.getMessages(), "new.template"); //$NON-NLS-1$

        writeStyles(out); 
        
        out.print("-->" + ReportRenderer.NEWLINE + "</STYLE>" + ReportRenderer.NEWLINE + "</head><body>" + goToTopLink + "<p>" + ReportRenderer.NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$

        out.print("<table width=\"100%\">" + //$NON-NLS-1$
            "<tr class=\"style-normal\">" + ReportRenderer.NEWLINE + //$NON-NLS-1$
                "<td width=\"100%\" "+  //$NON-NLS-1$
                " colspan=\"11\" class=\"style-0\" id=\"title\">" + //$NON-NLS-1$
                    reportContext.getReportTemplate().getTitle() + "</td>" + "</tr>" + ReportRenderer.NEWLINE + //$NON-NLS-1$ //$NON-NLS-2$
            "<tr><td width=\"100%\" "+  //$NON-NLS-1$
                " colspan=\"11\" class=\"style-1\" id=\"name\">" + //$NON-NLS-1$
                    indivReportName + "</td></tr>" + ReportRenderer.NEWLINE + //$NON-NLS-1$
            "<tr><td width=\"100%\" "+  //$NON-NLS-1$
                " colspan=\"11\" class=\"style-1\">" + firstUpdateText +  //$NON-NLS-1$
                ReportRenderer.dateSuffix(reportContext.getReportTemplate()) + "</td></tr></table>" + //$NON-NLS-1$
            "<table width=\"100%\">" + ReportRenderer.NEWLINE); //$NON-NLS-1$

        // The legend cell and the spacer cell after it are added only when the template enables
        // the legend; the content cell follows either way.
        out.print("<tr class=\"style-normal\" width=\"100%\">"); //$NON-NLS-1$
        
        if(reportContext.getReportTemplate().isShowLegend()) {
            out.print("<td nowrap valign=\"top\">"); //$NON-NLS-1$
            out.println(ReportRenderer.buildLegend(isTemp, (com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate()));
            out.print("</td><td>&nbsp;</td>");
        }
        out.print(
            "<td width=\"100%\" valign=\"top\"><table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">" + ReportRenderer.NEWLINE); //$NON-NLS-1$        
        writeSpacerRow(out);
        out.print(ReportRenderer.navigationPlaceholder());
    }

    /**
     * Adds an empty row 10 pixels high, used to separate sections.
     */
    private void writeSpacerRow(PrintWriter out)
    {
        out.print("<tr class=\"style-normal\" height=10>" + ReportRenderer.NEWLINE); //$NON-NLS-1$
        out.print("<td></td></tr>" + ReportRenderer.NEWLINE); //$NON-NLS-1$
    }

    /**
     * Starts a section for one URL: records the URL for navigation, builds a colored link to it,
     * and writes the URL header row and column headers to each open writer.
     */
    public void addTableHeader(String url, Color urlcolor, boolean skipheader)
    {
        String formattedHeader;
        
        // The spacer before the header is written only to the report file, not to the temporary
        // copy.
        if(writesFile) {
            writeSpacerRow(fileWriter);
        }

        URL finalUrl = null;
        try {
            // WebUtils adds a protocol if needed before parsing. If parsing still fails, the
            // failure is logged and finalUrl stays null, so String.valueOf makes the href the text
            // "null".
            finalUrl = new URL(WebUtils.GetURLWithProtocol(url));
        } catch (MalformedURLException e) {
            AbstractApplication.logMessage(Level.INFO, "AddTableHeader failed to parse url http://"+url); //$NON-NLS-1$
        }
        // The escaped text is used as the anchor name, the link text, and the value stored in
        // seenUrls, so all three match.
        url = escapeHtml(url);
        addSeenUrl(url);
       	formattedHeader = "<a class=\"style-2\" name=\"" + url + "\" href=\"" +
             escapeHtml(String.valueOf(finalUrl)) + "\" target=\"_blank\"><font color=#"
             + ReportRenderer.toHexRgb(urlcolor) + ">"
            + url + "</font></a>";
        
        if(writesFile) {
            writeUrlHeaderRow(fileWriter, formattedHeader,  false, skipheader);
        }
        if(writesLog) {
            writeUrlHeaderRow(logWriter, formattedHeader,  true, skipheader);
        }
    }
    
    /**
     * Writes the URL link in a nested one-cell table spanning 11 columns, then a spacer, then a
     * row of column headers. With skipheader the closing tag is still written, so an empty row
     * results.
     */
    private void writeUrlHeaderRow(PrintWriter out, String message, boolean isTemp, boolean skipheader){
        //table header: project, col names etc
        out.print("<tr class=\"style-normal\">" + ReportRenderer.NEWLINE);
        out.print("<td colspan=\"11\">" +  //$NON-NLS-1$
            "<table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"style-table\">" + //$NON-NLS-1$
            "<tr class=\"style-normal\">"); //$NON-NLS-1$
        out.print("<td align=\"left\" class=\"style-2\" color=\""  //$NON-NLS-1$
            + "\"nowrap>"); //$NON-NLS-1$
        out.print(message);
        out.print("</td>" + ReportRenderer.NEWLINE); //$NON-NLS-1$
        out.print("</tr></table></td>"); //$NON-NLS-1$
        out.print("</tr>" + ReportRenderer.NEWLINE); //$NON-NLS-1$
        writeSpacerRow(out);
        out.print("<tr class=\"style-normal\">" + ReportRenderer.NEWLINE); //$NON-NLS-1$
                    
        if(!skipheader){
            TargetInputReport report = (TargetInputReport)reportContext.getReportTemplate().getTemplateDelegate();
            // columnOrder lists column indexes in display order, and each index selects its flag
            // in the enabled array; hidden columns are skipped without a cell.
            int[] columnOrder = ((com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate()).getColumnOrder2();
            boolean[] displayedColums = reportContext.getReportTemplate().getEnabledColumns();
            // The blank position header cell is written only when the URL column (0) is the first
            // column in the order. This pairs with the position cell that writeReferrerCells
            // prints when columnOrder[0] is 0 and shown.
            for(int i=0;i<columnOrder.length; i++) {         
                if(!displayedColums[columnOrder[i]])
                    continue;
                if(i == 0 && columnOrder[i] == 0) {
                   out.print("<td align=\"right\" class=\"style-7\">"); //$NON-NLS-1$
                   out.print("&nbsp;&nbsp;" + "</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // The URL column header is left-styled with style-7; every other column uses the
                // right-aligned style-8 so it lines up with the right-aligned value cells.
                if(columnOrder[i] == 0) {
                    out.print("<td class=\"style-7\">" + report.describe(columnOrder[i]) + "&nbsp;&nbsp;</td>" + ReportRenderer.NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
                } else { 
                    out.print("<td "+"class=\"style-8\">" + report.describe(columnOrder[i]) + "&nbsp;&nbsp;" + "</td>"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            out.print(ReportRenderer.NEWLINE);
        }    
        out.print("</tr>");
    }
    
    /**
     * Writes one referrer row to each open writer; pos is the zero-based position, shown to the
     * reader as pos + 1.
     */
    public void addReferrer(int pos, Referrer referrer)
    {
        if(writesFile) {
            writeReferrerRow(fileWriter, pos,  referrer, false);
        }
        if(writesLog) {
            writeReferrerRow(logWriter, pos, referrer, true);
        }
    }

    /**
     * Uses each referrer's index in the list as its position, so rows are numbered from 1 and
     * striping starts with the first row.
     */
    public void addReferrers(Vector list)
    {
        for(int pos = 0; pos < list.size(); pos ++) {
            Referrer ref = (Referrer)list.elementAt(pos);
            if(writesFile) {
                writeReferrerRow(fileWriter, pos, ref, false);
            }
            if(writesLog) {
                writeReferrerRow(logWriter, pos, ref, true);
            }
        }
    }

    /**
     * The post-increment tests the zero-based position for striping and then passes the one-based
     * number on; for example, pos 0 gives a striped row labeled 1 and pos 1 an unstriped row
     * labeled 2.
     */
    public void writeReferrerRow(PrintWriter out, int pos, Referrer referrer, boolean isTemp)
    {
        boolean alternativeRow = (( pos++ % 2) == 0);
        writeReferrerCells(pos, out, referrer, alternativeRow, "style-black", false, isTemp);
    }


    /**
     * Writes the section header from ReportRenderer followed by a spacer, once per open writer,
     * with isTemp set for the temporary copy.
     */
    public void beginRows()
    {
        if(writesFile) {
            fileWriter.print(ReportRenderer.sectionHeaderHtml((com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate(), false));
            writeSpacerRow(fileWriter);
        }
        if(writesLog) {
            logWriter.print(ReportRenderer.sectionHeaderHtml((com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate(), true));
            writeSpacerRow(logWriter);
        }
    }

    /**
     * A null series writes nothing. An empty series writes only the spacer rows. Otherwise the
     * chart image is written through ReportRenderer, which is given both writers and both flags,
     * and then the spacers follow.
     */
    public void addChart(com.evdevel.charts.Chart series, String label, String query)
    {
        if(series != null) {
            if(!series.isEmpty()) { //not empty
                try {
                    // A null label is replaced by "ALL" before it is passed to writeChartImage.
                    ReportRenderer.writeChartImage(series.getChart(), label == null ? "ALL" : label, query, reportContext.getReportTemplate().getTemplateFileBase(), fileWriter, logWriter, writesLog, writesFile); //$NON-NLS-1$
                } catch (IOException e) {
                    // An IOException from writing the chart is only logged, so the report goes on
                    // and the spacer rows are still written.
                    AbstractApplication.logMessage(Level.INFO, "Failed to add chart ", e); //$NON-NLS-1$
                }
            }
            if(writesFile) {
                writeSpacerRow(fileWriter);
            }
            if(writesLog) {
                writeSpacerRow(logWriter);
            }
        }
    }

    /**
     * Writes one table row: an optional position cell, then one cell per enabled column in
     * columnOrder. The URL column prints its own link cell in the switch; every other column sets
     * value and valueColor there and is printed by the shared cell code after the switch. skip
     * selects the style-hl row class, and writeReferrerRow, the only caller shown, passes false.
     */
    private void writeReferrerCells(int pos, PrintWriter out, Referrer referrer, boolean alternativeRow, String style, boolean skip, boolean isTemp)
    {
        String url = referrer.GetURLInfo().getUrl();
        // When color is on, the URL link text is wrapped in the referrer's foreground color.
        boolean color = reportContext.getReportTemplate().isColor();     
        String coolLinkDate;

        if(!skip) {
            out.print("<tr class=\"style-normal\">" + ReportRenderer.NEWLINE);
        }
        else{
            out.print("<tr class=\"style-hl\" >" + ReportRenderer.NEWLINE);
        }
        
        TargetInputReport tirep = (TargetInputReport)reportContext.getReportTemplate().getTemplateDelegate();
        int[] columnTypesArr = tirep.getTypeCodes();
        int[] columnOrder = ((com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate()).getColumnOrder2();
        // Prints the position number cell only when the URL column comes first and is shown; this
        // must stay in step with the header logic in writeUrlHeaderRow.
        if(columnOrder[0] == 0 && reportContext.getReportTemplate().getEnabledColumns()[0]) {
            out.print("<td align=\"right\" ");
            if(alternativeRow) {
                out.print(" bgcolor=\"#");
                out.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
                out.print("\"");
            }
            out.print(">");
            out.print(pos); //referrer pos
            out.print("&nbsp;&nbsp;" + "</td>");
        }

        boolean[] displayedColums = reportContext.getReportTemplate().getEnabledColumns();
        for(int i=0;i<columnOrder.length; i++) {         
            if(!displayedColums[columnOrder[i]])
                continue;
            // description is used only in the default value text, which is printed if a column
            // index falls outside the cases below.
            String description = tirep.describe(columnTypesArr[columnOrder[i]]);
            int type = columnOrder[i];
            String value = "value for col " + description; //$NON-NLS-1$
            Color valueColor = Color.BLACK;
                           
            switch(type) {
                case 0: // url
                    out.print("<td");
                    if(alternativeRow) {
                        out.print(" bgcolor=\"#");
                        out.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
                        out.print("\"");
                    }
                    out.print(">");
                    out.print("<a class=\"" + style + "\" href=\"" + escapeHtml(ReportRenderer.ensureHttpPrefix(url)) + "\">");    
                    if (color) {
                        out.print("<font color=\"#");
                        out.print(ReportRenderer.toHexRgb(referrer.GetForegroundColor()));
                        out.print("\">");
                    }
                    // The text is truncated to 95 characters before escaping, so an entity such as
                    // "&amp;" is never cut in half.
                    out.print(escapeHtml(ReportRenderer.truncateText(url, 95)));
                    if (color) {
                        out.print("</font>");
                    }    
                    out.print("</a></td>" + ReportRenderer.NEWLINE);
                    break;
                case 1: // target pr at (date)    
                    // The previous-rank date is formatted only when it is positive; otherwise null
                    // is passed to lastChangeDateHtml.
                    coolLinkDate = referrer.GetDateOfPreviousRank() > 0 ? Application.GetDateFormatter().format(new JulianDay(referrer.GetDateOfPreviousRank()).GetGregorianDate()) : null;
                    if(coolLinkDate != null && referrer.GetRank() >= 0 && referrer.GetPreviousRank() >= 0 && referrer.GetRank() != referrer.GetPreviousRank()) {
                    }
                    // A negative rank prints as an empty string, and ReportRenderer then appends
                    // the change-date markup built from the current rank, the previous rank and
                    // that date.
                    value = (referrer.GetRank() < 0 ? "" : String.valueOf(referrer.GetRank())) + ReportRenderer.lastChangeDateHtml(referrer.GetRank(), referrer.GetPreviousRank(), coolLinkDate, (com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate(), isTemp); //$NON-NLS-1$
                    // The color comes from the application's rank color mapping and falls back to
                    // black when none is defined.
                    valueColor = Application.GetColorForPR(referrer.GetRank());
                    if(valueColor == null) {
                        valueColor = Color.BLACK;
                    }
                    break;
                case 2: // alexa rank
                    // An Alexa rank of -1 shows StatusFlags.NOT_APPLICABLE instead of a number.
                    if(referrer.GetDomain().GetRankInfo().GetAlexaRank() == -1) {
                        value = StatusFlags.NOT_APPLICABLE;
                    } else {
                        value = Integer.toString(referrer.GetDomain().GetRankInfo().GetAlexaRank());
                    }
                    break;
                case 3: // added
                    // Dates of zero or less show the "n.a" message.
                    value = referrer.GetAddedDate() > 0 ? Application.GetDateFormatter().format(new JulianDay(referrer.GetAddedDate()).GetGregorianDate()) : Message.Arg(Application.getMessages(), "n.a"); //$NON-NLS-1$
                    break;
                case 4: // status
                    StatusFlags status = referrer.GetStatus();
                    // The branches are tested in order and the first match wins. Several of them
                    // require flag 2 to be absent, so a status with flags 2 and 8 skips both
                    // "notfound" branches and ends at "deleted".
                    if (status.hasFlag(1) && !status.hasFlag(2) ) {
                        if (status.hasFlag(1024) ) {
                            value = Message.Arg(Application.getMessages(), "timeout"); //$NON-NLS-1$
                        } else {
                            value = Message.Arg(Application.getMessages(), "status.new"); //$NON-NLS-1$
                        }
                        valueColor = Color.red.darker();
                    } else if (status.hasFlag(2048) ) {
                        value = Message.Arg(Application.getMessages(), "exceeded"); //$NON-NLS-1$
                        valueColor = Color.red.darker();
                    } else if ( status.hasFlag(512) ) {
                        value = Message.Arg(Application.getMessages(), "unauthorized"); //$NON-NLS-1$
                        valueColor = Color.red.darker();
                    } else if ( status.hasFlag(4096) || status.hasFlag(256) || status.hasFlag(8192) ) {
                        // Any of flags 4096, 256 or 8192 gives "redirect", followed by " 301" for
                        // 4096 and " 302" for 8192. Flag 256 alone adds no code, and 4096 with
                        // 8192 gives "redirect 301 302".
                        value = Message.Arg(Application.getMessages(), "redirect"); //$NON-NLS-1$
                        if (status.hasFlag(4096)) {
                            value += (" 301"); //$NON-NLS-1$
                        }
                        if (status.hasFlag(8192)) {
                            value += (" 302"); //$NON-NLS-1$
                        }
                        valueColor = Color.yellow.darker();
                    } else if (status.hasFlag(4) && !status.hasFlag(2)) {
                        // With flag 4 set, flag 8 still means "notfound"; without flag 8 the
                        // status shows as updated in dark blue.
                        if(status.hasFlag(8))
                        {
                            value = Message.Arg(Application.getMessages(), "notfound"); //$NON-NLS-1$
                            valueColor = Color.red.darker();
                        }
                        else
                        {
                         	value = Message.Arg(Application.getMessages(), "status.updated"); //$NON-NLS-1$
                        	valueColor = Color.blue.darker();
                        }
                    } else if (status.hasFlag(8) && !status.hasFlag(2)) {
                        value = Message.Arg(Application.getMessages(), "notfound"); //$NON-NLS-1$
                        valueColor = Color.red.darker();
                    } else if (status.hasFlag(2) ) {
                        value = Message.Arg(Application.getMessages(), "deleted"); //$NON-NLS-1$
                        valueColor = Color.red.darker();
                    } else {
                        value = Message.Arg(Application.getMessages(), "n.a"); //$NON-NLS-1$
                    }
                    break;
                case 5: // last updated
                    value = referrer.GetLastUpdateDate() > 0 ? Application.GetDateFormatter().format(new JulianDay(referrer.GetLastUpdateDate()).GetGregorianDate()) : Message.Arg(Application.getMessages(), "n.a"); //$NON-NLS-1$
                    break;
                case 6: // ip
                    // An IP string of "-1" is shown as the "n.a" message.
                    value = referrer.GetIP().equals("-1") ? Message.Arg(Application.getMessages(), "n.a") : String.valueOf(referrer.GetIP()); //$NON-NLS-1$
                    break;
                case 7: // qir's value
                    // A negative ratio shows "n.a"; any other value is formatted with four
                    // decimals.
                    double quality = referrer.GetQualityRatio(Application.GetQualityRatio());
                    value = quality < 0 ? Message.Arg(Application.getMessages(), "n.a") : qualityFormat.format(quality); //$NON-NLS-1$
                    break;
                case 8: // outbound links
                    // Zero outbound links prints "0"; only negative counts show "n.a".
                    value = referrer.GetReferrerURLInfo().GetOutboundLinks() >= 0 ? String.valueOf(referrer.GetReferrerURLInfo().GetOutboundLinks()) : Message.Arg(Application.getMessages(), "n.a"); //$NON-NLS-1$
                    break;
            }
            if(columnOrder[i]!= 0) {//already printed above
                // Two non-breaking spaces pad each value, matching the padding in the header
                // cells.
                String printVal = value + "&nbsp;&nbsp;";
                out.print("<td");
                if(alternativeRow) {
                    out.print(" bgcolor=\"#");
                    out.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
                    out.print("\"");
                }
                out.print(" align=\"right\"");
                out.print(" class=\"" + style + "\" nowrap>" + "<font color=#" + ReportRenderer.toHexRgb(valueColor) + ">" + printVal + "</font>" + "</td>");
            }
        }    
        out.print("</tr>" + ReportRenderer.NEWLINE);
    }

    /**
     * Writes a full-width row with the localized "report.referrers.nodata" message, filled in from
     * the stored date and filter texts. The parameter order given here is the order the message
     * placeholders receive.
     */
    public void AddNoDataMessage()
    {
         // When comparison is off, the "cr.noupdate" text replaces the stored last update date.
         String toLastUpd = reportContext.getReportTemplate().isShowComparison() ? lastUpdateText : Message.Arg(Application.getMessages(), "cr.noupdate"); //$NON-NLS-1$
         
         //domain
         int domain = reportContext.getReportTemplate().getFilter(6);
         String domainText = reportContext.getReportTemplate().getComponentLabel(6, domain);
         
         // The rank key is localized only when set, while rankFilterValue is passed as is, so for
         // the all-URLs filter the key is empty and the value is the "filter.allurls" message.
         String noDataStr = ReportRenderer.wrapMessageParagraph((com.evdevel.linkmanager.reports.ReportTemplate)reportContext.getReportTemplate(), 
                 "report.referrers.nodata", new String[]{firstUpdateText, toLastUpd, toDateText, fromDateText, (rankFilterKey == null ? "" : Message.Arg(Application.getMessages(), rankFilterKey)), rankFilterValue, domainText}); //$NON-NLS-1$
         
         String formattedMessage = "<td  class=\"style-topborder\" colspan=\"11\" align=\"left\">" +
         noDataStr +
         "</td></tr>" + ReportRenderer.NEWLINE;
    
        if(writesFile) {
            // The report file row gets the style-normal class; the temporary copy's row has no
            // class.
            fileWriter.print("<tr class=\"style-normal\">");
            fileWriter.print(formattedMessage);
        }
        if(writesLog) {
            logWriter.print("<tr>");
            logWriter.print(formattedMessage);
        }       
    }

    /**
     * Appends every style entry with a newline and prints them in one call inside the STYLE
     * comment block opened by writeHtmlHeader.
     */
    private void writeStyles(PrintWriter out)
    {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i< cssStyles.length; i++)
        {
            buf.append(cssStyles[i] + ReportRenderer.NEWLINE);
        }
        out.print(buf);
    }

    /**
     * Must come after all rows, because it closes the tables that the header left open.
     */
    public void AddFooter()
    {
        if(writesFile) {
            writeFooter(fileWriter, false);
        }
        if(writesLog) {
            writeFooter(logWriter, true);
        }
    }

    private void writeFooter(PrintWriter out, boolean isTemp)
    {
        // Closes the inner table and its cell and row, then the outer table, all opened in
        // writeHtmlHeader.
        out.print("</table></td></tr>"); //$NON-NLS-1$
        out.print("</table>");
        // The navigation list is built from the URLs gathered by addTableHeader up to this point.
        out.print(ReportRenderer.navigationSelectHtml(seenUrls));
        out.print(ReportRenderer.footerHtml(reportContext.getReportTemplate()) + ReportRenderer.NEWLINE + 
            "</body>" + ReportRenderer.NEWLINE +
            "</html>" + ReportRenderer.NEWLINE); //$NON-NLS-1$ 
    }

    /**
     * Closing the PrintWriters flushes their buffers, so the files are complete only after this
     * call; the flags match the writers opened in the constructor.
     */
    public void Close()
    {
        if(writesFile) {
            fileWriter.close();
        }
        if(writesLog) {
            logWriter.close();
        }
    }
    
    /**
     * Skips duplicates with a linear search, which keeps the order in which URLs were first seen.
     */
    private void addSeenUrl(String url){
        if(!seenUrls.contains(url)){
            seenUrls.add(url);
        }
    }

    /**
     * Returns null for null input. The five characters are replaced so the result can be used both
     * as element text and inside a double- or single-quoted attribute; for example, a&"b becomes
     * a&amp;&quot;b.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break; //$NON-NLS-1$
                case '<': sb.append("&lt;"); break; //$NON-NLS-1$
                case '>': sb.append("&gt;"); break; //$NON-NLS-1$
                case '"': sb.append("&quot;"); break; //$NON-NLS-1$
                case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
