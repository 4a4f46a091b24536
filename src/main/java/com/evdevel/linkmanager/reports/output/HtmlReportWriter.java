/*
 * Renders a search engine report as HTML into up to two UTF-8 files at once: a main file for
 * saving, zipping, uploading, FTP or opening, and a secondary temp file for email. Each public
 * writer method checks writeMain and writeSecondary and sends the same markup to every open
 * stream, with the email copy passing asEmail or asSecondary to change images and drop some header
 * rows. Calls must run in order: AddHeader opens the page and nested tables, the group and row
 * methods add content, AddFooter closes those tables, and Close releases the streams. Group
 * headers register anchor keys in the shared anchors list, and AddFooter turns that list into the
 * page's navigation select.
 */
package com.evdevel.linkmanager.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.reports.IReportWriter;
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
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class HtmlReportWriter implements IReportWriter, ReportOutput {

	/**
	 * Report being rendered; its template supplies every output flag, date value, span setting and
	 * label used here.
	 */
	private SearchEngineReport source;
	/**
	 * True when any main-file destination is selected; when false, mainWriter stays null and is
	 * never touched.
	 */
	private boolean writeMain;
	private PrintWriter mainWriter;
	/**
	 * True only for email output that is not zipped, so a zipped email is served from the main
	 * file alone.
	 */
	private boolean writeSecondary;
	private PrintWriter secondaryWriter;
	/**
	 * Column count that the header, group and no-data rows span so they cover the full data table.
	 */
	private int columnSpan;
	/**
	 * Colspan of the URL cell in a data row with at most one statistic, and of the URL header in
	 * domain rows.
	 */
	private int lastColumnSpan;
	/**
	 * Colspan of the URL cell when a data row has more than one statistic; it is set to 1 in both
	 * constructor branches.
	 */
	private int firstColumnSpan;
	/**
	 * Formatted date of the current update, or the localized no-update text when the source value
	 * is -1.
	 */
	private String firstUpdate;
	private String lastUpdate;
	/**
	 * Localized label for the filter period, used as the third argument of the no-data message.
	 */
	private String noDataPeriod;
	/**
	 * Anchor keys in first-registration order without duplicates; registerAnchor fills it and
	 * writeFooter renders it.
	 */
	private ArrayList anchors;
	
	/**
	 * CSS rules printed in order inside the style block of every page head; each entry is followed
	 * by a line separator in writeStyles.
	 */
	private final String[] styles = new String[]{
			".style-0 { font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; }",
			".style-1 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:center; }",
			".style-2 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle;} .style-2:visited{}.style-2:active{}.style-2:hover{}",
			".style-3 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:right;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-4 { font-family:'Arial'; font-size:10pt; color:#009900; vertical-align:middle;text-decoration:none;} ",
			".style-5 { font-family:'Arial'; font-size:10pt; color:black; vertical-align:middle; text-align:right; } ",
			".style-6 { font-style: italic; font-weight: bold;}",
			".style-7 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; " +
					"border-bottom:1px solid #666666;} " +
			".style-8 { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; " +
					"text-align:center; " +
					"border-bottom:1px solid #666666;} " +
			".style-se { font-family:'Arial'; font-size:10pt; vertical-align:middle; font-weight:bold; " +
					"color:black; line-height=12pt;} ",
			".style-query { font-family:'Arial'; font-size:10pt; vertical-align:middle;color:black; " +
					"line-height=12pt; text-decoration:none;} ",
			".style-table {border-spacing:0pt; padding-left:0pt; padding-right:0pt } ",
					
			".style-hl { font-family:'Arial'; font-size:10pt;font-style: italic; font-weight: bold;}",
			".style-normal { font-family:'Arial'; font-size:10pt; vertical-align:middle;}",			
			".style-change { font-family:'Arial'; font-size:10pt; font-weight:bold; color:black; vertical-align:middle; text-align:center; border-bottom:1px solid #666666;} .style-3:visited{}.style-3:active{}.style-3:hover{}",
			".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ",
			".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ",
			".style-bottomborder {border-bottom: 1px solid #666666;} ",
			".style-topborder {border-top: 1px solid #666666;} ",
			".style-headerfooterlink {text-decoration:none;}",
			".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666;" +
					" border-left: 1px solid #666666; border-right: 1px solid #666666} ",
					
			".style-general { font-family:'Arial'; color:black;font-size:10pt; " +
			"border-bottom:0px; " +
			"border-top:0px; " +
			"vertical-align:middle; " +
			"text-decoration:none; " +
				"padding-top:0px; " +
			"padding-bottom:0px; " +
			"margin-top:0px; " +
			"margin-bottom:0px} " +
			".style-general:visited{}.style-general:active{}.style-general:hover{}" +
			""
	};

	/**
	 * Opens the output streams and precomputes spans and date strings, so every later method only
	 * formats text. Both flags may be false, in which case the writer produces no output at all.
	 */
	public HtmlReportWriter(SearchEngineReport source) throws IOException {
		ReportRenderer.initStatics();
		this.source = source;
		
		this.writeSecondary = this.source.getTemplate().isEmail() && (!this.source.getTemplate().isZip());
		this.writeMain = this.source.getTemplate().isSave() || this.source.getTemplate().isZip()
				|| source.getTemplate().isUploadAsZip() || source.getTemplate().isUseFtp()
				|| source.getTemplate().isOpen();
		
		// Only the main destinations need the report's own output file.
		if (writeMain)
			mainWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.source.getOutputFile()),"utf-8"))); 
		
		// The temp file's parent directory is created first so the FileOutputStream can be opened
		// even on a first run.
		if (writeSecondary) {
			try {
			final String tempPath = this.source.getTemplate().getTempHtmlPath();
    		final File tempFileParent = new File(tempPath).getParentFile();            	
        	if (!tempFileParent.exists())
        		tempFileParent.mkdirs();           	
			secondaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.source.getTemplate().getTempHtmlPath()),"utf-8")));
			} catch (IOException e) {
				// Closing the already opened main stream before rethrowing keeps a failed
				// construction from leaving a file handle open.
				if (mainWriter != null) mainWriter.close();
				throw e;
			}
		}
		// With component 1 enabled the layout is fixed at three columns. Otherwise each entry
		// counted by addEntry adds two columns (rank and change) to a URL column and two more; for
		// example 2 entries give columnSpan 7 and lastColumnSpan 5.
		if (this.source.getTemplate().isComponentEnabled(1)) {			
			this.columnSpan = 3;			
			this.lastColumnSpan = 1;
			this.firstColumnSpan = 1;
		} else {
			this.columnSpan = 1 + 2 + 2 * (this.source.getTemplate().getTemplateDelegate().addEntry(1, null, 0));
			this.lastColumnSpan = this.columnSpan - 2;
			this.firstColumnSpan = 1;
		}
		// The template value is treated as a Julian day number, where -1 selects the no-update
		// text instead of a formatted date.
		int firstDate = this.source.getTemplate().getChartType();
		this.firstUpdate = firstDate == -1 ? Message.Arg(Application.getResourceBundle(),
				"cr.noupdate") : Application.GetDateFormatter().formatDate(new JulianDay(firstDate).GetGregorianDate());
		int lastDate = this.source.getTemplate().getPrevDayValue();
		this.lastUpdate = lastDate == -1 ? Message.Arg(Application.getResourceBundle(),
				"cr.noupdate") : Application.GetDateFormatter().formatDate(new JulianDay(lastDate).GetGregorianDate());
		
		// The filter of component 0 picks which label of component 2 is shown as the period.
		int gtype = this.source.getTemplate().getFilter(0);
		this.noDataPeriod = this.source.getTemplate().getComponentLabel(2, gtype); 
		this.anchors = new ArrayList();
	}

	/**
	 * Must run first: it opens the html, body and layout tables that writeFooter later closes.
	 */
	public void AddHeader() {
		if (writeMain) writeHtmlHead(mainWriter, false);
		if (writeSecondary) writeHtmlHead(secondaryWriter, true);
	}

	/**
	 * Writes the head, styles, title block and then opens an outer table row and an inner
	 * full-width table; the inner table stays open for all following rows. The navigation
	 * placeholder printed at the end marks where page navigation sits before any anchors exist.
	 */
	private void writeHtmlHead(PrintWriter writer, boolean asEmail) {    	
		final String gotoTop = ReportRenderer.gotoTopLink(this.source.getTemplate(), asEmail);
		final String title = source.getTemplate().getTitle();
		
		writer.print("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;" +
				"charset=utf-8\"><title>" + this.source.getTemplate().getTitle() + "</title>");		
		writer.print("<STYLE TYPE=\"text/css\">" + ReportRenderer.LINE_SEPARATOR + "<!--");		
		writeStyles(writer);
		// A template without a name is shown under the localized new-template text.
		String reportName = this.source.getTemplate().getName();
		if (reportName == null)
			reportName = Message.Arg(AbstractApplication.getResourceBundle(), "new.template");
		
		writer.print(
				"-->" + ReportRenderer.LINE_SEPARATOR + "</STYLE>" + ReportRenderer.LINE_SEPARATOR + 
				"</head><body>" + gotoTop + 				
				"<p>" + ReportRenderer.LINE_SEPARATOR +
				"<table width=\"100%\">" + 
				"<tr>" + ReportRenderer.LINE_SEPARATOR +
				"<td width=\"100%\" " + " colspan=\"" + columnSpan + "\" class=\"style-0\">" + title + "</td></tr>" + 
				ReportRenderer.LINE_SEPARATOR + 
				"<td width=\"100%\" " + " colspan=\"" + columnSpan + "\" class=\"style-1\">" + reportName + "</td></tr>" + 
				ReportRenderer.LINE_SEPARATOR +
				"<td width=\"100%\" " + " colspan=\"" + columnSpan + "\" class=\"style-1\">" + firstUpdate +
				ReportRenderer.comparisonDateSuffix(source.getTemplate()) + "</td>" +
				"</tr>" +			
			"</table>" +
			"<table width=\"100%\">" + ReportRenderer.LINE_SEPARATOR + "" +	"<tr width=\"100%\">");		
		// With a legend the outer row gets an extra leading cell plus a spacer cell before the
		// main content cell.
		if (source.getTemplate().isShowLegend()) {
			writer.print("<td nowrap valign=\"top\">");
			writer.print("</td><td>&nbsp;</td>");
		}
		writer.print("<td width=\"100%\" valign=\"top\">" +
				"<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">" + 
				ReportRenderer.LINE_SEPARATOR);
		writeSpacerRow(writer);
		writer.print(ReportRenderer.navigationPlaceholder());
	}
	
	/**
	 * A 10-pixel empty row used as vertical gap between sections.
	 */
	private void writeSpacerRow(PrintWriter writer) {
		writer.print("<tr height=10>" + ReportRenderer.LINE_SEPARATOR);			
		writer.print("<td></td></tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Header for a group of several search engines: the group name links to its URL and the engine
	 * names become column headings.
	 */
	public void writeSummaryGroup(Vector seNames, boolean showSECount,
			String groupName, Color color,
			boolean asEmail) {
		// Each name is resolved through the search engine manager; the resulting list drives the
		// column count in writeEngineRow.
		ArrayList engines = new ArrayList();
		for (int i = 0; i < seNames.size(); i++) {
			final String engineName = (String) seNames.get(i);
			engines.add(Application.GetSearchEngineManager().getSearchEngine(engineName));
		}
		
		// Only one stream gets this spacer row, the main one when it is written and otherwise the
		// secondary one.
		if (writeMain) writeSpacerRow(mainWriter);
		else writeSpacerRow(secondaryWriter);
		URL engineURL = null;
		// A group name that cannot form a URL is logged and leaves engineURL null; the header is
		// still written.
		try {
			engineURL = new URL(WebUtils.GetURLWithProtocol(groupName));
		} catch (MalformedURLException e) {             	
			AbstractApplication.logMessage(Level.INFO, "AddSummaryTableHeaderGroupBySE failed to parse url http://" 
					+ groupName);                    
		}

		// Escaping happens after the URL is built, so the raw name is used for parsing and the
		// escaped one for markup and the anchor key.
		groupName = escapeHtml(groupName);
		
		final String token = Message.Arg(AbstractApplication.getResourceBundle(), "summary");	
		// The key is both the HTML anchor name and the entry shown in the footer navigation.
		final String key = groupName + " - " + token;
		registerAnchor(key);
		
		String linkData = "<a class=\"style-2\" name=\"" + key +
		"\" href=\"" + escapeHtml(String.valueOf(engineURL)) + "\"" + " target=\"_blank\">" +
		"<font color=#" + ReportRenderer.toHexRgb(color) + ">" + groupName + "</font></a>";

		if (writeMain)
			writeEngineRow(mainWriter, linkData, engines, showSECount, false, asEmail);
		if (writeSecondary)
			writeEngineRow(secondaryWriter, linkData, engines, showSECount, true, asEmail);
	}
	
	/**
	 * Header for a single search engine section, taken from the report's search engine id, with a
	 * spacer row in each open stream.
	 */
	public void beginSearchEngineGroup(boolean asEmail) {
		final String seName = source.getSearchEngineId();
		final ISearchEngine engine = Application.GetSearchEngineManager().getSearchEngine(seName);
		if (writeMain) writeSpacerRow(mainWriter);
		if (writeSecondary) writeSpacerRow(secondaryWriter);
		
		final String token = Message.Arg(AbstractApplication.getResourceBundle(),
				"summary");	
		final String key = seName + " - " + token;		
		registerAnchor(key);
		
		// Here the raw engine id is used as the anchor name, link target and link text.
		String linkData = "<a class=\"style-2\" name=\"" + key +	"\" href=\"" +
				seName + "\"" + " target=\"_blank\">" + seName + "</a>";

		if (writeMain) writeEngineHeaderRow(mainWriter, linkData, engine, false, asEmail);
		if (writeSecondary) writeEngineHeaderRow(secondaryWriter, linkData, engine, true, asEmail);
	}

	/**
	 * Header for one group under one search engine; an unknown engine name is logged and nothing
	 * is written.
	 */
	public void beginGroup(String seName, String groupName, Color color, boolean asEmail) {
		final ISearchEngine theBaseSearchEngine = Application.GetSearchEngineManager().getSearchEngine(seName);
		if (theBaseSearchEngine == null) {
    		AbstractApplication.logMessage(Level.INFO, "Failed to write table header: no search engine info for name: " + seName);
    		return;
    	}
		URL engineURL = null;
		try {
			engineURL = new URL(WebUtils.GetURLWithProtocol(groupName));
        } catch (MalformedURLException e1) {             	
        	AbstractApplication.logMessage(Level.INFO, "AddTableHeader failed to parse url http://" 
        			+ groupName);                    
        }
        
        // Only the main stream gets a spacer before this header.
        if (writeMain) writeSpacerRow(mainWriter);        
		
		groupName = escapeHtml(groupName);
		final String engineHref = escapeHtml(String.valueOf(engineURL));
		
		// The anchor key pairs the engine display name with the escaped group name, so the same
		// group under two engines gets two navigation entries.
		final String lkey = theBaseSearchEngine.GetDisplayName(seName) + " - " + groupName;		
		registerAnchor(lkey);
		
		// linkData1 shows the engine name and linkData the colored group name; both point at the
		// group URL.
		final String linkData1 = "<a class=\"style-2\" name=\"" + lkey + 
		"\" href=\"" + engineHref + "\"" + " target=\"_blank\">" +
		theBaseSearchEngine.GetDisplayName(seName) + "</a>";
		final String linkData = "<a class=\"style-2\" name=\"" + groupName +
		"\" href=\"" + engineHref + "\"" + " target=\"_blank\">" +
		"<font color=#" + ReportRenderer.toHexRgb(color) + ">" + groupName + "</font></a>";

		if (writeMain) writeDomainRow(mainWriter, linkData, linkData1,
				theBaseSearchEngine, false, asEmail);
		if (writeSecondary) writeDomainRow(secondaryWriter, linkData,
				linkData1, theBaseSearchEngine, true, asEmail);		
	}		

	/**
	 * Writes the group title row, a spacer, and for non-email output a column header row with a
	 * URL column, an optional total column and one column per engine. There must be at least one
	 * column, since the width is an integer division by the column count.
	 */
	private void writeEngineRow(PrintWriter writer, String linkData, ArrayList engines,
			boolean showSECount, boolean asSecondary, boolean asEmail) {
		writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		int numColumns = engines.size();
 		if (showSECount) numColumns++;		
		// The engine columns share 60 percent: with 3 engines and the count shown, 60 / 4 gives 15
		// each.
		int columnWidth = 60 / numColumns;

		writer.print("<td colspan=\"" + columnSpan + "\"><table cellspacing=\"0\" cellpadding=\"0\" " +
				"width=\"100%\" class=\"style-table\"><tr>");		
				
		writer.print("<td width=40% align=\"left\" class=\"style-2\" color=\"\"nowrap>" + linkData + "</td>" +
				ReportRenderer.LINE_SEPARATOR);		
		writer.print("<td align=\"right\" class=\"style-3\">");
		writer.print("</tr></table></td>");
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
		
		writeSpacerRow(writer);
		
		if (!asEmail) {
			writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
			writer.print("<td width=40%");
			// The URL column takes the remainder: with 3 engines at 15 it is 100 - 15 * 4 = 40,
			// and without the count 20 each gives 100 - 20 * 4 = 20.
			int col2Width = 100 - columnWidth * (1 + engines.size());
			writer.print(" width = " + col2Width + " colspan=\"" + firstColumnSpan + "\" ");
			writer.print(" class=\"style-7\">" +
					Message.Arg(Application.getResourceBundle(), "cr.url") +
					"</td>" + ReportRenderer.LINE_SEPARATOR);
			if (showSECount) {
				writer.print("<td width=\"" + columnWidth + "%\" colspan=2 nowrap align=\"center\" class=\"style-8\">" +			
					Message.Arg(AbstractApplication.getResourceBundle(), "total"));
				writer.print("</td>");
			}
			for (int i = 0; i < engines.size(); i++) {
				final ISearchEngine searchEngine = (ISearchEngine) engines.get(i);
				writer.print("<td width=" + columnWidth + "% colspan=2 " +
						"align=\"center\" class=\"style-8\" valign=\"bottom\" nowrap>");                   
				Object icon = null;                     
				String imgTag;
				// The secondary flag goes to searchEngineImageTag, so email and file copies can
				// reference the engine icon differently.
				if (asSecondary)
					imgTag = ReportRenderer.searchEngineImageTag(searchEngine, (ReportTemplate) source.getTemplate(), true, searchEngine.GetName());
				else
					imgTag = ReportRenderer.searchEngineImageTag(searchEngine, (ReportTemplate) source.getTemplate(), false, searchEngine.GetName());
				writer.print(imgTag);
				writer.print(Message.Arg(Application.getResourceBundle(),
						searchEngine.GetName()));
				writer.print("</td>");
			}
		}
		// This closes the header row in the non-email case and an otherwise empty row after the
		// spacer in the email case.
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Single-engine title row with the engine icon before the link, followed by a URL and link
	 * count header unless the output is email.
	 */
	private void writeEngineHeaderRow(PrintWriter writer, String linkData,
			ISearchEngine engine, boolean asSecondary, boolean asEmail) {
		writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
			
		writer.print("<td colspan=\"" + columnSpan + "\"><table cellspacing=\"0\" cellpadding=\"0\" " +
				"width=\"100%\" class=\"style-table\"><tr>");		
				
		writer.print("<td align=\"left\" class=\"style-2\" color=\"\"nowrap>");
		        
		Object icon = null;                     
		String imgTag;
		if (asSecondary)
			imgTag = ReportRenderer.searchEngineImageTag(engine, (ReportTemplate) source.getTemplate(), true, engine.GetName());
		else
			imgTag = ReportRenderer.searchEngineImageTag(engine, (ReportTemplate) source.getTemplate(), false, engine.GetName());
		writer.print(imgTag);		
		
		writer.print(linkData + "</td>" + ReportRenderer.LINE_SEPARATOR);

		writer.print("</tr></table></td>");
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
		
		writeSpacerRow(writer);
		
		// The row is opened for email output too, so it is written as an empty row there.
		writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		if (!asEmail) {
			writer.print("<td width=95% colspan=\"" + firstColumnSpan + "\"" +			
					" class=\"style-7\" nowrap>" +
					Message.Arg(Application.getResourceBundle(), "cr.url") 
					+ "</td>" + ReportRenderer.LINE_SEPARATOR);
			writer.print("<td colspan=2 width=5% class=\"style-8\" nowrap>" +				
					Message.Arg(Application.getResourceBundle(), "chart.searchengines.links.count"));
			writer.print("</td>");
		}		
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);		
	}
	
	/**
	 * Group title row with the colored group link on the left and the engine icon and name on the
	 * right; email output stops after the spacer, without a column header.
	 */
	private void writeDomainRow(PrintWriter writer, String linkData,
			String linkData1, ISearchEngine engine, boolean asSecondary, boolean asEmail) {
		
		writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td colspan=\"" + columnSpan + "\"><table cellspacing=\"0\" cellpadding=\"0\" " +
				"width=\"100%\" class=\"style-table\"><tr>");		
				
		writer.print("<td width=95% align=\"left\" class=\"style-2\" color=\"\"nowrap>");		
		writer.print(linkData);	
		writer.print("</td>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td width=5% align=\"center\" class=\"style-3\" nowrap>");		
		if (asSecondary)
			writer.print(ReportRenderer.searchEngineImageTag(engine, (ReportTemplate) source.getTemplate(), true, engine.GetName()));
		else
			writer.print(ReportRenderer.searchEngineImageTag(engine, (ReportTemplate) source.getTemplate(), false, engine.GetName()));
		writer.print(linkData1 + "</td>" + ReportRenderer.LINE_SEPARATOR);

		writer.print("</tr></table></td>");
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
		
		writeSpacerRow(writer);

		if (asEmail) return;

		writer.print("<tr>" + ReportRenderer.LINE_SEPARATOR);
		// The URL header spans lastColumnSpan so it lines up with URL cells of rows that carry one
		// statistic.
		writer.print("<td width=95% colspan=\"" + lastColumnSpan + "\"" +
				" class=\"style-7\">" + 
				Message.Arg(Application.getResourceBundle(), "cr.url") 
				+ "</td>" + ReportRenderer.LINE_SEPARATOR);
		writer.print("<td nowrap colspan=2 width=5% align=center class=\"style-8\">" +
				Message.Arg(Application.getResourceBundle(), "chart.searchengines.links.count"));
		writer.print("</td>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Forwards one data row to each open stream; the secondary copy is rendered with asEmail set.
	 */
	public void writeRow(int links, String domain, String page, Color color,
			ArrayList domainStats, boolean linkHl) {
		if (writeMain)
			writeTable(mainWriter, links, domain, page, color, domainStats, linkHl, false);
		if (writeSecondary)
			writeTable(secondaryWriter, links, domain, page, color, domainStats, linkHl, true);
	}

	/**
	 * Each ReportRow's page number is passed as the links value, so it decides the row's alternate
	 * shading in writeTable.
	 */
	public void writeRows(ArrayList reportRows) {
		for (int i = 0; i < reportRows.size(); i++) {
			final ReportRow reportRow = (ReportRow)reportRows.get(i);
			writeRow(reportRow.getPageNumber(), reportRow.getName(),
					reportRow.getUrl(), reportRow.getColor(),
					reportRow.getItems(), reportRow.isHighlighted());
		}
	}
	
	/**
	 * Even values of links shade the row with the alternate color, so 0, 2 and 4 are shaded while
	 * 1 and 3 are not. linkEnabled becomes the indent flag, and the row always uses style-general,
	 * black link text and the normal row class.
	 */
	public void writeTable(PrintWriter writer, int links, String domain, String page, Color color, 
			ArrayList domainStats, boolean linkEnabled, boolean asEmail)
	{
		writeDataRow(writer, domain, page, domainStats, links++ % 2 == 0 && true, "style-general",
				false, linkEnabled, asEmail, Color.black);
	}

	/**
	 * Ends a section with a go-to-top link spanning the full table and a spacer row in each open
	 * stream.
	 */
	public void flush() {
		if (writeMain) {
			mainWriter.print(ReportRenderer.gotoTopLinkWithSpan((ReportTemplate) source.getTemplate(),
					false, columnSpan));
			writeSpacerRow(mainWriter);
		}
		if (writeSecondary) {
			secondaryWriter.print(ReportRenderer.gotoTopLinkWithSpan((ReportTemplate) source.getTemplate(),
					true, columnSpan));
			writeSpacerRow(secondaryWriter);
		}
	}
	
	/**
	 * A null chart writes nothing; an empty chart skips the image but still adds the spacer to the
	 * main stream.
	 */
	public void writeChart(Chart chart, String seName, String url)
	{
		if (chart != null) {			
			if (!chart.isEmpty()) {
				try {
					// A null engine name files the chart image under ALL; a failed image save is
					// logged and the report continues.
					ReportRenderer.saveChartImage(chart.getChart(), (seName != null)? seName : "ALL",
							url,
							source.getTemplate().getTemplateFileBase(), null, null,
							writeSecondary, writeMain, columnSpan, mainWriter, secondaryWriter);
				} catch (IOException ex) {
					AbstractApplication.logMessage(Level.INFO, "Failed to add chart ", ex);
				}
			}
			if (writeMain)
				writeSpacerRow(mainWriter);
		}
	}

	/**
	 * Drops null entries in place while keeping the order, so the caller's list itself is changed.
	 */
	private void removeNulls(ArrayList input)
	{
		if (input == null) return;
		final ArrayList copy = new ArrayList();
		copy.addAll(input);
		input.clear();
		for (Iterator it = copy.iterator(); it.hasNext(); ) {
			final Object o = it.next();
			if (o != null)
				input.add(o);
		}		
	}
	
	/**
	 * Writes one table row: a URL cell linking to the page, then a rank cell and a change cell for
	 * each statistic.
	 */
	private void writeDataRow(PrintWriter writer, String domain, String page, ArrayList domnStats,
			boolean linkHl, String cssClass, boolean showPageCount, boolean showHiddenLink, boolean asEmail, Color color)
	{
		// Nulls are removed first so the size check below counts only real statistics.
		removeNulls(domnStats);
		// A null page shows the domain itself, an empty page shows the localized index page text,
		// and any other page is shown as given.
		String domnPage = (page == null) ? (domain) : page.equals("") ? Message.Arg(
				Application.getResourceBundle(), "index.page") : page;
		
		if (!showPageCount)
			writer.print("<tr class=\"style-normal\">" + ReportRenderer.LINE_SEPARATOR);
		else
			writer.print("<tr class=\"style-hl\" >" + ReportRenderer.LINE_SEPARATOR);

		writer.print("<td");		
		// A row with several statistics uses the narrow first span; one with zero or one stretches
		// the URL cell to lastColumnSpan.
		if (domnStats.size() > 1)
			writer.print(" colspan =\"" + firstColumnSpan + "\" ");
		else
			writer.print(" colspan =\"" + lastColumnSpan + "\" ");
		if (linkHl) {
			writer.print(" bgcolor=\"#");		
			writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
			writer.print("\"");
		}
		writer.print(">");			
		if (showHiddenLink)
			writer.print("&nbsp;&nbsp;&nbsp;&nbsp;");			

		final String token = Message.Arg(Application.getResourceBundle(), "domain.page");		
		URL domainURL = null;
		try{     	
			// Rows showing the domain page token or the bare domain link to the domain root; all
			// others combine the page with the domain.
			if (domnPage.equals(token))
				domainURL = new URL("http://" + WebUtils.CombineURLandDomain("", domain));
			// same instance only when no page was given
			else if (domnPage == domain)
				domainURL = new URL("http://" + WebUtils.CombineURLandDomain("", domain));	
			else				
				domainURL = new URL("http://" + WebUtils.CombineURLandDomain(page, domain));
		} catch (MalformedURLException e1) {
    		// A URL that cannot be built is logged and the row is still written.
    		AbstractApplication.logMessage(Level.INFO, "addTableData failed to parse url for domain: " + domain);
		}
      		
		writer.print("<a class=\"" + cssClass + "\" style=\"color:#" + ReportRenderer.toHexRgb(color) + "\"" +
			" href=\"" + escapeHtml(String.valueOf(domainURL)) + "\">");
		writer.print(ReportRenderer.encodeAndBreakLines(domnPage));
		writer.print("</a></td>" + ReportRenderer.LINE_SEPARATOR);
			
		for (int i = 0; i < domnStats.size(); i++) {
			final DomainStats stats = (DomainStats)domnStats.get(i);
			if (stats == null) continue;
			
			writer.print("<td nowrap ");
			if (linkHl) {
				writer.print(" bgcolor=\"#");		
				writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
				writer.print("\"");
			}	
			
			writer.print(" align=\"right\"");			
			// A negative rank leaves the rank cell empty, but the change cell is still written for
			// that statistic.
			writer.print(" class=\""+ cssClass + "\">" + 
					((stats.getRank() < 0)? "" : String.valueOf(stats.getRank())) 
					+ "</td><td align=\"left\" nowrap class=\"" + cssClass + "\"");
			if (linkHl) {
				writer.print(" bgcolor=\"#");		
				writer.print(ReportRenderer.toHexRgb(ReportRenderer.getAlternateRowColor()));
				writer.print("\"");
			}		
			writer.print(">");		
			
			// The change cell shows an indicator from the rank and count only when the template's
			// comparison flag is set.
			if (source.getTemplate().isShowComparisonFlag()) {
				
				writer.print(ReportRenderer.changeIndicatorHtml(stats.getRank(),
						stats.getCount(), (ReportTemplate) source.getTemplate(), asEmail));
			}
			writer.print("</td>");
		}					
		writer.print("</tr>" + ReportRenderer.LINE_SEPARATOR);
	}
          		
    /**
     * Writes one full-width row with the localized no-data message into each open stream.
     */
    public void AddNoDataMessage() {
        // Without comparison, the no-update text replaces the previous update date even when one
        // exists.
        final String scope = source.getTemplate().isShowComparison() ?
        		this.lastUpdate : Message.Arg(Application.getResourceBundle(),
        				"cr.noupdate");
        final String nodata = ReportRenderer.wrapMessageParagraph((ReportTemplate) this.source.getTemplate(), "report.ses.nodata",
            		new String[]{firstUpdate, scope, noDataPeriod});
        if (writeMain) {        
	        mainWriter.print("<tr>");
	        mainWriter.print("<td  class=\"style-topborder\" colspan=\"" +
	        		columnSpan + "\" align=\"left\">");			
	        mainWriter.print(nodata + "</td>");
	        mainWriter.println("</tr>");
        }
        if (writeSecondary) {
	        secondaryWriter.print("<tr>");
	        secondaryWriter.print("<td  class=\"style-topborder\" colspan=\"" +
	        		columnSpan + "\" align=\"left\">");			
	        secondaryWriter.print(nodata + "</td>");
	        secondaryWriter.println("</tr>");
        }
    }
 
	/**
	 * All rules are joined in a buffer and printed once, inside the comment markers that
	 * writeHtmlHead places around them.
	 */
	private void writeStyles(PrintWriter writer) {
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < styles.length; i++)
            buf.append(styles[i] + ReportRenderer.LINE_SEPARATOR);        
        writer.print(buf);
    }

	/**
	 * Must follow all group and row calls, because the navigation it renders is built from the
	 * anchors they registered.
	 */
	public void AddFooter() {
		if (writeMain) writeFooter(mainWriter, false);
		if (writeSecondary) writeFooter(secondaryWriter, true);
	}
	
	/**
	 * The legend goes at the end of the inner table, then the inner table, its cell and row, and
	 * the outer table are closed in that order before the navigation, the footer and the page end.
	 */
	private void writeFooter(PrintWriter writer, boolean asEmail) {
		if (source.getTemplate().isShowLegend()) {
			if (asEmail)
				writer.print(ReportRenderer.buildLegend(true, (ReportTemplate) source.getTemplate()));
			else
				writer.print(ReportRenderer.buildLegend(false, (ReportTemplate) source.getTemplate()));
		}        	
		writer.print(
				"</table></td></tr>" +
				"</table>" +
				ReportRenderer.navigationSelectHtml(anchors) +
				ReportRenderer.footerHtmlFor(source.getTemplate()) + ReportRenderer.LINE_SEPARATOR +
				"</body>" +	ReportRenderer.LINE_SEPARATOR +
				"</html>" + ReportRenderer.LINE_SEPARATOR);
	}

	/**
	 * Output is buffered, so a file is only certain to be complete once its stream is closed here.
	 */
	public void Close() {
		if (writeMain) mainWriter.close();
		if (writeSecondary) secondaryWriter.close();
	}

	/**
	 * A repeated key is ignored, so the navigation lists each anchor once in first-seen order.
	 */
	private void registerAnchor(String key) {
		if (!anchors.contains(key))
			anchors.add(key);
	}

	/**
	 * Replaces the five HTML-special characters with entities and leaves others unchanged; null in
	 * gives null out, for example a&b becomes a&amp;b.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return null;
		final StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

}
