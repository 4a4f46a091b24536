/*
 * Shows the product's about box through AbstractAboutBox, passing the site address, two jar file
 * names, the version with patch, the maintenance address and the license edition, and opens the
 * evaluation dialog when the box reports an upgrade.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.BrowserHelper;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.ui.AbstractAboutBox;
import com.evdevel.ui.AbstractUserInterface;

/**
 * About box for LinkManager
 */
public class AboutBox extends AbstractAboutBox {

    public static final String WEBSITE_URL = "http://www.vendor-home.example";

    private AbstractUserInterface userInterface;

    public AboutBox() {
        // A null interface makes the first flag passed to the superclass false.
        this(null);
    }

    public AboutBox(AbstractUserInterface userInterface) {
        // The first boolean is true only for a license that is neither free nor restricted, when
        // an interface was given, and when a browser is available or the edition is below
        // enterprise and not top. The second boolean is true for any license that is not free.
        super(WEBSITE_URL,
                "linkmanagerse_new.jar",
                "linkmanagerse.jar",
                Application.GetVersionWithPatch(),
                RegistrationDialog.GetMantenanceURL(),
                LicenseManager.getEdition(),
                !LicenseManager.isFree() && !LicenseManager.isRestricted() && (BrowserHelper.isAvailable() ||
                        !(LicenseManager.isEnterpriseOrHigher() || LicenseManager.isTopEdition())) && userInterface != null,
                !LicenseManager.isFree());

        this.userInterface = userInterface;
    }

    @Override
    protected void onUpgrade() {
        Application.GetInstance().ShowEvaluationDialog(userInterface);
    }
}
