/*
 * Builds the link text overview report from a template and chooses an output writer by the
 * template's extension code. It forwards the domain header, link row, body-end and no-data calls
 * to that writer. The report data comes from the template's delegate and supplies the domain
 * columns. Of the section factories, only getSummarySection returns an object: one
 * LinkTextOverviewSection, created lazily and reused, with each request counted. releaseResources
 * drops the data and the summary.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.LinkTextReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

public class OverviewReport extends EmailNotifyingReport
{
	private LinkTextReport reportData;
	private LinkReportWriter writer;
	private int usageCount = 0;
	private LinkTextOverviewSection summary;
	public OverviewReport(AbstractProject project, AbstractReportTemplate template, boolean drawForSend)
		throws IOException, DocumentException
	{
		super(project, template, drawForSend);
		// The template's delegate must be a LinkTextReport, otherwise the cast throws
		// ClassCastException.
		reportData = (LinkTextReport)template.getTemplateDelegate();
		// Extension 2 selects HTML, 0 PDF, 3 text and 5 XML; any other value leaves writer null,
		// and getWriter then returns null. Each writer receives this report and reads its template
		// while being constructed.
		int f = template.getExtension();
		if (f == 2)
		{
			writer = new HtmlReportWriter(this);
		}
		if (f == 0)
		{
			writer = new PdfReportWriter(this);
		}
		if (f == 3)
		{
			writer = new TextReportWriter(this);
		}
		if (f == 5)
		{
			writer = new XmlReportWriter(this);
		}

	}

	LinkTextReport getReportData()
	{
		return reportData;
	}

	/**
	 * Returns null, as do the other generic section factories below except getSummarySection.
	 */
	@Override
	public ReportSection createListSection(Object rowHeader, Collection data)
	{
		return null;
	}

	@Override
	public ReportSection createTableSection(Object columnKey, Object rowKey,
			Collection valueHeaders)
	{

		return null;
	}

	@Override
	public ReportSection createCollectionSection(Collection rowHeaders,
			Collection columnHeaders)
	{
		return null;
	}

	@Override
	public ReportSection createCollectionObjectSection(Collection rowHeaders,
			Object columnHeader)
	{
		return null;
	}

	/** The template the report is made from. */
	public ReportTemplate getSettings()
	{
		return (ReportTemplate) getTemplate();
	}

	@Override
	public ReportSection getSummarySection()
	{
		// The summary is created once and then reused. Each call resets it to unsorted and visible
		// and increments usageCount, which getUsageCount exposes.
		if (summary == null)
		{
			summary = new LinkTextOverviewSection(this);
		}
		summary.setSortable(false);
		summary.setVisible(true);
		usageCount++;
		return summary;
	}

	@Override
	public ReportSection createPairSection(Object header1, Object header2)
	{
		return null;
	}

	@Override
	public ReportSection createQuadSection(Object h1, Object h2, Object h3,
			Object h4)
	{
		return null;
	}

	@Override
	public ReportSection createDualSection(Object o1, Object o2)
	{
		return null;
	}

	@Override
	public void releaseResources()
	{
		// After this call, getSummarySection builds a new summary section on its next call.
		reportData = null;
		summary = null;
	}

	@Override
	public String getReportTitle()
	{
		return Message.Arg(
			Application.getResourceBundle(),
			"report.linktext.overview");
	}

	@Override
	public IReportWriter getWriter()
	{
		return writer;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public boolean isSortable()
	{
		return false;
	}

	/**
	 * Domain rows in column order; HtmlReportWriter uses their count to compute column spans.
	 */
	Vector getDomains()
	{
		return reportData.getDomainRows();
	}

	public void writeDomainHeaders(boolean b, Vector headerRow)
	{
		writer.writeDomainHeaders(b, headerRow);
	}

	public void writeLinkRow(int index, String linkText, Vector row, Color linkColor)
	{
		writer.writeLinkRow(index, linkText, row, linkColor);
	}

	/**
	 * Forwards only the body-end step to the writer.
	 */
	public void writeBody()
	{
		writer.writeBodyEnd();
	}

	public void writeNoDataMessage()
	{
		writer.AddNoDataMessage();
	}

	int getUsageCount()
	{
		return usageCount;
	}

	@Override
	public boolean isGroupable()
	{
		return false;
	}
}
