/*
 * Renders a report of indexed pages as HTML, writing the same markup to up to two files at once: a
 * primary file at the report's output path and a secondary file at the template's temporary HTML
 * path, used when the template is emailed without zipping. The constructor picks which outputs
 * exist from the template flags and opens them, and every public writing method then repeats its
 * output for each open writer, passing absolute as false for the primary and true for the
 * secondary, which is used for the go-to-top links. The header opens the page and its tables, rows
 * and section markup fill them, and the footer closes them, so calls go AddHeader, then
 * writeSection, writeRows or addEntry, or AddNoDataMessage, then endSection, then AddFooter and
 * finally Close. Each row becomes its own nested table built from a ReportRow, and -1, negative,
 * null or empty values are shown as the localized n.a text.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class HtmlReport implements IndexedPagesWriter {
    /**
     * Supplies the template flags, the output path, the title and the name used throughout.
     */
    private PrintableReport context;
    /**
     * True when the template saves, zips, uploads as zip, uses FTP or opens the report;
     * primaryWriter is only opened, written and closed when this is set.
     */
    private boolean hasPrimaryOutput;
    private PrintWriter primaryWriter;
    /**
     * True only when email is on and zip is off; secondaryWriter is only opened, written and
     * closed when this is set.
     */
    private boolean hasSecondaryOutput;
    private PrintWriter secondaryWriter;
    /**
     * Formatted once in the constructor, so both copies and every header written by this instance
     * show the same creation time.
     */
    private String generatedDate;
    /**
     * CSS rules written in order into each page's style block, one entry per line; some entries
     * join several rules, and the markup below refers to classes such as style-0, style-1,
     * style-2a, style-2-right and style-general.
     */
    private final String[] styles = {
            ".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }",
            ".style-1 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:center; }",
            ".style-2 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:left;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
            ".style-3 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
            ".style-4 { font-family:'Arial'; font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ",
            ".style-5 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:right; } ",
            ".style-6 { font-style: italic; font-weight: bold;}",
            ".style-7 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} " +
                    ".style-8 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right; border-bottom:1px solid #666666;} " +
                    ".style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; font-weight:bold; color:black; line-height=12pt;} ",
            ".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;color:black; line-height=12pt; text-decoration:none;} ",
            ".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
            ".style-hl { font-family:'Arial'; font-size:10pt;font-style: italic; font-weight: bold;}",
            ".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;text-align:left;}",
            ".style-change { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} " +
                    ".style-3:visited{}.style-3:active{}.style-3:hover{}" +
                    ".style-2a { font-family:'Arial'; font-size:10pt; font-weight:regular; color:black; vertical-align:middle; text-align:left;} " +
                    ".style-2a-right { font-family:'Arial'; font-size:10pt; font-weight:regular; color:black; vertical-align:middle; text-align:right;} " +
                    ".style-2-right { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} ",
            ".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
            ".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ",
            ".style-bottomborder {border-bottom: 1px solid #666666;} ",
            ".style-topborder {border-top: 1px solid #666666;} ",
            ".style-headerfooterlink {text-decoration:none;}",
            ".style-general { font-family:'Arial'; color:black;font-size:10pt; border-bottom:0px; border-top:0px; vertical-align:middle; text-decoration:none; padding-top:0px; padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}"};

    public HtmlReport(PrintableReport context) throws IOException {

        this.context = context;
        // Email combined with zip gives no secondary file; zip on its own already turns on the
        // primary output below.
        hasSecondaryOutput = this.context.getTemplate().isEmail() && !this.context.getTemplate().isZip();
        hasPrimaryOutput = this.context.getTemplate().isSave()
                || this.context.getTemplate().isZip()
                || this.context.getTemplate().isUploadAsZip()
                || this.context.getTemplate().isUseFtp()
                || this.context.getTemplate().isOpen();

        // Both flags can be false, in which case no file is opened and every write method produces
        // nothing.
        if (hasPrimaryOutput) {
            primaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(this.context.getOutputPath()), "utf-8")));
        }

        if (hasSecondaryOutput) {
            String s = this.context.getTemplate().getTempHtmlPath();
            // The temporary file's folder is created on demand so that opening the file does not
            // fail because the folder is missing.
            File parentFile = new File(s).getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            try {
                secondaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(this.context.getTemplate().getTempHtmlPath()), "utf-8")));
            } catch (IOException e) {
                // The caller gets no instance when the constructor throws, so the primary writer
                // opened just above is closed here before the exception is rethrown.
                if (primaryWriter != null) primaryWriter.close();
                throw e;
            }
        }

        // Uses the same application date formatter as the last-update dates in the rows.
        generatedDate = Application.GetDateFormatter().format(new Date());
    }

    @Override
    public void AddHeader() {

        if (hasPrimaryOutput) {
            writeHeader(primaryWriter, false);
        }

        if (hasSecondaryOutput) {
            writeHeader(secondaryWriter, true);
        }

    }

    /**
     * Writes the head and style block, then title, template name and date rows, and leaves the
     * outer tables open for the rows that follow; a null template name falls back to the localized
     * new.template text.
     */
    private void writeHeader(PrintWriter writer, boolean absolute) {
        String tl = ReportRenderer.gotoTopLink(context.getTemplate(), absolute);
        writer.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>" + context.getTemplate().getTitle() + "</title>");
        writer.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.NEW_LINE + "<!--");
        writeStyles(writer);
        String name = context.getTemplate().getName();
        if (name == null) {
            name = Message.Arg(com.evdevel.AbstractApplication.getResourceBundle(),
                    "new.template");
        }
        writer.print("-->" + ReportRenderer.NEW_LINE);
        writer.print("</STYLE>" + ReportRenderer.NEW_LINE);
        // The go-to-top link comes first in the body, and the anchor named top follows, so section
        // links made by endSection return here.
        writer.print("</head><body>" + tl + "<p>" + ReportRenderer.NEW_LINE);
        writer.print("<a name=\"top\"></a><center>"
                + "<table width=\"800\">"
                + "<tr class=\"style-normal\">" + ReportRenderer.NEW_LINE
                + "<td width=\"100%\" "
                + " colspan=\"11\" class=\"style-0\">" + context.getTemplate().getTitle() + "</td></tr>" + ReportRenderer.NEW_LINE
                + "<td width=\"100%\" "
                + " colspan=\"11\" class=\"style-1\">" + name + "</td></tr>" + ReportRenderer.NEW_LINE
                + "<td width=\"100%\" "
                + " colspan=\"11\" class=\"style-1\">" + generatedDate + ReportRenderer.getSubtitleSuffix(context.getTemplate()) + "</td></tr>"
                + "</table>"
                + "<table width=\"800\">" + ReportRenderer.NEW_LINE
                + "<tr class=\"style-normal\" width=\"100%\">");
        // This cell and its inner 800-wide table stay open after the header; every row, section
        // and no-data line is printed inside it, and writeFooter closes a table and the center
        // element.
        writer.print("<td width=\"100%\" valign=\"top\"><table width=\"800\" cellspacing=\"0\" cellpadding=\"0\">" + ReportRenderer.NEW_LINE);
        writeSpacer(writer);

    }

    /**
     * An empty 10-pixel row used after the header and after each section for vertical spacing.
     */
    private void writeSpacer(PrintWriter writer) {
        writer.print("<tr class=\"style-normal\" height=10>" + ReportRenderer.NEW_LINE);
        writer.print("<td></td></tr>" + ReportRenderer.NEW_LINE);
    }

    @Override
    public void AddNoDataMessage() {
        String message = Message.Arg(
                Application.getResourceBundle(),
                "nodata.refinfo");
        // The primary copy marks the row style-normal, while the secondary copy below uses a bare
        // row; both span the 11 columns used by all other rows.
        if (hasPrimaryOutput) {
            primaryWriter.print("<tr class=\"style-normal\">");
            primaryWriter.print("<td colspan=\"11\" align=\"left\">");
            primaryWriter.print(message);
            primaryWriter.print("</td>");
            primaryWriter.println("</tr>");
        }

        if (hasSecondaryOutput) {
            secondaryWriter.print("<tr>");
            secondaryWriter.print("<td colspan=\"11\" align=\"left\">");
            secondaryWriter.print(message);
            secondaryWriter.print("</td>");
            secondaryWriter.println("</tr>");
        }
    }

    /**
     * Sends one row to each open output; the last flag is passed on along with the index.
     */
    public void addEntry(ReportRow row, int index, boolean last) {
        if (hasPrimaryOutput) {
            writeEntry(primaryWriter, index, row, false, last);
        }

        if (hasSecondaryOutput) {
            writeEntry(secondaryWriter, index, row, true, last);
        }

    }

    public void writeEntry(PrintWriter writer, int index, ReportRow row,
                           boolean absolute, boolean last) {

            // The post-increment tests the zero-based index for evenness and then hands on the
            // index one higher, so index 0 gives even as true and is printed as row 1.
            boolean even = (index++ % 2 == 0) ? true : false;
            writeEntryTable(index, writer, row, even, "style-general", false, absolute, last);

    }

    private void writeEntryTable(int index, PrintWriter writer, ReportRow row, boolean even,
                        String styleName, boolean isSubHeader, boolean absolute, boolean last) {


        // Each entry is wrapped in its own full-width table inside one 11-column cell, with a
        // header line, a values line and a details line.
        writer.print("<tr><td colspan=\"11\">");
        writer.print("<table width=\"100%\" cellspacing=0>");

        writer.print("<tr>");
        // Header cell widths of 5, 50, 10, 15 and 20 percent add up to 100 and match the value
        // cells of the next line; each header cell uses the shared header colour as a hex
        // background.
        writer.print("<td width=\"5%\" class=\"style-2-right\" bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getHeaderColor()) + "\">");
        writer.print(index + ".");
        writer.print("</td>");
        writer.print("<td width=\"50%\" class=\"style-2\" bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getHeaderColor()) + "\">");
        writer.print(Message.Arg(
                Application.getResourceBundle(),
                "kw.analysis.prj.url"));
        writer.print("</td>");
        writer.print("<td width=\"10%\" class=\"style-2\" bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getHeaderColor()) + "\">");
        writer.print("<center>" +
                Message.Arg(Application.getResourceBundle(), "filter.rank")
                + "</center>");
        writer.print("</td>");
        writer.print("<td width=\"15%\" class=\"style-2-right\" bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getHeaderColor()) + "\">");
        writer.print(Message.Arg(
                Application.getResourceBundle(),
                "onsite"));
        writer.print("</td>");
        writer.print("<td width=\"20%\" class=\"style-2-right\" bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getHeaderColor()) + "\">");
        writer.print(Message.Arg(
                Application.getResourceBundle(),
                "link.outbound"));
        writer.print("</td>");
        writer.print("</tr>");

        /* Data */
        writer.print("<tr>");
        writer.print("<td width=\"5%\">&nbsp;");
        writer.print("</td>");
        writer.print("<td width=\"50%\" class=\"style-2a\">");
        // The full URL goes into the link target, while the visible text is cut down by
        // ReportRenderer.truncate to a limit of 80.
        writer.print("<a href=\"" + ReportRenderer.toLink(row.getProjectUrl()) + "\">" +
                ReportRenderer.truncate(row.getProjectUrl(), 80) + "</a>");

        writer.print("</td>");
        writer.print("<td width=\"10%\" class=\"style-2a\">");
        // Any negative rank prints n.a, but the font colour is still taken from GetColorForPR for
        // that same rank value.
        writer.print("<center>" +
                "<font color=\"#" + WebUtils.GetHexStringFromColor(Application.GetColorForPR(row.getRank())) + "\">" +
                        (row.getRank() < 0 ? Message.Arg(com.evdevel.AbstractApplication.getResourceBundle(), "n.a"): ("" + row.getRank())) +

                        "</font>"

                + "</center>");
        writer.print("</td>");
        writer.print("<td width=\"15%\" class=\"style-2a-right\">");
        // Only exactly -1 counts as unknown for the link counts; other values, negative ones
        // included, are printed as numbers.
        writer.print(row.getOnsiteLinks() == -1 ? Message.Arg(
                Application.getResourceBundle(),
                "n.a") : Integer.toString(row.getOnsiteLinks()));
        writer.print("</td>");
        writer.print("<td width=\"20%\" class=\"style-2a-right\">");
        writer.print(row.getOutboundLinks() == -1 ? Message.Arg(
                Application.getResourceBundle(),
                "n.a") : Integer.toString(row.getOutboundLinks()));
        writer.print("</td>");
        writer.print("</tr>");


        // The details line leaves the 5 percent index column blank and spans the other four
        // columns with 95 percent.
        writer.print("<tr>");
        writer.print("<td width=\"5%\">&nbsp;");
        writer.print("</td>");
        writer.print("<td width=\"95%\" colspan=\"4\">");
        writer.print("<div class=\"style-normal\">\n");



        writer.print("<br>");
        // A null or empty title shows n.a; otherwise the title is wrapped at 40 with a space as
        // separator and then HTML-escaped.
        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "url.title") + ":</span>&nbsp;"+
                (row.getTitle() !=null && row.getTitle().length() > 0 ?
                        escapeHtml(ReportRenderer.wrap(row.getTitle(), 40, " ")) : Message.Arg(
                        Application.getResourceBundle(), "n.a")) + "<br><br>");

        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "lastupdate") + ":&nbsp;</span><span class=\"style-2a\">");
        // -1 marks an unknown date; any other value is read as a Julian day number, turned into a
        // Gregorian date and formatted with the application formatter.
        if (row.getLastUpdate() == -1) {
            writer.print(" " + Message.Arg(Application.getResourceBundle(), "n.a"));
        } else {
            JulianDay julianDate = new JulianDay(row.getLastUpdate());
            Date date = julianDate.GetGregorianDate();
            writer.print(Application.GetDateFormatter().format(date));
        }
        writer.print("</span><br><br>");


        // The HTTP status is printed as a plain number unless it is -1, which shows n.a.
        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "http.response") + ":</span>&nbsp;<span class=\"style-2a\">" +
                (row.getHttpResponse() == -1 ? Message.Arg(Application.getResourceBundle(),
                        "n.a") : Integer.toString(row.getHttpResponse())) + "</span><br><br>");

        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "meta.desc") + ":</span>&nbsp;<span class=\"style-2a\">");

        // Meta description, keywords, robots and author all follow one rule: null or empty shows
        // n.a, anything else is normalized and then wrapped at 100 with line breaks.
        writer.print(row.getMetaDescription() == null || row.getMetaDescription().length() == 0 ?
                        Message.Arg(
                                Application.getResourceBundle(),
                                "n.a")
                        : wrapLines(normalizeSpacing(row.getMetaDescription()), 100));
        writer.print("</span><br><br>");
        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "meta.key") + ":</span>&nbsp;<span class=\"style-2a\">");
        writer.print(row.getMetaKeywords() == null || row.getMetaKeywords().length() == 0 ?
                        Message.Arg(
                                Application.getResourceBundle(),
                                "n.a")
                        : wrapLines(normalizeSpacing(row.getMetaKeywords()), 100));
        writer.print("</span><br><br>");
        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "kw.analysis.mrobots") + ":</span>&nbsp;<span class=\"style-2a\">");
        writer.print(row.getMetaRobots() == null || row.getMetaRobots().length() == 0 ?
                        Message.Arg(
                                Application.getResourceBundle(),
                                "n.a")
                        : wrapLines(normalizeSpacing(row.getMetaRobots()), 100));
        writer.print("</span><br><br>");
        writer.print("<span class=\"style-2\">"
                + Message.Arg(Application.getResourceBundle(), "kw.analysis.mauthor") + ":</span>&nbsp;<span class=\"style-2a\">");
       writer.print(row.getMetaAuthor() == null || row.getMetaAuthor().length() == 0 ?
                        Message.Arg(
                                Application.getResourceBundle(),
                                "n.a")
                        : wrapLines(normalizeSpacing(row.getMetaAuthor()), 100));
        writer.print("</span><br><br>");

        writer.print("</div>");
        writer.print("</td>");
        writer.print("</tr>");

        writer.print("</table>");
        writer.print("</td></tr>");


    }

    /**
     * Adds a space after every comma and then collapses each run of whitespace, newlines included,
     * into one space; for example "a,b,  c" becomes "a, b,   c" and then "a, b, c". Clearing
     * newlines here matters because wrapLines uses a newline as its break marker.
     */
    private static String normalizeSpacing(String s) {
        return s.replace(",", ", ").replaceAll("\\s+", " ");
    }

    /**
     * Wraps with a newline separator, escapes, and only then turns the newlines into br tags, so
     * the inserted tags are not escaped while the text itself is.
     */
    private static String wrapLines(String s, int width) {
        return escapeHtml(ReportRenderer.wrap(s, width, "\n")).replace("\n", "<br>");
    }

    /**
     * Returns null for null and replaces the five characters ampersand, less-than, greater-than,
     * double quote and single quote with entities, so "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Closes a section with a go-to-top link and a spacer row; the template is cast to
     * ReportTemplate for gotoTopLink.
     */
    @Override
    public void endSection() {

        if (hasPrimaryOutput) {
            primaryWriter.print(ReportRenderer.gotoTopLink((ReportTemplate) context.getTemplate(), false));
            writeSpacer(primaryWriter);
        }

        if (hasSecondaryOutput) {
            // For a PrintWriter, append of a string writes the same text as print, so both copies
            // get the same link markup.
            secondaryWriter.append(ReportRenderer.gotoTopLink((ReportTemplate) context.getTemplate(), true));
            writeSpacer(secondaryWriter);
        }
    }

    /**
     * All rules are joined, each followed by NEW_LINE, and printed in a single write.
     */
    private void writeStyles(PrintWriter writer) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < styles.length; i++) {
            buffer.append(styles[i] + ReportRenderer.NEW_LINE);
        }
        writer.print(buffer);
    }

    @Override
    public void AddFooter() {
        if (hasPrimaryOutput) {
            writeFooter(primaryWriter, false);
        }

        if (hasSecondaryOutput) {
            writeFooter(secondaryWriter, true);
        }
    }

    /**
     * Closes a table and the center element opened by writeHeader, then adds the rendered template
     * footer and ends the body and html elements.
     */
    private void writeFooter(PrintWriter writer, boolean absolute) {
        writer.print("</table></center>");
        writer.print(ReportRenderer.getFooter(context.getTemplate()) + ReportRenderer.NEW_LINE
                + "</body>" + ReportRenderer.NEW_LINE + "</html>" + ReportRenderer.NEW_LINE);
    }

    /**
     * The flags are set only in the constructor and a writer is opened whenever its flag is set,
     * so each writer closed here was opened.
     */
    @Override
    public void Close() {
        if (hasPrimaryOutput) {
            primaryWriter.close();
        }

        if (hasSecondaryOutput) {
            secondaryWriter.close();
        }
    }

    /**
     * Prints a heading row for a target domain, linking to http plus the domain name and colouring
     * the link with the domain's own colour.
     */
    public void writeSection(TargetDomain domain, boolean section) {
        if (hasPrimaryOutput) {
            primaryWriter.print("<tr class=\"style-normal\">");
            primaryWriter.print("<td colspan=\"11\" align=\"left\">");
            String myUrl = "http://" + domain.GetDomain();
            primaryWriter.print("<a href=\"" + myUrl +  "\" style=\"color:#" +  WebUtils.GetHexStringFromColor(domain.GetColor()) + "\">" + domain.GetDomain()
                    + "</a>");
            primaryWriter.print("</td>");
            primaryWriter.println("</tr>");
        }


        if (hasSecondaryOutput) {
            secondaryWriter.print("<tr class=\"style-normal\">");
            secondaryWriter.print("<td colspan=\"11\" align=\"left\">");

            String myUrl = "http://" + domain.GetDomain();
            secondaryWriter.print("<a href=\"" + myUrl +  "\" style=\"color:#" + WebUtils.GetHexStringFromColor(domain.GetColor()) + "\">" + domain.GetDomain()
                    + "</a>");
            secondaryWriter.print("</td>");
            secondaryWriter.println("</tr>");
        }
    }

    /**
     * Elements are cast to ReportRow and numbered from 0, so they show as 1, 2, and so on; the
     * last flag is true only for the final element, and an empty vector writes no rows and no
     * no-data message.
     */
    @Override
    public void writeRows(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            addEntry((ReportRow) v.get(i), i, i == v.size() - 1);
        }
    }
}
