package com.evdevel.ui;

/** What the evaluation and licence dialogs ask of the application. */
public interface ApplicationCallbacks
{
    /** Starts the upgrade (or reset) of the licence to the given edition type. */
    void UpgradeLicense(int type, AbstractUserInterface ui);

    /** The edition type being evaluated. */
    int GetEvaluationLicenseType();

    /** Opens the purchase page. */
    void OpenPurchaseUrl();
}
