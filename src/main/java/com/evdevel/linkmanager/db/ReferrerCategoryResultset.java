/*
 * Loads category rows into a keyed result set of ReferrerCategory objects, with the boxed id as
 * key. Each row holds id, name, priority, hex color and parent id in that column order. Reading
 * the values back gives them sorted by CategoryComparator.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.ui.category.CategoryComparator;
import com.evdevel.resultset.HashtableResultSet;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class ReferrerCategoryResultset extends HashtableResultSet {
	
	public static final long serialVersionUID = 1111111;
	
	private static final int kIdIndex = 0;
	private static final int kNameIndex = 1;
	private static final int kPriorityIndex = 2;
	private static final int kColorIndex = 3;
	private static final int kParentIDIndex = 4;
	
	public ReferrerCategoryResultset() {
		super(new int[]{0, -1, 1}, false, true);
	}
	
	protected boolean AddNewRow(String[] row) {
		int id = Integer.parseInt(row[kIdIndex]);
		String catName = row[kNameIndex];
		int priority = Integer.parseInt(row[kPriorityIndex]);
		// The color is parsed as base-16 RGB, so "FF0000" gives red. A malformed value throws
		// NumberFormatException.
		Color color = new Color(Integer.parseInt(row[kColorIndex], 16));
		int parentId = Integer.parseInt(row[kParentIDIndex]);
		ReferrerCategory category = new ReferrerCategory(id, catName, color, priority, parentId);
		AddReferrerCategory(category, true);
		return false;
	}
	
	public void AddReferrerCategory(ReferrerCategory refCategory, boolean deepCopy) {
		// A null category is ignored.
		if(refCategory == null)
			return;
		PutKeyValue(Integer.valueOf(refCategory.GetId()), refCategory, deepCopy);
	}
	
	public ReferrerCategory GetReferrerCategory(int id) {
		return (ReferrerCategory)GetValue(Integer.valueOf(id));
	}
	
	public Vector GetValuesAsVector() {
		Vector rv = new Vector();
		for(Iterator itKeys = GetKeys().iterator() ; itKeys.hasNext(); ) {
			Object key = itKeys.next();
			rv.add(GetValue(key));
		}
		// The comparator is given the full list, so it can look at other categories while
		// comparing.
		Collections.sort(rv, new CategoryComparator(rv));
		return rv;
	}
}
