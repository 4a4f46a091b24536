package com.evdevel.ui;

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
}
