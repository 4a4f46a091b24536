/*
 * Stand-in for SQLite.Callback of the old SQLite Java wrapper (javasqlite), which no registry
 * serves. Database.exec hands each result row of a query to it: the column names and declared
 * types first, then every row as String[] (null for SQL NULL). newrow returning true stops the
 * query.
 */
package SQLite;

public interface Callback
{
	public void columns(String[] coldata);

	public void types(String[] types);

	public boolean newrow(String[] rowdata);
}
