package com.evdevel.awrserver.server;

/**
 * The server service could not be stopped or started from the configuration window.
 */
public class ServerServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int code;

	public ServerServiceException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
