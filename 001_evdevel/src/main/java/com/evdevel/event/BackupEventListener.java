package com.evdevel.event;

/**
 * Marks the objects that start project backups and follow them.
 */
public interface BackupEventListener
{
}
