package com.evdevel;

/**
 * Outcome of a connection attempt to the application server: status 1 means connected, any
 * other status failed, with the reason in the message.
 */
public class ConnectionResult {
	public static final int CONNECTED = 1;
	public static final int FAILED = 0;

	private final int status;
	private final String message;

	public ConnectionResult(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
