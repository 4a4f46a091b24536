/*
 * Saves two keyword-analysis websites in a new project, one with two pages and one with one page.
 * It then deletes one page with deleteRecords and a whole website with deleteByIds, reading the
 * websites back after each step to check that exactly the intended rows went. setUp points the
 * user data-folder preference at a temporary directory and runs a daemon thread that disposes
 * dialogs; tearDown undoes both. skippedWebsites reads the websites inside a ProjectDbReaderTask
 * and leaves out the project's own localhost domain, so only the two added sites are counted.
 */
package com.evdevel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.ConfigurationException;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.IntHashSet;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The keyword analysis websites of a project (as AdditionalWebsitesManager stores them):
 * deleting a page removes that page only; deleting a website removes it with its pages.
 */
public class KeywordWebsitesDeleteTest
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
        dataFolder = Files.createTempDirectory("alm-websites").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // the new project's questions (update it now?) are closed unanswered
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
    public void tearDown()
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

    /**
     * Builds one WebsiteURL per page, in array order; the test later takes ids from what the
     * project reads back, not from these objects.
     */
    private static Website website(String domain, String[] pages)
    {
        ArrayList urls = new ArrayList();
        for (int i = 0; i < pages.length; i++)
            urls.add(new WebsiteURL(pages[i], Integer.MIN_VALUE));
        return new Website(domain, Integer.MIN_VALUE, urls, Color.BLACK, -1);
    }

    /** The websites that are no target domains, as the project reads them. */
    private static Website[] skippedWebsites(final Project project)
    {
        // A one-element array lets the anonymous task pass out its result, since it cannot assign
        // a local variable.
        final Website[][] read = new Website[1][];
        // read[0] is returned right after this call, so the test relies on readDatabases running
        // the task before it returns.
        project.readDatabases(new ProjectDbReaderTask()
        {
            public void runQuery() throws SQLite.Exception, ConfigurationException
            {
                Website[] all = project.getWebsites(this);
                ArrayList skipped = new ArrayList();
                for (int i = 0; i < all.length; i++)
                    if (all[i] != null && !"localhost".equals(all[i].GetDomain()))
                        skipped.add(all[i]);
                read[0] = (Website[]) skipped.toArray(new Website[skipped.size()]);
            }

            public String getReaderName()
            {
                return "test";
            }
        });
        return read[0];
    }

    @Test(timeout = 60000)
    public void deletingAPageOrAWebsiteRemovesExactlyItsRows() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        Application.SetNewProject("sites", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        Hashtable websites = new Hashtable();
        websites.put("a.example", website("a.example", new String[] { "one.html", "two.html" }));
        websites.put("b.example", website("b.example", new String[] { "three.html" }));
        project.saveWebsites(websites);

        // The read-back order is not assumed, so a and b are told apart by their domain.
        Website[] stored = skippedWebsites(project);
        assertEquals(2, stored.length);
        Website a = "a.example".equals(stored[0].GetDomain()) ? stored[0] : stored[1];
        Website b = a == stored[0] ? stored[1] : stored[0];
        assertEquals(2, a.GetURLs().size());

        IntHashSet page = new IntHashSet();
        // The page is taken from the read-back website, so its id is the one stored in the
        // database.
        page.add(((WebsiteURL) a.GetURLs().get(0)).GetId());
        project.deleteRecords(page);
        stored = skippedWebsites(project);
        assertEquals(2, stored.length);
        a = "a.example".equals(stored[0].GetDomain()) ? stored[0] : stored[1];
        assertEquals(1, a.GetURLs().size());
        // Worked case: a held one.html and two.html, and after the first page's id is deleted only
        // two.html remains.
        assertEquals("two.html", ((WebsiteURL) a.GetURLs().get(0)).GetURL());

        IntHashSet site = new IntHashSet();
        site.add(a.GetId());
        // Deleting a by its website id must remove a together with its remaining page, while b
        // keeps its single page.
        project.deleteByIds(site);
        stored = skippedWebsites(project);
        assertEquals(1, stored.length);
        assertEquals("b.example", stored[0].GetDomain());
        assertEquals(1, stored[0].GetURLs().size());
    }
}
