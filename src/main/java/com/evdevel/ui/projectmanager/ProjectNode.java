package com.evdevel.ui.projectmanager;

import com.evdevel.project.ProjectInformation;

/**
 * A project row of the project manager's table, under its category node.
 */
public class ProjectNode
{
    private ProjectInformation project;
    private boolean updating;

    public ProjectNode(ProjectInformation project, boolean updating)
    {
        this.project = project;
        this.updating = updating;
    }

    public ProjectInformation getProject()
    {
        return project;
    }

    /** True while an update of the project is running; the row then says so. */
    public boolean isUpdating()
    {
        return updating;
    }

    void setUpdating(boolean updating)
    {
        this.updating = updating;
    }

    public String toString()
    {
        return project.GetProjectName();
    }
}
