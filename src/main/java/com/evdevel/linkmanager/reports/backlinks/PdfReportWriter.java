/*
 * Writes a backlinks report as a PDF through iText, implementing the report-writer callbacks that
 * a report driver calls in sequence. The constructor reads the template, opens the document and
 * the output file, and precomputes the header texts, filter names and column widths. Each heading,
 * domain table, overview or section call first flushes any pending table into the document, then
 * starts a new one in the shared table field. The row-writing calls append cells to that pending
 * table until the next flush. AddHeader must run before any table outline is added, because table
 * bookmarks hang under the report bookmark. Close flushes the last table, adds an optional
 * watermark and closes the document.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.BacklinksColumns;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Holds one open document and writer per report; the table field is the only table under
 * construction, and every method that adds cells assumes a table was started and not yet flushed.
 */
public class PdfReportWriter implements IReportWriter, BacklinksSectionWriter {

    private BacklinksReport report;
    /**
     * Formatted date of the last update, or the localized no-update text when the template reports
     * day -1; used in the no-data message.
     */
    private String lastUpdateText;
    private String previousUpdateText;
    private String primaryFilter;
    private String secondaryFilter;
    /**
     * Message key describing how the rank filter compares; it stays null for the all-URLs filter,
     * so the no-data message substitutes an empty string.
     */
    private String rankFilterKey;
    private String rankFilterValue;
    /**
     * Indexed by column id (the values stored in columnOrder), not by display position.
     */
    private boolean[] columnEnabled;
    /**
     * Relative widths for the enabled columns in display order: 40 for the label column, with the
     * remaining 60 shared equally among the others.
     */
    private float columnWidths[];
    /**
     * After the constructor this equals the number of enabled columns, the column count of the
     * titled and url tables.
     */
    private int columnCount;
    private Document document;
    private PdfWriter writer;
    /**
     * Table being filled; it is added to the document only by flushPendingTable, which also resets
     * it to null.
     */
    private PdfPTable table;
    /**
     * Column count of the url list table, computed on the first addUrlListTable call and reused
     * afterwards; -1 means not yet computed.
     */
    private int visibleColumnCount = -1;
    /**
     * Bookmark of the most recently started table; chart bookmarks are nested under it.
     */
    private PdfOutline tableOutline;
    private PdfOutline reportOutline;
    /**
     * True while the pending table is the url list table, so the no-data row spans
     * visibleColumnCount rather than columnCount.
     */
    private boolean wideTable = false;
    /**
     * Display order of columns as column ids; id 0 is the referrer or label column, which gets the
     * wide width and the nested referrer cell.
     */
    private int columnOrder[];
    /**
     * Shared formatter showing quality ratios with exactly two decimals, e.g. 1.5 becomes "1.50".
     */
    private static final NumberFormat ratioFormat = new DecimalFormat("0.00");

    /**
     * Order matters here: columnOrder and columnEnabled must be set before computeColumnWidths
     * reads them, and the page event must be registered before document.open so that it also
     * applies to the first page.
     */
    public PdfReportWriter(BacklinksReport report) throws IOException, DocumentException {
        this.report = report;

        columnOrder = ((ReportTemplate)report.getTemplate()).getColumnOrder2();
        columnEnabled = report.getTemplate().getEnabledColumns();
        computeColumnWidths();
        // computeColumnWidths sets columnCount to N + 1, so this decrement brings it back to N,
        // the number of enabled columns.
        --columnCount;

        // Margins come in inches and are multiplied by 72 to get PDF points, e.g. a 0.5 inch
        // margin becomes 36 points.
        document = new Document(ReportRenderer.pageRectangle(1),
                (float) ReportRenderer.pageLeftMargin() * 72,
                (float) ReportRenderer.pageRightMargin() * 72,
                (float) ReportRenderer.pageTopMargin() * 72,
                (float) ReportRenderer.pageBottomMargin() * 72);
        int lastUpdateDay = report.getTemplate().getLastUpdateDay();
        // Template days are Julian day numbers, converted to a Gregorian date and formatted with
        // the application's date formatter; -1 means no update was recorded.
        lastUpdateText = (lastUpdateDay == -1) ?
                Message.Arg(Application.getResourceBundle(),"cr.noupdate") :
                Application.GetDateFormatter().format(new JulianDay(lastUpdateDay).GetGregorianDate());
        int prevUpdateDay = report.getTemplate().getPrevDayValue();
        previousUpdateText = (prevUpdateDay == -1) ?
                Message.Arg(Application.getResourceBundle(),"cr.noupdate") :
                Application.GetDateFormatter().format(new JulianDay(prevUpdateDay).GetGregorianDate());
        // Filter slots 2 and 3 give the primary and secondary filter names shown in the no-data
        // message; each id is resolved to a display name within its own slot.
        int filter1Id = report.getTemplate().getFilter(2);
        primaryFilter = report.getTemplate().getFilterName(2, filter1Id);
        int filter2Id = report.getTemplate().getFilter(3);
        secondaryFilter = report.getTemplate().getFilterName(3, filter2Id);

        int rankFilter = ((ReportTemplate)report.getTemplate()).getRankFilterIndex();
        // The rank filter index packs its mode into its value: -100 means all URLs, 100 and above
        // means an exact rank (105 shows "5"), 0 to 99 means ranks above the value, and other
        // negatives mean ranks beyond the absolute value (-7 shows "7"). The -100 test must come
        // first, or it would fall into the negative branch.
        if (rankFilter == -100) {
            rankFilterValue = Message.Arg(Application.getResourceBundle(), "filter.allurls");
        } else if (rankFilter >= 100) {
            rankFilterValue = String.valueOf(rankFilter - 100);
            rankFilterKey="filter.rank.exact";
        } else if (rankFilter >= 0) {
            rankFilterValue = String.valueOf(rankFilter);
            rankFilterKey="filter.rank.above";
        } else if( rankFilter < 0) {
            rankFilterValue = String.valueOf(-rankFilter);
            rankFilterKey="filter.rank.beyond";
        }

        // Binds the document to a new stream on the report's output file; nothing is written to it
        // until the document is opened.
        writer = PdfWriter.getInstance(document,
                new FileOutputStream(report.getOutputFile()));
        // Registers a page event that draws the report title on each page in a 10 point black
        // font; any failure is swallowed, so the report is still produced without the header and
        // footer.
        try{
            writer.setPageEvent(new HeaderFooterEvent(report.getTemplate().getTitle(),
                ReportRenderer.createFont(10, 0, Color.BLACK), true,
                1));
        }catch(Exception e){
            //ignore exceptions
        }
        initHook();

        // Opening the document is the last step; after this, content can be added, and the page
        // size is fixed for the outline destinations.
        document.open();
    }

    /**
     * Empty step run after the page event is registered and before the document opens.
     */
    private void initHook(){
    }

    @Override
    public void AddHeader() {
        addReportHeader();
    }

    /**
     * Derives the relative column widths in display order, where the label column (id 0) gets 40
     * and each other enabled column gets an equal share of 60. For example, with 5 enabled columns
     * each other column gets 60 / 4 = 15, and the total is 100.
     */
    private void computeColumnWidths() {
        int N = 0;
        for (int i = 0; i < columnEnabled.length; ++i) {
            if (columnEnabled[i]) {
                ++N;
            }
        }
        // N - 1 is the number of non-label columns, assuming the label column is among the enabled
        // ones.
        float w = 60f / (N - 1); // reserve 60% of space for the body columns (the other 40% is reserved for the label column)

        columnWidths = new float[N];

        //1st step : locate the label column, in order to give it a larger width
        int firstIndex = -1;
        int enabledPos = 0;
        // Walks the display order and counts enabled columns; when id 0 is reached, the count so
        // far is its position among the enabled columns. For example, order {2, 0, 1} with all
        // enabled gives position 1.
        for (int i = 0; i < columnOrder.length; ++i) {
            if (columnOrder[i] == 0) {
                firstIndex = enabledPos;
            }
            if (columnEnabled[columnOrder[i]]) {
                ++enabledPos;
            }
        }

        //2nd step: create the columns of the table. The label column is 40% of the page width
        columnWidths[firstIndex] = 40f;
        // Fills every other slot with the equal share, so the widths line up with the cells that
        // the header and row loops add in columnOrder order.
        for (int i = 0; i < columnWidths.length; ++i) {
            if (i != firstIndex) {
                columnWidths[i] = w;
            }
        }
        // Intentionally one more than N; the constructor decrements it right after this call.
        columnCount = N + 1;
    }

    /**
     * Writes the title block and creates the root bookmark that later table bookmarks attach to;
     * failures are only logged, so the rest of the report still renders.
     */
    private void addReportHeader() {
        try {
        ReportRenderer.writeReportTitle(document, report.getTemplate(), report.getProject());
        createReportOutline();
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not add report header", e);
        }
    }

    /**
     * write an heading row
     * @param text the heading text
     * @param color the heading text's color
     */
    @Override
    public void writeHeading(String text, Color color, boolean compact) throws Exception {
        // Delegates to addTitledTable; the heading becomes a title row of a new table and a
        // bookmark entry.
        addTitledTable(text, color, compact);
    }

    /**
     * write a table with both selected domains, then start the url table
     * @param list1 a list with the domains for the left side of the table
     * @param list2 a list with the domains for the right side of the table
     * @param compact
     */
    @Override
    public void writeTable(ArrayList list1, ArrayList list2, boolean compact) throws Exception {
        TargetDomain domain1;
        TargetDomain domain2;
        PdfPCell cell;

        // A blank paragraph gives vertical space before the domain table; flushing next writes out
        // whatever table was pending.
        document.add(new Paragraph(" "));
        flushPendingTable();
        wideTable = false;
        // Either list may be null or of different lengths; the table has as many rows as the
        // longer list, and the shorter side gets empty black cells.
        int n = list1 == null ? 0 : list1.size();
        int m = list2 == null ? 0 : list2.size();
        int maxNum = n >= m ? n : m;

        //Create table for domain selection
        table = new PdfPTable(3);
        table.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Each heading cell uses its own text as the link target and has only a bottom border,
        // separating the headings from the rows.
        table.setWidths(new int[]{40,20,40});
        String heading[] = new String[]{
            Message.Arg(Application.getResourceBundle(), "primary.domain"),
            Message.Arg(Application.getResourceBundle(), "ops"),
            Message.Arg(Application.getResourceBundle(), "secondary.domain")
        };
        for (int i = 0; i < heading.length; i++) {
            cell = createCell(heading[i], false, Color.BLACK, Element.ALIGN_CENTER, false, heading[i]);
            cell.setBorder(Rectangle.BOTTOM);
            table.addCell(cell);
        }

        // Operation code 2 is shown as intersection and 3 as difference; any other code leaves the
        // middle column blank.
        int reportComparison = ((ReportTemplate)report.getTemplate()).getOperation();
        String operation = "";

        // Builds the operation label once; the loop below prints it only in the first row.
        switch(reportComparison){
            case 2:
                operation = Message.Arg(Application.getResourceBundle(), "intersection");
                break;
            case 3:
                operation = Message.Arg(Application.getResourceBundle(), "difference" );
                break;
        }

        // Row i pairs the i-th domain of each list, each drawn in that domain's own color with a
        // truncated label.
        for (int i = 0; i < maxNum; i++) {
            domain1 = i < n ? (TargetDomain)list1.get(i) : null;
            domain2 = i < m ? (TargetDomain)list2.get(i) : null;

            String s1 = (domain1 == null) ? "" : ReportRenderer.truncateLabel(domain1.GetDomain());
            cell = createCell(s1, false, domain1 == null ? Color.BLACK : domain1.GetColor(), Element.ALIGN_CENTER, false, s1);
            table.addCell(cell);

            String op = (i == 0 ? operation : "");
            cell = createCell(op, false,  Color.BLACK, Element.ALIGN_CENTER, false, op);
            table.addCell(cell);

            String s2 = (domain2 == null) ? "" :  ReportRenderer.truncateLabel(domain2.GetDomain());
            cell = createCell(s2, false, domain2 == null ? Color.BLACK : domain2.GetColor(), Element.ALIGN_CENTER, false, s2);
            table.addCell(cell);
        }

        // Writes the domain table right away, so the url table created next is the pending one.
        flushPendingTable();

        //create a table for the url list
        table = new PdfPTable(columnCount );

        // In the full layout a heading row is built in display order, with the referrer column
        // drawn as a nested referrer cell that has no row number.
        if (!compact) {

            // setFullWidths sets two header rows, but only one heading row exists here, so this
            // call lowers it to 1 and makes the headings repeat on each new page.
            setFullWidths(table);
            table.setHeaderRows(1);

            BacklinksColumns pporep = (BacklinksColumns) report.getTemplate().getColumns();
            Object refInfo = null;
            boolean columnsEnabled[] = report.getTemplate().getEnabledColumns();

            // Iterates the display order and skips disabled ids, so the heading cells match the
            // widths array position by position.
            for (int i = 0; i < columnOrder.length; ++i) {
                if (columnsEnabled[columnOrder[i]]) {
                    if (columnOrder[i] == 0) {
                        cell = createReferrerCell(-1, pporep.describe(columnOrder[i]), Color.BLACK, false);
                        table.addCell(cell);
                    } else {
                        cell = createCell(pporep.describe(columnOrder[i]), false, Color.black, Element.ALIGN_RIGHT, false, null);
                        table.addCell(cell);
                    }
                }
            }

        } else { //compact

            // Compact layout: a single empty row spanning every column replaces the headings and
            // serves as the repeated header row.
            setCompactWidths(table);

            cell = createCell("", false, Color.BLACK, Element.ALIGN_LEFT, false, "");
            cell.setColspan(columnCount);
            table.addCell(cell);
        }
        // Spacing paragraph after the domain table; the url table stays pending and receives rows
        // until the next flush.
        document.add(new Paragraph(" "));
    }

    /**
     * Applies the shared column widths at full page width with two repeated header rows, matching
     * a title row followed by a heading row.
     */
    private void setFullWidths(PdfPTable t) throws Exception {
        t.setWidths(columnWidths);
        t.setWidthPercentage(100);
        t.setHeaderRows(2);
    }

    /**
     * Same widths as the full layout, but only the single title row repeats on each page.
     */
    private void setCompactWidths(PdfPTable t) throws Exception {
        t.setWidths(columnWidths);
        t.setWidthPercentage(100);
        t.setHeaderRows(1);
    }

    /**
     * write the url list table
     * @param compact true for a compact summary without column headings, false for the full headings
     */
    @Override
    public void writeOverview(boolean compact) throws Exception {
        addUrlListTable(compact);
    }

    /**
     * Starts a new table with a title row and, unless compact, a row of column headings
     */
    private void addTitledTable(String title, Color bgColor, boolean compact) throws Exception {
        // Flushes the previous table and clears wideTable, so a later no-data row spans
        // columnCount columns.
        flushPendingTable();
        wideTable = false;
        PdfPCell cell;

        // The table has one column per enabled column, matching columnWidths.
        table = new PdfPTable(columnCount);

        if (!compact) {


            setFullWidths(table);

            BacklinksColumns pporep = (BacklinksColumns) report.getTemplate().getColumns();

            //table headers shall be redrawn at the top of the page in case the table spans multiple pages

            cell = createCell(title, false, bgColor, Element.ALIGN_LEFT, false, title);
            cell.setColspan(columnCount);
            table.addCell(cell);

            Object refInfo = null;

            boolean columnsEnabled[] = report.getTemplate().getEnabledColumns();

            // Heading cells follow the display order; the label column uses the nested referrer
            // layout, the rank column (id 1) is centered and the rest are right-aligned.
            for(int i=0;i<columnOrder.length;++i){
                if(columnsEnabled[columnOrder[i]]){
                    if(columnOrder[i] == 0 ){
                        cell = createReferrerCell(-1, pporep.describe(columnOrder[i]), Color.BLACK, false);
                        table.addCell(cell);
                    }else{
                        int alignment = Element.ALIGN_RIGHT;
                        if(columnOrder[i] == 1)
                            alignment = Element.ALIGN_CENTER;
                        cell = createCell(pporep.describe(columnOrder[i]), false, Color.black, alignment, false, null);
                        table.addCell(cell);
                    }
                }
            }

        } else { //compact

            setCompactWidths(table);

            // Compact layout keeps only the title row, spanning all columns.
            cell = createCell(title, false, bgColor, Element.ALIGN_LEFT, false, title);
            cell.setColspan(columnCount);
            table.addCell(cell);

        }
        // Requires reportOutline from addReportHeader; the new table bookmark becomes the parent
        // of any chart bookmark added later.
        addTableOutline(title);
    }

    /**
     * Builds a borderless, non-wrapping, vertically centered cell holding one 10 point chunk. When
     * chunkLink is non-null the chunk becomes a link to that string, and when inverseColor is set
     * the alternate row background is used.
     */
    private PdfPCell createCell(String content, boolean inverseColor, Color fontColor, int alignment, boolean useBold, String chunkLink) throws Exception {
        //create a cell that can contain the defined content and has the indicated settings
        int possibleBold = 0;
        // Style argument for createFont: 3 when bold is asked for, otherwise 0.
        possibleBold = useBold ? 3 : possibleBold;

        Font cellFont = ReportRenderer.createFont(10, possibleBold, fontColor);
        Chunk chunk = new Chunk(content, cellFont);

        if (chunkLink != null) {
            chunk.setAnchor(chunkLink);
        }

        // The phrase leading is 20, but the cell's fixed leading of 8 with a zero multiplier sets
        // the line spacing used in the cell.
        PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
        cell.setLeading(8f,0f);
        cell.setBorder(0);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(alignment);
        // Cells never wrap; long labels are expected to be truncated by the callers, and the
        // no-data row turns wrapping back on.
        cell.setNoWrap(true);
        if (inverseColor) {
            // The AWT color is converted to an iText color through its packed RGB value.
            cell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
        }
        return cell;
    }

    /**
     * Starts the url list table, whose layout comes from the backlink column indexes rather than
     * from columnOrder and columnWidths. wideTable records that choice for the no-data row.
     */
    private void addUrlListTable(boolean compact) throws Exception {
        flushPendingTable();
        wideTable = true;
        BacklinksColumns pporep = (BacklinksColumns)report.getTemplate().getColumns();
        //the first column is always shown, the others only when visible
        int[] columnBinders = pporep.getBacklinkColumnIndexes();
        // The first column always counts; the other binders count only when visible. The result is
        // cached, so later url tables reuse the same column count.
        if( visibleColumnCount == -1 ) {
            visibleColumnCount= 1;
            for(int i=1;i<columnBinders.length;++i){
                if(pporep.isColumnVisible(columnBinders[i]))
                    ++visibleColumnCount;
            }
        }
        table = new PdfPTable(visibleColumnCount);
        int [] colWidths = new int[visibleColumnCount];
        // Each column after the second gets 10, the second gets 20, and the first takes 100 minus
        // those minus 20. For example, with 4 visible columns the first gets 100 - 30 - 20 = 50
        // and the widths are {50, 20, 10, 10}. The widths are relative, so they need not total
        // 100.
        int urlcolumnWidth = 100 - 10 * (visibleColumnCount-1) - 20; //the url column takes what the other columns leave
        for(int i=0;i<colWidths.length;++i) {
            if( i == 0 )
                colWidths[i] = urlcolumnWidth;
            else if ( i== 1)
                colWidths[i] = 20;
            else    colWidths[i] = 10;
        }
        table.setWidths(colWidths);
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        PdfPCell cell;

        // Heading cells use localized names for the visible binders; index 0 is left-aligned and
        // every other one right-aligned.
        if(!compact){
            for(int i=0;i<columnBinders.length;++i)
                if(pporep.isColumnVisible(columnBinders[i])){
                    cell = null;
                    String s= pporep.getColumnKey(columnBinders[i]);
                    if (i == 0){
                        //the label column is aligned left, the rest right
                        cell = createCell(Message.Arg(Application.getResourceBundle(),s), false, Color.BLACK, Element.ALIGN_LEFT, false, null);
                        cell.setColspan(1);
                    }else {
                        cell = createCell(Message.Arg(Application.getResourceBundle(),s), false, Color.BLACK, Element.ALIGN_RIGHT, false, null);
                        cell.setColspan(1);
                    }
                    table.addCell(cell);
                }
        }else{
            // compact: an empty row instead of the headings
            cell = createCell("",false, Color.WHITE, Element.ALIGN_LEFT, false, null);
            // Compact layout: one empty cell with white text spans every column as the header row.
            cell.setColspan(colWidths.length);
            table.addCell(cell);
        }

        // add outline
        addTableOutline(Message.Arg(Application.getResourceBundle(),"report.url"));
    }

    /**
     * Writes one row per LinkArray and then a totals row, adding up only positive counts so
     * negative values do not lower the totals. Subpage links are normal plus added, e.g. normal 3
     * and added 2 add 5. The totals row is skipped when the vector is empty.
     */
    @Override
    public void writeRows(Vector rows) throws Exception {
        int totalOUTBOUND = 0;
        int totalSUBLINKS = 0;
        int totalADDED = 0;
        int totalREMOVED = 0;
        int totalNORMAL = 0;
        LinkArray row;
        for (int i = 0; i < rows.size(); ++i) {
            row = (LinkArray) rows.elementAt(i);
            // Each total clamps the row value at zero before adding it.
            totalOUTBOUND += (row.GetOutboundLinks() > 0) ? row.GetOutboundLinks() : 0;
            totalSUBLINKS += (row.GetNormal() > 0) ? row.GetNormal() : 0;
            totalSUBLINKS += (row.GetAdded() > 0) ? row.GetAdded() : 0;
            totalADDED += (row.GetAdded() > 0) ? row.GetAdded() : 0;
            totalNORMAL += (row.GetNormal() > 0) ? row.GetNormal() : 0;
            totalREMOVED += (row.GetRemoved() > 0) ? row.GetRemoved() : 0;
            addLinkArrayRow(i, row);
        }
        // Only written when at least one row exists, so an empty list leaves the table without a
        // totals line.
        if (rows.size() > 0) {
            addTotalsRow(totalOUTBOUND, totalSUBLINKS, totalADDED, totalREMOVED, totalNORMAL);
        }
    }

    /**
     * Fills a totals line in the display order of enabled columns: the referrer column shows the
     * localized total label without a number, columns 1 to 3 stay empty, and columns 4 to 8 show
     * the sums, colored the same way as in data rows.
     */
    private void addTotalsRow(int outbound, int sublinks, int added, int removed, int normal) throws Exception {
        String totalLabel = Message.Arg(Application.getResourceBundle(),"total");
        PdfPCell cell = null;
        boolean columnsEnabled[] = report.getTemplate().getEnabledColumns();

        // Goes through columnOrder like addLinkRow, so every total cell lands under the matching
        // column.
        for(int i=0;i<columnOrder.length;++i){
            if(columnsEnabled[columnOrder[i]]){
                boolean skipAdd = false;
                Color fontColor = Color.BLACK;
                switch(columnOrder[i]){
                    case 0:
                        cell = createReferrerCell(-1,totalLabel,Color.BLACK,false);
                        break;
                    case 1:
                        cell = createCell("",false, fontColor, Element.ALIGN_RIGHT, false, null);
                        break;
                    case 2:
                        cell = createCell("",false, fontColor, Element.ALIGN_RIGHT, false, null);
                        break;
                    case 3:
                        cell = createCell("",false, fontColor, Element.ALIGN_RIGHT, false, null);
                        break;
                    case 4:
                        cell = createCell(String.valueOf(outbound),false, fontColor, Element.ALIGN_RIGHT, false, null);
                        break;
                    case 5:
                        cell = createCell(String.valueOf(sublinks),false, fontColor, Element.ALIGN_RIGHT, false, null);
                        break;
                    case 6:
                        cell = createCell(String.valueOf(added),false, Color.BLUE.darker(), Element.ALIGN_RIGHT, false, null);
                        break;
                    case 7:
                        cell = createCell(String.valueOf(removed),false, Color.RED.darker(), Element.ALIGN_RIGHT, false, null);
                        break;
                    case 8:
                        cell = createCell(String.valueOf(normal),false, Color.GREEN.darker(), Element.ALIGN_RIGHT, false, null);
                        break;
                }
                // skipAdd is never set in this method, so each enabled column adds exactly one
                // cell.
                if(!skipAdd){
                    table.addCell(cell);
                }
            }
        }
    }

    public void addLinkArrayRow(int index, LinkArray linkArray) throws Exception {
        // Rows with an even index (0, 2, 4, ...) get the alternate background, giving a striped
        // table; values are never bold here.
        addLinkRow(index, linkArray, (index % 2 == 0), false);
    }

    @Override
    public void writeSection(Chart chart, String title) {
        // Any pending table is written first, so the chart appears after it and is not placed
        // inside it.
        flushPendingTable();
        if (chart != null) {
            if (!chart.isEmpty()) {
                try {
                    // The chart gets a page of its own: a new page before it for the bookmark and
                    // image, and another after it so the following content starts fresh.
                    document.newPage();
                    addChartOutline(title);
                    ReportRenderer.addChartImage(document, writer, chart.getImage(), false);
                    document.newPage();
                } catch (Exception e) {
                    AbstractApplication.log(Level.INFO,
                            "Could not add chart to pdf report", e);
                }
            }
        }
    }

    /**
     * @param num the row number, or -1 to leave the number out
     * @param text
     * @param color
     * @param inverseColor
     * @return the cell, or null if it could not be created
     */
    private PdfPCell createReferrerCell(int num, String text, Color color, boolean inverseColor) {
        PdfPCell cell = null;
        try{
            // Nests a two-column table in a single cell: a right-aligned 1-based row number (blank
            // when num is -1) taking 10% and the truncated label taking 90%.
            PdfPTable inner = new PdfPTable(2);
            PdfPCell cellRank = createCell((num == -1) ? " " : Integer.toString(num + 1), inverseColor, color, Element.ALIGN_RIGHT, false, null);
            // The visible text is truncated, but the link target is the full, untruncated text.
            PdfPCell cellUrl = createCell(ReportRenderer.truncateLabel(text), inverseColor, color, Element.ALIGN_LEFT, false, text);
            inner.setWidths(new float[]{.1f, .9f});
            inner.setWidthPercentage(10);
            inner.addCell(cellRank);
            inner.addCell(cellUrl);
            cell = new PdfPCell(inner);
            cell.setLeading(8f, 0f);

            cell.setBorder(0);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);

            if (inverseColor) {
                cell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
            }
        }catch(Exception e){
            AbstractApplication.log(Level.INFO, "Could not create referrer cell", e);
        }
        return cell;
    }

    /**
     * Adds a row to the report's table with the link counts of a referrer
     * @param num the row number. It is replaced by -1 to hide the position when the
     * referrer column is not the first one
     * @param row A database row containing the link counts of a URL
     * @param inverseColor true if the row should have inverse background colors
     * @param useBold true if the values should be output in bold
     */
    private void addLinkRow(int num, LinkArray row, boolean inverseColor, boolean useBold) throws Exception {
        // Builds one data row in display order. The referrer and rank columns add their own cells
        // and set skipAdd; the other columns build a cell that is added after the switch.
        String text = row.GetDisplayString();
        boolean useforegroundcolors = report.getTemplate().isUseForegroundColors();
        PdfPCell cell = null;
        boolean columnsEnabled[] = report.getTemplate().getEnabledColumns();

        for(int i=0;i<columnOrder.length;++i){
            if(columnsEnabled[columnOrder[i]]){
                boolean skipAdd = false;
                Color fontColor = Color.BLACK;
                switch(columnOrder[i]){
                    case 0:
                        // The row number appears only when the referrer column is first in the
                        // display order; otherwise -1 hides it.
                        int number = (columnOrder[0] != 0) ? -1 : num;
                        cell = createReferrerCell(number, text, useforegroundcolors ? row.GetReferrerURLInfo().GetForegroundColor() : Color.BLACK,
                                inverseColor);
                        table.addCell(cell);
                        skipAdd = true;
                        break;

                    case 1:
                        // The rank cell, with its previous rank and rank color, is added directly
                        // to the table by ReportRenderer, so no cell is added afterwards.
                        ReportRenderer.addRankCell(row.GetRank(), row.GetPreviousRank(), table, inverseColor,
                                Application.GetColorForPR(row.GetRank()));
                        skipAdd = true;
                        break;
                    case 2:
                        // An Alexa rank of -1 is shown as the localized not-available text.
                        String alexarank = (row.GetAlexaRank() != -1) ? Integer.toString(row.GetAlexaRank()) : Message.Arg(Application.getResourceBundle(), "n.a");
                        cell = createCell(alexarank, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;
                    case 3:
                        // The ratio is computed against the application-wide quality ratio
                        // setting; a negative result is shown as "-".
                        double qualityratio = row.GetQualityRatio(Application.GetQualityRatio());
                        String qratio = (qualityratio >= 0) ? ratioFormat.format(qualityratio) : "-";
                        cell = createCell(qratio, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;
                    case 4:
                        String reslinks = String.valueOf(row.GetOutboundLinks());
                        cell = createCell(reslinks, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;
                    case 5:
                        // Subpage links are added plus normal, e.g. 2 + 3 shows "5"; a sum of zero
                        // or less shows "-".
                        int sublinks   = row.GetAdded()  + row.GetNormal();
                        String noinlinks = (sublinks > 0 ) ? String.valueOf(sublinks) :"-";
                        cell = createCell(noinlinks, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;
                    case 6:
                        String addedlinks = "-";
                        // Added, removed and normal counts are colored blue, red and green only
                        // when positive; otherwise a black "-" is shown.
                        if (row.GetAdded() > 0) {
                            fontColor = Color.BLUE.darker();
                            addedlinks = String.valueOf(row.GetAdded());
                        }
                        cell = createCell(addedlinks, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;
                    case 7:
                        String removedlinks = "-";
                        if (row.GetRemoved() > 0) {
                            fontColor = Color.RED.darker();
                            removedlinks = String.valueOf(row.GetRemoved());
                        }
                        cell = createCell(removedlinks, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;
                    case 8:
                        String normallinks = "-";
                        if (row.GetNormal() > 0) {
                            fontColor = Color.GREEN.darker();
                            normallinks = String.valueOf(row.GetNormal());
                        }
                        cell = createCell(normallinks, inverseColor, fontColor, Element.ALIGN_RIGHT, useBold, null);
                        break;

                }
                if(!skipAdd){
                    table.addCell(cell);
                }
            }
        }
    }

    /**
     * Adds to the report a message saying that no data was recorded
     */
    @Override
    public void AddNoDataMessage() {
        addNoDataRow();
    }

    /**
     * Adds one wrapped row explaining that no data matched, filled from the update dates and the
     * active filters.
     */
    private void addNoDataRow() {
        // The previous update date is shown only when the template compares updates; otherwise the
        // no-update text is used.
        String lastover = (report.getTemplate().isShowComparison()) ? previousUpdateText :
                Message.Arg(Application.getResourceBundle(), "cr.noupdate");
        int filterCategory = report.getTemplate().getFilter(5);
        // This local name hides the field: it holds the name of filter slot 5, while
        // this.secondaryFilter below still refers to slot 3.
        String secondaryFilter = report.getTemplate().getFilterName(5, filterCategory);
        // Argument order for the message: last update, previous update, slot 3 filter, slot 2
        // filter, rank comparison text (empty when no key), rank value, slot 5 filter.
        String message = ReportRenderer.formatMessage("report.referrers.nodata",
                new String[] {
                        lastUpdateText, lastover, this.secondaryFilter, primaryFilter, rankFilterKey == null ? "" :
                                Message.Arg(Application.getResourceBundle(), rankFilterKey),
                        rankFilterValue, secondaryFilter
                });
        try {
            PdfPCell cell = createCell(message, false, Color.BLACK, Element.ALIGN_LEFT, false, null);
            // The span must equal the column count of the pending table: the url list table uses
            // visibleColumnCount, and titled or domain-led tables use columnCount.
            if (wideTable) {
                cell.setColspan(visibleColumnCount);
            } else {
                cell.setColspan(columnCount);
            }
            cell.setNoWrap(false);
            table.addCell(cell);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not get pdf cell", e);
        }
    }

    @Override
    public void AddFooter() {
    }

    @Override
    public void Close() {
        // Writes the last pending table before the watermark and the close; content added after
        // close would be lost.
        flushPendingTable();

        try{
            // A watermark id of -1 means none; failures while adding one are ignored so that the
            // document still closes.
            if (report.getTemplate().getWatermarkId() !=  -1) {
                ReportRenderer.addWatermark(document,
                    (ReportTemplate) report.getTemplate());
            }
        }catch(Exception e){
            //ignore if the watermark is not added
        }
        // Closing the document finishes the PDF in the output stream opened by the constructor.
        document.close();
    }

    @Override
    public void finish() {
        // Writes out the pending table but keeps the document open for more content.
        flushPendingTable();
    }

    @Override
    public void writeSummaryRow(int idx, String label, Color color, ReportRow rowNumbers) throws Exception {
        // Summary rows are never striped or bold.
        addDomainRowCells(label, color, rowNumbers, false, false);
    }

    /**
     * Adds a row in a table: the domain label in the first column, then the visible value columns
     * @param urlLabel the label for the domain
     * @param urlColor the domain's color when specified, or null if not specified
     * @param row row containing the values to be displayed in the other columns
     * @param inverseRows true if the row should be drawn with a different background
     * @param bold true if the values are to be inserted in bold text
     */
    private void addDomainRowCells(String urlLabel, Color urlColor,
            ReportRow row, boolean inverseRows, boolean bold) throws Exception {

        PdfPCell cell = null;
        // The label cell shows a truncated label but links to the full label, and it is colored
        // with urlColor.
        String urlString = ReportRenderer.truncateLabel(urlLabel);

        cell = createCell(urlString, inverseRows, urlColor, Element.ALIGN_LEFT, bold, urlLabel);
        cell.setColspan(1);
        table.addCell(cell);

        BacklinksColumns pporep = (BacklinksColumns) report.getTemplate().getColumns();
        // The remaining cells follow the binder order from index 1, so the row has 1 + (visible
        // binders) cells, matching the url table's column count.
        int[] columnBinders = pporep.getBacklinkColumnIndexes();
        // add the other columns
        for (int i = 1; i < columnBinders.length; ++i) {
            String text = "";
            Color fontColor;
            fontColor = Color.BLACK;
            if (pporep.isColumnVisible(columnBinders[i])) {
                // Each binder id maps to one ReportRow value: 1 is the row label in the domain
                // color (black when none is given), 3 to 5 are the added, removed and normal
                // counts in blue, red and green, and unknown ids give an empty cell.
                switch (columnBinders[i]) {
                    case 0:
                        text = urlLabel;
                        break;
                    case 1:
                        text = row.getLabel();
                        //foreground color, else black
                        fontColor = urlColor;
                        if (fontColor == null) {
                            fontColor = Color.BLACK;
                        }
                        break;
                    case 2:
                        //number
                        text = String.valueOf(row.getCount());
                        break;
                    case 3:
                        //number
                        text = String.valueOf(row.getAdded());
                        fontColor = Color.BLUE.darker();
                        break;
                    case 4:
                        //number
                        text = String.valueOf(row.getRemoved());
                        fontColor = Color.RED.darker();
                        break;
                    case 5:
                        //number
                        text = String.valueOf(row.getNormal());
                        fontColor = Color.GREEN.darker();
                        break;
                    case 6:
                        //number
                        text = String.valueOf(row.getRank());
                        break;
                    default:
                        break;
                }
                cell = createCell(text, inverseRows, fontColor, Element.ALIGN_RIGHT, bold, urlLabel);
                cell.setColspan(1);
                table.addCell(cell);
            }
        }
    }

    private void createReportOutline() throws Exception {
        // FITH at the page height makes the bookmark open the current page, fitted to the window
        // width and scrolled to its top.
        PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = writer.getDirectContent();
        // The report bookmark is attached to the root outline and becomes the parent of every
        // table bookmark.
        reportOutline = new PdfOutline(cb.getRootOutline(), dest, report.getTemplate().getTitle());
        cb.addOutline(reportOutline, report.getTemplate().getTitle());
    }

    private void addChartOutline(String chartKind) {

        PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = writer.getDirectContent();
        String sectionTitle = Message.Arg(Application.getResourceBundle(),"cr.chart");
        // The chart entry uses the localized chart title and is nested under the most recent table
        // bookmark.
        cb.addOutline(new PdfOutline(tableOutline,
                dest,
                sectionTitle), sectionTitle);

    }

    private void addTableOutline(String text) {
        PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte cb = writer.getDirectContent();
        // Each table gets a bookmark under the report bookmark, plus a child entry labeled with
        // the localized table name pointing to the same spot.
        tableOutline = new PdfOutline(reportOutline, dest, text);
        String tableSection = Message.Arg(Application.getResourceBundle(), "table");
        cb.addOutline(new PdfOutline(tableOutline,
                dest,
                tableSection), text);
    }

    /**
     * Adds the pending table, if any, followed by an empty paragraph that separates it from what
     * comes next. A DocumentException is ignored, and the table is cleared either way.
     */
    private void flushPendingTable() {
        try {
            if (table != null) {
                document.add(table);
            }
            document.add(new Paragraph(""));
        } catch (DocumentException e) {
            // ignored
        }
        // Clearing the reference means row-adding calls need a new table to be started before they
        // add more cells.
        table = null;
    }
}
