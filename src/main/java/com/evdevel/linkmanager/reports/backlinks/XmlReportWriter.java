/*
 * Writes a backlinks report as an XML document into the report's output file, encoded as UTF-8.
 * The constructor reads the dates, target labels and rank-filter text from the template once and
 * opens the writer. Callers then call AddHeader, then group openers (writeHeading, writeTable,
 * writeOverview), each followed by its rows (writeRows or writeSummaryRow), then AddFooter and
 * finally Close. Openers and AddFooter share the inTargetGroup and inOverviewGroup flags through
 * closeOpenGroup, so each opener first ends the previous group's table and group elements. Table
 * column order and visibility come from the template, while overview columns come from the
 * BacklinksReportModel delegate.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.BacklinksReportModel;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

public class XmlReportWriter implements IReportWriter, BacklinksSectionWriter {

    private PrintableReport report = null;
    private PrintWriter writer = null;
    private String date = null;
    private String previousDate = null;
    private String primaryTarget = null;
    private String secondaryTarget = null;
    private String rankFilterKey = null;
    private String rankLimit = null;
    /**
     * Set while a group opened by writeHeading or writeTable still needs its table and group end
     * tags; each opener calls closeOpenGroup before setting a flag, so this flag and
     * inOverviewGroup are never both true.
     */
    private boolean inTargetGroup = false;
    /**
     * Set while an overview group from writeOverview still needs its overviewtable and group end
     * tags.
     */
    private boolean inOverviewGroup = false;
    /**
     * Template column ids in display order, read once in the constructor; writeHeading, writeTable
     * and writeRow look up columnsVisibility by these ids, not by position.
     */
    private int[] columnIndexes = null;
    /**
     * Two decimals for quality ratios, e.g. 0.456 prints as 0.46.
     */
    private final static NumberFormat qualityFormat = new DecimalFormat("0.00");

    public XmlReportWriter(PrintableReport report) throws UnsupportedEncodingException, FileNotFoundException {
        this.report = report;
        this.columnIndexes = ((ReportTemplate) this.report.getTemplate()).getColumnOrder2();

        // A day value of -1 becomes the localized cr.noupdate text; any other value is taken as a
        // Julian day number and formatted as a Gregorian date.
        int dateOffset = this.report.getTemplate().getDayValue();
        date = dateOffset == -1 ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(dateOffset).GetGregorianDate());

        // The previous date follows the same rule; AddNoDataMessage still replaces it when
        // comparison is off.
        int prevDateOffset = this.report.getTemplate().getPrevDayValue();
        previousDate = prevDateOffset == -1 ? Message.Arg(Application.getMessages(), "cr.noupdate")
                : Application.GetDateFormatter().format(new JulianDay(prevDateOffset).GetGregorianDate());

        // Filter slot 2 gives the primary target id and slot 3 the secondary one; only their
        // labels are kept, for the no-data message.
        int target = this.report.getTemplate().getFilter(2);
        primaryTarget = this.report.getTemplate().getComponentLabel(2, target);

        int secondaryTargetId = this.report.getTemplate().getFilter(3);
        secondaryTarget = this.report.getTemplate().getComponentLabel(3, secondaryTargetId);

        //Rank filter: -100 means all URLs, 100 and above an exact rank, negative values a rank below
        int rank = ((ReportTemplate) this.report.getTemplate()).getRankFilterIndex();
        // Worked cases: -100 keeps rankFilterKey null and uses the all-URLs text as the limit; 105
        // gives limit 5 with the exact key; 3 gives limit 3 with the above key; -4 gives limit 4
        // with the beyond key.
        if (rank == -100) {
            rankLimit = Message.Arg(Application.getMessages(), "filter.allurls");
        } else if (rank >= 100) {
            rankLimit = String.valueOf(rank - 100);
            rankFilterKey = "filter.rank.exact";
        } else if (rank >= 0) {
            rankLimit = String.valueOf(rank);
            rankFilterKey = "filter.rank.above";
        } else if (rank < 0) {
            rankLimit = String.valueOf(-rank);
            rankFilterKey = "filter.rank.beyond";
        }

        // A bad output path makes the constructor throw FileNotFoundException; output is buffered
        // until Close flushes it.
        FileOutputStream fout = new FileOutputStream(this.report.getOutputFile());
        OutputStreamWriter outw = new OutputStreamWriter(fout, "utf-8");

        writer = new PrintWriter(new BufferedWriter(outw));
    }

    public void AddHeader() {

        // Opens the root element that only AddFooter closes, so each must be called once, header
        // first.
        writer.println("<report>");
        writer.println("\t<reportheader>");

        // A header/footer id of -1 skips the company block; AddFooter uses the same test for the
        // footer.
        if (report.getTemplate().getHeaderFooterId() != -1) {
            ReportRenderer.writeCompanyXml(writer, (ReportTemplate) report.getTemplate());
        }

        // The title and project name are escaped. The dates are written exactly as
        // formatted.
        writer.println("\t\t<title>" + ReportRenderer.escapeXml(report.getTemplate().getTitle()) + "</title>");
        writer.println("\t\t<project>" + ReportRenderer.escapeXml(report.getProject().getName()) + "</project>");
        writer.println("\t\t<date>" + date + "</date>");
        writer.println("\t\t<previousdate>" + previousDate + "</previousdate>");
        writer.println("\t</reportheader>");
    }

    public void AddNoDataMessage() {
        // The no-data text is written with print, not println, so it sits inline between the
        // nodata tags.
        writer.print("\t\t<nodata>");
        // Without comparison the previous date is replaced by the no-update text even when a
        // previous day is set.
        String prevDate = report.getTemplate().isShowComparison() ? previousDate : Message.Arg(Application.getMessages(), "cr.noupdate");
        int blacklistIndex = report.getTemplate().getFilter(5);
        String blacklist = report.getTemplate().getComponentLabel(5, blacklistIndex);
        // The seven arguments fill the referrers.nodata message in this order: current date,
        // previous date, secondary target, primary target, rank filter text (empty when
        // rankFilterKey is null, as in the all-URLs case), rank limit, and the blacklist label
        // from filter slot 5.
        writer.print(ReportRenderer.wrapMessageParagraph(report.getTemplate(), "report.referrers.nodata",
                new String[]{date, prevDate, secondaryTarget, primaryTarget,
                rankFilterKey == null ? "" : Message.Arg(Application.getMessages(), rankFilterKey),
                rankLimit, blacklist}));
        writer.print("\t\t</nodata>");

    }

    public void AddFooter() {
        // Ends any group still open from the last opener, so its table and group tags close before
        // the footer and the root end tag.
        closeOpenGroup();
        if (report.getTemplate().getHeaderFooterId() != -1) {
            ReportRenderer.writeReportFooter(writer, (ReportTemplate) report.getTemplate());
        }
        writer.println("</report>");
    }

    /**
     * Closing flushes the buffered writer; until then the file may hold only part of the XML.
     */
    public void Close() {
        if (writer != null) {
            writer.close();
        }
    }
    
    /**
     * Writes the end tags for whichever group flag is set and clears that flag; with neither set
     * it writes nothing, so every opener and AddFooter can call it unconditionally.
     */
    private void closeOpenGroup() {
        if (inTargetGroup) {
            writer.println("\t\t\t</table>");
            writer.println("\t</group>");
            inTargetGroup = false;
        } else if (inOverviewGroup) {
            inOverviewGroup = false;
            writer.println("\t\t\t</overviewtable>");
            writer.println("\t</group>");
        }
    }


    /**
     * Opens a target group for one URL and writes the table header: a fixed index column, then
     * each visible template column in column order. The table stays open for writeRows; the next
     * opener or AddFooter closes it.
     */
    public void writeHeading(String targetUrl, Color color, boolean first) throws Exception {

        closeOpenGroup();

        inTargetGroup = true;
        // This local shadows the report field: column names come from the delegate's describe,
        // while visibility still comes from the template through this.report.
        BacklinksReportModel report = (BacklinksReportModel)this.report.getTemplate().getTemplateDelegate();
        
        writer.println("\t<group>");
        writer.println("\t\t<targeturl>");
        writer.println("\t\t\t<url>" + ReportRenderer.escapeXml(targetUrl) + "</url>");
        writer.println("\t\t\t<color>" + WebUtils.GetHexStringFromColor(color) + "</color>");
        writer.println("\t\t</targeturl>");
        writer.println("\t\t<table>");
        writer.println("\t\t\t<tablecolumn>" + Message.Arg(Application.getMessages(), "index") + "</tablecolumn>");

        // Visibility is looked up by column id, e.g. with order {2, 0, 1} the first entry checked
        // is columnsVisibility[2].
        boolean[] columnsVisibility = this.report.getTemplate().getColumnsVisibility();

        for (int i = 0; i < columnIndexes.length; i++) {
            if (columnsVisibility[columnIndexes[i]]) {
                // The "index" name is written before the loop, since each row from writeRow
                // always starts with an index cell.
                if (i == 0) {
                    if (columnIndexes[i] == 0) {
                        writer.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(report.describe(columnIndexes[i])) + "</tablecolumn>");
                        continue;
                    }
                }
                writer.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(report.describe(columnIndexes[i])) + "</tablecolumn>");
            }
        }
    }

    /**
     * Opens a group for a combined target set. It writes the primary URLs with their operation,
     * the operation joining the two sets, the secondary URLs with their operation, and then the
     * same table header as writeHeading. Rows follow through writeRows.
     */
    public void writeTable(ArrayList primaryUrls, ArrayList secondaryUrls, boolean first) throws Exception {
    	
        closeOpenGroup();

        inTargetGroup = true;
        BacklinksReportModel report = (BacklinksReportModel)this.report.getTemplate().getTemplateDelegate();
        
        writer.println("\t<group>");
        writer.println("\t\t<primary>");

        for (int i = 0; i < primaryUrls.size(); i++) {
            // Elements are cast to TargetDomain, so both lists must hold only that type.
            TargetDomain td = (TargetDomain) primaryUrls.get(i);
            writer.println("\t\t\t<targeturl>");
            writer.println("\t\t\t\t<url>" + ReportRenderer.escapeXml(td.GetDomain()) + "</url>");
            writer.println("\t\t\t\t<color>" + WebUtils.GetHexStringFromColor(td.GetColor()) + "</color>");
            writer.println("\t\t\t</targeturl>");
        }
        writer.println("\t\t\t<operation>");
        // Operation 0 writes the iteration label and 1 the union label; any other value leaves the
        // operation element empty.
        switch (((ReportTemplate) this.report.getTemplate()).getPrimaryOperation()) {
            case 0: { // iteration
                writer.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "iteration"));
                break;
            }
            case 1: // union
                writer.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "union"));
				break;
        }

        writer.println("\t\t\t</operation>");
        writer.println("\t\t</primary>");
        writer.println("\t\t<operation>");
        // The operation between the primary and secondary sets is read from getHeaderFooterType: 2
        // writes the intersection label, 3 the difference label, and any other value an empty
        // element.
        switch (((ReportTemplate) this.report.getTemplate()).getHeaderFooterType()) {
            case 2: // intersection
                writer.println("\t\t\t" + Message.Arg(Application.getMessages(), "intersection"));
				break;
            case 3: // difference
                writer.println("\t\t\t" + Message.Arg(Application.getMessages(), "difference"));
				break;
        }
        writer.println("\t\t</operation>");
        writer.println("\t\t<secondary>");
        for (int i = 0; i < secondaryUrls.size(); i++) {
            TargetDomain td = (TargetDomain) secondaryUrls.get(i);
            writer.println("\t\t\t<targeturl>");
            writer.println("\t\t\t\t<url>" + ReportRenderer.escapeXml(td.GetDomain()) + "</url>");
            writer.println("\t\t\t\t<color>" + WebUtils.GetHexStringFromColor(td.GetColor()) + "</color>");
            writer.println("\t\t\t</targeturl>");
        }
        writer.println("\t\t\t<operation>");
        switch (((ReportTemplate) this.report.getTemplate()).getSecondaryOperation()) {
            case 0: { // iteration
                writer.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "iteration"));
                break;
            }
            case 1: // union
                writer.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "union"));
				break;
        }
        writer.println("\t\t\t</operation>");
        writer.println("\t\t</secondary>");
        writer.println("\t\t<table>");
        writer.println("\t\t\t<tablecolumn>" + Message.Arg(Application.getMessages(), "index") + "</tablecolumn>");

        boolean[] columnsVisibility = this.report.getTemplate().getColumnsVisibility();

        // Same header loop as writeHeading, so the cells written by writeRow line up with these
        // names.
        for (int i = 0; i < columnIndexes.length; i++) {
            if (columnsVisibility[columnIndexes[i]]) {
                if (i == 0) {
                    if (columnIndexes[i] == 0) {
                        writer.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(report.describe(columnIndexes[i])) + "</tablecolumn>");
                        continue;
                    }
                }
                writer.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(report.describe(columnIndexes[i])) + "</tablecolumn>");
            }
        }



    }

    /**
     * Starts an overview group whose columns come from the BacklinksReportModel delegate, not from the
     * template's order and visibility.
     */
    public void writeOverview(boolean first) throws Exception {
        // Ends any open group first; inOverviewGroup then makes the next opener or AddFooter write
        // the overviewtable end tags.
        closeOpenGroup();
        inOverviewGroup = true;
        BacklinksReportModel report = (BacklinksReportModel)this.report.getTemplate().getTemplateDelegate();
        
        writer.println("\t<group>");
        writer.println("\t\t<overviewtable>");
        // Position 0 is always written whatever its visibility, labelled by group label 0;
        // writeSummaryRow writes its first cell the same way.
        writer.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(report.getGroupLabel(0)) + "</tablecolumn>");
        
        // This local shadows the field that holds the template order.
        int[] columnIndexes = report.getBacklinkColumnIndexes();
        
        for (int i = 1; i < columnIndexes.length; i++) {
            // Visibility is checked by column id, but the label is taken by position i, e.g. ids
            // {0, 3, 5} with id 5 hidden write group labels 0 and 1.
            if (report.isColumnVisible(columnIndexes[i])) {
                writer.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(report.getGroupLabel(i)) + "</tablecolumn>");
            }
        }

    }

    /**
     * Passes each row's zero-based position so writeRow can print a one-based index; elements must
     * be LinkArray.
     */
    public void writeRows(Vector rows) throws Exception {

        for (int i = 0; i < rows.size(); i++) {
            writeRow(i, (LinkArray) rows.elementAt(i));
        }
    }

    /**
     * Writes one tablerow whose cells follow the template column order used for the header. The
     * leading index cell is always present, e.g. idx 0 prints value 1.
     */
    private void writeRow(int idx, LinkArray link) {
        String backlinkTitle = link.GetDisplayString();

        BacklinksReportModel report = (BacklinksReportModel)this.report.getTemplate().getTemplateDelegate();
        
        writer.println("\t\t\t<tablerow>");

        writer.println("\t\t\t\t<tablecolumn>");
        writer.println("\t\t\t\t\t<name>" + Message.Arg(Application.getMessages(), "index") + "</name>");
        writer.println("\t\t\t\t\t<value>" + (idx + 1) + "</value>");
        writer.println("\t\t\t\t</tablecolumn>");

        boolean[] columnsVisibility = this.report.getTemplate().getColumnsVisibility();
        
        for (int i = 0; i < columnIndexes.length; i++) {

            if (columnsVisibility[columnIndexes[i]]) {
            	
            	writer.println("\t\t\t\t<tablecolumn>");
            	writer.println("\t\t\t\t\t<name>" + ReportRenderer.escapeXml(report.describe(columnIndexes[i])) + "</name>");
            	 
            	// Only column ids 0 to 8 write a value; any other visible id gives a cell with a
            	// name and no value element.
            	switch (columnIndexes[i]) {
                	
                    case 0: // backlink
                        // Only the backlink title is escaped; the other values are numbers or
                        // message texts.
                        writer.println("\t\t\t\t\t<value>" + ReportRenderer.escapeXml(backlinkTitle) + "</value>");
                        break;
                    
                    case 1: { // page rank
                    	
                        // A negative rank shows the n.a text, a negative previous rank shows -,
                        // and a change date of 0 or below shows -. A positive change date is
                        // written as its raw integer, not as a formatted date.
                        String rankVal = link.GetRank() < 0 ? Message.Arg(Application.getMessages(), "n.a") : Integer.toString(link.GetRank());
                        String prevRankVal = link.GetReferrerURLInfo().GetPreviousRank() < 0 ? "-" : Integer.toString(link.GetReferrerURLInfo().GetPreviousRank());
                        String lastChangeDate = link.GetReferrerURLInfo().GetLastRankChangeDate() <= 0 ? "-"
                                : Integer.toString(link.GetReferrerURLInfo().GetLastRankChangeDate());

                        writer.println("\t\t\t\t\t<value>" + rankVal + "</value>");
                        writer.println("\t\t\t\t\t<previousvalue>" + prevRankVal + "</previousvalue>");
                        writer.println("\t\t\t\t\t<changedate>" + lastChangeDate + "</changedate>");
                        // The color is taken from the current rank even when that rank is
                        // negative.
                        writer.println("\t\t\t\t\t<color>" + WebUtils.GetHexStringFromColor(Application.GetColorForPR(link.GetRank())) + "</color>");
                        break;
                    }

                    case 2: { // alexa rank
                        // Only exactly -1 maps to -; any other value, including other negatives,
                        // prints as a number.
                        String alexaRankValue = link.GetAlexaRank() != -1 ? String.valueOf(link.GetAlexaRank()) : "-";
                        writer.println("\t\t\t\t\t<value>" + alexaRankValue + "</value>");
                        break;
                    }
                    case 3: { // quality ratio
                        double qualityRatio = link.GetQualityRatio(Application.GetQualityRatio());
                        // Negative ratios print as -, while 0.0 prints 0.00.
                        String sqr = qualityRatio >= 0.0 ? qualityFormat.format(qualityRatio) : "-";
                        writer.println("\t\t\t\t\t<value>" + sqr + "</value>");
                        break;
                    }
                    case 4: // outbound links
                        // Written as-is with no placeholder, so 0 or a negative count appears as a
                        // number.
                        writer.println("\t\t\t\t\t<value>" + String.valueOf(link.GetOutboundLinks()) + "</value>");
						break;
                    case 5: { // unique backlinks
                        // The unique count is added plus normal: 2 added and 3 normal print 5,
                        // while 0 and 0 print -.
                        String unique = (link.GetAdded() + link.GetNormal()) > 0 ? String.valueOf(link.GetAdded() + link.GetNormal()) : "-";
                        writer.println("\t\t\t\t\t<value>" + unique + "</value>");

                        break;
                    }
                    case 6: { // added backlinks
                        // A count of zero prints - in this column and the next two.
                        String added = link.GetAdded() > 0 ? String.valueOf(link.GetAdded()) : "-";
                        writer.println("\t\t\t\t\t<value>" + added + "</value>");

                        break;
                    }
                    case 7: { // removed backlinks
                        String removed = link.GetRemoved() > 0 ? String.valueOf(link.GetRemoved()) : "-";
                        writer.println("\t\t\t\t\t<value>" + removed + "</value>");
                        break;
                    }
                    case 8: { // normal backlinks
                        String normal = link.GetNormal() > 0 ? String.valueOf(link.GetNormal()) : "-";
                        writer.println("\t\t\t\t\t<value>" + normal + "</value>");
                        break;
                    }
                }
                
            	writer.println("\t\t\t\t</tablecolumn>");
            	
            }
        }

        writer.println("\t\t\t</tablerow>");
    }

    /**
     * Charts get no XML output; this method and finish write nothing, and AddFooter with Close end
     * the document.
     */
    public void writeSection(Chart chart, String chartTitle) throws Exception {
    }

    public void finish() {
    }

    /**
     * Writes the cells of one overview row, using the same column ids and position-based labels as
     * writeOverview so the names match its header.
     */
    public void writeSummaryRow(int fieldCode, String fieldValue, Color color, ReportRow summary) throws Exception {
        
    	BacklinksReportModel report = (BacklinksReportModel)this.report.getTemplate().getTemplateDelegate();
    	
    	writer.println("\t\t\t<tablecolumn>");
    	// The first cell always carries fieldValue under group label 0, matching the first
    	// overview header cell.
    	writer.println("\t\t\t\t<name>" + ReportRenderer.escapeXml(report.getGroupLabel(0)) + "</name>");
    	writer.println("\t\t\t\t<value>" + ReportRenderer.escapeXml(fieldValue) + "</value>");
    	writer.println("\t\t\t</tablecolumn>");
    	
    	int[] columnIndexes = report.getBacklinkColumnIndexes();
        
        for (int i = 1; i < columnIndexes.length; i++) {
            if (report.isColumnVisible(columnIndexes[i])) {
                writer.println("\t\t\t<tablecolumn>");
                writer.println("\t\t\t\t<name>" + ReportRenderer.escapeXml(report.getGroupLabel(i)) + "</name>");
                
                String value = "";
                // The column id picks the summary field: 1 label, 2 count, 3 added, 4 removed, 5
                // normal, 6 rank; any other id leaves the value empty.
                switch (columnIndexes[i]) {
                	case 1:
                		value = summary.getLabel();
                		break;
                	case 2:
                		value = String.valueOf(summary.getCount());
                		break;
                	case 3:
                		value = String.valueOf(summary.getAdded());
                		break;
                	case 4:
                		value = String.valueOf(summary.getRemoved());
                		break;
                	case 5:
                		value = String.valueOf(summary.getNormal());
                		break;
                	case 6:
                		value = String.valueOf(summary.getRank());
                		break;
                }
                
                // Every summary value is escaped, including the numeric ones.
                writer.println("\t\t\t\t<value>" + ReportRenderer.escapeXml(value) + "</value>");
                writer.println("\t\t\t</tablecolumn>");
            }
        }
    }
}
