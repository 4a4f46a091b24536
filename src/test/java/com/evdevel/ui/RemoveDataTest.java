/*
 * Drives the running main window through a removal of project data and checks the database files
 * on disk afterwards. setUp opens a driver and a new project named Trim, and tearDown closes
 * whatever project is current before closing the driver, so each test starts and ends with no
 * project open. The test writes update rows for two days straight into the project's storage file
 * and its current month file with the exec helper, picks a day range in the dialog, confirms,
 * waits for the work to end, then reads the files and the backup archive with count. Each helper
 * call opens its own SQLite connection and closes it in finally.
 */
package com.evdevel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.db.MonthDatabase;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;

import com.imagine.component.calendar.CalendarComboBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 17: the main window's remove-data dialog removes the updates of the chosen days from the
 * open project's databases and keeps those of the other days.
 */
public class RemoveDataTest
{
    /**
     * The guard rule makes an exit of the application during the test fail the test instead of
     * ending the JVM.
     */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
        // Each test gets a fresh project named Trim, and the file paths in the test are built from
        // that name under the driver's data folder.
        MainWindowDriver.newProject("Trim");
    }

    @After
    public void tearDown() throws Exception
    {
        // Only a project that is still current is closed; getCurrent gives null once none is.
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        driver.close();
    }

    /**
     * Runs a query whose first row starts with an integer, such as a count(*), and returns that
     * number; a query with no rows leaves n[0] at 0, so 0 is returned.
     */
    private static int count(File db, String sql) throws Exception
    {
        SQLite.Database d = new SQLite.Database();
        d.open(db.getPath(), 0644);
        try
        {
            // A one-element array lets the anonymous callback hand its result out, since a local
            // variable it captures must be final.
            final int[] n = new int[1];
            d.exec(sql, new SQLite.Callback()
            {
                public void columns(String[] names)
                {
                }

                public void types(String[] types)
                {
                }

                public boolean newrow(String[] row)
                {
                    // Parses the first column of the row; a value that is not a number would throw
                    // NumberFormatException out of exec.
                    n[0] = Integer.parseInt(row[0]);
                    return false;
                }
            });
            return n[0];
        }
        finally
        {
            // The connection is closed even when the query throws, so the file is not left open
            // while the application uses it.
            d.close();
        }
    }

    /**
     * Runs a statement that returns no rows, over a connection of its own.
     */
    private static void exec(File db, String sql) throws Exception
    {
        SQLite.Database d = new SQLite.Database();
        d.open(db.getPath(), 0644);
        try
        {
            d.exec(sql, null);
        }
        finally
        {
            d.close();
        }
    }

    @Test(timeout = 90000)
    public void theChosenDaysAreRemovedAndTheOthersKept() throws Exception
    {
        final ResourceBundle bundle = AbstractApplication.getResourceBundle();
        // Days in both databases are Julian day numbers, so the seeded rows are placed relative to
        // the day of the run.
        final int today = new JulianDay().GetJulianDay();
        File folder = new File(new File(driver.dataFolder, "data"), "Trim");
        File storage = new File(folder, "project.db");
        File data = new File(folder, MonthDatabase.currentMonthFileName());
        // Two days are seeded, five days ago and yesterday, each with one UpdateHistory row in
        // project.db and one TargetToReferrer row in the month file; the range chosen below covers
        // yesterday and today, so only the rows of today - 5 should remain.
        for (int day : new int[] { today - 5, today - 1 })
        {
            exec(storage, "insert into UpdateHistory (Date, Status) values (" + day + ", 15);");
            exec(data, "insert into TargetToReferrer (TargetID, ReferrerID, LinksCount, Date) values (1, 1, 1, " + day + ");");
        }
        com.evdevel.linkmanager.Application.SetMaxStep1UpdateDate("Trim", today);
        com.evdevel.linkmanager.Application.SetMaxStep2UpdateDate("Trim", today);
        // "from the beginning" is the project's first update day
        assertEquals(today - 5, new DatePanel(Project.getCurrent(), null).startJulian());

        // Opens the dialog through the menu item that carries the localized remove-data text.
        MainWindowDriver.clickMenu(Message.Arg(bundle, "removedata.menu"));
        final Window dialog = MainWindowDriver.waitForWindow(CalendarComboBox.class);
        // a backup first (as set by default); the days from yesterday to today
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ((JCheckBox) MainWindowDriver.button(dialog, Message.Arg(bundle, "backup.before.remove"))).setSelected(true);
                // collect fills both lists in component order, so index 0 is the start of the
                // range and index 1 its end.
                ArrayList combos = new ArrayList();
                ArrayList calendars = new ArrayList();
                collect(dialog, combos, calendars);
                // For i = 0 the calendar gets today - 1 and for i = 1 it gets today, giving the
                // range from yesterday to today.
                for (int i = 0; i < 2; i++)
                {
                    JComboBox combo = (JComboBox) combos.get(i);
                    // Selects the last of the combo's Integer items before the calendar's day is
                    // set.
                    combo.setSelectedIndex(combo.getItemCount() - 1);
                    // a click on the day in the calendar
                    java.util.Date day = new JulianDay(today - 1 + i).GetGregorianDate();
                    // The Calendar is used only to turn the Gregorian date into the day of the
                    // month that selectDay takes.
                    java.util.Calendar c = java.util.Calendar.getInstance();
                    c.setTime(day);
                    ((CalendarComboBox) calendars.get(i)).getCalendarComponent().setDate(day);
                    ((CalendarComboBox) calendars.get(i)).getCalendarComponent().selectDay(c.get(java.util.Calendar.DAY_OF_MONTH));
                }
            }
        });
        // OK starts the removal, which first asks its question in a separate dialog.
        MainWindowDriver.click(MainWindowDriver.button(dialog, AbstractUserInterface.kOk));
        // the question whether to remove: OK
        Window question = null;
        // Polls every 100 ms for up to 20 s for a shown JDialog, other than the remove dialog,
        // whose title is the remove-data title; if none shows, question stays null and the click
        // below fails.
        for (long end = System.currentTimeMillis() + 20000; question == null && System.currentTimeMillis() < end; Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w.isShowing() && w != dialog && w instanceof JDialog && Message.Arg(bundle, "removedata.title").equals(((JDialog) w).getTitle()))
                    question = w;
        // The question's OK button carries the look and feel's option pane text, not a bundle
        // text.
        MainWindowDriver.click(MainWindowDriver.button(question, javax.swing.UIManager.getString("OptionPane.okButtonText")));
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s while project.db still holds more than one UpdateHistory row or any
        // progress dialog is shown; with the two seeded rows the loop ends once one row is left
        // and no progress window is up.
        while (System.currentTimeMillis() < end && (count(storage, "select count(*) from UpdateHistory;") > 1 || progressShown()))
            Thread.sleep(100);

        // the backup holds the project as it was before the removal
        File archive = new File(AbstractApplication.GetApplicationStorage().getBackupDirectory(), BackupDialog.buildBackupFileName("Trim"));
        // The archive is expected in the storage's backup folder, under the name
        // buildBackupFileName gives for the project.
        assertTrue(archive.getPath(), archive.isFile());
        File saved = new File(driver.dataFolder, "saved.db");
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive))
        {
            // The entry path is the project folder name plus its storage file; copying it out lets
            // count open it as an ordinary database.
            java.nio.file.Files.copy(zip.getInputStream(zip.getEntry("Trim/project.db")), saved.toPath());
        }
        // Two rows in the backup mean it was taken before yesterday's row was deleted.
        assertEquals(2, count(saved, "select count(*) from UpdateHistory;"));

        // After the removal each table holds exactly one row, and it is the one of today - 5.
        assertEquals(1, count(storage, "select count(*) from UpdateHistory;"));
        assertEquals(1, count(storage, "select count(*) from UpdateHistory where Date = " + (today - 5) + ";"));
        assertEquals(1, count(data, "select count(*) from TargetToReferrer;"));
        assertEquals(1, count(data, "select count(*) from TargetToReferrer where Date = " + (today - 5) + ";"));
    }

    /**
     * True while any window of the ProgressDialog type is shown.
     */
    private static boolean progressShown()
    {
        for (Window w : Window.getWindows())
            if (w instanceof ProgressDialog && w.isShowing())
                return true;
        return false;
    }

    /** The date panel's range combos (Integer items) and calendars, start first. */
    private static void collect(Container container, ArrayList combos, ArrayList calendars)
    {
        // Depth-first over the children in component order; a CalendarComboBox or a matching combo
        // is collected and not searched further.
        for (Component c : container.getComponents())
        {
            // Only combos whose first item is an Integer are collected; any other combo, empty
            // ones included, is searched into as a container.
            if (c instanceof CalendarComboBox)
                calendars.add(c);
            else if (c instanceof JComboBox && ((JComboBox) c).getItemCount() > 0
                    && ((JComboBox) c).getItemAt(0) instanceof Integer)
                combos.add(c);
            else if (c instanceof Container)
                collect((Container) c, combos, calendars);
        }
    }
}
