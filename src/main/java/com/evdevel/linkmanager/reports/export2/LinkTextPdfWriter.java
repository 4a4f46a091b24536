/*
 * Renders the link text report into a PDF file with iText. The constructor opens the document at
 * the model's output path and precomputes the filter texts that the no-data message needs. Callers
 * then build tables through the writer interface. At most one PdfPTable is open at a time, and
 * each new header, chart, endTable or Close first writes that pending table to the document, so
 * rows must follow the header they belong to. Bookmarks form a tree: the report title at the root,
 * one section per caption, and table, summary or chart entries beneath each section. Close must
 * come last.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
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
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class LinkTextPdfWriter implements LinkTextReportWriter {

  /**
   * Formatted date of the template's last update, or the no-update message when the template
   * reports -1; it fills the first slot of the no-data message.
   */
  private String updateDate;
  /**
   * Message key describing the rank filter; it stays null for the all-URLs filter, and
   * writeNoDataMessage turns that null into an empty string.
   */
  private String rankFilterKey;
  private String rankValue;
  /**
   * Label of the template's filter slot 4 for its current setting, computed once for the no-data
   * message.
   */
  private String rangeText;
  private LinkTextPieReport reportModel;
  private PdfWriter pdfWriter;
  private Document document;
  /**
   * Table filled by the latest header; it is null before the first header and after every flush,
   * and writeNoDataMessage checks for that.
   */
  private PdfPTable table;
  /**
   * Bookmark of the current caption's section; outline entries are nested under it, and it is
   * replaced when the caption changes.
   */
  private PdfOutline sectionOutline;
  private PdfOutline rootOutline;
  private String currentSectionName;
  /**
   * Bookmark titles, resolved once from the message source when the class loads.
   */
  private static final String chartTitle = Message.Arg(
      Application.getMessageSource(), "cr.chart");
  private static final String tableTitle = Message.Arg(
      Application.getMessageSource(), "table");
  private static final String summaryTitle = Message.Arg(
      Application.getMessageSource(), "summary");

  public LinkTextPdfWriter(LinkTextPieReport reportModel)
      throws FileNotFoundException, DocumentException {
    this.reportModel = reportModel;
    // Page size comes from the renderer, and each margin is multiplied by 72, the number of PDF
    // points per inch, so a margin of 0.5 becomes 36 points.
    this.document = new Document(
        ReportRenderer.pageRectangle(1),
        (float) ReportRenderer.pageLeftMargin() * 72.0F, (float) ReportRenderer.pageRightMargin() * 72.0F,
        (float) ReportRenderer.pageTopMargin() * 72.0F,
        (float) ReportRenderer.pageBottomMargin() * 72.0F);
    int lastUpdate = this.reportModel.getTemplate().getLastUpdateDay();
    updateDate = (lastUpdate == -1) ? Message.Arg(Application.getMessageSource(),
        "cr.noupdate") :
        Application.GetDateFormatter().formatDate(
            new JulianDay(lastUpdate).GetGregorianDate());
    ReportTemplate template = (ReportTemplate) reportModel.getTemplate();
    int rankFilter = template.getRankFilterIndex();
    // Decodes the rank filter index. -100 means all URLs; 100 and above is an exact rank offset by
    // 100 (104 gives "4"); 0 to 99 uses the filter.rank.above wording (5 gives "5"); any other
    // negative value uses its magnitude (-3 gives "3").
    if (rankFilter == -100) {
      rankValue = Message.Arg(Application.getMessageSource(), "filter.allurls");
    } else if (rankFilter >= 100) {
      rankValue = String.valueOf(rankFilter-100);
      rankFilterKey = "filter.rank.exact";
    } else if (rankFilter >= 0) {
      rankValue = String.valueOf(rankFilter);
      rankFilterKey = "filter.rank.above";
    } else if (rankFilter < 0) {
      rankValue = String.valueOf(-rankFilter);
      rankFilterKey = "filter.rank.beyond";
    }
    int rangeFilter = this.reportModel.getTemplate().
        getFilter(4);
    rangeText = this.reportModel.getTemplate().
        getComponentLabel(4,
            rangeFilter);
    // The output file is created here, so a bad path surfaces as a FileNotFoundException from the
    // constructor.
    pdfWriter = PdfWriter.getInstance(document,
        new FileOutputStream(this.reportModel.getOutputPath()));
    try {
      // If building the header and footer event fails, the report simply has no header or footer;
      // construction is not aborted.
      pdfWriter.setPageEvent(new HeaderFooterEvent(reportModel.getTemplate().getTitle(),
          ReportRenderer.createFont(10, Font.NORMAL,
          Color.BLACK), true, 1));
    } catch (Exception e) {
      // no headers if we fail
    }
    prepareState();
    // The document is opened only after the writer and page event are attached, and content can be
    // added only once it is open.
    document.open();
  }

  private void prepareState() {
    // no state needed
  }

  /**
   * Writes the previous table, records bookmarks, and starts a fresh three-column table whose
   * first row is the caption spanning all columns. A detail table always starts a new section
   * bookmark before its table entry. A summary entry joins the current section when its caption
   * matches.
   */
  private void buildTableHeader(String caption
      , Color tableBackgroundColor, boolean addRankingInfo
      , boolean summaryType) throws Exception {
    flushTable();
    if(!summaryType) {
      addSectionOutline(caption);
      addOutlineEntry(tableTitle, caption);
    } else {
      addOutlineEntry(summaryTitle, caption);
    }
    PdfPCell cell = null;
    Paragraph para = null;
    int x = 0;
    int[] widths = null;
    int columnCount = 0;
    // Summary tables give the link text 60% and each count 20%; detail tables split text and
    // referrer 40/40 and give 20% to the rank.
    if(summaryType) {
      columnCount = 3;
      widths = new int[]{60, 20, 20};
    } else {
      columnCount = 3;
      widths = new int[]{40, 40, 20};
    }
    table = new PdfPTable(columnCount);
    // A failure to set the widths is only logged, and the table keeps its default widths.
    try {
      table.setWidths(widths);
    } catch (DocumentException e) {
      AbstractApplication.logMessage(Level.INFO, "Could not set table widths", e);
    }
    if (!addRankingInfo) {
      // define that the first to headers are repeated
      // on next pages for the case when table spans 2 pages
      table.setHeaderRows(2);
    } else {
      // With ranking info the column label row is not added, so only the caption row is marked as
      // a header.
      table.setHeaderRows(1);
    }

    // In color mode the caption is drawn with the given color as its text color, otherwise in
    // black. The caption string is also set as its chunk anchor.
    cell = createCell(caption, false,
        reportModel.getTemplate().isColor() ?
            tableBackgroundColor : Color.BLACK,
        Element.ALIGN_LEFT, false, caption);
    cell.setColspan(columnCount);
    table.addCell(cell);

    // The column labels match the row builders: summary rows hold text, total links and linking
    // domains, while detail rows hold text, referrer and rank.
    if (!addRankingInfo) {
      if(summaryType) {
        cell = createCell(Message.Arg(Application.getMessageSource(),
        "link.text"), false, Color.BLACK, Element.ALIGN_LEFT,
            false, null);
        cell.setColspan(1);
        table.addCell(cell);
        cell = createCell(Message.Arg(Application.getMessageSource(),
        "total.links"), false, Color.BLACK, Element.ALIGN_RIGHT,
            false, null);
        cell.setColspan(1);
        table.addCell(cell);
        cell = createCell(Message.Arg(Application.getMessageSource(),
        "linking.domains"), false, Color.BLACK, Element.ALIGN_RIGHT,
            false, null);
        cell.setColspan(1);
        table.addCell(cell);
      } else {
        cell = createCell(Message.Arg(Application.getMessageSource(),
        "link.text"), false, Color.BLACK, Element.ALIGN_LEFT,
            false, null);
        cell.setColspan(1);
        table.addCell(cell);
        cell = createCell(Message.Arg(Application.getMessageSource(),
        "referrer"), false, Color.BLACK, Element.ALIGN_LEFT,
            false, null);
        cell.setColspan(1);
        table.addCell(cell);
        cell = createCell(Message.Arg(Application.getMessageSource(),
        "pagerank"), false, Color.BLACK, Element.ALIGN_RIGHT,
            false, null);
        cell.setColspan(1);
        table.addCell(cell);
      }
    }
  }

  /**
   * Logs any failure at INFO instead of throwing, so one bad header does not stop the report.
   */
  public void addTableHeader(String caption
      , Color tableBackgroundColor, boolean addRankingInfo
      , boolean summaryType) {
    try {
      buildTableHeader(caption, tableBackgroundColor, addRankingInfo, summaryType);
    } catch (Exception e) {
      AbstractApplication.logMessage(Level.INFO, "Could not add table header", e);
    }
  }

  /**
   * Appends one detail row of three cells, in the order the detail header declares: link text,
   * referrer, and rank with its trend. Text colors follow the entry and the link only in color
   * mode.
   */
  private void buildTableRow(LinkTextArray entry
          , LinkTextURL link, int rowCounter) throws Exception {
    boolean zebraStripesEnabled = true;
    String key = entry.GetText();
    String displayName = key;
    Paragraph namePar = null;
    PdfPCell cell = null;
    Color nameCellColor = java.awt.Color.black;
    if (reportModel.getTemplate().isColor()) {
      nameCellColor = entry.GetForegroundColor();
      if (nameCellColor == null) {
        nameCellColor = java.awt.Color.black;
      }
    }
    // Even row counters get the shaded background, so rows 0, 2 and 4 are striped while 1 and 3
    // stay plain.
    boolean isAlternateLine = ((rowCounter++ % 2) == 0) &&
        zebraStripesEnabled;
    // Null or blank link text is shown as the localized empty-text message.
    if(displayName == null || displayName.trim().length() == 0)
      displayName = Message.Arg(Application.getMessageSource(), "empty.text");
    cell = createCell(displayName, isAlternateLine,
        nameCellColor, Element.ALIGN_LEFT,
        false, null);
    cell.setColspan(1);
    table.addCell(cell);

    // The referrer cell shows a shortened domain/path string but links to the full address, with
    // an http prefix ensured.
    String source = link.GetReferrerDomain()+"/"+link.GetReferrerURLInfo().GetURLPath();
    cell = createCell(ReportRenderer.truncateLabel(source),
        isAlternateLine,
        reportModel.getTemplate().isColor()?link.GetColor():Color.BLACK,
        Element.ALIGN_LEFT, false, ReportRenderer.ensureHttpPrefix(source));
    cell.setColspan(1);
    table.addCell(cell);

    ReferrerURLInfo info = link.GetReferrerURLInfo();

    // The rank color comes from the application's rank palette, or black if the palette has none
    // for this rank.
    Color prColor = Application.GetColorForPR(info.GetRank());
    if (prColor == null) {
      prColor = Color.BLACK;
    }

    cell = createRankCell(info.GetRank(), info.GetPreviousRank(),
        isAlternateLine, prColor, false);
    cell.setColspan(1);
    table.addCell(cell);

  }

  /**
   * Errors are logged rather than thrown.
   */
  public void addTableRow(LinkTextArray entry
          , LinkTextURL link, int rowCounter) {
    try {
      buildTableRow(entry, link, rowCounter);
    } catch (Exception e) {
      AbstractApplication.logMessage(Level.INFO, "Could not add table row", e);
    }
  }

  /**
   * Logs failures instead of throwing. Summary rows fill the three columns of a header built with
   * summaryType true.
   */
  public void addSummaryRow(LinkTextArray entry, int rowCounter) {
    try {
      buildSummaryRow(entry, rowCounter);
    } catch (Exception e) {
      AbstractApplication.logMessage(Level.INFO, "Could not add table summary row", e);
    }
  }

  /**
   * Fills the three summary columns with the text and its two counts, all in the entry's color,
   * with the counts right-aligned; for example, 12 total links from 3 domains.
   */
  private void buildSummaryRow(LinkTextArray entry, int rowCounter) throws Exception {
    boolean zebraStripesEnabled = true;
    String key = entry.GetText();
    PdfPCell cell = null;
    boolean isAlternateLine = ((rowCounter++ % 2) == 0) &&
        zebraStripesEnabled;
    if(key == null || key.trim().length() == 0)
      key = Message.Arg(Application.getMessageSource(), "empty.text");

    java.awt.Color nameCellColor = java.awt.Color.black;
    if (reportModel.getTemplate().isColor()) {
      nameCellColor = entry.GetForegroundColor();
      if (nameCellColor == null) {
        nameCellColor = java.awt.Color.black;
      }
    }
    cell = createCell(key, isAlternateLine, nameCellColor, Element.ALIGN_LEFT,
        false, null);
    cell.setColspan(1);
    table.addCell(cell);
    cell = createCell(Integer.toString(entry.GetTotalLinks()),
        isAlternateLine,
        nameCellColor, Element.ALIGN_RIGHT, false, null);
    cell.setColspan(1);
    table.addCell(cell);
    cell = createCell(Integer.toString(entry.GetLinkingDomains()),
        isAlternateLine,
        nameCellColor, Element.ALIGN_RIGHT, false, null);
    cell.setColspan(1);
    table.addCell(cell);
  }

  /**
   * Writes any pending table, then gives the chart its own page. It starts a new page, adds a
   * chart bookmark under the caption's section, draws the chart, and starts another page so the
   * following tables begin fresh.
   */
  public void addChart(String caption, JFreeChart chart) {
    flushTable();
    try {
      document.newPage();
      addOutlineEntry(chartTitle, caption);
      ReportRenderer.drawChartOnPage(document, pdfWriter, chart,
          false);
      document.newPage();
    } catch (Exception e) {
      AbstractApplication.logMessage(Level.INFO, "Could not add chart to pdf report", e);
    }
  }

  /**
   * Writes the pending table and a spacer; with no table open it still adds the blank paragraph.
   */
  public void endTable() {
    flushTable();
  }

  public void AddHeader() {
   writeHeader();
  }

  /**
   * Writes the title block, then the root bookmark that every section bookmark hangs under, so it
   * needs to run before the first header or chart.
   */
  private void writeHeader() {
    try {
     ReportRenderer.writeReportTitle(document, reportModel.getTemplate(), reportModel.getProject());
     addRootOutline();
    } catch (Exception ex) {
     AbstractApplication.logMessage(Level.INFO, "Could not add report header", ex);
    }
  }

  private void addRootOutline() throws Exception {
    // FITH opens the viewer at the top of the current page, fitted to its width.
    PdfDestination dest = new
    PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
    PdfContentByte cb = pdfWriter.getDirectContent();
    rootOutline = new PdfOutline(cb.getRootOutline(), dest,
      reportModel.getTemplate().getTitle());
    cb.addOutline(rootOutline, reportModel.getTemplate().getTitle());
  }

  public void AddNoDataMessage() {
    try {
      writeNoDataMessage();
    } catch (Exception ex) {
      AbstractApplication.logMessage(Level.INFO, "Could not add no data message", ex);
    }
  }

  /**
   * Adds the no-data text as a row of the open table, and does nothing when no table is open.
   */
  private void writeNoDataMessage() throws Exception {
    if (table==null) // no need to write message in a new empty table
      return;
    int updateFilterId = reportModel.getTemplate().getFilter(7);
    String updateFilter = reportModel.getTemplate().getComponentLabel(
      7, updateFilterId);
    // The template's nodata.linktext message receives, in this order: update date, range label,
    // rank filter wording (empty for the all-URLs filter), rank value, and the label of filter
    // slot 7.
    String message = ReportRenderer.wrapMessageParagraph(reportModel.getTemplate(),
            "nodata.linktext", new String[]{
               updateDate, rangeText, 
               ((rankFilterKey == null) ? "" : Message.Arg(Application.getMessageSource(), rankFilterKey)), rankValue, updateFilter });
    // The absolute widths hold one entry per column, so the message spans the whole table, for
    // example all 3 columns.
    int numColumns = table.getAbsoluteWidths().length;
    PdfPCell cell = createCell(message, false, Color.BLACK, Element.ALIGN_LEFT,
        false, null);
    cell.setColspan(numColumns);
    cell.setNoWrap(false);
    table.addCell(cell);
  }

  public void AddFooter() {
    // no footer needed
  }

  public void Close() {
    flushTable();
    try {
      // A header/footer id of -1 means none is configured. Otherwise the company header is written
      // after the pending table, and a failure skips it.
      if(reportModel.getTemplate().getHeaderFooterId() != -1) {
        ReportRenderer.writeCompanyHeader(document, (ReportTemplate)
            reportModel.getTemplate());
      }
    } catch (Exception ex1) {
      // no company header if we fail getting its settings
    }
    // Closing finishes the PDF, so no content can be added afterwards.
    document.close();
  }

  /**
   * Writes the open table, if any, and always a blank paragraph for spacing, then clears the table
   * so the next header builds a new one. A DocumentException loses that content without notice.
   */
  private void flushTable() {
    try{
      if(table != null) {
        document.add(table);
      }
      document.add(new Paragraph(" "));
    } catch (DocumentException e1) {
        // could not add table or empty paragraph
    }
    table = null;
  }

  private void addOutlineEntry(String okey, String cKey) {
    PdfDestination dest = new PdfDestination(PdfDestination.FITH,
            document.getPageSize().getHeight());
    PdfContentByte cb = pdfWriter.getDirectContent();
    // A new section starts when none exists yet or when the caption differs from the current one.
    // A summary captioned like the preceding detail table reuses its section, while a new caption
    // creates a sibling section under the root.
    if(sectionOutline == null) {
      addSectionOutline(cKey);
    } else if((currentSectionName != null) &&
              !currentSectionName.equals(cKey)) {
      addSectionOutline(cKey);
    }
    PdfOutline outline = new PdfOutline(sectionOutline, dest, okey);
    cb.addOutline(outline, okey);
  }

  /**
   * Records the caption so addOutlineEntry can tell when to open a new section, and hangs the
   * bookmark under the report's root.
   */
  private void addSectionOutline(String cKey) {
    currentSectionName = cKey;
    PdfDestination dest = new PdfDestination(PdfDestination.FITH,
      document.getPageSize().getHeight());
    PdfContentByte cb = pdfWriter.getDirectContent();
    sectionOutline =
        new PdfOutline(rootOutline, dest, cKey);
    cb.addOutline(sectionOutline, cKey);
  }

  /**
   * Builds one borderless 10-point cell. The bold flag yields bold italic, a non-null anchor makes
   * the text a link, and alternate rows get the renderer's shared stripe color converted from AWT
   * to iText.
   */
  private PdfPCell createCell(String text, boolean alternate,
      Color textColor, int alignment, boolean isBold, String anchor) throws Exception {
    int style = Font.NORMAL;
    if (isBold)
      style = Font.BOLD|Font.ITALIC;
    Font font = ReportRenderer.createFont(10, style, textColor);
    Chunk chunk = new Chunk(text, font);
    if (anchor != null) {
     chunk.setAnchor(anchor);
    }
    PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
    // A fixed leading of 8 with no font-size multiplier keeps the rows compact.
    cell.setLeading(8,0);
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(alignment);
    if (alternate) {
      BaseColor backgroundColor = new BaseColor(ReportRenderer.getAlternateRowColor().getRGB());
      cell.setBackgroundColor(backgroundColor);
    }
    return cell;
  }

  /**
   * Shows a rank with its trend, and negative ranks print the n.a message instead. Otherwise the
   * difference from the previous rank appears next to an arrow: rank 5 after 3 gives an up arrow
   * and "2", and rank 2 after 4 gives a down arrow and "2".
   */
  private PdfPCell createRankCell(int rank, int previousRank,
      boolean alternate, Color textColor, boolean isBold) throws Exception {
    if (rank < 0)
      return createCell(Message.Arg(Application.getMessageSource(), "n.a"), alternate, textColor,
          Element.ALIGN_RIGHT, isBold, null);
    String diff = Integer.toString(Math.abs(rank - previousRank));
    String resourceToFind = "com/evdevel/ui/images/moved-";
    Image image = null;
    // An unchanged rank or an unknown previous rank (-1) gets no arrow. Arrow images are loaded
    // from the classpath.
    if (rank == -1 || previousRank == -1 || previousRank == rank) {
      image = null;
    } else {
      if (rank > previousRank) {
        image = Image.getInstance(ClassLoader.getSystemResource(
            resourceToFind+"up.png"));
      } else if (rank < previousRank) {
        image = Image.getInstance(ClassLoader.getSystemResource(
            resourceToFind+"down.png"));
      }
    }
    int style = Font.NORMAL;
    if (isBold)
      style = Font.BOLD|Font.ITALIC;
    Font font = ReportRenderer.createFont(10, style, textColor);
    Chunk cpr = new Chunk(Integer.toString(rank), font);
    Chunk pr_dif = new Chunk(diff, font);
    // The inner table lays out rank, arrow and difference at 30/40/30, within a width percentage
    // of 10.
    PdfPTable table = new PdfPTable(3);
    table.setWidths(new float[]{30f,40f,30f});
    table.setWidthPercentage(10f);
    // Here we have something like this:  <pr>   <image> <dif>
    PdfPCell cell = new PdfPCell(new Phrase(cpr));
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    cell.setBorder(Rectangle.NO_BORDER);
    table.addCell(cell);
    // A previous rank below zero also falls back to the plain rank cell.
    if (image != null && previousRank >= 0) {
      cell = new PdfPCell(image);
      cell.setBorder(Rectangle.NO_BORDER);
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      table.addCell(cell);
      cell = new PdfPCell(new Phrase(pr_dif));
      cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      cell.setBorder(Rectangle.NO_BORDER);
      table.addCell(cell);
      PdfPCell outer = new PdfPCell(table);
      outer.setLeading(8,0);
      outer.setBorder(Rectangle.NO_BORDER);
      outer.setVerticalAlignment(Element.ALIGN_MIDDLE);
      outer.setHorizontalAlignment(Element.ALIGN_RIGHT);
      outer.setNoWrap(true);
      // The inner group sits in the right 20% of a two-column table, with a striped spacer cell
      // filling the left 80%, so the group lines up on the right.
      PdfPTable outerTable = new PdfPTable(2);
      PdfPCell spacer = createCell(" ", alternate, Color.BLACK,
          Element.ALIGN_RIGHT, isBold, null);
      int col1Width = 100 - 20;
      if (col1Width < 0)
          col1Width = 0;
      int col2Width = 20;
      if (col2Width > 100)
       col2Width = 100;
      outerTable.setWidths(new int[] {col1Width, col2Width});
      outerTable.addCell(spacer);
      outerTable.addCell(outer);
      outer = new PdfPCell(outerTable);
      outer.setBorder(Rectangle.NO_BORDER);
      outer.setVerticalAlignment(Element.ALIGN_MIDDLE);
      outer.setHorizontalAlignment(Element.ALIGN_RIGHT);
      outerTable.setHorizontalAlignment(Element.ALIGN_RIGHT);
      // The stripe color is set on the returned wrapper cell.
      if(alternate) {
        BaseColor backgroundColor = new BaseColor(ReportRenderer.getAlternateRowColor().getRGB());
        outer.setBackgroundColor(backgroundColor);
      }
      return outer;
    } else {
      // Without an arrow, only the rank cell is returned, striped like the other cells.
      if(alternate) {
        BaseColor backgroundColor = new BaseColor(ReportRenderer.getAlternateRowColor().getRGB());
        cell.setBackgroundColor(backgroundColor);
      }
    }
    return cell;
  }
}
