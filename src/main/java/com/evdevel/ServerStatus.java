package com.evdevel;

/**
 * Whether the server that holds the data can be reached now.
 */
public class ServerStatus {
	public static boolean isServerConnected() {
		ConnectionResult result = AbstractApplication.CanConnectToServer(AbstractApplication.GetApplicationServer(),
				AbstractApplication.GetApplicationServerPort());
		return result != null && result.getStatus() == ConnectionResult.CONNECTED;
	}
}
