/*
 * Orders LinkDomain entries by numeric column codes 1 to 9, and a false asc negates the result.
 * There is no tie-break, so equal keys return 0.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkDomain;

public class EntryComparator extends ColumnDescriptor {

    public EntryComparator() {
    }

    @Override
    public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc) {
		
		LinkDomain e1 = (LinkDomain)o1;
		LinkDomain e2 = (LinkDomain)o2;
		int result = 0;   
		
		switch (sort_method) {
			case 1: //name
			case 2: //name target (domain)
				// The comparison is case-sensitive and reversed. With e1 "a" and e2 "b" the result
				// is positive, so "b" comes first in an ascending sort.
				result = e2.toString().compareTo(e1.toString());
				break;

			case 3: //link text
				result = 0;
				break;

			case 4: //quality ratio
                // The difference is reduced to its sign so fractional gaps are not lost to an int
                // cast.
                double v = e2.getAverageQuality(Application.GetQualityRatio()) - e1.getAverageQuality(Application.GetQualityRatio());
                if(v > 0)
					result = 1;
				else if(v < 0)
					result = -1;
				else result = 0;
				
				break;				
			case 5:
				// Larger counts lead: 10 against 4 gives 4 - 10 = -6.
				result = e2.getOutboundLinks() - e1.getOutboundLinks();
				break;				
			case 6:
				result = e2.getTotalLinks() - e1.getTotalLinks();
				break;				
			case 7:
				result = e2.getAddedLinks() - e1.getAddedLinks();
				break;				
			case 8:
				result = e2.getRemovedLinks() - e1.getRemovedLinks();
				break;
			case 9:
				result = e2.getNormalLinks() - e1.getNormalLinks();
				break;
		}

		if (!asc)
			result = -result;

		return result;
	}
	
	@Override
	public void setSortColumn(int col) {
		// Column 0 never reaches the superclass.
		if (col == 0)
			return;
		super.setSortColumn(col);
	}
}
