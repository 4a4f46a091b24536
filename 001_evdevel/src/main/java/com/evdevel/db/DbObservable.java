package com.evdevel.db;

/**
 * A project's data database, which readers and writers are run on and which tells its listeners
 * of changes.
 */
public interface DbObservable extends DataLock
{
}
