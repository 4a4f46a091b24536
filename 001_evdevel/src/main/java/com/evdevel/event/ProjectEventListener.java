package com.evdevel.event;

/**
 * Marks the objects that take the events of a project's data gathering.
 */
public interface ProjectEventListener
{
}
