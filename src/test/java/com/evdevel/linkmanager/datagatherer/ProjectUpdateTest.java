package com.evdevel.linkmanager.datagatherer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.TargetSearchEngineKey;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.util.UrlFileImporter;
import com.evdevel.project.DatabaseReader;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ResultSet;
import com.evdevel.scheduler.ReportSchedulerV1;
import com.evdevel.userlogger.LogEvent;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.Message;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 5: a project's update, started as a scheduled update starts it, asks the Google engine
 * (the local web stand-in, reached through the program's proxy settings) for the pages that link
 * to the target, and stores them as the project's backlinks; its second step fetches the stored
 * pages again and verifies their links to the target, also for pages read from a file. The user
 * log holds the update's start and result.
 */
public class ProjectUpdateTest
{
    private File dataFolder;
    private File pages;
    private String savedFolder;
    private Preferences prefs;
    private LocalWeb web;

    @Before
    public void setUp() throws Exception
    {
        pages = Files.createTempDirectory("alm-web").toFile();
        write("www.example.com/index.html", "<html><body><a href=\"/about.html\">About</a></body></html>");
        write("partner.example.org/links.html",
                "<html><body><a href=\"http://www.example.com/\">Example</a></body></html>");
        write("other.example.net/index.html", "<html><body><a href=\"http://elsewhere.example.net/\">x</a></body></html>");
        web = new LocalWeb(pages);
        int port = web.start(0);

        dataFolder = Files.createTempDirectory("alm-update").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[] { Application.noUIArg });

        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        storage.putString("ProxyPort", String.valueOf(port));
        storage.resetProxy();
        // no pauses of 15 to 25 s between the result pages of the local search
        storage.putBoolean(DataGatherer.NICE_TO_SES_KEY, false);
    }

    @After
    public void tearDown() throws Exception
    {
        // a scheduled task runs in a program of its own (ReportSchedulerV1.launch): the next test's update is not its
        java.lang.reflect.Field task = com.evdevel.AbstractApplication.class.getDeclaredField("updateSchedulerTemplate");
        task.setAccessible(true);
        task.set(null, null);
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
        web.stop();
    }

    @Test(timeout = 60000)
    public void updateStoresThePageThatLinksToTheTarget() throws Exception
    {
        // as Application.RunScheduledTask opens the project and starts its update
        Project project = startedUpdate();

        // the page that links to the target is stored as a gathered backlink: its domain and path
        String found = null;
        List urls = new ArrayList();
        long end = System.currentTimeMillis() + 50000;
        while (found == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(500);
            urls = gatheredUrls(project);
            for (Object url : urls)
                if (((String) url).startsWith("partner.example.org ") && ((String) url).endsWith("links.html"))
                    found = (String) url;
        }
        assertNotNull("found: " + urls, found);
        for (Object url : urls)
            assertFalse(((String) url).startsWith("other.example.net "));

        // the user log holds the update's start and, once it has ended, its result (as the
        // events viewer reads them)
        List logged = new ArrayList();
        String start = Message.Arg(Application.getResources(), "event.update.project.start", "Update test");
        String stop = Message.Arg(Application.getResources(), "event.update.project.stop", "Update test");
        while (!logged.contains(stop))
        {
            Thread.sleep(300);
            logged.clear();
            for (Object event : UserLogger.getInstance().readLogEntries("Update test"))
                logged.add(((LogEvent) event).description);
        }
        assertEquals("[" + stop + ", " + start + "]", logged.toString());
    }

    /**
     * Job 5 with two engines, one of which fails (the local web answers MSN's search with 404):
     * the failed searches end, the other searches run and the update finishes with Google's rows
     * for both targets.
     */
    @Test(timeout = 60000)
    public void updateFinishesWhenOneEngineFails() throws Exception
    {
        write("partner.example.org/more.html", "<html><body><a href=\"http://www.example.org/\">More</a></body></html>");
        Project project = openedProject();
        project.getPathIndex(new TargetDomain("www.example.org", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.org")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath(""));
        Vector engines = new Vector();
        engines.add(String.valueOf("MSN".hashCode()));
        engines.add(String.valueOf("Google".hashCode()));
        project.saveFilters(engines, false);
        project.openProject("Update test", false, true);
        project.startUpdate(new ViewFlags(true, false, false, false, false, true), new SearchOptions(), false);

        waitFor(project, "partner.example.org ", 0, "partner.example.org links.html");
        waitFor(project, "partner.example.org ", 0, "partner.example.org more.html");
        // the search step finished: its date is marked done (flag 2)
        assertEquals("[2]", rows(project, "select Status & 2 from UpdateHistory where Status & 2 = 2", 1));
    }

    /**
     * Job 5, step 2: the gathered referrer pages are fetched again through the proxy. The page that
     * still links to the target is updated with its backlink (and its title and description), the
     * page that dropped the link keeps no backlink, the page that is gone is marked not found.
     */
    @Test(timeout = 60000)
    public void verifyingKeepsTheBacklinkOnlyWhereThePageStillLinks() throws Exception
    {
        write("moved.example.net/old.html", "<html><body><a href=\"http://www.example.com/\">Example</a></body></html>");
        write("gone.example.net/old.html", "<html><body><a href=\"http://www.example.com/\">Example</a></body></html>");
        Project project = startedUpdate();
        waitFor(project, "partner.example.org ", 0, "partner.example.org links.html");
        waitFor(project, "moved.example.net ", 0, "moved.example.net old.html");
        waitFor(project, "gone.example.net ", 0, "gone.example.net old.html");
        Thread.sleep(1000);
        write("partner.example.org/links.html", "<html><head><title>Partner links</title><meta name=\"description\" content=\"Our partners\"></head>"
                + "<body><a href=\"http://www.example.com/\">Example</a></body></html>");
        write("moved.example.net/old.html", "<html><body><a href=\"http://www.example.org/\">Elsewhere</a></body></html>");
        new File(pages, "gone.example.net/old.html").delete();

        // the verification that follows the search (Project.onPausedChanged starts it the same way)
        project.startUpdate(null, new ViewFlags(true, true, false, false, false, true), new SearchOptions(), false, false);
        // partner: one link to the target, its title and description stored, status updated
        String[] partner = waitFor(project, "partner.example.org ", 18, "1");
        assertEquals("Partner links", partner[10]);
        assertEquals("Our partners", partner[14]);
        assertEquals(4, Integer.parseInt(partner[13]) & (4 | 8));
        // moved: its one outbound link counted, no link to the target
        String[] moved = waitFor(project, "moved.example.net ", 9, "1");
        assertEquals(4, Integer.parseInt(moved[13]) & (4 | 8));
        assertEquals(null, moved[18]);
        // gone: not found
        String[] gone = waitFor(project, "gone.example.net ", 13, String.valueOf(4 | 8));
        assertEquals(null, gone[18]);
    }

    /**
     * Job 5, update from a file: the update wizard's "from file" step stores the file's URLs as
     * referrers and its "check links" step verifies them.
     */
    @Test(timeout = 60000)
    public void updateFromAFileVerifiesTheFilesPages() throws Exception
    {
        Project project = openedProject();
        File list = new File(dataFolder, "urls.txt");
        write("partner.example.org/links.html", "<html><head><title>Partner links</title><meta name=\"description\" content=\"Our partners\"></head>"
                + "<body><a href=\"http://www.example.com/\">Example</a></body></html>");
        Files.write(list.toPath(), java.util.Arrays.asList("http://partner.example.org/links.html"));

        // as UpdateStepPanel finishes with "update from file" and "check links" selected
        Vector files = new Vector();
        files.add(list.getPath());
        project.collectLinks(new Vector(UrlFileImporter.loadUrlsFromFiles(files)), true);
        Project.applyUpdateSettings(project, false, true, false, false, false, false, new Vector());

        String[] partner = waitFor(project, "partner.example.org ", 18, "1");
        assertEquals("Partner links", partner[10]);
    }

    /**
     * Job 5, step 2 on a page whose link text holds a stray object end tag before an object: the
     * page is read and its backlink stored.
     */
    @Test(timeout = 60000)
    public void verifyingReadsALinkWithAStrayObjectEndTag() throws Exception
    {
        Project project = openedProject();
        File list = new File(dataFolder, "urls.txt");
        write("partner.example.org/links.html", "<html><body><a href=\"http://www.example.com/\">Example</object>"
                + " <object data=\"logo.swf\"></object></a></body></html>");
        Files.write(list.toPath(), java.util.Arrays.asList("http://partner.example.org/links.html"));

        Vector files = new Vector();
        files.add(list.getPath());
        project.collectLinks(new Vector(UrlFileImporter.loadUrlsFromFiles(files)), true);
        Project.applyUpdateSettings(project, false, true, false, false, false, false, new Vector());

        waitFor(project, "partner.example.org ", 18, "1");
    }

    /**
     * Job 5, reciprocal check: the project's link page is read for the partners it links to, and
     * their pages are then checked for the link back.
     */
    @Test(timeout = 60000)
    public void reciprocalCheckStoresTheLinkPagesPartnerAndItsLinkBack() throws Exception
    {
        Project project = openedProject();
        write("www.example.com/links.html", "<html><body><a href=\"http://partner.example.org/links.html\">Partner</a></body></html>");
        project.getPathIndex(target(), new TargetURLPath("links.html", true, false));

        // as UpdateStepPanel finishes with "check links" and "check link pages" selected
        Project.applyUpdateSettings(project, false, true, false, true, false, false, new Vector());

        waitFor(project, "partner.example.org ", 18, "1");
        // the link page's outbound link to the partner page, as the step 3 updater stored it
        assertEquals("[partner.example.org links.html]", rows(project, "select d.domain, gru.URL from TargetURLOutboundLinks o,"
                + " gatheredreferrerurl gru, gatheredreferrerdomain d where o.URLID = gru.id and gru.domainid = d.ID", 1));
        // the partner's domain, linked from the link page and linking back, is reciprocal (3)
        assertEquals("[partner.example.org 3]", rows(project, "select d.domain, r.ReciprocalStatus from ReciprocalLink r,"
                + " gatheredreferrerdomain d where r.ReferrerDomainID = d.ID", 1));
    }

    /**
     * Job 9: a scheduled update (as Application.RunScheduledTask runs the task the scheduler
     * starts) runs the steps its task stores: the referrer page it finds is checked only when the
     * task has "check links" ticked.
     */
    @Test(timeout = 90000)
    public void aScheduledUpdateChecksTheLinksOnlyWhenItsTaskSaysSo() throws Exception
    {
        Project project = openedProject();
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        for (boolean checkLinks : new boolean[] { false, true })
        {
            ReportSchedulerV1 task = new ReportSchedulerV1(-1, project.getProjectId(), "Update " + checkLinks, SchedulerTemplate.kindZero, storage);
            task.setUpdateStep2(checkLinks);
            task.addTo(storage);
            assertTrue(Application.RunScheduledTask(storage, task.getName()));
            if (checkLinks)
                waitFor(project, "partner.example.org ", 18, "1");
            else
            {
                // the update has ended with its search (as the events viewer reads it): the page found is not checked
                String done = Message.Arg(Application.getResources(), "scheduler.update.done", "Update test", task.getName());
                for (List logged = new ArrayList(); !logged.contains(done); Thread.sleep(300))
                    for (Object event : UserLogger.getInstance().readLogEntries("Update test"))
                        logged.add(((LogEvent) event).description);
                assertEquals(null, waitFor(project, "partner.example.org ", 0, "partner.example.org links.html")[18]);
            }
        }
    }

    /**
     * Job 5, the searches of an update: the engine/target pairs switched off (by target id, or by
     * the negative domain id for a domain) are left out, and every domain (scope) pair has a
     * negative key, which the gatherer reads as a domain search.
     */
    @Test
    public void updateSearchesLeaveOutThePairsSwitchedOffAndKeyDomainsNegative() throws Exception
    {
        java.util.Set engines = new java.util.HashSet(java.util.Arrays.asList("Google"));
        java.util.Set targets = new java.util.HashSet(java.util.Arrays.asList(Integer.valueOf(11), Integer.valueOf(12)));
        java.util.Set domains = new java.util.HashSet(java.util.Arrays.asList(Integer.valueOf(5)));
        java.util.HashSet off = new java.util.HashSet();
        off.add(new TargetSearchEngineKey("Google".hashCode(), -5));
        assertEquals("[0, 1]", new java.util.TreeSet(new EngineTargetPairs(engines, targets, false, domains, off).getIndices()).toString());

        off.clear();
        off.add(new TargetSearchEngineKey("Google".hashCode(), 11));
        off.add(new TargetSearchEngineKey("Google".hashCode(), 12));
        EngineTargetPairs pairs = new EngineTargetPairs(engines, targets, false, domains, off);
        assertEquals("[-1]", new ArrayList(pairs.getIndices()).toString());
        assertEquals(Integer.valueOf(5), pairs.getScope(pairs.getTargetIndex(-1)));
    }

    /** Waits for the query on the project's database to give this many rows; the rows, cells joined by spaces. */
    public static String rows(Project project, final String sql, int count) throws Exception
    {
        final List rows = new ArrayList();
        for (long end = System.currentTimeMillis() + 10000; rows.size() != count && System.currentTimeMillis() < end; Thread.sleep(300))
            project.executeReader(new DatabaseReader()
            {
                @Override
                public void read() throws SQLite.Exception
                {
                    ResultSet rs = new ResultSet();
                    query(sql, rs);
                    rows.clear();
                    for (Object row : rs.GetRows())
                        rows.add(String.join(" ", (String[]) row));
                }

                @Override
                public String getReaderName()
                {
                    return "UpdateTestReader";
                }
            });
        return rows.toString();
    }

    /** The project with its target and the Google engine. */
    private Project openedProject() throws Exception
    {
        Project project = Project.getOrCreate("Update test");
        project.openProject("Update test", false, true);
        DataGatherer.getInstance(project).reloadSettings();
        project.getPathIndex(target(), new TargetURLPath(""));
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        project.saveFilters(engines, false);
        project.openProject("Update test", false, true);
        return project;
    }

    private static TargetDomain target()
    {
        return new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0, null);
    }

    /** The project, its step 1 update started (as Application.RunScheduledTask starts it). */
    private Project startedUpdate() throws Exception
    {
        Project project = openedProject();
        project.startUpdate(new ViewFlags(true, false, false, false, false, true), new SearchOptions(), false);
        return project;
    }

    /** Waits for the stored page of the domain whose column holds the value; its row. */
    private String[] waitFor(Project project, String domain, int column, String value) throws Exception
    {
        List rows = new ArrayList();
        for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(300))
        {
            rows = gatheredRows(project);
            for (Object row : rows)
                if (((String[]) row)[0].startsWith(domain) && value.equals(((String[]) row)[column]))
                    return (String[]) row;
        }
        fail(domain + column + "=" + value + ": " + java.util.Arrays.deepToString(rows.toArray()));
        return null;
    }

    private List gatheredUrls(Project project)
    {
        List urls = new ArrayList();
        for (Object row : gatheredRows(project))
            urls.add(((String[]) row)[0]);
        return urls;
    }

    /** The gathered pages as stored, their first column replaced by "domain path", their links added last. */
    private List gatheredRows(Project project)
    {
        final List urls = new ArrayList();
        project.executeReader(new DatabaseReader()
        {
            @Override
            public void read() throws SQLite.Exception
            {
                // the gathered pages (domain id, path) and their domains
                ResultSet domains = new ResultSet();
                query(SqlStatements.selectGatheredReferrerDomains(true, true), domains);
                java.util.Map names = new java.util.HashMap();
                for (Object row : domains.GetRows())
                    names.put(((String[]) row)[1], ((String[]) row)[0]);
                ResultSet pages = new ResultSet();
                query(SqlStatements.selectGatheredReferrerURLs(true, true), pages);
                for (Object row : pages.GetRows())
                {
                    String[] copy = java.util.Arrays.copyOf((String[]) row, ((String[]) row).length + 1);
                    copy[0] = names.get(copy[2]) + " " + copy[3];
                    // and the links to the targets that step 2 found on it
                    ResultSet links = new ResultSet();
                    queryPrimary("select sum(LinksCount) from TargetToReferrer where ReferrerID = %q", links,
                            new String[] { copy[1] });
                    copy[copy.length - 1] = links.GetRowCount() == 0 ? null : ((String[]) links.GetRows().get(0))[0];
                    urls.add(copy);
                }
            }

            @Override
            public String getReaderName()
            {
                return "UpdateTestReader";
            }
        });
        return urls;
    }

    private void write(String path, String text) throws Exception
    {
        File file = new File(pages, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
