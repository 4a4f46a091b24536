package com.evdevel.awrserver.db;

import com.evdevel.resultset.AbstractResultSet;

import java.io.Serializable;

/**
 * A query sent to the server together with the result set that takes its rows. The server fills
 * the result set and sends it back. The database type says which database the query runs on:
 * 1 the application database, 2 the project database, 3 and 4 the month databases (select and
 * statement).
 */
public class SQLQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int databaseType;
	private String sqlSelect;
	private AbstractResultSet resultSet;
	private String[] args;

	public SQLQuery(int databaseType)
	{
		this.databaseType = databaseType;
	}

	public int GetDatabaseType()
	{
		return databaseType;
	}

	public void SetSqlSelect(String sqlSelect)
	{
		this.sqlSelect = sqlSelect;
	}

	public String GetSqlSelect()
	{
		return sqlSelect;
	}

	public void SetResultSet(AbstractResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	public AbstractResultSet GetResultSet()
	{
		return resultSet;
	}

	/**
	 * The values of the SQL's parameters (%q and %Q, as SQLite.Database.exec binds them), or null
	 * when the SQL takes none.
	 */
	public void SetArgs(String[] args)
	{
		this.args = args;
	}

	public String[] GetArgs()
	{
		return args;
	}

	/**
	 * Drops the SQL, the result set and the values, so the shared query keeps none after a send.
	 */
	public void Reset()
	{
		sqlSelect = null;
		resultSet = null;
		args = null;
	}
}
