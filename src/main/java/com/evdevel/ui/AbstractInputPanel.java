package com.evdevel.ui;

import com.evdevel.data.InputData;
import com.evdevel.util.JulianDay;

/**
 * The base of the input panels of the tool panels (the trees and lists of websites, pages,
 * projects ... that choose what the outputs show). Like the outputs, an input panel is an action
 * of its tool panel.
 */
public abstract class AbstractInputPanel extends ChartBase
{
    public AbstractInputPanel(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }

    /** Shows data as the panel's selection; each panel does it its way. */
    public void bindInput(InputData data)
    {
    }

    public void setInput(InputData data)
    {
        bindInput(data);
    }

    public void initInput()
    {
    }

    public void resetInput()
    {
    }

    public JulianDay getStartDate()
    {
        return getStartDay();
    }

    public JulianDay getEndDate()
    {
        return getEndDay();
    }

    public int getPeriodType()
    {
        return 0;
    }

    public String getPrimaryLabel()
    {
        return null;
    }

    public String getSecondaryLabel()
    {
        return null;
    }

    public int getSelectedOption()
    {
        return 0;
    }

    /** The most rows the panel shows; -1 for all. */
    public int getMaxRows()
    {
        return -1;
    }

    /** The SQL the panel's input is read with; null for none. */
    public String getQuery()
    {
        return null;
    }

    /** The days between two points of the panel's data. */
    public int getDateInterval()
    {
        return 1;
    }

    /** Shows the data the panel has loaded. */
    public void updateView()
    {
    }
}
