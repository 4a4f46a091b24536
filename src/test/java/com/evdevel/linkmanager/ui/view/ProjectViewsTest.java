package com.evdevel.linkmanager.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.ui.DisplayErrorDialog;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.treetable.TreeTableModelAdapter;
import com.evdevel.util.Message;
import com.evdevel.util.FilterPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import localweb.LocalWeb;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PiePlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7 behind the licence: a project whose database holds referrers (added as the add-referrers
 * window adds them) and their backlinks (stored as a verification stores them), opened again,
 * shows the referrers in the unverified-referrers view once the main window's tab of that view is
 * selected (again after another tab), its rows painted, and the view's text filter keeps only the
 * matching rows; the backlinks show in the backlinks report's table view, which sorts them by the
 * column whose header is clicked, and in its overview, categories and IP views (no column chooser
 * opens by itself); the tree view exports them; their link texts show in the link text report's
 * tree and chart; the backlinks overview lists the referrers of the target, then of its page, chosen
 * in its targets tree and charts their links; the referrer categories tab, in its period of the last
 * month, holds the referrers of the page chosen in its targets tree, none for a page without links,
 * and charts their category's sum of their links; its referrer tree shows a selected referrer's
 * text apart from the selection's colour. Another project opened with the project combo:
 * each tab chosen after shows its target, none of the first project's rows and totals; the first
 * opened again shows its indexed page and the maximum value chosen in its referrer categories tab;
 * after notes changed while that tab was hidden, it shows the referrer of a later verification.
 */
public class ProjectViewsTest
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
        dataFolder = Files.createTempDirectory("alm-views").toFile();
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
        // an error dialog is counted, and so is a column chooser, which no step here asks for
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && !(w instanceof PleaseWait) && w.isVisible() && MainWindowDriver.dialogCallersWait())
                        {
                            if (w instanceof DisplayErrorDialog || w instanceof SelectColumns)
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

    /**
     * One start of the program for both views: it keeps one main window per JVM, whose reports a
     * second start in the same JVM would not load again.
     */
    @Test(timeout = 120000)
    public void theStoredReferrersAndBacklinksShowInTheirViews() throws Exception
    {
        Application.SetNewProject("Other", "www.example.com/index.html", new Vector(), 0, false, false);
        Application.SetNewProject("Views", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();
        storeVerifiedLinks(project, "http://partner.example.org/links.html", "http://blog.example.net/links/");
        // a page of the target that no referrer links to
        project.getPathIndex(new TargetDomain("localhost", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("localhost")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath("about.html"));
        // its search engine, which found the target's page indexed
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        project.saveFilters(engines, false);
        // the project is opened again, as the main window's project list opens it
        project.openProject("Views", false, true);

        // the main window's tab of the referrers report (its mode, 1)
        final UserInterface ui = (UserInterface) project.getUserInterface();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(1);
            }
        });
        JTable table = waitForRows("ReferrersView", 2);
        assertNotNull("the referrers table shows both referrers", table);
        String shown = cell(table, 0, "http") + " " + cell(table, 1, "http");
        assertTrue(shown, shown.contains("http://partner.example.org/links.html"));
        assertTrue(shown, shown.contains("http://blog.example.net/links/"));
        // its rows paint their referrers: the renderer gives them a component
        final JTable referrers = table;
        final Component[] painted = new Component[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                painted[0] = referrers.prepareRenderer(referrers.getCellRenderer(0, 1), 0, 1);
            }
        });
        assertNotNull("the referrers' rows paint", painted[0]);

        // the view's text filter ("contains") keeps the matching referrer
        final FilterPane filter = (FilterPane) find(frame(), FilterPane.class, "ReferrersView");
        assertNotNull(filter);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                filter.SetFilterText("blog");
                filter.FilterData();
            }
        });
        table = waitForRows("ReferrersView", 1);
        assertNotNull("the filter keeps one referrer", table);
        assertEquals("http://blog.example.net/links/", cell(table, 0, "http"));
        // the domains tab chosen, then the referrers tab again: its view shows the filtered referrer
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(0);
                ui.SetSelectedReportIndex(1);
            }
        });
        assertNotNull("the referrers view shows again", waitForRows("ReferrersView", 1));
        // selecting the reports (the domains report first, at the start) showed no error
        assertEquals(0, errors.size());

        // the main window's tab of the backlinks report (its mode, 2)
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(2);
            }
        });
        // the report's table view, chosen with its button beside the other views' buttons
        showView("/table.png");
        final JTable backlinksTable = waitForRows("BacklinksTableOutputPanel", 2);
        assertNotNull("the backlinks table shows both referrers", backlinksTable);
        assertEquals(0, errors.size());

        // a click on a column's header sorts the rows by it: the backlinks column puts the referrer
        // with more links first, the referrer column sorts by address
        String referrer = Message.Arg(Application.getResources(), "referrer");
        String backlinks = Message.Arg(Application.getResources(), "backlinks");
        clickHeader(backlinksTable, backlinks);
        assertTrue(cellOf(backlinksTable, 0, referrer).contains("partner"));
        clickHeader(backlinksTable, referrer);
        assertTrue(cellOf(backlinksTable, 0, referrer).contains("blog"));
        clickHeader(backlinksTable, backlinks);
        assertTrue(cellOf(backlinksTable, 0, referrer).contains("partner"));
        assertEquals(0, errors.size());

        // the overview lists both referrers, the categories view their one category, the IP view
        // their one group of addresses (10.*)
        showView("/table2.png");
        assertNotNull("the overview shows both referrers", waitForRows("BacklinksOverviewOutputPanel", 2));
        showView("/tree2.png");
        assertNotNull("the categories view shows the category", waitForRows("BacklinksTableModel", 1));
        showView("/tree2-blue.png");
        assertNotNull("the IP view shows the address group", waitForRows("BacklinksTreeTableModel", 1));

        // the tree view's exports (what its export actions call behind their edition check): the
        // table holds each referrer once, with every column filled, the links one address each
        showView("/tree.png");
        assertNotNull("the tree shows both referrer sites", waitForRows("MainReportTreeTableModel", 2));
        java.lang.reflect.Field views = project.getProxyItem(2).getClass().getDeclaredField("viewManager");
        views.setAccessible(true);
        AbstractBacklinksOutputPanel tree = (AbstractBacklinksOutputPanel) ((UIOutputViewManager) views
                .get(project.getProxyItem(2))).getView(0).getController();
        File export = new File(dataFolder, "backlinks.csv");
        tree.exportRowsToCsv(export);
        String rows = new String(Files.readAllBytes(export.toPath()), "UTF-8");
        assertEquals(rows, 3, rows.trim().split("\n").length);
        assertTrue(rows, rows.contains("partner.example.org/links.html") && rows.contains("blog.example.net/links/"));
        assertFalse(rows, rows.contains("null"));
        tree.exportFile(export);
        String links = new String(Files.readAllBytes(export.toPath()), "UTF-8");
        assertTrue(links, links.contains("\"http://partner.example.org/links.html\"") && links.contains("\"http://blog.example.net/links/\""));
        assertFalse(links, java.util.regex.Pattern.compile("\"http://[^\"]*http://").matcher(links).find());
        // a referrer without a mozRank has it as N/A, as in the table export
        assertTrue(links, links.contains("N/A") && !links.contains("-1.0"));
        // the quotes of a referrer's title are doubled, in this export and in the IP view's
        assertTrue(links, links.contains("\"Our \"\"partners\"\"\""));
        ((AbstractBacklinksOutputPanel) ((UIOutputViewManager) views.get(project.getProxyItem(2))).getView(4).getController())
                .exportFile(export);
        links = new String(Files.readAllBytes(export.toPath()), "UTF-8");
        assertTrue(links, links.contains("\"Our \"\"partners\"\"\"") && links.contains("blog.example.net/links/"));

        // the link text report's tree view (its mode, 5) lists the three stored link texts
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(5);
            }
        });
        assertNotNull("the link text tree shows the link texts", waitForRows("LinkTextTableModel", 3));
        // the report's views refresh their filters (as after an update): the tree keeps them
        final com.evdevel.ui.ToolPanelBase linkTexts = project.getProxyItem(5);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                linkTexts.clearState();
            }
        });
        assertNotNull("the link text tree shows the link texts again", waitForRows("LinkTextTableModel", 3));
        // its chart view has a slice for each
        showView("/chart.png");
        final int[] slices = new int[1];
        for (long end = System.currentTimeMillis() + 30000; slices[0] != 3 && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    ChartPanel chart = (ChartPanel) find(frame(), ChartPanel.class, "ChartPanel");
                    if (chart != null && chart.getChart().getPlot() instanceof PiePlot)
                        slices[0] = ((PiePlot) chart.getChart().getPlot()).getDataset().getItemCount();
                }
            });
        }
        assertEquals("the link text chart shows the link texts", 3, slices[0]);
        assertEquals(errors.toString(), 0, errors.size());

        // the backlinks overview (its mode, 3): the target chosen in its targets tree, then its page,
        // its referrer tree lists the sites that link to them and its chart has their series
        showTab(ui, 3);
        assertTrue(treesShow("index.html", 1, "www.example.com"));
        java.lang.reflect.Field chart = project.getProxyItem(3).getClass().getDeclaredField("chart");
        chart.setAccessible(true);
        for (final String[] target : new String[][] { { "localhost", "localhost" }, { "index.html", "localhost/index.html" } })
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    assertTrue(select(frame(), target[0]));
                }
            });
            assertTrue("the overview lists the referrers of " + target[0], treesShow("partner.example.org", 1, "www.example.com")
                    && treesShow("blog.example.net", 1, "www.example.com"));
            java.util.Map series = null;
            for (long end = System.currentTimeMillis() + 30000; (series == null || !series.containsKey(target[1]))
                    && System.currentTimeMillis() < end; Thread.sleep(200))
                series = ((com.evdevel.charts.Chart) chart.get(project.getProxyItem(3))).getSeriesMap();
            assertTrue("the overview's chart has the series of " + target[1] + ": " + series, series.containsKey(target[1]));
        }

        // the referrer categories tab (its mode, 11) in its period of the last month, its maximum value
        // 10: the page that no referrer links to, then the target's linked page chosen in its targets
        // tree: its referrer panel holds the referrers of that page, its chart the series of their
        // category, whose point adds up their links
        showTab(ui, 11);
        final com.evdevel.charts.RangeComboPanel range = (com.evdevel.charts.RangeComboPanel) field(project.getProxyItem(11), "timeRangePanel");
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                range.getNavigator().setSelectedIndex(2);
                range.getRangeCombo().setSelectedIndex(1);
            }
        });
        // the period's reload done, as a user sees it before choosing a page: all targets' referrers
        Thread.sleep(500);
        for (long end = System.currentTimeMillis() + 30000; (project.hasActiveWork() || !"[blog.example.net, partner.example.org] {Manually added=2}"
                .equals(categoriesHeld(project.getProxyItem(11)))) && System.currentTimeMillis() < end;)
            Thread.sleep(200);
        for (final String[] target : new String[][] { { "about.html", "[] {}" },
                { "index.html", "[blog.example.net, partner.example.org] {Manually added=2}" } })
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    assertTrue(select(frame(), target[0]));
                }
            });
            String held = null;
            for (long end = System.currentTimeMillis() + 30000; !target[1].equals(held) && System.currentTimeMillis() < end; Thread.sleep(200))
                held = categoriesHeld(project.getProxyItem(11));
            assertEquals("the referrer categories of " + target[0], target[1], held);
        }
        // and its referrer tree, beside the targets tree, lists them
        assertTrue("the referrer tree shows", treesShow("partner.example.org", 1, "www.example.com"));
        // a referrer selected in it shows its text apart from the selection's colour
        final javax.swing.JLabel[] selected = new javax.swing.JLabel[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                selected[0] = (javax.swing.JLabel) MainWindowDriver.find((Container) selectedRow(frame(), "partner.example.org"), javax.swing.JLabel.class);
            }
        });
        assertFalse(selected[0].getText(), selected[0].getForeground().equals(selected[0].getBackground()));

        // the other project opened with the project combo (what it calls) while the indexed pages
        // tab is shown and the tabs of the backlinks overview, search engines and referrer
        // categories are loaded: each tab chosen after shows the other project's target, the
        // referrers and backlinks tabs none of this project's rows and totals
        for (int tab : new int[] { 3, 4, 11, 9 })
        {
            showTab(ui, tab);
            assertTrue("tab " + tab, treesShow("localhost", 1, "www.example.com"));
        }
        assertNotNull("the indexed page shows", waitForRows("IndexedPagesView", 1));
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Project.getCurrent().reloadProject("Other");
            }
        });
        for (int tab : new int[] { 9, 3, 4, 11, 1, 2 })
        {
            showTab(ui, tab);
            if (tab == 2)
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // the operation Union shows the secondary tree (the project's is None)
                        MainWindowDriver.combo(frame(), "Union").setSelectedIndex(0);
                    }
                });
            assertTrue("tab " + tab, treesShow("www.example.com", tab == 2 ? 2 : 1, "localhost"));
        }
        // the backlinks' totals row no longer counts this project's two referrer domains
        String totals = "";
        for (long end = System.currentTimeMillis() + 20000; totals != null && System.currentTimeMillis() < end; Thread.sleep(200))
            totals = cell(waitForRows("SummaryTable", 1), 0, "Domains: 2");
        assertNull(totals, totals);
        showTab(ui, 9);
        assertNotNull("the other project has no indexed pages", waitForRows("IndexedPagesView", 0));
        showTab(ui, 1);
        assertNotNull("the other project has no referrers", waitForRows("ReferrersView", 0));
        // this project opened again while the referrers tab is shown: its indexed page shows again
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Project.getCurrent().reloadProject("Views");
            }
        });
        showTab(ui, 9);
        assertNotNull("the indexed page shows again", waitForRows("IndexedPagesView", 1));
        // and its referrer categories tab has the maximum value chosen there
        showTab(ui, 11);
        assertEquals("the referrer categories tab's maximum value", "10", ((com.evdevel.charts.RangeComboPanel) field(Project.getCurrent().getProxyItem(11), "timeRangePanel"))
                .getRangeCombo().getSelectedItem());
        // a note changed while the tab is hidden (what the notes dialog calls), the tab shown and
        // hidden again, then another note changed and another referrer's links verified: shown once
        // more, the tab holds that referrer too
        showTab(ui, 9);
        Project.getCurrent().notifyChanged();
        showTab(ui, 11);
        showTab(ui, 9);
        Project.getCurrent().notifyChanged();
        storeVerifiedLinks(Project.getCurrent(), "http://news.example.com/links.html");
        Project.getCurrent().fireDatabaseChanged(false, true, true, false, true, false, false);
        showTab(ui, 11);
        String held = null;
        for (long end = System.currentTimeMillis() + 30000; (held == null || !held.contains("news.example.com"))
                && System.currentTimeMillis() < end; Thread.sleep(200))
            held = categoriesHeld(Project.getCurrent().getProxyItem(11));
        assertTrue(held, held.contains("news.example.com"));
    }

    /** Chooses the main window's tab of the report of that mode. */
    private static void showTab(final UserInterface ui, final int mode) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(mode);
            }
        });
    }

    /** Whether within 20 s that many showing trees have a row that holds the text, none the other. */
    private static boolean treesShow(final String text, int trees, final String other) throws Exception
    {
        final int[] found = new int[2];
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200))
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    found[0] = trees(frame(), text);
                    found[1] = trees(frame(), other);
                }
            });
            if (found[0] == trees && found[1] == 0)
                return true;
        }
        return false;
    }

    /** How many showing trees under c have a row that holds the text. */
    private static int trees(Component c, String text)
    {
        int found = 0;
        if (c instanceof JTree && c.isShowing())
            for (int r = 0; r < ((JTree) c).getRowCount() && found == 0; r++)
                if (String.valueOf(((JTree) c).getPathForRow(r).getLastPathComponent()).contains(text))
                    found = 1;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                found += trees(child, text);
        return found;
    }

    /** The first row that holds the text in a showing tree under c, as the tree paints it selected. */
    private static Component selectedRow(Component c, String text)
    {
        if (c instanceof JTree && c.isShowing())
            for (int r = 0; r < ((JTree) c).getRowCount(); r++)
            {
                Object row = ((JTree) c).getPathForRow(r).getLastPathComponent();
                if (String.valueOf(row).contains(text))
                    return ((JTree) c).getCellRenderer().getTreeCellRendererComponent((JTree) c, row, true, false, true, r, true);
            }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = selectedRow(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Selects the first row that holds the text in a showing tree under c, as a click on it does. */
    private static boolean select(Component c, String text)
    {
        if (c instanceof JTree && c.isShowing())
            for (int r = 0; r < ((JTree) c).getRowCount(); r++)
                if (String.valueOf(((JTree) c).getPathForRow(r).getLastPathComponent()).contains(text))
                {
                    ((JTree) c).setSelectionRow(r);
                    return true;
                }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (select(child, text))
                    return true;
        return false;
    }

    /**
     * The referrers the referrer categories tab's referrer panel holds and its chart's series with
     * their first day's point, sorted.
     */
    private static String categoriesHeld(Object tab) throws Exception
    {
        Object referrers = field(tab, "referrerPanel");
        java.util.Map groups = (java.util.Map) field(referrers, "domainGroups");
        java.util.TreeSet names = new java.util.TreeSet();
        for (Object group : groups == null ? java.util.Collections.emptySet() : groups.values())
            names.add(String.valueOf(group));
        java.util.Map series = ((com.evdevel.charts.Chart) field(tab, "chartPanel")).getSeriesMap();
        java.util.TreeMap points = new java.util.TreeMap();
        for (Object name : series == null ? java.util.Collections.emptySet() : series.keySet())
            points.put(name, ((org.jfree.data.time.TimeSeries) series.get(name)).getValue(0));
        return (groups == null ? null : names) + " " + (series == null ? null : points);
    }

    private static Object field(Object o, String name) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Chooses the view of the shown report whose button shows that image. */
    private static void showView(final String icon) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                ((JToggleButton) find(frame(), JToggleButton.class, icon)).doClick();
            }
        });
    }

    /** Clicks the header of the table's column with that title. */
    private static void clickHeader(final JTable table, final String title) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JTableHeader header = table.getTableHeader();
                java.awt.Rectangle r = header.getHeaderRect(table.getColumnModel().getColumnIndex(title));
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** The row's value in the column with that title, as the table shows it. */
    private static String cellOf(final JTable table, final int row, final String title) throws Exception
    {
        final String[] value = new String[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                value[0] = String.valueOf(table.getValueAt(row, table.getColumnModel().getColumnIndex(title)));
            }
        });
        return value[0];
    }

    /**
     * Pages that link to the target localhost/index.html, the first twice and the others once,
     * stored as a verification (step 2 of an update) stores them today.
     */
    static void storeVerifiedLinks(final Project project, String... pages) throws Exception
    {
        int category = project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId();
        Vector urls = new Vector();
        for (String page : pages)
        {
            ManuallyAddedReferrerURLInfo info = new ManuallyAddedReferrerURLInfo(page);
            info.SetCategoryID(Integer.valueOf(category));
            urls.add(info);
        }
        final Vector gathered = project.filterTargetDomains(urls, true, false, false);
        assertEquals(pages.length, gathered.size());
        final Integer target = project.getPathIndex(new TargetDomain("localhost", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("localhost")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath("index.html"));
        final int day = project.getJulianToday();
        project.updateDatabaseRetrying(new ProjectDbWriterTask()
        {
            @Override
            public void runUpdate() throws SQLite.Exception
            {
                // the referrers' domains (the project's first) have their addresses
                for (int domain = 1; domain <= gathered.size(); domain++)
                    executeMain(SqlStatements.updateGatheredReferrerDomainIP(Integer.valueOf(domain), "10.0.0." + domain));
                for (Object id : gathered)
                {
                    executeMain(SqlStatements.insertReferrer((Integer) id, "Our \"partners\"", 1));
                    Integer referrer = Integer.valueOf(getMainLastInsertId());
                    executeMain(SqlStatements.insertMonitoredTarget((Integer) id, target));
                    executeMain(SqlStatements.markReferrerURLLinked(((Integer) id).intValue()));
                    executeSummary(SqlStatements.insertTargetReferrer(target, referrer, day, 1));
                    Integer targetReferrer = Integer.valueOf(getSummaryLastInsertId());
                    for (int link = id.equals(gathered.get(0)) ? 2 : 1; link > 0; link--)
                    {
                        executeSummary(SqlStatements.insertLinkText("Our partner " + link + " " + id));
                        String linkText = String.valueOf(getSummaryLastInsertId());
                        executeSummary(SqlStatements.insertBacklink(targetReferrer, linkText, false, false, 1));
                    }
                }
                executeMain(SqlStatements.insertIndexedPage(target.intValue(), "Google".hashCode(), "http://localhost/index.html"));
            }

            @Override
            public String getName()
            {
                return "ProjectViewsTestWriter";
            }
        });
        project.getDatabase().setStep2Started(day, true);
        project.getDatabase().setStep2Finished(day, true);
        Application.SetMaxStep2UpdateDate(project.getProjectName(), day);
    }

    private static Frame frame()
    {
        return com.evdevel.ui.AbstractUserInterface.GetFrame();
    }

    /** The shown table of that view once it holds that many rows, or null after 30 s. */
    private JTable waitForRows(final String view, final int rows) throws Exception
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
                    JTable t = (JTable) find(frame(), JTable.class, view);
                    if (t != null && t.getRowCount() == rows)
                        found[0] = t;
                }
            });
        }
        return found[0];
    }

    /** The first cell of a row (as the table shows it) that holds the text. */
    private static String cell(final JTable table, final int row, final String text) throws Exception
    {
        final String[] value = new String[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (int c = 0; c < table.getColumnCount() && value[0] == null; c++)
                {
                    Object v = table.getValueAt(row, c);
                    if (v != null && v.toString().contains(text))
                        value[0] = v.toString();
                }
            }
        });
        return value[0];
    }

    /**
     * The first showing component of that type whose class (for a table its model's class, for a tree
     * table its tree model's, for a view button its icon) belongs to the named view.
     */
    public static Component find(Component c, Class type, String view)
    {
        if (type.isInstance(c) && c.isShowing())
        {
            Object model = c instanceof JTable ? ((JTable) c).getModel() : null;
            if (model instanceof TreeTableModelAdapter)
                model = ((TreeTableModelAdapter) model).getTreeTableModel();
            String name = model != null ? model.getClass().getName()
                    : c instanceof JToggleButton ? String.valueOf(((JToggleButton) c).getIcon()) : c.getClass().getName();
            if (name.contains(view))
                return c;
        }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, type, view);
                if (found != null)
                    return found;
            }
        return null;
    }
}
