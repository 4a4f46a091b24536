package com.evdevel;

import java.util.ArrayList;

/**
 * What loading a project's data from its database brings: its schedulers and its report
 * templates.
 */
public class ProjectLoadResult {
	private final ArrayList schedulers;
	private final ArrayList reportTemplates;

	public ProjectLoadResult(ArrayList schedulers, ArrayList reportTemplates) {
		this.schedulers = schedulers;
		this.reportTemplates = reportTemplates;
	}

	public ArrayList getSchedulers() {
		return schedulers;
	}

	public ArrayList getReportTemplates() {
		return reportTemplates;
	}
}
