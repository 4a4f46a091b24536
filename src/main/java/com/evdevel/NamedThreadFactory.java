package com.evdevel;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the threads of a pool, named after the pool with a running number.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final int priority;
	private int count = 0;

	public NamedThreadFactory(String name) {
		this(name, Thread.NORM_PRIORITY);
	}

	public NamedThreadFactory(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	public synchronized Thread newThread(Runnable r) {
		Thread t = new BackgroundTask(r, name + "-" + (++count));
		t.setDaemon(true);
		t.setPriority(priority);
		return t;
	}
}
