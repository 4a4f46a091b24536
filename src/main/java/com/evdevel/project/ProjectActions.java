package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.db.MultiProjectUpdate;
import com.evdevel.ui.AbstractUserInterface;

import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * What the running updates and tasks tell the main window: busy, pause state and refreshes of
 * the shown data, and the ids (start times) of the project update and multi-project update in
 * progress, which session log events carry.
 */
public class ProjectActions
{
	/** Milliseconds between two refreshes of the progress view. */
	private static final long REFRESH_INTERVAL = 1000L;

	private static volatile boolean busy = false;
	private static volatile boolean paused = false;
	private static volatile long currentProjectUpdateId = -1L;
	private static volatile long currentMultiUpdateId = -1L;

	private ProjectActions()
	{
	}

	/** Redraws the main window so it shows the data as it is now. */
	public static void refresh(Object source)
	{
		final JFrame frame = AbstractUserInterface.GetFrame();
		if (frame == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				frame.repaint();
			}
		});
	}

	public static void keepAlive(Object source)
	{
		refresh(source);
	}

	public static void update(Object source)
	{
		refresh(source);
	}

	public static void save(Object source)
	{
		refresh(source);
	}

	public static void refreshStatus(Object source)
	{
		refresh(source);
	}

	public static void updateActions()
	{
		refresh(null);
	}

	public static void setBusy(boolean isBusy)
	{
		busy = isBusy;
		AbstractUserInterface.setBusyCursor(isBusy);
	}

	public static boolean isBusy()
	{
		return busy;
	}

	public static void hideProgress()
	{
		setBusy(false);
	}

	public static void updatePauseState(boolean running)
	{
		paused = !running;
		refresh(null);
	}

	public static boolean isPaused()
	{
		return paused;
	}

	/**
	 * Starts a multi-project update of the projects (Integer ids): it is logged with its start
	 * time, which stays the current multi-update id until the update ends.
	 */
	public static void startProjectUpdate(ArrayList projectIds, int scheduleId, String name, String criteria)
	{
		MultiProjectUpdate update = new MultiProjectUpdate(System.currentTimeMillis(), projectIds, scheduleId, name,
			criteria);
		currentMultiUpdateId = update.getStartTime();
		AbstractApplication.LogMultipleUpdateInfo(update, null);
	}

	/** Marks the multi-project update in progress as ended. */
	public static void endProjectUpdate()
	{
		currentMultiUpdateId = -1L;
	}

	public static long getCurrentProjectUpdateId()
	{
		return currentProjectUpdateId;
	}

	public static void setCurrentProjectUpdateId(long id)
	{
		currentProjectUpdateId = id;
	}

	public static long getCurrentMultiUpdateId()
	{
		return currentMultiUpdateId;
	}

	public static long getProjectStamp()
	{
		return currentProjectUpdateId;
	}

	public static long getProjectSerial()
	{
		return currentMultiUpdateId;
	}

	/** Report progress is logged while a multi-project update runs. */
	public static boolean isProgressLoggingEnabled()
	{
		return currentMultiUpdateId != -1L;
	}

	public static long getRefreshInterval()
	{
		return REFRESH_INTERVAL;
	}
}
