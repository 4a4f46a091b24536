package com.evdevel.event;

import java.util.EventObject;

import com.evdevel.data.InputData;

/**
 * Tells that the input a report works on (the selected targets, dates and filters) changed.
 */
public class InputChangedEvent extends EventObject
{
	private final InputData input;

	public InputChangedEvent(Object source, InputData input)
	{
		super(source);
		this.input = input;
	}

	/** The new input. */
	public InputData GetInput()
	{
		return input;
	}
}
