package com.evdevel;

import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.util.ServerAccessData;

import java.awt.Component;
import java.util.prefs.Preferences;

/**
 * What the windows show of the licence: licence holder, number, days left, evaluation. It reads
 * the licence through LicenseManager; while the program works on a server's data the server's
 * access data is kept here as well. Also opens web pages for the registration dialogs.
 */
public class BrowserHelper {
	public static final String PRODUCT_NAME = "Link Manager";
	public static final int EDITION_DESKTOP = 0;
	public static final int EDITION_SERVER = 1;
	public static final int EVALUATION_DAYS = com.evdevel.linkmanager.Edition.TRIAL_DAYS;
	private static final String CLIENT_ID_KEY = "ClientID";

	private static ServerAccessData serverAccessData;
	private static boolean enabled = true;

	public static void SetServerAccessData(ServerAccessData data) {
		serverAccessData = data;
	}

	public static void setServerAccessData(ServerAccessData data) {
		serverAccessData = data;
	}

	/** Local licence information is used; turned off while the data come from a server. */
	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static void reset() {
		serverAccessData = null;
		enabled = true;
		LicenseManager.reloadLicense();
	}

	/** True while the local licence information is in use. */
	public static boolean isAvailable() {
		return enabled;
	}

	public static String getProductName() {
		return PRODUCT_NAME;
	}

	/** An ID of this installation, made once and kept in the preferences. */
	public static String getClientId() {
		Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.getApplicationClass());
		String id = prefs.get(CLIENT_ID_KEY, null);
		if (id == null) {
			id = java.util.UUID.randomUUID().toString();
			prefs.put(CLIENT_ID_KEY, id);
		}
		return id;
	}

	public static int getEditionType() {
		return LicenseManager.isServerEdition() ? EDITION_SERVER : EDITION_DESKTOP;
	}

	public static String getLicensedTo() {
		return LicenseManager.getUserName();
	}

	public static String getLicenseNumber() {
		return LicenseManager.getLicenseId();
	}

	public static String getLicenseId() {
		return LicenseManager.getLicenseId();
	}

	public static String getEmail() {
		return LicenseManager.getEmail();
	}

	public static boolean isUnregistered() {
		return !LicenseManager.isLicenseValid();
	}

	public static boolean isTrial() {
		return LicenseManager.isTrial();
	}

	public static boolean isEvaluation() {
		return LicenseManager.isEvaluation();
	}

	public static boolean isExpired() {
		return LicenseManager.isExpired();
	}

	public static int getExpirationDay() {
		return LicenseManager.getExpirationTime();
	}

	public static int getDaysLeft() {
		return LicenseManager.getDaysLeft();
	}

	/** An evaluation of a higher edition is running and has not ended. */
	public static boolean isEvaluationRunning() {
		return LicenseManager.isEvaluation() && !LicenseManager.isExpired();
	}

	public static int getEvaluationDays() {
		return EVALUATION_DAYS;
	}

	public static int getRemainingDays() {
		return LicenseManager.getDaysLeft();
	}

	public static void openBrowser(Component parent, String url) {
		AbstractApplication.GetBrowserOpener().openUrl(url);
	}
}
