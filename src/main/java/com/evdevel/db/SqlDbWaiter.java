package com.evdevel.db;

import com.evdevel.resultset.AbstractResultSet;

/**
 * The application settings databases, which readers wait for: isIdle tells whether none of them is running a
 * statement now.
 */
public abstract class SqlDbWaiter extends AbstractProjectDb
{
	private static int running = 0;
	private static final Object lock = new Object();

	protected SqlDbWaiter(String tableNamePrefix, String dbSuffix)
	{
		super(tableNamePrefix, dbSuffix);
	}

	public static boolean isIdle()
	{
		synchronized (lock)
		{
			return running == 0;
		}
	}

	@Override
	public void query(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		synchronized (lock)
		{
			running++;
		}
		try
		{
			super.query(sql, rs);
		}
		finally
		{
			synchronized (lock)
			{
				running--;
			}
		}
	}
}
