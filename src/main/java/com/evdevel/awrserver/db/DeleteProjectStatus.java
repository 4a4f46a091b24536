package com.evdevel.awrserver.db;

import java.io.Serializable;
import java.util.Vector;

/**
 * The outcome of deleting a project: whether its database entry and its directory were removed,
 * and the clients that kept it in use.
 */
public class DeleteProjectStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean projectDbDeleted;
	private boolean projectDirDeleted;
	private String projectDirectory;
	private Vector connectedClients;

	public DeleteProjectStatus(boolean projectDbDeleted, boolean projectDirDeleted,
			String projectDirectory, Vector connectedClients)
	{
		this.projectDbDeleted = projectDbDeleted;
		this.projectDirDeleted = projectDirDeleted;
		this.projectDirectory = projectDirectory;
		this.connectedClients = connectedClients;
	}

	public boolean IsProjectDbDeleted()
	{
		return projectDbDeleted;
	}

	public boolean IsProjectDirDeleted()
	{
		return projectDirDeleted;
	}

	public String GetProjectDirectory()
	{
		return projectDirectory;
	}

	/**
	 * The clients connected to the project, one a line, or null when none refused the delete.
	 */
	public String GetConnectedClientsInfo()
	{
		return ClientList.format(connectedClients);
	}
}
