/*
 * Before each test, pages from a temporary folder are served by a LocalWeb on a free port, which
 * is set as the program's HTTP proxy; the program itself runs on a temporary data folder. One test
 * downloads a page the way the keyword analysis does, then analyzes the stored copy and checks
 * word and phrase counts per section. Other tests check that a page cut off while being read is
 * not stored, that cancelling during a pending request keeps the event thread free, that the
 * crawler reads a title placed past 40 KiB, and what statuses compareLists gives. tearDown stops
 * the server and restores the data folder preference.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.project.ExitGuard;
import org.junit.Rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.AnalysisEntry;
import com.evdevel.util.keywordanalyzer.ImportMonitor;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;
import com.evdevel.util.keywordanalyzer.WebsiteCrawler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 14: a target site's page is downloaded as the keyword analysis does it (through the
 * program's proxy setting, from the local web stand-in), and the stored analysis is read as the
 * project reads it: its phrases are counted per section.
 */
public class SiteAnalysisTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    /**
     * The body has 11 words: "Garden tools" in the h1, plus nine words in the paragraph. "garden"
     * appears four times, and "garden tools" three times: in the h1, at the start of the
     * paragraph, and in the link.
     */
    private static final String kPage = "<html><head><title>Garden tools</title>"
        + "<meta name=\"description\" content=\"Garden tools for you\"></head><body>"
        + "<h1>Garden tools</h1><p>Garden tools for every garden. Buy <a href=\"/b.html\">garden tools</a> today.</p>"
        + "</body></html>";

    private LocalWeb web;
    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        File pages = Files.createTempDirectory("kwpages").toFile();
        new File(pages, "www.garden.test").mkdirs();
        Files.write(new File(pages, "www.garden.test/index.html").toPath(), kPage.getBytes("UTF-8"));
        // 40 KiB of filler in the meta description pushes the title past the first 40 KiB of the
        // page.
        char[] filler = new char[40 * 1024];
        Arrays.fill(filler, 'x');
        Files.write(new File(pages, "www.garden.test/big.html").toPath(), ("<html><head><meta name=\"description\" content=\""
            + new String(filler) + "\"><title>Garden sheds</title></head></html>").getBytes("UTF-8"));
        web = new LocalWeb(pages);
        // Port 0 lets the server choose a free port; the port it returns becomes the proxy port
        // below.
        int port = web.start(0);

        dataFolder = Files.createTempDirectory("kwdata").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[0]);

        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        storage.putString("ProxyPort", Integer.toString(port));
        AbstractApplication.ResetProxySettings();
    }

    @After
    public void tearDown()
    {
        web.stop();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void downloadedPageIsAnalysedWithItsKeywordsCounted() throws Exception
    {
        // as KeywordAnalyzerProgress analyses a URL of a website
        Website site = new Website("www.garden.test", 1, new ArrayList(), null, 0);
        WebsiteURL page = new WebsiteURL("index.html", 7);
        site.GetURLs().add(page);
        String url = site.GetDomain() + "/" + page.GetURL();
        PageDownloader pd = new PageDownloader(page.GetId(), url, true);
        pd.download(null);

        // as AbstractProject.loadUrlAnalysis reads the analysis of that day
        File stored = new File(new File(AbstractProject.getProjectsFolder(), WebUtils.GetTrimmedURLHash(url)),
            Integer.toString(pd.getJulianDay()));
        assertTrue(stored.exists());
        KeywordAnalyzerPatterns pa = new KeywordAnalyzerPatterns(stored, url, page.GetId(), 2,
            AbstractApplication.GetAnalyzerSettings(), AbstractApplication.getMessages());
        pa.analyze();

        assertEquals("Garden tools", pa.getTitle());
        // The expected phrases are lower case while the page text is capitalized, so the analysis
        // compares them lower-cased.
        assertEquals(11, pa.getWords());
        assertEquals(4, entry(pa.getBodyEntries(), "garden").getOccurrences());
        AnalysisEntry phrase = entry(pa.getBodyEntries(), "garden tools");
        assertEquals(3, phrase.getOccurrences());
        // Density is occurrences times phrase words over all words: 3 × 2 / 11.
        assertEquals(6 / 11.0, phrase.getDensity(), 1e-9);
        assertEquals(100, phrase.getProminence());
        assertEquals(1, entry(pa.getTitleEntries(), "garden tools").getOccurrences());
        assertEquals(1, entry(pa.getLinkEntries(), "garden tools").getOccurrences());
        assertEquals(1, entry(pa.getMetaEntries(), "for you").getOccurrences());
    }

    /**
     * The connection drops while the page is read: no part of the page is kept as that day's
     * analysis.
     */
    @Test(timeout = 60000)
    public void pageCutOffWhileReadIsNotKept() throws Exception
    {
        // a site whose connection closes after the first part of its page
        final ServerSocket site = new ServerSocket(0);
        Thread answer = new Thread()
        {
            public void run()
            {
                try
                {
                    // Every connection is answered the same way until the socket is closed at the
                    // end of the test.
                    while (true)
                    {
                        Socket s = site.accept();
                        InputStream in = s.getInputStream();
                        // Counts consecutive CR and LF characters, and any other character resets
                        // the count; four in a row mark the end of the request headers.
                        for (int c, n = 0; n < 4 && (c = in.read()) != -1;)
                            n = (c == '\r' || c == '\n') ? n + 1 : 0;
                        OutputStream out = s.getOutputStream();
                        // The response announces a chunk of 0x1a = 26 bytes but never sends the
                        // zero-length last chunk, so the body ends before the page is complete.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "1a\r\n<html><head><title>Garden\r\n").getBytes("US-ASCII"));
                        out.flush();
                        s.close();
                    }
                }
                catch (Exception e)
                {
                    // closed at the end of the test
                }
            }
        };
        answer.setDaemon(true);
        answer.start();
        try
        {
            ApplicationStorage storage = Application.GetApplicationStorage(true);
            // The proxy port now points at this socket, and the proxy is still enabled from setUp,
            // so the download reaches the cut-off response.
            storage.putString("ProxyPort", Integer.toString(site.getLocalPort()));
            AbstractApplication.ResetProxySettings();

            String url = "www.garden.test/index.html";
            PageDownloader pd = new PageDownloader(7, url, false);
            pd.download(null);

            File stored = new File(new File(AbstractProject.getProjectsFolder(), WebUtils.GetTrimmedURLHash(url)),
                Integer.toString(pd.getJulianDay()));
            // A page cut off like this leaves no file for that day.
            assertFalse(stored.exists());
        }
        finally
        {
            // Closing the socket makes accept throw, which ends the answering thread.
            site.close();
        }
    }

    /**
     * The analysis's cancel button is pressed while a page is awaited: the interface goes on
     * answering, and the analysis ends on the event thread once the wait for the page is over.
     */
    @Test(timeout = 60000)
    public void cancelWhileAPageIsAwaitedKeepsTheInterfaceAnswering() throws Exception
    {
        // a site that takes the request and does not answer it
        ServerSocket site = new ServerSocket(0);
        Socket request = null;
        try
        {
            Application.GetApplicationStorage(true).putString("ProxyPort", Integer.toString(site.getLocalPort()));
            AbstractApplication.ResetProxySettings();
            // A synchronized list, because the listener may run on another thread than the one
            // that reads it here.
            final List ended = new Vector();
            KeywordAnalyzerProgress progress = new KeywordAnalyzerProgress(AbstractApplication.GetCurrentProject(),
                new AnalysisListener()
                {
                    public void clearAnalysis()
                    {
                        // Records whether the analysis ended on the event thread.
                        ended.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
                    }
                });
            Website garden = new Website("www.garden.test", 1, new ArrayList(), null, 0);
            garden.GetURLs().add(new WebsiteURL("index.html", 7));
            progress.Analyze(new Website[] {garden});
            // Blocks until the analysis's request arrives, so the cancel below happens while the
            // page is still awaited.
            request = site.accept();

            MainWindowDriver.click(MainWindowDriver.button(progress, AbstractUserInterface.CANCEL_TEXT));
            // A task posted to the event thread runs within five seconds only if that thread is
            // not blocked by the pending download.
            final CountDownLatch answered = new CountDownLatch(1);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    answered.countDown();
                }
            });
            assertTrue("the interface answers while the page is awaited", answered.await(5, TimeUnit.SECONDS));

            // the site goes away
            request.close();
            site.close();
            for (long end = System.currentTimeMillis() + 10000; ended.isEmpty() && System.currentTimeMillis() < end;)
                Thread.sleep(100);
            // Exactly one call, made on the event thread.
            assertEquals("[true]", ended.toString());
        }
        finally
        {
            if (request != null)
                request.close();
            site.close();
        }
    }

    /**
     * The site crawler reads a page larger than its first buffer to its end.
     */
    @Test(timeout = 60000)
    public void crawlerReadsAPageLargerThanItsBuffer()
    {
        WebsiteCrawler crawler = new WebsiteCrawler(new ImportMonitor()
        {
            // Never aborts and names UTF-8 as the default encoding, so the crawl runs to the end
            // of the page.
            public boolean isAborted() { return false; }
            public void showCurrentPage(String message) { }
            public void showParsingInfo(String message) { }
            public String getDefaultEncoding() { return "UTF-8"; }
        }, null, Logger.getAnonymousLogger(), false, 0, AbstractApplication.GetDefaultProxySettings(), 100);
        crawler.crawl("www.garden.test/big.html", 0, WebsiteCrawler.SCAN_TITLE);
        // The keywords are shown in the failure message.
        assertTrue(crawler.getKeywords().toString(), crawler.getKeywords().contains("Garden sheds"));
    }

    @Test
    public void comparedAnalysesMarkChangedAddedAndRemovedPhrases()
    {
        List first = new ArrayList();
        first.add(new AnalysisEntry("garden", 1, 4, 0.4, 100, false));
        first.add(new AnalysisEntry("tools", 1, 2, 0.2, 90, false));
        first.add(new AnalysisEntry("old", 1, 1, 0.1, 10, false));
        List second = new ArrayList();
        second.add(new AnalysisEntry("Garden", 1, 4, 0.4, 100, false));
        second.add(new AnalysisEntry("tools", 1, 3, 0.3, 90, false));
        second.add(new AnalysisEntry("new", 1, 1, 0.1, 10, false));

        // "garden" and "Garden" pair up case-insensitively and are unchanged (status 0). "tools"
        // changes from 2 to 3 occurrences (status 1). "old" exists only in the first list (status
        // 3) and "new" only in the second (status 2). Both lists changed, so both flags are true.
        boolean[] changed = KeywordAnalyzerPatterns.compareLists(first, second, true, true, false, false);

        assertTrue(changed[0] && changed[1]);
        assertEquals(0, ((AnalysisEntry) first.get(0)).getStatus());
        assertEquals(1, ((AnalysisEntry) first.get(1)).getStatus());
        assertEquals(3, ((AnalysisEntry) first.get(2)).getStatus());
        assertEquals(0, ((AnalysisEntry) second.get(0)).getStatus());
        assertEquals(1, ((AnalysisEntry) second.get(1)).getStatus());
        assertEquals(2, ((AnalysisEntry) second.get(2)).getStatus());

        // only the prominence is compared now: nothing of the phrases found on both sides changed
        changed = KeywordAnalyzerPatterns.compareLists(first.subList(0, 2), second.subList(0, 2), true, false,
            false, true);
        assertFalse(changed[0] || changed[1]);
    }

    /**
     * Returns the first entry, not marked as original text, whose phrase equals the given one
     * exactly. If none matches, the test fails with the whole list in the message.
     */
    private static AnalysisEntry entry(List entries, String phrase)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            AnalysisEntry e = (AnalysisEntry) entries.get(i);
            if (!e.isOriginalText() && e.getPhrase().equals(phrase))
                return e;
        }
        throw new AssertionError("no phrase " + phrase + " in " + entries);
    }
}
