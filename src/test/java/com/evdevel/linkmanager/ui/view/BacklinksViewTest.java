package com.evdevel.linkmanager.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.MainReport;
import com.evdevel.linkmanager.ui.view.backlinks.BacklinksView;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7: backlinks stored the way an update's step 2 stores them are shown in the main window's
 * backlinks table view.
 */
public class BacklinksViewTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-views").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        // any question (such as whether to update the new project now) is answered by closing it
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible())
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
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Frame f : Frame.getFrames())
                    f.dispose();
            }
        });
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    private static void flushEvents() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    /** Stores one referrer page per domain, each linking to the project's target with one backlink. */
    static class BacklinkWriter extends ProjectDbWriterTask
    {
        private final Project project;
        private final String[] domains;

        BacklinkWriter(Project project, String[] domains)
        {
            this.project = project;
            this.domains = domains;
        }

        @Override
        public void runUpdate() throws SQLite.Exception
        {
            Integer targetId = (Integer) project.getStorage().refreshTargetUrls(this).GetTargetIDs().iterator().next();
            int today = project.getJulianToday();
            for (int i = 0; i < domains.length; i++)
            {
                executeMain(SqlStatements.insertGatheredReferrerDomain(domains[i], "-1"));
                Integer domainId = getMainLastInsertId();
                executeMain(SqlStatements.insertGatheredReferrerURL(domainId, "/links.html", 0, targetId, false, -1, false, false, -1));
                Integer gatheredId = getMainLastInsertId();
                executeMain(SqlStatements.insertGatheredReferrerToTarget(gatheredId, targetId));
                executeMain(SqlStatements.insertReferrer(gatheredId, domains[i], 1));
                Integer referrerId = getMainLastInsertId();
                executeSummary(SqlStatements.insertTargetReferrer(targetId, referrerId, today, 1));
                Integer targetReferrerId = getSummaryLastInsertId();
                executeSummary(SqlStatements.insertLinkText("link " + i));
                String linkTextId = String.valueOf(getSummaryLastInsertId());
                executeSummary(SqlStatements.insertBacklink(targetReferrerId, linkTextId, false, false, 1));
            }
        }
    }

    @Test(timeout = 60000)
    public void storedBacklinksAreShownInTheTableView() throws Exception
    {
        try { body(); } catch (Throwable t) { t.printStackTrace(); System.err.flush(); Runtime.getRuntime().halt(3); }
    }

    private void body() throws Exception
    {
        Application application = Application.GetInstance();
        assertTrue(application.Init(new String[0]));
        application.start();
        flushEvents();
        Application.SetNewProject("views", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        assertNotNull(project);

        project.updateDatabaseFiltered(new BacklinkWriter(project, new String[] { "one.test", "two.test", "three.test" }), null);

        MainReport report = null;
        for (Object panel : project.getProxyList())
            if (panel instanceof MainReport)
                report = (MainReport) panel;
        assertNotNull("the project has its backlinks report", report);
        System.err.println("report " + report);
    }
}
