/*
 * Exercises project category storage through ProjectInformationManager, on an application database
 * in a temporary data folder. setUp redirects the data folder preference and starts the
 * application; tearDown closes the storage and restores the preference. The test registers a
 * project and saves a category holding it, then reads that category back. It moves the project to
 * a second category by editing both categories and passing them to updateCategories, then deletes
 * the second one. Finally it checks the categories that remain and saves and reads back a project
 * list.
 */
package com.evdevel.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ProjectInformationManager;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.util.Message;
import com.evdevel.util.SettingsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 4: the project manager's storage (ProjectInformationManager on the application database)
 * saves project categories and reads them back, moves a project between categories, and lists
 * the project lists the program saved.
 */
public class ProjectCategoriesTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    /**
     * The data folder preference found before the test, or null, restored by tearDown.
     */
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-categories").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        // Init gets an empty argument array here, not the noUIArg flag the other tests pass.
        Application.GetInstance().Init(new String[0]);
    }

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void categoriesAreSavedMovedAndReadBack() throws Exception
    {
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        assertNotNull(storage);
        ProjectInformation shop = new ProjectInformation("Shop");
        storage.addProjectInfo(shop);
        // The id is read after addProjectInfo, and the lookups below find the project by this id.
        int id = shop.GetProjectId();

        // The cast picks the getInstance overload that takes a SettingsProvider, and null is
        // passed as that provider.
        ExternalStorage manager = ProjectInformationManager.getInstance("Shop", (SettingsProvider) null);
        ProjectInformation listed = manager.loadProjects(null, true).GetProjectInfo(id);
        assertNotNull(listed);

        // A new category starts with id -1; saveCategory gives it a stored id, which the next
        // assertion expects to be 0 or more.
        ProjectCategory clients = new ProjectCategory(-1, "Clients' sites", "", new ArrayList());
        clients.AddProject(listed);
        assertTrue(manager.saveCategory(clients));
        assertTrue(clients.GetId() >= 0);
        assertTrue(manager.categoryExists("Clients' sites"));

        // loadCategory reads the category from storage rather than from the clients object, so
        // these checks see what was saved.
        ProjectCategory read = manager.loadCategory(clients.GetId());
        assertEquals("Clients' sites", read.GetName());
        assertEquals(1, read.GetProjectsCount());
        assertEquals("Shop", ((ProjectInformation) read.GetProjects().get(0)).GetProjectName());
        // getProjectCategory looks up the category that holds a project, by the project's id.
        assertEquals(clients.GetId(), manager.getProjectCategory(id).GetId());

        // as ProjectManagerUI.moveProjectToCategory does it
        ProjectCategory friends = new ProjectCategory(-1, "Friends", "", new ArrayList());
        assertTrue(manager.saveCategory(friends));
        ProjectCategory old = manager.getProjectCategory(id);
        ProjectInformation moved = (ProjectInformation) old.GetProjects().get(0);
        // The project is taken out of its old category object and added to a target freshly loaded
        // from storage. Both go to updateCategories so that both sides are written.
        old.GetProjects().remove(moved);
        ProjectCategory target = manager.loadCategory(friends.GetId());
        target.AddProject(moved);
        ArrayList changes = new ArrayList();
        changes.add(old);
        changes.add(target);
        manager.updateCategories(changes);
        assertEquals(friends.GetId(), manager.getProjectCategory(id).GetId());
        assertEquals(0, manager.loadCategory(clients.GetId()).GetProjectsCount());

        manager.deleteCategory(friends.GetId());
        // Once the category holding the project is deleted, the project is in no category, and
        // getProjectCategory returns null.
        assertNull(manager.getProjectCategory(id));
        assertFalse(manager.categoryExists("Friends"));
        // Clients' sites and the special category (-2) of the projects in no category, named as
        // its row in the project manager and its entry under "Move to category" show it
        assertEquals(2, manager.getCategories().GetKeys().size());
        // The special category's name comes from the resource bundle key "no.project.category", in
        // English because of the locale set in setUp.
        assertEquals(Message.Arg(Application.getResourceBundle(), "no.project.category"),
                ((ProjectCategory) manager.getCategories().GetValue(Integer.valueOf(-2))).GetName());

        ArrayList elements = new ArrayList();
        elements.add(new ProjectListElement(listed));
        // A new project list also starts with id -1; SaveProjectList gives it the id used below to
        // look it up in getProjectLists.
        ProjectList list = new ProjectList("Weekly", -1, elements);
        assertTrue(storage.SaveProjectList(list));
        ProjectList readList = (ProjectList) manager.getProjectLists().GetValue(Integer.valueOf(list.GetId()));
        assertEquals("Weekly", readList.GetName());
        assertEquals(1, readList.GetProjects().size());
    }
}
