package com.evdevel.util.prefs;

import com.evdevel.project.AbstractProject;

/**
 * The preferences page of PreferencesPanel under the name its pages use.
 */
public abstract class OptionPanel extends PreferencesPanel
{
	public OptionPanel()
	{
	}

	public OptionPanel(AbstractProject project)
	{
		super(project);
	}
}
