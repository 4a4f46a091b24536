/*
 * Groups projects for the project manager under an id, name and description, and caches their
 * count and the sum of their sizes. The constructor and AddProject refresh both cached values. The
 * list GetProjects returns is the live one, so after changing it directly, call
 * ComputeProjectsCount and ComputeProjectsSize before reading GetProjectsCount or GetProjectsSize
 * again. SortProjects sorts a copy of the list.
 */
package com.evdevel.data;

import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A category of projects in the project manager: its id, name, description and projects
 * (ProjectInformation), with their count and total size.
 */
public class ProjectCategory
{
	/** The category of projects that are in no other. */
	public static final ProjectCategory kDefaultCategory = new ProjectCategory(-1, "", "", new ArrayList());

	/** Orders categories by name, ignoring case. */
	public static final Comparator kProjectCategoryComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			String n1 = ((ProjectCategory) o1).GetName();
			String n2 = ((ProjectCategory) o2).GetName();
			// A null name compares as an empty string, so such categories sort ahead of every
			// named one.
			return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
		}
	};

	private int id;
	private String name;
	private String description;
	private ArrayList projects;
	private int projectsCount;
	private long projectsSize;

	public ProjectCategory(int id, String name, String description, ArrayList projects)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		// A null list becomes a new empty one, so later methods never test projects for null; a
		// given list is kept as it is, not copied.
		this.projects = projects == null ? new ArrayList() : projects;
		ComputeProjectsCount();
		ComputeProjectsSize();
	}

	/** The category's projects sorted by name. */
	public static ArrayList SortProjects(ProjectCategory category, boolean ascending)
	{
		if (category == null)
			return null;
		// Sorting a copy leaves the category's own list in its original order.
		ArrayList sorted = new ArrayList(category.GetProjects());
		Collections.sort(sorted, new AbstractProject.ProjectNameComparator(ascending));
		if (!ascending)
			Collections.reverse(sorted);
		return sorted;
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

	public String GetDescription()
	{
		return description;
	}

	public void SetDescription(String description)
	{
		this.description = description;
	}

	public ArrayList GetProjects()
	{
		return projects;
	}

	public void AddProject(ProjectInformation info)
	{
		// Null entries and entries already held (by equals) are skipped, so a project is counted
		// only once.
		if (info == null || projects.contains(info))
			return;
		projects.add(info);
		ComputeProjectsCount();
		ComputeProjectsSize();
	}

	public int ComputeProjectsCount()
	{
		projectsCount = projects.size();
		return projectsCount;
	}

	public long ComputeProjectsSize()
	{
		long size = 0;
		for (Iterator it = projects.iterator(); it.hasNext();)
		{
			Long s = ((ProjectInformation) it.next()).GetSize();
			// Missing or non-positive sizes add nothing, so projects of size 100 and -1 give a
			// total of 100.
			if (s != null && s.longValue() > 0)
				size += s.longValue();
		}
		projectsSize = size;
		return projectsSize;
	}

	public int GetProjectsCount()
	{
		return projectsCount;
	}

	public long GetProjectsSize()
	{
		return projectsSize;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
