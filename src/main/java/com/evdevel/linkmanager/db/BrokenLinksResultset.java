/*
 * Turns each row of id, URL and status into a BrokenLinkStatus keyed by the integer id. The status
 * is true only when its column text is exactly "1".
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;

public class BrokenLinksResultset extends HashtableResultSet
{
	public BrokenLinksResultset()
	{
		super(new int[] {0,-1,1}, true, false);
	}
	
	protected boolean AddNewRow(String[] fieldValues)
	{
		String id = fieldValues[0];
		String url = fieldValues[1];
		String status = fieldValues[2];
		// A non-numeric id makes parseInt throw NumberFormatException, and a null status column
		// throws NullPointerException.
		this.PutKeyValue(Integer.valueOf(Integer.parseInt(id)), new BrokenLinkStatus(url, status.equals("1")));
		
		return false;
	}
	
	/**
	 * Needed by serializable.
	 */
	public final static long serialVersionUID = 1111111;
}
