/*
 * Fills one advanced backlinks section: prepareData loads the periods, then populate loads
 * keywords and the links for the primary and selected domain summaries over those periods, sorts
 * them by the template's column and direction, and has the report write them. An empty section
 * writes its domain filters, a no-data message and the report's finish, unless the template hides
 * empty sections, in which case it writes nothing.
 */
package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.reports.PrintableReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

public class AdvancedBacklinksSection extends AbstractBacklinksSection
{
	public AdvancedBacklinksSection(PrintableReport report)
	{
		super(report);
	}
	
	@Override
	protected void addSummaryRow(int targetsCount, int linksCount, int recognizedLinksCount, int deletedLinksCount, int previousBacklinksCount, int previousRecognizedBacklinksCount)
	{
	}
	
	@Override
	public String[] getSectionArguments()
	{
		return new String[] {
			String.valueOf((report).getSectionIndex()),
			String.valueOf(report.getSectionCount())
		};
	}

	@Override
	public void populate()
	{
		BacklinksReport report = this.report;
		ReportTemplate template = (ReportTemplate) this.report.getTemplate();
		
		ArrayList primaryTargets = report.getDomainSummaries();
		ArrayList secondaryTargets = report.getSelectedDomainSummaries();

		keywords = ((Project) this.report.getProject()).getDatabase().getKeywordsFrom(this);
		collectLinks(report.loadLinksByOps(this, primaryTargets, secondaryTargets, getStartPeriod(), getEndPeriod()));

		// The template's sort column is shifted up by one for the comparator, so template column 0
		// sorts on comparator column 1; ascending is the inverse of the template's descending
		// flag.
		linkComparator.setSortColumn(template.getSortColumn() + 1);
		linkComparator.setAscending(!template.isSortDescending());
		
		// A null link list counts as empty, the same as a list with no entries.
		boolean isEmpty = links == null || links.size() == 0;
		
		// Filters are skipped only when the section is empty and the template hides empty
		// sections; a failure here is logged at INFO and the section still goes on.
		try
		{
			if(isEmpty)
			{
				if(!template.hidesEmptySections())
				{
					report.writeDomainFilters(isEmpty);
				}
			}
			else
			{
				report.writeDomainFilters(isEmpty);
			}
		}
		catch (Exception e)
		{
			Application.log(Level.INFO,"Could not add report table header", e);
		}

		if(isEmpty)
		{
			if(!template.hidesEmptySections())
			{
				report.writeNoDataMessage();
				report.finishReport();
			}
			// When empty sections are hidden, finishReport is not called for this section.
			return;
		}

		Collections.sort(links, linkComparator);

		try
		{
			(report).writeLinksOf(links);
		}
		catch (Exception e)
		{
			Application.log(Level.SEVERE,"Could not add report rows", e);
			// Unlike the header step, a row failure is rethrown, so finishReport is never reached
			// for this section.
			throw new RuntimeException("Could not add report rows", e);
		}
		
		(report).finishReport();
	}

	@Override
	public String getTitle()
	{
		return "Backlinks Report advanced section # " + (report).getSectionIndex();
	}

	@Override
	public void prepareData()
	{
		// Supplies the start and end periods that populate passes to loadLinksByOps.
		loadPeriods();
	}

	/**
	 * Always true for this section type.
	 */
	public boolean hasAdvancedSection()
	{
		return true;
	}
}
