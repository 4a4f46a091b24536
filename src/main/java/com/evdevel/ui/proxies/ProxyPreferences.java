package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.ProjectProxyPanel;
import com.evdevel.util.Message;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The project's proxies in the preferences: whether it uses the global settings, a direct
 * connection or the proxies and proxy categories chosen in the tree (ProjectProxyPanel).
 */
public class ProxyPreferences extends ProxySettings
{
    private ProjectProxyPanel proxyPanel;

    public ProxyPreferences(Project project)
    {
        super(project);
    }

    protected void buildPanel()
    {
        reloadSettings();
    }

    /** Builds the panel again from the project's stored choice. */
    public void reloadSettings()
    {
        proxyPanel = new ProjectProxyPanel(project, getDialogParent());
        JPanel content = getContentPanel();
        content.removeAll();
        content.add(proxyPanel.getPanel(), BorderLayout.CENTER);
        content.revalidate();
    }

    public void LoadSets()
    {
    }

    public void SaveSets()
    {
        if (proxyPanel != null)
            proxyPanel.apply();
    }

    public boolean Validate()
    {
        return true;
    }

    public String GetOptionName()
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), "proxy.settings.title");
    }
}
