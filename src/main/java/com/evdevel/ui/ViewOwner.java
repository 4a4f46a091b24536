package com.evdevel.ui;

/** The tool panel that owns a view, as some views take it; it must be a ToolPanelBase. */
public interface ViewOwner
{
}
