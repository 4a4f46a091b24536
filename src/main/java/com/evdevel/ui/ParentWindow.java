package com.evdevel.ui;

import java.util.Hashtable;

import javax.swing.Icon;

import com.evdevel.event.ProjectLoadListener;
import com.evdevel.project.AbstractProject;

/**
 * The base of the project's tool panels (the main window's report tabs): the project it shows,
 * its title and description for the tab, its index among the project's reports and whether it
 * is the selected one. A panel registers with its project to be told when the project is loaded
 * or saved (projectLoaded).
 */
public abstract class ParentWindow implements ProjectLoadListener
{
    private final AbstractProject project;
    private int reportIndex;
    private boolean selected;

    public ParentWindow(AbstractProject project)
    {
        this.project = project;
    }

    public AbstractProject getProject()
    {
        return project;
    }

    public abstract String getTitle();

    public abstract Hashtable getSettings();

    /** Shows the project's current data. */
    public abstract void updateContent();

    /** The icon of the panel's tab; null for none. */
    public Icon getIcon()
    {
        return null;
    }

    /** The text under the title in the tab's tooltip; null for none. */
    public String getDescription()
    {
        return null;
    }

    public String getTabTitle()
    {
        return getTitle();
    }

    public String getDisplayName()
    {
        return getTitle();
    }

    /** Tells two panels of one class apart; null when there is one panel of the class. */
    public String getIdentifier()
    {
        return null;
    }

    public int getReportIndex()
    {
        return reportIndex;
    }

    public void setReportIndex(int index)
    {
        reportIndex = index;
    }

    public int getReportId()
    {
        return getReportIndex();
    }

    public int getPageIndex()
    {
        return getReportIndex();
    }

    /** The id under which the project refreshes this panel's actions. */
    public Integer getActionGroup()
    {
        return Integer.valueOf(getReportIndex());
    }

    public Hashtable getViewSettings()
    {
        return getSettings();
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /** Stores the panel's layout; panels with a layout of their own override it. */
    public void saveLayout()
    {
    }
}
