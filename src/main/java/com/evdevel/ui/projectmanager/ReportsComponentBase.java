package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.ProjectInformation;

import java.awt.Component;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Base of the project manager's information tabs. The view is built once, on first use; refresh
 * reloads it for the project selected in the manager. Subclasses build their view under
 * buildView or createContent, give their title under getPageTitle or getMenuTitle, and load
 * their data under reload or loadData.
 */
public abstract class ReportsComponentBase implements ProjectInformationTab, InputChangeListener
{
    protected static final ResourceBundle resources = AbstractApplication.getResourceBundle();

    protected ProjectManagerController controller;
    protected InputChangedEvent lastInputEvent;

    private Component view;
    private boolean active;

    public ReportsComponentBase(ProjectManagerController controller)
    {
        this.controller = controller;
    }

    public Component getComponent()
    {
        if (view == null)
            view = buildView();
        return view;
    }

    protected Component buildView()
    {
        return createContent();
    }

    protected Component createContent()
    {
        return new JPanel();
    }

    public String getTitle()
    {
        return getPageTitle();
    }

    public String getPageTitle()
    {
        return getMenuTitle();
    }

    public String getMenuTitle()
    {
        return null;
    }

    /** True while the tab is the one shown. */
    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * A failure to read the project is reported through the manager, which then closes.
     */
    public void refresh()
    {
        getComponent();
        try
        {
            reload();
        }
        catch (ConfigurationException e)
        {
            controller.getUi().reportErrorWithCause(e, "Failed loading the project information: ");
        }
    }

    public void reload() throws ConfigurationException
    {
        loadData();
    }

    public void loadData() throws ConfigurationException
    {
    }

    public void inputChanged(InputChangedEvent changedEvent)
    {
        lastInputEvent = changedEvent;
        if (isActive())
            refresh();
    }

    /**
     * The selected project's information, read up to the given level (2 the report templates, 7
     * the logger events); null when no project is selected.
     */
    protected ProjectInformation getProjectInformation(int mode) throws ConfigurationException
    {
        return controller.loadProject(controller.getSelectedProjectId(), mode);
    }

    /**
     * The first key of the event's input as a number: a project id, or -2 when the manager's
     * periodic refresh sent it. -1 without an event or a numeric key.
     */
    protected int getInputHint(InputChangedEvent event)
    {
        if (event == null || event.GetInput() == null)
            return -1;
        Set keys = event.GetInput().getKeys();
        Iterator it = keys == null ? null : keys.iterator();
        if (it == null || !it.hasNext())
            return -1;
        try
        {
            return Integer.parseInt(String.valueOf(it.next()));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
