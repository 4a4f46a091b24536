package com.evdevel.linkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.ExitGuard;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.scheduler.ReportSchedulerV1;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.userlogger.LogEvent;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.Message;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 9: a scheduled update (Application.RunScheduledTask, as in the program the scheduler starts)
 * searches the Google engine (the local web stand-in, reached through the program's proxy
 * settings), checks the links, and then makes the reports its task's reports page chose
 * (SelectReports): none for "no reports", the chosen template for "the selected reports", not the
 * project's reports that follow an update. A class of its own (a test program of its own): a
 * report that never ends would hold the project's storage for the tests after it.
 */
public class ScheduledUpdateReportsTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private MainWindowDriver driver;
    private LocalWeb web;

    @Before
    public void setUp() throws Exception
    {
        File pages = Files.createTempDirectory("alm-web").toFile();
        new File(pages, "partner.example.org").mkdirs();
        Files.write(new File(pages, "partner.example.org/links.html").toPath(),
                "<a href=\"http://www.example.com/\">Example</a>".getBytes(StandardCharsets.UTF_8));
        web = new LocalWeb(pages);
        int port = web.start(0);

        driver = new MainWindowDriver();

        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putBoolean("UseProxy", true);
        storage.putString("ProxyServer", "127.0.0.1");
        storage.putString("ProxyPort", String.valueOf(port));
        storage.resetProxy();
        storage.putBoolean(DataGatherer.NICE_TO_SES_KEY, false);
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
        web.stop();
    }

    /**
     * The chosen report is written whole while the update's end clears its list of updated pages
     * (ProjectStorage.resetUpdatedUrlCache, which holds the storage while it waits for the database),
     * and shows that update: the referrer it found, not the day the project was opened on. Last, the
     * task of a list of another project and this one (the wizard's multiple projects: index -1, the
     * list's ID under the project key) updates each project of the list in turn, each followed by
     * the report the task chose for it.
     */
    @Test(timeout = 180000)
    public void aScheduledUpdateMakesTheReportsItsTaskChose() throws Exception
    {
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        Project project = Project.getOrCreate("sched.reports");
        ReportTemplate chosen = null, own = null;
        Hashtable properties = new Hashtable();
        ArrayList elements = new ArrayList();
        for (String name : new String[] { "sched.list", "sched.reports" })
        {
            project.openProjectFull(name, false, false, false, false, false, true);
            project.getPathIndex(new TargetDomain("www.example.com", Color.black, Integer.valueOf(-1),
                    Byte.valueOf(TargetDomain.GetDefaultAutomaticAdditionFor("www.example.com")), Integer.valueOf(-1), false, 0, null),
                    new TargetURLPath(""));
            Vector engines = new Vector();
            engines.add(String.valueOf("Google".hashCode()));
            project.saveFilters(engines, false);
            project.openProjectFull(name, false, false, false, false, false, true);
            for (Object t : project.getSortedTemplates())
                if ("Backlinks".equals(((ReportTemplate) t).getName()))
                    properties.put(Integer.valueOf(project.getProjectId()), new Vector(Collections.singleton(Integer.valueOf((chosen = (ReportTemplate) t).getId()))));
                else if ("Link texts".equals(((ReportTemplate) t).getName()))
                    storage.setSelectedReportId(project.getProjectId(), (own = (ReportTemplate) t).getId(), true);
            elements.add(new ProjectListElement(storage.getProjectsResultSet((CachedDatabaseBase) null).GetProjectInfo(project.getProjectId())));
        }
        File report = new File(chosen.getTemplateFile());
        ProjectList list = new ProjectList("both", -1, elements);
        storage.SaveProjectList(list);
        // no reports, the selected reports, the selected reports of the list's task
        for (int mode = 0; mode < 3; mode++)
        {
            ReportSchedulerV1 task = new ReportSchedulerV1(-1, mode < 2 ? project.getProjectId() : -1, "Reports " + mode, SchedulerTemplate.kindZero, storage);
            if (mode == 2)
                task.setProjectId(list.GetId());
            task.setUpdateStep2(true);
            task.setReportGenerationType(Math.min(mode, 1));
            task.setProperties(properties);
            task.addTo(storage);
            assertTrue(Application.RunScheduledTask(storage, task.getName()));
            // the update (the list's last) has ended (as the events viewer reads it)
            String done = Message.Arg(Application.getResources(), "scheduler.update.done", "sched.reports", task.getName());
            for (List logged = new ArrayList(); !logged.contains(done); Thread.sleep(300))
                for (Object event : UserLogger.getInstance().readLogEntries("sched.reports"))
                    logged.add(((LogEvent) event).description);
        }
        // written whole (its end tag), and the update's end is over before the program is closed
        for (long end = System.currentTimeMillis() + 30000; (!written(report) || Project.isUpdateRunning() || project.isBusy())
                && System.currentTimeMillis() < end;)
            Thread.sleep(300);
        assertTrue("the chosen report is not written whole (" + report.length() + " bytes): " + report, written(report));
        assertTrue("the chosen report does not list the referrer the update found",
                new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("http://partner.example.org/links.html"));
        assertEquals("[Backlinks]", java.util.Arrays.toString(new File(storage.getReportsFolder(), "sched.reports").list()));
        assertEquals("[Backlinks]", java.util.Arrays.toString(new File(storage.getReportsFolder(), "sched.list").list()));
        // after the list's run, Update > Check links of the open project is followed by its own report
        MainWindowDriver.clickMenu(Message.Arg(Application.getResources(), "update.check.links"));
        report = new File(own.getTemplateFile());
        for (long end = System.currentTimeMillis() + 60000; (!written(report) || Project.isUpdateRunning() || project.isBusy()) && System.currentTimeMillis() < end;)
            Thread.sleep(300);
        assertTrue("the update after the list's run is not followed by the project's own report", written(report));
    }

    private static boolean written(File page) throws Exception
    {
        return page.isFile() && new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).trim().endsWith("</html>");
    }
}
