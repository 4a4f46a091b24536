/*
 * Orders EmailContact records by one text field chosen by mode, compares that field ignoring case,
 * and negates the result when asc is false. It overrides the ColumnDescriptor hook
 * compareByColumn, and unlike the other comparators it has no setSortColumn override or name
 * tie-break, so rows with equal fields return 0.
 */
package com.evdevel.linkmanager.sort;

import com.evdevel.common.ColumnDescriptor;
import com.evdevel.linkmanager.db.EmailContact;

public class TextRecordComparator extends ColumnDescriptor {

	public TextRecordComparator() 
	{}
	
	@Override
	protected int compareByColumn(Object obj1, Object obj2, int mode, boolean asc)
	{
		int res = 0;
		EmailContact record1 = (EmailContact)obj1;
		EmailContact record2 = (EmailContact)obj2;
		
		// A null record on either side compares equal to anything.
		if (record1 != null && record2 != null)
		{
			switch (mode)
			{
			case TextRecordComparator.SORT_NAME:
				// Example: "alice" against "Bob" gives a negative res, so with asc false the
				// negated result puts Bob first.
				res = record1.getName().compareToIgnoreCase(record2.getName());
				break;
			case TextRecordComparator.SORT_EMAIL:
				res = record1.getEmail().compareToIgnoreCase(record2.getEmail());
				break;
			case TextRecordComparator.SORT_WEBSITE:
				res = record1.getRole().compareToIgnoreCase(record2.getRole());
				break;
			case TextRecordComparator.SORT_NOTES: 
				res = record1.getDescription().compareToIgnoreCase(record2.getDescription());
				break;
			}
			
			// Modes start at 0 here. An unknown mode leaves res at 0 in both directions.
			return (asc ? res : -res);
		}
		else
			return 0;
	}
	
	public static final int SORT_NAME = 0;
	public static final int SORT_EMAIL = 1;
	public static final int SORT_WEBSITE = 2;
	public static final int SORT_NOTES = 3;
}
