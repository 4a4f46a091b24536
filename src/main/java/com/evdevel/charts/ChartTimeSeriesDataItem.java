package com.evdevel.charts;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

/** A value of a chart series that shows another date in its tooltip than its period's start. */
public class ChartTimeSeriesDataItem extends TimeSeriesDataItem
{
    private final Date tooltipDate;

    public ChartTimeSeriesDataItem(RegularTimePeriod period, Number value, Date tooltipDate)
    {
        super(period, value);
        this.tooltipDate = tooltipDate;
    }

    public Date GetTooltipDate()
    {
        return tooltipDate != null ? tooltipDate : getPeriod().getStart();
    }
}
