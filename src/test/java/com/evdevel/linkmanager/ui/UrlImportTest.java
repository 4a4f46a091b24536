package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.util.UrlFileImporter;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.DomainParser;

import java.awt.Window;
import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 16 behind the licence: the URLs of a text file, read as the add-referrers window's "import
 * from file" reads them, are added to the project as its "save and add" adds them: one stored
 * referrer per distinct URL, each with its own id.
 */
public class UrlImportTest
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
        dataFolder = Files.createTempDirectory("alm-urls").toFile();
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

    @Test(timeout = 30000)
    public void theUrlsOfAFileBecomeStoredReferrers() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        Application.SetNewProject("urls", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();

        File list = new File(dataFolder, "urls.txt");
        Files.write(list.toPath(), Arrays.asList("links.example.org/partners.html", "",
            "http://blog.example.net/links/", "links.example.org/partners.html"));
        HashSet domains = UrlFileImporter.parseUrlFile(list.getAbsolutePath(), true);

        int category = project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId();
        Vector urls = new Vector();
        for (Iterator it = domains.iterator(); it.hasNext();)
        {
            DomainParser parser = (DomainParser) it.next();
            ManuallyAddedReferrerURLInfo info = new ManuallyAddedReferrerURLInfo(parser.getProtocol() + "://"
                + parser.getHost() + "/" + parser.getPath());
            info.SetCategoryID(Integer.valueOf(category));
            urls.add(info);
        }
        Vector added = project.filterTargetDomains(urls, true, false, false);

        assertEquals(2, added.size());
        assertNotEquals(added.get(0), added.get(1));
    }

    /**
     * A line whose host is no host name is not read as a URL: the update wizard's "from file"
     * skips it, the add-referrers window's import refuses the file.
     */
    @Test(timeout = 30000)
    public void aLineWhoseHostIsNoHostNameIsNotImported() throws Exception
    {
        File list = new File(dataFolder, "urls.txt");
        Files.write(list.toPath(), Arrays.asList("links.example.org/partners.html", "http://bad line with spaces/"));

        assertEquals("[http://links.example.org/partners.html]", UrlFileImporter.loadUrlsFromFile(list.getPath()).toString());
        try
        {
            UrlFileImporter.parseUrlFile(list.getPath(), true);
            fail("imported");
        }
        catch (MalformedURLException e)
        {
            // the window shows its warning
        }
    }
}
