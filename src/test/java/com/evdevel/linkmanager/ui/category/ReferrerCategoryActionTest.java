package com.evdevel.linkmanager.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.actions.ActionPanel;
import com.evdevel.linkmanager.ui.view.ProjectViewsTest;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Component;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 20 behind the licence: a referrer action that assigns a referrer category (as the Referrer
 * actions wizard and the trigger templates apply it) stores it on the referrer's own URL row; the
 * domain rows keep theirs, also the one whose id is the URL's id. The Possible referrers tab, shown
 * meanwhile, lists the referrer alone under that category in its category filter.
 */
public class ReferrerCategoryActionTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
    }

    @After
    public void tearDown() throws Exception
    {
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        driver.close();
    }

    @Test(timeout = 120000)
    public void aReferrerActionAssignsTheCategoryToTheReferrerUrl() throws Exception
    {
        MainWindowDriver.newProject("categories");
        Project project = Project.getCurrent();

        // four referrers on three domains, added as the add-referrers window's "save and add" adds them
        Integer added = Integer.valueOf(project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId());
        Vector urls = new Vector();
        String[] all = { "http://a.example.org/", "http://a.example.org/links.html", "http://b.example.net/", "http://c.example.com/" };
        for (String url : all)
        {
            ManuallyAddedReferrerURLInfo info = new ManuallyAddedReferrerURLInfo(url);
            info.SetCategoryID(added);
            urls.add(info);
        }
        project.filterTargetDomains(urls, true, false, false);
        Vector referrers = new Vector();
        Map<String, Integer> expected = categories(project, referrers);
        // a referrer whose URL id is another domain's id
        Referrer referrer = null;
        for (Object r : referrers)
            if (!((Referrer) r).GetID().equals(((Referrer) r).GetDomain().GetID()) && expected.containsKey("domain " + ((Referrer) r).GetID()))
                referrer = (Referrer) r;
        assertNotNull(referrer);

        ReferrerCategory blog = null;
        for (Object c : project.getDatabase().getReferrerCategories())
            if ("Blog".equals(((ReferrerCategory) c).GetName()))
                blog = (ReferrerCategory) c;
        // the Possible referrers tab (the referrers report, mode 1) lists the four
        final UserInterface ui = (UserInterface) project.getUserInterface();
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ui.SetSelectedReportIndex(1);
            }
        });
        Set<String> four = new TreeSet<String>(Arrays.asList(all));
        assertEquals(four, listed(-2, four));
        Vector selected = new Vector();
        selected.add(referrer);
        project.applyReferrerAction(selected, ActionPanel.kAssignToCategoryAction, blog, null);
        // Blog chosen in its category filter lists that referrer alone
        Set<String> one = new TreeSet<String>(Arrays.asList(referrer.toString()));
        assertEquals(one, listed(blog.GetId(), one));

        expected.put("url " + referrer.GetID(), Integer.valueOf(blog.GetId()));
        assertEquals(expected, categories(project, null));
        // "all" chosen after that read of the referrers (another cache mode) lists the four again
        assertEquals(four, listed(-2, four));
    }

    /**
     * The referrers the Possible referrers tab lists with the category of that id (-2 for all)
     * chosen in its category filter, as a user chooses it, once they are the expected ones or after
     * 30 s. A reload of the list shows all categories again, so the category is chosen again then.
     */
    private static Set<String> listed(final int categoryId, Set<String> expected) throws Exception
    {
        final Set<String> listed = new TreeSet<String>();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !expected.equals(listed); Thread.sleep(200))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    Component frame = UserInterface.GetFrame();
                    CategoryFilter filter = (CategoryFilter) ProjectViewsTest.find(frame, CategoryFilter.class, "CategoryFilter");
                    JTable table = (JTable) ProjectViewsTest.find(frame, JTable.class, "ReferrersView");
                    listed.clear();
                    if (filter == null || table == null)
                        return;
                    for (int i = 0; i < filter.getItemCount(); i++)
                        if (((ReferrerCategory) filter.getItemAt(i)).GetId() == categoryId && filter.getSelectedIndex() != i)
                            filter.setSelectedIndex(i);
                    for (int r = 0; r < table.getRowCount(); r++)
                        for (int c = 0; c < table.getColumnCount(); c++)
                            if (String.valueOf(table.getValueAt(r, c)).startsWith("http"))
                                listed.add(String.valueOf(table.getValueAt(r, c)));
                }
            });
        return listed;
    }

    /** The stored category of every referrer URL ("url ID") and domain ("domain ID"); the referrers into the list. */
    private static Map<String, Integer> categories(final Project project, final Vector referrers)
    {
        final Map<String, Integer> categories = new TreeMap<String, Integer>();
        project.executeReader(new ProjectDbReaderTask()
        {
            public void runQuery() throws SQLite.Exception
            {
                ReferrerResultSet urls = project.getStorage().refreshReferrers(true, false, true, this);
                ReferrerDomainsResultSet domains = project.getStorage().refreshReferrerDomains(true, false, true, this);
                for (Object id : urls.GetGatheredReferrerIDs())
                {
                    ReferrerURLInfo url = urls.GetValueByGatheredReferrerID((Integer) id);
                    categories.put("url " + id, url.GetCategoryID());
                    try
                    {
                        if (referrers != null)
                            referrers.add(new Referrer(domains.GetValueByDomainID(url.GetDomainID()), url));
                    }
                    catch (java.net.MalformedURLException e)
                    {
                        throw new AssertionError(e);
                    }
                }
                for (Object id : domains.GetDomainIDs())
                    categories.put("domain " + id, domains.GetValueByDomainID((Integer) id).GetCategoryID());
            }

            public String getReaderName()
            {
                return "test";
            }
        });
        return categories;
    }
}
