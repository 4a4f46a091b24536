/*
 * Schedules a report template as an operating-system task through static AbstractApplication
 * calls, first getting working credentials. executeOn and updateOnWithCredentials go to
 * promptCredentials, which on Windows NT takes the user and password saved in user preferences or
 * asks for them. It then calls scheduleTaskWithParams again and again, asking for new ones after
 * each failure, until scheduling works or the user cancels. scheduleTaskWithParams sets the task
 * parameters, deletes the task when the template is disabled, and otherwise registers it by the
 * chosen rhythm from a bit mask of days or months. scheduleNow and updateOn set parameters with
 * empty credentials and delete the task.
 */
package com.evdevel.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.reporttemplate.ReportType;
import com.evdevel.ui.LoginDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Provides application scheduler functionality
 */
public class TaskScheduler extends com.evdevel.reporttemplate.ReportType
{
	/**
	 * password, user and saveCredentials are filled by loadCredentials or from the login dialog
	 * and are read by the scheduling loop.
	 */
	private String			password;
	private String			user;
	private boolean			saveCredentials;
	/**
	 * Replaced by a new dialog each time showLoginDialog runs.
	 */
	private LoginDialog		loginDialog;

	private ResourceBundle	bundle		= AbstractApplication.getResourceBundle();

	public TaskScheduler(int iType, int iEvent, String sName,
			int iExecuteAction, ApplicationStorage applicationStorage)
	{
		super(iType, iEvent, sName, iExecuteAction, applicationStorage);
	}

	@Override
	public boolean executeOn(ApplicationStorage applicationStorage)
	{
		if (!checkCredentials(applicationStorage))
		{
			return false;
		}
		// The flag is cleared only after scheduling succeeds, because scheduleTaskWithParams uses
		// it to delete the task made under the old parameters.
		if (isOldTemplate())
		{
			setOldTemplate(false);
		}
		addTo(applicationStorage);
		return true;
	}

	private void loadCredentials()
	{
		java.util.prefs.Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(AbstractApplication.getApplicationClass());

		// the parameters are stored in the user preferences
		// SchedulerSave - whether to save credentials or not
		// SchedulerUser - the user name
		// SchedulerP - the password

		saveCredentials = preferences.getBoolean("SchedulerSave", false);
		// Defaults to the operating-system login name when no user has been saved.
		user = preferences.get("SchedulerUser", System.getProperty("user.name"));
		password = null;
		if (saveCredentials)
		{
			// The stored password is read only when saving was chosen; otherwise password stays
			// null.
			password = preferences.get("SchedulerP", "");
			if (password.length() > 0)
			{
				try
				{
					password = PasswordCipher.decrypt(password);
				}
				catch (Exception e)
				{
					// A decryption failure is logged at INFO level and does not stop the load.
					AbstractApplication.log(Level.INFO, Message.Arg(bundle, "decryption.error"), e);
				}
			}
		}
	}

	private boolean checkCredentials(ApplicationStorage applicationStorage)
	{
		return promptCredentials(applicationStorage, null);
	}

	private boolean promptCredentials(ApplicationStorage applicationStorage, String bookmark)
	{
		if (isEnabled())
		{
			// Saved credentials and the up-front login prompt are used only when the template is
			// enabled and IsWindowsNT returns 1; otherwise the loop below starts with the user and
			// password fields as they are.
			if (AbstractApplication.IsWindowsNT() == 1)
			{
				loadCredentials();
				// Any missing part, or saving turned off, means the user is asked before the first
				// scheduling attempt.
				if ((!saveCredentials) || (user == null) || (user.length() <= 0)
						|| (password == null) || (password.length() <= 0))
				{
					showLoginDialog();
					if (!loginDialog.isAccepted())
					{
						return false;
					}
					user = loginDialog.getUser();
					password = loginDialog.getPassword();
				}
			}
		}
		// finally try to schedule
		while (!scheduleTaskWithParams(applicationStorage, user, password, bookmark))
		{
			// no point going further without an ok
			showLoginDialog();
			// Each failed attempt asks again; cancelling ends the loop with false, and a disabled
			// template leaves at once because its scheduling call returns true.
			if (!loginDialog.isAccepted())
			{
				return false;
			}
			user = loginDialog.getUser();
			password = loginDialog.getPassword();
		}
		return true;
	}

	// we need to get the dialog to run on the event queue
	private void createLoginDialog()
	{
		loginDialog = new LoginDialog();
		loginDialog.showDialog(null);
	}

	private void showLoginDialog()
	{
		try
		{
			// Called directly on the event thread, since invokeAndWait there would throw an Error.
			if (EventQueue.isDispatchThread())
			{
				createLoginDialog();
			}
			else
			{
				// invokeAndWait waits until createLoginDialog has returned, so loginDialog is set
				// before the caller reads it.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						createLoginDialog();
					}
				});

			}
		}
		catch (InvocationTargetException ignored)
		{
		}
		catch (InterruptedException ignored)
		{
		}
	}

	public boolean scheduleTaskForUser(ApplicationStorage applicationStorage, String user,
			String password)
	{

		return scheduleTaskWithParams(applicationStorage, user, password, null);
	}

	public boolean scheduleTaskWithParams(ApplicationStorage applicationStorage, String user,
			String password, String bookmark)
	{
		// Null credentials are passed on as empty strings.
		if (user == null)
		{
			user = "";
		}
		if (password == null)
		{
			password = "";
		}
		int iError = 0;
		int iWhatDays = 0;
		int iMonth = 0;
		int iDays = 0;
		boolean[] bits;
		Date dtStart = (new JulianDay(getStartDate())).GetGregorianDate();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(dtStart);
		int iStartDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so the month is sent as iStartMonth + 1; for example,
		// March gives 2 here and 3 in the call.
		int iStartMonth = calendar.get(java.util.Calendar.MONTH);
		int iStartYear = calendar.get(java.util.Calendar.YEAR);
		// For an old template, the task under the old parameters is deleted first and the template
		// is marked modified.
		if (isOldTemplate())
		{
			// we should also update the old task
			AbstractApplication.SetOldTaskParams(getActionName(), getEncodedName(), user, password,
					getHour(), getMinute(), iStartDay, iStartMonth + 1, iStartYear,
					AbstractApplication.GetApplicationType());
			// first try to delete the old one
			AbstractApplication.DeleteTask();
			markModified();
		}

		// Parameters are set before the enabled check, so DeleteTask below comes after them.
		AbstractApplication.SetTaskParams(getExecuteAction(), getEncodedName(), user, password,
				getHour(), getMinute(), iStartDay, iStartMonth + 1, iStartYear,
				AbstractApplication.GetApplicationType(), ReportType.describeTask(applicationStorage, this,
						bookmark));
		// a disabled task is only removed
		if (!isEnabled())
		{
			AbstractApplication.DeleteTask();
			return true;
		}
		switch (getSchedulerChoice())
		{
		case 0: // daily
			switch (getDailyOption())
			{
			case 0: // every day
				iError = AbstractApplication.AddDailyTask(1);
				break;
			case 1: // Monday to Friday
				// 62 is 2+4+8+16+32, bits 1 to 5 of the weekly mask built below.
				iError = AbstractApplication.AddWeeklyTask(62);
				break;
			case 2: // every few days
				iError = AbstractApplication.AddDailyTask(getEveryXDays());
				break;
			}
			break;
		case 1: // weekly
			bits = parseDays(getDaysOfWeek(), 7);
			iWhatDays = 0;
			for (int i = 0; i < bits.length; i++)
			{
				if (bits[i])
				{
					// Day index i sets bit 2^i; for example, days "1,5" give 2+32=34 and "*" gives
					// 127.
					iWhatDays += (int) Math.pow(2, i);
				}
			}
			iError = AbstractApplication.AddWeeklyTask(iWhatDays);
			break;
		case 2: // monthly
			bits = parseDays(getMonthOfYear(), 12);
			iMonth = 0;
			for (int i = 0; i < bits.length; i++)
			{
				if (bits[i])
				{
					// Month m sets bit 2^(m-1); for example, "1,3" gives 1+4=5 and "*" gives 4095.
					iMonth += (int) Math.pow(2, i);
				}
			}
			iDays = getDayOfMonth();
			iError = AbstractApplication.AddMonthlyTask(iDays, iMonth);
			break;
		case 3: // once
			iError = AbstractApplication.AddOneTimeTask();
			break;
		}
		// A choice or daily option not handled above leaves iError at 0, so the call counts as a
		// success.
		if (iError != 0)
		{
			String sMessage = AbstractApplication.GetErrorMessage();
			if (AbstractApplication.IsWindowsNT() == 1)
			{
				// On NT these two message prefixes are logged at INFO level, the task is removed
				// through updateOn and false is returned, so promptCredentials asks again.
				if (sMessage.startsWith(TaskScheduler.PASSWORD_NOT_OK))
				{
					AbstractApplication.log(Level.INFO, Message.Arg(bundle, "scheduler.error")
							+ " (" + iError + "): " + sMessage);
					updateOn(applicationStorage);
					javax.swing.JOptionPane.showMessageDialog(
							com.evdevel.ui.AbstractUserInterface.GetFrame(),
							Message.Arg(bundle, "password.not.ok"));
					return false;
				}
				if (sMessage.startsWith(TaskScheduler.USER_NOT_OK))
				{
					AbstractApplication.log(Level.INFO, Message.Arg(bundle, "scheduler.error")
							+ " (" + iError + "): " + sMessage);
					updateOn(applicationStorage);
					javax.swing.JOptionPane.showMessageDialog(
							com.evdevel.ui.AbstractUserInterface.GetFrame(),
							Message.Arg(bundle, "user.not.ok"));
					return false;
				}
			}
			// Any other error is shown and logged as SEVERE, and false is returned, so
			// promptCredentials asks again.
			javax.swing.JOptionPane.showMessageDialog(
					com.evdevel.ui.AbstractUserInterface.GetFrame(), Message.Arg(bundle,
							"scheduler.error")
							+ " (" + iError + "): " + sMessage);
			AbstractApplication.log(Level.SEVERE, Message.Arg(bundle, "scheduler.error") + " ("
					+ iError + "): " + sMessage);
			return false;
		}
		return true;
	}

	@Override
	public boolean updateOn(ApplicationStorage applicationStorage)
	{
		return scheduleNow(applicationStorage, null);
	}

	public boolean scheduleNow(ApplicationStorage applicationStorage, String bookmark)
	{
		int iDays = 0;
		int iWhatDays = 0;
		int iMonth = 0;
		// Uses a default-constructed JulianDay, not the template's start date.
		Date dtStart = (new JulianDay()).GetGregorianDate();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(dtStart);
		int iStartDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		int iStartMonth = calendar.get(java.util.Calendar.MONTH);
		int iStartYear = calendar.get(java.util.Calendar.YEAR);
		// Only one parameter set is made, the old one for an old template or the current one
		// otherwise, both with empty credentials, before the task is deleted.
		if (isOldTemplate())
		{
			// we should also update the old task
			AbstractApplication.SetOldTaskParams(getActionName(), getEncodedName(), "", "",
					getHour(), getMinute(), iStartDay, iStartMonth + 1, iStartYear,
					AbstractApplication.GetApplicationType());
			markModified();
		}
		else
		{
			AbstractApplication.SetTaskParams(getExecuteAction(), getEncodedName(), "", "",
					getHour(), getMinute(), iStartDay, iStartMonth + 1, iStartYear,
					AbstractApplication.GetApplicationType(), ReportType.describeTask(applicationStorage, this,
							bookmark));
		}
		// remove the scheduled task
		AbstractApplication.DeleteTask();
		// Always returns true, whatever DeleteTask did.
		return true;
	}

	@Override
	public boolean updateOnWithCredentials(ApplicationStorage applicationStorage, String user,
			String bookmark)
	{
		// Deletes the task under the current parameters before scheduling it again.
		scheduleNow(applicationStorage, bookmark);
		// user carries the new project name and bookmark the old one (see
		// AbstractProject.updateSchedulersForProject): the old task is deleted, the new one named.
		return promptCredentials(applicationStorage, user);
	}

	/**
	 * days must be "*" or a comma-separated list of integers: indices 0-6 when dayCount is 7,
	 * months 1-12 otherwise. Out-of-range values make the array index throw.
	 */
	private static boolean[] parseDays(String days, int dayCount)
	{
		boolean[] bits = new boolean[dayCount];
		// "*" sets every bit without tokenizing.
		if (days.compareTo("*") == 0)
		{
			for (int i = 0; i < dayCount; i++)
			{
				bits[i] = true;
			}
			return bits;
		}
		StringTokenizer tokenizer = new StringTokenizer(days, ",");
		do
		{
			int currentDay = Integer.parseInt(tokenizer.nextToken());
			if (dayCount == 7)
			{
				bits[currentDay] = true;
			}
			else
			{
				bits[currentDay - 1] = true;
			}
		} while (tokenizer.hasMoreTokens());
		return bits;
	}

	private static final String	PASSWORD_NOT_OK	= "(0x80070005)"; //$NON-NLS-1$

	private static final String	USER_NOT_OK		= "(0x80041310)"; //$NON-NLS-1$

	/**
	 * Returns the template names taken from the application's scheduled tasks that match a
	 * template in storage, in task order, or null when the task list is null or nothing matches.
	 */
	public static Collection getScheduledTaskNames()
	{
		Collection returnedValue = null;
		Object[] tasks = AbstractApplication.EnumerateTasks(AbstractApplication.GetApplicationType());
		if (tasks == null)
		{
			return returnedValue;
		}
		String sTemplateName;
		for (int i = 0; i < tasks.length; i++)
		{
			if (tasks.length > 0)
			{
				String task = (String) tasks[i];
				try
				{
					// The text between the last "-" plus two characters and the last ")"; for
					// example, "Job (proj - Daily)" gives "Daily". Names lacking either character
					// make substring throw and are skipped.
					sTemplateName = task.substring(task.lastIndexOf("-") + 2, task.lastIndexOf(")")); //$NON-NLS-1$  //$NON-NLS-2$
				}
				catch (IndexOutOfBoundsException e)
				{
					continue;
				}

				// Tasks that name no known template are left out.
				if (AbstractApplication.GetApplicationStorage().getTemplateIndex(
						sTemplateName) == -1)
				{
					continue;
				}
				if (returnedValue == null)
				{
					returnedValue = new Vector();
				}
				returnedValue.add(sTemplateName);
			}
		}
		return returnedValue;
	}

}
