package com.evdevel.charts;

import com.evdevel.ui.JCombo;

/** The combo of a chart's time periods (all, or the last week, month ... up to today). */
public class TimeRangeCombo extends JCombo
{
    public TimeRangeCombo(Object[] periods)
    {
        super(periods);
    }
}
