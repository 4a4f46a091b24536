package com.evdevel.util;

import java.util.logging.Level;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;

/**
 * Told of the errors met while reading a project's settings from its database or server. By
 * default a configuration error is shown as its message and an error message is logged as a
 * warning; a user interface shows them instead.
 */
public interface SettingsProvider
{
	default void setError(ConfigurationException e)
	{
		showError(e.getMessage());
	}

	default void showError(String message)
	{
		AbstractApplication.log(Level.WARNING, message);
	}

	default void onConfigurationError(ConfigurationException e)
	{
		setError(e);
	}

	default void onError(String message)
	{
		showError(message);
	}
}
