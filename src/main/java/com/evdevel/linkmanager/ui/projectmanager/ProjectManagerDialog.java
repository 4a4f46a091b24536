package com.evdevel.linkmanager.ui.projectmanager;

import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.db.DateAwareDatabase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ProjectInformationManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectManagerController;
import com.evdevel.ui.projectmanager.ProjectManagerInputComponent;
import com.evdevel.ui.projectmanager.ProjectManagerUI;
import com.evdevel.ui.projectmanager.ProjectTableModel;
import com.evdevel.util.Message;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * The link manager's project manager: lists the projects of the application storage by category
 * and opens, creates and deletes projects of the main window.
 */
public class ProjectManagerDialog extends ProjectManagerUI {

    private Project project;

    public ProjectManagerDialog(Frame frame, Project project) throws ConfigurationException {
        super(frame, false);
        this.project = project;
    }

    /** The open project; during construction, the main window's one. */
    private Project getCurrentProject() {
        return project != null ? project : (Project) UserInterface.getInstance(null).getCurrentProject();
    }

    @Override
    protected Class getManagerClass() {
        return ProjectManagerDialog.class;
    }

    /** The project that is open already needs no loading: the window is only closed. */
    @Override
    protected boolean canLoadProject(int projectId) {
        String name = projectResultSet.GetProjectName(projectId);
        return name != null && name.equals(getCurrentProject().getProjectName());
    }

    @Override
    protected void initialize() throws ConfigurationException {
        projectRepository = ProjectInformationManager.getInstance(getCurrentProject().getProjectName(), this);
    }

    @Override
    protected void initComponents() {
        tabsManager = new ProjectManagerController(this);
        inputComponent = new ProjectManagerInputComponent(new ProjectTableModel(), tabsManager);
    }

    /** "Load last project" is the opposite of showing the project manager at start. */
    @Override
    protected boolean isOptionEnabled(ApplicationStorage appStorage) {
        return !appStorage.getBoolean(showProjectManagerKey, true);
    }

    @Override
    protected void applyOption(ApplicationStorage appStorage) {
        appStorage.setBoolean(showProjectManagerKey, !loadLastProjectCheckBox.isSelected());
    }

    @Override
    protected AbstractProject getProjectOperations() {
        return getCurrentProject();
    }

    @Override
    protected ProjectInformation readProjectInformation(String projectName, int mode, ProjectInformation info)
            throws ConfigurationException, IOException {
        return ((ProjectInformationManager) projectRepository).loadProjectInformation(
                projectResultSet.GetProjectId(projectName), DateAwareDatabase.getInstance(projectName),
                getCurrentProject(), mode, info);
    }

    @Override
    public void openProject(int projectId) {
        String name = projectResultSet.GetProjectName(projectId);
        hideWindow(true);
        if (name != null)
            getCurrentProject().reloadProject(name);
    }

    @Override
    public void onNewProject() {
        setCreateNewProjectRequested(true);
        hideWindow(true);
        UserInterface.ShowNewProjectStepByStep(false);
    }

    /**
     * Deletes the files and the stored information of a project that is not open and still listed;
     * the open project deletes itself (Project.deleteProject) in dispatchProjectAction.
     */
    @Override
    public void prepareProjectRemoval(int projectId) {
        String name = projectResultSet.GetProjectName(projectId);
        if (name == null || name.equals(getCurrentProject().getProjectName())
                || !Application.GetApplicationStorage().getProjectList().contains(name))
            return;
        AbstractProject.deleteProjectFiles(name, Application.GetApplicationStorage());
        Application.GetApplicationStorage().deleteProjectInfo(projectId);
        Application.DeleteMaxUpdateDates(name);
    }

    /** The delete action of the project list: asks, deletes the project and refreshes the list. */
    @Override
    public void dispatchProjectAction(int projectId) {
        String name = projectResultSet.GetProjectName(projectId);
        if (name == null)
            return;
        if (name.equals(getCurrentProject().getProjectName())) {
            if (getCurrentProject().deleteProject())
                deleteProject(projectId);
            return;
        }
        if (JOptionPane.showConfirmDialog(null,
                Message.Arg(Application.getResourceBundle(), "delete.confirm", name),
                Message.Arg(Application.getResourceBundle(), "warning"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        deleteProject(projectId);
    }
}
