package com.evdevel.util;

/**
 * A page of settings that loads, checks and saves them.
 */
public interface OptionsPage
{
	void LoadSets();

	boolean Validate();

	void SaveSets();

	String GetOptionName();
}
