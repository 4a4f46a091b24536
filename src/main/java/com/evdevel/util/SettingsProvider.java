package com.evdevel.util;

import com.evdevel.ConfigurationException;

/**
 * Told of the errors met while reading or writing a project's settings through its database or
 * server: the configuration error is recorded, and reportError shows the message with it. The
 * databases call these under other names too (setError, onConfigurationError, onError).
 */
public interface SettingsProvider
{
	void setConfigurationError(ConfigurationException e);

	void reportError(String message);

	default void setError(ConfigurationException e)
	{
		setConfigurationError(e);
	}

	default void onConfigurationError(ConfigurationException e)
	{
		setConfigurationError(e);
	}

	default void onError(String message)
	{
		reportError(message);
	}
}
