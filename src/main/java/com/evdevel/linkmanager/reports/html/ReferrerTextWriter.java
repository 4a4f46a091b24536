/*
 * Writes a referrers report as separator-delimited text into the report's output file in UTF-8,
 * one line of quoted values per referrer. The constructor reads the dates, target labels,
 * rank-filter text and separator from the template once. AddHeader and AddFooter add the plain
 * header and footer only when the template has a header/footer id. Each target group gets a column
 * header line from addTableHeader, followed by addReferrers rows. Header and rows both walk the
 * template column order and visibility, and they share one rule for the leading index column so
 * their fields line up.
 */
package com.evdevel.linkmanager.reports.html;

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
import java.util.Vector;

public class ReferrerTextWriter implements IReportWriter, ReportTableWriter {


    private PrintWriter writer = null;

    private String date = null;
    private String previousDate = null;
    private String primaryTarget = null;
    private String secondaryTarget = null;
    private String rankFilterKey = null;
    private String rankLimit = null;
    private String separator = null;

    /**
     * Four decimals for quality ratios, e.g. 0.5 prints as 0.5000.
     */
    private final static NumberFormat qualityFormat = new DecimalFormat("0.0000");
    private PrintableReport report = null;

    public ReferrerTextWriter(PrintableReport report) throws FileNotFoundException, UnsupportedEncodingException {

        this.report = report;

        // Read once and placed between fields; AddHeader and AddFooter call csvSeparator again
        // themselves.
        separator = ReportRenderer.csvSeparator();
        int dateOffset = this.report.getTemplate().getDayValue();
        // -1 gives the no-update text; other values are Julian day numbers formatted as Gregorian
        // dates. The previous date below follows the same rule.
        date = dateOffset == -1 ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(dateOffset).GetGregorianDate());

        int prevDateOffset = this.report.getTemplate().getPrevDayValue();
        previousDate = prevDateOffset == -1 ? Message.Arg(Application.getMessages(), "cr.noupdate")
                : Application.GetDateFormatter().format(new JulianDay(prevDateOffset).GetGregorianDate());

        // The primary target label comes from filter slot 2 and the secondary one from slot 1;
        // both feed only the no-data message.
        int target = this.report.getTemplate().getFilter(2);
        primaryTarget = this.report.getTemplate().getComponentLabel(2, target);

        int secondaryTargetId = this.report.getTemplate().getFilter(1);
        secondaryTarget = this.report.getTemplate().getComponentLabel(1, secondaryTargetId);

        //Rank filter: -100 means all URLs, 100 and above an exact rank, negative values a rank below
        int rank = ((ReportTemplate) this.report.getTemplate()).getRankFilterIndex();
        // Worked cases: -100 leaves rankFilterKey null; 107 gives limit 7 with the exact key; 0
        // gives limit 0 with the above key; -2 gives limit 2 with the beyond key.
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

        // A bad output path makes the constructor throw FileNotFoundException; text stays buffered
        // until Close.
        FileOutputStream fout = new FileOutputStream(this.report.getOutputFile());
        OutputStreamWriter outw = new OutputStreamWriter(fout, "utf-8");
        writer = new PrintWriter(new BufferedWriter(outw));

    }

    public void AddHeader() {
        // With header/footer id -1 nothing is written, so the file starts directly with table
        // lines or the no-data text.
        if (report.getTemplate().getHeaderFooterId() != -1) {
            ReportRenderer.writePlainHeader(writer, report.getTemplate(), ReportRenderer.csvSeparator());
        }
    }

    public void AddNoDataMessage() {
        // The previous date is passed only when comparison is on; otherwise the no-update text
        // takes its place.
        String prevDate = report.getTemplate().isShowComparison() ? previousDate : Message.Arg(Application.getMessages(), "cr.noupdate");
        int blacklistIndex = report.getTemplate().getFilter(6);
        String blacklist = report.getTemplate().getComponentLabel(6, blacklistIndex);

        // Arguments fill referrers.nodata in this order: date, previous date, secondary target,
        // primary target, rank filter text (empty when no key was set), rank limit, and the
        // blacklist label from filter slot 6.
        writer.print(ReportRenderer.wrapMessageParagraph(report.getTemplate(), "report.referrers.nodata",
                new String[]{date, prevDate, secondaryTarget, primaryTarget,
                rankFilterKey == null ? "" : Message.Arg(Application.getMessages(), rankFilterKey),
                rankLimit, blacklist}));
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

    public void AddFooter() {
        // Footer output also depends on the header/footer id.
        if (report.getTemplate().getHeaderFooterId() != -1) {
            ReportRenderer.writePlainFooter(writer, report.getTemplate(), ReportRenderer.csvSeparator());
        }
    }

    /**
     * Closing flushes the buffered text; without it the file may stay incomplete.
     */
    public void Close() {
        if (writer != null)
			{
				writer.close();
			}
    }

    public void beginRows() {
    }

    /**
     * Writes a line break and then the column names for a target group. When first is true nothing
     * at all is written, neither the break nor the names.
     */
    public void addTableHeader(String target, Color color, boolean first) {
        if (first == true)
			{
				return;
			}

        TargetInputReport report = (TargetInputReport) this.report.getTemplate().getTemplateDelegate();

        // Ends the previous group's last line so the names start on a new line.
        writer.print(ReportRenderer.LINE_SEPARATOR);

        int[] columnIndexes = ((ReportTemplate) this.report.getTemplate()).getColumnOrder2();
        // The "index" column exists only when the URL column leads the order and is visible, which
        // matches addReferrer's rule for printing row numbers. The separator is already written here, so
        // firstWritten stays true and the next name gets none.
        if (columnIndexes[0] == 0 && this.report.getTemplate().getColumnsVisibility()[0]) {
            writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "index")));
            writer.print(separator);
        }

        boolean firstWritten = true;
        boolean[] columnsVisibility = this.report.getTemplate().getColumnsVisibility();

        // Names follow template order for visible ids only, e.g. order {0, 2, 1} with all visible
        // gives index, then the names for ids 0, 2 and 1.
        for (int i = 0; i < columnIndexes.length; i++) {
            if (columnsVisibility[columnIndexes[i]]) {
                if (firstWritten == false) {
                    writer.print(separator);
                }

                firstWritten = false;
                writer.print(ReportHtmlBuilder.csvQuote(report.describe(columnIndexes[i])));
            }
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }

    /**
     * Each element must be a Referrer; its zero-based position plus one becomes the printed row
     * number.
     */
    public void addReferrers(Vector referrers) {
        for (int i = 0; i < referrers.size(); i++) {
            addReferrer(i, (Referrer) referrers.elementAt(i));
        }
    }

    /**
     * Builds one line: each visible column in template order yields one quoted value, with the
     * separator before every value except the first.
     */
    public void addReferrer(int idx, Referrer referrer) {
        boolean firstWritten = true;

        String stringValue = "";
        
        boolean[] columnsVisibility = this.report.getTemplate().getColumnsVisibility();
        int[] indexes = ((ReportTemplate) this.report.getTemplate()).getColumnOrder2();        
        for (int i = 0; i < indexes.length; i++) {
        	
            if (columnsVisibility[indexes[i]]) {
            	
                // Reset for each column, so a visible id outside 0 to 8 prints an empty quoted
                // field.
                stringValue = "";
                
                switch (indexes[i]) {

                    case 0: // url
                        stringValue = referrer.GetURLInfo().getUrl();
                        // The row number is printed only when the URL column leads the order, and
                        // only when it is visible since this runs inside the visibility check,
                        // matching addTableHeader. For example, idx 0 prints 1 and the separator;
                        // firstWritten stays true, so the URL gets no second separator.
                        if (indexes[0] == 0) {
                            writer.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(idx + 1)));
                            writer.print(separator);
                        }
                        break;
                    case 1: // page rank
                        stringValue = referrer.GetRank() < 0 ? Message.Arg(Application.getMessages(), "n.a") : String.valueOf(referrer.GetRank());
                        break;
                    case 2: // alexa rank
                        {
                            if (referrer.GetDomain().GetRankInfo().GetAlexaRank() == -1) {
                                // Only -1 maps to the NOT_APPLICABLE text; other values print as
                                // numbers.
                                stringValue = StatusFlags.NOT_APPLICABLE;
                            } else {
                                stringValue = Integer.toString(referrer.GetDomain().GetRankInfo().GetAlexaRank());
                            }
                            break;
                        }
                    case 3: // added date
                        // Dates of 0 or below print n.a; others are Julian day numbers.
                        stringValue = referrer.GetAddedDate() > 0
                                ? Application.GetDateFormatter().format(new JulianDay(referrer.GetAddedDate()).GetGregorianDate())
                                : Message.Arg(Application.getMessages(), "n.a");
                        break;
                    case 4: // status
                        {
                            // The first matching test wins. Flags 1 and 1024 without 2 give the
                            // timeout text; flags 2 and 2048 give exceeded, because that test
                            // comes before deleted; flags 2 and 8 give deleted, because the
                            // notfound and updated tests exclude flag 2.
                            StatusFlags flags = referrer.GetStatus();
                            if (flags.hasFlag(1) && (!flags.hasFlag(2))) {
                                if (flags.hasFlag(1024)) {
                                    stringValue = Message.Arg(Application.getMessages(), "timeout");
                                } else {
                                    stringValue = Message.Arg(Application.getMessages(), "status.new");
                                }
                            } else if (flags.hasFlag(2048)) {
                                stringValue = Message.Arg(Application.getMessages(), "exceeded");
                            } else if (flags.hasFlag(512)) {
                                stringValue = Message.Arg(Application.getMessages(), "unauthorized");
                            } else if (flags.hasFlag(256) || flags.hasFlag(4096) || flags.hasFlag(8192)) {
                                // Both codes can be appended, e.g. flags 4096 and 8192 give the
                                // redirect text followed by 301 302.
                                stringValue = Message.Arg(Application.getMessages(), "redirect");
                                if (flags.hasFlag(4096)) {
                                    stringValue += " 301";
                                }
                                if (flags.hasFlag(8192)) {
                                    stringValue += " 302";
                                }
                            } else if (flags.hasFlag(8) && (!flags.hasFlag(2))) {
                                stringValue = Message.Arg(Application.getMessages(), "notfound");
                            } else if (flags.hasFlag(4) && (!flags.hasFlag(2))) {
                                stringValue = Message.Arg(Application.getMessages(), "status.updated");
                            } else if (flags.hasFlag(2)) {
                                stringValue = Message.Arg(Application.getMessages(), "deleted");
                            } else {
                                stringValue = Message.Arg(Application.getMessages(), "n.a");
                            }


                            break;
                        }
                    case 5: // last check
                        stringValue = referrer.GetLastUpdateDate() > 0
                                ? Application.GetDateFormatter().format(new JulianDay(referrer.GetLastUpdateDate()).GetGregorianDate())
                                : Message.Arg(Application.getMessages(), "n.a");
                        break;
                    case 6: // address
                        // An IP text of -1 prints n.a; equals is called on GetIP's result, so it
                        // must not be null.
                        stringValue = referrer.GetIP().equals("-1") ? Message.Arg(Application.getMessages(), "n.a") : String.valueOf(referrer.GetIP());
                        break;
                    case 7: // quality ratio
                        {
                            double qualityRatio = referrer.GetQualityRatio(Application.GetQualityRatio());

                            // Negative ratios print n.a; zero or more is formatted.
                            stringValue = qualityRatio < 0 ? Message.Arg(Application.getMessages(), "n.a") : qualityFormat.format(qualityRatio);

                            break;
                        }
                    case 8: // outbound links
                        // Zero outbound links prints 0; only negative values print n.a.
                        if (referrer.GetReferrerURLInfo().GetOutboundLinks() >= 0) {
                            stringValue = String.valueOf(referrer.GetReferrerURLInfo().GetOutboundLinks());
                        } else {
                            stringValue = Message.Arg(Application.getMessages(), "n.a");
                        }
                        break;

                }
                if (firstWritten == false) {
                    writer.print(separator);
                } else {
                    firstWritten = false;
                }
                // Every value, numbers included, goes through csvQuote before it is written.
                writer.print(ReportHtmlBuilder.csvQuote(stringValue));
            }
        }
        writer.print(ReportRenderer.LINE_SEPARATOR);
    }
}
