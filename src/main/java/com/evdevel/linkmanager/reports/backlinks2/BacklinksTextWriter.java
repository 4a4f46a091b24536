/*
 * Writes the backlinks report as delimited text, in UTF-8, to the report's output file. Each field
 * is passed through csvQuote, fields are joined by the value from ReportRenderer.csvSeparator, and
 * ReportRenderer.LINE_BREAK ends each record. The header and footer come from ReportRenderer.
 * addDomainComparison writes label and value lines for the primary domains, operations and
 * secondary domains, then the table header through addReferrerTable. addReferrerRow then writes
 * one line per referrer. No state carries between calls except the buffered writer, which Close
 * flushes and closes.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReferrerRankReport;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class BacklinksTextWriter implements IReportWriter, OverviewWriter
{
	private PrintableReport reportSource;
	private PrintWriter out;
	private String reportDate;
	private String previousReportDate;
	private String primaryDomains;
	private String secondaryDomains;
	private String rankFilterKey;
	private String rankFilterValue;
	/**
	 * Holds the field separator from csvSeparator; it goes between fields and after single-field
	 * lines, while LINE_BREAK ends records.
	 */
	private String lineSeparator;

	public BacklinksTextWriter(PrintableReport report)
		throws UnsupportedEncodingException, FileNotFoundException
	{
		lineSeparator = ReportRenderer.csvSeparator();

		reportSource = report;
		
		int today = reportSource.getTemplate().getReportDay();
		
		reportDate = (today == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(today).GetGregorianDate());

		int previousDate = reportSource.getTemplate().getPreviousReportDay();
		
		previousReportDate = (previousDate == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(previousDate).GetGregorianDate());

		int primaryDomainIndex = reportSource.getTemplate().getSelectedIndex(2);
		primaryDomains = reportSource.getTemplate().getOptionName(2, primaryDomainIndex);

		int secondaryDomainsIndex = reportSource.getTemplate().getSelectedIndex(3);
		secondaryDomains = reportSource.getTemplate().getOptionName(3, secondaryDomainsIndex);
		
		// Same encoding as the tagged writer: -100 all URLs, 105 exact rank "5", 30 above "30",
		// -20 beyond "20"; the key stays null for -100.
		int rankFilter = ((ReportTemplate)reportSource.getTemplate()).getRankFilter();
		if(rankFilter == -100)
		{
			rankFilterValue = Message.Arg(Application.getMessages(), "filter.allurls");
		}
		else if(rankFilter >= 100)
		{
			rankFilterValue = String.valueOf(rankFilter - 100);
			rankFilterKey = "filter.rank.exact";
		}
		else if(rankFilter >= 0)
		{
			rankFilterValue = String.valueOf(rankFilter);
			rankFilterKey = "filter.rank.above";
		}
		else if(rankFilter < 0)
		{
			rankFilterValue = String.valueOf(-rankFilter);
			rankFilterKey = "filter.rank.beyond";
		}

		// Creates or overwrites the output file; nothing is sure to reach it before Close.
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportSource.getOutputFile()),"utf-8")));
	}

	public void AddHeader()
	{
		ReportRenderer.writeHeader(out, reportSource.getTemplate(), lineSeparator);
	}

	public void AddNoDataMessage()
	{
		// Without a previous report, the no-update message is used in place of the formatted
		// previous date.
		String previousDate = reportSource.getTemplate().hasPreviousReport() ? previousReportDate : Message.Arg(Application.getMessages(), "cr.noupdate");
		int searchEngineIndex = reportSource.getTemplate().getSelectedIndex(8);
		String searchEngineName = reportSource.getTemplate().getOptionName(8, searchEngineIndex);

		out.print(ReportRenderer.wrapMessageParagraph(reportSource.getTemplate(), "report.referrers.nodata", new String[]{reportDate, previousDate, secondaryDomains, primaryDomains, rankFilterKey == null ? "" : Message.Arg(Application.getMessages(), rankFilterKey), rankFilterValue, searchEngineName}));
	}
	
	public void AddFooter()
	{
		ReportRenderer.writeFooter(out, reportSource.getTemplate(), lineSeparator);
	}

	public void Close()
	{
		if(out != null)
			out.close();
	}

	public void addDomainComparison(ArrayList primaryTargets, ArrayList secondaryTargets, boolean forOverview)
		throws Exception
	{
		// Each label line ends with the separator before the break, so it has a trailing empty
		// field.
		out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "primary.domain")));
		out.print(lineSeparator);

		out.print(ReportRenderer.LINE_BREAK);
			
		for(int i = 0; i < primaryTargets.size(); i++)
		{
			TargetDomain domain = (TargetDomain)primaryTargets.get(i);
			
			out.print(ReportHtmlBuilder.csvQuote(domain.GetDomain()));
			out.print(lineSeparator);
			out.print(ReportRenderer.LINE_BREAK);
		}

		out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "primary.ops")));
		out.print(lineSeparator);
			
		out.print(ReportRenderer.LINE_BREAK);

		// Operation 0 prints iteration and 1 union; any other value leaves a blank line.
		switch(((ReportTemplate)reportSource.getTemplate()).getPrimaryOperation())
		{
			case 0 :
				out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "iteration")));
				break;
			case 1 :
				out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "union")));
				break;
			default :
		}
			
		out.print(ReportRenderer.LINE_BREAK);
	
		out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "ops")));
		out.print(lineSeparator);

		out.print(ReportRenderer.LINE_BREAK);
	
		// Only 2 (intersection) and 3 (difference) print a label; other values leave the line
		// blank.
		switch(((ReportTemplate)reportSource.getTemplate()).getDomainsOperation())
		{
			case 2 :
				out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "intersection")));
				break;
			case 3 :
				out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "difference")));
				break;
			default :
		}
			
		out.print(ReportRenderer.LINE_BREAK);
			
		out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "secondary.domain")));
		out.print(lineSeparator);
			
		out.print(ReportRenderer.LINE_BREAK);

		for(int i = 0; i < secondaryTargets.size(); i++)
		{
			TargetDomain domain = (TargetDomain)secondaryTargets.get(i);

			out.print(ReportHtmlBuilder.csvQuote(domain.GetDomain()));
			out.print(lineSeparator);
			
			out.print(ReportRenderer.LINE_BREAK);
		}

		out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "secondary.ops")));
		out.print(lineSeparator);
			
		out.print(ReportRenderer.LINE_BREAK);

		switch(((ReportTemplate)reportSource.getTemplate()).getSecondaryOperation())
		{
			case 0 :
				out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "iteration")));
				break;
			case 1 :
				out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "union")));
				break;
			default :
		}
			
		out.print(ReportRenderer.LINE_BREAK);

		// The table header is written as part of the comparison, so callers do not call it again
		// after this.
		addReferrerTable(forOverview);
	}

	public void addReferrerTable(boolean forOverview)
		throws Exception
	{
		// For the overview variant no header line is written at all.
		if(!forOverview)
		{
			ReferrerRankReport reportType = (ReferrerRankReport)reportSource.getTemplate().getReportType();

			out.print(ReportHtmlBuilder.csvQuote(Message.Arg(Application.getMessages(), "index")));

			out.print(lineSeparator);
			
			out.print(ReportHtmlBuilder.csvQuote(reportType.describe(0)));
		
			out.print(lineSeparator);
			
			out.print(ReportHtmlBuilder.csvQuote(reportType.describe(1)));

			// Header columns follow the getSortedReferrers order, which addReferrerRow repeats so
			// values fall under the right domain; the cast requires a BacklinksOverviewReport.
			Iterator it = ((BacklinksOverviewReport)reportSource).getSortedReferrers().iterator();
		
			while(it.hasNext())
			{
				TargetDomain searchEngine = (TargetDomain) it.next();

				out.print(lineSeparator);

				out.print(ReportHtmlBuilder.csvQuote(searchEngine.GetDomain()));
			}

			out.print(ReportRenderer.LINE_BREAK);
		}
	}

	public void addReferrerRow(int index, LinkArray currentLink, Hashtable previousLinks)
		throws Exception
	{
		// The stored index is zero-based; the written one starts at 1.
		out.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(index + 1)));

		out.print(lineSeparator);
			
		out.print(ReportHtmlBuilder.csvQuote(ReportRenderer.joinUrl(currentLink.GetDomain(), currentLink.GetURL())));

		out.print(lineSeparator);

		// A rank of -1 is shown as "-"; the marker from comparing previous and current rank
		// follows in parentheses, in the form rank(marker).
		out.print(ReportHtmlBuilder.csvQuote((currentLink.GetRank() == -1 ? "-" : Integer.toString(currentLink.GetRank())) + "(" + ReportRenderer.compareMarker(currentLink.GetPreviousRank(), currentLink.GetRank()) + ")"));
					
		Iterator it = ((BacklinksOverviewReport)reportSource).getSortedReferrers().iterator();

		while(it.hasNext())
		{
			// The separator comes before each referrer value, so the line has no trailing
			// separator.
			out.print(lineSeparator);
			
			TargetDomain p = (TargetDomain)it.next();

			LinksCountChange change = (LinksCountChange)previousLinks.get(p.GetID());

			// Referrers with no change entry show "-".
			if(change == null)
				out.print(ReportHtmlBuilder.csvQuote("-"));
			else
			{
				// The current count is shown only when positive, then the movement marker. When
				// the count fell to zero or below from a positive value, the previous count
				// follows instead; for example, 3 before and 0 now gives the marker and then 3.
				// These parts are printed back to back within this referrer's column.
				if(change.GetLinksCount() > 0)
				{
					out.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(change.GetLinksCount())));
				}

				String movement = "("+ReportRenderer.compareMarker(change.GetPreviousLinksCount(), change.GetLinksCount())+")";

				out.print(ReportHtmlBuilder.csvQuote(movement));
					
				if(change.GetLinksCount() <= 0  && change.GetPreviousLinksCount() > 0)
				{
					out.print(ReportHtmlBuilder.csvQuote(Integer.valueOf(change.GetPreviousLinksCount())));
				}
			}
		}

		out.print(ReportRenderer.LINE_BREAK);
	}

	/**
	 * Nothing to finish; every method writes complete lines.
	 */
	public void endSection()
	{
	}

	/**
	 * Only the title is written; the colour is not used in text output.
	 */
	public void addSectionTitle(String title, Color c)
	{
		out.print(ReportHtmlBuilder.csvQuote(title));

		out.print(lineSeparator);
		
		out.print(ReportRenderer.LINE_BREAK);
	}
}
