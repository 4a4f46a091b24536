package com.evdevel.keywordanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.keywordanalyzer.overview.AbstractKeywordOptimizationOverview;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.ALMKeywordOptimizationUI;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.keywordanalyzer.AnalysisCategory;
import com.evdevel.util.keywordanalyzer.AnalysisItem;
import com.evdevel.util.keywordanalyzer.KeywordItem;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 14, website optimisation: the analysis window (as the main window opens it for a licensed
 * user) downloads the page through the proxy setting from the local web stand-in, checks the
 * keyword in each part of the page, and stores the analysis in the project, from which its history
 * reads it back with the same checks and score; its overview searches the keyword there.
 */
public class WebsiteOptimizationTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    /**
     * The first test's expected values come from this page: the phrase is in the title, the meta
     * description, the h1, the paragraph and the one link text, and the page has no meta keywords
     * tag and no image.
     */
    private static final String kPage = "<html><head><title>Garden tools</title>"
        + "<meta name=\"description\" content=\"Garden tools for you\"></head><body>"
        + "<h1>Garden tools</h1><p>Garden tools for every garden. Buy <a href=\"/b.html\">garden tools</a> today.</p>"
        + "</body></html>";

    /**
     * Root of the served pages, with one subfolder per host name; the overview test adds a second
     * host here.
     */
    private File pages;
    private LocalWeb web;
    /**
     * Data folder preference as it was before setUp, or null when there was none, so tearDown can
     * put it back or remove it.
     */
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        pages = Files.createTempDirectory("wopages").toFile();
        new File(pages, "www.garden.test").mkdirs();
        Files.write(new File(pages, "www.garden.test/index.html").toPath(), kPage.getBytes("UTF-8"));
        web = new LocalWeb(pages);
        // Port 0 lets the server take any free port; the returned port is the one the proxy
        // setting below uses.
        int port = web.start(0);

        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        // Set before Init runs, so the program starts on an empty temporary folder instead of the
        // user's own one.
        prefs.put(Application.dataFolderKey, Files.createTempDirectory("wodata").toFile().getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        // Init gets the no-UI argument; the windows these tests need are built directly on the
        // event thread instead.
        Application.GetInstance().Init(new String[] {Application.noUIArg});

        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        storage.putString("ProxyPort", Integer.toString(port));
        // The reset is called only after all three proxy values are stored, so it picks up the
        // LocalWeb port.
        AbstractApplication.ResetProxySettings();
    }

    @After
    public void tearDown() throws Exception
    {
        // Windows are disposed on the event thread, and before the server stops, so no window
        // carries over to the next test.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
        web.stop();
        Application.CloseApplicationStorage();
        // A preference that was absent before setUp is removed rather than left pointing at the
        // temporary folder.
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void analysedPageIsScoredAndKeptInTheProjectHistory() throws Exception
    {
        // analyse returns once the history holds an entry or after 30 s, so an empty history fails
        // on this size check rather than on a later cast.
        List history = analyse("Optimization test").getKeywordItems();
        assertEquals(1, history.size());
        SiteAnalysis stored = (SiteAnalysis) history.get(0);
        assertEquals("garden tools", stored.getKeyword());
        assertEquals("http://www.garden.test/", stored.getUrl());

        // Keyed by each check's key, so a later item with the same key replaces an earlier one;
        // KeywordItem entries are skipped because the score counts only the other items.
        Map checks = new HashMap();
        for (Object category : stored.getCategories())
            for (Object item : ((AnalysisCategory) category).getItems())
                if (!(item instanceof KeywordItem))
                    checks.put(((AnalysisItem) item).getKey(), item);
        assertEquals("1", value(checks, "opt.title.keyword"));
        assertEquals("1", value(checks, "opt.meta.description.keyword"));
        assertEquals("0", value(checks, "opt.meta.keywords.keyword"));
        // The phrase occurs three times in the body text: in the h1, at the start of the paragraph
        // and as the link text.
        assertEquals("3", value(checks, "opt.body.keyword"));
        // One link, whose text is the phrase; the page has no img tag, so the images count is 0
        // and that check fails.
        assertEquals("1", value(checks, "opt.links.keyword"));
        assertEquals("0", value(checks, "opt.images.keyword"));
        assertTrue(((AnalysisItem) checks.get("opt.title.keyword")).isPassed());
        assertFalse(((AnalysisItem) checks.get("opt.images.keyword")).isPassed());
        // 6 of the 11 words are the phrase: 54.5 %, above the default density range of 5 to 10 %
        assertEquals("54.5", value(checks, "opt.body.density"));
        assertFalse(((AnalysisItem) checks.get("opt.body.density")).isPassed());
        // The score must equal the number of passed checks and the maximum must equal the number
        // of checks, so with at least the images and density checks failing, the score is two or
        // more below the maximum.
        int passed = 0;
        for (Object item : checks.values())
            passed += ((AnalysisItem) item).isPassed() ? 1 : 0;
        assertEquals(passed, stored.getScore());
        assertEquals(checks.size(), stored.getMaxScore());
    }

    /** The analysis adds its result to the window's history list on the event thread. */
    @Test(timeout = 60000)
    public void analysisAddsItsResultToTheHistoryListOnTheEventThread() throws Exception
    {
        // Same setup as analyse, but the listener has to be on the history list before the
        // analysis starts, so runAnalysis is called from the same event-thread task that adds it.
        final Project project = Project.getOrCreate("Event thread test");
        project.openProject("Event thread test", false, true);
        project.getDatabase().setProperty("WebsiteAnalysis.LastKeyword", "garden tools");
        final WebsiteAnalysisWindow[] window = new WebsiteAnalysisWindow[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                window[0] = new ALMKeywordOptimizationUI(new ArrayList(), new ArrayList(), project,
                    "http://www.garden.test/", false);
            }
        });
        // itemCombo is private to WebsiteAnalysisWindow, so reflection reads it; renaming the
        // field breaks this test.
        java.lang.reflect.Field combo = WebsiteAnalysisWindow.class.getDeclaredField("itemCombo");
        combo.setAccessible(true);
        final javax.swing.JComboBox history = (javax.swing.JComboBox) combo.get(window[0]);
        // A Vector, because intervalAdded runs on whichever thread adds the item while the test
        // thread reads the list as it polls.
        final List onEventThread = new java.util.Vector();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                history.getModel().addListDataListener(new ListDataListener()
                {
                    public void intervalAdded(ListDataEvent e)
                    {
                        onEventThread.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
                    }
                    public void intervalRemoved(ListDataEvent e) { }
                    public void contentsChanged(ListDataEvent e) { }
                });
                window[0].runAnalysis();
            }
        });
        // Polls every 100 ms for up to 30 s until the first item is added; "[true]" then requires
        // exactly one addition by the time of the check, made on the event thread.
        for (long end = System.currentTimeMillis() + 30000; onEventThread.isEmpty() && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertEquals("[true]", onEventThread.toString());
    }

    /** The report exported to a file holds the analysis, its images copied next to it. */
    @Test(timeout = 60000)
    public void exportedReportIsSavedWithItsImages() throws Exception
    {
        File report = new File(Files.createTempDirectory("woexport").toFile(), "report.html");
        exportReport("Export test", report);
        String saved = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        // The report links the image by a relative path, so the image shows only if the export
        // copies it into an images folder beside the report, which the next line checks.
        assertTrue(saved, saved.contains("<img src=\"images/up-to-date.png\">"));
        assertTrue(new File(report.getParentFile(), "images/up-to-date.png").isFile());
    }

    /** The report exported to a file is written whole before the browser is asked to open it. */
    @Test(timeout = 60000)
    public void exportedReportIsWrittenBeforeTheBrowserOpensIt() throws Exception
    {
        File report = new File(Files.createTempDirectory("woexport").toFile(), "report.html");
        long lengthWhenOpened = exportReport("Export test", report);
        // A zero length would mean an empty report; equal lengths show that nothing was written to
        // the file after openUrl ran.
        assertTrue(report.length() > 0);
        assertEquals(report.length(), lengthWhenOpened);
    }

    /**
     * Opens the project and analyses its page for "garden tools", as UserInterface.DisplayWebsiteOptimisation
     * builds the window for the page and the analyse button runs it; returns the window once the
     * analysis is kept in the project's history (or after 30 s).
     */
    private static ALMKeywordOptimizationUI analyse(String name) throws Exception
    {
        final Project project = Project.getOrCreate(name);
        project.openProject(name, false, true);
        // the keyword the window offers is the one last analysed in the project
        project.getDatabase().setProperty("WebsiteAnalysis.LastKeyword", "garden tools");
        // A one-element array lets the anonymous Runnable, which can only read final locals, hand
        // the window back to this thread.
        final ALMKeywordOptimizationUI[] window = new ALMKeywordOptimizationUI[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                window[0] = new ALMKeywordOptimizationUI(new ArrayList(), new ArrayList(), project,
                    "http://www.garden.test/", false);
                // The window is built and the analysis started in one event-thread task, just as
                // the analyse button would run it there.
                window[0].runAnalysis();
            }
        });
        // Polls every 300 ms: loadKeywordItems rereads the stored analyses on the event thread,
        // then the list is read here; the loop ends on the first non-empty list or after 30 s, and
        // the window is returned either way.
        List history = new ArrayList();
        for (long end = System.currentTimeMillis() + 30000; history.isEmpty() && System.currentTimeMillis() < end;)
        {
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    window[0].loadKeywordItems();
                }
            });
            history = window[0].getKeywordItems();
        }
        return window[0];
    }

    /**
     * Analyses the page, then exports its report to the file as the export button does; returns the
     * file's length when the browser was asked to open it, -1 if it was not.
     */
    private static long exportReport(String name, final File report) throws Exception
    {
        // the report is drawn before the analysis is stored in the history
        final ALMKeywordOptimizationUI[] window = { analyse(name) };
        // the browser, which reads the file at the moment it is asked to open it
        final long[] lengthWhenOpened = { -1 };
        // browserOpener is a private static field of AbstractApplication; it is replaced so that
        // no browser starts and the report's length is read at the moment openUrl is called.
        java.lang.reflect.Field opener = AbstractApplication.class.getDeclaredField("browserOpener");
        opener.setAccessible(true);
        opener.set(null, new com.evdevel.util.UrlOpener(AbstractApplication.getMessages())
        {
            public void openUrl(String url)
            {
                lengthWhenOpened[0] = report.length();
            }
        });
        try
        {
            // invokeLater lets this thread carry on while exportReport waits on its file chooser,
            // which this thread then finds and answers.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    window[0].exportReport();
                }
            });
            javax.swing.JFileChooser chooser = null;
            // Scans every 100 ms for up to 10 s for a showing dialog that holds a JFileChooser.
            for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end;)
            {
                Thread.sleep(100);
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof javax.swing.JDialog)
                        chooser = (javax.swing.JFileChooser) find((javax.swing.JDialog) w);
            }
            final javax.swing.JFileChooser shown = chooser;
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    // The name is given without an extension while the tests read report.html, so
                    // they depend on the export adding .html.
                    shown.setSelectedFile(new File(report.getParentFile(), "report"));
                    shown.approveSelection();
                }
            });
            // Waits up to 10 s for openUrl to be called; -1 is returned if it never was.
            for (long end = System.currentTimeMillis() + 10000; lengthWhenOpened[0] < 0 && System.currentTimeMillis() < end;)
                Thread.sleep(100);
            return lengthWhenOpened[0];
        }
        finally
        {
            // Cleared in finally, so the replacement opener does not outlive this helper even when
            // the export fails.
            opener.set(null, null);
        }
    }

    /**
     * Depth-first search of the component tree for the first JFileChooser, returning null when the
     * container holds none; a nested container that holds a match is searched a second time to
     * return it.
     */
    private static java.awt.Component find(java.awt.Container parent)
    {
        for (java.awt.Component c : parent.getComponents())
        {
            if (c instanceof javax.swing.JFileChooser)
                return c;
            if (c instanceof java.awt.Container && find((java.awt.Container) c) != null)
                return find((java.awt.Container) c);
        }
        return null;
    }

    @Test(timeout = 60000)
    public void overviewSearchFindsThePagesHoldingTheKeyword() throws Exception
    {
        // A second host with two pages: tools.html holds both words and index.html only "Garden",
        // so only tools.html from this host is expected in the result.
        new File(pages, "www.shed.test").mkdirs();
        Files.write(new File(pages, "www.shed.test/tools.html").toPath(),
            "<html><body><p>Tools for the garden.</p></body></html>".getBytes("UTF-8"));
        Files.write(new File(pages, "www.shed.test/index.html").toPath(),
            "<html><body><p>Garden sheds.</p></body></html>".getBytes("UTF-8"));
        final Project project = Project.getOrCreate("Overview test");
        project.openProject("Overview test", false, true);
        final AbstractKeywordOptimizationOverview[] overview = new AbstractKeywordOptimizationOverview[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // No page URL is passed, since this test uses only the overview panel built from
                // the window.
                WebsiteAnalysisWindow window = new ALMKeywordOptimizationUI(new ArrayList(), new ArrayList(), project, null, false);
                overview[0] = window.createOverviewPanel(new JFrame());
            }
        });
        // the overview's search engine (Google, through the proxy setting) for the pages that
        // hold all the words
        List top = overview[0].GetTopURLs("garden tools");
        // Comparing the list's string form checks contents and order at once: the garden page
        // first, then the shed tools page.
        assertEquals("[http://www.garden.test/, http://www.shed.test/tools.html]", String.valueOf(top));
    }

    /**
     * Returns the value of the check under key; a missing key ends in a NullPointerException
     * rather than an assertion message.
     */
    private static String value(Map checks, String key)
    {
        return ((AnalysisItem) checks.get(key)).getValue();
    }
}
