package com.evdevel.db;

/**
 * The SQL of the program's settings (the GlobalPreferences table of the application database:
 * key, value and the user they belong to, -1 for every user). Text values are put in as SQL
 * literals, with their quotes doubled.
 */
public class GlobalPrefsSql
{
	private GlobalPrefsSql()
	{
	}

	private static String text(String value)
	{
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	/** Rows of key and value: the common settings, then those of the user whose id is the parameter. */
	public static String selectGlobalPrefs()
	{
		return "select key, value from GlobalPreferences where userId = -1 or userId = %Q order by userId;";
	}

	public static String deleteGlobalPrefs(int userId)
	{
		return "delete from GlobalPreferences where userId = " + userId + ";";
	}

	public static String insertGlobalPref(String key, String value, int userId)
	{
		return "insert into GlobalPreferences (key, value, userId) values (" + text(key) + ", " + text(value) + ", "
			+ userId + ");";
	}

	/** Encrypts the stored password setting of that key (for every user). */
	public static String encryptGlobalPref(String key)
	{
		return "update GlobalPreferences set value = encrypt_password(value) where key = " + text(key) + ";";
	}

	/** Encrypts the password setting of that key in a project database (its ProjectPreferences table). */
	public static String encryptProjectPref(String key)
	{
		return "update ProjectPreferences set value = encrypt_password(value) where key = " + text(key) + ";";
	}
}
