package com.evdevel.ui;

import com.evdevel.util.JulianDay;

/** An output panel of a tool panel, as some panels name their base. */
public abstract class OutputComponent extends ChartBase
{
    public OutputComponent(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }

    /** Asks the tool panel to refresh the output (this panel, mostly). */
    public void updateComponent(DelegatingDatabase output)
    {
        getToolPanel().addAction(output);
    }

    /** The first and last day of the output's data. */
    public JulianDay getStartDate()
    {
        return getStartDay();
    }

    public JulianDay getEndDate()
    {
        return getEndDay();
    }
}
