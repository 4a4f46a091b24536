package com.evdevel.linkmanager.ui.features;

import com.evdevel.linkmanager.project.Project;

/**
 * The link manager's model of the features dialog, made for the project of the main window.
 */
public class FeaturesModel extends com.evdevel.ui.features.FeaturesModel {

	private final Project project;

	public FeaturesModel(Project project) {
		this.project = project;
	}
}
