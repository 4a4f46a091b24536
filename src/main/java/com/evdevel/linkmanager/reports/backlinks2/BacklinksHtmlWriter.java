/*
 * Writes a backlinks report as a tagged XML-style stream, in UTF-8, to the report's output file.
 * The constructor formats the dates and rank filter once. AddHeader opens <report>, then each
 * addDomainComparison or addReferrerTable opens a <group> with a <table> of column headers,
 * addReferrerRow appends <tablerow> elements, and AddFooter closes the open group and the <report>
 * element. The groupOpen flag links these steps: a group stays open for its rows and closeGroup
 * ends it when the next group, section title or footer starts. Close flushes and closes the
 * buffered writer.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReferrerRankReport;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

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
import java.util.Set;

public class BacklinksHtmlWriter implements IReportWriter, OverviewWriter
{
	private PrintableReport reportSource;
	/**
	 * Buffered and not auto-flushed, so written text is only sure to reach the file once Close
	 * runs.
	 */
	private PrintWriter out;
	private String reportDate;
	private String previousReportDate;
	private String primaryDomains;
	private String secondaryDomains;
	/**
	 * Stays null when the filter is -100, which AddNoDataMessage turns into an empty string.
	 */
	private String rankFilterKey;
	private String rankFilterValue;
	/**
	 * True while a <group> and its <table> are open and waiting for rows; closeGroup is the only
	 * place that resets it.
	 */
	private boolean groupOpen;

	public BacklinksHtmlWriter(PrintableReport report)
		throws UnsupportedEncodingException, FileNotFoundException
	{
		reportSource = report;
		
		// A day of -1 is shown as the no-update message; any other value is a Julian day converted
		// to a Gregorian date and formatted.
		int today = reportSource.getTemplate().getReportDay();
		
		reportDate = (today == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(today).GetGregorianDate());

		int previousDate = reportSource.getTemplate().getPreviousReportDay();
		
		previousReportDate = (previousDate == -1) ? Message.Arg(Application.getMessages(), "cr.noupdate") : Application.GetDateFormatter().format(new JulianDay(previousDate).GetGregorianDate());

		// Option groups 2 and 3 hold the primary and secondary domain selections; their names are
		// used only in the no-data message.
		int primaryDomainIndex = reportSource.getTemplate().getSelectedIndex(2);
		primaryDomains = reportSource.getTemplate().getOptionName(2, primaryDomainIndex);

		int secondaryDomainsIndex = reportSource.getTemplate().getSelectedIndex(3);
		secondaryDomains = reportSource.getTemplate().getOptionName(3, secondaryDomainsIndex);
		
		// Filter encoding: -100 means all URLs, 100 and above an exact rank (105 gives "5"), 0 to
		// 99 a rank above (30 gives "30"), other negatives a rank beyond (-20 gives "20").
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

		// Opening the stream creates or overwrites the output file and throws
		// FileNotFoundException if it cannot be opened.
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportSource.getOutputFile()),"utf-8")));
	}

	public void AddHeader()
	{
		out.println("<report>");
		out.println("\t<reportheader>");
		
		// A company block is written only when a company id other than -1 is set.
		if(reportSource.getTemplate().getCompanyId() != -1)
		{
			ReportRenderer.writeCompanyXml(out, (ReportTemplate) reportSource.getTemplate());
		}
		
		out.println("\t\t<title>"+ReportRenderer.escapeXml(reportSource.getTemplate().getReportTitle())+"</title>");
		out.println("\t\t<project>"+ReportRenderer.escapeXml(reportSource.getProject().getName())+"</project>");
		out.println("\t\t<date>"+reportDate+"</date>");
		out.println("\t\t<previousdate>"+previousReportDate+"</previousdate>");
		out.println("\t</reportheader>");
	}

	public void AddNoDataMessage()
	{
		out.print("\t\t<nodata>");
		// Without a previous report, the no-update message replaces the formatted previous date
		// even when one was computed.
		String previousDate = reportSource.getTemplate().hasPreviousReport() ? previousReportDate : Message.Arg(Application.getMessages(), "cr.noupdate");
		// Option group 8 names the search engine passed into the message.
		int searchEngineIndex = reportSource.getTemplate().getSelectedIndex(8);
		String searchEngineName = reportSource.getTemplate().getOptionName(8, searchEngineIndex);

		// Argument order is report date, previous date, secondary domains, primary domains, rank
		// filter label, rank value, search engine.
		out.print(ReportRenderer.wrapMessageParagraph(reportSource.getTemplate(), "report.referrers.nodata", new String[]{reportDate, previousDate, secondaryDomains, primaryDomains, rankFilterKey == null ? "" : Message.Arg(Application.getMessages(), rankFilterKey), rankFilterValue, searchEngineName}));
		out.print("\t\t</nodata>");
	}
	
	public void AddFooter()
	{
		// Closes any table group that is still open, so the footer is written outside it.
		closeGroup();
	
		if(reportSource.getTemplate().getCompanyId() != -1)
		{
			out.println("\t<reportfooter>");
			ReportRenderer.writeCompanyXml(out, (ReportTemplate) reportSource.getTemplate());
			out.println("\t</reportfooter>");
		}

		out.println("</report>");
	}

	public void Close()
	{
		if(out != null)
			out.close();
	}

	private void closeGroup()
	{
		if(groupOpen)
		{
			// The flag is cleared before writing, so a second call writes nothing.
			groupOpen = false;
			out.println("\t\t</table>");
			out.println("\t</group>");			
		}
	}

	public void addDomainComparison(ArrayList primaryTargets, ArrayList secondaryTargets, boolean forOverview)
		throws Exception
	{
		// Ends the previous group first and then marks this one open, leaving its <table> unclosed
		// so that later rows land inside it.
		closeGroup();
		groupOpen = true;

		ReferrerRankReport reportType = (ReferrerRankReport)reportSource.getTemplate().getReportType();
		
		out.println("\t<group>");

		out.println("\t\t<primary>");
			
		for(int i = 0; i < primaryTargets.size(); i++)
		{
			TargetDomain domain = (TargetDomain)primaryTargets.get(i);

			out.println("\t\t\t<targeturl>");
			out.println("\t\t\t\t<url>" + ReportRenderer.escapeXml(domain.GetDomain()) + "</url>");
			out.println("\t\t\t\t<color>" + WebUtils.GetHexStringFromColor(domain.GetColor()) + "</color>");
			out.println("\t\t\t</targeturl>");
		}

		out.println("\t\t\t<operation>");
			
		// Operation 0 writes the iteration label and 1 the union label; any other value leaves the
		// <operation> element empty.
		switch(((ReportTemplate)reportSource.getTemplate()).getPrimaryOperation())
		{
			case 0 :
				out.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "iteration"));
				break;
			case 1 :
				out.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "union"));
				break;
			default :
		}

		out.println("\t\t\t</operation>");

		out.println("\t\t</primary>");

		// operation
		out.println("\t\t<operation>");
			
		// Only values 2 (intersection) and 3 (difference) produce text; others leave the element
		// empty.
		switch(((ReportTemplate)reportSource.getTemplate()).getDomainsOperation())
		{
			case 2 :
				out.println("\t\t\t" + Message.Arg(Application.getMessages(), "intersection"));
				break;
			case 3 :
				out.println("\t\t\t" + Message.Arg(Application.getMessages(), "difference"));
				break;
			default :
		}
			
		out.println("\t\t</operation>");

		// secondary
		out.println("\t\t<secondary>");

		for(int i = 0; i < secondaryTargets.size(); i++)
		{
			TargetDomain domain = (TargetDomain)secondaryTargets.get(i);
				
			out.println("\t\t\t<targeturl>");
			out.println("\t\t\t\t<url>" + ReportRenderer.escapeXml(domain.GetDomain()) + "</url>");
			out.println("\t\t\t\t<color>" + WebUtils.GetHexStringFromColor(domain.GetColor()) + "</color>");
			out.println("\t\t\t</targeturl>");
		}

		out.println("\t\t\t<operation>");
			
		switch(((ReportTemplate)reportSource.getTemplate()).getSecondaryOperation())
		{
			case 0 :
				out.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "iteration"));
				break;
			case 1 :
				out.println("\t\t\t\t" + Message.Arg(Application.getMessages(), "union"));
				break;
			default :
		}
			
		out.println("\t\t\t</operation>");

		out.println("\t\t</secondary>");

		// table

		out.println("\t\t<table>");

		// index
	
		out.println("\t\t\t<tablecolumn>"+Message.Arg(Application.getMessages(), "index")+"</tablecolumn>");

		// content
			
		out.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(reportType.describe(0)) + "</tablecolumn>");

		// After the index and describe(0) columns, column i from 1 upward is written only when
		// columnsFilter[i] is true. With three type codes and filter values false and true at 1
		// and 2, the headers are index, describe(0), describe(2).
		int [] typeCodes = reportType.getTypeCodes();
		boolean[] columnsFilter = reportSource.getTemplate().getColumnsFilter();

		for(int i=1; i<typeCodes.length; i++)
		{
			if(columnsFilter[i]==true)
			{
				out.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(reportType.describe(i)) + "</tablecolumn>");
			}
		}			
	}

	/**
	 * Writes the header with index, describe(0), describe(1) and one column per referrer domain;
	 * the report must be a BacklinksOverviewReport or the cast fails.
	 */
	public void addReferrerTable(boolean forOverview)
		throws Exception
	{
		closeGroup();
		groupOpen = true;

		ReferrerRankReport reportType = (ReferrerRankReport)reportSource.getTemplate().getReportType();

		Set referrerSet = ((BacklinksOverviewReport)reportSource).getSortedReferrers();

		out.println("\t<group>");

		out.println("\t\t<table>");

		// index
	
		out.println("\t\t\t<tablecolumn>"+Message.Arg(Application.getMessages(), "index")+"</tablecolumn>");

		// content
			
		out.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(reportType.describe(0)) + "</tablecolumn>");

		out.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(reportType.describe(1)) + "</tablecolumn>");

		Iterator it = referrerSet.iterator();

		while(it.hasNext())
		{
			TargetDomain searchEngine = (TargetDomain) it.next();

			out.println("\t\t\t<tablecolumn>" + ReportRenderer.escapeXml(searchEngine.GetDomain()) + "</tablecolumn>");
		}
	}

	/**
	 * Must follow addReferrerTable, whose open table receives the row. Referrers are iterated in
	 * the same sorted order as the header so that values line up with their columns.
	 */
	public void addReferrerRow(int index, LinkArray currentLink, Hashtable previousLinks)
		throws Exception
	{
		ReferrerRankReport reportType = (ReferrerRankReport)reportSource.getTemplate().getReportType();

		out.println("\t\t\t<tablerow>");
		
		// The stored index is zero-based; the written index starts at 1.
		writeNameValue(Message.Arg(Application.getMessages(), "index"), Integer.toString(index+1));
		writeNameValue(reportType.describe(0), ReportRenderer.joinUrl(currentLink.GetDomain(), currentLink.GetURL()));
		
		writeRankColumn(reportType.describe(1), currentLink);
		
		Iterator it = ((BacklinksOverviewReport)reportSource).getSortedReferrers().iterator();

		while(it.hasNext())
		{
			TargetDomain p = (TargetDomain)it.next();

			// Changes are looked up by referrer id; a referrer with no entry is written as 0 now
			// and 0 before.
			LinksCountChange change = (LinksCountChange)previousLinks.get(p.GetID());

			if(change != null)
				writeRankColumn(p.GetDomain(), change.GetLinksCount(), change.GetPreviousLinksCount());
			else
				writeRankColumn(p.GetDomain(), 0, 0);
		}

		out.println("\t\t\t</tablerow>");
	}

	private void writeNameValue(String name, String value)
	{
		out.println("\t\t\t\t<tablecolumn>");
		out.println("\t\t\t\t\t<name>" + ReportRenderer.escapeXml(name) + "</name>");
		out.println("\t\t\t\t\t<value>" + ReportRenderer.escapeXml(value) + "</value>");
		out.println("\t\t\t\t</tablecolumn>");
	}

	private void writeRankColumn(String name, IRankChange linkArray)
	{
		writeRankColumn(name, linkArray.GetRank(), linkArray.GetPreviousRank());
	}

	/**
	 * Writes the current and previous values as plain integers, with no escaping needed.
	 */
	private void writeRankColumn(String name, int rank, int pastRank)
	{
		out.println("\t\t\t<tablecolumn>");
		out.println("\t\t\t\t<name>" + ReportRenderer.escapeXml(name) + "</name>");
		out.println("\t\t\t\t<value>" + Integer.toString(rank) + "</value>");
		out.println("\t\t\t\t<previousvalue>" + Integer.toString(pastRank) + "</previousvalue>");
		out.println("\t\t\t</tablecolumn>");
	}

	/**
	 * Nothing to do here; the open group is closed by the next group, title or footer.
	 */
	public void endSection()
	{
	}

	/**
	 * Writes a group holding only the title and colour and closes it at once, since it has no
	 * table.
	 */
	public void addSectionTitle(String title, Color c)
	{
		// Closes any open table group so the title group is not nested inside it.
		closeGroup();

		out.println("\t<group>");
		out.println("\t\t<targeturl>");
		out.println("\t\t\t<url>" + ReportRenderer.escapeXml(title) + "</url>");
		out.println("\t\t\t<color>" + WebUtils.GetHexStringFromColor(c) + "</color>");
		out.println("\t\t</targeturl>");
		out.println("\t</group>");
	}
}
