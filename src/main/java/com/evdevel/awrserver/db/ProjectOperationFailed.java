package com.evdevel.awrserver.db;

import java.io.Serializable;
import java.util.Vector;

/**
 * The server's answer when a project operation is refused because other clients are connected to
 * the project; it lists them as "user @ host".
 */
public class ProjectOperationFailed implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Vector connectedClients;

	public ProjectOperationFailed(Vector connectedClients)
	{
		this.connectedClients = connectedClients;
	}

	public int GetConnectedClientCount()
	{
		return connectedClients == null ? 0 : connectedClients.size();
	}

	/**
	 * The connected clients, one a line, or null when there are none.
	 */
	public String GetConnectedClientsInfo()
	{
		return ClientList.format(connectedClients);
	}
}
