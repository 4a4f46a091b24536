package com.evdevel.project;

/**
 * The filtered database task under the name the project's updaters use (see FilteredDatabaseTask).
 */
public abstract class ProjectDbWriterTask extends FilteredDatabaseTask
{
	/** The row id the last insert on the project's settings connection (executeMain) gave. */
	public int getMainLastInsertId() throws SQLite.Exception
	{
		com.evdevel.resultset.ResultSet rs = new com.evdevel.resultset.ResultSet();
		query("select last_insert_rowid();", rs);
		return rs.GetRowCount() == 0 ? -1 : Integer.parseInt(((String[]) rs.GetRows().get(0))[0]);
	}

	/** Runs a query on the project's summary connection (the one executeSummary writes to). */
	public void querySummary(String sql, com.evdevel.resultset.AbstractResultSet rs) throws SQLite.Exception
	{
		queryPrimary(sql, rs);
	}

	/** The row id the last insert on the summary connection (executeSummary) gave. */
	public int getSummaryLastInsertId() throws SQLite.Exception
	{
		com.evdevel.resultset.ResultSet rs = new com.evdevel.resultset.ResultSet();
		querySummary("select last_insert_rowid();", rs);
		if (rs.GetRowCount() == 0)
			return -1;
		return Integer.parseInt(((String[]) rs.GetRows().get(0))[0]);
	}
}
