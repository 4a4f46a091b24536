package com.evdevel.ui;

/** The combo of a chart's value ranges (all values, or a maximum value range). */
public class RangeCombo extends JCombo
{
    public RangeCombo()
    {
        super();
    }
}
