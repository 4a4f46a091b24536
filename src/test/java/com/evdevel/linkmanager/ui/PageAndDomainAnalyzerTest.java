/*
 * Checks the webpage analyzer and the domain quality analyzer end to end against pages served by a
 * local web. setUp writes pages into a temporary folder, starts a LocalWeb on them, points the
 * data folder preference at another temporary folder, starts the application and routes its
 * requests through a proxy at the local web's port. Each test opens a tool window on the event
 * thread, enters a page or domain through the add dialog, clicks the tool's button and polls its
 * table model until the expected cells appear. tearDown disposes every window, closes application
 * storage, restores the preference and stops the web.
 */
package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.ui.wizard.webpageanalyzer.WebpageAnalyzer;
import com.evdevel.project.ExitGuard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 15 behind the licence: the webpage analyzer and the domain quality analyzer, opened as the
 * main window's tool actions open them once the licence allows the tool, are given a page or a
 * domain in their "add" dialog and gather it from a local web reached through the program's
 * proxy setting; their table then shows what they found.
 */
public class PageAndDomainAnalyzerTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    /**
     * Root folder of the local web's files; write places each page under a folder named for the
     * host the tests request it from.
     */
    private File pages;
    /**
     * The data folder preference as it was before the test, or null if it was unset; tearDown puts
     * it back or removes the key.
     */
    private String savedFolder;
    private Preferences prefs;
    private LocalWeb web;

    @Before
    public void setUp() throws Exception
    {
        pages = Files.createTempDirectory("alm-analyze").toFile();
        // the domain analyzer asks for the domain without "www."
        write("site.test/index.html", "<html><head><title>Home</title>"
            + "<meta name=\"keywords\" content=\"garden tools\"></head><body>"
            + "<a href=\"/a.html\">A</a> <a href=\"http://www.other.test/\">Other</a></body></html>");
        write("www.site.test/a.html", "<html><head><title>Page A</title></head><body></body></html>");
        web = new LocalWeb(pages);
        // The proxy settings below use the port this call returns, not a fixed one.
        int port = web.start(0);

        dataFolder = Files.createTempDirectory("alm-analyzers").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        // Pointing the preference at a new temporary folder before Init keeps the test's
        // application storage apart from the user's own data folder.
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
        // Called after all three proxy values are stored, so the reset picks up the new host and
        // port together.
        storage.resetProxy();
    }

    @After
    public void tearDown() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Runs on the event thread and disposes the main window as well as the tool window
                // opened by the test.
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
        // The web is stopped last, after nothing else in tearDown still uses it.
        web.stop();
    }

    @Test(timeout = 60000)
    public void theWebpageAnalyzerGathersTheAnswerAndTitleOfEachPage() throws Exception
    {
        JFrame window = open(new Runnable()
        {
            public void run()
            {
                new WebpageAnalyzer(Project.getCurrent());
            }
        }, UserInterface.getMessage("page.analyzer"));
        add(window, UserInterface.getMessage("add.urls"), "www.site.test/a.html");
        click(window, UserInterface.getMessage("gather.additional.info"));

        TableModel table = table(window);
        // Column 3 holds the page title; waiting for it also ensures row 0 exists before the
        // direct reads below.
        waitFor(table, 3, "Page A");
        assertEquals(1, table.getRowCount());
        assertEquals("http://www.site.test/a.html", table.getValueAt(0, 0));
        // Read as any Number and compared as an int, so the model's numeric type does not matter.
        assertEquals(Integer.valueOf(200), Integer.valueOf(((Number) table.getValueAt(0, 2)).intValue()));
    }

    @Test(timeout = 60000)
    public void theDomainQualityAnalyzerGathersTheTitleAndIndexedPagesOfEachDomain() throws Exception
    {
        JFrame window = openDomainQualityAnalyzer();
        add(window, UserInterface.getMessage("add.domains"), "www.site.test");
        click(window, UserInterface.getMessage("analyze.domains"));

        TableModel table = table(window);
        waitFor(table, 2, "Home");
        assertEquals(1, table.getRowCount());
        assertEquals("site.test", table.getValueAt(0, 0));
        // step 2 asks the search engines for the pages of the domain; the local Google knows two
        long end = System.currentTimeMillis() + 40000;
        // Safe to cast because waitFor has already confirmed row 0 exists, so cell never returns
        // null here.
        while (((Number) cell(table, 0, 3)).intValue() <= 0 && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertTrue("indexed pages gathered", ((Number) cell(table, 0, 3)).intValue() > 0);
    }

    @Test(timeout = 200000)
    public void theDomainQualityAnalyzerRunsAgainAfterACompletedRun() throws Exception
    {
        JFrame window = openDomainQualityAnalyzer();
        // a page without keywords, so a run ends after its second step
        write("plain.test/index.html", "<html><head><title>Plain</title></head><body></body></html>");
        add(window, UserInterface.getMessage("add.domains"), "www.plain.test");
        Component analyze = find(window, AbstractButton.class, UserInterface.getMessage("analyze.domains"));
        // the second run finds the domain analyzed and ends at once, giving the controls back
        for (int run = 1; run <= 2; run++)
        {
            click(window, UserInterface.getMessage("analyze.domains"));
            // Each run must first disable the button within 10 seconds and then enable it again;
            // the waits add up to 170 seconds, inside the 200-second timeout.
            waitForEnabled(analyze, false, 10000, "run " + run + " starts");
            waitForEnabled(analyze, true, run == 1 ? 120000 : 30000, "run " + run + " ends");
        }
    }

    private static JFrame openDomainQualityAnalyzer() throws Exception
    {
        return open(new Runnable()
        {
            public void run()
            {
                new DomainQualityAnalyzer(Project.getCurrent(), null);
            }
        }, UserInterface.getMessage("domain.quality.analyzer"));
    }

    private static void waitForEnabled(Component c, boolean enabled, long millis, String what) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (c.isEnabled() != enabled && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals(what, enabled, c.isEnabled());
    }

    /** Runs the tool's opening on the event thread and returns its shown window of that title. */
    private static JFrame open(Runnable opening, final String title) throws Exception
    {
        final JFrame[] window = new JFrame[1];
        // The opening runs to completion before the frame search is queued, so the new tool window
        // is already among the frames; the last visible frame with that title wins.
        SwingUtilities.invokeAndWait(opening);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Frame f : Frame.getFrames())
                    if (f.isVisible() && title.equals(f.getTitle()))
                        window[0] = (JFrame) f;
            }
        });
        assertNotNull("the tool window is shown", window[0]);
        return window[0];
    }

    /** Clicks the window's add button and enters the text in the modal dialog it opens. */
    private static void add(JFrame window, String button, final String text) throws Exception
    {
        click(window, button);
        final JDialog[] dialog = new JDialog[1];
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 seconds; the add dialog is recognised as any showing
        // JDialog that contains a JTextArea.
        while (dialog[0] == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JTextArea.class, null) != null)
                            dialog[0] = (JDialog) w;
                }
            });
        }
        assertNotNull("the add dialog is shown", dialog[0]);
        // Text and OK run in one event-thread task, so the dialog closes with exactly this text.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JTextArea) find(dialog[0], JTextArea.class, null)).setText(text);
                ((AbstractButton) find(dialog[0], AbstractButton.class, UserInterface.OK_TEXT)).doClick();
            }
        });
    }

    /** Clicks the button later on the event thread, so a modal dialog it opens does not block. */
    private static void click(JFrame window, String text)
    {
        final AbstractButton button = (AbstractButton) find(window, AbstractButton.class, text);
        assertNotNull(text, button);
        // Clicked with invokeLater because the click may open a modal dialog, which would block
        // the event thread and a caller waiting in invokeAndWait.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                button.doClick();
            }
        });
    }

    private static TableModel table(JFrame window)
    {
        // Takes the first JTable found depth-first in the window.
        return ((JTable) find(window, JTable.class, null)).getModel();
    }

    /** Waits until the first row's cell in that column holds the text. */
    private static void waitFor(TableModel table, int column, String text) throws Exception
    {
        long end = System.currentTimeMillis() + 40000;
        // Text is on the left of equals, so a null cell from an empty table just keeps the loop
        // waiting.
        while (!text.equals(cell(table, 0, column)) && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertEquals(text, cell(table, 0, column));
    }

    private static Object cell(final TableModel table, final int row, final int column) throws Exception
    {
        final Object[] value = new Object[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Returns null while the table has too few rows instead of asking the model for a
                // row it lacks.
                value[0] = table.getRowCount() > row ? table.getValueAt(row, column) : null;
            }
        });
        return value[0];
    }

    private static Component find(Container parent, Class type, String text)
    {
        for (Component c : parent.getComponents())
        {
            // The cast assumes every component matched with a non-null text is an AbstractButton;
            // callers pass text only with that type.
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
        // Creates the host folder on first use, so pages can be written for new hosts at any time.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
