package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A database a report section or progress writer locks while it reads or writes it (the
 * project's data, its settings and the application database are each locked under their own
 * name). acquire and release take and give back the database's own lock.
 */
public interface StateLock extends Database2
{
	void acquire(boolean wait) throws FileNotFoundException, IOException, ConfigurationException, LockException;

	void release() throws IOException;

	/** Names the database in messages. */
	String getDescription();
}
