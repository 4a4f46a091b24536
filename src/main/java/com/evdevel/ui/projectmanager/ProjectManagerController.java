package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.ProjectInformation;
import com.evdevel.userlogger.LoggerPage;

import java.util.HashMap;

/**
 * Keeps the project manager's information tabs and the project information they read. Information
 * is read through the manager once per project and kept until the project is updated; a deeper
 * level is read into the kept object.
 */
public class ProjectManagerController
{
    private ProjectManagerUI ui;
    private ProjectInformationTab[] tabs;
    private int selectedTab = -1;
    private HashMap<Integer, ProjectInformation> projects = new HashMap<Integer, ProjectInformation>();
    private ProjectFamily projectFamily = new ProjectFamily();

    public ProjectManagerController(ProjectManagerUI ui)
    {
        this.ui = ui;
        tabs = new ProjectInformationTab[] { new LoggerPage(this, ui.getWindow()) };
    }

    public ProjectManagerUI getUi()
    {
        return ui;
    }

    public int getTabCount()
    {
        return tabs.length;
    }

    public ProjectInformationTab getTab(int index)
    {
        return tabs[index];
    }

    public int getSelectedTabIndex()
    {
        return selectedTab;
    }

    public ProjectInformationTab getSelectedTab()
    {
        return selectedTab < 0 ? null : tabs[selectedTab];
    }

    /** An index outside the tabs selects the first one. */
    public void setSelectedTab(int index)
    {
        selectedTab = index >= 0 && index < tabs.length ? index : 0;
        for (int i = 0; i < tabs.length; i++)
            if (tabs[i] instanceof ReportsComponentBase)
                ((ReportsComponentBase) tabs[i]).setActive(i == selectedTab);
    }

    /** The project selected in the manager's list. */
    public int getSelectedProjectId()
    {
        return ui.getSelectedProjectIndex();
    }

    /**
     * The project's information up to the level (0 the general information only); null for an
     * unknown project.
     */
    public synchronized ProjectInformation loadProject(int projectId, int mode) throws ConfigurationException
    {
        ProjectInformation info = ui.loadProjectInformation(projectId, mode, projects.get(projectId));
        if (info != null)
            projects.put(projectId, info);
        return info;
    }

    public ProjectInformation getProjectInformation(int projectId, int mode) throws ConfigurationException
    {
        return loadProject(projectId, mode);
    }

    /** Forgets what was read about the project and refreshes the shown tab. */
    public void updateProject(int projectId)
    {
        synchronized (this)
        {
            projects.remove(projectId);
        }
        refreshSelectedTab();
    }

    public void updateAll()
    {
        synchronized (this)
        {
            projects.clear();
        }
        refreshSelectedTab();
    }

    private void refreshSelectedTab()
    {
        ProjectInformationTab tab = getSelectedTab();
        if (tab != null)
            tab.refresh();
    }

    /** Tells every tab that listens for it of the manager's new input. */
    public void inputChanged(InputChangedEvent event)
    {
        for (int i = 0; i < tabs.length; i++)
            if (tabs[i] instanceof InputChangeListener)
                ((InputChangeListener) tabs[i]).inputChanged(event);
    }

    public ProjectFamily getProjectFamily()
    {
        return projectFamily;
    }

    /**
     * The project information the manager holds, as one family of objects that the tabs share.
     */
    public class ProjectFamily
    {
        /** Reads the project's details (up to its logger events) again into the same object. */
        public void refresh(ProjectInformation info) throws ConfigurationException
        {
            ui.loadProjectInformation(info.GetProjectId(), 7, info);
        }
    }
}
