/*
 * Loads rows into a hashtable result set under an integer primary key, with an optional integer
 * secondary key, and stores the value column's text. With no secondary column (index -1), each
 * row's value is put straight under its primary key. With a secondary column, values whose rows
 * share the same key pair are collected into one Vector in row order. A row with null in any
 * column in use is skipped. Key text goes through Integer.valueOf, which throws
 * NumberFormatException on non-numeric input.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;

import java.util.Collection;
import java.util.Vector;

public class IDPkSkObjectResultSet extends HashtableResultSet
{
	public IDPkSkObjectResultSet(int primaryKeyIDColumnIndex, int objectIDColumnIndex)
	{
		this(primaryKeyIDColumnIndex, -1, objectIDColumnIndex);
	}
	
	public IDPkSkObjectResultSet(int primaryKeyIDColumnIndex, int secondaryIDColumnIndex,
									int objectIDColumnIndex)
	{
		
		// The indices go to the superclass in primary, secondary, value order. The two-argument
		// constructor passes -1 for the secondary index.
		super(new int[]{primaryKeyIDColumnIndex,secondaryIDColumnIndex,objectIDColumnIndex}, true, false);
		this.mPrimaryKeyIDColumnIndex = primaryKeyIDColumnIndex;
		this.mSecondaryKeyIDColumnIndex = secondaryIDColumnIndex;
		this.mValueIDColumnIndex = objectIDColumnIndex;
	}
	
	protected boolean AddNewRow(String[] fieldValues)
	{
		Integer primaryKey = null;
		if ( mPrimaryKeyIDColumnIndex != -1 )
		{
			if ( fieldValues[mPrimaryKeyIDColumnIndex] == null )
			{
				return false;
			}
			primaryKey = Integer.valueOf(fieldValues[mPrimaryKeyIDColumnIndex]);
		}	
			
		Integer secondaryKey = null;
		if ( mSecondaryKeyIDColumnIndex != -1 )
		{
			if ( fieldValues[mSecondaryKeyIDColumnIndex] == null)
			{
				return false;
			}
			secondaryKey = Integer.valueOf(fieldValues[mSecondaryKeyIDColumnIndex]);
		}	

		String valueID = null;
		if ( mValueIDColumnIndex != -1 )
		{
			if ( fieldValues[mValueIDColumnIndex] == null )
			{
				return false;
			}
			valueID = fieldValues[mValueIDColumnIndex];
		}
		
		// For example, rows (5, 2, "a") and (5, 2, "b") leave one collection under key pair (5, 2)
		// holding "a" then "b". The first row creates and stores the Vector, and the second row
		// finds it through GetValue and appends to it.
		if ( mSecondaryKeyIDColumnIndex == -1 )
		{
			PutKeyValue(primaryKey, valueID, true);
		}
		else
		{
			// the keys hold every value of their rows (the pages of a target and engine)
			Collection values = (Collection)GetValue(primaryKey, secondaryKey);
			if ( values == null )
			{
				values = new Vector();
				PutKeyValue(primaryKey, secondaryKey, values, true);
			}
			values.add(valueID);
		}
		return false;
	}
	
	private int mPrimaryKeyIDColumnIndex;
	private int mSecondaryKeyIDColumnIndex;
	private int mValueIDColumnIndex;
	
	/**
	 * Required by serializable interface.
	 */
	public final static long serialVersionUID = 1111111;
}
