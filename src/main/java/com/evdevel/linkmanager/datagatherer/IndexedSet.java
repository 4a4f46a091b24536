package com.evdevel.linkmanager.datagatherer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * A set implementation that emulates a List.
 * 
 *
 */
public abstract class IndexedSet {
	protected ArrayList items;
	
	/**
	 * 
	 * @param set the set than contains initial items - their order
	 * depends of the set than has been used.
	 */
	public IndexedSet(Set set) {
		// Item order is the iteration order of the given set, copied once.
		items = new ArrayList(set);
	}
	/**
	 * 	Get an item from an IndexedSet
	 * @param index the index of the item.
	 * @return Object if index >= 0 && index < size() else null
	 */
	public Integer getItem(int index) {
		int size = items == null ? 0 : items.size();
		// Items must be Integers, or this cast throws ClassCastException. Out-of-range indexes
		// give null.
		return (index >= 0 && index < size) ? (Integer)items.get(index): null;
	}
	/**
	 * Number of items.
	 * @return the number of items included in the collection.
	 */
	public abstract int size();
	
	/**
	 * Gets a Collection of Integer objects that will be used in getItem()
	 * to retrieve the Object.
	 * @return a Collection of Integer objects that will be used
	 * to retrieve the Object.
	 */
	public abstract Collection getIndices();
}
