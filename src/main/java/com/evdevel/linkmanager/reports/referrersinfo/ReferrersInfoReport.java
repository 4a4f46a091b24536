package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Collection;

/**
 * The Referrers Info printed report
 */
public class ReferrersInfoReport extends EmailNotifyingReport
{
	/**
	 * Creates a new ReferrersInfoReport
	 * @param prj the project which contains the selected URLs
	 * @param ts  the template to use when printing this report
	 * @param elevated flag passed on to the base report
	 */
	public ReferrersInfoReport(
			AbstractProject prj, 
			AbstractReportTemplate ts, 
			boolean elevated) throws IOException, DocumentException
	{
		super(prj, ts, elevated);
		settings = (ReportTemplate)ts;
		
		// pick the writer matching the output format
		if (ts.getExtension() == 2)
			writer = new HtmlReferrersReport(this);
		
		// Extension codes 2, 0, 3 and 5 select HtmlReferrersReport, ReferrersInfoPdfReport,
		// TextReportWriter and XmlReportWriter. Any other code leaves writer null.
		if (ts.getExtension() == 0)
			writer = new ReferrersInfoPdfReport(this);
		
		if (ts.getExtension() == 3)
			writer = new TextReportWriter(this, settings);
		
		if (ts.getExtension() == 5)
			writer = new XmlReportWriter(this);
	}

	/**
	 * Only the resource section carries content; the other section factories return null.
	 */
	@Override
	public ReportSection createIntroSection(
			Object query, 
			Collection projects)
	{
		return null;
	}

	@Override
	public ReportSection createProjectHeader(
			Object prevPrj, 
			Object query,
			Collection resources)
	{
		return null;
	}

	@Override
	public ReportSection createSectionHeader(
			Collection tmpPrjList, 
			Collection tmpResList)
	{
		return null;
	}

	@Override
	public ReportSection createSubSection(
			Collection resources, 
			Object query)
	{
		return null;
	}
	
	@Override
	public boolean hasResourceSections()
	{
		return false;
	}

	/**
	 * Provides the single printable section of this report
	 * @return The printable section
	 */
	@Override
	public ReportSection createResourceSection()
	{
		// Created on first call and reused afterwards, so every caller gets the same section. The
		// page-break and repeat-header flags are reapplied on each call.
		if (printableSection == null)
			printableSection = new ReferrersInfoPrintableSection(this);
		
		printableSection.setPageBreak(false);
		printableSection.setRepeatHeaders(true);
		
		return printableSection;
	}
	
	@Override
	public ReportSection createResultsSection(
			Object query, 
			Object prj)
	{
		return null;
	}

	@Override
	public ReportSection createStatsSection(
			Object query, 
			Object lastParams, 
			Object currPrjResources, 
			Object prjList)
	{
		return null;
	}

	@Override
	public ReportSection createLegend(
			Object query, Object withSections)
	{
		return null;
	}

	@Override
	public void beforeDataSection()
	{}

	/**
	 * Gets the report name.
	 * @return The name of this report
	 */
	@Override
	public String getReportName()
	{
		return Message.Arg(Application.getResources(), "report.refinfo");
	}

	/**
	 * Provides the report writer object. 
	 * @return the report writer object
	 */
	@Override
	public IReportWriter getWriter()
	{
		return writer;
	}
	
	@Override
	public boolean hasSingleSection()
	{
		return true;
	}
	
	public boolean hasCharts()
	{
		return false;
	}
	
	private ReferrerReportWriter writer;
	private ReportTemplate settings;
	private ReferrersInfoPrintableSection printableSection;
}
