/*
 * Writes the backlinks report as separator-delimited text to the report's UTF-8 output file. The
 * constructor reads the template once into date, filter, rank and column-order fields and then
 * opens the file. After that, the caller drives output through the header, heading, table,
 * overview, row, summary and footer methods, which append lines to a shared buffered writer. Close
 * must be called to flush that writer. Each cell is quoted by ReportHtmlBuilder.csvQuote and
 * joined with the separator. The template's column ids select both the header text and the row
 * values.
 */
package com.evdevel.linkmanager.reports.backlinks;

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
import com.evdevel.util.ReportHtmlBuilder;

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

public class TextReportWriter implements IReportWriter, BacklinksSectionWriter {

    private PrintableReport report;

    /**
     * Buffered UTF-8 writer over the output file, opened by the constructor and released by Close.
     */
    private PrintWriter writer;

    /**
     * Start date for the no-data message, or the localized no-update text when the template's
     * chart start date is -1.
     */
    private String firstDate;

    private String lastDate;

    private String firstFilter;

    private String secondFilter;

    /**
     * Message key describing the rank filter; stays null when the filter covers all URLs.
     */
    private String rankLabel;

    /**
     * Rank number as text for the no-data message, or the all-URLs text.
     */
    private String rankValue;

    /**
     * Cell separator, read once from ReportRenderer.csvSeparator and placed between cells and
     * after single-cell lines.
     */
    private String separator;

    /**
     * Column ids in display order; each id also indexes the template's enabled-columns array, so
     * visibility is checked by id, not by position.
     */
    private int[] columns;

    /**
     * Two-decimal pattern for the quality ratio, e.g. 2 becomes 2.00 and 0.456 becomes 0.46.
     */
    private static final NumberFormat RATIO_FORMAT = new DecimalFormat("0.00");

    public TextReportWriter(PrintableReport report) throws FileNotFoundException, UnsupportedEncodingException {
        
this.report = report;
        
this.separator = ReportRenderer.csvSeparator();
        // The template is cast to ReportTemplate here and in later methods, so a template of
        // another type fails with ClassCastException.
        columns = (
                (ReportTemplate) this.report.getTemplate()).getColumnOrder2();

        // A stored value of -1 means no date and shows the no-update text; any other value is a
        // Julian day number converted to a Gregorian date and formatted.
        int chartStartDateValue = this.report.getTemplate().getChartStartDateValue();
        this.firstDate = chartStartDateValue == -1 ? Message.Arg(Application.
                getMessageBundle(), "cr.noupdate") :
                Application.GetDateFormatter().formatDate(new JulianDay(chartStartDateValue).GetGregorianDate());

        int prevDayValue = this.report.getTemplate().getPrevDayValue();
        this.lastDate = prevDayValue == -1 ? Message.Arg(Application.getMessageBundle(), "cr.noupdate"):
                Application.GetDateFormatter().formatDate(new JulianDay(prevDayValue).GetGregorianDate());

        // Filter slots 2 and 3 supply the first and second filter labels used in the no-data
        // message.
        int mainFilterIndex = this.report.getTemplate().getFilter(2);
        firstFilter = this.report.getTemplate().getComponentLabel(
                2, mainFilterIndex);

        int subFilterIndex = this.report.getTemplate().getFilter(3);
        secondFilter = this.report.getTemplate().getComponentLabel(
                3, subFilterIndex);

        // Decodes the rank filter: -100 means all URLs, 100 and up an exact rank offset by 100, 0
        // to 99 a lower bound, other negatives a bound given by the absolute value. The -100 test
        // must come first, or it would fall into the negative branch as rank 100. Example: 105
        // gives value 5 with the exact key, -7 gives 7 with the beyond key.
        int rankFilterIndex = ( (ReportTemplate) this.report.getTemplate()).
                                getRankFilterIndex();
        if (rankFilterIndex == -100) {
            this.rankValue = Message.Arg(Application.getMessageBundle(),
                                         "filter.allurls");
        } else if (rankFilterIndex >= 100) {
            rankValue = String.valueOf(rankFilterIndex - 100);
            rankLabel = "filter.rank.exact";
        } else if (rankFilterIndex >= 0) {
            rankValue = String.valueOf(rankFilterIndex);
            rankLabel = "filter.rank.above";
        } else if (rankFilterIndex < 0) {
            rankValue = String.valueOf( - rankFilterIndex);
            rankLabel = "filter.rank.beyond";
        }

        // The file is opened last, so an exception in the steps above leaves no file open;
        // FileOutputStream creates or truncates the file, and output stays buffered until Close.
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.report.getOutputFile()), "utf-8")));


    }

    public void AddHeader() {

        // A header/footer id of -1 means the template has no header, so nothing is written.
        if (report.getTemplate().getHeaderFooterId() == -1) {
            return;
        }

        ReportRenderer.writeReportHeader(writer,report.getTemplate(), ReportRenderer.csvSeparator());
    }

    public void AddNoDataMessage() {

      // Without comparison, the end date is the no-update text rather than the previous-day date.
      String toDate = report.getTemplate().isShowComparison() ? lastDate :
              Message.Arg(Application.getMessageBundle(), "cr.noupdate");

      // Slot 5 is the link-type filter, read here only for this message.
      int linkTypeIlterIndex = report.getTemplate().getFilter(5);

      String label3 = report.getTemplate().getComponentLabel(
              5, linkTypeIlterIndex);

      // Arguments are positional and must match the placeholders of report.referrers.nodata: start
      // date, end date, second filter, first filter, rank label text (empty when all URLs), rank
      // value, link-type label.
      writer.print(ReportRenderer.wrapMessageParagraph(report.getTemplate(),
                                                       "report.referrers.nodata",
                                                       new String[] {
                                                       firstDate, toDate,
                                                       secondFilter,
                                                       firstFilter,
                                                       rankLabel == null ? "" :
                                                       Message.Arg(Application.getMessageBundle(),
                                                                   rankLabel),
                                                       rankValue,
                                                       label3}));

    writer.print(ReportRenderer.LINE_SEPARATOR);

    }

    public void AddFooter() {

        if (report.getTemplate().getHeaderFooterId() == -1) {
            return;
        }

        ReportRenderer.writeTextFooter(writer, report.getTemplate(), ReportRenderer.csvSeparator());
    }

    /**
     * Closing flushes the buffered output; finish writes nothing, so Close is what completes the
     * file.
     */
    public void Close() {
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Text output needs no finishing step; all flushing happens in Close.
     */
    public void finish() {

    }

    /**
     * Writes the title as a one-cell line, then, unless condensed, one line of column descriptions
     * for the visible columns in display order.
     */
    public void writeHeading(String titleText, Color textColor,
                             boolean condensed) throws Exception {

        writer.print(ReportHtmlBuilder.csvQuote(titleText));
        writer.print(separator);
        writer.print(ReportRenderer.LINE_SEPARATOR);

        if (!condensed) {
            BacklinksReportModel model = (BacklinksReportModel) report.getTemplate().getTemplateDelegate();
            boolean[] colVisible = report.getTemplate().getEnabledColumns();
            for (int i = 0; i < columns.length; i++) {
                if (colVisible[columns[i]]) {
                    // When column 0 leads the order, an extra index header is written before it,
                    // matching the row number cell that writeLinkRow puts before the URL. Example:
                    // order {0,2,5}, all visible, gives index, desc 0, desc 2, desc 5.
                    if (i == 0 && columns[0] == 0) {
                        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "index")));
                        writer.print(separator);
                        writer.print(ReportHtmlBuilder.csvQuote(model.describe(columns[i])));
                    } else {
                        // A separator goes before every later cell; position 0 gets none.
                        if (i > 0) {
                            writer.print(separator);
                        }
                        writer.print(ReportHtmlBuilder.csvQuote(model.
                                describe(columns[i])));
                    }
                }
            }
            writer.print(ReportRenderer.LINE_SEPARATOR);
        }
    }

    public void writeTable(ArrayList domainFilters, ArrayList filters,
                           boolean condensed) throws Exception {

        // Writes the domain filter setup one cell per line: primary domains, primary operation,
        // combined operation, secondary domains, secondary operation, then the column header line
        // unless condensed. Both lists must hold TargetDomain objects, or the cast throws.
        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "primary.domain")));
        writer.print(separator);
        writer.print(ReportRenderer.LINE_SEPARATOR);

        for (int i = 0; i < domainFilters.size(); i++) {
            TargetDomain domain = (TargetDomain) domainFilters.get(i);
            writer.print(ReportHtmlBuilder.csvQuote(domain.GetDomain()));
            writer.print(separator);
            writer.print(ReportRenderer.LINE_SEPARATOR);
        }

        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "primary.ops")));
        writer.print(separator);
        writer.print(ReportRenderer.LINE_SEPARATOR);

        // Only 0 (iteration) and 1 (union) have labels; any other value leaves an empty line.
        switch (((ReportTemplate) this.report.getTemplate()).getPrimaryOperation()) {
            case 0:
                writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "iteration")));
                break;

            case 1:
                writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "union")));
                break;
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);

        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "ops")));
        writer.print(separator);
        writer.print(ReportRenderer.LINE_SEPARATOR);

        // The combined operation uses codes 2 and 3; other values print only the line break.
        switch (((ReportTemplate) this.report.getTemplate()).getCombinedOperation()) {
            case 2:
                writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "intersection")));
                break;

            case 3:
                writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "difference")));
                break;
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);

        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "secondary.domain")));
        writer.print(separator);
        writer.print(ReportRenderer.LINE_SEPARATOR);

        for (int i = 0; i < filters.size(); i++) {
            TargetDomain domain = (TargetDomain) filters.get(i);
            writer.print(ReportHtmlBuilder.csvQuote(domain.GetDomain()));
            writer.print(separator);
            writer.print(ReportRenderer.LINE_SEPARATOR);
        }

        writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "secondary.ops")));
        writer.print(separator);
        writer.print(ReportRenderer.LINE_SEPARATOR);
        switch (((ReportTemplate) this.report.getTemplate()).getSecondaryOperation()) {
            case 0:
                writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "iteration")));
                break;

            case 1:
                writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "union")));
                break;
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);



        // Same header logic as writeHeading, so both produce identical column headers, including
        // the index cell.
        if (!condensed) {
        BacklinksReportModel model = (BacklinksReportModel) report.getTemplate().getTemplateDelegate();
        boolean[] colVisible = report.getTemplate().getEnabledColumns();
        for (int i = 0; i < columns.length; i++) {
            if (colVisible[columns[i]]) {
                if (i == 0 && columns[0] == 0) {
                    writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessageBundle(), "index")));
                    writer.print(separator);
                    writer.print(ReportHtmlBuilder.csvQuote(model.describe(columns[i])));
                } else {
                    if (i > 0) {
                        writer.print(separator);
                    }
                    writer.print(ReportHtmlBuilder.csvQuote(model.describe(columns[i])));
                }
            }
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

    }

    /**
     * Writes one line of group labels: label 0 always, then label i for each later position whose
     * column is visible. Labels are taken by position i, while visibility is checked by the column
     * index at that position.
     */
    public void writeOverview(boolean condensed) throws Exception {
        if (!condensed) {
            BacklinksReportModel model = (BacklinksReportModel) report.getTemplate().getTemplateDelegate();

            writer.print(ReportRenderer.LINE_SEPARATOR);
            writer.print(ReportHtmlBuilder.csvQuote(model.getGroupLabel(0)));

            int[] columnsPresent = model.getBacklinkColumnIndexes();
            for (int i = 1; i < columnsPresent.length; i++) {
                if (model.isColumnVisible(columnsPresent[i])) {
                    writer.print(separator);
                    writer.print(ReportHtmlBuilder.csvQuote(model.getGroupLabel(
                            i)));
                }
            }

            writer.print(ReportRenderer.LINE_SEPARATOR);
        }
    }

    /**
     * Rows are numbered from 0 here and writeLinkRow prints i + 1, so the first row shows 1; each
     * element must be a LinkArray.
     */
    public void writeRows(Vector rows) throws Exception {

        for (int i = 0; i < rows.size(); i++) {
            writeLinkRow(i, (LinkArray) rows.elementAt(i));
        }
    }

    /**
     * Builds one data line by switching on each visible column id; counts of zero or less show as
     * -, and missing ranks show as the n.a text.
     */
    private void writeLinkRow(int rowIndex, LinkArray link) {

        String srcURL = link.GetDisplayString();
        boolean[] visible = report.getTemplate().getEnabledColumns();

        for (int i = 0; i < columns.length; i++) {
            if (visible[columns[i]]) {
                String value = "";
                switch (columns[i]) {
                    case 0:
                        value = srcURL;
                        // The row number cell carries its own trailing separator, and position 0
                        // gets no separator below, so the URL follows it directly.
                        if (columns[0] == 0) {
                        writer.print(ReportHtmlBuilder.csvQuote(rowIndex + 1) + separator);
                        value = srcURL;
                    }
                    break;

                case 1:
                        String rowRankDate = (link.
                                GetReferrerURLInfo().
                                GetLastRankChangeDate() > 0)
                                ? Application.GetDateFormatter().formatDate(
                                new JulianDay(link.GetReferrerURLInfo().
                                              GetLastRankChangeDate()).
                                GetGregorianDate())
                                : null;

                        boolean rankWasChanged = (rowRankDate != null) &&
                                (link.GetReferrerURLInfo().GetRank() >=
                                 0) &&
                                (link.GetReferrerURLInfo().
                                 GetPreviousRank() >=
                                 0) &&
                                (link.GetReferrerURLInfo().GetRank() !=
                                 link.GetReferrerURLInfo().
                                 GetPreviousRank());


                    // A negative rank shows the n.a text; otherwise the rank is appended to the
                    // empty value, e.g. rank 4 gives 4.
                    if (link.GetRank() < 0) {
                        value = Message.Arg(Application.getMessageBundle(), "n.a");
                    } else {
                        value += link.GetRank();
                        }
                    break;

                case 2:
                    // -1 marks a missing Alexa rank; any other value prints as a number.
                    if (link.GetAlexaRank() == -1) {
                        value = Message.Arg(Application.getMessageBundle(), "n.a");
                    } else {
                        value = String.valueOf(link.GetAlexaRank());
                    }
                    break;

                case 3:
                    // The ratio is computed against the application-wide quality ratio setting; a
                    // negative result shows -.
                    double qualityRatio = link.GetQualityRatio(
                            Application.GetQualityRatio());
                    if (qualityRatio >= 0) {
                            value =RATIO_FORMAT.format(qualityRatio);
                    } else {
                            value = "-";
                    }
                    break;

                case 4:
                        value = String.valueOf(link.GetOutboundLinks());
                    break;

                case 5:
                    // The total counts added and normal links but not removed ones, e.g. 3 added
                    // and 4 normal give 7; a total of 0 shows -.
                    int totalLinks = link.GetAdded() + link.GetNormal();
                    if (totalLinks > 0) {
                        value = String.valueOf(totalLinks);
                        } else {
                            value = "-";
                    }
                    break;

                case 6:
                    // Counts of 0 or less show - instead of the number; cases 7 and 8 do the same
                    // for removed and normal links.
                    if (link.GetAdded() > 0) {
                        value = String.valueOf(link.GetAdded());
                        } else {
                            value = "-";
                    }
                    break;

                case 7:
                    if (link.GetRemoved() > 0) {
                        value = String.valueOf(link.GetRemoved());
                        } else {
                            value = "-";
                    }
                    break;

                case 8:
                    if (link.GetNormal() > 0) {
                        value = String.valueOf(link.GetNormal());
                        } else {
                            value = "-";
                    }
                    break;
            }
                // Column ids outside 0 to 8 still produce an empty quoted cell, so the line keeps
                // its column count.
                if (i > 0) {
                writer.print(separator);
            }
                writer.print(ReportHtmlBuilder.csvQuote(value));
        }
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

    /**
     * Charts have no text form here, so sections write nothing.
     */
    public void writeSection(com.evdevel.charts.Chart chart,
                             String caption) throws Exception {


    }

    public void writeSummaryRow(int rowIndex, String name,
                                Color caplionColor,
                                ReportRow data)throws Exception {

        // Writes the row name, then one cell per visible column from position 1 on. Column ids 1
        // to 6 map onto the label, count, added, removed, normal and rank of data, and any other
        // id gives an empty cell.
        writer.print(ReportHtmlBuilder.csvQuote(name));
        BacklinksReportModel model = (BacklinksReportModel) report.getTemplate().
                                getTemplateDelegate();
        int[] columnsPresent = model.getBacklinkColumnIndexes();
        for (int i = 1; i < columnsPresent.length; i++) {
            if (model.isColumnVisible(columnsPresent[i])) {
                String val = "";
                switch (columnsPresent[i]) {
                    case 1:
                        val = data.getLabel();
                        break;
                    case 2:
                        val = String.valueOf(data.getCount());
                        break;
                    case 3:
                        val = String.valueOf(data.getAdded());
                        break;
                    case 4:
                        val = String.valueOf(data.getRemoved());
                        break;
                    case 5:
                        val = String.valueOf(data.getNormal());
                        break;
                    case 6:
                        val = String.valueOf(data.getRank());
                        break;
                }
                // Every value gets a leading separator because the name is always the first cell.
                writer.print(separator);
                writer.print(ReportHtmlBuilder.csvQuote(val));
            }
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }
}
