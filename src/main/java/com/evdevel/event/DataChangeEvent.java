package com.evdevel.event;

/**
 * The data change event (DataListener) under the name some views use.
 */
public class DataChangeEvent extends DataListener
{
	public DataChangeEvent(int changes)
	{
		super(changes);
	}
}
