package com.evdevel.util.suggest;

/**
 * A suggestion of the suggest service for a typed text: the suggested phrase and its value (the
 * number of results the service gives for it).
 */
public class Suggestion
{
	private String suggestion;
	private long value;

	public Suggestion(String suggestion, long value)
	{
		this.suggestion = suggestion;
		this.value = value;
	}

	public String getSuggestion()
	{
		return suggestion;
	}

	public long getValue()
	{
		return value;
	}

	public String toString()
	{
		return suggestion;
	}
}
