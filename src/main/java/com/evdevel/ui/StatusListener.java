package com.evdevel.ui;

/** Marks what a project offers to run when a view has no data yet (its update). */
public interface StatusListener
{
}
