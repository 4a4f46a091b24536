package com.evdevel.linkmanager.ui.view.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.view.indexedpages.IndexedPagesView;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.ui.DisplayErrorDialog;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.JulianDay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7 behind the licence: the search-engine counts and referrers an update stored for a project
 * show in the main window's search-engine overview, referrers view and chart, and the indexed pages tab lists the indexed
 * pages (and exports them), and shows its overview once chosen, and again after its tab is left,
 * without an error, where a page the engine counted only on the update before shows as dropped;
 * each overview's filter of the counts that went up keeps the engine whose first page's count rose.
 */
public class SearchEngineViewsTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private LocalWeb web;
    private Thread dialogCloser;
    /** the unexpected errors the program showed (its error dialog) */
    private final Vector errors = new Vector();

    @Before
    public void setUp() throws Exception
    {
        // the program's web requests, should any start, go to this machine
        web = new LocalWeb(Files.createTempDirectory("alm-web").toFile());
        int port = web.start(0);
        dataFolder = Files.createTempDirectory("alm-se-views").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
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
        // the quick-launch window and the question whether to update the new project are closed;
        // an error dialog is counted
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && !(w instanceof PleaseWait) && w.isVisible() && MainWindowDriver.dialogCallersWait())
                        {
                            if (w instanceof DisplayErrorDialog)
                                errors.add(((JDialog) w).getTitle());
                            w.dispose();
                        }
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
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
        web.stop();
    }

    @Test(timeout = 90000)
    public void theStoredCountsShowInTheOverviewAndTheIndexedPagesTabOpens() throws Exception
    {
        final String google = String.valueOf("Google".hashCode());
        Vector engines = new Vector();
        engines.add(google);
        Application.SetNewProject("engines", "www.example.com/index.html", engines, 0, false, false);
        Project project = Project.getCurrent();
        // as an update's step 1 stores the count of the page's links that the engine reported
        final Integer target = project.getPathIndex(new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0,
                null), new TargetURLPath("index.html"));
        final int day = project.getJulianToday();
        // and a page of the target that the engine counted only on the update before
        final Integer about = project.getPathIndex(new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0,
                null), new TargetURLPath("about.html"));
        final Integer root = project.getPathIndex(new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0,
                null), new TargetURLPath(""));
        project.updateDatabaseRetrying(new ProjectDbWriterTask()
        {
            @Override
            public void runUpdate() throws SQLite.Exception
            {
                executeSummary(SqlStatements.insertSearchEngineLinks(target, google, 4711, day));
                executeSummary(SqlStatements.insertSearchEngineIndexedPages(target, google, 815, day));
                // the site's root page (its first page), up on both counts from the update before
                executeSummary(SqlStatements.insertSearchEngineLinks(root, google, 20, day));
                executeSummary(SqlStatements.insertSearchEngineLinks(root, google, 10, day - 1));
                executeSummary(SqlStatements.insertSearchEngineIndexedPages(root, google, 9, day));
                executeSummary(SqlStatements.insertSearchEngineIndexedPages(root, google, 5, day - 1));
                executeSummary(SqlStatements.insertSearchEngineIndexedPages(about, google, 300, day - 1));
                // and, as its step 1 stores it, a referrer the engine reported for the target
                executeStatement(SqlStatements.insertGatheredReferrerDomain("links.example.org", "-1"));
                Integer domain = Integer.valueOf(getLastInsertedID());
                executeStatement(SqlStatements.insertGatheredReferrerURL(domain, "page.html", 0, day, false, -1, false,
                        false, -1));
                Integer url = Integer.valueOf(getLastInsertedID());
                executeStatement(SqlStatements.insertGatheredReferrerToTarget(url, target));
                executeStatement(SqlStatements.insertGatheredReferrerToSE(url, google, day));
                // and the two pages of the site the engine reported as indexed
                executeStatement(SqlStatements.insertIndexedPage(target.intValue(), "Google".hashCode(), "http://www.example.com/"));
                executeStatement(SqlStatements.insertIndexedPage(target.intValue(), "Google".hashCode(),
                        "http://www.example.com/products.html"));
            }

            @Override
            public String getName()
            {
                return "SearchEngineViewsTestWriter";
            }
        });
        project.getDatabase().setStep1Finished(day - 1);
        project.getDatabase().setStep1Finished(day);
        Application.SetMaxStep1UpdateDate(project.getProjectName(), day);
        // the project is opened again, as the main window's project list opens it
        project.openProject("engines", false, true);

        // the search engines tab (its mode, 4) opens on its overview
        select(project, 4);
        JTable table = waitForTable("SearchEngineOverview", true);
        assertNotNull("the overview shows a row", table);
        final String[] shown = new String[1];
        final JTable overview = table;
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (int c = 0; c < overview.getColumnCount(); c++)
                {
                    Object value = overview.getValueAt(0, c);
                    if (value instanceof SearchEngineOverview.CompareToData)
                        shown[0] = shown[0] + " " + ((SearchEngineOverview.CompareToData) value).GetCurrentPosition();
                }
            }
        });
        assertTrue(shown[0], String.valueOf(shown[0]).contains(" 4711"));
        // its display filter of the counts that went up keeps the engine's row, up on the first page
        assertEquals(1, filtered("SearchEngineOverview", 1));
        filtered("SearchEngineOverview", 0);

        // the referrers view opened, then the engine chosen in the list (select all): the view lists
        // the referrer it reported
        click("/table.png");
        assertNotNull("the referrers view shows", waitForTable("ReferrersBySearchEngineView", false));
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                selectAll(com.evdevel.ui.AbstractUserInterface.GetFrame()).doClick();
            }
        });
        final JTable referrers = waitForTable("ReferrersBySearchEngineView", true);
        assertNotNull("the referrers view shows a row", referrers);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                shown[0] = referrers.getValueAt(0, 0) + " " + referrers.getValueAt(0, 1) + " " + referrers.getValueAt(0, 2);
            }
        });
        assertEquals("http://links.example.org/page.html 1 " + Application.GetDateFormatter().format(new JulianDay(day)), shown[0]);
        // the chart view draws the engine's stored count
        click("/chart.png");
        assertTrue("the search engine chart draws 4711", waitForChartValue(4711));

        // the indexed pages tab (its mode, 9) lists both indexed pages
        select(project, 9);
        assertNotNull("the indexed pages view lists both pages", waitForRows("IndexedPagesView", 2));
        // and its unique URLs export (what the export calls behind its edition check) holds them
        java.lang.reflect.Field views = project.getProxyItem(9).getClass().getDeclaredField("viewManager");
        views.setAccessible(true);
        IndexedPagesView view = (IndexedPagesView) ((UIOutputViewManager) views.get(project.getProxyItem(9))).getView(0);
        File export = new File(dataFolder, "pages.csv");
        view.writeExportFile(export, new TableColumnInfo[] { new TableColumnInfo("urls", String.class, 0, 0, true, true) });
        String urls = new String(Files.readAllBytes(export.toPath()), "UTF-8");
        assertEquals(urls, 3, urls.trim().split("\n").length);
        assertTrue(urls, urls.contains("http://www.example.com/products.html"));
        // its overview, chosen with its button, takes its place beside the date panel
        click("/table2.png");
        assertNotNull("the indexed pages overview shows", waitForTable("IndexedPagesOverview", true));
        // the engine's count of the page counted only on the update before shows as dropped
        assertEquals(com.evdevel.ui.util.IconSet.DROPPED, change("about.html"));
        // its display filter of the counts that went up keeps the engine's row, up on the first page
        assertEquals(1, filtered("IndexedPagesOverview", 1));
        filtered("IndexedPagesOverview", 0);
        // and shows again when its tab is left and chosen again, its columns still the pages
        select(project, 0);
        select(project, 9);
        assertNotNull("the indexed pages overview shows again", waitForTable("IndexedPagesOverview", false));
        assertEquals(com.evdevel.ui.util.IconSet.DROPPED, change("about.html"));
        Thread.sleep(500);
        assertEquals(errors.toString(), 0, errors.size());
        // its chart, with no target chosen in the tree, is drawn for every target
        click("/chart.png");
        final boolean[] drawn = new boolean[1];
        for (long end = System.currentTimeMillis() + 30000; !drawn[0] && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    drawn[0] = showing(com.evdevel.ui.AbstractUserInterface.GetFrame(), org.jfree.chart.ChartPanel.class);
                }
            });
        }
        assertTrue("the indexed pages chart is drawn", drawn[0]);

        // the search engines overview grouped by URL and left on the referrers view, in this project
        // and in a new one: after switches from one to the other, this one still groups by URL
        groupOverview(1);
        Application.SetNewProject("other", "www.example.org/index.html", engines, 0, false, false);
        groupOverview(1);
        for (String name : new String[] { "engines", "other", "engines" })
            reload(name);
        assertEquals("1", group());
        // the other one grouped by engine: after switches each keeps its own grouping
        reload("other");
        groupOverview(0);
        for (String name : new String[] { "engines", "other", "engines" })
            reload(name);
        assertEquals("1", group());
        reload("other");
        assertEquals("0", group());
        Thread.sleep(500);
        assertEquals(errors.toString(), 0, errors.size());
    }

    /** The change icon the indexed pages overview shows in its first row under that column title. */
    private static javax.swing.Icon change(final String column) throws Exception
    {
        final javax.swing.Icon[] change = new javax.swing.Icon[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTable pages = find(com.evdevel.ui.AbstractUserInterface.GetFrame(), "IndexedPagesOverview");
                for (int c = 0; c < pages.getColumnCount(); c++)
                    if (pages.getColumnName(c).contains(column))
                    {
                        // the cell's second half shows the change
                        Container cell = (Container) pages.prepareRenderer(pages.getCellRenderer(0, c), 0, c);
                        change[0] = ((javax.swing.JLabel) ((Container) cell.getComponent(1)).getComponent(0)).getIcon();
                    }
            }
        });
        return change[0];
    }

    /**
     * The rows the shown overview of that view keeps once its display filter (all, up, down,
     * changed) is set to that index, as a user chooses it in its combo.
     */
    private static int filtered(final String view, final int index) throws Exception
    {
        final int[] rows = new int[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                displayCombo(com.evdevel.ui.AbstractUserInterface.GetFrame()).setSelectedIndex(index);
                rows[0] = find(com.evdevel.ui.AbstractUserInterface.GetFrame(), view).getRowCount();
            }
        });
        return rows[0];
    }

    /** The showing combo of an overview's four display filters. */
    private static javax.swing.JComboBox displayCombo(Component c)
    {
        if (c instanceof com.evdevel.linkmanager.ui.FilterCombo && c.isShowing() && ((javax.swing.JComboBox) c).getItemCount() == 4)
            return (javax.swing.JComboBox) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                javax.swing.JComboBox found = displayCombo(child);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** In the search engines tab, the overview grouped by that index, then the referrers view chosen. */
    private static void groupOverview(final int index) throws Exception
    {
        select(Project.getCurrent(), 4);
        click("/table2.png");
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                overview().setGroupByIndex(index);
            }
        });
        Thread.sleep(1000);
        click("/table.png");
        Thread.sleep(1000);
    }

    private static void reload(final String name) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Project.getCurrent().reloadProject(name);
            }
        });
        Thread.sleep(1500);
    }

    /** The grouping the search engines overview shows once its tab and view are chosen. */
    private static String group() throws Exception
    {
        select(Project.getCurrent(), 4);
        click("/table2.png");
        Thread.sleep(1500);
        final String[] g = new String[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                g[0] = (String) overview().saveFilterState().get(SearchEngineOverview.GROUP_BY_KEY);
            }
        });
        return g[0];
    }

    private static SearchEngineOverview overview()
    {
        try
        {
            java.lang.reflect.Field views = Project.getCurrent().getProxyItem(4).getClass().getDeclaredField("viewManager");
            views.setAccessible(true);
            return (SearchEngineOverview) ((UIOutputViewManager) views.get(Project.getCurrent().getProxyItem(4))).getView(0);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static void click(final String icon) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                button(com.evdevel.ui.AbstractUserInterface.GetFrame(), icon).doClick();
            }
        });
    }

    private static void select(Project project, final int mode) throws Exception
    {
        final UserInterface ui = (UserInterface) project.getUserInterface();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(mode);
            }
        });
    }

    /** The shown table of that view (with a row, if asked), or null after 30 s. */
    private JTable waitForTable(final String view, final boolean withRow) throws Exception
    {
        final JTable[] found = new JTable[1];
        long end = System.currentTimeMillis() + 30000;
        while (found[0] == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    JTable t = find(com.evdevel.ui.AbstractUserInterface.GetFrame(), view);
                    if (t != null && (!withRow || t.getRowCount() > 0))
                        found[0] = t;
                }
            });
        }
        return found[0];
    }

    /** The shown table of that view once it holds that many rows, or null after 30 s. */
    private JTable waitForRows(final String view, final int rows) throws Exception
    {
        final JTable[] found = new JTable[1];
        for (long end = System.currentTimeMillis() + 30000; found[0] == null && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    JTable t = find(com.evdevel.ui.AbstractUserInterface.GetFrame(), view);
                    if (t != null && t.getRowCount() == rows)
                        found[0] = t;
                }
            });
        }
        return found[0];
    }

    /** Whether a showing chart draws that value within 30 s. */
    private static boolean waitForChartValue(final double value) throws Exception
    {
        final boolean[] drawn = new boolean[1];
        for (long end = System.currentTimeMillis() + 30000; !drawn[0] && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    drawn[0] = draws(com.evdevel.ui.AbstractUserInterface.GetFrame(), value);
                }
            });
        }
        return drawn[0];
    }

    private static boolean draws(Component c, double value)
    {
        if (c instanceof org.jfree.chart.ChartPanel && c.isShowing() && ((org.jfree.chart.ChartPanel) c).getChart() != null
                && ((org.jfree.chart.ChartPanel) c).getChart().getPlot() instanceof org.jfree.chart.plot.XYPlot)
        {
            org.jfree.chart.plot.XYPlot plot = (org.jfree.chart.plot.XYPlot) ((org.jfree.chart.ChartPanel) c).getChart().getPlot();
            for (int d = 0; d < plot.getDatasetCount(); d++)
                for (int s = 0; plot.getDataset(d) != null && s < plot.getDataset(d).getSeriesCount(); s++)
                    for (int i = 0; i < plot.getDataset(d).getItemCount(s); i++)
                        if (plot.getDataset(d).getYValue(s, i) == value)
                            return true;
        }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (draws(child, value))
                    return true;
        return false;
    }

    /** The showing button that selects every search engine of the list. */
    private static javax.swing.JButton selectAll(Component c)
    {
        if (c instanceof javax.swing.JButton && c.isShowing() && ((javax.swing.JButton) c).getAction() != null
                && ((javax.swing.JButton) c).getAction().getClass().getName().endsWith("SelectAllSesAction"))
            return (javax.swing.JButton) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                javax.swing.JButton found = selectAll(child);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether a component of that type shows. */
    private static boolean showing(Component c, Class type)
    {
        if (type.isInstance(c) && c.isShowing())
            return true;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (showing(child, type))
                    return true;
        return false;
    }

    /** The first showing view button whose icon is that image. */
    private static JToggleButton button(Component c, String icon)
    {
        if (c instanceof JToggleButton && c.isShowing() && String.valueOf(((JToggleButton) c).getIcon()).endsWith(icon))
            return (JToggleButton) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                JToggleButton found = button(child, icon);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first showing table whose model belongs to the named view. */
    private static JTable find(Component c, String view)
    {
        if (c instanceof JTable && c.isShowing() && ((JTable) c).getModel().getClass().getName().contains(view))
            return (JTable) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                JTable found = find(child, view);
                if (found != null)
                    return found;
            }
        return null;
    }
}
