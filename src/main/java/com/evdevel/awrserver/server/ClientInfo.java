package com.evdevel.awrserver.server;

/**
 * Who a server thread works for: the logged-in user, the client's host and the open project.
 */
public class ClientInfo
{
	private String userName;
	private String hostName;
	private String projectName;
	private boolean quiet;

	/**
	 * @param quiet the client's connect and disconnect are not logged (read-only opens)
	 */
	public ClientInfo(String userName, String hostName, String projectName, boolean quiet)
	{
		this.userName = userName;
		this.hostName = hostName;
		this.projectName = projectName;
		this.quiet = quiet;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public boolean isQuiet()
	{
		return quiet;
	}
}
