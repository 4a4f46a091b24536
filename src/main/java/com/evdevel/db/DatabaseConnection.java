package com.evdevel.db;

import com.evdevel.util.JulianDay;

import java.io.File;
import java.util.ArrayList;

/**
 * A project's connection to its data database: the observable that readers and writers run on,
 * and the month databases ("entries") that hold the data of a span of days.
 */
public abstract class DatabaseConnection implements com.evdevel.DbMigrationListener
{
	/** The data database the readers and writers of the project run on. */
	public abstract DbObservable getDatabase();

	public DbObservable getObservable()
	{
		return getDatabase();
	}

	/** The Julian day an entry (a month database) starts on. */
	public static int getEntryJulianDay(String entryName)
	{
		return DateAwareDatabase.getDatabaseStartDay(entryName);
	}

	/**
	 * The entries holding data of the days from start to end: the month databases, and the
	 * current database when the span reaches it.
	 */
	public ArrayList getEntries(JulianDay start, JulianDay end)
	{
		ArrayList entries = new ArrayList();
		DbObservable db = getDatabase();
		if (!(db instanceof DateAwareDatabase))
			return entries;
		DateAwareDatabase data = (DateAwareDatabase) db;
		ArrayList names = data.listDatabaseNames();
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.get(i);
			int first = getEntryJulianDay(name);
			int next = i + 1 < names.size() ? getEntryJulianDay((String) names.get(i + 1))
				: getEntryJulianDay(data.getCurrentDatabaseName());
			if ((end == null || first <= end.GetJulianDay()) && (start == null || next > start.GetJulianDay()))
				entries.add(name);
		}
		if (end == null || getEntryJulianDay(data.getCurrentDatabaseName()) <= end.GetJulianDay())
			entries.add(data.getCurrentDatabaseName());
		return entries;
	}

	/** True for the current database, which is emptied rather than deleted. */
	public boolean isVirtualEntry(String entryName)
	{
		DbObservable db = getDatabase();
		return db instanceof DateAwareDatabase && entryName.equals(((DateAwareDatabase) db).getCurrentDatabaseName());
	}

	/** Deletes a month database of the project. */
	public void deleteEntry(String entryName)
	{
		DbObservable db = getDatabase();
		if (!(db instanceof DateAwareDatabase) || isVirtualEntry(entryName))
			return;
		ConnectionManager.closeConnections(((DateAwareDatabase) db).getDbName());
		new File(((DateAwareDatabase) db).getConnectionKey(), entryName).delete();
	}

	/** Removes the data of a month database on the server (remote projects). */
	public void removeData(String entryName, int registerCode, int count)
	{
		removeDbData(entryName, registerCode, count);
	}

	public void removeDbData(String frMonth, int cutoffLinks, int cutoffSummary)
	{
	}

	/** A migration changes the data database: it is opened afresh after it. */
	public void onMigrationStart()
	{
		reset();
	}

	/** Closes the data database so that it is opened afresh on next use. */
	public void reset()
	{
		DbObservable db = getDatabase();
		if (db != null)
			db.close();
	}

	/** Closes the data database for good. */
	public void release()
	{
		DbObservable db = getDatabase();
		if (db != null)
			db.close();
	}

	/** Told when the data of the project changed elsewhere. */
	public void onDataChanged(String source, int projectType, int newRevision)
	{
	}

	public static boolean isRemote()
	{
		return com.evdevel.AbstractApplication.IsRemoteDatabaseAccess();
	}
}
