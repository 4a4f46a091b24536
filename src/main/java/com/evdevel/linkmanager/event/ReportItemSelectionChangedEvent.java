package com.evdevel.linkmanager.event;

import com.evdevel.linkmanager.report.ReportItem;
import com.evdevel.util.HttpRequestCustomizer;

import java.util.EventObject;

/**
 * This event contains a ReportItem that has been selected.
 */
public class ReportItemSelectionChangedEvent extends EventObject {
	private ReportItem mSelectedReportItem;
	
	/**
	 * Only an HttpRequestCustomizer can be the source. The selected item may be null, and
	 * toString() prints "null" for it.
	 */
	public ReportItemSelectionChangedEvent (HttpRequestCustomizer source, ReportItem selectedReportItem) {
		super (source);
		mSelectedReportItem = selectedReportItem;
	}
	
	/***
	 * Retrieve the ReportItem involved in the change. It may be null.
	 * 
	 * @return the selected ReportItem
	 */
	public ReportItem GetSelectedReportItem() {
		return mSelectedReportItem;
	}
	
	/***
	 * Returns a string representation of this object.
	 * 
	 * @return a string representation of this object
	 */
	@Override
	public String toString() {
		return "[ReportItemSelectionChangedEvent] " + (mSelectedReportItem == null ? "null" : mSelectedReportItem.toString());
	}
}
