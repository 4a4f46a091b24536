package com.evdevel.util.suggest;

import com.evdevel.AppLog;

import java.util.logging.Level;

/** The log of the suggest service: debug notes and errors go to the application's log. */
public class Logger
{
	public void debug(String message)
	{
		AppLog.log(Level.FINE, message);
	}

	public void error(String message, Exception e)
	{
		AppLog.log(Level.INFO, message, e);
	}
}
