package com.evdevel.reports;

/**
 * Told by a printable report about its generation; the task that generates the report registers
 * itself with PrintableReport.setStateListener.
 */
public interface ReportStateListener
{
	/** Stops the generation that is running. */
	void stop();
}
