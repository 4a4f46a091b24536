package com.evdevel.awrserver;

/**
 * Thrown when a project or application lock cannot be acquired. The server also answers a
 * request with one, so the client connection rethrows it on the client side.
 */
public class LockException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LockException(String message)
	{
		super(message);
	}
}
