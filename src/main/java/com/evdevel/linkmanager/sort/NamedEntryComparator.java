/*
 * Orders LinkSite entries by name, quality or link counts under column codes 1 to 9. The column
 * key is computed first. When it ties and secondarySortColumn is -1, the toString text decides,
 * with null text first. If asc is false, the result is then negated. Numeric columns subtract the
 * first entry from the second so larger values lead.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkSite;

public class NamedEntryComparator extends ColumnDescriptor {

    public static final int SORT_NAME = 1;
	public static final int SORT_TARGET = 2;
	public static final int SORT_LINKTEXT = 3;

	public static final int SORT_QUALITY = 4;

	public static final int SORT_OUTBOUND = 5;
	public static final int SORT_TOTAL = 6;

	public static final int SORT_ADDED = 7;
	public static final int SORT_REMOVED = 8;
	public static final int SORT_NORMAL = 9;

	public NamedEntryComparator() {}

    @Override
	public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc) {
		
		LinkSite e1 = (LinkSite)o1;
		LinkSite e2 = (LinkSite)o2;

		int result = 0;
		
		switch (sort_method) {
			case SORT_NAME:
				// Names come from toString and are compared ignoring case.
				result = e1.toString().compareToIgnoreCase(e2.toString());
				break;

			// This falls through to SORT_LINKTEXT, which leaves 0, so both columns are ordered
			// only by the name tie-break.
			case SORT_TARGET:

			case SORT_LINKTEXT:
				break;

			case SORT_QUALITY:
			{
                // Only the sign is kept, because a gap of 0.3 would become 0 if cast to int.
                final double v = e2.getAverageQuality(Application.GetQualityRatio()) - e1.getAverageQuality(Application.GetQualityRatio());
                if(v > 0)
					result = 1;
				else if(v < 0)
					result = -1;
				else result = 0;
				break;
			}
			case SORT_OUTBOUND:
				result = e2.getOutboundLinks() - e1.getOutboundLinks();
				break;
				
			case SORT_TOTAL:
				// This is one combined count: 6 against 9 gives 3, so the entry with 9 leads.
				result = e2.getAddedAndNormalLinks() - e1.getAddedAndNormalLinks();
				break;
				
			case SORT_ADDED:
				result = e2.getAddedLinks() - e1.getAddedLinks();
				break;
				
			case SORT_REMOVED:
				result = e2.getRemovedLinks() - e1.getRemovedLinks();
				break;
				
			case SORT_NORMAL:
				result = e2.getNormalLinks() - e1.getNormalLinks();
				break;
		}

		if (result == 0 && secondarySortColumn == -1)
		{
			String str1 = e1.toString();
			String str2 = e2.toString();
			
			if (str1 == null && str2 == null)
				result = 0;
			else if (str1 == null && str2 != null)
				result = -1;
			else if (str1 != null && str2 == null)
				result = 1;
			else result = str1.compareToIgnoreCase(str2);
		}

		// Negating last reverses the name tie-break too.
		if (!asc)
			result = -result;

		return result;
	}
	
	@Override
	public void setSortColumn(int col) {
		
		// Column 0 is ignored and the superclass keeps its previous column.
		if (col == 0)
			return;
			
		super.setSortColumn(col);
	}
}
