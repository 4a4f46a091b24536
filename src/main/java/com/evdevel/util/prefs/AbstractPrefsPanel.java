package com.evdevel.util.prefs;

import com.evdevel.project.AbstractProject;

/**
 * The preferences page of PreferencesPanel under the name its pages use.
 */
public abstract class AbstractPrefsPanel extends PreferencesPanel
{
	public AbstractPrefsPanel()
	{
	}

	public AbstractPrefsPanel(AbstractProject project)
	{
		super(project);
	}
}
