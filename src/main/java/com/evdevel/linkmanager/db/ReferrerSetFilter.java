/*
 * Holds the state shared by referrer filters: the three referrer result sets given at
 * construction, plus the referrer and host-referrer lists, the set operation and the range filters
 * that configure stores. The change-test methods compare new arguments against what configure last
 * stored. The protected helpers build a set from a list and combine it with another collection by
 * union, intersection or difference.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.data.DataRangeFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

abstract class ReferrerSetFilter 
{
	protected ReferrerResultSet rsReferrers;
	protected ReferrerDomainsResultSet rsHostReferrers;
	protected ReferrerCategoryResultset rsCatReferrers;

	protected DataRangeFilter filterReferrers;
	protected DataRangeFilter filterHostReferrers;

	private ArrayList referrersList;
	private ArrayList hostReferrersList;
  private int operation;

	public ReferrerSetFilter(ReferrerResultSet rsReferrers, ReferrerDomainsResultSet rsHostReferrers, ReferrerCategoryResultset rsCatReferrers)
	{
		this.rsReferrers = rsReferrers;
		this.rsHostReferrers = rsHostReferrers;
		this.rsCatReferrers = rsCatReferrers;
	}

	/**
	 * Each filter counts as changed when exactly one side is null, or when both are set and not
	 * equal; two nulls count as unchanged.
	 */
	public boolean filtersChanged(DataRangeFilter  filterReferrers, DataRangeFilter  filterHostReferrers)
	{
		boolean  differ = false;
		
		// test change status for first filter detail
		differ = ((filterReferrers == null && this.filterReferrers != null) ||
						(filterReferrers != null && this.filterReferrers == null) ||
						(filterReferrers != null && this.filterReferrers != null && !this.filterReferrers.equals( filterReferrers)));

		if (differ) return true;

		// test change status for second filter detail (host referrer)
		differ = ((filterHostReferrers == null && this.filterHostReferrers != null) ||
						(filterHostReferrers != null && this.filterHostReferrers == null) ||
						(filterHostReferrers != null && this.filterHostReferrers != null && !this.filterHostReferrers.equals(filterHostReferrers)));

		if (differ) return true;

		return (false);
	}

	public boolean referrersListChanged(ArrayList referrersList)
	{
		return listsDiffer(this.referrersList, referrersList);
	}

	public boolean hostReferrersListChanged(ArrayList hostReferrersList)
	{
		return listsDiffer(this.hostReferrersList, hostReferrersList);
	}

	/**
	 * Lists are compared without regard to order, so [a, b] against [b, a] is unchanged, while a
	 * different size or an element not held before counts as changed.
	 */
	private boolean listsDiffer(ArrayList oldList, ArrayList newList)
	{
		boolean  differ = false;
		
		// test change status for one of the referrers lists
		differ = (
			(oldList != null && newList == null) ||
			(oldList == null && newList != null) ||
			(oldList != null && newList != null) && (newList.size() != oldList.size() || !oldList.containsAll(newList)));

		if (differ) return true;
		return (differ);
	}

  /**
   * Both stored filters must be non-null, so call this only after configure has been given real
   * filters; unlike filtersChanged, it has no null handling.
   */
  public boolean filtersDiffer(DataRangeFilter  filterReferrers, DataRangeFilter  filterHostReferrers)
  {
    boolean  differ;

    // test change status for first filter detail
    differ = (!this.filterReferrers.equals(filterReferrers)) || (!this.filterHostReferrers.equals(filterHostReferrers));

    return (differ);
  }

	public void configure(ArrayList referrersList, ArrayList hostReferrersList, int operation, DataRangeFilter filterReferrers, DataRangeFilter filterHostReferrers)
	{
		this.referrersList = referrersList;
		this.hostReferrersList = hostReferrersList;
		this.operation = operation;

		this.filterReferrers = filterReferrers;
		this.filterHostReferrers = filterHostReferrers;
	}
	
	public int getOperation()
	{
		return operation;
	}

	protected final HashSet applyOperation(HashSet initset, Collection  set2)
	{
		// Mutates and returns initset. Codes 1, 2 and 3 select union, intersection and difference,
		// and any other code returns initset untouched.
		switch (operation)
		{
		case 1: // union
			if (set2 != null) initset.addAll(set2);
			break;

		case 2: // intersection
			// For intersection, a null second set stands for an empty one and the result is
			// signalled by returning null, whereas union and difference simply ignore a null.
			if (set2 == null)
			{
				// return null to indicate empty set 
				return  null;	
			}
				
			initset.retainAll(set2);
			break;

		case 3: // difference
			if (set2 != null)
			{
				initset.removeAll(set2);
			}
			break;
		}

		return initset;
	}

	protected final HashSet toSetFromList(ArrayList  primarySet)
	{
		HashSet  tmpset;

		// create first hash set
		if (primarySet != null && primarySet.size() != 0)
			tmpset = new HashSet(primarySet);
		else
			tmpset = new HashSet();

		// In this particular implementation the OR logic is cumulative. In other words
		// OR applies to both referrers and host referrers.
		if (this.hostReferrersList != null && operation == 1)
			tmpset.addAll(hostReferrersList);

		return (tmpset);
	}
}
