/*
 * Starts the application without a user interface on a fresh temporary data folder, creates a new
 * project and saves a report template into it through the report template wizard, checking that
 * the project lacks the template before and has it after. A daemon thread runs alongside and
 * disposes any visible dialog while the main window driver reports that a caller is waiting, so no
 * modal question can hold the test. tearDown stops that thread, closes the project and storage,
 * and puts the data folder preference back.
 */
package com.evdevel.linkmanager.ui.wizard.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 8: behind the licence, a new project (as the new project wizard makes it) gets a report
 * template saved by the report template wizard, as the main window opens it.
 */
public class ReportTemplateWizardSaveTest
{
    /**
     * The data folder preference as found before the test, or null when the key was unset;
     * tearDown restores it or removes the key.
     */
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;

    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    @Before
    public void setUp() throws Exception
    {
        // the question whether to update the new project now is answered by closing it
        dialogCloser = new Thread()
        {
            public void run()
            {
                // The loop ends on the interrupt flag, or through the return below when the
                // interrupt lands during sleep.
                while (!isInterrupted())
                {
                    // A JDialog is disposed only while MainWindowDriver.dialogCallersWait() is
                    // true; dialogs shown at other times stay open.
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
        // Being a daemon, this thread cannot keep the JVM alive.
        dialogCloser.setDaemon(true);
        dialogCloser.start();

        File dataFolder = Files.createTempDirectory("alm-report").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        // Pointing the application at the temporary folder keeps the test's projects and storage
        // out of the user's data folder.
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application application = Application.GetInstance();
        // Init must succeed before start.
        assertTrue(application.Init(new String[] { Application.noUIArg }));
        application.start();
    }

    @After
    public void tearDown()
    {
        dialogCloser.interrupt();
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        // Preferences.put rejects a null value, so an unset key is removed instead.
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void theWizardSavesTheTemplateToTheProject() throws Exception
    {
        Application.SetNewProject("Acme", "http://localhost/", new Vector(), 0, true, false);
        Project project = Project.getCurrent();
        // Checked first, so the final assertion shows that the save added the template.
        assertFalse(project.hasReportTemplate("Weekly links"));

        ReportTemplate template = new ReportTemplate(-1, ReportTemplate.typeOrder[0]);
        template.setTemplateName("Weekly links");
        // The cast to CachedDatabaseBase selects the loadProjectResults overload taking that type.
        ReportTemplateStartWizard wizard = new ReportTemplateStartWizard(project, null, template,
                Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null));
        // save reports success by returning true.
        assertTrue(wizard.save());

        assertTrue(project.hasReportTemplate("Weekly links"));
    }
}
