/*
 * Renders the referrers report as a PDF with iText. The constructor works out column widths and
 * the date, filter and rank labels from the report template, opens the output file and starts the
 * document, so every later call writes into an open document. Each addTableHeader call flushes the
 * previous domain table and starts a new one. It also adds an outline entry under the report entry
 * that AddHeader creates. Rows then go into that current table, and Close adds the last table and
 * closes the document. Failures after construction are logged and the report carries on.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.TargetInputReport;
import com.evdevel.reports.HeaderFooterEvent;
import com.evdevel.reports.IReportWriter;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;
import java.util.logging.Level;

public class PdfReportWriter implements IReportWriter, ReportTableWriter 
{
    private ReferrersReport report;

    private String startDate;
    private String endDate;
    private String firstFilter;
    private String secondFilter;
    private String rankFilterKey;
    private String rankValue;
    private boolean[] visibleColumns;
    private float[] columnWidths;
    /**
     * Number of table columns; after the constructor it equals the count of visible columns and
     * the length of columnWidths.
     */
    private int columnCount;

    private Document document;
    private PdfWriter pdfWriter;
    private PdfPTable table;
    /**
     * Report-level outline entry made by AddHeader; each domain table's outline entry is created
     * as its child.
     */
    private PdfOutline outline;
    /**
     * Column ids in display order; each entry indexes visibleColumns, and a column is drawn only
     * when its flag there is set.
     */
    private int[] columnOrder;

    /**
     * Four fixed decimals for the quality ratio, so 0.5 prints as 0.5000.
     */
    private static final NumberFormat qualityFormat = new DecimalFormat("0.0000");

    public PdfReportWriter(ReferrersReport report) throws FileNotFoundException, DocumentException
    {
        this.report = report;
        this.visibleColumns = this.report.getTemplate().getColumnVisibility();
        // Must be set before computeColumnWidths, which walks this order to find where the number
        // column falls among the visible columns.
        this.columnOrder = ((ReportTemplate)this.report.getTemplate()).getColumnOrder2();
        computeColumnWidths();
        // computeColumnWidths leaves columnCount one above the number of visible columns; this
        // brings it back so new PdfPTable(columnCount) matches the columnWidths array later passed
        // to setWidths.
        columnCount--;
        int updateDay = this.report.getTemplate().getLastUpdate();
        // -1 means no update day; any other value is a Julian day number, converted to a Gregorian
        // date and formatted with the application date format.
        this.startDate = updateDay == -1 ?
                Message.Arg(Application.getMessages(), "cr.noupdate") :
            Application.GetDateFormatter().format(new JulianDay(updateDay).GetGregorianDate());

        int dayValue = this.report.getTemplate().getPrevDayValue();
        // Same -1 rule as startDate; the no-data message uses this previous-day value as its
        // second date when the template shows a comparison.
        this.endDate = dayValue == -1 ?
                Message.Arg(Application.getMessages(), "cr.noupdate") :
            Application.GetDateFormatter().format(new JulianDay(dayValue).GetGregorianDate());

        // Labels for filter slots 2 and 1, kept for the no-data message, where secondFilter is
        // passed before firstFilter.
        int filter = this.report.getTemplate().getFilter(2);
        this.firstFilter = this.report.getTemplate().getComponentLabel(2, filter);

        filter = this.report.getTemplate().getFilter(1);
        this.secondFilter = this.report.getTemplate().getComponentLabel(1, filter);

        // The index packs a mode and a value: -100 means all URLs (no key, the label goes into
        // rankValue), 100 and above mean an exact rank of index minus 100 (105 gives 5), 0 to 99
        // mean above that rank, and other negatives mean beyond the absolute value (-3 gives 3).
        // -100 is tested first so it is not read as beyond 100.
        int currValue = ((ReportTemplate)report.getTemplate()).getRankFilterIndex();
        if (currValue == -100) {
            rankValue = (Message.Arg(Application.getMessages(), "filter.allurls"));
        }
        else if (currValue >= 100) {
            rankValue = String.valueOf(currValue - 100);
            rankFilterKey = "filter.rank.exact";
        }
        else if (currValue >= 0) {
            rankValue = String.valueOf(currValue);
            rankFilterKey = "filter.rank.above";
        }
        else if (currValue < 0) {
            rankValue = String.valueOf(-currValue);
            rankFilterKey = "filter.rank.beyond";
        }

        // Page size comes from ReportRenderer, and the margins are scaled by 72, the number of PDF
        // points per inch.
        this.document = new Document(ReportRenderer.pageRectangle(1),
                (float) ReportRenderer.pageLeftMargin() * 72.0F,
                (float) ReportRenderer.pageRightMargin() * 72.0F,
                (float) ReportRenderer.pageTopMargin() * 72.0F,
                (float) ReportRenderer.pageBottomMargin() * 72.0F);

        // Creating the writer opens the output file at once, so a bad path fails the constructor
        // with FileNotFoundException.
        this.pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(this.report.getOutputFile()));
        // add header and footer
        try{
        // The page event is registered before document.open() so it is in place from the first
        // page; if it fails, the PDF is still produced, only without header and footer.
        this.pdfWriter.setPageEvent(new HeaderFooterEvent(
                this.report.getTemplate().getTitle(),
                ReportRenderer.getFont(10, Font.NORMAL, Color.BLACK),
                true, 1));
        } catch(Exception ex) { AbstractApplication.log(Level.INFO, "Could not add pdf header and footer", ex); };
        prepareContent();
        // open document
        this.document.open();
    }

    private void prepareContent()
    {
    }

    /**
     * Computes the columns width inside the table
     *
     */
    private void computeColumnWidths()
    {
        int columnCount = 0;
        for (int i = 0; i< this.visibleColumns.length; i++ ) if (this.visibleColumns[i]) columnCount++;

        // Widths are relative weights: every visible column gets an equal share of 60, and the
        // number column, when visible, gets 30 instead. With 4 visible columns led by the number
        // column the result is {30, 15, 15, 15}. With no visible column the division gives
        // Infinity, but the array is empty so nothing is stored.
        float width = 60.0f / columnCount;
        this.columnWidths = new float[columnCount];
        int referrersPos = -1;
        int visiblePos = 0;
        // Walks columns in display order and skips hidden ones, so positions line up with the
        // cells each row writes.
        for (int i = 0; i < this.columnOrder.length; i++ )
        {
            if (!this.visibleColumns[this.columnOrder[i]]) continue;
            if (this.columnOrder[i] == ReferrerComparator.COLUMN_NUMBER) referrersPos = visiblePos;
            visiblePos++;
        }
        // referrersPos is the number column's position among the visible columns, or -1 when it
        // is hidden.
        if (referrersPos >= 0) this.columnWidths[referrersPos] = 30f;
        for (int i = 0; i < this.columnWidths.length; i++ )
            if (i != referrersPos) this.columnWidths[i] = width;
        this.columnCount = columnCount + 1;
    }

    /**
     * addOutlineEntry uses the outline entry made here as the parent of every domain entry, so
     * this call comes before the first addTableHeader.
     */
    public void AddHeader()
    {
        writeReportHeader();
    }

    /**
     * Writes the report header
     */
    private void writeReportHeader()
    {

        try
        {
            ReportRenderer.writeReportTitle(this.document,
                this.report.getTemplate(),
                this.report.getProject());
            // Skipped when the title fails, which leaves this.outline unset for later domain
            // entries.
            addPageOutline();
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Could not add report header", e);
        }
    }

    /**
     * Adds a new outline entry to this report
     *
     * @throws Exception
     */
    private void addPageOutline() throws Exception
    {
        // FITH fits the page width with the given top edge; using the page height puts that edge
        // at the top of the page.
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = this.pdfWriter.getDirectContent();
        // A direct child of the document's root outline, titled with the report title; it is kept
        // so domain entries can hang from it.
        this.outline = new PdfOutline(cb.getRootOutline(), destination, this.report.getTemplate().getTitle());
        cb.addOutline(this.outline, this.report.getTemplate().getTitle());
    }

    public void AddNoDataMessage()
    {
        writeNoDataRow();
    }

    /**
     * Writes a no data row in this report table
     *
     */
    private void writeNoDataRow()
    {
        // Without a table from addTableHeader the message has nowhere to go and is dropped.
        if (this.table == null) return;
        // The second date is the previous-day value only when the template shows a comparison;
        // otherwise the no-update text takes its place.
        String from = this.report.getTemplate().isShowComparison() ? this.endDate : Message.Arg(Application.getMessages(), "cr.noupdate");
        int keyValue = this.report.getTemplate().getFilter(6);
        String target = this.report.getTemplate().getComponentLabel(6, keyValue);

        // Seven arguments fill the message in this fixed order; when the rank filter is all URLs
        // the key text is empty and rankValue carries the all-URLs label.
        String html = ReportRenderer.formatMessage("report.referrers.nodata", new String[] {
                startDate, from,
                secondFilter, firstFilter,
                this.rankFilterKey == null ? "" : Message.Arg(Application.getMessages(), this.rankFilterKey), this.rankValue, target
        });

        try {
            PdfPCell column = createCell(html, false, Color.BLACK, Element.ALIGN_LEFT, false, null);
            // Spans the whole row and turns wrapping back on, because createCell disables it and
            // the message may need several lines.
            column.setColspan(this.columnCount);
            column.setNoWrap(false);
            table.addCell(column);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Could not get pdf cell", ex);
        }

    }

    public void AddFooter()
    {
    }

    public void Close()
    {
        // Only the last table is still pending here; earlier ones were added to the document when
        // the next header started.
        if(table != null) {
            try {
                this.document.add(table);
                // The company header goes after the last table, and only when the template names
                // one (an id other than -1).
                if (this.report.getTemplate().getHeaderFooterId() != -1) 
                    ReportRenderer.writeCompanyHeader(this.document, (ReportTemplate)this.report.getTemplate());
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Could not close pdf document", e);
            }
        }
        // Runs even when adding the table failed, so the document is still closed.
        this.document.close();
    }

    public void addTableHeader(String domain, Color color, boolean singleRow)
    {
        try {
            writeTableHeader(domain, color, singleRow);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add table header to pdf report", e);
        }
    }

    /**
     * Writes a new table to the report document. Also adds the table header
     *
     * @throws Exception
     */
    private void writeTableHeader(String domain, Color color, boolean singleRow) throws Exception
    {
        // Each domain has its own table: the previous one is written out first, followed by a
        // blank paragraph as spacing.
        if (this.table != null) {
            this.document.add(this.table);
            document.add(new Paragraph(" "));
        }
        // The new table has one column per visible column.
        this.table = new PdfPTable(this.columnCount);
        // With singleRow false the table gets a domain row and a row of column titles, both kept
        // as header rows; with singleRow true it gets only the domain row.
        if (!singleRow)
        {
            applyHeaderTableStyle(this.table);
            TargetInputReport templateDelegate = (TargetInputReport)this.report.getTemplate().getTemplateDelegate();
            PdfPCell cell;
            Object sortStack = null;
            // add domain, colspan all columns
            cell = createCell(domain, false, color, Element.ALIGN_LEFT, false, domain);
            cell.setColspan(this.columnCount);
            this.table.addCell(cell);
            // add column headers
            boolean[] cols = this.report.getTemplate().getColumnVisibility();
            for (int i = 0; i < this.columnOrder.length; i++ )
            {
                if (cols[this.columnOrder[i]])
                {
                    // The number column title is built like the data cells, as a nested
                    // number-and-URL cell with a blank number, so its layout lines up with the
                    // rows below.
                    if (this.columnOrder[i] == 0)
                    {
                        cell = createReferrerCell(-1, templateDelegate.describe(0), Color.BLACK, false);
                        this.table.addCell(cell);
                    }
                    else
                    {
                        // Column 1 titles are centered and all other titles right-aligned.
                        cell = createCell(templateDelegate.describe(this.columnOrder[i]), false, Color.black,
                            this.columnOrder[i] == 1 ? Element.ALIGN_CENTER : Element.ALIGN_RIGHT, false, null);
                        this.table.addCell(cell);
                    }
                }
            }
        }
        else
        {
            applyTableStyle(this.table);
            PdfPCell cell;
            cell = createCell(domain, false, color, Element.ALIGN_LEFT, false, domain);
            cell.setColspan(this.columnCount);
            this.table.addCell(cell);
            
        }
        // add this table entry to the report outline
        addOutlineEntry(domain);
    }

    /**
     * Sets the style for the report's table header in the table header
     *
     * @param table
     * @throws Exception
     */
    private void applyHeaderTableStyle(PdfPTable table) throws Exception
    {
        table.setWidths(columnWidths);
        table.setWidthPercentage(100);
        // Both header rows, the domain and the column titles, repeat at the top of each page the
        // table spans; width percentage 100 fills the page width.
        table.setHeaderRows(2);
    }

    /**
     * Sets the page table style
     *
     * @param table
     * @throws Exception
     */
    private void applyTableStyle(PdfPTable table) throws Exception
    {
        table.setWidths(columnWidths);
        table.setWidthPercentage(100);
        // Only the domain row repeats on following pages here.
        table.setHeaderRows(1);
    }

    public void addReferrers(Vector referrersVec)
    {
        // The position in the vector becomes the row index, which drives both the shown number and
        // the row shading.
        for (int i = 0; i < referrersVec.size(); i++ )
        {
            addReferrer(i, (Referrer)referrersVec.elementAt(i));
        }
    }

    public void addReferrer(int index, Referrer ref)
    {
        try {
            // Even indexes get the alternate background, so rows 0, 2 and 4 are shaded; a failing
            // row is logged and skipped.
            writeReferrerRow(index, ref, index%2 == 0, false);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add table row to pdf document", e);
        }
    }

    public void beginRows()
    {
    }

    /**
     * Write a new referrer row
     *
     * @throws Exception
     */
    private void writeReferrerRow(int rowIndex, Referrer ref, boolean coloredRow, boolean boldFont) throws Exception
    {
        String url = ref.GetURLInfo().getUrl();
        // When the template is in color the URL uses the referrer's own foreground color;
        // otherwise it is black.
        boolean coloredTitles = this.report.getTemplate().isColor();
        PdfPCell cell;
        TargetInputReport td = (TargetInputReport)report.getTemplate().getTemplateDelegate();
        // for each field, add cell containing formatted field
        boolean[] cols = this.report.getTemplate().getColumnVisibility();
        String fieldDescription, cellValue;
        int rowCount = -1;
        int alignment = -1;
        Color fontColor = Color.BLACK;
        boolean cellAdded = false;
        // Cells are made in display order for visible columns only, so each row lines up with the
        // titles from writeTableHeader.
        for (int i = 0; i < this.columnOrder.length; i++ )
        {
            if (cols[this.columnOrder[i]]) {
                fieldDescription = td.describe(this.columnOrder[i]);
                cellValue = "value for col " + fieldDescription;
                fontColor = Color.BLACK;
                cell = null;
                cellAdded = false;
                switch (this.columnOrder[i]) {
                    case ReferrerComparator.COLUMN_NUMBER:
                    {
                        rowCount = -1;
                        // The row number is shown only when the number column comes first in the
                        // display order; anywhere else the number part is left blank.
                        if (this.columnOrder[0] == ReferrerComparator.COLUMN_NUMBER) rowCount = rowIndex;
                        
                        cell = createReferrerCell(rowCount, url, coloredTitles ? ref.GetForegroundColor() : Color.black, coloredRow);
                        this.table.addCell(cell);
                        
                        // This case and the rank case add their cells themselves, so cellAdded
                        // keeps the shared add below from running for them.
                        cellAdded = true;
                        break;
                    }
                    case 1:
                    {
                        Color rankColor = Application.GetColorForPR(ref.GetRank());
                        // addRankChangeCell puts the rank cell straight into the table, colored by
                        // the rank and compared against the previous rank.
                        ReportRenderer.addRankChangeCell(ref.GetRank(), ref.GetPreviousRank(), this.table, coloredRow, rankColor);
                        cellAdded = true;
                        break;
                    }
                    case 2:
                    {
                        // An Alexa rank of -1 shows the not-applicable text.
                        if (ref.GetDomain().GetRankInfo().GetAlexaRank() == -1)
                        {
                            cellValue = StatusFlags.NOT_APPLICABLE;
                        }
                        else
                        {
                            cellValue = Integer.toString(ref.GetDomain().GetRankInfo().GetAlexaRank());
                        }
                        alignment = Element.ALIGN_RIGHT;
                        fontColor = Color.BLACK;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    case 3:
                    {
                        // Dates are Julian day numbers; zero or less counts as missing and shows
                        // n.a.
                        cellValue = ref.GetAddedDate() > 0 ?
                            Application.GetDateFormatter().format(new JulianDay(ref.GetAddedDate()).GetGregorianDate())
                                : Message.Arg(Application.getMessages(), "n.a");
                        alignment = Element.ALIGN_RIGHT;
                        fontColor = Color.BLACK;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    case 4:
                    {
                        // status flag bits checked in priority order
                        StatusFlags status = ref.GetStatus();
                        cellValue = "value for col " + fieldDescription;
                        fontColor = Color.BLACK;
                        // Branches are tried in order and the first match wins. So flags 1|2048
                        // show new (or timeout when 1024 is also set) rather than exceeded, while
                        // 1|2|8 falls through to deleted, because flag 2 blocks every earlier
                        // branch that could match.
                        if (status.hasFlag(1) && !status.hasFlag(2))
                        {
                            if(status.hasFlag(1024))
                                cellValue = Message.Arg(Application.getMessages(), "timeout");
                            else
                                cellValue = Message.Arg(Application.getMessages(), "status.new");
                            fontColor = Color.RED.darker();
                        }
                        else if (status.hasFlag(2048))
                        {
                            cellValue = Message.Arg(Application.getMessages(), "exceeded");
                            fontColor = Color.RED.darker();
                        }
                        else if (status.hasFlag(512))
                        {
                            cellValue = Message.Arg(Application.getMessages(), "unauthorized");
                            fontColor = Color.RED.darker();
                        }
                        else if (status.hasFlag(256) || status.hasFlag(4096) || status.hasFlag(8192))
                        {
                            // Both codes may be appended: flags 4096|8192 give the redirect text
                            // followed by " 301 302".
                            cellValue = Message.Arg(Application.getMessages(), "redirect");
                            if (status.hasFlag(4096))
                            {
                                cellValue += " 301";
                            }
                            if (status.hasFlag(8192))
                            {
                                cellValue += " 302";
                            }
                            fontColor = Color.YELLOW.darker();
                        }
                        else if (status.hasFlag(4) && !status.hasFlag(2))
                        {
                            // Within the updated case, flag 8 switches the text to not found.
                            if (status.hasFlag(8))
                            {
                                cellValue = Message.Arg(Application.getMessages(), "notfound");
                                fontColor = Color.RED.darker();
                            }
                            else
                            {
                                cellValue = Message.Arg(Application.getMessages(), "status.updated");
                                fontColor = Color.BLUE.darker();
                            }
                        }
                        else if (status.hasFlag(8) && !status.hasFlag(2))
                        {
                            cellValue = Message.Arg(Application.getMessages(), "notfound");
                            fontColor = Color.RED.darker();
                        }
                        else if (status.hasFlag(2))
                        {
                            cellValue = Message.Arg(Application.getMessages(), "deleted");
                            fontColor = Color.RED.darker();
                        }
                        else
                        {
                            cellValue = Message.Arg(Application.getMessages(), "n.a");
                            fontColor = Color.BLACK;
                        }
                        alignment = Element.ALIGN_RIGHT;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    case 5:
                    {
                        cellValue = ref.GetLastUpdateDate() > 0 ?
                            Application.GetDateFormatter().format(new JulianDay(ref.GetLastUpdateDate()).GetGregorianDate())
                                : Message.Arg(Application.getMessages(), "n.a");
                        alignment = Element.ALIGN_RIGHT;
                        fontColor = Color.BLACK;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    case 6:
                    {
                        cellValue = ref.GetIP().equals("-1") ?
                                Message.Arg(Application.getMessages(), "n.a") :
                                ref.GetIP();
                        alignment = Element.ALIGN_RIGHT;
                        fontColor = Color.BLACK;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    case 7:
                    {
                        // The ratio is computed against the application-wide quality setting;
                        // negative results show n.a, others four decimals.
                        double qualRatio = ref.GetQualityRatio(Application.GetQualityRatio());
                        cellValue = qualRatio < 0 ? 
                            Message.Arg(Application.getMessages(), "n.a") :
                                qualityFormat.format(qualRatio);
                        alignment = Element.ALIGN_RIGHT;
                        fontColor = Color.BLACK;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    case 8:
                    {
                        // A negative outbound-link count shows n.a.
                        cellValue = ref.GetReferrerURLInfo().GetOutboundLinks() < 0 ?
                            Message.Arg(Application.getMessages(), "n.a") :
                                String.valueOf(ref.GetReferrerURLInfo().GetOutboundLinks());
                        alignment = Element.ALIGN_RIGHT;
                        fontColor = Color.BLACK;
                        cell = createCell(cellValue, coloredRow, fontColor, alignment, boldFont, null);
                        break;
                    }
                    default:
                        break;
                }
                
                if (!cellAdded) {
                    this.table.addCell(cell);
                }
            }
        }
    }

    /**
     * Adds a new outline to this report
     *
     * @param domain
     */
    private void addOutlineEntry(String domain)
    {
        // Like the report entry, the destination fits the page width with its top edge at the page
        // height.
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = this.pdfWriter.getDirectContent();
        // Made a child of the report's outline entry, so each domain table appears nested under
        // the report title in the PDF bookmarks.
        final PdfOutline domainOutline = new PdfOutline(this.outline, destination, domain);
        cb.addOutline(domainOutline, domain);
        
    }

    /**
     * Creates a pdf cell with the specified parameters
     *
     * @throws Exception
     */
    private PdfPCell createCell(String cellValue, boolean coloredCell, Color fontColor,
            int alignement, boolean boldFont, String anchor) throws Exception
    {
        PdfPCell cell;
        Chunk chunk;
        int style = Font.NORMAL;
        // A bold request gives bold italic.
        if (boldFont) style = Font.BOLD | Font.ITALIC;
        Font font = ReportRenderer.getFont(10, style, fontColor);
        chunk = new Chunk(cellValue, font);
        if (anchor != null) chunk.setAnchor(anchor);
        // 20 is the phrase leading; the cell then sets its own fixed leading of 8 with no multiple
        // of the font size.
        cell = new PdfPCell(new Phrase(20f, chunk));
        cell.setLeading(8, 0);
        cell.setBorder(0);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(alignement);
        // Text stays on one line; callers that need wrapping, like the no-data row, turn it back
        // on.
        cell.setNoWrap(true);
        // The java.awt alternate row color is carried into iText through its packed RGB value.
        if (coloredCell) cell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
        return cell;
    }

    /**
     * Creates a pdf cell for a referer. This cell contains two cells: one containing the referrer number
     * and the other containing the referrer url.
     */
    private PdfPCell createReferrerCell(int refIndex, String url, Color fontColor, boolean coloredCell)
    {
        PdfPCell mainCell = null;
        try {
            // Two inner cells in a 1:9 width ratio hold the number and the URL.
            PdfPTable innerTable = new PdfPTable(2);
            // refIndex is zero-based and shown from 1, so index 0 prints 1; -1 gives a blank
            // number, used for the title row and for rows whose number column is not first.
            PdfPCell cell1 = createCell(refIndex == -1 ? " " : Integer.toString(refIndex + 1), coloredCell, fontColor, Element.ALIGN_RIGHT, false, null);
            // The shown URL is shortened by truncateText to 55, but the anchor keeps the full URL,
            // so the link still points at the whole address.
            PdfPCell cell2 = createCell(ReportRenderer.truncateText(url, 55), coloredCell, fontColor, Element.ALIGN_LEFT, false, url);
            innerTable.setWidths(new float[] {0.1f, 0.9f});
            innerTable.setWidthPercentage(10f);
            innerTable.addCell(cell1);
            innerTable.addCell(cell2);
            mainCell = new PdfPCell(innerTable);
            mainCell.setLeading(8, 0);
            mainCell.setBorder(0);
            mainCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            mainCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            if (coloredCell) mainCell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
        } catch (Exception e) {
            // On failure the method returns null.
            AbstractApplication.log(Level.INFO, "Could not create referrer cell");
        }
        return mainCell;
    }
}
