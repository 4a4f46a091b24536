/*
 * Writes an HTML backlinks report to as many as two files at once. The main file is opened when
 * any of the template's save, email, print, preview or publish flags is set. The referrer-rank
 * file is opened when that report is enabled and email is not. Most public methods write the same
 * markup to every open writer, so one call sequence builds both documents. AddHeader opens nested
 * tables and the navigation placeholder, section and row methods fill them, and AddFooter closes
 * them and adds a script that builds a domain drop-down from the names collected along the way.
 * Close must follow.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReferrerRankReport;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class HtmlReportWriter implements IReportWriter, OverviewWriter
{
	/**
	 * Supplies the template, the output path and the sorted referrer domains that every section
	 * and row reads.
	 */
	private BacklinksOverviewReport					session;

	/**
	 * These two flags guard every write; a writer is only created, and only used, when its flag is
	 * true.
	 */
	private boolean									hasMainOutput;
	private boolean									hasSecondaryOutput;
	private PrintWriter								mainWriter;
	private PrintWriter								secondaryWriter;
	/**
	 * Sum of the template delegate's addEntry results, one per node returned by findAll.
	 */
	private int rowCount;

	private String									firstUpdateText;
	private String									lastUpdateText;
	private String									startDateText;
	private String									endDateText;
	/**
	 * Stays null when the rank filter is "all URLs"; AddNoDataMessage then substitutes an empty
	 * string for the label.
	 */
	private String									rankFilterLabel;
	private String									rankFilterValue;

	/**
	 * Domain names in first-seen order; the footer script turns them into the navigation options
	 * in this same order.
	 */
	private Vector									domainNames	= new Vector();

	public HtmlReportWriter(BacklinksOverviewReport session) throws IOException
	{
		this.session = session;

		// Any one output action needs the main file.
		hasMainOutput = (session.getTemplate().isSaveEnabled() || session.getTemplate().isEmailEnabled() || session.getTemplate().isPrintEnabled() || session.getTemplate().isPreviewEnabled() || session.getTemplate().isPublishEnabled());
		// The referrer-rank file is suppressed whenever email is enabled, even if the rank report
		// itself is on.
		hasSecondaryOutput = (session.getTemplate().isReferrerRankReportEnabled() && !session.getTemplate().isEmailEnabled());

		if (hasMainOutput)
			mainWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(session.getOutputPath()), "utf-8")));

		if (hasSecondaryOutput) {
			String path = session.getTemplate().getReferrerRankReportPath();
			// getParentFile returns null for a bare file name, so the directory is only created
			// when the path has a parent that does not exist yet.
			File dir = new File(path).getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			// If the second file cannot be opened, the already open main writer is closed before
			// rethrowing. The constructor fails, so no Close call could reach it afterwards.
			try {
				secondaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(session.getTemplate().getReferrerRankReportPath()), "utf-8")));
			} catch (IOException e) {
				if (mainWriter != null)
					mainWriter.close();
				throw e;
			}
		}

		// calculate row count
		rowCount = 0;
		for (Object node : session.getTemplate().getTemplateDelegate().findAll(0, null, 0))
			rowCount += session.getTemplate().getTemplateDelegate().addEntry(0, node, 1);

		// determine first update date
		int firstUpdate = session.getTemplate().getFirstUpdateDay();
		// A value of -1 means no update was recorded. Otherwise the value is a Julian day number,
		// converted to a Gregorian date and then formatted.
		firstUpdateText = firstUpdate == -1 ? Message.Arg(Application.getResourceBundle(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(
				firstUpdate).GetGregorianDate());

		// determine last update date
		int lastUpdate = session.getTemplate().getLastUpdateDay();
		lastUpdateText = lastUpdate == -1 ? Message.Arg(Application.getResourceBundle(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(
				lastUpdate).GetGregorianDate());

		// Filter slot 2 supplies the start-date label and slot 0 the end-date label.
		int filterId = session.getTemplate().getFilter(2);
		startDateText = session.getTemplate().getComponentLabel(2, filterId);

		filterId = session.getTemplate().getFilter(0);
		endDateText = session.getTemplate().getComponentLabel(0, filterId);

		// The rank filter index packs mode and value together. -100 means all URLs; 100 and above
		// is an exact rank, so 103 gives "3"; 0 to 99 is "above" that rank; any other negative is
		// "beyond" its absolute value, so -4 gives "4". -100 is tested first so it never reaches
		// the negative branch.
		int rank = ((ReportTemplate) session.getTemplate()).getRankFilterIndex();
		if (rank == -100)
			rankFilterValue = Message.Arg(Application.getResourceBundle(), "filter.allurls");
		else if (rank >= 100) {
			rankFilterValue = String.valueOf(rank - 100);
			rankFilterLabel = "filter.rank.exact";
		}
		else if (rank >= 0) {
			rankFilterValue = String.valueOf(rank);
			rankFilterLabel = "filter.rank.above";
		}
		else if (rank < 0) {
			rankFilterValue = String.valueOf(-rank);
			rankFilterLabel = "filter.rank.beyond";
		}
	}

	public void AddHeader()
	{
		if (hasMainOutput)
			writeHead(mainWriter, false);
		if (hasSecondaryOutput)
			writeHead(secondaryWriter, true);
	}

	/**
	 * Emits the document head, the stylesheet and the title block, then opens the outer layout
	 * table and the inner table that all later rows go into. The footer closes both.
	 */
	private void writeHead(PrintWriter out, boolean isReferrerRank) {
		String title = ReportRenderer.buildHeader(session.getTemplate(), isReferrerRank);
		out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>" + session.getTemplate().getTitle() + "</title>");
		out.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.EOL + "<!--");

		String templateName = session.getTemplate().getTemplateName();
		// A template without a name is shown with the localized "new template" text.
		if (templateName == null)
			templateName = Message.Arg(AbstractApplication.getResourceBundle(), "new.template");

		writeStyles(out);

		// Header rows use colspan 11, the fixed column width of the whole layout.
		out.print("-->" + ReportRenderer.EOL + "</STYLE>" + ReportRenderer.EOL + "</head><body>" + title + "<p>" + ReportRenderer.EOL + "<table width=\"100%\">"
				+ "<tr>" + ReportRenderer.EOL + "<td width=\"100%\" " + " colspan=\"11\" class=\"style-0\">" + session.getTemplate().getTitle() + "</td></tr>"
				+ ReportRenderer.EOL + "<td width=\"100%\" " + " colspan=\"11\" class=\"style-1\">" + templateName + "</td></tr>" + ReportRenderer.EOL
				+ "<td width=\"100%\" " + " colspan=\"11\" class=\"style-1\">" + firstUpdateText + ReportRenderer.buildUpdateInfo(session.getTemplate()) + "</td></tr></table>"
				+ "<table width=\"100%\">" + ReportRenderer.EOL + "<tr width=\"100%\">");

		// The side-panel cell is written empty; it only reserves the column so the main cell lines
		// up.
		if (session.getTemplate().hasSidePanel()) {
			out.print("<td nowrap valign=\"top\">");
			out.print("</td><td>&nbsp;</td>");
		}

		out.print("<td width=\"100%\" valign=\"top\"><table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">" + ReportRenderer.EOL);
		writeSpacerRow(out);

		// domain navigation
		out.print("<tr height=10>" + ReportRenderer.EOL);
		// The id navspan must match the id the footer script writes the drop-down into.
		out.print("<td><span id='navspan'></span></td></tr>" + ReportRenderer.EOL);
		writeSpacerRow(out);

	}

	private void writeSpacerRow(PrintWriter out) {
		out.print("<tr height=10>" + ReportRenderer.EOL);
		out.print("<td></td></tr>" + ReportRenderer.EOL);
	}

	/**
	 * Main output receives false and the referrer-rank output receives true for the column-title
	 * flag.
	 */
	public void addReferrerTable(boolean noData) {
		if (hasMainOutput)
			writeSpacerRow(mainWriter);
		if (hasSecondaryOutput)
			writeSpacerRow(secondaryWriter);

		if (hasMainOutput)
			writeColumnTitles(mainWriter, false, noData);
		if (hasSecondaryOutput)
			writeColumnTitles(secondaryWriter, true, noData);
	}

	/**
	 * Wraps the text in a single-cell nested table spanning all 11 columns. The text is printed as
	 * given, so callers must pass markup that is already escaped.
	 */
	private void writeTextRow(PrintWriter out, String text)
	{
		out.print("<tr>" + ReportRenderer.EOL);
		out.print("<td colspan=\"11\">" +

		"<table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"style-table\"><tr>");
		out.print("<td align=\"left\" class=\"style-2\" color=\"\"nowrap>");
		out.print(text);
		out.print("</td>" + ReportRenderer.EOL);
		out.print("</tr></table></td>");
		out.print("</tr>" + ReportRenderer.EOL);
	}

	/**
	 * Closes the current inner table, writes the comparison in a table of its own, then reopens a
	 * zero-spacing table so the rows that follow still have an open table.
	 */
	private void writeSectionBreak(PrintWriter out, String comparisonText, int span)
	{
		out.print("</table>" + ReportRenderer.EOL);

		out.print("<table width=100%>" + ReportRenderer.EOL);
		out.print("<tr width=100% align=\"left\">" + ReportRenderer.EOL);
		out.print("<td width=50% colspan=" + span + " align=\"left\">" + ReportRenderer.EOL);
		out.print(comparisonText);
		out.print("</td></tr>" + ReportRenderer.EOL);
		out.print("</table>" + ReportRenderer.EOL);

		out.print("<table width=100% cellspacing=0 cellpadding=0>" + ReportRenderer.EOL);
	}

	/**
	 * Lays the two domain lists side by side with an operation label in the middle. The row count
	 * is the longer list, and the shorter side gets empty cells: 3 primary and 1 secondary domains
	 * give 3 rows, with rows two and three empty on the right.
	 */
	public void addDomainComparison(ArrayList pDom, ArrayList lDom, boolean noData) throws Exception
	{
		if (hasMainOutput)
		    writeSpacerRow(mainWriter);
		if (hasSecondaryOutput)
		    writeSpacerRow(secondaryWriter);
					
		int c1Size = (pDom == null ? 0 : pDom.size());
		int c2Size = (lDom == null ? 0 : lDom.size());
		int count = c1Size >= c2Size ? c1Size : c2Size;

		StringBuffer buf = new StringBuffer("<table width=50% align=left cellspacing=0 cellpadding=0>");
		buf.append("<tr width=100%>");
		buf.append("<td width=45% align=center class=\"style-7\">");
		buf.append(Message.Arg(Application.getResourceBundle(), "primary.domain"));
		buf.append("</td>");

		buf.append("<td width=10% align=center class=\"style-7\">");
		buf.append(Message.Arg(Application.getResourceBundle(), "ops"));
		buf.append("</td>");

		buf.append("<td width=45% align=center class=\"style-7\">");
		buf.append(Message.Arg(Application.getResourceBundle(), "secondary.domain"));
		buf.append("</td></tr>");

		for (int i = 0; i < count; i++) {
			buf.append("<tr width=100%>");
			TargetDomain td1 = i < c1Size ? (TargetDomain) pDom.get(i) : null;
			TargetDomain td2 = i < c2Size ? (TargetDomain) lDom.get(i) : null;

			buf.append("<td width=45% align=center>");
			appendDomainLink(buf, td1);
			buf.append("</td>");

			buf.append("<td width=10% align=center>");
			// The operation name appears in the first row only. Code 2 is intersection and code 3
			// is difference; any other code leaves the cell blank.
			if (i == 0) {
				switch (((ReportTemplate) session.getTemplate()).getOperation()) {
				case 2:
					buf.append(Message.Arg(Application.getResourceBundle(), "intersection"));
					break;
				case 3:
					buf.append(Message.Arg(Application.getResourceBundle(), "difference"));
					break;
				}
			}
			buf.append("</td>");

			buf.append("<td width=45% align=center>");
			appendDomainLink(buf, td2);
			buf.append("</td>");
			buf.append("</tr>");
		}
		buf.append("</table>");

		boolean[] cc = session.getTemplate().getSelectedColumns();
		int selectedColumnsCount = 0;
		for (int i = 0; i < cc.length; i++)
			if (cc[i])
				selectedColumnsCount++;

		// The span is 11 minus the selected columns minus one, so 4 selected columns give a span
		// of 6.
		int span = 11 - selectedColumnsCount - 1;
		if (hasMainOutput)
			writeSectionBreak(mainWriter, buf.toString(), span);
		if (hasSecondaryOutput)
			writeSectionBreak(secondaryWriter, buf.toString(), span);
	}

	/**
	 * Records each domain once for navigation, then writes an anchor whose name and id are the
	 * escaped domain so the footer's scroll script can find it.
	 */
	private void appendDomainLink(StringBuffer buf, TargetDomain td) {
		if (td == null)
			return;
		if (!domainNames.contains(td.GetDomain()))
			domainNames.add(td.GetDomain());
		URL url = null;
		// When the URL cannot be built, url stays null and String.valueOf makes the href the text
		// "null".
		try {
			url = new URL("http://" + td.GetDomain());
		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.INFO, "AddTargetDomain failed to parse url http://" + td.GetDomain());
		}

		String domain = escapeHtml(td.GetDomain());
		buf.append("<a class=\"style-2\" name=\"" + domain + "\" id=\"" + domain + "\" href=\"" + escapeHtml(String.valueOf(url)) + "\" target=\"_blank\"><font color=#"
				+ ReportRenderer.toHex(td.GetColor()) + ">" + domain + "</font></a>");
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null
	 * input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes text for a single-quoted JavaScript string. Backslashes go first so the backslashes
	 * added for quotes and line breaks are not doubled again; "O'Neil" becomes "O\'Neil".
	 */
	private static String escapeScript(String text) {
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * The span is the type-code count plus the referrer count plus one, raised to at least 11. For
	 * example, 3 codes and 2 referrers give 6, which becomes 11.
	 */
	public void endSection()
	{
		ReferrerRankReport rd = (ReferrerRankReport) session.getTemplate().getTemplateDelegate();
		Set domains = session.getSortedReferrers();
		int span = rd.getTypeCodes().length + domains.size() + 1;
		

		if (span < 11)
			span = 11;

		if (hasMainOutput) {
			mainWriter.print(ReportRenderer.buildSectionEnd((ReportTemplate) session.getTemplate(), false, span));
			writeSpacerRow(mainWriter);
		}
		if (hasSecondaryOutput) {
			// append on a PrintWriter writes the string just as print does.
			secondaryWriter.append(ReportRenderer.buildSectionEnd((ReportTemplate) session.getTemplate(), true, span));
			writeSpacerRow(secondaryWriter);
		}
	}

	/**
	 * Writes a narrow number cell, a description cell that absorbs the leftover width, a
	 * describe(1) cell and one centered cell per referrer domain. The leftover span is 11 minus
	 * type codes minus referrers minus one, so 2 codes and 3 referrers give 5. With noData the row
	 * is left empty.
	 */
	private void writeColumnTitles(PrintWriter out, boolean isPrimary, boolean noData)
	{
		writeSpacerRow(out);

		out.print("<tr >" + ReportRenderer.EOL);
		if (!noData) {
			ReferrerRankReport rd = (ReferrerRankReport) session.getTemplate().getTemplateDelegate();
			Set domains = session.getSortedReferrers();
			int span = 11 - rd.getTypeCodes().length - domains.size() - 1;

			out.print("<td colspan=\"1\" nowrap class=\"style-8\" width=20 align=\"left\">");
			out.print("&nbsp;&nbsp;");
			out.print("</td>");

			out.print("<td colspan=\"");
			out.print(span);
			out.print("\" class=\"style-7\">");
			out.print(rd.describe(0));
			out.print("&nbsp;&nbsp;");
			out.print("</td>");
			out.print(ReportRenderer.EOL);

			out.print("<td nowrap class=\"style-8\">");
			out.print(rd.describe(1));
			out.print("&nbsp;&nbsp;");
			out.print("</td>");

			Iterator it = domains.iterator();
			while (it.hasNext()) {
				TargetDomain td = (TargetDomain) it.next();
				out.print("<td nowrap class=\"style-8\">");
				out.print("<center>&nbsp;&nbsp;");
				out.print(escapeHtml(td.GetDomain()));
				out.print("</center></td>");
			}
			out.print(ReportRenderer.EOL);
		}

		out.print("</tr>");
	}

	/**
	 * The message placeholders are filled in this order: first update, last update (or the
	 * no-update text), end date, start date, rank label, rank value, and the reference-date label
	 * from filter slot 8.
	 */
	public void AddNoDataMessage() {
		String updateText = session.getTemplate().hasLastUpdate() ? lastUpdateText : Message.Arg(Application.getResourceBundle(), "cr.noupdate");
		int filterIndex = session.getTemplate().getFilter(8);
		String refDate = session.getTemplate().getComponentLabel(8, filterIndex);

		String msg = ReportRenderer.formatReportMessage((ReportTemplate) session.getTemplate(), "report.referrers.nodata", new String[] { firstUpdateText, updateText, endDateText,
				startDateText, rankFilterLabel == null ? "" : Message.Arg(Application.getResourceBundle(), rankFilterLabel), rankFilterValue, refDate });

		if (hasMainOutput) {
			mainWriter.print("<tr>");
			mainWriter.print("<td  class=\"style-topborder\" colspan=\"11\" align=\"left\">");
			mainWriter.print(msg);
			mainWriter.print("</td>");
			mainWriter.println("</tr>");
		}

		if (hasSecondaryOutput) {
			secondaryWriter.print("<tr>");
			secondaryWriter.print("<td  class=\"style-topborder\" colspan=\"11\" align=\"left\">");
			secondaryWriter.print(msg);
			secondaryWriter.print("</td>");
			secondaryWriter.print("</tr>");
			secondaryWriter.print(ReportRenderer.EOL);
		}
	}

	/**
	 * CSS classes used by the generated markup; writeStyles prints one rule per line inside the
	 * head's style comment.
	 */
	private final String	styleRules[]	= new String[] {
			".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }",
			".style-1 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:center; }",
			".style-2 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
			".style-3 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-4 { font-family:'Arial'; font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ",
			".style-5 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:right; } ",
			".style-6 { font-style: italic; font-weight: bold;}",
			".style-7 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; border-bottom:1px solid #666666;} .style-8 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right; border-bottom:1px solid #666666;} .style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; font-weight:bold; color:black; line-height=12pt;} ",
			".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;color:black; line-height=12pt; text-decoration:none;} ",
			".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
			".style-hl { font-family:'Arial'; font-size:10pt;font-style: italic; font-weight: bold;}",
			".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;}",
			".style-change { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
			".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ", ".style-bottomborder {border-bottom: 1px solid #666666;} ",
			".style-topborder {border-top: 1px solid #666666;} ", ".style-headerfooterlink {text-decoration:none;}",
			".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} ",
			".style-general { font-family:'Arial'; color:black;font-size:10pt; border-bottom:0px; border-top:0px; vertical-align:middle; text-decoration:none; padding-top:0px; padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}",
	};

	private void writeStyles(PrintWriter out)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < styleRules.length; i++)
			sb.append(styleRules[i] + ReportRenderer.EOL);
		out.print(sb);
	}

	public void AddFooter()
	{
		if (hasMainOutput)
			writeFooter(mainWriter, false);
		if (hasSecondaryOutput)
			writeFooter(secondaryWriter, true);
	}

	/**
	 * Closes the inner cell and outer table opened by writeHead. The script then writes a hidden
	 * span holding a select of every collected domain and copies its HTML into the navspan
	 * placeholder. goTo scrolls to the element whose id equals the chosen value, adding offsets up
	 * the parent chain.
	 */
	private void writeFooter(PrintWriter out, boolean isRefRankReport) {
		out.print("</table></td></tr>");
		out.print("</table>");

		StringBuffer scripts = new StringBuffer();
		scripts.append("<script type='text/javascript'>");

		scripts.append("function goTo(EList) {" + "if(EList.selectedIndex == -1)" + "return;"
				+ "var selVal = EList.options[EList.selectedIndex].value;" + "scrollToLocation(selVal);" + "}");

		scripts.append("function scrollToLocation(componentName) {var element = document.getElementById(componentName);var x = 0;var y = 0;while(element != null) {x += element.offsetLeft;y += element.offsetTop;element = element.offsetParent ? element.offsetParent : null;}scrollTo(x,y);}");

		scripts.append("document.write('<span id=\"fake\" style=\"display:none;\">');");
		scripts.append("document.write('<select id=\"navsel\"');");
		scripts.append("document.write(\"onchange='goTo(this);'>\");");

		for (int i = 0; i < domainNames.size(); i++) {
			// Names are HTML-escaped first because they end up in markup, then script-escaped
			// because that markup sits inside a single-quoted JavaScript string.
			String name = escapeScript(escapeHtml(String.valueOf(domainNames.get(i))));
			scripts.append("document.write('<option value=\"" + name + "\">" + name + "</option>');");
		}

		scripts.append("document.write('</select>');");
		scripts.append("document.write('</span>');");
		scripts.append("document.getElementById('navspan').innerHTML = document.getElementById('fake').innerHTML;");

		scripts.append("</script>");

		out.println(scripts.toString());
		out.print(ReportRenderer.buildFooter(session.getTemplate()) + ReportRenderer.EOL + "</body>" + ReportRenderer.EOL + "</html>" + ReportRenderer.EOL);
	}

	/**
	 * Closing flushes the buffered writers, so output can stay incomplete on disk until this is
	 * called.
	 */
	public void Close()
	{
		if (hasMainOutput)
			mainWriter.close();
		if (hasSecondaryOutput)
			secondaryWriter.close();
	}

	/**
	 * The shading is decided from nr before the increment, while the shown number is nr plus one.
	 * For example, nr 0 gives a shaded row labelled 1.
	 */
	public void addReferrerRow(int nr, LinkArray entry, Hashtable domTableData) throws Exception
	{
		boolean evenRow = ((nr++) % 2) == 0;
		boolean fullTime = false;

		if (hasMainOutput)
			writeLinkRowTo(mainWriter, nr, entry, domTableData, evenRow, "style-general", fullTime, false);
		if (hasSecondaryOutput)
			writeLinkRowTo(secondaryWriter, nr, entry, domTableData, evenRow, "style-general", fullTime, true);
	}

	/**
	 * Writes one table row: a right-aligned row number, a link to the referrer query, a rank cell
	 * and one link-count cell per referrer domain. Shaded rows repeat the alternate background on
	 * every cell.
	 */
	public void writeLinkRowTo(PrintWriter out, int rowNum, LinkArray entry, Hashtable domTableData, boolean evenRow, String className, boolean fullTime,
			boolean isRefRankReport)
			throws Exception {
		String query = entry.GetDisplayString();
		boolean colorFont = session.getTemplate().useColoredText();

		if (!fullTime)
			out.print("<tr class=\"style-normal\">" + ReportRenderer.EOL);
		else
			out.print("<tr class=\"style-hl\" >" + ReportRenderer.EOL);

	    out.print("<td align=\"right\"");
		if (evenRow) {
			out.print(" bgcolor=\"#");
			out.print(ReportRenderer.toHex(ReportRenderer.getAlternateRowColor()));
			out.print("\"");
		}
		out.print(">");
		out.print(rowNum);
	    out.print("&nbsp;&nbsp;");
		out.print("</td>");

		ReferrerRankReport rd = (ReferrerRankReport) session.getTemplate().getTemplateDelegate();
		Set domains = session.getSortedReferrers();
		// Same leftover span as in writeColumnTitles, so the query cell lines up under its title.
		int span = 11 - rd.getTypeCodes().length - domains.size() - 1;

		out.print("<td colspan=\"");
		out.print(span);
		out.print("\" ");
		if (evenRow) {
			out.print(" bgcolor=\"#");
			out.print(ReportRenderer.toHex(ReportRenderer.getAlternateRowColor()));
			out.print("\"");
		}
		out.print(">");

		// The href is built from the full query, but the visible text is cut to 60 characters;
		// both are escaped.
		out.print("<a class=\"" + className + "\" href=\"" + escapeHtml(ReportRenderer.toLinkTarget(query)) + "\">");
		if (colorFont) {
			out.print("<font color=\"#");
			out.print(ReportRenderer.toHex(entry.GetForegroundColor()));
			out.print("\">");
		}
		out.print(escapeHtml(ReportRenderer.truncate(query, 60)));
		if (colorFont)
			out.print("</font>");
		out.print("</a>&nbsp;&nbsp;</td>" + ReportRenderer.EOL);

		// There is no date when the last rank-change day is zero or negative.
		String date = entry.GetReferrerURLInfo().GetLastRankChangeDate() <= 0 ? null : Application.GetDateFormatter().format(
				new JulianDay(entry.GetReferrerURLInfo().GetLastRankChangeDate()).GetGregorianDate());
		if (date != null && entry.GetReferrerURLInfo().GetRank() >= 0 && entry.GetReferrerURLInfo().GetPreviousRank() >= 0
				&& entry.GetReferrerURLInfo().GetRank() != entry.GetReferrerURLInfo().GetPreviousRank()) {
		}
		// A negative rank shows as empty text before the formatted change marker.
		String rank = entry.GetReferrerURLInfo().GetRank() < 0 ? "" : String.valueOf(entry.GetReferrerURLInfo().GetRank());
		rank += ReportRenderer.formatRankChange(entry.GetReferrerURLInfo().GetRank(), entry.GetReferrerURLInfo().GetPreviousRank(), date, (ReportTemplate) session.getTemplate(),
				isRefRankReport);
		// The rank color comes from the application's rank palette, with black as the fallback
		// when none is defined.
		Color color = Application.GetColorForPR(entry.GetReferrerURLInfo().GetRank());
		if (color == null)
			color = Color.BLACK;

		out.print("<td");
		if (evenRow) {
			out.print(" bgcolor=\"#");
			out.print(ReportRenderer.toHex(ReportRenderer.getAlternateRowColor()));
			out.print("\"");
		}
		out.print(" align=\"right\"");
		out.print(" class=\"" + className + "\">" + "<font color=#" + ReportRenderer.toHex(color) + ">" + rank + "</font>" + "&nbsp;&nbsp;</td>");

		color = Color.BLACK;
		Iterator it = domains.iterator();
		while (it.hasNext()) {
			TargetDomain td = (TargetDomain) it.next();
			// Counts are looked up by the domain's ID. A missing entry, or one whose current and
			// previous counts are both zero or less, shows "-".
			LinksCountChange lcc = (LinksCountChange) domTableData.get(td.GetID());
			String value = "-";
			if (lcc == null) {
				value = "-";
			} else if (lcc.GetLinksCount() <= 0 && lcc.GetPreviousLinksCount() <= 0) {
				value = "-";
			} else {
				StringBuffer sb = new StringBuffer();
				// A positive current count comes first, and zero counts are passed as -1 to the
				// change formatter. Current 5 and previous 3 give "5" followed by the change;
				// current 0 and previous 4 give the change followed by "4".
				if (lcc.GetLinksCount() > 0)
					sb.append(lcc.GetLinksCount());

				sb.append(ReportRenderer.formatCountChange(lcc.GetLinksCount() == 0 ? -1 : lcc.GetLinksCount(),
						lcc.GetPreviousLinksCount() == 0 ? -1 : lcc.GetPreviousLinksCount(), (ReportTemplate) session.getTemplate(), isRefRankReport));

				if (lcc.GetLinksCount() <= 0 && lcc.GetPreviousLinksCount() > 0)
					sb.append(lcc.GetPreviousLinksCount());

				value = sb.toString();
			}

			out.print("<td");
			if (evenRow) {
				out.print(" bgcolor=\"#");
				out.print(ReportRenderer.toHex(ReportRenderer.getAlternateRowColor()));
				out.print("\"");
			}
			out.print(" align=\"center\"");
			out.print(" class=\"" + className + "\">" + "<font color=#" + ReportRenderer.toHex(color) + ">" + value + "</font>" + "&nbsp;&nbsp;</td>");
		}

		out.print("</tr>" + ReportRenderer.EOL);
	}

	/**
	 * Adds the domain to the navigation list, then writes a text row with an anchor whose id is
	 * the escaped domain, colored as given.
	 */
	public void addSectionTitle(String domain, Color color)
	{
		if (hasMainOutput)
			writeSpacerRow(mainWriter);
		if (hasSecondaryOutput)
		    writeSpacerRow(secondaryWriter);

		URL url = null;
		try {
			url = new URL("http://" + domain);
		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.INFO, "AddTableHeader failed to parse url http://" + domain);
		}

		domainNames.add(domain);

		domain = escapeHtml(domain);

		String rowText = "<a class=\"style-2\" name=\"" + domain + "\" id=\"" + domain + "\" href=\"" + escapeHtml(String.valueOf(url)) + "\" target=\"_blank\"><font color=#"
				+ ReportRenderer.toHex(color) + ">" + domain + "</font></a>";

		if (hasMainOutput)
			writeTextRow(mainWriter, rowText);

		if (hasSecondaryOutput)
			writeTextRow(secondaryWriter, rowText);
	}
}
