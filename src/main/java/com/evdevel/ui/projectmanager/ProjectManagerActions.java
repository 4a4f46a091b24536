package com.evdevel.ui.projectmanager;

import com.evdevel.data.ProjectCategory;
import com.evdevel.project.ProjectInformation;

/**
 * What the project manager's list offers on a project or a category: its buttons, popup menus
 * and double click.
 */
public interface ProjectManagerActions
{
    public void openProject(int projectId);

    public void onNewProject();

    /** The delete action of a project. */
    public void dispatchProjectAction(int projectId);

    public void renameProject(int projectId);

    public void editProjectDescription(int projectId);

    public void backupProject(ProjectInformation info);

    public void moveProjectToCategory(int projectId, int newCategoryId);

    public void addCategory();

    public void renameCategory(ProjectCategory category);

    public void deleteCategory(ProjectCategory category);

    public void manageCategoryProjects(ProjectCategory category);
}
