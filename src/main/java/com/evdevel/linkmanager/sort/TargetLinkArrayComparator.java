/*
 * Orders TargetLinkArray rows by display text, quality or link counts, with a grouping flag set
 * through setGroupByDomain. While that flag is nonzero, the three display columns order rows by
 * target domain index first and then by display text. When a key ties and secondarySortColumn is
 * -1, rows fall back to the domain string with nulls first. If asc is false, the final result is
 * negated.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetLinkArray;

public class TargetLinkArrayComparator extends ColumnDescriptor {

    @Override
    public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc) {

		TargetLinkArray l1 = (TargetLinkArray)o1;
		TargetLinkArray l2 = (TargetLinkArray)o2;

        int result = 0;
        
		switch (sort_method) {
			// These three codes share one text key.
			case SORT_DISPLAY: //name 
			case SORT_DISPLAY_2: //name target (domain)
			case SORT_DISPLAY_3: //link text
			{
                if (groupByDomain == 0) {
                    result = l1.GetDisplayString().compareToIgnoreCase(l2.GetDisplayString());
                } else {
                    // Index 2 against index 5 gives -3, so rows of the lower-index domain come
                    // first, then display text within each domain.
                    result = l1.GetTargetDomain().GetIndex().intValue() - l2.GetTargetDomain().GetIndex().intValue();
                    if (result == 0) {
                        result = l1.GetDisplayString().compareToIgnoreCase(l2.GetDisplayString());
                    }
                }
				break;
			}
            case SORT_QUALITY: //quality ratio
            {
                // Only the sign is kept, so fractional gaps still decide the order.
                final double v = l2.GetQualityRatio(Application.GetQualityRatio()) - l1.GetQualityRatio(Application.GetQualityRatio());
                if(v > 0)
					result = 1;
				else if(v < 0)
					result = -1;
				else result = 0;
				break;
            }
			case SORT_OUTBOUND:
				// Larger totals lead.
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
            case SORT_DISPLAY_4:
            {
                // This column always uses plain display-text order, whatever the grouping flag
                // holds.
                result = l1.GetDisplayString().compareToIgnoreCase(l2.GetDisplayString());
                break;
            }
		}

		// The tie-break uses GetDomain, not the display text.
		if (result == 0 && secondarySortColumn == -1) {
			String s1 = l1.GetDomain();
			String s2 = l2.GetDomain();
			if (s1 == null && s2 == null) {
				result = 0;
			} else if (s1 == null && s2 != null) {
				result = -1;
			} else if (s1 != null && s2 == null) {
				result = 1;
			} else {
				result = s1.compareToIgnoreCase(s2);
			}
		}

		if (!asc) {
			result = -result;
		}

		return result;
	}

	@Override
	public void setSortColumn(int col) {
		if (col == 0)
			return;

		super.setSortColumn(col);
	}

    /**
     * Any nonzero value turns grouping on, and it is read on every later comparison of the first
     * three columns.
     */
    public void setGroupByDomain(int sortDisplay) {
       groupByDomain = sortDisplay;
    }

    public static final int SORT_DISPLAY = 1;
	public static final int SORT_DISPLAY_2 = 2;
	public static final int SORT_DISPLAY_3 = 3;
	public static final int SORT_QUALITY = 4;
	public static final int SORT_OUTBOUND = 5;
	public static final int SORT_TOTAL = 6;
	public static final int SORT_ADDED = 7;
	public static final int SORT_REMOVED = 8;
	public static final int SORT_NORMAL = 9;
	public static final int SORT_NOFOLLOW = 10;
    public static final int SORT_DISPLAY_4 = 11;

    /**
     * 0 means no grouping.
     */
    private int groupByDomain = 0;
}
