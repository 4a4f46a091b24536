package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.PrintableReport;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.jfree.data.time.TimeSeries;

/**
 * A chart that is one section of a printable report. It reads its series from the report's
 * project like the charts of the views (buildData fills the series map), has no panel of its own,
 * and the report's writers draw it as an image (getImage).
 *
 * The report writers and sections also name it ChartSection.
 */
public abstract class ChartReportSection extends Chart
{
	public static final int REPORT_CHART_WIDTH = 700;
	public static final int REPORT_CHART_HEIGHT = 400;

	/** The report the chart belongs to (under the names the sections use for it). */
	protected PrintableReport parentReport;
	protected PrintableReport report;
	protected ResourceBundle resources = AbstractApplication.getResourceBundle();

	/** The styles given to the series, by series name. */
	private final HashMap styles = new HashMap();
	private int intervalId;
	private int intervalDate;
	private String headerTitle;
	/** The highest value shown, 0 for no limit (see applyLimit). */
	private int limitValue;
	/** The chart's name; its stored range settings are kept under keys that begin with it. */
	private final String chartName;

	public ChartReportSection(PrintableReport report, String chartName)
	{
		super(null, false, REPORT_CHART_HEIGHT, REPORT_CHART_WIDTH, chartName);
		this.parentReport = report;
		this.report = report;
		this.chartName = chartName;
	}

	public PrintableReport getReport()
	{
		return parentReport;
	}

	@Override
	public AbstractProject getProject()
	{
		return parentReport == null ? null : parentReport.getProject();
	}

	/** Reads the chart's series: the section's own buildData. */
	@Override
	public void loadData()
	{
		buildData();
	}

	/** Fills the series map from the project's data (see populate). */
	public void buildData()
	{
		populate();
	}

	public void populate()
	{
	}

	/** Called once the report has written the chart. */
	public void finishReport()
	{
	}

	@Override
	protected boolean isExportable()
	{
		return false;
	}

	/* What the report asks of a section; each section answers for itself. */
	public String getSectionTitleKey() { return null; }
	public String getSectionSubtitle() { return getDescription(); }
	public String getSectionLevelKey() { return getSectionTitleKey(); }
	public String[] getSectionArgs() { return getSectionArguments(); }
	public String[] getSectionArguments() { return new String[0]; }
	public int getSectionCount() { return 1; }
	public int getSectionSortOrder() { return -1; }
	public int getSortDirection() { return getSectionSortOrder(); }
	public int getRowLimit() { return 0; }
	public String getQuery() { return null; }
	public JulianDay getStartDate() { return getStartDay(); }
	public JulianDay getStopDate() { return getEndDay(); }

	public void setSeries(HashMap series)
	{
		setSeriesMap(series);
	}

	/** The names of the chart's series. */
	public ArrayList getSeriesNames()
	{
		return getSeriesMap() == null ? new ArrayList() : new ArrayList(getSeriesMap().keySet());
	}

	/** Empties the chart's series and the styles given to them. */
	public void clearData()
	{
		clearSeries();
		styles.clear();
	}

	public void cacheStyle(String seriesName, SeriesStyle style)
	{
		styles.put(seriesName, style);
	}

	public SeriesStyle getCachedStyle(String seriesName)
	{
		return (SeriesStyle) styles.get(seriesName);
	}

	/** Colours one series with the palette colour of its index (see setSeriesByColor). */
	public void applySeriesColor(TimeSeries series, int index, int alphaPercentage)
	{
		setSeriesByColor(series, index, alphaPercentage);
	}

	public boolean isSeriesVisible(String key)
	{
		return isSeriesShown(key);
	}

	/** The time range chosen for the chart: its range index and its start day. */
	public void setInterval(int intervalId, int intervalDate)
	{
		this.intervalId = intervalId;
		this.intervalDate = intervalDate;
	}

	public int getIntervalId()
	{
		return intervalId;
	}

	public int getIntervalDate()
	{
		return intervalDate;
	}

	public void setHeaderTitle(ResourceBundle bundle, String title)
	{
		if (bundle != null) resources = bundle;
		headerTitle = title;
	}

	public String getHeaderTitle()
	{
		return headerTitle;
	}

	/** With flag 1, the value axis stops at value. */
	public void applyLimit(int flag, int value)
	{
		limitValue = flag == 1 ? value : 0;
		if (limitValue > 0)
		{
			primaryRange[0] = 0;
			primaryRange[1] = limitValue;
		}
	}

	public int getLimitValue()
	{
		return limitValue;
	}

	/* The keys of the chart's stored range settings (TimeRangeHost). */
	public String getTitle() { return chartName + ".ValueRangeMaxCustom"; }
	public String getFromLabel() { return chartName + ".ValueRangeMinCustom"; }
	public String getToLabel() { return chartName + ".ValueRangeStart"; }
	public String getOkCaption() { return chartName + ".ValueRangeEnd"; }
	public String getCancelCaption() { return chartName + ".TimeRangeStart"; }
	public String getHelpCaption() { return chartName + ".TimeRangeEnd"; }
	public String getDateFormat() { return chartName + ".TimeRangeCustomStart"; }
	public String getTimeFormat() { return chartName + ".TimeRangeCustomEnd"; }
	public String getPrefix() { return chartName + ".LastSelectedIndex"; }
	public String getSuffix() { return chartName + ".LastSelectedTimeIndex"; }
	/** The chart's value range: the report template's limit (see applyLimit). */
	public int getPrecision() { return limitValue; }
}
