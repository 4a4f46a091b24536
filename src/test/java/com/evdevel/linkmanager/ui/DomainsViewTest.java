package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 7 behind the licence: the domains view (the main window's first report, DomainInfoReport)
 * shows the referrer domains stored in the project, also when the project's targets were chosen
 * anew (as in another report's target tree) before they were stored, so that the view's target
 * tree selects them again as it takes the change.
 */
public class DomainsViewTest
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

    @Test(timeout = 90000)
    public void theStoredReferrerDomainsShowInTheDomainsView() throws Exception
    {
        Application.SetNewProject("Domains", "localhost/index.html", new Vector(), 0, false, false);
        final Project project = Project.getCurrent();
        int category = project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId();
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((UserInterface) project.getUserInterface()).SetSelectedReportIndex(0);
            }
        });
        // the view's target tree shows the project's target, and the loads it started are done
        for (long end = System.currentTimeMillis() + 20000; !treeShows("localhost") && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        assertTrue("the target tree shows the project's target", treeShows("localhost"));
        Thread.sleep(1000);

        // the whole target domain is chosen, as a report's target tree stores a chosen domain
        project.allocateTargetUrls(1);
        project.setTargetUrl(null, "localhost", 0);
        Vector urls = new Vector();
        for (String url : new String[] { "http://partner.example.org/links.html", "http://blog.example.net/links/" })
        {
            ManuallyAddedReferrerURLInfo info = new ManuallyAddedReferrerURLInfo(url);
            info.SetCategoryID(Integer.valueOf(category));
            urls.add(info);
        }
        assertEquals(2, project.filterTargetDomains(urls, true, false, false).size());

        final String[] shown = new String[1];
        for (long end = System.currentTimeMillis() + 20000; shown[0] == null && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    JTable t = (JTable) find(AbstractUserInterface.GetFrame(), JTable.class);
                    if (t != null && t.getRowCount() == 2)
                    {
                        StringBuffer cells = new StringBuffer();
                        for (int r = 0; r < 2; r++)
                            for (int c = 0; c < t.getColumnCount(); c++)
                                cells.append(t.getValueAt(r, c)).append(' ');
                        shown[0] = cells.toString();
                    }
                }
            });
        }
        assertNotNull("the domains view shows both referrer domains", shown[0]);
        assertTrue(shown[0], shown[0].contains("partner.example.org") && shown[0].contains("blog.example.net"));
    }

    /** Whether the domains view's target tree shows a node of that text. */
    private static boolean treeShows(final String text) throws Exception
    {
        final boolean[] found = new boolean[1];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                JTree tree = (JTree) find(AbstractUserInterface.GetFrame(), JTree.class);
                for (int r = 0; tree != null && r < tree.getRowCount(); r++)
                    found[0] |= tree.getPathForRow(r).getLastPathComponent().toString().equals(text);
            }
        });
        return found[0];
    }

    /** The showing component of that type that belongs to the domains report, or null. */
    private static Component find(Component c, Class type)
    {
        if (type.isInstance(c) && c.isShowing() && (c instanceof JTree
                || ((JTable) c).getModel().getClass().getName().contains("DomainsView")))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
