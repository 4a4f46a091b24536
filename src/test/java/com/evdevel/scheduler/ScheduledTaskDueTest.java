/*
 * Builds scheduled tasks on a fresh application storage in a temporary data folder and asks
 * isDueAt whether each one is due at chosen moments between January and March 2024. setUp points
 * the data folder preference at the temporary folder before Init opens the storage. tearDown
 * closes the storage and restores the earlier preference, or removes it if there was none. Every
 * task starts on 1 January at midnight, so the day rules count from that Monday.
 */
package com.evdevel.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 9: when a scheduled task is due (ReportSchedulerV1.isDueAt): once on its day, daily, on
 * weekdays, every few days, weekly on its days and monthly on its day of its months, each from
 * its hour and minute on. 1 January 2024 is a Monday.
 */
public class ScheduledTaskDueTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private ApplicationStorage storage;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-due").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // The previous folder is read before it is overwritten, so that tearDown can put it back.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.GetInstance().Init(new String[0]);
        storage = Application.GetApplicationStorage(true);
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

    /**
     * Months are given here from 1 and shifted for GregorianCalendar, which counts them from 0;
     * the year is always 2024.
     */
    private static Calendar at(int day, int month, int hour, int minute)
    {
        return new GregorianCalendar(2024, month - 1, day, hour, minute);
    }

    private ReportSchedulerV1 task(int choice, int hour, int minute)
    {
        ReportSchedulerV1 task = new ReportSchedulerV1(-1, 1, "task", SchedulerTemplate.kindZero, storage);
        task.setEnabled(true);
        task.setSchedulerChoice(choice);
        // The start is stored as the Julian day number of midnight on 1 January; the
        // every-few-days rule counts from this day.
        task.setStartDate(new JulianDay(at(1, 1, 0, 0).getTime()).GetJulianDay());
        task.setHour(hour);
        task.setMinute(minute);
        return task;
    }

    @Test(timeout = 60000)
    public void onceOnItsDayFromItsTime()
    {
        ReportSchedulerV1 once = task(SchedulerTemplate.kindThree, 10, 30);
        assertTrue(once.isDueAt(at(1, 1, 10, 30)));
        // One minute early is not yet due, and the next day is not due at all, because a once task
        // belongs to its single day.
        assertFalse(once.isDueAt(at(1, 1, 10, 29)));
        assertFalse(once.isDueAt(at(2, 1, 10, 30)));
        once.setEnabled(false);
        assertFalse(once.isDueAt(at(1, 1, 10, 30)));
    }

    @Test(timeout = 60000)
    public void dailyEveryDayOnWeekdaysAndEveryFewDays()
    {
        ReportSchedulerV1 daily = task(SchedulerTemplate.levelZero, 10, 0);
        daily.setDailyOption(0);
        assertTrue(daily.isDueAt(at(3, 1, 10, 0)));
        assertFalse(daily.isDueAt(at(3, 1, 9, 59)));
        // a task at 00:00 is due from midnight on
        assertTrue(task(SchedulerTemplate.levelZero, 0, 0).isDueAt(at(3, 1, 0, 0)));

        ReportSchedulerV1 weekdays = task(SchedulerTemplate.levelZero, 10, 0);
        // Option 1 limits the task to weekdays: 5 January is a Friday, 6 and 7 are the weekend,
        // and 8 is a Monday.
        weekdays.setDailyOption(1);
        assertTrue(weekdays.isDueAt(at(5, 1, 10, 0)));
        assertFalse(weekdays.isDueAt(at(6, 1, 10, 0)));
        assertFalse(weekdays.isDueAt(at(7, 1, 10, 0)));
        assertTrue(weekdays.isDueAt(at(8, 1, 10, 0)));

        // every other day from its start (1, 3, 5 January)
        ReportSchedulerV1 everyOther = task(SchedulerTemplate.levelZero, 10, 0);
        everyOther.setDailyOption(2);
        // With a step of 2 counted from 1 January, 3 January (two days on) is due and 4 January
        // (three days on) is not.
        everyOther.setEveryXDays(2);
        assertTrue(everyOther.isDueAt(at(3, 1, 10, 0)));
        assertFalse(everyOther.isDueAt(at(4, 1, 10, 0)));
    }

    @Test(timeout = 60000)
    public void weeklyOnItsDays()
    {
        ReportSchedulerV1 weekly = task(SchedulerTemplate.levelOne, 10, 0);
        // Days 1 and 2 match 8 and 9 January, a Monday and a Tuesday, so in this numbering Monday
        // is 1; Wednesday the 10th is not due.
        weekly.setDaysOfWeek("1,2");
        assertTrue(weekly.isDueAt(at(8, 1, 10, 0)));
        // the second of two days in a row too
        assertTrue(weekly.isDueAt(at(9, 1, 10, 0)));
        assertFalse(weekly.isDueAt(at(10, 1, 10, 0)));
        assertFalse(weekly.isDueAt(at(8, 1, 9, 0)));
    }

    @Test(timeout = 60000)
    public void weeklyWithoutAnyDayIsNeverDue()
    {
        ReportSchedulerV1 weekly = task(SchedulerTemplate.levelOne, 10, 0);
        // An empty day list has to mean no day at all, not every day.
        weekly.setDaysOfWeek("");
        assertFalse(weekly.isDueAt(at(8, 1, 10, 0)));
    }

    @Test(timeout = 60000)
    public void monthlyOnItsDayOfItsMonths()
    {
        ReportSchedulerV1 monthly = task(SchedulerTemplate.levelTwo, 10, 0);
        monthly.setDayOfMonth(15);
        // Months are a comma list of numbers counted from 1: January and March are due on the
        // 15th, and February is not.
        monthly.setMonthOfYear("1,3");
        assertTrue(monthly.isDueAt(at(15, 1, 10, 0)));
        assertFalse(monthly.isDueAt(at(16, 1, 10, 0)));
        assertFalse(monthly.isDueAt(at(15, 2, 10, 0)));
        assertTrue(monthly.isDueAt(at(15, 3, 10, 0)));
    }
}
