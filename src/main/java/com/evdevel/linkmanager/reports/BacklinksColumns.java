package com.evdevel.linkmanager.reports;

/**
 * The columns of the backlinks report, as its writers read them from the template's data source
 * (BacklinksReportModel).
 */
public interface BacklinksColumns
{
	/** The heading of a link column. */
	String describe(int column);

	/** The columns of the domain summary rows. */
	int[] getBacklinkColumnIndexes();

	boolean isColumnVisible(int column);

	/** The message key of a summary column's heading. */
	String getColumnKey(int column);
}
