package com.evdevel.ui;

/** An output panel of a tool panel, as some panels name their base. */
public abstract class OutputComponent extends ChartBase
{
    public OutputComponent(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }
}
