/*
 * Builds one report section that lists referrer URLs linking to a single target domain, using
 * search-engine counts limited to a set of filter values. writeSection drives the flow by calling
 * readRows first. readRows takes the rows the callback collected and keeps those whose referrer id
 * appears in the day's link-count evolution for the domain's URLs and that pass matchesFilter. It
 * then sorts them by the template's order-by column before they reach the writer. getSettings
 * lazily caches the project's update-date filters and feeds the first one to the evolution query.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class ReferrersBySearchEngineComparisonSection extends ReportSection
{
	/**
	 * Holds the same report passed to the superclass; readRows, getSettings and writeSection go
	 * through it for the project, writer and template.
	 */
	public ReferrersBySEReport context = null;
	
	/**
	 * Returned from getCallback; readRows reads its collected DomainReferral data, so it has to be
	 * filled before writeSection runs.
	 */
	private ReferrersBySECallback callback;
	private TargetDomain targetDomain;
	private Collection filterValues;
	private Vector  rows;

	/**
	 * Replaced in readRows by the result of getLinksCountEvolutionForDay, which receives this
	 * instance as an argument.
	 */
	private LinksCountEvolutionResultSet evolutionResultSet = new LinksCountEvolutionResultSet(0, 1, 2, 3);

	/**
	 * Null until getSettings first loads the project's update-date filters, then kept for the life
	 * of the section.
	 */
	private Vector settingsList;

	
	public ReferrersBySearchEngineComparisonSection(ReferrersBySEReport context, TargetDomain targetDomain, Collection filterValues)
	{
		super(context);
		this.context = context;
		this.targetDomain = targetDomain;
		this.filterValues = filterValues;
		
		this.callback = new ReferrersBySECallback(); 		
	}
	
	@Override
	public String buildSectionKey()
	{
		// A null filter collection is treated as empty. Each value is cast to String and its
		// hashCode is written as a decimal string, so a value of "a" becomes "97"; a value that is
		// not a String throws ClassCastException here.
		ArrayList filterListForQuery = filterValues == null ? new ArrayList() : new ArrayList(filterValues);
		ArrayList searchEngineFilters  = new ArrayList();

		for(int i = 0; i < filterListForQuery.size(); i ++)
		{
			searchEngineFilters.add(Integer.toString(((String)filterListForQuery.get(i)).hashCode()));
		}
		
		return SqlStatements.selectSearchEngineCountsByURL(searchEngineFilters);
	}

	@Override
	public String getSectionName()
	{
		return "ReferrersBySearchEngineComparisonSection";	
	}
	
	@Override
	public AbstractResultSet getCallback()
	{
		return callback; 
	}
	
	@Override
	public int getMaxRows()
	{
		return -1;
	}
	
	@Override
	public JulianDay getStartDate()
	{
		return null;
	}
	
	@Override
	public JulianDay getEndDate()
	{
		return null;
	}
	
	@Override
	public int getGroupCount()
	{
		return 1;
	}

	
	@Override
	public void onPrepare()
	{
	}
	
	@Override
	public String getNote()
	{
		return ""; 	
	}
	
	@Override
	public String[] getColumnNames()
	{
		return null;
	}
	
	
	//////////////////////////////////////////////////////////////////
	//	Data methods
	//////////////////////////////////////////////////////////////////
	
	
	private void readRows()
	{
		// Reset before the try so rows is never null for sortRows and writeSection; if an
		// exception hits midway, the rows added before it are kept.
		rows = new Vector();
		
		try
		{
			ProjectStorage store = (ProjectStorage)context.getProject().getStorage();
			ReferrerColumns columns = (ReferrerColumns)report.getTemplate().getReferrerColumns();

			evolutionResultSet = ((Project)context.getProject()).getLinksCountEvolutionForDay(this, evolutionResultSet, getSettings()); 

			// The target domain's URL ids narrow the evolution data to the referrer ids that
			// linked to this domain.
			Collection urlIDs = columns.getUrlIdsForDomain(targetDomain.GetID());
			Set referrerIDs = evolutionResultSet.GetReferrerIDs(urlIDs);
		
			Vector dataReferrers = callback.GetData();
			
			for(int i = 0; i < dataReferrers.size(); i ++)
			{
				DomainReferral dr = (DomainReferral)dataReferrers.get(i);
				
				//get the referrer. 
				ReferrerURLInfo info = store.getReferrerUrlByGatheredId(dr.getDomainId(), false, this);
				
				// Short-circuit order means matchesFilter runs only for referrers already known to
				// link to the target domain.
				if(referrerIDs.contains(info.GetReferrerID()) && matchesFilter(info)) //did this link appear for targetdomain ? also check the filter
				{
					ReferrerDomain domain = store.getReferrerDomainById(info.GetDomainID(), false, this);
					ReferrerRow row = new ReferrerRow(dr, info, domain);
					rows.add(row);
				}
			}
		}	
		catch(Exception e)
		{
			// Any failure is only logged, and the section still writes whatever rows were
			// collected.
			Application.log(Level.INFO, "Could not build data section for ReferrersBySearchEnginesIterationSection", e);
		}
		
		rows = sortRows(rows);
	}

	private Vector sortRows(Vector vRow)
	{
		// Sorts the given vector in place and returns the same instance; the template's order-by
		// index is passed straight through as the comparator column.
		ReportTemplate template = ((ReportTemplate)report.getTemplate());
		int column = template.getOrderBy();
		
		boolean asc = !template.isSortDescending();
		
		Collections.sort(vRow, new ReferrerRowComparator(column, asc));
		
		return vRow;
	}
	
	public boolean matchesFilter(IRankChange rankChange)
	{
		// Integer setting 2 selects the trend test: 0 passes every row, 1 needs the rank number to
		// have grown since the previous rank, 2 to have shrunk, and 3 to have changed at all.
		// Cases 1 to 3 also need a known previous date and a current rank, neither equal to -1.
		// Any other value fails every row.
		int rankFilter = report.getTemplate().getIntSetting(2);
	
		boolean filterCondition = false; //false by default
		
		//check the evolution based
		if (rankFilter == 0)
		{
			filterCondition = true;
		}
		
		switch (rankFilter)
		{
			case 1:
				if ((rankChange.GetDateOfPreviousRank() != -1) && (rankChange.GetRank() > rankChange.GetPreviousRank()) && (rankChange.GetRank() != -1))
					filterCondition = true;
			break;
	
			case 2:
				if ((rankChange.GetDateOfPreviousRank() != -1) && (rankChange.GetRank() < rankChange.GetPreviousRank()) && (rankChange.GetRank() != -1))
					filterCondition = true;
			break;

			case 3:
				if ((rankChange.GetDateOfPreviousRank() != -1) && (rankChange.GetRank() != rankChange.GetPreviousRank()) && (rankChange.GetRank() != -1))
					filterCondition = true;
			break;
		}
	
	
		boolean isRankInterval = false;
		// The rank filter index packs several tests. -100 means no limit, and 100 or more means an
		// exact rank (105 keeps only rank 5). 0 to 99 keeps ranks above it (10 keeps 11 and up),
		// and other negatives keep ranks below the absolute value (-20 keeps ranks under 20).
		int maxRankFilter = ((ReportTemplate)report.getTemplate()).getRankFilterIndex();
	
		if (maxRankFilter == -100)
		{
			isRankInterval = true;
		}
		else
		{
				if (maxRankFilter >= 100)
				{
					int jRank = maxRankFilter - 100;
					if (rankChange.GetRank() == jRank)
						isRankInterval = true;
				}
				else
				{
					if (maxRankFilter >= 0)
					{
						if (rankChange.GetRank() > maxRankFilter)
							isRankInterval = true;
					}
					else
					{
						if (maxRankFilter < 0)
						{
							int maxRankFilterAux = -maxRankFilter;
							if (rankChange.GetRank() < maxRankFilterAux)
								isRankInterval = true;
						}
					}
				}
		}
	
		// A row passes only when both the trend test and the rank test hold.
		return filterCondition && isRankInterval;
	}
	
	//////////////////////////////////////////////////////////////////
	
	
	/*
		Write section through the section writer
	*/
	@Override
	public void writeSection()
	{
		ReferrersBySearchEngineWriter writer = (ReferrersBySearchEngineWriter)context.getWriter();
		
		//load and sort rows
		readRows();
		
		// An empty section writes its header and a no-data message unless the template excludes
		// empty sections, in which case nothing is written; endSection is called only when rows
		// exist.
		boolean noRows = rows.size() == 0;
		
		ReportTemplate template = ((ReportTemplate)context.getTemplate());
		if (noRows)
		{
			if (!template.isExcludeEmptySections())
			{
				writer.addDomainRows(targetDomain, filterValues, noRows);
				writer.AddNoDataMessage();
			}
		}
		else
		{
			writer.addDomainRows(targetDomain, filterValues, noRows);
			for (int i = 0; i < rows.size(); i++)
				writer.addReferrerRow((ReferrerRow) rows.get(i), i);
			writer.endSection();
		}
	}
	
	/**
	 * Returns the first data range filter of the project, or an empty one when there is none.
	 */
	private DataRangeFilter getSettings()
	{
		// The list is fetched once and reused on later calls, so project changes made afterwards
		// are not seen by this section.
		if (settingsList == null) {
			settingsList = ((Project)context.getProject()).getStep2UpdateDates(true, this);
		}
		if (settingsList.size() == 0) {
			return new DataRangeFilter(-1, false);
		} else {
			DataRangeFilter dri = (DataRangeFilter)settingsList.get(0);
			return dri;
		}
	}	
	

}
