/*
 * Renders the link text overview as HTML and writes the same markup to up to two UTF-8 streams.
 * The main output file is opened when the template saves, zips, uploads as zip, uses FTP or opens
 * the result. A temporary copy for e-mail is opened when e-mailing without zipping. Each public
 * method writes to every enabled stream and passes true for the e-mail copy, so renderer helpers
 * can build the sent variant. The markup only nests correctly when calls come in the order
 * AddHeader, writeDomainHeaders, writeLinkRow per link or AddNoDataMessage, writeBodyEnd,
 * AddFooter, Close, because the header leaves tables open that the footer closes.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class HtmlReportWriter implements LinkReportWriter
{
	/**
	 * Either writer may stay null; every use of one is guarded by the matching enabled flag, so
	 * the flags and writers must change together.
	 */
	private PrintWriter mainWriter, fileWriter;
	private boolean mainOutputEnabled;
	private boolean fileOutputEnabled;	
	private OverviewReport report;
	/**
	 * Formatted update date, or the "cr.noupdate" text when the template value is -1; it is shown
	 * in the header and passed first to the no-data message.
	 */
	private String updateDate;
	/**
	 * Label of the template's current selection for the component index read in the constructor;
	 * it is used only as the third argument of the no-data message.
	 */
	private String periodText;
	/**
	 * Fixed CSS rules that writeStyles emits in order into the page head; later markup refers to
	 * them by class, such as style-7 and style-8 for the header row and style-normal for link
	 * rows.
	 */
	private final String[] styleSheets = new String[] {
			".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }",
			".style-1 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:center; }",
			".style-2 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
			".style-3 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-4 { font-family:'Arial'; font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ",
			".style-5 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:right; } ",
			".style-6 { font-style: italic; font-weight: bold;}",
			".style-7 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} "
			+".style-8 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} .style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; font-weight:bold; color:black; line-height=12pt;} ",
			".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;color:black; line-height=12pt; text-decoration:none;} ",
			".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
			".style-hl { font-family:'Arial'; font-size:10pt;font-style: italic; font-weight: bold;}",
			".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;}",
			".style-change { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
			".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ",
			".style-bottomborder {border-bottom: 1px solid #666666;} ",
			".style-topborder {border-top: 1px solid #666666;} ",
			".style-headerfooterlink {text-decoration:none;}",
	        ".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} ",
	".style-general { font-family:'Arial'; color:black;font-size:10pt; border-bottom:0px; border-top:0px; vertical-align:middle; text-decoration:none; padding-top:0px; padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}"
			};
	
	/**
	 * Additional CSS rules appended after the fixed ones; only the map's values are written, in
	 * the map's iteration order.
	 */
	private HashMap extraStyles = new HashMap();

	/**
	 * Opens the enabled streams and precomputes the date and period texts; it throws IOException
	 * if either file cannot be opened.
	 */
	public HtmlReportWriter(OverviewReport report) throws IOException
	{
		this.report = report;
		mainOutputEnabled =
			report.getTemplate().isSave()
				|| report.getTemplate().isZip()
				|| report.getTemplate().isUploadAsZip()
				|| report.getTemplate().isUseFtp()
				|| report.getTemplate().isOpen();

		// An e-mail copy is written only when e-mailing without zipping; with zip on,
		// mainOutputEnabled is already true, so only the main output is produced.
		fileOutputEnabled =
				report.getTemplate().isEmail() && !report.getTemplate().isZip();
		if (mainOutputEnabled)
		{
			mainWriter =
				new PrintWriter(
					new BufferedWriter(
						new OutputStreamWriter(
							new FileOutputStream(report.getOutputFile()), "utf-8")));
		}
		if (fileOutputEnabled)
		{
			try
			{
			String tempPath = report.getTemplate().getTempHtmlPath();
			File f = new File(tempPath);
			File dirs = f.getParentFile();
			// Missing parent directories are created so the temporary file can be opened at its
			// configured path.
			if (!dirs.exists())
			{
				dirs.mkdirs();
			}
			fileWriter = new PrintWriter(new BufferedWriter( new OutputStreamWriter(new FileOutputStream(report.getTemplate().getTempHtmlPath()), "utf-8")));
			}
			catch (IOException e)
			{
				// If the temporary file cannot be opened, the already opened main stream is closed
				// before rethrowing, so no open file handle is left behind.
				if (mainWriter != null)
				{
					mainWriter.close();
				}
				throw e;
			}
		}
		
		// The template value is treated as a Julian day number; -1 yields the localized
		// "cr.noupdate" text instead of a formatted date.
		int stamp = report.getTemplate().getChartType();
		updateDate = stamp == -1 ? Message.Arg(Application.getResourceBundle(),"cr.noupdate") : Application.GetDateFormatter().formatDate(
                new JulianDay(stamp).GetGregorianDate());
		int periodIndex = report.getTemplate().getFilter(9) ;
		periodText = report.getTemplate().getComponentLabel(9, periodIndex);
	}

	/**
	 * Appends a back-to-top link spanning every column, then a spacer row. The span is one column
	 * per domain plus the index and text columns, so 3 domains give a colSpan of 5.
	 */
	public void writeBodyEnd()
	{	int colSpan = report.getDomains().size() + 2;
		if (mainOutputEnabled)
		{
			mainWriter.append(ReportRenderer.gotoTopLinkWithSpan((ReportTemplate)report.getTemplate(), false, colSpan));
			writeSpacer(mainWriter);
		}

		if (fileOutputEnabled)
		{
			fileWriter.append(ReportRenderer.gotoTopLinkWithSpan((ReportTemplate)report.getTemplate(), true, colSpan));
			writeSpacer(fileWriter);
		}
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#AddHeader()
	 */
	public void AddHeader()
	{
		if (mainOutputEnabled)
		{
			writeHeader(mainWriter, false);
		}
		if (fileOutputEnabled)
		{
			writeHeader(fileWriter, true);
		}
	}

	/**
	 * Writes the document head with the inline CSS and the title block, then opens an outer table,
	 * a row, a cell and an inner zero-spacing table into which all later rows go; writeFooter
	 * closes these.
	 */
	private void writeHeader(PrintWriter writer, boolean isHTMLSent)
	{
		String topLink = ReportRenderer.gotoTopLink(report.getTemplate(), isHTMLSent);
		writer.println(
			"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>"+ report.getTemplate().getTitle() + "</title>");

		writer.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.LINE_SEPARATOR + "<!--");

		writeStyles(writer);
		// A template without a name is labelled with the localized "new.template" text instead.
		String name = report.getTemplate().getName();
		if (name == null)
		{
			name = Message.Arg(AbstractApplication.getResourceBundle(),"new.template");
		}
		writer.print(
			"-->"
				+ ReportRenderer.LINE_SEPARATOR
				+ "</STYLE>"
				+ ReportRenderer.LINE_SEPARATOR
				+ "</head><body>"
				+ topLink
				+ "<p>"
				+ ReportRenderer.LINE_SEPARATOR
				+ "<table width=\"100%\">"
				+ "<tr>"
				+ ReportRenderer.LINE_SEPARATOR);
		writer.print(
			"<td width=\"100%\" "
				+ " colspan=\"3\" class=\"style-0\">"
				+ report.getTemplate().getTitle()
				+ "</td>"
				+ "</tr>"
				+ ReportRenderer.LINE_SEPARATOR);
		writer.print(
			"<td width=\"100%\" "
				+ " colspan=\"3\" class=\"style-1\">"
				+ name
				+ "</td>"
				+ "</tr>"
				+ ReportRenderer.LINE_SEPARATOR);
		writer.print(
			"<td width=\"100%\" "
				+ " colspan=\"3\" class=\"style-1\">"
				+ updateDate
                + ReportRenderer.comparisonDateSuffix(report.getTemplate())
				+ "</td>"
				+ "</tr>"
				+ "</table>"
				+ "<table width=\"100%\">"
				+ ReportRenderer.LINE_SEPARATOR
				+ "<tr"
				+ " width=\"100%\">");

		//		 presentation table

		//		 table cell

		writer.print(
			"<td width=\"100%\" "
				+ "valign=\"top\">"
				+ "<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">"
				+ ReportRenderer.LINE_SEPARATOR);
		// A spacer row starts the inner table before the domain header row.
		writeSpacer(writer);
	}

	

	/**
	 * Writes a html spacer (a table row with a height of 10px) in the report
	 */
	private void writeSpacer(PrintWriter writer)
	{
		writer.print("<tr height=10>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td></td></tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Writes the CSS used for formatting the report
	 */
	private void writeStyles(PrintWriter writer)
	{
		// All rules are collected in one buffer, one rule per line, and printed at once.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < styleSheets.length; i++)
		{
			sb.append(styleSheets[i] + ReportRenderer.LINE_SEPARATOR);
		}

		for (Iterator iter = extraStyles.values().iterator(); iter.hasNext();)
		{
			sb.append((String) iter.next() + ReportRenderer.LINE_SEPARATOR);
		}

		writer.print(sb);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#AddFooter()
	 */
	public void AddFooter()
	{
		if (mainOutputEnabled)
		{
			writeFooter(mainWriter, false);
		}
		if (fileOutputEnabled)
		{
			writeFooter(fileWriter, true);
		}
	}

	/**
	 * Writes the footer content in the report
	 */
	private void writeFooter(PrintWriter writer, boolean isForSend)
	{
		// Closes the inner table and the cell and row opened at the end of writeHeader; the
		// optional legend then goes into the outer table, which is closed right after.
		writer.print("</table></td></tr>");
		if (report.getTemplate().isShowLegend())
		{
			// The e-mail copy gets the sent variant of the legend, and the main output gets the
			// other variant.
			if (isForSend)
			{
				writer.print(ReportRenderer.buildLegend(true, (ReportTemplate)report.getTemplate()));
			}
			else
			{
				writer.print(ReportRenderer.buildLegend(false, (ReportTemplate)report.getTemplate()));
			}
		}
		writer.print("</table>");
		writer.print(ReportRenderer.footerHtmlFor(report.getTemplate())
				+ ReportRenderer.LINE_SEPARATOR + "</body>"
				+ ReportRenderer.LINE_SEPARATOR + "</html>"
				+ ReportRenderer.LINE_SEPARATOR);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#Close()
	 */
	public void Close()
	{
		// Only streams opened by the constructor are closed; buffered output reaches the files
		// only through this call, because closing flushes it.
		if (mainOutputEnabled)
		{
			mainWriter.close();
		}
		if (fileOutputEnabled)
		{
			fileWriter.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#writeDomainHeaders(boolean, java.util.Vector)
	 */
	public void writeDomainHeaders(boolean drawForSend, Vector domainRows)
	{
		if (mainOutputEnabled)
		{
			writeDomainHeaderRow(mainWriter, domainRows, false, drawForSend);
		}
		if (fileOutputEnabled)
		{
			writeDomainHeaderRow(fileWriter, domainRows, true, drawForSend);
		}
	}

	private void writeDomainHeaderRow(PrintWriter writer, Vector rows, boolean isHTMLSent, boolean drawForSend)
	{
		// With drawForSend set, no header row is written to either stream.
		if(drawForSend)
			return;
		
		writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td class=\"style-7\">" + Message.Arg(Application.getResourceBundle(), "ltoverview.index") +
		"</td>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td class=\"style-7\">" + Message.Arg(Application.getResourceBundle(), "ltoverview.text") +
		"</td>" + ReportRenderer.LINE_SEPARATOR);

		//		 Domains header display
		for (int i = 0; i < rows.size(); i++)
		{
			TargetDomain domain = (TargetDomain)rows.get(i);
			writer.print(
				"<td nowrap align=center class=\"style-8\">");
			writer.print("&nbsp;&nbsp;");
			// Domain names are shortened by truncateText with a limit of 40, and each name is
			// preceded by two non-breaking spaces.
			writer.print(ReportRenderer.truncateText(domain.GetDomain(), 40));
			writer.print("</td>" + ReportRenderer.LINE_SEPARATOR);
		}
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#writeLinkRow(int, java.lang.String, java.util.Vector, java.awt.Color)
	 */
	public void writeLinkRow(int index, String linkText, Vector row, Color linkColor)
	{
		if (mainOutputEnabled) 
		{
			writeLinkRowTo(mainWriter, index, linkText, row, false, linkColor);
		}
		if (fileOutputEnabled)
		{
			writeLinkRowTo(fileWriter, index, linkText, row, true, linkColor);
		}
	}
	
	private void writeLinkRowTo(PrintWriter writer, int index, String linkText, Vector row, boolean isHTMLSent, Color linkColor)
	{
		// Shading is decided on the zero-based index, and then the index is increased so the
		// printed numbers start at 1: index 0 is shaded and shows 1, and index 1 is plain and
		// shows 2.
		boolean zebra = ((index++) % 2) == 0;

		writeRowCells(writer, zebra, "style-general", index, linkText, row, isHTMLSent, linkColor);
	}

	private void writeRowCells(PrintWriter writer, boolean addBackground, String styleName, int index, String linkText, Vector row, boolean isHTMLSent, Color linkColor )
	{
		// The whole row takes its text colour from linkColor as a hex value; on shaded rows every
		// cell repeats the alternate background colour.
		writer.print("<tr class=\"style-normal\" style=\"color:#"+WebUtils.GetHexStringFromColor(linkColor)+"\">" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td align=right");
		if (addBackground)
		{
			writer.print(" bgcolor=\"#");
			writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
			writer.print("\"");
		}
		writer.print(">");
		writer.print(index + "&nbsp;</td>");

		writer.print("<td align=left");
		if (addBackground)
		{
			writer.print(" bgcolor=\"#");
			writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
			writer.print("\"");
		}
		writer.print(">");
		// Link text is passed to truncateLabel first, then the truncated text is HTML-encoded.
		writer.print(
			WebUtils.HtmlEncodeSpecialCharacters(
				ReportRenderer.truncateLabel(linkText)));
		writer.print("</td>");

		for (int i = 0; i < row.size(); i++)
		{
			LinkCell cell = (LinkCell)row.get(i);
			writer.print("<td align=\"center\"");
			if (addBackground)
			{
				writer.print(" bgcolor=\"#");
				writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
				writer.print("\"");
			}
			writer.print(">");
			// A hit count of -1 leaves the number out, so the cell stays empty unless the
			// comparison indicator adds content.
			if (cell.getHits() > -1)
			{
				writer.print(cell.getHits());
			}
            // The change indicator is built from the cell's hits and total and the sent flag, only
            // when the template enables comparison flags.
            if (report.getTemplate().isShowComparisonFlag()) {
                writer.print(ReportRenderer.changeIndicatorHtml(cell.getHits(),
                        cell.getTotal(), (ReportTemplate) report.getTemplate(),
                        isHTMLSent));
            }
			writer.print("</td>");
		}
		writer.print("</tr>");
	}

	/* (non-Javadoc)
	 * @see com.evdevel.linkmanager.reports.linktextoverview.LinkReportWriter#AddNoDataMessage()
	 */
	public void AddNoDataMessage()
	{
		// The previous day value is formatted like the update date, with -1 giving the
		// "cr.noupdate" text. The three values fill the "report.linktextoverview.nodata" message
		// in the order update date, previous date, period.
		int date = report.getTemplate().getPrevDayValue();
        String prevDate = date == -1 ? Message.Arg(Application.getResourceBundle(),"cr.noupdate") : Application.GetDateFormatter().formatDate(new JulianDay(date).GetGregorianDate());
		String message = ReportRenderer.wrapMessageParagraph((ReportTemplate)report.getTemplate(), "report.linktextoverview.nodata", new String[] { updateDate, prevDate, periodText});
		if (mainOutputEnabled)
		{
			// The message is written as a single left-aligned cell row to each enabled stream.
			mainWriter.print("<tr>");
			mainWriter.print("<td align=left>" + message + "</td>");
			mainWriter.println("</tr>");
		}
		if (fileOutputEnabled)
		{
			fileWriter.print("<tr>");
			fileWriter.print("<td align=left>" + message + "</td>");
			fileWriter.println("</tr>");
		}
	}
}
