package com.evdevel.charts;

import com.evdevel.reports.PrintableReport;

/** The chart section of a report under the name the search-engine report uses (see ChartReportSection). */
public abstract class ChartSection extends ChartReportSection
{
	public ChartSection(PrintableReport report, String chartName)
	{
		super(report, chartName);
	}
}
