/*
 * Immutable hit count and total for one link text and domain cell of the overview.
 */
package com.evdevel.linkmanager.reports.linktextoverview;

public class LinkCell
{
private int hits, total;
	public LinkCell(int hits, int total)
	{
		this.hits = hits;
		this.total = total;
	}
	public int getHits()
	{
		return hits;
	}
	public int getTotal()
	{
		return total;
	}
}
