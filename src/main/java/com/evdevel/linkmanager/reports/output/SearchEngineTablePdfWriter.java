/*
 * Renders the search engine report into a PDF with iText: the constructor formats the start and
 * end dates from the template, opens a document on the report's output path and registers a header
 * and footer page event. Every group-begin call adds the pending table to the document, starts a
 * new PdfPTable with one or two repeating header rows and adds bookmarks; rows and the no-data
 * message go into that pending table, while a chart adds it, clears it and sits on its own page.
 * The outline fields keep the root, current section and current table bookmarks so later chart
 * bookmarks nest beneath them. Close adds the last pending table and closes the document, and most
 * failures are logged rather than thrown.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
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
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

/**
 * 
 * Writes the SearchEngineReport to a PDF file.
 *
 */
public class SearchEngineTablePdfWriter implements IReportWriter, ReportOutput {

    private SearchEngineReport report;
    /**
     * Table being filled but not yet added to the document; null before the first group and right
     * after a chart.
     */
    private PdfPTable currentTable;
    private String firstDate;
    private String lastDate;
    private String componentLabel;
    /**
     * Column count of the table set up last, used as the colspan of the no-data cell.
     */
    private int columnCount;
    /**
     * Top bookmark titled with the report title; section bookmarks are its children.
     */
    private PdfOutline rootOutline;
    /**
     * Bookmark of the section begun last; summary chart bookmarks nest under it.
     */
    private PdfOutline summaryOutline;
    /**
     * Bookmark of the group table begun last; per-section chart bookmarks nest under it.
     */
    private PdfOutline tableOutline;


    private Document document;
    private PdfWriter pdfWriter;

    public SearchEngineTablePdfWriter(SearchEngineReport report) throws FileNotFoundException, DocumentException {
        this.report = report;
        // The chart type value is read as the start Julian day; -1 is shown as the localized
        // no-update text, and the previous-day value below is handled the same way for the end
        // date.
        int startDateValue = this.report.getTemplate().getChartType();
        if (startDateValue == -1) {
            firstDate = Message.Arg(Application.getResourceBundle(), "cr.noupdate");
        } else {
            JulianDay startDate = new JulianDay(startDateValue);
            firstDate = Application.GetDateFormatter().format(startDate.GetGregorianDate());
        }
        int finalDateValue = this.report.getTemplate().getPrevDayValue();
        if (finalDateValue == -1) {
            lastDate = Message.Arg(Application.getResourceBundle(), "cr.noupdate");
        } else {
            JulianDay finalDate = new JulianDay(finalDateValue);
            lastDate = Application.GetDateFormatter().format(finalDate.GetGregorianDate());
        }
        // Label of the component selected by the template's first filter, shown in the no-data
        // message.
        int componentValue = this.report.getTemplate().getFilter(0);
        this.componentLabel = this.report.getTemplate().getComponentLabel(2, componentValue);

        // Margins are scaled by 72, the number of PDF points per inch.
        document = new Document(ReportRenderer.pageRectangle(1), (float) ReportRenderer.getPageLeftMargin() * 72.0F, (float) ReportRenderer.getPageRightMargin() * 72.0F,
                (float) ReportRenderer.getPageTopMargin() * 72.0F, (float) ReportRenderer.getPageBottomMargin() * 72.0F);
        // A FileNotFoundException for the output path propagates out of the constructor to the
        // report's constructor.
        pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(this.report.getOutputPath()));
        // If creating or registering the header/footer event fails, the exception is logged and
        // the document is produced without page headers.
        try {
            HeaderFooterEvent headers = new HeaderFooterEvent(this.report.getTemplate().getTitle(), ReportRenderer.getFont(10, Font.NORMAL, Color.BLACK), true, 1);

            pdfWriter.setPageEvent(headers);
        } catch (Exception e) { AbstractApplication.log(Level.INFO, "Could not add pdf header and footer", e); }
        // The page event is registered before open so headers and footers apply from the first
        // page.
        initDocument();
        document.open();
    }

    private void initDocument() {

    }

    public void AddHeader() {
        writeHeader();
    }

    /**
     * Writes the title of the report.
     */
    private void writeHeader() {
        try {
            ReportRenderer.writeReportTitle(this.document, this.report.getTemplate(), this.report.getProject());
            // The root bookmark is created only after the title has been written; if writing the
            // title throws, the error is logged and rootOutline stays unset.
            addRootOutline();
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add report header", e);
        }
    }

    private void addRootOutline() throws Exception {
        // FITH with the page height as top fits the page width to the window at the top of the
        // current page.
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());

        PdfContentByte cb = pdfWriter.getDirectContent();
        rootOutline = new PdfOutline(cb.getRootOutline(), destination, this.report.getTemplate().getTitle());
        cb.addOutline(rootOutline, this.report.getTemplate().getTitle());
    }

    /**
     * Writes a "No data" message when there isn't any data to report.
     */
    public void AddNoDataMessage() {
        writeNoDataRow();
    }

    /**
     * Writes a row with a "No data" message for the report.
     */
    private void writeNoDataRow() {
        // Without a pending group table the no-data message is dropped.
        if (currentTable == null) return;
        // When the template does not show a comparison, the end date in the message is replaced by
        // the no-update text.
        String finalDateValue = report.getTemplate().isShowComparison() ? lastDate : Message.Arg(Application.getResourceBundle(), "cr.noupdate");
        String message = ReportRenderer.wrapMessageParagraph(report.getTemplate(), "report.ses.nodata", new String[] { this.firstDate, finalDateValue, componentLabel });
        try {
            PdfPCell cell = createCell(message, false, Color.BLACK, Element.ALIGN_LEFT, false);
            // Spanning every column of the table set up last lets the message fill a whole row,
            // and wrapping is re-enabled because createCell turns it off.
            cell.setColspan(columnCount);
            cell.setNoWrap(false);
            currentTable.addCell(cell);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not get pdf cell", e);
        }
    }

    public void AddFooter() {

    }

    public void Close() {
        try {
            if (this.currentTable != null) {
                // The last group's table is held until now, so it reaches the document only here.
                document.add(this.currentTable);
            }
            // A company header is written only when the template names a header/footer id other
            // than -1.
            if (this.report.getTemplate().getHeaderFooterId() != -1) {
                ReportRenderer.writeCompanyHeader(this.document, (ReportTemplate) this.report.getTemplate());
            }
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not close pdf document", e);
        }
        // Closing the document runs even after a logged failure above.
        document.close();
    }

    public void writeRow(int rowNumber, String rowKey, String rowValue, Color color, ArrayList items, boolean highlighted) {
        try {
            // Failures are logged per row, so one bad row does not stop the rows after it.
            writeRowCells(rowNumber, rowKey, rowValue, color, items, highlighted);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add table row to pdf report", e);
        }
    }

    public void writeRows(ArrayList rows) {
        for (int i = 0; i < rows.size(); i++) {
            ReportRow row = (ReportRow) rows.get(i);
            writeRow(row.getPageNumber(), row.getName(), row.getUrl(),
                    row.getColor(), row.getItems(), row.isHighlighted());
        }
    }

    public void writeChart(Chart chart, String targetDomain, String searchEngine) {
        // Null or empty charts are skipped and leave the pending table open for further rows.
        if (chart == null || chart.isEmpty()) return;

        try {
            // The pending table is added first so it appears before the chart, then cleared so the
            // chart is not followed by a duplicate.
            if (this.currentTable != null) {
                document.add(currentTable);
                currentTable = null;
            }

            document.newPage();
            // With no engine or no domain, as for summary sections, the chart bookmark goes under
            // the section bookmark; otherwise under the current table's bookmark.
            if (searchEngine == null || targetDomain == null) addChartOutline();
            else addSecondChartOutline();

            ReportRenderer.drawChart(this.document, pdfWriter, chart.getChart(), false);
            // The page break after the chart makes the next table start on a fresh page.
            document.newPage();
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add chart to pdf report", e);
        }
    }

    private void writeRowCells(int rowNumber, String rowKey, String rowValue, Color color, ArrayList domains, boolean highlighted) throws Exception {
        // A null value shows the key instead, and an empty value shows the localized index page
        // label.
        String cellValue = rowValue == null ? rowKey : (rowValue.equals("") ? Message.Arg(Application.getResourceBundle(), "index.page") : rowValue);

        // Highlighted rows are indented by four spaces and even row numbers are shaded, e.g. row 2
        // is shaded and row 3 is not.
        PdfPCell cell = createCell((highlighted ? "    " : "") + cellValue, (rowNumber % 2) == 0, color, Element.ALIGN_LEFT, false);
        currentTable.addCell(cell);
        for (int i = 0; i < domains.size(); i++) {
            DomainStats stats = (DomainStats) domains.get(i);
            // Each non-null DomainStats adds one rank-change cell from its rank and count; null
            // entries add no cell.
            if (stats != null) ReportRenderer.addRankChangeCell(stats.getRank(), stats.getCount(), currentTable, (rowNumber % 2) == 0, Color.BLACK);
        }
    }

    public void flush() {
        // not needed
    }

    public void writeSummaryGroup(Vector searchEngines, boolean total, String groupKey, Color color, boolean single) {
        try {
            writeSummaryGroupTable(searchEngines, total, groupKey, color, single);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add summary table header to se pdf report", e);
        }
    }

    private void writeSummaryGroupTable(Vector searchEngineNames, boolean showTotal, String groupKey, Color color, boolean single) throws Exception {
        if (currentTable != null) {
            document.add(currentTable);
            document.add(new Paragraph(" "));
        }
        this.addSectionOutline(groupKey);
        // One URL column, one per search engine and one for the total if shown, e.g. three engines
        // with a total give 5 columns.
        int n = searchEngineNames.size() + 1;
        if (showTotal) {
            ++n;
        }
        currentTable = new PdfPTable(n);
        // The non-single layout has two header rows, the group key spanning all columns and then
        // URL, optional Total and the engine names; the single layout has only the group key row.
        if (!single) {
            this.setupHeaderTable(currentTable);
            currentTable.setWidths(columnWidths(n));
            PdfPCell cell = createCell(groupKey, false, color, Element.ALIGN_LEFT, false);
            cell.setColspan(n);
            currentTable.addCell(cell);

            PdfPCell urlCell = createCell(Message.Arg(Application.getResourceBundle(), "cr.url"), false, color, Element.ALIGN_LEFT, false);
            currentTable.addCell(urlCell);

            if (showTotal) {
                PdfPCell totalCell = createCell(Message.Arg(AbstractApplication.getResourceBundle(), "total"), false, Color.BLACK, Element.ALIGN_CENTER, false);
                currentTable.addCell(totalCell);
            }

            for (int i = 0; i < searchEngineNames.size(); ++i) {
                PdfPCell searchEngineCell = ReportRenderer.searchEngineCell((String) searchEngineNames.elementAt(i), Element.ALIGN_CENTER);
                currentTable.addCell(searchEngineCell);
            }

        } else {
            this.setupSingleHeaderTable(currentTable);
            currentTable.setWidths(columnWidths(n));
            PdfPCell cell = createCell(groupKey, false, color, Element.ALIGN_LEFT, false);
            cell.setColspan(n);
            currentTable.addCell(cell);
        }
    }

    private float[] columnWidths(int n) {
        float[] widths = new float[n];
        // The first column takes 40 percent and the rest share 60 percent equally, e.g. n = 5
        // gives 0.40 then 0.15 four times; with n = 1 the loop adds nothing.
        widths[0] = 0.40f;
        for (int i = 1; i < n; ++i)
            widths[i] = 0.60f / ((float) (n - 1));
        return widths;
    }

    public void beginSearchEngineGroup(boolean single) {
        try {
            writeSearchEngineGroupTable(single);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Cound not add table header to se pdf report", e);
        }
    }

    private void writeSearchEngineGroupTable(boolean single) throws Exception {
        if (currentTable != null) {
            document.add(currentTable);
            document.add(new Paragraph(" "));
        }
        // The group key comes from the report's current engine id, so it must be set before this
        // call.
        String groupKey = this.report.getSearchEngineId();
        addSectionOutline(groupKey);
        currentTable = new PdfPTable(2);
        if (!single) {
            this.setupHeaderTable(currentTable);
            // Relative widths make the URL column four times as wide as the count column.
            currentTable.setWidths(new int[] { 80, 20 });
            PdfPCell cell = ReportRenderer.searchEngineCell(groupKey, Element.ALIGN_LEFT);
            cell.setColspan(2);
            currentTable.addCell(cell);

            PdfPCell urlCell = createCell(Message.Arg(Application.getResourceBundle(), "cr.url"), false, Color.BLACK, Element.ALIGN_LEFT, false);
            currentTable.addCell(urlCell);

            PdfPCell countCell = createCell(Message.Arg(Application.getResourceBundle(), "chart.searchengines.links.count"), false, Color.BLACK, Element.ALIGN_CENTER, false);
            currentTable.addCell(countCell);
        } else {
            this.setupSingleHeaderTable(currentTable);
            currentTable.setWidths(new float[] { 0.70f, 0.30f });
            PdfPCell cell = ReportRenderer.searchEngineCell(groupKey, Element.ALIGN_LEFT);
            cell.setColspan(2);
            currentTable.addCell(cell);
        }
    }

    public void beginGroup(String searchEngineName, String groupKey, Color color, boolean single) {
        try {
            writeGroupTable(searchEngineName, groupKey, color, single);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add table header to se pdf report", e);
        }
    }

    private void writeGroupTable(String searchEngineName, String groupKey, Color color, boolean single) throws Exception {
        if (currentTable != null) {
            document.add(currentTable);
            document.add(new Paragraph(" "));
        }

        currentTable = new PdfPTable(2);
        // The bookmark is titled with the domain when grouping by search engine, otherwise with
        // the engine name.
        String outlineValue = report.getTemplate().getGroupByValue() == 1 ? groupKey : searchEngineName;
        if (!single) {
            this.setupHeaderTable(currentTable);
            currentTable.setWidths(new int[] { 90, 10 });
            // When grouping by search engine the domain name is drawn in black, otherwise in the
            // colour passed in.
            PdfPCell cell = createCell(groupKey, false, (report.getTemplate().getGroupByValue() == 1 ? Color.BLACK : color), Element.ALIGN_LEFT, false);
            currentTable.addCell(cell);
            PdfPCell searchEngineCell = ReportRenderer.searchEngineCell(searchEngineName, Element.ALIGN_CENTER);
            currentTable.addCell(searchEngineCell);

            addTableOutlines(outlineValue);

            PdfPCell urlCell = createCell(Message.Arg(Application.getResourceBundle(), "cr.url"), false, Color.BLACK, Element.ALIGN_LEFT, false);
            currentTable.addCell(urlCell);
            PdfPCell countCell = createCell(Message.Arg(Application.getResourceBundle(), "chart.searchengines.links.count"), false, Color.BLACK, Element.ALIGN_CENTER, false);
            currentTable.addCell(countCell);

        } else {
            this.setupSingleHeaderTable(currentTable);
            currentTable.setWidths(new float[] { 0.70f, 0.30f });
            PdfPCell cell = createCell(groupKey, false, (report.getTemplate().getGroupByValue() == 1 ? Color.BLACK : color), Element.ALIGN_LEFT, false);
            currentTable.addCell(cell);
            PdfPCell searchEngineCell = ReportRenderer.searchEngineCell(searchEngineName, Element.ALIGN_CENTER);
            currentTable.addCell(searchEngineCell);
            addTableOutlines(outlineValue);
        }
        
    }
    
    private PdfPCell createCell(String text, boolean shade, Color textColor, int horizontalAlignment, boolean isBold) throws Exception {
        int style = Font.NORMAL;
        // Bold cells are drawn bold and italic.
        if (isBold) style = Font.BOLD | Font.ITALIC;
        Font font = ReportRenderer.getFont(10, style, textColor);
        Chunk chunk = new Chunk(text, font);
        PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
        cell.setLeading(8f, 0f);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(horizontalAlignment);
        cell.setNoWrap(true);
        // Shaded cells use the alternate row colour, converted to iText's BaseColor through its
        // RGB value.
        if (shade) cell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
        return cell;
    }

    /**
     * Sets up the table for writing data
     * 
     * @throws Exception
     *             if it fails to set up the header
     */
    private void setupHeaderTable(PdfPTable table) throws Exception {
        table.setWidthPercentage(100f);

        // The length of the absolute widths equals the column count, which the no-data cell later
        // spans.
        this.columnCount = table.getAbsoluteWidths().length;

        // Marks the first two rows as the header, which iText repeats on every page the table
        // spans.
        table.setHeaderRows(2);
    }

    /**
     * Sets up a table with a single header row.
     */
    private void setupSingleHeaderTable(PdfPTable table) throws Exception {
        table.setWidthPercentage(100f);

        this.columnCount = table.getAbsoluteWidths().length;

        // Only the first row is the header.
        table.setHeaderRows(1);
    }
    
    

    /**
     * Chart bookmark for summary sections, nested under the current section bookmark.
     */
    private void addChartOutline() {
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = pdfWriter.getDirectContent();
        String chartTitle = Message.Arg(Application.getResourceBundle(), "cr.chart");
        cb.addOutline(new PdfOutline(summaryOutline, destination, chartTitle), chartTitle);
    }
    
    /**
     * Chart bookmark for per-domain, per-engine sections, nested under the current table bookmark.
     */
    private void addSecondChartOutline() {
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = pdfWriter.getDirectContent();
        String chartTitle = Message.Arg(Application.getResourceBundle(), "cr.chart");
        cb.addOutline(new PdfOutline(tableOutline, destination, chartTitle), chartTitle);
    }

    private void addSectionOutline(String sectionName) {
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());

        PdfContentByte cb = pdfWriter.getDirectContent();
        // The section bookmark becomes a child of the root bookmark, and a localized "table"
        // bookmark is added beneath it; the second argument to addOutline is the outline's name.
        this.summaryOutline = new PdfOutline(rootOutline, destination, sectionName);
        cb.addOutline(new PdfOutline(summaryOutline, destination, Message.Arg(Application.getResourceBundle(), "table")), sectionName);   
    }
    
    private void addTableOutlines(String groupKey) {
        PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = pdfWriter.getDirectContent();
        // The table bookmark nests under the current section bookmark, with its own localized
        // "table" child added beneath it.
        this.tableOutline = new PdfOutline(this.summaryOutline, destination, groupKey);
        
        cb.addOutline(new PdfOutline(tableOutline, destination, Message.Arg(Application.getResourceBundle(), "table")), groupKey);
    }    
}
