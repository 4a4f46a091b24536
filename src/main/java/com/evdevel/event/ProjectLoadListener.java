package com.evdevel.event;

/**
 * Told when a project was loaded.
 */
public interface ProjectLoadListener
{
	void projectLoaded(ProjectLoadEvent event);
}
