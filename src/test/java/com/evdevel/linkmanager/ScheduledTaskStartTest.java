package com.evdevel.linkmanager;

import com.evdevel.project.ExitGuard;
import org.junit.Rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evdevel.ApplicationStorage;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.scheduler.ReportSchedulerV1;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 9: a scheduled task kept in the application database is found again by the name that the
 * scheduler passes to the program it starts ("execute name").
 */
public class ScheduledTaskStartTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-sched").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[0]);
    }

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void aStoredTaskIsFoundByItsEncodedName() throws Exception
    {
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        assertNotNull(storage);
        ReportSchedulerV1 task = new ReportSchedulerV1(-1, 7, "Nightly update 100%", SchedulerTemplate.kindZero, storage);
        Vector reports = new Vector();
        reports.add(Integer.valueOf(3));
        Hashtable properties = new Hashtable();
        properties.put(Integer.valueOf(7), reports);
        task.setProperties(properties);
        task.addTo(storage);

        // as ReportSchedulerV1.launch passes it: URL-encoded, '%' escaped
        String name = Application.decodeTaskName("Nightly+update+100\\%25");
        assertEquals("Nightly update 100%", name);
        assertEquals(task.getId(), storage.getSchedulerId(name));
        assertEquals(7, storage.getProjectId(name));
        assertEquals(SchedulerTemplate.kindZero, storage.getSchedulerGroup(name));
        assertEquals(reports, storage.getProperties(task.getId()).get(Integer.valueOf(7)));

        ArrayList loaded = new ArrayList();
        Application.LoadProjectSchedulers(loaded, 7, true, storage);
        assertEquals(1, loaded.size());
        assertEquals(name, ((SchedulerTemplate) loaded.get(0)).getName());
        assertEquals(SchedulerTemplate.updateAction, ((SchedulerTemplate) loaded.get(0)).getActionName());
    }
}
