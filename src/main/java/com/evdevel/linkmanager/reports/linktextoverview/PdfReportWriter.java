/*
 * Renders the overview as a PDF with iText. The constructor opens the output file and the
 * document, and attaches a header/footer page event. Each writeDomainHeaders call adds any
 * finished table to the document and starts a new one, and writeLinkRow appends cells to the
 * current table. Close adds the last table and closes the document. The fields table, columnCount
 * and cellWidth are state shared across these calls, and columnCount is fixed by the first header
 * call.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.HeaderFooterEvent;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

public class PdfReportWriter implements LinkReportWriter
{
    private OverviewReport reportContext;

    private Document document;

    private PdfPTable table;

    /**
     * -1 until the first writeDomainHeaders call, which sets it. Later groups reuse that first
     * count even if they have a different number of domains.
     */
    private int columnCount = -1;

    private String reportDate;

    private String periodText;

    /**
     * Split evenly over the columns to give cellWidth, the limit passed to truncateText for domain
     * names.
     */
    private final static int TOTAL_WIDTH = 140;
    private int cellWidth;

    public PdfReportWriter(OverviewReport reportContext) throws IOException,
            DocumentException {
        this.reportContext = reportContext;
        int reportDay = this.reportContext.getSettings().getCurrentDayValue();
        // A day value of -1 means there is no update, so a fixed message is shown instead of a
        // date.
        reportDate = reportDay == -1 ? Message.Arg(Application.ds(), "cr.noupdate")
                : Application.GetDateFormatter().do_(new JulianDay(reportDay).GetGregorianDate());
        int filter = this.reportContext.getSettings().getFilter(9);
        periodText = this.reportContext.getSettings().getComponentLabel(9, filter);

        // The renderer margins are multiplied by 72, the number of PDF points per inch, so they
        // are treated as inches.
        document = new Document(
                ReportRenderer.pageRectangle(1),
                (float)ReportRenderer.pageLeftMargin() * 72f, (float) ReportRenderer.pageRightMargin() * 72f,
                (float) ReportRenderer.pageTopMargin() * 72f, (float) ReportRenderer.pageBottomMargin() * 72f);

        // The writer is bound to the document before open, so content added later goes to the
        // output file.
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(this.reportContext
                .getOutputFile()));
        try{
            // If building the page event throws, the exception is caught and the document is
            // produced without the header and footer.
            writer.setPageEvent(new HeaderFooterEvent(reportContext.getSettings().getTitle(), ReportRenderer.createFont(10, Font.NORMAL, Color.BLACK), true, 1));
        }catch(Exception e ){
        }
        initPage();
        // The page event is registered before open, so it applies from the first page.
        document.open();
    }

    private void initPage()
    {
    }

    public void writeBodyEnd()
    {
    }

    public void AddHeader() {
        writeHeader();
    }

    /**
     * Exceptions from the title are logged and not rethrown, so the report goes on without a
     * header.
     */
    private void writeHeader()
    {
        try
        {
            ReportRenderer.writeReportTitle(document, reportContext.getSettings(),
                    reportContext.getProject());
            writeHeaderDetails();
        } catch (Exception e)
        {
            AbstractApplication.a(Level.INFO,
                    "Could not add report header", e);
        }
    }

    private void writeHeaderDetails() throws Exception
    {
    }

    public void AddNoDataMessage()
    {
        addNoDataCell();
    }

    public void AddFooter()
    {
    }

    /**
     * The last table is only added to the document here, so rows written since the last header
     * call would be lost without Close.
     */
    public void Close()
    {
        try
        {
            //table could be null if no results are available
            if (table != null)
            {
                document.add(table);
            }

            // The company header is written at the end of the content, and only when a
            // header/footer is configured.
            if(this.reportContext.getSettings().getHeaderFooterId() != -1 ){
                ReportRenderer.writeCompanyHeader(document,
                        this.reportContext.getSettings());
            }
        } catch (Exception e)
        {
            AbstractApplication.a(Level.INFO,
                    "Could not close pdf document", e);
        }
        // Runs outside the try block, so the document is closed even if adding the table or the
        // header fails.
        document.close();
    }

    public void writeDomainHeaders(boolean empty, Vector domains)
    {
        if (columnCount == -1)
        {
            // Two columns for the row number and the text, plus one per domain.
            columnCount = 2 + domains.size();
        }
        try
        {
            addTableHeader(empty, domains);
        } catch (Exception e)
        {
            AbstractApplication.a(Level.INFO,
                    "Could not add table header", e);
        }
    }

    private void addTableHeader(boolean empty, Vector domains) throws Exception
    {
        // A later group first adds the previous table to the document, then a blank paragraph as a
        // spacer.
        if (table != null)
        {
            document.add(table);
            document.add(new Paragraph(" "));
        }

        table = new PdfPTable(columnCount);
        // Must run before the domain loop below, because it sets the cellWidth used to truncate
        // domain names.
        table.setWidths(computeColumnWidths(columnCount));
        configureTable(table);

        PdfPCell cell = createCell(Message.Arg(Application.ds(),
                "ltoverview.index"), false, Color.BLACK, Element.ALIGN_CENTER, false);
        table.addCell(cell);

        cell = createCell(Message.Arg(Application.ds(), "ltoverview.text"),
                false, Color.BLACK, Element.ALIGN_CENTER, false);
        table.addCell(cell);

        for (int i = 0; i < domains.size(); i++)
        {
            TargetDomain domain = (TargetDomain) domains.get(i);
            // A domain without a colour gets a black heading.
            cell = createCell(ReportRenderer.truncateText(domain.GetDomain(), cellWidth), false,
                    domain.GetColor() != null? domain.GetColor() : Color.black,
                    Element.ALIGN_CENTER, false);
            table.addCell(cell);
        }
    }

    /**
     * Gets relative widths: 0.03 for the row number, 0.27 for the text, and 0.70 shared equally by
     * the domain columns.
     */
    private float[] computeColumnWidths(int length)
    {
        // Example with length 4: cellWidth = 35, and the widths are 0.03, 0.27, 0.35 and 0.35.
        // The values are relative, so their total does not need to be 1. With only two columns,
        // the loop does not run.
        cellWidth = TOTAL_WIDTH / length;
        float[] widths = new float[length];
        widths[0] = 0.03f;
        widths[1] = 0.27f;

        for (int i = 2; i < length; i++)
        {
            widths[i] = 0.7f/(length - 2f);
        }

        return widths;
    }

    private void configureTable(PdfPTable table) throws Exception
    {
        table.setWidthPercentage(100);
        // The two header rows are the blank spacer row added below and the column-title row, and
        // both repeat on each new page.
        table.setHeaderRows(2);

        PdfPCell cell;
        cell = createCell(" ", false, Color.BLACK, Element.ALIGN_CENTER, false);
        // The spacer spans the full row, so it counts as exactly one table row.
        cell.setColspan(columnCount);
        table.addCell(cell);
    }


    public void writeLinkRow(int index, String name, Vector rank, Color domainColor)
    {
        try
        {
            addRowCells(index, name, rank, domainColor);
        } catch (Exception e)
        {
            AbstractApplication.a(Level.INFO, "Could not add table row", e);            
        }
    }

    private void addRowCells(int index, String name, Vector rank, Color domainColor)
            throws Exception
    {
        // Rows with an even index are shaded, starting with the first row, which has index 0.
        boolean shaded = index % 2 == 0;
        // The printed number is 1-based, while index starts at 0.
        PdfPCell cell = createCell(Integer.toString(index + 1), shaded, Color.BLACK,
                Element.ALIGN_RIGHT, false);
        table.addCell(cell);

        cell = createCell((name.trim().length() == 0 ?
                Message.Arg(Application.ds(), "empty.text") : ReportRenderer.truncateLabel(name)),
                shaded, domainColor, Element.ALIGN_LEFT,
                false);
        table.addCell(cell);

        // Adds one cell per rank entry, so a row fills the table only when rank has as many
        // entries as there are domain columns.
        for (int i = 0; i < rank.size(); i++)
        {
            LinkCell linkCell = (LinkCell) rank.get(i);
            if (reportContext.getSettings().isShowComparisonFlag())
            {
                ReportRenderer.addRankChangeCell(linkCell.getHits(), linkCell.getTotal(), table,
                        index % 2 == 0, Color.BLACK);
            } else
            {
                ReportRenderer.addRankChangeCell(linkCell.getHits(), linkCell.getTotal(), table,
                        index % 2 == 0, Color.BLACK);
            }
        }
    }

    private void addNoDataCell()
    {
        // Without a table, which only exists after writeDomainHeaders, the message is dropped.
        if (table == null)
        {
            return;
        }
        int previousDay = reportContext.getSettings().getPrevDayValue();
        String previousText = previousDay == -1 ? Message.Arg(Application.ds(), "cr.noupdate")
                : Application.GetDateFormatter().do_(new JulianDay(previousDay).GetGregorianDate());
        String messageText = ReportRenderer.wrapMessageParagraph(reportContext.getSettings(), "report.linktextoverview.nodata", new String[]{reportDate,
                previousText, periodText});
        try
        {
            PdfPCell cell = createCell(messageText, false, Color.BLACK,
                    Element.ALIGN_LEFT, false);
            // Spans the whole row, and wrapping is turned back on so that the long message is not
            // cut off.
            cell.setColspan(columnCount);
            cell.setNoWrap(false);
            table.addCell(cell);
        } catch (Exception e)
        {
            AbstractApplication.a(Level.INFO,
                    "Could not get pdf cell", e);
        }
    }

    /**
     * Builds a borderless, vertically centred cell in 10-point type with a fixed 8-point leading.
     * Wrapping is off by default, so long text stays on one line. Shaded cells take the renderer's
     * shading colour, converted to iText through its RGB value.
     */
    private PdfPCell createCell(String text, boolean shaded, Color color,
                                int alignment, boolean emphasize) throws Exception
    {
        int fontStyle = Font.NORMAL;
        if (emphasize) fontStyle = Font.BOLDITALIC;

        Font font = ReportRenderer.createFont(10, fontStyle, color);
        Chunk chunk = new Chunk(text, font);        
        PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
        cell.setLeading(8f, (float) 0);

        cell.setBorder(com.itextpdf.text.Rectangle.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(alignment);
        cell.setNoWrap(true);
        if (shaded)
        {
            cell.setBackgroundColor(new BaseColor(ReportRenderer.getShadingColor().getRGB()));
        }
        return cell;
    }
}
