package com.evdevel.event;

import com.evdevel.data.InputData;

/**
 * Tells that the input chosen in a report's own chart changed.
 */
public class ReportInputChangedEvent extends InputChangedEvent
{
	public ReportInputChangedEvent(Object source, InputData input)
	{
		super(source, input);
	}
}
