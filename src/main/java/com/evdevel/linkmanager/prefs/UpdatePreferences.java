package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;

/**
 * The program's settings of a project update: whether an update verifies only the referrer URLs
 * not verified for a while (partial update), and how many months that while lasts.
 */
public final class UpdatePreferences {
	public static final String PARTIAL_UPDATE_KEY = "UpdatePreferences.PartialUpdate";
	public static final String VERIFICATION_MONTHS_KEY = "UpdatePreferences.VerificationMonths";

	private UpdatePreferences() {
	}

	/** Off unless set: an update verifies every referrer URL. */
	public static boolean isPartialUpdateEnabled() {
		return AbstractApplication.GetApplicationStorage() != null
				&& AbstractApplication.GetApplicationStorage().getBoolean(PARTIAL_UPDATE_KEY, false);
	}

	public static int getVerificationMonths() {
		return AbstractApplication.GetApplicationStorage() == null ? 3
				: AbstractApplication.GetApplicationStorage().getInt(VERIFICATION_MONTHS_KEY, 3);
	}
}
