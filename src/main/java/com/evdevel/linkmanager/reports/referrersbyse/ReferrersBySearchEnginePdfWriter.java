/*
 * Writes a referrers-by-search-engine report into a PDF file with iText. The constructor reads the
 * template's enabled columns, column order and rank filter, computes the column widths, and opens
 * the document. Callers then call AddHeader, then one section call per domain (addDomainRows or
 * addDomainSectionRow) followed by its referrer rows, and finally Close. Each section gets its own
 * PdfPTable, held in the table field until the next section starts or Close runs; only then is it
 * added to the document. Most public methods log exceptions at INFO and do not rethrow them, so
 * one bad row or section does not stop the rest of the report.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.StatusFlags;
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
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;


public class ReferrersBySearchEnginePdfWriter implements ReferrersBySearchEngineWriter {

    private String sectionTitle;
    /**
     * Stays null when the rank filter means all URLs; the no-data message then passes an empty
     * string in its place.
     */
    private String rankFilterKey;
    private String rankValue;
    private String reportDate;
    /**
     * Indexed by column id, not by display position; it is always looked up through columnIndexes.
     */
    private boolean[] enabledColumns;
    /**
     * Relative widths, one for each enabled column, in display order; filled by
     * computeColumnWidths.
     */
    private float[] columnWidths;
    /**
     * Number of enabled columns; it sizes each section table and is the colspan of full-width
     * rows.
     */
    private int columnCount;

    private Document        document;
    private PdfWriter       pdfWriter;
    /**
     * The section currently being filled; it is null until the first section starts.
     */
    private PdfPTable       table;
    private PdfOutline      outline;
    /**
     * Column ids in display order; an id can be listed here while its column is disabled.
     */
    private int[] columnIndexes;
    private ReferrersBySEReport reportContext;
    private ReportTemplate settings;


    /**
     * Page margins from ReportRenderer are multiplied by 72, the number of PDF points per inch.
     * Opening the output file can throw, and that error propagates to the caller. After
     * construction the document is already open.
     */
    public ReferrersBySearchEnginePdfWriter (ReferrersBySEReport reportContext) throws IOException, DocumentException {
        this.reportContext = reportContext;
        settings = (ReportTemplate) reportContext.getTemplate();

        reportDate = Application.GetDateFormatter().format( new Date() );
        enabledColumns = this.reportContext.getTemplate().getEnabledColumns();
        columnIndexes = ((ReportTemplate)this.reportContext.getTemplate()).getColumnOrder2();
        // Must run after enabledColumns and columnIndexes are set, because it reads both.
        computeColumnWidths();

        // The label of component 2 for its current filter names the section in the no-data
        // message.
        int filter = settings.getFilter( 2 );
        sectionTitle = settings.getComponentLabel( 2, filter );

        // The index encodes the rank filter. -100 means all URLs; 100 and up means an exact rank
        // (105 gives exact 5); 0 to 99 means above that rank; other negatives mean beyond the
        // absolute value (-3 gives beyond 3). -100 is tested first, so it never reaches the
        // negative branch.
        int rankFilter = settings.getRankFilterIndex();
        if( rankFilter == -100 )    {
            rankValue = Message.Arg( Application.getResourceBundle(), "filter.allurls" );
        } else if( rankFilter >= 100 )  {
            rankValue = String.valueOf( rankFilter - 100 );
            rankFilterKey = "filter.rank.exact";
        } else if( rankFilter >= 0 )    {
            rankValue = String.valueOf( rankFilter );
            rankFilterKey = "filter.rank.above";
        } else if( rankFilter < 0 ) {
            rankValue = String.valueOf( -rankFilter );
            rankFilterKey = "filter.rank.beyond";
        }

        // initialize the pdfWriter objct
        document = new Document( ReportRenderer.pageRectangle( 1 ),
                (float) ReportRenderer.pageLeftMargin() * 72f, (float) ReportRenderer.pageRightMargin() * 72f,
                (float) ReportRenderer.pageTopMargin() * 72f, (float) ReportRenderer.pageBottomMargin() * 72f );

        pdfWriter = PdfWriter.getInstance( document, new FileOutputStream( this.reportContext.getOutputFile()));;
        try {
                // The page event has to be registered before document.open, or the first page
                // would get no header or footer. If it fails, the report is still written, only
                // without them.
                pdfWriter.setPageEvent( new HeaderFooterEvent( reportContext.getTemplate().getTitle(),
                    ReportRenderer.getFont( 10, Font.NORMAL, Color.BLACK ), true, 1 ) );
        } catch( Exception ignore )  { AbstractApplication.log( Level.INFO, "Could not add pdf header and footer", ignore ); }

        beforeOpen();
        document.open();
    }


    private void beforeOpen() {
        // nothing to do before opening the document
    }

    public void AddHeader() {
        // write the report title and its outline entry

        writeHeader();
    }

    private void writeHeader() {
         try {
            // The outline entry is added only after the title is written; if writing the title
            // throws, no outline is added.
            ReportRenderer.writeReportTitleWithDefault( document,
                                                        reportContext.getTemplate(),
                                                        reportContext.getHeaderInfo(),
                                                        reportDate );
            addOutline();
        } catch ( Exception e ) {
            AbstractApplication.logError( Level.INFO, "Could not add report header", e );
        }
    }

    /**
     * Adds a root bookmark that shows the report title. FITH with the full page height as its top
     * opens the view at the top edge, fitted to the page width.
     */
    private void addOutline()
            throws Exception {
        PdfDestination destination = new PdfDestination( PdfDestination.FITH,
                document.getPageSize().getHeight() );
        PdfContentByte directContent = pdfWriter.getDirectContent();
        outline = new PdfOutline( directContent.getRootOutline(),
                destination, reportContext.getTemplate().getTitle() );
        directContent.addOutline( outline, reportContext.getTemplate().getTitle() );
    }

    public void AddNoDataMessage() {
        writeNoDataRow();
    }

    /**
     * Does nothing before the first section exists. The message text gets the section title, the
     * localized rank-filter phrase and the rank value as its arguments.
     */
    private void writeNoDataRow() {
        if( table == null ) {
            return;
        }

        String text = ReportRenderer.wrapMessageParagraph( reportContext.getTemplate(),
                "report.domains.nodata",
                new String[] { sectionTitle,
                        rankFilterKey == null ?
                                "" :
                                Message.Arg( Application.getResourceBundle(), rankFilterKey ),
                        rankValue } );
        try {
            PdfPCell cellProps = createCell( text, false, Color.BLACK,
                    Element.ALIGN_LEFT, false, null );
            cellProps.setColspan( columnCount);
            // Turns off the no-wrap that createCell sets, so a long message can wrap inside the
            // full-width cell.
            cellProps.setNoWrap( false );
            table.addCell( cellProps );
        } catch (Exception e) {
            AbstractApplication.logError( Level.INFO, "Could not get pdf cell", e );
        }
    }

    /**
     * Page headers and footers come from the HeaderFooterEvent registered in the constructor.
     */
    public void AddFooter() {
    }

    /**
     * Adds the last held section table and, if a header/footer template is set (id other than -1),
     * the company header. The document is closed even when there is no table or adding it fails.
     */
    public void Close() {
        if( table != null ) {
            try {
            document.add(table);

            if( reportContext.getTemplate().getHeaderFooterId() != -1 )	{
                    ReportRenderer.writeCompanyHeader( document, (ReportTemplate) reportContext.getTemplate() );
            }


            } catch (Exception e) {
            AbstractApplication.logError( Level.INFO, "Could not close pdf document", e );
            }
        }
        document.close ();
    }

    /**
     * Wraps addDomainSection so that a failure is logged at INFO instead of being thrown to the
     * caller.
     */
    public void addDomainsInfo( TargetDomain domain, String searchEngineName, Collection searchEngines, boolean currDate ) {
        try {
            addDomainSection ( domain, searchEngineName, searchEngines, currDate );
        } catch (Exception e) {
            AbstractApplication.logError( Level.INFO, "Could not add DomainsInfoReport pdf table header", e );
        }
    }

    private void addDomainHeaderCell( TargetDomain domain, String searchEngineName, Collection searchEngines, PdfPTable mtable ) {
        PdfPTable stable = null;
        try {

            if( searchEngineName != null ){
                stable = new PdfPTable( 2 );
                stable.setWidthPercentage( 100 );// width%
                Color color = Color.BLACK;
                if (settings.isColor() ) {
                    color = domain.GetColor();
                }
                stable.addCell( createCell( domain.GetDomain(), false, color, Element.ALIGN_LEFT, false, "http://" + domain.GetDomain() ) );
                stable.addCell( ReportRenderer.searchEngineCell(searchEngineName, Element.ALIGN_RIGHT) );
            } else {
                stable =  new PdfPTable( 2 );
                Color color = Color.BLACK;
                if (settings.isColor() ) {
                    color = domain.GetColor();
                }
                stable.addCell( createCell( domain.GetDomain(), false, color, Element.ALIGN_LEFT, false, "http://" + domain.GetDomain() ) );
                stable.addCell( ReportRenderer.searchEngineCellList ( searchEngines, Element.ALIGN_RIGHT) );
            }

            PdfPCell scellProps = new PdfPCell( stable );
            // Sets the width for both branches; only the single-engine branch sets it earlier.
            stable.setWidthPercentage( 100 );// width%
            scellProps.setColspan( columnCount );
            scellProps.setLeading( 6f, 1f );
            scellProps.setBorder( Rectangle.NO_BORDER );
            scellProps.setBorderWidth( 1 );
            scellProps.setVerticalAlignment( Element.ALIGN_MIDDLE );
            scellProps.setHorizontalAlignment( Element.ALIGN_RIGHT );
            mtable.addCell( scellProps );
        } catch( Exception e ) {
            AbstractApplication.logError( Level.INFO, "Could not add pdf table header for ReferrersBySearchEngineReport", e );
        }
    }

    /**
     * Flushes the previous section table, followed by a blank paragraph as a spacer, before the
     * new table replaces it. Both table setups mark one header row, so the domain header row added
     * next repeats on each page the table spans. The column-label row is added only when currDate
     * is false.
     */
    public void addDomainSection( TargetDomain domain,  String searchEngineName, Collection searchEngines, boolean currDate ) throws Exception {
        if( table != null )	{
            document.add( table );
            document.add( new Paragraph( " " ));
        }

        table = new PdfPTable( columnCount );
        if( currDate )	{
            configureHeaderTable( table );
        } else {
            configureTable( table );
        }

        final ReferrerColumns columns = (ReferrerColumns) reportContext.getTemplate().getTemplateDelegate();

        addDomainHeaderCell( domain, searchEngineName, searchEngines, table );

        if( !currDate ) {
                PdfPCell cellProps = null;
                boolean[] enabled = reportContext.getTemplate().getEnabledColumns();
                // Labels follow the display order. The URL column uses createLabelCell, so its
                // text lines up with the nested number-and-URL layout of the data rows.
                for( int i = 0; i < columnIndexes.length; i++ )	{
                        if( enabled[columnIndexes[i]] ){
                                // column 0 is the referrer URL
                                if( columnIndexes[i] == 0 )    {
                                        cellProps = createLabelCell(columns.describe(0), Color.BLACK, false );
                                        table.addCell( cellProps );
                                } else {
                                        int alignment = Element.ALIGN_RIGHT;
                                // column 1 is the page rank
                                if( columnIndexes[i] == 1 )
                                        alignment = Element.ALIGN_CENTER;

                                cellProps = createCell(
                                                columns.describe(columnIndexes[i]),
                                                false,
                                                Color.black,
                                                alignment, false, null );
                                    table.addCell( cellProps );
                                }
                        }
                }
        }
    }

    /**
     * Wraps writeReferrerRow so that a failure is logged at INFO instead of being thrown.
     */
    public void addReferrerRow( ReferrerRow row, int rowNumber ) {
        try {
            writeReferrerRow (row, rowNumber);
        } catch ( Exception e ) {
            AbstractApplication.logError( Level.INFO, "Could not add DomainsInfoReport pdf table row", e );
        }
    }

    /**
     * Even rowNumber values get the alternate background, so rows 0, 2 and 4 are shaded. Cells are
     * added in display order, and only enabled columns are written, so each row fills exactly
     * columnCount cells.
     */
    public void writeReferrerRow( ReferrerRow row, int rowNumber ) throws Exception {
        boolean alt = rowNumber % 2 == 0;
        PdfPCell cellProps = null;

        ReferrerColumns columns = (ReferrerColumns) reportContext.getTemplate().getTemplateDelegate();

        boolean[] enabled = reportContext.getTemplate().getEnabledColumns();
        for( int i = 0; i < columnIndexes.length; i++ ) {
            if( enabled[columnIndexes[i]] ) {
                String colName = columns.describe( columnIndexes[i] );
                String key = "value for col " + colName;
                cellProps = null;
                Color c = Color.BLACK;
                boolean handledColumn = false;
                switch( columnIndexes[i] ) {
                case 0: // referrer URL
                    int ind = -1;
                    // The row number is shown only when the URL column comes first in display
                    // order; otherwise index stays -1 and the number slot is blank (rowNumber 0
                    // shows "1").
                    if( columnIndexes[0] == 0 ) {
                        ind = rowNumber;
                    }
                    cellProps = createReferrerCell( ind, row, Color.black, alt );
                    table.addCell( cellProps );
                    handledColumn = true;
                    break;

                case 1: // page rank
                    Color color = Application.GetColorForPR( row.getUrlInfo()
                            .GetRank() );
                    // ReportRenderer adds this cell to the table itself, so handledColumn keeps
                    // the cell from being added a second time below.
                    ReportRenderer.addRankChangeCell( row.getUrlInfo()
                            .GetRank(), row.getUrlInfo().GetPreviousRank(),
                            table, alt, color );
                    handledColumn = true;
                    break;

                case 2: // Alexa rank
                    String alexaStatus;
                    // An Alexa rank of -1 is shown as the NOT_APPLICABLE flag instead of a number.
                    if( row.getDomain().GetRankInfo().GetAlexaRank() == -1 ) {
                        alexaStatus = StatusFlags.NOT_APPLICABLE;
                    } else {
                        alexaStatus = Integer.toString( row.getDomain()
                                .GetRankInfo().GetAlexaRank() );
                    }

                    cellProps = createCell( alexaStatus, alt,
                            Color.BLACK,
                            Element.ALIGN_RIGHT, false, null );
                    break;

                case 3: // date
                    // The pair's getUrlId() value is passed through JulianDay to get a Gregorian
                    // date, then formatted with ISODateFormat.
                    cellProps = createCell( Application.ISODateFormat
                    .format( new JulianDay( row.getPair().getUrlId()
                    .intValue() ).GetGregorianDate() ), alt,
                    c, Element.ALIGN_RIGHT, false, null );
                    break;

                default:
                    break;
                }
                // Cases 0 and 1 add their own cells; the cell built by every other case is added
                // here.
                if( !handledColumn ) {
                    table.addCell( cellProps );
                }
            }
        }

    }

    public void endSection() {
        // nothing
    }



    /**
     * Uses a 10-point font; bold gives bold italic. A non-null link sets an anchor on the text,
     * making it clickable. Cells have no border, are centered vertically and do not wrap, and get
     * the alternate row background when alt is true.
     */
    private PdfPCell createCell ( String text, boolean alt, Color fgColor, int alignment, boolean bold, String link )
            throws Exception {
        int fontStyle = Font.NORMAL;
        if( bold ) {
            fontStyle = Font.ITALIC | Font.BOLD;
        }
        Font font = ReportRenderer.getFont( 10, fontStyle, fgColor );
        Chunk chunk = new Chunk( text,font);
        if( link != null ) {
        chunk.setAnchor(link);
        }

        PdfPCell cellProps = new PdfPCell( new Phrase( 20, chunk ) );
        // A fixed leading of 8 points, with no font-size multiple, sets the cell's line spacing in
        // place of the phrase's leading of 20.
        cellProps.setLeading( 8f, 0f );

        cellProps.setBorder( Rectangle.NO_BORDER );
        cellProps.setVerticalAlignment( Element.ALIGN_MIDDLE );
        cellProps.setHorizontalAlignment( alignment );
        cellProps.setNoWrap( true );

        if( alt ) {
            cellProps.setBackgroundColor( new BaseColor( ReportRenderer.getAlternateRowColor().getRGB() ) );
        }

        return cellProps;
    }

    /**
     * Packs a row number and the URL into a nested two-column table at a 10:90 width ratio. An
     * index of -1 leaves the number blank; otherwise it shows index + 1. The path is cut to 55
     * characters by truncateText, but the link points to the full URL. If anything fails, the
     * error is logged and null is returned.
     */
    private PdfPCell createReferrerCell( int index, ReferrerRow row,
            Color fgColor, boolean alt ) {
        PdfPCell cellProps = null;
        try {

            PdfPTable cell = new PdfPTable( 2 );

            final PdfPCell number = createCell( (index == -1) ? " "
                        : Integer.toString( index + 1 ),
                    alt, fgColor, Element.ALIGN_RIGHT, false, null );

            final PdfPCell pUrl = createCell(
                    ReportRenderer.truncateText( row.getPathUrl(), 55 ),
                    alt, fgColor, Element.ALIGN_LEFT, false, row.getFullUrl() );


            cell.setWidths( new float[] { 0.10f, 0.90f } );
            cell.setWidthPercentage( 10);
            cell.addCell( number );
            cell.addCell( pUrl );
            cellProps = new PdfPCell( cell );
            cellProps.setLeading( 8f, 0f );
            cellProps.setBorder( Rectangle.NO_BORDER );
            cellProps.setVerticalAlignment( Element.ALIGN_MIDDLE );
            cellProps.setHorizontalAlignment( Element.ALIGN_RIGHT );
            if( alt ) {
                cellProps.setBackgroundColor( new BaseColor( ReportRenderer.getAlternateRowColor().getRGB() ) );
            }

        } catch ( Exception e ) {
            AbstractApplication.logError( Level.INFO, "Could not create referrer cell" );
        }
        return cellProps;
    }

    /**
     * Uses the same nested 10:90 layout as createReferrerCell, with a blank number slot, so the
     * label sits above the URL text.
     */
    private PdfPCell createLabelCell( String descr, Color fgColor, boolean alt )
            {
        PdfPCell cellProps = null;
        try {

            PdfPTable cell = new PdfPTable( 2 );

            final PdfPCell number = createCell(" " ,
                    alt, fgColor, Element.ALIGN_RIGHT, false, null );

            final PdfPCell pUrl = createCell( descr ,
                     alt, fgColor, Element.ALIGN_LEFT, false, null );


            cell.setWidths( new float[] { 0.10f, 0.90f } );
            cell.setWidthPercentage( 10);
            cell.addCell( number );
            cell.addCell( pUrl );
            cellProps = new PdfPCell( cell );
            cellProps.setLeading( 8f, 0f );
            cellProps.setBorder( Rectangle.NO_BORDER );
            cellProps.setVerticalAlignment( Element.ALIGN_MIDDLE );
            cellProps.setHorizontalAlignment( Element.ALIGN_RIGHT );
            if( alt ) {
                cellProps.setBackgroundColor( new BaseColor( ReportRenderer.getAlternateRowColor().getRGB() ) );
            }

        } catch ( Exception e ) {
            AbstractApplication.logError( Level.INFO, "Could not create referrer cell" );
        }
        return cellProps;
    }

    /**
     * setWidths takes relative proportions, and the single header row makes the domain header row
     * repeat on each page.
     */
    private void configureTable( PdfPTable mtable ) throws Exception {
        mtable.setWidths( columnWidths );
        mtable.setWidthPercentage( 100 );
        mtable.setHeaderRows( 1 );
    }

    /**
     * Currently applies the same settings as configureTable and is used for currDate sections.
     */
    private void configureHeaderTable( PdfPTable mtable ) throws Exception {

        mtable.setWidths( columnWidths );
        mtable.setWidthPercentage( 100);
        mtable.setHeaderRows( 1 );
    }

    /**
     * Counts the enabled columns, gives the URL column a fixed 30 and every other enabled column
     * 60 divided by that count. With four enabled columns including the URL column, the widths are
     * 30, 15, 15 and 15, which is 40%, 20%, 20% and 20% of the table. Without the URL column,
     * three enabled columns get 20 each.
     */
    private void computeColumnWidths() {
        int colQty = 0;
        for( int i = 0; i < columnIndexes.length; i++ )	{
            if( enabledColumns[columnIndexes[i]] ){
                colQty ++;
            }
        }
        float referColW = 60.00f; // in %
        float unspecColW = referColW / colQty ; // in %

        columnWidths = new float[colQty];
        int urlInd = -1;
        int pos = 0;
        for( int i = 0; i < columnIndexes.length; i++ )	{
            if( enabledColumns[columnIndexes[i]] ){
                if( columnIndexes[i] ==  0 ){
                    urlInd = pos;
                }
                pos ++;
            }
        }
        if( urlInd != -1 ) {
            columnWidths[urlInd] = 30f;
        }

        for(int i = 0 ; i <columnWidths.length; i++  )	{
            if(i != urlInd){
                columnWidths[i] = unspecColW;
            }
        }
        columnCount = colQty;

    }

    /**
     * Starts a domain section whose header lists several search engines; the null name selects the
     * list branch in addDomainHeaderCell.
     */
    public void addDomainRows(TargetDomain domain, Collection searchEngines,
            boolean currDate) {
        this.addDomainsInfo(domain, null, searchEngines, currDate);

    }

    /**
     * Starts a domain section whose header shows one search engine name.
     */
    public void addDomainSectionRow(TargetDomain domain,
            String searchEngineName, boolean currDate) {
        this.addDomainsInfo(domain, searchEngineName, null, currDate);

    }
}
