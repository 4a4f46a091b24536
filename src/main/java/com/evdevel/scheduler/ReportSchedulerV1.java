package com.evdevel.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.reporttemplate.ReportType;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The scheduler of the systems without the Windows task scheduler (see TaskScheduler): the
 * program keeps the scheduled tasks itself and, while it runs, starts each one when it is due
 * (its day by the template's schedule, at its hour and minute, once a day) the way a crontab
 * line would: the Java runtime of defaultBinPath runs the program with the task's execute action
 * and encoded name.
 */
public class ReportSchedulerV1 extends ReportType
{
	/** How often the scheduled tasks are checked, in milliseconds. */
	private static final long CHECK_INTERVAL = 30000L;

	/** encoded name -> ReportSchedulerV1, the tasks scheduled in this program */
	private static final Hashtable scheduled = new Hashtable();
	private static Thread timer;

	/** The Julian day the task last ran on. */
	private int lastRunDay = -1;

	public ReportSchedulerV1(int iType, int iEvent, String sName, int iExecuteAction, ApplicationStorage applicationStorage)
	{
		super(iType, iEvent, sName, iExecuteAction, applicationStorage);
	}

	@Override
	public boolean executeOn(ApplicationStorage applicationStorage)
	{
		if (isOldTemplate())
			setOldTemplate(false);
		addTo(applicationStorage);
		runScheduler();
		return true;
	}

	/** Takes the task off the schedule (the changed template is scheduled again by runScheduler). */
	@Override
	public boolean updateOn(ApplicationStorage applicationStorage)
	{
		unschedule();
		return true;
	}

	@Override
	public boolean updateOnWithCredentials(ApplicationStorage applicationStorage, String user, String bookmark)
	{
		unschedule();
		runScheduler();
		return true;
	}

	/** Puts the task on the schedule when it is enabled, else takes it off. */
	public void runScheduler()
	{
		if (!isEnabled())
		{
			unschedule();
			return;
		}
		synchronized (scheduled)
		{
			scheduled.put(getEncodedName(), this);
			if (timer == null)
			{
				timer = new Thread("ReportSchedulerV1")
				{
					@Override
					public void run()
					{
						while (true)
						{
							runDueTasks(new GregorianCalendar());
							try
							{
								Thread.sleep(CHECK_INTERVAL);
							}
							catch (InterruptedException e)
							{
								return;
							}
						}
					}
				};
				timer.setDaemon(true);
				timer.start();
			}
		}
	}

	public void unschedule()
	{
		synchronized (scheduled)
		{
			scheduled.remove(getEncodedName());
		}
	}

	/** Starts every scheduled task that is due at the given time. */
	static void runDueTasks(Calendar now)
	{
		ArrayList due = new ArrayList();
		synchronized (scheduled)
		{
			for (Iterator it = scheduled.values().iterator(); it.hasNext();)
			{
				ReportSchedulerV1 task = (ReportSchedulerV1) it.next();
				if (task.isDueAt(now))
					due.add(task);
			}
		}
		for (int i = 0; i < due.size(); i++)
		{
			ReportSchedulerV1 task = (ReportSchedulerV1) due.get(i);
			task.lastRunDay = new JulianDay(now.getTime()).GetJulianDay();
			task.launch();
		}
	}

	/** Due on its day, from its hour and minute on, and not run yet that day. */
	boolean isDueAt(Calendar now)
	{
		JulianDay day = new JulianDay(now.getTime());
		if (!isEnabled() || lastRunDay == day.GetJulianDay() || !isDueOn(day))
			return false;
		int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		return minuteOfDay >= getHour() * 60 + getMinute();
	}

	/** Runs the task's command as a crontab line would; its output goes where the program's goes. */
	protected void launch()
	{
		String command = System.getProperty("sun.java.command");
		if (command == null || command.trim().length() == 0)
		{
			AbstractApplication.log(Level.INFO, "Cannot run scheduled task " + getName() + ": the program's main class is unknown");
			return;
		}
		ArrayList args = new ArrayList();
		args.add(defaultBinPath + "java");
		args.add("-cp");
		args.add(System.getProperty("java.class.path"));
		args.add(command.trim().split("\\s+")[0]);
		args.add(getExecuteAction());
		args.add(getEncodedName());
		try
		{
			new ProcessBuilder(args).directory(new File(AbstractApplication.GetApplicationFolder())).inheritIO().start();
			AbstractApplication.log(Level.INFO, "Started scheduled task " + getName());
		}
		catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Cannot run scheduled task " + getName() + ": ", e);
		}
	}

	/**
	 * The names of the scheduled tasks whose templates exist, or null when there is none.
	 */
	public static Collection getScheduledNames()
	{
		Collection names = null;
		synchronized (scheduled)
		{
			for (Iterator it = scheduled.values().iterator(); it.hasNext();)
			{
				String name = ((ReportSchedulerV1) it.next()).getName();
				if (AbstractApplication.GetApplicationStorage().getTemplateIndex(name) == -1)
					continue;
				if (names == null)
					names = new Vector();
				names.add(name);
			}
		}
		return names;
	}
}
