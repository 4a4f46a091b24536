package com.evdevel.charts;

import com.evdevel.ui.TimeRangeHost;
import com.evdevel.ui.ToolPanelBase;

/**
 * The range controls over a chart (value range and time navigator), as the charts of the
 * backlinks evolution name them: a RangeComboPanel.
 */
public abstract class ChartControlPanel extends RangeComboPanel
{
    public ChartControlPanel(ToolPanelBase parent, TimeRangeHost rangeHost)
    {
        super(parent, rangeHost);
    }
}
