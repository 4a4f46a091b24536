package com.evdevel.project;

/**
 * The database task under the name the project storage uses; its body is write().
 */
public abstract class DatabaseWriter extends DatabaseTask
{
}
