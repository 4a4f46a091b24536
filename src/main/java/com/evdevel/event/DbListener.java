package com.evdevel.event;

/**
 * Marks the objects a database keeps to tell of its changes.
 */
public interface DbListener
{
}
