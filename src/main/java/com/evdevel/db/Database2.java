package com.evdevel.db;

/**
 * A database that tasks and readers can be attached to (see CachedDatabaseBase.attach).
 */
public interface Database2
{
}
