package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.TargetReader;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7 behind the licence: the broken links tab of the main window lists the targets of a project
 * made while it was shown; shown while the project gets new data, it takes the change at once and
 * lists the project's pages again, a new target among them. The backlinks tab (operation Union)
 * lists in both its trees a target added on the project settings' targets page and the target of a project made while
 * it was shown; on a first start its primary tree takes half of the tree column and its list the
 * default share of the tab, and a divider the user moves is kept.
 */
public class BrokenLinksReportTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private MainWindowDriver driver;
    private DialogCloser dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
        dialogCloser = new DialogCloser();
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.finish();
        driver.close();
    }

    @Test(timeout = 60000)
    public void theShownTabListsANewTarget() throws Exception
    {
        // the main window's tab of the broken links report (its mode, 8), shown while the new
        // project is made (its load shows the first tab) and chosen again
        showTab(8);
        Application.SetNewProject("Broken", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        showTab(8);
        assertTrue("the tab lists the project's target", treesShowing("localhost", 1));

        project.getStorage().addTargetUrl(new TargetDomain("www.example.org", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.org")), Integer.valueOf(0), false, 0, null),
                new TargetURLPath("links.html"));
        // the program tells the shown tab of the new data
        project.notifyNewDataChanged();
        assertTrue("the tab lists the new target", treesShowing("example.org", 1));

        // the backlinks tab (mode 2), with the operation Union (a new project's is None), lists the
        // targets in its primary and secondary domain trees: a target added on the project
        // settings' targets page while it is shown, and the target of a project made while it is
        // shown (the tab chosen again)
        showTab(2);
        union();
        assertTrue("both trees list the targets", treesShowing("example.org", 2));
        // on a first start the primary tree (its view) takes half of the tree column, the list the
        // default share of the tab; a divider the user moves (as a drag sets it) is kept
        final JSplitPane[] splits = new JSplitPane[2];
        final int[] sizes = new int[4];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                splits[0] = split(AbstractUserInterface.GetFrame(), JTree.class);
                splits[1] = split(AbstractUserInterface.GetFrame(), JTable.class);
                sizes[0] = MainWindowDriver.find((Container) splits[0].getTopComponent(), JTree.class).getParent().getHeight();
                sizes[1] = splits[0].getHeight();
                sizes[2] = splits[1].getDividerLocation();
                sizes[3] = splits[1].getHeight();
                splits[1].setDividerLocation(sizes[3] / 3);
            }
        });
        assertTrue(sizes[0] + " of " + sizes[1], sizes[0] * 3 > sizes[1]);
        assertTrue(sizes[2] + " of " + sizes[3], sizes[2] * 2 > sizes[3]);
        TargetReader targets = new TargetReader(project, "TargetsWizard");
        project.readDatabasesRetry(targets);
        Vector domains = targets.getDomains();
        domains.add(new TargetDomain("www.example.net", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.net")), Integer.valueOf(-1), false, 0, null));
        project.applyMappings(domains, new HashMap(), new HashMap());
        assertTrue("both trees list the added target", treesShowing("example.net", 2));
        Application.SetNewProject("Backlinks", "www.example.com/index.html", new Vector(), 0, false, false);
        showTab(2);
        union();
        assertTrue("both trees list the new project's target", treesShowing("example.com", 2));
        // the first project chosen in the project combo while the broken links tab is shown: the
        // backlinks tab chosen after lists its targets and shows the list as the user left it
        showTab(8);
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((UserInterface) Project.getCurrent().getUserInterface()).projectCombo.setSelectedItem("Broken");
            }
        });
        showTab(2);
        assertTrue("both trees list the first project's targets", treesShowing("example.org", 2));
        assertEquals("the moved divider", sizes[3] / 3, splits[1].getDividerLocation());
    }

    /** The showing vertical split pane under c whose top holds a component of that type, or null. */
    private static JSplitPane split(Component c, Class type)
    {
        if (c instanceof JSplitPane && c.isShowing() && ((JSplitPane) c).getOrientation() == JSplitPane.VERTICAL_SPLIT
                && MainWindowDriver.find((Container) ((JSplitPane) c).getTopComponent(), type) != null)
            return (JSplitPane) c;
        JSplitPane found = null;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (found == null)
                    found = split(child, type);
        return found;
    }

    /** Chooses the operation Union in the shown backlinks tab: its secondary tree shows. */
    private static void union() throws Exception
    {
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                MainWindowDriver.combo(AbstractUserInterface.GetFrame(), "Union").setSelectedIndex(0);
            }
        });
    }

    /** Chooses the main window's tab of the report of that mode, as a click on the tab does. */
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

    /** Whether that many showing trees of the main window have a row that holds the text; waits up to 20 s. */
    private static boolean treesShowing(final String text, int trees) throws Exception
    {
        final int[] found = new int[1];
        for (long end = System.currentTimeMillis() + 20000; found[0] < trees && System.currentTimeMillis() < end; Thread.sleep(100))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    found[0] = shows(AbstractUserInterface.GetFrame(), text);
                }
            });
        return found[0] >= trees;
    }

    /** How many showing trees under c have a row that holds the text. */
    private static int shows(Component c, String text)
    {
        int found = 0;
        if (c instanceof JTree && c.isShowing())
        {
            JTree tree = (JTree) c;
            for (int r = 0; r < tree.getRowCount(); r++)
                if (String.valueOf(tree.getPathForRow(r).getLastPathComponent()).contains(text))
                {
                    found++;
                    break;
                }
        }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                found += shows(child, text);
        return found;
    }
}
