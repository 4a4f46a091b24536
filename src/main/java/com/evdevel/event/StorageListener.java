package com.evdevel.event;

/**
 * Marks the objects that store what the data gathering finds.
 */
public interface StorageListener
{
}
