package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

/**
 * The report output choices of the preferences, kept in the application storage: whether an
 * existing report file is replaced, and whether CSV values are put in quotes.
 */
public class ReportOptions
{
	private static final String kReplaceFilePathKey = "ReportOptions.ReplaceFilePath";
	private static final String kInsertQuotesKey = "ReportOptions.InsertQuotes";

	private static boolean get(String key, boolean def)
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		return storage == null ? def : storage.getBoolean(key, def);
	}

	private static void set(String key, boolean value)
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		if (storage != null)
			storage.putBoolean(key, value);
	}

	public static boolean isReplaceFilePath()
	{
		return get(kReplaceFilePathKey, false);
	}

	public static void setReplaceFilePath(boolean value)
	{
		set(kReplaceFilePathKey, value);
	}

	public static boolean isInsertQuotes()
	{
		return get(kInsertQuotesKey, true);
	}

	public static void setInsertQuotes(boolean value)
	{
		set(kInsertQuotesKey, value);
	}
}
