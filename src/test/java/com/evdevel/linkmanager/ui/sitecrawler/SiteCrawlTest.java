/*
 * Runs a one-level crawl against a temporary local web and checks the crawler window's table.
 * setUp writes four linked pages and starts a LocalWeb on them. It then points the application's
 * data folder at a temporary folder and its proxy settings at the web's port. The test opens the
 * crawler window on the event thread, fills its fields and clicks crawl. It then polls the result
 * table. tearDown disposes every frame, closes storage, restores the saved data folder and stops
 * the web.
 */
package com.evdevel.linkmanager.ui.sitecrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ExitGuard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 15 behind the licence: the site crawler window, given a start page and a depth of one
 * level, fetches the start page and the pages it links to (from a local web reached through the
 * program's proxy setting), not the pages one level deeper, and lists each with its HTTP answer
 * and title.
 */
public class SiteCrawlTest
{
    /**
     * Turns an application exit into a test failure instead of ending the JVM.
     */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private File pages;
    private String savedFolder;
    private Preferences prefs;
    private LocalWeb web;

    @Before
    public void setUp() throws Exception
    {
        // Pages sit under a folder named for the host, as write lays them out.
        pages = Files.createTempDirectory("alm-site").toFile();
        // Depth plan: the start page links to a.html by a root path and to b.html by a full URL.
        // a.html links on to c.html, which is two levels deep. b.html links back to the start
        // page.
        write("www.site.test/index.html", "<html><head><title>Home</title></head><body>"
            + "<a href=\"/a.html\">A</a> <a href=\"http://www.site.test/b.html\">B</a></body></html>");
        write("www.site.test/a.html", "<html><head><title>Page A</title></head><body><a href=\"c.html\">C</a></body></html>");
        write("www.site.test/b.html", "<html><head><title>Page B</title></head><body><a href=\"/\">Home</a></body></html>");
        write("www.site.test/c.html", "<html><head><title>Page C</title></head><body></body></html>");
        web = new LocalWeb(pages);
        // The returned port becomes the proxy port below.
        int port = web.start(0);

        dataFolder = Files.createTempDirectory("alm-crawl").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // The previous data folder is kept so tearDown can restore or remove the key.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application application = Application.GetInstance();
        assertTrue(application.Init(new String[0]));
        application.start();
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        storage.putString("ProxyPort", String.valueOf(port));
        storage.resetProxy();
    }

    @After
    public void tearDown() throws Exception
    {
        // Disposing runs on the event thread and includes the crawler window and the main window
        // started in setUp.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Frame f : Frame.getFrames())
                    f.dispose();
            }
        });
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
        web.stop();
    }

    @Test(timeout = 60000)
    public void aCrawlOfOneLevelListsTheStartPageAndThePagesItLinksTo() throws Exception
    {
        final JFrame[] window = new JFrame[1];
        // as the main window's crawler action opens it, once the licence allows the tool
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The crawler window is picked out among all frames by its visible localized
                // title.
                new SiteCrawler(Project.getCurrent());
                for (Frame f : Frame.getFrames())
                    if (f.isVisible() && UserInterface.getMessage("site.crawler").equals(f.getTitle()))
                        window[0] = (JFrame) f;
                // The first text field takes the start host and the first spinner takes depth 1.
                // Clearing the entire-website box keeps the depth limit in force, and the button
                // click starts the crawl.
                Container pane = window[0].getContentPane();
                ((JTextField) find(pane, JTextField.class, null)).setText("www.site.test");
                ((JSpinner) find(pane, JSpinner.class, null)).setValue(Integer.valueOf(1));
                ((JCheckBox) find(pane, JCheckBox.class, UserInterface.getMessage("crawl.entire.website"))).setSelected(false);
                ((AbstractButton) find(pane, AbstractButton.class, UserInterface.getMessage("crawl.website"))).doClick();
            }
        });
        assertNotNull(window[0]);

        final JTable crawled = (JTable) find(window[0].getContentPane(), JTable.class, null);
        final Map found = new TreeMap();
        // Polls every 300 ms for up to 50 s, reading the table model on the event thread. The loop
        // stops at the first read that finds rows.
        long end = System.currentTimeMillis() + 50000;
        while (found.isEmpty() && System.currentTimeMillis() < end)
        {
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    // Column 0 is the key and columns 2 and 3 are joined, for example "200 Home".
                    // The TreeMap is keyed by URL, so a repeated row overwrites instead of adding.
                    for (int row = 0; row < crawled.getModel().getRowCount(); row++)
                        found.put(crawled.getModel().getValueAt(row, 0),
                            crawled.getModel().getValueAt(row, 2) + " " + crawled.getModel().getValueAt(row, 3));
                }
            });
        }
        assertEquals(3, found.size());
        assertEquals("200 Home", found.get("http://www.site.test/"));
        assertEquals("200 Page A", found.get("http://www.site.test/a.html"));
        assertEquals("200 Page B", found.get("http://www.site.test/b.html"));
    }

    /**
     * Depth-first search that returns the first match. A non-null text casts the match to
     * AbstractButton, so text is only given for buttons and check boxes.
     */
    private static Component find(Container parent, Class type, String text)
    {
        for (Component c : parent.getComponents())
        {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return c;
            if (c instanceof Container)
            {
                Component found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void write(String path, String text) throws Exception
    {
        File file = new File(pages, path);
        // Creates the host folder before the first page in it is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
