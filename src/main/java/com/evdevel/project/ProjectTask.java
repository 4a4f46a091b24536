package com.evdevel.project;

import com.evdevel.ConfigurationException;

/**
 * A task a ProjectWorker runs under the project lock. The worker and the tasks name the same
 * steps differently (runTask/run2, getLockType/getTaskType, getTaskName/describe,
 * getTaskDescription/getActionName, finish/cleanup, getProjectName/getTitle); each name hands on
 * to the other, so a task implements one of each pair.
 */
interface ProjectTask extends LockRequest
{
	/** Held while a report is generated, so one report is generated at a time. */
	Object GENERATE_LOCK = new Object();

	void stop();

	Integer getReportId();

	default void runTask() throws ConfigurationException
	{
		run2();
	}

	default void run2() throws ConfigurationException
	{
		runTask();
	}

	default int getLockType()
	{
		return getTaskType();
	}

	default int getTaskType()
	{
		return getLockType();
	}

	default String getTaskName()
	{
		return describe();
	}

	default String describe()
	{
		return getTaskName();
	}

	default String getTaskDescription()
	{
		return getActionName();
	}

	default String getActionName()
	{
		return getTaskDescription();
	}

	default void finish()
	{
		cleanup();
	}

	default void cleanup()
	{
		finish();
	}

	default String getProjectName()
	{
		return getTitle();
	}

	default String getTitle()
	{
		return getProjectName();
	}

	/** What the task works on, for messages. */
	default ProjectTask getSubject()
	{
		return this;
	}
}
