package com.evdevel.charts;

/** Marks a chart that owns a legend table of its series. */
public interface ChartLegendOwner
{
}
