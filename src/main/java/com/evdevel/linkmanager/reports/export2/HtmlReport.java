/*
 * Writes the link text report as HTML to up to two outputs at once: an HTML file and a text-mode
 * file. Both outputs receive the same markup, and a text flag passed to shared ReportRenderer
 * helpers covers the places where they differ. The constructor picks the active outputs from the
 * template, opens their files and computes the date and filter labels once. Each public method
 * then forwards to a private writer that takes a PrintWriter, once per active output. AddHeader
 * opens the html, body and nested tables that AddFooter closes, and the anchor names gathered by
 * table headers feed the footer's navigation list, so AddHeader must come first, the tables next,
 * and then AddFooter and Close.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.IRankChange;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class HtmlReport implements LinkTextReportWriter
{
	/**
	 * Source of every template setting read here, and of the HTML output path.
	 */
	private LinkTextPieReport settings;
	/**
	 * Set once in the constructor and checked by every public method before it uses a writer,
	 * because the writer of an inactive output is never opened and stays null.
	 */
	private boolean writeHtml, writeText;
	private PrintWriter htmlWriter, textWriter;
	/**
	 * Either the formatted last update day or the localized "no update" message; used in the page
	 * header and in the no-data message.
	 */
	private String updateDate;
	/**
	 * The label key stays null in the all-urls case; writeNoData turns null into an empty string
	 * before building its message.
	 */
	private String rankFilterValue, rankFilterLabel;
	/**
	 * Label of the selected date period, taken from filter slot 4.
	 */
	private String periodLabel;
	/**
	 * Distinct table header keys in first-seen order, collected by recordAnchor and turned into
	 * the navigation list by writeFooter.
	 */
	private ArrayList anchorNames;

	//CSS pre define style to use
	private final String styleRules[] =
	{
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
		".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ",
		".style-bottomborder {border-bottom: 1px solid #666666;} ",
		".style-topborder {border-top: 1px solid #666666;} ",
		".style-headerfooterlink {text-decoration:none;}",
		".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} ",
		".style-general { font-family:'Arial'; color:black;font-size:10pt; border-bottom:0px; border-top:0px; vertical-align:middle; text-decoration:none; padding-top:0px; padding-bottom:0px; margin-top:0px; margin-bottom:0px} .style-general:visited{}.style-general:active{}.style-general:hover{}",
	};

	/**
	 * Class constructor
	 */
	public HtmlReport(LinkTextPieReport o) throws IOException
	{
		settings = o;
		// HTML is produced for saving, emailing, printing, preview or publishing; any one of these
		// is enough.
		writeHtml = settings.getTemplate().isSaveHtml() || settings.getTemplate().isEmailReport() || settings.getTemplate().isPrintReport() || settings.getTemplate().isPreviewReport() || settings.getTemplate().isPublishReport();
		// Text output needs saveText and is suppressed when emailing, even if saveText is set.
		writeText = settings.getTemplate().isSaveText() && !settings.getTemplate().isEmailReport();

		if (writeHtml)
		{
			String htmlPath = settings.getTemplate().getHtmlFilePath();
			// Missing parent directories are created before the output stream is opened, since
			// FileOutputStream does not create them.
			File directory = new File(htmlPath).getParentFile();
			if (!directory.exists())
				directory.mkdirs();
			htmlWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settings.getOutputPath()), "utf-8")));
		}

		if (writeText)
		{
			String htmlPath = settings.getTemplate().getTextFilePath();
			File directory = new File(htmlPath).getParentFile();
			if (!directory.exists())
				directory.mkdirs();
			// If the text file cannot be opened, the HTML writer opened just before is closed
			// before the IOException is rethrown, so a failed constructor leaves no file handle
			// open.
			try
			{
				textWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settings.getTemplate().getTextFilePath()), "utf-8")));
			} catch (IOException e)
			{
				if (htmlWriter != null)
					htmlWriter.close();
				throw e;
			}
		}

		int updateDateValue = settings.getTemplate().getLastUpdateDay();
		// -1 means the data was never updated; any other value is a Julian day that is converted
		// to a Gregorian date and formatted.
		updateDate = updateDateValue == -1 ? Message.Arg(Application.getResources(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(updateDateValue)
		        .GetGregorianDate());

		// Rank filter
		int filterIndex = ((ReportTemplate) settings.getTemplate()).getRankFilterIndex();
		// The rank filter packs mode and value into one int: -100 means all urls, 100 and above
		// means exact (105 gives 5), 0 to 99 means above, other negatives mean beyond (-7 gives
		// 7). -100 is tested first so that it is not read as "beyond 100".
		if (filterIndex == -100)
			rankFilterValue = Message.Arg(Application.getResources(), "filter.allurls");
		else if (filterIndex >= 100)
		{
			rankFilterValue = String.valueOf(filterIndex - 100);
			rankFilterLabel = "filter.rank.exact";
		} else if (filterIndex >= 0)
		{
			rankFilterValue = String.valueOf(filterIndex);
			rankFilterLabel = "filter.rank.above";
		} else if (filterIndex < 0)
		{
			rankFilterValue = String.valueOf(-filterIndex);
			rankFilterLabel = "filter.rank.beyond";
		}

		// Date period
		int periodId = settings.getTemplate().getFilter(4);
		// Filter slot 4 holds the date period; its selected index is turned into a display label.
		periodLabel = settings.getTemplate().getComponentLabel(4, periodId);
		anchorNames = new ArrayList();
	}

	/**
	 * Table header method
	 */
	public void addTableHeader(String key, Color color, boolean summaryTable, boolean hasHomePageScope)
	{
		if (writeHtml)
			writeTableHeader(htmlWriter, key, color, summaryTable, hasHomePageScope);

		if (writeText)
			writeTableHeader(textWriter, key, color, summaryTable, hasHomePageScope);
	}

	/**
	 * Generate table header
	 */
	private void writeTableHeader(PrintWriter w, String key, Color color, boolean summaryTable, boolean hasHomePageScope)
	{
		URL linkUrl = null;

		// valid url check
		try
		{
			// The key may lack a protocol, so one is added before parsing. On a parse failure the
			// problem is only logged at INFO level and linkUrl stays null.
			linkUrl = new URL(WebUtils.GetURLWithProtocol(key));
		} catch (MalformedURLException e)
		{
			AbstractApplication.log(Level.INFO, "AddTableHeader failed to parse url http://" + key);
		}

		// Escape markup characters for use in HTML content and attributes
		String formattedKey = escapeHtml(key);

		// The escaped key serves as both the anchor name and the visible text, so the footer's
		// navigation list can jump to this table. The header is black when the template is not in
		// color.
		String styledHeader = "<a class=\"style-2\" " + "name=\"" + formattedKey + "\" href=\"" + linkUrl
		        + "\" target=\"_blank\"><font color=#"
		        + ReportRenderer.toHexColor(settings.getTemplate().isColor() ? color : Color.BLACK) + ">"
		        + formattedKey + "</font></a>";

		// Links group list
		recordAnchor(key);

		// A spacer row separates each table from whatever came before it.
		writeSpacer(w);
		w.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		// The header spans all three report columns through a nested full-width table.
		w.print("<td colspan=\"3\"><table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"style-table\"><tr>");
		w.print("<td align=\"left\" class=\"style-2\" color=\"\"" + "nowrap>");
		w.print(styledHeader);
		w.print("</td>" + ReportRenderer.LINE_SEPARATOR);

		w.print("</tr></table></td>");
		w.print("</tr>" + ReportRenderer.LINE_SEPARATOR);

		// Column labels are written only for detail tables. Home page scope tables show link text,
		// total links and linking domains; the others show link text, referrer and page rank.
		if (!summaryTable)
			if (hasHomePageScope)
			{
				w.print("<tr>");
				w.print("<td width=\"40%\" class=\"style-7\" " + "align=\"LEFT\">");
				w.print(Message.Arg(Application.getResources(), "link.text"));
				w.print("</td><td width=\"40%\" class=\"style-8\" " + "align=\"RIGHT\">");
				w.print(Message.Arg(Application.getResources(), "total.links"));
				w.print("</td><td width=\"20%\" class=\"style-8\" " + "align=\"RIGHT\">");
				w.print(Message.Arg(Application.getResources(), "linking.domains"));
				w.print("</td></tr>");
			} else
			{
				w.print("<tr>");
				w.print("<td width=\"40%\" class=\"style-7\" " + "align=\"LEFT\">");
				w.print(Message.Arg(Application.getResources(), "link.text"));
				w.print("</td><td width=\"40%\" class=\"style-7\" " + "align=\"LEFT\">");
				w.print(Message.Arg(Application.getResources(), "referrer"));
				w.print("</td><td width=\"20%\" class=\"style-8\" " + "align=\"RIGHT\">");
				w.print(Message.Arg(Application.getResources(), "pagerank"));
				w.print("</td></tr>");
			}
	}

	/**
	 * Implement LinkTextReportWriter interface method
	 */
	public void addTableRow(LinkTextArray lta, LinkTextURL linkTextUrl, int row)
	{
		// Rows with an even index are shaded, so row 0 is shaded and row 1 is not. The increment
		// changes only the local copy and has no effect on the caller.
		boolean shading = (row++ % 2 == 0) & true;

		if (writeHtml)
			writeLinkRow(lta, linkTextUrl, htmlWriter, shading, false, "style-general");

		if (writeText)
			writeLinkRow(lta, linkTextUrl, textWriter, shading, true, "style-general");
	}

	/**
	 * Add a row of data to Link Text table
	 */
	private void writeLinkRow(LinkTextArray lta, LinkTextURL c, PrintWriter w, boolean shading, boolean textMode, String classname)
	{
		// The shading attribute is built for every row but added to a cell only when shading is
		// true.
		String bgcolor = " bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getShadingColor()) + "\"";

		w.print("<tr>");
		w.print("<td width=\"40%\" " + (shading ? bgcolor : "") + "class=\"" + classname + "\" " + "align=\"LEFT\">");

		String linkText = null;
		// Null or whitespace-only link text is replaced by the localized "empty text" message, so
		// a cell is never blank.
		if (lta.GetText() == null || lta.GetText().trim().length() == 0)
			linkText = Message.Arg(Application.getResources(), "empty.text");
		else
			linkText = lta.GetText();

		// Links group
		boolean useColour = settings.getTemplate().isColor();

		// A font wrapper is written only for color templates; a missing foreground color falls
		// back to black.
		if (useColour)
		{
			w.print("<font color=\"#");
			Color foregroundColor = lta.GetForegroundColor();
			if (foregroundColor == null)
				foregroundColor = Color.black;
			String hexColor = ReportRenderer.toHexColor(foregroundColor);
			w.print(hexColor);
			w.print("\">");
		}
		w.print(escapeHtml(linkText));
		if (useColour)
			w.print("</font>");

		// The referrer URL is joined from the domain and path. The full URL goes into the href,
		// and a truncated form is shown as the link text.
		String referrerUrl = ReportRenderer.joinUrl(c.GetReferrerDomain().GetDomain(), c.GetReferrerURLInfo().GetURLPath());

		w.print("</td><td width=\"40%\" " + (shading ? bgcolor : "") + " class=\"" + classname + "\"  align=\"LEFt\">");
		w.print("<a class=\"" + classname + "\" href=\"");
		w.print(escapeHtml(referrerUrl));
		w.print("\">");

		if (useColour)
		{
			w.print("<font color=\"#");
			w.print(ReportRenderer.toHexColor(c.GetColor()));
			w.print("\">");
		}

		w.print(escapeHtml(ReportRenderer.truncateLabel(referrerUrl)));

		if (useColour)
			w.print("</font>");

		w.print("</a>");
		w.print("</td>");

		ReferrerURLInfo ri = c.GetReferrerURLInfo();
		// The rank color comes from the page rank value, with black as the fallback when no color
		// is mapped.
		Color rankColor = Application.GetColorForPR(ri.GetRank());
		if (rankColor == null)
			rankColor = Color.BLACK;

		w.print("<td width=\"20%\" " + (shading ? bgcolor : "") + " class=\"" + classname + "\" align=\"RIGHT\">");
		w.print("<font color=#");
		w.print(ReportRenderer.toHexColor(rankColor) + ">");
		// The text flag lets formatRankChange pick the text-mode form of the change markup.
		w.print(formatRankChange(ri, textMode) + "</font>");

		w.print("</td></tr>");
	}

	/**
	 * Add table summary data row
	 */
	public void addSummaryRow(LinkTextArray lta, int row)
	{
		// Uses the same even-index shading rule as addTableRow.
		boolean shading = (row++ % 2 == 0) & true;

		if (writeHtml)
			writeDomainRow(lta, htmlWriter, shading, "style-general");

		if (writeText)
			writeDomainRow(lta, textWriter, shading, "style-general");
	}

	/**
	 * Add a summary data table row
	 */
	private void writeDomainRow(LinkTextArray lta, PrintWriter w, boolean shading, String classname)
	{
		// The three summary cells share one font color: the entry's foreground color, or black
		// when it has none.
		String bgcolor = " bgcolor=\"#" + ReportRenderer.toHexColor(ReportRenderer.getShadingColor()) + "\"";
		w.print("<tr>");
		w.print("<td width=\"40%\" " + (shading ? bgcolor : "") + " class=\"" + classname + "\" " + "align=\"LEFT\">");
		String linkText = null;
		if (lta.GetText() == null || lta.GetText().trim().length() == 0)
			linkText = Message.Arg(Application.getResources(), "empty.text");
		else
			linkText = lta.GetText();

		boolean useColor = settings.getTemplate().isColor();
		if (useColor)
		{
			w.print("<font color=\"#");
			Color foregroundColor = lta.GetForegroundColor();
			if (foregroundColor == null)
				foregroundColor = Color.black;
			String hexColor = ReportRenderer.toHexColor(foregroundColor);
			w.print(hexColor);
			w.print("\">");
		}

		// Link list
		w.print(escapeHtml(linkText));
		if (useColor)
			w.print("</font>");

		w.print("</td><td width=\"40%\" " + (shading ? bgcolor : "") + " class=\"" + classname + "\" " + "align=\"RIGHT\">");
		if (useColor)
		{
			w.print("<font color=\"#");
			Color foregroundColor = lta.GetForegroundColor();
			if (foregroundColor == null)
				foregroundColor = Color.black;
			String hexColor = ReportRenderer.toHexColor(foregroundColor);
			w.print(hexColor);
			w.print("\">");
		}
		// Total links and linking domains are printed as returned, without HTML escaping.
		w.print(lta.GetTotalLinks());
		if (useColor)
			w.print("</font>");

		w.print("</td><td width=\"20%\" " + (shading ? bgcolor : "") + " class=\"" + classname + "\" " + "align=\"RIGHT\">");
		if (useColor)
		{
			w.print("<font color=\"#");
			Color foregroundColor = lta.GetForegroundColor();
			if (foregroundColor == null)
				foregroundColor = Color.black;
			String hexColor = ReportRenderer.toHexColor(foregroundColor);
			w.print(hexColor);
			w.print("\">");
		}
		w.print(lta.GetLinkingDomains());
		if (useColor)
			w.print("</font>");

		w.print("</td></tr>");
	}

	/**
	 * Saves chart to image file
	 */
	public void addChart(String fileName, JFreeChart chart)
	{
		try
		{
			// Writes the chart image and its reference to the active outputs. A failure is only
			// logged, and the spacer below is still written so the report keeps its layout.
			ReportRenderer.writeChartImage(chart, fileName, null, settings.getTemplate().getTemplateFileBase(), htmlWriter, textWriter, writeText, writeHtml);
		} catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Failed to add chart ", e);
		}
		if (writeHtml)
			writeSpacer(htmlWriter);
		if (writeText)
			writeSpacer(textWriter);
	}

	/**
	 * Implement LinkTextReportWriter interface method
	 */
	public void endTable()
	{
		if (writeHtml)
		{
			// Each table ends with a go-to-top link spanning the three columns, in its HTML or
			// text form, followed by a spacer row.
			htmlWriter.append(ReportRenderer.gotoTopLinkWithSpan((ReportTemplate) settings.getTemplate(), false, 3));

			writeSpacer(htmlWriter);
		}

		if (writeText)
		{
			textWriter.append(ReportRenderer.gotoTopLinkWithSpan((ReportTemplate) settings.getTemplate(), true, 3));
			writeSpacer(textWriter);
		}
	}

	/**
	 * Implement LinkTextReport interface method
	 */
	public void AddHeader()
	{
		if (writeHtml)
			writeHeader(htmlWriter, false);

		if (writeText)
			writeHeader(textWriter, true);
	}

	/**
	 * Generates the report header on HTML content
	 */
	private void writeHeader(PrintWriter printWriter, boolean text)
	{
		// The logo markup depends on the text flag.
		String logoHtml = ReportRenderer.buildLogoHtml(settings.getTemplate(), text);

		// The meta tag declares utf-8, matching the encoding both writers were opened with.
		printWriter.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>" + settings.getTemplate().getTitle()
		        + "</title>");
		// The style rules are wrapped in an HTML comment inside the STYLE element.
		printWriter.println("<STYLE TYPE=\"text/css\">" + ReportRenderer.LINE_SEPARATOR + "<!--");

		writeStyles(printWriter);

		String templateName = settings.getTemplate().getName();
		// An unnamed template is shown as the localized "new template" name.
		if (templateName == null)
			templateName = Message.Arg(AbstractApplication.getResources(), "new.template");

		printWriter.print("-->" + ReportRenderer.LINE_SEPARATOR + "</STYLE>" + ReportRenderer.LINE_SEPARATOR);
		// Opens the outer layout table. The row started here and the cell and table opened below
		// stay open until writeFooter closes them.
		printWriter.print("</head><body>" + logoHtml + "<p>" + ReportRenderer.LINE_SEPARATOR + "<table width=\"100%\">");
		printWriter.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		printWriter.print("<td width=\"100%\" " + " colspan=\"3\" class=\"style-0\">" + settings.getTemplate().getTitle() + "</td></tr>" + ReportRenderer.LINE_SEPARATOR);
		printWriter.print("<td width=\"100%\" " + " colspan=\"3\" class=\"style-1\">" + templateName + "</td></tr>" + ReportRenderer.LINE_SEPARATOR);
		printWriter.print("<td width=\"100%\" " + " colspan=\"3\" class=\"style-1\">" + updateDate + "</td></tr>");
		printWriter.print("</table><table width=\"100%\">" + ReportRenderer.LINE_SEPARATOR);

		printWriter.print("<tr width=\"100%\">");
		// When a legend is shown, an empty leading cell and a spacer cell are written here; the
		// legend itself is printed in writeFooter.
		if (settings.getTemplate().isShowLegend())
		{
			printWriter.print("<td nowrap valign=\"top\">");
			printWriter.print("</td>" + "<td>&nbsp;</td>");
		}
		printWriter.print("<td width=\"100%\" valign=\"top\"><table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">" + ReportRenderer.LINE_SEPARATOR);

		writeSpacer(printWriter);

		// Bookmark link placeholder
		printWriter.print(ReportRenderer.navigationPlaceholder());
	}

	/**
	 * Write a spacer table row
	 */
	private void writeSpacer(PrintWriter writer)
	{
		writer.print("<tr height=10>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td></td></tr>" + ReportRenderer.LINE_SEPARATOR);

	}

	/**
	 * Prepares message for when there isn't data available for the report
	 */
	public void AddNoDataMessage()
	{
		if (writeHtml)
			writeNoData(htmlWriter);
		if (writeText)
			writeNoData(textWriter);
	}

	/**
	 * Writes "no data" message
	 */
	private void writeNoData(PrintWriter printWriter)
	{
		// Filter slot 7 holds the link type; its label is the last argument of the message.
		int linkTypeId = settings.getTemplate().getFilter(7);
		String linkTypeLabel = settings.getTemplate().getComponentLabel(7, linkTypeId);
		// Message arguments in order: update date, period, localized rank filter label (empty when
		// null), rank filter value, link type.
		String messageManyHtml = ReportRenderer.wrapMessageParagraph((ReportTemplate) settings.getTemplate(), "nodata.linktext", new String[] { updateDate,
		        periodLabel, rankFilterLabel == null ? "" : Message.Arg(Application.getResources(), rankFilterLabel), rankFilterValue, linkTypeLabel });

		printWriter.print("<tr><td colspan=\"3\">");
		printWriter.print(messageManyHtml);
		printWriter.print("</td></tr>");
	}

	/**
	 * Write CSS style rules to the HTML results file
	 */
	private void writeStyles(PrintWriter printWriter)
	{
		// All rules are joined, one per line, and printed in a single call.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < styleRules.length; i++)
			sb.append(styleRules[i] + ReportRenderer.LINE_SEPARATOR);
		printWriter.print(sb);
	}

	/**
	 * implements LinkTextReportWriter interface method
	 */
	public void AddFooter()
	{
		if (writeHtml)
			writeFooter(htmlWriter, false);
		if (writeText)
			writeFooter(textWriter, true);
	}

	/**
	 * Write footer
	 */
	private void writeFooter(PrintWriter w, boolean textMode)
	{

		// Closes the inner table and the cell and row opened at the end of writeHeader.
		w.print("</table></td></tr>");

		if (settings.getTemplate().isShowLegend())
		{
			if (textMode)
				w.print(ReportRenderer.buildLegend(true, (ReportTemplate) settings.getTemplate()));
			else
				w.print(ReportRenderer.buildLegend(false, (ReportTemplate) settings.getTemplate()));
		}

		w.print("</table>");

		// The navigation list is built from every anchor recorded by table headers, so it has to
		// be written after all tables.
		w.println(ReportRenderer.navigationSelectHtml(anchorNames));

		w.print(ReportRenderer.footerHtmlFor(settings.getTemplate()) + ReportRenderer.LINE_SEPARATOR + "</body>" + ReportRenderer.LINE_SEPARATOR + "</html>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Implement LinkTextReportWriter interface method
	 */
	public void Close()
	{
		// Only active writers are closed, since inactive ones were never opened.
		if (writeHtml)
			htmlWriter.close();

		if (writeText)
			textWriter.close();
	}

	/**
	 * Formats the rank together with its last change information
	 */
	private String formatRankChange(IRankChange rankChangeObj, boolean text)
	{
		// The previous rank date is formatted only when it is positive; otherwise it stays null.
		String formattedDate = rankChangeObj.GetDateOfPreviousRank() <= 0 ? null : Application.GetDateFormatter().format(
		        new JulianDay(rankChangeObj.GetDateOfPreviousRank()).GetGregorianDate());

		String rankChangeResult;

		if ((formattedDate != null) && rankChangeObj.GetRank() >= 0 && rankChangeObj.GetPreviousRank() >= 0 && rankChangeObj.GetRank() != rankChangeObj.GetPreviousRank())
		{
		}

		// A negative rank means there is no data and is shown as the localized "n.a".
		if (rankChangeObj.GetRank() < 0)
		{
			// no data
			rankChangeResult = Message.Arg(Application.getResources(), "n.a");
		} else
		{
			// For example, rank 4 gives "4" followed by the change markup that lastChangeDateHtml
			// builds from the current rank, previous rank and date.
			rankChangeResult = String.valueOf(rankChangeObj.GetRank())
			        + ReportRenderer.lastChangeDateHtml(rankChangeObj.GetRank(), rankChangeObj.GetPreviousRank(), formattedDate,
			                (ReportTemplate) settings.getTemplate(), text);
		}

		return rankChangeResult;
	}

	/**
	 * Record anchor used for the table group name
	 */
	private void recordAnchor(String name)
	{
		// The linear contains check keeps duplicates out, so a key used by several tables gets one
		// navigation entry.
		if (!anchorNames.contains(name))
			anchorNames.add(name);
	}

	/**
	 * Encodes plain text for output in HTML content and attributes
	 */
	private static String escapeHtml(String s)
	{
		// Null passes through unchanged.
		if (s == null)
			return null;
		// Replaces the five markup characters with entities; for example, a<b & "c" becomes a&lt;b
		// &amp; &quot;c&quot;. Escaping both quote kinds lets the result sit inside attributes of
		// either quote style.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

}
