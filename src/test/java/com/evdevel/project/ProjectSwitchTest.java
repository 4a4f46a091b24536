/*
 * Drives opening another project, renaming, deleting and duplicating through the same calls the
 * project manager dialog and the Project menu make, on a fresh data folder. setUp starts a daemon
 * thread that disposes any visible modal dialog while MainWindowDriver reports that its caller
 * waits, so questions raised by the code under test do not block. tearDown stops that thread,
 * closes the open project, disposes every window on the event thread, closes the storage and
 * restores the data folder preference. Each test creates "first" and then "second" with
 * SetNewProject, after which "second" is open. targetDomains reads the open project's target
 * domains through a database reader task.
 */
package com.evdevel.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectCategory;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ProjectInformationManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.projectmanager.ProjectManagerInputComponent;
import com.evdevel.ui.projectmanager.ProjectNode;
import com.evdevel.ui.projectmanager.ProjectTableModel;
import com.evdevel.ui.treetable.JTreeTable;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 4: the project manager opens another project in place of the open one, renames a project
 * and deletes one, each through the calls ProjectManagerDialog makes; Project > Duplicate copies
 * the open project and the project manager lists them all.
 */
public class ProjectSwitchTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    /**
     * Background thread that answers nothing and closes modal questions. Stopped by interrupt in
     * tearDown, or earlier by the duplicate test before it shows the manager.
     */
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-switch").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // questions (update the new project now? rename?) are closed unanswered
        dialogCloser = new Thread()
        {
            public void run()
            {
                // Polls every 100 ms. An interrupt during sleep clears the interrupt flag, so the
                // catch returns instead of letting the loop test isInterrupted again.
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && ((JDialog) w).isModal() && MainWindowDriver.dialogCallersWait())
                            w.dispose();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        // As a daemon thread, the poller cannot keep the JVM alive if it is never interrupted.
        dialogCloser.setDaemon(true);
        dialogCloser.start();
    }

    @After
    public void tearDown() throws Exception
    {
        // The closer stops first, so it cannot dispose dialogs while the project is closing and
        // the windows are being torn down.
        dialogCloser.interrupt();
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        // Windows are disposed on the event dispatch thread, and invokeAndWait holds tearDown
        // until that is done, before the storage is closed.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    /** The target domains as the views read them from the open project's database. */
    private static Set targetDomains(final Project project)
    {
        // A one-element array lets the anonymous task hand its result back, because it can only
        // capture final locals. The return relies on readDatabases having run runQuery before it
        // returns.
        final Set[] names = new Set[1];
        project.readDatabases(new ProjectDbReaderTask()
        {
            public void runQuery()
            {
                // The task passes itself to refreshTargetDomains and keeps only the domain names.
                names[0] = project.getStorage().refreshTargetDomains(this).GetDomainNames();
            }

            public String getReaderName()
            {
                return "test";
            }
        });
        return names[0];
    }

    @Test(timeout = 60000)
    public void anotherProjectIsOpenedRenamedAndDeleted() throws Exception
    {
        // Init returns true when the application started; noUIArg starts it without a user
        // interface.
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        Application.SetNewProject("first", "localhost/index.html", new Vector(), 0, false, false);
        Application.SetNewProject("second", "127.0.0.1/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        assertEquals("second", project.getProjectName());

        // the main window's user interface holds the open project
        UserInterface.getInstance(project);
        ProjectManagerDialog manager = new ProjectManagerDialog(null, project);
        // The cast picks the getProjects overload that takes a DbTask, and null is passed.
        ProjectResultSet projects = storage.getProjects((com.evdevel.db.DbTask) null);
        int first = projects.GetProjectId("first");
        // Move to category > No category: the project leaves its category and no category is made
        ExternalStorage categories = ProjectInformationManager.getInstance("second", null);
        ProjectCategory clients = new ProjectCategory(-1, "Key clients", "", new ArrayList());
        clients.AddProject(categories.loadProjects(null, true).GetProjectInfo(first));
        assertTrue(categories.saveCategory(clients));
        // Moving to SPECIAL_CATEGORY_ID takes the project out of "Key clients" without creating a
        // category. The two keys left are the now empty "Key clients" and the special category.
        manager.moveProjectToCategory(first, ProjectManagerInputComponent.SPECIAL_CATEGORY_ID);
        assertNull(categories.getProjectCategory(first));
        assertEquals(2, categories.getCategories().GetKeys().size());
        // openProject replaces the open project. The new one's target domains include "localhost",
        // the host of its start address.
        manager.openProject(first);
        assertEquals("first", Project.getCurrent().getProjectName());
        assertTrue(targetDomains(Project.getCurrent()).contains("localhost"));
        // a loaded project is no longer busy: the rename and duplicate actions would ignore it
        assertFalse(Project.getCurrent().isBusy());

        int second = projects.GetProjectId("second");
        // The static rename works on "second", which is no longer open. It looks the project up in
        // the result set and renames both its storage entry and its folder.
        assertTrue(AbstractProject.renameProject(second, "third", projects, storage));
        assertTrue(storage.getProjectNames(true).contains("third"));
        assertFalse(storage.getProjectNames(true).contains("second"));
        File data = new File(dataFolder, "data");
        // Each project's database lives at <data folder>/data/<project name>/project.db.
        assertTrue(new File(new File(data, "third"), "project.db").exists());

        // A new dialog is made for the project now open, since the earlier one was built on
        // "second".
        manager = new ProjectManagerDialog(null, Project.getCurrent());
        // Removal deletes the storage entry and the folder of "third" and leaves the open project
        // as it is.
        manager.prepareProjectRemoval(second);
        assertFalse(storage.getProjectNames(true).contains("third"));
        assertFalse(new File(data, "third").exists());
        assertEquals("first", Project.getCurrent().getProjectName());
    }

    @Test(timeout = 60000)
    public void duplicateKeepsTheProjectAndTheManagerListsAll() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        Application.SetNewProject("first", "localhost/index.html", new Vector(), 0, false, false);
        Application.SetNewProject("second", "127.0.0.1/index.html", new Vector(), 0, false, false);
        UserInterface.getInstance(Project.getCurrent());

        // what Project > Duplicate calls once its name is given
        assertTrue(Project.getCurrent().renameProject("second copy", true));
        assertEquals("second copy", Project.getCurrent().getProjectName());
        assertTrue(targetDomains(Project.getCurrent()).contains("127.0.0.1"));
        ProjectResultSet projects = storage.getProjects((com.evdevel.db.DbTask) null);
        assertTrue(projects.GetProjectId("second") != -1);
        assertTrue(projects.GetProjectId("second copy") != projects.GetProjectId("second"));
        File data = new File(dataFolder, "data");
        assertTrue(new File(new File(data, "second"), "project.db").exists());
        assertTrue(new File(new File(data, "second copy"), "project.db").exists());

        // the project manager, as its action shows it; no dialog closer while it loads
        dialogCloser.interrupt();
        dialogCloser.join();
        final ProjectManagerDialog manager = new ProjectManagerDialog(null, Project.getCurrent());
        // Show runs on the event dispatch thread via invokeLater, so a blocking modal show does
        // not stop the test thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                manager.Show();
            }
        });
        JTreeTable table = (JTreeTable) MainWindowDriver.find((java.awt.Container) manager.getWindow(), JTreeTable.class);
        Set listed = new TreeSet();
        // Polls every 100 ms until the table lists three project names across all category nodes.
        // The test timeout ends the wait if that never happens.
        while (listed.size() < 3)
        {
            Thread.sleep(100);
            listed.clear();
            for (ProjectTableModel.CategoryNode category : ((ProjectTableModel) table.getTreeTableModel()).getCategoryNodes())
                for (ProjectNode node : category.getChildren())
                    listed.add(node.getProject().GetProjectName());
        }
        // A TreeSet keeps the names sorted, so its string form is the same however the table
        // orders them.
        assertEquals("[first, second, second copy]", listed.toString());
        manager.close();
    }
}
