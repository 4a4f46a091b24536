package com.evdevel.linkmanager.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextView;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PiePlot;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7 behind the licence: a project made off the event thread, as the new-project wizard makes
 * it, has its views told of its load and its changes, cleared and laid out on the event thread;
 * the link text distribution draws its pie at the view's default divider, also when it loads
 * while its date panel refills its dates, and,
 * after a switch, the link texts of the chosen project only;
 * the tabs keep their settings per project and when the program quits (the last test: it quits).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewSettingsTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @ClassRule
    public static ExitGuard exitGuard = new ExitGuard();

    // the main window starts once in a JVM
    private static MainWindowDriver driver;
    private static Thread dialogCloser;

    @BeforeClass
    public static void startMainWindow() throws Exception
    {
        driver = new MainWindowDriver();
        dialogCloser = new com.evdevel.linkmanager.ui.DialogCloser();
    }

    @AfterClass
    public static void closeMainWindow() throws Exception
    {
        dialogCloser.interrupt();
        driver.close();
    }

    @Test(timeout = 120000)
    public void legendOfTheLinkTextsFollowsAProjectSwitch() throws Exception
    {
        Application.SetNewProject("Texts", "localhost/index.html", new Vector(), 0, false, false);
        ProjectViewsTest.storeVerifiedLinks(Project.getCurrent(), "http://partner.example.org/links.html");
        Application.SetNewProject("NoTexts", "localhost/index.html", new Vector(), 0, false, false);
        open("Texts");
        showTab(5);
        showView("/chart.png");
        assertEquals("the pie and legend of the two link texts", "2 2", pie(2));
        // the project without link texts chosen in the project combo: its distribution is empty
        open("NoTexts");
        showTab(5);
        showView("/chart.png");
        assertEquals("no slice, no legend row", "0 0", pie(0));
        // the first project again (its view kept): its pie is drawn again
        open("Texts");
        showTab(5);
        assertEquals("the pie and legend drawn again", "2 2", pie(2));
    }

    @Test(timeout = 60000)
    public void loadEventsOfAWizardsProjectReachTheViewsOnTheEventThread() throws Exception
    {
        // the link texts tree loaded: the new project clears it too, on the event thread
        showTab(5);
        ToolPanelBase texts = Project.getCurrent().getProxyItem(5);
        java.lang.reflect.Field views = texts.getClass().getDeclaredField("viewManager");
        views.setAccessible(true);
        LinkTextView tree = (LinkTextView) ((UIOutputViewManager) views.get(texts)).getView(0);
        for (long end = System.currentTimeMillis() + 30000; !tree.isDone() && System.currentTimeMillis() < end;)
            Thread.sleep(200);
        java.lang.reflect.Field model = tree.getClass().getDeclaredField("treeTableModel");
        model.setAccessible(true);
        final Vector cleared = new Vector();
        ((TreeModel) model.get(tree)).addTreeModelListener(new TreeModelListener()
        {
            public void treeStructureChanged(TreeModelEvent e)
            {
                cleared.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
            }

            public void treeNodesChanged(TreeModelEvent e)
            {
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
            }
        });
        showTab(0);
        final JTable domains = (JTable) ProjectViewsTest.find(AbstractUserInterface.GetFrame(), JTable.class, "ReportTableModel");
        final Vector threads = new Vector();
        PropertyChangeListener listener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                threads.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
            }
        };
        domains.addPropertyChangeListener("model", listener);
        // and the shown tab's views laid out again in the main window on it too
        final Vector laidOut = new Vector();
        AWTEventListener layout = new AWTEventListener()
        {
            public void eventDispatched(AWTEvent event)
            {
                if (SwingUtilities.getRoot(((ContainerEvent) event).getContainer()) == AbstractUserInterface.GetFrame())
                    laidOut.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(layout, AWTEvent.CONTAINER_EVENT_MASK);
        // what the wizard's finish runs, on its background task
        BackgroundTask wizard = new BackgroundTask()
        {
            public void run()
            {
                Application.SetNewProject("Wizard", "localhost/index.html", new Vector(), 0, false, false);
            }
        };
        wizard.start();
        wizard.join();
        domains.removePropertyChangeListener("model", listener);
        Toolkit.getDefaultToolkit().removeAWTEventListener(layout);
        assertFalse("the domains table got the new project's columns", threads.isEmpty());
        assertFalse("on the event thread only: " + threads, threads.contains(Boolean.FALSE));
        assertFalse("the link texts tree was cleared", cleared.isEmpty());
        assertFalse("on the event thread only: " + cleared, cleared.contains(Boolean.FALSE));
        assertFalse("on the event thread only: " + laidOut, laidOut.contains(Boolean.FALSE));
    }

    @Test(timeout = 120000)
    public void pieOfTheLinkTextsLoadedWhileItsDatesAreSetIsDrawn() throws Exception
    {
        Application.SetNewProject("Dates", "localhost/index.html", new Vector(), 0, false, false);
        ProjectViewsTest.storeVerifiedLinks(Project.getCurrent(), "http://partner.example.org/links.html");
        showTab(5);
        showView("/chart.png");
        assertEquals("2 2", pie(2));
        final ToolPanelBase texts = Project.getCurrent().getProxyItem(5);
        java.lang.reflect.Field views = texts.getClass().getDeclaredField("viewManager");
        views.setAccessible(true);
        final LinkTextView chart = (LinkTextView) ((UIOutputViewManager) views.get(texts)).getCurrentView();
        // the views cleared as a switch clears them, then the date panel reads its dates again and
        // the pie loads while the event thread refills the panel's list (as on a slow machine)
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                final JComboBox dates = MainWindowDriver.combo(AbstractUserInterface.GetFrame(), String.valueOf(chart.getCurrentData()));
                dates.getModel().addListDataListener(new ListDataListener()
                {
                    public void intervalRemoved(ListDataEvent e)
                    {
                        dates.getModel().removeListDataListener(this);
                        texts.addAction(chart.getController());
                        // the list stays empty meanwhile
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }

                    public void intervalAdded(ListDataEvent e)
                    {
                    }

                    public void contentsChanged(ListDataEvent e)
                    {
                    }
                });
                texts.clearState();
                texts.addAction(chart.getModel());
            }
        });
        assertEquals("the pie drawn again with its legend", "2 2", pie(2));
    }

    @Test(timeout = 120000)
    public void pieOfTheLinkTextsShowsAtTheDefaultDivider() throws Exception
    {
        Application.SetNewProject("Pie", "localhost/index.html", new Vector(), 0, false, false);
        ProjectViewsTest.storeVerifiedLinks(Project.getCurrent(), "http://partner.example.org/links.html");
        showTab(5);
        showView("/chart.png");
        assertEquals("2 2", pie(2));
        final int[] heights = new int[2];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ChartPanel chart = (ChartPanel) ProjectViewsTest.find(AbstractUserInterface.GetFrame(), ChartPanel.class, "ChartPanel");
                heights[0] = chart.getHeight();
                heights[1] = SwingUtilities.getAncestorOfClass(JSplitPane.class, chart).getHeight();
            }
        });
        // the default divider gives the pie 70 % of the frame; the legend is below it
        assertTrue(heights[0] + " of " + heights[1], heights[0] * 2 > heights[1]);
    }

    /** Sorts last: it quits the program. */
    @Test(timeout = 120000)
    public void settingsOfTheTabsAreKeptPerProjectAndAtQuit() throws Exception
    {
        Application.SetNewProject("KeptB", "localhost/index.html", new Vector(), 0, false, false);
        Application.SetNewProject("KeptA", "localhost/index.html", new Vector(), 0, false, false);
        // the backlinks tab: the operation Difference, the primary tree a third of its column; the
        // search engines tab: its evolution chart
        showTab(2);
        final int[] divider = new int[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                operation().setSelectedIndex(1);
                JSplitPane trees = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, operation());
                divider[0] = trees.getHeight() / 3;
                trees.setDividerLocation(divider[0]);
            }
        });
        showTab(4);
        click("Search engine evolution chart");
        // the other project: the stored defaults, None and the overview
        open("KeptB");
        showTab(2);
        assertEquals("None", settings("None", false));
        showTab(4);
        assertFalse("the overview", chartChosen());
        // the first project again: its settings
        open("KeptA");
        showTab(2);
        assertEquals("Difference " + divider[0], settings("Difference " + divider[0], true));
        showTab(4);
        assertTrue("the evolution chart", chartChosen());
        // the operation Intersection chosen, then the program quits: the project holds it
        showTab(2);
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                operation().setSelectedIndex(2);
            }
        });
        try
        {
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    ((UserInterface) Project.getCurrent().getUserInterface()).QuitApplication();
                }
            });
        }
        catch (InvocationTargetException e)
        {
            // the exit at its end (the ExitGuard)
        }
        assertEquals(2, Project.getCurrent().getDatabase().getInt("BacklinksOperation", -1));
    }

    /** The shown backlinks tab's operation combo. */
    private static JComboBox operation()
    {
        return MainWindowDriver.combo(AbstractUserInterface.GetFrame(), "Union");
    }

    /** The shown operation and, with the tree divider, its location, once they are as expected or after 20 s. */
    private static String settings(String expected, final boolean withDivider) throws Exception
    {
        final String[] shown = new String[1];
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !expected.equals(shown[0]); Thread.sleep(200))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    shown[0] = operation().getSelectedItem() + (withDivider ? " "
                            + ((JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, operation())).getDividerLocation() : "");
                }
            });
        return shown[0];
    }

    /** Whether the search engines tab shows its evolution chart. */
    private static boolean chartChosen() throws Exception
    {
        final boolean[] chosen = new boolean[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                chosen[0] = MainWindowDriver.button(AbstractUserInterface.GetFrame(), "Search engine evolution chart").isSelected();
            }
        });
        return chosen[0];
    }

    /** "slices legend-rows" of the shown link text distribution once it has that many slices, or after 30 s. */
    private static String pie(final int slices) throws Exception
    {
        final String[] shown = new String[1];
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(slices + " " + slices).equals(shown[0]); Thread.sleep(200))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    Component frame = AbstractUserInterface.GetFrame();
                    ChartPanel chart = (ChartPanel) ProjectViewsTest.find(frame, ChartPanel.class, "ChartPanel");
                    JTable legend = (JTable) ProjectViewsTest.find(frame, JTable.class, "LegendModel");
                    if (chart != null && legend != null)
                        shown[0] = ((PiePlot) chart.getChart().getPlot()).getDataset().getItemCount() + " " + legend.getRowCount();
                }
            });
        return shown[0];
    }

    /** Opens the project as the project combo does. */
    private static void open(final String name) throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                Project.getCurrent().reloadProject(name);
            }
        });
    }

    /** Chooses the main window's tab of the report of that mode. */
    private static void showTab(final int mode) throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((UserInterface) Project.getCurrent().getUserInterface()).SetSelectedReportIndex(mode);
            }
        });
    }

    /** Chooses the view of the shown report whose button shows that image. */
    private static void showView(final String icon) throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((JToggleButton) ProjectViewsTest.find(AbstractUserInterface.GetFrame(), JToggleButton.class, icon)).doClick();
            }
        });
    }

    /** Clicks the shown button of that text. */
    private static void click(final String text) throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                MainWindowDriver.button(AbstractUserInterface.GetFrame(), text).doClick();
            }
        });
    }
}
