/*
 * Orders LinkCategory objects by priority, lowest first, then by name ignoring case, as a raw
 * Comparator with no direction flag.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.linkmanager.db.LinkCategory;

import java.util.Comparator;

public class LinkCategoryComparator implements Comparator {

    public int compare(Object o1, Object o2) {
		
		LinkCategory lc1 = (LinkCategory)o1;
		LinkCategory lc2 = (LinkCategory)o2;

		int res = 0;
		res = lc1.GetPriority() - lc2.GetPriority();
		if( res==0 )
			//same priority
			res = lc1.GetName().compareToIgnoreCase(lc2.GetName());
		
	    return res;
	}
}
