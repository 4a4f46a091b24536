/*
 * Builds one index list over three kinds of entries: the base items of an IndexedSet, the
 * CategoryInfo items of a list of LinkGroups, and optional sentinel entries that point back to the
 * base items. Group items are numbered upward from items.size() and kept in itemMap under that
 * number. Sentinels are counted down from Integer.MAX_VALUE so they stay clear of real positions.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.linkmanager.db.CategoryInfo;
import com.evdevel.linkmanager.db.LinkGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Merges one set with the items of a list of groups and
 * builds a list of indices over all of them.
 */
public class MergedResultList extends IndexedSet {

	private ArrayList extraSources;
	private boolean appendSentinels;
	private boolean ordered;

	private int sentinelStart = 0;
	private Hashtable itemMap = new Hashtable();
	
	private ArrayList indices = new ArrayList();
	
	public int getSentinelStart() {
		return sentinelStart;
	}
	public CategoryInfo getCategoryInfo(int aIndex){
		return (CategoryInfo) itemMap.get(aIndex);
	}

	public String getItemUrl(int aIndex){
		CategoryInfo categoryInfo = (CategoryInfo) itemMap.get(aIndex);
		if(categoryInfo == null){
			return null;
		}
		return categoryInfo.getTitle();
	}

	public String getItemTitle(int aIndex){
		CategoryInfo categoryInfo = (CategoryInfo) itemMap.get(aIndex);
		if(categoryInfo == null){
			return null;
		}
		return categoryInfo.getPath();
	}

	/** sentinel indices at the top of the int range map back to the base items
	 */
	@Override
	public Integer getItem(int aIndex) {
		// Sentinel MAX_VALUE - i resolves to base item i, so with three base items MAX_VALUE,
		// MAX_VALUE-1 and MAX_VALUE-2 give items 0, 1 and 2; group offsets in between return -1.
		if (aIndex < items.size()) {
			return super.getItem(aIndex);
		}
		if (aIndex >= Integer.MAX_VALUE - items.size()) {
			return (Integer) items.get(Integer.MAX_VALUE - aIndex);
		}
		return -1;
	}

	public boolean isSentinelIndex(int aIndex) {
		return aIndex >= Integer.MAX_VALUE - items.size();
	}

	public boolean isOrdered() {
		return ordered;
	}

	public MergedResultList(Set aItems, boolean aAppendSentinels, boolean aOrdered, ArrayList aSources) {
		super(aItems);
		extraSources = aSources;
		appendSentinels = aAppendSentinels;
		ordered = aOrdered;
		// Base positions enter the index list only when ordered; group items and sentinels are
		// added either way.
		if(ordered){
			for(int i = 0; i < items.size(); i++) {
				indices.add(i);
			}
		}
		int offset = items.size();
		if (extraSources != null) {
			Iterator ei = extraSources.iterator();
			while (ei.hasNext()) {
				LinkGroup group = (LinkGroup) ei.next();
				for (int i = 0; i < group.getItems().size(); i++) {
					CategoryInfo infoAdapter = (CategoryInfo)group.getItems().get(i);
					// Each group item is stamped with its group's id and its position inside that
					// group before it is indexed.
					infoAdapter.setIndex(group.getId());
					infoAdapter.setRank(i);
					itemMap.put(offset,infoAdapter);
					indices.add(offset);
					offset++;
				}
			}
		}

		if(appendSentinels) {
			// Example: two ordered base items and one group of three give indices 0 to 4, then
			// sentinelStart 5, then MAX_VALUE and MAX_VALUE-1.
			sentinelStart = indices.size();
			for(int i = 0; i < items.size(); i++) 
				indices.add(Integer.MAX_VALUE - i);
		}
	}
	
	@Override
	public int size() {
		return indices.size();
	}
	

	@Override
	public Collection getIndices() {
		return indices;
	}
	
}
