package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.Container;

import javax.help.JHelpIndexNavigator;
import javax.help.JHelpSearchNavigator;
import javax.help.JHelpTOCNavigator;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 2: the Help item of the main window's help menu opens the help tab, selected and titled
 * with the help's name, with the help's contents, index and search beside it.
 */
public class HelpTabTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
        MainWindowDriver.closeDialogs(1500);
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
    }

    @Test(timeout = 60000)
    public void theHelpItemOpensTheHelpTabWithContentsIndexAndSearch() throws Exception
    {
        final String help = Message.Arg(UserInterface.resourceBundle, "help.item");
        MainWindowDriver.clickMenu(help);

        final Container frame = AbstractUserInterface.GetFrame().getContentPane();
        final Component[] found = new Component[3];
        long end = System.currentTimeMillis() + 20000;
        while (found[2] == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    found[0] = MainWindowDriver.find(frame, JHelpTOCNavigator.class);
                    found[1] = MainWindowDriver.find(frame, JHelpIndexNavigator.class);
                    found[2] = MainWindowDriver.find(frame, JHelpSearchNavigator.class);
                }
            });
        }
        assertNotNull("contents", found[0]);
        assertNotNull("index", found[1]);
        assertNotNull("search", found[2]);

        final String[] selected = new String[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                JTabbedPane reports = reportTabs(frame, help);
                selected[0] = reports == null ? null : reports.getTitleAt(reports.getSelectedIndex());
            }
        });
        assertEquals(help, selected[0]);
    }

    /** The tabbed pane of the main window that holds a tab of that title, or null. */
    private static JTabbedPane reportTabs(Container parent, String title)
    {
        for (Component c : parent.getComponents())
        {
            if (c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab(title) != -1)
                return (JTabbedPane) c;
            if (c instanceof Container)
            {
                JTabbedPane found = reportTabs((Container) c, title);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
