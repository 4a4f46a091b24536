package com.evdevel.util.prefs;

import com.evdevel.project.AbstractProject;

/**
 * The preferences page of PreferencesPanel under the name its pages use.
 */
public abstract class PreferencePanel extends PreferencesPanel
{
	public PreferencePanel()
	{
	}

	public PreferencePanel(AbstractProject project)
	{
		super(project);
	}
}
