package com.evdevel.db;

/**
 * The update of one project: who runs it (host), when it started and, when it is part of a
 * multi-project update, that update's start time (-1 otherwise).
 */
public class ProjectUpdate extends UpdateStatus
{
	private final String projectName;
	private final String hostName;
	private final long multiUpdateStart;

	public ProjectUpdate(String projectName, String hostName, long startTime, long multiUpdateStart)
	{
		this.projectName = projectName;
		this.hostName = hostName;
		this.startTime = startTime;
		this.multiUpdateStart = multiUpdateStart;
		this.label = projectName;
		this.kind = TYPE_UPDATE;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public long getMultiUpdateStart()
	{
		return multiUpdateStart;
	}

	@Override
	public String getTitle()
	{
		return projectName == null ? "" : projectName;
	}
}
