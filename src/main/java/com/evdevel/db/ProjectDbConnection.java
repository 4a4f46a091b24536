package com.evdevel.db;

/**
 * The DatabaseConnection of a project, holding its data database (local month database or the
 * server's).
 */
public class ProjectDbConnection extends DatabaseConnection
{
	protected DbObservable database;

	@Override
	public DbObservable getDatabase()
	{
		return database;
	}

	public void close()
	{
		if (database != null)
			database.close();
	}
}
