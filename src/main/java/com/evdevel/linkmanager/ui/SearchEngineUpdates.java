/*
 * Checks for a newer search engine file in the background: ShowSearchEngineUpdates builds an
 * instance and runs its ReadServerData on a BackgroundTask started at once, so the check does not
 * hold up the caller. The constructor hands the base class the new and old jar names, the
 * maintenance state and expiry, the order-update link, the application, the check and notice
 * addresses, the read and connection timeouts, and trial or licence details, with trial
 * installations using their own check address.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.ui.AbstractSearchEngineUpdates;

/**
 *  Check new updates for search engines file
 */
public class SearchEngineUpdates extends AbstractSearchEngineUpdates {

    public static void ShowSearchEngineUpdates() {
        final SearchEngineUpdates se = new SearchEngineUpdates();

        BackgroundTask task =
            new BackgroundTask() {
                @Override
                public void run() {
                    se.ReadServerData();
                }
            };

        task.start();
    }

    /**
     *  Constructor of the object.
     */
    protected SearchEngineUpdates() {
        // The licence state is read once, when the instance is built, so the check uses those
        // values even if the licence changes later.
        super( "linkmanagerse_new.jar", // new file
            "linkmanagerse.jar", // old file
            LicenseManager.isLicenseBeforeRelease(), // maintenance expired
            LicenseManager.getExpirationTime(), // maintenance expiration day
            RegistrationDialog.GetMantenanceURL(), // order update
            "7.5",
            Application.GetInstance(),
            LicenseManager.isTrial() ? "http://updates.example/trial/check.php" :
                "http://updates.example/newupdate/check.php",
            "http://updates.example/newupdate/new.txt",
            Application.GetReadTimeout(),
            Application.GetConnectionTimeout(),
            ( LicenseManager.isTrial() ? LicenseManager.getTrialInfo() : LicenseManager.getLicenseInfo() )
        );
    }
}
