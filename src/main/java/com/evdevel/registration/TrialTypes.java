package com.evdevel.registration;

import com.evdevel.AbstractApplication;

import java.util.prefs.Preferences;

/**
 * The editions a trial can evaluate, and the one the user chose (preference "TrialType").
 */
public class TrialTypes {
    public static final String[] TYPE_NAME_KEYS = { "trial.type.standard", "trial.type.professional",
            "trial.type.enterprise" };

    public static int getCurrentTrialType() {
        Preferences sp = Preferences.userNodeForPackage(AbstractApplication.getApplicationClass());
        int type = sp.getInt("TrialType", 0);
        return type >= 0 && type < TYPE_NAME_KEYS.length ? type : 0;
    }
}
