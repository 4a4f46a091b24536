/*
 * Wraps one report id, which toString prints after a fixed label.
 */
package com.evdevel.linkmanager.report;

public class ReportItem {

	private String reportId;
	
	public ReportItem(String reportId) {
		this.reportId = reportId;
	}
	
	@Override
	public String toString() {
		return "[ReportItem] ID : " + reportId;
	}
}
