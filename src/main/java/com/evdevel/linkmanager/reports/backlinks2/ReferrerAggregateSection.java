package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.DomainLinksComparator;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

public abstract class ReferrerAggregateSection extends ReportSection
{
	/**
	 * the category ID, taken from the template's group filter
	 */
	protected int categoryId2;

	/**
	 * the report container
	 */
	protected BacklinksOverviewReport report2;

	/**
	 * the update dates (checkpoints)
	 */
	protected Vector categories;

	/**
	 * indicates whether a category value exists
	 */
	protected boolean hasCategoryValue;

	protected Vector links2;

	/**
	 * the comparator for the links
	 */
	private DomainLinksComparator linkComparator2;

	
	/** Reset when the report hands the section out again (see BacklinksOverviewReport). */
	private boolean initialized;

	private boolean completed;

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	public ReferrerAggregateSection(PrintableReport report)
	{
		super(report);
		// -2 is replaced at once by filter 5 of the template; a category ID of -2 matches every
		// link in isLinkIncluded.
		categoryId2 = -2;
		hasCategoryValue = true;
		this.report2 = (BacklinksOverviewReport) report;
		categoryId2 = this.report2.getTemplate().getFilter(5);
		linkComparator2 = new DomainLinksComparator();
	}

	public boolean matchesRank(IRankChange inRankChange)
	{
		// first things first!
		
		int rankFilterIndex = report.getTemplate().getFilter(2);
		boolean matchesFilter = false;
		// Index 0 accepts every change; an index other than 0 to 3 leaves this false, so nothing
		// passes.
		if (rankFilterIndex == 0)
		{
			matchesFilter = true;
		}
		
		switch (rankFilterIndex)
		{
			case 1:
				{
				/* without a previous rank there is no change */
					matchesFilter = inRankChange.GetDateOfPreviousRank() != -1 
									&& inRankChange.GetRank() > inRankChange.GetPreviousRank() 
									&& inRankChange.GetRank() != -1; //exclude not ranked
				}
				break;
			case 2:
				{
					matchesFilter = inRankChange.GetDateOfPreviousRank() != -1 
									&& inRankChange.GetRank() < inRankChange.GetPreviousRank() 
									&& inRankChange.GetRank() != -1; //exclude not ranked
				}
				break;
			case 3:
				{
					matchesFilter = inRankChange.GetDateOfPreviousRank() != -1 
									&& inRankChange.GetRank() != inRankChange.GetPreviousRank()
									&& inRankChange.GetRank() != -1; /*not equal, but no -1 rank*/
				}
				break;
		}
		
		// now we check for the actual rank filter
		
		boolean matchesRank = false;
		rankFilterIndex = ((ReportTemplate)report.getTemplate()).getRankFilterIndex();
		
		// -100 means no rank filter and must be tested before the negative branch, which would
		// otherwise read it as "rank below 100".
		if ( rankFilterIndex == -100 )
		{
			matchesRank  = true;
		}
		else
			if ( rankFilterIndex >= 100 )
		{
				// Exact rank: 105 matches only rank 5.
				matchesRank = inRankChange.GetRank() == rankFilterIndex - 100;
		}
			else
				if ( rankFilterIndex >= 0 )
		{
					// 0 to 99 keep ranks strictly above the value, e.g. 20 keeps rank 21 and up.
					matchesRank = inRankChange.GetRank() > rankFilterIndex;	
		}
				else
					if ( rankFilterIndex < 0 )
		{
						// Other negatives keep ranks strictly below the absolute value, e.g. -10
						// keeps ranks 0 to 9 and also the -1 "not ranked" value.
						matchesRank = inRankChange.GetRank() < -rankFilterIndex;//make it positive!
		}
		
		return matchesFilter && matchesRank; 
	}
	
	/*
	 * checks the links count change against the links count filter of the template
	 */
	public boolean matchesLinksCount(LinksCountChange inRankChange)
	{
		int linksFilterIndex = report.getTemplate().getFilter(0);
		// Starts true, so any filter index not listed in the switch accepts every change.
		boolean matchesFilter = true;
		if (linksFilterIndex == 0)
		{
			matchesFilter = true;
		}
		
		
		
		switch ( linksFilterIndex )
		{
			case 1:
				{
						// A previous count of 0 is left to the "new" filter (24), so 0 to 5 does
						// not count as an increase.
						matchesFilter = inRankChange.GetLinksCount() > inRankChange.GetPreviousLinksCount() 
						/*if the previous is 0 let this be filtered as "new" */ 
						&& inRankChange.GetPreviousLinksCount() > 0; 
				}
				break;
			case 2:
				{
					// A drop to 0 is left to the "lost" filter (19); 5 to 0 does not count as a
					// decrease.
					matchesFilter = inRankChange.GetLinksCount() < inRankChange.GetPreviousLinksCount() 
							/*must exist! */
							&& inRankChange.GetLinksCount() > 0;
				}
				break;
			case 3:
				{
					matchesFilter = inRankChange.GetLinksCount() != inRankChange.GetPreviousLinksCount();
				}
				break;
			case 14:
				{
					// the count >= prev count && different 
					matchesFilter = inRankChange.GetLinksCount() != inRankChange.GetPreviousLinksCount()
									&& inRankChange.GetLinksCount() >= inRankChange.GetPreviousLinksCount();
				}
				break;
			case 15:
				{
					// the count <= prev count && different 
					matchesFilter = inRankChange.GetLinksCount() != inRankChange.GetPreviousLinksCount()
									&& inRankChange.GetLinksCount() <= inRankChange.GetPreviousLinksCount();
				}
				break;
			case 24:
				{
					matchesFilter =  ( inRankChange.GetLinksCount() > 0 && inRankChange.GetPreviousLinksCount() <= 0);
				}
				break;
			case 19:
				{
					matchesFilter =  (inRankChange.GetLinksCount() <= 0 && inRankChange.GetPreviousLinksCount() > 0);
				}
				break;
			case 13:
				{
					// Unchanged and present on both dates; 0 to 0 is excluded.
					matchesFilter = inRankChange.GetLinksCount() > 0 && inRankChange.GetPreviousLinksCount() > 0
									&& inRankChange.GetLinksCount() == inRankChange.GetPreviousLinksCount();
				}
				break;
		}
			
		return matchesFilter;
	}

	/**
	 * load the Links for the gathered referrer IDs of the changes
	 */
	public synchronized void loadLinks(HashtableResultSet inTopReferrers)
	{

		// Each call rebuilds links2 from scratch; synchronized so a concurrent load cannot mix two
		// sets of links.
		ReferrerCategoryResultset refStorage = ((Project) report2.getProject()).getStorage().refreshReferrerCategories(false, this);

		// test if the current category exists and set hasCategoryValue
		hasCategoryValue = refStorage.GetValue(categoryId2) != null;

		// get the list of all categories
		Vector catValues = refStorage.GetValuesAsVector();
		
		// get the category from it's value
		ReferrerCategory currentCategory = refStorage.GetReferrerCategory(categoryId2);

		//prepare the links array
		links2 = new Vector();

		//get the required resultsets - referrers and domains
		ReferrerResultSet referrerStorage = ((Project) report.getProject()).getStorage().refreshReferrers(false, false, true, this);
		ReferrerDomainsResultSet domainStorage = ((Project) report.getProject()).getStorage().refreshReferrerDomains(false, false,true, this);
		
		//this resultset contains the two counts between the selected time periods. it contains the gatheredReferrerID as key,
		//and as the second secondary key that references to the total links count of the referrer
		
			for ( Integer ID : (Set<Integer>) inTopReferrers.GetKeys())
				{
				//get a ReferrerURLInfo from the ref storage
				ReferrerURLInfo referrer = referrerStorage.GetValueByGatheredReferrerID(ID);
				if (referrer == null)
				{
					continue;
				}

				// get the domain
				ReferrerDomain domain = domainStorage.GetValueByDomainID(referrer.GetDomainID());

				//tests pass -> link is added!
				if ( isLinkIncluded(referrer, inTopReferrers, domain, currentCategory, catValues ) )
				{
					//add it to the vector
					LinkArray link = new LinkArray(-1, referrer, null, domain);
					//apply category color!
					LinkMerger.applyCategoryColor(refStorage, link);
							
					links2.add(link);
				}
				}
		
		sortLinks();
	}	
	
	public synchronized void loadLinksFrom(HashtableResultSet inTopReferrers, Collection inReferrers)
	{
		ReferrerCategoryResultset refStorage = ((Project) report2.getProject()).getStorage().refreshReferrerCategories(false, this);

		// test if the current category exists and set hasCategoryValue
		hasCategoryValue = refStorage.GetValue(categoryId2) != null;

		// get the list of all categories
		Vector catValues = refStorage.GetValuesAsVector();

		// get the category from it's value
		ReferrerCategory currentCategory = refStorage.GetReferrerCategory(categoryId2);

		//prepare the links array
		links2 = new Vector();

		// links2 is already emptied, so a null collection leaves an empty, unsorted list.
		if ( inReferrers == null )
		{
			return; //nothing to load
		}
		
		//get the required resultsets - referrers and domains
		//got to load once!
		
		ProjectStorage storage = ((Project) report.getProject()).getStorage();
		ReferrerResultSet referrerStorage = storage.refreshReferrers(false, false, true, this);
		ReferrerDomainsResultSet domainStorage = storage.refreshReferrerDomains(false, false,true, this);
		
		//this resultset contains the two counts between the selected time periods. it contains the gatheredReferrerID as key,
		//and as the second secondary key that references to the total links count of the referrer
		
			for ( Integer referrerId : (Collection<Integer>)inReferrers)
			{
				//get a ReferrerURLInfo from the ref storage
				ReferrerURLInfo referrer = referrerStorage.GetValueByReferrerID(referrerId);
				if (referrer == null)
				{
					continue;
				}
					
				//get the domain
				ReferrerDomain domain = domainStorage.GetValueByDomainID(referrer.GetDomainID());

				//tests pass -> link is added!
				if ( isLinkIncluded(referrer, inTopReferrers, domain, currentCategory, catValues ) )
				{
					//add it to the vector
					LinkArray link = new LinkArray(-1, referrer, null, domain);
					
					//apply category color!
					LinkMerger.applyCategoryColor(refStorage, link);
					
					links2.add(link);
				}
			}
		
		sortLinks();
	}
	
	/**
	 * checks if the link will be included in the statistics
	 * 	depending on the report's settings
	 * 
	 * @param inRefer the referrer
	 * @param inTopReferrers the links count changes for each gathered referrer ID
	 * @param inDomainStorage the referrer's domain
	 * @param currentCategory the current category for which the stats are being verified
	 * @param inCategoryValues all the possible category values (values from grouping)
	 * @return true if the link passes all the tests, false otherwise
	 */
	private boolean isLinkIncluded(ReferrerURLInfo inRefer, HashtableResultSet inTopReferrers, ReferrerDomain inDomainStorage, 
							ReferrerCategory currentCategory, Vector inCategoryValues)
	{
		//test the rank filters
		boolean isValid = matchesRank(inRefer);

		//the category -2 matches every link
		if ( !isValid || (currentCategory != null && currentCategory.GetId() != -2 &&
						! ReferrerCategory.Matches(inRefer.GetCategoryID(),
						inDomainStorage.GetCategoryID(), currentCategory, inCategoryValues) )
			)
		{
				return false;
			}
	
		//links count changes for the gathered referrer ID
		Collection referrerDates = inTopReferrers.GetValues(inRefer.GetGatheredReferrerID());
		if (referrerDates == null)
		{
			return false;
		}
		
		int i = 0;
		
		for(Object object : referrerDates)
		{
			LinksCountChange change = (LinksCountChange) object;
			if (matchesLinksCount(change))
			{
				i++;
			}
		}
		
		if ( i == 0 )
		{
			return false;
		}
			
		return true;
	}
	

	/**
	 * sort the links on the proper column
	 */
	private void sortLinks()
	{
		//obtain the report, since these sections only appear from it
		
		BacklinksOverviewReport report = (BacklinksOverviewReport)this.report;
		
		//set the domains - this keeps track of where referrers are
		linkComparator2.setDomains(report.getSortedReferrers());
		// The template's order-by value is shifted by one to get the comparator column.
		linkComparator2.setSortColumn(((ReportTemplate)report.getTemplate()).getOrderBy() + 1);
		linkComparator2.setAscending(!((ReportTemplate) report.getTemplate()).isSortDescending());
		Collections.sort(links2, linkComparator2);
	}
	

	/**
	 * returns the resource key of the section title
	 */
	@Override
	public String getTitleKey()
	{
		return "gen.report.section.aggregate";
	}

	/**
	 * returns null for now
	 */
	@Override
	public String getDescription()
	{
		return null;
	}

	/**
	 * returns null for now
	 */
	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}
	
	
	/**
	 * return the default settings - for the number of levels
	 */
	@Override
	public int getLevelCount()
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
	public int getColumnCount()
	{
		return 1;
	}
	
	/**
	 * find the checkpoint that we currently have
	 */
	protected DataRangeFilter findCurrentItem()
	{
		int selectedDay = report2.getTemplate().getCurrentDayValue();
		// indexOf relies on DataRangeFilter equality for the day value; loadItems must have run
		// first, since categories starts null.
		int index = categories.indexOf(new DataRangeFilter(selectedDay, false));
		if (index == -1)
		{
			// A day not among the checkpoints gives a filter with day -1 rather than null.
			return new DataRangeFilter(-1, false);
		}
		
		return (DataRangeFilter) categories.get(index);
	}

	/**
	 * finds the checkpoint FROM which we start
	 */
	protected DataRangeFilter findPreviousItem()
	{
		int prevSelectedDay = report2.getTemplate().getStartDayValue();
		
		int index = categories.indexOf(new DataRangeFilter(prevSelectedDay, false));
		if (index == -1)
		{
			return new DataRangeFilter(-1, false);
		}
		
		return (DataRangeFilter) categories.get(index);
	}

	/**
	 * loads the checkpoint dates
	 */
	protected void loadItems()
	{
		// Checkpoint dates are fetched once and kept for the life of the section.
		if (categories == null)
		{
			categories = ((Project) report2.getProject()).getStep2UpdateDates(true, this);
		}
	}
}
