package com.evdevel.project;

import java.util.logging.Level;

import com.evdevel.AbstractApplication;

/**
 * The progress of the running update: its step (the search-engine queries, then the crawl of the
 * referrer pages), the items of the step done out of its total, and its percent. The data gatherer
 * reports to it as it goes; each refresh writes the progress to the log.
 */
public final class TaskProgress
{
	private static final String SEARCH = "search";
	private static final String CRAWL = "crawl";

	private static String step;
	private static int total;
	private static int done;
	private static byte percent;
	private static boolean finished;

	private TaskProgress()
	{
	}

	public static synchronized void beginSearch(int steps)
	{
		begin(SEARCH, steps);
	}

	public static synchronized void beginCrawl(int steps)
	{
		begin(CRAWL, steps);
	}

	private static void begin(String name, int steps)
	{
		step = name;
		total = steps;
		done = 0;
		percent = 0;
		finished = false;
		refresh(null);
	}

	public static synchronized void searchItemDone()
	{
		itemDone(SEARCH);
	}

	public static synchronized void crawlItemDone()
	{
		itemDone(CRAWL);
	}

	private static void itemDone(String name)
	{
		if (!name.equals(step))
			return;
		if (done < total)
			done++;
		percent = (byte) (total > 0 ? done * 100 / total : 100);
		refresh(null);
	}

	public static synchronized void setPercent(byte value)
	{
		percent = value;
	}

	/**
	 * Marks the step finished or running again; the message, when given, goes to the log with the
	 * progress.
	 */
	public static synchronized void setFinished(String message, boolean value)
	{
		finished = value;
		refresh(message);
	}

	/**
	 * Writes the progress of the running step to the log, with the message when given.
	 */
	public static synchronized void refresh(String message)
	{
		if (step == null)
			return;
		StringBuilder text = new StringBuilder();
		text.append("update ").append(step).append(": ").append(done).append('/').append(total)
				.append(", ").append(percent).append('%');
		if (finished)
			text.append(", finished");
		if (message != null)
			text.append(" - ").append(message);
		AbstractApplication.log(Level.FINE, text.toString());
	}
}
