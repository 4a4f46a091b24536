package com.evdevel.linkmanager;

/**
 * The edition the program runs as, from its licence, and the trial's allowance.
 */
public class Edition {
	/** Update days a trial may use over all its projects. */
	public static final int TRIAL_DAYS = 15;

	public static boolean isStandardOrHigher() {
		return LicenseManager.isStandardOrHigher();
	}
}
