/*
 * Tests the Wayback import against an HttpServer on a free local port, set as the program's proxy
 * so that every archive request reaches the handler in setUp with its full URL. The handler
 * answers the page's snapshot listing with four links and each snapshot with a small page titled
 * by its date. Anything else gets a 404, and every URL asked is recorded. The test runs
 * WayBackInTimeMachineProgress for the page from 1 January 2008 and waits for the listener's
 * clearAnalysis. It then checks the files written per day and which URLs were fetched.
 */
package com.evdevel.keywordanalyzer.wayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.keywordanalyzer.AnalysisListener;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.JulianDay;
import com.evdevel.util.WebUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 14: the Wayback import of the keyword analyzer. The archive is reached through the program's
 * proxy setting; this machine's proxy answers for the archive host: the snapshot listing of a page
 * and each snapshot. The snapshots since the chosen day are stored where the analysis reads a
 * page's days (one file per day).
 */
public class WaybackImportTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private static final String kPage = "http://www.garden.test/index.html";
    private static final String kSnapshots = "http://web.archive.org/web/";

    private HttpServer archive;
    /**
     * URLs in the order the handler received them; read after the import to show which snapshots
     * were never fetched.
     */
    private final List requests = new ArrayList();
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        archive = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        archive.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                String asked = exchange.getRequestURI().toString();
                requests.add(asked);
                String body;
                // The listing holds snapshots of 2004-01-05, 2008-03-10 and 2009-06-01, and one of
                // 2009-06-02 whose link text is not a date.
                if (asked.equals(kSnapshots + "*/" + kPage))
                    body = "<html><body><p>Searched for " + kPage + "</p>"
                        + "<a href=\"" + kSnapshots + "20040105120000/" + kPage + "\">Jan 05, 2004</a> *<br>"
                        + "<a href=\"" + kSnapshots + "20080310120000/" + kPage + "\">Mar 10, 2008</a> *<br>"
                        + "<a href=\"" + kSnapshots + "20090601120000/" + kPage + "\">Jun 01, 2009</a> *<br>"
                        + "<a href=\"" + kSnapshots + "20090602120000/" + kPage + "\">not a date</a> *<br>"
                        + "</body></html>";
                else if (asked.startsWith(kSnapshots + "200"))
                    body = "<html><title>Garden " + asked.substring(kSnapshots.length(), kSnapshots.length() + 8)
                        + "</title></html>";
                else
                    body = null;
                // When nothing matched, the handler answers 404 with a short body, so an
                // unexpected request gets an error rather than a page.
                byte[] bytes = (body == null ? "Not found" : body).getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        archive.start();

        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, Files.createTempDirectory("wbdata").toFile().getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[0]);

        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        // The server's own port becomes the proxy port, so the program's connections for any host
        // go to the handler.
        storage.putString("ProxyPort", Integer.toString(archive.getAddress().getPort()));
        AbstractApplication.ResetProxySettings();
    }

    @After
    public void tearDown()
    {
        archive.stop(0);
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void snapshotsSinceTheChosenDayAreStoredPerDay() throws Exception
    {
        // The test takes the latch, released by clearAnalysis, as the end of the import; the flag
        // records which thread clearAnalysis ran on.
        final CountDownLatch ended = new CountDownLatch(1);
        final boolean[] onEventThread = new boolean[1];
        // Days are Julian day numbers; snapshots before 2008-01-01 are not to be imported.
        WayBackInTimeMachineProgress progress = new WayBackInTimeMachineProgress(new AnalysisListener()
        {
            public void clearAnalysis()
            {
                onEventThread[0] = SwingUtilities.isEventDispatchThread();
                ended.countDown();
            }
        }, new JulianDay(2008, 1, 1).GetJulianDay());
        // as KeywordAnalyzerReport.importSelectedFromWayBack hands on the selected site
        Website site = new Website("www.garden.test", 1, new ArrayList(), null, 0);
        site.GetURLs().add(new WebsiteURL("index.html", 7));
        progress.Analyze(new Website[] {site});
        // Waits at most 30 s; a false result from await fails the test instead of letting it hang.
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        assertTrue("the end is told on the event thread", onEventThread[0]);

        // Each stored day of the page is a file named by its Julian day number, inside a folder
        // under the projects folder named by the hash of the page URL.
        File days = new File(AbstractProject.getProjectsFolder(), WebUtils.GetTrimmedURLHash(kPage));
        File march = new File(days, Integer.toString(new JulianDay(2008, 3, 10).GetJulianDay()));
        File june = new File(days, Integer.toString(new JulianDay(2009, 6, 1).GetJulianDay()));
        assertEquals("<html><title>Garden 20080310</title></html>", new String(Files.readAllBytes(march.toPath()), "UTF-8"));
        assertEquals("<html><title>Garden 20090601</title></html>", new String(Files.readAllBytes(june.toPath()), "UTF-8"));
        // the snapshot before the day and the one without a date are not fetched
        assertEquals(2, days.list().length);
        // The request log shows that neither the 2004 snapshot nor the undated 2009-06-02 one was
        // asked for, not just that no file was written for them.
        assertFalse(requests.toString().contains("20040105"));
        assertFalse(requests.toString().contains("20090602"));
    }
}
