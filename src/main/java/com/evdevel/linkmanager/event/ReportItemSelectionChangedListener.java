package com.evdevel.linkmanager.event;

import java.util.EventListener;

/**
 * This interface makes it possible for objects to be notified when 
 * a ReportItem is selected.
 */
public interface ReportItemSelectionChangedListener extends EventListener {
	/**
	 * Called for each selection change. The event's item may be null.
	 */
	public void reportItemSelectionChanged(ReportItemSelectionChangedEvent event);
}
