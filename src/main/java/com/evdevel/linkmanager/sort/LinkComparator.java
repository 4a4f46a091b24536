/*
 * Orders Link objects by text, nofollow flag, status or image flag, using column codes 0, 3, 4 and
 * 5. When the key ties and secondarySortColumn is -1, rows fall back to the link text, ignoring
 * case. If asc is false, the result is negated.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.db.Link;

public class LinkComparator extends ColumnDescriptor {

	public LinkComparator() 
	{}
	
	@Override
	public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc)
	{
		int result = 0;
		Link l1 = (Link)o1;
		Link l2 = (Link)o2;
		
		switch (sort_method)
		{
			case SORT_TEXT:
				result = l1.GetLinkText().compareToIgnoreCase(l2.GetLinkText());
				break;
			case SORT_NOFOLLOW:
				// Nofollow links sort after followed ones. Two links with the same flag tie and go
				// to the text tie-break.
				if (l1.GetNoFollow() && l2.GetNoFollow())
				{
					result = 0;
				}
				else if (l1.GetNoFollow())
				{
					result = 1;
				}
				else if (l2.GetNoFollow())
				{
					result = -1;
				}
				break;
			case SORT_STATUS:
				// Lower status comes first: 1 against 3 gives -2.
				result = l1.GetStatus() - l2.GetStatus();
				break;
			case SORT_IMAGE:
				result = 0;
				// Image links sort after non-image links, and two links of the same kind tie.
				if (l1.IsImageLink() && !l2.IsImageLink())
				{
					result = 1;
				}
				else if (!l1.IsImageLink() && l2.IsImageLink())
				{
					result = -1;
				}
				break;
		}
		if (result == 0 && secondarySortColumn == -1)
		{
			result = l1.GetLinkText().compareToIgnoreCase(l2.GetLinkText());
		}

		if (!asc)
			result = -result;

		return result;
	}
		

	public static final int SORT_TEXT = 0;
	public static final int SORT_NOFOLLOW = 3;

	public static final int SORT_STATUS = 4;
	public static final int SORT_IMAGE = 5;
}
