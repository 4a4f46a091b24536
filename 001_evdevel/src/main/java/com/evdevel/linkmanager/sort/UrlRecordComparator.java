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
				// Columns 1 and 2 both order by rank, higher first when ascending.
				result = e2.GetRank() - e1.GetRank();
				break;
				
			// Columns 3 and 4 always return 0, and with no tie-break they stay tied in both
			// directions.
			case 3: //link text
			
			case 4: //quality ratio
				result = 0;
				break;
				
			case 5:
				result = e2.GetOutboundLinks() - e1.GetOutboundLinks();
				break;
				
			case 6:
				result = e2.GetTotalLinks() - e1.GetTotalLinks();
				break;
				
			case 7:
				result = e2.GetAdded() - e1.GetAdded();
				break;
				
			case 8:
				result = e2.GetRemoved() - e1.GetRemoved();
				break;
			case 9:
				result = e2.GetNormal() - e1.GetNormal();
				break;

		}
		
		if (!asc)
			result = -result;
			
		return result;
	}
	
	@Override
	public void setSortColumn(int col) {
		 
		// A request for column 0 is ignored, and the previous sort column stays.
		if (col == 0)
			return;

		super.setSortColumn(col);
	}
}
