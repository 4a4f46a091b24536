/*
 * Orders LinkTextArray rows by text or by link counts, and keeps rows flagged AlwaysShow out of
 * the chosen order. If asc is false, the column result is multiplied by -1. There is no tie-break.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.db.LinkTextArray;

public class LinkTextArrayComparator extends ColumnDescriptor {

    public static final int MODE_NONE = 0;
    public static final int SORT_TEXT = 1;
    public static final int SORT_UNUSED = 2;

    public static final int SORT_TOTAL_LINKS = 3;
    public static final int SORT_LINKING_DOMAINS = 4;


	public LinkTextArrayComparator()
	{}
	
	@Override
	protected int compareByColumn(Object obj1, Object obj2, int mode, boolean asc)
	{
		LinkTextArray l1 = (LinkTextArray)obj1;
		LinkTextArray l2 = (LinkTextArray)obj2;
		
		//always show
		if( l1.AlwaysShow() ) return l2.AlwaysShow() ? 0 : 1;
		if( l2.AlwaysShow() ) return -1;
		
		int result = 0;
		switch(mode)
		{
			case MODE_NONE:
				//keep the current order
				result = 0;
				break;

			case SORT_TEXT:
				result = l1.GetText().compareToIgnoreCase(l2.GetText());
				break;

			case SORT_UNUSED:
				//not relevant
				result = 0;
				break;

			case SORT_TOTAL_LINKS:
				//descending order by default
				result = l2.GetTotalLinks() - l1.GetTotalLinks();
				break;

			case SORT_LINKING_DOMAINS:
				//descending order by default
				result = l2.GetLinkingDomains() - l1.GetLinkingDomains();
				break;
		}
		
		return (asc ? 1 : -1) * result;
	}
}
