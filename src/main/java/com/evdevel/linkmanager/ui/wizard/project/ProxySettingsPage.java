/*
 * Wizard page for a project's proxy settings, offered only to enterprise-or-higher editions. The
 * constructor decides once which panel to show: the project proxy panel or a feature-not-available
 * notice. Settings are saved during the readiness check rather than in Finish. A failed save makes
 * the wizard show the proxy panel's title as the not-ready message under a warning title.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.DomainIcons;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.ui.ProjectProxyPanel;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import javax.swing.Icon;
import javax.swing.JPanel;

public class ProxySettingsPage implements WizardPage2 {
    /**
     * Null when the edition check fails; later methods test it to tell the restricted case from
     * the editable one, and in the restricted case every check passes.
     */
    private ProjectProxyPanel proxyPanel;
    private JPanel panel;
    private ContextHelpSet contextHelp;

    public Icon GetIcon() {
        return DomainIcons.PROXY_ICON;
    }

    public ProxySettingsPage(Project project) {
        if (LicenseManager.isEnterpriseOrHigher()) {
            proxyPanel = new ProjectProxyPanel(project);
            panel = proxyPanel.getPanel();
        } else
            panel = FeatureNotAvailable.DialogPanel(Message.Arg(Application.getResources(), "feature.notavail.title"),
                            Message.Arg(AbstractApplication.getResources(), "feature.notavail.text1", LicenseManager.getEdition()),
                            "http://www.vendor.example/upgrade.html",
                            "http://www.vendor.example/feats-list.html",
                            "http://www.vendor.example/licenses.html",
                            "http://www.vendor.example/faqs.html", LicenseManager.isFree());
    }

    public boolean IsReadyToFinish() {
        // save data here
        if (proxyPanel!=null) {
            // Saving here means a failed save blocks finishing, which leaves Finish nothing to do.
            return proxyPanel.save(false);
        }
        return true;
    }

    public String GetDescription() {
        return Message.Arg(Application.getResources(), "proxy.settings.title");
    }

    public Object GetNotReadyMssage() {
        if (proxyPanel != null)
            return proxyPanel.getTitle();
        return null;
    }

    public int GetNotReadyDialogType() {
        return 2;
    }

    public String GetNotReadyMessageTitle() {
        return Message.Arg(AbstractApplication.getResources(), "warning");
    }

    public boolean Finish() {
        return true;
    }

    public void Initiate() {
        // already initiated in the constructor
    }

    public JPanel GetPanel() {
        return panel;
    }

    public String GetTabTitle() {
        return Message.Arg(Application.getResources(), "proxy.settings.title");
    }

    public String GetHelpID() {
        return "projectproxy";
    }

    public boolean IsActive() {
        return false;
    }

    public void SetActive(boolean active) {
    }

    public ContextHelpSet GetContextHelp() {
        // Built on first request and cached, so later calls return the same set.
        if (this.contextHelp == null) {
            this.contextHelp = new ContextHelpSet();
            this.contextHelp.add(ContextHelpFactory.create("project-settings-proxy", null));
        }
        return this.contextHelp;
    }
}
