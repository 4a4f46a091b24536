package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A project database held by the application server: its SQL, locks and opening go to the
 * server over the shared connection. The server keeps the files, schema and lock file.
 */
public abstract class RemoteDatabase extends AbstractDatabase
{
	/** The server's answers use the second boolean format ("1"/"0" rather than "true"/"false"). */
	private final boolean booleanFormatV2;

	protected RemoteDatabase(boolean useBooleanFormatV2)
	{
		super(true);
		this.booleanFormatV2 = useBooleanFormatV2;
	}

	public boolean usesBooleanFormatV2()
	{
		return booleanFormatV2;
	}

	/** The shared connection to the server. */
	protected RemoteConnections.Connection getRemoteConnection()
	{
		return getConnection();
	}

	public abstract void open(boolean create) throws ConfigurationException;

	public void initialize(boolean create) throws ConfigurationException
	{
		open(create);
	}

	public abstract void lock(boolean exclusive)
		throws FileNotFoundException, IOException, ConfigurationException, LockException;

	public abstract void unlock() throws IOException, ConfigurationException;

	@Override
	public void acquireLock(boolean exclusive)
		throws FileNotFoundException, IOException, ConfigurationException, LockException
	{
		lock(exclusive);
	}

	@Override
	public void releaseLock() throws IOException, ConfigurationException
	{
		unlock();
	}
}
