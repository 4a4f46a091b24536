package com.evdevel.linkmanager.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.actions.ActionPanel;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.MainWindowDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 20 behind the licence: a referrer action that assigns a referrer category (as the Referrer
 * actions wizard and the trigger templates apply it) stores it on the referrer's own URL row; the
 * domain rows keep theirs, also the one whose id is the URL's id.
 */
public class ReferrerCategoryActionTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-categories").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
    }

    @After
    public void tearDown() throws Exception
    {
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void aReferrerActionAssignsTheCategoryToTheReferrerUrl() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        MainWindowDriver.newProject("categories");
        Project project = Project.getCurrent();

        // four referrers on three domains, added as the add-referrers window's "save and add" adds them
        Integer added = Integer.valueOf(project.getDatabase().getOrCreateReferrerCategory("Manually added", null).GetId());
        Vector urls = new Vector();
        for (String url : new String[] { "http://a.example.org/", "http://a.example.org/links.html",
            "http://b.example.net/", "http://c.example.com/" })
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
        Vector selected = new Vector();
        selected.add(referrer);
        project.applyReferrerAction(selected, ActionPanel.kAssignToCategoryAction, blog, null);

        expected.put("url " + referrer.GetID(), Integer.valueOf(blog.GetId()));
        assertEquals(expected, categories(project, null));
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
