package com.evdevel.awrserver.server;

/**
 * A server configuration file (server.xml) that cannot be read, written or parsed; the code says
 * which part failed.
 */
public class ServerXmlConfigException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int code;

	public ServerXmlConfigException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
