package com.evdevel;

/**
 * A background task by the name the views use for it.
 */
public class WorkerThread extends BackgroundTask {
}
