/*
 * Renders a backlinks report as HTML to up to two UTF-8 files at once: the report's output file
 * when the template asks to save, zip, upload as zip, use FTP or open it, and a temporary HTML
 * file when it asks to email without zipping. Public methods mostly fan out to private writers
 * that take a PrintWriter, so both files get the same markup, with a flag selecting variants such
 * as the go-to-top link and legend. The constructor opens the files and precomputes filter and
 * date labels. AddHeader opens the page and the grid table, the heading, table, row, chart and
 * no-data methods append rows, AddFooter closes the tables and page, and Close closes the files.
 * Anchor names collected by writeHeading feed the navigation select in the footer.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.BacklinksReportModel;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class HtmlReportWriter implements IReportWriter,
		BacklinksSectionWriter {
	/**
	 * Report context; every setting, the output file name and the delegate model are read through
	 * its template.
	 */
	private PrintableReport rm;
	/**
	 * True when any of save, zip, upload as zip, FTP or open is set; every write to extraOut is
	 * guarded by it.
	 */
	private boolean saved;
	/**
	 * True only for email without zip; every write to secondaryOut is guarded by it.
	 */
	private boolean emailed;
	/**
	 * Writer for the temporary HTML file used for email; it is only opened when emailed is true.
	 */
	private PrintWriter secondaryOut;
	/**
	 * Writer for the report output file; it is only opened when saved is true.
	 */
	private PrintWriter extraOut;
	/**
	 * Sum of the delegate's addEntry results over all elements from findAll, computed once in the
	 * constructor.
	 */
	private int recordCount;
	/**
	 * Formatted reference date, or the "cr.noupdate" text when the template's date is -1;
	 * comparisonDate2 follows the same rule for the previous day.
	 */
	private String comparisonDate1;
	private String comparisonDate2;
	/**
	 * Resource key for the rank comparison mode; it stays null when all URLs are selected, and
	 * AddNoDataMessage then substitutes an empty string.
	 */
	private String comparisonFilterLabel;
	private String comboFilter;
	/**
	 * Rank filter value as display text, or the localized all-URLs label.
	 */
	private String filterText3;
	private String comboFilterTxt3;
	/**
	 * Column codes in display order; each entry indexes the enabled-components array, and code 0
	 * is the link column that carries the row number and spans the spare width.
	 */
	private int[] customOrder;
	/**
	 * Fixed CSS rules printed into every page head; one entry defines .style-7, .style-8 and
	 * .style-se together, so there are 19 entries but more class names.
	 */
	private final String[] styles = {
			".style-0 { font-family:'Arial'; "
					+ "font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }",
			".style-1 { font-family:'Arial'; "
					+ "font-size:10pt; color:black; vertical-align:middle; text-align:center; }",
			".style-2 { font-family:'Arial'; "
					+ "font-size:10pt; font-weight:bold; color:black; vertical-align:middle;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
			".style-3 { font-family:'Arial'; "
					+ "font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-4 { font-family:'Arial'; "
					+ "font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ",
			".style-5 { font-family:'Arial'; "
					+ "font-size:10pt; color:black; vertical-align:middle; text-align:right; } ",
			".style-6 { font-style: italic; font-weight: bold;}",
			".style-7 { font-family:'Arial'; "
					+ "font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} "
					+ ".style-8 { font-family:'Arial'; "
					+ "font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right; border-bottom:1px solid #666666;} "
					+ ".style-se { font-family:'Arial'; font-size:10pt; "
					+ "vertical-align:middle; font-weight:bold; color:black; line-height=12pt;} ",
			".style-query { font-family:'Arial'; font-size:10pt; "
					+ "vertical-align:middle;color:black; line-height=12pt; text-decoration:none;} ",
			".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
			".style-hl { font-family:'Arial'; "
					+ "font-size:10pt;font-style: italic; font-weight: bold;}",
			".style-normal { font-family:'Arial'; "
					+ "font-size:10pt; vertical-align:middle;}",
			".style-change { font-family:'Arial'; "
					+ "font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-header { font-family:'Arial'; "
					+ "font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
			".style-footer { font-family:'Arial'; "
					+ "font-size:10pt; color:black; vertical-align:bottom;} ",
			".style-bottomborder {border-bottom: 1px solid #666666;} ",
			".style-topborder {border-top: 1px solid #666666;} ",
			".style-headerfooterlink {text-decoration:none;}",
			".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} " };
	/**
	 * Next number for a generated class; it starts at styles.length (19), so the first generated
	 * class is .style-19 and does not reuse a fixed numbered class.
	 */
	private int nrStyles = styles.length;
	/**
	 * Generated CSS rules keyed by colour; only Color.BLACK is used as a key, so it holds at most
	 * one rule.
	 */
	private HashMap htStyles = new HashMap();
	/**
	 * Formats quality ratios with two decimals, e.g. 1.5 becomes "1.50".
	 */
	private static final NumberFormat qrFormat = new DecimalFormat("0.00");

	/**
	 * Escaped referrer names in the order writeHeading received them; writeFooter turns them into
	 * the navigation select.
	 */
	private ArrayList anchors;

	public HtmlReportWriter(PrintableReport reportContext)
			throws IOException {
		this.rm = reportContext;
		// The column order is read first because every row and header writer iterates over it.
		customOrder = ((ReportTemplate) rm.getTemplate())
				.getColumnOrder2();
		saved = rm.getTemplate().isSave() || rm.getTemplate().isZip()
				|| rm.getTemplate().isUploadAsZip()
				|| rm.getTemplate().isUseFtp() || rm.getTemplate().isOpen();
		emailed = rm.getTemplate().isEmail()
				&& !rm.getTemplate().isZip();
		// Opening the stream creates or truncates the output file; a failure here propagates out
		// of the constructor as an IOException.
		if (saved) {
			extraOut = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(rm
							.getOutputFileName()), "utf-8")));
		}
		if (emailed) {
			// Missing parent directories of the temporary path are created before the stream is
			// opened on it.
			File f = new File(rm.getTemplate().getTempHtmlPath());
			File parent = f.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			try {
				secondaryOut = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(rm.getTemplate()
								.getTempHtmlPath()), "utf-8")));
			} catch (IOException e) {
				// If the email file cannot be opened, the already opened output file is closed
				// before rethrowing, so the failed constructor leaves no open handle.
				if (extraOut != null) extraOut.close();
				throw e;
			}
		}
		recordCount = 0;
		// Walks every element the delegate returns for findAll(0, null, 0) and adds up what
		// addEntry(0, element, 1) returns.
		for (Object element : rm.getTemplate().getTemplateDelegate()
				.findAll(0, null, 0)) {
			recordCount += rm.getTemplate().getTemplateDelegate()
					.addEntry(0, element, 1);
		}
		int refDate = rm.getTemplate().getFromDate();
		// A date of -1 means no update; any other value is a Julian day converted to a Gregorian
		// date and formatted.
		comparisonDate1 = refDate == -1 ? Message.Arg(
				Application.getResources(),
				"cr.noupdate")
				: Application.GetDateFormatter().format(
						new JulianDay(refDate).GetGregorianDate());
		int prevDay = rm.getTemplate().getPrevDayValue();
		comparisonDate2 = prevDay == -1 ? Message.Arg(
				Application.getResources(),
				"cr.noupdate")
				: Application.GetDateFormatter().format(
						new JulianDay(prevDay).GetGregorianDate());
		// Filters 2 and 3 are turned into display labels now so AddNoDataMessage can quote them.
		int domainFilter = rm.getTemplate().getFilter(2);
		comboFilter = rm.getTemplate().getComponentLabel(2, domainFilter);
		int urlTypeFilter = rm.getTemplate().getFilter(3);
		comboFilterTxt3 = rm.getTemplate().getComponentLabel(3,
				urlTypeFilter);
		// Decodes the rank filter index: -100 means all URLs; 100 or more is an exact value offset
		// by 100 (105 shows "5", exact); 0 to 99 is a lower bound (7 shows "7", above); other
		// negatives are an upper bound (-4 shows "4", beyond).
		int idx = ((ReportTemplate) rm.getTemplate()).getRankFilterIndex();
		if (idx == -100)// "All URLs" is selected
		{
			filterText3 = Message.Arg(Application.getResources(),
					"filter.allurls");
		} else if (idx >= 100)// exact value, offset by 100
		{
			filterText3 = String.valueOf(idx - 100);
			comparisonFilterLabel = "filter.rank.exact";
		} else if (idx >= 0)// at least value: search >= value
		{
			filterText3 = String.valueOf(idx);
			comparisonFilterLabel = "filter.rank.above";
		} else if (idx < 0)// at most value: search <= value
		{
			filterText3 = String.valueOf(-idx);
			comparisonFilterLabel = "filter.rank.beyond";
		}
		anchors = new ArrayList();
	}

	/**
	 * Must run before any rows, since it opens html, body and the grid table that AddFooter later
	 * closes; each active file gets its own header.
	 */
	public void AddHeader() {
		if (saved)
			writeHeader(extraOut, false);// for saved, etc
		if (emailed)
			writeHeader(secondaryOut, true);// for secondary email
	}

	private void writeHeader(PrintWriter out, boolean forSecondary) {
		// The go-to-top link differs between the saved file and the email copy, selected by
		// forSecondary.
		String goToTopLink = ReportRenderer.gotoTopLink(
				rm.getTemplate(), forSecondary);
		out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">"
				+ "<title>"
				+ rm.getTemplate().getTitle()
				+ "</title>");
		out.println("<STYLE TYPE=\"text/css\">"
				+ ReportRenderer.LINE_SEPARATOR + "<!--");
		// write CSS styles
		writeStyles(out);
		String templateName = rm.getTemplate().getName();
		// A template without a name is shown with the "new.template" label.
		if (templateName == null) {
			templateName = Message.Arg(AbstractApplication.getResources(),
					"new.template");
		}

		// Closes the style block and opens the body with a title table spanning 11 columns (title,
		// template name, comparison date with its suffix), then opens the layout row that holds
		// the grid.
		out.println("-->"
				+ ReportRenderer.LINE_SEPARATOR
				+ "</STYLE>"
				+ ReportRenderer.LINE_SEPARATOR + "</head><body>"
				+ goToTopLink +
				"<p>" + ReportRenderer.LINE_SEPARATOR + "<table width=\"100%\">"
				+ "<tr>"
				+ ReportRenderer.LINE_SEPARATOR + "<td width=\"100%\" "
				+ " colspan=\"11\" class=\"style-0\">"
				+ rm.getTemplate().getTitle()
				+ "</td></tr>"
				+ ReportRenderer.LINE_SEPARATOR
				+ "<td width=\"100%\" "
				+ " colspan=\"11\" class=\"style-1\">"
				+ templateName
				+ "</td></tr>"
				+ ReportRenderer.LINE_SEPARATOR
				+ "<td width=\"100%\" "
				+ " colspan=\"11\" class=\"style-1\">"
				+ comparisonDate1
				+ ReportRenderer.comparisonDateSuffix(rm.getTemplate())
				+ "</td></tr></table>"
				+ "<table width=\"100%\">"
				+ ReportRenderer.LINE_SEPARATOR
				+ "<tr width=\"100%\">");
		// With the legend on, an empty top-aligned cell and a spacer cell come before the grid
		// cell; the legend itself is printed by writeFooter.
		if (rm.getTemplate().isShowLegend()) {
			out.println("<td nowrap valign=\"top\">");
			out.println("</td><td>&nbsp;</td>");
		}

		// This inner table stays open for all rows until writeFooter prints its closing tags.
		out.println("<td width=\"100%\" valign=\"top\"><table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">"
				+ ReportRenderer.LINE_SEPARATOR);
		writeSpacerRow(out);
		out.println(ReportRenderer.navigationPlaceholder());
	}

	private void writeSpacerRow(PrintWriter out) {
		// A 10-pixel-high empty row used to separate blocks.
		out.println("<tr height=10>"
				+ ReportRenderer.LINE_SEPARATOR);
		out.println("<td></td></tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	public void writeHeading(String refferer, Color c, boolean isOdd) {
		// The spacer goes only to the output file when saved, otherwise to the email file.
		if (saved) {
			writeSpacerRow(extraOut);
		} else {
			writeSpacerRow(secondaryOut);
		}

		URL url = null;
		try {
			url = new URL("http://" + refferer);
		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.INFO,
					"AddTableHeader failed to parse url http://" + refferer);
		}
		// The escaped referrer is used for both the anchor name and the navigation list, so the
		// select entries match the anchors.
		refferer = escapeHtml(refferer);
		anchors.add(refferer);
		@SuppressWarnings("hiding")
		String hHeader = "<a class=\"style-2\" name=\"" + refferer
				+ "\" href=\"" + escapeHtml(String.valueOf(url)) + "\" target=\"_blank\"><font color=#"
				+ ReportRenderer.toHexRgb(c) + ">"
				+ refferer + "</font></a>";
		// The grid has 11 columns; the link column spans what remains after one cell per enabled
		// column and one row-number cell, e.g. 4 enabled gives 11 - 4 - 1 = 6.
		boolean[] compEnabled = rm.getTemplate().getEnabledComponents();
		int count = 0;
		for (int i = 0; i < compEnabled.length; i++) {
			if (compEnabled[i]) {
				count++;
			}
		}
		int colspan = 11 - count - 1;

		// Each active file gets the referrer title row followed by the column label row.
		if (saved) {
			writeUrlTitleRow(extraOut, hHeader);// for saved, etc
			writeColumnCells(extraOut, hHeader, false, isOdd, colspan,
					compEnabled);
		}
		if (emailed) {
			writeUrlTitleRow(secondaryOut, hHeader);// for secondary email
			writeColumnCells(secondaryOut, hHeader, false, isOdd, colspan,
					compEnabled);
		}
	}

	/**
	 * Writes the column header row to each active output.
	 */
	public void writeOverview(boolean isOdd) {
		// Each active file gets a spacer, then its column header row.
		if (saved) {
			writeSpacerRow(extraOut);
		}
		if (emailed) {
			writeSpacerRow(secondaryOut);
		}

		if (saved) {
			writeColumnHeaders(extraOut, false, isOdd);// for saved, etc
		}
		if (emailed) {
			writeColumnHeaders(secondaryOut, true, isOdd);// for secondary
															// email
		}
	}

	/**
	 * Nests the title in a full-width table spanning all 11 grid columns, so its layout does not
	 * depend on the grid's column widths.
	 */
	private void writeUrlTitleRow(PrintWriter out, String title) {
		out.println("<tr>" + ReportRenderer.LINE_SEPARATOR);
		out.println("<td colspan=\"11\"><table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"style-table\"><tr>");
		out.println("<td align=\"left\" class=\"style-2\" color=\"\"nowrap>");
		out.println(title);
		out.println("</td>" + ReportRenderer.LINE_SEPARATOR);
		out.println("</tr></table></td>");
		out.println("</tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Closes the current grid table, prints the title in a table of its own, then reopens a
	 * zero-spacing grid table that later rows and writeFooter continue to use.
	 */
	private void writeSectionTitle(PrintWriter out, String title, int space) {
		out.println("</table>" + ReportRenderer.LINE_SEPARATOR);
		out.println("<table width=100%>" + ReportRenderer.LINE_SEPARATOR);
		out.println("<tr width=100% align=\"left\">"
				+ ReportRenderer.LINE_SEPARATOR);
		out.println("<td width=50% colspan=" + space + " align=\"left\">"
				+ ReportRenderer.LINE_SEPARATOR);
		out.println(title);
		out.println("</td></tr>" + ReportRenderer.LINE_SEPARATOR);
		out.println("</table>" + ReportRenderer.LINE_SEPARATOR);
		out.println("<table width=100% cellspacing=0 cellpadding=0>"
				+ ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Prints a label row following customOrder and skipping disabled columns; when the fifth
	 * argument is true only an empty row is printed.
	 */
	private void writeColumnCells(PrintWriter out, String title, boolean isOdd,
			boolean isOverview, int colspan, boolean[] compEnabled) {
		writeSpacerRow(out);
		out.println("<tr>" + ReportRenderer.LINE_SEPARATOR);
		if (!isOverview) {
			BacklinksReportModel templateDelegate = (BacklinksReportModel) rm
					.getTemplate().getTemplateDelegate();
			for (int i = 0; i < customOrder.length; i++) {
				if (compEnabled[customOrder[i]]) {
					// The link column gets a wide cell spanning colspan, while every other enabled
					// column gets one right-aligned, underlined label cell.
					if (customOrder[i] == 0) {
						// The 20-pixel blank cell is printed only when the link column comes
						// first, lining up with the row-number cell that writeLinkCells prints
						// under the same condition.
						if (customOrder[0] == 0) {
							out.println("<td colspan=\"1\" nowrap class=\"style-8\" width=20 align=\"left\">");
							out.println("&nbsp;&nbsp;");
							out.println("</td>");
						}
						out.println("<td colspan=\"");
						out.println(colspan);
						out.println("\" class=\"style-7\">");
						out.println(templateDelegate.describe(customOrder[i]));
						out.println("&nbsp;&nbsp;");
						out.println("</td>");
					} else {
						out.println("<td nowrap class=\"style-8\">");
						out.println(templateDelegate.describe(customOrder[i]));
						out.println("&nbsp;&nbsp;");
						out.println("</td>");
					}
				}
			}
			out.println(ReportRenderer.LINE_SEPARATOR);
		}
		out.println("</tr>");
	}

	// table of primary and secondary target domains with the applied operation
	public void writeTable(ArrayList listP, ArrayList listS, boolean isMix)
			throws Exception {
		if (saved) {
			writeSpacerRow(extraOut);
		} else {
			writeSpacerRow(secondaryOut);
		}

		// Null lists count as empty; the table has as many rows as the longer list, so 3 primary
		// and 1 secondary domains give 3 rows with empty secondary cells in rows 2 and 3.
		int n1 = listP == null ? 0 : listP.size();
		int n2 = listS == null ? 0 : listS.size();
		int rows = n1 >= n2 ? n1 : n2;
		StringBuffer hHeader = new StringBuffer(
				"<table width=50% align=left cellspacing=0 cellpadding=0>");
		hHeader.append("<tr width=100%>");
		hHeader.append("<td width=45% align=center class=\"style-7\">");
		hHeader.append(Message.Arg(Application.getResources(),
				"primary.domain"));
		hHeader.append("</td>");
		hHeader.append("<td width=10% align=center class=\"style-7\">");
		hHeader.append(Message.Arg(Application.getResources(), "ops"));
		hHeader.append("</td>");
		hHeader.append("<td width=45% align=center class=\"style-7\">");
		hHeader.append(Message.Arg(Application.getResources(),
				"secondary.domain"));
		hHeader.append("</td></tr>");
		for (int i = 0; i < rows; i++) {
			hHeader.append("<tr width=100%>");
			TargetDomain domP = i < n1 ? (TargetDomain) listP.get(i)
					: null;
			TargetDomain domS = i < n2 ? (TargetDomain) listS.get(i)
					: null;
			hHeader.append("<td width=45% align=center>");
			addTargetDomain(hHeader, domP);
			hHeader.append("</td>");
			hHeader.append("<td width=10% align=center>");
			// The operation name appears only in the first row: type 2 is intersection, type 3 is
			// difference, and any other type leaves the cell empty.
			if (i == 0) {
				switch (((ReportTemplate) rm.getTemplate())
						.getHeaderFooterType()) {
				case 2:
					hHeader.append(Message.Arg(Application.getResources(),
							"intersection"));
					break;
				case 3:
					hHeader.append(Message.Arg(Application.getResources(),
							"difference"));
					break;
				} // switch
			} // if i==0
			hHeader.append("</td>");

			hHeader.append("<td width=45% align=center>");
			addTargetDomain(hHeader, domS);
			hHeader.append("</td>");
			hHeader.append("</tr>");
		} // for i
		hHeader.append("</table>");
		// Column span is derived the same way as in writeHeading.
		boolean[] compEnabled = rm.getTemplate().getEnabledComponents();
		int count = 0;
		for (int i = 0; i < compEnabled.length; i++) {
			if (compEnabled[i]) {
				count++;
			}
		}
		int colspan = 11 - count - 1;

		// The domain table becomes a section title, followed by a row of column labels.
		if (saved) {
			writeSectionTitle(extraOut, hHeader.toString(), colspan);
			writeColumnCells(extraOut, hHeader.toString(), false, isMix,
					colspan, compEnabled);
		}
		if (emailed) {
			writeSectionTitle(secondaryOut, hHeader.toString(), colspan);
			writeColumnCells(secondaryOut, hHeader.toString(), false, isMix,
					colspan, compEnabled);
		}
	}

	private void addTargetDomain(StringBuffer buffer, TargetDomain domain) {
		// A null domain leaves its cell empty, which pads the shorter list.
		if (domain == null) {
			return;
		}

		URL url = null;
		try {
			url = new URL("http://" + domain.GetDomain());
		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.INFO,
					"AddTargetDomain failed to parse url http://"
							+ domain.GetDomain());
		}

		// The anchor name keeps the full domain while the visible text is shortened by
		// truncateLabel.
		String anchorName = domain.GetDomain();
		buffer.append("<a class=\"style-2\" name=\"" + escapeHtml(anchorName)
				+ "\" href=\"" + escapeHtml(String.valueOf(url)) + "\" target=\"_blank\"><font color=#"
				+ ReportRenderer.toHexRgb(domain.GetColor()) + ">"
				+ escapeHtml(ReportRenderer.truncateLabel(anchorName)) + "</font></a>");
	}

	public void addLinkRow(int k, LinkArray row) {

		// The fourth argument reaches writeLinkCells as its secondary flag, so the email copy gets
		// the secondary variant of the rank change markup.
		if (saved) {
			writeRankRow(extraOut, k, row, false);
		}
		if (emailed) {
			writeRankRow(secondaryOut, k, row, true);
		}
	}

	public void writeRows(Vector pageRef) {
		// Totals are summed while rows are written; negative counts add 0, so a row with added 2,
		// normal 3, removed 1 and outbound -1 adds 5 referring pages, 2 added, 1 removed, 3
		// unchanged and 0 outbound links.
		int nrLinksFromPageX = 0;
		int nrRefPages = 0;
		int nrAdded = 0;
		int nrRemoved = 0;
		int nrUnchanged = 0;

		for (int i = 0; i < pageRef.size(); i++) {
			LinkArray row = (LinkArray) pageRef.elementAt(i);

			// do book-keeping for totals row
			nrLinksFromPageX += row.GetOutboundLinks() > 0 ? row
					.GetOutboundLinks() : 0;
			nrRefPages += (row.GetNormal() > 0 ? row.GetNormal() : 0)
					+ (row.GetAdded() > 0 ? row.GetAdded() : 0);
			nrAdded += (row.GetAdded() > 0 ? row.GetAdded() : 0);
			nrUnchanged += (row.GetNormal() > 0 ? row.GetNormal() : 0);
			nrRemoved += (row.GetRemoved() > 0 ? row.GetRemoved() : 0);

			// The zero-based position is passed as the row index for shading and numbering.
			addLinkRow(i, row);
		}

		// write totals row
		if (pageRef.size() > 0) {
			writeTotals(nrLinksFromPageX, nrRefPages, nrAdded, nrRemoved,
					nrUnchanged);
		}
	}

	public void writeRankRow(PrintWriter out, int index, LinkArray linkArray,
			boolean isOdd) {
		// The shading flag is computed from the zero-based index before the increment, and the
		// incremented value is printed, so index 0 is shaded and shown as row 1.
		boolean odd = index++ % 2 == 0 && true;
		if (htStyles == null) {
			htStyles = new HashMap();
		}
		// one shared link style, registered on first use
		String style = (String) htStyles.get(Color.BLACK);
		// On first use a black link class is generated under the next free number and nrStyles is
		// advanced, so later calls reuse that same class.
		if (style == null) {
			style = ".style-"
					+ nrStyles
					+ " { font-family:'Arial'; "
					+ "font-size:10pt; color:#"
					+ ReportRenderer.toHexRgb(Color.BLACK)
					+ "; vertical-align:middle; text-decoration:none; padding-top:1px; padding-bottom:1px} "
					+ ".style-" + nrStyles + ":visited{}" + ".style-"
					+ nrStyles + ":active{}" + ".style-" + nrStyles + ":hover{}";
			htStyles.put(Color.BLACK, style);
			nrStyles++;
		}
		// Cuts the class name out of the rule: from after the leading dot to the first space, e.g.
		// "style-19".
		style = style.substring(1, style.indexOf(" "));
		writeLinkCells(out, linkArray, odd, style, false, isOdd, index);
	}

	public void finish() {
		// Each active file ends the section with its own go-to-top link and a spacer.
		if (saved) {
			extraOut.append(ReportRenderer.gotoTopLink(
					(ReportTemplate) rm.getTemplate(), false));
			writeSpacerRow(extraOut);
		}
		if (emailed) {
			secondaryOut.append(ReportRenderer.gotoTopLink(
					(ReportTemplate) rm.getTemplate(), true));
			writeSpacerRow(secondaryOut);
		}
	}

	public void writeSection(com.evdevel.charts.Chart chart,
			String attachName) {
		// A null chart writes nothing, not even a spacer; an empty chart skips the image but still
		// gets the spacers.
		if (chart == null) {
			return;
		}
		if (!chart.isEmpty()) {
			try {
				// The image is handed to the renderer with both writers and both flags; a missing
				// attachment name becomes "ALL", and an IOException is logged so the report
				// continues without the chart.
				ReportRenderer
						.writeChartImage(
								chart.getImage(),
								attachName != null ? attachName : "ALL",
								null,
								rm.getTemplate().getTemplateFileBase(),extraOut,
								secondaryOut, emailed, saved);
			} catch (IOException e) {

				AbstractApplication.log(Level.INFO, "Failed to add chart ", e);
			}
		}
		if (saved) {
			writeSpacerRow(extraOut);
		}
		if (emailed) {
			writeSpacerRow(secondaryOut);
		}
	}

	public void writeSummaryRow(int pos, String label, Color color,
			ReportRow row) {
		// Shading and class work as in writeRankRow and share the same Color.BLACK entry, so
		// whichever of the two runs first defines the rule and the other reuses it.
		boolean odd = pos++ % 2 == 0 && true;
		if (htStyles == null) {
			htStyles = new HashMap();
		}
		String style = (String) htStyles.get(Color.BLACK);
		if (style == null) {
			style = ".style-"
					+ nrStyles
					+ " { font-family:'Arial'; "
					+ "font-size:10pt; color:#"
					+ ReportRenderer.toHexRgb(Color.BLACK)
					+ "; vertical-align:middle; text-decoration:none;} "
					+ ".style-" + nrStyles + ":visited{}" + ".style-"
					+ nrStyles + ":active{}" + ".style-" + nrStyles + ":hover{}";
			htStyles.put(Color.BLACK, style);
			nrStyles++;
		}
		style = style.substring(1, style.indexOf(" "));
		// Always false here, so summary rows use the normal row class.
		boolean htmlBold = false;
		if (saved) {
			writeDomainCells(extraOut, label, color, row, odd, style, htmlBold,
					false);
		}
		if (emailed) {
			writeDomainCells(secondaryOut, label, color, row, odd, style,
					htmlBold, true);
		}
	}

	private void writeTotals(int nrLinksFromPageX, int nrRefPages, int nrAdded,
			int nrRemoved, int nrUnchanged) {
		if (saved) {
			writeTotalRow(extraOut, false, nrLinksFromPageX, nrRefPages,
					nrAdded, nrRemoved, nrUnchanged);
		}
		if (emailed) {
			writeTotalRow(secondaryOut, true, nrLinksFromPageX, nrRefPages,
					nrAdded, nrRemoved, nrUnchanged);
		}
	}

	private void writeTotalRow(PrintWriter out, @SuppressWarnings("unused")
	boolean secondary, int nrLinksFromPageX, int nrRefPages, int nrAdded,
			int nrRemoved, int nrUnchanged) {

		// The totals row uses the same column order, colspan and colours as link rows, but with
		// bold values.
		String total = Message.Arg(Application.getResources(), "total");
		out.print("<tr class=\"style-normal\" >"
				+ ReportRenderer.LINE_SEPARATOR);

		boolean compEnabled[] = rm.getTemplate().getEnabledComponents();
		int count = 0;
		for (int i = 0; i < compEnabled.length; i++) {
			if (compEnabled[i]) {
				count++;
			}
		}
		int colspan = 11 - count - 1;

		for (int i = 0; i < customOrder.length; i++) {
			if (compEnabled[customOrder[i]]) {
				String currString = "value for col " + customOrder[i];
				Color color = Color.BLACK;
				switch (customOrder[i]) {
				// The link column prints a blank row-number cell when it comes first, then the
				// "total" label spanning the spare width.
				case 0:
					currString = total;
					if (customOrder[0] == 0) {
						out.print("<td align=\"right\">");
						out.print("&nbsp;&nbsp;");
						out.print("</td>");
					}
					break;

				// Rank, traffic rank and quality ratio have no total and stay blank.
				case 1:
					currString = "";
					break;
				case 2:
					currString = "";
					break;
				case 3:
					currString = "";
					break;
				case 4:
					currString = String.valueOf(nrLinksFromPageX);
					break;
				case 5:
					// Zero counts show "-"; nonzero added, removed and unchanged counts are
					// coloured dark blue, dark red and dark green.
					currString = nrRefPages > 0 ? String.valueOf(nrRefPages)
							: "-";
					break;
				case 6:
					if (nrAdded > 0) {
						currString = String.valueOf(nrAdded);
						color = Color.BLUE.darker();
					} else {
						currString = "-";
					}
					break;
				case 7:
					if (nrRemoved > 0) {
						currString = String.valueOf(nrRemoved);
						color = Color.RED.darker();
					} else {
						currString = "-";
					}
					break;
				case 8:
					if (nrUnchanged > 0) {
						currString = String.valueOf(nrUnchanged);
						color = Color.GREEN.darker();
					} else {
						currString = "-";
					}
					break;

				}

				if (customOrder[i] == 0) {
					out.print("<td align=\"left\" colspan=\"");
					out.print(colspan);
					out.print("\" ");
					out.print("><b>");
					out.print(currString);
					out.print("</b>&nbsp;&nbsp;</td>"
							+ ReportRenderer.LINE_SEPARATOR);
				} else {
					out.print("<td");
					out.print(" align=\"right\"");
					out.print(" class=\"style-normal\">" + "<font color=#"
							+ ReportRenderer.toHexRgb(color) + "><b>"
							+ currString + "</b></font>"
							+ "&nbsp;&nbsp;</td>");
				}
			}
		}
		out.print("</tr>" + ReportRenderer.LINE_SEPARATOR);

	}

	private void writeLinkCells(PrintWriter out, LinkArray linkArray, boolean odd, String style,
			boolean bold, boolean secondary, int n) {

		// The display string is both the link target, with an http prefix ensured, and the visible
		// text, cut to 95 characters.
		String refText = linkArray.GetDisplayString();
		boolean colored = rm.getTemplate().isColor();

		if (!bold) {
			out.print("<tr class=\"style-normal\">" + ReportRenderer.LINE_SEPARATOR);
		} else {
			out.print("<tr class=\"style-hl\" >"
					+ ReportRenderer.LINE_SEPARATOR);
		}

		// Column span is derived the same way as in writeHeading, so link rows line up with the
		// label row.
		boolean[] compEnabled = rm.getTemplate().getEnabledComponents();
		int count = 0;
		for (int i = 0; i < compEnabled.length; i++) {
			if (compEnabled[i]) {
				count++;
			}
		}
		int colspan = 11 - count - 1;
		BacklinksReportModel templateDelegate = (BacklinksReportModel) rm
				.getTemplate().getTemplateDelegate();
		int[] codes = templateDelegate.getTypeCodes();
		for (int i = 0; i < customOrder.length; i++) {
			if (compEnabled[customOrder[i]]) {
				String resultName = templateDelegate.describe(codes[i]);
				String currString = "value for col " + resultName;
				Color color = Color.BLACK;
				switch (customOrder[i]) {
				case 0:
					// The row-number cell appears only when the link column comes first; a row
					// number of -1 leaves it blank.
					if (customOrder[0] == 0) {
						out.print("<td align=\"right\"");
						if (odd) {
							out.print(" bgcolor=\"#");
							out.print(ReportRenderer
									.toHexRgb(ReportRenderer
											.getAlternateRowColor()));
							out.print("\"");
						}
						out.print(">");
						if (n != -1) {
							out.print(n);
						}
						out.print("&nbsp;&nbsp;");
						out.print("</td>");
					}
					out.print("<td colspan=\"" + colspan + "\" ");
					// Shaded rows get the alternate row colour on every cell.
					if (odd) {
						out.print(" bgcolor=\"#");
						out.print(ReportRenderer
								.toHexRgb(ReportRenderer
										.getAlternateRowColor()));
						out.print("\"");
					}
					out.print(">");
					out.print("<a class=\""
							+ style + "\"" + " href=\""
							+ escapeHtml(ReportRenderer.ensureHttpPrefix(refText))
							+ "\">");
					// With colouring enabled, the link text takes the referrer's foreground
					// colour.
					if (colored) {
						out.print("<font color=\"#");
						out.print(ReportRenderer.toHexRgb(linkArray
								.GetReferrerURLInfo().GetForegroundColor()));
						out.print("\">");
					}
					out.print(escapeHtml(ReportRenderer.truncateText(refText, 95)));
					if (colored) {
						out.print("</font>");
					}
					out.print("</a>&nbsp;&nbsp;</td>"
							+ ReportRenderer.LINE_SEPARATOR);

					break;

				case 1:
					// A last rank change date is formatted only when it is greater than 0;
					// otherwise null is passed on.
					String rankChg = linkArray.GetReferrerURLInfo()
							.GetLastRankChangeDate() > 0 ? Application
							.GetDateFormatter().format(
									new JulianDay(linkArray
											.GetReferrerURLInfo()
											.GetLastRankChangeDate()).GetGregorianDate())
							: null;
					if (rankChg != null
							&& linkArray.GetReferrerURLInfo().GetRank() >= 0
							&& linkArray.GetReferrerURLInfo().GetPreviousRank() >= 0
							&& linkArray.GetReferrerURLInfo().GetRank() != linkArray
									.GetReferrerURLInfo().GetPreviousRank()) {
					}
					// A negative rank shows as empty text, followed by whatever markup
					// lastChangeDateHtml builds from the current and previous rank; the colour
					// comes from the rank, falling back to black.
					currString = (linkArray.GetReferrerURLInfo().GetRank() < 0 ? ""
							: String.valueOf(linkArray.GetReferrerURLInfo()
									.GetRank()))
							+ ReportRenderer.lastChangeDateHtml(
									linkArray.GetReferrerURLInfo().GetRank(),
									linkArray.GetReferrerURLInfo().GetPreviousRank(),
									rankChg, (ReportTemplate) rm.getTemplate(),
									secondary);
					color = Application.GetColorForPR(linkArray
							.GetReferrerURLInfo().GetRank());
					if (color == null) {
						color = Color.BLACK;
					}
					break;
				case 2:
					// A traffic rank of -1 is shown as the "n.a" label.
					if (linkArray.GetAlexaRank() != -1) {
						currString = String.valueOf(linkArray.GetAlexaRank());
					} else {
						currString = Message.Arg(
								Application.getResources(), "n.a");
					}
					break;
				case 3:
					double qualityRatio = linkArray.GetQualityRatio(Application.GetQualityRatio());
					// A negative quality ratio is shown as "-".
					currString = qualityRatio >= 0 ? qrFormat
							.format(qualityRatio) : "-";
					break;
				case 4:
					currString = String.valueOf(linkArray.GetOutboundLinks());
					break;
				case 5:
					// Referring pages are added plus unchanged links, e.g. 2 + 3 = 5; a total of 0
					// or less shows "-".
					int nr = linkArray.GetAdded() + linkArray.GetNormal();
					currString = nr > 0 ? String.valueOf(nr) : "-";
					break;
				case 6:
					if (linkArray.GetAdded() > 0) {
						currString = String.valueOf(linkArray.GetAdded());
						color = Color.BLUE.darker();
					} else {
						currString = "-";
					}
					break;
				case 7:
					if (linkArray.GetRemoved() > 0) {
						currString = String.valueOf(linkArray.GetRemoved());
						color = Color.RED.darker();
					} else {
						currString = "-";
					}
					break;
				case 8:
					String nrUnchanged = linkArray.GetNormal() > 0 ? String
							.valueOf(linkArray.GetNormal()) : "-";
					if (linkArray.GetNormal() > 0) {
						currString = String.valueOf(linkArray.GetNormal());
						color = Color.GREEN.darker();
					} else {
						currString = "-";
					}
					break;
				}
				// The link column already printed its own cells, so the shared value cell below is
				// skipped for it.
				if (customOrder[i] == 0)
					continue;
				out.print("<td");
				if (odd) {
					out.print(" bgcolor=\"#");
					out.print(ReportRenderer
							.toHexRgb(ReportRenderer
									.getAlternateRowColor()));
					out.print("\"");
				}
				out.print(" align=\"right\"");
				out.print(" class=\"" + style + "\">" + "<font color=#"
						+ ReportRenderer.toHexRgb(color) + ">" + currString
						+ "</font>" + "&nbsp;&nbsp;</td>");
			}
		}

		out.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Header labels here come from the delegate's backlink column indexes and visibility instead
	 * of customOrder; only an empty row is printed when the third argument is true.
	 */
	private void writeColumnHeaders(PrintWriter out, boolean isMix, boolean isOverview) {
		writeSpacerRow(out);
		out.println("<tr >" + ReportRenderer.LINE_SEPARATOR);
		if (!isOverview) {

			BacklinksReportModel templateDelegate = (BacklinksReportModel) rm
					.getTemplate().getTemplateDelegate();
			int[] cols = templateDelegate.getBacklinkColumnIndexes();

			// Every visible column counts, including the first, so 4 visible columns leave the
			// first label cell 11 - 4 = 7 columns wide.
			int colVisible = 0;
			for (int k = 0; k < cols.length; k++) {
				if (templateDelegate.isColumnVisible(cols[k])) {
					colVisible++;
				}
			}
			out.println("<td align=\"left\" colspan=\"" + (11 - colVisible)
					+ "\" class=\"style-7\" >");
			out.println(templateDelegate.getGroupLabel(0));
			out.println("</td>");
			out.println(ReportRenderer.LINE_SEPARATOR);

			// Labels are looked up by position, so each visible column i gets getGroupLabel(i).
			for (int i = 1; i < cols.length; i++) {

				if (templateDelegate.isColumnVisible(cols[i])) {
					out.println("<td ");
					out.println("align=\"right\" class=\"style-7\">");
					out.println(templateDelegate.getGroupLabel(i));
					out.println("&nbsp;&nbsp;");
					out.println("</td>");
					out.println(ReportRenderer.LINE_SEPARATOR);
				}
			}
		}

		out.println("</tr>");
	}

	/**
	 * Prints one summary row whose cells follow the delegate's backlink column indexes, filled
	 * from the ReportRow by column code.
	 */
	private void writeDomainCells(PrintWriter out, String label, Color color,
			ReportRow row, boolean odd, String style, boolean bold, boolean secondary) {

		BacklinksReportModel templateDelegate = (BacklinksReportModel) rm
				.getTemplate().getTemplateDelegate();
		int[] cols = templateDelegate.getBacklinkColumnIndexes();

		if (!bold) {
			out.print("<tr class=\"style-normal\">"
					+ ReportRenderer.LINE_SEPARATOR);
		} else {
			out.print("<tr class=\"style-hl\" >"
					+ ReportRenderer.LINE_SEPARATOR);
		}

		int colVisible = 0;
		for (int k = 0; k < cols.length; k++) {
			if (templateDelegate.isColumnVisible(cols[k])) {
				colVisible++;
			}
		}
		// The first cell spans 11 minus the visible columns minus one, e.g. 5 visible gives 5.
		out.print("<td align=\"left\" colspan=\"" + (11 - colVisible - 1)
				+ "\"");

		if (odd) {
			out.print(" bgcolor=\"#");
			out.print(ReportRenderer.toHexRgb(ReportRenderer
					.getAlternateRowColor()));
			out.print("\"");
		}

		out.print(">");
		out.print("<a class=\"");
		out.print(style);
		out.print("\" href=\"http://");
		out.print(escapeHtml(label));
		out.print("\"><font color=#" + ReportRenderer.toHexRgb(color) + ">");
		out.print(ReportRenderer.encodeAndBreakLines(label));
		out.print("</font></a>&nbsp;&nbsp;</td>");
		out.print(ReportRenderer.LINE_SEPARATOR);

		for (int i = 1; i < cols.length; i++) {

			if (templateDelegate.isColumnVisible(cols[i])) {
				String currString = "";
				Color currColor = Color.BLACK;

				switch (cols[i]) {
				// Code 1 shows the row label in the caller's colour, or black when that is null,
				// and its cell spans two columns.
				case 1:
					currString = row.getLabel();
					currColor = color;
					if (currColor == null) {
						currColor = Color.BLACK;
					}
					break;
				case 2:
					currString = String.valueOf(row.getCount());
					break;
				case 3:
					currString = String.valueOf(row.getAdded());
					break;
				case 4:
					currString = String.valueOf(row.getRemoved());
					currColor = Color.BLUE.darker();
					break;
				case 5:
					currString = String.valueOf(row.getNormal());
					currColor = Color.RED.darker();
					break;
				case 6:
					currString = String.valueOf(row.getRank());
					currColor = Color.GREEN.darker();
					break;
				}

				out.print("<td nowrap");
				if (cols[i] == 1) {
					out.print(" colspan=2 ");
				}
				if (odd) {
					out.print(" bgcolor=\"#");
					out.print(ReportRenderer
							.toHexRgb(ReportRenderer
									.getAlternateRowColor()));
					out.print("\"");
				}
				// The first value column is centred and the rest are right-aligned.
				if (i == 1) {
					out.print(" align=\"center\"");
				} else {
					out.print(" align=\"right\"");
				}
				out.print(" class=\"" + style + "\">" + "<font color=#"
						+ ReportRenderer.toHexRgb(currColor) + ">" + currString
						+ "</font>" + "&nbsp;&nbsp;</td>");
			}
		}

		out.print("</tr>" + ReportRenderer.LINE_SEPARATOR);

	}

	public void AddNoDataMessage() {

		// The second date appears only when the template shows a comparison; otherwise the
		// no-update text is used.
		String date2 = rm.getTemplate().isShowComparison() ? comparisonDate2
				: Message.Arg(Application.getResources(), "cr.noupdate");
		int colIdx = rm.getTemplate().getFilter(5);
		String topOfResults = rm.getTemplate().getComponentLabel(
				5, colIdx);

		// The seven arguments fill the "report.referrers.nodata" message in this order: both
		// dates, both filter labels, the rank mode text, the rank value and the top-of-results
		// label.
		String messg = ReportRenderer.wrapMessageParagraph(
						(ReportTemplate) rm.getTemplate(),
						"report.referrers.nodata", new String[] {
								comparisonDate1,
								date2,
								comboFilterTxt3,
								comboFilter,
								comparisonFilterLabel == null ? "" : Message.Arg(
										Application.getResources(),
										comparisonFilterLabel),
								filterText3, topOfResults });
		// The message takes a single full-width row with a top border in each active file.
		if (saved) {
			extraOut.print("<tr>");
			extraOut.print("<td  class=\"style-topborder\" colspan=\"11\" align=\"left\">"+messg);
			extraOut.print("</td>");
			extraOut.println("</tr>");
		}
		if (emailed) {
			secondaryOut.print("<tr>");
			secondaryOut.print("<td  class=\"style-topborder\" colspan=\"11\" align=\"left\">"
					+ messg + "</td>");

			secondaryOut.println("</tr>");
		}
	}

	private void writeStyles(PrintWriter out) {
		// The whole rule set is built in one buffer and printed in one call: fixed rules first,
		// then generated ones.
		StringBuffer write = new StringBuffer();
		for (int i = 0; i < styles.length; i++) {
			write.append(styles[i] + ReportRenderer.LINE_SEPARATOR);
		}
		for (Iterator iterator = htStyles.values().iterator(); iterator
				.hasNext();) {
			String style = (String) iterator.next();
			write.append(style + ReportRenderer.LINE_SEPARATOR);
		}
		out.print(write);
	}

	public void AddFooter() {
		if (saved) {
			writeFooter(extraOut, false);
		}
		if (emailed) {
			writeFooter(secondaryOut, true);
		}
	}

	private void writeFooter(PrintWriter out, boolean secondary) {
		// Closes the grid table and the layout cell and row opened by writeHeader, before the
		// optional legend and the outer table.
		out.print("</table></td></tr>");
		if (rm.getTemplate().isShowLegend()) {
			if (secondary) {
				out.print(ReportRenderer.buildLegend(true,
					(ReportTemplate) rm.getTemplate()));
			} else {
				out.print(ReportRenderer.buildLegend(false,
					(ReportTemplate) rm.getTemplate()));
			}
		}
		out.print("</table>");

		// Every referrer written by writeHeading is listed in the navigation select before the
		// footer and the closing body and html tags.
		if (anchors != null)
			out.print(ReportRenderer
					.navigationSelectHtml(anchors));
		out.print(ReportRenderer.footerHtmlFor(rm.getTemplate())
				+ ReportRenderer.LINE_SEPARATOR + "</body>"
				+ ReportRenderer.LINE_SEPARATOR + "</html>"
				+ ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Escapes the five HTML-special characters for text and attribute values, e.g. a&b"c becomes
	 * a&amp;b&quot;c. A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public void Close() {
		// Closing flushes the buffered writers, so content can remain unwritten until this runs;
		// only files that were opened are closed.
		if (saved) {
			extraOut.close();
		}
		if (emailed) {
			secondaryOut.close();
		}
	}

}
