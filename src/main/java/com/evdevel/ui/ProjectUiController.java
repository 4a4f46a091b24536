package com.evdevel.ui;

import java.util.Vector;

import com.evdevel.event.DataListener;

/**
 * The reports (tool panels) of the main window, in their tab order, and which one is selected.
 * One controller serves the program; the project registers its panels once.
 */
public class ProjectUiController
{
    private static ProjectUiController instance;

    private final Vector views = new Vector();
    /** The update's progress: a tab of its own, not one of the reports, selected at its mode. */
    private ToolPanelBase progressView;
    private int selectedIndex = -1;
    private boolean initialized;

    public static synchronized ProjectUiController getInstance()
    {
        if (instance == null)
            instance = new ProjectUiController();
        return instance;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void markInitialized()
    {
        initialized = true;
    }

    public void addView(ToolPanelBase panel)
    {
        if (panel != null && !views.contains(panel))
        {
            panel.setReportIndex(views.size());
            views.add(panel);
            // the panel keeps its settings with the project (ToolPanelBase.projectLoaded)
            panel.getProject().addProjectLoadListener(panel);
        }
    }

    /** Registers the update's progress panel, at its mode (its index and the id of its bookmarks). */
    public void setProgressView(ToolPanelBase panel)
    {
        panel.setReportIndex(panel.getMode());
        progressView = panel;
    }

    /** The panels in tab order. */
    public Vector getViews()
    {
        return views;
    }

    public Vector getReportList()
    {
        return views;
    }

    public Vector getProxyCategories()
    {
        return views;
    }

    public Vector getProxyItems()
    {
        return views;
    }

    public ToolPanelBase getProxyItem(int index)
    {
        return index >= 0 && index < views.size() ? (ToolPanelBase) views.get(index) : null;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /** Selects the panel at index, or the progress panel at its mode (any other index selects none). */
    public void setSelectedIndex(int index)
    {
        selectedIndex = index >= 0 && index < views.size()
                || progressView != null && index == progressView.getReportIndex() ? index : -1;
        for (int i = 0; i < views.size(); i++)
            ((ToolPanelBase) views.get(i)).setSelected(i == selectedIndex);
        if (progressView != null)
            progressView.setSelected(progressView == getSelectedPanel());
        if (selectedIndex >= 0)
            getSelectedPanel().activate();
    }

    public ToolPanelBase getSelectedPanel()
    {
        return selectedIndex < 0 ? null
                : selectedIndex < views.size() ? (ToolPanelBase) views.get(selectedIndex) : progressView;
    }

    public ReportView getSelectedView()
    {
        return getSelectedPanel();
    }

    public boolean isSelected(ToolPanelBase panel)
    {
        return panel != null && panel == getSelectedPanel();
    }

    public boolean isInSelection(ToolPanelBase panel)
    {
        return views.contains(panel);
    }

    /** The panels that are not selected stop showing their data. */
    public void hideInactiveViews()
    {
        for (int i = 0; i < views.size(); i++)
            if (i != selectedIndex)
                ((ToolPanelBase) views.get(i)).onDeactivated();
    }

    /** The selected panel shows the project's current data; the others keep a change of all for when they are shown. */
    public void refresh()
    {
        ToolPanelBase selected = getSelectedPanel();
        if (selected != null)
            selected.updateContent();
        onDatabaseChanged(new DataListener(DataListener.kAllChanged));
    }

    /** A change of the project's data: the panels that are not selected keep it for later. */
    public void onDatabaseChanged(DataListener change)
    {
        for (int i = 0; i < views.size(); i++)
            if (i != selectedIndex)
                ((ToolPanelBase) views.get(i)).queueEvent(change);
    }

    /** Selects the help report, adding it to the reports first when it is not one of them. */
    public void showHelpReport(ToolPanelBase helpReport)
    {
        if (!views.contains(helpReport))
            addView(helpReport);
        setSelectedIndex(views.indexOf(helpReport));
    }
}
