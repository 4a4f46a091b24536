package com.evdevel.util.prefs;

import com.evdevel.project.AbstractProject;

/**
 * The preferences page of PreferencesPanel under the name its pages use.
 */
public abstract class PreferencesTab extends PreferencesPanel
{
	public PreferencesTab()
	{
	}

	public PreferencesTab(AbstractProject project)
	{
		super(project);
	}
}
