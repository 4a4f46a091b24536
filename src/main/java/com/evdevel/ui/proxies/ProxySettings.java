package com.evdevel.ui.proxies;

import com.evdevel.project.AbstractProject;
import com.evdevel.util.prefs.PreferencesPanel;

/**
 * The proxies page of the preferences dialog. The dialog is built once and kept, so the page is
 * told to read the settings again each time the dialog is shown.
 */
public abstract class ProxySettings extends PreferencesPanel
{
    public ProxySettings(AbstractProject project)
    {
        super(project);
    }

    public abstract void reloadSettings();
}
