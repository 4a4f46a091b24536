package com.evdevel.linkmanager.reports.backlinks;

import com.evdevel.charts.ChartReportSection;
import com.evdevel.db.Database2;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

/**
 * The report section that the generation task runs for a chart section of a report (the backlinks
 * and search engine sections are charts, which the writers draw). It opens the chart on the same
 * databases, has it prepare its data (prepareData), reads the chart's query into the chart's
 * result set and then has the chart write itself (loadData).
 */
public class ChartSectionTask extends ReportSection
{
	private final ChartReportSection chart;

	public ChartSectionTask(PrintableReport report, ChartReportSection chart)
	{
		super(report);
		this.chart = chart;
	}

	@Override
	public void attach(Object invoker, Database2 mainDB, Database2 localCache, Database2 partialDB)
	{
		super.attach(invoker, mainDB, localCache, partialDB);
		chart.attach(invoker, mainDB, localCache, partialDB);
	}

	@Override
	public void detach(Object invoker)
	{
		chart.detach(invoker);
		super.detach(invoker);
	}

	/** The section's name in the task's logs: the chart's class (its getName runs the chart's query). */
	@Override
	public String getName() { return chart.getClass().getSimpleName(); }

	@Override
	public void runQuery() { chart.prepareData(); }

	@Override
	public String getQuery() { return chart.getQuery(); }

	@Override
	public AbstractResultSet getResults() { return chart.getResultSet(); }

	@Override
	public JulianDay getStartTime() { return chart.getStartDate(); }

	@Override
	public JulianDay getEndTime() { return chart.getStopDate(); }

	@Override
	public int getUpdateMode() { return chart.getSortDirection(); }

	@Override
	public int getRowMode() { return chart.getSectionCount(); }

	@Override
	public void finish() { chart.loadData(); }
}
