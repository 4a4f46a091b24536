package com.evdevel.event;

import java.util.EventObject;

/**
 * Something the program starts and ends, such as an update, told to the panels that wait for it.
 */
public class ApplicationEvent extends EventObject
{
	private final int type;

	public ApplicationEvent(Object source, int type)
	{
		super(source);
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
