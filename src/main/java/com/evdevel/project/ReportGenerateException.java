package com.evdevel.project;

/**
 * A report section could not be generated; the message becomes the report's error text.
 */
public class ReportGenerateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReportGenerateException(String message)
	{
		super(message);
	}
}
