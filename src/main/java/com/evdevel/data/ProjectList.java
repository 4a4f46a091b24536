/*
 * Holds a named, numbered list of ProjectListElement objects and answers questions about the
 * projects behind them. The constructor copies the given collection. The membership test and the
 * id list both read each element's ProjectInformation and pass over elements that have none.
 */
package com.evdevel.data;

import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A named list of projects (ProjectListElement), as scheduled updates and reports use them.
 */
public class ProjectList
{
	private String name;
	private int id;
	private ArrayList projects;

	public ProjectList(String name, int id, Collection projects)
	{
		this.name = name;
		this.id = id;
		// Copying keeps later changes to the caller's collection out of this list; a null
		// collection gives an empty list.
		this.projects = projects == null ? new ArrayList() : new ArrayList(projects);
	}

	public int GetId()
	{
		return id;
	}

	public void SetId(int id)
	{
		this.id = id;
	}

	public String GetName()
	{
		return name;
	}

	public void SetName(String name)
	{
		this.name = name;
	}

	/** The list's ProjectListElements. */
	public ArrayList GetProjects()
	{
		return projects;
	}

	public boolean ContainsProject(ProjectInformation info)
	{
		if (info == null)
			return false;
		for (Iterator it = projects.iterator(); it.hasNext();)
		{
			ProjectInformation p = ((ProjectListElement) it.next()).GetProjectInformation();
			// Projects match by id, not by object, so a separate ProjectInformation for the same
			// project is still found.
			if (p != null && p.GetProjectId() == info.GetProjectId())
				return true;
		}
		return false;
	}

	/** The ids (Integer) of the list's projects. */
	public ArrayList GetProjectIDs()
	{
		ArrayList ids = new ArrayList();
		for (Iterator it = projects.iterator(); it.hasNext();)
		{
			ProjectInformation p = ((ProjectListElement) it.next()).GetProjectInformation();
			// Elements without project information are left out, so the id list can be shorter
			// than the project list.
			if (p != null)
				ids.add(Integer.valueOf(p.GetProjectId()));
		}
		return ids;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
