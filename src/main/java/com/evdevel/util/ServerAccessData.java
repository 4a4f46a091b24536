package com.evdevel.util;

/**
 * The answer of the server to a login: the user's profile and access group, or the error that
 * refused it.
 */
public class ServerAccessData implements java.io.Serializable
{
	private final UserProfile userProfile;
	private final AccessGroup accessGroup;
	private final String errorMessage;

	public ServerAccessData(UserProfile userProfile, AccessGroup accessGroup, String errorMessage)
	{
		this.userProfile = userProfile;
		this.accessGroup = accessGroup;
		this.errorMessage = errorMessage;
	}

	public UserProfile GetUserProfile()
	{
		return userProfile;
	}

	public AccessGroup GetAccessGroup()
	{
		return accessGroup;
	}

	/** Null when the login was accepted. */
	public String GetErrorMessage()
	{
		return errorMessage;
	}
}
