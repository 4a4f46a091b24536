package com.evdevel;

/**
 * The application's data or settings cannot be used. The status tells the callers why (for
 * example 3: a schema upgrade failed, 7: the settings switched to local access).
 */
public class ConfigurationException extends Exception {
	private final int status;

	public ConfigurationException(String message) {
		this(message, 0);
	}

	public ConfigurationException(String message, int status) {
		super(message);
		this.status = status;
	}

	public int GetStatus() {
		return status;
	}
}
