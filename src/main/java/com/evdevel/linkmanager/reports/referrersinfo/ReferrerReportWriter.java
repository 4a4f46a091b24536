package com.evdevel.linkmanager.reports.referrersinfo;

import com.evdevel.reports.IReportWriter;

/**
 * Defines the i/o methods for different data formats
 */
public interface ReferrerReportWriter extends IReportWriter
{
	/**
	 * idx is the zero-based row position, and isLast is true only for the final row.
	 */
	public void writeReferrer(ReferrerRecord link, int idx, boolean isLast);
	public void endRow();
}
