package com.evdevel.charts;

/** Says which series of a chart an export (CSV, report) takes. */
public interface ChartSpec
{
    /** Whether the series of the given key is taken. */
    boolean includes(String seriesKey);
}
