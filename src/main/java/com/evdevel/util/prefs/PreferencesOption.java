package com.evdevel.util.prefs;

import com.evdevel.project.AbstractProject;

/**
 * The preferences page of PreferencesPanel under the name its pages use.
 */
public abstract class PreferencesOption extends PreferencesPanel
{
	public PreferencesOption()
	{
	}

	public PreferencesOption(AbstractProject project)
	{
		super(project);
	}
}
