/*
 * Orders CategoryLinkSummary rows for a column sort. compareByColumn picks a key by the column
 * code. When that key ties and secondarySortColumn is -1, it falls back to the category name,
 * ignoring case. If asc is false, it flips the sign last. Numeric columns subtract the first row's
 * value from the second's, so larger values come first in an ascending sort. The quality column
 * reads its ratio from Application.GetQualityRatio().
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.CategoryLinkSummary;

public class CategoryRowComparator extends ColumnDescriptor {

	public CategoryRowComparator() {}
	
	@Override
	public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc) {
	
		int result = 0;
		CategoryLinkSummary e1 = (CategoryLinkSummary)o1;
		CategoryLinkSummary e2 = (CategoryLinkSummary)o2;
		
		switch (sort_method) {
			case SORT_CATEGORY: 
			{
				// Lower priority comes first, and equal priorities fall to the name. Priorities 2
				// and 5 give -3, so the priority 2 row sorts first.
				result = e1.getCategory().GetPriority() - e2.getCategory().GetPriority();
				if( result==0 )
					result = e1.getCategory().GetName().compareToIgnoreCase(e2.getCategory().GetName());
				break;
			}	
				
			// These columns add no key of their own and leave the result at 0, so the name
			// tie-break below decides.
			case SORT_NONE_2: //name target (domain)
				result = 0;
				break;

			case SORT_NONE_3: //link text
				result = 0;
				break;

			case SORT_QUALITY: //quality ratio
			    // The double difference is reduced to its sign because casting a fraction such as
			    // 0.4 to int would give 0 and tie the rows.
			    double v = e2.getAverageRank(Application.GetQualityRatio()) - e1.getAverageRank(Application.GetQualityRatio());
                if( v > 0 )
					result = 1;
				else if (v < 0)
					result = -1;
				else result = 0;
				break;
				
			case SORT_OUTBOUND:
				// If e1 has 8 links and e2 has 3, the result is 3 - 8 = -5, so e1 sorts ahead of
				// e2.
				result = e2.getLinkCount() - e1.getLinkCount();
				break;
				
			case SORT_TOTAL:
				result = e2.getTotalFollowed() - e1.getTotalFollowed();
				break;
				
			case SORT_ADDED:
				result = e2.getTotalLinks() - e1.getTotalLinks();
				break;

            case SORT_GROUP:
                result = e2.getTotalImages() - e1.getTotalImages();
				break;

            case SORT_NORMAL:
				result = e2.getTotalNoFollow() - e1.getTotalNoFollow();
				break;
		}

		// A null category name orders before any non-null name, and two nulls are equal.
		if (result == 0 && secondarySortColumn == -1) {
			String s1 = e1.getCategory().GetName();
			String s2 = e2.getCategory().GetName();
			if (s1 == null && s2 == null)
				result = 0;
			else if (s1 == null && s2 != null)
				result = -1;
			else if (s1 != null && s2 == null)
				result = 1;
			else result = s1.compareToIgnoreCase(s2);
		}
		
		// Negating after the tie-break reverses the whole order, the name tie-break included.
		if (!asc)
			result = -result;

		return result;
	}
	
	@Override
	public void setSortColumn(int col) {
		// Column 0 is dropped without reaching the superclass, so whatever sort column it held
		// stays.
		if (col == 0)
			return;
		super.setSortColumn(col);
	}

	public static final int SORT_CATEGORY = 1;
	public static final int SORT_NONE_2 = 2;
	public static final int SORT_NONE_3 = 3;
    public static final int SORT_QUALITY = 4;
	public static final int SORT_OUTBOUND = 5;
	public static final int SORT_TOTAL = 6;
	public static final int SORT_ADDED = 7;
	public static final int SORT_GROUP = 8;
	public static final int SORT_NORMAL = 9;
}
