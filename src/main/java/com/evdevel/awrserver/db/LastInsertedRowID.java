package com.evdevel.awrserver.db;

import java.io.Serializable;

/**
 * The server's answer to "sql N\tlastInsertedID": the row id of the last insert on that database.
 */
public class LastInsertedRowID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;

	public LastInsertedRowID(int id)
	{
		this.id = id;
	}

	public int GetID()
	{
		return id;
	}
}
