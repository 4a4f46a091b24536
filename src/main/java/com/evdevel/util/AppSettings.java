package com.evdevel.util;

import java.util.logging.Handler;

/**
 * Where the program tells the user things: a log handler that also shows messages and the
 * status text of the main window.
 */
public abstract class AppSettings extends Handler
{
	/** Shows a message to the user. */
	public abstract void showMessage(String message);

	/** Puts the text in the status line. */
	public abstract void setStatus(String status);

	public void onStatusMessage(String status)
	{
		setStatus(status);
	}
}
