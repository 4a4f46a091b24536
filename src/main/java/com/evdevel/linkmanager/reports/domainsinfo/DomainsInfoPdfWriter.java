/*
 * Renders a domains-info report into a PDF file with iText. The constructor reads the template's
 * enabled columns and column order, computes relative column widths, decodes the rank filter into
 * text for the no-data message, and opens the document with a header/footer page event. Callers
 * then add the report header, a table header and domain rows. Each addTableHeader call flushes any
 * previous table and starts a new one, and Close adds the last table before closing the document.
 * The index column never gets a cell of its own: its row number is drawn inside the nested domain
 * cell.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.StatusFlags;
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
import java.util.Date;
import java.util.logging.Level;

public class DomainsInfoPdfWriter implements DomainsInfoWriter {

	/**
	 * Current table being filled; it is null until addTableHeader runs and is replaced each time
	 * that method runs.
	 */
	private PdfPTable table;
	private PdfWriter writer;
	private Document document;
	private DomainsInfoReport report;
	private ReportTemplate reportTemplate;
	private String reportDate;
	/* selected columns from reports and their width and number*/
	private boolean[] columns;
	/**
	 * Relative widths, one per printed column with the index column excluded, filled by
	 * computeColumnWidths; nrColumns holds their count.
	 */
	private float[] columnsWidth;
	/**
	 * Column codes in display order, each used as an index into columns.
	 */
	private int[] columnsOrder;
	private int nrColumns;
	
	
	/**
	 * Base report header data
	 */
	private String filterType;	// label of the type filter
	private String filterKey;	// message key describing the rank filter
	private String filterValue; // the value of the filter
	
	/**
	 * Bookmark for the report title, created when the report header is written.
	 */
	private PdfOutline root;
	
	public DomainsInfoPdfWriter(DomainsInfoReport report) throws IOException,
			DocumentException {
		super();
		this.report = report;
		this.reportTemplate = (ReportTemplate)report.getReportTemplate();
		this.reportDate = Application.GetDateFormatter().format(new Date());
		this.columns = report.getReportTemplate().getEnabledColumns();
		this.columnsOrder = ((ReportTemplate)report.getReportTemplate()).getColumnOrder2();
		// Needs columns and columnsOrder, assigned just above; it also sets nrColumns, which every
		// later table uses.
		computeColumnWidths();
		
		int type = reportTemplate.getFilter(2); // type filter
		this.filterType = reportTemplate.getComponentLabel(2, type);
		// One int encodes the filter. -100 means all referrers and sets no key. 100 and above
		// means exact rank index-100, so 105 gives "5". 0 to 99 means above index. Any other
		// negative means beyond -index, so -3 gives "3". The -100 test must come first, or that
		// value would read as beyond 100.
		int index = reportTemplate.getRankFilterIndex();
		if(index == -100) { // all referrers
			this.filterValue = Message.Arg(Application.getBundle(), "filter.allurls");
		} else if(index >= 100) {
			this.filterValue = String.valueOf(index-100); 
			this.filterKey = "filter.rank.exact";
		} else if(index >= 0) {
			this.filterValue = String.valueOf(index);
			this.filterKey = "filter.rank.above";
		} else if(index < 0 ) {
			this.filterValue = String.valueOf(-index);
			this.filterKey = "filter.rank.beyond";
		} 
		
		/*
		 * setup document and writer and listeners
		 */
		
		this.document = new Document(ReportRenderer.pageRectangle(1),
					(float) ReportRenderer.pageLeftMargin() * 72F,
					(float) ReportRenderer.pageRightMargin() * 72F,
					(float) ReportRenderer.pageTopMargin() * 72F,
					(float) ReportRenderer.pageBottomMargin() * 72F);
		
		// The margins above are scaled by 72, the number of PDF points per inch. The writer has to
		// be bound to the document before the document is opened.
		this.writer = PdfWriter.getInstance(this.document, new FileOutputStream(report.getOutputFile()));
	
		// Registered before document.open so the first page also gets the title header and footer;
		// if this fails, the report is produced without them.
		try {
			this.writer.setPageEvent(new HeaderFooterEvent(report.getReportTemplate().getTitle(), ReportRenderer.getFont(10, Font.NORMAL, Color.BLACK), true, 1));
		} 
		catch (Exception e)	{}
		initDocument();	
		document.open();
	}	
	
	private void initDocument() {
		
	}
	
	public void AddHeader() {
		addReportHeader();
	}

	/**
	 * Writes base report header
	 */
	private void addReportHeader() {
		try {
			
			ReportRenderer.writeReportTitleWithDefault( 
					document, 
					report.getReportTemplate(), 
					report.getHeaderInfo(), 
					reportDate); 
			// The bookmark targets the top of the current page, where the title was just written.
			addPdfOutline();
		} 
		catch (Exception e)	{
			AbstractApplication.log(Level.INFO, "Could not add report header", e); //$NON-NLS-1$
		}
	}
	
	private void addPdfOutline() throws Exception {
		// FITH at the full page height scrolls the viewer to the top edge of the page.
		PdfDestination pdfDest = new PdfDestination(PdfDestination.FITH, 
				document.getPageSize().getHeight()); 
		PdfContentByte cb1 = writer.getDirectContent();
		root = new PdfOutline(cb1.getRootOutline(), pdfDest, report.getReportTemplate().getTitle()); 
		cb1.addOutline(root, report.getReportTemplate().getTitle());
		
	}
	
	

	public void AddNoDataMessage() {
		addNoDataRow();
	}

	/**
	 * Writes a no data message in case the report has no information
	 */
	private void addNoDataRow() {
		// Needs a table from addTableHeader; without one the message is dropped.
		if(this.table == null) return;
		// A null filterKey, as in the all-referrers case, becomes an empty string, so the message
		// still gets three arguments.
		String noData = ReportRenderer.wrapMessageParagraph(
				(ReportTemplate)report.getReportTemplate(), 
				"report.domains.nodata",  //$NON-NLS-1$
				new String[] {
					this.filterType,
					this.filterKey == null ? "" : Message.Arg(Application.getBundle(), this.filterKey),
					this.filterValue
				});
		try {
			PdfPCell cell = createCell(noData, false, Color.BLACK, Element.ALIGN_LEFT, false, null);
			// Spans every printed column and allows wrapping, unlike createCell's single-line
			// default.
			cell.setColspan(this.nrColumns);
			
			cell.setNoWrap(false);
			this.table.addCell(cell);
		} 
		catch (Exception e)	{
			AbstractApplication.log(Level.INFO, "Could not get pdf cell", e); //$NON-NLS-1$
		}
	}
	
	public void AddFooter() {
	}
	

	public void Close() {
		// The last table only reaches the document here; rows added since the latest header would
		// otherwise never be written.
		if(this.table != null) {
			try {
				this.document.add(this.table);
				// A header/footer id of -1 means no company header is written.
				if(report.getReportTemplate().getHeaderFooterId() != -1) {
					ReportRenderer.writeCompanyHeader(document, (ReportTemplate) report.getReportTemplate());
				}
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Could not close pdf document", e);
			} 
			
		}
		// Runs whether or not the table was added, so the output file is closed in both cases.
		this.document.close();
	}


	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoWriter#addTableHeader()
	 */
	public void addTableHeader() {
		try {
			addTableHeaderRow();
		} 
		catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Could not add DomainsInfoReport pdf table header", e); //$NON-NLS-1$
		} 
	}
	
	/**
	 * Implements <b>addTableHeader</b>
	 * @throws Exception
	 */
	public void addTableHeaderRow() throws Exception {
		
		// Any earlier table is written out first, followed by a blank paragraph as a spacer, so
		// each header call starts a new table section.
		if(table != null) {
			this.document.add(this.table);
			this.document.add(new Paragraph(" "));
		}
		
		// Cells per row must match nrColumns, which excludes the index column.
		table = new PdfPTable(nrColumns);
		configureTable(table);
		DomainsInfoColumns delegate = (DomainsInfoColumns) report.getReportTemplate().getTemplateDelegate();
		PdfPCell cell = null;
		boolean[] selectedColumns = report.getReportTemplate().getEnabledColumns();
		for(int i = 0; i < columnsOrder.length; i++) {
			if(selectedColumns[columnsOrder[i]]) {
				// The index column has no cell of its own; its number is drawn inside the domain
				// cell.
				if(columnsOrder[i] == 0) continue; // index column
				if(columnsOrder[i] == 1) { // domain column
					// The domain heading uses the same nested two-part layout as body rows, with a
					// blank number slot, so the heading lines up with the domain text.
					cell = createReferrerCell(-1, delegate.describe(1), Color.BLACK, false);
					table.addCell(cell);	
					continue;
				}
				int halign = Element.ALIGN_RIGHT;
				// Pagerank headings are centred, and the remaining headings are right-aligned.
				if(columnsOrder[i] == 2) // pagerank column
					halign = Element.ALIGN_CENTER;
				if(columnsOrder[i] == 1)
					halign = Element.ALIGN_LEFT;
				cell = createCell(delegate.describe(columnsOrder[i]), false, Color.black, halign, false, null);
				table.addCell(cell);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoWriter#addDomainRow(com.evdevel.linkmanager.reports.domainsinfo.DomainData, int)
	 */
	public void addDomainRow(DomainData data, int position) {
		try {
			addDomainRowCells(data, position);
		} 
		catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Could not add DomainsInfoReport pdf table row", e); //$NON-NLS-1$
		} 
	}

	/**
	 * Implements <b>addDomainRow</b>
	 * @param data
	 * @param position
	 * @throws Exception
	 */
	public void addDomainRowCells(DomainData data, int position) throws Exception {
		String domain = data.GetDomain();
		// Even positions get the alternate background: position 0 is shaded and shown as row 1.
		boolean zebra = (position %2 == 0);
		DomainsInfoColumns delegate = (DomainsInfoColumns) report.getReportTemplate().getTemplateDelegate();
		boolean[] selectedColumns = report.getReportTemplate().getEnabledColumns();
		for(int i = 0; i < columnsOrder.length; i++) {
			if(!selectedColumns[columnsOrder[i]]) continue;
			String columnValue = delegate.describe(columnsOrder[i]);
			String content = "value for col " + columnValue; 
			Color color = Color.BLACK;
			PdfPCell cell = null;
			switch(columnsOrder[i]) {
			case 0: // index
				continue;
			case 1: // domain
				int index = -1;
				// A row number appears only when the index code is first in the column order.
				if(columnsOrder[0] == 0) 
					index = position;
				cell = createReferrerCell(index, domain, Color.black, zebra);
				this.table.addCell(cell);
				continue;
			case 2: // pagerank
				color = Application.GetColorForPR(data.GetRank());
				// The renderer adds the rank-change cell to the table itself, so no cell is added
				// here.
				ReportRenderer.addRankChangeCell(data.GetRank(), data.GetPreviousRank(), this.table, zebra, color);
				continue;
			case 3: // alexa rank
				// An Alexa rank of -1 means none is known.
				content = data.GetAlexaRank() == -1 ? StatusFlags.NOT_APPLICABLE : Integer.toString(data.GetAlexaRank());
				cell = createCell(content, zebra, Color.BLACK, Element.ALIGN_RIGHT, false, null);
				break;
			case 4: // ip
				// A null value, the text "null" in any case, or "-1" all show as not available.
				content = (data.GetIPAddress() == null || data.GetIPAddress().equalsIgnoreCase("null") || data.GetIPAddress().equals("-1") ) ? Message.Arg(Application.getBundle(), "n.a") :  //$NON-NLS-1$ //$NON-NLS-2$
					data.GetIPAddress();	
				cell = createCell(content, zebra, color, Element.ALIGN_RIGHT, false, null);
				break;
			case 5: // age
				// Ages of zero or less show as not available.
				content = data.GetDomainAge() > 0 ? ReportRenderer.formatAge(data.GetDomainAge()) : 
							Message.Arg(Application.getBundle(), "n.a");  //$NON-NLS-1$
				cell = createCell(content, zebra, color, Element.ALIGN_RIGHT, false, null);
				break;
			}
			if(cell == null)
				System.out.println(columnsOrder[i]);
			table.addCell(cell);
		}
		
	}

	
	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoWriter#addSummary()
	 */
	public void addSummary() {
		/*
		 * Not used at the moment
		 */
	}
	
	
	/**
	 * Create a table cell with the specified params
	 * @param text
	 * @param zebra
	 * @param color
	 * @param expansive
	 * @return
	 * @throws Exception
	 */
	private PdfPCell createCell(String text, boolean zebra, Color color,  int halign, boolean expansive, String reference) throws Exception {
		int style = Font.NORMAL;
		// Expansive text is drawn bold italic; all other text is normal weight.
		if(expansive) style = Font.BOLDITALIC;
		Font font = ReportRenderer.getFont(10, style, color);
		Chunk chunk = new Chunk(text, font);
		// A non-null reference turns the text into a link to that target.
		if(reference != null)
			chunk.setAnchor(reference);
	    // The phrase uses a leading of 20 points, and the cell then sets its own fixed leading of
	    // 8.
	    PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
	    cell.setLeading(8.0f, 0.0f);
	    cell.setBorder(Rectangle.NO_BORDER);
	    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
	    cell.setHorizontalAlignment(halign);
	    // Cells stay on one line unless the caller turns wrapping back on.
	    cell.setNoWrap(true);
	    // Shaded rows use the renderer's alternate colour, converted from AWT to iText through its
	    // RGB value.
	    if(zebra)
	    	cell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
	    return cell;
	}
	
	/**
	 * Builds a cell for the referrer url. Cell contains :
	 * - an index for each row
	 * - the referrer text shortened by truncateText, anchored to the full text
	 * 
	 * @param index
	 * @param text
	 * @param color
	 * @param zebra
	 * @return
	 */
	private PdfPCell createReferrerCell(int index, String text, Color color, boolean zebra) {
		PdfPCell cell = null;
		try {
			// Nested two-column table: the row number sits in the narrow tenth and the text fills
			// the rest.
			PdfPTable t = new PdfPTable(2);
			// An index of -1 leaves the number slot blank; otherwise the number shown is index+1.
			PdfPCell cellNr = createCell(index == -1 ? " " : Integer.toString(index + 1), zebra, color,  Element.ALIGN_RIGHT, false, null);
			// Text is cut to 55 characters for display, but the link target keeps the full text.
			PdfPCell cellText = createCell(ReportRenderer.truncateText(text, 55), zebra, color, Element.ALIGN_LEFT, false, text);
			t.setWidths(new float[]{0.1f, 0.9f});
			t.setWidthPercentage(10);
			t.addCell(cellNr);
			t.addCell(cellText);
			cell = new PdfPCell(t);
		    cell.setLeading(8.0f, 0.0f);
		    cell.setBorder(Rectangle.NO_BORDER);
		    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		    if(zebra)
		    	cell.setBackgroundColor(new BaseColor(ReportRenderer.getAlternateRowColor().getRGB()));
		}
		catch(Exception e) {
			// The failure is logged, and the cell built so far, possibly null, is returned.
			AbstractApplication.log(Level.INFO, "Could not create referrer cell");
		}
		return cell;
	}
	
	/**
	 * Prepare the table for data filling 
	 * @param table
	 * @throws Exception
	 */
	private void configureTable(PdfPTable table) throws Exception {
		// Widths are relative, so their count must equal the column count given to the table.
		table.setWidths(this.columnsWidth);
		table.setWidthPercentage(100);
		// The first row is the heading and repeats on every page the table spans.
		table.setHeaderRows(1);
	}
	
	private void computeColumnWidths() {
		int cols = 0;
		for(int i = 0; i < columns.length; i++)
			if(columns[i])
				cols ++;
		// The index column is counted out because it is drawn inside the domain cell.
		if(columns[0])
			cols--; //don't count index column
		// 60 units are shared evenly among the printed columns, and the domain slot is then set to
		// 30. With domain, pagerank and ip printed in that order, each share is 20, giving
		// relative widths {30, 20, 20}.
		float colWidth = 100 / 100f * 60;
		colWidth /= cols;
		this.columnsWidth = new float[cols];
		int index = -1;
		int printed = 0;
		// Finds where the domain column lands among the printed columns, skipping the index column
		// and disabled codes; index stays -1 if domain is not printed.
		for(int i = 0; i < this.columnsOrder.length; i++) {
			int c = this.columnsOrder[i];
			if(c == 0 || !columns[c]) continue; // index column or disabled column
			if(c == 1) // domain column
				index = printed;
			printed++;
		}
		// The printed position of the domain column gets 30 units. Every other slot gets the
		// equal share.
		if(index >= 0)
			this.columnsWidth[index] = 30;
		
		for(int i = 0; i < this.columnsWidth.length; i++) 
			if(i != index)
				this.columnsWidth[i] = colWidth;
		int domainIndex = cols - 1;
		this.nrColumns = cols;
	}

	
}
