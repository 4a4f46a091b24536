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

    /** The query of the panel's result set (getQuery, or the panel's own); null for none. */
    public String getName()
    {
        return getQuery();
    }

    public String getDescription()
    {
        return null;
    }

    public AbstractResultSet getResultSet()
    {
        return null;
    }

    /**
     * Loads the panel's data: prepares it, reads it (loadData), then computes the view from it. The
     * task that runs it has already reset the panel (the selected target ids) and filled its result
     * set.
     */
    @Override
    public void load()
    {
        prepareData();
        loadData();
        computeView();
    }

    /** What the panel does when it is told to refresh; a panel that reads its data here keeps that. */
    public void refresh()
    {
    }

    /** Computes what the panel shows from the data it read. */
    public void computeView()
    {
    }

    /** The id under which the tool panel keeps the panel. */
    public String getPanelId()
    {
        return getName();
    }

    /** The value the panel shows where it has none. */
    public int getNoValue()
    {
        return -1;
    }

    /** 1 for ascending, -1 for descending order. */
    public int getSortOrder()
    {
        return 1;
    }

    /** Told after the panel was refreshed. */
    public void onRefresh()
    {
    }

    /** Gets the panel ready to read its data (the queries it needs). */
    public void prepareData()
    {
    }

    /** Reads the panel's data from the project and shows it: by default in its refresh. */
    public void loadData()
    {
        refresh();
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

    // What a panel tells its tool panel about itself; each panel overrides what it has.

    public String getPanelName()
    {
        return getName();
    }

    public String getDisplayName()
    {
        return getPanelName();
    }

    public String getInputName()
    {
        return getPanelName();
    }

    public String getComponentId()
    {
        return getPanelName();
    }

    /** The help topic of the panel; null for none. */
    public String getHelpId()
    {
        return null;
    }

    public String getHelpKey()
    {
        return getHelpId();
    }

    /** The page the panel's data is about; null for none. */
    public String getRelatedUrl()
    {
        return null;
    }

    /** Where the panel comes among its tool panel's outputs when they are refreshed. */
    public int getRefreshOrder()
    {
        return 0;
    }

    public int getPanelKind()
    {
        return 0;
    }

    public int getSortMode()
    {
        return 0;
    }

    public int getSortType()
    {
        return getSortMode();
    }

    public int getSelectionMode()
    {
        return 0;
    }

    public int getDefaultIndex()
    {
        return 0;
    }

    /** Reads the panel's data again and shows it. */
    public void refreshData()
    {
        loadData();
    }

    /** The first and last day of the panel's data (see getStartDay, getEndDay). */
    public JulianDay getStartDate()
    {
        return getStartDay();
    }

    public JulianDay getEndDate()
    {
        return getEndDay();
    }

    /** The most rows the panel shows; -1 for all. */
    public int getMaxRows()
    {
        return -1;
    }

    /** The SQL the panel's result set is read with; null for none. */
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

    /** Clears the panel, so its data is loaded again (see reset). */
    public void resetPanel()
    {
        reset();
    }
}
