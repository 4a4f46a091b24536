package com.evdevel.ui.projectmanager;

import java.awt.Component;

/**
 * A tab of the project manager's lower pane, showing some information about the selected
 * project.
 */
public interface ProjectInformationTab
{
    public Component getComponent();

    public String getTitle();

    /** Reloads what the tab shows for the selected project. */
    public void refresh();
}
