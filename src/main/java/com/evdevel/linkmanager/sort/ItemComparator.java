/*
 * Compares two ReferrerCategory2 rows for a table sort chosen by column number. The name column
 * compares names ignoring case, while the numeric columns put larger values first by subtracting
 * item1's value from item2's. Columns 2 and 3 give no order of their own. A zero result then falls
 * back to the name order, with null names first, and the final result is negated when
 * toUpperValues is false.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ReferrerCategory2;
import com.evdevel.table.ColumnDescriptor;

public class ItemComparator extends ColumnDescriptor
{
	public static final int SORT_BY_NAME		= 1;
	public static final int SORT_NONE_2			= 2;
	public static final int SORT_NONE_3			= 3;
	public static final int SORT_BY_QUALITY		= 4;
	public static final int SORT_BY_KEY_5		= 5;
	public static final int SORT_BY_KEY_6		= 6;
	public static final int SORT_BY_KEY_7		= 7;
	public static final int SORT_BY_KEY_8		= 8;
	public static final int SORT_BY_KEY_9		= 9;

	@Override
	public int compare(Object o1, Object o2, int column, boolean toUpperValues)
	{
		int result = 0;
		ReferrerCategory2 item1 = (ReferrerCategory2) o1;
		ReferrerCategory2 item2 = (ReferrerCategory2) o2;
		// Any column not listed here leaves the result at zero, so it goes straight to the name
		// tie-break.
		switch ( column )
		{
			case SORT_BY_NAME:
			result = item1.toString().compareToIgnoreCase( item2.toString() );
			break;
			case SORT_NONE_2:
			break;
			case SORT_NONE_3:
			break;
			// Uses the sign of the difference instead of an int cast; a difference of 0.4 would
			// truncate to 0 and wrongly count as equal.
			case SORT_BY_QUALITY:
			double ratio1 = item1.getQuality( Application.GetQualityRatio() );
			double ratio2 = item2.getQuality( Application.GetQualityRatio() );
			double ratio = ratio2 - ratio1;

			if ( ratio > 0 )
				result = 1;
			else if ( ratio < 0 )
				result = -1;
			else
				result = 0;
			break;
			// Larger counts come first: with counts 10 and 3, the result is 3 - 10 = -7, so item1
			// sorts ahead.
			case SORT_BY_KEY_5:
			int temp1 = item1.getCount();
			int temp2 = item2.getCount();
			result = temp2 - temp1;
			break;
			case SORT_BY_KEY_6:
			result = item2.getItemCount() - item1.getItemCount();
			break;
			case SORT_BY_KEY_7:
			result = item2.getSumIndex() - item1.getSumIndex();
			break;
			case SORT_BY_KEY_8:
			result = item2.getSumF() - item1.getSumF();
			break;
			case SORT_BY_KEY_9:
			result = item2.getSumB() - item1.getSumB();
			break;
		}

		// equal keys with no secondary column fall back to ordering by name
		if ( result == 0 && secondaryColumn == -1 )
		{
			String s1 = item1.toString();
			String s2 = item2.toString();

			if ( s1 == null && s2 == null )
				result = 0;
			else
				if ( s1 == null && s2 != null )
				result = -1;
			else
				if ( s1 != null && s2 == null )
				result = 1;
			else
				result = s1.compareToIgnoreCase( s2 );
		}

		// A false toUpperValues reverses the whole order, name tie-break included.
		return toUpperValues ? result : -result;
	}

	/**
	 * Selecting column 0 is ignored, and the previous sort column stays in effect.
	 */
	@Override
	public void setSortColumn(int newRow )
	{
		// column 0 has no sort key
		if ( newRow == 0 )
			return;

		super.setSortColumn( newRow );
	}
}
