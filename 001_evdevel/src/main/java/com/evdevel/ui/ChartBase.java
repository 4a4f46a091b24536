package com.evdevel.ui;

import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

/**
 * The base of the output panels of the tool panels (tables, charts, overviews): an action of its
 * tool panel (DelegatingDatabase) that loads its result set from the project's database. The
 * members a panel does not give default to an empty, idle panel.
 */
public abstract class ChartBase extends DelegatingDatabase
{
    private final ToolPanelBase toolPanel;
    private boolean done;

    public ChartBase(ToolPanelBase toolPanel)
    {
        super();
        this.toolPanel = toolPanel;
    }

    public ToolPanelBase getToolPanel()
    {
        return toolPanel;
    }

    public AbstractProject getProject()
    {
        return toolPanel == null ? null : toolPanel.getProject();
    }

    public String getName()
    {
        return getClass().getSimpleName();
    }

    public String getDescription()
    {
        return null;
    }

    public AbstractResultSet getResultSet()
    {
        return null;
    }

    public void refresh()
    {
    }

    public int getCount()
    {
        return 0;
    }

    public JulianDay getStartDay()
    {
        return null;
    }

    public JulianDay getEndDay()
    {
        return null;
    }

    public int getStatus()
    {
        return done ? STATUS_DONE : STATUS_IDLE;
    }

    public void reset()
    {
        done = false;
    }

    /** Whether the panel has finished loading its data. */
    public boolean isDone()
    {
        return done || getStatus() == STATUS_DONE;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }

    public boolean isReady()
    {
        return isDone();
    }

    public boolean isUpToDate()
    {
        return isDone();
    }
}
