/*
 * Writes a link-text report as a UTF-8 CSV file. The constructor opens the output file and
 * prepares the update-date, rank-filter and period strings. Callers then write the header, table
 * headers followed by detail or summary rows (or a no-data message), the footer, and finally call
 * Close, which flushes the buffered output to disk. Only a non-summary table header sets
 * sectionName, and every later row starts with that value. Chart and end-of-table calls write
 * nothing.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.jfree.chart.JFreeChart;

public class TextReport implements LinkTextReportWriter
{
	private LinkTextPieReport settings;
	private PrintWriter writer;
	private String updateDate;
	private String rankFilterLabel, rankFilterValue;
	private String periodLabel;
	private String sectionName;

	public TextReport(LinkTextPieReport o) throws FileNotFoundException, UnsupportedEncodingException
	{
		this.settings = o;

		int updateDateValue = settings.getTemplate().getLastUpdateDay();
		// A value of -1 means no update is recorded, so a localized placeholder is used. Any other
		// value is a Julian day number, converted to a Gregorian date and then formatted.
		updateDate = updateDateValue == -1 ? Message.Arg(Application.getResources(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(updateDateValue)
		        .GetGregorianDate());

		// The index packs both the filter mode and the rank. -100 means all URLs and leaves the
		// label null. 100 or more means an exact rank, so 103 gives "3". 0 to 99 means ranks above
		// the value. Other negatives mean ranks beyond the absolute value, so -5 gives "5".
		int filterIndex = ((ReportTemplate) settings.getTemplate()).getRankFilterIndex();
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

		// The period label comes from the option currently selected for template component 4. It
		// is used only in the no-data message.
		int filter = settings.getTemplate().getFilter(4);
		periodLabel = settings.getTemplate().getComponentLabel(4, filter);

		// The file is opened here, so construction fails if the output path cannot be opened.
		// Nothing is guaranteed to reach the file until Close.
		writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settings.getOutputPath()), "utf-8")));
	}

	/**
	 * Table header method
	 */
	public void addTableHeader(String k, Color c, boolean summaryTable, boolean domainLink)
	{
		// Summary table headers write no line. The leading separator leaves an empty cell above
		// the section-name column that each row starts with. Domain-link headers match the columns
		// written by addSummaryRow; the other headers match addTableRow.
		if (!summaryTable)
		{
			sectionName = k;
			if (domainLink)
			{
				writer.print(ReportRenderer.csvSeparator());
				writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResources(), "link.text")));
				writer.print(ReportRenderer.csvSeparator());
				writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResources(), "total.links")));
				writer.print(ReportRenderer.csvSeparator());
				writer.println(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResources(), "linking.domains")));
			} else
			{
				writer.print(ReportRenderer.csvSeparator());
				writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResources(), "link.text")));
				writer.print(ReportRenderer.csvSeparator());
				writer.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResources(), "referrer")));
				writer.print(ReportRenderer.csvSeparator());
				writer.println(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getResources(), "pagerank")));
			}
		}
	}

	/**
	 * Implements LinkTextReportWriter interface method
	 */
	public void addTableRow(LinkTextArray lta, LinkTextURL linkTextUrl, int row)
	{
		writer.print(ReportHtmlBuilder.csvQuote(sectionName));
		writer.print(ReportRenderer.csvSeparator());

		String linkText = null;
		// Null, empty or whitespace-only link text is replaced by a localized placeholder so the
		// cell is never blank.
		if (lta.GetText() == null || lta.GetText().trim().length() == 0)
			linkText = Message.Arg(Application.getResources(), "empty.text");
		else
			linkText = lta.GetText();
		writer.print(ReportHtmlBuilder.csvQuote(linkText));
		writer.print(ReportRenderer.csvSeparator());

		// The referrer column holds the referrer's domain joined with its URL path.
		String referrerUrl = ReportRenderer.joinUrl(linkTextUrl.GetReferrerDomain().GetDomain(), linkTextUrl.GetReferrerURLInfo().GetURLPath());
		writer.print(ReportHtmlBuilder.csvQuote(referrerUrl));
		writer.print(ReportRenderer.csvSeparator());

		// A negative rank means no rank is known, and the cell shows the localized "n.a" text
		// instead.
		final byte rank = linkTextUrl.GetReferrerURLInfo().GetRank();
		String rankString = rank < 0 ? Message.Arg(Application.getResources(), "n.a") : Integer.toString(rank);
		writer.println(ReportHtmlBuilder.csvQuote(rankString));
	}

	/**
	 * Add text link summary report row
	 */
	public void addSummaryRow(LinkTextArray lta, int row)
	{
		writer.print(ReportHtmlBuilder.csvQuote(sectionName));
		writer.print(ReportRenderer.csvSeparator());

		String linkText = null;
		if (lta.GetText() == null || lta.GetText().trim().length() == 0)
			linkText = Message.Arg(Application.getResources(), "empty.text");
		else
			linkText = lta.GetText();

		writer.print(ReportHtmlBuilder.csvQuote(linkText));
		writer.print(ReportRenderer.csvSeparator());

		writer.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(lta.GetTotalLinks())));
		writer.print(ReportRenderer.csvSeparator());

		writer.println(ReportHtmlBuilder.csvQuote(Integer.valueOf(lta.GetLinkingDomains())));
	}

	/**
	 * Implements LinkTextReportWriter interface method
	 */
	public void addChart(String f, JFreeChart chart)
	{}

	/**
	 * Implements LinkTextReportWriter interface method
	 */
	public void endTable()
	{}

	/**
	 * implements LinkTextReportWriter interface method
	 */
	public void AddHeader()
	{
		ReportRenderer.writeCsvHeader(writer, settings.getTemplate(), ReportRenderer.csvSeparator());
	}

	/**
	 * implements LinkTextReportWriter interface method
	 */
	public void AddNoDataMessage()
	{
		int linkTypeId = settings.getTemplate().getFilter(7);
		String linkTypeLabel = settings.getTemplate().getComponentLabel(7, linkTypeId);
		// The argument order must match the placeholders of the nodata.linktext message: update
		// date, period, rank label, rank value, link type. A null rank label (the all-URLs case)
		// becomes an empty string.
		String messageManyText = ReportRenderer.wrapMessageParagraph(settings.getTemplate(), "nodata.linktext", new String[] { updateDate,
		        periodLabel, rankFilterLabel == null ? "" : Message.Arg(Application.getResources(), rankFilterLabel), rankFilterValue, linkTypeLabel });
		writer.println(messageManyText);
	}

	/**
	 * implements LinkTextReportWriter interface method
	 */
	public void AddFooter()
	{
		ReportRenderer.writeCsvFooter(writer, settings.getTemplate(), ReportRenderer.csvSeparator());
	}

	/**
	 * implements LinkTextReportWriter interface method
	 */
	public void Close()
	{
		// Closing the PrintWriter also closes the buffered writer and file stream beneath it.
		if (writer != null)
			writer.close();
	}
}
