package com.evdevel.event;

/**
 * Marks the objects that take the events of a project's data gathering; they follow the
 * project's databases too (DbListener).
 */
public interface ProjectEventListener extends DbListener
{
}
