/*
 * Runs the prospect-gathering wizard pages against a JDK HttpServer on loopback that the
 * application reaches as its HTTP proxy. Requests to the search host's /search path are answered
 * from an in-memory map keyed by the decoded as_q parameter, and each searched keyword is recorded
 * in queries. The test builds the query, resource and table pages on the event thread, fills their
 * text areas, then polls until the wizard holds prospects and joins the SearchWorker threads. It
 * checks how many searches ran, the score each prospect URL received, and, after finishing, the
 * referrer domains read back from the project database.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.SearchWorker;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard.ProspectsGatherWizard;
import com.evdevel.project.DatabaseReader;
import com.evdevel.project.ExitGuard;
import com.evdevel.resultset.ResultSet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 13: the find-link-partners wizard's pages, driven as the wizard drives them, search the
 * engine (a local search server reached through the program's proxy setting) for each line of the
 * query and list the pages found as prospects; a page found for several keywords is listed once,
 * with the scores of its places added. Finishing the wizard adds the prospects as referrers.
 */
public class ProspectsGatherTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List queries = Collections.synchronizedList(new ArrayList());

    @Before
    public void setUp() throws Exception
    {
        // the search engine: the pages that hold a keyword, in the result page format of the
        // Google plug-in; any other address is an empty page
        final Map results = new HashMap();
        results.put("golf", new String[] { "http://golf.example.org/links.html", "http://sport.example.net/" });
        // The sport page is second for golf and first for tennis, so it is the one prospect whose
        // scores from two searches are added.
        results.put("tennis", new String[] { "http://sport.example.net/", "http://tennis.example.com/partners.html" });
        // Port 0 lets the system choose a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                StringBuffer page = new StringBuffer("<html><body>");
                // Through a proxy the request line carries the absolute URL, so host and path can
                // be matched; any other request gets the empty page.
                if ("www.google.com".equals(exchange.getRequestURI().getHost())
                    && "/search".equals(exchange.getRequestURI().getPath()))
                {
                    String words = param(exchange.getRequestURI().getRawQuery(), "as_q");
                    queries.add(words);
                    // A keyword missing from the map gives null, the loop is skipped and the page
                    // has no results.
                    String[] found = (String[]) results.get(words);
                    for (int i = 0; found != null && i < found.length; i++)
                        page.append("<p class=g><a href=\"").append(found[i]).append("\">").append(found[i]).append("</a></p>\n");
                }
                // The Content-Length must count the UTF-8 bytes, not the characters.
                byte[] bytes = page.append("</body></html>").toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the response body ends the exchange.
                out.close();
            }
        });
        server.start();

        dataFolder = Files.createTempDirectory("alm-prospects").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        // The real port of the server, since 0 was asked for.
        storage.putString("ProxyPort", String.valueOf(server.getAddress().getPort()));
        // resetProxy comes after all three proxy keys are stored, so the new settings are the ones
        // applied.
        storage.resetProxy();
    }

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test(timeout = 40000)
    public void eachKeywordIsSearchedAndItsPagesBecomeProspects() throws Exception
    {
        final Project project = Project.getOrCreate("Prospects test");
        project.openProject("Prospects test", false, true);

        // as ShowFindLinkPartners joins the pages
        final ProspectsWizard wizard = new ProspectsWizard(project, false);
        final ProspectsGatherWizard gatherPage = new ProspectsGatherWizard(wizard, false);
        final DefineResourcePages resourcePage = new DefineResourcePages(project, wizard);
        final ProspectsWizardTable tablePage = new ProspectsWizardTable(wizard, project);
        // Arrays let the anonymous Runnable hand results back to the test thread.
        final boolean[] ready = new boolean[2];
        // The pages' panels are built and edited on the event thread; invokeAndWait blocks until
        // that is done.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Container panel = gatherPage.GetPanel();
                JComboBox engines = (JComboBox) find(panel, JComboBox.class);
                // If no engine matches the name, the combo keeps its default selection.
                for (int i = 0; i < engines.getItemCount(); i++)
                    if (((ISearchEngine) engines.getItemAt(i)).GetName().equals("Google"))
                        engines.setSelectedIndex(i);
                ((JTextArea) find(panel, JTextArea.class)).setText("golf\ntennis");
                ready[0] = gatherPage.IsReadyToFinish();
                // the resource pages' "[keyword] resources" needs a keyword of interest
                Container resources = resourcePage.GetPanel();
                ((JTextArea) find((Container) resources.getComponent(2), JTextArea.class)).setText("golf");
                // With &&, Finish runs only when the page is ready.
                ready[1] = resourcePage.IsReadyToFinish() && resourcePage.Finish();
                // Building the table page's panel starts the searches.
                tablePage.GetPanel();
            }
        });
        assertTrue("query page accepted", ready[0]);
        assertTrue("resource page accepted", ready[1]);

        // the table page searches each keyword in turn; the table is built when all are done
        long end = System.currentTimeMillis() + 30000;
        // Polls every 200 ms for up to 30 seconds; the timeout of the test bounds the whole run.
        while (wizard.getProspectsWithCategory().isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        // the last search's thread fills the table
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof SearchWorker)
                t.join(5000);
        Map scores = new HashMap();
        for (Object o : wizard.getProspectsWithCategory())
        {
            GatheredProspectURL prospect = (GatheredProspectURL) o;
            // Keyed by URL, so a prospect listed twice would show as one entry and the size check
            // below would catch it.
            scores.put(prospect.GetURLInfo().getUrl(), Integer.valueOf(prospect.GetVisibilityScore()));
        }
        tablePage.stopWorker();
        assertEquals(2, queries.size());
        assertTrue(queries.contains("golf") && queries.contains("tennis"));
        // The map is the message, so a failure shows every URL with its score.
        assertEquals(scores.toString(), 3, scores.size());
        // a place scores the search depth less its index: the page second for golf and first for
        // tennis gets both scores
        int first = ((Integer) scores.get("http://golf.example.org/links.html")).intValue();
        assertEquals(first - 1, ((Integer) scores.get("http://tennis.example.com/partners.html")).intValue());
        assertEquals(first - 1 + first, ((Integer) scores.get("http://sport.example.net/")).intValue());

        // the wizard's finish adds the prospects to the project as referrers
        assertTrue(tablePage.Finish() && wizard.onFinish());
        final List domains = new ArrayList();
        project.executeReader(new DatabaseReader()
        {
            @Override
            public void read() throws SQLite.Exception
            {
                ResultSet rs = new ResultSet();
                query(SqlStatements.selectReferrerDomains(true, true), rs);
                for (Object row : rs.GetRows())
                    domains.add(((String[]) row)[0]);
            }

            @Override
            public String getReaderName()
            {
                return "ProspectsTestReader";
            }
        });
        // Sorted so the comparison does not depend on the order the query returns.
        Collections.sort(domains);
        assertEquals("[golf.example.org, sport.example.net, tennis.example.com]", domains.toString());
    }

    /**
     * Depth-first search in component order; returns the first descendant of the given type or
     * null, and never tests the parent itself.
     */
    private static Component find(Container parent, Class type)
    {
        for (Component c : parent.getComponents())
        {
            if (type.isInstance(c))
                return c;
            if (c instanceof Container)
            {
                Component found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Splits the raw query on & and URL-decodes the value of the first pair starting with name=,
     * so as_q=golf&num=10 gives golf; returns null when no pair matches, and the query must not be
     * null.
     */
    private static String param(String query, String name) throws java.io.IOException
    {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return null;
    }
}
