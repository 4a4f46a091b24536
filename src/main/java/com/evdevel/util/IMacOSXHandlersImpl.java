package com.evdevel.util;

/**
 * What the Mac OS X application menu (About, Preferences, Quit) asks of the user interface.
 */
public interface IMacOSXHandlersImpl
{
	void DisplayAboutBox();

	void DisplayPreferences(int specifiedOption);

	void QuitApplication();
}
