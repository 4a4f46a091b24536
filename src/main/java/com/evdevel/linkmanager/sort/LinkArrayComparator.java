/*
 * Orders LinkArray rows by the column codes declared at the end of the class. Two constructor
 * flags shape only the first column: one picks the display string over the URL, and the other
 * reverses that comparison. When the column key ties and secondarySortColumn is -1, rows fall back
 * to the URL, ignoring case. If asc is false, the result is negated. Numeric columns put larger
 * values first, and the title column falls into the rank comparison below when either title is
 * null.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;

public class LinkArrayComparator extends ColumnDescriptor {

	public LinkArrayComparator()
	{ this(false, false); }
	
	public LinkArrayComparator(boolean use_url_or_disp)
	{ this(use_url_or_disp, false); }
	
	public LinkArrayComparator(boolean use_url_or_disp, boolean reverseSortColumns)
	{
		// Both flags are read only in the SORT_URL case.
		_use_url_or_disp = use_url_or_disp;
		_reverse_sort_columns = reverseSortColumns;
	}

	@Override
	public int compareByColumn(Object o1, Object o2, int sort_method, boolean asc)
	{
		int result = -100;

		LinkArray l1 = (LinkArray)o1;
		LinkArray l2 = (LinkArray)o2;

		switch (sort_method)
		{
			case SORT_URL:
				if (!_use_url_or_disp)
				{
					result = l1.GetURL().compareToIgnoreCase(l2.GetURL());
				}
				else
					result = l1.GetDisplayString().compareToIgnoreCase(
						l2.GetDisplayString());

				if (_reverse_sort_columns)
				{
					// This flip does not depend on asc, so when asc is false as well the two
					// negations cancel and the column sorts A to Z.
					result = -result;
				}
				break;

			case SORT_RANK:
				result = l2.GetRank() - l1.GetRank();
				break;
			case SORT_ALEXA:
				// There is no -1 special case here. Larger values lead, and ties go straight to
				// the URL.
				result = l2.GetAlexaRank() - l1.GetAlexaRank();
				if (result == 0 && secondarySortColumn == -1)
					result = l1.GetURL().compareToIgnoreCase(l2.GetURL());
				break;
				
			case SORT_QUALITY:

                final double v = l2.GetQualityRatio(Application.GetQualityRatio()) - l1.GetQualityRatio(Application.GetQualityRatio());
                if(v > 0)
					result = 1;
				else if(v < 0)
					result = -1;
				else result = 0;
				break;
			case SORT_OUTBOUND:
				result = l2.GetOutboundLinks() - l1.GetOutboundLinks();
				break;
				
			case SORT_TOTAL:
				// The total is added plus normal. l1 with 2 added and 3 normal (5) against l2 with
				// 4 and 0 (4) gives -1, so l1 leads.
				result = l2.GetAdded() + l2.GetNormal() - (l1.GetAdded() + l1.GetNormal());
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
				result = l2.GetNoFollowLinks() - l1.GetNoFollowLinks();
				break;
			case SORT_TITLE:
				if ((l1.GetURLTitle() == null) || (l2.GetURLTitle() == null))
				{
					//missing title: fall through to the MozRank comparison
				}	
				else
				{
					result = l1.GetURLTitle().compareToIgnoreCase(l2.GetURLTitle());
					// The break sits inside the else, so only rows with both titles present stop
					// here.
					break;
				}
			case SORT_MOZRANK:
                // The value is read from the referrer URL info. A larger l1 value yields -1, so
                // higher values lead.
                double difference = l1.GetReferrerURLInfo().GetMozRank() - l2.GetReferrerURLInfo().GetMozRank();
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

		if (result == 0 && secondarySortColumn == -1)
		{
			// The URL is compared here even when the first column used the display string.
			result = l1.GetURL().compareToIgnoreCase(l2.GetURL());
		}

		if (!asc)
			result = -result;

		return result;
	}

	/**
	 * Set once in the constructor, this flag negates the SORT_URL comparison.
	 */
	private boolean _reverse_sort_columns;
	/**
	 * When true, SORT_URL compares GetDisplayString instead of GetURL.
	 */
	private boolean _use_url_or_disp;

	public static final int SORT_URL = 1;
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
	public static final int SORT_TITLE = 12;
}
