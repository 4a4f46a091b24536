package com.evdevel.event;

import com.evdevel.project.AbstractProject;

/**
 * Tells that a project was loaded, or that its loading reached a stage (the type).
 */
public class ProjectLoadEvent
{
	private final AbstractProject project;
	private final int type;

	public ProjectLoadEvent(AbstractProject project, int type)
	{
		this.project = project;
		this.type = type;
	}

	public AbstractProject getProject()
	{
		return project;
	}

	public int getType()
	{
		return type;
	}

	public String toString()
	{
		return "[ProjectLoadEvent] type " + type;
	}
}
