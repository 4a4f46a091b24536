package com.evdevel.ui;

/** A view of a tool panel's output, as some views name their base. */
public abstract class OutputView extends AbstractSectionPanel
{
    public OutputView(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }

    public OutputView(ViewOwner owner)
    {
        super(owner);
    }
}
