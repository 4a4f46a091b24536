package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.event.ReportItemSelectionChangedEvent;
import com.evdevel.linkmanager.event.ReportItemSelectionChangedListener;
import com.evdevel.linkmanager.report.ReportItem;
import com.evdevel.ui.ParentWindow;

public class ReportSelectionHandler implements ReportItemSelectionChangedListener {

	private ReportItem selectedReport;

	/**
	 * parentFrame is ignored.
	 */
	public ReportSelectionHandler(ParentWindow parentFrame) {
	}

	/**
	 * updateView and clearView do nothing here, so refreshView has no visible effect unless they
	 * are overridden.
	 */
	public void updateView() {
	}

	/**
	 * Updates the report view according to the currently selected report item.
	 */
	public void refreshView() {
		if (selectedReport != null) {
			updateView();
		} else {
			clearView();
		}
	}

	public void clearView() {
	}

	/**
	 * Refreshes the view, in accordance with the newly selected report item.
	 */
	public void reportItemSelectionChanged(ReportItemSelectionChangedEvent event) {
		// A null selection leads to clearView.
		selectedReport = event.GetSelectedReportItem();
		refreshView();
	}

}
