/*
 * Keeps named settings as strings in a HashtableResultSet and moves that table to and from
 * application storage. The put methods turn each type into text and the get methods parse it back,
 * falling back to the caller's default when the key is absent or the text does not parse. reload
 * and attachStore swap in a freshly loaded table, and save writes the current one under the id and
 * storage name.
 */
package com.evdevel.reporttemplate;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.resultset.HashtableResultSet;

import java.util.Set;

public abstract class PersistentSettings extends SettingsStore2
{
	private String storageName;

	protected HashtableResultSet values = new HashtableResultSet(new int[]{0, -1, 1}, false, true);

	public PersistentSettings() {
		super();
		values.CleanupAll();
	}

	public PersistentSettings(int id) {
		super(id);
		values.CleanupAll();
	}

	public void setStorageName(String name) {
		storageName = name;
	}

	public String getStorageName() { return storageName; }

	/** The settings' name (the name they are stored under). */
	public String getName() { return getStorageName(); }

	/**
	 * reload and attachStore replace this object, so a table obtained here earlier no longer
	 * reflects these settings afterwards.
	 */
	public HashtableResultSet getValues() { return values; }

	@Override
	public Set getKeys() { return values.GetKeys();	}

	@Override
	public void putBoolean(String key, boolean value) {
		// Booleans are stored as 1 or 0 and read back by getBoolean.
		String boolStore = String.valueOf(value ? 1 : 0);
		values.PutKeyValue(key, boolStore);
	}

	@Override
	public void putInt(String key, int value) {
		values.PutKeyValue(key, String.valueOf(value));
	}

	@Override
	public void putLong(String key, long value) {
		values.PutKeyValue(key, String.valueOf(value));
	}

	@Override
	public void putString(String key, String value) {
		// null is stored as an empty string, so getString later returns that empty string rather
		// than its default.
		if (value == null) {
			value = "";
		}
		values.PutKeyValue(key, value);
	}

	/**
	 * Only the text 1 gives true: 0 or 2 give false, while a missing or non-numeric value such as
	 * yes gives the default.
	 */
	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = (String) values.GetValue(key);

		int intValue = defaultValue ? 1 : 0;

		try {
			if (null != value) {
				intValue = Integer.parseInt(value);
			}
		} catch (NumberFormatException e) {
			// ignore
		}

		return intValue == 1;
	}

	@Override
	public int getInt(String key, int defaultValue) {
		String value = (String) values.GetValue(key);

		int intValue = defaultValue;

		try {
			if (null != value) {
				intValue = Integer.parseInt(value);
			}
		} catch (NumberFormatException e) {
			// ignore
		}

		return intValue;
	}

	@Override
	public String getString(String key, String defaultValue) {
		String value = (String) values.GetValue(key);

		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		String value = (String) values.GetValue(key);

		long longValue = defaultValue;

		try {
			if (null != value) {
				longValue = Long.parseLong(value);
			}
		} catch (NumberFormatException e) {
			// ignore
		}

		return longValue;
	}

	/**
	 * The old table is cleaned up and then replaced by whatever storage returns for this id.
	 */
	public void reload() {

		values.CleanupAll();
		values = AbstractApplication.GetApplicationStorage().loadSettings(getId());
	}

	public void attachStore(ProjectDatabase2 pdb) {

		values.CleanupAll();
		// The current table goes through CleanupAll, is passed to loadProjectSettings, and the
		// field then takes whatever that call returns.
		values = ApplicationStorage.loadProjectSettings(getId(), pdb, values);
	}

	public void save() {

		AbstractApplication.GetApplicationStorage().saveSettings(getId(), getStorageName(), values);
	}

}
