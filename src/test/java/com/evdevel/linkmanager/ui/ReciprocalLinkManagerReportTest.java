package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkGroup;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7 behind the licence: the reciprocal link manager tab of the main window loads the project's
 * link groups when it is shown (the report takes the main window's show of its tab).
 */
public class ReciprocalLinkManagerReportTest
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
    public void theLinkGroupsShowWhenTheTabIsShown() throws Exception
    {
        Application.SetNewProject("Reciprocal", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        project.getStorage().saveLinkGroup(new LinkGroup(-1, "Partner group", new ArrayList()));
        // the main window's tab of the reciprocal link manager (its mode, 10)
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((UserInterface) project.getUserInterface()).SetSelectedReportIndex(10);
            }
        });
        final boolean[] shown = new boolean[1];
        for (long end = System.currentTimeMillis() + 20000; !shown[0] && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    JTable t = table(AbstractUserInterface.GetFrame());
                    for (int r = 0; t != null && r < t.getRowCount(); r++)
                        for (int c = 0; c < t.getColumnCount(); c++)
                            shown[0] |= "Partner group".equals(String.valueOf(t.getValueAt(r, c)));
                }
            });
        }
        assertTrue("the link group shows in the tab", shown[0]);
    }

    /** The showing table of the link groups, or null. */
    private static JTable table(Component c)
    {
        if (c instanceof JTable && c.isShowing() && ((JTable) c).getModel().getClass().getName().contains("RelationTableModel"))
            return (JTable) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                JTable found = table(child);
                if (found != null)
                    return found;
            }
        return null;
    }
}
