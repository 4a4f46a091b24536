/*
 * Builds one section of the backlinks overview report. prepare loads the items, then buildSection
 * loads referrer changes for all domain paths between the current and previous items and fills
 * links2 with this section's referrers. It then writes the target URL and summary, one row per
 * referrer with its per-target changes, and flushes the writer.
 */
package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.WebUtils;

import java.util.logging.Level;

public class OverviewBacklinksSection extends ReferrerAggregateSection
{
	public OverviewBacklinksSection(PrintableReport report)
	{
		super(report);
	}
	
	@Override
	public String[] getRowValues()
	{
		// Returns the section index, the section count and the path joined to the domain; a null
		// path or domain is treated as an empty string.
		return new String[] {
			String.valueOf(((BacklinksOverviewReport)report).getSectionIndex()),
			String.valueOf(report.getSectionCount()),
			WebUtils.CombineURLandDomain(((BacklinksOverviewReport)report).getPath() != null ? ((BacklinksOverviewReport)report).getPath().GetPath(): "", ((BacklinksOverviewReport)report).getDomain() != null ? ((BacklinksOverviewReport)report).getDomain().GetDomain() : "")
		};
	}
	
	@Override
	public void buildSection()
	{
		BacklinksOverviewReport report = (BacklinksOverviewReport) this.report;
		
		// The changes of every target are loaded once; links2, which the empty check below reads,
		// gets the referrers of this section's domain and path.
		report2.loadReferrerChanges(this, report.getAllDomainPaths(), findCurrentItem(), findPreviousItem());
		loadLinksFrom(report2.getChangeResultSet(), report2.collectSet(report.getDomainPaths()));

		boolean isEmpty = links2 == null || links2.size() == 0;
		
		ReportTemplate template = (ReportTemplate) this.report.getTemplate();
		
		// The target URL is skipped only when the section is empty and empty sections are hidden,
		// but the summary is always written; failures are logged at INFO and building continues.
		try
		{
			if(isEmpty)
			{
				if(!template.hidesEmptySections())
				{
					report.writeTargetUrl(isEmpty);
				}
			}
			else
			{
				report.writeTargetUrl(isEmpty);
			}
			report.writeSummary(isEmpty);
		}
		catch (Exception e)
		{
			Application.log(Level.INFO,"Could not add report overview header", e);
		}

		if(isEmpty)
		{
			if(!template.hidesEmptySections())
			{
				report.showNoData();
				report.flushWriter();
			}
			// With hidden empty sections the writer is not flushed here.
			return;
		}

		for(int i = 0; i < links2.size(); i++)
		{
			LinkArray currentLink = (LinkArray)links2.elementAt(i);

			try
			{
				// Each referrer's changes are looked up by its gathered referrer id; a failing row
				// is logged and skipped, so the remaining rows are still written.
				report.writeLinks(i, currentLink, report.getChangesForKey(currentLink.GetReferrerURLInfo().GetGatheredReferrerID()));
			}
			catch(Exception e)
			{
				Application.log(Level.INFO,"Failed to add overview section table row for referrer : " + currentLink.GetDisplayString(), e);
			}
		}
		
		report.flushWriter();
	}
	
	@Override
	public String getTitle()
	{
		return "Backlinks Overview Report section # " + ((BacklinksOverviewReport)report).getSectionIndex();
	}

	@Override
	public void prepare()
	{
		loadItems();
	}
}
