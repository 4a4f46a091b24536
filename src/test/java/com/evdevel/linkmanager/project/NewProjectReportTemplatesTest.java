package com.evdevel.linkmanager.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.wizard.project.ProjectPreferencesPage;
import com.evdevel.linkmanager.ui.wizard.project.SearchEnginesWizard;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 3 behind the licence: the new project wizard's call (Application.SetNewProject) creates the
 * project's databases, registers it and gives it one stored report template per report type,
 * which the reload that follows reads back.
 */
public class NewProjectReportTemplatesTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-prj").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // the question whether to update the new project now is answered by closing it
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && MainWindowDriver.dialogCallersWait())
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
        dialogCloser.setDaemon(true);
        dialogCloser.start();
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.interrupt();
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void aNewProjectGetsOneStoredReportTemplatePerType() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        ApplicationStorage storage = Application.GetApplicationStorage(true);

        Application.SetNewProject("first", "localhost/index.html", new Vector(), 0, false, false);

        Project project = Project.getCurrent();
        assertTrue(new File(dataFolder, "data" + File.separator + "first" + File.separator + "project.db").exists());
        assertEquals(ReportTemplate.typeOrder.length, storage.getProjectReportTemplates(project.getProjectId()).size());
        assertEquals(ReportTemplate.typeOrder.length, project.getSortedTemplates().size());
    }

    @Test(timeout = 60000)
    public void thePreferencesPageKeepsTheProjectsOwnReportFolder() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        Application.SetNewProject("own", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        String own = new File(dataFolder, "own reports").getPath();
        // a folder of the project's own was chosen, later the global folder
        project.setReportsFolder(own);
        project.setUseGlobalReportsFolder(true);

        // the page is opened again and finished unchanged
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ProjectPreferencesPage page = new ProjectPreferencesPage(project);
                page.GetPanel();
                page.Finish();
            }
        });
        assertEquals(own, project.getDatabase().getString("ReportsSaveFolder", null));
    }

    /**
     * The new project wizard's search engines page, embedded: after its readiness is checked, its
     * display combo still filters the table shown with it.
     */
    @Test(timeout = 60000)
    public void theEnginesTableFollowsItsDisplayComboAfterTheReadinessCheck() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        final int[] rows = new int[2];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                SearchEnginesWizard page = new SearchEnginesWizard(null, true);
                page.Initiate();
                JPanel panel = page.GetPanel();
                JTable table = (JTable) MainWindowDriver.find(panel, JTable.class);
                page.IsReadyToFinish();
                // "selected only" is shown for a new project; the user asks for all engines
                rows[0] = table.getRowCount();
                ((JComboBox) MainWindowDriver.find(panel, JComboBox.class)).setSelectedIndex(0);
                rows[1] = table.getRowCount();
            }
        });
        assertTrue(rows[0] + " then " + rows[1], rows[1] > rows[0]);
    }
}
