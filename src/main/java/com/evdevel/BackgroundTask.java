package com.evdevel;

/**
 * A thread for work done off the user interface. It joins the application's thread group once
 * that group is installed, so uncaught errors reach the application's handler.
 */
public class BackgroundTask extends Thread {
	private static int taskNumber = 0;

	private static synchronized String nextName() {
		return "BackgroundTask-" + (++taskNumber);
	}

	private static ThreadGroup group() {
		return AbstractApplication.appThreadGroup;
	}

	public BackgroundTask() {
		super(group(), nextName());
	}

	public BackgroundTask(String name) {
		super(group(), name);
	}

	public BackgroundTask(Runnable target) {
		super(group(), target, nextName());
	}

	public BackgroundTask(Runnable target, String name) {
		super(group(), target, name);
	}
}
