package com.evdevel.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A group of users and the access rights they have. The rights are numbered: 0 add profiles,
 * 1 remove profiles, 2 edit other users' profiles, 3 create projects, 4 delete projects, 5 edit
 * projects (their settings, lists, statuses, categories, bookmarks), 6 update projects, 7 back
 * up and restore projects, 8 schedule tasks. Group 0 (Admin) has every right and group 1 (User)
 * the everyday ones. A deleted group names the group that takes its members.
 */
public class AccessGroup implements java.io.Serializable
{
	private static final int[] kAllRights = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final int[] kUserRights = { 5, 7 };

	private final int id;
	private String name;
	private final HashSet rights;
	private int deletedTo = -1;

	public AccessGroup(String name, HashSet rights, int id)
	{
		this.name = name;
		this.rights = rights == null ? new HashSet() : rights;
		this.id = id;
	}

	private static AccessGroup withRights(String name, int[] rights, int id)
	{
		HashSet set = new HashSet();
		for (int i = 0; i < rights.length; i++)
			set.add(Integer.valueOf(rights[i]));
		return new AccessGroup(name, set, id);
	}

	public static AccessGroup GetAdminDefault()
	{
		return withRights("Admin", kAllRights, 0);
	}

	public static AccessGroup GetUserDefault()
	{
		return withRights("User", kUserRights, 1);
	}

	public static int[] GetAllAccessRights()
	{
		return kAllRights.clone();
	}

	/** The bundle key naming a right. */
	public static String GetPropertyName(int right)
	{
		return "accessright." + right;
	}

	public int GetId()
	{
		return id;
	}

	public String GetName()
	{
		return name;
	}

	public void SetName(String name)
	{
		this.name = name;
	}

	public boolean HasRight(int right)
	{
		return rights.contains(Integer.valueOf(right));
	}

	public void AddRight(int right)
	{
		rights.add(Integer.valueOf(right));
	}

	public void ClearRights()
	{
		rights.clear();
	}

	public int[] GetRights()
	{
		int[] result = new int[rights.size()];
		int i = 0;
		for (Iterator it = rights.iterator(); it.hasNext();)
			result[i++] = ((Integer) it.next()).intValue();
		java.util.Arrays.sort(result);
		return result;
	}

	/** Marks the group deleted; its members move to the given group. */
	public void SetDeleted(int targetGroupId)
	{
		deletedTo = targetGroupId;
	}

	public boolean IsDeleted()
	{
		return deletedTo != -1;
	}

	/** The group that takes the members of this deleted group, -1 when not deleted. */
	public int GetDeletedTo()
	{
		return deletedTo;
	}

	public String toString()
	{
		return name;
	}
}
