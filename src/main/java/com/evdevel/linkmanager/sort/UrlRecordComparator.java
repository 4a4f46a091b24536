/*
 * Orders PageRank records for a column sort. Codes 1 and 2 put higher ids first, 5 to 9 put larger
 * link counts first, and 3 and 4 return 0. If asc is false, the result is negated. There is no
 * tie-break, so equal keys compare as 0.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.db.PageRank;

public class UrlRecordComparator extends ColumnDescriptor {

	public UrlRecordComparator() 
	{}


    @Override
    public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc)
	{
		int result = 0;
		PageRank e1 = (PageRank)o1;
		PageRank e2 = (PageRank)o2;
		
		switch (sort_method)
		{
			case 1: //name 
			case 2: //name target (domain)
				// Id 7 against id 3 gives -4, so id 7 leads.
				result = e2.getId() - e1.getId();
				break;
				
			case 3: //link text
			
			case 4: //quality ratio
				result = 0;
				break;
				
			case 5:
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
		 
		// Column 0 is ignored and never reaches the superclass.
		if (col == 0)
			return;

		super.setSortColumn(col);
	}
}
