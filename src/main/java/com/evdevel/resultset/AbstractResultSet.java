package com.evdevel.resultset;

import java.io.Serializable;

/**
 * Base of every result set: SQLite hands each row of a query to it through newrow, as String[]
 * (null for SQL NULL). A set is "in sync" once it has received rows from the database.
 */
public abstract class AbstractResultSet implements SQLite.Callback, Serializable
{
	public static final long serialVersionUID = 1111111L;

	/** True once rows were read from the database into this set. */
	protected boolean mInSync = false;

	/** Readers and writers of a shared set synchronize on this object. */
	private transient Object mLock = new Object();

	public void columns(String[] colnames)
	{
	}

	public void types(String[] coltypes)
	{
	}

	public boolean newrow(String[] rowData)
	{
		mInSync = true;
		return AddNewRow(rowData);
	}

	/**
	 * Stores one row; returning true stops the query.
	 */
	protected boolean AddNewRow(String[] rowData)
	{
		return false;
	}

	/** Drops every row read so far and marks the set out of sync. */
	public void CleanupAll()
	{
		mInSync = false;
	}

	/** Copies the rows of source (sharing the row objects). */
	public void ShallowCopy(AbstractResultSet source)
	{
		if (source != null)
			mInSync = source.mInSync;
	}

	public boolean IsInSync()
	{
		return mInSync;
	}

	public void SetInSync(boolean inSync)
	{
		mInSync = inSync;
	}

	public synchronized Object GetLockObject()
	{
		if (mLock == null)
			mLock = new Object();
		return mLock;
	}
}
