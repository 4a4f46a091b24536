package com.evdevel.project;

/**
 * The filtered database task under the name the project's updaters use (see FilteredDatabaseTask).
 */
public abstract class ProjectUpdaterTask extends FilteredDatabaseTask
{
}
