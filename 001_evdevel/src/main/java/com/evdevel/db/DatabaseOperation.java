package com.evdevel.db;

/**
 * A project database that database tasks and readers run on.
 */
public interface DatabaseOperation extends StateLock
{
}
