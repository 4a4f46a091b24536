package com.evdevel.event;

/**
 * Told when the input chosen in a report's own chart changed.
 */
public interface ReportInputChangeListener
{
	void onReportInputChanged(ReportInputChangedEvent event);
}
