/*
 * Writes the referrers report as indented XML to the report's output file, in UTF-8. The output is
 * a report root with a header, then one group per domain or domain/engine section, each holding a
 * table of column names and rows, then a footer. groupOpen carries state between calls: each new
 * group first closes the previous table and group, and AddFooter closes the last one before
 * closing the root. Column order and enabled flags come from the template, and the ReferrerColumns
 * delegate supplies the labels.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;

public class XmlReportWriter implements ReferrersBySearchEngineWriter {

    private PrintWriter writer;
    private ReferrersBySEReport context;
    private ReportTemplate report;
    private String filterDescription;
    private String filterKey;
    private String filterValue;
    /**
     * True once a group and its table are open and not yet closed; both group starters set it and
     * nothing resets it.
     */
    private boolean groupOpen = false;

    public XmlReportWriter(ReferrersBySEReport context) throws IOException {
        this.context = context;
        this.report = (ReportTemplate) context.getTemplate();

        this.context = context;
        // FileOutputStream creates or truncates the file here, so constructing the writer replaces
        // earlier output.
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                this.context.getOutputFile()), "utf-8")));

        int filterIdx = report.getFilter(2);
        this.filterDescription = report.getComponentLabel(2, filterIdx);

        int rankFilter = report.getRankFilterIndex();

        // Same rank-filter decoding as the text writer: -100 is all URLs with no key, 100 and up
        // is exact at the value minus 100, 0 to 99 is above, and other negatives are beyond their
        // absolute value.
        if (rankFilter == -100) {
            this.filterValue = Message.Arg(Application.getMessages(), "filter.allurls");
        } else if (rankFilter >= 100) {
            this.filterValue = String.valueOf(rankFilter - 100);
            this.filterKey = "filter.rank.exact";
        } else if (rankFilter >= 0) {
            this.filterValue = String.valueOf(rankFilter);
            this.filterKey = "filter.rank.above";
        } else if (rankFilter < 0) {
            this.filterValue = String.valueOf(-rankFilter);
            this.filterKey = "filter.rank.beyond";
        }
    }

    public void AddHeader() {
        // Opens the report root, which only AddFooter closes, so for well-formed output AddHeader
        // comes first and AddFooter last.
        writer.println("<report>");
        writer.println("\t<reportheader>");
        // Company details go in only when the template's header/footer id is not -1.
        if (report.getHeaderFooterId() != -1) {
            ReportRenderer.writeCompanyXml(writer, report);
        }
        writer.println("\t\t<title>" + ReportRenderer.escapeXml(report.getTitle()) + "</title>");
        writer.println("\t\t<project>" + ReportRenderer.escapeXml(context.getProject().getProjectName())
                + "</project>");
        writer.println("\t</reportheader>");
    }

    public void AddNoDataMessage() {

        String message = ReportRenderer.formatReportMessage(report, "report.domains.nodata", new String[] {
                this.filterDescription, filterKey, filterValue });
        // Lands inside whatever element is open at the time; it does not close an open group.
        writer.print("\t\t<nodata>" + message + "</nodata>");
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

    public void AddFooter() {

        // Closes the last group, since no later group starter will.
        if (groupOpen) {
            // close previous group
            writer.println("\t\t</table>");
            writer.println("\t</group>");
        }

        if (report.getHeaderFooterId() != -1) {
            writer.println("\t<reportfooter>");
            ReportRenderer.writeReportFooter(writer, report);
            writer.println("\t</reportfooter>");
        }
        writer.println("</report>");
    }

    public void Close() {
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Leaves the table open so rows can follow; it is closed when the next group starts or in
     * AddFooter. The index label is emitted only when the referrer column is first in the order
     * and enabled, matching addReferrerRow.
     */
    public void writeTableHeader() {

        writer.println("\t\t<table>");

        ReferrerColumns referrerColumns = (ReferrerColumns) report.getTemplateDelegate();
        int[] columnOrder = report.getColumnOrder2();
        boolean[] activeColumns = report.getColumnEnabledFlags();
        for (int i = 0; i < columnOrder.length; i++) {
            if (!activeColumns[columnOrder[i]]) {
                continue;
            }

            if (i == 0 && columnOrder[i] == ReferrerColumns.COL_REFERRER) {
                writer.println("\t\t\t<tablecolumn>" + UserInterface.getMessage("index") + "</tablecolumn>");

                writer.println("\t\t\t<tablecolumn>" + referrerColumns.describe(columnOrder[i]) + "</tablecolumn>");
            } else {
                writer.println("\t\t\t<tablecolumn>" + referrerColumns.describe(columnOrder[i]) + "</tablecolumn>");
            }
        }
    }

    /**
     * fixedHeader is not read: the table header is always written for a new domain group.
     */
    public void addDomainRows(TargetDomain dom, Collection engineNames, boolean fixedHeader) {

        if (groupOpen) {
            // close previous group
            writer.println("\t\t</table>");
            writer.println("\t</group>");
        }

        groupOpen = true;
        writer.println("\t<group>");
        writer.println("\t\t<domain>" + dom.GetDomain() + "</domain>");
        writer.println("\t\t<searchengines>");
        for (String name : (Collection<String>) engineNames) {
            writer.println("\t\t\t<searchengine>" + name + "</searchengine>");
        }
        writer.println("\t\t</searchengines>");

        writeTableHeader();
    }

    /**
     * Like addDomainRows but for a single engine; fixedHeader is likewise unused.
     */
    public void addDomainSectionRow(TargetDomain dom, String searchEngine, boolean fixedHeader) {

        if (groupOpen) {
            // close previous group
            writer.println("\t\t</table>");
            writer.println("\t</group>");
        }

        groupOpen = true;
        writer.println("\t<group>");
        writer.println("\t\t<domain>" + dom.GetDomain() + "</domain>");
        writer.println("\t\t<searchengine>" + searchEngine + "</searchengine>");

        writeTableHeader();
    }

    /**
     * index is zero-based; the row's index column shows index + 1, so 0 becomes 1.
     */
    public void addReferrerRow(ReferrerRow referrer, int index) {

        writer.println("\t\t\t<tablerow>");

        ReferrerColumns referrerColumns = (ReferrerColumns) report.getTemplateDelegate();
        int[] columnOrder = report.getColumnOrder2();
        boolean[] activeColumns = report.getColumnEnabledFlags();
        for (int i = 0; i < columnOrder.length; i++) {
            // Disabled columns produce no column entry, matching writeTableHeader.
            if (!activeColumns[columnOrder[i]]) {
                continue;
            }
            String value = null;
            switch (columnOrder[i]) {
                case ReferrerColumns.COL_ALEXA_RANK:
                    if (referrer.getDomain().GetRankInfo().GetAlexaRank() == -1) {
                        value = UserInterface.getMessage("n.a");
                    } else {
                        value = Integer.toString(referrer.getDomain().GetRankInfo().GetAlexaRank());
                    }
                    break;
                case ReferrerColumns.COL_PAGE_RANK:
                    if (referrer.getUrlInfo().GetRank() == -1) {
                        value = UserInterface.getMessage("n.a");
                    } else {
                        value = Integer.toString(referrer.getUrlInfo().GetRank());
                    }
                    break;
                case ReferrerColumns.COL_REFERRER:
                    value = referrer.getPathUrl();
                    break;
                case ReferrerColumns.COL_LAST_REFERRED:
                    // The pair's URL id integer is read as a Julian day number and formatted as an
                    // ISO date.
                    JulianDay jd = new JulianDay(referrer.getPair().getUrlId().intValue());
                    value = Application.ISODateFormat.format(jd.GetGregorianDate());
                    break;
            }

            // With the referrer column first, an extra column named by the localized "index" text
            // carries the row number ahead of the referrer value.
            if (i == 0 && columnOrder[i] == ReferrerColumns.COL_REFERRER) {
                writer.println("\t\t\t\t<tablecolumn>");
                writer.println("\t\t\t\t\t<name>" + UserInterface.getMessage("index") + "</name>");
                writer.println("\t\t\t\t\t<value>" + (index + 1) + "</value>");
                writer.println("\t\t\t\t</tablecolumn>");

                writer.println("\t\t\t<tablecolumn>");
                writer.println("\t\t\t\t\t<name>" + ReportRenderer.escapeXml(referrerColumns.describe(columnOrder[i]))
                        + "</name>");
                writer.println("\t\t\t\t\t<value>" + ReportRenderer.escapeXml(value) + "</value>");
                writer.println("\t\t\t\t</tablecolumn>");
            } else {
                writer.println("\t\t\t\t<tablecolumn>");
                writer.println("\t\t\t\t\t<name>" + ReportRenderer.escapeXml(referrerColumns.describe(columnOrder[i]))
                        + "</name>");
                writer.println("\t\t\t\t\t<value>" + ReportRenderer.escapeXml(value) + "</value>");
                writer.println("\t\t\t\t</tablecolumn>");
            }

        }

        // Rows are written inside the table opened by the current group.
        writer.println("\t\t\t</tablerow>");
    }

    /**
     * Nothing to do per section; groups are closed through groupOpen.
     */
    public void endSection() {
    }
}
