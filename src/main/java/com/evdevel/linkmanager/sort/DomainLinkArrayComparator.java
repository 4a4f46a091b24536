/*
 * Orders DomainLinkArray rows by a chosen column code. compareByColumn computes a key per column.
 * When that key ties and secondarySortColumn is -1, it falls back to the domain string with nulls
 * first. If asc is false, it negates the outcome. Counts and ranks subtract the first row from the
 * second so larger values lead, doubles are mapped to their sign, and the -1 marker in column 3 is
 * pushed after real values.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;

public class DomainLinkArrayComparator extends ColumnDescriptor {

	public DomainLinkArrayComparator()
	{}

	@Override
	public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc)
	{
		int result = 0;

		DomainLinkArray l1 = (DomainLinkArray)o1;
		DomainLinkArray l2 = (DomainLinkArray)o2;

		switch (sort_method)
		{
			case SORT_DOMAIN:
				// The domain order ignores case, so "Example.com" and "example.com" compare equal
				// here.
				result = l1.GetDomain().compareToIgnoreCase(l2.GetDomain());
				break;
			case SORT_RANK:
				result = l2.GetRank() - l1.GetRank();
				break;
			case SORT_ALEXA:
				// -1 sorts after any real value, and real values sort smallest first. For 50 and
				// 200 the result is -150, so 50 leads. For -1 and 200 the result is 1, so the -1
				// row follows.
				if ((l1.GetAlexaRank() == -1) && (l2.GetAlexaRank() == -1))
				{
					result = 0;
				}
				else if (l1.GetAlexaRank() == -1)
				{
					result = 1;
				}
				else if (l2.GetAlexaRank() == -1)
				{
					result = -1; 
				}
				else	
				{
					result = l1.GetAlexaRank() - l2.GetAlexaRank(); 
				}
				break;
				
			case SORT_QUALITY:
                // Only the sign is kept, so a gap smaller than 1 still orders the rows instead of
                // truncating to 0.
                final double v = l2.GetQualityRatio(Application.GetQualityRatio()) - l1.GetQualityRatio(Application.GetQualityRatio());
                if(v > 0)
					result = 1;
				else if(v < 0)
					result = -1;
				else result = 0;
				break;
			case SORT_OUTBOUND:
				result = l2.GetTotalOutboundLinksCount() - l1.GetTotalOutboundLinksCount();
				break;
			case SORT_TOTAL:
				result = l2.GetTotalLinksCount() - l1.GetTotalLinksCount();
				break;
			case SORT_ADDED:
				result = l2.GetAdded() - l1.GetAdded();
				break;
			case SORT_REMOVED:
				result = l2.GetRemoved() - l1.GetRemoved();
				break;
			case SORT_NORMAL:
				result = l2.GetNormal() - l1.GetNormal();
				break;
			case SORT_NOFOLLOW:
				result = l2.GetNoFollow() - l1.GetNoFollow();
				break;

			case SORT_MOZRANK:
                // The value comes through the referrer domain's rank info. A larger value on l1
                // gives -1, so higher values lead, the reverse of the difference itself.
                double difference = (l1.GetReferrerDomain().GetRankInfo().GetMozRank()
                    - l2.GetReferrerDomain().GetRankInfo().GetMozRank());
                if (difference == 0)
                {
                    result = 0;
                }
                else if (difference > 0)
                {
                    result = -1;
                }
                else
                {
                    result = 1;
                }
                break;
		}

		// The tie-break is on the domain itself, and a null domain orders before a non-null one.
		if (result == 0 && secondarySortColumn == -1)
		{
			String s1 = l1.GetDomain();
			String s2 = l2.GetDomain();
			if (s1 == null && s2 == null)
				result = 0;
			else if (s1 == null && s2 != null)
				result = -1;
			else if (s1 != null && s2 == null)
				result = 1;
			else result = s1.compareToIgnoreCase(s2);
		}
		
		// This is applied last, so descending order also reverses the tie-break and where the -1
		// markers land.
		if (!asc)
			result = -result;

		return result;
	}

	@Override
	public void setSortColumn(int col) {
		// A column code of 0 is dropped without reaching the superclass.
		if (col == 0)
			return;
			
		super.setSortColumn(col);
	}

	public static final int SORT_DOMAIN = 1;
	public static final int SORT_RANK = 2;
	public static final int SORT_ALEXA = 3;

	public static final int SORT_QUALITY = 4;

	public static final int SORT_OUTBOUND = 5;
	public static final int SORT_TOTAL = 6;

    public static final int SORT_ADDED = 7;
	public static final int SORT_REMOVED = 8;
	public static final int SORT_NORMAL = 9;
	public static final int SORT_NOFOLLOW = 10;
	public static final int SORT_MOZRANK = 11;
}
