/*
 * Writes the referrers report as separator-delimited text to the report's output file, in UTF-8.
 * Domain lines, column headers, referrer rows, the no-data message, header and footer are all
 * printed straight to one buffered PrintWriter. Nothing is sure to reach the file until Close
 * flushes it. Column layout comes from the template's column order and enabled flags, read the
 * same way for the header and for every row, so the two line up.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * 
 * writer for text report
 */
public class TextReportWriter implements ReferrersBySearchEngineWriter {

    private PrintWriter writer;
    private ReferrersBySEReport context;
    private String separator;
    private ReportTemplate report;
    private String filterDescription;
    private String filterKey;
    private String filterValue;

    public TextReportWriter(ReferrersBySEReport context) throws IOException {
        this.context = context;
        report = (ReportTemplate) context.getTemplate();

        // Taken from the shared CSV setting and printed between every pair of fields.
        this.separator = ReportRenderer.csvSeparator();
        // FileOutputStream creates or truncates the file at once, so merely constructing the
        // writer replaces any earlier output.
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                this.context.getOutputFile()), "utf-8")));

        // The current index of filter 2 selects the label used in the no-data message.
        int filterIdx = report.getFilter(2);
        this.filterDescription = report.getComponentLabel(2, filterIdx);

        int rankFilter = report.getRankFilterIndex();

        // -100 selects the all-URLs text and leaves filterKey null; 103 gives exact "3"; 7 gives
        // above "7"; -5 gives beyond "5". The last branch catches every remaining negative value.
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

    public void addDomainRows(TargetDomain domain, Collection searchEngines, boolean searchEngineActive) {

        String domainName = domain.GetDomain();
        // The domain is printed unquoted, while each engine name is quoted and preceded by a
        // separator.
        writer.print(domainName);
        for (String searchEngineName : (Collection<String>) searchEngines) {
            writer.print(separator);
            writer.print(ReportHtmlBuilder.csvQuote(searchEngineName));
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);

        // The column header follows only when no search engine is active.
        if (!searchEngineActive) {
            writeColumnHeader();
        }

    }

    public void addDomainSectionRow(TargetDomain domain, String searchEngineName, boolean isDrillDown) {

        String domainName = domain.GetDomain();

        writer.print(ReportHtmlBuilder.csvQuote(domainName));
        writer.print(separator);
        writer.print(ReportHtmlBuilder.csvQuote(searchEngineName));
        writer.print(ReportRenderer.LINE_SEPARATOR);

        // Drill-down sections skip the column header.
        if (!isDrillDown) {
            writeColumnHeader();
        }

    }

    /**
     * nrCrt is zero-based; the printed index is nrCrt + 1, so 0 prints as 1.
     */
    public void addReferrerRow(ReferrerRow referrerRow, int nrCrt) {
        int[] columnOrder = report.getColumnOrder2();
        boolean isFirst = true;
        boolean[] activeColumns = report.getColumnEnabledFlags();
        for (int i = 0; i < columnOrder.length; i++) {
            // Disabled columns print nothing, not even a separator; isFirst keeps separators only
            // between printed fields.
            if (!activeColumns[columnOrder[i]]) {
                continue;
            }

            if (!isFirst) {
                writer.print(separator);
            } else {
                isFirst = false;
            }

            String value = null;
            switch ( columnOrder[i] ) {
                case ReferrerColumns.COL_REFERRER:
                    value = referrerRow.getPathUrl();
                    break;
                case ReferrerColumns.COL_PAGE_RANK:
                    // A rank of -1 prints the localized "n.a" text instead of a number.
                    if (referrerRow.getUrlInfo().GetRank() == -1) {
                        value = UserInterface.getMessage("n.a");
                    } else {
                        value = Integer.toString(referrerRow.getUrlInfo().GetRank());
                    }
                    break;
                case ReferrerColumns.COL_ALEXA_RANK:
                    if (referrerRow.getDomain().GetRankInfo().GetAlexaRank() == -1) {
                        value = UserInterface.getMessage("n.a");
                    } else {
                        value = Integer.toString(referrerRow.getDomain().GetRankInfo().GetAlexaRank());
                    }
                    break;
                case ReferrerColumns.COL_LAST_REFERRED:
                    // The pair's urlId integer is taken as a Julian day number and formatted in
                    // ISO form.
                    JulianDay jd = new JulianDay(referrerRow.getPair().getUrlId().intValue());
                    value = Application.ISODateFormat.format(jd.GetGregorianDate());
                    break;
            }

            // An index field goes before the referrer only when the referrer column is at position
            // 0 of the order; if position 0 is disabled, no index appears. writeColumnHeader uses
            // the same test, so its extra "index" label lines up with this number.
            if (i == 0 && columnOrder[i] == ReferrerColumns.COL_REFERRER) {
                writer.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(nrCrt + 1)));
                writer.print(separator);
                writer.print(ReportHtmlBuilder.csvQuote(value));
            } else {
                writer.print(ReportHtmlBuilder.csvQuote(value));
            }
        }

        writer.print(ReportRenderer.LINE_SEPARATOR);

    }

    @Override
	public void endSection() {
    }

    private void writeColumnHeader() {
        // Starts with a line break, leaving a blank line between the domain line and the header.
        writer.print(ReportRenderer.LINE_SEPARATOR);

        // Assumes the template delegate is a ReferrerColumns; any other delegate throws
        // ClassCastException.
        ReferrerColumns referrerColumns = (ReferrerColumns) report.getTemplateDelegate();

        int[] columnOrder = report.getColumnOrder2();
        boolean isFirst = true;
        boolean[] activeColumns = report.getColumnEnabledFlags();
        for (int i = 0; i < columnOrder.length; i++) {
            if (!activeColumns[columnOrder[i]]) {
                continue;
            }

            if (!isFirst) {
                writer.print(separator);
            } else {
                isFirst = false;
            }

            if (i == 0 && columnOrder[i] == ReferrerColumns.COL_REFERRER) {
                writer.print(ReportHtmlBuilder.csvQuote(UserInterface.getMessage("index")));
                writer.print(separator);
                writer.print(ReportHtmlBuilder.csvQuote(referrerColumns.describe(columnOrder[i])));
            } else {
                writer.print(ReportHtmlBuilder.csvQuote(referrerColumns.describe(columnOrder[i])));
            }
        }

        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

    public void AddHeader() {
        // An id of -1 skips the header section entirely.
        if (report.getHeaderFooterId() != -1) {
            ReportRenderer.writePlainSection(writer, report, ReportRenderer.csvSeparator());
        }
    }

    public void AddNoDataMessage() {

        // filterKey is still null when the all-URLs filter is set, and the formatter receives it
        // as is.
        String message = ReportRenderer.formatReportMessage(report, "report.domains.nodata",
                new String[] { this.filterDescription, filterKey, filterValue });
        writer.print(message);
        writer.print(ReportRenderer.LINE_SEPARATOR);

    }

    public void AddFooter() {
        if (report.getHeaderFooterId() != -1) {
            ReportRenderer.writeTextFooter(writer, report, ReportRenderer.csvSeparator());
        }
    }

    public void Close() {
        // Closing flushes the buffered output; without this call the file may stay incomplete.
        if (writer != null) {
            writer.close();
        }
    }

}
