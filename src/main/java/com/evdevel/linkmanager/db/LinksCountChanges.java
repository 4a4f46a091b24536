/*
 * Builds a table of link-count changes keyed by gathered referrer ID and date, from a previous and
 * a current links-count evolution. configure must be called before updateChanges. It runs the
 * inherited setup, then records the dates of each evolution with its own range filter's date
 * removed. updateChanges collects referrer IDs from each stored evolution merged with its new one,
 * then sums positive link counts per date for each ID. The previous pass writes the previous count
 * and the current pass writes the current count into the same change objects. getChanges returns
 * the live table and clearChanges empties it.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.resultset.HashtableResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class LinksCountChanges extends ReferrerSetFilter {

	private LinksCountEvolutionResultSet previousEvolution;
	private LinksCountEvolutionResultSet currentEvolution;
	/**
	 * Filled by setChangeValue; entries survive across updateChanges calls until clearChanges.
	 */
	private HashtableResultSet changes = new HashtableResultSet(new int[]{0, 1, 2}, true, false);
	
	/**
	 * Set by configure and passed to the evolutions as the dates of the other range.
	 */
	private ArrayList previousDates;
	private ArrayList currentDates;

	public LinksCountChanges(ReferrerResultSet resultSet, ReferrerDomainsResultSet domainsResultSet,
							 LinksCountEvolutionResultSet previousEvolution,
							 LinksCountEvolutionResultSet currentEvolution, ReferrerCategoryResultset categoriesResultSet) {
		super(resultSet, domainsResultSet, categoriesResultSet);
		this.previousEvolution = previousEvolution;
		this.currentEvolution = currentEvolution;
	}

	@Override
	public void configure(ArrayList activeSegments, ArrayList activeLocations, int operation, 
						  DataRangeFilter primaryFilter, DataRangeFilter secondaryFilter) {
		// This must run first because it sets filterReferrers and filterHostReferrers, which are read
		// below.
		super.configure(activeSegments, activeLocations, operation, primaryFilter, secondaryFilter);
		Set dates;
		dates = previousEvolution.GetDates();
		previousDates = new ArrayList();
		if (dates != null && dates.size()>0) {
			previousDates.addAll(dates);
			// Integer.valueOf makes this remove(Object), which drops the filter's Julian day by
			// value; remove(int) would treat the day as a list index.
			previousDates.remove(Integer.valueOf(this.filterReferrers.getDate().GetJulianDay()));
		}
		dates = currentEvolution.GetDates();
		currentDates = new ArrayList();		
		if (dates != null && dates.size()>0) {
			currentDates.addAll(dates);
			currentDates.remove(Integer.valueOf(this.filterHostReferrers.getDate().GetJulianDay()));
		}		
	}

	
	public void clearChanges() {
		changes.CleanupAll();
	}

	public void updateChanges(LinksCountEvolutionResultSet newCurrentEvolution, LinksCountEvolutionResultSet newPreviousEvolution,
							  Hashtable newCurrentFilteredEvolutionDatesMap, Hashtable newPreviousFilteredEvolutionDatesMap) {
		// The previous pass uses filterReferrers, so applyLinksCount stores its sums as previous
		// counts. The current pass below uses filterHostReferrers and stores current counts.
		HashSet prevIDs = collectReferrerIds(previousEvolution, newPreviousEvolution);
		// A null set from the combining step means there are no IDs to process for this side.
		if (prevIDs != null) {
			for (Iterator iter = prevIDs.iterator(); iter.hasNext();) {
				applyLinksCount(previousEvolution, filterReferrers, previousDates, (Integer)iter.next(), 
								newPreviousEvolution, newCurrentFilteredEvolutionDatesMap, 
								newPreviousFilteredEvolutionDatesMap, getOperation());
			}
		}
		HashSet currIDs = collectReferrerIds(currentEvolution, newCurrentEvolution);
		if (currIDs!=null) {
			for (Iterator iter = currIDs.iterator(); iter.hasNext();) {
				applyLinksCount(currentEvolution, filterHostReferrers, currentDates, (Integer)iter.next(), 
								newCurrentEvolution, newCurrentFilteredEvolutionDatesMap, 
								newPreviousFilteredEvolutionDatesMap, getOperation());
			}
		}
	}

	public HashtableResultSet getChanges() {
		return changes;
	}
	
	public HashSet getReferrerIds(Collection filteredReferrers) {
		// Returns the union of both evolutions' IDs for the given referrers. A null input gives
		// null, not an empty set.
		if (filteredReferrers==null) return null;
		Set set2 = previousEvolution.GetReferrerIDs(filteredReferrers);
		Set set1 = currentEvolution.GetReferrerIDs(filteredReferrers);
		HashSet set = new HashSet();
		if (set1!=null) set.addAll(set1);
		if (set2!=null) set.addAll(set2);
		return set; 
	}
	
	private HashSet collectReferrerIds(LinksCountEvolutionResultSet Evolution1, LinksCountEvolutionResultSet Evolution2) {
		ArrayList filteredReferrers = null;
		// The first evolution must return a non-null ID set, because the HashSet copy constructor
		// throws on null. The second evolution may be absent.
		HashSet set1 = new HashSet(Evolution1.GetReferrerIDs(filteredReferrers));
		Set set2 = Evolution2==null ? null : Evolution2.GetReferrerIDs(filteredReferrers);
		// Combined by the inherited applyOperation, whose null result callers treat as nothing to
		// do.
		return applyOperation(set1, set2);
	}
	
	private void applyLinksCount(LinksCountEvolutionResultSet evolution1, DataRangeFilter rangeFilter, ArrayList filteredDatesByOtherRange,
						  Integer referrerID, LinksCountEvolutionResultSet evolution2, 
						  Hashtable filteredEvolution1DatesMap, Hashtable filteredEvolution2DatesMap, int operation) {
		// A referrer is skipped if it is unknown to rsReferrers or if its domain is missing from
		// rsHostReferrers.
		if (referrerID==null) return;
		ReferrerURLInfo referrerURLInfo = rsReferrers.GetValueByReferrerID(referrerID);
		if (referrerURLInfo==null) return; 
		if (rsHostReferrers.GetValueByDomainID(referrerURLInfo.GetDomainID())==null) return;
		boolean primaryRangeIsCurrent = rangeFilter.equals(filterReferrers);
		Hashtable map = new Hashtable();
		// filteredEvolution1DatesMap must not be null, because Hashtable.putAll throws on null.
		// For dates present in both maps, the second map's list replaces the first.
		map.putAll(filteredEvolution1DatesMap);
		if (evolution2!=null && filteredEvolution2DatesMap!=null) {
			map.putAll(filteredEvolution2DatesMap);
		}
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			Integer date = (Integer)iter.next();
			ArrayList filteredDates = (ArrayList)map.get(date);
			if (filteredDates==null) continue;
			int linksCount = 0;
			for (Iterator innerIter = filteredDates.iterator(); innerIter.hasNext();) {
				Integer filteredDate = (Integer)innerIter.next();
				// Counts for a date are taken from evolution1 when the first map has that date,
				// otherwise from evolution2 if it exists.
				Integer contores = filteredEvolution1DatesMap.containsKey(date) ? 
						evolution1.GetLinksCount(rangeFilter, filteredDate, referrerID, filteredDatesByOtherRange) :
						evolution2==null ? null : evolution2.GetLinksCount(rangeFilter, filteredDate, referrerID, filteredDatesByOtherRange);
				// Null, zero and negative counts are skipped. For example, filtered dates
				// returning 3, null and -1 give a sum of 3.
				if (contores!=null && contores.intValue()>0) {
					linksCount += contores.intValue();
				}
			}
			setChangeValue(referrerURLInfo, date, linksCount, primaryRangeIsCurrent);
		}
	}

	private void setChangeValue(ReferrerURLInfo referrerURLInfo, Integer date, int count, boolean primaryRangeIsCurrent) {
		LinksCountChange change = (LinksCountChange)changes.GetValue(referrerURLInfo.GetGatheredReferrerID(), date);
		if (change==null) {
			// -1 marks the side that no pass has written yet, so a change touched only by the
			// previous pass still has -1 as its current count.
			change = new LinksCountChange(-1, -1);
			changes.PutKeyValue(referrerURLInfo.GetGatheredReferrerID(), date, change);
		}
		if (primaryRangeIsCurrent) {
			change.SetPreviousLinksCount(count);
		}
		else {
			change.SetLinksCount(count);
		}
	}
	
}
