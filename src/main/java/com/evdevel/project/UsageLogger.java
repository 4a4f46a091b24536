package com.evdevel.project;

/**
 * Whether the program's usage is being logged at the moment: while it is, the user logger queues
 * its mails instead of sending them at once.
 */
public class UsageLogger
{
	private static volatile boolean logging = false;

	private UsageLogger()
	{
	}

	public static boolean IsLogging()
	{
		return logging;
	}

	public static void SetLogging(boolean value)
	{
		logging = value;
	}
}
