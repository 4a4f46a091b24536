/*
 * Writes the indexed-pages report as a PDF with iText. The constructor opens the output file,
 * registers a header and footer, and opens the document, so content can be added right away.
 * Callers then add the title and bookmark through AddHeader, a linked domain heading per
 * writeSection, and one five-column table per ReportRow through writeRows, or a no-data line
 * instead. They finish with Close, which adds the company block and closes the document to
 * complete the file. The writing methods share the Document and PdfWriter fields, and every table
 * uses the same 5:50:10:15:20 column widths so sections line up.
 */
package com.evdevel.linkmanager.reports.export;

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
import java.util.Vector;
import java.util.logging.Level;

public class ReportWriterMode0 implements IndexedPagesWriter
{
  private Document document;
  private PdfWriter pdfWriter;
  private PdfOutline outline;

  private IndexedPagesReport2 context;
  /**
   * Formatted once at construction, so the title shows the date the writer was created however
   * long the export runs.
   */
  private String reportDate;

  public ReportWriterMode0(IndexedPagesReport2 context) throws IOException, DocumentException {
    this.context = context;
    this.reportDate = Application.GetDateFormatter().formatDate(new Date());

    // margins are given in inches; PDF units are points (1/72 inch)
    this.document = new Document(
        ReportRenderer.pageRectangle(1), (float)ReportRenderer.pageLeftMargin() * 72.0F, (float)ReportRenderer.pageRightMargin() * 72.0F, (float)ReportRenderer.pageTopMargin() * 72.0F, (float)ReportRenderer.pageBottomMargin() * 72.0F);
    // Errors opening the output file or creating the writer reach the caller as IOException or
    // DocumentException, unlike the header and footer below, whose failure is only logged.
    this.pdfWriter = PdfWriter.getInstance(this.document, new FileOutputStream(this.context.getOutputFile()));

    try { this.pdfWriter.setPageEvent(new HeaderFooterEvent(context.getTemplate().getTitle(), ReportRenderer.createFont(10, 0, Color.BLACK), true, 1));
    }

    catch (Exception ignored)
    {
      AbstractApplication.log(Level.INFO, "Could not add pdf header and footer", ignored);
    }

    setupDocument();
    // The page event is registered before open() so it applies from the first page; every add in
    // this class relies on the document staying open from here until Close.
    this.document.open();
  }

  private void setupDocument()
  {
  }

  public void AddHeader()
  {
    addReportHeader();
  }

  private void addReportHeader()
  {
    try
    {
      // Title first, then the bookmark; a failure in either is logged and writing continues.
      ReportRenderer.writeReportTitleWithDefault(this.document, this.context.getTemplate(), this.context.getHeaderInfo(), this.reportDate);
      addOutline();
    } catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Could not add report header", e);
    }
  }

  private void addOutline() throws Exception
  {
    // Type 2 is iText's FITH destination with its top at the page height, so following the
    // bookmark shows the page fitted to width from its top edge.
    PdfDestination destination = new PdfDestination(2, this.document.getPageSize().getHeight());
    PdfContentByte directContent = this.pdfWriter.getDirectContent();
    this.outline = new PdfOutline(directContent.getRootOutline(), destination, this.context.getTemplate().getTitle());

    directContent.addOutline(this.outline, this.context.getTemplate().getTitle());
  }

  public void AddNoDataMessage()
  {
    addNoDataRow();
  }

  public void AddFooter()
  {
  }

  public void Close()
  {
    try
    {
      // A company id of -1 means no company block; otherwise the block is written after all rows,
      // just before closing.
      if (this.context.getTemplate().getCompanyId() != -1)
        ReportRenderer.writeCompanyHeader(this.document, (ReportTemplate)this.context.getTemplate());
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.INFO, "Could not close pdf document", e);
    }
    // Runs even when the company block fails, since the file is only complete once the document is
    // closed.
    this.document.close();
  }

  /**
   * Lets writeRows go on with the next row when one fails; the failed row's table is not added.
   */
  public void addDomainRowSafely(ReportRow row, int index, boolean isLast) {
    try { addDomainRow(row, index, isLast); } catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Could not add DomainsInfoReport pdf table row", e);
    }
  }

  public void addDomainRow(ReportRow row, int index, boolean isLast)
    throws Exception
  {
    // Five columns: row number, URL, rank, onsite links and outbound links. Every row of cells
    // below must add up to five column units, as five single cells, one empty cell plus a
    // four-column span, or a five-column blank, so the grid stays aligned.
    PdfPTable table = new PdfPTable(5);

    int[] widths = { 5, 50, 10, 15, 20 };
    table.setWidths(widths);
    // The first row, number and captions, repeats as a header if the table breaks across pages.
    table.setHeaderRows(1);

    // The index is zero-based, so index 0 prints as 1; alignment 2 is right, 0 left and 1 centred,
    // and true shades the cell with the report background colour.
    PdfPCell cell = createTextCell("" + (index + 1), true, Color.BLACK, 2, null);
    table.addCell(cell);

    cell = createTextCell(Message.Arg(Application.getResourceBundle(), "kw.analysis.prj.url"), true, Color.BLACK, 0, null);
    table.addCell(cell);

    cell = createTextCell(Message.Arg(Application.getResourceBundle(), "filter.rank"), true, Color.BLACK, 1, null);
    table.addCell(cell);

    cell = createTextCell(Message.Arg(Application.getResourceBundle(), "onsite"), true, Color.BLACK, 2, null);
    table.addCell(cell);

    cell = createTextCell(Message.Arg(Application.getResourceBundle(), "link.outbound"), true, Color.BLACK, 2, null);
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);

    String urlText = ReportRenderer.truncateLabel(row.getProjectUrl());
    // The visible text is shortened by truncateLabel, while the link target keeps the full URL
    // with an http prefix; these cells do not wrap.
    cell = createTextCell(urlText, false, Color.BLACK, 0, ReportRenderer.ensureHttpPrefix(row.getProjectUrl()));

    table.addCell(cell);

    // Any negative rank prints the localized n.a text; the colour comes from GetColorForPR for the
    // raw rank.
    String val = row.getRank() < 0 ? Message.Arg(Application.getResourceBundle(), "n.a") : "" + row.getRank();
    cell = createTextCell(val, false, Application.GetColorForPR(row.getRank()), 1, null);
    table.addCell(cell);

    // For link counts, last update and HTTP response only -1 marks a missing value; other
    // negatives print as numbers.
    val = row.getOnsiteLinks() == -1 ? Message.Arg(Application.getResourceBundle(), "n.a") : Integer.toString(row.getOnsiteLinks());
    cell = createTextCell(val, false, Color.BLACK, 2, null);
    table.addCell(cell);

    val = row.getOutboundLinks() == -1 ? Message.Arg(Application.getResourceBundle(), "n.a") : Integer.toString(row.getOutboundLinks());
    cell = createTextCell(val, false, Color.BLACK, 2, null);
    table.addCell(cell);

    // A five-column blank cell forms a spacer row; from here each detail line is an empty first
    // column plus a four-column label and value cell under the URL.
    cell = createBlankCell();
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);
    Object para = createComposedParagraph(
      Message.Arg(Application.getResourceBundle(), "url.title") + ":", true, Color.BLACK, false, 
      !ReportRenderer.hasValue(row.getTitle()) ? Message.Arg(Application.getResourceBundle(), "n.a") : row.getTitle(), false, Color.BLACK, false);


    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    cell = createBlankCell();
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);

    // Last update is held as a Julian day number and converted to a Gregorian date before
    // formatting; the missing case uses a fixed N/A instead of the localized text.
    val = row.getLastUpdate() == -1 ? "N/A" : 
      Application.GetDateFormatter().formatDate(new JulianDay(row.getLastUpdate()).GetGregorianDate());
    para = 
      createComposedParagraph(Message.Arg(Application.getResourceBundle(), "lastupdate") + ":", true, 
      Color.BLACK, false, val, false, Color.BLACK, false);

    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    cell = createBlankCell();
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);

    String responseText = row.getHttpResponse() == -1 ? 
      Message.Arg(Application.getResourceBundle(), "n.a") : 
      Integer.toString(row.getHttpResponse());
    para = 
      createComposedParagraph(Message.Arg(Application.getResourceBundle(), "http.response") + ":", true, 
      Color.BLACK, false, responseText, false, Color.BLACK, false);


    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    cell = createBlankCell();
    table.addCell(cell);

    // Meta values are squeezed to single spaces and each comma gets exactly one following space,
    // so "a,b,\n  c" becomes "a,b, c" and then "a, b, c"; a value failing hasValue prints n.a.
    responseText = !ReportRenderer.hasValue(row.getMetaDescription()) ? 
      Message.Arg(Application.getResourceBundle(), "n.a") : 
      row.getMetaDescription().replaceAll("\\s+", " ").replaceAll(",\\s*", ", ");

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);
    para = 
      createComposedParagraph(Message.Arg(Application.getResourceBundle(), "meta.desc") + ":", true, 
      Color.BLACK, false, responseText, false, Color.BLACK, false);


    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    cell = createBlankCell();
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);

    responseText = !ReportRenderer.hasValue(row.getMetaKeywords()) ? 
      Message.Arg(Application.getResourceBundle(), "n.a") : 
      row.getMetaKeywords().replaceAll("\\s+", " ").replaceAll(",\\s*", ", ");
    para = 
      createComposedParagraph(Message.Arg(Application.getResourceBundle(), "meta.key") + ":", true, 
      Color.BLACK, false, responseText, false, Color.BLACK, false);


    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    cell = createBlankCell();
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);

    responseText = !ReportRenderer.hasValue(row.getMetaRobots()) ? 
      Message.Arg(Application.getResourceBundle(), "n.a") : 
      row.getMetaRobots().replaceAll("\\s+", " ").replaceAll(",\\s*", ", ");
    para = 
      createComposedParagraph(Message.Arg(Application.getResourceBundle(), "kw.analysis.mrobots") + ":", true, 
      Color.BLACK, false, responseText, false, Color.BLACK, false);


    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    cell = createBlankCell();
    table.addCell(cell);

    cell = createTextCell(" ", false, Color.BLACK, 1, null);
    table.addCell(cell);

    responseText = !ReportRenderer.hasValue(row.getMetaAuthor()) ? 
      Message.Arg(Application.getResourceBundle(), "n.a") : 
      row.getMetaAuthor().replaceAll("\\s+", " ").replaceAll(",\\s*", ", ");
    para = 
      createComposedParagraph(Message.Arg(Application.getResourceBundle(), "kw.analysis.mauthor") + ":", true, 
      Color.BLACK, false, responseText, false, Color.BLACK, false);


    cell = createParagraphCell((Paragraph)para, 4);
    table.addCell(cell);

    this.document.add(table);

    // No spacer after the last row, so the next section or the closing block follows directly.
    if (!isLast)
      this.document.add(createSpacer());
  }

  private Element createSpacer()
  {
    return new Paragraph(" ");
  }

  public void endSection()
  {
  }

  private Paragraph createTextParagraph(String text, boolean highlighted, Color color, int alignment, boolean bold, String anchor)
    throws Exception
  {
    // Style bit 1 is iText's bold flag; the phrase below uses a 20-point leading.
    int style = 0;
    if (bold)
      style |= 1;
    Font font = ReportRenderer.createFont(10, style, color);
    Chunk chunk = new Chunk(text, font);

    if (anchor != null)
      chunk.setAnchor(anchor);
    return new Paragraph(new Phrase(20.0F, chunk));
  }

  /**
   * Builds label, a single space and value as three chunks in one paragraph; when a link flag is
   * set, that chunk's own text with an http prefix becomes its anchor.
   */
  private Paragraph createComposedParagraph(String text, boolean text_isBold, Color text_color, boolean labelIsLink, String value, boolean valueIsBold, Color valueColor, boolean valueIsLink)
  {
    Paragraph para = null;
    try
    {
      Paragraph labelParagraph = null;
      Paragraph valueParagraph = null;

      labelParagraph = createTextParagraph(text, false, text_color, 0, text_isBold, labelIsLink ? text : null);
      valueParagraph = createTextParagraph(value, false, valueColor, 0, valueIsBold, valueIsLink ? value : null);

      Phrase myPhraseValue = new Phrase();
      myPhraseValue.add(labelParagraph);
      myPhraseValue.add(valueParagraph);

      para = new Paragraph();

      Chunk c = new Chunk(text, ReportRenderer.createFont(10, text_isBold ? 1 : 0, text_color));

      if (labelIsLink) {
        c.setAnchor(ReportRenderer.ensureHttpPrefix(text));
      }
      para.add(c);
      para.add(new Chunk(" ", ReportRenderer.createFont(10, 0, Color.BLACK)));

      c = new Chunk(value, ReportRenderer.createFont(10, valueIsBold ? 1 : 0, valueColor));
      if (valueIsLink)
        c.setAnchor(ReportRenderer.ensureHttpPrefix(value));
      para.add(c);
    }
    catch (Exception e) {
      // Returns null if the failure happens before the paragraph is created, or a partly filled
      // paragraph after that.
      AbstractApplication.log(Level.INFO, "Could not create composed paragraph");
    }
    return para;
  }

  private PdfPCell createTextCell(String text, boolean cBgColor, Color myColor, int myBorder, String anchor)
    throws Exception
  {
    Font font = ReportRenderer.createFont(10, 0, myColor);
    Chunk chunkText = new Chunk(text, font);

    if (anchor != null) {
      chunkText.setAnchor(anchor);
    }
    PdfPCell cell = new PdfPCell(new Phrase(20.0F, chunkText));
    // A fixed 8-point leading with no multiplier keeps rows compact; border 0 removes all borders
    // and vertical alignment 5 centres the text vertically.
    cell.setLeading(8.0F, 0.0F);
    cell.setBorder(0);
    cell.setVerticalAlignment(5);
    // Despite its name, myBorder sets the horizontal alignment.
    cell.setHorizontalAlignment(myBorder);
    // Text stays on one line in these cells, unlike paragraph cells.
    cell.setNoWrap(true);

    if (cBgColor) {
      cell.setBackgroundColor(new BaseColor(ReportRenderer.getBackgroundRgb()));
    }
    return cell;
  }

  private PdfPCell createParagraphCell(Paragraph para, int colSpan) throws Exception {
    Phrase p = new Phrase(20.0F);
    p.add(para);

    PdfPCell cell = new PdfPCell(p);
    cell.setLeading(8.0F, 0.0F);
    cell.setBorder(0);
    cell.setVerticalAlignment(5);
    cell.setHorizontalAlignment(0);
    // Wrapping is allowed here, so long titles and meta values flow onto extra lines within the
    // span.
    cell.setNoWrap(false);
    cell.setColspan(colSpan);
    return cell;
  }

  private PdfPCell createBlankCell() throws Exception
  {
    Phrase p = new Phrase(20.0F, new Chunk(" "));
    PdfPCell cell = new PdfPCell(p);
    cell.setLeading(8.0F, 0.0F);
    cell.setBorder(0);
    cell.setVerticalAlignment(5);
    cell.setHorizontalAlignment(0);
    cell.setNoWrap(false);
    // Spans all five columns so it fills a whole row on its own.
    cell.setColspan(5);
    return cell;
  }

  private void addNoDataRow()
  {
    String s = Message.Arg(Application.getResourceBundle(), "nodata.refinfo");
    try {
      PdfPTable table = new PdfPTable(5);
      int[] widths = { 5, 50, 10, 15, 20 };
      table.setWidths(widths);
      // No row repeats as a header; the table holds just the single five-column message cell.
      table.setHeaderRows(0);
      Paragraph para = createTextParagraph(s, false, Color.BLACK, 0, false, null);
      PdfPCell cell = createParagraphCell(para, 5);
      table.addCell(cell);
      this.document.add(table);
    } catch (Exception ex) {
      AbstractApplication.log(Level.INFO, "Could not get pdf cell", ex);
    }
  }

  public void writeSection(TargetDomain targetDomain, boolean isLast)
  {
    try {

      PdfPTable table = new PdfPTable(5);
      int[] widths = { 5, 50, 10, 15, 20 };
      table.setWidths(widths);
      table.setHeaderRows(0);

      // A blank five-column row separates this domain heading from the content before it.
      Paragraph para = createTextParagraph(" ", false, Color.BLACK, 0, false, null);
      PdfPCell cell = createParagraphCell(para, 5);
      table.addCell(cell);

      para = createTextParagraph(targetDomain.GetDomain(), false, Color.BLACK, 0, false, "http://" + 
        targetDomain.GetDomain());
      cell = createParagraphCell(para, 5);
      table.addCell(cell);

      this.document.add(table);
    } catch (Exception ex) {
      AbstractApplication.log(Level.INFO, "Could not get pdf cell", ex);
    }
  }

  public void writeRows(Vector vReportRow)
  {
    // Numbering restarts at 1 on each call, and only the last element is flagged so it gets no
    // trailing spacer; an empty vector writes nothing.
    for (int i = 0; i < vReportRow.size(); i++)
      addDomainRowSafely((ReportRow)vReportRow.get(i), i, i == vReportRow.size() - 1);
  }
}
