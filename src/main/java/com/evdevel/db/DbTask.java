package com.evdevel.db;

import com.evdevel.project.DatabaseTask;

/**
 * The database task under the name the project's storage readers are given as.
 */
public abstract class DbTask extends DatabaseTask
{
}
