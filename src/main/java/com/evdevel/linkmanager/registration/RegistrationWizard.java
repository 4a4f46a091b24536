package com.evdevel.linkmanager.registration;

import com.evdevel.linkmanager.Splash;

/**
 * Registration of a licence ID: a licence is found but is not valid, or a valid licence state
 * has no licence. Opens the page where the licence ID is entered and checked at the licence
 * server. With upgrade set, an existing licence is being upgraded.
 */
public class RegistrationWizard {
  private static boolean upgrade = false;

  public static void setUpgrade(boolean value) {
    upgrade = value;
  }

  public RegistrationWizard() {
    Splash.HideSplash();
    CustomerInfoDialog.setCustomerInfoMode(false);
    ExpirationChecker.setOnline(false);
    new CustomerInfoDialog();
  }
}
