package com.evdevel.util;

import com.evdevel.AbstractApplication;

/**
 * A user of the program: id, name, the MD5 of the password and the access group. A profile is
 * marked deleted before the storage removes it.
 */
public class UserProfile implements java.io.Serializable
{
	private final int id;
	private final String userName;
	private String encPassword;
	private int accessGroupId;
	private boolean deleted;

	public UserProfile(int id, String userName, String encPassword, int accessGroupId)
	{
		this.id = id;
		this.userName = userName;
		this.encPassword = encPassword;
		this.accessGroupId = accessGroupId;
	}

	public int GetId()
	{
		return id;
	}

	public String GetUserName()
	{
		return userName;
	}

	/** The MD5 of the password, as getStringMD5 gives it. */
	public String GetEncPassword()
	{
		return encPassword;
	}

	public void SetPassword(String encPassword)
	{
		this.encPassword = encPassword;
	}

	/** True when the plain password has the stored MD5. */
	public boolean PasswordMatches(String password)
	{
		return encPassword != null && encPassword.equalsIgnoreCase(AbstractApplication.getStringMD5(password == null ? "" : password));
	}

	public int GetAccessGroupLevelId()
	{
		return accessGroupId;
	}

	public void SetAccessGroup(int accessGroupId)
	{
		this.accessGroupId = accessGroupId;
	}

	public void Delete()
	{
		deleted = true;
	}

	public boolean IsDeleted()
	{
		return deleted;
	}

	public String toString()
	{
		return userName;
	}
}
