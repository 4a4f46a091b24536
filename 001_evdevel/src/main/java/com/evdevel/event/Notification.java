package com.evdevel.event;

/**
 * The data change event (DataListener) under the name the link text views use.
 */
public class Notification extends DataListener
{
	public Notification(int changes)
	{
		super(changes);
	}
}
