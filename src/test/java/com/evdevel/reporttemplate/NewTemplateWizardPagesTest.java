package com.evdevel.reporttemplate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.wizard.report.ReportTemplateStartWizard;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.wizard.WizardPage2;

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
 * Job 8: the report wizard started without a template makes a new one of the type the user picks
 * (onPageAction); set up for the current project, the new template reads its definition (its
 * inputs, categories, header and footer) from it, so each page of the wizard opens, for every
 * report type.
 */
public class NewTemplateWizardPagesTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        File dataFolder = Files.createTempDirectory("alm-wizard").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // the messages of the new project (update now, ...) are answered by closing them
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
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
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
    public void eachPageOpensForANewTemplateOfEachType() throws Exception
    {
        Application.SetNewProject("wizard", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        for (int type : ReportTemplate.typeOrder)
        {
            ReportTemplateStartWizard wizard = new ReportTemplateStartWizard(project, null, null,
                    Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null));
            wizard.onPageAction(type);
            assertNotNull("type " + type, wizard.getSettings().getTemplateDelegate());
            for (WizardPage2 page : wizard.getPages())
                assertNotNull("type " + type + ": " + page, page.GetPanel());
        }
    }
}
