/*
 * Builds a report section listing referrer URLs that link to one target domain, for a single
 * search-engine key. The section key is SQL built from that key's hash. writeSection calls
 * readRows, which keeps the callback's rows whose referrer id appears in the day's link-count
 * evolution for the domain's URLs and that pass matchesFilter. readRows then sorts them with
 * ReferrerRowComparator, and writeSection hands them to the writer under a domain heading.
 * getSettings caches the project's update-date filters across calls.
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

public class ReferrersBySearchEngineIterationSection extends ReportSection
{
	public ReferrersBySEReport context = null;
	
	/**
	 * readRows takes its rows from this callback's GetData, so the callback must be populated
	 * before writeSection.
	 */
	private ReferrersBySECallback callback;
	private TargetDomain targetDomain;
	/**
	 * Used twice: hashed into the section key and printed in the writer's domain heading.
	 */
	private String referrerSearchKey;

	private Vector  rows;

	private LinksCountEvolutionResultSet evolutionResultSet = new LinksCountEvolutionResultSet(0, 1, 2, 3);

	/**
	 * Null until getSettings first fetches the update-date filters.
	 */
	private Vector settings;
	
	public ReferrersBySearchEngineIterationSection(ReferrersBySEReport context, TargetDomain targetDomain, String se_searchKey)
	{
		super(context);
		this.context = context;
		this.callback = new ReferrersBySECallback(); 
		this.targetDomain = targetDomain;
		this.referrerSearchKey = se_searchKey;
	}
	
	@Override
	public String buildSectionKey()
	{
		ArrayList a = new ArrayList();
        
		// The key's hashCode becomes a one-element list of decimal strings, so "a" gives "97"; a
		// null key throws NullPointerException here.
		a.add(referrerSearchKey.hashCode()+"");
		return SqlStatements.selectSearchEngineLastUpdates(a);
	}

	@Override
	public String getSectionName()
	{
		return "ReferrersBySearchEngineIterationSection";	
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
		// Created before the try so sortRows and writeSection always see a vector, possibly only
		// partly filled if an exception cut the loop short.
		rows = new Vector();
		
		try
		{
			ProjectStorage store = (ProjectStorage)context.getProject().getStorage();
			ReferrerColumns columns = (ReferrerColumns)report.getTemplate().getReferrerColumns();

			// The first cached update-date filter decides which day's evolution data is loaded.
			evolutionResultSet = ((Project)context.getProject()).getLinksCountEvolutionForDay(this, evolutionResultSet, getSettings()); 

			Collection urlIDs = columns.getUrlIdsForDomain(targetDomain.GetID());
			// Referrer ids from the evolution data, limited to the target domain's URL ids;
			// membership here means the referrer linked to this domain.
			Set referrerIDs = evolutionResultSet.GetReferrerIDs(urlIDs);
		
			Vector dataReferrers = callback.GetData();
			
			for(int i = 0; i < dataReferrers.size(); i ++)
			{
				DomainReferral dr = (DomainReferral)dataReferrers.get(i);
				//get the referrer. 
				ReferrerURLInfo info = store.getReferrerUrlByGatheredId(dr.getDomainId(), false, this);
				
				// Because of short-circuiting, the rank filters are checked only for referrers in
				// that set.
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
			// Errors are logged at INFO and swallowed, and the section is still written.
			Application.log(Level.INFO, "Could not build data section for ReferrersBySearchEnginesIterationSection", e);
		}
		
		rows = sortRows(rows);
	}

	private Vector sortRows(Vector vRow)
	{
		ReportTemplate template = ((ReportTemplate)report.getTemplate());
		int column = template.getOrderBy();
		
		boolean asc = !template.isSortDescending();
		
		// Sorting happens in place, and the template's order-by index selects the comparator key.
		Collections.sort(vRow, new ReferrerRowComparator(column, asc));
		
		return vRow;
	}
	
	public boolean matchesFilter(IRankChange rankChange)
	{
		// Setting 2 chooses the trend test: 0 accepts any row, 1 needs the rank number to have
		// grown, 2 to have shrunk, and 3 to have changed. Values 1 to 3 also require a
		// previous-rank date and a current rank other than -1, and any other value rejects the
		// row.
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
		// Encoded range: -100 accepts all, and 100 or more requires a rank equal to the index
		// minus 100 (103 means rank 3). 0 to 99 requires a greater rank (50 means 51 and up), and
		// other negatives require a rank below the absolute value (-10 means rank under 10).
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
		
		// With no rows, the heading and no-data message appear only if empty sections are not
		// excluded; otherwise the section is skipped. endSection is written only after actual
		// rows.
		boolean noRows = rows.size() == 0;
		
		ReportTemplate template = ((ReportTemplate)context.getTemplate());
		if (noRows)
		{
			if (!template.isExcludeEmptySections())
			{
				writer.addDomainSectionRow(targetDomain, referrerSearchKey, noRows);
				writer.AddNoDataMessage();
			}
		}
		else
		{
			writer.addDomainSectionRow(targetDomain, referrerSearchKey, noRows);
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
		// The list is loaded on first use and reused afterwards.
		if (settings == null) {
			settings = ((Project)context.getProject()).getStep2UpdateDates(true, this);
		}
		if (settings.size() == 0) {
			return new DataRangeFilter(-1, false);
		} else {
			DataRangeFilter dri = (DataRangeFilter)settings.get(0);
			return dri;
		}
	}
	
}
