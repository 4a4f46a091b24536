/*
 * Renders the backlinks overview as a PDF with iText, writing to the report's output file. The
 * constructor turns template values (update days, filter labels, rank filter) into display strings
 * and opens the document. Content builds up in one pending table field, and each section method
 * first flushes that table into the document and then starts a new one. As a result,
 * addReferrerRow must follow addReferrerTable, which sets the columns, and Close flushes the last
 * table before closing. AddHeader creates the parent bookmark that section bookmarks are nested
 * under.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.PdfRenderer;
import com.evdevel.linkmanager.reports.ReferrerRankReport;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

public class PdfOverviewWriter implements IReportWriter, OverviewWriter {
	
	private BacklinksOverviewReport source;
	
	private String firstUpdate;
	private String lastUpdate;
	private String sourceFilter;
	private String targetFilter;
	private String rankFilterKey;
	/**
	 * Holds the number shown in the rank text, already decoded from the encoded filter index.
	 */
	private String rankValue; //not a key as it is computed
	
	private float[] columnWidths;
	
	private Document document;
	private PdfWriter pdfWriter;

	private PdfOutline sectionOutline;
	private PdfOutline headerOutline;
	
	private PdfPTable table;
	private int columnCount;
	private int domainLength;
	/**
	 * The first call that would start a page only clears this flag, so the document does not open
	 * with a blank page.
	 */
	private boolean firstPage = true;
	
	/**
	 * Caps the domain columns; domains beyond the sixth get neither a header cell nor row cells,
	 * which keeps every row the same width.
	 */
	private static final int MAX_DOMAINS = 6;
	/**
	 * Character budget shared by the domain columns for truncating names: for example, 6 domains
	 * give 80/6 = 13 characters and 4 give 20.
	 */
	private static final int TABLE_WIDTH = 80;
	
	public PdfOverviewWriter(BacklinksOverviewReport source) throws IOException, DocumentException {
		this.source = source;
		// The renderer margins are multiplied by 72, converting inches to PDF points.
		document = new Document(PdfRenderer.pageRectangle(1), (float)PdfRenderer.getLeftMargin()*72, (float)PdfRenderer.getRightMargin()*72, (float)PdfRenderer.getTopMargin()*72, (float)PdfRenderer.getBottomMargin()*72);
		// A day value of -1 means no update and is shown as the "cr.noupdate" message instead of a
		// date.
		int firstUpdateJulianDay = source.getTemplate().getDayValue();
		firstUpdate = firstUpdateJulianDay == -1 ? Message.Arg(Application.getMessages(), "cr.noupdate") : 
				Application.GetDateFormatter().format(new JulianDay(firstUpdateJulianDay).GetGregorianDate());
		int lastUpdateJulianDay = source.getTemplate().getPrevDayValue();
		lastUpdate = lastUpdateJulianDay == -1 ? Message.Arg(Application.getMessages(), "cr.noupdate") : 
				Application.GetDateFormatter().format(new JulianDay(lastUpdateJulianDay).GetGregorianDate());		
		int sourceFilterId = source.getTemplate().getFilter(2);
		sourceFilter = source.getTemplate().getComponentLabel(2, sourceFilterId);
		int targetFilterId = source.getTemplate().getFilter(3);
		targetFilter = source.getTemplate().getComponentLabel(3, targetFilterId);
		int rankFilter = ((ReportTemplate)source.getTemplate()).getRankFilterIndex();
		// Rank filter encoding: -100 means all URLs and sets no key; 100 or more means exact (105
		// gives 5); 0 to 99 means above (20 gives 20); any other negative means beyond (-30 gives
		// 30).
		if( rankFilter == -100 ) {
			rankValue = Message.Arg(Application.getMessages(), "filter.allurls");
		} else if( rankFilter >= 100 ) {
			rankValue = String.valueOf(rankFilter - 100);
			rankFilterKey = "filter.rank.exact"; //key is not null if exact is specified 
		} else if( rankFilter >= 0 ) {
			rankValue = String.valueOf(rankFilter);
			rankFilterKey = "filter.rank.above";
		} else if( rankFilter < 0 ) {
			rankValue = String.valueOf(-rankFilter);
			rankFilterKey = "filter.rank.beyond";
		}
		// Any failure while registering the header/footer page event is swallowed, so that event
		// is optional; the document is opened only after the writer exists.
		pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(source.getOutputFile()) );
		try {
			pdfWriter.setPageEvent(new HeaderFooterEvent( source.getTemplate().getTitle(), PdfRenderer.getFont(10, Font.NORMAL, Color.BLACK), true, 1 ) );
		}catch( Exception pe ) {
		}
		setUpPages();
		document.open();
	}
	
	private void setUpPages() {
	}

	public void AddHeader() {
		addReportHeader();
	}
	
	private void addReportHeader() {
		try {
			PdfRenderer.writeReportHeader(document, source.getTemplate(), source.getHeaderInfo());
			addOverviewOutline();
		}catch( Exception documentError ) {
			AbstractApplication.log(Level.INFO, "Could not add report header", documentError );
		}
	}

	/**
	 * The FITH destination at the page height points to the top of the current page; headerOutline
	 * becomes the parent of every section bookmark.
	 */
	private void addOverviewOutline() throws Exception {
		final PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight()); 
		PdfContentByte contentByte = pdfWriter.getDirectContent();
		headerOutline = new PdfOutline(contentByte.getRootOutline(), destination, source.getTemplate().getTitle());
		contentByte.addOutline(headerOutline, source.getTemplate().getTitle());
		document.add( new Paragraph(" ") );
	}
	
	public void AddNoDataMessage() {
		addNoDataRow();
	}
	
	private void addNoDataRow() {
		// The previous update date appears only when the template shows a comparison. The message
		// arguments must stay in this order, and a null rank key becomes an empty string.
		String lastUpgrade = source.getTemplate().isShowComparison() ? lastUpdate : Message.Arg(Application.getMessages(), "cr.noupdate");
		int urlFilterIndex = source.getTemplate().getFilter(8);
		String urlFilter = source.getTemplate().getComponentLabel(8, urlFilterIndex);
		String noDataMessage = PdfRenderer.formatMessage("report.referrers.nodata", 
				new String[]{firstUpdate, 
							lastUpgrade, 
							targetFilter, 
							sourceFilter, 
							(rankFilterKey == null ? "" : Message.Arg(Application.getMessages(),rankFilterKey)), 
							rankValue,
							urlFilter});
		try {
			// The no-data table is only kept as pending and reaches the document at the next
			// flushTable, for example in Close.
			table = new PdfPTable(1);
			table.setWidthPercentage(100.0f);
			table.setWidths(new int[]{100});
			PdfPCell cell = createCell( noDataMessage, false, Color.BLACK, Element.ALIGN_LEFT, false, null);
			cell.setColspan(1);
			cell.setNoWrap( false );
			table.addCell(cell);
		}catch( Exception pdfCellError ) {
			AbstractApplication.log(Level.INFO, "Could not get pdf cell", pdfCellError );
		}
	}
	
	public void AddFooter() {
	}
	
	/**
	* Close the writer and the document after the render job
	*/
	public void Close() {
		// The pending table is flushed first. Header/footer writing runs only when the template
		// has a header/footer ID, and its errors are ignored so the document still closes.
		flushTable();
    	try {
		    if( source.getTemplate().getHeaderFooterId() != -1 )
		    	PdfRenderer.writeHeaderFooter(document, (ReportTemplate)source.getTemplate() );
    	}catch(Exception e){
    	}
		document.close();
	}
	
	private void flushTable(){
		try {
			if( table != null ) 
				document.add(table);
			// An empty paragraph is added even when no table is pending, and table is cleared so
			// the same table is never added twice.
			document.add( new Paragraph("") );
		}catch( DocumentException de ) {
		}
		table = null;
	}
	
	public void addDomainComparison( ArrayList leftHandDomains , ArrayList rightHandDomains , boolean blockAdvanceSection ) throws Exception
	{
		// The pending table is flushed before the page break, so it stays on the earlier page.
		flushTable();
		if( !firstPage )
			document.newPage();
		else
			firstPage = false;
		// Null lists count as empty, and the row count is the longer list: for example, 3 left and
		// 5 right give 5 rows with blank left cells in rows 4–5.
		int leftSize = leftHandDomains == null ? 0 : leftHandDomains.size();
		int rightSize = rightHandDomains == null	? 0 : rightHandDomains.size();
		int maxSize = leftSize >= rightSize ? leftSize : rightSize;
		
		table = new PdfPTable(3);
		table.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.setWidths(new int[]{40, 40-20, 40});
		String [] headers = new String[]{ Message.Arg(Application.getMessages(), "primary.domain"), Message.Arg(Application.getMessages(), "ops"), Message.Arg(Application.getMessages(), "secondary.domain")};
		// add header cells
		for(int i=0;i<headers.length;i++)
		{
			PdfPCell c = createCell(headers[i], false, Color.BLACK, Element.ALIGN_CENTER, false, headers[i]);
			c.setBorder(Rectangle.BOTTOM);
			table.addCell(c);
		}
		String opCode = null;
		// Header/footer type 2 labels the operator column "intersection" and type 3 "difference";
		// any other type leaves opCode null. The label appears only in the first row.
		switch( ((ReportTemplate)source.getTemplate()).getHeaderFooterType() ) 
		{
			case 2:
				opCode = Message.Arg(Application.getMessages(), "intersection");
				break;
			case 3:
				opCode = Message.Arg(Application.getMessages(), "difference");
				break;
			default: 
				break;
		}
		for( int i = 0; i < maxSize ; i ++ )
		{
			TargetDomain primaryDomain = i < leftSize ? (TargetDomain)leftHandDomains.get( i ) : null;
			TargetDomain secondaryDomain = i< rightSize	? (TargetDomain)rightHandDomains.get( i ) : null;
			String dn = primaryDomain == null ? "" : PdfRenderer.formatDomain(primaryDomain.GetDomain());
			PdfPCell c = createCell(dn, false,
						primaryDomain == null ? Color.BLACK : primaryDomain.GetColor(), Element.ALIGN_CENTER, false,  dn );			
			table.addCell( c );
			String activeCode = i == 0 ? opCode : "";
			PdfPCell c2 = createCell(activeCode, false, Color.BLACK, Element.ALIGN_CENTER, false, activeCode);
			table.addCell( c2 );
			dn = secondaryDomain == null ? "" : PdfRenderer.formatDomain(secondaryDomain.GetDomain());
			PdfPCell c3 = createCell(dn, false,
						secondaryDomain == null ? Color.BLACK : secondaryDomain.GetColor(), Element.ALIGN_CENTER, false,  dn );
			table.addCell( c3 );
		}
		// The comparison table is written at once, followed by a spacer, and then the referrer
		// table header is started.
		flushTable();
		document.add( new Paragraph(" ") );
		addReferrerTable( blockAdvanceSection );
	}
	
	public void addReferrerTable( boolean blockAdvancedSection ) throws Exception {
		flushTable();
		// When blocked, the method returns after flushing and leaves no pending table.
		if( blockAdvancedSection )
			return;		
		// add pdf page bookmark
		if( !((ReportTemplate)source.getTemplate()).isBacklinksAdvanced() ) { 
			TargetDomain td = source.getDomain();
			if( td != null )
				addSectionOutline( td.GetDomain() );
		}
		Set<TargetDomain> domains = source.getSortedReferrers();
		ReferrerRankReport rankRep = (ReferrerRankReport)source.getTemplate().getTemplateDelegate();
		// At least one sorted referrer is needed, because computeColumnWidths divides by the
		// domain column count. For example, 9 domains give 2 + 6 = 8 columns.
		columnCount =  2 + Math.min( domains.size(), MAX_DOMAINS );
		table = new PdfPTable(columnCount);
		computeColumnWidths();
		applyTableLayout( table );
		// An index of -1 makes createReferrerCell leave the number cell blank for this header row.
		int index = -1;
		Color pageColor = Color.BLACK; //it is only used to apply styling
		table.addCell( createReferrerCell( index, rankRep.describe(0), pageColor, false ) );
		table.addCell( createCell(rankRep.describe(1), false, pageColor, Element.ALIGN_CENTER, false, null) );
		int count = 0;
		for( TargetDomain e : domains ) {
			count++;
			PdfPCell domainCell = createCell( PdfRenderer.truncate(e.GetDomain(), domainLength ), false, pageColor, Element.ALIGN_CENTER, false, "http://" + e.GetDomain() );
			table.addCell( domainCell );
			if( count >= MAX_DOMAINS ) {
				break;
			}
		}
	}
	
	private void computeColumnWidths() 
	{
		int domainCols = columnCount-2;
		// The page-name column takes 0.4, rank takes 0.1, and the domain columns split 0.5; for
		// example, 4 domains give 0.125 each.
		domainLength = TABLE_WIDTH/domainCols;
		columnWidths = new float[columnCount];
		// 40 % page name , 10% page rank, 50% domains
		columnWidths[0] = 0.4f;
		columnWidths[1] = 0.1f;
		for( int i = 2 ; i < columnCount ; i++)
			columnWidths[i] = 0.5f/domainCols;
	}
	
	public void addReferrerRow( int index, LinkArray url, Hashtable data ) throws Exception {
		Set<TargetDomain> domains = source.getSortedReferrers();
		// Odd indexes (the second row, the fourth row and so on) are shaded.
		boolean alternatingRow = (index % 2) != 0;
		boolean useColor = source.getTemplate().isColor();
		// The row uses the link's own colour only when the template is in colour.
		Color pageColor = useColor ? url.GetForegroundColor() : Color.BLACK;
		PdfPCell pageCell = createReferrerCell( index, 
			PdfRenderer.joinUrl(url.GetDomain(), url.GetURL()),
			pageColor, alternatingRow	);
		table.addCell( pageCell );
		PdfRenderer.addRankChangeCell( url.GetRank(), url.GetPreviousRank(), table, alternatingRow, null );
		int count = 0;
		// Cells line up with the headers only because getSortedReferrers returns the same order
		// here and the same cap stops the loop. Counts are looked up by domain ID, and a missing
		// entry shows "-".
		for( TargetDomain e : domains ) {
			count++;
			LinksCountChange linksCountChange = (LinksCountChange) data.get(e.GetID());
			addLinkCountCell( linksCountChange, table, alternatingRow );
			if( count >= MAX_DOMAINS ) {
			    break;
			}
		}
	}
	
	private void addLinkCountCell (LinksCountChange linksCountChange, PdfPTable table, boolean shaded ) throws Exception {
		if( linksCountChange == null ) {
			table.addCell( createCell( "-", shaded, Color.BLACK, Element.ALIGN_CENTER, false, null ) );
			return;
		}
		PdfRenderer.addChangeCell( linksCountChange.GetLinksCount(), linksCountChange.GetPreviousLinksCount(), table, shaded, null );
	}

	private PdfPCell createCell(String cellText, boolean shaded, 
			Color foreground, int horizontalAlignment, boolean bold, String uri ) throws Exception {
		// A bold request produces bold italic text; a non-null uri turns the text into a link.
		int style =  bold ? Font.BOLD|Font.ITALIC : Font.NORMAL;
		Font font = PdfRenderer.getFont(10, style, foreground);
		Chunk chunk = new Chunk( cellText, font );
		if( uri != null ) {
			chunk.setAnchor(uri);
		}
		Phrase phrase = new Phrase( 20, chunk );
		PdfPCell cell = new PdfPCell( phrase );
		// The phrase leading is 20, but the cell's fixed leading of 8 sets the line spacing; cells
		// have no border and do not wrap.
		cell.setLeading(8f, 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cell.setHorizontalAlignment(horizontalAlignment);
		cell.setNoWrap( true );
		if( shaded )
			cell.setBackgroundColor( new BaseColor( PdfRenderer.getShadeColor() ) );
		return cell;
	}

	private PdfPCell createReferrerCell(int index, String cellText, Color foreground, boolean isAlternatingRow ) {
		PdfPCell newCell = null;
		try {
			PdfPTable refTable = new PdfPTable(2);
			// The displayed number is 1-based (index 0 shows "1"); the text is cut to 50
			// characters, while the link uses the full text.
			PdfPCell idx = createCell( (index == -1) ? " " : Integer.toString( index + 1), isAlternatingRow, foreground, Element.ALIGN_RIGHT, false, null);
			PdfPCell txt = createCell( PdfRenderer.truncate(cellText, 50), isAlternatingRow, foreground, Element.ALIGN_LEFT, false, PdfRenderer.toLink(cellText) );
			refTable.setWidths(new float[]{0.1f, 0.9f});
			refTable.setWidthPercentage(10.0f);
			refTable.addCell( idx );
			refTable.addCell( txt );
			newCell = new PdfPCell( refTable );
			newCell.setLeading(8f, 0);
			newCell.setBorder(Rectangle.NO_BORDER);
			newCell.setVerticalAlignment( Element.ALIGN_MIDDLE );
			newCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			if( isAlternatingRow )
				newCell.setBackgroundColor( new BaseColor( PdfRenderer.getShadeColor() ) );
		}catch( Exception pdfCellError ) {
			// On failure the error is logged and null is returned.
			AbstractApplication.log(Level.INFO, "Could not create referrer cell", pdfCellError );
		}
		return newCell;
	}

	
	@Override
	public void endSection() {
	}

	private void applyTableLayout( PdfPTable table ) throws Exception {
		table.setWidths(columnWidths);
		table.setWidthPercentage(100.0f);
        // Declaring one header row makes iText repeat the column headings on each new page.
        table.setHeaderRows(1);
	}
	
	public void addSectionTitle( String title, Color foreground ) throws Exception {
		flushTable();
		// Page breaks happen only outside advanced mode, so advanced sections follow one another
		// on the same page.
		if( !((ReportTemplate)source.getTemplate()).isBacklinksAdvanced() ) {
			if( !firstPage ) {
				document.newPage();
			} else {
				firstPage = false;
			}
		}
		table = new PdfPTable( 1 );
		table.setWidthPercentage(100.0f);
		table.setWidths( new int[]{ 100 } );
		final PdfPCell cell = createCell( title, false, foreground, Element.ALIGN_LEFT, false, title );
		cell.setColspan(1);
		table.addCell( cell );
		addSectionOutline( title );
	}

	private void addSectionOutline(String caption ) {
		final PdfDestination destination = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
		final PdfContentByte contentByte = pdfWriter.getDirectContent();
		// Section bookmarks are nested under headerOutline, which AddHeader creates.
		sectionOutline = new PdfOutline(headerOutline, destination, caption);
		contentByte.addOutline(sectionOutline, caption);
	}
}
