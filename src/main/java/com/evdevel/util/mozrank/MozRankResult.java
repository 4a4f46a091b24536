package com.evdevel.util.mozrank;

/**
 * What the SEOmoz URL metrics say of a page: its mozRank and the HTTP status it answered with.
 */
public class MozRankResult
{
	private final double mozRank;
	private final int status;

	public MozRankResult(double mozRank, int status)
	{
		this.mozRank = mozRank;
		this.status = status;
	}

	public double getMozRank()
	{
		return mozRank;
	}

	public int getStatus()
	{
		return status;
	}
}
