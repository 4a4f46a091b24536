/*
 * Stand-in for SQLite.Exception of the old SQLite Java wrapper (javasqlite), which no registry
 * serves. Carries the SQLite error message of a failed open, exec or close.
 */
package SQLite;

public class Exception extends java.lang.Exception
{
	private static final long serialVersionUID = 1L;

	public Exception(String message)
	{
		super(message);
	}
}
