package com.evdevel.filter;

/**
 * Marks what limits an update of a project's data to part of it, such as a gathering task.
 */
public interface DataFilter
{
}
