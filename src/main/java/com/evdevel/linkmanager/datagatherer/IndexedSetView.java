package com.evdevel.linkmanager.datagatherer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * An IndexedSet implementation with no doubles.
 * 
 *
 */
public class IndexedSetView extends IndexedSet {
	
	private ArrayList indices = new ArrayList();

	/**
	 * 
	 * @param set the Set that should be included in an IndexedSetView.
	 */
	public IndexedSetView(Set set) {
		super(set);
		// Indices 0..n-1 follow the list order fixed at construction and do not track later
		// changes to items.
		for (int i = 0; i < items.size(); i++) {
			indices.add(Integer.valueOf(i));
		}
	}

	@Override
	public int size() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Collection getIndices() {
		return indices;
	}
}
