package com.evdevel.prefs;

/**
 * Settings read and written as text by key; the application storage is one.
 */
public interface PreferenceStore {
	String getString(String key, String def);

	boolean putString(String key, String value);
}
