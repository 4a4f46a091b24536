/*
 * Tests scheduled tasks in the application storage of a temporary data folder. One test stores a
 * ReportSchedulerV1 and finds it again by the encoded name that the launch passes. One schedules a
 * task that is due now and waits for the started process, which RecordingMain plays by writing its
 * two arguments to a file. The last drives the scheduler wizard from the main window through to
 * Finish and loads the stored task. The two tests that launch a process point sun.java.command at
 * RecordingMain and set the bin path to the running Java, restoring the property in finally.
 */
package com.evdevel.linkmanager;

import com.evdevel.project.ExitGuard;
import org.junit.Rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.scheduler.ReportSchedulerV1;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.JulianDay;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 9: the scheduler wizard makes a scheduled update of the project; a scheduled task kept in
 * the application database is found again by the name that the scheduler passes to the program
 * it starts ("execute name").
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
        // A fresh temporary data folder for each test, so a task from another run is not found.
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
        // A task for project 7 in group kindZero; the spaces and the '%' in its name are what the
        // encoded lookup below has to undo.
        ReportSchedulerV1 task = new ReportSchedulerV1(-1, 7, "Nightly update 100%", SchedulerTemplate.kindZero, storage);
        Vector reports = new Vector();
        reports.add(Integer.valueOf(3));
        // The properties map project 7 to a vector holding 3.
        Hashtable properties = new Hashtable();
        properties.put(Integer.valueOf(7), reports);
        task.setProperties(properties);
        task.addTo(storage);

        // as ReportSchedulerV1.launch passes it: URL-encoded, '%' escaped
        String name = Application.decodeTaskName("Nightly+update+100\\%25");
        assertEquals("Nightly update 100%", name);
        // Every lookup goes by the decoded name, so a name that decodes differently finds no task.
        assertEquals(task.getId(), storage.getSchedulerId(name));
        assertEquals(7, storage.getProjectId(name));
        assertEquals(SchedulerTemplate.kindZero, storage.getSchedulerGroup(name));
        assertEquals(reports, storage.getProperties(task.getId()).get(Integer.valueOf(7)));

        ArrayList loaded = new ArrayList();
        // Loads the project's tasks from storage; exactly one is expected, with its stored name
        // and the update action.
        Application.LoadProjectSchedulers(loaded, 7, true, storage);
        assertEquals(1, loaded.size());
        assertEquals(name, ((SchedulerTemplate) loaded.get(0)).getName());
        assertEquals(SchedulerTemplate.updateAction, ((SchedulerTemplate) loaded.get(0)).getActionName());
    }

    /** Stands for the program that a scheduled task starts: records the arguments it is given. */
    public static class RecordingMain
    {
        public static void main(String[] args) throws Exception
        {
            // A relative path, so the file lands in the working directory of the started process,
            // which the test expects to be the application folder; args[0] is the action and
            // args[1] the encoded name.
            Files.write(new File("scheduled-run.txt").toPath(), (args[0] + "\n" + args[1]).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test(timeout = 30000)
    public void aTaskDueNowIsStartedWithItsActionAndName() throws Exception
    {
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        String command = System.getProperty("sun.java.command");
        // The launch is expected to start the class named by this property, so the started process
        // runs RecordingMain; the old value is put back in finally.
        System.setProperty("sun.java.command", RecordingMain.class.getName());
        ReportSchedulerV1 task = new ReportSchedulerV1(-1, 7, "Once today", SchedulerTemplate.kindZero, storage);
        try
        {
            // The bin folder of the running Java, used to start the launched process.
            ReportSchedulerV1.setDefaultBinPath(System.getProperty("java.home") + File.separator + "bin");
            // kindThree with today's date at 00:00, so the task is already due when executeOn
            // schedules it.
            task.setSchedulerChoice(SchedulerTemplate.kindThree);
            task.setStartDate(new JulianDay().GetJulianDay());
            task.setHour(0);
            task.setMinute(0);
            task.setEnabled(true);
            // as the scheduler wizard saves it
            assertTrue(task.executeOn(storage));

            File run = new File(Application.GetApplicationFolder(), "scheduled-run.txt");
            // Polls every 100 ms for up to 20 s until the file exists and has content; if it never
            // does, the read below fails.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && !(run.exists() && run.length() > 0))
                Thread.sleep(100);
            String[] args = new String(Files.readAllBytes(run.toPath()), StandardCharsets.UTF_8).split("\n");
            // The action must match the task's own, and the name must decode back to the one
            // given.
            assertEquals(task.getExecuteAction(), args[0]);
            assertEquals("Once today", Application.decodeTaskName(args[1]));
        }
        finally
        {
            // Unscheduled in finally, so the task does not stay scheduled after a failure.
            task.unschedule();
            System.setProperty("sun.java.command", command);
        }
    }

    /**
     * Scheduler > New behind its edition check (UserInterface.ShowSchedulerTemplate): the
     * Administrator passes the right check, the wizard's summary names the project and, with the
     * reports set to follow an update chosen, lists the project's (Link texts), and Finish stores
     * the scheduled update of the project.
     */
    @Test(timeout = 90000)
    public void theWizardSchedulesAnUpdateOfTheProject() throws Exception
    {
        // Same sun.java.command and bin path setup as the test above, since the wizard's Finish
        // leads to a launched task.
        String command = System.getProperty("sun.java.command");
        System.setProperty("sun.java.command", RecordingMain.class.getName());
        ReportSchedulerV1.setDefaultBinPath(System.getProperty("java.home") + File.separator + "bin");
        try
        {
            // Starts the program with its main window and creates the project whose templates
            // include Link texts.
            Application.GetInstance().start();
            MainWindowDriver.newProject("sched.example");
            final UserInterface ui = (UserInterface) AbstractUserInterface.getInstance();
            ApplicationStorage storage = Application.GetApplicationStorage(true);
            int projectId = ui.getCurrentProject().getProjectId();
            // Marks Link texts as a selected report of the project, so the wizard's summary is
            // expected to list it.
            for (Object t : storage.getProjectTemplates(projectId))
                if ("Link texts".equals(((ReportUITemplate) t).GetName()))
                    storage.setSelectedReportId(projectId, ((ReportUITemplate) t).GetId(), true);
            // invokeLater keeps this thread free to find and click through the wizard while
            // ShowSchedulerTemplate runs on the event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ui.ShowSchedulerTemplate(null, null);
                }
            });
            AbstractButton finish = null;
            Window wizard = null;
            // Every 300 ms for up to 40 s: a window with Finish ends the loop; otherwise a window
            // with Next has its mode combo, if present, set to the update choice, then Next is
            // clicked, one page per pass.
            for (long end = System.currentTimeMillis() + 40000; finish == null && System.currentTimeMillis() < end; Thread.sleep(300))
                for (Window w : Window.getWindows())
                    if (w.isShowing() && MainWindowDriver.button(w, "Finish") != null)
                    {
                        wizard = w;
                        finish = MainWindowDriver.button(w, "Finish");
                    }
                    else if (w.isShowing() && MainWindowDriver.button(w, AbstractUserInterface.getMessage("button.next")) != null)
                    {
                        // combo is given the text of the no-reports choice and returns null on
                        // pages without such a combo; those pages are only moved on.
                        final JComboBox mode = MainWindowDriver.combo(w, AbstractUserInterface.getMessage("sel.noreps"));
                        if (mode != null)
                            MainWindowDriver.edt(new Runnable()
                            {
                                public void run()
                                {
                                    mode.setSelectedItem(AbstractUserInterface.getMessage("sel.gen.upd"));
                                }
                            });
                        // the next page is shown before the button is looked at again
                        MainWindowDriver.click(MainWindowDriver.button(w, AbstractUserInterface.getMessage("button.next")));
                        MainWindowDriver.edt(null);
                    }
            assertNotNull("no summary page", finish);
            String summary = ((AntialiasEditorPane) MainWindowDriver.find(wizard, AntialiasEditorPane.class)).getText();
            // Whitespace is collapsed first, so a line break in the summary between "Link" and
            // "texts" still matches.
            assertTrue(summary, summary.contains("sched.example") && summary.replaceAll("\\s+", " ").contains("Link texts"));
            MainWindowDriver.click(finish);

            ArrayList loaded = new ArrayList();
            // Polls every 200 ms for up to 10 s, since the task may be stored after Finish
            // returns; every pass adds to the same list, so the loop stops at the first non-empty
            // load.
            for (long end = System.currentTimeMillis() + 10000; loaded.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(200))
                Application.LoadProjectSchedulers(loaded, projectId, true, storage);
            assertEquals(1, loaded.size());
            SchedulerTemplate task = (SchedulerTemplate) loaded.get(0);
            ((ReportSchedulerV1) task).unschedule();
            // The stored task's index must be the id of the project created above.
            assertEquals(projectId, task.getIndex());
            assertEquals(SchedulerTemplate.updateAction, task.getActionName());
        }
        finally
        {
            System.setProperty("sun.java.command", command);
            // Disposes every window, the main window included, on the event thread whether or not
            // the test passed.
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    for (Window w : Window.getWindows())
                        w.dispose();
                }
            });
        }
    }
}
