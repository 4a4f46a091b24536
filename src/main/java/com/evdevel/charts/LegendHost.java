package com.evdevel.charts;

/** Marks a component that shows a chart legend. */
public interface LegendHost
{
}
