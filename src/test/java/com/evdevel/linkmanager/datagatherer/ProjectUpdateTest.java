package com.evdevel.linkmanager.datagatherer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.project.DatabaseReader;
import com.evdevel.resultset.ResultSet;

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
 * to the target, and stores them as the project's backlinks.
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
    public void tearDown()
    {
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
        Project project = Project.getOrCreate("Update test");
        project.openProject("Update test", false, true);
        DataGatherer.getInstance(project).reloadSettings();
        Integer target = project.getPathIndex(new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0, null),
                new TargetURLPath(""));
        assertTrue("target stored: " + target, target != null && target.intValue() > 0);
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        project.saveFilters(engines, false);

        // as Application.RunScheduledTask opens the project and starts its update
        project.openProject("Update test", false, true);
        project.startUpdate(new ViewFlags(true, false, false, false, false, true), new SearchOptions(), false);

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
    }

    private List gatheredUrls(Project project)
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
                    urls.add(names.get(((String[]) row)[2]) + " " + ((String[]) row)[3]);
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
