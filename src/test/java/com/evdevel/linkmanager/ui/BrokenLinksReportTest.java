package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7 behind the licence: the broken links tab of the main window lists the targets of a project
 * made while it was shown; shown while the project gets new data, it takes the change at once and
 * lists the project's pages again, a new target among them.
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
        Runnable showTab = new Runnable()
        {
            public void run()
            {
                ((UserInterface) Project.getCurrent().getUserInterface()).SetSelectedReportIndex(8);
            }
        };
        MainWindowDriver.edt(showTab);
        Application.SetNewProject("Broken", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        MainWindowDriver.edt(showTab);
        for (long end = System.currentTimeMillis() + 20000; !treeShows("localhost") && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertTrue("the tab lists the project's target", treeShows("localhost"));

        project.getStorage().addTargetUrl(new TargetDomain("www.example.org", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.org")), Integer.valueOf(0), false, 0, null),
                new TargetURLPath("links.html"));
        // the program tells the shown tab of the new data
        project.notifyNewDataChanged();
        for (long end = System.currentTimeMillis() + 20000; !treeShows("example.org") && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertTrue("the tab lists the new target", treeShows("example.org"));
    }

    /** Whether a showing tree of the main window has a row that holds the text. */
    private static boolean treeShows(final String text) throws Exception
    {
        final boolean[] found = new boolean[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                found[0] = shows(AbstractUserInterface.GetFrame(), text);
            }
        });
        return found[0];
    }

    /** Whether a showing tree under c has a row that holds the text. */
    private static boolean shows(Component c, String text)
    {
        if (c instanceof JTree && c.isShowing())
        {
            JTree tree = (JTree) c;
            for (int r = 0; r < tree.getRowCount(); r++)
                if (String.valueOf(tree.getPathForRow(r).getLastPathComponent()).contains(text))
                    return true;
        }
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (shows(child, text))
                    return true;
        return false;
    }
}
