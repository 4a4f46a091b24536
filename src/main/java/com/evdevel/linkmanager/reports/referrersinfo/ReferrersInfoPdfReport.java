/*
 * Writes a referrer report to a PDF file with iText. The constructor sizes the page from
 * ReportRenderer, opens the output file, attaches a header/footer page event and opens the
 * document. Callers then add the title and a bookmark, followed by either a no-data message or one
 * table per referrer, and finally call Close. Each referrer table has five borderless columns: a
 * label row, a value row, then title, tags, description and keyword lines that span the last four
 * columns. Most failures are logged at INFO level and skipped instead of stopping the report.
 */
package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.HeaderFooterEvent;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

public class ReferrersInfoPdfReport implements ReferrerReportWriter
{
    /**
     * Formatted once in the constructor, so the title and every later use show the same creation
     * time.
     */
    private String reportDate;
    
    private Document document;
    
    private PdfWriter pdfWriter;
    
    private PdfOutline outline;
    
    private ReferrersInfoReport context;
    
    /**
     * Throws if the output file cannot be opened. A failure while setting up the page event is
     * ignored, and the PDF is then written without the running header and footer.
     */
    public ReferrersInfoPdfReport(ReferrersInfoReport context) throws IOException, DocumentException
    {
        this.context = context;
        
        reportDate = Application.GetDateFormatter().format(new Date());
        
        // margins are given in inches, 72 points per inch
        document = new Document(ReportRenderer.pageRectangle(1), (float) ReportRenderer.pageLeftMargin() * 72.0F,
                (float) ReportRenderer.pageRightMargin() * 72.0F, (float) ReportRenderer.pageTopMargin() * 72.0F,
                (float) ReportRenderer.pageBottomMargin() * 72.0F);
        
        // The writer and its page event are registered before document.open() below, because iText
        // needs the writer attached before the document is opened.
        pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(this.context.getOutputPath()));
        
        try
        {
            pdfWriter.setPageEvent(
                    new HeaderFooterEvent(context.getTemplate().getTitle(), ReportRenderer.getFont(10, 0, Color.BLACK), true,
                            1));
        }
        catch (Exception ex)
        {
            // ignore
        }
        
        initialize();
        
        // The document must be open before any of the Add or write methods add content to it.
        document.open();
    }
    
    private void initialize()
    {}
    
    public void AddHeader()
    {
        addReportHeader();
    }
    
    /**
     * If writing the title throws, createOutline is skipped, so the PDF gets no bookmark, and the
     * error is only logged.
     */
    private void addReportHeader()
    {
        try
        {
            ReportRenderer.writeReportTitleWithDefault(document, context.getTemplate(), context.getHeaderInfo(), reportDate);
            
            createOutline();
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, "Could not add report header", ex);
        }
    }
    
    private void createOutline() throws Exception
    {
        // FITH with the page height points the bookmark at the top of the current page, fitted to
        // the page width.
        PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        
        PdfContentByte cb = pdfWriter.getDirectContent();
        
        // The bookmark is placed under the root outline and labelled with the template title.
        outline = new PdfOutline(cb.getRootOutline(), dest, context.getTemplate().getTitle());
        
        cb.addOutline(outline, context.getTemplate().getTitle());
    }
    
    public void AddNoDataMessage()
    {
        addNoDataParagraph();
    }
    
    private void addNoDataParagraph()
    {
        // The text comes from the resource key "nodata.refinfo" and is added as a plain 10 pt
        // black paragraph.
        String noDataMessages = Message.Arg(Application.getResources(), "nodata.refinfo");
        Paragraph p = null;
        
        try
        {
            p = createParagraph(noDataMessages, false, Color.BLACK, 0, false, null);
            
            document.add(p);
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, "Could not get pdf cell", ex);
        }
    }
    
    public void AddFooter()
    {}
    
    public void Close()
    {
        try
        {
            // The company header is written only when the template has a header/footer id other
            // than -1. If that step fails, including a failed cast to ReportTemplate, the error is
            // logged.
            if (context.getTemplate().getHeaderFooterId() != -1)
            {
                ReportRenderer.writeCompanyHeader(document, (ReportTemplate) context.getTemplate());
            }
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, "Could not close pdf document", ex);
        }
        
        // Runs even when the company header step failed, so the document is still closed and
        // written out.
        document.close();
    }
    
    /**
     * Catches any exception from one record, so a bad referrer is logged and the remaining records
     * are still written. The row method adds its table only at the end, so a failure while
     * building the table leaves nothing of that record in the PDF.
     */
    public void writeReferrer(ReferrerRecord ref, int idx, boolean hideLineBreak)
    {
        try
        {
            writeReferrerRow(ref, idx, hideLineBreak);
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, "Could not add DomainsInfoReport pdf table row", ex);
        }
    }
    
    public void writeReferrerRow(ReferrerRecord ref, int idx, boolean hideLineBreak) throws Exception
    {
        PdfPTable table = new PdfPTable(5);
        // The integers are relative widths that add up to 100, so the columns take 5, 50, 10, 15
        // and 20 percent of the table width (for example (int)(0.5 * 100) = 50). setHeaderRows(1)
        // repeats the first row if the table breaks across pages.
        table.setWidths(new int[] { 5, (int) (0.5 * 100), (int) (0.1 * 100), (int) (0.15 * 100), (int) (0.2 * 100) });// percentages
                                                                                                                      // do
                                                                                                                      // not
                                                                                                                      // work
        table.setHeaderRows(1);
        
        // first row
        table.addCell(createCell((idx + 1) + "", true, Color.BLACK, Element.ALIGN_RIGHT, null));
        // These header-row cells, and the index cell before them, are filled with the header
        // colour. The index cell shows idx + 1, so the first record (idx 0) is numbered 1.
        table.addCell(createCell(Message.Arg(Application.getResources(), "referrer"), true, Color.BLACK, Element.ALIGN_LEFT,
                null));
        table.addCell(createCell(Message.Arg(Application.getResources(), "filter.rank"), true, Color.BLACK, Element.ALIGN_CENTER,
                null));
        table.addCell(createCell(Message.Arg(Application.getResources(), "categ"), true, Color.BLACK, Element.ALIGN_LEFT, null));
        table.addCell(createCell(Message.Arg(Application.getResources(), "ip"), true, Color.BLACK, Element.ALIGN_RIGHT, null));
        
        // second row
        table.addCell(createCell(" ", false, Color.BLACK, Element.ALIGN_CENTER, null));
        // The visible label is the truncated URL, but the link target is the full URL with an http
        // prefix.
        table.addCell(createCell(ReportRenderer.truncateLabel(ref.getUrl()), false, Color.BLACK, Element.ALIGN_LEFT,
                ReportRenderer.ensureHttpPrefix(ref.getUrl())));
        // A negative rank is shown as "n.a". The text colour still comes from GetColorForPR with
        // the raw rank, including negative values.
        table.addCell(createCell((ref.getRank() < 0 ? Message.Arg(Application.getResources(), "n.a") : (ref.getRank() + "")),
                false, Application.GetColorForPR(ref.getRank()), Element.ALIGN_CENTER, null));
        table.addCell(createCell(ref.getCategory().GetName(), false, ref.getCategory().GetColor(), Element.ALIGN_LEFT,
                null));
        table.addCell(createCell(
                (ReportRenderer.isNotEmpty(ref.getIp()) && ref.getIp().length() >= 7 ? ref.getIp() : Message.Arg(
                        Application.getResources(), "n.a")), false, Color.BLACK, Element.ALIGN_RIGHT, null));
        
        // third row
        table.addCell(createEmptyCell());
        // The empty cell added just before spans all five columns, so it forms a blank row on its
        // own. This blank cell plus the four-column paragraph cell then fill the next row (1 + 4 =
        // 5). Each later labelled line follows the same pattern.
        table.addCell(createCell(" ", false, Color.BLACK, Element.ALIGN_CENTER, null));
        // Shows the label in bold, a space, then the page title, or "n.a" when the title is empty.
        table.addCell(createParagraphCell(
                createComposedParagraph(Message.Arg(Application.getResources(), "url.title") + ":", true, Color.BLACK, false, (!ReportRenderer
                        .isNotEmpty(ref.getTitle()) ? Message.Arg(Application.getResources(), "n.a") : ref.getTitle()), false,
                        Color.BLACK, false), 4));
        
        // forth row
        table.addCell(createEmptyCell());
        table.addCell(createCell(" ", false, Color.BLACK, Element.ALIGN_CENTER, null));
        // Tag names are joined with a leading space before the first one and ", " between the
        // rest. For example tags A and B give " A, B". The cast fails for list items that are not
        // LinkCategoryTag, and writeReferrer catches that error.
        StringBuffer tagNames = new StringBuffer();
        for (int i = 0; i < ref.getTags().size(); i++)
        {
            LinkCategoryTag t = (LinkCategoryTag) ref.getTags().get(i);
            if (i == 0)
            {
                tagNames.append(" ");
            }
            else
            {
                tagNames.append(", ");
            }
            
            tagNames.append(t.getCategoryName());
        }
        String tg = tagNames.toString();
        // No tags means an empty string, which is replaced by "n.a".
        if (tg.length() == 0)
        {
            tg = Message.Arg(Application.getResources(), "n.a");
        }
        table.addCell(createParagraphCell(createComposedParagraph(Message.Arg(Application.getResources(), "tags") + ":", true,
                Color.BLACK, false, tg, false, Color.BLACK, false), 4));
        
        // fifth row
        table.addCell(createEmptyCell());
        table.addCell(createCell(" ", false, Color.BLACK, Element.ALIGN_CENTER, null));
        // Whitespace runs are collapsed first and commas normalised afterwards. For example "a ,\n
        // b,c" becomes "a , b,c" and then "a , b, c".
        tg = (!ReportRenderer.isNotEmpty(ref.getDescription()) ? Message.Arg(Application.getResources(), "n.a") : ref
                .getDescription().replaceAll("\\s+", " ").replaceAll(",\\s*", ", "));
        table.addCell(createParagraphCell(createComposedParagraph(Message.Arg(Application.getResources(), "meta.desc") + ":",
                true, Color.BLACK, false, tg, false, Color.BLACK, false), 4));
        
        // sixth row
        table.addCell(createEmptyCell());
        table.addCell(createCell(" ", false, Color.BLACK, Element.ALIGN_CENTER, null));
        // Keywords are cleaned the same way as the description above.
        tg = (!ReportRenderer.isNotEmpty(ref.getKeywords()) ? Message.Arg(Application.getResources(), "n.a") : ref.getKeywords()
                .replaceAll("\\s+", " ").replaceAll(",\\s*", ", "));
        table.addCell(createParagraphCell(createComposedParagraph(Message.Arg(Application.getResources(), "meta.key") + ":",
                true, Color.BLACK, false, tg, false, Color.BLACK, false), 4));
        
        document.add(table);
        
        // The spacer paragraph separates consecutive referrer tables. Callers pass hideLineBreak
        // to leave it out.
        if (!hideLineBreak)
        {
            Element p = createSpacer();
            document.add(p);
        }
    }
    
    private Element createSpacer()
    {
        return new Paragraph(" ");
    }
    
    public void endRow()
    {}
    
    /**
     * Uses a 10 pt font, bold only when boldText is set. A non-null url turns the text into a
     * link. The phrase uses 20 pt leading.
     */
    private Paragraph createParagraph(String text, boolean fill, Color textColor, int align,
            boolean boldText, String url) throws Exception
    {
        int fontWeight = Font.NORMAL;
        if (boldText)
            fontWeight = Font.BOLD;
        
        Font font = ReportRenderer.getFont(10, fontWeight, textColor);
        
        Chunk paragraphText = null;
        
        paragraphText = new Chunk(text, font);
        
        if (url != null)
        {
            paragraphText.setAnchor(url);
        }
        
        Phrase phr = new Phrase(20, paragraphText);
        Paragraph p = new Paragraph(phr);
        
        return p;
    }
    
    /**
     * Builds label, a single space, and value as separate chunks in one paragraph, so each part
     * can have its own weight, colour and optional link (with an http prefix). If an exception is
     * thrown before the paragraph is created, null is returned.
     */
    private Paragraph createComposedParagraph(String text1, boolean text1Bold, Color text1Color, boolean text1Link,
            String text2, boolean text2Bold, Color text2Color, boolean text2Link)
    {
        Paragraph p = null;
        try
        {
            Paragraph p1 = createParagraph(text1, false, text1Color, 0, text1Bold, (text1Link ? text1 : null));
            Paragraph p2 = createParagraph(text2, false, text2Color, 0, text2Bold, (text2Link ? text2 : null));
            
            Phrase ph = new Phrase();
            ph.add(p1);
            ph.add(p2);
            
            p = new Paragraph();
            
            Chunk ck1 = new Chunk(text1, ReportRenderer.getFont(10, text1Bold ? Font.BOLD : Font.NORMAL, text1Color));
            if (text1Link)
            {
                ck1.setAnchor(ReportRenderer.ensureHttpPrefix(text1));
            }
            p.add(ck1);
            
            p.add(new Chunk(" ", ReportRenderer.getFont(10, Font.NORMAL, Color.BLACK)));
            
            Chunk ck2 = new Chunk(text2, ReportRenderer.getFont(10, text2Bold ? Font.BOLD : Font.NORMAL, text2Color));
            if (text2Link)
            {
                ck2.setAnchor(ReportRenderer.ensureHttpPrefix(text2));
            }
            p.add(ck2);
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.INFO, "Could not create composed paragraph");
        }
        
        return p;
    }
    
    /**
     * Always uses normal weight, whatever the header flag is. noWrap keeps the text on one line,
     * which is why the URL is truncated before it reaches this method.
     */
    private PdfPCell createCell(String text, boolean fill, Color textColor, int align, String url) throws Exception
    {
        int fontWeight = Font.NORMAL;
        
        Font font = ReportRenderer.getFont(10, fontWeight, textColor);
        
        Chunk cellChunk = new Chunk(text, font);
        
        if (url != null)
        {
            cellChunk.setAnchor(url);
        }
        
        PdfPCell cell = new PdfPCell(new Phrase(20, cellChunk));
        
        // Fixed leading of 8 pt with no multiplier, so single-line cells stay compact.
        cell.setLeading(8, 0);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(align);
        cell.setNoWrap(true);
        if (fill)
        {
            // Only header-row cells (fill == true) get the shared header background colour.
            cell.setBackgroundColor(new BaseColor(ReportRenderer.getHeaderFillColor()));
        }
        
        return cell;
    }
    
    /**
     * Unlike createCell, this cell wraps its text, so long titles, descriptions and keywords flow
     * onto several lines within colspan columns.
     */
    private PdfPCell createParagraphCell(Paragraph paragraph, int colspan) throws Exception
    {
        Phrase phr = new Phrase(20);
        phr.add(paragraph);
        PdfPCell cell = new PdfPCell(phr);
        
        cell.setLeading(8, 0);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setNoWrap(false);
        cell.setColspan(colspan);
        
        return cell;
    }
    
    /**
     * Spans all five columns, so one of these cells is a complete blank row inside the referrer
     * table.
     */
    private PdfPCell createEmptyCell() throws Exception
    {
        Phrase phr = new Phrase(20, new Chunk(" "));
        
        PdfPCell cell = new PdfPCell(phr);
        
        cell.setLeading(8, 0);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setNoWrap(false);
        cell.setColspan(5);
        
        return cell;
    }
    
}
