package com.evdevel.ui;

/** The view manager of the report panels whose views are chosen from their tool bar. */
public class ComboBoxUIOutputViewManager extends UIOutputViewManager
{
    public ComboBoxUIOutputViewManager()
    {
        super();
    }
}
