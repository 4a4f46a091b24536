package com.evdevel.awrserver.db;

import java.io.Serializable;

/**
 * The content of a file held by the server (a backup, a style file, an error report archive).
 */
public class FileContentResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private byte[] value;

	public FileContentResult(byte[] value)
	{
		this.value = value;
	}

	public byte[] GetValue()
	{
		return value;
	}
}
