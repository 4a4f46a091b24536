package com.evdevel.awrserver.db;

import java.io.Serializable;
import java.util.Vector;

/**
 * The outcome of renaming or duplicating a project.
 */
public class RenameProjectStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean success;
	private boolean nameExists;
	private Vector connectedClients;

	/**
	 * @param success the project was renamed
	 * @param nameExists the new name is already taken
	 * @param connectedClients the clients that keep the project in use, or null
	 */
	public RenameProjectStatus(boolean success, boolean nameExists, Vector connectedClients)
	{
		this.success = success;
		this.nameExists = nameExists;
		this.connectedClients = connectedClients;
	}

	public boolean IsSuccess()
	{
		return success;
	}

	/**
	 * The clients connected to the project, one a line, or null when none refused the rename.
	 */
	public String GetConnectedClientsInfo()
	{
		return ClientList.format(connectedClients);
	}

	public String GetErrorMessage()
	{
		if (success)
			return null;
		return nameExists ? "A project with this name already exists." : "The project could not be renamed.";
	}
}
