/*
 * Pairs the database that changed with the DataListener whose bit flags tell what changed in it;
 * both are fixed at construction, and toString shows only the change flags.
 */
package com.evdevel.event;

import com.evdevel.db.DatabaseOperation;

/**
 * Tells that a database of a project changed, and what changed.
 */
public class DatabaseChangedEvent
{
	private final DatabaseOperation database;
	private final DataListener changeInfo;

	public DatabaseChangedEvent(DatabaseOperation database, DataListener changeInfo)
	{
		this.database = database;
		this.changeInfo = changeInfo;
	}

	public DatabaseOperation getDatabase()
	{
		return database;
	}

	public DataListener getDatabaseChangeInfo()
	{
		return changeInfo;
	}

	public String toString()
	{
		return "[DatabaseChangedEvent] " + changeInfo;
	}
}
