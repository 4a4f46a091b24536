package com.evdevel.awrserver.db;

import java.io.Serializable;

/**
 * A yes/no answer of the server, such as whether a month database file exists.
 */
public class BooleanResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean value;

	public BooleanResult(boolean value)
	{
		this.value = value;
	}

	public boolean GetValue()
	{
		return value;
	}
}
