package com.evdevel.ui;

/** A selection panel of a view (the link text filter), as some views name their panel model. */
public abstract class PanelTask extends PanelModel
{
    public PanelTask(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }
}
